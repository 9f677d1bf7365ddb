/*
 * Stand-in for org.jboss.Main of JBoss 3.2 / 4.0 (bin/run.jar of a JBoss install), which no
 * registry serves. Jboss32ServerController.start runs it as "java -classpath bin/run.jar
 * org.jboss.Main -c <server name>". It is no application server: it serves the web applications
 * deployed into server/<name>/deploy as static files (JSP pages are sent as they are, not
 * compiled), on the HTTP port of the Connector in deploy/jbossweb-tomcat55.sar/server.xml, and
 * runs the naming service on the Port of conf/jboss-service.xml as a Java RMI registry, where it
 * binds jmx/rmi/RMIAdaptor: that answers the Started attribute of jboss.system:type=Server and
 * the shutdown operation (org.jboss.Shutdown). Everything listens on the loopback address only.
 */
package org.jboss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.jmx.adaptor.rmi.RMIAdaptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the stand-in server and runs it until it is told to shut down.
 */
public final class Main implements RMIAdaptor
{
    /** The server's own MBean. */
    private static final String SERVER_MBEAN = "jboss.system:type=Server";

    /** The folder of the server configuration, server/<name>. */
    private final File mServerDir;

    /** The HTTP server of the web applications. */
    private HttpServer mHttp;

    /** The naming service. */
    private Registry mRegistry;

    /** Whether the start-up has finished. */
    private volatile boolean mStarted;

    /** Released when the server is told to shut down. */
    private final CountDownLatch mShutdown = new CountDownLatch(1);

    /**
     * Makes the server of a server configuration.
     *
     * @param serverDir the folder server/<name>
     */
    private Main(File serverDir)
    {
        mServerDir = serverDir;
    }

    /**
     * Starts the server of the configuration given by -c (default "default") and waits until it
     * is shut down.
     *
     * @param args -c NAME; other arguments are ignored
     * @throws Exception if the server cannot start
     */
    public static void main(String[] args) throws Exception
    {
        String name = "default";
        for (int i = 0; i < args.length; i++)
        {
            if ((args[i].equals("-c") || args[i].equals("--configuration")) && i + 1 < args.length)
            {
                name = args[++i];
            }
        }
        File serverDir = new File(new File(homeDir(), "server"), name);
        if (!serverDir.isDirectory())
        {
            throw new IOException("No server configuration " + serverDir);
        }
        long begin = System.currentTimeMillis();
        Main server = new Main(serverDir);
        server.start();
        System.out.println("JBoss (stand-in) [" + name + "] Started in "
            + (System.currentTimeMillis() - begin) + "ms");
        server.mShutdown.await();
        server.stop();
        System.out.println("Shutdown complete");
        System.exit(0);
    }

    /**
     * The install folder: the system property jboss.home.dir, or else the parent of the folder
     * of run.jar.
     *
     * @return the install folder
     */
    private static File homeDir() throws Exception
    {
        String home = System.getProperty("jboss.home.dir");
        if (home != null)
        {
            return new File(home);
        }
        File runJar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return runJar.getAbsoluteFile().getParentFile().getParentFile();
    }

    /**
     * Starts the HTTP server and the naming service, then marks the server started.
     */
    private void start() throws Exception
    {
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (System.getProperty("java.rmi.server.hostname") == null)
        {
            System.setProperty("java.rmi.server.hostname", loopback.getHostAddress());
        }

        File sar = new File(new File(mServerDir, "deploy"), "jbossweb-tomcat55.sar");
        Element connector = (Element) parse(new File(sar, "server.xml"))
            .getElementsByTagName("Connector").item(0);
        int httpPort = Integer.parseInt(connector.getAttribute("port"));
        mHttp = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        mHttp.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        mHttp.start();

        RMIServerSocketFactory serverSockets = new LoopbackServerSockets();
        mRegistry = LocateRegistry.createRegistry(namingPort(), null, serverSockets);
        RMIAdaptor stub = (RMIAdaptor) UnicastRemoteObject.exportObject(this, 0,
            (RMIClientSocketFactory) null, serverSockets);
        mRegistry.bind("jmx/rmi/RMIAdaptor", stub);
        mStarted = true;
    }

