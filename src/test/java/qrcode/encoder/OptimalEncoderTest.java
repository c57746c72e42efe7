/*
 * Checks that the optimal encoder splits text into the cheapest QR segments at version 9, starting
 * from ISO-8859-1. Each test compares the segment list's string form and some data lengths.
 */
package qrcode.encoder;

import static org.junit.Assert.assertEquals;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.Version;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class OptimalEncoderTest {
    private static List<EncodedSegment> encode(String text) throws WriterException {
        return new OptimalEncoder(text, StandardCharsets.ISO_8859_1, false, 0).encode(Version.getVersionForNumber(9)).segments;
    }

    @Test
    public void picksTheCheapestModes() throws WriterException {
        List<EncodedSegment> segments = encode("0123456789ABCDEFabcdef");
        assertEquals("[NUMERIC(0123456789), ALPHANUMERIC(ABCDEF), BYTE(abcdef)]", segments.toString());
        // Data lengths count the characters in a segment. Ten digits give 10, and six lowercase
        // letters, one byte each in ISO-8859-1, give 6.
        assertEquals(10, segments.get(0).getDataLength());
        assertEquals(6, segments.get(2).getDataLength());
        // A short run of digits inside bytes costs less as bytes than as a mode switch.
        assertEquals("[BYTE(ab12cd)]", encode("ab12cd").toString());
    }

    @Test
    public void aCharacterTheCharsetLacksGetsAnEciSegment() throws WriterException {
        List<EncodedSegment> segments = encode("price \u20ac5");
        // The euro sign switches to a charset that has it in one byte; the digit after it keeps
        // that charset as a numeric segment rather than paying for a second switch.
        assertEquals("[BYTE(price ), ECI(ISO-8859-7), BYTE(.), NUMERIC(5)]", segments.toString());
        // A data length of 1 shows that the euro sign takes a single byte in ISO-8859-7.
        assertEquals(1, segments.get(2).getDataLength());
    }

    /**
     * Empty input ends in StringIndexOutOfBoundsException, so callers must pass at least one
     * character.
     */
    @Test(expected = StringIndexOutOfBoundsException.class)
    public void emptyTextCannotBeEncoded() throws WriterException {
        encode("");
    }
}
