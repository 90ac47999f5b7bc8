/*
 * Tests how StringsParser.parseStream parses text from a stream, and how its quote splitter works.
 * Hashing.sha256 is used to check the digest entry the parser adds to the map. The parse helper
 * turns each test string into a UTF-8 stream, so every case goes through the same stream path as a
 * real file.
 */
package com.dorritor.ja.catalogue.components.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StringsParserTest {

    private static Map<String, String> parse(String text) throws Exception {
        return StringsParser.parseStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsesPairsUnescapesAndSkipsOtherLines() throws Exception {
        Map<String, String> map = parse("/* comment */\n"
                + "\"a\" = \"b\";\n"
                + "\"quote\" = \"say \\\"hi\\\"\\nnext \\\\ \\t\";\n"
                + "\"open\" = \"no end;\n"
                + "\n");
        assertEquals("b", map.get("a"));
        // Traced: \" gives a quote, \n a newline, \\ one backslash, and \t keeps only the t, so no
        // tab appears in the value.
        assertEquals("say \"hi\"\nnext \\ t", map.get("quote"));
        assertFalse(map.containsKey("open"));
        // The three entries are "a", "quote" and the digest key. The unterminated "open" line, the
        // comment line and the blank line add nothing.
        assertEquals(3, map.size());
    }

    @Test
    public void digestCoversEveryPairInFileOrderAndLaterKeyWins() throws Exception {
        Map<String, String> map = parse("\"k\" = \"1\";\n\"k\" = \"2\";\n");
        assertEquals("2", map.get("k"));
        // The digest hashes "key TAB value newline" for every pair in file order, duplicates
        // included, while the map keeps only the last value for a key.
        assertEquals(Hashing.sha256("k\t1\nk\t2\n"), map.get("Localizable.digest"));
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", Hashing.sha256(null));
    }

    @Test
    public void splitQuotedValueNeedsBothQuotes() {
        assertNull(StringsParser.splitQuotedValue("no quotes"));
        assertNull(StringsParser.splitQuotedValue("\"unterminated"));
        // The parts are the text before the first quote, the quoted text, and everything after its
        // closing quote.
        String[] parts = StringsParser.splitQuotedValue("x\"a\" = \"b\";");
        assertEquals("x", parts[0]);
        assertEquals("a", parts[1]);
        assertEquals(" = \"b\";", parts[2]);
    }
}
