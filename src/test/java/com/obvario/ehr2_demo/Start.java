/*
 * Starts MainActivity through Host and prints a text summary of what appears: the reader name, the
 * action bar tabs, the titles of the selected tab and, if the login dialog is showing, the texts
 * inside it. describe builds that summary, and StartTest also uses it for its checks; texts walks
 * the dialog's view tree depth first.
 */
package com.obvario.ehr2_demo;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric with the stand-in reader attached and allowed. Prints
 * what shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = new Host().start();
		System.out.println(describe(activity));
	}

	static String describe(MainActivity activity) {
		// Reads the static mCardReader, so this throws a NullPointerException if no reader object
		// exists.
		StringBuilder out = new StringBuilder("Reader: ")
				.append(MainActivity.mCardReader.getReaderName()).append("\nTabs:");
		ActionBar bar = activity.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			out.append(" [").append(bar.getTabAt(i).getText()).append("]");
		out.append("\nTitles of ").append(bar.getSelectedTab().getText()).append(":");
		ListView titles = MainActivity.titleFrag.panelListView;
		for (int i = 0; i < titles.getCount(); i++)
			out.append(" [").append(titles.getItemAtPosition(i)).append("]");
		DialogFragment login = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
		// The dialog section is added only when a fragment tagged "dialog" exists and its dialog
		// is showing.
		if (login != null && login.getDialog() != null && login.getDialog().isShowing()) {
			Dialog dialog = login.getDialog();
			out.append("\nDialog: ").append(login.getClass().getSimpleName());
			texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// Returning here skips the whole subtree, so nothing under a hidden or gone parent is
		// listed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only non-empty texts are listed; buttons count, since they are TextViews.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("\n  ").append(view.getClass().getSimpleName()).append(": ")
					.append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
