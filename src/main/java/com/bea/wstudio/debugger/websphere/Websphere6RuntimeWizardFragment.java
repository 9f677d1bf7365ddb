/*
 * Customises the generic server runtime wizard page. Before the page is built, it fills in wasHome
 * from the environment lookup for WAS_VERSION when the stored value is missing or points to no
 * existing path. After finish, it warns if the selected JDK lies outside wasHome. Both steps reach
 * the runtime through getRuntimeDelegate, which adapts the task model's runtime working copy.
 */
package com.bea.wstudio.debugger.websphere;

import com.m7.wide.appserver.util.Environment;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.eclipse.debugger.core.Helper;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.jst.server.generic.ui.internal.GenericServerRuntimeWizardFragment;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.ui.wizard.IWizardHandle;

public class Websphere6RuntimeWizardFragment extends GenericServerRuntimeWizardFragment {
	/**
	 * Version key for the home lookup; subclasses reassign it in their constructor.
	 */
	protected String WAS_VERSION="6";
	public void createContent(Composite parent, IWizardHandle handle) {
		Map properties = null;
		String wasHome;
		if(getRuntimeDelegate() != null){
			properties = getRuntimeDelegate().getServerInstanceProperties();
			wasHome = (String)properties.get("wasHome");
			// A stored path that no longer exists on disk is treated like a missing one. If the
			// lookup also finds nothing, the property is left as it was.
			if(wasHome == null || !new File(wasHome).exists()){
				// look up the Websphere home for this version
				wasHome = Environment.getInstance().getWasHome(WAS_VERSION);
				if(wasHome != null)
					properties.put("wasHome", wasHome);
			}			
		}
		super.createContent(parent, handle);
	}
	
	public void performFinish(IProgressMonitor monitor) throws CoreException {
		super.performFinish(monitor);
		// Check if IBM JDK is used with Websphere Server
		GenericServerRuntime rt = getRuntimeDelegate();
		IVMInstall vm = rt.getVMInstall();
		File vmLocation = vm.getInstallLocation();
		Map rtMap = rt.getServerInstanceProperties();
		String wasHome = (String)rtMap.get("wasHome");
		if(wasHome != null && vmLocation != null){
			// Paths are compared using forward slashes and lower case. C:\WAS\java under C:\WAS
			// becomes "c:/was/java", which starts at index 0 and gives no warning; a JDK anywhere
			// else triggers the dialog.
			String jdkRoot = vmLocation.getAbsolutePath().replace('\\', '/').toLowerCase();
			wasHome = wasHome.replace('\\','/').toLowerCase();
			if(jdkRoot.indexOf(wasHome) != 0){
				// The dialog is queued to the display thread asynchronously, so performFinish
				// returns without waiting for it.
				Helper.getDisplay().asyncExec(new Runnable() {
		            public void run() {
		            	System.out.println("Warning: IBM JDK is not used!!!");
		        		MessageDialog.showInfo("Warning: A JDK outside of Websphere installation is selected.\n" +
		        				"It is recommended to use IBM JDK with Websphere Server");
		        	}
		        });
			}
		}
	}
	
    /**
     * Returns null when the task model holds no runtime; otherwise it loads the generic runtime
     * adapter from the working copy.
     */
    protected GenericServerRuntime getRuntimeDelegate() {
        IRuntimeWorkingCopy wc = (IRuntimeWorkingCopy) getTaskModel().getObject("runtime");
        if (wc == null) {
            return null;
        }
        return (GenericServerRuntime) wc.loadAdapter(GenericServerRuntime.class, new NullProgressMonitor());
  
    }
    
    /**
     * Returns the runtime type id, or null when there is no runtime delegate or the id is empty.
     */
    protected String getServerDefinitionId(){
    	 String currentDefinition = null;
    	
    	 if(getRuntimeDelegate() != null){
    		currentDefinition =  getRuntimeDelegate().getRuntime().getRuntimeType().getId();
    	 }
    	 if (null != currentDefinition &&
                     currentDefinition.length() > 0) {
                     return currentDefinition;
           }
           return null;
    } 
}
