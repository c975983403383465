package com.obvario.ehr2_demo;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvario.ehr2_demo.ehr_demo.R;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/**
 * Base of the screen tests that start the app with the stand-in reader and log in as the demo
 * doctor; helpers act on the main screen's views.
 */
public abstract class LoggedInScreenTest {
	protected Host host;
	protected MainActivity activity;

	@Before
	public void startAndLogIn() {
		host = new Host();
		activity = host.start();
		MainScreenTest.demoLogin(activity, "12345678");
	}

	protected void open(int tab, int title) {
		Host.open(activity, tab, title);
	}

	protected void click(int id) {
		Host.click(activity, id);
	}

	protected String save() {
		click(R.id.buttonSave);
		return Host.takeAlert(activity);
	}

	protected EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	/** Types value plus the id's last three digits into each field. */
	protected void fill(String value, int... ids) {
		for (int id : ids)
			field(id).setText(value + id % 1000);
	}

	/** Taps the date field and sets the date in the picker it opens. */
	protected void pickDate(int id, LocalDate date) {
		click(id);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Checks the shown list's row count, taps its first row and returns the details shown. */
	protected String firstRowDetails(int rows) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(rows, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		return text(R.id.textViewDetailsInfo);
	}
}
