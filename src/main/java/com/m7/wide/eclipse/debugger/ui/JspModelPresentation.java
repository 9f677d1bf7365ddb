/*
 * Supplies the labels, images and editor inputs that the JSP debugger shows for its debug
 * elements. JSP breakpoints, markers, variables, variable contexts and inspect expressions are
 * handled here. Java frames, threads and debug targets are adapted to their JDT interfaces and
 * passed to a delegate JDT presentation. The constructor resolves that delegate once, from the
 * Debug view or else from the debug UI extension registry. Attributes set on this presentation
 * reach the delegate and are also kept in a map that the boolean preference queries read.
 */
package com.m7.wide.eclipse.debugger.ui;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.BaseDebugElement;
import com.m7.wide.eclipse.debugger.core.DebugTarget;
import com.m7.wide.eclipse.debugger.core.DebuggerJavaThread;
import com.m7.wide.eclipse.debugger.core.JavaFrame;
import com.m7.wide.eclipse.debugger.core.JavaFrameStub;
import com.m7.wide.eclipse.debugger.core.JspBreakpoint;
import com.m7.wide.eclipse.debugger.core.JspLineBreakpoint;
import com.m7.wide.eclipse.debugger.core.JspVariable;
import com.m7.wide.eclipse.debugger.core.JspVariableContext;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.internal.ui.ImageDescriptorRegistry;
import org.eclipse.debug.internal.ui.LazyModelPresentation;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.ui.JavaElementImageDescriptor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * Model presentation provided by JSP plugin to the JSP debugger. This presentation
 * is used for all JSP specific model elements as well as java elements and breakpoints.
 */
public class JspModelPresentation extends LabelProvider implements IDebugModelPresentation {

	/**
	 * Set once in the constructor; label, image, detail, editor-id and attribute calls all go
	 * through it.
	 */
	protected IDebugModelPresentation mDelegatingModelPresentation;
	/**
	 * Holds only attributes given non-null values, keyed by id; getBoolean reads them and treats a
	 * missing key as false.
	 */
	protected Map mAttributes= new HashMap(3);
	/**
	 * The size passed to every JavaElementImageDescriptor that getImage builds for variables,
	 * contexts and inspect expressions.
	 */
	static final Point BIG_SIZE = new Point(22, 16);
	
	/**
	 * Stays null until the first call to getDebugImageRegistry fills it.
	 */
	private ImageDescriptorRegistry mDebugImageRegistry;
	
	// suffix stripped from thread labels returned by the delegate
	private final static String GLOBAL_MARKER_TEXT= " (exit of method null in null))"; //$NON-NLS-1$

	public JspModelPresentation() {
		super();
		// The delegate is resolved once. On the display thread getModelPresentation asks the
		// Debug view first.
		mDelegatingModelPresentation = getModelPresentation(JDIDebugModel.getPluginIdentifier());
	}
	
	/**
	 * @see IDebugModelPresentation#setAttribute(String, Object)
	 */
	public void setAttribute(String id, Object value) {
		// The delegate is told first, so it sees null values too; a null returns early and leaves
		// any earlier entry for the id in mAttributes unchanged.
		mDelegatingModelPresentation.setAttribute(id, value);
		if (value == null) {
			return;
		}
		mAttributes.put(id, value);
	}
	
	/**
	 * @see IDebugModelPresentation#computeDetail(IValue, IValueDetailListener)
	 */
	public void computeDetail(final IValue value, final IValueDetailListener listener) {
		mDelegatingModelPresentation.computeDetail(value, listener);
	}
	
	/**
	 * @see IDebugModelPresentation#getEditorInput(Object)
	 */
	public IEditorInput getEditorInput(Object item) {
		// A marker is swapped for its registered breakpoint; with none registered the item becomes
		// null and falls through to the delegate.
		if (item instanceof IMarker) {
			item = getBreakpoint((IMarker)item);
		}
		if (item instanceof JspBreakpoint) {
			JspBreakpoint breakpoint = (JspBreakpoint)item;
			IResource resource = breakpoint.getMarker().getResource();
			// The cast requires the breakpoint's marker to sit on a file, not a folder or project.
			return new FileEditorInput((IFile)resource);
		}

		// Markers of non-JSP breakpoints, Java elements and all other items are resolved by the
		// JDT delegate.
		return mDelegatingModelPresentation.getEditorInput(item);
	}
	
