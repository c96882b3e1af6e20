/*
 * Tests that a TagLanguageParser built with '[', ']' and ':' splits attribute names from their
 * values at ':'. It feeds a custom "[cue" tag in one character at a time and checks the value that
 * the tag handler reads.
 */
package modelobjects.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagLanguageParserTest
{
    @Test
    public void attributesAreSplitAtTheParsersOwnSeparator() throws Exception {
        // A one-element array lets the anonymous handler pass its result out.
        String[] found = new String[1];
        TagLanguageParser parser = new TagLanguageParser('[', ']', ':') {
            protected void addCustomTagHandlers() {
                addTagHandler(new AttributeParsingTagHandler() {
                    public char[] getTagStart() { return "[cue".toCharArray(); }
                    public String getHandledTagName() { return "cue"; }
                    // The handler reads the value when the tag closes; the test expects it without
                    // its quotes.
                    public void processTag() { found[0] = getAttributeValue("at".toCharArray()); }
                });
            }
            protected void processTextContent(String content) { }
        };
        // The parser is driven one character at a time, with no separate end call.
        for (char c : "[cue at:\"5\"]".toCharArray())
            parser.processCharacter(c);
        assertEquals("5", found[0]);
    }
}
