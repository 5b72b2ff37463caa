/*
 * Manages a list view of radio catalog pages and feeds the chosen list to one RadioView that all
 * instances share through a static field. Each manager registers itself with the media library as
 * an asynchronous HTTP listener. getLevelItems picks the items for the current level, and when a
 * page comes back empty it records a request id in pendingReqId. The later completion callback
 * with that id replaces the data; every other completion only repaints. A track update runs an
 * UpdateRMS task behind a cancellable progress alert, which the check callbacks advance and close.
 */
package bwb.mp.listview;

import bwb.mp.MPMidlet;
import bwb.mp.conf.DeviceConfiguration;
import bwb.mp.conf.PlayerConstants;
import bwb.mp.init.UpdateRMS;
import bwb.mp.init.UpdateRMSEventListener;
import bwb.mp.library.LibraryHttpSyncEventListener;
import bwb.mp.library.ListMLItems;
import bwb.mp.library.MLItem;
import bwb.mp.library.MLibrary;
import bwb.mp.library.RObject;
import bwb.mp.playerview.AbstractPlayView;
import bwb.mp.radioview.RadioView;
import bwb.mp.ui.AlertPanel;
import bwb.mp.ui.MenuItem;
import bwb.mp.ui.Options;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class LvRadioMgr extends LvDataMgr
                           implements LibraryHttpSyncEventListener, CommandListener,
										UpdateRMSEventListener, DeviceConfiguration, PlayerConstants {

    /**
     * Only the update alert carries this command; commandAction compares by identity, so it must
     * stay the same instance.
     */
    private Command updateCancelCommand = new Command("Luk", Command.ITEM, 0);

    // These commands are created but never kept
    static {
        new Command("Ja", Command.OK, 0);
        new Command("Nej", Command.CANCEL, 0);
    }

    
    /**
     * Static, so the first manager to run init creates the view and every later manager or
     * drill-down reuses it.
     */
    public static RadioView radioView;
	public StringBuffer filterBuffer;
	
	/**
	 * Holds -1 when no asynchronous page load is awaited.
	 */
	public int pendingReqId = -1;
	public MPMidlet midlet;
	
	public UpdateRMS updateTask = null;
	private AlertPanel progressAlert;
	
	public LvRadioMgr() {
		filterBuffer = new StringBuffer();
	}

    /**
     * parentItem must be non-null, because its pageSelect is read before the field is assigned.
     */
    public LvRadioMgr(LvFrame frame, RObject parentItem, int level) {
        this();
        init(frame, level, parentItem.pageSelect, SC_DEFAULT);
        this.parentItem = parentItem;
    }

	
	/**
	 * Used by drillDown to build a child page at LEVEL_RADIO from the tapped catalog entry.
	 */
	public LvRadioMgr(LvFrame frame, RObject item) {
		this();
        init(frame, LEVEL_RADIO, item.pageSelect, SC_DEFAULT);
        this.parentItem = item;
	}

    public MPMidlet getMidlet() {
        return this.midlet;
    }

	public void init(LvFrame frame) {
        this.frame = frame;
        this.midlet = frame.getMidlet();
        
        // The saved last radio list is restored into the new view only when the midlet has no shop
        // data manager.
        if (this.radioView == null) {
		    this.radioView = new RadioView(this);
			midlet.radioview = this.radioView;
		   
            if (!midlet.hasDataManager(MPMidlet.MOD_SHOP)) {
		        ListMLItems lastList = null;
			    if (null != (lastList = midlet.mlibrary.radio_readLastRObjectList())) {
				    this.radioView.setList(lastList.list, lastList.selected, false, false);
				}
		    }
		}
	}


    public void init(LvFrame frame, int level, int pageSelect, int section) {
        init(frame);
		// Registration happens on every init call, so each manager, including each drill-down
		// child, receives library completions.
		runAddLibraryHttpAsyncListener();
        this.level = level;
        this.pageSelect = pageSelect;
        this.section = section;
    }

	public void runAddLibraryHttpAsyncListener() {
		midlet.mlibrary.addLibraryHttpAsyncListener(this);
	}

	public StringBuffer getFilterStringBuffer() {
	    return filterBuffer;
	}

	public AbstractPlayView getPlayView() {
		return this.radioView;
	}
	
	public void refreshData(boolean resetOffset) {
		frame.repaint();
	}

    public void libraryHttpAsyncCompleted(int requestId) {
        refreshData(false);
    }

    /**
     * Only the response matching pendingReqId replaces the list through refreshData(newlist);
     * clearing the id afterwards means later responses just repaint.
     */
    public void libraryHttpAsyncCompleted(Vector newlist, int requestId) {
		if (pendingReqId != requestId) {
			refreshData(false);
			return;
		}
		refreshData(newlist);
		pendingReqId = -1;
    }

	public void optionsActionPerformed(int option, MLItem selectedItem) {
		// Stored before dispatch so that libraryHttpSyncCompleted can tell which option caused the
		// sync; options not handled below do nothing beyond being stored.
		pendingOption = option;
	 	if (option == Options.OP_PLAY) {
			processItem(selectedItem);
			return;
		}
	 	
		if (option == Options.OP_GOTO_PLAYLIST) {
			gotoPlaylist();
			return;
		}
		if (option == Options.OP_GO_ONLINE) {
			goOnline(true);
			return;
		}

		if (option == Options.OP_GO_OFFLINE) {
			goOffline(false, false);
			return;
		}
		
		if (option == Options.OP_UPDATE_TRACK) {
			// Playback stops before the RMS update. The alert carries updateCancelCommand, which
			// aborts the task, and checkProgressChanged feeds its indicator.
			midlet.playview.stopPlaying();
		    updateTask = new UpdateRMS(midlet, midlet.mlibrary);
		    updateTask.addEventListener(this);
	        progressAlert = frame.showAlert(this, new Command[] { updateCancelCommand }, "3Player",
	                "Indlæser", AlertPanel.TP_CANCEL | AlertPanel.OP_INDICATOR
	                        | AlertPanel.OP_MINSIZE | AlertPanel.OP_NOTITLE);
		    updateTask.start();
		}
  	}

	public void goOffline(boolean checkIfLogged, boolean forced) {
	    // A store page is left for home before going offline.
	    if (section == SC_STORE) {
	        frame.gotoHome();
	    }
	    midlet.mlibrary.setOnline(false, forced);
	    autoInitData(true);
	}

	
	public void goOnline(boolean checkIfLogged) {
	    midlet.mlibrary.setOnline(true);
        autoInitData(true);
	}

	public void commandAction(Command cmd, Displayable dp) {
	    if (cmd == closeCommand) {
	        midlet.setView(frame);
	        frame.repaint();
	    }
	    else if (cmd == updateCancelCommand) {
	        // updateCancelCommand is only attached to the update alert, which is shown after
	        // updateTask is assigned.
	        updateTask.setAbort();
	    }
	    else
	    super.commandAction(cmd, dp);
	}
	
	public boolean httpInProgress() {
	    return midlet.mlibrary.httpInProgress();
	}

    
	/**
	 * Resets scrolling and selection, then loads level items only while the library is online;
	 * offline the list is emptied. getFirstLocalIndex may return -1 when no item is local.
	 */
	public void autoInitData(boolean clear) {
	    moveDirection = 0;
	    topIndex = 0;
	    selectedIndex = 0;
	    
		if (midlet.mlibrary.isOnline()) {
            setData(getLevelItems());
		    selectWithOffset(getFirstLocalIndex(), -1);
         }
		else {
		    setData(new Vector());
		}
	}
	
	/**
	 * Returns the index of the first item whose local count is positive, or -1 for an empty list
	 * or when none is local.
	 */
	public final int getFirstLocalIndex() {
	    for (int i=0; i < getItemCount(); i++) {
	        if (getItemAt(i).local > 0) return i;
	    }
	    return -1;
	}

	public final Vector getLevelItems() {
	    pendingReqId = -1;
	    // A moveDirection of 3 is cleared here, while any other value is kept.
	    if (moveDirection==3) moveDirection = 0;
	    Vector data = new Vector();
	    if (level==LEVEL_TOP) {
		    data = getTopItems();
		}
	    else if (level == LEVEL_SELECT_PLAYLIST) {
	        data = frame.playlistItems;
	    }
	    else if (parentItem!=null) {
			data = midlet.mlibrary.radio_getPageItems((RObject)parentItem);
            // An empty page means its items are still loading; the library's latest request id is
            // kept so the matching async completion fills the list.
            if (data.size()==0) pendingReqId = midlet.mlibrary.getReqLastID();			   
		}
	    else {
	        return data;
	    }
	    return data;
	}
	
    public void preLoadData(MLItem startFromItem) {
    }
        
    public int loadMoreData(MLItem startFromItem) {
        return 0;
    }

	public MLItem getPlaylistItem() {
		return null;
	}

	public Vector getTopItems() {
		Vector items = new Vector();
		// With exactly one data manager on the frame the full catalog is listed; otherwise a
		// single live-music entry named 3OnAir stands in as the top item.
		if (frame.getDataMgrCount()==1) {
		    addToVector(items, MLibrary.radio_getCatalog(null));
		}
		else {
			items.addElement(new RObject("0", "3OnAir", RObject.RL_PLAYSTREAM, RObject.MEDIATYPE_NONE, RObject.RLTYPE_LIVEMUSIC, RObject.PLAYTYPE_NONE, "", "", "", null));
		}
	  	return items;
	}
	
	public Vector getContextMenuItems() {
		RObject selected = (RObject) getSelectedItem();
		// Top-level managers have no parentItem and return null, so they get no context menu.
		if (parentItem!=null) {
            Vector items = new Vector();
			// The shuffle label follows the selected item's playType: shuffled items offer turning
			// it off, and all others offer turning it on.
			if (((RObject) parentItem).rlType == RObject.RLTYPE_PERSONAL) {
			    if (selected != null && selected.playType == RObject.PLAYTYPE_SHUFFLED) {
			        items.addElement(new MenuItem("Slå Shuffle fra", Options.OP_TOGGLE_PLAYTYPE));
				} else {
				    items.addElement(new MenuItem("Slå Shuffle til", Options.OP_TOGGLE_PLAYTYPE));
				}
                items.addElement(Options.MI_REMOVE_PERSONALLIST);
			}
			if (selected != null && selected.isLeaf()) {
				items.addElement(new MenuItem("Afspil", Options.OP_PLAY));
			}
			
		    items.addElement(Options.MI_GOTO_PLAYLIST);
		    
            // Exactly one of the online and offline entries is shown, chosen by the midlet's
            // current state.
            if (midlet.isOnline()) {
		        items.addElement(Options.MI_GO_OFFLINE);
		    }
		    else {
		        items.addElement(Options.MI_GO_ONLINE);
		    }
            return items;
		}
		return null;
	}

	public void processItem(MLItem playbackItem) {
        RObject item = (RObject) playbackItem;
		// Info pages do nothing. Play pages hand the whole current list to the radio view, with
		// the list's selected item rather than the argument as the start item.
		if (item.pageSelect == RObject.RL_INFO) return;
		if (item.pageSelect == RObject.RL_PLAY || item.pageSelect == RObject.RL_PLAY_INDIRECT) {
		    radioView.setList(getData(), (RObject) getSelectedItem(), true);
		}
	}
	
	public String getLevelName() {
		return "3OnAir";
	}

	public LvDataMgr drillDown(MLItem item) {
		LvRadioMgr view = null;
		// Returns null for items that are not RObject, so callers must allow for no drill-down.
		if (item instanceof RObject) {
		    view = new LvRadioMgr(this.frame, (RObject) item);
			view.setTitle(((RObject) item).name);
		}
		return view;
	}

    
	public boolean showInHistory() {
	    // Genre pages are left out of navigation history; all other pages are kept.
	    if (parentItem!=null && ((RObject)parentItem).pageSelect == RObject.RL_GENRE) {
	        return false;
	    }
	    else {
	        return true;
	    }
	}
	
    
	public boolean searchStringSupported() {
	    return false;
	}

	public boolean refreshOnScrollSupported() {
	    return false;
	}

	public void libraryHttpSyncCompleted(int requestId) {
 		frame.killAlert(alertPanel);
 		alertPanel = null;

        // Only a finished personal-list removal reloads the page; other syncs just close the
        // alert.
        if (pendingOption == Options.OP_REMOVE_PERSONALLIST) {
            autoInitData(true);
        }
	}

    public void libraryHttpSyncError(String msg) {
        frame.killAlert(alertPanel);
        this.alertPanel = null;
        // An empty message closes the alert without reporting an error.
        if (msg.length() > 0) {
            midlet.error(msg);
        }
    }

    /**
     * Only count reaches the indicator; total is not used.
     */
    public void checkProgressChanged(int total, int count) {
        if (progressAlert != null) {
            progressAlert.setValue(count);
        }
    }

    public void checkCompleted(int count) {
        frame.killAlert(progressAlert);
    }

    public void checkError(int count) {
        frame.killAlert(progressAlert);
    }

}
