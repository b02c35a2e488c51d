/*
 * Stand-in for the stfalcon ChatKit library (com.github.stfalcon:chatkit), which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
