/*
 * Adds JSP line breakpoints from the editor ruler, but only for documents opened through
 * WideDocEditorInput whose content is a JspDocument. addBreakpoint finds the workspace resource
 * with getResource and validates the line. It then creates a temporary marker right away, under
 * the workspace lock, so the ruler shows something at once. Later, on the display thread and
 * behind a busy indicator, it asks JspBreakpointLocationVerifier for a valid line, creates the
 * real breakpoint there and deletes the temporary marker. Failures before the async step open an
 * error dialog; failures inside it are logged; the returned status is OK in every case.
 */
package com.m7.wide.eclipse.debugger.breakpointproviders;

import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.core.JspDebugModel;
import com.m7.wide.eclipse.debugger.ui.actions.ActionMessages;
import com.m7.wide.eclipse.debugger.ui.actions.JspBreakpointLocationVerifier;
import com.m7.wide.eclipse.jstudio.WideDocEditorInput;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.mldoc.Document;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.wst.sse.ui.internal.provisional.extensions.ISourceEditingTextTools;
import org.eclipse.wst.sse.ui.internal.provisional.extensions.breakpoint.IBreakpointProvider;

public class JspBreakpointProvider implements IBreakpointProvider, IExecutableExtension
{
	/**
	 * Set by setInitializationData from a non-empty string in the extension data.
	 */
	private String fClassPattern = null;

	/**
	 * lineNumber is 1-based and comes from the ruler; offset is not read. Any other editor input
	 * type returns OK without doing anything.
	 */
	public IStatus addBreakpoint(final IDocument doc, IEditorInput input, final int lineNumber, int offset) throws CoreException
	{
		if (input instanceof WideDocEditorInput)
		{
			final IDocument document = doc;
			final Document mlDocument = ((WideDocEditorInput) input).getDocument();

			IResource resource;
			try
			{
				resource = getResource(input);

				int rulerLine = lineNumber - 1;

				if (lineNumber <= 0)
					return Status.OK_STATUS;

				if (mlDocument instanceof JspDocument)
				{
					// validates the line; throws BadLocationException for a line outside the document
					document.getLineInformation(rulerLine);
					// Goes on only when no JSP line breakpoint is already registered at this line
					// on this resource.
					if (!(JspDebugModel.lineBreakpointExists(resource, lineNumber) != null))
					{
						// The temporary marker is created synchronously, before the async work, so
						// it is visible while the location is being checked.
						IMarker fakeBreakpointMarker = createFakeBreakpointMarker(lineNumber, resource);

						Display display = Display.getDefault();
						// The verifier and breakpoint creation run later on the UI thread, so
						// addBreakpoint returns before the real breakpoint exists.
						display.asyncExec(new Runnable()
						{
							public void run()
							{
								BusyIndicator.showWhile(display, new Runnable()
								{
									public void run()
									{
										try
										{
											Map attributes = new HashMap(10);
											JspBreakpointLocationVerifier bv = new JspBreakpointLocationVerifier();
											// The verifier may move the requested line to one
											// where a breakpoint is allowed, and it returns -1
											// when there is no such line.
											int validLine = bv.getValidBreakpointLocation(mlDocument, document, rulerLine);

											DebugPlugin.getDefault().getBreakpointManager();

											if (validLine != -1 && JspDebugModel.lineBreakpointExists(resource, validLine) == null)
											{
												// The resource's full workspace path is passed as
												// the source name; attributes is an empty map here.
												JspDebugModel.createLineBreakpoint(resource, resource.getFullPath().toString(), validLine, -1, -1, 0, true, attributes);
											}
										} catch (CoreException e)
										{
											WideDebugger.log(e);
											//any exceptions during setting the breakpoint location are logged here
										} finally
										{

											try
											{
												// Runs whether creation succeeded or failed, so the
												// temporary marker never remains next to, or instead
												// of, the real breakpoint.
												if (fakeBreakpointMarker != null)
													fakeBreakpointMarker.delete();
											} catch (CoreException e)
											{
												WideDebugger.log(e);
											}

										}
									}

								});
							}
						});
					}
				}
			} catch (DebugException e)
			{
				// DebugException is caught before CoreException; all three handlers show the same
				// dialog.
				Helper.errorDialog(ActionMessages.getString("ManageBreakpointRulerAction.error.adding.message1.title"), ActionMessages.getString("ManageBreakpointRulerAction.error.adding.message1"), e);
			} catch (CoreException e)
			{
				Helper.errorDialog(ActionMessages.getString("ManageBreakpointRulerAction.error.adding.message1.title"), ActionMessages.getString("ManageBreakpointRulerAction.error.adding.message1"), e);
			} catch (BadLocationException e)
			{
				Helper.errorDialog(ActionMessages.getString("ManageBreakpointRulerAction.error.adding.message1.title"), ActionMessages.getString("ManageBreakpointRulerAction.error.adding.message1"), e);
			}

		}

		return Status.OK_STATUS;
	}

