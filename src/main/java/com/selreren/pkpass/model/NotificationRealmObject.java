/*
 * Stores one pass's reminder settings in Realm, one object per serial number. The notification
 * classes load it by serial number and read its event time, coordinates, organization name,
 * display name and image. Reads and writes go through plain getters and setters, with no checks.
 */
package com.selreren.pkpass.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class NotificationRealmObject extends RealmObject {
    /**
     * Realm keeps only one object per primary key, so each serial number maps to at most one
     * stored reminder.
     */
    @PrimaryKey
    private String serialNumber;

    private String name;
    private String type;
    private boolean saved;
    private boolean locationON;
    private boolean timeON;
    /**
     * Event time in epoch milliseconds. Start alarms are set one day or five hours before it.
     */
    private long time;
    /**
     * Stored as float and widened to double when it is put into the map URI.
     */
    private float latitude;
    private float longitude;
    /**
     * Encoded bitmap bytes that BitmapFactory decodes into the notification's large icon. The
     * builders read its length, so it must be non-null before a notification is shown.
     */
    private byte[] image;
    /**
     * Used in notification titles and as the label of the map location.
     */
    private String organizationName;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isLocationON() {
        return locationON;
    }

    public void setLocationON(boolean locationON) {
        this.locationON = locationON;
    }

    public boolean isTimeON() {
        return timeON;
    }

    public void setTimeON(boolean timeON) {
        this.timeON = timeON;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }
}
