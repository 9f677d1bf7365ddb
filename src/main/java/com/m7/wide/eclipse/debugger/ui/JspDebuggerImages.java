/*
 * Maps the icon keys of the JSP debugger UI to image descriptors loaded from the debugger
 * plug-in's bundle. Class initialization registers every key through declare, which resolves the
 * icon inside the bundle and falls back to the missing-image descriptor. Because of that fallback,
 * lookups never return null.
 */
package com.m7.wide.eclipse.debugger.ui;

import com.m7.wide.debugger.DebuggerPlugin;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

/**
 * Images of the JSP debugger, read from the icons/full folder of the plug-in
 * (com.m7.nitrox.debugger). Descriptors are looked up by key with getImageDescriptor.
 */
public class JspDebuggerImages {

	/**
	 * Folder of the icons inside the plug-in.
	 */
	private static final String ICONS_PATH = "/icons/full/"; //$NON-NLS-1$

	/** Enabled image of the enable-advisor action. */
	public static final String IMG_ELCL_ENABLE_ADVISOR = "IMG_ELCL_ENABLE_ADVISOR"; //$NON-NLS-1$

	/** Disabled image of the enable-advisor action. */
	public static final String IMG_DLCL_ENABLE_ADVISOR = "IMG_DLCL_ENABLE_ADVISOR"; //$NON-NLS-1$

	/** Hover image of the enable-advisor action. */
	public static final String IMG_LCL_ENABLE_ADVISOR = "IMG_LCL_ENABLE_ADVISOR"; //$NON-NLS-1$

	/** Image of an inspected JSP expression. */
	public static final String IMG_OBJ_JAVA_INSPECT_EXPRESSION = "IMG_OBJ_JAVA_INSPECT_EXPRESSION"; //$NON-NLS-1$

	/**
	 * Descriptor of each key.
	 */
	private static final Map DESCRIPTORS = new HashMap();

	/** Descriptor of an inspected JSP expression. */
	public static final ImageDescriptor DESC_OBJ_JAVA_INSPECT_EXPRESSION = declare(IMG_OBJ_JAVA_INSPECT_EXPRESSION, "obj16/insp_sbook.gif"); //$NON-NLS-1$

	static {
		// These keys have no public descriptor field and are reached only through
		// getImageDescriptor.
		declare(IMG_ELCL_ENABLE_ADVISOR, "elcl16/enable_advisor.gif"); //$NON-NLS-1$
		declare(IMG_DLCL_ENABLE_ADVISOR, "dlcl16/enable_advisor.gif"); //$NON-NLS-1$
		declare(IMG_LCL_ENABLE_ADVISOR, "clcl16/enable_advisor.gif"); //$NON-NLS-1$
	}

	private JspDebuggerImages() {
	}

	/**
	 * Returns the descriptor of the given key; the missing-image descriptor for an unknown key.
	 * 
	 * @param key one of the IMG_ keys of this class
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String key) {
		ImageDescriptor descriptor = (ImageDescriptor)DESCRIPTORS.get(key);
		if (descriptor == null) {
			// An unregistered key still gets a usable descriptor, the same one that declare stores
			// for an icon it cannot find.
			return ImageDescriptor.getMissingImageDescriptor();
		}
		return descriptor;
	}

	/**
	 * Registers the descriptor of an icon under a key. An icon the plug-in does not contain gives
	 * the missing-image descriptor.
	 */
	private static ImageDescriptor declare(String key, String relativePath) {
		ImageDescriptor descriptor = null;
		// When the plug-in's bundle cannot be found, descriptor stays null and the fallback below
		// applies.
		Bundle bundle = Platform.getBundle(DebuggerPlugin.DEBUGGER_PLUGIN_ID);
		if (bundle != null) {
			// For "obj16/insp_sbook.gif" the entry looked up is
			// "/icons/full/obj16/insp_sbook.gif"; getEntry returns null when the bundle has no
			// such file.
			URL url = bundle.getEntry(ICONS_PATH + relativePath);
			if (url != null) {
				descriptor = ImageDescriptor.createFromURL(url);
			}
		}
		if (descriptor == null) {
			descriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		// Static fields initialize in text order, so DESCRIPTORS must stay above
		// DESC_OBJ_JAVA_INSPECT_EXPRESSION; otherwise this put would run against a null map during
		// class initialization.
		DESCRIPTORS.put(key, descriptor);
		return descriptor;
	}
}
