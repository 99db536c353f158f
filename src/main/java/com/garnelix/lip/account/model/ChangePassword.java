package com.garnelix.lip.account.model;

/**
 * Body of a password change. Without an old password it sets a password on an account that has
 * none (a social account, named by social).
 */
public class ChangePassword {

    private String email;
    private String oldPassword;
    private String newPassword;
    private SocialIdentity social;

    public ChangePassword(String email, String oldPassword, String newPassword) {
        this.email = email;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    public ChangePassword(String email, String newPassword) {
        this(email, null, newPassword);
    }

    public void setSocial(SocialIdentity social) {
        this.social = social;
    }
}
