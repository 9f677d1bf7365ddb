/*
 * Static helpers for launching a web application: labelling the server process, checking the
 * server configuration, and deploying the application while asking the user through dialogs on the
 * display thread, then opening a browser once the server is up. Dialog work runs inside syncExec
 * blocks that report back through one-element arrays. Problems that do not stop a launch are
 * appended as text to the WARNINGS or INFO properties of the server configuration. The startup
 * page stored by setOpenInBrowserUrl is read later by the browser thread that openInBrowser
 * starts, which falls back to the server's default URL when that page is empty.
 */
package com.m7.wide.eclipse.debugger.launch;

import com.m7.util.BrowserLauncher;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.Validator;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.core.WideDebugConfiguration;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.internal.launching.LaunchingMessages;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

public class LaunchUtils {
    public static final String ID_WORKSHOP_STUDIO_CONSOLE = "BEA Workshop Console"; //$NON-NLS-1$
    
    /**
     * Picks the auto or manual deployment template by the AUTO_CONFIG property, which counts as
     * false when absent, and fills it with the server and project names. It then puts that label
     * and a medium date-time stamp into the two-argument standard VM runner format.
     */
    public static String processLabel(final ServerConfiguration serverConfig, final ILaunchConfiguration configuration) throws CoreException {
        boolean autoConfig = ((Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE)).booleanValue(); //$NON-NLS-1$
        String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
        String label;
        
        if (autoConfig) { 
            label = MessageFormat.format(JspLaunchingMessages.getString("LaunchUtils.Process_auto_deployment_label"), new String[]{serverConfig.getServer().getName(), projectName}); //$NON-NLS-1$
        } else {
            label = MessageFormat.format(JspLaunchingMessages.getString("LaunchUtils.Process_manual_deployment_label"), new String[]{serverConfig.getServer().getName(), projectName}); //$NON-NLS-1$
        }
        
        String format = LaunchingMessages.StandardVMRunner__0____1___2;
        String timestamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(System.currentTimeMillis()));
        return MessageFormat.format(format, new String[]{label, timestamp});
    }

    
    public static void setOpenInBrowserUrl(ILaunchConfiguration configuration, WideDebugConfiguration debugConfig) throws CoreException {
        // Defaults to true, so configurations that never set the flag still open a browser.
        boolean openUrl = configuration.getAttribute("ATTR_OPEN_URL", true); //$NON-NLS-1$
        
        if (openUrl) {
            // An absent URL is stored as an empty string, which BrowserTask later replaces with
            // the server's DEFAULT_URL.
            String startupPage = configuration.getAttribute("ATTR_URL", ""); //$NON-NLS-1$ //$NON-NLS-2$
            debugConfig.setProperty("STARTUP_PAGE", startupPage); //$NON-NLS-1$
        }
    }
    
    public static void openInBrowser(ILaunchConfiguration configuration, WideDebugConfiguration debugConfig, ServerConfiguration workingConfig, ServerController serverController) throws CoreException {
        // Uses the same flag and default as setOpenInBrowserUrl; start returns at once, and the
        // wait for the server happens on the new thread.
        if (configuration.getAttribute("ATTR_OPEN_URL", true)) { //$NON-NLS-1$
            new BrowserTask(serverController, workingConfig, debugConfig).start();
        }
    }
    
    public static boolean verifyServerConfiguration(WideDebugConfiguration debugConfig, final ServerConfiguration serverConfig, final boolean debug) throws CoreException {
        // No verification at all when attaching through a socket
        boolean attach = (debugConfig.getProperty("CONNECTOR","UNKNOWN_CONNECTOR") == "SOCKET_ATTACH_CONNECTOR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (attach) {
            return true;
        }

                
        // A one-element array lets the runnable, which can only capture final locals, hand its
        // verdict back; syncExec blocks until the runnable ends, so the value is settled by the
        // return.
        final boolean[] result = new boolean[1];
        result[0] = true;

        Helper.getDisplay().syncExec(new Runnable(){
            public void run() {
                Validator validator = serverConfig.getValidator();
                // Only the first entry with a non-empty message is shown, and that entry fails the
                // check. Entries with empty messages are passed over, so a list holding only those
                // leaves the result true and skips the warning pass.
                Collection errors = validator.validate(serverConfig, 2);
                
                if (errors != null && errors.size() > 0) {
                    Iterator iter = errors.iterator();
                outer:      
                    while(iter.hasNext()) {
                        ValidInfo info = (ValidInfo)iter.next();
                        String message = info.getMessage();
                        
                        if (message != null && message.length() > 0) {
                            MessageDialog.openError(Helper.getShell(), JspLaunchingMessages.getString("WebAppLaunchConfigurationDelegate.Resolve_Isuue_Title")
                                    , message); 
                            result[0] = false;
                            break outer;
                        }
                    }    
                } else {
                    // Warnings never block the launch; they are only appended to the WARNINGS
                    // property.
                    Collection warnings = validator.validate(serverConfig, 4);
                    if (warnings != null && warnings.size() > 0) {
                        createNotification(serverConfig, warnings, "WARNINGS"); //$NON-NLS-1$
                    }
                    result[0] = true;
                }
            }});

        return  result[0];
    }

    static void createNotification(ServerConfiguration serverConfig, Collection messages, Object kind) {
        // Null or empty input leaves the configuration unchanged.
        if (messages != null && messages.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            
            Iterator iter = messages.iterator();
            while(iter.hasNext()) {
                ValidInfo info = (ValidInfo)iter.next();
                String message = info.getMessage();
                // Each message goes into the template chosen by its state: a 4 uses the warning
                // template and an 8 the information one.
                buffer.append(MessageFormat.format(templateFor(info.getState()), new String[]{message}));
            }
           
            // Appends to any text already under the key, so repeated calls accumulate rather than
            // replace.
            String warningsProperty = (String) serverConfig.getProperty(kind, ""); //$NON-NLS-1$
            serverConfig.setProperty(kind, warningsProperty + buffer.toString());
        }
    }
    
    /**
     * The codes match the states deploy gives its DefaultValidInfo entries, 4 for warnings and 8
     * for information; any other code gets the generic template.
     */
    public static String templateFor(int kind) {
        switch(kind) {
            case 4:
                return  JspLaunchingMessages.getString("LaunchUtils.Warning"); //$NON-NLS-1$
            case 8:
                return JspLaunchingMessages.getString("LaunchUtils.Information"); //$NON-NLS-1$
            default:
                return JspLaunchingMessages.getString("LaunchUtils.MessageTemplate"); //$NON-NLS-1$
        }
    }
    
    public static boolean deploy(WideDebugConfiguration debugConfig, ServerConfiguration serverConfig, final boolean debug) throws CoreException {
        // A DEPLOY_DONE value of TRUE returns at once, so nothing below runs.
        if (debugConfig.getProperty("DEPLOY_DONE", "FALSE").equals("TRUE")) return true;
        
        final ServerConfiguration serverConfig1 = serverConfig;
        final WideDebugConfiguration debugConfig1 = debugConfig;
        
        final DeploymentController deploymentController = serverConfig1.getServer().getDeploymentController();

        // Remote WTP debugging deploys straight away with no verification or dialogs, and turns a
        // deployment failure into a CoreException instead of returning false.
        if (debugConfig1.getProperty("WTP_REMOTE_DEBUG", "FALSE").equals("TRUE")) {
            try {
                deploymentController.deploy(serverConfig1,debugConfig1);
                
                return true;
            } catch (DeploymentException e) {
                WideDebugger.log(e);
                throw new CoreException(new Status(Status.ERROR, WideDebugger.getUniqueIdentifier(),
                        Status.ERROR, MessageFormat.format(JspLaunchingMessages.getString("WebAppLaunchConfigurationDelegate.Failed_to_deploy_{0}"),
                                new String[] {e.getMessage()}), e));
            }
        }
        final boolean[] result = new boolean[1];
        result[0] = true;
        
        // Collects the DeploymentExceptions raised while resolving issues, because they cannot be
        // thrown out of the runnable; they are examined after syncExec returns.
        final List propagateExceptoin = new ArrayList();
        
        // Without a display no dialog can be shown, so the launch fails before any verification.
        if (Helper.getDisplay() == null) {
            throw new CoreException(new Status(Status.ERROR, WideDebugger.getUniqueIdentifier(),
                    Status.ERROR, "Failed to deploy", new Exception("Failed in Helper.getDisplay() "))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Helper.getDisplay().syncExec(new Runnable() { 
             public void run() {
                ApplicationVerifier verifier = deploymentController.getApplicationVerifier(serverConfig1,debugConfig1);
                 
                Collection issues = verifier.verify(debug);
                
                if (issues != null && issues.size() > 0) {
                    Iterator iter = issues.iterator();
                outer:
                     while(iter.hasNext()) {
                        DeploymentIssue issue = (DeploymentIssue)iter.next();
                        String message = issue.getDisplayMessage();
                        
                        // Stays -1 when an issue has no message, so resolve is called without a
                        // user choice.
                        int button = -1;
                        
                        if (message != null) {   
                            // The dialog offers the issue's own choices with the first one as
                            // default, and open returns the index of the button pressed.
                            MessageDialog messageDialog = new MessageDialog(Helper.getShell(), JspLaunchingMessages.getString("WebAppLaunchConfigurationDelegate.Resolve_Isuue_Title")
                                    , null /* use default */,
                                    message,
                                    MessageDialog.QUESTION, issue.getChoices(), 0);
                            button = messageDialog.open();
                        }
                        try {
                            // Each resolution overwrites the result, and a false one stops the
                            // loop, so later issues are not asked.
                            result[0] = issue.resolve(button);
                        } catch(DeploymentException e) {
                            propagateExceptoin.add(e);
                            WideDebugger.log(e);
                            // Non-error exceptions are only recorded, and the loop moves on to the
                            // next issue.
                            if (e.isError()) {
                                result[0] = false;
                                break outer;
                            }
                        }
                        if (!result[0])
                            break outer;
                    }
                } else {
                    result[0] = true;
                }
            }
        });
        
        Collection warnings = new ArrayList(2);
        Collection infos = new ArrayList(2);
        
        // The first error or unknown exception aborts with a CoreException; because the throw
        // happens inside the loop, warnings and information gathered so far are not written to the
        // configuration.
        int n = propagateExceptoin.size();
        for (int i = 0; i < n; i++) {
            DeploymentException e = (DeploymentException)propagateExceptoin.get(i);
            
            if (e.isError() || e.isUnknown()) {
                throw new CoreException(new Status(Status.ERROR, WideDebugger.getUniqueIdentifier(),
                        Status.ERROR,
                        MessageFormat.format(JspLaunchingMessages.getString("WebAppLaunchConfigurationDelegate.Failed_to_deploy_{0}"),
                                new String[] {e.getMessage()}), e)); 
            }
            
            // The two checks are independent, so an exception lands in each list whose check it
            // passes.
            if (e.isWarning()) {
                warnings.add(new DefaultValidInfo(4,e.getMessage()));
            }
            
            if (e.isInfo()) {
                infos.add(new DefaultValidInfo(8,e.getMessage()));
            }
        }
        
        createNotification(serverConfig, warnings, "WARNINGS"); //$NON-NLS-1$
        createNotification(serverConfig, infos, "INFO"); //$NON-NLS-1$
        
        // Deployment runs only when the resolution loop ended with a true result; a failure here
        // is logged and reported as false rather than thrown.
        if (result[0]) {
            try {
                deploymentController.deploy(serverConfig1, debugConfig1);
            } catch(DeploymentException e) {
                WideDebugger.log(e);
                result[0] = false;
            }
        }
        return result[0];
    }

    /**
     * Background thread that waits for the server to report started and then opens the startup
     * page, giving up early when the debug session stops being active.
     */
    private static class BrowserTask extends Thread {
        private String mStartupUrl;
        private int retryCount;
        private int waitForRetry;
        
        private final ServerConfiguration mServerConfig;
        private final DebugConfiguration  mDebugConfig;
        private final ServerController mController;
        
        BrowserTask(ServerController controller, ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
            super();
            
            mController = controller;
            mServerConfig = serverConfig;
            mDebugConfig = debugConfig;
         
            mStartupUrl = (String) debugConfig.getProperty("STARTUP_PAGE", ""); //$NON-NLS-1$ //$NON-NLS-2$
            
            if (mStartupUrl.length() == 0) {
                mStartupUrl = (String)serverConfig.getProperty("DEFAULT_URL"); //$NON-NLS-1$
            }
            // With the defaults of 100 tries and 1500 ms between them, the thread waits at most
            // 100 × 1500 = 150000 ms, that is 150 seconds.
            retryCount = ((Integer) serverConfig.getProperty("RETRY_COUNT", new Integer(100))).intValue(); //$NON-NLS-1$
            waitForRetry = ((Integer) serverConfig.getProperty("WAIT_FOR_RETRY", new Integer(1500))).intValue(); //$NON-NLS-1$
        }

        public void run() {
            // Using up all retries without the server starting still falls through to open the
            // browser, as long as the session is active.
            for(int i = 0; i < retryCount; i++) {
                if (!isActive())
                    return;
                
                if (mController.isStarted(mServerConfig)) {
                    break;
                } else {
                    try {
                        sleep(waitForRetry);
                    } catch(InterruptedException e1) {
                        // Nothing to do
                    }
                }
            }
            
            try {
                if (isActive()){
                    BrowserLauncher.displayURL(mStartupUrl);
                }
            } catch (IOException e) {
                WideDebugger.log(e);
            }
        }
            
        /**
         * Active when the ACTIVE flag is set, or else while the server process recorded in the
         * debug configuration exists and has not terminated.
         */
        private boolean isActive() {
            Boolean active = (Boolean)mDebugConfig.getProperty("ACTIVE", Boolean.FALSE); //$NON-NLS-1$
            if (active.booleanValue())
                return true;
            
            IProcess process = (IProcess)mDebugConfig.getProperty(WideDebugger.SERVER_PROCESS);
            return process != null && ! process.isTerminated();
        }
    }
    
    /**
     * Shows the fixed not-available title and message through Helper.notifyUser.
     */
    public static void message() {
        String title = JspLaunchingMessages.getString("WebAppLaunchConfigurationDelegate.Not_Available_Title"); //$NON-NLS-1$
        String message = JspLaunchingMessages.getString("WebAppLaunchConfigurationDelegate.Not_Available"); //$NON-NLS-1$
        Helper.notifyUser(message, title);
    }
    
    /**
     * Static utility method that finds a console given its name,
     * creating and registering it when none exists yet
     * 
     * @param name the name of the console to find
     * @return a MessageConsole with the provided name 
     */
    public static MessageConsole findConsole(String name) {
       // Matching is by exact name and the first match wins; a console with that name must be a
       // MessageConsole or the cast throws ClassCastException.
       ConsolePlugin plugin = ConsolePlugin.getDefault();
       IConsoleManager conMan = plugin.getConsoleManager();
       IConsole[] existing = conMan.getConsoles();
       for (int i = 0; i < existing.length; i++) {
          if (name.equals(existing[i].getName())) {
             return (MessageConsole) existing[i];
          }
       }
       
       MessageConsole myConsole = new MessageConsole(name, null);
       IConsole[] cs = { myConsole };
       conMan.addConsoles(cs);
       return myConsole;
    }    
    
}
