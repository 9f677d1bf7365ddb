/*
 * Builds the wizard page for a generic server's "server" properties. createComposite merges the
 * properties already on the generic server with those constructInitialProperties returns, writes
 * the merged map back, and shows it through a ServerPropertiesDecorator. That same decorator then
 * drives validate, enter and isComplete, so the page's error message and completeness follow its
 * last check. A listener on the server working copy re-validates on every property change and is
 * removed when the page is disposed. Subclasses reach the working copy and its generic delegates
 * through the protected helpers, which read the task model.
 */
package com.bea.wstudio.debugger;

import com.bea.wstudio.debugger.editor.ServerPropertiesDecorator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.eclipse.jst.server.generic.ui.internal.GenericServerComposite;
import org.eclipse.jst.server.generic.ui.internal.GenericServerCompositeDecorator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.TaskModel;
import org.eclipse.wst.server.ui.wizard.IWizardHandle;
import org.eclipse.wst.server.ui.wizard.WizardFragment;

/**
 * The server step of the new-server wizard for a generic server: shows the "server" properties
 * of the server definition, first filled with the values {@link #constructInitialProperties}
 * derives from the runtime, and keeps them in the server working copy of the task model.
 */
public abstract class GenericServerPropertiesWizardFragment extends WizardFragment {
    /**
     * Set in createComposite; validate does nothing while it is null.
     */
    private IWizardHandle fHandle;
    /**
     * Stays null when no server definition is found, which makes the step count as complete and
     * skips validation.
     */
    private ServerPropertiesDecorator fDecorator;

    /**
     * @param server the new server
     * @return the initial "server" property values for the server, by property id
     */
    protected abstract Map constructInitialProperties(IServerWorkingCopy server);

    /** @return true: the step has a composite */
    public boolean hasComposite() {
        return true;
    }

    /**
     * Gives the new server its initial properties, then shows them for editing.
     */
    public Composite createComposite(Composite parent, IWizardHandle handle) {
        fHandle = handle;
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        final IServerWorkingCopy server = getServerWorkingCopy();
        GenericServer gs = getGenericServer();
        // When the working copy or its generic delegate is missing, the definition stays null and
        // the page shows only a label.
        ServerRuntime definition = gs == null ? null : gs.getServerDefinition();
        if (definition == null) {
            new Label(container, SWT.NONE).setText("No server definition is installed for this server type.");
            return container;
        }
        handle.setTitle(definition.getName());
        handle.setDescription("Enter the settings of the server.");
        // The copy keeps the earlier values, and putAll lets the derived initial values replace
        // any with the same id, so the fields start again from the runtime's defaults each time
        // the composite is made.
        Map properties = new HashMap(gs.getServerInstanceProperties());
        properties.putAll(constructInitialProperties(server));
        gs.setServerInstanceProperties(properties);
        fDecorator = new ServerPropertiesDecorator(definition, properties, "server", gs, null);
        new GenericServerComposite(container, new GenericServerCompositeDecorator[] { fDecorator });
        // each change of a field reaches the server working copy, and validates the step
        final PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                validate();
            }
        };
        // The listener is on the working copy, not on the fields, so any change to the server's
        // properties re-runs validate, whatever makes it.
        server.addPropertyChangeListener(listener);
        // Removing the listener on dispose keeps the working copy from calling validate on a page
        // whose widgets are gone.
        container.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                server.removePropertyChangeListener(listener);
            }
        });
        // The first check shows a message at once when a derived value is missing.
        validate();
        return container;
    }

    /**
     * Shows the validation message when entering the step.
     */
    public void enter() {
        validate();
    }

    /**
     * @return true when every shown property has a value
     */
    public boolean isComplete() {
        // With no decorator there is nothing to check, so the wizard may go on.
        return fDecorator == null || fDecorator.validate();
    }

    private void validate() {
        if (fHandle == null || fDecorator == null)
            return;
        // A passing check clears the message, and a failing one shows the decorator's last message
        // as an error; update then lets the wizard re-read the step's state.
        if (fDecorator.validate())
            fHandle.setMessage(null, IMessageProvider.NONE);
        else
            fHandle.setMessage(fDecorator.getLastMessage(), IMessageProvider.ERROR);
        fHandle.update();
    }

    /**
     * @return the new server of the task model
     */
    protected IServerWorkingCopy getServerWorkingCopy() {
        return (IServerWorkingCopy) getTaskModel().getObject(TaskModel.TASK_SERVER);
    }

    /**
     * @param server the new server
     * @return the generic runtime delegate of the server's runtime; when the runtime has none
     *         yet, the one of the task model's "runtime", loaded if need be
     */
    protected GenericServerRuntime getGenericServerRuntime(IServerWorkingCopy server) {
        // getAdapter gives only a delegate that is already loaded, so a runtime whose delegate is
        // not loaded yet yields null here.
        GenericServerRuntime runtime = (GenericServerRuntime) server.getRuntime().getAdapter(GenericServerRuntime.class);
        if (runtime == null) {
            // The fallback reads the runtime the task model holds under "runtime", and loads its
            // delegate when even that one has none loaded.
            IRuntime wc = (IRuntime) getTaskModel().getObject("runtime");
            runtime = (GenericServerRuntime) wc.getAdapter(GenericServerRuntime.class);
            if (runtime == null)
                runtime = (GenericServerRuntime) wc.loadAdapter(GenericServerRuntime.class, new NullProgressMonitor());
        }
        return runtime;
    }

    /**
     * @return the generic server delegate of the new server, or null
     */
    protected GenericServer getGenericServer() {
        IServerWorkingCopy server = getServerWorkingCopy();
        if (server == null)
            return null;
        // loadAdapter may load the delegate, so a delegate that is not loaded yet is loaded here
        // rather than missed.
        return (GenericServer) server.loadAdapter(GenericServer.class, new NullProgressMonitor());
    }
}
