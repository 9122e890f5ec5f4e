package unnamed;

import java.io.File;
import java.io.FileFilter;

/** The page pictures in a book's thumb folder. */
public final class ThumbFileFilter implements FileFilter {
    @Override
    public final boolean accept(File f) {
        return f.isFile();
    }
}
