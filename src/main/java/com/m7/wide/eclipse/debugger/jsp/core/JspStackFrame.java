/*
 * Represents a suspended JSP location as a debug stack frame that wraps a Java frame, reporting
 * the JSP file and line instead of the generated Java position. Stepping goes through the debugger
 * thread after asking the target's line map manager and breakpoint manager, and each step locks
 * the wrapped thread so steps on one thread cannot overlap. Scope variable contexts are built once
 * per debug target, cached as a target attribute, and re-pointed at whichever frame asks for them.
 * A non-null message marks the frame as an exception stub, which makes all four can-step checks
 * return false.
 */
package com.m7.wide.eclipse.debugger.jsp.core;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.core.CommonJspVariableContext;
import com.m7.wide.eclipse.debugger.core.DebuggerCoreMessages;
import com.m7.wide.eclipse.debugger.core.JavaFrameStub;
import com.m7.wide.eclipse.debugger.core.JspFrame;
import com.m7.wide.eclipse.debugger.core.JspVariableContext;
import com.m7.wide.eclipse.debugger.core.UserJspVariableContext;
import com.sun.jdi.VirtualMachine;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

public class JspStackFrame extends JavaStackFrame implements JspFrame, JavaFrameStub {

    /**
     * Scope codes passed to each CommonJspVariableContext and turned into display text by asText;
     * the values 1 to 4 are the only ones asText accepts.
     */
    public static final int PAGE_SCOPE        = 1;
    public static final int REQUEST_SCOPE     = 2;
    public static final int SESSION_SCOPE     = 3;
    public static final int APPLICATION_SCOPE = 4;
    
    /**
     * JSP position reported by getLineNumber and getSourceName; update replaces both together.
     */
    private int     mJspLine;
    private File    mJspFile; 

    /**
     * Filled lazily from the target-wide cache, so all frames of one target share the same array
     * instance.
     */
    private JspVariableContext[]   mContexts;
    private static Log mLog = LogMgr.getLog("debugger.core");
    /**
     * Null for an ordinary frame; any non-null value turns this frame into an exception stub that
     * refuses stepping.
     */
    private String  mMessage;
    /**
     * Attribute key under which the context array is cached on the JspDebugTarget.
     */
    private static final String JSP_VARIABLE_CONTEXT = "JSP_VARIABLE_CONTEXT";

    public JspStackFrame(IDebugTarget target, DebuggerThread thread, IJavaStackFrame stackFrame, File jspFile, int jspLine) 
       throws DebugException
    {
        super(target,thread,stackFrame);
        mJspFile = jspFile;
        mJspLine = jspLine;

        // The superclass constructor must leave a wrapped Java frame in place; stepping and line
        // mapping read it through getOriginalFrame.
        assert(mOriginalFrame != null);
    }

    /**
     * Two-level cache, first the frame field and then the debug target attribute, so only the
     * first frame of a target to ask creates the contexts and later frames reuse them.
     */
    public JspVariableContext[] getJspContexts() {
        if (mContexts == null) {
            List list = new ArrayList();
            JspDebugTarget debugTarget = (JspDebugTarget) getDebugTarget();
            mContexts = (JspVariableContext[]) debugTarget.getAttribute(JSP_VARIABLE_CONTEXT);
            if (mContexts == null) {
                // The order is fixed: the user context first, then the page, request, session and
                // application scopes.
                list.add(new UserJspVariableContext(debugTarget));
                list.add(new CommonJspVariableContext(debugTarget, PAGE_SCOPE ,asText(PAGE_SCOPE),DebuggerCoreMessages.getString("JspStackFrame.Page_Attributes"))); //$NON-NLS-1$
                list.add(new CommonJspVariableContext(debugTarget, REQUEST_SCOPE,asText(REQUEST_SCOPE),DebuggerCoreMessages.getString("JspStackFrame.Request_Attributes"))); //$NON-NLS-1$
                list.add(new CommonJspVariableContext(debugTarget, SESSION_SCOPE,asText(SESSION_SCOPE),DebuggerCoreMessages.getString("JspStackFrame.Session_Attributes"))); //$NON-NLS-1$
                list.add(new CommonJspVariableContext(debugTarget, APPLICATION_SCOPE,asText(APPLICATION_SCOPE),DebuggerCoreMessages.getString("JspStackFrame.Application_Attributes"))); //$NON-NLS-1$
                mContexts = (JspVariableContext[]) list.toArray(new JspVariableContext[list.size()]);
                // Publishing the array on the target lets frames created after this one skip
                // construction.
                debugTarget.setAttribute(JSP_VARIABLE_CONTEXT,mContexts);
            }
        }
        assert(mContexts != null);

        // Because the contexts are shared, each call re-targets them at this frame; a context
        // points at whichever frame called last.
        for (int i = 0; i < mContexts.length ; ++i) {
            JspVariableContext element = mContexts[i];
            element.updateCurrentJspFrame(this);
        }

        return mContexts;
    }

