/*
 * Buffers a playlist through one fixed file, temp.wpl in the external storage root.
 * downloadCallback appends each non-empty chunk to it; on the empty chunk that ends a download, it
 * closes the file and reports success. uploadCallback reads the file back into the caller's buffer
 * until a read returns nothing. Results reach Observable observers as TransferQueueStatus objects:
 * FILE_IO_FAILED on an IO problem, or TRANSFER_SUCCESS with the file path. Each stream is opened
 * lazily and set back to null at the end of a successful pass, so the next download truncates the
 * file and the next upload starts at its beginning.
 */
package pelmelix.renderer;

import android.os.Environment;

import com.pv.nmc.tm_nmc_downloadListenerInterface;
import com.pv.nmc.tm_nmc_uploadListenerInterface;
import com.pv.twonkysdk.rendererqueue.TransferQueueStatus;
import com.pv.twonkysdk.rendererqueue.TransferQueueStatus.TransferStatusCode;
import com.pv.utils.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

/**
 * Helper that writes downloaded playlist data to a temporary file and reads it back for upload,
 * notifying observers of the transfer status.
 */
public final class PlaylistTransfer extends Observable implements tm_nmc_downloadListenerInterface, tm_nmc_uploadListenerInterface
{
    public boolean active = false;

    private String tempFilePath;

    private String extension = ".wpl";
    private FileOutputStream outputStream = null;
    private FileInputStream inputStream = null; 

    /**
     * Running byte count used only for logging; nothing resets it, so it keeps growing across
     * downloads on the same object.
     */
    private int bytesTransferred = 0;

    public PlaylistTransfer()
    {
        final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        // The path is fixed at construction, so every instance uses temp.wpl in the external
        // storage root.
        this.tempFilePath = sdcardPath + "temp" + this.extension;
    }

    /**
     * @param aChunk the received data, empty at the end of the transfer
     * @return true if the chunk was written, false otherwise
     */
    @Override
    public final boolean downloadCallback(final byte[] aChunk)
    {
        // A non-empty chunk carries data; a zero-length chunk marks the end of the transfer.
        if (aChunk.length > 0)
        {
            bytesTransferred += aChunk.length;
            try
            {
                if (outputStream == null)
                {
                    // Opened with append set to false, so the first chunk of each download
                    // truncates whatever an earlier transfer left.
                    outputStream = new FileOutputStream(tempFilePath, false);
                    Log.i("TransferQueue", "Created output file: " + tempFilePath);
                }
                outputStream.write(aChunk);
                Log.i("TransferQueue", "download [" + this + "]: " + aChunk.length);
                return true;
            }
            catch (IOException e)
            {
                Log.e("TransferQueue", "Error writing to file: " + tempFilePath);
                e.printStackTrace();

                notifyStatus(TransferStatusCode.FILE_IO_FAILED, "Error writing to file " + tempFilePath);
            }

            // Returning false tells the caller that this chunk was not written.
            return false;
        }

        Log.i("TransferQueue", "download [" + this + "] total: " + bytesTransferred);

        // callback called with empty buffer to signal end of transfer

        if (outputStream == null)
        {
            // The end marker arrived without any data chunk before it, so no file was opened.
            Log.e("TransferQueue", "File does not exist. Is queue empty?");

            notifyStatus(TransferStatusCode.FILE_IO_FAILED, "Error writing to file " + tempFilePath);

            return false;
        }

        try
        {
            // Close stream
            outputStream.close();
            outputStream = null;

            // Report the completed file
            notifySuccess(tempFilePath);
        }
        catch (IOException e)
        {
            Log.e("TransferQueue", "Error closing file");
            notifyStatus(TransferStatusCode.FILE_IO_FAILED, "Error closing file " + tempFilePath);
        }

        // The end-of-transfer call returns false whether or not the close worked; success is
        // reported only to observers.
        return false;
    }

    /**
     * setChanged comes first because Observable.notifyObservers does nothing unless the object is
     * marked changed.
     */
    private void notifyStatus(TransferStatusCode statusCode, String statusDescr)
    {
        setChanged();
        notifyObservers(new TransferQueueStatus(true, statusCode, statusDescr, null));
    }

    /**
     * The success status carries an empty description and the file path as its sync point.
     */
    private void notifySuccess(String syncPoint)
    {
        setChanged();
        notifyObservers(new TransferQueueStatus(false, TransferStatusCode.TRANSFER_SUCCESS, "", syncPoint));
    }
    
    @Override
    public final int uploadCallback(final byte[] limit)
    {
        try
        {
            if (this.inputStream == null)
            {
                this.inputStream = new FileInputStream(this.tempFilePath);
                Log.i("TransferQueue", "Opened input file: " + this.tempFilePath);
            }
          
           // Fills at most the whole passed array; read returns -1 at end of file, and that case
           // and 0 are both treated as finished.
           int result = inputStream.read(limit);
           
           Log.i("TransferQueue", "upload [" + this + "]: "+result);
           
           if(result<=0)
           {
               // Closing and clearing the stream lets a later upload reopen the file from its
               // start.
               this.inputStream.close();
               this.inputStream = null;
               
               notifySuccess(this.tempFilePath);
               
               return 0;
           }
           
           return result;
           
        }
        catch (IOException e)
        {
            Log.e("TransferQueue", "Error reading file: " + this.tempFilePath);
            e.printStackTrace();

            notifyStatus(TransferStatusCode.FILE_IO_FAILED, "Error reading playlist file: " + this.tempFilePath);

            // 0 on error, the same value returned at the end of data; observers get
            // FILE_IO_FAILED.
            return 0;
        }
    }
}
