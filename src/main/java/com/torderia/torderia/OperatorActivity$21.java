package com.torderia.torderia;

import android.util.Log;

/**
 * Logs the token passed at construction, then calls updateToken on the activity. run uses the
 * token only for that log line.
 */
class OperatorActivity$21 implements Runnable {
    final OperatorActivity activity;
    final String val$firebaseMessagingToken;

    OperatorActivity$21(final OperatorActivity activity, final String val$firebaseMessagingToken) {
        this.activity = activity;
        this.val$firebaseMessagingToken = val$firebaseMessagingToken;
    }

    @Override
    public void run() {
        Log.d("OPERATOR_ACTIVITY", "Load Got Token: " + this.val$firebaseMessagingToken);
        this.activity.updateToken();
    }
}
