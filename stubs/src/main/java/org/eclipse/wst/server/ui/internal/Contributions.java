/*
 * Part of the stand-in for WTP 2.0's server UI, org.eclipse.wst.server.ui (not served by any
 * registry): reads the contributions to its extension points editorPages, editorPageSections and
 * wizardFragments, which this bundle declares under their WTP ids.
 */
package org.eclipse.wst.server.ui.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The contributions of a server UI extension point that apply to a server or runtime type.
 */
public class Contributions {
    /** Extension point of the server editor's pages. */
    public static final String EDITOR_PAGES = "org.eclipse.wst.server.ui.editorPages"; //$NON-NLS-1$
    /** Extension point of the server editor's sections. */
    public static final String EDITOR_SECTIONS = "org.eclipse.wst.server.ui.editorPageSections"; //$NON-NLS-1$
    /** Extension point of the server and runtime wizard fragments. */
    public static final String WIZARD_FRAGMENTS = "org.eclipse.wst.server.ui.wizardFragments"; //$NON-NLS-1$

    private Contributions() {
    }

    /**
     * @param point the id of the extension point
     * @param typeId a server or runtime type id
     * @return the elements whose typeIds (comma separated, a trailing * matching any rest) take the
     *         type, ordered by their order attribute
     */
    public static IConfigurationElement[] forType(String point, String typeId) {
        IConfigurationElement[] all = Platform.getExtensionRegistry().getConfigurationElementsFor(point);
        List matching = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            StringTokenizer ids = new StringTokenizer(String.valueOf(all[i].getAttribute("typeIds")), ","); //$NON-NLS-1$ //$NON-NLS-2$
            while (ids.hasMoreTokens()) {
                String id = ids.nextToken().trim();
                if (id.equals(typeId) || id.endsWith("*") && typeId.startsWith(id.substring(0, id.length() - 1))) { //$NON-NLS-1$
                    matching.add(all[i]);
                    break;
                }
            }
        }
        IConfigurationElement[] result = (IConfigurationElement[]) matching.toArray(new IConfigurationElement[matching.size()]);
        Arrays.sort(result, new Comparator() {
            public int compare(Object a, Object b) {
                return order((IConfigurationElement) a) - order((IConfigurationElement) b);
            }
        });
        return result;
    }

    private static int order(IConfigurationElement element) {
        try {
            return Integer.parseInt(element.getAttribute("order")); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
