/*
 * Runs the notification-head settings screen. onCreate reads every stored option from the
 * PreferenceStore singleton and sets the matching checkbox, radio button, seek bar or spinner.
 * Only after that does it attach the listeners, so restoring the checkboxes, radio groups and seek
 * bar does not trigger them. Each listener writes its control's value back to prefs. Several also
 * copy it into the shared AppState singleton, stop ChatHeadService and post a test notification
 * through AppUtils, or restart NLService. Picking a new app language saves a code, schedules
 * MainActivity through AlarmManager and ends the process.
 */
package com.gardatix.chocolate.nm.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.nologic.AppState;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;
import com.gardatix.chocolate.nm.services.ChatHeadService;
import com.gardatix.chocolate.nm.services.NLService;

public class SettingsActivity extends AppCompatActivity
{
    
    /**
     * Routes the action bar's up action to onBackPressed and returns true to report it handled, so
     * up, back and the toolbar arrow all lead to the same place.
     */
    @Override
    public final boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private static final String logTag = SettingsActivity.class.getSimpleName();
    private Toolbar toolbar;
    /**
     * Set once in onCreate and used by every listener below to persist its control's value.
     */
    private PreferenceStore prefs;
    /**
     * Kept as a field because the seek bar listener changes this preview icon's alpha as the bar
     * moves.
     */
    private ImageView inactiveIcon;
    /**
     * Kept as a field because the theme listener calls clearCheck on it when theme 1 is refused.
     */
    private RadioGroup themeGroup;

