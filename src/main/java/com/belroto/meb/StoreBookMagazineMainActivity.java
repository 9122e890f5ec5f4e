/*
 * Store front screen that shows a page of magazines and a page of books under a rotating ad
 * banner, and from there handles buying, free books, subscriptions, login and logout. onCreate
 * starts the magazine, book and banner requests. Each request is a BookDownloadStartTask or
 * DownloadTask tagged with a key string, and replies are handled in onApiResult, which branches on
 * that key's prefix. Parsed items are appended to magazineItems and bookItems, padded with nulls
 * to pageSize, and turned into cell views stored at the same index in magazineRows and bookRows,
 * so a later thumbnail reply can find its cell by position. Subscription replies fill
 * subscriptionPackages, whose entry 0 is the single issue, before a chosen package is turned into
 * a cart item.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.view.FadeableBannerView;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.BannerItem;
import unnamed.BookItem;
import unnamed.SessionHelper;
import unnamed.StoragePaths;
import unnamed.DownloadTask;
import unnamed.BookItem2;
import unnamed.BookTouchListener;
import unnamed.PackageItemClickListener;
import unnamed.SubscriptionPackage;
import unnamed.SubscriptionPackageAdapter;

public class StoreBookMagazineMainActivity extends StoreMainActivity {

	/**
	 * The four section keys. The code below tests tabSection, read from the launching intent,
	 * against these same strings with contains(), so a section value such as "bestseller_x" counts
	 * as bestseller.
	 */
	public static final String[] TAB_KEYS = {
			"newentry",
			"recommend",
			"bestseller",
			"free",
	};

	/**
	 * Cells per section: 6 on phones, as three boxes of two, raised to 8 in onCreate on tablets
	 * for the extra last row. It caps how many rows of a reply are parsed and how many cells are
	 * built. Because the field is static, the tablet value stays in place for any later instance
	 * in the same process.
	 */
	private static int pageSize = 6;

	private Button magazineButton;
	private Button bookButton;
	/**
	 * Holder for the banner view. prepareBanner resizes it to the screen width, and the banner
	 * reply handlers make it visible once images arrive. It may be null if the layout lacks the
	 * banner id, which prepareBanner checks.
	 */
	private RelativeLayout bannerContainer;
	/**
	 * Spinner shown while banner images download. It is hidden once a banner view is ready or an
	 * error is reported.
	 */
	private ProgressBar bannerProgress;
	/**
	 * Magazine cell views in the same order as magazineItems, so index p of one matches index p of
	 * the other. updateCellThumbnail relies on this to find the cell for a book id.
	 */
	private ArrayList magazineRows;
	/**
	 * Book cell views in the same order as bookItems, with the same index pairing as magazineRows.
	 */
	private ArrayList bookRows;

	/**
	 * Version name of the installed package. It is filled at the end of onCreate and sent as
	 * app_ver by the login, free-book and subscription-detail requests.
	 */
	private String appVersion;

	/**
	 * Raw list of BookItem entries from the book cache reply, followed by null padding so every
	 * cell index up to pageSize-1 exists. A null entry renders as an empty cell.
	 */
	private ArrayList bookItems;
	private ArrayList magazineItems;

	/**
	 * Choices shown in the package dialog. Index 0 is the single issue built from the matching
	 * magazine; indices 1 to n come from the server's packages array in order.
	 */
	private SubscriptionPackage[] subscriptionPackages;
	/**
	 * Package dialog built by the latest successful subscription reply; each such reply creates a
	 * new one.
	 */
	private Dialog packageDialog;
	/**
	 * Package index recorded before the issue-left check. The getMySubscriptionIssueLeft reply
	 * passes it to onSubscriptionPackageSelected. It is -1 until setPendingBookIndex is called.
	 */
	int pendingBookIndex = -1;
	private String pendingTitle = null;
	private String pendingMessage = null;

	/**
	 * Builds one store cell from a BookItem. The tablet layout is 160 dp tall and the phone layout
	 * 110 dp; width 0 with weight 0.5 lets two cells share one row box. A null item yields a
	 * blank, non-clickable placeholder, so padded rows keep their widths. For a real item it fills
	 * in the texts, price, discount and rating, loads the cached thumbnail or shows a spinner, and
	 * wires the buy touch and the detail click.
	 */
	private LinearLayout createItemView(final BookItem message, boolean isMagazine)
	{
		LinearLayout bookView;

		LayoutInflater inflater;
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if( GlobalVariables.isTablet(getBaseContext())) {
			bookView = (LinearLayout) inflater.inflate(R.layout.book_item_tablet, null, false);
			bookView.setLayoutParams( new LinearLayout.LayoutParams(0, dpToPixels(160), 0.5f) );
		}
		else {
			bookView = (LinearLayout) inflater.inflate(R.layout.book_item, null, false);
			bookView.setLayoutParams( new LinearLayout.LayoutParams(0, dpToPixels(110), 0.5f) );
		}
		TextView priceText = (TextView) bookView.findViewById(R.id.book_price_text);
		ImageView buyButton = (ImageView) bookView.findViewById(R.id.book_buy_button);
		TextView titleText = (TextView) bookView.findViewById(R.id.book_title);
		TextView authorText = (TextView) bookView.findViewById(R.id.book_author);
		TextView publisherText = (TextView) bookView.findViewById(R.id.book_publisher);
		RatingBar ratingBar = (RatingBar) bookView.findViewById(R.id.book_rating_bar);
		TextView percentDiscount = (TextView) bookView.findViewById(R.id.book_percent_discount);
		ImageView bookImageView = (ImageView) bookView.findViewById(R.id.book_image_view);
		ProgressBar progressView = (ProgressBar) bookView.findViewById(R.id.book_image_indicator);

		if( message != null )
		{
			titleText.setText(message.bookName);

			// Only one of the two layouts has a publisher field. Without it, the author field
			// shows the publisher for magazines and the author for books.
			if( publisherText != null )
			{
				publisherText.setText(message.publisher);
				authorText.setText(message.author);
			}
			else
			{
				if( isMagazine )
					authorText.setText(message.publisher);
				else
					authorText.setText(message.author);
			}

			double coverPrice = message.coverPrice;
			double bahtPrice = message.bahtPrice;

			double percentSaving;

			// Saving as a percentage of the cover price. For example, cover 200 and baht price 150
			// give (200-150)*100/200 = 25, shown as "Save 25%". A baht price above the cover price
			// goes negative and is clamped to 0, and a zero cover price is set to 100 so nothing
			// is divided by zero.
			if( coverPrice == 0.0 )
				percentSaving = 100.0;
			else
				percentSaving = (coverPrice - bahtPrice)*100.0/coverPrice;

			if( percentSaving < 0.0 )
				percentSaving = 0.0;

			if( coverPrice == 0.0 )
				percentSaving = 100.0;

			DecimalFormat df = new DecimalFormat("0");
			percentDiscount.setText("Save " + df.format(percentSaving) + "%");

			// The discount label is cleared when there is no saving or no cover price, so the 100
			// assigned for a zero cover price is never displayed.
			if( percentSaving == 0.0 || coverPrice == 0.0 )
				percentDiscount.setText("");

			df = new DecimalFormat("0");
			// Magazine cells skip the baht price. "FREE" below is written for both kinds whenever
			// the baht price is zero.
			if(!isMagazine)
				priceText.setText("" + df.format(bahtPrice) + " Bht");

			if( bahtPrice == 0.0 )
				priceText.setText("FREE");

			ratingBar.setRating((float) message.rating);

			// Thumbnails are cached as storeThumbnailsDir + "small/" + bookId + ".jpgmeb". The
			// download code in onApiResult writes to the same path, so the two names must stay in
			// step.
			String thumbnailStr =
					StoragePaths.storeThumbnailsDir +
							"small/" +
							message.bookId + ".jpgmeb";

			File thumbnailFile = new File(thumbnailStr);
			loadThumbnail(thumbnailFile, bookImageView, progressView);

			// Books already on the shelf show "Bought" in the bought color with the shelf icon,
			// and get no buy listener. Magazines skip this check and always get the listener.
			if( GlobalVariables.isAlreadyInShelf(message.bookId) && !isMagazine )
			{
				priceText.setText("Bought");

				priceText.setTextColor(getResources().getColor(R.color.bought_text));
				buyButton.setImageDrawable(getResources().getDrawable(R.drawable.bought_shelf_icon));
			}
			else
			{
				// One BookTouchListener instance serves both the price text and the buy icon, so a
				// touch on either one reaches the same handler.
				BookTouchListener listenerObject = new BookTouchListener(this, buyButton, message);
				priceText.setOnTouchListener(listenerObject);
				buyButton.setOnTouchListener(listenerObject);
			}

			// Tapping the rest of the cell opens the detail screen, passing the book id and the
			// cached thumbnail path.
			bookView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openBookDetail(message.bookId,
							StoragePaths.storeThumbnailsDir + "small/" + message.bookId + ".jpgmeb");
				}
			});

		}
		else
		{
			// Placeholder cell for null padding. Every child is hidden and clicks are turned off,
			// but the view still takes up its half of the row.
			priceText.setVisibility(View.INVISIBLE);
			buyButton.setVisibility(View.INVISIBLE);
			titleText.setVisibility(View.INVISIBLE);
			authorText.setVisibility(View.INVISIBLE);
			ratingBar.setVisibility(View.INVISIBLE);
			percentDiscount.setVisibility(View.INVISIBLE);
			bookImageView.setVisibility(View.INVISIBLE);
			progressView.setVisibility(View.INVISIBLE);

			bookView.setClickable(false);
		}

		return bookView;
	}

	/**
	 * Opens the cart screen with request code 0 only when the global cart has items. Otherwise it
	 * shows a bilingual alert asking the user to add a book before checking out.
	 */
	private void openCheckOut() {
		if (GlobalVariables.cart.items.size() <= 0) {
			showAlertMessage("No book in cart, please add book to cart button before check out \n \n \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e01\u0e48\u0e2d\u0e19 Check Out");
		} else {
			startActivityForResult(new Intent(getApplicationContext(), MyCartActivity.class), 0);
		}
	}

	/**
	 * Static setter that records a package index on the given instance, for use when the
	 * issue-left reply arrives.
	 */
	public static void setPendingBookIndex(StoreBookMagazineMainActivity me, int index) {
		me.pendingBookIndex = index;
	}

	/**
	 * Shows a cached thumbnail and sizes its ImageView, or shows the spinner when the file is
	 * missing. It runs when a cell is built and again from updateCellThumbnail after a download
	 * finishes, so it must also work on a cell that is already laid out.
	 */
	private void loadThumbnail(File thumbnailFile, ImageView bookImageView, ProgressBar progressView)
	{
		if( thumbnailFile.exists() )
		{
			progressView.setVisibility(View.INVISIBLE);
			bookImageView.setVisibility(View.VISIBLE);

			//display image
			bookImageView.setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()));

			int imageHeight = bookImageView.getDrawable().getIntrinsicHeight();
			int imageWidth = bookImageView.getDrawable().getIntrinsicWidth();

			// The target box is 70x84 dp on phones and 130x130 dp on tablets, converted to pixels.
			int imageLimitWidth = (int) GlobalVariables.dpToPx(70f, this);
			int imageLimitHeight = (int) GlobalVariables.dpToPx(84f, this);

			//if it is tablet, use the bigger limit
			if( GlobalVariables.isTablet(this) ) {
				imageLimitWidth = (int) GlobalVariables.dpToPx(130f, this);
				imageLimitHeight = (int) GlobalVariables.dpToPx(130f, this);
			}

			//fit the image into the limit, keeping its ratio (integer ratios)
			if( imageHeight != 0 && imageLimitHeight != 0 && imageWidth != 0 ) {
				// Compares integer aspect ratios and scales the other side to fit. Example with
				// limits 140x168 px: a 100x150 image gives 100/150 = 0 and 140/168 = 0, so the
				// else branch sets width = 100*168/150 = 112 while the height stays 168.
				if( imageWidth / imageHeight > imageLimitWidth / imageLimitHeight )
					imageLimitHeight = imageHeight * imageLimitWidth / imageWidth;
				else
					imageLimitWidth = imageWidth * imageLimitHeight / imageHeight;
			} else {
				// When the drawable reports a zero width or height, or the height limit rounds to
				// zero, a fixed 80x96 px box is used instead.
				imageLimitHeight = 96;
				imageLimitWidth = 80;
			}

			//set imageView size
			bookImageView.getLayoutParams().height = imageLimitHeight;
			bookImageView.getLayoutParams().width = imageLimitWidth;
		}
		else
		{
			//set image invisible, progress visible
			bookImageView.setVisibility(View.INVISIBLE);
			// With no file yet, the spinner stays until a downloadThumbnailByUrl reply calls
			// updateCellThumbnail for this book.
			progressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false and shows a not-supported dialog for a book whose file is not released
	 * (hasStruct false) and whose type is not meb, mpub or the literal string "null". Released
	 * books and those three types return true.
	 */
	public static boolean isBookSupported(StoreBookMagazineMainActivity me, BookItem book) {
		boolean isReleased = book.hasStruct;
		String fileType = book.fileType;
		boolean supported;
		if (!isReleased && !"meb".contentEquals(fileType) && !"mpub".contentEquals(fileType)
				&& !"null".contentEquals(fileType) && fileType != "") {
			me.showDialog("Book currently not support",
					"\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
			supported = false;
		} else {
			supported = true;
		}
		return supported;
	}

	/**
	 * Static accessors that expose this instance's add-to-cart dialog, package array and package
	 * dialog to any code holding a reference to it.
	 */
	public static void addToCart(StoreBookMagazineMainActivity me, BookItem book) {
		me.showAddToCartDialog(book);
	}

	public static SubscriptionPackage[] getSubscriptionPackages(StoreBookMagazineMainActivity me) {
		return me.subscriptionPackages;
	}

	public static Dialog getPackageDialog(StoreBookMagazineMainActivity me) {
		return me.packageDialog;
	}

	/**
	 * Adds the item to the global cart and reports the result in a dialog built on the parent
	 * activity, with Keep Shopping and Check Out buttons; Check Out runs openCheckOut. A false
	 * result from cart.addItem shows the fail title instead of the success title. A null item is
	 * only logged.
	 */
	private void showAddToCartDialog(BookItem bookItem)
	{
		if (bookItem == null) {
			GlobalVariables.logInfo();
		} else if (!bookItem.hasStruct && bookItem.hasStruct) {
			showDialog("Book currently not support",
					"\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
		} else {
			boolean addBookSuccess = GlobalVariables.cart.addItem(bookItem);

			//alert dialog box
			AlertDialog.Builder alertBox = new AlertDialog.Builder(getParent());
			alertBox.setIcon(R.drawable.askb_icon);

			alertBox.setNegativeButton("Keep Shopping", null);
			alertBox.setPositiveButton("Check Out", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					openCheckOut();
				}
			});

			if( addBookSuccess )
			{
				alertBox.setTitle("Success add book to cart");
				alertBox.setMessage("\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27");
			}
			else
			{
				alertBox.setTitle("Add book to cart fail");
				alertBox.setMessage("\u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
			}

			alertBox.show();
		}
	}

	/**
	 * Two-button dialog whose Go to Shelf button opens the main tab screen through openMainTab.
	 * The free-book success reply uses it.
	 */
	private void showGoToShelfDialog(String title, String message)
	{
		//alert dialog box
		AlertDialog.Builder alertBox = new AlertDialog.Builder(getParent());

		alertBox.setTitle(title);
		alertBox.setIcon(R.drawable.askb_icon);
		alertBox.setMessage(message);

		alertBox.setNegativeButton("Keep Shopping", null);
		alertBox.setPositiveButton("Go to Shelf", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openMainTab();
			}
		});

		alertBox.show();
	}

	/**
	 * Called when a thumbnail download for bookId finishes. It scans the first pageSize magazines,
	 * then the books, and reloads the image of the first cell whose item has that id, relying on
	 * rows and items sharing indices. Null padding entries are skipped, and an id found in neither
	 * list changes nothing.
	 */
	private void updateCellThumbnail(int bookId)
	{
		String updateText = "updateCellThumbnail bookId " + bookId;
		GlobalVariables.logDebug();
		for(int p = 0 ; p < pageSize
				&& p < magazineItems.size(); p++)
		{
			BookItem book = (BookItem) magazineItems.get(p);

			//the lists are padded with empty cells
			if( book != null && book.bookId == bookId ) {

				String magazineText = "\t\t\tMagazine updateCellThumbnail bookId " + bookId;
				GlobalVariables.logInfo();

				LinearLayout innerBookView = (LinearLayout) magazineRows.get(p);

				ImageView bookImageView = (ImageView) innerBookView.findViewById(R.id.book_image_view);
				ProgressBar progressView = (ProgressBar) innerBookView.findViewById(R.id.book_image_indicator);

				String thumbnailStr =
						StoragePaths.storeThumbnailsDir +
								"small/" +
								book.bookId + ".jpgmeb";

				File thumbnailFile = new File(thumbnailStr);
				loadThumbnail(thumbnailFile, bookImageView, progressView);

				return;
			}
		}
		for(int p = 0 ; p < pageSize
				&& p < bookItems.size(); p++)
		{
			BookItem book = (BookItem) bookItems.get(p);

			if( book != null && book.bookId == bookId ) {

				String bookText = "\t\t\tBook updateCellThumbnail bookId " + bookId;
				GlobalVariables.logInfo();

				LinearLayout innerBookView = (LinearLayout) bookRows.get(p);

				ImageView bookImageView = (ImageView) innerBookView.findViewById(R.id.book_image_view);
				ProgressBar progressView = (ProgressBar) innerBookView.findViewById(R.id.book_image_indicator);

				String thumbnailStr =
						StoragePaths.storeThumbnailsDir +
								"small/" +
								book.bookId + ".jpgmeb";

				File thumbnailFile = new File(thumbnailStr);
				loadThumbnail(thumbnailFile, bookImageView, progressView);

				return;
			}
		}
	}

	/**
	 * Turns the chosen package into a subscription BookItem and offers it for the cart. Name stem,
	 * author, publisher, thumbnail, category and ids come from the book held by entry 0, while the
	 * issue count, prices and package id come from entry index. For example, index 2 with
	 * issueCount 12 yields subsName + " 12 " + the suffix. A null array, or an index at or past
	 * its length, does nothing.
	 */
	final void onSubscriptionPackageSelected(int index) {
		GlobalVariables.logDebug();
		if (subscriptionPackages != null && index < subscriptionPackages.length) {

			BookItem packageItem = new BookItem(subscriptionPackages[0].book.bookId);
			packageItem.bookName = subscriptionPackages[0].book.subsName + " " + subscriptionPackages[index].issueCount + " " +
					"\u0e09\u0e1a\u0e31\u0e1a";
			packageItem.author = subscriptionPackages[0].book.author;
			packageItem.publisher = subscriptionPackages[0].book.publisher;
			packageItem.thumbnailPath = subscriptionPackages[0].book.thumbnailPath;
			packageItem.articleCode = subscriptionPackages[0].book.articleCode;
			packageItem.categoryName = subscriptionPackages[0].book.categoryName;
			packageItem.subsId = subscriptionPackages[0].book.subsId;
			packageItem.rating = subscriptionPackages[0].book.rating;
			packageItem.coverPrice = subscriptionPackages[index].fullPrice;
			packageItem.bahtPrice = subscriptionPackages[index].bahtPrice;
			packageItem.dollarPrice = subscriptionPackages[index].dollarPrice;
			packageItem.isMagazine = true;
			packageItem.isSubscription = true;
			packageItem.subsPackageId = subscriptionPackages[index].packageId;

			if( "NIP".equals("ASK") )
				packageItem.packageArticleCode = subscriptionPackages[index].articleCode;

			showAddToCartDialog(packageItem);
		}
	}

	/**
	 * Converts dp to pixels using the default display's density. For example, 110 dp at 320 dpi
	 * gives 320*110/160 = 220 px; integer division truncates.
	 */
	private int dpToPixels(int dip) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi * dip / 160;
	}

	/**
	 * Pads magazineItems to pageSize and flags the real entries as magazines, then creates cells
	 * in a fixed order. Cells 0-1 go into the current-tab box, 2-3 into the recommend box, 4-5
	 * into the top box, and on tablets 6-7 into the last row. Each cell is appended to
	 * magazineRows in that same order, and cells 2, 3, 6 and 7 get the right-side line background.
	 */
	private void createMagazineRows()
	{
		GlobalVariables.logInfo();

		magazineRows = new ArrayList<>();

		// Indices below the current size hold real items. Any missing index up to pageSize-1 is
		// filled with null, so the get() calls below stay in range.
		for( int p = 0 ; p < pageSize ; p++ )
		{
			if( p < magazineItems.size() )
				((BookItem)magazineItems.get(p)).isMagazine = true;
			else
				magazineItems.add(null);
		}

		LinearLayout magazineBox;
		LinearLayout bookView;

		magazineBox = (LinearLayout)findViewById(R.id.magazine_current_tab);

		bookView = createItemView( (BookItem)magazineItems.get(0), true);
		magazineBox.addView( bookView );
		magazineRows.add( bookView );

		bookView = createItemView( (BookItem)magazineItems.get(1), true);
		magazineBox.addView( bookView );
		magazineRows.add( bookView );

		magazineBox = (LinearLayout)findViewById(R.id.magazine_totalRecommend);

		bookView = createItemView( (BookItem)magazineItems.get(2), true);
		magazineBox.addView( bookView );
		magazineRows.add( bookView );

		//put line on side of bookView
		View bookCellLayout = bookView.findViewById(R.id.book_cell_layout);
		bookCellLayout.setBackgroundResource(R.drawable.capture_line_right);

		bookView = createItemView( (BookItem)magazineItems.get(3), true);
		magazineBox.addView( bookView );
		magazineRows.add( bookView );

		bookCellLayout = bookView.findViewById(R.id.book_cell_layout);
		bookCellLayout.setBackgroundResource(R.drawable.capture_line_right);

		magazineBox = (LinearLayout)findViewById(R.id.magazine_totalTop);

		bookView = createItemView( (BookItem)magazineItems.get(4), true);
		magazineBox.addView(bookView);
		magazineRows.add( bookView );

		bookView = createItemView( (BookItem)magazineItems.get(5), true);
		magazineBox.addView(bookView);
		magazineRows.add( bookView );

		if( GlobalVariables.isTablet( getBaseContext() ) )
		{
			magazineBox = (LinearLayout)findViewById(R.id.tablet_magazine_last_row);

			bookView = createItemView( (BookItem)magazineItems.get(6), true);
			magazineBox.addView( bookView );
			magazineRows.add( bookView );

			bookCellLayout = bookView.findViewById(R.id.book_cell_layout);
			bookCellLayout.setBackgroundResource(R.drawable.capture_line_right);

			bookView = createItemView( (BookItem)magazineItems.get(7), true);
			magazineBox.addView( bookView );
			magazineRows.add( bookView );

			bookCellLayout = bookView.findViewById(R.id.book_cell_layout);
			bookCellLayout.setBackgroundResource(R.drawable.capture_line_right);
		}
	}

	/**
	 * Builds the book cells into the same three boxes, plus the tablet last row, and records them
	 * in bookRows in index order. The cells that get the right-side line differ by device: 0, 1, 4
	 * and 5 on phones, and 2, 3, 6 and 7 on tablets.
	 */
	private void createBookRows()
	{
		GlobalVariables.logInfo();

		bookRows = new ArrayList<>();

		// The loop starts at size-1, so it appends pageSize - size + 1 nulls. With 3 books and
		// pageSize 6 it runs for p = 2 to 5, and the list grows to 7 entries, which covers indices
		// 0 to 5.
		for( int p = bookItems.size()-1 ; p < pageSize ; p++ )
		{
			bookItems.add(null);
		}

		LinearLayout bookBox = (LinearLayout)findViewById(R.id.book_current_tab);
		LinearLayout bookView = createItemView((BookItem) bookItems.get(0), false);
		bookBox.addView( bookView );
		bookRows.add( bookView );
		if( !GlobalVariables.isTablet( getBaseContext() ) )
		{
			View linearLayout1 = bookView.findViewById(R.id.book_cell_layout);
			linearLayout1.setBackgroundResource(R.drawable.capture_line_right);
		}

		bookView = createItemView( (BookItem)bookItems.get(1), false);
		bookBox.addView( bookView );
		bookRows.add(bookView);
		if( !GlobalVariables.isTablet( getBaseContext() ) )
		{
			View linearLayout1 = bookView.findViewById(R.id.book_cell_layout);
			linearLayout1.setBackgroundResource(R.drawable.capture_line_right);
		}

		bookBox = (LinearLayout)findViewById(R.id.book_totalRecommend);
		bookView = createItemView((BookItem) bookItems.get(2), false);
		bookBox.addView(bookView);
		bookRows.add( bookView );
		if( GlobalVariables.isTablet( getBaseContext() ) )
		{
			View linearLayout1 = bookView.findViewById(R.id.book_cell_layout);
			linearLayout1.setBackgroundResource(R.drawable.capture_line_right);
		}

		bookView = createItemView((BookItem) bookItems.get(3), false);
		bookBox.addView( bookView );
		bookRows.add( bookView );
		if( GlobalVariables.isTablet( getBaseContext() ) )
		{
			View linearLayout1 = bookView.findViewById(R.id.book_cell_layout);
			linearLayout1.setBackgroundResource(R.drawable.capture_line_right);
		}

		bookBox = (LinearLayout)findViewById(R.id.book_totalTop);
		bookView = createItemView( (BookItem)bookItems.get(4), false);
		bookBox.addView( bookView );
		bookRows.add( bookView );
		if( !GlobalVariables.isTablet( getBaseContext() ) )
		{
			View linearLayout1 = bookView.findViewById(R.id.book_cell_layout);
			linearLayout1.setBackgroundResource(R.drawable.capture_line_right);
		}

		bookView = createItemView( (BookItem)bookItems.get(5), false);
		bookBox.addView( bookView );
		bookRows.add( bookView);
		if( !GlobalVariables.isTablet( getBaseContext() ) )
		{
			View linearLayout1 = bookView.findViewById(R.id.book_cell_layout);
			linearLayout1.setBackgroundResource(R.drawable.capture_line_right);
		}

		//last row
		if( GlobalVariables.isTablet( getBaseContext() ) )
		{
			bookBox = (LinearLayout)findViewById(R.id.tablet_book_last_row);

			bookView = createItemView( (BookItem)bookItems.get(6), false);
			bookBox.addView( bookView );
			bookRows.add(bookView);
			View linearLayout1 = bookView.findViewById(R.id.book_cell_layout);
			linearLayout1.setBackgroundResource(R.drawable.capture_line_right);

			bookView = createItemView((BookItem) bookItems.get(7), false);
			bookBox.addView( bookView );
			bookRows.add(bookView);
			linearLayout1 = bookView.findViewById(R.id.book_cell_layout);
			linearLayout1.setBackgroundResource(R.drawable.capture_line_right);
		}
	}

	/**
	 * Creates the banner view on first use and sizes it to the full display width, with the height
	 * scaled by FadeableBannerView's base aspect ratio. It gives the container the same size, then
	 * moves the view into the container. The view is first detached from any earlier parent,
	 * because a view can have only one parent. Does nothing when there is no container.
	 */
	private void prepareBanner()
	{
		if( bannerContainer != null )
		{
			if( bannerView == null )
			{
				bannerView = new FadeableBannerView(this);
			}

			String sizeText = "----prepareBanner getBannerView().height " + bannerView.bannerHeight
					+ ", getBannerView().width " + bannerView.bannerWidth;
			GlobalVariables.logInfo();

			int bannerWidth =
					getWindowManager().getDefaultDisplay().getWidth();

			// The height keeps the base aspect ratio. For example, a 640x200 base on a 1080-wide
			// display gives 200*1080/640 = 337 px with integer division.
			int bannerHeight = FadeableBannerView.getBaseHeight() * bannerWidth / FadeableBannerView.getBaseWidth();

			String bannerSizeText = "bannerWidth " + bannerWidth + ", bannerHeight " + bannerHeight;
			GlobalVariables.logInfo();

			bannerView.setBackgroundColor(getResources().getColor(R.color.common_background) );

			bannerView.setLayoutParams(new ViewGroup.LayoutParams(bannerWidth, bannerHeight));

			// An empty click listener makes the banner clickable while doing nothing on a tap.
			bannerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			bannerContainer.getLayoutParams().width = bannerWidth;
			bannerContainer.getLayoutParams().height = bannerHeight;

			bannerContainer.setBackgroundColor(getResources().getColor(R.color.common_background) );

			if( bannerView.getParent() != null )
				((ViewGroup)bannerView.getParent()).removeView(bannerView);
			bannerContainer.addView(bannerView);
		}
	}

	/**
	 * Requests the book list for this section; without a network it only shows an alert. Otherwise
	 * it builds a userGetCacheBooks request with the user token, a pageCache key type, an Option
	 * object, page_no fixed at 1, the app id and platform AND. It shows a modal progress dialog on
	 * the first page and sends the request; the reply reaches onApiResult under a key starting
	 * with "userGetCacheBooks_".
	 */
	@Override
	public final void loadNextPage() {
		if (!isNetworkAvailable())
		{
			if ("NIP".equals("ASK"))
				showAlertMessage("Internet connection appears to be offline \n" +
						"\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
		} else {
			int pageWished = currentPage;
			// && binds before ||. The request therefore goes out when nothing is loading and the
			// page is below the page count, or whenever totalPages is zero or negative, even while
			// a load is in progress.
			if (!isLoading && pageWished < totalPages || totalPages <= 0) {
				lastRequestedPage = pageWished;

				JSONObject jsonObjSend = new JSONObject();
				String keyType = null;

				try {
					JSONObject option = new JSONObject();

					if( "NIP".equals("ASK") )
					{
						keyType = tabSection;
						option.put("value", "all");

						if( tabSection.contains("newentry") )
						{
							GlobalVariables.logDebug();
							keyType = "newentry";
							option.put("condition", "all");
						}
						else if( tabSection.contains("recommend") )
						{
							GlobalVariables.logDebug();
							keyType = "recommend";
							option.put("condition", "all");
						}
						else if( tabSection.contains("free") )
						{
							GlobalVariables.logDebug();
							keyType = "bestseller";
							option.put("condition", "free");
						}
						else if( tabSection.contains("bestseller") )
						{
							GlobalVariables.logDebug();
							keyType = "bestseller";
							option.put("condition", "paid");
						}
						else
						{
							String sectionText = "\t\t\tNIP connectToUserGetCacheBooks " + tabSection;
							GlobalVariables.logDebug();
						}
					}
					else
					{
						keyType = null;
					}

					jsonObjSend.put("token", GlobalVariables.currentUser.token);
					jsonObjSend.put("pageCache", keyType);
					jsonObjSend.put("Option", option);
					jsonObjSend.put("page_no", 1);
					jsonObjSend.put("app_id", "YOUR_APP_ID");
					jsonObjSend.put("app_platform", "AND");

					jsonObjSend.toString(5);
					GlobalVariables.logDebug();

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only the first page shows the modal progress dialog, and only when none is
				// showing. The isShowing check keeps one that loadMagazines already opened from
				// being replaced, and later pages just set isLoading.
				if (currentPage == 0) {

					isLoading = true;

					if (loadingDialog == null || !loadingDialog.isShowing())
						loadingDialog = ProgressDialog.show(getParent(), "Connect to Server", "Loading ... Please wait", true, false);

				} else {
					isLoading = true;
				}

				// The request key is "userGetCacheBooks_/" + keyType + "1". With a null keyType,
				// string concatenation gives "userGetCacheBooks_/null1". onApiResult only checks
				// the prefix.
				new BookDownloadStartTask(
						"userGetCacheBooks_/" + keyType + "1",
						"Store",
						"userGetCacheBooks",
						jsonObjSend, this, false    )
						.execute("https://www.bookstore.example/private/store/api/released/index.php");
			}
		}
	}

	/**
	 * Asks the server how many issues remain on an existing subscription. The reply, keyed
	 * "getMySubscriptionIssueLeft/" + subsId, is handled in onApiResult, which then continues with
	 * the package stored in pendingBookIndex. No progress dialog is opened here, though the reply
	 * handler dismisses one if it is showing.
	 */
	public final void checkSubscriptionIssueLeft(int subsId) {
		JSONObject jsonObjSend = new JSONObject();

		String token = GlobalVariables.currentUser.token;

		try {
			jsonObjSend.put("token", token);
			jsonObjSend.put("subs_id", subsId);

			String requestText = "jsonObj for getMySubscriptionIssueLeft = " + jsonObjSend.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		new BookDownloadStartTask (
				"getMySubscriptionIssueLeft/"
						+ subsId,
				"MyBook",
				"getMySubscriptionIssueLeft",
				jsonObjSend, this, false    )
				.execute("https://www.bookstore.example/private/store/api/released/index.php");
	}

	/**
	 * Opens the store detail screen for a non-negative book id, passing the id and the cached
	 * thumbnail path as extras. Offline it only shows an alert, and negative ids are ignored.
	 */
	public final void openBookDetail(int bookId, String thumbnailPath) {
		if (!isNetworkAvailable()) {
			if ("NIP".equals("ASK"))
				showAlertMessage("Internet connection appears to be offline \n" +
						"\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
		} else if (bookId >= 0) {
			Intent intent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookThumbnailPath", thumbnailPath);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Requests the subscription packages for a magazine under the key "getSubscriptionDetailsApp/"
	 * + bookId. The body carries subs_id while the key carries the book id; onApiResult parses
	 * that id back out of the key to find the magazine in magazineItems. Sets isLoading and shows
	 * the progress dialog until the reply is handled.
	 */
	public final void loadSubscriptionDetails(BookItem item) {

		JSONObject jsonObjSend = new JSONObject();

		try {
			jsonObjSend.put("subs_id", item.subsId);
			jsonObjSend.put("app_id", "YOUR_APP_ID");
			jsonObjSend.put("app_platform", "AND");
			jsonObjSend.put("app_ver", appVersion);

			String requestText = "jsonObj for getSubscriptionDetailsApp = " + jsonObjSend.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		isLoading = true;
		if (loadingDialog == null || !loadingDialog.isShowing())
			loadingDialog = ProgressDialog.show(getParent(), "Connect to Server", "Loading ... Please wait", true, false);

		new BookDownloadStartTask (
				"getSubscriptionDetailsApp/"
						+ item.bookId ,
				"Store",
				"getSubscriptionDetailsApp",
				jsonObjSend, this, false    )
				.execute("https://www.bookstore.example/private/store/api/released/index.php");
	}

	/**
	 * Single callback for network replies, branching on the request key. It first parses result
	 * into jsonObjRecv and reads the status message and success flag; a body that is not JSON
	 * leaves jsonObjRecv null and message empty. A null or empty result shows an offline error for
	 * cache and banner keys and returns. Thumbnail, banner, logout, login and user-info keys are
	 * handled whether or not the JSON parsed, the other store keys only when it did, and unknown
	 * keys go to the superclass.
	 */
	@Override
	public final void onApiResult(String key, String result) {
		Boolean success = false;
		Boolean hasError = false;

		String message;
		JSONObject jsonObjRecv;
		if (result != null && result != "") {
			message = "";
			jsonObjRecv = null;
			try {
				jsonObjRecv = new JSONObject(result);
				String receivedText = "jsonObjRecv = " + jsonObjRecv.toString();

				JSONObject status = jsonObjRecv.getJSONObject("status");

				if(status == null) {
					String section;

					if( tabSection.contains("newentry") ) {
						GlobalVariables.logDebug();
						section = "New Entry";
					} else if( tabSection.contains("recommend") ) {
						GlobalVariables.logDebug();
						section = "Recommend";
					} else if( tabSection.contains("free") ) {
						GlobalVariables.logDebug();
						section = "Free";
					} else if( tabSection.contains("bestseller") ) {
						GlobalVariables.logDebug();
						section = "Best Seller";
					} else {
						section = "";
					}

					if (key.startsWith("userGetCacheMagazine_")) {
						TextView errorText = (TextView)findViewById(R.id.no_magazine);
						errorText.setText(
								"No internet connection. Cannot load "
										+ section
										+ " magazine store."
						);
						LinearLayout magazineLayout = (LinearLayout)findViewById(R.id.magazine_different_cover);
						magazineLayout.setVisibility(View.GONE);
						showAlertMessage("No internet connection. Cannot load website.");
						errorText.setVisibility(View.VISIBLE);
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();
						return;
					}
					if (key.startsWith("userGetCacheBooks_")) {
						TextView errorText = (TextView)findViewById(R.id.no_book);
						errorText.setText(
								"No internet connection. Cannot load "
										+ section
										+ " book store."
						);
						LinearLayout bookLayout = (LinearLayout)findViewById(R.id.book_different_cover);
						bookLayout.setVisibility(View.GONE);
						showAlertMessage("No internet connection. Cannot load website.");
						errorText.setVisibility(View.VISIBLE);
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();
						return;
					}
					if (key.startsWith("getAdBanner/")) {
						TextView errorText = (TextView)findViewById(R.id.no_banner);
						bannerProgress.setVisibility(View.INVISIBLE);
						showAlertMessage("No internet connection. Cannot load website.");
						errorText.setVisibility(View.VISIBLE);
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();
						return;
					}
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.dismiss();
				}

				// success and message come from the status object. A missing key or a body that is
				// not JSON throws, which sets hasError and leaves success false.
				message = status.getString("message");

				success = (Boolean) status.get("success");
				String successText = "success = " + success;
				String messageText = "message = " + message;
				String resultText = "Default case of result" + jsonObjRecv.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				hasError = true;
			}
		} else //not JSON result, or result == null
		{
			// Null or empty result: the section label is taken from the first substring that
			// matches, in the order newentry, recommend, free, bestseller. A tabSection of
			// "bestseller_free" therefore yields "Free".
			String section;

			if( tabSection.contains("newentry") ) {
				section = "New Entry";
			} else if( tabSection.contains("recommend") ) {
				section = "Recommend";
			} else if( tabSection.contains("free") ) {
				section = "Free";
			} else if( tabSection.contains("bestseller") ) {
				section = "Best Seller";
			} else {
				section = "";
			}

			if (key.startsWith("userGetCacheMagazine_")) {
				TextView errorText = (TextView)findViewById(R.id.no_magazine);
				errorText.setText(
						"No internet connection. Cannot load "
								+ section + " magazine store."
				);
				LinearLayout magazineLayout = (LinearLayout)findViewById(R.id.magazine_different_cover);
				magazineLayout.setVisibility(View.GONE);
				showAlertMessage("No internet connection. Cannot load website.");
				errorText.setVisibility(View.VISIBLE);
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				return;
			}
			// A failed book list hides the covers box and shows the no_book text with the section
			// name, for example "No internet connection. Cannot load Free book store.". It then
			// dismisses the progress dialog and returns. Thumbnail and other keys do not return
			// here and continue below with an empty message.
			if (key.startsWith("userGetCacheBooks_")) {
				TextView errorText = (TextView)findViewById(R.id.no_book);
				errorText.setText(
						"No internet connection. Cannot load "
								+ section
								+ " book store."
				);
				LinearLayout bookLayout = (LinearLayout)findViewById(R.id.book_different_cover);
				bookLayout.setVisibility(View.GONE);
				showAlertMessage("No internet connection. Cannot load website.");
				errorText.setVisibility(View.VISIBLE);
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				return;
			}
			// A failed banner request hides the banner spinner and shows the no_banner text.
			if (key.startsWith("getAdBanner/")) {
				TextView errorText = (TextView)findViewById(R.id.no_banner);
				bannerProgress.setVisibility(View.INVISIBLE);
				showAlertMessage("No internet connection. Cannot load website.");
				errorText.setVisibility(View.VISIBLE);
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				return;
			}

			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
			message = "";
			jsonObjRecv = null;
		}

		// Thumbnail download finished. The key is "downloadThumbnailByUrl/" + bookId, so ".../42"
		// splits into the prefix and "42". The body is not inspected; loadThumbnail checks whether
		// the file now exists. idTable holds two tokens, so the key must contain exactly one
		// slash.
		if(key.contains("downloadThumbnailByUrl") ) {

			String responseText = "receieve response for thumbnail request" + result;

			StringTokenizer idStringTokenizer = new StringTokenizer(key, "/");
			String [] idTable = new String[2];
			int i = 0;
			while( idStringTokenizer.hasMoreElements() )
			{
				idTable[i] = idStringTokenizer.nextToken();
				i++;
			}
			String bookIdStr = idTable[1];

			String bookIdText = "thumbnail bookId = " + bookIdStr;

			updateCellThumbnail(Integer.parseInt(bookIdStr));
			return;
		}

		// Banner list reply. "count" items are read from the "object" array into a fresh
		// bannerList. When count is nonzero, loadBanners starts the image downloads. Until a
		// banner view exists, the container gets a fixed 700x200 px placeholder with the spinner;
		// otherwise the existing view is resized and its fading restarted.
		if (key.startsWith("getAdBanner/") ) {
			String responseText = "receieve response for get Ad Banner request:" + result;

			int totalAdBookcase = 0;

			try {
				totalAdBookcase = jsonObjRecv.getInt("count");
				JSONArray jarray = jsonObjRecv.getJSONArray("object");

				if(jarray == null) {
					showAlertMessage("No internet connection. Cannot load website.");
					if( loadingDialog != null && loadingDialog.isShowing() )
						loadingDialog.dismiss();
					return;
				}

				bannerList = new ArrayList<>(); //clear bannerList to update new one
				// Iterates count times, reading item i from the array. If the array has fewer
				// entries, the resulting JSONException ends the loop and keeps the banners added
				// so far.
				for (int i=0; i < totalAdBookcase; i++) {
					BannerItem newBanner = new BannerItem();

					newBanner.path = jarray.getJSONObject(i).getString("path");
					newBanner.action = jarray.getJSONObject(i).getString("action");
					newBanner.description = jarray.getJSONObject(i).getString("desc");
					newBanner.name = jarray.getJSONObject(i).getString("name");

					bannerList.add(newBanner);
					String bannerText = "create banner object: " + newBanner;
				}
			} catch( JSONException e)
			{
				e.printStackTrace();
			}

			if( totalAdBookcase != 0 ) {
				loadBanners(totalAdBookcase);
				if( bannerView == null ) {
					GlobalVariables.logInfo();
					bannerContainer.getLayoutParams().width = 700;
					bannerContainer.getLayoutParams().height = 200;

					bannerContainer.setBackgroundColor(getResources().getColor(R.color.common_background) );

					bannerProgress.setVisibility(View.VISIBLE);
				} else {
					prepareBanner();
					bannerProgress.setVisibility(View.GONE);

					bannerView.startFading();
				}
			}
		} else if (key.startsWith("downloadBannerByUrl/") ) {
			// One banner image downloaded; the key holds its local file path after
			// "downloadBannerByUrl/". The path is kept only if that file exists. The matching
			// BannerItem is found by file name, so a server path ending in "ad1.jpg" matches a
			// downloaded "ad1.jpgmeb".
			String bannerPath = key.split("downloadBannerByUrl/")[1];

			File bannerFile = new File(bannerPath);
			if (bannerFile.exists()) {
				bannerPaths.add(bannerPath);
				String addText = "add " + bannerPath + " into bannerPathRes";
				GlobalVariables.logWarning();
			}

			String [] bannerStr = bannerPath.split("/");
			for (BannerItem bo : (ArrayList<BannerItem>) bannerList) {
				String []  boStr = bo.path.split("/");
				String pathText = "banner path" + bannerStr[bannerStr.length - 1] + ", bo.path "  + boStr[boStr.length - 1];
				GlobalVariables.logDebug();
				//downloaded file name is the banner file name with "meb" appended
				if( bannerStr[ bannerStr.length - 1].equals(
						boStr[ boStr.length - 1 ] + "meb" ) ) {
					bannerUpdateList.add(bo);
					String updateText = "add " + boStr[ boStr.length - 1] + bannerStr[ bannerStr.length - 1] + " to bannerUpdateList";
					GlobalVariables.logWarning();
					break;
				}
				GlobalVariables.logWarning();
			}

			String bannerCheckText = "bannerView == getBannerView: " + ( bannerView == getBannerView() );
			GlobalVariables.logDebug();
			// The first banner to arrive creates and sizes the view through prepareBanner and
			// hands it the paths and items with initBannerResource. Later banners go through
			// setBannerResource and restart the fading. Each call receives the two lists as they
			// have built up so far.
			if( bannerView == null) {
				String nullText = "downloadBannerByUrl bannerView == null on " + bannerPath;
				GlobalVariables.logDebug();
				String sizeText = "bannerPathRes.size " + bannerPaths.size() + ", bannerUpdateList.size " + bannerUpdateList.size();
				GlobalVariables.logDebug();
				prepareBanner();
				bannerProgress.setVisibility(View.GONE);
				bannerContainer.setVisibility(View.VISIBLE);

				bannerView.initBannerResource(
						this,
						bannerPaths,
						bannerUpdateList,
						getWindowManager().getDefaultDisplay().getWidth()
				);
				return;
			}
			//already added, update value
			GlobalVariables.logDebug();

			prepareBanner();
			bannerProgress.setVisibility(View.GONE);
			bannerContainer.setVisibility(View.VISIBLE);

			bannerView.setBannerResource(
					this,
					bannerPaths,
					bannerUpdateList,
					getWindowManager().getDefaultDisplay().getWidth() );

			bannerView.startFading();
			return;
		} else if (key.equals("userLogout")) {
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();

			if (success) {
				GlobalVariables.logDebug();

				Intent intent = new Intent(this, AskbookandroidActivity.class);
				intent.putExtra("fromStore", true);
				startActivityForResult(intent, 6112);

				//clear the stored tokens of the user
				SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
				db.execSQL("UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;",
						new Object[]{GlobalVariables.currentUser.getUserName()});
				db.close();

				GlobalVariables.currentUser.setEncToken("");

				SessionHelper.setLoggedIn(this, false);
				GlobalVariables.logDebug();

			} else {
				showDialog("Logout Fail!", message);
			}
		} else if (key.equals("userLoginStart")) {
			// Login reply, reported through the Login Failed dialog. Known server codes are
			// replaced with readable text, and an empty or "null" message with a generic one. An
			// empty result is reported as being unable to reach the server.
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();

			if (result != null && result != "") {
				if(message.contains("USERUserLoginIncorrectUsernameOrPassword"))
					message = "incorrect username or password";
				else if(message.contains("USERUserLoginStartDataPasswordError"))
					message = "incorrect password";
				else if(message != null) {
					if (message.equals("") || message.equals("null"))
						message = "unknown error, please try again later";
				}
				else
					message = "unknown error, please try again later";

				showDialog("Login Failed!",
						"Fail to login : " + message);
			}
			else
			{
				showDialog("Login Failed!",
						"Fail to login : cannot connect server");
			}
		} else if (key.equals("getUserInfo")) {
			// User info reply. Profile fields are read with defaults for null values and stored on
			// the users row whose user_name equals the lower-cased username. The first row with a
			// non-empty enc_token then supplies the hand and color-mode preferences. Finally the
			// in-memory currentUser is updated and guest status is decided.
			if (success) {
				try {
					JSONObject data = jsonObjRecv.getJSONObject("data");

					String userIdStr = data.getString("user_id");
					if( userIdStr == null )
						userIdStr = "0";

					data.getString("user_type");

					String usernameStr = data.getString("username");
					if( usernameStr == null )
						usernameStr = "unknown";

					String user_firstnameStr = data.getString("user_firstname");
					if( user_firstnameStr == null )
						user_firstnameStr = "firstname";

					String user_lastnameStr = data.getString("user_lastname");
					if( user_lastnameStr == null )
						user_lastnameStr = "lastname";

					String genderStr = data.getString("user_gender");
					int genderVal;
					// Gender defaults to 1 when the field is missing, empty or the string "null";
					// otherwise it must parse as an integer.
					if( genderStr != null && !genderStr.equals("null") && !genderStr.equals("") ) {
						String genderText = "genderStr = " + genderStr;
						genderVal = Integer.parseInt(genderStr);
					} else {
						genderVal = 1;
					}

					String user_birthdayStr = data.getString("user_birthday");
					if( user_birthdayStr == null )
						user_birthdayStr = "1970-01-01";

					String emailStr = data.getString("email");
					if( emailStr == null )
						emailStr = "email";

					String userIdText = "userIdStr = " + userIdStr;
					// The user id is stored Base64-encoded in enc_user_id; Base64.DEFAULT adds a
					// trailing newline to the output.
					String encodedUserId =
							Base64.encodeToString( userIdStr.getBytes(), Base64.DEFAULT);
					String encodedText = "encUserId = " + encodedUserId;

					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();

					ContentValues values = new ContentValues();
					values.put("enc_user_id", encodedUserId);
					values.put("firstname", user_firstnameStr);
					values.put("lastname", user_lastnameStr);
					values.put("gender", genderVal);
					values.put("email", emailStr);
					values.put("birthday", user_birthdayStr);

					//update row data
					String rowText = "rowAffected = " +
							db.update(
									"users",
									values,
									"user_name=?",
									new String[]{usernameStr.toLowerCase()});
					db.close();

					db = GlobalVariables.dbHelper.getReadableDatabase();
					// Preferences come from the first user row that still has an encrypted token,
					// and the loop stops at that row.
					Cursor c = db.rawQuery("SELECT * FROM users", null);
					if (c.moveToFirst()) {
						for (int i=0; i<c.getCount(); i++) {
							String cardStr = c.getString(c.getColumnIndex("enc_token"));

							if (cardStr != null && cardStr.length() != 0) {
								String rowsText = "rows = " + c.getCount();
								String rowDetailText =
										"FOO = "
												+ c.getString(c.getColumnIndex("user_name"))
												+ ","
												+ c.getString(c.getColumnIndex("enc_user_id"))
												+ ","
												+ c.getString(c.getColumnIndex("enc_token"))
												+ ",fstname="
												+ c.getString(c.getColumnIndex("firstname"))
												+ ",last="
												+ c.getString(c.getColumnIndex("lastname"));

								int useRightHand = c.getInt(c.getColumnIndex("useRightHand"));
								c.getInt(c.getColumnIndex("orientLock"));
								String colorMode = c.getString(c.getColumnIndex("colorMode"));

								GlobalVariables.currentUser.setUseRightHand(useRightHand);
								BookItem2 session = GlobalVariables.currentUser;
								GlobalVariables.currentUser.setColorMode(colorMode);

								break;
							}
							c.moveToNext();
						}
					}
					c.close();
					db.close();

					GlobalVariables.currentUser.setUserId(userIdStr);
					GlobalVariables.currentUser.setUserName(usernameStr);
					GlobalVariables.currentUser.setFirstName(user_firstnameStr);
					GlobalVariables.currentUser.setLastName(user_lastnameStr);
					GlobalVariables.currentUser.setGender(genderVal);
					GlobalVariables.currentUser.setBirthday(user_birthdayStr);
					GlobalVariables.currentUser.setEmail(emailStr);

					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.dismiss();

					if( GlobalVariables.currentUser != null ) {
						// A username starting with "mebuser-" turns isGuest on and tells the
						// user the cart needs a login; any other name turns it off.
						if( GlobalVariables.currentUser.getUserName().startsWith("mebuser-") )
						{
							GlobalVariables.isGuest = true;
							showDialog("Add Book Failed",
									"cannot add book to cart without login.");
						} else
							GlobalVariables.isGuest = false;
					} else
						showDialog("Login Failed!",
								"Cannot get user info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// On failure, a null jsonObjRecv means the reply was not JSON and is reported as a
				// connection error; otherwise the server message is shown.
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();

				if (jsonObjRecv == null)
					showDialog("Connection Error!",
							"There is a connection error. Cannot connect server");
				else
					showDialog("Login Failed!",
							"Fail to login : " + message);
			}
		} else if (result != null && jsonObjRecv != null) {
			// Subscription detail reply. The magazine's book id is the key text after the
			// 26-character prefix "getSubscriptionDetailsApp/", so
			// "getSubscriptionDetailsApp/1234" gives 1234.
			if(key.startsWith("getSubscriptionDetailsApp")) {

				// No subscription offered, so the magazine is sold as a single issue. The
				// one-entry package array is filled from the matching magazine. An owned magazine
				// gets an already-have dialog, a zero-price one is requested as a free book, and
				// anything else goes to the add-to-cart dialog. If no magazine matches, entry 0
				// stays null and nothing is shown.
				if( !success ) {
					String failText = "cannot subscribe, message: " + message;
					GlobalVariables.logDebug();

					int magazineId = Integer.parseInt(key.substring(26));

					subscriptionPackages = new SubscriptionPackage[1]; //only price article

					for( int i = 0 ; i < magazineItems.size() ; i++ ) {

						if( ((BookItem)magazineItems.get(i)).getBookId() != magazineId )
							continue;
						subscriptionPackages[0] =
								new SubscriptionPackage(this);
						subscriptionPackages[0].packageId = -1;
						subscriptionPackages[0].issueCount = 1;
						subscriptionPackages[0].bahtPrice = ( (BookItem)magazineItems.get(i) ).getBahtPrice();
						subscriptionPackages[0].dollarPrice = ( (BookItem)magazineItems.get(i) ).getDollarPrice();
						subscriptionPackages[0].fullPrice = ( (BookItem)magazineItems.get(i) ).getCoverPrice();
						subscriptionPackages[0].articleCode = ( (BookItem)magazineItems.get(i) ).getArticleCode();
						( (BookItem)magazineItems.get(i) ).getDollarPrice();
						subscriptionPackages[0].book = ( (BookItem)magazineItems.get(i) );

						if(GlobalVariables.isAlreadyInShelf(
								( (BookItem)magazineItems.get(i) ).getBookId()
						) ) {
							showDialog("Book purchase failed",
									"You already have this Book "
											+ "\u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
						} else if( ((BookItem)magazineItems.get(i)).getBahtPrice() == 0.0 ) {
							requestFreeBook( ((BookItem)magazineItems.get(i)) );
						} else
							showAddToCartDialog(
									((BookItem)magazineItems.get(i))
							);

						break;
					} //end search with magazine id

					isLoading = false;
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.dismiss();
					return;
				}

				//subscription is available
				String packageDesc;

				if ("NIP".equals("ASK") )
					packageDesc = "Please select your preferred subscription category. You will receive the latest magazine issue immediately upon completing your purchase and subsequent issues will be automatically delivered to My Shelf as they are published until the end of your subscription.\n\n\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e01\u0e32\u0e23\u0e1a\u0e2d\u0e01\u0e23\u0e31\u0e1a\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23  \n\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 1 \u0e40\u0e25\u0e48\u0e21 \u0e41\u0e25\u0e30\u0e40\u0e25\u0e48\u0e21\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e19\u0e31\u0e49\u0e19\u0e08\u0e30\u0e17\u0e22\u0e2d\u0e22\u0e40\u0e02\u0e49\u0e32 My shelf \u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e2d\u0e01\u0e08\u0e19\u0e04\u0e23\u0e1a\u0e08\u0e33\u0e19\u0e27\u0e19\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01 \n\u0e2b\u0e32\u0e01\u0e04\u0e38\u0e13\u0e21\u0e35\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e16\u0e31\u0e14\u0e44\u0e1b\u0e2d\u0e2d\u0e01";
				else
					packageDesc = "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e01\u0e32\u0e23\u0e1a\u0e2d\u0e01\u0e23\u0e31\u0e1a\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23  \n\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e0b\u0e37\u0e49\u0e2d\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14 1 \u0e40\u0e25\u0e48\u0e21 \u0e41\u0e25\u0e30\u0e40\u0e25\u0e48\u0e21\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e19\u0e31\u0e49\u0e19\u0e08\u0e30\u0e17\u0e22\u0e2d\u0e22\u0e40\u0e02\u0e49\u0e32 My shelf \u0e2d\u0e31\u0e15\u0e42\u0e19\u0e21\u0e31\u0e15\u0e34\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e2d\u0e01\u0e08\u0e19\u0e04\u0e23\u0e1a\u0e08\u0e33\u0e19\u0e27\u0e19\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01 \n\u0e2b\u0e32\u0e01\u0e04\u0e38\u0e13\u0e21\u0e35\u0e40\u0e25\u0e48\u0e21\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e16\u0e31\u0e14\u0e44\u0e1b\u0e2d\u0e2d\u0e01";

				// Subscription available. The array gets one slot more than the server's packages,
				// so two packages make three entries. Entry 0 is built from the matching magazine,
				// and entry i from package i-1: id, issue count, baht, dollar and full price, and
				// article code.
				String subsName = "Magazine";
				try {
					JSONObject subscriptionDetails = jsonObjRecv.getJSONObject("subscription");
					String publisher_id = subscriptionDetails.optString("publisher");
					int adult_only = subscriptionDetails.optInt("adult_only");

					JSONArray packages = subscriptionDetails.getJSONArray("packages");
					subsName = subscriptionDetails.optString("subs_name");
					int subs_id = subscriptionDetails.optInt("subs_id");

					//first entry is the single issue itself
					subscriptionPackages = new SubscriptionPackage[ packages.length() + 1 ];

					int bookId = Integer.parseInt(key.substring(26));

					for( int i = 0 ; i < magazineItems.size() ; i++ ) {

						if( ((BookItem)magazineItems.get(i)).getBookId() != bookId )
							continue;

						subscriptionPackages[ 0 ] =
								new SubscriptionPackage(this);

						subscriptionPackages[ 0 ].packageId = -1;
						subscriptionPackages[ 0 ].issueCount = 1;
						subscriptionPackages[ 0 ].bahtPrice = ( (BookItem)magazineItems.get(i) ).getBahtPrice();
						subscriptionPackages[ 0 ].dollarPrice = ( (BookItem)magazineItems.get(i) ).getDollarPrice();
						subscriptionPackages[ 0 ].fullPrice = ( (BookItem)magazineItems.get(i) ).getCoverPrice();
						subscriptionPackages[ 0 ].articleCode = ( (BookItem)magazineItems.get(i) ).getArticleCode();
						subscriptionPackages[ 0 ].book = ( (BookItem)magazineItems.get(i) );

						String coverText = "coverBook '" + ( (BookItem)magazineItems.get(i) ).getBookName() + "'"
								+ "price = '" + ( (BookItem)magazineItems.get(i) ).getBahtPrice() + "'";
						GlobalVariables.logDebug();

						break;
					}

					String firstText = "packages 0 added. >> '" +
							subscriptionPackages[0].book.getBookName() + "'";
					GlobalVariables.logDebug();

					String lengthText = "packages length " + subscriptionPackages.length;
					GlobalVariables.logDebug();

					for( int i = 1 ; i < subscriptionPackages.length ; i++ )
					{
						JSONObject packageJSONObject = packages.getJSONObject(i-1);
						String packageText = "packages " + i + " " + packageJSONObject.toString(2);
						GlobalVariables.logDebug();

						subscriptionPackages[i] =
								new SubscriptionPackage(this);
						subscriptionPackages[i].packageId = packageJSONObject.optInt("subs_package_id");
						subscriptionPackages[i].issueCount = packageJSONObject.optInt("subs_issue_num");
						subscriptionPackages[i].bahtPrice = packageJSONObject.optDouble("subs_price_baht");
						subscriptionPackages[i].dollarPrice = packageJSONObject.optDouble("subs_price_dollar");
						subscriptionPackages[i].fullPrice = packageJSONObject.optDouble("subs_price_full");
						subscriptionPackages[i].articleCode = packageJSONObject.optString("article_code");

						String addedText = "packages " + i + " added. >> "
								+ subscriptionPackages[i];
						GlobalVariables.logDebug();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The dialog and its inflated layout are built on the parent activity. The list
				// adapter shows subscriptionPackages, and PackageItemClickListener receives taps
				// on its rows. The loading state is cleared before the dialog is shown, titled
				// with the subscription name ("Magazine" by default).
				packageDialog = new Dialog(getParent());

				LinearLayout packageLayout =
						(LinearLayout) ( (LayoutInflater)getSystemService(
								Context.LAYOUT_INFLATER_SERVICE
						) )
								.inflate(R.layout.package_layout, null, false);

				TextView packageTextView = (TextView) packageLayout.findViewById(R.id.package_description);

				ListView packageListView = (ListView) packageLayout.findViewById(R.id.subscription_package_list);

				// setOverScrollMode exists only from API level 9, hence the version check. A cache
				// color hint of 0 keeps the list background transparent while scrolling.
				if (Build.VERSION.SDK_INT > 8) {
					packageListView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
				}
				packageListView.setCacheColorHint(0);

				packageListView.setOnItemClickListener(new PackageItemClickListener(this));
				packageListView.setAdapter(new SubscriptionPackageAdapter
						(this, this, subscriptionPackages));

				packageTextView.setText(packageDesc);

				if( GlobalVariables.isTablet( getBaseContext() ) )
				{
					packageTextView.setTextSize(30.0f);
				}

				isLoading = false;
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();

				packageDialog.setTitle(subsName);

				packageDialog.setContentView(packageLayout);
				packageDialog.show();
			}
			else if(key.startsWith("userGetCacheBooks_")){

				// Book list reply. Up to pageSize rows of the books array become BookItems
				// appended to bookItems, and totalPages is taken from page_count. After the loop
				// the cells are built, the dialog is dismissed and requestNextBookThumbnail is
				// called for the queued ids.
				if( success ) {
					GlobalVariables.logWarning();

					try {
						JSONObject data = jsonObjRecv.getJSONObject("data");

						if( data != null && !data.equals(null) )
						{
							JSONArray bookRowsArray = data.getJSONArray("books");
							totalPages = data.getInt("page_count");

							String totalText = "total cache book: "
									+ bookRowsArray.length()
									+ " currentPageTab: " + currentPage;

							// Parsing is capped at pageSize, so a 20-row reply on a phone yields 6
							// items.
							int bookCount = bookRowsArray.length() < pageSize ? bookRowsArray.length() : pageSize;

							for( int page = 0 ; page < bookCount ; page++)
							{
								JSONObject bookRow = bookRowsArray.getJSONObject(page);
								String rowText = "bookRow = " + bookRow.toString(2);

								int bookId = bookRow.getInt("book_id");
								String bookNameStr = bookRow.getString("book_name");
								String authorStr = bookRow.getString("book_author");
								String publisherStr = bookRow.getString("book_publisher");
								double coverPrice = bookRow.optDouble("book_cover_price");
								double bahtPrice = bookRow.optDouble("book_baht_price");
								double dollarPrice = bookRow.optDouble("book_dollar_price");
								double rating = bookRow.optDouble("book_ratings");

								String coverUrl =
										bookRow.optString("book_thumbnail_path", null);

								String articleCode = bookRow.optString("article_code");
								boolean isFileReleased = bookRow.optInt("has_struct", 0) == 1;
								String file_type = bookRow.optString("file_type");
								int hall_movie = bookRow.optInt("hall_movie", 0);
								int hall_award = bookRow.optInt("hall_award", 0);
								int hall_bestseller = bookRow.optInt("hall_bestseller", 0);
								int has_subs_package = bookRow.optInt("has_subs_package", 0);
								int subs_id = bookRow.optInt("subs_id", 0);
								String subs_name = bookRow.optString("subs_name", "Magazine");

								BookItem newBook = new BookItem(bookId);

								newBook.setBookId(bookId);
								newBook.setBookName(bookNameStr);
								newBook.setAuthor(authorStr);
								newBook.setPublisher(publisherStr);
								newBook.setBahtPrice(bahtPrice);
								newBook.setCoverPrice(coverPrice);
								newBook.setDollarPrice(dollarPrice);
								newBook.setRating(rating);
								newBook.setThumbnailPath(coverUrl);
								newBook.setMagazine(false);
								newBook.setArticleCode(articleCode);
								newBook.setHasStruct(isFileReleased);
								newBook.setFileType(file_type);
								newBook.setSubsId(subs_id);
								newBook.setSubsName(subs_name);

								bookItems.add( newBook );

								String addText = "bookList add book '" + bookNameStr + "'";
								GlobalVariables.logDebug();

								String id =  bookRow.getString("book_id");

								File thumbnailDirFile =
										new File(StoragePaths.storeThumbnailsDir + "small/");

								String thumbnailFilePath =
										StoragePaths.storeThumbnailsDir
												+ "small/"
												+ id
												+ ".jpgmeb";
								// The small thumbnail directory is created on first use, so the
								// download has somewhere to write.
								if (!thumbnailDirFile.isDirectory() ) {
									String dirText = "hasDirCreated = " + thumbnailDirFile.mkdirs();
								}
								boolean isThumbnailExist = new File(thumbnailFilePath).exists();

								// Missing thumbnail. With a usable URL it is downloaded at once
								// from URL + "small.gif" into the cache path, and the continue
								// skips queueing. Without a URL, the id is put into bookIdQueue
								// under the next counter value, once per id.
								if( !isThumbnailExist )
								{
									if( coverUrl != null
											&& !coverUrl.equals("null")
											&& !coverUrl.equals("") )
									{
										String downloadUrl = coverUrl + "small.gif";
										String linkText = "thumbnail not found. get from link: " + downloadUrl;

										new DownloadTask (
												"downloadThumbnailByUrl/" + bookId,
												thumbnailFilePath,
												this
										).execute( downloadUrl );
										continue;
									}
									if( !bookIdQueue.containsValue(Integer.parseInt(id)) )
									{
										thumbnailQueueCount++;
										String queueText = "thumbnail not found!: " + id + " adding to queue in " + thumbnailQueueCount;
										bookIdQueue.put( new Integer ( thumbnailQueueCount ),
												bookId );
									}
								}
							}

							String sizeText = "bookList.size = " + bookItems.size();
							GlobalVariables.logDebug();

							isLoading = false;

							createBookRows();

							if (loadingDialog != null && loadingDialog.isShowing())
								loadingDialog.dismiss();

							requestNextBookThumbnail();

							return;
						}

						isLoading = false;
						showAlertMessage("No internet connection. Cannot load website.");

						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();
					} catch (JSONException e) {
						isLoading = false;
						e.printStackTrace();
					}
				}
				else { //success is false
					String successText = "success: " + success;
					GlobalVariables.logWarning();

					isLoading = false;
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.dismiss();

					//STOREUsGetCachDataErrorCache - currently cache nothing for cache_key & token
					if( jsonObjRecv != null && message.matches("STOREUsGetCachDataErrorCache") )
					{
						GlobalVariables.logDebug();
					}
				}
			}
			else if(key.startsWith("userGetCacheMagazine_")){

				// Magazine list reply, parsed the same way as the book list. The items are flagged
				// as magazines and also carry category and subscription fields; createMagazineRows
				// then builds the cells.
				if( success ) {
					String successText = "success " + success;
					GlobalVariables.logWarning();

					try {
						JSONObject data = jsonObjRecv.getJSONObject("data");
						if (data != null && !data.equals(null)) {

							String cacheText = "JSONObject cache" + data.toString(2);
							GlobalVariables.logTrace();
							JSONArray bookRowsArray = data.getJSONArray("books");
							totalPages = data.getInt("page_count");

							String totalText = "total cache magazine: "
									+ bookRowsArray.length()
									+ " currentPageTab: " + currentPage;

							int bookCount = bookRowsArray.length() < pageSize ? bookRowsArray.length() : pageSize;

							for (int page = 0; page < bookCount; page++) {
								JSONObject bookRow = bookRowsArray.getJSONObject(page);
								String rowText = "magazine bookRow = " + bookRow.toString(2);

								int bookId = bookRow.getInt("book_id");
								String bookNameStr = bookRow.getString("book_name");
								String authorStr = bookRow.getString("book_author");
								String publisherStr = bookRow.getString("book_publisher");
								double coverPrice = bookRow.optDouble("book_cover_price");
								double bahtPrice = bookRow.optDouble("book_baht_price");
								double dollarPrice = bookRow.optDouble("book_dollar_price");
								double rating = bookRow.optDouble("book_ratings");

								String coverUrl =
										bookRow.optString("book_thumbnail_path", null);

								String articleCode = bookRow.optString("article_code");
								boolean isFileReleased = bookRow.optInt("has_struct", 0) == 1;
								String file_type = bookRow.optString("file_type");
								int hall_movie = bookRow.optInt("hall_movie", 0);
								int hall_award = bookRow.optInt("hall_award", 0);
								int hall_bestseller = bookRow.optInt("hall_bestseller", 0);
								String categoryName = bookRow.getString("category_name");
								// getString and getInt throw when these fields are missing. That
								// abandons the whole reply in the catch below rather than skipping
								// one row.
								int subsId = bookRow.getInt("subs_id");
								String subsName = bookRow.getString("subs_name");

								BookItem newBook = new BookItem(bookId);

								newBook.setBookName(bookNameStr);
								newBook.setAuthor(authorStr);
								newBook.setPublisher(publisherStr);
								newBook.setBahtPrice(bahtPrice);
								newBook.setCoverPrice(coverPrice);
								newBook.setRating(rating);
								newBook.setThumbnailPath(coverUrl);
								newBook.setSubsName(subsName);
								newBook.setHasStruct(isFileReleased);
								newBook.setCategoryName(categoryName);
								newBook.setSubsId(subsId);
								newBook.setDollarPrice(dollarPrice);
								newBook.setMagazine(true);
								newBook.setArticleCode(articleCode);
								newBook.setFileType(file_type);

								magazineItems.add( newBook );

								String addText = "featureBookList add magazine '" + newBook.getBookName() + "'";
								GlobalVariables.logDebug();

								String id =  bookRow.getString("book_id");

								File thumbnailDirFile = new File(StoragePaths.storeThumbnailsDir +
										"small/");

								String thumbnailFilePath = StoragePaths.storeThumbnailsDir +
										"small/" +
										id + ".jpgmeb";
								if (!thumbnailDirFile.isDirectory() ) {
									String dirText = "hasDirCreated = " + thumbnailDirFile.mkdirs();
								}
								boolean isThumbnailExist = new File(thumbnailFilePath).exists();

								if( !isThumbnailExist )
								{
									if( coverUrl != null
											&& !coverUrl.equals("null")
											&& !coverUrl.equals("") )
									{
										String downloadUrl = coverUrl + "small.gif";
										String linkText = "thumbnail not found. get from link: " + downloadUrl;

										new DownloadTask (
												"downloadThumbnailByUrl/" + bookId,
												thumbnailFilePath,
												this
										).execute( downloadUrl );
										continue;
									}
									if( !bookIdQueue.containsValue(Integer.parseInt(id)) )
									{
										thumbnailQueueCount++;
										String queueText = "thumbnail not found!: " + id + " adding to queue in " + thumbnailQueueCount;
										bookIdQueue.put( new Integer ( thumbnailQueueCount ),
												bookId );
									}
								}
							}

							createMagazineRows();

							isLoading = false;

							if (loadingDialog != null && loadingDialog.isShowing())
								loadingDialog.dismiss();

							return;
						}

						isLoading = false;
						showAlertMessage("No internet connection. Cannot load website.");

						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();
					} catch (JSONException e) {
						isLoading = false;
						e.printStackTrace();
					}
				}
				else { //success is false
					String successText = "success " + success;
					GlobalVariables.logWarning();

					isLoading = false;
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.dismiss();

					//STOREUsGetCachDataErrorCache - currently cache nothing for cache_key & token
					if( jsonObjRecv != null && message.matches("STOREUsGetCachDataErrorCache") )
					{
						GlobalVariables.logDebug();

						// The server code STOREUsGetCachDataErrorCache shows a "Title not found"
						// text naming the section and the page. The label is picked from pageCache
						// and tabSection: pageCache "bestseller_magazine" with tabSection "free"
						// gives "Top Free".
						String section;

						if(pageCache.contains("feature") ) {
							if( tabSection.contains("newentry") ) {
								section = "New Entry";
							} else if( tabSection.contains("recommend") ) {
								section = "Recommend";
							} else {
								section = "";
							}
						} else if(pageCache.contains("bestseller") ) {
							if( tabSection.contains("hit") ) {
								section = "Top Hits";
							} else if( tabSection.contains("free") ) {
								section = "Top Free";
							} else if( tabSection.contains("paid") ) {
								section = "Top Paid";
							} else {
								section = "";
							}
						} else if ( pageCache.contains("category")
								|| pageCache.contains("publisher") ) {
							if( tabSection.contains("new") ) {
								section = "New Entry";
							} else if( tabSection.contains("free") ) {
								section = "Top Free";
							} else if( tabSection.contains("paid") ) {
								section = "Top Paid";
							} else {
								section = "";
							}
						} else {
							section = "";
						}

						TextView errorText = (TextView)findViewById(R.id.no_magazine);
						errorText.setText(
								"Sorry, Title not found\n\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 "
										+ section
										+ " of "
										+ pageName
						);
						errorText.setVisibility(View.VISIBLE);
					}
				}
			}
			else if (key.startsWith("getMySubscriptionIssueLeft") ) {

				// Issue-left reply. Only a success with the exact code
				// MyBooksGetMySubscriptionIssueLeftSuccess proceeds. With issues still left, the
				// user must confirm with Continue before the pending package is offered; with none
				// left it is offered at once. Other replies are only logged.
				if( success && "MyBooksGetMySubscriptionIssueLeftSuccess".equals(message) ) {
					try {
						int issueLeft = jsonObjRecv.getJSONObject("data").optInt("issue_left");

						isLoading = false;
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();

						if ( issueLeft != 0 ) {
							String issueText = "issue_left : " + issueLeft;
							GlobalVariables.logDebug();
							AlertDialog.Builder alertBox = new AlertDialog.Builder(getParent());
							alertBox.setIcon(R.drawable.askb_icon);

							alertBox.setTitle("\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d\u0e2d\u0e32\u0e22\u0e38\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01");
							alertBox.setMessage(
									"\t\u0e04\u0e38\u0e13\u0e23\u0e31\u0e1a subscription \u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27  \u0e41\u0e25\u0e30\u0e22\u0e31\u0e07\u0e40\u0e2b\u0e25\u0e37\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2d\u0e35\u0e01 "
											+ issueLeft
											+ " \u0e40\u0e25\u0e48\u0e21\n\n\t\u0e2b\u0e32\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d\u0e2d\u0e32\u0e22\u0e38\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e40\u0e1e\u0e34\u0e48\u0e21 \u0e43\u0e2b\u0e49\u0e01\u0e14 Continue"
							);

							alertBox.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									onSubscriptionPackageSelected(pendingBookIndex);
								}
							});
							alertBox.setNegativeButton("Cancel", null);
							alertBox.show();
						} else {
							onSubscriptionPackageSelected(pendingBookIndex);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					String notSubscribedText = "not subsribe, message: " + message;
					GlobalVariables.logDebug();
				}
			}
			else if(key.startsWith("requestFreeBookViaWeb")) {
				// Free book reply, keyed "requestFreeBookViaWeb/" + bookId. Success offers Go to
				// Shelf, the code requestFreeBookViaWebHasBookAlready gives an already-owned
				// dialog, and any other failure shows the raw server message.
				StringTokenizer idStringTokenizer = new StringTokenizer(key, "/");
				String [] idTable = new String[2];
				int i = 0;
				while( idStringTokenizer.hasMoreElements() )
				{
					idTable[i] = idStringTokenizer.nextToken();
					i++;
				}
				String bookIdText = "thumbnail bookId = " + idTable[1];

				if (success) {
					showGoToShelfDialog("Success get book",
							"The book has add to your shelf. \n "
									+ "\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 shelf \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27"
					);
					return;
				}
				// fail to register book
				if (jsonObjRecv != null) {
					if( message.contentEquals("requestFreeBookViaWebHasBookAlready")) {
						showDialog("Get Book Error",
								"You already have this Book "
										+ "\u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
						return;
					}
					showDialog("Get Free Book Error", message);
				}
				return;
			}
			else
			{
				super.onApiResult(key, result);
			}
		} else {
			// Reached for store keys whose reply did not parse as JSON, or for a null result.
			showAlertMessage("No internet connection. Cannot load website.");
			String stateText = "\t\t\tkey " + key + " result " + result + " jsonObjRecv " + jsonObjRecv;
			GlobalVariables.logInfo();
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
		}
	}

	/**
	 * Same flow as loadNextPage, for the magazine list, sent as userGetCacheMagazine with page_no
	 * 1 and the app id. The reply key starts with "userGetCacheMagazine_". onCreate calls it
	 * first, so it normally opens the progress dialog that loadNextPage then leaves in place.
	 */
	@Override
	public final void loadMagazines() {
		GlobalVariables.logTrace();
		if (!isNetworkAvailable())
		{
			if ("NIP".equals("ASK"))
				showAlertMessage("Internet connection appears to be offline \n" +
						"\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot load website.");
		} else {
			int pageWished = currentPage;
			// Same precedence as in loadNextPage: a non-positive totalPages sends the request
			// whatever isLoading holds.
			if (!isLoading && pageWished < totalPages || totalPages <= 0) {
				lastRequestedPage = pageWished;

				JSONObject jsonObjSend = new JSONObject();
				String keyType = null;

				try {
					jsonObjSend.put("page_no", 1);
					jsonObjSend.put("app_id", "YOUR_APP_ID");

					if( "NIP".equals("ASK") )
					{
						keyType = tabSection;

						if( tabSection.contains("newentry") )
						{
							GlobalVariables.logDebug();
							jsonObjSend.put("condition", "newentry");
						}
						else if( tabSection.contains("recommend") )
						{
							GlobalVariables.logDebug();
							jsonObjSend.put("condition", "recommend");
						}
						else if( tabSection.contains("free") )
						{
							GlobalVariables.logDebug();
							jsonObjSend.put("condition", "free");
						}
						else if( tabSection.contains("bestseller") )
						{
							GlobalVariables.logDebug();
							jsonObjSend.put("condition", "bestseller");
						}
						else
						{
							String sectionText = "\t\t\tNIP connectToUserGetCacheMagazine " + tabSection;
							GlobalVariables.logDebug();
						}
					}
					else
					{
						keyType = null;
					}

					jsonObjSend.toString(5);
					GlobalVariables.logDebug();

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (currentPage == 0) {

					isLoading = true;

					if (loadingDialog == null || !loadingDialog.isShowing())
						loadingDialog = ProgressDialog.show(getParent(), "Connect to Server", "Loading ... Please wait", true, false);

				} else {
					isLoading = true;
				}

				new BookDownloadStartTask(
						"userGetCacheMagazine_/" + keyType + "1",
						"Store",
						"userGetCacheMagazine",
						jsonObjSend, this, false    )
						.execute("https://www.bookstore.example/private/store/api/released/index.php");
			}
		}
	}

	/**
	 * Requests a free copy of a book; offline it shows an alert and stops. An unreleased mpub book
	 * is only logged and still goes ahead. Any other unreleased type except meb and the literal
	 * "null" gets the not-supported dialog. The request is sent only when the baht price is zero
	 * or below, and the reply is keyed "requestFreeBookViaWeb/" + bookId.
	 */
	public final void requestFreeBook(BookItem sourceBook) {
		GlobalVariables.logDebug();
		if (!isNetworkAvailable()) {
			if ("NIP".equals("ASK"))
				showAlertMessage("Internet connection appears to be offline \n" +
						"\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection. Cannot get the book");
			return;
		}

		boolean isReleased = sourceBook.hasStruct;
		String fileType = sourceBook.fileType;
		int book_id = sourceBook.bookId;
		double bahtPrice = sourceBook.bahtPrice;

		// fileType is dereferenced directly, so it must not be null at this point.
		if (fileType.contentEquals("mpub") && !isReleased) {
			String requestText = "token: " + GlobalVariables.currentUser.token + ", book_id: " + book_id
					+ ", app_id: YOUR_APP_ID, app_ver: " + appVersion
					+ ", app_platform: AND, fileType: " + fileType;
			GlobalVariables.logWarning();
		} else if (!isReleased && !fileType.contentEquals("meb") && !fileType.contentEquals("null") && fileType != "") {
			showDialog("Book currently not support",
					"\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22\u0e04\u0e48\u0e30 \u0e02\u0e13\u0e30\u0e19\u0e35\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e1a\u0e19 Android");
			return;
		}

		if (bahtPrice <= 0.0) {
			JSONObject jsonObjSend = new JSONObject();

			try {
				jsonObjSend.put("token", GlobalVariables.currentUser.token);
				jsonObjSend.put("book_id", book_id);
				jsonObjSend.put("app_id", "YOUR_APP_ID");
				jsonObjSend.put("app_ver", "" + appVersion);
				jsonObjSend.put("app_platform", "AND");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new BookDownloadStartTask(
					"requestFreeBookViaWeb/" + book_id ,
					"Store",
					"requestFreeBookViaWeb",
					jsonObjSend, this, false    )
					.execute("https://www.bookstore.example/private/store/api/released/index.php");
		}
	}

	/**
	 * One-button alert built on the parent activity's context, like the other dialogs in this
	 * screen.
	 */
	@Override
	public final void showDialog(String title, String message)
	{
		AlertDialog.Builder alertBox = new AlertDialog.Builder(getParent());
		alertBox.setTitle( title );
		alertBox.setIcon(R.drawable.askb_icon);
		alertBox.setMessage( message );
		alertBox.setPositiveButton("ok", null );
		alertBox.show();
	}

	public final void openMainTab() {
		startActivity(new Intent(getApplicationContext(), MainTabViewActivity.class));
	}

	/**
	 * Sends a login with the device id, model name, credentials, app id and version. The device
	 * UUID is saved in GlobalVariables.deviceId and sent only as the MD5 hex of its string form.
	 * The reply comes back under the key "userLoginStart".
	 */
	@Override
	public final void loginUser(String userName, String password) {
		UUID deviceUuid = GlobalVariables.deviceId = GlobalVariables.getDeviceUuid(this);
		MD5 md5 = new MD5();
		try {
			md5.Update(deviceUuid.toString(), null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String encDeviceUuid = md5.asHex();
		String uuidText = "encDeviceUuid = " + encDeviceUuid;
		String deviceName = Build.MODEL;
		String deviceNameText = "deviceName = " + deviceName;

		JSONObject jsonObjSend = new JSONObject();
		try {
			jsonObjSend.put("device_id", encDeviceUuid);
			jsonObjSend.put("device_name", deviceName);
			jsonObjSend.put("username", userName);
			jsonObjSend.put("password", password);
			jsonObjSend.put("app_id", "YOUR_APP_ID");
			jsonObjSend.put("app_ver", "" + appVersion);
			jsonObjSend.put("app_platform", "AND");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		new BookDownloadStartTask("userLoginStart", "Users", "userLoginStart", jsonObjSend, this, false)
				.execute("https://www.bookstore.example/private/store/api/released/index.php");
	}

	/**
	 * Logs out only when a network is available and GlobalVariables.serverValid is set. The
	 * progress dialog is shown only outside landscape, and the "userLogout" reply dismisses it if
	 * it is present.
	 */
	@Override
	public final void logout() {
		if (!isNetworkAvailable()) {
			if ("NIP".equals("ASK"))
				showAlertMessage("Internet connection appears to be offline \n" +
						"\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			else
				showAlertMessage("No internet connection detected. Cannot log out");
		} else if (!GlobalVariables.serverValid) {
			showAlertMessage("Unable to connect server. Cannot log out");
		} else {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				loadingDialog = ProgressDialog.show(getParent(), "Logout", "Signing out...", true, false);
			}
			JSONObject jsonObjSend = new JSONObject();
			try {
				jsonObjSend.put("token", GlobalVariables.currentUser.token);
				jsonObjSend.toString(2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new BookDownloadStartTask("userLogout", "Users", "userLogout", jsonObjSend, this, false)
					.execute("https://www.bookstore.example/private/store/api/released/index.php");
		}
	}

	/**
	 * Chooses the tablet or phone layout, with pageSize 8 on tablets, reads the page extras,
	 * resets the thumbnail queue and creates the item lists. It then starts the magazine and book
	 * requests, wires the More buttons, finds the banner views and requests banners. The lists
	 * must exist before the loads, because the replies append to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (GlobalVariables.isTablet(getBaseContext())) {
			setContentView(R.layout.book_magazine_main_tablet);
			pageSize = 8;
		} else
			setContentView(R.layout.book_magazine_main);

		// pageCache, tabSection and pageName come from the launching intent and feed the error
		// texts. The error code calls contains() on tabSection, so tabSection needs to be
		// non-null.
		pageId = getIntent().getIntExtra("pageId", 0);
		pageCache = getIntent().getStringExtra("pageCache");
		tabSection = getIntent().getStringExtra("tabSection");
		pageName = getIntent().getStringExtra("pageName");

		uniqueId = "" + hashCode();

		bookIdQueue = new TreeMap<>();
		bookIdQueue.clear();

		GlobalVariables.logWarning();

		bookItems = new ArrayList<>();
		magazineItems = new ArrayList<>();

		loadMagazines();

		loadNextPage();

		magazineButton = (Button)findViewById(R.id.magazine_more_button);
		magazineButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The More buttons open a PageInDialog on the parent activity for the top-100
				// magazine or book list, each with its own title and cache prefix.
				PageInDialog pageInDialog =
						new PageInDialog(
								getParent(), //Dialog should receive parent context
								10,
								"Top 100 Magazines",
								"bestseller_magazine_top100_",
								"total");

				pageInDialog.show();
			}
		});

		bookButton = (Button)findViewById(R.id.book_more_button);
		bookButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PageInDialog pageInDialog = new PageInDialog(
						getParent(), //Dialog should receive parent context
						11,
						"Top 100 Books",
						"bestseller_book_top100_",
						"total");

				pageInDialog.show();
			}
		});

		bannerContainer = (RelativeLayout)findViewById(R.id.banner);
		bannerProgress = (ProgressBar)findViewById(R.id.banner_progress);

		if( bannerContainer == null )
		{
			GlobalVariables.logWarning();
		}

		loadAdBanners();

		// appVersion is set last; neither load request above sends it, and it stays empty if the
		// package lookup fails.
		appVersion = "";
		try {
			appVersion =
					getPackageManager()
							.getPackageInfo(getPackageName(), 0)
							.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Login prompt with three buttons. Login opens the login activity from the parent, Create
	 * Account opens it with createAccount set, and Cancel closes the dialog.
	 */
	@Override
	public final void showLoginRequiredDialog() {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(getParent());
		alertBox.setIcon(R.drawable.askb_icon);
		alertBox.setTitle("Not Login");
		alertBox.setMessage("please login before add book to cart.\n\n\u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e01\u0e48\u0e2d\u0e19\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32");
		alertBox.setNeutralButton("Login", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getParent(), AskbookandroidActivity.class);
				getParent().startActivity(intent);
			}
		});
		alertBox.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getParent(), AskbookandroidActivity.class);
				intent.putExtra("createAccount", true);
				getParent().startActivity(intent);
			}
		});
		alertBox.setNegativeButton("Cancel", null);
		alertBox.show();
	}
}
