/*
 * A plain record whose public fields are read directly by other code, such as the grid adapter,
 * the comparators and the buy listener, while the getters and setters cover only some of them.
 * Only bookId is required; the constructor also derives the folder name from it, and every other
 * field keeps its Java default until set, except isActive, which starts true.
 */
package unnamed;

/**
 * One book: a store row, a cart item or a shelf row of the mybooks table. One field per meaning:
 * bookName is the title, bahtPrice the sale price (0 means free), coverPrice the full price.
 */
public class BookItem {
    /**
     * Besides identifying the book, it names the cover file in the thumbnails directory and is the
     * key for the shelf check in the buy listener.
     */
    public int bookId;
    public String bookName;
    public String author;
    public String publisher;
    public int publisherId;
    public String publisherName;
    public int categoryId;
    public String categoryName;
    public String description;
    public int edition;
    public String series;

    /**
     * The buy listener compares this with == 0, so only exactly 0.0 sends a free-book request
     * instead of adding the book to the cart.
     */
    public double bahtPrice;
    public double coverPrice;
    public double dollarPrice;
    public double rating;

    public String articleCode;
    public String packageArticleCode;
    public String fileType;
    /** The book's files are released, so this app can read it. */
    public boolean hasStruct;
    public boolean hasSubsPackage;
    public int subsId;
    public String subsName;
    public int subsPackageId;
    public boolean isSubscription;
    public boolean isFreeSubscription;
    public boolean isMagazine;
    public String thumbnailPath;
    public String promoCode;
    public boolean isMovie;
    public int movieId;
    public String productCode;

    /**
     * Set only by the constructor; setBookId leaves it unchanged.
     */
    public String folderName;
    public int pageCount;
    /** Pages per pack file. */
    public int packSize;
    public int currentPage;
    public String buyDate;
    public String downloadDate;
    public String lastOpenDate;
    /**
     * BookSyncManager's download-all queues only books where this is true.
     */
    public boolean isActive = true;
    /**
     * In the grid, the isNew badge wins over hasNewEdition when both are set; with neither set the
     * badge is hidden.
     */
    public boolean isNew;
    /**
     * Shows the lock icon on the book's grid cell.
     */
    public boolean isSample;
    public boolean hasNewEdition;
    public int bookFileSize;
    public boolean invertReadDirection;

    /**
     * For bookId 123 the folder name becomes "123".
     */
    public BookItem(int bookId) {
        this.bookId = bookId;
        this.folderName = String.valueOf(bookId);
    }

    /**
     * Used when the book comes with a promo code; everything else is as in the single-argument
     * constructor.
     */
    public BookItem(int bookId, String promoCode) {
        this(bookId);
        this.promoCode = promoCode;
    }

    /**
     * Several fields, such as author and publisherName, have a setter but no getter and are read
     * as public fields instead.
     */
    public int getBookId() { return bookId; }
    public void setBookId(int n) { bookId = n; }
    public String getBookName() { return bookName; }
    public void setBookName(String s) { bookName = s; }
    public void setAuthor(String s) { author = s; }
    public void setPublisher(String s) { publisher = s; }
    public void setPublisherId(int n) { publisherId = n; }
    public void setPublisherName(String s) { publisherName = s; }
    public void setCategoryId(int n) { categoryId = n; }
    public void setCategoryName(String s) { categoryName = s; }
    public void setDescription(String s) { description = s; }
    public int getEdition() { return edition; }
    public void setEdition(int n) { edition = n; }
    public double getBahtPrice() { return bahtPrice; }
    public void setBahtPrice(double d) { bahtPrice = d; }
    public double getCoverPrice() { return coverPrice; }
    public void setCoverPrice(double d) { coverPrice = d; }
    public double getDollarPrice() { return dollarPrice; }
    public void setDollarPrice(double d) { dollarPrice = d; }
    public void setRating(double d) { rating = d; }
    public String getArticleCode() { return articleCode; }
    public void setArticleCode(String s) { articleCode = s; }
    public void setFileType(String s) { fileType = s; }
    public void setHasStruct(boolean b) { hasStruct = b; }
    public void setSubsId(int n) { subsId = n; }
    public void setSubsName(String s) { subsName = s; }
    public void setMagazine(boolean b) { isMagazine = b; }
    public void setThumbnailPath(String s) { thumbnailPath = s; }
    public String getFolderName() { return folderName; }
    public int getPageCount() { return pageCount; }
    public void setPageCount(int n) { pageCount = n; }
    /**
     * A stored 0 or negative pack size reads as 1, so packSize 0 gives 1 and packSize 10 gives 10;
     * the field itself keeps the raw value.
     */
    public int getPackSize() { return packSize > 0 ? packSize : 1; }
    public void setPackSize(int n) { packSize = n; }
    public int getCurrentPage() { return currentPage; }
    public void setCurrentPage(int n) { currentPage = n; }
    public String getBuyDate() { return buyDate; }
    public void setBuyDate(String s) { buyDate = s; }
    public void setDownloadDate(String s) { downloadDate = s; }
    public void setLastOpenDate(String s) { lastOpenDate = s; }
    /**
     * The Boolean setters unbox their argument into a primitive field, so passing null throws
     * NullPointerException; the same holds for setNew, setSample and setHasNewEdition.
     */
    public Boolean getActive() { return isActive; }
    public void setActive(Boolean b) { isActive = b; }
    public boolean isNewBook() { return isNew; }
    public void setNew(Boolean b) { isNew = b; }
    public Boolean isSampleBook() { return isSample; }
    public void setSample(Boolean b) { isSample = b; }
    public void setHasNewEdition(Boolean b) { hasNewEdition = b; }
    public void setBookFileSize(int n) { bookFileSize = n; }
    public void setInvertReadDirection(boolean b) { invertReadDirection = b; }
}
