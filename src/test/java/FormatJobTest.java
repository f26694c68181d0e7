/*
 * Writes models in several text formats into a temporary folder, or passes them inline, runs the
 * viewer through ViewerHost and checks that the resulting canvas paints them. Each check projects
 * a model point through the canvas camera to a pixel and tests the colour there, either exactly,
 * by its dominant channel via hue, or by any matching pixel in a small window via inked.
 * AppEnvironment holds static state, so restore resets it after every test. Broken files of each
 * format must leave the viewer empty with two fixed messages.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The model formats as jobs: jvLite reads the file or the inline text, the canvas shows its meshes. */
public class FormatJobTest {

	/**
	 * WHITE is opaque white as getRGB reports it; RED, GREEN and BLUE are channel indices as
	 * returned by hue, not colours.
	 */
	private static final int WHITE = 0xffffffff, RED = 0, GREEN = 1, BLUE = 2;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Read when the test instance is built, before the test runs, so restore can put back the
	 * original value.
	 */
	private final String savedCodeBase = AppEnvironment.codeBase;

	@After
	public void restore() {
		// The static state is reset and the standalone mode and code base put back, so one test's
		// setup cannot reach the next.
		AppEnvironment.reset();
		AppEnvironment.setStandalone(true);
		AppEnvironment.codeBase = savedCodeBase;
	}

	/**
	 * Name may include a subfolder, which must already exist, as with newFolder("models") below.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * Arguments alternate parameter name and value, e.g. "Model", "cube.jvx", resolved against the
	 * temporary folder.
	 */
	private SceneCanvas show(String... kv) throws Exception {
		return ViewerHost.canvas(ViewerHost.run(tmp.getRoot(), kv));
	}

	/** The colour the picture shows at model point (x, y, z). */
	private static int at(SceneCanvas c, BufferedImage img, double x, double y, double z) {
		// The projected pixel coordinates are rounded to the nearest pixel.
		double[] p = ViewerHost.project(c.getCamera(), new double[] {x, y, z});
		return img.getRGB((int) Math.round(p[0]), (int) Math.round(p[1]));
	}

