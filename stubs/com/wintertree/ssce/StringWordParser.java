// Stand-in for the Wintertree spelling engine's StringWordParser (outside code that no registry
// serves): walks the words of a text. A word is a run of letters and digits, with apostrophes
// inside it ("Tom's"), and with hyphens inside it unless splitHyphens is set.
package com.wintertree.ssce;

public class StringWordParser {
    private final String text;
    private final boolean splitHyphens;
    private int cursor;
    private int wordStart = -1, wordEnd = -1;

    public StringWordParser(String text, boolean splitHyphens) {
        this.text = text;
        this.splitHyphens = splitHyphens;
    }

    /** Moves to the word that starts at or after the cursor; false when there is none. */
    public boolean nextWord() {
        int start = cursor;
        while (start < text.length() && !Character.isLetterOrDigit(text.charAt(start))) {
            start++;
        }
        if (start >= text.length()) {
            wordStart = wordEnd = -1;
            return false;
        }
        int end = start;
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
               || (isJoiner(text.charAt(end)) && end + 1 < text.length()
                   && Character.isLetterOrDigit(text.charAt(end + 1))))) {
            end++;
        }
        wordStart = start;
        wordEnd = end;
        cursor = end;
        return true;
    }

    private boolean isJoiner(char c) {
        return c == '\'' || c == '\u2019' || (c == '-' && !splitHyphens);
    }

    public String getWord() {
        return (wordStart < 0) ? null : text.substring(wordStart, wordEnd);
    }

    public int getWordStart() {
        return wordStart;
    }

    public int getWordEnd() {
        return wordEnd;
    }

    public void setCursor(int offset) {
        cursor = offset;
    }
}
