/*
 * Shows and saves the app's device settings: a reader-name label, two check boxes and a light/dark
 * theme pair. onCreate applies the theme passed in the starting intent, builds the action bar,
 * wires the controls, and then loadPreference sets them from the "AppSettings" preferences.
 * Nothing is written back until Save is pressed, which calls savePreferences with the same three
 * keys. The process-wide deviceLogs buffer is shown in a managed dialog that can refresh or empty
 * it. The reader name is read from MainActivity.mCardReader at start and again on Reset.
 */
package com.obvario.readerlibrary;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;

/**
 * <h1>Device Setup Activity</h1>
 */
public class DeviceSetupActivity extends Activity {

    /**
     * Id passed to showDialog and matched again in onCreateDialog.
     */
    private static final int DIALOG_LOGS = 0;

    private Button buttonSave;
    private Button buttonViewLogs;
    private Button buttonResetReader;

    private TextView textViewReaderName;

    private CheckBox checkBoxCheckForDoctorCard;
    private CheckBox checkBoxAutoDetectDevice;

    private RadioButton radioButtonThemeLight;
    private RadioButton radioButtonThemeDark;

    /**
     * Static, so it outlives this activity and is shared by every instance. The logs dialog reads
     * and empties it, but nothing in this class appends to it.
     */
    public static StringBuffer deviceLogs = new StringBuffer();
    private View mActionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView, or the layout is inflated
        // with the previous theme. The intent must carry extras, otherwise getExtras() is null and
        // this throws. A missing "theme" key gives 0.
        int themeId = this.getIntent().getExtras().getInt("theme");
        setTheme(themeId);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.devicesettings_layout);

        ActionBar ab = getActionBar();

        LayoutInflater li = getLayoutInflater();
        mActionBarView = li.inflate(R.layout.action_bar_custom, null);

        ab.setCustomView(mActionBarView);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setTitle(this.getString(R.string.label_application_configuration));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // The controls must be bound before loadPreference touches them, so these two calls have
        // to stay in this order.
        initializeControls();
        loadPreference();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and finishes the
                // activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private OnClickListener buttonSaveListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            savePreferences();
        }
    };

    private OnClickListener buttonViewLogsListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(DIALOG_LOGS);
        }
    };

    private OnClickListener buttonResetReaderListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setCardReaderName();
        }
    };

    private OnClickListener radioButtonThemeLightListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // The two theme buttons are kept exclusive by hand: checking one clears the other.
            if (radioButtonThemeLight.isChecked())
                radioButtonThemeDark.setChecked(false);
        }
    };

    private OnClickListener radioButtonThemeDarkListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (radioButtonThemeDark.isChecked())
                radioButtonThemeLight.setChecked(false);
        }
    };

    /**
     * <p>
     * <h1>Initialize Activity Controls</h1>
     * </p>
     *
     */
    private void initializeControls() {

        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(buttonSaveListener);

        buttonResetReader = (Button) findViewById(R.id.buttonResetReader);
        buttonResetReader.setOnClickListener(buttonResetReaderListener);

        buttonViewLogs = (Button) findViewById(R.id.buttonViewLogs);
        buttonViewLogs.setOnClickListener(buttonViewLogsListener);

        checkBoxCheckForDoctorCard = (CheckBox) findViewById(R.id.checkBoxCheckForDoctorCard);
        checkBoxAutoDetectDevice = (CheckBox) findViewById(R.id.checkBoxAutoDetectDevice);

        radioButtonThemeLight = (RadioButton) findViewById(R.id.radioButtonThemeLight);
        radioButtonThemeLight.setOnClickListener(radioButtonThemeLightListener);
        radioButtonThemeDark = (RadioButton) findViewById(R.id.radioButtonThemeDark);
        radioButtonThemeDark.setOnClickListener(radioButtonThemeDarkListener);

        textViewReaderName = (TextView) findViewById(R.id.textViewReaderName);
        // Fills the reader label once at start; the Reset button calls the same method to refresh
        // it.
        setCardReaderName();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_LOGS:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.logs_layout);
                dialog.setTitle("Card Reader Logs");

                final TextView textViewLogs = (TextView) dialog.findViewById(R.id.textViewLogs);
                final ScrollView scrollViewLogs = (ScrollView) dialog.findViewById(R.id.scrollViewLogs);

                textViewLogs.setText(deviceLogs);
                scrollViewLogs.fullScroll(ScrollView.FOCUS_DOWN);

                Button buttonRefresh = (Button) dialog.findViewById(R.id.buttonRefresh);
                buttonRefresh.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        textViewLogs.setText(deviceLogs);
                        scrollViewLogs.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });

                Button buttonClearLogs = (Button) dialog.findViewById(R.id.buttonClearLogs);
                buttonClearLogs.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // delete returns the same buffer, so the shared static object stays in
                        // place and is only emptied.
                        deviceLogs = deviceLogs.delete(0, deviceLogs.length());
                        textViewLogs.setText("");

                    }
                });

                final Dialog dialogRef = dialog;
                Button buttonClose = (Button) dialog.findViewById(R.id.buttonClose);
                buttonClose.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogRef.cancel();
                    }
                });
                break;

            default:
                break;
        }

        return dialog;
    }

    private void setCardReaderName() {
        String readerName = "";

        // A missing reader object and an empty name both end in the "no card reader connected"
        // label.
        if (MainActivity.mCardReader != null)
            readerName = MainActivity.mCardReader.getReaderName();

        if (readerName.contentEquals("")) {
            textViewReaderName.setText(this.getString(R.string.label_no_card_reader_connected));
        } else {
            textViewReaderName.setText(readerName);
        }

    }

    /**
     * <p>
     * <h1>Save user defined preferences in "AppSettings"</h1>
     * </p>
     *
     */
    private void savePreferences() {

        SharedPreferences preferences = getSharedPreferences("AppSettings", MODE_PRIVATE);

        Editor prefEditor = preferences.edit();
        prefEditor.putBoolean("AutoDetectReader", checkBoxAutoDetectDevice.isChecked());
        prefEditor.putBoolean("LightTheme", radioButtonThemeLight.isChecked());
        prefEditor.putBoolean("CardLogin", checkBoxCheckForDoctorCard.isChecked());

        // commit writes synchronously on the UI thread. The toast is shown whatever its result.
        prefEditor.commit();

        Toast.makeText(DeviceSetupActivity.this, this.getString(R.string.label_success_settings_saved), Toast.LENGTH_LONG).show();
    }

    /**
     * <p>
     * <h1>Load user preferences in "AppSettings"</h1>
     * </p>
     *
     */
    private final void loadPreference() {

        SharedPreferences preferences = getSharedPreferences("AppSettings", MODE_PRIVATE);

        // Each key defaults to true when it was never saved, so a fresh install starts with
        // auto-detect, light theme and card login on.
        boolean isReaderAutoDetect = preferences.getBoolean("AutoDetectReader", true);
        boolean isThemeLight = preferences.getBoolean("LightTheme", true);
        boolean isCardLogin = preferences.getBoolean("CardLogin", true);

        if (isThemeLight) {
            radioButtonThemeDark.setChecked(false);
            radioButtonThemeLight.setChecked(true);
        } else {
            radioButtonThemeLight.setChecked(false);
            radioButtonThemeDark.setChecked(true);
        }

        // The check boxes are only ever cleared here, never set, so a stored true leaves them in
        // the state the layout gives them.
        if (!isReaderAutoDetect)
            checkBoxAutoDetectDevice.setChecked(false);
        if (!isCardLogin)
            checkBoxCheckForDoctorCard.setChecked(false);
    }

}
