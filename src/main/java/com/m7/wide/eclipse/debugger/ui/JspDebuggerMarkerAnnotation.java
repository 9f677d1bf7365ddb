/*
 * Marks JSP debugger markers in the editor, taking each annotation's image from a
 * JspModelPresentation and placing it on layer 4.
 */
package com.m7.wide.eclipse.debugger.ui;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.MarkerAnnotation;

public class JspDebuggerMarkerAnnotation extends MarkerAnnotation
{
	JspModelPresentation mJspModelPresentation;
	public JspDebuggerMarkerAnnotation(IMarker marker) {
		super(marker);
	}
	protected void initialize() {
		if (mJspModelPresentation == null)
			mJspModelPresentation = new JspModelPresentation();

		setLayer(4);
	}
	protected Image getImage(Display display) {
		return mJspModelPresentation.getImage(getMarker());
	}
	/**
	 * The asserts mark the named-image and unknown-image paths as not expected when assertions are
	 * enabled.
	 */
	protected Image getImage(String name) {
		assert false;
		return super.getImage(name);
	}
	protected String getUnknownImageName(IMarker marker) {
		assert false;
		return super.getUnknownImageName(marker);
	}


}
