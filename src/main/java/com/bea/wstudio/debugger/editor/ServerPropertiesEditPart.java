/*
 * Builds a server editor page with one expandable "Properties" section whose content comes from a
 * single ServerPropertiesDecorator placed inside a GenericServerComposite. createPartControl lays
 * out the form and then calls initialize, which reads the server definition and the instance
 * properties from whichever behaviour adapter the server provides. If initialize throws, a warning
 * is shown and the active editor is closed later on the UI thread. A property-change listener on
 * the server pushes any Map-valued new value into the decorator. getSaveStatus validates through
 * the same decorator and copies the original server's timestamp onto the working copy, while
 * doSave stores the editor and then the generic server configuration.
 */
package com.bea.wstudio.debugger.editor;

import com.bea.wstudio.debugger.GenericServerBehaviourBase;
import com.bea.wstudio.debugger.WeblogicServerBehaviourBase;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.eclipse.jst.server.generic.ui.internal.GenericServerComposite;
import org.eclipse.jst.server.generic.ui.internal.GenericServerCompositeDecorator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.eclipse.wst.server.ui.editor.ServerEditorPart;

public class ServerPropertiesEditPart extends ServerEditorPart {

	/**
	 * True only while the listener is refreshing the decorator, so a property event that arrives
	 * during that refresh is dropped rather than handled re-entrantly.
	 */
	protected boolean updating = false;
	private Section section;
	/**
	 * Holds exactly one decorator, created by initialize; the listener and getSaveStatus cast
	 * element 0 to ServerPropertiesDecorator, so it must be filled before either of them runs.
	 */
	private GenericServerCompositeDecorator fDecorators[];

	PropertyChangeListener listener;
	/**
	 * Called at the end of createPartControl, after initialize has had its chance to create the
	 * decorator.
	 */
	protected void addChangeListener() {
		listener = new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				if (updating)
					return;

				updating = true;

				String propName = event.getPropertyName();
				Object o = event.getNewValue();
				System.out.println(propName + " " + o);

				// Only Map values trigger a refresh; any other property change is printed and
				// otherwise ignored.
				if (o instanceof Map) {
					((ServerPropertiesDecorator)fDecorators[0]).refresh((Map)o);
				}
				updating = false;
			}
		};
		server.addPropertyChangeListener(listener);
	}

	public void createPartControl(Composite parent) {
		FormToolkit toolkit = getFormToolkit(parent.getDisplay());
		ScrolledForm form = toolkit.createScrolledForm(parent);
		form.setText("Server Properties");
		form.getBody().setLayout(new GridLayout());
		
		section = toolkit.createSection(form.getBody(), ExpandableComposite.TWISTIE | ExpandableComposite.FOCUS_TITLE
				| ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR | Section.DESCRIPTION);
		section.setText("Properties");
		section.setDescription("");
		section.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight= 5;
		layout.marginWidth = 10;
		layout.verticalSpacing= 5;
		layout.horizontalSpacing = 15;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		IWorkbenchHelpSystem whs = PlatformUI.getWorkbench().getHelpSystem();
		whs.setHelp(composite, "org.eclipse.jst.server.tomcat.ui.tecw0000");

		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		
		// Any exception thrown while building the decorator is treated as an unsupported server
		// type.
		try	{
			initialize(composite);
		} catch (Exception e) {
			// Unsupported server type: warn and close the editor
			String message = "This product does not support the selected server type. ";
			message = message + "Please install BEA Workshop Studio and open the workspace.";
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), "BEA Workshop for WebLogic Platform", message);
			// The close is deferred with asyncExec so the editor is not closed while it is still
			// creating its controls.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IEditorPart editor = page.getActiveEditor();
					page.closeEditor(editor, false);
				}
			});
		}

		addChangeListener();
		form.setContent(section);
		form.reflow(true);
	}

	/**
	 * For setting focus
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
	}
	
	/**
	 * Saves the editor and then the generic server configuration.
	 */
	public void doSave(IProgressMonitor monitor) {
		// The editor is saved first, then the generic server configuration. A CoreException from
		// the second step is printed and the monitor is marked as cancelled so the caller sees the failure.
		super.doSave(monitor);
		GenericServer gs = (GenericServer) server.loadAdapter(GenericServer.class, null);
		try {
			gs.saveConfiguration(monitor);
		} catch (CoreException e) {
			e.printStackTrace();
			monitor.setCanceled(true);
		}
	}

	public Section getSection() {
		return section;
	}

	private void initialize(Composite parent) {
		// The HashMap is only a placeholder, because both branches below replace it with the
		// adapter's instance properties.
		GenericServer gs = (GenericServer)server.loadAdapter(GenericServer.class, null);
		ServerRuntime definition = gs.getServerDefinition();
		fDecorators = new GenericServerCompositeDecorator[1];
		Map map = new HashMap();
		GenericServerBehaviourBase delegate = (GenericServerBehaviourBase)server.
				loadAdapter(GenericServerBehaviourBase.class, new NullProgressMonitor());
		// The GenericServerBehaviourBase adapter is preferred, and the WeblogicServerBehaviourBase
		// adapter is tried only when the first one is null.
		if (delegate != null)
		{
			map = delegate.getInstanceProperties();
		}
		else
		{
			WeblogicServerBehaviourBase weblogicDelegate = (WeblogicServerBehaviourBase)server.
					loadAdapter(WeblogicServerBehaviourBase.class, new NullProgressMonitor());
			map = weblogicDelegate.getInstanceProperties();
		}
		fDecorators[0] = new ServerPropertiesDecorator(definition, map, "server", gs, this);
		// The composite builds its widgets from the decorator array under the section's client
		// composite.
		new GenericServerComposite(parent, fDecorators);
	}

	/**
	 * Looks up a runtime definition by id and properties through the CorePlugin's definition
	 * manager; nothing in this class calls it.
	 */
	protected ServerRuntime getServerTypeDefinition(String definitionID, Map properties) {
		return CorePlugin.getDefault().getServerTypeDefinitionManager().
				getServerRuntimeDefinition(definitionID, properties);

	}

	public IStatus[] getSaveStatus() {
		super.getSaveStatus();

		// On a failed validation a single ERROR status carrying the decorator's last message is
		// returned, and the timestamp step is skipped.
		if (!((ServerPropertiesDecorator)fDecorators[0]).validate())	{
			String msg = ((ServerPropertiesDecorator)fDecorators[0]).getLastMessage();
			return new IStatus[] { new Status(IStatus.ERROR, "org.eclipse.core.runtime", 1, msg, null) };
		}
		
        // Writes the original server's timestamp under the "timestamp" attribute of the working
        // copy, so both carry the same value.
        int originalTimeStamp = ((Server)server.getOriginal()).getTimestamp();
        String PROP_TIMESTAMP = "timestamp";
        ((ServerWorkingCopy)server).setAttribute(PROP_TIMESTAMP, originalTimeStamp);
		
		// Null is returned when validation passes.
		return null;
	}
}
