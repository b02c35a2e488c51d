package com.torderia.torderia;

import android.util.Log;

/**
 * Logs the token passed at construction, then calls updateToken on the activity. run uses the
 * token only for that log line; the tag matches OperatorActivity's.
 */
class OperatorCheckoutActivity$22 implements Runnable {
    final OperatorCheckoutActivity activity;
    final String val$firebaseMessagingToken;

    OperatorCheckoutActivity$22(final OperatorCheckoutActivity activity, final String val$firebaseMessagingToken) {
        this.activity = activity;
        this.val$firebaseMessagingToken = val$firebaseMessagingToken;
    }

    @Override
    public void run() {
        Log.d("OPERATOR_ACTIVITY", "Load Got Token: " + this.val$firebaseMessagingToken);
        this.activity.updateToken();
    }
}
