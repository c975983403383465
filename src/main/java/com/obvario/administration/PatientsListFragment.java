/*
 * Shows every patient row from EhrDatabase in a list and, on a tap, writes that patient's full
 * record as HTML text into a details view owned by the hosting activity. onCreate opens the
 * database for reading, gets the patient cursor and binds five of its columns to rows through a
 * custom binder. onActivityCreated then finds the details view and installs the click handler. The
 * same cursor field feeds both the adapter and the click handler, and onDestroy releases it and
 * then the database.
 */
package com.obvario.administration;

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
import com.obvario.tools.EhrTools;

public class PatientsListFragment extends ListFragment {
	
	private EhrDatabase database;
	private Cursor cursorData;
	private TextView textViewDetailsInfo;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		database = new EhrDatabase(getActivity());
		try{
			database.openDataBaseForRead();
		}catch(SQLException sqle){
			// The caught exception is rethrown unchanged, so a failed open ends onCreate before
			// any cursor or adapter is made.
			throw sqle;
		}
		
		cursorData = database.getAllPatientsList();
		// The hosting activity manages this cursor across its stop and restart, and onDestroy
		// closes it; it is also kept as a field so the click handler can read every column of
		// the clicked row.
		getActivity().startManagingCursor(cursorData);
		// Each name here is bound to the view id at the same index in layoutList, so SurName fills
		// textView01 and MobilePhone fills textView05.
		String[] columms = new String[]{"SurName", "FirstName", "MiddleName",
				"IdNumber", "MobilePhone"};
		int[] layoutList = new int[]{R.id.textView01, R.id.textView02, R.id.textView03, R.id.textView04, R.id.textView05};
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.list5_entry, cursorData, columms, layoutList);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){

			// columnIndex is the column's index in the cursor, not in the columms array, so the
			// formatting below depends on the column order returned by getAllPatientsList.
			// Returning true tells the adapter the view is already set, and false lets it bind the
			// value itself.
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				boolean changed = false;
				String formatData = "";
				
				// Columns 1..5 get a display prefix/suffix; others use default binding
				if(columnIndex!=0 && columnIndex<=5){
					if(columnIndex==1){
						formatData = cursor.getString(columnIndex) + ",";
					}else if(columnIndex==4){
						formatData = "ID: " + cursor.getString(columnIndex);
					}else if(columnIndex==5){
						formatData = "Phone: " + cursor.getString(columnIndex);
					}else{
						formatData = cursor.getString(columnIndex);
					}
					((TextView)view).setText(formatData);
					changed = true;
				}
				
				return changed;
			}
			
		});
		setListAdapter(adapter);
		
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		textViewDetailsInfo = (TextView) getActivity().findViewById(R.id.textViewDetailsInfo);
		// The listener is attached here rather than in onCreate because getListView needs the
		// fragment's view, which exists only after onCreateView.
		setClickListener();
	}
	
	private void setClickListener(){
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// List positions map one to one onto rows of this cursor, which backs the adapter,
				// so the move selects the clicked patient before any column is read.
				cursorData.moveToPosition(position);
				String details = "";
				
				details += "<b>Name:</b><br> "
						+ cursorData.getString(cursorData.getColumnIndex("SurName"))
						+ ", "
						+ cursorData.getString(cursorData.getColumnIndex("FirstName"))
						+ " "
						+ cursorData.getString(cursorData.getColumnIndex("MiddleName"));
				details += "<br><br><b>Birthdate:</b> "
						+ cursorData.getString(cursorData.getColumnIndex("Birthdate"));
				// Gender, MaritalStatus and BloodType are read as strings, parsed to ints and
				// turned into display text by EhrTools. A value that is not an integer throws
				// NumberFormatException out of the click handler.
				details += "<br><b>Gender:</b> "
						+ EhrTools.getGender(Integer.parseInt(cursorData.getString(cursorData.getColumnIndex("Gender"))));
				details += "<br><b>Marital Status:</b> "
						+ EhrTools.getMaritalStatus(Integer.parseInt(cursorData.getString(cursorData.getColumnIndex("MaritalStatus"))));
				details += "<br><b>BloodType:</b> "
						+ EhrTools.getBloodType(Integer.parseInt(cursorData.getString(cursorData.getColumnIndex("BloodType"))));
				details += "<br><br><b>Contact Information:</b><br>Mobile: " 
						+ cursorData.getString(cursorData.getColumnIndex("MobilePhone"))
						+ "<br>Home: "
						+ cursorData.getString(cursorData.getColumnIndex("HomePhone"))
						+ "<br>Other:  "
						+ cursorData.getString(cursorData.getColumnIndex("OtherPhone"))
						+ "<br>Email:  "
						+ cursorData.getString(cursorData.getColumnIndex("Email"));
				details += "<br><br><b>Address:</b> <br>"
						+ cursorData.getString(cursorData.getColumnIndex("StreetAddress"))
						+ "<br>"
						+ cursorData.getString(cursorData.getColumnIndex("CityAddress"))
						+ "<br>"
						+ cursorData.getString(cursorData.getColumnIndex("StateAddress"))
						+ "<br>"
						+ cursorData.getString(cursorData.getColumnIndex("CountryAddress"))
						+ "<br>"
						+ cursorData.getString(cursorData.getColumnIndex("ZipCode"));
				
				textViewDetailsInfo.setText(Html.fromHtml(details));
			}			
		});
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
	}

	/** The list is removed on each pause, so its cursor and database are released with it. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping management before closing keeps the activity from later requerying or closing a
		// cursor that is already closed.
		getActivity().stopManagingCursor(cursorData);
		cursorData.close();
		database.close();
	}
}
