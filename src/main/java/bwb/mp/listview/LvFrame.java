package bwb.mp.listview;

import bwb.mp.MPMidlet;
import bwb.mp.conf.PlayerConstants;
import bwb.mp.library.MLAlbum;
import bwb.mp.library.MLArtist;
import bwb.mp.library.MLGenre;
import bwb.mp.library.MLItem;
import bwb.mp.library.MLSection;
import bwb.mp.library.MLSong;
import bwb.mp.library.MLibrary;
import bwb.mp.library.RObject;
import bwb.mp.playerview.AbstractPlayView;
import bwb.mp.ui.BaseView;
import bwb.mp.ui.LayoutMgr;
import bwb.mp.ui.Options;
import bwb.mp.ui.Point;
import bwb.mp.ui.Rect;
import bwb.mp.ui.StrFmt;

import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 
 * A generic music shop library view
 *
 */
public class LvFrame extends BaseView implements CommandListener, Runnable, PlayerConstants {
	
	private MLItem pendingItem = null; // item waiting for confirmation
	
	/**
	 * At this length a new key replaces the last character rather than appending.
	 */
	private static int filterMaxLength = 5; // max length of search strings
	private Command playerCommand; // command taking to the player
	private Command confirmCommand; //ja command used for confirmation dialog
	
	
	private Thread refreshThread; //refreshes data after scrolling

	//variables used to delay refresh of data when scrolling
	private long scrollRefreshDelay = 3000l;
	/**
	 * -1 means no scroll is waiting for a refresh.
	 */
	public  long lastNavigationTime = -1l;
	private Date currentDate = new Date();
	
	private long lastKeyTime = currentDate.getTime();  
	private int charIndex = -1;
	private int lastKey = 0;
	private volatile boolean searchPending = false;
		
	//characters used to filter search
	private static int keyTimeoutMs = 1000;
	/**
	 * Indexed by digit. The order of each string is the order of cycling.
	 */
	private static String [] keyLetters = {" 0", "1", "ABC2ÅÄ", "DEF3", "GHI4", "JKL5", "MNO6Ö", "PQRS7", "TUV8", "WXYZ9"};
	
	// dimensions
	private static int separatorColor = 0xB8B9BB;
	private static int scrollbarWidth = 16;
	private static Point arrowOffset = new Point(6, 6);
	
	// history stack
	public  Stack history;
	private Vector dataMgrNames; // names of data manager classes
	public  Vector playlistItems;
	
	// positions and dimensions
	private Font titleFont;
	private Point titlePos, subtitlePos;
	public  int subtitleMaxWidth, titleMaxWidth;
	private int headerHeight, rowHeight;
	public  int arrowX; // x of arrow on the right side
		
	public  Rect gridRect; // position of actual content area decided by device dimensions
	
	// insets of the highlight bar of the selected row
	public static int highlightLeftInset = 3;
	public static int highlightRightInset = 1;
	
	// colors indexed by color code
	public static int[] textColors = {0, 0, 5340378, 16777215};
	public static int[] selectedTextColors = {0, 0, 5340378, 16777215};
	public static int[] highlightColors = {5340378, 5340378, 128, 5340378};
	
	public final boolean isHttpInProgress() {
		if (actView != null)
			return actView.httpInProgress();
		return false;
	}
	
	public boolean isOnline() {
		return midlet.isOnline();
	}
	
