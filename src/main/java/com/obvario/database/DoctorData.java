/*
 * Keeps one doctor's profile in memory and moves it between a local SQLite table and an ACOS3
 * smart card reached through the app's shared card reader. The public nested-class fields are
 * filled by the UI or by updateDoctorInfoFromDatabase, then saved by commitDoctorInfoToDatabase or
 * serialized into three card files by writeToCard. formatCard has to run on a card before
 * writeToCard, because it creates those files and stores the PIN. Every card operation first
 * connects and sets the protocol, and errors are rethrown as plain Exceptions with a message.
 */
package com.obvario.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.obvario.cardlibrary.Acos3;
import com.obvario.cardlibrary.Helper;
import com.obvario.cardlibrary.OptionRegister;
import com.obvario.cardlibrary.SecurityAttribute;
import com.obvario.cardlibrary.SecurityOptionRegister;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.readerlibrary.CardReader;
import com.obvario.smartcard.RemovedCardException;

import java.io.IOException;

public class DoctorData
{
	private static String TAG = "ACS_Template";

	/**
	 * Two-byte IDs of the three card files; formatCard creates them and writeToCard selects them
	 * before each write.
	 */
	private byte[] PERSONAL_INFO_FILE_ID = {(byte) 0xAC, (byte) 0x01};
	private byte[] OTHER_INFO_FILE_ID = {(byte) 0xAC, (byte) 0x02};
	private byte[] IDENTIFICATION_FILE_ID = {(byte) 0xAC, (byte) 0x0C};
	private EhrDatabase database;
	private CardReader mCardReader;
	private Acos3 doctorCard;
	
	/**
	 * The database is created if needed and opened for read and write before any query method is
	 * used. An IOException becomes an Error, and an SQLException is rethrown unchanged.
	 */
	public DoctorData(Context activity)
	{
		database = new EhrDatabase(activity);
		
		try
		{
			database.createDataBase();
		}catch(IOException ioe)
		{
			throw new Error("Unable to create database");
		}
		
		try
		{
			database.openDataBaseForReadWrite();
		}catch (SQLException sqle)
		{
			throw sqle;
		}
		
		// The reader is the static one held by MainActivity at construction time; the card wrapper
		// is bound to that instance.
		mCardReader = MainActivity.mCardReader;
		doctorCard = new Acos3(mCardReader);
	}
	
	/**
	 * Re-reads MainActivity's reader and rebuilds the card wrapper, so a reader replaced after
	 * construction is picked up.
	 */
	public void resetReaderState()
	{
		mCardReader = MainActivity.mCardReader;
		doctorCard = new Acos3(mCardReader);
	}
	
	/**
	 * Inserts or updates the row keyed by card serial number. An existing row keeps
	 * mCardInfo.cardIdNo as its IdNumber, while a new row gets the database's next doctor card ID.
	 */
	public void commitDoctorInfoToDatabase()
	{
		ContentValues values = new ContentValues();
		values.put("FirstName", mName.firstName);
		values.put("MiddleName", mName.middleName);
		values.put("SurName", mName.surName);
		values.put("PictureFile", mParticulars.pictureFile);
		values.put("Birthdate", mParticulars.birthDate);
		values.put("Gender", mParticulars.gender);
		values.put("MaritalStatus", mParticulars.maritalStatus);
		values.put("SocialSecNo", mParticulars.socialSecurityNo);
		values.put("PIN", mCardInfo.pin);
		values.put("CardSerialNo", mCardInfo.cardSerialNo);
		values.put("Email", mContactInfo.email);
		values.put("MobilePhone", mContactInfo.mobilePhone);
		values.put("OfficePhone", mContactInfo.officePhone);
		values.put("OtherPhone", mContactInfo.otherPhone);
		values.put("CityAddress", mAddress.city);
		values.put("CountryAddress", mAddress.country);
		values.put("StateAddress", mAddress.state);
		values.put("StreetAddress", mAddress.street);
		values.put("ZipCode", mAddress.zipCode);
		values.put("LoginName", mHostLogIn.loginName);
		values.put("Password", mHostLogIn.password);
		values.put("Specialization", mQualification.specialization);
		
		if(database.entryExists(EhrDatabase.TABLE_DOCTOR_DATA, mCardInfo.cardSerialNo))
		{
			Log.d(TAG,"Doctor Already Exists");
			values.put("IdNumber", mCardInfo.cardIdNo);
			String whereClause = "CardSerialNo = ?";
			String[] whereArgs = {mCardInfo.cardSerialNo};
			database.updateValues(EhrDatabase.TABLE_DOCTOR_DATA, values, whereClause, whereArgs);
		}
		else
		{
			Log.d(TAG,"New Doctor Added");
			values.put("IdNumber", database.getNextDoctorCardID());
			database.insertValues(EhrDatabase.TABLE_DOCTOR_DATA, values);
		}
	}
	
