/*
 * Presses the preference page's Add button and inspects the modal server-definition dialog it
 * opens. The dialog runs its own event loop inside Add's listener, so the test schedules a timer
 * runnable before pressing Add. That runnable polls the display's shells for a visible
 * StatusDialog and calls inspect inside that loop. It always cancels or closes the dialog so the
 * press returns. inspect records what it saw in instance fields, which the test method asserts
 * only after the preference dialog is closed. find and textOf locate widgets by class and label
 * text in a depth-first walk.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/**
 * The server-definition dialog, opened by Add on the preference page: for the Tomcat 5 type it
 * shows that type's properties tab (installation folder) and configuration tab, and a missing
 * installation folder is reported in the dialog's status by the type's validator. The dialog is
 * cancelled and the preference page closed without saving.
 */
public class ServerDialogTest {

    /** What the dialog showed, read inside its event loop. */
    private String mTypeShown;
    private boolean mInstallShown;
    private boolean mConfigShown;
    private IStatus mStatus;
    /**
     * Starts true so that, if inspect never reaches the OK button, the assertFalse on it fails
     * instead of passing.
     */
    private boolean mOkEnabled = true;
    /**
     * Holds the toString of anything inspect threw; null means it ran through.
     */
    private String mStatusError;

    @Test
    public void addShowsTheTomcat5TabsAndReportsAMissingInstallFolder() throws Exception {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        PreferenceDialog preferences = PreferencesUtil.createPreferenceDialogOn(shell, WorkbenchTest.PAGE,
            new String[] { WorkbenchTest.PAGE }, null);
        // Non-blocking, so open returns at once and the test keeps running on the UI thread with
        // the page shown.
        preferences.setBlockOnOpen(false);
        preferences.open();
        try {
            Control page = ((PreferencePage) preferences.getSelectedPage()).getControl();
            // Add is matched by the plug-in's message text for its label, so the lookup follows
            // that message.
            final Button add = (Button) find(page, Button.class, message("ApplicationServerPreferencePage.add"));
            assertNotNull("no Add button on the page", add);
            final Display display = Display.getCurrent();
            // The runnable first fires after 300 ms and, while no dialog shell is found,
            // reschedules itself every 200 ms for 50 tries in all, so the last try comes about 300
            // + 49 × 200 = 10,100 ms after scheduling.
            display.timerExec(300, new Runnable() {
                private int mTries;

                public void run() {
                    Shell dialogShell = null;
                    Shell[] shells = display.getShells();
                    for (int i = 0; i < shells.length; i++) {
                        // JFace windows store themselves as their shell's data, which is how the
                        // dialog object is recovered from the shell; the last matching shell wins.
                        if (!shells[i].isDisposed() && shells[i].isVisible() && shells[i].getData() instanceof StatusDialog) {
                            dialogShell = shells[i];
                        }
                    }
                    if (dialogShell == null) {
                        if (++mTries < 50) {
                            display.timerExec(200, this);
                        }
                        return;
                    }
                    // A failure while reading is kept in mStatusError rather than thrown out of
                    // the runnable, and the test method checks it first.
                    try {
                        inspect((StatusDialog) dialogShell.getData(), dialogShell);
                    } catch (Throwable e) {
                        mStatusError = e.toString();
                    } finally {
                        // Cancel is pressed in every case so the modal loop ends; the shell is
                        // closed directly if Cancel did not dispose it.
                        Button cancel = (Button) find(dialogShell, Button.class, IDialogConstants.CANCEL_LABEL);
                        if (cancel != null) {
                            cancel.notifyListeners(SWT.Selection, null);
                        }
                        if (!dialogShell.isDisposed()) {
                            dialogShell.close();
                        }
                    }
                }
            });
            // Pressing Add opens the dialog, and this call returns once the runnable has dismissed
            // it.
            add.notifyListeners(SWT.Selection, null);
        } finally {
            // The preference dialog is closed without OK, so nothing is saved.
            preferences.close();
        }
        // The reading error is checked first, so a failure inside inspect is reported as itself
        // and not as the empty fields it left.
        assertEquals("while reading the dialog", null, mStatusError);
        assertEquals("server type of the dialog", tomcat5(), mTypeShown);
        assertTrue("the Tomcat 5 properties tab (installation folder) is not shown", mInstallShown);
        assertTrue("the Tomcat 5 configuration tab is not shown", mConfigShown);
        assertNotNull("no status", mStatus);
        assertEquals("status severity", IStatus.ERROR, mStatus.getSeverity());
        // The expected text is the plug-in's own message for key tomcatInstallDoesNotExist in the
        // Tomcat resource bundle, fetched by reflection, so the assertion follows that bundle's
        // wording.
        assertEquals(WebAppLaunchTest.call(WebAppLaunchTest.call(WebAppLaunchTest.pluginClass("com.bea.wstudio.debugger.DebuggerResourceUtil"), "getInstance"),
            "getMessage", WebAppLaunchTest.call(WebAppLaunchTest.pluginClass("com.m7.wide.appserver.tomcat.resources.ResourceKeys"), "baseName"),
            "tomcatInstallDoesNotExist"), mStatus.getMessage());
        assertFalse("OK is enabled with an error", mOkEnabled);
    }

