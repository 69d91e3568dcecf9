/*
 * A plain mutable holder for a point and its text. The floats stay 0 and the text stays null until
 * their setters are called.
 */
package com.selreren.pkpass.model;

/**
 * The first location of a pass.json: where its proximity reminder points.
 */
public class Location {
    private float latitude;
    private float longitude;
    private String relevantText;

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

    public String getRelevantText() {
        return relevantText;
    }

    public void setRelevantText(String relevantText) {
        this.relevantText = relevantText;
    }
}
