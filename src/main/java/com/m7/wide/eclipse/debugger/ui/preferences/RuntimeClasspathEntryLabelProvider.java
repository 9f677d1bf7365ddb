/*
 * Supplies icons and text for IRuntimeClasspathEntry objects, choosing by entry type. Project
 * entries and workspace resources go through a wrapped WorkbenchLabelProvider, while archive,
 * variable and container entries use JDT's shared images looked up by key. Labels are built from
 * the resource or from the entry's paths. The wrapped provider is created in the constructor and
 * disposed along with this one, and setApplicationInstall only fires a change event so that
 * viewers fetch their labels again.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A label provider for objects of type {@link IRuntimeClasspathEntry}.
 */
public class RuntimeClasspathEntryLabelProvider extends LabelProvider {
    /**
     *  The workbench label provider for resources and Java elements.
     */
    private WorkbenchLabelProvider lp;

    /**
     * Creates a new <code>RuntimeClasspathEntryLabelProvider</code>.
     */
    public RuntimeClasspathEntryLabelProvider() {
        lp = new WorkbenchLabelProvider();
    }

    /*
     * @see ILabelProvider#getImage
     */
    public Image getImage(Object element) {
        // Any element that is not an IRuntimeClasspathEntry throws ClassCastException here.
        IRuntimeClasspathEntry entry = (IRuntimeClasspathEntry)element;
        IResource res;
        switch (entry.getType()) {
            case IRuntimeClasspathEntry.PROJECT:
                res = entry.getResource();
                // JavaCore.create turns the project resource into a Java element, so the workbench
                // provider shows the Java project icon rather than a plain folder.
                IJavaElement proj = JavaCore.create(res);
                return lp.getImage(proj);
            case IRuntimeClasspathEntry.ARCHIVE:
                // A folder in the workspace gets the workbench image
                res = entry.getResource();
                if (res instanceof IContainer) {
                    return lp.getImage(res);
                }
                // An archive with no workspace resource counts as external, and it counts as
                // having source only when the attachment path is set and not empty. These two
                // flags pick one of four keys; for example, an external jar with a source zip gets
                // the jar_lsrc key.
                boolean external = (res == null);
                boolean source = (entry.getSourceAttachmentPath() != null)
                        && !Path.EMPTY.equals(entry.getSourceAttachmentPath());

                String key = null;
                if (external) {
                    if (source)
                        key = "org.eclipse.jdt.ui.jar_lsrc_obj.gif";
                    else
                        key = "org.eclipse.jdt.ui.jar_l_obj.gif";
                } else {
                    if (source)
                        key = "org.eclipse.jdt.ui.jar_src_obj.gif";
                    else
                        key = "org.eclipse.jdt.ui.jar_obj.gif";
                }
                return JavaPluginImages.get(key);
            case IRuntimeClasspathEntry.VARIABLE:
                return JavaPluginImages.get("org.eclipse.jdt.ui.envvar_obj.gif");
            case IRuntimeClasspathEntry.CONTAINER:
                return JavaPluginImages.get("org.eclipse.jdt.ui.library_obj.gif");
        }
        // Any other entry type gets no image.
        return null;
    }

    /*
     * @see ILabelProvider#getText
     */
    public String getText(Object element) {
        IRuntimeClasspathEntry entry = (IRuntimeClasspathEntry)element;
        IResource res;
        IPath path;
        switch (entry.getType()) {
            case IRuntimeClasspathEntry.PROJECT:
                res = entry.getResource();
                IJavaElement proj = JavaCore.create(res);
                return lp.getText(proj);
            case IRuntimeClasspathEntry.ARCHIVE:
                res = entry.getResource();
                // An external archive, which has no workspace resource, is shown by its full path,
                // while a workspace archive gets the workbench label for its resource.
                if (res == null) {
                    return entry.getPath().toString();
                }
                return lp.getText(res);
            case IRuntimeClasspathEntry.VARIABLE:
                path = entry.getPath();
                IPath srcPath = entry.getSourceAttachmentPath();
                // A variable shows its path, followed by the source attachment in brackets and the
                // root after a slash; for example, path JRE_LIB with source JRE_SRC and root src
                // reads "JRE_LIB [JRE_SRC/src]". The root is appended only when a source path is
                // present.
                StringBuffer buf = new StringBuffer(path.toString());
                if (srcPath != null) {
                    buf.append(" [");
                    buf.append(srcPath.toString());
                    IPath rootPath = entry.getSourceAttachmentRootPath();
                    if (rootPath != null) {
                        buf.append('/');
                        buf.append(rootPath.toString());
                    }
                    buf.append(']');
                }
                return buf.toString();
            case IRuntimeClasspathEntry.CONTAINER:
                path = entry.getPath();
                return entry.getPath().toString();
            default:
                // Unknown entry types get an empty label rather than null.
                return ""; //$NON-NLS-1$
        }
    }

    /*
     * @see IBaseLabelProvider#dispose()
     */
    @Override
    public void dispose() {
        super.dispose();
        // The wrapped provider was created by this one, so it is disposed here to release its
        // images.
        lp.dispose();
    }

    /**
     * Set the install for which to show runtime classpath
     *
     */
    public void setApplicationInstall(ApplicationServerInstall serverInstall) {
        // The event carries only this provider as its source and names no elements, which in JFace
        // tells viewers to refresh every label.
        fireLabelProviderChanged(new LabelProviderChangedEvent(this));
    }
}
