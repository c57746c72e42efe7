/*
 * Describes one run of an optimized QR encoding: a mode, a span of the encoder's input text, and a
 * charset index into the encoder's ECI table. The span is given by start and length in UTF-16 code
 * units. The owning EncodingResult supplies the encoder, so the segment can read the text and
 * charset back when asked for its byte count or a debug string.
 */
package qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

public final class EncodedSegment {

  public final EncodingResult result;
  public final Mode mode;
  public final int start;
  public final int charsetIndex;
  public final int length;

  public EncodedSegment(
      EncodingResult result, Mode mode, int start, int charsetIndex, int length) {
    this.result = result;
    this.mode = mode;
    this.start = start;
    this.charsetIndex = charsetIndex;
    this.length = length;
  }

  /** When in mode {@link Mode#BYTE}, may return a value bigger than the {@link #length} field. */
  public int getDataLength() {
    if (mode == Mode.BYTE) {
      OptimalEncoder encoder = result.encoder;
      // Byte mode counts encoded bytes, not chars; for example, one 'é' encoded as UTF-8 gives 2.
      return encoder.text
          .substring(start, start + length)
          .getBytes(encoder.charsetTable.getCharset(charsetIndex)).length;
    }
    return length;
  }

  @Override
  public String toString() {
    OptimalEncoder encoder = result.encoder;
    StringBuilder sb = new StringBuilder();
    sb.append(mode).append('(');
    // An ECI segment stands for a charset switch, so its charset name is printed instead of any
    // text.
    if (mode == Mode.ECI) {
      sb.append(encoder.charsetTable.getCharset(charsetIndex).displayName());
    } else {
      String s = encoder.text.substring(start, start + length);
      StringBuilder chk = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
        if (s.charAt(i) >= 0x20 && s.charAt(i) <= 0x7E) {
          chk.append(s.charAt(i));
        } else {
          chk.append('.');
        }
      }
      sb.append(chk.toString());
    }
    return sb.append(')').toString();
  }
}
