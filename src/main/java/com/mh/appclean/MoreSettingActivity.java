/*
 * Lets the user tune warning thresholds and switches stored in the MoreSetting preferences.
 * onCreate seeds three seek bars and two switches from PreferenceHelper and only then attaches
 * listeners. Each seek bar updates its label while dragging and saves its last value once the
 * touch ends. On Android M and above, the data-size-error switch asks for storage read permission
 * before its flag is stored. The activity always reports result code 1 to its caller, and it shows
 * a support dialog until that dialog's flag has been set.
 */
package com.mh.appclean;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mh.appclean.Ui.BarScaleCalculator;

public class MoreSettingActivity extends Activity {
   private TextView multipleWarnText, dataSizeWarnText,waitTimeInfoText, waitTimeText;
    private SeekBar  multipleWarnSeekBar, dataSizeWarnSeekBar,waitTimeSeekBar;
    private Switch dataSizeWarnSwitch,dataSizeErrorSwitch;
    /**
     * Turns raw seek bar progress into the ratio and megabyte values shown in the labels; the
     * stored preference is the raw progress.
     */
    private BarScaleCalculator calc = new BarScaleCalculator();
    /**
     * Needs the context constructor, because the MoreSetting accessors read through the stored
     * context.
     */
    private PreferenceHelper prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_setting);
        prefs = new PreferenceHelper(this);
        // initViews must run before initListeners, or its setProgress and setChecked calls would
        // fire the listeners. They would rewrite labels and flags and could open the permission
        // dialog.
        initViews();
        initListeners();
        // This dialog appears on each visit until its positive button sets PayMoney; the negative
        // button leaves the flag unset.
        if (!prefs.getFlag("PayMoney")) {
            showPayDialog();
        }
        // Set unconditionally, so the caller sees result code 1 however the screen is left.
        setResult(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 5 is the request code passed when the error switch's dialog asks for storage
            // permission.
            case 5:
                Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
                // An empty result array, as when the request is interrupted, leaves both the
                // switch and the stored flag untouched.
                if (grantResults.length > 0) {
                    switch (grantResults[0]) {
                        case PackageManager.PERMISSION_GRANTED:
                            prefs.putFlag("DataSizeIsError", true);
                            break;
                        default:
                            // Unchecking fires the switch listener with b false, so the permission
                            // test's "&& b" fails and its else branch stores false. For example, a
                            // denied request ends with the switch off and DataSizeIsError false.
                            dataSizeErrorSwitch.setChecked(false);
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initViews() {
        multipleWarnText = findViewById(R.id.title_multiple_warn);
        dataSizeWarnText = findViewById(R.id.title_data_size_warn);
        waitTimeInfoText= findViewById(R.id.wait_time_click_clean_cache_button_info);
        waitTimeText= findViewById(R.id.title_wait_time_click_clean_cache_buttom);
        multipleWarnSeekBar = findViewById(R.id.multiple_warn_seekbar);
        dataSizeWarnSeekBar= findViewById(R.id.data_size_warn_seekbar);
        waitTimeSeekBar=findViewById(R.id.wait_time_click_clean_cache_seekbar);
        dataSizeWarnSwitch = findViewById(R.id.data_size_warn_switch);
        dataSizeErrorSwitch = findViewById(R.id.data_size_error_switch);

        // Progress runs from 0 to 25 on both warning bars and from 0 to 16 on the wait-time bar.
        multipleWarnSeekBar.setMax(25);
        dataSizeWarnSeekBar.setMax(25);
        waitTimeSeekBar.setMax(16);


        int multipleWarningProgress = prefs.getMultipleWarning();
        int dataSizeProgress = prefs.getDataSizeWarning();
        int waitTimeProgress=prefs.getClickCleanCacheTime();
        multipleWarnSeekBar.setProgress(multipleWarningProgress);
        dataSizeWarnSeekBar.setProgress(dataSizeProgress);
        waitTimeSeekBar.setProgress(waitTimeProgress);

        dataSizeWarnSwitch.setChecked(prefs.getFlag("ShowDataSizeWarning"));
        dataSizeErrorSwitch.setChecked(prefs.getFlag("DataSizeIsError"));

        // The labels are filled in by hand here because the listeners that normally write them are
        // not attached yet.
        multipleWarnText.setText(getString(R.string.TitleMultipleWarn) + calc.calcRatio(multipleWarningProgress) + getString(R.string.X));
        dataSizeWarnText.setText(getString(R.string.DataSizeWarn) + calc.calcDataSizeMb(dataSizeProgress) + getString(R.string.MB));
        waitTimeText.setText(getString(R.string.ClickCleanCacheButtonTime)+prefs.getClickCleanCacheTime());

        // The wait-time row is only made visible on M and above; on older versions it keeps the
        // visibility set in the layout.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            waitTimeInfoText.setVisibility(View.VISIBLE);
            waitTimeText.setVisibility(View.VISIBLE);
            waitTimeSeekBar.setVisibility(View.VISIBLE);
        }
    }

    private void initListeners() {
        multipleWarnSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each listener keeps its own last progress, starting at 0, and saves it only in
            // onStopTrackingTouch, so dragging updates the label without saving every step.
            int lastProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                // Rebuilt on every change, whether or not it came from the user, so the label
                // always follows the bar.
                multipleWarnText.setText(getString(R.string.TitleMultipleWarn)+ calc.calcRatio(progress) + getString(R.string.X));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                prefs.setMultipleWarning(lastProgress);
            }
        });
        dataSizeWarnSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                dataSizeWarnText.setText(getString(R.string.DataSizeWarn) + calc.calcDataSizeMb(progress) + getString(R.string.MB));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved as raw progress, not as the megabyte value shown in the label.
                prefs.setDataSizeWarning(lastProgress);
            }
        });
        waitTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                lastProgress=progress;
                // Unlike the other two bars, this label prints the progress itself, with no
                // conversion.
                waitTimeText.setText(getString(R.string.ClickCleanCacheButtonTime)+lastProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                prefs.setClickCleanCacheTime(lastProgress);
            }
        });
        dataSizeWarnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putFlag("ShowDataSizeWarning", isChecked);
            }
        });
        dataSizeErrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // On M and above, checking the switch without READ_EXTERNAL_STORAGE opens an
                // explanatory dialog instead of saving. Unchecking it, or checking it with
                // permission already granted, stores the value directly.
                if (android.os.Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(MoreSettingActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED && b) {

                        new AlertDialog.Builder(MoreSettingActivity.this)
                                .setTitle(R.string.NeedPermission)
                                .setMessage(R.string.NeedPermission_DataSizeError_Info)
                                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The flag is stored only after onRequestPermissionsResult
                                        // sees the grant for request code 5.
                                        ActivityCompat.requestPermissions(MoreSettingActivity.this,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                                    }
                                })
                                .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Unchecking re-enters this listener with false, which
                                        // takes the else branch and stores false.
                                        dataSizeErrorSwitch.setChecked(false);
                                    }
                                })
                                .setCancelable(false)
                                .show();

                    } else {
                        prefs.putFlag("DataSizeIsError", b);
                    }
                } else {
                    // Below M there is no runtime permission to ask for, so the flag follows the
                    // switch directly.
                    prefs.putFlag("DataSizeIsError", b);
                }
            }
        });
    }

    private void showPayDialog() {
        new AlertDialog.Builder(MoreSettingActivity.this)
                .setTitle(getString(R.string.say_something))
                .setMessage(getString(R.string.pay_info))
                .setPositiveButton(getString(R.string.ok_ImSupport), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is written first, so the dialog will not come back even if a
                        // later step throws.
                        try {
                            prefs.putFlag("PayMoney", true);
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText("text", "donate@mail.example"));
                            Toast.makeText(MoreSettingActivity.this, "已复制支付宝账号", Toast.LENGTH_SHORT).show();
                            Uri uri = Uri.parse("https://QR.ALIPAY.COM/YOUR_PAYMENT_CODE");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(MoreSettingActivity.this, getString(R.string.This_device_does_not_have_a_browser), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.No), null)
                .setCancelable(false)
                .show();

    }
}
