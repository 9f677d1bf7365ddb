/*
 * Supplies the tabs of the web app launch dialog: the connect tab, a source lookup tab, the Java
 * classpath tab and the common tab, in that order. The source lookup tab is loaded by class name
 * through reflection; if that fails, the error is logged and a null entry takes its place in the
 * array.
 */
package com.m7.wide.eclipse.debugger.launch;

import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;

/**
 * Collects tabs for Repla, JSP, JSF application launch configuration
 */
public class WebAppLaunchConfigurationTabGroup
        extends AbstractLaunchConfigurationTabGroup
{
    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.debug.ui.ILaunchConfigurationTabGroup#createTabs(org.eclipse.debug
     * .ui.ILaunchConfigurationDialog, java.lang.String)
     */
    public void
    createTabs( ILaunchConfigurationDialog dialog_, String mode_ )
    {
        // The order of the array sets the order of the tabs; a null from createSourceLookupTab is
        // passed to setTabs unchanged.
        ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {new JspConnectTab(),
                this.createSourceLookupTab(), new JavaClasspathTab(), new CommonTab()};
        setTabs( tabs );
    }

    private ILaunchConfigurationTab
    createSourceLookupTab()
    {
        ILaunchConfigurationTab tab = null;

        try
        {
            // Loaded by name instead of referenced directly; a missing class or a failed
            // instantiation is logged and makes the method return null.
            Class tabClass = Class.forName( "org.eclipse.debug.ui.sourcelookup.SourceLookupTab" );
            tab = (ILaunchConfigurationTab) tabClass.newInstance();
        }
        catch ( ClassNotFoundException e )
        {
            WideDebugger.log( e );
        }
        catch ( InstantiationException e )
        {
            WideDebugger.log( e );
        }
        catch ( IllegalAccessException e )
        {
            WideDebugger.log( e );
        }

        return tab;
    }
}
