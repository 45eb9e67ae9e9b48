/*
 * Holds a user's id and names, read from the API's JSON.
 */
package com.vk.dto.user;

import org.json.JSONObject;

/** A user: id and name. */
public class UserProfile {

    public int uid;
    public String firstName;
    public String lastName;

    public UserProfile() {
    }

    public UserProfile(JSONObject json) {
        uid = json.optInt("id");
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
    }

    public String getFullName() {
        // trim drops the space when one name is empty, e.g. "Ann" and "" give "Ann".
        return (firstName + " " + lastName).trim();
    }
}
