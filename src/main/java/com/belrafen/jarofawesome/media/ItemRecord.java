package com.belrafen.jarofawesome.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryRegistry;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ItemRecord {

    /**
     * Cursor column 0; setPosition and getPosition read and write it under the name position.
     */
    private int rowId;

    /**
     * Main category; getCategoryName and getCategoryId read it without a null check, so they need
     * it set.
     */
    private ColorItem category = null;
    private String pathString;
    private String title;
    private boolean flagged;
    private boolean enabled;
    /**
     * Numeric type; buildFileName puts it at the front of the name and getTypeLabel passes it to
     * DateTextHelper.formatFullDate.
     */
    private int type;

    private String identifier;
    private String code = "00";
    private String settings = "";
    private String payload;
    private String description = "";
    private List<String> pathList = new ArrayList<>();
    private List<String> urlList = new ArrayList<>();
    private List<PaletteItem> segments = new ArrayList<>();
    private String primaryLabel;
    /**
     * First id parsed from the ids column across all segments, or -1 when none was parsed;
     * isMediaType and getDisplayName test it.
     */
    private int primaryIndex = -1;
    private int pathCount;
    private String displayName = "";
    private String firstRawTitle = "";
    /**
     * Category ids in the form "|3|7|", with leading, separating and trailing pipes.
     * getCategoryIds and getCategoryNames strip the first and last character before splitting, so
     * both depend on this form.
     */
    private String categoryIdString = null;
    private int categoryCount = 1;
    private List<Integer> categoryIds = new ArrayList<>();
    private List<ColorItem> categories = null;
    private List<String> categoryNames = new ArrayList<>();
    /**
     * Set from the ids column text; when true, isCacheable returns false.
     */
    private boolean specialMode = false;

    private SparseArray<List<String>> sourceUrls = new SparseArray<>();
    private SparseArray<List<Integer>> sourceIds = new SparseArray<>();
    private SparseArray<List<String>> placeholderLists = new SparseArray<>();
    private SparseArray<String> labels = new SparseArray<>();
    private SparseArray<String> rawTitles = new SparseArray<>();
    private SparseArray<String> extras = new SparseArray<>();

    /**
     * Id list of the first segment; it is the same list object as sourceIds key 0 when set by the
     * constructor or setSourceIds.
     */
    private List<Integer> ids = new ArrayList<>();
    /**
     * Number of segments the record spans, the largest count seen among titles, urls and arrays
     * passed to setters; the default label and extra loops fill the keys below it.
     */
    private int maxIndex = 0;
    /**
     * Segments in the url column, counting a leading or trailing separator as one extra segment
     * each.
     */
    private int segmentCount;
    /**
     * Total urls across all segments after parseSources; setSourceUrls sets it to the size of a
     * single list instead.
     */
    private int sourceCount = 0;
    private List<String> sourceList = new ArrayList<>();

    /**
     * Builds a new record from a category list: the first item becomes the main category and the
     * ids are joined as "|3|7|" for ids 3 and 7. With a null or empty list, category and
     * categoryIdString stay null and categoryCount keeps its default of 1.
     */
    public ItemRecord(String identifier, List<ColorItem> categories, int type) {
        this.identifier = identifier;

        if (categories != null && categories.size() > 0) {
            this.category = categories.get(0);
            this.categories = categories;

            StringBuilder categoryIdString = new StringBuilder("|");

            for (ColorItem item : categories) {
                int id = item.getId();

                categoryIdString.append(id).append("|");

                this.categoryIds.add(id);
            }

            this.categoryIdString = categoryIdString.toString();

            this.categoryCount = categories.size();
        }

        this.type = type;
    }

    /**
     * Reads columns 0 to 15 in a fixed order. The title step runs first because it seeds maxIndex
     * for the later default loops. parseSources must run before the ids, labels and payload steps,
     * since those read urlList, sourceCount and sourceUrls.
     */
    public ItemRecord(Cursor cursor) {
        this.rowId = cursor.getInt(0);

        this.category = CategoryRegistry.getCategoryById(cursor.getInt(1));

        this.categoryIdString = cursor.getString(2);

        categoryCount = categoryIdString.split("\\|").length;

        // Column 1 did not resolve: each non-empty id in the pipe text is tried in order and the
        // first one the registry knows is kept, then id 1 is the fallback.
        if (category == null) {
            if (categoryIdString != null && !categoryIdString.isEmpty()) {
                String[] categories = categoryIdString.split("\\|");

                for (String categoryIdStr : categories)
                    if (!categoryIdStr.isEmpty()) {
                        this.category = CategoryRegistry.getCategoryById(Integer.parseInt(categoryIdStr));

                        if (this.category != null)
                            break;
                    }
            }

            if (category == null) {
                category = CategoryRegistry.getCategoryById(1);
            }
        }

        this.identifier = cursor.getString(3);
        this.type = cursor.getInt(4);

        // Column 5 is kept as pathString and split lazily by getPathList; the url column read
        // further down is a different value, even though its local has the same name.
        this.pathString = cursor.getString(5);

        //extract title and description
        this.title = cursor.getString(6);

        if (this.title == null) {
            this.title = "";
        }

        // The description keeps the full text, with one leading and one trailing separator removed
        // and each inner separator turned into a newline.
        this.description = title;

        if (title.contains("\u21a9")) {
            List<String> footnoteTitles = DateTextHelper.splitByDelimiter(title, "\u21a9");

            maxIndex = footnoteTitles.size();

            if (description.startsWith("\u21a9")) {
                description = description.substring(1);
            }

            if (description.endsWith("\u21a9")) {
                description = description.substring(0, description.length() - 1);
            }

            description = description.replace("\u21a9", "\n");

            // Reset so the loop keeps the first piece as the title.
            title = null;

            for (int i = 0; i < footnoteTitles.size(); i++) {
                rawTitles.put(i, footnoteTitles.get(i));

                if (title == null) {
                    title = footnoteTitles.get(i);
                }
            }
        } else {
            rawTitles.put(0, title);
            maxIndex = 1;
        }

        // Booleans are stored as integers; only 1 counts as true.
        this.flagged = cursor.getInt(7) == 1;

        //extract source urls
        String pathString = cursor.getString(8);

        if (pathString != null && !pathString.isEmpty()) {
            parseSources(pathString);
        }

        this.enabled = cursor.getInt(9) == 1;

        String idsString = cursor.getString(10);

        if (idsString != null && !idsString.isEmpty()) {
            // These are substring tests on the raw text. The characters 2, 4 or 5, or the text 11
            // anywhere, or 1 as a whole pipe-delimited token, set specialMode. A value such as 12
            // also matches through its 2.
            specialMode = idsString.contains(String.valueOf(2)) || idsString.contains(String.valueOf(4)) || idsString.contains(String.valueOf(5)) || idsString.contains(String.valueOf(11)) || idsString.startsWith("1|") || idsString.endsWith("|1")  || idsString.contains("|1|");

            List<String> list = DateTextHelper.splitByDelimiter(idsString, "\u21a9");

            // Cleared so the first segment's list becomes ids; it is set back to an empty list if
            // no segment is parsed.
            ids = null;

            for (int i = 0; i < list.size(); i++) {
                String[] splitIds = list.get(i).split("\\|");

                List<Integer> newList = new ArrayList<>(splitIds.length);

                for (String str : splitIds) {
                    if (str != null && !str.isEmpty()) {
                        newList.add(Integer.parseInt(str));

                        // primaryIndex takes the first id of the whole column, not the first of
                        // each segment.
                        if (-1 == primaryIndex) {
                            primaryIndex = Integer.parseInt(str);
                        }
                    }
                }

                sourceIds.put(i, newList);

                if (ids == null) {
                    ids = newList;
                }
            }

            if (ids == null) {
                ids = new ArrayList<>();
            }
        } else if (hasSources()) {
            ids = new ArrayList<>(urlList.size());

            for (int i = 0; i < urlList.size(); i++) {
                ids.add(0);
            }

            sourceIds.put(0, ids);
        }

        this.code = cursor.getString(11);

        String labelsString = cursor.getString(12);

        // No labels column: every segment below maxIndex gets the default label, which is also the
        // primary label.
        if (labelsString == null) {
            for (int i = 0; i < maxIndex; i++) {
                this.labels.put(i, AppSettings.mosaicStyleLabel);
            }

            primaryLabel = AppSettings.mosaicStyleLabel;

        } else if (labelsString.contains("\u21a9")) {
            List<String> split = DateTextHelper.splitByDelimiter(labelsString, "\u21a9");

            for (int i = 0; i < split.size(); i++) {
                this.labels.put(i, split.get(i));

                // The primary label comes from the first segment that has urls. If no such segment
                // exists, it stays null.
                if (primaryLabel == null && this.sourceUrls.get(i) != null && !this.sourceUrls.get(i).isEmpty()) {
                    this.primaryLabel = split.get(i);
                }
            }
        } else {
            // A single label with no separator applies to segment 0 and also becomes the primary
            // label, whether or not segment 0 has urls.
            this.labels.put(0, labelsString);

            this.primaryLabel = labelsString;
        }

        this.settings = cursor.getString(13);

        // Settings are pipe-separated. With fewer than four fields the fixed tail |5|1|0|0 is
        // appended, so a|b becomes a|b|5|1|0|0. An empty or null column takes the default title
        // style.
        if (settings != null && !settings.isEmpty()) {
            String[] termsList = settings.split("\\|");

            if (termsList.length < 4) {
                settings += "|5|1|0|0";
            }
        } else {
            this.settings = AppSettings.defaultTitleStyle;
        }

        String extrasString = cursor.getString(14);

        if (extrasString != null && !extrasString.isEmpty()) {
            List<String> extrasSplit = DateTextHelper.splitByDelimiter(extrasString, "\u21a9");

            // Reset so the first extras piece is kept as firstRawTitle.
            firstRawTitle = null;

            for (int i = 0; i < extrasSplit.size(); i++) {
                this.extras.put(i, extrasSplit.get(i));

                if (firstRawTitle == null) {
                    firstRawTitle = extrasSplit.get(i);
                }
            }
        } else {
            // No extras column: firstRawTitle and every segment below maxIndex take the default
            // text style.
            this.firstRawTitle = AppSettings.defaultTextStyle;

            for (int i = 0; i < maxIndex; i++) {
                this.extras.put(i, AppSettings.defaultTextStyle);
            }
        }

        this.payload = cursor.getString(15);

        // payload is made non-null here, which hasPayload relies on.
        if (payload == null) {
            payload = "";
        }

        parsePlaceholders(payload);
    }

    /**
     * Splits the payload into one name list per segment, matched by position to the url lists. The
     * first entry of the first non-empty segment becomes displayName if none is set yet, and the
     * first non-empty list becomes sourceList.
     */
    private void parsePlaceholders(String placeholdersString) {
        if (placeholdersString != null && !placeholdersString.isEmpty()) {
            List<String> placeholdersSplit1 = DateTextHelper.splitByDelimiter(placeholdersString, "\u21a9");

            // Cleared so the first parsed list is kept; it stays null if every piece is empty.
            sourceList = null;

            for (int i = 0; i < placeholdersSplit1.size(); i++) {
                String placeholdersString2 = placeholdersSplit1.get(i);

                if (placeholdersString2 != null && !placeholdersString2.isEmpty()) {
                    String[] placeholdersSplit2 = placeholdersString2.split("\\|");

                    List<String> list = new ArrayList<>(placeholdersSplit2.length);

                    list.addAll(Arrays.asList(placeholdersSplit2));

                    placeholderLists.put(i, list);

                    if ((displayName == null || displayName.isEmpty()) && placeholdersSplit2.length > 0) {
                        this.displayName = placeholdersSplit2[0];
                    }

                    if (sourceList == null) {
                        sourceList = list;
                    }
                }
            }

            if (displayName == null) {
                displayName = "";
            }
        } else if (hasSources()) {
            for (int i = 0; i < maxIndex; i++) {
                List<String> sources = this.sourceUrls.get(i);

                List<String> list = new ArrayList<>();

                if (sources != null) {
                    for (int j = 0; j < sources.size(); j++) {
                        list.add("");
                    }
                }

                placeholderLists.put(i, list);
            }
        }
    }

    /**
     * Builds the names once and caches them; a non-empty list is returned unchanged on later
     * calls.
     */
    private List<String> getCategoryNames() {
        if (categoryNames == null) {
            categoryNames = new ArrayList<>();
        }

        if (categoryNames.isEmpty()) {
            // Expects the "|a|b|" form from the constructor. The leading and trailing pipes are
            // stripped before splitting. A null categoryIdString is read as empty.
            if (categoryCount > 0 && getCategoryIdString().length() > 2) {
                // For "|3|7|" the inner text 3|7 gives the keys 3 and 7, and each is looked up in
                // the registry in its string form.
                String[] categoriesSplit = categoryIdString.substring(1, categoryIdString.length() - 1).split("\\|");

                for (String categoryIdStr : categoriesSplit) {
                    String categoryName = CategoryRegistry.getCategoryNameForKey(categoryIdStr);

                    categoryNames.add(categoryName);
                }
            } else {
                // Without usable ids, the name comes from the main category. If that is missing,
                // it is filled with id 1, or with an Error item when id 1 does not resolve either.
                if (category == null) {
                    category = CategoryRegistry.getCategoryById(1);

                    if (category == null) {
                        category = new ColorItem("Error", 0 , 7);
                    }
                }

                categoryNames.add(category.getText());
            }
        }

        return categoryNames;
    }

    public String joinSourceIds() {
        StringBuilder fullString = new StringBuilder();

        for (int i = 0; i < sourceIds.size(); i++) {
            List<Integer> localIntegers = sourceIds.get(i);

            if (i > 0) {
                fullString.append("\u21a9");
            }

            for (int j = 0; j < localIntegers.size(); j++) {
                if (j > 0) {
                    fullString.append("|");
                }

                fullString.append(localIntegers.get(j));
            }
        }

        return fullString.toString();
    }

    public List<Integer> getIds() {
        return ids;
    }

    /**
     * Writes one label per url segment; a segment with no stored label gets the default label.
     */
    public String joinLabels() {
        StringBuilder fullString = new StringBuilder();

        for (int i = 0; i < sourceUrls.size(); i++) {
            if (i > 0) {
                fullString.append("\u21a9");
            }

            fullString.append(getLabel(i));
        }

        return fullString.toString();
    }

    /**
     * Puts the identifier and a newline first only when the identifier is non-empty.
     */
    public String getDisplayText() {
        return (hasIdentifier() ? identifier + "\n" : "") + getDescription();
    }

    public String getTitle() {
        return title;
    }

    public int getUrlCount() {
        return urlList != null ? urlList.size() : 0;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public String getCode() {
        return code;
    }

    public int getEnabledFlag() {
        return isEnabled() ? 1 : 0;
    }

    /**
     * Counts urls in segment 0 only, and gives 0 when that segment is absent.
     */
    public int getFirstSourceSize() {
        List<String> list = sourceUrls.get(0);

        return list != null ? list.size() : 0;
    }

    public SparseArray<List<String>> getPlaceholderLists() {
        return placeholderLists;
    }

    public SparseArray<List<String>> getSourceUrls() {
        return sourceUrls;
    }

    public SparseArray<List<Integer>> getSourceIds() {
        return sourceIds;
    }

    public SparseArray<String> getLabels() {
        return labels;
    }

    public SparseArray<String> getExtras() {
        return extras;
    }

    public SparseArray<String> getRawTitles() {
        return rawTitles;
    }

    /**
     * Collects content uris from every segment, leaving out those under the external media store
     * or the downloads provider. File paths and other schemes are left out too.
     */
    public List<String> getContentUris() {
        List<String> newPaths = new ArrayList<>();

        for (int i = 0; i < sourceUrls.size(); i++) {
            for (String u : sourceUrls.get(sourceUrls.keyAt(i))) {
                if (u.startsWith("content://") && !u.startsWith("content://media/external") && !u.startsWith("content://com.android.providers.downloads")) {
                    newPaths.add(u);
                }
            }
        }

        return newPaths;
    }

    /**
     * Built once, while the list is empty: one PaletteItem for each pair of path and category id,
     * with paths as the outer loop. Paths x and y with ids 3 and 7 give x3, x7, y3, y7, each with
     * -1 as the third value. Items added earlier through addSegment stop this build.
     */
    public List<PaletteItem> getPaletteItems() {
        if (segments.isEmpty() && !getPathList().isEmpty()) {
            for (String s : pathList) {
                for (int c : getCategoryIds()) {
                    segments.add(new PaletteItem(s, c, -1));
                }
            }
        }

        return segments;
    }

    /**
     * Splits pathString once after dropping its first and last character, so "|x|y|" gives x and
     * y. The list comes from Arrays.asList and so has a fixed size.
     */
    public List<String> getPathList() {
        if (pathList.isEmpty() && (pathString != null && !pathString.isEmpty())) {
            pathList = Arrays.asList(pathString.substring(1, pathString.length() - 1).split("\\|"));
        }

        return pathList;
    }

    public String joinRawTitles() {
        StringBuilder fullTitle = new StringBuilder(rawTitles.get(0));

        for (int i = 1; i < rawTitles.size(); i++) {
            fullTitle.append("\u21a9");

            fullTitle.append(rawTitles.get(i).trim());
        }

        return fullTitle.toString();
    }

    /**
     * Writes one extra for each stored key; a missing index gives an empty string.
     */
    public String joinExtras() {
        StringBuilder fullString = new StringBuilder();

        for (int i = 0; i < extras.size(); i++) {
            if (i > 0) {
                fullString.append("\u21a9");
            }

            fullString.append(getExtra(i));
        }

        return fullString.toString();
    }

    public void addSegment(PaletteItem paletteItem) {
        segments.add(paletteItem);
    }

    public String getKey() {
        return identifier;
    }

    public String getSettings() {
        return settings;
    }

    public boolean hasSources() {
        return sourceCount > 0;
    }

    /**
     * True when the first url list has more than one url and the primary label equals the off
     * label.
     */
    public boolean hasMultiCategoryTag() {
        return getRowSize() > 1 && getPrimaryLabel() != null && getPrimaryLabel().equals(AppSettings.mosaicStyleOffLabel);
    }

    public boolean hasPayload() {
        return !payload.isEmpty();
    }

    public void setPathString(String pathString) {
        this.pathString = pathString;
    }

    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    /**
     * Builds the "|a|b|" form from categories if it was never set, and returns an empty string
     * rather than null.
     */
    public String getCategoryIdString() {
        if (categoryIdString == null) {
            if (categories != null && categories.size() > 0) {
                StringBuilder categoryIdString = new StringBuilder("|");

                for (ColorItem item : categories) {
                    int id = item.getId();

                    categoryIdString.append(id).append("|");
                }

                this.categoryIdString = categoryIdString.toString();
            }
        }

        if (categoryIdString == null) {
            categoryIdString = "";
        }

        return categoryIdString;
    }

    public boolean hasIdentifier() {
        return identifier != null && !identifier.isEmpty();
    }

    public String getCategoryName() {
        return category.getText();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Parses categoryIdString into ints once, while the list is empty; a value not in the "|a|b|"
     * form of numbers makes parseInt throw.
     */
    public List<Integer> getCategoryIds() {
        if (categoryIds.isEmpty() && !getCategoryIdString().isEmpty()) {
            String[] categories = categoryIdString.substring(1, categoryIdString.length() - 1).split("\\|");

            for (String categoryIdString : categories) {
                categoryIds.add(Integer.parseInt(categoryIdString));
            }
        }

        return categoryIds;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Returns category names first, then the parsed paths, in a new list on each call.
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();

        names.addAll(getCategoryNames());
        names.addAll(getPathList());

        return names;
    }

    /**
     * Content means any one of these: a non-empty identifier, a non-empty description, or at least
     * one url.
     */
    public boolean hasAnyContent() {
        return hasIdentifier() || hasDescription() || sourceCount > 0;
    }

    public int getType() {
        return type;
    }

    public boolean isMediaType() {
        int id = getPrimaryIndex();

        return MediaUtils.isImageType(id) || MediaUtils.isVideoType(id);
    }

    public int getRowSize() {
        return urlList != null ? urlList.size() : 0;
    }

    /**
     * All of these must hold: the mosaic sharing setting is on, there is more than one url in
     * total and in the first list, there is exactly one url segment, and specialMode is off.
     */
    public boolean isCacheable() {
        return AppSettings.sharePhotosInMosaic && getSourceCount() > 1 && getUrlCount() > 1 && segmentCount == 1 && !specialMode;
    }

    public void setPosition(int rowId) {
        this.rowId = rowId;
    }

    public String getTypeLabel() {
        return DateTextHelper.formatFullDate(type);
    }

    public String getDescription() {
        return description;
    }

    public String getFlatDescription() {
        return description.replace("\n", " ");
    }

    public int getPosition() {
        return rowId;
    }

    public String getPathString() {
        return pathString;
    }

    public ColorItem getCategory() {
        return category;
    }

    /**
     * Falls back in this order: main category, first of categories, the text before the first pipe
     * in categoryIdString, then 1. The text 5|9 gives 5, and text that does not parse gives 1.
     */
    public int getPrimaryId() {
        int id = -1;

        if (category != null) {
            id = category.getId();
        } else if (categories != null && categories.size() > 0) {
            ColorItem item = categories.get(0);

            if (item != null) {
                id = item.getId();
            }

        } else if (categoryIdString != null && !categoryIdString.isEmpty()) {
            String strId;

            if (categoryIdString.contains("|")) {
                strId = categoryIdString.substring(0, categoryIdString.indexOf("|"));
            } else {
                strId = categoryIdString;
            }

            try {
                id = Integer.parseInt(strId);
            } catch (NumberFormatException e) {
                // unparsable id falls back to the default below
            }
        }

        if (id == -1) {
            id = 1;
        }

        return id;
    }

    public int getCategoryLimit() {
        return category != null ? category.getStrokeColorLight() : ColorPalette.getColor200ForTheme(0);
    }

    public int getCategoryMinimum() {
        return category != null ? category.getStrokeColor() : ColorPalette.getColor200ForTheme(0);
    }

    public String getPrimaryLabel() {
        return primaryLabel;
    }

    /**
     * Computed once, when empty, and cached. Media primary ids keep the whole first url; others
     * keep the part after the last slash, so /a/b/c.txt gives c.txt, and a url without a slash is
     * kept whole.
     */
    public String getDisplayName() {
        if (displayName == null || displayName.isEmpty()) {
            String path = getFirstPath();

            if (MediaUtils.isMediaType(primaryIndex)) {
                displayName = path;
            } else {
                displayName = path.substring(path.lastIndexOf("/") + 1);
            }
        }

        return displayName;
    }

    public String getFirstPath() {
        return !urlList.isEmpty() ? urlList.get(0) : null;
    }

    public int getPrimaryIndex() {
        return primaryIndex;
    }

    public int getSourceCount() {
        return sourceCount;
    }

    public List<String> getSourceList() {
        return sourceList;
    }

    public String getPayload() {
        return payload;
    }

    public String joinSourceUrls() {
        StringBuilder fullString = new StringBuilder();
        // Segments run up to the highest key, so a missing one in between is written empty.
        int segments = sourceUrls.size() > 0 ? sourceUrls.keyAt(sourceUrls.size() - 1) + 1 : 0;

        for (int i = 0; i < segments; i++) {
            List<String> localUrls = getSourceUrlsAt(i);

            if (i > 0) {
                fullString.append("\u21a9");
            }

            for (int j = 0; j < localUrls.size(); j++) {
                if (j > 0) {
                    fullString.append("|");
                }

                fullString.append(localUrls.get(j));
            }
        }

        return fullString.toString();
    }

    public List<String> getUrlList() {
        return urlList;
    }


    public void setLabels(SparseArray<String> newLabels) {
        labels = newLabels;
    }

    /**
     * True only when the segment exists and holds at least one url.
     */
    public boolean hasSourceAt(int index) {
        List<String> localUrls = sourceUrls != null ? sourceUrls.get(index) : null;

        return localUrls != null && !localUrls.isEmpty();
    }

    public String getFirstRawTitleValue() {
        return firstRawTitle;
    }

    public int getCategoryId() {
        return category.getColorIndex();
    }

    /**
     * Returns the stored label for the segment, or the default label when the key is absent; a key
     * stored with null returns null.
     */
    public String getLabel(int index) {
        String label = AppSettings.mosaicStyleLabel;

        if (labels.indexOfKey(index) > -1) {
            label = labels.get(index);
        }

        return label;
    }

    public boolean hasRawTitle(int index) {
        String title = rawTitles.get(index);

        return title != null && !title.isEmpty();
    }

    private void parseSources(String pathString) {
        if (!pathString.isEmpty()) {
            List<String> urlsSplit1 = DateTextHelper.splitByDelimiter(pathString, "\u21a9");

            // Cleared so the first non-empty segment becomes urlList. It stays null when every
            // piece is empty, and getUrlCount and getRowSize read that as zero.
            urlList = null;

            for (int i = 0; i < urlsSplit1.size(); i++) {
                String pathString2 = urlsSplit1.get(i);

                if (pathString2 != null && !pathString2.isEmpty()) {
                    String[] urlsSplit2 = pathString2.split("\\|");

                    List<String> list = new ArrayList<>(urlsSplit2.length);

                    list.addAll(Arrays.asList(urlsSplit2));

                    sourceUrls.put(i, list);

                    sourceCount += urlsSplit2.length;

                    if (urlList == null) {
                        urlList = list;
                    }
                }
            }

            // A leading or trailing separator marks an empty segment that sourceUrls does not
            // hold, so each adds one; maxIndex is then raised if this count is larger.
            segmentCount = sourceUrls.size();

            segmentCount += pathString.startsWith("\u21a9") ? 1 : 0;

            segmentCount += pathString.endsWith("\u21a9") ? 1 : 0;

            maxIndex = Math.max(maxIndex, segmentCount);
        }
    }

    /**
     * Picks the name in this order: identifier, then title when the description is non-empty, then
     * the display name or file name of the first url. Runs of non-word characters become one
     * underscore, so "My trip: day 1" gives My_trip_day_1. Names of 20 or more characters are cut
     * to 16, and the type goes in front, as in 3_My_trip_day_1.
     */
    public String buildFileName(Context context) {
        String name;

        if (hasIdentifier()) {
            name = this.identifier.replaceAll("\\W+", "_");
        } else if (hasDescription()) {
            name = this.title.replaceAll("\\W+", "_");
        } else {
            String path = this.urlList.get(0);

            if (DateTextHelper.isMediaOrDownloadsUri(path)) {
                name = DateTextHelper.getDisplayName(context, Uri.parse(path));
            } else {
                name = DateTextHelper.getFileNameFromPath(path);
            }
        }

        if (name.length() >= 20) {
            name = name.substring(0, 16);
        }

        return type + "_" + name;
    }

    public void setSettings(String newPayload) {
        this.settings = newPayload;
    }

    public void setEnabled(boolean todayEnabled) {
        this.enabled = todayEnabled;
    }

    public void setFlagged(boolean markedAsFavorite) {
        this.flagged = markedAsFavorite;
    }

    /**
     * ids follows segment 0 of the new array, or becomes an empty list when that segment is
     * absent.
     */
    public void setSourceIds(SparseArray<List<Integer>> sourceIds) {
        this.sourceIds = sourceIds;

        this.ids = sourceIds.get(0);

        if (this.ids == null) {
            this.ids = new ArrayList<>();
        }
    }


    public void setCode(String fileHash) {
        this.code = fileHash;
    }

    public String buildLabel(Context context) {
        return resolveLabels(context, null);
    }

    /**
     * A missing segment yields a new list holding a single 0; a stored list, even an empty one, is
     * returned as is.
     */
    public List<Integer> getSourceIdsAt(int position) {
        List<Integer> localIds = sourceIds != null ? sourceIds.get(position) : null;

        if (localIds == null) {
            localIds = new ArrayList<>();
            localIds.add(0);
        }

        return localIds;
    }

    /**
     * urlList and sourceCount follow segment 0; if it is absent or empty, the first non-empty
     * segment in key order is used instead. sourceCount counts that one list only, and maxIndex
     * never shrinks here.
     */
    public void setSourceUrls(SparseArray<List<String>> sourceDefinitions) {
        this.sourceUrls = sourceDefinitions;
        this.maxIndex = Math.max(maxIndex, sourceDefinitions.size());
        this.urlList = sourceDefinitions.get(0);

        if (urlList == null) {
            this.urlList = new ArrayList<>();
        } else {
            this.sourceCount = urlList.size();
        }

        if (sourceCount == 0) {
            for (int i = 0; i < sourceDefinitions.size(); i++) {
                urlList = sourceDefinitions.get(sourceDefinitions.keyAt(i));

                if (urlList != null && !urlList.isEmpty()) {
                    this.sourceCount = urlList.size();

                    break;
                }
            }
        }
    }

    /**
     * title and description both become segment 0's title, or empty when it is absent; maxIndex
     * only grows.
     */
    public void setRawTitles(SparseArray<String> rawTitleArray) {
        this.rawTitles = rawTitleArray;

        this.maxIndex = Math.max(maxIndex, rawTitleArray.size());

        this.title = rawTitleArray.get(0);

        if (title == null) {
            title = "";
        }

        this.description = title;
    }

    /**
     * firstRawTitle is taken from rawTitles key 0, not from the new extras, so it reflects
     * whatever setRawTitles or the constructor last stored.
     */
    public void setExtras(SparseArray<String> extras) {
        this.extras = extras;

        this.firstRawTitle = this.rawTitles.get(0);

        if (firstRawTitle == null) {
            firstRawTitle = "";
        }
    }

    public String getRawTitle(int position) {
        return rawTitles.get(position);
    }

    /**
     * Returns the extra for the segment, or an empty string when the key is absent.
     */
    public String getExtra(int position) {
        String extra = "";

        if (extras.indexOfKey(position) > -1) {
            extra = extras.get(position);
        }

        return extra;
    }

    /**
     * Builds a display name for each url, with segments laid out like joinSourceUrls. Names
     * already known in existingItem, keyed by url plus "_" plus id, are reused before asking
     * MediaUtils. Positions missing from sourceIds use id 0.
     */
    public String resolveLabels(Context context, ItemRecord existingItem) {
        StringBuilder fullString = new StringBuilder();
        HashMap<String, String> labelLookup = null;

        if (existingItem != null) {
            labelLookup = buildLookupMap(existingItem);
        }

        // Segments are read by index from 0 up to the number of stored url segments.
        for (int i = 0; i < sourceUrls.size(); i++) {
            List<String> localUrls = sourceUrls.get(i);
            List<Integer> localIds = getSourceIdsAt(i);

            if (i > 0) {
                fullString.append("\u21a9");
            }

            for (int j = 0; j < localUrls.size(); j++) {
                if (j > 0) {
                    fullString.append("|");
                }

                String url = localUrls.get(j);

                int id = j < localIds.size() ? localIds.get(j) : 0;

                String label = null;

                if (labelLookup != null) {
                    label = labelLookup.get(url + "_" + id);
                }

                if (label == null) {
                    label = MediaUtils.resolvePath(context, url, id);
                }

                fullString.append(label);
            }
        }

        return fullString.toString();
    }

    /**
     * Maps url plus "_" plus id to the name at the same segment and position in the earlier
     * record, so url u with id 2 named Beach gives the key u_2. A later duplicate key overwrites
     * an earlier one. In each segment, the id and name lists must be at least as long as the url
     * list.
     */
    private HashMap<String, String> buildLookupMap(ItemRecord existingItem) {
        HashMap<String, String> lookup = new HashMap<>();

        SparseArray<List<String>> existingUrls = existingItem.getSourceUrls();
        SparseArray<List<Integer>> existingSourceIds = existingItem.getSourceIds();
        SparseArray<List<String>> existingDefinitions = existingItem.getPlaceholderLists();

        for (int i = 0; i < existingUrls.size(); i++) {
            List<String> eUrls = existingUrls.get(i);
            List<Integer> eIds = existingSourceIds.get(i);
            List<String> eNames = existingDefinitions.get(i);

            if (eUrls != null && !eUrls.isEmpty()) {
                for (int j = 0; j < eUrls.size(); j++) {
                    lookup.put(eUrls.get(j) + "_" + eIds.get(j), eNames.get(j));
                }
            }
        }

        return lookup;
    }

    /**
     * Returns a new empty list for a missing segment, so callers can iterate without a null check.
     */
    public List<String> getSourceUrlsAt(int index) {
        List<String> localUrls = sourceUrls != null ? sourceUrls.get(index) : null;

        return localUrls == null ? new ArrayList<>() : localUrls;
    }

}