	/** The channel (RED, GREEN, BLUE) that outweighs the others: lighting and depth cueing shade a colour, not its hue. */
	private static int hue(int rgb) {
		// Example: 0xffc83c28 gives (200, 60, 40); red exceeds green + 40 = 100 and blue + 40 =
		// 80, so 0 is returned. White, grey or any colour without a channel 40 above both others
		// gives -1.
		int[] ch = {(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255};
		for (int i = 0; i < 3; i++)
			if (ch[i] > ch[(i + 1) % 3] + 40 && ch[i] > ch[(i + 2) % 3] + 40) return i;
		return -1;
	}

	/** The pixels around model point (x, y, z), where a line or point of 1-2 pixels falls. */
	private static boolean inked(SceneCanvas c, BufferedImage img, double x, double y, double z, int hue) {
		double[] p = ViewerHost.project(c.getCamera(), new double[] {x, y, z});
		// A 5 by 5 window centred on the projected pixel, so a thin line or point slightly off the
		// rounded position is still found; a hue of -1 accepts any non-white pixel.
		for (int dy = -2; dy <= 2; dy++)
			for (int dx = -2; dx <= 2; dx++) {
				int rgb = img.getRGB((int) Math.round(p[0]) + dx, (int) Math.round(p[1]) + dy);
				if (rgb != WHITE && (hue < 0 || hue(rgb) == hue)) return true;
			}
		return false;
	}

	/**
	 * Faces are coloured in order, so face 1 (z = 1, top) is green, face 2 (y = 0, front) blue and
	 * the rest red.
	 */
	private static final String CUBE_JVX = "<?xml version=\"1.0\"?>\n<jvx-model><geometries><geometry name=\"cube\">\n"
		+ "<pointSet dim=\"3\" point=\"hide\"><points><p>0 0 0</p><p>1 0 0</p><p>1 1 0</p><p>0 1 0</p>"
		+ "<p>0 0 1</p><p>1 0 1</p><p>1 1 1</p><p>0 1 1</p></points></pointSet>\n"
		+ "<faceSet face=\"show\" color=\"show\"><faces><f>0 3 2 1</f><f>4 5 6 7</f><f>0 1 5 4</f><f>1 2 6 5</f>"
		+ "<f>2 3 7 6</f><f>3 0 4 7</f></faces>\n<colors><c>255 0 0</c><c>0 255 0</c><c>0 0 255</c>"
		+ "<c>255 0 0</c><c>255 0 0</c><c>255 0 0</c></colors></faceSet>\n</geometry></geometries></jvx-model>\n";

	@Test
	public void jvxCubeShowsItsFaceColours() throws Exception {
		write("cube.jvx", CUBE_JVX);
		SceneCanvas c = show("Model", "cube.jvx");
		BufferedImage img = ViewerHost.paint(c);
		assertEquals(GREEN, hue(at(c, img, .5, .5, 1))); // top, face 1
		assertEquals(BLUE, hue(at(c, img, .5, 0, .5))); // front, face 2
		// The corner pixel lies outside the fitted cube and must stay white.
		assertEquals(WHITE, img.getRGB(3, 3));
	}

	@Test
	public void jvxTextureIsLoadedBesideTheFile() throws Exception {
		// Six texture coordinates, three per triangle, map u = 0 to the left column and u = 1 to
		// the right, so u = 0.25 falls on red and u = 0.75 on green.
		BufferedImage tex = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB); // left red, right green
		for (int y = 0; y < 2; y++) {
			tex.setRGB(0, y, 0xff0000);
			tex.setRGB(1, y, 0x00ff00);
		}
		// The image is written next to square.jvx, which names it only as tex.png, so it must be
		// found relative to the model file.
		ImageIO.write(tex, "png", new File(tmp.newFolder("models"), "tex.png"));
		write("models/square.jvx", "<?xml version=\"1.0\"?>\n<jvx-model><geometries><geometry name=\"sq\">\n"
			+ "<pointSet dim=\"3\" point=\"hide\"><points><p>0 0 0</p><p>1 0 0</p><p>1 1 0</p><p>0 1 0</p></points></pointSet>\n"
			+ "<faceSet face=\"show\" edge=\"hide\" texture=\"show\"><faces><f>0 1 2</f><f>0 2 3</f></faces>\n"
			+ "<textures><t>0 0</t><t>1 0</t><t>1 1</t><t>0 0</t><t>1 1</t><t>0 1</t><image>tex.png</image></textures>"
			+ "</faceSet></geometry></geometries></jvx-model>\n");
		SceneCanvas c = show("Model", "models/square.jvx");
		BufferedImage img = ViewerHost.paint(c);
		assertEquals(RED, hue(at(c, img, .25, .5, 0)));
		assertEquals(GREEN, hue(at(c, img, .75, .5, 0)));
	}

	/**
	 * Quads, a cuboid, a three-point line and a point, with a view point, axes and no box.
	 */
	private static final String CUBE_MGS = "Graphics3D[{SurfaceColor[RGBColor[1, 0, 0]],\n"
		+ "  Polygon[{{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}}],\n"
		+ "  SurfaceColor[RGBColor[0, 0, 1]],\n"
		+ "  Polygon[{{0, 0, 0}, {0, 0, 1}, {1, 0, 1}, {1, 0, 0}}],\n"
		+ "  Cuboid[{2, 0, 0}],\n"
		+ "  Thickness[0.01], Line[{{0, 0, 0}, {1, 1, 1}, {2, -1, 0.5}}],\n"
		+ "  PointSize[0.02], Point[{0.5, 0.5, -1.5}]},\n"
		+ " {Boxed -> False, ViewPoint -> {1.3, -2.4, 2.}, Axes -> True, Lighting -> True}]\n";

