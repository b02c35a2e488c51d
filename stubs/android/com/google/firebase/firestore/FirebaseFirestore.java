/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
 * serves: an in-memory store shared by the process, with only the members this app calls.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The store: documents by collection path, and the snapshot listeners of its queries. */
public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    final Map<String, List<QueryDocumentSnapshot>> collections = new HashMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    final Handler mainThread = new Handler(Looper.getMainLooper());

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /** "a/b/c/" and "a/b/c" name the same collection. */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path.replaceAll("^/+|/+$", ""));
    }

    synchronized List<QueryDocumentSnapshot> documents(String path) {
        List<QueryDocumentSnapshot> documents = collections.get(path);
        if (documents == null) {
            documents = new ArrayList<>();
            collections.put(path, documents);
        }
        return documents;
    }
}
