package com.pririlia.myquran.callback;

/**
 * Reports progress against max, then the finished surah with a position, or an error.
 */
public interface OnDownloadListener {
    void onProgress (int max);
    void onFinish (int surah, int position);
    void onError();
}
