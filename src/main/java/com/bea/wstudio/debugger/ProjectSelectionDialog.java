/*
 * Modal dialog that lets the user choose one web module from a list of projects. setProjectList
 * must be called before open, because createDialogArea reads the list to fill a combo with project
 * names, and getResult returns the chosen index in the list's order.
 */
package com.bea.wstudio.debugger;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Create a dialog showing for selecting projects
 */
public class ProjectSelectionDialog extends Dialog {
	private ArrayList list = null;
	/**
	 * Starts at 0 to match projects.select(0), since a programmatic select does not notify the
	 * listener, so an untouched dialog reports the first project.
	 */
	private int selection = 0;
	private final String msg1 =	"There are more than one web module in the EAR project";
	private final String msg2 = "Please select a web module to launch:";
	
	public ProjectSelectionDialog(Shell parent) {
		super(parent);
		// open blocks until the dialog closes, so getResult can be read right after it.
		setBlockOnOpen(true);
	}

	public void setProjectList(ArrayList projectList) {
		list = projectList;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select a Web Module");
	}
	Combo projects = null;
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		Text msgText = new Text(composite, SWT.NONE);
		msgText.setText(msg1);
		msgText.setBackground(composite.getBackground());
		Text msgText2 = new Text(composite, SWT.NONE);
		msgText2.setText(msg2);
		msgText2.setBackground(composite.getBackground());
		projects = new Combo(composite, SWT.NONE);
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			// Names are added in list order, so a combo index is also an index into the project
			// list.
			IProject p = (IProject) iter.next();
			projects.add(p.getName());	
		}
		
		projects.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				selection = projects.getSelectionIndex();
			}
			
		});
		projects.select(0);
		applyDialogFont(msgText);
		applyDialogFont(msgText2);
		return composite;
	}
	
	/**
	 * Get the index of the selected project
	 * @return int
	 */
	public int getResult() {
		return selection;
	}
}
