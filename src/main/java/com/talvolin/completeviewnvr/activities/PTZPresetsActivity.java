/*
 * Lists the presets of one PTZ camera, chosen by the server, child server and camera IDs in the
 * intent. The user can go to a preset, store a position, or rename a preset. On servers that pass
 * the version check, names from the camera's capabilities fill the list at once while
 * PresetGetTask fetches current names in the background. Other servers get numbered blank entries.
 * PresetSetTask stores a position or a name: a stored name starts a fresh PresetGetTask, while a
 * stored position shows a toast and closes the screen. Both tasks share loadingDialog, and
 * cancelling the dialog cancels the matching task.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.PTZCamera;
import com.talvolin.completeviewnvr.utils.PresetAdapter;
import com.talvolin.completeviewnvr.utils.PresetName;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.ArrayList;
import java.util.List;

public class PTZPresetsActivity extends ListActivity {

    private int cameraId;
    private long serverId;
    private long childServerId;
    private PTZCamera camera;
    private TouchViewMobile application;
    private PresetGetTask presetGetTask;
    private PresetSetTask presetSetTask;
    /**
     * Read by callers through isDigitalPtz(). It is copied from the camera's capabilities once the
     * camera is found.
     */
    private boolean isDigitalPtz = false;
    private ProgressDialog loadingDialog;
    private List<PresetName> presetNames;
    /**
     * Starts true and is replaced by the server-version check in onCreate. On passing servers it
     * then becomes false for digital PTZ cameras. Callers read it through isPresetEditable().
     */
    private boolean isPresetEditable = true;
    private PresetAdapter adapter;

    @Override
    public void onCreate( Bundle icicle )
    {
        super.onCreate( icicle );

        application = (TouchViewMobile)getApplication();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras all three IDs stay 0, and the lookup below then decides whether a
            // camera exists.
            serverId = bundle.getLong("serverId");
            childServerId = bundle.getLong("childServerId");
            cameraId = bundle.getInt("cameraId");
        }

        // Get server and camera then populate this adapter with the corresponding preset names.
        CVServer server = application.getServer(serverId, childServerId);

        // The camera map is keyed by the int camera ID. The cast below requires the entry to be a
        // PTZCamera.
        if (server != null && server.getCameras() != null && server.getCameras().containsKey(cameraId)) {
            isPresetEditable = server.meetsVersionRequirements("4.6.1.0");
            camera = (PTZCamera) server.getCameras().get(cameraId);
            isDigitalPtz = camera.getPtzCapabilities().isDigitalPtz();
            try {
                if (isPresetEditable) {
                    presetNames = new ArrayList<PresetName>();
                    // Preset IDs are 1-based positions: for names ["Door","Gate"] the list gets
                    // ("Door",1) and ("Gate",2).
                    String[] names = camera.getPtzCapabilities().getPresetNames();
                    for (int i = 0; i < names.length; i++) {
                        PresetName p = new PresetName(names[i], i + 1);
                        presetNames.add(p);
                    }


                    // The capability names are shown right away. When the task finishes, it
                    // replaces the adapter with one built over the fetched result.
                    presetGetTask = new PresetGetTask();
                    presetGetTask.execute();

                    // Set after the version check on purpose: a passing server still disallows
                    // editing for a digital PTZ camera.
                    isPresetEditable = !camera.getPtzCapabilities().isDigitalPtz();
                } else {
                    initializeEmptyPresetNames();
                }

                adapter = new PresetAdapter(this, presetNames);
                setListAdapter(adapter);

                ListView list = getListView();
                list.setTextFilterEnabled(true);

                list.setOnItemClickListener(new PresetSelectedListener());


            } catch (Exception ex) {
                // Any exception while reading capabilities falls back to blank numbered presets,
                // along with an error toast.
                ex.printStackTrace();
                handlePresetNamesError();
            }
        } else {
            // The screen stays open with no adapter, and camera stays null.
            Toast.makeText(this, "Invalid camera.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        application = (TouchViewMobile)getApplication();

        if (!application.isValid()) {
            // This should restart the application
            // Create intent. Start the SplashActivity
            Intent intent = new Intent(this, SplashActivity.class);
            // The application state is not usable, so the app restarts through the splash screen
            // and this screen ends.
            startActivity(intent);
            finish();
        }
    }

    public void setPreset(PresetName presetName) {
        // Stores the camera's current position under this preset. When the task completes, it
        // shows a toast and finishes the activity.
        presetSetTask = new PresetSetTask(PTZCamera.PTZPresetOperation.PTZPresetOperationSetPosition, presetName);
        presetSetTask.execute();
    }

    public void showEditPresetDialog(final PresetName preset) {
        final EditText input = new EditText(this);
        if (preset != null || preset.getPresetName().length() > 0) {
            input.setText(preset.getPresetName());
        }
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // Places the cursor after the existing name so typing appends to it.
        input.setSelection(preset.getPresetName().length());

        AlertDialog alert = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(input)
                .setTitle(getString(R.string.edit_preset) + " " + preset.getPresetId())
                .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The shared PresetName object is changed before the camera call and is
                        // not restored if the call fails. A successful call reloads all names from
                        // the camera.
                        preset.setPresetName(input.getText().toString());
                        presetSetTask = new PresetSetTask(PTZCamera.PTZPresetOperation.PTZPresetOperationSetName, preset);
                        presetSetTask.execute();
                    }
                })
                .create();

        alert.show();
    }

    public boolean isDigitalPtz() {
        return isDigitalPtz;
    }

    public boolean isPresetEditable() {
        return isPresetEditable;
    }

    private void handlePresetNamesError(){
        Toast.makeText(this, getString(R.string.load_preset_names_error), Toast.LENGTH_SHORT).show();
        initializeEmptyPresetNames();
        adapter = new PresetAdapter(this, presetNames);
        setListAdapter(adapter);
        ListView list = getListView();
        list.setTextFilterEnabled(true);
        list.setOnItemClickListener(new PresetSelectedListener());
    }

    private void initializeEmptyPresetNames() {
        // Requires camera to be set. With a count of zero or less, presetNames keeps its previous
        // value, which may be null. A count of 3 gives ("",1), ("",2) and ("",3).
        int numberPresets = camera.getPtzCapabilities().getNumberOfPresets();

        if (numberPresets <= 0) {
            return;
        }

        presetNames = new ArrayList<PresetName>(numberPresets);
        for (int i = 0; i < numberPresets; i++) {
            PresetName p = new PresetName("", i + 1);
            presetNames.add(p);
        }
    }

    private class PresetGetTask extends AsyncTask<Void, Void, ArrayList<PresetName>> {

        @Override
        protected void onPreExecute() {
            loadingDialog = new ProgressDialog(PTZPresetsActivity.this);
            loadingDialog.setMessage("");
            loadingDialog.setIndeterminate(true);

            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel( DialogInterface dialogInterface )
                {
                    // Refers to whichever PresetGetTask was stored last. cancel(true) may
                    // interrupt its worker thread.
                    presetGetTask.cancel( true );
                }
            });

            loadingDialog.setCancelable(true);
            loadingDialog.show();

        }

        @Override
        protected ArrayList<PresetName> doInBackground(Void... arg0) {
            // A null return is treated as a load failure in onPostExecute.
            return camera.getPresetNames();
        }

        @Override
        protected void onPostExecute(ArrayList<PresetName> result) {
            // A cancelled task leaves the dialog and list as they are.
            if (isCancelled()) {
                return;
            }

            loadingDialog.dismiss();

            if (result == null) {
                handlePresetNamesError();
            } else {
                // presetNames is replaced together with the adapter, so the click listener indexes
                // the same list the adapter shows.
                presetNames = result;
                adapter = new PresetAdapter(PTZPresetsActivity.this, result);
                setListAdapter(adapter);
                ListView list = getListView();
                list.setTextFilterEnabled(true);
                list.setOnItemClickListener(new PresetSelectedListener());
            }
        }
    }

    private class PresetSetTask extends AsyncTask<Void, Void, Boolean> {

        private final PresetName presetName;
        private final PTZCamera.PTZPresetOperation operation;

        public PresetSetTask(PTZCamera.PTZPresetOperation operation, PresetName presetName) {
            this.operation = operation;
            this.presetName = presetName;
        }

        @Override
        protected void onPreExecute() {
            String loadingMsg;
            if (operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetName) {
                loadingMsg = getString(R.string.setting_preset_name);
            } else {
                loadingMsg = getString(R.string.setting_preset);
            }

            loadingDialog = new ProgressDialog(PTZPresetsActivity.this);
            loadingDialog.setMessage(loadingMsg);
            loadingDialog.setIndeterminate(true);

            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    presetSetTask.cancel(true);
                }
            });

            loadingDialog.setCancelable(true);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // The operation chosen at construction picks the camera call. Any other operation
            // reports false without contacting the camera.
            if (operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetName) {
                return camera.setPresetName(presetName.getPresetId(), presetName.getPresetName());
            } else if (operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetPosition) {
                return camera.setPresetPosition(presetName.getPresetId());
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }

            loadingDialog.dismiss();
            if (operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetName) {
                // On success the names are reloaded from the camera rather than relying on the
                // local edit.
                if (result) {
                    presetGetTask = new PresetGetTask();
                    presetGetTask.execute();
                } else {
                    String errMsg = getString(R.string.set_preset_name_error);
                    Toast.makeText(PTZPresetsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                }
            } else if (operation == PTZCamera.PTZPresetOperation.PTZPresetOperationSetPosition) {
                String msg;
                if (result) {
                    // The success string is formatted with the preset's 1-based ID.
                    msg = getString(R.string.set_preset_success, presetName.getPresetId());
                } else {
                    msg = getString(R.string.set_preset_error);
                }
                Toast.makeText(PTZPresetsActivity.this, msg, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    public class PresetSelectedListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
            // A null or empty list shows an error instead of returning. Otherwise pos maps
            // directly into presetNames.
            if (presetNames == null || presetNames.size() <= 0) {
                String msg = getString(R.string.goto_preset_error);
                Toast.makeText(PTZPresetsActivity.this, msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // Reuses the launching intent as the result, so its serverId, childServerId and
            // cameraId extras go back together with goPreset.
            Intent data = getIntent();
            data.putExtra("goPreset", presetNames.get(pos).getPresetId());
            setResult(RESULT_OK, data);
            finish();
        }
    }



}
