/*
 * Edits one server's connection fields, tests them on a worker thread and saves the server only
 * after the test succeeds. Save checks the fields, then connect() builds a fresh server or proxy
 * object from them and starts the thread. The thread posts the object through the handler, and
 * doWorkFromHandler on the UI thread either reports the first failure or calls save(). save()
 * writes the database and the application's server maps, then closes the screen. Trusting a
 * certificate stores it and runs connect() again with the fields as they are at that moment.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CertificateManager;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.utils.X509CertificateHelper;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

/**
 * Adds a server, or with the extra "serverId" edits or deletes one. A server is saved only once
 * it connects; otherwise the screen says why, and an untrusted certificate may be trusted.
 */
public class EditServerActivity extends Activity {
    private TouchViewMobile application;
    /**
     * Null means a new server is being added: the add title is set and the delete button is
     * hidden.
     */
    private CVServer editedServer;

    private EditText hostField;
    private EditText portField;
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox secureCheckBox;
    private CheckBox proxyCheckBox;
    private ProgressDialog progressDialog;

    /**
     * The connect thread's result comes back to the UI thread through this handler, which calls
     * doWorkFromHandler.
     */
    private final Handler handler = new Handler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (TouchViewMobile) getApplication();
        if (!application.isValid()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.edit_server);
        hostField = (EditText) findViewById(R.id.editServerHost);
        portField = (EditText) findViewById(R.id.editServerPort);
        usernameField = (EditText) findViewById(R.id.editServerUsername);
        passwordField = (EditText) findViewById(R.id.editServerPassword);
        secureCheckBox = (CheckBox) findViewById(R.id.editServerSecure);
        proxyCheckBox = (CheckBox) findViewById(R.id.editServerProxy);
        Button deleteButton = (Button) findViewById(R.id.editServerDeleteButton);

