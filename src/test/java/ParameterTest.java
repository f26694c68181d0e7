/*
 * Drives the whole viewer through its start parameters: each test starts it via ViewerHost with
 * key-value pairs naming files in a temporary folder. It then paints the canvas into an image and
 * inspects pixels, reads the camera's matrices, or feeds synthetic mouse events to the canvas.
 * files() writes the models and image before each test, and restore() puts the shared
 * AppEnvironment state back afterwards, so one test's standalone flag or code base does not carry
 * into the next.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParameterTest {

	/**
	 * The painted picture's width and height, used to find its middle and its edges.
	 */
	private static final int W = ViewerHost.W, H = ViewerHost.H;
	private static final int RED = Color.red.getRGB(), GREEN = Color.green.getRGB(), WHITE = Color.white.getRGB();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * AppEnvironment.codeBase is static and shared by all tests, so it is saved before each one
	 * and written back in restore.
	 */
	private String savedCodeBase;

	@Before
	public void files() throws Exception {
		savedCodeBase = AppEnvironment.codeBase;
		// the unit cube with a polyline through it, and a 20x10 image: left half red, right half green
		FileWriter w = new FileWriter(new File(tmp.getRoot(), "cube.obj"));
		// OBJ indices start at 1; the six quads close the unit cube and the l line joins vertex 1
		// at the origin to vertex 7 at (1,1,1).
		w.write("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\nv 1 1 1\nv 0 1 1\n"
			+ "f 1 4 3 2\nf 5 6 7 8\nf 1 2 6 5\nf 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8\nl 1 7\n");
		w.close();
		w = new FileWriter(new File(tmp.getRoot(), "lines.obj")); // two crossing lines at different depths
		// The first line runs along x at z 0 and the second along y at z 1, so they cross in the
		// picture but not in space.
		w.write("v -1 0 0\nv 1 0 0\nv 0 -1 1\nv 0 1 1\nl 1 2\nl 3 4\n");
		w.close();
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 20; x++)
				img.setRGB(x, y, x < 10 ? RED : GREEN);
		ImageIO.write(img, "png", new File(tmp.getRoot(), "img.png"));
	}

	@After
	public void restore() {
		AppEnvironment.reset();
		AppEnvironment.setStandalone(true);
		AppEnvironment.codeBase = savedCodeBase;
	}

	private jvLite run(String... kv) throws Exception {
		return ViewerHost.run(tmp.getRoot(), kv);
	}

	private SceneCanvas canvas(String... kv) throws Exception {
		return ViewerHost.canvas(run(kv));
	}

	private BufferedImage shot(String... kv) throws Exception {
		// Always loads cube.obj first and appends the caller's pairs, so each picture differs from
		// the plain one only by those parameters.
		String[] all = new String[kv.length + 2];
		all[0] = "Model";
		all[1] = "cube.obj";
		System.arraycopy(kv, 0, all, 2, kv.length);
		return ViewerHost.paint(canvas(all));
	}

	/**
	 * Scans the half-open rectangle from (x0,y0) up to but not including (x1,y1) and stops at the
	 * first pixel that differs from bg; true means something was drawn there.
	 */
	private static boolean inks(BufferedImage img, int x0, int y0, int x1, int y1, int bg) {
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (img.getRGB(x, y) != bg) return true;
		return false;
	}

	@Test
	public void displayParametersChangeThePicture() throws Exception {
		BufferedImage plain = shot();
		BufferedImage blue = shot("Background", "0 0 255", "Frame", "show", "Title", "Hello");
		// Column 8 lies past the frame and shows the background, while column 2 falls on the frame
		// itself.
		assertEquals(Color.blue.getRGB(), blue.getRGB(8, H / 2));
		assertEquals(Color.black.getRGB(), blue.getRGB(2, H / 2)); // frame in the foreground colour
		assertTrue(inks(blue, 10, 8, 40, 21, Color.blue.getRGB())); // title text
		assertEquals(Color.blue.getRGB(), shot("BGCOLOR", "#0000ff").getRGB(8, H / 2));
		// Each pair alone must change at least one pixel against the plain cube; the kv[0] message
		// names the parameter that did not.
		String[][] each = {{"Antialias", "show"}, {"Axes", "show"}, {"Border", "hide"}, {"BoundingBox", "show"},
			{"Copyright", "show"}, {"Depthcue", "hide"}, {"Frame", "show"},
			{"Sorting", "hide"}, {"ZBuffer", "show"}, {"Title", "Hello"}};
		for (String[] kv : each)
			assertTrue(kv[0], ViewerHost.differing(plain, shot(kv)) > 0);
		assertTrue(inks(shot("Copyright", "show"), 10, H - 20, 40, H - 8, WHITE));
		assertNotEquals(WHITE, shot("ZBuffer", "show").getRGB(W / 2, H / 2)); // the z-buffer path draws the cube too
		// the edge aura cuts the farther line where the nearer one crosses it
		assertTrue(ViewerHost.differing(ViewerHost.paint(canvas("Model", "lines.obj")), ViewerHost.paint(canvas("Model", "lines.obj", "EdgeAura", "show"))) > 0);
	}

	@Test
	public void cameraParametersPlaceTheCamera() throws Exception {
		SceneCanvas c = canvas("Model", "cube.obj", "Interest", "1 1 1");
		ViewController cam = c.getCamera();
		assertFalse(c.isAutoFitEnabled()); // no auto-fit
		double[] p = {1, 1, 1, 1}, q = new double[4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				q[i] += cam.projectedModel.data[i][j] * p[j];
		// Multiplying the homogeneous point (1,1,1,1) by projectedModel and dividing by w gives
		// its pixel, which must be the centre of the picture.
		assertEquals((W - 1) / 2., q[0] / q[3], 1e-6);
		assertEquals((H - 1) / 2., q[1] / q[3], 1e-6);

		cam = canvas("Model", "cube.obj", "ViewDir", "0 0 -1", "UpDir", "0 1 0").getCamera();
		assertEquals(-1., cam.getViewDirection().get(2), 1e-9);
		assertEquals(1., cam.getUpVector().get(1), 1e-9);
		// A 90-degree roll about the view direction turns the up vector from y onto the x axis,
		// and either sign is accepted.
		cam = canvas("Model", "cube.obj", "ViewDir", "0 0 -1", "UpDir", "0 1 0", "Roll", "90").getCamera();
		assertEquals(0., cam.getUpVector().get(1), 1e-9);
		assertEquals(1., Math.abs(cam.getUpVector().get(0)), 1e-9);

		c = canvas("Model", "cube.obj", "Distance", "5");
		assertFalse(c.isAutoFitEnabled());
		assertEquals(5., c.getCamera().getDistance(), 1e-9);
		// Row 3, column 2 carries z into w: it is exactly 0 without perspective and nonzero once
		// Perspective is 1.
		assertEquals(0., canvas("Model", "cube.obj", "Perspective", "0").getCamera().projectedModel.data[3][2], 0.);
		cam = canvas("Model", "cube.obj", "Perspective", "1").getCamera();
		assertEquals(1., cam.getPerspective(), 1e-9);
		assertTrue(cam.projectedModel.data[3][2] != 0.);
	}

	@Test
	public void interestHoldsUnderAxisScaling() throws Exception {
		ViewController cam = canvas("Model", "cube.obj").getCamera();
		// With unequal axis scales switched on, the interest must still read back as (1,1,1) and
		// still project to the centre.
		cam.setScaleVector(new DoubleVector(1., 2., 4.));
		cam.setScaleEnabled(true);
		cam.setInterest(new DoubleVector(1., 1., 1.));
		assertArrayEquals(new double[] {1, 1, 1}, cam.getInterest().data, 1e-9);
		double[] p = ViewerHost.project(cam, new double[] {1, 1, 1}); // the interest lies in the middle
		assertEquals((W - 1) / 2., p[0], 1e-6);
		assertEquals((H - 1) / 2., p[1], 1e-6);
	}

	@Test
	public void imagesAreFittedAsAsked() throws Exception {
		// Interest far off turns auto-fit off and moves the cube out of the picture
		String[] far = {"Model", "cube.obj", "Interest", "100 100 100", "BackgroundImage", "img.png", "BackgroundImageFit"};
		// The 20x10 image is split red and green at its middle, so with center the colour change
		// at x 100 shows where that middle lands, and x 50 lies outside the image.
		BufferedImage img = ViewerHost.paint(canvas(append(far, "center")));
		assertEquals(RED, img.getRGB(95, 80));
		assertEquals(GREEN, img.getRGB(105, 80));
		assertEquals(WHITE, img.getRGB(50, 80));
		img = ViewerHost.paint(canvas(append(far, "fit"))); // 200x100, centred
		assertEquals(RED, img.getRGB(50, 80));
		assertEquals(GREEN, img.getRGB(150, 80));
		assertEquals(WHITE, img.getRGB(100, 20));
		// The expected pixels fit the image stretched over the whole picture: red near the top
		// left, green near the bottom right.
		img = ViewerHost.paint(canvas(append(far, "resize")));
		assertEquals(RED, img.getRGB(50, 5));
		assertEquals(GREEN, img.getRGB(150, 155));
		// Tiles are 20 pixels wide: x 25 falls in the red left half of the second tile and x 35 in
		// its green right half.
		img = ViewerHost.paint(canvas(append(far, "tesselate")));
		assertEquals(RED, img.getRGB(25, 155));
		assertEquals(GREEN, img.getRGB(35, 5));
		// the foreground image lies over the model
		img = shot("ForegroundImage", "img.png", "ForegroundImageFit", "center");
		assertEquals(RED, img.getRGB(95, 80));
		assertEquals(GREEN, img.getRGB(105, 80));
	}

	private static String[] append(String[] a, String s) {
		String[] b = new String[a.length + 1];
		System.arraycopy(a, 0, b, 0, a.length);
		b[a.length] = s;
		return b;
	}

	private static void drag(SceneCanvas c, int dx, int dy, int button) {
		// Button 1 gets the left-button mask; any other value gets the right-button mask.
		int mask = button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, mask, W / 2, H / 2, 1, false, button));
		// Four drag events at quarter steps lead to the end point; k*dx/4 is integer division, and
		// the last step and the release land on the exact offset.
		for (int k = 1; k <= 4; k++)
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, mask, W / 2 + k * dx / 4, H / 2 + k * dy / 4, 0, false, 0));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, W / 2 + dx, H / 2 + dy, 1, false, button));
	}

	@Test
	public void majorModesMoveAsNamed() throws Exception {
		double[] mid = {.5, .5, .5};
		SceneCanvas c = canvas("Model", "cube.obj"); // rotate
		ViewController cam = c.getCamera();
		double eye = cam.getViewDirection().get(0);
		drag(c, 40, 0, 1);
		assertNotEquals(eye, cam.getViewDirection().get(0), 1e-3);
		c = canvas("Model", "cube.obj", "MajorMode", "rotate-xy"); // button 1: about the screen x axis only
		cam = c.getCamera();
		// The first row of the model matrix is the screen x axis in model coordinates; the
		// vertical drag must turn the view yet leave this row unchanged.
		double[] right = {cam.modelMatrix.data[0][0], cam.modelMatrix.data[0][1], cam.modelMatrix.data[0][2]};
		drag(c, 0, 30, 1);
		assertNotEquals(eye, cam.getViewDirection().get(0), 1e-3);
		for (int i = 0; i < 3; i++)
			assertEquals(right[i], cam.modelMatrix.data[0][i], 1e-9);
		c = canvas("Model", "cube.obj", "MajorMode", "scale");
		double length = c.getCamera().getLength();
		drag(c, 40, 0, 1);
		assertTrue(c.getCamera().getLength() > length);
		c = canvas("Model", "cube.obj", "MajorMode", "translate", "Perspective", "0");
		double[] p = ViewerHost.project(c.getCamera(), mid);
		drag(c, 40, 0, 1);
		// With perspective off, a 40-pixel drag must shift the cube's centre 40 pixels right and
		// not vertically, within one pixel.
		assertEquals(p[0] + 40, ViewerHost.project(c.getCamera(), mid)[0], 1.);
		assertEquals(p[1], ViewerHost.project(c.getCamera(), mid)[1], 1.);
		c = canvas("Model", "cube.obj", "MajorMode", "translate-z");
		p = ViewerHost.project(c.getCamera(), mid);
		drag(c, 40, 0, 1);
		assertEquals(p[0], ViewerHost.project(c.getCamera(), mid)[0], 1.);
		assertTrue(ViewerHost.project(c.getCamera(), mid)[2] > p[2]); // nearer
		// initial: a click brings back the view of the start
		c = canvas("Model", "cube.obj");
		double[] start = ViewerHost.project(c.getCamera(), new double[3]);
		drag(c, 40, 20, 1);
		assertNotEquals(start[0], ViewerHost.project(c.getCamera(), new double[3])[0], 1.);
		c.setMajorMode(6);
		// A drag of zero length acts as a click, after which the origin must project exactly where
		// it did at the start.
		drag(c, 0, 0, 1);
		assertEquals(start[0], ViewerHost.project(c.getCamera(), new double[3])[0], 1e-6);
		assertEquals(start[1], ViewerHost.project(c.getCamera(), new double[3])[1], 1e-6);
		// pick: the vertex under the mouse becomes the cursor
		c = canvas("Model", "cube.obj", "MajorMode", "pick", "Perspective", "0");
		double[] v = ViewerHost.project(c.getCamera(), new double[] {1, 1, 1});
		// The press lands on the truncated pixel of vertex (1,1,1), and the cursor must take the
		// vertex's exact coordinates.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
			(int) v[0], (int) v[1], 1, false, MouseEvent.BUTTON1));
		assertArrayEquals(new double[] {1, 1, 1}, c.getCursorPoint().data, 0.);
	}

	@Test
	public void localTransformAndModelDrag() throws Exception {
		double[] origin = new double[3], mid = {.5, .5, .5};
		SceneCanvas c = canvas("Model", "cube.obj"); // the camera turns about the interest, the cube's centre
		double[] p = ViewerHost.project(c.getCamera(), mid);
		drag(c, 40, 20, 1);
		// Only x is compared: the cube's centre must stay in place under the default drag.
		assertEquals(p[0], ViewerHost.project(c.getCamera(), mid)[0], 1e-6);
		c = canvas("Model", "cube.obj", "LocalTransform", "show"); // about the model's own origin
		p = ViewerHost.project(c.getCamera(), origin);
		drag(c, 40, 20, 1);
		assertEquals(p[0], ViewerHost.project(c.getCamera(), origin)[0], 1e-6);
		assertNotEquals(p[0], ViewerHost.project(c.getCamera(), mid)[0], 1.);
		// model drag (transform target 1): with direct selection the drag moves the mesh under the mouse
		for (int direct = 0; direct < 2; direct++) {
			c = canvas("Model", "cube.obj", "DirectSelect", direct == 1 ? "show" : "hide", "Perspective", "0");
			// Two one-vertex meshes, left and right of the cube, give separate targets to press
			// on.
			PolyMesh one = new PolyMesh(), other = new PolyMesh();
			one.setVertexCount(1);
			one.setVertex(0, new DoubleVector(-1., 0., 0.));
			other.setVertexCount(1);
			other.setVertex(0, new DoubleVector(2., 0., 0.));
			assertTrue(c.addGeometry(one) && c.addGeometry(other));
			c.setTransformKind(1);
			p = ViewerHost.project(c.getCamera(), mid);
			double[] u = ViewerHost.project(c.getCamera(), new double[] {-1, 0, 0}), v = ViewerHost.project(c.getCamera(), new double[] {2, 0, 0});
			dragFrom(c, (int) u[0], (int) u[1]);
			// Without direct selection neither press gives a mesh a transform matrix; with it,
			// only the mesh under the press gets one.
			assertEquals(direct == 1, one.hasTransformMatrix());
			assertFalse(other.hasTransformMatrix());
			dragFrom(c, (int) v[0], (int) v[1]);
			assertEquals(direct == 1, other.hasTransformMatrix());
			assertEquals(p[0], ViewerHost.project(c.getCamera(), mid)[0], 1e-6); // the camera did not move
		}
	}

	@Test
	public void modelDragModesKeepTheirOwnDeltas() throws Exception {
		SceneCanvas c = canvas("Model", "cube.obj", "MajorMode", "translate");
		// Driven by direct calls rather than mouse events, with identity view and projection so
		// the view matrix can be compared exactly.
		PvModelCamera m = new PvModelCamera(c); // an ambient drag (2), then a model drag (1)
		m.setViewSize(W, H);
		m.setInteractionMode(3);
		m.setDragMode(2);
		PdMatrix one = new PdMatrix(4);
		one.setIdentity();
		m.setViewAndProjection(one, one);
		m.startDrag(W / 2, H / 2);
		m.updateDrag(W / 2 + 20, H / 2, false, MouseEvent.BUTTON1);
		// Row 0 of the view matrix after the ambient drag; the following model drag must leave it
		// unchanged at zero tolerance.
		double[] view = m.getViewMatrix().data[0].clone();
		m.setDragMode(1);
		m.setRotationBase(null);
		m.setPivotMatrices(c.getCamera().modelMatrix, c.getCamera().inverseModelMatrix);
		m.startDrag(W / 2, H / 2);
		m.updateDrag(W / 2 + 20, H / 2, false, MouseEvent.BUTTON1);
		assertArrayEquals(view, m.getViewMatrix().data[0], 0.);
	}

	/**
	 * Presses and drags once without releasing, so each call starts a new drag at its own point.
	 */
	private static void dragFrom(SceneCanvas c, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x + 30, y + 10, 0, false, 0));
	}

	@Test
	public void unknownFormatIsReported() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Console output is captured so the printed message can be checked, and finally restores
		// System.out even if the start throws.
		System.setOut(new PrintStream(buf, true));
		jvLite a;
		try {
			a = run("Model", "model.xyz");
		} finally {
			System.setOut(out);
		}
		// No component is added for the unknown format; the message goes into messages, onto the
		// console and onto the painted picture.
		assertEquals(0, a.getComponentCount());
		assertEquals("Format \"xyz\" not supported in jvLite,", a.messages[0]);
		assertEquals("model = model.xyz", a.messages[1]);
		assertTrue(buf.toString().contains("Format \"xyz\" not supported in jvLite,"));
		BufferedImage img = ViewerHost.paint(a);
		// The bottom-right pixel supplies the background colour that the message ink is measured
		// against.
		int bg = img.getRGB(W - 1, H - 1);
		assertTrue(inks(img, 10, 80, 100, 92, bg)); // the message lines, below the name and website
	}

	@Test
	public void standaloneStartFlagsTheDevPackage() throws Exception {
		// The standalone start gets the model path and archive.dev=1, which must set resource flag
		// 3.
		ViewerHost.standalone("", new File(tmp.getRoot(), "cube.obj").getPath(), "archive.dev=1");
		assertTrue(AppEnvironment.hasResource(3));
		assertFalse(AppEnvironment.hasResource(0)); // its resource class is not here
		// Clears the flag the start set, so later tests begin without it.
		AppEnvironment.availableFlags[3] = false;
	}

	@Test
	public void appletInitShowsTheModel() throws Exception {
		jvLite v = ViewerHost.applet(tmp.getRoot(), "Model", "cube.obj");
		v.init(); // loads in a thread of its own, holding the main frame's lock until the canvas is in
		// Polls for up to 400 times 25 ms, ten seconds, until the loading thread has added a
		// component.
		for (int i = 0; i < 400 && v.getComponentCount() == 0; i++)
			Thread.sleep(25);
		// Painting under the main frame's lock keeps it from running while the loading thread
		// still holds that lock.
		synchronized (AppEnvironment.getMainFrame()) {
			BufferedImage img = ViewerHost.paint(ViewerHost.canvas(v));
			assertEquals(WHITE, img.getRGB(8, 8));
			assertNotEquals(WHITE, img.getRGB(W / 2, H / 2));
		}
	}
}
