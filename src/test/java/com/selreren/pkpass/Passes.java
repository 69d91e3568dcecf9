/*
 * Builds pass data for tests with org.json and writes it out in one of two forms: pkpass zips it
 * into a .pkpass file, and saved lays it out as a folder under the context's cache directory. json
 * derives the top-level values from the serial number and puts the field groups under the style's
 * key. Both writers add the same icon.png and logo.png, made by png.
 */
package com.selreren.pkpass;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Test passes: pass.json of each style, zipped into .pkpass files or unzipped as saved passes in
 * the cache directory, with small solid PNG icons and logos.
 */
public class Passes {

    /** A pass.json of the style (boardingPass, eventTicket, coupon, storeCard, generic). */
    public static JSONObject json(String style, String serialNumber) {
        // put returns the same object, so the calls chain. The checked JSONException is rethrown
        // unchecked, so callers need no try.
        try {
            // Every style gets the same groups except primaryFields: boardingPass gets two fields
            // (from and to), storeCard one field "12.5", and the others one field "Concert".
            // auxiliaryFields holds four fields, twelve strings. The description value "Gate
            // A\\nGate B" is a backslash followed by n in the string, not a line break.
            JSONObject type = new JSONObject()
                    .put("headerFields", fields("gate", "GATE", "B12"))
                    .put("primaryFields", "boardingPass".equals(style)
                            ? fields("depart", "FROM", "Bucharest", "arrive", "TO", "Vienna")
                            : fields("name", "NAME", "storeCard".equals(style) ? "12.5" : "Concert"))
                    .put("secondaryFields", fields("passenger", "PASSENGER", "Ana Pop"))
                    .put("auxiliaryFields", fields("time", "TIME", "20:00", "hall", "HALL", "A",
                            "row", "ROW", "7", "seat", "SEAT", "21"))
                    .put("backFields", fields("event", "EVENT", "Opening night",
                            "description", "DESCRIPTION", "Gate A\\nGate B", "notification", "NOTE", "Be early"));
            if ("storeCard".equals(style)) {
                // Only storeCard gets currencyCode, on its single primary field, the one valued
                // "12.5".
                type.getJSONArray("primaryFields").getJSONObject(0).put("currencyCode", "EUR");
            }
            // The style name also becomes the key of the group object. For example, json("coupon",
            // "7") puts the groups under "coupon" and sets organizationName "Org 7" and the
            // barcode message "MSG-7".
            return new JSONObject()
                    .put("formatVersion", 1)
                    .put("serialNumber", serialNumber)
                    .put("organizationName", "Org " + serialNumber)
                    .put("description", "Pass " + serialNumber)
                    .put("logoText", "Logo " + serialNumber)
                    .put("backgroundColor", "rgb(10, 20, 30)")
                    .put("foregroundColor", "rgb(255, 255, 255)")
                    .put("labelColor", "rgb(200, 100, 0)")
                    .put("barcode", new JSONObject().put("format", "PKBarcodeFormatQR")
                            .put("message", "MSG-" + serialNumber).put("messageEncoding", "iso-8859-1"))
                    .put(style, type);
        } catch (JSONException e) {
            // Wraps the checked exception so json needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** key, label, value triples as a pass.json field list. */
    public static JSONArray fields(String... keyLabelValue) throws JSONException {
        JSONArray list = new JSONArray();
        // Reads the strings three at a time, so six strings give two fields. A count that isn't a
        // multiple of three throws ArrayIndexOutOfBoundsException on the last, partial triple.
        for (int i = 0; i < keyLabelValue.length; i += 3) {
            list.put(new JSONObject().put("key", keyLabelValue[i]).put("label", keyLabelValue[i + 1])
                    .put("value", keyLabelValue[i + 2]));
        }
        return list;
    }

    /** Writes a .pkpass (zip) holding pass.json, icon.png and logo.png. */
    public static File pkpass(File dir, String fileName, JSONObject passJson) throws IOException {
        // Creates the directory if needed; an existing one is left as it is.
        dir.mkdirs();
        File file = new File(dir, fileName);
        // A file of the same name is overwritten.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            // Each entry is stored under its bare name at the zip root, which
            // PassbookHelper.getUnzippedFile unpacks straight into the pass folder.
            put(zip, "pass.json", passJson.toString().getBytes("UTF-8"));
            put(zip, "icon.png", png(29, 29, 0x3366CC));
            put(zip, "logo.png", png(60, 30, 0xCC3333));
        } finally {
            zip.close();
        }
        return file;
    }

    /** A saved pass: the unzipped folder in the cache directory, named folder. */
    public static File saved(Context context, String folder, JSONObject passJson) throws IOException {
        // The same layout getUnzippedFile gives: a folder named folder directly under the cache
        // directory.
        File dir = new File(context.getCacheDir(), folder);
        dir.mkdirs();
        write(new File(dir, "pass.json"), passJson.toString().getBytes("UTF-8"));
        write(new File(dir, "icon.png"), png(29, 29, 0x3366CC));
        write(new File(dir, "logo.png"), png(60, 30, 0xCC3333));
        return dir;
    }

    public static void write(File file, byte[] bytes) throws IOException {
        // Creates the parent first, so a file in a new subfolder can be written.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Fills every pixel with one colour given as 0xRRGGBB, for example 0x3366CC. TYPE_INT_RGB has
     * no alpha channel, so the image is opaque.
     */
    public static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the JDK's java.awt and ImageIO encoder, which runs on the test JVM.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        // Opens a new entry, writes its bytes and closes it before the next entry is started.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
