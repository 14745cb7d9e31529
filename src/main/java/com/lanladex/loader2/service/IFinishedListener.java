package com.lanladex.loader2.service;

public interface IFinishedListener {

  /**
   * @param problem what made the update fail, or null when it succeeded
   */
  void notifyUpdateFinished(Throwable problem);
}
