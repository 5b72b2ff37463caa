/*
 * Buys and downloads one song on its own thread. run picks the first configured payment folder
 * with more free space than the song needs. downloadFrom then follows the payment URL through HTTP
 * redirects and XML licence replies, recursing with a hop counter, until a media response arrives.
 * saveContent writes that response to a name chosen by resolveFileName. The volatile userAbort
 * flag ties these steps together: abort sets it on user request and on every reported error, and
 * later steps check it to stop writing, delete partial files and skip registering the song.
 * Register the listener before start, because error paths call it directly.
 */
package bwb.mp.library;

import bwb.mp.MPMidlet;
import bwb.mp.conf.PlayerConstants;
import bwb.mp.init.Init;
import bwb.utils.FullBufferInputStream;

import com.h3g.drm.CFMWriter;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

public class Buy extends Thread implements PlayerConstants{

    private BuyEventListener buyEvent;
    private MLSong song;
    private MLibrary library;
    private MPMidlet mpmidlet;
    /**
     * Expected byte count, copied from the song in run; it serves both the free-space check and
     * the divisor for download percentages.
     */
    private int fileSize;
    private String fileExtension;
    private String paymentUrl;
    /**
     * Empty until resolveFileName stores the chosen file name with its extension; run appends it
     * to folderUrl to build the library path.
     */
    private String fileBaseName="";
    private String folderUrl;
    /**
     * Set anew for each media response in downloadFrom; it selects the DRM writer and the .dcf
     * extension.
     */
    private boolean drmProtected;
    /**
     * volatile so that an abort called from another thread is seen by the download loops.
     */
    private volatile boolean userAbort=false;
    /**
     * Highest hop count at which a redirect is still followed.
     */
    private int retryMax = 10;


    public Buy(MLSong song, MPMidlet mpmidlet) {
        super();
        this.song = song;
        this.mpmidlet = mpmidlet;
        this.library = mpmidlet.mlibrary;
    }

    /**
     * addEventListener()
     * Registers an event listener.
     */
    public void addEventListener(BuyEventListener listener) {
        // Eventlistener implemented via interface
        buyEvent = listener;
    }

    /**
     * reportDownloadProgress()
     * Method to trigger the event at the listener object. Registered with addEventListener().
     * @param percent
     */

    private void reportDownloadProgress(int percent) {
        if (buyEvent != null) buyEvent.downloadProgressChanged(percent);
    }

    /**
     * reportDownloadCompleted()
     * Method to trigger the event at the listener object. Registered with addEventListener().
     * @param completed
     */
    private void reportDownloadCompleted(boolean completed, MLSong song) {
        if (buyEvent != null) buyEvent.downloadCompleted(completed,song);
    }

    public void abort() {
        abort(false);
    }

    /**
     * Both overloads set the flag and clear MLibrary.noMessage, which run sets for the length of
     * the purchase.
     */
    public void abort(boolean show) {
        userAbort=true;
        MLibrary.noMessage=false;
    }