	// the current data manager
	public LvDataMgr actView;

	
	public LvFrame(MPMidlet midlet) {
		super();
		currentDate.getTime();
		
		searchPending = false;
		
		// initialise vectors and strings
		dataMgrNames = new Vector();
		playlistItems = new Vector();
		
		// compute dimensions
		titleFont = LayoutMgr.ftListTitle;
		titlePos = new Point(18, 3);
		subtitlePos = new Point(18, 17);  
       	headerHeight = 35;
       	rowHeight = LayoutMgr.lvRowH;
       	new Vector();
       	
       	// The positions end up as (26, 6) for the title and (26, 27) for the subtitle.
       	titlePos.x = titlePos.x + 8;
	    titlePos.y = titlePos.y + 3;
	    subtitlePos.x = subtitlePos.x + 8;
	    subtitlePos.y = subtitlePos.y + 10;
		
	    // create commands
		this.midlet = midlet;		
		playerCommand = 	new Command("Player", Command.ITEM, 2);
		confirmCommand =	new Command("Ja",Command.SCREEN, 1);

		addCommand(playerCommand);
		addCommand(cmOpzioni);
		setCommandListener(this);
		
		// set up grid rectangles
	 	headerHeight = LayoutMgr.img_lv_header.getHeight();
		 
    	// The height is rounded down to whole rows. For example, a 320 px screen with a 35 px
    	// header and 20 px rows gives (285/20)*20 = 280.
    	gridRect = new Rect(0, headerHeight, getWidth()-scrollbarWidth, ((getHeight()-headerHeight)/rowHeight)*rowHeight);
    	--gridRect.y;
 
    	// This must run after gridRect is created, since sizeChanged writes gridRect.height and
    	// derives arrowX from it.
    	sizeChanged(getWidth(), getHeight());

    	// Uses the offset positions above, leaving 20 px on the right.
    	titleMaxWidth = getWidth()-titlePos.x-20;
    	subtitleMaxWidth = getWidth()-(subtitlePos.x)-20;
    	
    	// history stack
    	// stack of views
    	history = new Stack();
    	
    	// The thread runs for the whole life of the frame, at low priority, to apply pending
    	// filters and scroll refreshes.
    	refreshThread = new Thread(this);
    	refreshThread.setPriority(Thread.MIN_PRIORITY);
    	refreshThread.start();
	}

	//Construct and add a datamanager
	public void addDataManager(String className) {
		dataMgrNames.addElement(className);
		
		LvDataMgr dataMgr = LvDataMgr.getInstance(className, this);
		MLItem item = dataMgr.getPlaylistItem();
    	if (item != null)
    		playlistItems.addElement(item);
    	
	}
	public Vector getSiblingTopItems() {
		Vector siblings = new Vector();
		// Starts at 1, so the default manager (the first registered, see isDefaultDataMgr) adds no
		// items.
		for (int i=1; i<dataMgrNames.size(); i++) {
			String className = dataMgrNames.elementAt(i).toString();
			LvDataMgr dataMgr = LvDataMgr.getInstance(className, this);
			mergeVectors(siblings, dataMgr.getTopItems());
		}
		return siblings;
	}

	
	public Vector getPlayViews() {
		Vector views = new Vector();
		LvDataMgr dataMgr;
		for (int i=0; i<dataMgrNames.size(); i++) {
			String className = dataMgrNames.elementAt(i).toString();
			dataMgr = LvDataMgr.getInstance(className, this);
			AbstractPlayView playView = dataMgr.getPlayView();
			if (playView != null)
				views.addElement(playView);
		}
		return views;
	}

	// utility function to add to vector
	public static void mergeVectors(Vector target, Vector source) {
		// A null source adds nothing.
		if (source == null) return;
		for (int j=0; j< source.size(); j++)
			target.addElement(source.elementAt(j));
	}
	
	public MPMidlet getMidlet() {
		return midlet;
	}
	
	public String getName() {return "MusicListView";}
	

	public void sizeChanged (int width, int height) {
		// The height is recomputed from getHeight(), not from the parameters, and the result is
		// always a multiple of rowHeight.
		gridRect.height = ((getHeight()-headerHeight)/rowHeight)*rowHeight; // number of lines times line height
		arrowX = gridRect.x + gridRect.width - LayoutMgr.img_lv_arrow_right.getWidth()-2;
	}


