/*
 * Carries the update fields that Configuration saves and loads, plus song and payment lists read
 * from the bundled XML named by CONFIGURATION_FILE. The constructor sets defaults and then parses
 * that resource; excludeFilePath and extensionFound answer lookups against the lists.
 */
package bwb.mp.conf;

import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;

public class MidletInfo implements DeviceConfiguration, PlayerConstants {
	public String version;
	public int severity;
	public int wait;
	/**
	 * Checks since the last low-severity prompt; UpdateManager prompts once it reaches wait.
	 */
	public int counter;
	public String update_url;
	
	public Vector songsExtensions = new Vector();
	/**
	 * Entries look like "1|/path" for recursive folders and "0|/path" otherwise.
	 */
	public Vector songsFolders = new Vector();
	public Vector songsExclusions = new Vector();
	public Vector paymentFolders = new Vector();

	public byte[] davide = new byte[32];
	
	public MidletInfo()
	{
		version = "1.0";
		severity = 0;
		wait = 5;
		counter = 0;
		
		loadFromResource();
	}
	private void loadFromResource() {
		// remove all previous
		songsExtensions.removeAllElements();
		songsFolders.removeAllElements();
		songsExclusions.removeAllElements();
		paymentFolders.removeAllElements();
		
		// now parse file
		InputStream r = null;
		try{
			r = this.getClass().getResourceAsStream(CONFIGURATION_FILE);
			KXmlParser parser = new KXmlParser();

			parser.setInput(r, "UTF-8");
			org.kxml2.kdom.Document doc = new org.kxml2.kdom.Document();
			doc.parse(parser);
			Element rootNode = null;
			
			rootNode = doc.getElement(null, "configuration"); 
		
			Element list = rootNode.getElement(null, "songs");
			Element payment = rootNode.getElement(null, "payment");
			
			if(list != null){
				Element e =  list.getElement(null, "extensions");
				if(e != null){
					for(int i = 0; i < e.getChildCount(); i++){
						// Skips whitespace text nodes between child elements; each remaining child
						// is cast to Element and its first child taken as text.
						if(e.getChild(i).toString().trim().length() == 0) continue;
						Element extension =  (Element)e.getChild(i);
						String ext = (String)extension.getChild(0);	
						songsExtensions.addElement(ext);
					}
				}
				
				e =  list.getElement(null, "folders");
				if(e != null){
					for(int i = 0; i < e.getChildCount(); i++){
						if(e.getChild(i).toString().trim().length() == 0) continue;
						Element folder =  (Element)e.getChild(i);
						String path = folder.getAttributeValue(null, "path");
						String recursive = folder.getAttributeValue(null, "recursive");	
						
						String entry = null;
						// A folder without a recursive attribute throws here, which ends the whole
						// load with the entries read so far kept.
						if(recursive.equalsIgnoreCase("true")){
							entry ="1|"+path;
						}
						else {
							entry ="0|"+path;
						}
						
						songsFolders.addElement(entry);
					}
				}
				
				e =  list.getElement(null, "exclusions");
				if(e != null){
					for(int i = 0; i < e.getChildCount(); i++){
						if(e.getChild(i).toString().trim().length() == 0) continue;
						Element exclusion =  (Element)e.getChild(i);
						String excludedPath = (String)exclusion.getChild(0);	
						songsExclusions.addElement(excludedPath);
					}
				}
				
			}
			if(payment != null){
				
				Element e =  payment.getElement(null, "folders");
				if(e != null){
					for(int i = 0; i < e.getChildCount(); i++){
						if(e.getChild(i).toString().trim().length() == 0) continue;
						Element folder =  (Element)e.getChild(i);
						String path = folder.getAttributeValue(null, "path");
						paymentFolders.addElement(path);
					}
				}
			
				
			}
		
		}catch(Exception e){
		}
		finally {
			// The stream is closed whether parsing finished or stopped partway, in which case the
			// lists keep what was read.
			try {
				if(r != null)
					r.close();
			} catch (Exception e) {
			}
		}
	}
	
	public boolean excludeFilePath(String filePath){
		boolean rslt = false;
		
		for (int e = 0; e < songsExclusions.size(); e++) {
			String exclusion = "file://"+(String)songsExclusions.elementAt(e); 
			
			if(filePath.equals(exclusion)){
				rslt = true;
				break;
			}
			
		}
		
		return rslt;
	}
	
	/**
	 * Case-insensitive suffix test: "mp3" matches "Track.MP3"; with no extensions loaded every
	 * name is rejected.
	 */
	public boolean extensionFound(String name){
		boolean rslt = false;
		
		for (int e = 0; e < songsExtensions.size(); e++) {
			String extension = (String)songsExtensions.elementAt(e); 
			
			if(name.toLowerCase().endsWith(extension.toLowerCase())){
				rslt = true;
				break;
			}
			
		}
		
		return rslt;
	}
	
}