    public void run() {
        // Stays set while the purchase runs; it is cleared again at the normal end of run or by
        // abort.
        MLibrary.noMessage=true;
        try {
            this.fileExtension = song.fileExtension;
            this.fileSize = song.fileSize;
            this.paymentUrl = song.paymentUrl;
            Vector paymentFolders = mpmidlet.um.getCurrentConfig().midletInfo.paymentFolders;
            String songDir="";
            boolean freeSpace=false;
            String websample="";
            // Stops at the first folder whose free space strictly exceeds fileSize, and skips
            // folders that are missing or throw. Example: folders with 3,000,000 and 5,000,000
            // free bytes and a 4,000,000-byte song give the second folder.
            for (int i=0;(!(freeSpace) && (i<paymentFolders.size()));i++) {
                songDir="file://"+(String)paymentFolders.elementAt(i);
                FileConnection savePath=null;
                try{
                    savePath = (FileConnection) Connector.open(songDir);
                    if(savePath.exists()) {
                        long availableSpace= savePath.availableSize();
                        if (availableSpace>fileSize) {
                            freeSpace=true;
                            websample+=songDir + " OK  free space "+availableSpace+" > "+fileSize+" required can write = "+savePath.canWrite()+"; \n ";
                        }
                    }
                } catch (Exception ex) {
                } finally {
                    if(savePath!=null) savePath.close();
                }
            }
            // With no folder large enough, the purchase aborts and a storage error goes to the
            // listener.
            if (!(freeSpace)) {
                abort();
                buyEvent.downloadError("Hukommelsen er fuld");
                return;
            }
            // songDir still holds the folder that ended the loop.
            folderUrl=songDir;
            // The hop count starts at 0.
            downloadFrom(paymentUrl,0);
            // Every failure in the download chain calls abort, so a failed or cancelled download
            // skips the library update.
            if (!(userAbort)) {
                String file=folderUrl+fileBaseName;
                file=file.substring(8);
                // download complete
                Init init = new Init(library);
                // buySong returns the song object that is then reported and recorded.
                song = library.buySong(song,file);
                library.runExtractLocal();
                reportDownloadCompleted(!userAbort,song);
               try{
                   // A failure to record the bought song is ignored; completion has already been
                   // reported.
                   init.addBoughtSong(song);
               }catch(Exception e){
                }

            }
            MLibrary.noMessage=false;
        } catch (Exception ex) {
            // Any exception not handled further down ends the purchase with the generic purchase
            // error.
            buyEvent.downloadError("Det er ikke muligt at gennemf\u00f8re k\u00f8bet");
            abort();
        }
     return;
    }


   /**
    * Fetches url and dispatches on status code and Content-Type; i is the number of hops taken so
    * far. Redirects and delivery URLs recurse with a larger i, so the whole chain runs on this
    * thread and the stack grows by one frame per hop.
    */
   public final void downloadFrom(String url, int i) {

        HttpConnection connection = null;
        InputStream inStream = null;
        try {
                connection = (HttpConnection) javax.microedition.io.Connector.open(url);
                this.mpmidlet.setUserAgent(connection);
                int responseCode = connection.getResponseCode();

                // Status codes 300 to 309 are all treated as redirects.
                if (responseCode >= 300 && responseCode <= 309) {
                    // Error code 3xx - moved/temp moved/temporary
                    String location = connection.getHeaderField("Location");
                    if (location != null) {
                        // Try again
                        i++;
                        if (i <= retryMax) {
                            downloadFrom(location, i);
                        } else {
                            buyEvent.downloadError("Det er ikke muligt at gennemf\u00f8re k\u00f8bet");
                            abort();
                        }
                    } else {
                        // No header
                        buyEvent.downloadError("Det er ikke muligt at gennemf\u00f8re k\u00f8bet");
                        abort();
                    }
                } else if (responseCode == HttpConnection.HTTP_OK) {

                    // Handle OK response
                    String contentType= null;

                    // Without a Content-Type header, toLowerCase throws and the catch below
                    // reports the generic error.
                    contentType = connection.getHeaderField("Content-Type").toLowerCase();
                    if (contentType.startsWith("application/") || contentType.startsWith("audio/") || contentType.startsWith("video/")) {
                        this.drmProtected=(contentType.startsWith("application/"))||(contentType.indexOf("fwd=no")>-1);
                        inStream = connection.openInputStream();
                        saveContent(inStream);
                    } else if (contentType.startsWith("text/")) {
                        inStream = connection.openInputStream();
                        // A text response is the payment server's XML, either an error or a
                        // licence that points to the delivery URL.
                        parseResponseXml(inStream, connection, i);
                    } else {
                        // Any other content type fails the purchase.
                        abort();
                        buyEvent.downloadError("Det er ikke muligt at gennemf\u00f8re k\u00f8bet");
                    }
                } else {
                    // Any other response code fails the purchase
                    buyEvent.downloadError("Det er ikke muligt at gennemf\u00f8re k\u00f8bet");
                    abort();
                }
            } catch (Exception e) {
                buyEvent.downloadError("Det er ikke muligt at gennemf\u00f8re k\u00f8bet");
                abort();
            } finally {
                // Also runs after nested recursive calls, where parseResponseXml may already have
                // closed both; failures on this second close are ignored.
                if (inStream != null) {
                    try { inStream.close(); } catch (Throwable t) {}
                }
                if (connection != null) {
                    try { connection.close(); } catch (Throwable t) {}
                }
             }
    }

