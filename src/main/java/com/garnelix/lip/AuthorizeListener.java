package com.garnelix.lip;

import com.garnelix.lip.account.model.SocialIdentity;

/**
 * Result of the authorize flow run by AuthorizeSelectorActivity.
 */
public interface AuthorizeListener {

    void onAuthorizeSuccess(SocialIdentity socialIdentity);

    void onAuthorizeError(int errorCode, String errorMessage);
}
