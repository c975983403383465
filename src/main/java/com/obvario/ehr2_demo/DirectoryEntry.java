package com.obvario.ehr2_demo;

import android.app.Fragment;

/**
 * One title of a category: its label and the fragment class it opens.
 */
public class DirectoryEntry {
	private final String mName;
	private final Class<? extends Fragment> mFragmentClass;

	public DirectoryEntry(String name, Class<? extends Fragment> fragmentClass) {
		mName = name;
		mFragmentClass = fragmentClass;
	}

	public String getName() {
		return mName;
	}

	public Class<? extends Fragment> getFragmentClass() {
		return mFragmentClass;
	}
}
