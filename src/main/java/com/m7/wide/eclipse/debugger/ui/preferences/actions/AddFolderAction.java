/*
 * Menu action that lets the user pick one directory and adds it to the runtime classpath viewer as
 * a single entry with an absolute path. The action is enabled only while the viewer itself is
 * enabled, whatever the current selection is.
 */
package com.m7.wide.eclipse.debugger.ui.preferences.actions;

import com.m7.wide.eclipse.debugger.ui.preferences.RuntimeClasspathViewer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;

public class AddFolderAction extends ConfigClasspathAction {

	public AddFolderAction(RuntimeClasspathViewer viewer) {
		super(ActionMessages.getString("AddFolderAction.Add_&Folder_1"), viewer); //$NON-NLS-1$
	}

	@Override
	public void run() {
		String lastUsedPath="";

		DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.MULTI);
		dialog.setText(ActionMessages.getString("AddFolderAction.Folder_Selection_3")); //$NON-NLS-1$
		dialog.setMessage(ActionMessages.getString("AddFolderAction.Choose_folders_to_add")); //$NON-NLS-1$
		dialog.setFilterPath(lastUsedPath);

		String res = dialog.open();		
		// A null result means the dialog was cancelled, so nothing is added.
		if(res == null) return;
			
		IRuntimeClasspathEntry[] elems = new IRuntimeClasspathEntry[1];
		// makeAbsolute marks the chosen path as absolute before it is wrapped as an archive-type
		// classpath entry.
		IPath path = (new Path(res)).makeAbsolute();
		elems[0] = JavaRuntime.newArchiveRuntimeClasspathEntry(path);
		getViewer().addEntries(elems);
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return getViewer().isEnabled();
	}
}
