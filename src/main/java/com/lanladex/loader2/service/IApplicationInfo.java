package com.lanladex.loader2.service;

import java.io.File;
import java.io.IOException;

/**
 * What the loader tells a launched application about its build, its updater and its folders.
 */
public interface IApplicationInfo {

  boolean isBeta();

  String getCompilationName();

  int getVersion();

  boolean isDevelopment();

  boolean isOnline();

  int getRemoteVersionStamp();

  /**
   * @return the update that runs since startup, or null when none runs
   */
  IUpdater getInitialUpdater();

  /**
   * Updates the running build.
   * @return the finished update, or null when there is no updater to ask
   */
  IUpdater checkUpdate() throws IOException, InterruptedException, AlreadyUptoDateException;

  String getProperty(String key);

  void saveProperty(String key, String val) throws IOException;

  int getInstancePort();

  void notifyInstalled();

  void startInstanceSocket(IApplication cb);

  void stopInstanceSocket();

  ESystem getSystem();

  File getBasePath();

  File getRoamingPath();

  boolean isInstalled();
}
