/*
 * Presents JBoss 4.0 under its own name and the id "jboss40", inheriting all other behavior from
 * the 3.2 server class.
 */
package com.m7.wide.appserver.jboss;

/**
 * Encapsulates a JBoss 4.0 Application Server.
 */
public class Jboss40ApplicationServer extends Jboss32ApplicationServer
{
    public String getName()
    {
        return name();
    }

    public String getUniqueId()
    {
        return "jboss40";
    }

    public static String name()
    {
        return "JBoss 4.0";
    }

}