	/**
	 * @see IDebugModelPresentation#getEditorId(IEditorInput, Object)
	 */
	public String getEditorId(IEditorInput input, Object elt) {		
		return mDelegatingModelPresentation.getEditorId(input, elt);
	}
	
	/**
	 * @see IDebugModelPresentation#getText(Object)
	 */
	public String getText(Object item) {
		// Stays null if a CoreException is logged or the final fallback gives no text.
		String text = null;
		
		try {
			if (item instanceof IMarker) {
				IBreakpoint breakpoint = getBreakpoint((IMarker)item);
				if (breakpoint != null) 
					text = getBreakpointText(breakpoint);
				// The marker branch returns here, so the JavaFrameStub suffix below is never added
				// to marker text.
				return text;
			} else if (item instanceof IBreakpoint) {
				IBreakpoint breakpoint = (IBreakpoint) item;
				text = getBreakpointText(breakpoint);
			} else if (item instanceof JspVariable) {
				JspVariable variable = (JspVariable) item;
				text = getVariableText(variable);
			} else if (item instanceof DebuggerJavaThread) {
				text = getDebuggerThreadText((DebuggerJavaThread) item);
			} else if (item instanceof BaseDebugElement) {
				// An element's own label wins; only a null label falls back to the delegate text.
				text = ((BaseDebugElement) item).getLabel();
				if (text == null) {
					text = getJavaText(item);
				}
			} else {
				text = getJavaText(item);
			}
			// Runs after the other branches, so a stub labelled "frame" with message "m" shows
			// "frame (m)"; an empty message adds nothing.
			if (item instanceof JavaFrameStub) {
				String msg = ((JavaFrameStub)item).getMessage();
				if (msg != null && msg.length() > 0) {
					text += " (" + msg + ")";
				}
			}
		} catch (CoreException e) {
			WideDebugger.log(e);
		}
		
		return text;
	}

