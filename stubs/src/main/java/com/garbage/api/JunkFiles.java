// Stands in for the junk-clean SDK (com.garbage.api / com.garbage.pojo), which no registry serves: a small working
// replacement that scans and cleans the real file system and process list, with only the members the app calls.
package com.garbage.api;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the scan and the clean. Symbolic links are never followed: a link is deleted as itself.
 */
final class JunkFiles {
    private JunkFiles() {
    }

    static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    static boolean isSymlink(File file) {
        try {
            File parent = file.getParentFile();
            File inCanonicalParent = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent.getAbsoluteFile());
        } catch (IOException e) {
            return true;
        }
    }

    /** Deletes the file or the folder with everything in it; true when it is gone. */
    static boolean deleteTree(File file) {
        if (file.isDirectory() && !isSymlink(file)) {
            deleteChildren(file);
        }
        return file.delete() || !file.exists();
    }

    /** Deletes everything inside the folder and keeps the folder; true when it is empty. */
    static boolean deleteChildren(File dir) {
        File[] children = dir.listFiles();
        boolean all = true;
        if (children != null) {
            for (File child : children) {
                all &= deleteTree(child);
            }
        }
        return all;
    }
}
