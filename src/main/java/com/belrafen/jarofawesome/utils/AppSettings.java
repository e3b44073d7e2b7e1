/*
 * Holds the app's settings, purchase entitlements, converted pixel sizes and state shared between
 * screens as public static fields. loadSettings fills them from the default SharedPreferences, and
 * the typed setters write changes back. loadSettings runs once per process, guarded by timespan
 * being null, and must come before most other methods, because they read fields it fills, such as
 * ownedProducts, themeStyle, oldestDate and installationDate. Settings are addressed by integer
 * codes in setIntSetting, setBooleanSetting, setStringSetting and their relatives; codes of 1000
 * or more are stored under keys built from the number. Stored purchase strings, keyed by product
 * id, decide the entitlement flags, and bundles grant several features at once. The remaining
 * helpers build SQL fragments for sorting, privacy and media filters, decide auto-backup timing
 * from the database's modification time and the network state, and compose the license code
 * string.
 */
package com.belrafen.jarofawesome.utils;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.belrafen.jarofawesome.NotesDatabase;
import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.ThemePickerDialog;
import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.ColorPalette;
import com.belrafen.jarofawesome.notifications.JobAutoBackup;
import com.belrafen.jarofawesome.notifications.JobNotesReminder;
import com.belrafen.jarofawesome.notifications.JobWriteReminder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static application settings, preferences and cache (timespans, colors, password, backup state).
 */
public class AppSettings {

    /************* DATA ******************/

    public static int orderTagsBy;
    public static boolean bigTextbox;

    /**
     * Empty until loadSettings replaces it with Arrays.asList over the font_names_display resource
     * array. That list is fixed-size, so add or remove on it throws UnsupportedOperationException.
     */
    public static List<String> displayFontNames = new ArrayList<>();
    /**
     * Filled from the font_names_ref array in the same step as displayFontNames, and just as
     * fixed-size.
     */
    public static List<String> referenceFontNames = new ArrayList<>();

    /**
     * Localized order clauses read from R.array.order_by_query by loadResourceArrays.
     * getOrderByQuery indexes this array with orderTagsBy and returns an empty string while it is
     * still null, so orderTagsBy must stay within its length once it is loaded.
     */
    private static String[] orderByLabels = null;
    /**
     * Loaded together with orderByLabels, so its text follows the language in force at the last
     * loadResourceArrays call.
     */
    public static String[] backupFreqLabels;

    //App states
    public static boolean isPreLollipop;

    /**
     * Both default to true when loadSettings finds no stored value; codes 26 and 27 of
     * setBooleanSetting change them.
     */
    public static boolean shareTags, shareWatermark;

    public static boolean tryAntialiasing;
    public static boolean directCameraButton;

    //Privacy filter
    public static boolean privateFilterEnabled;
    /**
     * Read only while privateFilterEnabled is true: getPrivacyFilterClause then gives private = 1
     * with this flag and no condition at all without it.
     */
    public static boolean privateOnly;
    public static boolean sharePhotosInMosaic;
    /**
     * loadSettings and code 67 of setBooleanSetting derive mosaicStyleLabel from this flag, so
     * changing it through that setter keeps the label in step.
     */
    public static boolean mosaicByDefault;
    /**
     * Seven pipe-separated fields. The pre-75 migration appends the missing fields when fewer than
     * four are stored. loadSettings and refreshAppLock replace this default from preferences only
     * while textStylesEntitled is set.
     */
    public static String defaultTitleStyle = "0|1|0|5|1|0|0";
    /**
     * Same seven-field layout and loading rule as defaultTitleStyle; code 36 of setStringSetting
     * overwrites it.
     */
    public static String defaultTextStyle = "0|-1|1|5|0|0|0";

    /**
     * Read from preferences under the same entitlement rule as the text styles; code 48 of
     * setStringSetting sets it.
     */
    public static String defaultJarrableStyle = "0";

    //Backup
    public static String autobackupWorkId = "";

    //Other settings
    public static boolean showUpdatesGreenWarning;

    /**
     * Filled at the start of loadSettings from Build.VERSION.SDK_INT. Before that they are false,
     * so the storage permission checks and clone defaults act as on older systems.
     */
    public static boolean apiAtLeast28;
    public static boolean apiAtLeast29;
    public static boolean apiAtLeast30;

    /**
     * While true, the offline tests in scheduleAutoBackup and performAutoBackupCheck never raise
     * autoBackupOffline or autoBackupDeferred.
     */
    public static boolean backupInProgress;

    public static boolean useMetricSystem;

    /**
     * Each clone flag defaults to apiAtLeast29 when nothing is stored. The pre-76 and pre-80
     * migrations write them, and codes 55 to 58 of setBooleanSetting change them one at a time.
     */
    public static boolean clonePhotos;
    public static boolean cloneVideos;
    public static boolean cloneAudio;
    public static boolean cloneFiles;

    /**
     * On API 29 and later loadSettings reads it with a default of true. The pre-80 migration
     * stores true only when the device runs exactly API 29.
     */
    public static boolean warningFirstImageAndroid11;
    public static boolean firstImageWarning;
    public static boolean showDamapioWarning;

    /**
     * Entitlement flags. setProductValue only ever turns them on, loadSettings derives them from
     * stored purchase strings, and clearEntitlementFlags or resetOwnedList turn them off again.
     */
    public static boolean textStylesEntitled;
    public static boolean mediaFilesEntitled = false;
    public static boolean onlinePicturesEntitled;
    public static boolean mosaicsEntitled;
    public static boolean sectionsEntitled;
    public static boolean backupEntitled;
    public static boolean colorsEntitled;
    public static boolean shareEntitled;
    public static boolean mmediaEntitled;
    public static boolean privateEntitled;
    public static boolean searchEntitled;
    public static boolean applockEntitled = false;
    public static boolean printPdfEntitled = false;
    public static boolean calendarGalleryEntitled = false;
    /**
     * Record which bundles were bought. loadSettings reads them before the feature flags, because
     * each feature flag is an OR over the bundles that include that feature.
     */
    public static boolean pack5Owned;
    public static boolean pack4Owned;
    public static boolean pack3Owned;
    public static boolean pack2Owned;
    public static boolean pack1Owned;
    public static boolean supportOwned;

    /**
     * Read from preferences in loadSettings. When true, no stored purchase is used and every
     * entitlement starts cleared. migrateLegacyPrefs can also raise it during the same load.
     */
    public static boolean needsValidatePurchases;

    /**
     * True when the stored privacy policy read date is on or before 20180419. A first install
     * stores today's date, so on a new install it starts false.
     */
    public static boolean privacyPolicyOld;

    /**
     * showReminderWarning is written on first install and by the pre-76 migration from
     * isAggressiveBatteryDevice. firstReminderWarning starts true, and code 61 of
     * setBooleanSetting stores it as false.
     */
    public static boolean showReminderWarning, firstReminderWarning;
    public static boolean disableAutoscroll;
    public static boolean extractUiEnabled;
    /**
     * Category id list for the random filter, set by code 5 of setStringSetting; code 5 of
     * setIntSetting sets the separate randomFilter number.
     */
    public static String randomFilterCatIds;
    public static boolean limitEditTextHeight;
    public static boolean hideNontext;
    /**
     * appLockEnabled is the stored preference, and appLockActive mirrors it after loadSettings and
     * refreshAppLock. Code 70 of setBooleanSetting changes only appLockEnabled.
     */
    public static boolean appLockActive, appLockEnabled;
    /**
     * Mirror the hasPwd and hasAppLockPwd preferences. savePassword sets them and clearPassword
     * clears them. The password loaders need a stored value to parse, so these are the flags to
     * check first.
     */
    public static boolean hasPwd, hasAppLockPwd;
    /**
     * Defaults to true below API 23 when nothing is stored; code 65 of setBooleanSetting changes
     * it.
     */
    public static boolean useOldBackupSystem;

    public static boolean showMediaTabs;
    /**
     * Each of these five flags adds one OR branch in buildMediaFilterClause; resetMediaFilters
     * turns them all off.
     */
    public static boolean filterUnattached;
    public static boolean filterMedia0;
    public static boolean filterMedia1;
    public static boolean filterMedia2;
    public static boolean filterMedia45;
    public static boolean firstFilePermitsExplanation;
    public static boolean useTagSuggestions;

    /**
     * Shares its name with the isEmptyJar(Context) method, which recounts the notes and writes
     * this field. saveSettings stores the date range and home page only while this is false.
     */
    public static boolean isEmptyJar;
    /**
     * Set true only by the first-install branch of loadSettings; code 31 of setBooleanSetting
     * clears it and stores false.
     */
    public static boolean showWelcome = false;
    public static boolean isFirstInstall = false;
    public static boolean showMediaButtonLabels;
    public static boolean storageRestrictionsWarning;

    /**
     * loadSettings overwrites these initial values, with textFormatting defaulting to true and
     * searchAnywhere to false when nothing is stored.
     */
    public static boolean textFormatting = true;
    public static boolean searchAnywhere = false;
    public static boolean searchIgnoreTildes;
    public static boolean searchMediaNames;
    public static boolean bigImages;
    /**
     * Stored as true by the pre-76 migration, then loaded with a default of false.
     */
    public static boolean needsMediaNames;
    public static boolean unlockedAdvancedOptions;
    public static boolean keepCopyShots;
    public static boolean saveThumbs;
    public static boolean gridLayout;

    /**
     * Loaded as 2.5, 60 and 90 when unset. setFloatSetting code 71 and setIntSetting codes 72 and
     * 73 change them.
     */
    public static float defaultPageMargin;
    public static int defaultTextReduction;
    public static int defaultImageReduction;

    //Refresh flags
    public static boolean jarNeedsRefresh;
    /**
     * setEmptyJar raises the jar, list and stats refresh flags together and clears jarLoaded
     * whenever the jar becomes empty.
     */
    public static boolean listNeedsRefresh;
    public static boolean statsNeedsRefresh;
    public static boolean jarLoaded;
    /**
     * Computed in isEmptyJar(Context): true when oldestDate is at or before the date key for one
     * month ago.
     */
    public static boolean hasRecords;
    /**
     * Set in isEmptyJar(Context) when NotesDatabase.getTotalCount(true) is above zero; setEmptyJar
     * resets it to false for an empty jar.
     */
    public static boolean oldestWithinYear;

    //Other state fields
    public static int scrollPosition;
    public static boolean layoutChanged;
    public static boolean themeChanged;
    public static String searchQuery = "";
    public static boolean searchActive;
    public static int maxResults = 999;
    public static int pageCount = 1;
    public static int selectedPosition = -1;
    public static boolean entriesChanged;
    public static boolean categoriesChanged;
    public static boolean tagsChanged;
    public static int entryPosition;
    public static int selectedYear;
    //Refresh flags of the random note, category statistics and permitted media screens
    public static boolean calendarNeedsRefresh;
    public static boolean filesNeedRefresh;
    public static boolean reminderScheduled;
    //Notes must be rebuilt (note styles or display settings changed)
    public static boolean recreateNotes;
    public static boolean settingsChanged;
    public static boolean privateSettingsChanged;
    public static boolean backupScheduled;
    public static boolean importBusy;
    //Note count reached by the last saved note, shown once in the record dialog (0 when none)
    public static int cachedCount;
    //Last date picked for a new note
    public static int unusedCounter;

    //List filters
    public static boolean superFilter;
    public static boolean otherFiltersActive;
    public static int minTagCount = 1;
    public static int maxTagCount = -1;
    //Filter dialog state kept while the tag search is open
    public static boolean pendingSuperFilter;
    public static boolean pendingPrivateFilter;
    public static String pendingSelectedCats = "";
    public static int pendingMediaFilter;

    //Note list display
    public static boolean shareDirectly;
    public static boolean mediaShadows;
    public static boolean trackMosaicPosition;
    public static int noteImageSize;

    /************* SETTINGS ******************/

    public static int currentDayCode;

    /**
     * mosaicStyleLabel is "b" while mosaicByDefault is on and takes this off label otherwise.
     * loadSettings and code 67 of setBooleanSetting both apply that choice.
     */
    public static String mosaicStyleOffLabel = "a";
    public static String mosaicStyleLabel = "b";
    /**
     * Base for layout keys in getLayoutIconId. A key starting with 'a' maps to index 0, which is
     * ic_empty in every icon set, and 'c' maps to index 2.
     */
    public static char styleKeyBaseChar = 'a';

    //Thumb icons
    private static final int[] twoImageLayoutIconsSet = {R.drawable.ic_empty, R.drawable.ic_img_layout_2b, R.drawable.ic_img_layout_2c};
    /**
     * Each set starts with ic_empty. For two to six images the sets hold 3, 7, 10, 8 and 15 icons,
     * so the valid layout keys run from a up to c, g, j, h and o respectively.
     */
    private static final int[] threeImageLayoutIconsSet = {R.drawable.ic_empty, R.drawable.ic_img_layout_3b, R.drawable.ic_img_layout_3c,
            R.drawable.ic_img_layout_3d, R.drawable.ic_img_layout_3e, R.drawable.ic_img_layout_3f, R.drawable.ic_img_layout_3g};
    private static final int[] fourImageLayoutIconsSet = {R.drawable.ic_empty, R.drawable.ic_img_layout_4b, R.drawable.ic_img_layout_4c,
            R.drawable.ic_img_layout_4d, R.drawable.ic_img_layout_4e, R.drawable.ic_img_layout_4f, R.drawable.ic_img_layout_4g,
            R.drawable.ic_img_layout_4h, R.drawable.ic_img_layout_4i, R.drawable.ic_img_layout_4j};
    private static final int[] fiveImageLayoutIconsSet = {R.drawable.ic_empty, R.drawable.ic_img_layout_5b, R.drawable.ic_img_layout_5c,
            R.drawable.ic_img_layout_5d, R.drawable.ic_img_layout_5e, R.drawable.ic_img_layout_5f, R.drawable.ic_img_layout_5g,
            R.drawable.ic_img_layout_5h};
    private static final int[] sixImageLayoutIconsSet = {R.drawable.ic_empty, R.drawable.ic_img_layout_6b, R.drawable.ic_img_layout_6c,
            R.drawable.ic_img_layout_6d, R.drawable.ic_img_layout_6e, R.drawable.ic_img_layout_6f, R.drawable.ic_img_layout_6g,
            R.drawable.ic_img_layout_6h, R.drawable.ic_img_layout_6i, R.drawable.ic_img_layout_6j, R.drawable.ic_img_layout_6k,
            R.drawable.ic_img_layout_6l, R.drawable.ic_img_layout_6m, R.drawable.ic_img_layout_6n, R.drawable.ic_img_layout_6o};

