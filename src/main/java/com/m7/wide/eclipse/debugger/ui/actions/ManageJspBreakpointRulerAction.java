/*
 * Serves a click on the ruler in two steps: update finds the clicked line's breakpoints and keeps
 * them in mBreakpoints, and run adds or removes based on that list. The ruler reports 0-based
 * lines while a JspLineBreakpoint stores a 1-based line number, so getLine and addBreakpoint each
 * convert. A breakpoint is matched to a line through the editor's annotation model first and
 * through its stored attribute second. The document, annotation model and resource all come from
 * the editor's current input, and each may be null.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.breakpointproviders.JspBreakpointProvider;
import com.m7.wide.eclipse.debugger.core.JspDebugModel;
import com.m7.wide.eclipse.debugger.core.JspLineBreakpoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * Ruler action of a JSP editor that removes the JSP line breakpoints of the clicked line, or adds
 * one when the line has none. Adding goes through JspBreakpointProvider, which moves the
 * breakpoint to the next line that can hold one.
 */
public class ManageJspBreakpointRulerAction extends Action implements IUpdate {

	/**
	 * The editor whose ruler was clicked.
	 */
	private ITextEditor mEditor;

	/**
	 * The ruler giving the clicked line.
	 */
	private IVerticalRulerInfo mRulerInfo;

	/**
	 * The breakpoints of the clicked line, as found by the last update.
	 */
	private List mBreakpoints = new ArrayList(1);

