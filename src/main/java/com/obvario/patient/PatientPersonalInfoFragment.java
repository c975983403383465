/*
 * Shows one patient's personal, insurance, emergency-contact and card details, along with a
 * profile photo. onCreateView inflates the layout and gives it a grey frame and weighted, margined
 * LinearLayout params. onActivityCreated then looks up the text views and image view through the
 * activity, restores the saved picture folder, and calls showData. showData copies values from the
 * static MainActivity.detPatientCard into the views, using EhrTools to derive age from the birth
 * date and to turn gender, blood type and marital status into display text. It then loads
 * profilePic.jpg from the patient's picture folder. The controls must be looked up before showData
 * runs, because it calls setText on every one of them.
 */
package com.obvario.patient;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvario.ehr2_demo.FragLayoutParams;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.tools.EhrTools;

public class PatientPersonalInfoFragment extends Fragment {
	private static String TAG = "ACS_Template";
	private View mView;
	private TextView textViewPatientName;
	private TextView textViewMobileNumber;
	private TextView textViewAddress;
	private TextView textViewOfficeNumber;
	private TextView textViewEmailAddress;
	private TextView textViewBirthdate;
	private TextView textViewAge;
	private TextView textViewGender;
	private TextView textViewBloodType;
	private TextView textViewMaritalStatus;
	private TextView textViewInsuranceCompany;
	private TextView textViewInsuranceIdNumber;
	private TextView textViewSocialSecurityNumber;
	private TextView textViewContactName;
	private TextView textViewRelationshipToPatient;
	private TextView textViewContactAddress;
	private TextView textViewContactNumber;
	private TextView textViewOtherContact;
	private TextView textViewCardIdNo;
	private ImageView imageViewPhoto;
	/**
	 * Folder that holds the patient's profilePic.jpg; it is written to saved state under the key
	 * "ImageFile".
	 */
	private String picFileLocation;

	
	/**
	 * Each lookup searches the activity's whole view tree; if an id is not found there, the field
	 * stays null, and showData would then throw a NullPointerException on setText.
	 */
	private void initializeControls(){
		textViewPatientName = (TextView) getActivity().findViewById(R.id.textViewPatientName);
		textViewMobileNumber = (TextView) getActivity().findViewById(R.id.textViewMobileNo);
		textViewAddress = (TextView) getActivity().findViewById(R.id.textViewAddress);
		textViewOfficeNumber = (TextView) getActivity().findViewById(R.id.textViewOfficeNumber);
		textViewEmailAddress = (TextView) getActivity().findViewById(R.id.textViewEmailAddress);
		textViewOtherContact = (TextView) getActivity().findViewById(R.id.textViewOtherContact);
		
		textViewBirthdate = (TextView) getActivity().findViewById(R.id.textViewBirthdate);
		textViewAge = (TextView) getActivity().findViewById(R.id.textViewAge);
		textViewGender = (TextView) getActivity().findViewById(R.id.textViewGender);
		textViewInsuranceCompany = (TextView) getActivity().findViewById(R.id.textViewInsuranceCompany);
		
		textViewInsuranceIdNumber = (TextView) getActivity().findViewById(R.id.textViewInsuranceIdNumber);
		textViewBloodType = (TextView) getActivity().findViewById(R.id.textViewBloodType);
		textViewSocialSecurityNumber = (TextView) getActivity().findViewById(R.id.textViewSocialSecurityNumber);
		textViewContactName = (TextView) getActivity().findViewById(R.id.textViewContactName);
		
		textViewRelationshipToPatient = (TextView) getActivity().findViewById(R.id.textViewRelationshipToPatient);
		textViewContactAddress = (TextView) getActivity().findViewById(R.id.textViewContactAddress);
		textViewContactNumber = (TextView) getActivity().findViewById(R.id.textViewContactNumber);
		textViewMaritalStatus= (TextView) getActivity().findViewById(R.id.textViewMaritalStatus);
		textViewCardIdNo = (TextView) getActivity().findViewById(R.id.textViewCardIdNo);
		
		imageViewPhoto = (ImageView) getActivity().findViewById(R.id.imageViewPhoto);
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initializeControls();
		// The restored folder is overwritten at once by showData, which reads it again from the
		// patient card.
		if (savedInstanceState != null){
			picFileLocation = savedInstanceState.getString("ImageFile");
		}
		showData();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		FragLayoutParams fragParam = new FragLayoutParams(getResources());

		mView = new View(getActivity());
		//Define something about the background of the fragment
		Drawable bias = getResources().getDrawable(
				R.drawable.picture_frame_default_grey);

		mView = inflater.inflate(R.layout.patient_view_personal_info_layout, null);

		// - some style formatting for the view
		mView.setBackgroundDrawable(bias);
		// - The LinearLayout params provide the position of the view within the
		// main layout
		LinearLayout.LayoutParams frag_size = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, fragParam.mWeight);
		frag_size.setMargins(fragParam.marginLeft, fragParam.marginTop,
				fragParam.marginRight, fragParam.marginBottom);
		mView.setLayoutParams(frag_size);
		return mView;
	}
	
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Uses the same "ImageFile" key that onActivityCreated reads back when the fragment is
		// recreated.
		outState.putString("ImageFile", picFileLocation);
	}
	
	private void showData(){
		// Every value comes from the static MainActivity.detPatientCard, so the card and each
		// sub-object used here must be non-null before onActivityCreated runs.
		textViewPatientName.setText(MainActivity.detPatientCard.mName.getFullName());
		textViewAddress.setText(MainActivity.detPatientCard.mAddress.getFullAddress());
		// The office-number view is filled from the card's homePhone field.
		textViewOfficeNumber.setText(MainActivity.detPatientCard.mContactInfo.homePhone);
		textViewMobileNumber.setText(MainActivity.detPatientCard.mContactInfo.mobilePhone);
		
		textViewOtherContact.setText(MainActivity.detPatientCard.mContactInfo.otherPhone);
		textViewEmailAddress.setText(MainActivity.detPatientCard.mContactInfo.email);
		textViewBirthdate.setText(MainActivity.detPatientCard.mParticulars.birthDate);
		// The view shows the text that EhrTools.getAge returns for the stored birth-date string,
		// not the birth date itself.
		textViewAge.setText(EhrTools.getAge(MainActivity.detPatientCard.mParticulars.birthDate));
		// Gender, blood type and marital status are passed as stored on the card, and the views
		// show the text that the EhrTools helpers return.
		textViewGender.setText(EhrTools.getGender(MainActivity.detPatientCard.mParticulars.gender));
		
		textViewBloodType.setText(EhrTools.getBloodType(MainActivity.detPatientCard.mBasicMedicalInfo.bloodType));
		textViewMaritalStatus.setText(EhrTools.getMaritalStatus(MainActivity.detPatientCard.mParticulars.maritalStatus));
		textViewInsuranceCompany.setText(MainActivity.detPatientCard.mInsurance.insuranceCompany);
		textViewInsuranceIdNumber.setText(MainActivity.detPatientCard.mInsurance.policyNo);
		textViewSocialSecurityNumber.setText(MainActivity.detPatientCard.mParticulars.socialSecurityNo);

		textViewContactName.setText(MainActivity.detPatientCard.mEmergencyContact.fullName);
		textViewContactAddress.setText(MainActivity.detPatientCard.mEmergencyContact.fullAddress);
		textViewContactNumber.setText(MainActivity.detPatientCard.mEmergencyContact.contactNo);
		textViewRelationshipToPatient.setText(MainActivity.detPatientCard.mEmergencyContact.relationship);
		
		textViewCardIdNo.setText(MainActivity.detPatientCard.mCardInfo.cardIdNo);
		// The folder is kept in the field so that onSaveInstanceState can store it.
		picFileLocation = MainActivity.detPatientCard.mParticulars.pictureFile;
		loadProfilePhoto(picFileLocation);
	}	
	
	/**
	 * Appends "/profilePic.jpg" to the folder; for example, "/data/p7" becomes
	 * "/data/p7/profilePic.jpg", and a null location gives "null/profilePic.jpg".
	 * BitmapFactory.decodeFile returns null if the file is missing or cannot be decoded, which
	 * leaves the image view empty.
	 */
	private void loadProfilePhoto(String location){
		// load profile picture
		String filePath = location + "/" + "profilePic.jpg";
		Log.d(TAG, "Profile pic"+filePath);
		Bitmap bitMapImage = BitmapFactory.decodeFile(filePath);
		imageViewPhoto.setImageBitmap(bitMapImage);
		// Requests a redraw so that the new bitmap is shown.
		imageViewPhoto.invalidate();
	}



}
