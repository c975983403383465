/*
 * Holds one patient's record in memory as a set of small public field groups, and moves it between
 * these objects, a local database reached through EhrDatabase, and binary files on a card reached
 * through Acos3 over the reader that MainActivity holds. The commit methods copy a field group
 * into a table row keyed by mCardInfo.cardSerialNo. The update methods copy the first matching row
 * back, so that serial must be set before any of them runs. Each card write joins a group's fields
 * with '|' as ASCII and writes the text at the start of one of the twelve 255-byte files that
 * formatCard creates. Each card read fetches the file, splits it on '|' and assigns the parts by
 * position. Card methods first connect, set the protocol, select a file and submit the issuer
 * code, and most of them call unpowerCard after a successful run.
 */
package com.obvario.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.obvario.cardlibrary.Acos3;
import com.obvario.cardlibrary.Acos3.CARD_INFO_TYPE;
import com.obvario.cardlibrary.Acos3.CODE_TYPE;
import com.obvario.cardlibrary.Acos3.INTERNAL_FILE;
import com.obvario.cardlibrary.Helper;
import com.obvario.cardlibrary.OptionRegister;
import com.obvario.cardlibrary.SecurityAttribute;
import com.obvario.cardlibrary.SecurityOptionRegister;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.readerlibrary.CardReader;
import com.obvario.smartcard.RemovedCardException;

import java.io.IOException;

public class PatientData
{
	private static String TAG = "ACS_PatienData";
	/**
	 * Card command wrapper built on mCardReader. The constructor and resetReaderState rebuild it
	 * whenever the reader reference is re-read, so both fields point at the same reader.
	 */
	private Acos3 patientCard;
	/**
	 * Opened for read-write in the constructor and closed only by close(). Every commit, update,
	 * listing and registration check in this class goes through it.
	 */
	private EhrDatabase database;
	private CardReader mCardReader;
	public String lastCardSerial = "";
	
	public Cursor prescriptionsList = null;
	/**
	 * Two-byte identifiers of the twelve binary files that formatCard creates, with the second
	 * byte running from 0x01 to 0x0C. Each card read or write selects exactly one of them before
	 * its transfer, and the byte layout inside each file is fixed by the matching write and read
	 * methods.
	 */
	private byte PERSONAL_INFO_FILE_ID[] = { (byte) 0xAC, (byte) 0x01 };
	private byte BASIC_MEDICAL_INFO_FILE_ID[] = { (byte) 0xAC, (byte) 0x02 };
	private byte PRESCRIPTION_FILE_ID[] = { (byte) 0xAC, (byte) 0x03 };
	private byte INSTRUCTION_FILE_ID[] = { (byte) 0xAC, (byte) 0x04 };
	private byte PRESENT_MEDICAL_INFO_FILE_ID[] = { (byte) 0xAC, (byte) 0x05 };
	private byte LABORATORY_RESULTS_FILE_ID[] = { (byte) 0xAC, (byte) 0x06 };
	private byte PRESENT_ILLNESS_FILE_ID[] = { (byte) 0xAC, (byte) 0x07 };
	private byte ACTIVE_MEDICATIONS_FILE_ID[] = { (byte) 0xAC, (byte) 0x08 };
	private byte MEDICAL_HISTORY_FILE_ID[] = { (byte) 0xAC, (byte) 0x09 };
	private byte PAST_MEDICATIONS_FILE_ID[] = { (byte) 0xAC, (byte) 0x0A };
	private byte PAST_ALLERGIES_FILE_ID[] = { (byte) 0xAC, (byte) 0x0B };
	private byte PAST_HOSPITALIZATION_FILE_ID[] = { (byte) 0xAC, (byte) 0x0C };
	
	/**
	 * Diagnosis entry used only by the database methods. No card file holds it, and unsetData does
	 * not clear it.
	 */
	public class Diagnosis
	{
		public String dateWritten;
		public String chiefComplaint;
		public String suspectedDisease;
		public String syndromes;
		public String finalDiagnosis;
		public String recomendedTreatment;
		public String notes;
		public String doctorName;
		public String doctorQualification;
		public String doctorIDNo;
		
		public Diagnosis()
		{
			dateWritten = "";
			chiefComplaint = "";
			suspectedDisease = "";
			syndromes = "";
			finalDiagnosis = "";
			recomendedTreatment = "";
			notes = "";
			doctorName = "";
			doctorQualification = "";
			doctorIDNo = "";
		}
	};
	
	/**
	 * The database stores every field. The card splits them over two files: instructions go to the
	 * instruction file, and the other fields except dateWritten go to the prescription file.
	 */
	public class Prescription
	{
		public String dateWritten;
		public String startDate;
		public String endDate;
		public String drugName;
		public String dosage;
		public String drugQuantity;
		public String instructions;
		public String doctorName;
		public String doctorQualification;
		public String doctorIDNo;
		
		public Prescription()
		{
			dateWritten = "";
			startDate = "";
			endDate = "";
			drugName = "";
			dosage = "";
			drugQuantity = "";
			instructions = "";
			doctorName = "";
			doctorQualification = "";
			doctorIDNo = "";
		}
	};

	/**
	 * On the card these fields are spread over four files. The medical-history file holds
	 * dateWritten, pastMedicalHistory, familyHistory and socialHistory. Medications go with
	 * doctorName, allergies with doctorQualification, and hospitalization sits alone in its file.
	 * age and doctorIDNo are kept in the database only.
	 */
	public class MedicalHistory
	{
		public String dateWritten;
		public String age;
		/**
		 * Stored as an integer column and written to the card as decimal text.
		 * readMedicalHistoryFromCard parses it back and leaves 0 when that part is empty.
		 */
		public int pastMedicalHistory;
		public String medications;
		public String	allergies;
		public String	hospitalization;	
		public String	familyHistory;
		public String	socialHistory;
		public String	doctorName;
		public String doctorQualification;
		public String doctorIDNo;
		
		public MedicalHistory()
		{
			dateWritten = "";
			age = "";
			pastMedicalHistory = 0;
			medications = "";
			allergies = "";
			hospitalization = "";
			familyHistory = "";
			socialHistory = "";
			doctorName = "";
			doctorQualification = "";
	  	doctorIDNo = "";
		}
	};
	
	/**
	 * On the card these fields are split over four files. The present-medical file holds
	 * dateWritten through extremitiesComment. The laboratory file holds the urine, feces,
	 * radiology and ecg comments. presentIllness goes with doctorName and activeMedications with
	 * doctorQualification. doctorIDNo stays in the database.
	 */
	public class PresentMedical
	{
		public String dateWritten;
		public String age;
		public String height;
		public String weight;
		public String visionComment;
		public String hearingComment;
		public String dentalComment;
		public String bloodPressureComment;
		public String abdomenCommment;
		/**
		 * The field spelling differs from its database column, AbdomenComment. The commit and
		 * update methods map between the two names explicitly, so a rename must change both sides.
		 */
		public String extremitiesComment;
		public String urineComment;
		public String fecesComment;
		public String radiologyComment;
		public String ecgComment;
		public String presentIllness;
		public String activeMedications;
		public String doctorName;
		public String doctorQualification;
		public String doctorIDNo;
		
		public PresentMedical()
		{
			dateWritten = 	"";
			age = "";
			height = "";
			weight ="";
			visionComment = "";
			hearingComment = "";
			dentalComment = "";
			bloodPressureComment = "";
			abdomenCommment = 	"";
			extremitiesComment = 	"";
			urineComment = "";
	  	fecesComment = "";
	  	radiologyComment =	 "";
	  	ecgComment = "";
	  	presentIllness = "";
	  	activeMedications = "";
	  	doctorName = "";
	  	doctorQualification = "";
	  	doctorIDNo = "";
		}
	};
	
	/**
	 * Only doctorName and doctorIDNo are used, as the first two fields of the present-medical card
	 * file. The database methods never read or write this group.
	 */
	public class AssignedDoctor
	{
		public  String doctorName;
		public  String doctorQualification;
		public  String doctorIDNo;
		
		public AssignedDoctor()
		{
			doctorName = "";
			doctorQualification = "";
			doctorIDNo = "";
		}
	};
	
	/**
	 * cardSerialNo is the key of every database row. cardIdNo is read back as 13 characters from
	 * offset 242 of the past-hospitalization file. pin is written as ASCII to record 1 of the
	 * card's security file.
	 */
	public class CardInfo
	{
		public String cardIdNo;
		public String cardSerialNo;
		public String pin;
		