	/**
	 * Creates the action for the ruler of the given editor.
	 * 
	 * @param editor the JSP editor
	 * @param rulerInfo its vertical ruler
	 */
	public ManageJspBreakpointRulerAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		mEditor = editor;
		mRulerInfo = rulerInfo;
		setText(ActionMessages.getString("ManageJspBreakpointRulerAction.add.label")); //$NON-NLS-1$
	}

	/**
	 * Looks up the breakpoints of the clicked line; the label offers to remove them, or to add
	 * one when there are none.
	 * 
	 * @see IUpdate#update()
	 */
	public void update() {
		// The list is replaced, not merged, so run always acts on the result of the latest update.
		mBreakpoints = getBreakpoints();
		if (mBreakpoints.isEmpty()) {
			setText(ActionMessages.getString("ManageJspBreakpointRulerAction.add.label")); //$NON-NLS-1$
		} else {
			setText(ActionMessages.getString("ManageJspBreakpointRulerAction.remove.label")); //$NON-NLS-1$
		}
	}

	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		// Decides from the cached list rather than looking again, so the work done matches the
		// label that was shown.
		if (mBreakpoints.isEmpty()) {
			addBreakpoint();
		} else {
			removeBreakpoints();
		}
	}

	/**
	 * Adds a breakpoint at the clicked line (1-based for the provider).
	 */
	protected void addBreakpoint() {
		IDocument document = getDocument();
		if (document == null) {
			return;
		}
		try {
			new JspBreakpointProvider().addBreakpoint(document, mEditor.getEditorInput(), getRulerLine() + 1, -1);
		} catch (CoreException e) {
			ErrorDialog.openError(mEditor.getSite().getShell(),
					ActionMessages.getString("ManageBreakpointRulerAction.error.adding.message1.title"), //$NON-NLS-1$
					ActionMessages.getString("ManageBreakpointRulerAction.error.adding.message1"), //$NON-NLS-1$
					e.getStatus());
		}
	}

	/**
	 * Removes the breakpoints found by the last update, deleting their markers.
	 */
	protected void removeBreakpoints() {
		Iterator breakpoints = mBreakpoints.iterator();
		while (breakpoints.hasNext()) {
			IBreakpoint breakpoint = (IBreakpoint)breakpoints.next();
			try {
				// A failure on one breakpoint opens a dialog and the loop goes on with the rest,
				// so several dialogs can appear in one run.
				DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(breakpoint, true);
			} catch (CoreException e) {
				ErrorDialog.openError(mEditor.getSite().getShell(),
						ActionMessages.getString("ManageJspBreakpointRulerAction.error.removing.title"), //$NON-NLS-1$
						ActionMessages.getString("ManageJspBreakpointRulerAction.error.removing.message"), //$NON-NLS-1$
						e.getStatus());
			}
		}
		// With the cache cleared, a second run without an update adds a breakpoint instead of
		// removing the same ones again.
		mBreakpoints = new ArrayList(1);
	}

	/**
	 * The registered JSP line breakpoints of the editor's resource on the clicked line. A
	 * breakpoint's line is taken from the position of its marker's annotation in the open
	 * document when there is one, so edits not yet saved are followed; otherwise from its line
	 * number attribute.
	 * 
	 * @return the breakpoints of the clicked line, possibly empty
	 */
	protected List getBreakpoints() {
		List result = new ArrayList(1);
		IResource resource = getResource();
		int line = getRulerLine();
		// No resource or no recorded click yields the empty list, so the action then offers to
		// add.
		if (resource == null || line < 0) {
			return result;
		}
		IDocument document = getDocument();
		IAnnotationModel model = getAnnotationModel();
		// Only breakpoints registered under the JSP model identifier are scanned, and the
		// instanceof test below passes over any other kind in that model.
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(JspDebugModel.getIdentifier());
		for (int i = 0; i < breakpoints.length; i++) {
			if (!(breakpoints[i] instanceof JspLineBreakpoint)) {
				continue;
			}
			JspLineBreakpoint breakpoint = (JspLineBreakpoint)breakpoints[i];
			// Breakpoints of other files share the model identifier, so the marker's resource must
			// match the editor's.
			if (!resource.equals(breakpoint.getMarker().getResource())) {
				continue;
			}
			try {
				// Both sides are 0-based here.
				if (getLine(breakpoint, model, document) == line) {
					result.add(breakpoint);
				}
			} catch (CoreException e) {
				// a breakpoint whose marker cannot be read is not on any line
			}
		}
		return result;
	}

	/**
	 * The 0-based line of the breakpoint in the editor.
	 */
	private int getLine(JspLineBreakpoint breakpoint, IAnnotationModel model, IDocument document) throws CoreException {
		Position position = getMarkerPosition(breakpoint.getMarker(), model);
		if (position != null && document != null) {
			try {
				// Example: if two unsaved lines were inserted above a breakpoint whose attribute
				// says 5, its annotation now sits on the seventh line, so 6 is returned, not 4.
				return document.getLineOfOffset(position.getOffset());
			} catch (BadLocationException e) {
				// falls back to the line number attribute
			}
		}
		// The attribute is 1-based, so a line number of 5 becomes 4.
		return breakpoint.getLineNumber() - 1;
	}

	/**
	 * The position in the open document of the annotation showing the marker, or null.
	 */
	private Position getMarkerPosition(IMarker marker, IAnnotationModel model) {
		if (model == null) {
			return null;
		}
		Iterator annotations = model.getAnnotationIterator();
		while (annotations.hasNext()) {
			Object annotation = annotations.next();
			// Only marker annotations for this exact marker count; other annotations in the model
			// are passed over.
			if (annotation instanceof MarkerAnnotation && marker.equals(((MarkerAnnotation)annotation).getMarker())) {
				Position position = model.getPosition((MarkerAnnotation)annotation);
				// A position the document has marked deleted no longer locates the breakpoint, so
				// the search goes on and may end with null.
				if (position != null && !position.isDeleted()) {
					return position;
				}
			}
		}
		return null;
	}

	/**
	 * The resource of the editor's input, found the way the JSP breakpoint provider finds it.
	 * 
	 * @return the resource, or null
	 */
	protected IResource getResource() {
		return new JspBreakpointProvider().getResource(mEditor.getEditorInput());
	}

	/**
	 * The document open in the editor, or null.
	 * 
	 * @return the document
	 */
	protected IDocument getDocument() {
		IDocumentProvider provider = mEditor.getDocumentProvider();
		IEditorInput input = mEditor.getEditorInput();
		// Without a provider or an input there is no document; addBreakpoint then does nothing,
		// and getLine falls back to the attribute.
		if (provider == null || input == null) {
			return null;
		}
		return provider.getDocument(input);
	}

	/**
	 * The annotation model of the editor's input, or null.
	 * 
	 * @return the annotation model
	 */
	protected IAnnotationModel getAnnotationModel() {
		IDocumentProvider provider = mEditor.getDocumentProvider();
		IEditorInput input = mEditor.getEditorInput();
		if (provider == null || input == null) {
			return null;
		}
		return provider.getAnnotationModel(input);
	}

	/**
	 * The 0-based line of the last mouse click on the ruler, or -1.
	 * 
	 * @return the clicked line
	 */
	protected int getRulerLine() {
		return mRulerInfo.getLineOfLastMouseButtonActivity();
	}

	/**
	 * Returns the editor whose ruler this action serves.
	 * 
	 * @return the editor
	 */
	protected ITextEditor getEditor() {
		return mEditor;
	}
}
