/*
 * Stand-in for org.jboss.jmx.adaptor.rmi.RMIAdaptor of JBoss 3.2 / 4.0 (jbossall-client.jar,
 * client/ folder of a JBoss install), which no registry serves. It lets
 * com.m7.jboss.ServerStatus (server-helpers, lib/jb32.jar) name the remote MBean server that a
 * JBoss server binds in JNDI under "jmx/rmi/RMIAdaptor"; server-helpers compiles against it and
 * packs it into no jar of its own. In the JBoss stand-in install (stubs/jboss, module
 * jboss-standin) it is the remote interface that org.jboss.Main exports over Java RMI and that
 * client/jbossall-client.jar carries.
 */
package org.jboss.jmx.adaptor.rmi;

import java.rmi.Remote;

import javax.management.ObjectName;

/**
 * The remote view of a JBoss server's MBean server: only the members ServerStatus and the
 * stand-in's org.jboss.Shutdown call.
 */
public interface RMIAdaptor extends Remote
{
    /**
     * Reads an attribute of a registered MBean.
     *
     * @param name the MBean's name, e.g. jboss.system:type=Server
     * @param attribute the attribute's name, e.g. Started
     * @return the attribute's value
     * @throws Exception if the MBean or the attribute is unknown, or the call fails
     */
    Object getAttribute(ObjectName name, String attribute) throws Exception;

    /**
     * Invokes an operation of a registered MBean.
     *
     * @param name the MBean's name, e.g. jboss.system:type=Server
     * @param operation the operation's name, e.g. shutdown
     * @param params the operation's arguments
     * @param signature the class names of the operation's parameters
     * @return the operation's result
     * @throws Exception if the MBean or the operation is unknown, or the call fails
     */
    Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
        throws Exception;
}
