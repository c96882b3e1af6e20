package modelobjects.xjx;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 *
 * A class to map elements to factories for translating an element
 * into its corresponding model object.
 *
 */
class ElementTranslatorDispatcher
{
  public ElementTranslatorDispatcher()
  {
	elementTypeMap = new HashMap();
  }

  public void addElementTranslator(ElementTranslator elementTranslator)
  {
	String elementTypeName = elementTranslator.getElementTypeName();
	TreeSet Translators =
	  (TreeSet)elementTypeMap.get(elementTypeName);
	if (Translators == null) {
	  // Translators for one name are kept sorted by context length, longest first, so the most
	  // specific context is tried first; equal lengths fall into reverse string order.
	  Translators = new TreeSet(pathLengthComparator);
	  elementTypeMap.put(elementTypeName, Translators);
	}
	// A translator whose context equals one already stored counts as a duplicate and is not added.
	Translators.add(elementTranslator);
  }

  public void removeElementTranslator(ElementTranslator elementTranslator)
  {
	String elementTypeName = elementTranslator.getElementTypeName();
	TreeSet Translators = (TreeSet)elementTypeMap.get(elementTypeName);
	// Removal matches by context, so it removes whichever stored translator has an equal context.
	if (Translators != null) Translators.remove(elementTranslator);
  }

  public ElementTranslator getElementTranslator(String elementTypeName,
												String translationContext)
  {
	TreeSet Translators = (TreeSet)elementTypeMap.get(elementTypeName);
	// An element name with no translators yields null.
	if (Translators == null) return null;
	Iterator iter = Translators.iterator();
	while (iter.hasNext()) {
	  ElementTranslator Translator = (ElementTranslator)iter.next();
	  // The match is a plain string suffix, so context "Invoice" also matches
	  // "Invoices/ProformaInvoice". The first match in sorted order wins.
	  if (translationContext.endsWith(Translator.getContext()))
		return Translator;
	}
	return null;
  }

  private HashMap elementTypeMap;
  static Comparator pathLengthComparator = new PathLengthComparator();

  static class PathLengthComparator implements Comparator
  {
	public int compare(Object o1, Object o2)
	{
	  String s1 = ((ElementTranslator)o1).getContext();
	  String s2 = ((ElementTranslator)o2).getContext();
	  // Example: "a/b" and "x/b" have equal length and are ordered by reverse comparison, so "x/b"
	  // comes first.
	  int lengthDiff = s2.length() - s1.length();
	  return lengthDiff == 0 ? s2.compareTo(s1) : lengthDiff;
	}
	public boolean equals(Object obj)
	{ return obj instanceof PathLengthComparator; }
  }
}