    /**
     * Passes the text of a tcaoc child to library.readRoaming; a null root, an absent element or
     * any other failure is ignored, so roaming data never stops a purchase.
     */
    private void handleRoaming(Element root) {
        try {
            // Get the tcaoc element
            Element tcaocElm = root.getElement(null, "tcaoc");
            if(tcaocElm != null) {
                String tcaoc = (String)tcaocElm.getChild(0);
                library.readRoaming(tcaoc);
            }
        }  catch (Exception ex) {
        }
    }


    /**
     * Parses the body as UTF-8 and routes by exception: it first tries the error form, then the
     * licence form.
     */
    private void parseResponseXml(InputStream inStream, HttpConnection connection, int i) {
        Document response = new Document();
        String errorText="", location="";
        KXmlParser parser = new KXmlParser();
        try {
            parser.setInput(inStream, "UTF-8");
            response.parse(parser);
            // Error or licence?
            try {
                // Get the music phone payment error element
                Element errorElm = response.getElement(null, "music_phone_payment_error");
                handleRoaming(errorElm);
                Element errorDescElm = errorElm.getElement(null, "error_description");
                errorText = (String)errorDescElm.getChild(0);
                // The server's own error text is passed to the listener.
                buyEvent.downloadError(errorText);
                abort();

            } catch (Exception ex) {
                    // not an error - probably a licence - get location = delivery_url element
                    Element licenceElm = response.getElement(null, "reservepayment");
                    if (licenceElm!=null){
                        // handle roaming
                        handleRoaming(licenceElm);
                        Element locationElm = licenceElm.getElement(null, "delivery_url");
                        location = (String)locationElm.getChild(0);
                        // The delivery hop counts toward the same counter as redirects.
                        i++;
                        // Closes this response before recursing, so only the delivery connection
                        // stays open during the download.
                        inStream.close();
                        connection.close();
                        downloadFrom(location, i);
                }else {
                         // A reply that is neither form fails the purchase; a lookup that throws
                         // here reaches the same report through the outer catch.
                         buyEvent.downloadError("Det er ikke muligt at gennemf\u00f8re k\u00f8bet");
                         abort();
                        return;
                    }

                }

            } catch (Exception ex) {
               // Unreadable XML, or neither an error nor a licence: the purchase fails
               buyEvent.downloadError("Det er ikke muligt at gennemf\u00f8re k\u00f8bet");
               abort();
        }

    }

