/*
 * Represents one camera on a CVServer and drives its HTTP endpoints under "/cameras/{id}". It
 * fetches the clip list as JSON, fetches a JPEG snapshot as a Bitmap, builds live and recorded
 * stream URLs, and sends a light value. Playback commands (seek, speed, step, play and pause) are
 * wrapped as RecordedMediaRequest objects and queued in recordedMediaRequests, and a background
 * RecordedMediaRequestThread turns each one into a GET. The requestThreadRunning flag is set and
 * cleared only under this Camera's monitor, so sendRequest starts a worker only when none is
 * marked running. The hasPermission* methods test single bits of the permissions mask.
 */
package com.talvolin.completeviewnvr.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.talvolin.completeviewnvr.enums.PlaybackAction;
import com.talvolin.completeviewnvr.enums.PlaybackSpeed;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Camera {
	protected final CVServer server;
	protected int id;
	protected String name;
	protected String state;

	protected boolean isPTZ;
	private boolean isAudio;
	private boolean lightAvailable;
	
	private boolean streamProcessingDisabled;
	private String videoStreamType;
	
    /**
     * Bitmask of the PERMISSION_* flags; for example 9 grants live (1) and snapshot (8) but not
     * playback (2).
     */
    protected final int permissions;
    
    /**
     * Built once in the constructor, so it carries the credentials the server held at that moment;
     * setLightValue sends it directly as the Authorization header.
     */
    protected final String authString;
	
    /**
     * Read and written only inside synchronized blocks on this Camera, in sendRequest and at the
     * end of RecordedMediaRequestThread.run.
     */
    private boolean requestThreadRunning = false;
    
    /**
     * Each constant is a single bit, so several can be combined with | and tested with &.
     */
    public final static int PERMISSION_LIVE = 1; // 0x00000001
    public final static int PERMISSION_PLAYBACK = 2; // 0x00000002
    public final static int PERMISSION_SNAPSHOT = 8; // 0x00000008
    public final static int PERMISSION_QUICKTRACK = 16; // 0x00000010
    public final static int PERMISSION_LIGHT = 32; // 0x00000020
    public final static int PERMISSION_AUDIO = 64; // 0x00000040
    
    public Camera(CVServer server, int id, String name, String state, boolean isPTZ, boolean isAudio, boolean lightAvailable, boolean streamProcessingDisabled, String videoStreamType, int permissions) {
    	this.server = server;
    	this.id = id;
    	this.name = name;
    	this.state = state;
    	this.isPTZ = isPTZ;
    	this.isAudio = isAudio;
    	this.lightAvailable = lightAvailable;
    	this.streamProcessingDisabled = streamProcessingDisabled;
    	this.videoStreamType = videoStreamType;
		this.permissions = permissions;

    	// "user:password" is Base64-encoded with NO_WRAP so that no line break ends up inside the
    	// header value; getBytes uses the platform default charset.
    	authString = "Basic " + Base64.encodeToString((server.getUsername() + ":" + server.getPassword()).getBytes(), Base64.NO_WRAP);
    }
    
    protected Camera(Camera camera) {
    	// The copy takes every field from the source camera except isPTZ, which is always set to
    	// true.
    	this(camera.server, camera.id, camera.name, camera.state, true, camera.isAudio, camera.lightAvailable, camera.streamProcessingDisabled, camera.videoStreamType, camera.permissions);
    }
    
    /*
     * get clips
     * returns the clips between the start and stop dates specified,
     * parsed from the "clips" array (begin, end, size, type) of the returned JSON
     */
    
    public Clip[] getClips(String startDate, String stopDate, String categories) {
    	 // Returns null if the fetch fails, if the body does not start with '{', or on any JSON
    	 // error; an empty "clips" array gives a zero-length array, not null.
    	 String clipsJSON = getClipsJSON(startDate, stopDate, categories);
    	 
    	 if (clipsJSON == null)
    		 return null;
    	 
    	 // The body must begin exactly with '{', so leading whitespace or any non-object reply is
    	 // rejected here.
    	 if (clipsJSON.indexOf("{") != 0)
    		 return null;
    	 
    	 try {
			JSONTokener tokener = new JSONTokener(clipsJSON);
			// Because the text starts with '{', nextValue yields a JSONObject, so this cast holds.
			JSONObject response = (JSONObject)tokener.nextValue();

			JSONArray clipsJSONArray = response.getJSONArray("clips");
			Clip[] clips = new Clip[clipsJSONArray.length()];
			
			for (int i = 0; i < clipsJSONArray.length(); i++) {
				JSONObject clipJSON = clipsJSONArray.getJSONObject(i);
				
				// A clip missing a key, or with a non-numeric "size", throws JSONException, which
				// discards the whole list and returns null.
				clips[i] = new Clip(
										clipJSON.getString("begin"),  
										clipJSON.getString("end"), 
										clipJSON.getInt("size"), 
										clipJSON.getString("type")
									);
			}
			
			return clips;
		} catch (JSONException e) {
			return null;
		}
    }
    
    private String getClipsJSON(String startDate, String stopDate, String categories) {
    	String clipsJSON = null;
		// Parameters are appended as given without encoding, so callers must pass start, stop and
		// categories already in URL-ready form.
		String url = getBaseURL() + "/clips?accept=application/json";
		url += "&start=";
		url += startDate;
		url += "&stop=";
		url += stopDate;
		url += "&categories=";
		url += categories;
		// Asks the server for at most 100 clips in one reply.
		url += "&limit=100";

		int connectionTimeoutInMillis = 10000;
		int socketTimeoutInMillis = 20000;
		
		// Secure clients are built for the server's host and port with the shared trusted store;
		// Integer.parseInt throws if the port string is not numeric, and that exception is not
		// caught here.
		HttpClient client = server.getSecure() ? HttpClientFactory.getSecureInstance(server.getHostAddress(), Integer.parseInt(server.getHostPort()), CVServer.trustedCertificateStore, connectionTimeoutInMillis, socketTimeoutInMillis) : HttpClientFactory.getInstance(connectionTimeoutInMillis, socketTimeoutInMillis);
		HttpGet request = HttpGetRequestFactory.getInstance(url, server.getUsername(), server.getPassword());
		
		// If either factory returns null, no request is made and null is returned.
		if (client != null && request != null) {
			HttpResponse response = null;
			
			try {
				response = client.execute(request);
			} catch (ClientProtocolException cpe) {
				ErrorHandler.handleError(1, cpe, "Camera.java", 144);
	                 
				return null;
			} catch (IOException ioe) {
				ErrorHandler.handleError(1, ioe, "Camera.java", 147);
	                 
				return null;
			}

			int statusCode = response.getStatusLine().getStatusCode();
			
			// Only 404 is rejected here; any other status still returns its body, which getClips
			// then accepts only if it starts with '{'.
			if (statusCode == HttpStatus.SC_NOT_FOUND) {
				return null;
			}
			
			try {
				clipsJSON = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}
		
		return clipsJSON;
    }
    
    
    /*
     * getImage
     * returns the JPEG image that the camera returns, decoded as a Bitmap
     */
    
    public Bitmap getImage(String height, String width) {
    	// If either dimension is an empty string, both are left out and the server's default size
    	// is requested.
    	String url = getBaseURL();
    	
    	if (height.length() == 0 || width.length() == 0)
			url += "/media?accept=image/jpeg";
    	else
    		url += "/media?accept=image/jpeg&width=" + width + "&height=" + height;
    	
		HttpClient client = server.getSecure() ? HttpClientFactory.getSecureInstance(server.getHostAddress(), Integer.parseInt(server.getHostPort()), CVServer.trustedCertificateStore, 10000, 10000) : HttpClientFactory.getInstance(10000, 10000);
		HttpGet request = HttpGetRequestFactory.getInstance(url, server.username, server.password);

		if (client != null && request != null) {
			try {
				HttpResponse response = client.execute(request);
		        int statusCode = response.getStatusLine().getStatusCode();
		        
		        // Any non-200 status returns null; exceptions are reported to ErrorHandler and
		        // also yield null, and decodeByteArray itself returns null for bytes it cannot
		        // decode.
		        if (statusCode != HttpStatus.SC_OK)
		           return null;
		        
		        HttpEntity entity = response.getEntity();

		        byte[] imageBytes = EntityUtils.toByteArray(entity);
		        
		        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			} catch (Exception e) {
				ErrorHandler.handleError(1, e, "Camera.java", 187);
			}

	        return null;
		}
		
		return null;
    }
    
    /*
     * getSnapshotURL
     */
    
    public String getSnapshotURL(int width, int height) {
    	// Unlike getStreamURL, this is an absolute URL that includes the server's base URL.
    	return getBaseURL() + "/media?accept=image/jpeg&width=" + width + "&height=" + height;
    }
    
    /*
     * getStreamURL
     */
    
    public String getStreamURL(String mediaType, String height, String width, int frameRate, int quality) {
    	// Relative URL made of the server's relative base plus "/cameras/{id}"; for camera 7 the
    	// tail is "/cameras/7/media?accept=...&width=...&height=...&fps=...&quality=...". Width is
    	// written before height, even though height is the earlier parameter.
    	String mediaURL = server.getRelativeBaseRequest() + getRelativeBaseRequest();
			mediaURL += "/media?accept=";
			mediaURL += mediaType;
			mediaURL += "&width=";
			mediaURL += width;
			mediaURL += "&height=";
			mediaURL += height;
			mediaURL += "&fps=";
			mediaURL += frameRate;
			mediaURL += "&quality=";
			mediaURL += quality;
			
		return mediaURL;
    }
    
    /*
     * getRecordedStreamURL
     */
    
    public String getRecordedStreamURL(String mediaType, String height, String width, String minDate, String maxDate, int frameRate, int quality) {
    	// Same query as getStreamURL, with "&start=" and "&stop=" added from minDate and maxDate
    	// as given.
    	String mediaURL = server.getRelativeBaseRequest() + getRelativeBaseRequest();
		mediaURL += "/media?accept=";
		mediaURL += mediaType;
		mediaURL += "&width=";
		mediaURL += width;
		mediaURL += "&height=";
		mediaURL += height;
		mediaURL += "&fps=";
		mediaURL += frameRate;
		mediaURL += "&quality=";
		mediaURL += quality;
		mediaURL += "&start=";
		mediaURL += minDate;
		mediaURL += "&stop=";
		mediaURL += maxDate;

		return mediaURL;
    }
    
    /*
     * setLightValue
     */
    
    public void setLightValue(int lightValue) {
    	// Sent as a PUT with headers set by hand, using a 5000 ms connect timeout and a 3000 ms
    	// socket timeout.
    	String url = getBaseURL() + "/light?lightvalue=" + lightValue;

		HttpClient client = server.getSecure() ? HttpClientFactory.getSecureInstance(server.getHostAddress(), Integer.parseInt(server.getHostPort()), CVServer.trustedCertificateStore, 5000, 3000) : HttpClientFactory.getInstance(5000, 3000);
		HttpPut request = new HttpPut(url);
		request.setHeader("Authorization", authString);
		request.setHeader("Client", "Android");
		request.setHeader("User-Agent", TouchViewMobile.getUserAgentHeaderValue());

		try {
			// The response is not read; failures only reach ErrorHandler, so the caller gets no
			// result.
			client.execute(request);
		} catch (Exception e) {
			ErrorHandler.handleError(1, e, "Camera.java", 290);
		}
    }
    
    /*
     * seekToDate
     */
    
    public void seekToDate(String date) {
        // This and the next two methods only queue a request and return at once; the HTTP call
        // runs on the worker thread.
        sendRequest(new RecordedMediaRequest(date));
    }
    
    /*
     * sendRecordedMediaAction
     */
    
    public void sendRecordedMediaAction(PlaybackAction playbackAction) {
        sendRequest(new RecordedMediaRequest(playbackAction));
    }
    
    /*
     * setPlaybackSpeed
     */
    
    public void setPlaybackSpeed(PlaybackSpeed playbackSpeed) {
        sendRequest(new RecordedMediaRequest(playbackSpeed));
    }
    
    // UTILITY FUNCTIONS
    
    public int getId() {
		return this.id;
	}
    
    public String getName() {
  		return this.name;
  	}
	
	public String getState() {
  		return this.state;
  	}

    public boolean getIsPTZ() {
  		return this.isPTZ;
  	}

    public boolean getIsAudio() {
          return this.isAudio;
    }
    
	public boolean getLightAvailable() {
		return this.lightAvailable;
	}
	
	public CVServer getServer() {
		return this.server;
	}
	
	public String getAuthString() {
		return this.authString;
	}
	
    public boolean hasPermissionLive() {
    	// Example: permissions 3 gives true for live and playback and false for the other four
    	// checks.
    	return ((this.permissions & Camera.PERMISSION_LIVE) != 0);
    }
    
    public boolean hasPermissionPlayback() {
    	return ((this.permissions & Camera.PERMISSION_PLAYBACK) != 0);
    }
    
    public boolean hasPermissionSnapshot() {
    	return ((this.permissions & Camera.PERMISSION_SNAPSHOT) != 0);
    }
    
    public boolean hasPermissionQuicktrack() {
    	return ((this.permissions & Camera.PERMISSION_QUICKTRACK) != 0);
    }
    
    public boolean hasPermissionLight() {
    	return ((this.permissions & Camera.PERMISSION_LIGHT) != 0);
    }
    
    public boolean hasPermissionAudio() {
    	return ((this.permissions & Camera.PERMISSION_AUDIO) != 0);
    }
	
    // private classes
    
    private class RecordedMediaRequest {
    	/**
    	 * The action decides which other field is used: timestamp for seek, playbackSpeed for a
    	 * speed change, and neither for the remaining actions.
    	 */
    	private PlaybackAction action;
    	private String timestamp;
    	private PlaybackSpeed playbackSpeed;

    	public RecordedMediaRequest(PlaybackAction action) {
    		this.action = action;
    	}

    	public RecordedMediaRequest(String timestamp) {
    		this.timestamp = timestamp;
    		this.action = PlaybackAction.PlaybackActionSeek;
    	}

    	public RecordedMediaRequest(PlaybackSpeed playbackSpeed) {
    		this.playbackSpeed = playbackSpeed;
    		this.action = PlaybackAction.PlaybackActionChangeSpeed;
    	}
    	
    	public String getURL() {
    		// Seek and speed changes build their own query strings; every other action goes
    		// through getPlaybackActionString.
    		switch (action) {
    		case PlaybackActionChangeSpeed:
    			return "/media?" + getPlaybackSpeedString();
    		case PlaybackActionSeek:
    			return "/media?" + getSeekString();
    		default:
    			return "/media?" + getPlaybackActionString();
    		}
    	}
    	
    	private String getPlaybackActionString() {
    		// Maps each step or transport action to its query word; for example
    		// PlaybackActionStepBack becomes "action=back".
    		String playbackActionString = "action=";
    		
    		switch (action) {
    		case PlaybackActionFirst:
    			playbackActionString += "first";
    			break;
    		case PlaybackActionStepBack:
    			playbackActionString += "back";
    			break;
    		case PlaybackActionPause:
    			playbackActionString += "pause";
    			break;
    		case PlaybackActionPlay:
    			playbackActionString += "play";
    			break;
    		case PlaybackActionStepForward:
    			playbackActionString += "forward";
    			break;
    		case PlaybackActionLast:
    			playbackActionString += "last";
    			break;
    		default:
    			return null;
    		}
    		
    		return playbackActionString;
    	}
    	
    	private String getPlaybackSpeedString() {
    		// For example PlaybackSpeed150 becomes "speed=1.5".
    		String playbackSpeedString = "speed=";
    		
    		switch (playbackSpeed) {
    		case PlaybackSpeed50:
    			playbackSpeedString += "0.5";
    			break;
    		case PlaybackSpeed100:
    			playbackSpeedString += "1.0";
    			break;
    		case PlaybackSpeed150:
    			playbackSpeedString += "1.5";
    			break;
    		case PlaybackSpeed200:
    			playbackSpeedString += "2.0";
    			break;
    		case PlaybackSpeed400:
    			playbackSpeedString += "4.0";
    			break;
    		default:
    			return null;
    		}
    		
    		return playbackSpeedString;
    	}
    	
    	private String getSeekString() {
    		// The timestamp is inserted unencoded, exactly as passed to seekToDate.
    		return "position=" + timestamp;
    	}
    }
    
    /**
     * Worker that empties recordedMediaRequests, sending one GET per request in the order poll
     * returns them, then exits.
     */
    private class RecordedMediaRequestThread extends Thread {
		@Override
		public void run() {
			// The loop ends as soon as the queue is seen empty; the synchronized block below
			// handles requests that arrive after that check.
			while(recordedMediaRequests != null && !recordedMediaRequests.isEmpty()) {
				RecordedMediaRequest request = recordedMediaRequests.poll();
		    	
		    	if (request != null) {
		    		String mediaURL = request.getURL();
			    	
			    	if (mediaURL == null)
			    		continue;
			
			    	// Joins the relative "/media?..." query onto this camera's absolute base URL.
			    	mediaURL = getBaseURL() + mediaURL;

			    	Log.i("recorded media request", mediaURL);
			    	
			    	// A new client is built for every request, with a 5000 ms connect timeout and
			    	// a 3000 ms socket timeout.
			    	HttpClient client = server.getSecure() ? HttpClientFactory.getSecureInstance(server.getHostAddress(), Integer.parseInt(server.getHostPort()), CVServer.trustedCertificateStore, 5000, 3000) : HttpClientFactory.getInstance(5000, 3000);
					HttpGet request2 = HttpGetRequestFactory.getInstance(mediaURL, server.getUsername(), server.getPassword());
						
					try {
						// Each command carries the shared TouchViewMobile.streamCookie value as
						// the "stream" cookie.
						request2.setHeader("Cookie", "stream=" + TouchViewMobile.streamCookie);
						// The response is ignored, and a failed request is reported before the
						// loop moves on to the next one.
						client.execute(request2);
					} catch (Exception e) {
						ErrorHandler.handleError(1, e, "Camera.java", 356);
					}
		    	}
		    }
			
			// Clearing the flag lets the next sendRequest start a fresh worker. It is cleared under
			// sendRequest's lock, and a request queued after the loop saw the queue empty gets a
			// new worker here.
			synchronized (Camera.this) {
				requestThreadRunning = false;
				if (recordedMediaRequests != null && !recordedMediaRequests.isEmpty()) {
					requestThreadRunning = true;
					new RecordedMediaRequestThread().start();
				}
			}
		}
	}
    
    protected String getBaseURL() {
    	// Example: a server base URL followed by "/cameras/7" for camera id 7.
    	return server.getBaseUrl() + getRelativeBaseRequest();
    }
    
    protected String getRelativeBaseRequest() {
    	return "/cameras/" + this.id;
    }
    
    /**
     * Created lazily on the first sendRequest and shared between callers and the worker thread.
     */
    private RequestQueue<RecordedMediaRequest> recordedMediaRequests;
    
    private void sendRequest(RecordedMediaRequest recordedMediaRequest) {
    	if (recordedMediaRequests == null)
    		recordedMediaRequests = new RequestQueue<RecordedMediaRequest>();
    	
    	// The request is queued before the flag is checked, so either a running worker picks it up
    	// or the end of run sees it and starts a new worker.
    	recordedMediaRequests.add(recordedMediaRequest);
    	
    	synchronized(this) {
    		// A new worker starts only when none is marked running, which keeps requests from
    		// being sent by two workers at once.
    		if (requestThreadRunning == false) {
    			requestThreadRunning = true;
    			new RecordedMediaRequestThread().start();
    		}
    	}
    }
}
