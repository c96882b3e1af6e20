package modelobjects.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * TagLanguageParser
 * Parse a tag language (SGML, XML, JSP, whatever) in an extensible
 * way.  The base class recognizes "special" tags (comments, cdata blocks)
 * and some basic entities, but delegates all further processing of 
 * more specialized tags to special TagHandlers.
 * 
 */
public abstract class TagLanguageParser {

	/**
	 * Read once when the class loads.
	 */
	static final boolean DEBUG = "true".equals(System.getProperty("DEBUG_TAG_LANG_PARSER"));

	public static class TagFormatException extends Exception {
		public TagFormatException(String message) {
			super(message);
		}
	}

	/**
	 * Equals -32, so adding it to 'a'..'z' yields 'A'..'Z', e.g. 'b' (98) becomes 'B' (66).
	 */
	static final int UPPERCASE_ADJUSTMENT = 'A' - 'a';
	static final char SINGLE_QUOTE = '\'';
	static final char DOUBLE_QUOTE = '\"';
	static final char LESS_THAN = '<';
	static final char GREATER_THAN = '>';
	static final char EQUALS = '=';
	static final char FORWARD_SLASH = '/';
	static final char CARRIAGE_RETURN = '\r';
	static final char LINE_FEED = '\n';
	static final char TAB = '\t';
	static final char SPACE = ' ';

	char TAG_START_CHAR = LESS_THAN;
	char TAG_END_CHAR = GREATER_THAN;
	char ATTR_SEP_CHAR = EQUALS;
	
	/**
	 * Initialize a TagLanguageParser.  Add some generic tag handlers using
	 * method addTagHandler().
	 */
	protected TagLanguageParser() {
		// This runs inside the constructor, so field initializers of a subclass have not yet run
		// when addCustomTagHandlers is called.
		addStandardTagHandlers();
		addCustomTagHandlers();
	}

	protected TagLanguageParser(char tagStartChar, char tagEndChar, char attrSepChar) {
		TAG_START_CHAR = tagStartChar;
		TAG_END_CHAR = tagEndChar;
		ATTR_SEP_CHAR = attrSepChar;
		addStandardTagHandlers();
		addCustomTagHandlers();
	}


	/**
	 * Resets per-parse state only; registered handlers are kept.
	 */
	protected void initialize() {
		textContent.setLength(0);
		tagHeadBufferIndex = 0;
		inTag = false;
		currentTagHandler = null;
		tagSourceIndex = 0;
		tokenInfoIndex = 0;
	}
	
	protected abstract void addCustomTagHandlers();

	abstract protected void processTextContent(String content);

	protected void processTextContent() {
		if( textContent.length() > 0 ) {
			processTextContent(textContent.toString());
			textContent.setLength(0);
		}
	}


	char[] tagHeadBuffer = new char[256];
	int tagHeadBufferIndex = 0;
	boolean inTag = false;
	protected char quoteChar = DOUBLE_QUOTE;
	protected StringBuffer textContent = new StringBuffer(1024);


	protected void addStandardTagHandlers() {
		addTagHandler(new SGMLCommentHandler());
		addTagHandler(new CdataBlockHandler());
	}

	/**
	 * Only ASCII letters are folded. Tab, LF and CR count as a space, so comparisons ignore case
	 * and whitespace kind.
	 */
	protected static char normalize(char c) {
		if( c >= 'a' && c <= 'z' ) {
			return (char) (c + UPPERCASE_ADJUSTMENT);
		}
		if( c == TAB || c == LINE_FEED || c == CARRIAGE_RETURN ) {
			return SPACE;
		}
		return c;
	}


	TagHandler currentTagHandler = null;
	TagHandler defaultTagHandler = new DefaultTagHandler();
	Vector[] tagHandlers = new Vector[27+1];
	Vector[] endTagHandlers = new Vector[27+1];

	protected void addTagHandler(TagHandler handler) {
		char[] nameChars = handler.getTagStart();
		// Index 0 is the tag start char, so a registered tag start needs at least 2 chars, or 3
		// for an end tag. Handlers are filed by the first name char, case-folded.
		char firstChar = normalize(nameChars[1]);
		boolean isEndTag = (firstChar == FORWARD_SLASH);
		if( isEndTag )
			firstChar = normalize(nameChars[2]);

		Vector handlerList = getHandlerList(firstChar, isEndTag, true);
		handlerList.addElement(handler);
	}

