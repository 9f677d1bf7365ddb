/*
 * Reports, as one word on standard output, whether a remote JBoss server's Server MBean says it
 * has started. main prints the result of isStarted. isStarted builds a JNDI context from the
 * system properties, looks up the remote MBean server, reads the Started attribute and closes the
 * context. Any exception along that path becomes false. Each run is a single probe with no state
 * kept, so a caller polls by running it again.
 */
package com.m7.jboss;

import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.jboss.jmx.adaptor.rmi.RMIAdaptor;

/**
 * Tells whether a JBoss server has finished starting. Jboss32ServerController runs it in a JVM of
 * its own (class path: lib/jb32.jar, then the lib and client jars of the JBoss install), with
 * java.naming.factory.initial and java.naming.provider.url set to the server's naming service.
 * It prints "true" when the server's MBean jboss.system:type=Server reports Started, and "false"
 * otherwise, also when the server cannot be reached yet; the controller reads the first line.
 */
public final class ServerStatus
{
    /** JNDI name under which JBoss 3.2 and 4.0 bind their remote MBean server. */
    private static final String RMI_ADAPTOR = "jmx/rmi/RMIAdaptor";

    /** The MBean of the JBoss server itself. */
    private static final String SERVER_MBEAN = "jboss.system:type=Server";

    /** Its attribute that turns true once every deployment of the start-up is done. */
    private static final String STARTED = "Started";

    /**
     * Not instantiated: only main is used.
     */
    private ServerStatus()
    {
    }

    /**
     * Prints the server's state, "true" or "false", on standard output.
     *
     * @param args not used; the naming service comes from the system properties
     */
    public static void main(String[] args)
    {
        // println(boolean) prints exactly "true" or "false", and no other output is written, so
        // the reader of the first line sees only those words.
        System.out.println(isStarted());
    }

    /**
     * Asks the server, through the naming service given by the system properties, whether it has
     * started.
     *
     * @return true if the server answered that it has started; false if it answered otherwise or
     *         could not be asked
     */
    static boolean isStarted()
    {
        try
        {
            // With no environment passed, the initial context factory and provider URL come from
            // the java.naming system properties; a connection failure here or at lookup lands in
            // the catch below.
            InitialContext context = new InitialContext();
            try
            {
                // If the bound object is not an RMIAdaptor, the ClassCastException is also caught
                // and the answer is false.
                RMIAdaptor server = (RMIAdaptor) context.lookup(RMI_ADAPTOR);
                Object started = server.getAttribute(new ObjectName(SERVER_MBEAN), STARTED);
                // Boolean.TRUE.equals gives false for a null or non-Boolean attribute value
                // instead of throwing.
                return Boolean.TRUE.equals(started);
            }
            finally
            {
                // Runs even when getAttribute throws; if close itself throws, that exception
                // replaces a pending return and the outer catch makes the answer false.
                context.close();
            }
        }
        catch (Exception e)
        {
            // Naming service not up yet, or the server refused: not started.
            return false;
        }
    }
}
