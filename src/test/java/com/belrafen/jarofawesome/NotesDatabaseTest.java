/*
 * Exercises NotesDatabase and CategoryRegistry together, building notes and categories the way the
 * editors do and checking rows, per-category counts, tag counts and media queries read back
 * through the database. setUp deletes the database file and clears the singleton so each test gets
 * a fresh store with General as id 1 and Family as the second category. Categories must be
 * registered, saved and reloaded in that order so CategoryRegistry lookups in buildNote return the
 * saved items. Counters are checked through category and tags, which read from the database rather
 * than from the objects the test built.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import com.belrafen.jarofawesome.media.ColorItem;
import com.belrafen.jarofawesome.media.FileItem;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.media.PaletteItem;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives the note store the way the note editor (ActivityAddAwe) and the category editor
 * (CatEditFragment) do, and reads the rows, counters and media back.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesDatabaseTest {

    /**
     * Stored as the note's date and read back through getType, so the round trip shows the value
     * lands in that field.
     */
    private static final int DATE = 20240315;

    private Context context;
    private NotesDatabase db;
    /**
     * Id of the second category, taken from saveCategory rather than assumed.
     */
    private int familyId;

    @Before
    public void setUp() throws Exception {
        // The singleton must be cleared before getInstance, otherwise the instance bound to the
        // previous test's closed database would be reused.
        resetSingleton();
        context = RuntimeEnvironment.getApplication();
        // These static settings are fixed here so the queries do not depend on values left by
        // other tests.
        AppSettings.minTagCount = 1;
        AppSettings.maxTagCount = -1;
        AppSettings.privateFilterEnabled = false;
        AppSettings.privateOnly = false;
        AppSettings.sortingDir = 110;
        // Deleting the file before getInstance makes every test start from an empty database.
        context.deleteDatabase("jarofawesome.db");
        db = NotesDatabase.getInstance(context);
        // Loads the registry from the empty database so it holds no categories from a previous
        // test before the two below are added.
        CategoryRegistry.load(db);

        // General is the first row, so it gets id 1 as the code expects
        assertEquals(1, addCategory("General", 7));
        familyId = addCategory("Family", 2);
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        resetSingleton();
    }

    private static void resetSingleton() throws Exception {
        // Reflection clears NotesDatabase's private static "instance" field.
        Field f = NotesDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** As CatEditFragment: register the new item, save it, take the new id and reload. */
    private int addCategory(String name, int colorIndex) {
        ColorItem ci = new ColorItem(name, 0, colorIndex);
        // Registered before saving, then given the returned row id, then reloaded, so the registry
        // ends up holding the saved category with its real id.
        CategoryRegistry.addCategory(ci);
        int id = (int) db.saveCategory(ci);
        ci.setId(id);
        CategoryRegistry.load(db);
        return id;
    }

    /** As ActivityAddAwe.buildAweFromForm and SaveAweTask. */
    private ItemRecord buildNote(String title, List<Integer> catIds, boolean isSuper, String tagString,
                                 String text, List<String> paths, List<Integer> types) {
        List<ColorItem> cats = new ArrayList<>();
        // Each id is resolved through the registry, so a category must have been added and
        // reloaded before a note can use it.
        for (int id : catIds) cats.add(CategoryRegistry.getCategoryById(id));
        // An "|" tag string is only one character, so it is skipped by the check below and the
        // note stays untagged.
        ItemRecord note = new ItemRecord(title, cats, DATE);
        note.setSettings(AppSettings.defaultTitleStyle);
        note.setFlagged(isSuper);
        // the editor sets the tag string only when a tag was added
        if (tagString.length() > 1) note.setPathString(tagString);

        // Every per-section value goes into section 0 only; the arrays run in parallel and are
        // keyed by section index.
        SparseArray<String> texts = new SparseArray<>();
        SparseArray<List<String>> sectionPaths = new SparseArray<>();
        SparseArray<List<Integer>> sectionTypes = new SparseArray<>();
        SparseArray<String> mosaics = new SparseArray<>();
        SparseArray<String> styles = new SparseArray<>();
        texts.put(0, text);
        sectionPaths.put(0, new ArrayList<>(paths));
        sectionTypes.put(0, new ArrayList<>(types));
        mosaics.put(0, AppSettings.mosaicStyleLabel);
        styles.put(0, AppSettings.defaultTextStyle);
        note.setRawTitles(texts);
        note.setSourceUrls(sectionPaths);
        note.setSourceIds(sectionTypes);
        note.setLabels(mosaics);
        note.setExtras(styles);
        // Read back through isEnabled, so the test checks false survives the round trip.
        note.setEnabled(false);

        // One tag entry per category and tag pair: categories 1 and familyId with tags sea and sun
        // give four.
        for (int categoryId : note.getCategoryIds())
            for (String path : note.getPathList())
                note.addSegment(new PaletteItem(path, categoryId));
        return note;
    }

    private ColorItem category(int id) {
        // Linear scan over all stored categories; returns null once a category has been deleted.
        for (ColorItem c : db.getCategories(null, false)) if (c.getId() == id) return c;
        return null;
    }

    /** Tag name -> "num/numSuper" for the visible tags of one category. */
    private List<String> tags(int catId) {
        // Only the id matters for the tag query, so the name and other values are placeholders.
        ColorItem c = new ColorItem("", 0, 0);
        c.setId(catId);
        List<String> out = new ArrayList<>();
        for (PaletteItem p : db.queryTagsForCategories(Collections.singletonList(c), 0, false))
            out.add(p.getText() + "=" + p.getCount() + "/" + p.getFlags());
        Collections.sort(out);
        return out;
    }

    private static List<String> paths(List<FileItem> items) {
        List<String> out = new ArrayList<>();
        for (FileItem f : items) out.add(f.getPath());
        Collections.sort(out);
        return out;
    }

    @Test
    public void aNoteIsInsertedReadBackUpdatedAndDeletedWithItsCounters() {
        ItemRecord note = buildNote("Trip", Arrays.asList(1, familyId), true, "|sea|sun|", "A great day",
                Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.mp4"), Arrays.asList(0, 1));
        // The returned row id is the id every later lookup uses.
        int id = (int) db.insertNote(note);
        assertTrue(id > 0);

        ItemRecord read = db.getNoteById(id);
        assertNotNull(read);
        // the id every screen passes around is the row id
        assertEquals(id, read.getPosition());
        assertEquals("Trip", read.getKey());
        assertEquals(DATE, read.getType());
        assertTrue(read.isFlagged());
        assertFalse(read.isEnabled());
        assertEquals(Arrays.asList(1, familyId), read.getCategoryIds());
        assertEquals(Arrays.asList("sea", "sun"), read.getPathList());
        assertEquals("A great day", read.getRawTitle(0));
        assertEquals(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.mp4"), read.getSourceUrlsAt(0));
        assertEquals(Arrays.asList(0, 1), read.getSourceIdsAt(0));

        // A super note counts in both getCount and getFlags of each of its categories, so both are
        // 1 here.
        assertEquals(1, category(1).getCount());
        assertEquals(1, category(1).getFlags());
        assertEquals(1, category(familyId).getCount());
        assertEquals(1, category(familyId).getFlags());
        assertEquals(Arrays.asList("sea=1/1", "sun=1/1"), tags(familyId));

        // edit as the editor does: same date keeps the position, tags and super flag change
        ItemRecord noteToEdit = db.getNoteById(id);
        ItemRecord edited = buildNote("Trip to the sea", Arrays.asList(1, familyId), false, "|sea|wave|", "Waves",
                Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.mp4"), Arrays.asList(0, 1));
        // Copying the position and code makes the update hit the same row and keep its code,
        // checked below.
        edited.setPosition(noteToEdit.getPosition());
        edited.setCode(noteToEdit.getCode());
        db.updateNote(context, edited);

        read = db.getNoteById(id);
        assertEquals("Trip to the sea", read.getKey());
        assertEquals("Waves", read.getRawTitle(0));
        assertFalse(read.isFlagged());
        assertEquals(Arrays.asList("sea", "wave"), read.getPathList());
        assertEquals(noteToEdit.getCode(), read.getCode());
        assertEquals(1, category(1).getCount());
        // Clearing the super flag drops each category's flag count from 1 to 0 while the note
        // count stays 1.
        assertEquals(0, category(1).getFlags());
        assertEquals(0, category(familyId).getFlags());
        assertEquals(Arrays.asList("sea=1/0", "wave=1/0"), tags(1));
        assertEquals(Arrays.asList("sea=1/0", "wave=1/0"), tags(familyId));

        // move the note out of General, keeping its tags
        ItemRecord moved = buildNote("Trip to the sea", Collections.singletonList(familyId), false, "|sea|wave|",
                "Waves", Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.mp4"), Arrays.asList(0, 1));
        moved.setPosition(id);
        moved.setCode(read.getCode());
        db.updateNote(context, moved);
        assertEquals(Collections.singletonList(familyId), db.getNoteById(id).getCategoryIds());
        // After the move, General's count falls to 0 and its tags disappear, while Family keeps
        // the note and both tags.
        assertEquals(0, category(1).getCount());
        assertEquals(1, category(familyId).getCount());
        assertTrue(tags(1).isEmpty());
        assertEquals(Arrays.asList("sea=1/0", "wave=1/0"), tags(familyId));

        // Deleting the last note takes Family's count to 0 and removes its tags.
        db.deleteNote(context, db.getNoteById(id));
        assertNull(db.getNoteById(id));
        assertEquals(0, category(familyId).getCount());
        assertTrue(tags(familyId).isEmpty());
    }

    @Test
    public void theMediaTabsListOnlyTheKindsTheirFilterAsksFor() {
        // Type ids go with the paths: 0 for the jpg, 1 for the mp4, 2 for the mp3 and 4 for the
        // pdf.
        db.insertNote(buildNote("Pictures", Collections.singletonList(1), false, "", "",
                Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.mp4"), Arrays.asList(0, 1)));
        db.insertNote(buildNote("Sounds", Collections.singletonList(1), false, "", "",
                Arrays.asList("/sdcard/Music/c.mp3", "/sdcard/Docs/d.pdf"), Arrays.asList(2, 4)));
        List<String> none = new ArrayList<>();

        // photos tab: photo filter, video filter, or every picture and video
        assertEquals(Collections.singletonList("/sdcard/DCIM/a.jpg"), paths(db.queryMediaForFolder(none, 0, 0, true, false)));
        assertEquals(Collections.singletonList("/sdcard/DCIM/b.mp4"), paths(db.queryMediaForFolder(none, 0, 0, false, true)));
        assertEquals(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.mp4"), paths(db.queryMediaForFolder(none, 0, 0, false, false)));

        // files tab: audio filter, file filter, or everything that is not a picture or video
        assertEquals(Collections.singletonList("/sdcard/Music/c.mp3"), paths(db.queryMediaForBrowsing(none, 0, 0, true, false)));
        assertEquals(Collections.singletonList("/sdcard/Docs/d.pdf"), paths(db.queryMediaForBrowsing(none, 0, 0, false, true)));
        assertEquals(Arrays.asList("/sdcard/Docs/d.pdf", "/sdcard/Music/c.mp3"), paths(db.queryMediaForBrowsing(none, 0, 0, false, false)));
    }

    @Test
    public void theCategoryEditorAddsRenamesAndDeletesACategory() {
        int holidays = addCategory("Holidays", 3);
        assertEquals("Holidays", CategoryRegistry.getCategoryName(holidays));
        assertEquals(3, category(holidays).getColorIndex());

        int noteId = (int) db.insertNote(buildNote("Beach", Collections.singletonList(holidays), false, "|beach|",
                "Sand", Collections.<String>emptyList(), Collections.<Integer>emptyList()));
        assertEquals(1, category(holidays).getCount());
        // A second note in Holidays with no tags, so the later move into General covers an
        // untagged note too.
        db.insertNote(buildNote("Rain", Collections.singletonList(holidays), false, "|",
                "No tags", Collections.<String>emptyList(), Collections.<Integer>emptyList()));

        // rename and recolour the registered item, then save it
        ColorItem ci = CategoryRegistry.getCategoryById(holidays);
        // The registered item is edited in place, so the save and reload carry the new name and
        // colour.
        ci.setText("Vacation");
        ci.setColorIndex(5);
        db.saveCategory(ci);
        CategoryRegistry.load(db);
        assertEquals("Vacation", CategoryRegistry.getCategoryName(holidays));
        assertEquals(5, category(holidays).getColorIndex());

        // delete: a null name marks it, the registry drops it, the save removes it
        ci = CategoryRegistry.getCategoryById(holidays);
        // A null name marks the category for deletion when it is saved.
        ci.setText(null);
        CategoryRegistry.removeCategory(ci);
        // After removal the registry returns an empty name for the id.
        assertEquals("", CategoryRegistry.getCategoryName(holidays));
        db.saveCategory(ci);
        CategoryRegistry.load(db);

        assertNull(category(holidays));
        assertTrue(tags(holidays).isEmpty());
        // its notes now live in General, counted there with or without tags
        ItemRecord note = db.getNoteById(noteId);
        assertEquals(Collections.singletonList(1), note.getCategoryIds());
        assertEquals(1, note.getPrimaryId());
        // Both Holidays notes moved to General, giving a count of 2.
        assertEquals(2, category(1).getCount());
        // Only "Beach" had a tag, so General gains a single beach tag counted once.
        assertEquals(Collections.singletonList("beach=1/0"), tags(1));
    }
}
