/*
 * Stand-in for org.jnp.interfaces.NamingContextFactory of JBoss 3.2 / 4.0 (jbossall-client.jar,
 * client/ folder of a JBoss install), which no registry serves. The JBoss controller passes it as
 * java.naming.factory.initial, with java.naming.provider.url jnp://host:port, to
 * com.m7.jboss.ServerStatus and org.jboss.Shutdown. This one looks names up in the Java RMI
 * registry that the stand-in's org.jboss.Main runs on the naming port; it can only look up.
 */
package org.jnp.interfaces;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Makes the initial context of the naming service at the provider URL.
 */
public class NamingContextFactory implements InitialContextFactory
{
    /** The naming port when the provider URL names none. */
    private static final int DEFAULT_PORT = 1099;

    /**
     * Makes a context that looks names up in the registry at the provider URL of the environment
     * (jnp://host:port, host:port or host; localhost when there is none).
     *
     * @param environment the JNDI environment
     * @return the context
     * @throws NamingException if the provider URL is malformed
     */
    public Context getInitialContext(Hashtable environment) throws NamingException
    {
        final Hashtable env = environment == null ? new Hashtable() : (Hashtable) environment.clone();
        String url = (String) env.get(Context.PROVIDER_URL);
        if (url == null || url.trim().length() == 0)
        {
            url = "localhost";
        }
        url = url.trim();
        if (url.startsWith("jnp://"))
        {
            url = url.substring("jnp://".length());
        }
        int slash = url.indexOf('/');
        if (slash != -1)
        {
            url = url.substring(0, slash);
        }
        int colon = url.lastIndexOf(':');
        final String host = colon == -1 ? url : url.substring(0, colon);
        final int port;
        try
        {
            port = colon == -1 ? DEFAULT_PORT : Integer.parseInt(url.substring(colon + 1));
        }
        catch (NumberFormatException e)
        {
            throw new NamingException("Malformed provider URL: " + env.get(Context.PROVIDER_URL));
        }

        InvocationHandler handler = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                String name = method.getName();
                if (name.equals("lookup"))
                {
                    return lookup(host, port, String.valueOf(args[0]));
                }
                // close releases nothing, and every Context method except lookup, close,
                // getEnvironment and those of Object throws OperationNotSupportedException. The
                // real jnp naming context also binds, lists and unbinds names.
                if (name.equals("close"))
                {
                    return null;
                }
                if (name.equals("getEnvironment"))
                {
                    return env.clone();
                }
                if (method.getDeclaringClass() == Object.class)
                {
                    try
                    {
                        return method.invoke(this, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw e.getCause();
                    }
                }
                throw new OperationNotSupportedException(name);
            }
        };
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, handler);
    }

    /**
     * Looks a name up in the registry of the naming service.
     *
     * @param host the naming service's host
     * @param port its port
     * @param name the name, e.g. jmx/rmi/RMIAdaptor
     * @return the object bound to the name
     * @throws NamingException if nothing is bound to the name, or the service cannot be reached
     */
    private static Object lookup(String host, int port, String name) throws NamingException
    {
        try
        {
            Registry registry = LocateRegistry.getRegistry(host, port);
            return registry.lookup(name);
        }
        catch (NotBoundException e)
        {
            throw new NameNotFoundException(name + " not bound");
        }
        catch (RemoteException e)
        {
            CommunicationException failure =
                new CommunicationException("Could not reach the naming service at " + host + ":" + port);
            failure.setRootCause(e);
            throw failure;
        }
    }
}
