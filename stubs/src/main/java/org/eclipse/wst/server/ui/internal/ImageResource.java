/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.internal.ImageResource (not served by any
 * registry): the images of the server UI by key. The stand-in's images are blank 16x16
 * placeholders, one per key, made on first use.
 */
package org.eclipse.wst.server.ui.internal;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Images of the server UI.
 */
public class ImageResource {
    private static ImageRegistry sRegistry;

    private ImageResource() {
    }

    /**
     * @return the image of the key, a blank placeholder; the registry owns it
     */
    public static synchronized Image getImage(String key) {
        if (sRegistry == null)
            sRegistry = new ImageRegistry(Display.getDefault());
        Image image = sRegistry.get(key);
        if (image == null) {
            PaletteData palette = new PaletteData(new RGB[] { new RGB(255, 255, 255) });
            ImageData data = new ImageData(16, 16, 1, palette);
            data.transparentPixel = 0;
            sRegistry.put(key, ImageDescriptor.createFromImageData(data));
            image = sRegistry.get(key);
        }
        return image;
    }
}
