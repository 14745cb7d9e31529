package com.lanladex.api;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A command that failed, with the code and message that the error reply carries.
 */
public class CommandExecutionException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The code of a command that failed with an unexpected error.
   */
  private static final int UNEXPECTED_ERROR = 1;

  private final int code;

  public CommandExecutionException(int code, String message) {
    super(message);
    this.code = code;
  }

  public CommandExecutionException(Throwable cause) {
    super(cause.toString(), cause);
    this.code = UNEXPECTED_ERROR;
  }

  public int getCode() {
    return code;
  }

  /**
   * @return the stack trace, with those of the causes, as a text
   */
  public String getStackTraceString() {
    StringWriter trace = new StringWriter();
    printStackTrace(new PrintWriter(trace, true));
    return trace.toString();
  }
}
