/*
 * Turns a red, green and blue value into a shared SWT Color, created on first use. The JFace color
 * registry holds the Color under a name built from the class name and the three values. Every key
 * with equal values, from anywhere, therefore gets the same Color instance.
 */
package com.bea.workshop.common.ui.systemresources;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Names a color by its red, green and blue values. The colors are shared through JFace's color
 * registry, which disposes of them with the display, so callers never dispose of them.
 */
public class ColorKey
{
    /**
     * The color's value.
     */
    private final RGB mRgb;

    /**
     * Creates a key for a color.
     *
     * @param red red, 0 to 255
     * @param green green, 0 to 255
     * @param blue blue, 0 to 255
     */
    public ColorKey(int red, int green, int blue)
    {
        // SWT's RGB throws IllegalArgumentException for a value outside 0 to 255, so a bad key
        // fails here rather than at getColor.
        mRgb = new RGB(red, green, blue);
    }

    /**
     * Returns the shared color of this key. Must be called on the display thread.
     *
     * @return the color
     */
    public Color getColor()
    {
        // For example, ColorKey(255, 128, 0) gives "<class name>.255.128.0". A subclass gets a
        // different prefix and thus its own registry entry.
        String symbolicName = getClass().getName() + "." + mRgb.red + "." + mRgb.green + "." + mRgb.blue;
        if (!JFaceResources.getColorRegistry().hasValueFor(symbolicName))
        {
            // Added only when absent, so an entry another caller made is never replaced.
            JFaceResources.getColorRegistry().put(symbolicName, mRgb);
        }
        return JFaceResources.getColorRegistry().get(symbolicName);
    }
}
