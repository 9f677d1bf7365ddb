/*
 * Rebuilds the output that a suspended Tomcat 5 JSP request has produced so far, by reading object
 * fields and calling methods in the target VM through the JDT debug model. run calls collectData,
 * which scans the frame's variables for "out" and for the page context variable. From these it
 * gathers three parts: redirected text found by the request's remote port, the response socket
 * buffer with its HTTP header stripped, and the text buffered in the chain of JSP writers. The
 * parts are joined in that order and passed to the callback. The volatile valid flag is checked
 * between steps, so clearing it makes later steps return empty strings and skips the callback.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.DebugTarget;
import com.m7.wide.eclipse.debugger.core.JspFrame;
import com.m7.wide.eclipse.debugger.redirect.Redirector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IIndexedValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * Each instance is bound at construction to one JSP frame and one callback.
 */
class Tomcat5CollectorTask implements CollectorTask {

    JspFrame mJspFrame;
    /**
     * volatile so a setValid call on one thread is seen by a collection running on another.
     */
    volatile boolean mValid = true;
    OutputClallback mCallback;
    private Pattern mHeaderPattern;

    Tomcat5CollectorTask(JspFrame jspFrame, OutputClallback callback) {
        mJspFrame = jspFrame;
        mCallback = callback;
        // ^ without MULTILINE anchors at the start of input, and DOTALL lets .* cross line breaks.
        // The pattern matches the status line and headers, the blank line, then a decimal length
        // and CRLF. For "HTTP/1.1 200 OK\r\nA: b\r\n\r\n12\r\nabc", everything before "abc" is
        // matched. Because .* is greedy, the match extends to the last such blank-line-and-digits
        // sequence.
        mHeaderPattern = Pattern.compile("^HTTP.*\\r\\n\\r\\n\\d+\\r\\n", Pattern.DOTALL); //$NON-NLS-1$
    }

    
    public void run() throws DebugException {
        if (isValid())
            collectData(this.mJspFrame);
    }

    /* (non-Javadoc)
     * @see com.m7.wide.eclipse.debugger.ui.views.streams.CollectorTask#isValid()
     */
    public boolean isValid() {
        return mValid;
    }
    
    /* (non-Javadoc)
     * @see com.m7.wide.eclipse.debugger.ui.views.streams.CollectorTask#setValid(boolean)
     */
    public void setValid(boolean valid) {
        mValid = valid;
    }
    
    void collectData(JspFrame jspFrame) throws DebugException {
        IJavaStackFrame originalFrame = jspFrame.getOriginalFrame();
        // Variables can only be read and methods invoked while the frame is suspended and not
        // obsolete; otherwise nothing is collected and the callback is not called.
        if (!originalFrame.isObsolete() && originalFrame.isSuspended()) {
            String socketString = null;
            String outString = null;
            String redirectorString = null;
            //collect data
            IVariable[] variables = originalFrame.getVariables();
            // The page context variable's name comes from the target's JSP services properties and
            // defaults to "pageContext".
            String pageContextVariableName = (String) ((DebugTarget) jspFrame.getDebugTarget()).getJspServices().getProperty("PAGE_CONTEXT_VARIABLE_NAME", "pageContext"); //$NON-NLS-1$ //$NON-NLS-2$
            // When several variables are named "out", the last one wins. getResponseContent never
            // returns null, so only the first page context match is used.
            for (int i = 0; i < variables.length; i++) {
                IVariable variable = variables[i];
                if (variable instanceof IJavaVariable) {
                    // check to obtain what is written to the out writer
                    if ("out".equals(variable.getName())) //$NON-NLS-1$
                        outString = getOutContent(variable);
                    // check to obtain what is inserted into the socket OutputStream
                    else if (socketString == null && pageContextVariableName.equals(variable.getName())) {
                        socketString = getResponseContent(jspFrame, variable);
                        // getVariable throws DebugException when the page context has no request
                        // field, which ends the whole collection.
                        IJavaVariable requestVariable = getVariable("request", (IJavaVariable) variable); //$NON-NLS-1$
                        redirectorString = getRedirectorContent(jspFrame, requestVariable);
                    }
                }
            }
            //get data from remote and process them
            StringBuffer resultBuffer = new StringBuffer();
            // Parts are joined as redirector, socket, out; with "A", "B" and "C" the result is
            // "ABC". A missing part is skipped.
            if (redirectorString != null)
                resultBuffer.append(redirectorString);
            if (socketString != null)
                resultBuffer.append(socketString);
            if (outString != null)
                resultBuffer.append(outString);
            // Checked again because the remote reads above take time and the task may have been
            // invalidated meanwhile.
            if (isValid())
                mCallback.done(jspFrame, resultBuffer.toString());
        }
    }

