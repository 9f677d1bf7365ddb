/*
 * Builds a map between JSP lines and the lines of the Java source that WebLogic generated for
 * them. buildMap locates the generated file through the debug configuration, reads it once, and
 * scans it with buildLineNumbers for marker comments naming a JSP file and line. It then hands the
 * text and the filled JspLineNumberMap to WebLogicMapBuilder, whose decorated map is the result.
 * The MAP_BUILDER_THROW debug property decides whether a read failure is rethrown rather than
 * giving null, and the same flag is passed on to the builder.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspLineNumberMap;
import com.m7.wide.appserver.LineInfo;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.webapp.WebApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class WebLogicLineMapper implements LineMapper {

    private static Log mLog = LogMgr.getLog("debugger.core");
    /**
     * Shared by all instances and compiled by the first constructor. It matches markers like //[
     * /index.jsp; Line: 12], capturing index.jsp and 12; the file part may not contain the
     * platform path separator.
     */
    private static Pattern mLineCommentPattern;
    private DebugConfiguration mDebugConfig;
    private ServerConfiguration mServerConfig;
    private final boolean mThrowException;

    public WebLogicLineMapper( ServerConfiguration serverConfig, 
                               DebugConfiguration debugConfig ) {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
        if (mLineCommentPattern == null)
            mLineCommentPattern =
                    Pattern.compile("//\\[\\s/([^" + File.pathSeparator + "]+\\.jsp);\\sLine:\\s([0-9]*)\\]");
        // A missing property defaults to false.
        mThrowException = ((Boolean) 
                mDebugConfig.getProperty(
                        "MAP_BUILDER_THROW", 
                        Boolean.FALSE)).booleanValue();
    }

    public LineMap buildMap(String jspFile, String javaFile) {
        URL fileUrl = findFile(jspFile, javaFile);
        if (fileUrl == null) {
            mLog.debug(jspFile + " -> " + javaFile + " not found.");
            return null;
        }
        LineMap result = new JspLineNumberMap(jspFile, fileUrl, new File(javaFile), 
                                          WeblogicJspServices.className(javaFile));
        String javaSource = "";
        try {
            javaSource = new UrlReader(fileUrl).readTextContent();
            // Reading into a string first lets the same text serve both the line scan and the map
            // builder.
            buildLineNumbers(new StringReader(javaSource), (JspLineNumberMap) result);
        }
        catch (IOException e) {
            mLog.debug(e);
            // With MAP_BUILDER_THROW set, the IOException escapes wrapped in a RuntimeException;
            // otherwise no map is returned.
            if(mThrowException)
                throw new RuntimeException(e);
            return null;
        }
        WebLogicMapBuilder builder = new WebLogicMapBuilder( mServerConfig, 
                                                             mDebugConfig, 
                                                             jspFile, 
                                                             UrlUtil.getUrlFile(fileUrl).getPath(), 
                                                             javaSource, 
                                                             (JspLineNumberMap) result );
        builder.decorate(mThrowException);
        return builder.getDecoratedMap();
    }

    private void buildLineNumbers(Reader reader,
                                  JspLineNumberMap result)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        int currentLine = 0;
        int lastLine = 0;
        int increment = 1; // this is the straight line increment number
        int gapIncrement = 0; // this is the increment number when there are gaps in the JSP
        String lastLineString = null;
        String lastFileName = null;
        File lastFile = null;
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            currentLine++;
            Matcher m = mLineCommentPattern.matcher(line);
            if (m.find()) {
                String fileName = m.group(1);
                String lineString = m.group(2);
                if (lastLineString != null) {
                    boolean sameFile = lastFileName.equals(fileName);
                    // The same marker again grows the run by this line plus any unmarked lines
                    // since the previous marker.
                    if (lastLineString.equals(lineString) && sameFile) { // we are real 1-1 mapping
                        increment++;
                        increment += gapIncrement;
                        gapIncrement = 0;
                    }
                    else {// somehow the pair to pair mode broken, need a new element
                        // The finished run is stored and a new one starts at this line; the File
                        // is rebuilt only when the JSP name changed.
                        LineInfo lineInfo = 
                                new LineInfo(lastFile, 
                                             Integer.parseInt(lastLineString),
                                             lastLine, 
                                             increment);
                        result.add(lineInfo);
                        lastLine = currentLine;
                        lastLineString = lineString;
                        lastFileName = fileName;
                        if (!sameFile)
                            lastFile = new File(lastFileName);
                        increment = 1;
                        gapIncrement = 0;
                    }
                }
                else { // the first time we meet
                    lastLine = currentLine;
                    lastLineString = lineString;
                    lastFileName = fileName;
                    lastFile = new File(lastFileName);
                    increment = 1;
                    gapIncrement = 0;
                }
            }
            else { // no JSP info found in the Java file, maybe it is a gap in the JSP
                gapIncrement++;
            }
        }
        // Stores the last open run; a source with no markers adds nothing.
        if (lastLineString != null) {
            result.add(new LineInfo(lastFile,
                    Integer.parseInt(lastLineString),
                    lastLine, increment));
        }
    }

    public WebApp getWebApp() {
        return mDebugConfig.getWebApp();
    }

    /**
     * Delegates to the debug configuration; a null result makes buildMap return null.
     */
    public URL findFile(String jspFile, String javaFile) {
        return mDebugConfig.findFile(jspFile, javaFile);
    }
}
