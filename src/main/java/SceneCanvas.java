/*
 * Draws a 3-D scene of meshes, optional axes rulers and an xy-grid onto an AWT canvas, and turns
 * mouse drags into camera or mesh motion. Geometries added here are listened to; each one shown
 * gets a SurfaceRenderer, created on first paint and cached by identity, and notifyChanged
 * rewrites that renderer and repaints. paint() fills the background, draws the bounding box,
 * collects the items of every renderer with a depth, sorts them far to near when sorting is on and
 * shades them by depth. The long option word is the shared switch board read by painting, picking,
 * animation and propagate; redraw() repaints only while its DRAW bit is set.
 */
import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * The viewer canvas: holds the cameras (one per view mode), the model camera, the lights, one
 * SurfaceRenderer per shown geometry, the axes and the xy-grid, and draws them with the display
 * options set through PgListener.
 */
public class SceneCanvas extends Canvas implements PgListener, Runnable
{
    // bits of the display option word (setDisplayOption/hasDisplayOption); the settings themselves use bits 0, 2, 4, 8, 11, 14
    static final long DRAW = 1L, BORDER = 1L << 2, CROSS = 1L << 4, ANTIALIAS = 1L << 16, AUTOROTATE = 1L << 17, AXES = 1L << 18, BGIMAGE = 1L << 19,
        BBOX = 1L << 20, DEPTHCUE = 1L << 21, DBUFFER = 1L << 22, AURA = 1L << 23, FGIMAGE = 1L << 24,
        FRAME = 1L << 25, MAGNET = 1L << 26, SORTING = 1L << 27, XYGRID = 1L << 28, ZBUFFER = 1L << 29,
        LOCAL = 1L << 30, DIRECT = 1L << 31, TITLE = 1L << 32, COPYRIGHT = 1L << 33, OPTION35 = 1L << 34,
        CLIPBOX = 1L << 35, THICK = 1L << 36, ADAPTIVE = 1L << 37, AUTOFIT = 1L << 38, CAMERAS = 1L << 39;
    /**
     * Starts with drawing, border, depth cue, double buffer, sorting, auto fit and camera-driven
     * repaint on; every other bit, such as ZBUFFER or AXES, stays off until a setter turns it on,
     * and each setter repaints through setDisplayOption.
     */
    private long options = DRAW | BORDER | DEPTHCUE | DBUFFER | SORTING | AUTOFIT | CAMERAS;

    /**
     * Last size passed to setBounds; paint compares the real size against these to catch size
     * changes that did not reach setBounds.
     */
    public int canvasWidth, canvasHeight;
    private final Frame frame;
    /**
     * One controller per view mode; the field view is the index of the one used for painting,
     * picking and dragging.
     */
    private final ViewController[] cams = new ViewController[4];
    /**
     * mode 5 makes a press pick a vertex and mode 6 makes it reset the view; kind 0 drags the
     * camera, kind 1 rotates the current geometry and other kinds move its control points; button
     * is 1 for a plain first button and 2 otherwise; fit 2 stretches an image over the canvas.
     */
    private int view, mode, kind, button, focusIndex = -1, lightModel, bgFit = 2, fgFit = 2;
    private final PvModelCamera mcam;
    private final Vector<LightSource> lights = new Vector<LightSource>();
    private LightSource light;
    /**
     * True while only the two lights made by the constructor exist, so the first light added by a
     * caller replaces both.
     */
    private boolean defaultLights;
    private final Vector<PgGeometry> geoms = new Vector<PgGeometry>();
    private PgGeometry current;
    /**
     * Keyed by reference, so two geometries that are equal but distinct still get separate
     * renderers.
     */
    private final IdentityHashMap<PgGeometry, SurfaceRenderer> renderers = new IdentityHashMap<PgGeometry, SurfaceRenderer>();
    private Linkage axes;
    private SurfacePlot grid;
    private Color bgColor = Color.white, strokeColor = Color.black, fillColor = Color.gray;
    private double boxWidth = 1.;
    private String title, bgName, fgName;
    private Image bgImage, fgImage;
    /**
     * One range per axis 0..2, stored and returned as given.
     */
    private final double[][] clipRanges = new double[3][];
    private DoubleVector cursor;
    /**
     * 4x4 rotation applied to the current camera once per animation frame.
     */
    private PdMatrix spin;
    private Thread animator;
    /**
     * Reused across paints while its size matches the canvas; with the z-buffer on, its int pixel
     * array is shared with the renderers.
     */
    private BufferedImage buffer;

    public SceneCanvas(Applet applet, Frame frame)
    {
        this.frame = frame;
        for (int i = 0; i < cams.length; i++)
        {
            // Each controller gets its own index and reports back to this canvas as its owner.
            cams[i] = new ViewController(this, i);
            cams[i].setOwner(this);
        }
        mcam = new PvModelCamera(this);
        LightSource amb = new LightSource(this, 0);
        amb.setFalloff(0.2); // a low ambient, so the directional light shades the faces
        // defaultLights is still false here, so both lights are simply appended and the ambient
        // one first becomes the selected light.
        addLight(amb);
        addLight(new LightSource(this, 1));
        selectLight(lights.elementAt(1));
        // Set only after the two lights are in, otherwise addLight would clear each as it arrives.
        defaultLights = true;
        // Keeps the component background in step with bgColor from the start.
        super.setBackground(bgColor);
        setFocusable(true);
        // The canvas is its own mouse, motion and key listener, so PgListener must carry those
        // listener interfaces.
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
    }

