/*
 * Drives the clinical screens for a logged-in doctor, using cards made by Host: writing and
 * viewing diagnoses and prescriptions, the reference pages, present medical information and
 * medical history. registeredPatient inserts a card, formats it and writes a patient to both the
 * database and the card through PatientData. It then takes the card out and puts it back, so the
 * app picks it up as the inserted patient in MainActivity.detPatientCard. Tests open a tab and
 * title, fill fields with the base class helpers and save. They then read back what was stored,
 * from the database with EhrDatabase or from the card with a new PatientData.
 */
package com.obvario.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.obvario.database.EhrDatabase;
import com.obvario.database.PatientData;
import com.obvario.ehr2_demo.Host;
import com.obvario.ehr2_demo.LoggedInScreenTest;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.smartcard.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ClinicalRecordsTest extends LoggedInScreenTest {

	/** Registers a patient on the card as Add patient does, then puts the card in again. */
	private Card registeredPatient(int serial, String firstName) throws Exception {
		// Each serial gives a separate card, so two patients can be told apart; the serial is read
		// from the inserted card before formatting.
		Card card = Host.acos3Card(serial);
		host.insert(card);
		PatientData patient = new PatientData(activity);
		patient.mCardInfo.cardSerialNo = patient.getCardSerialNumber();
		patient.mCardInfo.cardIdNo = patient.getNextPatientCardID();
		patient.mCardInfo.pin = "11223344";
		patient.formatCard();
		patient.mName.firstName = firstName;
		patient.mName.surName = "Zeta";
		patient.mParticulars.birthDate = "1/2/1970";
		patient.commitPatientInfoToDatabase();
		patient.writePersonalInfoToCard();
		// Taking the card out and back in makes the app load it as the current patient, which
		// later code reads as detPatientCard.
		host.remove();
		host.insert(card);
		return card;
	}

	@Test
	public void writeDiagnosisForTheInsertedPatientOnly() throws Exception {
		open(1, 0);
		// With no patient card inserted, the diagnosis form is disabled.
		assertFalse(field(R.id.editTextChiefComplaint).isEnabled());
		Card ann = registeredPatient(41, "Ann");
		Card bob = registeredPatient(42, "Bob");
		host.remove();
		host.insert(ann);
		assertTrue(text(R.id.textViewPatientName).startsWith("Ann"));
		assertTrue(field(R.id.editTextChiefComplaint).isEnabled());

		click(R.id.buttonSave);
		// Empty required fields are refused with a toast rather than an alert.
		assertEquals("Please fill up the required fields.", ShadowToast.getTextOfLatestToast());
		fill("d", R.id.editTextChiefComplaint, R.id.editTextSuspectedDisease, R.id.editTextSyndromes,
				R.id.editTextFinalDiagnosis, R.id.editTextRecommendedTreatment, R.id.editTextAdditionalNotes);
		host.remove();
		host.insert(bob);
		// The form was filled for Ann but Bob's card is inserted, so the save is refused with an
		// alert naming Ann.
		assertTrue(save().startsWith("Please insert the patient card of 'Ann"));

		host.remove();
		host.insert(ann);
		assertEquals("Diagnosis successfully saved.", save());
		// Counts rows for the serial of the card inserted now, which is Ann's.
		Cursor rows = database().getAllDiagnosisList(new PatientData(activity).getCardSerialNumber());
		assertEquals(1, rows.getCount());
	}

	private EhrDatabase database() {
		// Opens a new database for reading on each call.
		EhrDatabase database = new EhrDatabase(activity);
		database.openDataBaseForRead();
		return database;
	}

	@Test
	public void viewDiagnosesListsThemAndShowsDetails() throws Exception {
		registeredPatient(43, "Ann");
		// After registeredPatient, detPatientCard holds Ann, so the diagnosis is committed for
		// her.
		PatientData patient = MainActivity.detPatientCard;
		patient.mDiagnosis.chiefComplaint = "Cough";
		patient.mDiagnosis.recomendedTreatment = "Rest";
		patient.mDiagnosis.dateWritten = "12/01/2026 10:00AM";
		patient.commitDiagnosisToDatabase();
		patient.updateDiagnosisFromDatabase();
		assertEquals("Rest", patient.mDiagnosis.recomendedTreatment);

		open(1, 1);
		assertTrue(text(R.id.textViewFragmentTitle).startsWith("Diagnosis (for Ann"));
		// Pauses and resumes before tapping, so the list is checked as it appears after the
		// activity comes back.
		host.pauseAndResume();
		String details = firstRowDetails(1);
		assertTrue(details, details.contains("Cough") && details.contains("Rest"));
	}

	@Test
	public void writePrescriptionChecksDatesThenSavesToCardAndDatabase() throws Exception {
		registeredPatient(44, "Ann");
		open(2, 0);
		assertTrue(field(R.id.editTextDrug).isEnabled());
		click(R.id.buttonSave);
		assertEquals("Please fill up the required fields.", ShadowToast.getTextOfLatestToast());

		fill("p", R.id.editTextDrug, R.id.editTextDose, R.id.editTextQuantity, R.id.editTextInstructions);
		pickDate(R.id.editTextStartingDate, LocalDate.now().minusDays(2));
		pickDate(R.id.editTextEndDate, LocalDate.now().plusDays(5));
		// Start two days ago fails the today check; start +7 with end +5 fails the end check;
		// start +1 with end +5 passes.
		assertEquals("The start date must not be earlier than today.", save());
		pickDate(R.id.editTextStartingDate, LocalDate.now().plusDays(7));
		assertEquals("The end date must not be earlier than the start date.", save());
		pickDate(R.id.editTextStartingDate, LocalDate.now().plusDays(1));

		assertEquals("Prescription successfully saved.", save());
		Cursor rows = database().getAllPrescriptionsList(MainActivity.detPatientCard.mCardInfo.cardSerialNo);
		assertEquals(1, rows.getCount());
		PatientData onCard = new PatientData(activity);
		onCard.readPrescriptionFromCard();
		onCard.readPrescriptIntructionsFromCard();
		// fill typed "p" plus the id's last three digits, so that is what the card must hold.
		assertEquals("p" + R.id.editTextDrug % 1000, onCard.mPrescription.drugName);
		assertEquals("p" + R.id.editTextInstructions % 1000, onCard.mPrescription.instructions);
	}

	@Test
	public void viewPrescriptionsListsThemAndShowsDetails() throws Exception {
		registeredPatient(45, "Ann");
		PatientData patient = MainActivity.detPatientCard;
		patient.mPrescription.drugName = "Aspirin";
		patient.mPrescription.instructions = "After meals";
		patient.commitPrescriptionToDatabase();

		open(2, 1);
		Cursor shown = ((CursorAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter()).getCursor();
		host.pauseAndResume();
		// The cursor the list held before the pause is closed afterwards, yet the list still shows
		// one row.
		assertTrue(shown.isClosed());
		String details = firstRowDetails(1);
		assertTrue(details, details.contains("Aspirin") && details.contains("After meals"));
	}

	@Test
	public void referenceEntriesLoadTheirPages() {
		// Tab 3's titles in order; each loaded URL must end with the matching page name.
		String[] pages = { "Portal:Medicine", "Portal:Health", "Portal:Biotechnology",
				"Portal:Neuroscience" };
		for (int i = 0; i < pages.length; i++) {
			open(3, i);
			WebView web = (WebView) activity.findViewById(R.id.webViewSearch);
			String url = shadowOf(web).getLastLoadedUrl();
			assertTrue(url, url.endsWith(pages[i]));
		}
	}

	@Test
	public void presentMedicalInformationNewSaveAndEdit() throws Exception {
		open(0, 1);
		click(R.id.buttonNew);
		// New without a card gives an alert asking for one.
		assertEquals("Please present a patient card.", Host.takeAlert(activity));
		registeredPatient(46, "Ann");
		// Once the card is in, the form stays disabled until New is pressed.
		assertFalse(field(R.id.editTextWeight).isEnabled());

		click(R.id.buttonNew);
		assertTrue(field(R.id.editTextWeight).isEnabled());
		int[] ids = { R.id.editTextHeight, R.id.editTextWeight, R.id.editTextVision, R.id.editTextHearing,
				R.id.editTextDental, R.id.editTextBloodPressure, R.id.editTextAbdomen, R.id.editTextExtremities,
				R.id.editTextEcg, R.id.editTextRadiology, R.id.editTextFeces, R.id.editTextUrine,
				R.id.editTextPresentIllness };
		fill("m", ids);
		click(R.id.buttonSave);
		// Active medications is still empty, so the save is refused with a toast.
		assertEquals("Please fill up the required fields.", ShadowToast.getTextOfLatestToast());
		fill("m", R.id.editTextActiveMedications);
		// The device is turned: the form is kept, and so is the card it was started for.
		activity = host.controller.recreate().get();
		Host.idle(1000);

		assertEquals("Present medical information successfully saved.", save());
		// A successful save disables the form again.
		assertFalse(field(R.id.editTextWeight).isEnabled());
		PatientData onCard = new PatientData(activity);
		onCard.readPresentMedicalInfoFromCard();
		assertEquals("m" + R.id.editTextWeight % 1000, onCard.mPresentMedical.weight);
		// Reloads detPatientCard from the database before comparing the stored active medications.
		MainActivity.detPatientCard.updatePresentMedicalFromDatabase();
		assertEquals("m" + R.id.editTextActiveMedications % 1000,
				MainActivity.detPatientCard.mPresentMedical.activeMedications);

		open(0, 1);
		assertEquals("m" + R.id.editTextWeight % 1000, text(R.id.editTextWeight));
		// Reopening shows the saved values, and Edit enables them again with the values kept.
		click(R.id.buttonEdit);
		assertTrue(field(R.id.editTextWeight).isEnabled());
		assertEquals("m" + R.id.editTextHeight % 1000, text(R.id.editTextHeight));
	}

	@Test
	public void medicalHistoryNeedsTheTextOfCheckedRows() throws Exception {
		registeredPatient(47, "Ann");
		open(0, 2);
		click(R.id.buttonNew);
		click(R.id.checkBoxHsAsthma);
		click(R.id.checkBoxFhDiabetes);
		click(R.id.checkBoxSmoking);
		fill("h", R.id.editTextMedications, R.id.editTextAllergies, R.id.editTextHospitalizations);
		click(R.id.buttonSave);
		// Ticking checkBoxFhDiabetes and checkBoxSmoking puts errors on the empty
		// editTextPersonDiabetes and editTextSmokingLength fields.
		assertEquals("This field cannot be empty.", field(R.id.editTextPersonDiabetes).getError().toString());
		assertEquals("This field cannot be empty.", field(R.id.editTextSmokingLength).getError().toString());
		fill("h", R.id.editTextPersonDiabetes, R.id.editTextSmokingLength, R.id.editTextSmokingQuantity);
		// Allergies of 300 characters are too long to write, so the save gives an alert and the
		// form stays editable.
		field(R.id.editTextAllergies).setText(new String(new char[300]).replace('\0', 'a'));
		assertEquals("Data to write is too long", save());
		assertTrue(field(R.id.editTextAllergies).isEnabled());
		fill("h", R.id.editTextAllergies);

		// The saved allergies must match both in the database and on the card.
		assertEquals("Medical history successfully saved.", save());
		MainActivity.detPatientCard.updateMedicalHistoryFromDatabase();
		assertEquals("h" + R.id.editTextAllergies % 1000, MainActivity.detPatientCard.mMedicalHistory.allergies);
		PatientData onCard = new PatientData(activity);
		onCard.readPastAllergiesFromCard();
		assertEquals("h" + R.id.editTextAllergies % 1000, onCard.mMedicalHistory.allergies);

		open(0, 2);
		// Reopening restores the ticked boxes along with their texts.
		assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.checkBoxHsAsthma)).isChecked());
		assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.checkBoxFhDiabetes)).isChecked());
		assertEquals("h" + R.id.editTextPersonDiabetes % 1000, text(R.id.editTextPersonDiabetes));
	}
}