    /**
     * Stops the HTTP server and the naming service.
     */
    private void stop() throws Exception
    {
        mStarted = false;
        mHttp.stop(0);
        // lets the shutdown call that released the latch return to its caller first
        for (int i = 0; i < 20 && !UnicastRemoteObject.unexportObject(this, false); i++)
        {
            Thread.sleep(100);
        }
        UnicastRemoteObject.unexportObject(mRegistry, true);
    }

    /**
     * The naming port: the Port attribute of the org.jnp.server.NamingService MBean in
     * conf/jboss-service.xml, 1099 when there is none.
     *
     * @return the port
     */
    private int namingPort() throws Exception
    {
        NodeList mbeans = parse(new File(new File(mServerDir, "conf"), "jboss-service.xml"))
            .getElementsByTagName("mbean");
        for (int i = 0; i < mbeans.getLength(); i++)
        {
            Element mbean = (Element) mbeans.item(i);
            if ("org.jnp.server.NamingService".equals(mbean.getAttribute("code")))
            {
                NodeList attributes = mbean.getElementsByTagName("attribute");
                for (int j = 0; j < attributes.getLength(); j++)
                {
                    Element attribute = (Element) attributes.item(j);
                    if ("Port".equals(attribute.getAttribute("name")))
                    {
                        return Integer.parseInt(attribute.getTextContent().trim());
                    }
                }
            }
        }
        return 1099;
    }

    /**
     * Answers the Started attribute of jboss.system:type=Server.
     *
     * @see RMIAdaptor#getAttribute(ObjectName, String)
     */
    public Object getAttribute(ObjectName name, String attribute) throws Exception
    {
        // Only the Started attribute of the server MBean is answered here; the RMIAdaptor of a
        // real JBoss server reads any attribute of any MBean registered in its MBean server.
        if (!new ObjectName(SERVER_MBEAN).equals(name))
        {
            throw new InstanceNotFoundException(String.valueOf(name));
        }
        if (!"Started".equals(attribute))
        {
            throw new AttributeNotFoundException(attribute);
        }
        return Boolean.valueOf(mStarted);
    }

    /**
     * Carries out the shutdown operation of jboss.system:type=Server: the server stops after the
     * call has returned.
     *
     * @see RMIAdaptor#invoke(ObjectName, String, Object[], String[])
     */
    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
        throws Exception
    {
        if (!new ObjectName(SERVER_MBEAN).equals(name))
        {
            throw new InstanceNotFoundException(String.valueOf(name));
        }
        // Only shutdown on the server MBean is carried out here, whereas a real JBoss RMIAdaptor
        // invokes any operation of any registered MBean.
        if (!"shutdown".equals(operation))
        {
            throw new ReflectionException(new NoSuchMethodException(operation), operation);
        }
        mShutdown.countDown();
        return null;
    }

