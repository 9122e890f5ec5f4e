/*
 * Shows one store book: onCreate reads the book id and any promo extras from the intent, then
 * sends the detail request and the first review request at once. Every server reply comes back
 * through onApiResult, which dispatches on the tag prefix each request was sent with. The detail
 * reply fills the views in showBook and sets book last, and that is what lets canHandleClick pass.
 * The requests that buttons wait for raise busy until their reply clears it. The static helpers
 * take the activity as an argument so the separate listener classes can call into it.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddressFormData;
import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.DownloadTask;
import unnamed.StoragePaths;
import unnamed.StoreReviewCellAdapter;

/**
 * One book's page in the store: cover, title, author, publisher and category links, prices,
 * rating, file facts, description, related books and the reviews, loaded page by page. Its
 * buttons buy (into the cart), get a free book, redeem a scanned promo code, subscribe, open a
 * sample, share and review. The click handlers are the classes BookDetail...Listener of this
 * package; this class holds no nested classes. The result is read by MyBookActivity:
 * "message" = "checkIsMyBooksValidAsync" after a book reached the shelf, "MYBOOKInvalidToken"
 * after the server refused the token.
 */
public class StoreBookDetailActivity extends ASKActivity {
    /**
     * Endpoint for the "Store" requests: book detail, subscription details and the free book or
     * subscription requests.
     */
    static final String STORE_URL = "https://www.bookstore.example/private/store/api/released/index.php";
    /**
     * Endpoint for the "MyBook" requests: review pages and the remaining subscription issues.
     */
    static final String MYBOOK_URL = "https://www.bookstore.example/private/api/released/index.php";
    /**
     * Sent as the page size in every review request, as a string, together with the page number.
     */
    static final int REVIEWS_PER_PAGE = 10;
    /**
     * Request code for the review form, matched again in onActivityResult to reload the reviews.
     */
    static final int ADD_REVIEW_REQUEST = 7001;

    /**
     * Shown in onCreate and dismissed by the detail reply, or by a review reply once book is set.
     */
    ProgressDialog progressDialog;
    /**
     * Last review page appended by addReviews; 0 before any page arrives and after a new review
     * resets the list.
     */
    int currentPage = 0;
    TextView publisherText;
    /**
     * Filled by showBook from the reply's publisher object, and left at 0 and empty when that
     * object is absent.
     */
    String publisherName = "";
    int publisherId;
    TextView categoryText;
    /**
     * Filled by showBook from the reply's category object in the same way as the publisher fields.
     */
    String categoryName = "";
    int categoryId;
    int bookId;
    /**
     * Effective price: the promo price when a promo code came with the intent, else the reply's
     * baht price; purchase copies it into the cart item.
     */
    double price;
    boolean isSubscribed;
    /**
     * Defaults to the text "null", the same fallback showBook gives optString when the reply has
     * no code.
     */
    String subscriptionCode = "null";
    int subscriptionId;
    /**
     * Set only by the getMySubscriptionIssueLeft reply, so it stays 0 for guests and for books
     * without packages.
     */
    int remainingSubscriptionBooks;

    /** The book as the detail reply gives it; null until it has arrived. */
    BookItem book;
    /** True while a request that the buttons wait for is in flight. */
    boolean busy;
    /**
     * Cover path from the intent, used by showBook when the detail reply has no
     * book_thumbnail_path.
     */
    String bookThumbnailPath;
    /**
     * A non-null promo code shows the request button and is sent with every free book or
     * subscription request.
     */
    String promoCode;
    double promoPrice;
    /**
     * When true, requestBook redeems the promoted package promoPackageId instead of this book.
     */
    boolean promoSubscription;
    int promoPackageId;
    String articleCode;
    boolean hasSample;
    /**
     * Package list of the last subscription reply; addPackageToCart indexes it, so showPackages
     * must have set it first.
     */
    JSONArray packages;

    /**
     * Backing list of reviewAdapter; it is changed in place and the adapter is then told that its
     * data changed.
     */
    private final ArrayList<AddressFormData> reviews = new ArrayList<AddressFormData>();
    private StoreReviewCellAdapter reviewAdapter;
    /**
     * Total review count reported by the server, compared with reviews.size() to decide whether
     * more pages exist.
     */
    private int reviewCount;
    /**
     * Stays empty if the package lookup in onCreate fails, and is sent as app_ver either way.
     */
    private String appVersion = "";

