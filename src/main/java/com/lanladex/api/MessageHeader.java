/*
 * Encodes and decodes the fixed 9-byte frame header: a type byte, then the sequence number and
 * payload size as ints in ByteBuffer's default big-endian order.
 */
package com.lanladex.api;

import java.nio.ByteBuffer;

public class MessageHeader {

  public static final int HEADER_SIZE = 9;
  
  public static final byte TYPE_COMMAND = 1;
  public static final byte TYPE_ANSWER = 2;
  public static final byte TYPE_ERROR = 3;
  public static final byte TYPE_EVENT = 4;
  
  private byte type;
  private int seqNumber;
  private int messageSize;
  
  public MessageHeader(byte type, int seqNumber, int messageSize) {
    this.type = type;
    this.seqNumber = seqNumber;
    this.messageSize = messageSize;
  }
  
  /**
   * Reads from the buffer's current position, so it must be flipped first; the type range check
   * runs only with assertions enabled.
   */
  public MessageHeader(ByteBuffer b) {
    type = b.get();
    assert type >= TYPE_COMMAND && type <= TYPE_EVENT;
    seqNumber = b.getInt();
    messageSize = b.getInt();
    
  }
  
  public int getSeqNumber() {
    return seqNumber;
  }

  public int getMessageSize() {
    return messageSize;
  }

  public byte getType() {
    return type;
  }
  
  public ByteBuffer serialize() {
    ByteBuffer b = ByteBuffer.allocate(MessageHeader.HEADER_SIZE);
    b.put(type);
    b.putInt(seqNumber);
    b.putInt(messageSize);
    // Flipped so the buffer is ready to write from position zero.
    b.flip();
    return b;
  }
}
