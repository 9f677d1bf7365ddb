/*
 * Stand-in for WTP 2.0's
 * org.eclipse.wst.sse.ui.internal.provisional.extensions.ISourceEditingTextTools (not served by
 * any registry): the editor services an SSE editor hands to its breakpoint providers. Nothing in
 * the project calls a member of it, so it declares none.
 */
package org.eclipse.wst.sse.ui.internal.provisional.extensions;

/**
 * Editor services given to breakpoint providers.
 */
public interface ISourceEditingTextTools {
}
