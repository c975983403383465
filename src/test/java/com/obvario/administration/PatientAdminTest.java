/*
 * Robolectric tests of the patient administration screens, driven through helpers inherited from
 * LoggedInScreenTest and through the Host fixture. Each test puts blank ACOS3 cards with distinct
 * serials into the reader, fills and saves the patient form, and then checks the result in one of
 * two ways: on the card and in the database through PatientData, or on the browse and personal
 * information screens. fillPatient, addPatient and onCard are the shared steps. A card must be in
 * the reader before the form is opened and saved, and onCard reads what the last save left on the
 * card that is inserted.
 */
package com.obvario.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;

import com.obvario.database.PatientData;
import com.obvario.ehr2_demo.Host;
import com.obvario.ehr2_demo.LoggedInScreenTest;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.smartcard.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.Period;

@RunWith(RobolectricTestRunner.class)
public class PatientAdminTest extends LoggedInScreenTest {

	/** Fills the form; the birth date comes from the date picker. */
	private void fillPatient(String firstName, String pin) {
		// editTextLastName is filled here too and is overwritten just below; the emergency contact
		// check later expects each filled field to hold "v" plus its id modulo 1000.
		int[] ids = { R.id.editTextMiddleName, R.id.editTextLastName, R.id.editTextSocialSecNum,
				R.id.editTextMobileNo, R.id.editTextTelephoneNo, R.id.editTextOtherNo, R.id.editTextEmail,
				R.id.editTextStreet, R.id.editTextCity, R.id.editTextState, R.id.editTextCountry,
				R.id.editTextZipCode, R.id.editTextInsuranceCompany, R.id.editTextPolicyNum,
				R.id.editTextFullNameEmergency, R.id.editTextFullAdressEmergency,
				R.id.editTextContactNoEmergency, R.id.editTextRelationshipEmergency };
		fill("v", ids);
		field(R.id.editTextLastName).setText("Zeta");
		field(R.id.editTextFirstName).setText(firstName);
		field(R.id.editTextPIN).setText(pin);
		field(R.id.editTextReEnterPin).setText(pin);
		// The picked date must come out as the text "12/24/1980", month first. The spinner
		// positions set after it, 1, 2 and 3, are read back unchanged as gender, marital status
		// and blood type.
		pickDate(R.id.editTextBirthDate, LocalDate.of(1980, 12, 24));
		((Spinner) activity.findViewById(R.id.spinnerGender)).setSelection(1);
		((Spinner) activity.findViewById(R.id.spinnerMaritalStatus)).setSelection(2);
		((Spinner) activity.findViewById(R.id.spinnerBloodGroup)).setSelection(3);
	}

	private PatientData onCard() throws Exception {
		PatientData read = new PatientData(activity);
		read.readPersonalInfoFromCard();
		// cardSerialNo is set from the card before updatePatientInfoFromDatabase runs, so the
		// database read sees the serial of the card now in the reader.
		read.mCardInfo.cardSerialNo = read.getCardSerialNumber();
		read.updatePatientInfoFromDatabase();
		return read;
	}

	/** Adds a patient through the form to the blank card in the reader. */
	private void addPatient(Card card, String firstName) {
		// The typed default matches the date fillPatient picks, so a caller that passes no birth
		// date gets the same patient as the form test.
		addPatient(card, firstName, "12/24/1980");
	}

	private void addPatient(Card card, String firstName, String birthDate) {
		host.insert(card);
		// The card goes in before the screen opens. Clear Fields must come before typing, because
		// the form stays disabled until then, as the first test checks.
		open(4, 0);
		click(R.id.buttonClearFields);
		fillPatient(firstName, "11223344");
		// The typed birth date replaces the picked one, which lets a caller set a date relative to
		// today.
		field(R.id.editTextBirthDate).setText(birthDate);
		// Any other result of save() stops the calling test here, before it checks anything else.
		assertEquals("New patient successfully added.", save());
	}

