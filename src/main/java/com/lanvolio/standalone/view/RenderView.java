/*
 * Draws up to 32 video channels on an OpenGL ES 2.0 surface and turns touches into layout,
 * selection and zoom actions. A ChannelLayout module positions each SpriteItem, and onDrawFrame
 * asks it to update before drawing each channel. A channel is drawn either from YUV planes
 * prepared by Dra2JniLib or from a fixed no-signal texture, then OSD labels, text and colored
 * borders are added, and the floating channel is drawn last so it sits on top. channelOrder maps
 * display slots to channel indices and is shared by selection, sorting and listener calls. Touches
 * go either to a GestureDetector and the layout module or, when ptzVisible is set, to pan and
 * pinch calls on the TimelineBridge listener.
 */
package com.lanvolio.standalone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.emw.arnix.R;
import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.view.render.LabelRenderer;
import com.lanvolio.standalone.view.render.SpriteItem;
import com.lanvolio.standalone.view.render.TextLines;
import com.lanvolio.standalone.view.zoom.ChannelLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Serves as its own renderer: the GL callbacks run on the GLSurfaceView render thread, while touch
 * handlers and public setters run on their callers' threads and share the channel arrays,
 * channelOrder and the selection fields with it.
 */
public class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Border colors picked by drawRect: colorActive for zOrder 1, colorInvalid for any negative
     * zOrder, and the all-zero colorIdle for everything else.
     */
    private static final float[] colorActive = {0.2f, 1.0f, 0.2f, 1.0f};
    private static final float[] colorIdle = {0.0f, 0.0f, 0.0f, 0.0f};
    private static final float[] colorInvalid = {1.0f, 0.2f, 0.2f, 1.0f};
    /**
     * Filled in onSurfaceChanged; mvpMatrix is the product of projection and view and is what
     * every program receives as uMVPMatrix.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    public TimelineBridge renderListener;
    private int channelCount;
    public int currentChannel;
    /**
     * Seven GL texture names created in onSurfaceCreated. Entries 3 to 6 hold the no-signal image,
     * OSD icons, label surface and text surface, each bound on the texture unit of the same
     * number, and the whole array is handed to Dra2JniLib.updateTexture.
     */
    private int[] textureIds = new int[7];
    /**
     * Program currently in use, or -1 before the first switch; useProgram compares against it to
     * skip redundant switches, and the location fields below are re-queried on every switch.
     */
    private int currentProgram = -1;
    private int textureProgram = -1;
    private int yuvProgram = -1;
    private int colorProgram = -1;
    /**
     * Replaced by GL_MAX_TEXTURE_SIZE in onSurfaceCreated; passed to native code and used as the
     * divisor for the one-texel inset in uploadFrame.
     */
    private int maxTextureSize = 4096;
    private int positionLocation = -1;
    private int texCoordLocation = -1;
    private int yTextureLocation = -1;
    private int uTextureLocation = -1;
    private int vTextureLocation = -1;
    private int sTextureLocation = -1;
    private int colorLocation = -1;
    /**
     * Scratch space for drawRect: four vertices of x, y and z.
     */
    private float[] quadVertices = new float[12];
    private FloatBuffer vertexBuffer = null;
    /**
     * Indexed by channel number; initView sets each trackIndex to its array position, and
     * osdLayers and textLayers run parallel to it.
     */
    private SpriteItem[] channels = new SpriteItem[32];
    private SpriteItem highResChannel = null;
    private SpriteItem floatingChannel = null;
    private LabelRenderer[] osdLayers = new LabelRenderer[32];
    private TextLines[] textLayers = new TextLines[32];
    /**
     * channelOrder[slot] holds a channel index; it is the identity after resetChannelOrder, and
     * currentChannel indexes into it.
     */
    private int[] channelOrder = new int[32];
    private ChannelLayout renderModule = null;
    private GestureDetector gestureDetector = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private float touchStartX = 0.0f;
    private float touchStartY = 0.0f;
    /**
     * Half the distance between two pointers when a pinch began; 0 means no baseline yet.
     */
    private float pinchStartDistance = 0.0f;
    private boolean npotSupported = false;
    public boolean longPressEnabled = true;
    public boolean doubleTapEnabled = true;
    public boolean ptzVisible = false;
    public boolean osdVisible = true;
    public boolean posOverlay = false;
    /**
     * touching keeps onDrawFrame requesting frames, multiTouch blocks one-finger panning once a
     * second finger appeared until the next single-finger down, and longPressActive routes later
     * moves and releases to handleTouch.
     */
    private boolean touching = false;
    private boolean multiTouch = false;
    private boolean longPressActive = false;

    public RenderView(Context context) {
        this(context, null);
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void initView() {
        // Version 2 is required because all drawing goes through GLES20 shaders;
        // setEGLConfigChooser(false) asks for a configuration without a depth buffer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(false);
        setFocusable(false);
        gestureDetector = new GestureDetector(getContext(), new GestureHandler());
        gestureDetector.setOnDoubleTapListener(new DoubleTapHandler());
        // All 32 channels, labels and text layers are created up front so the arrays never hold
        // null; drawing and reset code index them by trackIndex.
        for (int i = 0; i < 32; i++) {
            channels[i] = new SpriteItem();
            channels[i].trackIndex = i;
            osdLayers[i] = new LabelRenderer();
            osdLayers[i].trackIndex = i;
            textLayers[i] = new TextLines();
            textLayers[i].trackIndex = i;
        }
        // setRenderMode can only be called once setRenderer has created the render thread, so this
        // order must stay.
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Draws the channel's quad with the no-signal image on unit 3 and is used when
     * channel.isVisible() is false. resetTexCoords comes first so the quad maps the whole image
     * instead of coordinates left behind by uploadFrame.
     */
    private void drawChannel(SpriteItem channel) {
        channel.quad.resetTexCoords();
        useProgram(textureProgram);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, channel.quad.getVertexBuffer());
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, channel.quad.getTexCoordBuffer());
        GLES20.glUniform1i(sTextureLocation, 3);
        // Vertex count is the buffer's float count divided by three components; a plain quad gives
        // four vertices for the triangle strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, channel.quad.getVertexBuffer().limit() / 3);
    }

    /**
     * Switches programs only when needed, disabling the old attribute arrays first, then
     * re-fetches attribute and uniform locations. The MVP matrix is uploaded only on a switch,
     * which is why onSurfaceChanged pushes it again for the program already in use.
     */
    private void useProgram(int program) {
        if (currentProgram == program) return;
        if (currentProgram != -1) {
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }
        GLES20.glUseProgram(program);
        currentProgram = program;
        positionLocation = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionLocation);
        // The color shader has no a_texCoord attribute, so the texture coordinate array is enabled
        // only for the two texture programs.
        if (program != colorProgram) {
            texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
            GLES20.glEnableVertexAttribArray(texCoordLocation);
        }
        int matrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
        if (program == yuvProgram) {
            yTextureLocation = GLES20.glGetUniformLocation(program, "y_texture");
            uTextureLocation = GLES20.glGetUniformLocation(program, "u_texture");
            vTextureLocation = GLES20.glGetUniformLocation(program, "v_texture");
        } else if (program == textureProgram) {
            sTextureLocation = GLES20.glGetUniformLocation(program, "s_texture");
        } else if (program == colorProgram) {
            colorLocation = GLES20.glGetUniformLocation(program, "vColor");
        }
    }

    /**
     * Restores the identity mapping from slot to channel and then requests a full relayout.
     */
    public void resetChannelOrder() {
        for (int i = 0; i < 32; i++) {
            channelOrder[i] = i;
        }
        if (renderModule != null) {
            renderModule.layoutChannels(true);
        }
    }

    /**
     * Channel index shown in the selected slot; onDrawFrame compares trackIndex against it to
     * decide which channel gets the active border.
     */
    public int getFocusedChannel() {
        return channelOrder[currentChannel];
    }

    public void notifyChannelOrderChanged() {
        if (renderListener != null) {
            renderListener.onChannelOrderChanged(channelOrder);
        }
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * One-bit mask of the high-resolution channel, for example trackIndex 3 gives 8; 0 when none
     * is set.
     */
    public int getHighChannelFlag() {
        return highResChannel != null ? (1 << highResChannel.trackIndex) : 0;
    }

    public int getHighResChannel() {
        return highResChannel != null ? highResChannel.trackIndex : -1;
    }

    public SpriteItem getHighresVideo() {
        return highResChannel;
    }

    /**
     * Returns 0 whenever a high-resolution channel is set; otherwise sets bit i for each channel
     * with positive endWidth and endHeight, so channels 0 and 2 sized gives 5.
     */
    public int getLowChannelFlag() {
        if (highResChannel != null) return 0;
        int flags = 0;
        for (int i = 0; i < 32; i++) {
            SpriteItem channel = channels[i];
            if (channel.endWidth > 0.0f && channel.endHeight > 0.0f) {
                flags |= (1 << i);
            }
        }
        return flags;
    }

    public ChannelLayout getRenderModule() {
        return renderModule;
    }

    /**
     * Same bit mask built over getVisibleChannels; 0 when that returns null.
     */
    public int getVisibleChannelFlags() {
        SpriteItem[] visible = getVisibleChannels();
        if (visible == null) return 0;
        int flags = 0;
        for (SpriteItem channel : visible) {
            flags |= (1 << channel.trackIndex);
        }
        return flags;
    }

    /**
     * A channel counts only with positive end size and positive frameWidth and frameHeight, which
     * setFrameSize sets and the reset methods zero. Returns null, not an empty array, when no
     * module is set or nothing matches.
     */
    public SpriteItem[] getVisibleChannels() {
        if (renderModule == null) return null;
        ArrayList<SpriteItem> visibleList = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            SpriteItem channel = channels[i];
            if (channel.endWidth > 0.0f && channel.endHeight > 0.0f &&
                    channel.frameWidth > 0 && channel.frameHeight > 0) {
                visibleList.add(channel);
            }
        }
        if (visibleList.isEmpty()) return null;
        return visibleList.toArray(new SpriteItem[visibleList.size()]);
    }

    /**
     * Calls GLSurfaceView's own onPause, because the override below only changes render mode and
     * visibility. Then clears channel state and native textures, unlinks the listener in both
     * directions and drops the module and detector.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        super.onPause();
        resetFrames();
        if (renderListener != null) {
            renderListener.activity = null;
            renderListener = null;
        }
        renderModule = null;
        gestureDetector = null;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clears to the transparent black set by glClearColor in onSurfaceCreated.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (renderModule == null) {
            Log.e("3R_RenderView", "No render module");
            return;
        }
        renderModule.update();
        // Read once so the whole frame uses one floating channel even if a setter runs meanwhile;
        // that channel is skipped in the loop and drawn last, on top.
        SpriteItem floating = floatingChannel;
        // Only the first channelCount channels are drawn, in channel index order, so later indices
        // overlap earlier ones.
        for (int i = 0; i < channelCount; i++) {
            SpriteItem channel = channels[i];
            if (channel == floating || !isChannelVisible(channel)) continue;
            // A live channel draws its uploaded YUV frame plus text; otherwise the no-signal image
            // is used. OSD is drawn in both cases.
            if (channel.isVisible()) {
                uploadFrame(channel);
                drawText(textLayers[i], channel);
            } else {
                drawChannel(channel);
            }
            drawOsd(osdLayers[i], channel);
            // The selected channel's border is skipped here and drawn after the loop with type 1,
            // so its highlight lies above neighbouring channels.
            if (channel.trackIndex != getFocusedChannel()) {
                drawChannelBorder(channel, channel.zOrder);
            }
        }
        // channelOrder may hold indices at or beyond channelCount, which would point at channels
        // not drawn this frame.
        if (getFocusedChannel() < channelCount) {
            SpriteItem current = channels[getFocusedChannel()];
            if (current != floating && isChannelVisible(current)) {
                drawChannelBorder(current, 1);
            }
        }
        if (floating != null && isChannelVisible(floating)) {
            if (floating.isVisible()) {
                uploadFrame(floating);
                drawText(textLayers[floating.trackIndex], floating);
            } else {
                drawChannel(floating);
            }
            drawOsd(osdLayers[floating.trackIndex], floating);
            // The floating channel was left out of the earlier pass, so it gets the active border
            // here when it is the selected one.
            int zOrder = (floating.trackIndex != getFocusedChannel()) ? floating.zOrder : 1;
            drawChannelBorder(floating, zOrder);
        }
        // In RENDERMODE_WHEN_DIRTY frames come only from requestRender; asking again keeps drawing
        // while a finger is down or the layout animates, and drawing stops when both end.
        if (touching || renderModule.isAnimating()) {
            requestRender();
        }
    }

    /**
     * No super call here, so the GL thread keeps running; the view is only hidden, and onResume
     * shows it again and asks for one frame.
     */
    @Override
    public void onPause() {
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setVisibility(GONE);
    }

    @Override
    public void onResume() {
        setVisibility(VISIBLE);
        requestRender();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A zero width or height is ignored, leaving the previous matrices, size and layout in
        // place.
        if (width >= 1 && height >= 1) {
            GLES20.glViewport(0, 0, width, height);
            for (int i = 0; i < 16; i++) {
                projectionMatrix[i] = 0.0f;
                mvpMatrix[i] = 0.0f;
                viewMatrix[i] = 0.0f;
            }
            // Passing height as bottom and 0 as top puts the origin at the top-left with y growing
            // downward, so vertices are in pixels; on a 1920 by 1080 view, point (960, 540) lands
            // at the center of clip space.
            Matrix.orthoM(projectionMatrix, 0, 0.0f, width, height, 0.0f, 0.0f, 50.0f);
            Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            // useProgram sends the matrix only on a switch, so the program already in use would
            // otherwise keep the old projection.
            if (currentProgram != -1) {
                int matrixLocation = GLES20.glGetUniformLocation(currentProgram, "uMVPMatrix");
                GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
            }
            viewWidth = width;
            viewHeight = height;
            if (renderModule != null) {
                renderModule.setScreenSize(width, height);
                renderModule.layoutChannels(false);
            }
            // The listener is told after the layout module already has the new screen size.
            if (renderListener != null) {
                renderListener.postSurfaceReset();
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context has no program in use, even if its new programs get the old ids.
        currentProgram = -1;
        // GL_MAX_TEXTURE_SIZE and the NPOT flag are passed to the native upload in uploadFrame;
        // the texture unit count is only logged.
        int[] gpuParams = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, gpuParams, 0);
        maxTextureSize = gpuParams[0];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, gpuParams, 0);
        int maxTextureUnits = gpuParams[0];
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extensions != null) {
            npotSupported = extensions.contains("GL_OES_texture_npot");
        }
        // A value below 1 is only logged; setup continues either way.
        if (maxTextureSize < 1) {
            Log.e("3R_RenderView", "Unable to use GLES 2.0");
        } else {
            Log.v("3R_RenderView", "Use GLES 2.0: NPOT texture" + (npotSupported ? " " : " not ")
                    + "support (" + maxTextureSize + " px, " + maxTextureUnits + " units)");
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // All three programs use the same vertex stage: position times uMVPMatrix, with texture
        // coordinates passed through where present.
        int vertexYuv = compileShader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "attribute vec2 a_texCoord;" +
                        "varying vec2 v_texCoord;" +
                        "void main() {" +
                        "    gl_Position = uMVPMatrix * vPosition;" +
                        "    v_texCoord = a_texCoord;" +
                        "}");
        // Samples the red channel of three planes at the same coordinate and centers chroma on
        // 0.5; for y 0.5 and u, v 0.5 the chroma terms vanish and the result is gray 0.5. Only r
        // and b are clamped at zero.
        int fragmentYuv = compileShader(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;" +
                        "varying vec2 v_texCoord;" +
                        "uniform sampler2D y_texture;" +
                        "uniform sampler2D u_texture;" +
                        "uniform sampler2D v_texture;" +
                        "void main() {" +
                        "    float y = texture2D(y_texture, v_texCoord).r;" +
                        "    float u = texture2D(u_texture, v_texCoord).r - 0.5;" +
                        "    float v = texture2D(v_texture, v_texCoord).r - 0.5;" +
                        "    float r = y + 1.403 * v;" +
                        "    float g = y - 0.344 * u - 0.714 * v;" +
                        "    float b = y + 1.77  * u;" +
                        "    if (r < 0.0) r = 0.0;" +
                        "    if (b < 0.0) b = 0.0;" +
                        "    gl_FragColor = vec4(r, g, b, 1);" +
                        "}");
        yuvProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(yuvProgram, vertexYuv);
        GLES20.glAttachShader(yuvProgram, fragmentYuv);
        GLES20.glLinkProgram(yuvProgram);
        // The shaders are flagged for deletion right after linking; the linked program keeps
        // working, and the shader objects are freed with it.
        GLES20.glDeleteShader(vertexYuv);
        GLES20.glDeleteShader(fragmentYuv);
        int vertexTexture = compileShader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "attribute vec2 a_texCoord;" +
                        "varying vec2 v_texCoord;" +
                        "void main() {" +
                        "    gl_Position = uMVPMatrix * vPosition;" +
                        "    v_texCoord = a_texCoord;" +
                        "}");
        int fragmentTexture = compileShader(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;" +
                        "varying vec2 v_texCoord;" +
                        "uniform sampler2D s_texture;" +
                        "void main() {" +
                        "    gl_FragColor = texture2D(s_texture, v_texCoord);" +
                        "}");
        textureProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(textureProgram, vertexTexture);
        GLES20.glAttachShader(textureProgram, fragmentTexture);
        GLES20.glLinkProgram(textureProgram);
        GLES20.glDeleteShader(vertexTexture);
        GLES20.glDeleteShader(fragmentTexture);
        int vertexColor = compileShader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "void main() {" +
                        "    gl_Position = uMVPMatrix * vPosition;" +
                        "}");
        int fragmentColor = compileShader(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "void main() {" +
                        "    gl_FragColor = vColor;" +
                        "}");
        colorProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(colorProgram, vertexColor);
        GLES20.glAttachShader(colorProgram, fragmentColor);
        GLES20.glLinkProgram(colorProgram);
        GLES20.glDeleteShader(vertexColor);
        GLES20.glDeleteShader(fragmentColor);
        // Units 0 to 2 are not set up here; uploadFrame samples them after the native call, which
        // receives all seven names.
        GLES20.glGenTextures(7, textureIds, 0);
        // The no-signal bitmap goes to unit 3, which drawChannel samples.
        Bitmap noSignal = BitmapFactory.decodeResource(getResources(), R.drawable.no_signal);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[3]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, noSignal, 0);
        Bitmap osdIcons = BitmapFactory.decodeResource(getResources(), R.drawable.osd_texture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[4]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, osdIcons, 0);
        // Empty RGBA storage of 512 by 64 for OSD labels and 1024 by 512 for text; drawOsd and
        // drawText overwrite it from the origin with texSubImage2D, so bitmaps must fit within
        // these sizes.
        allocateTexture(GLES20.GL_TEXTURE5, textureIds[5], GLES20.GL_RGBA, 512, 64);
        allocateTexture(GLES20.GL_TEXTURE6, textureIds[6], GLES20.GL_RGBA, 1024, 512);
    }

    /**
     * Passing null data reserves storage without contents; the texture is left bound on the given
     * unit with linear filtering.
     */
    private void allocateTexture(int activeUnit, int textureId, int format, int width, int height) {
        GLES20.glActiveTexture(activeUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0,
                format, GLES20.GL_UNSIGNED_BYTE, null);
    }

    /**
     * The native call gets the channel number, NPOT flag, maximum size and texture names, and
     * returns an array whose first two entries become the far texture coordinates; the near corner
     * is one texel in, 1/4096 for a 4096 limit. The quad is then drawn with the YUV program
     * sampling units 0, 1 and 2.
     */
    private void uploadFrame(SpriteItem channel) {
        float[] textureCoords = Dra2JniLib.updateTexture(
                channel.trackIndex, npotSupported ? 1 : 0, maxTextureSize, textureIds);
        float texelSize = 1.0f / maxTextureSize;
        channel.quad.setTexCoords(texelSize, texelSize, textureCoords[0], textureCoords[1]);
        useProgram(yuvProgram);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, channel.quad.getVertexBuffer());
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, channel.quad.getTexCoordBuffer());
        GLES20.glUniform1i(yTextureLocation, 0);
        GLES20.glUniform1i(uTextureLocation, 1);
        GLES20.glUniform1i(vTextureLocation, 2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, channel.quad.getVertexBuffer().limit() / 3);
    }

    /**
     * For all 32 channels, saves the current frameWidth and frameHeight into lastFrameWidth and
     * lastFrameHeight, sets settleCount to 5 and zeroes both so getVisibleChannels drops the
     * channel, then frees its text and resets its native texture. setFrameSize continues the
     * settleCount countdown.
     */
    public void resetFrames() {
        for (SpriteItem channel : channels) {
            channel.lastFrameWidth = channel.frameWidth;
            channel.lastFrameHeight = channel.frameHeight;
            channel.settleCount = 5;
            channel.frameWidth = 0;
            channel.frameHeight = 0;
            textLayers[channel.trackIndex].recycle();
            Dra2JniLib.resetTexture(channel.trackIndex);
        }
    }

    /**
     * Coordinates are pixels in the orthographic space from onSurfaceChanged; zOrder selects the
     * fill color.
     */
    private void drawRect(float left, float bottom, float right, float top, int zOrder) {
        // Four corners of a triangle strip covering the rectangle
        quadVertices[11] = 0.0f;
        quadVertices[10] = top;
        quadVertices[9] = right;
        quadVertices[8] = 0.0f;
        quadVertices[7] = top;
        quadVertices[6] = left;
        quadVertices[5] = 0.0f;
        quadVertices[4] = bottom;
        quadVertices[3] = right;
        quadVertices[2] = 0.0f;
        quadVertices[1] = bottom;
        quadVertices[0] = left;
        // The direct, native-order buffer is created once and reused; the position is rewound
        // before and after the put so GL reads from the first vertex.
        if (vertexBuffer == null) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(quadVertices.length * 4);
            buffer.order(ByteOrder.nativeOrder());
            vertexBuffer = buffer.asFloatBuffer();
        }
        vertexBuffer.position(0);
        vertexBuffer.put(quadVertices);
        vertexBuffer.position(0);
        useProgram(colorProgram);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        if (zOrder == 1) {
            GLES20.glUniform4fv(colorLocation, 1, colorActive, 0);
        } else if (zOrder < 0) {
            GLES20.glUniform4fv(colorLocation, 1, colorInvalid, 0);
        } else {
            GLES20.glUniform4fv(colorLocation, 1, colorIdle, 0);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quadVertices.length / 3);
    }

    public void refreshLayout() {
        if (renderModule != null) {
            renderModule.layoutChannels(true);
        }
    }

    public boolean isSingleChannel() {
        return highResChannel != null;
    }

    /**
     * Clears everything tied to the old count: channel state, selection slot, floating and
     * high-resolution channels, and every zOrder. A count of 40 is clamped to 32. The layout is
     * refreshed before the new count is stored and laid out again afterward.
     */
    public void setChannelCount(int count) {
        resetFrames();
        refreshLayout();
        channelCount = count > 32 ? 32 : count;
        currentChannel = 0;
        floatingChannel = null;
        highResChannel = null;
        for (SpriteItem channel : channels) {
            channel.zOrder = 0;
        }
        if (renderModule != null) {
            renderModule.layoutChannels(false);
        }
        requestRender();
    }

    /**
     * Splits on newlines and drops empty lines, so "CH1\n\nCam" yields two lines. Null or empty
     * text, or a channel outside channelCount, is ignored and the existing lines remain.
     */
    public void setPosText(int channel, String text) {
        if (text != null && !text.isEmpty() && channel >= 0 && channel < channelCount) {
            String[] lines = text.split("\n");
            textLayers[channel].clearLines();
            for (String line : lines) {
                if (!line.isEmpty()) {
                    textLayers[channel].addLine(line);
                }
            }
            textLayers[channel].redraw();
        }
    }

    /**
     * Linear search of channelOrder; an index not found yields slot 0.
     */
    private int findChannelSlot(int channel) {
        for (int i = 0; i < 32; i++) {
            if (channel == channelOrder[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps a display slot to its channel through channelOrder; null outside 0 to 31.
     */
    public SpriteItem getSprite(int slot) {
        if (slot < 0) return null;
        if (slot < 32) return channels[channelOrder[slot]];
        return null;
    }

    public void setFloatingChannel(SpriteItem channel) {
        floatingChannel = channel;
    }

    /**
     * The argument indexes channels directly as a channel number and is turned into a slot for
     * currentChannel; it also becomes the floating channel. A negative value clears only the
     * high-resolution channel and leaves floating as it is; 32 or more changes nothing but still
     * relays out.
     */
    public void setHighResChannel(int slot) {
        if (slot < 0) {
            highResChannel = null;
        } else if (slot < 32) {
            highResChannel = channels[slot];
            floatingChannel = channels[slot];
            currentChannel = findChannelSlot(slot);
        }
        refreshLayout();
    }

    public void setOnRenderListener(TimelineBridge listener) {
        renderListener = listener;
    }

    /**
     * The module must be non-null. The size sent here is 0 by 0 until the first onSurfaceChanged,
     * which sends the real size again.
     */
    public void setRenderModule(ChannelLayout module) {
        renderModule = module;
        renderModule.setScreenSize(viewWidth, viewHeight);
        renderModule.setRenderView(this);
    }

    /**
     * Copies exactly 32 entries, so order must hold at least 32 values.
     */
    public void setSort(int[] order) {
        System.arraycopy(order, 0, channelOrder, 0, channelOrder.length);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        requestRender();
        if (ptzVisible) {
            handleGesture(event);
            return true;
        }
        gestureDetector.onTouchEvent(event);
        if (renderModule == null) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (longPressActive) {
                    longPressActive = false;
                    renderModule.handleTouch(event, -1);
                } else {
                    renderModule.onFling(event);
                }
                touching = false;
                break;
            default:
                if (longPressActive) {
                    renderModule.handleTouch(event, 1);
                } else {
                    renderModule.onFling(event);
                }
                touching = true;
                break;
        }
        return true;
    }

    /**
     * Draws four strips 2 pixels wide along the edges. halfWidth holds getLeft, bottom holds
     * getRight, and halfHeight is getBottom moved by the spacing times the height, so getBottom
     * 100, getTop 300 and spacing 0.1 give 80.
     */
    private void drawChannelBorder(SpriteItem channel, int colorType) {
        float halfWidth = channel.getLeft();
        float halfHeight = channel.getBottom() - renderModule.getSpacing() *
                (channel.getTop() - channel.getBottom());
        float bottom = channel.getRight();
        float top = channel.getTop();
        drawRect(halfWidth, halfHeight, bottom, halfHeight + 2.0f, colorType);
        drawRect(bottom - 2.0f, halfHeight, bottom, top, colorType);
        drawRect(halfWidth, top - 2.0f, bottom, top, colorType);
        drawRect(halfWidth, halfHeight, halfWidth + 2.0f, top, colorType);
    }

    /**
     * Enables alpha blending and copies the label bitmap into unit 5 on every call; when there is
     * no bitmap, blending is disabled again before returning. Digits from the OSD icon texture on
     * unit 4 follow only for a live channel with all three values non-negative.
     */
    private void drawOsd(LabelRenderer label, SpriteItem channel) {
        if (!osdVisible) return;
        useProgram(textureProgram);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        Bitmap labelBitmap = label.getBitmap();
        if (labelBitmap == null) {
            GLES20.glDisable(GLES20.GL_BLEND);
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[5]);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, labelBitmap);
        label.updateQuad(channel, renderModule.getSpacing());
        label.resetQuad();
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, label.quad.getVertexBuffer());
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, label.quad.getTexCoordBuffer());
        GLES20.glUniform1i(sTextureLocation, 5);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, label.quad.getVertexBuffer().limit() / 3);
        if (!channel.isVisible() || label.hour < 0 || label.minute < 0 || label.second < 0) {
            GLES20.glDisable(GLES20.GL_BLEND);
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[4]);
        // Each value is split into two digits by /10 and %10, so hour 42 gives 4 then 2; the -1
        // entries are passed on as they are. The loop draws the first eight entries, each placed
        // by updateQuadScaled using its index.
        int[] digitFrames = new int[]{
                label.hour / 10, label.hour % 10, -1,
                label.minute / 10, label.minute % 10, -1,
                label.second / 10, label.second % 10, -1
        };
        for (int i = 0; i < 8; i++) {
            label.updateQuadScaled(channel, i, renderModule.getSpacing());
            label.setFrameIndex(digitFrames[i]);
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, label.quad.getVertexBuffer());
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, label.quad.getTexCoordBuffer());
            GLES20.glUniform1i(sTextureLocation, 4);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, label.quad.getVertexBuffer().limit() / 3);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws only when text is enabled and a bitmap exists. An offset of 0.18 is passed when
     * spacing is 0 and OSD is on, otherwise 0. The bitmap is uploaded to unit 6 after the quad is
     * updated.
     */
    private void drawText(TextLines textLines, SpriteItem channel) {
        if (!posOverlay) return;
        Bitmap textBitmap = textLines.getBitmap();
        if (textBitmap == null) return;
        useProgram(textureProgram);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[6]);
        float textOffset = 0.0f;
        if (renderModule.getSpacing() == 0.0f && osdVisible) {
            textOffset = 0.18f;
        }
        textLines.updateQuad(channel, textOffset);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textBitmap);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, textLines.quad.getVertexBuffer());
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textLines.quad.getTexCoordBuffer());
        GLES20.glUniform1i(sTextureLocation, 6);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, textLines.quad.getVertexBuffer().limit() / 3);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * A channel is drawn only when it spans at least one pixel in each direction and overlaps the
     * view; a 0.5-pixel-wide channel, or one with left 2000 on a 1920-wide view, is skipped. Here
     * top holds getBottom and bottom holds getTop.
     */
    private boolean isChannelVisible(SpriteItem channel) {
        float left = channel.getLeft();
        float top = channel.getBottom();
        float right = channel.getRight();
        float bottom = channel.getTop();
        return !(right - left < 1.0f) && !(bottom - top < 1.0f) &&
                !(left > viewWidth) && !(right < 0.0f) &&
                !(top > viewHeight) && !(bottom < 0.0f);
    }

    /**
     * On release, the listener selects the current channel and the pinch baseline is cleared.
     * During a two-finger move, half the pointer distance is compared with the baseline: pointers
     * 500 apart give 250, and a later 600 apart gives onChannelPinched(50). A one-finger move sends
     * the total offset from the down point, because touchStartX and touchStartY are not updated on
     * moves.
     */
    private void handleGesture(MotionEvent event) {
        if (renderListener == null) return;
        // The masked action drops the pointer index, so a second finger's down and up match too.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                renderListener.onTouchReleased(getFocusedChannel());
                pinchStartDistance = 0.0f;
                touching = false;
                return;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    float distance = (float) Math.sqrt(dx * dx + dy * dy) * 0.5f;
                    if (pinchStartDistance == 0.0f) {
                        pinchStartDistance = distance;
                    } else {
                        renderListener.onChannelPinched(
                                distance - pinchStartDistance, getFocusedChannel());
                    }
                } else if (!multiTouch) {
                    float dx = event.getX() - touchStartX;
                    float dy = event.getY() - touchStartY;
                    renderListener.onChannelDragged(dx, dy, getFocusedChannel());
                }
                return;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    pinchStartDistance = (float) Math.sqrt(dx * dx + dy * dy) * 0.5f;
                } else {
                    multiTouch = false;
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                }
                touching = true;
                return;
            default:
        }
    }

    /**
     * Applies the same save-and-zero steps as resetFrames to channels whose trackIndex matches,
     * without freeing text. The native reset runs even when no channel matched.
     */
    public void resetFrame(int channelIndex) {
        for (SpriteItem channel : channels) {
            if (channel.trackIndex == channelIndex) {
                channel.lastFrameWidth = channel.frameWidth;
                channel.lastFrameHeight = channel.frameHeight;
                channel.settleCount = 5;
                channel.frameWidth = 0;
                channel.frameHeight = 0;
            }
        }
        Dra2JniLib.resetTexture(channelIndex);
    }

    /**
     * Both slots are clamped to 0 to channelCount-1, and the entries between them shift by one.
     * With order [0,1,2,3], moving slot 0 to 2 gives [1,2,0,3], and moving slot 2 to 0 gives
     * [2,0,1,3].
     */
    public void moveChannel(int fromSlot, int toSlot) {
        if (fromSlot < 0) fromSlot = 0;
        if (toSlot < 0) toSlot = 0;
        if (fromSlot >= channelCount) fromSlot = channelCount - 1;
        if (toSlot >= channelCount) toSlot = channelCount - 1;
        if (fromSlot == toSlot) return;
        int channelIndex = channelOrder[fromSlot];
        if (fromSlot < toSlot) {
            System.arraycopy(channelOrder, fromSlot + 1, channelOrder, fromSlot, toSlot - fromSlot);
        } else {
            System.arraycopy(channelOrder, toSlot, channelOrder, toSlot + 1, fromSlot - toSlot);
        }
        channelOrder[toSlot] = channelIndex;
    }

    /**
     * The slot is checked against channelCount and mapped through channelOrder; the listener
     * receives the channel number, not the slot.
     */
    public void onChannelSelected(MotionEvent event, int slot) {
        if (slot < 0 || slot >= channelCount) return;
        SpriteItem channel = getSprite(slot);
        if (channel == null) return;
        if (renderListener != null) {
            renderListener.postChannelDoubleTapped(event.getX(), event.getY(), channel.trackIndex);
        }
    }

    /**
     * Indices outside 0 to 31 are ignored. After a reset saves size (640, 480) with settleCount 5,
     * five matching reports bring it to 0 and a sixth sets -1. Any differing report saves the new
     * size as the reference, and if settleCount was still positive it is set to 0.
     */
    public void setFrameSize(int channel, int width, int height) {
        if (channel < 0) return;
        if (channel < 32) {
            channels[channel].frameWidth = width;
            channels[channel].frameHeight = height;
            // After a reset, count down while the reported size stays the same
            int settleCount = channels[channel].settleCount;
            if (settleCount > 0) {
                if (channels[channel].frameWidth == channels[channel].lastFrameWidth &&
                        channels[channel].frameHeight == channels[channel].lastFrameHeight) {
                    channels[channel].settleCount--;
                } else {
                    channels[channel].lastFrameWidth = channels[channel].frameWidth;
                    channels[channel].lastFrameHeight = channels[channel].frameHeight;
                    channels[channel].settleCount = 0;
                }
            } else if (channels[channel].frameWidth == channels[channel].lastFrameWidth &&
                    channels[channel].frameHeight == channels[channel].lastFrameHeight) {
                channels[channel].settleCount = -1;
            } else {
                channels[channel].lastFrameWidth = channels[channel].frameWidth;
                channels[channel].lastFrameHeight = channels[channel].frameHeight;
            }
        }
    }

    /**
     * drawOsd shows these as two-digit numbers; any negative value suppresses all the digits for
     * that channel.
     */
    public void setFrameTime(int channel, int hour, int minute, int second) {
        if (channel < 0) return;
        if (channel < 32) {
            osdLayers[channel].hour = hour;
            osdLayers[channel].minute = minute;
            osdLayers[channel].second = second;
        }
    }

    /**
     * render runs at once on the caller's thread; the resulting bitmap is read at the next
     * drawOsd.
     */
    public void setChannelName(int channel, String text) {
        if (channel < 0) return;
        if (channel < 32) {
            osdLayers[channel].text = text;
            osdLayers[channel].render();
        }
    }

    /**
     * All callbacks return false; onTouchEvent ignores the detector's result anyway.
     * onSingleTapConfirmed fires only once the double-tap timeout passes without a second tap.
     */
    private class DoubleTapHandler implements GestureDetector.OnDoubleTapListener {
        private DoubleTapHandler() {
        }

        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (renderModule != null) {
                renderModule.onTouch(event);
            }
            if (renderListener != null) {
                renderListener.onChannelTouched(
                        (int) event.getX(), (int) event.getY(), getFocusedChannel());
            }
            return false;
        }

        /**
         * Double taps reach the layout module only when doubleTapEnabled is set.
         */
        public boolean onDoubleTap(MotionEvent event) {
            if (renderModule != null && doubleTapEnabled) {
                renderModule.onSelect(event);
            }
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }
    }

    private class GestureHandler implements GestureDetector.OnGestureListener {
        private GestureHandler() {
        }

        public boolean onDown(MotionEvent event) {
            return false;
        }

        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        /**
         * Long presses count only when longPressEnabled is set. The flag is set after handleTouch
         * receives 0, so later events in onTouchEvent carry 1 and the release carries -1.
         */
        public void onLongPress(MotionEvent event) {
            if (renderModule != null && longPressEnabled) {
                renderModule.handleTouch(event, 0);
                longPressActive = true;
            }
        }

        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return false;
        }

        public void onShowPress(MotionEvent event) {
        }

        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }
    }
}
