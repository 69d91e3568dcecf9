/*
 * Holds one pass row received from the handheld: its title, name, message, barcode format, a
 * separate cached name, and a decoded icon. Every field is set only in the constructor and has no
 * setter, so an Item's values change only by building a new one.
 */
package com.selreren.wear;

import android.graphics.Bitmap;

public class Item {
    private String title;
    private String name;
    private String message;
    private String format;
    private String nameCache;
    private Bitmap icon;

    public Item(String title, String name, String message, String format, String nameCache, Bitmap icon) {
        this.title = title;
        this.name = name;
        this.message = message;
        this.format = format;
        this.nameCache = nameCache;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getFormat() {
        return format;
    }

    public String getNameCache() {
        return nameCache;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