	/**
	 * Labels a thread by its JDT label, replacing the delegate's breakpoint note with the line and
	 * file of a JSP line breakpoint when the thread stopped at one.
	 */
	protected String getDebuggerThreadText(DebuggerJavaThread item) {
		String jspBreakpointText = null;
		IBreakpoint[] breakpoints = ((DebuggerJavaThread) item).getBreakpoints();
		for (int i = 0; i < breakpoints.length; i++) {
			IBreakpoint breakpoint = breakpoints[i];
			if (breakpoint instanceof JspLineBreakpoint) {
				JspLineBreakpoint jsp = (JspLineBreakpoint) breakpoint;
				try {
					// Each JSP line breakpoint overwrites the text, so the last one in the array
					// wins; if one fails, the text from an earlier one is kept.
					jspBreakpointText = MessageFormat.format(DebuggerMessages.getString("JspModelPresentation.ThreadText"), new String[] {Integer.toString(jsp.getLineNumber()), jsp.getFileName()}); //$NON-NLS-1$
				} catch (CoreException e) {
					WideDebugger.log(e);
				}
			}
		}
		
		((DebuggerJavaThread) item).setShowJspBreakpoints(false);
		// JSP breakpoint display is switched off only around the delegate call, and the finally
		// block restores it even if getJavaText throws.
		try {
			String delegateText = getJavaText(item);
			if (jspBreakpointText != null) {
				// For a delegate label "Thread [t] (Suspended (breakpoint at ...))" everything
				// from the marker on is cut, keeping "Thread [t] ", and the JSP text follows;
				// without the marker the whole label is kept.
				int index = delegateText.indexOf("(Suspended (breakpoint"); //$NON-NLS-1$
				if (index != -1) {
					delegateText = delegateText.substring(0,index);
				}
				
				return delegateText + jspBreakpointText;
			}
			return delegateText;
		} finally {
			((DebuggerJavaThread) item).setShowJspBreakpoints(true);
		}
	}

	
	/**
	 * Return the text from the delegate
	 */
	protected String getJavaText(Object item) {
		// Stays null for non-adaptable items and for adaptables that are not frames, threads or
		// targets.
		String text = null;
		if (item instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable) item;
			// Each element is first adapted to the JDT interface the delegate labels, then passed
			// on.
			if (item instanceof JavaFrame) {
				IJavaStackFrame frame = (IJavaStackFrame)adaptable.getAdapter(IJavaStackFrame.class);
				text = mDelegatingModelPresentation.getText(frame);
			} else if (item instanceof DebuggerJavaThread) {
				IJavaThread thread = (IJavaThread)adaptable.getAdapter(IJavaThread.class);
				text = mDelegatingModelPresentation.getText(thread);
				// "Thread [t] (Suspended (exit of method null in null))" becomes "Thread [t]
				// (Suspended)": the suffix goes and one closing parenthesis is put back.
				if (text != null && text.endsWith(GLOBAL_MARKER_TEXT)) {
					text = text.substring(0, text.length()-GLOBAL_MARKER_TEXT.length()) + ")"; //$NON-NLS-1$
				}
			} else if (item instanceof DebugTarget) {
				IJavaDebugTarget target = (IJavaDebugTarget)adaptable.getAdapter(IJavaDebugTarget.class);
				text = mDelegatingModelPresentation.getText(target);
				DebugConfiguration config = ((DebugTarget)item).getDebugConfig();
				String connector = (String)config.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR");
				boolean isAttach = connector == "SOCKET_ATTACH_CONNECTOR";
			}
		}
		return text;
	}
	
	/**
	 * Builds the label shown for a JSP variable.
	 */
	protected String getVariableText(JspVariable var) {		
		String name = DebuggerMessages.getString("JspModelPresentation<unknown_name>_1"); //$NON-NLS-1$
		name = var.getLabel();
		boolean qualifiedName = isShowVariableTypeNames();
		// A space in the label splits a type part from the name; -1 means the label is a bare
		// name.
		int index= name.lastIndexOf(' ');
		StringBuffer buf= new StringBuffer();
		String refTypeName = DebuggerMessages.getString("JspModelPresentation<unknown_type>_2"); //$NON-NLS-1$
		refTypeName = var.getReferenceTypeName();
		// Only a bare name gets its reference type shortened: with type names on and qualified
		// names off, label "count" and type "java.lang.Integer" give "Integer count".
		if (qualifiedName && index == -1) {
			refTypeName = getQualifiedName(refTypeName);
		}
		if (qualifiedName) {
			buf.append(refTypeName);
			buf.append(' ');
		}
		// With type names off, "int count" is cut to "count"; with them on, the whole label
		// follows the type.
		if (index != -1 && !qualifiedName) {
			name= name.substring(index + 1);
		}
		buf.append(name);
		String valueStr = DebuggerMessages.getString("JspModelPresentation<unknown_value>_3"); //$NON-NLS-1$

		IJavaValue value = (IJavaValue) var.getValue();
		// With no value the label ends at the name; an empty value text also adds nothing, while
		// "5" gives "Integer count= 5".
		if (value != null) {
			valueStr= mDelegatingModelPresentation.getText(value);
			if (valueStr.length() != 0) {
				buf.append("= "); //$NON-NLS-1$
				buf.append(valueStr);
			}
		}
		// A non-null comment always goes last, after one space.
		String annotation = var.getComment();
		if (annotation != null) {
			buf.append(' ');
			buf.append(annotation);
		}
		return buf.toString();
	}
	
	/**
	 * Returns the name unchanged if qualified names are shown,
	 * otherwise the name without its package.
	 */
	protected String getQualifiedName(String originalName) {
		// With qualified names off, "java.lang.String" becomes "String"; a name with no dot comes
		// back unchanged either way.
		if (!isShowQualifiedNames()) {
			int index = originalName.lastIndexOf('.');
			if (index >= 0) {
				return originalName.substring(index + 1);
			}
		}
		return originalName;
	}
	
	/**
	 * Query the qualified names preference.
	 */
	protected boolean isShowQualifiedNames() {
		return getBoolean("DISPLAY_QUALIFIED_NAMES");
	}
	
	/**
	 * Query the show type names preference.
	 */
	protected boolean isShowVariableTypeNames() {
		return getBoolean(WideDebugger.DISPLAY_VARIABLE_TYPE_NAMES);
	}
	
	protected boolean isShowHexValues() {
		return getBoolean("SHOW_HEX_VALUES");
	}	
	
	protected boolean isShowCharValues() {
		return getBoolean("SHOW_CHAR_VALUES");
	}	
	
	protected boolean isShowUnsignedValues() {		
		return getBoolean("SHOW_UNSIGNED_VALUES");
	}
	
	/**
	 * Query attribute (of type boolean) from the attributes registry
	 */
	private boolean getBoolean(String key) {
		// An unset key reads as false; a value that is not a Boolean throws ClassCastException.
		Boolean valueObj = (Boolean)mAttributes.get(key);
		boolean value = false;
		if (valueObj == null) {
			value = false;
		} else {
			value = valueObj.booleanValue();
		}		
		return value;
	}
	
	/**
	 * Returns null when the marker belongs to no registered breakpoint.
	 */
	protected IBreakpoint getBreakpoint(IMarker item) {
		return DebugPlugin.getDefault().getBreakpointManager().getBreakpoint(item);
	}

	/**
	 * @return The string to display in the Debug view for a breakpoint
	 */
	protected String getBreakpointText(IBreakpoint breakpoint) throws CoreException {
		// Non-JSP-line breakpoints get an empty string, not null, so getText still returns text
		// for them.
		if (breakpoint instanceof JspLineBreakpoint) 
			return getLineBreakpointText((JspLineBreakpoint) breakpoint);
		else 
			return "";
	}
	
	/**
	 * Returns a label for a breakpoint
	 */
	private String getLineBreakpointText(JspLineBreakpoint breakpoint) throws CoreException {
		StringBuffer label =new StringBuffer();
		
		//add source path
		String sourcePath = breakpoint.getSourcePath();
		// Drops a single leading slash or backslash, e.g. "/web/index.jsp" becomes
		// "web/index.jsp".
		if (sourcePath != null && (sourcePath.startsWith("/") || sourcePath.startsWith("\\"))) {
			sourcePath = sourcePath.substring(1);
		}
		label.append(sourcePath);
		
		// append line number
		appendLineNumber(breakpoint, label);

		return label.toString();
	}

	protected StringBuffer appendLineNumber(JspLineBreakpoint breakpoint, StringBuffer label) throws CoreException {
		int lineNumber = breakpoint.getLineNumber();
		// Only positive lines add the bracketed localized word and number, e.g. 12 gives " [<word>
		// 12]"; zero or less leaves the label unchanged.
		if (lineNumber > 0) {
			label.append(" [");
			label.append(DebuggerMessages.getString("JspDebuggerModelPresentation.line"));
			label.append(' ');
			label.append(lineNumber);
			label.append(']');
		}
		return label;
	}
	
	protected StringBuffer appendHitCount(JspBreakpoint breakpoint, StringBuffer label) throws CoreException {
		int hitCount = breakpoint.getHitCount();
		// A hit count of zero or less adds nothing; otherwise the same bracketed form as the line
		// number is used.
		if (hitCount > 0) {
			label.append(" [");
			label.append(DebuggerMessages.getString("JspDebuggerModelPresentation.hit_count"));
			label.append(' ');
			label.append(hitCount);
			label.append(']');
		}
		return label;
	}	

	protected void appendSuspendPolicy(JspBreakpoint breakpoint, StringBuffer buf) throws CoreException {
		// 1: suspend the whole VM
		if (breakpoint.getSuspendPolicy() == 1) {
			buf.append(' ');
			buf.append(DebuggerMessages.getString("JspDebuggerModelPresentation.Suspend_VM"));//$NON-NLS-1$
		}
	}
	
	protected void appendThreadFilter(JspBreakpoint breakpoint, StringBuffer buf) throws CoreException {
		// Any thread filter at all adds the single localized marker, whatever the number of
		// filters.
		if (breakpoint.getThreadFilters().length != 0) {
			buf.append(' ');
			buf.append(DebuggerMessages.getString("JspDebuggerModelPresentation.thread_filtered"));
		}
	}	

	protected void appendConditional(JspLineBreakpoint breakpoint, StringBuffer buf) throws CoreException {
		// The marker needs both an enabled condition and a non-null condition string.
		if (breakpoint.isConditionEnabled() && breakpoint.getCondition() != null) {
			buf.append(' ');
			buf.append(DebuggerMessages.getString("JspDebuggerModelPresentation.[conditional]_2")); 
		}
	}
	
	protected void appendInstanceFilter(JspBreakpoint breakpoint, StringBuffer buf) throws CoreException {
		// Adds one formatted entry per instance filter, skipping filters whose value string is
		// null.
		IJavaObject[] instances = breakpoint.getInstanceFilters();
		for (int i = 0; i < instances.length; i++) {
			String instText = instances[i].getValueString();
			if (instText != null) {
				buf.append(' ');
				buf.append(MessageFormat.format(DebuggerMessages.getString("JspDebuggerModelPresentation.instance_1"), new String[] {instText})); 
			}
		}
	}

	/**
	 * Picks an image by item type; a CoreException is logged and null is returned.
	 */
	public Image getImage(Object item) {
		Image image = null;
		
		try {
			if (item instanceof IMarker) {
				IMarker marker = (IMarker)item;
				// the marker may have no registered breakpoint
				IBreakpoint breakpoint = getBreakpoint(marker);
				// A registered JSP breakpoint gets its state-based image; an unregistered marker
				// of the JSP line breakpoint type still gets the default breakpoint image.
				if (breakpoint != null && breakpoint instanceof JspBreakpoint) {
					image= getBreakpointImage((JspBreakpoint)breakpoint);
				} else if (MarkerUtilities.isMarkerType(marker, "com.m7.nitrox.debugger.jspLineBreakpointMarker")) {
					image = getBreakpointImage(marker);
				}
			} else if (item instanceof JspBreakpoint) {
				image = getBreakpointImage((JspBreakpoint) item);
			} else if (item instanceof JspVariableContext) {
				// A context without its own descriptor falls back to a shared JDT method image;
				// both paths are wrapped without adornments at BIG_SIZE before the registry
				// supplies the Image.
				ImageDescriptor imageDesc = ((JspVariableContext)item).getImageDescriptor();
				if (imageDesc == null) {
					imageDesc = JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.methpro_obj.gif");
				}
				int adornmentFlags= 0;
				imageDesc = new JavaElementImageDescriptor(imageDesc, adornmentFlags, BIG_SIZE);  
				image = getDebugImageRegistry().get(imageDesc);
			} else if (item instanceof JspVariable) {
				ImageDescriptor imageDesc = JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.methpub_obj.gif");
				int adornmentFlags= 0;
				imageDesc = new JavaElementImageDescriptor(imageDesc, adornmentFlags, BIG_SIZE);  
				image = getDebugImageRegistry().get(imageDesc);								
			} 
			else if( item instanceof JspInspectExpression)
			{
				ImageDescriptor imageDesc=JspDebuggerImages.DESC_OBJ_JAVA_INSPECT_EXPRESSION;
				int adornmentFlags=0;
				imageDesc = new JavaElementImageDescriptor(imageDesc, adornmentFlags, BIG_SIZE);
				image=getDebugImageRegistry().get(imageDesc);
				
			} else {
				// Elements of other types get the delegate's image through getJavaImage.
				image = getJavaImage(item);
			}
		} catch (CoreException e) {
			WideDebugger.log(e);
		}
		
		return image;
	}

	/**
	 * Return the image from the delegate
	 */
	protected Image getJavaImage(Object item) {
		// Stays null for non-adaptable items and for types other than frame, thread and target.
		Image img = null;
		if (item instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable)item;
			
			if (item instanceof JavaFrame) {
				IJavaStackFrame frame = (IJavaStackFrame)adaptable.getAdapter(IJavaStackFrame.class);
				img = mDelegatingModelPresentation.getImage(frame);
			} else if (item instanceof DebuggerJavaThread) {
				IJavaThread thread = (IJavaThread)adaptable.getAdapter(IJavaThread.class);
				img = mDelegatingModelPresentation.getImage(thread);
			} else if (item instanceof DebugTarget) {
				IJavaDebugTarget target = (IJavaDebugTarget)adaptable.getAdapter(IJavaDebugTarget.class);
				img = mDelegatingModelPresentation.getImage(target);
			}
		}
		return img;
	}
	
	private Image getBreakpointImage(JspBreakpoint breakpoint) throws CoreException {
		// The enabled state chooses the base image, and the flags from
		// computeBreakpointAdornmentFlags are added to the descriptor.
		int imageFlags = computeBreakpointAdornmentFlags(breakpoint);
		JspImageDescriptor descriptor = null;
		if (breakpoint.isEnabled()) {
			descriptor = new JspImageDescriptor(DebugUITools.getImageDescriptor("IMG_OBJS_BREAKPOINT"), imageFlags);
		} else {
			descriptor = new JspImageDescriptor(DebugUITools.getImageDescriptor("IMG_OBJS_BREAKPOINT_DISABLED"), imageFlags);
		}
		return getDebugImageRegistry().get(descriptor);
	}
	
	private Image getBreakpointImage(IMarker breakpointMarker) throws CoreException {
		// The caller reaches this only when the marker has no JspBreakpoint, so a fixed flag value
		// is used instead of breakpoint state.
		int imageFlags = 32;
		JspImageDescriptor descriptor = new JspImageDescriptor(DebugUITools.getImageDescriptor("IMG_OBJS_BREAKPOINT"), imageFlags);
		return getDebugImageRegistry().get(descriptor);
	}

	protected ImageDescriptorRegistry getDebugImageRegistry() {
		// Fetched on first use and reused on later calls.
		if (mDebugImageRegistry == null) {
			mDebugImageRegistry = JspDebugUiManager.getImageDescriptorRegistry();
		}
		return mDebugImageRegistry;
	}
	
	private int computeBreakpointAdornmentFlags(JspBreakpoint breakpoint) {
		// Bits are OR-ed in: 0x20 when enabled and 4 when installed, so a breakpoint that is both
		// gives 0x24; a CoreException keeps the bits set so far.
		int adornmentFlags = 0;
		try {
			if (breakpoint.isEnabled()) {
				adornmentFlags |= 0x20;
			}
			if (breakpoint.isInstalled()) {
				adornmentFlags |= 4;
			}
			if (breakpoint instanceof JspLineBreakpoint) {
			}
		} catch (CoreException e) {}
		return adornmentFlags;
	}
	
	/**
	 * Gets the model presentation associated with the given debug model.
	 * 
	 * @param id debug model identifier
	 * @return debug model presentation
	 */
	protected IDebugModelPresentation getModelPresentation(String id) {
        // A one-slot array lets the anonymous Runnable hand its result back, since locals it
        // captures must be final.
        final IDebugModelPresentation[] presentations = new IDebugModelPresentation[] {null};
        final String presentationId = id;
	    // The workbench window and page queries need the UI thread. Only the UI thread asks them:
	    // a Debug view label job creating this presentation holds the lazy presentation's lock,
	    // which the UI thread may be waiting for, so it must not wait for the UI thread.
	    if (Display.getCurrent() != null) Display.getDefault().syncExec(
	        new Runnable() {    
	            public void run() {
				    // A missing window, page, Debug view or IDebugView adapter leaves the slot
				    // null and sends the lookup to the extension registry.
				    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				    if (window != null) {
					    IWorkbenchPage page = window.getActivePage();
					    if (page != null) {
							    IWorkbenchPart part = page.findView("org.eclipse.debug.ui.DebugView");
							    if (part != null) {
								    IDebugView view = (IDebugView)part.getAdapter(IDebugView.class);
								    if (view != null) {
										presentations[0] = view.getPresentation(presentationId);
									}
								}
						}
					}
				}
	        });	        
		if (presentations[0] != null) {
		    return presentations[0];
		}
  
		// Scans every debugModelPresentations extension of the debug UI plugin and wraps the first
		// element whose id matches; null is returned when none matches.
		IPluginDescriptor descriptor = Platform.getPlugin("org.eclipse.debug.ui").getDescriptor();
		IExtensionPoint extensionPoint = descriptor.getExtensionPoint("debugModelPresentations");
		if (extensionPoint != null) {
			IExtension[] extensions = extensionPoint.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IExtension extension = extensions[i];
				IConfigurationElement[] configElements = extension.getConfigurationElements();
				for (int j = 0; j < configElements.length; j++) {
					IConfigurationElement element = configElements[j];
					String curid = element.getAttribute("id"); //$NON-NLS-1$
					if (curid != null) {
						// Comparing as id.equals requires a non-null id, while elements without an
						// id attribute are skipped.
						if (id.equals(curid)) {
							return new LazyModelPresentation(element);
						}
					}
				}
			}
		}
		return null;
	}
}
