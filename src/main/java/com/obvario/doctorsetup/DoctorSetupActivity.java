/*
 * A form screen for registering one doctor account or editing an existing one. Fields are filled
 * from MainActivity.LoggedDoctor or read back from a card, and they are checked by validateFields.
 * The save path is Save, then the account-count check, then validation, then the admin dialog,
 * then validateLogin, which starts RunSaveProcess. That task writes the card and the database and
 * refreshes LoggedDoctor. State is shared through the static isDoctorAuthentic flag and
 * MainActivity.stopMainPolling. Edit mode, set by getDoctorCard, records the card serial, and the
 * save task checks that serial against the card it finds later.
 */
package com.obvario.doctorsetup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.QuickContactBadge;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.database.DoctorData;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.tools.AdminDialogFragment;
import com.obvario.tools.AllertDialogFragment;
import com.obvario.tools.DatePickerDialogFragment;
import com.obvario.tools.EhrTools;
import com.obvario.tools.ProgressDialogFragment;

import java.io.File;
import java.io.FileOutputStream;

public class DoctorSetupActivity extends Activity {

	private static String TAG = "ACS_Template";

	/**
	 * Static, so it outlives any one instance. validateLogin sets it true on success, and
	 * RunSaveProcess.onPostExecute clears it. While it is true, the Save button skips validation
	 * and the admin dialog.
	 */
	public static boolean isDoctorAuthentic = false;

	/**
	 * These fields are filled by getRegisteredDoctor or getDoctorCard, cleared by clearFields,
	 * locked by enableControls, and read by RunSaveProcess when building the record.
	 */
	private EditText 
		editTextFirstName,
		editTextMiddleName,
		editTextLastName,
		editTextEmail,
		editTextMobileNo,
		editTextOfficeNo,
		editTextTelephoneNo,
		editTextCountry,
		editState,
		editTextCity,
		editTextStreet,
		editZipCode,
		editTextBirthDate,
		editTextSocialSecNum,
		editTextSpecialization,
		editTextPIN,
		editTextReEnterPin,
		editTextLoginName,
		editTextPassword;
		
	private Spinner 
		spinnerGender,
		spinnerMaritalStatus;
	
	private Button
		buttonSave,
		buttonClearFields,
		buttonAuthenticate,
		buttonEdit;
	
	private TextView textViewFragmentTitle;
	
	private QuickContactBadge quickContactBadgePhoto;
	/**
	 * This request code is passed to startActivityForResult for the camera and matched again in
	 * onActivityResult.
	 */
	private static final int PICTURE_RESULT = 0;
	
	/**
	 * Set when a camera picture has been written to the temp JPEG. It is kept in the saved state
	 * so refreshPicture can redraw the photo after recreation.
	 */
	private boolean pictureTakenFlag = false;
	/**
	 * Set true by getRegisteredDoctor and at the end of a successful save.
	 */
	private boolean creatDoctorSuccess = false;
	/**
	 * Set by getDoctorCard when the card has a non-empty PIN, and cleared by clearFields. In edit
	 * mode the save skips the account-count limit and the card format, and the card serial must
	 * match editCardSerial.
	 */
	private boolean editMode = false;
	/**
	 * Holds the serial of the card loaded for editing. RunSaveProcess rejects a save if the card
	 * present then has a different serial.
	 */
	private String editCardSerial = "";

	/**
	 * These defaults apply only on a first launch. Save, Edit and Clear then start disabled and
	 * Clear has empty text, until the no-registered-doctor branch of onCreate sets "New" and
	 * enables Clear.
	 */
	private boolean buttonSaveState = false;
	private boolean buttonEditState = false;
	private boolean buttonClearState = false;
	private String buttonClearText = "";
	/**
	 * Mirrors the last argument given to enableControls, which writes it, so onSaveInstanceState
	 * can restore the locked or unlocked form.
	 */
	private boolean editBoxState = false;
	
	private View mActionBarView;
	/**
	 * Kept in a field so validateLogin can dismiss the dialog after a successful check.
	 */
	DialogFragment adminFragment;