    /** Maps a pixel to view coordinates: centre 0, y up, the shorter side spans -1..1. */
    public static void computeNormalized(double[] out, int x, int y, int w, int h)
    {
        // The shorter side is the unit so the view keeps its aspect; max(1, ...) keeps an empty
        // canvas from dividing by zero.
        double m = Math.max(1, Math.min(w, h));
        // Example w=200, h=100: m=100, x=0 gives -1.99, x=199 gives 1.99, y=0 gives 0.99 and y=99
        // gives -0.99.
        out[0] = (2. * x - (w - 1)) / m;
        out[1] = ((h - 1) - 2. * y) / m;
    }

    // ---- option word
    public void setDisplayOption(long mask, boolean b) { options = b ? options | mask : options & ~mask; redraw(); }
    /**
     * True only if every bit of mask is set; hasDisplayOption(AXES|XYGRID) is false while only
     * AXES is on.
     */
    public boolean hasDisplayOption(long mask) { return (options & mask) == mask; }
    public void setAntialiasEnabled(boolean v) { setDisplayOption(ANTIALIAS, v); }
    public boolean isAntialiasEnabled() { return hasDisplayOption(ANTIALIAS); }
    public void setAutoRotateEnabled(boolean b) { setDisplayOption(AUTOROTATE, b); }
    public boolean isAutoRotateEnabled() { return hasDisplayOption(AUTOROTATE); }
    /**
     * The bit is set before updateExtras, which reads it to decide whether to rescale the axes.
     */
    public void setAxesVisible(boolean b) { setDisplayOption(AXES, b); if (b) updateExtras(); }
    public boolean isAxesVisible() { return hasDisplayOption(AXES); }
    public void setBackgroundImageVisible(boolean b) { setDisplayOption(BGIMAGE, b); }
    public boolean isBackgroundImageVisible() { return hasDisplayOption(BGIMAGE); }
    public void setBoundingBoxVisible(boolean b) { setDisplayOption(BBOX, b); }
    public boolean isBoundingBoxVisible() { return hasDisplayOption(BBOX); }
    public void setDepthcueEnabled(boolean v) { setDisplayOption(DEPTHCUE, v); }
    public boolean isDepthcueEnabled() { return hasDisplayOption(DEPTHCUE); }
    public void setDoubleBufferEnabled(boolean b) { setDisplayOption(DBUFFER, b); }
    public boolean isDoubleBufferEnabled() { return hasDisplayOption(DBUFFER); }
    public void setEdgeAuraEnabled(boolean v) { setDisplayOption(AURA, v); }
    public boolean isEdgeAuraEnabled() { return hasDisplayOption(AURA); }
    public void setForegroundImageVisible(boolean v) { setDisplayOption(FGIMAGE, v); }
    public boolean isForegroundImageVisible() { return hasDisplayOption(FGIMAGE); }
    public void setFrameVisible(boolean b) { setDisplayOption(FRAME, b); }
    public boolean isFrameVisible() { return hasDisplayOption(FRAME); }
    public void setMagnetEnabled(boolean b) { setDisplayOption(MAGNET, b); }
    public boolean isMagnetEnabled() { return hasDisplayOption(MAGNET); }
    public void setSortingEnabled(boolean b) { setDisplayOption(SORTING, b); }
    public boolean isSortingEnabled() { return hasDisplayOption(SORTING); }
    public void setXYGridVisible(boolean visible) { setDisplayOption(XYGRID, visible); if (visible) updateExtras(); }
    public boolean isXYGridVisible() { return hasDisplayOption(XYGRID); }
    public void setZBufferEnabled(boolean enabled) { setDisplayOption(ZBUFFER, enabled); }
    public boolean isZBufferEnabled() { return hasDisplayOption(ZBUFFER); }
    public void setLocalTransformEnabled(boolean b) { setDisplayOption(LOCAL, b); }
    public boolean isLocalTransformEnabled() { return hasDisplayOption(LOCAL); }
    public void setDirectSelectEnabled(boolean b) { setDisplayOption(DIRECT, b); }
    public boolean isDirectSelectEnabled() { return hasDisplayOption(DIRECT); }
    public void setTitleVisible(boolean b) { setDisplayOption(TITLE, b); }
    public boolean isTitleVisible() { return hasDisplayOption(TITLE); }
    public void setCopyrightVisible(boolean b) { setDisplayOption(COPYRIGHT, b); }
    public boolean isCopyrightVisible() { return hasDisplayOption(COPYRIGHT); }
    public void setLocked2(boolean v) { setDisplayOption(OPTION35, v); }
    public boolean isMovable() { return hasDisplayOption(OPTION35); }
    public void setClipBoxVisible(boolean b) { setDisplayOption(CLIPBOX, b); }
    public boolean isClipBoxVisible() { return hasDisplayOption(CLIPBOX); }
    public void setThickLookEnabled(boolean b) { setDisplayOption(THICK, b); }
    public boolean isThickLookEnabled() { return hasDisplayOption(THICK); }
    public void setAdaptiveSizeEnabled(boolean v) { setDisplayOption(ADAPTIVE, v); }
    public boolean isAdaptiveSizeEnabled() { return hasDisplayOption(ADAPTIVE); }
    public void setAutoFitEnabled(boolean enabled) { setDisplayOption(AUTOFIT, enabled); }
    public boolean isAutoFitEnabled() { return hasDisplayOption(AUTOFIT); }
    /**
     * CAMERAS decides whether propagate, reached by cameras, lights, axes and geometries, repaints
     * the canvas.
     */
    public void setCameraUpdatesEnabled(boolean v) { setDisplayOption(CAMERAS, v); }