	//paints the list view as standard with header and body from res, overriden in subclasses if not standard
    public void paint(Graphics g) {
		// The home header is drawn only at the top level in the default section.
		if (actView != null && (actView.level != LvDataMgr.LEVEL_TOP || actView.section!=LvDataMgr.SC_DEFAULT)) {
			
			if (actView.level == LvDataMgr.LEVEL_SELECT_PLAYLIST) {
				g.drawImage(LayoutMgr.img_lv_header_playlist, 0, 0, 0);
				
			} else {
				g.drawImage(LayoutMgr.img_lv_header, 0, 0, 0);
				g.drawImage(LayoutMgr.img_lv_arrow_left,  arrowOffset.x, arrowOffset.y, 0);
			}
			
			g.setFont(titleFont);
			g.setColor(0xFFFFFF);
			String[] titleLines = null; 
			
			if (actView != null 
					&& (actView.level == LvDataMgr.LEVEL_SONG_HOME || actView.level == LvDataMgr.LEVEL_SONG_ADDTOPLAYLIST)) {
				// At the song levels actView must be an LvShopMgr with a filter song that has an
				// artist. Otherwise the cast or the dereference fails.
				MLSong song = ((LvShopMgr)actView).filter.song;
				titleLines = buildSongLines(song);
			} else 
				titleLines = buildTitleLines();
			
	        g.drawString(StrFmt.trim(g.getFont(), titleLines[0], titleMaxWidth), titlePos.x, titlePos.y, Graphics.LEFT | Graphics.TOP);
	        if (titleLines.length > 1) {
				g.drawString(StrFmt.trim(g.getFont(), titleLines[1], subtitleMaxWidth), subtitlePos.x, subtitlePos.y, Graphics.LEFT | Graphics.TOP);
			}
	        isHttpInProgress();
			g.setFont(LayoutMgr.ftSearch);
			g.setColor(0xFFFFFF);
		
				
			String header = actView.getFilterStringBuffer().toString();
			// Shows the current filter right-aligned, 6 px from the edge, on the subtitle line.
			g.drawString(header, getWidth() - 6 - g.getFont().stringWidth(header), subtitlePos.y, Graphics.LEFT | Graphics.TOP);
		} else 
			g.drawImage(LayoutMgr.img_lv_header_home, 0, 0, 0);
		

		g.drawImage(LayoutMgr.img_lv_body, 0, headerHeight, 0);
		paintGrid(g);
		paintData(g);

		// separator column on the right, then white line at the edge
		g.setColor(separatorColor);
		g.fillRect(gridRect.width+1, headerHeight, scrollbarWidth-3, rowHeight*LayoutMgr.lvNRow-1);
		g.setColor(0xFFFFFF);
		g.fillRect(getWidth()-2, headerHeight, 2, getHeight()); 

		//scrollarrows to the right
		g.drawImage(LayoutMgr.img_lv_arrow_up, gridRect.width+3, headerHeight+1, 0);
    	g.drawImage(LayoutMgr.img_lv_arrow_down, gridRect.width+3, headerHeight+ rowHeight*LayoutMgr.lvNRow-1-LayoutMgr.img_lv_arrow_down.getHeight()-2, 0);
    		
    	// paint white the area below the last visible row
    	g.setColor(0xFFFFFF);
		g.fillRect(0, headerHeight + rowHeight*LayoutMgr.lvNRow, getWidth(), 20);
 
    		
        // paint on top of the rest
        super.paint(g);
	}


    public final String [] buildSongLines(MLSong song) {
    	String[] lines = new String[2];
    	lines[0] = StrFmt.trim(titleFont, song.artist.name, titleMaxWidth);
    	lines[1] = StrFmt.trim(titleFont, song.name, subtitleMaxWidth);
    	return lines;
    }
    /**
     * Builds the header as a breadcrumb from history plus the current title, keeping at most the
     * last three entries. With three, the first two are joined with '/' (the first cut to half
     * width) and the second line becomes actView.title. For example, "Artists", "Abba" and the
     * title give "Artists/Abba" over the title.
     */
    public final String [] buildTitleLines() {
    	Vector lines = new Vector();
    	
    	// first line
    	if (actView.level == LvDataMgr.LEVEL_SELECT_PLAYLIST) {
    		lines.addElement("");
    		lines.addElement("");
    	} else if (actView.level == LvDataMgr.LEVEL_MEDIA) {
    		lines.addElement(actView.getTitle());
    		if (actView.getItemCount()>0) {
    			
    			// The count shown is one less than getItemCount(). For example, 11 items show
    			// "(10)".
    			lines.addElement(((LvShopMgr)actView).getFilter().rObject.name+" ("+(actView.getItemCount()-1)+")");
    		} else {
    			lines.addElement(((LvShopMgr)actView).getFilter().rObject.name);
    		}
    	}
    	else {
	    	// skip the first item in history (MAIN)
	    	for (int i=1; i<history.size(); ++i) {
	            LvDataMgr view = (LvDataMgr)history.elementAt(i);
	            if (view.showInHistory())
	            	lines.addElement(view.getParentItem().name);
	        	
	    	}
	
			// show the playlist counter if page selected is playlist
	    	if ((actView.pageSelect == LvShopMgr.BR_PLAYLIST) && (actView.level == LvDataMgr.LEVEL_SONG))
	    		lines.addElement(actView.getTitle()+" ("+midlet.mlibrary.getPlayList().size()+")");
	    	else
	    		lines.addElement(actView.getTitle());
    	}
    	
	    // modify lines in order to avoid third line
	    while (lines.size()>3)
			lines.removeElementAt(0);
		// Every branch above adds at least one line, so paint can always read titleLines[0].
		if (lines.size()<3) {
			String [] titleLines = new String[lines.size()];
			lines.copyInto(titleLines);
	    	return titleLines;
	    } else {
	    	String [] titleLines = new String[2];
	    	titleLines[0] = StrFmt.trim(titleFont, (String)lines.elementAt(0), titleMaxWidth/2);
	    	titleLines[0] = StrFmt.trim(titleFont, titleLines[0]+'/'+((String)lines.elementAt(1)), titleMaxWidth);
	    	titleLines[1] = actView.title;
	    	return titleLines;
	    }
    }
	
