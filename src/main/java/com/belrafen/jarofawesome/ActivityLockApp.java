/*
 * Shows a password prompt that has to be passed before a stored intent is launched. launch stores
 * the target in the static pendingIntent and starts this screen. submitPassword hands the typed
 * text to PasswordCheckTask, which is given this activity through setLockAppTarget, and
 * onUnlockResult takes the outcome. On success the lock flag in AppSettings is cleared and the
 * resolved target is started, or the task is closed when nothing resolves; on failure the input
 * returns along with a contact button, which offers an email chooser or copies a contact code and
 * opens a contact link.
 */
package com.belrafen.jarofawesome;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.PasswordCheckTask;

/**
 Activity that displays an app lock interface asking for password.
 */

public class ActivityLockApp extends ThemedActivity {

  // system classes
  InputMethodManager inputMethodManager;

  // views
  TextView instructionsText, contactCodeText;

  // custom classes
  ActivityLockApp activity = this;
  /**
   Intent to launch once the lock is passed.
   */
  public static Intent pendingIntent;

  // References
  private View container, unlockedMargin;
  private View lockHeader;
  private EditText passwordInput;
  private View unlockButton, contactButton;
  /**
   * Stays null until getContactCode first needs it.
   */
  private String contactCode = null;


  // INITIALIZATION METHODS
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   Referencias xml y variables del layout
   */
  private void initViews() {

    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    container = findViewById(R.id.container);
    unlockedMargin = findViewById(R.id.unlocked_margin);
    lockHeader = findViewById(R.id.lock_header);
    instructionsText = findViewById(R.id.lock_instructions);
    passwordInput = findViewById(R.id.edit_lock_pwd);
    unlockButton = findViewById(R.id.unlock_button);
    contactButton = findViewById(R.id.contact_button);
    contactCodeText = findViewById(R.id.contact_code);

  }


  /**
   Set contact code and return it
   */
  private String getContactCode() {
    // Built once per activity instance, so the email address, the clipboard copy and the on-screen
    // text all carry the same code.
    if (contactCode == null) {
      contactCode = AppSettings.buildLicenseCode(activity);
    }
    return contactCode;
  }


