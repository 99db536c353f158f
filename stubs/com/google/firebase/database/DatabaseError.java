// Stand-in for Firebase Realtime Database's DatabaseError: the reason a listener was cancelled.
// The in-memory tree never cancels one, so nothing here makes it (not the real SDK).
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;
    private final String details;

    DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
