/*
 * Shows the verses that carry user notes in a list and lets the user mark, favorite, annotate,
 * copy and share each one. onCreate builds the list, its header and a loading overlay, then starts
 * loader 112, whose cursor from SalairePortera's notesUri reaches the adapter in onLoadFinished.
 * Each row's getView reads the mark, bis and libro columns and queries dh for the book name,
 * comment and note. The context menu and the bottom-sheet buttons change rows through dh and then
 * restart loader 112 so the list reloads. showColorSheet saves the chosen verse in
 * SharedPreferences under the ver_* keys, and ejeroboamLeternel reads it back when a sheet button
 * is tapped.
 */
package bible.louissegond.sauvesmaitre;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import adapters.VerseCursorAdapter;
import base.BaseActivity;
import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.ExcrementsJerusalem;
import bible.louissegond.R;
import bible.louissegond.activities.SubscriptionActivity;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.demeureenfants.PrierMarchez;
import bible.louissegond.demeureenfants.SalairePortera;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.database.BibleDatabaseHelper;
import notes.NoteManager;

import java.lang.ref.WeakReference;

/**
 * Activity that is also the callback for its own cursor loader. The id 112 is used by initLoader,
 * by every restartLoader call and by the callbacks, so it must stay the same everywhere.
 */
public class SoumisesDavid extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private TextView headerText;
    private RelativeLayout loadingLayout;
    private VerseCursorAdapter adapter;
    private BibleDatabaseHelper dh;
    private Cursor cursor;
    private ListView listView;
    public Context context;
    private SharedPreferences prefs;
    private AppCompatActivity activity;
    /**
     * List position taken from the "Ver" extra. Zero means no scroll. The position counts the
     * header row, so the first verse is at position 1.
     */
    private int scrollToVerse;
    private ViewGroup root;
    private int defaultColor, fontSize;
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils utils = AppUtils.INSTANCE;
    private final WeakHandler h = new WeakHandler(this);
    /**
     * Holder of the row that getView bound most recently. Each getView call overwrites it, and
     * onDestroy clears it.
     */
    private VerseCursorAdapter.VerseViewHolder holder;
    private BottomSheetDialog mSheetDialog;
    /**
     * Delayed message posted by onNewIntent. onPause and onDestroy remove it from h so it does not
     * run after the screen goes away.
     */
    private Runnable pendingToast;
    /**
     * Set whenever the note editor is opened from this screen. onDestroy then calls
     * NoteManager.saveChanges once.
     */
    private boolean noteChanged;

    /**
     * Passed to the adapter together with columnViewIds. Both arrays hold five entries, so they
     * must be edited together.
     */
    String[] columnNames = {"texto", "numero", "capitulo", "notas", "date"};
    int[] columnViewIds = {R.id.wtransporteeTrouveront, R.id.ver_num, R.id.ver_chap, R.id.dsanctifiesMangera, R.id.note_date};

    /**
     * Static inner class doesn't hold an implicit reference to the outer class
     */
    private static class WeakHandler extends Handler {
        public WeakHandler(SoumisesDavid softRef) {
            new WeakReference<>(softRef);
        }
    }
    /**
     * The order of setup matters. prefs and fontFamily are read before any row is drawn, and the
     * loader result arrives after onCreate returns, by which time adapter and loadingLayout
     * already exist for onLoadFinished.
     */
    @SuppressLint({"RestrictedApi", "CheckResult", "MissingInflatedId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.luise_serpents);
        context = this;
        activity = this;
        utils.applyWindowStyle(this, getWindow());

        // The action bar hosts a custom title view. headerText is set only here, so setText below
        // needs the bar to exist.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            @SuppressLint("InflateParams") View customView = LayoutInflater.from(this).inflate(R.layout.beaucoup_pains, null);
            headerText = customView.findViewById(R.id.wsamariePierre);
            ab.setCustomView(customView);
            ab.setDisplayShowCustomEnabled(true);
        }

        AntipatrisSurvecurent.counter = 0;
        if (analytics != null) analytics.logScreen(this, "Notes");
        headerText.setText(getResources().getString(R.string.jjaebetsIncirconcis));

        // fontSize is used later in onResume. The static fontFamily is read by getView for every
        // row to choose the text mode.
        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        fontSize = prefs.getInt("fontSize", 0);
        AntipatrisSurvecurent.fontFamily = prefs.getString("pazwmarcherMultitude", "DEFAULT");
        LoaderManager.getInstance(this).initLoader(112, null, this);
        defaultColor = getResources().getColor(R.color.linterieureMaintenant);
        // The content root hosts the loading overlay and is the anchor view for every
        // utils.showMessage call in this class.
        root = findViewById(android.R.id.content);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            scrollToVerse = extras.getInt("Ver");
        }

        // The database is opened here and released in onDestroy under this class's simple name, so
        // every use of dh happens between those two points.
        dh = BibleDatabaseHelper.getInstance(context);
        dh.openDatabase();

        listView = findViewById(R.id.alaverentExtremites);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // A full-screen overlay with the screen's background color that covers the list until
        // onLoadFinished makes it invisible.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.linterieureMaintenant));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
        // The same progress bar is the list's empty view and is also placed inside the overlay.
        listView.setEmptyView(progressBar);

        // The spinner is 100 by 100 pixels, not dp, and is centered in the overlay.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(100, 100);
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, rlParams);
        root.addView(loadingLayout);

        // The in-list title row repeats the action-bar title at a larger size, with 15 dp padding
        // on three sides.
        TextView headerView = new TextView(this);
        headerView.setText(getResources().getString(R.string.jjaebetsIncirconcis));
        headerView.setTextSize(34.0f);
        headerView.setTextColor(getResources().getColor(R.color.zressortParole));
        headerView.setPadding(utils.dpToPx(context, 15.0f), utils.dpToPx(context, 15.0f), 0, utils.dpToPx(context, 15.0f));
        headerView.setGravity(Gravity.START);
        AbsListView.LayoutParams headerLp = (AbsListView.LayoutParams) headerView.getLayoutParams();
        if (headerLp != null) {
            headerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            headerLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            headerLp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        headerView.setLayoutParams(headerLp);

        // The header is added as not selectable. It takes list position 0, so every verse row sits
        // one position after its cursor row.
        listView.addHeaderView(headerView, null, false);
        // The adapter starts with a null cursor. Rows appear only after onLoadFinished swaps in
        // the loaded cursor.
        adapter = new VerseCursorAdapter(this, R.layout.ancienne_detruire, null, columnNames, columnViewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, 2) {

            @Override
            public View getView(int pos, View inView, ViewGroup parent) {
                String verseNumberText, verse2, chapterText;
                // The cursor field follows the adapter's cursor. After super.getView it points at
                // the row for pos, and the column reads below use that row.
                cursor = getCursor();
                View v = super.getView(pos, inView, parent);

                holder = (VerseCursorAdapter.VerseViewHolder) v.getTag();
                TextView ver_text = holder.verseText;
                TextView ver_num = holder.verseNumber;
                TextView chap_num = holder.chapterNumber;
                TextView ver_name = holder.bookName;
                TextView comment = holder.commentText;
                TextView note = holder.noteText;
                ImageView more = holder.menuButton;
                ImageView share = holder.shareButton;

                // The mark column holds "0" for an unmarked verse and otherwise a number that
                // utils.markColorName turns into a color name. A bis value of "1" means the verse
                // is a favorite.
                @SuppressLint("Range") final String mp = cursor.getString(cursor.getColumnIndex("mark"));
                final String bis = cursor.getString(cursor.getColumnIndex("bis"));
                // Both are read after super.getView bound them from the cursor.
                chapterText = chap_num.getText().toString();
                verseNumberText = ver_num.getText().toString();
                // libro is stored as text and parsed. dh maps it to the book number used for the
                // comment and note lookups, and to the book name that is shown.
                @SuppressLint("Range") final int libNum = Integer.parseInt(cursor.getString(cursor.getColumnIndex("libro")));
                final int id = dh.getBookNumber(libNum);
                final String name = utils.applyTextMode(dh.getBookName(libNum), AntipatrisSurvecurent.fontFamily);
                verse2 = utils.applyTextMode(ver_text.getText().toString(), AntipatrisSurvecurent.fontFamily);
                final String verse = verse2;
                ver_name.setText(name);
                // Verse and chapter numbers are parsed from the text that the adapter bound, for
                // example "16" and "3". The chapter label is then rewritten to "3:".
                final int no = Integer.parseInt(verseNumberText);
                final int cap = Integer.parseInt(chapterText);
                chap_num.setText(String.format("%s:", chapterText));
                ver_text.setText(Html.fromHtml(verse2));
                final int idlib = libNum;
                // Marked rows get the mark color as their background. Only modType 2 also recolors
                // the icons and number labels. Unmarked rows always restore the default colors,
                // which matters because row views are reused.
                if (!mp.equals("0")) {
                    v.setBackgroundColor(utils.getColorFromName(context, (utils.markColorName(Integer.parseInt(mp)))));
                    if (prefs.getInt("modType", 1) == 2) {
                        share.setColorFilter(context.getResources().getColor(R.color.cdhierCest));
                        more.setColorFilter(context.getResources().getColor(R.color.vinclineConvoqua));
                        ver_num.setTextColor(context.getResources().getColor(R.color.vinclineConvoqua));
                        ver_name.setTextColor(context.getResources().getColor(R.color.vinclineConvoqua));
                        chap_num.setTextColor(context.getResources().getColor(R.color.vinclineConvoqua));
                    }
                }else {
                    v.setBackgroundColor(defaultColor);
                    share.setColorFilter(context.getResources().getColor(R.color.dindiquemoiColombe));
                    more.setColorFilter(context.getResources().getColor(R.color.zressortParole));
                    ver_num.setTextColor(context.getResources().getColor(R.color.cdhierCest));
                    ver_name.setTextColor(context.getResources().getColor(R.color.cdhierCest));
                    chap_num.setTextColor(context.getResources().getColor(R.color.cdhierCest));
                }
                // Favorites are drawn in italics. The else branch resets reused rows to normal.
                if (bis.equals("1")) {
                    ver_text.setTypeface(null, Typeface.ITALIC);
                }else {
                    ver_text.setTypeface(null, Typeface.NORMAL);
                }
                String verse_comment2;
                // Because of short-circuit evaluation, dh.getComment is queried only when the
                // comment resource flag is "1". The text is cleared when hidden, which
                // onCreateContextMenu relies on when it checks for an empty comment.
                if (getResources().getString(R.string.uexpiatoireIrrevocables).equals("1") && (verse_comment2 = dh.getComment(id, cap, no)) != null) {
                    comment.setVisibility(View.VISIBLE);
                    comment.setText(Html.fromHtml(verse_comment2));
                }else {
                    comment.setVisibility(View.GONE);
                    comment.setText("");
                }
                String verse_note2;
                // Only the part before the first "|" is shown, in quotes. For example, a stored
                // note "Read again|meta" displays as "Read again" with quote marks.
                if (getResources().getString(R.string.nroyaumeFarine).equals("1") && (verse_note2 = dh.getNote(id, cap, no)) != null) {
                    note.setVisibility(View.VISIBLE);
                    note.setText(String.format("\"%s\"", verse_note2.split("\\|")[0]));
                }else {
                    note.setVisibility(View.GONE);
                }

                // Tapping a row opens the verse detail with its book name, chapter, book id, verse
                // number and the chapter count from dh.
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        utils.openVerseDetail(context, name, cap, idlib, no, dh.getChapterCount(idlib), 0);
                    }
                });

                // The overflow icon opens the same context menu as a long press.
                // onCreateContextMenu then reads the row holder from the menu info's target view.
                more.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        openContextMenu(view);
                    }
                });

                // Builds the Facebook-style quote from chapterText as read before the ":" was
                // appended, so the reference holds only numbers.
                share.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String fbTemp = utils.buildShareText(context, "FB", name, chapterText, verseNumberText, verse);
                        if (analytics != null) {
                            analytics.logEvent(context, "Verse", "Menu", "Facebook");
                        }
                        // The shared link is this package's store listing, with referrer
                        // parameters built from the package name.
                        ShareLinkContent content = new ShareLinkContent.Builder().setQuote(fbTemp).setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                        ShareDialog shareDialog = new ShareDialog(SoumisesDavid.this);
                        shareDialog.show(content);
                    }
                });
                return v;
            }
        };
        listView.setAdapter(this.adapter);

        // Lets a long press on a list row open the verse menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView parent, final View v, final int position, long id) {
                v.setSelected(true);
            }
        });
        // Posted so the selection is applied after the list has been laid out. scrollToVerse
        // counts the header row.
        if (scrollToVerse != 0) {
            listView.post(new Runnable() {
                public void run() {
                    listView.setSelection(scrollToVerse);
                }
            });
        }

    }
    /**
     * Handles every button of the bottom sheet that showColorSheet opens, choosing the action by
     * the clicked view's id. The verse data comes from the ver_* preferences written by
     * showColorSheet, not from the clicked view, so it applies to the verse last passed to
     * showColorSheet.
     */
    public void ejeroboamLeternel(View view) {
        // Closes the sheet before acting so that a second tap cannot act on it again.
        if (mSheetDialog != null) {
            mSheetDialog.dismiss();
            mSheetDialog.cancel();
            mSheetDialog = null;
        }

        // The defaults are used only if showColorSheet never ran. The prior color falls back to
        // defaultColor.
        String id = prefs.getString("ver_id_color", "1");
        String num  = prefs.getString("ver_number", "1");
        String verse = prefs.getString("ver_text", "");
        String name = prefs.getString("ver_nombre_libro", "");
        int position = prefs.getInt("ver_position_color", 0);
        int code1 = prefs.getInt("ver_prior_color", defaultColor);
        int capitulo = prefs.getInt("ver_capitulo", 0);
        int libro = prefs.getInt("ver_id_libro", 0);
        // The row view is found from the saved list position, which includes the header offset, so
        // the color animation targets the visible row.
        View verseView = utils.getRowView(position, listView);

        // Built here for the share branch. It uses the same "Other" template as the context menu's
        // share item.
        String shareText = utils.buildShareText(context, "Other", name, String.valueOf(capitulo), num, verse);

        String colorCode;
        int id2 = view.getId();
        // The ten color branches share one pattern. When toggleMark returns true, the row fades
        // from its prior color to the new one over 300 ms and a confirmation shows. Otherwise it
        // fades back to the prior color.
        if (id2 == R.id.gray) {
            colorCode = "SoftGray";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            } else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.blue) {
            colorCode = "SoftBlue";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            }else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.pink) {
            colorCode = "SoftPink";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            }else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.skyblue) {
            colorCode = "SoftSkyblue";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            }else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.marineblue) {
            colorCode = "SoftMarineblue";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            }else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.yellow) {
            colorCode = "SoftYellow";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            }else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.orange) {
            colorCode = "SoftOrange";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            }else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.violet) {
            colorCode = "SoftViolet";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            }else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.green) {
            colorCode = "SoftGreen";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            }else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.brown) {
            colorCode = "SoftBrown";
            if (dh.toggleMark(id, utils.getColorCode(colorCode))) {
                utils.animateBackground(context, verseView, code1, utils.getColorFromName(context, colorCode), 300, 0);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.rsoleilTrompettes)), "SHORT", 3);
            }else {
                utils.animateBackground(context, verseView, utils.getColorFromName(context, colorCode), code1, 300, 0);
            }
        } else if (id2 == R.id.jenfanteraAgreables) {
            if (analytics != null) analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
            if (dh.toggleBis(id))
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.jparalytiqueMalheur)), "SHORT", 1);
            else
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.jpresentantInteret)), "SHORT", 1);
        } else if (id2 == R.id.tfamilleCinquieme) {
            // The verse id string is parsed to an int for the note editor. noteChanged makes
            // onDestroy save the changes.
            if (analytics != null) analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
            NoteManager.INSTANCE.openNoteEditor(context, Integer.parseInt(id), 2);
            noteChanged = true;
        } else if (id2 == R.id.ctraiterDaromates) {
            if (analytics != null) analytics.logEvent(context, "Chapter", "Menu", "Copy");
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verse);
                clipboard.setPrimaryClip(clip);
                utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.dquestTranchant)), "SHORT", 0);
            }
        } else if (id2 == R.id.adetruiteAmatsia) {
            if (analytics != null) analytics.logEvent(context, "Chapter", "Menu", "Share");
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.jdescendaisPharisiens));
            intent.putExtra("android.intent.extra.TEXT", shareText);
            intent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(intent, getResources().getString(R.string.psecroulePossible));
            startActivity(shareIntent);
        } else if (id2 == R.id.rsauterelleZabulon) {
            if (analytics != null)
                analytics.logEvent(context, "Chapter", "Menu", "Share as img");
            Intent intent = new Intent(context, LieuxTsibeon.class);
            intent.putExtra("ChapQuant", dh.getChapterCount(libro));
            intent.putExtra("v_text", verse);
            intent.putExtra("b_name", name);
            intent.putExtra("v_number", Integer.parseInt(num));
            intent.putExtra("c_number", capitulo);
            intent.putExtra("b_id", libro);
            intent.putExtra("imgBg", utils.getRandomBackground(context));
            intent.putExtra("ref", "Verses");
            intent.putExtra("from", "verse");
            intent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(intent);
        }
        // The loader restarts after every branch, including copy and share, so the list always
        // reloads.
        view.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
    }
    /**
     * Drops the delayed message and closes any open sheet so that neither acts while the screen is
     * paused.
     */
    public void onPause() {
        super.onPause();
        if (h != null && pendingToast != null) {
            h.removeCallbacks(pendingToast);
        }
        if (mSheetDialog != null) {
            mSheetDialog.dismiss();
            mSheetDialog.cancel();
            mSheetDialog = null;
        }
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Builds the scale from the saved size. For example, fontSize 2 gives "1.2f", which parses to
     * 1.2, and fontSize 15 gives "1.15f", which parses to 1.15. The ExtraData preference is
     * emptied on every resume.
     */
    public void onResume() {
        super.onResume();
        String result = "1." + fontSize + "f";
        utils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(result));
        prefs.edit().putString("ExtraData", "").apply();
}

    /**
     * Saves the chosen verse so that ejeroboamLeternel can act on it, then shows the color sheet.
     * It runs on the UI thread because it creates the dialog.
     */
    public void showColorSheet(final String vid, final int position, final int code, final String num, final String verse, final String name, final int capitulo, final int libro) {
        runOnUiThread(new Runnable() {

            public void run() {
                // apply writes asynchronously, but the in-memory preferences update at once, so
                // ejeroboamLeternel reads the new values.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", vid);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", code);
                editor.putInt("ver_capitulo", capitulo);
                editor.putInt("ver_id_libro", libro);
                editor.putString("ver_number", num);
                editor.putString("ver_text", verse);
                editor.putString("ver_nombre_libro", name);
                editor.apply();

                // API 21 and later use prison_leternel, older devices use datsalia_presenta.
                int layout = R.layout.datsalia_presenta;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    layout = R.layout.prison_leternel;
                }
                View view = getLayoutInflater().inflate(layout, null);
                mSheetDialog = new BottomSheetDialog(SoumisesDavid.this);
                mSheetDialog.setContentView(view);
                // The dialog is shown only while the activity is not finishing. Otherwise it stays
                // in mSheetDialog until onPause or onDestroy clears it.
                if (activity != null && !activity.isFinishing()) mSheetDialog.show();
            }
        });
    }

    /**
     * Cleanup order: the adapter lets go of its cursor before the cursor field is closed and the
     * list is detached. Pending notes are saved and the database is released last.
     */
    public void onDestroy() {
        super.onDestroy();
        if (h != null && pendingToast != null) {
            h.removeCallbacks(pendingToast);
        }
        if (adapter != null) {
            adapter.swapCursor(null);
        }

       if (cursor != null) {
            cursor.close();
        }
        if(listView!=null) {
            listView.setAdapter(null);
        }


        if (holder != null) {
            holder = null;
        }

        if (noteChanged) {
            NoteManager.INSTANCE.saveChanges();
        }

        if (mSheetDialog != null) {
            mSheetDialog.dismiss();
            mSheetDialog.cancel();
            mSheetDialog = null;
        }
        if (dh != null) {
            dh.release(activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the verse menu for the long-pressed row and adjusts item titles and visibility from
     * the row's bound views and from dh.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.jeroboam_setant, menu);

        MenuItem Menu_Fav = menu.findItem(R.id.fav);
        MenuItem Menu_Mark = menu.findItem(R.id.mark);
        MenuItem Menu_Mess = menu.findItem(R.id.whats);
        MenuItem Menu_Note = menu.findItem(R.id.note);
        MenuItem Menu_CCop = menu.findItem(R.id.copycom);
        MenuItem Menu_Listen = menu.findItem(R.id.listen);

        // The row view's tag is the holder set by the adapter, so the comment and note text are
        // read from the views as bound.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        LinearLayout targetView = (LinearLayout) info.targetView;
        VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) targetView.getTag();
        TextView comment = holder.commentText;
        TextView note = holder.noteText;

        final String id = String.valueOf(info.id);
        final String comm = String.valueOf(comment.getText());
        final String not = String.valueOf(note.getText());

        // The listen item is always hidden on this screen.
        Menu_Listen.setVisible(false);

        // Copy comment is hidden when comments are turned off by resource, when the row's comment
        // is empty, or when it equals the copy confirmation text.
        if(getResources().getString(R.string.uexpiatoireIrrevocables).equals("0"))
        {
            Menu_CCop.setVisible(false);
        }

        if(comm.equals("") || comm.contentEquals(context.getResources().getText(R.string.dquestTranchant))) {
            Menu_CCop.setVisible(false);
        }

        // Note items show only when notes are enabled. A row that already shows a note gets a
        // different note title and an extra item 7777, ordered 9, for copying the note.
        if(getResources().getString(R.string.nroyaumeFarine).equals("0"))
        {
            Menu_Note.setVisible(false);
        }else {
            if (!not.equals("")) {
                Menu_Note.setTitle(getResources().getText(R.string.nlepeeEntendre));
                // Extra item for copying the verse note
                menu.add(0, 7777, 9, context.getResources().getText(R.string.hcommettantRepoussent));
            }
        }

        // The WhatsApp item shows only if utils detects the app.
        Menu_Mess.setVisible(utils.isWhatsAppInstalled(context));

        // The favorite title changes when dh reports the verse id as bis.
        if (dh.isBis(id)) Menu_Fav.setTitle(getResources().getText(R.string.fravinsChrist));
        // The mark title depends on whether the row background still equals defaultColor, meaning
        // unmarked, or carries a mark color.
        ColorDrawable cd = (ColorDrawable) targetView.getBackground();
        int code = cd.getColor();

        if (code == defaultColor)
            Menu_Mark.setTitle(getResources().getText(R.string.pblancCoureurs));
        else
            Menu_Mark.setTitle(getResources().getText(R.string.carmeesOuvrirent));

    }

    @SuppressLint({"NonConstantResourceId", "Range", "SetTextI18n"})
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;

                cursor = adapter.getCursor();
                // Subtracts 1 for the header row. For example, the first verse at list position 1
                // maps to cursor row 0.
                cursor.moveToPosition(position - 1);
                if (cursor.getCount() == 0 || cursor == null) {
                    return super.onContextItemSelected(item);
                }

                LinearLayout targetView = (LinearLayout) info.targetView;
                VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) targetView.getTag();
                TextView ver_num = holder.verseNumber;
                TextView ver = holder.verseText;
                TextView comment = holder.commentText;
                TextView note = holder.noteText;
                TextView chapter = holder.chapterNumber;
                TextView book = holder.bookName;

                // The adapter item id serves as the verse key for dh, the note editor and the
                // saved sheet state.
                final String id = String.valueOf(info.id);
                final String num = String.valueOf(ver_num.getText());
                // Strips the ":" that getView appended, so "3:" becomes "3" for the templates and
                // Integer.parseInt.
                final String cap = String.valueOf(chapter.getText()).replace(":", "");
                final String verse = String.valueOf(ver.getText());
                final String name = String.valueOf(book.getText());
                final String comm = String.valueOf(comment.getText());
                final String not = String.valueOf(note.getText());

                // The three templates differ only by channel key. Each item uses the one that
                // matches where it shares.
                String otherTemp = utils.buildShareText(context, "Other", name, cap, num, verse);
                String fbTemp = utils.buildShareText(context, "FB", name, cap, num, verse);
                String waTemp = utils.buildShareText(context, "WA", name, cap, num, verse);

                int n = item.getItemId();
                // Toggles the favorite flag, shows which way it went, and reloads the list.
                if (n == R.id.fav) {
                    if (dh.toggleBis(id))
                        utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.jparalytiqueMalheur)), "SHORT", 1);
                    else
                        utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.jpresentantInteret)), "SHORT", 1);
                    LoaderManager.getInstance(activity).restartLoader(112, null, this);
                    return true;
                } else if (n == R.id.share) {
                    Intent i = new Intent();
                    i.setAction("android.intent.action.SEND");
                    i.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.jdescendaisPharisiens));
                    i.putExtra("android.intent.extra.TEXT", otherTemp);
                    i.setType("text/plain");
                    Intent a = Intent.createChooser(i, getResources().getString(R.string.psecroulePossible));
                    startActivity(a);
                    return true;
                } else if (n == R.id.whats) {
                    if (utils.isWhatsAppInstalled(context)) {
                        try {
                            if (analytics != null) {
                                analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                            }

                            Intent shareIntent = new Intent();
                            shareIntent.setAction("android.intent.action.SEND");
                            shareIntent.setPackage("com.whatsapp");
                            shareIntent.putExtra("android.intent.extra.TEXT", waTemp);
                            shareIntent.setType("text/plain");
                            startActivity(shareIntent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    return true;
                } else if (n == R.id.face) {
                    if (analytics != null) analytics.logEvent(context, "Chapter", "Menu", "Facebook");
                    ShareLinkContent content = new ShareLinkContent.Builder().setQuote(fbTemp).setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                    ShareDialog shareDialog = new ShareDialog(SoumisesDavid.this);
                    shareDialog.show(content);
                    return true;
                } else if (n == R.id.note) {
                    NoteManager.INSTANCE.openNoteEditor(context, Integer.parseInt(id), 2);
                    noteChanged = true;
                    return true;
                } else if (n == R.id.copy) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), otherTemp);
                        clipboard.setPrimaryClip(clip);
                        utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.dquestTranchant)), "SHORT", 0);
                    }
                    return true;
                } else if (n == R.id.copycom) {
                    if (!comm.equals("")) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), comm);
                            clipboard.setPrimaryClip(clip);
                            utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.dquestTranchant)), "SHORT", 0);
                        }
                    }
                    return true;
                } else if (n == 7777) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), not);
                        clipboard.setPrimaryClip(clip);
                        utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.dquestTranchant)), "SHORT", 0);
                    }
                    return true;
                } else if (n == R.id.mark) {
                    ColorDrawable cd = (ColorDrawable) targetView.getBackground();
                    int code = cd.getColor();
                    final String m = cursor.getString(cursor.getColumnIndex("mark"));
                    @SuppressLint("Range") final int idlib = Integer.parseInt(cursor.getString(cursor.getColumnIndex("libro")));
                    if (m.equals("0")) {
                        showColorSheet(id, position, code, num, verse, name, Integer.parseInt(cap), idlib);
                    } else {
                        dh.toggleMark(id, 0);
                        utils.animateBackground(context, targetView, code, defaultColor, 300, 0);
                        utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.uressusciteraTuniques)), "SHORT", 3);
                    }
                    LoaderManager.getInstance(activity).restartLoader(112, null, this);
                    return true;
                } else if (n == R.id.share_as_img) {
                    if (analytics != null)
                        analytics.logEvent(context, "Chapter", "Menu", "Share with img");

                    @SuppressLint("Range") final int id2 = Integer.parseInt(cursor.getString(cursor.getColumnIndex("libro")));
                    Intent i = new Intent(context, LieuxTsibeon.class);
                    i.putExtra("ChapQuant", dh.getChapterCount(id2));
                    i.putExtra("v_text", verse);
                    i.putExtra("b_name", name);
                    i.putExtra("v_number", Integer.parseInt(num));
                    i.putExtra("c_number", Integer.parseInt(cap));
                    i.putExtra("b_id", id2);
                    i.putExtra("imgBg", utils.getRandomBackground(context));
                    i.putExtra("ref", "Verses");
                    i.putExtra("from", "verse");
                    i.setAction(Long.toString(System.currentTimeMillis()));
                    startActivity(i);
                    return true;
                }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.quisrael_saints, menu);

        MenuItem itemNotes = menu.findItem(R.id.menu_notes);
        MenuItem itemShop = menu.findItem(R.id.menu_store);
        MenuItem itemVideo = menu.findItem(R.id.menu_video);

        if(!utils.isFeatureEnabled(context, "str")) {
            itemShop.setVisible(false);
        }
        if(!utils.isFeatureEnabled(context, "vid")) {
            itemVideo.setVisible(false);
        }
        itemNotes.setVisible(false);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int from = extras.getInt("From");
            if (from != 0) {
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                int res = R.string.schevalChercha;
                if (from != 1) {
                    res = R.string.nchrysolithesFortifiees;
                }
                final int messageRes = res;
                pendingToast = new Runnable() {
                    @Override
                    public void run() {
                        utils.showMessage(context, root, String.valueOf(getResources().getText(messageRes)), "LONG", 0);
                    }
                };
                h.postDelayed(pendingToast, 300);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        
        if (id == R.id.menu_fav) {
            if (analytics != null) analytics.logEvent(context, "Note menu", "Click", "Favorites");
            intent = new Intent(this, TableGouverneurs.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_high) {
            if (analytics != null) analytics.logEvent(context, "Note menu", "Click", "Marked");
            intent = new Intent(this, FlechesGauche.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_feedback) {
            if (analytics != null) analytics.logEvent(context, "Note menu", "Click", "Feedback");
            Intent mailIntent = new Intent("android.intent.action.SEND");
            mailIntent.putExtra("android.intent.extra.EMAIL", new String[]{getResources().getString(R.string.jdepheseAvaient)});
            mailIntent.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.bouvrageLeternel) + ": " + getPackageName());
            mailIntent.setType("message/rfc822");
            Intent chooser = Intent.createChooser(mailIntent, getResources().getString(R.string.qpresentsMaison));
            startActivity(chooser);
            return true;
        } else if (id == R.id.menu_settings) {
            if (analytics != null) analytics.logEvent(context, "Note menu", "Click", "Settings");
            intent = new Intent(this, PrierMarchez.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_store) {
            if (analytics != null) analytics.logEvent(context, "Note menu", "Click", "Store");
            utils.openLink(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            if (analytics != null) analytics.logEvent(context, "Note menu", "Click", "Video");
            utils.openLink(context, "vid");
            return true;
        } else if (id == R.id.menu_ads) {
            if (analytics != null) analytics.logEvent(context, "Note menu", "Click", "Remove ads");
            // The subscription screen opens only when both configured resource strings are
            // non-empty. Otherwise the tap is consumed and nothing happens.
            if (!context.getResources().getString(R.string.xdevasteAccuserai).equals("") && !context.getResources().getString(R.string.pdominerNations).equals("")) {
                intent = new Intent(this, SubscriptionActivity.class);
                startActivity(intent);
            }
            return true;
        } else if (id == R.id.menu_home) {
            if (analytics != null) analytics.logEvent(context, "Note menu", "Click", "Home");
            intent = new Intent(this, ExcrementsJerusalem.class);
            startActivity(intent);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the loading overlay and shows a long message when no verses are
     * returned.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(data);
        // An empty result still shows an empty list, with only the header row, plus the message.
        if (data.getCount() == 0)
            utils.showMessage(context, root, String.valueOf(getResources().getText(R.string.oterebintheRideau)), "LONG", 0);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter and closes the one it returns, because the loader
        // is about to drop it.
        if (adapter != null) {
            Cursor old = adapter.swapCursor(null);
            if (old != null) {
                old.close();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every column of the notes URI with no filter and no sort order. The adapter
        // expects the texto, numero, capitulo, notas, date, mark, bis and libro columns.
        Uri baseUri = SalairePortera.getInstance().notesUri;
        return new CursorLoader(context, baseUri, null, null, null, null);
    }
}
