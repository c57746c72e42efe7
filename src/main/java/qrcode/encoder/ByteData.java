/*
 * Pairs two byte arrays; the references are final but the arrays stay mutable.
 */
package qrcode.encoder;

public final class ByteData {
  public final byte[] primary;
  public final byte[] secondary;

  public ByteData(byte[] primary, byte[] secondary) {
    this.primary = primary;
    this.secondary = secondary;
  }
}
