/*
 * Keeps application server installs grouped by server type and turns that grouping into an XML
 * string and back. addServer and addAppServerList fill a map from type to a list of installs and
 * keep a running count. getServerList flattens that map, and getValidServerList also drops
 * anything in the invalid list. getAsXML writes an applicationServerSettings root with serverType,
 * server and serverConfig children, stamping each written config with the current time as its id.
 * parseXMLIntoContainer reads the same shape into a new container, creating an
 * ApplicationServerStandin for each server under a type that WideDebugger recognises.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.util.XmlDocumentWriter;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ApplicationServerDefinitionsContainer
{

    /**
     * Maps each ApplicationServerType to a List of its installs in the order they were added. A
     * key is put only by addServer, and always with the install it was created for, so no list
     * here is ever empty. Lookups depend on the equals and hashCode of ApplicationServerType.
     */
    private Map mServerTypeToConfigMap;
    /**
     * Entries matching these by equals are removed from the result of getValidServerList.
     */
    private List mInvalidConfigList;
    /**
     * Counts every addServer call, duplicates included; getServerList uses it only as the initial
     * capacity of its result.
     */
    private int mConfigCount = 0;
    private String mDefaultServerInstallCompositeID;
    private String mDefaultServerInstallConnectorTypeID;

    public ApplicationServerDefinitionsContainer()
    {

        mServerTypeToConfigMap = new HashMap( 10 );
        mInvalidConfigList = new ArrayList( 5 );

    }

    /**
     * No duplicate check is made: adding the same install twice stores it twice in its type's list
     * and raises mConfigCount by two.
     */
    public void addServer( ApplicationServerInstall serverInstall )
    {

        ApplicationServerType serverType = serverInstall.getAppServerType();

        List configList = (List)mServerTypeToConfigMap.get( serverType );

        if ( configList == null )
        {

            configList = new ArrayList( 3 );

            mServerTypeToConfigMap.put( serverType, configList );
        }

        configList.add( serverInstall );
        mConfigCount++;
    }

    /**
     * Every element must be an ApplicationServerInstall, otherwise a ClassCastException is thrown
     * and the elements before it stay added.
     */
    public void addAppServerList( List serverList )
    {

        Iterator iterator = serverList.iterator();

        while ( iterator.hasNext() )
        {

            ApplicationServerInstall install = (ApplicationServerInstall)iterator.next();
            addServer( install ); // Update the list of servers and the
                                  // instance count variable
        }

    }

    private Map getServerTypeToConfigMap()
    {

        return mServerTypeToConfigMap;
    }

    /**
     * Builds a new list on each call, so callers can change it without touching the map. Types
     * come out in HashMap order, which is not fixed, while each type keeps its add order: types
     * holding A,B and C give A,B,C or C,A,B.
     */
    public List getServerList()
    {

        List resultList = new ArrayList( mConfigCount );

        Set keySet = getServerTypeToConfigMap().keySet();

        Iterator keyIterator = keySet.iterator();

        while ( keyIterator.hasNext() )
        {

            ApplicationServerType serverInstallType = (ApplicationServerType)keyIterator.next();

            List configList = (List)getServerTypeToConfigMap().get( serverInstallType );

            resultList.addAll( configList );
        }

        return resultList;
    }

    public List getValidServerList()
    {

        List resultList = getServerList();

        // removeAll drops every occurrence that equals an invalid entry, including duplicates.
        resultList.removeAll( mInvalidConfigList );

        return resultList;
    }

    public String getDefaultAppServerInstallCompositeId()
    {

        return mDefaultServerInstallCompositeID;
    }

    public void setDefaultAppServerInstallCompositeId( String id )
    {

        mDefaultServerInstallCompositeID = id;
    }

    /**
     * Produces the XML written by serializeDocument. If no DocumentBuilder can be configured, the
     * error is logged and an empty string is returned instead of throwing.
     */
    public String getAsXML() throws IOException
    {

        Document doc = null;

        try
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch ( ParserConfigurationException e )
        {
            WideDebugger.log( e );
        }

        if ( doc == null )
        {
            return ""; //$NON-NLS-1$
        }

        Element config = doc.createElement( "applicationServerSettings" ); //$NON-NLS-1$
        doc.appendChild( config );

        // The id of the default configuration is stored as the
        // "defaultConfig" attribute of the root element.
        if ( getDefaultAppServerInstallCompositeId() != null )
        {
            config.setAttribute( "defaultConfig", getDefaultAppServerInstallCompositeId() ); //$NON-NLS-1$
        }

        Set serverInstallTypeSet = getServerTypeToConfigMap().keySet();

        Iterator keyIterator = serverInstallTypeSet.iterator();

        while ( keyIterator.hasNext() )
        {

            ApplicationServerType serverInstallType = (ApplicationServerType)keyIterator.next();

            // One serverType element is written per map key, in HashMap iteration order.
            Element serverTypeElement = serverTypeAsElement( doc, serverInstallType );

            config.appendChild( serverTypeElement );

        }

        return serializeDocument( doc );

    }

    /**
     * Writes the shape <serverType id><server id name><serverConfig
     * id>…</serverConfig></server></serverType>, which populateServerTypes reads back.
     */
    private Element serverTypeAsElement( Document doc, ApplicationServerType serverType )
    {

        Element element = doc.createElement( "serverType" ); //$NON-NLS-1$

        element.setAttribute( "id", serverType.getId() ); //$NON-NLS-1$

        List serverList = (List)getServerTypeToConfigMap().get( serverType );

        Iterator serverIterator = serverList.iterator();

        while ( serverIterator.hasNext() )
        {

            ApplicationServerInstall serverInstall = (ApplicationServerInstall)serverIterator.next();

            Element serverElement = serverAsElement( doc, serverInstall );

            element.appendChild( serverElement );

        }

        return element;
    }

    /**
     * Writing has a side effect: each live ServerConfiguration gets a new LAST_MODIFIED property,
     * so calling getAsXML twice changes that value.
     */
    private Element serverAsElement( Document doc, ApplicationServerInstall serverInstall )
    {

        Element element = doc.createElement( "server" ); //$NON-NLS-1$

        element.setAttribute( "id", serverInstall.getId() ); //$NON-NLS-1$
        element.setAttribute( "name", serverInstall.getName() ); //$NON-NLS-1$

        ServerConfiguration serverConfig = serverInstall.getServerConfiguration();
        if ( serverConfig != null )
        {
            Element serverConfigElement = serverConfigAsElement( doc, serverConfig );
            // The same millisecond string goes into the element's id and the config's
            // LAST_MODIFIED property, and populateServerForType copies that id back into
            // LAST_MODIFIED, so both sides agree after a round trip. Configs written within the
            // same millisecond share an id.
            String id = String.valueOf( System.currentTimeMillis() );
            serverConfigElement.setAttribute( "id", id );
            element.appendChild( serverConfigElement );
            serverConfig.setProperty( "LAST_MODIFIED", id ); //$NON-NLS-1$
        }

        return element;
    }

    private static Element serverConfigAsElement( Document doc, ServerConfiguration serverConfig )
    {
        Element root = doc.createElement( "serverConfig" ); //$NON-NLS-1$
        // The caller sets the id attribute after this returns, and setAttribute replaces any id
        // written here.
        serverConfig.saveAsElement( doc, root );
        return root;
    }

    /**
     * The reader is closed in the finally block, which also closes the caller's stream. Any parse
     * failure is reported as an IOException with the badFormat message. The result's default id
     * comes from the root's defaultConfig attribute.
     */
    public static ApplicationServerDefinitionsContainer parseXMLIntoContainer( InputStream inputStream )
            throws IOException
    {

        ApplicationServerDefinitionsContainer container = new ApplicationServerDefinitionsContainer();

        InputStream stream = new BufferedInputStream( inputStream );

        // InputStreamReader uses the platform default charset, and because a character stream is
        // handed to the parser, an encoding declaration in the XML does not change how the bytes
        // are decoded.
        Reader reader = new InputStreamReader( stream );

        Element config = null;
        try
        {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations so no external entities are resolved
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true ); //$NON-NLS-1$
            // Together with the DOCTYPE rule, entity references are left unexpanded in the tree.
            factory.setExpandEntityReferences( false );

            DocumentBuilder parser = factory.newDocumentBuilder();

            config = parser.parse( new InputSource( reader ) ).getDocumentElement();
        }
        catch ( SAXException e )
        {
            throw new IOException( ServerConfigMessages.getString( "ServerConfigMessages.badFormat" ) ); //$NON-NLS-1$
        }
        catch ( ParserConfigurationException e )
        {

            reader.close();
            throw new IOException( ServerConfigMessages.getString( "ServerConfigMessages.badFormat" ) ); //$NON-NLS-1$
        }
        finally
        {

            reader.close();
        }

        // The name check ignores case, so a root named ApplicationServerSettings is accepted too.
        if ( !config.getNodeName().equalsIgnoreCase( "applicationServerSettings" ) ) //$NON-NLS-1$
        {
            throw new IOException( ServerConfigMessages.getString( "ServerConfigMessages.badFormat" ) ); //$NON-NLS-1$
        }

        String defaultConfig = config.getAttribute( "defaultConfig" ); //$NON-NLS-1$

        // read configurations grouped by server type
        NodeList list = config.getChildNodes();
        int length = list.getLength();
        // Whitespace text, comments and elements not named serverType are skipped.
        for ( int i = 0; i < length; ++i )
        {
            Node node = list.item( i );
            short type = node.getNodeType();

            if ( type == Node.ELEMENT_NODE )
            {
                Element serverTypeElement = (Element)node;
                if ( serverTypeElement.getNodeName().equalsIgnoreCase( "serverType" ) ) //$NON-NLS-1$
                {
                    populateServerTypes( serverTypeElement, container );
                }
            }
        }

        // set default server configuration
        container.setDefaultAppServerInstallCompositeId( defaultConfig );

        return container;
    }

    /**
     * A serverType whose id WideDebugger does not know is logged and skipped along with all of its
     * servers. Each server element under a known type becomes an ApplicationServerStandin carrying
     * its id and name attributes.
     */
    private static void populateServerTypes( Element serverTypeElement,
            ApplicationServerDefinitionsContainer container )
    {
        String id = serverTypeElement.getAttribute( "id" ); //$NON-NLS-1$
        ApplicationServerType serverType = WideDebugger.getServerInstallType( id );
        if ( serverType != null )
        {
            NodeList serverNodeList = serverTypeElement.getChildNodes();
            for ( int i = 0; i < serverNodeList.getLength(); i++ )
            {
                Node serverNode = serverNodeList.item( i );
                short type = serverNode.getNodeType();
                if ( type == Node.ELEMENT_NODE )
                {
                    Element serverElement = (Element)serverNode;
                    if ( serverElement.getNodeName().equalsIgnoreCase( "server" ) ) //$NON-NLS-1$
                    {
                        String name = serverElement.getAttribute( "name" ); //$NON-NLS-1$
                        String serverId = serverElement.getAttribute( "id" ); //$NON-NLS-1$
                        ApplicationServerStandin serverStandin = new ApplicationServerStandin( serverType, serverId );
                        serverStandin.setName( name );
                        populateServerForType( serverType, serverElement, serverStandin );
                        container.addServer( serverStandin );
                    }
                }
            }
        }
        else
        {
            WideDebugger.log( ServerConfigMessages.getString( "ServerConfigMessages.Config_type_element_with_unknown_id_1" ) ); //$NON-NLS-1$
        }
    }

    /**
     * Each serverConfig child is loaded into the type's default configuration and set on the
     * install. With several children, the last one set wins. With none, the install's
     * configuration is left as constructed.
     */
    private static void populateServerForType( ApplicationServerType serverType, Element serverElement,
            ApplicationServerInstall serverInstall )
    {
        NodeList configNodeList = serverElement.getChildNodes();
        for ( int i = 0; i < configNodeList.getLength(); i++ )
        {
            Node configNode = configNodeList.item( i );
            short type = configNode.getNodeType();
            if ( type == Node.ELEMENT_NODE )
            {
                Element configElement = (Element)configNode;
                if ( configElement.getNodeName().equalsIgnoreCase( "serverConfig" ) ) //$NON-NLS-1$
                {
                    String id = configElement.getAttribute( "id" ); //$NON-NLS-1$
                    ServerConfiguration config = serverType.getDefaultServerConfiguration();
                    config.loadFromElement( configElement );
                    config.setProperty( "LAST_MODIFIED", id ); //$NON-NLS-1$
                    serverInstall.setServerConfiguration( config );
                }
            }
        }
    }

    private static ServerConfiguration getServerConfiguration( Element libLocationElement )
    {
        return null;
    }

    private static void setServerConfiguration( ApplicationServerInstall install, Element serverConfigElement )
    {
        install.setServerConfiguration( getServerConfiguration( serverConfigElement ) );
    }

    /**
     * Closing a StringWriter has no effect, so the buffer can still be read afterwards.
     */
    public static String serializeDocument( Document doc ) throws IOException
    {
        XmlDocumentWriter writer = new XmlDocumentWriter();
        StringWriter buffer = new StringWriter();
        writer.write( doc, buffer );
        buffer.close();

        return buffer.getBuffer().toString();
    }

}
