/*
 * Draws a camera stream onto a SurfaceView and plays its mu-law audio. Subclasses start video and
 * render frames through doVideoRendering. This class owns the audio streamer and receives the
 * callbacks from both HTTPMultipartStreamer instances, telling them apart by comparing the source
 * with m_videoStreamer or m_audioStreamer. Both drawing methods here start with a black fill, then
 * a 30-pixel gradient title bar with the camera name and, for audio cameras, a speaker icon;
 * destRect places frames below that bar according to m_displayMode. The surface must exist and a
 * display width must be known before drawing, and an audio stream's main headers must arrive
 * before its data, since they build the AudioTrack.
 */
package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.HTTPMultipartStreamer;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.HashMap;

public abstract class BaseSecurityMediaView extends SurfaceView implements SurfaceHolder.Callback, HTTPMultipartStreamer.HTTPMultipartStreamerHandler {

    /**
     * Callbacks to the owner: one when a stream reaches its end, one after each streamer's main
     * response headers have been processed, and didRenderAtTime, which takes a date string.
     */
    public interface BaseSecurityMediaViewHandler {
        public abstract void didReachEndOfStream();

        public abstract void didReceiveMainResponseHeaders();
        public abstract void didRenderAtTime(String date);
    }

    /**
     * Must be set, by the four-argument constructor or by setHandler, before any stream reports
     * headers or its end, because both callbacks call it without a null check.
     */
    protected BaseSecurityMediaViewHandler m_handler;

    /**
     * Drawn at the left of the title bar; encounteredError resets it to this same text.
     */
    protected String m_name = "Connecting...";
    protected SurfaceHolder m_surfaceHolder;
    protected Paint m_overlayPaint;

    /**
     * Read only by destRect: 1 centres the frame at its own size, 4 fits it inside the view below
     * the title bar, and 8 stretches it over the whole view. Any other value makes destRect return
     * null. init starts it at 4.
     */
    protected int m_displayMode;
    protected boolean m_videoIsStreaming = false;
    protected boolean m_audioIsStreaming = false;
    protected boolean m_clipHasAudio = false;

    /**
     * Frame that drawBackgroundAndNameWithFrame redraws; it is skipped there when null or
     * recycled.
     */
    protected Bitmap m_lastFrame;
    protected String m_lastImageDate;
    private int m_cameraStatus;
    /**
     * Stays -1 until the video stream's main headers carry a non-empty Connection-ID.
     */
    protected int m_connectionId;
    protected Camera m_camera;

    // For scaling/zooming.
    protected float m_scaleFactor = 1.f;
    /**
     * -1 marks that no focus point is set yet; this class only stores the focus and the scale for
     * callers.
     */
    protected float m_focusX = -1.f;
    protected float m_focusY = -1.f;

    protected String m_startDate;
    protected String m_stopDate;

    // Playback related variables.
    protected boolean m_isPlayback = false;
    protected int m_fps;
    protected int m_quality;

    // Streamers and related variables.
    protected HTTPMultipartStreamer m_videoStreamer;
    private HTTPMultipartStreamer m_audioStreamer;

    /**
     * True between surfaceCreated and surfaceDestroyed; both drawing methods paint only while it
     * is set.
     */
    protected boolean m_surfaceDone = false;
    /**
     * Stays 0 until surfaceChanged or setEstimatedSize supplies a size; surfaceCreated and
     * destRect both read these values.
     */
    protected int m_dispWidth = 0;
    protected int m_dispHeight = 0;

    private Rect m_speakerRect;
    private Bitmap m_speakerEnabled;
    private Bitmap m_speakerDisabled;
    private Rect m_titleBarRect;
    private Bitmap m_titleBitmap;

    private AudioTrack m_audioTrack;

    /*
     * Constructors and Initializers
     */
    public BaseSecurityMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public BaseSecurityMediaView(Context context, BaseSecurityMediaViewHandler handler, int quality, int fps) {
        super(context);
        m_handler = handler;
        m_quality = quality;
        m_fps = fps;

        init();
    }

