/*
 * Serializes a tree of elements to XML text on a PrintWriter. Each node holds an element name, an
 * attribute map, optional namespace attributes, optional PCDATA and an indent flag, and subclasses
 * supply the child nodes through getChildren. The public writeAsXML overloads fill in defaults and
 * call the protected recursive writer at level 0. That writer prints the start tag and passes a
 * running line length through writeAttr, which wraps attributes once a line nears 75 characters.
 * It then closes the tag empty, recurses one level deeper into the children, or prints the PCDATA.
 * normalizeCData escapes attribute values and, through makePCDataElement, leaf text.
 */
package modelobjects.mediaframework.project;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract class defining the basic structure of objects that can be 
 * written as XML.
 */
public abstract class XmlWritable
{
    private static final char TAG_OPEN = '<';
    private static final char TAG_CLOSE = '>';
    private static final char FORWARD_SLASH = '/';
    private static final char DOUBLE_QUOTE = '\"';
    private static final char SPACE = ' ';
    private static final char EQUALS = '=';
    
    // member fields.......

    private String elementName;
    /**
     * Printed exactly as stored, with no escaping, and only when the element has no children; an
     * empty string counts as no content.
     */
    private String pcdataContent;
    /**
     * Keys are written with toString and entries with null values are skipped, so storing null
     * leaves the attribute out; with the default HashMap the output order follows the map's
     * iteration order.
     */
    private Map attributes;
    /**
     * Stays null until the first addNamespaceAttribute call; these attributes are written before
     * the ordinary ones, in the order they were added.
     */
    private List namespaceAttributes;
    /**
     * When false, startNewLine writes no indent and the closing tag of an element with children is
     * not moved onto its own line.
     */
    private boolean allowsIndent;

    // constructors........

    public XmlWritable(String elementName)
    {
        this(elementName, true);
    }

    public XmlWritable(String elementName, boolean allowsIndent)
    {
        this.elementName = elementName;
        this.allowsIndent = allowsIndent;
        attributes = new HashMap();
    }

    // accessors/mutators..

    public String getElementName()
    {
        return elementName;
    }

    public void setElementName(String elementName)
    {
        this.elementName = elementName;
    }

    // attributes

    public Map getAttributes()
    {
        return attributes;
    }

    /**
     * Stores the given map itself, so later changes to it show up in the output; a null map makes
     * the writer skip ordinary attributes.
     */
    public void setAttributes(Map attributes)
    {
        this.attributes = attributes;
    }

    public void setAttribute(String attributeName, Object attributeValue)
    {
        // A repeated name replaces the earlier value.
        attributes.put(attributeName, attributeValue);
    }

    // namespace attributes

    public List getNamespaceAttributes()
    {
        return namespaceAttributes;
    }

    public void addNamespaceAttribute(String attributeName, String attributeValue)
    {
        if (namespaceAttributes == null) {
            namespaceAttributes = new ArrayList();
        }
        // Accepts exactly "xmlns" or a name beginning "xmlns:". The list is created before this
        // check, so a rejected name still leaves an empty list behind. Duplicate names are not
        // filtered.
        if (!attributeName.equals("xmlns") &&
            !attributeName.startsWith("xmlns:")) {
            throw new IllegalArgumentException("namespace attribute names must start with 'xmlns'");
        }
        NamespaceAttribute namespaceAttr = new NamespaceAttribute(attributeName, attributeValue);
        namespaceAttributes.add(namespaceAttr);
    }

    // PCDATA

    public String getPCDataContent()
    {
        return pcdataContent;
    }

    public void setPCDataContent(String pcdataContent)
    {
        // The caller is responsible for escaping; writeAsXML prints this text unchanged.
        this.pcdataContent = pcdataContent;
    }

    // children

    public abstract List getChildren();

    // Indenting

    public boolean getAllowsIndent()
    {
        return allowsIndent;
    }
    
    public void setAllowsIndent(boolean allowsIndent)
    {
        this.allowsIndent = allowsIndent;
    }

    // misc................

    public static String makeCDataTag(String s)
    {
        // The text goes between the markers unchanged, so it must not itself contain the sequence
        // ]]> that ends the section.
        return new StringBuffer().append("<![CDATA[").append(s).append("]]>").toString();
    }

    // the "meat".........

    public void writeAsXML(PrintWriter out)
    {
        writeAsXML(out, "  ", false);
    }

