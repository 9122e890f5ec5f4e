package unnamed;

/** A store search or scan result: a BookItem that may also carry a local file and its score. */
public class StoreBookItem extends BookItem {
    public String filePath;
    public int score;

    public StoreBookItem(int bookId) {
        super(bookId);
    }

    public StoreBookItem(int bookId, String promoCode) {
        super(bookId, promoCode);
    }
}
