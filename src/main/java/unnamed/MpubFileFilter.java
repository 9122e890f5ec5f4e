/*
 * Accepts regular files whose name ends with .mpub; folders with that ending are refused.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;

/** EPUB books (*.mpub). */
public final class MpubFileFilter implements FileFilter {
    @Override
    public final boolean accept(File f) {
        return f.isFile() && f.getName().endsWith(".mpub");
    }
}
