/*
 * A callback interface through which the caller follows a sync's progress, counted in bytes for
 * each stage.
 */
package com.draretra;

/**
 * Handed to DraretraClient.sync; the native side calls it with what DraretraUtils.DoNetworkCall
 * reports: stage 2 while uploading, 3 while awaiting the reply, 4 while downloading.
 */
public interface SyncProgressListener {
    void syncProgress(int stage, long bytesSoFar, long totalBytes);
}
