/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.ui.internal.GenericServerCompositeDecorator
 * (not served by any registry): adds controls to a GenericServerComposite and checks their values.
 */
package org.eclipse.jst.server.generic.ui.internal;

/**
 * Fills part of a {@link GenericServerComposite}.
 */
public interface GenericServerCompositeDecorator {

    /** Adds the decorator's controls to the composite. */
    public void decorate(GenericServerComposite composite);

    /** @return true if the values in the decorator's controls are valid */
    public boolean validate();
}
