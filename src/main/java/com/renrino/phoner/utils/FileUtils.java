package com.renrino.phoner.utils;

import android.content.Context;
import android.os.Environment;

import com.renrino.phoner.R;
import com.renrino.phonerengine.AppContextHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {
    private FileUtils() {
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

    /** A stored recording's file: an absolute path as it is, a name within the app's files. */
    public static String resolvePath(String path) {
        if (path == null) return "";
        return path.startsWith("/") ? path : new File(AppContextHolder.instance.getContext().getFilesDir(), path).getPath();
    }

    /** Copies a file into the shared Downloads folder as fileName; "" on success, else the error's text. */
    public static String saveToDownloads(Context context, String fileName, String path) {
        return copyTo(context, Environment.DIRECTORY_DOWNLOADS, fileName, path);
    }

    /** Copies a picture into the shared Pictures folder as fileName; "" on success, else the error's text. */
    public static String saveImage(Context context, String fileName, String path) {
        return copyTo(context, Environment.DIRECTORY_PICTURES, fileName, path);
    }

    @SuppressWarnings("deprecation")
    private static String copyTo(Context context, String folder, String fileName, String path) {
        File source = new File(resolvePath(path));
        String name = source.getName().contains(".") ? fileName + source.getName().substring(source.getName().lastIndexOf('.')) : fileName;
        File target = Environment.getExternalStoragePublicDirectory(folder);
        try {
            target.mkdirs();
            Files.copy(source.toPath(), new File(target, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return "";
        } catch (IOException e) {
            return context.getString(R.string.error_saving_file, e.getMessage());
        }
    }
}
