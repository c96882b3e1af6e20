package modelobjects.xjx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Rebuilds an element as nested lists. For <a x="1">hi</a> the result is ["<a", ["x","1"], ">",
 * "hi", "</a>"].
 */
public class DefaultElementTranslator extends ElementTranslator
{
    public Object endElement(Element element, Element parent)
	{
	  String elementTypeName = element.getElementTypeName();

	  // Build the start tag
	  //
	  Attributes attrs = element.getAttributes();
	  List childNodes = element.getChildren();
	  String contentString = element.getContent();
	  ArrayList result = new ArrayList();
	  // Attribute names are local names, which a namespace-aware parser supplies.
	  result.add("<" + elementTypeName);
	  int n = attrs.getLength();
	  for (int i = 0; i < n; i++)   result.add(pair(attrs.getLocalName(i),attrs.getValue(i)));
	  result.add(">");

	  // Append in either all the child nodes or the element's one String node
	  // (the content String). The child elements have already been translated
	  // thanks to "inside-out" nature of the element translation process.
	  //
	  if (childNodes.size() != 0) {
		Iterator iter = childNodes.iterator();
		// setContent also adds a #PCDATA child, so text usually arrives through this branch. A
		// child without a model object contributes null.
		while (iter.hasNext())
		  result.add(((Element)iter.next()).getModelObject());
	  } else {
		if (contentString != null)  result.add(contentString);
	  }

	  // Build the end tag
	  //
	  result.add("</" + elementTypeName + ">");
	  return result;
	}
	private List pair(String name, Object value)
	{
	  ArrayList result = new ArrayList();
	  result.add(name);
	  result.add(value);
	  return result;
	}
}
