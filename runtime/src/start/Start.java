/*
 * The start of the assembled Eclipse 3.3 (not part of the plug-in), in place of Eclipse's launcher, which no
 * registry here serves; run.sh and run-tests.sh run it from source with the framework jar on the class path:
 *
 *   java -cp <org.eclipse.osgi jar> Start.java <Eclipse arguments>
 *
 * Like Eclipse's launcher it runs the platform through Equinox's EclipseStarter and, once the platform has
 * returned, ends the process with the platform's exit code (eclipse.exitcode), whatever threads are left.
 */

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Start {

    public static void main(String[] args) throws Exception {
        // The start time is set before the platform starts, as Eclipse's launcher does.
        System.setProperty("eclipse.startTime", Long.toString(System.currentTimeMillis()));
        // The call returns once the platform has stopped.
        EclipseStarter.run(args, null);
        // The platform leaves its exit code in eclipse.exitcode, with 0 when it is unset.
        // System.exit ends the process even if non-daemon threads are still alive.
        System.exit(Integer.parseInt(System.getProperty("eclipse.exitcode", "0")));
    }
}
