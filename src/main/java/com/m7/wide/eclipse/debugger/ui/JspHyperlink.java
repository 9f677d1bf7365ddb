/*
 * Turns console text into a link that opens a JSP from the server's web app in the JSP editor and
 * selects one line. The constructor finds the server process through the console process's
 * SERVER_PROCESS_ID attribute and keeps its configurations together with the file name and line.
 * linkActivated resolves the file name against the web app's folder mapper to a URL, maps that to
 * a workspace file and opens it. It then reads the document through the editor's document provider
 * to select the line.
 */
package com.m7.wide.eclipse.debugger.ui;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.ServerProcess;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.console.IConsole;
import org.eclipse.debug.ui.console.IConsoleHyperlink;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class JspHyperlink implements IConsoleHyperlink
{
	private int mLineNumber;
	private String mFileName;
	private IConsole mConsole;
	private DebugConfiguration mDebugConfig;
	private ServerConfiguration mServerConfig;

	/**
	 * The file name and line are stored only if the process, its id attribute and the matching
	 * ServerProcess are all found; otherwise mFileName stays null and mLineNumber stays 0.
	 */
	public JspHyperlink(IConsole console, String fileName, int lineNumber) {
		this.mConsole = console;
		IProcess process = mConsole.getProcess();
		if (process != null) {
			String processId = process.getAttribute(WideDebugger.SERVER_PROCESS_ID);
			if (processId != null) {
				ServerProcess serverProcess = ServerProcess.getProcess(processId);
				if (serverProcess != null) {
					mServerConfig = serverProcess.getServerConfig();
					mDebugConfig = serverProcess.getDebugConfig();
					mFileName = fileName;
					mLineNumber = lineNumber;
				}
			}
		}
	}

	public void linkEntered() {
	}

	public void linkExited() {
	}

	public void linkActivated() {

		WebApp webApp = mDebugConfig.getWebApp();
		Util.getJavaProjectFromWebApp(webApp);

		URL url = webApp.getFolderMapper().resolveUri(mFileName);
		IResource resource = Util.UrlToResource(null, url);

		IEditorInput editorInput = new FileEditorInput((IFile) resource);
		if (editorInput != null) {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().
				getActiveWorkbenchWindow().getActivePage();
				if (page != null) {
					IEditorPart editorPart = page.openEditor(editorInput, "com.m7.wide.eclipse.jstudio.DocEditor.jsp");
					// A negative line number opens the editor without selecting anything.
					if (mLineNumber >= 0) {
						ITextEditor editor = (ITextEditor) editorPart.getAdapter(ITextEditor.class);
						if (editor != null) {
							// now highlight the line in the editor
							IDocumentProvider documentProvider = editor.getDocumentProvider();
							// The connect and disconnect calls are paired around reading the
							// document, so the provider's connection count goes back to where it
							// was.
							documentProvider.connect(editorInput);
							IDocument document = documentProvider.getDocument(editorInput);
							try {
								IRegion region = document.getLineInformation(mLineNumber);
								editor.selectAndReveal(region.getOffset(), region.getLength());
							} catch (BadLocationException e) {
								// no need to vent to user
							}
							documentProvider.disconnect(editorInput);
						}
					}
				}                                    
			} catch (CoreException e) {
				e.printStackTrace();
			}                                                    
		}                                                

	}

}
