package com.obvario.prescriptions;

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

/* ********************
 * List of the prescriptions stored for one card serial, with the details of the
 * selected prescription shown in the adjacent text view
 */
public class PrescriptionListFragment extends ListFragment {
	
	private static String TAG = "ACS_Template";
	private EhrDatabase database;
	private Cursor cursorData;
	private TextView textViewDetailsInfo;
	private String _cardSerial = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires a "CardSerial" argument; ViewPrescriptionsFragment always supplies one, and
		// getArguments() is null if the fragment is created without arguments.
		_cardSerial = getArguments().getString("CardSerial");
		database = new EhrDatabase(getActivity());
		try { database.openDataBaseForRead(); } catch(SQLException sqle){ throw sqle; }
		cursorData = database.getAllPrescriptionsList(_cardSerial);
		// Ties the cursor to the activity's stop and restart; onDestroy closes it.
		getActivity().startManagingCursor(cursorData);
	
		// SimpleCursorAdapter needs an "_id" column in the query result.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				getActivity(),
                R.layout.list5_entry, 
                cursorData,                                              
                new String[] { "DrugName", 
                		"Dosage", 
                		"DrugQuantity", 
                		"DateWritten",
                		"DoctorName" },
                new int[] { R.id.textView01, 
                		R.id.textView02, 
                		R.id.textView03,
                		R.id.textView04, R.id.textView05});
		
        // preformat the output returned by the SQL query -- manual formatting
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // columnIndex is the cursor's column position, not the position in the mapping
                // above. Returning false leaves column 0 and anything past 5 to the default
                // binding. Reordering the query's columns changes which field is bracketed or
                // blanked.
                if((columnIndex == 0) || (columnIndex > 5)) { return false; }
                String datetime_str;
                if(columnIndex == 3) { datetime_str = "(" + cursor.getString(columnIndex) + ")"; }
                else if(columnIndex == 5) { datetime_str = ""; }    // column 5 is shown empty
                else { datetime_str = cursor.getString(columnIndex); }
                ((TextView) view).setText(datetime_str);
                return true;
            }
        });

        setListAdapter(adapter);
        
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
    	// This view is in the activity's layout, so it can only be found once the activity is
    	// created.
    	textViewDetailsInfo = (TextView) getActivity().findViewById(R.id.textViewDetailsInfo);
    	
    	setClickListener();
	}
	
	
	private void setClickListener() {
		
        // Create a list view click listener for our top list and set to call view resolution code
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	
            	// The list position equals the cursor row, because the adapter is built on this
            	// same cursor.
            	cursorData.moveToPosition(position);
            	
            	String displayStr = "";
        		// DateStart, DateEnd and Instructions are not shown in the list but must still be
        		// in the query. A column that is not there gives index -1 and getString fails. A
        		// null value is shown as the text "null".
        		displayStr += "<b>Date:</b> " + cursorData.getString(cursorData.getColumnIndex("DateWritten"));
        		displayStr += "<br><br><b>Drug:</b> " + cursorData.getString(cursorData.getColumnIndex("DrugName"));
        		displayStr += "<br><b>Dosage:</b> " + cursorData.getString(cursorData.getColumnIndex("Dosage"));
        		displayStr += "<br><b>Quantity:</b> " + cursorData.getString(cursorData.getColumnIndex("DrugQuantity"));
        		displayStr += "<br><br><b>Start:</b> " + cursorData.getString(cursorData.getColumnIndex("DateStart"));
        		displayStr += "<br><b>End:</b> " + cursorData.getString(cursorData.getColumnIndex("DateEnd"));
        		displayStr += "<br><br><b>Instructions:</b><br>" + cursorData.getString(cursorData.getColumnIndex("Instructions"));
        		displayStr += "<br><br><b>Prescribed by:</b><br>Dr. " + cursorData.getString(cursorData.getColumnIndex("DoctorName"));
            	
                // Display the fields in the text view adjacent to the list
            	textViewDetailsInfo.setText(Html.fromHtml(displayStr));
        
            	
            }
        });
	
        
	}

	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	

	/** The list is removed on each pause, so its cursor and database are released with it. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().stopManagingCursor(cursorData);
		cursorData.close();
		database.close();
	}
}