		public CardInfo()
		{
			cardIdNo = "";
			cardSerialNo = "";
			pin = "";
		}
	};
	
	public class EmergencyContact
	{
		public String fullName;
		public String relationship;
		public String contactNo;
		public String fullAddress;
		
		public EmergencyContact()
		{
			fullName = "";
			relationship = "";
			contactNo = "";
			fullAddress = "";
		}
	};
	
	public class Insurance
	{
		public String insuranceCompany;
		public String policyNo;
		
		public Insurance()
		{
			insuranceCompany = "";
			policyNo = "";
		}
	};
	
	public class BasicMedicalInfo
	{
		public int bloodType; // 0 -- A 1 -- B 2 -- AB 3 -- O
		
		public BasicMedicalInfo()
		{
			// -1 marks the value as unset. getBloodType maps it, like any value outside 0 to 3, to
			// the invalid-blood-type label.
			bloodType = -1;
		}
	};
	
	public class Address
	{
		public String street;
		public String city;
		public String state;
		public String zipCode;
		public String country;
		
		public Address()
		{
			street = "";
			city = "";
			state = "";
			zipCode = "";
			country = "";
		}
		
		/**
		 * Joins the five parts with single spaces, so empty parts leave extra spaces. For example,
		 * street "" and city "X" with the rest empty give " X   ".
		 */
		public String getFullAddress()
		{
			return street + " " + city + " " + state + " " + zipCode + " " + country;
		}
	};
	
	public class ContactInfo
	{
		public String mobilePhone;
		public String homePhone;
		public String otherPhone;
		public String email;
		
		public ContactInfo()
		{
			mobilePhone = "";
			homePhone = "";
			otherPhone = "";
			email = "";
		}
		
	};
	
	public class Particulars
	{
		public String pictureFile;
		public String birthDate;
		public int gender; // 0 -- male 1-- female
		public int maritalStatus; //0-- single 1-Married 2-- Divorced
		public String socialSecurityNo;
		
		public Particulars()
		{
			pictureFile = "";
			birthDate = "";
			// -1 marks the value as unset. getGender shows every value other than 0 as female, -1
			// included. getMaritalStatus shows every value other than 0 or 1 as divorced.
			gender = -1;
			maritalStatus = -1;
			socialSecurityNo = "";
		}
	};
	
	public class Name
	{
		public String firstName;
		public String middleName;
		public String surName;
		
		public Name()
		{
			firstName = "";
			middleName = "";
			surName = "";
		}
		
		/**
		 * The separators are always present, so an empty middle name gives "First  Last" with a
		 * double space.
		 */
		public String getFullName()
		{
			return firstName + " " +
							middleName + " " +
							surName;
		}
	};
	
	//Class Objects
	public Name mName;
	public ContactInfo mContactInfo;
	public Address mAddress;
	public BasicMedicalInfo mBasicMedicalInfo;
	public Insurance mInsurance;
	public EmergencyContact mEmergencyContact;
	public CardInfo mCardInfo;
	public Particulars mParticulars;



	
	/**
	 * Doctor-entered groups. Of these five, unsetData clears only mPresentMedical and
	 * mMedicalHistory.
	 */
	public AssignedDoctor mAssignedDoctor;
	public Diagnosis mDiagnosis;
	public PresentMedical mPresentMedical;
	public MedicalHistory mMedicalHistory;
	public Prescription mPrescription;
	
	/**
	 * Builds every field group with its empty defaults, then creates and opens the database. An
	 * IOException from createDataBase becomes an Error, and an SQLException from opening
	 * propagates unchanged, so a constructed object always has an open database. The reader is
	 * whatever MainActivity.mCardReader holds at this moment.
	 */
	public PatientData(Context context)
	{
		mName = new Name();
		mParticulars = new Particulars();
		mContactInfo = new ContactInfo();
		mAddress = new Address();
		mBasicMedicalInfo = new BasicMedicalInfo();
		mInsurance = new Insurance();
		mEmergencyContact = new EmergencyContact();
		mCardInfo = new CardInfo();
		
		mAssignedDoctor = new AssignedDoctor();
		mDiagnosis = new Diagnosis();
		mPresentMedical = new PresentMedical();
		mMedicalHistory = new MedicalHistory();
		mPrescription = new Prescription();
		
		database = new EhrDatabase(context);
		try
		{
			database.createDataBase();
		}
		catch (IOException ioe)
		{
			throw new Error("Unable to create database");
		}
		try
		{
			database.openDataBaseForReadWrite();
		}
		catch (SQLException sqle)
		{
			throw sqle;
		}
		
		mCardReader = MainActivity.mCardReader;
		patientCard = new Acos3(mCardReader);
		
		Log.d(TAG,"Patient Data Initialized");
	}
	
	/**
	 * Re-reads MainActivity.mCardReader and builds a fresh Acos3 on it, so this object follows a
	 * reader that was replaced after construction. isAcos3 calls this before every check.
	 */
	public void resetReaderState()
	{
		mCardReader = MainActivity.mCardReader;
		patientCard = new Acos3(mCardReader);
	}     
	
	/**
	 * Upserts one patient row keyed by the card serial. entryExists decides between updateValues
	 * on the rows whose CardSerialNo matches and insertValues of a new row. Gender, marital status
	 * and blood type are stored as integers and every other value as text, the PIN included.
	 */
	public void commitPatientInfoToDatabase()
	{
		ContentValues values = new ContentValues();
		
		values.put("FirstName",mName.firstName);
		values.put("MiddleName", mName.middleName);
		values.put("SurName",mName.surName);
		values.put("PictureFile",mParticulars.pictureFile);
		values.put("Birthdate",mParticulars.birthDate);
		values.put("Gender",mParticulars.gender);
		values.put("MaritalStatus",mParticulars.maritalStatus);
		values.put("SocialSecNo",mParticulars.socialSecurityNo);
		values.put("PIN",mCardInfo.pin);
		values.put("IdNumber",mCardInfo.cardIdNo);
		values.put("CardSerialNo",mCardInfo.cardSerialNo);
		values.put("Email",mContactInfo.email);
		values.put("MobilePhone",mContactInfo.mobilePhone);
		values.put("HomePhone",mContactInfo.homePhone);
		values.put("OtherPhone",mContactInfo.otherPhone);
		values.put("CityAddress",mAddress.city);
		values.put("CountryAddress",mAddress.country);
		values.put("StateAddress",mAddress.state);
		values.put("StreetAddress",mAddress.street);
		values.put("ZipCode",mAddress.zipCode);
		values.put("InsuranceCompany",mInsurance.insuranceCompany);
		values.put("InsurancePolicyNo",mInsurance.policyNo);
		values.put("BloodType",mBasicMedicalInfo.bloodType);
		
		if (database.entryExists(EhrDatabase.TABLE_PATIENT_DATA,mCardInfo.cardSerialNo))
		{
		    Log.d(TAG, "Patient Already Exists");
		    // The serial is bound as a selection argument rather than spliced into the SQL text.
		    String selection = "CardSerialNo = ?";
		    String[] selectionArgs = {mCardInfo.cardSerialNo};
			  database.updateValues(EhrDatabase.TABLE_PATIENT_DATA,values, selection, selectionArgs);
		}
		else
		{
			Log.d(TAG, "New Patient Added");
			database.insertValues(EhrDatabase.TABLE_PATIENT_DATA, values);
		}
	}
	
	/**
	 * Loads the first row the cursor returns for the current serial into the patient groups. When
	 * there is no row, every field keeps its current value. The cursor is closed on both paths.
	 */
	public void updatePatientInfoFromDatabase()
	{
		Cursor data = database.getRowFromTable(EhrDatabase.TABLE_PATIENT_DATA, mCardInfo.cardSerialNo);
	
		if(data != null && data.moveToFirst())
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
			mCardInfo.cardSerialNo = data.getString(data.getColumnIndex("CardSerialNo"));
			
			mContactInfo.email = data.getString(data.getColumnIndex("Email"));
			mContactInfo.mobilePhone = data.getString(data.getColumnIndex("MobilePhone"));
			mContactInfo.homePhone = data.getString(data.getColumnIndex("HomePhone"));
			mContactInfo.otherPhone = data.getString(data.getColumnIndex("OtherPhone"));
			
			mAddress.city = data.getString(data.getColumnIndex("CityAddress"));
			mAddress.country = data.getString(data.getColumnIndex("CountryAddress"));
			mAddress.state = data.getString(data.getColumnIndex("StateAddress"));
			mAddress.street = data.getString(data.getColumnIndex("StreetAddress"));
			mAddress.zipCode = data.getString(data.getColumnIndex("ZipCode"));
			
			mInsurance.insuranceCompany = data.getString(data.getColumnIndex("InsuranceCompany"));
			mInsurance.policyNo = data.getString(data.getColumnIndex("InsurancePolicyNo"));
			
			mBasicMedicalInfo.bloodType = data.getInt(data.getColumnIndex("BloodType"));
		}
		if (data != null) data.close();
		