	public abstract class TagHandler {
		/** Returns the characters that start the tag */
		public abstract char[] getTagStart();
		/** Called after each char until it returns true */
		public abstract boolean completesTag(int c) throws IOException, TagFormatException;
		public void init() { }
		public abstract void processTag();

		public boolean tagMatches(char[] tagHeadBuffer, int tagHeadBufferLength) {
			char[] tagStart = getTagStart();
			int tagStartLength = tagStart.length;
			// The head buffer also holds the char that ended the name, hence the +1: "<!--" (4
			// chars) matches the head "<!-- " (5 chars). Only the first tagStart.length chars are
			// compared, case-folded.
			if( tagHeadBufferLength != tagStartLength + 1
			    && !( contentMayFollowTagStart() && tagHeadBufferLength > tagStartLength ) )
				return false;
			for( int i = 0; i < tagStartLength; i++ ) {
				if( normalize(tagHeadBuffer[i]) != normalize(tagStart[i]) )
					return false;
			}
			return true;
		}

		public abstract String getHandledTagName();

		/**
		 * True for a tag whose content may follow its start directly, as in "<!--note-->", so the
		 * head only has to begin with the tag start.
		 */
		protected boolean contentMayFollowTagStart() { return false; }
	}




	/**
	 * This returns the first TagHandler whose tagMatches method returns true.
	 * If no tag handler matches, this returns a default handler which scans
	 * forward to the tag end, and ignores it.
	 */
	TagHandler getTagHandler() {
		char[] buf = tagHeadBuffer;
		int bufLen = tagHeadBufferIndex;

		char firstTagChar = normalize(buf[1]);
		boolean isEndTag = (firstTagChar == FORWARD_SLASH);
		if( isEndTag )
			firstTagChar = normalize(buf[2]);
		Vector handlerList = getHandlerList(firstTagChar, isEndTag, false);
		if( handlerList != null ) {
			int numHandlers = handlerList.size();
			for( int i = 0; i < numHandlers; i++ ) {
				TagHandler handler = (TagHandler)handlerList.elementAt(i);
				if( handler.tagMatches(buf, bufLen) )
					return handler;
			}
		}
		// This one shared instance handles every unmatched tag; init() clears its state per tag.
		return defaultTagHandler;
	}

	Vector getHandlerList(char firstChar, boolean endTag, boolean createNew) {
		int index;
		// Slots 0-25 hold 'A'..'Z' and slot 26 holds everything else, e.g. '!' for comments and
		// CDATA. Start tags and end tags use separate arrays.
		if( firstChar >= 'A' && firstChar <= 'Z' )
			index = firstChar - 'A';
		else
			index = 26; // "other" -- punctuation, numbers, etc
		Vector result = endTag ? endTagHandlers[index] : tagHandlers[index];
		if( result == null && createNew ) {
			result = new Vector();
			if( endTag )
				endTagHandlers[index] = result;
			else
				tagHandlers[index] = result;
		}
		return result;
	}

	protected void processCharacter(int c) throws IOException, TagFormatException {
		if( !inTag ) {
			if( c == TAG_START_CHAR ) {
				// Tag starting...
				if( textContent.length() > 0 ) {
					processTextContent(textContent.toString());
					textContent.setLength(0);
				}
				inTag = true;
				tagHeadBuffer[0] = (char) c;
				tagHeadBufferIndex = 1;
			} else {
				textContent.append((char)c);
				if( (char)c == ';' ) {
					// The last char was the end-of-entity-name char.
					// Try to translate.
					translateEntity();
				}
			}

		} else {
			// Once a handler is chosen, every char goes to it until it reports the tag complete.
			// Nothing reaches textContent in this mode except through the handler.
			if( currentTagHandler != null ) {
				// already have tag handler, so pass rest to it.
				if( currentTagHandler.completesTag(c) ) {
					currentTagHandler.processTag();
					inTag = false;
					currentTagHandler = null;
				}
			} else {
				tagHeadBuffer[tagHeadBufferIndex++] = (char)c;
				// The name ends at the end char, whitespace, a '/' that is not the second char (so
				// "</" still reads as an end tag), or at 255 chars, which keeps writes inside the
				// 256-char head buffer.
				if(    c == TAG_END_CHAR
				    || Character.isWhitespace((char)c)
				    || (c == FORWARD_SLASH && tagHeadBufferIndex > 2)
				    || tagHeadBufferIndex >= 0xff ) {
					// Great, we have the tag name.  Let's find a matching
					// handler.
					currentTagHandler = getTagHandler();
					TagHandler handler = currentTagHandler;
					handler.init();
					boolean tagComplete = false;
					// Let the tag handler check out everything until we 
					// found the start of the tag:
					for( int i = 0; i < tagHeadBufferIndex; i++ ) {
						if( handler.completesTag(tagHeadBuffer[i])) {
							tagComplete = true;
						}
					}
	
					// If that completed tag, process it.
					if( tagComplete ) {
						// Complete!
						handler.processTag();
						inTag = false;
						currentTagHandler = null;
					}
				}
			}
		}
	}
	
