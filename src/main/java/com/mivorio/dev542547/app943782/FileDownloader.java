/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage
 * (downloading, progress, downloaded, cancelled, error) as local broadcasts. Each broadcast
 * carries the request intent's extras. Cancel requests are handled at once in onStartCommand on
 * the main thread and still pass through the queue. The shared state is the current download's URI
 * and timestamp, the cancelled flag and the active ProgressListener. These fields are volatile
 * because the two threads read and write them. Progress broadcasts come from ProgressListener,
 * which UrlDownloader calls back and which returns the cancel flag on every call.
 */
package com.mivorio.dev542547.app943782;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, and used by every broadcast, including those sent by ProgressListener.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced at the start of each download. onStartCommand and onDestroy read it from the main
     * thread to flag a running transfer.
     */
    volatile ProgressListener progressListener;
    /**
     * Written by the worker thread for each download so that cancel requests can be matched
     * against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Reset to false at the start of each queued download, so a cancel only affects the download
     * that is current at that moment.
     */
    private volatile boolean cancelled;
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running listener, so an unfinished transfer sees the
        // cancel on its next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev542547.app943782.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev542547.app943782.extra.TIMESTAMP", 0);
                // A request timestamp older than the running download's is rejected. For example,
                // a cancel stamped 100 does not stop a download stamped 150, but one stamped 0 or
                // 150 does.
                boolean timestampOK = timestamp == 0
                        || this.timestamp == 0
                        || timestamp >= this.timestamp;
                // A cancel request without a URI cancels whatever is currently downloading
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the running download's URI rather than the request's, so a cancel
                    // without a URI still names what it stopped.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // Every intent, cancels included, is passed on here so the superclass queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand, and only passes through the queue here.
        if ("com.mivorio.dev542547.app943782.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        cancelled = false;
        fromUri = intent.getStringExtra(
                "com.mivorio.dev542547.app943782.extra.FROM_URI");
        timestamp = intent.getLongExtra(
                "com.mivorio.dev542547.app943782.extra.TIMESTAMP", 0);
        String filePath = intent.getStringExtra(
                "com.mivorio.dev542547.app943782.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra(
                "com.mivorio.dev542547.app943782.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.mivorio.dev542547.app943782.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra(
                "com.mivorio.dev542547.app943782.extra.OVERWRITE", true);
        // Both the source and the target are required. Without them only an error broadcast is
        // sent.
        if (fromUri == null || filePath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns the target file on success or when an existing file is kept. Returns null after
        // an IOException, which has already been broadcast as an error.
        File resultFile = downloadFile(fromUri, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a download cancelled midway reports CANCELLED even if a
        // file was returned.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (resultFile != null)
        {
            broadcastDownloaded(fromUri, resultFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Resolves the target file, holds a WiFi lock during the transfer and lets UrlDownloader write
     * the file. The DOWNLOADING broadcast is sent before the transfer starts.
     */
    private File downloadFile(String fromUri, String filePath, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (fromUri != null && filePath != null) {
            file = new File(filePath);
            // A directory target gets a file name guessed from the source URL appended; if no name
            // is found this throws.
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    file = new File(file, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off, an existing file is returned without any transfer, so the caller
            // sends DOWNLOADED with no DOWNLOADING or progress broadcasts.
            if(!overwrite && file.exists()) {
                return file;
            }
            WifiManager.WifiLock wifiLock = null;
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in the finally block frees the
                    // lock however many acquires happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        // Continue the download without the lock
                        ex.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
                // A fresh listener for each download gets a copy of the request intent, so its
                // broadcasts carry the same extras.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), intent);
            } finally {
                // Checking isHeld covers the case where acquire failed and the download went on
                // without the lock.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * The original extras are copied first, so the FROM_URI and TO_PATH written after them take
     * precedence over any same-named values in the request.
     */
    private void broadcastDownloaded(String fromUrl, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev542547.app943782.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fromUrl, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev542547.app943782.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUrl, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev542547.app943782.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel may come without extras.
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUrl, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app943782.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives UrlDownloader callbacks for one download. Its cancelled flag is set from the main
     * thread.
     */
    final class ProgressListener implements UrlDownloader.Callback {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkThreshold() {
            // The threshold is 5% of the total size, but never less than 2 MiB. For example, a 100
            // MiB total gives 5 MiB, while a 10 MiB total or an unknown total of 0 gives 2 MiB.
            int minChunkSize = 1024 * 1024 * 2;
            return Math.max((int)(totalBytes * 0.05), minChunkSize);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean publishProgress(long progressBytes) {

            // Once cancelled, no more progress is broadcast. The return value still reports the
            // cancel back to UrlDownloader on every call.
            if (!cancelled)
            {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev542547.app943782.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev542547.app943782.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev542547.app943782.extra.TOTAL_BYTES", totalBytes);

                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }
    }
}
