// Stand-in for the Wintertree spelling engine's user lexicon (outside code that no registry
// serves): a word list in a text file, one word a line, to which the user adds words. The file is
// created when the first word is added.
package com.wintertree.ssce;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserLexicon {
    private final File file;
    private final Set words = new HashSet();

    UserLexicon(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            words.addAll(readWords(file));
        }
    }

    static List readWords(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    public synchronized boolean contains(String word) {
        return words.contains(word);
    }

    public synchronized void addWord(String word) throws IOException {
        if (words.add(word)) {
            Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            try {
                out.write(word + "\n");
            }
            finally {
                out.close();
            }
        }
    }

    Set getWords() {
        return words;
    }
}
