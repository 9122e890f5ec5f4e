package unnamed;

import java.io.File;
import java.io.FileFilter;

/** Downloaded pack files (*.meb); partial *.meb.tmp files do not count. */
public final class PackFileFilter implements FileFilter {
    @Override
    public final boolean accept(File f) {
        return f.isFile() && f.getName().endsWith(".meb");
    }
}
