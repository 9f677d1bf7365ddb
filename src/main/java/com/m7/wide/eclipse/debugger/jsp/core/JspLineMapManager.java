/*
 * Keeps the JSP line maps for one JSP debug target: it caches built maps and indexes the generated
 * Java class names of the web app's JSPs. At construction it walks the content and WEB-INF folders
 * and registers a lazy LineMapDelegate for every JSP that the JSP services can map to a Java file.
 * Most queries go through getLineMap, which builds and caches a map on demand, and stack-frame
 * conversion reads line numbers from the frame's "JSP" stratum. As a post-build workspace
 * listener, the manager handles each build on a new thread: it drops cached maps of changed JSPs,
 * resets their breakpoints and warns the user, and it registers delegates for added JSPs. Both
 * maps are guarded by the mLineMapCache monitor, and cleanUp must be called to unregister the
 * listener.
 */
package com.m7.wide.eclipse.debugger.jsp.core;

import com.m7.util.FileUtil;
import com.m7.wide.IFileVisitor;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.LocationCallback;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.DebuggerCoreMessages;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.core.JavaLinesCallback;
import com.m7.wide.eclipse.debugger.core.LineMapDelegate;
import com.m7.wide.eclipse.debugger.core.LineMapManager;
import com.m7.wide.jsp.JspUtil;
import com.m7.wide.project.ProjectTreeVisitor;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Caches and manages the Jsp LineMaps
 */
public class JspLineMapManager implements IResourceChangeListener, LineMapManager {

	/**
	 * Built maps keyed by a File made from the lowercased JSP name, so "Index.JSP" and "index.jsp"
	 * share one entry; this object's monitor also guards mClassLineMap.
	 */
	private Map mLineMapCache = new HashMap();
	private JspDebugTarget mJspDebugTarget;
	/**
	 * Generated Java class name to a HashSet of LineMapDelegate objects, since several JSPs (for
	 * example includes) can map into one class.
	 */
	private Map mClassLineMap = new HashMap();
	
	/**
	 * The class index is filled before the listener is added, so a build event cannot reach a
	 * half-built index; only POST_BUILD events are received.
	 */
	public JspLineMapManager(JspDebugTarget target) {
		mJspDebugTarget = target;
		initClassMap();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
	}

	/**
	 * Content folders are scanned before WEB-INF folders, and each URL's path is used directly as
	 * the file-system root for that walk.
	 */
	private void initClassMap() {
		JspServices services = mJspDebugTarget.getJspServices();
		WebApp webApp = mJspDebugTarget.getDebugConfig().getWebApp();
		URL[] contentFolders = webApp.getFolderMapper().getContentUrls(true);
		for (int i = 0; i < contentFolders.length; i++) {
			File root = new File(contentFolders[i].getPath());
			visiFolder(services, webApp, root);
		}
		URL[] webInfFolders = webApp.getFolderMapper().getWebInfUrls(true);
		for (int i = 0; i < webInfFolders.length; i++) {
			File root = new File(webInfFolders[i].getPath());
			visiFolder(services, webApp, root);
		}
	}

	/**
	 * Holds the cache lock for the whole walk, because addToClassMap does no locking of its own;
	 * each JSP is registered by its path relative to this root.
	 */
	private void visiFolder(JspServices services, WebApp webApp, File root) {
		ProjectTreeVisitor visitor = new ProjectTreeVisitor(webApp.getProject(), root);
		
		// Copied into a HashSet so the per-file extension check is a hash lookup.
		final Set jspExtensions = new HashSet(JspUtil.getJspFileExtensions());
		
		synchronized (mLineMapCache) {
			visitor.visit(new IFileVisitor() {
			public boolean visit(File file, boolean isLinked) {
				String fileExtension = FileUtil.getFileExtension(file.getPath());
				if (jspExtensions.contains(fileExtension)) {
					String jspFileName = FileUtil.getRelative(root, file);
					addLineMapDelegate(services, jspFileName);
				}
				return true;
			}
		});
		}
	}

	/**
	 * A JSP with no Java file path is skipped, so it never appears in the class index. The
	 * delegate's buildLineMap calls back into getLineMap, so delegates and direct callers share
	 * one cached map per file.
	 */
	private void addLineMapDelegate(JspServices services, String jspFileName) {
		String javaFile = services.toJavaFilePath(jspFileName);
		if (javaFile != null) {
			String className = services.getClassName(javaFile);
			LineMapDelegate delegate = new LineMapDelegate(jspFileName) {
				@Override
				protected LineMap buildLineMap(String fileName, boolean ignoreDirty) {
					return JspLineMapManager.this.getLineMap(fileName);
				}				
			};
			addToClassMap(className, delegate);
		}
	}
    
