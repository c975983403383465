/*
 * Static helpers for the record screens. They turn MM/dd/yyyy strings into ages and date checks,
 * map stored indexes to localized labels, strip exception class prefixes from error text, delete
 * the app folder on external storage, and lock the screen orientation. The label and message
 * helpers read strings through MainActivity.mainContext, so that context must be set before they
 * are called. The date helpers treat a string without a slash as absent and return "-" or null. A
 * string with a slash but fewer than three numeric parts throws.
 */
package com.obvario.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;

import java.io.File;
import java.util.Calendar;

/**
 * <h1>Ehr Tools</h1>
 * 
 * This class is a group of methods that will provide some formatting and other processes used for the application.
 */
public class EhrTools {
	private static String TAG = "ACS Validation";

	/**
	 * Example: born 03/15/1990 and today is 03/10/2024. 2024 minus 1990 gives 34; the month
	 * matches but day 10 is before 15, so the result is 33.
	 */
	public static String getAge(String birthDay) {

		if (!birthDay.contains("/"))
			return "-";
		else {

			String[] dateArray = birthDay.split("/");
			int mMonth = Integer.parseInt(dateArray[0]);
			int mDay = Integer.parseInt(dateArray[1]);
			int mYear = Integer.parseInt(dateArray[2]);

			Calendar dob = Calendar.getInstance();
			Calendar today = Calendar.getInstance();

			// Calendar months count from 0, so the written month (1-12) is shifted by one.
			dob.set(mYear, mMonth - 1, mDay);

			int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

			if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
				age--;

			} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
					&& today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
				// A February 29 birthday counts as reached on February 28, so only a February day
				// before the 28th takes the year off. A Feb 29 in a non-leap year has already
				// rolled to March 1 under the lenient Calendar, so it never reaches this branch.
				if (dob.get(Calendar.MONTH) + 1 == 2 && dob.get(Calendar.DAY_OF_MONTH) == 29) {
					if (today.get(Calendar.DAY_OF_MONTH) < 28)
						age--;
				} else
					age--;
			}
			return String.valueOf(age);
		}
	}

	public static String getGender(int genderIndex) {

		String gender = "";

		// Index 0 maps to the male label and 1 to the female label; any other value, negatives
		// included, gives "-".
		switch (genderIndex) {
			case 0:
				gender = MainActivity.mainContext.getString(R.string.label_male);
				break;

			case 1:
				gender = MainActivity.mainContext.getString(R.string.label_female);
				break;

			default:
				gender = "-";
		}

		return gender;
	}

	public static String getMaritalStatus(int statusIndex) {

		String status = "";

		switch (statusIndex) {
			case 0:
				status = MainActivity.mainContext.getString(R.string.label_single);
				break;

			case 1:
				status = MainActivity.mainContext.getString(R.string.label_married);
				break;

			case 2:
				status = MainActivity.mainContext.getString(R.string.label_other);
				break;

			default:
				status = "-";
		}

		return status;
	}

	public static String getBloodType(int typeIndex) {
		String bloodType = "";

		// Indexes 0 to 3 map to the A, B, AB and O labels; anything else gives "-".
		switch (typeIndex) {
			case 0:
				bloodType = MainActivity.mainContext.getString(R.string.label_blood_type_a);
				break;

			case 1:
				bloodType = MainActivity.mainContext.getString(R.string.label_blood_type_b);
				break;

			case 2:
				bloodType = MainActivity.mainContext.getString(R.string.label_blood_type_ab);
				break;

			case 3:
				bloodType = MainActivity.mainContext.getString(R.string.label_blood_type_o);
				break;

			default:
				bloodType = "-";
		}

		return bloodType;
	}

	/**
	 * Returns null when both dates pass or when either one lacks a slash. Otherwise it returns the
	 * message for the first rule that failed.
	 */
	public static String checkPrescriptionDate(String start, String end) {

		String result = null;

		if (!start.contains("/") || !end.contains("/"))
			return result;

		String[] sdateArray = start.split("/");
		int mMonth = Integer.parseInt(sdateArray[0]);
		mMonth--;
		int mDay = Integer.parseInt(sdateArray[1]);
		int mYear = Integer.parseInt(sdateArray[2]);

		Calendar startDate = Calendar.getInstance();
		startDate.set(mYear, mMonth, mDay);

		String[] edateArray = end.split("/");
		mMonth = Integer.parseInt(edateArray[0]);
		mMonth--;
		mDay = Integer.parseInt(edateArray[1]);
		mYear = Integer.parseInt(edateArray[2]);

		Calendar endDate = Calendar.getInstance();
		endDate.set(mYear, mMonth, mDay);

		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR, 0);

		// The start date is checked first. When it fails, the end date is not checked at all.
		if (startDate.before(today)) {
			Log.d(TAG, "StartDate Error");
			result = MainActivity.mainContext.getString(R.string.label_start_date_must_not_be_earlier_than_today);
		}
		else if (endDate.before(startDate)) {
			Log.d(TAG, "StartDate Error");
			result = MainActivity.mainContext.getString(R.string.label_end_date_must_not_be_earlier_than_start_date);
		}

		return result;
	}

	/**
	 * Returns null for a string without a slash or a date that is not after now; otherwise it
	 * returns the invalid birth date message.
	 */
	public static String checkBirthDate(String birthDate) {

		String result = null;

		if (!birthDate.contains("/"))
			return result;

		String[] dateArray = birthDate.split("/");

		int mMonth = Integer.parseInt(dateArray[0]);
		mMonth--;
		int mDay = Integer.parseInt(dateArray[1]);
		int mYear = Integer.parseInt(dateArray[2]);

		Calendar bday = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		bday.set(mYear, mMonth, mDay);

		if (bday.after(today)) {
			result = MainActivity.mainContext.getString(R.string.label_error_invalid_birth_date);
		}

		return result;
	}

	/**
	 * <p>
	 * <h1>Delete the ACS_EhrDemo folder on external storage</h1>
	 * </p>
	 * 
	 */
	public static void deleteEhrFolder() {

		File file = new File(Environment.getExternalStorageDirectory() + "/ACS_EhrDemo");
		if (file.exists()) {
			if (!deleteDirectory(file)) {
				Log.e(TAG, "Error deleting: " + file.getPath());
			} else
				Log.d(TAG, "Deleted: " + file.getPath());
		}
	}

	/**
	 * <p>
	 * <h1>Delete all file under a folder</h1>
	 * </p>
	 */
	public static boolean deleteDirectory(File path) {
		// Subfolders are emptied first, because File.delete removes only empty directories, and
		// the method returns the result of the final delete. When listFiles() gives null (path is
		// not a directory, or cannot be read), it returns true without deleting path.
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Only the first matching prefix is removed, and the text after it keeps its leading space:
	 * "java.lang.Exception: Card removed" becomes " Card removed". A null message becomes the
	 * invalid card label.
	 */
	public static String getErrorMessage(String errorMessage) {
		if (errorMessage == null) {
			errorMessage = MainActivity.mainContext.getString(R.string.label_error_invalid_card);
		}
		else if (errorMessage.contains("java.lang.Exception:"))
			errorMessage = errorMessage.replace("java.lang.Exception:", "");

		else if (errorMessage.contains("com.obvario.smartcard."))
			errorMessage = errorMessage.replace("com.obvario.smartcard.", "");

		else if (errorMessage.contains("java.lang.IllegalArgumentException:"))
			errorMessage = errorMessage.replace("java.lang.IllegalArgumentException:", "");

		return errorMessage;
	}

	public static void holdCurrentOrientation(Activity activity) {
		Display display = ((WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = display.getOrientation();

		// Lock the activity to the orientation matching the current display rotation
		switch (orientation) {
			case Surface.ROTATION_0:
				activity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_90:
				activity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				activity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case Surface.ROTATION_270:
				activity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			// Any rotation value other than the four handled above leaves the requested
			// orientation unchanged.
			default:
				break;
		}
	}
}
