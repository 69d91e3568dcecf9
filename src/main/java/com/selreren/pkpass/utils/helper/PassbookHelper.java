package com.selreren.pkpass.utils.helper;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reading .pkpass files: unzipping them into the cache directory and parsing pass.json colours.
 */
public class PassbookHelper {

    private static final Pattern RGB = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");

    /**
     * pass.json writes colours as "rgb(r, g, b)"; anything else is read as a colour string such as
     * "#rrggbb".
     */
    public static int parseColor(String color) {
        Matcher matcher = RGB.matcher(color.trim());
        if (matcher.matches()) {
            return Color.rgb(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        }
        return Color.parseColor(color.trim());
    }

    /**
     * Unzips the pass at zipPath into a folder directly under the cache directory, named after the
     * file without its extension ("a.pkpass" gives "a"), and returns that folder. A file that is no
     * zip gives a folder without pass.json.
     */
    public static File getUnzippedFile(String zipPath, Context context) {
        String name = new File(zipPath).getName();
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        File folder = new File(context.getCacheDir(), name);
        folder.mkdirs();
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
            try {
                byte[] buffer = new byte[4 * 1024];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File target = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return folder;
    }
}
