/*
 * Shows and edits the app's settings, all kept in the default SharedPreferences. onCreate loads
 * the preferences field and ties four switches to boolean preferences. onResume draws the
 * receive-location and device-name rows as two-line label/value text. The click handlers open
 * dialogs that write the device name, the hotspot password or the receive directory, and then
 * redraw the row they changed. Every method below reads the preferences field, so onCreate must
 * run before any of them. The directoryPaths and directoryLabels arrays are rebuilt each time the
 * location dialog opens, and the dialog's callback reads directoryPaths.
 */
package quavero.sendfilesandapps;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class AppSettingsActivity extends AppCompatActivity {

    /**
     * Found in onCreate and redrawn in onResume, and again after each dialog save, so it always
     * shows the stored value.
     */
    TextView wifiSavingLocationView;
    /**
     * Filled in the location dialog in the same order as directoryLabels; the selection callback
     * looks up the chosen path by row index.
     */
    String[] directoryPaths;
    String[] directoryLabels;
    /**
     * Assigned in onCreate; every reader, switch listener and dialog callback in this class uses
     * it.
     */
    SharedPreferences preferences;
    TextView deviceNameView;

    /**
     * Collects the absolute paths of this app's external files directories, one per storage
     * volume. Null entries, such as a volume that is not mounted, are skipped, so the list can be
     * shorter than the array, or empty when the array itself is null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private ArrayList<String> getExternalDirectories() {

        ArrayList<String> directories = new ArrayList<>();
        File[] files = getExternalFilesDirs(null);
        if (files != null) {
            for (File file : files) {
                if (file != null)
                    directories.add(file.getAbsolutePath());
            }
        }
        return directories;
    }

    /**
     * Reads the stored path with the default path as fallback, so an unset preference and a saved
     * default both show the short name. That name is prefixed with the sd_card or device string,
     * depending on whether primary external storage is removable. Any other path is shown in full.
     * Below KitKat this row and its icon are hidden, and the location can't be changed.
     */
    private void showSavingLocation(TextView wifiSavingLocationView, Resources res) {
        //API 19+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultPath = new File(Environment.getExternalStorageDirectory(),
                    res.getString(R.string.wifi_receiving_directory)).getAbsolutePath();
            String receivedFilesSaveLocation = preferences.getString(res.getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY), defaultPath);
            //if no or default path
            if (receivedFilesSaveLocation.equals(defaultPath)) {
                if (Environment.isExternalStorageRemovable()) {
                    //if sd card then show the sd-card name
                    receivedFilesSaveLocation = res.getString(R.string.sd_card) + "/" + res.getString(R.string.wifi_receiving_directory);
                } else {//if not then show the device name
                    receivedFilesSaveLocation = res.getString(R.string.device) + "/" + res.getString(R.string.wifi_receiving_directory);
                }
            }
            //show the saving path like this
            //receive saving location:   (black font)
            //path                       (smaller font)
            String label = res.getString(R.string.receivied_files_saving_location) + ":" + "\n";
            String value = receivedFilesSaveLocation;
            String text = label + value;
            SpannableString spannable = new SpannableString(text);
            try {
                // The start index equals label.length(). For example, "Device name:\n" (13 chars)
                // plus "Pixel" (5 chars) scales chars 13..18 to 80%.
                spannable.setSpan(new RelativeSizeSpan(0.8f), text.length() - value.length(), text.length(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the label, up to and including its newline, is set black; the value keeps the
            // view's own colour and is shrunk by the span above.
            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, label.length(), 0);
            wifiSavingLocationView.setText(spannable);
        } else {
            wifiSavingLocationView.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageView6)).setVisibility(View.GONE);
        }

    }

    /**
     * Uses the same label-over-smaller-value layout as the saving location. An unset name falls
     * back to Build.MODEL, so the phone's model string shows until a name is saved.
     */
    private void showDeviceName(TextView deviceNameView, Resources res) {
        //show the device name like this
        //device name:   (black font)
        //name           (smaller font)
        String label = res.getString(R.string.device_name) + ":" + "\n";
        String value = preferences.getString(res.getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        String text = label + value;
        SpannableString spannable = new SpannableString(text);
        try {
            // The start index equals the label length, so only the value is scaled, even when it
            // is empty (an empty span at the end).
            spannable.setSpan(new RelativeSizeSpan(0.8f), text.length() - value.length(), text.length(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, label.length(), 0);
        deviceNameView.setText(spannable);
    }

    /**
     * Sets up only the switches; the two text rows are drawn in onResume, which also runs after
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Resources res = getResources();

        wifiSavingLocationView = (TextView) findViewById(R.id.wifi_saving_location_textView9);
        deviceNameView = (TextView) findViewById(R.id.device_name_textView10);

        //hotspot password
        SwitchCompat hotspotPasswordSwitch = (SwitchCompat) findViewById(R.id.hotspot_password_protection_switch1);
        // Restores the stored state (false if never saved) before the listener is attached, so
        // this initial setChecked writes nothing back.
        hotspotPasswordSwitch.setChecked(preferences.getBoolean(res.getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false));
        hotspotPasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), isChecked);
                // Each toggle saves at once, and there is no separate save step. apply() updates
                // the in-memory preferences immediately, so later reads in this process see the
                // new value.
                editor.apply();

            }
        });

        //show system apps
        SwitchCompat sysSw = (SwitchCompat) findViewById(R.id.show_system_apps_switch1);
        sysSw.setChecked(preferences.getBoolean(res.getString(R.string.SHOW_SYSTEM_APPS_PREF_KEY), false));
        sysSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getResources().getString(R.string.SHOW_SYSTEM_APPS_PREF_KEY), isChecked);
                editor.apply();
            }
        });

        //show system audios
        SwitchCompat audSw = (SwitchCompat) findViewById(R.id.show_system_audios_switch1);
        audSw.setChecked(preferences.getBoolean(res.getString(R.string.SHOW_SYSTEM_AUDIO_PREF_KEY), false));
        audSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getResources().getString(R.string.SHOW_SYSTEM_AUDIO_PREF_KEY), isChecked);
                editor.apply();
            }
        });

        //show hidden files
        SwitchCompat show_hidden_switch = (SwitchCompat) findViewById(R.id.show_hidden_files_switch);
        show_hidden_switch.setChecked(preferences.getBoolean(res.getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY), false));
        show_hidden_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getResources().getString(R.string.SHOW_HIDDEN_FILES_PREF_KEY), isChecked);
                editor.apply();
            }
        });


    }

    /**
     * Redraws both rows every time the screen comes to the front, so changes made elsewhere show
     * up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Resources res = getResources();
        showSavingLocation(wifiSavingLocationView, res);
        showDeviceName(deviceNameView, res);
    }

    /**
     * Opens a text-entry dialog for a new device name. OK saves the name only when it has more
     * than three characters, so "abcd" is the shortest accepted. It then redraws the row directly,
     * because closing the dialog doesn't pass through onResume. Shorter input, including empty,
     * saves nothing and only shows a toast.
     */
    public void on_chang_device_name(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null listener just closes the dialog, leaving the stored name unchanged.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.enter_your_new_device_name);
        final AppCompatEditText editText = new AppCompatEditText(this);
        builder.setView(editText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String deviceName = editText.getText().toString();
                if (deviceName.length() > 3) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), deviceName);
                    editor.apply();
                    //show the new device name
                    showDeviceName(deviceNameView, getResources());
                } else {
                    Toast.makeText(AppSettingsActivity.this, R.string.device_name_should_contain_four_char, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.show();


    }

    /**
     * Inflates the password dialog layout and puts the length hint into its text view. OK stores
     * the password only when it has more than eight characters, so nine is the minimum. Anything
     * shorter, including empty, saves nothing and shows the failure toast. The password is never
     * shown on this screen.
     */
    public void on_change_hotspot_password(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_the_new_password);
        builder.setNegativeButton(R.string.cancel, null);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout myLayout = (LinearLayout) li.inflate(R.layout.enter_password_dialog, null);
        ((TextView) myLayout.findViewById(R.id.d_textView10)).setText(R.string.password_length_should_be_more);
        final EditText passwordEditText = (EditText) myLayout.findViewById(R.id.d_editText3);
        builder.setView(myLayout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = passwordEditText.getText().toString();
                if (password.length() > 8) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), password);
                    editor.apply();
                    Toast.makeText(AppSettingsActivity.this, R.string.saved, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AppSettingsActivity.this, R.string.saving_failed_very_short, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.show();

    }

    /**
     * Builds a single-choice list of candidate directories in this order: the app's external files
     * directories, then the default path, then the saved path if it matches none of those. Tapping
     * a row saves that path at once and redraws the location row, while OK only closes the dialog.
     * Below KitKat the method does nothing.
     */
    public void on_change_wifi_saving_location(View view) {
        Resources res = getResources();
        //API 19+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String defaultPath = new File(Environment.getExternalStorageDirectory(),
                    res.getString(R.string.wifi_receiving_directory)).getAbsolutePath();
            String receivedFilesSaveLocation = preferences.getString(res.getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY), defaultPath);

            ArrayList<String> directories = getExternalDirectories();
            // Added on every call, so the default location is always offered even when no external
            // files directory is available.
            directories.add(defaultPath);
            //if the saved location is not one of the available directories add it to the list
            boolean addSavedAsOther = false;
            // A saved path that matches no candidate, for example on a removed card, is appended
            // as an extra row, so the current choice can still be shown and checked.
            if (!directories.contains(receivedFilesSaveLocation)) {
                directories.add(receivedFilesSaveLocation);
                addSavedAsOther = true;
            }
            directoryPaths = new String[directories.size()];
            //add the path as string array
            int i = 0;
            for (String item : directories) {
                directoryPaths[i] = item;
                i++;
            }
            //set the string paths labels
            directoryLabels = new String[directoryPaths.length];
            //check which string we should check
            int checkedItem = 0;
            for (int j = 0; j < directoryPaths.length; j++) {
                // Records whether a special label was written; rows left unmarked fall back to
                // showing their raw path.
                boolean set = false;
                if (directoryPaths[j].equals(defaultPath)) {
                    //label the default path by its storage type
                    if (Environment.isExternalStorageRemovable()) {
                        directoryLabels[j] = res.getString(R.string.sd_card) + "/" + res.getString(R.string.wifi_receiving_directory);
                    } else {
                        directoryLabels[j] = res.getString(R.string.device) + "/" + res.getString(R.string.wifi_receiving_directory);
                    }
                    // On Marshmallow and later, the default row also notes that it needs storage
                    // permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        directoryLabels[j] = directoryLabels[j] + "\n"
                                + res.getString(R.string.default_path) + ": " + res.getString(R.string.this_path_require_storage_permission);
                    set = true;
                }
                // One row can match both checks: a saved default path keeps its default label and
                // is marked checked. The "can not find" label can only go on the appended row,
                // because that row exists only when the saved path differs from the default.
                if (directoryPaths[j].equals(receivedFilesSaveLocation)) {
                    //if this is the saved path and it is not one of the available directories
                    //then add this information to the label
                    if (addSavedAsOther) {
                        directoryLabels[j] = directoryPaths[j] + "\n" + res.getString(R.string.can_not_find_this_path);
                        set = true;
                    }
                    checkedItem = j;//to know whice item to be mark as selected
                }
                //if it is none of the cases above
                if (!set)
                    directoryLabels[j] = directoryPaths[j];
            }
            //add new line at the end of every string
            for (int k = 0; k < directoryLabels.length; k++) {
                directoryLabels[k] = directoryLabels[k] + "\n";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Choosing a row saves directoryPaths[which] at once and leaves the dialog open; this
            // works only because paths and labels share the same order.
            builder.setSingleChoiceItems(directoryLabels, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getResources().getString(R.string.APP_SAVING_DIRECTORY_PATH_PREF_KEY), directoryPaths[which]);
                    editor.apply();
                    showSavingLocation(wifiSavingLocationView, getResources());
                }
            });
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }

    }

}
