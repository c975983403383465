/*
 * Drives a patient form that either takes a new patient's details or loads and edits the record
 * tied to the inserted card, then stores it through PatientData. Views are looked up in the
 * hosting activity, so the layout inflated in onCreateView must be attached before
 * onActivityCreated calls initializeControls. Edit loads the card's data through getPatientInfo
 * and records the card serial in lastCardSerial; the clear button switches to ADD and empties the
 * form; Save runs validateFields and, if it passes, starts RunSaveProcess, which checks the card
 * against editMode and lastCardSerial before writing. A camera photo goes to one shared temp file,
 * tracked by pictureTakenFlag, and is moved into a per-card folder at save time. Button, mode and
 * photo state survive recreation through onSaveInstanceState and onActivityCreated, and the static
 * MainActivity.stopMainPolling is raised when editing starts and lowered after a completed save.
 */
package com.obvario.administration;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.database.PatientData;
import com.obvario.ehr2_demo.FragLayoutParams;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.tools.AllertDialogFragment;
import com.obvario.tools.DatePickerDialogFragment;
import com.obvario.tools.EhrTools;
import com.obvario.tools.ProgressDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * The fields below hold either views found in the activity's view tree or form state that
 * onSaveInstanceState writes out.
 */
public class AddPatientFragment extends Fragment {

    /**
     * Log tag used for the camera and photo-folder messages.
     */
    private static String TAG = "ADD_Patient";
    /**
     * Request code for the camera intent; onActivityResult acts only on results with this code and
     * passes every result to the superclass.
     */
    private static final int PICTURE_RESULT = 0;

    /**
     * EDIT means the form holds data loaded from the inserted card, ADD means a new patient is
     * being entered, and NONE is set only when loading from the card throws.
     */
    private enum EditMode {EDIT, ADD, NONE};

    private View mView;
    private Button buttonSave, buttonClearFields, buttonEdit;
    private TextView textViewFragmentTitle;
    private QuickContactBadge quickContactBadgePhoto;
    private EditText editTextFirstName, editTextMiddleName, editTextLastName, editTextBirthDate, editTextSocialSecNum;
    private EditText editTextMobileNo, editTextTelephoneNo, editTextOtherNo, editTextEmail;
    private EditText editTextStreet, editTextCity, editTextCountry, editTextState, editTextZipCode;
    private EditText editTextFullNameEmergency, editTextFullAdressEmergency, editTextContactNoEmergency, editTextRelationshipEmergency;
    private EditText editTextInsuranceCompany, editTextPolicyNum;
    private EditText editTextPIN, editTextReEnterPin;
    private Spinner spinnerGender, spinnerMaritalStatus, spinnerBloodGroup;

    /**
     * True once a camera photo has been written to the temp image file for the current form;
     * clearFields and a cancelled capture reset it, and savePhotoOnLocation moves the file only
     * while it is set.
     */
    private boolean pictureTakenFlag = false;
    private EditMode editMode = EditMode.ADD;
    /**
     * Set from the picked birth date by mDateSetListener through getPatientAge.
     */
    private int age;

    /**
     * Integer form of editMode read back from the saved bundle: 1 for EDIT, 2 for ADD, 0 for
     * anything else.
     */
    private int editModeState = 0;
    /**
     * Serial number of the card read when Edit was pressed; RunSaveProcess rejects an edit save
     * when the card present then has a different serial, and a completed save resets it to empty.
     */
    private String lastCardSerial = "" ;
    private boolean isWriteSuccess = false;

    /**
     * Copies of the button enabled states read from a saved bundle and applied in
     * onActivityCreated; they are not updated as the buttons change later.
     */
    private boolean buttonSaveState = false;
    private boolean buttonEditState = false;
    private boolean buttonClearState = false;
    /**
     * Mirrors the last value passed to enableControls, so onSaveInstanceState can record whether
     * the inputs were editable.
     */
    private boolean editBoxState = false;

