package com.belrafen.jarofawesome;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.belrafen.jarofawesome.media.CellModel;
import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.FileItem;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.MediaItem;
import com.belrafen.jarofawesome.media.PaletteItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.BitmapUtils;
import com.belrafen.jarofawesome.utils.CategoryRegistry;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.MediaUtils;
import com.belrafen.jarofawesome.utils.SqlQueryBuilder;
import com.belrafen.jarofawesome.utils.StorageFiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One helper per process, reached only through getInstance. The schema version passed to the
 * superclass drives onCreate for a fresh install and onUpgrade for older files.
 */
public class NotesDatabase extends SQLiteOpenHelper {


    /**
     * Created lazily by getInstance and never cleared, so every caller shares the same helper and
     * the same connection pool.
     */
    private static NotesDatabase instance;
    /**
     * Holds whichever handle was fetched last. Most public methods overwrite it, but decrementTag,
     * decrementSuperTag, incrementTag, incrementSuperTag, countTag and removeTagFromNotes only
     * read it. They depend on the calling method having assigned a writable handle first, and
     * would hit a null field if called before any other method.
     */
    private SQLiteDatabase database = null;
    /**
     * Each column name is paired by index with the type string in catColumnTypes, and
     * createTables, onUpgrade and rebuildCategoriesTable concatenate the pairs. The type strings
     * carry their own trailing comma, and the last has none, so the statement can close directly
     * with ");".
     */
    private final String[] catColumns = {"_id", "name", "num", "numSuper", "colorId"};
    private final String[] catColumnTypes = {" INTEGER PRIMARY KEY AUTOINCREMENT, ", " TEXT NOT NULL, ", " INTEGER DEFAULT 0, ", " INTEGER DEFAULT 0, ", " INTEGER "};
    /**
     * Code addresses columns by index into this array, for example 1 for the primary category, 2
     * for the "|id|" category list, 5 for keywords, 7 for the super flag, 8 for media paths, 9 for
     * private, 11 for position and 15 for media names. exportCsv also reads cursor columns by
     * these positions, so reordering or inserting entries shifts every such reference.
     */
    private final String[] noteColumns = {"_id", "_idCat", "cats", "title", "date", "keywords", "details", "super", "imgPath", "private", "mediaType", "position", "mosaicLayout", "titleStyle", "textStyle", "mediaNames"};
    /**
     * The entry for noteColumns[15] ends with a comma because createTables appends the FOREIGN KEY
     * clause right after it.
     */
    private final String[] noteColumnTypes = {" INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " TEXT, ", " TEXT, ", " INTEGER NOT NULL, ", " TEXT, ", " TEXT, ", " INTEGER DEFAULT 0, ", " TEXT, ", " INTEGER DEFAULT 0,", " INTEGER,", " TEXT,", " TEXT,", " TEXT,", " TEXT,", " TEXT,"};
    private final String[] tagColumns = {"_id", "_idCat", "name", "num", "numSuper"};
    /**
     * The last type ends with a comma so the FOREIGN KEY clause can follow, as in the notes table.
     */
    private final String[] tagColumnTypes = {" INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " TEXT NOT NULL, ", " INTEGER DEFAULT 0, ", " INTEGER DEFAULT 0, "};
    /**
     * Column list for the Tags-Cats join in queryTagsForCategories. The t. and c. aliases keep num
     * and numSuper unambiguous, and the category's colorId comes sixth.
     */
    private final String[] tagJoinColumns = {"t._id", "t._idCat", "t.name", "t.num", "t.numSuper", "c.colorId"};
    private final String[] mosaicColumns = {"_id", "numPics", "layout", "imgNumber", "factor", "bigFactor"};
    /**
     * The last type has no comma, so the CREATE statements for Mosaics close with ");" straight
     * after it.
     */
    private final String[] mosaicColumnTypes = {" INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " TEXT, ", " INTEGER, ", " TEXT, ", " TEXT "};
    private final String[] uriColumns = {"_id", "uri", "noteId", "type"};
    private final String[] uriColumnTypes = {" INTEGER PRIMARY KEY AUTOINCREMENT, ", " TEXT, ", " INTEGER, ", " INTEGER "};
    private final String[] sumNumColumn = {"SUM(num)"};
    private final String[] sumNumSuperColumn = {"SUM(numSuper)"};
    private final String[] countColumn = {"COUNT(*)"};
    /**
     * Used with GROUP BY _idCat, giving one row per category with its highest tag counter.
     */
    private final String[] maxNumColumns = {"_idCat", "max(num)"};
    private final String[] maxNumSuperColumns = {"_idCat", "max(numSuper)"};
    private final String[] tagNumColumns = {"_id", "num"};
    private final String[] noteTagColumns = {"_id", "_idCat", "cats", "keywords", "super"};
    /**
     * A single element that lists four columns, so cursors built from it expose _id, imgPath,
     * mediaType and mediaNames at indexes 0 to 3.
     */
    private final String[] mediaColumns = {"_id, imgPath, mediaType, mediaNames"};
    private final String[] titleDetailsColumns = {"title, details"};
    private final String[] nameColumn = {"name"};
    private final String[] positionColumn = {"position"};
    /**
     * Every UriPermissions column plus the title of the referencing note, for the join in
     * queryUriPermissions.
     */
    private final String[] uriJoinColumns = {"u.*", "n."+noteColumns[3]};
    /**
     * Same four columns as mediaColumns, prefixed with the a alias used for Awe in the media
     * joins.
     */
    private final String[] mediaJoinColumns = {"a._id, a.imgPath, a.mediaType, a.mediaNames"};
    private Context context;

    private NotesDatabase(Context context) {
        super(context, "jarofawesome.db", null, 9);
        // Keeping the application context means the long-lived singleton never holds on to a
        // shorter-lived context passed by a caller.
        this.context = context.getApplicationContext();
    }

    /*
     * Implement a singleton to have only one instance of DB for all activities, fragments, etc
     */
    public static synchronized NotesDatabase getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is used. Later calls return the existing instance and
            // ignore their argument.
            instance = new NotesDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // This runs on every open of the connection, so the file never stays in write-ahead-log
        // mode, whatever mode it was left in.
        db.disableWriteAheadLogging();
    }

    /*
     * Remove a category from every note in database.
     *
     * Notes left without categories are moved to category 1 (General),
     * their keywords are added to it and its counters are updated.
     * If the removed category was the note's primary one,
     * the next category becomes the primary one.
     */
    private void removeTagFromNotes(String category) {

        // Finds notes whose category list contains the given id wrapped in pipes. The id is
        // spliced into the LIKE pattern, so "3" matches "|3|" but not "|13|". The caller must have
        // set the database field to a writable handle.
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(noteTagColumns, "Awe");
        queryBuilder.addWhere(noteColumns[2] + " LIKE \"%|" + category + "|%\"");
        Cursor c = database.rawQuery(queryBuilder.build(), null);
        // Cursor columns follow noteTagColumns: 0 _id, 1 _idCat, 2 cats, 3 keywords, 4 super.
        c.moveToFirst();
        int numCats = 0;
        int numSuperCats = 0;

        while (!c.isAfterLast()) {

            ContentValues contentValues = new ContentValues();
            String key = c.getString(0);
            String hId = c.getString(2);
            // Dropping the id but keeping one pipe keeps the list well formed: removing 7 from
            // "|3|7|" gives "|3|", and from "|7|" gives "|".
            hId = hId.replace("|" + category + "|", "|");

            if (hId.equals("|")) {
                // if there is no other category, associate with General (1)
                String paths = c.getString(3);
                boolean isSuper = c.getInt(4) == 1;
                if (paths != null && !paths.isEmpty()) { // there are keywords, update tags' table
                    // The outer pipes are stripped before splitting, so "|sun|beach|" yields "sun"
                    // and "beach". Each is added to category 1's tag counters, with numSuper
                    // raised too when the note is super.
                    String[] keywords = paths.substring(1, paths.length() - 1).split("\\|");
                    for (String keyword : keywords) {
                        incrementTag(1, keyword, isSuper);
                    }
                }
                // Every moved note is added to General's counters, with or without keywords.
                numCats++;
                if (isSuper) {
                    numSuperCats++;
                }
                // From here on the note counts as a member of category 1 only, and the
                // primary-category check below may then pick 1.
                hId = "|1|";
            }

            if (c.getString(1).equals(category)) {
                // removed category was the primary one, use the next one
                String temp = hId.substring(1);
                temp = temp.substring(0, temp.indexOf("|"));
                contentValues.put(noteColumns[1], temp);
            }

            contentValues.put(noteColumns[2], hId);
            // Every matched note is rewritten, even when only its category list changed.
            database.update("Awe", contentValues, noteColumns[0] + " = ?", new String[]{key});
            c.moveToNext();
        }
        c.close();

        // General's counters are raised once, after the loop, by the number of moved notes and
        // moved super notes. The removed category's own row is not touched here because
        // saveCategory deletes it next.
        if (numCats > 0 || numSuperCats > 0) {
            String sql = "UPDATE Cats SET num = num + " + numCats +
                    ", numSuper = numSuper + " + numSuperCats +
                    " WHERE _id = 1;";
            database.execSQL(sql);
        }
    }

    /**
     * Deletes each given tag name from Tags, in every category, when no note's keywords column
     * still holds it as "|name|". The name is bound as a parameter. The selected-category setting
     * is only updated when at least one Tags row was removed.
     */
    public void removeUnusedTags(List<String> categories) {

        database = getWritableDatabase();

        for (String category : categories) {
            SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumn, "Awe");
            queryBuilder.addWhere(noteColumns[5] + " LIKE ?");
            Cursor c = database.rawQuery(queryBuilder.build(), new String[]{"%|" + category + "|%"});
            c.moveToFirst();
            // COUNT(*) always returns one row, so -1 is kept only when the cursor is unexpectedly
            // empty. That case is not 0, so nothing is deleted.
            int count = -1;
            if (!c.isAfterLast()) {
                count = c.getInt(0);
            }
            c.close();

            if (count == 0) {
                int affectedRows = database.delete("Tags", tagColumns[2] + " = ?", new String[]{category});
                if (affectedRows > 0) {
                    AppSettings.removeSelectedCategory(category);
                }
            }
        }
    }

    /**
     * Builds the Cats, Awe, Tags and UriPermissions tables but not Mosaics. onCreate adds Mosaics
     * separately, and resetDatabase recreates it through reloadMosaics. For example, Cats becomes
     * "CREATE TABLE Cats ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, num INTEGER
     * DEFAULT 0, numSuper INTEGER DEFAULT 0, colorId INTEGER );".
     */
    public void createTables(SQLiteDatabase db) {
        String createNotes = "CREATE TABLE Awe ( ";

        for (int i = 0; i < noteColumns.length; i++) {
            createNotes += noteColumns[i] + noteColumnTypes[i];
        }

        // The notes table's primary category column references Cats._id. Tags gets the same kind
        // of clause below.
        createNotes += " FOREIGN KEY (" + noteColumns[1] + ") REFERENCES Cats (" + catColumns[0] + "));";

        // create categories table
        String createCats = "CREATE TABLE Cats ( ";

        for (int i = 0; i < catColumns.length; i++) {
            createCats += catColumns[i] + catColumnTypes[i];
        }

        createCats += ");";

        // create tags table
        String createTags = "CREATE TABLE Tags ( ";

        for (int i = 0; i < tagColumns.length; i++) {
            createTags += tagColumns[i] + tagColumnTypes[i];
        }

        createTags += " FOREIGN KEY (" + tagColumns[1] + ") REFERENCES Cats (" + catColumns[0] + "));";

        // create uri permissions table
        String createPermissions = "CREATE TABLE UriPermissions ( ";

        for (int i = 0; i < uriColumns.length; i++) {
            createPermissions += uriColumns[i] + uriColumnTypes[i];
        }

        createPermissions += ");";


        // Cats is created first, so it exists before the statements whose FOREIGN KEY clauses name
        // it.
        db.execSQL(createCats);
        db.execSQL(createNotes);
        db.execSQL(createTags);
        db.execSQL(createPermissions);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // On a fresh install the four main tables come from createTables, and the Mosaics table is
        // left empty here for reloadMosaics to fill from the asset file.
        createTables(db);

        // create mosaics table
        String createMosaics = "CREATE TABLE Mosaics ( ";

        for (int i = 0; i < mosaicColumns.length; i++) {
            createMosaics += mosaicColumns[i] + mosaicColumnTypes[i];
        }

        createMosaics += ");";
        db.execSQL(createMosaics);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: each one runs when the stored version is below its number. A file
        // at version 4 therefore runs steps 5, 6, 7, 8 and 9 in order, and the order matters
        // because later steps assume earlier columns exist.
        if (oldVersion < 2) {
            String version2 = "ALTER TABLE Awe ADD COLUMN " + noteColumns[9] + " INTEGER DEFAULT 0;";
            db.execSQL(version2);
        }
        if (oldVersion < 3) {
            String version3Notes = "ALTER TABLE Awe ADD COLUMN " + noteColumns[10] + " INTEGER;";
            db.execSQL(version3Notes);
        }
        if (oldVersion < 4) {
            String version4Notes = "ALTER TABLE Awe ADD COLUMN " + noteColumns[11] + " TEXT;";
            db.execSQL(version4Notes);
            // execSQL runs the UPDATE at once.
            db.execSQL("UPDATE Awe SET " + noteColumns[11] + " = \"00\"");
        }
        // Records whether step 5 created Mosaics from the current mosaicColumns, which already
        // include bigFactor. Step 8 would otherwise try to add that column a second time.
        int createMosaicTable = 0;
        if (oldVersion < 5) {
            String version5Notes = "ALTER TABLE Awe ADD COLUMN " + noteColumns[12] + " TEXT;";
            db.execSQL(version5Notes);

            // create mosaics table
            String createMosaics = "CREATE TABLE Mosaics ( ";

            for (int i = 0; i < mosaicColumns.length; i++) {
                createMosaics += mosaicColumns[i] + mosaicColumnTypes[i];
            }

            createMosaics += ");";
            db.execSQL(createMosaics);
            // Flags the app so the new Mosaics table gets filled. reloadMosaics resets this flag
            // once it has loaded the rows.
            AppSettings.isFirstInstall = true;
            createMosaicTable = 1;
        }

        if (oldVersion < 6) {
            String version6Notes = "ALTER TABLE Awe ADD COLUMN " + noteColumns[13] + " TEXT;";
            db.execSQL(version6Notes);

            String version6Notesb = "ALTER TABLE Awe ADD COLUMN " + noteColumns[14] + " TEXT;";
            db.execSQL(version6Notesb);

            // The new formatting columns start as empty strings rather than NULL for existing
            // notes.
            String update1 = "UPDATE Awe SET " + noteColumns[13] + " = ''";
            db.execSQL(update1);

            String update2 = "UPDATE Awe SET " + noteColumns[14] + " = ''";
            db.execSQL(update2);
        }
        if (oldVersion < 7) {
            // create uri permissions table
            String createPermissions = "CREATE TABLE UriPermissions ( ";

            for (int i = 0; i < uriColumns.length; i++) {
                createPermissions += uriColumns[i] + uriColumnTypes[i];
            }

            createPermissions += ");";
            db.execSQL(createPermissions);
        }
        // Only files that already had a Mosaics table before this upgrade need the bigFactor
        // column added.
        if (oldVersion < 8 && createMosaicTable == 0) {
            String version8Notesb = "ALTER TABLE Mosaics ADD COLUMN " + mosaicColumns[5] + " TEXT;";
            db.execSQL(version8Notesb);
        }
        if (oldVersion < 9) {
            String createColumn = "ALTER TABLE Awe ADD COLUMN " + noteColumns[15] + " TEXT;";
            db.execSQL(createColumn);

            // Setting every existing note's mediaNames to '' marks them for updateMediaNames,
            // which selects exactly the rows whose mediaNames equals ''.
            String setEmptyName = "UPDATE Awe SET " + noteColumns[15] + " = ''";
            db.execSQL(setEmptyName);

            // NULL paths and NULL types are turned into empty strings, so later string handling
            // sees '' instead of NULL for notes without media.
            String setEmptyPath = "UPDATE Awe SET " + noteColumns[8] + " = '' WHERE " + noteColumns[8] + " IS NULL";
            db.execSQL(setEmptyPath);

            String setZeroMediaType = "UPDATE Awe SET " + noteColumns[10] + " = '' WHERE " + noteColumns[10] + " IS NULL";
            db.execSQL(setZeroMediaType);
        }
    }

    public List<ColorItem> getCategories(List<String> filters, boolean isSuperHashtag) {
        List<ColorItem> categories = new ArrayList<>();
        // RANDOM() only breaks ties. Two categories both with num 5 keep their place above one
        // with num 3 but swap order between calls. With the super option, numSuper decides first
        // and num second.
        String order = isSuperHashtag ? "numSuper DESC, num DESC, RANDOM()" : "num DESC, RANDOM()";
        // Each filter string is added as a separate WHERE condition by queryCategories. A null
        // list means no filtering.
        Cursor c = queryCategories(filters, order);

        c.moveToFirst();

        while (!c.isAfterLast()) {
            categories.add(new ColorItem(c));
            c.moveToNext();
        }
        c.close();

        return categories;
    }

    /*
     * Get up to 150 tags available for the selected categories.
     */
    public List<CellModel> getSampleNotes(List<ColorItem> categories, boolean isSuperHashtag) {
        List<CellModel> displayNote = new ArrayList<>();

        // Up to 150 tags of the given categories, chosen by queryTagsForCategories with its
        // count-range filters. They are returned in a CellModel list.
        List<PaletteItem> samples = queryTagsForCategories(categories, 150, isSuperHashtag);
        displayNote.addAll(samples);
        return displayNote;
    }

    /*
     * Get tags of the selected categories whose counter is within the configured range.
     */
    public List<PaletteItem> queryTagsForCategories(List<ColorItem> categories, int limit, boolean isSuperHashtag) {
        List<PaletteItem> tags = new ArrayList<>();
        database = getReadableDatabase();
        // Both joined tables have num and numSuper columns, so the counter conditions below are
        // given the t. prefix.
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(tagJoinColumns, "Tags t INNER JOIN Cats c ON t._idCat = c._id");

        String counter = isSuperHashtag ? "numSuper" : "num";
        // "> min - 1" is an inclusive lower bound on whole numbers. With minTagCount 2 the
        // condition is num > 1, so tags used once are dropped.
        queryBuilder.addWhereWithPrefix(counter + " > " + (AppSettings.minTagCount - 1), "t.");
        // A maxTagCount of -1 disables the upper bound. With 10 the condition is num < 11, so tags
        // counted 10 times are still included.
        if (AppSettings.maxTagCount > -1) {
            queryBuilder.addWhereWithPrefix(counter + " < " + (AppSettings.maxTagCount + 1), "t.");
        }

        // Category ids are joined with OR into one condition, such as "t._idCat = 1 OR t._idCat =
        // 4". A null or empty list leaves every category in.
        if (categories != null && !categories.isEmpty()) {
            String where = "";
            for (int i = 0; i < categories.size(); i++) {
                int categoryId = categories.get(i).getId();
                if (i == 0) {
                    where = "t._idCat = " + categoryId;
                } else {
                    where += " OR t._idCat = " + categoryId;
                }
            }
            queryBuilder.addWhere(where);
        }

        // Sorting always uses t.num, even when the super counter did the filtering. RANDOM() mixes
        // tags with equal counts.
        queryBuilder.orderBy("t.num DESC, RANDOM()");
        // A limit of 0 or less returns every matching tag.
        if (limit > 0) {
            queryBuilder.limit(limit);
        }

        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            tags.add(new PaletteItem(c));
            c.moveToNext();
        }
        c.close();

        return tags;
    }

