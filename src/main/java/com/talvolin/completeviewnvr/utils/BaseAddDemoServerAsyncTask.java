/*
 * Background task that connects a demo server and adds it to the database. It then registers the
 * server in the application's map and makes a 4-by-4 auto layout from it the current layout.
 */
package com.talvolin.completeviewnvr.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public class BaseAddDemoServerAsyncTask extends AsyncTask<Void, Void, CVServer> {
    protected TouchViewMobile m_application;
    protected ProgressDialog m_progressDialog;
    protected CVServer m_demoServer;

    public BaseAddDemoServerAsyncTask(TouchViewMobile application, CVServer demoServer) {
        super();

        m_application = application;
        m_demoServer = demoServer;
    }

    @Override
    protected CVServer doInBackground(Void... params) {
        ServerDataSource serverDS = ServerDataSource.getInstance();
        CustomLayoutDataSource layoutDS = CustomLayoutDataSource.getInstance();

        // Nothing is saved unless the connection succeeds. The server map and layout are updated
        // only when addServer returns a non-null server, keyed by its database id.
        if(m_demoServer.connect()) {
            m_demoServer = serverDS.addServer(m_demoServer, m_demoServer.getServerType());
            if(m_demoServer != null) {
                m_application.servers.put(m_demoServer.getServerId(), m_demoServer);
                CustomLayout customLayout = layoutDS.createAutoLayouts(m_demoServer, 4, 4);
                if(customLayout != null) {
                    m_application.settings.setCurrentLayoutId(customLayout.getLayoutId());
                }
            }
        }
        // This is the original unsaved server if the connection failed, or null if addServer
        // returned null.
        return m_demoServer;
    }

    @Override
    protected void onPostExecute(CVServer server) {
        super.onPostExecute(server);
    }
}
