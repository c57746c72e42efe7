/*
 * Walks a linked chain of EncodingNode objects backwards from its last node and rebuilds it as
 * segments. Each pass gathers the run of preceding nodes that share the node's mode and charset,
 * sums their lengths, and prepends one segment that starts at the run's first node. Prepending at
 * index 0 puts the list in first-to-last order.
 */
package qrcode.encoder;

import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of OptimalEncoder.encode: the cheapest node chain as segments, first to last. Nodes
 * of one mode and charset are merged into one segment, and an ECI segment stands before each Byte
 * run whose charset differs from the one before it.
 */
public final class EncodingResult {
  public final OptimalEncoder encoder;
  public final List<EncodedSegment> segments = new ArrayList<>();

  public EncodingResult(OptimalEncoder encoder, Version version, EncodingNode node) {
    this.encoder = encoder;
    while (node != null) {
      EncodingNode first = node;
      int length = node.length;
      // Example: three Byte nodes of lengths 3, 2 and 4 with one charset collapse into a single
      // segment of length 9 that starts at the earliest node.
      while (first.previous != null
          && first.previous.mode == node.mode
          && first.previous.charsetIndex == node.charsetIndex) {
        first = first.previous;
        length += first.length;
      }
      segments.add(0, new EncodedSegment(this, node.mode, first.start, node.charsetIndex, length));
      EncodingNode before = first.previous;
      // The start of the chain counts as charset index 0, so a leading Byte run in charset 0 gets
      // no ECI segment.
      int previousCharset = before == null ? 0 : before.charsetIndex;
      if (node.mode == Mode.BYTE && node.charsetIndex != previousCharset) {
        // Inserted at index 0 after its data segment, the zero-length ECI lands just before it.
        segments.add(0, new EncodedSegment(this, Mode.ECI, first.start, node.charsetIndex, 0));
      }
      node = before;
    }
  }
}
