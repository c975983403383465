/*
 * Runs the record screens: one action bar tab per Directory category, a TitlesFragment list that
 * picks the right-hand content, and a menu for reader setup, doctor setup, theme, About and
 * log-out. Card state changes go to the static pollingInterface, which checks the card with a
 * short-lived PatientData probe. It loads the shared detPatientCard for patient cards once login
 * has succeeded, sets cardType and refreshes the content on the UI thread. Reader, patient,
 * doctor, context, action bar, titles fragment and USB menu item are static, so the static helpers
 * need onCreate and onCreateOptionsMenu to have run first. While stopMainPolling is set, card
 * events are ignored and tab changes ask for confirmation.
 */
package com.obvario.ehr2_demo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvario.database.DoctorData;
import com.obvario.database.PatientData;
import com.obvario.doctorsetup.DoctorSetupActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.readerlibrary.CardReader;
import com.obvario.readerlibrary.DeviceSetupActivity;
import com.obvario.tools.AboutDialogFragment;
import com.obvario.tools.AllertDialogFragment;
import com.obvario.tools.AskDialogFragment;
import com.obvario.tools.EhrTools;
import com.obvario.tools.ExitDialogFragment;
import com.obvario.tools.LoginDialogFragment;

public class MainActivity extends Activity implements ActionBar.TabListener {
	private static String TAG = "Example_Template";
	/*
	 * The following are custom objects
	 */
	public static CardReader mCardReader;
	/**
	 * Patient shown on screen. It is filled by pollingInterface only after login, and it is
	 * cleared by other cards, read errors, log-out and a fresh start.
	 */
	public static PatientData detPatientCard;
	/**
	 * Replaced with a new DoctorData on log-out; kept across recreation because it is static.
	 */
	public static DoctorData LoggedDoctor;

	/**
	 * These three come from the "AppSettings" preferences in loadPreference, and each defaults to
	 * true.
	 */
	boolean isReaderAutoDetect;
	boolean isThemeLight;
	boolean isCardLogin;
	/**
	 * Raised only while setSelectedTab(-1) reselects a tab, so the onTabSelected it triggers does
	 * nothing.
	 */
	private static boolean stopTabSelection = false;
	/**
	 * One-shot flag: when true, the next onTabSelected in edit mode only clears it, with no
	 * dialog.
	 */
	private static boolean editModeTabRefresh = false;
	/**
	 * Counts onTabSelected calls.
	 */
	private static int refreshCounter = 0;
	/**
	 * Set by pollingInterface: 0 patient card, 1 registered doctor card, 2 other ACOS3 card, 3
	 * invalid card, 5 read error.
	 */
	public static int cardType = 0;

	public static int mThemeId = -1;
	private View mActionBarView;
	/**
	 * Non-null while a titles show/hide animation runs; toggleVisibleTitles treats that as a
	 * reason to show.
	 */
	private Animator mCurrentTitlesAnimator;
	private boolean isTitlesVisible = true;

	/**
	 * Last tab accepted outside edit mode; setSelectedTab(-1) returns the action bar to it.
	 */
	public static int currentTab;
	/**
	 * The values "Frag11", "Frag21" and "Frag41" make pollingInterface ignore card insertion.
	 */
	public static String categoryIndex = "";

	/** UI */
	public static Context mainContext;
	private static ActionBar actionBar;
	public static TitlesFragment titleFrag;
	/**
	 * Action of the notification PendingIntents; onNewIntent answers it by showing the About
	 * dialog with EXTRA_TEXT.
	 */
	private static final String ACTION_DIALOG = "com.obvario_ehr.action.DIALOG";
	private static final int NOTIFICATION_DEFAULT = 1;
	/**
	 * While true, inserted cards are ignored and a tab change needs confirmation.
	 */
	public static boolean stopMainPolling = false;
	/**
	 * Patient card data loads only while this is true.
	 */
	public static boolean isLogInSuccess = false;
	/**
	 * Tab compared against in edit mode, so reselecting the same tab asks nothing.
	 */
	private int previousTab;
	public static String cardID = "";
	/**
	 * Serial of the last inserted card, stored before the card type is checked.
	 */
	public static String lastCardSerial = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView so the preferred theme applies to the inflated layout.
		loadPreference();

		mainContext = this;

