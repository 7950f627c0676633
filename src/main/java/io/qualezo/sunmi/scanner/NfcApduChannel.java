package io.qualezo.sunmi.scanner;

import java.io.IOException;

/**
 * QualezoHceProtocol reads the last two response bytes as status.
 */
interface NfcApduChannel {
  byte[] transceive(byte[] command) throws IOException;
}
