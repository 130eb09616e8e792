/*
 * Stand-in for the XML document of the parser that dvca names: it wraps a document of the JDK's
 * own DOM and writes it with the JDK's transformer.
 */
package oracle.xml.parser.v2;

import java.io.PrintWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLDocument
{
  private Document m_document;

  public XMLDocument(Document document)
  {
    m_document = document;
  }

  public NodeList getElementsByTagName(String name)
  {
    return m_document.getElementsByTagName(name);
  }

  public Element createElement(String name)
  {
    return m_document.createElement(name);
  }

  public void print(PrintWriter out) throws TransformerException
  {
    TransformerFactory.newInstance().newTransformer()
      .transform(new DOMSource(m_document), new StreamResult(out));
    out.flush();
  }
}