	/** Called after the entity end char (';') to translate previous
	 *  chars into a single raw char.  e.g. &lt; => '<' char 
	 */
	void translateEntity() {
		int last = textContent.length() - 1;
		// Looks back to the nearest '&' only. Unknown names stay as literal text, and a ';' with
		// no '&' before it changes nothing. "&#65;" becomes char 65, and a code point above U+FFFF
		// its two chars; a non-decimal form such as "&#x41;" stays as written.
		for( int first = last - 1; first >= 0; first-- ) {
			if( textContent.charAt(first) == '&' ) {
				String entityName = textContent.substring(first + 1, last);
				int translation = translateEntityName(entityName);
				if( translation != -1 ) {
					textContent.setLength(first);
					textContent.appendCodePoint(translation);
				}
				return;
			}
		}
	}
	
	int translateEntityName(String entityName) {
		if( entityName.equals("lt") ) return '<';
		if( entityName.equals("gt") ) return '>';
		if( entityName.equals("amp") ) return '&';
		if( entityName.equals("nbsp") ) return ' ';
		if( entityName.startsWith("#") ) {
			try {
				int codePoint = Integer.parseInt(entityName.substring(1));
				return Character.isValidCodePoint(codePoint) ? codePoint : -1;
			} catch( NumberFormatException notDecimal ) {
				return -1;
			}
		}
		return -1;
	}

	public abstract class TagCollectingTagHandler extends TagHandler {
		/** Set once the tag end char has been seen. */
		boolean tagComplete;
		boolean inStringLiteral;
		boolean inIdentifier;
		char stringQuoteChar;
		boolean collectTokens;
		StringBuffer tokenBuf;
		ArrayList tokens;

		protected TagCollectingTagHandler(boolean collectTokens) {
			this.collectTokens = collectTokens;
			if( collectTokens ) {
				tokens = new ArrayList();
				tokenBuf = new StringBuffer(100);
			}
		}

		public void init() {
			// The tag source and token buffers belong to the enclosing parser and are shared by
			// all handlers, so starting any tag discards the previous tag's data.
			tagSourceIndex = 0;
			tokenInfoIndex = 0;
			tagComplete = false;
			inStringLiteral = false;
			inIdentifier = false;
			stringQuoteChar = DOUBLE_QUOTE;
			if( collectTokens ) {
				tokens.clear();
				tokenBuf.setLength(0);
			}
		}

		public boolean completesTag(int c) throws IOException, TagFormatException {
			collectChar((char)c);
			if( tagComplete )
				return true;
			else
				return false;
		}

		private void addToken() {
			if( collectTokens ) {
				tokens.add(tokenBuf.toString());
				tokenBuf.setLength(0);
			}
		}

		protected String getTagSource() {
			return new String(tagSource, 0, tagSourceIndex);
		}

		protected List getTokenStrings() {
			return tokens;
		}

		/**
		 * Each token keeps the char that closed it, such as the '=' after a name or the closing
		 * quote of a literal. An unquoted start char after the first position throws "Nested tag".
		 */
		protected void collectChar(char c) throws TagFormatException {
			// The tag source holds 4096 chars; a longer tag throws instead of overflowing.
			if( tagSourceIndex >= tagSource.length )
				throw new TagFormatException("Tag too long at offset " + tagSourceIndex);
			int pos = tagSourceIndex++;
			tagSource[pos] = c;
			if( collectTokens  ) {
				tokenBuf.append(c);
			}
			if( inStringLiteral ) {
				if( c == stringQuoteChar ) {
					inStringLiteral = false;
					addToken();
				}
				return;
			}
			if( inIdentifier ) {
				if(    c == ATTR_SEP_CHAR || c == TAG_END_CHAR || c == FORWARD_SLASH
						|| c == SINGLE_QUOTE || c == DOUBLE_QUOTE
						|| normalize(c) == SPACE ) {
					inIdentifier = false;
					addToken();
				} else {
					return;
				}
			}

			if( c == SINGLE_QUOTE || c == DOUBLE_QUOTE ) {
				stringQuoteChar = c;
				inStringLiteral = true;
			} else if(    c == ATTR_SEP_CHAR || c == FORWARD_SLASH
					   || c == TAG_END_CHAR || c == TAG_START_CHAR ) {
				addToken();
				if( c == TAG_END_CHAR )
					tagComplete = true;
				else if( c == TAG_START_CHAR && pos > 0 )
					throw new TagFormatException("Nested tag");
			} else if( normalize(c) != SPACE ) {
				inIdentifier = true;
			}
		}
	}

