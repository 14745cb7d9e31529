package com.lanladex.api;

/**
 * Executes the commands that arrive over the NAS API; the application of the NAS compilations.
 */
public interface ICommandHandler {

  /**
   * @return the answer to the command
   * @throws CommandExecutionException when the command is refused; it is sent back as an error
   */
  ApiMessage execute(ApiMessage command) throws CommandExecutionException;
}
