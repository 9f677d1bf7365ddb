/*
 * Lets the user choose between the server's default class path and an edited list of entries, kept
 * in the server configuration's DEFAULT_CLASSPATH and CLASSPATH properties. initializeFrom splits
 * CLASSPATH into archive entries for the RuntimeClasspathViewer, and performApply joins the
 * entries' locations back together with the platform path separator. The check box and every
 * notified change of the entries call updateServerConfigurationDialog. While the default is chosen
 * the viewer is disabled, which also disables the edit buttons through its updateSelection.
 * createControl has to run before initializeFrom or performApply, because both use the check box
 * and the viewer.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.ui.preferences.actions.AddFolderAction;

import java.io.File;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.debug.ui.actions.AddExternalJarAction;
import org.eclipse.jdt.internal.debug.ui.actions.MoveDownAction;
import org.eclipse.jdt.internal.debug.ui.actions.MoveUpAction;
import org.eclipse.jdt.internal.debug.ui.actions.RemoveAction;
import org.eclipse.jdt.internal.debug.ui.actions.RuntimeClasspathAction;
import org.eclipse.jdt.internal.debug.ui.launcher.IClasspathViewer;
import org.eclipse.jdt.internal.debug.ui.launcher.IEntriesChangedListener;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Tab of the server dialog for the class path the server is started with: either the server's
 * default (DEFAULT_CLASSPATH) or the entries of the list (CLASSPATH, joined with the path
 * separator).
 */
public class ServerClasspathTab extends AbstractServerConfigurationTab
{
    /** Prefix of the dialog settings of the "Add External JARs" action. */
    private static final String DIALOG_SETTINGS_PREFIX = "ServerClasspathTab"; //$NON-NLS-1$

    /** "Use default class path" check box. */
    private Button mDefaultButton;

    /** The class path entries. */
    private RuntimeClasspathViewer mViewer;

    /**
     * Creates the tab of the dialog.
     *
     * @param dialog the dialog showing the tab
     */
    public ServerClasspathTab(ApplicationServerDialog dialog)
    {
        setConfigurationDialog(dialog);
    }

    /**
     * The check box over the list of entries with its buttons beside it.
     */
    public void createControl(Composite parent)
    {
        Font font = parent.getFont();

        Composite comp = createTopComposite(parent, 2);

        // Spans both grid columns so it sits above the list and the button column.
        mDefaultButton = new Button(comp, SWT.CHECK);
        mDefaultButton.setText(ServerConfigMessages.getString("ServerClasspathTab.Use_default_classpath")); //$NON-NLS-1$
        mDefaultButton.setFont(font);
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        mDefaultButton.setLayoutData(gd);
        mDefaultButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                // A checked box means the default is used, so the list can be edited only while
                // the box is unchecked.
                mViewer.setEnabled(!mDefaultButton.getSelection());
                updateServerConfigurationDialog();
            }
        });

        mViewer = new RuntimeClasspathViewer(comp);
        // Every notifyChanged of the viewer, whether from setEntries, addEntries or an action,
        // lets the dialog update.
        mViewer.addEntriesChangedListener(new IEntriesChangedListener() {
            public void entriesChanged(IClasspathViewer viewer)
            {
                updateServerConfigurationDialog();
            }
        });

        Composite buttons = new Composite(comp, SWT.NONE);
        buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.marginHeight = 0;
        buttonLayout.marginWidth = 0;
        buttons.setLayout(buttonLayout);
        buttons.setFont(font);

        // The buttons appear top to bottom in this order, and each one is tied to its action.
        createActionButton(buttons, new MoveUpAction(mViewer));
        createActionButton(buttons, new MoveDownAction(mViewer));
        createActionButton(buttons, new RemoveAction(mViewer));
        createActionButton(buttons, new AddExternalJarAction(mViewer, DIALOG_SETTINGS_PREFIX));
        createActionButton(buttons, new AddFolderAction(mViewer));
    }

    /**
     * Creates a button running the action.
     */
    private void createActionButton(Composite parent, RuntimeClasspathAction action)
    {
        // The button takes the action's own label as its text.
        Button button = createPushButton(parent, action.getText(), null);
        action.setButton(button);
    }

    /**
     * @see ServerConfigurationTab#setDefaults(ApplicationServerInstall)
     */
    public void setDefaults(ApplicationServerInstall serverInstall)
    {
        // the server configuration brings its own default class path
    }

    /**
     * Fills the check box from DEFAULT_CLASSPATH and the list from CLASSPATH.
     */
    public void initializeFrom(ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();
        // A missing DEFAULT_CLASSPATH counts as true, so a new server starts with the default
        // class path and a disabled list.
        boolean useDefault = ((Boolean) config.getProperty("DEFAULT_CLASSPATH", Boolean.TRUE)).booleanValue(); //$NON-NLS-1$
        mDefaultButton.setSelection(useDefault);

        String classpath = (String) config.getProperty("CLASSPATH", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // StringTokenizer skips empty pieces. An empty CLASSPATH therefore gives no entries, and
        // "a.jar::b.jar" gives two entries where ':' is the separator.
        StringTokenizer tokens = new StringTokenizer(classpath, File.pathSeparator);
        IRuntimeClasspathEntry[] entries = new IRuntimeClasspathEntry[tokens.countTokens()];
        for (int i = 0; i < entries.length; i++)
        {
            // Every piece becomes an archive entry, whether it names a jar or a folder.
            entries[i] = JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(tokens.nextToken()));
        }
        // setEntries notifies the listener, so the dialog updates while the fields are being
        // filled.
        mViewer.setEntries(entries);
        // The entries stay listed while the viewer is disabled, so unchecking the box shows them
        // again.
        mViewer.setEnabled(!useDefault);
    }

    /**
     * Writes DEFAULT_CLASSPATH and the entries' locations as CLASSPATH.
     */
    public void performApply(ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();
        // Both properties are written whatever the check box says, so the list is kept for when
        // the default is switched off.
        config.setProperty("DEFAULT_CLASSPATH", Boolean.valueOf(mDefaultButton.getSelection())); //$NON-NLS-1$

        IRuntimeClasspathEntry[] entries = mViewer.getEntries();
        StringBuffer classpath = new StringBuffer();
        for (int i = 0; i < entries.length; i++)
        {
            // The separator goes only between entries. Example: entries at /x/a.jar and /y give
            // "/x/a.jar:/y" with ':' as separator, and no entries give an empty string.
            if (i > 0)
            {
                classpath.append(File.pathSeparator);
            }
            classpath.append(entries[i].getLocation());
        }
        config.setProperty("CLASSPATH", classpath.toString()); //$NON-NLS-1$
    }

    /**
     * Any class path is accepted.
     */
    public IStatus validateStatus(ApplicationServerInstall serverInstall)
    {
        // A new StatusInfo is OK, so this tab never blocks the dialog.
        return new StatusInfo();
    }

    /**
     * The tab's title.
     */
    public String getName()
    {
        return ServerConfigMessages.getString("ServerClasspathTab.Classpath"); //$NON-NLS-1$
    }

    /**
     * No help of its own.
     */
    public String getHelpId()
    {
        return null;
    }
}
