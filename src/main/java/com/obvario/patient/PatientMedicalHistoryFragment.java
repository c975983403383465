/*
 * Shows, and lets the user edit, a patient's medical history form for the card held in
 * MainActivity.detPatientCard, and saves it to the card and a database through PatientData. The
 * form covers past conditions, medications, allergies, hospitalizations, family history and social
 * history. At start the controls are looked up and the stored record is loaded read-only. New
 * clears the form for a fresh entry, Edit re-reads the card and record and unlocks the form, and
 * Save validates required fields and then runs RunSaveProcess on a worker thread. Past conditions
 * are stored as a 24-bit flag integer, and family and social history as strings of code*text^
 * entries; each has a getter that builds the value from the controls and a setter that resets and
 * refills them. The static MainActivity.stopMainPolling is raised while a record is being entered
 * and lowered after a successful save or a failed card read.
 */
package com.obvario.patient;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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

public class PatientMedicalHistoryFragment extends Fragment 
{
	/**
	 * Tag for every Log.d call in this fragment, including the inner save task.
	 */
	private static String TAG = "Medical History";
	private View mView;
	private Button buttonEdit;
	private Button buttonSave;
	private Button buttonNew;
	
	/**
	 * Set true once getMedicalHistory has loaded a record for editing, and set false by New when
	 * the button still reads "New".
	 */
	private boolean isInEditMode = false;
	/**
	 * These three hold the button enabled states read back from the saved-instance Bundle.
	 * onActivityCreated applies them before its own overrides.
	 */
	private boolean buttonSaveState = false;
	private boolean buttonEditState = false;
	private boolean buttonNewState = false;
	/**
	 * Mirrors the last value passed to setFormsEditable, so onSaveInstanceState can store whether
	 * the form was unlocked.
	 */
	private boolean editBoxState = false;
	/**
	 * Serial of the card the current entry belongs to. RunSaveProcess refuses to write unless the
	 * card present at save time has this serial. It is set by getMedicalHistory, or by New from
	 * MainActivity.lastCardSerial.
	 */
	private String lastCardSerial = "";
	
	private TextView textViewPatientName;
	private TextView textViewRecordAge;
	private TextView textViewAge;
	private TextView textViewDate;
	private TextView textViewRecordDate;
	private TextView textViewDoctorFullname;
	private TextView textViewDoctorQualification;
	private TextView textViewRecordDoctor;
	private TextView textViewRecDoctorQualification;
	
	/**
	 * The 24 past-condition boxes, in order, map to bits 0x1 through 0x800000 of
	 * pastMedicalHistory in getSelectedMedicalHistory and setSelectedMedicalHistory.
	 */
	private CheckBox checkBoxHsAnemia;
	private CheckBox checkBoxHsHeartdisease;
	private CheckBox checkBoxHsHighBloodPressure;
	private CheckBox checkBoxHsRheumaticFever;
	private CheckBox checkBoxHsMitralValveProlapse;
	private CheckBox checkBoxHsThyroidProblem;
	private CheckBox checkBoxHsCancer;
	private CheckBox checkBoxHsGallBladderDisease;
	private CheckBox checkBoxHsBloodTransfusion;
	private CheckBox checkBoxHsPelvicInfection;
	private CheckBox checkBoxHsBladderInfections;
	private CheckBox checkBoxHsGenitalHerpes;
	private CheckBox checkBoxHsSeizures;
	private CheckBox checkBoxHsMigranes;
	private CheckBox checkBoxHsLiverDisease;
	private CheckBox checkBoxHsDepression;
	private CheckBox checkBoxHsDrugAlcohol;
	private CheckBox checkBoxHsGhonoSyphChlam;
	private CheckBox checkBoxHsAsthma;
	private CheckBox checkBoxHsPneumonia;
	private CheckBox checkBoxHsDiabetes;
	private CheckBox checkBoxHsSickleCellTrait;
	private CheckBox checkBoxHsBloodClot;
	private CheckBox checkBoxHsOsteopenis;
	private TextView textViewFragmentTitle;
	private EditText editTextMedications;
	private EditText editTextAllergies;
	private EditText editTextHospitalizations;
	
	/**
	 * The 12 family-history boxes map to codes 1 to 12 in the family history string. Each one
	 * pairs with the editTextPerson field of the same condition below.
	 */
	private CheckBox checkBoxFhInheritedDisease;
	private CheckBox checkBoxFhCancer;
	private CheckBox checkBoxFhDiabetes;
	private CheckBox checkBoxFhEpilepsy;
	private CheckBox checkBoxFhHeartTrouble;
	private CheckBox checkBoxFhHighBloodPressure;
	private CheckBox checkBoxFhKidneyTrouble;
	private CheckBox checkBoxFhSickleCellDisease;
	private CheckBox checkBoxFhMentalIllness;
	private CheckBox checkBoxFhStroke;
	private CheckBox checkBoxFhTuberculosis;
	private CheckBox checkBoxFhBleedingProb;
	
	/**
	 * Each person field is required by validateFields only while its family-history box is
	 * checked, and is cleared by that box's listener when the box is unchecked.
	 */
	private EditText editTextPersonInheritedDisease;
	private EditText editTextPersonCancer;
	private EditText editTextPersonDiabetes;
	private EditText editTextPersonEpilepsy;
	private EditText editTextPersonHeartTrouble;
	private EditText editTextPersonHighBlood;
	private EditText editTextPersonKidneyTrouble;
	private EditText editTextPersonSickleCell;
	private EditText editTextPersonMentalillness;
	private EditText editTextPersonStroke;
	private EditText editTextPersonTuberculosis;
	private EditText editTextPersonBleedingProblems;
	
	/**
	 * Each social-history box pairs with a quantity field and a length field. Both are required
	 * when the box is checked, and both are written as one code*quantity*length^ entry.
	 */
	private CheckBox checkBoxSmoking;
	private CheckBox checkBoxAlcohol;
	private CheckBox checkBoxStreetDrugs;
	private EditText editTextSmokingQuantity;
	private EditText editTextSmokingLength;
	private EditText editTextAlcoholQuantity;
	private EditText editTextAlcoholLength;
	private EditText editTextDrugsQuantity;
	private EditText editTextDrugsLength;
	
	private int testSel = 0;
	private String testStr = "";
	
