// Stand-in for Realm's io.realm.RealmObject: the base class of stored model objects. Serializable,
// because the stand-in Realm writes its store with Java serialization.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
    private static final long serialVersionUID = 1L;
}
