/*
 * Shows a book's chapters as a grid of numbered cells and opens ReadingActivity for the tapped
 * chapter. onCreate reads the book number, name and daily flag from the intent extras, then starts
 * loader 112; onCreateLoader queries the chapters URI for that book, and onLoadFinished hands the
 * cursor to the adapter and records the chapter count. The adapter highlights the cell whose text
 * equals the last-read chapter string, and a tap saves the chosen chapter under a per-book
 * preference key before starting the reader. The options menu leads to other screens, links and a
 * night-mode toggle, and onRestart rebuilds the whole screen so the last-read chapter is read
 * again.
 */
package bible.louissegond.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import v1.CustomCursorAdapter;
import base.BaseActivity;
import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.R;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.demeureenfants.SalairePortera;
import bible.louissegond.demeureenfants.PrierMarchez;
import bible.louissegond.sauvesmaitre.FlechesGauche;
import bible.louissegond.sauvesmaitre.SoumisesDavid;
import bible.louissegond.sauvesmaitre.TableGouverneurs;
import helpers.BookHelper;

import androidx.appcompat.app.AppCompatDelegate;

public class ChapterActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private GridView gridView;
    private CustomCursorAdapter adapter;
    private CustomCursorAdapter.ViewHolder viewHolder;
    private TextView chapterView, titleView;
    private SharedPreferences preferences;
    /**
     * chapterCount stays null until onLoadFinished runs; a daily value of 0 means this screen
     * stays on the back stack after a tap.
     */
    private Integer book, chapterCount, daily;
    /**
     * lastChapter is kept as text because getView compares it with each cell's label string, not
     * with a number.
     */
    private String bookName, lastChapter;
    private Context context;
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils appUtils = AppUtils.INSTANCE;
    private int modType, fontSize;

    /**
     * Set only when the title tap has opened BookHelper, so onStop and onDestroy call close only
     * after an open.
     */
    private boolean bookHelperUsed;

    private Dialog dialog;
    /**
     * Maps the cursor column "capitulo" to the label view in each grid cell; the two arrays must
     * keep the same length and order.
     */
    String[] fromColumns = new String[]{"capitulo"};
    int[] toViews = new int[]{R.id.rsetablirPerpetuelle};

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the previous cursor open, because the loader owns it and closes it
        // itself.
        adapter.swapCursor(data);
        // The row count is taken as the chapter total, e.g. a cursor of 4 rows sends ChapQuant 4
        // to the reader.
        chapterCount = data.getCount();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onCreate(Bundle bundle) {
        ActionBar myActionBar;

        super.onCreate(bundle);
        setContentView(R.layout.lenfant_reussissait);
        context = this;

        appUtils.applyWindowStyle(this, getWindow());

        AntipatrisSurvecurent.counter = 0;

        myActionBar = getSupportActionBar();

        // Analytics
        if (analytics != null) {
            analytics.logScreen(this, "Chapters");
        }

        Bundle bundle2 = getIntent().getExtras();
        if (bundle2 != null) {
            book = bundle2.getInt("Book");
            bookName = bundle2.getString("BookName");
            daily = bundle2.getInt("Daily");

            // initLoader calls back into onCreateLoader, which reads the book field, so the extras
            // must be read before this line.
            LoaderManager.getInstance(this).initLoader(112, null, this);

            preferences = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
            // May be null when no chapter is recorded; the scroll step at the end of onCreate
            // checks for that.
            lastChapter = appUtils.getLastChapter(context, bookName);

            modType = preferences.getInt("modType", 1);
            fontSize = preferences.getInt("fontSize", 0);

            // The dialog is shown from the third recorded run onward (numRun 3 or more) and is
            // kept so onDestroy can dismiss it.
            if (preferences.getInt("numRun", 0) > 2) {
                dialog = appUtils.showDialog(context, analytics, "dial");
            }

            if (myActionBar != null) {
                myActionBar.setDisplayHomeAsUpEnabled(true);
                myActionBar.setDisplayShowHomeEnabled(true);
                myActionBar.setDisplayShowTitleEnabled(false);

                // Replaces the default action bar title with a custom view, so the book name can
                // be shown and tapped.
                View mActionBarView = LayoutInflater.from(ChapterActivity.this).inflate(R.layout.beaucoup_pains, null);
                titleView = mActionBarView.findViewById(R.id.wsamariePierre);

                myActionBar.setCustomView(mActionBarView);
                myActionBar.setDisplayShowCustomEnabled(true);

                titleView.setText(bookName);
            }

            gridView = findViewById(R.id.nmirriterSanctifie);
            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

            // The adapter starts with no cursor; rows appear only once onLoadFinished swaps the
            // loaded cursor in.
            adapter = new CustomCursorAdapter(ChapterActivity.this, R.layout.persuade_aujourdhui, null, fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View row = super.getView(position, convertView, parent);
                    // Each call overwrites this field with the holder of the row just built, so it
                    // only ever refers to the most recent row; onDestroy clears it.
                    viewHolder = (CustomCursorAdapter.ViewHolder) row.getTag();
                    if (viewHolder != null) {
                        TextView chapterNo = viewHolder.textView;
                        String position2 = chapterNo.getText().toString();
                        // Rows are recycled, so the else branch must reset the background and
                        // color; without it a reused view would keep the highlight, e.g. the view
                        // for chapter 3 reused for chapter 11.
                        if (position2.equals(lastChapter)) {
                            gridView.setItemChecked(position, true);
                            chapterNo.setBackground(ContextCompat.getDrawable(context, R.drawable.nebath_disrael));
                            chapterNo.setTextColor(getResources().getColor(android.R.color.white));
                        } else {
                            chapterNo.setBackground(ContextCompat.getDrawable(context, R.drawable.infidelite_refuge));
                            chapterNo.setTextColor(getResources().getColor(R.color.cdhierCest));
                        }
                    }
                    return row;
                }
            };

            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView adapterView, View view, int i, long l) {

                    chapterView = view.findViewById(R.id.rsetablirPerpetuelle);
                    // The chapter number comes from the cell's own text, not from the position, so
                    // a label like "7" yields 7.
                    Integer chapNumber = Integer.valueOf(chapterView.getText().toString());

                    view.setSelected(true);

                    // Gives the tapped cell immediate visual feedback before the reader opens.
                    chapterView.setBackgroundResource(R.drawable.deffroi_disrael);
                    chapterView.setTextColor(getResources().getColor(android.R.color.white));

                    SharedPreferences.Editor editor = preferences.edit();
                    // The key combines a fixed prefix with the book name, e.g. bookName "X" gives
                    // "lastX", so each book keeps its own last chapter.
                    String key = "last" + bookName;
                    editor.putString(key, String.valueOf(chapNumber));
                    editor.apply();

                    Intent intent = new Intent(ChapterActivity.this, ReadingActivity.class);
                    intent.putExtra("Book", book);
                    intent.putExtra("Chap", chapNumber);
                    // Cells only exist after onLoadFinished has filled the adapter, so by the time
                    // a tap arrives chapterCount has been set.
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    // For a daily entry this screen finishes first, so Back from the reader skips
                    // the chapter grid.
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(intent);
                }
            });
        }
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens BookHelper for the current book number and marks it so the lifecycle
                // methods close it later.
                BookHelper.INSTANCE.open(context, book);
                bookHelperUsed = true;
            }
        });

        if (lastChapter != null) {
            // Posting defers the scroll to the grid's message queue, after onCreate returns and
            // the grid has its adapter; lastChapter "5" selects position 4, as chapter numbers
            // start at 1.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(Integer.parseInt(lastChapter) - 1);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fidele_demeure, menu);

        MenuItem nightItem = menu.findItem(R.id.menu_night);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);

        // Store and video entries stay hidden unless their feature flags "str" and "vid" are
        // enabled.
        if (!appUtils.isFeatureEnabled(context, "str")) storeItem.setVisible(false);
        if (!appUtils.isFeatureEnabled(context, "vid")) videoItem.setVisible(false);

        // modType 2 means dark mode is active, so the night entry gets the alternative title.
        if (modType == 2) nightItem.setTitle(getResources().getString(R.string.wcharranEnviron));

        return true;
    }

    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Detaching the cursor here does not close it; closing happens in onLoaderReset.
            adapter.swapCursor(null);
        }
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        if (viewHolder != null) {
            viewHolder = null;
        }
        if (bookHelperUsed) {
            BookHelper.INSTANCE.close();
        }
        // dismiss removes the window, and cancel then also fires any cancel listener set by
        // appUtils.showDialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        Analytics analytics = this.analytics;
        Activity activity = this;
        // Branches that build an Intent fall through to the shared startActivity at the end;
        // branches that act directly return early.
        int id = item.getItemId();

        if (id == R.id.menu_fav) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Favorites");
            }
            intent = new Intent(activity, TableGouverneurs.class);
        } else if (id == R.id.menu_notes) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Notes");
            }
            intent = new Intent(activity, SoumisesDavid.class);
        } else if (id == R.id.menu_high) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Marked");
            }
            intent = new Intent(activity, FlechesGauche.class);
        } else if (id == R.id.menu_night) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Night");
            }
            // Stored value 1 switches to dark and stores 2; any other value, including 2, switches
            // to light and stores 1.
            if (modType == 2 || modType != 1) {
                // Change to Light mode
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modType = 1;
            } else {
                // change to Dark mode
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                modType = 2;
            }
            preferences.edit().putInt("modType", modType).apply();
            // recreate rebuilds the activity so the new night mode and the menu title take effect
            // at once.
            recreate();
            return true;
        } else if (id == R.id.menu_rateus) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Rate Us");
            }
            appUtils.openRatingPage(context);
            return true;
        } else if (id == R.id.menu_more) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "More apps");
            }
            intent = new Intent("android.intent.action.VIEW");
            // Opens the address stored in a string resource with whatever app handles a view
            // action.
            intent.setData(Uri.parse(getResources().getString(R.string.ymarchentPlainte)));
        } else if (id == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Feedback");
            }
            Intent intent1 = new Intent("android.intent.action.SEND");

            intent1.putExtra("android.intent.extra.EMAIL", new String[]{getResources().getString(R.string.jdepheseAvaient)});
            intent1.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.bouvrageLeternel) + ": " + getPackageName());
            // The message/rfc822 type lets the chooser offer mail apps, with the address and a
            // subject ending in the package name.
            intent1.setType("message/rfc822");

            intent = Intent.createChooser(intent1, getResources().getString(R.string.qpresentsMaison));

        } else if (id == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Settings");
            }
            intent = new Intent(activity, PrierMarchez.class);
        } else if (id == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Remove ads");
            }
            String subscriptionId;
            String billingKey;

            subscriptionId = context.getResources().getString(R.string.xdevasteAccuserai);
            billingKey = context.getResources().getString(R.string.pdominerNations);

            // If either resource is empty the item is consumed and no screen opens.
            if (subscriptionId.equals("") || billingKey.equals("")) {
                return true;
            }

            intent = new Intent(activity, SubscriptionActivity.class);
        } else if (id == R.id.menu_share) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Share app");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.wlaccusentQuinzieme));
            // The shared text ends with the store details link for this app's own package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.rpremicesEtablies) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sendIntent.setType("text/plain");
            intent = Intent.createChooser(sendIntent, getResources().getString(R.string.vtheraphimMaison));
        } else if (id == R.id.menu_store) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Store");
            }
            appUtils.openLink(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter menu", "Click", "Video");
            }
            appUtils.openLink(context, "vid");
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            // Back is handled first; the superclass still receives the item afterwards.
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Reached only by branches that assigned intent; every other branch has already returned.
        startActivity(intent);
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // reload the screen when coming back to it
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // fontSize becomes the decimal digits of the scale, e.g. 0 gives "1.0f" and 1.0, 2 gives
        // 1.2; Float.parseFloat accepts the trailing f.
        String font_size = "1." + String.valueOf(fontSize) + "f";
        appUtils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(font_size));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases BookHelper whenever the screen stops, as the user may not come back through
        // onDestroy.
        if (bookHelperUsed) {
            BookHelper.INSTANCE.close();
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // swapCursor returns the cursor it replaced, which is closed here because the loader
            // is dropping it.
            Cursor cursor = adapter.swapCursor(null);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The chapters URI comes from the SalairePortera singleton and is shared by every book.
        Uri uri = SalairePortera.getInstance().chapsUri;

        // the book number is passed in the sort order argument
        return new CursorLoader(this, uri, null, null, null, String.valueOf(book));
    }

}
