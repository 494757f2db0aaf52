package library.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Pomocné nástroje pri spracovaní XML stromu.
 */
public class XmlNodeUtils {

  /**
   * Vytvorí strom z XML.
   * @param source Zdroj XML.
   * @return Koreňový prvok stromu.
   * @throws ParserConfigurationException Chyba pri tvorbe stromu.
   * @throws SAXException Chyba v XML.
   * @throws IOException Chyba vstupu dát.
   */
  public static XmlNode xmlToNode(InputSource source) throws ParserConfigurationException, SAXException, IOException {
    // SAX parser strom
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // nenačítavať externé entity ani externé DTD
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // A feature name the implementation does not recognize throws here rather than being ignored.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser saxParser = factory.newSAXParser();
    
    // prevod do referencnéh stromu
    XmlNodeHandler handler = new XmlNodeHandler();
    // The document element ends up as a child or a value of the synthetic root node.
    saxParser.parse(source, handler);
    
    // výsledný strom
    return handler.getRoot();
  }
  /**
   * Vráti podprvok. Vyvolá výnimku ak prvok neexistuje, existuje iný podprvok
   * alebo je viac podprvkov s daným menom.
   * @param node Prvok, cez ktorý hľadám.
   * @param name Meno hľadaného podprvku.
   * @return Podprvok.
   * @throws Exception
   */
  public static XmlNode getChildAloneOrException(XmlNode node, String name) throws Exception {
    // Strict lookup: every child must have this name and there must be exactly one. Any other
    // child throws.
    if (node.noneChildren()) {
      throw new Exception("Node " + node.getName() + " has not child '" + name + "'");
    }
    
    XmlNode h = null;
    for (XmlNode child: node.getChildren()) {
      if (name.equals(child.getName())) {
        if (h == null)
          h = child;
        else
          throw new Exception("Node " + node.getName() + " has many children '" + name + "'");
      }
      else {
        throw new Exception("Node " + node.getName() + " has unexpected child '" + 
            child.getName() + "', expected '" + name + "'");
      }
    }
    
    if (h == null) {
      throw new Exception("Node " + node.getName() + " has not child '" + name + "'");
    }

    return h;
  }

  /**
   * Vráti podprvok. Vyvolá výnimku ak je viac podprvkov s daným menom.
   * @param node Prvok, cez ktorý hľadám.
   * @param name Meno hľadaného podprvku.
   * @return Podprvok alebo NULL keď prvok neexistuje.
   * @throws Exception
   */
  public static XmlNode getChildOneOrException(XmlNode node, String name) throws Exception {
    // Lenient lookup: children with other names are ignored, and null means none was found.
    if (node.noneChildren()) {
      return null;
    }
    
    XmlNode h = null;
    for (XmlNode child: node.getChildren()) {
      if (name.equals(child.getName())) {
        if (h == null)
          h = child;
        else
          throw new Exception("Node " + node.getName() + " has many children '" + name + "'");
      }
    }

    return h;
  }
  
}