    /** In the dialog's event loop: chooses Tomcat 5, reads its tabs, types a missing folder. */
    void inspect(StatusDialog dialog, Shell shell) throws Exception {
        // The first Combo in the dialog is taken as the server type selector.
        Combo types = (Combo) find(shell, Combo.class, null);
        int index = types.indexOf(tomcat5());
        // select alone fires no SWT.Selection, so the event is sent by hand, and only when the
        // selection must change, for the dialog's listener to swap in that type's tabs.
        if (types.getSelectionIndex() != index) {
            types.select(index);
            types.notifyListeners(SWT.Selection, null);
        }
        mTypeShown = types.getText();
        // The installation folder label must be visible, not just created, for the properties tab
        // to count as shown.
        Label install = (Label) find(shell, Label.class, message("Tomcat5Tab.InstallationDirectory"));
        mInstallShown = install != null && install.isVisible();

        TabFolder tabs = (TabFolder) find(shell, TabFolder.class, null);
        // TabFolder.setSelection fires no selection event, so one is sent by hand. The second tab
        // holds the configuration controls, and the first is restored afterwards so the folder
        // field is visible again.
        tabs.setSelection(1);
        tabs.notifyListeners(SWT.Selection, null);
        Control autoGenerate = find(shell, Button.class, message("TomcatConfigTab.&Auto_generate"));
        mConfigShown = autoGenerate != null && autoGenerate.isVisible();
        tabs.setSelection(0);
        tabs.notifyListeners(SWT.Selection, null);

        // The folder field is the first Text in the install label's composite. Text.setText sends
        // a Modify event, so the type's validator updates the dialog's status before it is read
        // below.
        Text folder = (Text) find(install.getParent(), Text.class, null);
        // The folder name under nitrox.tests.home must not exist.
        folder.setText(new File(System.getProperty("nitrox.tests.home"), "no-such-tomcat").getPath());
        mStatus = dialog.getStatus();
        Button ok = (Button) find(shell, Button.class, IDialogConstants.OK_LABEL);
        mOkEnabled = ok.isEnabled();
    }

    /**
     * Expected type names come from the plug-in class itself, so the test matches whatever name
     * the Combo lists.
     */
    static String tomcat5() throws Exception {
        return (String) WebAppLaunchTest.call(WebAppLaunchTest.pluginClass("com.m7.wide.appserver.tomcat.Tomcat5ApplicationServer"), "name");
    }

    static String message(String key) throws Exception {
        return (String) WebAppLaunchTest.call(WebAppLaunchTest.pluginClass("com.m7.wide.eclipse.debugger.ui.preferences.ServerConfigMessages"), "getString", key);
    }

    /** The first control of the class under the given one, with that text when text is not null. */
    static Control find(Control control, Class type, String text) {
        // Depth-first and pre-order: the control itself is tested before its children, and the
        // first child subtree holding a match returns it. For example, a Button inside the second
        // of two composites is found only after the whole first composite is searched without a
        // match.
        if (type.isInstance(control) && (text == null || text.equals(textOf(control)))) {
            return control;
        }
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                Control found = find(children[i], type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Control control) {
        if (control instanceof Button) {
            return ((Button) control).getText();
        }
        if (control instanceof Text) {
            return ((Text) control).getText();
        }
        // Only Buttons, Texts and Labels have text here; anything else gives null, so a non-null
        // text never matches a Combo or TabFolder.
        return control instanceof Label ? ((Label) control).getText() : null;
    }
}
