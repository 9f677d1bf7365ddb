/*
 * Stand-in for org.jboss.Shutdown of JBoss 3.2 / 4.0 (bin/shutdown.jar of a JBoss install), which
 * no registry serves. Jboss32ServerController.stop runs it as "org.jboss.Shutdown -S" with the
 * client jars on the class path and java.naming.factory.initial / java.naming.provider.url set;
 * the JBoss server definitions (servers/jboss*.serverdef) run it with neither, for the naming
 * service of this machine on its default port. It asks the server (the stand-in's org.jboss.Main)
 * to shut down through its RMIAdaptor, as the real one does.
 */
package org.jboss;

import java.util.Hashtable;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.jboss.jmx.adaptor.rmi.RMIAdaptor;

/**
 * Shuts a running JBoss server down.
 */
public final class Shutdown
{
    /**
     * Not instantiated: only main is used.
     */
    private Shutdown()
    {
    }

    /**
     * Posts the shutdown to the server.
     *
     * @param args -S (shut down, the default) and optionally -s URL, the naming service's URL,
     *        which overrides java.naming.provider.url (default: localhost, port 1099)
     * @throws Exception if the server cannot be reached
     */
    public static void main(String[] args) throws Exception
    {
        Hashtable env = new Hashtable();
        if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null)
        {
            env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        }
        // Only -s and --server are read; -S and every other option are skipped, so each run posts
        // the shutdown, unlike the real Shutdown, which acts on its other options.
        for (int i = 0; i < args.length; i++)
        {
            if ((args[i].equals("-s") || args[i].equals("--server")) && i + 1 < args.length)
            {
                env.put(Context.PROVIDER_URL, args[++i]);
            }
        }
        InitialContext context = new InitialContext(env);
        try
        {
            RMIAdaptor server = (RMIAdaptor) context.lookup("jmx/rmi/RMIAdaptor");
            server.invoke(new ObjectName("jboss.system:type=Server"), "shutdown", new Object[0],
                new String[0]);
            System.out.println("Shutdown message has been posted to the server.");
        }
        finally
        {
            context.close();
        }
    }
}
