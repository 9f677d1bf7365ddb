/*
 * Builds editor fields for the server-definition properties of one context and keeps them in step
 * with the server's instance properties. decorate creates one control per property and records it
 * in fControls by property id. Every edit goes through valueChanged, which lays the local copy
 * fProperties over the server's current map, applies the result and then re-runs validate. refresh
 * pushes outside values back into the controls while fRefreshing is set, so the modify listeners
 * that setText fires do not turn them into new changes. refresh has controls to update only after
 * decorate has run.
 */
package com.bea.wstudio.debugger.editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.eclipse.jst.server.generic.ui.internal.GenericServerComposite;
import org.eclipse.jst.server.generic.ui.internal.GenericServerCompositeDecorator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the properties of a server definition that belong to one context ("server" or
 * "runtime") as fields: a check box for a boolean, a text with a browse button for a directory or
 * file, a text otherwise. Each change replaces the server's instance properties, through an
 * undoable command of the editor when there is one.
 */
public class ServerPropertiesDecorator implements GenericServerCompositeDecorator {
    /**
     * Read by both decorate and validate, which each walk its whole property list and keep only
     * the entries of fContext.
     */
    private ServerRuntime fDefinition;
    /**
     * Local values keyed by property id, updated by every edit and every refresh; getValue reads
     * it before falling back to the default, and validate reads manualConfiguration from it.
     */
    private Map fProperties;
    private String fContext;
    private GenericServer fServer;
    private ServerPropertiesEditPart fEditor;
    /**
     * Property id to control: a Button for a boolean property, a Text for every other type;
     * refresh relies on exactly this split when it casts.
     */
    private Map fControls = new HashMap();
    /**
     * Set by validate: the label-based message of the first empty field, or null once all fields
     * pass.
     */
    private String fLastMessage;
    /**
     * True only while refresh runs; valueChanged returns at once while it is set.
     */
    private boolean fRefreshing;

    /**
     * @param definition the server definition whose properties are shown
     * @param initialProperties the values to show; a property without one shows its default
     * @param context the context of the properties to show, e.g. "server"
     * @param server the server whose instance properties the fields change
     * @param editor the editor page that runs the changes as commands, or null to change the
     *            server directly
     */
    public ServerPropertiesDecorator(ServerRuntime definition, Map initialProperties, String context,
            GenericServer server, ServerPropertiesEditPart editor) {
        fDefinition = definition;
        // Copied so that edits are stored here and never write into the map the caller passed.
        fProperties = new HashMap(initialProperties);
        fContext = context;
        fServer = server;
        fEditor = editor;
    }