    //Product IDs for in-app purchases
    public static String[] productIds = {"d_ja_support", "p_ja_pack5", "p_ja_pack4", "p_ja_minipack_media1", "p_ja_minipack_notecustom1", "p_ja_pack3", "p_ja_pack2", "p_ja_pack1",
            "p_ja_applock", "p_ja_print_pdf", "p_ja_calendar_gallery", "p_ja_text_styles", "p_ja_sections", "p_ja_colors", "p_ja_backup", "p_ja_private", "p_ja_mmedia", "p_ja_search", "p_ja_share", "p_ja_online_pictures", "p_ja_mosaics", "p_ja_media_files"};
    /**
     * Raised when purchases must be checked again: by a pending validation in loadSettings, by any
     * owned product during a migration, or by code 30 of setBooleanSetting, which also stores it
     * as verifyPremium.
     */
    public static boolean needsPremiumVerification = false;
    /**
     * Maps a product id to the details string kept for it. loadSettings puts an empty string for
     * each unowned id it reads, and setProductValue records the string it receives.
     */
    public static HashMap<String, String> productValues = new HashMap<>(18);
    /**
     * Ids of owned products, including feature ids granted through a bundle. It is null until
     * loadSettings or resetOwnedList creates it, so addOwnedProduct, isProductOwned and
     * buildLicenseCode need one of those to run first.
     */
    private static List<String> ownedProducts;

    /************* MANAGERS ******************/
    private static SparseIntArray customIntSettings = new SparseIntArray();

    /************* DIMENSIONS ******************/

    public static int dp1Px = -1;
    /**
     * dp1Px starts at -1 as the marker that loadSettings has not converted dimensions yet. That
     * block fills all these pixel sizes from dimension resources in one pass and rounds each to
     * the nearest pixel.
     */
    public static int dp2Px;
    public static int dp3Px;
    public static int dp4Px;
    public static int dp5Px;
    public static int dp6Px;
    public static int dp8Px;
    public static int dp10Px;
    public static int dp12Px;
    public static int dp14Px;
    public static int dp15Px;
    public static int dp16Px;
    public static int dp20Px;
    public static int dp50Px;
    /**
     * Kept as an unrounded float, unlike the other converted sizes.
     */
    public static float textSp1Size;
    public static int textSp14Px;
    public static int textSp15Px;
    public static int textSp16Px;
    public static int textSp17Px;
    /**
     * minThumbSize and fullCellMinHeight are truncated by an int cast instead of rounded.
     */
    public static int minThumbSize;
    public static int fullCellMinHeight;
    public static int marginUnit;
    public static int baseUnit;
    public static int outerMargin;
    public static int itemPadding;
    public static int borderWidth;
    public static int thinBorderWidth;
    public static int mediaGridMargin;
    public static int noteGridPadding;
    public static int systemBarsHeight;
    public static int dialogMargin;
    public static int strokeWidth;
    public static int elevationOff;
    public static int elevationOn;
    public static int radioPaddingVertical;
    public static int radioPaddingHorizontal;
    public static int apiPadding;
    public static int apiSpaceWidth;
    public static int gridPaddingPx;
    public static int gridSpacingPx;
    public static int cellHeightInset;
    public static int landCellSpacing;
    public static int portraitCellSpacing;
    public static int portraitMarginExtra;
    public static int rowStartOffset;
    public static int catSpacingPx;
    public static int paddingHorizontalPx;
    public static int paddingVerticalPx;
    public static int paddingMediumPx;
    public static int paddingPlusPx;
    public static int paddingSmallPx;
    public static int paddingSmallStartPx;
    public static int sizeTinyPx;
    public static int strokeNormalPx;
    public static int strokeThinPx;
    public static int smallTextSizePx;
    public static int tagTextSizePx;

    /**
     * Appends an id only if it is not already present, so repeated purchase callbacks and the
     * bundle expansions in setProductValue never create duplicates. ownedProducts must already
     * exist.
     */
    public static void addOwnedProduct(String productId) {
        if (!ownedProducts.contains(productId)) {
            ownedProducts.add(productId);
        }
    }