	/**
	 * Saves the form. A new registration is refused up front when the account count is at its
	 * maximum. Otherwise the form is validated and the admin dialog opens, and the dialog's
	 * success starts the save task.
	 */
	private View.OnClickListener buttonSaveListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!editMode) {
				// A short-lived DoctorData is used for the count query only. It is closed before
				// the early return, so no path leaves it open.
				DoctorData pDoctor = new DoctorData(DoctorSetupActivity.this);
				boolean isMaximum = pDoctor.isDoctorCountMaximum();
				pDoctor.close();
				if (isMaximum) {
					showAlertDialog(null,
							getString(R.string.label_only_one_doctor_account_can_be_created_for_this_demo));
					return;
				}
			}

			// validateLogin sets this flag and starts the save itself, and onPostExecute resets
			// it, so it is usually false here. When it is true, validation and the dialog are
			// bypassed.
			if (isDoctorAuthentic)
				(new RunSaveProcess()).execute();
			else {
				if (validateFields())
					showAdminDialog();
			}
		}
	};

	/**
	 * Same validate-then-admin path as Save but without the count check. onCreate sets this button
	 * to GONE in every branch.
	 */
	private View.OnClickListener buttonAuthenticateListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (validateFields())
				showAdminDialog();
		}
	};

	/**
	 * Resets the form for a new registration. clearFields also drops editMode, so the next save
	 * again applies the count limit and formats the card.
	 */
	private View.OnClickListener buttonClearFieldsListener = new View.OnClickListener() {
		public void onClick(View v) {
			clearFields();
			
			enableControls(true);
			spinnerGender.setClickable(true);
			spinnerGender.setEnabled(true);
			buttonSave.setEnabled(true);
			textViewFragmentTitle.setText(getString(R.string.label_register_new_doctor));
			// Clear disables itself until something else re-enables it, such as getDoctorCard or
			// restored state.
			buttonClearFields.setEnabled(false);
		}
	};

	/**
	 * Save is disabled first. getDoctorCard re-enables it only when a doctor card with a non-empty
	 * PIN is read.
	 */
	private View.OnClickListener buttonEditListener = new View.OnClickListener() {
		public void onClick(View v) {
			buttonSave.setEnabled(false);
			getDoctorCard();
		}
	};
	
	/**
	 * Birth date is only chosen through the picker, and never in edit mode, where it is treated as
	 * fixed.
	 */
	private View.OnClickListener editTextBirthDateClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!editMode) {
				showDatePickerDialog();
				editTextBirthDate.setError(null);
			}
		}
	};
	
	/**
	 * The camera reply comes back to onActivityResult under PICTURE_RESULT.
	 */
	private View.OnClickListener patientPhotoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraIntent, PICTURE_RESULT);
			Log.d(TAG, "cameraIntent()");
		}
	};
	
	/**
	 * monthOfYear is zero-based, so it is shifted by one. For example, year 1980, monthOfYear 0
	 * and day 5 give "1/5/1980", in M/D/YYYY form with no zero padding.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			editTextBirthDate.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year + "");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme comes from the launching intent's extras. It is applied before super.onCreate
		// and setContentView so the layout inflates with it.
		Bundle savedExtras = getIntent().getExtras();
	    int theme= savedExtras.getInt("theme");
	    setTheme(theme);
	    
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.doctorsetup_layout);
		initializeControls();
		
		// When keys are missing, the defaults here differ from the field defaults: Clear is
		// enabled with "New", and the edit boxes are unlocked.
		if (savedInstanceState != null) {
			pictureTakenFlag = savedInstanceState.getBoolean("isPictureTaken", false);
			buttonSaveState = savedInstanceState.getBoolean("isButtonSaveState", false);
			buttonEditState = savedInstanceState.getBoolean("isButtonEditState", false);
			buttonClearState = savedInstanceState.getBoolean("isButtonClearState", true);
			buttonClearText = savedInstanceState.getString("buttonClearText", "New");
			editBoxState = savedInstanceState.getBoolean("editBoxState", true);
		}
		// Restored states are applied after initializeControls because they need the view
		// references. The branches below can still override them.
		buttonSave.setEnabled(buttonSaveState);
		buttonEdit.setEnabled(buttonEditState);
		buttonClearFields.setEnabled(buttonClearState);
		buttonClearFields.setText(buttonClearText);
		enableControls(editBoxState);
		
		// Main polling stays stopped while this screen is open. The home button and the back key
		// turn it on again.
		MainActivity.stopMainPolling = true;
		
		ActionBar aB = getActionBar();
		mActionBarView = getLayoutInflater().inflate(R.layout.action_bar_custom, null);
		aB.setCustomView(mActionBarView);
		aB.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		aB.setDisplayHomeAsUpEnabled(true);
    	aB.setDisplayShowHomeEnabled(true);
		
		textViewFragmentTitle.setText(getString(R.string.label_register_new_doctor));
		buttonAuthenticate.setVisibility(Button.GONE);
		
		// There are three cases. On a fresh launch with no doctor, the form is locked and only New
		// works. On recreation with no doctor, only Edit is hidden and restored states stand. With
		// a registered doctor, the photo is redrawn, buttons are set by card id, and the form is
		// filled on a fresh launch only.
		if ((savedInstanceState == null) && (MainActivity.LoggedDoctor.mName.firstName.contains("No Registered"))) {
			buttonClearFields.setText("New");
			buttonClearFields.setEnabled(true);
			buttonEdit.setVisibility(Button.GONE);
			Toast.makeText(this, getString(R.string.label_register_doctor_account), Toast.LENGTH_SHORT).show();
			enableControls(false);
		} else if (MainActivity.LoggedDoctor.mName.firstName.contains("No Registered")) {
			buttonEdit.setVisibility(Button.GONE);
		} else {
			refreshPicture();
			
			// For this one fixed card id, every action button is hidden, so that account cannot be
			// changed from this screen.
			if (MainActivity.LoggedDoctor.mCardInfo.cardIdNo.contentEquals("D-10000000000")) {
				//Hide all controls
				buttonClearFields.setVisibility(Button.INVISIBLE);
				buttonEdit.setVisibility(Button.INVISIBLE);
				buttonAuthenticate.setVisibility(Button.INVISIBLE);
				buttonSave.setVisibility(Button.INVISIBLE);
				
				// The later GONE call replaces INVISIBLE, so the Authenticate button takes no
				// layout space.
				buttonAuthenticate.setVisibility(Button.GONE);
			} else {
				buttonClearFields.setVisibility(Button.INVISIBLE);
				buttonAuthenticate.setVisibility(Button.GONE);
				buttonEdit.setVisibility(Button.VISIBLE);
			}
		
			// The form is loaded only on a fresh start, so a recreated screen is not overwritten
			// from LoggedDoctor.
			if (savedInstanceState == null) {
				getRegisteredDoctor();
			}
		}
	}
	
	/**
	 * Button states are read from the views themselves, but the edit-box lock comes from
	 * editBoxState, because enableControls touches many views.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		
		outState.putBoolean("isPictureTaken",pictureTakenFlag);
		outState.putBoolean("isButtonSaveState", buttonSave.isEnabled());
		outState.putBoolean("isButtonEditState", buttonEdit.isEnabled());
		outState.putBoolean("isButtonClearState", buttonClearFields.isEnabled());
		outState.putString("buttonClearText", buttonClearFields.getText().toString());
		outState.putBoolean("editBoxState", editBoxState);
	}

    /**
     * Home turns polling back on and returns to MainActivity. CLEAR_TOP with SINGLE_TOP removes
     * activities above an existing MainActivity and reuses that instance instead of creating a new
     * one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            MainActivity.stopMainPolling = false;
            Intent intent = new Intent(DoctorSetupActivity.this, MainActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
	    	break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Main polling is turned back on before the default back handling closes this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (!creatDoctorSuccess);
			
			MainActivity.stopMainPolling = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * All view lookups and listeners are wired here, and this must run before any method touches a
	 * field. The three phone fields get formatting watchers, so their text is formatted as it is
	 * typed.
	 */
	private void initializeControls() {
		buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(buttonSaveListener);

		buttonClearFields = (Button) findViewById(R.id.buttonClearFields);
		buttonClearFields.setOnClickListener(buttonClearFieldsListener);
		
		buttonAuthenticate = (Button) findViewById(R.id.buttonAuthenticate);
		buttonAuthenticate.setOnClickListener(buttonAuthenticateListener);

		buttonEdit = (Button) findViewById(R.id.buttonEdit);
		buttonEdit.setOnClickListener(buttonEditListener);
		
		textViewFragmentTitle = (TextView) findViewById(R.id.textViewFragmentTitle);
		
		quickContactBadgePhoto = (QuickContactBadge) findViewById(R.id.quickContactBadgePhoto);
		quickContactBadgePhoto.setOnClickListener(patientPhotoClickListener);
		
		editTextFirstName = (EditText) findViewById(R.id.editTextFirstName);
		editTextMiddleName = (EditText) findViewById(R.id.editTextMiddleName);
		editTextLastName = (EditText) findViewById(R.id.editTextLastName);
		editTextBirthDate = (EditText) findViewById(R.id.editTextBirthDate);
		editTextBirthDate.setOnClickListener(editTextBirthDateClickListener);
		
		
		spinnerGender = (Spinner) findViewById(R.id.spinnerGender);
		spinnerMaritalStatus = (Spinner) findViewById(R.id.spinnerMaritalStatus);

		editTextSocialSecNum = (EditText) findViewById(R.id.editTextSocialSecNum);
		editTextMobileNo = (EditText) findViewById(R.id.editTextMobileNo);
		editTextMobileNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		editTextTelephoneNo = (EditText) findViewById(R.id.editTextTelephoneNo);
		editTextTelephoneNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		editTextOfficeNo = (EditText) findViewById(R.id.editTextOfficeNo);
		editTextOfficeNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextStreet = (EditText) findViewById(R.id.editTextStreet);
		editTextCity = (EditText) findViewById(R.id.editTextCity);
		editTextCountry = (EditText) findViewById(R.id.editTextCountry);
		editState = (EditText) findViewById(R.id.editState);
		editZipCode = (EditText) findViewById(R.id.editZipCode);
		editTextSpecialization = (EditText) findViewById(R.id.editTextSpecialization);
		
		editTextPIN = (EditText) findViewById(R.id.editTextPIN);
		editTextReEnterPin = (EditText) findViewById(R.id.editTextReEnterPin);
		editTextLoginName = (EditText) findViewById(R.id.editTextLoginName);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		
		editTextFirstName.requestFocus();
	}
	
	/**
	 * Writes the camera bitmap as a quality-100 JPEG to one fixed temp path, replacing any earlier
	 * capture. Directory and write failures are only logged. savePhotoOnLocation later moves this
	 * file.
	 */
	private void saveBitmapToTemp(Bitmap bm) {
		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/ACS_EhrDemo");
		if (!dir.exists()) {
			Log.d(TAG, "File not exist.");

			if (!dir.mkdirs()) {
				Log.d(TAG, "Error creating: path");
			}
		}

		try {
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/ACS_EhrDemo/tempImage.jpg");
			FileOutputStream out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * OK takes the small bitmap the camera puts under "data", shows it, and writes it to the temp
	 * file. Cancel clears the flag and restores the placeholder. Any other result changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICTURE_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				Bitmap pic = (Bitmap) (data.getExtras().get("data"));
				if (pic != null) {
					quickContactBadgePhoto.setImageBitmap(pic);
					quickContactBadgePhoto.invalidate();
					saveBitmapToTemp(pic);
					pictureTakenFlag = true;
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				pictureTakenFlag = false;
				quickContactBadgePhoto.setImageResource(R.drawable.picture_profile);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Redraws from the temp file only when a capture happened. This is used after recreation,
	 * since the badge image itself is not kept.
	 */
	private void refreshPicture() {
		if (pictureTakenFlag) {
			String filePath = Environment.getExternalStorageDirectory()
					+ "/ACS_EhrDemo/tempImage.jpg";
			Bitmap bitMapImage = BitmapFactory.decodeFile(filePath);
			quickContactBadgePhoto.setImageBitmap(bitMapImage);
			quickContactBadgePhoto.invalidate();
		}
	}
	
	/**
	 * The tag lookup stops a second picker from opening on a repeated tap. The current text is
	 * passed to the picker factory together with the listener.
	 */
	public void showDatePickerDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DialogFragment newFragment = DatePickerDialogFragment.newInstance(
				mDateSetListener, editTextBirthDate.getText().toString());
		if (getFragmentManager().findFragmentByTag("dateDialog") == null)
			newFragment.show(ft, "dateDialog");
	}
		
	/**
	 * Clears values, error marks and the photo, and leaves edit mode. Spinners go back to position
	 * 0.
	 */
	private void clearFields() {
		editTextFirstName.setText("");
		editTextMiddleName.setText("");
		editTextLastName.setText("");
		editTextEmail.setText("");
		editTextMobileNo.setText("");
		editTextOfficeNo.setText("");
		editTextTelephoneNo.setText("");
		editTextCity.setText("");
		editTextCountry.setText("");
		editState.setText("");
		editTextStreet.setText("");
		editZipCode.setText("");
		editTextBirthDate.setText("");
		spinnerGender.setSelection(0);
		spinnerMaritalStatus.setSelection(0);
		editTextSocialSecNum.setText("");
		editTextSpecialization.setText("");
		editTextPIN.setText("");
		editTextReEnterPin.setText("");
		editTextLoginName.setText("");
		editTextPassword.setText("");
		quickContactBadgePhoto.setImageResource(R.drawable.picture_profile);
	
		editTextFirstName.setError(null);
		editTextMiddleName.setError(null);
		editTextLastName.setError(null);
		editTextEmail.setError(null);
		editTextMobileNo.setError(null);
		editTextOfficeNo.setError(null);
		editTextTelephoneNo.setError(null);
		editTextCity.setError(null);
		editTextCountry.setError(null);
		editState.setError(null);
		editTextStreet.setError(null);
		editZipCode.setError(null);
		editTextBirthDate.setError(null);
		editTextSocialSecNum.setError(null);
		editTextSpecialization.setError(null);
		editTextPIN.setError(null);
		editTextReEnterPin.setError(null);
		editTextLoginName.setError(null);
		editTextPassword.setError(null);
		
		// Dropping editMode here makes the next save a new registration.
		editMode = false;
	}

	/**
	 * Checks required fields in screen order. Each empty one gets an error mark and is counted,
	 * and the first one gets focus. Middle name is optional. For example, if first name and city
	 * are empty, the count is 2, focus goes to first name, a toast shows and false is returned. If
	 * nothing is empty, the birth date is parsed as well.
	 */
	private boolean validateFields() {
		boolean isValid = false;
		int err_ctr = 0;
		boolean isSetFocus = false;
		String minLengthMessage = getString(R.string.label_error_message_minimum_pin_length);
		String pinMismatch = getString(R.string.label_error_pins_do_not_match);
		
		if (checkEmptyField(editTextFirstName)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextFirstName.requestFocus();
			}
		}

		if (checkEmptyField(editTextLastName)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextLastName.requestFocus();
			}
		}
		if (checkEmptyField(editTextSocialSecNum)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextSocialSecNum.requestFocus();
			}
		}
		
		if (checkEmptyField(editTextMobileNo)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextMobileNo.requestFocus();
			}
		}

		if (checkEmptyField(editTextOfficeNo)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextOfficeNo.requestFocus();
			}
		}
		
		if (checkEmptyField(editTextTelephoneNo)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextTelephoneNo.requestFocus();
			}
		}
		if (checkEmptyField(editTextEmail)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextEmail.requestFocus();
			}
		}
		
		if (checkEmptyField(editTextStreet)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextStreet.requestFocus();
			}
		}
		
		if (checkEmptyField(editTextCity)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextCity.requestFocus();
			}
		}
		
		if (checkEmptyField(editState)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editState.requestFocus();
			}
		}
		
		if (checkEmptyField(editTextCountry)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextCountry.requestFocus();
			}
		}
		
		if (checkEmptyField(editZipCode)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editZipCode.requestFocus();
			}
		}
		
		if (checkEmptyField(editTextSpecialization)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextSpecialization.requestFocus();
			}
		}
		
		if (checkEmptyField(editTextPIN)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextPIN.requestFocus();
			}
		} else if (editTextPIN.getText().toString().length() < 8) {
			editTextPIN.setError(minLengthMessage);
			return isValid;
		}
		
		if (checkEmptyField(editTextReEnterPin)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextReEnterPin.requestFocus();
			}
		} else {
			if (editTextReEnterPin.getText().toString().length() < 8) {
				editTextReEnterPin.setError(minLengthMessage);
				return isValid;
			}
			// Both PINs must match exactly, including case, after each has passed the 8-character
			// minimum.
			if (!editTextPIN.getText().toString().contentEquals(editTextReEnterPin.getText().toString())) {
				editTextReEnterPin.setError(pinMismatch);
				return isValid;
			}
		}
			
		if (checkEmptyField(editTextLoginName)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextLoginName.requestFocus();
			}
		}
		
		if (checkEmptyField(editTextPassword)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextPassword.requestFocus();
			}
		}
		
		if (checkEmptyField(editTextBirthDate)) {
			err_ctr++;
			if (!isSetFocus) {
				editTextBirthDate.requestFocus();
			}
		}
		
		// isValid becomes true only when no field is empty and checkBirthDate reports no error.
		if (err_ctr > 0) {
			Toast.makeText(this, getString(R.string.label_error_please_fill_up_required_fields), Toast.LENGTH_SHORT).show();
		} else {
			if (!checkBirthDate())
				isValid = true;
		}
		return isValid;
	}
	
	/**
	 * Returns true when there is an error. EhrTools.checkBirthDate yields null for acceptable text
	 * and otherwise a message, which is shown in an alert while the field is marked.
	 */
	private boolean checkBirthDate() {
		String errorString = EhrTools.checkBirthDate(editTextBirthDate.getText().toString());
		String invalidBirthDateMessage = getString(R.string.label_error_invalid_birth_date);
		boolean hasError = false;
		
		if(errorString != null) {
			showAlertDialog(null, errorString);
			editTextBirthDate.setError(invalidBirthDateMessage);
			editTextBirthDate.requestFocus();
			hasError = true;
		}
		return hasError;
	}

	/**
	 * Text is trimmed first, so a field holding only spaces counts as empty.
	 */
	private boolean checkEmptyField(EditText editText) {
		if (editText.getText().toString().trim().equals("")) {
			editText.setError(getString(R.string.label_error_this_field_cannot_be_empty));
			return true;
		}
		return false;
	}
	
	/**
	 * Moves the temp JPEG to profilePic.jpg in a folder named after the card id, and returns that
	 * folder path rather than the file path. loadProfilePhoto appends the file name when reading
	 * it back.
	 */
	private String savePhotoOnLocation(String doctorID) {
		String saveLocation = "";
		File fileSourcePath;
		File fileDestDirectory;
		File fileDestPath;
		boolean success = false;
		
		saveLocation = Environment.getExternalStorageDirectory()
				+ "/ACS_EhrDemo/" + doctorID;
		fileSourcePath = new File(Environment.getExternalStorageDirectory()
				+ "/ACS_EhrDemo/tempImage.jpg");
		fileDestDirectory = new File(saveLocation);
		
		if (!fileDestDirectory.exists()) {
			success = fileDestDirectory.mkdirs();
			if (!success) {
				Log.e(TAG, "Error creating: " + saveLocation);
			}
		}
		
		fileDestPath = new File(saveLocation + "/profilePic.jpg");
		fileSourcePath.renameTo(fileDestPath);
		return saveLocation;
	}
	
	/**
	 * path is the folder stored as pictureFile. If the file cannot be decoded, decodeFile yields
	 * null and the badge shows no image.
	 */
	private void loadProfilePhoto(String path) {
		String filePath = path + "/profilePic.jpg";
		Bitmap bitMapImage = BitmapFactory.decodeFile(filePath);
		quickContactBadgePhoto.setImageBitmap(bitMapImage);
		quickContactBadgePhoto.invalidate();
	}
	
	/**
	 * Fills the form from the static LoggedDoctor. The PIN and password fields are not filled. A
	 * non-empty PIN marks the account as registered, which locks the form and sets Clear's label.
	 */
	private void getRegisteredDoctor() {
		DoctorData pDoctor = MainActivity.LoggedDoctor;
		
		editTextFirstName.setText(pDoctor.mName.firstName);
		editTextMiddleName.setText(pDoctor.mName.middleName);
		editTextLastName.setText(pDoctor.mName.surName);
		editTextEmail.setText(pDoctor.mContactInfo.email);
		editTextMobileNo.setText(pDoctor.mContactInfo.mobilePhone);	
		editTextOfficeNo.setText(pDoctor.mContactInfo.officePhone);	
		editTextTelephoneNo.setText(pDoctor.mContactInfo.otherPhone);
		editTextCity.setText(pDoctor.mAddress.city);
		editTextCountry.setText(pDoctor.mAddress.country);
		editState.setText(pDoctor.mAddress.state);
		editTextStreet.setText(pDoctor.mAddress.street);
		editZipCode.setText(pDoctor.mAddress.zipCode);
		editTextBirthDate.setText(pDoctor.mParticulars.birthDate);
		spinnerGender.setSelection(pDoctor.mParticulars.gender);
		spinnerMaritalStatus.setSelection(pDoctor.mParticulars.maritalStatus);
		loadProfilePhoto(pDoctor.mParticulars.pictureFile);
		editTextSocialSecNum.setText(pDoctor.mParticulars.socialSecurityNo);
		editTextSpecialization.setText(pDoctor.mQualification.specialization);
		editTextLoginName.setText(pDoctor.mHostLogIn.loginName);
		
		if (!pDoctor.mCardInfo.pin.contentEquals("")) {
			textViewFragmentTitle.setText(getString(R.string.label_registered_doctor));
			buttonClearFields.setText(getString(R.string.common_button_clear));
			enableControls(false);
		}
		creatDoctorSuccess = true;
		buttonEdit.setEnabled(true);
	}
	
	/**
	 * Reads the card in the reader and loads its record. The serial must be set before
	 * updateDoctorInfoFromDatabase. Cards that are not doctor cards are refused. Every exit closes
	 * pDoctor, including the exception path, which shows EhrTools.getErrorMessage as a toast.
	 */
	private void getDoctorCard() {
		DoctorData pDoctor = new DoctorData(this);
		try {
			pDoctor.mCardInfo.cardSerialNo = pDoctor.getCardSerialNumber();
			pDoctor.updateDoctorInfoFromDatabase();
			if (!pDoctor.isDoctorCard()) {
				showAlertDialog(null, getString(R.string.label_error_invalid_doctor_card));
				pDoctor.close();
				return;
			}

			editCardSerial = pDoctor.mCardInfo.cardSerialNo;
			// Only the first PIN field is filled, so the user must type the PIN again into the
			// re-entry field before validateFields passes.
			editTextPIN.setText(pDoctor.mCardInfo.pin);
			editTextFirstName.setText(pDoctor.mName.firstName);
			editTextMiddleName.setText(pDoctor.mName.middleName);
			editTextLastName.setText(pDoctor.mName.surName);
			editTextEmail.setText(pDoctor.mContactInfo.email);
			editTextMobileNo.setText(pDoctor.mContactInfo.mobilePhone);	
			editTextOfficeNo.setText(pDoctor.mContactInfo.officePhone);	
			editTextTelephoneNo.setText(pDoctor.mContactInfo.otherPhone);
			editTextCity.setText(pDoctor.mAddress.city);
			editTextCountry.setText(pDoctor.mAddress.country);
			editState.setText(pDoctor.mAddress.state);
			editTextStreet.setText(pDoctor.mAddress.street);
			editZipCode.setText(pDoctor.mAddress.zipCode);
			editTextBirthDate.setText(pDoctor.mParticulars.birthDate);
			spinnerGender.setSelection(pDoctor.mParticulars.gender);
			spinnerMaritalStatus.setSelection(pDoctor.mParticulars.maritalStatus);
			loadProfilePhoto(pDoctor.mParticulars.pictureFile);
			editTextSocialSecNum.setText(pDoctor.mParticulars.socialSecurityNo);
			editTextSpecialization.setText(pDoctor.mQualification.specialization);
			editTextLoginName.setText(pDoctor.mHostLogIn.loginName);
			disableNonEditableFields();
		} catch (Exception ex) {
			Toast.makeText(this, EhrTools.getErrorMessage(ex.getMessage()),
					Toast.LENGTH_SHORT).show();
			pDoctor.close();
			return;
		}

		// A non-empty PIN turns on edit mode and unlocks the form. That is what makes the next
		// save an update bound to editCardSerial.
		if (!pDoctor.mCardInfo.pin.contentEquals("")) {
			textViewFragmentTitle.setText(getString(R.string.label_edit_doctor_account));
			enableControls(true);
			buttonSave.setEnabled(true);
			editMode = true;
		}
		// When the account limit is reached, Clear is hidden, so no new registration can be
		// started from here.
		if (pDoctor.isDoctorCountMaximum()) {
			buttonClearFields.setVisibility(Button.INVISIBLE);
			buttonClearFields.setText(R.string.common_button_clear);
		} else {
			buttonClearFields.setText(R.string.common_button_new);
		}
		pDoctor.close();
	}
	
	/**
	 * Locks or unlocks every input and the photo badge, so the camera cannot be opened while
	 * locked. It records the state in editBoxState for onSaveInstanceState.
	 */
	private void enableControls(boolean state) {
		editBoxState = state;
		
		quickContactBadgePhoto.setFocusable(state);
		quickContactBadgePhoto.setClickable(state);
		editTextFirstName.setEnabled(state);
		editTextMiddleName.setEnabled(state);
		editTextLastName.setEnabled(state);
		
		editTextEmail.setEnabled(state);
		editTextMobileNo.setEnabled(state);
		editTextOfficeNo.setEnabled(state);
		editTextTelephoneNo.setEnabled(state);
		
		editTextCity.setEnabled(state);
		editTextCountry.setEnabled(state);
		editState.setEnabled(state);
		editTextStreet.setEnabled(state);
		editZipCode.setEnabled(state);
		
		editTextBirthDate.setFocusable(state);
		editTextBirthDate.setClickable(state);
		editTextBirthDate.setEnabled(state);
		spinnerGender.setFocusable(state);
		spinnerGender.setEnabled(state);
		spinnerGender.setClickable(state);
		spinnerMaritalStatus.setFocusable(state);
		spinnerMaritalStatus.setClickable(state);
		spinnerMaritalStatus.setEnabled(state);
		editTextSocialSecNum.setEnabled(state);
	
		editTextSpecialization.setEnabled(state);
		editTextPIN.setEnabled(state);
		editTextReEnterPin.setEnabled(state);
		editTextLoginName.setEnabled(state);
		editTextPassword.setEnabled(state);
	}
	
	/**
	 * Used in edit mode to lock birth date and gender.
	 */
	private void disableNonEditableFields() {
		editTextBirthDate.setFocusable(false);
		editTextBirthDate.setClickable(false);
		editTextBirthDate.setEnabled(false);
		spinnerGender.setEnabled(false);
	}
	
	/**
	 * Refreshes the static LoggedDoctor after a save, so MainActivity and a later visit here see
	 * the new data.
	 */
	private void updateLoggedDoctor() {
		MainActivity.LoggedDoctor.updateDoctorInfoFromDatabase();
	}
	
	public void showAlertDialog(final String title, final String text) {
		// The save task calls this from its worker thread; the alert is shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Releases the orientation lock that RunSaveProcess took with
				// EhrTools.holdCurrentOrientation.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				AllertDialogFragment.newInstance(title,text).show(ft, "dialog");
			}
		});
	}
	
	/**
	 * The dialog's button calls adminAuthenticateListener, which runs validateLogin. The fragment
	 * is kept for dismissal.
	 */
	public void showAdminDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		adminFragment = AdminDialogFragment.newInstance(adminAuthenticateListener, "ACS EHR Doctor Demo");
		adminFragment.show(ft, "AdminDialog");
	}
	
	private View.OnClickListener adminAuthenticateListener = new View.OnClickListener() {
		public void onClick(View v) {
			validateLogin();
		}
	};
	
	/**
	 * Reads the admin dialog's static text fields and compares them with fixed values. Any failure
	 * leaves the dialog open and the flag false. Success locks the form, sets the flag, closes the
	 * dialog and starts the save.
	 */
	private void validateLogin() {
		String user = AdminDialogFragment.editTextUserName.getText().toString();
		String password = AdminDialogFragment.editTextPassword.getText().toString();

		if (user.contentEquals("")) {
			AdminDialogFragment.editTextUserName.setError(getString(R.string.label_error_input_user_name));
			isDoctorAuthentic = false;
		} else if (password.contentEquals("")) {
			AdminDialogFragment.editTextPassword.setError(getString(R.string.label_error_input_password));
			isDoctorAuthentic = false;
		} else if (!user.contentEquals("admin")) {
			showAlertDialog(null, getString(R.string.label_error_invalid_username_password));
			isDoctorAuthentic = false;
		} else if (!password.contentEquals("system")) {
			showAlertDialog(null, getString(R.string.label_error_invalid_username_password));
			isDoctorAuthentic = false;
		} else {
			Toast.makeText(this, getString(R.string.label_administrator_verified), Toast.LENGTH_SHORT).show();
			enableControls(false);
			isDoctorAuthentic = true;
			adminFragment.dismiss();
			(new RunSaveProcess()).execute();
		}
	}
	
	/**
	 * Locks every input but leaves Save enabled.
	 */
	public void setFieldsForSave() {
		enableControls(false);
		buttonSave.setEnabled(true);
	}
	
	
	/**
	 * Runs the save off the UI thread. onPreExecute shows progress and pins orientation,
	 * doInBackground performs the checks and writes, and onPostExecute dismisses progress and
	 * releases orientation. Every failure shows an alert and returns null, so onPostExecute always
	 * does its cleanup.
	 */
	public class RunSaveProcess extends AsyncTask<Void, Void, Void> {
		private ProgressDialogFragment progressFragment;
		
		@Override
		protected void onPreExecute() {
			//Show progress dialog
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			progressFragment = ProgressDialogFragment.newInstance(getString(R.string.label_preparing_to_save)); 
			progressFragment.show(ft, "progress dialog");
				
			EhrTools.holdCurrentOrientation(DoctorSetupActivity.this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Steps run in this order: account limit for new records, card type, serial, serial
			// match in edit mode, card id choice, PIN, duplicate check and format for new records,
			// copying the fields, writing the card, then committing to the database. The finally
			// block closes pDoctor on every return inside try.
			DoctorData pDoctor = new DoctorData(DoctorSetupActivity.this);
			try {
				
				onProgressUpdate(10, getString(R.string.label_checking_information));
				if (!editMode && pDoctor.isDoctorCountMaximum()){
					showAlertDialog(null,
							getString(R.string.label_only_one_doctor_account_can_be_created_for_this_demo));
					return null; 
				}

				if (!pDoctor.isAcos3()) {
					showAlertDialog(null, getString(R.string.label_error_invalid_card));
					return null;
				}

				pDoctor.mCardInfo.cardSerialNo = pDoctor.getCardSerialNumber();
				
				if (editMode && 
					(!editCardSerial.contentEquals(pDoctor.mCardInfo.cardSerialNo))){
					showAlertDialog(null, getString(R.string.label_error_invalid_doctor_card));
					return null;
				}

				// The logged doctor's own card keeps its id. Any other card gets the next id from
				// getNextDoctorCardID, and that id also names the photo folder.
				if (pDoctor.mCardInfo.cardSerialNo.contentEquals(MainActivity.LoggedDoctor.mCardInfo.cardSerialNo)){
					pDoctor.mCardInfo.cardIdNo = MainActivity.LoggedDoctor.mCardInfo.cardIdNo;
				} else {
					pDoctor.mCardInfo.cardIdNo = pDoctor.getNextDoctorCardID();
				}
					
				pDoctor.mCardInfo.pin = editTextPIN.getText().toString();

				// A new registration refuses a card that is already registered before formatting.
				// Edit mode never formats, so the card keeps its contents until writeToCard.
				if (!editMode) {
					if (pDoctor.isCardRegistered(pDoctor.mCardInfo.cardSerialNo)) {
						showAlertDialog(null,
							getString(R.string.label_information_card_already_registered));
						return null;
					}
					onProgressUpdate(20, getString(R.string.label_formatting_card));
					pDoctor.formatCard();
				}

				onProgressUpdate(30, getString(R.string.label_processing_data));
				pDoctor.mName.firstName   = editTextFirstName.getText().toString(); 
				pDoctor.mName.middleName  = editTextMiddleName.getText().toString();
				pDoctor.mName.surName     = editTextLastName.getText().toString();

				onProgressUpdate(40, getString(R.string.label_processing_data));
				pDoctor.mContactInfo.email       = editTextEmail.getText().toString();
				pDoctor.mContactInfo.mobilePhone = editTextMobileNo.getText().toString();
				pDoctor.mContactInfo.officePhone = editTextOfficeNo.getText().toString();
				pDoctor.mContactInfo.otherPhone  = editTextTelephoneNo.getText().toString();

				onProgressUpdate(50, getString(R.string.label_processing_data));
				pDoctor.mAddress.city      = editTextCity.getText().toString();
				pDoctor.mAddress.country   = editTextCountry.getText().toString();
				pDoctor.mAddress.state     = editState.getText().toString();
				pDoctor.mAddress.street    = editTextStreet.getText().toString();
				pDoctor.mAddress.zipCode   = editZipCode.getText().toString();

				onProgressUpdate(60, getString(R.string.label_processing_data));
				pDoctor.mParticulars.birthDate     = editTextBirthDate.getText().toString();
				// For an ArrayAdapter the item id equals the position, which matches how the load
				// methods restore it with setSelection.
				pDoctor.mParticulars.gender        = (int)spinnerGender.getSelectedItemId();
				pDoctor.mParticulars.maritalStatus = (int)spinnerMaritalStatus.getSelectedItemId();
				// The photo is moved here, before the card and database writes.
				pDoctor.mParticulars.pictureFile   = savePhotoOnLocation(pDoctor.mCardInfo.cardIdNo);

				onProgressUpdate(70, getString(R.string.label_processing_data));
				pDoctor.mParticulars.socialSecurityNo  = editTextSocialSecNum.getText().toString();
				pDoctor.mQualification.specialization = editTextSpecialization.getText().toString();
				pDoctor.mHostLogIn.loginName          = editTextLoginName.getText().toString();
				pDoctor.mHostLogIn.password           = editTextPassword.getText().toString();

				// The card is written before the database, so a commit failure leaves the card
				// already holding the new data.
				onProgressUpdate(80, getString(R.string.label_writing_data_to_card));
				pDoctor.writeToCard();

				onProgressUpdate(85, getString(R.string.label_writing_data_to_database));
				pDoctor.commitDoctorInfoToDatabase();
			} catch (Exception e) {
				showAlertDialog(null, e.getMessage());
				return null;
			} finally {
				pDoctor.close();
			}
			// The views are touched only inside runOnUiThread, after pDoctor is closed.
			onProgressUpdate(90, getString(R.string.label_writing_data_to_database));
			runOnUiThread(new Runnable(){
				   public void run() {
					   enableControls(false);
				       buttonSave.setEnabled(false);
				       updateLoggedDoctor();  
				   }
			});
			if (editMode) {
				showAlertDialog(null, getString(R.string.label_doctor_account_successfully_updated));
			} else {
				showAlertDialog(null, getString(R.string.label_doctor_registration_successful));
			}
			onProgressUpdate(100, getString(R.string.label_success_finished));
			creatDoctorSuccess = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The admin approval is used up by this save, failed or not. The next save has to go
			// through the admin dialog again.
			isDoctorAuthentic = false;
			progressFragment.dismiss();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		/**
		 * An overload taking a percentage and a status text. It is called directly from
		 * doInBackground and updates the bar only while the progress fragment is attached.
		 */
		protected void onProgressUpdate(int value, String status) {
			if(progressFragment != null && progressFragment.isAdded())
				progressFragment.incrementProgress(value, status);
		}
	}
}
