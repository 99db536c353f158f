package com.garnelix.lip;

/**
 * Options of one login request.
 */
public class LoginOptions {

    private final boolean isCreate;
    private final boolean isPersistToken;
    private final boolean isValidate;
    private final boolean changeClaimsMode;
    private final String email;

    private LoginOptions(Builder builder) {
        isCreate = builder.isCreate;
        isPersistToken = builder.isPersistToken;
        isValidate = builder.isValidate;
        changeClaimsMode = builder.changeClaimsMode;
        email = builder.email;
    }

    /** Opens the sign-up page instead of the sign-in page. */
    public boolean isCreate() {
        return isCreate;
    }

    /** Keeps the new token as the current account token, across restarts. */
    public boolean isPersistToken() {
        return isPersistToken;
    }

    /** Checks the new token by fetching the account's user info before reporting success. */
    public boolean isValidate() {
        return isValidate;
    }

    /** Asks the service for a fresh sign-in (e.g. before a social account sets a password). */
    public boolean isChangeClaimsMode() {
        return changeClaimsMode;
    }

    /** Prefilled on the sign-in page; may be null. */
    public String getEmail() {
        return email;
    }

    public static class Builder {
        private boolean isCreate;
        private boolean isPersistToken;
        private boolean isValidate;
        private boolean changeClaimsMode;
        private String email;

        public Builder setIsCreate(boolean isCreate) {
            this.isCreate = isCreate;
            return this;
        }

        public Builder setIsPersistToken(boolean isPersistToken) {
            this.isPersistToken = isPersistToken;
            return this;
        }

        public Builder setIsValidate(boolean isValidate) {
            this.isValidate = isValidate;
            return this;
        }

        public Builder setChangeClaimsMode(boolean changeClaimsMode) {
            this.changeClaimsMode = changeClaimsMode;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public LoginOptions build() {
            return new LoginOptions(this);
        }
    }
}
