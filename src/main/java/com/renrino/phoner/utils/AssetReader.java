package com.renrino.phoner.utils;

import java.io.File;

public final class AssetReader {
    private AssetReader() {
    }

    /** Deletes each file; a folder is emptied first when recursive is set. */
    public static void deleteFiles(String[] paths, boolean recursive) {
        for (String path : paths) {
            File file = new File(path);
            File[] inside = file.listFiles();
            if (recursive && inside != null) {
                for (File child : inside) deleteFiles(new String[]{child.getPath()}, true);
            }
            file.delete();
        }
    }
}
