/*
 * Main screen of the app, covering three jobs: a chain of permission prompts, the buttons of the
 * menu, and donations. onCreate binds to the in-app billing service, writes first-run defaults,
 * routes every button to onClick, stores the screen size and starts NLService when it is not
 * already running. The permission chain goes checkAutoStartPermission, then the
 * notification-access and overlay dialogs, then a system settings screen opened with a request
 * code. onActivityResult picks the next step from that code and ends in a test notification.
 * Preferences in prefs and the static notificationAccessGranted carry state between steps, while
 * billingService, filled by billingConnection, serves showDonateDialog and purchaseDonation.
 */
package com.gardatix.chocolate.nm.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.b.a.a.ac;
import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.PermissionUtils;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;
import com.gardatix.chocolate.nm.services.NLService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

  private static final String            logTag                     = MainActivity.class.getSimpleName()                           ;
  /**
   * Request codes compared in onActivityResult; each must differ from the others because its
   * if/else chain takes the first code that matches.
   */
  private              int               accessRequestCode          = 1000                                                         ;
  private              int               overlayRequestCode         = 1001                                                         ;
  int                                    listenerRequestCode        = 1002                                                         ;
  int                                    autoStartRequestCode       = 1003                                                         ;
  private              int               purchaseRequestCode        = 1004                                                         ;
  /**
   * Assigned in onCreate before any dialog or click can read it, so every method below assumes it
   * is non-null.
   */
  PreferenceStore                        prefs                                                                                     ;
  /**
   * Static, so it is shared by all instances; each check reloads it from the
   * HAS_NOTIFICATION_ACCESS preference before using it.
   */
  static               boolean           notificationAccessGranted  = false                                                        ;
  /**
   * Null until billingConnection reports a connection and again after a disconnect; calls made
   * through it while null throw, and each caller catches that.
   */
  com.a.a.a.a_2                          billingService                                                                            ;
  /**
   * Mirrors the AppUtils.keyIsMute preference; muteText shows the action the next tap will take,
   * not the current state.
   */
  private              boolean           muted                      = false                                                        ;
  private              TextView          muteText                                                                                  ;
  private              boolean           hasPendingState            = false                                                        ;

  /**
   * Runtime permission results are ignored; the permission steps here go through system settings
   * screens and come back through onActivityResult instead.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

  }

  /**
   * Compares fully qualified class names against each running service and returns true on the
   * first match; Integer.MAX_VALUE keeps the list from being cut short.
   */
  @SuppressWarnings ("ConstantConditions") private boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.getName().equals(service.service.getClassName())) {
            return true;
        }
    }
    return false;
  }

  /**
   * The parameter hides the field of the same name, so callers choose which request code the
   * result will come back under. While KEYDONT_ASK_POPUPPERMISSION is unset the overlay settings
   * screen is launched on any API level; once it is set, the launch happens only above API 22.
   */
  private void requestOverlayPermission(int overlayRequestCode) {
    Log.i(logTag, "request permissions");

    try {
        if (!prefs.getBoolean("KEYDONT_ASK_POPUPPERMISSION")) {
            // The package: URI opens the overlay setting for this app's own entry instead of the
            // full list.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, overlayRequestCode);
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, overlayRequestCode);
            }
        }
    } catch (Exception ex) {
        ex.printStackTrace();
        // Setting the flag means a later call goes through the API-level check instead of failing
        // the same way again. The dialog cannot be cancelled and its only button finishes the
        // activity.
        prefs.putBoolean("KEYDONT_ASK_POPUPPERMISSION", true);
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
            .setTitleText(getString(R.string.give_popup_permission_title))
            .setContentText(getString(R.string.unable_toget_popup_permissions))
            .setConfirmText(getString(R.string.ok))
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismissWithAnimation();
                    MainActivity.this.finish();
                }
            });
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }
  }

  /**
   * Reads the secure setting that lists enabled notification listener components and checks
   * whether this package name appears anywhere in it. If no listener is enabled the setting is
   * null and the result is false.
   */
  final boolean isNotificationListenerEnabled() {
    String pkgName  = getPackageName()                                                     ;
    final String    flat       = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
    return flat != null && flat.contains(pkgName);
  }

  /**
   * Proceed opens the notification listener settings under accessRequestCode, whose result goes on
   * to the overlay check. Exit finishes the activity, and setCancelable(false) leaves the two
   * buttons as the only way out.
   */
  final void showNotificationAccessDialog() {
    Log.i(logTag, "needPermissionDialog");
    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
        .setTitleText(getString(R.string.permission_required))
        .setContentText(getString(R.string.notification_permission_body))
        .setConfirmText(getString(R.string.proceed))
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override public void onClick(SweetAlertDialog sDialog) {
            sDialog.dismissWithAnimation();
            requestNotificationAccess(accessRequestCode);
          }
        }).setCancelText(getString(R.string.exit)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override public void onClick(SweetAlertDialog sDialog) {
            sDialog.dismissWithAnimation();
            finish();
          }
        });
    sweetAlertDialog.setCancelable(false);
    sweetAlertDialog.show();
  }

  /**
   * Proceed asks for the overlay permission under overlayRequestCode; exit finishes the activity.
   * The dialog cannot be dismissed any other way.
   */
  final void showOverlayPermissionDialog() {
    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
        .setTitleText(getString(R.string.permission_required))
        .setContentText(getString(R.string.popup_permission_body))
        .setConfirmText(getString(R.string.proceed))
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override public void onClick(SweetAlertDialog sDialog) {
            sDialog.dismissWithAnimation();
            requestOverlayPermission(overlayRequestCode);
          }

        }).setCancelText(getString(R.string.exit)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override public void onClick(SweetAlertDialog sDialog) {
            sDialog.dismissWithAnimation();
            finish();
          }
        });
    sweetAlertDialog.setCancelable(false);
    sweetAlertDialog.show();
  }

  /**
   * Retry reopens showDonateDialog, which may call this method again, so the user can loop between
   * the two dialogs until choosing cancel.
   */
  private void showErrorDialog() {
    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
        .setTitleText(getString(R.string.info))
        .setContentText(getString(R.string.some_error_occurred))
        .setConfirmText(getString(R.string.retry))
        .setCancelText(getString(R.string.cancel))
        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sweetAlertDialog) {
            sweetAlertDialog.dismissWithAnimation();
          }
        })
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override
          public void onClick(SweetAlertDialog sweetAlertDialog) {
            sweetAlertDialog.dismissWithAnimation();
            showDonateDialog();
          }
        });
    sweetAlertDialog.setCancelable(false);
    sweetAlertDialog.show();
  }

  /**
   * Sends an action string for the notification listener settings screen; the result returns to
   * onActivityResult under the given code.
   */
  public final void requestNotificationAccess(int accessRequestCode) {
    Log.i(logTag, "requestNotificationAccess");
    startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), accessRequestCode);
  }

  /**
   * The index selects a product id from Constants.SUPPORT_LEVEL_KEYS (0 low, 1 medium, 2 high, as
   * passed by showDonateDialog). The bundle returned by billingService is read for a PendingIntent
   * under BUY_INTENT. That intent is launched under purchaseRequestCode, so the outcome reaches
   * the purchase branch of onActivityResult. Any failure, such as a null service, an index out of
   * range or a missing intent, is only logged, and the user sees nothing.
   */
  public final void purchaseDonation(int index) {
    try {
        String packageName = Constants.SUPPORT_LEVEL_KEYS[index];
        String devoloper = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
        Bundle bundle = billingService.a(3, getPackageName(), packageName, "inapp", devoloper);
        PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
        // The three trailing zeros are the flagsMask, flagsValues and extraFlags of
        // startIntentSenderForResult, so no intent flags are changed.
        startIntentSenderForResult(pendingIntent.getIntentSender(), purchaseRequestCode, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  /**
   * The manufacturer guide is shown only while KEY_IS_AUTOSTART_PERMISSION_GIVEN is unset, and
   * both variants set that flag before moving on. A later call therefore skips the guide and falls
   * through to the notification and overlay checks. In the final branches, a missing overlay
   * permission opens its dialog, and when both permissions are present nothing else happens here.
   */
  public final void checkAutoStartPermission() {
    notificationAccessGranted = prefs.getBoolean("HAS_NOTIFICATION_ACCESS");
    boolean autoStartGiven = prefs.getBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN");
    // The manufacturer string is lower-cased so the match does not depend on how the device
    // reports its case.
    if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")
            && !autoStartGiven) {
        // Below API 23 the guide is only informational, and its OK button continues the permission
        // chain in place instead of opening another screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(logTag,"openAutoStartRequestGuide");
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.permission_required))
                    .setContentText(getString(R.string.autostart_permission_body))
                    .setConfirmText(getString(R.string.ok))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            // Recording the guide as done before continuing keeps it from
                            // appearing again on the next check.
                            prefs.putBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN", true);
                            notificationAccessGranted = prefs.getBoolean("HAS_NOTIFICATION_ACCESS");
                            if (notificationAccessGranted && isNotificationListenerEnabled()) {
                                if (!AppUtils.canDrawOverlays(getApplicationContext())) {
                                    // Clearing HAS_NOTIFICATION_ACCESS makes the next check take
                                    // the notification-access branch until the flag is set again.
                                    prefs.putBoolean("HAS_NOTIFICATION_ACCESS", false);
                                    showOverlayPermissionDialog();
                                } else {
                                    AppUtils.showTestNotification(MainActivity.this);
                                }
                            } else {
                                showNotificationAccessDialog();
                            }
                        }
                    });
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        } else {
            Log.i(logTag, "openAutoStartRequestGuide");
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.permission_required))
                    .setContentText(getString(R.string.autostart_request_body))
                    .setConfirmText(getString(R.string.proceed))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            // An explicit component of the vendor's autostart management screen;
                            // no other app is chosen for this intent.
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                            // The success toast and the stored flag come before the launch, so
                            // even if the user backs out of that screen, the guide is not shown
                            // again.
                            String text = getString(R.string.startup_success) + " " + getString(R.string.app_name);
                            Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
                            prefs.putBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN", true);
                            // The result comes back under autoStartRequestCode, and
                            // onActivityResult then calls this method again, which now skips the
                            // guide because the flag is set.
                            startActivityForResult(intent, autoStartRequestCode);
                        }
                    }).setCancelText(getString(R.string.exit)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            finish();
                        }
                    });
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        }
    } else if (notificationAccessGranted && isNotificationListenerEnabled()) {
        if (!AppUtils.canDrawOverlays(getApplicationContext())) {
            prefs.putBoolean("HAS_NOTIFICATION_ACCESS", false);
            showOverlayPermissionDialog();
        }
    } else {
        showNotificationAccessDialog();
    }
  }

  /**
   * The dialog is built and its handlers are attached before the prices are fetched, so it still
   * appears when the query fails and the layout's own text is shown instead. The label and the
   * price of each tier start the same purchase: low is 0, medium is 1, high is 2.
   */
  public final void showDonateDialog() {
    final AlertDialog.Builder    builder = new AlertDialog.Builder(this);
    LayoutInflater inflater                 = this.getLayoutInflater()               ;
    final View dialog_donate = inflater.inflate(R.layout.donate_options, null)                                          ;
    // use the inflated layout as the dialog's content view
    builder.setView(dialog_donate);

    // Created before the listeners so that each click handler can hide this exact dialog before
    // the purchase screen opens.
    final AlertDialog alertDialog =builder.create()               ;

    TextView    high_label                  =  (TextView) dialog_donate.findViewById(R.id.tv_donate_high_label);
    TextView    high_price  =  (TextView) dialog_donate.findViewById(R.id.tv_donate_high_price);
    TextView    medium_label                =  (TextView) dialog_donate.findViewById(R.id.tv_donate_medium_label);
    TextView    medium_price =   (TextView) dialog_donate.findViewById(R.id.tv_donate_medium_price);
    TextView    low_label                  =    (TextView) dialog_donate.findViewById(R.id.tv_donate_low_label);
    TextView    low_price                  =   (TextView) dialog_donate.findViewById(R.id.tv_donate_low_price);


    low_label.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.hide();
            purchaseDonation(0);
        }
    });

    low_price.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.hide();
            purchaseDonation(0);
        }
    });


    medium_label.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.hide();
            purchaseDonation(1);
        }
    });

    medium_price.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.hide();
            purchaseDonation(1);
        }
    });

    high_label.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.hide();
            purchaseDonation(2);
        }
    });

    high_price.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.hide();
            purchaseDonation(2);
        }
    });

    // These literal ids only fill in prices. purchaseDonation takes its ids from
    // Constants.SUPPORT_LEVEL_KEYS, so both lists have to name the same products in low, medium,
    // high order for a price and its purchase to match.
    ArrayList<String> skuList = new ArrayList<String>();
    skuList.add("smallsupport4app");
    skuList.add("mediumsupport4app");
    skuList.add("highsupport4app");
    Bundle querySkus = new Bundle();
    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
    try {
        // The result bundle is read for RESPONSE_CODE and DETAILS_LIST. If billingService is null
        // this throws, the catch logs it, and the dialog still opens.
        Bundle skuDetails = billingService.a(3, this.getPackageName(),
                "inapp", querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");

        // Only a response code of 0 fills in prices; any other code opens showErrorDialog before
        // the donate dialog itself is shown.
        if (response == 0) {
            ArrayList<String> responseList = skuDetails
                    .getStringArrayList("DETAILS_LIST");
            // Each entry is a JSON string. Its productId chooses which price view receives its
            // price, and unknown ids are skipped. A missing key throws JSONException, which stops
            // the loop for all remaining entries.
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);
                String id = object.getString("productId");
                String price = object.getString("price");
                if (id.equals("smallsupport4app")) low_price.setText(price);
                 else if (id.equals("mediumsupport4app")) medium_price.setText(price);
                 else if (id.equals("highsupport4app")) high_price.setText(price);

            }
        } else {
            showErrorDialog();
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    // Shown in every outcome, including after an exception or alongside the error dialog.
    alertDialog.show()                 ;
  }

  /**
   * Except for the purchase branch, resultCode is never read, because settings screens give no
   * useful result. Each branch re-reads the current state from the system and prefs instead.
   * Access leads to the overlay check and then the test notification. Overlay, if still missing,
   * clears the flag and returns to the notification-access dialog.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Log.i(logTag, "onActivityResult");
    // The superclass is called first so that any fragment that started a request also receives its
    // result.
    super.onActivityResult(requestCode, resultCode, intent);

            if (requestCode == autoStartRequestCode) {
                checkAutoStartPermission();
            } else if (requestCode == listenerRequestCode) {
                // Reloads the shared flag before the check, because dialogs and earlier branches
                // may have changed the preference.
                notificationAccessGranted = prefs.getBoolean("HAS_NOTIFICATION_ACCESS");
                if (notificationAccessGranted && isNotificationListenerEnabled()) {

                    if (!AppUtils.canDrawOverlays(getApplicationContext())) {
                        prefs.putBoolean("HAS_NOTIFICATION_ACCESS", false);
                        showOverlayPermissionDialog();
                    } else {
                        AppUtils.showTestNotification(this);
                    }
                } else {
                    showNotificationAccessDialog();
                }
            } else if (requestCode == accessRequestCode) {
                if (!AppUtils.canDrawOverlays(getApplicationContext())) {
                    prefs.putBoolean("HAS_NOTIFICATION_ACCESS", false);
                    showOverlayPermissionDialog();
                } else {
                    AppUtils.showTestNotification(this);
                }
            } else if (requestCode == overlayRequestCode) {
                if (!AppUtils.canDrawOverlays(getApplicationContext())) {
                    prefs.putBoolean("HAS_NOTIFICATION_ACCESS", false);
                    showNotificationAccessDialog();
                } else {
                    AppUtils.showTestNotification(this);
                }
            } else if (requestCode == purchaseRequestCode) {
                // Only RESULT_OK reads the purchase extras; any other result, such as a cancelled
                // purchase, opens the retry dialog.
                if (resultCode == RESULT_OK) {
                int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
                    try {
                        // The thank-you toast is shown only when the purchase data parses as JSON
                        // that contains a productId; a JSONException is logged and shows nothing.
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        String thankYouMsg = getString(R.string.thank_you_for_donating);
                        Toast.makeText(this, thankYouMsg, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showErrorDialog();
                }
            }
  }

  /**
   * Every view registered in onCreate sends its clicks here, and the view id chooses the action;
   * an id not listed does nothing.
   */
  @SuppressWarnings ("ConstantConditions") 
  @Override public void onClick(View v) {
    if(v.getId()==R.id.btnMsg) {
      AppUtils.showTestNotification(getApplicationContext());
    } else if(v.getId()==R.id.btnInfo) {
      Log.i(logTag,"showSuggestions");
      String instructions = getString(R.string.nhead_setup_instruct_1) + "\n" + getString(R.string.nhead_setup_instruct_2) + "\n" + getString(R.string.nhead_setup_instruct_3) + "\n" + getString(R.string.nhead_setup_instruct_4);
      AppUtils.showAlertDialog(this, getString(R.string.info), instructions);
    } else if(v.getId()==R.id.about) {
      Log.i(logTag,"showAboutApp");
      String aboutString = getString(R.string.about_point_1) + "\n" + getString(R.string.about_point_2) + "\n" + getString(R.string.about_point_3);
      AppUtils.showAlertDialog(this, getString(R.string.about_nhead), aboutString);
      } else if(v.getId()==R.id.btnMusicHead) {
        AppUtils.showMusicTip(getApplicationContext());
      } else if(v.getId()==R.id.share) {
        Log.i(logTag, "share");
        // The event is passed on only when the tracker's field is non-null; the share sheet opens
        // either way.
        com.b.a.a.a_2 tracker = com.b.a.a.a_2.c();
        ac event = new ac();
        if (tracker.a_5 != null) {
      tracker.a_5.a(event);
    }
    Intent message = new Intent();
    message.setAction("android.intent.action.SEND");
    message.setType("text/plain");
    // The listing address is built from the runtime package name, so each package shares a link to
    // its own listing.
    message.putExtra("android.intent.extra.TEXT", " nFilter - No need of notification bar. Download at https://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName());
    message.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    this.startActivity(Intent.createChooser(message, "Share With"));
      } else if(v.getId()==R.id.rate) {
        AppUtils.openStoreListing(this);
      } else if(v.getId()==R.id.tv_donate) {
        showDonateDialog();
      } else if(v.getId()==R.id.mute) {
        // Reads the stored value instead of the field, so the toggle follows the preference. For
        // example, stored true sets the label to disable, shows the enabled toast and stores
        // false.
        this.muted = this.prefs.getBoolean(AppUtils.keyIsMute);
        if(this.muted) {
      this.muteText.setText(getString(R.string.disable_nhead));
      Toast.makeText(this, getString(R.string.nhead_enabled), Toast.LENGTH_SHORT).show();
      this.muted = false;
    } else {
      this.muted = true;
      this.muteText.setText(getString(R.string.enable_nhead));
      Toast.makeText(this, getString(R.string.nhead_disabled), Toast.LENGTH_SHORT).show();
    }

    this.prefs.putBoolean(AppUtils.keyIsMute, this.muted);
      } else if(v.getId()==R.id.settings) {
        this.startActivity(new Intent(this, SettingsActivity.class));
      }else if(v.getId()==R.id.tv_premium_version) {
        AppUtils.openPremiumVersion(this);
      } else if(v.getId()==R.id.tv_block_apps) {
        // When AppUtils.isNotMainPackage() is true, the user confirms and task id 2 runs, and
        // cancelling finishes the activity. Otherwise an upsell dialog appears, and cancelling it
        // only closes the dialog.
        if(AppUtils.isNotMainPackage()) {
          SweetAlertDialog sweetAlertDialog = (new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)).setTitleText(this.getString(R.string.warn)).setContentText(this.getString(R.string.block_apps_info)).setConfirmText(this.getString(R.string.proceed)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
        public void onClick(SweetAlertDialog sweetAlertDialog) {
          sweetAlertDialog.dismissWithAnimation();
          (new MainActivity.AccessibilityCommandTask(MainActivity.this, 2)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }).setCancelText(this.getString(R.string.cancel)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
      public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        MainActivity.this.finish();
      }
    });
    sweetAlertDialog.setCancelable(false);
    sweetAlertDialog.show();
  } else {
    SweetAlertDialog sweetAlertDialog = (new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)).setTitleText(this.getString(R.string.info)).setContentText(this.getString(R.string.get_pro)).setConfirmText(this.getString(R.string.proceed)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
      public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        AppUtils.openPremiumVersion(MainActivity.this);
      }
    }).setCancelText(this.getString(R.string.cancel)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
      public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
      }
    });
    sweetAlertDialog.setCancelable(false);
    sweetAlertDialog.show();
  }
      } else if(v.getId()==R.id.tv_watch_youtube_video) {
        AppUtils.openVideoTutorial(this);
      } else if(v.getId()==R.id.tv_give_feedback) {
        AppUtils.sendFeedbackEmail(this);
      } else if(v.getId()==R.id.notification_permission) {
        // These requests use PermissionUtils codes; their results reach a branch of
        // onActivityResult only if those codes equal one of this class's request-code fields.
        this.requestNotificationAccess(PermissionUtils.NOTIFICATION_ACCESS_REQUEST_CODE);
      } else if(v.getId()==R.id.popup_permission) {
        // The overlay permission is requested only when it is missing; otherwise an info dialog
        // says the permission is already granted.
        if(!AppUtils.canDrawOverlays(this.getApplicationContext())) {
      this.requestOverlayPermission(PermissionUtils.OVERLAY_REQUEST_CODE);
    } else {
      Log.i(logTag, "showPopupSuggDialog");
      AppUtils.showAlertDialog(this, this.getString(R.string.info), this.getString(R.string.popup_perm_already_have_info));
    }
      } else if(v.getId()==R.id.wifi_access_hint) {
        // Opens this app's page in the system app details settings.
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("package:" + this.getApplicationContext().getPackageName()));
        this.startActivity(intent);
      } else if(v.getId()==R.id.tv_disable_apps) {
        // Runs task id 1 after the user confirms; cancelling finishes the activity, as in the
        // block-apps dialog.
        SweetAlertDialog sweetAlertDialog = (new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)).setTitleText(this.getString(R.string.warn)).setContentText(this.getString(R.string.disable_apps_info)).setConfirmText(this.getString(R.string.proceed)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
      public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        MainActivity.AccessibilityCommandTask task = new MainActivity.AccessibilityCommandTask(MainActivity.this, 1);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }).setCancelText(this.getString(R.string.cancel)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
      public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        MainActivity.this.finish();
      }
    });
    sweetAlertDialog.setCancelable(false);
    sweetAlertDialog.show();
  }

  }

  /**
   * A progress dialog is shown on the UI thread, the command chosen by id runs in the background
   * (1 is disableapps, 2 is blockapps), and afterwards the dialog is dismissed and a matching
   * toast is shown. Any other id runs nothing and shows no toast. Callers use
   * THREAD_POOL_EXECUTOR, so the task does not wait behind other AsyncTasks on the serial
   * executor.
   */
  private class AccessibilityCommandTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progressDialog;
    private int id;

    public AccessibilityCommandTask(Activity activity, int id) {
        // The dialog is tied to the activity passed in, which is the MainActivity that starts the
        // task.
        progressDialog = new ProgressDialog(activity);
        this.id = id;

    }

    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();

    }

    @Override
    protected Void doInBackground(Void... voids) {
        switch (id) {
            case 1:
                AccessibilityUtils.runCommandThroughAccessibility("disableapps");
                break;
            case 2:
                AccessibilityUtils.runCommandThroughAccessibility("blockapps");
                break;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Dismissing only while the dialog is showing avoids a second dismiss if it was already
        // closed.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (id) {
            case 1:
                AppUtils.showToast(getApplicationContext(), getString(R.string.apps_disabled), Toast.LENGTH_SHORT);
                break;
            case 2:
                AppUtils.showToast(getApplicationContext(), getString(R.string.apps_blocked), Toast.LENGTH_SHORT);
                break;
        }

    }
}

    /**
     * setContentView must come before every findViewById call. Binding is asynchronous, so
     * billingService stays null until the connection callback runs, and a donation attempted
     * before then fails silently. prefs is set before any read. The first-run defaults are written
     * only while FIRST_TIME_OPEN_KEY is false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the bind intent explicit, which bindService requires from API
        // 21 onward.
        i.setPackage("com.android.vending");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bindService(i, billingConnection, BIND_AUTO_CREATE);
        prefs = PreferenceStore.getInstance(this);
        boolean firstOpen = prefs.getBoolean(Constants.FIRST_TIME_OPEN_KEY);
        if (!firstOpen) {
            prefs.putBoolean(Constants.FIRST_TIME_OPEN_KEY, true);
            prefs.putBoolean(Constants.DELETE_AFTER_READ_KEY, true);
            prefs.putBoolean(Constants.AUTO_CLOSE_KEY, false);
        }
        TextView msgButton = (TextView) findViewById(R.id.btnMsg);
        TextView infoButton = (TextView) findViewById(R.id.btnInfo);
        TextView about = (TextView) findViewById(R.id.about);
        TextView btnMusicHead = (TextView) findViewById(R.id.btnMusicHead);
        TextView btnShare = (TextView) findViewById(R.id.share);
        TextView btnRate = (TextView) findViewById(R.id.rate);
        TextView btnDonate = (TextView) findViewById(R.id.tv_donate);
        muteText = (TextView) findViewById(R.id.mute);
        TextView btnSetting = (TextView) findViewById(R.id.settings);
        TextView btnPremium = (TextView) findViewById(R.id.tv_premium_version);
        TextView btnBlock = (TextView) findViewById(R.id.tv_block_apps);
        TextView btnYoutube = (TextView) findViewById(R.id.tv_watch_youtube_video);
        TextView btnFeedback = (TextView) findViewById(R.id.tv_give_feedback);
        TextView notificationPermission = (TextView) findViewById(R.id.notification_permission);
        TextView popupPermission = (TextView) findViewById(R.id.popup_permission);
        TextView wifiAccess = (TextView) findViewById(R.id.wifi_access_hint);
        TextView disableApps = (TextView) findViewById(R.id.tv_disable_apps);

        msgButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        about.setOnClickListener(this);
        btnMusicHead.setOnClickListener(this);
        btnRate.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        muteText.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        btnBlock.setOnClickListener(this);
        btnYoutube.setOnClickListener(this);
        btnFeedback.setOnClickListener(this);
        notificationPermission.setOnClickListener(this);
        popupPermission.setOnClickListener(this);
        wifiAccess.setOnClickListener(this);
        disableApps.setOnClickListener(this);
        btnDonate.setOnClickListener(this);

        // The premium entry and its divider are shown only under the one package name compared
        // here; in any other package both are removed from the layout.
        if (getApplicationContext().getPackageName().equals("com.gardatix.chocolate.nm")) {
            btnPremium.setVisibility(View.VISIBLE);
            btnPremium.setOnClickListener(this);
        } else {
            btnPremium.setVisibility(View.GONE);
            findViewById(R.id.v_premium_version_line).setVisibility(View.GONE);
        }

        // Stores the display size in pixels under AppUtils keys, so other code can read it from
        // prefs without needing an activity.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        prefs.putInt(AppUtils.keyScreenHeight, height);
        prefs.putInt(AppUtils.keyScreenWidth, width);
        // Sets the label from the stored mute state so that it matches what onClick will toggle.
        muted = prefs.getBoolean(AppUtils.keyIsMute);
        if (muted) {
            muteText.setText(getString(R.string.enable_nhead));
        } else {
            muteText.setText(getString(R.string.disable_nhead));
        }

        // While the count stored under this concatenated key is zero or less, the video prompt
        // appears. Both of its buttons rewrite the first-run defaults and then call
        // checkAutoStartPermission, so the permission chain waits until the prompt is answered.
        int youtubeSuggestionCount = prefs.getInt("KEY_YOUTUBE_SUGG_COUNT" + "dsds");
        if (youtubeSuggestionCount <= 0) {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.watch_video))
                    .setContentText(getString(R.string.video_watch_body))
                    .setConfirmText(getString(R.string.watch))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            AppUtils.openVideoTutorial(MainActivity.this);
                            sweetAlertDialog.dismissWithAnimation();
                            prefs.putBoolean(Constants.FIRST_TIME_OPEN_KEY, true);
                            prefs.putBoolean(Constants.DELETE_AFTER_READ_KEY, true);
                            prefs.putBoolean(Constants.AUTO_CLOSE_KEY, false);
                            checkAutoStartPermission();
                        }
                    })
                    .setCancelText(getString(R.string.cancel))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            prefs.putBoolean(Constants.FIRST_TIME_OPEN_KEY, true);
                            prefs.putBoolean(Constants.DELETE_AFTER_READ_KEY, true);
                            prefs.putBoolean(Constants.AUTO_CLOSE_KEY, false);
                            checkAutoStartPermission();
                        }
                    });
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        } else {
            checkAutoStartPermission();
        }
        // NLService is started only when isServiceRunning does not find it.
        if (!isServiceRunning(NLService.class)) {
            Intent intent = new Intent(getApplicationContext(), NLService.class);
            startService(intent);
        }
    }

    /**
     * Fills billingService from the binder when the billing service connects and sets it to null
     * on disconnect; the donation methods depend on that field.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            billingService = com.a.a.a.a_2.a_3.a(iBinder);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            billingService = null;
        }
    };

    /**
     * Unbinds only while billingService is non-null, so after a disconnect, when the field was set
     * to null, the unbind is skipped.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy");
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    /**
     * Only logs; permission state is checked again through onActivityResult and
     * checkAutoStartPermission, not when the activity resumes.
     */
    @Override protected void onResume() {
        super.onResume();
        Log.i(logTag, "onResume");
    }
}