    private String getRedirectorContent(JspFrame jspFrame, IVariable variable) throws DebugException {
        if (!isValid())
            return ""; //$NON-NLS-1$
        IJavaValue requestValue = (IJavaValue) ((IJavaVariable) variable).getValue();
        // Calls getRemotePort() on the request object in the target VM, on the frame's suspended
        // thread, with ordinary virtual dispatch.
        IJavaValue firstResult = ((IJavaObject) requestValue).sendMessage("getRemotePort", "()I", (IJavaValue[]) null, (IJavaThread) jspFrame.getOriginalFrame().getThread(), false); //$NON-NLS-1$ //$NON-NLS-2$
        String resultString = ""; //$NON-NLS-1$
        if (firstResult != null) {
            // The "()I" signature means the result is a primitive int. That port is the key
            // Redirector uses to find the redirected text.
            int receivePort = ((IJavaPrimitiveValue) firstResult).getIntValue();
            resultString = Redirector.getString((DebugTarget) jspFrame.getDebugTarget(), receivePort);
        }
        return resultString;
    }

    /**
     * Walks the enclosingWriter chain from "out", inserting each writer's buffer at the front.
     * Outer writers' text therefore comes first and out's own buffer comes last. For out → W1 →
     * W2, the loop builds "W2W1", and the final append gives "W2W1out".
     */
    String getOutContent(IVariable outVariable) throws DebugException {
        if (!isValid())
            return ""; //$NON-NLS-1$
        StringBuffer result = new StringBuffer();
        IJavaVariable tempVariable = findVariable("enclosingWriter", (IJavaVariable) outVariable); //$NON-NLS-1$
        // The walk stops when a writer has no enclosingWriter field, or when that field's
        // signature is null.
        while (tempVariable != null && tempVariable.getSignature() != null) {
            result.insert(0, getCbContent(tempVariable));
            tempVariable = findVariable("enclosingWriter", tempVariable); //$NON-NLS-1$
        }
        result.append(getCbContent(outVariable));
        return result.toString();
    }

