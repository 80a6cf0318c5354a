/*
 * Mutable description of one video frame: either a texture (id, OES or RGB type and transform
 * matrix) or a byte buffer, together with size, rotation and a timestamp in nanoseconds. Setters
 * store values unchecked, so it is up to the producer which of texture or data is filled.
 * RCRTCRemoteVideoFrame extends this class unchanged.
 */
package cn.rongcloud.rtc.base;

public class RCRTCVideoFrame {

    public enum Type {
        OES,
        RGB
    }

    private int textureId;
    private Type textureType;
    /**
     * The matrix and data arrays are kept by reference, not copied, so the caller and the frame
     * share them.
     */
    private float[] transformMatrix;
    private byte[] data;
    private int width;
    private int height;
    private int rotation;
    private long timestamp;

    public RCRTCVideoFrame() {
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public Type getTextureType() {
        return textureType;
    }

    public void setTextureType(Type textureType) {
        this.textureType = textureType;
    }

    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    public void setTransformMatrix(float[] transformMatrix) {
        this.transformMatrix = transformMatrix;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Nanoseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