	/**
	 * Runs after onCreateView, so the inflated layout can be searched through the activity. The
	 * order is: look up the controls, restore or default the button and form states, then fill in
	 * the patient, doctor and stored record.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// This must come first, because every later step dereferences the control fields it
		// assigns.
		initializeControls();
		
		// The defaults used when a key is missing are Save off, Edit on, New on and form locked.
		if(savedInstanceState != null) //restoring a previous state
		{
			buttonSaveState = savedInstanceState.getBoolean("buttonSaveState", false);
			buttonEditState = savedInstanceState.getBoolean("buttonEditState", true);
			buttonNewState = savedInstanceState.getBoolean("buttonNewState", true);
			editBoxState = savedInstanceState.getBoolean("editBoxState", false);
		}
		
		// On a restore these apply the saved states. On first entry they apply the field
		// initialisers (all false), and the block below corrects them.
		buttonSave.setEnabled(buttonSaveState);
		buttonEdit.setEnabled(buttonEditState);
		buttonNew.setEnabled(buttonNewState);
		setFormsEditable(editBoxState);

		// On first entry the form is locked with only New usable, and every box and field is
		// emptied before the stored record is loaded.
		if (savedInstanceState == null) //first entry
		{
			Log.d(TAG, "NULL");
			setFormsEditable(false);
			buttonSave.setEnabled(false);
			buttonNew.setEnabled(true);
			
			clearFields();
		}

		// Edit is always switched off here, whatever was restored. showMedicalHistory below turns
		// it back on only when the stored record has a doctor name.
		buttonEdit.setEnabled(false);

		// setPatientInfo puts today's date in textViewDate, but showMedicalHistory then replaces
		// it with the record's dateWritten, so the record date is what ends up shown.
		setPatientInfo();
		setDoctorInfo();
		showMedicalHistory();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, gives it the grey frame background, and wraps it in LinearLayout
	 * parameters that fill the parent with the weight and margins from FragLayoutParams.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// FragLayoutParams supplies mWeight and the four margins from the app resources.
		FragLayoutParams params = new FragLayoutParams(getResources());

		mView = new View(getActivity());
		
		Drawable background = getResources().getDrawable(R.drawable.picture_frame_default_grey);
			
		// Inflating with a null root drops the layout_ attributes of the XML root. That is why the
		// LinearLayout parameters are built by hand below.
		mView = inflater.inflate(R.layout.patient_medical_history_layout, null); // load the layout 
		mView.setBackgroundDrawable(background);
		
		//Set the parameter of layout
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, params.mWeight);
		lp.setMargins(params.marginLeft, 
				      params.marginTop, 
				      params.marginRight, 
				      params.marginBottom ); 
		// Without these parameters the view would get its container's defaults and ignore the
		// configured weight and margins.
		mView.setLayoutParams(lp);

		return mView;
	}
	
	/**
	 * Stores the live enabled state of the three buttons plus editBoxState under the keys that
	 * onActivityCreated reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("buttonSaveState", buttonSave.isEnabled());
		outState.putBoolean("buttonEditState", buttonEdit.isEnabled());
		outState.putBoolean("buttonNewState", buttonNew.isEnabled());
		// editBoxState is written instead of querying a control, because setFormsEditable sets
		// many controls and this flag records the value it last used.
		outState.putBoolean("editBoxState", editBoxState);
	}
	
	/**
	 * Looks up every control through the activity's view hierarchy and attaches the click
	 * listeners. It must run after the fragment view is attached, which is why it is called from
	 * onActivityCreated.
	 */
	private void initializeControls()
	{
		buttonNew = (Button) getActivity().findViewById(R.id.buttonNew);
		// setOnClickListener makes a view clickable. For the checkboxes this is why
		// setFormsEditable must run after this method, since it is what makes them non-clickable
		// again.
		buttonNew.setOnClickListener(buttonNewListener);
		
		buttonEdit = (Button) getActivity().findViewById(R.id.buttonEdit);
		buttonEdit.setOnClickListener(buttonEditListener);
		
		buttonSave = (Button) getActivity().findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(buttonSaveListener);
		
		textViewFragmentTitle = (TextView) getActivity().findViewById(R.id.textViewFragmentTitle);
		textViewRecordDate = (TextView) getActivity().findViewById(R.id.textViewRecordDate);
		textViewRecordAge = (TextView) getActivity().findViewById(R.id.textViewRecordAge);
		
		checkBoxHsAnemia = (CheckBox) getActivity().findViewById(R.id.checkBoxHsAnemia);
		checkBoxHsHeartdisease  = (CheckBox) getActivity().findViewById(R.id.checkBoxHsHeartdisease);
		checkBoxHsHighBloodPressure  = (CheckBox) getActivity().findViewById(R.id.checkBoxHsHighBloodPressure);
		checkBoxHsRheumaticFever  = (CheckBox) getActivity().findViewById(R.id.checkBoxHsRheumaticFever);
		checkBoxHsMitralValveProlapse  = (CheckBox) getActivity().findViewById(R.id.checkBoxHsMitralValveProlapse);
		checkBoxHsThyroidProblem = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsThyroidProblem);
		checkBoxHsCancer = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsCancer);
		checkBoxHsGallBladderDisease  = (CheckBox) getActivity().findViewById(R.id.checkBoxHsGallBladderDisease);
		checkBoxHsBloodTransfusion = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsBloodTransfusion);
		checkBoxHsPelvicInfection = (CheckBox) getActivity().findViewById(R.id.checkBoxHsPelvicInfection);
		checkBoxHsBladderInfections  = (CheckBox) getActivity().findViewById(R.id.checkBoxHsBladderInfections);
		checkBoxHsGenitalHerpes  = (CheckBox) getActivity().findViewById(R.id.checkBoxHsGenitalHerpes);
		checkBoxHsSeizures = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsSeizures);
		checkBoxHsMigranes = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsMigranes);
		checkBoxHsLiverDisease = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsLiverDisease);
		checkBoxHsDepression = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsDepression);
		checkBoxHsDrugAlcohol = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsDrugAlcohol);
		checkBoxHsGhonoSyphChlam = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsGhonoSyphChlam);
		checkBoxHsAsthma = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsAsthma);
		checkBoxHsPneumonia = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsPneumonia);
		checkBoxHsDiabetes = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsDiabetes);
		checkBoxHsSickleCellTrait = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsSickleCellTrait);
		checkBoxHsBloodClot = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsBloodClot);
		checkBoxHsOsteopenis = (CheckBox)  getActivity().findViewById(R.id.checkBoxHsOsteopenis);
		editTextMedications = (EditText)  getActivity().findViewById(R.id.editTextMedications);
		editTextAllergies = (EditText)  getActivity().findViewById(R.id.editTextAllergies);
		editTextHospitalizations = (EditText)  getActivity().findViewById(R.id.editTextHospitalizations);
		
		// Only the family and social checkboxes get listeners, so unchecking one clears its text
		// fields. The past-condition boxes have none.
		checkBoxFhInheritedDisease = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhInheritedDisease);
		checkBoxFhInheritedDisease.setOnClickListener(checkBoxFhInheritedDiseaseListener);
		
		checkBoxFhCancer = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhCancer);
		checkBoxFhCancer.setOnClickListener(checkBoxFhCancerListener);
		
		checkBoxFhDiabetes = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhDiabetes);
		checkBoxFhDiabetes.setOnClickListener(checkBoxFhDiabetesListener);
		
		checkBoxFhEpilepsy = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhEpilepsy);
		checkBoxFhEpilepsy.setOnClickListener(checkBoxFhEpilepsyListener);
		
		checkBoxFhHeartTrouble = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhHeartTrouble);
		checkBoxFhHeartTrouble.setOnClickListener(checkBoxFhHeartTroubleListener);
		
		checkBoxFhHighBloodPressure = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhHighBloodPressure);
		checkBoxFhHighBloodPressure.setOnClickListener(checkBoxFhBloodPressureListener);
		
		checkBoxFhKidneyTrouble = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhKidneyTrouble);
		checkBoxFhKidneyTrouble.setOnClickListener(checkBoxFhKidneyTroubleListener);
		
		checkBoxFhSickleCellDisease = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhSickleCellDisease);
		checkBoxFhSickleCellDisease.setOnClickListener(checkBoxFhSickleCellListener);
		
		checkBoxFhMentalIllness = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhMentalIllness);
		checkBoxFhMentalIllness.setOnClickListener(checkBoxFhMentalIllnessListener);
		
		checkBoxFhStroke = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhStroke);
		checkBoxFhStroke.setOnClickListener(checkBoxFhStrokeListener);
		
		checkBoxFhTuberculosis = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhTuberculosis);
		checkBoxFhTuberculosis.setOnClickListener(checkBoxFhTuberculosisListener);
		
		checkBoxFhBleedingProb = (CheckBox)  getActivity().findViewById(R.id.checkBoxFhBleedingProb);
		checkBoxFhBleedingProb.setOnClickListener(checkBoxFhBleedingProbListener);
		
		editTextPersonInheritedDisease = (EditText)  getActivity().findViewById(R.id.editTextPersonInheritedDisease);
		editTextPersonCancer = (EditText)  getActivity().findViewById(R.id.editTextPersonCancer);
		editTextPersonDiabetes = (EditText)  getActivity().findViewById(R.id.editTextPersonDiabetes);
		editTextPersonEpilepsy = (EditText)  getActivity().findViewById(R.id.editTextPersonEpilepsy);
		editTextPersonHeartTrouble = (EditText)  getActivity().findViewById(R.id.editTextPersonHeartTrouble);
		editTextPersonHighBlood = (EditText)  getActivity().findViewById(R.id.editTextPersonHighBlood);
		editTextPersonKidneyTrouble = (EditText)  getActivity().findViewById(R.id.editTextPersonKidneyTrouble);
		editTextPersonSickleCell = (EditText)  getActivity().findViewById(R.id.editTextPersonSickleCell);
		editTextPersonMentalillness = (EditText)  getActivity().findViewById(R.id.editTextPersonMentalillness);
		editTextPersonStroke = (EditText)  getActivity().findViewById(R.id.editTextPersonStroke);
		editTextPersonTuberculosis = (EditText)  getActivity().findViewById(R.id.editTextPersonTuberculosis);
		editTextPersonBleedingProblems = (EditText)  getActivity().findViewById(R.id.editTextPersonBleedingProblems);
		
		checkBoxSmoking = (CheckBox)  getActivity().findViewById(R.id.checkBoxSmoking);
		checkBoxSmoking.setOnClickListener(checkBoxSmokingListener);
		
		checkBoxAlcohol = (CheckBox)  getActivity().findViewById(R.id.checkBoxAlcohol);
		checkBoxAlcohol.setOnClickListener(checkBoxAlcoholListener);
		
		checkBoxStreetDrugs = (CheckBox)  getActivity().findViewById(R.id.checkBoxStreetDrugs);
		checkBoxStreetDrugs.setOnClickListener(checkBoxDrugsListener);

		editTextSmokingQuantity = (EditText)  getActivity().findViewById(R.id.editTextSmokingQuantity);
		editTextSmokingLength = (EditText)  getActivity().findViewById(R.id.editTextSmokingLength);
		editTextAlcoholQuantity = (EditText)  getActivity().findViewById(R.id.editTextAlcoholQuantity);
		editTextAlcoholLength = (EditText)  getActivity().findViewById(R.id.editTextAlcoholLength);
		editTextDrugsQuantity = (EditText)  getActivity().findViewById(R.id.editTextDrugsQuantity);
		editTextDrugsLength = (EditText)  getActivity().findViewById(R.id.editTextDrugsLength);
		
		textViewPatientName = (TextView)  getActivity().findViewById(R.id.textViewPatientName);
		textViewAge = (TextView)  getActivity().findViewById(R.id.textViewAge);
		textViewDate = (TextView)  getActivity().findViewById(R.id.textViewDate);
		
		textViewDoctorFullname = (TextView)  getActivity().findViewById(R.id.textViewDoctorFullname);
		textViewDoctorQualification = (TextView)  getActivity().findViewById(R.id.textViewDoctorQualification);
		
		textViewRecordDoctor = (TextView)  getActivity().findViewById(R.id.textViewRecordDoctor);
		textViewRecDoctorQualification = (TextView)  getActivity().findViewById(R.id.textViewRecDoctorQualification);
		
		// The title and the record-age label are reset to their default texts here, and again by
		// showMedicalHistory.
		textViewFragmentTitle.setText(getString(R.string.patient_medical_history_label_title));
		textViewRecordAge.setText(getString(R.string.label_age));
		
		//fixed button
		if (!MainActivity.detPatientCard.mCardInfo.cardSerialNo.contentEquals(""))
		{
			// Edit is enabled when the shared card object has a serial, but onActivityCreated
			// switches it off again straight after this method returns.
			buttonEdit.setEnabled(true); //enable edit
		}
	}

	//clear text recorded by in view
	private void clearRecordedBy()
	{
		// Dashes replace the name and qualification of whoever recorded the shown entry, while a
		// new or edited entry is being typed.
		textViewRecordDoctor.setText("-");
		textViewRecDoctorQualification.setText("-");
	}
	
	//set the age from the card's birth date
	private void setCurrentAge()
	{
		// The age here is computed from the card's birthDate by EhrTools.getAge, unlike
		// setPatientInfo, which shows the age stored in the medical history record.
		textViewRecordAge.setText(getString(R.string.label_current_age));
		textViewAge.setText(EhrTools.getAge(MainActivity.detPatientCard.mParticulars.birthDate));
	}
	
	private void setCurrentDate()
	{
		textViewRecordDate.setText(getString(R.string.label_current_date));
		// "M/d/yyyy" gives month and day without zero padding, while setPatientInfo uses the
		// padded "MM/dd/yyyy". The date text is saved as dateWritten as it is shown.
		DateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
		Date date = new Date();
		textViewDate.setText(dateFormat.format(date));
	}
	
	//set patient info
	private void setPatientInfo()
	{
		// Today's date is written here, but callers that load a record afterwards overwrite
		// textViewDate with the record's date.
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		Date date = new Date();
	
		textViewDate.setText(dateFormat.format(date));
		textViewPatientName.setText(MainActivity.detPatientCard.mName.getFullName());
		// This is the age stored with the last loaded medical history record, not one computed
		// from the birth date.
		textViewAge.setText(MainActivity.detPatientCard.mMedicalHistory.age); 
	}
	
	//set logged doctor info
	private void setDoctorInfo()
	{
		// Shows the logged-in doctor. RunSaveProcess copies these two views into the record's
		// doctorName and doctorQualification.
		textViewDoctorFullname.setText(MainActivity.LoggedDoctor.mName.getFullName()); 
		textViewDoctorQualification.setText(MainActivity.LoggedDoctor.mQualification.specialization);
	}
	
	//validate the fields 
	private boolean validateFields()
	{
		// Returns false and shows a toast when any checked family or social box has an empty or
		// whitespace-only field. Every such field gets an error marker, but focus goes only to the
		// first one in this checking order. For example, with Heart trouble and Stroke checked and
		// both person fields blank, err_ctr ends at 2, the heart-trouble field gets focus, and
		// false is returned.
		boolean isValid = true;
		int err_ctr = 0;
		boolean isSetFocus = false;
		
		//inheritance = 1 
		//cancer = 2
		//diabetes = 3
		//epilepsy = 4
		//heart trouble = 5
		//high blood persure = 6
		//kidney trouble = 7
		//sickle cell disease = 8
		//mental illness = 9
		//stroke = 10
		//tuberculosis = 11
		//bleeding probles = 12
		
		Log.d(TAG, "Validate fields");
		
		//validate fields  
		if (checkBoxFhInheritedDisease.isChecked()) //inheritance 
		{ 
			// Fields whose box is unchecked are never examined, so their content does not matter
			// to validation.
			if (checkEmptyField(editTextPersonInheritedDisease) ) err_ctr++; //if true: empty field
			// err_ctr first becomes positive right after the first failing field is counted.
			// isSetFocus then locks focus on that field for the rest of the checks.
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextPersonInheritedDisease.requestFocus(); }
		}
		if (checkBoxFhHeartTrouble.isChecked())   //if heart trouble is checked
		{
			if (checkEmptyField(editTextPersonHeartTrouble)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) )  {isSetFocus = true; editTextPersonHeartTrouble.requestFocus(); }
		}
		if (checkBoxFhMentalIllness.isChecked()) //mental illness
		{
			if (checkEmptyField(editTextPersonMentalillness)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) )  {isSetFocus = true; editTextPersonMentalillness.requestFocus(); }
		}
		if (checkBoxFhCancer.isChecked()) //cancler
		{
			if (checkEmptyField(editTextPersonCancer)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) )  {isSetFocus = true; editTextPersonCancer.requestFocus(); }
		}
		if (checkBoxFhHighBloodPressure.isChecked())  //high blood pressure
		{
			if (checkEmptyField(editTextPersonHighBlood)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) )  {isSetFocus = true; editTextPersonHighBlood.requestFocus(); }
		}
		if (checkBoxFhStroke.isChecked()) //stroke
		{
			if (checkEmptyField(editTextPersonStroke)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) )  {isSetFocus = true; editTextPersonStroke.requestFocus(); }
		}
		if (checkBoxFhDiabetes.isChecked()) //diabetes 
		{
			if (checkEmptyField(editTextPersonDiabetes)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextPersonDiabetes.requestFocus(); }
		}
		if (checkBoxFhKidneyTrouble.isChecked()) //kidney trouble
		{
			if (checkEmptyField(editTextPersonKidneyTrouble)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextPersonKidneyTrouble.requestFocus(); }
		}
		if (checkBoxFhTuberculosis.isChecked()) //tuberculosis
		{
			if (checkEmptyField(editTextPersonTuberculosis)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextPersonTuberculosis.requestFocus(); }
		}
		if (checkBoxFhEpilepsy.isChecked()) //epilepsy
		{
			if (checkEmptyField(editTextPersonEpilepsy)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextPersonEpilepsy.requestFocus(); }
		}
		if (checkBoxFhSickleCellDisease.isChecked()) //sickle cell disease 
		{
			if (checkEmptyField(editTextPersonSickleCell)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextPersonSickleCell.requestFocus(); }
		}
		if (checkBoxFhBleedingProb.isChecked()) //bleeding problems
		{
			if (checkEmptyField(editTextPersonBleedingProblems)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextPersonBleedingProblems.requestFocus(); }
		}

		// Both quantity and length are required for each checked social habit, smoking first, then
		// alcohol, then street drugs.
		if (checkBoxSmoking.isChecked()) //smoking
		{
			if (checkEmptyField(editTextSmokingQuantity)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextSmokingQuantity.requestFocus(); }
			if (checkEmptyField(editTextSmokingLength)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextSmokingLength.requestFocus(); }
		}
		
		if (checkBoxAlcohol.isChecked()) //alcohol
		{
			if (checkEmptyField(editTextAlcoholQuantity)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextAlcoholQuantity.requestFocus(); }
			if (checkEmptyField(editTextAlcoholLength)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextAlcoholLength.requestFocus(); }
		}
		
		if (checkBoxStreetDrugs.isChecked()) //streetdrugs
		{
			if (checkEmptyField(editTextDrugsQuantity)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) {isSetFocus = true; editTextDrugsQuantity.requestFocus(); }
			if (checkEmptyField(editTextDrugsLength)) err_ctr++;
			if ( (!isSetFocus) && (err_ctr > 0) ) { editTextDrugsLength.requestFocus(); }
		}
		
		//check object errors
		if (err_ctr > 0)
		{
			// A single toast covers all errors; the per-field messages come from checkEmptyField.
			Toast.makeText( getActivity(), getString(R.string.label_error_please_fill_up_required_fields), 
					Toast.LENGTH_SHORT).show();
			
			isValid = false;
		}

		return isValid;
	}
	
	/**
	 * Returns true when the text, after trim, is empty, and marks the field with an error message.
	 * A non-empty field is left untouched, so an error set earlier is not cleared here.
	 */
	private boolean checkEmptyField(EditText editText)
	{
		boolean result = false;
		
		 // trim makes a field of spaces count as empty, so "   " fails while " x " passes.
		 if (editText.getText().toString().trim().equals(""))
		 {
			 editText.setError(getString(R.string.label_error_this_field_cannot_be_empty)); 
			 result = true;
		 }
		 
		 return result;
	}
	
	/**
	 * Runs the same card checks and writes as RunSaveProcess, but on the calling thread and with
	 * the database committed before the card writes. It has no serial comparison against
	 * lastCardSerial and no progress reporting.
	 */
	private void saveMedicalHistory()
	{
	    try 
		{
		 	PatientData patientData = new PatientData(getActivity());
		 	
		 	// A new PatientData is created, and the serial is read from the card itself rather
		 	// than taken from the shared MainActivity.detPatientCard.
		 	patientData.mCardInfo.cardSerialNo = patientData.getCardSerialNumber();
		 	
	        // When isAcos3 returns false, an alert is shown and nothing is written. When
	        // isValidCard returns false, nothing is written and no alert is shown.
	        if (!patientData.isAcos3())
	        {
	        	showAlertDialog(null,getString(R.string.label_error_invalid_card));
	        }
	        else
	        {
	        	//check if card is valid
	        	if (patientData.isValidCard(patientData.mCardInfo.cardSerialNo) )
	        	{
	        		patientData.mCardInfo.cardIdNo = patientData.getPatientCardID();
	        		patientData.mCardInfo.pin = "sample";
	        		
	    			patientData.mMedicalHistory.dateWritten = textViewDate.getText().toString();
	    			patientData.mMedicalHistory.age = textViewAge.getText().toString();
	    			patientData.mMedicalHistory.pastMedicalHistory = getSelectedMedicalHistory();
	    			patientData.mMedicalHistory.medications = editTextMedications.getText().toString();
	    			patientData.mMedicalHistory.allergies = editTextAllergies.getText().toString();
	    			patientData.mMedicalHistory.hospitalization = editTextHospitalizations.getText().toString();
	    			patientData.mMedicalHistory.familyHistory = getSelectedFamilyHistory();
	    			patientData.mMedicalHistory.socialHistory = getSelectedSocialHistory();
	    			
	    	    	/*Write data Pat-doc Medinfo table (doctor & patient communication) */
	    			patientData.mMedicalHistory.doctorName = textViewDoctorFullname.getText().toString();
	    			patientData.mMedicalHistory.doctorIDNo = "";
	    			patientData.mMedicalHistory.doctorQualification = textViewDoctorQualification.getText().toString();
	    			
	    			// The database commit runs first, then the four card writes in order. An
	    			// exception in any step jumps to the catch, so the steps after it are skipped.
	    			patientData.commitMedicalHistoryToDatabase(); //write data to Pat-doc MedInfo table
	    			patientData.writeMedicalHistoryToCard();
	    			patientData.writePastMedicationsToCard();
	    			patientData.writePastAllergiesToCard();
	    			patientData.writePastHospitalizationToCard();
	    			
	    			patientData.close();
	    			
	    	    	showAlertDialog(null, getString(R.string.label_medical_history_successfully_saved));
	        	}
	        }
		} 
        catch (Exception ex)
        {
        	// The exception message is shown as it is in the alert.
        	showAlertDialog(null, ex.getMessage()); 
        	Log.d(TAG, "Exception");
        }
	}
	
	/**
	 * Reloads the record into the shared MainActivity.detPatientCard from the database and copies
	 * every part of it into the form. After a save, this is what shows the data as stored.
	 */
	private void showMedicalHistory()
	{
		// This is the same object as MainActivity.detPatientCard, so the two age assignments below
		// read the same value.
		PatientData patientData = MainActivity.detPatientCard;
		
 		// Must run before the view updates, because they read mMedicalHistory, which this call
 		// refreshes.
 		patientData.updateMedicalHistoryFromDatabase();
 		
 		textViewRecordDate.setText(getString(R.string.patient_editor_present_medical_label_record_date));
   		textViewAge.setText(MainActivity.detPatientCard.mMedicalHistory.age);
   		textViewDate.setText(patientData.mMedicalHistory.dateWritten);
   		textViewAge.setText(patientData.mMedicalHistory.age);

   		// setSelectedMedicalHistory empties the medications, allergies and hospitalization fields.
   		// The three setText calls that follow must stay after it, or they would be wiped.
   		setSelectedMedicalHistory(patientData.mMedicalHistory.pastMedicalHistory);
   		editTextMedications.setText(patientData.mMedicalHistory.medications);
   		editTextAllergies.setText(patientData.mMedicalHistory.allergies);
   		editTextHospitalizations.setText(patientData.mMedicalHistory.hospitalization);
   		
   		setSelectedFamilyHistory(patientData.mMedicalHistory.familyHistory);
   		setSelectedSocialHistory(patientData.mMedicalHistory.socialHistory);
   		
   		textViewRecordDoctor.setText(patientData.mMedicalHistory.doctorName);
   		textViewRecDoctorQualification.setText(patientData.mMedicalHistory.doctorQualification);
   		
   		textViewFragmentTitle.setText(getString(R.string.patient_medical_history_label_title));
   		// Resets the title and record-age label in case a New or Edit action changed them.
   		textViewRecordAge.setText(getString(R.string.label_age)); //representing the record age
   		
   		//fixed button
   		if (!MainActivity.detPatientCard.mMedicalHistory.doctorName.contentEquals(""))
		{
   			// A non-empty doctorName is taken to mean a record exists. Edit is then offered, New
   			// is relabelled with the clear string and disabled, and Save is turned off. With an
   			// empty doctorName the button states are left as the caller set them.
   			buttonEdit.setEnabled(true); //enable edit
   			buttonNew.setText(getString(R.string.common_button_clear));
   			buttonNew.setEnabled(false);
   			buttonSave.setEnabled(false);
		}
	}
	
	/**
	 * Called by the Edit listener after it has unlocked the form. It re-reads the card's serial,
	 * checks the card, and reloads and shows the stored record for editing. On success, Edit ends
	 * disabled and New enabled, and polling stays stopped. On an exception, the form is locked
	 * again, Save is disabled and polling resumes.
	 */
	private void getMedicalHistory()
	{
		PatientData patientData = MainActivity.detPatientCard;
		try
		{
		 	patientData.mCardInfo.cardSerialNo = patientData.getCardSerialNumber();
		 	// Remembered before any check, so even a card that later fails isAcos3 or isValidCard
		 	// becomes the serial RunSaveProcess compares against.
		 	lastCardSerial = patientData.mCardInfo.cardSerialNo;
		 	
	        if (!patientData.isAcos3())
	        {
	        	showAlertDialog(null,getString(R.string.label_error_invalid_card));
	        }
	        else
	        {
	        	//check if card is valid
	        	if (patientData.isValidCard(patientData.mCardInfo.cardSerialNo) )
	        	{
			 		// The form is emptied first, so fields the loaded record does not set, such as
			 		// error markers, do not carry over.
			 		clearFields(); //clear the fields
			 		patientData.updateMedicalHistoryFromDatabase();
			 		
			 		// These overwrite the current date, age and blank recorded-by values the Edit
			 		// listener set just before the call, so the stored record's values are what
			 		// show.
			 		textViewRecordDate.setText(getString(R.string.patient_editor_present_medical_label_record_date));
			   		textViewAge.setText(MainActivity.detPatientCard.mMedicalHistory.age);
			   		textViewDate.setText(patientData.mMedicalHistory.dateWritten);
			   		textViewAge.setText(patientData.mMedicalHistory.age);
	
			   		setSelectedMedicalHistory(patientData.mMedicalHistory.pastMedicalHistory);
			   		editTextMedications.setText(patientData.mMedicalHistory.medications);
			   		editTextAllergies.setText(patientData.mMedicalHistory.allergies);
			   		editTextHospitalizations.setText(patientData.mMedicalHistory.hospitalization);
			   		
			   		setSelectedFamilyHistory(patientData.mMedicalHistory.familyHistory);
			   		setSelectedSocialHistory(patientData.mMedicalHistory.socialHistory);
			   		
			   		textViewRecordDoctor.setText(patientData.mMedicalHistory.doctorName);
			   		textViewRecDoctorQualification.setText(patientData.mMedicalHistory.doctorQualification);
			   		
			   		textViewFragmentTitle.setText(getString(R.string.patient_medical_history_label_title));
			   		textViewRecordAge.setText(getString(R.string.label_age)); //representing the record age
			   		
			   		//fixed button
			   		if (!MainActivity.detPatientCard.mMedicalHistory.doctorName.contentEquals(""))
					{
			   			// These states are partly overridden below: Edit is switched off again and
			   			// New back on. Only New's relabelling survives when a record exists.
			   			buttonEdit.setEnabled(true); //enable edit
			   			buttonNew.setText(getString(R.string.common_button_clear)); 
			   			buttonNew.setEnabled(false);
					}
			   		
				    // The serial is read again from the card here, replacing the value taken at
				    // the start of the method.
				    isInEditMode = true; //set flag to true
				    lastCardSerial = patientData.getCardSerialNumber();
				    
				    buttonEdit.setEnabled(false);
				    buttonNew.setEnabled(true);
	    			// Card polling stays stopped while the record is being edited. RunSaveProcess
	    			// releases it after a successful save.
	    			MainActivity.stopMainPolling = true;
	        	}
	        }
		}
        catch(Exception e)
        {
        	// Undoes the unlocking done by the Edit listener, so a failed card read leaves the
        	// form read-only with Save off.
        	Log.d(TAG, "Invalid card");
	    	buttonSave.setEnabled(false);
	    	setFormsEditable(false);
	    	// Messages containing "Failed" are replaced by the generic invalid-card text. Others,
	    	// including a null message, are shown as they are.
	    	if (e.getMessage() != null && e.getMessage().contains("Failed") )
	    	{
	    		showAlertDialog(null, getString(R.string.label_error_invalid_card));
	    	}
	    	else
	    	{
	    		showAlertDialog(null, e.getMessage());
	    	}
        	// Polling resumes so a card can be presented again.
        	MainActivity.stopMainPolling = false;
        }
	}
	
	//PatientHistory
	private int getSelectedMedicalHistory()
	{
		// Builds the past-condition bitmask, one bit per checkbox from bit 0x1 (anemia) to
		// 0x800000 (the last box), 24 bits in all. For example, anemia, thyroid problem and
		// diabetes checked give 1 | 32 | 1048576 = 1048609.
		int historyCode = 0;
		
		if (checkBoxHsAnemia.isChecked()) 
		{
			// Bitwise OR sets the bit without disturbing the others, so the result does not depend
			// on the order of the checks.
			historyCode = historyCode | 1;
		}
		if (checkBoxHsHeartdisease.isChecked()) 
		{
			historyCode = historyCode | 2;
		}
		if (checkBoxHsHighBloodPressure.isChecked()) 
		{
			historyCode = historyCode | 4;
		}
		if (checkBoxHsRheumaticFever.isChecked()) 
		{
			historyCode = historyCode | 8;
		}
		if (checkBoxHsMitralValveProlapse.isChecked()) 
		{
			historyCode = historyCode | 16;
		}
		if (checkBoxHsThyroidProblem.isChecked()) 
		{
			historyCode = historyCode | 32;
		}
		if (checkBoxHsCancer.isChecked()) 
		{
			historyCode = historyCode | 64;
		}
		if (checkBoxHsGallBladderDisease.isChecked()) 
		{
			historyCode = historyCode | 128;
		}
		if (checkBoxHsBloodTransfusion.isChecked()) 
		{
			historyCode = historyCode | 256;
		}
		if (checkBoxHsPelvicInfection.isChecked()) 
		{
			historyCode = historyCode | 512;
		}
		if (checkBoxHsBladderInfections.isChecked()) 
		{
			historyCode = historyCode | 1024;
		}
		if (checkBoxHsGenitalHerpes.isChecked()) 
		{
			historyCode = historyCode | 2048;
		}
		if (checkBoxHsSeizures.isChecked()) 
		{
			historyCode = historyCode | 4096;
		}
		if (checkBoxHsMigranes.isChecked()) 
		{
			historyCode = historyCode | 8192;
		}
		if (checkBoxHsLiverDisease.isChecked()) 
		{
			historyCode = historyCode | 16384;
		}
		if (checkBoxHsDepression.isChecked()) 
		{
			historyCode = historyCode | 32768;
		}
		if (checkBoxHsDrugAlcohol.isChecked()) 
		{
			historyCode = historyCode | 65536;
		}
		if (checkBoxHsGhonoSyphChlam.isChecked()) 
		{
			historyCode = historyCode | 131072;
		}
		if (checkBoxHsAsthma.isChecked()) 
		{
			historyCode = historyCode | 262144;
		}
		if (checkBoxHsPneumonia.isChecked()) 
		{
			historyCode = historyCode | 524288;
		}
		if (checkBoxHsDiabetes.isChecked()) 
		{
			historyCode = historyCode | 1048576;
		}
		if (checkBoxHsSickleCellTrait.isChecked()) 
		{
			historyCode = historyCode | 2097152;
		}
		if (checkBoxHsBloodClot.isChecked()) 
		{
			historyCode = historyCode | 4194304;
		}
		if (checkBoxHsOsteopenis.isChecked()) 
		{
			historyCode = historyCode | 8388608;
		}
		
		// 0 means no condition is checked. The top bit used is 0x800000, so the value is never
		// negative.
		return historyCode;
	}
	
	//PatientHistory
	private void setSelectedMedicalHistory(int selectionCode)
	{
		// Every box is unchecked first, so a bit that is clear in selectionCode leaves its box
		// unchecked instead of keeping an earlier state.
		checkBoxHsAnemia.setChecked(false);
		checkBoxHsHeartdisease.setChecked(false);
		checkBoxHsHighBloodPressure.setChecked(false);
		checkBoxHsRheumaticFever.setChecked(false);
		checkBoxHsMitralValveProlapse.setChecked(false);
		checkBoxHsThyroidProblem.setChecked(false);
		checkBoxHsCancer.setChecked(false);
		checkBoxHsGallBladderDisease.setChecked(false);
		checkBoxHsBloodTransfusion.setChecked(false);
		checkBoxHsPelvicInfection.setChecked(false);
		checkBoxHsBladderInfections.setChecked(false);
		checkBoxHsGenitalHerpes.setChecked(false);
		checkBoxHsSeizures.setChecked(false);
		checkBoxHsMigranes.setChecked(false);
		checkBoxHsLiverDisease.setChecked(false);
		checkBoxHsDepression.setChecked(false);
		checkBoxHsDrugAlcohol.setChecked(false);
		checkBoxHsGhonoSyphChlam.setChecked(false);
		checkBoxHsAsthma.setChecked(false);
		checkBoxHsPneumonia.setChecked(false);
		checkBoxHsDiabetes.setChecked(false);
		checkBoxHsSickleCellTrait.setChecked(false);
		checkBoxHsBloodClot.setChecked(false);
		checkBoxHsOsteopenis.setChecked(false);
		
		// These three text fields are also emptied here. Callers must set medications, allergies
		// and hospitalization after calling this method, as showMedicalHistory and
		// getMedicalHistory do.
		editTextMedications.setText("");
		editTextAllergies.setText("");
		editTextHospitalizations.setText("");
		
		//iterate bits
		if ((selectionCode & 0x01) != 0) 
		{
			// Each mask matches the value the getter ORs in for the same box. Decoding 1048609
			// checks anemia (0x1), thyroid problem (0x20) and diabetes (0x100000).
			checkBoxHsAnemia.setChecked(true);
		}
		if ((selectionCode & 0x02) != 0) 
		{
			checkBoxHsHeartdisease.setChecked(true);
		}
		if ((selectionCode & 0x04) != 0) 
		{
			checkBoxHsHighBloodPressure.setChecked(true);
		}
		if ((selectionCode & 0x08) != 0) 
		{
			checkBoxHsRheumaticFever.setChecked(true);
		}
		if ((selectionCode & 0x10) != 0) 
		{
			checkBoxHsMitralValveProlapse.setChecked(true);
		}
		if ((selectionCode & 0x20) != 0) 
		{
			checkBoxHsThyroidProblem.setChecked(true);
		}
		if ((selectionCode & 0x40) != 0) 
		{
			checkBoxHsCancer.setChecked(true);
		}
		if ((selectionCode & 0x80) != 0) 
		{
			checkBoxHsGallBladderDisease.setChecked(true);
		}
		if ((selectionCode & 0x100) != 0) 
		{
			checkBoxHsBloodTransfusion.setChecked(true);
		}
		if ((selectionCode & 0x200) != 0) 
		{
			checkBoxHsPelvicInfection.setChecked(true);
		}
		if ((selectionCode & 0x400) != 0) 
		{
			checkBoxHsBladderInfections.setChecked(true);
		}
		if ((selectionCode & 0x800) != 0) 
		{
			checkBoxHsGenitalHerpes.setChecked(true);
		}
		if ((selectionCode & 0x1000) != 0) 
		{
			checkBoxHsSeizures.setChecked(true);
		}
		if ((selectionCode & 0x2000) != 0) 
		{
			checkBoxHsMigranes.setChecked(true);
		}
		if ((selectionCode & 0x4000) != 0) 
		{
			checkBoxHsLiverDisease.setChecked(true);
		}
		if ((selectionCode & 0x8000) != 0) 
		{
			checkBoxHsDepression.setChecked(true);
		}
		if ((selectionCode & 0x10000) != 0) 
		{
			checkBoxHsDrugAlcohol.setChecked(true);
		}
		if ((selectionCode & 0x20000) != 0) 
		{
			checkBoxHsGhonoSyphChlam.setChecked(true);
		}
		if ((selectionCode & 0x40000) != 0) 
		{
			checkBoxHsAsthma.setChecked(true);
		}
		if ((selectionCode & 0x80000) != 0) 
		{
			checkBoxHsPneumonia.setChecked(true);
		}
		if ((selectionCode & 0x100000) != 0) 
		{
			checkBoxHsDiabetes.setChecked(true);
		}
		if ((selectionCode & 0x200000) != 0) 
		{
			checkBoxHsSickleCellTrait.setChecked(true);
		}
		if ((selectionCode & 0x400000) != 0) 
		{
			checkBoxHsBloodClot.setChecked(true);
		}
		if ((selectionCode & 0x800000) != 0) 
		{
			// Bits above 0x800000 have no box and are ignored.
			checkBoxHsOsteopenis.setChecked(true);
		}

	}
	
	//enable or disable nodes
	public void setFormsEditable(boolean state)
	{
		// Locks or unlocks every editable control and records the state in editBoxState for
		// onSaveInstanceState. The patient, doctor and date views are not affected.
		editBoxState = state;
		
		// Checkboxes use setClickable, so when locked they still look enabled and show their
		// state, but taps do not toggle them or reach their listeners.
		checkBoxHsAnemia.setClickable(state);
		checkBoxHsHeartdisease.setClickable(state);
		checkBoxHsHighBloodPressure.setClickable(state);
		checkBoxHsRheumaticFever.setClickable(state);
		checkBoxHsMitralValveProlapse.setClickable(state);
		checkBoxHsThyroidProblem.setClickable(state);
		checkBoxHsCancer.setClickable(state);
		checkBoxHsGallBladderDisease.setClickable(state);
		checkBoxHsBloodTransfusion.setClickable(state);
		checkBoxHsPelvicInfection.setClickable(state);
		checkBoxHsBladderInfections.setClickable(state);
		checkBoxHsGenitalHerpes.setClickable(state);
		checkBoxHsSeizures.setClickable(state);
		checkBoxHsMigranes.setClickable(state);
		checkBoxHsLiverDisease.setClickable(state);
		checkBoxHsDepression.setClickable(state);
		checkBoxHsDrugAlcohol.setClickable(state);
		checkBoxHsGhonoSyphChlam.setClickable(state);
		checkBoxHsAsthma.setClickable(state);
		checkBoxHsPneumonia.setClickable(state);
		checkBoxHsDiabetes.setClickable(state);
		checkBoxHsSickleCellTrait.setClickable(state);
		checkBoxHsBloodClot.setClickable(state);
		checkBoxHsOsteopenis.setClickable(state);
		
		// Text fields use setEnabled instead, which both blocks input and shows them as disabled.
		editTextMedications.setEnabled(state);
		editTextAllergies.setEnabled(state);
		editTextHospitalizations.setEnabled(state);
		
		checkBoxFhInheritedDisease.setClickable(state);
		checkBoxFhCancer.setClickable(state);
		checkBoxFhDiabetes.setClickable(state);
		checkBoxFhEpilepsy.setClickable(state);
		checkBoxFhHeartTrouble.setClickable(state);
		checkBoxFhHighBloodPressure.setClickable(state);
		checkBoxFhKidneyTrouble.setClickable(state);
		checkBoxFhSickleCellDisease.setClickable(state);
		checkBoxFhMentalIllness.setClickable(state);
		checkBoxFhStroke.setClickable(state);
		checkBoxFhTuberculosis.setClickable(state);
		checkBoxFhBleedingProb.setClickable(state);
		
		editTextPersonInheritedDisease.setEnabled(state);
		editTextPersonCancer.setEnabled(state);
		editTextPersonDiabetes.setEnabled(state);
		editTextPersonEpilepsy.setEnabled(state);
		editTextPersonHeartTrouble.setEnabled(state);
		editTextPersonHighBlood.setEnabled(state);
		editTextPersonKidneyTrouble.setEnabled(state);
		editTextPersonSickleCell.setEnabled(state);
		editTextPersonMentalillness.setEnabled(state);
		editTextPersonStroke.setEnabled(state);
		editTextPersonTuberculosis.setEnabled(state);
		editTextPersonBleedingProblems.setEnabled(state);
		
		checkBoxSmoking.setClickable(state);
		checkBoxAlcohol.setClickable(state);
		checkBoxStreetDrugs.setClickable(state);
		
		editTextSmokingQuantity.setEnabled(state);
		editTextSmokingLength.setEnabled(state);
		editTextAlcoholQuantity.setEnabled(state);
		editTextAlcoholLength.setEnabled(state);
		editTextDrugsQuantity.setEnabled(state);
		editTextDrugsLength.setEnabled(state);
	}
	
	//PatientHistory
	private String getSelectedFamilyHistory()
	{
		// Builds the family history as one "code*description^" entry per checked box, in code
		// order 1 to 12, whatever order the boxes appear on screen. Heart trouble with "father"
		// and stroke with "mother" give "5*father^10*mother^"; with nothing checked the result is
		// "".
		String data = "";
		
		final String separator1 = "*";
		final String separator2 = "^";
		
		//inheritance = 1 
		if (checkBoxFhInheritedDisease.isChecked()) //inheritance 
		{
			// The description is stored as typed, untrimmed. Text containing * or ^ would be split
			// apart when setSelectedFamilyHistory reads it back.
			data = data + "1" + separator1  + editTextPersonInheritedDisease.getText().toString() + separator2 ;
		}
		//cancler = 2
		if (checkBoxFhCancer.isChecked()) //cancler
		{
			data = data + "2" + separator1  + editTextPersonCancer.getText().toString() + separator2 ;
		}
		//diabetes = 3
		if (checkBoxFhDiabetes.isChecked()) //diabetes
		{
			data = data + "3" + separator1  + editTextPersonDiabetes.getText().toString() + separator2 ;
		}
		//epilepsy = 4
		if (checkBoxFhEpilepsy.isChecked()) //epilepsy
		{
			data = data + "4" + separator1  + editTextPersonEpilepsy.getText().toString() + separator2 ;
		}
		//heart trouble = 5
		if (checkBoxFhHeartTrouble.isChecked()) //heart trouble
		{
			data = data + "5" + separator1  + editTextPersonHeartTrouble.getText().toString() + separator2 ;
		}
		//high blood persure = 6
		if (checkBoxFhHighBloodPressure.isChecked())  //high blood pressure
		{
			data = data + "6" + separator1  + editTextPersonHighBlood.getText().toString() + separator2 ;
		}
		//kidney trouble = 7
		if (checkBoxFhKidneyTrouble.isChecked()) //kidney trouble
		{
			data = data + "7" + separator1  + editTextPersonKidneyTrouble.getText().toString() + separator2 ;
		}
		//sickle cell disease = 8
		if (checkBoxFhSickleCellDisease.isChecked()) //sickle cell disease
		{
			data = data + "8" + separator1  + editTextPersonSickleCell.getText().toString() + separator2 ;
		}
		//mental illness = 9
		if (checkBoxFhMentalIllness.isChecked()) //mental illness
		{
			data = data + "9" + separator1  + editTextPersonMentalillness.getText().toString() + separator2 ;
		}
		//stroke = 10
		if (checkBoxFhStroke.isChecked()) //stroke
		{
			data = data + "10" + separator1  + editTextPersonStroke.getText().toString() + separator2 ;
		}
		//tuberculosis = 11
		if (checkBoxFhTuberculosis.isChecked()) //tuberculosis
		{
			data = data + "11" + separator1  + editTextPersonTuberculosis.getText().toString() + separator2 ;
		}
		//bleeding probles = 12
		if (checkBoxFhBleedingProb.isChecked()) //bleeding probles
		{
			data = data + "12" + separator1  + editTextPersonBleedingProblems.getText().toString() + separator2 ;
		}
		
		// The whole family history string is written to the debug log.
		Log.d(TAG, "DATA= " + data);
		
		return data;
	}
	
	//PatientHistory
	private void setSelectedFamilyHistory(String data)
	{
		// Resets all 12 boxes and person fields, then parses data as written by
		// getSelectedFamilyHistory and checks and fills the box for each recognised code. Unknown
		// codes and malformed entries are skipped.
		Log.d(TAG, "Med history " + data);
		
		checkBoxFhInheritedDisease.setChecked(false);
		checkBoxFhCancer.setChecked(false);
		checkBoxFhDiabetes.setChecked(false);
		checkBoxFhEpilepsy.setChecked(false);
		checkBoxFhHeartTrouble.setChecked(false);
		checkBoxFhHighBloodPressure.setChecked(false);
		checkBoxFhKidneyTrouble.setChecked(false);
		checkBoxFhSickleCellDisease.setChecked(false);
		checkBoxFhMentalIllness.setChecked(false);
		checkBoxFhStroke.setChecked(false);
		checkBoxFhTuberculosis.setChecked(false);
		checkBoxFhBleedingProb.setChecked(false);
		
		editTextPersonInheritedDisease.setText("");
		editTextPersonCancer.setText("");
		editTextPersonDiabetes.setText("");
		editTextPersonEpilepsy.setText("");
		editTextPersonHeartTrouble.setText("");
		editTextPersonHighBlood.setText("");
		editTextPersonKidneyTrouble.setText("");
		editTextPersonSickleCell.setText("");
		editTextPersonMentalillness.setText("");
		editTextPersonStroke.setText("");
		editTextPersonTuberculosis.setText("");
		editTextPersonBleedingProblems.setText("");
		
		// "5*father^10*mother^" splits into "5*father" and "10*mother". String.split drops the
		// trailing empty piece after the last ^. An empty data string yields one empty entry,
		// which the length test below ignores.
		String[] arrayData = data.split("\\^"); //separate by ^
		
		for (int x=0;x<arrayData.length;x++)
		{
			// An entry whose description was empty ("5*") splits into one part, because split
			// drops trailing empty strings. The length test then skips it, so that box stays
			// unchecked.
			String[] fhArray = arrayData[x].split("\\*"); //separate by *
			// Exactly two parts are required, so a description containing * (giving three or more
			// parts) is dropped as well.
			if (fhArray.length == 2) //condition id and its description
			{
				//inheritance = 1 
				if (fhArray[0].contentEquals("1")) //inheritance
				{
					// contentEquals compares the whole code, so "1" does not match "10", "11" or
					// "12". If a code appears twice, the later entry's text wins.
					checkBoxFhInheritedDisease.setChecked(true);
					editTextPersonInheritedDisease.setText(fhArray[1]);
				}
				//cancler = 2
				if (fhArray[0].contentEquals("2")) //cancler
				{
					checkBoxFhCancer.setChecked(true);
					editTextPersonCancer.setText(fhArray[1]);
				}
				//diabetes = 3
				if (fhArray[0].contentEquals("3")) //diabetes
				{
					checkBoxFhDiabetes.setChecked(true);
					editTextPersonDiabetes.setText(fhArray[1]);
				}
				//epilepsy = 4
				if (fhArray[0].contentEquals("4")) //epilepsy
				{
					checkBoxFhEpilepsy.setChecked(true);
					editTextPersonEpilepsy.setText(fhArray[1]);
				}
				//heart trouble = 5
				if (fhArray[0].contentEquals("5")) //heart trouble
				{
					checkBoxFhHeartTrouble.setChecked(true);
					editTextPersonHeartTrouble.setText(fhArray[1]);
				}
				//high blood persure = 6
				if (fhArray[0].contentEquals("6"))  //high blood pressure
				{
					checkBoxFhHighBloodPressure.setChecked(true);
					editTextPersonHighBlood.setText(fhArray[1]);
				}
				//kidney trouble = 7
				if (fhArray[0].contentEquals("7")) //kidney trouble
				{
					checkBoxFhKidneyTrouble.setChecked(true);
					editTextPersonKidneyTrouble.setText(fhArray[1]);
				}
				//sickle cell disease = 8
				if (fhArray[0].contentEquals("8")) //sickle cell disease
				{
					checkBoxFhSickleCellDisease.setChecked(true);
					editTextPersonSickleCell.setText(fhArray[1]);
				}
				//mental illness = 9
				if (fhArray[0].contentEquals("9")) //mental illness
				{
					checkBoxFhMentalIllness.setChecked(true);
					editTextPersonMentalillness.setText(fhArray[1]);
				}
				//stroke = 10
				if (fhArray[0].contentEquals("10")) //stroke
				{
					// The two-digit codes 10, 11 and 12 are matched exactly in the same way as the
					// one-digit ones.
					checkBoxFhStroke.setChecked(true);
					editTextPersonStroke.setText(fhArray[1]);
				}
				//tuberculosis = 11
				if (fhArray[0].contentEquals("11")) //tuberculosis
				{
					checkBoxFhTuberculosis.setChecked(true);
					editTextPersonTuberculosis.setText(fhArray[1]);
				}
				//bleeding probles = 12
				if (fhArray[0].contentEquals("12")) //bleeding probles
				{
					checkBoxFhBleedingProb.setChecked(true);
					editTextPersonBleedingProblems.setText(fhArray[1]);
				}
			}
		}
		
	}
	
	//PatientHistory
	private String getSelectedSocialHistory()
	{
		// Builds the social history as "code*quantity*length^" per checked habit: code 1 for
		// smoking, 2 for alcohol, 3 for street drugs. Smoking with quantity "5" and length "10"
		// gives "1*5*10^". These codes are separate from the family history codes, because each
		// string is parsed by its own setter.
		String data = "";
		
		final String separator1 = "*";
		final String separator2 = "^";
		
		if (checkBoxSmoking.isChecked())
		{
			// Quantity and length share the * separator, so the reader needs exactly three parts
			// per entry.
			data = data + "1" + separator1  + editTextSmokingQuantity.getText().toString() + separator1 + 
					editTextSmokingLength.getText().toString() + separator2;
		}
		
		if (checkBoxAlcohol.isChecked())
		{
			data = data + "2" + separator1  + editTextAlcoholQuantity.getText().toString() + separator1 + 
					editTextAlcoholLength.getText().toString() + separator2;
		}
		
		if (checkBoxStreetDrugs.isChecked())
		{
			data = data + "3" + separator1  + editTextDrugsQuantity.getText().toString() + separator1 + 
					editTextDrugsLength.getText().toString() + separator2;
		}
		
		return data;
	}
	
	//PatientHistory
	private void setSelectedSocialHistory(String data)
	{
		// All three boxes and their six fields are reset before parsing, so habits absent from
		// data end up unchecked and empty.
		checkBoxSmoking.setChecked(false);
		editTextSmokingQuantity.setText("");
		editTextSmokingLength.setText("");
		checkBoxAlcohol.setChecked(false);
		editTextAlcoholQuantity.setText("");
		editTextAlcoholLength.setText("");
		checkBoxStreetDrugs.setChecked(false);
		editTextDrugsQuantity.setText("");
		editTextDrugsLength.setText("");
		
		// Same outer split as the family history: "1*5*10^3*2*4^" gives "1*5*10" and "3*2*4".
		String[] arrayData = data.split("\\^"); //separate by ^
		
		for (int x=0;x<arrayData.length;x++)
		{
			String[] fhArray = arrayData[x].split("\\*"); //separate by *
			// Three parts are required. "3**4" splits into "3", "" and "4" and is kept with an
			// empty quantity. "1*5*" loses its trailing empty length to split and is dropped.
			if (fhArray.length == 3)
			{
				//smoking
				if (fhArray[0].contentEquals("1")) 
				{
					checkBoxSmoking.setChecked(true);
					editTextSmokingQuantity.setText(fhArray[1]);
					editTextSmokingLength.setText(fhArray[2]);
				}
				
				//alcohol
				if (fhArray[0].contentEquals("2")) 
				{
					checkBoxAlcohol.setChecked(true);
					editTextAlcoholQuantity.setText(fhArray[1]);
					editTextAlcoholLength.setText(fhArray[2]);
				}
				
				//streets drugs
				if (fhArray[0].contentEquals("3")) 
				{
					checkBoxStreetDrugs.setChecked(true);
					editTextDrugsQuantity.setText(fhArray[1]);
					editTextDrugsLength.setText(fhArray[2]);
				}
			}
		}
	}
	
	//PatientHistory
	private void clearFields()
	{
		// Unchecks every box and empties every text field across all three sections, then removes
		// the validation error markers. The setSelected* methods reset values but not errors, so
		// only this method clears a marker left by checkEmptyField.
		checkBoxHsAnemia.setChecked(false);
		checkBoxHsHeartdisease.setChecked(false);
		checkBoxHsHighBloodPressure.setChecked(false);
		checkBoxHsRheumaticFever.setChecked(false);
		checkBoxHsMitralValveProlapse.setChecked(false);
		checkBoxHsThyroidProblem.setChecked(false);
		checkBoxHsCancer.setChecked(false);
		checkBoxHsGallBladderDisease.setChecked(false);
		checkBoxHsBloodTransfusion.setChecked(false);
		checkBoxHsPelvicInfection.setChecked(false);
		checkBoxHsBladderInfections.setChecked(false);
		checkBoxHsGenitalHerpes.setChecked(false);
		checkBoxHsSeizures.setChecked(false);
		checkBoxHsMigranes.setChecked(false);
		checkBoxHsLiverDisease.setChecked(false);
		checkBoxHsDepression.setChecked(false);
		checkBoxHsDrugAlcohol.setChecked(false);
		checkBoxHsGhonoSyphChlam.setChecked(false);
		checkBoxHsAsthma.setChecked(false);
		checkBoxHsPneumonia.setChecked(false);
		checkBoxHsDiabetes.setChecked(false);
		checkBoxHsSickleCellTrait.setChecked(false);
		checkBoxHsBloodClot.setChecked(false);
		checkBoxHsOsteopenis.setChecked(false);
		
		editTextMedications.setText("");
		editTextAllergies.setText("");
		editTextHospitalizations.setText("");
		
		checkBoxFhInheritedDisease.setChecked(false);
		checkBoxFhCancer.setChecked(false);
		checkBoxFhDiabetes.setChecked(false);
		checkBoxFhEpilepsy.setChecked(false);
		checkBoxFhHeartTrouble.setChecked(false);
		checkBoxFhHighBloodPressure.setChecked(false);
		checkBoxFhKidneyTrouble.setChecked(false);
		checkBoxFhSickleCellDisease.setChecked(false);
		checkBoxFhMentalIllness.setChecked(false);
		checkBoxFhStroke.setChecked(false);
		checkBoxFhTuberculosis.setChecked(false);
		checkBoxFhBleedingProb.setChecked(false);
		
		editTextPersonInheritedDisease.setText("");
		editTextPersonCancer.setText("");
		editTextPersonDiabetes.setText("");
		editTextPersonEpilepsy.setText("");
		editTextPersonHeartTrouble.setText("");
		editTextPersonHighBlood.setText("");
		editTextPersonKidneyTrouble.setText("");
		editTextPersonSickleCell.setText("");
		editTextPersonMentalillness.setText("");
		editTextPersonStroke.setText("");
		editTextPersonTuberculosis.setText("");
		editTextPersonBleedingProblems.setText("");
		
		checkBoxSmoking.setChecked(false);
		editTextSmokingQuantity.setText("");
		editTextSmokingLength.setText("");
		checkBoxAlcohol.setChecked(false);
		editTextAlcoholQuantity.setText("");
		editTextAlcoholLength.setText("");
		checkBoxStreetDrugs.setChecked(false);
		editTextDrugsQuantity.setText("");
		editTextDrugsLength.setText("");

		//clear errors
		editTextPersonInheritedDisease.setError(null);
		// Only the 18 fields that validateFields can mark are cleared; medications, allergies and
		// hospitalizations are never marked.
		editTextPersonCancer.setError(null);
		editTextPersonDiabetes.setError(null);
		editTextPersonEpilepsy.setError(null);
		editTextPersonHeartTrouble.setError(null);
		editTextPersonHighBlood.setError(null);
		editTextPersonKidneyTrouble.setError(null);
		editTextPersonSickleCell.setError(null);
		editTextPersonMentalillness.setError(null);
		editTextPersonStroke.setError(null);
		editTextPersonTuberculosis.setError(null);
		editTextPersonBleedingProblems.setError(null);
		editTextSmokingQuantity.setError(null);
		editTextSmokingLength.setError(null);
		editTextAlcoholQuantity.setError(null);
		editTextAlcoholLength.setError(null);
		editTextDrugsQuantity.setError(null);
		editTextDrugsLength.setError(null);
	}
	
	//Show the alert dialog box
	public void showAlertDialog(final String title, final String text) 
	{
		// The save task calls this from its worker thread; the alert is shown on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    // The transaction is begun on the UI thread inside the Runnable. Every dialog uses
			    // the tag "dialog", and callers in this fragment always pass a null title.
			    FragmentTransaction ft = getFragmentManager().beginTransaction();
		        AllertDialogFragment.newInstance(title, text).show(ft, "dialog");
			}
		});
	}
	
	//run process in another thread
	class RunSaveProcess extends AsyncTask<Void, Void, Void> 
    {
		/**
		 * RunSaveProcess writes the form to the card and the database off the UI thread, with a
		 * progress dialog that is shown in onPreExecute and dismissed in onPostExecute.
		 * progressFragment is assigned in onPreExecute, and onProgressUpdate checks it is non-null
		 * and added before using it.
		 */
		private ProgressDialogFragment progressFragment; 
		
		/**
		 * Runs on the UI thread before doInBackground, so the dialog exists before the first
		 * progress update.
		 */
		@Override
    	protected void onPreExecute() 
    	{
	 	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	 	    progressFragment = ProgressDialogFragment.newInstance(getString(R.string.label_preparing_to_save));
	 	    progressFragment.show(ft, "progress dialog");
	 	    
	 	    // The orientation is held for the duration of the save. onPostExecute releases it by
	 	    // returning to sensor orientation.
	 	    EhrTools.holdCurrentOrientation(getActivity());
    	}
    	
    	/**
    	 * It checks the card is accepted by isAcos3 and isValidCard and carries the serial in
    	 * lastCardSerial, then copies the form into a fresh PatientData, writes the four card
    	 * sections, and commits to the database. Each rejected check returns early after at most
    	 * one alert. Success reloads the form read-only and resumes polling.
    	 */
    	@Override
    	protected Void doInBackground(Void... args) 
    	{	
    		// A separate PatientData instance is used for the write. The finally block closes it
    		// on every path, including the early returns inside the try.
    		PatientData patientData = new PatientData(getActivity());
    		
    		try
    		{
    			// This calls the two-argument onProgressUpdate below directly, so it runs on this
    			// worker thread rather than going through publishProgress.
    			onProgressUpdate(10, getString(R.string.label_checking_information) );
    			
    		 	// The serial is read from the card present now, so a card swapped since Edit or
    		 	// New is detected by the comparison below.
    		 	patientData.mCardInfo.cardSerialNo = patientData.getCardSerialNumber();
    		 	
    	        if (!patientData.isAcos3())
    	        {
    	        	// Returning null ends the task. onPostExecute still dismisses the dialog and
    	        	// releases the orientation, but the form and button states are left unchanged.
    	        	showAlertDialog(null,getString(R.string.label_error_invalid_card));
    	        	return null;
    	        }
    	        else
    	        {
    	        	//check if card is valid
    	        	if (patientData.isValidCard(patientData.mCardInfo.cardSerialNo) )
    	        	{
    	        		//compare the last saved card serial
    	        		if (!patientData.mCardInfo.cardSerialNo.contentEquals(lastCardSerial))
    	        		{
    	        			// The alert names the patient of the shared
    	        			// MainActivity.detPatientCard, whose card has to be presented again
    	        			// before saving is possible.
    	        			showAlertDialog(null, getString(R.string.label_error_invalid_card_please_insert_card_of)+ 
	        						MainActivity.detPatientCard.mName.getFullName() + "'" );
    	        			return null;
    	        		}
    	        		
    	        		// The form values are copied into this task's PatientData here, but
    	        		// nothing is committed to the database until the card writes have
    	        		// finished.
    	        		onProgressUpdate(30, getString(R.string.label_writing_data_to_database) );
    	    			patientData.mMedicalHistory.dateWritten = textViewDate.getText().toString();
    	    			patientData.mMedicalHistory.age = textViewAge.getText().toString();
    	    			patientData.mMedicalHistory.pastMedicalHistory = getSelectedMedicalHistory();
    	    			patientData.mMedicalHistory.medications = editTextMedications.getText().toString();
    	    			patientData.mMedicalHistory.allergies = editTextAllergies.getText().toString();
    	    			patientData.mMedicalHistory.hospitalization = editTextHospitalizations.getText().toString();
    	    			patientData.mMedicalHistory.familyHistory = getSelectedFamilyHistory();
    	    			patientData.mMedicalHistory.socialHistory = getSelectedSocialHistory();
    	    			
    	    	    	/*Write data Pat-doc Medinfo table (doctor & patient communication) */
    	    			patientData.mMedicalHistory.doctorName = textViewDoctorFullname.getText().toString();
    	    			patientData.mMedicalHistory.doctorIDNo = "";
    	    			patientData.mMedicalHistory.doctorQualification = textViewDoctorQualification.getText().toString();
    	    			// Progress runs 10, 30, 55, 65, 75, 85, 95 and then 100, advancing after
    	    			// each checkpoint in that order.
    	    			onProgressUpdate(55, getString(R.string.label_writing_data_to_card));
    	    			
    	    			// The four card sections are written in a fixed order. An exception in one
    	    			// skips the rest and also the database commit, and goes to the catch.
    	    			patientData.writeMedicalHistoryToCard();
    	    			onProgressUpdate(65, getString(R.string.label_writing_data_to_card));
    	    			
    	    			patientData.writePastMedicationsToCard();
    	    			onProgressUpdate(75, getString(R.string.label_writing_data_to_card));
    	    			
    	    			patientData.writePastAllergiesToCard();
    	    			onProgressUpdate(85, getString(R.string.label_writing_data_to_card));
    	    			
    	    			patientData.writePastHospitalizationToCard();
    	    			onProgressUpdate(95, getString(R.string.label_writing_data_to_card));
    	    			
    	    			// The database commit comes last, so it happens only after all four card
    	    			// writes succeed.
    	    			patientData.commitMedicalHistoryToDatabase(); //write data to Pat-doc MedInfo table
    	    			
    	    	    	// The success alert is posted before the form is reloaded below. Both go
    	    	    	// through runOnUiThread, so they run on the UI thread in that order.
    	    	    	showAlertDialog(null, getString(R.string.label_medical_history_successfully_saved));
    	        	}
    	        	else
    	        	{
    	        		// An invalid card ends the task with no alert and no change to the form.
    	        		return null;
    	        	}
    	        }
    		} 
    		catch (final Exception ex)
    		{
    			// Any exception from the card checks, writes or commit is reported with its raw
    			// message.
    			Log.d(TAG, "Invalid card - Save");
    			
    			showAlertDialog(null, ex.getMessage());
				// On failure the form and Save are re-enabled, on the UI thread, so the entry can
				// be corrected and saved again without retyping.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						setFormsEditable(true);
						buttonSave.setEnabled(true);
					}
				});
    	  		
    			return null;
    		}
    		finally
    		{
    			// Runs after both the success path and every return inside the try, so the
    			// instance is closed in all cases.
    			patientData.close();
    		}
    		
    		// Reached only on success. The UI-thread block reloads the saved record through
    		// showMedicalHistory, locks the form, and leaves only Edit enabled.
    		getActivity().runOnUiThread(new Runnable() 
    		{        
    			public void run() 
    			{
    				showMedicalHistory();
    				setFormsEditable(false);

    				buttonSave.setEnabled(false);
    				buttonNew.setEnabled(false);
    				buttonEdit.setEnabled(true);
    			}
    		});

    		// The final progress update runs before the return, so the dialog reaches 100 just
    		// before onPostExecute dismisses it.
    		onProgressUpdate(100, getString(R.string.label_success_finished) );
    		// Resumes the polling that New, Edit or getMedicalHistory stopped; this happens only
    		// on the success path.
    		MainActivity.stopMainPolling = false;
    		
    		return null;
    	}
    	
    	/**
    	 * Runs on the UI thread after every outcome, success or early return.
    	 */
    	@Override
    	protected void onPostExecute(Void result) 
    	{
    		progressFragment.dismiss(); 
    		// Sensor orientation lets rotation follow the device again.
    		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); //release the orientation lock
    	}
    	
        /**
         * Forwards a percentage and message to the progress dialog. The isAdded test skips updates
         * when the dialog is not attached.
         */
        protected void onProgressUpdate(int value, String message) 
		{ 
	  		// progressFragment is null until onPreExecute runs, and isAdded is false once the
	  		// dialog has been removed.
	  		if ((progressFragment != null) && (progressFragment.isAdded()) ) 
	  		{
	  		    progressFragment.incrementProgress(value, message); 
	  		}
		}
    }
	
	//show the progress dialog box
	public void showProgressDialog(String message)
	{
		// Starts the save task. The task's dialog shows its own label_preparing_to_save text, and
		// the message argument is not passed on.
		new RunSaveProcess().execute();
	}
	
	//DIA BUTTONS
	private View.OnClickListener buttonNewListener = new View.OnClickListener() 
	{
		// Starts a blank entry. It clears and unlocks the form, shows today's date and the age
		// computed from the card, stops card polling, and leaves only Save enabled.
		public void onClick(View v) 
		{
			// A full name containing "- - -" means no patient data is loaded, so an alert asks for
			// the card and nothing else changes.
			if (MainActivity.detPatientCard.mName.getFullName().contains("- - -")) 
			{
				showAlertDialog(null, getString(R.string.label_please_present_patient_card) );
			}
			else 
			{
				// The order matters: clearFields first, then setCurrentDate and setCurrentAge, so
				// the fresh date and age are not wiped.
				clearFields(); //clear fields
	   			setFormsEditable(true); //make editable
	   			setCurrentDate(); //set to current date
	   			setCurrentAge(); //set to card age
	   			clearRecordedBy(); //clear name and qualification 
	   			
	   			textViewRecordDate.setText( getString(R.string.label_current_date) );
		  		buttonSave.setEnabled(true);
		  		
	    		// Polling stays stopped until RunSaveProcess succeeds.
	    		MainActivity.stopMainPolling = true;
		  		buttonEdit.setEnabled(false);
		  		buttonNew.setEnabled(false);
		  		
		  		// This compares the button's displayed text with the literal "New". After
		  		// showMedicalHistory relabels the button with the clear string, the block is
		  		// skipped, and lastCardSerial keeps the value set by getMedicalHistory.
		  		if (buttonNew.getText().toString().equals("New"))
		  		{
			  		textViewFragmentTitle.setText(getString(R.string.label_new_medical_history));
			  		buttonEdit.setEnabled(false);
			  		
			  		isInEditMode = false; //new record, not editing
			  		// The save task will accept only the card whose serial MainActivity last
			  		// recorded.
			  		lastCardSerial = MainActivity.lastCardSerial;
		  		}
			}
  		  			
		}
	};
	
	/**
	 * Unlocks the form for editing only while the card in the reader has the same serial as the
	 * shared card object. getMedicalHistory then reloads the record, and the title changes to the
	 * edit title.
	 */
	private View.OnClickListener buttonEditListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// If the serial cannot be read, serial stays "" and the exception is only printed.
			String serial = "";
		    try
		    {
				// The serial is read from the reader now and compared with the one stored in
				// mCardInfo.
				serial = MainActivity.detPatientCard.getCardSerialNumber();
		    }
		    catch(Exception e)
		    {
		   		e.printStackTrace();
		    }
		    
		    //check if serial is correct 
			if (serial.contentEquals(MainActivity.detPatientCard.mCardInfo.cardSerialNo)) //compare
		    {
				// These steps run before getMedicalHistory, which re-locks the form if the card
				// read throws.
				setFormsEditable(true); //make editable
	   			setCurrentDate(); //set to current date
	   			setCurrentAge(); //set to card age
	   			clearRecordedBy(); //clear name and qualification 
	   			
	   			textViewRecordDate.setText( getString(R.string.label_current_date) );
		  		buttonSave.setEnabled(true);

	    		MainActivity.stopMainPolling = true;
		  		// Reloads the record, so the date, age and recorded-by views end up showing the
		  		// stored record's values.
		  		getMedicalHistory();
		  		textViewFragmentTitle.setText(getString(R.string.label_edit_medical_history));
		  		
		    }
			else
			{
      		  // A different card or a failed read leaves the form locked and shows which patient's
      		  // card is expected.
      		  showAlertDialog(null, getString(R.string.label_error_invalid_card_please_insert_card_of)+ 
    						MainActivity.detPatientCard.mName.getFullName() + "'" );
			}
		}
	};

	/**
	 * Validation runs on the UI thread before the task starts, so errors can be marked and focus
	 * can move. The save task is started only when every required field is filled.
	 */
	private View.OnClickListener buttonSaveListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// If validation fails, the form stays editable with the error markers set, and no save
			// is attempted.
			if (validateFields() == true)
			{
	  			showProgressDialog(getString(R.string.progress_dialog_processing));
			}
		}
	};
	
	//FAMILY CHECKBOXES
	
	private View.OnClickListener checkBoxFhInheritedDiseaseListener = new View.OnClickListener() 
	{
		// Each family and social listener empties its text field(s) when its box is unchecked.
		// This keeps stale text out of the form, although the getters already skip unchecked
		// boxes. Checking a box changes nothing.
		public void onClick(View v) 
		{
			if (checkBoxFhInheritedDisease.isChecked() == false)
			{
				editTextPersonInheritedDisease.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhCancerListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhCancer.isChecked() == false)
			{
				editTextPersonCancer.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhDiabetesListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhDiabetes.isChecked() == false)
			{
				editTextPersonDiabetes.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhEpilepsyListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhEpilepsy.isChecked() == false)
			{
				editTextPersonEpilepsy.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhHeartTroubleListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhHeartTrouble.isChecked() == false)
			{
				editTextPersonHeartTrouble.setText("");
			}
		}
	};

	private View.OnClickListener checkBoxFhBloodPressureListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhHighBloodPressure.isChecked() == false)
			{
				editTextPersonHighBlood.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhKidneyTroubleListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhKidneyTrouble.isChecked() == false)
			{
				editTextPersonKidneyTrouble.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhSickleCellListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhSickleCellDisease.isChecked() == false)
			{
				editTextPersonSickleCell.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhMentalIllnessListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhMentalIllness.isChecked() == false)
			{
				editTextPersonMentalillness.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhStrokeListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhStroke.isChecked() == false)
			{
				editTextPersonStroke.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhTuberculosisListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhTuberculosis.isChecked() == false)
			{
				editTextPersonTuberculosis.setText("");
			}
		}
	};
	
	private View.OnClickListener checkBoxFhBleedingProbListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxFhBleedingProb.isChecked() == false)
			{
				editTextPersonBleedingProblems.setText("");
			}
		}
	};
	
	/**
	 * Both smoking fields are emptied together, matching the pair that validateFields requires.
	 */
	private View.OnClickListener checkBoxSmokingListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxSmoking.isChecked() == false)
			{
				editTextSmokingQuantity.setText("");
				editTextSmokingLength.setText("");
			}
		}
	};

	
	/**
	 * Both alcohol fields are emptied together when the box is unchecked.
	 */
	private View.OnClickListener checkBoxAlcoholListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxAlcohol.isChecked() == false)
			{
				editTextAlcoholQuantity.setText("");
				editTextAlcoholLength.setText("");
			}
		}
	};
	
	/**
	 * The street-drugs box is registered with this listener, and both drug fields are emptied
	 * together.
	 */
	private View.OnClickListener checkBoxDrugsListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (checkBoxStreetDrugs.isChecked() == false)
			{
				editTextDrugsQuantity.setText("");
				editTextDrugsLength.setText("");
			}
		}
	};
	
}
