/*
 * Declares a log tag and a FirebaseAuth field, with an empty constructor.
 */
package com.torderia.torderia;

import com.google.firebase.auth.FirebaseAuth;

public class ChatEmailAuth {

    private static final String TAG = "ChatEmailAuth";
    
    private FirebaseAuth mAuth;

    public ChatEmailAuth() {
    }
}