	/**
	 * Uses backing lineMap and translate jsp line numbers to java class/method location
	 */
	public void linesForFile(String jspFileName, int line, final JavaLinesCallback2 callback) throws CoreException {
		// getLineMap returns null for dirty or unmappable files, and then the callback is never
		// called.
		LineMap lineMap = getLineMap(jspFileName);
		if (lineMap != null) {
			// The class name is read once from the map's "CLASS_NAME" property and passed with
			// every location; file name and path come from the location's File, which may differ
			// from jspFileName.
			final String className = (String)lineMap.getProperty("CLASS_NAME");
			lineMap.lineNumber(jspFileName, line, new LocationCallback() {
			public boolean location(File file, int jspLineNumber, int javaLineNumber) {
				return callback.line(className, file.getName(), file.getPath(), jspLineNumber, javaLineNumber);
			}
		});
		}
	}

	/**
	 * Get any line map that already exists 
	 * This method does not attempt to create a new LineMap if one is not available
	 */
	public LineMap getExistingMap(String jspFileName) {
		// Only a lookup: it never builds. The lowercasing must match the key used in getLineMap
		// and removeLineMap.
		synchronized (mLineMapCache) {
			LineMap lineMap = (LineMap)mLineMapCache.get(new File(jspFileName.toLowerCase()));
			return lineMap;
		}
	}

	/**
	 * Return if JspFile has a LineMap available 
	 * This method does not attempt to create a new LineMap if one is not available
	 */
	public boolean hasLineMap(String jspFileName) {
		synchronized (mLineMapCache) {
			LineMap lineMap = (LineMap)mLineMapCache.get(new File(jspFileName.toLowerCase()));
			return lineMap!=null;
		}
	}

	/**
	 * Gets LineMap for a file (a new LineMap will be built if doesn't exists)
	 * 
	 * @param jspFileName jspFileName for which to return the LineMap
	 */
	public LineMap getLineMap(String jspFileName) {
		// A file the breakpoint manager reports as dirty gets null, and its map is neither read
		// from nor added to the cache while it stays dirty.
		if (mJspDebugTarget.getBreakpointManager().isDirty(jspFileName))
			return null;
		LineMap lineMap = null;
		synchronized (mLineMapCache) {
			if (jspFileName == null){
				return lineMap;
			}
			// On a miss, the server's LineMapper builds the map from the JSP and its Java file.
			// Only non-null results are cached, so a failed build is tried again on the next call.
			lineMap = (LineMap)mLineMapCache.get(new File(jspFileName.toLowerCase()));
			if (lineMap == null) {
				ServerConfiguration serverConfig = mJspDebugTarget.getServerConfiguration();
				JspServices services = mJspDebugTarget.getJspServices();
				LineMapper lineMapper = services.getLineMapper(serverConfig, mJspDebugTarget.getDebugConfig());
				
				String javaFile = services.toJavaFilePath(jspFileName);
				if (javaFile != null) {
					lineMap = lineMapper.buildMap(jspFileName, javaFile);
					if (lineMap != null) {
						mLineMapCache.put(new File(jspFileName.toLowerCase()), lineMap);
					}
				}
			}
			return lineMap;
		}
	}

	/**
	 * Callers must hold the mLineMapCache lock. The set is created on the first delegate for a
	 * class; being a HashSet, it drops a delegate equal to one already held.
	 */
	private void addToClassMap(String className, LineMapDelegate lineMapDelegate) {
		Collection maps = (Collection)mClassLineMap.get(className);
		if (maps == null) {
			maps = new HashSet();
			mClassLineMap.put(className, maps);
		}
		maps.add(lineMapDelegate);		
	}

	/**
	 * Each java class can have multiple jsp line map (due to include file)
	 * returns a new set of available lineMap for the class
	 */
	private Set getFromClassMap(String className) {
		// Returns a copy so the caller can iterate outside the lock, or null when no delegate is
		// registered for the class.
		synchronized (mLineMapCache) {
			Set maps = (Set)mClassLineMap.get(className);
			if (maps != null)
				maps = new HashSet(maps);
			return maps;
		}
	}

