package com.torderia.torderia;

import android.util.Log;

/**
 * Logs the token passed at construction, then calls updateToken on the activity. run uses the
 * token only for that log line.
 */
class OperatorAmActivityTokenUpdate implements Runnable {
    final OperatorAmActivity activity;
    final String firebaseMessagingToken;

    OperatorAmActivityTokenUpdate(final OperatorAmActivity activity, final String firebaseMessagingToken) {
        this.activity = activity;
        this.firebaseMessagingToken = firebaseMessagingToken;
    }

    @Override
    public void run() {
        Log.d("OPERATOR_AM_ACTIVITY", "Load Got Token: " + this.firebaseMessagingToken);
        this.activity.updateToken();
    }
}
