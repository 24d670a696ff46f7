package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.talvolin.completeviewnvr.utils.BaseAddDemoServerAsyncTask;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.JSONHelper;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.io.File;
import java.io.IOException;

/**
 * Activity that handles all settings and preferences.
 */
public class SettingsActivity extends PreferenceActivity
{
	private Preference addDemoServerPreference;
	private Preference devOptionsPreference;
	private final int REQ_CODE_ADD_LAYOUT = 0;
	private final int REQ_CODE_ABOUT = 1;
	private final int REQ_CODE_IMPORT = 2;
	private TouchViewMobile application;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		application = (TouchViewMobile)getApplication();
		
		// Check if the application needs to be set up again.
		if(!application.isValid())
		{
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		// Must be set before addPreferencesFromResource so that the inflated preferences read and
		// write the "cv_cameras" file instead of the default shared preferences.
		getPreferenceManager().setSharedPreferencesName("cv_cameras");
		addPreferencesFromResource(R.xml.settings);
		
		PreferenceCategory serversCategory = (PreferenceCategory)findPreference(getResources().getString(R.string.key_servers));
		
		// The click listener is attached before the preference may be removed below, so it stays
		// wired if the preference is later shown again.
		addDemoServerPreference = findPreference(getString(R.string.key_add_demo_server));
		addDemoServerPreference.setOnPreferenceClickListener(preferenceClickListener);
		final CVServer demoServer = application.createDemoServer();
		if(demoServer != null) {
			// Enabled only while the demo server is not yet added, which keeps a second copy from
			// being added. onResume and the add task refresh this state.
			addDemoServerPreference.setEnabled(!application.demoServerIsAdded());
		} else {
			// Demo server isn't configured, so don't display the Add Demo Server button.
			serversCategory.removePreference(addDemoServerPreference);
			// Null marks the preference as removed; onResume checks this before touching it.
			addDemoServerPreference = null;
		}
		
		findPreference(getResources().getString(R.string.key_add_layout)).setOnPreferenceClickListener(preferenceClickListener);
		findPreference(getResources().getString(R.string.key_clear_layout)).setOnPreferenceClickListener(preferenceClickListener);
		findPreference(getResources().getString(R.string.key_import_configuration)).setOnPreferenceClickListener(preferenceClickListener);
		findPreference(getResources().getString(R.string.key_export_configuration)).setOnPreferenceClickListener(preferenceClickListener);
		findPreference(getResources().getString(R.string.key_about)).setOnPreferenceClickListener(preferenceClickListener);
		
		ListPreference ptzSpeedList = (ListPreference)findPreference("ptz_speed");
		ptzSpeedList.setEntries(new String[] { 
				getString(R.string.option_ptz_speed_slow),
				getString(R.string.option_ptz_speed_medium),
				getString(R.string.option_ptz_speed_fast),
				getString(R.string.option_ptz_speed_full) });
		// Entry values pair with the entries above by index: the first value belongs to the first
		// entry. The values are stored as strings, so readers must parse them.
		ptzSpeedList.setEntryValues(new String[]{ "10", "100", "500", "1000" });
		
		ListPreference qualityList = (ListPreference)findPreference("quality");
		qualityList.setEntries(new String[]{
				getString(R.string.option_camera_quality_low),
				getString(R.string.option_camera_quality_medium),
				getString(R.string.option_camera_quality_high)});
		qualityList.setEntryValues(new String[]{"10", "45", "75"});
		
		ListPreference frameRateList = (ListPreference)findPreference("frame_rate");
		frameRateList.setEntries(new String[]{
				getString(R.string.option_camera_frame_rate_slow),
				getString(R.string.option_camera_frame_rate_medium),
				getString(R.string.option_camera_frame_rate_fast),
				getString(R.string.option_camera_frame_rate_full)});
		frameRateList.setEntryValues(new String[]{"2", "5", "10", "15"});
		
		PreferenceCategory supportCategory = (PreferenceCategory)findPreference(getResources().getString(R.string.key_support));
		// The reference is kept even when the preference is removed below, so onActivityResult can
		// add it back without looking it up again.
		devOptionsPreference = findPreference(getResources().getString(R.string.key_dev_options));
		
		// If we shouldn't show developer options, remove preference after getting it from shared
		// preferences. This allows us to re-enable it easily.
		if(!application.settings.getShowDeveloperOptions()) {
			supportCategory.removePreference(devOptionsPreference);
		}
	}
	
