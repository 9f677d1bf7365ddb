/*
 * Translates between lines of a JSP page and lines of its generated Java class for a debugger,
 * using the "JSP" and "Java" strata that JDI reports for the loaded class. Per-line
 * UniversalLineInfo records live in mFileNames, one IntLineMap per JSP File, and also in mLines in
 * creation order. addToFileMap creates these records, and UniversalMapDecorator calls it while it
 * parses the page. The location queries report a JDI location only when a record exists for its
 * JSP line, so a line cannot be found until its record has been added. Each match goes to a
 * LocationCallback, and a query stops as soon as the callback returns false; the other getters
 * read named properties from the record at one JSP line.
 */
package com.m7.wide.appserver;

import com.m7.wide.LogMgr;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class UniversalLineMap extends AbstractDebuggerElement implements LineMap {

	protected static final Log mLog = LogMgr.getLog("debugger.linemap");

	private ServerConfiguration mServerConfig;
	private DebugConfiguration mDebugConfig;
	private JspServices mServices;
	private VirtualMachine mVm;
	private String mJavaFile;
	private String mJspFile;
	private String mClassName;
	private Map mFileNames;
	private List mLines;

	public UniversalLineMap(ServerConfiguration serverConfig, DebugConfiguration debugConfig, String jspFile, String javaFile) {
		mServerConfig = serverConfig;
		mDebugConfig = debugConfig;
		mJavaFile = javaFile;
		mJspFile = jspFile;

		mServices = mServerConfig.getJspServices(debugConfig);

		mClassName = mServices.getClassName(mJavaFile);
		// Publishes the resolved class name on this element under CLASS_NAME.
		setProperty("CLASS_NAME", mClassName);
		
		// The target VM comes from the debug configuration's VIRTUAL_MACHINE property, so that
		// property must be set before a map is built.
		mVm = (VirtualMachine) debugConfig.getProperty("VIRTUAL_MACHINE");

		// Changes the default stratum of the whole target VM, so any location call that names no
		// stratum answers in Java lines; the queries below name their stratum each time.
		mVm.setDefaultStratum("Java");

		mFileNames = new HashMap();
		mLines = new ArrayList();
	}


	/**
	 * @see com.m7.wide.appserver.LineMap#allJspLines(java.lang.String, com.m7.wide.appserver.LocationCallback)
	 */
	public void allJspLines(String jspFileName, LocationCallback callback) {
		// Only the first class returned for the name is scanned, although classesByName can return
		// one class per loader.
		List classes = mVm.classesByName(mClassName);

		try {
			if (classes != null && classes.size() > 0) {
				ReferenceType type = (ReferenceType) classes.get(0);
				List locations = type.allLineLocations();
				Iterator iter = locations.iterator();

				while (iter.hasNext()) {
					Location location = (Location) iter.next();
					// A location counts only if the decorator added a record for its JSP line in
					// this file; the callback gets the JSP source path, the JSP line and the Java
					// line.
					int jspLine = location.lineNumber("JSP");

					if (getLineData(jspFileName, jspLine) != null) {
						if (!callback.location(new File(location.sourcePath("JSP")), jspLine, location.lineNumber("Java")))
							return;
					}
				}
			}
		} catch (AbsentInformationException e) {
			// A class without line information ends the scan quietly, with only a debug message
			// logged.
			mLog.debug(e);
		}
	}

	private UniversalLineInfo getLineData(String jspFileName, int jspLine) {
		// File keys compare by path string, so jspFileName must be spelled like the File that
		// addToFileMap stored: "web/a.jsp" will not find an entry stored under an absolute path.
		IntLineMap lineData = (IntLineMap) mFileNames.get(new File(jspFileName));

		if (lineData != null)
			return (UniversalLineInfo) lineData.get(jspLine);

		return null;
	}

	/**
	 * @see com.m7.wide.appserver.LineMap#lineNumber(java.lang.String, int, com.m7.wide.appserver.LocationCallback)
	 */
	public void lineNumber(String jspFileName, int lineNumber, LocationCallback callback) {
		// Copied into a new list so the fragment helper classes of the same page can be appended
		// and searched too.
		List classes = new ArrayList(mVm.classesByName(mClassName));
		List innerClasses = mVm.classesByName(mClassName + "$JspFragmentHelper");

		classes.addAll(innerClasses);

		if (classes != null && classes.size() > 0) {
			// Holds the Java lines already reported across all types, so a Java line reached from
			// several locations reaches the callback only once.
			Set reportedLines = new HashSet();
			Iterator typeIter = classes.iterator();

			while (typeIter.hasNext()) {
				ReferenceType type = (ReferenceType) typeIter.next();

				try {
					// JDI matches by source name only, so the directory part of jspFileName is
					// dropped here but still used for the record lookup below.
					List locations = type.locationsOfLine("JSP", new File(jspFileName).getName(), lineNumber);
					Iterator iter = locations.iterator();

					while (iter.hasNext()) {
						Location location = (Location) iter.next();
						int jspLine = location.lineNumber("JSP");

						UniversalLineInfo lineInfo = getLineData(jspFileName, jspLine);
						int startJspLine = jspLine;

						if (lineInfo != null && lineNumber == lineInfo.getStartLine())
							startJspLine = lineInfo.getStartLine();
						else
							mLog.debug("LineInfo not found for JspLine " + jspLine);

						Integer javaLine = new Integer(location.lineNumber("Java"));

						if (!reportedLines.contains(javaLine)) {
							reportedLines.add(javaLine);

							// Unlike allJspLines, this passes the Java source path to the
							// callback.
							if (!callback.location(new File(location.sourcePath("Java")), startJspLine, javaLine))
								return;
						}
					}
				} catch (AbsentInformationException e) {
					mLog.debug(e);
				}
			}
		}
	}

	public void jspLine(int javaLine, LocationCallback callback) {
		List classes = mVm.classesByName(mClassName);

		if (classes != null && classes.size() > 0) {
			Iterator typeIter = classes.iterator();

			while (typeIter.hasNext()) {
				ReferenceType type = (ReferenceType) typeIter.next();

				try {
					// The Java line is looked up under mJavaFile as the source path of the Java
					// stratum.
					List locations = type.locationsOfLine("Java", mJavaFile, javaLine);
					Iterator iter = locations.iterator();

					while (iter.hasNext()) {
						Location location = (Location) iter.next();
						int jspLine = location.lineNumber("JSP");

						// JDI gives -1 when a location has no line in the JSP stratum, and such
						// locations are skipped.
						if (jspLine >= 0) {
							File jspFile = new File(location.sourcePath("JSP"));
							// The record is looked up under the JDI JSP source path, and its start
							// line is reported rather than the location's own line.
							UniversalLineInfo lineInfo = getLineData(jspFile.getPath(), jspLine);

							if (lineInfo != null && !callback.location(jspFile, lineInfo.getStartLine(), location.lineNumber("Java")))
								return;
						}
					}
				} catch (AbsentInformationException e) {
					mLog.debug(e);
				}
			}
		}
	}

	/**
	 * Reports the mapped JSP lines for a Java line; when none map, it falls back to the nearest
	 * later Java line that has a location.
	 */
	public void closestJspLine(int javaLine, LocationCallback callback) {
		boolean found = false;

		List classes = mVm.classesByName(mClassName);

		if (classes != null && classes.size() > 0) {
			Iterator typeIter = classes.iterator();

			while (typeIter.hasNext()) {
				ReferenceType type = (ReferenceType) typeIter.next();

				try {
					List locations = type.locationsOfLine("Java", mJavaFile, javaLine);
					Iterator iter = locations.iterator();

					while (iter.hasNext()) {
						Location location = (Location) iter.next();

						int jspLine = location.lineNumber("JSP");

						File jspFile = new File(location.sourcePath("JSP"));

						if (getLineData(jspFile.getPath(), jspLine) != null) {
							if (!callback.location(jspFile, jspLine, location.lineNumber("Java")))
								return;

							// found is not reset per type, so once one type yields an exact match,
							// later types skip the fallback.
							found = true;
						}
					}

					if (!found) {
						// Picks the location whose Java line lies closest after javaLine, ignoring
						// those on or before it. E.g. javaLine 40 with locations at 38, 42 and 45
						// gives deltas -2, 2 and 5 and selects 42.
						int close = Integer.MAX_VALUE;
						List allLocations = type.allLineLocations();
						Location best = null;

						Iterator iter2 = allLocations.iterator();

						while (iter2.hasNext()) {
							Location location = (Location) iter2.next();

							int start = location.lineNumber("Java");
							int delta = (start - javaLine);

							if ((delta > 0) && (delta < close)) {
								best = location;
								close = delta;
							}
						}

						if (best != null) {
							// The fallback reports its location without the record check used
							// above.
							if (!callback.location(new File(best.sourcePath("JSP")), best.lineNumber("JSP"), best.lineNumber("Java")))
								return;
						}
					}
				} catch (AbsentInformationException e) {
					mLog.debug(e);
				}
			}
		}
	}

	/**
	 * Returns the JSP lines a step from lineNumber can end on: first the line findNext gives for
	 * it, then any tag exit line.
	 */
	public int[] getLineExits(String jspFileName, int lineNumber) {
		IntLineMap lineMap = (IntLineMap) mFileNames.get(new File(jspFileName));

		Set exitSet = new HashSet();

		if (lineMap != null) {
			BaseLineInfo lineInfo = (BaseLineInfo) lineMap.get(lineNumber);

			if (lineInfo == null)
				return new int[0];

			// "Tag Exit" holds a JSP line, and -1 means there is no exit.
			Integer exitAttribute = (Integer) lineInfo.getProperty("Tag Exit");

			if (exitAttribute != null) {
				int exitLine = exitAttribute.intValue();

				if (exitLine != -1) {
					Boolean endTag = (Boolean) lineInfo.getProperty("End Custom Tag");

					endTag = endTag != null ? endTag : Boolean.valueOf(false);

					// For an end tag, the exit is the line findNext gives after exitLine, dropped
					// when that is -1 or the current line; otherwise exitLine itself is the exit.
					if (endTag.booleanValue()) {
						int next = lineMap.findNext(exitLine);

						if (next != -1 && next != lineNumber)
							exitSet.add(new Integer(next));
					} else {
						exitSet.add(new Integer(exitLine));
					}
				}
			}

			int i = 0;
			int[] exits;
			int next = lineMap.findNext(lineNumber);

			if (next != -1) {
				i = 1;
				exits = new int[exitSet.size() + 1];
				exits[0] = next;
			} else {
				i = 0;
				exits = new int[exitSet.size()];
			}

			Iterator iter = exitSet.iterator();

			while (iter.hasNext()) {
				Integer exit = (Integer) iter.next();

				exits[i++] = exit.intValue();
			}

			return exits;
		}

		return new int[0];
	}

	/**
	 * @see com.m7.wide.appserver.LineMap#getJavaCodeLines(java.lang.String, int)
	 */
	public int[] getJavaCodeLines(String jspFileName, int lineNumber) {
		List result = new ArrayList();

		IntLineMap lineMap = (IntLineMap) mFileNames.get(new File(jspFileName));

		if (lineMap != null) {
			BaseLineInfo lineInfo = (BaseLineInfo) lineMap.get(lineNumber);

			if (lineInfo == null)
				return new int[0];

			// "Java Code" holds Integer lines, which are unboxed into the returned array; a
			// missing file, record or property gives an empty array.
			List variables = (List) lineInfo.getProperty("Java Code");

			if (variables != null)
				result.addAll(variables);
		}

		int size = result.size();
		int[] codeLines = new int[size];

		for (int i = 0; i < size; i++)
			codeLines[i] = ((Integer) result.get(i)).intValue();

		return codeLines;
	}

	public boolean hasEndTag(String jspFileName, int lineNumber) {
		IntLineMap lineMap = (IntLineMap) mFileNames.get(new File(jspFileName));

		if (lineMap != null) {
			BaseLineInfo lineInfo = (BaseLineInfo) lineMap.get(lineNumber);

			if (lineInfo == null)
				return false;

			Boolean endTagAttribute = (Boolean) lineInfo.getProperty("End Custom Tag");

			// Only a Boolean TRUE under "End Custom Tag" counts, so a missing or false value gives
			// false.
			if (endTagAttribute != null && endTagAttribute.booleanValue())
				return true;
		}

		return false;
	}

	/**
	 * @see com.m7.wide.appserver.LineMap#getJspInvokeMethods(java.lang.String, int)
	 */
	public Collection getJspInvokeMethods(String jspFileName, int lineNumber) {
		// Always returns an empty list.
		return Collections.EMPTY_LIST;
	}

	public Collection getMethodExits(String jspFileName, int lineNumber) {
		// This getter and the two after it copy one record property, "User Type", "Variable" or
		// "Method Trap", into a new HashSet, so duplicates collapse, order is lost and callers may
		// change the result.
		Set result = new HashSet();

		IntLineMap lineMap = (IntLineMap) mFileNames.get(new File(jspFileName));

		if (lineMap != null) {
			BaseLineInfo lineInfo = (BaseLineInfo) lineMap.get(lineNumber);

			if (lineInfo != null) {
				Collection methodFilters = (Collection) lineInfo.getProperty("User Type");

				if (methodFilters != null)
					result.addAll(methodFilters);
			}
		}

		return result;
	}

	public Collection getVariables(String jspFileName, int lineNumber) {
		Set result = new HashSet();

		IntLineMap lineMap = (IntLineMap) mFileNames.get(new File(jspFileName));

		if (lineMap != null) {
			BaseLineInfo lineInfo = (BaseLineInfo) lineMap.get(lineNumber);

			if (lineInfo != null) {
				Collection variables = (Collection) lineInfo.getProperty("Variable");

				if (variables != null)
					result.addAll(variables);
			}
		}

		return result;
	}

	public Collection getMethodTraps(String jspFileName, int lineNumber) {
		Set result = new HashSet();

		IntLineMap lineMap = (IntLineMap) mFileNames.get(new File(jspFileName));

		if (lineMap != null) {
			BaseLineInfo lineInfo = (BaseLineInfo) lineMap.get(lineNumber);

			if (lineInfo != null) {
				Collection methodFilters = (Collection) lineInfo.getProperty("Method Trap");

				if (methodFilters != null)
					result.addAll(methodFilters);
			}
		}

		return result;
	}

	public Collection getLineInfoData() {
		// Returns the live list, so records added later show up in it.
		return mLines;
	}

	public Collection getLineInfoData(String jspFile, int line) {
		IntLineMap lineData = (IntLineMap) mFileNames.get(new File(jspFile));

		if (lineData != null) {
			UniversalLineInfo lineInfo = (UniversalLineInfo) lineData.get(line);

			if (lineInfo != null)
				return Collections.singletonList(lineInfo);
		}

		// Gives null, not an empty collection, when no record exists.
		return null;
	}

	/**
	 * Returns the record for a file and start line, creating the file's table and the record on
	 * first use; later calls return the same record, so attributes from several elements build up
	 * on one line.
	 */
	public UniversalLineInfo addToFileMap(File fileName, int start) {
		IntLineMap lineData = (IntLineMap) mFileNames.get(fileName);

		if (lineData == null) {
			lineData = new IntLineMap();
			mFileNames.put(fileName, lineData);
		}

		UniversalLineInfo info = (UniversalLineInfo) lineData.get(start);

		if (info == null) {
			// The new record is built with start as both arguments and is added to mLines once,
			// when it is created.
			info = new UniversalLineInfo(start, start);

			lineData.put(start, info);
			mLines.add(info);
		}

		return info;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		int n = mLines.size();

		for (int i = 0; i < n; i++)
			buffer.append((BaseLineInfo) mLines.get(i)).append("\n");

		return buffer.toString();
	}

}
