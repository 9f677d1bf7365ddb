/*
 * Read-only text viewer that shows the text of the latest reported problem and brings the advisor
 * view to the front whenever a problem arrives. It owns its document, uses the debug detail pane
 * font, and wires its context menu, selection and document changes back to AdvisorView so the view
 * can rebuild the menu and refresh actions. clearDocument empties the text and resets the
 * selection for the clear action.
 */
package com.m7.wide.eclipse.debugger.ui.views.advisor;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.ProblemDescription;
import com.m7.wide.eclipse.debugger.core.ProblemListener;
import com.m7.wide.eclipse.jstudio.Plugin;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class AdvisorViewer extends TextViewer implements ProblemListener 
{
	/**
	 * Menu id under which the context menu is registered with the view site so contributed actions
	 * can target it.
	 */
	private static final String ADVISOR_VIEW_ID=WideDebugger.getUniqueIdentifier()+".ADVISOR_VIEW_ID";
	
	private ISelectionChangedListener mSelectionChangedListener;

	public AdvisorViewer(Composite parent,int styles) {
		super(parent,styles);

		// The viewer gets its own empty document before becoming read-only; createContextMenu
		// later adds a listener to it.
		Document doc = new Document();
		setDocument(doc);
		setEditable(false);
	}
	
	public void problemFound(ProblemDescription problemDescription) {
		StyledText textWidget=getTextWidget();
		
		// setText replaces the whole text, so only the latest problem is shown; without a widget
		// the text update is skipped but the view is still brought forward.
		if(textWidget!=null)
			textWidget.setText(problemDescription.getText());
			
		bringToFront();
	}

	@Override
	protected void createControl(Composite parent, int styles) {
		super.createControl(parent, styles);
		
		// Uses the same font as the debug detail pane, taken from the JFace font registry by its
		// key.
		getTextWidget().setFont(JFaceResources.getFont("org.eclipse.debug.ui.DetailPaneFont")); //$NON-NLS-1$
	}

	protected void createContextMenu(final AdvisorView view) {
		final Control menuControl=(Control)getTextWidget();
		MenuManager menuMgr=new MenuManager();

		// The menu is emptied before each display, so the listener rebuilds it from the view's
		// current actions every time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				view.fillContextMenu(mgr);
			}
		});

		Menu menu=menuMgr.createContextMenu(menuControl);
		menuControl.setMenu(menu);
		// Registering with the selection provider lets contributed actions see the viewer's text
		// selection; the manager is then handed to the view.
		view.getSite().registerContextMenu(ADVISOR_VIEW_ID, menuMgr,getSelectionProvider());
		view.addContextMenuManager(menuMgr);

		// Selection changes refresh the copy action and document changes refresh find, both
		// through the view's update methods.
		getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				view.updateSelectionDependentActions();
			}
		});
		getDocument().addDocumentListener(new IDocumentListener() {
			public void documentAboutToBeChanged(DocumentEvent event) {
			}
			public void documentChanged(DocumentEvent event) {
				view.updateActions();
			}
		});
	}
	
	/**
	 * Looks up actions the view registered in createActions, so it must run after them.
	 */
	protected void fillDetailContextMenu(AdvisorView view,IMenuManager menu) {
		menu.add(view.getAction(AdvisorView.ADVISOR_COPY_ACTION));
		menu.add(view.getAction(AdvisorView.ADVISOR_SELECT_ALL_ACTION));
		menu.add(new Separator("FIND")); //$NON-NLS-1$
		menu.add(view.getAction(ITextEditorActionConstants.FIND));
	}

	protected void bringToFront() {
		IWorkbenchWindow[] windowArray=Plugin.getDefault().getWorkbench().getWorkbenchWindows();

		// Only the first workbench window's active page is used; a missing window or page ends the
		// method without showing the view.
		if(windowArray==null || windowArray.length<=0)
			return;

		IWorkbenchWindow window=windowArray[0];

		if(window==null)
			return;

		IWorkbenchPage page=window.getActivePage();

		if(page==null)
			return;

		// A failure to open the view is logged rather than rethrown, so the problem text is still
		// shown.
		try {
				// Open Advisor view
				page.showView("com.m7.nitrox.AdvisorView");
		}
		catch(PartInitException e) {
			WideDebugger.log(e);
		}
	}

	protected void clearDocument() {
		IDocument doc=getDocument();
		
		if(doc!=null)
			doc.set("");
		
		// Reporting an empty selection at offset 0 makes selection listeners, such as the view's
		// copy action update, run after the text is gone.
		selectionChanged(0,0);
	}

}
