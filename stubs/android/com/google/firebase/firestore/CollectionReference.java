/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
 * serves: an in-memory store shared by the process, with only the members this app calls.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, new ArrayList<String>(), new ArrayList<Condition>());
    }

    /** Stores a copy of the data under a new id and tells the listeners whose query it meets. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        final QueryDocumentSnapshot document = new QueryDocumentSnapshot(
                UUID.randomUUID().toString(), new HashMap<>(data));
        final List<Registration> listening = new ArrayList<>();
        synchronized (firestore) {
            firestore.documents(path).add(document);
            for (Registration registration : firestore.registrations) {
                if (registration.query.path.equals(path) && registration.query.matches(document)) {
                    listening.add(registration);
                }
            }
        }
        firestore.mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : listening) {
                    registration.deliver(Collections.singletonList(document));
                }
            }
        });
        return Tasks.forResult(new DocumentReference(document.getId()));
    }
}
