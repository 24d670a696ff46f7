/*
 * A file browser for picking a saved configuration to import. Each instance lists one directory,
 * sorted: the one named by the "path" extra, or the app's storage directory. A directory click
 * opens a nested instance for that folder. A file click asks for a password and runs
 * JSONHelper.importSettings in an AsyncTask. A successful import marks the application's config
 * dirty and returns result code 1. Each parent that gets 1 back from its child also sets 1 and
 * finishes, so the whole stack of browsers closes back to the caller.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talvolin.completeviewnvr.utils.JSONHelper;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.FileArrayAdapter;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.io.File;
import java.util.Arrays;

public class ImportConfigurationActivity extends ListActivity {

	private TouchViewMobile application;
	private File[] files;
	private File selectedFile;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		application = (TouchViewMobile)getApplication();
		// The application state is not usable, so control goes back through the splash screen and
		// this screen ends.
		if (!application.isValid()) {
			// This should restart the application
			// Create intent. Start the SplashActivity
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		Bundle extras = getIntent().getExtras();
		String directory = null;
		if (extras != null) {
			directory = extras.getString("path");
		}
		// A missing or empty "path" extra falls back to the app's storage directory, which is the
		// top level of the browser.
		if (directory == null || directory.equals("")) {
			directory = TouchViewMobile.getStorageDirectory();
		}

		File file = new File(directory);

		// listFiles returns null when the path is not a readable directory. Both null and an empty
		// folder close the screen with a notice.
		files = file.listFiles();
		if (files == null || files.length <= 0) {
			Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// File compares by path name, so entries appear in lexical order with folders mixed among
		// files. onListItemClick indexes this array by list position, so the adapter must show it
		// in this same order.
		Arrays.sort(files);
        setListAdapter(new FileArrayAdapter(this, files));
        
 	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 1 is always a nested browser. Its result 1 means an import finished below, so
		// this level finishes with 1 as well. Back or any other code leaves this level open.
		if (requestCode == 1) {
			if (resultCode == 1) {
				setResult(1);
				finish();
			}
		}
	}

	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		File file = files[position];
		
		if (file.isDirectory()) {
			// Create new intent for selected subdirectory
			Intent intent = new Intent(this, ImportConfigurationActivity.class);
			intent.putExtra("path", file.toString());
			startActivityForResult(intent, 1);
		}
		else {
			// Kept in a field because the password dialog's callback reads it later through
			// runImport.
			selectedFile = file;

			// Import settings
			showPasswordDialog();
		}
	}
	
	private void showPasswordDialog() {
		// Prompt user for password
		final EditText input = new EditText(this);
		// The class and variation flags are ORed so the typed password is masked.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage(R.string.config_password)
			.setCancelable(true)
			.setView(input)
			.setTitle(R.string.import_config)
			.setIcon(R.drawable.ic_menu_cancel)
			.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setPositiveButton(R.string.import_, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String password = input.getText().toString();
					runImport(password);
				}
			})
			.create();

		alert.show();
	}
	
	private void runImport(String password) {
        // The file path and password go in through the constructor. execute gets no arguments, and
        // doInBackground ignores params.
        new ImportConfigAsyncTask(selectedFile.toString(), password).execute();
	}
	
	public class ImportConfigAsyncTask extends AsyncTask<String, Boolean, String> {
		
        private final String fileName;
        private final String password;
        private ProgressDialog progressDialog;

        public ImportConfigAsyncTask(final String fileName, final String password) {
            this.fileName = fileName;
            this.password = password;
        }

		@Override
		protected String doInBackground(String... params) {
			// Import the settings from the file with the given password
			return JSONHelper.importSettings(application, fileName, password);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ImportConfigurationActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.importing));
			progressDialog.setTitle("");
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
				
		@Override
		protected void onPostExecute(String message) {			
			progressDialog.dismiss();
			
			String title;
			// importSettings signals success with an empty string. Any other text counts as
			// failure, and only the generic failure string is shown, not the returned text.
			if (message.length() == 0) {
				// Get a toast
				title = ImportConfigurationActivity.this.getResources().getString(
						R.string.import_success);
				Toast.makeText(ImportConfigurationActivity.this, title, Toast.LENGTH_SHORT).show();

				application.configDirty = true;

				// Result 1 is what the parent browser's onActivityResult looks for to close itself
				// in turn.
				setResult(1);
				finish();
			} else {
				// Get a toast
				title = ImportConfigurationActivity.this.getResources().getString(
						R.string.import_failure);
				Toast.makeText(ImportConfigurationActivity.this, title, Toast.LENGTH_SHORT).show();

			}
		}
	}
}
