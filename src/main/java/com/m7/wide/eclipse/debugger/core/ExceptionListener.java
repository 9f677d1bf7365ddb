package com.m7.wide.eclipse.debugger.core;

import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.Message;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaExceptionBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Watches a debug target for known Struts problems listed in XML problem files. For each exception
 * class it creates one exception breakpoint, plus entry (trigger) and exit (data) breakpoints on
 * that class's constructors. All of them start disabled and are not persisted. A ProblemState arms
 * and disarms them as hits arrive.
 */
public abstract class ExceptionListener implements IJavaBreakpointListener, IPropertyChangeListener {

  /**
   * Maps every breakpoint created here (exception, trigger and data) to its owning ProblemState.
   * Membership is how our hits are told apart from user breakpoints.
   */
  private Map mBreakpoints = new HashMap();
  /**
   * Holds the threads whose ProblemState has left RESUME_STATE. An entry is removed when that
   * state returns to RESUME_STATE.
   */
  private Map mThreadMap = new HashMap();
  protected DebugTarget mWideDebugTarget;
  /**
   * Filled once per listener. collectData scans it in order, so the first matching
   * problem wins.
   */
  private List mProblemList = null;
  // A Set contains all exceptions which has been interested
  private Set mExceptions = null;
  /**
   * Compared by prefix only. For example, "1.4" matches "1.4.2_05".
   */
  private final String mVmVersion;

  /**
   * action to take when an exception occurs
   */
  public static final int SUSPEND = 1;
  public static final int DONT_SUSPEND = 2;
  public static final int DONT_CARE = 16;

  ExceptionListener(DebugTarget target) {
    mWideDebugTarget = target;
    mVmVersion = (String) mWideDebugTarget.getAttribute("VM_VERSION"); //$NON-NLS-1$
    // A preference that changes later arrives through propertyChange.
    if (WideDebugger.getPreferences().getBoolean(WideDebugger.ENABLE_ADVISOR)) {
      enable();
    }

    // A listener for "advisor enable/disable" messages
    WideDebugger.addPropertyListener(this);
  }

  /**
   * The problem list must be loaded first. Breakpoints are created only for the exception names
   * collected into mExceptions while it loads.
   */
  private void enable() {
    JDIDebugModel.addJavaBreakpointListener(this);
    // load problem list and initialize struts exceptions
    loadProblemList();
    initializeStrutsExceptions();
  }

  /**
   * Runs once per listener. Entries are split on the platform path separator and trimmed. An
   * entry without an http:, ftp:, file: or jar: prefix is treated as a file path. A bad URL or
   * read error is logged, and the remaining entries still load.
   */
  private void loadProblemList() {
    if (mProblemList == null) {
      synchronized (this) {
        mProblemList = new ArrayList();
        mExceptions = new HashSet();
        // Get all pattern files
        String urls = WideDebugger.getPreferences().getString(WideDebugger.PROBLEM_DESCRIPTION_URLS);
        if (urls == null || urls.length() == 0) {
          urls = "{default}"; //$NON-NLS-1$
        }
        List list = stringToList(urls, File.pathSeparator);
        int count = list.size();
        for (int i = 0; i < count; i++) {
          Reader reader = null;
          try {
            String item = (String) list.get(i);
            // "{default}" may sit among other entries, for example "{default};extra.xml" on
            // Windows.
            if ("{default}".equals(item)) { //$NON-NLS-1$
              item = ExceptionListener.class.getResource("resources/struts-exceptions.xml").toString(); //$NON-NLS-1$
            } else if (!item.startsWith("http:") && !item.startsWith("ftp:") //$NON-NLS-1$ //$NON-NLS-2$
                && !item.startsWith("file:") && !item.startsWith("jar:")) { //$NON-NLS-1$ //$NON-NLS-2$
              // Default protocol
              item = new File(item).toURL().toExternalForm();
            }
            URL url = new URL(item);
            WideDebugger.log("Load problem list: " + url.toString()); //$NON-NLS-1$
            reader = UrlUtil.getUrlTextContentReader(url);
            createProblemList(reader);
          } catch (MalformedURLException e) {
            WideDebugger.log(e);
          } catch (IOException e) {
            WideDebugger.log(e);
          } finally {
            if (reader != null) {
              try {
                reader.close();
              } catch (IOException e) {
                // Just ignore
              }
            }
          }
        }
      }
    }
  }