	private IMarker createFakeBreakpointMarker(final int lineNumber, final IResource resource) throws CoreException
	{
		/**
		 * Creates a temporary breakpoint marker that is shown until the real
		 * breakpoint has been created; the caller deletes it afterwards.
		 */
		final IMarker[] fakeBreakpointMarker = new IMarker[1];
		// The one-element array lets the anonymous runnable hand the new marker back to the
		// enclosing method.
		IWorkspaceRunnable workspaceRunnable = new IWorkspaceRunnable()
		{
			public void run(IProgressMonitor monitor) throws CoreException
			{
				fakeBreakpointMarker[0] = resource.createMarker("com.m7.nitrox.debugger.jspLineBreakpointMarker");
				Map markerAttributes = new HashMap(10);
				addLineBreakpointAttributes(markerAttributes, resource, lineNumber);
				fakeBreakpointMarker[0].setAttributes(markerAttributes);
			}
		};

		//run with workspace lock
		ResourcesPlugin.getWorkspace().run(workspaceRunnable, null);
		// Workspace.run is synchronous, so the slot is filled once run returns normally; a
		// CoreException inside the runnable propagates to the caller.
		return fakeBreakpointMarker[0];
	}

	/**
	 * Fills the given map with the attributes a JSP line breakpoint marker needs. It uses the JSP
	 * debug model id and the resource's full path as the source name, and it starts out enabled.
	 * The character start and end are both -1, so only the line number positions the marker.
	 */
	public void addLineBreakpointAttributes(Map attributes, IResource resource, int lineNumber)
	{
		String fullPath = resource.getFullPath().toString();

		attributes.put(IBreakpoint.ID, JspDebugModel.getIdentifier());
		attributes.put("com.m7.wide.eclipse.debugger.sourceName", fullPath);
		attributes.put(IBreakpoint.ENABLED, Boolean.TRUE);
		attributes.put(IMarker.LINE_NUMBER, new Integer(lineNumber));
		attributes.put(IMarker.CHAR_START, new Integer(-1));
		attributes.put(IMarker.CHAR_END, new Integer(-1));
	}

	/**
	 * Does nothing; the text tools are not used.
	 */
	public void setSourceEditingTextTools(ISourceEditingTextTools tool)
	{
	}

	/**
	 * For WideDocEditorInput, the document URL is mapped to a workspace resource through
	 * Util.UrlToResource. Any other input is adapted to IFile first, then to IResource, and the
	 * result is null when neither adapter exists.
	 */
	public IResource getResource(IEditorInput input)
	{

		if (input instanceof WideDocEditorInput)
		{
			final Document mlDocument = ((WideDocEditorInput) input).getDocument();
			URL url = mlDocument.getDocumentUrl();
			return Util.UrlToResource(null, url);
		} else
		{
			//File to work on determined here
			IResource resource = (IResource) input.getAdapter(IFile.class);
			if (resource == null)
				resource = (IResource) input.getAdapter(IResource.class);

			return resource;
		}
	}

	/*
	 * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException
	{
		// Only a non-empty string is kept; any other data leaves fClassPattern as it was.
		if (data != null && data instanceof String)
		{
			if (data.toString().length() > 0)
			{
				fClassPattern = (String) data;
			}
		}
	}

}
