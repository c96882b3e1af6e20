/*
 * Tests the XML layer in two ways. The dispatcher is checked for choosing an element translator by
 * the longest context that matches the element's path. DocumentTranslator is checked for raising
 * SAXParseException on malformed input that has no system id. Named is a minimal translator for
 * "Caption" elements, built with a given context.
 */
package modelobjects.xjx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * The XML reading that the project file rests on.
 */
public class XjxTest
{
    static class Named extends ElementTranslator
    {
        /**
         * Each instance handles "Caption" and differs only in the context path it matches.
         */
        Named(String context) {
            super("Caption", Object.class);
            setContext(context);
        }
    }

    @Test
    public void theMostSpecificContextIsChosen() {
        ElementTranslatorDispatcher dispatcher = new ElementTranslatorDispatcher();
        Named any = new Named("Caption");
        Named inTrack = new Named("Track/Caption");
        dispatcher.addElementTranslator(any);
        dispatcher.addElementTranslator(inTrack);
        // "Project/Track/Caption" matches both contexts, and the longer "Track/Caption" wins.
        assertEquals(inTrack, dispatcher.getElementTranslator("Caption", "Project/Track/Caption"));
        // Only the bare "Caption" context matches a caption under Note.
        assertEquals(any, dispatcher.getElementTranslator("Caption", "Project/Note/Caption"));
    }

    @Test
    public void anErrorInAStreamWithNoIdIsReported() throws Exception {
        try {
            // The unclosed "<a>" comes from a StringReader, so the input source has no system id;
            // a SAXParseException is expected.
            new DocumentTranslator().translateToModelObject(DocumentTranslator.getSAXParser(false),
                                                            new InputSource(new StringReader("<a>")));
            fail("no error");
        }
        catch (SAXParseException expected) {
        }
    }
}