  /**
   * Disables and forgets every breakpoint. Threads that were mid-detection are dropped without a
   * reset. A later enable() creates a fresh set of breakpoints.
   */
  private void disable() {
    JDIDebugModel.removeJavaBreakpointListener(this);
    // Remove breakpoints
    Iterator iter = mBreakpoints.keySet().iterator();
    while (iter.hasNext()) {
      IJavaBreakpoint breakpoint = (IJavaBreakpoint) iter.next();
      try {
        disableBreakpoint(breakpoint);
      } catch (CoreException e) {
        WideDebugger.log(e);
      }
    }
    mBreakpoints.clear();
    mThreadMap.clear();
  }

  /**
   * Convert a delimited string to a List of trimmed Strings.
   * 
   * @param urls The delimited url string
   * @param delimiters The delimiters
   */
  private List stringToList(String urls, String delimiters) {
    // StringTokenizer skips empty tokens. For example, " a ,, b" split on "," gives ["a", "b"],
    // and an empty string gives an empty list.
    ArrayList list = new ArrayList();
    StringTokenizer tokenizer = new StringTokenizer(urls, delimiters);
    while (tokenizer.hasMoreTokens()) {
      // Remove any blank characters
      list.add(tokenizer.nextToken().trim());
    }
    return list;
  }

  /*
   * Create the problem list from the Reader (XML format).
   */
  private void createProblemList(Reader reader) {

    // Any parse or parser-setup error drops the whole file silently. setFeature throws
    // ParserConfigurationException when the parser lacks a feature, so such a parser skips every
    // file.
    Element config = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
      factory.setExpandEntityReferences(false);
      DocumentBuilder parser = factory.newDocumentBuilder();
      config = parser.parse(new InputSource(reader)).getDocumentElement();
    } catch (SAXException e) {
      // Just ignore
      return;
    } catch (ParserConfigurationException e) {
      // Just ignore
      return;
    } catch (IOException e) {
      // Just ignore
      return;
    }

    // The root name is compared case-insensitively. Any other root discards the file.
    if (!config.getNodeName().equalsIgnoreCase("struts-exceptions")) { //$NON-NLS-1$
      // bad file contents
      return;
    }

    ApplicationServer appServer = getAppServer();
    String currentServerId = appServer.getUniqueId();

