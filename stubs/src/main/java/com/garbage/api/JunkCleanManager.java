// Stands in for the junk-clean SDK (com.garbage.api / com.garbage.pojo), which no registry serves: a small working
// replacement that scans and cleans the real file system and process list, with only the members the app calls.
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Cleans one scan node at a time on the scan worker thread: a cache node loses the contents of its folders,
 * other file nodes lose their files or folders, and the memory node stops its selected apps and drops them.
 */
public class JunkCleanManager {
    private static final String TAG = "JunkCleanManager";

    private static JunkCleanManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The listener of the latest clean; dropped by {@link JunkCleanApi#close()}. */
    private volatile JunkCleanListener listener;
    /** Cleans handed in and not yet ended (main thread). */
    private int running;

    private JunkCleanManager(Context context) {
        this.context = context;
    }

    public static synchronized JunkCleanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanManager(JunkFiles.appContext(context));
        }
        return instance;
    }

    /**
     * Deletes what the node stands for, reporting each deleted path, then ends with exactly one
     * onJunkCleanItemEnd (main thread). Call on the main thread.
     *
     * @param scanVersion   passed back in every callback
     * @param dropFromCache true: the node also leaves the scan result kept by {@link JunkScanManager}
     */
    public void doJunkClean(final ItemNode<JunkListModel> node, final int scanVersion, final boolean dropFromCache,
                            JunkCleanListener cleanListener) {
        listener = cleanListener;
        running++;
        JunkScanManager.WORKER.execute(() -> {
            try {
                clean(node.getContent(), scanVersion);
            } catch (RuntimeException e) {
                Log.e(TAG, "clean failed", e);
            }
            handler.post(() -> {
                running--;
                if (dropFromCache) {
                    JunkScanManager.getInstance(context).removeNode(node);
                }
                JunkCleanListener l = listener;
                if (l != null) {
                    l.onJunkCleanItemEnd(scanVersion);
                }
            });
        });
    }

    boolean isCleaning() {
        return running > 0;
    }

    void close() {
        listener = null;
    }

    private void clean(JunkListModel model, int scanVersion) {
        if (model.mJunkType == JunkScanManager.TYPE_MEMORY) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (model.memoryJunkList != null) {
                for (JunkRunningAppInfo app : new ArrayList<JunkRunningAppInfo>(model.memoryJunkList)) {
                    if (app.hasSelect) {
                        am.killBackgroundProcesses(app.packageName);
                        reportDeleted(scanVersion, app.packageName);
                        // the stopped app leaves the node (main thread, where the app reads it)
                        handler.post(() -> {
                            model.memoryJunkList.remove(app);
                            model.size -= app.memorySize;
                        });
                    }
                }
            }
        } else {
            for (String path : ((JunkScanManager.FileJunk) model).paths) {
                File file = new File(path);
                boolean deleted = model.mJunkType == JunkScanManager.TYPE_CACHE
                        ? JunkFiles.deleteChildren(file) : JunkFiles.deleteTree(file);
                if (deleted) {
                    reportDeleted(scanVersion, path);
                } else {
                    Log.w(TAG, "could not delete all of " + path);
                }
            }
        }
    }

    private void reportDeleted(final int scanVersion, final String path) {
        handler.post(() -> {
            JunkCleanListener l = listener;
            if (l != null) {
                l.onJunkDeletePath(scanVersion, path);
            }
        });
    }
}