    private ImageView coverImage;
    private ListView commentList;
    private Button loadMoreButton;
    private LinearLayout relatedContainer;

    // ------------------------------------------------------------------ the pieces' entry points

    /** Buttons act only once the book has loaded and no request they depend on is in flight. */
    static boolean canHandleClick(StoreBookDetailActivity a) {
        return a.book != null && !a.busy;
    }

    /** Loads review page {@code page} (from 1) and appends it to the list. */
    static void loadReviewPage(StoreBookDetailActivity a, int page) {
        JSONObject send = new JSONObject();
        try {
            send.put("book_id", a.bookId);
            send.put("result_per_page", String.valueOf(REVIEWS_PER_PAGE));
            // Both numbers go out as strings, e.g. page 2 sends result_per_page "10" and page_no
            // "2".
            send.put("page_no", String.valueOf(page));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The tag carries the page number, which onApiResult parses back; busy is not set, so
        // loading reviews never blocks the buttons.
        new BookDownloadStartTask("getBookReviews/" + page, "MyBook", "getBookReviews", send, a, false).execute(MYBOOK_URL);
    }

    /** The purchase gate: a guest or nobody signed in gets the login dialog instead. */
    static boolean allowsPurchase(StoreBookDetailActivity a) {
        // A missing user and a guest are treated alike: the dialog replaces the purchase and the
        // caller gets false.
        if (GlobalVariables.currentUser == null || GlobalVariables.isGuest) {
            a.showLoginDialog();
            return false;
        }
        return true;
    }

    static void goToLibrary(StoreBookDetailActivity a) {
        a.openLibrary();
    }

    /** Opens the cart, or says it is empty. */
    static void openCart(StoreBookDetailActivity a) {
        if (GlobalVariables.cart.items.size() <= 0) {
            a.showMessage("No book in cart, please add book to cart button before check out");
        } else {
            // Request code 0 has no branch in onActivityResult here, so returning from the cart
            // only reaches ASKActivity's handling.
            a.startActivityForResult(new Intent(a.getApplicationContext(), MyCartActivity.class), 0);
        }
    }

    /** Opens the review form for this book. */
    static void openReviewForm(StoreBookDetailActivity a) {
        // The review form gets only the book id; on return, onActivityResult reloads the reviews
        // if its success extra is the string "true".
        Intent intent = new Intent(a.getApplicationContext(), StoreAddCommentActivity.class);
        intent.putExtra("bookId", a.bookId);
        a.startActivityForResult(intent, ADD_REVIEW_REQUEST);
    }

    /** The book list of a publisher or category, as the store's category pages open it. */
    void showBookList(String type, int id, String name) {
        Intent intent = new Intent(this, StoreTabSectionViewActivity.class);
        // The list screen reads these four extras; the tab section is always "new".
        intent.putExtra("pageCache", type);
        intent.putExtra("pageId", id);
        intent.putExtra("tabSection", "new");
        intent.putExtra("pageName", name);
        startActivityForResult(intent, 0);
    }

    void showMessage(String message) {
        showAlertMessage(message);
    }

    void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /** true: go to the login screen (its result, 6112, is handled by ASKActivity). */
    void login(boolean goToLogin) {
        // False does nothing, so a caller can pass a dialog choice straight through.
        if (goToLogin) {
            Intent intent = new Intent(this, AskbookandroidActivity.class);
            intent.putExtra("fromStore", true);
            startActivityForResult(intent, 6112);
        }
    }

    void openLibrary() {
        startActivity(new Intent(getApplicationContext(), MainTabViewActivity.class));
        // Finishing removes this page, so going back from the library does not return to it.
        finish();
    }

    /** Adds the book's sample to the shelf. */
    void showPreview() {
        // The sample flag adds "sample": 1 to the request and "/sample" to its tag, which
        // onApiResult uses to choose the success text.
        requestFree("requestFreeBookViaWeb", "book_id", bookId, true);
    }

    void shareBook() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Reads book, so it needs the detail reply to have arrived.
        intent.putExtra(Intent.EXTRA_SUBJECT, book.bookName);
        intent.putExtra(Intent.EXTRA_TEXT, book.bookName + " - " + book.author + " (" + book.publisher + ")");
        startActivity(Intent.createChooser(intent, "Share"));
    }