    // ---- plain values
    public void setBackgroundColor(Color col) { if (col != null) { bgColor = col; super.setBackground(col); redraw(); } }
    public Color getBackgroundColor() { return bgColor; }
    public void setForegroundColor(Color col) { if (col != null) strokeColor = col; redraw(); }
    public Color getForegroundColor() { return strokeColor; }
    public void setBoundingBoxColor(Color col) { if (col != null) fillColor = col; redraw(); }
    public Color getBoundingBoxColor() { return fillColor; }
    public void setBoundingBoxThickness(double thickness) { boxWidth = thickness; redraw(); }
    public double getBoundingBoxThickness() { return boxWidth; }
    public void setTitle(String s) { title = s; redraw(); }
    public String getTitle() { return title; }
    /**
     * An image is loaded only when the name changes; loadImage waits for it and gives null on
     * failure, so a bad name leaves no background image.
     */
    public void setBackgroundImageName(String s) { if (s != null && !s.equals(bgName)) bgImage = loadImage(s); bgName = s; redraw(); }
    public String getBackgroundImageName() { return bgName; }
    public void setBackgroundImage(Image image) { if (image != null) bgImage = image; redraw(); }
    public Image getBackgroundImage() { return bgImage; }
    public void setBackgroundImageFit(int fit) { bgFit = fit; redraw(); }
    public int getBackgroundImageFit() { return bgFit; }
    public void setForegroundImageName(String s) { if (s != null && !s.equals(fgName)) fgImage = loadImage(s); fgName = s; redraw(); }
    public String getForegroundImageName() { return fgName; }
    public void setForegroundImage(Image img) { if (img != null) fgImage = img; redraw(); }
    public Image getForegroundImage() { return fgImage; }
    public void setForegroundImageFit(int fit) { fgFit = fit; redraw(); }
    public int getForegroundImageFit() { return fgFit; }
    public void setFocusIndex(int axis) { focusIndex = axis; }
    public int getFocusIndex() { return focusIndex; }
    public void setLightingModel(int model) { lightModel = model; redraw(); }
    public int getLightingModel() { return lightModel; }
    /**
     * axis must be 0, 1 or 2; the array itself is stored, not its values.
     */
    public void setClipRange(int axis, double[] range) { clipRanges[axis] = range; }
    public double[] getClipRange(int index) { return clipRanges[index]; }
    public void setCursorPoint(DoubleVector pos) { cursor = pos == null ? null : DoubleVector.copy(pos); redraw(); }
    public void setAnchor(DoubleVector pos) { setCursorPoint(pos); }
    public DoubleVector getCursorPoint() { return cursor; }
    public Frame getFrame() { return frame; }
    public void setWidth(int w) { setSize(w, getHeight()); }
    public void setHeight(int h) { setSize(getWidth(), h); }
    public void setDisplaySize(int w, int h)
    {
        // Inside a MainWindow the window sets its client area; otherwise the canvas itself is
        // resized.
        if (frame instanceof MainWindow) ((MainWindow) frame).setClientSize(w, h);
        else setSize(w, h);
    }
    /**
     * Diagonal length of the scene box: min (0,0,0) and max (3,4,0) give 5; without mesh vertices
     * it is 0.
     */
    public double getWeight() { DoubleVector[] b = sceneBounds(); return b == null ? 0. : DoubleVector.difference(b[1], b[0]).norm(); }
    public double getOpacity() { return 1.; }
    public int getLevel() { return view; }
    public boolean isExported() { return false; }
    public boolean isLoaded() { return !geoms.isEmpty(); }
    /**
     * 3 when no geometry is current, else the style of the current one.
     */
    public int getShapeType() { return current == null ? 3 : current.getStyle(); }

    // ---- modes
    public void setMajorMode(int m)
    {
        // Every camera and the model camera get the same mode so switching views keeps the
        // interaction.
        mode = m;
        for (int i = 0; i < cams.length; i++) cams[i].setMajorMode(m);
        mcam.setInteractionMode(m);
    }
    public int getMajorMode() { return mode; }
    /**
     * The kind also sets the drag mode of the model camera, which handles mesh drags in
     * mouseDragged.
     */
    public void setTransformKind(int index) { kind = index; mcam.setDragMode(index); }
    public int getTransformKind() { return kind; }