    /*
     * Get a random note based on filter
     */
    public ItemRecord getRandomNote(String filter) {
        // Returns null when no note matches the filter and the privacy clause. Otherwise it
        // returns a single row picked by ORDER BY RANDOM() LIMIT 1.
        ItemRecord anyNote = null;
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(noteColumns, "Awe");

        if (filter != null) {
            queryBuilder.addWhere(filter);
        }

        // exclude private note?
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());
        queryBuilder.orderBy("RANDOM()");
        queryBuilder.limit(1);

        Cursor c = database.rawQuery(queryBuilder.build(), null);

        c.moveToFirst();

        if (!c.isAfterLast()) {
            anyNote = new ItemRecord(c);
        }
        c.close();

        return anyNote;
    }

    /**
     * Counts the UriPermissions rows for this exact uri string. Callers delete the row for the
     * current note first, so true means no other note still needs the permission.
     */
    boolean isUriUnused(String uri) {
        int numNotes = 0;
        database = getReadableDatabase();

        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumn, "UriPermissions");
        queryBuilder.addWhere(uriColumns[1] + " = ?");
        Cursor c = database.rawQuery(queryBuilder.build(), new String[]{uri});

        c.moveToFirst();

        if (!c.isAfterLast()) {
            numNotes = c.getInt(0);
        }
        c.close();

        return numNotes == 0;
    }

    /*
     * Update note categories and tags frequency on Cats and Tags tables.
     * Update note fields if note was edited.
     */
    synchronized void updateNote(Context context, ItemRecord editedNote) {

        // The stored version is fetched through queryNotesOrdered, which also applies "_idCat > 0"
        // and the privacy clause. A note filtered out by either one is treated as missing and
        // inserted as new.
        ItemRecord oldNote = getNoteById(editedNote.getPosition());

        if (oldNote == null) {
            // note not found, insert it
            insertNote(editedNote);
        } else {
            // The column values mirror insertNote's list, except that position and media names
            // depend on the stored note.
            database = getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            // update primary category too
            contentValues.put(noteColumns[1], editedNote.getPrimaryId());
            contentValues.put(noteColumns[2], editedNote.getCategoryIdString());
            contentValues.put(noteColumns[3], editedNote.getKey());
            contentValues.put(noteColumns[4], editedNote.getType());
            contentValues.put(noteColumns[5], editedNote.getPathString());
            contentValues.put(noteColumns[6], editedNote.joinRawTitles());
            contentValues.put(noteColumns[7], (editedNote.isFlagged() ? 1 : 0));
            // set note sourceUrl
            String sourceUrls = editedNote.joinSourceUrls();
            contentValues.put(noteColumns[8], sourceUrls);
            contentValues.put(noteColumns[9], editedNote.getEnabledFlag());
            // set mediaType
            contentValues.put(noteColumns[10], editedNote.joinSourceIds());
            // set note position
            if (oldNote.getType() == editedNote.getType()) {
                contentValues.put(noteColumns[11], editedNote.getCode());
            } else {
                contentValues.put(noteColumns[11], nextPositionForDate(editedNote.getType()));
            }
            // set mosaicLayout
            contentValues.put(noteColumns[12], editedNote.joinLabels());
            // set title and text formatting
            contentValues.put(noteColumns[13], editedNote.getSettings());
            contentValues.put(noteColumns[14], editedNote.joinExtras());
            // set media titles
            if (!oldNote.hasPayload() && editedNote.hasSources() || !sourceUrls.equals(oldNote.joinSourceUrls())) {
                if (oldNote.hasPayload()) {
                    contentValues.put(noteColumns[15], editedNote.resolveLabels(context, oldNote));
                } else {
                    contentValues.put(noteColumns[15], editedNote.buildLabel(context));
                }
            } else {
                contentValues.put(noteColumns[15], oldNote.getPayload());
            }

            // The note row is written before any counter changes, so the counter updates below
            // only touch Cats and Tags.
            database.update("Awe", contentValues, noteColumns[0] + " = ?", new String[]{String.valueOf(editedNote.getPosition())});

            boolean isSuperHashtagChanged = oldNote.isFlagged() != editedNote.isFlagged();

            // update counters on tables Cats and Tags
            List<String> oldPaths = new ArrayList<>(oldNote.getPathList());
            List<String> newPaths = new ArrayList<>(editedNote.getPathList());
            List<Integer> keptCategories = new ArrayList<>(oldNote.getCategoryIds());
            keptCategories.retainAll(editedNote.getCategoryIds());

            // For old [1,3] and new [3,5], category 1 loses one from num (and from numSuper if the
            // old note was super) and all old keywords in it. Category 5 gains the same for the
            // new note. Category 3 is handled as a duplicate here, and its keyword changes are
            // left to the keyword pass below.
            if (!oldNote.getCategoryIdString().equals(editedNote.getCategoryIdString())) {
                // categories changed, update counters on tables Cats and Tags
                List<Integer> oldCategories = oldNote.getCategoryIds();
                List<Integer> newCategories = editedNote.getCategoryIds();

                List<Integer> duplicates = new ArrayList<>();

                for (Integer newCat : newCategories) {
                    if (oldCategories.contains(newCat)) {
                        duplicates.add(newCat);
                    }
                }
                for (Integer duplicate : duplicates) {
                    // remove intersection of categories, not to decrement
                    // nor increment their counters
                    oldCategories.remove(duplicate);
                    newCategories.remove(duplicate);
                    // A shared category keeps its num, but its numSuper still moves by one when
                    // the super flag flipped.
                    if (isSuperHashtagChanged) {
                        if (oldNote.isFlagged()) {
                            // old note was super-hashtag, decrement old category
                            String sql = "UPDATE Cats SET numSuper = numSuper - 1 WHERE _id = " + duplicate + ";";
                            database.execSQL(sql);
                        } else if (editedNote.isFlagged()) {
                            // new note is super-hashtag, increment new category
                            String sql = "UPDATE Cats SET numSuper = numSuper + 1 WHERE _id = " + duplicate + ";";
                            database.execSQL(sql);
                        }
                    }
                }

                // decrement num tag counter for categories not present anymore
                for (Integer old : oldCategories) {
                    // decrement number of notes in categories
                    String sql = "UPDATE Cats SET num = num - 1";

                    // The super counter is lowered only if the note was super before the edit,
                    // matching what insertNote added.
                    if (oldNote.isFlagged()) {
                        // decrement number of notes associated with SUPER CATEGORIES
                        sql += ", numSuper = numSuper - 1";
                    }
                    sql += " WHERE _id = " + old + ";";

                    database.execSQL(sql);

                    // decrement number of keywords in tags
                    for (String path : oldPaths)
                        decrementTag((old), path, oldNote.isFlagged());
                }

                // increment num tag counter for categories added
                for (Integer newcat : newCategories) {
                    String sql = "UPDATE Cats SET num = num + 1";

                    // The super counter follows the edited note's flag, because that flag is what
                    // a later delete or edit will subtract.
                    if (editedNote.isFlagged()) {
                        // increment number of notes associated with SUPER CATEGORIES
                        sql += ", numSuper = numSuper + 1";
                    }
                    sql += " WHERE _id = " + newcat + ";";

                    database.execSQL(sql);

                    // increment number of keywords in tags
                    for (String path : newPaths)
                        incrementTag((newcat), path, editedNote.isFlagged());
                }
            } else {
                // categories for the edited note are the same

                if (isSuperHashtagChanged) {

                    // Same categories but a flipped super flag: only the categories' numSuper
                    // counters move. Tag numSuper values are updated further down.
                    for (Integer newCat : editedNote.getCategoryIds()) {
                        if (oldNote.isFlagged()) {
                            // old note was super-hashtag, decrement old category
                            String sql = "UPDATE Cats SET numSuper = numSuper - 1 WHERE _id = " + newCat + ";";
                            database.execSQL(sql);
                        } else if (editedNote.isFlagged()) {
                            // new note is super-hashtag, increment new category
                            String sql = "UPDATE Cats SET numSuper = numSuper + 1 WHERE _id = " + newCat + ";";
                            database.execSQL(sql);
                        }
                    }
                }
            }


            // Null keyword strings become "" so the equality check below compares two strings
            // instead of failing on null.
            if (oldNote.getPathString() == null) {
                oldNote.setPathString("");
            }
            if (editedNote.getPathString() == null) {
                editedNote.setPathString("");
            }

            // When categories changed above, keyword counts were already moved per category. This
            // pass moves the keyword difference in the categories the note keeps.
            if (!oldNote.getPathString().equals(editedNote.getPathString())) {
                // keywords are changed, update counters on table Tags

                List<String> duplicates = new ArrayList<>();
                // For keywords old [a,b] and new [b,c] with kept categories [3], a is decremented
                // and c incremented in category 3. b keeps its num but moves numSuper when the
                // super flag flipped.
                for (String newPath : newPaths) {
                    if (oldPaths.contains(newPath)) {
                        duplicates.add(newPath);
                    }
                }

                // remove intersection around paths, not to decrement
                // only to increment
                for (String duplicate : duplicates) {
                    oldPaths.remove(duplicate);
                    newPaths.remove(duplicate);
                    if (isSuperHashtagChanged) {
                        if (oldNote.isFlagged()) {
                            // old note was super-hashtag, decrement old category
                            for (Integer cat : keptCategories) {
                                decrementSuperTag(cat, duplicate);
                            }
                        } else if (editedNote.isFlagged()) {
                            // new note is super-hashtag, increment new category
                            for (Integer cat : keptCategories) {
                                incrementSuperTag(cat, duplicate);
                            }
                        }
                    }
                }

                // decrement number of keywords in tags not present anymore
                for (String path : oldPaths)
                    for (Integer cat : keptCategories) // decrement number of keywords in tags
                        decrementTag(cat, path, oldNote.isFlagged());

                // increment num tag counter on Tags table
                for (String path : newPaths)
                    for (Integer cat : keptCategories) // increment number of keywords in tags
                        incrementTag(cat, path, editedNote.isFlagged());
            } else if (isSuperHashtagChanged) {
                for (String path : newPaths) {
                    if (oldNote.isFlagged()) {
                        // old note was super-hashtag, decrement old category
                        for (Integer cat : keptCategories) {
                            decrementSuperTag(cat, path);
                        }
                    } else if (editedNote.isFlagged()) {
                        // new note is super-hashtag, increment new category
                        for (Integer cat : keptCategories) {
                            incrementSuperTag(cat, path);
                        }
                    }
                }
            }


            // Persistable URI permissions exist from API 19 onward. Each uri the edit dropped
            // loses one UriPermissions row for this note and is released only when no other row
            // names it. A SecurityException just means nothing was held to release.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // revoke unused permissions
                List<String> oldUris = oldNote.getContentUris();
                List<String> newUris = editedNote.getContentUris();
                for (String uri : oldUris) {
                    if (!newUris.contains(uri)) { // this uri is unused

                        deleteUriPermission(uri, editedNote.getPosition());
                        if (isUriUnused(uri)) {
                            Uri parsedUri = Uri.parse(uri);
                            try {
                                context.getContentResolver().releasePersistableUriPermission(parsedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (SecurityException e) {
                                // permission was not granted
                            }
                        }
                    } else
                        newUris.remove(uri);
                }
            }
        }
    }

    /**
     * cat is used as a raw WHERE condition. Only tags with a positive num are suggested, and with
     * pendingSuperFilter also a positive numSuper. Grouping by name merges the same tag across
     * categories, and at most 20 names come back.
     */
    List<String> suggestTagNames(String partialTag, String cat) {

        List<String> tagNames = new ArrayList<>();
        database = getReadableDatabase();

        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(nameColumn, "Tags");

        queryBuilder.addWhere(cat);
        queryBuilder.addWhere(tagColumns[3] + " > 0");

        if (AppSettings.pendingSuperFilter) {
            //number of note associated with super-hashtags
            queryBuilder.addWhere(tagColumns[4] + " > 0");
        }

        String[] selectionArgs = null;
        // With no text typed, names are ranked by their num summed across the grouped categories.
        if (partialTag.isEmpty()) {
            queryBuilder.orderBy("sum(" + tagColumns[3] + ") DESC");
        } else {
            // GLOB is case-sensitive and only the stored name is lowercased, so partialTag has to
            // be lowercase already to match. With searchAnywhere, "ock" matches "rock". Otherwise
            // "rock" matches names starting with it, like "rock band", or having it after a space,
            // like "hard rock".
            if (AppSettings.searchAnywhere) {
                queryBuilder.addWhere("lower(" + tagColumns[2] + ") GLOB '*' || ? || '*'");
                selectionArgs = new String[]{partialTag};
            } else {
                queryBuilder.addWhere("lower(" + tagColumns[2] + ") GLOB ? || '*' OR lower(" + tagColumns[2] + ") GLOB '* ' || ? || '*'");
                selectionArgs = new String[]{partialTag, partialTag};
            }
            queryBuilder.orderBy(AppSettings.getOrderByQuery());
        }
        queryBuilder.groupBy(tagColumns[2]);
        queryBuilder.limit(20);
        try {
            Cursor c = database.rawQuery(queryBuilder.build(), selectionArgs);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                tagNames.add(c.getString(0));
                c.moveToNext();
            }
            c.close();
        } catch (SQLiteException e) {
            // A failing query is logged together with its SQL, and the names read so far are
            // returned, so the result can be empty instead of an exception.
            StorageFiles.appendLog(context, "DB", e.getMessage() + ":\n" + queryBuilder.build());
        }

        return tagNames;
    }

    /**
     * Returns pages of 10 tags for one category. The limit argument is passed as the offset, so 20
     * returns rows 21 to 30. Ties on the counter go to the higher _id first, and each PaletteItem
     * gets the category's color index.
     */
    public List<PaletteItem> getTagsForCategory(ColorItem cat, boolean superTag, int limit) {
        List<PaletteItem> tags = new ArrayList<>();
        database = getReadableDatabase();

        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(tagColumns, "Tags");

        queryBuilder.addWhere(tagColumns[1] + " = " + cat.getId());
        if (superTag) {
            queryBuilder.addWhere(tagColumns[4] + " > 0");
            queryBuilder.orderBy(tagColumns[4] + " DESC, " + tagColumns[0] + " DESC");
        } else {
            // Tags whose counter has dropped to zero stay in the table and are skipped here.
            queryBuilder.addWhere(tagColumns[3] + " > 0");
            queryBuilder.orderBy(tagColumns[3] + " DESC, " + tagColumns[0] + " DESC");
        }

        queryBuilder.limit(10);
        queryBuilder.offset(limit);
        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            tags.add(new PaletteItem(c, cat.getColorIndex()));
            c.moveToNext();
        }

        c.close();
        return tags;
    }

    /*
     * Add a new note, returns new note ID
     */
    public synchronized long insertNote(ItemRecord item) {
        // Synchronized with the other counter-changing methods, so two inserts or edits on this
        // instance do not interleave their counter updates.
        long noteId;
        database = getWritableDatabase();
        boolean isSuperHashtag = item.isFlagged();
        ContentValues contentValues = new ContentValues();

        // put values for the note table
        contentValues.put(noteColumns[1], item.getPrimaryId());
        contentValues.put(noteColumns[2], item.getCategoryIdString());
        contentValues.put(noteColumns[3], item.getKey());
        contentValues.put(noteColumns[4], item.getType());
        contentValues.put(noteColumns[5], item.getPathString());
        contentValues.put(noteColumns[6], item.joinRawTitles());
        contentValues.put(noteColumns[7], (isSuperHashtag ? 1 : 0));
        // set note sourceUrl
        contentValues.put(noteColumns[8], item.joinSourceUrls());
        contentValues.put(noteColumns[9], item.getEnabledFlag());
        // set mediaType
        contentValues.put(noteColumns[10], item.joinSourceIds());
        // set note position
        contentValues.put(noteColumns[11], nextPositionForDate(item.getType()));
        // set mosaicLayout
        contentValues.put(noteColumns[12], item.joinLabels());
        // set title and text formatting
        contentValues.put(noteColumns[13], item.getSettings());
        contentValues.put(noteColumns[14], item.joinExtras());
        // set media file names
        contentValues.put(noteColumns[15], item.buildLabel(context));

        // The returned value is the new row id, or -1 when SQLite rejects the insert. The counters
        // below are raised either way.
        noteId = database.insert("Awe", null, contentValues);

        // increment num tag counter on Cats table, in order: number of notes associated with ALL categories and number of notes associated with SUPER CATEGORIES
        String extraSQL = "";
        if (isSuperHashtag) {
            extraSQL = ", numSuper = numSuper + 1";
        }
        // Each category the note belongs to gains one note, and one super note when flagged, so a
        // note in two categories is counted twice across Cats.
        for (Integer categoryId : item.getCategoryIds()) {
            String sql = "UPDATE Cats SET num = num + 1" + extraSQL +
                    " WHERE _id = " + categoryId + ";";
            database.execSQL(sql);
        }

        // increment num tag counter on Tags table
        List<PaletteItem> paletteItemList = item.getPaletteItems();
        // Tag counters come from the note's palette items. countTag increments an existing Tags
        // row by id, or goes through incrementTag, which creates the row when missing.
        for (PaletteItem paletteItem : paletteItemList) {
            countTag(paletteItem, isSuperHashtag);
        }
        return noteId;
    }

    /**
     * Returns the next position on the given date as a two-digit string: "00" for an empty date,
     * and "08" when the highest is "07". The CAST orders positions numerically, so "10" sorts
     * above "9". An unparsable highest value counts as 0 and yields "01".
     */
    private String nextPositionForDate(int dateValue) {
        String newPosition = "00";
        database = getReadableDatabase();

        // create a note/position pair for new note
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(positionColumn, "Awe");
        queryBuilder.addWhere(noteColumns[4] + " = " + dateValue);
        queryBuilder.orderBy("CAST(" + noteColumns[11] + " AS DECIMAL) DESC");
        queryBuilder.limit(1);
        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            int position = 0;
            try {
                position = Integer.parseInt(c.getString(0));
            } catch (NumberFormatException e) {
                // something went wrong getting last position on date
            }
            newPosition = String.format("%02d", (position + 1));
        }
        c.close();

        return newPosition;
    }

    public ItemRecord getNoteById(int id) {
        // The id becomes the only caller filter. Sort direction, limit 1 and offset 0 are fixed,
        // so the first row is the match.
        List<String> idList = new ArrayList<>(1);
        idList.add(noteColumns[0] + " = " + id);
        List<ItemRecord> notes = queryNotesOrdered(idList, 1, 0, "DESC");
        if (notes == null || notes.isEmpty()) {
            return null;
        }
        return notes.get(0);
    }

    /*
     * Get random notes, with a specific note first.
     */
    public List<ItemRecord> queryNotesExcluding(String filter, int idToSkip) {
        // With idToSkip above -1, the chosen note comes first and is excluded from the random
        // part. The result can hold up to 51 notes: the chosen one plus 50 random matches.
        List<ItemRecord> notes = new ArrayList<>();
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(noteColumns, "Awe");
        if (filter != null) {
            queryBuilder.addWhere(filter);
        }
        
        if (idToSkip > -1) {
            ItemRecord current = getNoteById(idToSkip);
            notes.add(current);
            queryBuilder.addWhere(noteColumns[0] + " != " + idToSkip);
        }

        // exclude private note?
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());
        queryBuilder.orderBy("RANDOM()");
        queryBuilder.limit(50);

        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            notes.add(new ItemRecord(c));
            c.moveToNext();
        }
        c.close();

        return notes;
    }

    public List<ItemRecord> queryNotes(List<String> filters, int limit, int offset) {
        // Same as queryNotesOrdered, with the direction taken from the user's sort setting.
        return queryNotesOrdered(filters, limit, offset, AppSettings.getSortDirection());
    }

    /*
     * Get notes matching the filters, sorted in the given direction
     */
    public List<ItemRecord> queryNotesOrdered(List<String> filters, int limit, int offset, String sortDirection) {
        List<ItemRecord> notes = new ArrayList<>();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(noteColumns, "Awe");

        if (filters == null) {
            filters = new ArrayList<>(1);
        }
        // "_idCat > 0" is appended to the caller's own list, so a list passed in is changed by
        // this call.
        filters.add(noteColumns[1] + " > 0");

        for (String filter : filters) {
            queryBuilder.addWhere(filter);
        }

        // exclude private note?
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());

        queryBuilder.orderBy(AppSettings.buildSortClause(sortDirection, false));

        // Pagination applies only for a positive limit. Otherwise every matching note is returned
        // and offset is ignored.
        if (limit > 0) {
            queryBuilder.limit(limit);
            queryBuilder.offset(offset);
        }

        database = getReadableDatabase();
        Cursor c = database.rawQuery(queryBuilder.build(), null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            notes.add(new ItemRecord(c));
            c.moveToNext();
        }
        c.close();

        return notes;
    }

    /**
     * The caller owns the returned cursor and must close it. Rows come oldest date first and by
     * insertion id within a date, after the privacy clause and the "_idCat > 0" filter.
     */
    public Cursor queryAllNotesByDate() {
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(noteColumns, "Awe");

        // exclude private note?
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());

        queryBuilder.addWhere(noteColumns[1] + " > 0");

        queryBuilder.orderBy(noteColumns[4] + " ASC, " + noteColumns[0] + " ASC");

        return database.rawQuery(queryBuilder.build(), null);
    }

    /**
     * All rows are updated inside one transaction, so either every new position is stored or, on
     * an exception, none is. Each note's getCode() is written to the row whose id is
     * getPosition().
     */
    public void updatePositions(List<ItemRecord> notes) {
        database = getWritableDatabase();
        database.beginTransaction();
        try {

            for (ItemRecord note : notes) {

                ContentValues contentValues = new ContentValues();
                // set note position
                contentValues.put(noteColumns[11], note.getCode());

                database.update("Awe", contentValues, noteColumns[0] + " = ?", new String[]{String.valueOf(note.getPosition())});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /*
     * Delete a note and
     * update number of notes and number of keywords for associated tags
     */
    public synchronized void deleteNote(Context context, ItemRecord note) {
        // first delete the note
        database = getWritableDatabase();
        // The row is deleted first. Counters are then lowered from the ItemRecord passed in, not
        // from what was stored.
        database.delete("Awe", noteColumns[0] + " = ?", new String[]{String.valueOf(note.getPosition())});

        // after deleting note, update counters on tables Cats and Tags
        List<String> keywords = note.getPathList();
        String extraSQL = "";

        boolean isSuperNote = note.isFlagged();
        if (isSuperNote) {
            extraSQL = ", numSuper = numSuper - 1";
        }

        // For each category, the note count goes down by one and each keyword's counter in that
        // category goes down by one. numSuper goes down too when the note was super.
        for (Integer categoryId : note.getCategoryIds()) {
            // decrement number of notes in categories
            String sql = "UPDATE Cats SET num = num - 1" + extraSQL +
                    " WHERE _id = " + categoryId + ";";
            database.execSQL(sql);

            // decrement number of keywords in tags
            for (String keyword : keywords) {
                decrementTag(categoryId, keyword, isSuperNote);
            }
        }

        // revoke storage permissions that are not used anymore
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Each of the note's uris loses one permission row for this note, and the platform
            // permission is released only when no other note still references it.
            for (String uri : note.getContentUris()) {
                deleteUriPermission(uri, note.getPosition());
                if (isUriUnused(uri)) {
                    Uri parsedUri = Uri.parse(uri);
                    try {
                        context.getContentResolver().releasePersistableUriPermission(parsedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException e) {
                        // permission was not granted
                    }
                }
            }
        }
    }

    /*
    * Count total number of notes in database,
    * or only super notes.
    */
    public long countNotes(boolean isSuperHashtag) {
        // No privacy clause is applied here, so private notes are included in the total.
        database = getReadableDatabase();

        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumn, "Awe");

        if (isSuperHashtag) {
            queryBuilder.addWhere(noteColumns[7] + " = 1");
        }

        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();
        long count = 0;
        if (!c.isAfterLast()) {
            count = c.getLong(0);
        }
        c.close();
        return count;
    }

    /*
    * Count notes that were inserted
    * in database in specific date.
    * Excluding private ones
    */
    public long countNotesOnDate(int date, boolean isSuperHashtag, String categories) {
        database = getReadableDatabase();

        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumn, "Awe");
        // Exact date match. categories is a raw WHERE condition, and the privacy clause is always
        // added.
        queryBuilder.addWhere(noteColumns[4] + " = " + date);
        if (isSuperHashtag) {
            queryBuilder.addWhere(noteColumns[7] + " = 1");
        }
        queryBuilder.addWhere(categories);
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());

        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();
        long count = 0;
        if (!c.isAfterLast()) {
            count = c.getLong(0);
        }
        c.close();
        return count;
    }

    /**
     * Keeps categories that have notes, limited to the selected ids when any are given. With the
     * super option, only those with super notes are kept. getCategories is called with false, so
     * the order is always num then random, whatever isSuperHashtag is.
     */
    public List<ColorItem> queryCategoriesByIds(List<ColorItem> selectedCategories, boolean isSuperHashtag) {
        List<String> filters = new ArrayList<>();
        filters.add(catColumns[2] + " > 0");
        if (selectedCategories != null && !selectedCategories.isEmpty()) {
            String where = "";
            for (int i = 0; i < selectedCategories.size(); i++) {
                int categoryId = selectedCategories.get(i).getId();
                if (i == 0) {
                    where = catColumns[0] + " = " + categoryId;
                } else {
                    where += " OR " + catColumns[0] + " = " + categoryId;
                }
            }
            filters.add(where);
        }
        if (isSuperHashtag) {
            filters.add(catColumns[3] + " > 0");
        }
        return getCategories(filters, false);
    }

    void deletePrivateNotes(Context context) {
        List<String> filters = new ArrayList<>(1);
        filters.add(noteColumns[9] + " = 1");
        // A limit of -1 skips pagination so every matching note is returned. Each one goes through
        // deleteNote, so counters and uri permissions are updated per note.
        List<ItemRecord> items = queryNotes(filters, -1, 0);
        for (ItemRecord item : items) {
            deleteNote(context, item);
        }
    }

    /*
    * Count total number of notes in a specific month
    * excluding private ones.
    */
    public long countNotesInMonth(int yearMonth, boolean isSuperHashtag, String categories) {
        database = getReadableDatabase();

        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(countColumn, "Awe");
        // The month number is turned into a day range. 202403 gives "between 20240301 AND
        // 20240331", and day 31 as the upper end covers months of any length.
        queryBuilder.addWhere(noteColumns[4] + " between " + yearMonth + "01 AND " + yearMonth + "31");

        if (isSuperHashtag) {
            queryBuilder.addWhere(noteColumns[7] + " = 1");
        }
        queryBuilder.addWhere(categories);
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());

        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();
        long count = 0;
        if (!c.isAfterLast()) {
            count = c.getLong(0);
        }
        c.close();
        return count;
    }

    /*
    * Get the image size factors of a mosaic layout
    */
    public List<Float> getMosaicFactors(int picsCount, String layoutId) {
        List<Float> factors = new ArrayList<>();
        database = getReadableDatabase();

        // The bigImages setting chooses between the bigFactor and factor columns.
        String[] columns = {AppSettings.bigImages ? mosaicColumns[5] : mosaicColumns[4]};
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(columns, "Mosaics");
        queryBuilder.addWhere(mosaicColumns[1] + " = " + picsCount);
        queryBuilder.addWhere(mosaicColumns[2] + " = ?");
        // One row per image slot, in slot order, so list index i is the factor for slot i. Each
        // stored value has to parse as a float.
        queryBuilder.orderBy(mosaicColumns[3] + " ASC");

        Cursor c = database.rawQuery(queryBuilder.build(), new String[]{layoutId});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            factors.add(Float.parseFloat(c.getString(0)));
            c.moveToNext();
        }
        c.close();

        return factors;
    }

    /**
     * Maps each category id to its highest tag counter, num or numSuper. The largest of those is
     * stored under key 99999, and it is 0 when Tags is empty. For maxima 4 in category 1 and 9 in
     * category 2 the result is {1:4, 2:9, 99999:9}.
     */
    public SparseIntArray getTagCountsByCategory(boolean isSuperHashtag) {
        SparseIntArray counts = new SparseIntArray();
        database = getReadableDatabase();
        String[] columns = isSuperHashtag ? maxNumSuperColumns : maxNumColumns;
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(columns, "Tags");
        queryBuilder.groupBy("_idCat");

        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();
        int maxOfMax = 0;
        while (!c.isAfterLast()) {
            int currentMax = c.getInt(1);
            counts.put(c.getInt(0), currentMax);
            if (currentMax > maxOfMax) {
                maxOfMax = currentMax;
            }
            c.moveToNext();
        }
        counts.put(99999, maxOfMax);
        c.close();

        return counts;
    }

    List<MediaItem> queryUriPermissions(String where, String order) {
        List<MediaItem> permissions = new ArrayList<>();

        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(uriJoinColumns, "UriPermissions u JOIN Awe n ON u.noteId = n._id");
        // where goes into the query unchanged. The inner join drops permission rows whose note no
        // longer exists.
        queryBuilder.addWhere(where);

        database = getReadableDatabase();
        Cursor c = database.rawQuery(queryBuilder.build(), null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            permissions.add(new MediaItem(c));
            c.moveToNext();
        }
        c.close();
        return permissions;
    }

    /**
     * Writes one semicolon-separated line per note, in queryAllNotesByDate order, so private notes
     * filtered by the privacy clause are left out. The return value is "-1" on success and "1"
     * when writing fails or any exception occurs.
     */
    public String exportCsv(Context context, Uri fileUri) {

        try {
            List<String> lines = new ArrayList<>();

            Cursor c = queryAllNotesByDate();
            c.moveToFirst();
            SparseArray<String> catNameByCatId = new SparseArray<>();
            String superHashtagLabel = context.getString(R.string.super_filter);
            String privateLabel = context.getString(R.string.label_private);

            while (!c.isAfterLast()) {
                StringBuilder csvRow = new StringBuilder("");
                csvRow.append(c.getLong(4));
                csvRow.append(";");
                String noteTitle = c.getString(3);
                if (noteTitle != null && !noteTitle.isEmpty()) {
                    // Semicolons inside fields become "_" so they cannot break the column layout.
                    // Newlines in details become "|" so each note stays on one line.
                    csvRow.append(noteTitle.replace(";", "_"));
                }
                csvRow.append(";");
                String text = c.getString(6);
                if (text != null && !text.isEmpty()) {
                    csvRow.append(text.replace(";", "_").replace("\n", "|"));
                }
                csvRow.append(";");
                // Splitting "|1|3|" gives "", "1" and "3". The leading empty piece is skipped
                // below.
                String[] catIds = c.getString(2).split("\\|");
                StringBuilder catNames = new StringBuilder("");

                for (String catId : catIds) {
                    // jump first "empty" element
                    if (catId == null || catId.isEmpty()) {
                        continue;
                    }
                    int id = Integer.parseInt(catId);
                    String catName;
                    // Names are looked up in CategoryRegistry once per id and cached for the rest
                    // of the export. Ids whose name is empty are left out of the list.
                    int catNameByCatIdIndex = catNameByCatId.indexOfKey(id);
                    if (catNameByCatIdIndex < 0) {
                        catName = CategoryRegistry.getCategoryName(id);
                        catNameByCatId.put(id, catName);
                    } else {
                        catName = catNameByCatId.get(id);
                    }
                    if (catName.isEmpty()) continue;

                    if (catNames.length() > 0) {
                        catNames.append(", ");
                    }
                    catNames.append(catName);
                }
                csvRow.append(catNames.toString());
                csvRow.append(";");
                String keywords = c.getString(5);
                if (keywords != null && !keywords.isEmpty()) {
                    // The outer pipes are stripped so "|sun|beach|" is written as "sun, beach".
                    if (keywords.charAt(0) == '|') {
                        keywords = keywords.substring(1);
                    }
                    if (keywords.charAt(keywords.length()-1) == '|') {
                        keywords = keywords.substring(0, keywords.length()-1);
                    }
                    csvRow.append(keywords.replace("|", ", ").replace(";", "_"));
                }
                csvRow.append(";");
                String imgPath = c.getString(8);
                if (imgPath != null) {
                    csvRow.append(imgPath);
                }
                csvRow.append(";");
                boolean isSuperNote = c.getInt(7)==1;
                if (isSuperNote) {
                    csvRow.append(superHashtagLabel);
                }
                csvRow.append(";");
                boolean isPrivate = c.getInt(9)==1;
                if (isPrivate) {
                    csvRow.append(privateLabel);
                }
                csvRow.append(";");
                lines.add(csvRow.toString());
                c.moveToNext();
            }
            c.close();

            // On API 19 and later a chosen document Uri is written to. Otherwise the lines go to
            // an app file named after the backup_file_csv string.
            if (fileUri != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                boolean ok = StorageFiles.writeLinesToUri(context, fileUri, lines);
                if (!ok) return "1";
            } else {
                String fileName = context.getString(R.string.backup_file_csv) + ".csv";
                StorageFiles.writeLines(context, lines, fileName);
            }
            return "-1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1";
    }

    /*
    * Get all media files from the list of notes
    */
    List<FileItem> queryMediaForBrowsing(List<String> filters, int limit, int offset, boolean includeTexts, boolean includeDocs) {
        // Flattens the media of matching notes into one FileItem per entry. limit and offset page
        // through notes, not entries, so a page can yield more or fewer items than limit.
        List<FileItem> items = new ArrayList<>();
        boolean excludeImages = includeTexts || includeDocs;
        
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(mediaJoinColumns, "Awe a JOIN Cats c on _idCat = c._id");
        queryBuilder.addWhere("a." + noteColumns[8] + " NOT NULL");

        for (String where : filters) {
            if (!where.isEmpty()) {
                queryBuilder.addWhere(where);
            }
        }

        if (limit > 0) {
            queryBuilder.limit(limit);
            queryBuilder.offset(offset);
        }

        queryBuilder.orderBy(AppSettings.getSortClause());

        database = getReadableDatabase();
        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            int key = c.getInt(0);
            String paths = c.getString(1);
            String mediaTypes = c.getString(2);
            String mediaNames = c.getString(3);
            if (mediaNames == null) {
                mediaNames = "";
            }

            if (!paths.isEmpty()) {
                List<String> pathStrings = DateTextHelper.splitByDelimiter(paths, "\u21a9");
                List<String> typeStrings = DateTextHelper.splitByDelimiter(mediaTypes, "\u21a9");
                List<String> nameStrings = DateTextHelper.splitByDelimiter(mediaNames, "\u21a9");
                for (int i = 0; i < pathStrings.size(); i++) {
                    if (pathStrings.get(i).isEmpty()) continue;

                    // divide paths of the same note
                    String[] keywords = pathStrings.get(i).split("\\|");
                    String[] mediaTypeArray = typeStrings.get(i).split("\\|");
                    String[] mediaNamesArray = null;
                    if (nameStrings.size()> i) {
                        mediaNamesArray = nameStrings.get(i).split("\\|");
                    }
                    for (int j = 0; j < keywords.length; j++) {
                        String mediaName = "";
                        if (mediaNamesArray != null && mediaNamesArray.length> j) {
                            mediaName = mediaNamesArray[j];
                        }

                        int mediaType = mediaTypeArray[j].isEmpty() ? 0 : Integer.parseInt(mediaTypeArray[j]);
                        FileItem item = new FileItem(key, keywords[j], mediaType, mediaName);
                        // excludeImages is true when either flag is set. An item is kept for
                        // includeTexts when isAudioType, for includeDocs when isTextType, and,
                        // when neither flag is set, when it is not isImageType.
                        if ((includeTexts && item.isAudioType()) ||
                                (includeDocs && item.isTextType()) ||
                                (!excludeImages && !item.isImageType())) {
                            items.add(item);
                        }
                    }
                }
            }

            c.moveToNext();
        }
        c.close();

        return items;
    }

    /**
     * One row is inserted per call, so the same uri may appear in several rows. isUriUnused counts
     * them, and deleteUriPermission removes them one at a time.
     */
    void insertUriPermission(MediaItem mediaItem) {
        database = getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(uriColumns[1], mediaItem.getUriString());
        contentValues.put(uriColumns[2], mediaItem.getTimestamp());
        contentValues.put(uriColumns[3], mediaItem.getType());

        database.insert("UriPermissions", null, contentValues);
    }

    private void deleteUriPermission(String uriStr, long noteId) {
        // delete only one permission row of this uri and note
        database = getWritableDatabase();
        // The LIMIT 1 subquery removes exactly one matching row, even when the same uri and note
        // appear more than once, so the other references still count. The uri is bound as a
        // parameter and the note id concatenated as a number.
        String delete = "DELETE FROM UriPermissions WHERE " + uriColumns[0] + " IN " +
                " (SELECT " + uriColumns[0] + " FROM UriPermissions WHERE " + uriColumns[1] + " = ? AND " + uriColumns[2] + " = " + noteId + " LIMIT 1);";
        database.execSQL(delete, new Object[]{uriStr});
    }

    /*
    * Remove all rows from table UriPermissions,
    * releasing the permissions if notes are being cleared
    */
    void clearUriPermissions(Context context, boolean isClearingNotes) {

        database = getWritableDatabase();

        // Only when notes are being cleared are the platform permissions released, one attempt per
        // row, with SecurityException ignored. The table itself is emptied in both cases.
        if (isClearingNotes && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            SqlQueryBuilder queryBuilder = new SqlQueryBuilder(new String[]{uriColumns[1]}, "UriPermissions");
            Cursor c = database.rawQuery(queryBuilder.build(), null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String uri = c.getString(0);
                Uri parsedUri = Uri.parse(uri);
                try {
                    context.getContentResolver().releasePersistableUriPermission(parsedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    // permission was not granted
                }
                c.moveToNext();
            }
            c.close();
        }

        database.execSQL("DELETE FROM UriPermissions");
    }

    /**
     * Works like queryMediaForBrowsing but also applies the privacy clause. It keeps isDocType
     * items for includeFColors, isVideoType items for includeScribbles, and image items when
     * neither flag is set.
     */
    List<FileItem> queryMediaForFolder(List<String> filters, int limit, int offset, boolean includeFColors, boolean includeScribbles) {
        List<FileItem> items = new ArrayList<>();
        boolean excludeImages = includeFColors || includeScribbles;
        
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(mediaJoinColumns, "Awe a JOIN Cats c on _idCat = c._id");

        for (String where : filters) {
            if (!where.isEmpty()) {
                queryBuilder.addWhere(where);
            }
        }

        if (limit > 0) {
            queryBuilder.limit(limit);
            queryBuilder.offset(offset);
        }

        // exclude private note?
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());

        queryBuilder.orderBy(AppSettings.getSortClause());

        database = getReadableDatabase();

        // The query and all parsing sit in one try block. Any exception is logged with the query
        // text, and the items collected before it are returned.
        try {
            Cursor c = database.rawQuery(queryBuilder.build(), null);
            c.moveToFirst();
    
            while (!c.isAfterLast()) {
                int key = c.getInt(0);
                String paths = c.getString(1);
                String mediaTypes = c.getString(2);
                String mediaNames = c.getString(3);
                if (mediaNames == null) {
                    mediaNames = "";
                }

                if (!paths.isEmpty()) {
                    List<String> pathStrings = DateTextHelper.splitByDelimiter(paths, "\u21a9");
                    List<String> typeStrings = DateTextHelper.splitByDelimiter(mediaTypes, "\u21a9");
                    List<String> nameStrings = DateTextHelper.splitByDelimiter(mediaNames, "\u21a9");
                    for (int i = 0; i < pathStrings.size(); i++) {
                        if (pathStrings.get(i).isEmpty()) continue;

                        // divide paths of the same note
                        String[] keywords = pathStrings.get(i).split("\\|");
                        String[] mediaTypeArray = typeStrings.get(i).split("\\|");
                        String[] mediaNameArray = null;
                        if (nameStrings.size()> i) {
                            mediaNameArray = nameStrings.get(i).split("\\|");
                        }
                        for (int j = 0; j < keywords.length; j++) {
                            String mediaName = "";
                            if (mediaNameArray != null && mediaNameArray.length> j) {
                                mediaName = mediaNameArray[j];
                            }

                            int mediaType = mediaTypeArray[j].isEmpty() ? 0 : Integer.parseInt(mediaTypeArray[j]);
                            FileItem item = new FileItem(key, keywords[j], mediaType, mediaName);
                            if ((includeFColors && (item.isDocType())) ||
                                    (includeScribbles && item.isVideoType()) ||
                                    (!excludeImages && item.isImageType())) {
                                items.add(item);
                            }
                        }
                    }
                }

                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            StorageFiles.appendLog(context, "exceptions", "getFolderMediaBeans: " + queryBuilder.build());
        }

        return items;
    }

    /* Look up attached media in the media store by name and store their content uris */
    void fixMediaUris() {
        // For each note with stored media names, each local entry is looked up in the media store
        // by display name or title. The lookup tries the content uri for the entry's type, then
        // the alternate uri for it, then the one for type 4. A hit with a positive id replaces the
        // path with "contentUri/id" and raises a type below 10 by 10, so 0 becomes 10.
        database = getWritableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(mediaColumns, "Awe");
        // Names are what the media store is searched by, so notes without them are skipped.
        queryBuilder.addWhere(noteColumns[15] + " NOT NULL AND " + noteColumns[15] + " <> ''");

        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();

        Map<Integer, String> sourceUrls = new HashMap<>();
        Map<Integer, String> mediaTypes = new HashMap<>();
        String[] idColumn = {"_id"};

        while (!c.isAfterLast()) {
            String paths = c.getString(1);
            // A leading pipe is dropped before splitting. The rebuilt string never starts with
            // one, so such a note always counts as changed.
            if (paths.startsWith("|")) {
                paths = paths.substring(1);
            }
            String types = c.getString(2);
            if (types == null) {
                types = "";
            }
            String names = c.getString(3);

            StringBuilder sourceUrlBuilder = new StringBuilder();
            StringBuilder mediaTypesBuilder = new StringBuilder();

            if (!paths.isEmpty()) {
                // note may have more than 1 image path, separated by | and ↩
                List<String> pathStrings = DateTextHelper.splitByDelimiter(paths, "\u21a9");
                List<String> typeStrings = DateTextHelper.splitByDelimiter(types, "\u21a9");
                List<String> nameStrings = DateTextHelper.splitByDelimiter(names, "\u21a9");

                for (int s = 0; s < pathStrings.size(); s++) {

                    if (s > 0) { // add again same delimiter
                        sourceUrlBuilder.append("\u21a9");
                        mediaTypesBuilder.append("\u21a9");
                    }
                    // get paths, types and names for the same note
                    String[] keywords = pathStrings.get(s).split("\\|");
                    boolean hasMediaType = !typeStrings.get(s).isEmpty();
                    String[] mediaTypeArray = typeStrings.get(s).split("\\|");
                    String[] mediaNamesArray = nameStrings.get(s).split("\\|");

                    for (int j = 0; j < keywords.length; j++) {

                        // The pipe is written before the emptiness check, so an empty entry keeps
                        // its slot when something precedes it. Nothing is written before the first
                        // appended entry of the output.
                        if (j > 0 && sourceUrlBuilder.length() > 0 && mediaTypesBuilder.length() > 0) { // add again same delimiter
                            sourceUrlBuilder.append("|");
                            mediaTypesBuilder.append("|");
                        }

                        if (keywords[j].isEmpty()) continue;

                        int mediaType = 0;
                        if (hasMediaType && mediaTypeArray.length > j && !mediaTypeArray[j].isEmpty()) {
                            mediaType = Integer.parseInt(mediaTypeArray[j]);
                        }
                        // Entries of an online type keep their original path and type.
                        if (!MediaUtils.isOnlineType(mediaType)) {
                            long id;
                            String mediaName = MediaUtils.getLastSegment(mediaNamesArray[j]);
                            String[] selectionArgs = {mediaName, mediaName};
                            String whereClause = "_display_name = ? OR title = ?";
                            final Uri originContentUri = MediaUtils.contentUriForType(mediaType, false);
                            Cursor c1;
                            try {
                                c1 = context.getContentResolver().query(originContentUri, idColumn, whereClause, selectionArgs, null);
                            } catch (IllegalArgumentException | SecurityException e) {
                                c1 = null;
                            } catch (Exception e) {
                                StorageFiles.appendLog(context, "exceptions", "reindexing " + paths + " " + types + " " + names + "(s=" + s + ", j=" + j + ")");
                                c1 = null;
                            }
                            if (c1 != null && c1.moveToFirst()) {
                                int columnIndex = c1.getColumnIndex(idColumn[0]);
                                if (columnIndex > -1) {
                                    id = c1.getLong(columnIndex);
                                    if (id > 0) {
                                        // keep consistency between mediaType column and permissions table
                                        keywords[j] = originContentUri.toString() + "/" + id;
                                        if (mediaType < 10) {
                                            mediaType += 10;
                                        }
                                    }
                                } else {
                                    id = -1;
                                }
                                c1.close();
                            } else {
                                id = -1;
                            }
                            // id is -1 only when there was no cursor, no row or no _id column. A
                            // found row with id 0 or less stops the search without replacing the
                            // path.
                            if (-1 == id) {
                                // try to find the file in the second content uri of this type
                                final Uri audioContentUri = MediaUtils.contentUriForType(mediaType, true);
                                try {
                                    c1 = context.getContentResolver().query(audioContentUri, idColumn, whereClause, selectionArgs, null);
                                } catch (IllegalArgumentException | SecurityException e) {
                                    c1 = null;
                                } catch (Exception e) {
                                    StorageFiles.appendLog(context, "exceptions", "reindexing " + paths + " " + types + " " + names + "(s=" + s + ", j=" + j + ")");
                                    c1 = null;
                                }
                                if (c1 != null && c1.moveToFirst()) {
                                    int columnIndex = c1.getColumnIndex(idColumn[0]);
                                    if (columnIndex > -1) {
                                        id = c1.getLong(columnIndex);
                                        if (id > 0) {
                                            // keep consistency between mediaType column and permissions table
                                            keywords[j] = audioContentUri.toString() + "/" + id;
                                            if (mediaType < 10) {
                                                mediaType += 10;
                                            }
                                        }
                                    }
                                    c1.close();
                                }
                                // The last attempt uses the uri for type 4 whatever the entry's
                                // own type, and unlike the earlier attempts it logs every
                                // exception.
                                if (-1 == id) {
                                    // try to find the file among generic files
                                    final Uri filesContentUri = MediaUtils.contentUriForType(4, false);
                                    try {
                                        c1 = context.getContentResolver().query(filesContentUri, idColumn, whereClause, selectionArgs, null);
                                    } catch (IllegalArgumentException e) {
                                        c1 = null;
                                        StorageFiles.appendLog(context, "exceptions", "reindexing " + paths + " " + types + " " + names + "(s=" + s + ", j=" + j + ")");
                                    } catch (SecurityException e) {
                                        c1 = null;
                                        StorageFiles.appendLog(context, "exceptions", "reindexing " + paths + " " + types + " " + names + "(s=" + s + ", j=" + j + ")");
                                    } catch (Exception e) {
                                        c1 = null;
                                        StorageFiles.appendLog(context, "exceptions", "reindexing " + paths + " " + types + " " + names + "(s=" + s + ", j=" + j + ")");
                                    }
                                    if (c1 != null && c1.moveToFirst()) {
                                        int columnIndex = c1.getColumnIndex(idColumn[0]);
                                        if (columnIndex > -1) {
                                            long fileId = c1.getLong(columnIndex);
                                            if (fileId > 0) {
                                                keywords[j] = filesContentUri.toString() + "/" + fileId;
                                                if (mediaType < 10) {
                                                    mediaType += 10;
                                                }
                                            }
                                        }
                                        c1.close();
                                    }
                                }
                            }
                        }
                        sourceUrlBuilder.append(keywords[j]);
                        mediaTypesBuilder.append(mediaType);
                    }
                }
                String newPaths = sourceUrlBuilder.toString();
                String newTypes = mediaTypesBuilder.toString();
                // Only notes whose rebuilt path string differs are collected, and the writes
                // happen after the cursor is closed.
                if (!paths.equals(newPaths)) {
                    sourceUrls.put(c.getInt(0), newPaths);
                    mediaTypes.put(c.getInt(0), newTypes);
                }
            }
            c.moveToNext();
        }

        c.close();
        // save changes to database
        for (Integer noteId : sourceUrls.keySet()) {
            // Paths and types are bound as parameters, so quotes inside them cannot break the
            // statement.
            String sql = "UPDATE Awe SET " + noteColumns[8] + " = ?, " + noteColumns[10] + " = ? WHERE " + noteColumns[0] + " = " + noteId + ";";
            database.execSQL(sql, new Object[]{sourceUrls.get(noteId), mediaTypes.get(noteId)});
        }
    }

    /* Fill the mediaNames column of notes that have media but no names */
    public synchronized void updateMediaNames() {
        database = getWritableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(new String[]{noteColumns[0], noteColumns[8], noteColumns[10]}, "Awe");
        queryBuilder.addWhere(noteColumns[8] + " NOT NULL");
        queryBuilder.addWhere(noteColumns[8] + " <> ''");
        // Picks up the notes that upgrade step 9 marked with '' and that have media paths.
        queryBuilder.addWhere(noteColumns[15] + " = ''");

        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();
        SparseArray<String> catNames = new SparseArray<>();
        SparseArray<String> noteNames = new SparseArray<>();

        while (!c.isAfterLast()) {
            String paths = c.getString(1);
            String mediaTypes = c.getString(2);
            if (mediaTypes == null) {
                mediaTypes = "";
            }

            StringBuilder nameBuilder = new StringBuilder();

            if (!paths.isEmpty()) {
                List<String> pathStrings = DateTextHelper.splitByDelimiter(paths, "\u21a9");
                List<String> typeStrings = DateTextHelper.splitByDelimiter(mediaTypes, "\u21a9");

                for (int i = 0; i < pathStrings.size(); i++) {

                    if (i > 0) { // add again same delimiter
                        nameBuilder.append("\u21a9");
                    }
                    // get paths and types for the same note
                    String[] keywords = pathStrings.get(i).split("\\|");
                    boolean hasMediaType = !typeStrings.get(i).isEmpty();
                    String[] mediaTypeArray = typeStrings.get(i).split("\\|");

                    for (int j = 0; j < keywords.length; j++) {

                        if (j > 0) { // add again same delimiter
                            nameBuilder.append("|");
                        }

                        String mediaName;

                        // For a media type the name comes from querying the content resolver with
                        // the path as a uri. Otherwise it is taken from the path string itself.
                        if (hasMediaType && MediaUtils.isMediaType(Integer.parseInt(mediaTypeArray[j]))) {
                            mediaName = MediaUtils.queryFileName(context, Uri.parse(keywords[j]));
                        } else {
                            mediaName = MediaUtils.getFileName(keywords[j]);
                        }
                        nameBuilder.append(mediaName);
                    }
                }

                noteNames.put(c.getInt(0), nameBuilder.toString());
            }
            c.moveToNext();
        }

        c.close();
        // save changes to database
        for (int i = 0; i < catNames.size(); i++) {
            int noteId = catNames.keyAt(i);
            String name = catNames.get(noteId);
            String sql = "UPDATE Cats SET mediaName = '" + name + "' WHERE " + noteColumns[0] + " = " + noteId + ";";
            try {
                database.execSQL(sql);
            } catch (SQLiteException e) {
                StorageFiles.appendLog(context, "exceptions", "setMediaNames: " + sql);
            }
        }

        for (int i = 0; i < noteNames.size(); i++) {
            int noteId = noteNames.keyAt(i);
            String name = noteNames.get(noteId);
            // The name is bound as a parameter. A failed update is logged with its SQL and the
            // remaining notes are still processed.
            String sql = "UPDATE Awe SET " + noteColumns[15] + " = ? WHERE " + noteColumns[0] + " = " + noteId + ";";
            try {
                database.execSQL(sql, new Object[]{name});
            } catch (SQLiteException e) {
                StorageFiles.appendLog(context, "exceptions", "setMediaNames: " + sql);
            }
        }
    }

    /*
     * Check attached media files of all notes.
     * Returns "missing/checked" if some files are missing, otherwise an empty string.
     */
    String checkMediaFiles(Context context) {
        // Walks every note with a path, without privacy filtering. The result counts as
        // "missing/checked", so 3 missing out of 12 checked gives "3/12", and it is "" when
        // nothing is missing.
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(mediaColumns, "Awe");
        queryBuilder.addWhere(noteColumns[8] + " NOT NULL");

        // no limits
        queryBuilder.limit(-1);

        Cursor c = database.rawQuery(queryBuilder.build(), null);

        c.moveToFirst();
        String TYPE_PHOTO = String.valueOf(0);
        String TYPE_SCRIBA = String.valueOf(1);
        String TYPE_FCOLOR = String.valueOf(10);
        String TYPE_SIMPLE = String.valueOf(11);
        int numNotFound = 0;
        int totalItems = 0;
        while (!c.isAfterLast()) {
            String paths = c.getString(1);
            String mediaTypes = c.getString(2);

            if (!paths.isEmpty()) {
                // divide paths of the same note
                String[] keywords = paths.split("[|\u21a9]");
                String[] mediaTypeArray = null;
                if (mediaTypes != null && !mediaTypes.isEmpty()) {
                    mediaTypeArray = mediaTypes.split("[|\u21a9]");
                }

                for (int j = 0; j < keywords.length; j++) {
                    boolean fileExists;
                    // A missing or empty type, type "0" or type "1" is checked as a plain file,
                    // and "10" or "11" by type. Any other type is skipped and not counted in the
                    // total.
                    if (mediaTypeArray == null || mediaTypeArray.length <= j || "".equals(mediaTypeArray[j]) || TYPE_PHOTO.equals(mediaTypeArray[j])) {
                        fileExists = BitmapUtils.checkFile(context, keywords[j]);
                    } else if (TYPE_SCRIBA.equals(mediaTypeArray[j])) {
                        fileExists = BitmapUtils.checkFile(context, keywords[j]);
                    } else if (TYPE_FCOLOR.equals(mediaTypeArray[j]) || TYPE_SIMPLE.equals(mediaTypeArray[j])) {
                        fileExists = BitmapUtils.checkFileOfType(context, keywords[j], Integer.parseInt(mediaTypeArray[j]));
                    } else {
                        // other media types are not checked
                        continue;
                    }
                    totalItems++;

                    if (!fileExists) {
                        numNotFound++;
                    }
                }
            }
            c.moveToNext();
        }
        c.close();
        return numNotFound > 0 ? numNotFound + "/" + totalItems : "";
    }

    /**
     * Returns one random image path from a single random note of the month, or "" when none is
     * found. With notagPicture a super-only query runs first, and queryBuilder without that
     * condition is used as the fallback.
     */
    String pickRandomMediaPath(int yearMonth, String filter, boolean notagPicture) {

        List<String> images = new ArrayList<>();

        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(mediaColumns, "Awe");
        queryBuilder.addWhere(noteColumns[4] + " between " + yearMonth + "01 AND " + yearMonth + "31");
        queryBuilder.addWhere(noteColumns[8] + " NOT NULL AND " + noteColumns[8] + " != \"\"");
        // LIKE matches substrings of the joined type string, so a note is kept if any type
        // contains 0, 3 or 10. Each entry's type is checked exactly in Java below.
        queryBuilder.addWhere(noteColumns[10] + " IS NULL OR " + noteColumns[10] + " = \"\" OR " + noteColumns[10] + " LIKE \"%0%\" OR " + noteColumns[10] + " LIKE \"%3%\" OR " + noteColumns[10] + " LIKE \"%10%\"");
        queryBuilder.addWhere(filter);
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());
        queryBuilder.orderBy("RANDOM()");
        queryBuilder.limit(1);

        String MEDIA_TYPE_PHOTO = String.valueOf(0);
        String MEDIA_TYPE_SIMPLE = String.valueOf(3);
        String MEDIA_TYPE_FCOLOR = String.valueOf(10);

        // prefer featured notes
        if (notagPicture) {
            SqlQueryBuilder queryFeaturedBuilder = new SqlQueryBuilder(queryBuilder);
            queryFeaturedBuilder.addWhere(noteColumns[7] + " = 1");

            Cursor c = database.rawQuery(queryFeaturedBuilder.build(), null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String paths = c.getString(1);
                String mediaTypes = c.getString(2);

                if (!paths.isEmpty()) {
                    List<String> pathStrings = DateTextHelper.splitByDelimiter(paths, "\u21a9");
                    List<String> typeStrings = null;
                    if (mediaTypes != null && !mediaTypes.isEmpty()) {
                        typeStrings = DateTextHelper.splitByDelimiter(mediaTypes, "\u21a9");
                    }
                    for (int i = 0; i < pathStrings.size(); i++) {

                        // divide paths of the same note
                        String[] keywords = pathStrings.get(i).split("\\|");
                        String[] mediaTypeArray = null;
                        if (typeStrings != null) {
                            mediaTypeArray = typeStrings.get(i).split("\\|");
                        }

                        for (int j = 0; j < keywords.length; j++) {

                            // With no type string every entry counts as an image. Otherwise only
                            // empty types and "0", "10" and "3" are kept.
                            if (mediaTypeArray == null || "".equals(mediaTypeArray[j]) || MEDIA_TYPE_PHOTO.equals(mediaTypeArray[j]) || MEDIA_TYPE_FCOLOR.equals(mediaTypeArray[j]) || MEDIA_TYPE_SIMPLE.equals(mediaTypeArray[j])) {
                                images.add(keywords[j]);
                            }
                        }
                    }
                }
                c.moveToNext();
            }
            c.close();
        }

        if (images.isEmpty()) {
            Cursor c = database.rawQuery(queryBuilder.build(), null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                String paths = c.getString(1);
                String mediaTypes = c.getString(2);

                if (!paths.isEmpty()) {
                    List<String> pathStrings = DateTextHelper.splitByDelimiter(paths, "\u21a9");
                    List<String> typeStrings = null;
                    if (mediaTypes != null && !mediaTypes.isEmpty()) {
                        typeStrings = DateTextHelper.splitByDelimiter(mediaTypes, "\u21a9");
                    }
                    for (int i = 0; i < pathStrings.size(); i++) {

                        // divide paths of the same note
                        String[] keywords = pathStrings.get(i).split("\\|");
                        String[] mediaTypeArray = null;
                        if (typeStrings != null) {
                            mediaTypeArray = typeStrings.get(i).split("\\|");
                        }

                        for (int j = 0; j < keywords.length; j++) {

                            if (mediaTypeArray == null || "".equals(mediaTypeArray[j]) || MEDIA_TYPE_PHOTO.equals(mediaTypeArray[j]) || MEDIA_TYPE_FCOLOR.equals(mediaTypeArray[j]) || MEDIA_TYPE_SIMPLE.equals(mediaTypeArray[j])) {
                                images.add(keywords[j]);
                            }
                        }
                    }
                }
                c.moveToNext();
            }
            c.close();
        }

        String imagePath = "";
        if (images.size() > 0) {
            // Math.random() is below 1, so the index stays within 0 and size - 1.
            imagePath = images.get((int) (Math.random() * images.size()));
        }

        return imagePath;
    }

    public void reloadMosaics(Context context, boolean onlyDeletePreviousMosaics) {
        database = getWritableDatabase();

        // true rebuilds the Mosaics table first, so the asset rows replace the old ones. false
        // appends them to whatever is already there.
        if (onlyDeletePreviousMosaics) {
            database.execSQL("DROP TABLE Mosaics");

            // create mosaics table
            String createMosaics = "CREATE TABLE Mosaics ( ";

            for (int i = 0; i < mosaicColumns.length; i++) {
                createMosaics += mosaicColumns[i] + mosaicColumnTypes[i];
            }
            createMosaics += ");";
            database.execSQL(createMosaics);
        }

        List<String> dbRows = StorageFiles.readAssetLines(context, "mosaics");
        try {
            database.beginTransaction();
            ContentValues contentValues;
            // Each asset line holds numPics, layout, imgNumber, factor and bigFactor, separated by
            // ";", in that order.
            for (String row : dbRows) {
                contentValues = new ContentValues();
                String[] values = row.split(";");
                contentValues.put(mosaicColumns[1], values[0]);
                contentValues.put(mosaicColumns[2], values[1]);
                contentValues.put(mosaicColumns[3], values[2]);
                contentValues.put(mosaicColumns[4], values[3]);
                contentValues.put(mosaicColumns[5], values[4]);
                database.insert("Mosaics", null, contentValues);
            }
            // isFirstInstall is cleared only after every row is inserted. On an exception the
            // inserts roll back and the flag stays as it was.
            database.setTransactionSuccessful();
            AppSettings.isFirstInstall = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /*
     * Get a random image for each note in the list
     */
    List<FileItem> pickRandomMedia(List<String> filters, int limit) {

        List<FileItem> mediaList = new ArrayList<>();
        List<FileItem> keywords = new ArrayList<>();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(mediaColumns, "Awe");

        for (String filter : filters) {
            if (!filter.isEmpty()) {
                queryBuilder.addWhere(filter);
            }
        }

        // exclude private note?
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());

        // get 3 times items than requested, then filter further
        queryBuilder.limit(limit * 3);
        queryBuilder.orderBy("RANDOM()");
        database = getReadableDatabase();

        Cursor c = database.rawQuery(queryBuilder.build(), null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            String paths = c.getString(1);
            String mediaTypes = c.getString(2);
            String mediaNames = c.getString(3);

            if (!paths.isEmpty()) {
                // The same list is reused for each note, so clearing it keeps candidates from
                // leaking across notes.
                keywords.clear();
                // note may have more than 1 image path, separated by | and ↩
                List<String> pathStrings = DateTextHelper.splitByDelimiter(paths, "\u21a9");
                List<String> typeStrings = null;
                if (mediaTypes != null && !mediaTypes.isEmpty()) {
                    typeStrings = DateTextHelper.splitByDelimiter(mediaTypes, "\u21a9");
                }
                List<String> nameStrings = DateTextHelper.splitByDelimiter(mediaNames, "\u21a9");

                for (int i = 0; i < pathStrings.size(); i++) {

                    // divide paths of the same note
                    String[] mediaUrls = pathStrings.get(i).split("\\|");
                    String[] mediaTypeArray = null;
                    if (typeStrings != null) {
                        mediaTypeArray = typeStrings.get(i).split("\\|");
                    }

                    String[] mediaNamesArray = null;
                    if (nameStrings.size()> i && nameStrings.get(i) != null) {
                        mediaNamesArray = nameStrings.get(i).split("\\|");
                    } else {
                        // Without stored names the array is filled with nulls, and each entry then
                        // gets "" as its name.
                        mediaNamesArray = new String[mediaUrls.length];
                    }

                    for (int j = 0; j < mediaUrls.length; j++) {

                        int mediaType = 0;
                        // An empty or missing type counts as 0. Types other than 0, 3 and 10 are
                        // marked -1 and skipped.
                        if (mediaTypeArray != null && !"".equals(mediaTypeArray[j])) {
                            mediaType = Integer.parseInt(mediaTypeArray[j]);
                            if (mediaType != 0 &&
                                    mediaType != 3 &&
                                    mediaType != 10) {
                                // only media types 0, 3 and 10 are kept
                                mediaType = -1;
                            }
                        }

                        if (mediaType > -1) {
                            String mediaName = "";
                            if (mediaNamesArray.length> j && mediaNamesArray[j] != null) {
                                mediaName = mediaNamesArray[j];
                            }

                            keywords.add(new FileItem(c.getInt(0), mediaUrls[j], mediaType, mediaName));
                        }
                    }
                }
                if (keywords.size() > 0) {
                    // picks only one image from note
                    mediaList.add(keywords.get((int) (Math.random() * keywords.size())));
                }
            }
            c.moveToNext();
        }
        c.close();

        return mediaList;
    }

    /*
    * Get the title and details of a random note
    * recorded on a specific month, preferring super notes.
    */
    String getTitleForMonth(int yearMonth, String filter) {

        SqlQueryBuilder queryBuilder;

        queryBuilder = new SqlQueryBuilder(titleDetailsColumns, "Awe");
        queryBuilder.addWhere(noteColumns[4] + " between " + yearMonth + "01 AND " + yearMonth + "31");
        // Title and details are ORed together as one condition, so notes with either one qualify.
        queryBuilder.addWhere(noteColumns[3] + " != \"\" OR " + noteColumns[6] + " != \"\"");
        queryBuilder.addWhere(filter);
        queryBuilder.addWhere(AppSettings.getPrivacyFilterClause());
        queryBuilder.orderBy("RANDOM()");
        queryBuilder.limit(1);

        SqlQueryBuilder queryBuilder2 = new SqlQueryBuilder(queryBuilder);
        queryBuilder2.addWhere(noteColumns[7] + " = 1");

        Cursor c = database.rawQuery(queryBuilder2.build(), null);

        c.moveToFirst();
        String title = "";
        while (!c.isAfterLast()) {
            String t = c.getString(0);
            String d = c.getString(1);
            if (t != null) {
                title = t;
            }
            if (d != null) {
                if (!title.isEmpty()) title += " -";
                title += " " + d;
            }
            c.moveToNext();
        }
        c.close();

        // Only when the super query gave nothing is the wider query run.
        if (title.isEmpty()) {
            c = database.rawQuery(queryBuilder.build(), null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String t = c.getString(0);
                String d = c.getString(1);
                if (t != null) {
                    title = t;
                }
                if (d != null) {
                    if (!title.isEmpty()) title += " -";
                    title += " " + d;
                }
                c.moveToNext();
            }
            c.close();
        }
        return title;
    }

    /**
     * Sums the counters over all categories. A note in two categories adds 2, so the total counts
     * category memberships, not distinct notes.
     */
    public long getTotalCount(boolean isSuperHashtag) {
        long numTotal = 0;
        database = getReadableDatabase();
        String[] columnName = isSuperHashtag ? sumNumSuperColumn : sumNumColumn;

        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(columnName, "Cats");
        Cursor c = database.rawQuery(queryBuilder.build(), null);
        c.moveToFirst();

        if (!c.isAfterLast()) {
            numTotal = c.getLong(0);
        }
        c.close();

        return numTotal;
    }

    void clearNoteColumn(String column) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues(1);
        values.put(column, "");
        // An empty WHERE clause updates every note, setting the named column to '' on all rows.
        database.update("Awe", values, "", null);
    }

    public void resetDatabase(Context context) {
        database = getWritableDatabase();
        database.execSQL("DROP TABLE Tags");
        database.execSQL("DROP TABLE Awe");
        database.execSQL("DROP TABLE Cats");
        // Permissions are released and their rows removed while the UriPermissions table still
        // exists, before it is dropped and created again by createTables.
        clearUriPermissions(context, true);
        database.execSQL("DROP TABLE UriPermissions");
        createTables(database);
        // reloadMosaics(true) drops and rebuilds Mosaics, so the asset rows replace the existing
        // ones.
        reloadMosaics(context,true);
    }

    /**
     * Lowers num, and numSuper for super notes, of the tag with this name in this category. It
     * does nothing when no such row exists, and rows are not removed at zero; queries skip them
     * with "> 0" conditions.
     */
    public synchronized void decrementTag(Integer catId, String keyword, boolean isSuperHashtag) {
        String superQuery = "";
        if (isSuperHashtag) {
            superQuery = ", numSuper = numSuper - 1";
        }
        String sql = "UPDATE Tags SET num = num - 1" + superQuery +
                " WHERE name = ?" +
                " AND _idCat = " + catId + ";";
        database.execSQL(sql, new Object[]{keyword});
    }

    /**
     * Only the super counter changes. It is used when a note's super flag flips but the keyword
     * stays.
     */
    public synchronized void decrementSuperTag(Integer catId, String binaryString) {
        String sql = "UPDATE Tags SET numSuper = numSuper - 1" +
                " WHERE name = ? AND _idCat = " + catId + ";";
        database.execSQL(sql, new Object[]{binaryString});
    }

    /*
    * Add new category to database, if it
    * exists only increment the num counter
    */
    public synchronized long addCategory(ColorItem item) {

        database = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        long res = -1;

        // An id of -1 or less means a new category. Otherwise the existing row's num goes up by
        // one and -1 is returned.
        if (item.getId() > -1) {
            // The counter is raised in SQL, so num + 1 is evaluated as an expression.
            database.execSQL("UPDATE Cats SET " + catColumns[2] + " = " + catColumns[2] + " + 1 WHERE " + catColumns[0] + " = ?", new Object[]{item.getId()});
        } else {
            contentValues.put(catColumns[1], item.getText());
            if (item.getColorIndex() > -1) {
                contentValues.put(catColumns[4], item.getColorIndex()); // color
            }
            // Returns the new row id. colorId is left NULL when the color index is -1 or less.
            res = database.insert("Cats", null, contentValues);
        }
        return res;
    }

    /*
   * Save a category to database
   */
    public synchronized long saveCategory(ColorItem item) {

        // A negative id inserts through addCategory and returns the new id. For existing
        // categories the result stays -1.
        long res = -1;
        if (item.getId() < 0) {
            res = addCategory(item);
        } else {
            database = getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            // A null text means delete. Notes are reassigned before the category's row and tags
            // are removed, so notes left with no category land in General, with General's counters
            // raised.
            if (item.getText() == null) {
                // delete category from database
                String id = String.valueOf(item.getId());
                removeTagFromNotes(id);
                database.delete("Cats", catColumns[0] + " = ?", new String[]{id});
                database.delete("Tags", tagColumns[1] + " = ?", new String[]{id});
            } else {
                // Renaming or recoloring touches only the Cats row. Notes keep referring to the
                // category by id.
                contentValues.put(catColumns[1], item.getText());
                contentValues.put(catColumns[4], item.getColorIndex()); // color
                // update category on database
                database.update("Cats", contentValues, catColumns[0] + " = ?", new String[]{String.valueOf(item.getId())});
            }
        }

        return res;
    }

    /**
     * Straight double quotes are replaced by curly ones before both the lookup and the insert, so
     * stored names never hold a straight quote. A missing tag is inserted with num 1 and numSuper
     * 1 or 0, for example "rock" in category 3 for a super note.
     */
    synchronized public void incrementTag(Integer catId, String path, boolean isSuperHashtag) {

        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(tagNumColumns, "Tags");
        String safePath = path.replace("\"", "“");
        queryBuilder.addWhere("name = ?");
        queryBuilder.addWhere("_idCat = " + catId);

        Cursor c = database.rawQuery(queryBuilder.build(), new String[]{safePath});
        c.moveToFirst();
        // The cursor is only used to test for an existing row, and it is closed in both branches.
        if (c.getCount() > 0) {
            String superQuery = "";
            if (isSuperHashtag) {
                superQuery = ", numSuper = numSuper + 1";
            }
            String sql = "UPDATE Tags SET num = num + 1" + superQuery +
                    " WHERE name = ?" +
                    " AND _idCat = " + catId + ";";
            database.execSQL(sql, new Object[]{safePath});
            c.close();
        } else {
            c.close();
            int numSuperTag = isSuperHashtag ? 1:0;
            // add a new keyword to db
            ContentValues cValues = new ContentValues();
            cValues.put(tagColumns[2], safePath);
            cValues.put(tagColumns[1], catId);
            cValues.put(tagColumns[3], 1);
            cValues.put(tagColumns[4], numSuperTag);
            database.insert("Tags", null, cValues);
        }
    }

    /**
     * Applies the same quote replacement as incrementTag so the name matches what was stored.
     * Unlike incrementTag it does not insert, so a missing tag is left missing.
     */
    public synchronized void incrementSuperTag(Integer catId, String binaryString) {

        String safeString = binaryString.replace("\"", "“");
        String sql = "UPDATE Tags SET numSuper = numSuper + 1" +
                " WHERE name = ?" +
                " AND _idCat = " + catId + ";";
        database.execSQL(sql, new Object[]{safeString});
    }

    /**
     * Regenerate the categories table, keeping its rows
     * and adding the General category (id 1) if missing.
     */
    public void rebuildCategoriesTable() {

        List<String> categories = new ArrayList<>();

        // read old table and store categories in memory
        Cursor c = queryCategories(null, catColumns[0] + " ASC");

        c.moveToFirst();

        while (!c.isAfterLast()) {
            // A NULL colorId reads as 0 through getInt, so the rebuilt row stores 0.
            String cat = c.getInt(0) + ";";
            cat += c.getString(1).replace(";", "¨") + ";";
            cat += c.getInt(2) + ";";
            cat += c.getInt(3) + ";";
            cat += c.getInt(4) + ";";

            categories.add(cat);
            c.moveToNext();
        }
        c.close();

        // fix first row if missing
        if (categories.isEmpty() || categories.get(0).charAt(0) != '1') {
            // id 1, name General, no notes, colorId 7
            String firstCat = "1;General;0;0;7;";
            categories.add(0, firstCat);
        }

        // destroy old table version
        database = getWritableDatabase();
        // DROP and CREATE run before the transaction starts, so a failure during the inserts rolls
        // back only the inserts.
        database.execSQL("DROP TABLE Cats");
        String createCats = "CREATE TABLE Cats ( ";
        for (int i = 0; i < catColumns.length; i++) {
            createCats += catColumns[i] + catColumnTypes[i];
        }
        createCats += ");";
        database.execSQL(createCats);

        // store collected data in new table
        ContentValues cValues;
        String[] cols;
        database.beginTransaction();
        try {
            for (int i = 0; i < categories.size(); i++) {
                cValues = new ContentValues();
                // split drops trailing empty strings, so the row's final ";" adds no sixth value,
                // and index j lines up with catColumns[j].
                cols = categories.get(i).split(";");
                for (int j = 0; j < cols.length; j++) {
                    if (cols[j] != null && !cols[j].trim().isEmpty()) {
                        if (j == 1) {
                            cols[j] = cols[j].trim().replace("¨", ";");
                        }
                        cValues.put(catColumns[j], cols[j].trim());
                    } else {
                        cValues.put(catColumns[j], "");
                    }
                }
                database.insert("Cats", null, cValues);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The caller owns the returned cursor and must close it. Each where entry becomes one
     * condition, and order is passed to the builder as given.
     */
    public Cursor queryCategories(List<String> where, String order) {
        database = getReadableDatabase();
        SqlQueryBuilder queryBuilder = new SqlQueryBuilder(catColumns, "Cats");

        if (where != null && !where.isEmpty()) {
            for (String filter : where) {
                queryBuilder.addWhere(filter);
            }
        }
        queryBuilder.orderBy(order);

        return database.rawQuery(queryBuilder.build(), null);
    }

    public synchronized void countTag(PaletteItem item, boolean isSuperHashtag) {

        // A known tag id is incremented directly, matched on id and on the item's source id as
        // category. Otherwise incrementTag looks the tag up by name and creates it when missing.
        if (item.getId() > -1) {
            String superQuery = "";
            if (isSuperHashtag) {
                superQuery = ", numSuper = numSuper + 1";
            }
            String sql = "UPDATE Tags SET num = num + 1" + superQuery +
                    " WHERE _id = " + item.getId() +
                    " AND _idCat = " + item.getSourceId() + ";";
            database.execSQL(sql);
        } else {
            incrementTag(item.getSourceId(), item.getText(), isSuperHashtag);
        }
    }
}
