// Stand-in for the 360 renderer's com.raltania.vrcore.SurfaceRender (the vendor library is not
// available). A GLSurfaceView.Renderer that owns the external (OES) texture the video is drawn
// into and the SurfaceTexture on it; the picture itself is drawn by SurfaceRenderImpl, which its
// RenderListener drives. RenderView calls it as a GL thread would: onSurfaceCreated (texture and
// SurfaceTexture made, then surfaceCreateFinish), onSurfaceChanged, then onDrawFrame per frame.
package com.raltania.vrcore;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SurfaceRender implements GLSurfaceView.Renderer {

    public interface RenderListener {
        void surfaceCreateFinish();

        void surfaceChanged(int width, int height);

        void renderFrame();
    }

    private RenderListener mRenderListener = null;
    private SurfaceTexture mSurfaceTexture = null;
    private int mTextureId = 0;

    public SurfaceRender(Context context) {
    }

    public void setRenderListener(RenderListener listener) {
        mRenderListener = listener;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public int getTextureId() {
        return mTextureId;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // A new surface means a new texture, so the SurfaceTexture on the old one is let go.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = new SurfaceTexture(mTextureId);

        if (mRenderListener != null) {
            mRenderListener.surfaceCreateFinish();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        if (mRenderListener != null) {
            mRenderListener.surfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
        }
        if (mRenderListener != null) {
            mRenderListener.renderFrame();
        }
    }
}
