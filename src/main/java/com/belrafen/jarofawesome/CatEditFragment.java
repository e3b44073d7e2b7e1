/*
 * Shows every category as a chip, lets the user open an edit dialog by long-pressing a chip or a
 * new-category dialog from the builder's more button, and applies the result when onDialogClosed
 * is called with that dialog or with a delete ConfirmDialog. Each outcome changes the in-memory
 * registry and the screen right away, then hands the category to SaveCategoryTask, which writes it
 * to the database off the main thread. For a new category, the task then retags the chip with the
 * id the database returned. The builder must exist (onCreate) and catContainer must be inflated
 * (onCreateView) before the onResume refresh runs.
 */
package com.belrafen.jarofawesome;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrafen.jarofawesome.media.ColorItem;

import java.lang.ref.WeakReference;

public class CatEditFragment extends Fragment {


    //////////////////////   variables  /////////////////////////////
    com.belrafen.jarofawesome.utils.CategoryLayoutBuilder catViews;
    /**
     * Width in pixels, read in onCreate and again in every onResume so the chip layout follows
     * rotation or window changes.
     */
    int screenWidth;
    private LinearLayout catContainer;
    /**
     * Set on each long-press and read by both delete paths in onDialogClosed, which hide this view
     * rather than rebuild, so a delete must come from a dialog opened by a long-press.
     */
    private View longPressedView = null;


    //////////////////////   lifecycle calls and constructor ////////////////////////
    public CatEditFragment() {
        // Required empty public constructor
    }// end of      public CatEditFragment() {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs requireActivity, so it works here because the fragment is already attached.
        updateScreenWidth();

