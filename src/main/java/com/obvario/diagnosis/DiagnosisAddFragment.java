/*
 * Shows a form for writing a diagnosis for the patient whose card is loaded, with the logged-in
 * doctor's name and qualification taken from static fields on MainActivity. Controls are found
 * through the activity's view tree and are enabled only when a patient name other than the "- - -"
 * placeholder is shown; their enabled state and patient text survive recreation through
 * onSaveInstanceState. Typing into a field while a card is loaded sets
 * MainActivity.stopMainPolling. Save validates the required fields, then RunSaveProcess rereads
 * the inserted card on a background thread, checks it is the same card, writes the record through
 * PatientData, and then clears the form and resumes polling.
 */
package com.obvario.diagnosis;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

public class DiagnosisAddFragment extends Fragment {
	
	private static String TAG = "ACS Diagnosis Fragment";
	private View mView;
	
	private Button buttonSave;
	private Button buttonClearFields;
	private EditText editTextChiefComplaint;
	private EditText editTextSuspectedDisease;
	private EditText editTextSyndromes;
	private EditText editTextFinalDiagnosis;
	private EditText editTextRecommendedTreatment;
	private EditText editTextAdditionalNotes;
	private TextView textViewDate;
	private TextView textViewPatientName;
	private TextView textViewAge;
	private TextView textViewDoctorFullname;
	private TextView textViewDoctorQualification;
	/**
	 * Instant the form's timestamp was taken; formattedDate holds the same instant in
	 * databaseDateFormat.
	 */
	Date date;
	private boolean isButtonClearClicked = false;
	/**
	 * Defaults used only when no saved state exists; restored values replace them in
	 * onActivityCreated.
	 */
	private boolean buttonSaveState = false, buttonClearState = false;
	private String textViewPatientText = "";
	private String lastPatientName = "";
	
	/**
	 * Uses a 12-hour clock with an AM/PM marker, so 15:05 is stored as 03:05PM after the
	 * MM/dd/yyyy part.
	 */
	DateFormat databaseDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mma");
    String formattedDate = "";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up from the activity, so this runs here, after onCreateView has
		// produced the fragment's layout.
		this.initializeControls();
		if (savedInstanceState != null) {
			buttonSaveState = savedInstanceState.getBoolean("buttonSaveState", false);
			// When a key is missing, Clear defaults to enabled and Save to disabled.
			buttonClearState = savedInstanceState.getBoolean("buttonClearState", true);
			textViewPatientText = savedInstanceState.getString("textViewPatientText", "- - -");
		}
		buttonSave.setEnabled(buttonSaveState);
		buttonClearFields.setEnabled(buttonClearState);
		this.textViewPatientName.setText(this.textViewPatientText);
		// Overwrites the restored patient text with the name from the current card, so the
		// placeholder check below reflects the card rather than the saved state.
		this.setPatientInfo();
		this.setDoctorInfo();
		// Clear ends up enabled on every path, whatever state was restored.
		this.buttonClearFields.setEnabled(true);
		
		// With the placeholder shown, the fields are disabled; Save is forced off only on first
		// start, and otherwise the restored state stands.
		if (this.textViewPatientName.getText().toString().contentEquals("- - -")) {
			if (savedInstanceState == null) {	// if NULL, it only means that the fragment is booted for the first time
				this.buttonSave.setEnabled(false);
			}
			this.enableControls(false);
		} else {
			// Save is turned on only when cardType is 0; any other value keeps the state set
			// above.
			if (MainActivity.cardType == 0) {
				this.buttonSave.setEnabled(true);
			}
			this.enableControls(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragLayoutParams params = new FragLayoutParams(getResources());
		mView = new View(getActivity());
		Drawable background = getResources().getDrawable(R.drawable.picture_frame_default_grey);
		// Inflated without a parent, so the layout params set below are the only ones applied.
		mView = inflater.inflate(R.layout.diagnosis_add_layout, null);
		mView.setBackgroundDrawable(background);
		// Fills the parent with the weight from FragLayoutParams, inset by its margins.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT, 
				params.mWeight); // with margin
			lp.setMargins(params.marginLeft, params.marginTop, params.marginRight, params.marginBottom);
		mView.setLayoutParams(lp);
		return mView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onActivityCreated.
		outState.putBoolean("buttonSaveState", buttonSave.isEnabled());
		outState.putBoolean("buttonClearState", buttonClearFields.isEnabled());
		outState.putString("textViewPatientText", textViewPatientName.getText().toString());
	}
	