    public void writeAsXML(PrintWriter out, boolean addBlankLines)
    {
        writeAsXML(out, "  ", addBlankLines);
    }

    public void writeAsXML(PrintWriter out, String indentString)
    {
        writeAsXML(out, indentString, false);
    }

    public void writeAsXML(PrintWriter out, String indentString, boolean addBlankLines)
    {
        // Starting at level 0 means the root writes no leading newline or indent; the final
        // newline and flush happen once here, not in the recursion.
        writeAsXML(out, indentString, 0, addBlankLines);
        out.write("\n");
        out.flush();
    }

    /**
     * Writes this XmlWritable, with all its children, to 'out';
     * indent each child by 'indentString' for each depth.
     * The 'indentLevel' parameter is used recursively. Just call this
     * method with a value of 0.
     */
    protected void writeAsXML(PrintWriter out, String indentString,
                              int indentLevel, boolean addBlankLines)
    {
        // Goes through the getters rather than the fields so that subclass overrides of these
        // accessors take effect.
        List nsAttrs = getNamespaceAttributes();
        Map attributes = getAttributes();
        List children = getChildren();

        boolean hasChildren = (children != null && children.size() > 0);
        boolean hasPCData = (pcdataContent != null && pcdataContent.length() > 0);

        // add a blank line before child elements...
        if (addBlankLines && hasChildren) {
            out.write("\n");
        }

        // The running line length starts at the indent width and is used only to decide when
        // writeAttr wraps.
        int lineLength = startNewLine(out, indentString, indentLevel);

        // One is added for the '<'. For example, at level 1 with a two-space indent, "<clip"
        // brings the count to 2 + 4 + 1 = 7.
        lineLength += elementName.length() + 1;
        out.print(TAG_OPEN);
        out.print(elementName);

        if (nsAttrs != null) {
            int n = nsAttrs.size();
            for (int i = 0; i < n; i++) {
                NamespaceAttribute nsa = (NamespaceAttribute)nsAttrs.get(i);
                String attrName = nsa.getName();
                String attrValue = nsa.getValue();
                lineLength = writeAttr(out, indentString, indentLevel, attrName, attrValue, lineLength);
            }
        }
        
        if (attributes != null) {
            Iterator attrs = attributes.entrySet().iterator();
            while (attrs.hasNext()) {
                Map.Entry attr = (Map.Entry)attrs.next();
                // Keys are written via toString(), so any key type works. Values are escaped in
                // writeAttr.
                String attrName = attr.getKey().toString();
                Object attrValue = attr.getValue();
                if (attrValue != null) {
                    lineLength = writeAttr(out, indentString, indentLevel, attrName, attrValue.toString(), lineLength);
                }
            }
        }

        // With neither children nor PCDATA the element is written in short form, such as <clip/>.
        if ((!hasChildren) && (!hasPCData)) {
            out.print(FORWARD_SLASH);
            out.print(TAG_CLOSE);
        }
        else {
            out.print(TAG_CLOSE);

            // Children take precedence, so any PCDATA set on an element that has children is not
            // written.
            if (hasChildren) {
                Iterator childIterator = children.iterator();
                while (childIterator.hasNext()) {
                    XmlWritable child = (XmlWritable)childIterator.next();
                    // Each child indents by its own allowsIndent flag. Because its level is above
                    // 0, its startNewLine always begins a new line.
                    child.writeAsXML(out, indentString, (indentLevel + 1), addBlankLines);
                }
            }
            else if (hasPCData) {
                // just dump the PCDATA content as-is
                out.print(pcdataContent);
            }

            // Passing true forces the newline even at level 0, so the root's closing tag gets its
            // own line. An element with only PCDATA keeps its closing tag on the same line, as in
            // <name>text</name>.
            if (allowsIndent && hasChildren) {
                startNewLine(out, indentString, indentLevel, true);
            }

            out.print(TAG_OPEN);
            out.print(FORWARD_SLASH);
            out.print(elementName);
            out.print(TAG_CLOSE);
        }

        // add a blank line after child elements...
        if (addBlankLines && hasChildren) {
            out.write("\n");
        }
    }

