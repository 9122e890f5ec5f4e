/*
 * Shows an .mpub book taken from the intent's data. openBook unzips it into the cache, follows
 * container.xml to the OPF, keeps the spine chapters as canonical paths, and reads the NCX into
 * three parallel table-of-contents lists. openChapter reads one chapter's HTML and hands it, with
 * this activity, to EpubReaderWebView; the public methods below give the web view ways to report
 * page counts, page changes, swipes and taps. The position comes from saved state or the
 * "currentPage" extra, goes into the bundle in onSaveInstanceState and into mybooks in onPause.
 * With no chapters the activity finishes with RESULT_CANCELED.
 */
package com.belroto.meb.epub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.SpineToc;
import unnamed.TocItem;
import unnamed.ToggleGroupCheckListener;

/**
 * Shows an .mpub book (an EPUB zip) one chapter at a time in an EpubReaderWebView. The reading
 * position is kept in mybooks.current_page as chapter * 10000 + the position in the chapter in
 * 1/10000 of it.
 */
public class EpubReaderActivity extends Activity
{
	/** 1 reads left to right: a tap on the right edge turns to the next page. */
	public int readingDirection = 1;

	/**
	 * THEME_BUTTONS, THEME_BACKGROUNDS and THEME_TEXTS are parallel, indexed by theme (0 to 2).
	 */
	private static final int[] THEME_BUTTONS = { R.id.buttonNormal, R.id.buttonSepia, R.id.buttonNight };
	private static final int[] THEME_BACKGROUNDS = { R.color.epubviewerbgcolor, R.color.epub_sepia_bg,
			R.color.epub_night_bg };
	private static final int[] THEME_TEXTS = { R.color.epubviewertextcolor, R.color.epub_sepia_text,
			R.color.epub_night_text };
	/**
	 * Button i sets font size i + 1, so the seven buttons cover sizes 1 to 7. setUpControls
	 * indexes this array with webView.fontSize - 1, which needs a size in that range.
	 */
	private static final int[] SIZE_BUTTONS = { R.id.buttonSSS, R.id.buttonSS, R.id.buttonS, R.id.buttonM,
			R.id.buttonL, R.id.buttonXL, R.id.buttonXXL };

	private EpubReaderWebView webView;
	private ProgressBar progressBar;
	private View rootLayout;
	private View menuLayout;
	private SeekBar pageSeekBar;
	private TextView currentPageText;
	private TextView totalPageText;

	private String bookIdStr;
	/**
	 * Canonical paths in spine order; readNcx finds a TOC entry's chapter by comparing canonical
	 * paths against this list.
	 */
	private ArrayList<String> chapterPaths = new ArrayList<String>();
	/**
	 * tocLabels, tocChapters and tocAnchors are parallel: entry i of each describes the same
	 * contents line, and the anchor may be null.
	 */
	private ArrayList<String> tocLabels = new ArrayList<String>();
	private ArrayList<Integer> tocChapters = new ArrayList<Integer>();
	private ArrayList<String> tocAnchors = new ArrayList<String>();

	private int chapterIndex = 0;
	/**
	 * -1 means no stored place in the chapter; otherwise the place in 1/10000 of the chapter, from
	 * 1 to 9999.
	 */
	private int savedPosition = -1;
	/**
	 * Set by openChapter and used once in onPageLoaded.
	 */
	private String pendingAnchor;
	/**
	 * -1 until setPageCount is called; refreshPageInfo shows nothing while it is not positive.
	 */
	private int pageCount = -1;
	private int pageNumber = 0;
	private int theme = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (GlobalVariables.currentUser == null)
		{
			GlobalVariables.initialize(this);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.askepubviewerlayout);

		rootLayout = findViewById(R.id.epubRootLayout);
		webView = (EpubReaderWebView) findViewById(R.id.epubWebView);
		progressBar = (ProgressBar) findViewById(R.id.epubProgressBar);
		menuLayout = findViewById(R.id.epubButtonGroupContainer);
		pageSeekBar = (SeekBar) findViewById(R.id.epubPageSeekBar);
		currentPageText = (TextView) findViewById(R.id.epubCurentPageTextView);
		totalPageText = (TextView) findViewById(R.id.epubTotalPageTextView);

		Intent intent = getIntent();
		bookIdStr = intent.getStringExtra("bookIdStr");
		((TextView) findViewById(R.id.epubBookTitleTextView)).setText(intent.getStringExtra("bookName"));
		// Saved instance state wins over the intent extra, so a recreated activity resumes where
		// it was.
		int position = savedInstanceState != null ? savedInstanceState.getInt("currentPage")
				: intent.getIntExtra("currentPage", 0);
		// For example, 30250 gives chapter 3 with savedPosition 250, and 40000 gives chapter 4
		// with savedPosition -1, because 0 means the start of the chapter.
		chapterIndex = position / 10000;
		savedPosition = (position % 10000 == 0) ? -1 : position % 10000;