    /* @see org.eclipse.debug.core.model.IStackFrame#getLineNumber() */
    public int getLineNumber() throws DebugException {
        return mJspLine;
    }

    /* @see org.eclipse.debug.core.model.IStackFrame#getSourceName() */
    public String getSourceName() throws DebugException {
        // Returns the full path rather than only the file name, so two JSPs with the same name in
        // different folders stay distinct.
        return mJspFile.getPath();
    }


    /* @see java.lang.Object#toString() */
    public String toString() {
        String result;
        try {
            result = "JSP Stack Frame (" + getSourceName()+ ":" + getLineNumber() + ") -> " + "(" + super.getSourceName("Java") + ":" + super.getLineNumber("Java") + ")";
        } catch (DebugException e) {
            result = super.toString();
        }
        return result;
    }

    /* @see org.eclipse.debug.core.model.IStep#stepInto() */
    public void stepInto() throws DebugException {
        // Locking on the wrapped thread keeps two step requests on the same thread from
        // interleaving; the guard that follows makes a stub or non-steppable frame a no-op.
        synchronized(getDebuggerThread().getOriginalThread()) {
            if (!canStepInto())
                return;
    
            JspDebugTarget  debugTarget;
            debugTarget = (JspDebugTarget)getDebugTarget();

            JspBreakpointManager breakpointManager;
            breakpointManager = debugTarget.getBreakpointManager();

            try {
                // When the JSP line maps to Java code at the current generated line, the thread
                // steps directly with the flag set; otherwise step-into breakpoints are planted
                // for the JSP line first and the thread steps with the flag cleared.
                if (debugTarget.getJspLineMapManager().isCodeLine(mJspFile.getPath(),mJspLine,getOriginalFrame().getLineNumber())) {
                    getDebuggerThread().stepInto(this,true);
                } else {
                    breakpointManager.installStepIntoBreakpoints(this,mJspLine);
                    getDebuggerThread().stepInto(this,false);
                }
            } catch(CoreException e) {
            	mLog.debug("Step Into failed",e);
            } catch(Exception e) {
                CorePlugin.getLevelLog().logInfo(CorePlugin.createErrorStatus("Step Into failed",e));
            }
        }
    }

    /* @see org.eclipse.debug.core.model.IStep#stepOver() */
    public void stepOver() throws DebugException {
        synchronized(getDebuggerThread().getOriginalThread()) {
            if (!canStepOver())
                return;

            JspDebugTarget  debugTarget;
            debugTarget = (JspDebugTarget)getDebugTarget();

            JspBreakpointManager breakpointManager;
            breakpointManager = debugTarget.getBreakpointManager();

            VirtualMachine vm;
            // The VM comes from the debug configuration; setDefaultStratum changes the default for
            // the whole VM, not just this thread.
            vm = (VirtualMachine)(debugTarget.getDebugConfig().getProperty("VIRTUAL_MACHINE"));

            try {

                /*
                 * Use the "JSP" stratum while the method traps are
                 * installed and the step runs; "Java" is restored afterwards.
                */
                vm.setDefaultStratum("JSP");
                
                breakpointManager.installMethodTraps(this,mJspLine);

                getDebuggerThread().stepOver(this, true);
            } catch(CoreException e) {
            	mLog.debug("Step Over failed",e);
            } catch(Exception e) {
                CorePlugin.getLevelLog().logInfo(CorePlugin.createErrorStatus("Step Over failed",e));
            } finally {
                // Runs even when installing traps or stepping throws, so no exit path leaves the
                // VM on the JSP stratum.
                vm.setDefaultStratum("Java");
            }
        }        
    }

