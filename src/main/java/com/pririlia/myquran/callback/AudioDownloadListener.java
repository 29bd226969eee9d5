package com.pririlia.myquran.callback;

/**
 * Download callbacks: the progress in percent, then the surah that finished.
 */
public interface AudioDownloadListener {
    void onStartDownload();
    void onDownloading(int percent);
    void onFinishDownloading(int surah);
    void onError();
}
