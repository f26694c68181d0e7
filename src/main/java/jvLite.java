/*
 * Runs a 3D mesh viewer, either embedded as an applet or as a stand-alone window started from
 * main. init reads the background color and starts a thread whose run method does the loading: it
 * picks a model source (a file or URL, inline text from parameters, or standard input), dispatches
 * on format to a parser, fills in missing normals and adds each mesh to a canvas. View settings
 * come from the parser or from a display configuration file, and tag or system-property parameters
 * are applied on top of them. getParameter hides the two modes: a non-null frame selects system
 * properties instead of applet parameters, so main must set frame before calling init. Load
 * failures go through showMessage, whose lines paint draws in the applet area.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;

// Applet and stand-alone geometry viewer. The model is read from the file named by
// the parameter "Model" (or "INPUT_FILE"), else from inline data given in the parameters
// "input", "mathematica", "maple" or "javaview", or in stand-alone mode from standard
// input if "file" is given. "displayFile" names a display configuration file; further
// parameters (Axes, Background, Title, UpDir, ViewDir, Interest, RotDir, Roll,
// Perspective, ...) adjust the display.

public final class jvLite extends Applet implements Runnable, KeyListener, WindowListener
{
    /**
     * Set only by main in stand-alone mode and null when embedded; getParameter, the key listener
     * setup and windowClosing all branch on it.
     */
    public MainWindow frame = null;
    /**
     * Parsed in init from Background or BGCOLOR and applied to the canvas in run before any
     * viewport settings are copied.
     */
    public Color background = null;
    /**
     * Lines drawn by paint below the title; showMessage replaces them with the lines of an error
     * text.
     */
    public String[] messages = {AppEnvironment.translate(28009) };
    public static int instanceCount = 0;

    public void init()
    {
        instanceCount++;
        // Repainting early lets paint show the name and initial message while loading runs on the
        // background thread.
        repaint();
        String variable = null;
        // look for the background color
        if ( (variable = getParameter( "Background" ) ) != null
            || (variable = getParameter( "BGCOLOR" ) ) != null
            )
            background = ColorUtil.parseColor( variable );
        // Loading runs on its own thread so init returns at once; run does the parsing, canvas
        // setup and layout.
        Thread t = new Thread(this, AppEnvironment.getAppName() + " Lite: initialize applet ...");
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    public void windowIconified(WindowEvent evt) {}

    public void run()
    {
        // Must come first, because getMainFrame, getCodeBase and isStandalone below rely on the
        // environment set up with this applet and frame.
        AppEnvironment.init(this, frame);

        // loading is done while holding the lock of the main frame
        Frame mainFrame = AppEnvironment.getMainFrame();
        // The main frame's lock is held for the whole load, so other code synchronizing on the
        // same frame cannot interleave with it.
        synchronized(mainFrame)
        {
            String viewerName = "jvLite";
            String fileName = null;
            String modelName = null;
            PolyMesh[] polymeshes = null;
            SceneSettings viewport = null;

            // In applet mode a relative display file name is resolved against the codebase, e.g.
            // "view.cfg" becomes codebase + "view.cfg"; names starting with http:, ftp: or file:
            // are kept as they are.
            if ( (fileName = getParameter( "displayFile" ) ) != null
                         && !(AppEnvironment.isStandalone())
                         && !fileName.startsWith("http:")
                         && !fileName.startsWith("ftp:")
                         && !fileName.startsWith("file:") )
                fileName = AppEnvironment.getCodeBase() + fileName;

            // data from Model parameter
            if ((modelName = getParameter("Model")) == null)
                modelName = getParameter("INPUT_FILE");

            // create the viewer canvas
            SceneCanvas base = new SceneCanvas( this, frame );

            // in stand-alone mode listen for keys
            if (frame != null)
                base.addKeyListener(this);

            // set background color if requested
            if ( background != null )
                base.setBackgroundColor(background);

            // a display configuration file was given
            if ( fileName != null )
                base.setAutoFitEnabled(false);

            // use an input stream, if the document was not given as file name
            if ( modelName == null )
            {
                // Each pair maps a parameter name to the parser for its text; "file" reads
                // standard input instead of the parameter value. Every pair is tried in order, so
                // when several parameters are given, the meshes from the last one that yields a
                // reader replace earlier results.
                String[][] streams = { {"file", "mgs"}, {"input", "mgs"}, {"mathematica", "mgs"},
                    {"maple", "mpl"}, {"javaview", "jvx"} };
                for ( int idx = 0; idx < streams.length; idx++ )
                {
                    BufferedReader inreader = null;
                    if ( (modelName = getParameter(streams[idx][0])) != null )
                    {
                        if ( streams[idx][0].equalsIgnoreCase("file") )
                            {
                                // Standard input is read only in stand-alone mode; in applet mode
                                // the "file" parameter is skipped.
                                if ( frame == null ) continue; // not stand-alone
                                else // use standard input
                                    inreader = new BufferedReader(new InputStreamReader(System.in));
                            }
                        else
                            inreader = new BufferedReader(new StringReader(modelName));
                    }
                    if ( inreader != null )
                    {
                        String animation;
                        // Animate=show asks the parser to keep animation groups; this flag is
                        // passed only for inline mgs text.
                        boolean animate = ( (animation = getParameter("Animate")) != null
                            && animation.equalsIgnoreCase("show") );
                        if ( streams[idx][1].equals("mgs" ) )
                        {
                            GraphicsParser parser = new GraphicsParser();
                            parser.setAnimation(animate);
                                parser.loadElements(inreader);
                            // For an animation only the first group is shown; if there is no such
                            // group, polymeshes is left unchanged.
                            if ( parser.getAnimation() )
                            {
                                PolyMesh[][] groups = parser.getElementGroups();
                                if ( groups != null && groups[0] != null )
                                    polymeshes = groups[0];
                            }
                            else
                                polymeshes = parser.getElements();
                            // Parser view options are taken only without a display file, which
                            // otherwise supplies the viewport after loading.
                            if ( fileName == null )
                                viewport = parser.getOptions();
                        }
                        else if ( streams[idx][1].equals("mpl" ) )
                        {
                            PlotParser parser = new PlotParser();
                            polymeshes = parser.readGraphics(inreader);
                            if ( fileName == null )
                                viewport = parser.getScene();
                        }
                        else if ( streams[idx][1].equals("jvx" ) )
                        {
                            JvxParser parser = new JvxParser();
                            polymeshes = parser.readGeometries(inreader);
                        }
                        else
                            polymeshes = null;
                    }
                }
            }

            // read in data from specified files
            else
            {
                // Same resolution rule as for displayFile: a relative name in applet mode gets the
                // codebase prepended.
                String fileuri = modelName;
                if ( !AppEnvironment.isStandalone()
                    && !modelName.startsWith("http:")
                    && !modelName.startsWith("ftp:")
                    && !modelName.startsWith("file:") )
                    fileuri = AppEnvironment.getCodeBase() + modelName;
                // The format is chosen by substring tests on the extension, in the order below, so
                // the first match wins; the exact extension "m", in any case, is also read as mgs.
                String ext = ConfigUtils.getExtension( modelName );
                BufferedReader inreader = ConfigUtils.openReader(fileuri);
                if ( ext.indexOf( "byu" ) != -1 )
                {
                    FixedWidthObjReader byuReader = new FixedWidthObjReader();
                    polymeshes = byuReader.load(inreader);
                }
                else if ( ext.indexOf( "jvx" ) != -1 )
                {
                    JvxParser parser = new JvxParser();
                    polymeshes = parser.readGeometries(inreader);
                    // load textures if specified
                    if ( polymeshes != null )
                    {
                        for (int idx = 0; idx < polymeshes.length; idx++)
                        {
                            // Texture names are resolved against the base path of the model's URI;
                            // on success the stored name becomes that full path, and on failure
                            // the mesh keeps its short name and gets no image.
                            String textureName = polymeshes[idx].getTextureName();
                            if (textureName != null)
                            {
                                Image image = loadImage(ConfigUtils.getBasePath(fileuri), textureName);
                                if (image != null)
                                {
                                    polymeshes[idx].setTextureImage(image);
                                    polymeshes[idx].setTextureName(
                                        ConfigUtils.getBasePath(fileuri) + textureName);
                                }
                            }
                        }
                    }
                }
                else if (ext.indexOf( "mgs" ) != -1 || ext.equalsIgnoreCase("m"))
                {
                    GraphicsParser parser = new GraphicsParser();
                    // No Animate flag is passed here, but animation groups are still handled if
                    // the parser reports them.
                    parser.loadElements(inreader);
                    if ( parser.getAnimation() )
                    {
                        PolyMesh[][] groups = parser.getElementGroups();
                        if ( groups != null && groups[0] != null )
                            polymeshes = groups[0];
                    }
                    else
                        polymeshes = parser.getElements();

                    if ( fileName == null )
                        viewport = parser.getOptions();
                }
                else if (ext.indexOf( "mpl" ) != -1 )
                {
                    PlotParser parser = new PlotParser();

                    polymeshes = parser.readGraphics(inreader);

                    if ( fileName == null )
                        viewport = parser.getScene();
                }
                else if (ext.indexOf( "obj" ) != -1
                    || ext.indexOf( "edg" ) != -1 )
                {
                    ObjReader parser = new ObjReader();
                    polymeshes = parser.load(inreader);
                }
                else
                {
                    // Unsupported formats end the load after closing the reader; the canvas is
                    // never added to the applet, so the painted message stays visible.
                    showMessage("Format \"" + ext
                        + "\" not supported in " + viewerName
                        + ",\nmodel = " + modelName);
                    try { if ( inreader != null ) inreader.close(); } catch ( java.io.IOException e ) {}
                    return;
                }
                try { if ( inreader != null ) inreader.close(); } catch ( java.io.IOException e ) {}
            }

            // add geometrical meshes to viewer
            if (polymeshes == null)
            {
                // Same early return: no canvas is added, and the failure text replaces the initial
                // message.
                showMessage("Loading failed.\nModel = " + modelName);
                return;
            }
            else
                for ( int idx = 0; idx < polymeshes.length; idx++ )
                {
                    // compute basic normals if not retrieved from file
                    if ( polymeshes[idx].getFaceNormals() == null )
                        polymeshes[idx].computeFaceNormals();
                    // Normals already read from the file are kept; only missing face or vertex
                    // normals are computed.
                    if ( polymeshes[idx].getVertexNormals() == null )
                        polymeshes[idx].computeVertexNormals();

                    // add the mesh to the viewer
                    base.addGeometry(polymeshes[idx]);
                }

            // load additional configuration parameters
            if ( fileName != null )
            {
                // With a display file, viewport is still null here, because parser options were
                // skipped; only the first settings entry is used, and a null or empty result
                // leaves the view as the canvas has it.
                DisplayConfigParser configParser = new DisplayConfigParser();
                SceneSettings[] settingsList = configParser.parseSource(fileName);
                if ( settingsList != null && settingsList.length != 0 )
                    viewport = settingsList[0];
            }

            // copy view settings
            if ( viewport != null )
                viewport.copyTo(base);

            // apply html/applet tag parameters
            applyParameters(base);

            // update the projection
            base.refreshProjection();

            // Auto-rotation is set up only after the meshes, viewport and parameters are in place
            // and the projection is refreshed.
            String action = null;
            if ((action = getParameter("AutoRotate")) != null)
            {
                String rotDir = null;
                // A step of PI/50 radians is 3.6 degrees, so one full turn takes 100 steps.
                double angle = Math.PI/50;
                if ((rotDir = getParameter("RotDir")) != null)
                {
                    // If RotDir cannot be parsed, no step is set at all; without RotDir the canvas
                    // turns about the y axis.
                    DoubleVector axis = ConfigUtils.parseVector(rotDir);
                    if (axis != null)
                        base.setRotationStep(axis, angle);
                }
                else
                    base.setRotationStep(new DoubleVector(0.0, 1.0, 0.0), angle);
                // Any other AutoRotate value still sets the step but leaves the animation stopped.
                if (action.equalsIgnoreCase("Show"))
                {
                    base.setAutoRotateEnabled(true);
                    base.startAnimation();
                }
            }

            // The canvas is added only after a successful load; validate lays it out so it fills
            // the applet.
            setLayout( new BorderLayout() );
            add("Center", base);
            validate();
        }
    }

    /**
     * Stand-alone runs read the system property under the lower-cased key, e.g. "UpDir" is looked
     * up as "updir"; applets read the tag parameter with the key as given. Both yield null when
     * the value is absent.
     */
    public String getParameter(String key)
    {
        String retval = null;
        if (frame != null)
            retval = System.getProperty(key.toLowerCase());
        else
            retval = super.getParameter(key);
        return retval;
    }

    public String getAppletInfo()
    {
        // Multi-line info text with CRLF line ends, built from the class name and the
        // environment's version.
        return "Name: " + this.getClass().getName() + "\r\n"
            + "Author: " + "Sam Example\r\n"
            + "Version: " + AppEnvironment.getVersion() + "\r\n"
            + "JavaView Lite geometry viewer,\r\n"
            + "and optional Maple/Mathematica/DXF/WRL/etc parsing" + "\r\n";
    }

    // loads a texture image from path + name; returns null if loading fails
    private Image loadImage(String path, String name)
    {
        if (name == null)
            return null;
        Image retval = null;

        retval = ConfigUtils.readImage(path + name);

        // An image that was read but fails waitForImage on the main frame is also dropped, so
        // callers get either a loaded image or null.
        if (retval != null && ! ConfigUtils.waitForImage(AppEnvironment.getMainFrame(), retval))
            retval = null;
        return retval;
    }

    /**
     * Called in run after the viewport copy, so every parameter here overrides settings from a
     * parser or display file. The result tells whether any display parameter was present.
     */
    private boolean applyParameters(PgListener base)
    {
        // anyApplied turns true for each recognized parameter even when its value fails to parse;
        // autoFit turns false when Interest or Distance is given.
        boolean anyApplied = false;
        boolean autoFit = true;
        String value;
        if ((value = getParameter("Antialias")) != null)
        {
            // Boolean options are on only for the value "Show", in any case; any other present
            // value switches them off.
            base.setAntialiasEnabled(value.equalsIgnoreCase("Show"));
            anyApplied = true;
        }
        if ((value = getParameter("Axes")) != null)
        {
            base.setAxesVisible(value.equalsIgnoreCase("Show"));
            anyApplied = true;
        }
        // Background is applied again here, so it wins over a viewport color; BGCOLOR is used only
        // when Background is absent.
        if ((value = getParameter("Background")) != null)
        {
            base.setBackgroundColor( ColorUtil.parseColor(value) );
            anyApplied = true;
        }
        else if ((value = getParameter("BGCOLOR")) != null)
        {
            base.setBackgroundColor( ColorUtil.parseColor(value) );
            anyApplied = true;
        }
        if ((value = getParameter("BackgroundImage")) != null)
        {
            base.setBackgroundImageName(value);
            // Fit names map to the codes 0 to 3 as listed; an unknown name leaves the fit
            // unchanged, but the image is made visible either way.
            if ((value = getParameter("BackgroundImageFit")) != null)
            {
                if (value.equalsIgnoreCase("center"))
                    base.setBackgroundImageFit(0);
                else if (value.equalsIgnoreCase("fit"))
                    base.setBackgroundImageFit(1);
                else if (value.equalsIgnoreCase("resize"))
                    base.setBackgroundImageFit(2);
                else if (value.equalsIgnoreCase("tesselate"))
                    base.setBackgroundImageFit(3);
            }
            base.setBackgroundImageVisible( true );
            anyApplied = true;
        }
        if ((value = getParameter("Border")) != null)
        {
            base.setDisplayOption(SceneCanvas.BORDER, value.equalsIgnoreCase("Show"));
            anyApplied = true;
        }
        if ((value = getParameter("BoundingBox")) != null)
        {
            base.setBoundingBoxVisible(value.equalsIgnoreCase("Show"));
            anyApplied = true;
        }
        if ((value = getParameter("Copyright")) != null)
        {
            base.setCopyrightVisible( value.equalsIgnoreCase("Show") );
            anyApplied = true;
        }
        if ((value = getParameter("Depthcue")) != null)
        {
            base.setDepthcueEnabled( value.equalsIgnoreCase("Show") );
            anyApplied = true;
        }
        if ((value = getParameter("EdgeAura")) != null)
        {
            base.setEdgeAuraEnabled( value.equalsIgnoreCase("Show") );
            anyApplied = true;
        }
        if ((value = getParameter("ForegroundImage")) != null)
        {
            base.setForegroundImageName(value);
            if ((value = getParameter("ForegroundImageFit")) != null)
            {
                if (value.equalsIgnoreCase("center"))
                    base.setForegroundImageFit(0);
                else if (value.equalsIgnoreCase("fit"))
                    base.setForegroundImageFit(1);
                else if (value.equalsIgnoreCase("resize"))
                    base.setForegroundImageFit(2);
                else if (value.equalsIgnoreCase("tesselate"))
                    base.setForegroundImageFit(3);
            }
            base.setForegroundImageVisible(true);
            anyApplied = true;
        }
        if ((value = getParameter("Frame")) != null)
        {
            base.setFrameVisible( value.equalsIgnoreCase("Show") );
            anyApplied = true;
        }
        if ((value = getParameter("Sorting")) != null)
        {
            base.setSortingEnabled(value.equalsIgnoreCase("Show"));
            anyApplied = true;
        }
        DoubleVector vector = null;
        // Interest is applied only when it parses, but auto-fit is disabled even when it does not.
        if ((value = getParameter("Interest")) != null)
        {
            vector = ConfigUtils.parseVector(value);
            if (vector != null)
                base.getCamera().setInterest(vector);
            anyApplied = true;
            autoFit = false;
        }
        if ((value = getParameter("ViewDir")) != null)
        {
            vector = ConfigUtils.parseVector(value);
            if (vector != null)
                base.getCamera().setViewDirection(vector);
            anyApplied = true;
        }
        if ((value = getParameter("UpDir")) != null)
        {
            vector = ConfigUtils.parseVector(value);
            // The up vector is set only when normalize reports success.
            if (vector != null && vector.normalize())
                base.getCamera().setUpVector(vector);
            anyApplied = true;
        }
        if ((value = getParameter("Roll")) != null)
        {
            double angle = ConfigUtils.parseDouble(value);
            // A roll of exactly 0 is skipped, so it cannot reset a roll set by the viewport.
            if (angle != 0)
                base.getCamera().setRoll(angle);
            anyApplied = true;
        }
        if ((value = getParameter("Distance")) != null) {
            double dist = ConfigUtils.parseDouble(value);
            // A distance of 0 is skipped as well, but any Distance value present still disables
            // auto-fit.
            if (dist != 0)
                base.getCamera().setDistance(dist);
            anyApplied = true;
            autoFit = false;
        }
        if ((value = getParameter("Perspective")) != null) {
            // Unlike Roll and Distance, Perspective is passed on even when it is 0.
            double persp = ConfigUtils.parseDouble(value);
            base.getCamera().setPerspective(persp);
            anyApplied = true;
        }
        if ((value = getParameter("Title")) != null)
        {
            base.setTitle(value);
            base.setTitleVisible(true);
            anyApplied = true;
        }
        if ((value = getParameter("ZBuffer")) != null)
        {
            base.setZBufferEnabled(value.equalsIgnoreCase("Show"));
            anyApplied = true;
        }
        // Mode names map to fixed codes passed to setMajorMode; an unknown name leaves the mode
        // unchanged, and unlike the options above, MajorMode does not count toward anyApplied.
        if ((value = getParameter("MajorMode")) != null)
        {
            if (value.equalsIgnoreCase("rotate"))
                base.setMajorMode(0);
            else if (value.equalsIgnoreCase("rotate-xy"))
                base.setMajorMode(17);
            else if (value.equalsIgnoreCase("scale"))
                base.setMajorMode(1);
            else if (value.equalsIgnoreCase("translate"))
                base.setMajorMode(3);
            else if (value.equalsIgnoreCase("translate-z"))
                base.setMajorMode(4);
            else if (value.equalsIgnoreCase("initial"))
                base.setMajorMode(6);
            else if (value.equalsIgnoreCase("pick"))
                base.setMajorMode(5);
        }
        // These two options can only be switched on here; any other value leaves them as they
        // were.
        if ((value = getParameter("DirectSelect")) != null
            && value.equalsIgnoreCase("show"))
            base.setDirectSelectEnabled( true );
        if ((value = getParameter("LocalTransform")) != null
            && value.equalsIgnoreCase("show"))
            base.setLocalTransformEnabled( true );
        // Auto-fit is only ever disabled here, never enabled, so when run disabled it for a
        // display file it stays off.
        if ( !autoFit )
            base.setAutoFitEnabled(false);
        return anyApplied;
    }

    public void windowActivated(WindowEvent evt) {}
    public void windowDeiconified(WindowEvent event) {}
    public void windowClosed(WindowEvent evt) {}
    public void windowOpened(WindowEvent evt) {}

    public void keyReleased(KeyEvent event) {}

    public static void main(String[] args)
    {
        // Stand-alone start: frame is assigned before init, so getParameter already reads system
        // properties during init and run.
        jvLite viewer = new jvLite();
        MainWindow mainFrame = new MainWindow(viewer,
            AppEnvironment.getAppName() + " Lite v." + AppEnvironment.getVersion(), args );
        mainFrame.pack();
        String s = System.getProperty("os.name");
        // On Windows the window gets a position and a 640x512 client area; elsewhere only the size
        // is set.
        if (s != null && s.toLowerCase().startsWith("win"))
            mainFrame.setClientBounds(375, 5, 640, 512);
        else
            mainFrame.setClientSize(640, 512);
        viewer.frame = mainFrame;
        viewer.init();
        // Registering the viewer lets windowClosing end the process when this frame is closed.
        mainFrame.addWindowListener(viewer);
        mainFrame.setVisible(true);
    }

    private void showMessage(String msg)
    {
        if (msg == null) return;
        // The text is split at '\n', so "Loading failed.\nModel = x" becomes two lines; the same
        // lines are also printed to standard output under a header.
        messages = StringUtils.split(msg, '\n');
        if (messages != null)
        {
            System.out.println("\n");
            System.out.println(AppEnvironment.getAppName()
                + " Lite v." + AppEnvironment.getVersion()
                + ", "
                + AppEnvironment.getWebsite());
            for (int i = 0; i < messages.length; i++)
                System.out.println(messages[i]);
            System.out.println("\n");
        }
        // The repaint makes paint draw the new messages in the applet area.
        repaint();
    }

    public void destroy()
    {
        // With frame cleared, getParameter falls back to applet parameters afterwards.
        frame = null;
        AppEnvironment.reset();
        AppEnvironment.collectGarbage();
    }

    public void windowClosing(WindowEvent event)
    {
        // Only closing this viewer's own frame ends the process; other window sources are ignored.
        if (!(event.getSource() instanceof Frame))
            return;
        if (event.getSource() == frame)
            System.exit(0);
    }

    public void windowDeactivated(WindowEvent e) {}

    public void keyPressed(KeyEvent event)
    {
        int virtualKey = event.getKeyCode();
        // Ctrl or Shift pressed by itself returns at once; exiting needs X with both Ctrl and
        // Shift held.
        if (virtualKey == KeyEvent.VK_CONTROL
            || virtualKey == KeyEvent.VK_SHIFT)
            return;
        if (virtualKey == KeyEvent.VK_X && event.isShiftDown()
            && event.isControlDown())
        {
            System.exit(0);
        }
    }

    public void keyTyped(KeyEvent event) {}

    public void paint(Graphics g)
    {
        // The name is drawn at y 30 and the website at 45; messages start at 3 * 30 = 90 and step
        // by 15, so the third message lands at 120.
        int xPos = 10;
        int yPos = 30;
        int yDelta = 15;
        int msgSeparator = 3;
        g.setColor(Color.blue);
        g.drawString(AppEnvironment.getAppName()
            + " Lite v." + AppEnvironment.getVersion(),
            xPos, yPos);
        g.drawString(AppEnvironment.getWebsite(),
            xPos, yPos + yDelta);
        if (messages == null) return;
        for (int idx = 0; idx < messages.length; idx++)
            g.drawString(messages[idx], xPos,
                msgSeparator * yPos + idx * yDelta);
    }
}
