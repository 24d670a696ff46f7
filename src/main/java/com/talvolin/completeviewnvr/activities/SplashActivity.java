package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.widget.LinearLayout;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.AppUpdater;
import com.talvolin.completeviewnvr.utils.BaseAddDemoServerAsyncTask;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CertificateManager;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.Settings;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.List;
import java.util.Map;

/**
 * Displayed on application startup, SplashActivity performs application initialization/setup as well as connection
 * handling through its worker threads and connectToServerHandler.  Displays the application's icon during initialization,
 * utilizing a background color set in the strings.xml file (splash_screen_background_color value).
 */
public class SplashActivity extends Activity
{
	// Receives a message each time a server connection thread finishes.
	final Handler connectToServerHandler = new Handler(this);
	
	/**
	 * A static nested class carries no implicit reference to the activity. The owner is handed in
	 * through WeakHandler and passed back to handleMessage.
	 */
	private static class Handler extends WeakHandler<SplashActivity> {
		public Handler(SplashActivity owner) {
			super(owner);
		}
		
		@Override
		public void handleMessage(SplashActivity owner, Message msg) {
			owner.doWorkFromHandler(msg);
		}
	}
	
	private TouchViewMobile application;
	private boolean demoServerAddFailed;
	private boolean isPaused = false;
	/**
	 * numServersConnecting counts the connection threads to be started. numServersConnected is
	 * raised once per message received; the move to the next screen happens when the two are
	 * equal.
	 */
	private int numServersConnected = 0;
	private int numServersConnecting = 0;
	/**
	 * running becomes false once all connections finish. finishedCalling records that the next
	 * screen was already started, so onResume does not start it a second time.
	 */
	private boolean running = true;
	private boolean finishedCalling = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		
		// If the task already exists and we were started again from the launcher, just finish.
		if(!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		
		// Reference to the context itself.
		application = (TouchViewMobile)getApplication();
		
		// Set application properties.
		TouchViewMobile.appName = getResources().getString(R.string.app_name);
		TouchViewMobile.appVersion = application.getAppVersion();
		
		//setup the certificate manager to be able to load certs from the apk directory
		CertificateManager.getInstance().setStorePath(getFilesDir());
		
		// Set the background color based on the strings.
		String splashScreenBackgroundColor = getResources().getString(R.string.splash_screen_background_color);
		LinearLayout rootLayout = (LinearLayout)findViewById(R.id.splashRoot);
		// Color.parseColor throws IllegalArgumentException if the configured color string cannot
		// be parsed.
		rootLayout.setBackgroundColor(Color.parseColor(splashScreenBackgroundColor));
		
		// Warn the user if no network is available.
		if (!isNetworkAvailable())
		{
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					SplashActivity.this.finish();
					return;
				}
				
			});
			
			alert.setIcon(R.drawable.ic_menu_about);
			alert.setTitle("Error");
			alert.setMessage("No network available.");
			alert.show();
		}
		
		// Instantiate app settings.
		application.settings = new Settings(getApplicationContext());
		
		InitializeThread worker = new InitializeThread();
		worker.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		
		//avoid the timing issue of the worker thread finishing before resume is called
		if(!running && !finishedCalling) {
			// Covers the case where every connection finished while the activity was paused, so
			// the launch was deferred from doWorkFromHandler to here.
			startViewCamerasActivity();
			finish();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}
	
	/**
	 * Called on the first run after install.
	 */
	private void handleFirstRunAfterInstall() {
		addDemoServer();
	}
	
	/**
	 * Checks if a demo server is supposed to be shown/added and if so, it adds one.
	 */
	private void addDemoServer() {
		CVServer demoServer = application.createDemoServer();
		if(demoServer == null) return;
		// get a connection to the server to make sure it's good
		BaseAddDemoServerAsyncTask addDemoServerAsyncTask = new BaseAddDemoServerAsyncTask(application, demoServer);
		try {
			// get() blocks the calling thread until the task completes. This method is reached
			// from InitializeThread, not the UI thread. Any exception, including interruption,
			// counts as a failed add.
			CVServer result = addDemoServerAsyncTask.execute().get();
			demoServerAddFailed = (result == null || !result.isValid());
		} catch (final Exception e) {
			demoServerAddFailed = true;
		}
	}

	/**
	 * Launch the view cameras activity.
	 */
	private void startViewCamerasActivity() {
		Intent intent = new Intent(SplashActivity.this, ViewCamerasActivity.class);
		// Passes the outcome of the first-run demo server add to the next screen.
		intent.putExtra("demoServerAddFailed", demoServerAddFailed);
		startActivity(intent);
	}
	
	private void startServerConnectionThreads() {
		CustomLayoutDataSource datasource = CustomLayoutDataSource.getInstance();
		long currentLayoutId = application.settings.getCurrentLayoutId();
		
		final List<Long> distinctServers = datasource.getDistinctServersInLayout(currentLayoutId);
		final Map<Long, List<Long>> distinctProxyServers = datasource.getDistinctProxyServersInLayout(currentLayoutId);
		
		// The counter holds one for every thread, because each thread sends exactly one completion
		// message. It is set before the first thread starts, so an early message can't match it.
		numServersConnecting = distinctServers.size() + distinctProxyServers.size();
		
		for(Long serverId : distinctServers) {
			(new ConnectToServerThread(serverId, CVServerType.Server)).start();
		}
		
		for(Map.Entry<Long, List<Long>> proxyServerEntry : distinctProxyServers.entrySet()) {
			long proxyServerId = proxyServerEntry.getKey();
			List<Long> proxiedServers = proxyServerEntry.getValue();
			
			(new ConnectToServerThread(proxyServerId, proxiedServers, CVServerType.Proxy)).start();
		}
	}
	
	public void doWorkFromHandler(Message msg) {
		// Completion messages are ignored while the application is not valid, so no transition
		// happens in that state.
		if(!application.isValid()) {
			return;
		}
		
		++numServersConnected;
		// Once every server has finished connecting, move on to the view cameras activity.
		if(numServersConnected == numServersConnecting) {
			// While paused, the launch is deferred. Setting running to false lets onResume perform
			// it.
			if(!isPaused) {
				startViewCamerasActivity();
				finish();
				finishedCalling = true;
			}
			running = false;
		}
	}
	
	private class InitializeThread extends Thread {
		
		public InitializeThread() {
			
		}
		
		@Override
		public void run() {
		
			// check for an update and perform it if necessary
			final AppUpdater updater = new AppUpdater(application);
			updater.performUpdate();
			
			// set the last run app version so we can compare it during updates later
			application.settings.setLastRunAppVersion(updater.getCurrentVersion());
			
			// Get the database driver.
			if(TouchViewMobile.db == null || !TouchViewMobile.db.isOpen())
			{
				DBManager dbManager = DBManager.getInstance(application.getApplicationContext());
				TouchViewMobile.db = dbManager.getWritableDatabase();
			}
			
			// Create the Video players list.
			application.cameraSecurityViews = new BaseSecurityMediaView[16];
			
			// Get the server and layout data.
			ServerDataSource serverDataSource = ServerDataSource.getInstance();
			CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();
			application.servers = serverDataSource.getAllServers();
			application.proxyServers = serverDataSource.getAllProxyServers();
			
			boolean firstRunFlag = application.settings.getFirstRunFlag();
			// Only treat this as a first run if the flag isn't set and all settings are still defaults.
			boolean settingsAreDefaults = application.settings.allSettingsAreDefaults();
			// Both conditions are required, so an install with changed settings but no flag is not
			// treated as a first run.
			boolean firstRun = !firstRunFlag && settingsAreDefaults;
			if(firstRun) {
				handleFirstRunAfterInstall();
				// The flag is set after the demo server attempt whether or not it succeeded, so
				// the attempt is not repeated on later launches.
				application.settings.setFirstRunFlag();
			}
			
			// Get the current layout ID from the settings.
			long currentLayoutId = application.settings.getCurrentLayoutId();
			
			// Check if we have a layout in the application now.
			CustomLayout layout;
			if(layoutDataSource.getNumberOfLayouts() == 0)
			{
				// There are no layouts in the database, so create a default layout.
				String defaultLayoutName = getString(R.string.default_layout_name);
				layout = new CustomLayout(defaultLayoutName, 2, 2);
				layout.setIndex(0);
				// The layout returned by addLayout supplies the ID that is then saved as the
				// current layout.
				layout = layoutDataSource.addLayout(layout);
				application.settings.setCurrentLayoutId(layout.getLayoutId());
			}
			else
			{
				layout = layoutDataSource.getLayoutByLayoutId(currentLayoutId, true);
			}
			
			// Set the current layout to the one with the found ID we just got from the database, then connect to the servers.
			application.currentLayout = layout;
			
			// reload the X509 trusted CA file
			CVServer.trustedCertificateStore = CertificateManager.getInstance().loadTrustedCertificateStore();
			
			//if we've got a network, start connecting to the servers
			if(isNetworkAvailable()) {
				startServerConnectionThreads();
			}
			
			//if we haven't started any server connections, start the view cameras activity and exit because doWorkFromHandler won't be called
			if(numServersConnecting == 0)
			{
				// With no network or no servers in the layout, no handler message ever arrives, so
				// the launch has to happen here.
				startViewCamerasActivity();
				finish();
			}
		}
	}
	
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
	}
	
	private class ConnectToServerThread extends Thread {
		
		private final long serverId;
		private final CVServerType type;
		private final List<Long> childServerIds;
		
		public ConnectToServerThread(long serverId, CVServerType type) {
			this(serverId, null, type);
		}
		
		public ConnectToServerThread(long serverId, List<Long> childServerIds, CVServerType type) {
			this.serverId = serverId;
			this.type = type;
			this.childServerIds = childServerIds;
		}
		
		@Override
		public void run() {
			if(type == CVServerType.Server) {
				application.servers.get(serverId).connect();
				
				// The message is sent whether or not the connection succeeded, so a failed server
				// still counts toward completion.
				connectToServerHandler.sendEmptyMessage(0);
			} else if(type == CVServerType.Proxy) {
				CVProxyServer proxyServer = application.proxyServers.get(serverId);
				proxyServer.connect();
				
				// Only connect to the child servers if the proxy connection succeeded.
				if(!proxyServer.getLastConnectionAttemptFailed() && childServerIds != null) {
					// A null childServerIds list skips the child connections even when the proxy
					// connected.
					proxyServer.connectToChildServers(childServerIds);
				}
				
				connectToServerHandler.sendEmptyMessage(0);
			}
		}
	}
}