    protected int writeAttr(PrintWriter out, String indentString, int indentLevel,
                            String attrName, String attrValue, int lineLength)
    {
        // The value is escaped before it is measured, so entity text such as &amp; counts toward
        // the line length.
        attrValue = normalizeCData(attrValue);
        // For example, at level 0 with a two-space indent, after "<movie" (length 6), a
        // 5-character name and a 65-character value give 76 ≥ 75. The attribute then moves to a
        // new line indented 3 levels (6 spaces) and the length becomes 6 + 5 + 65 + 4 = 80.
        if ((lineLength + attrName.length() + attrValue.length()) >= 75) {
            // write the attr on the next line
            startNewLine(out, indentString, indentLevel + 3);
            // This is computed from the indent string even when allowsIndent is false, although
            // startNewLine then writes no indent.
            lineLength = indentString.length() * (indentLevel + 3);
        }
        else {
            out.print(SPACE);
        }
        // extra 4 chars are: open-quote, close-quote,
        // equals, and the space to indent
        lineLength += attrName.length() + attrValue.length() + 4;
        out.print(attrName);
        out.print(EQUALS);
        out.print(DOUBLE_QUOTE);
        out.print(attrValue);
        out.print(DOUBLE_QUOTE);
        return lineLength;
    }

    protected int startNewLine(PrintWriter out, String indentString, int indentLevel)
    {
        return startNewLine(out, indentString, indentLevel, false);
    }

    protected int startNewLine(PrintWriter out, String indentString, int indentLevel,
                               boolean override)
    {
        // 1st level elements aren't indented -- done by client
        if (indentLevel > 0 || override) {
            out.write("\n");
        }
        if (allowsIndent) {
            // now actually write out the indent...
            for (int i = 0; i < indentLevel; i++) {
                out.print(indentString);
            }
            // Returns the number of characters written, which becomes the new line length.
            return indentString.length() * indentLevel;
        }
        else {
            return 0;
        }
    }

    // factory methods...

    public static XmlWritable makePCDataElement(String xmlTag, String pcData,
                                                boolean useCDataWrapper)
    {
        // A node with an empty child list, so the writer falls through to its PCDATA.
        XmlWritable result = new XmlWritable(xmlTag) {
                public List getChildren() { return Collections.EMPTY_LIST; }
            };
        // With the wrapper the text goes in unescaped inside a CDATA section; otherwise it is
        // entity-escaped.
        String content = (useCDataWrapper
                          ? makeCDataTag(pcData)
                          : normalizeCData(pcData));
        result.setPCDataContent(content);
        return result;
    }

    /**
     * Converts a string to a valid CDATA representation,
     * escaping invalid characters with the standard XML
     * escaping mechanism (&<char-entities>;, and &#<unicode-value;).
     */
    public static String normalizeCData(String s)
    {
        // s must not be null. Examples: "a<b" becomes "a&lt;b", 'é' becomes "&#233;", and U+1F600,
        // stored as two chars, becomes the single reference "&#128512;".
        int len = s.length();
        StringBuffer buf = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
              case '\n':
              case '\r':
              case '\t': {
                  buf.append(c);
                  break;
              }
              case '\'': {
                  buf.append("&apos;");
                  break;
              }
              case '\"': {
                  buf.append("&quot;");
                  break;
              }
              case '&': {
                  buf.append("&amp;");
                  break;
              }
              case '<': {
                  buf.append("&lt;");
                  break;
              }
              case '>': {
                  buf.append("&gt;");
                  break;
              }
              default: {
                  // Printable ASCII from space through '~' is copied unchanged.
                  if (c >= 0x20 && c < 0x7F) {
                      buf.append(c);
                  }
                  else if (Character.isHighSurrogate(c) && i + 1 < len
                           && Character.isLowSurrogate(s.charAt(i + 1))) {
                      // a character beyond U+FFFF is one reference, to its code point
                      buf.append("&#").append(s.codePointAt(i++)).append(";");
                  }
                  else if (c >= 0x20) {
                      // Every other char from 0x20 up, including DEL and non-ASCII BMP characters,
                      // becomes a decimal character reference.
                      buf.append(new StringBuffer().append("&#").append((int)c).append(";").toString());
                  }
                  // other control characters have no form in XML and are left out
              }
            }
        }
        return buf.toString();
    }

    /**
     * Immutable name/value pair; addNamespaceAttribute ensures the name is "xmlns" or begins with
     * "xmlns:".
     */
    public static class NamespaceAttribute 
    {
        private String name;
        private String value;

        public NamespaceAttribute(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName() { return name; }

        public String getValue() { return value; }
    }
}
