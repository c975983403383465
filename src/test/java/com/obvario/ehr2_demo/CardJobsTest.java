/*
 * Robolectric tests of the card jobs reached from the login dialog and the main screen:
 * registering and editing a doctor card through the doctor setup screen, logging in with a card
 * and PIN, and classifying a card inserted after login. Each test gets a fresh Host, whose start()
 * shows the login dialog that the test keeps. registerDoctor chains the shared steps: Register
 * opens DoctorSetupActivity, the form is filled, the save is confirmed with the administrator's
 * name and password, and the resulting alert is returned.
 */
package com.obvario.ehr2_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvario.database.DoctorData;
import com.obvario.database.PatientData;
import com.obvario.doctorsetup.DoctorSetupActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.patient.PatientPersonalInfoFragment;
import com.obvario.smartcard.Card;
import com.obvario.tools.AdminDialogFragment;
import com.obvario.tools.LoginDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
	private Host host;
	private MainActivity activity;
	private LoginDialogFragment login;

	@Before
	public void start() {
		host = new Host();
		activity = host.start();
		// The login dialog is shown at start under the tag "dialog". The cast fails the test if
		// another fragment carries that tag.
		login = (LoginDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
	}

	static String serialInReader() throws Exception {
		// Reads the serial through DoctorData, so a card must be in the reader; otherwise the call
		// throws, as Acos3Test expects.
		DoctorData reader = new DoctorData(MainActivity.mainContext);
		return reader.getCardSerialNumber();
	}

	public static String latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when the latest dialog is not an AlertDialog, so a text check then fails
		// instead of throwing a cast error.
		return dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void fillDoctorForm(Activity setup, String pin) {
		type(setup, R.id.editTextFirstName, "Grace");
		type(setup, R.id.editTextLastName, "Hopper");
		type(setup, R.id.editTextBirthDate, "12/9/1966");
		int[] fields = { R.id.editTextSocialSecNum, R.id.editTextMobileNo, R.id.editTextOfficeNo,
				R.id.editTextTelephoneNo, R.id.editTextEmail, R.id.editTextStreet, R.id.editTextCity,
				R.id.editState, R.id.editTextCountry, R.id.editZipCode, R.id.editTextSpecialization,
				R.id.editTextLoginName, R.id.editTextPassword };
		// Each remaining field gets "x" plus its id modulo 1000, which gives distinct filler
		// values.
		for (int id : fields)
			type(setup, id, "x" + id % 1000);
		type(setup, R.id.editTextPIN, pin);
		type(setup, R.id.editTextReEnterPin, pin);
	}

	/** Save, then the administrator's name and password; waits for the save task's alert. */
	private static String saveAsAdmin(Activity setup) {
		setup.findViewById(R.id.buttonSave).performClick();
		// idle(0) runs the pending main-looper work, so the admin dialog exists and its static
		// edit texts are set before they are filled.
		Host.idle(0);
		AdminDialogFragment.editTextUserName.setText("admin");
		AdminDialogFragment.editTextPassword.setText("system");
		((AdminDialogFragment) setup.getFragmentManager().findFragmentByTag("AdminDialog")).getDialog()
				.findViewById(R.id.buttonAuthenticate).performClick();
		// takeAlert polls up to 200 times, 50 ms apart, for the save task's alert.
		return Host.takeAlert(setup);
	}

	private DoctorSetupActivity openDoctorSetup() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DoctorSetupActivity.class.getName(), intent.getComponent().getClassName());
		// The intent the main activity started is passed in, so the setup screen gets the same
		// extras it would get on a device.
		return Robolectric.buildActivity(DoctorSetupActivity.class, intent).setup().get();
	}

	private void cardLogin(String pin) {
		MainScreenTest.login(login, false, pin);
	}

	/** Registers a doctor on the blank card through the doctor setup screen opened by Register. */
	private Card registerDoctor(String pin) {
		Card card = Host.acos3Card(7);
		host.insert(card);
		// Register on the login dialog opens the doctor setup screen for the blank card.
		login.getDialog().findViewById(R.id.buttonRegister).performClick();
		DoctorSetupActivity setup = openDoctorSetup();
		setup.findViewById(R.id.buttonClearFields).performClick();
		fillDoctorForm(setup, pin);
		assertEquals("Doctor registration successful.", saveAsAdmin(setup));
		// Back closes the setup screen, so later steps act on the main activity again.
		Host.back(setup);
		return card;
	}

	@Test
	public void doctorSetupRegistersABlankCardAndEditUpdatesIt() throws Exception {
		registerDoctor("24681357");
		DoctorData saved = new DoctorData(activity);
		// The serial is set before updateDoctorInfoFromDatabase, so the read sees the registered
		// card.
		saved.mCardInfo.cardSerialNo = saved.getCardSerialNumber();
		saved.updateDoctorInfoFromDatabase();
		assertEquals("Grace", saved.mName.firstName);
		// The doctor's card ID is a "D-" prefix with eleven digits, the same whether read from
		// cardIdNo or from getPatientCardID.
		assertEquals("D-00000000002", saved.mCardInfo.cardIdNo);
		assertEquals("D-00000000002", saved.getPatientCardID());
		assertEquals("valid", saved.validatePin("24681357"));

		cardLogin("24681357");
		assertTrue(MainActivity.isLogInSuccess);

		// The menu item reopens the setup screen, loaded with the logged-in doctor's data.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.showSetupDoctor));
		DoctorSetupActivity setup = openDoctorSetup();
		assertEquals("Grace", ((TextView) setup.findViewById(R.id.editTextFirstName)).getText().toString());
		setup.findViewById(R.id.buttonEdit).performClick();
		assertTrue(setup.findViewById(R.id.editTextFirstName).isEnabled());
		type(setup, R.id.editTextFirstName, "Ada");
		// Only the repeated PIN and the password are typed again. The update keeps the card ID and
		// refreshes the logged-in doctor held in MainActivity.
		type(setup, R.id.editTextReEnterPin, "24681357");
		type(setup, R.id.editTextPassword, "pw");
		assertEquals("Doctor account successfully updated.", saveAsAdmin(setup));
		assertEquals("Ada", MainActivity.LoggedDoctor.mName.firstName);
		assertEquals("D-00000000002", MainActivity.LoggedDoctor.mCardInfo.cardIdNo);
	}

	@Test
	public void registeringACardOfAnotherIssuerFailsAndAsksTheAdminAgain() throws Exception {
		// Card 9 gets another issuer code, so clearing it fails. Pressing Save again brings back
		// the admin dialog, so every retry asks for the administrator again.
		host.insert(Host.acos3Card(9));
		Host.setAnotherIssuerCode();
		login.getDialog().findViewById(R.id.buttonRegister).performClick();
		DoctorSetupActivity setup = openDoctorSetup();
		setup.findViewById(R.id.buttonClearFields).performClick();
		fillDoctorForm(setup, "24681357");
		String alert = saveAsAdmin(setup);
		assertTrue(alert, alert.startsWith("Clear Card Failed [69 82"));
		setup.findViewById(R.id.buttonSave).performClick();
		Host.idle(0);
		assertTrue(((AdminDialogFragment) setup.getFragmentManager().findFragmentByTag("AdminDialog"))
				.getDialog().isShowing());
	}

	@Test
	public void doctorSetupShowsTheLoggedDemoAccountReadOnly() {
		// For the demo account the setup screen is read-only: the fields are disabled, and Save
		// and Edit are INVISIBLE.
		MainScreenTest.demoLogin(login, "12345678");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.showSetupDoctor));
		DoctorSetupActivity setup = openDoctorSetup();

		assertEquals("Demo", ((TextView) setup.findViewById(R.id.editTextFirstName)).getText().toString());
		assertFalse(setup.findViewById(R.id.editTextFirstName).isEnabled());
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.buttonSave).getVisibility());
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.buttonEdit).getVisibility());
	}

	@Test
	public void cardLoginChecksTheCardAndItsPin() {
		Card doctorCard = registerDoctor("24681357");
		host.remove();
		// Blank card 8 is refused as unregistered.
		host.insert(Host.acos3Card(8));
		cardLogin("24681357");
		assertEquals("This card is not registered to a doctor in the system.", latestAlert());

		host.remove();
		host.insert(doctorCard);
		cardLogin("11111111");
		// A wrong PIN on the registered card leaves 2 tries, the same count Acos3Test shows after
		// one miss.
		assertEquals("Invalid PIN. 2 tries left.", latestAlert());
		assertFalse(MainActivity.isLogInSuccess);

		host.remove();
		cardLogin("24681357");
		// With no card in the reader only a toast reports it, and neither failed attempt logs in.
		assertEquals("Card not detected.", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.isLogInSuccess);
	}

	@Test
	public void cardDetectionAfterLoginClassifiesTheCard() throws Exception {
		MainScreenTest.demoLogin(login, "12345678");
		Card patientCard = Host.acos3Card(21);
		host.insert(patientCard);
		PatientData patient = new PatientData(activity);
		// A patient record is written to the database under the serial of card 21. The card is
		// then taken out, so the next insert is a fresh detection.
		patient.mCardInfo.cardSerialNo = serialInReader();
		patient.mName.firstName = "Ann";
		patient.mName.surName = "Lee";
		patient.commitPatientInfoToDatabase();
		host.remove();

		host.insert(patientCard);
		assertEquals("Patient information loaded.", ShadowToast.getTextOfLatestToast());
		// A known patient card gets cardType 0 and opens the personal information fragment in the
		// content pane under the "content" tag.
		assertEquals(0, MainActivity.cardType);
		assertTrue(activity.getFragmentManager().findFragmentByTag("content") instanceof PatientPersonalInfoFragment);
		String name = ((TextView) activity.findViewById(R.id.textViewPatientName)).getText().toString();
		assertTrue(name, name.startsWith("Ann"));
		host.remove();
		// Removing the card resets the detected patient's serial to an empty string.
		assertEquals("", MainActivity.detPatientCard.mCardInfo.cardSerialNo);

		// Blank card 22 has no database record and gets only the plain detection toast.
		host.insert(Host.acos3Card(22));
		assertEquals("Card detected.", ShadowToast.getTextOfLatestToast());
		host.remove();

		// A Card whose second byte array differs from the one acos3Card builds is rejected and
		// gets cardType 3.
		host.insert(new Card(new byte[8], new byte[] { 0, 0, 0, 0, 0x02, 0, 0, 0 }));
		assertEquals("Invalid card.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, MainActivity.cardType);
	}

	@Test
	public void cardDetectionRecognisesADoctorCard() {
		// Registration makes card 7 a doctor card. After the demo login, a card built again with
		// serial 7 is detected as that doctor's card, cardType 1.
		registerDoctor("24681357");
		MainScreenTest.demoLogin(login, "12345678");
		host.remove();
		host.insert(Host.acos3Card(7));
		assertEquals("Registered doctor card detected.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, MainActivity.cardType);
	}
}
