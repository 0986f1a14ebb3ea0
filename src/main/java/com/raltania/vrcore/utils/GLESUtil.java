/*
 * Static OpenGL ES 3.0 helpers for error checks, for binding a texture to a unit and setting its
 * sampler uniform, and for small 3-vector math.
 */
package com.raltania.vrcore.utils;

import android.opengl.GLES11Ext;
import android.opengl.GLES30;

public class GLESUtil {
	public static void checkGlError(String op) {
		int error;
		while ((error = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
			// Throwing inside the loop stops at the first queued error, so any later errors stay
			// pending.
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	public static boolean bindTextureOES(int id, int idx, int unit, int target) {
		// Texture id 0 is treated as absent: false is returned and no GL state changes.
		if (id == 0) {
			return false;
		}
		GLES30.glActiveTexture(unit);
		GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id);
		GLESUtil.checkGlError("bindTextureOES");
		GLES30.glUniform1i(idx, target);
		return true;
	}

	public static boolean bindTexture2D(int id, int idx, int texture, int target) {
		if (id == 0) {
			return false;
		}
		GLES30.glActiveTexture(texture);
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id);
		GLESUtil.checkGlError("bindTexture2D");
		GLES30.glUniform1i(idx, target);
		return true;
	}

	public static float dotProduct(final float[] v1, final float[] v2) {
		return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
	}

	// cross product v2 x v1
	public static float[] getRotationAxis(final float[] v1, final float[] v2) {
		float[] axis = new float[3];
		// Example: v1 = (1,0,0) and v2 = (0,1,0) give the axis (0,0,-1).
		axis[0] = v2[1] * v1[2] - v2[2] * v1[1];
		axis[1] = v2[2] * v1[0] - v2[0] * v1[2];
		axis[2] = v2[0] * v1[1] - v2[1] * v1[0];
		return (axis);
	}
}
