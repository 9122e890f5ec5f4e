/*
 * Builds a store section screen: a TabActivity that reads its section from the parent tab host, or
 * from the pageCache extra when it has no parent, and fills its own TabHost with child activities
 * for the matching sub-sections. Each child tab gets an Intent carrying pageCache, pageId,
 * tabSection and pageName, so the content activity knows which listing to show. onCreate does all
 * the work in order: choose the layout, load the shared GlobalVariables state, read the extras,
 * add the tabs, pick the starting tab, then wire the listener, buttons and styling. The cart,
 * search and store shortcuts come from both the title-bar buttons and the options menu, which
 * share openCart.
 */
package com.belroto.meb;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.SectionTabChangeListener;

/**
 * Hosts the sub-section tabs of one store section; the tab strip itself is hidden at the end of
 * onCreate, so the tab made current there is what the user sees.
 */
public class StoreTabSectionViewActivity extends TabActivity {
	private TabHost tabHost;
	/**
	 * pageCache is used as the section tag only when there is no parent tab host; tabSection picks
	 * the starting tab for book and magazine sections.
	 */
	private String pageCache, pageName,tabSection;
	private TextView titleView;
	/**
	 * Kept only so onCreate can read the parent's current tab tag; it is null when this activity
	 * is not embedded in a TabActivity.
	 */
	private TabActivity parentTab;
	private ImageButton leftButton, rightButton;
	private Button actionButton;
	/**
	 * Read from the pageId extra with a default of 0 and forwarded unchanged to every child tab
	 * that passes it on.
	 */
	private int pageId;
	
	public static void unusedHook() {}
	public static void unusedHookTwo() {}
	
	
	/**
	 * Loads GlobalVariables first if the cart has not been set up, then opens MyCartActivity for a
	 * result when the cart holds at least one item, and otherwise shows a centred long toast
	 * instead.
	 */
	final void openCart()
	{
		if(GlobalVariables.cart==null){
			GlobalVariables.initialize(this);
		}		
		if(GlobalVariables.cart.items.size()>0){
			Intent i = new Intent(getApplicationContext(), MyCartActivity.class);
			startActivityForResult(i, 0);
		}else{
			Toast toast = Toast.makeText(this, "No book in cart.\n \n \u0E44\u0E21\u0E48\u0E1E\u0E1A\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E43\u0E19\u0E15\u0E30\u0E01\u0E23\u0E49\u0E32", Toast.LENGTH_LONG);
			// The toast is centred both ways and shifted by half of its own default x and y
			// offsets.
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 
					toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		}
	}
	
	public final void openSearch()
	{
		Intent i = new Intent(getApplicationContext(), StoreSearchMainActivity.class);
		startActivity(i);
	}
	
	/**
	 * Checks appData, not cart, so it can skip initialisation in cases where openCart would still
	 * run it; unlike onCreate it does not call initDefaults first.
	 */
	public final void ensureGlobalsLoaded() 
	{
		if (GlobalVariables.appData == null) 
			GlobalVariables.initialize(this);
	}
	