  /**
   Hide soft keyboard from anywhere
   */
  private void hideKeyboard() {
    if (getCurrentFocus() != null) {
      inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
    // Moving focus off the password field fires its focus listener, which shows the header again.
    container.requestFocus();

    // Runs the hide again 100 ms later against whichever view holds focus by then, because
    // requestFocus may have just moved focus to the container.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getCurrentFocus() != null) {
          inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
      }
    }, 100);
  }


  //LISTENERS
  ///////////////////////////////////////////////////////////////////////////////////////////////////


  /**
   Set button listeners
   */
  private void setListeners() {
    container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideKeyboard();
      }
    });

    passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // The header is hidden while the field has focus, which leaves room for the keyboard. When
        // focus leaves, the header is shown again and the keyboard is dismissed.
        if (passwordInput.hasFocus()) {
          lockHeader.setVisibility(View.GONE);
        } else {
          lockHeader.setVisibility(View.VISIBLE);
          hideKeyboard();
        }
      }
    });

    passwordInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // The unlock button only appears for non-empty input. submitPassword clears the text,
        // which runs this watcher again and hides the button.
        if (editable.length() > 0) {
          unlockButton.setVisibility(View.VISIBLE);
        } else {
          unlockButton.setVisibility(View.GONE);
        }
      }
    });

    passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The keyboard's Done action submits only when something was typed. Returning false keeps
        // the default handling of the action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          if (passwordInput.getText().length() > 0) {
            submitPassword();
          }

        }
        return false;
      }
    });

    unlockButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        submitPassword();
      }
    });

    contactButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (activity == null) { return; }

        String contactApp = "sampledev";
        // The recipient is built by appending "+" and the contact code to the local part of the
        // address.
        String contactMail = contactApp + "+" + getContactCode() + "@mail.example";

        String versionName = " 2.19.1";
        String emailSubject = "Sampledev " + activity.getString(R.string.app_name) + versionName;
        String emailBody = activity.getString(R.string.contact_email_body);

        Intent baseEmailIntent = new Intent(Intent.ACTION_SENDTO);
        // As the selector, the mailto intent limits resolution to email apps, while the
        // ACTION_SEND intent carries the recipient, subject and body.
        baseEmailIntent.setData(Uri.parse("mailto:"));

        Intent sendEmail = new Intent(Intent.ACTION_SEND);
        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{contactMail});
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        sendEmail.putExtra(Intent.EXTRA_TEXT, emailBody);
        sendEmail.setSelector(baseEmailIntent);

        ComponentName resolvedActivity = sendEmail.resolveActivity(activity.getPackageManager());

        // If no email app resolves, or only the platform fallback activity does, the code is
        // copied to the clipboard and the contact link is opened instead.
        if (resolvedActivity == null ||
            resolvedActivity.getClassName().equals("com.android.fallback.Fallback")) {

          // Copy code to clipboard
          ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
          if (clipboardManager != null) {
            ClipData clip = ClipData.newPlainText(getString(R.string.app_name), getContactCode());
            clipboardManager.setPrimaryClip(clip);
          }

          // Navigate to get contact link
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(getString(R.string.contact_link)));
          if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
          } else {
            Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();
          }
          // The code is also displayed so it can be typed by hand if the clipboard was
          // unavailable.
          contactCodeText.setText(getContactCode());
          contactCodeText.setVisibility(View.VISIBLE);


        } else {
          // The dialog receives the ready send intent. setRetainInstance keeps the fragment across
          // configuration changes.
          ContactDialog frag = new ContactDialog();
          frag.setIntent(sendEmail);
          frag.setRetainInstance(true);
          frag.show(activity.getSupportFragmentManager(), "DialogEmailInstructions");
        }
      }
    });
  }


  /**
   Trigger password check proccess.
   */
  private void submitPassword() {
    // The text is read for the task before it is cleared. Clearing focus and hiding the input then
    // leave only the processing state on screen until onUnlockResult runs.
    unlockButton.setVisibility(View.GONE);
    instructionsText.setVisibility(View.INVISIBLE);
    PasswordCheckTask pwdTask = new PasswordCheckTask();
    pwdTask.configure(ActivityLockApp.this, getString(R.string.processing));
    pwdTask.setLockAppTarget(ActivityLockApp.this);
    pwdTask.execute(passwordInput.getText().toString());
    passwordInput.setText("");
    passwordInput.setVisibility(View.INVISIBLE);
    passwordInput.clearFocus();
    hideKeyboard();
  }


  // ACTIVITY METHODS
  ///////////////////////////////////////////////////////////////////////////////////////////////////


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_lock_app);
    initViews();
    setListeners();
  }


  @Override
  protected void onResume() {
    // Set before super.onResume so the base class's resume runs with the flag already false.
    lockEnabled = false;
    super.onResume();
    // Every resume resets the screen to its input state, hiding the unlocked margin and showing
    // the instructions and the field.
    unlockedMargin.setVisibility(View.GONE);
    instructionsText.setVisibility(View.VISIBLE);
    passwordInput.setVisibility(View.VISIBLE);
    hideKeyboard();
  }


  /**
   Launch app or close activity
   */
  public void onUnlockResult(boolean success) {
    if (success) {
      // Clears the global lock flag before the target is started.
      AppSettings.appLockActive = false;
      unlockedMargin.setVisibility(View.VISIBLE);
      contactButton.setVisibility(View.GONE);
      instructionsText.setText(R.string.processing);
      instructionsText.setVisibility(View.VISIBLE);


      // If pendingIntent resolves, the target replaces this screen. If it does not, finishAffinity
      // closes this activity along with those below it in the task that share its affinity.
      Intent launchIntent = ActivityLauncher.resolveLaunchIntent(ActivityLockApp.this, pendingIntent);
      if (launchIntent != null) {
        this.startActivity(launchIntent);
        hideKeyboard();
        this.finish();
      } else {
        this.finishAffinity();
      }
    } else {
      // A wrong password shows a centred toast, restores the input views and reveals the contact
      // button.
      Toast pwdToast = Toast.makeText(this, R.string.error_pwd_wrong, Toast.LENGTH_SHORT);
      pwdToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
      pwdToast.show();
      contactButton.setVisibility(View.VISIBLE);
      instructionsText.setVisibility(View.VISIBLE);
      passwordInput.setVisibility(View.VISIBLE);
      unlockedMargin.setVisibility(View.GONE);
    }
  }


  /**
   Launch lock activity
   */
  public static void launch(Activity activity, Intent pendingIntent) {
    Intent lockAppIntent = new Intent();
    lockAppIntent.setClass(activity, ActivityLockApp.class);
    // The target is held in a static field, so each launch overwrites the previous one, and the
    // lock intent itself carries no extras.
    ActivityLockApp.pendingIntent = pendingIntent;
    activity.startActivity(lockAppIntent);
  }

}
