/*
 * Provides a hidden settings dialog that shows the current creator, partner and inventory ids,
 * login method and phone mode. It lets the user pick a login method from a spinner and set forced
 * phone mode with a check box. One save button first deletes the data and app directories; the
 * other keeps them. Both buttons call saveSettings and then notify saveButtonHandler. saveSettings
 * sets a static flag, and when the dialog is later dismissed the flag makes the activity return a
 * reset result, finish and relaunch the app.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;

public class SuperUserSettings {

  public static final String SUPER_USER_TRIGGER = "sudo bash";

  /**
   * Static, so it is shared across dialogs. It is reset whenever a dialog opens and set only by
   * saveSettings, and it decides whether dismissing the dialog restarts the app.
   */
  private static boolean saveButtonPressed = false;

  /**
   * Order matters: the spinner position, getLoginMethodFlagNum's result and the value saveSettings
   * stores all index this array, and the last entry doubles as the fallback.
   */
  private static final String LOGIN_METHOD_FLAGS[] = new String[] {
      "up",
      "reg",
      "rego",
      "pre",
      "ck"
  };

  private static final String APP_TARGET_NAMES[] = new String [] {
      "-",
      "5MCC (amzn)",
      "5MCC",
      "ACMMobile",
      "Bates",
      "Bates (pre)",
      "CCDM",
      "DDG (amzn)",
      "DDG",
      "Diagnosaurus",
      "Diagnosaurus (amzn)",
      "EmergencyCentral",
      "EmergencyCentral (amzn)",
      "EvidenceCentral",
      "EvidenceCentral (amzn)",
      "Ferri",
      "GYNOB",
      "HarrisonsManual",
      "HarrisonsManual (amzn)",
      "JohnsHopkinsABX",
      "JohnsHopkinsABX (amzn)",
      "JohnsHopkinsDiabetes (amzn)",
      "JohnsHopkinsDiabetes",
      "JohnsHopkinsHIV",
      "JohnsHopkinsHIV (amzn)",
      "JohnsHopkinsPOCIT (amzn)",
      "JohnsHopkinsPOCIT",
      "Lavoisier",
      "Medl",
      "MGHPsych",
      "MGHPsych (amzn)",
      "MedicineCentral (amzn)",
      "MedicineCentral",
      "MedicinesUK (amzn)",
      "MedicinesUK",
      "MerckManual",
      "MerckManual (amzn)",
      "NursingCentral (amzn)",
      "NursingCentral",
      "NursingDrugHandbook",
      "NursingDrugHandbook (pre)",
      "OutdoorMed",
      "PediatricsCentral",
      "PediatricsCentral (amzn)",
      "ReliefCentral",
      "ReliefCentral (amzn)",
      "Tabers (amzn)",
      "Tabers",
      "Tabers (pre)",
      "TaylorSkills",
      "TaylorSkills (amzn)",
      "WashMan (amzn)",
      "WashMan",
      "uCentral (amzn)",
      "uCentral"
  };


  public static void showSuperuserOptionsDialog(final UBActivity activity, final Handler saveButtonHandler) {
    saveButtonPressed = false;
    PropsLoader.getProperties(activity);

    final Dialog dialog = new Dialog(activity);
    final RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.superuser_options_view_rl, null);

    // get current settings
    String creatorId = PropsLoader.getCreatorId(activity);
    String partnerId = UBActivity.getPartnerId(activity);
    String inventoryId = UBActivity.getInventoryId(activity);
    String loginMethodFlag = UBActivity.getLoginMethodFlag(activity);
    boolean forcePhoneMode = UBActivity.getForcePhoneMode(activity);

    ((TextView) rl.findViewById(R.id.creator_id_tv)).setText(creatorId);
    ((TextView) rl.findViewById(R.id.partner_id_tv)).setText(partnerId);
    ((TextView) rl.findViewById(R.id.inventory_id_tv)).setText(inventoryId);
    ((TextView) rl.findViewById(R.id.login_method_tv)).setText(getLoginMethodDescription(activity, loginMethodFlag));
    ((TextView) rl.findViewById(R.id.force_phone_mode_tv)).setText(forcePhoneMode ? "true" : "false");

    // setup spinner
    final Spinner spinner = rl.findViewById(R.id.login_method_sp);
    // Rows show the description rather than the raw flag; the selected position is what
    // saveSettings maps back into LOGIN_METHOD_FLAGS.
    spinner.setAdapter(new BaseAdapter() {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
          // Reuses the recycled row when one is given; the cast below requires prof_list_item's
          // root to be a TextView.
          convertView = activity.getLayoutInflater().inflate(R.layout.prof_list_item, null);
        }
        ((TextView) convertView).setText((String) getItem(position));
        return convertView;
      }

      @Override
      public int getCount() {
        return LOGIN_METHOD_FLAGS.length;
      }

      @Override
      public Object getItem(int position) {
        return getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[position]);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }
    });

    // An unknown stored flag preselects the last entry, so saving without a change writes ck.
    spinner.setSelection(getLoginMethodFlagNum(activity));

    ((CheckBox) rl.findViewById(R.id.force_phone_mode_cb)).setChecked(forcePhoneMode);

    Button saveButton = rl.findViewById(R.id.save_b);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This button deletes the data and app directories before saving; the keep-data button
        // below differs only by skipping this step.
        UBActivity.deleteDir(new File(UBActivity.getDataDir(activity)));
        UBActivity.deleteDir(new File(UBActivity.getAppDir(activity)));

        saveSettings(activity, rl);
        // The handler is notified only after saveSettings has stored the values and set the flag.
        saveButtonHandler.sendEmptyMessage(0);
      }
    });

    Button keepDataButton = rl.findViewById(R.id.save_keep_data_b);
    keepDataButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveSettings(activity, rl);
        saveButtonHandler.sendEmptyMessage(0);
      }
    });

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(rl);
    // Touching outside also dismisses the dialog, and the dismiss listener still restarts the app
    // if a save happened, so any way of closing after a save triggers the restart.
    dialog.setCanceledOnTouchOutside(true);

    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // setResult comes before finish, so the caller receives RESULT_FIRST_USER with the
        // reset_app extra; the package's launch intent then starts the app again.
        if (saveButtonPressed) {
          Intent data = new Intent();
          data.putExtra(UBActivity.IntentExtraField.reset_app.name(), UBActivity.IntentExtraField.reset_app.name());
          activity.setResult(Activity.RESULT_FIRST_USER, data);
          activity.finish();
          Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
          activity.startActivity(i);
        }
      }
    });

    dialog.show();
  }

  /**
   * Any flag outside the first four, including ck or an unknown value, reads as Customer Key; flag
   * must not be null, because equals is called on it.
   */
  private static String getLoginMethodDescription(Context activity, String flag) {
    if (flag.equals(LOGIN_METHOD_FLAGS[0])) {
      return "Username/Password";
    } else if (flag.equals(LOGIN_METHOD_FLAGS[1])) {
      return "Registration";
    } else if (flag.equals(LOGIN_METHOD_FLAGS[2])) {
      return "Optional Registration";
    } else if (flag.equals(LOGIN_METHOD_FLAGS[3])) {
      return "Preview";
    } else {
      return "Customer Key";
    }
  }

  /**
   * Returns the stored flag's index, or the last index when the flag is missing or unknown: pre
   * gives 3, and an unknown value gives 4.
   */
  private static int getLoginMethodFlagNum(Context activity) {
    String loginMethodFlag = UBActivity.getLoginMethodFlag(activity);
    int i = 0;
    for (String f : LOGIN_METHOD_FLAGS) {
      if (f.equals(loginMethodFlag)) {
        return i;
      }
      i++;
    }

    return LOGIN_METHOD_FLAGS.length - 1;
  }



  /**
   * Stores the spinner's flag and the check box's phone mode, persists the properties, then
   * updates the label so the open dialog shows what was saved.
   */
  private static void saveSettings(Activity activity, RelativeLayout rl) {
    Spinner spinner = rl.findViewById(R.id.login_method_sp);
    int spinnerPosition = spinner.getSelectedItemPosition();

    boolean forcePhoneMode = ((CheckBox) rl.findViewById(R.id.force_phone_mode_cb)).isChecked();

    PropsLoader props = PropsLoader.getProperties(activity);
    props.setProperty(PropsLoader.Property.login_method, LOGIN_METHOD_FLAGS[spinnerPosition]);
    UBActivity.setForcePhoneMode(activity, forcePhoneMode);

    props.save(activity);

    ((TextView) rl.findViewById(R.id.login_method_tv)).setText(getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[spinnerPosition]));

    // Set last, so a save that throws part way through never triggers the restart.
    saveButtonPressed = true;
  }
}
