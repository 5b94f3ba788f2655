/*
 * Splits a message of up to 4096 bytes into frames with a four-byte header and puts them back
 * together. encode numbers the chunks in order. Decoder keeps one message in progress, tracked by
 * its id and the next expected sequence number. It drops that message on any malformed,
 * out-of-order, oversized or stale frame, and returns the whole message once the END frame
 * arrives.
 */
package tech.valsanor.co2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class BleFrames {
  public static final int MAX_MESSAGE_BYTES = 4096;
  public static final int CHUNK_BYTES = 16;
  private static final int VERSION = 0xc2;
  private static final int START = 1;
  private static final int END = 2;
  private static final int REASSEMBLY_TIMEOUT_MS = 5000;

  private BleFrames() {
  }

  public static List<byte[]> encode(byte[] message, int id) {
    if (message.length == 0 || message.length > MAX_MESSAGE_BYTES) {
      throw new IllegalArgumentException("Invalid message length");
    }

    List<byte[]> frames = new ArrayList<byte[]>();
    // At most 4096 / 16 = 256 frames are made, so sequence runs 0 to 255 and fits in one unsigned
    // byte.
    for (int offset = 0, sequence = 0; offset < message.length; offset += CHUNK_BYTES, sequence += 1) {
      int length = Math.min(CHUNK_BYTES, message.length - offset);
      // Header: version, message id, sequence number, START/END flags
      byte[] frame = new byte[4 + length];
      frame[0] = (byte) VERSION;
      frame[1] = (byte) id;
      frame[2] = (byte) sequence;
      // A message of 16 bytes or fewer gets one frame with flags START|END = 3.
      frame[3] = (byte) ((offset == 0 ? START : 0) | (offset + length == message.length ? END : 0));
      System.arraycopy(message, offset, frame, 4, length);
      frames.add(frame);
    }
    return frames;
  }

  public static final class Decoder {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int id = -1;
    private int sequence;
    private long lastAt;

    public void reset() {
      bytes.reset();
      id = -1;
      sequence = 0;
    }

    public byte[] accept(byte[] frame, long now) {
      if (frame.length < 4 + 1 || frame.length > 4 + CHUNK_BYTES
          || (frame[0] & 0xff) != VERSION
          || (frame[3] & ~(START | END)) != 0) {
        reset();
        return null;
      }
      // Staleness is checked only while a message is in progress, which is when id is 0 or more.
      if (id >= 0 && now - lastAt > REASSEMBLY_TIMEOUT_MS) {
        reset();
      }
      // A START frame always throws away any partial message.
      if ((frame[3] & START) != 0) {
        reset();
        if ((frame[2] & 0xff) != 0) {
          return null;
        }
        id = frame[1] & 0xff;
      }
      // This rejects a continuation frame that arrives with no START before it, or that has a
      // mismatched id or a skipped sequence number.
      if (id < 0 || id != (frame[1] & 0xff) || sequence != (frame[2] & 0xff)
          || bytes.size() + frame.length - 4 > MAX_MESSAGE_BYTES) {
        reset();
        return null;
      }

      bytes.write(frame, 4, frame.length - 4);
      sequence += 1;
      lastAt = now;

      if ((frame[3] & END) == 0) {
        return null;
      }
      byte[] message = bytes.toByteArray();
      reset();
      return message;
    }
  }
}