        // -1 is what the id reads as when the intent carries no serverId.
        long serverId = getIntent().getLongExtra("serverId", -1);
        editedServer = application.getServer(serverId);
        if (editedServer != null) {
            setTitle(R.string.edit_server);
            hostField.setText(editedServer.getHostAddress());
            portField.setText(editedServer.getHostPort());
            usernameField.setText(editedServer.getUsername());
            passwordField.setText(editedServer.getPassword());
            secureCheckBox.setChecked(editedServer.getSecure());
            // The stored type is kept when a server is saved, so it can't be changed here.
            proxyCheckBox.setChecked(editedServer.getServerType() == CVServerType.Proxy);
            proxyCheckBox.setEnabled(false);
            // Only an edited server gets this listener, so the delete dialog can read editedServer
            // without a null check.
            deleteButton.setOnClickListener(deleteClickListener);
        } else {
            setTitle(R.string.add_server);
            deleteButton.setVisibility(View.GONE);
        }
        findViewById(R.id.editServerSaveButton).setOnClickListener(saveClickListener);
    }

    private CVServerType getServerType() {
        // The checkbox picks the class connect() builds and the type given to the duplicate check.
        // When editing, the checkbox is disabled and holds the stored type.
        return proxyCheckBox.isChecked() ? CVServerType.Proxy : CVServerType.Server;
    }

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String host = hostField.getText().toString().trim();
            String port = portField.getText().toString().trim();
            String username = usernameField.getText().toString();
            // Host and port are trimmed but the username is not. The port must be all digits:
            // "8080" passes, while "" or "80a" shows the toast.
            if (host.length() == 0 || !port.matches("[0-9]+")) {
                Toast.makeText(EditServerActivity.this, R.string.server_fields_required, Toast.LENGTH_SHORT).show();
                return;
            }
            // Refused when another server already has this address, port and user.
            boolean unchanged = editedServer != null && editedServer.getHostAddress().equalsIgnoreCase(host)
                    && editedServer.getHostPort().equals(port) && editedServer.getUsername().equalsIgnoreCase(username);
            // When editing without changing host, port or user, the stored server would match
            // itself, so the check is skipped. Host and user compare ignoring case: "Cam.local"
            // against "cam.local" counts as unchanged. The port must match exactly.
            if (!unchanged && application.containsServer(host, port, username, getServerType())) {
                Toast.makeText(EditServerActivity.this, R.string.server_already_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            connect();
        }
    };

    private void connect() {
        String host = hostField.getText().toString().trim();
        String port = portField.getText().toString().trim();
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        boolean secure = secureCheckBox.isChecked();
        // An edited server keeps its id so that saveServer writes over its row. A new one carries
        // -1, and save() keys the maps by the server addServer returns.
        long serverId = editedServer != null ? editedServer.getServerId() : -1;
        final CVServer server = getServerType() == CVServerType.Proxy
                ? new CVProxyServer(host, port, username, password, secure, serverId)
                : new CVServer(host, port, username, password, secure, serverId);

        // The dialog is shown before the thread starts, so there is a dialog for doWorkFromHandler
        // to dismiss when the message arrives.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.connecting_to_server), true);
        new Thread() {
            public void run() {
                // Child servers are contacted only when the proxy itself connected. The server is
                // posted back whatever the outcome, because doWorkFromHandler reads the outcome
                // from its error flags.
                if (server.connect() && server.getServerType() == CVServerType.Proxy) {
                    ((CVProxyServer) server).connectToChildServers();
                }
                Message msg = new Message();
                msg.obj = server;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Runs with the server the connect thread tried.
     */
    public void doWorkFromHandler(Message message) {
        progressDialog.dismiss();
        CVServer server = (CVServer) message.obj;

        // Only the first matching failure is shown. The certificate case comes first so the user
        // gets the trust dialog, and save() is reached only when every check passes.
        if (server.hasCertificateError()) {
            showCertificateDialog(server);
        } else if (server.hasAuthenticationError()) {
            showError(getString(R.string.authentication_error));
        } else if (!server.isValid()) {
            showError(getString(R.string.server_connection_failed));
        } else if (!server.meetsMinimumTouchViewRequirements()) {
            showError(getString(R.string.server_version_error));
        } else if (server.getServerType() == CVServerType.Proxy && ((CVProxyServer) server).hasLicenseError()) {
            showError(getString(R.string.proxy_license_error));
        } else {
            save(server);
        }
    }

    private void save(CVServer server) {
        ServerDataSource dataSource = ServerDataSource.getInstance();
        // An edited server is written over its stored row. A new one is added, and the returned
        // object replaces the local one before it goes into the maps.
        if (editedServer != null) {
            dataSource.saveServer(server);
        } else {
            server = dataSource.addServer(server, server.getServerType());
        }
        // The type picks the map, proxyServers or servers, both keyed by the server id.
        if (server.getServerType() == CVServerType.Proxy) {
            application.proxyServers.put(server.getServerId(), (CVProxyServer) server);
        } else {
            application.servers.put(server.getServerId(), server);
        }
        application.layoutDirty = true;
        finish();
    }

    /**
     * Shows the certificate's common name and what is wrong with it, and lets the user trust it.
     */
    private void showCertificateDialog(final CVServer server) {
        String message = getString(R.string.certificate_error,
                X509CertificateHelper.getSubjectCommonName(server.getFailedCertificate()),
                X509CertificateHelper.getCertificateValidityErrorString(getResources(), server.getCertificateValidity()));
        new AlertDialog.Builder(this)
            .setTitle(R.string.certificate_error_title)
            .setMessage(message)
            .setNegativeButton(R.string.menu_cancel, null)
            .setPositiveButton(R.string.trust_certificate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Stores the refused certificate under the server's alias in the shared
                        // trusted store. If this throws, nothing is saved and no new attempt is
                        // made.
                        CVServer.trustedCertificateStore.setCertificateEntry(server.getCertificateAlias(), server.getFailedCertificate());
                    } catch (Exception e) {
                        showError(getString(R.string.unknown_error));
                        return;
                    }
                    // The store is persisted before connect() tries again, reading the fields
                    // anew.
                    CertificateManager.getInstance().saveTrustedCertificateStore(CVServer.trustedCertificateStore);
                    connect();
                }
            })
            .show();
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
            .setTitle("Error")
            .setIcon(R.drawable.ic_menu_cancel)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            new AlertDialog.Builder(EditServerActivity.this)
                .setMessage(R.string.delete_server_confirm)
                .setNegativeButton(R.string.menu_cancel, null)
                .setPositiveButton(R.string.delete_server, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The id may belong to a plain server or to a proxy, so both maps drop it;
                        // removing a key a map lacks changes nothing.
                        long serverId = editedServer.getServerId();
                        ServerDataSource.getInstance().deleteServerByServerId(serverId);
                        CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();
                        // The deleted server's cells are removed from the stored layouts first.
                        // The current layout is then reloaded by its id, so the copy in memory no
                        // longer holds them.
                        layoutDataSource.removeAllCameraCellsWithServer(serverId);
                        application.servers.remove(serverId);
                        application.proxyServers.remove(serverId);
                        application.currentLayout = layoutDataSource.getLayoutByLayoutId(application.currentLayout.getLayoutId(), true);
                        application.layoutDirty = true;
                        finish();
                    }
                })
                .show();
        }
    };

    /**
     * Being static, this class keeps no hidden reference to the activity. handleMessage receives
     * the activity as a parameter and forwards each message to doWorkFromHandler.
     */
    private static class Handler extends WeakHandler<EditServerActivity> {
        public Handler(EditServerActivity a) {
            super(a);
        }

        @Override
        public void handleMessage(EditServerActivity activity, Message message) {
            activity.doWorkFromHandler(message);
        }
    }
}
