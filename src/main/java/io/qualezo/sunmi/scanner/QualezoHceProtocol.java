/*
 * Sends one fixed command over the channel and sorts the reply by its last two status bytes into a
 * credential, no credential or unsupported Result. A missing or too-short reply yields null
 * instead of a Result.
 */
package io.qualezo.sunmi.scanner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class QualezoHceProtocol {
  static final class Result {
    final Status status;
    final String credential;

    private Result(Status status, String credential) {
      this.status = status;
      this.credential = credential;
    }

    static Result credential(String value) {
      return new Result(Status.CREDENTIAL, value);
    }

    static Result noCredential() {
      return new Result(Status.NO_CREDENTIAL, null);
    }

    static Result unsupported() {
      return new Result(Status.UNSUPPORTED, null);
    }
  }

  enum Status { CREDENTIAL, NO_CREDENTIAL, UNSUPPORTED }

  private static final byte[] SELECT_AID = {
      0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
      (byte) 0xF0, 0x46, 0x49, 0x45, 0x53, 0x54,
      0x01, 0x00
  };
  private static final int MAX_PAYLOAD_LENGTH = 128;

  private QualezoHceProtocol() {
  }

  static Result read(NfcApduChannel channel) throws IOException {
    // Cloned so a channel that changes the array it is given cannot alter the command for later
    // reads.
    byte[] response = channel.transceive(SELECT_AID.clone());
    if (response == null || response.length < 2) return null;
    int sw1 = response[response.length - 2] & 0xFF;
    int sw2 = response[response.length - 1] & 0xFF;
    if (sw1 == 0x90 && sw2 == 0x00) {
      int payloadLength = response.length - 2;
      // A success status with a 1 to 128 byte payload becomes the credential, decoded as UTF-8: a
      // 10-byte reply gives 8 payload bytes. An empty or longer payload counts as no credential.
      if (payloadLength == 0 || payloadLength > MAX_PAYLOAD_LENGTH) {
        return Result.noCredential();
      }
      return Result.credential(new String(response, 0, payloadLength, StandardCharsets.UTF_8));
    }
    if (sw1 == 0x69 && sw2 == 0x85) {
      return Result.noCredential();
    }
    return Result.unsupported();
  }
}
