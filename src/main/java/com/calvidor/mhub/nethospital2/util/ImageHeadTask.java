/*
 * Downloads an avatar image from a URL into a file on external storage for a MySpaceActivity. It
 * shows a toast at 100% or when no storage is mounted. The download runs in doInBackground, which
 * clears isSuccess on any exception or on missing storage. onPostExecute branches on that flag: on
 * success it shows the image from the hosption_image folder, on failure it passes null. Either way
 * it closes the activity's progress dialog.
 */
package com.calvidor.mhub.nethospital2.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.more.MySpaceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHeadTask extends AsyncTask<String, Integer, Void>
{
    private final String TAG = "ImageHeadTask";

    private String fileName;
    private String filePath;

    private int downloadSize = 0;
    private int fileSize;
    private MySpaceActivity mContext = null;
    /**
     * The trailing slash lets fileName be appended directly. The image shown is read from this
     * root plus fileName, not from filePath, so both must name the same file for the new avatar to
     * appear.
     */
    private final String IMAGEROOT = Environment.getExternalStorageDirectory()+File.separator+"hosption_image/";
    /**
     * Starts true and is cleared only in the catch block or the missing-storage branch;
     * onPostExecute reads it on the UI thread after doInBackground returns.
     */
    private boolean isSuccess = true;

    public ImageHeadTask(MySpaceActivity context, String fileName, String filePath)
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
        // If external storage is not mounted, nothing is downloaded, -1 is published and
        // isSuccess is set to false.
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
                // -1 when the server sends no Content-Length; the percentage below then stays 0.
                fileSize = httpUrlConnection.getContentLength();
                inputStream = httpUrlConnection.getInputStream();
                fileOutputStream = new FileOutputStream(Tools.createFile(filePath));
                byte[] buffer = new byte[1024];
                int nRead;
                int times = 0;
                while ((nRead = inputStream.read(buffer)) != -1)
                {
                    fileOutputStream.write(buffer, 0, nRead);
                    downloadSize+=nRead;
                    // Example: 3,072 of 10,240 bytes gives 30.
                    int resultInt = fileSize > 0 ? (int) (downloadSize * 100.0 / fileSize) : 0;
                    Log.i("tag", resultInt + "%");
                    // times is checked before it is incremented, so the first publish comes at the
                    // 130th chunk and later ones every 129 chunks, plus every chunk at 100.
                    if(times>128 || resultInt==100)
                    {
                        times = 0;
                        publishProgress(resultInt);                        
                    }
                    times++;
                }
                // Without a known size the loop only publishes 0, so 100 is sent here so that the
                // success toast still shows.
                if (fileSize <= 0)
                {
                    publishProgress(100);
                }
                // These closes cover the normal path; the finally block repeats them, so an
                // exception that skips these lines still releases the stream and connection.
                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();
                httpUrlConnection.disconnect();
            }
            catch (Exception e)
            {
                // Covers a bad URL, a connect timeout after 10,000 ms and any read or write error;
                // the partly written file is left as it is.
                isSuccess = false;
                e.printStackTrace();
            }
            finally
            {
                // Each close has its own try, so a failed output close still lets the input close
                // and the disconnect run.
                try
                {
                    if (fileOutputStream != null)
                    {
                        fileOutputStream.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (httpUrlConnection != null)
                {
                    httpUrlConnection.disconnect();
                }
            }
        }
        else
        {
            isSuccess = false;
            publishProgress(-1);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);
        int resultInt = progress[0];
        // Only the missing-storage branch publishes -1.
        if (resultInt >= 0)
        {
            Log.i("tag", "已下载" + resultInt + "%");
            if (resultInt == 100)
            {
                Tools.DisplayToast(mContext, mContext.getResources().getString(R.string.avatar_download_success),true);
            }
        }
        else
        {
            Tools.DisplayToast(mContext, mContext.getResources().getString(R.string.no_SD_card_picture_download_failed), false);
        }
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Runs after doInBackground, so isSuccess holds its final value here.
        if(isSuccess)
        {
            Logcat.i(TAG, fileName + "下载完成之后；显示头像");
            mContext.showImageView(IMAGEROOT+fileName);
            mContext.closeProgressDialog();
        }
        else
        {
            Logcat.i(TAG, fileName + "下载头像失败！获取不到头像文件");
            mContext.closeProgressDialog();
            // On failure the dialog is closed first and null is passed instead of a path.
            mContext.showImageView(null);
        }
        super.onPostExecute(result);
    }
}
