package com.jalnovia.brownie.error;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.data.AppDataModerator;

import java.util.HashMap;
import java.util.Map;

/**
 * Source processor for error message responses.
 * The responsibility of this class included to init Firebase connection to listen to any error message.
 * and parse error messages and then surfaces to app layer.
 */
public class ErrorMsgManager{
    private static ErrorMsgManager  instance;
    private DatabaseReference firebaseErrorRefs;
    private AppDataModerator appDataModerator;
    private String firebaseUri;

    /**
     * The constructor is public, so calling it directly makes an instance separate from the one
     * getInstance returns.
     */
    public ErrorMsgManager(AppDataModerator dataModerator, String firebaseUri){
        appDataModerator = dataModerator;
        this.firebaseUri = firebaseUri;
    }

    /**
     * The arguments only matter on the first call; later calls return the existing instance and
     * ignore them.
     */
    public static synchronized ErrorMsgManager getInstance(AppDataModerator dataModerator,
                                                           String firebaseUri){
        if(instance == null) {
            instance = new ErrorMsgManager(dataModerator, firebaseUri);
        }
        return instance;
    }

    /**
     * Init Firebase to register for error messages.
     */
    public void initFirebase(){
        // Registers only once. For a base URI U, the listened path is U/cfg/sys/gws.
        if(firebaseErrorRefs == null) {
            firebaseErrorRefs = FirebaseDatabase.getInstance().getReferenceFromUrl(String.format("%s/cfg/sys/gws", firebaseUri));
            firebaseErrorRefs.addValueEventListener(valueEventListner);
        }
    }

    /**
     * Unregister Firebase.
     */
    public void unRegister(){
        if(firebaseErrorRefs != null) {
            // The reference is cleared, so a later initFirebase registers again.
            firebaseErrorRefs.removeEventListener(valueEventListner);
            firebaseErrorRefs = null;
        }
    }

    /**
     * Override two methods, one is for Firebase message, the other is for connection error.
     */
    private ValueEventListener valueEventListner = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            LAP.log(TAG, "onCancelled", "databaseError : " + dataSnapshot.toString());

            // The snapshot value must be a map; it reaches parseErrorRef wrapped under the single
            // key "err".
            Map<String, Object> message  = (Map<String, Object>)dataSnapshot.getValue();
            Map<String, Object> errMsg = new HashMap<>(1);
            errMsg.put("err", message);
            appDataModerator.parseErrorRef(errMsg);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Connection errors are only logged.
            LAP.log(TAG, "onCancelled", "databaseError : " + databaseError.getDetails());
        }
    };

    private static final String TAG = "ErrorMsgManager";
}
