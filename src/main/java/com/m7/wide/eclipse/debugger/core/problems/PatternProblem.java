/*
 * Matches an exception's message against a configured regex and returns a problem description. The
 * cause template is filled with the text of every capture group through MessageFormat. initialize
 * must run first to load the exception name, cause and pattern from an XML element. detect checks
 * the breakpoint's type against the exception, calls getMessage() on the top frame's this object,
 * and requires the regex to match the whole message.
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

public class PatternProblem extends Problem {

    /**
     * Compiled anew on every detect call and applied with matches(), so it must match the entire
     * message.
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
                        if(n>0) {
                            ArrayList groups = new ArrayList(n);
                            // Group i becomes argument {i-1}; pattern "Bean (\\w+) has no (\\w+)"
                            // on "Bean user has no id" gives {0}="user" and {1}="id".
                            for(int i=1; i<=n; i++) {
                                // A group that did not take part in the match yields null, which
                                // MessageFormat prints as "null".
                                groups.add(m.group(i));
                            }
                            String[] formatGroups = (String[])groups.toArray(new String[groups.size()]);
                            result = formatMessage(mException, message != null ? message : "", MessageFormat.format(mCause, formatGroups));
                        }
                        else result = formatMessage(mException, message != null ? message : "", mCause);
                    }
                }
            }
        } catch (CoreException e) {
            WideDebugger.log(e);
        }
        if (result != null) return new ProblemDescription(this, result);
        
        return null;
    }

    public void initialize(Element problemElement) {
        mException = propertyFromElement(problemElement, "exception");
        mCause = propertyFromElement(problemElement, "cause");
        // A missing cause becomes empty so formatMessage never receives null; a present one is
        // trimmed.
        if (mCause == null) mCause = "";
        else mCause = mCause.trim();
        mPattern =  propertyFromElement(problemElement, "pattern");
    }

}
