/*
 * A read-only text viewer for the streams view that reports user actions back to its owning
 * StreamsView. The constructor attaches an empty document and turns editing off. createContextMenu
 * then connects three things to the view: the context menu, selection changes and document
 * changes. This lets the view rebuild its menu and refresh its actions. bringToFront opens the
 * view in the first workbench window's active page, and clearDocument empties the text and resets
 * the selection.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import com.m7.wide.eclipse.debugger.WideDebugger;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class StreamsViewer extends TextViewer {

    /**
     * The context menu is registered with the view site under this id, built from the debugger's
     * unique identifier. Contributions aimed at this id can add to the menu.
     */
    private static final String STREAMS_VIEW_ID = WideDebugger.getUniqueIdentifier() + ".STREAMS_VIEW_ID"; //$NON-NLS-1$
    private ISelectionChangedListener mSelectionChangedListener;

    public StreamsViewer(Composite parent, int styles) {
        super(parent, styles);
        IDocument document = new Document();
        setDocument(document);
        // Only typing by the user is blocked; code can still replace the document's text, as
        // clearDocument does.
        setEditable(false);
    }

    /*
     * @see TextViewer#createControl(Composite, int)
     */
    protected void createControl(Composite parent, int styles) {
        super.createControl(parent, styles);
        // Uses the font that the JFace registry keeps under the debug detail pane key, rather than
        // the default text font.
        getTextWidget().setFont(JFaceResources.getFont("org.eclipse.debug.ui.DetailPaneFont")); //$NON-NLS-1$
    }

    protected void createContextMenu(final StreamsView view) {
        Control menuControl = getTextWidget();
        MenuManager menuMgr = new MenuManager();
        // The menu is emptied before each showing and rebuilt by the listener below, so
        // view.fillContextMenu must add every item on each call.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager mgr) {
                view.fillContextMenu(mgr);
            }
        });
        Menu menu = menuMgr.createContextMenu(menuControl);
        menuControl.setMenu(menu);
        // Registering with the site, together with the viewer's selection provider, lets other
        // contributions add items under STREAMS_VIEW_ID.
        view.getSite().registerContextMenu(STREAMS_VIEW_ID, menuMgr, getSelectionProvider());
        view.addContextMenuManager(menuMgr);

        getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                view.updateSelectionDependentActions();
            }
        });

        // Every document change, including the reset in clearDocument, makes the view refresh its
        // actions; only the after-change callback does anything.
        getDocument().addDocumentListener(new IDocumentListener() {
            public void documentAboutToBeChanged(DocumentEvent event) {
            }

            public void documentChanged(DocumentEvent event) {
                view.updateActions();
            }
        });
    }

    /**
     * The actions are looked up from the view by key. Copy and select all come first, then a
     * separator named FIND that groups the find action.
     */
    protected void fillDetailContextMenu(StreamsView view, IMenuManager menu) {
        menu.add(view.getAction(StreamsView.ADVISOR_COPY_ACTION));
        menu.add(view.getAction(StreamsView.ADVISOR_SELECT_ALL_ACTION));

        menu.add(new Separator("FIND")); //$NON-NLS-1$
        menu.add(view.getAction(ITextEditorActionConstants.FIND));
    }

    protected void bringToFront() {
        // Only the first window in the workbench's list is used, not necessarily the active one.
        // Each null check makes the method do nothing when there is no window or active page.
        IWorkbenchWindow windowArray[] = Plugin.getDefault().getWorkbench().getWorkbenchWindows();

        if (windowArray != null && windowArray.length > 0) {
            IWorkbenchWindow window = windowArray[0];
            if (window != null) {
                IWorkbenchPage page = window.getActivePage();
                if (page != null) {
                    try {
                        // The id opened here is a fixed literal, separate from STREAMS_VIEW_ID,
                        // which only names the context menu.
                        page.showView("com.m7.nitrox.StreamsView"); //$NON-NLS-1$
                    }
                    catch (PartInitException e) {
                        // A failure to open the view is logged and not rethrown, so callers carry
                        // on.
                        WideDebugger.log(e);
                    }
                }
            }
        }
    }

    /**
     * Clears the document
     */
    protected void clearDocument() {
        IDocument doc = getDocument();
        if (doc != null) {
            doc.set(""); //$NON-NLS-1$
        }
        // Resets the selection to offset 0, length 0 so selection listeners see an empty
        // selection. This runs even when there is no document.
        selectionChanged(0, 0);
    }

}
