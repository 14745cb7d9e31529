package com.lanladex.updater;

/**
 * Thrown by an update whose build needs a newer loader than the running one.
 */
public class UpdaterTooOldException extends Exception {

  private static final long serialVersionUID = 1L;

  public UpdaterTooOldException(String message) {
    super(message);
  }
}
