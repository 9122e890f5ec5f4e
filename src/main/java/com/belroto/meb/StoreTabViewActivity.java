/*
 * Builds a tabbed store screen. onCreate first makes sure the shared GlobalVariables state is set
 * up and inflates the layout. It then adds tabs to the activity's TabHost, each backed by an
 * Intent that starts a child activity with the extras pageCache, pageId, tabSection and pageName.
 * On API 11 and later phones a tab shows only an icon; elsewhere it shows an icon and a label. The
 * scan tab depends on camera and autofocus checks, whose results are also written into
 * GlobalVariables.hasCamera and hasAutoFocus. When the tabs are in place, the first tab is
 * selected and a StoreTabChangeListener is attached.
 */
package com.belroto.meb;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import unnamed.StoreTabChangeListener;

/**
 * Hosts the store tabs. The TabHost launches each child activity from an intent built in onCreate,
 * and this class keeps the host and the incoming page name as fields.
 */
public class StoreTabViewActivity extends TabActivity {
	/**
	 * TabHost supplied by TabActivity, cached in onCreate before any tab is added and read by
	 * every addTab call there.
	 */
	private TabHost tabHost;
	/**
	 * Page name from the launching intent, kept in a field so the category tab intent can forward
	 * it as its own pageName extra.
	 */
	private String pageName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   
		   // Shared state is set up only while appData is still null, using this activity as
		   // context; an existing appData is left untouched.
		   if (GlobalVariables.appData == null) {
		   	GlobalVariables.logTrace();
		   	GlobalVariables.initialize(this);
		   }
		   
		   
		   // The content view is set before getTabHost, so the TabHost is taken from this layout
		   // rather than created by TabActivity.
		   setContentView(R.layout.storetabview);
		   
		   // Absent string extras read as null here, so pageCache, pageName and tabSection may all
		   // be null when the caller did not supply them.
		   String pageCache = getIntent().getStringExtra("pageCache");
		   
		   pageName = getIntent().getStringExtra("pageName");
		   
		   // A missing pageId falls back to 0, the same value every tab intent below passes on.
		   int pageId = getIntent().getIntExtra("pageId", 0);
		   String tabSection = getIntent().getStringExtra("tabSection");
		   
		   Resources resource = getResources(); // Resource object to get Drawables
		   tabHost = getTabHost(); // The activity TabHost
		   TabHost.TabSpec spec; // Reusable TabSpec for each tab
		   // Initial value pointing at this class; every tab below assigns a new Intent to this
		   // variable before calling setContent, so this first one is never used as tab content.
		   Intent intent = new Intent().setClass(StoreTabViewActivity.this, StoreTabViewActivity.class); // Reusable Intent for each tab
	       
		   // Tab strip styling is applied only on API 11 and later; older releases keep the
		   // default look.
		   if(Build.VERSION.SDK_INT >= 11) { // Build.VERSION_CODES.HONEYCOMB
			  TabWidget tabWidget = tabHost.getTabWidget();
			  
			  // The colour resource is set on the whole TabWidget, so it shows behind every
			  // indicator.
			  tabWidget.setBackgroundResource(R.color.storefootertabbgcolor);
			  
			  // Runs over the tabs the widget holds at this moment; each title view gets white
			  // text, and on tablets the text size is raised to 18.
			  for (int i = 0; i < tabWidget.getTabCount(); i++) 
			  {
	             TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
	             if (GlobalVariables.isTablet(this)) {
	               tv.setTextSize(18.0f);
                 }
	             tv.setTextColor(this.getResources().getColor(R.color.white));
			  }
	      
	      
		   }
		   
		   GlobalVariables.logTrace();
		   
