package com.obvario.ehr2_demo;

/**
 * One tab of the main screen: its name and its titles.
 */
public class DirectoryCategory {
	private final String mName;
	private final DirectoryEntry[] mEntries;

	public DirectoryCategory(String name, DirectoryEntry[] entries) {
		mName = name;
		mEntries = entries;
	}

	public String getName() {
		return mName;
	}

	public int getEntryCount() {
		return mEntries.length;
	}

	public DirectoryEntry getEntry(int i) {
		return mEntries[i];
	}
}
