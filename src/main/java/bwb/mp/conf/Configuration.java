/*
 * Holds update settings (MidletInfo) and client settings (ClientInfo) and moves them between XML,
 * the server and the device record store. getServerInstance fetches XML from the autoupdate URL
 * and getClientInstance reads record 1 of the MPConfigure store; both hand the stream to parse,
 * which builds a new instance. syncWithServer folds a server copy into the local one, and write
 * saves the local one back as a single record. Failures are swallowed and reported as a null
 * instance or a false result.
 */
package bwb.mp.conf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;

public class Configuration implements DeviceConfiguration, PlayerConstants {
    /**
     * The MidletInfo constructor also loads the song and payment lists from the bundled resource.
     */
    public MidletInfo midletInfo = new MidletInfo();
    public ClientInfo clientInfo;
    public static String RECORD_STORE = "MPConfigure";

    public Configuration(String clientVersion) {
        this.midletInfo.version = clientVersion;
        this.clientInfo = new ClientInfo();
    }

    public static Configuration getServerInstance(String clientVersion) {
        HttpConnection httpConn = null;
		InputStream reponse = null;
		try {

	        // With version "1.2.0" the request goes to URL_AUTOUPDATE + "/SEK800I/1.2.0/".
	        String url = URL_AUTOUPDATE +"/"+HANDSET_NAME+"/"+clientVersion+"/";
	        
			httpConn = (HttpConnection) Connector.open(url);
			setUserAgent(httpConn);
			reponse = httpConn.openInputStream();

			// Server XML is parsed without Counter and LastMode; the finally block still closes
			// the stream, then the connection, after this return.
			return parse(reponse, false);

        } catch (Exception e) {
		} finally {

			if(reponse != null){
			    try {
					reponse.close();
				} catch (Throwable e) {
				}
			}
			if(httpConn != null){
				try {
					httpConn.close();
				} catch (Throwable e) {
				}
			}
			
		}

        // Reached when opening, reading or parsing fails.
        return null;
    }

	public static void setUserAgent(HttpConnection httpConn) {
		try {
			// USER_AGENT is null in DeviceConfiguration, so as configured no header is set.
			if (USER_AGENT != null) {
				httpConn.setRequestProperty("User-Agent", USER_AGENT);
			}
		} catch (Exception ex) {
		}

	}

