// Stand-in for the social providers' sign-in clients (Google, Facebook, Apple) that the sign-in
// SDK's authorize screen runs: a provider signs in only an account of the sign-in stand-in
// (SignInServer) that is linked to it. A plain stand-in for tests and runs, not a provider's sign-in.
package com.garnelix.lip.standin;

public final class SocialSignIn {

    private SocialSignIn() {
    }

    /**
     * @return the provider as the linked account names it, or null when no account is linked to it
     */
    public static String signIn(String provider) {
        for (SignInServer.Account account : SignInServer.ACCOUNTS.values()) {
            if (provider.equalsIgnoreCase(account.provider)) {
                return account.provider;
            }
        }
        return null;
    }
}