	/**
	 * Return all the exit in the class for this jsp line
	 */
	public int[] getExitsForLine(String jspFileName, int line) {
		// An empty array, not null, when no map is available.
		LineMap lineMap = getLineMap(jspFileName);
		if (lineMap != null){
			return lineMap.getLineExits(jspFileName, line);
		}
		return new int[0];
	}
	
	/**
	 * Checks whether we are in the next JSP line
	 */
	public boolean isNextJspStackFrame(IJavaStackFrame topFrame, int startJspLine) throws DebugException {
		// False when the frame has no JSP name, has no "JSP" stratum line (-1), has no map, or its
		// line is not in the map. Otherwise true only if the line moved: start 12 and frame at 12
		// gives false, frame at 13 gives true.
		String fileName = getJspFileName(topFrame);
		if (fileName == null)
			return false;
		
		int lineNumber = topFrame.getLineNumber("JSP");
		if (lineNumber == -1)
			return false;

		LineMap lineMap = getLineMap(fileName);
		if (lineMap != null && lineMap.getLineInfoData(fileName, lineNumber) != null)		
			return startJspLine != lineNumber;
		
		return false;
	}

	/**
	 * Checks whether this is a JSP stackFrame
	 */
	public boolean isJspStackFrame(IJavaStackFrame topFrame) throws DebugException {
		// Same checks as isNextJspStackFrame, but true for any mapped line, whatever the starting
		// line.
		String fileName = getJspFileName(topFrame);
		if (fileName == null)
			return false;
		
		int lineNumber = topFrame.getLineNumber("JSP");
		if (lineNumber == -1)
			return false;

		LineMap lineMap = getLineMap(fileName);
		if (lineMap == null)
			return false;

		if (lineMap.getLineInfoData(fileName, lineNumber) != null)		
			return true;
		return false;
	}
	/**
	 * Null when neither stratum has a source path, or when the "JSP" path equals the "Java" path;
	 * such a frame is treated as non-JSP. A DebugException is logged and also gives null.
	 */
	public String getJspFileName(IJavaStackFrame javaFrame) {
		try {
			String javaFile = javaFrame.getSourcePath("Java");
			String jspFile = javaFrame.getSourcePath("JSP");

			if (javaFile == null && jspFile == null)
				return null;
			
			if (jspFile != null && jspFile.equals(javaFile))
				return null;
			
			JspServices jspServices = mJspDebugTarget.getJspServices();
			// jspFile may be null here while javaFile is not; both are passed to the services to
			// resolve.
			String jspFileName = jspServices.toJspFilePath(javaFile, jspFile);

			return jspFileName;
		} catch (DebugException e) {
			WideDebugger.log(e);
			return null;
		}		
	}

	/**
	 * Updates a stack frame from the java frame.
	 * A JspStackFrame is only updated when a line map already exists for its file.
	 */
	public JavaStackFrame updateStackFrame(JavaStackFrame frame, IJavaStackFrame javaFrame) throws DebugException {
		// Uses getExistingMap, so updating never triggers a map build. A JSP frame without a
		// cached map is returned unchanged.
		if (frame instanceof JspStackFrame) {
			String jspFileName = ((JspStackFrame)frame).getSourceName();
			LineMap lineMap = getExistingMap(jspFileName);
			if (lineMap != null) {
				return updateJspFrame((JspStackFrame)frame, javaFrame, lineMap);
			}
		} else {
			frame.update(javaFrame);
		}
		return frame;
	}

	private JavaStackFrame updateJspFrame(JspStackFrame jspFrame, IJavaStackFrame javaFrame, LineMap lineMap) throws DebugException {
		// The frame keeps its old position when the "JSP" line is -1 or not present in the map.
		int jspLineNumber = javaFrame.getLineNumber("JSP");
		if (jspLineNumber != -1) {
			if (lineMap.getLineInfoData(jspFrame.getSourceName(), jspLineNumber) != null)
				jspFrame.update(javaFrame, new File(jspFrame.getSourceName()), jspLineNumber);
		}		
		return jspFrame;
	}

	/**
	 * Converts a JavaFrame to JspFrame (if there's a Jsp mapping)
	 */
	public JavaStackFrame convertStackFrame(DebuggerThread thread, IJavaStackFrame javaFrame, boolean isJavaOnly) throws CoreException {
		// When isJavaOnly is set, or convert finds no JSP mapping, a plain JavaStackFrame is
		// returned instead, so the result is never null.
		if (!isJavaOnly) {
			JavaStackFrame frame = convert(thread, javaFrame);
			if (frame != null)
				return frame;
		}
		return new JavaStackFrame(thread.getDebugTarget(), thread, javaFrame);
	}

