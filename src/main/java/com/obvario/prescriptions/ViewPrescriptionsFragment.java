package com.obvario.prescriptions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvario.ehr2_demo.FragLayoutParams;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;

public class ViewPrescriptionsFragment extends Fragment {
	
	
	/**
	 * This Fragment class is designed to display patient's prescriptions from the EHR database.
	 * It shows the prescriptions that have the patient's CardSerial in a list; the user can
	 * select a prescription to see more details including drug information and instructions.
	 */

	private static String TAG = "ACS_Template";
	
	private EditText editTextFirstName;
	private EditText editTextLastName;
	
	private View mView;
	
	private TextView textViewFragmentTitle;
	
    /** Called when the activity is created */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
		// Get handles to objects
		editTextFirstName = (EditText) getActivity().findViewById(R.id.editTextFirstName);
    	editTextLastName = (EditText) getActivity().findViewById(R.id.editTextLastName);
    	// These views are looked up in the activity rather than in mView, so this only works once
    	// the fragment's view is attached.
    	textViewFragmentTitle = (TextView) getActivity().findViewById(R.id.textViewFragmentTitle);
		
		
		// Force the soft keyboard to hide
    	InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		FragLayoutParams fp = new FragLayoutParams(getResources());
		mView = new View(getActivity());
		
		Drawable img = getResources().getDrawable( R.drawable.picture_frame_default_grey );
		
		// The layout is inflated without a parent, so its root layout params are dropped and set
		// in code below.
		mView = inflater.inflate(R.layout.prescription_table_layout, null);
    	mView.setBackgroundDrawable(img);

		LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, fp.mWeight);
		layParam.setMargins(fp.marginLeft, fp.marginTop, fp.marginRight, fp.marginBottom);
		mView.setLayoutParams(layParam);
		
		return mView;
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	
	
	private void displayPrescriptionList() {
		
		String detCardSerial = MainActivity.detPatientCard.mCardInfo.cardSerialNo;

        // display the name of the patient at top of View Prescription fragment
        textViewFragmentTitle.setText(getString(R.string.label_prescription_for) +
        		MainActivity.detPatientCard.mName.getFullName() + ")");
        	
		PrescriptionListFragment listFrag = new PrescriptionListFragment();
		Bundle bdl = new Bundle(1);
		bdl.putString("CardSerial", detCardSerial);
		// A retained instance survives configuration changes without being created again.
		listFrag.setRetainInstance(true);
		listFrag.setArguments(bdl);
		
		FragmentManager fm = getFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
		
    	// Check to see if old Prescription List Fragment instance exists; if so, remove it
	    Fragment prevFrag = fm.findFragmentByTag("PrescriptionListFrag");
	    if (prevFrag != null) {
	    	ft.remove(prevFrag);
	    }
	    	
		// Remove and add share one transaction, so the container never holds two lists.
		ft.add(R.id.linearLayoutFrag, listFrag, "PrescriptionListFrag");
		ft.commit();
		
	}
	
	
	/**
	 * The list is added on each resume, because onPause takes it out. It reads
	 * MainActivity.detPatientCard, which must be loaded before this fragment is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		displayPrescriptionList();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "PrescriptionListFrag onPause");

    	// Check to see if old Prescription List Fragment instance exists; if so, remove it
		FragmentManager fm = getFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    Fragment prevFrag = fm.findFragmentByTag("PrescriptionListFrag");
	    // Commits only when there is something to remove, so an empty transaction is never
	    // committed.
	    if (prevFrag != null) {
	 	   ft.remove(prevFrag);
	 	   ft.commit();
	    }
	    	
		
	}
	
	
}
