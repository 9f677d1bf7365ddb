package com.m7.wide.appserver;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This configuration defines the settings for the server.
 * There should only be one server configuration in the debugger.
 * Each server should be configured.  No effective interface should exists between the main class
 * fields of this class and other configuration types. This is
 * purely a connect to server class that works with the remote
 * configuration appserver connector.
 */
public interface ServerConfiguration extends DebuggerElement {

    /**
     * Attribute for getting the server's name.
     */
    public final static String NAME = "NAME";
    
    /**
     * Attribute for getting the server's home directory.
     */
    public final static String SERVER_HOME = "SERVER_HOME";

    /**
     * Attribute for the server's main method.
     */
    public final static String MAIN_CLASS = "MAIN_CLASS";

    /**
     * Attribute for the server's classpath.
     */
    public final static String CLASSPATH = "CLASSPATH";

    /**
     * Attribute for the sserver's bootclasspath
     */
    public final static String BOOTCLASSPATH = "BOOTCLASSPATH";
    
    /**
     * Any parameters required by the server.
     */
    public final static String VM_PARAMETERS = "VM_PARAMETERS";
    
    /**
     * This field should be used by implementers of the interface to create
     * a parameter list from all of the necessary input and make it easy to get at a
     * default setting list.
     */
    public final static String SERVER_PARAMETERS = "SERVER_PARAMETERS";

    /**
     * Attribute for the working directory.
     */
    public final static String WORKING_DIRECTORY = "WORKING_DIRECTORY";
    
    /**
     * Attribute for the JPDA port.
     */
    public final static String JPDA_PORT = "JPDA_PORT";
        
    /**
     * Specifies the number of times to wait for the completion of an 
     * attached thread before forcefully destroying it.
     */
    public final static String MAX_WAIT_FOR_DEATH_ATTEMPTS = "MAX_WAIT_FOR_DEATH_ATTEMPTS";
    
    /**
     * Specifies the number of milliseconds to wait for an attached thread
     * to die before it is forcefully destroyed.
     */
    public final static String TIME_TO_WAIT_FOR_THREAD_DEATH = "TIME_TO_WAIT_FOR_THREAD_DEATH";

    /**
     * Specifies the command line for runnning the application per server.
     */
    public final static String COMMAND_LINE = "COMMAND_LINE";

    /**
     * Default url for starting the app.
     */
    public final static String DEFAULT_URL = "DEFAULT_URL";
    
    /**
     * The constant which stores a configuration.
     */
    public final static String CONFIG = "CONFIG";
    
    /**
     * Whether or not this configuration should be automatically generated.
     */
    public final static String AUTO_CONFIG = "AUTO_CONFIG";

    /**
     * Determines if the default arguments should be used
     */
    public final static String USE_DEFAULT_ARGUMENTS = "USE_DEFAULT_ARGUMENTS";

    /**
     * Attribute for default classpath.  Includes classpath from the modules associatdd
     * with this web app.
     */
    public final static String DEFAULT_CLASSPATH = "DEFAULT_CLASSPATH";

    /**
     * The Listen port to use
     */
    public final static String LISTEN_PORT = "LISTEN_PORT";

    /**
     * The listen address to use
     */
    public final static String LISTEN_ADDRESS = "LISTEN_ADDRESS";

    /**
     * The default source path.
     */
    public final static String DEFAULT_SOURCE_PATH = "DEFAULT_SOURCE_PATH";

    /**
     * clsspath used on the JSP compiler
     */
    public final static String COMPILER_CLASSPATH = "COMPILER_CLASSPATH";

    /**
     * Retry count
     */
    public final static String RETRY_COUNT = "RETRY_COUNT";

    /**
     * As with the other constants, the property key is the string value, not the field name. Code
     * that uses the literal text, as PortInUseIssue does with "DEFAULT_URL", depends on these
     * values staying as they are. EXPLODED_DEPLOYMENT, for instance, is keyed by "WAR_DEPLOYMENT".
     */
    public final static String WAIT_FOR_RETRY = "WAIT_FOR_RETRY";

