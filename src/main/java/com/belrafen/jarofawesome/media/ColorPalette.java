/*
 * Keeps the app's color shade tables as static string arrays loaded from resources, and converts
 * an index into one of them to a color int on request. loadColors must run before any getter,
 * since the arrays stay null until then, and isUnloaded reports this by checking colors50. The
 * ForTheme helpers pick the dark or light table from AppSettings.darkThemeActive. A separate
 * customColors list combines theme-dependent and fixed entries with two resource arrays.
 */
package com.belrafen.jarofawesome.media;

import android.content.Context;
import android.graphics.Color;

import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.utils.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorPalette {

    private static String defaultColor="#FF202020";
    public static String[] colors50;
    private static String[] bgColors100Dark;

    public static String[] colors100;
    public static String[] colors200;
    public static String[] colors275;
    private static String[] strokeColors250Dark;
    public static String[] colors400;
    public static String[] colors400Dark;

    public static List<String> customColors = null;

    /**
     * Rebuilds customColors from scratch on each call, so its first two entries follow the theme
     * active at that moment.
     */
    public static void loadColors(Context context){
        colors50 = context.getResources().getStringArray(R.array.default_colors_50);
        bgColors100Dark = context.getResources().getStringArray(R.array.default_bg_colors_100_dark);
        colors100 = context.getResources().getStringArray(R.array.default_colors_100);
        colors200 = context.getResources().getStringArray(R.array.default_colors_200);
        colors275 = context.getResources().getStringArray(R.array.default_colors_275);
        strokeColors250Dark = context.getResources().getStringArray(R.array.default_stroke_colors_250_dark);
        colors400 = context.getResources().getStringArray(R.array.default_colors_400);
        colors400Dark = context.getResources().getStringArray(R.array.default_colors_400_dark);
        customColors = new ArrayList<String>();
        if (AppSettings.darkThemeActive) {
            customColors.add("#afafaf");
            customColors.add("#676767");
        }else{
            customColors.add("#000000");
            customColors.add("#5a5a5a");
        }
        customColors.add("#000000");
        customColors.add("#FFFFFF");
        // customColors layout: indices 0 and 1 depend on the theme, 2 and 3 are fixed, then come
        // every colors400 entry and every default_colors_150 entry. For example, getCustomColor(4)
        // parses colors400[0].
        customColors.addAll(Arrays.asList(colors400));
        customColors.addAll(Arrays.asList(context.getResources().getStringArray(R.array.default_colors_150)));
    }

    public static boolean isUnloaded(){ return colors50==null; }

    public static int getColor275ForTheme(int index) {
        return ColorPalette.getColor275(index, AppSettings.darkThemeActive);
    }
    public static int getColor200ForTheme(int index) { return ColorPalette.getColor200(index, AppSettings.darkThemeActive); }
    public static int getColor400ForTheme(int index) { return ColorPalette.getColor400(index, AppSettings.darkThemeActive); }
    public static int getColor50ForTheme(int index) { return ColorPalette.getColor50(index, AppSettings.darkThemeActive); }
    public static int getThemePrimaryColor(int index) {
        // Pre-Lollipop devices use the 100 shade even in light theme; otherwise light theme uses
        // the 50 shade.
        if (AppSettings.isPreLollipop || AppSettings.darkThemeActive)
            return ColorPalette.getColor100(index, AppSettings.darkThemeActive);
        else
            return ColorPalette.getColor50(index, AppSettings.darkThemeActive);
    }


    public static int getCustomColor(int index){ return Color.parseColor(ColorPalette.customColors.get(index));}
    /**
     * In dark theme, getColor275 and getColor200 both read the same strokeColors250Dark table.
     */
    public static int getColor275(int index,boolean darkTheme){
        return Color.parseColor(darkTheme? strokeColors250Dark[index] : colors275[index]);
    }
    public static int getColor200(int index,boolean darkTheme){
        return Color.parseColor(darkTheme? strokeColors250Dark[index] : colors200[index]);
    }
    public static int getColor400(int index, boolean darkTheme){
        return Color.parseColor(darkTheme? colors400Dark[index] : colors400[index]);
    }
    public static int getColor50(int index,boolean darkTheme){
        // In dark theme the index is ignored and defaultColor is parsed instead.
        return Color.parseColor(darkTheme? defaultColor : colors50[index]);
    }
    public static int getColor100(int index,boolean darkTheme){
        return Color.parseColor(darkTheme? bgColors100Dark[index] : colors100[index]);
    }
    public static int randomIndex(){
        // Yields 0 to colors50.length - 3, so the last two entries are never picked. For example,
        // with 20 entries, Math.random() * 18 truncates to 0..17.
        return (int)(Math.random()*(colors50.length-2));
    }
    /**
     * Requires loadColors to have run, because customColors is null until then. Replacing only
     * entries 0 and 1 leaves every index above 1 on its color.
     */
    public static void resetCustomColors(){
        ColorPalette.customColors.remove(0);
        ColorPalette.customColors.remove(0);
        if (AppSettings.darkThemeActive) {
            ColorPalette.customColors.add(0, "#afafaf");
            ColorPalette.customColors.add(1, "#676767");
        }else {
            ColorPalette.customColors.add(0, "#000000");
            ColorPalette.customColors.add(1, "#5a5a5a");
        }
    }
}
