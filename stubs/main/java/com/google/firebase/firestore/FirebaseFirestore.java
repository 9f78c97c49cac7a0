/*
 * Stand-in for Cloud Firestore's com.google.firebase.firestore.FirebaseFirestore (not served here):
 * one database held in memory for the process, its collections made on first use. No documents
 * are shipped: a run or a test puts them in with collection(name).add(fields).
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore sInstance;

    private final Map<String, CollectionReference> mCollections = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance () {
        if (sInstance == null) {
            sInstance = new FirebaseFirestore();
        }
        return sInstance;
    }

    public synchronized CollectionReference collection (String collectionPath) {
        CollectionReference collection = mCollections.get(collectionPath);
        if (collection == null) {
            collection = new CollectionReference();
            mCollections.put(collectionPath, collection);
        }
        return collection;
    }
}
