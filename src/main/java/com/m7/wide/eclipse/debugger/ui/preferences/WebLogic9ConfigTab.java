package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * The WebLogic 9.x Configuration tab.
 *
 */
public class WebLogic9ConfigTab extends AbstractServerConfigurationTab {
    /**
     * Used both to register context help on the top composite and as the value returned by
     * getHelpId.
     */
    private final static String HELP_ID = "weblogic9_properties_help_id"; //$NON-NLS-1$

    /**
     * Both radio buttons share the parent groupComp, so SWT keeps them mutually exclusive.
     */
    private Button mAutoDeployButton;

    private Button mConfigButton;

    /**
     * Editable only while the existing-file option is selected.
     */
    private Text mConfigText;

    @Override
    public void createControl(Composite parent) {
        Font font = parent.getFont();

        Composite comp = new Composite(parent, SWT.NONE);
        setControl(comp);
        GridData gd = new GridData(GridData.FILL_BOTH);
        comp.setLayoutData(gd);
        comp.setFont(font);
        GridLayout topLayout = new GridLayout();
        comp.setLayout(topLayout);
        SwtUtil.setHelp(comp, HELP_ID);

        Group group = new Group(comp, SWT.NONE);
        group.setText(ServerConfigMessages
                .getString("WebLogic9ConfigTab.Configuration_file")); //$NON-NLS-1$
        group.setLayout(new GridLayout());
        group.setFont(font);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        group.setLayoutData(gd);

        // Two columns with zero margins, so the radio buttons (span 2) and the nested path
        // composite line up inside the group.
        Composite groupComp = new Composite(group, SWT.NONE);
        GridLayout grouplLayout = new GridLayout();
        grouplLayout.numColumns = 2;
        grouplLayout.marginHeight = 0;
        grouplLayout.marginWidth = 0;
        groupComp.setLayout(grouplLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        groupComp.setLayoutData(gd);
        groupComp.setFont(font);

        // vertical spacer
        createVerticalSpacer(groupComp, 1);

        mAutoDeployButton = new Button(groupComp, SWT.RADIO);
        mAutoDeployButton.setText(ServerConfigMessages
                .getString("WebLogic81ConfigTab.&Auto_generate")); //$NON-NLS-1$
        mAutoDeployButton.setFont(font);
        gd = new GridData();
        gd.horizontalSpan = 2;
        mAutoDeployButton.setLayoutData(gd);
        // SWT sends selection events to both the newly selected and the deselected radio button,
        // so this listener and the other one always agree on the text field's editability.
        mAutoDeployButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                mConfigText.setEditable(!mAutoDeployButton.getSelection());
                updateServerConfigurationDialog();
            }
        });

        // vertical spacer
        createVerticalSpacer(groupComp, 1);

        mConfigButton = new Button(groupComp, SWT.RADIO);
        mConfigButton.setText(ServerConfigMessages
                .getString("WebLogic9ConfigTab.&Existing_file")); //$NON-NLS-1$
        mConfigButton.setFont(font);
        gd = new GridData();
        gd.horizontalSpan = 2;
        mConfigButton.setLayoutData(gd);
        mConfigButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                mConfigText.setEditable(mConfigButton.getSelection());
                updateServerConfigurationDialog();
            }
        });
        // Nested two-column composite holding the path field; the help label and spacers are laid
        // out against it.
        Composite configComp = new Composite(groupComp, SWT.NONE);
        GridLayout configLayout = new GridLayout();
        configLayout.numColumns = 2;
        configLayout.marginHeight = 0;
        configLayout.marginWidth = 0;
        configComp.setLayout(configLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        configComp.setLayoutData(gd);
        configComp.setFont(font);

        mConfigText = new Text(configComp, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        mConfigText.setLayoutData(gd);
        mConfigText.setFont(font);
        // Fires on every keystroke as well as on programmatic setText, so initializeFrom also
        // triggers a dialog update.
        mConfigText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent evt) {
                updateServerConfigurationDialog();
            }
        });

        SwtUtil.createMultiLineLabel(ServerConfigMessages
                .getString("WebLogic81ConfigTab.Configuration_help"), font, //$NON-NLS-1$
                groupComp, configComp, configLayout);

        // vertical spacer
        createVerticalSpacer(configComp, 2);

        // vertical spacer
        createVerticalSpacer(configComp, 2);
    }

    /**
     * Nothing to reset here; missing properties fall back to defaults inside the update methods
     * instead.
     */
    @Override
    public void setDefaults(ApplicationServerInstall serverInstall) {
    }

    @Override
    public void initializeFrom(ApplicationServerInstall serverInstall) {
        // The path text is filled first, then the radio states and editability are set from
        // AUTO_CONFIG.
        ServerConfiguration config = serverInstall.getServerConfiguration();
        updateWeblogicConfig(config);
        updateAutoDeployConfig(config);
    }

    protected void updateWeblogicConfig(ServerConfiguration config) {
        // The cast assumes the stored value is a String; if CONFIG is absent, the field shows
        // "config/config.xml".
        String installText = (String) config.getProperty("CONFIG"); //$NON-NLS-1$
        if (installText == null) {
            installText = "config/config.xml"; //$NON-NLS-1$
        }
        mConfigText.setText(installText);
    }

    protected void updateAutoDeployConfig(ServerConfiguration config) {
        // If AUTO_CONFIG is absent, TRUE is used, so a fresh install shows auto-generate selected
        // and the path field read-only.
        boolean useDefaults = ((Boolean) config.getProperty("AUTO_CONFIG", //$NON-NLS-1$
                Boolean.TRUE)).booleanValue();
        mAutoDeployButton.setSelection(useDefaults);
        mConfigButton.setSelection(!useDefaults);
        mConfigText.setEditable(!useDefaults);
    }

    @Override
    public void performApply(ApplicationServerInstall serverInstall) {
        ServerConfiguration config = serverInstall.getServerConfiguration();
        // The path is saved even when auto-generate is selected, so a typed path survives
        // switching back and forth.
        config.setProperty("CONFIG", mConfigText.getText()); //$NON-NLS-1$
        // The boolean is autoboxed, matching the Boolean cast in updateAutoDeployConfig.
        config.setProperty("AUTO_CONFIG", mAutoDeployButton.getSelection()); //$NON-NLS-1$
    }

    @Override
    public String getName() {
        // The tab has an empty name.
        return ""; //$NON-NLS-1$
    }

    @Override
    public IStatus validateStatus(ApplicationServerInstall serverInstall) {
        StatusInfo status = new StatusInfo();

        // With auto-generate selected, the freshly constructed StatusInfo is returned without any
        // path check.
        if (!mAutoDeployButton.getSelection()) {
            ServerConfiguration config = serverInstall.getServerConfiguration();
            Validator validator = config.getValidator();
            // Surrounding whitespace is ignored, so " config/config.xml " is validated as
            // "config/config.xml", although performApply stores the untrimmed text.
            String name = mConfigText.getText().trim();
            status.setValid(validator.isValidDetails("CONFIG", name)); //$NON-NLS-1$
        }

        return status;
    }

    @Override
    public String getHelpId() {
        return HELP_ID;
    }
}
