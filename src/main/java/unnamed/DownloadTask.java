/*
 * Downloads one URL in the background to a local path. It writes first to the path plus ".tmp" and
 * renames that file into place only when the byte count looks complete. Progress percentages, the
 * final result and a cancellation go to whichever activity fields the constructor filled. The
 * source URL comes from the execute argument, while the constructor's url parameter is the
 * destination path. Once the download has ended, any existing file at that path ending in ".meb"
 * has fixed byte ranges at its start and end overwritten with zeros.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.ASKYouTubeBaseActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreTabSectionViewActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public final class DownloadTask extends AsyncTask
{
    private ASKActivity askActivity;
    private StoreTabSectionViewActivity storeActivity;
    private ASKYouTubeBaseActivity youTubeActivity;
    private String downloadKey;
    private String filePath;

    /**
     * Records the activity in every field whose check matches. The instanceof test lets any
     * ASKActivity subclass count, while store and YouTube activities match only on their exact
     * class.
     */
    public DownloadTask(String key, String url, Activity onActivity)
    {
        this.filePath = url;
        this.downloadKey = key;
        if (onActivity.getClass() == ASKActivity.class || onActivity.getClass().getSuperclass() == ASKActivity.class
                || onActivity instanceof ASKActivity)
        {
            this.askActivity = (ASKActivity) onActivity;
        }
        if (onActivity.getClass() == StoreTabSectionViewActivity.class)// Store
        {
            this.storeActivity = (StoreTabSectionViewActivity) onActivity;
        }
        if (onActivity.getClass() == ASKYouTubeBaseActivity.class)
        {
            this.youTubeActivity = (ASKYouTubeBaseActivity) onActivity;
        }
    }

    /**
     * Binds only the ASKActivity and leaves the other two receivers null.
     */
    public DownloadTask(String key, String url, ASKActivity askActivity)
    {
        this.filePath = url;
        this.downloadKey = key;
        this.askActivity = askActivity;
        storeActivity = null;
        youTubeActivity = null;
    }

    @Override
    protected final Object doInBackground(Object... urls)
    {
        int count;
        boolean downloaded = false;
        InputStream input = null;
        OutputStream output = null;
        try
        {
            URL url = new URL(String.valueOf(urls[0]).replace("\\", ""));
            URLConnection conection = url.openConnection();
            GlobalVariables.logError();

            conection.connect();
            // getting file length
            int lenghtOfFile = conection.getContentLength();
            // A temp file left from an earlier run is removed before writing starts.
            File exist = new File(filePath + ".tmp");
            if (exist.exists()) {
                GlobalVariables.deleteDirectory(exist);
            }
            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(url.openStream());
            
            // Output stream to write file
            output = new FileOutputStream(filePath + ".tmp");
            byte data[] = new byte[1024];
            long total = 0;
            // Progress is total*100/length. For example, 512 of 2048 bytes reports 25.
            while ((count = input.read(data)) != -1)
            {
                total += count;
                // reporting the progress....
                publishProgress((int) ((total * 100) / lenghtOfFile));
                // writing data to file
                output.write(data, 0, count);
            }
            GlobalVariables.logError();

            // A cancelled task returns null here and leaves the temp file behind. AsyncTask then
            // calls onCancelled instead of onPostExecute.
            if (this.isCancelled())
            {
                GlobalVariables.logError();
                return null;
            }

            // The download counts as complete when at least the reported length arrived, or the
            // server sent no length (-1). In both cases at least one byte must have been read. For
            // example, a length of 2048 with 1024 bytes read takes the else branch.
            if ((total >= lenghtOfFile && !isCancelled() || lenghtOfFile == -1) && total != 0)
            {
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                GlobalVariables.logDebug();
                File downloadingFile = new File(filePath + ".tmp");
                GlobalVariables.logDebug();

                File downloadedFile = new File(filePath);
                // renameTo reports failure by returning false, and that becomes the task's result.
                downloaded = downloadingFile.renameTo(downloadedFile);
            }
            else
            {
                GlobalVariables.logWarning();
                File f = new File(filePath);
                GlobalVariables.logError();
                GlobalVariables.logError();
                // On an incomplete download, any file already at the final path is deleted as
                // well, while the temp file stays.
                if (f.exists()) GlobalVariables.deleteDirectory(f);
                GlobalVariables.logError();
            }
        }
        catch (Exception e)
        {
            GlobalVariables.logError();
            e.printStackTrace();
            GlobalVariables.logError();
        }
        finally
        {
            // This runs on every path, including after an exception. On success the streams were
            // already closed above.
            try
            {
                if (input != null) input.close();
                if (output != null) output.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        File fileCheck = new File(filePath);
        // This runs whenever a ".meb" file exists at the path, even if this run threw and the file
        // is an older copy.
        if (fileCheck.exists() && filePath.endsWith(".meb"))
        {
            GlobalVariables.logError();

            // zero the first 8 bytes of the .meb file
            byte[] byteArray = new byte[8];
            for (int i = 0; i < byteArray.length; i++)
                byteArray[i] = 0;

            try
            {
                RandomAccessFile myFile = new RandomAccessFile(fileCheck, "rw");
                myFile.seek(0);
                myFile.write(byteArray);

                // zero 5 bytes starting 6 bytes before the end of the file
                myFile.seek(fileCheck.length() - 6);
                myFile.write(byteArray, 0, 5);

                myFile.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // The result is Boolean.TRUE only when the temp file was renamed into place.
        return Boolean.valueOf(downloaded);
    }

    /**
     * Keys starting with "downloadMediaFileFromUrl" are page media. The text after
     * "downloadMediaFileFromUrl/" is parsed as JSON for page_no, so
     * downloadMediaFileFromUrl/{"page_no":3} gives page 3, and a parse failure leaves -1. Other
     * keys report the percentage as a request status.
     */
    private void downloadProgress(Integer... values)
    {
        boolean isDownloadedImageProgress = false;
        if (downloadKey.startsWith("downloadMediaFileFromUrl"))
        {
            isDownloadedImageProgress = true;
        }

        if (isDownloadedImageProgress)
        {
            if (askActivity != null)
            {
                int pageNo = -1;
                try
                {
                    if (downloadKey.contains("downloadMediaFileFromUrl"))
                    {
                        pageNo = new JSONObject(downloadKey.replace("downloadMediaFileFromUrl/", "")).getInt("page_no");
                    }
                    else
                    {
                        GlobalVariables.logError();
                    }
                }
                catch (Exception e)
                {
                    GlobalVariables.logError();
                }
                askActivity.onProgressUpdate(values[0], pageNo);
            }
            if (storeActivity != null)
            {
                StoreTabSectionViewActivity.unusedHook();
            }
            if (youTubeActivity != null)
            {
                values[0].intValue();
                ASKYouTubeBaseActivity.onDownloadProgress();
            }
        }
        else
        {
            if (askActivity != null)
            {
                askActivity.onRequestStatus(values[0]);
            }
            if (storeActivity != null)
            {
                StoreTabSectionViewActivity.unusedHook();
            }
            if (youTubeActivity != null)
            {
                values[0].intValue();
                ASKYouTubeBaseActivity.onDownloadProgress();
            }
        }
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // Every run that is not cancelled ends here, with the key as message; success tells whether
        // the file was downloaded.
        String resultJson = "{\"status\":{\"message\":" + JSONObject.quote(downloadKey) + ",\"success\":" + Boolean.TRUE.equals(result) + "}}";
        // Example: key k with a successful download gives
        // {"status":{"message":"k","success":true}}. A null result gives false.
        if (askActivity != null)
        {
            askActivity.onApiResult(downloadKey, resultJson);
        }

        if (storeActivity != null)
        {
            StoreTabSectionViewActivity.unusedHook();
        }

        if (youTubeActivity != null)
        {
            ASKYouTubeBaseActivity.onDownloadFinished();
        }

        // Logs when the task was built for an activity that matched none of the three kinds.
        if (askActivity == null && storeActivity == null && youTubeActivity == null)
        {
            GlobalVariables.logError();
        }
    }

    @Override
    protected final void onProgressUpdate(Object... progress)
    {
        // The only value published is the int percentage from doInBackground.
        downloadProgress((Integer) progress[0]);
    }

    @Override
    protected final void onCancelled()
    {
        // Runs on the UI thread instead of onPostExecute once cancel was requested. The
        // ASKActivity receives the key so it can tell which download stopped.
        super.onCancelled();
        Log.d("downloadTask" + this.hashCode(), "Cancelling !");
        if (askActivity != null)
        {
            askActivity.onStatusMessage(downloadKey);
        }

        if (storeActivity != null)
        {
            StoreTabSectionViewActivity.unusedHookTwo();
        }

        if (youTubeActivity != null)
        {
            ASKYouTubeBaseActivity.onDownloadCancelled();
        }
    }

}
