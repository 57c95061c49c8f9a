/*
 * Downloads one URL into a file on external storage for a WebviewActivity, reporting percent
 * progress, then asks the activity to play the file by name. doInBackground streams the body in 1
 * KB chunks and publishes progress from time to time. onProgressUpdate shows a success toast at
 * 100, or a no-SD-card toast for -1. onPostExecute always calls playRecorder, even after a failed
 * download or with no storage mounted.
 */
package com.calvidor.mhub.nethospital2.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Void>
{
    private final String TAG = "DownloadTask";

    private String fileName;
    private String filePath;

    /**
     * Grows across the whole loop; it starts at 0 once, which fits because an AsyncTask can be
     * executed only once.
     */
    private int downloadSize = 0;
    private int fileSize;

    private WebviewActivity mContext = null;

    public DownloadTask(WebviewActivity context, String fileName, String filePath)
    {
        mContext = context;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params)
    {
        // Nothing is downloaded unless external storage is mounted; otherwise -1 is published
        // instead.
        Boolean sdCardReady = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardReady)
        {
            HttpURLConnection httpUrlConnection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try
            {
                String fileUrl = params[0];
                URL url = new URL(fileUrl);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.setConnectTimeout(10000);
                httpUrlConnection.setDoOutput(false);
                httpUrlConnection.connect();
                // Returns -1 when the server sends no Content-Length; the percentage below then
                // stays 0.
                fileSize = httpUrlConnection.getContentLength();
                inputStream = httpUrlConnection.getInputStream();
                // The file is written at filePath; fileName is only passed to playRecorder later.
                fileOutputStream = new FileOutputStream(Tools.createFile(filePath));
                byte[] buffer = new byte[1024];
                int nRead;
                int times = 0;
                while ((nRead = inputStream.read(buffer)) != -1)
                {
                    fileOutputStream.write(buffer, 0, nRead);
                    downloadSize+=nRead;
                    // Example: 51,200 of 102,400 bytes gives 50. Without a known size the value is
                    // always 0, so 100 is never published and no success toast appears.
                    int resultInt = fileSize > 0 ? (int) (downloadSize * 100.0 / fileSize) : 0;
                    Log.i("tag", resultInt + "%");
                    // times is checked before it is incremented, so the first publish comes at the
                    // 130th chunk and later ones every 129 chunks. Every chunk is also published
                    // once the value reaches 100.
                    if(times>128 || resultInt==100)
                    {
                        times = 0;
                        publishProgress(resultInt);                        
                    }
                    times++;
                }
                // These closes cover the normal path; the finally block closes and disconnects
                // again, so an exception that skips these lines still releases the resources.
                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();
                httpUrlConnection.disconnect();
            }
            catch (Exception e)
            {
                // Any failure (bad URL, timeout, I/O) is only printed; the task still goes on to
                // onPostExecute.
                e.printStackTrace();
            }
            finally
            {
                closeQuietly(fileOutputStream);
                closeQuietly(inputStream);
                if (httpUrlConnection != null)
                {
                    httpUrlConnection.disconnect();
                }
            }
        }
        else
        {
            publishProgress(-1);
        }
        return null;
    }

    /**
     * Close errors are printed and swallowed, so a failing close in the finally block does not
     * stop the remaining cleanup.
     */
    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);
        int resultInt = progress[0];
        // Negative values come only from the missing-storage branch in doInBackground.
        if (resultInt >= 0)
        {
            Log.i("tag", "已下载" + resultInt + "%");
            if (resultInt == 100)
            {
                Tools.DisplayToast(mContext,mContext.getResources().getString(R.string.the_file_download_success),true);
            }
        }
        else
        {
            Tools.DisplayToast(mContext,mContext.getResources().getString(R.string.no_SD_card_download_failed),false);
        }
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        Logcat.i(TAG, fileName + "下载完成之后；直接播放");
        // Runs on the UI thread after doInBackground returns, with no check of whether the file
        // was written.
        mContext.playRecorder(fileName);
    }
}
