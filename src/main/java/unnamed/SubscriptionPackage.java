package unnamed;

// subscription package item
public final class SubscriptionPackage {
    // package id
    public int packageId;
    // issue count
    public int issueCount;
    // price in baht
    public double bahtPrice;
    // price in dollar
    public double dollarPrice;
    // full price in baht
    public double fullPrice;
    // reference book
    public BookItem book;
    // reference book article code
    public String articleCode;

    /**
     * The adapter argument is not kept. All fields start at zero or null and are filled in after
     * construction.
     */
    public SubscriptionPackage(Object adapter) {
    }

    @Override
    public final String toString() {
        // One line per package, used for logging.
        return "subs_package_id " + packageId + ", subs_issue_num " + issueCount + ", subs_price_baht " +
                bahtPrice + ", subs_price_dollar " + dollarPrice + ", subs_price_full " + fullPrice +
                ", subs_article_code " + articleCode;
    }
}
