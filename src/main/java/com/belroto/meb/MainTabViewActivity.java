/*
 * Hosts the reader's main tabbed screen, in which every tab is an embedded activity, under a title
 * bar with a Buy Book button and an Edit/Done action button. onCreate restores the current user,
 * builds the title and the tabs, and wires up both buttons. onPause and onResume coordinate shelf
 * syncing with the embedded MyBookActivity, and onResume also refreshes the title and action
 * button for whichever tab is current. Most shared state lives in GlobalVariables, chiefly
 * currentUser, which onRetainNonConfigurationInstance hands across a configuration change. Child
 * tab activities are reached through the local activity manager by tab tag, so the tags used when
 * tabs are added must match the tags tested elsewhere.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.belroto.meb.view.ResizableImageView;

import unnamed.BookItem2;
import unnamed.TabChangedListener;

public class MainTabViewActivity extends TabActivity {
	private Button buyBookButton;
	public Button actionButton;
    private TextView titleText;
    public TabHost tabHost;
    /**
     * Set true by onResume only when the current tab is mybook and holds a MyBookActivity, and
     * false on every other tab; other classes read and write it through isSynced and setSynced.
     */
    private boolean synced = false;

    // Called from the message dialog's click listener; does nothing.
    static void onDialogConfirmed(MainTabViewActivity activity, String message) {
    }

    /**
     * These static accessors take the activity as an argument and give other classes in the
     * package access to the private synced flag and title view.
     */
    public static void setSynced(MainTabViewActivity activity, boolean value) {
    	activity.synced = value;
    }

    public static boolean isSynced(MainTabViewActivity activity) {
    	return activity.synced;
    }

    public static TextView getTitleText(MainTabViewActivity activity) {
    	return activity.titleText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        GlobalVariables.logDebug();      
        
        // Published globally before anything else, so other code can reach this activity through
        // GlobalVariables.mainTab even if onCreate finishes early below.
        GlobalVariables.mainTab = MainTabViewActivity.this;
        boolean phone = GlobalVariables.hideUserName;
        // Tablets get their own layout. Both layouts must supply store_title, tabstore_buybook and
        // tabstore_edit, because these are used without a null check; only messageside is
        // optional.
        if (GlobalVariables.isTablet(this)) {
        	setContentView(R.layout.mybook_main_tab_view_tablet);        	
        } else {
        	setContentView(R.layout.mybook_main_tab_view);
        }
        
        titleText = (TextView)this.findViewById(R.id.store_title);
        buyBookButton = (Button)this.findViewById(R.id.tabstore_buybook);
        
        buyBookButton.setText("Buy Book");
        // Buy Book text is 20 on tablets and 12 on phones, in the default scaled-pixel unit of
        // setTextSize.
        if (GlobalVariables.isTablet(this)) {
        	buyBookButton.setTextSize(20);
        } else {
        	int version = Build.VERSION.SDK_INT;        
        	buyBookButton.setTextSize(12);
        }
       
        actionButton = (Button)this.findViewById(R.id.tabstore_edit);   
        ResizableImageView img = (ResizableImageView)this.findViewById(R.id.messageside);        
        if (img != null) {
        	img.setVisibility(View.VISIBLE);
        }
                
        if ("CUB".equals("ASK")) {
			View tabContent = this.findViewById(android.R.id.tabcontent);
        	tabContent.setBackgroundResource(R.drawable.top_bg);       
        }
        
        
        // Selected state is what lets a TextView with marquee ellipsizing scroll its text.
        titleText.setSelected(true);
        // currentUser is restored first from the instance retained across a configuration change,
        // then from the stored profile. Without a user the screen finishes, because the title
        // below reads currentUser.userName.
        if (GlobalVariables.currentUser == null) {
        	GlobalVariables.currentUser = (BookItem2)getLastNonConfigurationInstance(); 
            
            
            if (GlobalVariables.currentUser == null) {            	
            	GlobalVariables.initialize(this);
            	
            	// initialize is expected to load the stored profile into currentUser; if it is
            	// still null, the screen ends here before any tab is built.
            	if (GlobalVariables.currentUser == null) {
                    GlobalVariables.logDebug();
                    finish();
                    return;
            	}
            }            
        }
        
        // The default title is the user name plus "'s Shelf", so a user reader1 gives "reader1's
        // Shelf"; hideUserName replaces it with "My Shelf".
        String toptext = GlobalVariables.currentUser.userName + "'s Shelf";
        if (GlobalVariables.hideUserName) {
        	toptext = "My Shelf";
        } else {
        	if (GlobalVariables.currentUser != null) {
               if ("NIP".equals("ASK")) {
        		    SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
                    Cursor userCursor = db.rawQuery("SELECT * FROM " + "users" + " WHERE " + "user_name" + " = ?", 
                    		new String[]{GlobalVariables.currentUser.userName});
                    
                    if (userCursor.moveToFirst()) {
                    	String firstName = userCursor.getString(userCursor.getColumnIndex("firstname"));
                    	       			
                    	String s = "displayName " + firstName;
                        GlobalVariables.logVerbose();
                    	if (firstName != null) {
                    		toptext = firstName + "'s Shelf";
                    	} else {
                    		toptext = "My Shelf";
                    	}
                    } else {
                    	toptext = "My Shelf";
                    }                  
                    userCursor.close();
                    db.close();
               } else {
            	   toptext = GlobalVariables.currentUser.userName + "'s Shelf";
               }
        	}
        }
        
        
        Display display = getWindowManager().getDefaultDisplay();        
		int width = display.getWidth();
		int height = display.getHeight();
        
        titleText.setText(toptext);      
        Resources res = getResources(); 
		// getTabHost finds the TabHost in the layout set above, which TabActivity expects under
		// the android tabhost id.
		tabHost = getTabHost();  
				
		int version = Build.VERSION.SDK_INT;
			
		Intent i;
		TabHost.TabSpec spec; 		
        i = new Intent().setClass(this, MyBookActivity.class);
        
        
        // From API 11 on phones the indicator gets a null label, so only the icon shows; tablets
        // and older versions show both label and icon. Every tab below repeats this choice.
        if (version >= 11 && !GlobalVariables.isTablet(getBaseContext())) {
            spec = tabHost.newTabSpec("mybook").setIndicator(null, res.getDrawable(R.drawable.btn_mybook)).setContent(i);
        } else {
            spec = tabHost.newTabSpec("mybook").setIndicator("My Shelf", res.getDrawable(R.drawable.btn_mybook)).setContent(i);
        }
        
        tabHost.addTab(spec);
        
        // The archive tab runs a second MyBookActivity, distinguished from the shelf tab only by
        // the isInArchive extra set to true.
        i = new Intent().setClass(this, MyBookActivity.class);
        
        i.putExtra("isInArchive", true);       
        
        if (version >= 11 && !GlobalVariables.isTablet(getBaseContext())) {
            spec = tabHost.newTabSpec("archive").setIndicator(null, res.getDrawable(R.drawable.btc_archive)).setContent(i);
        } else {
            spec = tabHost.newTabSpec("archive").setIndicator("Archive", res.getDrawable(R.drawable.btc_archive)).setContent(i);
        }
        
        // Tabs are indexed in the order they are added, starting with mybook at 0 and archive at
        // 1.
        tabHost.addTab(spec);
       
        
        // The tags given here ("web", "contact", "wishlist", "setting") are the ones onResume maps
        // to title text, while "mybook" and "archive" are the only tags treated as shelf tabs.
        if (!"NIP".equals("ASK")) {
			 i = new Intent().setClass(this, WebViewClientActivity.class);			 
			 
			 if (version >= 11 && !GlobalVariables.isTablet(getBaseContext())) {
		         spec = tabHost.newTabSpec("web").setIndicator(null, res.getDrawable(R.drawable.btn_store)).setContent(i);
		     } else {
		         spec = tabHost.newTabSpec("web").setIndicator("Website", res.getDrawable(R.drawable.btn_store)).setContent(i);
		     }
	        
	        tabHost.addTab(spec);
	        
	        // The contact tab also runs WebViewClientActivity, from an intent that carries no
	        // extras.
	        i = new Intent().setClass(this, WebViewClientActivity.class);
	        
	        if (version >= 11 && !GlobalVariables.isTablet(getBaseContext())) {
		         spec = tabHost.newTabSpec("contact").setIndicator(null, res.getDrawable(R.drawable.btn_contact)).setContent(i);
		     } else {
		         spec = tabHost.newTabSpec("contact").setIndicator("Contact", res.getDrawable(R.drawable.btn_contact)).setContent(i);
		     }
	        
	        tabHost.addTab(spec);
        } else {
        	 i = new Intent().setClass(this, WishListActivity.class);
             
             if (version >= 11 && !GlobalVariables.isTablet(getBaseContext())) {
     	         spec = tabHost.newTabSpec("wishlist").setIndicator(null, res.getDrawable(R.drawable.btn_contact)).setContent(i);
     	     } else {
     	         spec = tabHost.newTabSpec("wishlist").setIndicator("Wish list", res.getDrawable(R.drawable.btn_contact)).setContent(i);
     	     }
     	        
     	     tabHost.addTab(spec);
        }
        
        i = new Intent().setClass(this, SettingActivity.class);
        
        if (version >= 11 && !GlobalVariables.isTablet(getBaseContext())) {
            spec = tabHost.newTabSpec("setting").setIndicator(null, res.getDrawable(R.drawable.btn_setting)).setContent(i);
        } else {
            spec = tabHost.newTabSpec("setting").setIndicator("Setting", res.getDrawable(R.drawable.btn_setting)).setContent(i);
        }
        
        tabHost.addTab(spec);
        
        // On API 11 and later the tab bar background and the tab title colours are restyled, once
        // every tab is added.
        if (version >= 11) {
            TabWidget tabWidget = tabHost.getTabWidget();
			tabWidget.setBackgroundResource(R.color.storefootertabbgcolor);			
			// getTabCount equals the number of indicator views, so each child j is an indicator
			// whose label is found under android.R.id.title. Tablets get size 18 text, and every
			// label gets the same colour.
			for (int j = 0; j < tabWidget.getTabCount(); j++) {
				
				String s = "---- tw get child " + j + " : " + tabWidget.getChildAt(j).getClass().getName();
                GlobalVariables.logDebug();
				
				TextView tv = (TextView) tabWidget.getChildAt(j).findViewById(android.R.id.title);
		        if (GlobalVariables.isTablet(this)) {
		        	tv.setTextSize(18);
		        }
				tv.setTextColor(getResources().getColor(R.color.text_color_trans));
			}			
		}       
        
        // Index 0 is the mybook tab, the first one added, so the shelf is what the screen opens
        // on.
        tabHost.setCurrentTab(0);
        
        tabHost.setOnTabChangedListener(new TabChangedListener(this));       
               
        // Buy Book runs openBuyBook, which checks the network and the server state before starting
        // the store.
        buyBookButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			openBuyBook();
    		}
    	});
        
        actionButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if ("ABC".equals("ASK")) {
    				if (GlobalVariables.currentUser.index <= 0) {
    					Intent intent = new Intent(MainTabViewActivity.this, StudentVerificationActivity.class);
    			        startActivityForResult(intent, 0);
    				} else {
    					String currentTabTag = tabHost.getCurrentTabTag();
    		    		    
    			        if (currentTabTag.equals("mybook") || currentTabTag.equals("archive")) {                        	    
    			            MyBookActivity mybook = (MyBookActivity)getLocalActivityManager().getActivity(currentTabTag);            
    			            mybook.toggleEditMode();
    			        }
    				}
    			} else {
    				// On the mybook or archive tab, the embedded MyBookActivity found by tag
    				// toggles its edit mode; on any other tab the tap does nothing. Both tags were
    				// added with MyBookActivity intents, so the cast holds.
    				String currentTabTag = tabHost.getCurrentTabTag();
    		    		    
    		        if (currentTabTag.equals("mybook") || currentTabTag.equals("archive")) {                        	    
    		            MyBookActivity mybook = (MyBookActivity)getLocalActivityManager().getActivity(currentTabTag);            
    		            mybook.toggleEditMode();
    		        }
    			}        		        		
    		}
    	});
        
        if ("ABC".equals("ASK")) {
			if (GlobalVariables.currentUser.index <= 0) {
				updateActionButtonVisible();
			} else {
				updateActionButton();
			}
		} else {
			// updateActionButton sets the Edit or Done text and then hides the button, so the
			// screen opens with it invisible unless updateActionButtonVisible is called later.
			updateActionButton();
		}              
        
        // A push message that the launcher handed on is shown once the tabs are up.
        String notificationMessage = getIntent().getStringExtra("notification_message");
        if (notificationMessage != null) {
        	// The OK button's listener keeps the message and hands it to onDialogConfirmed.
        	new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(notificationMessage)
        			.setPositiveButton("OK", new NotificationOkListener(this, notificationMessage)).show();
        }
    }
    
    /**
     * With no network a toast is shown. With a network but serverValid false a different toast
     * is shown. Only otherwise is the store opened.
     */
    public final void openBuyBook() {
    	String s = "uptime = " + SystemClock.uptimeMillis();
    	GlobalVariables.logDebug();
    	
    	if (!isNetworkAvailable()) {
			if ("NIP".equals("ASK")) {
				showToast("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			} else {
				showToast("No internet connection. Cannot open Buy Book");
			}
		} else if (GlobalVariables.serverValid) {
			// getActivity looks up the embedded activity by the current tag, so on a shelf tab
			// this yields the MyBookActivity that has to be reset.
			String tabtag = tabHost.getCurrentTabTag();
			Activity activity = getLocalActivityManager().getActivity(tabtag);			
			// Shelf tabs leave edit mode and stop their downloads before the store activity covers them.
			if (tabtag.equals("mybook") || tabtag.equals("archive")) {
				MyBookActivity mybook = (MyBookActivity)activity;			
				mybook.resetEditMode(false);
				mybook.clearDownloadQueue();
			}
			
			// The extras name the first store page: cache "feature", id 0, section "newentry",
			// title "New Entry". Request code 0 returns through onActivityResult, which only calls
			// the superclass.
			Intent intent = new Intent(this, StoreTabViewActivity.class);       
			intent.putExtra("pageCache", "feature");
			intent.putExtra("pageId", 0);
			intent.putExtra("tabSection", "newentry");
			intent.putExtra("pageName", "New Entry");
			startActivityForResult(intent, 0);
		} else {
			showToast("Unable to connect to server. Cannot open Buy Book");
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
    
    /**
     * Starts EditProfileActivity with request code 0; its result arrives in onActivityResult,
     * which only forwards to the superclass.
     */
    public final void openEditProfile() {
    	GlobalVariables.logDebug();      
         
        
    	Intent i = new Intent(getApplicationContext(), EditProfileActivity.class);

        if ("ASK".equals("CUB")) {
        	 i = new Intent(getApplicationContext(), WebViewClientActivity.class);
        	 i.putExtra("url", "https://secure.campus-books.example/e-book/EditProfile_app_ebook.php");
        }
        
        if ("ASK".equals("NIP")) {
	       	 i = new Intent(getApplicationContext(), WebViewClientActivity.class);	       	
	       	 i.putExtra("url", "https://www.reader-shop.example/ebooks/member-edit-profile/" + GlobalVariables.currentUser.token);
       }
        
        startActivityForResult(i, 0);
    }
    
    /**
     * Starts ChangePasswordActivity with request code 0, the same way openEditProfile starts the
     * profile editor.
     */
    public final void openChangePassword() {
    	GlobalVariables.logDebug();
        
        Intent i = new Intent(getApplicationContext(), ChangePasswordActivity.class);

        if ("ASK".equals("CUB")) {
        	 i = new Intent(getApplicationContext(), WebViewClientActivity.class);
        	 i.putExtra("url", "https://secure.campus-books.example/e-book/ChangePass.php");
        }
        
        if ("ASK".equals("NIP")) {
	       	 i = new Intent(getApplicationContext(), WebViewClientActivity.class);
	       	 i.putExtra("url", "https://www.reader-shop.example/ebooks/member-change-password/" + GlobalVariables.currentUser.userName);
       }
        
        startActivityForResult(i, 0);
    }
       
    /**
     * Hands the user to the next instance and clears the global. The new instance's onCreate then
     * finds currentUser null and takes the user from getLastNonConfigurationInstance instead of
     * reloading the profile.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {    		        
    	GlobalVariables.logDebug();
    	BookItem2 user = GlobalVariables.currentUser;
    	
    	GlobalVariables.currentUser = null;
    	
    	return user;
    }           
    
    @Override
    protected void onPause()
    {    	
    	super.onPause();
    	GlobalVariables.logDebug();      
        
		
		// The current tab's embedded activity is looked up by tag; its class name and tag decide
		// whether the shelf is involved.
		String tabtag = tabHost.getCurrentTabTag();
		Activity activity = getLocalActivityManager().getActivity(tabtag);		
		String s = "act.getClass().getName() = " + activity.getClass().getName();
		GlobalVariables.logDebug();
		
		// When the mybook shelf is current, its sync is marked pending before the screen is left.
		// The next onResume then takes the pending branch, which refreshes the list only if
		// validation is needed, instead of validating the sync.
		if (activity.getClass().getName().contains("MyBookActivity") && tabtag == "mybook") {
			MyBookActivity mybook = (MyBookActivity)activity;			
			
			if (!mybook.isSyncPending()) {
				mybook.setSyncPending(true);
			}
		}        
    }
    
    @Override
    protected void onRestart()
    {    	
    	GlobalVariables.logDebug();
    	
    	super.onRestart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	GlobalVariables.logDebug();
		// A user lost while paused is reloaded from the stored profile. If currentUser stays null,
		// the user-name title below is skipped and "My Shelf" is kept.
		if (GlobalVariables.currentUser == null) {
			GlobalVariables.initialize(MainTabViewActivity.this);
		}
		
		GlobalVariables.logDebug();
		
		if ("ABC".equals("ASK")) {
			if (GlobalVariables.currentUser.index <= 0) {
				actionButton.setText("Student Verification");
			    
				int textSize = 12;
			   	if (GlobalVariables.isTablet(this)) {
			   		textSize = 16;
			   	} else {
			   		textSize = 9;
			   	}
			    
			    actionButton.setTextSize(textSize);
			    actionButton.setVisibility(View.VISIBLE);
			} else {
				boolean isInEditMode = false;
				
				if (tabHost != null) {
					String currentTabTag = tabHost.getCurrentTabTag();
					if (currentTabTag.equals("mybook") 
							|| currentTabTag.equals("archive")) {			            
			            MyBookActivity mybook = (MyBookActivity)getLocalActivityManager().getActivity(currentTabTag);
			            
			            if (mybook != null) {
			            	isInEditMode = mybook.isEditing();
			            }
			       }
				}			 
			    
				if (isInEditMode) {
					actionButton.setText("Done");
				} else {
					actionButton.setText("Edit");
				}
				   
				int textSize = 12;
				if (GlobalVariables.isTablet(this)) {
					textSize = 20;
				} else {
					textSize = 12;
				}
				   
				actionButton.setTextSize(textSize);
			}
		} else {
		   // Refreshes only the action button's text and size. The text is Done while the current
		   // shelf tab's MyBookActivity is editing, and Edit otherwise, including on every
		   // non-shelf tab; size is 20 on tablets and 12 on phones, and visibility is left
		   // unchanged.
		   boolean isInEditMode = false;
			
			if (tabHost != null) {
				String currentTabTag = tabHost.getCurrentTabTag();
				if (currentTabTag.equals("mybook") 
						|| currentTabTag.equals("archive")) {			            
		            MyBookActivity mybook = (MyBookActivity)getLocalActivityManager().getActivity(currentTabTag);
		            
		            if (mybook != null) {
		            	isInEditMode = mybook.isEditing();
		            }
		       }
			}
			 
		   
		   if (isInEditMode) {
			   actionButton.setText("Done");
		   } else {
			   actionButton.setText("Edit");
		   }
		   
		   int textSize = 12;
		   	if (GlobalVariables.isTablet(this)) {
		   		textSize = 20;
		   	} else {
		   		textSize = 12;
		   	}
		   	
		    actionButton.setTextSize(textSize);
		}
    	
    	String tabtag = tabHost.getCurrentTabTag();
		Activity activity = getLocalActivityManager().getActivity(tabtag);
		
		
		
		String s = "onResume called on MainTabActivity ---- " + activity.getClass().getName() + " before isSynced " + synced;
		GlobalVariables.logDebug();
		// Sync step for the mybook tab. A pending sync (set by onPause) refreshes the book list
		// only when the shelf reports that validation is needed. With nothing pending, the shelf
		// validates on resume and then clears its validation flag. The synced flag records whether
		// this step ran.
		if (activity.getClass().getName().contains("MyBookActivity") && tabtag.equals("mybook")) {
			MyBookActivity mybook = (MyBookActivity)activity;
			
			if (mybook.isSyncPending()) {
				if (mybook.isNeedsSyncValidation()) {
					mybook.refreshBookList(true);
				}
			} else {			
				mybook.validateSyncOnResume();
				
				mybook.markSyncValidationNeeded(false);
			}			
			
			synced = true;
		    
		} else {
			synced = false;
			
			String s2 = "act.getClass().getName()" + activity.getClass().getName();
            GlobalVariables.logInfo();
            // When the settings tab is current, its fields are refreshed through populateSettings
            // each time this screen resumes.
            if (activity.getClass().getName().contains(SettingActivity.class.getName())) {
            	SettingActivity setting = (SettingActivity)activity;
           	    setting.populateSettings();
            }
		}
		
		s = "onResume called on MainTabActivity ---- " + activity.getClass().getName() + " set isSynced " + synced;
		GlobalVariables.logDebug();
		
		// Title by tag: web, setting, contact and wishlist get fixed text, and the shelf tabs get
		// the user-name form unless hideUserName is set. For example, on archive with user reader1
		// the title is "reader1's Archive", or "Archive" when hideUserName is set. Any unmatched
		// tag keeps "My Shelf".
		String toptext = "My Shelf";
        
        if (tabtag.equals("web")) {
        	toptext = "Website";
        } else if (tabtag.equals("setting")) {
        	toptext = "Setting";
        } else if (tabtag.equals("contact")) {
        	toptext = "Contact Us";
        } else if (tabtag.equals("wishlist")) {
        	toptext = "Wish List";
        } else {
           if (GlobalVariables.hideUserName) {
	        	if (tabtag.equals("mybook")) {
	        		toptext = "My Shelf";
	        	} else if (tabtag.equals("archive")) {
	        		toptext = "Archive";
	        	}
	       } else {
	    	   // The suffix after the user name is "'s Shelf" for mybook and "'s Archive" for
	    	   // archive.
	    	   String middleString = "'s Shelf";
	        	if (tabtag.equals("mybook")) {
	        		middleString = "'s Shelf";
	        	} else if (tabtag.equals("archive")) {
	        		middleString = "'s Archive";
	        	}
	        	
	        	if ("NIP".equals("ASK")) {
	        		SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
	                Cursor userCursor = db.rawQuery("SELECT * FROM " + "users" + " WHERE " + "user_name" + " = ?", 
	                		new String[]{GlobalVariables.currentUser.userName});
	                
	                if (userCursor.moveToFirst()) {
	                	String firstName = userCursor.getString(userCursor.getColumnIndex("firstname"));
	                	       			
	                	String s2 = "displayName " + firstName;
                        GlobalVariables.logVerbose();
	                	if (firstName != null) {
	                		toptext = firstName + middleString;
	                	} else {
	                		if (tabtag.equals("mybook")) {
	        	        		toptext = "My Shelf";
	        	        	} else if (tabtag.equals("archive")) {
	        	        		toptext = "Archive";
	        	        	} else {
	        	        		toptext = "My Shelf";
	        	        	}	                		
	                	}
	                } else {
	                	if (tabtag.equals("mybook")) {
	    	        		toptext = "My Shelf";
	    	        	} else if (tabtag.equals("archive")) {
	    	        		toptext = "Archive";
	    	        	} else {
	    	        		toptext = "My Shelf";
	    	        	}	                		
	                }                  
	                userCursor.close();
	                db.close();
	        	} else {
	        		// With no current user, the default "My Shelf" stays, even on the archive tab.
	        		if (GlobalVariables.currentUser != null) {
	        	       toptext = GlobalVariables.currentUser.userName + middleString;
	        	    }	        		
	        	}
	        	
	       }
        }
        
        titleText.setText(toptext);
    }
    
    @Override
    protected void onStop()
    {
    	GlobalVariables.logDebug();
    	
    	super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        GlobalVariables.logDebug();
    	
    	super.onDestroy();
    }
     
    /**
     * Applies the same text and size rules as onResume, then makes the button INVISIBLE, which
     * hides it but keeps its space in the layout.
     */
    public final void updateActionButton() {
    	if ("ABC".equals("ASK")) {
			if (GlobalVariables.currentUser.index <= 0) {
				actionButton.setText("Student Verification");
			    
				int textSize = 12;
			   	if (GlobalVariables.isTablet(this)) {
			   		textSize = 16;
			   	} else {
			   		textSize = 9;
			   	}
			    
			    actionButton.setTextSize(textSize);
			    actionButton.setVisibility(View.VISIBLE);
			} else {
				boolean isInEditMode = false;
				
				if (tabHost != null) {
					String currentTabTag = tabHost.getCurrentTabTag();
					if (currentTabTag.equals("mybook") 
							|| currentTabTag.equals("archive")) {			            
			            MyBookActivity mybook = (MyBookActivity)getLocalActivityManager().getActivity(currentTabTag);
			            
			            if (mybook != null) {
			            	isInEditMode = mybook.isEditing();
			            }
			       }
				}			 
			    
				if (isInEditMode) {
					actionButton.setText("Done");
				} else {
					actionButton.setText("Edit");
				}
				   
				int textSize = 12;
				if (GlobalVariables.isTablet(this)) {
					textSize = 20;
				} else {
					textSize = 12;
				}
				   
				actionButton.setTextSize(textSize);
				
				actionButton.setVisibility(View.INVISIBLE);
			}
		} else {
		   boolean isInEditMode = false;
			
			if (tabHost != null) {
				String currentTabTag = tabHost.getCurrentTabTag();
				if (currentTabTag.equals("mybook") 
						|| currentTabTag.equals("archive")) {			            
		            MyBookActivity mybook = (MyBookActivity)getLocalActivityManager().getActivity(currentTabTag);
		            
		            if (mybook != null) {
		            	isInEditMode = mybook.isEditing();
		            }
		       }
			}
			 
		   
		   if (isInEditMode) {
			   actionButton.setText("Done");
		   } else {
			   actionButton.setText("Edit");
		   }
		   
		   int textSize = 12;
		   	if (GlobalVariables.isTablet(this)) {
		   		textSize = 20;
		   	} else {
		   		textSize = 12;
		   	}
		   	
		    actionButton.setTextSize(textSize);
		    
		    actionButton.setVisibility(View.INVISIBLE);
		}
    	
	}
    
    /**
     * Applies the same text and size rules as updateActionButton, but its last step shows the
     * button instead of hiding it.
     */
    public final void updateActionButtonVisible() {
    	if ("ABC".equals("ASK")) {
			if (GlobalVariables.currentUser.index <= 0) {
				actionButton.setText("Student Verification");
			    
				int textSize = 12;
			   	if (GlobalVariables.isTablet(this)) {
			   		textSize = 16;
			   	} else {
			   		textSize = 9;
			   	}
			    
			    actionButton.setTextSize(textSize);
			} else {
				boolean isInEditMode = false;
				
				if (tabHost != null) {
					String currentTabTag = tabHost.getCurrentTabTag();
					if (currentTabTag.equals("mybook") 
							|| currentTabTag.equals("archive")) {			            
			            MyBookActivity mybook = (MyBookActivity)getLocalActivityManager().getActivity(currentTabTag);
			            
			            if (mybook != null) {
			            	isInEditMode = mybook.isEditing();
			            }
			       }
				}			 
			    
				if (isInEditMode) {
					actionButton.setText("Done");
				} else {
					actionButton.setText("Edit");
				}
				   
				int textSize = 12;
				if (GlobalVariables.isTablet(this)) {
					textSize = 20;
				} else {
					textSize = 12;
				}
				   
				actionButton.setTextSize(textSize);
			}
		} else {
			boolean isInEditMode = false;
			
			if (tabHost != null) {
				String currentTabTag = tabHost.getCurrentTabTag();
				if (currentTabTag.equals("mybook") 
						|| currentTabTag.equals("archive")) {			            
		            MyBookActivity mybook = (MyBookActivity)getLocalActivityManager().getActivity(currentTabTag);
		            
		            if (mybook != null) {
		            	isInEditMode = mybook.isEditing();
		            }
		       }
			}
			
			if (isInEditMode) {
				actionButton.setText("Done");
			} else {
				actionButton.setText("Edit");
			}
			
			int textSize = 12;
			if (GlobalVariables.isTablet(this)) {
				textSize = 20;
			} else {
				textSize = 12;
			}
			
			actionButton.setTextSize(textSize);
		}
		
		// Runs after either branch, so the button ends up visible whatever its text.
		actionButton.setVisibility(View.VISIBLE);
	}
    
    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; each of the three checks calls getActiveNetworkInfo again.
     */
    public final boolean isNetworkAvailable() {
		ConnectivityManager systemService = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		
		boolean isInternetPresent = false;
		if (systemService.getActiveNetworkInfo() == null || !systemService.getActiveNetworkInfo().isAvailable() || !systemService.getActiveNetworkInfo().isConnected()) {
			Log.v("ASKActivity", "---- No Internet Connection Detected! ----");
			isInternetPresent = false;
		} else {
			isInternetPresent = true;
		}
		
		// return true if internet present
		return isInternetPresent;
	}
	
	public final void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		// Centres the toast and shifts it by half of the default offsets it was created with.
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}
       

    /**
     * Dialog listener that captures the activity and the notification text, so the OK button can
     * pass both to onDialogConfirmed.
     */
    static class NotificationOkListener implements DialogInterface.OnClickListener {
        private MainTabViewActivity activity;
        private String message;

        NotificationOkListener(MainTabViewActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainTabViewActivity.onDialogConfirmed(activity, message);
        }
    }
}
