/*
 * Wraps a prebuilt SQLite file shipped in the app's assets. createDataBase copies it into the
 * app's databases directory on first use. One of the two open methods must then be called to set
 * the shared handle ehrDataBase, which every query, insert and update method uses. Because
 * onCreate and onUpgrade are empty, the schema and rows come only from that asset copy. Methods
 * that return a Cursor leave closing it to the caller, while the boolean checks and ID generators
 * close their own cursors.
 */
package com.obvario.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EhrDatabase extends SQLiteOpenHelper {
	
	private static String TAG = "ACS_Template";
	/**
	 * Set by each constructor call from the application's data directory; being static, it holds
	 * the last value written and is read by every path-building method.
	 */
	private static String DB_PATH;
	private static String DB_NAME = "ehr_database_demo";
	/**
	 * Stays null until openDataBaseForRead or openDataBaseForReadWrite runs, so any query, insert
	 * or update called before that throws NullPointerException.
	 */
	private SQLiteDatabase ehrDataBase;
	private final Context myContext;
	
	public static String TABLE_PATIENT_DATA = "PatientData";
	public static String TABLE_MEDICAL_HISTORY = "MedicalHistory";
	public static String TABLE_PRESENT_MEDICAL = "PresentMedical";
	public static String TABLE_PRESCRIPTIONS = "Prescriptions";
	public static String TABLE_DIAGNOSIS = "Diagnosis";
	public static String TABLE_EMERGENCY_CONTACT = "EmergencyContact";
	public static String TABLE_DOCTOR_DATA = "DoctorData";
	
	public static String DEMO_DOCTOR_SERIAL = "10000000000";

	public EhrDatabase(Context context) {
		// Version 2 is passed to the helper, but with onCreate and onUpgrade empty, a version
		// change runs no schema code.
		super(context, DB_NAME, null, 2);
		this.myContext = context;
		DB_PATH = context.getApplicationInfo().dataDir + "/databases";
	}

	/**
	 * Copies the asset only when checkDataBase cannot open an existing file, so later calls leave
	 * stored records untouched. A copy failure is rethrown as an Error rather than the declared
	 * IOException.
	 */
	public void createDataBase() throws IOException {

		boolean dbExist = checkDataBase();

		if (!dbExist) {

			// Lets the helper create the databases directory and a file there before copyDataBase
			// writes over it with the asset bytes.
			this.getReadableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Treats the database as present only when a read-only open succeeds. An SQLiteException from
	 * a missing or unreadable file is swallowed and reported as false, and a successful probe
	 * handle is closed at once.
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase
					.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {

		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
	}

	/**
	 * Streams the asset of the same name into the target path in 1024-byte chunks;
	 * FileOutputStream truncates any existing file first.
	 */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop through the > 0 test.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Read-only handle; insertValues and updateValues need openDataBaseForReadWrite instead.
	 */
	public void openDataBaseForRead() throws SQLException {

		// Open the database
		String myPath = DB_PATH + DB_NAME;
		ehrDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READONLY);
	}
	
	public void openDataBaseForReadWrite() throws SQLException {

		// Open the database
		String myPath = DB_PATH + DB_NAME;
		ehrDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Closes the directly opened handle first, then lets the helper close any handle it opened
	 * during createDataBase.
	 */
	@Override
	public synchronized void close() {
		if (ehrDataBase != null)
			ehrDataBase.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@SuppressWarnings("unused")
	private void getTableLegth(String table) {
		ehrDataBase.execSQL(new String("SELECT _id FROM " + table + "WHERE "));
	}
	
	public void insertValues(String table, ContentValues values) {
		// The row ID returned by insert is not passed on to the caller.
		ehrDataBase.insert(table, null, values);
	}
	
	public int updateValues(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// Returns the number of rows changed, which is 0 when whereClause matches nothing; a null
		// whereClause updates every row.
		int noOfRows = ehrDataBase.update(table, values, whereClause, whereArgs);
		return noOfRows;
	}
	
	/**
	 * The serial is bound as a query argument rather than spliced into the SQL. Returns true at
	 * the first row whose CardSerialNo equals cardSerial and false on an empty result, closing the
	 * cursor on both paths; checkPatientCard and checkDoctorCard repeat this for fixed tables.
	 */
	public boolean entryExists(String table, String cardSerial) {
		String[] columns = new String[] {"CardSerialNo"}; 
		String whereArgs = "CardSerialNo = ?";
		Cursor data = ehrDataBase.query(table, columns, whereArgs, new String[] {String.valueOf(cardSerial)}, null, null, null);
		if (data != null) {
			if (data.moveToFirst()) {
				do {
					String serial = data.getString(data.getColumnIndex("CardSerialNo"));
					Log.d(TAG, "serial " + serial);
					if (serial.contentEquals(cardSerial)) {
						data.close();
						return true;
					}
				}
				while (data.moveToNext());
			}
			data.close();
		}
		return false;
	}
	
	/**
	 * Returns every column of the matching rows; the caller owns the cursor and must close it.
	 */
	public Cursor getRowFromTable(String table, String cardSerial) {
		Cursor c = ehrDataBase.query(table, 
				null, 
				"CardSerialNo = ?", 
				new String[] {String.valueOf(cardSerial)}, null, null, null);
		return c;
	}
	
	public Cursor getAllRowFromTable(String table) {
		Cursor c = ehrDataBase.query(table, null, null, null, null, null, null);
		return c;
	}
	
	/**
	 * Builds the next ID from the row count, not from stored IDs. With 41 patient rows, count+1 is
	 * 42, and %011d pads it to P-00000000042.
	 */
	public String getNextPatientCardID(){
		String id = "P-";
		Cursor c = ehrDataBase.query(TABLE_PATIENT_DATA, null, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return (id + String.format("%011d", (count+1)));
	}
	
	/**
	 * Applies the same count-plus-one rule to DoctorData, so an empty table yields D-00000000001.
	 */
	public String getNextDoctorCardID(){
		String id = "D-";
		Cursor c = ehrDataBase.query(TABLE_DOCTOR_DATA, null, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return (id + String.format("%011d", (count+1)));
	}
	
	/**
	 * Returns only this serial's prescriptions, in no set order; the caller closes the cursor.
	 */
	public Cursor getAllPrescriptionsList(String cardSerial) {
		Cursor c = ehrDataBase.query(TABLE_PRESCRIPTIONS, 
				new String[]{"_id", 
						"DrugName", 
						"Dosage", 
						"DrugQuantity", 
						"DateWritten", 
						"DoctorName", 
						"DateStart", 
						"DateEnd", 
						"Instructions"}, 
				"CardSerialNo = ?", 
				new String[] {String.valueOf(cardSerial)}, null, null, null);
		return c;
	}
	
	public Cursor getAllPatientsList() {
		// Has no filter, so every patient row is returned, sorted by SurName.
		Cursor c = ehrDataBase.query(TABLE_PATIENT_DATA, 
				new String[]{"_id", 
						"SurName", 
						"FirstName", 
						"MiddleName", 
						"IdNumber", 
						"MobilePhone", 
						"OtherPhone", 
						"HomePhone", 
						"Email", 
						"SocialSecNo", 
						"CityAddress", 
						"CountryAddress", 
						"StateAddress", 
						"StreetAddress", 
						"ZipCode", 
						"BloodType", 
						"Birthdate", 
						"Gender", 
						"MaritalStatus",   }, null, null, null, null, "SurName");
		return c;
	}
	
	public Cursor getAllDiagnosisList(String cardSerial) {
		Cursor c = ehrDataBase.query(TABLE_DIAGNOSIS, 
				new String[]{"_id", 
						"ChiefComplaint", 
						"Syndromes", 
						"RecomendedTreatment", 
						"DateWritten", 
						"DoctorName", 
						"SuspectedDisease", 
						"FinalDiagnosis", 
						"Notes"}, 
						"CardSerialNo = ?", 
						new String[] {String.valueOf(cardSerial)}, null, null, null);
		return c;
	}
	
	public boolean checkPatientCard(String cardSerial) {
		String[] columns = new String[] {"CardSerialNo"}; 
		String whereArgs = "CardSerialNo = ?";
		Cursor data = ehrDataBase.query(TABLE_PATIENT_DATA, columns, whereArgs, new String[] {String.valueOf(cardSerial)}, null, null, null);
		if (data != null) {
			if (data.moveToFirst()) {
				do {
					String serial = data.getString(data.getColumnIndex("CardSerialNo"));
					Log.d(TAG, "serial " + serial);
					if (serial.contentEquals(cardSerial)) {
						data.close();
						return true;
					}
				}
				while (data.moveToNext());
			}
			data.close();
		}
		return false;
	}
	
	public boolean checkDoctorCard(String cardSerial) {
		String[] columns = new String[] {"CardSerialNo"}; 
		String whereArgs = "CardSerialNo = ?";
		Cursor data = ehrDataBase.query(TABLE_DOCTOR_DATA, columns, whereArgs, new String[] {String.valueOf(cardSerial)}, null, null, null);
		if (data != null) {
			if (data.moveToFirst()) {
				do {
					String serial = data.getString(data.getColumnIndex("CardSerialNo"));
					Log.d(TAG, "serial " + serial);
					if (serial.contentEquals(cardSerial)) {
						data.close();
						return true;
					}
				}
				while (data.moveToNext());
			}
			data.close();
		}
		return false;
	}
	
	/**
	 * Same check as checkPatientCard, but keyed on the IdNumber column instead of the card serial.
	 */
	public boolean checkPatientId(String cardId) {
		String[] columns = new String[] {"IdNumber"}; 
		String whereArgs = "IdNumber = ?";
		Cursor data = ehrDataBase.query(TABLE_PATIENT_DATA, columns, whereArgs, new String[] {String.valueOf(cardId)}, null, null, null);
		if (data != null) {
			if (data.moveToFirst()) {
				do {
					String id = data.getString(data.getColumnIndex("IdNumber"));
					Log.d(TAG, "ID " + id);
					if (id.contentEquals(cardId)) {
						data.close();
						return true;
					}
				}
				while (data.moveToNext());
			}
			data.close();
		}
		return false;
	}
	
}