     /**
     * saveContent()
     * Method used by downloadFrom() to store data downloaded from server
     * @param inStream
     */
    public final void saveContent(InputStream inStream) {
        // The plain branch reads inStream directly; only the DRM branch reads through this
        // wrapper.
        FullBufferInputStream buffering =new FullBufferInputStream(inStream);
        // Sets fileBaseName, or on failure reports the error and aborts.
        resolveFileName();
        // Nothing is written after resolveFileName failed (it reports and aborts) or a user abort.
        if (this.userAbort) return;
        // Add song local path:

        String fileUrl=(folderUrl+fileBaseName);

        // Data moves in 10240-byte chunks; each chunk is written and counted before the percentage
        // is computed.
        byte encBuffer[] = new byte[10240];
        int totalBytesDownloaded = 0;
        FileConnection connPath = null;
        DataOutputStream fileOutStream = null;

        try {
            int bytesRead = 0, percentDone = 0, prevPercentDone = 0;

            if(!this.drmProtected) {
                connPath = (FileConnection) Connector.open(fileUrl);
                connPath.create();
                fileOutStream = connPath.openDataOutputStream();

                while ((bytesRead = inStream.read(encBuffer)) != -1) {
                    // The abort check follows each read, so a chunk already read is dropped.
                    if (this.userAbort) break;
                    fileOutStream.write(encBuffer, 0, bytesRead);
                    totalBytesDownloaded += bytesRead;
                    // Set percentage done
                    percentDone = totalBytesDownloaded * 100 / fileSize;
                    // Only trigger event if this download has been updated with one percent,
                    // except for 0%:
                    if (percentDone != prevPercentDone || percentDone == 0) {
                        // Example: fileSize 5,000,000 and 512,000 bytes received gives 51,200,000
                        // / 5,000,000 = 10. An event fires when the whole percent changes, and on
                        // every chunk while it is still 0.
                        reportDownloadProgress(percentDone);
                        prevPercentDone = percentDone;
                    }
                }
                // Close stream and file connection
                fileOutStream.close();
                // A cancelled plain download leaves no partial file.
                if (this.userAbort) {
                        connPath.delete();
                }
                connPath.close();
                // Plain downloads end here and never reach the DRM path.
                return;
            }


            // DRM content goes through CFMWriter to the same URL with type audio/mp4, instead of a
            // plain file connection.
            CFMWriter writer = CFMWriter.getInstance(fileUrl, "audio/mp4", true);
            try {
                while ((bytesRead = buffering.read(encBuffer)) != -1) {
                    if (this.userAbort) break;
                    totalBytesDownloaded += bytesRead;
                    // Set percentage done
                    percentDone = totalBytesDownloaded * 100 / fileSize;

                    try {
                        writer.append(encBuffer, 0, bytesRead);
                    } catch (Exception e) {
                        // A failed append is reported as a failed download and stops the loop;
                        // because abort sets the flag, the file is deleted below.
                        buyEvent.downloadError("Download mislykkedes");
                        abort();
                        break;
                    }
                    // Only trigger event if this download has been updated with one percent,
                    // except for 0%:
                    if (percentDone != prevPercentDone || percentDone == 0) {
                        reportDownloadProgress(percentDone);
                        prevPercentDone = percentDone;
                    }
                }

            } catch (Exception e) {
               // Other read failures abort without an error report, so run skips completion and
               // the partial file is deleted below.
               abort();
            } finally {
                try {
                    // The writer is closed whether or not the download finished, followed by a
                    // request for garbage collection.
                    writer.close();
                    System.gc();
                } catch (Exception ex) {}
            }

            // if the download was aborted, delete the file
            try {
                // Covers both user aborts and errors raised during the DRM write.
                if (this.userAbort) {
                    FileConnection connTempPath = (FileConnection) Connector.open(fileUrl);
                    connTempPath.delete();
                    connTempPath.close();
                }
            } catch (Exception ex) {}

        } catch (Exception e) {
            // Failures while opening, creating or writing the plain file, or while getting the
            // writer, end here.
            buyEvent.downloadError("Download mislykkedes");
            abort();
            // A failed plain download closes and deletes its partial file.
            try { if (fileOutStream != null) { fileOutStream.close(); connPath.delete(); } } catch (Exception ex) {}
            try { if (connPath != null) connPath.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Chooses a free file name in folderUrl and stores it in fileBaseName. The base is
     * "DA"+songID+"audio" while fileBaseName is empty, and the extension is .dcf for DRM content,
     * otherwise the song's own extension. If the name is taken, _1, _2 and so on are tried: with
     * songID "42", an mp3, and both "DA42audio.mp3" and "DA42audio_1.mp3" existing, the result is
     * "DA42audio_2.mp3".
     */
    public final void resolveFileName() {
        String fileBaseN=fileBaseName;
        if (fileBaseN.length()==0) fileBaseN="DA"+song.songID+"audio";
        String fileName="";
        try {
            if (drmProtected) fileName=fileBaseN+".dcf"; else fileName=fileBaseN+"."+fileExtension;
            String fileUrl=folderUrl+fileName;
            FileConnection existsFile;
            existsFile = (FileConnection) Connector.open(fileUrl, Connector.READ);
            if (existsFile.exists()) {
                   existsFile.close();
                   int i=1;
            // i serves as both the suffix counter and the loop flag; it is set to 0 once a free
            // name is found.
            while (i!=0) {
               if (drmProtected) fileName=fileBaseN+"_"+i+".dcf"; else fileName=fileBaseN+"_"+i+"."+fileExtension;
               i++;
               existsFile = (FileConnection) Connector.open(folderUrl+fileName);
               if (!existsFile.exists()) i=0;
               existsFile.close();
              }
           }else {
               existsFile.close();
           }
            // store file basename
            this.fileBaseName=fileName;
          }
          catch (Exception exSaveContent) {
          // The name is reset so no stale value remains; saveContent then returns on userAbort.
          buyEvent.downloadError("Betalingsfejl");
          abort();
          this.fileBaseName="";
         }
    }
}