    /**
     * Restores saved state before applying it: buttons and inputs take the saved enabled flags,
     * and the photo is reloaded from the temp file when one was taken. A fresh start has no bundle
     * and instead gets the initial layout with inputs locked, Save off and Edit and clear on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before anything below touches a view, since every view field is null until
        // initializeControls fills it.
        initializeControls();

        if (savedInstanceState != null) {
            pictureTakenFlag = savedInstanceState.getBoolean("isPictureTaken");
            // The defaults only matter for a bundle written without these keys, since
            // onSaveInstanceState always writes all of them.
            buttonSaveState = savedInstanceState.getBoolean("buttonSaveState", false);
            buttonEditState = savedInstanceState.getBoolean("buttonEditState", true);
            buttonClearState = savedInstanceState.getBoolean("buttonClearState", true);
            editBoxState = savedInstanceState.getBoolean("editBoxState", false);
            editModeState = savedInstanceState.getInt("editModeState", 0);

            // Maps the stored code back to a mode; code 0, which onSaveInstanceState writes for
            // NONE, leaves editMode at its ADD initializer.
            if (editModeState == 1)
                editMode = EditMode.EDIT;
            else if (editModeState == 2)
                editMode = EditMode.ADD;

            lastCardSerial = savedInstanceState.getString("lastCardSerial", "");
        }

        // On a fresh start these apply the field defaults, all false, but the block further down
        // overrides them when there is no saved state.
        buttonSave.setEnabled(buttonSaveState);
        buttonEdit.setEnabled(buttonEditState);
        buttonClearFields.setEnabled(buttonClearState);
        enableControls(editBoxState);
        // Shows a photo captured before recreation again, read back from the temp file.
        refreshPicture();

        // The title is reset to the plain patient-information label every time, even if a
        // new-patient or edit label was showing before recreation.
        textViewFragmentTitle.setText(MainActivity.mainContext.getString(R.string.label_patient_information));

        // No saved state means a first launch: inputs locked, Save disabled, only Edit and clear
        // available, and an empty form.
        if (savedInstanceState == null) {
            enableControls(false);
            buttonSave.setEnabled(false);
            buttonClearFields.setEnabled(true);
            buttonEdit.setEnabled(true);
            clearFields();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the editor layout without a parent, so the root's XML layout parameters are not
     * applied; LinearLayout parameters with the weight and margins from FragLayoutParams are set
     * on it instead, which suits a LinearLayout container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragLayoutParams params = new FragLayoutParams(getResources());

        mView = new View(getActivity());
        Drawable background = getResources().getDrawable(R.drawable.picture_frame_default_grey);

        mView = inflater.inflate(R.layout.patienteditor_layout, null);
        mView.setBackgroundDrawable(background);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                params.mWeight);
        lp.setMargins(params.marginLeft, params.marginTop,
                params.marginRight, params.marginBottom);
        mView.setLayoutParams(lp);

        return mView;
    }

    /**
     * Stores what onActivityCreated reads back: the photo flag, the live enabled state of the
     * three buttons, editBoxState, the mode as an int code and the last card serial; the keys must
     * match those read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isPictureTaken", pictureTakenFlag);

        outState.putBoolean("buttonSaveState", buttonSave.isEnabled());
        outState.putBoolean("buttonEditState", buttonEdit.isEnabled());
        outState.putBoolean("buttonClearState", buttonClearFields.isEnabled());
        outState.putBoolean("editBoxState", editBoxState);

        int state = 0;
        if (editMode == EditMode.EDIT)
            state = 1;
        else if (editMode == EditMode.ADD)
            state = 2;

        outState.putInt("editModeState", state);
        outState.putString("lastCardSerial", lastCardSerial);
    }

    /**
     * Looks up every control through the activity rather than mView, which works because the
     * fragment's view is already attached when onActivityCreated calls this. Listeners are
     * attached here too, so each recreation wires the fresh views to the same listener fields.
     */
    private void initializeControls() {
        buttonSave = (Button)getActivity().findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(buttonSaveListener);
        buttonClearFields = (Button)getActivity().findViewById(R.id.buttonClearFields);
        buttonClearFields.setOnClickListener(buttonClearFieldsListener);
        buttonEdit = (Button) getActivity().findViewById(R.id.buttonEdit);
        buttonEdit.setOnClickListener(buttonEditListener);

        textViewFragmentTitle = (TextView) getActivity().findViewById(R.id.textViewFragmentTitle);

        quickContactBadgePhoto = (QuickContactBadge)getActivity().findViewById(R.id.quickContactBadgePhoto);
        quickContactBadgePhoto.setOnClickListener(patientPhotoClickListener);

        editTextFirstName = (EditText)getActivity().findViewById(R.id.editTextFirstName);
        editTextMiddleName = (EditText)getActivity().findViewById(R.id.editTextMiddleName);
        editTextLastName = (EditText)getActivity().findViewById(R.id.editTextLastName);
        editTextBirthDate = (EditText)getActivity().findViewById(R.id.editTextBirthDate);
        editTextBirthDate.setOnClickListener(editTextBirthDateClickListener);

        spinnerGender = (Spinner)getActivity().findViewById(R.id.spinnerGender);
        spinnerMaritalStatus = (Spinner)getActivity().findViewById(R.id.spinnerMaritalStatus);
        editTextSocialSecNum = (EditText)getActivity().findViewById(R.id.editTextSocialSecNum);

        editTextMobileNo = (EditText)getActivity().findViewById(R.id.editTextMobileNo);
        // The mobile, home, other and emergency number fields reformat their text as a phone
        // number while the user types, using the platform's formatting watcher.
        editTextMobileNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        editTextTelephoneNo = (EditText)getActivity().findViewById(R.id.editTextTelephoneNo);
        editTextTelephoneNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        editTextOtherNo = (EditText)getActivity().findViewById(R.id.editTextOtherNo);
        editTextOtherNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        editTextEmail = (EditText)getActivity().findViewById(R.id.editTextEmail);

        editTextStreet = (EditText)getActivity().findViewById(R.id.editTextStreet);
        editTextCity = (EditText)getActivity().findViewById(R.id.editTextCity);
        editTextCountry = (EditText)getActivity().findViewById(R.id.editTextCountry);
        editTextState = (EditText)getActivity().findViewById(R.id.editTextState);
        editTextZipCode = (EditText)getActivity().findViewById(R.id.editTextZipCode);

        spinnerBloodGroup = (Spinner)getActivity().findViewById(R.id.spinnerBloodGroup);

        editTextInsuranceCompany = (EditText)getActivity().findViewById(R.id.editTextInsuranceCompany);
        editTextPolicyNum = (EditText)getActivity().findViewById(R.id.editTextPolicyNum);

        editTextFullNameEmergency = (EditText)getActivity().findViewById(R.id.editTextFullNameEmergency);
        editTextFullAdressEmergency = (EditText)getActivity().findViewById(R.id.editTextFullAdressEmergency);
        editTextContactNoEmergency = (EditText)getActivity().findViewById(R.id.editTextContactNoEmergency);
        editTextContactNoEmergency.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        editTextRelationshipEmergency = (EditText)getActivity().findViewById(R.id.editTextRelationshipEmergency);

        editTextPIN = (EditText)getActivity().findViewById(R.id.editTextPIN);
        editTextReEnterPin = (EditText)getActivity().findViewById(R.id.editTextReEnterPin);
    }

