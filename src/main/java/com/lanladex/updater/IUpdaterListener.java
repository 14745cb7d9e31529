package com.lanladex.updater;

public interface IUpdaterListener {

  void progress(int receivedItems, int totalItems);

  /**
   * @param problem what made the update fail, or null when it succeeded
   */
  void updateFinished(Throwable problem);
}
