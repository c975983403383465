package com.obvario.ehr2_demo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.tools.AskDialogFragment;

/**
 * The titles panel: the entries of the selected category. The chosen entry's fragment is shown
 * beside it in the content pane, and MainActivity.categoryIndex names it as "Frag" + category +
 * position.
 */
public class TitlesFragment extends Fragment {
	private static final String CONTENT_TAG = "content";

	public int mCurPosition = 0;
	public boolean editModeCategoryRefresh = false;
	public ListView panelListView;
	private int mCategory = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		panelListView = new ListView(getActivity());
		panelListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The checked row is set by MainActivity; a restored one would outlast a recreate.
		panelListView.setSaveEnabled(false);
		panelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A form being edited asks first; the answer moves on or checks the old row again.
				if (MainActivity.stopMainPolling) {
					AskDialogFragment.newInstance(AskDialogFragment.FROM_CATEGORY, null,
							getString(R.string.label_confirmation_changes_will_be_lost), position)
							.show(getFragmentManager(), "askDialog");
				} else {
					setRightLayoutFragment(position, false);
				}
			}
		});
		return panelListView;
	}

	public void populateTitles(int category) {
		mCategory = category;
		DirectoryCategory cat = Directory.getCategory(category);
		String[] names = new String[cat.getEntryCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = cat.getEntry(i).getName();
		panelListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.title_list_item, names));
	}

	public void selectPosition(int position) {
		panelListView.setItemChecked(position, true);
		setRightLayoutFragment(position, false);
	}

	/**
	 * Shows a new instance of the entry's fragment in the content pane, also for the position
	 * already shown. With editModeCategoryRefresh set, what is shown stays.
	 */
	public void setRightLayoutFragment(int position, final boolean isSilent) {
		mCurPosition = position;
		MainActivity.categoryIndex = "Frag" + mCategory + position;
		if (editModeCategoryRefresh)
			return;

		final Fragment content = Fragment.instantiate(getActivity(), Directory.getCategory(mCategory)
				.getEntry(position).getFragmentClass().getName());
		// The reader's callback may come from another thread; fragments change on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The shown fragment, also one whose add is still pending, is removed first, so
				// its views are gone before the new one looks up the same ids through the activity.
				getFragmentManager().executePendingTransactions();
				Fragment shown = getFragmentManager().findFragmentByTag(CONTENT_TAG);
				if (shown != null) {
					getFragmentManager().beginTransaction().remove(shown).commit();
					getFragmentManager().executePendingTransactions();
				}
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				if (!isSilent)
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.add(R.id.frags, content, CONTENT_TAG);
				ft.commit();
			}
		});
	}
}
