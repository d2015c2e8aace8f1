/*
 * Shows a scrollable list of verses that a CursorLoader (id 112) reads from the favorites content
 * URI, and lets the user mark, favorite, annotate, copy or share each verse. onCreate builds the
 * list, its header, a loading overlay and a custom adapter whose getView paints each row from the
 * current cursor row, including its mark color, comment and note. A long press or a row's options
 * button opens a context menu handled by onContextItemSelected. Its mark action calls
 * showColorSheet, which stores the verse in SharedPreferences before showing a bottom sheet; the
 * sheet's buttons land in ejeroboamLeternel, which reads those keys back. Every change restarts
 * loader 112 so rows repaint with the new state, and onDestroy detaches the cursor, saves notes
 * and releases the database helper.
 */
package bible.louissegond.sauvesmaitre;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.database.BibleDatabaseHelper;
import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.ExcrementsJerusalem;
import bible.louissegond.activities.SubscriptionActivity;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.demeureenfants.PrierMarchez;
import bible.louissegond.demeureenfants.SalairePortera;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import base.BaseActivity;

import notes.NoteManager;

import adapters.VerseCursorAdapter;

public class TableGouverneurs extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Set to this activity in onCreate and passed to helpers, dialogs and intents throughout.
	 */
	public Context context;
	/**
	 * Opened in onCreate and released in onDestroy under this class's simple name, so the two
	 * calls stay paired.
	 */
	private BibleDatabaseHelper dataHelper;
	private final Analytics analytics = Analytics.INSTANCE;
	private final AppUtils utils = AppUtils.INSTANCE;
	private VerseCursorAdapter adapter;
	/**
	 * Last cursor seen by getView or the context menu, closed in onDestroy; it is the loader's
	 * cursor, not a separate query.
	 */
	private Cursor currentCursor;
	private AppCompatActivity activity;
	/**
	 * List position taken from the "Ver" extra; 0 means no scroll, since the check in onCreate
	 * skips zero.
	 */
	private int scrollToVerse;
	/**
	 * Set whenever the note editor is opened, so that onDestroy knows to call
	 * NoteManager.saveChanges.
	 */
	private boolean noteChanged;
	private ListView listView;
	/**
	 * Holder of the row most recently bound in getView; cleared in onDestroy.
	 */
	private VerseCursorAdapter.VerseViewHolder selectedHolder;
	/**
	 * Overlay with a spinner, added over the content in onCreate and hidden once the first load
	 * finishes.
	 */
	private RelativeLayout loadingLayout;
	private ViewGroup rootView;
	/**
	 * Bottom sheet of mark colors; dismissed and nulled in ejeroboamLeternel, onPause and
	 * onDestroy, so at most one is referenced at a time.
	 */
	private BottomSheetDialog colorSheet;
	/**
	 * Row background for unmarked verses; onCreateContextMenu compares a row's background with it
	 * to decide whether the row is marked.
	 */
	private int defaultColor;
	private TextView headerText;
	private SharedPreferences prefs;
	/**
	 * Text zoom step read from preferences; onResume turns it into a scale such as 1.2 for a value
	 * of 2.
	 */
	private int fontSize;
	/**
	 * Cursor columns bound by index to the views in toViews: "texto" to the verse text, "numero"
	 * to the verse number and "capitulo" to the chapter, so both arrays must keep the same order
	 * and length.
	 */
	String[] fromColumns = { "texto", "numero", "capitulo" };
	int[] toViews = {bible.louissegond.R.id.wtransporteeTrouveront, bible.louissegond.R.id.ver_num, bible.louissegond.R.id.ver_chap};

	// Handles the buttons of the verse sheet: colors, favorite, note, copy and share
	public void ejeroboamLeternel(View v) {
		// Closes the sheet before acting, so a later showColorSheet builds a fresh dialog and
		// onPause finds nothing stale.
		if(colorSheet != null) { colorSheet.dismiss(); colorSheet.cancel(); colorSheet = null; }
		// These keys are written by showColorSheet; the defaults apply only if the sheet was
		// reached without it, e.g. id "1" and position 0.
		String id = prefs.getString("ver_id_color", "1");
		String number = prefs.getString("ver_number", "1");
		String text = prefs.getString("ver_text", "");
		String bookName = prefs.getString("ver_nombre_libro", "");
		int position = prefs.getInt("ver_position_color", 0);
		int priorColor = prefs.getInt("ver_prior_color", defaultColor);
		int chapter = prefs.getInt("ver_capitulo", 0);
		int bookId = prefs.getInt("ver_id_libro", 0);
		// The stored position counts the list header, so it addresses the visible row view that
		// was long-pressed.
		View rowView = utils.getRowView(position, listView);
		// Built before the branch because only the share branch uses it, but all branches read the
		// same stored verse.
		String postTextAll = utils.buildShareText(context, "Other", bookName, String.valueOf(chapter), number, text);
		if (v.getId() == bible.louissegond.R.id.gray) {
			// Each color branch follows one pattern: toggleMark with that color code, then animate
			// the row over 300 ms. A false result animates from the color back to the prior color;
			// a true result animates from the prior color to the new one and shows the marked
			// message.
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftGray")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftGray"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftGray"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.blue) {
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftBlue")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftBlue"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftBlue"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.pink) {
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftPink")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftPink"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftPink"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.skyblue) {
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftSkyblue")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftSkyblue"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftSkyblue"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.marineblue) {
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftMarineblue")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftMarineblue"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftMarineblue"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.yellow) {
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftYellow")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftYellow"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftYellow"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.orange) {
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftOrange")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftOrange"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftOrange"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.violet) {
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftViolet")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftViolet"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftViolet"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.green) {
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftGreen")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftGreen"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftGreen"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.brown) {
			if(!dataHelper.toggleMark(id, utils.getColorCode("SoftBrown")))
				utils.animateBackground(context, rowView, utils.getColorFromName(context, "SoftBrown"), priorColor, 300, 0);
			else {
				utils.animateBackground(context, rowView, priorColor, utils.getColorFromName(context, "SoftBrown"), 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.rsoleilTrompettes)), "SHORT", 3);
			}
		} else if (v.getId() == bible.louissegond.R.id.jenfanteraAgreables) {
			if(analytics != null) analytics.logEvent(context, "Chapter","Bottom menu","Favorites");
			// toggleBis flips the favorite flag; a true result shows the first message, false the
			// second.
			if (dataHelper.toggleBis(id)) {
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.jparalytiqueMalheur)), "SHORT", 1);
			} else {
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.jpresentantInteret)), "SHORT", 1);
			}
		} else if (v.getId() == bible.louissegond.R.id.tfamilleCinquieme) {
			if(analytics != null) analytics.logEvent(context, "Chapter","Bottom menu","Notes");
			// The stored id is parsed as the verse's numeric row id; noteChanged makes onDestroy
			// save the edited notes.
			NoteManager.INSTANCE.openNoteEditor(context, Integer.parseInt(id), 1);
			noteChanged = true;
		} else if (v.getId() == bible.louissegond.R.id.ctraiterDaromates) { // copy verse
			if(analytics != null) analytics.logEvent(context, "Chapter","Menu","Copy");
			// Copies the raw verse text, unlike the context menu copy, which copies the text with
			// its reference.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if(clipboard != null) {
				ClipData clip = ClipData.newPlainText(getResources().getText(bible.louissegond.R.string.app_name), text);
				clipboard.setPrimaryClip(clip);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.dquestTranchant)), "SHORT", 0);
			}
		} else if (v.getId() == bible.louissegond.R.id.adetruiteAmatsia) { // share
			if(analytics != null) analytics.logEvent(context, "Chapter","Menu","Share");
			// Plain text share through the system chooser, using the reference-formatted text
			// built above.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra (Intent.EXTRA_SUBJECT, getResources().getString(bible.louissegond.R.string.jdescendaisPharisiens));
			sendIntent.putExtra(Intent.EXTRA_TEXT, postTextAll);
			sendIntent.setType("text/plain");

			startActivity(Intent.createChooser(sendIntent, getResources().getString(bible.louissegond.R.string.psecroulePossible)));
		} else if (v.getId() == bible.louissegond.R.id.rsauterelleZabulon) { // share as img
			if(analytics != null) analytics.logEvent(context, "Chapter","Menu","Share as img");
			// Opens the image-share screen with the verse, its book and chapter count, and a
			// random background image.
			Intent intent = new Intent(context, LieuxTsibeon.class);
			intent.putExtra("ChapQuant", dataHelper.getChapterCount(bookId));
			intent.putExtra("v_text", text);
			intent.putExtra("b_name", bookName);
			intent.putExtra("v_number", Integer.parseInt(number));
			intent.putExtra("c_number", chapter);
			intent.putExtra("b_id", bookId);
			intent.putExtra("imgBg", utils.getRandomBackground(context));
			intent.putExtra("ref", "Verses");
			intent.putExtra("from", "verse");
			// A time-based action makes each launch intent's action differ from the previous one.
			intent.setAction(Long.toString(System.currentTimeMillis()));
			startActivity(intent);
		}
		// Whichever button was pressed, the list is re-queried so rows repaint with the new mark
		// or favorite state.
		v.setSelected(true);
		LoaderManager.getInstance(activity).restartLoader(112, null, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Hides the overlay even when data is null; in that case the adapter keeps its previous
		// cursor.
		loadingLayout.setVisibility(View.INVISIBLE);
		if(data != null) {
			adapter.swapCursor(data);
			// An empty result leaves the list empty and shows a long message instead.
			if(data.getCount() == 0) {
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.ylattirePortant)), "LONG", 0);
			}
		}
	}

	/**
	 * The selected verse's data is written to preferences because ejeroboamLeternel only receives the
	 * clicked View. It reads these same keys back, so the key names must match on both sides.
	 */
	public void showColorSheet(final String colorId, final int position, final int priorColor, final String number, final String text, final String bookName, final int chapter, final int bookId) {
		// Runs on the UI thread so the sheet can be built even if this is called from another
		// thread. apply() writes asynchronously but updates the in-memory preferences at once, so
		// ejeroboamLeternel sees the new values.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("ver_id_color", colorId);
				editor.putInt("ver_position_color", position);
				editor.putInt("ver_prior_color", priorColor);
				editor.putInt("ver_capitulo", chapter);
				editor.putInt("ver_id_libro", bookId);
				editor.putString("ver_number", number);
				editor.putString("ver_text", text);
				editor.putString("ver_nombre_libro", bookName);
				editor.apply();

				int layout;
				// Devices from Lollipop on use one sheet layout, older ones another.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					layout = bible.louissegond.R.layout.prison_leternel;
				} else {
					layout = bible.louissegond.R.layout.datsalia_presenta;
				}
				View view = getLayoutInflater().inflate(layout, null);
				colorSheet = new BottomSheetDialog(TableGouverneurs.this);
				colorSheet.setContentView(view);
				// Showing a dialog on a finishing activity's window fails, so the sheet is shown
				// only while the activity is alive.
				if(activity != null && !activity.isFinishing()) colorSheet.show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// The menu info is an AdapterContextMenuInfo because the ListView was registered for
		// context menus in onCreate.
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = adapterContextMenuInfo.position;
        Cursor cursor = adapter.getCursor();
		currentCursor = cursor;
		// The list has one header view, so list position 1 is cursor row 0; for example,
		// long-pressing the first verse gives pos 1 and moves the cursor to row 0.
		cursor.moveToPosition(pos - 1);
		if(currentCursor.getCount() == 0 || currentCursor == null) return super.onContextItemSelected(item);
		LinearLayout layout = (LinearLayout) adapterContextMenuInfo.targetView;
		// The row's view holder is stored as the row view's tag by the adapter, which lets this
		// read the texts the row currently shows.
		VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) layout.getTag();
		TextView selectedNumber = holder.verseNumber;
		TextView selectedText = holder.verseText;
		TextView selectedComment = holder.commentText;
		TextView selectedNote = holder.noteText;
		TextView selectedChapter = holder.chapterNumber;
		TextView bookNameText = holder.bookName;
		// For a cursor-backed list the menu id is the row id from the cursor, used here as the
		// verse id for the database calls.
		String id = String.valueOf(adapterContextMenuInfo.id);
		String postNumber = String.valueOf(selectedNumber.getText());
		// getView displays the chapter as "3:", so the colon is stripped to get "3" back before it
		// is parsed.
		String postChapter = String.valueOf(selectedChapter.getText()).replace(":", "");
		String postText = String.valueOf(selectedText.getText());
		String postBookName = String.valueOf(bookNameText.getText());
		String comment = String.valueOf(selectedComment.getText());
		String note = String.valueOf(selectedNote.getText());

		// The three share texts differ only in target format: Facebook, generic, and WhatsApp.
		String postTextFb = utils.buildShareText(context, "FB", postBookName, postChapter, postNumber, postText);
		String postTextAll = utils.buildShareText(context, "Other", postBookName, postChapter, postNumber, postText);
		String postTextWa = utils.buildShareText(context, "WA", postBookName, postChapter, postNumber, postText);

		int menuItemId = item.getItemId();
		if (menuItemId == bible.louissegond.R.id.fav) {
			if (dataHelper.toggleBis(id)) {
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.jparalytiqueMalheur)), "SHORT", 1);
			} else {
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.jpresentantInteret)), "SHORT", 1);
			}
   			LoaderManager.getInstance(activity).restartLoader(112, null, this);
			return true;
		} else if (menuItemId == bible.louissegond.R.id.share) { // share
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra (Intent.EXTRA_SUBJECT, getResources().getString(bible.louissegond.R.string.jdescendaisPharisiens));
			sendIntent.putExtra(Intent.EXTRA_TEXT, postTextAll);
			sendIntent.setType("text/plain");

			startActivity(Intent.createChooser(sendIntent, getResources().getString(bible.louissegond.R.string.psecroulePossible)));
			return true;
		} else if (menuItemId == bible.louissegond.R.id.whats) { // whatsapp
			// The WhatsApp intent is sent only when the app is installed; if no activity handles
			// it, the exception is caught and nothing happens.
			if (utils.isWhatsAppInstalled(context)) {
				try {
					if(analytics != null) analytics.logEvent(context, "Chapter","Menu","Whatsapp");
					Intent sendToWhatsapp = new Intent();
					sendToWhatsapp.setAction(Intent.ACTION_SEND);
					sendToWhatsapp.setPackage("com.whatsapp");
					sendToWhatsapp.putExtra(Intent.EXTRA_TEXT, postTextWa);
					sendToWhatsapp.setType("text/plain");
					startActivity(sendToWhatsapp);
				} catch (android.content.ActivityNotFoundException ex) {
				}
			}
			return true;
		} else if (menuItemId == bible.louissegond.R.id.face) { // facebook
			if(analytics != null) analytics.logEvent(context, "Chapter","Menu","Facebook");
			// Shares a link to this app's store page, with the verse text as the quote.
			ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().
					setQuote(postTextFb)
					.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
					.build();
			ShareDialog shareDialog = new ShareDialog(this);
			shareDialog.show(shareLinkContent);
			return true;
		} else if (menuItemId == bible.louissegond.R.id.note) { // note
			NoteManager.INSTANCE.openNoteEditor(context, Integer.parseInt(id), 1);
			noteChanged = true;
			return true;
		} else if (menuItemId == bible.louissegond.R.id.copy) { // copy verse
			// Copies the reference-formatted text, not just the verse.
			ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if(clipboard2 != null) {
				ClipData clip = ClipData.newPlainText(getResources().getText(bible.louissegond.R.string.app_name), postTextAll);
				clipboard2.setPrimaryClip(clip);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.dquestTranchant)), "SHORT", 0);
			}
			return true;
		} else if (menuItemId == bible.louissegond.R.id.copycom) { // copy comment
			// An empty comment copies nothing but still consumes the menu event.
			if(!comment.equals("")){
				ClipboardManager clipboard3 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if(clipboard3 != null) {
					ClipData clip = ClipData.newPlainText(getResources().getText(bible.louissegond.R.string.app_name), comment);
					clipboard3.setPrimaryClip(clip);
					utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.dquestTranchant)), "SHORT", 0);
				}
			}
			return true;
		} else if (menuItemId == 7777) { // copy note
			ClipboardManager clipboard4 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if(clipboard4 != null) {
				ClipData clip = ClipData.newPlainText(getResources().getText(bible.louissegond.R.string.app_name), note);
				clipboard4.setPrimaryClip(clip);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.dquestTranchant)), "SHORT", 0);
			}
			return true;
		} else if (menuItemId == bible.louissegond.R.id.mark) { // mark
			// getView sets row backgrounds with setBackgroundColor, which makes a ColorDrawable,
			// so the cast and color read hold for bound rows.
			ColorDrawable background = (ColorDrawable) layout.getBackground();
			int priorColor = background.getColor();
			String mark = currentCursor.getString(currentCursor.getColumnIndex("mark"));
			int bookIdInt = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndex("libro")));
			// Mark "0" means unmarked: the sheet opens to pick a color. Any other mark is cleared
			// to 0 and the row fades back to the default color.
			if(mark.equals("0")) {
				showColorSheet(id, pos, priorColor, postNumber, postText, postBookName, Integer.parseInt(postChapter), bookIdInt);
			}else{
   	    		dataHelper.toggleMark(id, 0);
   				utils.animateBackground(context, layout, priorColor, defaultColor, 300, 0);
				utils.showMessage(context, rootView, String.valueOf(getResources().getText(bible.louissegond.R.string.uressusciteraTuniques)), "SHORT", 3);
			}
   			LoaderManager.getInstance(activity).restartLoader(112, null, this);
			return true;
		} else if (menuItemId == bible.louissegond.R.id.share_as_img) {
			if(analytics != null) analytics.logEvent(context, "Chapter","Menu","Share with img");
			// The book id comes from the cursor's "libro" column, read at the row positioned
			// above.
			int bookIdInt = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndex("libro")));
			Intent intent = new Intent(context, LieuxTsibeon.class);
			intent.putExtra("ChapQuant", dataHelper.getChapterCount(bookIdInt));
			intent.putExtra("v_text", postText);
			intent.putExtra("b_name", postBookName);
			intent.putExtra("v_number", Integer.parseInt(postNumber));
			intent.putExtra("c_number", Integer.parseInt(postChapter));
			intent.putExtra("b_id", bookIdInt);
			intent.putExtra("imgBg", utils.getRandomBackground(context));
			intent.putExtra("ref", "Verses");
			intent.putExtra("from", "verse");
			intent.setAction(Long.toString(System.currentTimeMillis()));
			startActivity(intent);
			return true;
		}
		return super.onContextItemSelected(item);
    }

	@SuppressLint("ResourceType")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Sets up the window before anything reads views, then the action bar with a custom title
    	// view.
    	setContentView(bible.louissegond.R.layout.enchanteurs_aupres);
		AntipatrisSurvecurent.counter = 0;
		context = this;
		activity = this;
		utils.applyWindowStyle(this, getWindow());

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			@SuppressLint("InflateParams") View customView = LayoutInflater.from(this).inflate(bible.louissegond.R.layout.beaucoup_pains, null);
			headerText = customView.findViewById(bible.louissegond.R.id.wsamariePierre);
			ab.setCustomView(customView);
			ab.setDisplayShowCustomEnabled(true);
		}
		if(analytics != null) analytics.logScreen(this, "Favorites");
		// The title appears twice: in the action bar view here, and in the list header built
		// further down.
		headerText.setText(getTitle());
		// The same preferences file holds the font settings and the sheet keys shared by
		// showColorSheet and ejeroboamLeternel.
		prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
		fontSize = prefs.getInt("fontSize", 0);
		// Stored in a shared static field that getView reads to format verse text and book names.
		AntipatrisSurvecurent.fontFamily = prefs.getString("pazwmarcherMultitude", "DEFAULT");
		// The loader starts loading only once the activity is started, so the adapter and overlay
		// created later in onCreate exist before onLoadFinished uses them.
		LoaderManager.getInstance(this).initLoader(112, null, this);
		defaultColor = getResources().getColor(bible.louissegond.R.color.linterieureMaintenant);
		rootView = findViewById(android.R.id.content);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			scrollToVerse = extras.getInt("Ver");
		}

		dataHelper = BibleDatabaseHelper.getInstance(context);
		dataHelper.openDatabase();

		listView = findViewById(bible.louissegond.R.id.alaverentExtremites);
		// The same spinner is the list's empty view and the centered child of the overlay that
		// covers the content until data arrives.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(getResources().getColor(bible.louissegond.R.color.linterieureMaintenant));
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progressBar.setLayoutParams((new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
		progressBar.setIndeterminate(true);
		listView.setEmptyView(progressBar);
		// A fixed 100 by 100 box keeps the spinner centered in the overlay.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingLayout.addView(progressBar, params);
		rootView.addView(loadingLayout);
		TextView headerTextView = new TextView(this);
		headerTextView.setText(getTitle());
		headerTextView.setTextSize(34);
		headerTextView.setTextColor(getResources().getColor(bible.louissegond.R.color.zressortParole));
		// Padding is given in dp and converted to pixels, e.g. 15 dp on a density of 2 gives 30
		// px.
		headerTextView.setPadding(utils.dpToPx(context, 15), utils.dpToPx(context, 15), 0, utils.dpToPx(context, 15));
		headerTextView.setGravity(Gravity.START);
		// A new TextView has no layout params yet, so the else branch supplies the AbsListView
		// params a list header needs.
		AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) headerTextView.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		headerTextView.setLayoutParams(layoutParams);
		// Not selectable; this header is the one that shifts context menu positions by one.
		listView.addHeaderView(headerTextView, null, false);
		// Starts with no cursor; onLoadFinished swaps one in.
		adapter = new VerseCursorAdapter(this, bible.louissegond.R.layout.devaste_purification, null, fromColumns, toViews, 0, 0) {
			@Override
			public View getView(final int pos, View inView, ViewGroup parent) {
				// pos here is the adapter position without the header; the base getView positions
				// the cursor on that row, so the reads of "mark" and "libro" below match this row.
				currentCursor = getCursor();
				View v = super.getView(pos, inView, parent);
				selectedHolder = (VerseCursorAdapter.VerseViewHolder) v.getTag();
				TextView verseText = selectedHolder.verseText;
				TextView verseNumber = selectedHolder.verseNumber;
				TextView verseChapter = selectedHolder.chapterNumber;
				TextView bookName = selectedHolder.bookName;
				TextView commentTextView = selectedHolder.commentText;
				TextView noteTextView = selectedHolder.noteText;
				ImageView options = selectedHolder.menuButton;
				ImageView facebook = selectedHolder.shareButton;
				final String chapter = verseChapter.getText().toString();
				final String number = verseNumber.getText().toString();
				// Text is passed through applyTextMode with the stored font family, and HTML in it
				// is rendered by Html.fromHtml.
				final String verse = utils.applyTextMode(verseText.getText().toString(), AntipatrisSurvecurent.fontFamily);
				final String mark = currentCursor.getString(currentCursor.getColumnIndex("mark"));
				final int chapterInt = Integer.parseInt(chapter);
				final int verseInt = Integer.parseInt(number);
				final int bookIdInt = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndex("libro")));
				final int b_number = dataHelper.getBookNumber(bookIdInt);
				final String formattedBookName = utils.applyTextMode(dataHelper.getBookName(bookIdInt), AntipatrisSurvecurent.fontFamily);
				verseText.setText(Html.fromHtml(verse));
				bookName.setText(formattedBookName);
				verseChapter.setText(String.format("%s:", chapter));
				int iMark = Integer.parseInt(mark);
				// Unmarked rows get the default background and colors. Marked rows take the color
				// named for their mark number, and, when modType is 2, contrasting icon and text
				// colors.
				if (mark.equals("0")) {  // no mark
					v.setBackgroundColor(defaultColor);
					facebook.setColorFilter(context.getResources().getColor(bible.louissegond.R.color.dindiquemoiColombe));
					options.setColorFilter(context.getResources().getColor(bible.louissegond.R.color.zressortParole));
					verseChapter.setTextColor(context.getResources().getColor(bible.louissegond.R.color.cdhierCest));
					verseNumber.setTextColor(context.getResources().getColor(bible.louissegond.R.color.cdhierCest));
					bookName.setTextColor(context.getResources().getColor(bible.louissegond.R.color.cdhierCest));
				} else { // mark
					v.setBackgroundColor(utils.getColorFromName(context, utils.markColorName(iMark)));
					if (prefs.getInt("modType", 1) == 2) {
						facebook.setColorFilter(context.getResources().getColor(bible.louissegond.R.color.cdhierCest));
						options.setColorFilter(context.getResources().getColor(bible.louissegond.R.color.vinclineConvoqua));
						verseChapter.setTextColor(context.getResources().getColor(bible.louissegond.R.color.vinclineConvoqua));
						verseNumber.setTextColor(context.getResources().getColor(bible.louissegond.R.color.vinclineConvoqua));
						bookName.setTextColor(context.getResources().getColor(bible.louissegond.R.color.vinclineConvoqua));
					}
				}

				String verseComment = null;
				// Comments are fetched only when the resource flag string is "1"; otherwise the
				// comment view is hidden and cleared.
				if(getResources().getString(bible.louissegond.R.string.uexpiatoireIrrevocables).equals("1")) {
					verseComment = dataHelper.getComment(b_number, chapterInt, verseInt);
				}
				if (verseComment != null) {
					commentTextView.setVisibility(View.VISIBLE);
					commentTextView.setText(Html.fromHtml(verseComment));
				} else {
					commentTextView.setVisibility(View.GONE);
					commentTextView.setText("");
				}

				String note = null;
				if(getResources().getString(bible.louissegond.R.string.nroyaumeFarine).equals("1")) {
					note = dataHelper.getNote(b_number, chapterInt, verseInt);
				}
				if(note != null) {
					noteTextView.setVisibility(View.VISIBLE);
					// A note is stored as parts separated by "|", and only the first part is
					// shown; "text|extra" shows "text".
					noteTextView.setText(note.split("\\|")[0]);
				}else{
					noteTextView.setVisibility(View.GONE);
					noteTextView.setText("");
				}

				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a row opens the verse detail screen, with the chapter count
						// needed by that screen.
						utils.openVerseDetail(context, formattedBookName, chapterInt, bookIdInt, verseInt, dataHelper.getChapterCount(bookIdInt), 0);
                    }
                });

				options.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The ListView is registered for context menus, so opening one from this
						// button inside a row gives the same row menu info as a long press.
						openContextMenu(v);
					}
				});

				// facebook
				facebook.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Builds the share text from the formatted book name and verse shown in
						// this row.
						String fbShare = utils.buildShareText(context, "FB", formattedBookName, chapter, number, verse);
						if(analytics != null) analytics.logEvent(context, "Verse","Menu","Facebook");
						ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().
								setQuote(fbShare)
								.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
								.build();
						ShareDialog shareDialog = new ShareDialog(TableGouverneurs.this);
						shareDialog.show(shareLinkContent);
					}
				});
				return v;
			}
		};
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				view.setSelected(true);
    			// A row tap marks the row selected and reloads the list.
    			LoaderManager.getInstance(activity).restartLoader(112, null, TableGouverneurs.this);
			}
		});

		listView.setAdapter(adapter);
		// Posted so the selection is applied after the list has laid out its rows; the value
		// counts the header as position 0.
		if ((scrollToVerse != 0)) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(scrollToVerse);
				}
			});

		}
	}

	@SuppressLint("RestrictedApi")
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adjusts the inflated menu for the pressed row: hides listen, and hides comment copying
        // when comments are off or the row shows no comment.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(bible.louissegond.R.menu.jeroboam_setant, menu);
        MenuItem fav = menu.findItem(bible.louissegond.R.id.fav);
        MenuItem mark = menu.findItem(bible.louissegond.R.id.mark);
        MenuItem whats = menu.findItem(bible.louissegond.R.id.whats);
        MenuItem note = menu.findItem(bible.louissegond.R.id.note);
        MenuItem comment = menu.findItem(bible.louissegond.R.id.copycom);
		MenuItem listen = menu.findItem(bible.louissegond.R.id.listen);
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		LinearLayout layout = (LinearLayout) adapterContextMenuInfo.targetView;
		VerseCursorAdapter.VerseViewHolder holder = (VerseCursorAdapter.VerseViewHolder) layout.getTag();
		TextView selectedComment = holder.commentText;
		TextView selectedNote = holder.noteText;
		String id = String.valueOf(adapterContextMenuInfo.id);
		String commentText = String.valueOf(selectedComment.getText());
		String noteText = String.valueOf(selectedNote.getText());

		listen.setVisible(false);
		if(getResources().getString(bible.louissegond.R.string.uexpiatoireIrrevocables).equals("0")) comment.setVisible(false);
		if(commentText.equals("") || commentText.contentEquals(context.getResources().getText(bible.louissegond.R.string.dquestTranchant))) comment.setVisible(false);

		// With notes on and a note shown, the note item is retitled and item 7777 is added to copy
		// the note.
		if(getResources().getString(bible.louissegond.R.string.nroyaumeFarine).equals("0")) {
			note.setVisible(false);
		}else{
			if(!noteText.equals("") && !noteText.contentEquals(context.getResources().getText(bible.louissegond.R.string.epurentRepentirent))) {
				note.setTitle(getResources().getText(bible.louissegond.R.string.nlepeeEntendre));
				menu.add(0, 7777, 9, context.getResources().getText(bible.louissegond.R.string.hcommettantRepoussent));
			}
		}

		whats.setVisible(utils.isWhatsAppInstalled(context));
        // The favorite item's title switches when the verse is already a favorite.
        if (dataHelper.isBis(id)) { // is favorite
            fav.setTitle(getResources().getText(bible.louissegond.R.string.fravinsChrist));
        }
		ColorDrawable background = (ColorDrawable) layout.getBackground();
        // A row whose background equals defaultColor is treated as unmarked, which sets the mark
        // item's title.
        if (background.getColor() == defaultColor) { // no mark
            mark.setTitle(getResources().getText(bible.louissegond.R.string.pblancCoureurs));
        } else {
			mark.setTitle(getResources().getText(bible.louissegond.R.string.carmeesOuvrirent));
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Store and video items show only when their features are enabled; the favorites item is
		// hidden on this screen.
		MenuCompat.setGroupDividerEnabled(menu, true);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(bible.louissegond.R.menu.quisrael_saints, menu);
		MenuItem fav = menu.findItem(bible.louissegond.R.id.menu_fav);
		MenuItem store = menu.findItem(bible.louissegond.R.id.menu_store);
		MenuItem videos = menu.findItem(bible.louissegond.R.id.menu_video);

		if(!utils.isFeatureEnabled(context, "str")) store.setVisible(false);
		if(!utils.isFeatureEnabled(context, "vid")) videos.setVisible(false);

		fav.setVisible(false);
		return true;
	}

	@Override
	public void onDestroy() {
 		super.onDestroy();
		// Detaches the cursor from the adapter before closing it, so the list no longer reads a
		// closed cursor.
		if (adapter != null) adapter.swapCursor(null);
		if (currentCursor != null) currentCursor.close();
		if (listView != null) listView.setAdapter(null);
		if (selectedHolder != null) selectedHolder = null;

        // Saves note edits only if an editor was opened here.
        if(noteChanged) NoteManager.INSTANCE.saveChanges();

		if(colorSheet != null) { colorSheet.dismiss(); colorSheet.cancel(); colorSheet = null; }
		// Releases the helper opened in onCreate, using the same class-name key.
		if (dataHelper != null) dataHelper.release(activity.getClass().getSimpleName());
	}

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
	   // Most branches set an intent that is started at the end; store and video open links
	   // directly and leave it null.
	   Intent intent = null;
	   int menuItemId = item.getItemId();
	   if (menuItemId == bible.louissegond.R.id.menu_notes) {
		   if(analytics != null) analytics.logEvent(context, "Fav menu","Click","Notes");
		   intent = new Intent(this, SoumisesDavid.class);
	   } else if (menuItemId == bible.louissegond.R.id.menu_high) {
		   if(analytics != null) analytics.logEvent(context, "Fav menu","Click","Marked");
		   intent = new Intent(this, FlechesGauche.class);
	   } else if (menuItemId == bible.louissegond.R.id.menu_feedback) {
		   if(analytics != null) analytics.logEvent(context, "Fav menu","Click","Feedback");
		   final Intent intent2 = new Intent(Intent.ACTION_SEND);
		   intent2.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(bible.louissegond.R.string.jdepheseAvaient) });
		   intent2.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(bible.louissegond.R.string.bouvrageLeternel) + ": " + getPackageName());
		   intent2.setType("message/rfc822");
		   intent = Intent.createChooser(intent2, getResources().getString(bible.louissegond.R.string.qpresentsMaison));
	   }else if (menuItemId == bible.louissegond.R.id.menu_settings) {
		   if(analytics != null) analytics.logEvent(context, "Fav menu","Click","Settings");
		   intent = new Intent(this, PrierMarchez.class);
	   } else if (menuItemId == bible.louissegond.R.id.menu_store) {
		   if(analytics != null) analytics.logEvent(context, "Fav menu","Click","Store");
		   utils.openLink(context, "str");
	   } else if (menuItemId == bible.louissegond.R.id.menu_video) {
		   if(analytics != null) analytics.logEvent(context, "Fav menu","Click","Video");
		   utils.openLink(context, "vid");
	   } else if (menuItemId == bible.louissegond.R.id.menu_ads){
		   if(analytics != null) analytics.logEvent(context, "Fav menu","Click","Remove ads");
		   // If either of two resource strings is empty, the remove-ads item does nothing and the
		   // event is still consumed.
		   if(context.getResources().getString(bible.louissegond.R.string.xdevasteAccuserai).equals("") ||
				   context.getResources().getString(bible.louissegond.R.string.pdominerNations).equals("")) return true;
		   intent = new Intent(this, SubscriptionActivity.class);
	   } else if (menuItemId == bible.louissegond.R.id.menu_home) {
		   if(analytics != null) analytics.logEvent(context, "Fav menu","Click","Home");
		   intent = new Intent(this, ExcrementsJerusalem.class);
	   } else if (menuItemId == android.R.id.home) {
		   // The up arrow acts like back, then the item is also passed to the superclass.
		   onBackPressed();
		   return super.onOptionsItemSelected(item);
	   } else {
		   return super.onOptionsItemSelected(item);
	   }
	   if(intent != null) startActivity(intent);
	   return true;
   }

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the sheet so it is not left attached while the activity is paused.
		if(colorSheet != null) { colorSheet.dismiss(); colorSheet.cancel(); colorSheet = null; }
	}

	@Override
    public void onResume() {
    	super.onResume();
		// Builds a float literal from the stored step: 0 gives "1.0f" (1.0), 2 gives "1.2f" (1.2),
		// and 15 gives "1.15f" (1.15).
		String textZoom = String.format("1.%sf", fontSize);
		utils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(textZoom));
		// Clears the "ExtraData" key each time the screen resumes.
		prefs.edit().putString("ExtraData", "").apply();
    }

	@Override
    public void onStop() {
    	super.onStop();
    }

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			// Detaches the old cursor and closes it when the loader resets.
			Cursor oldCursor = adapter.swapCursor(null);
			if (oldCursor != null) {
				oldCursor.close();
			}
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    	// Queries every column of the favorites URI with no selection or sort. The loader id is
    	// ignored, since only loader 112 is used here.
    	Uri uri = SalairePortera.getInstance().favsUri;
        return new CursorLoader(context, uri, null, null, null, null);
	}

}