	/**
	 * Starts a new MainTabViewActivity without finishing this one, so this screen stays on the
	 * back stack.
	 */
	public final void goToMainTab() 
	{
		Intent i = new Intent(getApplicationContext(), MainTabViewActivity.class);
		startActivity(i);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Tablets get the full layout and other devices the small one; both must define the four
		// title-bar view ids looked up below, or the later setOnClickListener calls would hit
		// null.
		if (GlobalVariables.isTablet(this)) 
			setContentView(R.layout.storetab_single_listview_main); 		
		else 
			setContentView(R.layout.storetab_single_listview_main_small);
		
		// initDefaults runs before initialize, and only when appData has not been loaded yet, so
		// returning to this screen in a live process reuses the existing globals.
		if (GlobalVariables.appData == null) 
		{
			GlobalVariables.initDefaults();
			GlobalVariables.initialize(this);
		}
        
		// Indicator text for the new-entry tabs on API 11 and later.
		String newLabel = "New Entry";
		if("NIP".equals("ASK"))
		{
			newLabel = "NEW";			
		}
		
		Intent intent = getIntent();
		// String extras come back null when the caller did not supply them; pageName must be
		// present because contains and trim are called on it directly.
		pageCache = intent.getStringExtra("pageCache");
		pageName = intent.getStringExtra("pageName");	
		// A missing pageId extra yields 0, and that 0 is then forwarded to the child tabs.
		pageId = intent.getIntExtra("pageId", 0);
		tabSection = intent.getStringExtra("tabSection");
		titleView = (TextView) findViewById(R.id.store_tabbar_txt);
		leftButton = (ImageButton) findViewById(R.id.store_tabbar_back);
		rightButton = (ImageButton) findViewById(R.id.store_tabbar_cart);
		actionButton = (Button) findViewById(R.id.store_tabbar_setting);						
		
		// The resources are needed only for the icon indicators used below API 11.
		Resources res = getResources(); 
		tabHost = getTabHost();
	    Intent intentMain = new Intent().setClass(this, StoreTabSectionViewActivity.class);
	    TabSpec tabSpec;
	    
	    
	    // getParent() is cast straight to TabActivity, so when this activity is embedded its
	    // parent must be a TabActivity or the cast throws.
	    parentTab = (TabActivity) getParent();
	    // The parent's current tab decides which section tabs are shown
	    String currentTabTag = pageCache;
		// Standalone launches keep pageCache as the section tag, and the tag must be non-null
		// because contentEquals is called on it below.
		if (parentTab != null)
			currentTabTag = parentTab.getTabHost().getCurrentTabTag();
		
		if("singletab".equals("publisher")){
			
		}
		
		// Any title containing Best Seller is shown as Store; e.g. "Best Sellers" becomes Store,
		// while " Comics " becomes "Comics" after trim.
		if (pageName.contains("Best Seller"))
			titleView.setText("Store");
		else
			titleView.setText(pageName.trim());
		
		if(!"NIP".equals("ASK") 
				|| !currentTabTag.contentEquals("feature") && !currentTabTag.contentEquals("book") && !currentTabTag.contentEquals("magazine")){
	    // The tag is matched exactly and case-sensitively; a tag that matches none of the branches
	    // below adds no tabs at all.
	    if(currentTabTag.contentEquals("feature"))
		{
	    	if(!"NIP".equals("ASK"))
	    	{
		    	//New Entry
		    	intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    	// For feature the child activity gets the resolved tag, a fixed section key, and
		    	// the fixed page name Feature, whatever pageName was passed in; the New Entry and
		    	// Recommend tabs are added in that order.
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "newentry");
		    	intentMain.putExtra("pageName", "Feature");
		    	
		    	// From API 11 the indicator is text only with a null drawable; older versions get
		    	// the same label plus an icon. Every tab below follows this pattern.
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("newentry").setIndicator(newLabel, null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
		    		tabSpec = tabHost.newTabSpec("newentry").setIndicator(newLabel, res.getDrawable(R.drawable.store_new)).setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	
		    	if("ASK".equalsIgnoreCase("MNH") && GlobalVariables.isTablet(this)) {
		    		//New Magazine		    	
			    	intentMain = new Intent().setClass(this, StoreMainActivity.class);
			    	intentMain.putExtra("pageCache", currentTabTag);
			    	intentMain.putExtra("pageId", pageId);
			    	intentMain.putExtra("tabSection", "newmagazine");
			    	intentMain.putExtra("pageName", "Feature");	
			    	tabSpec = tabHost.newTabSpec("newmagazine").setIndicator("New Magazines", null).setContent(intentMain);
			    	tabHost.addTab(tabSpec);
		    	}
		    	
		    	if("ASK".equalsIgnoreCase("MNH") 
		    			|| "CUB".equalsIgnoreCase("MNH"))
		    	{
			    	//Hall Of Fames
			    	intentMain = new Intent().setClass(this, StoreMainActivity.class);
			    	intentMain.putExtra("pageCache", currentTabTag);
			    	intentMain.putExtra("pageId", pageId);
			    	intentMain.putExtra("tabSection", "halloffame");
			    	intentMain.putExtra("pageName", "Feature");
			    	
			    	if (Build.VERSION.SDK_INT >= 11) {
			    		tabSpec = tabHost.newTabSpec("halloffame").setIndicator("Hall Of Fames", null)
			    			.setContent(intentMain);
			    		tabHost.addTab(tabSpec);
			    	}
			    	else {
			    		tabSpec = tabHost.newTabSpec("halloffame").setIndicator("Hall Of Fames", res.getDrawable(R.drawable.hot)).setContent(intentMain);
			    		tabHost.addTab(tabSpec);
			    	}
		    	}
		    	
		    	//Recommend
		    	intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "recommend");
		    	intentMain.putExtra("pageName", "Feature");
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("recommend").setIndicator("Recommend", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
		    		tabSpec = tabHost.newTabSpec("recommend").setIndicator("Recommend", res.getDrawable(R.drawable.star_b)).setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
	    	}
			
		}
	    else if(currentTabTag.contentEquals("bestseller"))
		{
			// The bestseller section adds New Entry, then Top Paid and Top Free, each tagged with
			// the page name Best Seller.
			if(!"ASK".equals("MNH"))
			{
				//New Entry
			    intentMain = new Intent().setClass(this, StoreMainActivity.class);
			    intentMain.putExtra("pageCache", currentTabTag);
			    intentMain.putExtra("pageId", pageId);
			    intentMain.putExtra("tabSection", "newentry");
			    intentMain.putExtra("pageName", "Best Seller");
			    
			    if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("newentry").setIndicator(newLabel, null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
				else {
				    tabSpec = tabHost.newTabSpec("newentry").setIndicator(newLabel, res.getDrawable(R.drawable.store_new)).setContent(intentMain);
				    tabHost.addTab(tabSpec);
				}
			}
			else
			{
				//Top Hit
			    intentMain = new Intent().setClass(this, StoreMainActivity.class);
			    intentMain.putExtra("pageCache", currentTabTag);
			    intentMain.putExtra("pageId", pageId);
			    intentMain.putExtra("tabSection", "hit");
			    intentMain.putExtra("pageName", "Best Seller");
			    
			    if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("hit").setIndicator("Top Hits", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
				else {
					tabSpec = tabHost.newTabSpec("hit").setIndicator("Top Hits", res.getDrawable(R.drawable.star_w)).setContent(intentMain);
					tabHost.addTab(tabSpec);
				}
			}
			
			//Top Paid
		    intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    // Top Paid and Top Free differ from the other tabs only in the tab tag, the label, the
		    // icon and the tabSection key, paid or free.
		    intentMain.putExtra("pageCache", currentTabTag);
		    intentMain.putExtra("pageId", pageId);
		    intentMain.putExtra("tabSection", "paid");
		    intentMain.putExtra("pageName", "Best Seller");
		    
		    if (Build.VERSION.SDK_INT >= 11) {
	    		tabSpec = tabHost.newTabSpec("paid").setIndicator("Top Paid", null)
	    			.setContent(intentMain);
	    		tabHost.addTab(tabSpec);
	    	}
			else {
			    tabSpec = tabHost.newTabSpec("paid").setIndicator("Top Paid", res.getDrawable(R.drawable.star_g)).setContent(intentMain);
			    tabHost.addTab(tabSpec);
			}
				
			//Top Free
		    intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    intentMain.putExtra("pageCache", currentTabTag);
		    intentMain.putExtra("pageId", pageId);
		    intentMain.putExtra("tabSection", "free");
		    intentMain.putExtra("pageName", "Best Seller");
		    
		    if (Build.VERSION.SDK_INT >= 11) {
	    		tabSpec = tabHost.newTabSpec("free").setIndicator("Top Free", null)
	    			.setContent(intentMain);
	    		tabHost.addTab(tabSpec);
	    	}
	    	else {
		        tabSpec = tabHost.newTabSpec("free").setIndicator("Top Free", res.getDrawable(R.drawable.star_y)).setContent(intentMain);
		        tabHost.addTab(tabSpec);
	    	}
		}
	    else if(currentTabTag.contentEquals("category") || currentTabTag.contentEquals("publisher"))
		{
	    	//New Entry
	    	intentMain = new Intent().setClass(this, StoreMainActivity.class);
	    	// Category and publisher sections use the key new rather than newentry and pass the
	    	// caller's pageName through, so the child shows the selected category or publisher
	    	// name.
	    	intentMain.putExtra("pageCache", currentTabTag);
	    	intentMain.putExtra("pageId", pageId);
	    	intentMain.putExtra("tabSection", "new");
	    	intentMain.putExtra("pageName", pageName);
	    	
	    	if (Build.VERSION.SDK_INT >= 11) {
	    		tabSpec = tabHost.newTabSpec("new").setIndicator(newLabel, null)
	    			.setContent(intentMain);
	    		tabHost.addTab(tabSpec);
	    	}
			else {
			    tabSpec = tabHost.newTabSpec("new").setIndicator(newLabel, res.getDrawable(R.drawable.store_new)).setContent(intentMain);
			    tabHost.addTab(tabSpec);
			}
			
			//Top Paid
		    intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    intentMain.putExtra("pageCache", currentTabTag);
		    intentMain.putExtra("pageId", pageId);
		    intentMain.putExtra("tabSection", "paid");
		    intentMain.putExtra("pageName", pageName);
		    
		    if (Build.VERSION.SDK_INT >= 11) {
	    		tabSpec = tabHost.newTabSpec("paid").setIndicator("Top Paid", null)
	    			.setContent(intentMain);
	    		tabHost.addTab(tabSpec);
	    	}
			else {
			    tabSpec = tabHost.newTabSpec("paid").setIndicator("Top Paid", res.getDrawable(R.drawable.star_g)).setContent(intentMain);
			    tabHost.addTab(tabSpec);
			}
			
			//Top Free
		    intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    intentMain.putExtra("pageCache", currentTabTag);
		    intentMain.putExtra("pageId", pageId);
		    intentMain.putExtra("tabSection", "free");
		    intentMain.putExtra("pageName", pageName);
		    
		    if (Build.VERSION.SDK_INT >= 11) {
	    		tabSpec = tabHost.newTabSpec("free").setIndicator("Top Free", null)
	    			.setContent(intentMain);
	    		tabHost.addTab(tabSpec);
	    	}
	    	else {
		        tabSpec = tabHost.newTabSpec("free").setIndicator("Top Free", res.getDrawable(R.drawable.star_y)).setContent(intentMain);
		        tabHost.addTab(tabSpec);
	    	}
		}
	    else if(currentTabTag.contentEquals("publisherRoot"))
		{
	    	// The publisherRoot section opens StoreCategoryActivity rather than StoreMainActivity,
	    	// since its tabs list publishers or categories rather than books.
	    	if("ASK".equalsIgnoreCase("MNH") 
	    			|| "CUB".equalsIgnoreCase("MNH")|| "NIP".equalsIgnoreCase("ASK")) 
		    {
	    		
	    		intentMain = new Intent().setClass(this, StoreCategoryActivity.class);
		    	intentMain.putExtra("pageCache", "category");
		    	intentMain.putExtra("pageId", 0);
		    	intentMain.putExtra("pageName", pageName);
		    	intentMain.putExtra("tabSection", "Category");
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("category").setIndicator("Categories", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
			        tabSpec = tabHost.newTabSpec("category").setIndicator("Categories", res.getDrawable(R.drawable.category)).setContent(intentMain);
			        tabHost.addTab(tabSpec);
		    	}

			    // a new Intent: the Categories tab keeps its own
			    intentMain = new Intent().setClass(this, StoreCategoryActivity.class);
			    intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "all");
		    	intentMain.putExtra("pageName", pageName);
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("allPublisher").setIndicator("Publishers", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
			        tabSpec = tabHost.newTabSpec("allPublisher").setIndicator("Publishers", res.getDrawable(R.drawable.publishers)).setContent(intentMain);
			        tabHost.addTab(tabSpec);
		    	}
		    }else if(!"ASK".equalsIgnoreCase("MNH") 
	    			&& !"CUB".equalsIgnoreCase("MNH") && !"NIP".equalsIgnoreCase("ASK")) 
		    {
		    	//Publishers
				intentMain = new Intent().setClass(this, StoreCategoryActivity.class);
				intentMain.putExtra("pageCache", currentTabTag);
				intentMain.putExtra("pageId", pageId);
				intentMain.putExtra("tabSection", "all");
				intentMain.putExtra("pageName", pageName);
				
				if (Build.VERSION.SDK_INT >= 11) {
					tabSpec = tabHost.newTabSpec("allPublisher").setIndicator("All", null)
						.setContent(intentMain);
					tabHost.addTab(tabSpec);
				}
				else {
					tabSpec = tabHost.newTabSpec("allPublisher").setIndicator("All", res.getDrawable(R.drawable.store_all)).setContent(intentMain);
					tabHost.addTab(tabSpec);
				}
			    
		    	//Publisher Only
		    	intentMain = new Intent().setClass(this, StoreCategoryActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "company");
		    	intentMain.putExtra("pageName", pageName);
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("publisherOnly").setIndicator("Publishers", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
			        tabSpec = tabHost.newTabSpec("publisherOnly").setIndicator("Publishers", res.getDrawable(R.drawable.publishers)).setContent(intentMain);
			        tabHost.addTab(tabSpec);
		    	}
		    	
		    	//Writer
		    	intentMain = new Intent().setClass(this, StoreCategoryActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "personal");
		    	intentMain.putExtra("pageName", pageName);
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("writerOnly").setIndicator("Writer", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
			        tabSpec = tabHost.newTabSpec("writerOnly").setIndicator("Writer", res.getDrawable(R.drawable.person)).setContent(intentMain);
			        tabHost.addTab(tabSpec);
		    	}
		    }
		}
	    }else{
	    	// Here the feature tabs load StoreBookMagazineMainActivity, and below API 11 the
	    	// new-entry indicator reads New rather than newLabel.
	    	if(currentTabTag.contentEquals("feature")){			    			    	    	
		    	//New Entry
		    	intentMain = new Intent().setClass(this, StoreBookMagazineMainActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "newentry");
		    	intentMain.putExtra("pageName", "Feature");
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("newentry").setIndicator(newLabel, null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
		    		tabSpec = tabHost.newTabSpec("newentry").setIndicator("New", res.getDrawable(R.drawable.store_new)).setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}			    	
						    	
		    	//Recommend
		    	intentMain = new Intent().setClass(this, StoreBookMagazineMainActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "recommend");
		    	intentMain.putExtra("pageName", "Feature");
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("recommend").setIndicator("RECOMMEND", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
		    		tabSpec = tabHost.newTabSpec("recommend").setIndicator("Recommend", res.getDrawable(R.drawable.star_b)).setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	
		    	
		    	//BEST SELLERS
		    	intentMain = new Intent().setClass(this, StoreBookMagazineMainActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "bestseller");
		    	intentMain.putExtra("pageName", "Best Sellers");		    	
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("bestseller").setIndicator("BEST SELLERS", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
			        tabSpec = tabHost.newTabSpec("bestseller").setIndicator("Best Sellers", res.getDrawable(R.drawable.store_best)).setContent(intentMain);
			        tabHost.addTab(tabSpec);
		    	}
		    	
		    	//TOP FREE
		    	intentMain = new Intent().setClass(this, StoreBookMagazineMainActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "free");
		    	intentMain.putExtra("pageName", "Free");
		    	
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("free").setIndicator("FREE", null)
		    		.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
		    		tabSpec = tabHost.newTabSpec("free").setIndicator("Free", res.getDrawable(R.drawable.star_y)).setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	
	    	}else if(currentTabTag.contentEquals("book") || currentTabTag.contentEquals("magazine")){
	    		
	    		//New Entry
		    	intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "newentry");
		    	intentMain.putExtra("pageName", "Feature");
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("newentry").setIndicator(newLabel, null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
		    		tabSpec = tabHost.newTabSpec("newentry").setIndicator("New", res.getDrawable(R.drawable.store_new)).setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}			    	
						    	
		    	//Recommend
		    	intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "recommend");
		    	intentMain.putExtra("pageName", "Feature");
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("recommend").setIndicator("RECOMMEND", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
		    		tabSpec = tabHost.newTabSpec("recommend").setIndicator("Recommend", res.getDrawable(R.drawable.star_b)).setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	
		    	
		    	//BEST SELLERS
		    	intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "bestseller");
		    	intentMain.putExtra("pageName", "Best Sellers");		    	
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("bestseller").setIndicator("BEST SELLERS", null)
		    			.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
			        tabSpec = tabHost.newTabSpec("bestseller").setIndicator("Best Sellers", res.getDrawable(R.drawable.store_best)).setContent(intentMain);
			        tabHost.addTab(tabSpec);
		    	}
		    		    	
		    	
		    	//TOP FREE
		    	intentMain = new Intent().setClass(this, StoreMainActivity.class);
		    	intentMain.putExtra("pageCache", currentTabTag);
		    	intentMain.putExtra("pageId", pageId);
		    	intentMain.putExtra("tabSection", "free");
		    	intentMain.putExtra("pageName", "Free");
		    	
		    	
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		tabSpec = tabHost.newTabSpec("free").setIndicator("FREE", null)
		    		.setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
		    	else {
		    		tabSpec = tabHost.newTabSpec("free").setIndicator("Free", res.getDrawable(R.drawable.star_y)).setContent(intentMain);
		    		tabHost.addTab(tabSpec);
		    	}
	    		
	    	}
	    }
	    
	    
	    // For book and magazine the tab position comes from the index of tabSection in
	    // StoreBookMagazineMainActivity.TAB_KEYS, so that array's order must match the order
	    // tabs are added. The last match wins, and a null or unmatched tabSection leaves index 0.
	    if(currentTabTag.contentEquals("book") || currentTabTag.contentEquals("magazine")){
	    	// Find the tab index for the requested section
			int findTabIndex = 0;
			for(int index=0; index < StoreBookMagazineMainActivity.TAB_KEYS.length; index++) {			
				if(StoreBookMagazineMainActivity.TAB_KEYS[index].equals(tabSection)){
					findTabIndex = index;			
				}
			}
			
			tabHost.setCurrentTab(findTabIndex);
	    }else{
	    	// All other sections open on the first tab added, whatever tabSection was passed.
	    	tabHost.setCurrentTab(0);
	    }
	    
