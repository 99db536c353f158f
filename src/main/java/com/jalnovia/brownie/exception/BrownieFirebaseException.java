/*
 * Unchecked exception that carries a Firebase DatabaseError which can be read or replaced later;
 * it sets no message or cause, so the error object holds the details.
 */
package com.jalnovia.brownie.exception;

import com.google.firebase.database.DatabaseError;

public class BrownieFirebaseException extends RuntimeException {
  private DatabaseError firebaseError;

  public BrownieFirebaseException(final DatabaseError firebaseError) {
    super();
    this.firebaseError=firebaseError;

  }

  public DatabaseError getFirebaseError() {
    return firebaseError;
  }

  public void setFirebaseError(final DatabaseError firebaseError) {
    this.firebaseError = firebaseError;
  }
}
