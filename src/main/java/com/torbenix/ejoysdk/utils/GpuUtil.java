package com.torbenix.ejoysdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import org.json.JSONObject;

/**
 * The GPU's vendor, renderer and OpenGL ES version, read from an OpenGL ES context: the one that
 * is current on the calling thread (Lua's calls come on the engine's GL thread), else a small
 * off-screen context made for the purpose.
 */
public class GpuUtil {
    private static final String TAG = "GpuUtil";

    /** Answers cbid with readGpuInfo's answer, read off the calling thread. */
    public static void getGpuInfoWithCbid(final int cbid, JSONObject params, byte[] chunk) {
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                LuaCall.onAsyncCallResponse(cbid, readGpuInfo(EjoySDK.getInstance().getAppCtx()), null);
            }
        });
    }

    /**
     * {"succ", "vendor", "renderer", "version", "gl_es_version"}; succ is false (with msg) when
     * no OpenGL ES context could be made or it reports no strings.
     */
    public static JSONObject readGpuInfo(Context context) {
        JSONObject result = new JSONObject();
        JsonUtil.putString(result, "gl_es_version", getGlEsVersion(context));
        String error;
        if (!isNone(EGL14.eglGetCurrentContext(), EGL14.EGL_NO_CONTEXT)) {
            error = readStrings(result);
        } else {
            error = readWithOwnContext(result);
        }
        JsonUtil.putObject(result, "succ", error == null);
        if (error != null) {
            JsonUtil.putString(result, "msg", error);
            LogUtil.w(TAG, "gpu info: " + error);
        }
        return result;
    }

    /** The OpenGL ES version that the device declares, like "3.2"; "" when unknown. */
    public static String getGlEsVersion(Context context) {
        ActivityManager am = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
        return info == null || info.reqGlEsVersion == ConfigurationInfo.GL_ES_VERSION_UNDEFINED ? "" : info.getGlEsVersion();
    }

    private static String readStrings(JSONObject result) {
        String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        if (vendor == null && renderer == null && version == null) {
            return "the GL context reports no strings";
        }
        JsonUtil.putString(result, "vendor", vendor == null ? "" : vendor);
        JsonUtil.putString(result, "renderer", renderer == null ? "" : renderer);
        JsonUtil.putString(result, "version", version == null ? "" : version);
        return null;
    }

    /** True for a missing handle or EGL's "no" handle. */
    private static boolean isNone(Object handle, Object none) {
        return handle == null || handle.equals(none);
    }

    private static String readWithOwnContext(JSONObject result) {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (isNone(display, EGL14.EGL_NO_DISPLAY)) {
            return "no EGL display";
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return "eglInitialize failed: " + EGL14.eglGetError();
        }
        int[] configAttribs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0)
                || count[0] < 1 || configs[0] == null) {
            return "no EGL config for OpenGL ES 2";
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (isNone(context, EGL14.EGL_NO_CONTEXT)) {
            return "eglCreateContext failed: " + EGL14.eglGetError();
        }
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
        String error;
        if (isNone(surface, EGL14.EGL_NO_SURFACE)) {
            error = "eglCreatePbufferSurface failed: " + EGL14.eglGetError();
        } else if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            error = "eglMakeCurrent failed: " + EGL14.eglGetError();
        } else {
            error = readStrings(result);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        if (!isNone(surface, EGL14.EGL_NO_SURFACE)) {
            EGL14.eglDestroySurface(display, surface);
        }
        EGL14.eglDestroyContext(display, context);
        // The default display is shared with the engine's renderer: it is not terminated here.
        return error;
    }
}
