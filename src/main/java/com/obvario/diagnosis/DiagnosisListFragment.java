package com.obvario.diagnosis;

import android.app.ListFragment;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obvario.database.EhrDatabase;
import com.obvario.ehr2_demo.ehr_demo.R;

/**
 * List of the diagnosis rows for one card. It must be created with arguments holding "CardSerial",
 * as ViewDiagnosisFragment does.
 */
public class DiagnosisListFragment extends ListFragment 
{
	private EhrDatabase database;
	private Cursor cursorData;
	private TextView textViewDetailsInfo;

	private String _cardSerial = ""; // to get data using Bundle
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// getArguments() is null when no arguments were set, so this line throws for a fragment
		// created without them.
		_cardSerial = getArguments().getString("CardSerial");
		
		database = new EhrDatabase(getActivity());
		try 
		{
			database.openDataBaseForRead();
		} 
		catch(SQLException sqle)
		{
			throw sqle;
		}
		
		// get the diagnosis rows stored for this card
		cursorData = database.getAllDiagnosisList(_cardSerial);
		// The activity then manages the cursor across its own stop and restart; onDestroy closes
		// it when the list is removed.
		getActivity().startManagingCursor(cursorData);
		//Create an array to specify the fields we want to display in the list
		String[] from = new String[] {"ChiefComplaint","Syndromes", "RecomendedTreatment",
				"DateWritten","DoctorName"};
		//and an array of the fields we want to bind those fields to 
		int[] to = new int[] { R.id.textView01, R.id.textView02, R.id.textView03, R.id.textView04,R.id.textView05};
		//Now create a simple cursor adapter and set it to display
		SimpleCursorAdapter adapter =
			new SimpleCursorAdapter(getActivity(), R.layout.list5_entry, cursorData, from, to);
		
		// cursor columns 3 and 5 are shown blank, column 0 is bound by the adapter itself
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() 
		{
			// i is the cursor column index of the field being bound. Returning true means this
			// code set the text; false hands the view back to the adapter.
			public boolean setViewValue(View view, Cursor cursor, int i) 
			{
				String col;
				boolean exitFunc = false;
				
				if(i == 0){
					exitFunc = false;
					return exitFunc; // let the adapter do the default binding
				}
				
				if(i == 3)
				{
					col = "";
				}
				else if(i == 5){
					col = "";
				}
				else{
					// Every column other than 0, 3 and 5 is shown as its raw string value.
					col = cursor.getString(i);
				}
				((TextView) view).setText(col);
				exitFunc = true;
				return exitFunc;
			}
				
		});
		//Pass the new cursor adapter to the fragment
		setListAdapter(adapter);
		
	}//end of onCreate()
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		//initializing Layout Components
		textViewDetailsInfo   = (TextView) getActivity().findViewById(R.id.textViewDetailsInfo);
		
				 
		// getListView() needs the fragment's view, which exists by onActivityCreated but not yet
		// in onCreate.
		setClickListener();
	}
	
	private void setClickListener() 
	{
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowID) 
			{
				// The list is backed by cursorData, so list position n is cursor row n.
				int selectedRowPosition = position;
				cursorData.moveToPosition(selectedRowPosition);
				String textToDisplay = "";
				textToDisplay += "<b>Date: </b>" + cursorData.getString(cursorData.getColumnIndex("DateWritten"));
				textToDisplay += "<br><br><b>Chief Complaint:</b><br>" + cursorData.getString(cursorData.getColumnIndex("ChiefComplaint"));
				textToDisplay += "<br><br><b>Suspected Disease:</b><br>" + cursorData.getString(cursorData.getColumnIndex("SuspectedDisease"));
				textToDisplay += "<br><br><b>Syndromes:</b><br>" + cursorData.getString(cursorData.getColumnIndex("Syndromes"));

				textToDisplay += "<br><br><b>Final Diagnosis:</b><br>" + cursorData.getString(cursorData.getColumnIndex("FinalDiagnosis"));
				textToDisplay += "<br><br><b>Recommended Treatment:</b><br>" + cursorData.getString(cursorData.getColumnIndex("RecomendedTreatment"));
				textToDisplay += "<br><br><b>Notes:</b><br>" + cursorData.getString(cursorData.getColumnIndex("Notes"));

				textToDisplay += "<br><br><b>Diagnosed by:</b><br>Dr. " + cursorData.getString(cursorData.getColumnIndex("DoctorName"));
				
				// The column values are placed inside the markup as they are, so Html.fromHtml
				// renders only the bold labels and line breaks added here.
				textViewDetailsInfo.setText(Html.fromHtml(textToDisplay));
				
			}//end of OnItemClick
		});
		
	}
	
	

	 
		public void onPause()
		{
			super.onPause();
		}// end of onPause
	
	

	/** The list is removed on each pause, so its cursor and database are released with it. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().stopManagingCursor(cursorData);
		cursorData.close();
		database.close();
	}
}