    /**
     * Returns the first nextChar characters of the writer's cb array. It returns an empty string
     * when the writer is null, cb is not an indexed value, or nextChar is zero or negative. A
     * missing cb or nextChar field throws through getVariable.
     */
    private String getCbContent(IVariable jspWriterVariable) throws DebugException {
        StringBuffer result = new StringBuffer();
        if (jspWriterVariable != null) {
            IJavaVariable nextCharVariable = getVariable("nextChar", (IJavaVariable) jspWriterVariable); //$NON-NLS-1$
            IJavaVariable cbVariable = getVariable("cb", (IJavaVariable) jspWriterVariable); //$NON-NLS-1$
            if (cbVariable.getValue() instanceof IIndexedValue) {
                IIndexedValue ivalue = ((IIndexedValue) cbVariable.getValue());
                if (ivalue != null) {
                    int nextCharValue = ((IJavaPrimitiveValue) nextCharVariable.getValue()).getIntValue();
                    if (nextCharValue > 0) {
                        // Reads elements 0 to nextChar−1 as separate remote values; with nextChar
                        // 3 and cb starting "abcd", the result is "abc".
                        IVariable[] temp = ivalue.getVariables(0, nextCharValue);
                        char[] buffer = new char[temp.length];
                        for (int j = 0; j < temp.length; j++) {
                            IVariable c = temp[j];
                            buffer[j] = ((IJavaPrimitiveValue) c.getValue()).getCharValue();
                        }
                        result.append(buffer);
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Starts from pageContext.response.response. If that object's runtime type is
     * ApplicationHttpResponse, the page context response's jspWriter buffer is kept to append
     * last. The method then unwraps nested "response" fields until one holds a coyoteResponse. It
     * reads that response's socket buffer in the target VM, strips the HTTP header, and appends
     * the response's own output buffer text.
     */
    String getResponseContent(JspFrame jspFrame, IVariable pageContextVariable) throws DebugException {
        if (!isValid())
            return ""; //$NON-NLS-1$
        String socketString = ""; //$NON-NLS-1$
        String httpResponseString = ""; //$NON-NLS-1$
        IJavaVariable pageContextResponse = getVariable("response", (IJavaVariable) pageContextVariable); //$NON-NLS-1$
        IJavaVariable response = getVariable("response", pageContextResponse); //$NON-NLS-1$
        if ("org.apache.catalina.core.ApplicationHttpResponse".equals(response.getValue().getReferenceTypeName())) { //$NON-NLS-1$
            IJavaVariable jspWriter = getVariable("jspWriter", pageContextResponse); //$NON-NLS-1$
            httpResponseString = getCbContent(jspWriter);
        }
        IJavaVariable coyoteResponse;
        // Follows "response" fields one level at a time. If the chain ends with no coyoteResponse
        // found, only the writer text is returned, since socketString is still empty.
        while ((coyoteResponse = findVariable("coyoteResponse", response)) == null) { //$NON-NLS-1$
            response = findVariable("response", response); //$NON-NLS-1$
            if (response == null)
                return socketString + httpResponseString;
        }        
        IJavaVariable outputBuffer = getVariable("outputBuffer", coyoteResponse); //$NON-NLS-1$
        IJavaVariable socketBuffer = getVariable("socketBuffer", outputBuffer); //$NON-NLS-1$
        IJavaValue firstResult = (IJavaValue) socketBuffer.getValue();
        if (firstResult == null)
            return socketString;
        // The socket buffer's contents are read by calling its toString() in the target VM on the
        // frame's thread.
        IJavaValue result = ((IJavaObject) firstResult).sendMessage("toString", "()Ljava/lang/String;", (IJavaValue[]) null, (IJavaThread) jspFrame.getOriginalFrame().getThread(), false); //$NON-NLS-1$ //$NON-NLS-2$
        if (result == null)
            return socketString + httpResponseString;
        socketString = result.getValueString();
        // extract http header from the socket content
        Matcher m = mHeaderPattern.matcher(socketString);
        // When the header pattern does not match, the whole socket text is kept.
        if (m.find())
            socketString = socketString.substring(m.end());
        // Checked again after the remote call, so an invalidated task returns an empty string.
        if (!isValid()) return ""; //$NON-NLS-1$
        // after removing http header, add what has been written with out
        IJavaVariable responseOutputBuffer = getVariable("outputBuffer", response); //$NON-NLS-1$
        IJavaVariable cbVariable = getVariable("cb", responseOutputBuffer); //$NON-NLS-1$
        IJavaValue cbValue = (IJavaValue) cbVariable.getValue();   /// valore di cb della out stream
        if (cbValue == null)
            return socketString + httpResponseString;
        result = ((IJavaObject) cbValue).sendMessage("toString", "()Ljava/lang/String;", (IJavaValue[]) null, (IJavaThread) jspFrame.getOriginalFrame().getThread(), false); //$NON-NLS-1$ //$NON-NLS-2$
        if (result != null)
            socketString = socketString + result.getValueString();
        return socketString + httpResponseString;
    }

    /**
     * Linear search, by name, over the fields of the variable's value; the first match wins.
     * Unlike findVariable, a missing field throws DebugException with status code 120, which
     * aborts the caller.
     */
    IJavaVariable getVariable(String name, IJavaVariable variable) throws DebugException {
        IJavaValue javaValue = (IJavaValue) variable.getValue();
        IVariable[] fields = javaValue.getVariables();
        for (int k = 0; k < fields.length; k++) {
            IVariable temp = fields[k];
            if (temp instanceof IJavaVariable && name.equals(temp.getName()))
                return (IJavaVariable) temp;
        }
        throw new DebugException(new Status(IStatus.ERROR, WideDebugger.getUniqueIdentifier(), 120, "", null)); //$NON-NLS-1$
    }

    /**
     * Same search as getVariable, but it returns null when the field is absent. Callers use this
     * to detect the end of a chain.
     */
    IJavaVariable findVariable(String name, IJavaVariable variable) throws DebugException {
        IJavaValue value = (IJavaValue) variable.getValue();
        IVariable[] fields = value.getVariables();
        for (int k = 0; k < fields.length; k++) {
            IVariable temp = fields[k];
            if (temp instanceof IJavaVariable && name.equals(temp.getName()))
                return (IJavaVariable) temp;
        }
        return null;
    }


}
