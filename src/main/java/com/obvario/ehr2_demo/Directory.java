/*
 * Holds the app's navigation menu as a static array of five categories. Each category is a titled
 * DirectoryCategory whose DirectoryEntry items pair a localized label with the Fragment class to
 * open. initializeDirectory fills the array from string resources through
 * MainActivity.mainContext, so that context must be set first. It must also run before
 * getCategoryCount or getCategory, which read the array directly.
 */
package com.obvario.ehr2_demo;

import com.obvario.administration.AddPatientFragment;
import com.obvario.administration.ViewPatientsFragment;
import com.obvario.diagnosis.DiagnosisAddFragment;
import com.obvario.diagnosis.ViewDiagnosisFragment;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.patient.PatientMedicalHistoryFragment;
import com.obvario.patient.PatientPersonalInfoFragment;
import com.obvario.patient.PatientPresentMedicalInfoFragment;
import com.obvario.prescriptions.PrescriptionAddFragment;
import com.obvario.prescriptions.ViewPrescriptionsFragment;
import com.obvario.webView.RefBiotechFragment;
import com.obvario.webView.RefHealthFragment;
import com.obvario.webView.RefMedicineFragment;
import com.obvario.webView.RefNeuroscienceFragment;

public class Directory 
{
	/**
	 * Null until initializeDirectory runs. Each call replaces the whole array, so every label is
	 * read from resources again.
	 */
	private static DirectoryCategory[] mCategories;

	public static void initializeDirectory() 
	{
		//mCategory format is DirectoryCategory(String categoryTitle, DirectoryEntry[] entries)
    	
		mCategories = new DirectoryCategory[5];
		
    	// replace removes every colon from the patient label, so a resource reading "Patient:"
    	// becomes the title "Patient".
    	mCategories[0] = new DirectoryCategory(MainActivity.mainContext.getString(R.string.common_label_patient).replace(":",""),
							    new DirectoryEntry[]{ new DirectoryEntry(MainActivity.mainContext.getString(R.string.common_label_personal_information),PatientPersonalInfoFragment.class),
							                          new DirectoryEntry(MainActivity.mainContext.getString(R.string.patient_editor_present_medical_label_title),PatientPresentMedicalInfoFragment.class),
							                          new DirectoryEntry(MainActivity.mainContext.getString(R.string.patient_medical_history_label_title),PatientMedicalHistoryFragment.class) });
    	mCategories[1] = new DirectoryCategory(MainActivity.mainContext.getString(R.string.label_diagnosis),
							    new DirectoryEntry[] {	new DirectoryEntry(MainActivity.mainContext.getString(R.string.label_write), DiagnosisAddFragment.class),
													 	new DirectoryEntry(MainActivity.mainContext.getString(R.string.common_button_view),ViewDiagnosisFragment.class),});
    	mCategories[2] = new DirectoryCategory(MainActivity.mainContext.getString(R.string.prescription_add_label_prescription),
							    new DirectoryEntry[] {	new DirectoryEntry(MainActivity.mainContext.getString(R.string.label_write),PrescriptionAddFragment.class),
									 					new DirectoryEntry(MainActivity.mainContext.getString(R.string.common_button_view),ViewPrescriptionsFragment.class),});	
		// Reference is the largest category, with four entries; the others hold two or three.
		mCategories[3] = new DirectoryCategory(MainActivity.mainContext.getString(R.string.label_reference),
							    new DirectoryEntry[] {	new DirectoryEntry(MainActivity.mainContext.getString(R.string.label_medicine),RefMedicineFragment.class),									                           
									 					new DirectoryEntry(MainActivity.mainContext.getString(R.string.label_health_and_fitness),RefHealthFragment.class),
									 					new DirectoryEntry(MainActivity.mainContext.getString(R.string.label_biotechnology),RefBiotechFragment.class),
									 					new DirectoryEntry(MainActivity.mainContext.getString(R.string.label_neuroscience),RefNeuroscienceFragment.class),});
    	mCategories[4] = new DirectoryCategory(MainActivity.mainContext.getString(R.string.admin_title),
							    new DirectoryEntry[] {	new DirectoryEntry(MainActivity.mainContext.getString(R.string.label_add_edit_patient),AddPatientFragment.class),									                           
									 					new DirectoryEntry(MainActivity.mainContext.getString(R.string.label_browse_patients),ViewPatientsFragment.class),});
	}

	public static int getCategoryCount() 
	{
		// Always 5 after initialization; before that, mCategories is null and this throws
		// NullPointerException.
		return mCategories.length;
	}

	public static DirectoryCategory getCategory(int i) 
	{
		// Valid indexes are 0 to 4; any other index throws ArrayIndexOutOfBoundsException.
		return mCategories[i];
	}

}