    void showDetails() {
        // The ISBN and file facts are taken from the text views exactly as showBook formatted
        // them.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(book.bookName)
                .setMessage(book.description + "\n\nISBN: " + isbnText.getText() + "\n" + pageCountText.getText()
                        + "\n" + fileSizeText.getText() + "\n" + fileTypeText.getText())
                .setNegativeButton("Close", null);
        if (hasSample) {
            // The Sample button appears only when the detail reply had has_sample set to 1.
            builder.setPositiveButton("Sample", new BookDetailSampleDialogListener(this));
        }
        builder.show();
    }

    void getFreeBook() {
        requestFree("requestFreeBookViaWeb", "book_id", bookId, false);
    }

    void purchase() {
        // A fresh cart item carries the effective price, so a promo price is what goes into the
        // cart rather than the reply's baht price.
        BookItem item = new BookItem(bookId);
        item.bookName = book.bookName;
        item.author = book.author;
        item.publisher = book.publisher;
        item.bahtPrice = price;
        item.coverPrice = book.coverPrice;
        item.rating = book.rating;
        item.thumbnailPath = book.thumbnailPath;
        item.fileType = book.fileType;
        item.hasStruct = book.hasStruct;
        addToCart(item);
    }

    /** Redeems the scanned promo code: the promoted subscription package or this book. */
    void requestBook() {
        // The subscription flag comes from the intent extras, so the same button can redeem either
        // a package or this book.
        if (promoSubscription) {
            requestFree("requestFreeSubscriptionViaWeb", "subs_package_id", promoPackageId, false);
        } else {
            requestFree("requestFreeBookViaWeb", "book_id", bookId, false);
        }
    }

