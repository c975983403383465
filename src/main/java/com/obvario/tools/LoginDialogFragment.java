/*
 * Shows a PIN dialog that cannot be cancelled and must be passed before the app proceeds. Submit
 * runs validateLogin, which checks the typed PIN and then follows one of two paths: a demo login
 * that loads a fixed doctor record from the database, or a card path that reads the inserted card
 * through MainActivity.LoggedDoctor. Both paths change the static MainActivity.LoggedDoctor state,
 * and only a full pass sets MainActivity.isLogInSuccess and dismisses the dialog. Register opens
 * doctor setup, and Quit ends the activity and the process.
 */
package com.obvario.tools;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.database.EhrDatabase;
import com.obvario.doctorsetup.DoctorSetupActivity;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;

public class LoginDialogFragment extends DialogFragment {
    private static String TAG = "ACS_Template";
    
	/**
	 * These fields are bound in onCreateDialog, so validateLogin and the Register listener can
	 * read them only after the dialog has been created.
	 */
	private EditText editTextPin;
    private TextView textViewStatusMsg;
    private CheckBox checkBoxDemoLogin;
	
	/**
	 * The title is stored in the arguments bundle so it survives fragment re-creation.
	 */
	public static LoginDialogFragment newInstance(String title) {
		LoginDialogFragment frag = new LoginDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		
		// Prevent removing the PIN window by clicking outside the window
		frag.setCancelable(false);
		
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		getArguments().getString("title");
		// The dialog is built on the host activity, so the fragment must be attached when this
		// runs.
		Dialog login = new Dialog(getActivity());
		
		login.setContentView(R.layout.login_dialog_layout);
		login.setTitle("ACS e-Health Record Management Demo");
		
		// Prevent removing the PIN window by clicking outside the window
		login.setCancelable(false);
        
        // Submit Button 
        Button buttonSubmit = (Button) login.findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				validateLogin();
			}
		});
        
        // Register Button 
        Button buttonRegister = (Button) login.findViewById(R.id.buttonRegister);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clears any typed PIN before the setup screen opens, so it is not left in the
            	// field.
            	editTextPin.setText("");
                // Launch doctor setup
                Intent intentAdmin = new Intent(getActivity(), DoctorSetupActivity.class);
                // The setup activity receives the current theme id under the "theme" key.
                intentAdmin.putExtra("theme", MainActivity.mThemeId);
                intentAdmin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentAdmin);
            }
        });
        
        // Quit Button 
        Button buttonQuit = (Button) login.findViewById(R.id.buttonQuit);
        buttonQuit.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// The host activity is finished first, and then the whole process is terminated.
				getActivity().finish();
				System.exit(0);
			}
		});

		// Other UI
		editTextPin = (EditText) login.findViewById(R.id.editTextPin);
		textViewStatusMsg = (TextView) login.findViewById(R.id.textViewStatusMsg);
		checkBoxDemoLogin = (CheckBox) login.findViewById(R.id.checkBoxDemoLogin);
        		
		return login;
		
	}
	
	/**
	 * Every failure branch shows an error, clears the PIN field and returns early. The dialog then
	 * stays open and MainActivity.isLogInSuccess is left unchanged.
	 */
	private void validateLogin() {
		// field validation
		if (editTextPin.getText().toString().trim().equals("")) {
			editTextPin.setError(getString(R.string.label_error_please_input_pin));
			editTextPin.setText("");
	    	return;
		} else if (editTextPin.getText().toString().length() < 8) {
			editTextPin.setError(getString(R.string.label_error_pin_too_short));
			editTextPin.setText("");
	    	return;
		}

		// Login logic
		MainActivity.LoggedDoctor.resetReaderState();
		
		// The demo path uses no card: it sets the demo serial, loads that doctor from the database
		// and compares the stored PIN with the input.
		if (checkBoxDemoLogin.isChecked()) {
			MainActivity.LoggedDoctor.mCardInfo.cardSerialNo = EhrDatabase.DEMO_DOCTOR_SERIAL;
			MainActivity.LoggedDoctor.updateDoctorInfoFromDatabase();
			
			// contentEquals requires an exact, case-sensitive match with the stored PIN.
			if (!MainActivity.LoggedDoctor.mCardInfo.pin.contentEquals(editTextPin.getText().toString())) {
				showAlertDialog(null, getString(R.string.label_error_pin_invalid));
	    		editTextPin.setText("");
				return;
			}
			
		} else {
	    	// All card reader calls are inside this try, so any exception they throw ends in a
	    	// toast rather than a crash.
	    	try {
				// Any result from isAcos3 other than true rejects the card before its serial is
				// read.
				if (MainActivity.LoggedDoctor.isAcos3()!=true) {
			   		showAlertDialog(null, getString(R.string.label_error_invalid_card));
			   		editTextPin.setText("");
			    	return;
			   	}
		    	else {
					// The serial read from the card is the key used to load the doctor record.
					MainActivity.LoggedDoctor.mCardInfo.cardSerialNo = MainActivity.LoggedDoctor.getCardSerialNumber();
					MainActivity.LoggedDoctor.updateDoctorInfoFromDatabase();
		    	}
		    	
			   	
	    		// check if card is registered to doctor
	    		if (MainActivity.LoggedDoctor.mCardInfo.cardIdNo.contentEquals("") && !MainActivity.LoggedDoctor.mCardInfo.cardSerialNo.contentEquals("")) {
	        		// If a serial was read but the lookup left cardIdNo empty, the card is
	        		// reported as not registered to a doctor.
	        		showAlertDialog(null, getString(R.string.label_error_card_not_registered_doctor_in_system));
	        		editTextPin.setText("");
	    			return;
	    		}
			   	
		    	// validate pin on the card first
		    	String checkStatus = MainActivity.LoggedDoctor.validatePin(editTextPin.getText().toString());
		    	// Two checks must both pass. First, validatePin on the card must return exactly
		    	// "valid"; any other returned string is shown as the alert text. Second, the input
		    	// must match the PIN loaded from the database.
		    	if (checkStatus.contentEquals("valid")) {
		    		// validate actual PIN
		    		if (!MainActivity.LoggedDoctor.mCardInfo.pin.contentEquals(editTextPin.getText().toString())) {
		        		showAlertDialog(null, getString(R.string.label_error_pin_invalid));
		        		editTextPin.setText("");
		    			return;
		    		} 
		    	} else {
		    		showAlertDialog(null, checkStatus);
		    		editTextPin.setText("");
		    		return;
		    	}
	    	
	    	} catch (Exception ex) {
	    		// A message containing the please-insert-card text becomes a card-not-detected
	    		// toast. Every other message, including null, goes through
	    		// EhrTools.getErrorMessage.
	    		if (ex.getMessage() != null
	    				&& ex.getMessage().contains(getString(R.string.label_error_please_insert_card)))
	    			Toast.makeText(getActivity(), getString(R.string.label_error_card_not_detected), Toast.LENGTH_LONG).show();
	    		else
	    			Toast.makeText(getActivity(), EhrTools.getErrorMessage(ex.getMessage()), Toast.LENGTH_LONG).show();
	    		
	    		editTextPin.setText("");
	    		return;
	    		
	    	}
		}
		
		// if validation passes
		Toast.makeText(getActivity(), getString(R.string.label_logged_in_as) + MainActivity.LoggedDoctor.mName.getFullName()+"'.", Toast.LENGTH_LONG).show();
		
		// The success flag is set before dismiss, so code that reacts to the dialog closing can
		// see it.
		MainActivity.isLogInSuccess = true;
		
		dismiss();
	}
			
	/**
	 * Shows an AllertDialogFragment in a new transaction under the tag "dialog". Every caller in
	 * this class passes a null title.
	 */
	public void showAlertDialog(String title, String text) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	    
		AllertDialogFragment.newInstance(title, text).show(ft, "dialog");
	}
	
}