    /**
     * Shared by both constructors. It registers this view for its own surface callbacks, so
     * surfaceCreated runs once the surface exists.
     */
    private void init() {
        this.m_isPlayback = false;

        // Create a new surface holder and set it up.
        m_surfaceHolder = getHolder();
        m_surfaceHolder.addCallback(this);
        setFocusable(true);

        // A nice paint for drawing the name over the stream.
        m_overlayPaint = new Paint();
        m_overlayPaint.setTextAlign(Paint.Align.LEFT);
        m_overlayPaint.setTextSize(22);
        m_overlayPaint.setTypeface(Typeface.DEFAULT);
        m_overlayPaint.setDither(true);

        // Initially, display image at best fit
        this.m_displayMode = 4;

        // Initially -1
        this.m_connectionId = -1;
    }

    /*
     * Surface Callback Methods
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The title bitmap and speaker rectangle are sized from m_dispWidth as it stands now, so a
        // width must already be known, usually from setEstimatedSize, because surfaceChanged only
        // runs after creation. A zero width would make createBitmap throw.
        this.m_surfaceDone = true;

        // Pre-create the top bar bitmap.
        m_titleBarRect = new Rect(0, 0, m_dispWidth, 30);
        Shader defaultShader = new LinearGradient(m_dispWidth / 2, 0, m_dispWidth / 2, 30, Color.LTGRAY, Color.BLACK,
                Shader.TileMode.CLAMP);
        // The gradient shader stays on m_overlayPaint until the drawing methods clear it before
        // drawing text.
        m_overlayPaint.setShader(defaultShader);
        m_titleBitmap = Bitmap.createBitmap(m_dispWidth, 30, Bitmap.Config.ARGB_8888);
        Canvas titleCanvas = new Canvas(m_titleBitmap);
        titleCanvas.drawRect(new Rect(0, 0, m_dispWidth, 30), this.m_overlayPaint);

        // Load the speaker bitmaps.
        m_speakerEnabled = BitmapFactory.decodeResource(getResources(), R.drawable.speaker_enabled);
        m_speakerDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.speaker_disabled);
        // A 16-by-16 icon flush with the right edge, centred vertically in the 30-pixel bar (7 to
        // 23).
        m_speakerRect = new Rect(m_dispWidth - 16, 7, m_dispWidth, 23);

        // Draw requisites.
        this.drawBackgroundAndName(null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The drawing code locks this same holder, so width and height change together and never
        // partway through a draw. The title bitmap and speaker rectangle keep the width they got
        // in surfaceCreated.
        synchronized (holder) {
            m_dispWidth = width;
            m_dispHeight = height;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        m_surfaceDone = false;
    }

    public void setDisplayMode(int displayMode) {
        m_displayMode = displayMode;
    }

    public void setFps(int fps) {
        m_fps = fps;
    }

    public void setQuality(int quality) {
        m_quality = quality;
    }

    public float getScaleFactor() {
        return m_scaleFactor;
    }

    public void setScaleFactor(float factor) {
        m_scaleFactor = factor;
    }

    public float getFocusX() {
        return m_focusX;
    }

    public void setFocusX(float focusX) {
        m_focusX = focusX;
    }

    public float getFocusY() {
        return m_focusY;
    }

    public void setFocusY(float focusY) {
        m_focusY = focusY;
    }

    public void setHandler(BaseSecurityMediaViewHandler handler) {
        this.m_handler = handler;
    }

    public void setCamera(Camera camera) {
        m_camera = camera;
    }

    public void setStartAndStopDate(String start, String stop) {
        m_startDate = start;
        m_stopDate = stop;
    }

    public abstract void doVideoRendering(byte[] data);

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public int getConnectionId() {
        return m_connectionId;
    }

    public void setIsPlayback(boolean isPlayback) {
        this.m_isPlayback = isPlayback;
    }

    public void setEstimatedSize(int width, int height) {
        // Only use the estimate while no size is known yet.
        if (m_dispWidth == 0 && m_dispHeight == 0) {
            m_dispWidth = width;
            m_dispHeight = height;
        }
    }

    public boolean getAudioIsStreaming() {
        return m_audioIsStreaming;
    }

    public boolean getClipHasAudio() {
        return m_clipHasAudio;
    }

    abstract public void startVideo();

    /*
     * Rendering Methods
     */

