/*
 * Wraps the JFace information dialog so callers need only pass a message. The parent shell is
 * taken from the current or default SWT display.
 */
package com.m7.wide.dialog;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Simple message boxes for code that has no shell at hand.
 */
public final class MessageDialog
{
    /**
     * Title of the information box.
     */
    private static final String INFO_TITLE = "Information";

    /**
     * No instances; all members are static.
     */
    private MessageDialog()
    {
    }

    /**
     * Shows a message in a modal information box over the active window, and returns when the
     * user closes it. Must be called on the display thread.
     *
     * @param message the message
     */
    public static void showInfo(String message)
    {
        // Display.getCurrent is non-null only on a UI thread; on any other thread the default
        // display is used.
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        // getActiveShell can be null when no window of the display is active, and the dialog then
        // opens without a parent.
        Shell shell = display.getActiveShell();
        org.eclipse.jface.dialogs.MessageDialog.openInformation(shell, INFO_TITLE, message);
    }
}
