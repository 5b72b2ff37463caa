/*
 * Rescans the configured song folders on its own thread and rebuilds the library from the result.
 * run collects file entries with collectSongFiles and dirScan, then hands them to
 * library.parseCheckSongs. It then stores the playlist and local songs, clears the library and
 * reloads it from the record stores, reporting progress at 20, 40, 60, 80 and 100 before
 * completion. The abort flag is checked between the early steps. abort(String) reports its error
 * through the listener, so the listener must be registered before start.
 */
package bwb.mp.library;

import bwb.mp.MPMidlet;
import bwb.mp.init.Init;
import bwb.mp.listview.LvFrame;
import bwb.mp.listview.LvShopMgr;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class CheckSongs extends Thread {

    private CheckSongsEventListener checkSongsEvent;
    private MLibrary library;
    private MPMidlet midlet;
    private boolean abort=false;


    public CheckSongs(LvShopMgr lvShopMgr, MLibrary library) {
        super();
        midlet = lvShopMgr.getMidlet();
        this.library = library;
    }

    /**
     * addEventListener()
     * Registers an event listener.
     */
    public void addEventListener(CheckSongsEventListener listener) {
        // Eventlistener implemented via interface
        checkSongsEvent = listener;
    }

    /**
     * reportCheckProgress()
     * Method to trigger the event at the listener object. Registered with addEventListener().
     * @param percent
     */

    private void reportCheckProgress(int percent) {
        if (checkSongsEvent != null) checkSongsEvent.checkProgressChanged(percent);
    }

    /**
     * reportCheckCompleted()
     * Method to trigger the event at the listener object. Registered with addEventListener().
     * @param completed
     */
    private void reportCheckCompleted(boolean completed) {
        if (checkSongsEvent != null) checkSongsEvent.checkCompleted(completed);
    }

    public void abort() {

        abort=true;
    }

    /**
     * Sets the flag, then calls checkError directly on the listener.
     */
    public void abort(String errorMsg) {
        abort();
        checkSongsEvent.checkError(errorMsg);
    }

    public void run() {
        try {
               Vector foundFiles;
               // scan for files and paths
               foundFiles=collectSongFiles();
               // Abort is honoured only at these checks; past the one after storeLocalSong, the
               // rebuild runs to its end.
               if (abort) return;
               reportCheckProgress(20);
               // update list of songs
               boolean parsed = library.parseCheckSongs(foundFiles);
               if (abort) return;
               if (parsed) {
                   reportCheckProgress(40);
                   // The music list view is sent to its home position before the library is
                   // cleared and reloaded.
                   LvFrame listView= midlet.getListView("MusicListView");
                   listView.gotoHome();
                   library.storePlaylist();
                   reportCheckProgress(60);
                   library.storeLocalSong();
                   if (abort) return;
                   reportCheckProgress(80);
                   Init init = new Init(library, midlet);
                   // Runs after the stores above; initFS and initPlaylist then reload the library
                   // from the record stores.
                   library.clearAll();
                   library.init();
                   init.initFS(init.RECORD_STORE,true);
                   init.initPlaylist(init.RECORD_STORE_PLAYLIST);
                   reportCheckProgress(100);
                   // Waits 500 ms after reporting 100 before reporting completion.
                   Thread.currentThread().sleep(500);
                   reportCheckCompleted(!(abort));
                   return;
               } else {
                   abort("Opdatering af sang mislykkedes");
               }
        } catch (Exception ex) {
                 abort("Opdatering af sang mislykkedes");
                 return;
         }
   }

    /**
     * Builds a flat vector of name and path pairs from every configured folder; any failure
     * returns null rather than a partial list.
     */
    private Vector collectSongFiles() {
        Vector foundFiles = new Vector();
        String songsFolder;
        String folderUrl="";
        Vector songsFolderVector;

        try{
            songsFolderVector=midlet.um.getCurrentConfig().midletInfo.songsFolders;
            for (int i=0;i<songsFolderVector.size();i++) {
                songsFolder=(String)songsFolderVector.elementAt(i);
                boolean scanSubdirs=songsFolder.startsWith("1");
                folderUrl="file://"+songsFolder.substring(2);
                dirScan(foundFiles,folderUrl,scanSubdirs);
            }
   } catch (Exception ex){
       return null;
   }
            return foundFiles;
        }

    public void dirScan(Vector files, String rootDirectory,boolean scanSubdirs) {
       FileConnection dirFolder=null, sibling=null;
       try{
       dirFolder = (FileConnection) Connector.open(rootDirectory);
       // The listing is taken before the folder connection is closed, and the enumeration is
       // walked afterwards.
       Enumeration enu = dirFolder.list();
       dirFolder.close();
       while(enu.hasMoreElements()){
         String entry = (String) enu.nextElement();
         String entryUrl=rootDirectory+entry;
         // Entries excluded by the configuration are skipped before they are opened.
         if (midlet.um.getCurrentConfig().midletInfo.excludeFilePath(entryUrl)) continue;
         try{
          sibling = (FileConnection)Connector.open(entryUrl);
         if(sibling.isDirectory()){
             sibling.close();
             // list() gives subdirectory names with a trailing slash, so root plus entry is the
             // child folder's URL.
             if (scanSubdirs)  dirScan(files,rootDirectory+entry,scanSubdirs);
             continue;
         }
         sibling.close();
         } catch (Exception ex) {
             // An entry that cannot be opened or queried is skipped; the scan goes on.
             try { if (sibling != null) sibling.close(); } catch (Exception e) {}
             continue;
         }
         if (midlet.um.getCurrentConfig().midletInfo.extensionFound(entry)) {
             files.addElement(entry);
             files.addElement(entryUrl.substring(8));
         }
        }
        }
       catch (Exception ex) {
               // A folder that cannot be listed adds nothing.
               try { if (dirFolder != null) dirFolder.close(); } catch (Exception e) {}
               return;
       }
    }

 }
