/*
 * Lets the user pick, with one checkbox per entry of delete_labels, which sections of app data to
 * delete, and runs the deletion after confirmation. The option indexes are the array positions.
 * The checked indexes are kept in checkedOptions, saved across recreation, and passed to
 * ConfirmDialog. onDialogConfirmed hands the dialog's indexes to
 * DateTextHelper.restoreBackupSections, shows the result and closes the screen.
 */
package com.belrafen.jarofawesome;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import java.util.ArrayList;

/**
 * Screen with check boxes to choose which app data to delete.
 */
public class ActivityManageSpace extends AppCompatActivity implements ConfirmDialog.ConfirmDialogListener {

  // Booleans
  boolean deleteEnabled = true;

  // Collections
  ArrayList<Integer> checkedOptions, boxIds;

  // References
  TextView positiveButton;


  /**
   * Build the check box list and the dialog buttons.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Init resources
    super.onCreate(savedInstanceState);
    AppSettings.loadSettings(this);
    setContentView(R.layout.activity_manage_space);
    setTitle(R.string.app_name);
    LinearLayout boxesContainer = findViewById(R.id.manage_space_container);
    final String[] labels = getResources().getStringArray(R.array.delete_labels);
    final int labelCount = labels.length;
    this.boxIds = new ArrayList<>(labelCount);
    this.checkedOptions = new ArrayList<>(labelCount);
    if (savedInstanceState != null) {
      // The restored list replaces the empty one made above.
      checkedOptions = savedInstanceState.getIntegerArrayList("checkedOptions");
    }
    // Check box list
    for (int i = 0; i < labelCount; i++) {
      LinearLayout cell = (LinearLayout) View.inflate(this, R.layout.cell_checkbox, null);
      TextView checkboxcell_label = cell.findViewById(R.id.checkboxcell_label);
      checkboxcell_label.setText(labels[i]);
      CheckBox checkboxcell_checkbox = cell.findViewById(R.id.checkboxcell_checkbox);
      // An empty list checks every box, and that includes a saved selection that was empty. A
      // saved [0, 2] checks only the first and third boxes.
      checkboxcell_checkbox.setChecked(checkedOptions.isEmpty() || checkedOptions.contains(i));
      // Generated ids let collectChecked find each box again. boxIds stays in label order.
      checkboxcell_checkbox.setId(DateTextHelper.generateViewId());
      boxIds.add(checkboxcell_checkbox.getId());

      // Store option index in CheckBox's tag so it knows which one it is
      checkboxcell_checkbox.setTag(i);
      checkboxcell_checkbox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          updateDeleteButton();
        }
      });
      boxesContainer.addView(cell);
    }
    // Syncs checkedOptions with the boxes as they were just set.
    collectChecked();

    // Set close button
    TextView negativeButton = findViewById(R.id.dialog_button_negative);
    negativeButton.setText(R.string.cancel);
    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    positiveButton = findViewById(R.id.dialog_button_positive);
    positiveButton.setText(R.string.delete);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Show confirm dialog
        if (deleteEnabled == true) {
          showConfirmDialog();
        }
      }
    });
  }


  /**
   * Collect the indexes of the checked options.
   */
  private void collectChecked() {
    this.checkedOptions.clear();
    // Indexes are added in ascending order because boxIds follows label order. showConfirmDialog
    // relies on this when it reads get(0).
    for (Integer id : boxIds) {
      CheckBox checkboxcell_checkbox = findViewById(id);
      if (checkboxcell_checkbox.isChecked()) { this.checkedOptions.add((Integer) checkboxcell_checkbox.getTag()); }
    }
  }


  /**
   * Keep it active or disable it.
   */
  private void updateDeleteButton() {
    collectChecked();
    if (this.checkedOptions.isEmpty()) {
      deleteEnabled = false;
      positiveButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorGris));
    } else {
      deleteEnabled = true;
      positiveButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
    }
  }


  /**
   * Show confirm dialog.
   */
  private void showConfirmDialog() {
    // Instance dialog and assign values
    int dialogTitle = R.string.dialog_confirm_delete;
    int dialogMessage = R.string.dialog_delete_all;
    int dialogButton = R.string.delete;
    // Picks the message from the selection: [0] gives dialog_delete_just_db, [0, 2] gives
    // dialog_delete_all, and [1, 2] gives dialog_delete_all_files.
    boolean allFolders = this.checkedOptions.get(0) == 0; // Whether the first option is checked
    if (!allFolders) {
      dialogMessage = R.string.dialog_delete_all_files;
    } else if (this.checkedOptions.size() == 1) { dialogMessage = R.string.dialog_delete_just_db; }
    // show can throw IllegalStateException, for example after the state has been saved. In that
    // case no dialog appears.
    try {
      ConfirmDialog baseDialog = new ConfirmDialog();
      baseDialog.setResources(dialogTitle, dialogMessage, dialogButton);
      baseDialog.setWidgetIds(this.checkedOptions);
      baseDialog.setRetainInstance(true);
      baseDialog.show(getSupportFragmentManager(), "DialogConfirm");
    } catch (IllegalStateException e) {
      // Ignore if the dialog cannot be shown now
    }
  }


  /**
   * Save checked options
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putIntegerArrayList("checkedOptions", this.checkedOptions);
  }


  @Override
  public void onDialogConfirmed(DialogFragment dialogFragment) {
    // Deletion runs only for a ConfirmDialog whose positive button is delete. It uses the indexes
    // stored in the dialog, not the current checkbox state.
    if (ConfirmDialog.class.equals(dialogFragment.getClass())) {
      ConfirmDialog dialog = (ConfirmDialog) dialogFragment;
      if (dialog.getPosButton() == R.string.delete) {
        int success = R.string.config_msg_deleted_ok;
        if (DateTextHelper.restoreBackupSections(this, dialog.getWidgetIds()) == false) {
          success = R.string.config_msg_deleted_ko;
        }
        Toast.makeText(this, success, Toast.LENGTH_SHORT).show();
        // Closing waits 1.5 s after the result toast is shown.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        }, 1500);
      }
    }
  }
}
