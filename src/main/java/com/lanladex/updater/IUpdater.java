package com.lanladex.updater;

import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.IOException;

/**
 * Implemented by the updater compilation, which the loader loads by the updaterclass option.
 */
public interface IUpdater {

  /**
   * Brings the local compilation up to date, writing the received build through patchCompilation.
   * @return the compilation to launch
   */
  IUpdatableCompilation update(ICompilation updaterCompilation, IUpdatableCompilation localCompilation,
      IWritableCompilation patchCompilation, ILoaderConfiguration config)
      throws IOException, InterruptedException, AlreadyUptoDateException, UpdaterTooOldException;

  /**
   * A listener added after the update has finished is told updateFinished at once.
   */
  void addUpdateListener(IUpdaterListener listener);

  boolean isOffline();

  boolean isFinished();

  Throwable getProblem();
}