	/**
	 * Converts a JavaFrame to JspFrame (if there's a Jsp mapping)
	 * For StepDebug Exception, we are not in a real jsp line, so
	 * we fake a line number and create a Jsp Frame
	 */
	public JavaStackFrame createExceptionStackFrame(DebuggerThread thread, IJavaStackFrame javaFrame, int fakeLine) throws DebugException {
		// Returns null when the frame has no JSP name or no map; the frame's position comes from
		// fakeLine, not from the stratum.
		String jspFileName = getJspFileName(javaFrame);
		if (jspFileName == null)
			return null;

		LineMap lineMap = getLineMap(jspFileName);
		if (lineMap != null){
			return createJspFrame(thread, javaFrame, lineMap, fakeLine);
		}

		return null;
	}
	
	private JavaStackFrame createJspFrame(final DebuggerThread thread, final IJavaStackFrame javaFrame, final LineMap lineMap, int line) throws DebugException {
		// A one-element array lets the anonymous callback hand the frame back. It stays null if
		// jspLine reports no location or every construction attempt throws.
		final JavaStackFrame[] frame = new JavaStackFrame[1];
		lineMap.jspLine(line, new LocationCallback() {
			// Returns false once a frame is made and true when construction throws, so the next
			// reported location can still be tried.
			public boolean location(File file, int jspLineNumber, int javaLineNumber) {
				try {
					frame[0] = new JspStackFrame(thread.getDebugTarget(), thread, javaFrame, file, jspLineNumber);
					return false;
				} catch (DebugException e) {
					return true;
				}
			}
		});
		return frame[0];
	}

	private JavaStackFrame convert(DebuggerThread thread, IJavaStackFrame javaFrame) throws DebugException {
		// Consults no line map: any frame with a JSP name and a "JSP" stratum line becomes a
		// JspStackFrame.
		String jspFileName = getJspFileName(javaFrame);
		if (jspFileName == null)
			return null;

		int jspLineNumber = javaFrame.getLineNumber("JSP");
		if (jspLineNumber == -1)
			return null;
		
		return new JspStackFrame(thread.getDebugTarget(), thread, javaFrame, new File(jspFileName), jspLineNumber);
	}

	/**
	 * Returns all jsp lines to the JavaLinesCallback
	 */
	public void allLinesForFile(String jspFileName, final JavaLinesCallback callback) {
		// Each mapped line is passed with the class name, and the callback's boolean is handed
		// back to allJspLines.
		LineMap lineMap = getLineMap(jspFileName);
		if (lineMap != null) {
			final String className = (String)lineMap.getProperty("CLASS_NAME");
			lineMap.allJspLines(jspFileName, new LocationCallback() {
				public boolean location(File file, int jspLineNumber, int javaLineNumber) {
					return callback.line(className, jspLineNumber, javaLineNumber);
				}
			});
		}
	}

	/**
	 * Checks if the jsp line is mapped to any java code lines
	 */
	public boolean isCodeLine(String jspFileName, int line, int javaLine) {
		LineMap lineMap = getLineMap(jspFileName);
		if (lineMap != null) {
			// True when the JSP line maps to at least one Java line; the javaLine argument is not
			// read.
			int[] codeLines = lineMap.getJavaCodeLines(jspFileName, line);
			return codeLines.length > 0;
		}
		return false;
	}

	public boolean isCodeLine(String jspFileName, int line) {
		LineMap lineMap = getLineMap(jspFileName);
		if (lineMap != null) {
			int[] codeLines = lineMap.getJavaCodeLines(jspFileName, line);
			// A null result from getJavaCodeLines is treated the same as an empty one.
			if (codeLines != null && codeLines.length > 0)
				return true;
		}
		return false;
	
	}

	/**
	 * Checks if the jsp line has an end tag
	 */
	public boolean hasEndTag(String jspFileName, int line) {
		LineMap lineMap = getLineMap(jspFileName);		
		if (lineMap != null) {
			// False when no map is available, including for dirty files.
			return lineMap.hasEndTag(jspFileName, line);
		}
		return false;
	}

