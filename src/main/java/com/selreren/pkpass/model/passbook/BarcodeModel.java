/*
 * Has setters and no getters, so its values can only be read from the fields directly.
 */
package com.selreren.pkpass.model.passbook;

/**
 * The "barcode" object of pass.json.
 */
public class BarcodeModel {

    private String format;
    private String message;

    public void setFormat(String format) {
        this.format = format;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
