/*
 * Shows a grid of app icons where tapping a cell picks an index, and the detail view for that
 * index is shown while the previous one is hidden. onCreate places the body inside a header
 * layout, sizes the grid from the screen width and restores the saved index, then
 * registerScreenOffReceiver wires the adapter and the contact and share buttons. The selected
 * index is the shared state: selectTab writes it, onSaveInstanceState stores it, and onCreate
 * reads it back on recreation. Feedback returns through onShare, which builds a plain-text share
 * intent, and seeMore opens a store page for the package named in a view's tag.
 */
package com.belrafen.jarofawesome;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrafen.jarofawesome.utils.AppSettings;

import java.util.List;

public class ActivityDamapio extends ActivityTabManager implements FeedbackDialog.FeedbackListener {

  /**
   * These three arrays are parallel and indexed by grid position, and each holds seven entries.
   * getView and selectTab use the same position in all of them, so an entry added to one must be
   * added to every one.
   */
  int[] cellViewIds = new int[]{R.id.app_travelness, R.id.app_celebrate, R.id.app_notemanager,
      R.id.app_travex, R.id.app_sile, R.id.app_notes, R.id.app_quotepad};

  int[] iconIds = new int[]{R.drawable.ic_app_travelness, R.drawable.ic_app_celebrate,
      R.drawable.ic_app_notemanager, R.drawable.ic_app_travex, R.mipmap.ic_launcher,
      R.drawable.ic_app_notes, R.drawable.ic_app_quotepad};

  /**
   * A value of -1 marks a cell with no background, and getView clears the background for it
   * instead of loading a resource.
   */
  int[] cellBackgroundIds = new int[]{R.drawable.bg_app_travelness, R.drawable.bg_app_celebrate,
      -1, R.drawable.bg_app_travex, -1, -1, -1};

  GridView gridView;
  /**
   * onCreate computes this value and onResume uses it to set the grid height to cellSize *
   * rowCount.
   */
  int rowCount;
  int cellSize;
  /**
   * This is the index into cellViewIds of the visible detail view. selectTab treats index 0 as
   * shown at start, so the first change hides cellViewIds[0].
   */
  int selectedIndex = 0;

  View rateLoveBox;

  GridAdapter gridAdapter;

  private void registerScreenOffReceiver() {
    gridView = (GridView) findViewById(R.id.app_grid);
    gridAdapter = new GridAdapter(this);
    gridView.setAdapter(gridAdapter);

    rateLoveBox = findViewById(R.id.damapio_rate_love_box);
    View contactButton = findViewById(R.id.damapio_contact_button);
    final TextView contactCodeView = (TextView) findViewById(R.id.damapio_contact_code);

    final ActivityDamapio host = ActivityDamapio.this;
    // The code is computed once and used in three places: the mail address, the clipboard copy and
    // the contact code text.
    final String licenseCode = AppSettings.buildLicenseCode(this);

    contactButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The code goes after a plus sign in the local part, so every message carries the user's
        // code in its address.
        String email = "brightleaf.apps+" + licenseCode + "@brightleaf.example";
        Uri uri = Uri.parse("mailto:" + email);
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
            "Brightleaf " + host.getString(R.string.app_name) + " 2.19.1");
        emailIntent.putExtra(Intent.EXTRA_TEXT, host.getString(R.string.contact_email_body));
        ComponentName cn = emailIntent.resolveActivity(host.getPackageManager());

