package modelobjects.xjx;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * A class to translate an XML document into a model object. It uses
 * a SAXParser to parse the document and then hands off the contents
 * of each concrete element to an instance of ElementTranslator that
 * is registered against that element type. The ElementTranslator, in
 * turn, builds a concrete model object that corresponds to that
 * element type and returns the object to the generic element handler
 * of this class. A parallel part of the document tree is built and
 * each element in it is associated with corresponding model
 * object. So, when the XML tree is completely traversed, one has a
 * model object that corresponds to the contents of the XML document.
 *
 * To translate an XML document into model objects, set up an instance
 * of this class with appropriate ElementTranslator instances and
 * then pass it a SAXParser to use and an InputSource containing the
 * data to translate. When the parse is done, an object contained in
 * the model object corresponding to the document element in the XML
 * document will be returned. This object can then be cast into the
 * appropriate class (depending on what the document element in the
 * XML file was) and worked with. A construct of this type takes
 * datastore files and makes objects out of them.
 *
 */
public class DocumentTranslator
{
  private ElementTranslatorDispatcher elementDispatcher =
	new ElementTranslatorDispatcher();

  public void addElementTranslator(ElementTranslator elementTranslator)
  {
	elementDispatcher.addElementTranslator(elementTranslator);
	// Each translator gets a back-reference to this translator. Removing it does not clear that
	// reference.
	elementTranslator.setDocumentTranslator(this);
  }

  public void removeElementTranslator(ElementTranslator elementTranslator)
  {
	elementDispatcher.removeElementTranslator(elementTranslator);
  }


  // Do the actual parsing and return the model object corresponding
  // to the document element in the document
  //
  public Object translateToModelObject(SAXParser saxParser,
									   InputSource xmlInput)
	throws SAXException, IOException
  {
	// A new handler is used for each parse, so no parse state carries over between calls.
	XJXDocumentHandler handler = new XJXDocumentHandler(this);
	saxParser.parse(xmlInput, handler);
	return handler.getModelObject();

  }
  public Object translateToModelObject(SAXParser saxParser, File xmlInputFile)
		throws SAXException, IOException
	{
	  XJXDocumentHandler handler = new XJXDocumentHandler(this);
	  saxParser.parse(xmlInputFile, handler);
	  return handler.getModelObject();
	}

  public ElementTranslator getElementTranslator(String elementTypeName,
										 String parseContext)
  {
    // Returns null when no registered translator matches.
    return elementDispatcher.getElementTranslator(elementTypeName,parseContext);
  }

  // A convenience method to get your hands on a SAXParser from a default
  // SAXParserFactory, set it up with the appropriate features, and return.
  //
  public static SAXParser getSAXParser(boolean validating)
	throws ParserConfigurationException, SAXException
  {
	SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	saxParserFactory.setValidating(validating);
	// Namespace awareness is needed for SAX to report local names, which the translators read.
	saxParserFactory.setNamespaceAware(true);
	// External entities are disabled so that parsing never reads outside resources named in the
	// document.
	saxParserFactory.setFeature(
	  "http://xml.org/sax/features/external-general-entities", false);
	saxParserFactory.setFeature(
	  "http://xml.org/sax/features/external-parameter-entities", false);
	// This Xerces feature is only turned off when not validating, because validation needs the
	// DTD. A parser lacking the feature makes setFeature throw.
	if (!validating)
	  saxParserFactory.setFeature(
		"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	// XInclude processing is off, so included documents are not pulled in.
	saxParserFactory.setXIncludeAware(false);
	SAXParser saxParser = saxParserFactory.newSAXParser();
	return saxParser;
  }

  // A main for testing. Takes a single XML filename as a command-line arg.
  // Builds a DocumentTranslator and parses the named document to build
  // the corresponding model object structure.
  //
  public static void main(String[] argv)
  {
	try {
	  // Builds a file URI with forward slashes. On Windows "C:\x\a.xml" becomes "file:C:/x/a.xml".
	  String fileUriPath =
			 new File(argv[0]).getAbsolutePath().replace(File.separatorChar,
				'/');
	  InputSource xmlInput = new InputSource("file:" + fileUriPath);
	  // A validating parser is used, so the test document needs a DTD that can be loaded.
	  SAXParser saxParser = getSAXParser(true);
	  System.out.println("isValidating = " + saxParser.isValidating());
	  DocumentTranslator docTranslator = new DocumentTranslator();

	  // Any concrete element translators to add would go here.
	  //
	  docTranslator.translateToModelObject(saxParser,xmlInput);

	} catch (Exception e) { e.printStackTrace(); }
	// The exit status is 0 even after a failure, including a missing argument, because exceptions
	// are only printed.
	System.exit(0);
  }
}
