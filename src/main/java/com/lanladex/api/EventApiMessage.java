package com.lanladex.api;

/**
 * A message that the application sends on its own, over the event channel of a connection.
 */
public class EventApiMessage extends ApiMessage {

  public EventApiMessage(Object... items) {
    super(items);
  }
}
