/*
 * Draws a video stream from an external OES texture across the whole view with OpenGL ES 2.0.
 * onSurfaceCreated, on the GL thread, builds the texture, the shader program and a SurfaceTexture
 * on that texture, then calls the RenderListener; the producer's frames raise a flag through
 * onFrameAvailable under the renderer's lock. Each onDrawFrame latches the latest frame when the
 * flag is set, takes its transform matrix and redraws, and without a new frame it redraws the
 * previous one.
 */
package com.selvolin.guardzilla2.rendering;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for GzGLSurfaceView. It owns an external (OES) texture and the SurfaceTexture built on
 * it; whoever produces the video (camera stream or media player) draws into a Surface made from
 * getSurfaceTexture(), and each new frame is drawn across the whole view.
 */
public class GZSurfaceViewRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "GZSurfaceViewRenderer";

    /**
     * Called on the GL thread at the end of every onSurfaceCreated, when getSurfaceTexture already
     * returns the new SurfaceTexture.
     */
    public interface RenderListener {
        void SurfaceCreateFinish();
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * samplerExternalOES, enabled by the extension line, is needed to sample a
     * GL_TEXTURE_EXTERNAL_OES texture; sampler2D cannot read one.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    // Two triangles as a strip covering the view, with the matching texture corners.
    private static final float[] VERTICES = {
            -1f, -1f,
             1f, -1f,
            -1f,  1f,
             1f,  1f,
    };
    /**
     * Same corner order as VERTICES, so (-1,-1) takes (0,0) and (1,1) takes (1,1); the stream's
     * orientation and crop come from uTexMatrix.
     */
    private static final float[] TEX_COORDS = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
    };

    private final Activity mActivity;
    private RenderListener mRenderListener = null;
    private SurfaceTexture mSurfaceTexture = null;
    private int mTextureId = 0;
    private int mProgram = 0;
    private int mPositionHandle;
    private int mTexCoordHandle;
    private int mTexMatrixHandle;
    /**
     * Identity until the first frame is latched, then the matrix of the last frame latched.
     */
    private final float[] mTexMatrix = new float[16];
    private final FloatBuffer mVertexBuffer = asFloatBuffer(VERTICES);
    private final FloatBuffer mTexCoordBuffer = asFloatBuffer(TEX_COORDS);
    /**
     * Set by the producer's thread when a frame arrives and cleared by the GL thread once the
     * frame is latched with updateTexImage.
     */
    private boolean mFrameAvailable = false;

    public GZSurfaceViewRenderer(Activity activity) {
        mActivity = activity;
        android.opengl.Matrix.setIdentityM(mTexMatrix, 0);
    }

    public void setRenderListener(RenderListener listener) {
        mRenderListener = listener;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        // External textures allow only CLAMP_TO_EDGE wrapping and no mipmaps, so LINEAR is used
        // for both filters.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mTexMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");

        // A new GL context means a new texture, so the old SurfaceTexture is dropped and the
        // listener is told again; its owner must bind a Surface made from the new one.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);

        if (mRenderListener != null) {
            mRenderListener.SurfaceCreateFinish();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
        // The quad fills clip space, so frames are stretched to the view's size: a 1920x1080 frame
        // in a 1080x1080 view is squeezed horizontally.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The flag is tested and cleared under the lock onFrameAvailable takes, so a frame
        // announced while this block runs sets it again after the clear and is latched on the next
        // draw.
        synchronized (this) {
            if (mFrameAvailable && mSurfaceTexture != null) {
                // updateTexImage must run on the thread that owns the GL context, which is why it
                // is here and not in onFrameAvailable.
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mTexMatrix);
                mFrameAvailable = false;
            }
        }

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        // The transform maps the 0..1 coordinates onto the valid region and orientation of the
        // latched buffer.
        GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false, mTexMatrix, 0);

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);

        // Four vertices as a strip give two triangles, 0-1-2 and 1-2-3, together covering the
        // square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            // Only the flag is set; nothing asks the view to render, so the frame appears at the
            // next draw the view makes, which depends on its render mode.
            mFrameAvailable = true;
        }
    }

    private static FloatBuffer asFloatBuffer(float[] values) {
        // Four bytes per float: each 8-value array takes 32 bytes. position(0) rewinds so GL reads
        // from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is logged and the shader id still returned, so the failure also shows
        // as a link error in createProgram.
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }
}
