package com.selreren.pkpass.utils.helper;

import android.content.Context;

import com.selreren.pkpass.model.NotificationRealmObject;

import io.realm.Realm;

/**
 * Access to the reminder records, one NotificationRealmObject per pass serial number.
 */
public class RealmHelper {

    public Realm realm;

    public RealmHelper(Context context) {
        Realm.init(context);
        realm = Realm.getDefaultInstance();
    }

    /**
     * The stored record of the pass, or null. Changes to it belong between
     * realm.beginTransaction() and realm.commitTransaction().
     */
    public NotificationRealmObject where(String serialNumber) {
        return realm.where(NotificationRealmObject.class).equalTo("serialNumber", serialNumber).findFirst();
    }

    public void copyOrUpdate(NotificationRealmObject realmObject) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(realmObject);
        realm.commitTransaction();
    }
}
