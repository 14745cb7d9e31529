package com.lanladex.loader2.service;

/**
 * The start class of every build implements this. The loader launches it, and a second start
 * forwards its command line to it over the old instance socket.
 */
public interface IApplication {

  /**
   * Runs the application. The loader shuts its instance socket down when this returns.
   */
  void launch(IApplicationInfo info, String[] args);

  /**
   * Executes a command line forwarded by a second start.
   * @return the answer that the second start prints
   */
  String execute(String[] args);
}
