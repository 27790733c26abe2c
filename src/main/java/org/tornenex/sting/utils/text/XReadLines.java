/*
 * Reads every line of a text file into a list in the constructor and serves iterators over that
 * list, so a caller can iterate more than once without touching the file again.
 */
package org.tornenex.sting.utils.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tornenex.cga.tools.CGAToolsException;

/**
 * The lines of a text file, in order, read whole when constructed so the file is closed at once.
 */
public class XReadLines implements Iterable<String> {

    private final List<String> lines = new ArrayList<String>();

    public XReadLines(final File file) throws FileNotFoundException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            // A read failure becomes an unchecked CGAToolsException naming the file, while a
            // FileNotFoundException from opening it still escapes as declared.
            throw new CGAToolsException("Unable to read " + file, e);
        }
    }

    @Override
    public Iterator<String> iterator() {
        return lines.iterator();
    }
}
