// Stand-in for RxKit's RxFileTool (com.tamsiree.rxkit), which no registry here serves: cleanCustomCache(path)
// deletes everything inside that folder and keeps the folder.
package com.tamsiree.rxkit;

import java.io.File;

public final class RxFileTool {
    private RxFileTool() {
    }

    /** Deletes the contents of the folder at {@code dirPath}; true when it is (now) empty or absent. */
    public static boolean cleanCustomCache(String dirPath) {
        if (dirPath == null) return false;
        File dir = new File(dirPath);
        if (!dir.exists()) return true;
        if (!dir.isDirectory()) return false;
        boolean ok = true;
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) ok &= delete(file);
        return ok;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }
}
