package com.pririlia.myquran.callback;

/**
 * Download callbacks; surah says which item is in progress or finished.
 */
public interface AudioDownloadListener {
    void onStartDownload();
    void onDownloading(int surah);
    void onFinishDownloading(int surah);
    void onError();
}