    NodeList list = config.getChildNodes();
    int length = list.getLength();
    // Only direct child elements named "problem" are considered. Text, comments and other elements
    // are skipped.
    for (int i = 0; i < length; i++) {
      Node node = list.item(i);
      short type = node.getNodeType();
      if (type == Node.ELEMENT_NODE) {
        Element problemElement = (Element) node;
        if (!problemElement.getNodeName().equalsIgnoreCase("problem")) { //$NON-NLS-1$
          // Not a problem element
          continue;
        }
        // Absent or empty enable-server means every server. disable-server wins when the id is
        // listed in both. For example, enable-server="a,b" with disable-server="b" skips server b.
        if (!enableServer(currentServerId, problemElement) || disableServer(currentServerId, problemElement)) {
          continue;
        }
        // The same rule applies to VM versions, matched by prefix, so enable-vm-version="1.4"
        // accepts "1.4.2".
        if (!enableVersion(problemElement) || disableVersion(problemElement)) {
          continue;
        }
        // A null problem drops the element. mExceptions is a set, so several problems for one
        // exception class share one set of breakpoints.
        Problem problem = Problem.createProblem(problemElement);
        if (problem != null) {
          mExceptions.add(problem.getException());
          mProblemList.add(problem);
        }
      }
    }
  }

  private ApplicationServer getAppServer() {
    ServerConfiguration serverConfiguration =
        (ServerConfiguration) mWideDebugTarget.getAttribute("APPLICATION_SERVER"); //$NON-NLS-1$
    ApplicationServer appServer = serverConfiguration.getServer();
    assert appServer != null;
    return appServer;
  }

  private boolean disableServer(String currentServerId, Element problemElement) {
    String serverList = XmlUtil.getElemAttrValue(problemElement, "disable-server"); //$NON-NLS-1$
    if (serverList != null && serverList.length() > 0) {
      Set servers = new HashSet(stringToList(serverList, ",")); //$NON-NLS-1$
      if (servers.contains(currentServerId)) {
        return true;
      }
    }
    return false;
  }

  private boolean enableServer(String currentServerId, Element problemElement) {
    String serverList = XmlUtil.getElemAttrValue(problemElement, "enable-server"); //$NON-NLS-1$
    if (serverList != null && serverList.length() > 0) {
      Set servers = new HashSet(stringToList(serverList, ",")); //$NON-NLS-1$
      if (servers.contains(currentServerId)) {
        return true;
      }
      return false;
    }
    return true;
  }

  private boolean disableVersion(Element problemElement) {
    String vmVersions = XmlUtil.getElemAttrValue(problemElement, "disable-vm-version"); //$NON-NLS-1$
    if (vmVersions != null && vmVersions.length() > 0) {
      List list = stringToList(vmVersions, ","); //$NON-NLS-1$
      int count = list.size();
      for (int i = 0; i < count; i++) {
        String version = (String) list.get(i);
        if (mVmVersion.startsWith(version)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean enableVersion(Element problemElement) {
    String vmVersions = XmlUtil.getElemAttrValue(problemElement, "enable-vm-version"); //$NON-NLS-1$
    if (vmVersions != null && vmVersions.length() > 0) {
      List list = stringToList(vmVersions, ","); //$NON-NLS-1$
      int count = list.size();
      for (int i = 0; i < count; i++) {
        String version = (String) list.get(i);
        if (mVmVersion.startsWith(version)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  public void addingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
  }

  public void breakpointInstalled(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
    // don't use this event.
  }

  /**
   * A hit on any breakpoint not in mBreakpoints ends any detection pending for that thread. It
   * disables that state's data and exception breakpoints and re-enables its triggers. The state is
   * per exception class, not per thread.
   */
  public int handleBreakpointHit(IJavaThread thread, IJavaBreakpoint breakpoint) {
    ProblemState state = (ProblemState) mBreakpoints.get(breakpoint);
    if (state != null) {
      // One of our breakpoints was hit. Handle it.
      if (state.getAction(thread, breakpoint) == ProblemState.RESUME_STATE) {
        return DONT_SUSPEND;
      }
      return SUSPEND;
    }

    // Not one of our breakpoints. Reset any pending state of the thread.
    state = (ProblemState) mThreadMap.get(thread);
    if (state != null) {
      state.reset();
      mThreadMap.remove(thread);
    }
    return DONT_CARE; // Default behavior: let Eclipse handle this
  }

  public void breakpointRemoved(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
  }

  public void breakpointHasRuntimeException(IJavaLineBreakpoint breakpoint, DebugException exception) {
    // ExceptionListener's breakpoint shouldn't have any exception.

  }

  public void breakpointHasCompilationErrors(IJavaLineBreakpoint breakpoint, Message[] errors) {
    // ExceptionListener's breakpoint shouldn't have any error.
  }

  /**
   * Initialize all exception breakpoint and method breakpoint.
   */
  private void initializeStrutsExceptions() {
    // Does nothing unless the web app has the Struts plugin. An exception name not found in the
    // project is logged and skipped. A 1.3 VM gets 2 triggers and 2 collectors, on the () and
    // (String) constructors. Other VMs also get (String, Throwable) and (Throwable), for 4 of
    // each.
    DebugConfiguration debugConfig = getDebugConfig();

    // Check if the web app is using struts
    WebApp webApp = debugConfig.getWebApp();
    WebAppPlugin strutsPlugin = webApp.getPlugin("com.m7.webapp.plugin.struts"); //$NON-NLS-1$
    if (strutsPlugin == null) {
      return;
    }

    IJavaProject project = Util.getJavaProjectFromWebApp(debugConfig.getWebApp());
    boolean checked = true;
    boolean caught = true;
    boolean uncaught = true;
    Iterator iter = mExceptions.iterator();

    while (iter.hasNext()) {
      try {
        String exception = (String) iter.next();
        IType type = project.findType(exception);
        if (type == null) {
          WideDebugger.log("Cannot find exception class: " + exception); //$NON-NLS-1$
          continue;
        }
        Map attributes = new HashMap(10);
        IResource breakpointResource = getBreakpointResource(type);
        IJavaExceptionBreakpoint breakpoint =
            JDIDebugModel.createExceptionBreakpoint(breakpointResource, type.getFullyQualifiedName(), caught, uncaught,
                checked, false, attributes);
        // Starts disabled and not persisted, so ProblemState alone decides when it can fire.
        breakpoint.setEnabled(false);
        breakpoint.setPersisted(false);

        ArrayList triggers = new ArrayList();
        triggers.add(createTriggerBreakpoint(exception, "<init>", "()V", breakpointResource)); //$NON-NLS-1$ //$NON-NLS-2$
        triggers.add(createTriggerBreakpoint(exception, "<init>", "(Ljava/lang/String;)V", breakpointResource)); //$NON-NLS-1$ //$NON-NLS-2$
        // JDK version is higher than 1.3
        if (!mVmVersion.startsWith("1.3")) { //$NON-NLS-1$
          triggers.add(createTriggerBreakpoint(exception, "<init>", "(Ljava/lang/String;Ljava/lang/Throwable;)V", //$NON-NLS-1$ //$NON-NLS-2$
              breakpointResource));
          triggers.add(createTriggerBreakpoint(exception, "<init>", "(Ljava/lang/Throwable;)V", breakpointResource)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        ArrayList collectors = new ArrayList();
        collectors.add(createDataBreakpoint(exception, "<init>", "()V", breakpointResource)); //$NON-NLS-1$ //$NON-NLS-2$
        collectors.add(createDataBreakpoint(exception, "<init>", "(Ljava/lang/String;)V", breakpointResource)); //$NON-NLS-1$ //$NON-NLS-2$
        // JDK version is higher than 1.3
        if (!mVmVersion.startsWith("1.3")) { //$NON-NLS-1$
          collectors.add(createDataBreakpoint(exception, "<init>", "(Ljava/lang/String;Ljava/lang/Throwable;)V", //$NON-NLS-1$ //$NON-NLS-2$
              breakpointResource));
          collectors.add(createDataBreakpoint(exception, "<init>", "(Ljava/lang/Throwable;)V", breakpointResource)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Building the state enables the triggers at once.
        ProblemState state =
            new ProblemState((IJavaBreakpoint[]) triggers.toArray(new IJavaBreakpoint[triggers.size()]),
                (IJavaBreakpoint[]) collectors.toArray(new IJavaBreakpoint[collectors.size()]), breakpoint);

        // Every breakpoint of this exception maps to the same state, so any of their hits reaches
        // it.
        mBreakpoints.put(breakpoint, state);
        int count = triggers.size();
        for (int i = 0; i < count; i++) {
          mBreakpoints.put(triggers.get(i), state);
        }
        count = collectors.size();
        for (int i = 0; i < count; i++) {
          mBreakpoints.put(collectors.get(i), state);
        }
      } catch (CoreException exc) {
        WideDebugger.log(exc);
      }
    }
  }

  private DebugConfiguration getDebugConfig() {
    DebugConfiguration debugConfig = (DebugConfiguration) mWideDebugTarget.getAttribute("DEBUG_CONFIG"); //$NON-NLS-1$
    assert debugConfig != null;
    return debugConfig;
  }

  private IJavaMethodBreakpoint createTriggerBreakpoint(String className, String methodName, String methodSignature,
      IResource breakpointResource) throws CoreException {
    IJavaMethodBreakpoint methodBreakpoint =
        createTempMethodBreakpoint(breakpointResource, className, methodName, methodSignature, true, false, -1, -1, -1);
    methodBreakpoint.setEnabled(false);
    return methodBreakpoint;
  }

  /**
   * Exit-only, so at the hit the top frame is still the constructor and its this object is fully
   * constructed.
   */
  private IJavaMethodBreakpoint createDataBreakpoint(String className, String methodName, String methodSignature,
      IResource breakpointResource) throws CoreException {
    IJavaMethodBreakpoint exitMethodBreakpoint =
        createTempMethodBreakpoint(breakpointResource, className, methodName, methodSignature, false, true, -1, -1, -1);
    exitMethodBreakpoint.setEnabled(false);
    return exitMethodBreakpoint;
  }

  /**
   * Returns the resource on which a breakpoint associated with the given member can be installed. If the given
   * member is in a working copy, the resource of the original element is used. If the member has no underlying
   * resource, the project of the member is returned.
   */
  public static IResource getBreakpointResource(IMember member) throws CoreException {
    ICompilationUnit cu = member.getCompilationUnit();
    if (cu != null && cu.isWorkingCopy()) {
      member = (IMember) cu.getOriginal(member);
    }
    IResource r = member.getUnderlyingResource();
    if (r == null) {
      r = member.getJavaProject().getProject();
    }

    return r;
  }

  private IJavaMethodBreakpoint createTempMethodBreakpoint(IResource resource, String typePattern, String methodName,
      String methodSignature, boolean entry, boolean exit, int lineNumber, int charStart, int charEnd)
      throws CoreException {

    // The -1 line and char positions mean there is no source location. The hit count 0 means no
    // hit count. Register false keeps the breakpoint out of the breakpoint manager, so it never
    // shows in the Breakpoints view.
    IJavaMethodBreakpoint breakpoint =
        JDIDebugModel.createMethodBreakpoint(resource, typePattern, methodName, methodSignature, entry, exit, false,
            lineNumber, charStart, charEnd, 0, false, null);
    breakpoint.setPersisted(false);
    return breakpoint;
  }

  /**
   * These breakpoints are created with register set to false, so the breakpoint manager never
   * reports them to the target. Enabling must also install them in the target directly, and
   * disabling must take them out again.
   */
  private void enableBreakpoint(IJavaBreakpoint breakpoint) throws CoreException {
    breakpoint.setEnabled(true);
    mWideDebugTarget.breakpointAdded(breakpoint);
  }

  private void disableBreakpoint(IJavaBreakpoint breakpoint) throws CoreException {
    breakpoint.setEnabled(false);
    mWideDebugTarget.breakpointRemoved(breakpoint, null);
  }

  /**
   * The state of detecting an exception problem. Transitions:
   * <ul>
   * <li>init: RESUME_STATE; triggers enabled, data and exception breakpoints disabled.</li>
   * <li>RESUME_STATE + trigger hit => SUSPEND_STATE; triggers disabled, data breakpoints enabled for the thread.</li>
   * <li>SUSPEND_STATE + data hit, no problem detected => RESUME_STATE; triggers enabled.</li>
   * <li>SUSPEND_STATE + data hit, problem detected => EXCEPTION; exception breakpoint enabled for the thread.</li>
   * <li>EXCEPTION + exception hit => RESUME_STATE; problem reported, triggers enabled.</li>
   * </ul>
   */
  private class ProblemState {
    /**
     * mState holds RESUME_STATE, SUSPEND_STATE or EXCEPTION. getAction also returns RESUME_STATE
     * or SUSPEND_STATE as its action. EXCEPTION is 3, so it differs from both.
     */
    private static final int RESUME_STATE = 1; // Waiting exception occur
    private static final int SUSPEND_STATE = 2; // The exception has occurred
    private static final int WAITING = 1;
    private static final int TRIGGERED = 2;
    private static final int EXCEPTION = 3;
    private int mState; // Current state
    private final IJavaBreakpoint[] mTriggers;
    private final IJavaBreakpoint[] mCollectors;
    private final IJavaBreakpoint mExceptionBreakpoint;
    private ProblemDescription mMessage = null; // Exception description
    private String mOldException = ""; //$NON-NLS-1$

    ProblemState(IJavaBreakpoint[] triggers, IJavaBreakpoint[] collectors, IJavaBreakpoint exception) {
      mTriggers = triggers;
      mCollectors = collectors;
      mExceptionBreakpoint = exception;
      initState();
    }

    private void initState() {
      mState = RESUME_STATE;
      setEnableTrigger(true);
      setEnableData(false, null);
      setEnableException(false, null);
    }

    /**
     * Leaves mMessage and mOldException unchanged.
     */
    public void reset() {
      mState = RESUME_STATE;
      setEnableTrigger(true);
      setEnableData(false, null);
      setEnableException(false, null);

    }

    /**
     * Only an exception breakpoint hit that ends a detection with a stored description returns
     * SUSPEND_STATE. Every other hit returns RESUME_STATE, so the thread runs on. Triggers are
     * disabled for all threads while one thread is being analysed, so other threads that construct
     * the same exception meanwhile are not examined.
     */
    public int getAction(IJavaThread thread, IJavaBreakpoint breakpoint) {
      int action = RESUME_STATE;
      switch (mState) {
        case RESUME_STATE:
          // Hit trigger breakpoint. Suspend the thread temporarily for analyzing the
          // status of the thread.
          mState = SUSPEND_STATE;
          mThreadMap.put(thread, this);
          setEnableTrigger(false);
          setEnableData(true, thread);
          break;
        case SUSPEND_STATE:
          // Hit data breakpoint. Check whether a known problem occurred.
          setEnableData(false, thread);
          // The check is short-circuited, so an exception repeated from the previous one never
          // reaches collectData and the state drops straight back to RESUME_STATE.
          if (isStateOfIterest(thread, breakpoint) && collectData(thread, breakpoint)) {
            mState = EXCEPTION;
            setEnableException(true, thread);
          } else {
            mState = RESUME_STATE;
            mThreadMap.remove(thread);
            setEnableTrigger(true);
          }
          break;
        case EXCEPTION:
          // Hit exception breakpoint.
          mState = RESUME_STATE;
          mThreadMap.remove(thread);
          setEnableException(false, thread);

          // The report is queued for the UI thread, and the target thread is suspended.
          if (getMessage() != null) { // If there has struts problem which need to report
            action = SUSPEND_STATE;
            reportProblem(mMessage);
          }

          setDescription(null);
          setEnableTrigger(true);
          break;
        default:
          assert false;
      }
      return action;
    }

    /**
     * On a VM whose version does not start with "1.3", this calls getCause() in the target thread
     * through sendMessage on the object under construction. That object is the top frame's this at
     * constructor exit. The key is the cause's text, or the exception's own text when the cause is
     * null. If the key equals the previous one, the hit is not of interest. A DebugException is
     * logged, and the hit then counts as of interest.
     */
    private boolean isStateOfIterest(IJavaThread thread, IJavaBreakpoint breakpoint) {
      // Only supported on JDK 1.4 or above; on 1.3 every hit is of interest.
      boolean result = true;
      try {
        if (!mVmVersion.startsWith("1.3")) { //$NON-NLS-1$
          // With no top frame or no this object, the hit stays of interest.
          IStackFrame topStackFrame = thread.getTopStackFrame();
          if (topStackFrame != null) { // might be null
            IJavaStackFrame frame = (IJavaStackFrame) topStackFrame.getAdapter(IJavaStackFrame.class);
            IJavaObject frameThis = frame.getThis();
            if (frameThis != null) {
              IJavaValue value = frameThis.sendMessage("getCause", "()Ljava/lang/Throwable;", null, thread, false); //$NON-NLS-1$ //$NON-NLS-2$
              // null is returned as string "null".
              String newException = value.toString();
              if ("null".equals(newException)) { //$NON-NLS-1$
                newException = frameThis.toString();
              }
              // Skip the exception if it is the same as the previous one.
              if (mOldException.equals(newException)) {
                result = false;
              } else {
                mOldException = newException;
              }
            }
          }
        }
      } catch (DebugException e) {
        WideDebugger.log(e);
      }
      return result;
    }

    private void reportProblem(final ProblemDescription description) {
      // asyncExec does not wait, so the breakpoint handler returns before listeners run.
      Helper.getDisplay().asyncExec(new Runnable() {
        public void run() {
          WideDebugger.fireProblemFound(description);
        }
      });
    }

    /**
     * Tries the problems in list order. The first non-null description is stored and ends the
     * search.
     */
    private boolean collectData(IJavaThread thread, IJavaBreakpoint breakpoint) {
      boolean collected = false;
      int count = mProblemList.size();
      for (int i = 0; i < count; i++) {
        Problem problem = (Problem) mProblemList.get(i);
        ProblemDescription description;
        if ((description = problem.detect(thread, breakpoint)) != null) {
          setDescription(description);
          collected = true;
          break;
        }
      }
      return collected;
    }

    public void setEnableTrigger(boolean enable) {
      if (enable) {
        int count = mTriggers.length;
        for (int i = 0; i < count; i++) {
          try {
            enableBreakpoint(mTriggers[i]);
          } catch (CoreException e) {
            WideDebugger.log(e);
          }
        }
      } else {
        int count = mTriggers.length;
        for (int i = 0; i < count; i++) {
          try {
            disableBreakpoint(mTriggers[i]);
          } catch (CoreException e) {
            WideDebugger.log(e);
          }
        }
      }
    }

    /**
     * Enabling restricts each data breakpoint to the given thread. Disabling clears the filter for
     * the whole debug target, so the thread argument is ignored.
     */
    public void setEnableData(boolean enable, IJavaThread thread) {
      if (enable) {
        int count = mCollectors.length;
        for (int i = 0; i < count; i++) {
          try {
            enableBreakpoint(mCollectors[i]);
            mCollectors[i].setThreadFilter(thread);
          } catch (CoreException e) {
            WideDebugger.log(e);
          }
        }
      } else {
        int count = mCollectors.length;
        for (int i = 0; i < count; i++) {
          try {
            disableBreakpoint(mCollectors[i]);
            mCollectors[i].removeThreadFilter((IJavaDebugTarget) mWideDebugTarget.getAdapter(IJavaDebugTarget.class));
          } catch (CoreException e) {
            WideDebugger.log(e);
          }
        }
      }
    }

    /**
     * Same thread-filter rule as setEnableData.
     */
    public void setEnableException(boolean enable, IJavaThread thread) {
      if (enable) {
        try {
          enableBreakpoint(mExceptionBreakpoint);
          mExceptionBreakpoint.setThreadFilter(thread);
        } catch (CoreException e) {
          WideDebugger.log(e);
        }
      } else {
        try {
          disableBreakpoint(mExceptionBreakpoint);
          mExceptionBreakpoint.removeThreadFilter((IJavaDebugTarget) mWideDebugTarget.getAdapter(IJavaDebugTarget.class));
        } catch (CoreException e) {
          WideDebugger.log(e);
        }
      }
    }

    public ProblemDescription getMessage() {
      return mMessage;
    }

    public void setDescription(ProblemDescription message) {
      mMessage = message;
    }
  }

  public void cleanUp() {
    WideDebugger.removePropertyListener(this);
    JDIDebugModel.removeJavaBreakpointListener(this);
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
   */
  public void propertyChange(PropertyChangeEvent event) {
    // The preference store gives the new value as text ("true"), a Boolean is taken too; any
    // other value disables the advisor.
    if (event.getProperty().equals(WideDebugger.ENABLE_ADVISOR)) {
      Object value = event.getNewValue();
      if (Boolean.valueOf(String.valueOf(value)).booleanValue()) {
        enable();
      } else {
        disable();
      }
    }
  }

}
