/*
 * Stand-in for Cloud Firestore's com.google.firebase.firestore.QueryDocumentSnapshot (not served
 * here): one document of a read, as a copy of its fields.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class QueryDocumentSnapshot {

    private final Map<String, Object> mData;

    QueryDocumentSnapshot (Map<String, Object> data) {
        mData = new HashMap<>(data);
    }

    public Map<String, Object> getData () {
        return new HashMap<>(mData);
    }
}
