// Stand-in for the Wintertree spelling engine's PropSpellingSession (outside code that no registry
// serves). Its properties name the word lists as "path,file" values: keys starting with
// "MainLexicon" are read-only lists (such as the one Debian's wamerican package installs), keys
// starting with "UserLexicon" are the user's own. check() looks each word of a parser's text up in
// them, ignoring the case of a capitalised or upper-case word, and stops at the first unknown one.
package com.wintertree.ssce;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PropSpellingSession {
    /** check() result: the parser stands on an unknown word. */
    public static final int MISSPELLED_WORD = 1;
    /** check() result: no unknown word is left in the text. */
    public static final int END_OF_TEXT = 8;

    public WordComparator comparator = new WordComparator();
    public UserLexicon[] userLexicons;

    private final Set mainWords = new HashSet();
    private final Set ignoredWords = new HashSet();

    public PropSpellingSession(Properties properties) {
        List users = new ArrayList();
        List keys = Collections.list(properties.propertyNames());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value = properties.getProperty(key);
            if (!value.endsWith(",file")) continue;
            File file = new File(value.substring(0, value.indexOf(',')));
            try {
                if (key.startsWith("MainLexicon")) {
                    mainWords.addAll(UserLexicon.readWords(file));
                }
                else if (key.startsWith("UserLexicon")) {
                    users.add(new UserLexicon(file));
                }
            }
            catch (IOException e) {
                System.err.println("PropSpellingSession: cannot read " + file + ": " + e);
            }
        }
        userLexicons = (UserLexicon[]) users.toArray(new UserLexicon[users.size()]);
    }

    /**
     * Checks the words from the parser's cursor on. Returns MISSPELLED_WORD with the parser on the
     * first unknown word, or END_OF_TEXT when there is none.
     */
    public int check(StringWordParser parser, StringBuffer replacement) {
        while (parser.nextWord()) {
            if (!isKnown(parser.getWord())) {
                return MISSPELLED_WORD;
            }
        }
        return END_OF_TEXT;
    }

    public synchronized void ignoreWord(String word) {
        ignoredWords.add(word);
    }

    /** Up to max known words close to the word, the closest first. */
    public String[] suggest(final String word, final WordComparator comparator, int max) {
        List candidates = new ArrayList();
        for (Object w : allWords()) {
            String candidate = (String) w;
            if (Math.abs(candidate.length() - word.length()) <= 2
                && comparator.distance(word, candidate) <= 2) {
                candidates.add(candidate);
            }
        }
        Collections.sort(candidates, new Comparator() {
            public int compare(Object a, Object b) {
                int d = comparator.distance(word, (String) a) - comparator.distance(word, (String) b);
                return (d != 0) ? d : ((String) a).compareTo((String) b);
            }
        });
        return (String[]) candidates.subList(0, Math.min(max, candidates.size())).toArray(new String[0]);
    }

    private Set allWords() {
        Set all = new HashSet(mainWords);
        for (int i = 0; i < userLexicons.length; i++) {
            all.addAll(userLexicons[i].getWords());
        }
        return all;
    }

    boolean isKnown(String word) {
        word = word.replace('\u2019', '\'');
        if (!word.matches(".*\\p{L}.*") || word.matches(".*\\d.*")) {
            return true; // numbers and codes are not checked
        }
        if (contains(word) || contains(word.toLowerCase())
            || contains(word.substring(0, 1) + word.substring(1).toLowerCase())) {
            return true;
        }
        // A hyphenated word is known when each of its parts is.
        if (word.indexOf('-') > 0) {
            String[] parts = word.split("-");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 0 && !isKnown(parts[i])) return false;
            }
            return true;
        }
        return false;
    }

    private synchronized boolean contains(String word) {
        if (mainWords.contains(word) || ignoredWords.contains(word)) return true;
        for (int i = 0; i < userLexicons.length; i++) {
            if (userLexicons[i].contains(word)) return true;
        }
        return false;
    }
}
