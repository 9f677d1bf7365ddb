/*
 * Adds no behaviour of its own: JDIImageDescriptor composes the base image with the adornments,
 * and this subclass only gives JSP breakpoints their own descriptor type.
 */
package com.m7.wide.eclipse.debugger.ui;

import org.eclipse.jdt.internal.debug.ui.JDIImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Breakpoint image of a JSP breakpoint: a base image with the adornments the flags name. The
 * flags are those of the Java debugger's breakpoint images (0x20 enabled, 0x04 installed, ...),
 * so JSP and Java breakpoints look alike.
 */
public class JspImageDescriptor extends JDIImageDescriptor {

	/**
	 * Creates the image of the given base image with the given adornment flags.
	 * 
	 * @param baseImage the breakpoint image to adorn
	 * @param flags adornment flags
	 */
	public JspImageDescriptor(ImageDescriptor baseImage, int flags) {
		// Both arguments pass through unchanged; the superclass decides how each flag is drawn.
		super(baseImage, flags);
	}
}
