package qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

import java.nio.charset.Charset;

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
  public final ECIEncoderSet charsetTable;
  public final String text;
  public final int version;
  public final boolean useGs1;

  /**
   * Constructs an optimal encoder.
   */
  public OptimalEncoder(String text, Charset charset, boolean useGs1, int version) {
    this.text = text;
    this.useGs1 = useGs1;
    this.charsetTable = new ECIEncoderSet(text, charset, -1);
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

  public static boolean isEncodable(Mode mode, char c) {
    switch (mode) {
      case NUMERIC:
        return c >= '0' && c <= '9';
      case ALPHANUMERIC:
        // Characters at 0x60 and above are rejected before the table lookup, so lowercase letters
        // are never alphanumeric.
        return c < 0x60 ? (CharacterTables.ALPHANUMERIC_CODES[c] != -1) : (false);
      case BYTE:
        return true;
      case KANJI:
        return CharacterTables.isOnlyDoubleByteKanji(String.valueOf(c));
      default:
    }
    return false;
  }

  /** Picks version 9, 26 or 40 depending on the size class. */
  public static Version versionForSize(int size) {
    // Any size class other than 0 or 1 falls through to version 40.
    switch (size) {
      case 0:
        return Version.getVersionForNumber(9);
      case 1:
        return Version.getVersionForNumber(26);
      default:
        return Version.getVersionForNumber(40);
    }
  }

  public final void addEdges(Version defaultTable, EncodingNode[][][] encodingNodes, int stringNumber,
      EncodingNode previous) {
    int startCharset, endCharset;
    // When the priority encoder index is valid and that charset can encode this character, Byte edges
    // use only that charset. Otherwise every charset is tried.
    if (charsetTable.getPriorityEncoderIndex() >= 0
        && charsetTable.canEncode(text.charAt(stringNumber), charsetTable.getPriorityEncoderIndex())) {
      startCharset = charsetTable.getPriorityEncoderIndex();
      endCharset = startCharset + 1;
    } else {
      startCharset = 0;
      endCharset = charsetTable.length();
    }

    // Anything to Byte
    for (int charset = startCharset; charset < endCharset; charset++) {
      // Each Byte edge covers exactly one character.
      char c = text.charAt(stringNumber);
      if (charsetTable.canEncode(c, charset)) {
        keepCheapest(
            encodingNodes,
            stringNumber,
            new EncodingNode(this, Mode.BYTE, stringNumber, charset, 1, previous, defaultTable));
      }
    }

    // Anything to Kanji
    if (isEncodable(Mode.KANJI, text.charAt(stringNumber))) {
      keepCheapest(
          encodingNodes,
          stringNumber,
          new EncodingNode(this, Mode.KANJI, stringNumber, 0, 1, previous, defaultTable));
    }

    // Anything to Alphanumeric
    int inputLength = text.length();
    if (isEncodable(Mode.ALPHANUMERIC, text.charAt(stringNumber))) {
      // Takes two characters when the next one also qualifies. One pair costs 11 bits, while two
      // singles cost 12.
      int length = 1;
      if (stringNumber + 1 < inputLength
          && isEncodable(Mode.ALPHANUMERIC, text.charAt(stringNumber + 1))) {
        length = 2;
      }
      keepCheapest(
          encodingNodes,
          stringNumber,
          new EncodingNode(this, Mode.ALPHANUMERIC, stringNumber, 0, length, previous, defaultTable));
    }

    // Anything to Numeric
    if (isEncodable(Mode.NUMERIC, text.charAt(stringNumber))) {
      int length = 1;
      if (stringNumber + 1 < inputLength && isEncodable(Mode.NUMERIC, text.charAt(stringNumber + 1))) {
        // Greedily takes up to three digits. For example, "123" costs 10 bits as one edge, against
        // 12 as three single digits.
        length = stringNumber + 2 < inputLength && isEncodable(Mode.NUMERIC, text.charAt(stringNumber + 2)) ? 3 : 2;
      }
      keepCheapest(
          encodingNodes,
          stringNumber,
          new EncodingNode(this, Mode.NUMERIC, stringNumber, 0, length, previous, defaultTable));
    }
  }

  /**
   * Shortest-path search over the node graph. Returns the cheapest node at the end of the text,
   * wrapped together with this encoder.
   */
  public final EncodingResult encode(Version defaultTable) throws WriterException {
    String text = this.text;
    int inputLength = text.length();

    int charsetsSize = charsetTable.length();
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
      throw new WriterException("Internal error: failed to encode \"" + text + '\"');
    }
    return new EncodingResult(this, defaultTable, minNode);
  }
}
