package com.pririlia.myquran.callback;

/**
 * Reports progress in percent, then the finished item's position and size in bytes, or an error.
 */
public interface OnDownloadListener {
    void onProgress (int progress);
    void onFinish (int position, int size);
    void onError();
}
