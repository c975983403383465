package com.obvario.tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {
    private ProgressDialog progress = null;
    
	/**
	 * The message is added to the Bundle after setArguments. It still reaches onCreateDialog
	 * because the fragment keeps that same Bundle.
	 */
	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment frag = new ProgressDialogFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		args.putString("message", message);
		frag.setCancelable(false);
		
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		
		progress = new ProgressDialog(getActivity());
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMessage(message);
		progress.setCancelable(false);

		return progress;
		
	}
	
	/**
	 * May be called from a worker thread because the update is posted to the UI thread. A value of
	 * 100 closes the dialog. Once the fragment is detached there is nothing to update.
	 */
	public void incrementProgress(final int value, final String message) {
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (progress != null) {
			        	progress.setProgress(value);
			        	progress.setMessage(message);
				    	if (value == 100)
				    		progress.cancel();
				}
			}
		});
    }
	
}
