package com.m7.wide.eclipse.debugger.core;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.IFileVisitor;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.LocationCallback;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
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
import java.util.Iterator;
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
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.swt.widgets.Display;

/**
 * Implementation for LineMapManager for JSP
 */
public class JspLineMapManager implements IResourceChangeListener, LineMapManager {
    /**
     * Cache of built line maps, keyed by the lowercased JSP name wrapped in a File. Its monitor
     * also guards mClassLineMap, so both maps are read and written under this one lock.
     */
    private Map mLineMapCache = new HashMap();
    private WideDebugTarget mWideDebugTarget;
    /**
     * Maps a generated class name to a Set of LineMapDelegate. It is a set because several JSP
     * files can compile to the same class name, for example in different folders.
     */
    private Map mClassLineMap = new HashMap();

    /**
     * Constructor
     * 
     * @param target WideDebugTarget that we're working with.
     */
    public JspLineMapManager(WideDebugTarget target) {
        mWideDebugTarget = target;
        initClassMap();
        // Only POST_BUILD events arrive here. cleanUp must be called to unregister, or the
        // workspace keeps this listener and its target alive.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
    }

    /**
     * Initialize class map.
     */
    private void initClassMap() {
        JspServices services = mWideDebugTarget.getJspServices();
        WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();
        // Content folders are walked first, then WEB-INF folders. Every JSP found in either gets a
        // delegate in the class map.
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
     * visiFolder detail
     * 
     * @param services JspServices
     * @param webApp WebApp
     * @param root root
     */
    private void visiFolder(final JspServices services, WebApp webApp, final File root) {
        ProjectTreeVisitor visitor = new ProjectTreeVisitor(webApp.getProject(), root);
        // The extensions are copied into a HashSet once, so the per-file check is a set lookup.
        final Set jspExtensions = new HashSet(JspUtil.getJspFileExtensions());
        // The lock is held for the whole walk. getFromClassMap takes the same lock, so it sees the
        // class map either before or after this walk, never halfway through.
        synchronized (mLineMapCache) {
            visitor.visit(new IFileVisitor() {
                public boolean visit(File file, boolean isLinked) {
                    String fileExtension = FileUtil.getFileExtension(file.getPath());
                    if (jspExtensions.contains(fileExtension)) {
                        // The name is relative to the folder being walked, so a JSP is known by
                        // its path inside the web app.
                        String jspFileName = FileUtil.getRelative(root, file);
                        addLineMapDelegate(services, jspFileName);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * This is called when a file is added. Since the linemap cannot be created at this time (if it were we
     * would just create it) we are adding a linemap delegate. That way there is a cached object that can be
     * called to create a linemap for the jsp file.
     * 
     * @param services The JspServices instance
     * @param jspFileName The jsp file that was added.
     */
    private void addLineMapDelegate(final JspServices services, String jspFileName) {
        // A JSP with no generated Java path gets no delegate and is never found by class name.
        String javaFile = services.toJavaFilePath(jspFileName);
        if (javaFile != null) {
            String className = services.getClassName(javaFile);
            // The delegate builds nothing now. When asked, it calls back into getLineMap, which
            // builds the map and caches it.
            LineMapDelegate delegate = new LineMapDelegate(jspFileName) {
                protected LineMap buildLineMap(String fileName, boolean ignoreDirty) {
                    return JspLineMapManager.this.getLineMap(fileName, ignoreDirty);
                }
            };
            // No lock is taken here. The callers, visiFolder and resourceChanged, already hold the
            // mLineMapCache lock.
            addToClassMap(className, delegate);
        }
    }

    /**
     * Get all of the Java lines for the given jsp line. It is possible for a single JSP line to generate
     * multiple Java lines.
     * 
     * @param jspFileName The name of the JSP file
     * @param line The line number in the JSP file.
     * @param callback The callback to call for each Java line found.
     */
    public void linesForFile(String jspFileName, int line, JavaLinesCallback callback) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            // Every Java line passed to the callback is tagged with the map's CLASS_NAME property.
            final String className = (String) lineMap.getProperty("CLASS_NAME");
            final JavaLinesCallback callback0 = callback;
            lineMap.lineNumber(jspFileName, line, new LocationCallback() {
                @Override
                public boolean location(File javaFile, int jspLineNumber, int javaLineNumber) {
                    return callback0.line(className, jspLineNumber, javaLineNumber);
                }
            });
        }
    }

    /**
     * Return the existing line map for a given jsp file. Return null if the linemap does not exist in the
     * cache.
     */
    public LineMap getExistingMap(String jspFileName) {
        LineMap lineMap;
        synchronized (mLineMapCache) {
            // This only reads the cache and never builds. A name that differs only in case finds
            // the same entry, because keys are lowercased.
            lineMap = (LineMap) mLineMapCache.get(new File(jspFileName.toLowerCase()));
        }
        return lineMap;
    }

    /**
     * True only if a map is already cached. This never triggers a build.
     */
    public boolean hasLineMap(String jspFileName) {
        boolean z;
        synchronized (mLineMapCache) {
            LineMap lineMap = (LineMap) mLineMapCache.get(new File(jspFileName.toLowerCase()));
            z = lineMap != null;
        }
        return z;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.m7.wide.eclipse.debugger.core.LineMapManager#getLineMap(java.lang.String)
     */
    public LineMap getLineMap(String jspFileName) {
        // ignoreDirty is false here, so a file with unapplied edits yields null.
        return getLineMap(jspFileName, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.m7.wide.eclipse.debugger.core.LineMapManager#getLineMap(java.lang.String, boolean)
     */
    public LineMap getLineMap(String jspFileName, boolean ignoreDirty) {
        // Unless ignoreDirty is set, a dirty file gets no map at all. With ignoreDirty set, a map
        // is built but not cached, so it is rebuilt on every call until the file is clean.
        boolean dirty = mWideDebugTarget.getBreakpointManager().isDirty(jspFileName);
        if (!ignoreDirty && dirty)
            return null;
        LineMap lineMap;
        // The lookup and the build both run under the lock, so two threads asking for the same
        // file never both build and cache a map.
        synchronized (mLineMapCache) {
            lineMap = (LineMap) mLineMapCache.get(new File(jspFileName.toLowerCase()));
            if (lineMap == null) {
                // get the ServerConfiguration
                ServerConfiguration serverConfig = mWideDebugTarget.getServerConfiguration();
                // get the JspServices
                JspServices services = mWideDebugTarget.getJspServices();
                // get the LineMapper
                LineMapper lineMapper = services.getLineMapper(serverConfig, mWideDebugTarget.getDebugConfig());
                // get the java file name
                String javaFile = services.toJavaFilePath(jspFileName);
                if (javaFile != null) {
                    lineMap = lineMapper.buildMap(jspFileName, javaFile);
                    // Null maps and maps of dirty files are never cached. The next call builds
                    // again.
                    if (lineMap != null && !dirty) {
                        mLineMapCache.put(new File(jspFileName.toLowerCase()), lineMap);
                    }
                }
            }
        }
        return lineMap;
    }

    /**
     * Add line map delegator in the map (CLASS_NAME -> Set of LineMap Delegator)
     * 
     * @param className Name of class
     * @param lineMapDelegate delegator of line map.
     */
    private void addToClassMap(String className, LineMapDelegate lineMapDelegate) {
        Collection maps = (Collection) mClassLineMap.get(className);
        if (maps == null) {
            maps = new HashSet();
            mClassLineMap.put(className, maps);
        }
        maps.add(lineMapDelegate);
    }

    /**
     * Get delegators of line map for a class.
     * 
     * @param className Name of class
     * @return Set of delegators
     */
    private Set getFromClassMap(String className) {
        Set maps;
        synchronized (mLineMapCache) {
            maps = (Set) mClassLineMap.get(className);
            if (maps != null) {
                // A copy is returned so callers can iterate it outside the lock while other
                // threads add delegates.
                maps = new HashSet(maps);
            }
        }
        return maps;
    }

    /**
     * Get the valid line numbers where commands of a JSP line are generated. Commands include: tag, scriptlet,
     * declaration, html echo, etc.
     * 
     * @param jspFileName The name of the file.
     * @param line The JSP line to look for.
     * @return The valid byte codes for that line or an empty array if there is no line map.
     */
    public int[] getExitsForLine(String jspFileName, int line) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            return lineMap.getLineExits(jspFileName, line);
        }
        // A missing map gives an empty array, never null.
        return new int[0];
    }

    /**
     * Is this a new JSP file that we are steping in to
     */
    public boolean isNextJspStackFrame(String jspFileName, int startJspLine, IJavaStackFrame topFrame)
            throws DebugException {
        // This decides whether the top frame has moved to a different JSP line than startJspLine.
        final int javaLine = topFrame.getLineNumber();
        // When the top frame maps to another JSP file, such as an included page, the answer is
        // whether the frame belongs to that file. The same-package case skips this and checks only
        // jspFileName.
        if (!mWideDebugTarget.isSamePackageServer()) {
            LineMap topMap = findLineMap(topFrame);
            if (topMap != null) {
                String topJspName = findJspFile(topFrame, topMap);
                if (topJspName != null && !new File(topJspName).equals(new File(jspFileName))) {
                    return isJspStackFrame(topJspName, topFrame.getDeclaringTypeName(), javaLine);
                }
            }
        }
        LineMap lineMap = getLineMap(jspFileName);
        // The one-element arrays let the anonymous callback hand back a result, since it can only
        // capture final locals.
        final boolean[] result = new boolean[1];
        final int[] exits = getExitsForLine(jspFileName, startJspLine);
        final boolean isCodeLine = isCodeLine(jspFileName, startJspLine, javaLine);
        result[0] = false;
        if (lineMap != null) {
            lineMap.jspLine(javaLine, new LocationCallback() {
                public boolean location(File javaFile, int jspLineNumber, int javaLineNumber) {
                    // Only locations in jspFileName count. Locations in other files return true,
                    // so the search goes on.
                    if (javaFile.equals(new File(jspFileName))) {
                        // If javaLine is already a code line of the start line, the first matching
                        // location decides.
                        if (isCodeLine) {
                            result[0] = startJspLine != jspLineNumber;
                            return false;
                        }
                        if (isCodeLine(jspFileName, jspLineNumber, javaLineNumber)) {
                            result[0] = startJspLine != jspLineNumber;
                            return false;
                        } else {
                            // Otherwise the start line's exits decide. The first exit that has
                            // code, or that equals the found line, settles the answer. If there
                            // are no exits, passTheExit stays true, so the first matching location
                            // settles it.
                            boolean passTheExit = true;
                            for (int i = 0, n = exits.length; i < n; i++) {
                                if (isCodeLine(jspFileName, exits[i])) {
                                    result[0] = startJspLine != jspLineNumber;
                                    return false;
                                }
                                if (exits[i] == jspLineNumber) {
                                    result[0] = startJspLine != jspLineNumber;
                                    return false;
                                }
                                // passTheExit stays true only if every exit lies before the found
                                // JSP line.
                                passTheExit &= exits[i] < jspLineNumber;
                            }
                            if (passTheExit) {
                                result[0] = startJspLine != jspLineNumber;
                                return false;
                            }
                        }
                    }
                    // Returning true keeps the map reporting further locations. If no location
                    // settles the answer, the result stays false.
                    return true;
                }
            });
        }
        return result[0];
    }

    /**
     * Does this Java stack frame correspond to the JSP file passed in
     */
    public boolean isJspStackFrame(String jspFileName, String className, int line) {
        LineMap lineMap = getLineMap(jspFileName);
        final boolean result[] = new boolean[1];
        result[0] = false;
        // The class name must equal the map's CLASS_NAME. After that, any location at all for the
        // Java line is enough to return true.
        if (lineMap != null && lineMap.getProperty("CLASS_NAME").equals(className)) {
            lineMap.jspLine(line, new LocationCallback() {
                public boolean location(File file, int jspLineNumber, int javaLineNumber) {
                    result[0] = true;
                    return false;
                }
            });
        }
        return result[0];
    }

    /**
     * Find the lineMap associated with the java stack frame.
     */
    public LineMap findLineMap(IJavaStackFrame frame) {
        try {
            String typeName = frame.getDeclaringTypeName();
            Set maps = getFromClassMap(typeName);
            // If there is no exact match, the name is cut at the first '$' so inner and anonymous
            // classes find their outer class. For example, "index_jsp$1" becomes "index_jsp".
            if (maps == null) {
                int index = typeName.indexOf('$');
                if (index != -1) {
                    typeName = typeName.substring(0, index);
                }
                maps = getFromClassMap(typeName);
            }
            if (maps != null) {
                // In the same-package case, several JSPs can share a class name. The frame's class
                // loader URLs are read inside the debugged VM to pick the right one. If any of
                // these remote calls fails, the DebugException is logged and null is returned.
                if (mWideDebugTarget.isSamePackageServer()) {
                    IJavaThread javaThread = (IJavaThread) frame.getThread();
                    IJavaValue value = frame.getDeclaringType().getClassObject().sendMessage("getClassLoader", //$NON-NLS-1$
                            "()Ljava/lang/ClassLoader;", null, javaThread, false); //$NON-NLS-1$
                    // A null class loader comes back as the value string "null" and is skipped.
                    if (value != null && !value.getValueString().equals("null")) {//$NON-NLS-1$
                        IJavaArray urls = (IJavaArray) ((IJavaObject) value).sendMessage("getURLs",//$NON-NLS-1$
                                "()[Ljava/net/URL;", null, javaThread, false); //$NON-NLS-1$
                        int size = urls.getLength();
                        // URLs are tried in class loader order, and the first path that yields a
                        // map wins.
                        for (int i = 0; i < size; i++) {
                            IJavaObject url = (IJavaObject) urls.getValue(i);
                            IJavaObject pathObject = (IJavaObject) url.sendMessage("getPath", //$NON-NLS-1$
                                    "()Ljava/lang/String;", null, javaThread, false);//$NON-NLS-1$
                            String path = pathObject.getValueString();
                            LineMap map = findMap(typeName, new File(path).getPath());
                            if (map != null)
                                return map;
                        }
                    }
                } else {
                    // Otherwise the first delegate whose map builds is used. HashSet order is
                    // unspecified, so with several candidates the choice is arbitrary.
                    Iterator iter = maps.iterator();
                    while (iter.hasNext()) {
                        LineMapDelegate mapDelegate = (LineMapDelegate) iter.next();
                        LineMap lineMap = mapDelegate.getLineMap();
                        if (lineMap != null) {
                            return lineMap;
                        }
                    }
                }
            }
        } catch (DebugException e) {
            WideDebugger.log(e);
        }
        return null;
    }

    /**
     * Find the name of the JSP file corresponding to a Java stack frame
     */
    public String getJspFileName(IJavaStackFrame frame) {
        try {
            LineMap lineMap = findLineMap(frame);
            if (lineMap == null)
                return null;
            String jspFile = findJspFile(frame, lineMap);
            if (jspFile == null)
                return null;
            return jspFile;
        } catch (DebugException e) {
            WideDebugger.log(e);
        }
        return null;
    }

    /**
     * find the jsp file for java line
     * 
     * @param frame IJavaStackFrame
     * @param map LineMap
     * @return string jsp file
     * @throws DebugException on exception
     */
    private String findJspFile(IJavaStackFrame frame, LineMap map) throws DebugException {
        final String[] result = new String[1];
        // Only the file of the first location reported is kept. The return value of false stops
        // further callbacks.
        map.closestJspLine(frame.getLineNumber(), new LocationCallback() {
            public boolean location(File file, int jspLineNumber, int javaLineNumber) {
                result[0] = file.getPath();
                return false;
            }
        });
        if (result[0] != null)
            return result[0];
        return null;
    }

    /**
     * Find the line map associated with this java file.
     * 
     * @return the linemap associated with this java file.
     */
    private LineMap findMap(String typeName, String path) {
        // Each candidate is scored by how many trailing directory names of its generated Java
        // folder match the class loader path, minus its package depth. The highest score wins. On
        // a tie, the deeper package wins.
        int maxDistance = -1;
        int maxDepth = -1;
        LineMap result = null;
        Set mapDelagtes = getFromClassMap(typeName);
        if (mapDelagtes != null) {
            Iterator iter = mapDelagtes.iterator();
            while (iter.hasNext()) {
                LineMapDelegate delegate = (LineMapDelegate) iter.next();
                // The argument true lets maps of edited files take part in the match.
                LineMap map = delegate.getLineMap(true);
                if (map != null) {
                    File javaFile = UrlUtil.getUrlFile((URL) map.getProperty("JAVA_FILE_URL"));
                    String javaFilePath = javaFile.getParent();
                    int depth = calculateDepth((String) map.getProperty("JAVA_FILE_NAME"));
                    // Because scoring starts at -depth and the best score starts at -1, a
                    // candidate with depth 2 or more and no matching names scores too low and is
                    // never chosen. In that case null is returned even though maps were built.
                    int distance = calculateDistance(javaFilePath, path, -depth);
                    if (distance > maxDistance) {
                        result = map;
                        maxDistance = distance;
                        maxDepth = depth;
                    } else if (distance == maxDistance && depth > maxDepth) {
                        result = map;
                        maxDistance = distance;
                        maxDepth = depth;
                    }
                }
            }
        }
        return result;

    }

    /**
     * The count starts at the given depth and adds one for each pair of equal names, walking up
     * from the leaf. The first differing pair stops it. Example: "/a/b/c" against "/x/b/c" with
     * depth 0 gives 2, because c and b match and a differs.
     */
    private int calculateDistance(String fileName1, String fileName2, int depth) {
        File file1 = new File(fileName1);
        File file2 = new File(fileName2);
        while (file1 != null && file2 != null) {
            if (!file1.getName().equals(file2.getName())) {
                return depth;
            }
            file1 = file1.getParentFile();
            file2 = file2.getParentFile();
            depth++;
        }
        return depth;

    }

    /**
     * Counts the parent directories in a relative name. "org/apache/jsp/index_jsp.java" gives 3,
     * and "index_jsp.java" gives 0.
     */
    private int calculateDepth(String relative) {
        File file = new File(relative);
        File parent = file.getParentFile();
        int depth = 0;
        while (parent != null) {
            parent = parent.getParentFile();
            depth++;
        }
        return depth;
    }

    public WideJavaStackFrame updateStackFrame(WideJavaStackFrame wideFrame, IJavaStackFrame javaFrame)
            throws DebugException {
        // A JSP frame is updated only from a cached map. If none is cached, it is returned
        // unchanged. Other frames update themselves.
        if (wideFrame instanceof JspStackFrame) {
            String jspFileName = wideFrame.getSourceName();
            LineMap lineMap = getExistingMap(jspFileName);
            if (lineMap != null) {
                return updateJspFrame((JspStackFrame) wideFrame, javaFrame, lineMap);
            }
        } else {
            wideFrame.update(javaFrame);
        }
        return wideFrame;

    }

    /**
     * Convert a java stack frame into either a JSP stack frame our uncharted territory stack frame depending
     * on how the java stack frame maps to a JSP file.
     */
    public WideJavaStackFrame convertStackFrame(WideThread thread, IJavaStackFrame javaFrame,
            IBreakpoint[] breakpoints, JspStackFrame lastJspFrame, boolean isJavaOnly) throws CoreException {
        // if only show java frame, just create java stack frame
        if (!isJavaOnly) {
            // Order of attempts: reuse the last JSP frame when there are no breakpoints and it has
            // the same generated source, then the breakpoints, then a class-name lookup. The first
            // frame produced wins. When isJavaOnly is set, a plain Java frame is always returned.
            if (lastJspFrame != null && breakpoints == null
                    && javaFrame.getSourceName().equals(lastJspFrame.getOriginalJavaFile())) {
                WideJavaStackFrame frame = convertStackFrameByLastFrame(thread, javaFrame, lastJspFrame);
                if (frame != null) {
                    return frame;
                }
            }
            if (breakpoints != null) {
                WideJavaStackFrame frame = convertStackFrameByBreakpoint(thread, javaFrame, breakpoints);
                if (frame != null) {
                    return frame;
                }
            }
            WideJavaStackFrame frame = convertStackFrameBySourcename(thread, javaFrame);
            if (frame != null) {
                return frame;
            }
        }
        return Factory.newWideJavaStackFrame(thread.getDebugTarget(), thread, javaFrame, isJavaOnly);
    }

    /**
     * Converts java stack frame according to the previous stack frame
     * 
     * @param thread The debug thread that the stack belongs to
     * @param javaFrame The java stack frame
     * @param lastJspFrame The previous jsp stack frame
     * @return The converted JSP stack frame
     * @throws CoreException on core exception
     */
    private WideJavaStackFrame convertStackFrameByLastFrame(WideThread thread, IJavaStackFrame javaFrame,
            JspStackFrame lastJspFrame) throws CoreException {
        String jspFileName = lastJspFrame.getSourceName();
        if (jspFileName != null) {
            // Only a cached map is used here. Nothing is built.
            LineMap lineMap = getExistingMap(jspFileName);
            if (lineMap != null) {
                WideJavaStackFrame frame = createJspFrame(thread, javaFrame, lineMap);
                if (frame != null) {
                    return frame;
                }
            }
        }
        return null;
    }

    /**
     * Converts the java stack frame by checking the breakpoints
     * 
     * @param thread WideThread the stack frame belongs to
     * @param javaFrame IJavaStackFrame to convert
     * @param breakpoints IBreakpoint set for checking project
     * @return the JspStackFrame after the conversion
     * @throws CoreException on exception
     */
    private WideJavaStackFrame convertStackFrameByBreakpoint(WideThread thread,
            IJavaStackFrame javaFrame, IBreakpoint[] breakpoints) throws CoreException {
        // The first Java breakpoint whose JSP has a cached map and yields a frame wins. Other
        // breakpoint types are skipped.
        for (int i = 0, n = breakpoints.length; i < n; i++) {
            if (breakpoints[i] instanceof IJavaBreakpoint) {
                IJavaBreakpoint javaBreakpoint = (IJavaBreakpoint) breakpoints[i];
                String jspFileName = mWideDebugTarget.getBreakpointManager().getJspFile(javaBreakpoint);
                if (jspFileName != null) {
                    LineMap lineMap = getExistingMap(jspFileName);
                    if (lineMap != null) {
                        WideJavaStackFrame frame = createJspFrame(thread, javaFrame, lineMap);
                        if (frame != null) {
                            return frame;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Create JspStackFrame by IJavaStackFrame. The line number corresponding to IJavaStackFrame will be
     * calculated automatically.
     * 
     * @param thread WideThread the stack frame belongs to
     * @param javaFrame IJavaStackFrame to convert
     * @param lineMap the line map
     * @return WideJavaStackFrame JspStackFrame or Java Frame
     * @throws DebugException on core exception
     */
    private WideJavaStackFrame createJspFrame(WideThread thread, IJavaStackFrame javaFrame, LineMap lineMap)
            throws DebugException {
        return createJspFrame(thread, javaFrame, lineMap, javaFrame.getLineNumber());
    }

    /**
     * Create JspStackFrame by IJavaStackFrame and corresponding line number. The line number parameter is
     * needed for getting the latest line number when the thread is suspended at jsp exception.
     * 
     * @param thread WideThread the stack frame belongs to
     * @param javaFrame IJavaStackFrame to convert
     * @param lineMap the line map
     * @param line Line number
     * @return WideJavaStackFrame JspStackFrame or Java Frame
     * @throws DebugException on exception
     */
    private WideJavaStackFrame createJspFrame(final WideThread thread, final IJavaStackFrame javaFrame,
            LineMap lineMap, final int line) throws DebugException {
        final WideJavaStackFrame[] frame = new WideJavaStackFrame[1];
        // If creating the frame throws for one location, the next one is tried. If every attempt
        // fails, null is returned.
        lineMap.closestJspLine(line, new LocationCallback() {
            public boolean location(File file, int jspLineNumber, int javaLineNumber) {
                try {
                    frame[0] = Factory.newJspStackFrame(thread.getDebugTarget(), thread, javaFrame, file,
                            jspLineNumber);
                    return false; // stop calling location
                } catch (DebugException e) {
                    return true; // continue calling location
                }
            }
        });
        return frame[0];
    }

    /**
     * Updates the jsp frame with correct jsp name and line number
     * 
     * @param jspFrame JspStackFrame
     * @param javaFrame IJavaStackFrame
     * @param lineMap LineMap
     * @return WideJavaStackFrame jsp stack frame
     * @throws DebugException on exception
     */
    private WideJavaStackFrame updateJspFrame(final JspStackFrame jspFrame,
            final IJavaStackFrame javaFrame, LineMap lineMap) throws DebugException {
        // Unlike frame creation, this uses the exact jspLine. If no location matches, the frame
        // keeps its previous file and line.
        lineMap.jspLine(javaFrame.getLineNumber(), new LocationCallback() {
            public boolean location(File file, int jspLineNumber, int javaLineNumber) {
                jspFrame.update(javaFrame, file, jspLineNumber);
                return false; // stop calling location
            }
        });
        return jspFrame;
    }

    /**
     * Create exception stack frame according to a JSP line
     * 
     * @param thread WideThread
     * @param javaFrame IJavaStackFrame
     * @param fakeLine fake line number in JSP
     * @return WideJavaStackFrame jsp stack frame
     * @throws DebugException on exception
     */
    public WideJavaStackFrame createExceptionStackFrame(WideThread thread,
            IJavaStackFrame javaFrame, int fakeLine) throws DebugException {
        LineMap map = findLineMap(javaFrame);
        if (map != null) {
            // The given fakeLine replaces the frame's own line number when the JSP location is
            // looked up.
            WideJavaStackFrame frame = createJspFrame(thread, javaFrame, map, fakeLine);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }

    /**
     * Convert java frame by source name and create JSP frame
     * 
     * @param thread WideThread the stack frame belongs to.
     * @param javaFrame IJavaStackFrame the Java stack frame being converted.
     * @return WideJavaStackFrame the converted JSP stack frame.
     * @throws DebugException on exception
     */
    private WideJavaStackFrame convertStackFrameBySourcename(WideThread thread,
            IJavaStackFrame javaFrame) throws DebugException {
        LineMap map = findLineMap(javaFrame);
        if (map != null) {
            WideJavaStackFrame frame = createJspFrame(thread, javaFrame, map);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.m7.wide.eclipse.debugger.core.LineMapManager#allLinesForFile(java.lang.String
     * , com.m7.wide.eclipse.debugger.core.JavaLinesCallback)
     */
    public void allLinesForFile(String jspFileName, JavaLinesCallback callback) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            final String className = (String) lineMap.getProperty("CLASS_NAME");
            final JavaLinesCallback callback0 = callback;
            lineMap.allJspLines(jspFileName, new LocationCallback() {
                @Override
                public boolean location(File jspFile, int jspLineNumber, int javaLineNumber) {
                    return callback0.line(className, jspLineNumber, javaLineNumber);
                }
            });
        }
    }

    /**
     * Check whether there are Java lines for a specified JSP line whose number is equal to the parameter.
     * Return true if the specified Java line number is the corresponding for the specified JSP line number.
     * 
     * @param jspFileName JSP file name
     * @param line Given Jsp line of the Java line that will be compared.
     * @param javaLine one of the lines corresponds to specified line in JSP file.
     * @return true if the given java line number equal to the generated java line number for specified jsp
     *         line.
     */
    public boolean isCodeLine(String jspFileName, int line, int javaLine) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            int[] codeLines = lineMap.getJavaCodeLines(jspFileName, line);
            for (int i = 0, n = codeLines.length; i < n; i++) {
                if (javaLine == codeLines[i])
                    return true;
            }
        }
        return false;
    }

    /**
     * Check whether there are code lines associated with the given JSP. If there are no Java lines
     * corresponding to the JSP line it means the line has no actual code.
     * 
     * @param jspFileName JSP file name
     * @param line line number
     * @return boolean true if the line has code on it else false.
     */
    public boolean isCodeLine(String jspFileName, int line) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            int[] codeLines = lineMap.getJavaCodeLines(jspFileName, line);
            // Returns true when the map lists at least one Java line for the JSP line. A null or
            // empty array means false.
            if (codeLines != null && codeLines.length > 0)
                return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.m7.wide.eclipse.debugger.core.LineMapManager#hasEndTag(java.lang.String,
     * int)
     */
    public boolean hasEndTag(String jspFileName, int line) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            return lineMap.hasEndTag(jspFileName, line);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.m7.wide.eclipse.debugger.core.LineMapManager#methodExitsForLine(java.lang.String
     * , int)
     */
    public Collection methodExitsForLine(String jspFileName, int line) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            return lineMap.getMethodExits(jspFileName, line);
        }
        return Collections.EMPTY_LIST;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.m7.wide.eclipse.debugger.core.LineMapManager#methodTrapsForLine(java.lang.String
     * , int)
     */
    public Collection methodTrapsForLine(String jspFileName, int line) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            return lineMap.getMethodTraps(jspFileName, line);
        }
        return Collections.EMPTY_LIST;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.
     * core.resources.IResourceChangeEvent)
     */
    public void resourceChanged(IResourceChangeEvent event) {
        IResourceDelta[] projectDelta = event.getDelta().getAffectedChildren(
                IResourceDelta.ADDED | IResourceDelta.REMOVED | IResourceDelta.CHANGED);
        // Only top-level children of the workspace delta are read here, and each one is then
        // flattened to its leaves.
        if (projectDelta != null) {
            final WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();
            final Set jspExtensions = new HashSet(JspUtil.getJspFileExtensions());
            final Set fileSet = new HashSet(ApplicationServerManager.getInstance()
                    .getHotDeployList(webApp));
            for (int i = 0, n = projectDelta.length; i < n; i++) {
                IProject project = (IProject) projectDelta[i].getResource().getAdapter(IProject.class);
                if (project == null)
                    continue;
                String projectName = webApp.getProject().getProjectName();
                // Deltas from any project other than the web app's are ignored.
                if (!projectName.equals(project.getName()))
                    continue;
                IResourceDelta[] fileDelta = getLeafDelta(projectDelta[i]);
                if (fileDelta != null) {
                    // The lock is held across all leaves, so delegate additions and cache removals
                    // for one build apply as a single batch.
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

    /**
     * Line map need to update according to the resource change when the resource is changed.
     * 
     * @param webApp WebApp
     * @param resourceDelta IResourceDelta
     * @param jspExtensions Set
     * @param fileSet Set of hot deployable files
     */
    private void handleResourceChange(WebApp webApp, IResourceDelta resourceDelta, Set jspExtensions,
            Set fileSet) {
        // A delta with no content change that is not a removal matters only when a JSP was added,
        // and then it just gets a delegate. Other changes without content, such as a plain CHANGED
        // delta, are ignored.
        if ((resourceDelta.getFlags() & IResourceDelta.CONTENT) == 0
                && resourceDelta.getKind() != IResourceDelta.REMOVED) {
            if (resourceDelta.getKind() == IResourceDelta.ADDED) {
                IResource resource = resourceDelta.getResource();
                if (jspExtensions.contains(resource.getFileExtension())) {
                    String jspFileName = Helper.getProjectRelative(webApp, resource.getFullPath()
                            .toString());
                    // An empty project-relative name is skipped.
                    if (jspFileName.length() > 0) {
                        JspServices services = mWideDebugTarget.getJspServices();
                        addLineMapDelegate(services, jspFileName);
                        WideDebugger.log("Include line map for: " + jspFileName);
                    }
                }
            }
        } else {
            // remove linemap if the jsp file is changed or removed
            IResource resource = resourceDelta.getResource();
            boolean canHotDeploy = ((Boolean) mWideDebugTarget.getAppServer().getProperty(
                    "HOT_DEPLOYMENT", Boolean.FALSE)).booleanValue();
            final String fileName = Helper.getProjectRelative(webApp, resource.getFullPath()
                    .toString());
            if (jspExtensions.contains(resource.getFileExtension())) {
                // The cached map is dropped, so the next getLineMap builds a new one from the
                // recompiled file.
                removeLineMap(fileName);
                JspServices jspServices = mWideDebugTarget.getJspServices();
                final String javaFileName = jspServices.toJavaFilePath(fileName);
                if (javaFileName != null) {
                    mWideDebugTarget.getDebugConfig().resetFile(fileName, javaFileName);
                    final Display display = Helper.getDisplay();
                    if (display != null) {
                        // The breakpoint reset is posted to the display thread. The resource event
                        // may arrive on a different thread.
                        display.asyncExec(new Runnable() {
                            public void run() {
                                mWideDebugTarget.getBreakpointManager().resetBreakpoint(fileName);
                            }
                        });
                        // The user is told only when getActiveJavaLines returns non-null for this
                        // file.
                        if (mWideDebugTarget.getActiveJavaLines(fileName) != null) {
                            String message = MessageFormat.format(DebuggerCoreMessages
                                    .getString("JspLineMapManager.Source_Changed"), //$NON-NLS-1$
                                    new String[] { fileName, });
                            message = getMessage(message);
                            Helper
                                    .notifyUser(
                                            message,
                                            DebuggerCoreMessages
                                                    .getString("JspLineMapManager.Source_Changed_Title"), //$NON-NLS-1$
                                            display);
                        }
                    }
                }
                WideDebugger.log("Reset line map for: " + fileName);
            } else if (canHotDeploy && fileSet.contains(fileName)
                    && mWideDebugTarget.getActiveJavaLines(null) != null) {
                Display display = Helper.getDisplay();
                if (display != null) {
                    String message = MessageFormat.format(DebuggerCoreMessages
                            .getString("JspLineMapManager.Config_Changed"), //$NON-NLS-1$
                            new String[] { fileName, });
                    message = getMessage(message);
                    Helper
                            .notifyUser(
                                    message,
                                    DebuggerCoreMessages
                                            .getString("JspLineMapManager.Source_Changed_Title"), //$NON-NLS-1$
                                    display);
                }
                WideDebugger.log("Application reloading because of " + fileName);
            }
        }
    }

    /**
     * Deletes the line map in the cache if the jsp file is removed
     * 
     * @param jspFileName String
     */
    private void removeLineMap(String jspFileName) {
        // A null name is ignored.
        if (jspFileName == null)
            return;
        synchronized (mLineMapCache) {
            LineMap lineMap = (LineMap) mLineMapCache.remove(new File(jspFileName.toLowerCase()));
            if (lineMap != null) {
                String className = (String) lineMap.getProperty("CLASS_NAME");
                Collection maps = (Collection) mClassLineMap.get(className);
                if (maps != null) {
                    maps.remove(lineMap);
                }
            }
        }
    }

    /**
     * Converts a given delta to an array of leaf nodes.
     * 
     * @param delta IResourceDelta
     * @return IResourceDelta[]
     */
    private IResourceDelta[] getLeafDelta(IResourceDelta delta) {
        ArrayList leafs = new ArrayList();
        getLeafDelta(delta, leafs);
        return (IResourceDelta[]) leafs.toArray(new IResourceDelta[leafs.size()]);
    }

    /**
     * Gets the leafs of the delta.
     * 
     * @param delta IResourceDelta
     * @param leafs List
     */
    private void getLeafDelta(IResourceDelta delta, List leafs) {
        IResourceDelta[] nextDelta = delta.getAffectedChildren(IResourceDelta.ADDED
                | IResourceDelta.REMOVED | IResourceDelta.CHANGED);
        // A delta with no affected children is a leaf. The recursion goes as deep as the folder
        // tree.
        if (nextDelta == null || nextDelta.length == 0) {
            leafs.add(delta);
        } else {
            for (int i = 0, n = nextDelta.length; i < n; i++) {
                getLeafDelta(nextDelta[i], leafs);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.m7.wide.eclipse.debugger.core.LineMapManager#cleanUp()
     */
    public void cleanUp() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.m7.wide.eclipse.debugger.core.LineMapManager#lineVariables(java.lang.String
     * , int)
     */
    public Collection lineVariables(String jspFileName, int line) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            return lineMap.getVariables(jspFileName, line);
        }
        return Collections.EMPTY_LIST;
    }

    public void getJavaCodeLines(String jspFileName, int line, JavaLinesCallback callback) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            String className = (String) lineMap.getProperty("CLASS_NAME");
            int[] codeLines = lineMap.getJavaCodeLines(jspFileName, line);
            for (int i = 0, n = codeLines.length; i < n; i++) {
                // The walk stops as soon as the callback returns false.
                if (!callback.line(className, line, codeLines[i]))
                    return;
            }
        }
    }

    public String[] getJspInvokeMethods(String jspFileName, int line) {
        LineMap lineMap = getLineMap(jspFileName);
        if (lineMap != null) {
            Collection methods = lineMap.getJspInvokeMethods(jspFileName, line);
            return (String[]) methods.toArray(new String[methods.size()]);
        }
        // A missing map gives an empty array, never null.
        return new String[0];
    }

    /**
     * add extra information to the message put in popup ui dialog,if needed
     * 
     * @param message0 message
     * @return extra message
     */
    private String getMessage(String message0) {
        String message = message0;
        if (mWideDebugTarget.getAttribute("connection_type") == "soclet_attach") {
            message += " " + DebuggerCoreMessages.getString("JspLineMapManager.Source_Changed_Deploy");
        }
        return message;
    }
}
