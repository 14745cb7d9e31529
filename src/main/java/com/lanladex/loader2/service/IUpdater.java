package com.lanladex.loader2.service;

/**
 * The state of one update, as the application sees it.
 */
public interface IUpdater {

  int countReceivedItems();

  int countTotalItems();

  String getLatestArrived();

  String getLatestPendingRequest();

  Throwable getProblem();

  int getVersion();

  boolean isAdhoc();

  boolean isFinished();

  IFinishedListener setFinishedListener(IFinishedListener fl);
}
