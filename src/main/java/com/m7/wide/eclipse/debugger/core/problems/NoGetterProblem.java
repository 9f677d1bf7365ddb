/*
 * Recognizes an exception whose message names a property that lacks a getter, and returns a
 * formatted problem description. initialize must run first to load the exception name, cause
 * template and regex from an XML element. detect checks the breakpoint's type against the
 * exception and calls getMessage() on the top frame's this object. It requires the regex to match
 * the whole message and, when the regex has exactly one group, fills the cause template through
 * MessageFormat with the property name in capitalized and raw form.
 */
package com.m7.wide.eclipse.debugger.core.problems;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Problem;
import com.m7.wide.eclipse.debugger.core.ProblemDescription;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.w3c.dom.Element;

public class NoGetterProblem extends Problem {

    /**
     * Compiled anew on every detect call and matched with matches(), so it must cover the entire
     * message, not just part of it.
     */
    private String mPattern;
    
    public ProblemDescription detect(IJavaThread thread, IJavaBreakpoint breakpoint) {
        String result = null;
        try {
            if (mException.equals(breakpoint.getTypeName())) {
                IStackFrame topStackFrame = thread.getTopStackFrame();
                if (topStackFrame!=null) {
                    IJavaStackFrame frame = (IJavaStackFrame)topStackFrame.getAdapter(IJavaStackFrame.class);
                    IJavaValue value = frame.getThis().sendMessage("getMessage", "()Ljava/lang/String;", null, thread, false);
                    String message = value.getValueString();
                    Pattern p = Pattern.compile(mPattern);
                    Matcher m = p.matcher(message);
                    if (m.matches()) {
                        int n = m.groupCount();
                        // Example: pattern "No getter for (\\w+)" and message "No getter for name"
                        // give {0}="Name" and {1}="name", so the cause "Add get{0}() for {1}"
                        // yields "Add getName() for name".
                        if(n==1) {
                            // {0} is the capitalized property name, {1} the property name as matched
                            ArrayList groups = new ArrayList(n);
                            String propertyName = m.group(1);
                            // An empty capture leaves no arguments, and MessageFormat then prints
                            // the placeholders {0} and {1} unchanged.
                            if(propertyName.length()>0) {
                                String methodName = Character.toUpperCase(propertyName.charAt(0))+propertyName.substring(1);
                                groups.add(methodName);
                                groups.add(propertyName);
                            }
                            String[] formatGroups = (String[])groups.toArray(new String[groups.size()]);
                            // The cause passes through MessageFormat here, so single quotes in it
                            // act as quoting characters rather than literal apostrophes.
                            result = formatMessage(mException, message != null ? message : "", MessageFormat.format(mCause, formatGroups));
                        }
                        else result = formatMessage(mException, message != null ? message : "", mCause);
                    }
                }
            }
        } catch (CoreException e) {
            // Debug-model failures are logged and detect returns null, the same as no match.
            WideDebugger.log(e);
        }
        if (result != null) return new ProblemDescription(this, result);
        
        return null;
    }

    public void initialize(Element problemElement) {
        mException = propertyFromElement(problemElement, "exception");
        mCause = propertyFromElement(problemElement, "cause");
        if (mCause == null) mCause = "";
        else mCause = mCause.trim();
        mPattern =  propertyFromElement(problemElement, "pattern");
    }
}
