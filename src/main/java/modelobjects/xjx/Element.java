package modelobjects.xjx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 *
 * A class to hold element information for the translation
 * process. This class contains data relevant only to the
 * translation process and is not meant to be used from within your
 * application logic. That said, it is really important that you
 * understand how the whole process works.
 *
 */
public class Element
{
  public Element(String elementTypeName, Attributes attributes)
  {
	this.elementTypeName = elementTypeName;
	// The attributes are copied because a SAX parser may reuse its Attributes object after the
	// event. Null gives an empty set.
	this.attributes = (attributes == null)
	  ? (Attributes)new AttributesImpl()
	  : (Attributes)new AttributesImpl(attributes);
  }

  // Element type name and parse context
  //
  public String getElementTypeName() { return elementTypeName; }
  /**
   * A slash-separated path from the root, such as "Invoices/Invoice". Null until setParseContext
   * is called.
   */
  public String getParseContext() { return context; }

  // May or may not need these, but if and when one does..
  //
  public Attributes getAttributes() { return attributes; }
  public String getAttributeValue(String attributeName)
  { return attributes.getValue(attributeName); }
  public String getAttributeType(String attributeName)
  { return attributes.getType(attributeName); }

  // The text that is the content of this element, if any. This
  // text is also added as a "#PCDATA" child element whose model
  // object it is. Note that this is not necesarily a single character
  // sequence. A SAXParser can generate a lengthy sequence of
  // characters across multiple events. Determine how you want to deal
  // with this.
  //
  public String getContent() { return content; }
  public Object getModelObject() { return modelObject; }

  // Sub-element access
  //
  public Element getChild(String elemTypeName)
  {
	// children stays null until the first child is added, and null means no children.
	int n = (children == null) ? 0 : children.size();
	for (int i = 0; i < n; i++) {
	  Element child = (Element)children.get(i);
	  // Returns only the first child with that name.
	  if (child.getElementTypeName().equals(elemTypeName)) return child;
	}
	return null;
  }
  /**
   * A read-only view; callers cannot add or remove children through it.
   */
  public List getChildren()
  { return (children == null) ? Collections.EMPTY_LIST :
								Collections.unmodifiableList(children); }
  public java.util.List getChildren(Class modelObjectType)
  {
	java.util.List result = new java.util.ArrayList();
	int n = (children == null) ? 0 : children.size();
	for (int i = 0; i < n; i++) {
	  Element child = (Element)children.get(i);
	  // Children whose model object is null never match, because isInstance(null) is false.
	  if (modelObjectType.isInstance(child.getModelObject()))
		result.add(child);
	}
	return Collections.unmodifiableList(result);
  }
  public java.util.List getChildren(String elemTypeName)
  {
	java.util.List result = new java.util.ArrayList();
	int n = (children == null) ? 0 : children.size();
	for (int i = 0; i < n; i++) {
	  Element child = (Element)children.get(i);
	  if (child.getElementTypeName().equals(elemTypeName))
		result.add(child);
	}
	return Collections.unmodifiableList(result);
  }
  public java.util.List getChildren(String[] elemTypeNames)
  {
	java.util.List result = new java.util.ArrayList();
	int m = elemTypeNames.length;
	int n = (children == null) ? 0 : children.size();
	for (int i = 0; i < n; i++) {
	  Element child = (Element)children.get(i);
	  String childElemType = child.getElementTypeName();
	  // A name listed twice in the array adds each matching child twice.
	  for (int j = 0; j < m; j++)
		if (childElemType.equals(elemTypeNames[j]))
		  result.add(child);
	}
	return Collections.unmodifiableList(result);
  }

  // Sub-element setup methods
  //
  protected void setParseContext(String context) { this.context = context; }
  /**
   * The context must be set first, or the child's context starts with "null". Each call adds
   * another #PCDATA child, while only the last text is kept in content.
   */
  void setContent(String content)
  {
	this.content = content;
	// The #PCDATA child has empty attributes and uses the text as its model object.
	Element pcDataElem = new Element("#PCDATA", null);
	pcDataElem.content    = content;
	pcDataElem.modelObject  = content;
	pcDataElem.context      = context + "/#PCDATA";
	addChildElement(pcDataElem);
  }
  /**
   * Afterwards getChildren returns an empty list until children are added again.
   */
  void dropChildren() { children = null; }
  void addChildElement(Element child)
  {
	if (children == null) children = new ArrayList();
	children.add(child);
  }
  void setModelObject(Object modelObject)
  { this.modelObject = modelObject; }

  private String    elementTypeName;    // E.g. "Invoice"
  private Attributes    attributes;         // All the attributes
  private Object modelObject;   // The element's concrete model object
  private String    context;            // E.g. "Invoices/Invoice"
  private String    content;            // Element content, if any
  private ArrayList children;           // Sub-elements, if any
}