    /**
     * The web applications deployed now, by context path: every exploded *.war folder in deploy/
     * (ROOT.war is "/"), and every folder that a *-service.xml in deploy/ names in a url element
     * (as the debugger's wstudio-application-service.xml does), whose context is the
     * context-root of its WEB-INF/jboss-web.xml, or else its folder name without ".war".
     *
     * @return the application folders by context path
     */
    private Map webApps()
    {
        Map apps = new LinkedHashMap();
        File[] files = new File(mServerDir, "deploy").listFiles();
        if (files == null)
        {
            return apps;
        }
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            if (file.isDirectory() && file.getName().endsWith(".war"))
            {
                addWebApp(apps, file);
            }
            else if (file.isFile() && file.getName().endsWith("-service.xml"))
            {
                try
                {
                    NodeList urls = parse(file).getElementsByTagName("url");
                    for (int j = 0; j < urls.getLength(); j++)
                    {
                        String url = ((Element) urls.item(j)).getAttribute("name");
                        if (url.startsWith("file:"))
                        {
                            File dir = new File(url.substring("file:".length()));
                            if (dir.isDirectory())
                            {
                                addWebApp(apps, dir);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    System.err.println("Cannot read " + file + ": " + e);
                }
            }
        }
        return apps;
    }

    /**
     * Adds a web application folder under its context path.
     *
     * @param apps the applications by context path
     * @param dir the application's folder
     */
    private static void addWebApp(Map apps, File dir)
    {
        String context = null;
        File jbossWeb = new File(new File(dir, "WEB-INF"), "jboss-web.xml");
        if (jbossWeb.isFile())
        {
            try
            {
                NodeList roots = parse(jbossWeb).getElementsByTagName("context-root");
                if (roots.getLength() > 0)
                {
                    context = roots.item(0).getTextContent().trim();
                }
            }
            catch (Exception e)
            {
                System.err.println("Cannot read " + jbossWeb + ": " + e);
            }
        }
        if (context == null)
        {
            context = dir.getName();
            if (context.endsWith(".war"))
            {
                context = context.substring(0, context.length() - ".war".length());
            }
            if (context.equals("ROOT"))
            {
                context = "";
            }
        }
        if (!context.startsWith("/"))
        {
            context = "/" + context;
        }
        if (context.length() > 1 && context.endsWith("/"))
        {
            context = context.substring(0, context.length() - 1);
        }
        apps.put(context, dir);
    }

    /**
     * Answers a request with a file of the web application whose context path is the longest
     * prefix of the request path; a folder by its index.html, index.htm or index.jsp. WEB-INF and
     * META-INF are not served.
     *
     * @param exchange the request
     */
    private void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            File file = null;
            String bestContext = null;
            Map apps = webApps();
            for (Iterator it = apps.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                String context = (String) entry.getKey();
                boolean matches = context.equals("/") || path.equals(context)
                    || path.startsWith(context + "/");
                if (matches && (bestContext == null || context.length() > bestContext.length()))
                {
                    bestContext = context;
                    String rest = context.equals("/") ? path : path.substring(context.length());
                    file = new File((File) entry.getValue(), rest);
                }
            }
            if (file != null && file.isDirectory())
            {
                File index = null;
                String[] names = {"index.html", "index.htm", "index.jsp"};
                for (int i = 0; i < names.length && index == null; i++)
                {
                    if (new File(file, names[i]).isFile())
                    {
                        index = new File(file, names[i]);
                    }
                }
                file = index;
            }
            String upper = path.toUpperCase();
            if (file == null || !file.isFile() || upper.contains("/WEB-INF") || upper.contains("/META-INF")
                || path.contains(".."))
            {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes("ISO-8859-1"));
                return;
            }
            byte[] content = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try
            {
                for (int n = 0; n < content.length;)
                {
                    int read = in.read(content, n, content.length - n);
                    if (read == -1)
                    {
                        break;
                    }
                    n += read;
                }
            }
            finally
            {
                in.close();
            }
            send(exchange, 200, contentType(file.getName()),
                "HEAD".equals(exchange.getRequestMethod()) ? null : content);
        }
        catch (Exception e)
        {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("ISO-8859-1"));
        }
    }

    /**
     * Sends a response.
     *
     * @param exchange the request
     * @param status the HTTP status
     * @param type the content type
     * @param body the body; null for none
     */
    private static void send(HttpExchange exchange, int status, String type, byte[] body)
        throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Server", "JBoss stand-in");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null)
        {
            out.write(body);
        }
        out.close();
    }

    /**
     * The content type of a file, by its extension.
     *
     * @param name the file's name
     * @return the content type
     */
    private static String contentType(String name)
    {
        String lower = name.toLowerCase();
        String[][] types = {
            {".html", "text/html"}, {".htm", "text/html"}, {".jsp", "text/html"},
            {".css", "text/css"}, {".js", "text/javascript"}, {".txt", "text/plain"},
            {".xml", "text/xml"}, {".gif", "image/gif"}, {".png", "image/png"},
            {".jpg", "image/jpeg"}};
        for (int i = 0; i < types.length; i++)
        {
            if (lower.endsWith(types[i][0]))
            {
                return types[i][1];
            }
        }
        return "application/octet-stream";
    }

    /**
     * Parses an XML file without fetching any external DTD.
     *
     * @param file the file
     * @return its document
     */
    private static Document parse(File file) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(file);
    }

    /**
     * Server sockets of the naming service and the RMIAdaptor, on the loopback address.
     */
    private static final class LoopbackServerSockets implements RMIServerSocketFactory, Serializable
    {
        private static final long serialVersionUID = 1L;

        /** @see RMIServerSocketFactory#createServerSocket(int) */
        public ServerSocket createServerSocket(int port) throws IOException
        {
            return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        }

        /** @return whether the other is a factory of this class */
        public boolean equals(Object other)
        {
            return other instanceof LoopbackServerSockets;
        }

        /** @return the same hash for every factory of this class */
        public int hashCode()
        {
            return LoopbackServerSockets.class.hashCode();
        }
    }
}
