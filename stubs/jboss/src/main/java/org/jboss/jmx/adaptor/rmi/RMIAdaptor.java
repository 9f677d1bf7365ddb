/*
 * Stand-in for org.jboss.jmx.adaptor.rmi.RMIAdaptor of JBoss 3.2 / 4.0 (jbossall-client.jar,
 * client/ folder of a JBoss install), which no registry serves. Compile-time only: it lets
 * com.m7.jboss.ServerStatus (server-helpers, lib/jb32.jar) name the remote MBean server that a
 * JBoss server binds in JNDI under "jmx/rmi/RMIAdaptor". It is not packed into any jar; at run
 * time the JBoss client jars on the class path supply the real interface.
 */
package org.jboss.jmx.adaptor.rmi;

import javax.management.ObjectName;

/**
 * The remote view of a JBoss server's MBean server: only the member ServerStatus calls.
 */
public interface RMIAdaptor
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
}
