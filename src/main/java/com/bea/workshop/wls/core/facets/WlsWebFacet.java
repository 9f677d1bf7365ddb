/*
 * Looks up the "wls.web" project facet and two of its versions once, when the class loads, so
 * callers can compare a project's facet versions against constants. Each constant is null when the
 * facet manager does not define it. Callers must therefore check for null before comparing.
 */
package com.bea.workshop.wls.core.facets;

import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * The WebLogic web-module facet of a web project: the project's web application runs on
 * WebLogic, with a weblogic.xml of that facet version. The facet and its versions are declared in
 * the plug-in's manifest; where they are not, the fields below are null.
 */
public final class WlsWebFacet {
    /** The facet id. */
    public static final String ID = "wls.web";

    /** The facet, or null when not declared. */
    public static final IProjectFacet FACET = ProjectFacetsManager.isProjectFacetDefined(ID)
            ? ProjectFacetsManager.getProjectFacet(ID) : null;

    /** Version 9.2 (WebLogic Server 9.2). */
    public static final IProjectFacetVersion VERSION_9_2 = version("9.2");

    /** Version 10.0 (WebLogic Server 10.0). */
    public static final IProjectFacetVersion VERSION_10_0 = version("10.0");

    /**
     * Only static members are used.
     */
    private WlsWebFacet() {
    }

    private static IProjectFacetVersion version(String name) {
        // For example, version("11.0") gives null when the facet does not declare 11.0, as well as
        // when there is no facet at all.
        return FACET != null && FACET.hasVersion(name) ? FACET.getVersion(name) : null;
    }
}
