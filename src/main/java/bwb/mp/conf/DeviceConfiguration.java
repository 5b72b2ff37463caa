/*
 * Fixed device settings; CONFIGURATION_FILE becomes "/bwb/mp/conf/DK_SEK800I.xml", the bundled
 * resource that MidletInfo parses.
 */
package bwb.mp.conf;

/*
 * Default Configuration
 */

public interface DeviceConfiguration {
    public final static boolean WARN_ON_PLAY_NAV = false;
    public static final String CLIENT_LANG_VERSION = "DK";
    public static final String HANDSET_NAME = "SEK800I";
    public static final String USER_AGENT = null; // To force User-Agent
    public static final String CONFIGURATION_FILE = "/bwb/mp/conf/"+CLIENT_LANG_VERSION+"_"+HANDSET_NAME+".xml";
}
