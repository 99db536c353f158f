package com.garnelix.lip.account.model;

import com.google.gson.annotations.SerializedName;

/**
 * The account's profile as the user info endpoint returns it.
 */
public class UserInfo {

    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    /** URL of the profile picture, or null. */
    private String picture;

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPicture() {
        return picture;
    }

    @Override
    public String toString() {
        return "UserInfo{email=" + email + ", firstName=" + firstName + ", lastName=" + lastName + "}";
    }
}
