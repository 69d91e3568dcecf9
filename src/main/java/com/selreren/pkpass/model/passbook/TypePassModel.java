/*
 * Holds a pass's five lists of ItemModel entries and a transit-type string. There is no logic:
 * each setter stores exactly what it is given, and each getter returns it.
 */
package com.selreren.pkpass.model.passbook;

import java.util.List;

public class TypePassModel {

    /**
     * Setters store the caller's list reference, not a copy, so later changes to that list also
     * show through the getters.
     */
    private List<ItemModel> headerFields;
    private List<ItemModel> primaryFields;
    private List<ItemModel> secondaryFields;
    private List<ItemModel> auxiliaryFields;
    private List<ItemModel> backFields;
    private String transitType;

    /**
     * Leaves every list and transitType null until set, so callers must null-check before
     * iterating.
     */
    public TypePassModel() {

    }

    public List<ItemModel> getHeaderFields() {
        return headerFields;
    }

    public void setHeaderFields(List<ItemModel> headerFields) {
        this.headerFields = headerFields;
    }

    public List<ItemModel> getPrimaryFields() {
        return primaryFields;
    }

    public void setPrimaryFields(List<ItemModel> primaryFields) {
        this.primaryFields = primaryFields;
    }

    public List<ItemModel> getSecondaryFields() {
        return secondaryFields;
    }

    public void setSecondaryFields(List<ItemModel> secondaryFields) {
        this.secondaryFields = secondaryFields;
    }

    public List<ItemModel> getAuxiliaryFields() {
        return auxiliaryFields;
    }

    public void setAuxiliaryFields(List<ItemModel> auxiliaryFields) {
        this.auxiliaryFields = auxiliaryFields;
    }

    public List<ItemModel> getBackFields() {
        return backFields;
    }

    public void setBackFields(List<ItemModel> backFields) {
        this.backFields = backFields;
    }

    public String getTransitType() {
        return transitType;
    }

    public void setTransitType(String transitType) {
        this.transitType = transitType;
    }

}
