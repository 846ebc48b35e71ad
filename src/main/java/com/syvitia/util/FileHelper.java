/*
 * Reads a stream into a string or writes it to a file, both through one copy loop with a 4096-byte
 * buffer.
 */
package com.syvitia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readStream(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // All bytes are gathered before decoding, so a multi-byte character split across two
            // reads still decodes whole.
            copy(in, out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Saves the stream as path/fileName, creating the folder when needed. Returns null when it
     * cannot be written.
     */
    public static File writeSDFromInput(String path, String fileName, InputStream input) {
        File dir = new File(path);
        File file = new File(dir, fileName);
        try {
            // An existing folder skips mkdirs; a path that is a file, or a folder that cannot be
            // made, returns null.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            // Only the output is closed here; the input stream stays open and belongs to the
            // caller.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(input, out);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
