/*
 * Checks that a display configuration is parsed into SceneSettings, applied to a canvas holding a
 * unit cube and painted into an image with the expected background, cameras, lights and axes. The
 * string helpers build display XML, canvas applies the settings to a fresh cube scene in a fixed
 * order, and paint and differing turn canvases into images and compare them pixel by pixel.
 * Further tests cover light cloning and its colour model, ruler settings, GraphPlot layout,
 * copying settings from a non-canvas listener, and rejecting broken or missing files with null.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

import org.junit.Test;

/** Display configuration files: DisplayConfigParser → SceneSettings → SceneSettings.copyTo(canvas). */
public class DisplayTest {

	/**
	 * Picture size in pixels, used both for the canvas size and for every image; differing walks
	 * exactly this area, so both images it compares must be at least W by H.
	 */
	private static final int W = 200, H = 160;
	/**
	 * Matches the "220 220 190" background written by file(); a TYPE_INT_RGB image reports opaque
	 * pixels, so BG.getRGB() compares directly with image pixels.
	 */
	private static final Color BG = new Color(220, 220, 190);

	/**
	 * Resolves /view.xml on the test classpath to a file path for parseSource.
	 */
	private static String resource() throws Exception {
		return new File(DisplayTest.class.getResource("/view.xml").toURI()).getPath();
	}

	/**
	 * Keeps only the first display; parseReader returns null for a broken file, so this must be
	 * given well-formed XML or it fails with a NullPointerException.
	 */
	private static SceneSettings parse(String xml) {
		return new DisplayConfigParser().parseReader(new BufferedReader(new StringReader(xml)))[0];
	}

	// a display file with one camera and the given lights
	private static String file(String camera, String lights) {
		// Tests rewrite the select attribute with String.replace, so the exact text `
		// select="Perspective"` must stay in this template; lights select="1" picks the second
		// light.
		return "<jv-disp><displays><display name=\"D\"><cameras select=\"Perspective\">" + camera + "</cameras>"
			+ "<lights select=\"1\">" + lights + "</lights><background><color>220 220 190</color></background></display></displays></jv-disp>";
	}

	/**
	 * A direction light at (0, 0, 1) aimed at the origin; rgb is three space-separated channel
	 * values from 0 to 255.
	 */
	private static String light(String name, String rgb) {
		return "<light name=\"" + name + "\" type=\"direction\"><position>0 0 1</position><interest>0 0 0</interest><color>" + rgb
			+ "</color><intensity>1</intensity></light>";
	}

	/**
	 * Looks from (3, -4, 2) at the cube's centre; a 30 degree field of view is expected to give a
	 * perspective of 2·tan(15°) ≈ 0.536.
	 */
	private static final String CAMERA = "<camera name=\"C\" projection=\"Perspective\"><position>3 -4 2</position>"
		+ "<interest>0.5 0.5 0.5</interest><fieldOfView>30</fieldOfView></camera>";

