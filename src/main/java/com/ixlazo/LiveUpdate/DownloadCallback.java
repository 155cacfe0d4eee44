/*
 * Result hook for a download: the stored path on success, or the exception.
 */
package com.ixlazo.LiveUpdate;

public interface DownloadCallback {
    void onSuccess(String filePath);
    void onFailure(Exception exception);
}