    // Determine how this image should be moved to the surface.
    // This takes the actual bitmap size into account along with the display mode.
    protected Rect destRect(int bmw, int bmh) {
        // Example for mode 4 on an 800x480 view with a 640x480 frame: the aspect is 1.333, so a
        // width of 800 would need a height of 600. That exceeds 480, so height becomes 480 and
        // width 640, centred at x 80, y 0. Because y is under 30, an offset of 30 pushes the top
        // down and pulls each side in by 15, giving Rect(95, 30, 705, 480).
        Rect toReturn = null;

        // Mode 1 keeps the frame's own size. A frame larger than the view gets a negative left and
        // top and is clipped by the canvas.
        if (m_displayMode == 1) {
            int tempx = (m_dispWidth / 2) - (bmw / 2);
            int tempy = (m_dispHeight / 2) - (bmh / 2);
            toReturn = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);

        } else if (m_displayMode == 4) {
            float bmasp = (float) bmw / (float) bmh;

            // Calculate how large we can make the image in our current frame...
            int width = m_dispWidth;
            int height = (int) (width / bmasp);
            if (height > m_dispHeight) {
                height = m_dispHeight;
                width = (int) (height * bmasp);
            }

            int tempx = (m_dispWidth / 2) - (width / 2);
            int tempy = (m_dispHeight / 2) - (height / 2);
            int offset = 0;
            // Keeps the top clear of the 30-pixel title bar. Trimming half the offset from each
            // side takes as much off the width as the height loses, so the proportions stay
            // roughly the same.
            if (tempy < 30) {
                offset = 30 - tempy;
            }
            toReturn = new Rect(tempx + (offset / 2), tempy + offset, width + tempx - (offset / 2), height + tempy);

        } else if (m_displayMode == 8) {
            // Mode 8 ignores the frame's aspect ratio and covers the title bar.
            toReturn = new Rect(0, 0, m_dispWidth, m_dispHeight);
        }