    // ---- cameras
    public ViewController getCamera() { return cams[view]; }
    public ViewController getCamera(int index) { return cams[index]; }
    public ViewController[] getCameras() { return cams; }
    public boolean selectCamera(int index) { view = index; redraw(); return true; }
    public boolean isCameraSelected(int viewMode) { return view == viewMode; }
    public PdMatrix getCameraMatrix(int index)
    {
        ViewController c = getCamera();
        // index chooses a matrix of the current camera, not a camera: 0 model, 1 projected model,
        // 2 model-view-projection, any other value the projection.
        return index == 0 ? c.modelMatrix : index == 1 ? c.projectedModel : index == 2 ? c.modelViewProjection : c.projection;
    }

    // ---- lights
    public boolean addLight(PgGeometry geometry)
    {
        // Only a LightSource that is not yet present is accepted; the first one a caller adds
        // clears the two default lights.
        if (!(geometry instanceof LightSource) || lights.contains(geometry)) return false;
        if (defaultLights) { lights.removeAllElements(); light = null; defaultLights = false; }
        lights.addElement((LightSource) geometry);
        // The first light in an empty list becomes the selected one.
        if (light == null) light = (LightSource) geometry;
        redraw();
        return true;
    }
    public boolean selectLight(LightSource selected) { if (!lights.contains(selected)) return false; light = selected; return true; }
    public boolean removeLight(LightSource removed)
    {
        if (!lights.removeElement(removed)) return false;
        // When the selected light goes, the last remaining light is selected, or none if the list
        // is empty.
        if (light == removed) light = lights.isEmpty() ? null : lights.lastElement();
        redraw();
        return true;
    }
    /**
     * A fresh array each call, so callers can reorder it without touching the list; the lights in
     * it are the same objects.
     */
    public LightSource[] getLights() { return lights.toArray(new LightSource[lights.size()]); }
    public LightSource getSelectedLight() { return light; }
    public int getLightCount() { return lights.size(); }

    // ---- geometries
    public boolean addGeometry(PgGeometry geometry)
    {
        if (geometry == null || geoms.contains(geometry)) return false;
        geoms.addElement(geometry);
        // The canvas listens to the geometry so its changes reach notifyChanged or propagate.
        geometry.addListener(this);
        // The first geometry added becomes the one moved by mesh drags.
        if (current == null) current = geometry;
        redraw();
        return true;
    }
    /**
     * Uses the shown list, so enabled axis rulers and the grid count while their options are on.
     */
    public boolean hasGeometry(PgGeometry geometry) { return shown().contains(geometry); }
    public void updateGeometry(int code, PgGeometry geometry) { notifyChanged(geometry); }
    public boolean notifyChanged(Object source)
    {
        // Only a geometry that already has a renderer is written again; one without gets a fresh
        // renderer on the next paint.
        SurfaceRenderer r = renderers.get(source);
        if (r != null) ((PgGeometry) source).write(r);
        redraw();
        return true;
    }
    public boolean propagate(Object source) { if (hasDisplayOption(CAMERAS)) redraw(); return true; }

    private Vector<PgGeometry> shown()
    {
        // A copy, so adding rulers and the grid never changes geoms; this order is also the order
        // of renderers in paint.
        Vector<PgGeometry> v = new Vector<PgGeometry>(geoms);
        if (hasDisplayOption(AXES) && axes != null)
            for (int k = 0; k < axes.getRulerCount(); k++) if (axes.getRulers()[k].isEnabled()) v.addElement(axes.getRulers()[k]);
        if (hasDisplayOption(XYGRID) && grid != null) v.addElement(grid);
        return v;
    }

    private SurfaceRenderer renderer(PgGeometry g)
    {
        SurfaceRenderer r = renderers.get(g);
        if (r == null)
        {
            // A renderer is made once per geometry with its dimension and filled from it by write;
            // later changes arrive through notifyChanged.
            r = new SurfaceRenderer(g.getDim());
            r.setParent(this);
            r.setModel(g);
            g.write(r);
            renderers.put(g, r);
        }
        return r;
    }

    /** Bounding box {min, max} of the vertices of all accepted meshes, null if there are none. */
    private DoubleVector[] sceneBounds()
    {
        DoubleVector[] b = null;
        for (PgGeometry g : geoms)
        {
            // Only PolyMesh vertices count, in their raw coordinates; transform matrices of the
            // geometries are not applied.
            if (!(g instanceof PolyMesh)) continue;
            PolyMesh m = (PolyMesh) g;
            for (int i = 0; i < m.vertexCount; i++)
            {
                double[] v = m.vertices[i].data;
                // The box is created at the first vertex, so geometries without vertices leave the
                // result null.
                if (b == null)
                    b = new DoubleVector[] {new DoubleVector(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE),
                        new DoubleVector(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE)};
                for (int d = 0; d < 3; d++)
                {
                    // Missing coordinates count as 0: vertices (1,2) and (-1,0,5) give min
                    // (-1,0,0) and max (1,2,5).
                    double x = d < v.length ? v[d] : 0.;
                    b[0].data[d] = Math.min(b[0].data[d], x);
                    b[1].data[d] = Math.max(b[1].data[d], x);
                }
            }
        }
        return b;
    }