        float density = getResources().getDisplayMetrics().density;
        // One builder is reused by every refresh; getLayouts and getMoreButton are read right
        // after each build call.
        catViews = new com.belrafen.jarofawesome.utils.CategoryLayoutBuilder(getActivity());
    }//end of public void onCreate(Bundle savedInstanceState)

    public void updateScreenWidth(){
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View ll = inflater.inflate(R.layout.fragment_edit_cats, container, false);
        catContainer = ll.findViewById(R.id.config_cat_container);
        return ll;
    }

    @Override
    public void onResume() {
        super.onResume();

        // update the width again
        updateScreenWidth();
        // Rebuilding on each resume shows category changes made while the fragment was away.
        refreshCategories();
    }

 /// category edit processes

    /**
     * This method should be called whenever a new category is added, modified
     */
    private void refreshCategories() {

        final FragmentActivity act = requireActivity();
        // Clearing first keeps chips from being added twice when the same container is refilled.
        catContainer.removeAllViews();

        catViews.buildCategoryLayout(act, catContainer, screenWidth, true, true, false);

        for (FrameLayout catLayout : catViews.getLayouts()) {

            // Assumes child 0 is tagged "cat" plus the id; substring(3) removes the prefix, e.g.
            // "cat12" gives 12, and a non-numeric rest throws NumberFormatException.
            TextView tv = (TextView) catLayout.getChildAt(0);
            final int catId = Integer.parseInt(tv.getTag().toString().substring(3));
            // Looked up once per build, so each listener keeps the ColorItem that existed when the
            // chips were made.
            final ColorItem ci = com.belrafen.jarofawesome.utils.CategoryRegistry.getCategoryById(catId);
            catLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Stored before the dialog opens so a later delete knows which chip to hide.
                    longPressedView = v;
                    try {
                        EditCategoryDialog dialog = new EditCategoryDialog();
                        dialog.setRetainInstance(true);
                        dialog.setCategory(ci);
                        // show throws IllegalStateException after the activity's state is saved;
                        // the press is then ignored.
                        dialog.show(requireActivity().getSupportFragmentManager(), "DialogEditCat");
                    } catch (IllegalStateException ignored) {
                    }// end of catch (IllegalStateException ignored)
                    // Returning true consumes the long press.
                    return true;
                }// end of   public boolean onLongClick(View v)
            });
        }// end of for (FrameLayout catLayout : catViews.getLayouts())

        // No category is set on this dialog; onDialogClosed treats a returned category with id -1
        // as new.
        catViews.getMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    EditCategoryDialog newcatdialog = new EditCategoryDialog();
                    newcatdialog.setRetainInstance(true);
                    newcatdialog.show(requireActivity().getSupportFragmentManager(), "DialogNewCat");
                } catch (IllegalStateException ignored) {
                }// end of catch (IllegalStateException ignored) {

            }
        });

        // hide the view with tag = "show less"
        View more = catContainer.findViewWithTag("show less");
        // findViewWithTag returns null when the builder made no such view, hence the check.
        if (more != null) more.setVisibility(View.GONE);

    }


    ///////////////// methods related to events and gestures on this fragment
    public void onDialogClosed(androidx.fragment.app.DialogFragment dialog) {
        // Exact class match, so a subclass of either dialog falls through both branches.
        Class cl = dialog.getClass();
        if (EditCategoryDialog.class.equals(cl)) {

            ColorItem ci = ((EditCategoryDialog) dialog).getCategory();

            // Id -1 marks a category not yet in the database; it is added and the chips rebuilt,
            // and the save task later replaces the chip's "cat-1" tag.
            if (ci.getId() == -1) {// this is a new category
                com.belrafen.jarofawesome.utils.CategoryRegistry.addCategory(ci);
                refreshCategories();
            } else if (ci.getText() == null) // delete category
            {
                // The chip is hidden instead of rebuilding the list, and the flags tell the other
                // screens to reload their data.
                longPressedView.setVisibility(View.GONE);

                com.belrafen.jarofawesome.utils.CategoryRegistry.removeCategory(ci);
                com.belrafen.jarofawesome.utils.AppSettings.jarNeedsRefresh = true;
                com.belrafen.jarofawesome.utils.AppSettings.calendarNeedsRefresh = true;
                com.belrafen.jarofawesome.utils.AppSettings.listNeedsRefresh = true;
                com.belrafen.jarofawesome.utils.AppSettings.filesNeedRefresh = true;
                com.belrafen.jarofawesome.utils.AppSettings.statsNeedsRefresh = true;
            } else { // edit category
                // Rebuilds so the chip shows the edited values, then flags the other screens.
                refreshCategories();
                com.belrafen.jarofawesome.utils.AppSettings.jarNeedsRefresh = true;
                com.belrafen.jarofawesome.utils.AppSettings.calendarNeedsRefresh = true;
                com.belrafen.jarofawesome.utils.AppSettings.listNeedsRefresh = true;
                com.belrafen.jarofawesome.utils.AppSettings.filesNeedRefresh = true;
                com.belrafen.jarofawesome.utils.AppSettings.statsNeedsRefresh = true;
            }
            // Runs for all three cases, with only a weak reference to the activity.
            SaveCategoryTask saveCatTask = new SaveCategoryTask(requireActivity());
            saveCatTask.execute(ci);

        }// end of if (EditCategoryDialog.class.equals(cl))
        else if (ConfirmDialog.class.equals(cl)) {
            // Confirmed delete from inside the edit dialog: that dialog is closed, and the null
            // text gives the saved category the same form as the null-text delete branch.
            EditCategoryDialog catDialog = ((ConfirmDialog) dialog).getCatDialog();
            ColorItem ci = catDialog.getCategory();
            catDialog.dismiss();

            ci.setText(null);
            longPressedView.setVisibility(View.GONE);
            com.belrafen.jarofawesome.utils.CategoryRegistry.removeCategory(ci);
            com.belrafen.jarofawesome.utils.AppSettings.jarNeedsRefresh = true;
            com.belrafen.jarofawesome.utils.AppSettings.calendarNeedsRefresh = true;
            com.belrafen.jarofawesome.utils.AppSettings.listNeedsRefresh = true;
            com.belrafen.jarofawesome.utils.AppSettings.filesNeedRefresh = true;
            com.belrafen.jarofawesome.utils.AppSettings.statsNeedsRefresh = true;

            SaveCategoryTask saveCatTask = new SaveCategoryTask(requireActivity());
            saveCatTask.execute(ci);
        }// end of else if (ConfirmDialog.class.equals(cl)) {

    }// end of    public void onDialogClosed(androidx.fragment.app.DialogFragment dialog) {


    /**
     * Static so the task holds no reference to the fragment; the activity is reached only through
     * the weak reference.
     */
    private static class SaveCategoryTask extends AsyncTask<ColorItem, Void, Integer> {

        NotesDatabase repo;
        ColorItem category;

        SaveCategoryTask(Activity context) {
            activityRef = new WeakReference<>(context);
        }

        private final WeakReference<Activity> activityRef;

        @Override
        protected Integer doInBackground(ColorItem... colorItems) {
            // Only the first category passed to execute is saved.
            category = colorItems[0];
            int originalId = category.getId();
            repo = NotesDatabase.getInstance(activityRef.get());
            return (int) repo.saveCategory(category);
        }// end of protected Integer doInBackground(ColorItem... colorItems)


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Stops if the activity is gone. An edit or a delete reports -1, as no new id was made:
            // its chip keeps its tag, and only the registry is reloaded.
            if (activityRef.get() == null) return;
            if (result < 0) {
                com.belrafen.jarofawesome.utils.CategoryRegistry.load(repo);
                return;
            }

            LinearLayout catContainer =
                    activityRef.get().findViewById(R.id.config_cat_container);

            // A new category's chip still carries its temporary tag, e.g. "cat-1" when its id is
            // -1.
            View origView = catContainer.findViewWithTag("cat" + category.getId());

            // If the chip is not yet in the container, one retry runs after 1000 ms; if it is
            // still missing then, the tag is left unchanged.
            if (origView == null) new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activityRef.get() == null) return;
                    Activity act = activityRef.get();
                    LinearLayout catContainer =
                            act.findViewById(R.id.config_cat_container);
                    View origView = catContainer.findViewWithTag("cat" + category.getId());
                    if (origView != null) {origView.setTag("cat" + String.valueOf(result));}
                }
            }, 1000);
            else origView.setTag("cat" + String.valueOf(result));
            // The item takes the database id so later saves refer to that record; the registry is
            // then reloaded from the repository.
            category.setId( result );
            com.belrafen.jarofawesome.utils.CategoryRegistry.load(repo);
        }//end of protected void onPostExecute(Integer result)
    }

}// end of public class CatEditFragment extends Fragment {