    /* @see org.eclipse.debug.core.model.IStep#stepReturn() */
    public void stepReturn() throws DebugException {
        synchronized(getDebuggerThread().getOriginalThread()) {
            if (!canStepReturn())
                return;
            JspDebugTarget debugTarget;
            debugTarget = (JspDebugTarget)getDebugTarget();
            try {
                // Passes the same code-line test that stepInto uses, but installs no extra
                // breakpoints before stepping out.
                getDebuggerThread().stepReturn(this,
                                               debugTarget.getJspLineMapManager().isCodeLine(mJspFile.getPath(),mJspLine,getOriginalFrame().getLineNumber()));
            } catch(CoreException e) {
            	mLog.debug("Step Return failed",e);
            } catch(Exception e) {
                CorePlugin.getLevelLog().logInfo(CorePlugin.createErrorStatus("Step Return failed",e));
            }
        }
    }
    
    /* @see org.eclipse.debug.core.model.IDebugElement#getModelIdentifier() */
    public String getModelIdentifier() {
        return WideDebugModel.getModelIdentifier();
    }
    
    public String getLabel() {
        return MessageFormat.format(DebuggerCoreMessages.getString("JspStackFrame.JspStackFrame.label"), new String[] { mJspFile.getPath(), Integer.toString(mJspLine) }); //$NON-NLS-1$
    }

    /**
     * Calls getJspContexts, so it also builds the cache and re-points the shared contexts at this
     * frame as a side effect.
     */
    public boolean hasJspContexts() {
        return getJspContexts().length > 0;
    }
    
    /**
     * Re-points this frame object at a new Java frame and JSP position in place; the new Java
     * frame must be on the same thread as the one it replaces.
     */
    protected void update(IJavaStackFrame javaFrame,File file,int jspLineNumber) {
        assert(javaFrame.getThread().equals(this.getOriginalFrame().getThread()));
        assert(javaFrame != null);

        mOriginalFrame = javaFrame;
        mJspFile = file;
        mJspLine = jspLineNumber;
        
        // Caches the generated Java file and line read through the Java stratum. If reading fails,
        // the line becomes -1, while the file keeps its earlier value when the first call threw or
        // the new value when only the second did.
        try {
            mOriginalJavaFile = javaFrame.getSourceName("Java");
            mOriginalLineNumber = javaFrame.getLineNumber("Java");
        } catch(DebugException e) {
            mOriginalLineNumber = -1;
            mLog.debug(e);
        }
    }

    /**
     * An unknown scope code trips the assertion; with assertions off it yields an empty string.
     */
    private String asText(int scope) {
        String text = ""; //$NON-NLS-1$
        switch(scope) {
            case PAGE_SCOPE:
                text = DebuggerCoreMessages.getString("JspStackFrame.Page");//$NON-NLS-1$
                break;
            case REQUEST_SCOPE:
                text = DebuggerCoreMessages.getString("JspStackFrame.Request");//$NON-NLS-1$
                break;
            case SESSION_SCOPE:
                text = DebuggerCoreMessages.getString("JspStackFrame.Session");//$NON-NLS-1$
                break;
            case APPLICATION_SCOPE:
                text = DebuggerCoreMessages.getString("JspStackFrame.Application");//$NON-NLS-1$
                break;
            default:
                assert(false);
        }
        return text;
    }
    
    /**
     * @return Returns the message.
     */
    public String getMessage() {
        return mMessage;
    }
    /**
     * @param message The message to set.
     */
    public void setMessage(String message) {
        mMessage = message;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.debug.core.model.IStep#canStepInto()
     */
    public boolean canStepInto() {
        // Each can-step check rejects exception stubs before deferring to the Java frame's own
        // rules, and the step methods above use these checks as their guard.
        return !isExceptionStub() && super.canStepInto();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.debug.core.model.IStep#canStepOver()
     */
    public boolean canStepOver() {
        return !isExceptionStub() && super.canStepOver();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.debug.core.model.IStep#canStepReturn()
     */
    public boolean canStepReturn() {
        return !isExceptionStub() && super.canStepReturn();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jdt.debug.core.IJavaStepFilters#canStepWithFilters()
     */
    public boolean canStepWithFilters() {
        return !isExceptionStub() && super.canStepWithFilters();
    }

    /**
     * If it is an Exception, we do not allow stepping
     * @return true if it is an ExceptionStub
     */
    private boolean isExceptionStub () {
        return mMessage != null;
    }
}
