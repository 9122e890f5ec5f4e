package com.belroto.meb.epub;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.FootnoteParser;

/** A chapter whose aside is never closed must still open (the search used to loop forever). */
public class FootnoteParserTest {
    @Test(timeout = 10000)
    public void unclosedAsideDoesNotHangTheChapter() {
        FootnoteParser parser = new FootnoteParser();
        parser.rawHtml = "<html><body><p>Text</p><aside id=\"n1\"><p>never closed</p></body></html>";
        parser.parseFootnotes();
        assertTrue(parser.processedHtml.contains("<p>Text</p>"));
    }
}
