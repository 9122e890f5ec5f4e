package unnamed;

/** A store banner: the image URL, what a tap does, and its text. */
public final class BannerItem {
    public String path;
    public String action;
    public String description;
    public String name;
}
