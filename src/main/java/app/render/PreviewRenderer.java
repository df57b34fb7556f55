/*
 * Owns one EGL display, context and window surface, an external camera texture, an optional 2D
 * overlay texture and two shader programs, all behind one process-wide instance. setup must run
 * first; the camera then writes into getTextureId, the engine handle is set, and start turns
 * drawing on. Each setThreshold call draws the camera frame, blends the overlay over it and swaps
 * buffers, always on the thread where setup made the context current. release stops drawing at
 * once and runs the teardown on that same thread.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.scanner.CameraError;
import brandmark.BrandmarkScanner;

/**
 * Draws the camera preview and the screen's overlay picture with OpenGL ES 2 on the surface the
 * screen hands over. The camera writes into the external texture made here; each decoded frame is
 * drawn from the core's worker thread, where the EGL context is current.
 */
public class PreviewRenderer {
    /**
     * The single shared renderer; getInstance keeps the first context it is given and ignores
     * later ones.
     */
    private static PreviewRenderer instance;

    /**
     * Passes each vertex's clip-space position through unchanged and hands its texture coordinate
     * to the fragment shaders.
     */
    private static final String VERTEX =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aCoord;\n" +
            "varying vec2 vCoord;\n" +
            "void main() { gl_Position = aPosition; vCoord = aCoord; }\n";
    /**
     * Samples the camera's external texture and scales its colour by 1 minus uDim, so a uDim of
     * 0.3 leaves 70% brightness and 1.0 gives black.
     */
    private static final String CAMERA_FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "uniform float uDim;\n" +
            "varying vec2 vCoord;\n" +
            "void main() { gl_FragColor = texture2D(uTexture, vCoord) * (1.0 - uDim); }\n";
    /**
     * Keeps the overlay bitmap's colour and multiplies its own alpha by uDim, so uDim works as an
     * opacity here rather than a darkening.
     */
    private static final String OVERLAY_FRAGMENT =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uDim;\n" +
            "varying vec2 vCoord;\n" +
            "void main() { vec4 c = texture2D(uTexture, vCoord); gl_FragColor = vec4(c.rgb, c.a * uDim); }\n";
    /**
     * Four vertices as x, y, s, t for a full-screen triangle strip, 16 bytes apiece; the top
     * screen edge (y = 1) takes t = 0, the first row of an uploaded bitmap, so pictures appear
     * upright.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    private final Context context;
    private BrandmarkScanner.ResultListener<CameraError> listener;
    private Handler owner;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private final FloatBuffer quad;

    private int textureId;
    private int overlayTexture;
    private int cameraProgram;
    private int overlayProgram;
    private int viewWidth;
    private int viewHeight;
    private int engineHandle = -1;
    private boolean started;
    private boolean overlayVisible;
    private float overlayAlpha = 1f;
    private String hint;

    private PreviewRenderer(Context context) {
        this.context = context;
        // GL reads vertex data straight from memory, so the buffer must be direct and in native
        // byte order: 16 floats times 4 bytes gives 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end; rewinding to 0 lets the first read start at the
        // first vertex.
        quad.put(QUAD).position(0);
    }

    public static synchronized PreviewRenderer getInstance(Context context) {
        if (instance == null) {
            instance = new PreviewRenderer(context);
        }
        return instance;
    }

    public void setListener(BrandmarkScanner.ResultListener<CameraError> listener) {
        this.listener = listener;
    }

    /**
     * Makes an EGL context current on the calling thread, on the holder's surface, and creates the
     * camera texture and the overlay picture named by overlayId (none when it names no drawable).
     */
    public boolean setup(SurfaceHolder holder, int overlayId, boolean fullscreen, boolean wide) {
        // Without a surface there is nothing to draw on, so setup fails before touching EGL.
        if (holder == null || holder.getSurface() == null) return false;
        // A second setup first tears down everything the previous one made, so GL objects from two
        // contexts are never mixed.
        if (display != EGL14.EGL_NO_DISPLAY) releaseNow();
        // Remembers the thread where the context will be current so that release can post teardown
        // back to it.
        owner = new Handler(Looper.myLooper());
        Rect frame = holder.getSurfaceFrame();
        viewWidth = frame.width();
        viewHeight = frame.height();

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Receives the EGL major and minor version into slots 0 and 1; any failure from here on
        // releases whatever was already made.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return fail();
        // Asks for an 8-bit RGBA config that supports OpenGL ES 2 and on-screen window surfaces;
        // the alpha bits are needed for the overlay's blending.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)) return fail();
        eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], holder.getSurface(),
                new int[]{EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglSurface == null
                || !EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) return fail();

