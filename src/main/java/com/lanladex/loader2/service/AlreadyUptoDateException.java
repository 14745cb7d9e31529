package com.lanladex.loader2.service;

/**
 * Thrown by an update when the installed build is already the newest one.
 */
public class AlreadyUptoDateException extends Exception {

  private static final long serialVersionUID = 1L;

  public AlreadyUptoDateException(String message) {
    super(message);
  }
}