    /**
     * Instead of returning through the task, starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP,
     * which removes the activities above MainActivity if it is already in the task, and then
     * finishes this screen so it does not stay behind.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    // Skips the selection callback fired when the language adapter is first set.
    private boolean languageReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.keyboard_backspace);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // Every stored value is read into a local up front, and the views below are set from these
        // locals before any listener exists.
        prefs = PreferenceStore.getInstance(this);
        boolean showOnLockScreen = prefs.getBoolean(AppUtils.keyShowOnLockScreen);
        int headStyle = prefs.getInt(Constants.HEAD_STYLE_KEY);

        boolean deleteafterRead = prefs.getBoolean(Constants.DELETE_AFTER_READ_KEY);
        boolean autoClose = prefs.getBoolean(Constants.AUTO_CLOSE_KEY);
        boolean keepNotificationsOnNotificationBar = prefs.getBoolean(Constants.KEEP_NOTIFICATIONS_KEY);
        int theme = prefs.getInt(Constants.THEME_KEY);
        int showTime = prefs.getInt(Constants.NOTIFICATION_SHOW_TIME_KEY);

        int skins = prefs.getInt(Constants.SKINS_KEY);
        boolean copyhead = prefs.getBoolean(Constants.COPY_HEAD_ENABLED_KEY);
        boolean showOnlyNCount = prefs.getBoolean(Constants.SHOW_ONLY_COUNT_KEY);
        int languageIndex = prefs.getInt(Constants.APP_LANGUAGE_KEY);
        int timeFormat = prefs.getInt(Constants.TIME_FORMAT_KEY);


        CheckBox checkBox = (CheckBox) findViewById(R.id.show_on_lock_screen);
        RadioGroup group_headStyle = (RadioGroup) findViewById(R.id.nhead_style);

        SeekBar seekBar = (SeekBar) findViewById(R.id.iactive_transperncey_bar);
        inactiveIcon = (ImageView) findViewById(R.id.inactive_transperncy_icon);

        CheckBox cb_deleteafterread = (CheckBox) findViewById(R.id.delete_after_read);
        CheckBox cb_autoclose = (CheckBox) findViewById(R.id.auto_close_nhead);
        CheckBox cb_keepnotificationsnofibar = (CheckBox) findViewById(R.id.keep_notifications_on_notifibar);
        themeGroup = (RadioGroup) findViewById(R.id.nhead_theme);
        RadioGroup headSkins = (RadioGroup) findViewById(R.id.nhead_skins);
        CheckBox cb_copyhead = (CheckBox) findViewById(R.id.cb_copy_head);
        CheckBox cb_showOnlyNCount = (CheckBox) findViewById(R.id.cb_show_only_ncount);


        Spinner notificationTime = (Spinner) findViewById(R.id.s_notification_timeout);

        Spinner languageSpinner = (Spinner) findViewById(R.id.s_app_language);
        Spinner timeSpinner = (Spinner) findViewById(R.id.s_time_format);


        // These setChecked calls run before the listeners are attached, so they persist nothing
        // and stop no service.
        if (showOnLockScreen) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // A stored style matching none of the four constants leaves the group with nothing
        // checked.
        if (headStyle == Constants.HEAD_STYLE_CIRCLE) {
            RadioButton radioButton = (RadioButton) group_headStyle.findViewById(R.id.nhead_style_circle);
            radioButton.setChecked(true);
        } else if (headStyle == Constants.HEAD_STYLE_RECT) {
            RadioButton radioButton = (RadioButton) group_headStyle.findViewById(R.id.nhead_style_rect);
            radioButton.setChecked(true);

        } else if (headStyle == Constants.HEAD_STYLE_BLACK) {
            RadioButton radioButton = (RadioButton) group_headStyle.findViewById(R.id.nhead_style_black);
            radioButton.setChecked(true);

        } else if (headStyle == Constants.HEAD_STYLE_WHITE) {
            RadioButton radioButton = (RadioButton) group_headStyle.findViewById(R.id.nhead_style_white);
            radioButton.setChecked(true);
        }


        // The stored value is treated as a percentage and the icon alpha as a share of FULL_ALPHA.
        // With a stored 50 the icon gets half of FULL_ALPHA, truncated toward zero by the int
        // cast.
        int alphaValue = AppUtils.readInactiveAlpha(prefs);

        int currentAlpha = (int) ((Constants.FULL_ALPHA / 100.0) * alphaValue);
        seekBar.setProgress(alphaValue);
        inactiveIcon.setImageAlpha(currentAlpha);

        if (deleteafterRead) {
            cb_deleteafterread.setChecked(true);
        } else {
            cb_deleteafterread.setChecked(false);
        }

        if (autoClose) {
            cb_autoclose.setChecked(true);
        } else {
            cb_autoclose.setChecked(false);
        }

        if (keepNotificationsOnNotificationBar) {
            cb_keepnotificationsnofibar.setChecked(true);
        } else {
            cb_keepnotificationsnofibar.setChecked(false);
        }

        // Only theme values 0 and 1 check a button; any other value leaves the theme group empty.
        if (theme == 0) {
            RadioButton radioButton = (RadioButton) themeGroup.findViewById(R.id.theme_default);
            radioButton.setChecked(true);
        } else if (theme == 1) {
            RadioButton radioButton = (RadioButton) themeGroup.findViewById(R.id.theme_tinder);
            radioButton.setChecked(true);
        }


        // The spinner position itself is stored, not a number of seconds. Picking "15 Sec" saves 2
        // and "Never" saves 6, so reordering these labels changes what saved values mean.
        String[] arraySpinner = new String[]{
                "3 Sec", "5 Sec", "15 Sec", "30 Sec", "45 Sec", "60 Sec", "Never"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arraySpinner);
        notificationTime.setAdapter(adapter);
        notificationTime.setSelection(showTime);

        // Unlike the head style and theme groups, an unknown skin value falls back to the default
        // skin button.
        if (skins == 0) {
            RadioButton radioButton = (RadioButton) headSkins.findViewById(R.id.skins_default);
            radioButton.setChecked(true);
        } else if (skins == 1) {
            RadioButton radioButton = (RadioButton) headSkins.findViewById(R.id.skins_dark);
            radioButton.setChecked(true);
        } else if (skins == 2) {
            RadioButton radioButton = (RadioButton) headSkins.findViewById(R.id.skins_green);
            radioButton.setChecked(true);
        } else if (skins == 3) {
            RadioButton radioButton = (RadioButton) headSkins.findViewById(R.id.skins_orange);
            radioButton.setChecked(true);
        } else if (skins == 4) {
            RadioButton radioButton = (RadioButton) headSkins.findViewById(R.id.skins_black);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) headSkins.findViewById(R.id.skins_default);
            radioButton.setChecked(true);
        }

        if (copyhead) {
            cb_copyhead.setChecked(true);
        } else {
            cb_copyhead.setChecked(false);
        }

        if (showOnlyNCount) {
            cb_showOnlyNCount.setChecked(true);
        } else {
            cb_showOnlyNCount.setChecked(false);
        }


        // The list always starts with the system language. "english" is appended only when the
        // system language is not already English (compared ignoring case), so the adapter holds
        // one or two items.
        String systemLanguage = AppUtils.getSystemLanguageName();

        boolean isLanguageEnglish = "english".equalsIgnoreCase(systemLanguage);
        String[] languageArraySpinner;
        if (isLanguageEnglish) {
            languageArraySpinner = new String[]{
                    systemLanguage
            };
        } else {
            languageArraySpinner = new String[]{
                    systemLanguage, "english"
            };
        }

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, languageArraySpinner);
        languageSpinner.setAdapter(languageAdapter);

        // Stored 10 means follow the system language (position 0), and 11 means English. Any other
        // value leaves the locale untouched and the spinner at position 0. For example, with
        // system language "french" the items are [french, english], and a stored 11 sets locale
        // "en" and selects position 1.
        if (languageIndex == 10) {
            String code = AppUtils.getSystemLanguageCode();
            AppUtils.setAppLocale(this, code);
            languageSpinner.setSelection(0);
        } else if (languageIndex == 11) {
            AppUtils.setAppLocale(this, "en");
            // With an English system language the adapter's only item is English itself.
            languageSpinner.setSelection(languageArraySpinner.length - 1);
        }

        // Position 0 is the 12-hour label and position 1 the 24-hour label. That position is what
        // TIME_FORMAT_KEY stores.
        String[] timeArraySpinner = new String[]{
                "12 " + getString(R.string.hour), "24 " + getString(R.string.hour)
        };

        ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, timeArraySpinner);
        timeSpinner.setAdapter(timeAdapter);
        timeSpinner.setSelection(timeFormat);

        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean(AppUtils.keyShowOnLockScreen, isChecked);
            }
        });

        // A matching id writes the style constant both to prefs and to AppState.headStyle. An
        // unmatched id, such as the -1 a cleared group reports, changes neither but still reaches
        // the service stop and the test notification below.
        group_headStyle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.nhead_style_circle) {
                    prefs.putInt(Constants.HEAD_STYLE_KEY, Constants.HEAD_STYLE_CIRCLE);
                    AppState.getInstance().headStyle = Constants.HEAD_STYLE_CIRCLE;
                } else if (checkedId == R.id.nhead_style_rect) {
                    prefs.putInt(Constants.HEAD_STYLE_KEY, Constants.HEAD_STYLE_RECT);
                    AppState.getInstance().headStyle = Constants.HEAD_STYLE_RECT;

                } else if (checkedId == R.id.nhead_style_black) {
                    prefs.putInt(Constants.HEAD_STYLE_KEY, Constants.HEAD_STYLE_BLACK);
                    AppState.getInstance().headStyle = Constants.HEAD_STYLE_BLACK;
                } else if (checkedId == R.id.nhead_style_white) {
                    prefs.putInt(Constants.HEAD_STYLE_KEY, Constants.HEAD_STYLE_WHITE);
                    AppState.getInstance().headStyle = Constants.HEAD_STYLE_WHITE;
                }


                // Stopping ChatHeadService and then calling AppUtils.showTestNotification is the
                // same pair that follows theme, skin and transparency changes.
                stopService(new Intent(getApplicationContext(), ChatHeadService.class));
                AppUtils.showTestNotification(SettingsActivity.this);
            }
        });

        // onProgressChanged saves the progress and stops ChatHeadService on every step of a drag.
        // The test notification is posted only once, in onStopTrackingTouch when the touch ends.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

                int alpha = (int) ((Constants.FULL_ALPHA / 100.0) * progress);
                // The raw percentage is persisted under ALPHA_INACTIVE_KEY, not the scaled alpha
                // computed just above.
                prefs.putInt(Constants.ALPHA_INACTIVE_KEY, progress);
                inactiveIcon.setImageAlpha(alpha);

                stopService(new Intent(getApplicationContext(), ChatHeadService.class));


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

                AppUtils.showTestNotification(SettingsActivity.this);
            }
        });


        cb_deleteafterread.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean(Constants.DELETE_AFTER_READ_KEY, isChecked);
            }
        });

        cb_autoclose.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean(Constants.AUTO_CLOSE_KEY, isChecked);
            }
        });

        cb_keepnotificationsnofibar.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean(Constants.KEEP_NOTIFICATIONS_KEY, isChecked);
            }
        });

        themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Theme 0 is always accepted. It is saved, followed by the stop-and-test pair, and
                // copied into AppState.primaryIndex.
                if (checkedId == R.id.theme_default) {

                    prefs.putInt(Constants.THEME_KEY, 0);
                    stopService(new Intent(getApplicationContext(), ChatHeadService.class));
                    AppUtils.showTestNotification(SettingsActivity.this);
                    AppState.getInstance().primaryIndex = 0;
                } else if ((checkedId == R.id.theme_tinder)) {
                    // Theme 1 is saved only when AppUtils.isNotMainPackage returns true; otherwise
                    // the check is undone and a dialog is shown instead.
                    boolean isNotMain = AppUtils.isNotMainPackage();
                    if (isNotMain) {
                        prefs.putInt(Constants.THEME_KEY, 1);
                        stopService(new Intent(getApplicationContext(), ChatHeadService.class));
                        AppUtils.showTestNotification(SettingsActivity.this);
                        AppState.getInstance().primaryIndex = 1;
                    } else {
                        // clearCheck re-enters this listener with checkedId -1, which matches
                        // neither branch. The previously stored theme therefore stays in prefs and
                        // AppState while no theme button appears checked.
                        themeGroup.clearCheck();
                        SweetAlertDialog pDialog = new SweetAlertDialog(SettingsActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.info))
                                .setContentText(getString(R.string.get_pro))
                                .setConfirmText(getString(R.string.proceed))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        AppUtils.openPremiumVersion(SettingsActivity.this);


                                    }
                                })
                                .setCancelText(getString(R.string.cancel))
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                });
                        // With cancelable off, back and outside touches do not close the dialog;
                        // only its buttons do, and confirm also calls AppUtils.openPremiumVersion.
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }

                }
            }
        });


        notificationTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner may report its restored position once after layout; that call just
                // writes the same index back.
                prefs.putInt(Constants.NOTIFICATION_SHOW_TIME_KEY, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        headSkins.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Positions 0 to 4 follow the same mapping used when restoring the group. An id
                // matching no branch writes nothing and touches no service.
                if (checkedId == R.id.skins_default) {

                    prefs.putInt(Constants.SKINS_KEY, 0);
                    stopService(new Intent(getApplicationContext(), ChatHeadService.class));
                    AppUtils.showTestNotification(SettingsActivity.this);

                } else if (checkedId == R.id.skins_dark) {

                    prefs.putInt(Constants.SKINS_KEY, 1);
                    stopService(new Intent(getApplicationContext(), ChatHeadService.class));
                    AppUtils.showTestNotification(SettingsActivity.this);

                } else if (checkedId == R.id.skins_green) {

                    prefs.putInt(Constants.SKINS_KEY, 2);
                    stopService(new Intent(getApplicationContext(), ChatHeadService.class));
                    AppUtils.showTestNotification(SettingsActivity.this);

                } else if (checkedId == R.id.skins_orange) {

                    prefs.putInt(Constants.SKINS_KEY, 3);
                    stopService(new Intent(getApplicationContext(), ChatHeadService.class));
                    AppUtils.showTestNotification(SettingsActivity.this);

                } else if (checkedId == R.id.skins_black) {

                    prefs.putInt(Constants.SKINS_KEY, 4);
                    stopService(new Intent(getApplicationContext(), ChatHeadService.class));
                    AppUtils.showTestNotification(SettingsActivity.this);

                }
            }
        });
        cb_copyhead.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // After the flag is saved, NLService is stopped and started again inside the same
                // callback.
                prefs.putBoolean(Constants.COPY_HEAD_ENABLED_KEY, isChecked);
                stopService(new Intent(getApplicationContext(), NLService.class));
                startService(new Intent(getApplicationContext(), NLService.class));
            }
        });

        cb_showOnlyNCount.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean(Constants.SHOW_ONLY_COUNT_KEY, isChecked);
            }
        });

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback, fired for the initial selection, skips this block and only
                // sets languageReady at the end. Every later pick saves and relaunches.
                if (languageReady) {
                    int languageValue = position;
                    // Positions become the same codes onCreate reads back: choosing "english" from
                    // [french, english] stores 11. With a one-item list only 10 can be stored.
                    if (position == 0) {
                        languageValue = 10;
                    } else if (position == 1) {
                        languageValue = 11;
                    }
                    prefs.putInt(Constants.APP_LANGUAGE_KEY, languageValue);

                    // Schedule a relaunch of MainActivity and kill the process so the new locale applies.
                    Intent refresh = new Intent(SettingsActivity.this.getBaseContext(), MainActivity.class);
                    // The relaunch intent carries isRestart set to true.
                    refresh.putExtra("isRestart", true);
                    final int PENDING_INTENT_REQ = 0;
                    // FLAG_ONE_SHOT allows this PendingIntent to be sent only once.
                    PendingIntent pendingIntent = PendingIntent.getActivity(SettingsActivity.this.getBaseContext(),
                            PENDING_INTENT_REQ, refresh, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager mgr = (AlarmManager) SettingsActivity.this.getBaseContext().getSystemService(Context.ALARM_SERVICE);
                    // The relaunch comes 200 milliseconds after the current wall-clock time.
                    long RELAUNCH_DELAY_MILLIS = 200;
                    // AlarmManager.RTC, unlike RTC_WAKEUP, does not wake a sleeping device, so the
                    // relaunch is delivered when the device is next awake.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + RELAUNCH_DELAY_MILLIS, pendingIntent);
                    // System.exit ends the process immediately, so nothing after it runs in this
                    // callback. The relaunch depends entirely on the alarm set just before.
                    System.exit(2);

                }
                languageReady = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Like the timeout spinner, this may fire once after layout with the restored
                // position, rewriting the same value.
                prefs.putInt(Constants.TIME_FORMAT_KEY, position);
                // The selected format position is also copied into AppState.formatIndex, which
                // the running head formats its times by.
                AppState.getInstance().formatIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
