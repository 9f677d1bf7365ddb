/*
 * Answers whether a module's project carries the dynamic web facet or the enterprise application
 * facet by looking the project up in the faceted project framework. Both public checks share one
 * private lookup that turns every failure into false.
 */
package com.bea.workshop.wls.core.server.internal.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;

/**
 * Asks the facets of a module's project.
 */
public final class FacetUtil {
    /** The facet of a dynamic web project. */
    public static final String WEB_FACET = "jst.web";
    /** The facet of an enterprise application project. */
    public static final String EAR_FACET = "jst.ear";

    private FacetUtil() {
    }

    /**
     * @param module a module
     * @return true when the module's project has the dynamic web facet
     */
    public static boolean hasWebFacet(IModule module) {
        return hasFacet(module.getProject(), WEB_FACET);
    }

    /**
     * @param module a module
     * @return true when the module's project has the enterprise application facet
     */
    public static boolean hasEarFacet(IModule module) {
        return hasFacet(module.getProject(), EAR_FACET);
    }

    /**
     * False for no project, a project without facets, or a facet the platform does not define.
     */
    private static boolean hasFacet(IProject project, String facetId) {
        // The facet id is checked to be defined before getProjectFacet is asked for it. A project
        // that is not faceted gives null from create, a failing lookup gives a CoreException, and
        // both count as false.
        if (project == null || !ProjectFacetsManager.isProjectFacetDefined(facetId))
            return false;
        try {
            IFacetedProject facetedProject = ProjectFacetsManager.create(project);
            return facetedProject != null
                    && facetedProject.hasProjectFacet(ProjectFacetsManager.getProjectFacet(facetId));
        } catch (CoreException e) {
            return false;
        }
    }
}