	       if ("NIP".equals("ASK")) {
	       	
	        	
	           /// TAB 1 - Featured book
	           
	           intent = new Intent().setClass(StoreTabViewActivity.this, StoreTabSectionViewActivity.class);
		       	 
		       intent.putExtra("pageCache", "feature");
		       intent.putExtra("pageId", 0);
		       intent.putExtra("tabSection", "newentry");
		       intent.putExtra("pageName", "Store");
		       if(Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())){
		          spec = tabHost.newTabSpec("feature").setIndicator(null, resource.getDrawable(R.drawable.store_mini)).setContent(intent);
	              tabHost.addTab(spec);
	           } else {
	       	      spec = tabHost.newTabSpec("feature").setIndicator("STORE", resource.getDrawable(R.drawable.store_mini)).setContent(intent);
	              tabHost.addTab(spec);
	           }
	      
		       
	           // TAB 2 - Categories
	           if(Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())){
	           intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
		       
		       intent.putExtra("pageCache", "publisherRoot");
			   intent.putExtra("pageId", 0);
			   intent.putExtra("tabSection", "all");
			   intent.putExtra("pageName", "Categories & Publishers");
			   spec = tabHost.newTabSpec("publisherRoot").setIndicator(null, resource.getDrawable(R.drawable.category_mini)).setContent(intent);
			   tabHost.addTab(spec);
	           } else {
	       	   intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
		        
	       	   intent.putExtra("pageCache", "publisherRoot");
		       intent.putExtra("pageId", 0);
			   intent.putExtra("tabSection", "all");
			   intent.putExtra("pageName", "Categories & Publishers");
	       	   spec = tabHost.newTabSpec("publisherRoot").setIndicator("Categories", resource.getDrawable(R.drawable.category_mini)).setContent(intent);
	           tabHost.addTab(spec);
	           }
		       
	            
	          
	           //TAB SCAN
	       	   PackageManager packageManager = getPackageManager();
	       	   if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
	       		   // Autofocus is not available.
	       		   GlobalVariables.hasAutoFocus = false;
	       	   } else {
	       		   // Autofocus is available.
	       		   GlobalVariables.hasAutoFocus = true;
	       	   }
	       	   if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
	       		   // Camera is not available.
	       		   GlobalVariables.hasCamera = false;
	       	   } else {
	       		   // Camera is available.
	       		   GlobalVariables.hasCamera = true;
	       	   }
	       	   boolean hasCamera = GlobalVariables.hasCamera;
	       	   boolean hasAutoFocus = GlobalVariables.hasAutoFocus; 
	       	   
	       	   String hasCameraHasAutoFocus = "hasCamera = " + hasCamera + ", hasAutoFocus = " + hasAutoFocus;
	       	   GlobalVariables.logDebug();
	       	   if (GlobalVariables.hasCamera && GlobalVariables.hasAutoFocus) {
	       		   if(Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())) { // 3.0 Honeycomb
	       			 intent = new Intent().setClass(this, CameraTestActivity.class); // Scan Activity
	       	         intent.putExtra("pageCache", "scanRoot");
	                 intent.putExtra("pageId", 0);
	                 intent.putExtra("tabSection", "all");
	                 intent.putExtra("pageName", "Scan");
	           	    spec = tabHost.newTabSpec("scanRoot").setIndicator(null, resource.getDrawable(R.drawable.qrcode_mini)).setContent(intent);
	           	    tabHost.addTab(spec);
	           	   
	           	      } else {
	           	    intent = new Intent().setClass(this, CameraTestActivity.class); // Scan Activity
	       	        intent.putExtra("pageCache", "scanRoot");
	                intent.putExtra("pageId", 0);
	                intent.putExtra("tabSection", "all");
	                intent.putExtra("pageName", "Scan");
	           	    spec = tabHost.newTabSpec("scanRoot").setIndicator("SCAN", resource.getDrawable(R.drawable.qrcode_mini)).setContent(intent);
	           	    tabHost.addTab(spec);
	                  }
	           	   
	       	   }
	           
	           
	           
			   GlobalVariables.logTrace();
			   // TAB - Social
		       if(Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())){
		    	   intent = new Intent().setClass(this, WebViewClientActivity.class);
			       intent.putExtra("pageCache", "web");
			       intent.putExtra("pageId", 0);
			       intent.putExtra("tabSection", "web");
			       intent.putExtra("pageName", "Social");
			       spec = tabHost.newTabSpec("web").setIndicator(null, resource.getDrawable(R.drawable.social_network)).setContent(intent);
			       tabHost.addTab(spec);
		       } else {
		       	   intent = new Intent().setClass(this, WebViewClientActivity.class);
			       intent.putExtra("pageCache", "web");
			       intent.putExtra("pageId", 0);
			       intent.putExtra("tabSection", "web");
			       intent.putExtra("pageName", "Social");
		       	   spec = tabHost.newTabSpec("web").setIndicator("SOCIAL", resource.getDrawable(R.drawable.social_network)).setContent(intent);
                   tabHost.addTab(spec);
		       }
			
	       }
	       else {
		       if ("ASK".equals("MNH")) {

                       /// TAB 1 - Featured book
                       intent = new Intent().setClass(StoreTabViewActivity.this, StoreTabSectionViewActivity.class);

                       intent.putExtra("pageCache", "feature");
                       intent.putExtra("pageId", 0);
                       intent.putExtra("tabSection", "newentry");
                       intent.putExtra("pageName", "Feature");
                       if(Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())){
                           spec = tabHost.newTabSpec("feature").setIndicator(null, resource.getDrawable(R.drawable.store_mini)).setContent(intent);
                           tabHost.addTab(spec);
                       } else {
                           spec = tabHost.newTabSpec("feature").setIndicator("Feature", resource.getDrawable(R.drawable.store_mini)).setContent(intent);
                           tabHost.addTab(spec);
                       }
               }

		       GlobalVariables.logTrace();
		       
		       // TAB 1.5 - Category
		       if ("ASK".equals("MNH")) {
		       	         
	       	      if ("ASK".equalsIgnoreCase("MNH") || "CUB".equalsIgnoreCase("MNH")) {
	       		      intent = new Intent().setClass(this, StoreMyFollowBookActivity.class);
	       	          intent.putExtra("pageCache", "follow");
	                  intent.putExtra("pageId", 0);
	                  intent.putExtra("pageName", "My Following");
	                  intent.putExtra("tabSection", "follow");
		          if(Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())){
		          spec = tabHost.newTabSpec("follow").setIndicator(null, resource.getDrawable(R.drawable.follow_mini)).setContent(intent);
		          tabHost.addTab(spec);
		          } else {
		       	  spec = tabHost.newTabSpec("follow").setIndicator("My Following", resource.getDrawable(R.drawable.follow_mini)).setContent(intent);
		          tabHost.addTab(spec);
		          }
	             } else {
		            intent = new Intent().setClass(this, StoreCategoryActivity.class);
	                  intent.putExtra("pageCache", "category");
			          intent.putExtra("pageId", 0);
			          intent.putExtra("pageName", pageName);
			          intent.putExtra("tabSection", "Category");
	                if(Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())){
	                  spec = tabHost.newTabSpec("category").setIndicator(null, resource.getDrawable(R.drawable.category_mini)).setContent(intent);
	                  tabHost.addTab(spec);
	                } else {
	                  spec = tabHost.newTabSpec("category").setIndicator("Category", resource.getDrawable(R.drawable.category_mini)).setContent(intent);
	                  tabHost.addTab(spec);
	                }
	             }
	          }
		          
		          GlobalVariables.logTrace();
		          
		       // TAB 2 - Best Seller
			   intent = new Intent().setClass(StoreTabViewActivity.this, StoreTabSectionViewActivity.class);
		       	 
			   intent.putExtra("pageCache", "bestseller");
			   intent.putExtra("pageId", 0);
			   intent.putExtra("tabSection", "hit");
			   intent.putExtra("pageName", "Best Seller");
		       // Both conditions must hold for the icon-only form. For example, API 14 on a phone
		       // gets the bare star icon, while API 14 on a tablet or API 10 on any device shows
		       // the label "Store" beside it.
		       if(Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())){
		          spec = tabHost.newTabSpec("bestseller").setIndicator(null, resource.getDrawable(R.drawable.star_mini)).setContent(intent);
		          tabHost.addTab(spec);
		       } else {
		           spec = tabHost.newTabSpec("bestseller").setIndicator("Store", resource.getDrawable(R.drawable.star_mini)).setContent(intent);
		           tabHost.addTab(spec);
		       }
		       
		       GlobalVariables.logTrace();
		       // TAB 3 - Publishers / Categories
		       
	       	   if ("ASK".equals("MNH")) {

                       intent = new Intent().setClass(this, StoreTabSectionViewActivity.class);
                       intent.putExtra("pageCache", "publisherRoot");
                       intent.putExtra("pageId", 0);
                       intent.putExtra("tabSection", "all");
                       String tabText = "Publishers";
                       int tabIcon = R.drawable.publisher_mini;
                       if ("ASK".equalsIgnoreCase("MNH") || "CUB".equalsIgnoreCase("MNH")) {
                           tabText = "Categories";
                           tabIcon = R.drawable.category_mini;
                           intent.putExtra("pageName", "Categories & Publishers");
                       } else {
                           intent.putExtra("pageName", "Publisher");
                       }
                       if (Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())) {
                           spec = tabHost.newTabSpec("publisherRoot").setIndicator(null, resource.getDrawable(tabIcon)).setContent(intent);
                           tabHost.addTab(spec);
                       } else {
                           spec = tabHost.newTabSpec("publisherRoot").setIndicator(tabText, resource.getDrawable(tabIcon)).setContent(intent);
                           tabHost.addTab(spec);
                       }
               }
	            // TAB SCAN
	       	   PackageManager packageManager = getPackageManager();
	       	   // Autofocus is checked on its own. A camera that reports no autofocus still sets
	       	   // hasAutoFocus to false, which blocks the scan tab below.
	       	   if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
	       		   // Autofocus is not available.
	       		   GlobalVariables.hasAutoFocus = false;
	       	   } else {
	       		   // Autofocus is available.
	       		   GlobalVariables.hasAutoFocus = true;
	       	   }
	       	   // FEATURE_CAMERA refers to a back-facing camera, so a device with only a front
	       	   // camera stores hasCamera as false here.
	       	   if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
	       		   // Camera is not available.
	       		   GlobalVariables.hasCamera = false;
	       	   } else {
	       		   // Camera is available.
	       		   GlobalVariables.hasCamera = true;
	       	   }
	       	   // The scan tab is added only when both flags are true. A device with a camera but
	       	   // no autofocus gets one tab fewer, so the tab count differs between devices.
	       	   if (GlobalVariables.hasCamera && GlobalVariables.hasAutoFocus) {
	       		   if(Build.VERSION.SDK_INT >= 11 && !GlobalVariables.isTablet(getBaseContext())) {
	       			   // CameraTestActivity is started with the scanRoot cache key and the Scan
	       			   // page name. Both branches build the same intent and differ only in the
	       			   // indicator, which is icon-only or icon with the "Scan" label.
	       			   intent = new Intent().setClass(this, CameraTestActivity.class); // Scan Activity
	       			   intent.putExtra("pageCache", "scanRoot");
	       			   intent.putExtra("pageId", 0);
	       			   intent.putExtra("tabSection", "all");
	       			   intent.putExtra("pageName", "Scan");
	       			   spec = tabHost.newTabSpec("scanRoot").setIndicator(null, resource.getDrawable(R.drawable.qrcode_mini)).setContent(intent);
	       			   tabHost.addTab(spec);
	           	   
	       		   } else {
	       			   intent = new Intent().setClass(this, CameraTestActivity.class); // Scan Activity
	       			   intent.putExtra("pageCache", "scanRoot");
	       			   intent.putExtra("pageId", 0);
	       			   intent.putExtra("tabSection", "all");
	       			   intent.putExtra("pageName", "Scan");
	       			   spec = tabHost.newTabSpec("scanRoot").setIndicator("Scan", resource.getDrawable(R.drawable.qrcode_mini)).setContent(intent);
	       			   tabHost.addTab(spec);
	       		   }
	       	   
	       	   }
		 }    
		 
		 GlobalVariables.logTrace();
		 // Start on the first tab
		 tabHost.setCurrentTab(0);
		 // The listener is attached last, so the selections made while tabs were being added,
		 // including setCurrentTab(0), are not reported to it. It receives this activity as its
		 // argument.
		 tabHost.setOnTabChangedListener(new StoreTabChangeListener(this));
	}
	
	/**
	 * Runs the platform resume first and then traces. getIntent returns the intent that started
	 * this activity unless setIntent has since replaced it.
	 */
	@Override public void onResume() {

		super.onResume();

		// The string is built from whether the intent carries any extras and from its
		// isBackFromStore flag, which defaults to false when absent. For example, an intent with
		// extras but without the flag yields "TabActivity RESUMEtruefalse".
		String resumeState = "TabActivity RESUME" + (getIntent().getExtras() != null)
				+ getIntent().getBooleanExtra("isBackFromStore", false);
		GlobalVariables.logTrace();
	}
}