    /** Fetches the subscription's packages; the reply offers them to choose from. */
    void subscribe() {
        JSONObject send = new JSONObject();
        try {
            send.put("subs_id", book.subsId);
            send.put("app_id", "YOUR_APP_ID");
            send.put("app_platform", "AND");
            send.put("app_ver", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set before sending and cleared in the getSubscriptionDetailsApp branch of onApiResult,
        // whatever the outcome.
        busy = true;
        new BookDownloadStartTask("getSubscriptionDetailsApp/" + book.subsId, "Store", "getSubscriptionDetailsApp", send, this, false).execute(STORE_URL);
    }

    /** The user already subscribes: say so and offer the shelf. */
    void openSubscription(int id, String code) {
        // Only the code goes into the message; the dialog's Shelf button is handled by a separate
        // listener.
        new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(book.subsName)
                .setMessage("You already subscribe (" + code + ").")
                .setPositiveButton("Go to Shelf", new BookDetailSubscribedShelfDialogListener(this))
                .setNegativeButton("Close", null).show();
    }

    /** Package {@code which} of the subscription reply goes into the cart. */
    void addPackageToCart(int which) {
        // Gated again here because the package dialog can be reached without signing in.
        if (!allowsPurchase(this)) {
            return;
        }
        // which is a row index into packages, in the same order as the names that showPackages
        // listed.
        JSONObject pack = packages.optJSONObject(which);
        BookItem item = new BookItem(bookId);
        item.isSubscription = true;
        item.subsId = book.subsId;
        item.subsName = book.subsName;
        item.subsPackageId = pack.optInt("subs_package_id");
        // Name built from the package, e.g. subsName "Magazine" and subs_issue_num 12 give
        // "Magazine 12 issues".
        item.bookName = book.subsName + " " + pack.optInt("subs_issue_num") + " issues";
        item.author = book.author;
        item.publisher = book.publisher;
        item.bahtPrice = pack.optDouble("subs_price_baht", 0.0d);
        // Without a full price the cover price equals the baht price, so the item shows no saving.
        item.coverPrice = pack.optDouble("subs_price_full", item.bahtPrice);
        item.articleCode = pack.optString("article_code");
        addToCart(item);
    }

    // ------------------------------------------------------------------ screen

    private TextView titleText, authorText, priceText, coverPriceText, youSaveText, youSaveLabel,
            pageCountText, fileSizeText, fileTypeText, isbnText, descriptionText, relatedTitle;
    private RatingBar ratingBar;
    private ImageView ribbon;
    private Button buyButton, requestButton, subscribeButton, shelfButton, sampleButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Global state is set up when the cart is missing, because openCart, addToCart and the
        // ownership checks read it.
        if (GlobalVariables.cart == null) {
            GlobalVariables.initialize(this);
        }
        setContentView(R.layout.storebookdetaillayout);
        Intent intent = getIntent();
        bookId = intent.getIntExtra("bookId", 0);
        bookThumbnailPath = intent.getStringExtra("bookThumbnailPath");
        promoCode = intent.getStringExtra("promo_code");
        // With a promo code but no price extra this stays 0, and the book is then shown as FREE.
        promoPrice = intent.getDoubleExtra("book_baht_price", 0.0d);
        promoSubscription = intent.getBooleanExtra("promo_code_subscription", false);
        promoPackageId = intent.getIntExtra("subs_package_id", 0);
        articleCode = intent.getStringExtra("article_code");
        try {
            // versionName of this app's own package, sent with the detail, subscription and free
            // requests.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        coverImage = findViewById(R.id.detailBookCover);
        ribbon = findViewById(R.id.ribbon);
        titleText = findViewById(R.id.detailTextViewTitle);
        authorText = findViewById(R.id.TextViewAuthor);
        publisherText = findViewById(R.id.detailTextViewPublisher);
        categoryText = findViewById(R.id.TextViewCategory);
        ratingBar = findViewById(R.id.detailRatingBar);
        priceText = findViewById(R.id.TextViewPriceBaht);
        coverPriceText = findViewById(R.id.TextViewCoverPrice);
        youSaveText = findViewById(R.id.TextViewYouSave);
        youSaveLabel = findViewById(R.id.TextViewYouSaveLabel);
        pageCountText = findViewById(R.id.TextViewPageCount);
        fileSizeText = findViewById(R.id.TextViewFileSize);
        fileTypeText = findViewById(R.id.TextViewFileType);
        isbnText = findViewById(R.id.TextViewISBN);
        descriptionText = findViewById(R.id.TextViewBookDetail);
        relatedTitle = findViewById(R.id.relatedBookTextView);
        relatedContainer = findViewById(R.id.cir_gallery_container);
        buyButton = findViewById(R.id.ButtonBuy);
        requestButton = findViewById(R.id.ButtonRequest);
        subscribeButton = findViewById(R.id.ButtonSubscribe);
        shelfButton = findViewById(R.id.ButtonShelf);
        sampleButton = findViewById(R.id.ButtonSample);
        commentList = findViewById(R.id.commentListView);
        loadMoreButton = findViewById(R.id.ButtonLoadMoreComment);

        // Each listener gets the activity and calls back into the entry points above.
        loadMoreButton.setOnClickListener(new BookDetailLoadMoreClickListener(this));
        publisherText.setOnClickListener(new BookDetailPublisherClickListener(this));
        descriptionText.setOnClickListener(new BookDetailDescriptionClickListener(this));
        categoryText.setOnClickListener(new BookDetailCategoryClickListener(this));
        buyButton.setOnClickListener(new BookDetailBuyClickListener(this));
        requestButton.setOnClickListener(new BookDetailRequestClickListener(this));
        subscribeButton.setOnClickListener(new BookDetailSubscribeClickListener(this));
        shelfButton.setOnClickListener(new BookDetailShelfClickListener(this));
        findViewById(R.id.ButtonCheckOut).setOnClickListener(new BookDetailCheckOutClickListener(this));
        findViewById(R.id.ButtonComment).setOnClickListener(new BookDetailCommentClickListener(this));
        sampleButton.setOnClickListener(new BookDetailSampleClickListener(this));
        coverImage.setOnClickListener(new BookDetailCoverClickListener(this));
        findViewById(R.id.ButtonShare).setOnClickListener(new BookDetailShareClickListener(this));

        reviewAdapter = new StoreReviewCellAdapter(this, reviews);
        commentList.setAdapter(reviewAdapter);
        // The request button exists only for a scanned promo code.
        requestButton.setVisibility(promoCode != null ? View.VISIBLE : View.GONE);
        // Hidden until addReviews learns the total and finds more reviews than the ones listed.
        loadMoreButton.setVisibility(View.GONE);

        // Indeterminate and not cancelable, so the screen stays covered until a reply dismisses
        // the dialog.
        progressDialog = ProgressDialog.show(this, "Connect to Server", "Loading ... Please wait", true, false);
        JSONObject send = new JSONObject();
        try {
            // An empty token is sent when nobody is signed in.
            send.put("token", token());
            send.put("book_id", bookId);
            send.put("app_id", "YOUR_APP_ID");
            send.put("app_platform", "AND");
            send.put("app_ver", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Detail and first review page are requested back to back, and their replies may arrive in
        // either order.
        new BookDownloadStartTask("getBookDetail/" + bookId, "Store", "getBookDetail", send, this, false).execute(STORE_URL);
        loadReviewPage(this, 1);
    }

    private static String token() {
        // Empty for a missing user; a guest user's own token is still returned.
        return GlobalVariables.currentUser == null ? "" : GlobalVariables.currentUser.token;
    }

    private void showLoginDialog() {
        new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Not Login")
                .setMessage("please login before add book to cart.")
                .setNeutralButton("Login", new BookDetailLoginDialogListener(this))
                .setPositiveButton("Create Account", new BookDetailCreateAccountDialogListener(this))
                .setNegativeButton("Cancel", new BookDetailLoginCancelDialogListener(this)).show();
    }

    private void addToCart(BookItem item) {
        // A false result is reported as the book already being in the cart, and both outcomes
        // offer Check Out.
        boolean added = GlobalVariables.cart.addItem(item);
        new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                .setTitle(added ? "Success add book to cart" : "Add book to cart fail")
                .setMessage(added ? "The book is in your cart." : "This book is already in your cart.")
                .setNegativeButton("Keep Shopping", null)
                .setPositiveButton("Check Out", new BookDetailCheckOutDialogListener(this)).show();
    }

    /** requestFreeBookViaWeb / requestFreeSubscriptionViaWeb, with the scanned promo code if any. */
    private void requestFree(String method, String idName, int id, boolean sample) {
        // Without a network no request is sent and busy is left unchanged.
        if (!isNetworkAvailable()) {
            showMessage("No internet connection. Cannot get the book");
            return;
        }
        JSONObject send = new JSONObject();
        try {
            send.put("token", token());
            send.put(idName, id);
            send.put("app_id", "YOUR_APP_ID");
            send.put("app_ver", appVersion);
            send.put("app_platform", "AND");
            if (promoCode != null) {
                send.put("promo_code", promoCode);
            }
            if (sample) {
                send.put("sample", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        busy = true;
        // Tag example: method requestFreeBookViaWeb, id 42 and sample give
        // "requestFreeBookViaWeb/42/sample"; without sample it is "requestFreeBookViaWeb/42".
        new BookDownloadStartTask(method + "/" + id + (sample ? "/sample" : ""), "Store", method, send, this, false).execute(STORE_URL);
    }

    private void setResultMessage(String message) {
        Intent data = new Intent();
        data.putExtra("message", message);
        // Only records the result and does not finish; a later call overwrites it, so a success
        // after an invalid token leaves "checkIsMyBooksValidAsync".
        setResult(RESULT_OK, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_REVIEW_REQUEST && resultCode == RESULT_OK && data != null
                && "true".equals(data.getStringExtra("success"))) {
            // After a new review the list restarts at page 1, which addReviews also clears on
            // arrival.
            reviews.clear();
            currentPage = 0;
            loadReviewPage(this, 1);
        }
    }

    @Override
    public void onApiResult(String tag, String body) {
        JSONObject reply = null;
        boolean success = false;
        String message = "";
        try {
            // A body that does not parse, or one without status.success, leaves reply null and
            // success false, which the branches report as "Cannot connect to server".
            reply = new JSONObject(body);
            JSONObject status = reply.getJSONObject("status");
            success = status.getBoolean("success");
            message = status.optString("message");
        } catch (JSONException e) {
            reply = null;
        }
        // Checked for every tag, so any request can report an invalid token.
        if (message.endsWith("InvalidToken")) {
            setResultMessage("MYBOOKInvalidToken");
        }
        // Each prefix matches the tag its request was sent with; unknown tags only reach super.
        if (tag.startsWith("getBookDetail/")) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                showBook(reply.optJSONObject("data"));
            } else {
                showAlert("Book detail", reply == null ? "Cannot connect to server" : message);
            }
        } else if (tag.startsWith("getBookReviews/")) {
            // The dialog is dismissed here only after book is set, so a review reply that comes
            // first does not uncover an empty page.
            if (book != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                // Page number taken from the tag, e.g. "getBookReviews/3" gives 3.
                addReviews(Integer.parseInt(tag.substring(tag.indexOf('/') + 1)), reply.optJSONObject("data"));
            }
        } else if (tag.startsWith("getMySubscriptionIssueLeft/")) {
            if (success) {
                remainingSubscriptionBooks = reply.optJSONObject("data").optInt("issue_left");
            }
        } else if (tag.startsWith("getSubscriptionDetailsApp/")) {
            // Cleared before any other check, so a failed or empty reply also frees the buttons.
            busy = false;
            JSONObject subscription = reply == null ? null : reply.optJSONObject("subscription");
            if (success && subscription != null) {
                showPackages(subscription.optJSONArray("packages"));
            } else {
                showAlert("Subscribe", reply == null ? "Cannot connect to server" : message);
            }
        } else if (tag.startsWith("requestFreeBookViaWeb/") || tag.startsWith("requestFreeSubscriptionViaWeb/")) {
            busy = false;
            if (success) {
                setResultMessage("checkIsMyBooksValidAsync");
                new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle("Success get book")
                        .setMessage(tag.endsWith("/sample") ? "The sample is on your shelf." : "The book has add to your shelf.")
                        .setPositiveButton("Go to Shelf", new BookDetailGotBookShelfDialogListener(this))
                        .setNegativeButton("Keep Shopping", null).show();
            } else if (message.contentEquals("requestFreeBookViaWebHasBookAlready")) {
                showAlert("Get Book Error", "You already have this Book");
            } else {
                showAlert("Get Free Book Error", reply == null ? "Cannot connect to server" : message);
            }
        } else if (tag.startsWith("downloadThumbnailByUrl/")) {
            // The cover download finished, so showCover is run again to read the file from disk.
            showCover();
        }
        // super runs after the branches, for every tag.
        super.onApiResult(tag, body);
    }

    private void showBook(JSONObject data) {
        // A successful reply without data changes nothing and leaves book null.
        if (data == null) {
            return;
        }
        BookItem b = new BookItem(bookId);
        b.bookName = data.optString("book_name");
        b.author = data.optString("book_author");
        JSONObject publisher = data.optJSONObject("publisher");
        JSONObject category = data.optJSONObject("category");
        publisherId = publisher == null ? 0 : publisher.optInt("id");
        publisherName = publisher == null ? "" : publisher.optString("name");
        categoryId = category == null ? 0 : category.optInt("id");
        categoryName = category == null ? "" : category.optString("name");
        b.publisher = publisherName;
        b.bahtPrice = data.optDouble("book_baht_price", 0.0d);
        // Without a cover price it equals the baht price, so no saving is shown.
        b.coverPrice = data.optDouble("book_cover_price", b.bahtPrice);
        b.rating = data.optDouble("book_ratings", 0.0d);
        b.fileType = data.optString("file_type");
        b.description = data.optString("description");
        // The reply's thumbnail path wins, and the intent's path is the fallback.
        b.thumbnailPath = data.optString("book_thumbnail_path", bookThumbnailPath);
        b.hasSubsPackage = data.optInt("has_subs_package", 0) == 1;
        b.subsId = data.optInt("subs_id", 0);
        b.subsName = data.optString("subs_name", "Magazine");
        b.hasStruct = data.optInt("has_struct", 0) == 1;
        hasSample = data.optInt("has_sample", 0) == 1;
        subscriptionId = b.subsId;
        isSubscribed = data.optBoolean("is_subscribed", false);
        subscriptionCode = data.optString("subscription_code", "null");
        // A scanned promo code sets its own price for this book.
        price = promoCode != null ? promoPrice : b.bahtPrice;

        // Grouped, with up to two decimals: 1234.5 gives "1,234.5" and 99 gives "99".
        DecimalFormat money = new DecimalFormat("#,##0.##");
        titleText.setText(b.bookName);
        authorText.setText(b.author);
        publisherText.setText(publisherName);
        categoryText.setText(categoryName);
        ratingBar.setRating((float) b.rating);
        // An effective price of exactly 0 shows "FREE", and the buy button reads "Get Free" below.
        priceText.setText(price == 0.0d ? "FREE" : money.format(price) + " baht");
        coverPriceText.setText(money.format(b.coverPrice) + " baht");
        // Saving example: cover 250 and price 199 show "51 baht"; a cover at or below the price
        // hides the line and its label.
        boolean saves = b.coverPrice > price;
        youSaveText.setText(money.format(b.coverPrice - price) + " baht");
        youSaveText.setVisibility(saves ? View.VISIBLE : View.GONE);
        youSaveLabel.setVisibility(saves ? View.VISIBLE : View.GONE);
        pageCountText.setText(data.optInt("page_count") + " pages");
        // Bytes to MB with one decimal, e.g. a file_size of 5242880 shows "5.0 MB".
        fileSizeText.setText(new DecimalFormat("0.0").format(data.optLong("file_size") / 1048576.0d) + " MB");
        fileTypeText.setText(b.fileType);
        isbnText.setText(data.optString("isbn"));
        descriptionText.setText(b.description);
        // Only one ribbon is shown, in the order movie, award, then bestseller; with none of them
        // the ribbon is hidden.
        if (data.optInt("hall_movie", 0) == 1) {
            ribbon.setImageResource(R.drawable.ribbonmovie);
        } else if (data.optInt("hall_award", 0) == 1) {
            ribbon.setImageResource(R.drawable.ribbonaward);
        } else if (data.optInt("hall_bestseller", 0) == 1) {
            ribbon.setImageResource(R.drawable.ribbonbestseller);
        } else {
            ribbon.setVisibility(View.GONE);
        }
        boolean owned = GlobalVariables.isAlreadyInShelf(bookId);
        shelfButton.setVisibility(owned ? View.VISIBLE : View.GONE);
        // The cover responds to clicks only for a book already on the shelf.
        coverImage.setClickable(owned);
        buyButton.setText(price == 0.0d ? "Get Free" : "Buy");
        subscribeButton.setVisibility(b.hasSubsPackage ? View.VISIBLE : View.GONE);
        sampleButton.setVisibility(hasSample ? View.VISIBLE : View.GONE);
        // Set after the views are filled; from here on canHandleClick passes and showCover may
        // download.
        book = b;
        showCover();
        showRelated(data.optJSONArray("related_books"));

        // Remaining issues are asked for only for a signed-in, non-guest user of a book with
        // packages.
        if (b.hasSubsPackage && GlobalVariables.currentUser != null && !GlobalVariables.isGuest) {
            JSONObject send = new JSONObject();
            try {
                send.put("token", token());
                send.put("subs_id", b.subsId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new BookDownloadStartTask("getMySubscriptionIssueLeft/" + b.subsId, "MyBook", "getMySubscriptionIssueLeft", send, this, false).execute(MYBOOK_URL);
        }
    }

    /** The small cover the store lists keep, fetched once when it is missing. */
    private void showCover() {
        // Cached path, e.g. book 42 gives storeThumbnailsDir + "small/42.jpgmeb".
        File file = new File(StoragePaths.storeThumbnailsDir + "small/" + bookId + ".jpgmeb");
        if (file.exists()) {
            coverImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else if (book != null && book.thumbnailPath != null && !book.thumbnailPath.equals("")
                && !book.thumbnailPath.equals("null")) {
            // The parent folder is created so the download can write the file that showCover later
            // reads.
            file.getParentFile().mkdirs();
            // The tag makes onApiResult call showCover again once the file from thumbnailPath +
            // "small.gif" is saved.
            new DownloadTask("downloadThumbnailByUrl/" + bookId, file.getAbsolutePath(), this)
                    .execute(new String[] {book.thumbnailPath + "small.gif"});
        }
    }

    private void showRelated(JSONArray related) {
        // Cleared first, so a repeated detail reply does not duplicate the related cells.
        relatedContainer.removeAllViews();
        int count = related == null ? 0 : related.length();
        // The heading is shown only when there is at least one related book.
        relatedTitle.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < count; i++) {
            JSONObject r = related.optJSONObject(i);
            TextView cell = new TextView(this);
            cell.setText(r.optString("book_name") + "\n" + r.optString("book_author"));
            cell.setPadding(8, 8, 8, 8);
            cell.setBackgroundResource(R.drawable.relatebookbg);
            // Each cell's listener keeps the related book's id and thumbnail path for opening its
            // page.
            cell.setOnClickListener(new BookDetailRelatedBookClickListener(this, r.optInt("book_id"), r.optString("book_thumbnail_path")));
            relatedContainer.addView(cell);
        }
    }

    /** Opens another book's page, as the store lists do. */
    void openBook(int otherBookId, String thumbnailPath) {
        // Starts a new page on top of this one, with the same extras the store lists pass.
        Intent intent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
        intent.putExtra("bookId", otherBookId);
        intent.putExtra("bookThumbnailPath", thumbnailPath);
        startActivityForResult(intent, 0);
    }

    private void addReviews(int page, JSONObject data) {
        if (data == null) {
            return;
        }
        // Page 1 replaces the list and later pages append to it, so a reload after a new review
        // starts clean.
        if (page == 1) {
            reviews.clear();
        }
        // The total comes with every page, and later pages overwrite it with the latest value.
        reviewCount = data.optInt("count");
        JSONArray rows = data.optJSONArray("reviews");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // The index restarts at 0 on each page, so it is a position within the page and not
            // within the whole list.
            AddressFormData review = new AddressFormData(i);
            review.setName(row.optString("user_name"));
            review.setNumber(row.optInt("rating"));
            // StoreReviewCellAdapter shows code in the comment view and title in the date view.
            review.setCode(row.optString("review_detail"));
            review.setTitle(row.optString("review_date"));
            reviews.add(review);
        }
        currentPage = page;
        reviewAdapter.notifyDataSetChanged();
        fitListHeight(commentList);
        // Example: count 23 with 20 rows listed after page 2 keeps the button; after page 3 all 23
        // rows are listed and it hides.
        loadMoreButton.setVisibility(reviews.size() < reviewCount ? View.VISIBLE : View.GONE);
    }

    /** The review list sits in the page's scroll view, so it is made as tall as its rows. */
    private static void fitListHeight(ListView list) {
        int height = 0;
        // Rows are measured at most as wide as the list is now and with no limit on height.
        int width = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            // Adds one divider per row, the last one included.
            height += row.getMeasuredHeight() + list.getDividerHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // A fixed height makes the list show all its rows inside the outer scroll view.
        params.height = height;
        list.setLayoutParams(params);
    }

    private void showPackages(JSONArray packageList) {
        // A missing list becomes empty, so the dialog shows only Cancel and addPackageToCart has a
        // valid array.
        packages = packageList == null ? new JSONArray() : packageList;
        String[] names = new String[packages.length()];
        for (int i = 0; i < names.length; i++) {
            JSONObject pack = packages.optJSONObject(i);
            // Row text example: 12 issues at 1200 baht gives "12 issues - 1,200 baht".
            names[i] = pack.optInt("subs_issue_num") + " issues - "
                    + new DecimalFormat("#,##0.##").format(pack.optDouble("subs_price_baht", 0.0d)) + " baht";
        }
        // The dialog lists the names in the order of packages, which addPackageToCart indexes.
        new AlertDialog.Builder(this).setTitle(book.subsName)
                .setItems(names, new BookDetailPackageDialogListener(this))
                .setNegativeButton("Cancel", null).show();
    }
}
