/*
 * Hosts a PatientsListFragment inside its own inflated layout and swaps it out on every pause and
 * resume. onResume adds a fresh list under the tag "PatientListFrag", replacing any old one, and
 * onPause removes it. onActivityCreated also resets the static MainActivity.stopMainPolling flag,
 * looks up the name fields in the activity's layout and hides the soft keyboard.
 */
package com.obvario.administration;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obvario.ehr2_demo.FragLayoutParams;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;

public class ViewPatientsFragment extends Fragment {

	private static String TAG = "ACS_Template";
	private View mView;
	private EditText editTextFirstName;
	private EditText editTextLastName;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		MainActivity.stopMainPolling = false;
		
		editTextFirstName = (EditText) getActivity().findViewById(R.id.editTextFirstName);
		editTextLastName = (EditText) getActivity().findViewById(R.id.editTextLastName);
		
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(getActivity().INPUT_METHOD_SERVICE); 
		// mView is set in onCreateView, which runs before onActivityCreated, so its window token
		// is available here to close the keyboard.
		inputManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** The list is added on each resume, because onPause takes it out. */
	@Override
	public void onResume() {
		super.onResume();
		displayPatientsList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragLayoutParams fragParams = new FragLayoutParams(getResources());
		mView = new View(getActivity());
		Drawable backgroundDefault = getResources().getDrawable(R.drawable.picture_frame_default_grey);
		
		// Inflating with a null parent drops the layout params set on the XML root. The
		// LinearLayout params below therefore apply: they fill the parent and take the weight and
		// margins from FragLayoutParams.
		mView = inflater.inflate(R.layout.patient_table_layout, null);
		mView.setBackgroundDrawable(backgroundDefault);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,
				fragParams.mWeight);
		lp.setMargins(fragParams.marginLeft, fragParams.marginTop, fragParams.marginRight, fragParams.marginBottom);
		mView.setLayoutParams(lp);
				
		return mView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	private void displayPatientsList() {
		PatientsListFragment patientsList = new PatientsListFragment();
		patientsList.setRetainInstance(true);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// Removing the old list in the same transaction that adds the new one replaces any list
		// already held under this tag in linearLayoutFrag.
		Fragment prevListFrag = fm.findFragmentByTag("PatientListFrag");
		if(prevListFrag!=null){
			ft.remove(prevListFrag);
		}
		ft.add(R.id.linearLayoutFrag, patientsList, "PatientListFrag");
		
		// commit schedules the transaction rather than running it at once, so the new list appears
		// after this method returns.
		ft.commit();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// The list is dropped on pause so that onResume can add a fresh one. The commit runs only
		// when one was found.
		Fragment prevListFrag = fm.findFragmentByTag("PatientListFrag");
		if(prevListFrag!=null){
			ft.remove(prevListFrag);
			ft.commit();
		}	
	}
}
