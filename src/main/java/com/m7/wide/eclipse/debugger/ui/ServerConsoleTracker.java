/*
 * Adds hyperlinks to server console output that point at JSP source lines. init finds the server
 * process named by the console process's SERVER_PROCESS_ID attribute and reads its decorators from
 * the JSP services property SERVER_OUTPUT_DECORATOR. lineAppended then passes each new line to
 * those decorators. If any lookup in init finds nothing, the decorators stay null and every line
 * is ignored.
 */
package com.m7.wide.eclipse.debugger.ui;

import com.m7.wide.appserver.DebuggerElement;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerOutputDecorator;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.ServerProcess;

import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.console.IConsole;
import org.eclipse.debug.ui.console.IConsoleHyperlink;
import org.eclipse.debug.ui.console.IConsoleLineTracker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;

public class ServerConsoleTracker
  implements IConsoleLineTracker
{
  private IConsole mConsole;
  private ServerOutputDecorator[] mDecorators;
  private ServerConfiguration mServerConfig;

  public void init(IConsole console)
  {
    mConsole = console;

    IProcess process = mConsole.getProcess();
    if (null != process) {
      String processId = process.getAttribute(WideDebugger.SERVER_PROCESS_ID);
      if (null != processId)
      {
        ServerProcess serverProcess = ServerProcess.getProcess(processId);
        if (null != serverProcess)
        {
          mServerConfig = serverProcess.getServerConfig();
          JspServices jspServices = mServerConfig
            .getJspServices(serverProcess.getDebugConfig());
          mDecorators = ((ServerOutputDecorator[])jspServices
            .getProperty("SERVER_OUTPUT_DECORATOR"));
        }
      }
    }
  }

  public void lineAppended(IRegion line) {
    if (null == mDecorators) {
      return;
    }
    try {
      int offset = line.getOffset();
      int length = line.getLength();
      // A region outside the console document throws BadLocationException, which ends processing
      // of that line without a link.
      String lineString = mConsole.getDocument().get(offset, length);

      // Only the first decorator that recognizes the line adds a link
      boolean repeatCheck = false;
      int decoratorIndex = -1;
      int nDecorators = mDecorators.length;
      for (int i = 0; (i < nDecorators) && (!repeatCheck); ++i) {
        DebuggerElement elm = mDecorators[i].decorate(lineString);
        if (null != elm)
        {
          repeatCheck = true;
          String jspFilename = (String)elm.getProperty("JSP_FILE", 
            "");
          int jspLineNumber = ((Integer)elm.getProperty(
            "JSP_LINE", new Integer(-1))).intValue();
          // OFFSET is relative to the start of the line. A line at document offset 120 with OFFSET
          // 5 and LENGTH 10 gets a link covering offsets 125 to 134. Missing properties default to
          // an empty file name and -1.
          int linkStartOffset = offset + 
            ((Integer)elm.getProperty("OFFSET", 
            new Integer(-1))).intValue();
          int linkLength = ((Integer)elm.getProperty("LENGTH", 
            new Integer(-1))).intValue();
          IConsoleHyperlink hyperlink = null;
          hyperlink = new JspHyperlink(mConsole, 
            jspFilename, jspLineNumber);

          mConsole.addLink(hyperlink, linkStartOffset, linkLength);
        }
      }
    } catch (BadLocationException localBadLocationException) {
    }
  }

  /**
   * Only the console reference is cleared; the decorators and the server configuration keep their
   * values.
   */
  public void dispose() {
    mConsole = null;
  }
}
