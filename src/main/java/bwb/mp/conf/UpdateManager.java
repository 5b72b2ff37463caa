/*
 * Decides whether to prompt for a newer client and acts on the answer. The constructor loads the
 * stored Configuration, or starts one from the running MIDlet-Version. checkUpdate can fetch the
 * server copy, stores it if its version is newer, then compares the stored version with the
 * running one and, by severity and the wait counter, shows a confirm whose commands come back to
 * commandAction. bootstrapUpdate runs silently on the caller's thread; onlineUpdate runs on a new
 * thread and also reports when nothing is found.
 */
package bwb.mp.conf;

import bwb.mp.MPMidlet;
import bwb.mp.ui.AlertPanel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/*
 * The updater is launched from the bootstrap method or by the user
 */
public class UpdateManager implements CommandListener, Runnable{
  public MPMidlet midlet;
  public Configuration configuration;
  public Displayable previousDisplayable;
  /**
   * Used only by the no-update message; commandAction tells it apart from accept commands by
   * identity, since all are type OK.
   */
  private Command okCommand;


  public UpdateManager(MPMidlet midlet){
	  okCommand = new Command("Ok", Command.OK, 0);
	  this.midlet = midlet;


	  configuration = Configuration.getClientInstance();
	  if (configuration == null) {
		  // No previous configuration, set it new
		  configuration = new Configuration(midlet.getAppProperty("MIDlet-Version"));
	  }
  }
	
  public Configuration getCurrentConfig(){
    return configuration;
  }


  public boolean needsUpdate() {
    String currentMidletVersion = midlet.getAppProperty("MIDlet-Version");

    // True when the stored version is newer than the running one: stored "1.3" against running
    // "1.2.5" compares 3 to 2 and returns true.
    if (compareVersions(configuration.midletInfo.version, currentMidletVersion) > 0) {
      return true;
    } else {
      return false;
    }
  }

  public void bootstrapUpdate(boolean online) {
	  if (online) {
		  try {

			  checkUpdate(online, false);
		  }
		  catch (Exception ex) {
		  }
	  }
  }

  public void run(){
	  try {

		  // Show not updated alert
		  checkUpdate(true, true);
	  }
	  catch (Exception ex) {
	  }
  }

  public void onlineUpdate(MPMidlet midlet){
	  // Shows a message even when no update is found
	  this.midlet = midlet;
	  new Thread(this).start();
  }
  
  public final synchronized void checkUpdate(boolean online, boolean showEmpty) {
    // Remembered so that declining restores this screen.
    previousDisplayable = Display.getDisplay(midlet).getCurrent();
    if (online) {
      Configuration serverConfig = Configuration.getServerInstance(midlet.getAppProperty("MIDlet-Version"));
      // Set before the result is checked, so even a failed fetch stops later autoUpdate calls.
      midlet.autoupdateReqDone = true;
      
      if (serverConfig == null) {// no update
        return;
      }
      if (compareVersions(serverConfig.midletInfo.version, configuration.midletInfo.version) > 0) {
        configuration.syncWithServer(serverConfig);
        configuration.write();
      }
    }

    if (needsUpdate()) {
    	
      String msg = null;
      boolean forcedUpdate = false;
      // Severity 3 forces the update with a single OK; other values above 1 ask every time; 1 or
      // less asks only on every wait-th check, e.g. with wait 5 the counter goes 1 to 5, prompts
      // at 5 and resets to 0.
      if (configuration.midletInfo.severity > 1) {
        if (configuration.midletInfo.severity == 3) {
          forcedUpdate = true;
          msg = "Du skal opdatere din 3Player inden du kan fortsætte";
        }
        else {
          // Not Forced
          msg = "En vigtig opdatering af 3Playeren er tilgængelig. Vil du installere nu?";
        }
      }
      else {
        configuration.midletInfo.counter++;
        if (configuration.midletInfo.counter >= configuration.midletInfo.wait) {
          msg = "En ny version af 3Playeren er tilgængelig. Vil du installere nu?";
          configuration.midletInfo.counter = 0;
        }

        // The counter is saved on every low-severity check, prompt or not.
        configuration.write();

      }

      if (msg != null) {
        // A fresh command, not okCommand, so accepting a forced update reaches platformRequest.
        Command okSpecialCommand = new Command("Ok", Command.OK, 0);
        if (!forcedUpdate) {
          Command cancelCommand = new Command("Nej", Command.CANCEL, 0);
          Command okCommand = new Command("Ja", Command.OK, 0);

          midlet.confirm(msg, new Command[]{cancelCommand, okCommand}, this);
        }
        else {
          midlet.confirm(msg, new Command[]{okSpecialCommand}, this);
        }
      }
    }else if(showEmpty) // No update, show alert
    {
		midlet.message(this, new Command[] { okCommand }, "Opdaterer", "Der findes ingen nye opdateringer", AlertPanel.TP_OK);
		
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c.getCommandType() == Command.CANCEL) {
      Display.getDisplay(midlet).setCurrent(previousDisplayable);
    }else if (c.getCommandType() == Command.OK && c != okCommand) {
      try {
    	  
        midlet.platformRequest(configuration.midletInfo.update_url);
        midlet.notifyDestroyed();
      }
      catch (Exception ex) {
    	  ex.printStackTrace();
      }

    }
    else {
      Display.getDisplay(midlet).setCurrent(previousDisplayable);
    }
  }

  /**
   * Returns the difference of the first unequal part, e.g. "1.10" against "1.9" gives 10 - 9 = 1.
   */
  public static int compareVersions(String v1, String v2) {
    int[] ver1 = parseVersion(v1);
    int[] ver2 = parseVersion(v2);
    if (ver1[0] == ver2[0]) {
      if (ver1[1] == ver2[1]) {
        return ver1[2] - ver2[2];
      }
      else {
        return ver1[1] - ver2[1];
      }
    }
    else {
      return ver1[0] - ver2[0];
    }
  }

  private static int[] parseVersion(String v) {
    int[] ver = {0, 0, 0};

    for (int i = 0; i < 3; i++) {
      int index = v.indexOf(".");
      if (index < 0) {
        ver[i] = parseIntOrZero(v);
        break;
      }
      ver[i] = parseIntOrZero(v.substring(0, index));
      if (v.length() > index + 1) {
        v = v.substring(index + 1);
      }
      else {
        break;
      }
    }
    return ver;
  }

  private static int parseIntOrZero(String ver) {
    try {
      return Integer.parseInt(ver);
    }
    catch (NumberFormatException e) {
    }
    return 0;
  }



}
