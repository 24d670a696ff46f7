package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.talvolin.completeviewnvr.utils.HTTPMultipartStreamer;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

/**
 * Shows a camera's MJPEG stream, live or recorded: each part of the multipart stream is one JPEG
 * frame, drawn under the title bar with the camera's name and the pinch zoom the user set.
 */
public class MJPEGSecurityMediaView extends BaseSecurityMediaView {

    public MJPEGSecurityMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The callers pass the frame rate before the quality, the base class takes them the other
     * way round.
     */
    public MJPEGSecurityMediaView(Context context, BaseSecurityMediaViewHandler handler, int fps, int quality) {
        super(context, handler, quality, fps);
    }

    @Override
    public void startVideo() {
        if (m_videoIsStreaming) {
            m_videoStreamer.disconnect();
        }

        String streamURL = m_camera.getStreamURL("image/jpeg", "" + m_dispHeight, "" + m_dispWidth, m_fps, m_quality);
        if (m_isPlayback) {
            streamURL = m_camera.getRecordedStreamURL("image/jpeg", "" + m_dispHeight, "" + m_dispWidth, m_startDate, m_stopDate, m_fps, m_quality);
        }

        m_videoStreamer = new HTTPMultipartStreamer(m_camera.getServer(), streamURL, this);
        m_videoStreamer.setBasicAuthString(m_camera.getAuthString());
        m_videoStreamer.setNoDataTimeout(m_isPlayback);
        if (TouchViewMobile.streamCookie != null) {
            m_videoStreamer.setRequestCookie("stream=" + TouchViewMobile.streamCookie);
        }
        m_videoStreamer.connect();
        m_videoIsStreaming = true;
    }

    /**
     * Runs on the streamer's thread once per frame. The frame's X-Date is already in
     * m_lastImageDate.
     */
    @Override
    public void doVideoRendering(byte[] data) {
        Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (frame == null) {
            return;
        }
        m_lastFrame = frame;
        m_name = m_camera.getName();

        if (m_surfaceDone) {
            Canvas c = m_surfaceHolder.lockCanvas();
            if (c != null) {
                try {
                    drawBackgroundAndName(c);
                    synchronized (m_surfaceHolder) {
                        float focusX = m_focusX < 0 ? m_dispWidth / 2f : m_focusX;
                        float focusY = m_focusY < 0 ? m_dispHeight / 2f : m_focusY;
                        c.save();
                        c.scale(m_scaleFactor, m_scaleFactor, focusX, focusY);
                        Rect dest = destRect(frame.getWidth(), frame.getHeight());
                        c.drawBitmap(frame, null, dest, m_overlayPaint);
                        c.restore();
                    }
                } finally {
                    m_surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }

        if (m_lastImageDate != null) {
            m_handler.didRenderAtTime(m_lastImageDate);
        }
    }
}
