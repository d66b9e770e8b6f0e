/*
 * Small stream helpers: readBytes loads a whole file through copy, and it logs rather than throws
 * on failure.
 */
package com.sensetime.sensearsourcemanager.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    private IoUtils() {
    }

    /**
     * @return the whole file, or null when it can't be read
     */
    public static byte[] readBytes(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Logger.error("IoUtils", "read " + path + " failed: " + e);
            // LicenseManager treats this null as having no saved config.
            return null;
        }
    }

    /**
     * Leaves both streams open; the caller owns and closes them, as readBytes does with
     * try-with-resources.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