	// Handles the on click events for each of the settings items.
	private final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener()
	{
		public boolean onPreferenceClick(Preference preference)
		{
			// Each branch matches the preference key against the resource keys registered in
			// onCreate. An unmatched key does nothing but still counts as handled.
			if(preference.getKey().equals(getResources().getString(R.string.key_add_layout)))
			{
				Intent intent = new Intent(SettingsActivity.this, AddCustomLayoutActivity.class);
				startActivityForResult(intent, REQ_CODE_ADD_LAYOUT);
			}
			else if(preference.getKey().equals(getResources().getString(R.string.key_clear_layout)))
			{
				showRemoveCameraConfirmDialog();
			}
			else if(preference.getKey().equals(getResources().getString(R.string.key_import_configuration)))
			{
				Intent intent = new Intent(SettingsActivity.this, ImportConfigurationActivity.class);
				startActivityForResult(intent, REQ_CODE_IMPORT);
			}
			else if(preference.getKey().equals(getResources().getString(R.string.key_export_configuration)))
			{
				String configFileExtension = getResources().getString(R.string.config_file_extension);
				String filename = TouchViewMobile.appName + " Config." + configFileExtension;
				showFilenameDialog(filename);
			}
			else if(preference.getKey().equals(getResources().getString(R.string.key_about)))
			{
				Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
				startActivityForResult(intent, REQ_CODE_ABOUT);
			}
			else if(preference.getKey().equals(getString(R.string.key_add_demo_server)))
			{
				// A fresh server object is built for each click. Null means no demo server is
				// configured, and then nothing happens.
				CVServer server = application.createDemoServer();
				if(server != null) {
					new AddDemoServerAsyncTask(application, server).execute();
				}
			}
				
			// Returning true reports the click as handled.
			return true;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
			case REQ_CODE_ADD_LAYOUT:
				// If resultCode is RESULT_OK, go back to the view cameras activity.
				if(resultCode == RESULT_OK) {
					finish();
				}
				break;
				
			case REQ_CODE_ABOUT:
				if(resultCode == RESULT_OK) {
					final PreferenceCategory supportCategory = (PreferenceCategory)findPreference(getResources().getString(R.string.key_support));
					// Both null checks guard against the support category or the developer
					// preference being absent from the inflated resource.
					if(devOptionsPreference != null && supportCategory != null) supportCategory.addPreference(devOptionsPreference);
					Toast.makeText(this, "Developer options enabled.", Toast.LENGTH_SHORT).show();
				}
				break;
			
			case REQ_CODE_IMPORT:
				// If resultCode is 1, then we've imported a new config, so go back to the view cameras activity.
				if(resultCode == 1) {
					finish();
				}
				break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// This repeats the validity check from onCreate, because an activity can be resumed
		// without onCreate running again.
		application = (TouchViewMobile)getApplication();
		
		// Check if the application needs to be set up again.
		if(!application.isValid())
		{
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		final PreferenceCategory supportCategory = (PreferenceCategory)findPreference(getResources().getString(R.string.key_support));
		if(devOptionsPreference != null && supportCategory != null) {
			// If we shouldn't show developer options, remove preference after getting it from shared preferences. This allows us to re-enable it easily.
			if(!application.settings.getShowDeveloperOptions()) {
				// Hides the developer options again if the setting was turned off while this
				// screen was in the background.
				supportCategory.removePreference(devOptionsPreference);
			}
		}
		
		if(addDemoServerPreference != null) {
			addDemoServerPreference.setEnabled(!application.demoServerIsAdded());
		}
	}
	
	// Async task that adds the demo server to the app.
	private class AddDemoServerAsyncTask extends BaseAddDemoServerAsyncTask
	{
		public AddDemoServerAsyncTask(TouchViewMobile application, CVServer demoServer)
		{
			super(application, demoServer);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// The dialog is stored in the base class field, so that the base class and
			// onPostExecute refer to the same instance.
			m_progressDialog = new ProgressDialog(SettingsActivity.this);
			m_progressDialog.setMessage(getString(R.string.connecting_to_server));
			m_progressDialog.setIndeterminate(true);
			m_progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(CVServer result)
		{
			super.onPostExecute(result);
			m_progressDialog.dismiss();
			
			// This task is only started from a click on this preference, so the preference is
			// still non-null here. The state is read back from the application rather than from
			// the result.
			addDemoServerPreference.setEnabled(!SettingsActivity.this.application.demoServerIsAdded());
			
			int toastMessageId = R.string.demo_server_failed;
			// A null result and a server that is not valid are both reported as failure.
			if(result != null && result.isValid()) {
				toastMessageId = R.string.demo_server_added;
			}
			Toast.makeText(SettingsActivity.this, toastMessageId, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes all cameras currently set in the layout.
	 */
	private void clearCurrentLayout() {
		// The loop is bounded by the layout's positions, so cameraSecurityViews must hold at least
		// that many slots (16 are allocated at startup).
		for(int i = 0; i < application.currentLayout.cameraPositions.length; ++i) {
			
			if(application.cameraSecurityViews[i] != null) {
				// The view is stopped before its reference is dropped, so playback does not
				// continue on a view that is no longer tracked.
				application.cameraSecurityViews[i].stop();
			}
			
			application.currentLayout.cameraPositions[i] = null;
			application.cameraSecurityViews[i] = null;
		}
		application.layoutDirty = true;
		
		// The cleared layout is persisted before the activity closes, so the empty layout survives
		// a restart.
		CustomLayoutDataSource.getInstance().saveLayout(application.currentLayout);
		
		finish();
	}
	
	/**
	 * Shows a dialog asking if the user is sure they want to remove all cameras from the current layout.
	 * If they say yes, then we go through and remove each camera and clear the current layout.
	 */
	private void showRemoveCameraConfirmDialog() {
		
		AlertDialog.Builder removeAllAlert = new AlertDialog.Builder(this);
		
		removeAllAlert
				.setMessage("Are you sure you want to remove all cameras from your current layout?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SettingsActivity.this.clearCurrentLayout();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = removeAllAlert.create();
		alert.setTitle("Remove All Cameras");
		alert.setIcon(R.drawable.ic_menu_cancel);
		alert.show();
	}
	
	/**
	 * Displays a dialog that allows the user to enter a password to be used for the exported configuration file.
	 * @param fileName The name of the file we're exporting.
	 */
	private void showConfigPasswordDialog(final String fileName) {
		final EditText input = new EditText(SettingsActivity.this);
		// Masks the typed password. An empty password is passed through unchanged.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(SettingsActivity.this)
				.setMessage(R.string.config_password)
				.setCancelable(true)
				.setView(input)
				.setTitle(R.string.export_config)
				.setIcon(R.drawable.ic_menu_cancel)
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String filePassword = input.getText().toString();
						// The export runs off the UI thread; its file name and password come from
						// the constructor, not from execute parameters.
						new ExportConfigAsyncTask(fileName, filePassword).execute();
					}
				})
				.create().show();
	}
	
	/**
	 * Displays a dialog that asks the user to enter a filename to export the configuration to.
	 * @param defaultFileName The file name the input is pre-filled with.
	 */
	private void showFilenameDialog(String defaultFileName) {
		final EditText input = new EditText(SettingsActivity.this);
		if(defaultFileName != null || defaultFileName.length() > 0) {
			input.setText(defaultFileName);
		}
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		new AlertDialog.Builder(SettingsActivity.this)
				.setMessage(R.string.export_filename)
				.setCancelable(true)
				.setView(input)
				.setTitle(R.string.export_config)
				.setIcon(R.drawable.ic_menu_cancel)
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Surrounding whitespace is trimmed before the name is validated and used.
						String fileName = input.getText().toString().trim();
						if(!isValidFileName(TouchViewMobile.getStorageDirectory(), fileName)) {
							// If this isn't a good filename, give an error toast and show this dialog again, with the text filled in.
							Toast.makeText(SettingsActivity.this, R.string.export_filename_invalid, Toast.LENGTH_LONG).show();
							// Each retry builds a new dialog, pre-filled with the rejected name so
							// the user can edit it.
							showFilenameDialog(fileName);
						} else if(new File(TouchViewMobile.getStorageDirectory() + fileName).exists()) {
							// File exists, so we should ask if we can overwrite.
							dialog.cancel();
							// The overwrite prompt comes before the password prompt. Declining the
							// overwrite returns to the filename dialog.
							showConfirmFileOverwriteDialog(fileName);
						} else {
							// Create a dialog to ask for a password for the config file.
							showConfigPasswordDialog(fileName);
						}
					}
				})
				.create().show();
	}
	
	/**
	 * Uses a dialog to ask the user if they want to overwrite an existing file.
	 * @param fileName The name of the file to overwrite.
	 */
	private void showConfirmFileOverwriteDialog(final String fileName) {
		new AlertDialog.Builder(SettingsActivity.this)
				.setMessage(R.string.file_overwrite_warning)
				.setTitle(R.string.export_config)
				.setIcon(R.drawable.ic_menu_cancel)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Reopens the filename dialog with the same name so the user can pick
						// another one.
						showFilenameDialog(fileName);
					}
				})
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// create a dialog to ask for a password for the config file
						showConfigPasswordDialog(fileName);
					}
				})
				.create().show();
	}
	
	/**
	 * Checks if the filename given can be used.
	 * @param directoryPath The directory of the file.
	 * @param fileName The name of the file.
	 * @return True if it can be used, false otherwise.
	 */
	private boolean isValidFileName(String directoryPath, String fileName) {
		File path = new File(directoryPath);
		// Creates the directory first, so that a missing directory does not make every name fail
		// the probe below.
		path.mkdirs();
		File newFile = new File(path, fileName);
		try {
			// Probes whether the name can be created by creating and then deleting an empty file.
			// If the file already exists, createNewFile returns false, nothing is deleted, and the
			// name still counts as valid. The overwrite prompt handles that case afterwards.
			if(newFile.createNewFile()) newFile.delete();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Async task that exports the current config.
	 */
	public class ExportConfigAsyncTask extends AsyncTask<String, Boolean, String> {
		private final String fileName;
		private final String password;
		private ProgressDialog progressDialog;
		
		public ExportConfigAsyncTask(String fileName, String password) {
			this.fileName = fileName;
			this.password = password;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Runs on a background thread. The unused params argument is ignored.
			return JSONHelper.exportSettings(application, fileName, password);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.exporting));
			progressDialog.setTitle("");
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before the toast is shown, on the UI thread.
			progressDialog.dismiss();
			int toastMessageId;
			if(result.length() == 0) {
				// Ask the media scanner to index the exported file.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(JSONHelper.getConfigurationFile(fileName))));
				toastMessageId = R.string.export_success;
			} else {
				toastMessageId = R.string.export_failure;
			}
			Toast.makeText(SettingsActivity.this, toastMessageId, Toast.LENGTH_SHORT).show();
		}
	}
}
