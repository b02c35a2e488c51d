package com.torderia.torderia;

import android.util.Log;

/**
 * Logs the token passed at construction, then calls updateToken on the activity. run uses the
 * token only for that log line; the tag matches OperatorActivity's.
 */
class OperatorCheckoutActivityTokenUpdate implements Runnable {
    final OperatorCheckoutActivity activity;
    final String firebaseMessagingToken;

    OperatorCheckoutActivityTokenUpdate(final OperatorCheckoutActivity activity, final String firebaseMessagingToken) {
        this.activity = activity;
        this.firebaseMessagingToken = firebaseMessagingToken;
    }

    @Override
    public void run() {
        Log.d("OPERATOR_ACTIVITY", "Load Got Token: " + this.firebaseMessagingToken);
        this.activity.updateToken();
    }
}