        // The listener is attached only after the starting tab has been set, so that initial
        // selection is not reported to it; SectionTabChangeListener receives this activity.
        tabHost.setOnTabChangedListener(new SectionTabChangeListener(this));
		
		// The back button finishes this activity and returns to whatever started it.
		leftButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				finish();				
			}
		});
		
		// The cart button uses the same path as the View Cart menu item, so an empty cart shows
		// the toast instead of opening MyCartActivity.
		rightButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				openCart();
			}
		});
		
		// The settings-id button leads to the main tab screen instead.
		actionButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				goToMainTab();
			}
		});
		
		// From API 11 each indicator's title text is restyled; the loop runs over getTabCount(),
		// so it covers exactly the tabs added above.
		if (Build.VERSION.SDK_INT >= 11) {
		    TabWidget tabWidget = tabHost.getTabWidget();
			for (int tabCount = 0; tabCount < tabWidget.getTabCount(); tabCount++) {
				View view = tabWidget.getChildAt(tabCount);
				// Relies on each indicator view containing a TextView with the platform id
				// android.R.id.title.
				TextView textTab = (TextView)view.findViewById(android.R.id.title);
				if (GlobalVariables.isTablet(this)) {
					// Tablets get 18-unit title text, while other devices keep the default size
					// and only the colour changes.
					textTab.setTextSize(18);
				}
				textTab.setTextColor(this.getResources().getColor(R.color.black));
			}
		}
		
		// The tab strip is hidden, so the tab made current above is what the user sees.
		if("singletab".contains("singletab")){
			 TabWidget tabWidget = tabHost.getTabWidget();
			 tabWidget.setVisibility(View.GONE);
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 3 double as the order values and must match the cases in
		// onOptionsItemSelected.
		menu.add(0, 0, 0, "Back To Store").setIcon(R.drawable.back_shop_glow);
		menu.add(0, 1, 1, "Back To Shelf").setIcon(R.drawable.back_arrow_glow);
		menu.add(0, 2, 2, "View Cart").setIcon(R.drawable.cartdata);
		menu.add(0, 3, 3, "Search").setIcon(R.drawable.a3_g);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Back To Store opens StoreTabViewActivity for a result with request code 0, the same
			// code openCart uses.
			Intent intent = new Intent(this, StoreTabViewActivity.class);
			startActivityForResult(intent, 0);
			break;
		case 1:
			// Back To Shelf only finishes this activity.
			finish();
			break;
		case 2:
			openCart();
			break;
		case 3:
			openSearch();
			break;
		}
		// The superclass result is returned even for the items handled above.
		return super.onOptionsItemSelected(item);
	}
}
