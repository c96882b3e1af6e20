/*
 * Builds a model object from a SAX parse by keeping a stack of Element wrappers, each tagged with
 * a parse context: the slash-joined names of the open elements from the outermost down. On each
 * start and end tag it asks the DocumentTranslator for an ElementTranslator by name and context,
 * falls back to a default translator when none is found, and stores any non-null object returned
 * on the element. Character data is buffered, trimmed and attached to the top element as content
 * just before the next tag is handled. startDocument pushes a nameless root, and endDocument takes
 * the result from that root's first child, which getModelObject then returns.
 */
package modelobjects.xjx;

import java.util.LinkedList;

import modelobjects.util.protocol.ProtocolPackageManager;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

class XJXDocumentHandler
  extends DefaultHandler
{
  /**
   * Tracing is on only when the system property xjx.trace is exactly "true"; it prints each
   * element's parse context at start and end.
   */
  private static final boolean TRACE =
    "true".equals (System.getProperty ("xjx.trace"));

  XJXDocumentHandler (DocumentTranslator dt)
    throws SAXException
  {
    ProtocolPackageManager.addProtocolPackage ("modelobjects.util.protocol");
    documentTranslator = dt;
    contextStack = new LinkedList ();
  }

  public Object getModelObject ()
  {
    // Stays null until endDocument has run without error.
    return modelObject;
  }

  public void startElement (
    String uri, String elementTypeName, String qualifiedElementName,
    Attributes attrs)
    throws SAXException
  {
    // Text read so far belongs to the enclosing element, so it must be flushed before the new
    // element becomes the top of the stack.
    finishText ();
    // Read before the push, so this is the enclosing element; for the outermost element it is the
    // nameless root from startDocument.
    Element parent = topElement ();
    Element element = new Element (elementTypeName, attrs);
    pushElement (element);
    ElementTranslator elementTranslator =
      documentTranslator.getElementTranslator (
        element.getElementTypeName (), element.getParseContext ());
    if (TRACE)
      System.out.println ("startElement "+element.getParseContext());
    if (elementTranslator == null)
    {
      System.out.println (
        "!!!! WARNING: no handler for " +
	element.getElementTypeName () + " in context " +
	element.getParseContext ());
      elementTranslator = defaultElementTranslator;
    }
    Object modelObject = null;
    try
    {
      modelObject = elementTranslator.startElement (element, parent);
    }
    catch (RuntimeException e)
    {
      System.out.println ("XML PARSE ERROR");
      printPosition ();
      e.printStackTrace ();
      throw new SAXException (e);
    }
    // Only a non-null result is stored, so a translator may wait until endElement to produce its
    // object.
    if (modelObject != null)
      element.setModelObject (modelObject);
  }

  public void endElement (
    String uri, String elementTypeName, String qualifiedElementName)
    throws SAXException
  {
    finishText ();
    Element element = topElement ();
    ElementTranslator elementTranslator =
      documentTranslator.getElementTranslator (
        element.getElementTypeName (), element.getParseContext ());
    if (TRACE)
      System.out.println ("  endElement "+element.getParseContext());
    // Popping before reading topElement makes parent the enclosing element rather than this one.
    popElement ();
    if (elementTranslator == null)
      elementTranslator = defaultElementTranslator;
    Element parent = topElement ();
    Object modelObject = null;
    try
    {
      modelObject = elementTranslator.endElement (element, parent);
    }
    catch (RuntimeException e2)
    {
      System.out.println ("XML PARSE ERROR");
      printPosition ();
      e2.printStackTrace ();
      throw new SAXException (e2);
    }
    if (modelObject != null)
    {
      Object prevModel = element.getModelObject ();
      // A translator may return an object from either callback, or the same object from both; two
      // different non-null objects are rejected.
      if (prevModel != null && prevModel != modelObject)
	throw new IllegalStateException (
          "different Objects returned by startElement and endElement");
      element.setModelObject (modelObject);
    }
    // Linking to the parent is what lets endDocument find the outermost element's object under the
    // root.
    if (parent != null)
      parent.addChildElement (element);
    // drop the children after building
    element.dropChildren ();
  }

  public void characters (char[] buf, int start, int length)
  {
    try
    {
      // A parser may deliver one text run in several calls; addText joins them.
      addText (new String (buf, start, length));
    }
    catch (Exception e)
    {
      e.printStackTrace ();
      System.exit (1);
    }
  }

  public void ignorableWhitespace (char[] buf, int start, int length)
  {
    ; // we are not interested in this
  }

  public void startDocument ()
  {
    // The root's null name gives it a null context, so the outermost real element gets just its
    // own name, e.g. <a><b> yields "a" and then "a/b".
    pushElement (new Element (null, new AttributesImpl ()));
  }

  public void endDocument ()
  {
    try
    {
      Element docRoot = popElement ();
      // A document with no element makes get(0) throw, which ends the process here.
      Element resultChildElement = (Element) docRoot.getChildren ().get (0);
      modelObject = resultChildElement.getModelObject ();
    }
    catch (Exception e)
    {
      e.printStackTrace ();
      System.exit (1);
    }
  }

  public void warning (SAXParseException parseException)
  {
    printPosition ();
    System.out.println ("WARNING: "+parseException);
  }

  public void error (SAXParseException parseException)
    throws SAXException
  {
    printPosition ();
    System.out.println ("ERROR: "+parseException);
    // Rethrowing stops the parse; warnings only print.
    throw parseException;
  }

  public void fatalError (SAXParseException parseException)
    throws SAXException
  {
    printPosition ();
    System.out.println ("FATAL: "+parseException);
    throw parseException;
  }

  public void setDocumentLocator (Locator l) {
    locator = l;
    super.setDocumentLocator (l);
  }

  public void printPosition ()
  {
    System.out.println (getLocationString ());
  }

  public String getLocationString ()
  {
    // Returns null without a locator, so printPosition then prints "null".
    if (locator != null)
    {
      String line = "line " + locator.getLineNumber ();
      int colNum = locator.getColumnNumber ();
      // A negative column number means it is unknown, so it is left out.
      String col = (colNum < 0) ? "" : ", column "+colNum;
      String source = (locator.getSystemId () != null) ?
          locator.getSystemId () : locator.getPublicId ();
      // A stream parsed with neither id has no source to shorten.
      int cutoff = (source == null) ? -1 :
          Math.max (source.lastIndexOf ('/'), source.lastIndexOf ('\\'));
      // Trims the source to its last separator, e.g. "/data/in/doc.xml" has cutoff 8 and becomes
      // ".../doc.xml".
      if (cutoff > 5)
	source = "..." + source.substring (cutoff);
      return "In " + source + " at " + line + col;
    }
    else
      return null;
  }

  private void pushElement (Element elem)
  {
    Element top = (contextStack.isEmpty ()) ? null : topElement ();
    String prevContext = (top == null) ? null : top.getParseContext ();
    String elemType = elem.getElementTypeName ();
    String parseContext =
      prevContext == null ? elemType :
	prevContext+"/"+elemType;
    elem.setParseContext (parseContext);
    // The list head is the stack top; popElement and topElement use the same end.
    contextStack.addFirst (elem);
  }

  private Element popElement ()
  {
    Element elem = (Element) contextStack.removeFirst ();
    return elem;
  }

  private Element topElement ()
  {
    if (contextStack.isEmpty ())
      return null;
    else
      return (Element) contextStack.get (0);
  }

  // store the collected text as the top element's content, cut after its
  // last trailing newline or, lacking one, after its last nonwhite character
  private void finishText ()
  {
    // The flag is set by addText, so false means no text arrived since the last flush.
    if (!collectingText)
      return;
    collectingText = false;
    int len = collectedText.length ();
    if (len == 0)
      return;
    int lastNewline = -1;
    int lastNonWhitespace = -1;
    // Walks back over trailing whitespace, noting newlines, and stops at the last nonwhite
    // character: "abc\n  " keeps "abc\n", while "abc  " keeps "abc".
    for (int i = len-1; i >= 0; i--)
    {
      char c = collectedText.charAt (i);
      if (c == '\n')
	lastNewline = Math.max (lastNewline, i);
      else if (!Character.isWhitespace (c))
      {
        lastNonWhitespace = i;
	break;
      }
    }
    // Whitespace-only text sets no content.
    if (lastNonWhitespace >= 0)
    {
      if (lastNewline > 0)
        collectedText.setLength (lastNewline+1);
      else
        collectedText.setLength (lastNonWhitespace+1);
      topElement ().setContent (collectedText.toString ());
    }
    // Emptied in every case so the next element starts with a clean buffer.
    collectedText.setLength (0);
  }

  private void addText (String newText)
  {
    // Leading whitespace is stripped only from the first chunk of a run; if that chunk is all
    // whitespace nothing is appended, but collection still counts as started and later chunks are
    // appended whole.
    if (!collectingText)
    {
      collectingText = true;
      int firstNonWhitespace = -1;
      int len = newText.length ();
      for (int i = 0; i < len; i++)
      {
        char c = newText.charAt (i);
	if (!Character.isWhitespace (c))
	{
	  firstNonWhitespace = i;
	  break;
	}
      }
      if (firstNonWhitespace >= 0)
      {
	if (firstNonWhitespace > 0)
	  collectedText.append (newText.substring (firstNonWhitespace));
	else
	  collectedText.append (newText);
      }
    }
    else
      collectedText.append (newText);
  }

  private DocumentTranslator documentTranslator;
  /**
   * The head holds the innermost open element.
   */
  private LinkedList contextStack;
  private Object modelObject;
  private Locator locator;
  private boolean collectingText;
  private StringBuffer collectedText = new StringBuffer ();
  /**
   * Used whenever the DocumentTranslator returns no translator for an element's name and context.
   */
  private ElementTranslator defaultElementTranslator =
    new DefaultElementTranslator ();
}