	public class DefaultTagHandler extends TagHandler {
		boolean inString, done;
		char quoteChar;
		StringBuffer tagBuf = new StringBuffer(200);

		public String getHandledTagName() { return "default"; }
		public char[] getTagStart() { return null; }
		public void init()  {
			inString = false;
			done = false;
			tagBuf.setLength(0);
		}
		public boolean completesTag(int c) throws IOException, TagFormatException {
			tagBuf.append((char)c);
			if( inString ) {
				if( c == quoteChar )
					inString = false;
				return done;
			} else {
				if( c == SINGLE_QUOTE || c == DOUBLE_QUOTE ) {
					inString = true;
					quoteChar = (char)c;
					return done;
				}
				// A '>' inside quotes does not end an unknown tag; the first unquoted end char
				// does.
				if( c == TAG_END_CHAR ) {
					return true;
				}
				return done;
			}
		}
		public void processTag() {
			if( DEBUG )
				System.out.println("ignoring unrecognized tag: " + tagBuf);
		}
	}

	/**
	 *  Skips SGML comments; their characters are ignored.
	 */
	public class SGMLCommentHandler extends TagHandler {
		char c1, c2;
		final char[] tagStart = "<!--".toCharArray();

		public String getHandledTagName() { return "SGML-comment"; }
		public char[] getTagStart() { return tagStart; }
		protected boolean contentMayFollowTagStart() { return true; }
		public void init() {
		  c2 = SPACE;
		  c1 = SPACE;
		}
		public boolean completesTag(int c) throws IOException, TagFormatException {
           // c1 and c2 are the two chars before c, so the comment ends at "-->". The replayed
           // "<!--" itself cannot end it.
           if( c == TAG_END_CHAR && c1 == '-' && c2 == '-' )
              return true;
	       c1 = c2; c2 = (char)c;
           return false;
		}
		public void processTag() {
	       if( DEBUG )
		      System.out.println("ignoring comment tag");
      	}
	}

	/**
	 * Found cdata start tag;result of processing this delimiter is
	 * to add all chars from here until delimiter to the main entry text.
	 */
	public class CdataBlockHandler extends TagHandler {
		char c1, c2;
		final char[] tagStart = "<![CDATA[".toCharArray();

		public String getHandledTagName() { return "CDATA-block"; }
		public char[] getTagStart() { return tagStart; }
		protected boolean contentMayFollowTagStart() { return true; }
		public void init() {
			c2 = SPACE;
			c1 = SPACE;
		}
		public boolean completesTag(int c) throws IOException, TagFormatException {
			textContent.append((char)c);
			if( c == TAG_END_CHAR && c1 == ']' && c2 == ']' ) {
				// found the CDATA-block end.	The contents of this
				// block has been added to main tag buffer;
				// remove block start and end from the main buffer
				textContent.delete(0, tagStart.length);
				textContent.setLength(textContent.length() - 3);
				return true;
			}
			c1 = c2; c2 = (char)c;
			return false;
		}
		public void processTag() {
			if( DEBUG )
				System.out.println("adding contents of CDATA block");
		}
	}

	/** Use this to parse common-format tags, intended for attribute-value
	 * pairs.
	 */
	public abstract class AttributeParsingTagHandler extends TagHandler {
		boolean tagComplete;
		boolean inStringLiteral;
		boolean inIdentifier;
		char stringQuoteChar;

		public void init() {
			tagSourceIndex = 0;
			tokenInfoIndex = 0;
			tagComplete = false;
			inStringLiteral = false;
			inIdentifier = false;
			stringQuoteChar = DOUBLE_QUOTE;
		}

		public boolean completesTag(int c) throws IOException, TagFormatException {
			collectChar((char)c);
			if( tagComplete )
				return true;
			else
				return false;
		}

