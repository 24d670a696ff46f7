/*
 * Holds one camera slot of a layout: the slot id, the camera id, the owning server id and an
 * optional child server id, plus a caption and a snapshot URL; only the two server ids can change
 * after construction.
 */
package com.talvolin.completeviewnvr.utils;

public class CameraInfo {
    private String caption;
    private final String snapshotURL;
    private long serverId;
    /**
     * Set to -1 when the five-argument constructor is used.
     */
    private long childServerId;
    private final int cameraId;
	private final int id;
	
    public CameraInfo(int layoutCameraId, long serverId, long childServerId, int cameraId, String caption, String snapshotURL) {
		this.caption = caption;
		this.snapshotURL = snapshotURL;
		this.serverId = serverId;
		this.childServerId = childServerId;
		// layoutCameraId becomes id.
		this.cameraId = cameraId;
		this.id = layoutCameraId;
	}
    
    public CameraInfo(int layoutCameraId, long serverId, int cameraId, String caption, String snapshotURL) {
    	// Delegates with childServerId -1.
    	this(layoutCameraId, serverId, -1, cameraId, caption, snapshotURL);
    }

    public int getId() {
		return id;
	}
    
    public int getCameraId() {
        return cameraId;
    }
	
    public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public long getChildServerId() {
		return childServerId;
	}

	public void setChildServerId(long childServerId) {
		this.childServerId = childServerId;
	}

	public String getCaption() {
		return caption;
	}

	public String getSnapshotURL() {
		return snapshotURL;
	}
}