    /**
     * Adds a row (label, field, browse button or filler) for each property of the context.
     */
    public void decorate(GenericServerComposite composite) {
        List properties = fDefinition.getProperties();
        for (Iterator it = properties.iterator(); it.hasNext();) {
            final ServerRuntime.Property property = (ServerRuntime.Property) it.next();
            // A property whose context differs, e.g. "runtime" when this decorator shows "server",
            // gets no row.
            if (!fContext.equals(property.getContext()))
                continue;
            String value = getValue(property);
            if ("boolean".equals(property.getType())) {
                final Button check = new Button(composite, SWT.CHECK);
                check.setText(property.getLabel());
                GridData gd = new GridData(GridData.FILL_HORIZONTAL);
                // The check box spans three cells, the same width as a row of label, text and
                // browse button or filler label.
                gd.horizontalSpan = 3;
                check.setLayoutData(gd);
                check.setSelection("true".equals(value));
                check.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        // String.valueOf stores "true" or "false", the same strings that the
                        // selection test above, refresh and validate compare against.
                        valueChanged(property.getId(), String.valueOf(check.getSelection()));
                    }
                });
                fControls.put(property.getId(), check);
                continue;
            }
            Label label = new Label(composite, SWT.NONE);
            label.setText(property.getLabel());
            final Text text = new Text(composite, SWT.SINGLE | SWT.BORDER);
            text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            // The text is set before the modify listener is added, so showing the starting value
            // does not count as a change.
            text.setText(value);
            text.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    // Every keystroke fires this listener, so each typed character makes its own
                    // call to valueChanged.
                    valueChanged(property.getId(), text.getText());
                }
            });
            fControls.put(property.getId(), text);
            if ("directory".equals(property.getType()) || "file".equals(property.getType())) {
                Button browse = new Button(composite, SWT.PUSH);
                browse.setText("Browse...");
                browse.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        String chosen;
                        // The property type picks the dialog, and the dialog opens at the path
                        // already in the field.
                        if ("directory".equals(property.getType())) {
                            DirectoryDialog dlg = new DirectoryDialog(text.getShell());
                            dlg.setFilterPath(text.getText());
                            chosen = dlg.open();
                        } else {
                            FileDialog dlg = new FileDialog(text.getShell());
                            dlg.setFileName(text.getText());
                            chosen = dlg.open();
                        }
                        // open gives null when the dialog is cancelled, which leaves the field
                        // alone. Backslashes become "/", so "C:\a\b" is stored as "C:/a/b";
                        // setText then fires the modify listener, which records the value.
                        if (chosen != null)
                            text.setText(chosen.replace('\\', '/'));
                    }
                });
            } else {
                // An empty label fills the third cell when no browse button is needed.
                new Label(composite, SWT.NONE);
            }
        }
    }

    /**
     * Shows the stored value, else the definition's default, else the empty string; a text
     * property with neither value nor default therefore shows "" and fails validate.
     */
    private String getValue(ServerRuntime.Property property) {
        Object value = fProperties.get(property.getId());
        if (value == null)
            value = property.getDefault();
        return value == null ? "" : value.toString();
    }

    /**
     * Stores a field's new value and hands the whole map to the server.
     */
    private void valueChanged(String id, String value) {
        // Skips the modify events that refresh causes, so showing values after an undo does not
        // create a new change.
        if (fRefreshing)
            return;
        fProperties.put(id, value);
        // Starts from the server's full map so that properties of other contexts survive, then
        // lays the local values over it: server {a=1, b=2} with local {b=3} gives {a=1, b=3}.
        Map properties = new HashMap(fServer.getServerInstanceProperties());
        properties.putAll(fProperties);
        // With an editor, the change is wrapped in a command built on the server's working copy;
        // without one, the map goes to the server directly.
        if (fEditor != null)
            fEditor.execute(new ServerInstancePropertiesCommand(fServer.getServerWorkingCopy(), fServer, properties));
        else
            fServer.setServerInstanceProperties(properties);
        // Re-run after every change so that getLastMessage reflects the current values.
        validate();
    }

    /**
     * Shows new values (e.g. after an undo) without making a change of them.
     *
     * @param properties the server's instance properties
     */
    public void refresh(Map properties) {
        fRefreshing = true;
        try {
            // Stored first, so that validate and later edits see the new values, including those
            // of keys that have no control.
            fProperties.putAll(properties);
            for (Iterator it = fControls.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // Keys missing from the map, or mapped to null, leave their controls as they are.
                Object value = properties.get(entry.getKey());
                if (value == null)
                    continue;
                Control control = (Control) entry.getValue();
                // Controls whose page has already been closed are skipped.
                if (control.isDisposed())
                    continue;
                // Only a check box is a Button in fControls. A text is rewritten only when its
                // value differs, so an unchanged field keeps its text and causes no modify event.
                if (control instanceof Button)
                    ((Button) control).setSelection("true".equals(value.toString()));
                else if (!((Text) control).getText().equals(value.toString()))
                    ((Text) control).setText(value.toString());
            }
        } finally {
            fRefreshing = false;
        }
    }

    /**
     * Every shown text property needs a value; the manual configuration file only while manual
     * configuration is on. The first failure is kept as the last message.
     */
    public boolean validate() {
        for (Iterator it = fDefinition.getProperties().iterator(); it.hasNext();) {
            ServerRuntime.Property property = (ServerRuntime.Property) it.next();
            // Boolean properties always have a value, so they never fail.
            if (!fContext.equals(property.getContext()) || "boolean".equals(property.getType()))
                continue;
            // The file may be empty unless the local manualConfiguration value is the string
            // "true", which is what the check box stores when it is ticked.
            if ("manualConfigurationFile".equals(property.getId())
                    && !"true".equals(fProperties.get("manualConfiguration")))
                continue;
            // Goes through getValue, so a default counts as a value; trim makes a value of only
            // spaces count as empty.
            String value = getValue(property).trim();
            if (value.length() == 0) {
                // Properties are checked in definition order, and the first empty one ends the
                // loop.
                fLastMessage = property.getLabel() + " must have a value";
                return false;
            }
        }
        fLastMessage = null;
        return true;
    }

    /**
     * @return the message of the last failed validation, or null after a passed one
     */
    public String getLastMessage() {
        return fLastMessage;
    }
}