	/**
	 * Looks up the row by mCardInfo.cardSerialNo, so that field must be set first. If there is no
	 * row, every field keeps its current value; the cursor is closed on both paths.
	 */
	public void updateDoctorInfoFromDatabase()
	{
		Cursor data = database.getRowFromTable(EhrDatabase.TABLE_DOCTOR_DATA, mCardInfo.cardSerialNo);
		if ((data!=null)&&(data.moveToFirst()))
		{
			mName.firstName = data.getString(data.getColumnIndex("FirstName"));
			mName.middleName = data.getString(data.getColumnIndex("MiddleName"));
			mName.surName = data.getString(data.getColumnIndex("SurName"));
			mParticulars.pictureFile = data.getString(data.getColumnIndex("PictureFile"));
			mParticulars.birthDate = data.getString(data.getColumnIndex("Birthdate"));
			mParticulars.gender = data.getInt(data.getColumnIndex("Gender"));
			mParticulars.maritalStatus = data.getInt(data.getColumnIndex("MaritalStatus"));
			mParticulars.socialSecurityNo = data.getString(data.getColumnIndex("SocialSecNo"));
			mCardInfo.pin = data.getString(data.getColumnIndex("PIN"));
			mCardInfo.cardIdNo = data.getString(data.getColumnIndex("IdNumber"));
			mContactInfo.email = data.getString(data.getColumnIndex("Email"));
			mContactInfo.mobilePhone = data.getString(data.getColumnIndex("MobilePhone"));
			mContactInfo.officePhone = data.getString(data.getColumnIndex("OfficePhone"));
			mContactInfo.otherPhone = data.getString(data.getColumnIndex("OtherPhone"));
			mAddress.city = data.getString(data.getColumnIndex("CityAddress"));
			mAddress.country = data.getString(data.getColumnIndex("CountryAddress"));
			mAddress.state = data.getString(data.getColumnIndex("StateAddress"));
			mAddress.street = data.getString(data.getColumnIndex("StreetAddress"));
			mAddress.zipCode  = data.getString(data.getColumnIndex("ZipCode"));
			mHostLogIn.loginName = data.getString(data.getColumnIndex("LoginName"));
			mHostLogIn.password = data.getString(data.getColumnIndex("Password"));
			mQualification.specialization = data.getString(data.getColumnIndex("Specialization"));
		}
		if (data != null) data.close();
	}
	
	public int getRegisteredDoctorNo()
	{
		Cursor data = database.getAllRowFromTable(EhrDatabase.TABLE_DOCTOR_DATA);
		int count = data.getCount();
		data.close();
		return count;
	}
	
	/**
	 * Builds a pipe-delimited string of 15 fields, each followed by "|", including the last. Ints
	 * are appended as decimals, so gender 1 and marital status 0 end the string with "|1|0|".
	 */
	private String getDataForAC01()
	{
		String data = mName.firstName+"|";
		data += mName.middleName+"|";
		data += mName.surName+"|";
		data += mContactInfo.mobilePhone+"|";
		data += mContactInfo.officePhone+"|";
		data += mContactInfo.otherPhone+"|";
		data += mContactInfo.email+"|";
		data += mAddress.street+"|";
		data += mAddress.city+"|";
		data += mAddress.state+"|";
		data += mAddress.zipCode+"|";
		data += mAddress.country+"|";
		data += mParticulars.birthDate+"|";
		data += mParticulars.gender+"|";
		data += mParticulars.maritalStatus+"|";
		return data;
	}