    public Linkage getAxesFrame()
    {
        if (axes == null)
        {
            // Made on first use; the canvas listens to the frame and to each of its rulers so
            // their changes repaint.
            axes = new Linkage(3);
            axes.setListener(this);
            axes.addListener(this);
            for (int k = 0; k < axes.getRulers().length; k++) axes.getRulers()[k].addListener(this);
        }
        return axes;
    }

    // axes and grid follow the scene bounds
    private void updateExtras()
    {
        DoubleVector[] b = sceneBounds();
        // Axes are rescaled only when there are mesh bounds, then told to pass the change on.
        if (hasDisplayOption(AXES) && b != null) { getAxesFrame().rescaleAxes(b, getCamera().getViewDirection()); axes.propagate(axes); }
        if (hasDisplayOption(XYGRID))
        {
            // The grid is made on first use and then spans the x and y extent of the box at its
            // lowest z.
            if (grid == null) { grid = new SurfacePlot(3); grid.addListener(this); }
            if (b != null)
            {
                grid.minX = b[0].data[0]; grid.maxX = b[1].data[0];
                grid.minY = b[0].data[1]; grid.maxY = b[1].data[1];
                grid.origin.data[2] = b[0].data[2];
                grid.buildGrid();
            }
            // The grid renderer, if there is one, is rewritten even when the bounds are null.
            notifyChanged(grid);
        }
    }

