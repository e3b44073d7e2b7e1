/*
 * Keeps the app's categories in static fields shared across the package: the full list, the super
 * categories, and an id-to-category map. load fills all three from the database. The other methods
 * read or change them in place. Nothing in this class sets the fields until load runs, and
 * CategoryLayoutBuilder may fill the list and map itself.
 */
package com.belrafen.jarofawesome.utils;

import android.util.SparseArray;

import com.belrafen.jarofawesome.NotesDatabase;
import com.belrafen.jarofawesome.media.ColorItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A class which registers all categories indexed by ID.
 */
public class CategoryRegistry {
    static List<ColorItem> categories;
    static List<ColorItem> superCategories;
    static SparseArray<ColorItem> categoriesById = new SparseArray<>();

    public synchronized static void load(NotesDatabase notesDatabase) {
        List<ColorItem> categories = notesDatabase.getCategories(null, false);
        List<String> catArray = new ArrayList<>(1);
        catArray.add("numSuper > 0");
        List<ColorItem> superCategories =
                notesDatabase.getCategories(catArray, false);
        // Builds the id map in a local variable and only then assigns it, so the shared map is
        // replaced in a single step.
        SparseArray<ColorItem> categoriesById = new SparseArray<>();
        for (ColorItem c : categories) categoriesById.put(c.getId(), c);

        CategoryRegistry.categories = categories;
        CategoryRegistry.categoriesById=categoriesById;

        // Super categories
        CategoryRegistry.superCategories = new ArrayList<>(superCategories.size());
        // Each super category is swapped for the instance with the same id in the new map. This
        // keeps the entries matching the objects that isSuperCategory looks up and tests with
        // contains.
        for (ColorItem sc : superCategories)
            CategoryRegistry.superCategories.add(categoriesById.get(sc.getId()));

    }

    public static String getCategoryName(int catId) {
        if (categoriesById.indexOfKey(catId) > -1)
            return categoriesById.get(catId).getText();
        else return "";
    }

    public static boolean isSuperCategory(int catId) {
        return superCategories.contains(CategoryRegistry.categoriesById.get(catId));
    }

    public static void removeCategory(ColorItem c) {
        categories.remove(CategoryRegistry.categoriesById.get(c.getId()));
        categoriesById.remove(c.getId());
    }

    /**
     * Gets category for a given id. Defaults to id 1 when the id is unknown.
     * @param catId category id.
     * @return category for {@code catId}.
     */
    public static ColorItem getCategoryById(int catId) {
        int id = catId;
        // An unregistered id falls back to category 1. For example, 42 with no entry returns
        // category 1. If 1 is also absent, SparseArray.get returns null.
        if (categoriesById.indexOfKey(id) < 0) id = 1;
        return categoriesById.get(id);
    }

    public static String getCategoryNameForKey(String key) {
        // A key that is not a number throws NumberFormatException. An unknown numeric key returns
        // "".
        int catId = Integer.parseInt(key);
        return getCategoryName(catId);
    }

    public static void addCategory(ColorItem newCat) {
        categories.add(newCat);
        categoriesById.put(newCat.getId(), newCat);
    }

    public static boolean isNotLoaded() {
        // Only the full list is checked, so the super category list may still be unset even when
        // this returns false.
        return CategoryRegistry.categories ==null;
    }
}
