/*
 * Base for per-element translators. Subclasses override startElement and endElement, which return
 * null by default. Each translator is registered under an element type name and a context that is
 * used to look it up.
 */
package modelobjects.xjx;

import org.xml.sax.SAXException;

public abstract class ElementTranslator
{
  protected ElementTranslator() { }

  protected ElementTranslator(String elementTypeName, Class elementModelType)
  {
	setElementTypeName(elementTypeName);
	setElementModelType(elementModelType);
  }

  // Default no-op (do nothing) startElement handling.
  //
  public Object startElement(Element element, Element parent)
	throws SAXException
  {
   return null;
  }

  // Default no-op (do nothing) endElement handling
  //
  public Object endElement(Element element, Element parent)
	throws SAXException
  { return null; }

  public String getElementTypeName() { return elementTypeName; }
  public Class  getResultModelType() { return elementModelType; }
  /**
   * The context defaults to the element type name. The dispatcher picks this translator when the
   * parse context ends with this string, so a setContext of "Invoices/Invoice" narrows the match.
   */
  public String getContext()
  { return (contextOverride != null) ? contextOverride : getElementTypeName(); }

  protected void setElementTypeName(String elementTypeName)
  { this.elementTypeName = elementTypeName; }
  protected void setContext(String context) { contextOverride = context; }
  protected void setElementModelType(Class elementModelType)
  { this.elementModelType = elementModelType; }
  /**
   * DocumentTranslator.addElementTranslator sets this when it registers the translator; until then
   * it is null.
   */
  protected void setDocumentTranslator(DocumentTranslator documentTranslator)
  { this.documentTranslator = documentTranslator; }
  protected DocumentTranslator getDocumentTranslator()
  { return documentTranslator; }

  private String        elementTypeName;
  private String        contextOverride;
  private Class         elementModelType;
  private DocumentTranslator documentTranslator;
}
