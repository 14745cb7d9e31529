package com.lanladex.api;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A command, answer, error or event of the NAS API: a list of items, each a text, a whole number
 * (Integer or Long) or null. Serialized as the item count, then per item a type byte and its value.
 */
public class ApiMessage {

  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final byte NULL_ITEM = 0;
  private static final byte INT_ITEM = 1;
  private static final byte LONG_ITEM = 2;
  private static final byte TEXT_ITEM = 3;

  private final Object[] items;

  public ApiMessage(Object... items) {
    this.items = items;
  }

  /**
   * Reads the items that serialize wrote from the payload of the message with that sequence number.
   */
  public ApiMessage(int seqNumber, ByteBuffer payload) {
    items = new Object[payload.getInt()];
    for (int i = 0; i < items.length; i++) {
      byte type = payload.get();
      if (type == INT_ITEM) {
        items[i] = payload.getInt();
      } else if (type == LONG_ITEM) {
        items[i] = payload.getLong();
      } else if (type == TEXT_ITEM) {
        byte[] text = new byte[payload.getInt()];
        payload.get(text);
        items[i] = new String(text, UTF8);
      } else if (type != NULL_ITEM) {
        throw new IllegalArgumentException("Unknown item type " + type + " in message " + seqNumber);
      }
    }
  }

  /**
   * @return the item at index i, or null past the last item
   */
  public Object getItem(int i) {
    return i < items.length ? items[i] : null;
  }

  /**
   * @return the serialized items, ready to read
   */
  public ByteBuffer serialize() {
    byte[][] texts = new byte[items.length][];
    int size = 4;
    for (int i = 0; i < items.length; i++) {
      Object item = items[i];
      if (item instanceof String) {
        texts[i] = ((String) item).getBytes(UTF8);
        size += 5 + texts[i].length;
      } else if (item instanceof Long) {
        size += 9;
      } else if (item instanceof Integer) {
        size += 5;
      } else if (item == null) {
        size += 1;
      } else {
        throw new IllegalArgumentException("Can not send a " + item.getClass().getName() + " item");
      }
    }
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.putInt(items.length);
    for (int i = 0; i < items.length; i++) {
      Object item = items[i];
      if (texts[i] != null) {
        buffer.put(TEXT_ITEM).putInt(texts[i].length).put(texts[i]);
      } else if (item instanceof Long) {
        buffer.put(LONG_ITEM).putLong((Long) item);
      } else if (item instanceof Integer) {
        buffer.put(INT_ITEM).putInt((Integer) item);
      } else {
        buffer.put(NULL_ITEM);
      }
    }
    buffer.flip();
    return buffer;
  }

  @Override
  public String toString() {
    return Arrays.toString(items);
  }
}
