/*
 * Records a region of a sequence by its start and length, both fixed once built.
 */
package qrcode.segment;

public final class Span {
  public final int start;
  public final int length;

  public Span(int start, int length) {
    this.start = start;
    this.length = length;
  }
}
