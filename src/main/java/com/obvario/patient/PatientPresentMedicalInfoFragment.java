/*
 * Shows, creates and edits the present medical record of the patient whose card is detected, using
 * the static MainActivity.detPatientCard, MainActivity.LoggedDoctor and the
 * MainActivity.stopMainPolling flag shared with the rest of the app. After the view is inflated,
 * onActivityCreated finds the controls in the activity's view tree, restores saved button and
 * edit-box states, and fills the fields from the database through showPresentMedicalInfo. New
 * blanks the fields and opens input with today's date and age. Edit checks the card serial and
 * reloads the record through getPresentMedicalInfo. Save runs validateFields and then
 * RunSaveProcess, which checks the card again against lastCardSerial, writes the on-screen values
 * to the card and the database, and then resets the buttons on the UI thread.
 */
package com.obvario.patient;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.database.PatientData;
import com.obvario.ehr2_demo.FragLayoutParams;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.tools.AllertDialogFragment;
import com.obvario.tools.EhrTools;
import com.obvario.tools.ProgressDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class PatientPresentMedicalInfoFragment allows the user to input patient present medical information.
 */
public class PatientPresentMedicalInfoFragment extends Fragment {

	/** The Constant TAG. */
	private static String TAG = "ACS Present Medical";

	/** The mView. */
	private View mView;

	/** The is button clear clicked. */
	private boolean isButtonClearClicked = false;
	
	/** The is in edit mode. */
	private boolean isInEditMode = false;
	
	/** The Enable button states */
	private boolean buttonSaveState = false;
	/**
	 * Enabled state of Edit restored from a saved bundle; onActivityCreated reads it with a
	 * default of true when the key is absent, although the field itself starts false.
	 */
	private boolean buttonEditState = false;
	private boolean buttonNewState = false;
	
	/**
	 * Mirrors the last value passed to enableControls, so onSaveInstanceState can store whether
	 * the text boxes were editable.
	 */
	private boolean editBoxState = false;
	private boolean editModeState = false;

	/** The last card. */
	private String lastCardSerial = "";

	/* Text Boxes */
	/** The edit text weight. */
	private EditText editTextWeight;

	/** The edit text height. */
	private EditText editTextHeight;

	/** The edit text vision. */
	private EditText editTextVision;

	/** The edit text hearing. */
	private EditText editTextHearing;

	/** The edit text dental. */
	private EditText editTextDental;

	/** The edit text blood pressure. */
	private EditText editTextBloodPressure;

	/** The edit text abdomen. */
	private EditText editTextAbdomen;

	/** The edit text extremities. */
	private EditText editTextExtremities;

	/** The edit text urine. */
	private EditText editTextUrine;

	/** The edit text feces. */
	private EditText editTextFeces;

	/** The edit text present illness. */
	private EditText editTextPresentIllness;

	/** The edit text active medications. */
	private EditText editTextActiveMedications;
	
	/** The edit text radiology comment **/
	private EditText editTextRadiology;
	
	/** The edit text ECG comment **/
	private EditText editTextEcg;

	/* Label Text Boxes */
	/** The text view present medical patient name. */
	private TextView textViewPatientName;

	/** The text view present medical age. */
	private TextView textViewAge;

	/** The text view present medical date. */
	private TextView textViewDate;

	/** The text view present medical doctor fullname/recorded by. */
	private TextView textViewDoctorFullname;

	/** The text view present medical doctor qualification. */
	private TextView textViewDoctorQualification;

	/** The text view record date. */
	private TextView textViewRecordDate;
	
	/** The text view record age. */
	private TextView textViewRecordAge;

	/** The text view record doctor. */
	private TextView textViewRecordDoctor;

	/** The text view record doctor qualification. */
	private TextView textViewRecDoctorQualification;

	/** The text view fragment title. */
	private TextView textViewFragmentTitle;

	/* Buttons */
	/** The button clear. */
	private Button buttonNew;

	/** The button edit. */
	private Button buttonEdit;

	/** The button save. */
	private Button buttonSave;

