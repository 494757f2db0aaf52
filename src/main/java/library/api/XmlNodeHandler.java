package library.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Konstrukcia koreňového XML prvku obsahujúceho celý strom XML.
 */
public class XmlNodeHandler extends DefaultHandler {

  /** Koreňový prvok. */
  private final XmlNode root;

  /** Aktuálny prvok. */
  private XmlNode node;

  /** Meno aktuálneho elementu. */
  private String elementName;
  
  /** Hodnota aktuálneho elementu. */
  private String elementValue;
  
  /** Medzi elementom? */
  private boolean elementOpened;
  
  public XmlNodeHandler() {
    this.root = new XmlNode();
    this.node = root;
  }

  /**
   * Vráti koreňový prvok.
   * @return Koreňový prvok obsahujúci celý strom XML.
   */
  public XmlNode getRoot() {
    return root;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // element obsahuje ďalší element, takže predchádzajúci je podprvok
    if (elementOpened) {
      // A node is created only when an element's first nested element starts. Elements with no
      // nested elements never become nodes; they become values.
      node = node.addChild(elementName);
    }
    elementName = qName;
    elementValue = null;
    elementOpened = true;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // A matching name means the element just closed had no nested elements, so its text is stored
    // as a value; an empty element stores null. A different name closes a node element, so the
    // handler moves back to the parent.
    if (qName.equals(elementName)) {
      node.setStr(qName, elementValue);
      elementName = null;
      elementValue = null;
      elementOpened = false;
    }  
    else {
      elementOpened = false;

      node = node.getParent();
    }  
    
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (elementOpened) {
      // Text can arrive in several chunks, which are joined. Text after a closing tag is ignored
      // because elementOpened is false.
      String h = new String(ch, start, length);          
      if (elementValue == null) {
        elementValue = h;
      }    
      else {
        elementValue = elementValue + h;
      }
    }
  }

}