	private void initializeControls() {
		this.buttonSave = (Button) getActivity().findViewById(R.id.buttonSave);
		this.buttonSave.setOnClickListener(buttonSaveListener);
		this.buttonClearFields = (Button) getActivity().findViewById(R.id.buttonClearFields);
		this.buttonClearFields.setOnClickListener(buttonClearFieldsListener);
		this.editTextChiefComplaint = (EditText) getActivity().findViewById(R.id.editTextChiefComplaint);
		this.editTextSuspectedDisease = (EditText) getActivity().findViewById(R.id.editTextSuspectedDisease);
		this.editTextSyndromes = (EditText) getActivity().findViewById(R.id.editTextSyndromes);
		this.editTextFinalDiagnosis = (EditText) getActivity().findViewById(R.id.editTextFinalDiagnosis);
		this.editTextRecommendedTreatment = (EditText) getActivity().findViewById(R.id.editTextRecommendedTreatment);
		this.editTextAdditionalNotes = (EditText) getActivity().findViewById(R.id.editTextAdditionalNotes);
		// All six fields share one watcher, so typing in any of them can pause polling.
		this.editTextChiefComplaint.addTextChangedListener(keyPressListener);
		this.editTextSuspectedDisease.addTextChangedListener(keyPressListener);
		this.editTextSyndromes.addTextChangedListener(keyPressListener);
		this.editTextFinalDiagnosis.addTextChangedListener(keyPressListener);
		this.editTextRecommendedTreatment.addTextChangedListener(keyPressListener);
		this.editTextAdditionalNotes.addTextChangedListener(keyPressListener);
		this.textViewPatientName = (TextView) getActivity().findViewById(R.id.textViewPatientName);
		this.textViewAge = (TextView) getActivity().findViewById(R.id.textViewAge);
		this.textViewDate = (TextView) getActivity().findViewById(R.id.textViewDate);
		this.textViewDoctorFullname = (TextView) getActivity().findViewById(R.id.textViewDoctorFullname);
		this.textViewDoctorQualification = (TextView) getActivity().findViewById(R.id.textViewDoctorQualification);
	}
	
	private void setPatientInfo() {
		// Used only for the on-screen date label; the stored timestamp uses databaseDateFormat.
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		date = new Date();
	    // The timestamp is fixed when the form is shown and refreshed on Clear and after a save,
	    // not at the moment of saving.
	    formattedDate = databaseDateFormat.format(date);
	    this.textViewDate.setText(dateFormat.format(date));
	    this.textViewPatientName.setText(MainActivity.detPatientCard.mName.getFullName());
	    this.textViewAge.setText(MainActivity.detPatientCard.mPresentMedical.age);
	}
	
	private void setDoctorInfo() {
		this.textViewDoctorFullname.setText(MainActivity.LoggedDoctor.mName.getFullName());
		this.textViewDoctorQualification.setText(MainActivity.LoggedDoctor.mQualification.specialization);
		Log.d(TAG, "Diagnosis " + MainActivity.LoggedDoctor.mName.getFullName());
	}
	
