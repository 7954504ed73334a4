/*
 * Runs the main ping screen: it reads a host or console command from an autocomplete field,
 * toggles a ping run, prints output into a scrolling console and hosts a settings dialog. The
 * pinging itself happens elsewhere: startPing asks AppUtils to start a service, and the activity
 * talks to it through EventBus String events, posting lifecycle and setting changes and reacting
 * to service, banner and PingData events. The run state sits in the static pinging flag, which
 * this class writes only through setPingingState, and the button label follows it. Settings are
 * stored in AppSettings, and refreshCheckBoxes redraws the dialog's boxes from them after each
 * change, which can run the boxes' own listeners in turn. Overlay and notification permission
 * requests go through two launchers registered in the constructor, and both result handlers reopen
 * the settings dialog.
 */
package com.solrarex.pingtool;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import events.PingData;

import settings.AppSettings;

import utils.AppUtils;
import utils.ConsoleUtils;
import utils.DeviceUtils;
import utils.EventTracker;
import utils.PermissionUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    /**
     * Both flags are static, so every instance sees the same values. This class changes pinging
     * only in setPingingState; adsPaused is reset to false in onCreate and read in onResume to
     * decide whether the banner comes back.
     */
    public static boolean pinging, adsPaused;
    AutoCompleteTextView inputDomain;
    TextView pingButton;
    ImageButton settingButton;
    TextView console;
    /**
     * loadDomainSuggestions replaces this with a fresh list each time, default domains first and
     * then recent ones, and sets a new adapter over it rather than updating the old one.
     */
    ArrayList<String> domainSuggestions = new ArrayList<>();
    ArrayAdapter<String> suggestionAdapter;
    /**
     * Holds the VALUE_PING extra of the launching intent, or null when the intent has no such
     * extra.
     */
    CharSequence consolePreData;
    ScrollView scrollView;
    /**
     * Built once by showSettingsDialog and reused afterwards. The four checkboxes below are found
     * in its view at the same moment, so they stay null until the dialog has been shown once.
     */
    AlertDialog settingDialog;
    CheckBox checkBoxNotify;
    CheckBox checkBoxStatusBubble;
    CheckBox checkBoxLimitTime;
    CheckBox checkKeepScreenOn;
    /**
     * Read from AppSettings in onCreate before applyStartupSettings runs, so on a first run it
     * still holds the value from before setInstalled is called.
     */
    int startMode;
    /**
     * Each dialog is created on first use by showNotifyDialog or showDrawOverDialog and only shown
     * again after that, so its button listeners are attached only once.
     */
    Dialog notifyDialog, drawOverDialog;
    private AdView adView;
    private AdRequest adRequest;

    private ActivityResultLauncher<Intent> overlayPermissionLauncher;
    private ActivityResultLauncher<String> notifyPermissionLauncher;

    public MainActivity() {

        // registerForActivityResult must be called before the activity is started, and registering
        // in the constructor meets that rule. Each lambda sends its result to the matching handler
        // method.
        this.overlayPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> this.onOverlayPermissionResult(result));

        this.notifyPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), (isGranted) -> this.onNotifyPermissionResult(isGranted));
    }

    private void handleOpenData() {
        // The console text is restored only when the launching intent carries an action. An intent
        // with no action skips it, even when VALUE_PING is present.
        var action = getIntent().getAction();
        AppUtils.log("handleOpenData: handing action->" + action);
        consolePreData = getIntent().getStringExtra("VALUE_PING");
        if (action != null) {
            if (consolePreData != null) {
                console.append(consolePreData);
                // This removes the last character, the newline that ends the handed-over output.
                // Text of 3 characters or fewer is left as it is.
                if (consolePreData.length() > 3) {
                    console.getEditableText().delete(console.getText().length() - 1, console.getText().length());
                }
                // Scrolling by the view's bottom coordinate asks for more than the content height,
                // and ScrollView clamps the scroll, so the console ends up at its last line. The
                // same call follows each append and runs in onResume.
                scrollView.scrollBy(0, scrollView.getBottom());
            } else {
                AppUtils.log("handleOpenData: empty consolePreData");
            }
        }
    }

    private void pauseBannerAds() {
        // Posted to the UI thread so any thread can call it. The null check covers calls made
        // before initAds has found the view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.pause();
                    adView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown explicitly. Nothing happens
            // when no view has focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initAds() {
        // Needs the layout set by setContentView, which is why onCreate calls this after it.
        adView = this.findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(this.adRequest);
    }

    private void initViews() {
        AppUtils.log("init: appinit");
        inputDomain = findViewById(R.id.inputDomain);
        // The list has to be loaded before the adapter on the next line is built from
        // domainSuggestions.
        loadDomainSuggestions();
        suggestionAdapter = new ArrayAdapter<>(this, R.layout.dropdown_item, domainSuggestions);
        inputDomain.setAdapter(suggestionAdapter);
        pingButton = findViewById(R.id.pingButton);
        // Focus goes to the button, and the soft input mode below is set to always hidden, so the
        // keyboard does not open over the console when the screen first appears.
        pingButton.requestFocus();
        settingButton = findViewById(R.id.settingButton);
        console = findViewById(R.id.console);
        console.setMovementMethod(ScrollingMovementMethod.getInstance());
        console.setTextSize(ConsoleUtils.getConsoleTextSize(this));

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        scrollView = findViewById(R.id.ScrollView);

        // The listeners use every view found above, so they are attached last.
        setupListeners();

    }

    /**
     * on result for overlay permission. handled by the launcher
     *
     * @param result activity result
     */
    private void onOverlayPermissionResult(ActivityResult result) {
        // Called after the launcher requested the permission

        String eventName;

        // The ActivityResult is not read. Whether overlays are now allowed is asked of
        // PermissionUtils again, so the outcome holds however the user left the settings screen.
        if (PermissionUtils.canDrawOverlays(this)) {
            // We succeeded.
            AppSettings.setBubbleEnabled(true);
            eventName = "zz_SETTING_BUBBLE_ALLOW";

        } else {
            // We failed, so put toast.
            Toast.makeText(this, "Permission request failed", Toast.LENGTH_LONG).show();

            eventName = "zz_SETTING_BUBBLE_REJECT";
        }

        EventTracker.logEvent(this, eventName);

        // The boxes are redrawn from the stored settings before the dialog reopens, so the bubble
        // box shows the new value.
        refreshCheckBoxes();

        // reopen setting dialog
        showSettingsDialog();
    }

    /**
     * on result for notification permission. handled by the launcher
     *
     * @param isGranted whether the permission was granted
     */
    private void onNotifyPermissionResult(Boolean isGranted) {
        String eventName;
        // The isGranted argument is not read; the permission is checked again through
        // PermissionUtils instead.
        if (PermissionUtils.hasNotifyPermission(this)) {
            AppSettings.setNotifyEnabled(true);
            eventName = "zz_SETTING_NOTIFY_ALLOW";
        } else {
            showMessageDialog("Grant failure! You can try again in \"Settings/Apps/Ping IP\" on your device");

            eventName = "zz_SETTING_NOTIFY_REJECT";
        }
        EventTracker.logEvent(this, eventName);
        refreshCheckBoxes();

        // reopen setting dialog
        showSettingsDialog();
    }

    /**
     * callback to grant user for granting permission
     */
    private void onDrawOverGrantClick(View view) {
        // The explanation dialog is dismissed before the request. The outcome comes back in
        // onOverlayPermissionResult, which reopens the settings dialog.
        drawOverDialog.dismiss();
        requestOverlayPermission();
    }

    /**
     * callback to cancel grant
     */
    private void onDrawOverCancelClick(View view) {
        drawOverDialog.dismiss();
    }

    // callback to grant notify permission
    private void onNotifyGrantClick(View view) {
        // The explanation dialog is dismissed before the request. The answer comes back in
        // onNotifyPermissionResult.
        notifyDialog.dismiss();
        requestNotifyPermission();
    }

    // callback to cancel grant
    private void onNotifyCancelClick(View view) {
        notifyDialog.dismiss();
    }

    private void logDeviceInfo() {
        // Debug device info
        try {
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // Only display metrics are logged, as one string of name:value pairs separated by
            // "||". Any failure here is swallowed, so it cannot stop onCreate.
            var deviceFingerPrint = "density:" + dm.density + "||densityDpi:" + dm.densityDpi + "||widthDPI:" + dm.xdpi + "||height:DPI:" + dm.ydpi + "||widthPixels:" + dm.widthPixels + "||heightPixels:" + dm.heightPixels;

            FirebaseCrashlytics.getInstance().log(deviceFingerPrint);
        } catch (Exception e) {
            //ignore;
        }
        //--End of debug device info
    }

    /**
     * handling ping button click
     */
    private void onPingButtonClick() {

        // hide keyboard
        hideKeyboard();

        // The button toggles between two actions. The shared pinging flag decides whether this
        // click stops the current run or starts a new one.
        if (this.isPinging()) {
            this.stopPing();
            EventTracker.logEvent(this, "zz_PING_STOP_MANUAL");
        } else {
            // start pinging
            this.startPing();

            // An ad is considered only when a run starts, never on a manual stop. AppSettings
            // decides from the application's ad manager whether to show it.
            if (AppSettings.shouldShowAd(MyApplication.adManager)) {
                MyApplication.adManager.showAd(this);
            }
        }
    }

    private void setupListeners() {
        AppUtils.log("setupInit: app init event listener");
        inputDomain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Fires on the keyboard's Done action, or on a hardware Enter key counted only
                    // on ACTION_DOWN, so the matching ACTION_UP cannot start a second run.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

                        onPingButtonClick();

                        // hide the dropdown after entered
                        inputDomain.dismissDropDown();

                        return true;
                    }
                } catch (Exception e) {
                    // A failure is recorded in Crashlytics, and the method then returns false,
                    // leaving the key to the default handling.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                return false;
            }
        });

        // Open suggestions drop down on input click
        inputDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.log("inputDomain-->setOnClickListener-->" + suggestionAdapter);
                // Shows the suggestion list on a tap, even before any text is typed.
                inputDomain.showDropDown();
            }
        });

        //---- Stop pinging when user typing
        inputDomain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Every edit stops the current run and posts EVENT_APP_PING_STOPPED. This includes
                // edits made in code, such as the setText in restoreDomainInput.
                stopPing();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        //----- End stop pinging when user typing

        //---- Setup ping button click action
        pingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPingButtonClick();
            }
        });
        //---End setup ping button event


        // Setup Setting button event
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });
        //---End setup setting button event

    }

    /**
     * request overlay permission for draw over apps
     */
    private void requestOverlayPermission() {
        // Overlay permission handling exists only from API 23 (M). Older versions get a message
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtils.canDrawOverlays(MainActivity.this)) {

                // The package: URI opens the overlay settings page for this app itself. The
                // outcome arrives in onOverlayPermissionResult.
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // We use the new ActivityResult API to launch the activity for a result
                overlayPermissionLauncher.launch(intent);
            } else {
                // We have the permission
                Toast.makeText(this, "\"Draw Over\" permission has been granted", Toast.LENGTH_LONG).show();
                // When the permission is already granted, the setting is stored at once and the
                // dialog reopened, which is the same end state as a successful grant.
                AppSettings.setBubbleEnabled(true);

                this.showSettingsDialog();
            }
        } else {
            showMessageDialog("Your Android OS version does not support this feature");
        }
    }

    /**
     * request notification permission
     */
    private void requestNotifyPermission() {
        // When the permission is missing, the system prompt is launched and
        // onNotifyPermissionResult handles the answer. Otherwise the setting is stored directly.
        if (!PermissionUtils.hasNotifyPermission(MainActivity.this)) {
            // The registered ActivityResultCallback gets the result of this request
            notifyPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // has permission
            Toast.makeText(this, "Notification permission has been granted", Toast.LENGTH_LONG).show();

            AppSettings.setNotifyEnabled(true);

            this.showSettingsDialog();
        }
    }

    // set auto stop
    private void setAutoStop(boolean isChecked) {
        // The rule kept here is that auto stop may be off only while notifications or the bubble
        // are on.
        if (isChecked) {
            // auto stop enabled
            AppSettings.setAutoStop(true);
            EventBus.getDefault().post("EVENT_SETTING_ENABLE_AUTO_STOP");

        } else {
            // auto stop disabled
            // if both notify and status bubble were off
            if (!AppSettings.isNotifyEnabled() && !AppSettings.isBubbleEnabled()) {

                showMessageDialog("\"Auto stop\" must be enabled because both " + "Notification and Bubble Status is off");

                // invoke refresh checkboxes and halt next operation
                this.refreshCheckBoxes();
                return;

            } else {
                showMessageDialog("\"Auto Stop\" mode is off. Please note that leaving the " + "application running in the background for too long can heat up and affect " + "the battery of your device.");
            }

            // Reached only while notify or the bubble is still on. The off state is then stored,
            // broadcast and tracked.
            AppSettings.setAutoStop(false);

            EventBus.getDefault().post("EVENT_SETTING_DISABLE_AUTO_STOP");
            EventTracker.logEvent(this, "zz_SETTING_DISABLE_AUTO_STOP");
        }

        this.refreshCheckBoxes();
    }

    /**
     * on/off status bubble
     *
     * @param isChecked whether the status bubble is enabled
     */
    private void setStatusBubble(boolean isChecked) {
        // The bubble depends on notifications. If they are off, they are turned on here when the
        // permission exists; otherwise the request is refused.
        if (isChecked) {
            // enable bubble, and enable notify too

            // if notification were not active
            if (!AppSettings.isNotifyEnabled()) {

                // Without the notify permission the bubble setting is left as it was. The refresh
                // then unchecks the box the user just ticked, and its listener runs
                // setStatusBubble(false), which posts EVENT_SETTING_DISABLE_BUBBLE.
                if (!PermissionUtils.hasNotifyPermission(this)) {
                    // notification disabled by user
                    this.showMessageDialog("\"Status Bubble\" can not be active because the Notification is no longer active");

                    // Refresh the checkboxes after prompting
                    this.refreshCheckBoxes();

                    return;

                } else {

                    // Notifications are switched on silently apart from the toast, so that the
                    // bubble's dependency is met before the overlay check.
                    AppSettings.setNotifyEnabled(true);

                    // notification permission granted, turn on notification as well
                    Toast.makeText(this, "Notifications have also been automatically activated", Toast.LENGTH_LONG).show();

                    EventBus.getDefault().post("EVENT_SETTING_ENABLE_NOTIFY");
                }
            }


            // check if its allowed to draw over apps
            // check user's permission
            if (!PermissionUtils.canDrawOverlays(this)) {
                // notify user to give draw over permission
                this.showDrawOverDialog();

            } else {
                // user had granted permission to draw over
                AppSettings.setBubbleEnabled(true);

                // Reached only when overlays are already allowed. Without that permission only the
                // explanation dialog opens, the bubble setting stays off, and the refresh at the
                // end unchecks the box until onOverlayPermissionResult stores the grant.
                EventBus.getDefault().post("EVENT_SETTING_ENABLE_BUBBLE");
            }
        } else {
            AppSettings.setBubbleEnabled(false);
            EventBus.getDefault().post("EVENT_SETTING_DISABLE_BUBBLE");
        }

        // refresh checkboxes
        this.refreshCheckBoxes();
    }


    private void clearConsole() {
        // Clearing replaces all console text with the prompt, or with nothing while a run is
        // active.
        resetConsolePrompt();
    }

    private void clearHistory() {
        AppSettings.clearHistory();
        // The dropdown is rebuilt too, so it stops offering the cleared domains.
        loadDomainSuggestions();
    }

    private void setKeepScreenOn(boolean isChecked) {
        if (isChecked) {

            AppSettings.setKeepScreenOn(true);

            // FLAG_DISMISS_KEYGUARD lets the window show over a non-secure keyguard. The off
            // branch clears both flags in one call.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // waking up the screen

            EventBus.getDefault().post("EVENT_SETTING_ENABLE_KEEP_SCREEN");

            EventTracker.logEvent(this, "zz_SETTING_ENABLE_SCREEN_ON");
        } else {

            AppSettings.setKeepScreenOn(false);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // FLAG_ALLOW_LOCK_WHILE_SCREEN_ON lets the device lock even while the screen is being
            // kept on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

            EventBus.getDefault().post("EVENT_SETTING_DISABLE_KEEP_SCREEN");
        }
        // refresh checkboxes
        this.refreshCheckBoxes();
    }

    // set notification enabled
    private void setNotifyEnabled(boolean isChecked) {
        // Without the permission nothing is stored here. The explanation dialog opens, and the
        // closing refresh unchecks the box, which calls this method again with false through the
        // listener.
        if (isChecked) {
            // check the notification permission if needed
            if (PermissionUtils.hasNotifyPermission(this)) {
                // notification permission granted
                AppSettings.setNotifyEnabled(true);
                EventBus.getDefault().post("EVENT_SETTING_ENABLE_NOTIFY");

            } else {
                // notification permission didn't granted
                showNotifyDialog();

            }

        } else {
            // Turning notifications off has knock-on effects: the bubble goes off with them, and
            // auto stop is forced back on. This keeps the rule that auto stop may be off only
            // while notify or the bubble is on.
            AppSettings.setNotifyEnabled(false);

            EventBus.getDefault().post("EVENT_SETTING_DISABLE_NOTIFY");

            // when notify was disabled, disable status bubble as well
            if (AppSettings.isBubbleEnabled()) {
                Toast.makeText(this, "\"Status bubble\" has also been automatically turned off when the Notification is no longer active", Toast.LENGTH_LONG).show();
                setStatusBubble(false);
            }

            // re-enable auto stop mode when it was off
            if (!AppSettings.isAutoStop()) {
                setAutoStop(true);
            }
        }

        // refresh checkboxes
        this.refreshCheckBoxes();
    }

    private void openReviewPage() {
        AppSettings.openReviewPage(this);
    }

    private void showBannerAds() {
        // Posted to the UI thread like pauseBannerAds. It resumes the banner and makes it visible
        // again.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.resume(); // resume ads
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * display message dialog
     *
     * @param message text message
     */
    private void showMessageDialog(String message) {
        // The dialog cannot be cancelled, so it closes only through OK, whose listener does
        // nothing beyond the default dismiss.
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(MainActivity.this);
        msgDialog.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });


        msgDialog.create().show();
    }

    private void showDrawOverDialog() {
        // Below API 23 there is no overlay permission, so the explanation is skipped and
        // requestOverlayPermission shows its unsupported message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != this.drawOverDialog) {
                // show the instance dialog

                this.drawOverDialog.show();
                return;
            }

            this.drawOverDialog = new Dialog(this);
            this.drawOverDialog.setContentView(R.layout.dialog_draw_over_permission);

            Button grantBtn = this.drawOverDialog.findViewById(R.id.goGrantDrawOver);
            grantBtn.setOnClickListener((view) -> this.onDrawOverGrantClick(view));

            Button cancelBtn = this.drawOverDialog.findViewById(R.id.cancelDrawOver);
            cancelBtn.setOnClickListener((view) -> this.onDrawOverCancelClick(view));

            this.drawOverDialog.show();

        } else {
            // don't support draw over apps
            this.requestOverlayPermission();
        }
    }

    private void showNotifyDialog() {
        // Uses the same API 23 check as the overlay dialog. On older versions the request runs at
        // once, without the explanation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != this.notifyDialog) {
                // show the instance dialog

                this.notifyDialog.show();
                return;
            }

            this.notifyDialog = new Dialog(this);
            this.notifyDialog.setContentView(R.layout.dialog_notify_permission);

            Button grantBtn = this.notifyDialog.findViewById(R.id.goGrantNotify);
            grantBtn.setOnClickListener((view) -> this.onNotifyGrantClick(view));

            Button cancelBtn = this.notifyDialog.findViewById(R.id.cancelNotify);
            cancelBtn.setOnClickListener((view) -> this.onNotifyCancelClick(view));

            this.notifyDialog.show();

        } else {
            // request directly on older Android versions
            this.requestNotifyPermission();
        }
    }

    // set up defaults setting for first usage only
    private void applyStartupSettings() {
        // Only the first run stores defaults and marks the app installed. Every run resets keep
        // screen on to false in storage, but no window flag is changed here.
        if (startMode == AppSettings.START_MODE_FIRST_RUN) {
            // set default values for first usage
            AppSettings.setNotifyEnabled(true);
            AppSettings.setBubbleEnabled(false);

            // turn on time limit by default
            AppSettings.setAutoStop(true);

            AppSettings.setKeepScreenOn(false);

            // set installed
            AppSettings.setInstalled();
        } else {
            AppSettings.setKeepScreenOn(false);
        }
    }

    //---
    private void refreshCheckBoxes() {
        // All four boxes are assigned together in showSettingsDialog, so one null check covers
        // them. setChecked runs a box's listener when its state changes, so a refresh can trigger
        // the matching setter.
        if (this.checkBoxNotify == null) {
            // the dialog might have not yet been opened
            return;
        }
        //--refresh notify
        this.checkBoxNotify.setChecked(AppSettings.isNotifyEnabled());
        // refresh status bubble
        this.checkBoxStatusBubble.setChecked(AppSettings.isBubbleEnabled());
        // refresh auto stop mode
        this.checkBoxLimitTime.setChecked(AppSettings.isAutoStop());
        // refresh keep screen on mode
        this.checkKeepScreenOn.setChecked(AppSettings.isKeepScreenOn());
    }

    public void restoreDomainInput() {
        // Puts the last saved domain back into the field. The setText fires the TextWatcher, which
        // calls stopPing.
        inputDomain.setText(AppSettings.getLastDomain());
    }

    /**
     * The work is posted to the UI thread, so the ping pipeline can call this from any thread.
     */
    public void appendConsole(String text, boolean newline) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Text made only of newlines is dropped. For example, "\n\n" becomes "" after the
                // replace, and nothing is appended.
                if (!text.replace("\n", "").equals("")) {
                    // keep the console from growing too large
                    if (console.getLineCount() >= 300) {
                        // Once the console reaches 300 lines, its text is copied into a
                        // StringBuilder, passed to ConsoleUtils.trimLines with 20, and set back
                        // before the new text is appended.
                        CharSequence c = console.getText();
                        StringBuilder s = new StringBuilder(c.length()).append(c);
                        s = ConsoleUtils.trimLines(s, 20);
                        console.setText(s);
                    }

                    // When newline is true, one line break follows the text; PingData supplies the
                    // flag through isNewLine.
                    console.append(newline ? text + "\n" : text);

                    scrollView.scrollBy(0, scrollView.getBottom());
                }
            }
        });

    }

    public void resetConsolePrompt() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The prompt is written only when idle. During a run the console is simply
                // emptied.
                console.setText(!MainActivity.this.isPinging() ? "{Android} $ " : "");
            }
        });
    }


    /**
     * Returns false only for non-empty text that matches no command. Empty input and every known
     * command return true, so startPing treats an empty field as handled and starts nothing.
     * Matching is exact and case-sensitive; for example, "Help" is saved and pinged as a host.
     */
    public boolean handleCommand(String textInput) {
        //resolving commands
        if (!textInput.isEmpty()) {
            switch (textInput) {
                case "on":
                    // Unlike off, on writes the setting and posts the event itself rather than
                    // going through setNotifyEnabled.
                    AppSettings.setNotifyEnabled(true);
                    EventBus.getDefault().post("EVENT_SETTING_ENABLE_NOTIFY");
                    appendConsole("turnOnNotify\n{Android} $ ", true);
                    break;
                case "off":
                    setNotifyEnabled(false);
                    appendConsole("turnOffNotify\n{Android} $ ", true);
                    break;
                case "cls":
                case "clear":
                    resetConsolePrompt();
                    appendConsole("\n", true);
                    break;
                case "help":
                    showHelp();
                    break;
                case "reset":
                    appendConsole("data reset", true);
                    clearHistory();
                    break;
                default:
                    return false;
            }
            // Every recognised command ends any active run, so the button returns to PING.
            stopPing();
        }
        return true;
    }

    public void showHelp() {
        String helpContentText = "List of commands : \n" + " \ton --> Show Notification\n" + " \toff --> Hide Notification\n" + " \tcls|clear --> Clear console\n" + " \treset --> Reset all ping history\n" + " \thelp --> Show help\n" + "{Android} $ ";
        appendConsole(helpContentText, true);
    }

    public boolean isPinging() {
        return MainActivity.pinging;
    }

    /**
     * The dropdown is rebuilt right after saving, so the domain appears among the suggestions at
     * once.
     */
    public void saveDomain(String domainName) {
        AppSettings.saveDomain(domainName);
        loadDomainSuggestions();
    }

    public void setPingingState(boolean flag) {
        MainActivity.pinging = flag;
        // The button label follows the flag: STOP while pinging, PING otherwise.
        pingButton.setText(flag ? "STOP" : "PING");
    }

    /**
     * EventBus delivers PingData on the main thread, and appendConsole then queues the append on
     * the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePingData(PingData data) {
        AppUtils.log("Handing data to console");
        appendConsole(data.getMessage(), data.isNewLine());
    }

    // start pinging when user click "Ping" button
    public void startPing() {
        // The raw field text is used as it is. The same string is logged, checked as a command
        // and, if no command matches, saved as a domain.
        String domainName = inputDomain.getText().toString();

        // remove focus from domain input
        inputDomain.clearFocus();

        EventTracker.logEventWithValue(this, "zz_PING", domainName);
        // handling commands
        if (!handleCommand(domainName)) {
            // For a non-command, the service is started first, then the domain is saved,
            // EVENT_APP_PING_RUNNING is posted and the button switches to STOP.
            AppUtils.startPingService(this);
            // if its not a command, then pinging the domain
            saveDomain(domainName);

            // update current ping job stated
            EventBus.getDefault().post("EVENT_APP_PING_RUNNING");

            setPingingState(true);

        } else {

            // restore domain input after handling command
            // for easily user pick command with few backspace
            restoreDomainInput();

        }
    }

    // stop pinging
    public void stopPing() {
        // Stopping is only a state change plus EVENT_APP_PING_STOPPED; nothing here calls the
        // service directly.
        setPingingState(false);

        EventBus.getDefault().post("EVENT_APP_PING_STOPPED");
    }

    //---subscribe the EventBus
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void mainEventBusHandler(String eventName) {
        // Registered as sticky, so on registration the latest String sent with postSticky, if any,
        // is delivered at once. Strings not listed here are ignored, including those this activity
        // posts itself, since it subscribes to the same bus and type.
        AppUtils.log("mainEventBusHandler-> " + eventName);
        switch (eventName) {
            case "EVENT_ENABLE_BANNER_ADS":
                showBannerAds();
                break;
            case "EVENT_DISABLE_BANNER_ADS":
                pauseBannerAds();
                break;
            // State changes reported by the service update the flag and the button without posting
            // anything back.
            case "EVENT_SERVICE_STOPPED":
                setPingingState(false);
                break;
            case "EVENT_SERVICE_PINGING":
                setPingingState(true);
                break;
        }

    }

    /**
     * Defaults come first, then recent domains appended as they are. A null recent list leaves
     * only the defaults.
     */
    public void loadDomainSuggestions() {
        //---load defaults domains first
        List<String> defaultSuggestions = Arrays.asList(AppSettings.getDefaultDomains());
        // The values are copied into an ArrayList because Arrays.asList gives a fixed-size list,
        // which addAll would reject.
        domainSuggestions = new ArrayList<>(defaultSuggestions);

        ArrayList<String> recentlySuggestions = AppSettings.getRecentDomains();

        if (recentlySuggestions != null) {
            domainSuggestions.addAll(recentlySuggestions);
        }

        // A new adapter is set each time, so the dropdown shows the rebuilt list.
        suggestionAdapter = new ArrayAdapter<>(this, R.layout.dropdown_item, domainSuggestions);
        inputDomain.setAdapter(suggestionAdapter);
    }

    //---End EventBus subscription


    // system call when creating the view
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.log("onCreate: starting");
        super.onCreate(savedInstanceState);

        // Debug Device Info
        this.logDeviceInfo();

        setContentView(R.layout.activity_main);

        // check start mode for the first installation
        startMode = AppSettings.getStartMode();

        adsPaused = false;// resetting
        // Order matters here. The ads and views need the layout, applyStartupSettings relies on
        // the startMode read above, and handleOpenData writes to the console that initViews found.
        initAds();

        // load default data
        initViews();

        // setting defaults for first usage
        applyStartupSettings();

        handleOpenData();

        // The warning only goes to the console; pinging is still allowed.
        if (DeviceUtils.isEmulator(this)) {
            appendConsole("Warning ! Maybe you are using an Android emulator. Ping (ICMP) feature is blocked in most emulators. In that case you will get \"Request time out\" result for all packets", true);
            EventTracker.logEvent(this, "zz_EMULATOR_DETECTED");
        }

        AppSettings.onAppOpened();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    // system call when destroying the view
    @Override
    protected void onDestroy() {
        AppUtils.log("onDestroy: appdestroyed");
        super.onDestroy();
        // destroy ads view
        if (adView != null) {
            adView.destroy();
        }

        // EVENT_APP_DESTROYED is posted while the activity is still registered, and only then does
        // it unregister; registration happens in onStart.
        EventBus.getDefault().post("EVENT_APP_DESTROYED");
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        AppUtils.log("onPause: apppaused");
        super.onPause();
        // The banner is paused on every pause. onResume shows it again unless adsPaused is set.
        this.pauseBannerAds();

        EventBus.getDefault().post("EVENT_APP_PAUSED");
    }

    // system call when the activity comes to the foreground again
    @Override
    public void onResume() {
        AppUtils.log("onResume: appresume");
        super.onResume();
        //---scroll to bottom
        scrollView.scrollBy(0, scrollView.getBottom());

        if (!MainActivity.adsPaused) {
            this.showBannerAds();
        }

        EventBus.getDefault().post("EVENT_APP_RESUMED");
    }

    // register to the event bus when starting
    @Override
    protected void onStart() {
        AppUtils.log("onStart: appstart");
        super.onStart();

        // onStart runs each time the activity returns to the foreground, while unregistering
        // happens only in onDestroy. The check avoids a second register, which EventBus rejects
        // with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    // system call when the activity is stopped
    @Override
    protected void onStop() {
        AppUtils.log("onStop: appstop");
        super.onStop();
    }


    public void showSettingsDialog() {

        // After the first build the same dialog is shown again, and its boxes are redrawn from the
        // settings.
        if (settingDialog != null) {
            settingDialog.show();
            this.refreshCheckBoxes();
            return; // already inflated
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.activity_setting_dialog, findViewById(R.id.layout_dialog));

        builder.setIcon(android.R.drawable.btn_star_big_on);
        builder.setTitle("Ping IP Setting");

        builder.setView(dialogView);

        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is created and shown before its buttons and boxes are wired, so the listeners
        // below attach to views already on screen.
        this.settingDialog = builder.create();

        // display dialog view
        settingDialog.show();

        // Init dialog views event listener

        Button clearHistory = dialogView.findViewById(R.id.clearHistory);
        clearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();

                settingDialog.dismiss();

                // track event
                EventTracker.logEvent(MainActivity.this, "zz_SETTING_CLEAR_HISTORY");
            }
        });

        Button clearConsole = dialogView.findViewById(R.id.clearConsole);
        clearConsole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearConsole();

                settingDialog.cancel();

                // track event
                EventTracker.logEvent(MainActivity.this, "zz_SETTING_CLEAR_CONSOLE");
            }
        });

        Button reviewUs = dialogView.findViewById(R.id.reviewUs);
        reviewUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openReviewPage();

                settingDialog.cancel();

                // track event
                EventTracker.logEvent(MainActivity.this, "zz_SETTING_REVIEW");
            }
        });


        // notify checked
        checkBoxNotify = dialogView.findViewById(R.id.checkBoxNotify);
        // Each box calls its setter on every change of its checked state, whether the change comes
        // from a tap or from refreshCheckBoxes.
        checkBoxNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNotifyEnabled(isChecked);
            }
        });

        //status bubble
        checkBoxStatusBubble = dialogView.findViewById(R.id.showStatusBunnle);
        checkBoxStatusBubble.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setStatusBubble(isChecked);
            }
        });


        //---time limit
        checkBoxLimitTime = dialogView.findViewById(R.id.checkBoxLimitTime);
        checkBoxLimitTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAutoStop(isChecked);
            }
        });
        //--- End time limit

        //---keep screen on
        checkKeepScreenOn = dialogView.findViewById(R.id.checkKeepScreenOn);
        // The listeners are all attached before the first refresh. Any box whose stored value
        // differs from its state in the layout therefore runs its setter as soon as the dialog
        // opens.
        checkKeepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setKeepScreenOn(isChecked);
            }
        });
        //--- End keep screen on

        // refresh the checkboxes
        this.refreshCheckBoxes();


        // track open event
        EventTracker.logEvent(this, "zz_SETTING_OPEN");
    }
}
