package qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

/**
 * A node in the optimization graph. Nodes hold a reference to previous nodes, so that the path
 * taken to reach them can be easily traversed later.
 */
public final class EncodingNode {
  public final Mode mode;

  /** The position (in code units, <emph>not</emph> code points) in the input string. */
  public final int start;

  public final int cost;
  public final int charsetIndex;
  public final int length;
  public final EncodingNode previous;

  /**
   * @param start     The position (in code units, <emph>not</emph> code points) in the input
   * @param charsetIndex The charset of this node (the index into {@link ECIEncoderSet}
   * @param length    The number of code units to this node.
   */
  public EncodingNode(
      OptimalEncoder encoder,
      Mode mode,
      int start,
      int charsetIndex,
      int length,
      EncodingNode previous,
      Version defaultTable) {
    this.mode = mode;
    this.start = start;
    // Only a Byte node chooses its own charset. Other modes inherit the previous node's charset. A
    // first non-Byte node keeps the index passed in, and callers pass 0.
    this.charsetIndex =
        (mode == Mode.BYTE || previous == null) ? charsetIndex : previous.charsetIndex;
    this.length = length;
    this.previous = previous;

    int cost = previous == null ? 0 : previous.cost;
    // An ECI is needed when a first Byte node uses a charset other than index 0, or when the
    // charset differs from the previous node's.
    boolean eciNeeded =
        mode == Mode.BYTE && previous == null && this.charsetIndex != 0
            || previous != null && this.charsetIndex != previous.charsetIndex;
    // Starting a path, changing mode or changing charset adds a header of 4 bits plus
    // mode.getCharacterCountBits(defaultTable).
    if (previous == null || mode != previous.mode || eciNeeded) {
      cost += 4 + mode.getCharacterCountBits(defaultTable);
    }
    switch (mode) {
      case ALPHANUMERIC:
        // Alphanumeric packs pairs: 11 bits for two characters against 6 for one.
        cost += length == 1 ? 6 : 11;
        break;

      case NUMERIC:
        // Numeric packs up to three digits: 10 bits for three, 7 for two and 4 for one.
        cost += length == 1 ? 4 : length == 2 ? 7 : 10;
        break;

      case KANJI:
        cost += 13;
        break;

      case BYTE:
        ECIEncoderSet table = encoder.charsetTable;
        // Byte cost is the encoded byte count times 8, so a character that takes several bytes in
        // this charset costs more than 8 bits.
        cost += encoder.text.substring(start, start + length)
            .getBytes(table.getCharset(charsetIndex)).length * 8;
        if (eciNeeded) {
          // The charset switch adds 12 bits on top of the header.
          cost += 12;
        }
        break;
    }
    this.cost = cost;
  }
}
