/*
 * Runs three groups of JUnit classes in a fixed order inside the platform and turns their results
 * into an exit code. start runs HEADLESS directly. It then tries to open a display; with one, it
 * starts a workbench whose postStartup queues the UI group on the event loop and closes the
 * workbench when that group ends, so createAndRunWorkbench returns only after the UI tests. Every
 * run call adds to the shared counters passed, failed and skipped. LAST runs once the workbench is
 * gone, and the summary is built from the totals.
 */
package com.m7.nitrox.runtime.tests;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.statushandlers.AbstractStatusHandler;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import com.m7.nitrox.runtime.ide.IdeWorkbenchAdvisor;

/**
 * Runs the in-platform JUnit tests inside the assembled Eclipse 3.3 (runtime/run-tests.sh starts it):
 * first those that need no display, then, when a display can be opened, the workbench ones in the
 * UI thread of the runtime's own workbench (com.m7.nitrox.runtime.ide), and last the log check.
 * Prints "N passed, N failed" (", N skipped" when the UI tests could not run) and writes that line
 * to the file named by the system property nitrox.tests.result.
 */
public class TestApplication implements IApplication {

    /** Tests that need the platform but no display. */
    static final Class[] HEADLESS = { PluginBundleTest.class, LaunchTypeTest.class, JavaProjectBuildTest.class,
        DebuggerJspServletTest.class };

    /** Tests run in the UI thread of a running workbench. */
    static final Class[] UI = { WorkbenchTest.class, WebAppLaunchTest.class, JspBreakpointTest.class, JspDebugSessionTest.class,
        ServerDialogTest.class, WtpServerLaunchTest.class, WtpServerSideTest.class, ServersViewTest.class };

    /** Runs after all others: reads the workspace log they left. */
    static final Class[] LAST = { WorkspaceLogTest.class };

    /**
     * Running totals over every run call, plus the failures that start adds itself; start reads
     * them only after LAST has run.
     */
    private int passed, failed, skipped;

    /**
     * The runnable that sets this runs in the event loop of the thread that called
     * createAndRunWorkbench. A false value after that call returns therefore means the workbench
     * never got as far as running the queued tests.
     */
    private boolean mUiRan;

    public Object start(IApplicationContext context) throws Exception {
        run(HEADLESS);
        final Display display = openDisplay();
        if (display == null) {
            // The UI classes are counted, not run, so the summary still accounts for every test in
            // them.
            skipped += count(UI);
            System.out.println("[tests] no display could be opened: the workbench tests are skipped");
        } else {
            try {
                PlatformUI.createAndRunWorkbench(display, new IdeWorkbenchAdvisor() {
                    public void postStartup() {
                        super.postStartup();
                        // asyncExec defers the tests until postStartup has returned and the event
                        // loop is turning, so they see a fully started workbench.
                        display.asyncExec(new Runnable() {
                            public void run() {
                                try {
                                    mUiRan = true;
                                    TestApplication.this.run(UI);
                                } finally {
                                    // Closing in finally ends the event loop even when the run
                                    // throws; without it createAndRunWorkbench would not return
                                    // and LAST would never run.
                                    PlatformUI.getWorkbench().close();
                                }
                            }
                        });
                    }

                    // errors go to the log (read by WorkspaceLogTest), not to dialogs that would wait for a click;
                    // what comes from the log (style NONE) is already there
                    public AbstractStatusHandler getWorkbenchErrorHandler() {
                        return new AbstractStatusHandler() {
                            public void handle(StatusAdapter status, int style) {
                                if (style != StatusManager.NONE) {
                                    WorkbenchPlugin.log(status.getStatus());
                                }
                            }
                        };
                    }
                });
            } catch (Throwable e) {
                // A throw from the workbench run counts as one failure on top of whatever the UI
                // tests reported.
                failed++;
                System.out.println("[tests] FAIL the workbench run ended with " + e);
                e.printStackTrace(System.out);
            } finally {
                display.dispose();
            }
            // Covers a workbench that returned without throwing but never reached postStartup;
            // that also counts as one failure.
            if (!mUiRan) {
                failed++;
                System.out.println("[tests] FAIL the workbench did not start: its tests did not run");
            }
        }
        run(LAST);
        // Example: 12 passed, 0 failed and 8 skipped gives "12 passed, 0 failed, 8 skipped"; with
        // no skips the third part is left out.
        String line = passed + " passed, " + failed + " failed" + (skipped > 0 ? ", " + skipped + " skipped" : "");
        System.out.println("[tests] " + line);
        String file = System.getProperty("nitrox.tests.result");
        if (file != null) {
            // The result file is replaced on every run, not appended to.
            PrintStream out = new PrintStream(new FileOutputStream(file));
            out.println(line);
            out.close();
        }
        // Exit code 1 as soon as any failure was counted, including the two that start adds
        // itself.
        return new Integer(failed == 0 ? 0 : 1);
    }

    public void stop() {
    }

    /** Opens the SWT display, or gives null when there is none (no X server, no GTK). */
    private static Display openDisplay() {
        try {
            return PlatformUI.createDisplay();
        } catch (Throwable e) {
            System.out.println("[tests] " + e);
            return null;
        }
    }

    /**
     * Sums the test counts that JUnit's runner for each class reports, without running any test.
     */
    private static int count(Class[] classes) {
        int n = 0;
        for (int i = 0; i < classes.length; i++) {
            n += org.junit.runner.Request.aClass(classes[i]).getRunner().testCount();
        }
        return n;
    }

    /** Runs the classes with JUnit, printing each test's outcome. */
    private void run(Class[] classes) {
        JUnitCore core = new JUnitCore();
        core.addListener(new RunListener() {
            // Reset at each testStarted, so it assumes tests are reported one at a time.
            private boolean mFailed;

            public void testStarted(Description d) {
                mFailed = false;
            }

            public void testAssumptionFailure(Failure f) {
                mFailed = true;
                System.out.println("[tests] skip " + f.getDescription().getDisplayName() + ": " + f.getMessage());
            }

            public void testFailure(Failure f) {
                mFailed = true;
                System.out.println("[tests] FAIL " + f.getDescription().getDisplayName());
                System.out.println(f.getTrace());
            }

            // Prints "pass" only when neither a failure nor an assumption failure was reported for
            // this test.
            public void testFinished(Description d) {
                if (!mFailed) {
                    System.out.println("[tests] pass " + d.getDisplayName());
                }
            }
        });
        Result r = core.run(classes);
        failed += r.getFailureCount();
        // Example: 5 run, 1 failure and 1 assumption failure give 3 passed, 1 failed and 1
        // skipped. Ignored tests are not part of the run count, so they go only to skipped.
        passed += r.getRunCount() - r.getFailureCount() - r.getAssumptionFailureCount();
        skipped += r.getIgnoreCount() + r.getAssumptionFailureCount();
    }
}