    /**
     * Starts the background save only when validation passes; the title switches to the saved
     * label at once, before RunSaveProcess has finished or even checked the card.
     */
    private View.OnClickListener buttonSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (validateFields() ) {
                showProgressDialog(MainActivity.mainContext.getString(R.string.progress_dialog_processing));
                textViewFragmentTitle.setText(MainActivity.mainContext.getString(R.string.label_patient_information_saved));
            }
        }
    };

    /**
     * Switches to EDIT and loads the inserted card's record. Inputs are locked and Save enabled
     * before the load; getPatientInfo unlocks the inputs on success, disables Save on an
     * exception, and on its invalid-card returns leaves the inputs locked with Save still enabled.
     */
    private View.OnClickListener buttonEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editMode = EditMode.EDIT;
            enableControls(false);
            buttonSave.setEnabled(true);

            getPatientInfo();

            textViewFragmentTitle.setText(MainActivity.mainContext.getString(R.string.label_edit_patient_information));
            // Polling in MainActivity is stopped whether or not the load succeeded; RunSaveProcess
            // sets it back to false only after a completed save.
            MainActivity.stopMainPolling = true;
        }
    };

    /**
     * Starts a new patient entry in ADD mode with an empty, editable form; the clear button
     * disables itself until a completed save or a failed load enables it again.
     */
    private View.OnClickListener buttonClearFieldsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editMode = EditMode.ADD;
            clearFields();

            buttonClearFields.setEnabled(false);
            buttonSave.setEnabled(true);
            editTextFirstName.requestFocus();

            textViewFragmentTitle.setText(MainActivity.mainContext.getString(R.string.label_new_patient_information));
            enableControls(true);
            // Needed for the gender spinner, which enableControls never re-enables after
            // disableNonEditableFields turned it off in edit mode.
            enableNonEditableFields();
            MainActivity.stopMainPolling = true;
         }
    };

    /**
     * Opens the date picker and clears an error left by validation, so the field stops showing it
     * while a new date is chosen.
     */
    private View.OnClickListener editTextBirthDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDatePickerDialog();

            editTextBirthDate.setError(null);
        }
    };

    /**
     * Starts the camera without an output file, so the result carries only a small bitmap in the
     * data extra, which onActivityResult reads.
     */
    private View.OnClickListener patientPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent camera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(camera, PICTURE_RESULT);
            Log.d(TAG, "cameraIntent()");
        }
    };

    /**
     * Writes the captured bitmap as a full-quality JPEG to one fixed temp file under external
     * storage, replacing any earlier capture. The folder is created first if missing; failures are
     * only logged or printed, and the caller still sets pictureTakenFlag afterwards.
     */
    private void saveBitmapToTemp(Bitmap bm) {
        File file = new File(Environment.getExternalStorageDirectory() + "/ACS_EhrDemo");
        if (!file.exists()) {
            Log.d(TAG, "File not exist.");
            if (!file.mkdirs()) {
                Log.d(TAG, "Error creating: path");
            }
        }

        try {
            File tempImageFile = new File(Environment.getExternalStorageDirectory() + "/ACS_EhrDemo/tempImage.jpg");
            FileOutputStream out = new FileOutputStream(tempImageFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On RESULT_OK the thumbnail is shown, written to the temp file and the flag set, while a null
     * bitmap changes nothing. On cancel the flag drops and the default picture returns, so an
     * earlier temp photo is not moved at save time.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == PICTURE_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap pic = (Bitmap)data.getExtras().get("data");
                if (pic != null) {
                    quickContactBadgePhoto.setImageBitmap(pic);
                    quickContactBadgePhoto.invalidate();

                    saveBitmapToTemp(pic);

                    pictureTakenFlag = true;
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                pictureTakenFlag = false;
                quickContactBadgePhoto.setImageResource(R.drawable.picture_profile);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads only when pictureTakenFlag is set; otherwise the badge keeps the image it already
     * has.
     */
    private void refreshPicture() {
        if (pictureTakenFlag) {
            String filePath = Environment.getExternalStorageDirectory() + "/ACS_EhrDemo/tempImage.jpg";
            Bitmap bitMapImage = BitmapFactory.decodeFile(filePath);
            quickContactBadgePhoto.setImageBitmap(bitMapImage);
            quickContactBadgePhoto.invalidate();
        }
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // Shows the date as month/day/year with no leading zeros, adding 1 because the
            // picker's month is zero-based: month index 0 and day 5 give text starting with 1/5/.
            // The zero-based month goes on unchanged to getPatientAge, which compares it with
            // Calendar's zero-based month.
            editTextBirthDate.setText(new StringBuilder().append(monthOfYear+1).append("/").append(dayOfMonth).append("/").append(year).append(""));
            age = getPatientAge(year, monthOfYear, dayOfMonth);

        }
    };

    /**
     * Passes the current birth date text to DatePickerDialogFragment along with mDateSetListener,
     * and shows it under the tag dateDialog only when no fragment with that tag exists, so
     * repeated taps do not stack dialogs.
     */
    public void showDatePickerDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        DialogFragment newFragment = DatePickerDialogFragment.newInstance(mDateSetListener , editTextBirthDate.getText().toString());

        if (getFragmentManager().findFragmentByTag("dateDialog") == null)
            newFragment.show(ft, "dateDialog");
    }

    /**
     * Empties every text input, resets the three spinners to their first entry and restores the
     * default picture.
     */
    private void clearFields() {
        editTextFirstName.setText("");
        editTextMiddleName.setText("");
        editTextLastName.setText("");
        editTextEmail.setText("");
        editTextMobileNo.setText("");
        editTextOtherNo.setText("");
        editTextTelephoneNo.setText("");
        editTextCity.setText("");
        editTextCountry.setText("");
        editTextState.setText("");
        editTextStreet.setText("");
        editTextZipCode.setText("");
        editTextBirthDate.setText("");
        spinnerGender.setSelection(0);
        spinnerMaritalStatus.setSelection(0);
        editTextSocialSecNum.setText("");
        editTextPIN.setText("");
        editTextReEnterPin.setText("");
        spinnerBloodGroup.setSelection(0);
        editTextInsuranceCompany.setText("");
        editTextPolicyNum.setText("");
        editTextFullNameEmergency.setText("");
        editTextFullAdressEmergency.setText("");
        editTextContactNoEmergency.setText("");
        editTextRelationshipEmergency.setText("");
        quickContactBadgePhoto.setImageResource(R.drawable.picture_profile);
        // Dropping the flag means a photo still in the temp file is not moved into a card folder
        // on the next save.
        pictureTakenFlag = false;

        // Clears the error marks that validation may have set, so a new or loaded form shows no
        // stale errors.
        editTextFirstName.setError(null);
        editTextMiddleName.setError(null);
        editTextLastName.setError(null);
        editTextSocialSecNum.setError(null);
        editTextBirthDate.setError(null);
        editTextMobileNo.setError(null);
        editTextStreet.setError(null);
        editTextCity.setError(null);
        editTextState.setError(null);
        editTextCountry.setError(null);
        editTextZipCode.setError(null);
        editTextFullNameEmergency.setError(null);
        editTextFullAdressEmergency.setError(null);
        editTextContactNoEmergency.setError(null);
        editTextRelationshipEmergency.setError(null);
        editTextPIN.setError(null);
        editTextReEnterPin.setError(null);

    }

    /**
     * Used after a card's record is loaded, so birth date and gender cannot be changed in edit
     * mode. The birth date also loses focus and click handling, so tapping it opens no date
     * picker.
     */
    private void disableNonEditableFields(){
        editTextBirthDate.setEnabled(false);
        editTextBirthDate.setFocusable(false);
        editTextBirthDate.setClickable(false);
        spinnerGender.setEnabled(false);
    }

    /**
     * Turns birth date and gender back on for a new entry; the birth date's focusable and
     * clickable flags come back through enableControls(true), which the clear handler calls first.
     */
    private void enableNonEditableFields(){
        editTextBirthDate.setEnabled(true);
        spinnerGender.setEnabled(true);
    }

    /**
     * Validates the required EditText fields, the PIN entries and the birth date
     * @return true if all fields are valid
     */
    private boolean validateFields() {

        // Checks each required field in turn so every empty one gets its own error mark, and gives
        // focus to the first empty one in this order. Example: with first name and city both
        // empty, both are marked, first name takes focus and one toast is shown.
        int err_ctr=0;                    //error counter for validation
        // It becomes true only when no field is empty and the birth date check passes.
        boolean isValid = false;
        boolean isSetFocus = false;             //clear focus request flag
        String minLength = MainActivity.mainContext.getString(R.string.label_error_message_minimum_pin_length);

        if (checkEmptyField(editTextFirstName) ) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextFirstName.requestFocus();
            }
        }

        if (checkEmptyField(editTextLastName)){
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextLastName.requestFocus();
            }
        }

        if (checkEmptyField(editTextSocialSecNum) ) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextSocialSecNum.requestFocus();
            }
        }

        if (checkEmptyField(editTextMobileNo) ) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextMobileNo.requestFocus();
            }
        }

        if (checkEmptyField(editTextStreet)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextStreet.requestFocus();
            }
        }

        if ( checkEmptyField(editTextCity) ) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextCity.requestFocus();
            }
        }

        if (checkEmptyField(editTextState)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextState.requestFocus();
            }
        }

        if (checkEmptyField(editTextCountry)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextCountry.requestFocus();
            }
        }

        if (checkEmptyField(editTextZipCode)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextZipCode.requestFocus();
            }
        }

        if (checkEmptyField(editTextFullNameEmergency)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextFullNameEmergency.requestFocus();
            }
        }

        if (checkEmptyField(editTextFullAdressEmergency)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextFullAdressEmergency.requestFocus();
            }
        }

        if (checkEmptyField(editTextContactNoEmergency)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextContactNoEmergency.requestFocus();
            }
        }

        if (checkEmptyField(editTextRelationshipEmergency)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextRelationshipEmergency.requestFocus();
            }
        }

        if (checkEmptyField(editTextPIN)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextPIN.requestFocus();
            }
        }
        else if (editTextPIN.getText().toString().length() < 8){
            // A non-empty PIN must have at least 8 characters; a 7-character PIN sets the length
            // error and returns false at once, before the re-entry and birth-date checks and
            // without the toast.
            editTextPIN.setError(minLength);
            return isValid;
        }

        // The match check compares the two texts exactly and runs only when the re-entry is
        // non-empty and at least 8 characters; an empty re-entry is counted with the other empty
        // fields instead.
        if (checkEmptyField(editTextReEnterPin)) {
            err_ctr++;
            if (!isSetFocus) {
                isSetFocus=true;
                editTextReEnterPin.requestFocus();
            }
        }
        else if (editTextReEnterPin.getText().toString().length() < 8){
            editTextReEnterPin.setError(minLength);
            return isValid;
        }
        else if (!editTextPIN.getText().toString().contentEquals(editTextReEnterPin.getText().toString())) {
            // Example: PIN 12345678 with re-entry 12345670 puts the mismatch error on the re-entry
            // field and returns false without the toast.
            editTextReEnterPin.setError(MainActivity.mainContext.getString(R.string.label_error_pins_do_not_match));
            return isValid;
        }

        // This is the last check, so it needs no isSetFocus update; it takes focus only if no
        // earlier field did.
        if ( checkEmptyField(editTextBirthDate) ){
            err_ctr++;
            if (!isSetFocus) {
                editTextBirthDate.requestFocus();
            }
        }

        // Any empty field gives a single toast and leaves isValid false; only with no empty fields
        // is the date itself checked, and checkBirthDate returns true for an invalid date, hence
        // the negation.
        if (err_ctr > 0)
            Toast.makeText(getActivity() , MainActivity.mainContext.getString( R.string.label_error_please_fill_up_required_fields), Toast.LENGTH_SHORT).show();
        else if (!checkBirthDate()) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Checks the entered birth date and flags the field if it is invalid
     * @return true if the birth date is invalid
     */
    private boolean checkBirthDate() {

        // EhrTools.checkBirthDate returns null for an accepted date and otherwise a message, which
        // is shown in an alert while the field gets the shorter invalid-date error and takes
        // focus.
        String errorString = EhrTools.checkBirthDate(editTextBirthDate.getText().toString());
        boolean result;

        if (errorString != null) {
            showAlertDialog(null, errorString);
            editTextBirthDate.setError(MainActivity.mainContext.getString(R.string.label_error_invalid_birth_date));
            editTextBirthDate.requestFocus();
            result = true;
        }
        else
            result = false;

        return result;
    }

    /**
     * Text that is empty after trimming counts as empty, so a field holding only spaces fails just
     * as an empty one does. On failure the field gets the cannot-be-empty error and true is
     * returned; a filled field keeps any error it already had.
     */
    private boolean checkEmptyField(EditText editText){
        boolean result;

        if (editText.getText().toString().trim().equals("")){
            editText.setError(MainActivity.mainContext.getString(R.string.label_error_this_field_cannot_be_empty));
            result = true;
        }
        else
            result = false;

        return result;
    }

    /**
     * Moves the temp photo, when one was taken for this form, into a folder named by the card ID
     * as profilePic.jpg. It returns the folder path, not the file path, whether or not the move
     * happened; loadProfilePhoto adds the file name.
     */
    private String savePhotoOnLocation(String cardId){
        // For a card ID c the folder is <external storage>/ACS_EhrDemo/c and the photo becomes
        // that folder plus /profilePic.jpg. The folder is created whether or not a photo was
        // taken, and a failed creation is only logged.
        String location = Environment.getExternalStorageDirectory() + "/ACS_EhrDemo/" + cardId;

        File tempLocation = new File(Environment.getExternalStorageDirectory() + "/ACS_EhrDemo/tempImage.jpg");
        File newfile = new File(location);
        if (!newfile.exists() && !newfile.mkdirs()) {
            Log.e(TAG, "Error creating: " + location);
        }
        File profilePicFile = new File(location + "/profilePic.jpg");
        // Without a new photo any profilePic.jpg already in the folder stays as it was, so an edit
        // save keeps the earlier picture.
        if (pictureTakenFlag)
            tempLocation.renameTo(profilePicFile);

        return location;
    }

    /**
     * Expects the folder path stored as pictureFile, as returned by savePhotoOnLocation, and
     * appends the file name.
     */
    private void loadProfilePhoto(String location) {
        String filePath = location  + "/profilePic.jpg";
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
        // that null is handed to the badge as is.
        Bitmap bitMapImage = BitmapFactory.decodeFile(filePath);
        quickContactBadgePhoto.setImageBitmap(bitMapImage);
        quickContactBadgePhoto.invalidate();
    }

    /**
     * Enable or Disable the input components
     * @param state true to enable
     */
    private void enableControls(boolean state){
        // Text inputs are enabled or disabled, while the spinners and photo badge only change
        // focusable and clickable and so stay enabled; the badge's clickable flag decides whether
        // tapping it opens the camera.
        editBoxState = state;

        quickContactBadgePhoto.setFocusable(state);
        quickContactBadgePhoto.setClickable(state);

        editTextFirstName.setEnabled(state);
        editTextMiddleName.setEnabled(state);
        editTextLastName.setEnabled(state);
        editTextEmail.setEnabled(state);
        editTextMobileNo.setEnabled(state);
        editTextOtherNo.setEnabled(state);
        editTextTelephoneNo.setEnabled(state);
        editTextCity.setEnabled(state);
        editTextCountry.setEnabled(state);
        editTextState.setEnabled(state);
        editTextStreet.setEnabled(state);
        editTextZipCode.setEnabled(state);
        editTextBirthDate.setFocusable(state);
        editTextBirthDate.setClickable(state);
        editTextBirthDate.setEnabled(state);
        spinnerGender.setFocusable(state);
        spinnerGender.setClickable(state);
        spinnerMaritalStatus.setFocusable(state);
        spinnerMaritalStatus.setClickable(state);
        spinnerBloodGroup.setFocusable(state);
        spinnerBloodGroup.setClickable(state);
        editTextSocialSecNum.setEnabled(state);
        editTextPIN.setEnabled(state);
        editTextReEnterPin.setEnabled(state);
        editTextFullNameEmergency.setEnabled(state);
        editTextFullAdressEmergency.setEnabled(state);
        editTextContactNoEmergency.setEnabled(state);
        editTextRelationshipEmergency.setEnabled(state);
        editTextInsuranceCompany.setEnabled(state);
        editTextPolicyNum.setEnabled(state);
    }

    /**
     * Saves patient information to the database and the card
     */
    private void savePatientInfo() {
        // Runs the save on the calling thread with no progress dialog: reads the card serial,
        // requires the card-type check to pass, takes the next card ID and formats the card only
        // in ADD mode, then copies the form into PatientData and commits it. Any exception,
        // including from the card calls, ends in an alert with its message.
        PatientData patient = new PatientData(getActivity());

        try {
            patient.mCardInfo.cardSerialNo = patient.getCardSerialNumber();

        	if (!patient.isAcos3())	{
                showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_error_invalid_card));
        		return;
        	}

            patient.mCardInfo.pin = editTextPIN.getText().toString();

            if (editMode == EditMode.ADD){			//do format card in add mode, skip format card if in edit mode
                patient.mCardInfo.cardIdNo = patient.getNextPatientCardID();
                patient.formatCard();
            }

        	patient.mName.firstName = editTextFirstName.getText().toString();
        	patient.mName.middleName = editTextMiddleName.getText().toString();
        	patient.mName.surName = editTextLastName.getText().toString();

        	patient.mParticulars.birthDate = editTextBirthDate.getText().toString();
        	patient.mParticulars.gender = (int)spinnerGender.getSelectedItemId();
        	patient.mParticulars.maritalStatus = (int)spinnerMaritalStatus.getSelectedItemId();
        	patient.mParticulars.socialSecurityNo = editTextSocialSecNum.getText().toString();

        	patient.mContactInfo.mobilePhone = editTextMobileNo.getText().toString();
        	patient.mContactInfo.otherPhone = editTextOtherNo.getText().toString();
        	patient.mContactInfo.email = editTextEmail.getText().toString();
        	patient.mContactInfo.homePhone = editTextTelephoneNo.getText().toString();

            patient.mParticulars.pictureFile = savePhotoOnLocation(patient.mCardInfo.cardIdNo);

        	patient.mAddress.street = editTextStreet.getText().toString();
        	patient.mAddress.city = editTextCity.getText().toString();
        	patient.mAddress.state = editTextState.getText().toString();
        	patient.mAddress.country = editTextCountry.getText().toString();
        	patient.mAddress.zipCode = editTextZipCode.getText().toString();

        	patient.mInsurance.insuranceCompany = editTextInsuranceCompany.getText().toString();
        	patient.mInsurance.policyNo = editTextPolicyNum.getText().toString();

        	patient.mEmergencyContact.fullName = editTextFullNameEmergency.getText().toString();
        	patient.mEmergencyContact.fullAddress = editTextFullAdressEmergency.getText().toString();
        	patient.mEmergencyContact.relationship = editTextRelationshipEmergency.getText().toString();
        	patient.mEmergencyContact.contactNo = editTextContactNoEmergency.getText().toString();

        	patient.mBasicMedicalInfo.bloodType = (int)spinnerBloodGroup.getSelectedItemId();

        	patient.commitPatientInfoToDatabase();
        	patient.commitEmergencyContactToDatabase();
        	patient.writePersonalInfoToCard();
        	patient.writeBasicMedicalInfoToCard();
        	patient.close();

            if (editMode == EditMode.ADD)
                showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_successful_new_patient_successfully_added) );
            else
                showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_success_patient_information_successfully_updated) );

            lastCardSerial = "";
        }
        catch (Exception ex){
            showAlertDialog(null, ex.getMessage());
        }
    }

    /**
     * Loads the information of the patient whose card is inserted
     */
    private void getPatientInfo() {
        // Reads the inserted card's serial, requires the card-type and isValidCard checks to pass,
        // then clears the form and fills it from the records PatientData loads. The patient object
        // is closed in the finally block on every path, including the early returns.
        PatientData patient = new PatientData(getActivity());

        try {
            patient.mCardInfo.cardSerialNo = patient.getCardSerialNumber();
            // The serial is kept even when a check below then rejects the card.
            lastCardSerial = patient.mCardInfo.cardSerialNo;

            if ( !patient.isAcos3() )	{
                showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_error_invalid_card));
                return;
            }

            // A card rejected here returns with no alert from this method and leaves editMode and
            // the inputs as the Edit handler set them.
            if (!patient.isValidCard(patient.mCardInfo.cardSerialNo))
                return;

            lastCardSerial = patient.mCardInfo.cardSerialNo;
            Log.d(TAG, lastCardSerial);
            // Clearing first resets pictureTakenFlag and any old error marks before the loaded
            // values arrive.
            clearFields();

            patient.updatePatientInfoFromDatabase();

            editTextFirstName.setText(patient.mName.firstName);
            editTextMiddleName.setText(patient.mName.middleName);
            editTextLastName.setText(patient.mName.surName);
            editTextBirthDate.setText(patient.mParticulars.birthDate);
            // Spinner values are saved as the selected item id and restored here as a position, so
            // they agree only while each spinner's ids equal its positions.
            spinnerGender.setSelection(patient.mParticulars.gender);
            spinnerMaritalStatus.setSelection(patient.mParticulars.maritalStatus);
            editTextSocialSecNum.setText(patient.mParticulars.socialSecurityNo);

            loadProfilePhoto(patient.mParticulars.pictureFile);

            editTextMobileNo.setText(patient.mContactInfo.mobilePhone);
            editTextTelephoneNo.setText(patient.mContactInfo.homePhone);
            editTextOtherNo.setText(patient.mContactInfo.otherPhone);
            editTextEmail.setText(patient.mContactInfo.email);

            editTextStreet.setText(patient.mAddress.street);
            editTextCity.setText(patient.mAddress.city);
            editTextState.setText(patient.mAddress.state);
            editTextCountry.setText(patient.mAddress.country);
            editTextZipCode.setText(patient.mAddress.zipCode);

            spinnerBloodGroup.setSelection(patient.mBasicMedicalInfo.bloodType);

            editTextInsuranceCompany.setText(patient.mInsurance.insuranceCompany);
            editTextPolicyNum.setText(patient.mInsurance.policyNo);

            // The emergency contact comes from its own database load, separate from the one for
            // the main record.
            patient.updateEmergencyContactFromDatabase();
            editTextFullNameEmergency.setText(patient.mEmergencyContact.fullName);
            editTextFullAdressEmergency.setText(patient.mEmergencyContact.fullAddress);
            editTextContactNoEmergency.setText(patient.mEmergencyContact.contactNo);
            editTextRelationshipEmergency.setText(patient.mEmergencyContact.relationship);

            editMode = EditMode.EDIT;
        }
        catch (Exception ex){
            // On any exception the mode becomes NONE, Save is disabled and the inputs unlocked;
            // the return skips the locking of birth date and gender below.
            editMode = EditMode.NONE;
            buttonSave.setEnabled(false);
            buttonClearFields.setEnabled(true);
            enableControls(true);
            showAlertDialog(null, ex.getMessage());
            return;
        } finally {
            patient.close();
        }

        // Reached only after a full load: inputs become editable except birth date and gender.
        enableControls(true);
        disableNonEditableFields();
    }

    /**
     * Gets the Patient age based on the birth date supplied
     * @param year birth year
     * @param month birth month, zero based
     * @param day birth day of month
     * @return the age, never negative
     */
    private int getPatientAge(int year, int month, int day) {

        // Subtracts the birth year from the current year, then takes one off when this year's
        // birthday has not come yet: current month index 3 and birth month index 5 give one less,
        // as does the same month with an earlier current day. A birth date in a later year gives a
        // negative value, which is raised to 0.
        Calendar currentDate = Calendar.getInstance();

        int age = currentDate.get(Calendar.YEAR) - year;
        if ( currentDate.get(Calendar.MONTH) < month ) {
                age--;
        } else if ( currentDate.get(Calendar.MONTH) == month && currentDate.get(Calendar.DAY_OF_MONTH) < day ) {
                age--;
        }
        if(age < 0)
            age = 0;
        return age;
    }

    public void showAlertDialog(final String title, final String text){
        // The save task calls this from its worker thread; the alert is shown on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The transaction is begun inside the runnable, so it also happens on the UI
                // thread; every alert is added under the same tag, dialog.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                AllertDialogFragment.newInstance(title, text).show(ft, "dialog");
            }
        });
    }

    /**
     * Starts a new RunSaveProcess; each call creates and runs a separate task.
     */
    public void showProgressDialog(String message){
        new RunSaveProcess().execute();
    }

    /**
     * Runs the save as an AsyncTask: onPreExecute shows the progress dialog on the UI thread,
     * doInBackground checks the card and writes the record, and onPostExecute dismisses the dialog
     * and sets the orientation back to sensor-driven. doInBackground always returns null, so
     * onPostExecute runs on every path, including rejections and exceptions.
     */
    class RunSaveProcess extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute and used by onProgressUpdate and onPostExecute.
         */
        private ProgressDialogFragment progressFragment;

        @Override
        protected void onPreExecute() {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            progressFragment = ProgressDialogFragment.newInstance(MainActivity.mainContext.getString(R.string.label_preparing_to_save));
            progressFragment.show(ft, "progress dialog");
            // EhrTools.holdCurrentOrientation is paired with the SCREEN_ORIENTATION_SENSOR request
            // in onPostExecute.
            EhrTools.holdCurrentOrientation(getActivity());
        }

        /**
         * Steps run in order: read the serial, require it to equal lastCardSerial in EDIT, pass
         * the card-type check, choose the card ID, then in ADD refuse a registered card and format
         * it, or in EDIT pass isValidCard; only then are the form values copied and written. Most
         * rejections show an alert through showAlertDialog, while a failed isValidCard returns
         * without one.
         */
        @Override
        protected Void doInBackground(Void... params) {
            PatientData patient = new PatientData(getActivity());

            try {
                onProgressUpdate(10, MainActivity.mainContext.getString(R.string.label_checking_information) );
                patient.mCardInfo.cardSerialNo = patient.getCardSerialNumber();

                // Rejects a card swapped after Edit: the serial must match the one getPatientInfo
                // recorded.
                if (editMode == EditMode.EDIT){
                    if (!patient.mCardInfo.cardSerialNo.contentEquals(lastCardSerial)){
                        showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_error_invalid_patient_card));
                        return null;
                    }
                }
                if (!patient.isAcos3())	{
                    showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_error_invalid_card) );
                    return null;
                }

                // A new patient gets the next card ID; in EDIT the ID comes from
                // MainActivity.detPatientCard when that object holds the same serial, and
                // otherwise from PatientData.
                if (editMode == EditMode.ADD){
                    patient.mCardInfo.cardIdNo = patient.getNextPatientCardID();
                }
                else {
                    if ( patient.mCardInfo.cardSerialNo.contentEquals(MainActivity.detPatientCard.mCardInfo.cardSerialNo) )
                        patient.mCardInfo.cardIdNo = MainActivity.detPatientCard.mCardInfo.cardIdNo;
                    else
                        patient.mCardInfo.cardIdNo = patient.getPatientCardID();
                }
                patient.mCardInfo.pin = editTextPIN.getText().toString();

                // Formatting happens only for a new patient on an unregistered card, before any
                // data is written; an edit save does not format the card.
                if (editMode == EditMode.ADD) {
                    if  ( patient.isCardRegistered(patient.mCardInfo.cardSerialNo) ) {
                        showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_information_card_already_registered));
                        return null;
                    }
                    onProgressUpdate(20, MainActivity.mainContext.getString(R.string.label_formatting_card) );
                    patient.formatCard();
                }
                else {
                    if ( !patient.isValidCard(patient.mCardInfo.cardSerialNo) )
                        return null;
                }

                onProgressUpdate(45, MainActivity.mainContext.getString(R.string.label_writing_data_to_database) );
                patient.mName.firstName = editTextFirstName.getText().toString();
                patient.mName.middleName = editTextMiddleName.getText().toString();
                patient.mName.surName = editTextLastName.getText().toString();

                patient.mParticulars.birthDate = editTextBirthDate.getText().toString();
                patient.mParticulars.gender = (int)spinnerGender.getSelectedItemId();
                patient.mParticulars.maritalStatus = (int)spinnerMaritalStatus.getSelectedItemId();
                patient.mParticulars.socialSecurityNo = editTextSocialSecNum.getText().toString();

                patient.mContactInfo.mobilePhone = editTextMobileNo.getText().toString();
                patient.mContactInfo.otherPhone = editTextOtherNo.getText().toString();
                patient.mContactInfo.email = editTextEmail.getText().toString();
                patient.mContactInfo.homePhone = editTextTelephoneNo.getText().toString();

                // pictureFile stores the folder path from savePhotoOnLocation, the form
                // loadProfilePhoto expects when the record is loaded again.
                patient.mParticulars.pictureFile = savePhotoOnLocation(patient.mCardInfo.cardIdNo);

                patient.mAddress.street = editTextStreet.getText().toString();
                patient.mAddress.city = editTextCity.getText().toString();
                patient.mAddress.state = editTextState.getText().toString();
                patient.mAddress.country = editTextCountry.getText().toString();
                patient.mAddress.zipCode = editTextZipCode.getText().toString();

                patient.mInsurance.insuranceCompany = editTextInsuranceCompany.getText().toString();
                patient.mInsurance.policyNo = editTextPolicyNum.getText().toString();

                patient.mEmergencyContact.fullName = editTextFullNameEmergency.getText().toString();
                patient.mEmergencyContact.fullAddress = editTextFullAdressEmergency.getText().toString();
                patient.mEmergencyContact.relationship = editTextRelationshipEmergency.getText().toString();
                patient.mEmergencyContact.contactNo = editTextContactNoEmergency.getText().toString();

                patient.mBasicMedicalInfo.bloodType = (int)spinnerBloodGroup.getSelectedItemId();

                onProgressUpdate(60, MainActivity.mainContext.getString(R.string.label_writing_data_to_card) );
                // Both database commits run before the card writes, so an exception during a card
                // write leaves the database already updated.
                patient.commitPatientInfoToDatabase();
                patient.commitEmergencyContactToDatabase();
                onProgressUpdate(70, MainActivity.mainContext.getString(R.string.label_writing_data_to_card) );
                patient.writePersonalInfoToCard();
                onProgressUpdate(80, MainActivity.mainContext.getString(R.string.label_writing_data_to_card) );
                patient.writeBasicMedicalInfoToCard();

                if (editMode == EditMode.ADD)
                    showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_successful_new_patient_successfully_added) );
                else
                    showAlertDialog(null, MainActivity.mainContext.getString(R.string.label_success_patient_information_successfully_updated) );

                // With the serial cleared, a new edit has to go through Edit again to record a
                // serial.
                lastCardSerial = "";
            } catch (Exception ex) {
                showAlertDialog(null, ex.getMessage());
                return null;
            } finally {
                patient.close();
            }

            // The UI reset is posted to the UI thread: inputs locked, Save off, clear and Edit on,
            // and MainActivity.detPatientCard cleared with unsetData.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    enableControls(false);
                    buttonSave.setEnabled(false);
                    buttonClearFields.setEnabled(true);
                    buttonEdit.setEnabled(true);
                    MainActivity.detPatientCard.unsetData();
                }
            });

            // Polling resumes only here, after a completed save; the early returns and the
            // exception path leave stopMainPolling as it was.
            MainActivity.stopMainPolling = false;

            // Progress values used along the way are 10, 20 (ADD only), 45, 60, 70, 80 and 100.
            onProgressUpdate(100, MainActivity.mainContext.getString(R.string.label_success_finished) );
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses the dialog shown in onPreExecute on every outcome.
            progressFragment.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        /**
         * A two-argument method of this class, called directly from doInBackground rather than the
         * varargs AsyncTask callback reached through publishProgress. It updates the dialog only
         * when the fragment exists and is added, so calls made before the dialog is attached are
         * dropped.
         */
        protected void onProgressUpdate(int value, String message) {
            if((progressFragment != null) && progressFragment.isAdded()) {
                progressFragment.incrementProgress(value, message);
            }
        }
    }
}
