/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
 * serves: an in-memory store shared by the process, with only the members this app calls.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/** The documents of a collection that meet every condition added to the query. */
public class Query {

    interface Condition {
        boolean matches(Object value);
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<String> fields;
    private final List<Condition> conditions;

    Query(FirebaseFirestore firestore, String path, List<String> fields, List<Condition> conditions) {
        this.firestore = firestore;
        this.path = path;
        this.fields = fields;
        this.conditions = conditions;
    }

    private Query where(String field, Condition condition) {
        List<String> moreFields = new ArrayList<>(fields);
        List<Condition> moreConditions = new ArrayList<>(conditions);
        moreFields.add(field);
        moreConditions.add(condition);
        return new Query(firestore, path, moreFields, moreConditions);
    }

    public Query whereGreaterThan(String field, final Object value) {
        return where(field, new Condition() {
            @Override
            public boolean matches(Object stored) {
                // Only numbers compare here, so a stored string or timestamp never matches, unlike
                // Firestore, which also orders those types.
                return stored instanceof Number
                        && ((Number) stored).doubleValue() > ((Number) value).doubleValue();
            }
        });
    }

    public Query whereEqualTo(String field, final Object value) {
        return where(field, new Condition() {
            @Override
            public boolean matches(Object stored) {
                // Equality is plain Java equals, so a stored Long 2 fails against a Double 2.0,
                // where Firestore counts mixed integer and double values as equal.
                return value == null ? stored == null : value.equals(stored);
            }
        });
    }

    public Query whereIn(String field, final List<?> values) {
        return where(field, new Condition() {
            @Override
            public boolean matches(Object stored) {
                // Any list is accepted, even an empty one, unlike Firestore, which rejects an
                // empty list for an in filter.
                return values.contains(stored);
            }
        });
    }

    boolean matches(QueryDocumentSnapshot document) {
        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).matches(document.data.get(fields.get(i)))) {
                return false;
            }
        }
        return true;
    }

    private List<QueryDocumentSnapshot> matching() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        synchronized (firestore) {
            for (QueryDocumentSnapshot document : firestore.documents(path)) {
                if (matches(document)) {
                    result.add(document);
                }
            }
        }
        return result;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(matching()));
    }

    /**
     * Calls the listener on the main thread: first with every matching document as ADDED, then
     * with each new matching document.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        final Registration registration = new Registration(this, listener);
        final List<QueryDocumentSnapshot> first = matching();
        synchronized (firestore) {
            firestore.registrations.add(registration);
        }
        firestore.mainThread.post(new Runnable() {
            @Override
            public void run() {
                registration.deliver(first);
            }
        });
        return registration;
    }

    static class Registration implements ListenerRegistration {
        final Query query;
        private final EventListener<QuerySnapshot> listener;
        private boolean removed;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void deliver(List<QueryDocumentSnapshot> documents) {
            if (!removed) {
                // Every later event carries only the one new document, where a Firestore snapshot
                // holds every matching document and reports the changes separately.
                listener.onEvent(new QuerySnapshot(documents), null);
            }
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (query.firestore) {
                query.firestore.registrations.remove(this);
            }
        }
    }
}
