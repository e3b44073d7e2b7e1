/*
 * Shows the user's categories and tags as a jar of words laid out in centred rows, with font sizes
 * scaled by their counts, and on a second tab a grid of randomly picked photos. Screen metrics
 * from measureScreen feed measureRowHeight and setupGrid, which must run before layoutJar or
 * loadMedia because they set rowCount and pageSize. Words come from ContentLoadTask and photos
 * from MediaLoadTask; both read NotesDatabase off the main thread and hand their results to
 * layoutJar and showMedia. The tab in currentTab4, the category selection, the static useAltCounts
 * switch and the needsRefresh and needsReload flags decide what each reload fetches. The send
 * button captures the visible jar as an image and offers it to other apps.
 */
package com.belrafen.jarofawesome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrafen.jarofawesome.media.CellModel;
import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.media.FileItem;
import com.belrafen.jarofawesome.media.ImageCellViewHolder;
import com.belrafen.jarofawesome.media.PaletteItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.ImageLoadTask;
import com.belrafen.jarofawesome.utils.StorageFiles;
import com.belrafen.jarofawesome.utils.UriImportTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityJar extends ActivityTabManager implements FilterDialog.FilterDialogListener, SwipeRefreshLayout.OnRefreshListener, FeedbackDialog.FeedbackListener, ConfirmDialog.ConfirmDialogListener {
	Resources resources;
	SwipeRefreshLayout swipeRefresh;
	LinearLayout jarLayout;
	ImageView tabIcon;
	ImageView filterIcon;
	ImageView sendIcon;
	View loadingView;
	View emptyView;
	/**
	 * Static, so it outlives this activity instance; whenever it is non-null, onResume starts a
	 * UriImportTask for it.
	 */
	static Uri sharedImageUri;
	boolean isPortrait;
	int screenWidth;
	int screenHeight;
	/**
	 * Usable height for word rows, set by measureRowHeight as screen height minus the vertical
	 * margin.
	 */
	int gridHeight;
	/**
	 * measureScreen sets this to the screen width in portrait and the screen height otherwise, so
	 * it is never the longer side.
	 */
	int gridWidth;
	/**
	 * The other screen side, which setupGrid uses to count how many photo rows or columns fit.
	 */
	int gridLength;
	int verticalMargin;
	int horizontalMargin;
	/**
	 * Number of word rows that fit in gridHeight; it sizes rowWidths to twice this many entries,
	 * caps layoutJar at rowCount + 4 lines and picks the width and order arrays, with the larger
	 * set above 18.
	 */
	int rowCount;
	int largeTextSize;
	int smallTextSize;
	Activity activity = this;
	SparseIntArray csc;//tag count per category
	//sparse weights/font size per category
	SparseArray<Float> ccw;
	//arrays to store lines widths
	List<Integer> rowWidths = null;//ordered widths
	//request code
	private static final int IMG_IMPORT = 30;
	private static final int IMG_EXPORT = 22;
	private static final int ADD_AWE = 1;
	private static final int SHOW_AWE = 5;
	//tabs booleans
	boolean needsRefresh = true;
	/**
	 * Set when the tab not being shown holds stale content, so toggleTab reloads it instead of
	 * just revealing it.
	 */
	boolean needsReload = false;
	CategoryLayoutBuilder catSelection = null;
	/**
	 * Visible tab, TAB_TEXT or TAB_PHOTO; toggleTab compares it with the literals 0 and 1 that
	 * these constants hold.
	 */
	int currentTab4 = TAB_TEXT;
	final static int TAB_TEXT = 0;
	final static int TAB_PHOTO = 1;
	//photo grid items
	RecyclerView mediaGrid;
	GridAdapter gridAdapter;
	boolean gridCreated = false;
	/**
	 * Static, so the static ContentLoadTask can read it; when true, sizes use getFlags instead of
	 * getCount and loadMedia adds the clause super = 1.
	 */
	static boolean useAltCounts;
	boolean filterActive = false;
	/**
	 * Copied from AppSettings.isEmptyJar in onCreate; when set, adding an entry that changes tags
	 * also opens the list screen.
	 */
	boolean openAweListAfterAdd;
	//uri chosen for saving the shared image
	Uri pendingImageUri = null;
	/**
	 * Set only by setupGrid; it is both the media query limit and the adapter's visible cap.
	 */
	int pageSize;//number of items for random query


	//tab manager

	private void toggleTab(){
		// Switches between the word jar and the photo grid. The grid is built and queried only the
		// first time; afterwards it reloads only when needsReload is set or it holds no items,
		// otherwise the earlier results are shown again. Going back to words, an empty jar is
		// remeasured and marked for reload, and registerScreenOffReceiver rebuilds it in the
		// background.
		if(currentTab4 == 0){
			currentTab4 = 1;
			jarLayout.setVisibility(View.GONE);
			if(!gridCreated){
				setupGrid();
				loadMedia();
			} else {
				if(needsReload || gridAdapter.getItemCount() == 0) {
					needsReload = false;
					loadMedia();
				} else {
					mediaGrid.setVisibility(View.VISIBLE);
				}
			}

		} else {
			currentTab4 = 0;
			emptyView.setVisibility(View.GONE);
			mediaGrid.setVisibility(View.GONE);

			//needs to be in view to detect its size
			if (jarLayout.getChildCount() < 1) {
				// measureRowHeight recomputes rowCount, which the rebuild triggered below relies
				// on.
				measureRowHeight();
				needsReload = true;
			}
			if(needsReload) {
				needsReload = false;
				registerScreenOffReceiver();
			}

			jarLayout.setVisibility(View.VISIBLE);
		}
		updateTabIcon();
	}

	/**
	 * Looks up the views the rest of the activity uses and starts in the loading state, with the
	 * jar hidden until layoutJar reveals it. Must run before setupListeners, which uses emptyView
	 * and tabIcon.
	 */
	private void bindViews(){
		jarLayout = findViewById(R.id.jar);
		jarLayout.setVisibility(View.GONE);


		loadingView = findViewById(R.id.loading_background);
		loadingView.setVisibility(View.VISIBLE);



		swipeRefresh = findViewById(R.id.swipe_refresh);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeColors(AppSettings.getThemeColor(activity, R.attr.themeColorAccent));

		mediaGrid = findViewById(R.id.media_grid);
		emptyView = findViewById(R.id.noRes);
		tabIcon = findViewById(R.id.icon_tab);
	}

	/**
	 * Builds a condition that matches rows whose cats column holds any selected category id
	 * between pipe characters; ids 3 and 5 yield (cats LIKE "%|3|%" OR cats LIKE "%|5|%"). With no
	 * selection it returns an empty string, since the closing bracket is only added when something
	 * was written.
	 */
	private String buildCategoryQuery(){
		StringBuilder builder = new StringBuilder();
		String query;
		List<ColorItem> catItems = this.catSelection.getSelectedCategories(false);
		if(catItems != null && !catItems.isEmpty()){
			for(int i = 0; i < catItems.size(); i++){
				if(i == 0){
					builder.append("(cats LIKE \"%|");
				} else {
					builder.append(" OR cats LIKE \"%|");
				}
				builder.append(catItems.get(i).getId());
				builder.append("|%\"");
			}
		}
		query = builder.toString();
		if (!query.isEmpty()) {query += ")";}
		return query;
	}

	/**
	 * Shows the icon of the tab the button switches to: a camera while words are shown, a tag
	 * while photos are.
	 */
	private void updateTabIcon(){
		if(currentTab4 == TAB_TEXT){
			tabIcon.setImageResource(R.drawable.ic_camera);
		} else {
			tabIcon.setImageResource(R.drawable.ic_tag);

		}
	}

	/**
	 * Shows the optional watermark, then after a 10 ms delay captures the main container as a
	 * bitmap with it. The image goes to pendingImageUri when the user picked a destination through
	 * the storage picker, otherwise to a PNG named after the app in the saved notes folder. The
	 * watermark is hidden again before the send intent is built, whether or not saving worked.
	 */
	private void shareJarImage(){
		final View sharedBy = findViewById(R.id.shared_by);
		//show water mark
		if (AppSettings.shareWatermark) {
			sharedBy.setVisibility(View.VISIBLE);
		}

		//give it time before screenshot
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				//getbitmap
				Bitmap screenshot = BitmapUtils.captureView(findViewById(R.id.main_container), ContextCompat.getColor(activity, R.color.colorBg));
				Uri imageUri = null;
				//set image uri to send Intent
				if (screenshot != null) {
					if(pendingImageUri != null){//saf method
						imageUri = BitmapUtils.saveBitmapToUri(ActivityJar.this, screenshot, pendingImageUri);
					} else {//legacy
						imageUri = BitmapUtils.saveBitmap(
								ActivityJar.this,
								screenshot,
								getString(R.string.saved_notes_dir),
								getString(R.string.app_name) + ".png");
					}

				}

				sharedBy.setVisibility(View.INVISIBLE);

				//intent to send image
				Intent send = new Intent(Intent.ACTION_SEND);
				if (imageUri != null) {
					// Kept in the static field so onResume imports it the next time the activity
					// resumes.
					sharedImageUri = imageUri;
					send.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					send.setType("image/*");

					send.putExtra(Intent.EXTRA_STREAM, imageUri);
					String optionalDesc = "";
					// The share text names the selected categories only when there is a selection;
					// otherwise shared_from gets an empty string.
					if(ActivityJar.this.catSelection.hasSelection()){
						optionalDesc = ActivityJar.this.catSelection.joinSelectedNames(useAltCounts);
					}
					String shareMsg = ActivityJar.this.activity.getString(R.string.shared_from, optionalDesc);

					send.putExtra(Intent.EXTRA_TITLE, shareMsg);
					send.putExtra(Intent.EXTRA_SUBJECT, shareMsg);

					// Nothing is started when no installed app can handle the send intent.
					if (send.resolveActivity(ActivityJar.this.activity.getPackageManager()) != null) {
						// On API 30 and above the intent is started directly, falling back to a
						// chooser and then to a centred toast with the error if both throw; older
						// versions always go through the chooser.
						if (AppSettings.apiAtLeast30) {
							try{
								startActivity(send);
							}catch(Exception e){
								try{
									startActivity(Intent.createChooser(send, getString(R.string.compartir_usando)));
								} catch (Exception e2){
									Toast toast = Toast.makeText(ActivityJar.this.activity, "Intent Error:\n" + e2.getMessage(), Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							}
						} else {
							startActivity(Intent.createChooser(send, getString(R.string.compartir_usando)));
						}
					}

				} else {
					//show error
					String msg = "";
					File defaultStorage = StorageFiles.getStorageDir(ActivityJar.this.activity, "temp");
					// A null screenshot means the capture failed; otherwise saving failed, and the
					// message shows the temp storage path, or "path error" when there is none.
					if(screenshot == null){
						msg = "no memory";
					} else {
						if(defaultStorage != null){
							msg = defaultStorage.getPath();
						} else {
							msg = "path error";
						}
					}

					msg = ActivityJar.this.activity.getString(R.string.msg_save_error, msg);
					Toast.makeText(ActivityJar.this.activity, msg, Toast.LENGTH_LONG).show();

				}
			}
		}, 10);

	}

	//interfaces

	@Override
	public void onRefresh(){
		// Pull-to-refresh reloads whichever tab is showing: the words through
		// registerScreenOffReceiver, the photos through loadMedia.
		if(currentTab4 == TAB_TEXT){
			registerScreenOffReceiver();
		} else {
			loadMedia();
		}
	}



	/**
	 * Turns an integer array resource of percentages into pixel widths for rowCount * 2 rows,
	 * measured against gridWidth minus the horizontal margin. With gridWidth 1080 and margin 80, a
	 * factor of 85 gives (int)(0.85 * 1000) = 850, and rows beyond the array's length get the full
	 * 1000. Entries keep the array's order; layoutJar sorts them later.
	 */
	public List<Integer> computeRowWidths(int arrayRes){
		List<Integer> rWidths = new ArrayList<>(rowCount*2);
		int shareOfRow;
		double shareOfGridWidth;
		int[] rowWidthFactors = resources.getIntArray(arrayRes);
		int defaultRowLength = gridWidth - horizontalMargin;
		for(int i = 0; i < rowCount*2; i++){
			if(i < rowWidthFactors.length){
				shareOfRow = rowWidthFactors[i];
				shareOfGridWidth = (double)shareOfRow/100d;
				int computedWidth = (int)(shareOfGridWidth * (double)defaultRowLength);
				rWidths.add(computedWidth);
			} else {
				rWidths.add(defaultRowLength);
			}
		}
		return rWidths;
	}

	/**
	 * After a successful add, the side tabs and icons are shown again when tags changed, the list
	 * screen opens if openAweListAfterAdd is set, and the jar is rebuilt in any case. For
	 * IMG_IMPORT the picked document becomes the save target and sharing starts; a missing URI
	 * only shows a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == ADD_AWE) {
			if (resultCode == RESULT_OK) {
				if(AppSettings.tagsChanged) {
					showSideTabs();
					filterIcon.setVisibility(View.VISIBLE);
					sendIcon.setVisibility(View.VISIBLE);

					if (openAweListAfterAdd) {
						Intent openList = new Intent(getApplicationContext(), ActivityAweList.class);
						openList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						openList.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(openList);
					}
				}
				registerScreenOffReceiver();
			}
		} else if (requestCode == IMG_IMPORT && data != null){

			pendingImageUri = data.getData();
			//show saved message
			if(pendingImageUri != null) {
				shareJarImage();
			} else {
				Toast toast = Toast.makeText(activity, "SAF error", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		}
	}

	/**
	 * Inflates one of two footers depending on whether there are more than 30 entries, then
	 * restores the category selection and tab from saved state unless AppSettings asks for a
	 * refresh, in which case the tab comes from the intent extra jar_tab_imgs or the stored jar
	 * tab. The calls below depend on their order: resources must exist before measureScreen,
	 * bindViews must precede setupListeners, and screen metrics must exist before measureRowHeight
	 * or setupGrid. Content itself is loaded in onResume through needsRefresh.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jar);

		//inflate footer stub
		View v = findViewById(R.id.footer_stub);
		ViewStub footerStub = (ViewStub) v;
		if (AppSettings.entryCount > 30) {
			footerStub.setLayoutResource(R.layout.footer4_jar);
		} else {
			footerStub.setLayoutResource(R.layout.activity_footer);
		}
		footerStub.inflate();


		setupTabs(R.id.activity_jar);

		resources = getResources();
		float d = resources.getDisplayMetrics().density;
		catSelection = new CategoryLayoutBuilder(this);
		currentTab4 = AppSettings.jarTab;
		if(savedInstanceState != null && !AppSettings.jarNeedsRefresh) {
			String joinedIds = savedInstanceState.getString("selectedCatIds");
			catSelection.parseSelectedIds(joinedIds);
			currentTab4 = savedInstanceState.getInt("tab", TAB_TEXT);

		} else {
			Intent intent = getIntent();
			if(intent.getExtras() != null) {
				currentTab4 = intent.getExtras().getInt("jar_tab_imgs", TAB_TEXT);
			}
		}

		// Palette colours are loaded once and shared; defaultTags reads colors400 from it.
		if (ColorPalette.colors50 == null) {
			ColorPalette.loadColors(this);
		}

		bindViews();

		measureScreen();

		setupListeners();

		if (currentTab4 == TAB_TEXT) {
			measureRowHeight();
		} else {
			setupGrid();
		}

		openAweListAfterAdd = AppSettings.isEmptyJar;

		needsRefresh = true;
	}

	/**
	 * Only the storage request from the send button is handled; a grant starts sharing and a
	 * denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == IMG_EXPORT){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				shareJarImage();
			}
		}
	}

	/**
	 * Imports a pending shared image, then, when canRefresh is set, hides the icons for an empty
	 * jar or shows them after tags change and rebuilds the current tab when AppSettings or
	 * needsRefresh asks. The photo tab is kept only with more than 30 entries, the same threshold
	 * that enables the tab button; otherwise the view falls back to words. At most one dialog
	 * follows, in the priority welcome, rate request, record message, each skipped silently if
	 * showing it throws IllegalStateException.
	 */
	@Override
	protected void onResume(){
		overridePendingTransition(0, 0);
		super.onResume();



		if (sharedImageUri != null) {
			new UriImportTask(activity,sharedImageUri).execute();
		}
		if (canRefresh) {
			//setup current tab
			setCurrentTab(R.id.activity_jar);

			//set visibility of tabs and filter
			if (AppSettings.isEmptyJar) {
				hideSideTabs();
				filterIcon.setVisibility(View.INVISIBLE);
				sendIcon.setVisibility(View.INVISIBLE);
			} else if(AppSettings.tagsChanged){
				showSideTabs();
				filterIcon.setVisibility(View.VISIBLE);
				sendIcon.setVisibility(View.VISIBLE);
			}

			//Load jar
			if (AppSettings.jarNeedsRefresh || needsRefresh) {

				//switch to the configured tab
				if (AppSettings.jarNeedsRefresh) {
					// A settings-driven refresh first brings the visible tab in line with
					// AppSettings.jarTab.
					if (currentTab4 != AppSettings.jarTab) {
						toggleTab();
					}
				}
				//reset control variables
				AppSettings.jarNeedsRefresh = false;
				// needsReload makes the other tab reload when toggled to, since only the current
				// one is refreshed here.
				needsReload = true;
				needsRefresh = false;

				if (currentTab4 == TAB_PHOTO && AppSettings.entryCount > 30) {
					if (gridAdapter == null) {
						setupGrid();
					}
					loadMedia();
				} else {
					if (currentTab4 == TAB_PHOTO) {
						currentTab4 = TAB_TEXT;
						mediaGrid.setVisibility(View.GONE);

						jarLayout.setVisibility(View.VISIBLE);

						//need to be in view to detect its size
						if (jarLayout.getChildCount() < 1) {
							measureRowHeight();
						}
					}

					//call to refresh content
					registerScreenOffReceiver();
				}
			}

			if (AppSettings.showWelcome) {
				try {
					//show welcome dialog
					MessageDialog dialog = new MessageDialog();
					dialog.setTitleAndMessage(R.string.welcome, R.string.welcome_message);
					dialog.setIconResource(R.drawable.ic_contact);
					dialog.show(getSupportFragmentManager(), "DialogComment");

					AppSettings.setBooleanSetting(activity, 31, true);
				} catch (IllegalStateException e) {
				}
			} else if (AppSettings.rateDialogShown) {
				try {
					//show a rate app dialog
					RateAppDialog rateApp = new RateAppDialog();
					rateApp.setCancelable(true);
					rateApp.show(getSupportFragmentManager(), "DialogOptions");

					//Set date for next request
					AppSettings.scheduleRateDate(this, 0);
				} catch (IllegalStateException e) {

				}

			} else if (AppSettings.cachedCount > 0) {
				try {
					//show record dialog
					MessageDialog dialog = new MessageDialog();
					dialog.setTitleAndMessage(R.string.dialog_num_memories, R.string.dialog_num_memories_body);
					dialog.setIconResource(R.drawable.ic_congrats);
					dialog.setCancelable(true);
					dialog.show(getSupportFragmentManager(), "DialogRecord");
				} catch (IllegalStateException e) {

				}
			}


		}

	}

	/**
	 * Saves the selected category ids as one string plus the tab; onCreate restores them unless a
	 * refresh is pending.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedState){
		super.onSaveInstanceState(savedState);

		savedState.putString("selectedCatIds", catSelection.joinSelectedIds());
		savedState.putInt("tab", currentTab4);
	}

	/**
	 * Clears the word rows and shows the loading view, then rebuilds the jar in the background:
	 * ContentLoadTask reads categories, tags and counts and passes them to layoutJar, which
	 * reveals the jar again.
	 */
	public void registerScreenOffReceiver(){
		jarLayout.removeAllViews();
		jarLayout.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);

		//load categories and tags in the background
		new ContentLoadTask(this, catSelection).execute();
	}

	/**
	 * Supplies sample categories when the database has none, or only the one with id 1. With an
	 * empty database every name in default_cats is also stored; with only category 1 nothing is
	 * stored. Either way the first default name is not returned, the next gets a count of 25 and
	 * the rest 13 to 22. Real categories other than id 1 get the same counts in order, so the
	 * first one returned always has the largest count.
	 */
	public List<ColorItem> defaultCategories(){
		List<ColorItem> items = new ArrayList<>();
		NotesDatabase database = NotesDatabase.getInstance(this);
		List<ColorItem> availableCats = database.getCategories(null, false);
		boolean empty = availableCats.isEmpty();
		boolean onlyOne = availableCats.size() == 1 && availableCats.get(0).getId() == 1;
		if(empty || onlyOne){
			int colorIndex = 7;
			String[] defaultCats = resources.getStringArray(R.array.default_cats);
			for(int i = 0; i < defaultCats.length; i++){
				ColorItem tmpColor = new ColorItem(defaultCats[i], 0,colorIndex);
				// Colour sequence: i = 0 takes 7, i = 1 to 7 take 0 to 6, and at i = 8 the index
				// jumps past 7 to 8.
				if(colorIndex == 7){
					colorIndex = 0;
				} else {
					colorIndex++;
					if(colorIndex == 7){
						colorIndex++;
					}
				}
				if(empty) {
					database.addCategory(tmpColor);
				}

				if(i > 0){
					if(i == 1) {
						tmpColor.setCount(25);
					} else {
						// Math.random() * 10 truncates to 0..9, so these counts fall between 13
						// and 22.
						tmpColor.setCount(13 + (int) (Math.random() * 10));
					}
					items.add(tmpColor);
				}
			}
		} else {
			int p = 0;
			for(ColorItem cat : availableCats){
				if(cat.getId() == 1){continue;}
				if(p == 0){
					cat.setCount(25);
				} else {
					cat.setCount(13 + (int) (Math.random() * 10));
				}
				items.add(cat);
				p++;
			}
		}
		return items;
	}

	/**
	 * Makes 50 sample tags by cycling through default_tags, each built with -1 and a random value
	 * from 1 to 10, plus a random colour index below colors400.length - 2; with 4 names, the fifth
	 * tag reuses the first name.
	 */
	public List<CellModel> defaultTags(){
		int scested;
		int z = 0;
		int maxtg = 50;
		List<CellModel> input = new ArrayList<>();
		PaletteItem color;
		String[] defaultTags = resources.getStringArray(R.array.default_tags);
		while(z < maxtg){
			scested = z%defaultTags.length;
			color = new PaletteItem(defaultTags[scested], -1, 1 + (int) (Math.random() * 10));
			color.setColorIndex((int) (Math.random() * (ColorPalette.colors400.length  - 2)));
			input.add(color);
			z++;
		}
		return input;
	}

	/**
	 * Estimates how many word rows fit: a sample TextView styled like a jar word, sized 2:5
	 * between the large and small sizes, gives one row as its height plus 5 pixels. With a
	 * multiplier of 1.0 in portrait the sizes are 27 and 16 and the sample is (54 + 80) / 7 = 19;
	 * if gridHeight is 1800 and the sample measures 55, rowCount is 1800 / 60 - 1 = 29. It relies
	 * on screenHeight from measureScreen.
	 */
	public void measureRowHeight(){
		gridHeight = screenHeight - verticalMargin;

		//check size to modify the number of lines

		int bigTextSize = 27 , smallTextSize = 16;
		float mulWithDensity = resources.getDimension(R.dimen.multiplier);
		this.largeTextSize = Math.round(mulWithDensity * (float) bigTextSize);
		this.smallTextSize = Math.round(mulWithDensity * (float) smallTextSize);
		// Landscape uses smaller base sizes, 24 and 15, recomputed with the same multiplier.
		if(!this.isPortrait){
			bigTextSize = 24;
			smallTextSize = 15;
			this.largeTextSize = Math.round(mulWithDensity * (float) bigTextSize);
			this.smallTextSize = Math.round(mulWithDensity * (float) smallTextSize);
		}

		TextView tmpText = new TextView(this);
		tmpText.setTypeface(DateTextHelper.getTypeface2(this, AppSettings.defaultJarrableStyle));
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (this.largeTextSize*2+this.smallTextSize*5)/7);
		tmpText.setShadowLayer(1, 2, 2, 0xff000000);
		int vp = AppSettings.dp1Px, hp = AppSettings.dp2Px;
		tmpText.setPadding(hp, vp, hp, vp);
		tmpText.setText("Lp");
		// A spec of 0 is UNSPECIFIED, so this is the text's natural height without a parent.
		tmpText.measure(0,0);
		int maxInLane = tmpText.getMeasuredHeight()+5;
		rowCount = (this.gridHeight / maxInLane) - 1;
	}

	/**
	 * Reads the display size and sets the orientation flag and margins. In landscape gridWidth and
	 * gridLength are swapped so gridWidth stays the screen height: on a 1920 x 1080 landscape
	 * screen gridWidth is 1080 and gridLength 1920.
	 */
	public void measureScreen(){
		//Screen dimensions retrieving
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		this.gridWidth = this.screenWidth;
		this.gridLength = this.screenHeight;
		this.isPortrait = this.screenHeight > this.screenWidth;
		this.verticalMargin = AppSettings.portraitMarginExtra + (int) resources.getDimension(R.dimen.jar_h_margin);
		this.horizontalMargin = (int) resources.getDimension(R.dimen.jar_w_margin);
		if(!this.isPortrait){
			this.gridWidth = this.screenHeight;
			this.gridLength = this.screenWidth;
			this.verticalMargin = AppSettings.marginUnit + (int) resources.getDimension(R.dimen.jar_h_margin_land);
			this.horizontalMargin = (int) resources.getDimension(R.dimen.jar_w_margin_land);
		}
	}

	/**
	 * Each row gets a generated id, and its words are centred horizontally.
	 */
	public LinearLayout createRowLayout(){
		LinearLayout newLine = new LinearLayout(this);
		newLine.setOrientation(LinearLayout.HORIZONTAL);
		newLine.setGravity(Gravity.CENTER_HORIZONTAL);
		newLine.setId(DateTextHelper.generateViewId());
		return newLine;
	}

	/**
	 * Builds the conditions for a random photo query. The super = 1 switch and the category
	 * condition count as user filters and decide the filter icon; the image path and media type
	 * clauses are added after that check, so they never highlight it. Results arrive in showMedia.
	 */
	void loadMedia() {
		String mediaQuery;
		List<String> clauses = new ArrayList<>();
		if(useAltCounts){
			clauses.add("super = 1");
		}
		mediaQuery = buildCategoryQuery();
		if(!mediaQuery.isEmpty()){
			clauses.add(mediaQuery);
		}
		updateFilterIcon(!clauses.isEmpty());
		clauses.add("imgPath <> ''");
		clauses.add("mediaType = '' OR mediaType LIKE \"%0%\" OR mediaType LIKE \"%3%\" OR mediaType LIKE \"%10%\"");

		new MediaLoadTask(this, clauses, pageSize).execute();
	}

	/**
	 * Wires the footer buttons. The tab button is only hooked up with more than 30 entries,
	 * matching the footer chosen in onCreate. The filter and send buttons do nothing while the jar
	 * is empty, and tapping the empty view opens the same filter dialog only while a filter is
	 * active.
	 */
	public void setupListeners(){
		if (AppSettings.entryCount > 30) {
			//tab button
			updateTabIcon();
			findViewById(R.id.button_tab).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							toggleTab();
						}
					}
			);
			///tint tab icon
			if (AppSettings.darkThemeActive || !AppSettings.isDarkTheme()) {
				tabIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorAccent));
			} else {
				tabIcon.setColorFilter(0xffffffff);
			}
		}

		findViewById(R.id.button_filter).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(!AppSettings.isEmptyJar) {
							try{
								FilterDialog categoryDialog = new FilterDialog();
								categoryDialog.setCancelable(true);
								categoryDialog.configure(activity, catSelection, NotesDatabase.getInstance(activity).countNotes(true) > 0);
								categoryDialog.setSuperOn(useAltCounts);
								// On the word tab the dialog offers the range slider and hides the
								// private option.
								if(currentTab4 == TAB_TEXT){
									categoryDialog.enableRangeSlider();
									categoryDialog.disablePrivateOption();
								}
								categoryDialog.show(getSupportFragmentManager(), "DialogFilters");
							} catch(IllegalStateException e)
							{}
						}
					}
				}
		);

		//color and highlight filter icon
		filterIcon = findViewById(R.id.icon_filter);
		// Highlights the icon if any filter applies, including the tag count range from
		// AppSettings.
		updateFilterIcon(catSelection.hasSelection()
				|| useAltCounts
				|| AppSettings.minTagCount > 1
				|| AppSettings.maxTagCount > 0
		);

		sendIcon = findViewById(R.id.icon_middle);
		sendIcon.setImageResource(R.drawable.ic_send);
		findViewById(R.id.button_middle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(!AppSettings.isEmptyJar) {
							//check permits
							if (AppSettings.hasWriteStoragePermission(activity)) {
								// Clearing pendingImageUri sends the capture to the saved notes
								// folder rather than a document picked earlier.
								pendingImageUri = null;
								shareJarImage();

							} else {
								//request permits
								if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									// Android asks for a rationale after an earlier denial;
									// confirming this dialog in onDialogConfirmed sends the same
									// IMG_EXPORT request as the direct branch.
									try{
										ConfirmDialog dialog = new ConfirmDialog();
										dialog.setResources(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
										dialog.setCancelable(true);
										dialog.show(getSupportFragmentManager(), "DialogConfirm");
									} catch(IllegalStateException e){

									}
								} else {
									ActivityCompat.requestPermissions(activity,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											IMG_EXPORT);
								}
							}
						}
					}
				}
		);

		findViewById(R.id.button_add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent addAwe = new Intent(activity, ActivityAddAwe.class);
						// The result comes back to onActivityResult under ADD_AWE.
						startActivityForResult(addAwe, ADD_AWE);
					}
				}
		);

		ImageView icon = findViewById(R.id.icon_add);
		if ((AppSettings.darkThemeActive) || !AppSettings.isDarkTheme()) {
			icon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorAccent));
		} else {
			icon.setColorFilter(0xffffffff);
		}

		//empty view
		emptyView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(filterActive){
							try{
								FilterDialog categoryDialog = new FilterDialog();
								categoryDialog.setCancelable(true);
								categoryDialog.configure(activity, catSelection, NotesDatabase.getInstance(activity).countNotes(true) > 0);
								categoryDialog.setSuperOn(useAltCounts);
								if(currentTab4 == TAB_TEXT){
									categoryDialog.enableRangeSlider();
									categoryDialog.disablePrivateOption();
								}
								categoryDialog.show(getSupportFragmentManager(), "DialogFilters");
							} catch(IllegalStateException e){}
						}
					}
				}
		);

	}

	/**
	 * Sizes photo cells and pageSize from the screen. Portrait uses 3 columns: with gridWidth 1080
	 * and spacing 12 a cell is (1080 - 36) / 3 = 348, and with gridLength 1920, dp5Px 15 and
	 * marginUnit 30 there are (1920 - 75 - 300) / 348 = 4 rows, so pageSize is 12. Landscape fixes
	 * 3 rows and derives the column count from gridLength. An existing layout manager is reused
	 * with the new span count, but a new adapter always replaces the old one.
	 */
	void setupGrid(){
		gridCreated = true;
		jarLayout.setVisibility(View.GONE);



		//calculate photo grid column count and width
		int pictureCellWidth;
		int gridColCount;
		if(this.isPortrait){
			gridColCount = 3;
			pictureCellWidth = (gridWidth - AppSettings.portraitCellSpacing*3) / gridColCount;
			int xDimensionCount = 5;
			int yDimensionCount = (gridLength - AppSettings.dp5Px*xDimensionCount - AppSettings.marginUnit*10)/pictureCellWidth;
			pageSize = yDimensionCount*gridColCount;
		} else {
			int fixCellWidth = AppSettings.dp5Px * 5 + AppSettings.landCellSpacing * 3;
			pictureCellWidth = (gridWidth - fixCellWidth) / 3;
			gridColCount = (gridLength - AppSettings.marginUnit * 10) / pictureCellWidth;
			pageSize = gridColCount * 3;
		}

		//grid
		///resize
		GridLayoutManager gridManager = (GridLayoutManager)mediaGrid.getLayoutManager();
		if(gridManager == null){
			gridManager = new GridLayoutManager(this, gridColCount);
		} else {
			gridManager.setSpanCount(gridColCount);
		}
		mediaGrid.setLayoutManager(gridManager);
		///(grid adapter)
		gridAdapter = new GridAdapter(this, pictureCellWidth, pageSize);
		mediaGrid.setAdapter(gridAdapter);

	}

	/**
	 * Builds the jar from categories and tag samples. Category weights go into ccw, then
	 * categories are inserted into post at scattered positions. Up to 150 words, cycling through
	 * post, are measured and placed: into the current row while it fits that row's target width,
	 * otherwise into the first earlier row with room, otherwise a new row starts. Rows are then
	 * matched to target widths by size and added to jarLayout until it fills gridHeight;
	 * forceAddMode makes every word open the add screen instead of the list.
	 */
	public void layoutJar(List<ColorItem> categories, List<CellModel> post, SparseIntArray sampleCount, boolean forceAddMode){
		csc = sampleCount;
		int initRowTextWidth;
		// Recomputed on every call because it is sorted in place further down.
		rowWidths = computeRowWidths(getWidthArrayRes(rowCount));




		List<LinearLayout> rows = new ArrayList<>();

		//font size per category
		ccw = new SparseArray<>();

		float maxCatSize;
		//category mode
		if(categories.size() > 0) {
			// The first category's count, or its flags with useAltCounts, is the scale every
			// category weight is divided by.
			maxCatSize = categories.get(0).getCount();
			if (useAltCounts) {
				maxCatSize = categories.get(0).getFlags();
			}
			//load category in SparseArray
			for (ColorItem c : categories) {
				//cat size in float for division
				assignCategoryWeight(c, maxCatSize);
			}
			//add category word
			int index = 0;
			for (int j = 0; j < categories.size(); j++) {
				if (j > 0) {
					// Each later category goes 2 to 6 places after the previous position, wrapping
					// around post; a wrap to 0 is replaced with j so only the first category sits
					// at the front. With post holding 20 items, index 18 plus 4 gives 22 % 20 = 2.
					index = (index + 2 + (int) (Math.random() * 5)) % post.size();
					if (index == 0) {
						index = j;
					}
				} else {
					index = 0;
				}
				post.add(index, categories.get(j));
			}
		} else {
			//default max category size
			maxCatSize = 25; //number of entries
		}



		//fill line layouts with words in a randomish way
		View tmpLayout;
		LinearLayout actualLine = createRowLayout();

		// Up to four rows beyond rowCount may be built; the sorted insertion below stops once the
		// jar is full.
		int maxLines = rowCount + 4;
		int JZ = 150;
		initRowTextWidth = AppSettings.dp1Px;
		int initRowWidth = 5, line = 0;
		// The word at this loop index is skipped, since h is incremented past it once.
		int insertAfter = 6 + (int)(Math.random() * 5);
		//false once no more lines can be added
		boolean adding = true;
		TextView textView;
		Typeface typeface = DateTextHelper.getTypeface2(this, AppSettings.defaultJarrableStyle);

		for(int h = 0; h < JZ && line < maxLines; h++) {
			if(h == insertAfter){
				h++;
			}

			//getting word
			final CellModel c = post.get(h% post.size());
			textView = new TextView(this);

			textView.setText(getString(R.string.jarrable_text_padding, c.getText()));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, computeTextSize(c, maxCatSize));
			textView.setTextColor(c.getBgColor());
			// Selectable items, the categories, are bold and the rest italic.
			textView.setTypeface(typeface, c.isSelectable()? Typeface.BOLD:Typeface.ITALIC);
			textView.setShadowLayer(1, 2, 2, 0xff000000);
			textView.setTag("tv"+h);
			int id = DateTextHelper.generateViewId();
			textView.setId(id);
			int hp = initRowTextWidth;
			textView.setPadding(hp, 0, hp, 0);

			//add word to line
			textView.measure(0, 0);       //must call measure!
			// Unspecified measuring gives the word's natural width including padding, which is
			// what the row budget counts.
			int elementWidth = textView.getMeasuredWidth();  //get width

			//true when the word was placed in an earlier line
			boolean placed = false;

			// The current row overflows when its running width plus this word exceeds its target;
			// a row at 700 of an 850 budget cannot take a 200 pixel word.
			if(line < rowWidths.size() && initRowWidth + elementWidth > rowWidths.get(line)){
				//try to see if there is a line with enough space
				for (int i = 0; i < rows.size(); i++) {
					LinearLayout nextLayout = rows.get(i);

					// Earlier rows are measured live because words can be added to them after they
					// were left.
					nextLayout.measure(0, 0);
					if (nextLayout.getMeasuredWidth() + elementWidth <= rowWidths.get(i)) {
						placed = true;

						//remove line before
						rows.set(i, null);

						//move the line's views to a new layout
						LinearLayout copyNextLayout = createRowLayout();
						while (nextLayout.getChildCount() > 0) {
							tmpLayout = nextLayout.getChildAt(0);
							nextLayout.removeViewAt(0);
							copyNextLayout.addView(tmpLayout);
						}

						// Math.round(Math.random()) is 0 or 1 about equally often, so the word and
						// a filler go to the front or the back of the row.
						if (Math.round(Math.random()) == 0) {
							tmpLayout = inflateFiller(jarLayout);
							copyNextLayout.addView(tmpLayout, 0);
							copyNextLayout.addView(textView, 0);
						} else {
							tmpLayout = inflateFiller(jarLayout);
							copyNextLayout.addView(tmpLayout);
							copyNextLayout.addView(textView);
						}

						//replace line in the rows list
						rows.set(i, copyNextLayout);

						break;
					}

				}

				// The row being filled is stored in rows and a fresh one starts; the loop
				// condition ends the loop once line reaches maxLines.
				if(!placed && adding){
					if(line < maxLines) {
						//new row start
						line++;
						//add to line layout
						rows.add(actualLine);
						//insert
						actualLine = new LinearLayout(this);
						actualLine.setOrientation(LinearLayout.HORIZONTAL);
						actualLine.setGravity(Gravity.CENTER_HORIZONTAL);
						id = DateTextHelper.generateViewId();
						actualLine.setId(id);
						// New rows start their running width at dp5Px + rowStartOffset, whereas
						// the first row starts at 5.
						initRowWidth = AppSettings.dp5Px + AppSettings.rowStartOffset;
					}else{
						JZ = h+20;
						adding = false;
					}
				}
			}

			//add words to new line layout
			if(!placed && adding) {
				// Here a filler is inserted only when the row already holds a word, so it always
				// sits between two words.
				if (Math.round(Math.random()) == 0) {
					if (actualLine.getChildCount() > 0) {
						tmpLayout = inflateFiller(jarLayout);
						actualLine.addView(tmpLayout, 0);
					}
					actualLine.addView(textView, 0);
				} else {
					if (actualLine.getChildCount() > 0) {
						tmpLayout = inflateFiller(jarLayout);
						actualLine.addView(tmpLayout);
					}
					actualLine.addView(textView);
				}

				// Only the word's width is counted, not the filler's; the earlier-row check
				// measures rows directly instead.
				initRowWidth +=elementWidth;
			}

			//add mode on click listener
			if(forceAddMode) {
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent addAwe = new Intent(activity, ActivityAddAwe.class);
						startActivityForResult(addAwe, ADD_AWE);
					}
				});
			} else {
				textView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View view) {
						Intent showList = new Intent(getBaseContext(), ActivityAweList.class);
						showList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						showList.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						// PaletteItem words open the list filtered by their text; anything else
						// opens it filtered by id as a category.
						if(c.getClass().equals(PaletteItem.class)){
							showList.putExtra("tag", c.getText());
						} else {
							showList.putExtra("cat", String.valueOf(c.getId()));
						}
						startActivity(showList);
					}
				});

			}

		}

		//sort lines by width
		List<Integer> lineWidths = new ArrayList<>();
		// Maps each row's measured width to its index; equal widths are bumped by one until
		// unique, so two rows of 600 become 600 and 601 and both stay findable.
		SparseIntArray lineRef = new SparseIntArray();
		for(int i = 0; i < rows.size(); i++){
			LinearLayout ll = rows.get(i);
			ll.measure(0, 0);
			int currentWidth = ll.getMeasuredWidth();
			while(true){
				if(lineRef.indexOfKey(currentWidth) > -1){
					currentWidth++;
				}else{
					break;
				}
			}
			lineRef.put(currentWidth, i);
			lineWidths.add(currentWidth);
		}
		// Sorting both lists pairs the narrowest row with the narrowest target width, the second
		// with the second, and so on.
		Collections.sort(lineWidths);
		Collections.sort(rowWidths);

		int[] order;
		order = resources.getIntArray(getOrderArrayRes(rowCount));
		// pos runs one ahead of i, so positions from the order array are used while i is below
		// order.length - 1; after that each row is inserted one past the middle of the rows
		// already added.
		int pos = 1;
		for(int i = 0; i < lineWidths.size(); i++){
			int currentW = lineWidths.get(i);
			LinearLayout ll = rows.get(lineRef.get(currentW));
			ll.setLayoutParams(new androidx.appcompat.widget.LinearLayoutCompat.LayoutParams(rowWidths.get(i), ViewGroup.LayoutParams.WRAP_CONTENT));

			if(pos < order.length){
				jarLayout.addView(ll,order[i]);
			} else {
				int pivot = jarLayout.getChildCount()/2 + 1;
				jarLayout.addView(ll, pivot);
			}
			pos++;

			// The jar is measured after every insert and stops taking rows once it reaches
			// gridHeight, so rows not yet added are left out.
			jarLayout.measure(gridWidth - horizontalMargin, gridHeight);
			if(jarLayout.getMeasuredHeight() >= gridHeight){
				break;
			}

		}

		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				//stop loading
				ActivityJar.this.swipeRefresh.setRefreshing(false);
				//cancel the quick view of blank content
				ActivityJar.this.loadingView.setVisibility(View.GONE);
				//show
				ActivityJar.this.jarLayout.setVisibility(View.VISIBLE);
			}
		}, 50);
	}

	/**
	 * Returns a word's size. Categories use their ccw weight. Sample tags for an empty jar scale
	 * in integer steps from smallTextSize to one below largeTextSize: with sizes 16 and 27, a
	 * count of 5 and maxCatSize 25 they get 16 + 10 * 5 / 25 = 18. Real tags grow from
	 * smallTextSize towards their category's weight by their share of that category's tag count in
	 * csc, at least 5: weight 27 and count 3 of 10 gives 16 + 11 * 3 / 10 = 19. Tags whose
	 * category has no weight get 0.
	 */
	private float computeTextSize(CellModel cellModel, float maxCatSize){
		
		int textSize;

		int myValue = cellModel.getCount();
		if(useAltCounts){
			myValue = cellModel.getFlags();
		}
		if(cellModel.isSelectable()){
			textSize = ccw.get(cellModel.getId()).intValue();
		} else {
			if (AppSettings.isEmptyJar) {
				//set words font size as displayRange equation
				textSize = smallTextSize + (largeTextSize - 1 - smallTextSize) * myValue / Math.max((int)maxCatSize, 5);
			} else {
				int entity = ((PaletteItem)cellModel).getSourceId();
				if(ccw.get(entity)==null){return 0f;}
				//number of words or entries associated to parent category
				int singleFactSize = csc.indexOfKey(entity) >= 0 ? csc.get(entity) : 1;
				
				int addedWeight = (ccw.get(entity).intValue() - smallTextSize) * myValue / Math.max(singleFactSize, 5);
				
				//add category size as a tag
				textSize = smallTextSize + addedWeight;
			}
		}


		return textSize;
	}

	/**
	 * Stores a category's font size in ccw by id: smallTextSize plus its share of maxCatSize, at
	 * least 5, of the range up to largeTextSize. With sizes 16 and 27, a count of 10 and
	 * maxCatSize 25 it gets 16 + 110 / 25 = 20.4. A category whose value equals maxCatSize gets
	 * exactly largeTextSize when that value is at least 5.
	 */
	private void assignCategoryWeight(ColorItem cat, float maxCatSize){

		int myValue = cat.getCount();
		if(useAltCounts){
			myValue = cat.getFlags();
		}

		float factSize = smallTextSize + (largeTextSize - smallTextSize) * myValue / Math.max(maxCatSize, 5);

		ccw.put(cat.getId(),factSize);

	}

	/**
	 * Inflates the spacer placed between words; root supplies layout params but the view is not
	 * attached, so the caller chooses its position.
	 */
	public View inflateFiller(LinearLayout root){
		return LayoutInflater.from(root.getContext()).inflate(R.layout.btn_filler,root,false);
	}
	
	/**
	 * Also records filterActive, which decides whether tapping the empty view opens the filter
	 * dialog.
	 */
	private void updateFilterIcon(boolean highlight){
		if (highlight) {
			//highlight
			filterActive = true;
			filterIcon.setImageResource(R.drawable.ic_filter_on);
			filterIcon.clearColorFilter();
		} else {
			filterActive = false;
			filterIcon.setImageResource(R.drawable.ic_filter);
			filterIcon.setColorFilter(AppSettings.getThemeColor(this, R.attr.themeColorButtonFooter));
		}
	}



	/**
	 * Empty results clear the adapter and show the empty view, which opens the filter dialog when
	 * a filter is active.
	 */
	void showMedia(List<FileItem> mediaItems) {


		swipeRefresh.setRefreshing(false);

		if (mediaItems.size() > 0) {
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			mediaGrid.setVisibility(View.VISIBLE);

			gridAdapter.setItems(mediaItems);
		} else {
			gridAdapter.setItems(new ArrayList<FileItem>());
			mediaGrid.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}

	}

	//Interface methods
	@Override
	public void onFiltersApplied(DialogFragment dialog){
		// Only FilterDialog results apply: the selection object is replaced by the dialog's and
		// the super switch is copied into the static field. The visible tab reloads at once, and
		// needsReload makes the other reload when next shown. On the photo tab loadMedia updates
		// the filter icon itself.
		if(FilterDialog.class.equals(dialog.getClass())){
			FilterDialog cDialog = (FilterDialog) dialog;
			catSelection = cDialog.getTagSelector();
			useAltCounts = cDialog.isSuperActivated();
			if(currentTab4 == TAB_TEXT){
				updateFilterIcon(catSelection.hasSelection()
						|| useAltCounts
						|| AppSettings.minTagCount > 1
						|| AppSettings.maxTagCount > 0
				);

				registerScreenOffReceiver();
			} else {
				loadMedia();
			}
			needsReload = true;

		}
	}

	/**
	 * Only FeedbackDialog shares: its message, followed by a blank line when non-empty, gets the
	 * links text appended and is offered as plain text through a chooser if any app can take it.
	 * The rate date is rescheduled first.
	 */
	@Override
	public void onShare(DialogFragment dialog){
		if(FeedbackDialog.class.equals(dialog.getClass())) {
			AppSettings.scheduleRateDate(this, 3);

			FeedbackDialog contactDialog = (FeedbackDialog) dialog;
			String subject = getString(R.string.feedback_share_subject);
			String vMessage = contactDialog.getMessage();
			if (!vMessage.isEmpty()) {
				vMessage += "\n\n";
			}
			vMessage += getString(R.string.feedback_share_msg_links);
			Intent send = new Intent(Intent.ACTION_SEND);
			send.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

			send.setType("text/plain");

			send.putExtra(Intent.EXTRA_TITLE, subject);
			send.putExtra(Intent.EXTRA_SUBJECT, subject);
			send.putExtra(Intent.EXTRA_TEXT, vMessage);

			if (send.resolveActivity(getPackageManager()) != null) {
				startActivity(Intent.createChooser(send, getString(R.string.compartir_usando)));
			}
		}
	}

	@Override
	public void onDialogConfirmed(DialogFragment dialog){
		if(ConfirmDialog.class.equals(dialog.getClass())){
			ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
			// Only the storage permission dialog, recognised by its title resource, leads to a
			// request; other ConfirmDialogs do nothing here, and other dialog classes go to the
			// superclass.
			if(confirmDialog.getTitle() == R.string.dialog_permits_title){
				ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					IMG_EXPORT);
			}
		} else {

			super.onDialogConfirmed(dialog);
		}
	}

	/**
	 * Loads the jar's content off the main thread and calls layoutJar with it. The weak reference
	 * does not keep the activity alive, and both phases skip their work if it is gone or
	 * finishing. Tag counts per category are read first; an empty jar, or a query returning
	 * neither categories nor tags, falls back to defaultCategories and defaultTags, and
	 * usingDefaults then becomes layoutJar's forceAddMode.
	 */
	private static class ContentLoadTask extends AsyncTask<Void, Void, Void >{
		List<ColorItem> categories;
		List<CellModel> tags;
		CategoryLayoutBuilder selection;
		SparseIntArray counts;
		boolean usingDefaults = false;
		private final WeakReference<ActivityJar> activityRef;

		ContentLoadTask(ActivityJar activity, CategoryLayoutBuilder selection) {
			activityRef = new WeakReference<>(activity);
			this.selection = selection;
		}

		@Override
		protected Void doInBackground(Void... voids) {
		
			ActivityJar activity = activityRef.get();
			if(activity == null || activity.isFinishing()){
				return null;
			}
			
			
			NotesDatabase db = NotesDatabase.getInstance(activity);
			
			// useAltCounts is the activity's static field, readable here without the reference.
			counts = db.getTagCountsByCategory(useAltCounts);
			
			if (AppSettings.isEmptyJar) {
						//set default categories and tags
						usingDefaults = true;

						categories = activity.defaultCategories();
						tags = activity.defaultTags();
			} else {
				// The defaults are built on this background thread, including any database inserts
				// defaultCategories makes.
				categories = db.queryCategoriesByIds(selection.getSelectedCategories(useAltCounts), useAltCounts);
				tags = db.getSampleNotes(selection.getSelectedCategories(useAltCounts), useAltCounts);

				if (categories.isEmpty() && tags.isEmpty()) {
					usingDefaults = true;
					categories = activity.defaultCategories();
					tags = activity.defaultTags();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing){
			super.onPostExecute(nothing);
			ActivityJar activity = activityRef.get();
			if (activity != null && !activity.isFinishing()){
				activity.layoutJar(categories, tags, counts, usingDefaults);
			}
		}

	}

	/**
	 * Picks up to limit random media items matching the clauses off the main thread and passes
	 * them to showMedia. If the activity is gone an empty list is returned, and the result is
	 * dropped unless the activity is still alive.
	 */
	static protected class MediaLoadTask extends AsyncTask<Void, Void, List<FileItem>> {
		List<String> clauses;
		int limit;
		private final WeakReference<ActivityJar> activityRef;

		MediaLoadTask(ActivityJar activity, List<String> clauses, int limit){
			activityRef = new WeakReference<>(activity);
			this.clauses = clauses;
			this.limit = limit;
		}

		@Override
		protected List<FileItem> doInBackground(Void... voids) {
			List<FileItem> showList = new ArrayList<>();

			ActivityJar jar = activityRef.get();
			if(jar !=null && !jar.isFinishing()){
				showList = NotesDatabase.getInstance(jar).pickRandomMedia(clauses, limit);
			}

			return showList;
		}

		@Override
		protected void onPostExecute(List<FileItem> itemsToShow) {
			super.onPostExecute(itemsToShow);
			ActivityJar jar = activityRef.get();
			if(jar !=null && !jar.isFinishing()) {
				jar.showMedia(itemsToShow);
			}
		}
	}

	/**
	 * More than 18 rows selects the larger order array, otherwise the 12 variant.
	 */
	public int getOrderArrayRes(int rowCount){
		return rowCount > 18 ? R.array.jar18_order: R.array.jar12_order;
	}

	/**
	 * Same threshold as getOrderArrayRes, so widths and positions come from matching arrays;
	 * computeRowWidths reads the chosen one as percentages.
	 */
	public int getWidthArrayRes(int rowCount){
		return rowCount > 18 ? R.array.jar18 : R.array.jar12;
	}

	/**
	 * Shows at most maxItems photos in square cells; extra items wait in overflowItems and are
	 * rotated in on long press.
	 */
	private class GridAdapter extends RecyclerView.Adapter<ImageCellViewHolder> {


		ThemedActivity context;
		List<FileItem> visibleItems = null, overflowItems;
		int cellSize;
		int imageSize;
		int maxItems;

		GridAdapter(ThemedActivity context, int cellSize, int maxItems){
			super();
			this.context = context;
			this.cellSize = cellSize;
			// The image is dp4Px smaller than its cell, leaving a border.
			this.imageSize = cellSize - AppSettings.dp4Px;
			this.maxItems = maxItems;
		}

		/**
		 * The first maxItems become visible as a copy and the rest overflow: 15 items with
		 * maxItems 12 show 12 and keep 3. A list within the cap is used as given, with an empty
		 * overflow.
		 */
		void setItems(List<FileItem> items){
			if(items.size() > maxItems){
				this.visibleItems = new ArrayList<>(items.subList(0, maxItems));
				this.overflowItems =  new ArrayList<>(items.subList(maxItems, items.size()));
			} else {
				this.visibleItems = items;
				this.overflowItems =  new ArrayList<>();
			}
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public ImageCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View cell = LayoutInflater.from(context).inflate(R.layout.cell_photo, parent, false);
			ImageCellViewHolder holder = new ImageCellViewHolder(cell);


			// Cells are cellSize wide and cellHeightInset shorter than that in height, with a
			// dp2Px bottom margin.
			ViewGroup.LayoutParams p = holder.rootView.getLayoutParams();
			p.width = p.height = cellSize;

			p.height -= AppSettings.cellHeightInset;
			((ViewGroup.MarginLayoutParams) p).bottomMargin = AppSettings.dp2Px;
			holder.rootView.setLayoutParams(p);

			ViewGroup.LayoutParams imageParams =  holder.cellImage.getLayoutParams();
			imageParams.width = imageParams.height = imageSize;
			holder.cellImage.setLayoutParams(imageParams);



			return holder;
		}

		@Override
		public void onBindViewHolder(@NonNull final ImageCellViewHolder holder, int position) {
			// Stores the item id in the holder for the click handlers, hides the image before a
			// new load starts, and picks a loader by file type: 0, 1, 10, 11 and 3 each have their
			// own method, and any other type goes to loadKind at half the image size.
			int pos = holder.getAdapterPosition();
			FileItem item = visibleItems.get(pos);
			holder.selectedPosition = item.getId();
			holder.cellImage.setVisibility(View.INVISIBLE);
			ImageLoadTask pictureDrawer = new ImageLoadTask();
			if(item.getFileType() == 0){
				pictureDrawer.loadImage(context, item.getPath(), imageSize, false, true);
			} else if(item.getFileType() == 1) {
				pictureDrawer.loadPreview(context, item.getPath(), imageSize);
			} else if(item.getFileType() == 10) {
				pictureDrawer.loadUri(context, item.getPath(), imageSize, true);
			} else if(item.getFileType() == 11) {
				pictureDrawer.loadRemote(context, item.getPath(), imageSize, true);
			} else if(item.getFileType() == 3) {
				pictureDrawer.loadCache(context, item.getPath(), imageSize, true);
			} else {
				pictureDrawer.loadKind(context, item.getPath(), imageSize/2, item.getFileType());
			}
			pictureDrawer.disableClick();
			pictureDrawer.execute(holder.cellImage);
			holder.cellImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// An id of -1 reloads the grid with a new random set instead of opening an
					// entry.
					if(holder.selectedPosition == -1){

						loadMedia();
					} else {
						Intent showRandom = new Intent(getBaseContext(), ActivityRandomAwe.class);
						showRandom.putExtra("aweId",holder.selectedPosition);
						showRandom.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						showRandom.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivityForResult(showRandom, SHOW_AWE);
					}
				}
			});

			holder.cellImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {


					// With items in reserve, the long-pressed item moves to the end of
					// overflowItems and the first reserve item takes its cell, so repeated long
					// presses cycle through them: visible A, B, C with overflow D, E become A, D,
					// C with overflow E, B after long pressing B.
					if(overflowItems.size() > 0){
						int currentPos = holder.getAdapterPosition();
						FileItem removedItem = visibleItems.remove(currentPos);
						FileItem insertedItem = overflowItems.remove(0);
						overflowItems.add(removedItem);
						visibleItems.add(currentPos, insertedItem);
						holder.cellImage.setVisibility(View.INVISIBLE);
						ImageLoadTask pictureDrawer = new ImageLoadTask();
						pictureDrawer.disableClick();
						if(insertedItem.getFileType() == 0){
							pictureDrawer.loadImage(context, insertedItem.getPath(), imageSize, false, true);
						} else if(insertedItem.getFileType() == 1) {
							pictureDrawer.loadPreview(context, insertedItem.getPath(), imageSize);
						} else if(insertedItem.getFileType() == 10) {
							pictureDrawer.loadUri(context, insertedItem.getPath(), imageSize, true);
						} else if(insertedItem.getFileType() == 11) {
							pictureDrawer.loadRemote(context, insertedItem.getPath(), imageSize, true);
						} else if(insertedItem.getFileType() == 3) {
							pictureDrawer.loadCache(context, insertedItem.getPath(), imageSize, true);
						} else {
							pictureDrawer.loadKind(context, insertedItem.getPath(), imageSize/2, insertedItem.getFileType());
						}
						pictureDrawer.execute(holder.cellImage);
						holder.selectedPosition = insertedItem.getId();

					}
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {

			// Caps the count at maxItems and reports 0 before setItems has run.
			return visibleItems != null ? (visibleItems.size() > maxItems ? maxItems : visibleItems.size()) : 0;
		}

	}



}
