/*
 * Adds pan, tilt, zoom and preset control to a camera by sending HTTP GET requests to the camera's
 * base URL on its server. Movement calls are placed on a queue and sent by a background worker, so
 * callers return at once and commands go out one after another. Preset calls block on the caller's
 * thread and count any response as success. The threadRunning flag is read and written under the
 * camera's monitor by both sendPTZRequest and the worker, so one worker drains the queue at a
 * time.
 */
package com.talvolin.completeviewnvr.utils;

import android.net.Uri;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTZCamera extends Camera {

    public enum PTZPresetOperation {
        PTZPresetOperationGet,
        PTZPresetOperationSetPosition,
        PTZPresetOperationSetName
    }

    /**
     * One queued movement command. It holds one or two axis query fragments such as "x=-", a speed
     * that is appended to each fragment, and a digital PTZ id where a value below 0 means none.
     */
    private class PTZRequest {

        private final String dir1;
        private final String dir2;

        private final int speed;
        private final int connectionId;

        public PTZRequest(String dir1, String dir2, int speed, int connectionId) {
            this.dir1 = dir1;
            this.dir2 = dir2;
            this.speed = speed;
            this.connectionId = connectionId;
        }

        public String getDir1() {
            return dir1;
        }

        public String getDir2() {
            return dir2;
        }

        public int getSpeed() {
            return speed;
        }

        public int getConnectionId() {
            return connectionId;
        }
    }

    /**
     * Polls ptzRequests until the queue is empty and sends each command as its own blocking GET. A
     * failure is reported and the loop moves on to the next request.
     */
    private class PTZRequestThread extends Thread {

        public void run() {

            while (ptzRequests != null && !ptzRequests.isEmpty()) {

                PTZRequest currentRequest = ptzRequests.poll();

                if (currentRequest != null) {

                    // Worked example: panLeft(5, -1) builds base + "/position?x=-5&method=put",
                    // and tiltUpRight(3, 2) builds "/position?y=-3&dptz_id=2&x=+3&method=put".
                    String url = getBaseURL() + "/position?" + currentRequest.getDir1() + currentRequest.getSpeed();

                    if (currentRequest.getConnectionId() > -1) {
                        url += "&dptz_id=" + currentRequest.getConnectionId();
                    }

                    if (currentRequest.getDir2() != null) {
                        url += "&" + currentRequest.getDir2() + currentRequest.getSpeed();
                    }

                    url += "&method=put";

                    HttpClient httpClient;

                    // The worker passes fixed values of 3000 to both factory methods, while
                    // performSynchronousOperation uses the factory defaults.
                    if (server.getSecure()) {

                        httpClient = HttpClientFactory.getSecureInstance(server.getHostAddress(),
                                Integer.parseInt(server.getHostPort()), CVServer.trustedCertificateStore, 3000, 3000);
                    } else {
                        httpClient = HttpClientFactory.getInstance(3000, 3000);
                    }

                    HttpGet request = HttpGetRequestFactory.getInstance(url, server.getUsername(), server.getPassword());

                    // When a stream cookie is known, it is sent as the header "Cookie:
                    // stream=<value>".
                    if (TouchViewMobile.streamCookie != null) {
                        request.setHeader("Cookie", "stream=" + TouchViewMobile.streamCookie);
                    }

                    try {
                        // The response is neither read nor kept; only an exception changes what
                        // happens next.
                        httpClient.execute(request);
                    } catch (Exception e) {
                        ErrorHandler.handleError(1, e, "PTZCamera.java", 227);
                    }
                }
            }

            // This must be cleared after the loop so that the next sendPTZRequest starts a new
            // thread. It is cleared under sendPTZRequest's lock, and a request queued after the
            // loop saw the queue empty gets a new thread here.
            synchronized (PTZCamera.this) {
                threadRunning = false;
                if (ptzRequests != null && !ptzRequests.isEmpty()) {
                    threadRunning = true;
                    new PTZRequestThread().start();
                }
            }
        }
    }

    /**
     * Set from the constructor argument. A camera promoted from a plain Camera gets zero presets,
     * no names and no digital PTZ.
     */
    private PtzCapabilities ptzCapabilities;
    /**
     * Pending movement commands. The queue is created on the first sendPTZRequest and shared with
     * the worker thread.
     */
    protected RequestQueue<PTZRequest> ptzRequests;
    /**
     * True from the moment a worker is started until that worker finds the queue empty and no
     * restart is needed.
     */
    private boolean threadRunning = false;

    public PTZCamera(CVServer server, int id, String name, String state, boolean isPTZ, boolean isAudio,
            boolean lightAvailable, boolean streamProcessingDisabled, String videoStreamType, int permissions,
            PtzCapabilities caps) {
        super(server, id, name, state, isPTZ, isAudio, lightAvailable, streamProcessingDisabled, videoStreamType, permissions);
        ptzCapabilities = caps;
    }

    public PTZCamera(Camera existingCamera) {
        super(existingCamera);
        ptzCapabilities = new PtzCapabilities(0, null, false);
    }

    // region Camera control methods

    public void panLeft(int speed, int digitalPTZ) {
        // With one axis, "x=-" pans left, "y=+" tilts down and "z=+" zooms in. The speed is
        // appended directly after the sign.
        sendPTZRequest("x=-", speed, digitalPTZ);
    }

    public void panRight(int speed, int digitalPTZ) {
        sendPTZRequest("x=+", speed, digitalPTZ);
    }

    public void tiltDown(int speed, int digitalPTZ) {
        sendPTZRequest("y=+", speed, digitalPTZ);
    }

    public void tiltDownLeft(int speed, int digitalPTZ) {
        // Diagonal moves send the vertical fragment first and the horizontal fragment second, both
        // at the same speed.
        sendPTZRequest("y=+", "x=-", speed, digitalPTZ);
    }

    public void tiltDownRight(int speed, int digitalPTZ) {
        sendPTZRequest("y=+", "x=+", speed, digitalPTZ);
    }

    public void tiltUp(int speed, int digitalPTZ) {
        sendPTZRequest("y=-", speed, digitalPTZ);
    }

    public void tiltUpLeft(int speed, int digitalPTZ) {
        sendPTZRequest("y=-", "x=-", speed, digitalPTZ);
    }

    public void tiltUpRight(int speed, int digitalPTZ) {
        sendPTZRequest("y=-", "x=+", speed, digitalPTZ);
    }

    public void zoomIn(int speed, int digitalPTZ) {
        sendPTZRequest("z=+", speed, digitalPTZ);
    }

    public void zoomOut(int speed, int digitalPTZ) {
        sendPTZRequest("z=-", speed, digitalPTZ);
    }

    // endregion

    public PtzCapabilities getPtzCapabilities() {
        return ptzCapabilities;
    }

    public void goToPreset(int presetId, int digitalPTZ) {

        // Worked example: presetId 4 with digitalPTZ -1 gives base + "/position/4?method=put". The
        // response is discarded.
        String url = getBaseURL() + "/position/" + presetId + "?method=put";

        if (digitalPTZ > -1) {
            url += "&dptz_id=" + digitalPTZ;
        }
    
        performSynchronousOperation(url);
    }

    public ArrayList<PresetName> getPresetNames() {
        // Returns null when the request fails or the body cannot be parsed; otherwise it returns
        // the parsed list.
        HttpResponse response = performSynchronousOperation(getBaseURL()
                + "/presetnames?accept=application/json");
        ArrayList<PresetName> presets = null;

        if (response != null) {
            presets = parsePresetNamesResponse(response);
        }

        return presets;
    }

    public boolean setPresetPosition(int presetId) {

        // The "current" flag asks for the camera's present position to be stored in the preset.
        // Any response, whatever its status, yields true.
        HttpResponse response = performSynchronousOperation(getBaseURL()
                + "/position/" + presetId + "?current&method=put");

        return response != null;
    }

    public boolean setPresetName(int presetId, String presetName) {

        // The name is URI-encoded so spaces or '&' cannot break the query. The appended
        // set_name_only flag goes with the name update.
        String url = getBaseURL() + "/position/" + presetId + "?current&preset_name="
                + Uri.encode(presetName) + "&method=put";

        url += "&set_name_only";

        return performSynchronousOperation(url) != null;
    }

    // region Private methods

    private HttpResponse performSynchronousOperation(String url) {

        // Runs on the caller's thread. It returns null when either factory yields null or execute
        // throws.
        HttpClient httpClient = null;

        if (server.getSecure()) {

            httpClient = HttpClientFactory.getSecureInstance(server.getHostAddress(),
                    Integer.parseInt(server.getHostPort()), CVServer.trustedCertificateStore);

        } else {
            httpClient = HttpClientFactory.getInstance();
        }

        HttpGet request = HttpGetRequestFactory.getInstance(url, server.getUsername(),
                server.getPassword());

        HttpResponse response = null;

        if (httpClient != null && request != null) {

            try {
                response = httpClient.execute(request);
            } catch (Exception e) {
                ErrorHandler.handleError(1, e, "PTZCamera.java", 209);
            }
        }

        return response;
    }

    /**
     * Expects a JSON body that starts with '{' and holds a "presetNames" array. Ids are 1-based
     * positions, so {"presetNames":["Door","Gate"]} yields (Door, 1) and (Gate, 2). Any other
     * first character, an empty array, or a parse exception such as a missing key returns null.
     */
    private ArrayList<PresetName> parsePresetNamesResponse(HttpResponse response) {
        ArrayList<PresetName> presets = null;

        try {
            String responseString = EntityUtils.toString(response.getEntity());

            if (responseString.indexOf("{") == 0) {

                JSONObject json = (JSONObject) new JSONTokener(responseString).nextValue();
                JSONArray presetsName = json.getJSONArray("presetNames");

                if (presetsName != null && presetsName.length() > 0) {
                    presets = new ArrayList<PresetName>();

                    int numPresets = presetsName.length();

                    for (int i = 0; i < numPresets; i++) {

                        String presetName = presetsName.get(i).toString();

                        if (presetName == null) {
                            presetName = "";
                        }

                        PresetName preset = new PresetName(presetName, i + 1);
                        presets.add(preset);
                    }
                }
            }
        } catch (Exception e) {
            presets = null;
        }
        return presets;
    }

    /**
     * Passing null as the second direction makes the worker leave out the second axis.
     */
    private void sendPTZRequest(String dir1, int speed, int digitalPTZ) {
        sendPTZRequest(dir1, null, speed, digitalPTZ);
    }
    
    private void sendPTZRequest(String dir1, String dir2, int speed, int digitalPTZ) {
        
        if (ptzRequests == null) {
            ptzRequests = new RequestQueue<PTZRequest>();
        }

        // The request is queued before threadRunning is checked. A worker that clears the flag
        // after this add sees the non-empty queue and restarts itself; otherwise the check below
        // starts one.
        ptzRequests.add(new PTZRequest(dir1, dir2, speed, digitalPTZ));

        synchronized(this) {

            // A new worker starts only when none is marked running; a running worker will poll
            // this request itself.
            if (!threadRunning) {

                threadRunning = true;

                PTZRequestThread thread = new PTZRequestThread();
                thread.start();
            }
        }
    }

    // endregion
}