	/**
	 * Checks the five required fields in form order; Additional Notes is optional. Every empty
	 * field gets an error mark, focus moves to the first empty one, and a single toast covers them
	 * all. Example: with Chief Complaint filled and Suspected Disease and Syndromes blank, err_ctr
	 * is 2, focus goes to Suspected Disease, and false is returned.
	 */
	private boolean validateFields() {
		int err_ctr = 0;
		boolean isSetFocus = false;
		boolean valid = false;
		if (checkEmptyField(this.editTextChiefComplaint)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				this.editTextChiefComplaint.requestFocus();
			}
		}
		if (checkEmptyField(this.editTextSuspectedDisease)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				this.editTextSuspectedDisease.requestFocus();
			}
		}
		if (checkEmptyField(this.editTextSyndromes)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				this.editTextSyndromes.requestFocus();
			}
		}
		if (checkEmptyField(this.editTextFinalDiagnosis)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				this.editTextFinalDiagnosis.requestFocus();
			}
		}
		if (checkEmptyField(this.editTextRecommendedTreatment)) {
			err_ctr++;
			if (!isSetFocus) {
				// This is the last check, so no later field can compete for focus and the flag is
				// not updated.
				this.editTextRecommendedTreatment.requestFocus();
			}
		}
		if (err_ctr > 0) {
			Toast.makeText(getActivity(), getString(R.string.label_error_please_fill_up_required_fields), Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}
	
	private boolean checkEmptyField(EditText editText) {
		boolean empty = false;
		// trim makes whitespace-only input count as empty.
		if (editText.getText().toString().trim().equals("")) {
			editText.setError(getString(R.string.label_error_this_field_cannot_be_empty));
			empty = true;
		}
		return empty;
	}
	
	/**
	 * Also runs after a successful save; focus returns to the first field.
	 */
	private void clearFields() {
		this.editTextChiefComplaint.setText("");
		this.editTextSuspectedDisease.setText("");
		this.editTextSyndromes.setText("");
		this.editTextFinalDiagnosis.setText("");
		this.editTextRecommendedTreatment.setText("");
		this.editTextAdditionalNotes.setText("");
		this.editTextChiefComplaint.setError(null);
		this.editTextSuspectedDisease.setError(null);
		this.editTextSyndromes.setError(null);
		this.editTextFinalDiagnosis.setError(null);
		this.editTextRecommendedTreatment.setError(null);
		this.editTextAdditionalNotes.setError(null);
		this.editTextChiefComplaint.requestFocus();
	}
	
	private void enableControls(boolean state) {
		// Enabling takes effect only when the first field is currently disabled, which stands in
		// for the whole group; disabling is always applied.
		if ((!this.editTextChiefComplaint.isEnabled() && state) || (!state)) {
			this.editTextChiefComplaint.setEnabled(state);
			this.editTextSuspectedDisease.setEnabled(state);
			this.editTextSyndromes.setEnabled(state);
			this.editTextFinalDiagnosis.setEnabled(state);
			this.editTextRecommendedTreatment.setEnabled(state);
			this.editTextAdditionalNotes.setEnabled(state);
		}
	}
	
	private View.OnClickListener buttonSaveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// On a failed validation, nothing beyond the field errors and the toast happens.
			if (validateFields()) {
				saveDiagnosis();
			}
		}
	};
	
	private void saveDiagnosis() {
		// Each click creates a new task instance, since an AsyncTask can execute only once.
		new RunSaveProcess().execute();
	}
	
	private void showAlertDialog(final String titleText, final String contents) {
		// The save task calls this from its worker thread; the alert is shown on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogFragment newFragment;
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				newFragment = AllertDialogFragment.newInstance(titleText, contents);
				// An alert already present under the tag "dialog" suppresses this one.
				if (getFragmentManager().findFragmentByTag("dialog") == null) {
					newFragment.show(ft, "dialog");
				}
			}
		});
	}
	
	private TextWatcher keyPressListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {			
			// Text that becomes empty leaves polling alone; only non-empty text pauses it.
			if (s.length() != 0) {
				if (!MainActivity.detPatientCard.mName.getFullName().contentEquals("- - -")) { // don't stop polling when no card was inserted
					MainActivity.stopMainPolling = true;
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private View.OnClickListener buttonClearFieldsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isButtonClearClicked = true;
			clearFields();
			isButtonClearClicked = false;
			// Takes a fresh timestamp, so the next record is not stamped with the time the form
			// first opened.
			date = new Date();
		    formattedDate = databaseDateFormat.format(date);
		}
	};
	
	/**
	 * Runs the save off the UI thread: the card is read and checked in doInBackground. Because
	 * every path of doInBackground returns normally, onPostExecute always dismisses the progress
	 * dialog and resets the orientation.
	 */
	class RunSaveProcess extends AsyncTask<Void, Void, Void> {

		private ProgressDialogFragment progressFragment;
		
		@Override
		protected void onPreExecute() {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			progressFragment = ProgressDialogFragment.newInstance(getString(R.string.label_preparing_to_save));
			progressFragment.show(ft, "progress dialog");
			// onPostExecute later sets the orientation back to SCREEN_ORIENTATION_SENSOR.
			EhrTools.holdCurrentOrientation(getActivity());
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			PatientData data = new PatientData(getActivity());
			try {
				onProgressUpdate(10, getString(R.string.label_checking_information));
				// The serial is read from the card inserted now, not taken from the form.
				data.mCardInfo.cardSerialNo = data.getCardSerialNumber();
				if (data.isAcos3()) {
					if (data.isValidCard(data.mCardInfo.cardSerialNo)) {
						// Rejects any card other than the one whose patient is on screen, as
						// recorded in MainActivity.lastCardSerial.
						if (data.mCardInfo.cardSerialNo.contentEquals(MainActivity.lastCardSerial)) {
							onProgressUpdate(40, getString(R.string.label_writing_data_to_database));
							data.mCardInfo.cardIdNo = data.getPatientCardID();
							// Uses the timestamp fixed when the form was shown or last cleared.
							data.mDiagnosis.dateWritten = formattedDate;
							onProgressUpdate(50, getString(R.string.label_writing_data_to_database));
							data.mDiagnosis.chiefComplaint = editTextChiefComplaint.getText().toString();
							data.mDiagnosis.suspectedDisease = editTextSuspectedDisease.getText().toString();
							data.mDiagnosis.syndromes = editTextSyndromes.getText().toString();
							data.mDiagnosis.finalDiagnosis = editTextFinalDiagnosis.getText().toString();
							data.mDiagnosis.recomendedTreatment = editTextRecommendedTreatment.getText().toString();
							data.mDiagnosis.notes = editTextAdditionalNotes.getText().toString();
							onProgressUpdate(60, getString(R.string.label_writing_data_to_database));
							data.mDiagnosis.doctorName = textViewDoctorFullname.getText().toString();
							// The doctor ID is written empty; name and qualification are copied
							// from the on-screen labels.
							data.mDiagnosis.doctorIDNo = "";
							data.mDiagnosis.doctorQualification = textViewDoctorQualification.getText().toString();
							// Reached only after all three card checks pass; each failing branch
							// shows its alert and returns before anything is written.
							data.commitDiagnosisToDatabase();
							onProgressUpdate(80, getString(R.string.label_writing_data_to_database));
							showAlertDialog(null, getString(R.string.label_success_diagnosis_successfully_saved));
							onProgressUpdate(90, getString(R.string.label_writing_data_to_database));
						} else {
							showAlertDialog(null, getString(R.string.label_please_insert_patient_card_of) + textViewPatientName.getText().toString() + "'");
							return null;
						}
					} else {
						showAlertDialog(null, getString(R.string.label_error_invalid_card_please_insert_card_of) + textViewPatientName.getText().toString() + "'");
						return null;
					}
				} else {
					showAlertDialog(null, getString(R.string.label_error_invalid_card));
					return null;
				}
			} catch (Exception ex) {
				// Any exception from reading the card or writing the record ends the save, with
				// its message shown as the alert.
				showAlertDialog(null, ex.getMessage());
				return null;
			} finally {
				// Runs on every path, including the early returns, so PatientData is closed after
				// each attempt.
				data.close();
			}
			// View changes must run on the UI thread; this is queued after the success alert.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					clearFields();
					MainActivity.stopMainPolling = false;
					// Takes a fresh timestamp for the next record, as Clear does.
					date = new Date();
					formattedDate = databaseDateFormat.format(date);
				}
			});
			onProgressUpdate(100, getString(R.string.label_success_finished));
			// Also set here on the worker thread, so polling resumes without waiting for the
			// queued runnable.
			MainActivity.stopMainPolling = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressFragment.dismiss();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		/**
		 * An overload called directly from doInBackground rather than through publishProgress, so
		 * it runs on the worker thread; the isAdded check skips updates once the dialog is gone.
		 */
		protected void onProgressUpdate(int progress, String text) {
			if (progressFragment != null && progressFragment.isAdded()) {
				progressFragment.incrementProgress(progress, text);
			}
		}
	}
	
}