		setUpControls();

		try
		{
			// Exceptions are only printed. If reading the NCX fails, the chapters are already
			// listed, so the book still opens with a partial or empty contents list.
			openBook(new File(intent.getData().getPath()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (chapterPaths.isEmpty())
		{
			Toast.makeText(this, R.string.epub_open_failed, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// A stored chapter past the end of the spine falls back to the start of the book.
		if (chapterIndex >= chapterPaths.size())
		{
			chapterIndex = 0;
			savedPosition = -1;
		}
		openChapter(chapterIndex, null);
	}

	private void setUpControls()
	{
		findViewById(R.id.epubNextChapter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Does nothing on the last chapter.
				if (chapterIndex < chapterPaths.size() - 1)
				{
					openChapter(chapterIndex + 1, null);
				}
			}
		});
		findViewById(R.id.epubTocButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Row which of the dialog maps through the parallel lists to a chapter and an
				// optional anchor.
				showList(tocLabels.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						openChapter(tocChapters.get(which), tocAnchors.get(which));
					}
				});
			}
		});
		findViewById(R.id.epubFontButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				showList(getResources().getStringArray(R.array.epub_font_names), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						webView.setFontStyle(which);
					}
				});
			}
		});
		currentPageText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				showGoToPage();
			}
		});
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			// Only releasing the thumb turns the page, so dragging does not jump on every step.
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				webView.goToPage(seekBar.getProgress());
			}
		});

		final RadioGroup themeGroup = (RadioGroup) findViewById(R.id.toggleGroupTheme);
		themeGroup.setOnCheckedChangeListener(new ToggleGroupCheckListener());
		for (int i = 0; i < THEME_BUTTONS.length; i++)
		{
			// Final copy of i for the listener.
			final int index = i;
			findViewById(THEME_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					themeGroup.check(v.getId());
					theme = index;
					applyTheme();
				}
			});
		}
		// Marks the current theme's button; theme starts at 0.
		themeGroup.check(THEME_BUTTONS[theme]);

		final RadioGroup sizeGroup = (RadioGroup) findViewById(R.id.toggleGroupTextSize);
		sizeGroup.setOnCheckedChangeListener(new ToggleGroupCheckListener());
		for (int i = 0; i < SIZE_BUTTONS.length; i++)
		{
			final int fontSize = i + 1;
			findViewById(SIZE_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					sizeGroup.check(v.getId());
					webView.setFontSize(fontSize);
				}
			});
		}
		sizeGroup.check(SIZE_BUTTONS[webView.fontSize - 1]);
	}

	/**
	 * List dialog that reports the index of the chosen row to listener.
	 */
	private void showList(String[] items, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(this)
				.setAdapter(new ArrayAdapter<String>(this, R.layout.epubfontrowlayout,
						R.id.epubFontFamilyCellRowTextView, items), listener)
				.show();
	}

	private void showGoToPage()
	{
		final EditText pageField = new EditText(this);
		pageField.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this).setTitle(R.string.epub_go_to_page).setView(pageField)
				.setPositiveButton(R.string.epub_go, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// The number typed is 1-based; it is made 0-based and clamped to 0 to
							// totalPages - 1. For example, "0" gives page 0, and "99" in a 12-page
							// chapter gives page 11. Empty or too-large text throws
							// NumberFormatException, which only logs.
							int page = Integer.parseInt(pageField.getText().toString()) - 1;
							webView.goToPage(Math.max(0, Math.min(page, webView.totalPages - 1)));
						}
						catch (NumberFormatException e)
						{
							GlobalVariables.logDebug();
						}
					}
				}).show();
	}

	/**
	 * Unpacks the .mpub into the cache and reads its container.xml, its OPF (the spine gives the
	 * chapters in reading order) and the NCX the spine names (the table of contents).
	 */
	private void openBook(File mpubFile) throws IOException, XmlPullParserException
	{
		// One folder per book id under the cache; it is deleted first so files from an earlier
		// unpack don't remain.
		File bookDir = new File(getCacheDir(), "epub" + File.separator + bookIdStr);
		GlobalVariables.deleteDirectory(bookDir);
		// The trailing separator keeps the prefix test from accepting a sibling such as ".../123"
		// when the folder is ".../12".
		String bookDirPath = bookDir.getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(new FileInputStream(mpubFile));
		try
		{
			byte[] buffer = new byte[8192];
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				File file = new File(bookDir, entry.getName());
				// An entry whose canonical path falls outside the book folder stops the unpack
				// with an IOException.
				if (!(file.getCanonicalPath() + File.separator).startsWith(bookDirPath))
				{
					throw new IOException("Entry outside book folder: " + entry.getName());
				}
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// Creates parent folders for files whose folder entries the zip does not list or
				// lists later.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					// read returns -1 at the end of the current entry, which ends this loop.
					for (int n; (n = zip.read(buffer)) > 0;)
					{
						out.write(buffer, 0, n);
					}
				}
				finally
				{
					out.close();
				}
			}
		}
		finally
		{
			zip.close();
		}

		String opfPath = null;
		XmlPullParser parser = newParser(new File(bookDir, "META-INF/container.xml"));
		// Only the first rootfile counts; the loop stops once opfPath is set.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && opfPath == null; event = parser.next())
		{
			if (event == XmlPullParser.START_TAG && "rootfile".equals(parser.getName()))
			{
				// full-path is relative to the unpacked book folder.
				opfPath = new File(bookDir, parser.getAttributeValue(null, "full-path")).getPath();
			}
		}
		SpineToc spineToc = new SpineToc(opfPath);
		File opfDir = new File(opfPath).getParentFile();
		// Spine hrefs are resolved against the OPF's folder and made canonical so NCX targets can
		// be matched to them. Null items are skipped.
		for (Object item : spineToc.spineItems)
		{
			if (item != null)
			{
				chapterPaths.add(new File(opfDir, ((TocItem) item).getItemRef()).getCanonicalPath());
			}
		}
		if (spineToc.tocItem != null)
		{
			readNcx(new File(opfDir, spineToc.tocItem.getItemRef()));
		}
	}

	/** Each navPoint gives a label and the chapter (and anchor) its content src points at. */
	private void readNcx(File ncxFile) throws IOException, XmlPullParserException
	{
		XmlPullParser parser = newParser(ncxFile);
		// Holds the latest text element, which a later content tag takes as its label.
		String label = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			if (event != XmlPullParser.START_TAG)
			{
				continue;
			}
			if ("text".equals(parser.getName()))
			{
				label = parser.nextText().trim();
			}
			else if ("content".equals(parser.getName()))
			{
				// Only %20 is decoded. The part after the first '#' becomes the anchor and the
				// part before it the file.
				String src = parser.getAttributeValue(null, "src").replaceAll("%20", " ");
				String anchor = null;
				if (src.indexOf('#') >= 0)
				{
					anchor = src.substring(src.indexOf('#') + 1);
					src = src.substring(0, src.indexOf('#'));
				}
				// The target is resolved against the NCX's folder. Targets that are not in the
				// spine are dropped, so the three TOC lists stay the same length.
				int chapter = chapterPaths.indexOf(new File(ncxFile.getParentFile(), src).getCanonicalPath());
				if (chapter >= 0)
				{
					tocLabels.add(label);
					tocChapters.add(chapter);
					tocAnchors.add(anchor);
				}
			}
		}
	}

	/**
	 * Reads the whole file into a string and closes the reader before parsing, so the parser holds
	 * no open file.
	 */
	private static XmlPullParser newParser(File file) throws IOException, XmlPullParserException
	{
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		FileReader reader = new FileReader(file);
		try
		{
			StringBuilder text = new StringBuilder();
			char[] chars = new char[8192];
			for (int n; (n = reader.read(chars)) > 0;)
			{
				text.append(chars, 0, n);
			}
			parser.setInput(new StringReader(text.toString()));
		}
		finally
		{
			reader.close();
		}
		return parser;
	}

	/** Loads chapter index; once the page has loaded it jumps to anchor when one is given. */
	final void openChapter(int index, String anchor)
	{
		String html;
		try
		{
			File file = new File(chapterPaths.get(index));
			// Buffer sized to the file; the loop fills it in pieces until all bytes are read.
			byte[] bytes = new byte[(int) file.length()];
			InputStream in = new FileInputStream(file);
			for (int read = 0; read < bytes.length;)
			{
				read += in.read(bytes, read, bytes.length - read);
			}
			in.close();
			// Chapter files are decoded as UTF-8.
			html = new String(bytes, "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		// State changes only after a successful read, so an IOException leaves the current chapter
		// as it was. pageCount goes back to -1 until the new chapter's count arrives.
		chapterIndex = index;
		pendingAnchor = anchor;
		pageCount = -1;
		pageNumber = 0;
		menuLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		webView.loadBook(this, chapterPaths.get(index), html, progressBar);
	}

	private void applyTheme()
	{
		int background = getResources().getColor(THEME_BACKGROUNDS[theme]);
		int text = getResources().getColor(THEME_TEXTS[theme]);
		rootLayout.setBackgroundColor(background);
		webView.setBackgroundColor(background);
		currentPageText.setTextColor(text);
		totalPageText.setTextColor(text);
		// A javascript: URL sets the colours in the loaded page. The mask drops alpha: for
		// example, 0xFFF4ECD8 gives "#F4ECD8".
		webView.loadUrl("javascript:document.body.style.backgroundColor='"
				+ String.format("#%06X", background & 0xFFFFFF) + "';document.body.style.color='"
				+ String.format("#%06X", text & 0xFFFFFF) + "';");
	}

	/**
	 * step +1 is the next page, -1 the previous one; past the chapter's last or first page it
	 * opens the next chapter, or the previous one at its last page. One swipe turns one page.
	 */
	public final void turnPage(int slideDirection, int step)
	{
		// Turns nothing while the web view's isPageSwiped is set.
		if (webView.isPageSwiped)
		{
			return;
		}
		// For example, page 0 with step -1 gives -1, which opens the previous chapter at its
		// "lastColumn" anchor. Page 9 of 10 with step +1 gives 10, which opens the next chapter.
		// At the book's first or last page nothing happens.
		int target = webView.currentPage + step;
		if (target < 0)
		{
			if (chapterIndex > 0)
			{
				openChapter(chapterIndex - 1, "lastColumn");
			}
		}
		else if (target >= webView.totalPages)
		{
			if (chapterIndex < chapterPaths.size() - 1)
			{
				openChapter(chapterIndex + 1, null);
			}
		}
		else
		{
			webView.goToPage(target);
		}
	}

	public final void onPageSwipe(int slideDirection, int step)
	{
		turnPage(slideDirection, step);
	}

	public final void onCenterTap()
	{
		menuLayout.setVisibility(menuLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public final void onPageLoaded()
	{
		applyTheme();
		// The anchor is applied after the theme, and pendingAnchor is cleared so a later load does
		// not jump again.
		if (pendingAnchor != null)
		{
			webView.jumpToAnchor(pendingAnchor);
			pendingAnchor = null;
		}
	}

	/** The web view reloads the chapter with a new font or column count. */
	public final void prepareReload()
	{
		menuLayout.setVisibility(View.GONE);
	}

	/** After a reload the web view has worked out the page at the same relative place: show it. */
	public final void onPageRestored()
	{
		// Hands the web view back the page it computed and shows it in the page counter.
		webView.setCurrentPage(webView.currentPage);
		updateCurrentPage(webView.currentPage);
	}

	public final void updateCurrentPage(int page)
	{
		setPageNumber(page);
		refreshPageInfo();
	}

	public final int getSavedPosition()
	{
		return savedPosition;
	}

	public final void setSavedPosition(int position)
	{
		savedPosition = position;
	}

	public final void setPageCount(int count)
	{
		pageCount = count;
	}

	public final void setPageNumber(int page)
	{
		pageNumber = page;
	}

	public final void refreshPageInfo()
	{
		if (pageCount > 0)
		{
			// Shown 1-based and clamped to the last page: pageNumber 12 with pageCount 10 shows
			// "10". The seek bar runs from 0 to pageCount - 1.
			currentPageText.setText(String.valueOf(Math.min(pageNumber, pageCount - 1) + 1));
			totalPageText.setText("/ " + pageCount);
			pageSeekBar.setMax(pageCount - 1);
			pageSeekBar.setProgress(pageNumber);
		}
	}

	@Override
	public void onBackPressed()
	{
		Intent result = new Intent();
		// The caller receives this message in the result intent.
		result.putExtra("message", "checkIsMyBooksValidAsync");
		setResult(RESULT_CANCELED, result);
		finish();
	}

	/** The place read: chapter * 10000 + the position in the chapter in 1/10000 of it. */
	private int readingPosition()
	{
		// A stored savedPosition wins. Otherwise the place comes from the page, by integer
		// division: chapter 2, page 3 of 8 gives 20000 + 30000 / 8 = 23750.
		int position = chapterIndex * 10000;
		if (savedPosition != -1)
		{
			position += savedPosition;
		}
		else if (webView.totalPages > 0)
		{
			position += webView.currentPage * 10000 / webView.totalPages;
		}
		return position;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("currentPage", readingPosition());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Nothing is written when the book did not open or no user is loaded.
		if (chapterPaths.isEmpty() || GlobalVariables.currentUser == null)
		{
			return;
		}
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
		db.execSQL("UPDATE mybooks SET current_page = ? WHERE user_name = ? AND book_id = ?;", new Object[] {
				readingPosition(), GlobalVariables.currentUser.userName, bookIdStr });
		db.close();
	}

	@Override
	protected void onDestroy()
	{
		// A popup still showing when the activity is destroyed would leak its window, so it is
		// dismissed before the web view is released.
		if (webView.popupWindow != null)
		{
			webView.popupWindow.dismiss();
		}
		webView.release();
		super.onDestroy();
	}
}