    /**
     * Config name
     */
    public final static String CONFIG_NAME = "CONFIG_NAME";
    
    /**
     * If Wide should attempt to use the JSR 045 Implementation
     */
    public final static String JSR_045 = "JSR_045";
    
    /**
     * The page context object class for JSR 045
     */
    public final static String PAGE_CONTEXT_CLASS = "PAGE_CONTEXT_CLASS";
    
    /**
     * The constant which allows turning off of the hot depoymnet routines.
     */
    public final static String DISABLE_HOT_DEPLOY = "DISABLE_HOT_DEPLOY";
    
    /**
     * The constant which allows for storage of the last modified time of a webapp
     * configuration.
     */
    public static final String LAST_MODIFIED = "LAST_MODIFIED";
    
    /**
     * The constant which is used to store what warnings need to be displayed to the
     * use upon a next attempt with the debugger.
     */
    public static final String WARNINGS = "WARNINGS";
    
    /**
     * The constant which sotres the informational warning data.
     */
    public static final String INFO = "INFO";
        
    /**
     * The constant which is stored when the debugger has been pre-configured to
     * do a validation against the debug target values.  This can be a complex
     * thing to perform underneath the assumption of the classpath is used to
     * verify the debug target against the JVM which should be running the
     * debug target.  As such, this will usually involve more than a simple
     * host and port check.
     */
    public static final String VALIDATE_DEBUG_TARGET = "VALIDATE_DEBUG_TARGET";
    
    /**
     * The flag that indicates the remote type UI was selected.
     */
    public static final String SIMPLE = "SIMPLE";
    
    /**
     * Indicates that the debugger should add a hook in all HttpRequest
     * methods which set and get stream objects so that the streams can
     * be overridden with debugger streams.
     */
    public static final String SUPPORT_STREAMS = "SUPPORT_STREAMS";
    
    /**
     * Which output stream to enable.  OUT, ERR, or AUTO to enable both.
     */
    public static final String ENABLE_OUT_STREAM = "ENABLE_OUT_STREAM";
    
    /**
     * The port on which to listen for stream connections.
     */
    public static final String REDIRECT_LISTEN_PORT = "REDIRECT_LISTEN_PORT";
    
    /**
     * Indicates whether the debugger should attempt a WAR deployment
     * of the debugger enhancement code.
     */
    public static final String EXPLODED_DEPLOYMENT = "WAR_DEPLOYMENT";
    
    /**
    * This is the flag to allow the user to launch the default
    * browser after the server has started using the default Webapp
    * location as the URL.
    */
    public static final String LAUNCH_BROWSER_AFTER_START = "LAUNCH_BROWSER_AFTER_START";
    
    /**
     * Initializes this instance with a map of property names/values.
     * @param properties a map of property names/values
     */
    public void init(Map properties);
    
    /**
     * Duplicates this instance from the instance specified.
     * @param configuration the configuration that you want your instance
     * to be from
     */
    public void initFrom(ServerConfiguration configuration);
    
    /**
     * Loads a set of 'default' settings.
     */
    public void loadDefaults();

    /**
     * Return the associated server
     */
    public ApplicationServer getServer();

    /**
     * Gets the jsp services based on the specified configuration.
     *
     * @param config the debugger configuration
     * @return JspServices the jsp services that this server can provide
     */
    public JspServices getJspServices(DebugConfiguration config);

    /**
     * Get the validator used to verify server configurations before attempting
     * to start a server.
     * @return the validator.
     */
    public Validator getValidator();
    
    /**
     * Saves out this configuratoin as an xml tree.  The top-level element will be the root of the
     * tree produced by the serializer.
     *
     * @param doc the document onto which the elements must be added.
     * @param rootElement the new root element which the children of this object must be added to.
     * 
     */
    public void saveAsElement(Document doc, Element rootElement);
    
    /**
     * Loads a single debug configuration element.  The names and configuration of all the parameters
     * and the name scheme is the responsibility of the instance being constructed to know.
     */
    public void loadFromElement(Element inElement);
}