		if (savedInstanceState != null) {
			// The saved theme overrides the preference. For example, after the menu switches to
			// Dark, recreate() saves AppTheme_Dark and it is kept even though LightTheme is true.
			mThemeId = savedInstanceState.getInt("theme");
			setTheme(mThemeId);

			/** Stop main polling flag */
			stopMainPolling = savedInstanceState.getBoolean("stopMainPolling",
					false);
			// Defaults to true when the key is missing.
			editModeTabRefresh = savedInstanceState.getBoolean(
					"editModeTabRefresh", true);

			refreshCounter = savedInstanceState.getInt("refreshCounter", 0);
			previousTab = savedInstanceState.getInt("previousTab", 0);
		}

		// Counting restarts at zero on each creation, so the restored value does not carry over.
		refreshCounter = 0;
		setContentView(R.layout.main);
		// Stored statically for setSelectedTab, refreshRightFragment and pollingInterface.
		titleFrag = (TitlesFragment) getFragmentManager().findFragmentById(
				R.id.frag_title);

		// DocumentDirectory Initialization
		Directory.initializeDirectory();

		// Initialize action bar
		actionBar = getActionBar();
		// Tab index equals category index, which setSelectedTab and populateTitles rely on.
		for (int i = 0; i < Directory.getCategoryCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(Directory.getCategory(i).getName())
					.setTabListener(this));
		}

		mActionBarView = getLayoutInflater().inflate(
				R.layout.action_bar_custom, null);
		actionBar.setCustomView(mActionBarView);

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_USE_LOGO);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowHomeEnabled(true);

		// Selecting the saved tab fires onTabSelected. In edit mode the restored
		// editModeTabRefresh, which is always true, swallows that call. It is not kept beyond the
		// restore, so a later tab change in edit mode asks first.
		if (savedInstanceState != null) {
			// Position written by onSaveInstanceState.
			int category = savedInstanceState.getInt("category");
			actionBar.selectTab(actionBar.getTabAt(category));
			editModeTabRefresh = false;
		}

		// ======================================================================
		// Purpose : Create and initialize CardReader objects.
		// ======================================================================

		// Also after the process was killed and the activity is restored: the static is gone then.
		if (savedInstanceState == null || mCardReader == null) {
			mCardReader = new CardReader(this, mThemeId);
			initializeCardReader();
		}

		/** PatientData Object and DoctorData Object */
		if (LoggedDoctor == null)
			LoggedDoctor = new DoctorData(this);

		// Kept across recreation, so a rotation does not lose the loaded patient.
		if (detPatientCard == null) {
			detPatientCard = new PatientData(this);
		}

		/** Reset the selected card */
		if (savedInstanceState == null) {
			// Fresh start only: clear any patient and ask for login; a restored activity skips
			// both.
			detPatientCard.unsetData();
			showLogInDialog();
		}

		// Must run after mCardReader exists, since the task registers its USB receivers.
		new UpdateUsbImageTask().execute();
	}

	/**
	 * Waits one second off the UI thread, then posts a green USB icon if a reader is connected,
	 * then registers the reader's USB receivers. The posted icon change needs menuItemUsb to be
	 * set by onCreateOptionsMenu before then.
	 */
	private class UpdateUsbImageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			/* Set the device icon to green */
			if (CardReader.isConnectedToReader) {
				((Activity) mainContext).runOnUiThread(new Runnable() {
					public void run() {
						menuItemUsb
								.setIcon(R.drawable.ic_menu_usb_holo_green);
					}
				});
			}

			mCardReader.registerUsbReceivers();
			return null;
		}
	}

	public Object onRetainNonConfigurationInstance() {
		/* Create a new ContentFragment and return it */
		ContentFragment rightFragment = new ContentFragment();
		return (rightFragment);
	}

	/**
	 * A value of -1 reverts the tab bar to currentTab without repopulating. For example, with
	 * currentTab 2, the bar shows tab 2 again and the titles stay. Any other value fills the
	 * titles for that category and selects its first row.
	 */
	public static void setSelectedTab(int tabPosition) {
		// It will prevent onTabSelected method to affect on changing tabs
		if (tabPosition == -1) {
			stopTabSelection = true;
			actionBar.setSelectedNavigationItem(currentTab);
			stopTabSelection = false;
		} else {
			titleFrag.populateTitles(tabPosition);
			titleFrag.selectPosition(0);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		refreshCounter++;
		if (!stopTabSelection) {
			if (stopMainPolling) {
				if (editModeTabRefresh) {
					editModeTabRefresh = false;
				} else if (tab.getPosition() != previousTab) {
					// The dialog gets the target position; currentTab still holds the tab being
					// edited.
					showAskDialog(getString(R.string.label_confirmation_changes_will_be_lost), tab.getPosition());
				}
			} else {
				// Titles are shown again before they are repopulated for the new category.
				if (!isTitlesVisible)
					toggleVisibleTitles();

				currentTab = tab.getPosition();
				previousTab = currentTab;
				setSelectedTab(tab.getPosition());
			}
		}
	}

	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
	}

	public static MenuItem menuItemUsb;

	/*-
	 * ======================================================
	 * Purpose     : Callback method for menu creation.
	 * Input Param : @menu - Menu to inflate the items into.
	 *             : @Return - true/false.
	 * ======================================================
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		// Kept static so background code can change its icon and action view through
		// runOnUiThread.
		menuItemUsb = menu.findItem(R.id.showUsbSetting);
		menuItemUsb.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Clears any busy spinner after a second. Returning false lets
				// onOptionsItemSelected still handle the click.
				usbProgressHandler.postDelayed(new Runnable() {
					public void run() {
						menuItemUsb.setActionView(null);
					}
				}, 1000);
				return false;
			}
		});
		return true;
	}

	/*-
	 * ======================================================
	 * Purpose     : Callback method for menu item selection.
	 * Input Param : @item - Menu item selected.
	 * Output      : Recreates the activity for the theme toggle to take effect.
	 *             : Starts the device setup or doctor setup activity.
	 *             : Selects the tab fragment to show.
	 * Return      : true - if the menu item has been handled,
	 *             : false - otherwise.
	 * ======================================================
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home goes to the first category tab.
			actionBar.setSelectedNavigationItem(0);
			return super.onOptionsItemSelected(item);
		case R.id.showUsbSetting:
			/* Start the device setup activity */
			if (CardReader.DeviceHasPermission == -1) {
				initializeCardReader();
			}

			Intent intentUSB = new Intent(this, DeviceSetupActivity.class);
			intentUSB.putExtra("theme", mThemeId);
			intentUSB.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentUSB);
			break;
		case R.id.toggleTitles:
			toggleVisibleTitles();
			break;
		case R.id.showSetupDoctor:
			Intent intentAdmin = new Intent(this, DoctorSetupActivity.class);
			intentAdmin.putExtra("theme", mThemeId);
			intentAdmin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentAdmin);
			break;
		case R.id.toggleTheme:
			// Only mThemeId changes, not the LightTheme preference. recreate() carries it through
			// onSaveInstanceState, but a fresh start uses the preference again.
			if (mThemeId == R.style.AppTheme_Dark) {
				mThemeId = R.style.AppTheme_Light;
				item.setTitle("Dark Theme");
			} else {
				mThemeId = R.style.AppTheme_Dark;
				item.setTitle("Light Theme");
			}
			recreate();
			break;
		case R.id.showAboutDialog:
			showAboutDialog("Example e-Health Record Management Demo");
			break;
		case R.id.exitApp:
			// Log out and show the login dialog again
			LoggedDoctor = new DoctorData(MainActivity.this);
			detPatientCard.unsetData();

			showLogInDialog();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// ==========================================================
	// Purpose : To load preferences, settings from shared preferences.
	// Param : void.
	// Return : void.
	private final void loadPreference() {
		// Every key defaults to true, so light theme, auto-detect and card login are on unless
		// stored otherwise.
		SharedPreferences prefs = getSharedPreferences("AppSettings",
				Context.MODE_PRIVATE);
		isReaderAutoDetect = prefs.getBoolean("AutoDetectReader", true);
		isThemeLight = prefs.getBoolean("LightTheme", true);
		isCardLogin = prefs.getBoolean("CardLogin", true);

		if (isThemeLight) {
			mThemeId = R.style.AppTheme_Light;
		} else {
			mThemeId = R.style.AppTheme_Dark;
		}

		setTheme(mThemeId);
	}

	// ==========================================================
	// Purpose : To show/hide the titles fragment.
	// Param : void.
	// Return : void.
	// ==========================================================
	public void toggleVisibleTitles() {
		final FragmentManager fm = getFragmentManager();
		final TitlesFragment f = (TitlesFragment) fm
				.findFragmentById(R.id.frag_title);
		final View titlesView = f.getView();

		final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Hidden fragment or a running animation means show; only a visible, idle pane is hidden.
		final boolean shouldShow = f.isHidden() || mCurrentTitlesAnimator != null;

		if (mCurrentTitlesAnimator != null) {
			mCurrentTitlesAnimator.cancel();
		}
		ObjectAnimator objectAnimator = ObjectAnimator
				.ofPropertyValuesHolder(titlesView,
						PropertyValuesHolder
								.ofInt(isPortrait ? "bottom" : "right",
										shouldShow ? getResources()
												.getDimensionPixelSize(
														R.dimen.titles_size) : 0),
						PropertyValuesHolder.ofFloat("alpha",
								shouldShow ? 1.0f : 0.0f));

		// getAnimatedValue() returns the first holder's value, so the int size holder must stay
		// first for the Integer cast below.
		final ViewGroup.LayoutParams lp = titlesView.getLayoutParams();
		objectAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						if (isPortrait) {
							lp.height = (Integer) valueAnimator
									.getAnimatedValue();
						} else {
							lp.width = (Integer) valueAnimator
									.getAnimatedValue();
						}
						titlesView.setLayoutParams(lp);
					}
				});

		if (shouldShow) {
			// Shown before the animation so the pane is visible while it grows.
			fm.beginTransaction().show(f).commit();
			objectAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					mCurrentTitlesAnimator = null;
				}
			});
			isTitlesVisible = true;
		} else {
			objectAnimator.addListener(new AnimatorListenerAdapter() {
				boolean canceled;

				@Override
				public void onAnimationCancel(Animator animation) {
					canceled = true;
					super.onAnimationCancel(animation);
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					/* Hide the titles only if the animation wasn't canceled */
					if (!canceled) {
						mCurrentTitlesAnimator = null;
						// Hidden only after the shrink finishes, so the animation stays visible.
						fm.beginTransaction().hide(f).commit();
					}
				}
			});
			isTitlesVisible = false;
		}
		objectAnimator.start();
		mCurrentTitlesAnimator = objectAnimator;
		
		// Rebuilds the menu so onPrepareOptionsMenu retitles the theme item.
		invalidateOptionsMenu();

		/* Set the proper device icon */
		if (CardReader.DeviceHasPermission == 1) {
			menuItemUsb.setIcon(R.drawable.ic_menu_usb_holo_green);
		} else if (CardReader.DeviceHasPermission == -1) {
			menuItemUsb.setIcon(R.drawable.ic_menu_usb_holo_red);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_DIALOG.equals(action)) {
			showAboutDialog(intent
					.getStringExtra(android.content.Intent.EXTRA_TEXT));
		}
	}

	void showAboutDialog(String intentExtra) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AboutDialogFragment.newInstance(intentExtra).show(ft, "dialog");
	}

	/**
	 * Cannot be cancelled, so the user must answer the tab change. A second dialog is not shown
	 * while one with the "askDialog" tag exists.
	 */
	private void showAskDialog(String askMessage, int selectedTab) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DialogFragment newFragment = AskDialogFragment.newInstance(
				AskDialogFragment.FROM_TAB, null, askMessage, selectedTab);

		newFragment.setCancelable(false);
		if (getFragmentManager().findFragmentByTag("askDialog") == null) {
			/* Instantiate this new Dialog only once */
			newFragment.show(ft, "askDialog");
		}
	}

	void showExitDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		ExitDialogFragment
				.newInstance(null, getString(R.string.label_confirmation_exit))
				.show(ft, "exit dialog");
	}

	/**
	 * With contentView, builds a custom layout whose button and body open the About dialog, plus
	 * the launcher icon scaled to the system large-icon size. Without it, shows a standard title
	 * and text with the number 7. The fixed id replaces any earlier notification.
	 */
	void showNotification(boolean contentView) {
		Resources res = getResources();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_notify_example)
				.setAutoCancel(true)
				.setTicker(
						getString(R.string.notification_label_notification))
				.setContentIntent(
						getDialogPendingIntent(getString(R.string.label_tapped_the_notification_entry)));

		if (contentView) {
			// Set up content view
			RemoteViews contentViews = new RemoteViews(getPackageName(),
					R.layout.notification);
			contentViews.setTextViewText(R.id.notification_title,
					getString(R.string.app_name));
			contentViews.setOnClickPendingIntent(
					R.id.notification_button,
					getDialogPendingIntent(getString(R.string.label_tapped_dialog_button_in_the_notification)));
			builder.setContent(contentViews);

			Bitmap temp = BitmapFactory.decodeResource(res,
					R.drawable.ic_launcher);
			Bitmap largeIcon = Bitmap.createScaledBitmap(temp, res
					.getDimensionPixelSize(android.R.dimen.notification_large_icon_width), res
					.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false);
			temp.recycle();

			builder.setLargeIcon(largeIcon);
		} else {
			builder.setNumber(7)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(
							getString(R.string.notification_label_notification));
		}
		notificationManager.notify(NOTIFICATION_DEFAULT,
				builder.getNotification());
	}

	PendingIntent getDialogPendingIntent(String intentExtra) {
		// The text's hash is the request code. PendingIntents that differ only in extras would
		// otherwise share one, so both messages stay distinct.
		return PendingIntent.getActivity(this, intentExtra.hashCode(),
				new Intent(ACTION_DIALOG).putExtra(
						android.content.Intent.EXTRA_TEXT, intentExtra)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Finds the theme item by position, so it must stay the fourth entry of main_menu.
		if (mThemeId == R.style.AppTheme_Dark)
			menu.getItem(3).setTitle("Light Theme");
		else
			menu.getItem(3).setTitle("Dark Theme");
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ActionBar bar = getActionBar();

		// Saves the keys onCreate reads back; the tab bar must have a selection here.
		int category = bar.getSelectedTab().getPosition();
		outState.putInt("category", category);

		outState.putInt("theme", mThemeId);

		/** Stop main polling flag */
		outState.putBoolean("stopMainPolling", stopMainPolling);
		outState.putBoolean("editModeTabRefresh", true);
		outState.putInt("refreshCounter", refreshCounter);
		outState.putInt("previousTab", previousTab);
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back asks through the exit dialog instead of finishing at once.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "Main onDestroy");
		super.onDestroy();
	}

	/** Handles card state changes reported by the card reader */
	public static void pollingInterface(int prevState, int currState) {
		final int newState = currState;
		PatientData testData = null;

		try {
			/* 2: card present */
			if (newState == 2) {
				Log.d(TAG, "Card is Present");
				// No busy icon and no probe in edit mode or on these categories.
				if (stopMainPolling == true || categoryIndex.contentEquals("Frag41") 
						|| categoryIndex.contentEquals("Frag11")
						|| categoryIndex.contentEquals("Frag21")) {
					return;
				}

				setUsbIconBusy();

				testData = new PatientData(mainContext);
				testData.resetReaderState();

				/* Get the card serial from connected card */
				final String cardSerial = testData.getCardSerialNumber();
				lastCardSerial = cardSerial;
					
				/* Compare card serial and verify if it is a licensed card */
				if (testData.isPatientCard(cardSerial) == true) {
					if (detPatientCard.mCardInfo.cardSerialNo
							.contentEquals(cardSerial) == false) {
					}

					/* Patient data is only loaded after a successful log in */
					if (isLogInSuccess == false) {
						// Before login a patient card only clears the busy icon; the finally block
						// still closes the probe.
						setUsbIconNormal();
						return;
					}

					// Old data is cleared and the reader reset before the new serial is set, and
					// the four database loads use that serial.
					detPatientCard.unsetData();
					detPatientCard.resetReaderState();
					detPatientCard.mCardInfo.cardSerialNo = cardSerial;
					detPatientCard.updatePatientInfoFromDatabase();
					detPatientCard.updateEmergencyContactFromDatabase();
					detPatientCard.updateMedicalHistoryFromDatabase();
					detPatientCard.updatePresentMedicalFromDatabase();
					Log.d(TAG, detPatientCard.mCardInfo.cardIdNo);

					((Activity) mainContext).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									mainContext,
									mainContext
											.getString(R.string.label_patient_information_loaded),
									Toast.LENGTH_SHORT).show();

							cardType = 0;
						}
					});

				} else if (testData.isDoctorCard(cardSerial) == true) {
					((Activity) mainContext).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									mainContext,
									mainContext
											.getString(R.string.label_registered_doctor_card_detected),
									Toast.LENGTH_SHORT).show();
							detPatientCard.unsetData();
							cardType = 1;
						}
					});

				} else if (testData.isAcos3() == true) {
					((Activity) mainContext).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									mainContext,
									mainContext
											.getString(R.string.label_card_detected),
									Toast.LENGTH_SHORT).show();
							detPatientCard.unsetData();
							cardType = 2;
						}
					});

				} else {
					((Activity) mainContext).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									mainContext,
									mainContext
											.getString(R.string.label_error_invalid_card),
											Toast.LENGTH_SHORT).show();
							detPatientCard.unsetData();
							cardType = 3;
						}
					});
				}

				setUsbIconNormal();

				// Posted after the cardType updates above, so the refresh runs on the UI thread
				// and sees the new card type.
				((Activity) mainContext).runOnUiThread(new Runnable() {
					public void run() {
						refreshRightFragment(titleFrag.mCurPosition, true);
					}
				});
			}

			/* 1: card absent */
			if (newState == 1) {
				Log.d(TAG, "Card is Absent");
				// Forgets the removed card's serial.
				detPatientCard.mCardInfo.cardSerialNo = "";
			}

		} catch (final Exception ex) {
			((Activity) mainContext).runOnUiThread(new Runnable() {
				public void run() {
					String errMessage = "";
					// Failures show a mapped message, clear the patient, set cardType 5 and
					// refresh.
					errMessage = EhrTools.getErrorMessage(ex.getMessage());

					Toast.makeText(mainContext, errMessage, Toast.LENGTH_SHORT)
							.show();

					detPatientCard.unsetData();
					cardType = 5;

					refreshRightFragment(titleFrag.mCurPosition, true);
				}
			});

			setUsbIconNormal();
		} finally {
			// The probe is released on every path: a return, a read error or the end.
			if (testData != null)
				testData.close();
		}
	}

	/**
	 * Shows only one dialog under this tag at a time; the icon turns red when the reader has no
	 * permission.
	 */
	public static void showUsbAlertDialog(String title, String message) {
		FragmentTransaction ft = ((Activity) mainContext)
				.getFragmentManager().beginTransaction();
		DialogFragment newFragment = AllertDialogFragment.newInstance(title,
				message);

		if (((Activity) mainContext).getFragmentManager().findFragmentByTag(
				"showUsbAlertDialog") == null) {
			/* Instantiate this new Dialog only once */
			newFragment.show(ft, "showUsbAlertDialog");
			if (CardReader.DeviceHasPermission == -1) {
				menuItemUsb.setIcon(R.drawable.ic_menu_usb_holo_red);
			}
		}
	}

	private static void showAlertDialog(String title, String message) {
		FragmentTransaction ft = ((Activity) mainContext)
				.getFragmentManager().beginTransaction();
		AllertDialogFragment.newInstance(title, message).show(ft, "dialog");
	}

	private void showLogInDialog() {
		// Only with card login enabled. When exactly one doctor is registered, the EHR folder is
		// deleted before the dialog. If the lookup throws, the count stays -1 and nothing is
		// deleted.
		if (isCardLogin) {
			int doctroNum = -1;
			try {
				doctroNum = LoggedDoctor.getRegisteredDoctorNo();
			} catch (Exception e) {

			}

			if (doctroNum == 1) {
				EhrTools.deleteEhrFolder();
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			LoginDialogFragment.newInstance("Example e-Health Record Management Demo")
					.show(ft, "dialog");
		}
	}

	private void initializeCardReader() {
		Log.d(TAG, "isReaderAutoDetect" + isReaderAutoDetect);
		mCardReader.detectUsbDevice(isReaderAutoDetect);
	}

	/**
	 * Created with the activity on the UI thread, so its delayed runnables run there.
	 */
	private final Handler usbProgressHandler = new Handler();

	/**
	 * Both icon helpers post to the UI thread, so the reader's callbacks may call them from any
	 * thread.
	 */
	public static void setUsbIconBusy() {
		((Activity) mainContext).runOnUiThread(new Runnable() {
			public void run() {
				menuItemUsb.setActionView(R.layout.indeterminate_progress_action);
			}
		});
	}

	public static void setUsbIconNormal() {
		((Activity) mainContext).runOnUiThread(new Runnable() {
			public void run() {
				menuItemUsb.setActionView(null);
			}
		});
	}

	/**
	 * Position -1 reloads the current title with editModeCategoryRefresh raised for the duration
	 * and checks its row again. Any other position just loads that entry.
	 */
	public static void refreshRightFragment(int mCurPosition, boolean isSilent) {
		if (mCurPosition == -1) {
			titleFrag.editModeCategoryRefresh = true;

			titleFrag.setRightLayoutFragment(titleFrag.mCurPosition, isSilent);
			titleFrag.panelListView
					.setItemChecked(titleFrag.mCurPosition, true);

			titleFrag.editModeCategoryRefresh = false;
		} else {
			titleFrag.setRightLayoutFragment(mCurPosition, isSilent);
		}
	}
}