	private String getDataForAC02() 
	{
		// Adding the char '|' to a String concatenates it, giving for example "A|B|".
		String data = mParticulars.socialSecurityNo+'|';
		data += mQualification.specialization+'|';
		return data;
	}

	/**
	 * Each call asks the database for the next doctor card ID; it does not read
	 * mCardInfo.cardIdNo.
	 */
	private String getDataForAC0C()
	{
		String cardId = database.getNextDoctorCardID();
		return cardId;
	}
	
	public String getNextDoctorCardID()
	{
		String cardId = database.getNextDoctorCardID();
		return cardId;
	}

	public void close()
	{
		database.close();
	}

	/**
	 * The steps must run in this order: submit the IC code, clear the card, re-power it, and
	 * submit the code again. Then configure the personalization file and create the three 255-size
	 * files. Re-power once more, zero-fill each file, and write the PIN. A removed card becomes
	 * "No card inserted"; other failures take the reconnect error's text when reconnecting reports
	 * one.
	 */
	public void formatCard() throws Exception
	{
		try{
			Log.d(TAG, "Formatting Card");
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			Log.d(TAG, "Connect to Card");
			
			doctorCard.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST");
			Log.d(TAG, "Submit Code");
			doctorCard.clearCard();
			resetConnection();
			Log.d(TAG, "Clear Card");
			
			doctorCard.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST");
			
			// Enables the change-PIN command and triple DES; the security option register is left
			// at its defaults.
			OptionRegister optionRegister = new OptionRegister();
			optionRegister.setEnableChangePinCommand(true);
			optionRegister.setEnableTripleDes(true);
			
			SecurityOptionRegister securityOptionRegister = new SecurityOptionRegister();
			Log.d(TAG, "Initialize Registers");
			
			doctorCard.configurePersonalizationFile(optionRegister, securityOptionRegister, (byte) 3);
			Log.d(TAG, "Configure Personalization File");
			
			// New attribute objects are built for each file, with the issuer code required for
			// both reading and writing.
			SecurityAttribute readSecurityAttribute = new SecurityAttribute();
			readSecurityAttribute.setIssuerCode(true);
			SecurityAttribute writeSecurityAttribute = new SecurityAttribute();
			writeSecurityAttribute.setIssuerCode(true);
			
			doctorCard.createBinaryFile(PERSONAL_INFO_FILE_ID, 255, writeSecurityAttribute, readSecurityAttribute, false, false);
			Log.d(TAG, "Personal Info Created");
			
			readSecurityAttribute = new SecurityAttribute();
			readSecurityAttribute.setIssuerCode(true);
			writeSecurityAttribute = new SecurityAttribute();
			writeSecurityAttribute.setIssuerCode(true);
			
			doctorCard.createBinaryFile(OTHER_INFO_FILE_ID, 255, writeSecurityAttribute, readSecurityAttribute, false, false);
			Log.d(TAG, "Other Info Created");
			
			readSecurityAttribute = new SecurityAttribute();
			readSecurityAttribute.setIssuerCode(true);
			writeSecurityAttribute = new SecurityAttribute();
			writeSecurityAttribute.setIssuerCode(true);
			
			doctorCard.createBinaryFile(IDENTIFICATION_FILE_ID, 255, writeSecurityAttribute, readSecurityAttribute, false, false);
			Log.d(TAG, "Identification Created");
			
			resetConnection();

			doctorCard.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST");
			
			// A 255-byte zeroed buffer is written to each file so later writes start from blank
			// contents.
			byte[] buffer = new byte[255];
			doctorCard.selectFile(PERSONAL_INFO_FILE_ID);
			
			doctorCard.writeBinary((byte)0, (byte)0, buffer);

			doctorCard.selectFile(OTHER_INFO_FILE_ID);

			doctorCard.writeBinary((byte)0, (byte)0, buffer);

			doctorCard.selectFile(IDENTIFICATION_FILE_ID);

			doctorCard.writeBinary((byte)0, (byte)0, buffer);
			
			// mCardInfo.pin must be set before formatting; its ASCII bytes are written to record 1
			// of the security file.
			byte[] pin = mCardInfo.pin.getBytes("ASCII");
			
			doctorCard.selectFile(Acos3.INTERNAL_FILE.SECURITY_FILE);
			doctorCard.writeRecord((byte) 1, (byte) 0, pin);
			
			mCardReader.unpowerCard();
		}catch(RemovedCardException rce)
		{
			throw new Exception("No card inserted");
		}catch(Exception e)
		{
			// Calling connectToCard again serves as a probe. If it returns an error object, that
			// error's text replaces the original exception; otherwise the original is rethrown.
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}

	/**
	 * Each file is selected and the IC code submitted before its write. Personal and other info
	 * are written with leading arguments 0, 0, and the identifier with 0, 57. getPatientCardID
	 * reads at that same 0, 57 position.
	 */
	public void writeToCard() throws Exception {
		try{
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			String dataToWrite = getDataForAC01();
			
			doctorCard.selectFile(PERSONAL_INFO_FILE_ID);
			doctorCard.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST");
			doctorCard.writeBinary((byte)0, (byte)0, dataToWrite.getBytes("ASCII"));
		
			dataToWrite = getDataForAC02();
			
			doctorCard.selectFile(OTHER_INFO_FILE_ID);
			doctorCard.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST");
			doctorCard.writeBinary((byte)0, (byte)0, dataToWrite.getBytes("ASCII"));
			Log.d(TAG, "Other Information Written");
			
			dataToWrite = getDataForAC0C();
			
			doctorCard.selectFile(IDENTIFICATION_FILE_ID);
			doctorCard.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST");
			doctorCard.writeBinary((byte)0, (byte)57, dataToWrite.getBytes("ASCII"));
			Log.d(TAG, "Identification Written");
			
			mCardReader.unpowerCard();
		}catch(RemovedCardException rce)
		{
			throw new Exception("No card inserted");
		}catch(Exception e)
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
	
	/**
	 * Powers the card down, waits 100 ms, then reconnects. Any failure is rethrown as a plain
	 * Exception that keeps only the message.
	 */
	private void resetConnection() throws Exception
	{	
		try
		{
			mCardReader.unpowerCard();		
			Thread.sleep(100);
			mCardReader.connectToCard();
			Log.d(TAG, "Reset Connection");
		}catch(Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
	}
	
	/**
	 * Fails at once if no reader is connected. It returns null when a non-removal exception occurs
	 * and reconnecting reports no error.
	 */
	public String getCardSerialNumber() throws Exception
	{
		try{
			if(CardReader.isConnectedToReader == false) throw new Exception("No reader connected");
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			byte[] tempBytes;
			
			tempBytes = doctorCard.getCardInfo(Acos3.CARD_INFO_TYPE.CARD_SERIAL);

			mCardReader.unpowerCard();
			
			return Helper.byteAsString(tempBytes, true);
		}catch(RemovedCardException rce)
		{
			throw new Exception("No card inserted");
		}catch(Exception e){
			mCardReader.unpowerCard();
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
		}
		
		return null;
	}
	
	/**
	 * Refreshes the reader first, then returns true only when byte index 4 of the version info
	 * equals 0x03. It returns false after a swallowed error.
	 */
	public boolean isAcos3() throws Exception
	{
		try
		{
			resetReaderState();
			
			// Check if ACOS3
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			byte[] tempBytes;

			tempBytes = doctorCard.getCardInfo(Acos3.CARD_INFO_TYPE.VERSION_NUMBER);

			if(tempBytes[4]==(byte)0x03)
			{
				return true;
			}else{
				return false;
			}
		}catch(RemovedCardException rce)
		{
			throw new Exception("No card inserted");
		}catch(Exception e){
			mCardReader.unpowerCard();
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
		}
		
		// Error 
		return false;
	}
	
	/**
	 * Returns the status string from submitting the PIN, or "" if an error was swallowed because
	 * reconnecting reported none.
	 */
	public String validatePin(String pin) throws Exception
	{
		try{
			String statusCode;
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			statusCode = doctorCard.submitCode(Acos3.CODE_TYPE.PIN, pin); 
			return statusCode;
		}catch(RemovedCardException rce)
		{
			throw new Exception("No card inserted");
		}catch(Exception e){
			mCardReader.unpowerCard();
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
		}
		
		return "";
	}

	/**
	 * The result depends on mCardInfo.cardSerialNo, which the caller has to set first.
	 */
	public boolean isDoctorCard() 
	{
		return database.checkDoctorCard(mCardInfo.cardSerialNo);
	}
	
	/**
	 * Defaults to a placeholder first name, so getFullName on an empty profile gives "No
	 * Registered Doctor" followed by two spaces.
	 */
	public class Name{
		public String firstName = "No Registered Doctor";
		public String middleName = "";
		public String surName = "";
		
		/**
		 * Joins the parts with single spaces even when they are empty; a missing middle name gives
		 * a double space.
		 */
		public String getFullName()
		{
			return firstName+" "+middleName+" "+surName;
		}
	}
	
	public class Particulars{
		public String birthDate = "";
		public int gender = 0;
		public int maritalStatus = 0;
		public String socialSecurityNo = "";
		public String pictureFile = "";
	}
	
	public class ContactInfo{
		public String mobilePhone = "";
		public String officePhone = "";
		public String otherPhone = "";
		public String email = "";
	}
	
	public class Address{
		public String street = "";
		public String city = "";
		public String state = "";
		public String zipCode = "";
		public String country = "";
	}
	
	public class Qualification{
		public String specialization = "";
	}
	
	public class CardInfo
	{
		public String cardIdNo = "";
		public String cardSerialNo = "";
		public String pin = "";
	}
	
	public class HostLogIn
	{
		public String loginName = "";
		public String password = "";
	}
	
	public Name mName = new Name();
	public Particulars mParticulars = new Particulars(); 
	public ContactInfo mContactInfo = new ContactInfo();
	public Address mAddress = new Address();
	public Qualification mQualification = new Qualification();
	public CardInfo mCardInfo = new CardInfo();
	public HostLogIn mHostLogIn = new HostLogIn();

	/**
	 * A serial counts as registered if it appears in either the patient or the doctor checks.
	 */
	public boolean isCardRegistered(String cardSerial) {
		if((database.checkPatientCard(cardSerial))||(database.checkDoctorCard(cardSerial)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Card reads go through the given doctor object, while the lookup uses this object's database.
	 * Returns true only if the 13-character ID on the card matches the IdNumber stored for that
	 * card's serial. Any exception, a missing row or a mismatch yields false.
	 */
	public boolean checkCardID(DoctorData doctor)
	{
		try
		{
			String cardID = doctor.getPatientCardID();
			String cardSerial;
			cardSerial = doctor.getCardSerialNumber();
			Cursor data = database.getRowFromTable(EhrDatabase.TABLE_DOCTOR_DATA, cardSerial);
			if ((data!=null)&&(data.moveToFirst()))
			{
				String databaseCardID = data.getString(data.getColumnIndex("IdNumber"));
				if(cardID.contentEquals(databaseCardID))
				{
					data.close();
					return true;
				}
			}
			if (data != null) data.close();
		}catch(Exception e){}
		
		return false;
	}
	
	public String getPatientCardID() throws Exception
	{
		String cardId;
		try{
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			// These are the same bytes as IDENTIFICATION_FILE_ID.
			doctorCard.selectFile(new byte[]{(byte) 0xAC, (byte) 0x0C});
			doctorCard.submitCode(Acos3.CODE_TYPE.IC, "ACOSTEST");
			
			// Reads 13 bytes from the position writeToCard used for the identifier; substring(0,
			// 13) keeps exactly those characters.
			byte[] tempArray = doctorCard.readBinary((byte)0, (byte)57, (byte)13);
			
			cardId = Helper.byteArrayToString(tempArray).substring(0, 13);
			
		}catch(Exception ex){
			Log.d(TAG,"Card Id Exception "+ex.getMessage());
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			
			throw new Exception(ex.getMessage());
		}

		// The card is unpowered only after a successful read; the catch block rethrows before
		// reaching this line.
		mCardReader.unpowerCard();
		
		return cardId;
	}
	
	/**
	 * Returns true once the doctor table has two or more rows. With 2 rows the count 2 meets the
	 * limit; with 1 row it returns false.
	 */
	public boolean isDoctorCountMaximum()
	{
		Cursor c = database.getAllRowFromTable(EhrDatabase.TABLE_DOCTOR_DATA);
		int count = c.getCount();
		c.close();
		if(count>=2) return true;
		else return false;
	}
}
