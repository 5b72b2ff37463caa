/*
 * Holds the shared state and behaviour of a list view's data source, while subclasses supply
 * loading, drill-down and menu logic through the abstract methods. The item vector, the selected
 * index and topIndex, the first visible row, together drive scrolling. selectNext and selectPrev
 * move the selection, ask subclasses to preload or load more items near the edges, and then adjust
 * topIndex using the frame's row spans and visible row count. refreshData swaps in new items while
 * keeping the selected item at the same screen offset. Instances are made by class name through
 * getInstance, and the subscription prompt runs through subscribe and then commandAction.
 */
package bwb.mp.listview;

import bwb.mp.conf.PlayerConstants;
import bwb.mp.library.LibraryHttpAsyncEventListener;
import bwb.mp.library.MLItem;
import bwb.mp.library.MLSection;
import bwb.mp.library.MLibrary;
import bwb.mp.playerview.AbstractPlayView;
import bwb.mp.ui.AlertPanel;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class LvDataMgr implements LibraryHttpAsyncEventListener, CommandListener, PlayerConstants
{
    /**
     * Level codes; LEVEL_SONG_HOME, LEVEL_SONG_ADDTOPLAYLIST, LEVEL_SELECT_PLAYLIST and
     * LEVEL_MEDIA make selectNext and selectPrev skip MLSection rows instead of loading more data.
     */
    public static int LEVEL_TOP = 0;
    public static int LEVEL_GENRE = 1;  
    public static int LEVEL_SELECT_GROUP = 2;
    public static int LEVEL_SELECT_PLAYLIST = 3;
    public static int LEVEL_ARTIST = 4;
    public static int LEVEL_ALBUM = 5;
    public static int LEVEL_SONG = 6;
    public static int LEVEL_SONG_HOME = 7;
    public static int LEVEL_SONG_ADDTOPLAYLIST = 8;
    public static int LEVEL_RADIO = 20;
    public static int LEVEL_MEDIA = 23;
    public static int LEVEL_LICENSES = 24;
    
    public static int SC_DEFAULT = 200;
    public static int SC_STORE = 201;
    
    public static int BR_NONE = 0;
    public static int BR_ALBUM = 100;
    public static int BR_PLAYLIST = 101;
    public static int BR_RECENT = 102;
    public static int BR_SPECIAL = 103;
    public static int BR_LOCAL = 104;
    
    public LvFrame frame;

    public Vector data;
    public int level;
    public int nextLevel;
    public MLItem parentItem;
   
    /**
     * The item that loading is positioned around: the last item when moving down, and the selected
     * item during refreshData.
     */
    public MLItem anchorItem;
    public int section;
    public String title = "Untitled"; 

    /**
     * Starts at -1 and becomes 0 once setData runs.
     */
    public int topIndex = -1;
    public int selectedIndex = 0;
    
    public int pageSelect;

    // 0: none, 1: up, 2: down, 3: refresh
    public byte moveDirection = 0;
    
    public AlertPanel alertPanel;
    
    public static Command closeCommand = new Command("Luk", Command.STOP, 1);

    private Command subscribeCommand = new Command("Ja", Command.SCREEN, 1);
    private String subscribeUrl = "";

    public int pendingOption = 0;
    
    public abstract void init(LvFrame frame);
    public abstract void init(LvFrame frame, int _level, int _pageSelect, int _section);
    public abstract StringBuffer getFilterStringBuffer();
    public abstract LvDataMgr drillDown(MLItem item);
    public abstract void processItem(MLItem item);
    public abstract void autoInitData(boolean isFullRefresh);
    public abstract void runAddLibraryHttpAsyncListener();
    public abstract void refreshData(boolean isEmptyList);

    public abstract void preLoadData(MLItem item);

    public abstract int loadMoreData(MLItem item);
    public abstract Vector getContextMenuItems();
    
    public abstract Vector getTopItems();
    
    public abstract MLItem getPlaylistItem();
    
    public abstract void optionsActionPerformed(int result, MLItem selectedItem);
    
    public abstract void goOffline(boolean offline, boolean forced);

    public abstract void goOnline(boolean fullRefresh);
    
    public abstract boolean httpInProgress();
    
    public abstract AbstractPlayView getPlayView();
    
    public abstract boolean showInHistory();
    
    public abstract boolean searchStringSupported();
    
    public abstract boolean refreshOnScrollSupported();
    
    /**
     * Loads the class by name, which needs a public no-argument constructor, then calls
     * init(frame); a failure to load or create it is printed and null is returned.
     */
    public static LvDataMgr getInstance(String className, LvFrame frame)
    {
        LvDataMgr dMgr = null;
        try{
            Class dMgrClass = Class.forName(className);
            if ((dMgr = (LvDataMgr)dMgrClass.newInstance()) != null)
                dMgr.init(frame);            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dMgr;
    }

    public static LvDataMgr getInstance(String className, LvFrame frame, int _level, int _pageSelect, int _section)
    {
        LvDataMgr dMgr = null;
        try{
            Class dMgrClass = Class.forName(className);
            if ((dMgr = (LvDataMgr)dMgrClass.newInstance()) != null)
                dMgr.init(frame, _level, _pageSelect, _section);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dMgr;
    }

    /**
     * A null vector becomes an empty one so getItemCount and the loops stay valid; topIndex
     * returns to 0 but selectedIndex is left for the caller to reposition.
     */
    public final void setData(Vector _data)
    {
    	if (_data != null)
    		data = _data;
    	else
    		data = new Vector();
    	topIndex = 0;
    }
    
    public MLItem getParentItem()
    {
    	return parentItem;
    }
    
    /**
     * Unlike getSelectedItem this does no bounds check, so i must be within 0 to getItemCount()-1.
     */
    public MLItem getItemAt(int i)
    {
    	return (MLItem)data.elementAt(i);
    }
    
    public String getTitle()
    {
    	return title;
    }
    
    public void setTitle(String _str)
    {
    	title = _str;
    }
    
    //Shortcut for setTitle
    public void setTitle(MLItem item, String _str)
    {
    	if (item != null)
    	{
    		setTitle(item.name);
    	}
    	else
    	{
    		setTitle(_str);
    	}
    }
    
    public Vector getData()
    {
    	return data;
    }
    
    public int getItemCount()
    {
    	if (data != null)
    		return data.size();
    	else
    		return 0;
    }
    
    /**
     * The order matters: the frame goes home first so the named drill-down starts from the top,
     * and only then is the music list view shown.
     */
    public void gotoPlaylist()
    {
    	frame.gotoHome();
    	frame.drillDownToNamedItem("3Playliste");
    	frame.midlet.setView(frame.midlet.getListView("MusicListView"));
    }
    
    /**
     * Moves the selection down one selectable row and scrolls topIndex just enough to keep it
     * inside the visible rows.
     */
    public void selectNext()
    {
        int rowSpan = 0;
        if (level == LEVEL_SONG_HOME || level == LEVEL_SONG_ADDTOPLAYLIST || level == LEVEL_SELECT_PLAYLIST || level == LEVEL_MEDIA)
        {
        	boolean rowFound = false;
        	int saveSelIndex = selectedIndex;
            // Steps past MLSection rows; if only sections follow, the loop runs out and the old
            // selection is restored below.
            while (selectedIndex < getData().size() - 1) //In this case getData() and getItemCount() is same. 
            {
                selectedIndex++;
                rowSpan++;
                if (!(getSelectedItem() instanceof MLSection))
                {
                	rowFound = true;
                    break;
                }
            }
            if (!rowFound)
            {
            	selectedIndex = saveSelIndex;
            	return;
            }
            
            // rowSpan is the number of rows stepped over, so the check asks whether shifting the
            // top by that amount would still leave too many rows above the new selection, and if
            // so it scrolls by the full step.
            if (getItemCount() > 1 && rowSpanBetween(topIndex + rowSpan - 1, selectedIndex) > frame.getVisibleRowCount())
            {
            	topIndex += rowSpan;
            }
            return;
        }

        // This path reads the last item, so it needs at least one item in data.
        moveDirection = 2;
        anchorItem = getItemAt(getData().size()-1);       

    	selectedIndex++;
    	// When the selection reaches limitStartHttp items from the end, more data is requested
    	// ahead of time; with 50 items and a limit of 5, this happens on reaching index 45.
    	if (selectedIndex == getData().size() - ViewFilter.limitStartHttp)
    	{
    		preLoadData(anchorItem);
    	}
        else if (selectedIndex >= getData().size())
        {
            // Past the end, a synchronous load is tried; if it adds nothing, the selection moves
            // back to the last item.
            loadMoreData(anchorItem);
            
            //Nothing more was loaded
            if (selectedIndex >= getData().size())
            {
            	--selectedIndex;
            }
        }
        
        // Scrolls one row at a time, since only one step was taken.
        if (getItemCount() > 1 && rowSpanBetween(topIndex, selectedIndex) > frame.getVisibleRowCount())
        {
        	topIndex++;
        }
        return;
    }
    
    /**
     * Moves the selection up one row, loading earlier data when it passes the first item, and
     * keeps it visible.
     */
    public void selectPrev()
    {
    	if (level == LEVEL_SONG_HOME || level == LEVEL_SONG_ADDTOPLAYLIST || level == LEVEL_SELECT_PLAYLIST || level == LEVEL_MEDIA)
        {
        	boolean rowFound = false;
        	int saveSelIndex = selectedIndex;
        	while (selectedIndex > 0)
            {
                selectedIndex--;
                if (!(getSelectedItem() instanceof MLSection))
                {
                	rowFound = true;
                    break;
                }
            }

            // With no selectable row above, the selection stays put and the view snaps to the top.
            if (!rowFound)
            {
            	selectedIndex = saveSelIndex;
            	topIndex = 0;
            	return;
            }
        }
    	else
    	{
        	// Loading here is anchored on the first item, so data must not be empty.
        	moveDirection = 1;
    	    MLItem item = getItemAt(0);

    	    selectedIndex--;
    		if (selectedIndex == ViewFilter.limitStartHttp)
    		{
    			preLoadData(item);
    		}
    		// A return value of 0 means nothing was loaded and the selection goes back to 0;
    		// otherwise, for example a return of 10 selects index 9 and makes it the top row.
    		if (selectedIndex < 0)
    		{
    			int index = loadMoreData(item); 
    			if (index == 0)
    			{
    				selectedIndex++; //Can't load more data
    			}
    			else
    			{
    				selectedIndex = index-1;
    				topIndex = selectedIndex;
    			}
    		}
    	}
    	
        // Keeps the selection from going above the visible area.
        if (selectedIndex < topIndex)
        	topIndex = selectedIndex;
    }

    public MLItem getSelectedItem()
    {
    	if (selectedIndex >= 0 && selectedIndex < getItemCount())
    		return getItemAt(selectedIndex);
    	else
    		return null;
    }
    
    public void replaceSelectedItem(MLItem item)
    {
    	if (selectedIndex >= 0 && selectedIndex < getItemCount())
    		getData().setElementAt(item, selectedIndex);
    }
    
    public boolean isSelected(MLItem item)
    {
    	if (item == getSelectedItem())
    		return true;
    	else
       		return false;
    }

    public int getSelectedIndex()
    {
    	return selectedIndex;
    }
 
    public int indexOf(MLItem item)
    {
    	if (getData() != null)
    		return getData().indexOf(item);
    	else
    		return -1;
    }
 
    /**
     * Linear search returning the first item whose name equals the argument, or -1; name must not
     * be null.
     */
    public int indexOf(String name)
    {
    	for (int i=0; i<getItemCount(); i++)
    	{
    		MLItem item = getItemAt(i);
    		if (name.equals(item.name))
    		{
    			return i;
    		}
    	}
    	return -1;
    }

    public void selectItemAt(int index)
    {
    	selectWithOffset(index, index);
    }
    
    public void selectItem(MLItem item)
    {
    	int index = getData().indexOf(item);
    	selectItemAt(index);
    }

    /**
     * Sums the frame's row span of every item from topIndex to botIndex inclusive, so both bounds
     * must be valid indexes.
     */
    public final int rowSpanBetween(int topIndex, int botIndex)
    {
    	int total = 0;
    	for (int i = topIndex; i <= botIndex; i++)
    		total += frame.getItemRowSpan(getItemAt(i));
    	return total;
    }
    
    //Selects index and places it offset rows below the top of the view
    public final void selectWithOffset(int index, int offset)
    {
        // With 11 items, 5 visible rows, index 10 and offset 2, topIndex starts at 8, and the loop
        // below lowers it to 6 so the last page stays full.
        if (index >= 0)
        {
        	selectedIndex = index;
        	if (offset >= 0 && offset < frame.getVisibleRowCount())
        	{	
        		topIndex = selectedIndex - offset;
        	}
        	else
        	{
        		topIndex = selectedIndex;
        	}

        	if (topIndex < 0 || topIndex >= getItemCount())
            	topIndex = 0;

            // Pulls the top back while fewer than a screen's worth of items lie below it, unless
            // it is already 0.
            while (topIndex > 0 && getItemCount() - topIndex < frame.getVisibleRowCount())
            {
            	topIndex--;
            }
        }
        else
        {
        	// A negative index, for example from a failed indexOf, resets both the view and the
        	// selection to the top.
        	topIndex = 0;
        	selectedIndex = 0;
        }
    }
    
    /**
     * Replaces the items while keeping the previously selected item, if still present, at the same
     * distance below the top row.
     */
    public void refreshData(Vector newData)
    {
        // Taken before setData resets topIndex to 0.
        int offset = selectedIndex - topIndex;

        moveDirection = 3;
    	anchorItem = getSelectedItem();
    	
    	// moveDirection is 3 only while the data is swapped, then returns to 0.
    	setData(newData);

    	moveDirection = 0;
   		if (anchorItem == null)
   			selectWithOffset(0, offset);
   		else
   			selectWithOffset(MLibrary.indexOfMLObject(data, anchorItem), offset);

    	frame.repaint();
    } 
    
    /**
     * Appends the source elements to target in order; a null source adds nothing.
     */
    public static void addToVector(Vector target, Vector source)
    {
    	if (source == null)
    		return;
    	
    	for (int i=0; i<source.size(); i++)
    	{
    		target.addElement(source.elementAt(i));
    	}
    }
    
    /**
     * Keeps the URL for commandAction, which runs only if the user accepts the confirmation.
     */
    public void subscribe(String url)
    {
        subscribeUrl = url;
        frame.midlet.confirm("For afspilning kræves et Lydkanal-abonnement. Ønsker du at abonnere?", subscribeCommand, this);
    }

    /**
     * Responds only to the subscription command; other commands are ignored.
     */
    public void commandAction(Command c, Displayable d)
    {
    	if (c == subscribeCommand)
    	{
            try
            {
                frame.midlet.platformRequest(subscribeUrl);
                // The subscription URL is opened and the MIDlet then ends itself; any exception
                // leaves the application running without a message.
                frame.midlet.notifyDestroyed();
            }
            catch (Exception ee)
            {
            	
            }
            return;
        }
    }
}