        // External OES textures must use linear or nearest filtering and clamp-to-edge wrapping,
        // which newTexture sets; the camera output is sent to this id.
        textureId = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        cameraProgram = buildProgram(CAMERA_FRAGMENT);
        overlayProgram = buildProgram(OVERLAY_FRAGMENT);
        overlayTexture = loadOverlay(overlayId);
        overlayVisible = false;
        // Only the camera texture and program decide success: a missing overlay picture or an
        // overlay program that fails to link still lets the preview run.
        return textureId > 0 && cameraProgram > 0;
    }

    private boolean fail() {
        releaseNow();
        return false;
    }

    /**
     * Generates one texture, leaves it bound to the given target and sets linear filtering with
     * edge clamping; later uploads and draws rely on that binding.
     */
    private int newTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    private int loadOverlay(int overlayId) {
        Bitmap bitmap;
        try {
            // An unknown resource id throws a RuntimeException and an undecodable one returns
            // null; both end as texture 0, which means no overlay.
            bitmap = BitmapFactory.decodeResource(context.getResources(), overlayId);
        } catch (RuntimeException e) {
            bitmap = null;
        }
        if (bitmap == null) return 0;
        int texture = newTexture(GLES20.GL_TEXTURE_2D);
        // Uploads the bitmap into the texture newTexture just bound; GL keeps its own copy, which
        // is why the bitmap can be recycled right after.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return texture;
    }

    /**
     * Compile status is not read here; a shader that fails to compile shows up as a failed link in
     * buildProgram.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int buildProgram(String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A program that fails to link comes back as 0, which setup and releaseNow treat as no
        // program.
        return linked[0] == GLES20.GL_TRUE ? program : 0;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setEngineHandle(int handle) {
        engineHandle = handle;
    }

    /** Drawing starts once the engine holds a handle for this preview. */
    public boolean start() {
        // Needs both a live window surface and a handle of 0 or more; releaseNow resets the handle
        // to -1, so a new handle must be set after every setup.
        started = eglSurface != EGL14.EGL_NO_SURFACE && engineHandle >= 0;
        return started;
    }

    public boolean isReady() {
        return started;
    }

    /** Draws the frame just taken by the camera; a threshold above 0 dims it while a hint stands. */
    public void setThreshold(float threshold) {
        // Calls before start, or after release, draw nothing and swap nothing.
        if (!started) return;
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The threshold is divided by 10 to get uDim: a threshold of 3 dims the frame to 70%, and
        // 10 or more turns it black.
        draw(cameraProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, threshold / 10f);
        if (overlayTexture > 0) {
            // Blending is on only around the overlay draw, so the camera quad always overwrites
            // the cleared screen fully.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // While visible the overlay's alpha is scaled by the clamped confidence; otherwise
            // uDim is 1 and the bitmap keeps its own alpha.
            draw(overlayProgram, GLES20.GL_TEXTURE_2D, overlayTexture, overlayVisible ? overlayAlpha : 1f);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Shows the finished frame; without the swap nothing drawn here would reach the screen.
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    private void draw(int program, int target, int texture, float dim) {
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aCoord");
        // glVertexAttribPointer reads from the buffer's current position, so the position must be
        // set before each pointer call: 0 for x, y and 2 for s, t, both with a 16-byte stride.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uDim"), dim);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // Both shaders read their texture from unit 0, where it was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void showHint(String hint) {
        this.hint = hint;
    }

    public boolean isOverlayEnabled() {
        return overlayTexture > 0;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    /** Shows the overlay with the engine's confidence as its opacity. */
    public void showOverlay(float confidence, boolean visible) {
        // Clamps the confidence into 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0.
        overlayAlpha = Math.max(0f, Math.min(1f, confidence));
        overlayVisible = visible;
    }

    /**
     * Stops drawing at once; the GL objects are freed on the thread that owns the context, since
     * the camera may close the session from its own thread.
     */
    public void release() {
        // Cleared first and on the calling thread, so setThreshold stops drawing even before the
        // posted teardown runs.
        started = false;
        // With no owner, or on the owner's own thread, teardown runs at once; releaseNow returns
        // early when nothing was set up.
        if (owner == null || owner.getLooper() == Looper.myLooper()) {
            releaseNow();
        } else {
            owner.post(this::releaseNow);
        }
    }

    private void releaseNow() {
        // Returns early when there is no display, so calling it twice, or after a failed
        // eglGetDisplay step reset, does nothing.
        if (display == EGL14.EGL_NO_DISPLAY) return;
        // GL objects are deleted while the context is still current; once it is unbound below,
        // these deletes would no longer reach it.
        if (textureId > 0) GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        if (overlayTexture > 0) GLES20.glDeleteTextures(1, new int[]{overlayTexture}, 0);
        if (cameraProgram > 0) GLES20.glDeleteProgram(cameraProgram);
        if (overlayProgram > 0) GLES20.glDeleteProgram(overlayProgram);
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, eglSurface);
        if (eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, eglContext);
        EGL14.eglTerminate(display);
        // Every handle goes back to its empty value so that a later setup, start or release sees
        // nothing left to use or free.
        display = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        textureId = 0;
        overlayTexture = 0;
        cameraProgram = 0;
        overlayProgram = 0;
        engineHandle = -1;
    }
}