	@Test
	public void mgsFileInputAndStandardInputShowTheScene() throws Exception {
		File f = write("cube.mgs", CUBE_MGS);
		SceneCanvas c = ViewerHost.canvas(ViewerHost.standalone("", f.getPath()));
		BufferedImage img = ViewerHost.paint(c);
		// (0.9, 0.9, 0) lies on the first, red polygon near a corner.
		assertEquals(RED, hue(at(c, img, .9, .9, 0))); // the quads, lit; the floor's centre lies behind the wall
		assertEquals(BLUE, hue(at(c, img, .5, 0, .5)));
		// (2.5, 0.5, 1) is the top of the cuboid at {2, 0, 0}; the last colour set before it is
		// blue.
		assertEquals(BLUE, hue(at(c, img, 2.5, .5, 1))); // the cuboid, in the colour that holds for it
		// (1.5, 0, 0.75) is the midpoint of the line's second segment from (1, 1, 1) to (2, -1,
		// 0.5).
		assertTrue(inked(c, img, 1.5, 0, .75, -1)); // the line
		assertTrue(inked(c, img, .5, .5, -1.5, -1)); // the point
		assertEquals(WHITE, img.getRGB(ViewerHost.W - 3, 3));
		// The same text read from a file path, given as the input parameter, and given as the
		// first argument with file=1 must paint pixel-identical images.
		assertEquals(0, ViewerHost.differing(img, ViewerHost.paint(show("input", CUBE_MGS))));
		assertEquals(0, ViewerHost.differing(img, ViewerHost.paint(ViewerHost.canvas(ViewerHost.standalone(CUBE_MGS, "file=1")))));
	}

	@Test
	public void mgsOptionsReachTheCanvas() throws Exception {
		write("opt.m", "Graphics3D[{Polygon[{{0, 0, 0}, {1, 0, 0}, {1, 1, 0}}]},\n"
			+ " {Boxed -> False, Axes -> True, ViewPoint -> {0, -3, 0}, Background -> RGBColor[0, 0, 1]}]");
		SceneCanvas c = show("Model", "opt.m");
		assertFalse(c.isBoundingBoxVisible()); // no bounding box
		assertTrue(c.isAxesVisible()); // axes
		// A view point of (0, -3, 0) puts the eye on the -y side, so the view direction is (0, 1,
		// 0).
		assertArrayEquals(new double[] {0, 1, 0}, c.getCamera().getViewDirection().data, 1e-9); // looking from -y
		double[] mid = ViewerHost.project(c.getCamera(), new double[] {.5, .5, 0}); // at the centre of the bounds
		// Pixel centres run from 0 to W - 1, so (W - 1) / 2 is the exact middle.
		assertEquals((ViewerHost.W - 1) / 2., mid[0], 1e-6);
		assertEquals((ViewerHost.H - 1) / 2., mid[1], 1e-6);
		// RGBColor[0, 0, 1] becomes opaque blue, 0xff0000ff.
		assertEquals(0xff0000ff, ViewerHost.paint(c).getRGB(3, 3));
	}

	@Test
	public void graphics2dSceneLiesInsideThePictureWithAMargin() throws Exception {
		// its corners and the arrow tips, not only the arrow bases, lie 5% of the picture away from the edges
		SceneCanvas c = show("input", "Graphics[{Disk[{0, 0}, 1], Arrow[{0, 0}, {2, 1}], Arrow[{0, 1}, {2, -1}]}, Axes -> True]");
		// The disk spans -1 to 1 and the arrows reach x = 2, so these are the corners of the
		// bounds; integer division makes the margins W / 20 and H / 20 pixels.
		for (double[] p : new double[][] {{-1, -1, 0}, {-1, 1, 0}, {2, 1, 0}, {2, -1, 0}}) {
			double[] q = ViewerHost.project(c.getCamera(), p);
			assertTrue(q[0] > ViewerHost.W / 20 && q[0] < ViewerHost.W * 19 / 20 && q[1] > ViewerHost.H / 20 && q[1] < ViewerHost.H * 19 / 20);
		}
	}