        // If the intent resolves to the platform fallback class, no real mail app can handle it,
        // so that case takes the else branch just like an unresolved intent.
        if (cn != null && !cn.getClassName().equals("com.android.fallback.Fallback")) {
          ContactDialog contactDialog = new ContactDialog();
          contactDialog.setIntent(emailIntent);
          contactDialog.setRetainInstance(true);
          contactDialog.show(host.getSupportFragmentManager(), "DialogEmailInstructions");
        } else {
          // Without a mail app, the code is copied to the clipboard and later revealed on screen,
          // so the user can give it through the web contact page instead.
          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), licenseCode));
          }

          Intent webIntent = new Intent(Intent.ACTION_VIEW);
          webIntent.setData(Uri.parse(getString(R.string.contact_link)));
          if (webIntent.resolveActivity(host.getPackageManager()) != null) {
            host.startActivity(webIntent);
          } else {
            Toast.makeText(host, host.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), 1).show();
          }
          contactCodeView.setVisibility(View.VISIBLE);
        }
      }
    });
    // The text is set here but stays hidden until the no-mail branch of the click handler makes it
    // visible.
    contactCodeView.setText(getString(R.string.contact_code, licenseCode));
    contactCodeView.setVisibility(View.GONE);

    findViewById(R.id.damapio_button_share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          FeedbackDialog fragmentFeedback = new FeedbackDialog();
          fragmentFeedback.setRetainInstance(true);
          fragmentFeedback.show(host.getSupportFragmentManager(), "DialogOptions");
        } catch (IllegalStateException e) {
          // The dialog could not be shown; ignore.
        }
      }
    });
  }

  @Override
  public void onShare(androidx.fragment.app.DialogFragment dialogFragment) {
    // The check compares exact classes, so a subclass of FeedbackDialog would not match and
    // nothing would happen.
    if (FeedbackDialog.class.equals(dialogFragment.getClass())) {
      AppSettings.scheduleRateDate(this, 3);
      FeedbackDialog feedbackDialog = (FeedbackDialog) dialogFragment;
      String msg = feedbackDialog.getMessage();
      // A blank line separates the user's text from the links only when there is text, and an
      // empty message gets the links alone.
      if (!msg.isEmpty()) {
        msg += "\n\n";
      }
      msg += getString(R.string.feedback_share_msg_links);
      String subject = getString(R.string.feedback_share_subject);

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TITLE, subject);
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, msg);
      // When no app can handle a plain-text send, the method does nothing.
      if (intent.resolveActivity(getPackageManager()) != null) {
        // On newer API levels the intent starts directly. If that throws, the chooser is tried,
        // and if that also throws, a centered toast shows the error. Older levels always go
        // through the chooser.
        if (AppSettings.apiAtLeast30) {
          try {
            startActivity(intent);
          } catch (Exception e) {
            try {
              startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
            } catch (Exception e1) {
              Toast toast = Toast.makeText(this, "Intent Error:\n" + e1.getMessage(), Toast.LENGTH_LONG);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
            }
          }
        } else {
          startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
        }
      }
    }
  }

  public class GridAdapter extends BaseAdapter {
    GridAdapter(Context context) {
    }

    public int getCount() {
      return iconIds.length;
    }

    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return 0;
    }

    // inflate or reuse a cell showing the app icon for the given position
    public View getView(final int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = getLayoutInflater();
      View view = convertView;
      if (view == null) {
        view = inflater.inflate(R.layout.cell_damapio, parent, false);
      }

      FrameLayout container = (FrameLayout) view;
      // The listener is replaced on every bind, so a recycled view selects the position it now
      // shows rather than the one it was first built for.
      container.setTag(position);

      // position will be used in onClick()
      container.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          selectTab(position);
        }
      });

      ImageView imageView = (ImageView) container.getChildAt(0);
      imageView.setImageResource(iconIds[position]);

      int bgResId = cellBackgroundIds[position];
      // Clearing the background is needed because a recycled view may still carry the background
      // of another position.
      if (bgResId == -1) {
        imageView.setBackground(null);
      } else {
        imageView.setBackgroundResource(bgResId);
      }

      if (position == 4) {
        // position 4 shows the cell's second child
        container.getChildAt(1).setVisibility(View.VISIBLE);
      }
      return view;
    }
  }

  /**
   * This hides the detail view for the old index and shows the one for the new index. Calling it
   * with the current index does nothing, which includes the call from onResume.
   */
  public void selectTab(int selectedIndex) {
    if (selectedIndex != this.selectedIndex) {
      findViewById(cellViewIds[this.selectedIndex]).setVisibility(View.GONE);
      findViewById(cellViewIds[selectedIndex]).setVisibility(View.VISIBLE);
      this.selectedIndex = selectedIndex;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_header);
    ViewStub viewStub = (ViewStub) findViewById(R.id.body_stub);
    viewStub.setLayoutResource(R.layout.activity_damapio);
    viewStub.inflate();
    setupTabs(R.id.activity_about);

    cellSize = (int) getResources().getDimension(R.dimen.dp72);

    // find out available width
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // Example: with a 1080 px wide screen, dp10Px of 30 and a cellSize of 216, availableWidth is
    // 1020 and columnCount is 4. Then 7 / 4 gives 1, and the remainder of 3 adds a row, so
    // rowCount is 2.
    int availableWidth = displayMetrics.widthPixels - (2 * AppSettings.dp10Px);
    int columnCount = availableWidth / cellSize;
    rowCount = iconIds.length / columnCount;
    if (iconIds.length % columnCount > 0) {
      rowCount++;
    }

    // Restoring the index before the grid is wired works because selectTab only touches the detail
    // views found by id.
    if (savedInstanceState != null) {
      selectTab(savedInstanceState.getInt("activeIndex", 0));
    }

    registerScreenOffReceiver();
    if (AppSettings.lastRating == 3) {
      rateLoveBox.setVisibility(View.VISIBLE);
      // On Android O and later, the icon background inside the rate box is replaced with the white
      // circle drawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ImageView appIconBg = findViewById(R.id.app_icon_bg);
        appIconBg.setImageResource(R.drawable.bg_circle_white);
      }
    } else {
      rateLoveBox.setVisibility(View.GONE);
    }
    // The warning flag is cleared by writing false to setting 34 once this screen has been
    // created.
    if (AppSettings.showDamapioWarning) {
      AppSettings.setBooleanSetting(this, 34, false);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
    // The grid gets a fixed height that holds rowCount rows of cellSize each, rather than sizing
    // itself from its content.
    layoutParams.height = cellSize * rowCount;
    gridView.setLayoutParams(layoutParams);
    selectTab(selectedIndex);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("activeIndex", selectedIndex);
  }

  public void seeMore(View view) {
    // Views without a tag are ignored. Any tag that is present is cast to String.
    if (view == null || view.getTag() == null) return;

    String appUri = (String) view.getTag();
    // Opening this app's own page stores a rating of 3, the same value that onCreate checks before
    // showing the rate box.
    if (appUri.equals("jarofawesome")) {
      AppSettings.setLastRating(this, 3);
    }
    appUri = "com.example." + appUri;
    // After the common prefix is added, this one id is remapped to a different package prefix.
    if (appUri.equals("com.example.travelness_travel_diary")) {
      appUri = "com.brightleaf.travelness_travel_diary";
    }

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=" + appUri));
    // The market URI is only used to check that a store app is installed. If none resolves, the
    // method returns silently; otherwise it opens the https details page for the same id instead.
    List<ResolveInfo> ril = getPackageManager().queryIntentActivities(intent, 0);
    if (ril == null || ril.isEmpty()) {
      return;
    }
    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appUri));
    startActivity(intent);
  }
}
