package unnamed;

/**
 * How the reader lays out its pages; handed to PageGridActivity by ordinal.
 */
public enum LayoutMode
{
    DEFAULT
}