	@Test
	public void addPatientValidatesThenWritesCardAndDatabase() throws Exception {
		host.insert(Host.acos3Card(31));
		open(4, 0);
		// Before Clear Fields the form is read-only; clearing it turns on editing for a new
		// patient.
		assertFalse(field(R.id.editTextFirstName).isEnabled());
		click(R.id.buttonClearFields);
		assertTrue(field(R.id.editTextFirstName).isEnabled());

		// The rules are checked one at a time, and each failure is fixed before the next save: an
		// empty form, a four-digit PIN against the eight required, a repeated PIN that does not
		// match, then a birth date in the future.
		click(R.id.buttonSave);
		assertEquals("Please fill up the required fields.", ShadowToast.getTextOfLatestToast());
		fillPatient("Ann", "1122");
		click(R.id.buttonSave);
		assertEquals("The PIN must have 8 characters.", field(R.id.editTextPIN).getError().toString());
		field(R.id.editTextPIN).setText("11223344");
		field(R.id.editTextReEnterPin).setText("11223355");
		click(R.id.buttonSave);
		assertEquals("The PINs do not match.", field(R.id.editTextReEnterPin).getError().toString());
		field(R.id.editTextReEnterPin).setText("11223344");
		// The first day of next year is always later than today, so this date fails whenever the
		// test runs.
		field(R.id.editTextBirthDate).setText("1/1/" + (LocalDate.now().getYear() + 1));
		click(R.id.buttonSave);
		assertEquals("Invalid birth date.", Host.takeAlert(activity));
		field(R.id.editTextBirthDate).setText("12/24/1980");

		assertEquals("New patient successfully added.", save());
		PatientData saved = onCard();
		assertEquals("Ann", saved.mName.firstName);
		assertEquals("Zeta", saved.mName.surName);
		assertEquals("12/24/1980", saved.mParticulars.birthDate);
		assertEquals(1, saved.mParticulars.gender);
		assertEquals(2, saved.mParticulars.maritalStatus);
		assertEquals(3, saved.mBasicMedicalInfo.bloodType);
		// The patient card ID is a "P-" prefix followed by eleven digits.
		assertEquals("P-00000000001", saved.getPatientCardID());
		// The emergency contact is loaded by its own database call before it is checked.
		saved.updateEmergencyContactFromDatabase();
		assertEquals("v" + R.id.editTextFullNameEmergency % 1000, saved.mEmergencyContact.fullName);

		// A second patient saved onto the same card, serial 31, is refused.
		click(R.id.buttonClearFields);
		fillPatient("Bob", "11223344");
		assertEquals("This card is already registered.", save());

		host.remove();
		host.insert(Host.acos3Card(39));
		// After setAnotherIssuerCode the card no longer holds the issuer code a blank card has, so
		// the save stops while clearing the card; only the start of the alert is fixed.
		Host.setAnotherIssuerCode();
		click(R.id.buttonClearFields);
		fillPatient("Cy", "11223344");
		String alert = save();
		assertTrue(alert, alert.startsWith("Clear Card Failed [69 82"));
	}

	@Test
	public void editLoadsTheCardsPatientAndSaveUpdatesIt() throws Exception {
		Card card = Host.acos3Card(32);
		addPatient(card, "Ann");

		// Edit loads the patient of the inserted card. Birth date and gender stay locked, while
		// the names can change.
		click(R.id.buttonEdit);
		assertEquals("Ann", field(R.id.editTextFirstName).getText().toString());
		assertEquals("12/24/1980", field(R.id.editTextBirthDate).getText().toString());
		assertFalse(field(R.id.editTextBirthDate).isEnabled());
		assertFalse(activity.findViewById(R.id.spinnerGender).isEnabled());
		assertTrue(field(R.id.editTextFirstName).isEnabled());
		field(R.id.editTextFirstName).setText("Anna");
		// The PIN and its repeat are typed before each save, because validation checks them.
		field(R.id.editTextPIN).setText("11223344");
		field(R.id.editTextReEnterPin).setText("11223344");
		assertEquals("Patient information successfully updated.", save());
		assertEquals("Anna", onCard().mName.firstName);

		// Card 33 is blank and holds no patient, so swapping it in while in edit mode makes the
		// update refuse the card.
		click(R.id.buttonEdit);
		host.remove();
		host.insert(Host.acos3Card(33));
		field(R.id.editTextPIN).setText("11223344");
		field(R.id.editTextReEnterPin).setText("11223344");
		assertEquals("Invalid patient card.", save());

		click(R.id.buttonClearFields);
		// Clear Fields unlocks again the birth date and gender that edit mode locked.
		assertTrue(field(R.id.editTextBirthDate).isEnabled());
		assertTrue(activity.findViewById(R.id.spinnerGender).isEnabled());
	}

