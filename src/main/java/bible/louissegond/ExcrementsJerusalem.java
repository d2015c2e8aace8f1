/*
 * Runs the home screen, a grid of book names that a CursorLoader reads from one of three content
 * URIs picked by three tabs or by horizontal swipes. selectTab highlights a tab, stores its URI in
 * currentUri and schedules a scroll toward the last opened book. Restarting loader 112 then makes
 * onCreateLoader query currentUri, and onLoadFinished swaps the rows into bookAdapter. The chosen
 * tab, last book, night mode and run count are kept in this class's preferences, so a later
 * onCreate restores the same tab and position. Tapping a book opens ChapterActivity, back opens an
 * exit dialog, and onResume sends a pending ExtraData request to another screen once.
 */
package bible.louissegond;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.demeureenfants.PrierMarchez;
import bible.louissegond.demeureenfants.SalairePortera;
import bible.louissegond.sauvesmaitre.FlechesGauche;
import bible.louissegond.sauvesmaitre.LieuxTsibeon;
import bible.louissegond.activities.ChapterActivity;
import bible.louissegond.sauvesmaitre.SoumisesDavid;
import bible.louissegond.sauvesmaitre.TableGouverneurs;
import bible.louissegond.activities.SubscriptionActivity;
import pub.devrel.easypermissions.EasyPermissions;
import base.BaseActivity;
import app.database.SwipeTouchListener;

import java.util.ArrayList;

import v1.CustomCursorAdapter;

/**
 * Implements the loader callbacks itself, so every initLoader and restartLoader call with id 112
 * returns its cursor to this activity's grid adapter.
 */