		Log.d(TAG,mCardInfo.cardIdNo);
	}	
	
	/**
	 * Follows the same upsert pattern as commitPatientInfoToDatabase against the emergency-contact
	 * table. The log line records the row count that updateValues returns.
	 */
	public void commitEmergencyContactToDatabase()
	{
		ContentValues values = new ContentValues();
		values.put("CardSerialNo",mCardInfo.cardSerialNo);
		values.put("FullName",mEmergencyContact.fullName);
		values.put("Address",mEmergencyContact.fullAddress);
		values.put("ContactNo", mEmergencyContact.contactNo);
		values.put("Relationship",mEmergencyContact.relationship);
		
		if (database.entryExists(EhrDatabase.TABLE_EMERGENCY_CONTACT,mCardInfo.cardSerialNo))
		{
		    String selection = "CardSerialNo = ?";
		    String[] selectionArgs = {mCardInfo.cardSerialNo};
			int temp = database.updateValues(EhrDatabase.TABLE_EMERGENCY_CONTACT,values, selection, selectionArgs);
			Log.d(TAG,Integer.toString(temp));
		}
		else
		{
			Log.d(TAG,"insert");
			database.insertValues(EhrDatabase.TABLE_EMERGENCY_CONTACT, values);
		}
	}
	
	/**
	 * Copies the first emergency-contact row for the serial into mEmergencyContact. When no row
	 * exists, the fields keep their current values.
	 */
	public void updateEmergencyContactFromDatabase()
	{
		Cursor data = database.getRowFromTable(EhrDatabase.TABLE_EMERGENCY_CONTACT, mCardInfo.cardSerialNo);
		
		if(data != null && data.moveToFirst())
		{
			mEmergencyContact.fullName = data.getString(data.getColumnIndex("FullName"));
			mEmergencyContact.fullAddress = data.getString(data.getColumnIndex("Address"));
			mEmergencyContact.contactNo = data.getString(data.getColumnIndex("ContactNo"));
			mEmergencyContact.relationship = data.getString(data.getColumnIndex("Relationship"));	
		}	
		if (data != null) data.close();
	}
	
	/**
	 * Always inserts and never updates, so each call adds another diagnosis row for the card.
	 * updateDiagnosisFromDatabase reads back only the first row the cursor yields.
	 */
	public void commitDiagnosisToDatabase()
	{
		ContentValues values = new ContentValues();
		values.put("CardSerialNo",mCardInfo.cardSerialNo);
		values.put("DateWritten", mDiagnosis.dateWritten);
		values.put("ChiefComplaint",mDiagnosis.chiefComplaint);
		values.put("SuspectedDisease",mDiagnosis.suspectedDisease);
		values.put("Syndromes",mDiagnosis.syndromes);
		values.put("FinalDiagnosis",mDiagnosis.finalDiagnosis);
		values.put("RecomendedTreatment",mDiagnosis.recomendedTreatment);
		values.put("Notes",mDiagnosis.notes);
		values.put("DoctorName",mDiagnosis.doctorName);
		values.put("DoctorQualification",mDiagnosis.doctorQualification);
	  values.put("DoctorIdNo", mDiagnosis.doctorIDNo);
	
		database.insertValues(EhrDatabase.TABLE_DIAGNOSIS, values);
	}
	
	public void updateDiagnosisFromDatabase()
	{
		// Only the first row is read. Which row that is, among several diagnoses for one serial,
		// depends on the order getRowFromTable returns them in.
		Cursor data = database.getRowFromTable(EhrDatabase.TABLE_DIAGNOSIS, mCardInfo.cardSerialNo);
		
		if(data != null && data.moveToFirst())
		{
			mDiagnosis.dateWritten = data.getString(data.getColumnIndex("DateWritten"));
			mDiagnosis.chiefComplaint = data.getString(data.getColumnIndex("ChiefComplaint"));
			mDiagnosis.suspectedDisease = data.getString(data.getColumnIndex("SuspectedDisease"));
			mDiagnosis.syndromes = data.getString(data.getColumnIndex("Syndromes"));
			mDiagnosis.finalDiagnosis = data.getString(data.getColumnIndex("FinalDiagnosis"));
			mDiagnosis.recomendedTreatment = data.getString(data.getColumnIndex("RecomendedTreatment"));
			mDiagnosis.notes = data.getString(data.getColumnIndex("Notes"));
			mDiagnosis.doctorName = data.getString(data.getColumnIndex("DoctorName"));
			mDiagnosis.doctorQualification = data.getString(data.getColumnIndex("DoctorQualification"));
			mDiagnosis.doctorIDNo = data.getString(data.getColumnIndex("DoctorIdNo"));	  
		}		
		if (data != null) data.close();
	}
	
	/**
	 * Upserts the present-medical row for the serial, as commitPatientInfoToDatabase does. The
	 * laboratory, illness and medication comments share this one row.
	 */
	public void commitPresentMedicalToDatabase()
	{
		ContentValues values = new ContentValues();
		values.put("CardSerialNo",mCardInfo.cardSerialNo);
		values.put("EcgComment",mPresentMedical.ecgComment);
		values.put("RadiologyComment",mPresentMedical.radiologyComment);
		values.put("FecesComment", mPresentMedical.fecesComment);
		values.put("UrineComment",mPresentMedical.urineComment);
		values.put("DateWritten",mPresentMedical.dateWritten);
		values.put("Age",mPresentMedical.age);
		values.put("Height",mPresentMedical.height);
		values.put("Weight",mPresentMedical.weight);
		values.put("VisionComment",mPresentMedical.visionComment);
		values.put("HearingComment",mPresentMedical.hearingComment);
		values.put("DentalComment",mPresentMedical.dentalComment);
		values.put("BloodPressureComment",mPresentMedical.bloodPressureComment);
		values.put("AbdomenComment",mPresentMedical.abdomenCommment);
		values.put("ExtremitiesComment",mPresentMedical.extremitiesComment);
		values.put("PresentIllness",mPresentMedical.presentIllness);
		values.put("ActiveMedications",mPresentMedical.activeMedications);
		values.put("DoctorName",mPresentMedical.doctorName);
		values.put("DoctorQualification",mPresentMedical.doctorQualification);
		values.put("DoctorIdNo",mPresentMedical.doctorIDNo);
			
		if (database.entryExists(EhrDatabase.TABLE_PRESENT_MEDICAL,mCardInfo.cardSerialNo))
		{
		    String selection = "CardSerialNo = ?";
		    String[] selectionArgs = {mCardInfo.cardSerialNo};
			database.updateValues(EhrDatabase.TABLE_PRESENT_MEDICAL,values, selection, selectionArgs);
		}
		else
		{
			database.insertValues(EhrDatabase.TABLE_PRESENT_MEDICAL, values);
		}
	}
	
	public void updatePresentMedicalFromDatabase()
	{
		// Loads every PresentMedical field from the first matching row, doctor fields included.
		// When nothing matches, the current values remain.
		Cursor data = database.getRowFromTable(EhrDatabase.TABLE_PRESENT_MEDICAL, mCardInfo.cardSerialNo);
		
		if(data != null && data.moveToFirst())
		{	
			mPresentMedical.ecgComment = data.getString(data.getColumnIndex("EcgComment"));
			mPresentMedical.radiologyComment = data.getString(data.getColumnIndex("RadiologyComment"));  
			mPresentMedical.fecesComment = data.getString(data.getColumnIndex("FecesComment"));  
			mPresentMedical.urineComment = data.getString(data.getColumnIndex("UrineComment"));
			
			mPresentMedical.dateWritten = data.getString(data.getColumnIndex("DateWritten"));
			mPresentMedical.age = data.getString(data.getColumnIndex("Age"));
			mPresentMedical.height = data.getString(data.getColumnIndex("Height"));
			mPresentMedical.weight = data.getString(data.getColumnIndex("Weight"));
			
			mPresentMedical.visionComment = data.getString(data.getColumnIndex("VisionComment"));
			mPresentMedical.hearingComment = data.getString(data.getColumnIndex("HearingComment"));
			mPresentMedical.dentalComment = data.getString(data.getColumnIndex("DentalComment"));
			mPresentMedical.bloodPressureComment = data.getString(data.getColumnIndex("BloodPressureComment"));
			
			mPresentMedical.abdomenCommment = data.getString(data.getColumnIndex("AbdomenComment"));
			mPresentMedical.extremitiesComment = data.getString(data.getColumnIndex("ExtremitiesComment"));
			mPresentMedical.presentIllness = data.getString(data.getColumnIndex("PresentIllness"));
			mPresentMedical.activeMedications = data.getString(data.getColumnIndex("ActiveMedications"));
			
			mPresentMedical.doctorName = data.getString(data.getColumnIndex("DoctorName"));
	 	  mPresentMedical.doctorQualification = data.getString(data.getColumnIndex("DoctorQualification"));
	 	  mPresentMedical.doctorIDNo = data.getString(data.getColumnIndex("DoctorIdNo"));	
		}
		if (data != null) data.close();
	}
		
	/**
	 * Upserts one medical-history row per card serial. pastMedicalHistory goes in as an integer
	 * value.
	 */
	public void commitMedicalHistoryToDatabase()
	{
		ContentValues values = new ContentValues();
		values.put("CardSerialNo",mCardInfo.cardSerialNo);
	 	values.put("DateWritten",mMedicalHistory.dateWritten);
	 	values.put("Age",mMedicalHistory.age);
	 	values.put("PastMedicalHistory",mMedicalHistory.pastMedicalHistory);
	 	values.put("Medications",mMedicalHistory.medications);
	 	values.put("Allergies",mMedicalHistory.allergies);
	 	values.put("Hospitalization",mMedicalHistory.hospitalization);
	 	values.put("FamilyHistory",mMedicalHistory.familyHistory);
	 	values.put("SocialHistory",mMedicalHistory.socialHistory);
	 	values.put("DoctorName",mMedicalHistory.doctorName);
	 	values.put("DoctorQualification",mMedicalHistory.doctorQualification);
	 	values.put("DoctorIdNo",mMedicalHistory.doctorIDNo);
		
	 		if (database.entryExists(EhrDatabase.TABLE_MEDICAL_HISTORY,mCardInfo.cardSerialNo))
	 		{
	 		    String selection = "CardSerialNo = ?";
	 		    String[] selectionArgs = {mCardInfo.cardSerialNo};
	 			database.updateValues(EhrDatabase.TABLE_MEDICAL_HISTORY,values, selection, selectionArgs);
	 		}
	 		else
	 		{
		  	database.insertValues(EhrDatabase.TABLE_MEDICAL_HISTORY, values);
	 		}
	}
		
	public void updateMedicalHistoryFromDatabase()
	{
		Log.d(TAG,"Ok");
		// Reads the first matching row. The Log.d calls around it only trace whether a record was
		// found.
		Cursor data = database.getRowFromTable(EhrDatabase.TABLE_MEDICAL_HISTORY, mCardInfo.cardSerialNo);
		
		if(data != null && data.moveToFirst())
		{
			Log.d(TAG,"Record found");
			mMedicalHistory.dateWritten = data.getString(data.getColumnIndex("DateWritten"));
			mMedicalHistory.age = data.getString(data.getColumnIndex("Age"));
			mMedicalHistory.pastMedicalHistory = data.getInt(data.getColumnIndex("PastMedicalHistory"));
			mMedicalHistory.medications = data.getString(data.getColumnIndex("Medications"));
			mMedicalHistory.allergies = data.getString(data.getColumnIndex("Allergies"));
			mMedicalHistory.hospitalization = data.getString(data.getColumnIndex("Hospitalization"));
			mMedicalHistory.familyHistory = data.getString(data.getColumnIndex("FamilyHistory"));
			mMedicalHistory.socialHistory = data.getString(data.getColumnIndex("SocialHistory"));
			mMedicalHistory.doctorName = data.getString(data.getColumnIndex("DoctorName"));
			mMedicalHistory.doctorQualification = data.getString(data.getColumnIndex("DoctorQualification"));
			mMedicalHistory.doctorIDNo = data.getString(data.getColumnIndex("DoctorIdNo"));
			Log.d(TAG,"END");
		}
		if (data != null) data.close();
	}
		
	/**
	 * Always inserts, so prescriptions accumulate as separate rows for one serial.
	 * getAllprescriptions returns all of them.
	 */
	public void commitPrescriptionToDatabase()
	{
		ContentValues values = new ContentValues();
		values.put("CardSerialNo",mCardInfo.cardSerialNo);
	 	values.put("DateWritten",mPrescription.dateWritten);
	 	values.put("DateStart",mPrescription.startDate);
	 	values.put("DateEnd",mPrescription.endDate);
	 	values.put("DrugName",mPrescription.drugName);
	 	values.put("Dosage",mPrescription.dosage);
	 	values.put("DrugQuantity",mPrescription.drugQuantity);
	 	values.put("Instructions",mPrescription.instructions);
	 	values.put("DoctorName",mPrescription.doctorName);
	 	values.put("DoctorQualification",mPrescription.doctorQualification);
	 	values.put("DoctorIdNo",mPrescription.doctorIDNo);

	  	database.insertValues(EhrDatabase.TABLE_PRESCRIPTIONS, values);
	}
		
	public void updatePrescriptionFromDatabase()
	{
	 	// Only the first prescription row for the serial is loaded into mPrescription.
	 	Cursor data = database.getRowFromTable(EhrDatabase.TABLE_PRESCRIPTIONS, mCardInfo.cardSerialNo);
	 		
	 	if(data != null && data.moveToFirst())
	 	{
	 		mPrescription.dateWritten = data.getString(data.getColumnIndex("DateWritten"));
	 		mPrescription.startDate = data.getString(data.getColumnIndex("DateStart"));
	 		mPrescription.endDate = data.getString(data.getColumnIndex("DateEnd"));
	 		mPrescription.drugName = data.getString(data.getColumnIndex("DrugName"));
	 		mPrescription.dosage = data.getString(data.getColumnIndex("Dosage"));
	 		mPrescription.drugQuantity = data.getString(data.getColumnIndex("DrugQuantity"));
	 		mPrescription.instructions = data.getString(data.getColumnIndex("Instructions"));
	 		mPrescription.doctorName = data.getString(data.getColumnIndex("DoctorName"));
	 		mPrescription.doctorQualification = data.getString(data.getColumnIndex("DoctorQualification"));
	 		mPrescription.doctorIDNo = data.getString(data.getColumnIndex("DoctorIdNo"));
	 	}
	 	if (data != null) data.close();
	}	
	
	/**
	 * Returns the open cursor over every prescription row for the current serial. Unlike the
	 * update methods it does not close the cursor, so the caller owns it and must close it.
	 */
	public Cursor getAllprescriptions()
	{
	 	Cursor data = database.getRowFromTable(EhrDatabase.TABLE_PRESCRIPTIONS, mCardInfo.cardSerialNo);
	
	 	return data;
	}
	
	public String getNextPatientCardID()
	{
		return database.getNextPatientCardID();
	}
		
	/**
	 * Closes the database opened in the constructor. Nothing in this class reopens it, so this
	 * must be the last database call.
	 */
	public void close()
	{
		database.close();
	}
	
	/**
	 * Rebuilds the card layout from scratch. It clears the card, configures the personalization
	 * file, creates the twelve 255-byte binary files, zero-fills each one and stores
	 * mCardInfo.pin, so the PIN must be set before calling. Every later card write and read
	 * depends on the files created here.
	 */
	public void formatCard() throws Exception
	{
		try 
		{
			Log.d(TAG,"Formatting Card");	
			
			// This check throws inside the try, so the generic catch below still handles it. If
			// the connectToCard probe there reports an error, that error's text replaces this
			// message.
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			// connectToCard followed by setProtocol opens the session that every card method
			// starts with.
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			Log.d(TAG,"Connect to Card");	
			
			// The issuer code is submitted before clearCard, and again after each resetConnection
			// below.
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			Log.d(TAG,"Submit Code");	
			
			patientCard.clearCard();

			// Power-cycles the card between clearing and configuring: unpower, a 100 ms pause,
			// then reconnect. setProtocol is not repeated afterwards.
			resetConnection();
			
			Log.d(TAG,"Clear Card");	
			
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			// Enables the change-PIN command and triple DES. The security option register is
			// passed as constructed, with no setters called.
			OptionRegister optionRegister = new OptionRegister();
			optionRegister.setEnableChangePinCommand(true);
			optionRegister.setEnableTripleDes(true);
			
			SecurityOptionRegister securityOptionRegister = new SecurityOptionRegister();
			
			Log.d(TAG,"Initialize Registers");	
			
			patientCard.configurePersonalizationFile(optionRegister, securityOptionRegister, (byte)12); 
			
			Log.d(TAG,"Configure Personalization File");			
			///////////////////////////Binary File Config//////////////////////////////
			SecurityAttribute readAttribute = new SecurityAttribute();
			// Reading and writing of each file are gated on the issuer code alone. A fresh pair of
			// attribute objects is built for every file.
			readAttribute.setIssuerCode(true);
			SecurityAttribute writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			// All twelve files get size 255 and the same attribute setup; only the ID differs. The
			// 255 must stay in step with the 0xFF read length and the 242 + 13 ID layout used
			// elsewhere.
			patientCard.createBinaryFile(PERSONAL_INFO_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Personal Info Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(BASIC_MEDICAL_INFO_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Basic Medical Info Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(PRESCRIPTION_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Prescription Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(INSTRUCTION_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Instruction Info Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(PRESENT_MEDICAL_INFO_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Present Medical Info Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(LABORATORY_RESULTS_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Lab Results Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(PRESENT_ILLNESS_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Present Illness Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(ACTIVE_MEDICATIONS_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Active Medication Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(MEDICAL_HISTORY_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Medical History Info Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(PAST_MEDICATIONS_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Past Medication Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(PAST_ALLERGIES_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Past Allergies Created");	
			
			readAttribute = new SecurityAttribute();
			readAttribute.setIssuerCode(true);
			writeAttribute = new SecurityAttribute();
			writeAttribute.setIssuerCode(true);
			
			patientCard.createBinaryFile(PAST_HOSPITALIZATION_FILE_ID, 255, writeAttribute, readAttribute, false, false);
			Log.d(TAG,"Past Hosptalization Created");	
			
			// A second power cycle and issuer-code submission come before the files are filled.
			resetConnection(); 
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			// Java zero-initialises the array, so each file is overwritten over its full 255 bytes
			// with zeros.
			byte[] data = new byte[255];
			
			patientCard.selectFile(this.PERSONAL_INFO_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.BASIC_MEDICAL_INFO_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.PRESCRIPTION_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.INSTRUCTION_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.PRESENT_MEDICAL_INFO_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.LABORATORY_RESULTS_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.PRESENT_ILLNESS_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.ACTIVE_MEDICATIONS_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.MEDICAL_HISTORY_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.PAST_MEDICATIONS_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.PAST_ALLERGIES_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			patientCard.selectFile(this.PAST_HOSPITALIZATION_FILE_ID);
			patientCard.writeBinary((byte)0x00, (byte)0x00, data);
			
			// The PIN goes to record 1 of the security file at offset 0. getBytes("ASCII") turns
			// any non-ASCII character into '?'.
			byte[] pin =  mCardInfo.pin.getBytes("ASCII");
			patientCard.selectFile(INTERNAL_FILE.SECURITY_FILE);
			patientCard.writeRecord((byte)1, (byte)0, pin);
			
			// Reached only when every step above succeeded. The catch paths do not unpower the
			// card.
			mCardReader.unpowerCard();
		} 
		catch(RemovedCardException rce)
		{
			// Card removal anywhere in the sequence surfaces as the localized no-card message, and
			// the original exception is discarded.
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			// Any other failure triggers a fresh connectToCard. If that attempt reports an error
			// object, its text replaces the original exception; otherwise the original is rethrown
			// unchanged. connectToCard runs twice on the error path.
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
	
	
	/**
	 * Writes three things in order, each after selecting its file and submitting the issuer code:
	 * the personal text to the personal-info file, cardIdNo to offset 242 of the
	 * past-hospitalization file, and the PIN to the security file. A failure partway leaves the
	 * earlier writes on the card.
	 */
	public void writePersonalInfoToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			// Fifteen fields in a fixed order, each followed by '|'. readPersonalInfoFromCard
			// takes them back by index 0 to 14, so the order must not change and no field may
			// contain '|'. For example, first "Ann", middle "" and surname "Lee" start the text as
			// "Ann||Lee|". The whole text has to fit the 255-byte file.
			String dataToWrite = mName.firstName + "|" +
								 mName.middleName + "|" + 
								 mName.surName + "|" + 
								 mContactInfo.mobilePhone + "|" + 
								 mContactInfo.homePhone + "|" + 
								 mContactInfo.otherPhone + "|" + 
								 mContactInfo.email + "|" +
								 mAddress.street + "|" + 
								 mAddress.city + "|" +
								 mAddress.state + "|" + 
								 mAddress.zipCode + "|" + 
								 mAddress.country + "|" + 
								 mParticulars.birthDate + "|" +
 								 mParticulars.gender + "|" + 
 								 mParticulars.maritalStatus + "|";


			// In the read and write methods the file is selected before the issuer code is
			// submitted. formatCard submits the code first.
			patientCard.selectFile(this.PERSONAL_INFO_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
			
			// cardIdNo is written at offset 0xF2, which is 242. getPatientCardID reads 13 bytes
			// back from there, and 242 + 13 = 255 reaches the last byte of the file.
			dataToWrite = mCardInfo.cardIdNo;
			patientCard.selectFile(this.PAST_HOSPITALIZATION_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00,(byte)0xF2, dataToWrite.getBytes("ASCII"));
			
			// The PIN record is rewritten on every personal-info write, not only by formatCard.
			byte[] pin =  mCardInfo.pin.getBytes("ASCII");
			patientCard.selectFile(INTERNAL_FILE.SECURITY_FILE);
			patientCard.writeRecord((byte)1, (byte)0, pin);
			
			Log.d(TAG,"Personal Information Written");
				
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
	
	/**
	 * Writes the basic-medical file only, using the same connect, select, code, write and unpower
	 * sequence as the other writers.
	 */
	public void writeBasicMedicalInfoToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			// Eight fields: bloodType as decimal text (for example "-1" when unset), the social
			// security number, insurer and policy, then the four emergency-contact fields.
			// readBasicMedicalInfoFromCard expects exactly this order.
			String dataToWrite = mBasicMedicalInfo.bloodType + "|" + 
							 mParticulars.socialSecurityNo + "|" + 
							 mInsurance.insuranceCompany + "|" + 
							 mInsurance.policyNo + "|" + 
							 mEmergencyContact.fullName + "|" + 
							 mEmergencyContact.relationship + "|" + 
							 mEmergencyContact.contactNo + "|" + 
				             mEmergencyContact.fullAddress + "|";
		
			patientCard.selectFile(this.BASIC_MEDICAL_INFO_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
		
			Log.d(TAG,"Basic Medical Info Written");
				
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
	
	public void writePrescriptionToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			// Eight fields in the order readPrescriptionFromCard indexes as 0 to 7. dateWritten
			// and instructions are not part of this file.
			String dataToWrite = mPrescription.startDate + "|" + 
							 mPrescription.endDate + "|" + 
							 mPrescription.drugName + "|" + 
							 mPrescription.dosage + "|" + 
							 mPrescription.drugQuantity + "|" +
							 mPrescription.doctorName + "|" +
							 mPrescription.doctorQualification + "|" +
							 mPrescription.doctorIDNo + "|";
		
			patientCard.selectFile(this.PRESCRIPTION_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
		
			Log.d(TAG,"Prescription Written");
				
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
	
	public void writeInstructionToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			// A single field plus its separator. A '|' inside the instructions would cut what
			// readPrescriptIntructionsFromCard returns at the first bar.
			String dataToWrite = mPrescription.instructions + "|";
		
			patientCard.selectFile(this.INSTRUCTION_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
		
			Log.d(TAG,"Instruction Written");
				
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}

	public void writePresentMedicalInformationToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
				
			// Twelve fields. The first two come from mAssignedDoctor and are skipped on read,
			// which starts at index 2 with dateWritten.
			String dataToWrite = mAssignedDoctor.doctorName + "|" + 
								 mAssignedDoctor.doctorIDNo + "|" + 
								 mPresentMedical.dateWritten + "|" + 
								 mPresentMedical.age + "|" + 
								 mPresentMedical.height + "|" + 
								 mPresentMedical.weight + "|" + 
								 mPresentMedical.visionComment + "|" +
								 mPresentMedical.hearingComment + "|" + 
								 mPresentMedical.dentalComment + "|" + 
								 mPresentMedical.bloodPressureComment + "|" + 
								 mPresentMedical.abdomenCommment + "|" + 
								 mPresentMedical.extremitiesComment + "|";
			
			Log.d(TAG,dataToWrite);
		
			patientCard.selectFile(this.PRESENT_MEDICAL_INFO_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
		
			Log.d(TAG,"Present Medical Info Written");
				
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
	
	public void writeLaboratoryResultsToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
				
			// Four laboratory comments, which readLaboratoryResultsFromCard maps back by index 0
			// to 3 in the same order.
			String dataToWrite = mPresentMedical.urineComment + "|" + 
								 mPresentMedical.fecesComment + "|" + 
								 mPresentMedical.radiologyComment + "|" + 
								 mPresentMedical.ecgComment + "|";
			
		
			patientCard.selectFile(this.LABORATORY_RESULTS_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
		
			Log.d(TAG,"Laboratory Results Written");
				
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			else
			{
				// As in the other write methods, a failure with no reader error is rethrown,
				// carrying its message.
				throw new Exception(e.getMessage());
			}
		}
	}
	
	public void writePresentIllnessToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
				
			// presentIllness and the present-medical doctorName share this file as parts 0 and 1.
			String dataToWrite = mPresentMedical.presentIllness + "|" + 
								 mPresentMedical.doctorName + "|";
			
		
			patientCard.selectFile(this.PRESENT_ILLNESS_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
		
			Log.d(TAG,"Present Illness Written");
					
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
		
	public void writeActiveMedicationsToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
					
			// activeMedications and the present-medical doctorQualification share this file as
			// parts 0 and 1.
			String dataToWrite = mPresentMedical.activeMedications + "|" + 
								 mPresentMedical.doctorQualification + "|";
				
			
			patientCard.selectFile(this.ACTIVE_MEDICATIONS_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
			
			Log.d(TAG,"Active Medication Written");
						
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
		
	public void writeMedicalHistoryToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
					
			// pastMedicalHistory is an int and is written as decimal text, for example "0".
			// readMedicalHistoryFromCard parses it with Integer.parseInt.
			String dataToWrite = mMedicalHistory.dateWritten + "|" + 
								 mMedicalHistory.pastMedicalHistory + "|" + 
								 mMedicalHistory.familyHistory + "|" + 
								 mMedicalHistory.socialHistory + "|";
				
			
			patientCard.selectFile(this.MEDICAL_HISTORY_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
			
			Log.d(TAG,"Medical History Written");
					
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
		
	public void writePastMedicationsToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
					
			// medications and the medical-history doctorName share this file as parts 0 and 1.
			String dataToWrite = mMedicalHistory.medications + "|" + 
								 mMedicalHistory.doctorName + "|";
				
			
			patientCard.selectFile(this.PAST_MEDICATIONS_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
			
			Log.d(TAG,"Past Medication Written");
				
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
	
	public void writePastAllergiesToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
					
			// allergies and the medical-history doctorQualification share this file as parts 0 and
			// 1.
			String dataToWrite = mMedicalHistory.allergies + "|" + 
								 mMedicalHistory.doctorQualification + "|";
				
			
			patientCard.selectFile(this.PAST_ALLERGIES_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
			
			Log.d(TAG,"Past Allergies Written");
						
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
	
	public void writePastHospitalizationToCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				// Unlike the other methods, this no-reader message comes from string resources.
				throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_reader_connected));
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
				
			// Written at offset 0 of the file that also holds the card ID at offset 242. Text of
			// 242 bytes or more, separator included, would reach the ID bytes that
			// getPatientCardID reads.
			String dataToWrite = mMedicalHistory.hospitalization + "|";
				
			
			patientCard.selectFile(this.PAST_HOSPITALIZATION_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			patientCard.writeBinary((byte)0x00, (byte)0x00, dataToWrite.getBytes("ASCII"));
			
			Log.d(TAG,"Past Hospitalization Written");
						
			mCardReader.unpowerCard();
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
	}
	
	/**
	 * Reads the personal-info file, splits it on '|' and fills the name, contact, address and
	 * particulars groups by position, then fetches the card ID through getPatientCardID. The card
	 * is unpowered only after every step has succeeded.
	 */
	public void readPersonalInfoFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();

			
			patientCard.selectFile(this.PERSONAL_INFO_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			// Reads 0xFF bytes from offset 0, which is the full 255-byte size that formatCard
			// gives the file.
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			// Fields are taken by index, so the split must yield at least 15 parts. Fewer parts
			// raise ArrayIndexOutOfBoundsException, and a non-numeric part 13 or 14 raises
			// NumberFormatException; the generic catch handles both.
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			mName.firstName = data[0];
			mName.middleName = data[1];
			mName.surName = data[2];
			mContactInfo.mobilePhone = data[3];
			mAddress.city = data[8];
			mAddress.state = data[9];
			mAddress.zipCode = data[10];
			mAddress.country = data[11];
			mParticulars.birthDate = data[12];
			mParticulars.gender = Integer.parseInt(data[13]);
			mParticulars.maritalStatus = Integer.parseInt(data[14]);
						
						
			// getPatientCardID connects, reads and unpowers on its own. The assignments after it
			// work only on the array that was already split.
			mCardInfo.cardIdNo = getPatientCardID();
			Log.d(TAG,"data4 " + data[4] + "-");
						
			// Empty parts 4 to 7 (home phone, other phone, email, street) are shown as "-", the
			// same placeholder unsetData uses. Empty values in the other parts are stored as empty
			// strings.
			if(!data[4].isEmpty())
			{
				mContactInfo.homePhone = data[4];
			}
			else
			{
				mContactInfo.homePhone = "-";
			}
				
			if(!data[5].isEmpty())
			{
				mContactInfo.otherPhone = data[5];
			}
			else
			{
				mContactInfo.otherPhone = "-";
			}
						
			if(!data[6].isEmpty())
			{
				mContactInfo.email = data[6];
			}
			else
			{
				mContactInfo.email = "-";
			}
				
			if(!data[7].isEmpty())
			{
				mAddress.street = data[7];
			}
			else
			{
				mAddress.street = "-";
			}
						
			Log.d(TAG,"Personal Information Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,"Exception");
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
				
		// Runs after success only. Every failure is rethrown.
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Fills blood type, social security number, insurance and emergency contact from the
	 * basic-medical file, in the order writeBasicMedicalInfoToCard produced.
	 */
	public void readBasicMedicalInfoFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.BASIC_MEDICAL_INFO_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			// Part 0 is the decimal blood type. "-1" parses back to -1, the unset value, and
			// non-numeric text throws into the generic catch.
			mBasicMedicalInfo.bloodType = Integer.parseInt(data[0]);
			mParticulars.socialSecurityNo = data[1];
				
			mEmergencyContact.fullName = data[4];
			mEmergencyContact.relationship = data[5];
			mEmergencyContact.contactNo = data[6];
			mEmergencyContact.fullAddress = data[7];
			
			// Empty insurance parts become "-". The emergency-contact parts above are stored as
			// read, even when empty.
			if(!data[2].isEmpty())
			{
				mInsurance.insuranceCompany = data[2];
			}
			else
			{
				mInsurance.insuranceCompany = "-";
			}

			if(!data[3].isEmpty())
			{
				mInsurance.policyNo = data[3];
			}
			else
			{
				mInsurance.policyNo = "-";
			}
						
			Log.d(TAG,"Medical Information Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,"Exception");
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
				
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Restores the present-medical fields from their card file. The assigned-doctor parts are read
	 * past but not stored.
	 */
	public void readPresentMedicalInfoFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.PRESENT_MEDICAL_INFO_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			
			// Parts 0 and 1 hold the assigned doctor's name and ID and are not copied into any
			// field here.
			mPresentMedical.dateWritten = data[2];
			mPresentMedical.age = data[3];
			mPresentMedical.height = data[4];
			mPresentMedical.weight = data[5];
			mPresentMedical.visionComment = data[6];
			mPresentMedical.hearingComment = data[7];
			mPresentMedical.dentalComment = data[8];
			mPresentMedical.bloodPressureComment = data[9];
			mPresentMedical.abdomenCommment = data[10];
			
			mPresentMedical.extremitiesComment = data[11];
			
			Log.d(TAG,"this.mPresentMedical.extremitiesComment " + mPresentMedical.extremitiesComment);
			
			Log.d(TAG,"Medical Information Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,e.getMessage());
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
				
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Restores activeMedications and doctorQualification from the active-medications file.
	 */
	public void readActiveMedicationsFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.ACTIVE_MEDICATIONS_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			// When the text ends at its last separator, split drops trailing empty strings. For
			// example, "aspirin||" becomes ["aspirin"], and data[1] then throws into the generic
			// catch.
			mPresentMedical.activeMedications = data[0];
			mPresentMedical.doctorQualification = data[1];
	
			Log.d(TAG,"Medical Information Active Medications Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,e.getMessage());
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Restores presentIllness and the present-medical doctorName from their shared file.
	 */
	public void readPresentIllnessFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.PRESENT_ILLNESS_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			mPresentMedical.presentIllness = data[0];
			mPresentMedical.doctorName = data[1];

			Log.d(TAG,"Medical Information Present Illness Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,e.getMessage());
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Restores the four laboratory comments, indexed 0 to 3 as writeLaboratoryResultsToCard wrote
	 * them.
	 */
	public void readLaboratoryResultsFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.LABORATORY_RESULTS_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			mPresentMedical.urineComment = data[0];
			mPresentMedical.fecesComment = data[1];
			mPresentMedical.radiologyComment = data[2];
			mPresentMedical.ecgComment = data[3];
			
			Log.d(TAG,"Medical Information Laboratory Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,e.getMessage());
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Restores every prescription field except dateWritten and instructions, which this file does
	 * not hold.
	 */
	public void readPrescriptionFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.PRESCRIPTION_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			mPrescription.startDate = data[0];
			mPrescription.endDate = data[1];
			mPrescription.drugName = data[2];
			mPrescription.dosage = data[3];
			mPrescription.drugQuantity = data[4];
			mPrescription.doctorName = data[5];
			mPrescription.doctorQualification = data[6];
			mPrescription.doctorIDNo = data[7];
			
			Log.d(TAG,"Prescription Information Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,"Exception");
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
			
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Restores only the instructions text from the instruction file.
	 */
	public void readPrescriptIntructionsFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.INSTRUCTION_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			// Only the text before the first '|' is kept.
			mPrescription.instructions = data[0];
			
			Log.d(TAG,"Prescription Instructions Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,"Exception");
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
			
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Restores the four medical-history fields held in this file. Defaults are applied first so
	 * that empty parts do not keep the previous card's values.
	 */
	public void readMedicalHistoryFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.MEDICAL_HISTORY_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			
			// Reset first, so an empty part leaves its field as "" (or 0 for pastMedicalHistory)
			// rather than as the previous value.
			mMedicalHistory.dateWritten = "";
			mMedicalHistory.pastMedicalHistory = 0;
			mMedicalHistory.familyHistory = "";
			mMedicalHistory.socialHistory = "";
				
			// Non-empty checks skip blank parts but do not guard the length. If the text ends
			// right after its separators, as in "d|0|fam||", split gives ["d","0","fam"] and
			// data[3] throws into the generic catch.
			if(!data[0].isEmpty())
			{
				mMedicalHistory.dateWritten = data[0];
			}
				
			if(!data[1].isEmpty())
			{
				// A non-numeric part throws NumberFormatException, which the generic catch
				// rethrows.
				mMedicalHistory.pastMedicalHistory = Integer.parseInt(data[1]);
			}

			if(!data[2].isEmpty())
			{
				mMedicalHistory.familyHistory = data[2];
			}
			
			if(!data[3].isEmpty())
			{
				mMedicalHistory.socialHistory = data[3];
			}
	
			Log.d(TAG,"Medical History Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,"Exception");
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
			
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Restores medications and the medical-history doctorName from the past-medications file.
	 */
	public void readPastMedicationsFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.PAST_MEDICATIONS_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			mMedicalHistory.medications = data[0];
			mMedicalHistory.doctorName = data[1];

			Log.d(TAG,"Medical History Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,"Exception");
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Restores allergies and the medical-history doctorQualification from the past-allergies file.
	 */
	public void readPastAllergiesFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.PAST_ALLERGIES_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			mMedicalHistory.allergies = data[0];
			mMedicalHistory.doctorQualification = data[1];

			Log.d(TAG,"Medical History Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,"Exception");
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
		mCardReader.unpowerCard();		
	}

	/**
	 * Reads the hospitalization text, which is part 0 of the file. The card ID further along at
	 * offset 242 is read separately by getPatientCardID.
	 */
	public void readPastHospitalizationFromCard() throws Exception
	{
		try 
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.PAST_HOSPITALIZATION_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			byte[] temp = patientCard.readBinary((byte)0x00, (byte)0x00, (byte)0xFF);

			String tempData = Helper.byteArrayToString(temp);
			String[] data = tempData.split("\\|");
			Log.d(TAG,tempData);
			mMedicalHistory.hospitalization = data[0];
			
			Log.d(TAG,"Medical History Read");
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,"Exception");
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			throw e;
		}
		mCardReader.unpowerCard();		
	}
	
	/**
	 * Returns the card serial as the text that Helper.byteAsString makes from the card-info bytes,
	 * and unpowers the card before returning it. Card removal raises the localized no-card message
	 * and a reader error raises that error's text. Any other failure unpowers the card and returns
	 * null instead of throwing.
	 */
	public String getCardSerialNumber() throws Exception
	{
		try
		{
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
		
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			Log.d(TAG,"Get Card Serial");
		
			byte[] temp =  patientCard.getCardInfo(CARD_INFO_TYPE.CARD_SERIAL);
			
			mCardReader.unpowerCard();
			
			Log.d(TAG, lastCardSerial);
			
			return Helper.byteAsString(temp, true);
			
		}
	    catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
	    catch (Exception e) 
		{
			mCardReader.unpowerCard();
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
		}
		return null;
	}
	
	//Checks the card version to see if the card is an ACOS3
	public boolean isAcos3() throws Exception
	{
		try
		{
			// Refreshes the reader reference first, so the check uses the reader MainActivity
			// holds now.
			resetReaderState();
			
			if(!mCardReader.isConnectedToReader) 
			{
				throw new Exception("No reader connected");
			}
			mCardReader.connectToCard();
			mCardReader.setProtocol();
		
			// Compares byte index 4 of the version info with 0x03. The card is left powered after
			// either answer, unlike in the read methods.
			byte[] temp2 =  patientCard.getCardInfo(CARD_INFO_TYPE.VERSION_NUMBER);
			
			if(temp2[4] == 0x03)
				return true;
			else
				return false;
		}
	    catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
	    catch (Exception e) 
		{
			// Other failures unpower the card and, when there is no reader error, fall through to
			// return false rather than throw.
			mCardReader.unpowerCard();
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
		}
		return false;
	}
	
	/**
	 * True when the serial is on record as either a patient card or a doctor card.
	 */
	public boolean isCardRegistered(String cardSerial)
	{
		if(database.checkPatientCard(cardSerial) || database.checkDoctorCard(cardSerial))
			return true;
		return false;
	}
	
	/**
	 * Resets the in-memory record between cards. Display fields become "-", card info and
	 * doctor-entered text become "", and the integer codes return to -1, with 0 for
	 * pastMedicalHistory. mDiagnosis, mPrescription and mAssignedDoctor keep their values.
	 */
	public void unsetData()
	{
		mCardInfo.cardSerialNo = "";
		mCardInfo.cardIdNo = "";
		mCardInfo.pin = "";
		
		mName.firstName = "-";
		mName.middleName = "-";
		mName.surName = "-";
		
		mAddress.street = "-";
		mAddress.city = "-";
		mAddress.state = "-";
		mAddress.country = "-";
		mAddress.zipCode = "-";
		
		mContactInfo.mobilePhone = "-";
		mContactInfo.homePhone = "-";
		mContactInfo.otherPhone = "-";
		mContactInfo.email = "-";
		
		mParticulars.birthDate = "-";
		mParticulars.socialSecurityNo = "-";
		mParticulars.gender = -1;
		mParticulars.maritalStatus = -1;
		mParticulars.pictureFile = "";
		
		mBasicMedicalInfo.bloodType = -1;
		
		mInsurance.insuranceCompany = "-";
		mInsurance.policyNo = "-";
		
		mEmergencyContact.fullName = "-";
		mEmergencyContact.fullAddress = "-";
		mEmergencyContact.contactNo = "-";
		mEmergencyContact.relationship = "-";
		
		//Doctors info
		mPresentMedical.dateWritten = 	"";
		mPresentMedical.age = "";
		mPresentMedical.height = "";
		mPresentMedical.weight ="";
		mPresentMedical.visionComment = "";
		mPresentMedical.hearingComment = "";
		mPresentMedical.dentalComment = "";
		mPresentMedical.bloodPressureComment = "";
		mPresentMedical.abdomenCommment = 	"";
		mPresentMedical.extremitiesComment = 	"";
		mPresentMedical.urineComment = "";
  		mPresentMedical.fecesComment = "";
  		mPresentMedical.radiologyComment =	 "";
  		mPresentMedical.ecgComment = "";
  		mPresentMedical.presentIllness = "";
  		mPresentMedical.activeMedications = "";
  		mPresentMedical.doctorName = "";
  		mPresentMedical.doctorQualification = "";
  		mPresentMedical.doctorIDNo = "";
		
  		mMedicalHistory.dateWritten = "";
  		mMedicalHistory.age = "";
  		mMedicalHistory.pastMedicalHistory = 0;
  		mMedicalHistory.medications = "";
  		mMedicalHistory.allergies = "";
  		mMedicalHistory.hospitalization = "";
  		mMedicalHistory.familyHistory = "";
  		mMedicalHistory.socialHistory = "";
  		mMedicalHistory.doctorName = "";
  		mMedicalHistory.doctorQualification = "";
  		mMedicalHistory.doctorIDNo = "";
  		
	}
	
	/**
	 * Power-cycles the card: unpower, wait 100 ms, reconnect, without calling setProtocol. Any
	 * failure, an interrupted sleep included, is rethrown as a plain Exception carrying only the
	 * message, so a RemovedCardException loses its type here and misses the no-card handler in
	 * formatCard.
	 */
	private void resetConnection() throws Exception
	{
		try
		{
			mCardReader.unpowerCard();
			
			Thread.sleep(100);
			mCardReader.connectToCard();
			
			Log.d(TAG,"Reset Connection");
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * 0 maps to the male label and every other value to the female label.
	 */
	public String getGender(int index)
	{
		return(index == 0)? MainActivity.mainContext.getString(R.string.label_male) : MainActivity.mainContext.getString(R.string.label_female);
	}
		
	/**
	 * 0 maps to single and 1 to married; any other value, -1 included, maps to divorced.
	 */
	public String getMaritalStatus(int index)
	{
		 return (index == 0)? MainActivity.mainContext.getString(R.string.label_single) : 
				(index == 1)? MainActivity.mainContext.getString(R.string.label_married) : MainActivity.mainContext.getString(R.string.label_divorced); 
	}
	
	/**
	 * Maps the codes 0 to 3 to the A, B, AB and O labels. -1 and every other value give the
	 * invalid-blood-type label.
	 */
	public String getBloodType(int index)
	{
		String bloodType = "";
		
		switch (index) 
		{
			case 0:
				bloodType =  MainActivity.mainContext.getString(R.string.label_blood_type_a);
			break;
			
			case 1:
				bloodType =  MainActivity.mainContext.getString(R.string.label_blood_type_b);
			break;
					
			case 2:
				bloodType = MainActivity.mainContext.getString(R.string.label_blood_type_ab);
			break;
			
			case 3:
				bloodType =  MainActivity.mainContext.getString(R.string.label_blood_type_o);
			break;
			
			default:
				bloodType =  MainActivity.mainContext.getString(R.string.label_error_invalid_blood_type);
			
		}
					
		return bloodType;
	}
	
	/**
	 * Reads the 13-byte card ID that writePersonalInfoToCard stored at offset 242 of the
	 * past-hospitalization file. Unlike the other card methods, it does not check
	 * isConnectedToReader first. The card is unpowered only on success.
	 */
	public String getPatientCardID() throws Exception
	{
		String data = "";
		String data2 = "";
		
		try 
		{
			mCardReader.connectToCard();
			mCardReader.setProtocol();
			
			patientCard.selectFile(this.PAST_HOSPITALIZATION_FILE_ID);
			patientCard.submitCode(CODE_TYPE.IC, "ACOSTEST");
			// The offset bytes 0x00 and 0xF2 give 242, and 0x0D asks for 13 bytes, which ends
			// exactly at byte 255.
			byte[] temp2 = patientCard.readBinary((byte)0x00, (byte)0xF2, (byte)0x0D);
			data = Helper.byteArrayToString(temp2);
			// substring(0,13) throws if the converted text is shorter than 13 characters. The
			// catch below then rethrows it with only its message.
			data2 = data.substring(0,13);
		}
		catch(RemovedCardException rce)
		{
			throw new Exception(MainActivity.mainContext.getString(R.string.label_error_no_card_inserted));
		}
		catch (Exception e) 
		{
			Log.d(TAG,"Card Id Exception " + e.getMessage());
			if(mCardReader.connectToCard().e != null)
			{
				throw new Exception(mCardReader.connectToCard().e.toString());
			}
			else
			{
				throw new Exception(e.getMessage());
			}
		}
		
		mCardReader.unpowerCard();	
		
		return data2;
	}
	
	
	/**
	 * Never returns false. A patient serial gives true, while a doctor serial and an unknown
	 * serial each throw with their own message.
	 */
	public boolean isValidCard(String cardSerial) throws Exception
	{
		if(database.checkPatientCard(cardSerial))
		{
			return true;
		}
		else if (database.checkDoctorCard(cardSerial)) 
		{
			throw new Exception("Invalid Patient card");
		}
		else
		{
			throw new Exception("Card is not yet registered in the database");
		}
	}
	
	
	public boolean isPatientCard(String cardSerial)
	{
		return database.checkPatientCard(cardSerial);
	}
	
	public boolean isDoctorCard(String cardSerial)
	{
		return database.checkDoctorCard(cardSerial);
	}
	
	
	/**
	 * Reads the ID and then the serial through the given PatientData, each in its own
	 * connect-and-unpower session, but looks the row up in this instance's database. Returns true
	 * only when the card ID equals the IdNumber of the patient row for that serial. Any exception
	 * on the way becomes false.
	 */
	public boolean isCardIDPatient(PatientData patient)
	{
		String databaseCardID;
		// verify the card ID on the card matches the one stored in the patient table
		try 
		{
			String cardID = patient.getPatientCardID();
			String cardSerial = patient.getCardSerialNumber();
			
			Cursor data = database.getRowFromTable(EhrDatabase.TABLE_PATIENT_DATA, cardSerial);
			if(data != null && data.moveToFirst())
			{
				databaseCardID = data.getString(data.getColumnIndex("IdNumber"));
				
				// contentEquals compares the characters exactly. A null IdNumber throws here and
				// the catch turns that into false.
				if(cardID.contentEquals(databaseCardID))
				{
					data.close();
					return true;
				}
			}
			if (data != null) data.close();
		}
		catch (Exception e) 
		{
			return false;
		}
		return false;
	}
	
	/**
	 * Performs the same check as isCardIDPatient, but against the doctor table, so it is true only
	 * for a card whose stored ID matches its doctor row.
	 */
	public boolean checkCardID(PatientData patient)
	{
		String databaseCardID;
		// verify the card ID on the card matches the one stored in the doctor table
		try 
		{
			String cardID = patient.getPatientCardID();
			String cardSerial = patient.getCardSerialNumber();
			
			Cursor data = database.getRowFromTable(EhrDatabase.TABLE_DOCTOR_DATA, cardSerial);
			if(data != null && data.moveToFirst())
			{
				databaseCardID = data.getString(data.getColumnIndex("IdNumber"));
				
				if(cardID.contentEquals(databaseCardID))
				{
					data.close();
					return true;
				}
			}
			if (data != null) data.close();
		}
		catch (Exception e) 
		{
			return false;
		}
		return false;
	}
}
