/*
 * Stand-in for Cloud Firestore's com.google.firebase.firestore.CollectionReference (not served
 * here): the documents of one collection of the in-memory FirebaseFirestore stand-in.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {

    private final List<Map<String, Object>> mDocuments = new ArrayList<>();

    CollectionReference () {
    }

    /** Adds a document holding a copy of these fields. */
    public synchronized void add (Map<String, Object> data) {
        mDocuments.add(new HashMap<>(data));
    }

    /**
     * Reads the collection's documents as they are now. As with Firestore, listeners added
     * without an executor hear the result on the main thread.
     */
    public synchronized Task<QuerySnapshot> get () {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (Map<String, Object> data : mDocuments) {
            documents.add(new QueryDocumentSnapshot(data));
        }
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        source.setResult(new QuerySnapshot(documents));
        return source.getTask();
    }
}
