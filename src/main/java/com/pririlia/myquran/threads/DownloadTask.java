/*
 * Copies a URL into a given file on a worker thread while a partial wake lock keeps the CPU
 * running, and reports progress, completion or errors to one optional listener. The lock is
 * acquired in onPreExecute. It is released either in onPostExecute, after onFinish(position,
 * size), or in onCancelled. An I/O failure reports onError and cancels the task, so onFinish is
 * sent only for downloads that run to the end.
 */
package com.pririlia.myquran.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.pririlia.myquran.callback.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<Void, Integer, Void> {

    Context context;
    OnDownloadListener listener;
    String source;
    String outFileName;
    /**
     * position is passed back unchanged in onFinish. size holds the server's content length and is
     * reported with it.
     */
    int position,size;
    private PowerManager.WakeLock wakeLock;

    public DownloadTask(Context context, String source, String outFile, int position) {
        this.context = context;
        this.source = source;
        this.outFileName = outFile;
        this.position = position;
    }

    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
    }

    @Override
    protected Void doInBackground(Void... params) {
        URLConnection connection;
        Thread.currentThread().setName(getClass().getSimpleName());
        try {
            // A null source is reported to the listener before any connection is attempted.
            if(source == null)
                listener.onError();
            URL url = new URL(source);
            connection = url.openConnection();
            InputStream input = connection.getInputStream();
            size = connection.getContentLength();
            FileOutputStream output = new FileOutputStream(outFileName);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) > 0) {
                // Cancellation is checked before each chunk is written; the partial output file is
                // deleted and the loop stops.
                if (isCancelled()) {
                    File db = new File(outFileName);
                    db.delete();
                    break;
                } else {
                    total += count;
                    output.write(data, 0, count);
                    // Percentage of size written so far: 307200 bytes of 614400 gives 307200 * 100
                    // / 614400 = 50.
                    publishProgress((int) (total * 100 / size));
                }
            }
            output.flush();
            output.close();
            input.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            if(listener != null) listener.onError();
            // Cancelling makes AsyncTask run onCancelled instead of onPostExecute, which releases
            // the wake lock and skips onFinish.
            cancel(true);
        } catch (IOException e) {
            e.printStackTrace();
            if(listener != null) listener.onError();
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null)
            listener.onFinish(position, size);
        // Released after the listener is told, pairing the acquire in onPreExecute.
        wakeLock.release();
        Log.w("myQuranTag", this.getClass().getSimpleName() + ": It's time to suicide");

    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        // onPostExecute is skipped after cancellation, so the wake lock is released here
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
