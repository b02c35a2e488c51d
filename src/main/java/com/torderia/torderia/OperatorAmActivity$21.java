package com.torderia.torderia;

import android.util.Log;

/**
 * Logs the token passed at construction, then calls updateToken on the activity. run uses the
 * token only for that log line.
 */
class OperatorAmActivity$21 implements Runnable {
    final OperatorAmActivity activity;
    final String val$firebaseMessagingToken;

    OperatorAmActivity$21(final OperatorAmActivity activity, final String val$firebaseMessagingToken) {
        this.activity = activity;
        this.val$firebaseMessagingToken = val$firebaseMessagingToken;
    }

    @Override
    public void run() {
        Log.d("OPERATOR_AM_ACTIVITY", "Load Got Token: " + this.val$firebaseMessagingToken);
        this.activity.updateToken();
    }
}