	@Test
	public void thePhotoTakenIsShownAndKeptWithTheSavedPatient() throws Exception {
		host.insert(Host.acos3Card(34));
		open(4, 0);
		click(R.id.buttonClearFields);
		// Tapping the badge starts a camera intent. The test answers it as the camera app would,
		// with an 8 by 8 bitmap under the "data" extra.
		click(R.id.quickContactBadgePhoto);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		ImageView badge = (ImageView) activity.findViewById(R.id.quickContactBadgePhoto);
		// The badge must show the very bitmap that was returned.
		assertEquals(photo, ((BitmapDrawable) badge.getDrawable()).getBitmap());

		fillPatient("Cy", "11223344");
		assertEquals("New patient successfully added.", save());
		PatientData saved = onCard();
		// The saved photo is written as profilePic.jpg in the patient's pictureFile directory.
		assertTrue(new File(saved.mParticulars.pictureFile, "profilePic.jpg").exists());

		// A photo given up by a cancelled capture stays out of the next patient.
		host.remove();
		host.insert(Host.acos3Card(38));
		click(R.id.buttonClearFields);
		click(R.id.quickContactBadgePhoto);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", photo));
		// The OK result arrives first and the cancelled one second, so the later capture decides
		// what is saved.
		click(R.id.quickContactBadgePhoto);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		fillPatient("Di", "11223344");
		assertEquals("New patient successfully added.", save());
		assertFalse(new File(onCard().mParticulars.pictureFile, "profilePic.jpg").exists());
	}

	@Test
	public void browsePatientsListsThemBySurnameAndShowsDetails() {
		addPatient(Host.acos3Card(35), "Ann");
		host.remove();
		host.insert(Host.acos3Card(36));
		click(R.id.buttonClearFields);
		fillPatient("Bea", "11223344");
		// The surname "Alpha" sorts before the first patient's "Zeta", so Bea's row is expected
		// first.
		field(R.id.editTextLastName).setText("Alpha");
		assertEquals("New patient successfully added.", save());

		open(4, 1);
		// The rows are read after a pause and resume, so the list must still hold them once the
		// activity comes back.
		host.pauseAndResume();
		String details = firstRowDetails(2);
		assertTrue(details, details.contains("Alpha"));
		assertTrue(details, details.contains("Bea"));
	}

	@Test
	public void personalInformationShowsTheCardsPatientWithAge() {
		Card card = Host.acos3Card(37);
		// A birthday passed yesterday: in December the month must not roll into the next year.
		LocalDate birth = LocalDate.now().minusDays(1).minusYears(40);
		addPatient(card, "Ann", birth.getMonthValue() + "/" + birth.getDayOfMonth() + "/" + birth.getYear());
		host.remove();
		// With no card in the reader, the personal information screen shows "-" for the age.
		open(0, 0);
		assertEquals("-", text(R.id.textViewAge));

		// Putting the card back fills the screen without reopening it.
		host.insert(card);
		assertTrue(text(R.id.textViewPatientName).startsWith("Ann"));
		// Period.between counts whole years, so a birthday that passed yesterday gives exactly 40.
		int age = Period.between(birth, LocalDate.now()).getYears();
		assertEquals(String.valueOf(age), text(R.id.textViewAge));
		// Gender position 1, chosen by fillPatient, is shown as "Female".
		assertEquals("Female", text(R.id.textViewGender));
		assertNotNull(activity.findViewById(R.id.textViewCardIdNo));
	}
}