    /**
     * Applies one purchased product. It sets the matching entitlement flags, adds the product id
     * and every feature id it grants to ownedProducts, and records the details string in
     * productValues. It then stores that string in preferences under the product id, where
     * loadSettings later counts any non-empty value as owned.
     */
    public static void setProductValue(Context context, String productId, String basicItemDetailsStr) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        // Bundles grant nested feature sets: support and pack5 grant all 14 features, pack4 the
        // first 11, pack3 9, pack2 7 and pack1 4. Each minipack grants three features, and each
        // single id grants one.
        switch (productId) {
            case "d_ja_support":
                supportOwned = true;
                mmediaEntitled = true;
                searchEntitled = true;
                privateEntitled = true;
                backupEntitled = true;
                shareEntitled = true;
                colorsEntitled = true;
                sectionsEntitled = true;
                onlinePicturesEntitled = true;
                mosaicsEntitled = true;
                textStylesEntitled = true;
                mediaFilesEntitled = true;
                calendarGalleryEntitled = true;
                printPdfEntitled = true;
                applockEntitled = true;
                addOwnedProduct("p_ja_mmedia");
                addOwnedProduct("p_ja_private");
                addOwnedProduct("p_ja_search");
                addOwnedProduct("p_ja_backup");
                addOwnedProduct("p_ja_share");
                addOwnedProduct("p_ja_colors");
                addOwnedProduct("p_ja_sections");
                addOwnedProduct("p_ja_online_pictures");
                addOwnedProduct("p_ja_mosaics");
                addOwnedProduct("p_ja_text_styles");
                addOwnedProduct("p_ja_media_files");
                addOwnedProduct("p_ja_applock");
                addOwnedProduct("p_ja_print_pdf");
                addOwnedProduct("p_ja_calendar_gallery");
                // The bundle id itself goes in after the feature ids it grants.
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_pack5":
                pack5Owned = true;
                mmediaEntitled = true;
                searchEntitled = true;
                privateEntitled = true;
                backupEntitled = true;
                shareEntitled = true;
                colorsEntitled = true;
                sectionsEntitled = true;
                onlinePicturesEntitled = true;
                mosaicsEntitled = true;
                textStylesEntitled = true;
                mediaFilesEntitled = true;
                calendarGalleryEntitled = true;
                printPdfEntitled = true;
                applockEntitled = true;
                addOwnedProduct("p_ja_mmedia");
                addOwnedProduct("p_ja_private");
                addOwnedProduct("p_ja_search");
                addOwnedProduct("p_ja_backup");
                addOwnedProduct("p_ja_share");
                addOwnedProduct("p_ja_colors");
                addOwnedProduct("p_ja_sections");
                addOwnedProduct("p_ja_online_pictures");
                addOwnedProduct("p_ja_mosaics");
                addOwnedProduct("p_ja_text_styles");
                addOwnedProduct("p_ja_media_files");
                addOwnedProduct("p_ja_applock");
                addOwnedProduct("p_ja_print_pdf");
                addOwnedProduct("p_ja_calendar_gallery");
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_pack4":
                pack4Owned = true;
                mmediaEntitled = true;
                searchEntitled = true;
                privateEntitled = true;
                backupEntitled = true;
                shareEntitled = true;
                colorsEntitled = true;
                sectionsEntitled = true;
                onlinePicturesEntitled = true;
                mosaicsEntitled = true;
                textStylesEntitled = true;
                mediaFilesEntitled = true;
                addOwnedProduct("p_ja_mmedia");
                addOwnedProduct("p_ja_private");
                addOwnedProduct("p_ja_search");
                addOwnedProduct("p_ja_backup");
                addOwnedProduct("p_ja_share");
                addOwnedProduct("p_ja_colors");
                addOwnedProduct("p_ja_sections");
                addOwnedProduct("p_ja_online_pictures");
                addOwnedProduct("p_ja_mosaics");
                addOwnedProduct("p_ja_text_styles");
                addOwnedProduct("p_ja_media_files");
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_pack3":
                pack3Owned = true;
                mmediaEntitled = true;
                searchEntitled = true;
                privateEntitled = true;
                backupEntitled = true;
                shareEntitled = true;
                colorsEntitled = true;
                sectionsEntitled = true;
                onlinePicturesEntitled = true;
                mosaicsEntitled = true;
                addOwnedProduct("p_ja_mmedia");
                addOwnedProduct("p_ja_private");
                addOwnedProduct("p_ja_search");
                addOwnedProduct("p_ja_backup");
                addOwnedProduct("p_ja_share");
                addOwnedProduct("p_ja_colors");
                addOwnedProduct("p_ja_sections");
                addOwnedProduct("p_ja_online_pictures");
                addOwnedProduct("p_ja_mosaics");
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_pack2":
                pack2Owned = true;
                mmediaEntitled = true;
                searchEntitled = true;
                privateEntitled = true;
                backupEntitled = true;
                shareEntitled = true;
                colorsEntitled = true;
                sectionsEntitled = true;
                addOwnedProduct("p_ja_mmedia");
                addOwnedProduct("p_ja_private");
                addOwnedProduct("p_ja_search");
                addOwnedProduct("p_ja_backup");
                addOwnedProduct("p_ja_share");
                addOwnedProduct("p_ja_colors");
                addOwnedProduct("p_ja_sections");
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_pack1":
                pack1Owned = true;
                mmediaEntitled = true;
                searchEntitled = true;
                privateEntitled = true;
                backupEntitled = true;
                addOwnedProduct("p_ja_mmedia");
                addOwnedProduct("p_ja_private");
                addOwnedProduct("p_ja_search");
                addOwnedProduct("p_ja_backup");
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_minipack_media1":
                mmediaEntitled = true;
                onlinePicturesEntitled = true;
                mediaFilesEntitled = true;
                addOwnedProduct("p_ja_mmedia");
                addOwnedProduct("p_ja_online_pictures");
                addOwnedProduct("p_ja_media_files");
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_minipack_notecustom1":
                sectionsEntitled = true;
                mosaicsEntitled = true;
                textStylesEntitled = true;
                addOwnedProduct("p_ja_sections");
                addOwnedProduct("p_ja_mosaics");
                addOwnedProduct("p_ja_text_styles");
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_mmedia":
                mmediaEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_private":
                privateEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_search":
                searchEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_backup":
                backupEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_share":
                shareEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_colors":
                colorsEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_sections":
                sectionsEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_online_pictures":
                onlinePicturesEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_mosaics":
                mosaicsEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_text_styles":
                textStylesEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_media_files":
                mediaFilesEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_applock":
                applockEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_print_pdf":
                printPdfEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
            case "p_ja_calendar_gallery":
                calendarGalleryEntitled = true;
                addOwnedProduct(productId);
                productValues.put(productId, basicItemDetailsStr);
                break;
        }
        // Runs for any product id, even one that no case matches, so an unknown id is still stored
        // but grants nothing. Flags are only turned on here, never off.
        editor.putString(productId, basicItemDetailsStr);
        // apply writes in the background; the static fields above already hold the new state.
        editor.apply();
    }

    /**
     * Resolves a theme attribute to a color through the context's current theme. The resolved data
     * is passed to obtainStyledAttributes as the style to read from, and the TypedArray is
     * recycled before the method returns.
     */
    public static int getThemeColor(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[]{attrId});
        // -1 is returned when no color is found. As an ARGB int, -1 is also opaque white, so
        // callers cannot tell the two apart.
        int color = arr.getColor(0, -1);
        arr.recycle();
        return color;
    }

    /**
     * Reads a color attribute as another style defines it by switching the context's theme to
     * styleResId and then back to themeStyle. themeStyle must already be set by loadSettings or
     * setThemeId.
     */
    public static int getStyleColor(Context context, int styleResId, int attrId) {
        TypedValue typedValue = new TypedValue();
        context.setTheme(styleResId);
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[]{attrId});
        int color = arr.getColor(0, -1);
        arr.recycle();
        // Puts the app theme back; without this step the context would keep the borrowed style for
        // everything it inflates afterwards.
        context.setTheme(themeStyle);
        return color;
    }

    /**
     * Only theme ids 0, 1, 2, 3, 6 and 7 count as dark. This looks only at themeId and ignores
     * colorScheme and darkThemeActive.
     */
    public static boolean isDarkTheme() {
        return themeId == 0 || themeId == 1 || themeId == 2 || themeId == 3 || themeId == 6 || themeId == 7;
    }

    /************* AUTO BACKUP ******************/

    public static boolean autoBackupEnabled;
    public static int backupFreqOption;
    /**
     * Built by scheduleAutoBackup on first use as one hour, six hours and one day in milliseconds,
     * indexed by backupFreqOption. performAutoBackupCheck reads it without building it.
     */
    private static long[] backupIntervals;

    /**
     * autoBackupPending is set once the database changed later than the last backup plus the
     * interval; nothing in this class sets it back to false.
     */
    public static boolean autoBackupPending;
    public static boolean autoBackupDeferred;
    /**
     * Copy of autoBackupDeferred taken at the end of scheduleAutoBackup and again in loadSettings,
     * before the old-version deferral is applied.
     */
    public static boolean autoBackupDeferredSnapshot;
    public static boolean autoBackupOffline;

    /**
     * Database modification time recorded for the last auto backup. It is stored as
     * lastAutobackupDBdate and changed through setLongSetting code 15.
     */
    public static long lastAutobackupDbDate;

    /**
     * The field starts true, but loadSettings reads it with a default of false. The pre-66
     * migration stores backupEntitled under this key.
     */
    public static boolean deleteOldVersionBackup = true;

    public static boolean firstBackup;
    /**
     * When true, isOnlineForBackup counts only a Wi-Fi connection as online.
     */
    public static boolean wifiOnlyBackup = true;

    /**
     * Both are reset to false at the start of every checkNetworkState call and stay false without
     * the network state permission.
     */
    public static boolean networkConnected;
    public static boolean wifiConnected;

    //Base URL of the Drive REST API the backups go to
    public static String driveApiUrl = "https://www.googleapis.com";

    /************* REMINDERS ******************/

    public static String writeReminderTime;

    /**
     * Any value above 0 lets scheduleReminders schedule the write reminder; setIntSetting code 2
     * changes it.
     */
    public static int reminderWriteTimespan = 2;
    public static int reminderNotesFilter;
    /**
     * A value above 0 enables the notes reminder in scheduleReminders; setIntSetting code 4
     * changes it.
     */
    public static int reminderNotesTimespan;

    public static String reminderNotesFilterCatIds;

    /**
     * loadSettings reads timespanNumMonths only when timespan is 103 and timespanNumYears only
     * when it is 105; otherwise both load as 0.
     */
    public static int timespanNumMonths, timespanNumYears;

    /**
     * Work ids recorded for the scheduled reminder jobs. setStringSetting codes 50 and 51 set
     * them, and scheduleReminders reads them.
     */
    public static String reminderWriteWorkId = "";
    public static String reminderNoteWorkId = "";

    /**
     * Schedule the reminder jobs if they are enabled and not scheduled yet.
     */
    private static void scheduleReminders(Context context) {
        if (reminderWriteTimespan > 0) {
            // The write reminder is scheduled when no work id has been recorded yet or when the
            // job reports that it is not scheduled.
            if (reminderWriteWorkId.isEmpty() || !JobWriteReminder.isWriteReminderScheduled()) {
                JobWriteReminder.scheduleWriteReminder(context);
            }
        }
        if (reminderNotesTimespan > 0) {
            // The notes reminder is scheduled only when a work id has been recorded and the job
            // reports that it is not scheduled; with an empty id no call is made here.
            if (!reminderNoteWorkId.isEmpty() && !JobNotesReminder.isNotesReminderScheduled()) {
                JobNotesReminder.scheduleNotesReminder(context);
            }
        }
    }

    /************* PRIVATE STUFF ******************/

    static byte[] loadPasswordHash(Context context, boolean applockRequest) {
        // Reads the hash that savePassword stored: applockRequest selects the appLock key,
        // otherwise the private key is used.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // The value is a semicolon-separated list of signed byte values, so -5;12;0 gives {-5, 12,
        // 0}. With nothing stored, the split yields one empty element and Byte.parseByte throws
        // NumberFormatException, so hasPwd or hasAppLockPwd should be checked first.
        String[] split = settings.getString(applockRequest ? "appLock" : "private", "").split(";");
        byte[] hash = new byte[split.length];
        for (int i = 0; i < split.length; i++) {
            hash[i] = Byte.parseByte(split[i]);
        }
        return hash;
    }

    /**
     * Same format and empty-value behaviour as loadPasswordHash, reading the appLockSalt or
     * privateSalt key.
     */
    static byte[] loadPasswordSalt(Context context, boolean applockRequest) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        String[] split = settings.getString(applockRequest ? "appLockSalt" : "privateSalt", "").split(";");
        byte[] salt = new byte[split.length];
        for (int i = 0; i < split.length; i++) {
            salt[i] = Byte.parseByte(split[i]);
        }
        return salt;
    }

    /**
     * Stores hash and salt in the semicolon format that loadPasswordHash and loadPasswordSalt read
     * back. It also raises the matching has-password flag, both in memory and in preferences.
     */
    static void savePassword(Context context, byte[] hash, byte[] salt, boolean applockRequest) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = settings.edit();

        String hashStr = "", saltStr = "";
        for (byte aHash : hash) {
            if (!hashStr.isEmpty()) {
                hashStr += ";";
            }
            // Each byte is written as its signed decimal value, so {-5, 12} becomes -5;12 and
            // every item fits Byte.parseByte when read back.
            hashStr += (int) aHash;
        }
        for (byte aSalt : salt) {
            if (!saltStr.isEmpty()) {
                saltStr += ";";
            }
            saltStr += (int) aSalt;
        }

        if (applockRequest) {
            ed.putString("appLock", hashStr);
            ed.putString("appLockSalt", saltStr);
            ed.putBoolean("hasAppLockPwd", true);
            hasAppLockPwd = true;
        } else {
            ed.putString("private", hashStr);
            ed.putString("privateSalt", saltStr);
            ed.putBoolean("hasPwd", true);
            hasPwd = true;
        }
        ed.apply();
    }

    /**
     * Removes the hash and salt of the chosen password and stores its has-password flag as false.
     */
    public static void clearPassword(Context context, boolean applockRequest) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor ed = settings.edit();
        if (applockRequest) {
            ed.remove("appLock");
            ed.remove("appLockSalt");
            ed.remove("hasAppLockPwd");
            // Within one editor, the later put replaces the remove queued for the same key, so the
            // flag ends stored as false rather than missing.
            ed.putBoolean("hasAppLockPwd", false);
            hasAppLockPwd = false;

        } else {
            ed.remove("private");
            ed.remove("privateSalt");
            ed.remove("hasPwd");
            ed.putBoolean("hasPwd", false);
            hasPwd = false;
        }
        ed.apply();
    }

    /**
     * Clears the private password and leaves private mode. The private notes themselves are
     * deleted by the caller before this runs.
     */
    public static void resetPrivacy(Context context, boolean keepFiles) {
        // Clears only the private password, then turns off both private filter flags, so
        // getPrivacyFilterClause goes back to hiding private notes with private = 0.
        clearPassword(context, false);
        privateFilterEnabled = false;
        privateOnly = false;
    }

    /************************** PUBLIC METHODS **************************/

    public static void setEmptyJar(Context context, boolean emptyJar) {
        // The flag is always stored in memory. The reset below runs only for an empty jar;
        // becoming non-empty leaves the other fields and preferences as they were.
        isEmptyJar = emptyJar;
        if (emptyJar) {
            jarLoaded = false;
            jarNeedsRefresh = true;
            listNeedsRefresh = true;
            statsNeedsRefresh = true;
            // homePage and entryCount go back to zero together with the refresh flags, so screens
            // reload from page 0 with no count.
            homePage = 0;
            entryCount = 0L;
            oldestWithinYear = false;
            hasRecords = false;

            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
            ed.putBoolean("isEmptyJar", true);
            ed.putInt("homePage", 0);
            // 99991231 acts as a date key later than any note, so the first updateOldestDate call
            // replaces it, and hasRecords stays false until then.
            ed.putInt("oldestDate", 99991231);
            ed.apply();
        }
    }

    /************* ENTRIES DATA STUFF ******************/

    public static Integer timespan, sortingDir, installationDate, oldestDate, todayDate;
    /**
     * loadSettings turns homePage 3 into 2 and randomFilter 1 into 0 while the oldest note is
     * newer than one month ago. saveSettings stores homePage only for a non-empty jar.
     */
    public static int homePage, randomFilter;
    /**
     * When nothing is stored, milisFrom defaults to DateTextHelper.startOfDay of the current time
     * and milisTo to DateTextHelper.truncateToDay of milisFrom. saveSettings writes both only
     * while the jar is not empty.
     */
    public static Long milisFrom, milisTo;

    public static int dateInputFormat;
    /**
     * Read in loadSettings, but forced to 0 when the jar holds 30 notes or fewer. Code 49 of
     * setIntSetting stores it and raises jarNeedsRefresh only when the tab really changes.
     */
    public static int jarTab;

    /**
     * Incremented by one at the end of each full loadSettings and stored under ldata, so it is 1
     * after the first load. buildLicenseCode works with launchCount minus 1.
     */
    public static long launchCount;
    /**
     * Note count taken in loadSettings with NotesDatabase.countNotes(false); setEmptyJar resets it
     * to 0.
     */
    public static long entryCount;

    //Timespan labels cache
    private static String[] cachedMonthLabelsAsc;
    /**
     * Four caches, one for each pairing of range kind and sort direction: years when the range is
     * 105, months otherwise. updateOldestDate clears all four because the labels depend on
     * oldestDate.
     */
    private static String[] cachedMonthLabelsDesc;
    private static String[] cachedYearLabelsAsc;
    private static String[] cachedYearLabelsDesc;

    /************* RATING ******************/

    public static int lastRating;
    /**
     * Date key from which the rating prompt is due; 0 means no prompt is scheduled yet.
     */
    private static int rateDate;
    /**
     * Computed at the end of loadSettings as rateDate having been reached; scheduleRateDate clears
     * it together with rateDialogShown.
     */
    public static boolean ratePromptDue;
    public static boolean rateDialogShown;

    /************************** SETTINGS **************************/

    public static String langCode, countryCode;
    /**
     * Index of langCode in R.array.config_lang_codes. When langCode is not in that array, the
     * index keeps its earlier value, which is 0 on the first load.
     */
    public static int languageIndex;

    /**
     * Check if current locale is Spanish or English.
     */
    public static boolean isEnglishOrSpanish(Locale locale) {
        // Compares only the language part, case-insensitively, so any country variant of these two
        // languages matches.
        return locale.getLanguage().equalsIgnoreCase("en") || locale.getLanguage().equalsIgnoreCase("es");
    }

    /**
     * Matches six language codes case-insensitively, looking only at the language part.
     */
    public static boolean isEuropeanLocale(Locale locale) {
        return locale.getLanguage().equalsIgnoreCase("pt") || locale.getLanguage().equalsIgnoreCase("fr") ||
                locale.getLanguage().equalsIgnoreCase("de") || locale.getLanguage().equalsIgnoreCase("it") ||
                locale.getLanguage().equalsIgnoreCase("in") || locale.getLanguage().equalsIgnoreCase("ru");
    }

    /************* COLORS ******************/

    public static int themeId, accentColor;
    /**
     * Style resource taken from ThemePickerDialog.themeStyles at index themeId. loadSettings and
     * setThemeId keep the two in step, and getStyleColor restores the context to this style.
     */
    public static int themeStyle;
    /**
     * Night mode value passed straight to AppCompatDelegate.setDefaultNightMode. It loads with a
     * default of 1 and is changed through setIntSetting code 10.
     */
    public static int colorScheme;
    //Night mode value that follows the system setting
    public static int systemNightMode = -1;
    /**
     * Recomputed by updateDarkTheme; each change of this flag resets ColorPalette's custom colors.
     */
    public static boolean darkThemeActive;

    /************* THMN ICONS METHODS ******************/

    public static List<String> selectedCategoryIds = new ArrayList<>();
    /**
     * Second selection list, kept apart from selectedCategoryIds. Only setSelectedCategories and
     * getSelectedCategories with alt set touch it.
     */
    public static List<String> selectedCategoryIdsAlt = new ArrayList<>();

    /**
     * Keeps the caller's list object itself, not a copy, so later changes the caller makes to it
     * show up here.
     */
    public static void setSelectedCategories(boolean alt, List<String> catIds) {
        if (alt) selectedCategoryIdsAlt = catIds;
        else selectedCategoryIds = catIds;
    }

    /**
     * Replaces the main selection with a new list holding only this id, or with an empty list when
     * the id is empty; it does not append to the previous selection.
     */
    public static void addSelectedCategory(String id) {
        selectedCategoryIds = new ArrayList<>();
        if (!id.isEmpty()) selectedCategoryIds.add(id);
    }

    /**
     * Returns the stored list itself, so changes the caller makes alter the selection.
     */
    public static List<String> getSelectedCategories(boolean alt) {
        if (alt) return selectedCategoryIdsAlt;
        return selectedCategoryIds;
    }

    /**
     * Removes from the main list only; the alt list is untouched.
     */
    public static void removeSelectedCategory(String id) {
        selectedCategoryIds.remove(id);
    }

    /**
     * Picks the icon set for a mosaic of two to six images. Any other count, including 0 or 7,
     * falls back to the three-image set.
     */
    public static int[] getLayoutIcons(int totalImages) {
        int[] iconResources = threeImageLayoutIconsSet;
        switch (totalImages) {
            case 2: iconResources = twoImageLayoutIconsSet; break;
            case 3: iconResources = threeImageLayoutIconsSet; break;
            case 4: iconResources = fourImageLayoutIconsSet; break;
            case 5: iconResources = fiveImageLayoutIconsSet; break;
            case 6: iconResources = sixImageLayoutIconsSet; break;
        }
        return iconResources;
    }

    /**
     * The first character of layoutKey minus styleKeyBaseChar gives the index, so with 4 images
     * the key c gives index 2 and the icon ic_img_layout_4c. An empty key throws
     * StringIndexOutOfBoundsException, and an index past the set's end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getLayoutIconId(int totalImages, String layoutKey) {
        int resourceIndex = layoutKey.charAt(0) - styleKeyBaseChar;
        return getLayoutIcons(totalImages)[resourceIndex];
    }

    /************************** METHODS **************************/

    public static String buildLicenseCode(Context context) {
        // Appends fixed fields in order: JAG83, then P5 and a product letter when anything is
        // owned, then two location letters, three installation-date fields, the rating number, the
        // note and launch buckets, and the API level plus 11. It needs loadSettings to have filled
        // ownedProducts, countryCode and installationDate.
        StringBuilder gordoCode = new StringBuilder("JAG");

        int minorVersion = 83;
        // 83 is formatted as two digits, which gives JAG83.
        gordoCode.append(String.format(Locale.US, "%02d", minorVersion));

        //Purchases related data on the license
        if (!ownedProducts.isEmpty()) {
            // The letter starts at 'C' and becomes 67 plus one plus the index of the first owned
            // id in productIds. For example, a first owned id at index 2 gives (char) 70, which is
            // 'F', so the order of productIds decides which owned product is encoded.
            char codeIdGordo = 'C';

            for (int i = 0; i < productIds.length; i++) {
                if (ownedProducts.contains(productIds[i])) {
                    codeIdGordo = (char) (67 + i + 1);
                    break;
                }
            }
            gordoCode.append("P5");
            gordoCode.append(codeIdGordo);
        }

        // Uses the device country, or the upper-cased default language when the country is empty.
        String locationCode = countryCode;
        if (locationCode.isEmpty()) {
            locationCode = Locale.getDefault().getLanguage();
            if (!locationCode.isEmpty()) locationCode = locationCode.toUpperCase();
        }
        if (locationCode.length() > 1) {
            // Each letter is shifted by adding 'U' or 'F', then reduced by 25 until it is no later
            // than 'Z'. For country US the first sum is 85+85=170, reduced to 70 ('F'), and the
            // second is 70+83=153, reduced to 78 ('N'), giving FN. Codes shorter than two
            // characters add nothing.
            char countryCodeA = (char) ('U' + locationCode.charAt(0)), countryCodeB = (char) ('F' + locationCode.charAt(1));
            while (countryCodeA > 'Z') countryCodeA -= 25;
            while (countryCodeB > 'Z') countryCodeB -= 25;
            gordoCode.append(countryCodeA).append(countryCodeB);
        }

        String installationDateStr = String.valueOf(installationDate);
        // Expects an eight-digit date key. For 20190315 the month 03 gives 'A'+3 = 'D', the fourth
        // digit gives 9, and the day 15 is added to '*' as an int, so 57 is appended as a number
        // rather than as a character.
        gordoCode.append((char) ('A' + Integer.parseInt(installationDateStr.substring(4, 6))));
        gordoCode.append(installationDateStr.substring(3, 4));
        gordoCode.append('*' + Integer.parseInt(installationDateStr.substring(6, 8)));

        // Appends 9 minus twice the last rating: 0 gives 9, 3 gives 3, and 5 gives -1, which takes
        // two characters.
        gordoCode.append(9 - lastRating * 2);

        //Entries count bucket
        int entries = (int) NotesDatabase.getInstance(context).countNotes(false);
        // Counts of 0 and 1 are appended unchanged; larger counts map to buckets 2 to 9, so 15
        // notes give 5 and 600 give 9.
        if (entries >= 2) {
            if (entries <= 3) entries = 2;
            else if (entries <= 5) entries = 3;
            else if (entries <= 10) entries = 4;
            else if (entries <= 20) entries = 5;
            else if (entries <= 50) entries = 6;
            else if (entries <= 100) entries = 7;
            else if (entries <= 500) entries = 8;
            else entries = 9;
        }
        gordoCode.append(entries);

        //Launch count bucket
        int launches = (int) launchCount - 1;
        // launchCount minus one goes through the same buckets as the note count, so right after
        // the first load, with launchCount at 1, this appends 0.
        if (launches >= 2) {
            if (launches <= 3) launches = 2;
            else if (launches <= 5) launches = 3;
            else if (launches <= 10) launches = 4;
            else if (launches <= 20) launches = 5;
            else if (launches <= 50) launches = 6;
            else if (launches <= 100) launches = 7;
            else if (launches <= 500) launches = 8;
            else launches = 9;
        }
        gordoCode.append(launches);

        // The API level plus 11 is appended as a number, so API 30 gives 41.
        gordoCode.append(Build.VERSION.SDK_INT + 11);

        return gordoCode.toString();
    }

    /**
     * Refreshes networkConnected and wifiConnected from ConnectivityManager. Both start false and
     * stay false without the ACCESS_NETWORK_STATE permission or a connectivity service.
     */
    public static void checkNetworkState(Context context) {
        networkConnected = false;
        wifiConnected = false;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PERMISSION_GRANTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Below API 28 the legacy NetworkInfo calls decide connection and Wi-Fi. From API
                // 28 on, any active network counts as connected, and Wi-Fi is read from that
                // network's transport capabilities.
                if (Build.VERSION.SDK_INT < 28) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    networkConnected = networkInfo != null && networkInfo.isConnected();
                    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (networkInfo != null) {
                        wifiConnected = networkInfo.isConnected();
                    }
                } else {
                    // An active network that reports no capabilities still counts as connected,
                    // but not as Wi-Fi.
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        networkConnected = true;
                        NetworkCapabilities networkCap = connectivityManager.getNetworkCapabilities(activeNetwork);
                        if (networkCap != null) {
                            wifiConnected = networkCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decide if current network state permits backup auto upload.
     */
    public static boolean isOnlineForBackup() {
        // With wifiOnlyBackup set, only Wi-Fi counts, so mobile data alone gives false; the
        // inverted result is also stored in autoBackupOffline. The flags come from the last
        // checkNetworkState call.
        boolean backupAllowed = networkConnected;
        if (wifiOnlyBackup) {
            backupAllowed = wifiConnected;
        }
        autoBackupOffline = !backupAllowed;
        return backupAllowed;
    }

    /**
     * Does its work only when autoBackupEnabled is already set. It then re-reads the enabled and
     * Wi-Fi flags from preferences and marks a backup as pending or deferred from the database's
     * modification time. autoBackupDeferredSnapshot is updated in every case.
     */
    public static void scheduleAutoBackup(Context context) {
        if (autoBackupEnabled) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            // The autoBackupDbOk preference, default true, overrides the in-memory flag, and a
            // false value marks the backup as deferred.
            autoBackupEnabled = settings.getBoolean("autoBackupDbOk", true);
            wifiOnlyBackup = settings.getBoolean("wifiOnlyBackup", true);
            autoBackupDeferred = !autoBackupEnabled;

            if (autoBackupEnabled) {
                long dbLastModified = DriveBackupManager.getDbLastModified(context);
                // With no stored date, the default is the current modification time, so the due
                // test below stays false until setLongSetting code 15 records a real backup date.
                lastAutobackupDbDate = settings.getLong("lastAutobackupDBdate", dbLastModified);

                if (backupIntervals == null) {
                    backupIntervals = new long[]{
                            TimeUnit.MILLISECONDS.convert(1L, TimeUnit.HOURS),
                            TimeUnit.MILLISECONDS.convert(6L, TimeUnit.HOURS),
                            TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS),
                    };
                }
                // backupFreqOption must be 0, 1 or 2; any other value throws
                // ArrayIndexOutOfBoundsException here.
                long frequencyMs = backupIntervals[backupFreqOption];
                // With option 2 (one day) and a last backup date T, a backup becomes pending once
                // the database was modified after T plus 86,400,000 ms.
                if (dbLastModified > lastAutobackupDbDate + frequencyMs) {
                    autoBackupPending = true;

                    // Network state is refreshed only when a backup is due, because the offline
                    // test below needs it.
                    checkNetworkState(context);

                    //Offline for more than two days past the due time
                    if (!networkConnected && !backupInProgress
                            && dbLastModified > lastAutobackupDbDate + frequencyMs + TimeUnit.MILLISECONDS.convert(2L, TimeUnit.DAYS)) {
                        // The backup is deferred only when no network is up, no backup is running
                        // and the database change is more than two days past the due time, that
                        // is, after T plus one interval plus 172,800,000 ms.
                        autoBackupOffline = true;
                        autoBackupDeferred = true;
                    }
                }
            }
        }
        autoBackupDeferredSnapshot = autoBackupDeferred;
    }

    /**
     * Repeats the due test of scheduleAutoBackup with the current interval, but with a three-day
     * grace period and without re-reading preferences. It relies on scheduleAutoBackup having
     * built backupIntervals, and any exception thrown during the check is swallowed, leaving the
     * flags as far as they got.
     */
    public static void performAutoBackupCheck(Context context) {
        if (autoBackupEnabled) {
            try {
                long dbLastModified = DriveBackupManager.getDbLastModified(context);
                long frequencyMs = backupIntervals[backupFreqOption];

                if (dbLastModified > lastAutobackupDbDate + frequencyMs) {
                    autoBackupPending = true;

                    checkNetworkState(context);

                    //Offline for more than three days past the due time
                    if (!networkConnected
                            && !backupInProgress
                            && dbLastModified > lastAutobackupDbDate + frequencyMs + TimeUnit.MILLISECONDS.convert(3L, TimeUnit.DAYS)) {
                        autoBackupOffline = true;
                        autoBackupDeferred = true;
                    }
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Stores the rating in memory and in preferences; scheduleRateDate and buildLicenseCode read
     * lastRating later.
     */
    public static void setLastRating(Context context, int rating) {
        lastRating = rating;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed;
        ed = settings.edit();
        ed.putInt("lastRating", lastRating);
        ed.apply();
    }

    /**
     * Returns true and persists the new id only when tid differs from the current themeId. tid
     * must be a valid index of ThemePickerDialog.themeStyles, which also supplies themeStyle.
     */
    public static boolean setThemeId(Context context, int tid) {
        boolean changedDarkForLight = tid != themeId;

        if (changedDarkForLight) {
            themeId = tid;
            themeStyle = ThemePickerDialog.themeStyles[tid];

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed;
            ed = settings.edit();
            ed.putInt("themeId", tid);
            ed.apply();
        }
        return changedDarkForLight;
    }

    /**
     * Schedules the next rating prompt from the stored rateDate field, not from today, and writes
     * only the preference; the in-memory rateDate keeps its value until the next loadSettings.
     */
    public static void scheduleRateDate(Context context, int rating) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = settings.edit();

        ratePromptDue = false;
        rateDialogShown = false;
        // Base delay of 30 to 34 days.
        int daysTogoRate = (int) (Math.random() * 5.0) + 30;
        if (rating > 1) {
            // The rating argument only decides whether extra delay is added; the amount is 15 days
            // per point of lastRating plus 0 to 19 random days. With lastRating 4 the total delay
            // is 90 to 113 days.
            daysTogoRate += lastRating * 15 + (int) (Math.random() * 20.0);
        }
        ed.putInt("rateDate", DateTextHelper.addDaysAndMonths(rateDate, daysTogoRate, 0));
        ed.apply();
    }

    /**
     * Moves the prompt date by calling DateTextHelper.addDaysAndMonths with a base of 0, as the
     * other rate-date calls here do, plus 2 days. The result is stored in memory and in
     * preferences.
     */
    public static void resetRateDate(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = settings.edit();
        rateDate = DateTextHelper.addDaysAndMonths(0, 2, 0);
        ed.putInt("rateDate", rateDate);
        ed.apply();
    }

    /**
     * Each handled code updates its field and preference key, and unknown codes below 1000 commit
     * an empty edit. Codes of 1000 or more are stored under their decimal key (1005 under the key
     * 1005) and cached in customIntSettings.
     */
    public static void setIntSetting(Context context, int setting, int value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed;
        ed = settings.edit();
        switch (setting) {
            case 1:
                homePage = value;
                ed.putInt("homePage", value);
                break;
            case 2:
                reminderWriteTimespan = value;
                ed.putInt("reminderWriteTimespan", value);
                break;
            case 3:
                reminderNotesFilter = value;
                ed.putInt("reminderNotesFilter", value);
                break;
            case 4:
                reminderNotesTimespan = value;
                ed.putInt("reminderNotesTimespan", value);
                break;
            case 5:
                randomFilter = value;
                ed.putInt("randomFilter", value);
                break;
            case 6:
                timespan = value;
                ed.putInt("timespanRange", value);
                break;
            case 7:
                timespanNumMonths = value;
                ed.putInt("timespanNumMonths", value);
                break;
            case 8:
                timespanNumYears = value;
                ed.putInt("timespanNumYears", value);
                break;
            case 9:
                dateInputFormat = value;
                ed.putInt("dateInputFormat", value);
                break;
            case 10:
                colorScheme = value;
                ed.putInt("colorScheme", value);

                // The night mode is applied at once and darkThemeActive recomputed, so a switch
                // between light and dark also resets the custom colors.
                AppCompatDelegate.setDefaultNightMode(colorScheme);
                updateDarkTheme(context);
                break;
            case 18:
                orderTagsBy = value;
                ed.putInt("orderTagsBy", value);
                break;
            case 19:
                // Stores the privacy policy read date; privacyPolicyOld is only recomputed at the
                // next loadSettings.
                ed.putInt("privacyPolicyReadDate", value);
                break;
            case 38:
                backupFreqOption = value;
                ed.putInt("backupFreqOption", value);

                // Re-runs the due check with the new interval. The value must be 0, 1 or 2 to
                // index backupIntervals; an out-of-range value ends in the exception that
                // performAutoBackupCheck swallows.
                performAutoBackupCheck(context);
                break;
            case 49:
                // Only a real change is stored and triggers a jar refresh.
                if (jarTab != value) {
                    jarTab = value;
                    ed.putInt("jarTab", value);
                    jarNeedsRefresh = true;
                }
                break;
            case 72:
                defaultTextReduction = value;
                ed.putInt("defaultTextReduction", value);
                break;
            case 73:
                defaultImageReduction = value;
                ed.putInt("defaultImageReduction", value);
                break;
        }
        if (setting >= 1000) {
            ed.putInt(String.valueOf(setting), value);
            customIntSettings.put(setting, value);
        }
        ed.apply();
    }

    /**
     * Reads integer settings by the same codes as setIntSetting, except that codes 6, 9, 19, 38,
     * 49, 72 and 73 are not handled and give -1 like any unknown code.
     */
    public static int getIntSetting(int setting) {
        int result = 1;
        if (setting >= 1000) {
            // A custom code gives -1 until setIntSetting has put a value for it into
            // customIntSettings.
            result = customIntSettings.get(setting, -1);
        } else {
            switch (setting) {
                case 1: result = homePage; break;
                case 2: result = reminderWriteTimespan; break;
                case 3: result = reminderNotesFilter; break;
                case 4: result = reminderNotesTimespan; break;
                case 5: result = randomFilter; break;
                case 7: result = timespanNumMonths; break;
                case 8: result = timespanNumYears; break;
                case 10: result = colorScheme; break;
                case 18: result = orderTagsBy; break;
                // Code 29 keeps the initial 1 when gridLayout is on and gives 0 otherwise.
                case 29: if (!gridLayout) result = 0; break;
                default: result = -1; break;
            }
        }
        return result;
    }

    /**
     * Only code 71, the page margin, is handled; any other code commits an empty edit.
     */
    public static void setFloatSetting(Context context, int setting, float value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed;
        ed = settings.edit();
        switch (setting) {
            case 71:
                defaultPageMargin = value;
                ed.putFloat("defaultPageMargin", value);
                break;
        }
        ed.apply();
    }

    /**
     * Only code 15, the last auto-backup database date, is handled; scheduleAutoBackup and
     * performAutoBackupCheck compare against this value.
     */
    public static void setLongSetting(Context context, int setting, long value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed;
        ed = settings.edit();
        switch (setting) {
            case 15:
                lastAutobackupDbDate = value;
                ed.putLong("lastAutobackupDBdate", value);
                break;
        }
        ed.apply();
    }

    /**
     * These codes are separate from the integer ones: code 3 here stores the notes-reminder
     * category ids, while code 3 in setIntSetting stores the reminder filter.
     */
    public static void setStringSetting(Context context, int setting, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed;
        ed = settings.edit();
        switch (setting) {
            case 53:
                autobackupWorkId = value;
                ed.putString("autobackupWorkId", value);
                break;
            case 35:
                defaultTitleStyle = value;
                ed.putString("defaultTitleStyle", value);
                break;
            case 36:
                defaultTextStyle = value;
                ed.putString("defaultTextStyle", value);
                break;
            case 48:
                defaultJarrableStyle = value;
                ed.putString("defaultJarrableStyle", value);
                break;
            case 50:
                reminderWriteWorkId = value;
                ed.putString("reminderWriteWorkId", value);
                break;
            case 51:
                reminderNoteWorkId = value;
                ed.putString("reminderNoteWorkId", value);
                break;
            case 28:
                writeReminderTime = value;
                ed.putString("writeReminderTime", value);
                break;
            case 3:
                reminderNotesFilterCatIds = value;
                ed.putString("reminderNotesFilterCatIds", value);
                break;
            case 5:
                randomFilterCatIds = value;
                ed.putString("randomFilterCatIds", value);
                break;
            case 44:
                langCode = value;
                ed.putString("langCode", value);
                break;
        }
        // Codes of 1000 or more are stored as widget category ids, so 1002 goes under
        // widget1002CatIds, with no in-memory copy.
        if (setting >= 1000) {
            ed.putString("widget" + setting + "CatIds", value);
        }
        ed.apply();
    }

    /**
     * Load app settings and counter values from preferences (and start defaults on first run).
     */
    public static void loadSettings(Context context) {
        // timespan is null only before the first load in a process, so the body runs once.
        // timespan is assigned part way through, so an exception before that point lets a later
        // call start over.
        if (timespan == null) {
            apiAtLeast28 = Build.VERSION.SDK_INT >= 28;
            apiAtLeast29 = Build.VERSION.SDK_INT >= 29;
            apiAtLeast30 = Build.VERSION.SDK_INT >= 30;

            NotesDatabase db = NotesDatabase.getInstance(context);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            //Load locale settings
            countryCode = Locale.getDefault().getCountry();
            // An empty langCode means no language has been chosen yet. The default locale's
            // language is used instead, cut at the first underscore.
            langCode = sharedPref.getString("langCode", "");
            boolean firstLang = langCode.isEmpty();
            if (firstLang) {
                langCode = Locale.getDefault().getLanguage();
                int variantStart = langCode.indexOf("_");
                if (variantStart > 0) {
                    langCode = langCode.substring(0, variantStart);
                }
            }
            String[] supportedLangCodes = context.getResources().getStringArray(R.array.config_lang_codes);
            for (int langCodeId = 0; langCodeId < supportedLangCodes.length; langCodeId++) {
                if (langCode.equals(supportedLangCodes[langCodeId])) {
                    languageIndex = langCodeId;
                    break;
                }
            }
            // On the first load only the resource arrays are read. Otherwise setLanguage applies
            // the stored language to the resources and the default locale before reloading them,
            // so later lookups in this method see that language.
            if (firstLang) { loadResourceArrays(context); } else { setLanguage(context, langCode, true); }

            // The category, date format, font, storage and color helpers are initialised here,
            // before anything below reads them.
            CategoryRegistry.load(db);

            DateTextHelper.initFormats();

            DateTextHelper.initFontCache(context);

            StorageFiles.initBaseDir(context);

            ColorPalette.loadColors(context);

            // Defaults to true when never stored, so a new install counts as empty until
            // isEmptyJar(Context) recounts.
            isEmptyJar = sharedPref.getBoolean("isEmptyJar", true);

            installationDate = sharedPref.getInt("installationDate", 0);
            launchCount = sharedPref.getLong("ldata", 0L);
            // todayDate comes from DateTextHelper.getDayKey(0L) and is compared with the
            // eight-digit date keys such as installationDate and rateDate.
            todayDate = DateTextHelper.getDayKey(0L);

            currentDayCode = DateTextHelper.getYearSixMonthsAgo();

            int reminderDate = sharedPref.getInt("privacyPolicyReadDate", 20170327);
            // An installationDate of 0 means a first install. Today becomes the installation and
            // policy-read date, the welcome flags are raised, and the migration marker is stored
            // as 83, so the migration block below does not run.
            if (installationDate == 0) {
                reminderDate = installationDate = todayDate;
                isFirstInstall = true;
                showWelcome = true;

                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putInt("installationDate", installationDate);
                ed.putInt("lastUpDate", 83);
                ed.putInt("privacyPolicyReadDate", installationDate);
                ed.putBoolean("generalCat", true);
                ed.putBoolean("showCalendarStatsWarning", false);
                ed.putBoolean("checkCalendarStatsWarning", false);
                ed.putBoolean("updateWorkManager", false);
                // The battery warning is stored as on only for devices matched by
                // isAggressiveBatteryDevice.
                ed.putBoolean("showReminderWarning", isAggressiveBatteryDevice());
                ed.apply();
            }
            privacyPolicyOld = reminderDate <= 20180419;

            //Load theme state
            themeId = sharedPref.getInt("themeId", 0);
            // The stored themeId indexes ThemePickerDialog.themeStyles directly, so a stored value
            // out of range throws here.
            themeStyle = ThemePickerDialog.themeStyles[themeId];

            // systemNightMode is 0 below API 29 and -1 from API 29 on. updateDarkTheme consults
            // the configuration's night flag only when colorScheme equals this value.
            if (Build.VERSION.SDK_INT < 29) {
                systemNightMode = 0;
            } else {
                systemNightMode = -1;
            }

            colorScheme = sharedPref.getInt("colorScheme", 1);

            //Night mode can only be applied from the main thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AppCompatDelegate.setDefaultNightMode(colorScheme);
            }
            // darkThemeActive is computed even off the main thread, where the night mode itself
            // was not applied.
            updateDarkTheme(context);

            accentColor = ContextCompat.getColor(context, R.color.colorGris);

            gridLayout = sharedPref.getBoolean("gridLayout", false);
            //Create general category
            if (!sharedPref.getBoolean("generalCat", false)) {
                // When the general category flag is missing, the category with _id 1 is renamed
                // General, or the categories table is rebuilt when no such row exists. The
                // registry is then reloaded so it sees the change.
                List<String> whereInc = new ArrayList<>(1);
                whereInc.add("_id == 1");

                List<ColorItem> linColors = db.getCategories(whereInc, false);

                if (linColors.isEmpty()) {
                    db.rebuildCategoriesTable();
                } else {
                    ColorItem cat = linColors.get(0);
                    cat.setText("General");

                    db.saveCategory(cat);
                }
                CategoryRegistry.load(db);

                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putBoolean("generalCat", true);
                ed.apply();
            }

            // oldestDate defaults to 99991231, later than any note, when unset.
            oldestDate = sharedPref.getInt("oldestDate", 99991231);
            homePage = sharedPref.getInt("homePage", 0);
            randomFilter = sharedPref.getInt("randomFilter", 0);
            // While the oldest note is newer than one month ago, home page 3 and random filter 1
            // are turned back to 2 and 0; the change is only in memory until something saves it.
            if (oldestDate > DateTextHelper.getMonthsAgoKey(1)) {
                if (homePage == 3) {
                    homePage = 2;
                }
                if (randomFilter == 1) {
                    randomFilter = 0;
                }
            }
            dateInputFormat = sharedPref.getInt("dateInputFormat", 0);

            // timespan defaults to 100 and sortingDir to 110. getSortDirection treats sortingDir
            // 111 as ascending and any other value as descending.
            timespan = sharedPref.getInt("timespan", 100);
            sortingDir = sharedPref.getInt("sortingDir", 110);
            milisFrom = sharedPref.getLong("milisFrom", DateTextHelper.startOfDay(new Date().getTime()));
            milisTo = sharedPref.getLong("milisTo", DateTextHelper.truncateToDay(milisFrom));
            unlockedAdvancedOptions = sharedPref.getBoolean("unlockedAdvancedOptions", false);
            keepCopyShots = sharedPref.getBoolean("keepCopyShots", false);
            saveThumbs = sharedPref.getBoolean("saveThumbs", true);
            shareTags = sharedPref.getBoolean("shareTags", true);
            shareWatermark = sharedPref.getBoolean("shareWatermark", true);
            reminderWriteTimespan = sharedPref.getInt("reminderWriteTimespan", 2);
            writeReminderTime = sharedPref.getString("writeReminderTime", "");
            reminderNotesFilter = sharedPref.getInt("reminderNotesFilter", 0);
            reminderNotesTimespan = sharedPref.getInt("reminderNotesTimespan", 0);
            reminderNotesFilterCatIds = sharedPref.getString("reminderNotesFilterCatIds", "");
            timespanNumMonths = timespan != 103 ? 0
                    : sharedPref.getInt("timespanNumMonths", 0);
            timespanNumYears = timespan != 105 ? 0
                    : sharedPref.getInt("timespanNumYears", 0);
            hasPwd = sharedPref.getBoolean("hasPwd", false);
            hasAppLockPwd = sharedPref.getBoolean("hasAppLockPwd", false);

            isPreLollipop = Build.VERSION.SDK_INT < 21;

            orderTagsBy = sharedPref.getInt("orderTagsBy", 0);

            // Installations from before 20180420 keep privateEntitled without a purchase, here and
            // also in clearEntitlementFlags and resetPurchases.
            boolean isBefore42 = installationDate < 20180420;

            //Purchases
            ownedProducts = new ArrayList<>();
            // A fresh ownedProducts list is built on every full load.
            needsValidatePurchases = sharedPref.getBoolean("needsValidatePurchases", false);
            String gordoProductIdSupport, gordoProductIdPack5, gordoProductIdPack4,
                    gordoProductIdMinipackMedia1, gordoProductIdMinipackNoteCustom1,
                    gordoProductIdPack3, gordoProductIdPack2, gordoProductIdPack1,
                    gordoProductIdMmedia, gordoProductIdPrivate, gordoProductIdSearch,
                    gordoProductIdBackup, gordoProductIdShare, gordoProductIdColors,
                    gordoProductIdSections, gordoProductIdOnlinePictures, gordoProductIdMosaics,
                    gordoProductIdTextStyles, gordoProductIdMediaFiles, gordoProductIdApplock,
                    gordoProductIdPrintPdf, gordoProductIdCalendarGallery;
            // With a pending validation the stored purchase strings are ignored: every entitlement
            // flag is cleared, ownedProducts stays empty and a premium verification is requested.
            if (needsValidatePurchases) {
                clearEntitlementFlags();
                needsPremiumVerification = true;

            } else {
                // A product counts as owned when its preference string is non-empty. Bundles are
                // read first because the feature flags below are ORs over them.
                gordoProductIdSupport = sharedPref.getString("d_ja_support", ""); supportOwned = !gordoProductIdSupport.isEmpty();
                productValues.put("d_ja_support", gordoProductIdSupport);
                if (supportOwned) {
                    ownedProducts.add("d_ja_support");
                }

                gordoProductIdPack5 = sharedPref.getString("p_ja_pack5", ""); pack5Owned = !gordoProductIdPack5.isEmpty();
                if (pack5Owned) {
                    ownedProducts.add("p_ja_pack5");
                }

                gordoProductIdPack4 = sharedPref.getString("p_ja_pack4", ""); pack4Owned = !gordoProductIdPack4.isEmpty();
                if (pack4Owned) {
                    ownedProducts.add("p_ja_pack4");
                }

                gordoProductIdPack3 = sharedPref.getString("p_ja_pack3", ""); pack3Owned = !gordoProductIdPack3.isEmpty();
                productValues.put("p_ja_pack3", gordoProductIdPack3);
                if (pack3Owned) {
                    ownedProducts.add("p_ja_pack3");
                }

                gordoProductIdPack2 = sharedPref.getString("p_ja_pack2", ""); pack2Owned = !gordoProductIdPack2.isEmpty();
                productValues.put("p_ja_pack2", gordoProductIdPack2);
                if (pack2Owned) {
                    ownedProducts.add("p_ja_pack2");
                }

                gordoProductIdPack1 = sharedPref.getString("p_ja_pack1", ""); pack1Owned = !gordoProductIdPack1.isEmpty();
                productValues.put("p_ja_pack1", gordoProductIdPack1);
                if (pack1Owned) {
                    ownedProducts.add("p_ja_pack1");
                }

                // The two minipacks are kept only in local variables; below, they grant media
                // features or note customisation features.
                gordoProductIdMinipackMedia1 = sharedPref.getString("p_ja_minipack_media1", ""); boolean mediaMinipackOwned = !gordoProductIdMinipackMedia1.isEmpty();
                productValues.put("p_ja_minipack_media1", gordoProductIdMinipackMedia1);
                if (mediaMinipackOwned) {
                    ownedProducts.add("p_ja_minipack_media1");
                }

                gordoProductIdMinipackNoteCustom1 = sharedPref.getString("p_ja_minipack_notecustom1", ""); boolean noteCustomMinipackOwned = !gordoProductIdMinipackNoteCustom1.isEmpty();
                productValues.put("p_ja_minipack_notecustom1", gordoProductIdMinipackNoteCustom1);
                if (noteCustomMinipackOwned) {
                    ownedProducts.add("p_ja_minipack_notecustom1");
                }

                // A feature granted through a bundle is added to ownedProducts under its own id
                // too. Owning pack1 alone, for example, adds p_ja_mmedia, p_ja_private,
                // p_ja_search and p_ja_backup besides p_ja_pack1.
                gordoProductIdMmedia = sharedPref.getString("p_ja_mmedia", ""); mmediaEntitled = supportOwned || pack5Owned || pack4Owned || pack3Owned || pack2Owned || pack1Owned || mediaMinipackOwned || !gordoProductIdMmedia.isEmpty();
                productValues.put("p_ja_mmedia", gordoProductIdMmedia);
                if (mmediaEntitled) {
                    ownedProducts.add("p_ja_mmedia");
                }

                // Private notes are also granted to installations from before 20180420.
                gordoProductIdPrivate = sharedPref.getString("p_ja_private", ""); privateEntitled = supportOwned || pack5Owned || pack4Owned || pack3Owned || pack2Owned ||
                        pack1Owned || !gordoProductIdPrivate.isEmpty() || isBefore42;
                productValues.put("p_ja_private", gordoProductIdPrivate);
                if (privateEntitled) {
                    ownedProducts.add("p_ja_private");
                }

                gordoProductIdSearch = sharedPref.getString("p_ja_search", ""); searchEntitled = supportOwned || pack5Owned || pack4Owned || pack3Owned || pack2Owned || pack1Owned || !gordoProductIdSearch.isEmpty();
                productValues.put("p_ja_search", gordoProductIdSearch);
                if (searchEntitled) {
                    ownedProducts.add("p_ja_search");
                }

                gordoProductIdBackup = sharedPref.getString("p_ja_backup", ""); backupEntitled = supportOwned || pack5Owned || pack4Owned || pack3Owned || pack2Owned || pack1Owned || !gordoProductIdBackup.isEmpty();
                productValues.put("p_ja_backup", gordoProductIdBackup);
                if (backupEntitled) {
                    ownedProducts.add("p_ja_backup");
                }

                // From here the granting bundles narrow. Share and colors need pack2 or above,
                // sections pack2 or the note minipack, and online pictures and mosaics pack3 or a
                // minipack. Text styles and media files need pack4 or a minipack, while app lock,
                // PDF printing and the calendar gallery come only with support or pack5.
                gordoProductIdShare = sharedPref.getString("p_ja_share", ""); shareEntitled = supportOwned || pack5Owned || pack4Owned || pack3Owned || pack2Owned || !gordoProductIdShare.isEmpty();
                productValues.put("p_ja_share", gordoProductIdShare);
                if (shareEntitled) {
                    ownedProducts.add("p_ja_share");
                }

                gordoProductIdColors = sharedPref.getString("p_ja_colors", ""); colorsEntitled = supportOwned || pack5Owned || pack4Owned || pack3Owned || pack2Owned || !gordoProductIdColors.isEmpty();
                productValues.put("p_ja_colors", gordoProductIdColors);
                if (colorsEntitled) {
                    ownedProducts.add("p_ja_colors");
                }

                gordoProductIdSections = sharedPref.getString("p_ja_sections", ""); sectionsEntitled = supportOwned || pack5Owned || pack4Owned || pack3Owned || pack2Owned || noteCustomMinipackOwned || !gordoProductIdSections.isEmpty();
                productValues.put("p_ja_sections", gordoProductIdSections);
                if (sectionsEntitled) {
                    ownedProducts.add("p_ja_sections");
                }

                gordoProductIdOnlinePictures = sharedPref.getString("p_ja_online_pictures", ""); onlinePicturesEntitled = supportOwned || pack5Owned || pack4Owned || pack3Owned || mediaMinipackOwned || !gordoProductIdOnlinePictures.isEmpty();
                productValues.put("p_ja_online_pictures", gordoProductIdOnlinePictures);
                if (onlinePicturesEntitled) {
                    ownedProducts.add("p_ja_online_pictures");
                }

                gordoProductIdMosaics = sharedPref.getString("p_ja_mosaics", ""); mosaicsEntitled = supportOwned || pack5Owned || pack4Owned || pack3Owned || noteCustomMinipackOwned || !gordoProductIdMosaics.isEmpty();
                productValues.put("p_ja_mosaics", gordoProductIdMosaics);
                if (mosaicsEntitled) {
                    ownedProducts.add("p_ja_mosaics");
                }

                gordoProductIdTextStyles = sharedPref.getString("p_ja_text_styles", ""); textStylesEntitled = supportOwned || pack5Owned || pack4Owned || noteCustomMinipackOwned || !gordoProductIdTextStyles.isEmpty();
                productValues.put("p_ja_text_styles", gordoProductIdTextStyles);
                if (textStylesEntitled) {
                    ownedProducts.add("p_ja_text_styles");
                }

                gordoProductIdMediaFiles = sharedPref.getString("p_ja_media_files", ""); mediaFilesEntitled = supportOwned || pack5Owned || pack4Owned || mediaMinipackOwned || !gordoProductIdMediaFiles.isEmpty();
                productValues.put("p_ja_media_files", gordoProductIdMediaFiles);
                if (mediaFilesEntitled) {
                    ownedProducts.add("p_ja_media_files");
                }

                gordoProductIdApplock = sharedPref.getString("p_ja_applock", ""); applockEntitled = supportOwned || pack5Owned || !gordoProductIdApplock.isEmpty();
                productValues.put("p_ja_applock", gordoProductIdApplock);
                if (applockEntitled) {
                    ownedProducts.add("p_ja_applock");
                }

                gordoProductIdPrintPdf = sharedPref.getString("p_ja_print_pdf", ""); printPdfEntitled = supportOwned || pack5Owned || !gordoProductIdPrintPdf.isEmpty();
                productValues.put("p_ja_print_pdf", gordoProductIdPrintPdf);
                if (printPdfEntitled) {
                    ownedProducts.add("p_ja_print_pdf");
                }

                gordoProductIdCalendarGallery = sharedPref.getString("p_ja_calendar_gallery", ""); calendarGalleryEntitled = supportOwned || pack5Owned || !gordoProductIdCalendarGallery.isEmpty();
                productValues.put("p_ja_calendar_gallery", gordoProductIdCalendarGallery);
                if (calendarGalleryEntitled) {
                    ownedProducts.add("p_ja_calendar_gallery");
                }
            }

            lastRating = sharedPref.getInt("lastRating", 0);

            // When no rate date is stored, an older update date is tried. A date found there
            // becomes the later of the base-0 date plus 3 days and that date plus 30 days, and is
            // saved.
            rateDate = sharedPref.getInt("rateDate", 0);
            if (rateDate == 0) {
                rateDate = sharedPref.getInt("update39Date", 0);
                if (rateDate == 0) {
                    sharedPref.getInt("update24Date", 0);
                }
                if (rateDate > 0) {
                    rateDate = Math.max(DateTextHelper.addDaysAndMonths(0, 3, 0), DateTextHelper.addDaysAndMonths(rateDate, 30, 0));
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putInt("rateDate", rateDate);
                    ed.apply();
                }
            }

            // When no prompt date is set, a jar with more than 20 notes or any purchase gets one
            // 15 days from the base-0 date.
            entryCount = db.countNotes(false);
            if (rateDate == 0 && (!ownedProducts.isEmpty() || entryCount > 20L)) {
                rateDate = DateTextHelper.addDaysAndMonths(0, 15, 0);
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putInt("rateDate", rateDate);
                ed.apply();
            }

            showDamapioWarning = sharedPref.getBoolean("showDamapioWarning", false);

            //Migrations from older versions
            int lastUpDate = sharedPref.getInt("lastUpDate", 0);
            // Migrations run when the stored marker is below 83, the value written on first
            // install and at the end of this block, so each upgrade runs them once; each step
            // applies only to installs older than its threshold.
            if (lastUpDate < 83) {

                SharedPreferences.Editor ed = sharedPref.edit();

                // showDamapioWarning is set only when the marker is below 62, and only then stored
                // as true.
                showDamapioWarning = lastUpDate < 62;
                if (showDamapioWarning) {
                    ed.putBoolean("showDamapioWarning", true);
                }

                //Convert the old theme style preference into a theme id
                if (lastUpDate < 63 && (themeStyle = sharedPref.getInt("theme", -1)) != -1) {
                    // The old style resource is looked up in themeStyles; when nothing matches,
                    // themeId becomes 0.
                    int id = 0;
                    while (id < ThemePickerDialog.themeStyles.length && themeStyle != ThemePickerDialog.themeStyles[id]) {
                        id++;
                    }
                    themeId = id >= ThemePickerDialog.themeStyles.length ? 0 : id;
                    themeStyle = ThemePickerDialog.themeStyles[themeId];
                    ed.putInt("themeId", themeId);
                }

                // Below 66 the auto-backup job is cancelled, and deleteOldVersionBackup is stored
                // as the backupEntitled value computed earlier in this load.
                if (lastUpDate < 66) {
                    JobAutoBackup.cancelAutoBackup(context);
                    ed.putBoolean("deleteOldVersionBackup", backupEntitled);
                }
                if (lastUpDate < 74) {
                    db.reloadMosaics(context, true);
                }
                // Below 75, home pages above 0 shift up by one (2 becomes 3), and the default
                // styles are read and padded.
                if (lastUpDate < 75) {
                    if (homePage > 0) {
                        homePage = homePage + 1;
                        ed.putInt("homePage", homePage);
                    }
                    defaultTitleStyle = sharedPref.getString("defaultTitleStyle", "0|1|0|5|1|0|0");
                    defaultTextStyle = sharedPref.getString("defaultTextStyle", "0|0|1|5|0|0|0");
                    //Add text size when not initialized
                    if (defaultTitleStyle.split("\\|").length < 4) {
                        // Padding a three-field style with four more fields gives the seven-field
                        // layout, so 0|1|0 becomes 0|1|0|5|1|0|0.
                        defaultTitleStyle += "|5|1|0|0";
                    }
                    if (defaultTextStyle.split("\\|").length < 4) {
                        defaultTextStyle += "|5|0|0|0";
                    }
                    ed.putString("defaultTitleStyle", defaultTitleStyle);
                    ed.putString("defaultTextStyle", defaultTextStyle);
                }
                if (lastUpDate < 76) {
                    //Activate battery optimization alert on aggressive battery devices
                    ed.putBoolean("showReminderWarning", isAggressiveBatteryDevice());

                    // On API 29 and later, cloning is switched on for all four media kinds; below
                    // that, the old useCopiesOfMedia choice carries over.
                    boolean copy = sharedPref.getBoolean("useCopiesOfMedia", false) || apiAtLeast29;
                    ed.putBoolean("clonePhotos", copy);
                    ed.putBoolean("cloneVideos", copy);
                    ed.putBoolean("cloneAudio", copy);
                    ed.putBoolean("cloneFiles", copy);
                    ed.putBoolean("needsMediaNames", true);
                }
                if (lastUpDate < 80) {
                    // Only devices on exactly API 29 get the first-image warning and forced
                    // cloning, while every device on API 29 or later gets the storage restrictions
                    // warning.
                    if (Build.VERSION.SDK_INT == 29) {
                        ed.putBoolean("warningFirstImageAndroid11", true);
                        ed.putBoolean("clonePhotos", true);
                        ed.putBoolean("cloneVideos", true);
                        ed.putBoolean("cloneAudio", true);
                        ed.putBoolean("cloneFiles", true);
                    }
                    if (apiAtLeast29) {
                        ed.putBoolean("warningStorageRestrictions", true);
                    }
                }
                // Below 82, lastRating is reset to 0 in memory and in preferences.
                if (lastUpDate < 82) {
                    ed.putBoolean("showUpdatesGreenWarning", true);
                    lastRating = 0;
                    ed.putInt("lastRating", 0);
                }

                // migrateLegacyPrefs may raise needsValidatePurchases, so it runs before the check
                // below, which then clears the entitlement flags computed earlier in this load.
                migrateLegacyPrefs(lastUpDate, sharedPref, ed);

                if (needsValidatePurchases) {
                    clearEntitlementFlags();
                    needsPremiumVerification = true;
                }
                // Any owned product also requests verification, and the request is stored as
                // verifyPremium.
                needsPremiumVerification = needsPremiumVerification || !ownedProducts.isEmpty();
                if (needsPremiumVerification) {
                    ed.putBoolean("verifyPremium", true);
                }

                ed.putInt("lastUpDate", 83);
                // A prompt date already reached is pushed to two days after today, so
                // ratePromptDue below stays false on this load.
                if (rateDate > 0 && rateDate <= todayDate) {
                    rateDate = DateTextHelper.addDaysAndMonths(todayDate, 2, 0);
                    ed.putInt("rateDate", rateDate);
                }

                ed.apply();
            }

            // Due when rateDate is set and today's key has reached it; rateDate is then set to
            // today in memory only.
            ratePromptDue = rateDate > 0 && todayDate >= rateDate;
            if (ratePromptDue) { rateDate = todayDate; }

            jarTab = sharedPref.getInt("jarTab", 0);
            // Jars with 30 notes or fewer always open on tab 0.
            if (entryCount <= 30L) jarTab = 0;

            // Dimensions are converted once per process; dp1Px below 0 marks that this has not
            // happened yet.
            if (dp1Px < 0) {
                //Pixel conversion
                dp1Px = Math.round(context.getResources().getDimension(R.dimen.dp1));
                dp2Px = Math.round(context.getResources().getDimension(R.dimen.dp2));
                dp3Px = Math.round(context.getResources().getDimension(R.dimen.dp3));
                dp4Px = Math.round(context.getResources().getDimension(R.dimen.dp4));
                dp5Px = Math.round(context.getResources().getDimension(R.dimen.dp5));
                dp6Px = Math.round(context.getResources().getDimension(R.dimen.dp6));
                dp8Px = Math.round(context.getResources().getDimension(R.dimen.dp8));
                dp10Px = Math.round(context.getResources().getDimension(R.dimen.dp10));
                dp12Px = Math.round(context.getResources().getDimension(R.dimen.dp12));
                dp14Px = Math.round(context.getResources().getDimension(R.dimen.dp14));
                dp15Px = Math.round(context.getResources().getDimension(R.dimen.dp15));
                dp16Px = Math.round(context.getResources().getDimension(R.dimen.dp16));
                Math.round(context.getResources().getDimension(R.dimen.dp17));
                dp20Px = Math.round(context.getResources().getDimension(R.dimen.dp20));
                dp50Px = Math.round(context.getResources().getDimension(R.dimen.dp50));
                textSp1Size = context.getResources().getDimension(R.dimen.text_sp1);
                textSp14Px = Math.round(context.getResources().getDimension(R.dimen.text_sp14));
                textSp15Px = Math.round(context.getResources().getDimension(R.dimen.text_sp15));
                textSp16Px = Math.round(context.getResources().getDimension(R.dimen.text_sp16));
                textSp17Px = Math.round(context.getResources().getDimension(R.dimen.text_sp17));
                minThumbSize = (int) context.getResources().getDimension(R.dimen.minithumb);

                fullCellMinHeight = (int) context.getResources().getDimension(R.dimen.full_cell_minH);
                marginUnit = Math.round(context.getResources().getDimension(R.dimen.margin_unit));
                baseUnit = Math.round(context.getResources().getDimension(R.dimen.base_unit));
                outerMargin = Math.round(context.getResources().getDimension(R.dimen.outer_margin));
                itemPadding = Math.round(context.getResources().getDimension(R.dimen.item_padding));
                borderWidth = Math.round(context.getResources().getDimension(R.dimen.border_width));
                thinBorderWidth = Math.round(context.getResources().getDimension(R.dimen.thin_border_width));
                mediaGridMargin = Math.round(context.getResources().getDimension(R.dimen.media_grid_margin));
                noteGridPadding = Math.round(context.getResources().getDimension(R.dimen.note_grid_padding));
                systemBarsHeight = Math.round(context.getResources().getDimension(R.dimen.system_bars_height));
                dialogMargin = Math.round(context.getResources().getDimension(R.dimen.dialog_margin));
                strokeWidth = Math.round(context.getResources().getDimension(R.dimen.stroke_width));
                elevationOff = Math.round(context.getResources().getDimension(R.dimen.elevation_off));
                elevationOn = Math.round(context.getResources().getDimension(R.dimen.elevation_on));
                radioPaddingVertical = Math.round(context.getResources().getDimension(R.dimen.radio_padding_vertical));
                radioPaddingHorizontal = Math.round(context.getResources().getDimension(R.dimen.radio_padding_horizontal));
                apiPadding = Math.round(context.getResources().getDimension(R.dimen.api_padding));
                apiSpaceWidth = Math.round(context.getResources().getDimension(R.dimen.api_space_width));
                gridPaddingPx = Math.round(context.getResources().getDimension(R.dimen.grid_padding));
                gridSpacingPx = Math.round(context.getResources().getDimension(R.dimen.grid_spacing));
                cellHeightInset = Math.round(context.getResources().getDimension(R.dimen.cell_height_inset));
                landCellSpacing = Math.round(context.getResources().getDimension(R.dimen.land_cell_spacing));
                portraitCellSpacing = Math.round(context.getResources().getDimension(R.dimen.portrait_cell_spacing));
                portraitMarginExtra = Math.round(context.getResources().getDimension(R.dimen.portrait_margin_extra));
                rowStartOffset = Math.round(context.getResources().getDimension(R.dimen.row_start_offset));
                catSpacingPx = Math.round(context.getResources().getDimension(R.dimen.cat_spacing));
                paddingHorizontalPx = Math.round(context.getResources().getDimension(R.dimen.padding_horizontal));
                paddingVerticalPx = Math.round(context.getResources().getDimension(R.dimen.padding_vertical));
                paddingMediumPx = Math.round(context.getResources().getDimension(R.dimen.padding_medium));
                paddingPlusPx = Math.round(context.getResources().getDimension(R.dimen.padding_plus));
                paddingSmallPx = Math.round(context.getResources().getDimension(R.dimen.padding_small));
                paddingSmallStartPx = Math.round(context.getResources().getDimension(R.dimen.padding_small_start));
                sizeTinyPx = Math.round(context.getResources().getDimension(R.dimen.size_tiny));
                strokeNormalPx = Math.round(context.getResources().getDimension(R.dimen.stroke_normal));
                strokeThinPx = Math.round(context.getResources().getDimension(R.dimen.stroke_thin));
                smallTextSizePx = Math.round(context.getResources().getDimension(R.dimen.text_small));
                tagTextSizePx = Math.round(context.getResources().getDimension(R.dimen.text_tag));
            }

            displayFontNames = Arrays.asList(context.getResources().getStringArray(R.array.font_names_display));
            referenceFontNames = Arrays.asList(context.getResources().getStringArray(R.array.font_names_ref));

            //Text mosaic default style
            if (textStylesEntitled) {
                // Without textStylesEntitled, the in-memory defaults stay in use even when other
                // values are stored.
                defaultTitleStyle = sharedPref.getString("defaultTitleStyle", "0|1|0|5|1|0|0");
                defaultTextStyle = sharedPref.getString("defaultTextStyle", "0|-1|1|5|0|0|0");
                defaultJarrableStyle = sharedPref.getString("defaultJarrableStyle", "0");
            }

            autobackupWorkId = sharedPref.getString("autobackupWorkId", "");
            // A stored driveApiUrl preference replaces the built-in base URL.
            driveApiUrl = sharedPref.getString("driveApiUrl", driveApiUrl);
            autoBackupEnabled = sharedPref.getBoolean("autoBackup", false);
            backupFreqOption = sharedPref.getInt("backupFreqOption", 2);
            deleteOldVersionBackup = sharedPref.getBoolean("deleteOldVersionBackup", false);
            // autoBackupDeferred is cleared before scheduleAutoBackup, so each full load starts
            // from a clean state.
            autoBackupDeferred = false;
            scheduleAutoBackup(context);
            // The snapshot is taken before the step below, so a deferral caused by
            // deleteOldVersionBackup does not show in autoBackupDeferredSnapshot.
            autoBackupDeferredSnapshot = autoBackupDeferred;

            firstBackup = sharedPref.getBoolean("firstBackup", true);

            // Once the first backup is done, an entitled user with deleteOldVersionBackup set gets
            // the auto backup deferred.
            if (backupEntitled && !firstBackup) {
                if (deleteOldVersionBackup) {
                    autoBackupDeferred = true;
                }
            }

            textFormatting = sharedPref.getBoolean("textFormatting", true);
            searchAnywhere = sharedPref.getBoolean("searchAnywhere", false);
            searchIgnoreTildes = sharedPref.getBoolean("searchIgnoreTildes", true);
            searchMediaNames = sharedPref.getBoolean("searchMediaNames", false);

            clonePhotos = sharedPref.getBoolean("clonePhotos", apiAtLeast29);
            cloneVideos = sharedPref.getBoolean("cloneVideos", apiAtLeast29);
            cloneAudio = sharedPref.getBoolean("cloneAudio", apiAtLeast29);
            cloneFiles = sharedPref.getBoolean("cloneFiles", apiAtLeast29);

            // firstImageWarning is forced off on API 29 and later, where
            // warningFirstImageAndroid11 is loaded instead.
            if (apiAtLeast29) {
                warningFirstImageAndroid11 = sharedPref.getBoolean("warningFirstImageAndroid11", true);
                firstImageWarning = false;
            }
            storageRestrictionsWarning = sharedPref.getBoolean("warningStorageRestrictions", false);
            showMediaButtonLabels = sharedPref.getBoolean("showMediaButtonLabels", true);
            bigImages = sharedPref.getBoolean("bigImages", false);
            needsMediaNames = sharedPref.getBoolean("needsMediaNames", false);
            showMediaTabs = sharedPref.getBoolean("showMediaTabs", true);

            showReminderWarning = sharedPref.getBoolean("showReminderWarning", false);
            firstReminderWarning = sharedPref.getBoolean("firstReminderWarning", true);
            useTagSuggestions = sharedPref.getBoolean("useTagSuggestions", true);
            tryAntialiasing = sharedPref.getBoolean("tryAntialiasing", false);
            sharePhotosInMosaic = sharedPref.getBoolean("sharePhotosInMosaic", true);
            mosaicByDefault = sharedPref.getBoolean("mosaicByDefault", true);
            if (mosaicByDefault) mosaicStyleLabel = "b";
            else mosaicStyleLabel = mosaicStyleOffLabel;
            bigTextbox = sharedPref.getBoolean("bigTextbox", false);
            directCameraButton = sharedPref.getBoolean("directCameraButton", apiAtLeast29);
            // Both app lock flags start from the same stored useAppLock value.
            appLockActive = appLockEnabled = sharedPref.getBoolean("useAppLock", false);
            useMetricSystem = sharedPref.getBoolean("useMetricSystem", true);
            defaultPageMargin = sharedPref.getFloat("defaultPageMargin", 2.5F);
            defaultTextReduction = sharedPref.getInt("defaultTextReduction", 60);
            defaultImageReduction = sharedPref.getInt("defaultImageReduction", 90);
            randomFilterCatIds = sharedPref.getString("randomFilterCatIds", "");
            disableAutoscroll = sharedPref.getBoolean("advancedDisableAutoscroll", false);
            extractUiEnabled = sharedPref.getBoolean("advancedExtractUI", false);
            limitEditTextHeight = sharedPref.getBoolean("advancedLimitEditTextHeight", false);
            hideNontext = sharedPref.getBoolean("advancedHideNontext", false);

            useOldBackupSystem = sharedPref.getBoolean("useOldBackupSystem", Build.VERSION.SDK_INT < 23);
            firstFilePermitsExplanation = sharedPref.getBoolean("firstFilePermitsExplanation", true);

            reminderWriteWorkId = sharedPref.getString("reminderWriteWorkId", "");
            reminderNoteWorkId = sharedPref.getString("reminderNoteWorkId", "");
            // Must follow the two work-id reads, because scheduleReminders decides on them.
            scheduleReminders(context);

            showUpdatesGreenWarning = sharedPref.getBoolean("showUpdatesGreenWarning", false);

            SharedPreferences.Editor ed = sharedPref.edit();
            // The launch is counted last, so a load that throws earlier is not counted.
            launchCount = launchCount + 1L;
            ed.putLong("ldata", launchCount);
            ed.apply();
        }
    }

    /**
     * Drops known invalid purchase tokens so the purchases get validated again.
     */
    private static void migrateLegacyPrefs(int lastUpDate, SharedPreferences sharedPref, SharedPreferences.Editor ed) {
        // Each check looks for the listed token strings in a stored value, blanks that value
        // through the shared editor and raises needsValidatePurchases. The blanking is committed
        // only by the caller's apply.
        if (lastUpDate < 76) {
            String gordoProductIdSupport62 = sharedPref.getString("d_ja_support", "");
            if (gordoProductIdSupport62.contains("GPA.1111-2222-3333-44441") ||
                    gordoProductIdSupport62.contains("GPA.1111-2222-3333-44442")) {
                ed.putString("d_ja_support", "");
                needsValidatePurchases = true;
            }
        }
        if (lastUpDate < 79) {
            if (sharedPref.getString("p_ja_backup", "").contains("GPA.1111-2222-3333-44443")) {
                ed.putString("p_ja_backup", "");
                needsValidatePurchases = true;
            }
            if (sharedPref.getString("p_ja_sections", "").contains("GPA.1111-2222-3333-44444")) {
                ed.putString("p_ja_sections", "");
                needsValidatePurchases = true;
            }
        }
    }

    /**
     * Clears ownedProducts and every entitlement, then blanks the stored string of each id in
     * productIds that has one. Installs from before 20180420 keep private notes.
     */
    public static void resetPurchases(Context context) {

        resetOwnedList();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        for (String productId : productIds) {
            if (!settings.getString(productId, "").isEmpty()) {
                editor.putString(productId, "");
            }
        }

        if (installationDate < 20180420) {
            ownedProducts.add("p_ja_private");
            privateEntitled = true;
        }

        editor.apply();
    }

    /**
     * Turns off every entitlement and bundle flag except privateEntitled, which follows
     * installationDate; installationDate must be loaded because it is unboxed here. ownedProducts
     * is left as it is.
     */
    public static void clearEntitlementFlags() {
        mmediaEntitled = false;
        privateEntitled = installationDate < 20180420;
        searchEntitled = false;
        backupEntitled = false;
        pack1Owned = false;
        supportOwned = false;
        shareEntitled = false;
        colorsEntitled = false;
        sectionsEntitled = false;
        pack2Owned = false;
        onlinePicturesEntitled = false;
        mosaicsEntitled = false;
        pack3Owned = false;
        textStylesEntitled = false;
        mediaFilesEntitled = false;
        pack4Owned = false;
        printPdfEntitled = false;
        applockEntitled = false;
        calendarGalleryEntitled = false;
        pack5Owned = false;
    }

    /**
     * Re-reads the default styles when text styles are entitled and enforces the app lock
     * entitlement: without it, the lock is switched off and stored as off.
     */
    public static void refreshAppLock(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (textStylesEntitled) {
            defaultTitleStyle = settings.getString("defaultTitleStyle", "0|1|0|5|1|0|0");
            defaultTextStyle = settings.getString("defaultTextStyle", "0|-1|1|5|0|0|0");
            defaultJarrableStyle = settings.getString("defaultJarrableStyle", "0");
        }

        if (applockEntitled) {
            appLockEnabled = settings.getBoolean("useAppLock", false);
        } else {
            appLockActive = appLockEnabled = false;
            SharedPreferences.Editor ed = settings.edit();
            ed.putBoolean("useAppLock", false);
            ed.apply();
        }
        // appLockActive always ends equal to appLockEnabled.
        appLockActive = appLockEnabled;
    }

    /**
     * Joins the enabled media filters with OR into one SQL condition on imgPath and mediaType.
     * With no flags set the result is an empty string, and because it has no outer parentheses,
     * callers that combine it with AND need to wrap it.
     */
    public static String buildMediaFilterClause() {
        String conditions = "";
        if (filterUnattached) {
            conditions += "(imgPath IS NULL OR imgPath = \"\")";
        }
        if (filterMedia0) {
            if (!conditions.isEmpty()) {
                conditions += " OR ";
            }
            // Attached media with a null mediaType count here, as do types containing 0 or 3.
            conditions += "((imgPath IS NOT NULL AND imgPath != \"\" AND mediaType IS NULL) OR mediaType LIKE \"%0%\" OR mediaType LIKE \"%3%\")";
        }
        if (filterMedia1) {
            if (!conditions.isEmpty()) {
                conditions += " OR ";
            }
            // Matches 1 as the whole value or as the first or last pipe-separated item, or the
            // text 11 anywhere.
            conditions += "(mediaType = 1 OR mediaType LIKE \"%|1\" OR mediaType LIKE \"1|%\" OR mediaType LIKE \"%11%\")";
        }
        if (filterMedia2) {
            if (!conditions.isEmpty()) {
                conditions += " OR ";
            }
            conditions += "(mediaType LIKE \"%2%\")";
        }
        if (filterMedia45) {
            if (!conditions.isEmpty()) {
                conditions += " OR ";
            }
            conditions += "(mediaType LIKE \"%4%\" OR mediaType LIKE \"%5%\")";
        }
        return conditions;
    }

    /**
     * With sortingDir 111 this gives (date || position) ASC, a._id ASC.
     */
    public static String getSortClause() {
        return buildSortClause(getSortDirection(), true);
    }

    /**
     * Also true for feature ids granted through a bundle, since those are added to ownedProducts
     * too.
     */
    public static boolean isProductOwned(String productId) {
        return ownedProducts.contains(productId);
    }

    public static void resetMediaFilters() {
        filterUnattached = false;
        filterMedia0 = false;
        filterMedia1 = false;
        filterMedia2 = false;
        filterMedia45 = false;
    }

    public static boolean isAtLeastTen(int value) {
        return value >= 10;
    }

    /**
     * Replaces the owned list with a new empty one, so a list obtained earlier from
     * getOwnedProducts no longer receives updates.
     */
    public static void resetOwnedList() {
        ownedProducts = new ArrayList<>();
        clearEntitlementFlags();
    }

    /**
     * Case-insensitive match against a fixed list of eight brand names; any other name gives
     * false.
     */
    private static boolean isAggressiveBatteryBrand(String name) {
        boolean aggressiveBattery = true;
        switch (name.toLowerCase()) {
            case "oppo":
            case "xiaomi":
            case "huawei":
            case "vivo":
            case "redmi":
            case "samsung":
            case "oneplus":
            case "meizu":
                break;
            default:
                aggressiveBattery = false;
                break;
        }
        return aggressiveBattery;
    }

    /**
     * True when the manufacturer, model or product name is on that list.
     */
    private static boolean isAggressiveBatteryDevice() {
        return isAggressiveBatteryBrand(Build.MANUFACTURER) || isAggressiveBatteryBrand(Build.MODEL)
                || isAggressiveBatteryBrand(Build.PRODUCT);
    }

    /**
     * Maps a setting code into the custom range that setIntSetting and getIntSetting store and
     * read, so 5 becomes 1005.
     */
    public static int toCustomKey(int setting) {
        return setting + 1000;
    }

    /**
     * Returns the cached labels for the range and the current sort direction, building them on
     * first use; every range other than 105 shares the month caches.
     */
    public static String[] getTimespanLabels(Context context, int timespanRange) {
        String[] timespanLabels;
        if (timespanRange == 105) {
            if (sortingDir == 111) {
                if (cachedYearLabelsAsc == null) {
                    cachedYearLabelsAsc = buildTimespanLabels(context, timespanRange);
                }
                timespanLabels = cachedYearLabelsAsc;
            } else {
                if (cachedYearLabelsDesc == null) {
                    cachedYearLabelsDesc = buildTimespanLabels(context, timespanRange);
                }
                timespanLabels = cachedYearLabelsDesc;
            }
        } else {
            if (sortingDir == 111) {
                if (cachedMonthLabelsAsc == null) {
                    cachedMonthLabelsAsc = buildTimespanLabels(context, timespanRange);
                }
                timespanLabels = cachedMonthLabelsAsc;
            } else {
                if (cachedMonthLabelsDesc == null) {
                    cachedMonthLabelsDesc = buildTimespanLabels(context, timespanRange);
                }
                timespanLabels = cachedMonthLabelsDesc;
            }
        }
        return timespanLabels;
    }

    /**
     * Recounts the notes and updates isEmptyJar through setEmptyJar. When settings were not loaded
     * yet, it loads them and then restores the fresh count's result, since loadSettings reads the
     * stored flag instead.
     */
    public static boolean isEmptyJar(Context context) {
        NotesDatabase db = NotesDatabase.getInstance(context);
        boolean emptyJar = db.countNotes(false) == 0L;
        setEmptyJar(context, emptyJar);
        if (timespan == null) {
            loadSettings(context);
            isEmptyJar = emptyJar;
        }

        // Needs oldestDate to be set, which loadSettings does.
        hasRecords = oldestDate <= DateTextHelper.getMonthsAgoKey(1);
        oldestWithinYear = db.getTotalCount(true) > 0L;

        return isEmptyJar;
    }

    /**
     * From API 29 on this always returns true without checking.
     */
    public static boolean hasWriteStoragePermission(Context context) {
        return apiAtLeast29 || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
    }

    /**
     * Below API 29 the read permission follows the write permission check.
     */
    public static boolean hasReadStoragePermission(Context context) {
        return apiAtLeast29 ? ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                : hasWriteStoragePermission(context);
    }

    /**
     * Applies the locale to the app resources and to the JVM default Locale. With hardReset, the
     * localized arrays and the date names are reloaded.
     */
    public static void setLanguage(Context context, String localeStr, boolean hardReset) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        Locale myLocale = new Locale(localeStr);
        conf.locale = myLocale;
        Locale.setDefault(myLocale);
        resources.updateConfiguration(conf, dm);

        if (hardReset) {
            loadResourceArrays(context);
        }
    }

    /**
     * Also re-initialises date formats and day and month names, so it belongs after any locale
     * change.
     */
    public static void loadResourceArrays(Context context) {
        //Load lang resources for names
        Resources resources = context.getResources();
        orderByLabels = resources.getStringArray(R.array.order_by_query);
        backupFreqLabels = resources.getStringArray(R.array.backup_freq_labels);

        DateTextHelper.initFormats();
        DateTextHelper.initDayAndMonthNames(true);
    }

    /**
     * Only moves oldestDate earlier, for example from 20200101 to 20191201 but never back. A
     * change clears the timespan label caches, because the number of labels depends on this date.
     */
    public static void updateOldestDate(int pKeyCompare) {
        if (oldestDate == null || pKeyCompare < oldestDate) {
            oldestDate = pKeyCompare;
            cachedMonthLabelsAsc = null;
            cachedMonthLabelsDesc = null;
            cachedYearLabelsAsc = null;
            cachedYearLabelsDesc = null;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<String> getOwnedProducts() {
        return ownedProducts;
    }

    public static String getSortDirection() {
        return sortingDir == 111 ? "ASC" : "DESC";
    }

    /**
     * With the private filter off, private notes are hidden with private = 0. With it on, an empty
     * string means no privacy condition, and privateOnly gives private = 1.
     */
    public static String getPrivacyFilterClause() {
        String privacyFilterClause = "private = 0";
        if (privateFilterEnabled) {
            privacyFilterClause = "";
            if (privateOnly) {
                privacyFilterClause = "private = 1";
            }
        }
        return privacyFilterClause;
    }

    public static String getOrderByQuery() {
        return orderByLabels != null ? orderByLabels[orderTagsBy] : "";
    }

    /**
     * The Integer and Long fields are unboxed here, so loadSettings must have run first; for an
     * empty jar only the flag is stored.
     */
    public static void saveSettings(Context context) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();

        //Only save layout values if the jar has entries
        ed.putBoolean("isEmptyJar", isEmptyJar);
        if (!isEmptyJar) {
            ed.putInt("timespan", timespan);
            ed.putInt("sortingDir", sortingDir);
            ed.putLong("milisFrom", milisFrom);
            ed.putLong("milisTo", milisTo);
            ed.putInt("oldestDate", oldestDate);
            ed.putInt("homePage", homePage);
        }

        ed.apply();
    }

    /**
     * Each code updates its field and preference, apart from the exceptions noted on the cases
     * below.
     */
    public static void setBooleanSetting(Context context, int setting, boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed;
        ed = settings.edit();
        switch (setting) {
            case 11:
                keepCopyShots = value;
                ed.putBoolean("keepCopyShots", value);
                break;
            case 12:
                saveThumbs = value;
                ed.putBoolean("saveThumbs", value);
                break;
            case 13:
                autoBackupEnabled = value;
                ed.putBoolean("autoBackup", value);
                break;
            // Codes 14 and 15 only write preferences; scheduleAutoBackup reads autoBackupDbOk on
            // its next run.
            case 14:
                ed.putBoolean("autoBackupSpOk", value);
                break;
            case 15:
                ed.putBoolean("autoBackupDbOk", value);
                break;
            case 16:
                firstBackup = value;
                ed.putBoolean("firstBackup", value);
                break;
            // Stores needsValidatePurchases without changing the field, so it takes effect at the
            // next loadSettings.
            case 20:
                ed.putBoolean("needsValidatePurchases", value);
                break;
            case 21:
                disableAutoscroll = value;
                ed.putBoolean("advancedDisableAutoscroll", value);
                break;
            case 22:
                limitEditTextHeight = value;
                ed.putBoolean("advancedLimitEditTextHeight", value);
                break;
            case 23:
                extractUiEnabled = value;
                ed.putBoolean("advancedExtractUI", value);
                break;
            case 24:
                hideNontext = value;
                ed.putBoolean("advancedHideNontext", value);
                break;
            case 26:
                shareTags = value;
                ed.putBoolean("shareTags", value);
                break;
            case 27:
                shareWatermark = value;
                ed.putBoolean("shareWatermark", value);
                break;
            case 29:
                gridLayout = value;
                ed.putBoolean("gridLayout", value);
                break;
            case 30:
                needsPremiumVerification = value;
                ed.putBoolean("verifyPremium", value);
                break;
            // Codes 31, 40, 43, 61 and 64 ignore value and always store false.
            case 31: {
                showWelcome = false;
                ed.putBoolean("showWelcome", false);
                break;
            }
            case 32: {
                textFormatting = value;
                ed.putBoolean("textFormatting", value);
                break;
            }
            case 33: {
                searchAnywhere = value;
                ed.putBoolean("searchAnywhere", value);
                break;
            }
            case 34: {
                showDamapioWarning = value;
                ed.putBoolean("showDamapioWarning", value);
                break;
            }
            case 37: {
                wifiOnlyBackup = value;
                ed.putBoolean("wifiOnlyBackup", value);
                break;
            }
            case 39: {
                deleteOldVersionBackup = value;
                ed.putBoolean("deleteOldVersionBackup", value);
                break;
            }
            case 40: {
                firstImageWarning = false;
                ed.putBoolean("warningFirstImage", false);
                break;
            }
            case 41: {
                searchIgnoreTildes = value;
                ed.putBoolean("searchIgnoreTildes", value);
                break;
            }
            case 42: {
                showMediaButtonLabels = value;
                ed.putBoolean("showMediaButtonLabels", value);
                break;
            }
            case 43: {
                firstFilePermitsExplanation = false;
                ed.putBoolean("firstFilePermitsExplanation", false);
                break;
            }
            case 45: {
                bigImages = value;
                ed.putBoolean("bigImages", value);
                break;
            }
            case 46: {
                showUpdatesGreenWarning = value;
                ed.putBoolean("showUpdatesGreenWarning", value);
                break;
            }
            case 54: {
                warningFirstImageAndroid11 = value;
                ed.putBoolean("warningFirstImageAndroid11", value);
                break;
            }
            case 55: {
                clonePhotos = value;
                ed.putBoolean("clonePhotos", value);
                break;
            }
            case 56: {
                cloneVideos = value;
                ed.putBoolean("cloneVideos", value);
                break;
            }
            case 57: {
                cloneAudio = value;
                ed.putBoolean("cloneAudio", value);
                break;
            }
            case 58: {
                cloneFiles = value;
                ed.putBoolean("cloneFiles", value);
                break;
            }
            case 59: {
                showMediaTabs = value;
                ed.putBoolean("showMediaTabs", value);
                break;
            }
            case 60: {
                searchMediaNames = value;
                ed.putBoolean("searchMediaNames", value);
                break;
            }
            case 61: {
                firstReminderWarning = false;
                ed.putBoolean("firstReminderWarning", false);
                break;
            }
            case 62: {
                useTagSuggestions = value;
                ed.putBoolean("useTagSuggestions", value);
                break;
            }
            case 63: {
                tryAntialiasing = value;
                ed.putBoolean("tryAntialiasing", value);
                break;
            }
            case 64: {
                storageRestrictionsWarning = false;
                ed.putBoolean("warningStorageRestrictions", false);
                break;
            }
            case 65: {
                useOldBackupSystem = value;
                ed.putBoolean("useOldBackupSystem", value);
                break;
            }
            case 66: {
                sharePhotosInMosaic = value;
                ed.putBoolean("sharePhotosInMosaic", value);
                break;
            }
            // Keeps mosaicStyleLabel in step with the flag, as loadSettings does.
            case 67: {
                mosaicByDefault = value;
                if (mosaicByDefault) mosaicStyleLabel = "b";
                else mosaicStyleLabel = mosaicStyleOffLabel;
                ed.putBoolean("mosaicByDefault", mosaicByDefault);
                break;
            }
            case 68: {
                bigTextbox = value;
                ed.putBoolean("bigTextbox", value);
                break;
            }
            case 69: {
                directCameraButton = value;
                ed.putBoolean("directCameraButton", value);
                break;
            }
            // Only appLockEnabled changes; appLockActive follows at the next refreshAppLock.
            case 70: {
                appLockEnabled = value;
                ed.putBoolean("useAppLock", value);
                break;
            }
        }
        ed.apply();
    }

    /************** COLOR SCHEMES ***************/

    public static void updateDarkTheme(Context context) {
        // Dark when colorScheme is AppCompatDelegate.MODE_NIGHT_YES, or when it equals
        // systemNightMode and the current configuration reports night mode; any other scheme
        // counts as light.
        boolean changedDarkForLight;
        boolean prevDark = darkThemeActive;
        boolean appDark = colorScheme == AppCompatDelegate.MODE_NIGHT_YES;
        boolean isDarkNow = appDark || (colorScheme == systemNightMode
                && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        darkThemeActive = isDarkNow;
        changedDarkForLight = prevDark != isDarkNow;

        // Custom colors are reset only on an actual switch between light and dark.
        if (changedDarkForLight) {
            ColorPalette.resetCustomColors();
        }
    }

    /*************************STRING BUILDER *************************/

    private static String[] buildTimespanLabels(Context context, int timespanRange) {
        //Load previous months or years
        List<String> labelsStringEnd = new ArrayList<>();
        // Builds the "ago" labels for the month or year range, stopping before loopEnd or at the
        // first step that reaches past the oldest note.
        int loopInit, loopEnd, elapsedStep;
        int pluralsId;
        if (timespanRange == 105) {
            pluralsId = R.plurals.year;
            elapsedStep = 12;
            loopEnd = 11;
            // Ascending order starts with the this-month or this-year label and then the ago
            // labels from 2; descending order starts the ago labels at 1.
            if (sortingDir == 111) {
                loopInit = 2;
                labelsStringEnd.add(context.getString(R.string.timespan_year));
            } else {
                loopInit = 1;
            }
        } else {
            pluralsId = R.plurals.month;
            elapsedStep = 1;
            loopEnd = 12;
            if (sortingDir == 111) {
                loopInit = 2;
                labelsStringEnd.add(context.getString(R.string.timespan_month));
            } else {
                loopInit = 1;
            }
        }

        Resources resources = context.getResources();
        String[] numbers = resources.getStringArray(R.array.numbers);
        // Take months descending with an oldest note about three and a half months old: steps 1, 2
        // and 3 qualify and step 4 stops, giving three labels. Years step by 12 months, so at most
        // ten year labels come out.
        while (loopInit < loopEnd && oldestDate <= DateTextHelper.getMonthsAgoKey(loopInit * elapsedStep)) {
            // numbers supplies the spelled-out count at loopInit - 1, so R.array.numbers must hold
            // at least 11 items for the month range.
            labelsStringEnd.add(context.getString(R.string.timespan_ago, resources.getQuantityString(pluralsId, loopInit, numbers[loopInit - 1])));
            loopInit++;
        }

        String[] timespanLabels = new String[labelsStringEnd.size()];
        for (int labelId = 0; labelId < labelsStringEnd.size(); labelId++) {
            timespanLabels[labelId] = labelsStringEnd.get(labelId);
        }
        return timespanLabels;
    }

    /**
     * Sorts by the text concatenation of date and position, then by _id in the same direction.
     * fieldStringified adds the a. table alias, so (DESC, true) gives (date || position) DESC,
     * a._id DESC.
     */
    public static String buildSortClause(String sortDirection, boolean fieldStringified) {
        return "(date || position) " + sortDirection + ", " + (fieldStringified ? "a." : "") + "_id " + sortDirection;
    }
}
