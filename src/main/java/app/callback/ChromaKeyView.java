/*
 * Draws video frames streamed into a SurfaceTexture onto a transparent GL surface, with a shader
 * that makes green-dominant pixels see-through. onSurfaceCreated builds the shader program and
 * external texture on the GL thread, wraps the texture in a SurfaceTexture, and posts a
 * SurfaceTask that hands a Surface over it to callback. Each new frame fires onFrameAvailable,
 * which sets frameAvailable under the view's lock and requests a render. onDrawFrame then latches
 * the frame and draws a full-screen quad. Once a frame is latched, frameReady stays true, so later
 * redraws reuse the last latched image.
 */
package app.callback;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.thinkelution.mugamstudy.MainActivity;

import kotlin.jvm.functions.Function1;

public final class ChromaKeyView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Receives the Surface built over surfaceTexture, through SurfaceTask mode 0, which the view
     * posts to its UI thread.
     */
    public final Function1 callback;
    /**
     * Created on the GL thread in onSurfaceCreated and read by onDrawFrame and SurfaceTask; null
     * before that and after SurfaceTask mode 1 releases it.
     */
    public android.graphics.SurfaceTexture surfaceTexture;
    /**
     * GL name of the external OES texture that surfaceTexture streams frames into.
     */
    public int textureId;
    public int program;
    public final java.nio.FloatBuffer vertexBuffer;
    /**
     * Texture-coordinate transform fetched with each latched frame and passed to the vertex shader
     * as textureMatrix.
     */
    public final float[] transformMatrix = new float[16];
    /**
     * Set by onFrameAvailable, which may run off the GL thread, and cleared when onDrawFrame
     * latches the frame; both sides touch it inside synchronized (this).
     */
    public volatile boolean frameAvailable;
    /**
     * Stays false until the first frame is latched, so nothing is drawn from an empty texture.
     */
    public volatile boolean frameReady;

    public ChromaKeyView(MainActivity activity, Function1 callback) {
        super(activity);
        this.callback = callback;
        // Interleaved triangle-strip quad, four floats per vertex: x, y in clip space then u, v
        // texture coordinates, so (-1,-1) maps to (0,0) and (1,1) to (1,1).
        float[] vertices = new float[]{-1f,-1f,0f,0f,1f,-1f,1f,0f,-1f,1f,0f,1f,1f,1f,1f,1f};
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order; 16 floats take 64 bytes.
        java.nio.FloatBuffer buffer = java.nio.ByteBuffer.allocateDirect(vertices.length * 4).order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(vertices);
        buffer.position(0);
        this.vertexBuffer = buffer;
        setEGLContextClientVersion(2);
        // Asks for 8 bits per RGBA channel and a 16-bit depth buffer; the alpha channel carries
        // the shader's transparency.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // A translucent surface placed on top lets pixels with zero alpha show the views beneath
        // it.
        getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        // Asks to keep the GL context, and with it the program and texture, while the view is
        // paused.
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        // Draws only on requestRender, which onFrameAvailable calls for each new frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Compiles one shader on the current GL context and returns its name. A compile failure throws
     * IllegalStateException with the driver's info log, and that exception propagates out of
     * onSurfaceCreated.
     */
    public static int compileShader(int type, String source) {
        int shader = android.opengl.GLES20.glCreateShader(type);
        android.opengl.GLES20.glShaderSource(shader, source);
        android.opengl.GLES20.glCompileShader(shader);
        int[] status = new int[1];
        android.opengl.GLES20.glGetShaderiv(shader, android.opengl.GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = android.opengl.GLES20.glGetShaderInfoLog(shader);
            throw new IllegalStateException(log.toString());
        }
        return shader;
    }

    @Override
    public final void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
        // Clears to fully transparent first, so when no frame is drawn the surface shows what lies
        // beneath.
        android.opengl.GLES20.glClearColor(0f, 0f, 0f, 0f);
        android.opengl.GLES20.glClear(android.opengl.GLES20.GL_COLOR_BUFFER_BIT);
        // Read once into a local. Before onSurfaceCreated, or after SurfaceTask mode 1, it is null
        // and only the clear is shown.
        SurfaceTexture texture = this.surfaceTexture;
        if (texture == null) return;
        // updateTexImage must run on the GL thread that owns the texture. The lock pairs with
        // onFrameAvailable: a frame flagged after the check keeps frameAvailable true for the next
        // render.
        synchronized (this) {
            if (this.frameAvailable) {
                texture.updateTexImage();
                texture.getTransformMatrix(this.transformMatrix);
                this.frameAvailable = false;
                this.frameReady = true;
            }
        }
        if (!this.frameReady) return;
        android.opengl.GLES20.glUseProgram(this.program);
        // Binds the external texture to unit 0, which the sampler uniform movie is then pointed
        // at.
        android.opengl.GLES20.glActiveTexture(android.opengl.GLES20.GL_TEXTURE0);
        android.opengl.GLES20.glBindTexture(android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        android.opengl.GLES20.glUniform1i(android.opengl.GLES20.glGetUniformLocation(this.program, "movie"), 0);
        android.opengl.GLES20.glUniformMatrix4fv(android.opengl.GLES20.glGetUniformLocation(this.program, "textureMatrix"), 1, false, this.transformMatrix, 0);
        // Uniform and attribute locations are looked up by name each frame; the names must match
        // the shader sources in onSurfaceCreated.
        int position = android.opengl.GLES20.glGetAttribLocation(this.program, "position");
        int coordinate = android.opengl.GLES20.glGetAttribLocation(this.program, "textureCoordinate");
        // Stride 16 bytes is four floats per vertex; float offset 0 starts the x, y pair.
        this.vertexBuffer.position(0);
        android.opengl.GLES20.glEnableVertexAttribArray(position);
        android.opengl.GLES20.glVertexAttribPointer(position, 2, android.opengl.GLES20.GL_FLOAT, false, 16, this.vertexBuffer);
        // glVertexAttribPointer starts from the buffer's current position, so moving to float 2
        // makes this attribute read the u, v pair.
        this.vertexBuffer.position(2);
        android.opengl.GLES20.glEnableVertexAttribArray(coordinate);
        android.opengl.GLES20.glVertexAttribPointer(coordinate, 2, android.opengl.GLES20.GL_FLOAT, false, 16, this.vertexBuffer);
        // Four vertices as a strip form two triangles that cover the whole viewport.
        android.opengl.GLES20.glDrawArrays(android.opengl.GLES20.GL_TRIANGLE_STRIP, 0, 4);
        android.opengl.GLES20.glDisableVertexAttribArray(position);
        android.opengl.GLES20.glDisableVertexAttribArray(coordinate);
    }

    /**
     * May arrive off the GL thread, so it only flags the frame and requests a render;
     * updateTexImage is left to onDrawFrame.
     */
    @Override public void onFrameAvailable(SurfaceTexture texture) {
        synchronized (this) { frameAvailable = true; }
        requestRender();
    }

    @Override public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {
        android.opengl.GLES20.glViewport(0, 0, width, height);
    }

    @Override public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        // The vertex shader passes the quad position through and maps each texture coordinate
        // through textureMatrix into uv.
        String vertex = "attribute vec2 position;\nattribute vec2 textureCoordinate;\nuniform mat4 textureMatrix;\nvarying vec2 uv;\nvoid main() { gl_Position = vec4(position, 0.0, 1.0); uv = (textureMatrix * vec4(textureCoordinate, 0.0, 1.0)).xy; }";
        // key is the smaller of green minus red and green minus 0.70, so a pixel is keyed only
        // when green is both well above red and bright. alpha falls from 1 at key 0.07 to 0 at key
        // 0.19. For example, color (0.1, 0.9, 0.2) gives key min(0.8, 0.2) = 0.2 and alpha 0.
        // Green is then capped at 0.02 above the larger of red and blue, and the color is
        // premultiplied by alpha.
        String fragment = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES movie;\nvarying vec2 uv;\nvoid main() {\n  vec3 color = texture2D(movie, uv).rgb;\n  // OmniAvatar's backdrop can drift from green to cyan during speech.\n  float key = min(color.g - color.r, color.g - 0.70);\n  float alpha = 1.0 - smoothstep(0.07, 0.19, key);\n  color.g = min(color.g, max(color.r, color.b) + 0.02);\n  gl_FragColor = vec4(color * alpha, alpha);\n}";
        int vertexShader = compileShader(android.opengl.GLES20.GL_VERTEX_SHADER, vertex);
        int fragmentShader = compileShader(android.opengl.GLES20.GL_FRAGMENT_SHADER, fragment);
        // Links both shaders; a link failure throws with the program's info log, as compileShader
        // does.
        this.program = android.opengl.GLES20.glCreateProgram();
        android.opengl.GLES20.glAttachShader(this.program, vertexShader);
        android.opengl.GLES20.glAttachShader(this.program, fragmentShader);
        android.opengl.GLES20.glLinkProgram(this.program);
        int[] status = new int[1];
        android.opengl.GLES20.glGetProgramiv(this.program, android.opengl.GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = android.opengl.GLES20.glGetProgramInfoLog(this.program);
            throw new IllegalStateException(log.toString());
        }
        int[] ids = new int[1];
        // Creates the texture the SurfaceTexture streams into. Linear filtering and clamp-to-edge
        // wrapping are set because the external-image extension limits external textures to these
        // kinds of parameters.
        android.opengl.GLES20.glGenTextures(1, ids, 0);
        this.textureId = ids[0];
        android.opengl.GLES20.glBindTexture(android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, android.opengl.GLES20.GL_TEXTURE_MIN_FILTER, android.opengl.GLES20.GL_LINEAR);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, android.opengl.GLES20.GL_TEXTURE_MAG_FILTER, android.opengl.GLES20.GL_LINEAR);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, android.opengl.GLES20.GL_TEXTURE_WRAP_S, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
        android.opengl.GLES20.glTexParameteri(android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, android.opengl.GLES20.GL_TEXTURE_WRAP_T, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
        // Created here because the SurfaceTexture must attach to a texture name on this GL
        // context.
        SurfaceTexture texture = new SurfaceTexture(this.textureId);
        texture.setOnFrameAvailableListener(this);
        this.surfaceTexture = texture;
        // surfaceTexture is assigned before posting, so SurfaceTask can read it when it runs on
        // the UI thread.
        post(new SurfaceTask(this, 0));
    }
}
