/*
 * Creates a workspace project, gives it the Java nature and a class path of a src folder plus
 * JDT's default JRE container, and writes one class that uses generics. It then runs a full build
 * and expects no problem marker and a bin/Hello.class. The project is deleted with its contents
 * whatever the outcome, so a rerun can create it again.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.Test;

/**
 * The running Java is JDT's default JRE (com.m7.nitrox.runtime.ide.ApiLibraryVMType): a new Java
 * project on the default JRE container compiles a class that uses java.lang types and generics (the
 * runtime's preference defaults raise the compliance that JDT 3.3 leaves at 1.4), with no problem marker.
 */
public class JavaProjectBuildTest {

    @Test
    public void javaProjectOnTheDefaultJreBuildsItsClass() throws Exception {
        // Without a default VM install the JRE container below cannot be bound, so the test stops
        // here with a clear message.
        IVMInstall vm = JavaRuntime.getDefaultVMInstall();
        assertNotNull("JDT has no default JRE", vm);
        NullProgressMonitor monitor = new NullProgressMonitor();
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("nitrox-java-build");
        // create throws if the project already exists, which is why the finally block deletes it
        // once it has been made.
        project.create(monitor);
        try {
            project.open(monitor);
            IProjectDescription description = project.getDescription();
            description.setNatureIds(new String[] { JavaCore.NATURE_ID });
            project.setDescription(description, monitor);
            IFolder src = project.getFolder("src");
            src.create(true, true, monitor);
            IJavaProject javaProject = JavaCore.create(project);
            // The output folder bin is where the last assertion looks for the class file.
            javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
                JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath()) }, project.getFullPath().append("bin"), monitor);
            // List<String> compiles only at a 1.5 or higher source level, so this source fails to
            // build unless the compliance was raised.
            String source = "public class Hello extends Object {\n"
                + "    public String toString() { java.util.List<String> l = java.util.Collections.singletonList(\"hello\"); return String.valueOf(l.get(0).length()); }\n"
                + "    public static void main(String[] args) { System.out.println(new Hello()); }\n}\n";
            src.getFile("Hello.java").create(new ByteArrayInputStream(source.getBytes("UTF-8")), true, monitor);
            project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);

            // Java problems, and build path ones such as an unbound JRE container
            IMarker[] problems = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
            // All messages are joined so that a failing assertEquals shows every problem at once;
            // an empty string means no marker at all.
            StringBuffer messages = new StringBuffer();
            for (int i = 0; i < problems.length; i++) {
                messages.append(problems[i].getAttribute(IMarker.MESSAGE, "")).append('\n');
            }
            assertEquals("problems of the build", "", messages.toString());
            assertTrue("no bin/Hello.class", project.getFile("bin/Hello.class").exists());
        } finally {
            project.delete(true, true, monitor);
        }
    }
}