	/**
	 * Returns all the "return" in the class for this jsp line
	 */
	public Collection methodExitsForLine(String jspFileName, int line) {
		LineMap lineMap = getLineMap(jspFileName);		
		if (lineMap != null) {
			return lineMap.getMethodExits(jspFileName, line);
		}
		// Shared empty list from Collections, returned when no map is available.
		return Collections.EMPTY_LIST;
	}

	/**
	 * Returns all the MethodTraps for the passed in line
	 */
	public Collection methodTrapsForLine(String jspFileName, int line) {
		LineMap lineMap = getLineMap(jspFileName);		
		if (lineMap != null) {
			return lineMap.getMethodTraps(jspFileName, line);
		}
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * Handler for workspace post build events
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		// Only the top-level affected children are taken here. The rest of the work runs on a new
		// thread per event, not on the thread that delivers the event.
		final IResourceDelta[] projectDelta = event.getDelta().getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.CHANGED | IResourceDelta.REMOVED);
		if (projectDelta != null) {
			Thread t = new Thread("JspLineMapManager handleResourceChange") {
				public void run() {
					WebApp webApp = mJspDebugTarget.getDebugConfig().getWebApp();
					Set jspExtensions = new HashSet(JspUtil.getJspFileExtensions());
					// Snapshot of the server's hot-deploy list, taken once per event for
					// membership checks.
					Set fileSet = new HashSet(ApplicationServerManager.getInstance().getHotDeployList(webApp));
					
					for (int i = 0, n = projectDelta.length; i < n ; i++) {
						// Children that are not projects adapt to null and are skipped; only the
						// debugged web app's project, matched by name, is processed.
						IProject project = (IProject)projectDelta[i].getResource().getAdapter(IProject.class);
						if (project != null) {
							String projectName = webApp.getProject().getProjectName();
							if (projectName.equals(project.getName())) {
								IResourceDelta[] fileDelta = getLeafDelta(projectDelta[i]);
								
								if (fileDelta != null) {
									// The lock is held across all leaf deltas of the project, so
									// queries wait until the whole batch is handled.
									synchronized (mLineMapCache) {
										for (int j = 0, m = fileDelta.length; j < m; j++) {
											IResourceDelta resourceDelta = fileDelta[j];
											handleResourceChange(webApp, resourceDelta, jspExtensions, fileSet);
										}
									}								
								}
							}
						}
					}					
				}
			};
			t.start();
		}
	}

	private void handleResourceChange(WebApp webApp, IResourceDelta resourceDelta, Set jspExtensions, Set fileSet) {
		// Content changes and removals go here. It returns at once when the resource no longer
		// exists in the workspace.
		if ((resourceDelta.getFlags() & IResourceDelta.CONTENT) != 0 || resourceDelta.getKind() == IResourceDelta.REMOVED) {
			IResource resource = resourceDelta.getResource();
			if (!resource.exists())
				return;
			
			// The app server's HOT_DEPLOYMENT property, false when unset.
			boolean canHotDeploy = ((Boolean)mJspDebugTarget.getAppServer().getProperty("HOT_DEPLOYMENT", Boolean.FALSE)).booleanValue();
			
			// Project-relative name, or null for a resource outside the web app, which is then
			// ignored.
			String fileName = Helper.getProjectRelative(webApp, resource.getFullPath().toString());
			
			if (fileName == null) 
				return;
			
			// For a JSP, the cached map is dropped and the debug config resets its JSP/Java pair.
			// Breakpoints are reset on the UI thread, and the user is warned only if the file has
			// active Java lines.
			if (jspExtensions.contains(resource.getFileExtension())) {
				removeLineMap(fileName);
				JspServices jspServices = mJspDebugTarget.getJspServices();
				String javaFileName = jspServices.toJavaFilePath(fileName);
				if (javaFileName != null) {
					mJspDebugTarget.getDebugConfig().resetFile(fileName, javaFileName);
					final Display display = Helper.getDisplay();
					if (display != null) {
						display.asyncExec(new Runnable() {
							public void run() {
								mJspDebugTarget.getBreakpointManager().resetBreakpoint(fileName);
							}
						});
						if (mJspDebugTarget.getActiveJavaLines(fileName) != null) {
							String message = MessageFormat.format(DebuggerCoreMessages.getString("JspLineMapManager.Source_Changed"), new String[] {fileName});
							notifyUser(message, display);
						}
					}
				}
				WideDebugger.log("Reset line map for: " + fileName);	
			} else if (canHotDeploy && fileSet.contains(fileName) && mJspDebugTarget.getActiveJavaLines(null) != null) {
				final Display display = Helper.getDisplay();
				if (display != null) {
					String message = MessageFormat.format(DebuggerCoreMessages.getString("JspLineMapManager.Config_Changed"), new String[] {fileName});							
					notifyUser(message, display);
				}
				WideDebugger.log("Application reloading because of " + fileName);									
			}
		} else if (resourceDelta.getKind() == IResourceDelta.ADDED) {
			IResource resource = resourceDelta.getResource();
			if (jspExtensions.contains(resource.getFileExtension())) {
				String jspFileName = Helper.getProjectRelative(webApp, resource.getFullPath().toString());
				if (jspFileName != null && jspFileName.length() > 0) {
					final JspServices services = mJspDebugTarget.getJspServices();
					addLineMapDelegate(services, jspFileName);
					WideDebugger.log("Include line map for: " + jspFileName);
				}
			}
		}
	}

	/**
	 * Shows a warning dialog later on the UI thread. Extra text may be appended depending on the
	 * target's "connection_type" attribute.
	 */
	private void notifyUser(final String message, Display display) {
		display.asyncExec(new Runnable() {
			public void run() {
				String text = message;
				if (mJspDebugTarget.getAttribute("connection_type") == "soclet_attach") {
					text += " " + DebuggerCoreMessages.getString("JspLineMapManager.Source_Changed_Deploy");
				} 
				MessageDialog messageDialog = new MessageDialog(Helper.getShell(), DebuggerCoreMessages.getString("JspLineMapManager.Source_Changed_Title"), null, text, MessageDialog.WARNING, new String[] {"OK"}, 0);
				messageDialog.open(); 
			}
		});
	}

	/**
	 * Drops the cached map so the next getLineMap rebuilds it, then removes that object from the
	 * set for its class name.
	 */
	private void removeLineMap(String jspFileName) {
		synchronized (mLineMapCache) {
			LineMap lineMap = (LineMap)mLineMapCache.remove(new File(jspFileName.toLowerCase()));
			if (lineMap != null) {
				String className = (String)lineMap.getProperty("CLASS_NAME");
				Collection maps = (Collection)mClassLineMap.get(className);
				if (maps != null)
					maps.remove(lineMap);
			}
		}
	}

	/**
	 * Collects deltas with no affected children. For a project whose changed file is web/a/b.jsp,
	 * the chain project, web, a, b.jsp yields only the b.jsp delta.
	 */
	private IResourceDelta[] getLeafDelta(IResourceDelta delta) {
		ArrayList leafs = new ArrayList();
		getLeafDelta(delta, leafs);
		return (IResourceDelta[])(IResourceDelta[]) leafs.toArray(new IResourceDelta[leafs.size()]);
	}

	private void getLeafDelta(IResourceDelta delta, List leafs) {
		// Uses the same kind mask as resourceChanged; a null or empty child array marks the delta
		// as a leaf.
		IResourceDelta[] nextDelta = delta.getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.CHANGED | IResourceDelta.REMOVED);
		if (nextDelta != null && nextDelta.length != 0) {
			for (int i = 0, n = nextDelta.length; i < n; i++) {
				getLeafDelta(nextDelta[i], leafs);
			}
		} else {
			leafs.add(delta);
		}		
	}
	

	/**
	 * Only unregisters the listener; a handler thread already started keeps running.
	 */
	public void cleanUp() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}

	/**
	 * An empty list when no map is available.
	 */
	public Collection lineVariables(String jspFileName, int line) {
		LineMap lineMap = getLineMap(jspFileName);
		if (lineMap != null) {
			return lineMap.getVariables(jspFileName, line);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Return all the java lines in for this jsp line
	 */
	public void getJavaCodeLines(String jspFileName, int line, JavaLinesCallback callback) {
		// Stops at the first false from the callback: with code lines {40, 41, 45}, false at 41
		// means 45 is never reported.
		LineMap lineMap = getLineMap(jspFileName);
		if (lineMap != null) {
			String className = (String)lineMap.getProperty("CLASS_NAME");
			int[] codeLines = lineMap.getJavaCodeLines(jspFileName, line);
			for (int i = 0, n = codeLines.length; i < n; i++) {
				if (!callback.line(className, line, codeLines[i]))
						return;
			}
		}
	}

	
}
