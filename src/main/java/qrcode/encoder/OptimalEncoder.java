package qrcode.encoder;

import E.i_2;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Produces a shortest-path encoding of an input string.
 *
 * <h3>Terminology</h3>
 *
 * <p>A <i>state</i> represents one combination of mode and ECI charset. Since we only use four
 * modes (Kanji, Alphanumeric, Numeric and Byte), there are up to 4 * <i>n</i> vertices for a
 * particular point in the string, where <i>n</i> is the number of ECI charsets supported. Only the
 * cheapest node is kept for each vertex.
 *
 * <p>An <i>edge</i> is a possible transition from one vertex to another. The edge's weight is the
 * number of bits the encoded characters take, plus the overhead of switching mode or charset.
 *
 * <p>Some modes can take more than one input character. Such a token has edges from the starting
 * vertex to more than one target vertex, and the edge's weight reflects the number of characters
 * it encoded.
 */
public final class OptimalEncoder {
  public final c.c_2 charsetTable;
  public final String text;
  public final int version;
  public final boolean useGs1;

  /**
   * Constructs an optimal encoder.
   */
  public OptimalEncoder(String text, Charset charset, boolean useGs1, int version) {
    this.text = text;
    this.useGs1 = useGs1;
    this.charsetTable = new c.c_2(text, charset);
    this.version = version;
  }

  /**
   * Records the given node in the appropriate vertex list, if it yields a shorter path to the
   * target.
   */
  public static void keepCheapest(
      EncodingNode[][][] encodingNodes, int stringNumber, EncodingNode node) {
    // Nodes are filed under the position where they end, then by charset. The mode slots (Kanji 0,
    // Alphanumeric 1, Numeric 2, Byte 3) fill the size-4 dimension allocated in encode.
    EncodingNode[] position = encodingNodes[stringNumber + node.length][node.charsetIndex];
    int modeIndex;
    switch (node.mode) {
      case NUMERIC:
        modeIndex = 2;
        break;
      case ALPHANUMERIC:
        modeIndex = 1;
        break;
      case BYTE:
        modeIndex = 3;
        break;
      case KANJI:
        modeIndex = 0;
        break;
      default:
        throw new IllegalStateException("Illegal mode " + node.mode);
    }
    EncodingNode current = position[modeIndex];
    // Strict comparison: on equal cost the node recorded first is kept.
    if (current == null || current.cost > node.cost) {
      position[modeIndex] = node;
    }
  }

  public static boolean isEncodable(e.a_2 mode, char c) {
    switch (mode) {
      case NUMERIC:
        return c >= '0' && c <= '9';
      case ALPHANUMERIC:
        // Characters at 0x60 and above are rejected before the table lookup, so lowercase letters
        // are never alphanumeric.
        return c < 0x60 ? (f.b_2.a[c] != -1) : (false);
      case BYTE:
        return true;
      case KANJI:
        return f.b_2.b(String.valueOf(c));
      default:
    }
    return false;
  }

  /** Picks version 9, 26 or 40 depending on the size class. */
  public static e.c_2 versionForSize(int size) {
    // Any size class other than 0 or 1 falls through to version 40.
    switch (b.a_2.a(size)) {
      case 0:
        return e.c_2.a(9);
      case 1:
        return e.c_2.a(26);
      default:
        return e.c_2.a(40);
    }
  }

