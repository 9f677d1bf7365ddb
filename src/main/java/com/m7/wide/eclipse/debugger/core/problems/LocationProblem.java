/*
 * Recognizes a configured exception raised from a configured location and returns a formatted
 * problem description. initialize must run first to load the exception name, cause and location
 * from an XML element. detect then checks that the breakpoint's type is that exception and finds
 * the nearest frame below the top that is not declared in the exception class. It compares that
 * frame's "Type.method" against the location and asks the top frame's this object for
 * getMessage().
 */
package com.m7.wide.eclipse.debugger.core.problems;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Problem;
import com.m7.wide.eclipse.debugger.core.ProblemDescription;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.w3c.dom.Element;

public class LocationProblem extends Problem {

    /**
     * Matched by prefix; a location "com.x.Foo.bar(int)" matches a frame whose type and method
     * give "com.x.Foo.bar".
     */
    private String mLocation;

    public ProblemDescription detect(IJavaThread thread, IJavaBreakpoint breakpoint) {
        String result = null;
        try {
            if (mException.equals(breakpoint.getTypeName())) {
                IStackFrame topStackFrame = thread.getTopStackFrame();
                if (topStackFrame!=null) {
                    IJavaStackFrame topFrame = (IJavaStackFrame)topStackFrame.getAdapter(IJavaStackFrame.class);
                    IJavaStackFrame frame = null;
                    IStackFrame[] stackFrames = thread.getStackFrames();
                    if (stackFrames!=null) {
                        // first frame below the top that is not inside the exception class itself
                        for (int i = 1, n = stackFrames.length; i < n; i++) {
                            IJavaStackFrame currentFrame = (IJavaStackFrame) stackFrames[i].getAdapter(IJavaStackFrame.class);
                            if (!mException.equals(currentFrame.getDeclaringTypeName())) {
                                frame = currentFrame;
                                break;
                            }
                        }
                    }
                    // With a single-frame stack, or when every lower frame belongs to the
                    // exception class, frame stays null and nothing is reported.
                    if (frame!=null) {
                        // Invokes getMessage() in the suspended thread as a normal virtual call;
                        // the last argument false means no super send.
                        IJavaValue value = topFrame.getThis().sendMessage("getMessage", "()Ljava/lang/String;", null, thread, false);
                        String frameLocation = frame.getDeclaringTypeName()+"."+frame.getMethodName();
                        String message = value.getValueString();
                        if (mLocation.startsWith(frameLocation)) result = formatMessage(mException, message != null ? message : "", mCause);
                    }
                }
            }
        } catch (CoreException e) {
            // Any debug-model failure is logged and detect returns null, the same as no match.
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
        mLocation =  propertyFromElement(problemElement, "location");
    }

}
