/*
 * Routes authentication outcomes back to AuthenticationManager. HTTP sign-in results arrive
 * through handleMessage and handleError, Firebase custom-token sign-in through onComplete, and
 * sign-out through onAuthStateChanged. Only a successful Firebase sign-in also broadcasts an
 * event.
 */
package com.jalnovia.brownie.auth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.event.EventManager;

/**
 * This class act as listener to handle the Authentication events
 * like firebase and corazon sign-in results.
 */

public class AuthenticationHandler extends AbstractMessageHandler implements OnCompleteListener<AuthResult>, FirebaseAuth.AuthStateListener {

    private static final String TAG = "AuthenticationHandler";

    private AuthenticationManager authenticationManager;

    public AuthenticationHandler(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /**
     * This method handles a successful sign-in response; other responses are ignored.
     * @param request
     * @param response
     */
    @Override
    public void handleMessage(Request request, Response response) {
        // Both status and type must match; completed responses of other types and non-completed
        // sign-in responses are dropped.
        if(response.getEventStatus() == EventManager.EVENT_COMPLETED && response.getEventType() == EventManager.HTTP_SIGN_IN) {
            authenticationManager.onCorazonSignInSuccess(response);
        }
    }

    @Override
    public void handleError(Request request, Response response, Exception e) {
        LAP.log(TAG, "handleError", "response="+response);
        // Errors from any other request type are only logged.
        if( request.getEventType() == EventManager.HTTP_SIGN_IN) {
            authenticationManager.onCorazonSignInFailure();
        }
    }

    @Override
    public void onComplete(final Task<AuthResult> task) {
        LAP.log(TAG, "onComplete", task.toString());

         EventManager eventManager = getEventManager();
        // On failure the manager is notified and the method returns before any event is sent.
        if (!task.isSuccessful()) {
            LAP.exception(TAG, "signInWithCustomToken", task.getException());
            authenticationManager.onFirebaseAuthenticationFailure();
            return;
        }

        AuthResult authResult = task.getResult();
        FirebaseUser firebaseUser = authResult.getUser();
        // The manager is updated with the user id before the success event goes out to listeners.
        authenticationManager.onFirebaseAuthenticated(firebaseUser.getUid());
        eventManager.sendEvent(EventManager.FIREBASE_AUTH_SUCCESS, EventManager.EVENT_COMPLETED, null, null, null);
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        // A null current user means signed out, which is forwarded to the manager; a signed-in
        // state is only logged.
        if (user == null)
        {
            // User auth state is changed to null
            authenticationManager.onFireBaseSignout();
            LAP.log(TAG, " onFirebaseSignout ", "onFirebaseSignout:signed_out");
        } else {
            LAP.log(TAG, " onFirebaseSignout ", "onFirebaseSignout:signed_In");
        }
    }
}