        return toReturn;
    }

    public void drawBackgroundAndName(Canvas c) {
        // A caller that passes a canvas already holds its lock and posts it itself; when null is
        // passed, this method locks the surface and posts the canvas afterwards.
        boolean should_unlock = false;

        if (c == null) {
            c = m_surfaceHolder.lockCanvas();
            should_unlock = true;
        }

        if (m_surfaceDone) {
            try {
                synchronized (m_surfaceHolder) {
                    // Reset to black.
                    c.drawColor(Color.BLACK);

                    // Top bar.
                    c.drawBitmap(m_titleBitmap, null, m_titleBarRect, m_overlayPaint);
                    // The speaker icon appears only for audio cameras, enabled or disabled
                    // according to m_audioIsStreaming, which is why starting or stopping audio
                    // calls this method again.
                    if (m_camera != null && m_camera.getIsAudio()) {
                        c.drawBitmap(m_audioIsStreaming ? m_speakerEnabled : m_speakerDisabled, null, m_speakerRect,
                                m_overlayPaint);
                    }

                    // Write the text.
                    m_overlayPaint.setShader(null);
                    m_overlayPaint.setColor(Color.WHITE);
                    c.drawText(m_name, 5, 20, m_overlayPaint);
                }
            } finally {
                if (should_unlock && c != null) {
                    m_surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    public void drawBackgroundAndNameWithFrame() {
        // Always locks its own canvas; unlike drawBackgroundAndName, callers cannot pass one in.
        Canvas c = m_surfaceHolder.lockCanvas();

        if (m_surfaceDone && c != null) {
            try {
                synchronized (m_surfaceHolder) {
                    // Reset to black.
                    c.drawColor(Color.BLACK);

                    // Top bar.
                    c.drawBitmap(m_titleBitmap, null, m_titleBarRect, m_overlayPaint);
                    if (m_camera != null && m_camera.getIsAudio()) {
                        c.drawBitmap(m_audioIsStreaming ? m_speakerEnabled : m_speakerDisabled, null, m_speakerRect,
                                m_overlayPaint);
                    }

                    // Write the text.
                    m_overlayPaint.setShader(null);
                    m_overlayPaint.setColor(Color.WHITE);
                    c.drawText(m_name, 5, 20, m_overlayPaint);

                    // Draw the image.
                    if (m_lastFrame != null) {
                        // Placement is worked out again on every draw from the current display
                        // size and mode.
                        Rect destRect = destRect(m_lastFrame.getWidth(), m_lastFrame.getHeight());
                        if (!m_lastFrame.isRecycled()) {
                            c.drawBitmap(m_lastFrame, null, destRect, m_overlayPaint);
                        }
                    }
                }
            } finally {
                m_surfaceHolder.unlockCanvasAndPost(c);
            }
        }
    }

    /*
     * Streaming Control Methods
     */
    public void startAudio() {

        // We need a URL.
        String streamURL = m_camera.getStreamURL("audio/basic", "32", "32", 30, 100);
        // Live audio is the default; playback replaces it with a recorded URL bounded by
        // m_startDate and m_stopDate, so setStartAndStopDate must be called first. m_camera must
        // be set, since its URLs, server and auth string are all read here.
        if (m_isPlayback == true) {
            streamURL = m_camera.getRecordedStreamURL("audio/basic", "32", "32", m_startDate, m_stopDate, 30, 100);
        }

        // Now stream the network to the surface.
        m_audioStreamer = new HTTPMultipartStreamer(m_camera.getServer(), streamURL, this);
        m_audioStreamer.setBasicAuthString(this.m_camera.getAuthString());
        m_audioStreamer.setNoDataTimeout(m_isPlayback);

        // Set StreamCookie
        if (TouchViewMobile.streamCookie != null) {
            // Sends back the stream cookie saved from an earlier response's Set-Cookie header,
            // which is shared across views through TouchViewMobile.
            m_audioStreamer.setRequestCookie("stream=" + TouchViewMobile.streamCookie);
        }

        // Connect.
        m_audioStreamer.connect();
        // Set right after connect so that the redraw below shows the enabled speaker icon. The
        // AudioTrack itself is built later, when the audio stream's main headers arrive.
        m_audioIsStreaming = true;
        this.drawBackgroundAndName(null);
    }

    private void doAudioRendering(byte[] data) {
        // Each mu-law byte becomes one 16-bit sample, so a 160-byte part turns into 160 samples.
        // m_audioTrack must already exist, which holds only once the audio stream's main headers
        // have been received.
        short[] audio = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            audio[i] = MuLaw_Decode(data[i]);
        }
        m_audioTrack.write(audio, 0, audio.length);
    }

    public void stop() {
        // Stops both video and audio.
        if (m_videoIsStreaming) {
            m_videoStreamer.disconnect();
            m_videoIsStreaming = false;
        }
        if (m_audioIsStreaming) {
            m_audioStreamer.disconnect();
            m_audioIsStreaming = false;
            drawBackgroundAndName(null);
            // The track can still be null if audio stops before its headers have arrived.
            if (m_audioTrack != null) {
                m_audioTrack.stop();
            }
        }
    }

    /**
     * Same audio teardown as stop, but video keeps running.
     */
    public void stopAudio() {
        // Stops audio only.
        if (m_audioIsStreaming) {
            m_audioStreamer.disconnect();
            m_audioIsStreaming = false;
            drawBackgroundAndName(null);
            if (m_audioTrack != null) {
                m_audioTrack.stop();
            }
        }
    }

    /*
     * Delegate Methods
     */

    @Override
    public void receivedMainResponseHeaders(HashMap<String, String> headers, HTTPMultipartStreamer source) {
        // Check for "Set-Cookie" and Save StreamCookie
        if (headers.containsKey("Set-Cookie")) {
            String setCookie = headers.get("Set-Cookie");
            if (setCookie.contains("stream=")) {
                // 7 is the length of "stream=". Example: "stream=abc; Path=/" saves "abc". If
                // there is no ';', the value runs to the end of the header.
                int start = setCookie.indexOf("stream=") + 7;
                int end = setCookie.indexOf(';', start);
                if (end < 0) {
                    end = setCookie.length();
                }
                TouchViewMobile.streamCookie = setCookie.substring(start, end);
            }
        }

        // Now before anything else, we need to save the Connection-ID
        if (source == m_videoStreamer) {
            if (headers.containsKey("Connection-ID")) {
                String connID = headers.get("Connection-ID");
                if (!"".equals(connID)) {
                    m_connectionId = Integer.parseInt(connID);
                }
            }
        }

        // Taken from whichever stream sends it; Boolean.parseBoolean treats anything other than
        // "true", in any case, as false.
        if (headers.containsKey("Has-Audio")) {
            m_clipHasAudio = Boolean.parseBoolean(headers.get("Has-Audio"));
        }

        // Audio initialize.
        if (source == m_audioStreamer) {
            // These defaults are used when the audio headers leave out the channel count or the
            // sample rate.
            int channels = 1; // mono
            int sampleRate = 8000; // 8k Hz
            if (headers.containsKey("Audio-Num-Channels")) {
                channels = Integer.parseInt(headers.get("Audio-Num-Channels"));
            }
            if (headers.containsKey("Audio-Sample-Rate")) {
                sampleRate = Integer.parseInt(headers.get("Audio-Sample-Rate"));
            }

            // Create AudioTrack Objects
            int format = AudioFormat.ENCODING_PCM_16BIT; // TODO: Don't hard code this here.
            // The track rate is the sample rate times the channel count; for example, 8000 Hz with
            // 2 channels gives 16000.
            int trackSampleRate = sampleRate * channels;
            int channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
            if (channels == 1) {
                channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
            }
            int minBufferSize = AudioTrack.getMinBufferSize(trackSampleRate, channelConfiguration, format);
            // The track of an earlier audio stream is released before it is replaced.
            if (m_audioTrack != null) {
                m_audioTrack.release();
            }
            // Streaming mode with the smallest buffer the platform allows. play is started here,
            // so doAudioRendering only has to write.
            m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, trackSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    format, minBufferSize, AudioTrack.MODE_STREAM);
            m_audioTrack.play();
        }

        // Notify the handler.
        m_handler.didReceiveMainResponseHeaders();
    }

    @Override
    public void receivedMultipartHeaders(HashMap<String, String> headers, HTTPMultipartStreamer source) {

        // Copy the X-Date header locally
        if (source == m_videoStreamer) {
            // Only the video stream's part headers are read; each frame's date and camera status
            // replace the earlier values.
            if (headers.containsKey("X-Date")) {
                m_lastImageDate = headers.get("X-Date");
            }

            // Copy the camera status
            if (headers.containsKey("Camera-Status")) {
                m_cameraStatus = Integer.parseInt(headers.get("Camera-Status"));
            }
        }
    }

    @Override
    public void receivedMultipartData(byte[] data, HTTPMultipartStreamer source) {
        // Routes each part by its source: video goes to the subclass renderer and audio to mu-law
        // decoding. A part from any other streamer is dropped.
        if (source == m_videoStreamer) {
            this.doVideoRendering(data);
        }

        if (source == m_audioStreamer) {
            this.doAudioRendering(data);
        }
    }

    @Override
    public void encounteredError(String error, HTTPMultipartStreamer source) {
        // We probably shouldn't stop over serious errors until the user
        // presses the stop button or we switch feeds or what-have-you.
        // But we can update the last frame.
        m_name = "Connecting...";
        // Redraws the bar with the reset name over the last frame, if there is one; the streams
        // themselves are not stopped here.
        this.drawBackgroundAndNameWithFrame();
    }

    @Override
    public void reachedEndOfStream(HTTPMultipartStreamer source) {
        // We should just let them know we reached the end.
        m_handler.didReachEndOfStream();
    }

    /**
     * Example: 0xFF inverts to 0x00, with the sign clear and position 5, giving (32 | 0 | 1) - 33
     * = 0. 0x00 inverts to 0xFF, so the sign is set and 0x7F remains; position is 7 + 5 = 12,
     * giving (4096 | 3840 | 128) - 33 = 8031, which is returned as -8031.
     */
    private short MuLaw_Decode(byte number) {
        byte MuLawBias = 33;
        short sign = 0;

        // G.711 mu-law bytes are stored inverted. After flipping, the top bit is the sign, the
        // next three bits are the segment and the low four bits are the mantissa.
        number = (byte) ~number;

        if ((number & 0x80) > 0) // Test highest bit
        {
            number &= 0x7F; // reset highest bit
            sign = -1;
        }

        // Segments 0 to 7 map to shifts 5 to 12.
        byte position = (byte) ((((number & 0xF0) >> 4) + 5));

        short decoded = (short) (((1 << position) | ((number & 0x0F) << (position - 4))
                | (1 << (position - 5))) - MuLawBias);

        decoded = (short) (sign != 0 ? -decoded : decoded);

        /*
         * Since we're get +/1 8159, we don't have to worry about values exceeding
         * short.MinValue or short.MaxValue
         */
        return (decoded);
    }

}
