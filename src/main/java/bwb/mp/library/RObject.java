/*
 * Models one entry of a radio-style library as a list item that can be rebuilt from an XML element
 * and written back into an XML document. The Element constructor reads named child elements and
 * parses the numeric ones, and addToXML writes the same field set under a "robject" element
 * appended to the document root. A second constructor builds an entry directly and links it to a
 * parent. isLeaf decides whether the entry is a leaf, either from its pageSelect code or from a
 * forceLeaf override. Static helpers map the int type codes to and from their string forms.
 */
package bwb.mp.library;

import bwb.mp.listview.LvDataMgr;
import bwb.mp.listview.PObject;

import java.util.Vector;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class RObject extends PObject
{
	/**
	 * pageSelect codes; of these, isLeaf treats only RL_PLAY, RL_PLAY_INDIRECT and RL_INFO as
	 * leaves when no override is set.
	 */
	public static int RL_HOME = 300;
	public static int RL_GENRE = 301;
	public static int RL_PLAYSTREAM = 302;
	public static int RL_PLAY = 303;
	public static int RL_PLAY_INDIRECT = 304;

	public static int RL_INFO = 305;
    /**
     * Assigned only by the second constructor; entries parsed from XML keep it null.
     */
    public RObject parent;
	
    public Vector children;
   
    public String playUrl = "";
    public int mediaType;
    public int rlType;
    public int playType;
    public String genre = "";
    public String album = "";
    public String title = "";
    
	/**
	 * Int media codes paired one-to-one with the STR_MEDIATYPE_ strings below through the
	 * convertMediaType methods.
	 */
	public static int MEDIATYPE_NONE = 0;
    public static int MEDIATYPE_AUDIO = 10;
    public static int MEDIATYPE_VIDEO = 20;
    public static int MEDIATYPE_JUKEBOX = 30;
    public static int MEDIATYPE_RADIO = 40;
    public static int MEDIATYPE_TOPLIST = 50;

    public static String STR_MEDIATYPE_NONE = "";
    public static String STR_MEDIATYPE_AUDIO = "audio";
    public static String STR_MEDIATYPE_VIDEO = "video";
    public static String STR_MEDIATYPE_JUKEBOX = "jukebox";
    public static String STR_MEDIATYPE_RADIO = "radio";
    public static String STR_MEDIATYPE_TOPLIST = "topplista";

    public static int RLTYPE_NONE = 0;
    public static int RLTYPE_PERSONAL = 10;
    public static int RLTYPE_DEFAULT = 20;
    public static int RLTYPE_PUBLIC = 30;
    public static int RLTYPE_LIVEMUSIC = 40;

    public static String STR_RLTYPE_NONE = "";
    public static String STR_RLTYPE_PERSONAL = "personal";
    public static String STR_RLTYPE_DEFAULT = "default";
    public static String STR_RLTYPE_PUBLIC = "public";
    public static String STR_RLTYPE_LIVEMUSIC = "livemusic";

    public static int PLAYTYPE_NONE = 0;
    public static int PLAYTYPE_SHUFFLED = 10;
    public static int PLAYTYPE_ORDERED = 20;
    public static String STR_PLAYURL_TYPE_DISPLAY = "display";
    public static String STR_PLAYURL_TYPE_PLAY	= "play";
    public static String STR_PLAYURL_TYPE_SUBSCRIBE = "subscribe";
    public static String STR_PLAYTYPE_NONE = "";
    public static String STR_PLAYTYPE_SHUFFLED = "shuffled";
    public static String STR_PLAYTYPE_ORDERED = "ordered";
    /**
     * Read from the "type" attribute of the playUrl element; when it is null, addToXML writes no
     * type attribute.
     */
    public String playUrlType;
    
	// -1: derived from pageSelect, 1: forced leaf, 0: forced non-leaf
	private int leafOverride = -1;
    
    /**
     * Each field comes from the first text of the child element with the matching name, and
     * numeric children are parsed as decimal ints, the form addToXML writes.
     */
    public RObject(Element e) 
    {
    	super("");
        String _name,_id,_level,_pageSelect,_section,_mediaType,_rlType,_playType,_genre,_playUrl,_playUrlType;
        
		_name = e.getElement(null, "name").getText(0);
		_id = e.getElement(null, "id").getText(0);
		_level = e.getElement(null, "level").getText(0);
		_pageSelect = e.getElement(null, "pageSelect").getText(0);
		_section = e.getElement(null, "section").getText(0);
		_mediaType = e.getElement(null, "mediaType").getText(0);
		_rlType = e.getElement(null, "rlType").getText(0);
		_playType = e.getElement(null, "playType").getText(0);
		_genre = e.getElement(null, "genre").getText(0);
		Element playUrlElement;
		playUrlElement = e.getElement(null, "playUrl");
		_playUrl = playUrlElement.getText(0);
		_playUrlType = playUrlElement.getAttributeValue(null, "type");
		        
		this.name = _name;
		id = _id;
		
		// The parses run in order and a NumberFormatException abandons the rest of the block, so
		// if, say, mediaType is not numeric, rlType and playType stay 0, genre and playUrl stay ""
		// and playUrlType stays null.
		try{
			level = Integer.parseInt(_level);
			pageSelect = Integer.parseInt(_pageSelect);
			section = Integer.parseInt(_section);
			mediaType = Integer.parseInt(_mediaType);
			rlType = Integer.parseInt(_rlType);
			playType = Integer.parseInt(_playType);			
		
			genre = _genre;
			playUrl = _playUrl;
			playUrlType = _playUrlType;
		}
		catch(NumberFormatException ee){
			
		}
    }

    /**
     * Builds an entry in memory: level is always LEVEL_RADIO (20) and section always 0, whatever
     * the caller's context.
     */
    public RObject(String _id, String _name, int _pageSelect, int _mediaType, int _rlType, int _playType,
    		String _genre, String _playUrl, String _playUrlType, RObject _parent)
    {
        super(_name);
        id = _id;
        level = LvDataMgr.LEVEL_RADIO;
        pageSelect = _pageSelect;
        section = 0;
        mediaType = _mediaType;
        rlType = _rlType;
        playType = _playType;
    	genre = _genre;
        playUrl = _playUrl;
        playUrlType = _playUrlType;
        parent = _parent;
        
    }
    
    /**
     * Writes every field as a child text element, numbers as decimal strings, so the Element
     * constructor can read the result back; name and playUrl go through the encoded variant.
     */
    public void addToXML(Document doc)
    {
    	Element rootElement = doc.getRootElement();
     	Element rObject = rootElement.createElement(null, "robject");

     	MLItem.addEncodedTextElement(rObject, "name", name);
		MLItem.addTextElement(rObject, "id", id);
		MLItem.addTextElement(rObject, "level", String.valueOf(level));
		MLItem.addTextElement(rObject, "pageSelect", String.valueOf(pageSelect));
		MLItem.addTextElement(rObject, "section", String.valueOf(section));
		MLItem.addTextElement(rObject, "mediaType", String.valueOf(mediaType));
		MLItem.addTextElement(rObject, "rlType", String.valueOf(rlType));
		MLItem.addTextElement(rObject, "playType", String.valueOf(playType));
		MLItem.addTextElement(rObject, "genre", genre);
		MLItem.addEncodedTextElement(rObject, "playUrl", playUrl);
		// Sets the attribute on the playUrl child just added, only when a type is known.
		if (playUrlType != null) rObject.getElement(null, "playUrl").setAttribute(null, "type", playUrlType);
     	
		// rObject is appended as the last child element of the root.
		rootElement.addChild(rootElement.getChildCount(),Node.ELEMENT,rObject);
    }
   
    /**
     * After any call the pageSelect rule in isLeaf no longer applies; there is no way back to the
     * derived state.
     */
    public void forceLeaf(boolean force)
    {
    	if (force)
    		leafOverride = 1;
    	else
    		leafOverride = 0;
    }
    
    /**
     * With no override, the result follows pageSelect: 303 (RL_PLAY) gives true, 301 (RL_GENRE)
     * gives false.
     */
    public boolean isLeaf()
    {
    	if (leafOverride < 0){
    		return ((pageSelect == RObject.RL_INFO) || (pageSelect == RObject.RL_PLAY) || (pageSelect == RObject.RL_PLAY_INDIRECT)) ? true : false;
    	}
    	else if (leafOverride == 1){
    		return true;
    	}
    	else{
    		return false;
    	}
    }

    /**
     * Case-insensitive match, so "Public" gives 30; any unknown string gives RLTYPE_NONE, and str
     * must not be null.
     */
    public static int convertRLTypeToInt(String str)
    {
        if (str.equalsIgnoreCase(STR_RLTYPE_PERSONAL))
            return RLTYPE_PERSONAL;
        else if (str.equalsIgnoreCase(STR_RLTYPE_DEFAULT))
            return RLTYPE_DEFAULT;
        else if (str.equalsIgnoreCase(STR_RLTYPE_PUBLIC))
            return RLTYPE_PUBLIC;
        else if (str.equalsIgnoreCase(STR_RLTYPE_LIVEMUSIC))
            return RLTYPE_LIVEMUSIC;
        else
            return RLTYPE_NONE;
    }

    /**
     * Inverse of convertRLTypeToInt; unknown codes give the empty string.
     */
    public static String convertRLTypeToString(int type)
    {
        if (type == RLTYPE_PERSONAL)
            return STR_RLTYPE_PERSONAL;
        else if (type == RLTYPE_DEFAULT)
            return STR_RLTYPE_DEFAULT;
        else if (type == RLTYPE_PUBLIC)
            return STR_RLTYPE_PUBLIC;
        else if (type == RLTYPE_LIVEMUSIC)
            return STR_RLTYPE_LIVEMUSIC;
        else
            return "";
    }

    /**
     * Case-insensitive, so "RADIO" gives 40; unmatched text gives MEDIATYPE_NONE, and str must not
     * be null.
     */
    public static int convertMediaTypeToInt(String str)
    {
        if (str.equalsIgnoreCase(STR_MEDIATYPE_AUDIO))
            return MEDIATYPE_AUDIO;
        else if (str.equalsIgnoreCase(STR_MEDIATYPE_JUKEBOX))
            return MEDIATYPE_JUKEBOX;
        else if (str.equalsIgnoreCase(STR_MEDIATYPE_RADIO))
            return MEDIATYPE_RADIO;
        else if (str.equalsIgnoreCase(STR_MEDIATYPE_TOPLIST))
            return MEDIATYPE_TOPLIST;
        else if (str.equalsIgnoreCase(STR_MEDIATYPE_VIDEO))
            return MEDIATYPE_VIDEO;
        else
            return MEDIATYPE_NONE;
    }

    /**
     * Only "ordered" and "shuffled" are recognised, in any case; anything else gives
     * PLAYTYPE_NONE.
     */
    public static int convertPlayTypeToInt(String str)
    {
        if (str.equalsIgnoreCase(STR_PLAYTYPE_ORDERED))
            return PLAYTYPE_ORDERED;
        else if (str.equalsIgnoreCase(STR_PLAYTYPE_SHUFFLED))
            return PLAYTYPE_SHUFFLED;
        else
            return PLAYTYPE_NONE;
    }

    /**
     * Inverse of convertMediaTypeToInt; for example 40 gives "radio" and an unknown code gives the
     * empty STR_MEDIATYPE_NONE.
     */
    public static String convertMediaTypeToString(int mediaType)
    {
        if (mediaType == MEDIATYPE_AUDIO)
            return STR_MEDIATYPE_AUDIO;
        else if (mediaType == MEDIATYPE_JUKEBOX)
            return STR_MEDIATYPE_JUKEBOX;
        else if (mediaType == MEDIATYPE_RADIO)
            return STR_MEDIATYPE_RADIO;
        else if (mediaType == MEDIATYPE_TOPLIST)
            return STR_MEDIATYPE_TOPLIST;
        else if (mediaType == MEDIATYPE_VIDEO)
            return STR_MEDIATYPE_VIDEO;
        else
            return STR_MEDIATYPE_NONE;
    }

    /**
     * Inverse of convertPlayTypeToInt, with unknown codes giving STR_PLAYTYPE_NONE.
     */
    public static String convertPlayTypeToString(int playType)
    {
        if (playType == PLAYTYPE_ORDERED)
            return STR_PLAYTYPE_ORDERED;
        else if (playType == PLAYTYPE_SHUFFLED)
            return STR_PLAYTYPE_SHUFFLED;
        else
            return STR_PLAYTYPE_NONE;
    }
 }
