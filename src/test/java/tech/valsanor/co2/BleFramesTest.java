/*
 * Tests BleFrames in both directions. Encode cuts a message into frames, each behind a four-byte
 * header. A Decoder is fed those frames one at a time with a millisecond clock and returns the
 * whole message on the last one. When a sequence breaks its rules, the decoder drops it and stays
 * ready for the next message.
 */
package tech.valsanor.co2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BleFramesTest {
  /**
   * Bytes 0 to 39, so a chunk put back in the wrong place changes the result.
   */
  private static final byte[] MESSAGE = new byte[40];
  static {
    for (int i = 0; i < MESSAGE.length; i++) MESSAGE[i] = (byte) i;
  }

  private static byte[] header(byte[] frame) {
    return Arrays.copyOf(frame, 4);
  }

  @Test public void encodeNumbersTheChunksAndFlagsFirstAndLast() {
    List<byte[]> frames = BleFrames.encode(MESSAGE, 7);
    assertEquals(3, frames.size());
    // The header is the version byte, the message id, the chunk index, then flags: 1 on the first
    // frame, 0 on one in between, 2 on the last.
    assertArrayEquals(new byte[]{(byte) 0xc2, 7, 0, 1}, header(frames.get(0)));
    assertArrayEquals(new byte[]{(byte) 0xc2, 7, 1, 0}, header(frames.get(1)));
    assertArrayEquals(new byte[]{(byte) 0xc2, 7, 2, 2}, header(frames.get(2)));
    // With 8 bytes left for the last frame, the first two carry 32 of the 40, 16 each.
    assertEquals(4 + 8, frames.get(2).length);
    // A message that fits one frame has both flags, 1 | 2 = 3.
    assertArrayEquals(new byte[]{(byte) 0xc2, 1, 0, 3}, header(BleFrames.encode(new byte[16], 1).get(0)));
    assertThrows(IllegalArgumentException.class,
        () -> BleFrames.encode(new byte[BleFrames.MAX_MESSAGE_BYTES + 1], 1));

    BleFrames.Decoder decoder = new BleFrames.Decoder();
    assertNull(decoder.accept(frames.get(0), 0));
    assertNull(decoder.accept(frames.get(1), 0));
    assertArrayEquals(MESSAGE, decoder.accept(frames.get(2), 0));
  }

  @Test public void decoderDropsAMessageThatBreaksTheRules() {
    List<byte[]> frames = BleFrames.encode(MESSAGE, 7);
    BleFrames.Decoder decoder = new BleFrames.Decoder();
    // No START before it.
    assertNull(decoder.accept(frames.get(1), 0));
    assertNull(decoder.accept(frames.get(2), 0));
    // Out of order.
    decoder.accept(frames.get(0), 0);
    // Index 2 arriving before index 1 drops the message, so index 1 then has no start either.
    assertNull(decoder.accept(frames.get(2), 0));
    assertNull(decoder.accept(frames.get(1), 0));
    // Stale: more than 5 s between frames.
    decoder.accept(frames.get(0), 0);
    assertNull(decoder.accept(frames.get(1), 5001));
    assertNull(decoder.accept(frames.get(2), 5001));
    // A foreign version.
    byte[] foreign = frames.get(0).clone();
    foreign[0] = (byte) 0xc3;
    // The frame with another version byte is refused, so the two frames that follow find no start.
    assertNull(decoder.accept(foreign, 0));
    assertNull(decoder.accept(frames.get(1), 0));
    assertNull(decoder.accept(frames.get(2), 0));
    // The decoder still takes a whole message after all that.
    decoder.accept(frames.get(0), 10000);
    decoder.accept(frames.get(1), 10000);
    assertArrayEquals(MESSAGE, decoder.accept(frames.get(2), 10000));
  }
}
