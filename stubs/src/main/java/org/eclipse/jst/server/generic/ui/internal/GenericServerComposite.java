/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.ui.internal.GenericServerComposite (not
 * served by any registry): a composite whose content its decorators make.
 */
package org.eclipse.jst.server.generic.ui.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A three-column composite (label, field, button) filled by decorators in turn.
 */
public class GenericServerComposite extends Composite {
    private GenericServerCompositeDecorator[] mDecorators;

    /**
     * Creates the composite in the parent and lets each decorator fill it.
     */
    public GenericServerComposite(Composite parent, GenericServerCompositeDecorator[] decorators) {
        super(parent, SWT.NONE);
        mDecorators = decorators;
        GridLayout layout = new GridLayout(3, false);
        setLayout(layout);
        setLayoutData(new GridData(GridData.FILL_BOTH));
        for (int i = 0; i < mDecorators.length; i++)
            mDecorators[i].decorate(this);
    }

    /** @return true if every decorator's values are valid */
    public boolean validate() {
        for (int i = 0; i < mDecorators.length; i++) {
            if (!mDecorators[i].validate())
                return false;
        }
        return true;
    }
}
