/*
 * Turns each server install into the two text cells of a table row, the type's name and the
 * install's name, and gives no images.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the preference page's table: the server type in the first column, the install's name
 * in the second.
 */
public class ApplicationServerLabelProvider extends LabelProvider implements ITableLabelProvider
{
    /**
     * No images.
     */
    public Image getColumnImage(Object element, int columnIndex)
    {
        return null;
    }

    /**
     * The type name for column 0, the install name for column 1.
     */
    public String getColumnText(Object element, int columnIndex)
    {
        // Every element must be an ApplicationServerInstall; any column index other than 0, e.g.
        // 1, falls through to the install's name.
        ApplicationServerInstall install = (ApplicationServerInstall) element;
        if (columnIndex == 0)
        {
            return install.getAppServerType().getName();
        }
        return install.getName();
    }
}
