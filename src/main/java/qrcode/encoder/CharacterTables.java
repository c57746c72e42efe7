/*
 * Builds the lookup of alphanumeric codes for characters below 0x60, and checks whether a string's
 * Shift_JIS bytes form only double-byte pairs that have Kanji lead bytes.
 */
package qrcode.encoder;

import java.nio.charset.Charset;

/**
 * The QR character tables that OptimalEncoder reads: ALPHANUMERIC_CODES holds the alphanumeric
 * code of each character below 0x60 (-1 where the character has none), and isOnlyDoubleByteKanji
 * tells whether a string is made only of double-byte Shift_JIS Kanji.
 */
public final class CharacterTables {
  public static final int[] ALPHANUMERIC_CODES = new int[0x60];

  static {
    // Filling with -1 first marks every character outside the 45-character set as having no code;
    // the loop then overwrites only those entries, so 'A' gets 10 and ':' gets 44.
    java.util.Arrays.fill(ALPHANUMERIC_CODES, -1);
    String alphanumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
    for (int i = 0; i < alphanumeric.length(); i++) {
      ALPHANUMERIC_CODES[alphanumeric.charAt(i)] = i;
    }
  }

  public static boolean isOnlyDoubleByteKanji(String s) {
    byte[] bytes = s.getBytes(Charset.forName("Shift_JIS"));
    // An empty or odd-length byte array cannot be made of whole two-byte pairs, so it fails at
    // once.
    if (bytes.length == 0 || bytes.length % 2 != 0) {
      return false;
    }
    for (int i = 0; i < bytes.length; i += 2) {
      int lead = bytes[i] & 0xFF;
      // Only the lead byte of each pair is checked, against 0x81–0x9F or 0xE0–0xEB; trail bytes
      // are never examined.
      if ((lead < 0x81 || lead > 0x9F) && (lead < 0xE0 || lead > 0xEB)) {
        return false;
      }
    }
    return true;
  }
}
