// Stand-in for the optional beauty plug-in that PluginUtils loads by class name (a separate library).
package cn.rongcloud.rtc.plugin.beauty;

import android.content.Context;
import android.opengl.GLES20;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.plugin.FaceBeautifierPlugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Whitening, between start() and stop(): lifts the brightness of each pixel by a quarter of what is
 * left to white. NV21 frames are changed in their Y plane; RGB texture frames are drawn into the
 * plug-in's own texture, which then replaces the frame's texture id.
 */
public class FaceBeautifierPluginImpl extends FaceBeautifierPlugin {
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(sTexture, vTexCoord);\n"
            + "  gl_FragColor = vec4(color.rgb + (1.0 - color.rgb) * 0.25, color.a);\n"
            + "}\n";

    private volatile boolean started;
    private int program;
    private int framebuffer;
    private int texture;
    private int width;
    private int height;
    private FloatBuffer vertices;
    private FloatBuffer texCoords;

    @Override
    public void init(Context context) {
    }

    @Override
    public void unInit() {
        started = false;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public void processFrame(RCRTCVideoFrame frame, FrameType type, int isFrontCamera) {
        if (!started || frame == null) {
            return;
        }
        if (type == FrameType.NV21) {
            byte[] data = frame.getData();
            int lumaSize = Math.min(data.length, frame.getWidth() * frame.getHeight());
            for (int i = 0; i < lumaSize; i++) {
                int y = data[i] & 0xff;
                data[i] = (byte) (y + (255 - y) / 4);
            }
        } else {
            frame.setTextureId(draw(frame.getTextureId(), frame.getWidth(), frame.getHeight()));
        }
    }

    private int draw(int rgbTexture, int frameWidth, int frameHeight) {
        if (program == 0) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
            vertices = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
            texCoords = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);
        }
        if (texture == 0 || frameWidth != width || frameHeight != height) {
            width = frameWidth;
            height = frameHeight;
            if (texture != 0) {
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            }
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                    texture, 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return texture;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