	/** Called when this fragment is being created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called when this fragment's view is created.
	 *
	 * @param inflater the inflater
	 * @param container the container
	 * @param savedInstanceState the saved instance state
	 * @return the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Supplies the weight and the four margins, built from the app resources, that are applied
		// to the root view below.
		FragLayoutParams lps = new FragLayoutParams(getResources());
		mView = new View(getActivity());
		Drawable picFrame = getResources().getDrawable(
				R.drawable.picture_frame_default_grey);
		// Inflated with a null parent, so the root's layout params come from the code below rather
		// than from a container.
		mView = inflater.inflate(R.layout.patient_editor_present_medical_layout, null);
		mView.setBackgroundDrawable(picFrame);
		// Fills the parent in both directions and takes lps.mWeight as its share of space inside a
		// LinearLayout parent.
		LinearLayout.LayoutParams subLps = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
				lps.mWeight);
		subLps.setMargins(lps.marginLeft, lps.marginTop, lps.marginRight,
				lps.marginBottom);
		mView.setLayoutParams(subLps);
		return mView;
	}

	/** Called when this fragment is done being created. */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Controls are looked up through getActivity().findViewById, so this needs the view to be
		// attached to the activity, which is true here but not yet in onCreateView.
		initializeControls();
		// After recreation the saved button, edit-box and edit-mode states and the last card
		// serial are restored; on first creation the field defaults stay.
		if(savedInstanceState!=null){
			buttonSaveState = savedInstanceState.getBoolean("buttonSaveState", false);
			buttonEditState = savedInstanceState.getBoolean("buttonEditState", true);
			buttonNewState = savedInstanceState.getBoolean("buttonNewState", true);
			editBoxState = savedInstanceState.getBoolean("editBoxState", false);
			isInEditMode = savedInstanceState.getBoolean("editModeState", false);
			lastCardSerial = savedInstanceState.getString("lastCardSerial", "");
		}
		buttonSave.setEnabled(buttonSaveState);
		buttonEdit.setEnabled(buttonEditState);
		buttonNew.setEnabled(buttonNewState);
		// Applied before the first-creation branch, which can turn input off again.
		enableControls(editBoxState);
		// First creation only: input locked, Save off, New on, and every field blanked.
		if (savedInstanceState == null) {
			enableControls(false);
			buttonSave.setEnabled(false);
			buttonNew.setEnabled(true);
			// Mark the clear as in progress
			isButtonClearClicked = true;
			clearFields();
			isButtonClearClicked = false;
		}
		// Edit is switched off on every start here; showPresentMedicalInfo turns it on again when
		// the stored record names a doctor.
		buttonEdit.setEnabled(false);
		setPatientInfo();
		setDoctorInfo();
		// Mark the clear as in progress
		isButtonClearClicked = true;
		// Refills the fields from the database record, so values typed before recreation are
		// replaced by the stored ones.
		showPresentMedicalInfo();
		isButtonClearClicked = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Button states are read from the widgets themselves, so changes made by the listeners and
		// the save task are the ones kept.
		outState.putBoolean("buttonSaveState", buttonSave.isEnabled());
		outState.putBoolean("buttonEditState", buttonEdit.isEnabled());
		outState.putBoolean("buttonNewState", buttonNew.isEnabled());
		outState.putBoolean("editBoxState",editBoxState);
		outState.putBoolean("editModeState", isInEditMode);
		outState.putString("lastCardSerial", lastCardSerial);
	}

	/** Finds and initializes all controls on this fragment. */
	private void initializeControls() {
		// Every lookup goes through the activity, so each ID must exist in its current view tree;
		// findViewById returns null for a missing ID and the setOnClickListener call then fails.
		buttonNew = (Button) getActivity().findViewById(R.id.buttonNew);
		buttonNew.setOnClickListener(buttonNewListener);
		buttonEdit = (Button) getActivity().findViewById(R.id.buttonEdit);
		buttonEdit.setOnClickListener(buttonEditListener);
		buttonSave = (Button) getActivity().findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(buttonSaveListener);
		textViewFragmentTitle = (TextView) getActivity().findViewById(R.id.textViewFragmentTitle);
		textViewRecordDate = (TextView) getActivity().findViewById(R.id.textViewRecordDate);
		textViewRecordAge = (TextView) getActivity().findViewById(R.id.textViewRecordAge);
		editTextWeight = (EditText) getActivity().findViewById(
				R.id.editTextWeight);
		editTextHeight = (EditText) getActivity().findViewById(
				R.id.editTextHeight);
		editTextVision = (EditText) getActivity().findViewById(
				R.id.editTextVision);
		editTextHearing = (EditText) getActivity().findViewById(
				R.id.editTextHearing);
		editTextDental = (EditText) getActivity().findViewById(
				R.id.editTextDental);
		editTextBloodPressure = (EditText) getActivity().findViewById(
				R.id.editTextBloodPressure);
		editTextAbdomen = (EditText) getActivity().findViewById(
				R.id.editTextAbdomen);
		editTextExtremities = (EditText) getActivity().findViewById(
				R.id.editTextExtremities);
		editTextUrine = (EditText) getActivity().findViewById(
				R.id.editTextUrine);
		editTextFeces = (EditText) getActivity().findViewById(
				R.id.editTextFeces);
		editTextRadiology = (EditText) getActivity().findViewById(
				R.id.editTextRadiology);
		editTextEcg = (EditText) getActivity().findViewById(
				R.id.editTextEcg);
		editTextPresentIllness = (EditText) getActivity().findViewById(
				R.id.editTextPresentIllness);
		editTextActiveMedications = (EditText) getActivity().findViewById(
				R.id.editTextActiveMedications);
		textViewPatientName = (TextView) getActivity().findViewById(
				R.id.textViewPatientName);
		textViewAge = (TextView) getActivity().findViewById(R.id.textViewAge);
		textViewDate = (TextView) getActivity()
				.findViewById(R.id.textViewDate);
		textViewDoctorFullname = (TextView) getActivity().findViewById(
				R.id.textViewDoctorFullname);
		textViewDoctorQualification = (TextView) getActivity().findViewById(
				R.id.textViewDoctorQualification);
		textViewRecordDoctor = (TextView) getActivity().findViewById(
				R.id.textViewRecordDoctor);
		textViewRecDoctorQualification = (TextView) getActivity().findViewById(
				R.id.textViewRecDoctorQualification);
	}
	
	/** Clears recorded by textviews. */
	private void clearRecordedBy() {
		// Both recorded-by labels show a dash until a loaded record fills them.
		textViewRecordDoctor.setText("-");
		textViewRecDoctorQualification.setText("-");
	}
	
	/** Set the current age value to text view age */
	private void setCurrentAge() {
		// Age is computed by EhrTools.getAge from the birth date in the card particulars, not
		// taken from the stored record.
		textViewRecordAge.setText(getString(R.string.label_current_age));
		textViewAge.setText(EhrTools.getAge(MainActivity.detPatientCard.mParticulars.birthDate));
	}
	
	/** Set the current date value to text view date */
	private void setCurrentDate() {
		textViewRecordDate.setText(getString(R.string.label_current_date));
		// Pattern M/d/yyyy gives month and day without leading zeros and a four-digit year, in the
		// device's default time zone.
		DateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
		Date date = new Date();
		textViewDate.setText(dateFormat.format(date));
	}
	
	/** Sets patient personal information. */
	private void setPatientInfo() {
		// Date and age come from the stored present-medical record, while setCurrentDate and
		// setCurrentAge show values for today.
		textViewDate.setText(MainActivity.detPatientCard.mPresentMedical.dateWritten);
		textViewPatientName.setText(MainActivity.detPatientCard.mName.getFullName());
		textViewAge.setText(MainActivity.detPatientCard.mPresentMedical.age);
	}

	/** Sets the doctor information. */
	private void setDoctorInfo() {
		// These labels show the logged-in doctor; the save task copies their text into the record
		// as the doctor name and qualification.
		textViewDoctorFullname
				.setText(MainActivity.LoggedDoctor.mName.getFullName());
		textViewDoctorQualification
				.setText(MainActivity.LoggedDoctor.mQualification.specialization);
	}

	/**
	 * Validates that all controls have a value. If a control does not have a
	 * value, it puts the cursor focus on that control and displays a
	 * "This field cannot be empty."
	 *
	 * @return true, if all controls have a value
	 */
	private boolean validateFields() {
		// Every field is checked instead of stopping at the first blank, so each empty one gets
		// its own error mark, and isSetFocus keeps the focus on the first blank in this order.
		boolean isValid = false;
		int err_ctr = 0;
		boolean isSetFocus = false;
		// Example: if Height and Urine are blank, err_ctr ends at 2, focus goes to Height, both
		// fields show the error, and one toast appears.
		if (checkEmptyField(editTextWeight)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextWeight.requestFocus();
			}
		}
		if (checkEmptyField(editTextHeight)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextHeight.requestFocus();
			}
		}
		if (checkEmptyField(editTextVision)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextVision.requestFocus();
			}
		}
		if (checkEmptyField(editTextHearing)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextHearing.requestFocus();
			}
		}
		if (checkEmptyField(editTextDental)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextDental.requestFocus();
			}
		}
		if (checkEmptyField(editTextBloodPressure)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextBloodPressure.requestFocus();
			}
		}
		if (checkEmptyField(editTextAbdomen)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextAbdomen.requestFocus();
			}
		}
		if (checkEmptyField(editTextExtremities)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextExtremities.requestFocus();
			}
		}
		if (checkEmptyField(editTextUrine)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextUrine.requestFocus();
			}
		}
		if (checkEmptyField(editTextFeces)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextFeces.requestFocus();
			}
		}
		if (checkEmptyField(editTextRadiology)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextRadiology.requestFocus();
			}
		}
		if (checkEmptyField(editTextFeces)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextFeces.requestFocus();
			}
		}
		if (checkEmptyField(editTextEcg)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextEcg.requestFocus();
			}
		}
		if (checkEmptyField(editTextPresentIllness)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				editTextPresentIllness.requestFocus();
			}
		}
		if (checkEmptyField(editTextActiveMedications)) {
			err_ctr++;
			if (!isSetFocus) {
				editTextActiveMedications.requestFocus();
			}
		}
		// One toast is shown for any number of blanks; the method returns true only when err_ctr
		// is still zero.
		if (err_ctr > 0) {
			Toast.makeText(
					getActivity(),
					getString(R.string.label_error_please_fill_up_required_fields),
					Toast.LENGTH_SHORT).show();
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Checks if the specified control is empty. If it is, display a warning
	 * under that control saying "This field cannot be empty."
	 *
	 * @param editText the edit text
	 * @return true, if if the specified control is empty
	 */
	private boolean checkEmptyField(EditText editText) {
		boolean isEmpty = false;
		// trim() makes a field holding only spaces count as empty; the error set here is removed
		// by clearFields.
		if (editText.getText().toString().trim().equals("")) {
			editText.setError(getString(R.string.label_error_this_field_cannot_be_empty));
			isEmpty = true;
		}
		return isEmpty;

	}

	/**
	 * Gets recorded present medical fields from patient detected card.
	 */
	private void getPresentMedicalInfo() {
		// Works on the shared detPatientCard, so the serial and record loaded here are seen by any
		// other code that reads MainActivity.detPatientCard.
		PatientData patientData = MainActivity.detPatientCard;
	
		try {
			// Reads the serial from the card now present and keeps it both on the card info and in
			// lastCardSerial, which the save task later compares against.
			patientData.mCardInfo.cardSerialNo = patientData.getCardSerialNumber();
			lastCardSerial = patientData.mCardInfo.cardSerialNo;
			// If isAcos3() is false, the invalid-card alert is shown; if isAcos3() is true but
			// isValidCard fails, the method ends with no message and the screen is unchanged.
			if (patientData.isAcos3()) {
				if (patientData.isValidCard(patientData.mCardInfo.cardSerialNo)) {
					clearFields();
					// Fields are blanked first, then the record is refreshed from the database
					// before its values are copied into the controls.
					patientData.updatePresentMedicalFromDatabase();
					textViewRecordDate.setText(getString(R.string.patient_editor_present_medical_label_record_date));
					textViewAge.setText(MainActivity.detPatientCard.mPresentMedical.age);
					editTextWeight.setText(patientData.mPresentMedical.weight);
					editTextHeight.setText(patientData.mPresentMedical.height);
					editTextVision.setText(patientData.mPresentMedical.visionComment);
					editTextHearing.setText(patientData.mPresentMedical.hearingComment);
					editTextDental.setText(patientData.mPresentMedical.dentalComment);
					editTextBloodPressure.setText(patientData.mPresentMedical.bloodPressureComment);
					editTextAbdomen.setText(patientData.mPresentMedical.abdomenCommment);
					editTextExtremities.setText(patientData.mPresentMedical.extremitiesComment);
					editTextUrine.setText(patientData.mPresentMedical.urineComment);
					editTextFeces.setText(patientData.mPresentMedical.fecesComment);
					editTextRadiology.setText(patientData.mPresentMedical.radiologyComment);
					editTextEcg.setText(patientData.mPresentMedical.ecgComment);
					editTextPresentIllness.setText(patientData.mPresentMedical.presentIllness);
					editTextActiveMedications.setText(patientData.mPresentMedical.activeMedications);
					textViewRecordDoctor.setText(patientData.mPresentMedical.doctorName);
					textViewRecDoctorQualification.setText(patientData.mPresentMedical.doctorQualification);
					textViewFragmentTitle.setText(getString(R.string.patient_view_present_medical_label_title));
					textViewRecordAge.setText(getString(R.string.label_age));
					// When the record names a doctor, New is relabelled Clear; that label stays,
					// but both buttons' enabled states are set again a few lines below.
					if (!MainActivity.detPatientCard.mPresentMedical.doctorName.contentEquals("")){
						buttonEdit.setEnabled(true);
						buttonNew.setText(getString(R.string.common_button_clear));
						buttonNew.setEnabled(false);
					}
					// After a successful load the fragment is in edit mode, lastCardSerial is read
					// again, New is on, Edit is off, and the polling flag is set until a save
					// succeeds or a later load fails.
					isInEditMode = true;
					lastCardSerial = patientData.getCardSerialNumber();
					buttonEdit.setEnabled(false);
					buttonNew.setEnabled(true);
					MainActivity.stopMainPolling = true;
				}
			} else {
				showAlertDialog(null,getString(R.string.label_error_invalid_card));
			}
		} catch (Exception e) {
			// On any exception, input and Save are locked and the polling flag is cleared; a
			// message containing "Failed" is shown as the invalid-card alert, and any other
			// message is shown as it is.
			buttonSave.setEnabled(false);
			enableControls(false);
			if(e.getMessage() != null && e.getMessage().contains("Failed")){
				showAlertDialog(null,getString(R.string.label_error_invalid_card));
			}else{
				showAlertDialog(null,e.getMessage());
			}
			MainActivity.stopMainPolling = false;
		}
	}
	
	/**
	 * Loads from the database only and does not touch the card: no serial read, no card checks and
	 * no clearing, and it sets the editor title instead of the view title.
	 */
	private void showPresentMedicalInfo(){
		PatientData patientData = MainActivity.detPatientCard;
		patientData.updatePresentMedicalFromDatabase();
		textViewRecordDate.setText(getString(R.string.patient_editor_present_medical_label_record_date));
		textViewAge.setText(MainActivity.detPatientCard.mPresentMedical.age);
		editTextWeight.setText(patientData.mPresentMedical.weight);
		editTextHeight.setText(patientData.mPresentMedical.height);
		editTextVision.setText(patientData.mPresentMedical.visionComment);
		editTextHearing.setText(patientData.mPresentMedical.hearingComment);
		editTextDental.setText(patientData.mPresentMedical.dentalComment);
		editTextBloodPressure.setText(patientData.mPresentMedical.bloodPressureComment);
		editTextAbdomen.setText(patientData.mPresentMedical.abdomenCommment);
		editTextExtremities.setText(patientData.mPresentMedical.extremitiesComment);
		editTextUrine.setText(patientData.mPresentMedical.urineComment);
		editTextFeces.setText(patientData.mPresentMedical.fecesComment);
		editTextRadiology.setText(patientData.mPresentMedical.radiologyComment);
		editTextEcg.setText(patientData.mPresentMedical.ecgComment);
		editTextPresentIllness.setText(patientData.mPresentMedical.presentIllness);
		editTextActiveMedications.setText(patientData.mPresentMedical.activeMedications);
		textViewRecordDoctor.setText(patientData.mPresentMedical.doctorName);
		textViewRecDoctorQualification.setText(patientData.mPresentMedical.doctorQualification);
		textViewFragmentTitle.setText(getString(R.string.patient_editor_present_medical_label_title));
		textViewRecordAge.setText(getString(R.string.label_age));
		// When the record names a doctor, Edit is the only one of the three buttons left usable:
		// New becomes Clear and is disabled along with Save.
		if (!MainActivity.detPatientCard.mPresentMedical.doctorName.contentEquals("")){
			buttonEdit.setEnabled(true);
			buttonNew.setText(getString(R.string.common_button_clear));
			buttonNew.setEnabled(false);
			buttonSave.setEnabled(false);
		}
	}

	/** Clears all controls by blanking out txtbox's value. */
	private void clearFields() {
		// Clears text and error marks on all fourteen editable fields; the error marks come from
		// checkEmptyField.
		editTextWeight.setText("");
		editTextHeight.setText("");
		editTextVision.setText("");
		editTextHearing.setText("");
		editTextDental.setText("");
		editTextBloodPressure.setText("");
		editTextAbdomen.setText("");
		editTextExtremities.setText("");
		editTextUrine.setText("");
		editTextFeces.setText("");
		editTextRadiology.setText("");
		editTextEcg.setText("");
		editTextPresentIllness.setText("");
		editTextActiveMedications.setText("");
		editTextWeight.setError(null);
		editTextHeight.setError(null);
		editTextVision.setError(null);
		editTextHearing.setError(null);
		editTextDental.setError(null);
		editTextBloodPressure.setError(null);
		editTextAbdomen.setError(null);
		editTextExtremities.setError(null);
		editTextUrine.setError(null);
		editTextFeces.setError(null);
		editTextRadiology.setError(null);
		editTextEcg.setError(null);
		editTextPresentIllness.setError(null);
		editTextActiveMedications.setError(null);
		// Focus ends on Weight, the first field in the validation order.
		editTextWeight.requestFocus();
	}

	/**
	 * Displays an Allert Dialog with a certain title and message.
	 *
	 * @param title the title
	 * @param text the text
	 */
	public void showAlertDialog(final String title, final String text) {
		// The save task calls this from its worker thread; the alert is shown on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new dialog is built on every call, but it is shown only when no fragment
				// tagged "dialog" exists, so a second alert raised while one is open is dropped.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				DialogFragment newFragment = AllertDialogFragment.newInstance(title,
						text);
				if (getFragmentManager().findFragmentByTag("dialog") == null) {
					newFragment.show(ft, "dialog");
				}
			}
		});
	}

	/**
	 * Shows a Progress Dialog.
	 *
	 * @param message the message
	 */
	public void showProgressDialog(String message) {
		// Starts the save task; AsyncTask.execute must be called on the UI thread, and the Save
		// click listener calls it there.
		new RunSaveProcess().execute();
	}

	/**
	 * Allows the user to input data to the specified controls.
	 *
	 * @param state the state
	 */
	private void enableControls(boolean state) {
		// Stores the state before applying it, so onSaveInstanceState can save whether the boxes
		// were editable.
		editBoxState = state;
		editTextWeight.setEnabled(state);
		editTextHeight.setEnabled(state);
		editTextVision.setEnabled(state);
		editTextHearing.setEnabled(state);
		editTextDental.setEnabled(state);
		editTextBloodPressure.setEnabled(state);
		editTextAbdomen.setEnabled(state);
		editTextExtremities.setEnabled(state);
		editTextUrine.setEnabled(state);
		editTextFeces.setEnabled(state);
		editTextRadiology.setEnabled(state);
		editTextEcg.setEnabled(state);
		editTextPresentIllness.setEnabled(state);
		editTextActiveMedications.setEnabled(state);
	}

	/**
	 * Click listener for the New button: clears the fields and prepares a new record.
	 */
	private View.OnClickListener buttonNewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A full name containing "- - -" is taken to mean no patient card is loaded, and only
			// an alert is shown.
			if (MainActivity.detPatientCard.mName.getFullName().contains("- - -")) {
				showAlertDialog(null,getString(R.string.label_please_present_patient_card));
			} else{
				isButtonClearClicked = true;
				clearFields();
				isButtonClearClicked = false;
				// Input opens with today's date and the age computed from the birth date; Save is
				// on, and Edit and New are off.
				enableControls(true);
				setCurrentDate();
				setCurrentAge();
				textViewRecordDate.setText(getString(R.string.label_current_date));
				buttonSave.setEnabled(true);
				buttonEdit.setEnabled(false);
				buttonNew.setEnabled(false);
				// Compares against the literal text "New", so this branch runs only while the
				// button still has that label, not after it has been changed to Clear.
				if (buttonNew.getText().toString().equals("New")) {
					if (textViewPatientName.getText().toString().contentEquals("- - -")){
						buttonSave.setEnabled(false);
					}else if (MainActivity.cardType == 0) {
						buttonSave.setEnabled(true);
					}
					clearRecordedBy();
					textViewFragmentTitle.setText(getString(R.string.label_new_present_medical_information));
					buttonEdit.setEnabled(false);
					isInEditMode = false;
					// The new record is tied to the serial MainActivity last saw, and the save
					// task must find that same serial on the card.
					lastCardSerial = MainActivity.lastCardSerial;
				}
				editTextVision.requestFocus();
				editTextWeight.requestFocus();
				// Sets the polling flag; the save task clears it again only after a full save.
				MainActivity.stopMainPolling = true;
			}
		}
	};

	/**
	 * Click listener for the Edit button: loads the recorded data for editing
	 * if the detected card is still the patient's card.
	 */
	private View.OnClickListener buttonEditListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If reading the card throws, the stack trace is printed, serial keeps its initial
			// value, and the comparison below decides as usual.
			String serial="";
			try {
				serial = MainActivity.detPatientCard.getCardSerialNumber();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The card now present must have the serial stored on detPatientCard when it was last
			// read; otherwise the alert names the patient whose card is expected.
			if (!serial.contentEquals(MainActivity.detPatientCard.mCardInfo.cardSerialNo)) {
				showAlertDialog(null,
						getString(R.string.label_error_invalid_card_please_insert_card_of)+MainActivity.detPatientCard.mName.getFullName()+"'");
			} else {
				// Input, current date and age are set first, then getPresentMedicalInfo reads the
				// card again and reloads the record; if that load throws, it locks input and Save
				// again.
				enableControls(true);
				setCurrentDate();
				setCurrentAge();
				clearRecordedBy();
				MainActivity.stopMainPolling = true;
				textViewRecordDate.setText(getString(R.string.label_current_date));
				buttonSave.setEnabled(true);
				getPresentMedicalInfo();
				// Set after the load, so it replaces the view title that getPresentMedicalInfo
				// sets.
				textViewFragmentTitle.setText(getString(R.string.label_edit_present_medical_information));
			}
		}
	};

	/**
	 * Click listener for the Save button: validates the fields and starts saving.
	 */
	private View.OnClickListener buttonSaveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nothing is saved unless every field has text; validateFields marks the blank fields
			// and shows the toast itself.
			if (validateFields()) {
				showProgressDialog(getString(R.string.progress_dialog_processing));
			}
		}
	};

	/**
	 * AsyncTask implementation for saving data to the database and writing to the EHR2 card
	 *
	 */
	class RunSaveProcess extends AsyncTask<Void, Void, Void> {

		/** The progress dialog fragment. */
		private ProgressDialogFragment progressFragment; 
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Shows the progress dialog and holds the current orientation before the background
			// work starts; onPostExecute dismisses the dialog and returns orientation to the
			// sensor.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			progressFragment = ProgressDialogFragment.newInstance(getString(R.string.label_preparing_to_save));
			progressFragment.show(ft, "progress dialog");
			EhrTools.holdCurrentOrientation(getActivity());
		}

		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// The save uses a new PatientData instead of the shared detPatientCard, and the
			// finally block closes it on every exit.
			PatientData patientData = new PatientData(
					getActivity());
			try {
				onProgressUpdate(10, getString(R.string.label_checking_information));
				patientData.mCardInfo.cardSerialNo = patientData.getCardSerialNumber();
				if (patientData.isAcos3()) {
					if (patientData.isValidCard(patientData.mCardInfo.cardSerialNo)) {
						// The save goes ahead only when the card present has the serial in
						// lastCardSerial, set by a load or by New; a different card gets the
						// wrong-patient alert.
						if (patientData.mCardInfo.cardSerialNo
								.contentEquals(lastCardSerial)) {
							onProgressUpdate(30, getString(R.string.label_writing_data_to_database));
							patientData.mCardInfo.cardIdNo = patientData.getPatientCardID();
							patientData.mCardInfo.pin = "";
							// Date, age and the doctor fields are taken from the labels on screen,
							// so the record stores the values the user saw, including today's date
							// after New or Edit.
							patientData.mPresentMedical.dateWritten = textViewDate
									.getText().toString();
							patientData.mPresentMedical.age = textViewAge
									.getText().toString();
							patientData.mPresentMedical.weight = editTextWeight
									.getText().toString();
							patientData.mPresentMedical.height = editTextHeight
									.getText().toString();
							patientData.mPresentMedical.visionComment = editTextVision
									.getText().toString();
							patientData.mPresentMedical.hearingComment = editTextHearing
									.getText().toString();
							patientData.mPresentMedical.dentalComment = editTextDental
									.getText().toString();
							patientData.mPresentMedical.bloodPressureComment = editTextBloodPressure
									.getText().toString();
							patientData.mPresentMedical.abdomenCommment = editTextAbdomen
									.getText().toString();
							patientData.mPresentMedical.extremitiesComment = editTextExtremities
									.getText().toString();
							patientData.mPresentMedical.urineComment = editTextUrine
									.getText().toString();
							patientData.mPresentMedical.fecesComment = editTextFeces
									.getText().toString();
							patientData.mPresentMedical.radiologyComment = editTextRadiology
									.getText().toString();
							patientData.mPresentMedical.ecgComment = editTextEcg
									.getText().toString();
							patientData.mPresentMedical.radiologyComment = editTextRadiology
									.getText().toString();
							patientData.mPresentMedical.ecgComment = editTextEcg
									.getText().toString();
							patientData.mPresentMedical.presentIllness = editTextPresentIllness
									.getText().toString();
							patientData.mPresentMedical.activeMedications = editTextActiveMedications
									.getText().toString();
							patientData.mPresentMedical.doctorName = textViewDoctorFullname
									.getText().toString();
							// The doctor ID comes from the logged-in doctor's card info, not from
							// a label.
							patientData.mPresentMedical.doctorIDNo = MainActivity.LoggedDoctor.mCardInfo.cardIdNo;
							patientData.mPresentMedical.doctorQualification = textViewDoctorQualification
									.getText().toString();
							// The card writes run in this order (present medical, laboratory
							// results, present illness, active medications) and the database
							// commit comes last, so an exception in any write skips the commit and
							// goes to the catch.
							patientData.writePresentMedicalInformationToCard();
							onProgressUpdate(55, getString(R.string.label_writing_data_to_card));
							patientData.writeLaboratoryResultsToCard();
							onProgressUpdate(65, getString(R.string.label_writing_data_to_card));
							patientData.writePresentIllnessToCard();
							onProgressUpdate(85, getString(R.string.label_writing_data_to_card));
							patientData.writeActiveMedicationsToCard();
							onProgressUpdate(95, getString(R.string.label_writing_data_to_database));
							patientData.commitPresentMedicalToDatabase();
							showAlertDialog(null,getString(R.string.label_present_medical_information_successfully_saved));
						} else {
							showAlertDialog(
									null,
									getString(R.string.label_error_invalid_card_please_insert_card_of)+MainActivity.detPatientCard.mName.getFullName()+"'");
							return null;
						}
					} else {
						// A card that fails isValidCard ends the task with no alert, and the
						// controls stay as they were.
						return null;
					}
				} else {
					showAlertDialog(null,getString(R.string.label_error_invalid_card));
					return null;
				}
			} catch (Exception e) {
				// Errors are reported as in getPresentMedicalInfo: "Failed" in the message becomes
				// the invalid-card alert, and anything else is shown as it is.
				if(e.getMessage() != null && e.getMessage().contains("Failed")){
					showAlertDialog(null,getString(R.string.label_error_invalid_card));
				}else{
					showAlertDialog(null,e.getMessage());
				}
				// After an error, input and Save are enabled again, on the UI thread, so the user
				// can retry without starting over.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						enableControls(true);
						buttonSave.setEnabled(true);
					}
				});
				return null;
			} finally {
				// Runs on every exit from the try, including the early returns and the catch.
				patientData.close();
			}
			// Reached only after a full save: input, Save and New are locked and Edit is turned
			// on, so the next change starts from Edit.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					enableControls(false);
					buttonSave.setEnabled(false);
					buttonNew.setEnabled(false);
					buttonEdit.setEnabled(true);
				}
			});
			onProgressUpdate(100, getString(R.string.label_success_finished));
			// The polling flag is cleared only on success; the error and early-return paths leave
			// it as it was.
			MainActivity.stopMainPolling = false;
			return null;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after every outcome, because doInBackground returns null on
			// each path without cancelling.
			progressFragment.dismiss();
			// Releases the hold placed by EhrTools.holdCurrentOrientation, so the screen follows
			// the sensor again.
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		/**
		 * On progress update.
		 *
		 * @param newProgress the new progress
		 * @param message the message
		 */
		protected void onProgressUpdate(int newProgress, String message) {
			// This two-argument overload is called directly from doInBackground, and it passes
			// progress on only while the dialog fragment is attached; for example, 55 arrives with
			// the writing-to-card text after the present-medical write.
			if ((progressFragment != null) && (progressFragment.isAdded()) ) {
				progressFragment.incrementProgress(newProgress, message);
			}
		}

	}
}
