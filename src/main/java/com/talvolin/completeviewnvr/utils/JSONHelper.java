/*
 * Saves the app's servers, proxy servers, custom layouts and camera settings to an encrypted file,
 * and restores them from one. Export builds a JSON object with JSONStringer, puts a SHA-1 hash of
 * the password in it, AES-encrypts the text with an IV derived from that hash, and writes it
 * Base64 encoded. Import reverses those steps and rejects the file when the stored hash differs
 * from the password's hash. It then replaces the configuration tables with the parsed data. Layout
 * cameras refer to servers by their position in the exported arrays, so export fills two static
 * maps before writeCustomLayout reads them.
 */
package com.talvolin.completeviewnvr.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Base64;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.updates.UpdateAction10;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class JSONHelper {
	
	/**
	 * Maps each server id to that server's position in the exported "servers" array. It is rebuilt
	 * on every export and read by writeCustomLayout.
	 */
	private static Map<Long, Integer> serverIdToIndex;
	/**
	 * Same mapping for the "proxyServers" array. A camera whose server id is a key here is written
	 * as a proxy camera.
	 */
	private static Map<Long, Integer> proxyIdToIndex;

	/**
	 * Gets the file that describes the configuration.
	 * @param path The name of the configuration file inside the storage directory.
	 * @return The configuration file in the storage directory.
	 */
	public static File getConfigurationFile(String path){
		File directory = new File(TouchViewMobile.getStorageDirectory());
		// Creates the storage directory if it is absent so the returned File can be written. The
		// result is ignored, so an existing directory is fine.
		directory.mkdirs();
		return new File(directory, path);
	}
	
	/**
	 * Returns an empty string on success, otherwise a message. The maps must be rebuilt before any
	 * layout is written, because writeCustomLayout looks camera servers up in them.
	 */
	public static String exportSettings(TouchViewMobile application, String path, String password){
		// The hash is both stored inside the JSON and used to seed the IV, so import needs the
		// same password to decrypt the file and to pass the hash check.
		String hashString = sha1Hash(password);
		JSONStringer stringer = new JSONStringer();
		ArrayList<CustomLayout> layouts = CustomLayoutDataSource.getInstance().getAllLayouts(true, true);
		
		// Fresh maps on each call keep ids from an earlier export out of this file's indexes.
		serverIdToIndex = new HashMap<Long, Integer>();
		proxyIdToIndex = new HashMap<Long, Integer>();
		
		try {
			// Create the JSON string to write into the file
			stringer.object();
			int counter = 0;
			
			// Write the servers
			stringer.key("servers");
			stringer.array();
			CVServer server;
			// The counter advances in the loop's update clause, so each recorded index equals the
			// server's position in the array: the third server iterated gets index 2.
			for(Iterator<CVServer> i = application.servers.values().iterator(); i.hasNext(); counter++){
				server = i.next();
				serverIdToIndex.put(server.getServerId(), counter);
				writeCVServer(server, stringer);
			}
			stringer.endArray();
			
			// Write the proxy servers
			stringer.key("proxyServers");
			stringer.array();
			int proxyCounter = 0;
			CVProxyServer proxyServer;
			for(Iterator<CVProxyServer> i = application.proxyServers.values().iterator(); i.hasNext(); proxyCounter++){
				proxyServer = i.next();
				proxyIdToIndex.put(proxyServer.getServerId(), proxyCounter);
				writeCVServer(proxyServer, stringer);
			}
			stringer.endArray();
			
			// Write the custom layouts
			stringer.key("layouts");
			// Layouts are written as an object keyed by layout id, not as an array.
			stringer.object();
			for(int i = 0; i < layouts.size(); i++){
				writeCustomLayout(layouts.get(i), stringer);
			}
			stringer.endObject();
			
			// Hash of the password and various settings
			stringer.key("hash");
			stringer.value(hashString);
			stringer.key("cameraFrameRate");
			stringer.value(application.settings.getCameraFrameRate());
			stringer.key("cameraImageQuality");
			stringer.value(application.settings.getCameraQuality());
			stringer.key("ptzSpeed");
			stringer.value(application.settings.getPTZSpeed());
			stringer.key("nextLayoutId");
			// Derived from the last layout returned by getAllLayouts: if its id is 7, this writes
			// 8. An empty list writes 1.
			stringer.value(layouts.isEmpty() ? 1L : layouts.get(layouts.size() - 1).getLayoutId() + 1L); // Value of the next layout id
			
			// End the object
			stringer.endObject();
			
			// Encrypt the JSON settings object
			byte[] encrypted = AESHelper.encrypt(stringer.toString().getBytes("UTF8"), 
					AESHelper.AES_KEY, AESHelper.generateIv(hashString));
			// NO_WRAP yields one line with no breaks; importSettings decodes with the same flag.
			String s = new String(Base64.encode(encrypted, Base64.NO_WRAP));

			// The file is written only when external storage is mounted; the encryption above has
			// already run either way.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				// Write to the specified file
				PrintWriter out = new PrintWriter(JSONHelper.getConfigurationFile(path));
				out.print(s);
				out.close();
			}
			else
			{
				return "SD card not available.";
			}
		}
		catch(Exception exp){
			// Any JSON, encryption or file exception becomes the returned message instead of
			// propagating.
			return exp.getMessage();
		}
		return "";
	}
	
	/**
	 * Also serves proxy servers, which are passed in as CVServer. Import reads every key written
	 * here except "id".
	 */
	private static void writeCVServer(CVServer server, JSONStringer stringer) throws JSONException{
		stringer.object();
		stringer.key("hostAddress");
		stringer.value(server.getHostAddress());
		stringer.key("hostPort");
		stringer.value(server.getHostPort());
		stringer.key("username");
		stringer.value(server.getUsername());
		stringer.key("password");
		stringer.value(server.getPassword());
		stringer.key("id");
		stringer.value(server.getServerId());
		stringer.key("friendlyName");
		stringer.value(server.getName());
		stringer.key("secure");
		stringer.value(server.getSecure());
		stringer.endObject();
	}
	
	private static void writeCustomLayout(CustomLayout layout, JSONStringer stringer) throws JSONException{
		// Writes a key into the "layouts" object, so the caller must already have opened it. The
		// key is the layout id as text.
		stringer.key("" + layout.getLayoutId());
		stringer.object();
		stringer.key("id");
		stringer.value(layout.getLayoutId());
		stringer.key("name");
		stringer.value(layout.getName());
		stringer.key("numRows");
		stringer.value(layout.getNumRows());
		stringer.key("numCols");
		stringer.value(layout.getNumCols());
		stringer.key("index");
		stringer.value(layout.getIndex());
		stringer.key("cameraPositions");
		stringer.array();
		int proxyIndex, serverIndex;
		boolean isProxyServer;
		// Each grid slot becomes one array element, keeping its position. A null slot is written
		// as an empty object, which import turns back into null because it lacks the three keys.
		for(CameraInfo cam : layout.cameraPositions){	
			if(cam != null){
				stringer.object();
				isProxyServer = false;
				proxyIndex = -1;
				stringer.key("proxyIndex");
				if(proxyIdToIndex.containsKey(cam.getServerId())){
					proxyIndex = proxyIdToIndex.get(cam.getServerId());
					isProxyServer = true;
				}
				stringer.value(proxyIndex);
				stringer.key("serverIndex");
				// Proxy cameras carry their child server id, cast to int, as serverIndex. Other
				// cameras carry their server's array position: a camera on the third exported
				// server is written with serverIndex 2 and proxyIndex -1.
				serverIndex = isProxyServer ? (int) cam.getChildServerId() : serverIdToIndex.get(cam.getServerId());
				stringer.value(serverIndex);
				stringer.key("cameraId");
				stringer.value(cam.getCameraId());
				stringer.endObject();
			}
			else{
				stringer.object();
				stringer.endObject();
			}
		}
		stringer.endArray();
		stringer.endObject();
	}
	
	/**
	 * Imports the settings from an encrypted configuration file.
	 * @param path The path to the settings file.
	 * @return A string describing the result of the import.  An empty string indicates success.
	 */
	public static String importSettings(TouchViewMobile application, String path, String password) {
		// Parsed data collects in these lists; the database is not touched until all parsing and
		// adaptation have succeeded.
		ArrayList<CVServer> servers = new ArrayList<CVServer>();
		ArrayList<CVProxyServer> proxyServers = new ArrayList<CVProxyServer>();
		ArrayList<CustomLayout> layouts = new ArrayList<CustomLayout>();
		
		String hashString = sha1Hash(password);
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			return "SD card not available";
		}
		
		// The path is used as given, not resolved through getConfigurationFile.
		File file = new File(path);
		if(!file.exists()){
			return "Configuration file not found.";
		}
		
		try {
			// Read the contents of the file into a byte buffer
			byte[] bytes = new byte[(int) file.length()];			
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(bytes);
			in.close();
			
			// Decrypt the contents and check the password hash
			byte[] decrypted = AESHelper.decrypt(Base64.decode(bytes, Base64.NO_WRAP), 
					AESHelper.AES_KEY, AESHelper.generateIv(hashString));
			String jsonStr = new String(decrypted, "UTF8");
			String fileHash = "";
			// The marker "hash":" is 8 characters long and a SHA-1 hex string is 40, so the stored
			// hash spans index+8 to index+48. When the marker is not found, fileHash stays empty
			// and the comparison below fails.
			int index = jsonStr.indexOf("\"hash\":\"");
			if(index > 1){
				fileHash = jsonStr.substring(index + 8, index + 8 + 40);
			}
			if(hashString.equals(fileHash) == false){
				return "Configuration import failed.";
			}
			// The full parse runs only after the hash check passes.
			JSONObject jsonObj = (JSONObject) new JSONTokener(jsonStr).nextValue();
			
			// Parse the servers
			JSONArray serversArray = jsonObj.getJSONArray("servers");
			for(int i = 0; i < serversArray.length(); i++){
				JSONObject serverObj = serversArray.getJSONObject(i);
				String hostAddress = serverObj.getString("hostAddress");
				String hostPort = serverObj.getString("hostPort");
				String username = serverObj.getString("username");
				String password2 = serverObj.getString("password");
				boolean secure = serverObj.getBoolean("secure");
				CVServer server = new CVServer(hostAddress, hostPort, username, password2, secure);
				
				// Parse the friendly name
				if(serverObj.has("friendlyName")){
					server.setName(serverObj.getString("friendlyName"));
				}
				
				// Add to list of servers
				servers.add(server);
			}
			
			// Parse the proxy servers
			JSONArray proxyServersArray = jsonObj.getJSONArray("proxyServers");
			for(int i = 0; i < proxyServersArray.length(); i++){
				JSONObject proxyServerObj = proxyServersArray.getJSONObject(i);
				String hostAddress = proxyServerObj.getString("hostAddress");
				String hostPort = proxyServerObj.getString("hostPort");
				String username = proxyServerObj.getString("username");
				String password2 = proxyServerObj.getString("password");
				boolean secure = proxyServerObj.getBoolean("secure");
				CVProxyServer proxyServer = new CVProxyServer(hostAddress, hostPort, username, password2, secure);
				
				// Parse the friendly name
				if(proxyServerObj.has("friendlyName")){
					proxyServer.setName(proxyServerObj.getString("friendlyName"));
				}
				
				// Add to list of proxy servers
				proxyServers.add(proxyServer);
			}
			
			// Parse the custom layouts
			JSONObject layoutsObj = jsonObj.getJSONObject("layouts");
			JSONArray cameraPositions;
			// JSONObject key order is not defined, so the layouts are sorted after this loop.
			for(Iterator<String> i = layoutsObj.keys(); i.hasNext();){
				JSONObject layoutObj = layoutsObj.getJSONObject(i.next());
				int layoutId = layoutObj.getInt("id");
				String name = layoutObj.getString("name");
				int numRows = layoutObj.getInt("numRows");
				int numCols = layoutObj.getInt("numCols");
				int layoutIndex = layoutObj.getInt("index");
				
				cameraPositions = layoutObj.getJSONArray("cameraPositions");
				// The slot count comes from the file's array length, not from numRows times
				// numCols.
				CameraInfo[] cameras = new CameraInfo[cameraPositions.length()];
				for(int h = 0; h < cameraPositions.length(); h++){
					JSONObject cameraPositionObj = cameraPositions.getJSONObject(h);
					if(cameraPositionObj.has("proxyIndex") && cameraPositionObj.has("serverIndex") 
							&& cameraPositionObj.has("cameraId")){
						int proxyIndex = cameraPositionObj.getInt("proxyIndex");
						int serverIndex = cameraPositionObj.getInt("serverIndex");
						int channel = cameraPositionObj.getInt("cameraId");
						// Stores the exported array positions rather than database ids;
						// correctOldLayoutInfo runs after the servers are stored.
						cameras[h] = new CameraInfo(-1, serverIndex, proxyIndex, channel, "", "");
					}
					else{
						cameras[h] = null;
					}
				}
				
				// Make the layout and add to list
				CustomLayout layout = new CustomLayout(name, numRows, numCols);
				layout.setLayoutId(layoutId); // Keep the layout id from the import file
				layout.setIndex(layoutIndex);
				layout.cameraPositions = cameras;
				layouts.add(layout);
			}
			
			// Sort layouts list
			Collections.sort(layouts);
			
			// Perform adaptations on the imported layouts if needed
			ArrayList<CustomLayout> oldLayouts = (ArrayList<CustomLayout>) layouts.clone();
			layouts.clear();
			
			int newIndex = 0;
			List<CustomLayout> adaptedLayouts;
			for(Iterator<CustomLayout> i = oldLayouts.iterator(); i.hasNext();){
				adaptedLayouts = ConfigImportAdapter.adaptCustomLayout(i.next());
				for(CustomLayout layout : adaptedLayouts){
					layout.setIndex(newIndex);
					newIndex++;
				}
				layouts.addAll(adaptedLayouts);
			}
		
			// Read the imported settings
			int frameRate = jsonObj.getInt("cameraFrameRate");
			int quality = jsonObj.getInt("cameraImageQuality");
			int ptzSpeed = jsonObj.getInt("ptzSpeed");
			
			// Adapt (transform) the imported settings if needed
			frameRate = ConfigImportAdapter.adaptCameraFrameRate(frameRate);
			quality = ConfigImportAdapter.adaptCameraImageQuality(quality);
			ptzSpeed = ConfigImportAdapter.adaptCameraPTZSpeed(ptzSpeed);
			
			// Clear the database and recreate the tables
			DBManager.deleteConfigTables(TouchViewMobile.db);
			// The tables are wiped and recreated only here, after every parse and adaptation step
			// above, so a failure earlier returns with the old configuration intact.
			DBManager.createConfigTables(TouchViewMobile.db);
			
			// Add the new servers to the database
			ServerDataSource serverDataSource = ServerDataSource.getInstance();
			for(int i = 0; i < servers.size(); i++){
				serverDataSource.addServer(servers.get(i), CVServerType.Server);
			}
			for(int i = 0; i < proxyServers.size(); i++){
				serverDataSource.addServer(proxyServers.get(i), CVServerType.Proxy);
			}
			
			// Add the new custom layouts to the database
			CustomLayoutDataSource customLayoutDataSource = CustomLayoutDataSource.getInstance();
			CustomLayout layout;
			for(int i = 0; i < layouts.size(); i++){
				layout = layouts.get(i);
				// addLayout returns the stored layout, which replaces the entry so later id reads
				// use it.
				layout = customLayoutDataSource.addLayout(layout);
				layouts.set(i, layout);
			}

			// Set the application settings
			application.settings.setCameraFrameRate(frameRate);
			application.settings.setCameraQuality(quality);
			application.settings.setPTZSpeed(ptzSpeed);
			// The first adapted layout becomes current; with no layouts the id is 0.
			long currentLayoutId = layouts.size() > 0 ? layouts.get(0).getLayoutId() : 0;
			application.settings.setCurrentLayoutId(currentLayoutId);		
			
			UpdateAction10.correctOldLayoutInfo(serverDataSource.getNumberOfServers(CVServerType.Server));
		}
		catch(Exception exp){
			return exp.getMessage();
		}
		return "";
	}
	
	/**
	 * Hashes the UTF-8 bytes and returns 40 lowercase hex characters.
	 */
	@SuppressLint("DefaultLocale")
	private static String sha1Hash (String toHash){
	    String hash = null;

	    try {
	    	MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
		    
	        byte[] bytes = toHash.getBytes("UTF-8");
	        digest.update(bytes, 0, bytes.length);
	        bytes = digest.digest();

	        StringBuilder sb = new StringBuilder();
	        // Each of the 20 digest bytes becomes two hex digits; a byte of -1 formats as "FF".
	        for( byte b : bytes )
	            sb.append(String.format("%02X", b));

	        hash = sb.toString();
	    } 
	    catch ( NoSuchAlgorithmException e  )
	    { 
	    	e.printStackTrace();
	    }
	    catch ( UnsupportedEncodingException e )
	    {
	    	e.printStackTrace();
	    }
	    
	    // Locale.US keeps the lowercase conversion independent of the device language.
	    return hash.toLowerCase(Locale.US);
	}
}
