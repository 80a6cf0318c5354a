// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private Type type;
    private int id;
    private Matrix transformMatrix;
    private final float[] originalMatrix;

    public TextureBufferImpl(int width, int height, Type type, int id, float[] originalMatrix) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.originalMatrix = originalMatrix;
        this.transformMatrix = RendererCommon.convertMatrixToAndroidGraphicsMatrix(originalMatrix);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public int getTextureId() {
        return id;
    }

    public void setTextureId(int id) {
        this.id = id;
    }

    @Override
    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    public void setTransformMatrix(Matrix transformMatrix) {
        this.transformMatrix = transformMatrix;
    }

    public float[] getOriginalMatrix() {
        return originalMatrix;
    }
}
