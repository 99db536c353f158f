/*
 * Holds a user's email, names, tz and lang as strings and prints them through toString. Every
 * setter, and getTz, is protected, so only this package and subclasses can change a User or read
 * its tz.
 */
package com.jalnovia.brownie.data.model;

public class User {

    private String email;
    private String first;
    private String last;
    private String tz;
    private String lang;

    @Override
    public String toString() {
        return String.format("{\"email\":%s, \"first\":%s, \"last\":%s, \"tz\":%s, \"lang\":%s}", email, first, last, tz, lang);
    }

    public String getEmail() {
        return email;
    }

    /**
     * Protected, like every setter here, so code outside the package and subclasses can read most
     * fields but cannot change them.
     */
    protected void setEmail(final String email) {
        this.email = email;
    }

    public String getFirst() {
        return first;
    }

    protected void setFirst(final String first) {
        this.first = first;
    }

    public String getLast() {
        return last;
    }

    protected void setLast(final String last) {
        this.last = last;
    }

    /**
     * Unlike the other getters, this one is protected, so tz is hidden from outside the package.
     */
    protected String getTz() {
        return tz;
    }

    protected void setTz(final String tz) {
        this.tz = tz;
    }

    public String getLang() {
        return lang;
    }

    protected void setLang(final String lang) {
        this.lang = lang;
    }
}
