/*
 * Builds the Deployment section of a server editor: a run-from-workspace checkbox, links to the
 * server configuration file and auto-deploy folder, and auto or manual deployment radios with a
 * configuration file field. Each user edit copies the server's current instance properties,
 * changes one key and applies the copy through ServerInstancePropertiesCommand so it can be
 * undone. The shared updating flag keeps programmatic widget updates and server property events
 * from feeding back into new commands. init must run before createSection, which ends by calling
 * initialize to load widget state from the stored properties. Paths and file name validation come
 * from overridable hooks.
 */
package com.bea.wstudio.debugger.editor;

import com.bea.wstudio.debugger.GenericServerBehaviourBase;
import com.bea.wstudio.debugger.WeblogicServerBehaviourBase;
import com.m7.util.BrowserLauncher;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.ide.IDE;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.eclipse.wst.server.ui.editor.ServerEditorSection;

public class ServerDeploymentEditorSection extends ServerEditorSection{

	protected static final String RUN_FROM_WORKSPACE_LABEL="Run module directly from the workspace";

	protected static final String RUN_FROM_WORKSPACE_HELP="      Deploy web application as exploded archive directories directly from the workspace, without\n" +
			"      creating a WAR file. This option allows faster server startup at development time. You must \n" +
			"      uncheck this option when starting a server with an EAR project.";
	
	
	private static final String OPEN_SERVER_CFG_LINK_LABEL = "Open application server configuration file";

	private static final String OPEN_SERVER_CFG_LINK_HELP = "Open the server specific configuration file.";
	
		private static final String OPEN_SERVER_AUTO_DEPLOY_HELP = "Open application server specific auto deployment directory";

	private static final String OPEN_SERVER_AUTO_DEPLOY_LABEL = "Open server auto deployment directory";

	private static final String CONFIGURATION_HELP="Use manual deployment only when your configuration requirements \n" +
			"are different from the defaults. See the help for details.";

	protected Button runFromWorkspace;
	
	protected Button autoDeployment;
	protected Button manualConfig;
	
	protected Text manualConfigFile;
	protected Button manualConfigSelect;
	protected Label manualConfigHelp;
	
	protected Label  labelCfgFileHyperlink;
	protected Hyperlink linkCfgFile;
	
	protected Hyperlink autoDeployFolder; 
	
	/**
	 * Re-entrancy guard shared by every listener here: it is set while the section itself changes
	 * widgets or properties, so the selection, modify and property-change callbacks that result
	 * return without issuing another command.
	 */
	protected boolean updating;
	protected PropertyChangeListener listener;
	
	protected GenericServer genericServer;
	
	/**
	 * Lazily filled cache of server definition properties, loaded on the first getProperty call
	 * and kept for the life of the section.
	 */
	protected Map properties = null;
	
	/**
	 * Reads instance properties from the server's GenericServerBehaviourBase adapter, falling back
	 * to the WeblogicServerBehaviourBase adapter when the first cannot be loaded.
	 */
	protected Map getServerProperties()
	{
		Map map =  new HashMap();
		
		GenericServerBehaviourBase delegate = (GenericServerBehaviourBase)this.server.loadAdapter(GenericServerBehaviourBase.class,new NullProgressMonitor());
		if(delegate != null )
		{
			map = delegate.getInstanceProperties();
		}
		else 
		{
			WeblogicServerBehaviourBase delegate2 = (WeblogicServerBehaviourBase)this.server.loadAdapter(WeblogicServerBehaviourBase.class,new NullProgressMonitor());
			map = delegate2.getInstanceProperties();
		}
		
		return map;
	}

