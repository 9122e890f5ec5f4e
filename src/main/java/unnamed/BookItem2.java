package unnamed;

public final class BookItem2 {
    public String title;
    public String url;
    public String cover;
    public String author;
    public String publisher;
    public int pageCount;
    public String description;
    public int rating;
    public String isbn;
    public int quantity = 1;
    public int position = 0;
    public int retryCount = 0;
    public String mode = "normal";
    public boolean enabled = true;
    public String note = "";
    public int index = -1;
    // users.orientation, users.rate_app_shown, users.mybooks_version, users.bundleType
    public int orientationMode;
    public int hasRateAppShown;
    public int myBooksVersion;
    public int bundleType;

    public BookItem2() {
        if ("CLB".equals("APP")) {
            this.enabled = false;
        } else {
            this.enabled = true;
        }
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getCover() {
        return this.cover;
    }

    public final void setAuthor(String s) {
        this.author = s;
    }

    public final void setCover(String s) {
        this.cover = s;
    }

    public final void setDescription(String s) {
        this.description = s;
    }

    public final void setIsbn(String s) {
        this.isbn = s;
    }

    public final void setMode(String s) {
        this.mode = s;
    }

    // ค่า null หรือข้อความ "null" จาก server ให้เป็นค่าว่าง
    public final void setNote(String s) {
        if (s == null || s.equalsIgnoreCase("null")) {
            this.note = "";
            return;
        }
        this.note = s;
    }

    public final void setPageCount(int n) {
        this.pageCount = n;
    }

    public final void setPublisher(String s) {
        this.publisher = s;
    }

    public final void setQuantity(int n) {
        this.quantity = n;
    }

    public final void setRating(int n) {
        this.rating = n;
    }

    public final void setTitle(String s) {
        this.title = s;
    }

    public final void setUrl(String s) {
        this.url = s;
    }

    public final void setIndex(int n) {
        this.index = n;
    }

    public final void setMyBooksVersion(int n) {
        this.myBooksVersion = n;
    }

    public final void setBundleType(int n) {
        this.bundleType = n;
    }

}