  public final void addEdges(e.c_2 defaultTable, EncodingNode[][][] encodingNodes, int stringNumber,
      EncodingNode previous) {
    CharsetEncoder[] charsets = charsetTable.a;
    int startCharset, endCharset;
    // When charsetTable.b is a valid index and that charset can encode this character, Byte edges
    // use only that charset. Otherwise every charset is tried.
    if (charsetTable.b >= 0
        && charsets[charsetTable.b].canEncode("" + text.charAt(stringNumber))) {
      startCharset = charsetTable.b;
      endCharset = startCharset + 1;
    } else {
      startCharset = 0;
      endCharset = charsets.length;
    }

    // Anything to Byte
    for (int charset = startCharset; charset < endCharset; charset++) {
      // Each Byte edge covers exactly one character.
      char c = text.charAt(stringNumber);
      if (charsets[charset].canEncode("" + c)) {
        keepCheapest(
            encodingNodes,
            stringNumber,
            new EncodingNode(this, e.a_2.BYTE, stringNumber, charset, 1, previous, defaultTable));
      }
    }

    // Anything to Kanji
    if (isEncodable(e.a_2.KANJI, text.charAt(stringNumber))) {
      keepCheapest(
          encodingNodes,
          stringNumber,
          new EncodingNode(this, e.a_2.KANJI, stringNumber, 0, 1, previous, defaultTable));
    }

    // Anything to Alphanumeric
    int inputLength = text.length();
    if (isEncodable(e.a_2.ALPHANUMERIC, text.charAt(stringNumber))) {
      // Takes two characters when the next one also qualifies. One pair costs 11 bits, while two
      // singles cost 12.
      int length = 1;
      if (stringNumber + 1 < inputLength
          && isEncodable(e.a_2.ALPHANUMERIC, text.charAt(stringNumber + 1))) {
        length = 2;
      }
      keepCheapest(
          encodingNodes,
          stringNumber,
          new EncodingNode(this, e.a_2.ALPHANUMERIC, stringNumber, 0, length, previous, defaultTable));
    }

    // Anything to Numeric
    if (isEncodable(e.a_2.NUMERIC, text.charAt(stringNumber))) {
      int length = 1;
      if (stringNumber + 1 < inputLength && isEncodable(e.a_2.NUMERIC, text.charAt(stringNumber + 1))) {
        // Greedily takes up to three digits. For example, "123" costs 10 bits as one edge, against
        // 12 as three single digits.
        length = stringNumber + 2 < inputLength && isEncodable(e.a_2.NUMERIC, text.charAt(stringNumber + 2)) ? 3 : 2;
      }
      keepCheapest(
          encodingNodes,
          stringNumber,
          new EncodingNode(this, e.a_2.NUMERIC, stringNumber, 0, length, previous, defaultTable));
    }
  }

  /**
   * Shortest-path search over the node graph. Returns the cheapest node at the end of the text,
   * wrapped together with this encoder.
   */
  public final i_2 encode(e.c_2 defaultTable) throws b.c_2 {
    String text = this.text;
    int inputLength = text.length();

    CharsetEncoder[] charsets = charsetTable.a;
    int charsetsSize = charsets.length;
    EncodingNode[/* String position */][/* charset */][/* mode */]
        encodingNodes = new EncodingNode[inputLength + 1][charsetsSize][4];
    // Empty text fails here, since addEdges reads charAt(0).
    addEdges(defaultTable, encodingNodes, 0, null);

    // Every edge moves forward by at least one position. So when a position is visited, all nodes
    // that end there are already final.
    for (int stringNumber = 1; stringNumber <= inputLength; stringNumber++) {
      for (int charsetIndex = 0; charsetIndex < charsetsSize; charsetIndex++) {
        for (int modeIndex = 0; modeIndex < 4; modeIndex++) {
          EncodingNode node = encodingNodes[stringNumber][charsetIndex][modeIndex];
          // Nodes at the end position get no further edges.
          if (node != null && stringNumber < inputLength) {
            addEdges(defaultTable, encodingNodes, stringNumber, node);
          }
        }
      }
    }

    // Find the cheapest point to finish
    EncodingNode minNode = null;
    int minCost = Integer.MAX_VALUE;
    // On a cost tie, the first node found in charset-then-mode order wins.
    for (int cs = 0; cs < charsetsSize; cs++) {
      for (int i = 0; i < 4; i++) {
        EncodingNode node = encodingNodes[inputLength][cs][i];
        if (node != null && node.cost < minCost) {
          minNode = node;
          minCost = minNode.cost;
        }
      }
    }
    // Null when no path reaches the end, for example a character that no charset can encode and no
    // other mode accepts.
    if (minNode == null) {
      throw new b.c_2("Internal error: failed to encode \"" + text + '\"');
    }
    return new i_2(this, defaultTable, minNode);
  }
}