	/**
	 * Registers a listener that mirrors the runFromWorkspace instance property into the checkbox
	 * whenever the server reports new instance properties, such as after an undo; any other
	 * property name is ignored.
	 */
	protected void addChangeListener() {
		listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (updating)
					return;
				
				updating = true;
				
				String propName = event.getPropertyName();
				if (propName.equals("generic_server_instance_properties"))
				{
					Map m = (Map) event.getNewValue();
					String v = (String) m.get("runFromWorkspace");
					// Only the exact string true checks the box; a missing key or any other value
					// clears it.
					if ("true".equals(v)) {
						runFromWorkspace.setSelection(true);
					}else{
						runFromWorkspace.setSelection(false);
					}

				}
				
				updating = false;
			}
		};
		server.addPropertyChangeListener(listener);
	}
	
	public void createSection(Composite parent) {
		super.createSection(parent);
		
		FormToolkit toolkit = getFormToolkit(parent.getDisplay());
		Section section = toolkit.createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR | Section.EXPANDED
				| Section.TWISTIE | Section.FOCUS_TITLE);
		section.setText("Deployment");
		section.setDescription("");
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));
		
		Composite composite = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		// Three columns: full-width rows span all three, link rows use one cell for the icon and
		// two for the hyperlink, and the file row uses two for the text field and one for Select.
		layout.numColumns = 3;
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		layout.verticalSpacing = 5;
		layout.horizontalSpacing = 15;
		composite.setLayout(layout);
		
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));
		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		
			
			runFromWorkspace = toolkit.createButton(composite,RUN_FROM_WORKSPACE_LABEL , SWT.CHECK);
			runFromWorkspace.setToolTipText(RUN_FROM_WORKSPACE_HELP);
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			data.horizontalSpan = 3;
			runFromWorkspace.setLayoutData(data);
			runFromWorkspace.addSelectionListener(new SelectionAdapter() {                       
				public void widgetSelected(SelectionEvent se) {
					if (updating)
						return;
					
					updating = true;

					// Starts from a copy of every current instance property, so the command, which
					// replaces the whole map, changes only runFromWorkspace.
					Map m = new HashMap();
					m.putAll(genericServer.getServerInstanceProperties());
					
					if (runFromWorkspace.getSelection()) 
					{
						m.put("runFromWorkspace", "true");
						setConfigurationControlsVisible(true);
					}else {
						m.put("runFromWorkspace", "false");
						setConfigurationControlsVisible(false);
						// Unchecking also turns off attachDebug in the saved launch configuration
						// of the original server; passing false does not create a configuration,
						// so nothing happens when none exists yet.
						Server s = (Server) server.getOriginal().loadAdapter(Server.class, null);
						try {
							ILaunchConfiguration lcfg = s.getLaunchConfiguration(false, null);
							if(lcfg != null)
							{
								ILaunchConfigurationWorkingCopy wc = lcfg.getWorkingCopy();
								wc.setAttribute("attachDebug",false);
								wc.doSave();
							}
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
					// Applied as a command so the editor can undo it; updating stays set until
					// afterwards, so any property event raised while it runs is ignored.
					execute(new ServerInstancePropertiesCommand(server, genericServer, m));
					updating = false;
				}
			});

			Label	helpText = toolkit.createLabel(composite, RUN_FROM_WORKSPACE_HELP, SWT.NONE);
			data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			data.horizontalSpan = 3;
			helpText.setLayoutData(data);
			
	
	    
	    // Link creation failures are printed and skipped so the rest of the section is still
	    // built.
	    try{
    	createLinkToServerConfigFiel (composite);
    	createLinkToAutoDeplyFolder ( composite);
	    }catch(Exception e){e.printStackTrace();}
	    
	    // A blank 10-pixel row, a 1-pixel separator line and another blank row divide the links
	    // from the deployment mode choice.
	    Composite separator0 = toolkit.createComposite(composite);
	    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	    data.horizontalSpan = 3;
	    data.heightHint = 10;
	    separator0.setLayoutData(data);
	    
	    Composite separator1 = toolkit.createCompositeSeparator(composite);
	    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	    data.horizontalSpan = 3;
	    data.heightHint = 1;
	    separator1.setLayoutData(data);	    
	    
	    Composite separator2 = toolkit.createComposite(composite);
	    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	    data.horizontalSpan = 3;
	    data.heightHint = 10;
	    separator2.setLayoutData(data);	    
	    
	    autoDeployment = toolkit.createButton(composite,"Auto-deployment(Recommended)" , SWT.RADIO);
	    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	    data.horizontalSpan = 3;
		autoDeployment.setLayoutData(data);
		autoDeployment.addSelectionListener(new SelectionAdapter() {                       
			public void widgetSelected(SelectionEvent se) {
				if (updating)
					return;
				
				updating = true;
				
				// Runs for both selection and deselection of the radio; on deselection the map is
				// an unchanged copy, yet it is still executed as a command.
				Map m = new HashMap();
				m.putAll(genericServer.getServerInstanceProperties());
				
				if (autoDeployment.getSelection()) 
				{
					// Clears the manual radio explicitly and disables the file field and Select
					// button, since the manual settings do not apply in auto mode.
					manualConfig.setSelection(false);
					m.put("manualConfiguration", "false");
					manualConfigFile.setEnabled(false);
					manualConfigSelect.setEnabled(false);
				}
			
				execute(new ServerInstancePropertiesCommand(server, genericServer, m));
				updating = false;
			}
		});
		
		manualConfig = toolkit.createButton(composite,"Manual deployment with existing configuration" , SWT.RADIO);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	    data.horizontalSpan = 3;
		manualConfig.setLayoutData(data);
		manualConfig.addSelectionListener(new SelectionAdapter() {                       
			public void widgetSelected(SelectionEvent se) {
				handleManualConfigSelected();
			}
		});
		
		manualConfigFile = toolkit.createText(composite,"", SWT.NONE);
		data = new GridData(GridData.FILL, GridData.CENTER, true, false);
		data.horizontalSpan = 2;
		manualConfigFile.setLayoutData(data);
		manualConfigFile.addModifyListener(new ModifyListener() {                       
			public void modifyText(ModifyEvent e) {
				if (updating)
					return;
				
				updating = true;
				
				Map m = new HashMap();
				m.putAll(genericServer.getServerInstanceProperties());
				
					
				String strFileName = manualConfigFile.getText();
					// A name rejected by validateConfigFileName is not stored: the help label
					// turns red and names it, and turns back to the black default help once a
					// valid name is typed.
					if(validateConfigFileName(strFileName,m))
					{
						m.put("manualConfigurationFile", strFileName);
						execute(new ServerInstancePropertiesCommand(server, genericServer, m));
						manualConfigHelp.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
						manualConfigHelp.setText(CONFIGURATION_HELP);
					}else{
						manualConfigHelp.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
						manualConfigHelp.setText(strFileName+" is not a valid config name.");
					} 
					
					
				updating = false;
			}
		});
		
		manualConfigSelect = toolkit.createButton(composite,"Select" , SWT.PUSH);
		data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.CENTER, false, false);
		data.horizontalSpan = 1;
		
		manualConfigSelect.setLayoutData(data);
		manualConfigSelect.addSelectionListener(new SelectionAdapter() {                       
			public void widgetSelected(SelectionEvent e) {
				handleConfigBrowseButtonSelected();
			}
		});
		
		// This help label spans the full row and doubles as the validation message area for the
		// file field.
		manualConfigHelp = toolkit.createLabel(composite, CONFIGURATION_HELP, SWT.NONE);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.horizontalSpan = 3;	
		manualConfigHelp.setLayoutData(data);
		
		// Must run after every control exists, because it sets selections, enablement and
		// visibility on them.
		initialize();
	}
	
	/**
	 * Mirrors the auto-deployment handler: sets manualConfiguration to true, deselects auto mode
	 * and enables the file field and Select button, then applies the full property copy as an
	 * undoable command.
	 */
	protected void handleManualConfigSelected() {
		if (updating)
			return;
		
		updating = true;
		
		Map m = new HashMap();
		m.putAll(genericServer.getServerInstanceProperties());
		
		if (manualConfig.getSelection()) 
		{
			/*
			 * when select the radio for Manual deployment
			 * then de-select the radio for Auto-deployment(Recommended)  
			 */
			autoDeployment.setSelection(false);
			m.put("manualConfiguration", "true");
			manualConfigFile.setEnabled(true);
			manualConfigSelect.setEnabled(true);
		}
	
		execute(new ServerInstancePropertiesCommand(server, genericServer, m));
		updating = false;

	}

	/**
	 * Called by the Select button; its body is empty here, so choosing a file only works through
	 * an override.
	 */
	protected void handleConfigBrowseButtonSelected() {

	}
	
	
	/**
	 * Shows or hides the deployment mode radios, file field, Select button and help label
	 * together, and returns early when they have not been created. Hidden controls keep their grid
	 * cells because no exclude flag is set.
	 */
	private void setConfigurationControlsVisible( boolean visible )
	{
		if(autoDeployment == null) return;
		
		autoDeployment.setVisible( visible );
		manualConfig.setVisible( visible );
		manualConfigFile.setVisible( visible );
		manualConfigFile.getParent().redraw();
		manualConfigHelp.setVisible( visible );
		manualConfigSelect.setVisible( visible );
	}
	
	/**
	 * Adds an icon and a hyperlink that opens the server configuration file in a workspace editor;
	 * the path comes from getServerConfigFilepath once, when the link is built.
	 */
	protected void createLinkToServerConfigFiel( Composite composite )
	{
		IWorkbench workbench = PlatformUI.getWorkbench();
    	ISharedImages images = workbench.getSharedImages();
    	Image linkCfgFileImage = images.getImage(ISharedImages.IMG_OBJ_FILE);
		
    	FormToolkit toolkit = getFormToolkit(composite.getDisplay());
    	
		labelCfgFileHyperlink = toolkit.createLabel(composite, "");
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.horizontalSpan = 1;
		labelCfgFileHyperlink.setLayoutData(data);
		labelCfgFileHyperlink.setImage(linkCfgFileImage);

		linkCfgFile = toolkit.createHyperlink(composite, OPEN_SERVER_CFG_LINK_LABEL, SWT.NULL);
		linkCfgFile.setToolTipText(OPEN_SERVER_CFG_LINK_HELP);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.horizontalSpan = 2;
		linkCfgFile.setLayoutData(data);
		
		final String serverCfgFile = getServerConfigFilepath();
		linkCfgFile.addHyperlinkListener(new IHyperlinkListener(){

			public void linkActivated(HyperlinkEvent e) {
				
				File file = new File(serverCfgFile);
				// When no file exists at the path, the click does nothing.
				if( !file.exists() ) return;

				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				// The file is opened through a linked resource in a workspace project named
				// Servers, which is created and opened on demand.
				IProject project = workspace.getRoot().getProject("Servers");

				try {

					if (!project.exists())	project.create(null);
					if (!project.isOpen())  project.open(null);						

					IPath location = new Path( serverCfgFile);
					String serverName = genericServer.getServer().getName();
					// The link name is the server name plus the file name: server Dev and path
					// /srv/conf/config.xml give Dev.config.xml. REPLACE lets later clicks reuse
					// that link when it already exists.
					IFile link = project.getFile(serverName+"."+location.lastSegment());					
					link.createLink(location,IResource.REPLACE, null);

					IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();

					// Without an active page the link is still created, but no editor opens.
					if (page != null) IDE.openEditor(page, link);

				} catch (CoreException e1) {
					e1.printStackTrace();
				}				
			}

			public void linkEntered(HyperlinkEvent e) {
			}

			public void linkExited(HyperlinkEvent e) {
			}		
		});		
	}
	
	/**
	 * Adds a folder icon and a hyperlink that shows the auto-deploy folder by passing a file URL
	 * to BrowserLauncher.
	 */
	private void createLinkToAutoDeplyFolder (Composite composite) 
	{
		FormToolkit toolkit = getFormToolkit(composite.getDisplay());
		
		IWorkbench workbench = PlatformUI.getWorkbench();
		ISharedImages images = workbench.getSharedImages();
		Image image = images.getImage(ISharedImages.IMG_OBJ_FOLDER);
		
		Label label = toolkit.createLabel(composite, "");
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.horizontalSpan = 1;
		label.setLayoutData(data);
		label.setImage(image);

		autoDeployFolder = toolkit.createHyperlink(composite, OPEN_SERVER_AUTO_DEPLOY_LABEL, SWT.NULL);
		autoDeployFolder.setToolTipText(OPEN_SERVER_AUTO_DEPLOY_HELP);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.horizontalSpan = 2;
		autoDeployFolder.setLayoutData(data);
		
		autoDeployFolder.addHyperlinkListener(new IHyperlinkListener(){

			public void linkActivated(HyperlinkEvent e) {

				// Unlike the configuration link, the folder path is read on every click, so an
				// overriding getServerAutoDeployFolder can return a different path between clicks.
				String severAutoDeployFolder = getServerAutoDeployFolder();
				File file = new File(severAutoDeployFolder);
				if( !file.exists() ) return;

				try {		
					BrowserLauncher.displayURL("file://"+severAutoDeployFolder);
				} catch (IOException e1) {
					e1.printStackTrace();
				}								
			}

			public void linkEntered(HyperlinkEvent e) {
			}

			public void linkExited(HyperlinkEvent e) {
			}		
		});
	}
	
	/**
	 * Unregisters the listener added in init so the server no longer updates this section's
	 * widgets.
	 */
	public void dispose() {
		if (server != null)
			server.removePropertyChangeListener(listener);
	}
	
	/**
	 * Adapts the edited server to GenericServer and starts listening for its property changes;
	 * without a server, genericServer stays null and initialize does nothing.
	 */
	public void init(IEditorSite site, IEditorInput input) {
		super.init(site, input);
		
		if (server != null) {
			genericServer = (GenericServer) this.server.loadAdapter(GenericServer.class,null);
			addChangeListener();
		}
	}
	
	protected void initialize() {
		if (genericServer == null)
			return;
		
		// updating is set while loading so that setSelection and setText do not trigger listeners
		// that would issue commands.
		updating=true;

		String bRunFromWorkspace = (String) genericServer.getServerInstanceProperties().get("runFromWorkspace");
		// The configuration controls appear only when runFromWorkspace is exactly true; otherwise
		// they are hidden.
		if(bRunFromWorkspace != null && bRunFromWorkspace.equals("true") && runFromWorkspace != null){
			runFromWorkspace.setSelection(true);
			setConfigurationControlsVisible(true);
		}else{
			setConfigurationControlsVisible(false);
		}
		
		
		String manualConfiguration = (String) genericServer.getServerInstanceProperties().get("manualConfiguration");
		// Manual mode is chosen only for the value true; a missing or other value selects
		// auto-deployment and disables the file field and Select button.
		if(manualConfig!=null && manualConfiguration!=null && manualConfiguration.equals("true")){
			manualConfig.setSelection(true);
			manualConfigSelect.setEnabled(true);
			manualConfigFile.setEnabled(true);
		}else{
			if(autoDeployment!=null)
			{
				autoDeployment.setSelection(true);
				manualConfigSelect.setEnabled(false);
				manualConfigFile.setEnabled(false);
			}
		}
			
		String manualConfigFileName =(String)genericServer.getServerInstanceProperties().get("manualConfigurationFile");
		if(manualConfigFile!=null && manualConfigFileName!=null)
			manualConfigFile.setText(manualConfigFileName);
		
		final String serverCfgFile = getServerConfigFilepath();
		// The link tooltip becomes the actual path, and both the link and its icon are hidden when
		// no file exists at that path.
		linkCfgFile.setToolTipText(serverCfgFile);
		
		File file = new File(serverCfgFile);
		if( !file.exists() ) {
			linkCfgFile.setVisible(false);
			labelCfgFileHyperlink.setVisible(false);			
		}		

		updating=false;
	}

	/**
	 * The classpath attributes are touched only when the superclass reports no save problems
	 * (null). They are set on a launch configuration working copy, which is then saved.
	 */
	public IStatus[] getSaveStatus() {
		// Runs after the base checks; a non-null result means problems, and the launch
		// configuration is then left alone.
		IStatus[] ret = super.getSaveStatus();
		if( ret == null ) {
			try{
				ServerWorkingCopy swc = (ServerWorkingCopy)this.server;			
				// Passing true asks for the launch configuration to be created if absent. Turning
				// the default classpath on and clearing the explicit classpath list makes launches
				// compute their own runtime classpath. A CoreException is printed, and the status
				// is returned unchanged.
				ILaunchConfiguration lcfg = swc.getLaunchConfiguration(true, null);
				ILaunchConfigurationWorkingCopy lcfgwc = lcfg.getWorkingCopy();
				lcfgwc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, true);
				lcfgwc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH,(String)null);
				lcfgwc.doSave();
			}catch(CoreException e ){
				e.printStackTrace();
			}
		}
		return ret;

	}

	
	/**
	 * Hook returning the server configuration file path; it is empty here and is read by the
	 * config link and by initialize.
	 */
	protected String getServerConfigFilepath( )
	{
		String ret = "";
		return ret;
	}
	/**
	 * Hook returning the auto-deploy folder path used by the folder link; it is empty here.
	 */
	protected String getServerAutoDeployFolder( )
	{
		String ret = "";
		return ret;		
	}
	
	/**
	 * Hook that checks a typed configuration file name against the server properties; here every
	 * name passes.
	 */
	protected boolean validateConfigFileName( String strCfgName, Map serverProperties )
	{
		return true;
	}
	
	/**
	 * Looks up a server definition property in the cached map, returning an empty string instead
	 * of null for a missing key.
	 */
	protected String getProperty( String propName )
	{
		Map map = getServerDefinitionProperties( );
		String ret = (String)map.get(propName);
		return ret==null?"":ret;		
	}
	
	/**
	 * Loads the properties on first use only, so later changes to the server's instance properties
	 * are not seen through this cache.
	 */
	private Map getServerDefinitionProperties( )
	{
		if( properties == null )
		{
			properties = getServerProperties();
		}
		return properties;
	}
}
