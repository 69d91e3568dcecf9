/*
 * Holds a pass's top-level values as private fields with setters and no getters, so only something
 * that reads the fields directly, such as a serializer, gets them back out. The barcode is a
 * nested BarcodeModel, and each of the five style fields takes a TypePassModel.
 */
package com.selreren.pkpass.model.passbook;

/**
 * The top level of pass.json as CreateActivity writes it with Gson: field names are pass.json's
 * keys, and of the five style objects only the one of the pass's style is set (Gson leaves the
 * null ones out).
 */
public class PassbookModel {

    /**
     * Being an int, it can't be null: an unset version has the value 0, unlike the reference
     * fields, which stay null.
     */
    private int formatVersion;
    private String passTypeIdentifier;
    private String teamIdentifier;
    private String serialNumber;
    private String organizationName;
    private String description;
    private String logoText;
    /**
     * The colours are stored as given, unchecked. PassbookHelper.parseColor reads back either the
     * "rgb(r, g, b)" form or any string Color.parseColor accepts.
     */
    private String backgroundColor;
    private String foregroundColor;
    private String labelColor;
    private BarcodeModel barcode;
    /**
     * None of the style setters clears another, so callers decide that only one style is set.
     */
    private TypePassModel boardingPass;
    private TypePassModel eventTicket;
    private TypePassModel coupon;
    private TypePassModel storeCard;
    private TypePassModel generic;

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setPassTypeIdentifier(String passTypeIdentifier) {
        this.passTypeIdentifier = passTypeIdentifier;
    }

    public void setTeamIdentifier(String teamIdentifier) {
        this.teamIdentifier = teamIdentifier;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLogoText(String logoText) {
        this.logoText = logoText;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }

    public void setBarcode(BarcodeModel barcode) {
        this.barcode = barcode;
    }

    public void setBoardingPass(TypePassModel boardingPass) {
        this.boardingPass = boardingPass;
    }

    public void setEventTicket(TypePassModel eventTicket) {
        this.eventTicket = eventTicket;
    }

    public void setCoupon(TypePassModel coupon) {
        this.coupon = coupon;
    }

    public void setStoreCard(TypePassModel storeCard) {
        this.storeCard = storeCard;
    }

    public void setGeneric(TypePassModel generic) {
        this.generic = generic;
    }
}