public class ExcrementsJerusalem extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Preference value appended after "1." to form the font scale in onResume, so 0 gives a scale
	 * of 1.0.
	 */
	private int fontSize;
	/**
	 * Night mode as stored under modType, passed straight to AppCompatDelegate, where 1 is
	 * MODE_NIGHT_NO and 2 is MODE_NIGHT_YES.
	 */
	private int modeType;
	private SharedPreferences.Editor prefsEditor;
    private TextView firstTab;
    private TextView secondTab;
    private TextView thirdTab;
    private TextView homeTitle;
    private GridView bookGrid;
    /**
     * Book id boundary read from a string resource in onCreate. selectTab uses it to decide
     * whether the saved lastBook falls in the second tab's range or the third tab's range.
     */
    public static int lastOldTestamentBook;
    /**
     * URI of the tab now shown. onCreateLoader queries it, and navigatePage compares it to pick
     * the neighbouring tab.
     */
    private Uri currentUri;
	private CustomCursorAdapter bookAdapter;
	private Dialog promoDialog;
	private Dialog introDialog;
	private TextView selectedBookName;
	private SharedPreferences prefs;
	/**
	 * Row id of the last book opened, restored from prefs and used as the scroll target whenever a
	 * tab is selected.
	 */
	private int lastBook;
	private final Analytics tracker;
	private final AppUtils appUtils;
	private final String[] columnNames;
	private final int[] viewIds;
	private boolean purchased;
	/**
	 * Pending screen request read from ExtraData. onResume opens the matching screen and then
	 * clears it.
	 */
	private String extraInfo;
	private CustomCursorAdapter.ViewHolder adapterHolder;
	private Context appContext;
	private AppCompatActivity hostActivity;
	private String refSource;
	/**
	 * Read from the exits preference, with a resource number as default. A value above zero lets
	 * the exit dialog show a reminder instead of closing.
	 */
	private int exitCount;
	private Dialog exitDialog;

	public ExcrementsJerusalem() {
		// nulo marks a launch with no referrer. onCreate keeps this value when the intent carries
		// no usable Ref extra.
		refSource	= "nulo";
		tracker 	= Analytics.INSTANCE;
		appUtils	= AppUtils.INSTANCE;
		// Column nombre of each cursor row is bound to the text view eavancerontRessuscitero in
		// each grid cell.
		columnNames = new String[] { "nombre"};
		viewIds		= new int[] {R.id.eavancerontRessuscitero };
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oreilles_rouleau);
		appContext = this;
		hostActivity = this;
        // Ad and tracking setup are skipped when the application class already reports them done.
        if(!AntipatrisSurvecurent.adsInitialized)
        {
            appUtils.initAds(getApplicationContext());
        }
        
        if(!AntipatrisSurvecurent.trackingInitialized)
        {
            appUtils.initTracking(appContext.getApplicationContext());
        }

        appUtils.applyWindowStyle(appContext, getWindow());

		// Lookup the tab TextViews
			firstTab = findViewById(R.id.tmarchaientCenteniers);
			secondTab = findViewById(R.id.odonneLorient);
			// Parsed with Integer.parseInt, so the resource must hold a plain integer or onCreate
			// throws NumberFormatException.
			lastOldTestamentBook = Integer.parseInt(appContext.getString(R.string.nfruitsVeille));
			LinearLayout jTabs = findViewById(R.id.evousmemesQuastu);
			// lastOldTestamentBook below 30 hides the whole tab row, so only the first tab's content
			// can be reached, apart from swipes.
			if (lastOldTestamentBook < 30) {
				jTabs.setVisibility(View.GONE);
			}
		thirdTab = findViewById(R.id.efoisCailles);

		// Default shared preferences
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);

		 // Preferences named after this activity's simple class name hold the home screen's saved
		 // state. The default preferences, read above, supply verTime and receive the permission
		 // flags.
		 prefs = appUtils.getPreferences(appContext, this.getClass().getSimpleName());
		 
		 AntipatrisSurvecurent.fontFamily = prefs.getString("pazwmarcherMultitude","DEFAULT");   
		fontSize = prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
	    String lastTab = prefs.getString("lastTab", "tmarchaientCenteniers");
	    int numRun = prefs.getInt("numRun", 0);
	    int mAlarmSet = prefs.getInt("isAlarm", 0);
		modeType = prefs.getInt("modType",1);		// 1 = day, 2 = night
		// defTime is expected as hour:minute text and feeds the daily alarm scheduled below.
		String defTime = defaults.getString("verTime", appUtils.getDefaultVerseTime());
	    exitCount = prefs.getInt("exits", Integer.parseInt(getString(R.string.tinnombrableRecolter)));
	    purchased = prefs.getBoolean("isPurchased", false);
	    extraInfo	= prefs.getString("ExtraData", "");
		
	    // ----PERMISSIONS----
	    boolean canLocate = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
	    // The permission states are rewritten to the default preferences on every onCreate, so
	    // they follow grants and revocations made since the last launch.
	    boolean canPhone  = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
	    boolean canOverL  = false;
	    // Settings.canDrawOverlays exists only from API 23, so older devices keep canOverL false.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canOverL = Settings.canDrawOverlays(appContext);
		}
	    defaults.edit().putBoolean("pref_perm_location", canLocate).apply();
	    defaults.edit().putBoolean("pref_perm_state", canPhone).apply();
	    defaults.edit().putBoolean("pref_perm_overlay", canOverL).apply();
	    
		// ---PREFERENCES----
		PreferenceManager.setDefaultValues(this,R.xml.pref, false);
		// Initialize pref editor
	    prefsEditor = prefs.edit();
		
		// Set night mode
		AppCompatDelegate.setDefaultNightMode(modeType);

	    // Read the referrer from the launch intent
		Bundle extras = getIntent().getExtras();
	    if (extras != null && !extras.isEmpty()) {
	    	refSource = extras.getString("Ref");
		}
			
	    // Turning null or empty into nulo means the equals checks below never run on null.
	    if (refSource == null || refSource.isEmpty()) {
	    	refSource = "nulo";
		}

	    if (tracker != null) {
			tracker.logScreen(this, "Home");
		}

	    // Run counting, alarm setup and promo scheduling happen only when the Ref extra names the
	    // splash or intro screen.
	    if (refSource.equals("Splash") || refSource.equals("IntroActivity")) {
	    	
			introDialog = appUtils.showDialog(appContext, tracker, "tool");
			// numRun is incremented and saved only on these launches, so the promo thresholds
			// below count launches from splash or intro.
			numRun++;
			// Set numRun count on SharedPreferences
				prefs.edit().putInt("numRun", numRun).apply();

			// Schedule the daily alarm
			if (mAlarmSet == 0) {
				if (this.getResources().getString(R.string.hrechappesSalomon).equals("1")) {
					// For defTime 07:05 the split gives hour 7 and minute 5, so fullTime is 7:5
					// because the int round trip drops leading zeros. isAlarm is then set to 1, so
					// this runs at most once.
					String[] parts = defTime.split(":");
					int minute = Integer.parseInt(parts[1]);
					int hour = Integer.parseInt(parts[0]);
					String fullTime = hour + ":" + minute;
					appUtils.scheduleAlarm(1, fullTime, appContext, "day", "largentdonneront.PoteauxLeternel", 1, "verTime");
					prefs.edit().putInt("isAlarm", 1).apply();
				}
			}

			// Show promo dialog on selected runs
			if (numRun == 3 || numRun == 5 || numRun == 7 || numRun == 9 || numRun == 12 ||
                numRun == 15 || numRun == 18 || numRun == 22 || numRun == 27 || numRun == 33 ||
                numRun == 38) {
				// On the listed run counts, the promo appears only when ads are allowed and a
				// tracker exists. Every other run count skips it.
				if (appUtils.canShowAds(appContext)) {
					if (refSource != null) {
						if (tracker!= null) {
							promoDialog = appUtils.createPromoDialog(tracker, appContext, this);
						}
					}
				}
			}

	    }
	    
		// A custom action bar view replaces the default title so that homeTitle can receive
		// clicks.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View customView = inflater.inflate(R.layout.beaucoup_pains, null);
			this.homeTitle = customView.findViewById(R.id.wsamariePierre);

			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(customView);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setElevation(0);
			this.homeTitle.setText(this.getResources().getString(R.string.wquastuSalomon));
			
		}

		// selectTab runs before initLoader below, so currentUri already names the saved tab when
		// onCreateLoader first queries.
		bookGrid = findViewById(R.id.tcorpsEunuques);
		bookGrid.setTextFilterEnabled(true);
		bookGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		
		 // Initialize tabs
    	selectTab(lastTab, bookGrid);
		// Create loader when activity is created
		LoaderManager.getInstance(hostActivity).initLoader(112, null, this);
		
		// The adapter starts with no cursor. Rows arrive in onLoadFinished through swapCursor.
		bookAdapter = new CustomCursorAdapter(appContext, R.layout.premier_paroles, null, columnNames, viewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
           
        };
		
		// Set adapter for the list
		bookGrid.setAdapter(bookAdapter);

		// Each tab listener saves its key as lastTab, updates the highlight and currentUri, then
		// restarts loader 112 so the grid reloads from the new URI. navigatePage reaches the same
		// steps through performClick.
		firstTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                //TODO: create constants for preferences
				//Reset position when tab changes
				appUtils.resetScroll(bookGrid, 1000);
				prefsEditor.putString("lastTab","tmarchaientCenteniers").apply();
	    		
	    		selectTab("tmarchaientCenteniers", bookGrid);
				// Restart loader for the selected tab
				LoaderManager.getInstance(hostActivity).restartLoader(112, null, ExcrementsJerusalem.this);
			}
			
		});
    	secondTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                //TODO: create constants for preferences
    			//Reset position when tab changes
				appUtils.resetScroll(bookGrid, 1000);
				prefsEditor.putString("lastTab","odonneLorient").apply();
    			
    			selectTab("odonneLorient", bookGrid);
    			
				// Restart loader for the selected tab
				LoaderManager.getInstance(hostActivity).restartLoader(112, null, ExcrementsJerusalem.this);
				
			}
    	});
    
        thirdTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                //TODO: create constants for preferences
    			//Reset position when tab changes
				appUtils.resetScroll(bookGrid, 1000);
				prefsEditor.putString("lastTab","efoisCailles").apply();
    			
    			selectTab("efoisCailles", bookGrid);
    			
				// Restart loader for the selected tab
				LoaderManager.getInstance(hostActivity).restartLoader(112, null, ExcrementsJerusalem.this);
				
			}
    	});
		
		
    	// The clicked row's id becomes lastBook both in prefs and in memory, so later tab
    	// selections scroll near the book just opened.
    	bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	      @Override
			  public void onItemClick(AdapterView parent, View view, int position, long id) {  
	    		 // The book name passed to ChapterActivity is read from the clicked cell's text,
	    		 // not from the cursor.
	    		 selectedBookName = view.findViewById(R.id.eavancerontRessuscitero);
	    		 String bookName = selectedBookName.getText().toString();
	    		 // Save last clicked item
	    		 prefsEditor.putInt("lastBook", (int) id);
	    		 prefsEditor.apply();
	    		 lastBook = (int) id;
	    		
	    		 view.setSelected(true);

	    		 Intent book = new Intent( ExcrementsJerusalem.this, ChapterActivity.class);
	    		    	book.putExtra("Book", (int) id);
	    		    	book.putExtra("BookName", bookName);
	    		 startActivity(book);
    	      } 	   
    	});
    	// Clicking the title shows the promo dialog
    	homeTitle.setOnClickListener(new View.OnClickListener() {
    		@Override
    	  	public void onClick(View view)
    	  	{
    			// Each title click builds a new promo dialog and replaces promoDialog, but only
    			// when a tracker exists.
    			if (tracker != null) {
    				tracker.logEvent(appContext, "Home title", "Click", "Play");
    				promoDialog = appUtils.createPromoDialog(tracker, appContext, ExcrementsJerusalem.this);
    			}
    		}
    	});
    	
    	 // Swipe on the grid switches between tabs
		 bookGrid.setOnTouchListener(new SwipeTouchListener(this) {
			  @Override
			  public void onSwipeLeft() {
				  // A left swipe moves to the next tab and a right swipe to the previous one, both
				  // through navigatePage.
				  navigatePage("next");
			  }
	
			  @Override
			  public void onSwipeRight() {
				  navigatePage("prev");
			  }
	
			});
		 appUtils.configureAds(AntipatrisSurvecurent.getAdConfig());
	}
	
	/**
	 * Cycles through the tabs by comparing currentUri with the three URIs. next goes first to
	 * second to third and back to first, and prev runs the other way. Any other direction, or a
	 * currentUri matching none of the three, leaves the tab unchanged.
	 */
	public void navigatePage(String direction) {

		 switch (direction) {
		      case "next":
		    	// Jump to next tab
		  	     if (currentUri == SalairePortera.getInstance().booksUri) {
		  	    	 secondTab.performClick();
				  } else if (currentUri == SalairePortera.getInstance().booksOldUri) {
		  	    	 thirdTab.performClick();
				  } else if (currentUri == SalairePortera.getInstance().booksNewUri) {
		  	    	 firstTab.performClick();
				  }
			  break;
		      case "prev":
		    	// Jump to previous tab
		  	     if (currentUri == SalairePortera.getInstance().booksUri) {
		  	    	 thirdTab.performClick();
				  } else if (currentUri == SalairePortera.getInstance().booksOldUri) {
		  	    	 firstTab.performClick();
		  	     } else if (currentUri == SalairePortera.getInstance().booksNewUri) {
						secondTab.performClick();
				 }
			  break;
		 }

	}
	
	 /**
	  * Maps a saved tab key to one of three branches. odonneLorient is the second tab,
	  * efoisCailles the third, and tmarchaientCenteniers or any unknown key the first. Each branch
	  * highlights its tab, stores its URI in currentUri and schedules a scroll toward lastBook.
	  * The loader is not restarted here, so callers must do that.
	  */
	 public void selectTab(String aTab, GridView mGrid) {
	    	  
	    	Uri updateUri = null;
	    	int convert = -1;
	    	
	    	switch(aTab) {
	    	case "odonneLorient":
	    		convert = 0;
	    		break;
	    	case "efoisCailles":
	    		convert = 1;
	    		break;
	    	case "tmarchaientCenteniers":
	    		convert = 2;
	    		break;
	    	}
			int listSelection;

	    	switch(convert) {
			case 0:
				secondTab.setBackgroundResource(R.drawable.donnera_rompue);
				thirdTab.setBackgroundResource(0);
				firstTab.setBackgroundResource(0);
				// Set color to tab text
				firstTab.setTextColor(Color.WHITE);
				thirdTab.setTextColor(Color.WHITE);
				secondTab.setTextColor(getResources().getColor(R.color.vinclineConvoqua));
				
				updateUri = SalairePortera.getInstance().booksOldUri;
				listSelection =    lastBook;
				
				currentUri = updateUri;
				// An id above lastOldTestamentBook belongs to the third tab, so the second tab is left
				// at its top. An id equal to lastOldTestamentBook still scrolls here.
				if (lastBook > lastOldTestamentBook) {
					scrollToPosition(mGrid, 0);
				}else {
					scrollToPosition(mGrid, listSelection);
				}
			break;
			case 1:
				thirdTab.setBackgroundResource(R.drawable.donnera_rompue);
				firstTab.setBackgroundResource(0);
				secondTab.setBackgroundResource(0);
				firstTab.setTextColor(Color.WHITE);
				thirdTab.setTextColor(getResources().getColor(R.color.vinclineConvoqua));
				secondTab.setTextColor(Color.WHITE);
				
				updateUri = SalairePortera.getInstance().booksNewUri;
				
				// Force listView status
				listSelection =    lastBook - lastOldTestamentBook;
	
				// The third tab's positions are offset by the boundary. For example, with a
				// boundary of 39 and lastBook 45, listSelection is 6.
				currentUri = updateUri;
				// A saved id below lastOldTestamentBook belongs to the second tab, so the third tab
				// is left at its top rather than given a negative position.
				if (lastBook >= lastOldTestamentBook) {
					
					scrollToPosition(mGrid, listSelection);
				} else {
					scrollToPosition(mGrid, 0);
				}
			break;
			// Reached for tmarchaientCenteniers and also for any key the switch above does not
			// name, since convert then stays -1.
			default:
				firstTab.setBackgroundResource(R.drawable.donnera_rompue);
				thirdTab.setBackgroundResource(0);
				secondTab.setBackgroundResource(0);
				firstTab.setTextColor(getResources().getColor(R.color.vinclineConvoqua));
				thirdTab.setTextColor(Color.WHITE);
				secondTab.setTextColor(Color.WHITE);
				
				updateUri = SalairePortera.getInstance().booksUri;
				listSelection =    lastBook;
				
				currentUri = updateUri;
				// The first tab scrolls to lastBook without any range check.
				scrollToPosition(mGrid, listSelection);
			}
	    }

	/**
	 * A closed cursor is ignored, leaving the grid on its previous rows. swapCursor hands back the
	 * old cursor without closing it, so closing is left to the loader that owns it.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// Swap the new cursor in.
		if (!data.isClosed()) {
			bookAdapter.swapCursor(data);
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
		// This is called when the last Cursor provided to the adapter
	    // is about to be closed.  We need to make sure we are no
	    // longer using it.
		if (bookAdapter != null) {
			// swapCursor returns the cursor held until now, and that cursor is closed here.
			Cursor mCursor = bookAdapter.swapCursor(null);
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}
	 
	    
	/**
	 * Waits 500 ms, then selects position - 1 and smooth-scrolls over 120 ms so row position - 2
	 * sits at the top. For position 5 that selects index 4 and brings index 3 to the top. A null
	 * grid, or a zero or negative position, does nothing, which is how selectTab keeps a tab at
	 * its top.
	 */
	public void scrollToPosition(GridView mGrid, int position) {
	  
	  if ( mGrid != null ) {
	          mGrid.postDelayed(new Runnable() {
	              @Override
	              public void run()
	              {
	               if ( position > 0 ) {

	                   mGrid.setSelection(position - 1);
					   mGrid.smoothScrollToPositionFromTop( position - 2,  0, 120 );
	                  }
	              }
	          }, 500);
	      }
	}

	/**
	 * Ignores id and args. The query always uses currentUri with no projection, selection or sort
	 * order, so each restart shows the rows of the last selectTab call.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Defaults to the first option if value is null
		if (currentUri == null) {
			currentUri = SalairePortera.getInstance().booksUri;
		}
		return new CursorLoader(hostActivity, currentUri, null, null, null, null);
		
	}

	/**
	 * Replaces the default back handling because super is never called. Back only opens the exit
	 * dialog, and leaving happens through its yes or more buttons.
	 */
	@Override
	public void onBackPressed() {

		exitDialog = new Dialog(ExcrementsJerusalem.this, R.style.popupRationaleStyle);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setCancelable(true);

		LayoutInflater inflater	 = LayoutInflater.from(ExcrementsJerusalem.this);
		LinearLayout alertLayout = (LinearLayout) inflater.inflate(R.layout.obscurci_portions, null);
		
		Button	  yesBtn	 = alertLayout.findViewById(R.id.yes);
		Button	  moreBtn	 = alertLayout.findViewById(R.id.more);
		Button	  noBtn  	 = alertLayout.findViewById(R.id.no);
		ImageView cancelBtn  = alertLayout.findViewById(R.id.cruz_de_salir);
		
        exitDialog.setContentView(alertLayout);

	    // Show dialog only if the activity is not finishing
	    if (hostActivity != null && !hostActivity.isFinishing()) {
			exitDialog.show();
		}
	    //  ---------- BUTTONS ---------//
	    yesBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	exitDialog.dismiss();
	        	exitDialog.cancel();
                
                // Leaving is deferred to an exit reminder only when the exit count is positive,
                // ads are allowed, no purchase is recorded and the open count is above one.
                // Otherwise the session is cleared and finishAffinity finishes this activity and
                // those below it in the task that share its affinity.
                if (exitCount > 0 && appUtils.canShowAds(appContext) && !purchased && ((AntipatrisSurvecurent)getApplication()).getOpenCount() > 1) {
            		appUtils.showExitReminder(exitCount, appContext, hostActivity);

				} else {
					appUtils.clearSession(getApplicationContext(), false);
					finishAffinity();
				}
	        }
	    });
	    
		
	    moreBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	exitDialog.dismiss();
	        	exitDialog.cancel();

				if (tracker != null) {
					// Track close dialog event
			      	tracker.logEvent(appContext, "Exit menu", "Button", "More");
				}

				// The more button opens a web page from a string resource, then closes the app the
				// same way as yes.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ymarchentPlainte)));
		     	startActivity(browserIntent);
				appUtils.clearSession(getApplicationContext(), false);
				finishAffinity();
                
	        }
	    });

	    noBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// No only dismisses the dialog, leaving the user on the home screen.
	        	exitDialog.dismiss();
	        }
	    });
	    
	    cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
                if (exitDialog != null) {
					exitDialog.dismiss();
				}
			}
		});
	    
	    // ----------------------------//   
	}

	/**
	 * Store and video entries are hidden unless their feature keys are enabled. When modeType is
	 * 2, the night entry gets an alternate title resource.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuCompat.setGroupDividerEnabled(menu, true);
		getMenuInflater().inflate(R.menu.fidele_demeure, menu);
		MenuItem nightItem = menu.findItem(R.id.menu_night);
		MenuItem storeItem = menu.findItem(R.id.menu_store);
		MenuItem videoItem = menu.findItem(R.id.menu_video);
		if (!appUtils.isFeatureEnabled(appContext, "str")) {
			storeItem.setVisible(false);
		}
		if (!appUtils.isFeatureEnabled(appContext, "vid")) {
			videoItem.setVisible(false);
		}
		if (modeType == 2) {
			nightItem.setTitle(getResources().getString(R.string.wcharranEnviron));
		}
		return true;
	}

    @Override
	public void onStart() {
        super.onStart();
        
        // When shouldExitApp reports true, the screen finishes as soon as it starts.
        if (appUtils.shouldExitApp(this)) {
        	finish();
        }
    }

    @Override
	public void onStop() {
        super.onStop();
                
     }
	
	@Override
    public void onDestroy() {
    	super.onDestroy();

		// Releases background work, views, cursor and dialogs. The grid's adapter is cleared
		// before the adapter's cursor is swapped out.
		appUtils.stopBackgroundWork(false, this);
	    extraInfo		  = null;
		if (bookGrid != null) {
			bookGrid.setAdapter(null);
		}
		if (bookAdapter != null) {
			bookAdapter.swapCursor(null);
		}
		if (adapterHolder != null) {
			adapterHolder = null;
		}
		// Cancel Exit Dialog
    	if (exitDialog != null) {
    		exitDialog.dismiss();
    		exitDialog.cancel();
    	}
		if (promoDialog != null) {
		    promoDialog.dismiss();
			promoDialog.cancel();
		}
		if (introDialog != null) {
			introDialog.dismiss();
			introDialog.cancel();
		}

		// Clear data from SharedPrefs
		SharedPreferences preferences = ExcrementsJerusalem.this.getApplicationContext().getSharedPreferences("BiblePreferences", MODE_MULTI_PROCESS);
		// Empties ExtraData in the BiblePreferences file, opened in multi-process mode.
		preferences.edit().putString("ExtraData", "").apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handle item selection
        Intent sysInt = null;
    	// Each entry logs a click when a tracker exists and then acts. Every branch, and any
    	// unknown id, reports the item as handled by returning true.
    	switch (item.getItemId()) {
    
	    	case R.id.menu_fav:
	    		if (tracker != null) {
			      	tracker.logEvent(appContext, "Home menu", "Click", "Favorites");
	    		}
	    		sysInt = new Intent(this, TableGouverneurs.class);
	    	    startActivity(sysInt);
				return true;
				
			case R.id.menu_notes:
	    		if (tracker != null) {
			      	tracker.logEvent(appContext, "Home menu", "Click", "Notes");
	    		}
	    		sysInt = new Intent(this, SoumisesDavid.class);
	    	    this.startActivity(sysInt);
				return true;
				
			case R.id.menu_high:
	    		if (tracker != null) {
			      	tracker.logEvent(appContext, "Home menu", "Click", "Marked");
	    		}
	    		sysInt = new Intent(this, FlechesGauche.class);
	    	    this.startActivity(sysInt);
				return true;
				
			case R.id.menu_night:
	    		if (tracker != null) {
			      	tracker.logEvent(appContext, "Home menu", "Click", "Night");
	    		}
				// Any mode other than 1 switches to day, and mode 1 switches to night. The saved
				// value is what onCreate passes to setDefaultNightMode after recreate.
				if (modeType == 2 || modeType != 1) {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					modeType = 1;
				}else {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					modeType = 2;
				}
				// Save night mode
				prefs.edit().putInt("modType", modeType).apply();
				// Change theme and recreate activity
				this.recreate();
				return true;
			case R.id.menu_rateus:
	    		if (tracker != null) {
			      	tracker.logEvent(appContext, "Home menu", "Click", "Rate Us");
	    		}
	    		appUtils.openRatingPage(appContext);
				return true;

			case R.id.menu_more:
	    		if (tracker != null) {
			      	tracker.logEvent(appContext, "Home menu", "Click", "More apps");
	    		}
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.ymarchentPlainte)));
		     	this.startActivity(browserIntent);  
				return true;
				
			case R.id.menu_feedback:
	    		if (tracker != null) {
			      	tracker.logEvent(appContext, "Home menu", "Click", "Feedback");
	    		}
				// Emailing
				sysInt = new Intent(Intent.ACTION_SEND);
	            sysInt.putExtra(Intent.EXTRA_EMAIL, new String[] { this.getResources()
	                    .getString(R.string.jdepheseAvaient) });
	            sysInt.putExtra(Intent.EXTRA_SUBJECT, this.getResources()
	                    .getString(R.string.bouvrageLeternel) + ": " + this.getPackageName());
	            // The message/rfc822 type makes the chooser offer mail apps. The subject joins a
	            // resource string and the package name.
	            sysInt.setType("message/rfc822");
	            this.startActivity(Intent.createChooser(sysInt, this.getResources()
	                    .getString(R.string.qpresentsMaison)));
				return true;
				
				
			case R.id.menu_settings:
	    		if (tracker != null) {
			      	tracker.logEvent(appContext, "Home menu", "Click", "Settings");
	    		}
	    		
	    		Intent m = new Intent(this, PrierMarchez.class);
        	    this.startActivity(m);
				return true;
			case R.id.menu_ads:
	    		if (tracker != null) {
			      	tracker.logEvent(appContext, "Home menu", "Click", "Remove ads");
	    		}
	    		// Skip when either string resource is empty
	    		if (this.getResources().getString(R.string.xdevasteAccuserai).equals("") ||
						this.getResources().getString(R.string.pdominerNations).equals("")) {
	    			return true;
	    		}
	    		Intent g = new Intent(this, SubscriptionActivity.class);
	    	 	this.startActivity(g);
				return true;

            case R.id.menu_share:

                if (tracker != null) {
                    tracker.logEvent(appContext, "Home menu", "Click", "Share app");
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);

                shareIntent.putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        this.getResources().getString(R.string.wlaccusentQuinzieme));

                // The shared text ends with a store listing address built from the runtime package
                // name, so it points at the installed package.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        this.getResources().getString(R.string.rpremicesEtablies)+
                                "\n https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, this
                        .getResources().getString(R.string.vtheraphimMaison)));
                return true;

			case R.id.menu_store:
				if (tracker != null) {
					tracker.logEvent(appContext, "Home menu", "Click", "Store");
				}
				// Open Promo link
				appUtils.openLink(appContext,"str");
				return true;

			case R.id.menu_video:
				if (tracker != null) {
					tracker.logEvent(appContext, "Home menu", "Click", "Video");
				}
				// Open Promo link
				appUtils.openLink(appContext,"vid");
				return true;

		}
        return true;
    }

    @Override
    public void onPause() {
    	super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();
    	if (appUtils.shouldExitApp(this)) {
	        finish();
    	}
		// fontSize is appended as digits after "1.", so 0 gives 1.0f, 2 gives 1.2f and 15 gives
		// 1.15f. Float.parseFloat accepts the trailing f.
		String dFont = "1." + this.fontSize + "f";
		// Set font size
		appUtils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(dFont));

		// Open the screen requested through ExtraData
		if (extraInfo != null && !extraInfo.equals("")) {

			Intent sysInt = null;

			// Each known ExtraData value picks a destination. An unknown value leaves sysInt null,
			// so nothing starts and extraInfo is kept.
			switch (extraInfo) {
				case "Daily":
				sysInt = new Intent(appContext, LieuxTsibeon.class);

					// The daily verse list is read by position, from index 0 for the chapter count
					// through index 7 for imgBg. When not empty it must hold at least eight
					// entries, and the numeric ones must parse as integers. An empty list still
					// opens the screen, but without verse extras.
					ArrayList<String> dailyData = appUtils.getDailyVerseData(appContext);

						if (dailyData.size() > 0) {

							int chapterCount = Integer.parseInt(dailyData.get(0));
							String vText = dailyData.get(1);
							int bookId = Integer.parseInt(dailyData.get(2));
							String bookName = dailyData.get(3);
							int vNumber = Integer.parseInt(dailyData.get(4));
							int cNumber = Integer.parseInt(dailyData.get(5));
							int dbId = Integer.parseInt(dailyData.get(6));
							int imgBg = Integer.parseInt(dailyData.get(7));

							sysInt.putExtra("ChapQuant", chapterCount);
							sysInt.putExtra("v_text", vText);
							sysInt.putExtra("b_name", bookName);
							sysInt.putExtra("v_number", vNumber);
							sysInt.putExtra("c_number", cNumber);
							sysInt.putExtra("b_id", bookId);
							sysInt.putExtra("imgBg", imgBg);
							sysInt.putExtra("from", "daily");

						}
					break;
				case "Random":
					sysInt = new Intent(appContext, LieuxTsibeon.class);
					break;
				case "Favorites":
					sysInt = new Intent(appContext, TableGouverneurs.class);
					break;
					case "Notes":
						sysInt = new Intent(appContext, SoumisesDavid.class);
						break;
				case "Settings":
					sysInt = new Intent(appContext, PrierMarchez.class);
					break;
			}

				// Clearing extraInfo and the stored ExtraData before starting makes the request
				// fire once, so a later onResume does not reopen the same screen.
				if (sysInt != null) {

					extraInfo = null;
					prefs.edit().putString("ExtraData", "").apply();
					sysInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(sysInt);
				}

		}

	}


}
