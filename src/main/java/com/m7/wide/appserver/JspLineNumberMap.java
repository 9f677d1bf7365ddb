/*
 * Maps lines of JSP source files to lines of the Java file generated from them and back, and
 * answers per-line debugger queries from properties attached to each mapping. Each added LineInfo
 * is kept twice: in mLines in insertion order, which the Java-line searches scan, and in
 * mFileNames. That second index holds a per-file IntLineMap keyed by the entry's input start line,
 * whose slots hold lists of LineInfo that the JSP-line queries read. A LineInfo maps input line
 * mInputStartLine + i, for each i below mRepeatCount, to mOutputLineIncrement consecutive output
 * lines starting at mOutputStartLine + i * mOutputLineIncrement. Results go out through a
 * LocationCallback, whose false return stops the walk, or as returned collections and arrays.
 */
package com.m7.wide.appserver;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JspLineNumberMap extends AbstractDebuggerElement implements LineMap {
    
    /**
     * Keyed by each LineInfo's mFileName. Every lookup by path uses new File(path), so entries are
     * found only when mFileName equals that File.
     */
    private Map mFileNames;
    /**
     * Every LineInfo in the order add received it, with no deduplication.
     */
    private List mLines;
    
    /**
     * Records the four descriptive values as element properties; the given File is stored by its
     * path string, so jspFile must not be null.
     */
    public JspLineNumberMap(String pathJspFile, URL documentURL, File jspFile, String className) {
        mFileNames = new HashMap();
        mLines = new ArrayList();
        setProperty(JspLineMapConstants.JSP_FILE_PATH, pathJspFile);
        setProperty(JspLineMapConstants.JAVA_FILE_URL, documentURL);
        setProperty(JspLineMapConstants.JAVA_FILE_NAME, jspFile.getPath());
        setProperty(JspLineMapConstants.CLASS_NAME, className);
    }
    
    /**
     *  When 'jspFile' was null, all of the lines of all of the jsp files get called back.
     *  When 'jspFile' was not 'null',  only the lines of the given jsp file are called back.
     */
    public void allJspLines(String jspFile, LocationCallback callback) {
        if (null == jspFile) {
            allFiles(callback);
        } else {
            linesForFile(jspFile, callback);
        }
    }
    
    private void linesForFile(String jspFile, LocationCallback callback) {
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(jspFile));
        
        if (null != lineMap) {
            for (Iterator iter = lineMap.iterator(); iter.hasNext();) {
                List line = (List) iter.next();
                int size = line.size();
                for (int index = 0; index < size; index++) {
                    LineInfo lineInfo = (LineInfo)line.get(index);
                    int n = lineInfo.mRepeatCount;
                    for (int i = 0; i < n; i++) {
                        int j = lineInfo.mOutputStartLine + i * lineInfo.mOutputLineIncrement;
                        int m = lineInfo.mOutputStartLine + (i + 1) * lineInfo.mOutputLineIncrement;
                        for (; j < m; j++) {
                            if (! callback.location(lineInfo.mFileName, lineInfo.mInputStartLine + i, j)) {
                                return;
                            }
                        }
                    } // for
                } // for each LineInfo on the List
            } // for each list of lineinfos
        } // if lineMap != null
    }
    
    /**
     * Same expansion over mLines in insertion order, but last holds the highest Java line reported
     * so far. Any output line not above it is skipped, so each Java line is reported at most once
     * and the reported lines strictly increase. An entry whose output lines fall below one already
     * reported is dropped without notice.
     */
    private void allFiles(LocationCallback callback) {
        Iterator iter = mLines.iterator();
        int last = -1;
        while (iter.hasNext()) {
            LineInfo lineInfo = (LineInfo)iter.next();
            int n = lineInfo.mRepeatCount;
            for (int i = 0; i < n; i++) {
                int j = lineInfo.mOutputStartLine + i * lineInfo.mOutputLineIncrement;
                int m = lineInfo.mOutputStartLine + (i + 1) * lineInfo.mOutputLineIncrement;
                for (; j < m; j++) {
                    if (j > last) {
                        if (! callback.location(lineInfo.mFileName, lineInfo.mInputStartLine + i, j)) {
                            return;
                        }
                        last = j;
                    }
                }
            }
        }
    }
    
    
    /**
     * Callback all locations mapping to the given input line
     * Used to set a breakpoint on a given line number
     *
     */
    public void lineNumber(String jspFile, int lineNumber, LocationCallback callback) {
        // The slot is keyed by mInputStartLine only, so a line inside an entry's repeat range that
        // is not its start finds nothing. Each entry found is expanded in full, reporting the
        // output lines of all its repeated input lines, not only those of lineNumber.
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(jspFile));
        
        if (null != lineMap) {
            List lineInfos = (List)lineMap.get(lineNumber);
            
            if ( null != lineInfos ) {
                int size = lineInfos.size();
                for (int index = 0; index < size; index++) {
                    LineInfo lineInfo = (LineInfo)lineInfos.get(index);
                    int n = lineInfo.mRepeatCount;
                    for (int i = 0; i < n; i++) {
                        int j = lineInfo.mOutputStartLine + i * lineInfo.mOutputLineIncrement;
                        int m = lineInfo.mOutputStartLine + (i + 1) * lineInfo.mOutputLineIncrement;
                        for (; j < m; j++) {
                            if (! callback.location(lineInfo.mFileName, lineInfo.mInputStartLine + i, j)) {
                                return;
                            }
                        }
                    } // for
                } // for each LineInfo on the List
            } // if lineInfos != null
        } // if lineMap != null
    }
    
    /**
     *  Calls back the jsp locations whose output range contains the given java line.
     */
    public void jspLine(int javaLine, LocationCallback callback) {
        Iterator iter = mLines.iterator() ;
        while (iter.hasNext()) {
            LineInfo lineInfo = (LineInfo)iter.next();
            
            int start = lineInfo.mOutputStartLine;
            int end = lineInfo.mOutputStartLine + lineInfo.mRepeatCount*lineInfo.mOutputLineIncrement - 1;
            
            if (javaLine >= start && javaLine <= end) {
                if (! callback.location(lineInfo.mFileName, lineInfo.mInputStartLine, javaLine))
                    break;
            }
        }
    }
    
    /**
     *  Calls back the jsp locations whose output range contains the given java line;
     *  if there are none, calls back the closest location following it.
     */
    public void closestJspLine(int javaLine, LocationCallback callback) {
        // Scans every entry once, reporting each one that contains javaLine as jspLine does, while
        // remembering the entry whose output start lies nearest after javaLine. That fallback is
        // reported only when no entry contained the line; a tie keeps the earlier entry because
        // the comparison is strict. Example: javaLine 50 with entries starting at 40 (covering 40
        // to 42), 55 and 60 reports the entry at 55. Entries starting at or before javaLine never
        // serve as fallbacks, so nothing is reported when all of them lie before it.
        Iterator iter = mLines.iterator() ;
        boolean found = false;
        int close = Integer.MAX_VALUE;
        LineInfo info = null;
        while (iter.hasNext()) {
            LineInfo lineInfo = (LineInfo)iter.next();
            
            int start = lineInfo.mOutputStartLine;
            int end = lineInfo.mOutputStartLine + lineInfo.mRepeatCount*lineInfo.mOutputLineIncrement - 1;
            
            if (javaLine >= start && javaLine <= end) {
                found = true;
                if (! callback.location(lineInfo.mFileName, lineInfo.mInputStartLine, javaLine))
                    return;
            }
            
            int delta = start - javaLine; // delta > 0 implies lineInfo is after javaLine, otherwise preceding
            if (delta > 0 && delta < close) {
                info = lineInfo;
                close = delta;
            }
        }
        
        if (! found && null != info) {
            callback.location(info.mFileName, info.mInputStartLine, javaLine);
        }
    }
    
    /**
     * Adds a Line
     */
    public void add(LineInfo lineInfo) {
        // Adding the same LineInfo twice puts it twice in both structures, and every walk then
        // reports it twice.
        addToFileMap(lineInfo);
        mLines.add(lineInfo);
    }
    
    /**
     * Adds mapping from the file/line in the lineInfo object to the lineInfo object
     */
    private void addToFileMap(LineInfo lineInfo) {
        // A new IntLineMap is created on a file's first entry, and a new list on the first entry
        // starting at a given line. Later entries with the same start line share that list in
        // insertion order.
        IntLineMap map = (IntLineMap)mFileNames.get(lineInfo.mFileName);
        
        if (null == map) {
            map = new IntLineMap();
            mFileNames.put(lineInfo.mFileName, map);
        }
        
        List list = (List)map.get(lineInfo.mInputStartLine);
        if (null == list) {
            list = new ArrayList();
            map.put(lineInfo.mInputStartLine, list);
        }
        
        list.add(lineInfo);
    }
    
    /**
     * Checks whether the given line ends a custom tag.
     */
    public boolean hasEndTag(String jspFileName, int lineNumber) {
        // True when any entry starting at this line has the Boolean property End Custom Tag set to
        // true. A missing property, unknown file or unmapped line all give false.
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(jspFileName));
        
        if (null != lineMap) {
            List lines = (List)lineMap.get(lineNumber);
            if (null != lines) {
                int size = lines.size();
                for (int index = 0; index < size; index++) {
                    LineInfo lineInfo = (LineInfo)lines.get(index);
                    Boolean flag = (Boolean)lineInfo.getProperty("End Custom Tag");
                    if (null != flag && flag.booleanValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the lines that execution may continue on after leaving the given line.
     */
    public int[] getLineExits(String jspFileName, int lineNumber) {
        
        // The result starts with the next mapped line after lineNumber, when one exists. It
        // continues with the distinct Tag Exit targets of entries starting at lineNumber, in
        // HashSet order, which is unspecified; a missing or -1 Tag Exit is ignored. For entries
        // flagged End Custom Tag, the exit is replaced by the next mapped line after it, which is
        // dropped when there is none or when it equals lineNumber. Example: with lines mapped at
        // 5, 8 and 12, lineNumber 5 and an end-tag entry with Tag Exit 8, the result is 8 and then
        // 12. An unknown file gives an empty array.
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(jspFileName));
        
        Set answers = new HashSet();
        
        if (null != lineMap) {
            List lines = (List)lineMap.get(lineNumber);
            if (null != lines) {
                int size = lines.size();
                for (int index = 0; index < size; index++) {
                    LineInfo lineInfo = (LineInfo)lines.get(index);
                    Integer exit = (Integer)lineInfo.getProperty("Tag Exit");
                    if (null == exit || -1 == exit.intValue())
                        continue;
                    
                    Boolean b = (Boolean) lineInfo.getProperty("End Custom Tag");
                    if (null == b) {
                        b = Boolean.FALSE;
                    }
                    
                    if (b.booleanValue()) {
                        int next = lineMap.findNext(exit.intValue());
                        if (-1 != next && next != lineNumber) {
                            answers.add(new Integer(next));
                        }
                    } else {
                        answers.add(exit);
                    }
                } // for each LineInfo on the list
            }
            
            int next = lineMap.findNext(lineNumber);
            // copyTo is 1 when slot 0 already holds next, so the set values fill the remaining
            // slots exactly.
            int copyTo = 0;
            int[] arr = null;
            if (-1 != next) {
                copyTo = 1;
                arr = new int[1 + answers.size()];
                arr[0] = next;
            } else {
                arr = new int[answers.size()];
            }
            
            for (Iterator iter = answers.iterator(); iter.hasNext();) {
                Integer val = (Integer)iter.next();
                arr[copyTo++] = val.intValue();
            }
            return arr;
        }
        return new int[0];   
    }
    
    
    private int closestInputLineIndex(List list, int line, boolean forward) {
        int c = 0;
        int m = 0;
        int n = list.size() - 1;
        
        // do a binary search O(log(n)) for the inputline index
        // In case of cannot find the exact line, get closest line
        // Use forward to determine if direction is forward or backward
        while (m <= n) {
            c = (n + m) / 2;
            
            LineInfo info = (LineInfo) list.get(c);
            int startLine = info.mInputStartLine;
            
            if (line >= startLine && line < startLine + info.mRepeatCount) {
                return c;
            } else if (startLine > line) {
                n = c - 1;
            } else {
                m = c + 1;
            }
        }
        
        if (c >= 0 && c < list.size()) {
            LineInfo info = (LineInfo) list.get(c);
            int startLine = info.mInputStartLine;
            
            if (forward) {
                return (startLine < line) ? c + 1 : c;
            } else {
                return (startLine < line) ? c : c-1 ;
            }
        }
        
        return -1;
    }
    /**
     * Same search without the nearest-entry fallback: any miss gives -1.
     */
    private int inputLineIndex(List list, int line) {
        
        int c = 0;
        
        int m = 0;
        int n = list.size() - 1;
        while (m <= n) {
            c = (n + m) / 2;
            
            LineInfo info = (LineInfo) list.get(c);
            int startLine = info.mInputStartLine;
            
            if (line >= startLine && line < startLine + info.mRepeatCount) {
                return c;
            } else if (startLine > line) {
                n = c - 1;
            } else {
                m = c + 1;
            }
        }
        
        return -1;
    }
    
    
    /**
     * Works like closestInputLineIndex but on output lines. Here an entry covers mOutputStartLine
     * up to, but not including, mOutputStartLine + mRepeatCount * mOutputLineIncrement, and the
     * list must be sorted by output start line.
     */
    private int closestOutputLineIndex(List list, int line, boolean forward) {
        int c = 0;
        int m = 0;
        int n = list.size() - 1;
        
        // do a binary search O(log(n)) for the outputline index
        // In case of cannot find the exact line, get closest line
        // Use forward to determine if direction is forward or backward
        while (m <= n) {
            c = (n + m) / 2;
            
            LineInfo info = (LineInfo) list.get(c);
            int startLine = info.mOutputStartLine;
            
            if (line >= startLine && line < startLine + info.mRepeatCount * info.mOutputLineIncrement) {
                return c;
            } else if (startLine > line) {
                n = c - 1;
            } else {
                m = c + 1;
            }
        }
        
        if (c >= 0 && c < list.size()) {
            LineInfo info = (LineInfo) list.get(c);
            int startLine = info.mOutputStartLine;
            
            if (forward) {
                return (startLine < line) ? c + 1 : c;
            } else {
                return (startLine < line) ? c : c-1 ;
            }
        }
        
        return -1;
    }
    
    /**
     * Exact-match output search; a miss or an empty list gives -1.
     */
    private int outputLineIndex(List list, int line) {
        
        int c = 0;
        
        int m = 0;
        int n = list.size() - 1;
        while (m <= n) {
            c = (n + m) / 2;
            
            LineInfo info = (LineInfo) list.get(c);
            int startLine = info.mOutputStartLine;
            
            if (line >= startLine && line < startLine + info.mRepeatCount * info.mOutputLineIncrement) {
                return c;
            } else if (startLine > line) {
                n = c - 1;
            } else {
                m = c + 1;
            }
        }
        
        return -1;
    }
    
    /**
     * One LineInfo per line, in insertion order.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0, len = mLines.size(); i < len; i++) {
            sb.append((LineInfo)mLines.get(i)).append("\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Returns mLines itself rather than a copy, so changes made through it do not reach the
     * per-file index.
     */
    public Collection getLineInfoData() {
        return mLines;
    }
    
    /**
     * Union, without duplicates, of the User Type collections of entries starting at this line; an
     * unknown file or unmapped line gives an empty set.
     */
    public Collection getMethodExits(String pathJspFileName, int lineNumber) {
        Set set = new HashSet();
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(pathJspFileName));
        
        if (null != lineMap) {
            List lines = (List)lineMap.get(lineNumber);
            if (null != lines) {
                int size = lines.size();
                for (int index = 0; index < size; index++) {
                    LineInfo lineInfo = (LineInfo)lines.get(index);
                    Collection col = (Collection)lineInfo.getProperty("User Type");
                    if (null != col) {
                        set.addAll(col);
                    }
                }
            }
        }
        return set;
    }
    
    /**
     * Same union over the Method Trap collections.
     */
    public Collection getMethodTraps(String pathJspFileName, int lineNumber) {
        Set set = new HashSet();
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(pathJspFileName));
        
        if (null != lineMap) {
            List lines = (List)lineMap.get(lineNumber);
            if (null != lines) {
                int size = lines.size();
                for (int index = 0; index < size; index++) {
                    LineInfo lineInfo = (LineInfo)lines.get(index);
                    
                    Collection col = (Collection)lineInfo.getProperty("Method Trap");
                    if (null != col) {
                        set.addAll(col);
                    }
                }
            }
        }
        return set;
    }
    
    /**
     * Returns a copy of the entries starting at this line, or the immutable Collections.EMPTY_LIST
     * when there are none.
     */
    public Collection getLineInfoData(String jspFileName, int lineNumber) {
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(jspFileName));
        
        if (null != lineMap) {
            List lines = (List)lineMap.get(lineNumber);
            if (null != lines) {
                return new ArrayList(lines);
            }
        }
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Same union over the Variable collections.
     */
    public Collection getVariables(String pathJspFileName, int lineNumber) {
        Set set = new HashSet();
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(pathJspFileName));
        
        if (null != lineMap) {
            List lines = (List)lineMap.get(lineNumber);
            if (null != lines) {
                int size = lines.size();
                for (int index = 0; index < size; index++) {
                    LineInfo lineInfo = (LineInfo)lines.get(index);
                    Collection col = (Collection)lineInfo.getProperty("Variable");
                    if (null != col) {
                        set.addAll(col);
                    }
                }
            }
        }
        return set;
        
    }
    
    /**
     * Concatenates the Java Code lists of entries starting at this line in order, keeping
     * duplicates, then unboxes them; each element must be an Integer.
     */
    public int[] getJavaCodeLines(String jspFile, int lineNumber) {
        List list = new ArrayList();
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(jspFile));
        
        if (null != lineMap) {
            List lines = (List)lineMap.get(lineNumber);
            if (null != lines) {
                int size = lines.size();
                for (int index = 0; index < size; index++) {
                    LineInfo lineInfo = (LineInfo)lines.get(index);
                    List col = (List)lineInfo.getProperty("Java Code");
                    if (null != col) {
                        list.addAll(col);
                    }
                }
            }
        }
        
        final int size = list.size();
        int[] arr = new int[size];
        for (int i = 0; i < size; i++) {
            arr[i] = ((Integer)list.get(i)).intValue();
        }
        return arr;
    }
    
    /**
     * Same union over the JSP Invoke collections.
     */
    public Collection getJspInvokeMethods(String jspFileName, int lineNumber) {
        Set set = new HashSet();
        IntLineMap lineMap = (IntLineMap)mFileNames.get(new File(jspFileName));
        
        if (null != lineMap) {
            List lines = (List)lineMap.get(lineNumber);
            if (null != lines) {
                int size = lines.size();
                for (int index = 0; index < size; index++) {
                    LineInfo lineInfo = (LineInfo)lines.get(index);
                    Collection col = (Collection)lineInfo.getProperty("JSP Invoke");
                    if (null != col) {
                        set.addAll(col);
                    }
                }
            }
        }
        
        return set;
    }
}
