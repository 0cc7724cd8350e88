/*
 * Parses an XML file, read in a given charset, into a DOM, and serializes a DOM element back to a
 * string with an identity transform.
 */
package com.nortetix.xml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DomUtils {
  /**
   * Parses the file without namespace awareness, so that XPath finds its elements by their
   * plain names even under a default namespace.
   */
  public static Document parse(File file, Charset charset) throws IOException, SAXParseException {
    // When a character stream is supplied, the parser ignores the encoding named in the XML
    // declaration and uses charset instead.
    try(Reader reader = Files.newBufferedReader(file.toPath(), charset)) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
    }
    catch (SAXParseException e) {
      // SAXParseException is rethrown unwrapped so callers keep its line and column; this catch
      // has to precede the broader SAXException one.
      throw e;
    }
    catch (SAXException | ParserConfigurationException e) {
      throw new IOException("Could not parse " + file.getAbsolutePath(), e);
    }
  }

  public static String dumpXml(Element element) {
    StringWriter result = new StringWriter();
    try {
      // A Transformer with no stylesheet copies the element and its subtree as they are.
      TransformerFactory.newInstance().newTransformer()
          .transform(new DOMSource(element), new StreamResult(result));
    }
    catch (TransformerException e) {
      // Unchecked, so callers need no throws clause.
      throw new IllegalStateException(e);
    }
    return result.toString();
  }
}