	// as jvLite.run: canvas, no auto-fit (display file), accept the mesh, copyTo, refreshProjection, laid out
	private static SceneCanvas canvas(SceneSettings s) {
		SceneCanvas base = new SceneCanvas(null, null);
		base.setAutoFitEnabled(false);
		// Vertex i takes x, y and z from bits 0, 1 and 2 of i, e.g. i = 6 (binary 110) gives (0,
		// 1, 1), so the eight vertices are the unit cube's corners.
		PolyMesh m = new PolyMesh();
		m.setVertexCount(8);
		for (int i = 0; i < 8; i++)
			m.setVertex(i, new DoubleVector(i & 1, (i >> 1) & 1, (i >> 2) & 1));
		// Four corner indices per face, e.g. {0, 2, 3, 1} is the z = 0 face through (0,0,0),
		// (0,1,0), (1,1,0), (1,0,0).
		int[][] f = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {1, 3, 7, 5}, {3, 2, 6, 7}, {2, 0, 4, 6}};
		m.setFaceCount(6);
		for (int i = 0; i < 6; i++)
			m.setFace(i, new IntVector(f[i][0], f[i][1], f[i][2], f[i][3]));
		m.setShowFaces(true);
		// Normals are computed only after all vertices and faces are set, since they are derived
		// from them.
		m.computeFaceNormals();
		m.computeVertexNormals();
		base.addGeometry(m);
		// The mesh is added before copyTo so the axes the settings switch on are laid out over the
		// cube; the first test expects each ruler's maximum to be 1.
		s.copyTo(base);
		base.refreshProjection();
		base.setSize(W, H);
		return base;
	}

	private static BufferedImage paint(SceneCanvas c) {
		// TYPE_INT_RGB has no alpha channel, so getRGB always returns opaque colours.
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		c.update(g);
		g.dispose();
		return img;
	}

	private static int differing(BufferedImage a, BufferedImage b) {
		int n = 0;
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
		return n;
	}

	@Test
	public void displayFileSetsBackgroundCameraLightAndAxes() throws Exception {
		// A path, not XML text; the bundled view.xml must hold exactly one display with a light
		// named Sun and axes on.
		SceneSettings[] all = new DisplayConfigParser().parseSource(resource());
		assertEquals(1, all.length);
		SceneCanvas c = canvas(all[0]);
		assertEquals(BG, c.getBackgroundColor());
		assertEquals("Sun", c.getSelectedLight().getName());
		assertTrue(c.isAxesVisible());
		for (GraphPlot axis : c.getAxesFrame().getRulers()) {
			assertTrue(c.hasGeometry(axis));
			assertTrue(axis.getEdgeCount() > 3); // the ruler, its ticks and labels
			assertEquals(1., axis.getMaxValue(), 1e-9); // laid out over the cube
		}
		BufferedImage img = paint(c);
		// The cube sits in the middle of the view, so a pixel near the corner shows only
		// background.
		assertEquals(BG.getRGB(), img.getRGB(4, 4));
		assertNotEquals(BG.getRGB(), img.getRGB(W / 2, H / 2)); // the camera looks at the cube's centre

		// applyFlag changes all[0] itself, so the canvas built from it afterwards differs from the
		// first; more than 10 differing pixels are required.
		all[0].applyFlag(5, false); // the same file without axes draws fewer pixels
		assertTrue(differing(img, paint(canvas(all[0]))) > 10);
	}

	@Test
	public void camerasComeFromTheFile() {
		SceneCanvas c = canvas(parse(file(CAMERA, light("L", "255 255 255"))));
		ViewController cam = c.getCamera();
		assertEquals(0, cam.getViewMode());
		double[] interest = {.5, .5, .5}, eye = {3, -4, 2};
		for (int i = 0; i < 3; i++) {
			assertEquals(interest[i], cam.getInterest().data[i], 1e-9);
			assertEquals(eye[i], cam.getEyePosition().data[i], 1e-9);
		}
		// 2·tan(15°) ≈ 0.5359, i.e. twice the tangent of half the field of view.
		assertEquals(2. * Math.tan(Math.toRadians(15.)), cam.getPerspective(), 1e-9); // field of view 30 degrees

		// a second camera in the X-Y projection, selected: the canvas shows view 1 from its eye point
		SceneSettings s = parse(file(CAMERA.replace("name=\"C\"", "name=\"A\"") + "<camera name=\"T\" projection=\"X-Y Projection\">"
			+ "<position>0 0 5</position><interest>0 0 0</interest></camera>", "").replace("select=\"Perspective\"", "select=\"X-Y\""));
		// The select value X-Y is expected to pick camera T, at index 1, whose eye lies at z = 5;
		// renaming the first camera to A and passing no lights keeps only the cameras under test.
		c = canvas(s);
		assertTrue(c.isCameraSelected(1));
		assertEquals(5., c.getCamera().getEyePosition().data[2], 1e-9);

		// an unknown projection and a missing select fall back to the perspective camera
		s = parse(file(CAMERA.replace("Perspective", "Fisheye"), "").replace(" select=\"Perspective\"", ""));
		// The replace on CAMERA turns its projection into Fisheye, and the replace on the file
		// removes the select attribute altogether.
		assertEquals(0, s.getSelectedViewMode());
		assertTrue(canvas(s).isCameraSelected(0));
	}

	@Test
	public void lightsOfTheFileReplaceTheDefaultsAndLightTheMesh() {
		// The two files differ only in light B's colour, so any change in the cube's pixels comes
		// from that light.
		SceneCanvas red = canvas(parse(file(CAMERA, light("A", "255 255 255") + light("B", "255 0 0"))));
		LightSource[] ls = red.getLights();
		assertEquals(2, ls.length);
		assertEquals("B", red.getSelectedLight().getName()); // select="1"
		assertEquals(Color.red, ls[1].getColor());
		SceneCanvas green = canvas(parse(file(CAMERA, light("A", "255 255 255") + light("B", "0 255 0"))));
		BufferedImage a = paint(red), b = paint(green);
		// The corner is background in both and must match; the centre is lit cube and must differ.
		assertEquals(a.getRGB(4, 4), b.getRGB(4, 4));
		assertNotEquals(a.getRGB(W / 2, H / 2), b.getRGB(W / 2, H / 2));
	}

	@Test
	public void aClonedLightKeepsItsOwnColor() {
		LightSource a = new LightSource(null, 1);
		// After cloning, recolouring the copy must leave the original's green component at 1, i.e.
		// white on a 0 to 1 scale.
		LightSource b = (LightSource) a.clone();
		b.setColor(Color.red);
		assertEquals(1f, a.getRgbColor()[1], 0f); // the original stays white
	}

	@Test
	public void theColorControlRecoloursTheLight() {
		LightSource l = new LightSource(null, 1);
		l.colorModel.setColor(Color.red); // as a colour control does
		// propagate is called with the colour model as its own source; the light is then expected
		// to report green 0 and a red specular colour.
		l.colorModel.propagate(l.colorModel);
		assertEquals(0f, l.getRgbColor()[1], 0f);
		assertEquals(Color.red, l.specularColor);
	}

	@Test
	public void addingARulerKeepsTheOthers() {
		SceneSettings s = new SceneSettings();
		s.setRulerThickness(0, 3.);
		s.setRulerNumbersVisible(0, false);
		// Setting a name on ruler 1 must not reset what was set on ruler 0.
		s.setRulerName(1, "y");
		assertEquals(3., s.getRulerThickness(0), 0.);
		assertFalse(s.isRulerNumbersVisible(0));
	}

	@Test
	public void aPlaneRulerLaysOutItsUpperAxis() {
		GraphPlot g = new GraphPlot(2);
		g.setShowUpperAxis(true);
		g.setUpperOffset(0., 1., 0.);
		g.rebuildLayout();
		// Index 2 + 2·5 = 12 skips the two axis end points and two vertices for each of the 5
		// labels, reaching the first upper tick; it shares x = -10 with the axis start and is
		// shifted to y = 1 by the upper offset.
		DoubleVector first = g.getVertex(0), tick = g.getVertex(2 + 2 * 5); // the axis, 5 labels, then the upper ticks
		assertEquals(-10., first.data[0], 1e-9);
		assertEquals(-10., tick.data[0], 1e-9);
		assertEquals(1., tick.data[1], 1e-9);
	}

	@Test
	public void settingsAreCopiedFromAnotherListener() {
		// a listener that is no canvas: false, zero, null and empty arrays, but it shows axes
		PgListener other = (PgListener) java.lang.reflect.Proxy.newProxyInstance(PgListener.class.getClassLoader(),
			new Class<?>[] {PgListener.class}, (proxy, m, args) -> m.getName().equals("isAxesVisible") ? Boolean.TRUE
				: m.getReturnType().isArray() ? java.lang.reflect.Array.newInstance(m.getReturnType().getComponentType(), 0)
				: m.getReturnType().isPrimitive() && m.getReturnType() != void.class
					? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.getReturnType(), 1), 0) : null);
		SceneSettings s = new SceneSettings();
		// The proxy answers TRUE for isAxesVisible, empty arrays for array results, zero or false
		// for primitives (read from a new one-element array) and null otherwise; copyFrom must
		// cope with all of these.
		s.copyFrom(other);
		assertTrue(s.hasFlag(5));
	}

	@Test
	public void brokenFilesAreRejected() {
		DisplayConfigParser p = new DisplayConfigParser();
		// A wrong root element, a file without displays and a missing path must each give null
		// rather than throw.
		assertNull(p.parseReader(new BufferedReader(new StringReader("<jv-model><displays><display/></displays></jv-model>"))));
		assertNull(p.parseReader(new BufferedReader(new StringReader("<jv-disp><title>no displays</title></jv-disp>"))));
		assertNull(p.parseSource("/nonexistent/view.xml"));
	}
}
