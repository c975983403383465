/*
 * Lets a doctor write a prescription for the patient whose card is current in MainActivity and
 * save it to the card and a local database. onCreateView inflates the layout, and
 * onActivityCreated then finds the controls through the activity and restores button and
 * patient-name state from the saved bundle. It fills in patient and doctor details from static
 * MainActivity fields, and enables input only when a patient name other than "- - -" is shown.
 * Save runs validateFields first, then RunSaveProcess, which checks the card, fills a PatientData
 * prescription, writes card then database, and clears the form. Input handlers set
 * MainActivity.stopMainPolling to true, and a successful save sets it back to false.
 */
package com.obvario.prescriptions;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrescriptionAddFragment extends Fragment {	
	/**
	 * Log tag used by the Log.d calls below.
	 */
	private static String TAG = "ACS Add Prescription";
	
	private Button buttonSave;
	private Button buttonClearFields;
	private EditText editTextStartingDate, editTextEndDate;
	private EditText editTextDrug;
	private EditText editTextDose;
	private EditText editTextQuantity;
	private EditText editTextInstructions;
	private TextView textViewPatientName;
	private TextView textViewAge;
	private TextView textViewDate;
	private TextView textViewDoctorFullname;
	private TextView textViewDoctorQualification;
	
	private boolean isButtonClearClicked = false;
	private boolean isInstanceNull = false;
	
	/* Restore button state, if configuration changes, such as rotation */
	private boolean buttonSaveState = false;
	private boolean buttonClearState = false;
	
	/* Restore patient name state, if configuration changes, such as rotation */
	private String textViewPatientText = "";
	
	/**
	 * Root view of this fragment, built in onCreateView.
	 */
	private View mView;
	
	/*
	 * onActivityCreated
	 * 
	 * Restore button 'buttonSave' and 'buttonClearFields' state,
	 * in case of orientation change, example, from portrait to landscape.
	 * 
	 * */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initializeControls looks views up with getActivity().findViewById, so it must run here,
		// after onCreateView has added this fragment's layout to the activity.
		super.onActivityCreated(savedInstanceState);
		initializeControls();
		
		// On first creation the bundle is null, so the field defaults apply: save disabled, clear
		// disabled, empty patient text.
		if (savedInstanceState != null) {
			isButtonClearClicked = false;
			
			// The second arguments are used only when a key is missing, so a bundle without
			// "buttonClearState" enables the clear button.
			buttonSaveState = savedInstanceState.getBoolean("buttonSaveState", false);
			buttonClearState = savedInstanceState.getBoolean("buttonClearState", true);
			textViewPatientText = savedInstanceState.getString("textViewPatientText", "- - -");
		}
		
		/* Set last state for buttons  */
		buttonSave.setEnabled(buttonSaveState);
		buttonClearFields.setEnabled(buttonClearState);
		textViewPatientName.setText(textViewPatientText);
		
		// setPatientInfo replaces the restored patient text with the name from
		// MainActivity.detPatientCard, so the "- - -" test below sees the current card, not the
		// saved text.
		setPatientInfo();
		setDoctorInfo();
		buttonClearFields.setEnabled(true);
		
		// "- - -" is the name shown when no patient is loaded; editing is then disabled and
		// stopMainPolling is set back to false.
		if (textViewPatientName.getText().toString().contentEquals("- - -")) {
			// Only a fresh start forces save off here; after rotation the restored save state is
			// kept.
			if (savedInstanceState == null) {
				buttonSave.setEnabled(false);
			}
			enableControls(false);
			MainActivity.stopMainPolling = false;
		}
		else {
			enableControls(true);
			// Save is switched on only when MainActivity.cardType is 0; for other values it keeps
			// the state set from the bundle.
			if (MainActivity.cardType == 0)
				buttonSave.setEnabled(true);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Supplies the weight and the four margins applied to the root view below.
		FragLayoutParams params = new FragLayoutParams(getResources());
	    
		mView = new View(getActivity());
		
		/* Default drawable */
		Drawable background = getResources().getDrawable(R.drawable.picture_frame_default_grey);
		
		// Inflating with a null root drops the XML root's layout_ attributes, which is why layout
		// params are built and set by hand below.
		mView = inflater.inflate(R.layout.prescription_add_layout, null);
		mView.setBackgroundDrawable(background);
    
		// The root fills its parent in both directions and takes params.mWeight as its share of
		// spare space.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
		                    (LinearLayout.LayoutParams.MATCH_PARENT,
		                     LinearLayout.LayoutParams.MATCH_PARENT,
		                     params.mWeight);
		
		lp.setMargins(params.marginLeft, params.marginTop, params.marginRight, params.marginBottom);
		mView.setLayoutParams(lp);
		
		return mView;
	}
	
	/*
	 * onSaveInstanceState
	 * 
	 * Save button state before orientation changes
	 * 
	 * */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Written under the same keys that onActivityCreated reads back after recreation.
		outState.putBoolean("buttonSaveState", buttonSave.isEnabled());
		outState.putBoolean("buttonClearState", buttonClearFields.isEnabled());
		outState.putString("textViewPatientText", textViewPatientName.getText().toString());
	}
	
	/*
	 * initializeControls
	 * 
	 * Initialize each control and it's listeners
	 * 
	 * */
	private void initializeControls() {
		// Views are found through the activity rather than mView, so these ids must be unique
		// across the whole activity layout.
		buttonSave = (Button)getActivity().findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(buttonSaveListener);
		
		buttonClearFields = (Button)getActivity().findViewById(R.id.buttonClearFields);
		buttonClearFields.setOnClickListener(buttonClearFieldsListener);
		
		editTextStartingDate = (EditText)getActivity().findViewById(R.id.editTextStartingDate);
		editTextStartingDate.setOnClickListener(editTextStartingDateClickListener);
		
		editTextEndDate = (EditText)getActivity().findViewById(R.id.editTextEndDate);
		editTextEndDate.setOnClickListener(editTextEndDateClickListener);
		
		this.editTextDrug = (EditText)getActivity().findViewById(R.id.editTextDrug);
		this.editTextDose = (EditText)getActivity().findViewById(R.id.editTextDose);
		this.editTextQuantity = (EditText)getActivity().findViewById(R.id.editTextQuantity);
		this.editTextInstructions = (EditText)getActivity().findViewById(R.id.editTextInstructions);
		
		// One watcher serves the four typed fields; the two date fields get click listeners
		// instead, since they are filled from a picker.
		this.editTextDrug.addTextChangedListener(keyPressListener);
		this.editTextDose.addTextChangedListener(keyPressListener);
		this.editTextQuantity.addTextChangedListener(keyPressListener);
		this.editTextInstructions.addTextChangedListener(keyPressListener);
				
		this.textViewPatientName = (TextView)getActivity().findViewById(R.id.textViewPatientName);
		this.textViewAge = (TextView)getActivity().findViewById(R.id.textViewAge);
		this.textViewDate = (TextView)getActivity().findViewById(R.id.textViewDate);
		this.textViewDoctorFullname = (TextView)getActivity().findViewById(R.id.textViewDoctorFullname);
		this.textViewDoctorQualification = (TextView)getActivity().findViewById(R.id.textViewDoctorQualification);
	}
	
	/*
	 * setPatientInfo
	 * 
	 * Display patient name, age, etc./
	 * 
	 * */
	private void setPatientInfo() {
		// Pads month and day to two digits, so month 3 and day 7 show as 03 and 07, while the
		// picker listeners below write 3 and 7.
		DateFormat dateFormater = new SimpleDateFormat("MM/dd/yyyy");
		Date today = new Date();
		this.textViewDate.setText(dateFormater.format(today));
		// Needs MainActivity.detPatientCard with its name and present-medical data set before this
		// fragment's activity is created.
		this.textViewPatientName.setText(MainActivity.detPatientCard.mName.getFullName());
		this.textViewAge.setText(MainActivity.detPatientCard.mPresentMedical.age);	
    }
	
	/*
	 * setDoctorInfo
	 * 
	 * Display doctor name and qualification
	 * 
	 * */
	private void setDoctorInfo() {
		// Needs MainActivity.LoggedDoctor with name and qualification set.
		this.textViewDoctorFullname.setText(MainActivity.LoggedDoctor.mName.getFullName());
		this.textViewDoctorQualification.setText(MainActivity.LoggedDoctor.mQualification.specialization); 
	}
	
	/*
	 * showDatePickerDialog
	 * 
	 * Displays the DatePicker interface
	 * 
	 * The acutal date picker dialog is on DatePickerDialogFragment.java
	 * 
	 * */
	private void showDatePickerDialog(DatePickerDialog.OnDateSetListener listener, String formatedDate) {
		// The field's current text is passed so the dialog can start from it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	    // Create and show the dialog.
		DialogFragment newFragment = DatePickerDialogFragment.newInstance(listener, formatedDate);
		// Shows nothing if a "dateDialog" fragment already exists, so a double tap does not stack
		// two pickers.
		if (getFragmentManager().findFragmentByTag("dateDialog") == null) { 
			newFragment.show(ft, "dateDialog");
		} 
	}
	
	/*
	 * clearFields
	 * 
	 * Clear all filled fields
	 * 
	 * */ 
	private void clearFields(){
		// Setting empty text fires keyPressListener with length 0, which leaves stopMainPolling
		// unchanged.
		editTextDrug.setText("");
		editTextStartingDate.setText("");
		editTextEndDate.setText("");
		editTextDose.setText("");
		editTextQuantity.setText("");
		editTextInstructions.setText("");
		
		// Error marks are cleared too, otherwise validation icons stay after the text is gone.
		this.editTextDrug.setError(null);
		this.editTextStartingDate.setError(null);
		this.editTextEndDate.setError(null);
		this.editTextDose.setError(null);
		this.editTextQuantity.setError(null);
		this.editTextInstructions.setError(null);
	}
	
	/*
	 * enableControls
	 * 
	 * Enable / disable all controls
	 * 
	 * */
	private void enableControls(boolean state) {
		// When enabling, only the drug field is checked: if it is already on, all six are taken to
		// be on and nothing is changed.
		if (editTextDrug.isEnabled() && state)
			return;
		
		editTextDrug.setEnabled(state);
		editTextStartingDate.setEnabled(state);
		editTextEndDate.setEnabled(state);
		editTextDose.setEnabled(state);
		editTextQuantity.setEnabled(state);
		editTextInstructions.setEnabled(state);
	}
	
	/*
	 * savePrescription
	 * 
	 * Writes all data to card and local database
	 * 
	 * */
	private void savePrescription() {
		PatientData patientData;
		
		// Builds the prescription on a fresh PatientData and writes it to the database first, then
		// to the card, in the calling thread.
		patientData = new PatientData(getActivity());
		
		try {
			// The serial is read before the card type check, so a failing read throws and reaches
			// the catch below.
			patientData.mCardInfo.cardSerialNo = patientData.getCardSerialNumber();
			
			if (!patientData.isAcos3()) {
				showAlertDialog(null, getString(R.string.label_error_invalid_card));
				return;
			}
			
			// An invalid card returns with no alert raised here.
			if (!patientData.isValidCard(patientData.mCardInfo.cardSerialNo))
				return;
			
			patientData.mCardInfo.cardIdNo = patientData.getPatientCardID();
			patientData.mCardInfo.pin = "";
			
			patientData.mPrescription.dateWritten = textViewDate.getText().toString().trim();
			patientData.mPrescription.drugName = editTextDrug.getText().toString().trim();
			patientData.mPrescription.startDate = editTextStartingDate.getText().toString().trim();
			patientData.mPrescription.endDate = editTextEndDate.getText().toString().trim();
			patientData.mPrescription.dosage = editTextDose.getText().toString().trim();
			patientData.mPrescription.drugQuantity = editTextQuantity.getText().toString().trim();
			patientData.mPrescription.instructions = editTextInstructions.getText().toString().trim();
			patientData.mPrescription.doctorName = textViewDoctorFullname.getText().toString().trim();
			patientData.mPrescription.doctorIDNo = "";
			patientData.mPrescription.doctorQualification = textViewDoctorQualification.getText().toString().trim();
			
			patientData.commitPrescriptionToDatabase();
			patientData.writePrescriptionToCard();
			
			showAlertDialog(null, getString(R.string.label_success_prescription_successfully_saved));
			// Fields are cleared only after both writes succeed; on an exception the input stays
			// so the user can retry.
			clearFields();
		}
		catch (Exception ex) {
			// Any exception's message is shown as it is.
			showAlertDialog(null, ex.getMessage());
		}	
	}
	
	/*
	 * checkPrescriptionDate
	 * 
	 * Checks if prescription dates are valid
	 * 
	 * */
	private boolean checkPrescriptionDate() {
		boolean isError = false;
		// EhrTools returns null when the two dates are acceptable, otherwise a message.
		String error = EhrTools.checkPrescriptionDate(editTextStartingDate.getText().toString(),
	    		                                      editTextEndDate.getText().toString());
		Log.d(TAG, "Check Prescription Date");
		if (error != null) {
			Log.d(TAG, "Date Error");
			isError = true;
			showAlertDialog(null, error);
			
			// Which field gets the error mark depends on the message wording: "today" marks the
			// start date, "earlier" the end date, and any other message only shows the alert.
			if (error.contains("today")) {
				Log.d(TAG, error);
				editTextStartingDate.setError(this.getString(R.string.label_error_invalid_date));
				editTextStartingDate.requestFocus();
			}
			else if (error.contains("earlier")) {
				Log.d(TAG, error);
				editTextEndDate.setError(this.getString(R.string.label_error_invalid_date));
				editTextEndDate.requestFocus();
			}
		}
		
		// Returns true on error, the opposite sense of validateFields.
		return isError;
	}
	
	/*
	 * validateFields
	 * 
	 * Checks that all fields are filled up and the prescription dates are valid
	 * 
	 * */
	private boolean validateFields() {
		// Returns true when the form is valid. Every field is checked with no early exit, so each
		// empty one gets its own error mark, while focus goes to the first empty one from top to
		// bottom. Example: drug and dose empty gives err_ctr 2, both marked, focus on drug, a
		// toast, and no date check.
		boolean isError = false;
		int err_ctr = 0;
		boolean isSetFocus = false;
		
		if ((checkEmptyField(this.editTextDrug))) { 
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
		    	this.editTextDrug.requestFocus();
			}
		}
		if (checkEmptyField(this.editTextStartingDate)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				this.editTextStartingDate.requestFocus();
			}
		}
		if (checkEmptyField(this.editTextEndDate)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				this.editTextEndDate.requestFocus();
			}
		}
		if (checkEmptyField(this.editTextDose)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				this.editTextDose.requestFocus();
			}
		}
		if (checkEmptyField(this.editTextQuantity)) {
			err_ctr++;
			if (!isSetFocus) {
				isSetFocus = true;
				this.editTextQuantity.requestFocus();
			}
		}
		// Last field, so isSetFocus need not be updated.
		if (checkEmptyField(this.editTextInstructions)) {
			err_ctr++;
			if (!isSetFocus) {
				this.editTextInstructions.requestFocus();
			}
		}
		
		if (err_ctr > 0) { 
			isError = true;
			Toast.makeText(getActivity(), getString(R.string.label_error_please_fill_up_required_fields), Toast.LENGTH_SHORT).show();
		}
		else {
			// The date check runs only when all fields are filled, so EhrTools never gets empty
			// date strings.
			isError = checkPrescriptionDate();
		}
		return !isError;
	}
	
	private boolean checkEmptyField(EditText editText) {
		boolean isError = false;
		
		// Text made only of spaces counts as empty.
		if (editText.getText().toString().trim().contentEquals("")) {
			isError = true;
			editText.setError(getString(R.string.label_error_this_field_cannot_be_empty));
		}
		
		return isError;
	}
	
	/*
	 * showAlertDialog
	 * 
	 * Messages error, success, warning, etc.
	 * 
	 * */
	public void showAlertDialog(final String title, final String text) {
		// The save task calls this from its worker thread; the alert is shown on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			
			    FragmentTransaction ft = getFragmentManager().beginTransaction();
			    // Create and show the dialog.
			    DialogFragment newFragment = AllertDialogFragment.newInstance(title, text);
	    
			    // Only one alert tagged "dialog" is shown at a time; a message arriving while one
			    // is open is not shown.
			    if (getFragmentManager().findFragmentByTag("dialog") == null)
					{ 
			    	    newFragment.show(ft, "dialog");
					} 
			}
		});
	}
	
	/**
	 * Each call starts a new RunSaveProcess; the save listener calls this only after validation
	 * passes.
	 */
	public void showProgressDialog(String title) {
		(new RunSaveProcess()).execute();
	}
		
	/**
	 * onPreExecute and onPostExecute run on the UI thread around the card and database work in
	 * doInBackground. The orientation is held during the save and handed back to the sensor when
	 * it ends, so a rotation cannot recreate the activity while the task still uses this
	 * fragment's views and getActivity().
	 */
	class RunSaveProcess extends AsyncTask<Void, Void, Void> {
		private ProgressDialogFragment progressFragment;
				
		@Override
		protected void onPreExecute() {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
		    // Create and show the dialog.
			progressFragment = ProgressDialogFragment.newInstance(getString(R.string.label_preparing_to_save));
        	// The progress dialog is kept in progressFragment so updates and the final dismiss
        	// reach the same instance.
        	progressFragment.show(ft, "progress dialog");
        	EhrTools.holdCurrentOrientation(getActivity()); 
		}
        
		@Override
		protected Void doInBackground(Void... params) {
		    PatientData patientData;
			
			patientData = new PatientData(getActivity());
			
			try {
				// This two-argument onProgressUpdate is the class's own method, called directly
				// from the worker thread, not through publishProgress. The values rise in steps
				// from 10 to 100.
				onProgressUpdate(10, getString(R.string.label_checking_information));
				
				if (!patientData.isAcos3()) {
					showAlertDialog(null, getString(R.string.label_error_invalid_card));
					return null;
				}
				patientData.mCardInfo.cardSerialNo = patientData.getCardSerialNumber();
				patientData.mCardInfo.cardIdNo = patientData.getPatientCardID();
				
				if (!patientData.isValidCard(patientData.mCardInfo.cardSerialNo))
					return null;
				
				// The inserted card must carry the serial recorded in MainActivity.lastCardSerial,
				// so the prescription only goes to the card of the patient shown on screen.
				if (!patientData.mCardInfo.cardSerialNo.contentEquals(MainActivity.lastCardSerial)) {
					showAlertDialog(null, getString(R.string.label_error_invalid_card_please_insert_card_of) + textViewPatientName.getText().toString() + "'");
					return null;
				}
				Log.d(TAG, "SERIALS " + patientData.mCardInfo.cardSerialNo + " " + MainActivity.detPatientCard.mCardInfo.cardSerialNo);
				onProgressUpdate(30, getString(R.string.label_writing_data_to_database));
				
				patientData.mPrescription.dateWritten = textViewDate.getText().toString().trim();
				patientData.mPrescription.drugName = editTextDrug.getText().toString().trim();
				patientData.mPrescription.startDate = editTextStartingDate.getText().toString().trim();
				patientData.mPrescription.endDate = editTextEndDate.getText().toString().trim();
				patientData.mPrescription.dosage = editTextDose.getText().toString().trim();
				patientData.mPrescription.drugQuantity = editTextQuantity.getText().toString().trim();
				patientData.mPrescription.instructions = editTextInstructions.getText().toString().trim();
				patientData.mPrescription.doctorName = textViewDoctorFullname.getText().toString().trim();
				patientData.mPrescription.doctorIDNo = "";
				patientData.mPrescription.doctorQualification = textViewDoctorQualification.getText().toString().trim();
							    	
				onProgressUpdate(45, getString(R.string.label_writing_data_to_card));
				
				onProgressUpdate(55, getString(R.string.label_writing_data_to_card));
				
				onProgressUpdate(65, getString(R.string.label_writing_data_to_card));
				
				// The prescription is written first, then the instructions, then the database
				// commit, so a failed card write leaves the database unchanged.
				patientData.writePrescriptionToCard();
				
				onProgressUpdate(75, getString(R.string.label_writing_data_to_card));
				
				patientData.writeInstructionToCard();
				
				onProgressUpdate(85, getString(R.string.label_writing_data_to_card));
				
				patientData.commitPrescriptionToDatabase();
				
				showAlertDialog(null, getString(R.string.label_success_prescription_successfully_saved));		
			}
			catch (Exception ex) {
				// A message containing "Failed" is shown as a card-not-registered error; the null
				// check keeps a message-less exception from throwing again.
				if (ex.getMessage() != null && ex.getMessage().contains("Failed"))
					showAlertDialog(null, getString(R.string.label_error_card_not_yet_registered_in_the_database));
				else
					showAlertDialog(null, ex.getMessage());
				return null;
			} finally {
				// Runs on every path out of the try, including the early returns for an invalid or
				// wrong card.
				patientData.close();
			}
			
			// clearFields touches views, so it is posted to the UI thread, and it is reached only
			// after a successful save.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					clearFields();
				}
			});
			
			onProgressUpdate(100, getString(R.string.label_success_finished));
			// Polling is set back to false only on success; failures leave the flag as the editing
			// handlers set it.
			MainActivity.stopMainPolling = false;
			return null;
		}
		
        /**
         * Skips the update when the progress dialog is missing or no longer attached.
         */
        protected void onProgressUpdate(int value, String message) {
			if (progressFragment != null)
	            if (progressFragment.isAdded())
	            	progressFragment.incrementProgress(value, message);
        }
		
        @Override
        protected void onPostExecute(Void result) {	        	
        	// Reached after every return from doInBackground, since all exceptions are caught
        	// there, so the dialog is always dismissed and the orientation released.
        	progressFragment.dismiss();            
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	/**
	 * The save task starts only when validateFields reports a valid form.
	 */
	private OnClickListener buttonSaveListener = new OnClickListener() {
		public void onClick(View v) {
			/* Checks if all fields are filled up */
			if (validateFields())
				showProgressDialog(getString(R.string.progress_dialog_processing));
		}
	};
	
	/**
	 * The flag is set and reset around clearFields.
	 */
	private OnClickListener buttonClearFieldsListener = new OnClickListener() {
		public void onClick(View v) {
			isButtonClearClicked = true;
			Log.d(TAG, String.valueOf(isButtonClearClicked));
			clearFields();
			isButtonClearClicked = false;
			Log.d(TAG, "False");
		}
	};
	
	/**
	 * Opening the picker removes the old error mark and sets stopMainPolling to true while the
	 * user edits.
	 */
	private OnClickListener editTextStartingDateClickListener = new OnClickListener() {
		public void onClick(View v) {
			showDatePickerDialog(mStartDateSetListener, editTextStartingDate.getText().toString()); 
			editTextStartingDate.setError(null);
			MainActivity.stopMainPolling = true;
		}
	};
	
	/**
	 * Same as the start-date handler, for the end date.
	 */
	private OnClickListener editTextEndDateClickListener = new OnClickListener() {
		public void onClick(View v) {
			showDatePickerDialog(mEditTextEndDateSetListener, editTextEndDate.getText().toString()); 
			editTextEndDate.setError(null);
			MainActivity.stopMainPolling = true;
		}
	};
	
	private OnDateSetListener mStartDateSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// monthOfYear is zero-based, hence the +1; monthOfYear 0 and dayOfMonth 5 give "1/5/"
			// followed by the year, with no zero padding.
			editTextStartingDate.setText(new StringBuilder()
			.append(monthOfYear+1).append("/")
			.append(dayOfMonth).append("/")
			.append(year).append("")
			);	
		}
		
	};
	
	private OnDateSetListener mEditTextEndDateSetListener = new OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Same M/d/year format as the start-date listener.
			editTextEndDate.setText(new StringBuilder()
			.append(monthOfYear+1).append("/")
			.append(dayOfMonth).append("/")
			.append(year).append("")
			);		
		}
	};
	
	/**
	 * Only onTextChanged does any work.
	 */
	private TextWatcher keyPressListener = new TextWatcher() {
		
		public void afterTextChanged(Editable arg0) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		// Typing into any watched field while a patient is loaded sets stopMainPolling to true;
		// changes to empty text leave the flag unchanged.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() != 0)
				if (!MainActivity.detPatientCard.mName.getFullName().contentEquals("- - -"))
					MainActivity.stopMainPolling = true;
		}
	};	
}
