package com.vk.dto.common.data;

import java.io.Serializable;

/** A notice the server shows the user above a list (such as a music page). */
public class UserNotification implements Serializable {

    public final String title;
    public final String text;

    public UserNotification(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