	@Test
	public void mgsAnimationShowsItsFirstFrame() throws Exception {
		// the frames are the two halves of the unit square
		SceneCanvas c = show("Animate", "show", "input", "Animation[{Graphics3D[{Polygon[{{0, 0, 0}, {1, 0, 0}, {1, 1, 0}}]}],\n"
			+ " Graphics3D[{Polygon[{{0, 0, 0}, {1, 1, 0}, {0, 1, 0}}]}]}]");
		BufferedImage img = ViewerHost.paint(c);
		// (2/3, 1/3) lies in the first frame's triangle below the diagonal, (1/3, 2/3) only in the
		// second frame's triangle.
		assertNotEquals(WHITE, at(c, img, 2 / 3., 1 / 3., 0));
		assertEquals(WHITE, at(c, img, 1 / 3., 2 / 3., 0));
		// an Epilog belongs to its frame: the first frame shows its triangle and its line, not the second frame
		c = show("Animate", "show", "input", "Animation[{Graphics[{Polygon[{{0, 0}, {1, 0}, {1, 1}}]},"
			+ " Epilog -> {Line[{{0, 1}, {1, 1}}]}], Graphics[{Polygon[{{0, 0}, {1, 1}, {0, 1}}]}]}]");
		img = ViewerHost.paint(c);
		assertNotEquals(WHITE, at(c, img, 2 / 3., 1 / 3., 0));
		assertEquals(WHITE, at(c, img, 1 / 3., 2 / 3., 0));
		// (0.5, 1) is the midpoint of the epilog line from (0, 1) to (1, 1).
		assertTrue(inked(c, img, .5, 1, 0, -1));
		// so does a Prolog of a surface: the first frame shows its raised middle
		c = show("Animate", "show", "input", "Animation[{SurfaceGraphics[{{0, 0, 0}, {0, 1, 0}, {0, 0, 0}}, Prolog -> {Point[{0, 0}]}],"
			+ " SurfaceGraphics[{{0, 0, 0}, {0, -1, 0}, {0, 0, 0}}]}]");
		// The first frame's middle height sample is 1 and is expected to appear at model point (2,
		// 2, 1); the second frame would put it at -1.
		assertNotEquals(WHITE, at(c, ViewerHost.paint(c), 2, 2, 1));
	}

	/**
	 * The six colour values give the first triangle red and the second blue; the curve is green
	 * 0.6 and the point sits at (0.5, 0.5, 1.5).
	 */
	private static final String PLOT = "PLOT3D(POLYGONS([[0, 0, 0], [1, 0, 0], [1, 1, 0]], [[0, 0, 0], [1, 1, 0], [0, 1, 0]],\n"
		+ " COLOR(RGB, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0)),\n"
		+ " CURVES([[0, 0, 0], [1, 1, 1]], COLOR(RGB, 0.0, 0.6, 0.0)), POINTS([0.5, 0.5, 1.5]))";

	@Test
	public void mplFileAndMapleTextShowThePlot() throws Exception {
		write("plot.mpl", PLOT);
		SceneCanvas c = show("Model", "plot.mpl");
		BufferedImage img = ViewerHost.paint(c);
		assertEquals(RED, hue(at(c, img, 2 / 3., 1 / 3., 0)));
		assertEquals(BLUE, hue(at(c, img, 1 / 3., 2 / 3., 0)));
		// (0.5, 0.5, 0.5) is the curve's midpoint, and with hue GREEN only green ink there counts.
		assertTrue(inked(c, img, .5, .5, .5, GREEN));
		assertTrue(inked(c, img, .5, .5, 1.5, -1));
		assertEquals(0, ViewerHost.differing(img, ViewerHost.paint(show("maple", PLOT))));
	}

	@Test
	public void mplPlotsKeepTheirOwnColours() throws Exception {
		// the second plot's colour is its own; an unread colour directive is skipped whole
		SceneCanvas c = show("maple", "PLOT3D(POLYGONS([[0, 0, 0], [1, 0, 0], [1, 1, 0]], COLOR(RGB, 1.0, 0.0, 0.0)));\n"
			+ "PLOT3D(POLYGONS([[0, 0, 1], [1, 0, 1], [1, 1, 1]]), COLOR(RGB, 0.0, 0.0, 1.0))");
		BufferedImage img = ViewerHost.paint(c);
		assertEquals(RED, hue(at(c, img, 2 / 3., 1 / 3., 0)));
		assertEquals(BLUE, hue(at(c, img, 2 / 3., 1 / 3., 1)));
		c = show("maple", "PLOT3D(POLYGONS([[0, 0, 0], [1, 0, 0], [1, 1, 0]], COLOR(0.5, 0.5, 0.5)), POINTS([0.5, 0.5, 1.5]))");
		// COLOR here has no colour type before its values; the point after it must still be drawn.
		assertTrue(inked(c, ViewerHost.paint(c), .5, .5, 1.5, -1));
	}

