// Stand-in for the Buddy SDK (not served by any registry): a Buddy user.
package com.buddy.sdk.models;

import android.location.Location;

import com.google.gson.JsonObject;

import java.util.Date;

public class User {
    public String id;
    public String userName;
    public String email;
    public String gender;
    public String profilePictureUrl;
    public Location location;
    public Date lastLogin;
    public Date lastModified;

    public JsonObject getJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("userName", userName);
        json.addProperty("email", email);
        json.addProperty("gender", gender);
        return json;
    }
}
