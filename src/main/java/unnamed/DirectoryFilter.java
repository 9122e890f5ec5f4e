/*
 * Accepts an entry only when it is a directory.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;

/** Subfolders. */
public final class DirectoryFilter implements FileFilter {
    @Override
    public final boolean accept(File f) {
        return f.isDirectory();
    }
}