	@Test
	public void mplSceneReachesTheCanvas() throws Exception {
		// The third axis label belongs to ruler index 2; AXESSTYLE(BOX) is expected to turn on
		// both axes and the bounding box.
		write("box.mpl", "PLOT3D(POLYGONS([[0, 0, 0], [1, 0, 0], [1, 1, 0]]), AXESLABELS(\"p\", \"q\", \"r\"), AXESSTYLE(BOX))");
		SceneCanvas c = show("Model", "box.mpl");
		assertTrue(c.isAxesVisible());
		assertTrue(c.isBoundingBoxVisible());
		assertEquals("r", c.getAxesFrame().getRulers()[2].getTitle());
	}

	@Test
	public void objShowsItsFaces() throws Exception {
		// Face indices are 1-based, so f 1 2 3 4 is the whole unit square.
		write("quad.obj", "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n");
		BufferedImage img = ViewerHost.paint(show("Model", "quad.obj"));
		assertNotEquals(WHITE, img.getRGB(ViewerHost.W / 2, ViewerHost.H / 2)); // fitted into the picture
		assertEquals(WHITE, img.getRGB(3, 3));
	}

	@Test
	public void edgShowsItsColouredPolyline() throws Exception {
		// lc 0 0 1 makes the polyline blue; (1, 0.5, 0) is the middle of its second segment, while
		// (0.25, 0.75, 0) lies off it.
		write("path.edg", "v 0 0 0\nv 1 0 0\nv 1 1 0\nlc 0 0 1\nl 1 2 3\n");
		SceneCanvas c = show("Model", "path.edg");
		BufferedImage img = ViewerHost.paint(c);
		assertTrue(inked(c, img, 1, .5, 0, BLUE));
		assertEquals(WHITE, at(c, img, .25, .75, 0));
	}

	@Test
	public void byuShowsItsFaces() throws Exception {
		// The header counts 1 part, 5 vertices, 5 polygons and 16 indices: four triangles and a
		// quad, 4·3 + 4 = 16, each polygon closed by a negative index.
		write("pyramid.byu", "       1       5       5      16\n       1       5\n"
			+ "0.0 0.0 0.0  1.0 0.0 0.0\n1.0 1.0 0.0  0.0 1.0 0.0\n0.5 0.5 1.0\n"
			+ "     1     2    -5     2     3    -5     3     4    -5     4     1    -5     4     3     2    -1\n");
		BufferedImage img = ViewerHost.paint(show("Model", "pyramid.byu"));
		assertNotEquals(WHITE, img.getRGB(ViewerHost.W / 2, ViewerHost.H / 2));
		assertEquals(WHITE, img.getRGB(3, 3));
	}

	@Test
	public void brokenModelsAreReported() throws Exception {
		// Each case pairs a file name with broken content in one of the formats: a wrong root, a
		// point set without dim, an extra bracket, an unknown head, a stray argument, empty input,
		// a bad token, a short vertex with an out-of-range colour, and a bad header.
		String[][] bad = {
			{"root.jvx", "<?xml version=\"1.0\"?>\n<model><geometries><geometry/></geometries></model>"},
			{"dim.jvx", "<?xml version=\"1.0\"?>\n<jvx-model><geometries><geometry name=\"x\"><pointSet><points><p>0 0 0</p>"
				+ "</points></pointSet></geometry></geometries></jvx-model>"},
			{"bracket.mgs", "Graphics3D[{Polygon[{{0, 0, 0}, {1, 0, 0}, {1, 1, 0}}]}]]"},
			{"head.m", "Show[Graphics[{Line[{{0,0},{1,1}}]}]]"},
			{"extra.mpl", "PLOT3D(POLYGONS([[0, 0, 0], [1, 0, 0], [1, 1, 0]]), 42)"},
			{"empty.mpl", ""},
			{"token.obj", "v 0 0 0\nv 1 0 0\n3 1 2\nf 1 2 3\n"},
			{"colour.edg", "v 1.5 2\nvc 2 0 0\nv 0 0\nf 1 2\n"},
			{"header.byu", "       1       3       1       3x\n"},
			{"empty.byu", ""}};
		for (String[] b : bad) {
			write(b[0], b[1]);
			jvLite v = ViewerHost.run(tmp.getRoot(), "Model", b[0]);
			// The file name is the assertion message, so a failure names the case; nothing may be
			// added to the viewer and exactly these two messages reported.
			assertEquals(b[0], 0, v.getComponentCount());
			assertArrayEquals(b[0], new String[] {"Loading failed.", "Model = " + b[0]}, v.messages);
		}
	}
}
