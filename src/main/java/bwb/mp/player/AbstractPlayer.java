/*
 * Base class for playing a Vector of media items in order, in a shuffled order, or in a loop.
 * itemIndex is a position in the play order: when shuffle is on, itemAt maps it through
 * shuffleOrder to a list index. startCurrentItem only closes the old Player and announces the new
 * current item. run, executed as a Runnable, asks the subclass's createPlayer for a Player and
 * starts it once prefetched. playerUpdate reacts to media events, advancing to the next item at
 * end of media. All state changes go to a single ListPlayerListener.
 */
package bwb.mp.player;

import bwb.mp.conf.PlayerConstants;
import bwb.mp.library.MLItem;
import bwb.mp.ui.BaseView;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;





public abstract class AbstractPlayer
    implements PlayerListener,Runnable, PlayerConstants {


    public static final int STOPPED = 0;
    public static final int LOADING = 1;
    public static final int PLAYING = 2;
    public static final int SONG_ENDED = 3;

    public Vector list;
    public int listSize;
    public int itemIndex ;
    public boolean shuffle = false;
    public int[] shuffleOrder;

    public MLItem currentItem;

    public ListPlayerListener listener = null;

    public BaseView view;
    public Player player;
    public boolean repeatAll = true;


    /**
     * Shuffle is switched off before the list is replaced. The start position is currentItem's
     * index: if it sits at 3, itemIndex becomes 3; if it is missing, indexOf gives -1 and the
     * start falls back to 0. Nothing is played here.
     */
    public void setList(Vector list, MLItem currentItem) throws MediaException, IOException {
        closePlayer();

        setShuffle(false);
        this.list = list;
        listSize = list.size();
        itemIndex = 0;
        boolean isSameSelectedItem = true;

        if (currentItem != null) {
            isSameSelectedItem = this.list.indexOf(currentItem) == itemIndex;

        }



        if (!isSameSelectedItem) {
            itemIndex = this.list.indexOf(currentItem);
            if (itemIndex < 0) itemIndex = 0;
        }

        startCurrentItem();
    }


    public Vector getList() {
        return this.list;
    }

    public int getItemNdx() {
        return itemIndex;
    }



    /**
     * Only reconciles the same Vector instance that is being played. It returns true only when the
     * current item has left the list, in which case playback is stopped and the current item is
     * cleared. A size change rebuilds the shuffle order when shuffling.
     */
    public boolean resync(Vector list) {
        if (list != this.list) return false;
        boolean stopped = false;
        boolean changed = false;

        if (listSize != list.size()) {
            if (shuffle) reshuffle();
            changed = true;
            listSize = list.size();
        }
        else if (this.currentItem != itemAt(itemIndex)) {
            changed = true;
        }

        if (changed) {
            if (currentItem == null) {
                if (getActiveCount() > 0) {
                    itemIndex = 0;
                    try {
                        startCurrentItem();
                    }
                    catch (Exception e) {
                    }
                }
            }
            else {
                int idx = list.indexOf(currentItem);
				if (idx >= 0) {
                    // When shuffling, itemIndex must be the item's position in shuffleOrder, not
                    // its list index.
                    if (shuffle) {
                        itemIndex = indexInShuffle(currentItem);
                    }
                    else {
                        itemIndex = idx;
                    }
				}
				else {
				    stopped = true;
                    stopPlaying();
                    this.currentItem = null;
                    setCurrentItem(null);
				}
			}
        }
        return stopped;
    }

    public boolean stopPlaying() {
        // The result reports whether the player was playing before the stop; exceptions from stop
        // are ignored.
        boolean ret = getStatus()==PLAYING;
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Uses identity comparison and falls back to position 0 when the item is not found.
     */
    private int indexInShuffle(MLItem item) {
        for (int i=0; i<shuffleOrder.length; i++) {
            if (list.elementAt(shuffleOrder[i]) == item) {
                return i;
            }
        }
        return 0;
    }

    public void addListPlayerListener(ListPlayerListener listener) {
        this.listener = listener;
    }

    public void run() {
        try {
            player = createPlayer(itemAt(itemIndex));
            // Only a Player in the PREFETCHED state is started, after the view's volume is
            // reapplied. Any exception goes to the listener, and the resulting status is always
            // reported.
            if (player!=null && player.getState() == Player.PREFETCHED) {
                view.setActivePlayer(player);
                view.setVolume(view.getVolume());
                player.start();
            }
        }
		catch (Exception e) {
		    notifyException(e);
		}
        notifyStatus(getStatus());
    }

	public void closePlayer() {
        if (player != null) {
            player.close();
           player = null;
        }
    }

    public abstract Player createPlayer(MLItem item)
                 throws MediaException,IOException;

    public boolean prev () throws MediaException,IOException {
        // Going back before the first item wraps to the last only under repeatAll; for example,
        // with 5 items and index 0 the index becomes 4.
        if (getActiveCount() < 2 | (itemIndex < 1 && !repeatAll)) return false;
		resync(this.list);
	    itemIndex--;
        if (itemIndex < 0) itemIndex = list.size()-1;
        return reloadAndPlay(false);
    }

    public final boolean skipToNext(boolean playNext) throws MediaException,IOException {
        if (getActiveCount() < 2
            || (!repeatAll && itemIndex >= list.size()-1)) return false;
		// When resync stopped playback because the current item was removed, the index is kept
		// rather than incremented.
		if (!resync(this.list)) itemIndex++;
 
        // Running past the end restarts at position 0 with a fresh shuffle order.
        if(itemIndex >= list.size())
        {
            itemIndex = 0;
            if (shuffle) reshuffle();
        }


        return reloadAndPlay(playNext);
    }

     public boolean next() throws MediaException,IOException {
            return skipToNext(false);
    }

    public final boolean reloadAndPlay(boolean play) throws MediaException,IOException {
        // The status is read before startCurrentItem closes the Player, so an item that was
        // playing continues on the new one.
        int state = getStatus();

        startCurrentItem();

        if (state == PLAYING || play) {
            playPause();
        }

        return true;
    }

    public int getActiveCount() {
        if (list == null) return 0;
        return list.size();
    }

    public MLItem getCurrentPlayable() {
        return currentItem;
    }

    public final MLItem itemAt(int index) {
        // A single item bypasses shuffleOrder, so it is reachable even when no order has been
        // built.
        if (!shuffle || getActiveCount() == 1) {
            return (MLItem) this.list.elementAt(index);
        }
        else {
            return (MLItem) this.list.elementAt(shuffleOrder[index]);
        }
    }

    public void setShuffle(boolean b) {
        boolean oldValue = shuffle;
        shuffle = b;

        // With fewer than two items only the flag changes.
        if (getActiveCount() > 1) {
            if (! b && oldValue) {
                itemIndex = list.indexOf(itemAt(itemIndex));
            }
            if (b) {
                reshuffle();
            }
            // The player is rebuilt at play-order position 0 and resumes only if it was playing;
            // exceptions are swallowed.
            try {
                boolean playing = getStatus() == PLAYING;
                closePlayer();
                itemIndex = 0;
               reloadAndPlay(playing);

                setCurrentItem(itemAt(itemIndex));
            }
            catch (Exception e) {

            }
        }
    }

    public boolean getShuffle() {
        return this.shuffle;
    }

    public boolean toggleShuffle() {
        setShuffle(!shuffle);
        return this.shuffle;
    }

    // Builds a randomly permuted play order over the list indices
    public final void reshuffle() {
        // Builds a Fisher–Yates permutation. Each position i swaps with a random j in i..size-1;
        // the unsigned shift keeps the value non-negative, so k stays in 0..range. For 3 items,
        // i=0 picks j from 0..2, then i=1 picks j from 1..2.
        if (this.list!= null && getActiveCount() > 0) {
            shuffleOrder = new int[list.size()];
            for (int i=0; i<shuffleOrder.length; i++) {
                shuffleOrder[i] = i;
            }

            Random rnd = new Random();
            for (int i=0; i<this.list.size()-1; i++) {
                final int range = list.size()-i-1;
                int k = Math.abs(rnd.nextInt() >>> 1) % (range+1);
                int j = k+i;

                if (j != i) {
                    int val = shuffleOrder[i];
                    shuffleOrder[i] = shuffleOrder[j];
                    shuffleOrder[j] = val;
                }
            }
        }
    }

    public final void startCurrentItem() throws MediaException,IOException {
        closePlayer();
        // Closes any Player and announces the item at itemIndex with an unknown duration of -1;
        // playback itself starts elsewhere.
        if (getActiveCount() > 0) {

            setCurrentItem(itemAt(itemIndex));
            notifyDurationUpdated(-1);
        }
    }

public long getElapsed() {
        // Returns Player.TIME_UNKNOWN when no Player exists.
        long mediaTime = Player.TIME_UNKNOWN;
        if (player != null) {
            mediaTime = player.getMediaTime();
        }
        return mediaTime;
    }

    abstract public int playPause()
        throws MediaException,IOException;

    public int getStatus() {
        // STARTED maps to PLAYING and PREFETCHED maps to STOPPED; any other Player state counts as
        // LOADING.
        if (player==null) return STOPPED;
        int ret = STOPPED;
        if (player.getState() == Player.STARTED) {
            ret = PLAYING;
        } else if (player.getState() != Player.PREFETCHED) {
            ret = LOADING;
        }

        return ret;
    }


    public void playerUpdate(Player player, String event, Object eventData) {

        try {
            if (event == PlayerListener.END_OF_MEDIA) {
                notifyStatus(SONG_ENDED);
                // A single-item list under repeatAll rewinds and restarts in place. Otherwise the
                // next item is forced to play, and STOPPED is reported when there is no next item.
                if (getActiveCount() == 1 && repeatAll) {
                    player.setMediaTime(0);
                    player.start();

                }
                else if (!skipToNext(true)) {
                    notifyStatus(STOPPED);
                }
            }

            else if (event == PlayerListener.STARTED) {
                notifyStatus(PLAYING);
            }
            else if (event == PlayerListener.CLOSED) {
                notifyStatus(STOPPED);
            }
            else if (event == PlayerListener.DURATION_UPDATED) {
                notifyDurationUpdated(((Long)eventData).longValue());
            }
            else if (event == PlayerListener.VOLUME_CHANGED) {
				// nothing to do
            }
            else if (event == PlayerListener.ERROR) {
                // On a player error the Player is closed and dropped, so getStatus then reports
                // STOPPED.
                closePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyException(new Exception("playerUpdate("+player+"," + event + "," + "eventData)" + e));
        }

    }

	/**
	 * Each notifier does nothing while no listener is set; addListPlayerListener replaces the
	 * single listener.
	 */
	public final void setCurrentItem(MLItem item) {
		this.currentItem = item;
		if (listener != null) {
			listener.playableChanged(item);
		}
	}

	public final void notifyStatus(int status) {
		if (listener != null) {
			listener.playerStatusChanged(status);
		}
	}

	public final void notifyDurationUpdated(long time) {
		if (listener != null) {
			listener.durationUpdated(time);
		}
	}

	public final void notifyException(Exception e) {
		if (listener != null) {
			listener.playerException(e);
		}
	}


}