    public static Configuration getClientInstance() {
        RecordStore rs = null;
        try {
            // Opening creates the store if absent; an empty store yields null so the caller builds
            // a fresh configuration.
            rs = RecordStore.openRecordStore(RECORD_STORE, true);

            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return null;
            }

            // Record 1 is the only record write adds, since write deletes the store before adding.
            ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
            rs.closeRecordStore();

            return parse(bis, true);
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Expects a root holding MidletInfo (Version attribute; Severity, Wait, Url and, for client
     * copies, Counter children) and ClientInfo (CacheSize, DefaultMode and, for client copies,
     * LastMode). XML syntax errors propagate to the caller; a missing element or non-numeric text
     * inside the try makes it return null.
     */
    private static Configuration parse(InputStream bis, boolean isClient) throws Exception {
        KXmlParser parser = new KXmlParser();

        parser.setInput(bis, "UTF-8");
        org.kxml2.kdom.Document doc = new org.kxml2.kdom.Document();
        doc.parse(parser);
        Element rootNode = doc.getRootElement();

        try {
            Element midletNode = rootNode.getElement(null, "MidletInfo");
            Configuration myconf = new Configuration(midletNode.getAttributeValue(null, "Version"));
            myconf.midletInfo.version = midletNode.getAttributeValue(null, "Version");

            Element severityNode = midletNode.getElement(null, "Severity");
            // Each value is read as the element's first child, its text, and parsed as an int.
            myconf.midletInfo.severity = Integer.parseInt((String) severityNode.getChild(0));

            Element waitNode = midletNode.getElement(null, "Wait");
            myconf.midletInfo.wait = Integer.parseInt((String) waitNode.getChild(0));

            Element clientNode = rootNode.getElement(null, "ClientInfo");
            Element cachesize = clientNode.getElement(null, "CacheSize");
            myconf.clientInfo.cacheSize = Integer.parseInt((String) cachesize.getChild(0));

            Element defaultMode = clientNode.getElement(null, "DefaultMode");
            myconf.clientInfo.defaultMode = Integer.parseInt((String) defaultMode.getChild(0));

            Element url = midletNode.getElement(null, "Url");
            myconf.midletInfo.update_url = (String) url.getChild(0);


            // Counter and LastMode are read only from the stored copy.
            if (isClient) {
                Element counterNode = midletNode.getElement(null, "Counter");
                myconf.midletInfo.counter = Integer.parseInt((String) counterNode.getChild(0));

                Element lastMode = clientNode.getElement(null, "LastMode");
                myconf.clientInfo.lastMode = Integer.parseInt((String) lastMode.getChild(0));
            }

            return myconf;
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Takes the server's MidletInfo object itself and sets counter equal to wait, so the next
     * low-severity check in UpdateManager passes the threshold: wait 5 sets counter 5, the check
     * raises it to 6 and prompts. lastMode keeps its local value.
     */
    public void syncWithServer(Configuration serverConf) {
        this.midletInfo = serverConf.midletInfo;
        midletInfo.counter = midletInfo.wait;

        clientInfo.cacheSize = serverConf.clientInfo.cacheSize;
        clientInfo.defaultMode = serverConf.clientInfo.defaultMode;
    }

    public boolean write() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            KXmlSerializer serializer = new KXmlSerializer();
            serializer.setOutput(bos, "UTF-8");

            org.kxml2.kdom.Document doc = new org.kxml2.kdom.Document();

            String namespace = null;

            Element rootNode = doc.createElement(namespace, "Client");
            doc.addChild(0, org.kxml2.kdom.Element.ELEMENT, rootNode);

            Element midletNode = doc.createElement(namespace, "MidletInfo");
            midletNode.setAttribute(null, "Version", midletInfo.version);
            rootNode.addChild(org.kxml2.kdom.Element.ELEMENT, midletNode);

            // Severities above 1 are stored as 3, the rest as 1

            if (midletInfo.severity > 1) {
                // For example a severity 2 is saved as 3, which UpdateManager reads back as a
                // forced update.
                addTextElement(midletNode, "Severity", String.valueOf(3));
            } else {
                addTextElement(midletNode, "Severity", String.valueOf(1));
            }

            addTextElement(midletNode, "Wait", String.valueOf(midletInfo.wait));
            addTextElement(midletNode, "Counter", String.valueOf(midletInfo.counter));
            // A null URL is written as the text "null" by String.valueOf.
            addTextElement(midletNode, "Url", String.valueOf(midletInfo.update_url));

            Element clientNode = doc.createElement(namespace, "ClientInfo");
            rootNode.addChild(org.kxml2.kdom.Element.ELEMENT, clientNode);

            addTextElement(clientNode, "CacheSize", String.valueOf(clientInfo.cacheSize));
            addTextElement(clientNode, "DefaultMode", String.valueOf(clientInfo.defaultMode));
            addTextElement(clientNode, "LastMode", String.valueOf(clientInfo.lastMode));

            doc.write(serializer);
            byte[] xml_bytes = bos.toByteArray();

            // Remove previous version
            try {
                // Dropping the whole store makes the next addRecord get id 1, the id
                // getClientInstance reads.
                RecordStore.deleteRecordStore(RECORD_STORE);
            } catch (Exception e) {
            }

            rs = RecordStore.openRecordStore(RECORD_STORE, true);
            rs.addRecord(xml_bytes, 0, xml_bytes.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Appends <key>value</key> as a child of the given element.
     */
    public static void addTextElement(Element rootNode, String key, String value) {
        Element child = rootNode.createElement(null, key);
        child.addChild(Element.TEXT, value);
        rootNode.addChild(Element.ELEMENT, child);
    }
}
