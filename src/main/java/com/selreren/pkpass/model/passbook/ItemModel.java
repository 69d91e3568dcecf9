package com.selreren.pkpass.model.passbook;

/**
 * One field of a pass.json field group: its key, label and value.
 */
public class ItemModel {

    private String key;
    private String label;
    private String value;

    public ItemModel(String key, String label, String value) {
        this.key = key;
        this.label = label;
        this.value = value;
    }
}
