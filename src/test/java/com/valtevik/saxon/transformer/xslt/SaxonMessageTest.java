/*
 * Checks that xsl:message text goes from SaxonMessageEmitter to the SaxonMessageWriter singleton,
 * which sends each non-empty line to its listener as an entry prefixed with the engine name.
 * Because the singleton is shared, listen resets its name, listener and location before each test.
 */
package com.valtevik.saxon.transformer.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.sync.document.DocumentPositionedInfo;

class SaxonMessageTest {
  private final List<DocumentPositionedInfo> messages = new ArrayList<>();
  private final SaxonMessageWriter writer = SaxonMessageWriter.getInstance();

  @BeforeEach
  void listen() {
    writer.setEngineName("Saxon-HE");
    writer.setMessageListener(messages::add);
    writer.setLocation(null);
  }

  @Test
  void sendsEachMessageLineWithItsPosition() throws Exception {
    TransformerFactoryImpl factory = new TransformerFactoryImpl();
    factory.getConfiguration().setMessageEmitterClass(SaxonMessageEmitter.class.getName());
    String stylesheet = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
        + "<xsl:template match='/'>\n<xsl:message>first\nsecond</xsl:message><out/>\n</xsl:template>\n</xsl:stylesheet>";
    factory.newTransformer(new StreamSource(new StringReader(stylesheet), "file:/s.xsl"))
        .transform(new StreamSource(new StringReader("<in/>")), new StreamResult(new StringWriter()));
    assertEquals(2, messages.size());
    for (int i = 0; i < 2; i++) {
      assertEquals(i == 0 ? "[Saxon-HE] first" : "[Saxon-HE] second", messages.get(i).getMessage());
      assertEquals("file:/s.xsl", messages.get(i).getSystemID());
      assertEquals(3, messages.get(i).getLine());
    }
  }

  @Test
  void splitsTextAtNewlinesAndSkipsEmptyLines() throws Exception {
    // "a" is sent at the first newline and the empty line is skipped; "b" has no newline after it,
    // so it is sent only on close, with line -1 because no location is set.
    writer.write("a\n\nb");
    assertEquals(1, messages.size());
    writer.close();
    assertEquals(2, messages.size());
    assertEquals("[Saxon-HE] b", messages.get(1).getMessage());
    assertEquals(-1, messages.get(1).getLine());
  }
}
