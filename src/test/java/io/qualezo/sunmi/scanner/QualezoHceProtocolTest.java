/*
 * Checks QualezoHceProtocol.read, which sends one command through a transceiver callback and
 * classifies the phone's reply by its last two bytes, the ISO 7816 status word.
 */
package io.qualezo.sunmi.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QualezoHceProtocolTest {
  /**
   * Gives read a transceiver that records every command in sent and always returns the given
   * response.
   */
  private static QualezoHceProtocol.Result answer(byte[] response, List<byte[]> sent) throws Exception {
    return QualezoHceProtocol.read(command -> {
      sent.add(command);
      return response;
    });
  }

  @Test
  public void classifiesTheReplyByItsStatusWord() throws Exception {
    List<byte[]> sent = new ArrayList<>();
    QualezoHceProtocol.Result result = answer(new byte[] {'C', 'L', 'U', 'B', '7', (byte) 0x90, 0x00}, sent);
    assertEquals(QualezoHceProtocol.Status.CREDENTIAL, result.status);
    assertEquals("CLUB7", result.credential);
    // The first command is an ISO 7816 SELECT by name (header 00 A4 04 00) with a seven-byte
    // identifier and a trailing Le of 00.
    assertArrayEquals(
        new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x46, 0x49, 0x45, 0x53, 0x54, 0x01, 0x00},
        sent.get(0));

    // A 9000 status with no data, or with 129 data bytes before it, gives NO_CREDENTIAL, so a
    // credential must be non-empty and shorter than 129 bytes.
    assertEquals(QualezoHceProtocol.Status.NO_CREDENTIAL, answer(new byte[] {(byte) 0x90, 0x00}, sent).status);
    byte[] oversized = new byte[131];
    oversized[129] = (byte) 0x90;
    assertEquals(QualezoHceProtocol.Status.NO_CREDENTIAL, answer(oversized, sent).status);
    assertEquals(QualezoHceProtocol.Status.NO_CREDENTIAL, answer(new byte[] {0x69, (byte) 0x85}, sent).status);
    assertEquals(QualezoHceProtocol.Status.UNSUPPORTED, answer(new byte[] {0x6A, (byte) 0x82}, sent).status);
    // A reply shorter than two bytes, or none at all, yields a null result rather than any status.
    assertNull(answer(new byte[] {(byte) 0x90}, sent));
    assertNull(answer(null, sent));
    // The data is decoded as UTF-8: the bytes C3 A9 become é.
    assertEquals("é", answer(new byte[] {(byte) 0xC3, (byte) 0xA9, (byte) 0x90, 0x00}, sent).credential);
  }
}