		protected void collectChar(char c) throws TagFormatException {
			if( tagSourceIndex >= tagSource.length )
				throw new TagFormatException("Tag too long at offset " + tagSourceIndex);
			int pos = tagSourceIndex++;
			tagSource[pos] = c;
			if( inStringLiteral ) {
				if( c == stringQuoteChar ) {
					inStringLiteral = false;
					addTokenOffset(pos + 1);
				}
				return;
			}
			if( inIdentifier ) {
				if(    c == ATTR_SEP_CHAR || c == TAG_END_CHAR || c == FORWARD_SLASH
					|| c == SINGLE_QUOTE || c == DOUBLE_QUOTE
					|| normalize(c) == SPACE ) {
					inIdentifier = false;
					addTokenOffset(pos);
				} else {
					return;
				}
			}

			// A literal pair spans both quotes: the start is recorded here and the end just past
			// the closing quote.
			if( c == SINGLE_QUOTE || c == DOUBLE_QUOTE ) {
				stringQuoteChar = c;
				inStringLiteral = true;
				addTokenOffset(pos);
			} else if( c == ATTR_SEP_CHAR || c == TAG_END_CHAR || c == TAG_START_CHAR ) {
				// The separator ('=' unless the parser was built with another), the end char and
				// the start char each form a one-char token pair.
				addTokenOffset(pos); addTokenOffset(pos+1);
				if( c == TAG_END_CHAR )
					tagComplete = true;
				else if( c == TAG_START_CHAR && pos > 0 )
					throw new TagFormatException("Nested tag");
			} else if( c != FORWARD_SLASH && normalize(c) != SPACE ) {
				inIdentifier = true;
				addTokenOffset(pos);
			}
		}

		/** This is used to record attribute offset positions dynamically. */
		void addTokenOffset(int offset) throws TagFormatException {
			try {
				// tokenInfo holds 1024 offsets, or 512 pairs; more throw a TagFormatException.
				tokenInfo[tokenInfoIndex++] = offset;
			} catch( ArrayIndexOutOfBoundsException outOfBounds ) {
				throw new TagFormatException("Too many attributes in tag at offset " + offset);
			}
		}

		/** Return token index for value of attr with the name 'attributeName'
		 *  among the given token positions.
		 *	If none matches, return -1.
		 */
		protected int getAttributeValueTokenIndex(char[] attributeName,
		                             int[] tokenPositions, int numTokenPositions) {
			char[] tagSource = TagLanguageParser.this.tagSource;
			int n = numTokenPositions - 2;
			// Start with 2, to skip over tag name
			for( int i = 2; i < n; i+=2 ) {
				char firstChar = tagSource[tokenPositions[i]];
					if( firstChar == ATTR_SEP_CHAR ) {
					if( attributeMatches(tagSource, tokenPositions, i - 2, attributeName) ) {
						return i + 2;
					}
				}
			}
			return -1;
		}

		/** Return value of attr with the name 'attrName'
		 * among the given token positions.
		 *	If none matches, return null.
		 */
		protected String getAttributeValue(char[] attrName,
				                       int[] tokenPositions, int numTokPositions) {
			int tokenIndex = getAttributeValueTokenIndex
								(attrName, tokenPositions, numTokPositions);
			if( tokenIndex == -1 ) {
				return null;
			} else {
				int startOffset = tokenPositions[tokenIndex];
				int endOffset = tokenPositions[tokenIndex + 1];
				char c1 = tagSource[startOffset];
				// A quoted value carries its quotes in its pair, so one char is trimmed from each
				// end: (5,8) becomes (6,7), which is "1".
				if( c1 == SINGLE_QUOTE || c1 == DOUBLE_QUOTE ) {
					startOffset++;
					endOffset--;
				}
				return new String(tagSource, startOffset, endOffset - startOffset);
			}
		}

		/** Returns true if attribute at token index 'tokEntryIndex' is equal to string 'nametok.' */
		protected boolean attributeMatches(char[] tagSource,
		                  int[] tokenPositions, int tokEntryIndex, char[] nametok) {
			int start = tokenPositions[tokEntryIndex];
			int len = tokenPositions[tokEntryIndex+1] - start;
			if( len != nametok.length )
				return false;
			for( int i = 0; i < len; i++ ) {
				if( normalize(tagSource[start + i]) != normalize(nametok[i]) )
					return false;
			}
			return true;
		}
		public String getAttributeValue(char[] attrName) {
			int offsetCount = tokenInfoIndex;
			return getAttributeValue(attrName,
				                     tokenInfo,
				                     offsetCount);
		}
	}

	char[] tagSource = new char[4096];
	int tagSourceIndex = 0;
	int[] tokenInfo = new int[1024];
	int tokenInfoIndex = 0;

}
