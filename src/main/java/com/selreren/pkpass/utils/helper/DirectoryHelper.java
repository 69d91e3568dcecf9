package com.selreren.pkpass.utils.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * File reading for the unzipped pass folders.
 */
public class DirectoryHelper {

    /**
     * The whole file as UTF-8 text; an unreadable file gives an empty string.
     */
    public static String readAllText(File file) {
        byte[] bytes = new byte[(int) file.length()];
        try {
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n == -1) break;
                    read += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return new String(bytes, Charset.forName("UTF-8"));
    }
}