    // ---- projection
    private void fit(ViewController c)
    {
        DoubleVector[] b = sceneBounds();
        if (b == null) return;
        DoubleVector mid = new DoubleVector(3);
        mid.setWeightedSum(.5, b[0], .5, b[1]);
        double size = DoubleVector.difference(b[1], b[0]).norm();
        c.setInterest(mid);
        // Example box (0,0,0) to (2,2,1): diagonal 3, so zoom 3.6 around (1,1,0.5); a single point
        // gives zoom 1.
        c.setZoomFactor(size > 0. ? 1.2 * size : 1.); // the bounding sphere with a margin
    }
    public void refreshProjection()
    {
        for (int i = 0; i < cams.length; i++)
        {
            // With auto fit each camera is fitted before saving its state, so the saved state
            // holds the fitted view.
            if (hasDisplayOption(AUTOFIT)) fit(cams[i]);
            cams[i].saveState();
        }
        updateExtras();
        repaint();
    }
    public void refreshView() { fit(getCamera()); redraw(); }
    public void reset() { getCamera().init(); fit(getCamera()); redraw(); }
    public void setRotationStep(DoubleVector axis, double angle)
    {
        spin = new PdMatrix(4);
        // The identity keeps the fourth row and column fixed; a zero axis makes computeRotation
        // fail and leaves the step as identity.
        spin.setIdentity();
        ConfigUtils.computeRotation(spin, axis, angle);
    }
    public void startAnimation()
    {
        // The bit is set first because the loop in run stops as soon as it is cleared.
        setDisplayOption(AUTOROTATE, true);
        // Default step: a turn by pi/50 (3.6 degrees) about y per frame, so 100 frames of about 50
        // ms give a full turn.
        if (spin == null) setRotationStep(new DoubleVector(0., 1., 0.), Math.PI / 50.);
        // A running thread is kept; a daemon thread does not hold the program open.
        if (animator != null && animator.isAlive()) return;
        animator = new Thread(this, "rotate");
        animator.setDaemon(true);
        animator.start();
    }
    /** The animation loop: turns the current camera by the spin step while auto-rotation is on. */
    public void run()
    {
        // Clearing AUTOROTATE, for example through setAutoRotateEnabled(false), ends the loop
        // within one frame.
        while (hasDisplayOption(AUTOROTATE))
        {
            ViewController c = getCamera();
            c.rotationMatrix.copyFrom(spin);
            // The inverse of a rotation is its transpose, so no inversion is needed.
            c.inverseRotationMatrix.setTranspose(spin);
            c.localIncrement = false;
            c.repeatIncrement();
            repaint();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    // ---- painting
    /** Every size change (setSize, layout) comes here: the cameras get the new pixel size. */
    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        canvasWidth = w;
        canvasHeight = h;
        // Each camera gets the new size both as its size and as its pixel size.
        for (int i = 0; i < cams.length; i++) { cams[i].setSize(w, h); cams[i].setPixelSize(w, h); }
        mcam.setViewSize(w, h);
    }
    /**
     * repaint is skipped while the DRAW bit is off; paint checks the bit again.
     */
    public void redraw() { if (hasDisplayOption(DRAW)) repaint(); }
    /**
     * No clearing first: paint fills the whole area itself, which avoids a flash of the
     * background.
     */
    public void update(Graphics g) { paint(g); }

    public void paint(Graphics g)
    {
        int w = getWidth(), h = getHeight();
        if (!hasDisplayOption(DRAW) || w <= 0 || h <= 0) return;
        // Catches a size change that bypassed setBounds, so the cameras never project with an old
        // size.
        if (w != canvasWidth || h != canvasHeight) setBounds(getX(), getY(), w, h);
        // The z-buffer writes into the int pixels of the offscreen image, so it forces offscreen
        // drawing even without double buffering.
        boolean zb = hasDisplayOption(ZBUFFER), offscreen = zb || hasDisplayOption(DBUFFER);
        if (offscreen && (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h))
            buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Drawing goes to a copy of the caller's Graphics, so the hints and strokes set below do
        // not leak into it.
        Graphics2D g2 = (Graphics2D) (offscreen ? buffer.getGraphics() : g.create());
        boolean aa = hasDisplayOption(ANTIALIAS);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setColor(bgColor);
        g2.fillRect(0, 0, w, h);
        if (hasDisplayOption(BGIMAGE)) drawImage(g2, bgImage, bgFit, w, h);

        ViewController cam = getCamera();
        // Recomputed each frame because the light directions depend on the camera.
        LightSource[] ls = lightsInModel(cam);
        int[] argb = zb ? ((DataBufferInt) buffer.getRaster().getDataBuffer()).getData() : null;
        Dimension size = new Dimension(w, h);
        // the bounding box first: the meshes inside it hide its far edges
        g2.setColor(fillColor);
        g2.setStroke(new BasicStroke((float) boxWidth));
        DoubleVector[] box = sceneBounds();
        // Twelve edges: each corner c is joined to c|d for each bit d it lacks, e.g. c=0, d=4
        // joins (min x, min y, min z) to (min x, min y, max z).
        if (hasDisplayOption(BBOX) && box != null)
            for (int c = 0; c < 8; c++)
                for (int d = 1; d < 8; d <<= 1)
                    if ((c & d) == 0)
                    {
                        Point p = project(cam.projectedModel, corner(box, c)), q = project(cam.projectedModel, corner(box, c | d));
                        g2.drawLine(p.x, p.y, q.x, q.y);
                    }
        // Back to the default one-pixel stroke for the items.
        g2.setStroke(new BasicStroke());
        // the items of all meshes, with their depth (larger = nearer), painted back to front when sorting is on
        Vector<PgGeometry> list = shown();
        SurfaceRenderer[] rs = new SurfaceRenderer[list.size()];
        int total = 0;
        for (int k = 0; k < rs.length; k++)
        {
            PgGeometry geo = list.elementAt(k);
            SurfaceRenderer r = rs[k] = renderer(geo);
            r.setMaterials(ls);
            // Alpha blending follows the depth cue option.
            r.alphaBlend = hasDisplayOption(DEPTHCUE);
            r.setSmoothed(!r.faceShading); // flag 102: the mesh's face colours are lit already (GraphicsParser, Lighting -> True)
            r.activeShader = cam;
            r.canvasSize = size;
            if (zb) r.setGridSize(w, h, argb);
            r.prepareFrame(cam.projectedModel, cam.projection, cam.modelViewProjection, geo.hasTransformMatrix() ? geo.getTransformMatrix() : null);
            // totalOffset is the count of items this renderer paints.
            total += r.totalOffset();
        }
        final double[] depth = new double[total];
        int[] owner = new int[total], item = new int[total];
        Integer[] order = new Integer[total];
        double near = -Double.MAX_VALUE, far = Double.MAX_VALUE;
        for (int k = 0, t = 0; k < rs.length; k++)
            for (int i = 0; i < rs[k].totalOffset(); i++, t++)
            {
                // itemDepth is used as a fraction of the renderer's depth range; when maxDepth is
                // below minDepth each item gets minDepth.
                double range = rs[k].maxDepth >= rs[k].minDepth ? (double) rs[k].maxDepth - rs[k].minDepth : 0.;
                depth[t] = rs[k].minDepth + range * rs[k].itemDepth(i);
                // near is the largest depth and far the smallest, over all items of all renderers.
                near = Math.max(near, depth[t]);
                far = Math.min(far, depth[t]);
                owner[t] = k;
                item[t] = i;
                order[t] = t;
            }
        // Ascending depth paints far items first, so nearer ones cover them; the sort is stable,
        // so equal depths keep the order of the shown list.
        if (hasDisplayOption(SORTING)) Arrays.sort(order, (a, b) -> Double.compare(depth[a], depth[b]));
        for (int t = 0; t < total; t++)
        {
            SurfaceRenderer r = rs[owner[order[t]]];
            int i = item[order[t]];
            // Linear from 0 at the farthest item to 1 at the nearest: far 2, near 6 and depth 5
            // give 0.75; when every depth is equal the shade is 1.
            double shade = hasDisplayOption(DEPTHCUE) && near > far ? (depth[order[t]] - far) / (near - far) : 1.;
            // The aura is drawn only without the z-buffer, and only for renderers with no faces or
            // with faces hidden.
            if (hasDisplayOption(AURA) && !zb && (r.faceCount == 0 || !r.showFaces)) paintAura(g2, r, i, shade);
            r.paintItem(g2, i, shade, 0.);
        }
        // The z-buffer state of each renderer is cleared after the frame.
        for (int k = 0; zb && k < rs.length; k++) rs[k].clearBuffers();

        g2.setColor(strokeColor);
        // An 11-pixel cross at the cursor, shown with the cross option or in pick mode 5.
        if (cursor != null && (hasDisplayOption(CROSS) || mode == 5))
        {
            Point p = project(cam.projectedModel, cursor.data);
            g2.drawLine(p.x - 5, p.y, p.x + 5, p.y);
            g2.drawLine(p.x, p.y - 5, p.x, p.y + 5);
        }
        if (hasDisplayOption(FGIMAGE)) drawImage(g2, fgImage, fgFit, w, h);
        if (hasDisplayOption(TITLE) && title != null) g2.drawString(title, 10, 20);
        if (hasDisplayOption(COPYRIGHT)) g2.drawString(AppEnvironment.getCopyright(), 10, h - 10);
        if (hasDisplayOption(FRAME)) g2.drawRect(2, 2, w - 5, h - 5);
        // Two raised rectangles in the background colour give a 3-D border two pixels wide.
        if (hasDisplayOption(BORDER))
        {
            g2.setColor(bgColor);
            g2.draw3DRect(0, 0, w - 1, h - 1, true);
            g2.draw3DRect(1, 1, w - 3, h - 3, true);
        }
        g2.dispose();
        // The finished offscreen frame is copied in one step, which hides the drawing order.
        if (offscreen) g.drawImage(buffer, 0, 0, null);
    }

    // lights are fixed to the camera: their direction is handed to the renderer in model coordinates
    private LightSource[] lightsInModel(ViewController cam)
    {
        LightSource[] ls = getLights();
        for (int k = 0; k < ls.length; k++)
        {
            // Direction of the light as the vector from its position to its direction point.
            DoubleVector d = DoubleVector.difference(ls[k].getDirection(), ls[k].getPosition());
            for (int i = 0; i < 3; i++)
                ls[k].halfway.data[i] = cam.inverseModelMatrix.data[i][0] * d.data[0]
                    + cam.inverseModelMatrix.data[i][1] * d.data[1] + cam.inverseModelMatrix.data[i][2] * d.data[2];
            // The result is written into the light objects themselves, not into the copied array.
            ls[k].halfway.normalize();
        }
        return ls;
    }

    private static double[] corner(DoubleVector[] b, int c)
    {
        // Bit 0 chooses min or max x, bit 1 y and bit 2 z: c=5 gives (max x, min y, max z).
        return new double[] {b[c & 1].data[0], b[(c >> 1) & 1].data[1], b[(c >> 2) & 1].data[2]};
    }

    private static Point project(PdMatrix m, double[] p)
    {
        double[] v = new double[4];
        for (int i = 0; i < 4; i++)
        {
            // Column 3 holds the translation; coordinates beyond the third are ignored and missing
            // ones count as 0.
            v[i] = m.data[i][3];
            for (int j = 0; j < Math.min(3, p.length); j++) v[i] += m.data[i][j] * p[j];
        }
        // Division by the fourth coordinate gives pixels; with w=2 and v=(10,6) the point is
        // (5,3).
        return new Point((int) Math.round(v[0] / v[3]), (int) Math.round(v[1] / v[3]));
    }

    private void drawImage(Graphics g, Image img, int fit, int w, int h)
    {
        // Width or height is -1 until the image is loaded, and then nothing is drawn.
        int iw = img == null ? -1 : img.getWidth(this), ih = img == null ? -1 : img.getHeight(this);
        if (iw <= 0 || ih <= 0) return;
        if (fit == 0) g.drawImage(img, (w - iw) / 2, (h - ih) / 2, this);
        else if (fit == 1)
        {
            // fit 1 scales to fit while keeping the aspect: a 400x200 image on 300x300 gets
            // s=0.75, size 300x150 at (0,75).
            double s = Math.min((double) w / iw, (double) h / ih);
            int sw = (int) (s * iw), sh = (int) (s * ih);
            g.drawImage(img, (w - sw) / 2, (h - sh) / 2, sw, sh, this);
        }
        else if (fit == 2) g.drawImage(img, 0, 0, w, h, this);
        else for (int y = 0; y < h; y += ih) for (int x = 0; x < w; x += iw) g.drawImage(img, x, y, this);
    }

    private Image loadImage(String s)
    {
        // Outside a standalone run, a name without ':' is taken relative to the code base.
        if (!AppEnvironment.isStandalone() && s.indexOf(':') < 0) s = AppEnvironment.getCodeBase() + s;
        Image img = ConfigUtils.readImage(s);
        // Blocks the calling thread until the image is loaded; any failure gives null.
        return img != null && ConfigUtils.waitForImage(this, img) ? img : null;
    }

    // edge aura (meshes of lines and points, and face meshes drawn as wire frames): the item is first drawn one pixel off in each direction in the background colour
    private void paintAura(Graphics2D g, SurfaceRenderer r, int i, double shade)
    {
        for (int k = 0; k < 4; k++)
        {
            Graphics2D a = (Graphics2D) g.create();
            // k=0..3 gives offsets (-1,0), (1,0), (0,-1) and (0,1); the caller then paints the
            // item itself on top.
            a.translate(k < 2 ? 2 * k - 1 : 0, k < 2 ? 0 : 2 * k - 5);
            a.setComposite(aura);
            r.paintItem(a, i, shade, 0.);
            a.dispose();
        }
    }

    // writes the background colour wherever the source paints
    private final Composite aura = new Composite()
    {
        public CompositeContext createContext(final ColorModel src, final ColorModel dst, RenderingHints hints)
        {
            return new CompositeContext()
            {
                public void dispose() {}
                public void compose(Raster s, Raster in, WritableRaster out)
                {
                    // The background is converted once per compose call into the pixel format of
                    // the destination.
                    Object bg = dst.getDataElements(bgColor.getRGB(), null);
                    for (int y = 0; y < out.getHeight(); y++)
                        for (int x = 0; x < out.getWidth(); x++)
                        {
                            Object p = s.getDataElements(s.getMinX() + x, s.getMinY() + y, null);
                            // Where the source pixel has any alpha the background colour is
                            // written, else the destination pixel is kept.
                            out.setDataElements(out.getMinX() + x, out.getMinY() + y, src.getAlpha(p) > 0 ? bg
                                : in.getDataElements(in.getMinX() + x, in.getMinY() + y, null));
                        }
                }
            };
        }
    };

    // ---- mouse and keys
    public void mousePressed(MouseEvent e)
    {
        // Focus is taken so key events reach the canvas.
        requestFocus();
        button = e.getButton() == MouseEvent.BUTTON1 && !e.isAltDown() && !e.isMetaDown() ? 1 : 2;
        int x = e.getX(), y = e.getY();
        ViewController cam = getCamera();
        // Mode 6 resets the view and mode 5 picks; neither starts a drag.
        if (mode == 6) cam.resetView();
        else if (mode == 5) pick(x, y);
        else if (kind == 0 || current == null) { cam.setMajorMode(mode); cam.beginDrag(x, y); }
        else
        {
            if (hasDisplayOption(DIRECT)) pick(x, y); // direct selection: the drag moves the mesh under the mouse
            // The model camera is set up again on each press because size, mode and kind may have
            // changed since the last drag.
            mcam.setViewSize(canvasWidth, canvasHeight);
            mcam.setInteractionMode(mode);
            mcam.setDragMode(kind);
            if (kind == 1)
            {
                // Rotation starts from the current geometry's transform, pivoting with the
                // camera's model matrices.
                mcam.setRotationBase(current.hasTransformMatrix() ? current.getTransformMatrix() : null);
                mcam.setPivotMatrices(cam.modelMatrix, cam.inverseModelMatrix);
            }
            else mcam.setViewAndProjection(current.getCtrlPoints(), current.getCtrlPointsOut());
            mcam.startDrag(x, y);
        }
        repaint();
    }

    public void mouseDragged(MouseEvent e)
    {
        // Presses in modes 5 and 6 start no drag, so their drags are ignored.
        if (mode == 5 || mode == 6) return;
        if (kind == 0 || current == null) getCamera().updateDrag(e.getX(), e.getY(), e.isShiftDown(), button);
        else
        {
            mcam.updateDrag(e.getX(), e.getY(), e.isShiftDown(), button);
            if (kind == 1)
            {
                // The new transform goes to the geometry and straight to its renderer, so no
                // rewrite through notifyChanged is needed.
                current.setTransformMatrix(mcam.getRotationBase());
                if (renderers.get(current) != null) renderers.get(current).setTransformMatrix(mcam.getRotationBase());
            }
            else
            {
                current.setCtrlPoints(mcam.getViewMatrix(), mcam.getProjectionMatrix());
                // Moved control points change the geometry, so its renderer is written again.
                notifyChanged(current);
            }
        }
        if (hasDisplayOption(AXES) && axes != null)
        {
            // A new PgSelection with the current camera as its source is handed to the axes on
            // each drag.
            PgSelection s = new PgSelection(this, 3);
            s.setSource(getCamera());
            axes.setInput(s);
        }
        repaint();
    }

    // pick: the vertex nearest to the pixel becomes the 3-D cursor; with direct selection its mesh becomes current
    private void pick(int x, int y)
    {
        double best = Double.MAX_VALUE;
        for (PgGeometry geo : geoms)
        {
            if (!(geo instanceof PolyMesh)) continue;
            PolyMesh m = (PolyMesh) geo;
            PdMatrix t = getCamera().projectedModel;
            // A geometry's own transform is applied so picking matches what is drawn.
            if (geo.hasTransformMatrix()) { t = new PdMatrix(4); t.multiply(getCamera().projectedModel, geo.getTransformMatrix()); }
            for (int i = 0; i < m.vertexCount; i++)
            {
                double d = project(t, m.vertices[i].data).distance(x, y);
                // Only a strictly nearer vertex wins, so on ties the first one found stays; with
                // no mesh the cursor is unchanged.
                if (d >= best) continue;
                best = d;
                // The cursor holds the vertex in its untransformed coordinates.
                cursor = DoubleVector.copy(m.vertices[i]);
                if (hasDisplayOption(DIRECT)) current = geo;
            }
        }
    }

    /**
     * Focus is requested only after the peer exists, where the request can succeed.
     */
    public void addNotify() { super.addNotify(); requestFocus(); }
    public void mouseReleased(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseMoved(MouseEvent e) {}
    public void keyPressed(KeyEvent e) {}
    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}
}
