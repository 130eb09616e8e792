/*
 * Stand-in for the XML parser that dvca names: its maker's parser is not used here. It parses
 * with the JDK's own DOM parser.
 */
package oracle.xml.parser.v2;

import java.io.PrintStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DOMParser
{
  private PrintStream m_errors = System.err;
  private boolean m_validating = false;
  private XMLDocument m_document;

  public void setErrorStream(PrintStream errors)
  {
    m_errors = errors;
  }

  /**
   * 0 parses without validation, any other mode validates against the DTD.
   */
  public void setValidationMode(int mode)
  {
    m_validating = mode != 0;
  }

  public void parse(URL url) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(m_validating);
    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setErrorHandler(new DefaultHandler()
    {
      public void warning(SAXParseException e)
      {
        m_errors.println(e);
      }

      public void error(SAXParseException e)
      {
        m_errors.println(e);
      }
    });
    m_document = new XMLDocument(builder.parse(url.toString()));
  }

  public XMLDocument getDocument()
  {
    return m_document;
  }
}
