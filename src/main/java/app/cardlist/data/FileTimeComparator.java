/*
 * Orders File objects by lastModified, oldest first: compare returns 1 when its first argument is
 * newer, -1 when it is older, and 0 when they are equal.
 */
package app.cardlist.data;

import java.io.File;
import java.util.Comparator;

// Compare last modified time of two files.
public class FileTimeComparator implements Comparator {
    @Override
    public int compare(Object b, Object a) {
        File b_file = (File) b;
        File a_file = (File) a;

        return b_file.lastModified() > a_file.lastModified()
                ? 1
                : b_file.lastModified() < a_file.lastModified()
                ? -1
                : 0;
    }
}
