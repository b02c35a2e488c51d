/*
 * Stand-in for the stfalcon ChatKit library (com.github.stfalcon:chatkit), which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
