package com.priraro.android.mms.connection;

import android.util.Xml;

import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;
import com.priraro.android.mms.utils.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * {@code ConnectionConfigParser} handles the parsing of the XML configurations
 * used by the {@code ConnectionConfigManager} for discovering connections.<br>
 * <br>
 * XML Example for a web service connection:<br>
 * 
 * <pre>
 * <connection-config>
 *     <name>myWebService</name>
 *     <uri>https://www.example.com/myService/v1</uri>
 *     <type>WEBSERVICE</type>
 *     <realm>user</realm>
 * 
 *     <auth-handler-class>com.priraro.android.mms.example.MyAuthHandler</auth-handler-class>
 * </connection-config>
 * </pre>
 * 
 * XML Example for an XMPP connection:<br>
 * 
 * <pre>
 * <connection-config>
 *     <name>myXmpp</name>
 *     <uri>xmpp://xmpp.example.com:443</uri>
 *     <type>XMPP</type>
 *     <realm>cometd</realm>
 * 
 *     <auth-handler-class>com.priraro.android.mms.example.MyAuthHandler</auth-handler-class>
 * </connection-config>
 * </pre>
 * 
 * {@code MagnetRestAuthHandler} is the default {@code AuthHandler} instance and can be used in
 * the following manner:<br>
 * 
 * <pre>
 * <connection-config>
 *     ...
 *     <auth-handler-class>com.priraro.android.mms.connection.MagnetRestAuthHandler</auth-handler-class>
 * </connection-config>
 * </pre>
 */
final class ConnectionConfigParser {
    /**
     * Log tag for this parser's messages.
     */
    private static final String TAG = ConnectionConfigParser.class.getSimpleName();

    private static final boolean DEBUG = false;

    private ConnectionConfigManager mConnectionConfigManager = null;

    private InputStream mInputStream = null;

    /**
     * Set in the finally block of parseConfigs(), so a parse that threw also counts as used.
     */
    private boolean mIsDone = false;

    // XML tag names
    private static final String TAG_CONNECTION_CONFIG = "connection-config";
    private static final String TAG_NAME = "name";
    private static final String TAG_URI = "uri";
    private static final String TAG_TYPE = "type";
    private static final String TAG_AUTH_HANDLER_CLASS = "auth-handler-class";
    private static final String TAG_REALM = "realm";

    /**
     * Creates an instance of {@code ConnectionConfigParser} which will parse connection
     * configurations from the specified input stream.
     * 
     * @param connectionConfigManager
     *            - {@code ConnectionConfigManager} instance
     * @param is
     *            - input stream of XML data
     */
    ConnectionConfigParser(ConnectionConfigManager connectionConfigManager, InputStream is) {
        // This class only reads the stream and never closes it.
        mInputStream = is;
        mConnectionConfigManager = connectionConfigManager;
    }

    /**
     * Kick-off the parsing of the XML data stream.<br>
     * <br>
     * If this method is invoked after it has been used, an {@code IllegalStateException} will be
     * thrown.
     * 
     * @return a collection of {@code ConnectionConfig} objects
     * @throws XmlPullParserException
     *             if the XML data stream is invalid / corrupt
     * @throws IOException
     *             if the XML data stream cannot be read at any point
     */
    synchronized HashMap<String, ConnectionConfig> parseConfigs()
            throws XmlPullParserException, IOException {

        // Enforce that this code path can only ever be invoked once
        if (mIsDone) {
            // The stream was consumed by the first call, so a second pass has nothing to read.
            throw new IllegalStateException("Cannot call parseConfigs() a second time.");
        }

        try {
            XmlPullParser xpp = Xml.newPullParser();
            // note: no namespace support is used
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser detect the encoding from the XML declaration or
            // byte order mark.
            xpp.setInput(mInputStream, null);

            int eventType;
            String tagName;

            // Keyed by the config's name. A later block with the same name replaces an earlier
            // one.
            HashMap<String, ConnectionConfig> connectionConfigs =
                    new HashMap<String, ConnectionConfig>();

            // Scan document for connections
            for (eventType = xpp.nextTag(); eventType != XmlPullParser.END_DOCUMENT; eventType =
                    xpp.next()) {
                // nextTag() requires the first event after the prolog to be a tag, otherwise it
                // throws XmlPullParserException. The root element's name is never checked;
                // connection-config blocks are picked up at any depth.
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        // Ignore text until a connection is found
                        break;
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();
                        if (tagName.equals(TAG_CONNECTION_CONFIG)) {
                            // Returns with the parser on this block's closing tag, so the next()
                            // in the loop resumes after the block.
                            ConnectionConfig connectionConfig = parseConnectionConfig(xpp);
                            if (connectionConfig != null) {
                                connectionConfigs.put(connectionConfig.getName(), connectionConfig);
                            }
                        }
                        break;
                }
            }

            // The parsing was successful - return all ConnectionConfig objects
            return connectionConfigs;
        }
        finally {
            // Runs on success and on exception alike.
            mIsDone = true;
        }
    }

    /**
     * Parse a non-ambiguous <connection-config> block.
     * 
     * @param xpp
     *            - {@code XmlPullParser} XML parser instance
     * @return a {@code ConnectionConfig} object containing the parsed data, or {@code null} if
     *         the auth-handler-class cannot be found
     * @throws IOException
     *             if the XML data stream cannot be read at any point
     * @throws XmlPullParserException
     *             if the XML data stream is invalid
     */
    private ConnectionConfig parseConnectionConfig(XmlPullParser xpp) throws XmlPullParserException,
    IOException {
        // Child elements that are absent stay null and are passed to ConnectionConfig as null.
        String name = null;
        String uri = null;
        String type = null;
        String authHandlerClass = null;
        String realm = null;

        int eventType;
        String tagName;

        // Parse the next block
        for (eventType = xpp.nextTag(); eventType != XmlPullParser.END_TAG
                || !xpp.getName().equals(TAG_CONNECTION_CONFIG); eventType = xpp.next()) {
            // Unknown child elements are skipped, but a known tag name nested inside one is still
            // read. An empty <connection-config/> ends the loop at once with every field null. A
            // repeated child element overwrites the earlier value.
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = xpp.getName();
                    if (tagName.equals(TAG_NAME)) {
                        // Steps onto the element's text. The value is used untrimmed, so
                        // surrounding whitespace is kept. For an empty element the parser is on
                        // END_TAG, where getText() gives null.
                        xpp.next();
                        name = xpp.getText();
                    }
                    else if (tagName.equals(TAG_URI)) {
                        xpp.next();
                        uri = xpp.getText();
                    }
                    else if (tagName.equals(TAG_TYPE)) {
                        xpp.next();
                        type = xpp.getText();
                    }
                    else if (tagName.equals(TAG_AUTH_HANDLER_CLASS)) {
                        xpp.next();
                        authHandlerClass = xpp.getText();
                    }
                    else if (tagName.equals(TAG_REALM)) {
                        xpp.next();
                        realm = xpp.getText();
                    }
                    break;
            }
        }

        // Generate the ConnectionConfig object and return it
        try {
            // Only ClassNotFoundException is caught here. Any other exception from the constructor
            // propagates and ends the whole parse.
            return new ConnectionConfig(mConnectionConfigManager, name, uri, type, authHandlerClass,
                    realm);
        }
        catch (ClassNotFoundException ex) {
            // A config whose class cannot be loaded is dropped with null. Parsing of the remaining
            // blocks continues.
            Log.e(TAG,
                    "parseConnectionConfig(): Unable to find the specified auth-handler-class.", ex);
        }
        return null;
    }
}