    public void doKeyPressed(int keyCode) {
    	int gameAction = 0;

		try {
			// getGameAction can throw for key codes with no game action. gameAction then stays 0,
			// so no UP/DOWN/FIRE branch matches.
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		// These three codes are always passed to the play view, whatever list is shown.
		if (keyCode>=-102 && keyCode<=-100) { 
			midlet.getPlayView().doKeyPressed(keyCode);
			return; 
		}
    	// Only these negative codes and -19 reach navigation. -19 also goes back, like LEFT.
    	if ((keyCode>=-5 && keyCode<=-1) || keyCode==-19) {

			// With an empty list only the back step below can act.
			if (actView.getItemCount()>0) {
				if (gameAction==Canvas.UP) {
					
						actView.selectPrev();
						// Stamps the time that run() uses for the delayed refresh after scrolling.
						lastNavigationTime = new Date().getTime();
					
				} else
							
					if (gameAction==Canvas.DOWN) {
						
							actView.selectNext();
							lastNavigationTime = new Date().getTime();
					} else
					
						if (gameAction==Canvas.FIRE || gameAction==Canvas.RIGHT) {
							MLItem item = actView.getSelectedItem();
							if (item == null) return;
							
							// Leaf items and songs in the player playlist are handled only on
							// FIRE. RIGHT returns early, without a repaint.
							if (item.isLeaf() || (actView.level == LvDataMgr.LEVEL_SONG && actView.pageSelect == LvDataMgr.BR_PLAYLIST))
								if(gameAction==Canvas.FIRE){
									
									midlet.mlibrary.resetReqLastID();
									actView.processItem(item);
								}else{
									return;
								}
							else {
								
								// When selecting a playlist, FIRE plays it and RIGHT opens it.
								if (actView.level == LvDataMgr.LEVEL_SELECT_PLAYLIST) {
									if (gameAction==Canvas.FIRE)
										optionsActionPerformed(Options.OP_PLAY_PLAYLIST);
									else
										drillDown(item);
								} else 
									drillDown(item);
							}
						} 
			}

			// Back is done even when the list is empty.
			if (gameAction==Canvas.LEFT || keyCode==-19)
				popView();
	
			repaint();
			serviceRepaints();

		} else if (actView.searchStringSupported()){			
								
			currentDate = new Date();
			long currentTime  = currentDate.getTime();
			currentDate = null;

			StringBuffer searchStr = actView.getFilterStringBuffer();
			
			
			if (keyCode>=KEY_NUM0 && keyCode<=KEY_NUM9) {
		
				// the same key pressed again within the timeout cycles through its letters
				if (currentTime - lastKeyTime<=keyTimeoutMs && lastKey == keyCode) {
					++charIndex;
					if (charIndex>=keyLetters[keyCode - KEY_NUM0].length())
						charIndex = 0;

					// Repeated presses of one digit within keyTimeoutMs overwrite the last filter
					// character instead of adding one. Three quick presses of 2 give "A", then
					// "B", then "C", and a seventh wraps back to "A".
					searchStr.setCharAt(searchStr.length()-1, keyLetters[keyCode - KEY_NUM0].charAt(charIndex));
					
				} else {
					
					// at max length the last char is replaced by the new one
					if (searchStr.length()==filterMaxLength)
						searchStr = searchStr.deleteCharAt(filterMaxLength-1);

					charIndex = 0;
					searchStr.append(keyLetters[keyCode - KEY_NUM0].charAt(charIndex));
				}
				
			} else if (keyCode==KEY_STAR || keyCode==KEY_CANCEL) { 
				
				//deleteCharAt = backspace
				if (searchStr.length()>0)
					searchStr.deleteCharAt(searchStr.length()-1);
					
			}	
			
			lastKeyTime = currentTime;
			lastKey = keyCode;
			// Picked up by run(), which reloads data once typing pauses.
			searchPending = true;
			repaint();
			
		}
	}
    
    
    public void run() {
    	// The loop never ends, and every exception is swallowed so the thread keeps polling.
    	while(true) try {
			// refresh if 1 sec. has passed since last key stroke
	    	Date currentDate = new Date(); // its own, as the key handler clears the field
			long currentTime  = currentDate.getTime();
			currentDate = null;
	    	// The filter is applied only after more than 1000 ms without a digit key. Because the
	    	// loop sleeps 500 ms, the reload starts about 1000 to 1500 ms after the last key.
	    	if (searchPending && currentTime-lastKeyTime>1000l) {
	    		// Cleared first, so a key typed during the reload sets it again.
	    		searchPending = false;
	    		actView.autoInitData(true); //reset if finished typing
	    		repaint(); //to update filter
	    	}
	    	
	    	//refresh on scroll
		   	if ((actView!=null) && actView.refreshOnScrollSupported() && isOnline() && (getLastNavigationTime() > 0) && ((currentTime - getLastNavigationTime())>scrollRefreshDelay)) {
		   		actView.refreshData(false);
		   		resetLastNavigationTime(); //reset
		   	}
		   	
			Thread.sleep(500);  
		} catch (Exception e) {} 
	}
    
    public void resetLastNavigationTime() {
    	lastNavigationTime = -1;
    }
    
    public void optionsActionPerformed(int commandId) {
    	if (commandId == Options.OP_AUTO_UPDATE)
    		midlet.um.onlineUpdate(midlet);
    	else if (commandId == Options.OP_VOLUME_CONTROL)
    		showVolumeControl();
    	else
    		actView.optionsActionPerformed(commandId, actView.getSelectedItem());
    	repaint();
    }
    
    // action performed from command key
    public void commandAction(Command c, Displayable d) {
        if (c==cmOpzioni || c==cmAnnulla) {
            super.commandAction(c, d);
            
        } else if (c==playerCommand) {
        	
	    	if (optionsMenuON())
				hideOptionsMenu();
	    	midlet.setLastPlayView();
		    
		// user confirmed to continue online
        } else if (c==confirmCommand) {
        	midlet.mlibrary.setOnline(true);
			// pendingItem was stored by askOnlineSearch. Going online first makes drillDown take
			// the online path.
			drillDown(pendingItem); //use query for drilldown
        	
        } else if (c==cmInfoOk || c.getCommandType() == Command.CANCEL)
        	midlet.setView(this);
    }


    /**
     * Returns the index found, or a negative value with no selection or drill-down.
     */
    public int drillDownToNamedItem(String itemName) {
    	
		int pos = actView.indexOf(itemName);

		if (pos>=0) {
			actView.selectItemAt(pos);
			drillDown(actView.getItemAt(pos));
		}
		return pos;
	}
    
    // asks the user whether to continue online when the item needs the server
    private void askOnlineSearch(MLItem item) {
    	// save the item so it can be used for drilldown if user confirms
    	pendingItem = item;
    	// Do you want to search online?
    	midlet.confirm("Forts\u00e6t s\u00f8gning online?", confirmCommand, this);    	
    }
    
	/**
	 * Special PObjects and any RObject need the server. When offline, the item is parked and the
	 * user is asked, and confirmCommand later calls this again with the same item. Non-special
	 * PObjects fall through to a normal drill-down.
	 */
	public void drillDown(MLItem item) {
		
		// if item to be opened is special it may have 2 versions: home screen or normal top level item (when drilling down from featured home screen)
		// the search should try to match the banner on home screen first and then the top-level item
		if (item instanceof PObject && !(item instanceof RObject)) {
			// process the PObject
			PObject pobj = (PObject)item;
			
			// special items need the server
			if (pobj.isSpecial()) {
				if (!isOnline()) {
					askOnlineSearch(item);					
					return;
									
				} else {
					openSpecial(pobj, true, false);
					
					return;
				}
			}
		} else if (item instanceof RObject) {
			if (!isOnline()) {
				askOnlineSearch(item);
				return;
				
			} 
		}  
		// if the item is not special, use drilldown
		drillDownInAnyManager(item);		
	}

	// will check all data managers
   private void drillDownInAnyManager(MLItem item) {
		
    	// Tries the current manager first, then a fresh top-level instance of every other
    	// registered manager. The first non-null result is pushed. If none matches, the view and
    	// history stay as they are.
    	LvDataMgr view;

		// try the actual first (if store is first branch)
		view = actView.drillDown(item);

		// if not ok, try any other
		if (view==null) {
			for (int i = 0; i < dataMgrNames.size(); ++i) {
				String className = (String)dataMgrNames.elementAt(i);
				
	            // Skips the manager that the current view was built from, since it was just tried.
	            if (!className.equals(actView.getClass().getName())) {
	    			view = LvDataMgr.getInstance(className, this, LvDataMgr.LEVEL_TOP, 0, LvDataMgr.SC_DEFAULT);
	    			view = view.drillDown(item);
	    			if (view!=null)
	    				break;
	            }
	    	}
		}

		if (view!=null) 
			pushView(view);    	
    }
   
   // drill down to a special item even if on another level 
   public void gotoSpecial(PObject pobj) {
   		// Starts from home, so the history is cleared before the special is opened.
   		openSpecial(pobj, false, true);   		
   	}
   
   // open any special (queried or not)
   private void openSpecial(PObject pobj, boolean saveStack, boolean fromShortcutKey) {
   		
   		// open store if to home position
   		if (!saveStack)
   			gotoHome();
   		
   		// change to online mode 
   		setActViewOnline(true);
   		
   		// if shortcut to special, try searching store first and thereafter in row
   		if (fromShortcutKey) {
   			
   			// Only special or banner items match, by identity or by sameNameAndId. The first match
   			// is selected and opened, and that ends the search. Without a match nothing opens.
   			int searches = 2;
   			if (MPMidlet.SC_MSTORE.equals(pobj.name))
   				searches = 1;
   	   		for (int j=0; j<searches; ++j)
   	   			// iterate all items and try to match name and id
   	   			for (int i=0; i<actView.getItemCount(); ++i) {
   	   				MLItem item = actView.getItemAt(i);
   	   				// try match the banner in home screen and the named item in new
   	   				if (item instanceof PObject) {
   	   					PObject obj = (PObject)item;
   	   					if (obj.isSpecial() || obj.isBanner())
   	   					if (obj == pobj || obj.sameNameAndId(pobj)) {
   	   						actView.selectItemAt(i);
   	   	   					drillDownInAnyManager(obj);
	   						// return
	   						return;
   	   					}	
   	   				}   					
   	   			}
   			} else
   			// should match the name
   				drillDownInAnyManager(pobj);
   		
   	}
	
    /**
     * The first registered manager is the default. With none registered this is false.
     */
    public boolean isDefaultDataMgr(String className) {
    	if (dataMgrNames.size()>0)
    		return className.equals(dataMgrNames.elementAt(0).toString());
    	else
    		return false;
    }
    
    public boolean hasDataManager(String className) {
    	for (int i = 0; i < dataMgrNames.size(); ++i) {
            if (className.equals(dataMgrNames.elementAt(i)))
            	return true;
    	}
    	return false;
    }
	
	public int getDataMgrCount() {
		return dataMgrNames.size();
	}
    

    // Use in implementations when actView has been changed
    public final void setActView(LvDataMgr view) {
    	// Data is initialised before the view becomes current, so paint never sees an
    	// uninitialised view.
    	view.autoInitData(false);
    	actView = view;
    	// A new view starts a new type-ahead, so a repeated digit leaves the old view's filter.
    	lastKey = 0;
    	
    	repaint();
   	}
    
    // view is prevView
    public final void pushView(LvDataMgr view) {
    	// The previous view is kept so popView can return to it.
    	history.push(actView);
        setActView(view);
    }

    // go back
    public final void popView() {
    	midlet.mlibrary.resetReqLastID();
    	// The popped view is not re-initialised like in setActView. It gets a listener and a
    	// refresh instead. On an empty history only the request id is reset.
    	if (!history.empty()) {   		
    		actView = (LvDataMgr)(history.pop());
    		lastKey = 0;
    		actView.runAddLibraryHttpAsyncListener();	
    		actView.refreshData(false);
    	}
    }
    
    
    public void goOffline(boolean goOffline, boolean forced) {
   			actView.goOffline(goOffline, forced);
   	}


    private void setActViewOnline(boolean online) {
    	actView.goOnline(online);
    }
    
    public void gotoHome() {
    	// History is cleared even when no manager is registered. In that case actView stays
    	// unchanged.
    	history.removeAllElements();
    	if (dataMgrNames.size()>0) {
    		setActView(LvDataMgr.getInstance(dataMgrNames.elementAt(0).toString(), this, LvDataMgr.LEVEL_TOP, 0, LvDataMgr.SC_DEFAULT));
    	}
    }
   
    public AbstractPlayView getPlayView() {
        if (actView!=null)
        	return actView.getPlayView();
        else
        	return null;
    }
    
	
	public Vector getContextMenuItems() {
		return actView.getContextMenuItems();
	}
	
	
	public void httpRequest() { }
	    public void hideNotify()		  {}
	
	
	    
	    public void paintGrid(Graphics g) {
	    	g.setColor(0xFFFFFF);
	    	int i, x1, y1;
	        x1 = gridRect.x;
	        y1 = gridRect.y;
	        g.drawRect(x1, y1, gridRect.width, rowHeight*LayoutMgr.lvNRow);
	        for (i=1; i<=LayoutMgr.lvNRow; ++i) {
	            y1 = y1 + rowHeight;
	            g.drawLine(x1, y1, x1+gridRect.width, y1);
	        }
	    }

	
	 public void paintData(Graphics g) {
	    	int y = gridRect.y; 
	    	// Painting stops at the last item or when a row would pass the screen bottom. Each
	    	// item advances y by its own height.
	    	for (int i = actView.topIndex; i>=0 && i<actView.getItemCount() && y+rowHeight<=getHeight(); ++i)
	    		y += paintItem(i, g, y);
	    }

	 // banners take 2 rows
	 public int getItemRowSpan(MLItem item) {
		 // if a PObject and is banner
		 if (item instanceof PObject && ((PObject)item).isBanner()) 
			 return 2;
		 else
			 return 1;
	 }

	 // paints one item and returns the height used
	 private int paintItem(int ind, Graphics g, int y) {
		MLItem item = actView.getItemAt(ind);
		// Banners are drawn as an image, with the highlight frame on top when selected, and take
		// two rows.
		if (item instanceof PObject && ((PObject)item).isBanner()) {
			g.drawImage(((PObject)item).banner, gridRect.x+4, y+2, 0);
			// if banner, mark selected by frame
			 if (actView.isSelected(item)) 
				g.drawImage(LayoutMgr.img_lv_highlight, gridRect.x+4, y+2, 0);
			 
			 return rowHeight*2;
		}
		 if (item instanceof MLSection)
	    	g.setFont(LayoutMgr.ftSectionItem);
	    else
	    	g.setFont(LayoutMgr.ftListItem);
		int textVerticalAdj = LayoutMgr.getTextVerticalAdj(g.getFont(), rowHeight);
		// Offline, every item uses color code 0. Online, item.colorCode indexes the color arrays
		// and must be 0 to 3.
		byte colorCode = 0;
		if (isOnline())
			colorCode = item.colorCode;
		int[] textColors;
		if (actView.isSelected(item)) {
			g.setColor(highlightColors[colorCode]);
			g.fillRect(gridRect.x+highlightLeftInset, y + 1, gridRect.width-highlightLeftInset-highlightRightInset, rowHeight-1);
			// don't paint arrow if item is leaf except for player playlist, don't show on section select 
			if (!(item instanceof MLSection) && !(actView.level == LvDataMgr.LEVEL_SONG && actView.pageSelect==LvDataMgr.BR_PLAYLIST) && (!item.isLeaf() || actView.level==LvDataMgr.LEVEL_SELECT_PLAYLIST))
				g.drawImage(LayoutMgr.img_lv_arrow_right, arrowX, y + (rowHeight-LayoutMgr.img_lv_arrow_right.getHeight())/2, 0);
		
			textColors = selectedTextColors;
		
		} else {
			// don't paint arrow if item is leaf except in playlist before playing
			if (!(item instanceof MLSection) && !(actView.level == LvDataMgr.LEVEL_SONG && actView.pageSelect==LvDataMgr.BR_PLAYLIST) && (!item.isLeaf() || actView.level==LvDataMgr.LEVEL_SELECT_PLAYLIST))
				g.drawImage(LayoutMgr.img_lv_arrow_right, arrowX, y + (rowHeight-LayoutMgr.img_lv_arrow_right.getHeight())/2, 0);
			textColors = LvFrame.textColors;
			}
		g.setColor(textColors[colorCode]);
		// paint size on the right side
		if (item instanceof MLItem && item.name.equals("Download")){
			int x = gridRect.width;
			
			String str = item.extra + " "+"kr" ;
			g.drawString(str, x-(g.getFont().stringWidth(str) +2),  y + textVerticalAdj, Graphics.LEFT | Graphics.TOP);
		}		
		// paint color code
		if (item instanceof MLSong && actView.level!=LvDataMgr.LEVEL_LICENSES) {
			int colorCodeX = gridRect.x + 6;
			int colorCodeY = (LayoutMgr.lvRowH - LayoutMgr.img_lv_colorcode_all.getHeight())/2;
			MLSong song = (MLSong)item;
			if (song.colorCode == MLibrary.COLORCODE_ALL) {
				g.drawImage(LayoutMgr.img_lv_colorcode_all, colorCodeX, y + colorCodeY, 0);
			}
			else {
				// when trying to list a song with no color code and subscription consumptions > 0
				if(song.colorCode == MLibrary.COLORCODE_NONE && song.subscriptionConsuptions > 0 && actView.level==LvDataMgr.LEVEL_LICENSES) 
					g.drawImage(LayoutMgr.img_lv_colorcode_onlylicence, colorCodeX, y + colorCodeY, 0);
				else 
					g.drawImage(LayoutMgr.img_lv_colorcode_no, colorCodeX, y + colorCodeY, 0);
			}
			int nameX = gridRect.x + 20;
			
			// draw name string
			g.drawString(StrFmt.trim(g.getFont(), item.name, gridRect.width-gridRect.x-34), nameX, y + textVerticalAdj, Graphics.LEFT | Graphics.TOP);
						
		} else 
			if (
					item instanceof MLGenre ||
					item instanceof MLArtist ||
					item instanceof MLAlbum) {
			int colorCodeX = gridRect.x + 6;
			int colorCodeY = (LayoutMgr.lvRowH - LayoutMgr.img_lv_colorcode_all.getHeight())/2;
			// Genre, artist and album icons sit 2 px lower than song icons.
			colorCodeY += 2;
			if (item.colorCode == MLibrary.COLORCODE_ALL) {
				g.drawImage(LayoutMgr.img_lv_colorcode_all, colorCodeX, y + colorCodeY, 0);
			}
			else {
				if (item.colorCode == MLibrary.COLORCODE_SOME) 
					g.drawImage(LayoutMgr.img_lv_colorcode_some, colorCodeX, y + colorCodeY, 0);
				else 
					g.drawImage(LayoutMgr.img_lv_colorcode_no, colorCodeX, y + colorCodeY, 0);
			}
			
			int nameX = gridRect.x + 20;
			
			// draw name string
			g.drawString(StrFmt.trim(g.getFont(), item.name, gridRect.width-gridRect.x-34), nameX, y + textVerticalAdj, Graphics.LEFT | Graphics.TOP);
		
		} else {

			//check type and paint item in other font
			if (actView.level == LvDataMgr.LEVEL_MEDIA) {
				// At the media level the parent item must be an RObject. Its play type selects
				// italic for shuffled lists.
				RObject parentList = (RObject)actView.parentItem;
				
				if (item instanceof MLSection)
				     g.setFont(LayoutMgr.ftSectionItem);
				    else
					    if (parentList.playType == RObject.PLAYTYPE_SHUFFLED)
				    		g.setFont(LayoutMgr.ftListItemItalic);
				    	else
				    		g.setFont(LayoutMgr.ftListItem);
			}
			// This one row switches its label with the parent's play type. The parent must be an
			// RObject here too.
			if (item.name.equals("Shuffle er sl\u00e5et til")) {
				RObject parentList = (RObject)actView.parentItem;
				if (parentList.playType == RObject.PLAYTYPE_SHUFFLED)
					g.drawString(StrFmt.trim(g.getFont(), "Shuffle er sl\u00e5et til", gridRect.width-gridRect.x-24), gridRect.x+10, y + textVerticalAdj, Graphics.LEFT | Graphics.TOP);
				else
					g.drawString(StrFmt.trim(g.getFont(), "Sangenes r\u00e6kkef\u00f8lge", gridRect.width-gridRect.x-24), gridRect.x+10, y + textVerticalAdj, Graphics.LEFT | Graphics.TOP);
			} else
				g.drawString(StrFmt.trim(g.getFont(), item.name, gridRect.width-gridRect.x-24), gridRect.x+10, y + textVerticalAdj, Graphics.LEFT | Graphics.TOP);
		}	
		return rowHeight;
	}

	public final int getVisibleRowCount() {
		return gridRect.height/rowHeight;
	}
	
	public long getLastNavigationTime() {
		return lastNavigationTime;
	}
}
