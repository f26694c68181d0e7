import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class CanvasTest {

	private static final int W = 200, H = 160;

	// the unit cube, prepared as jvLite prepares a loaded mesh
	private static PolyMesh cube() {
		PolyMesh m = new PolyMesh();
		m.setVertexCount(8);
		for (int i = 0; i < 8; i++)
			m.setVertex(i, new DoubleVector(i & 1, (i >> 1) & 1, (i >> 2) & 1));
		int[][] f = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {1, 3, 7, 5}, {3, 2, 6, 7}, {2, 0, 4, 6}};
		m.setFaceCount(6);
		for (int i = 0; i < 6; i++)
			m.setFace(i, new IntVector(f[i][0], f[i][1], f[i][2], f[i][3]));
		m.setShowFaces(true);
		m.computeFaceNormals();
		m.computeVertexNormals();
		return m;
	}

	// built as jvLite.run builds it: canvas, background, accept, refreshProjection, then sized by the layout
	private static SceneCanvas canvas() {
		SceneCanvas base = new SceneCanvas(null, null);
		base.setBackgroundColor(Color.white);
		assertTrue(base.accept(cube()));
		base.refreshProjection();
		base.setSize(W, H);
		return base;
	}

	private static BufferedImage paint(SceneCanvas c) {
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
	public void fittedMeshCoversCentreNotCorner() {
		BufferedImage img = paint(canvas());
		assertEquals(Color.white.getRGB(), img.getRGB(8, 8));
		assertNotEquals(Color.white.getRGB(), img.getRGB(W / 2, H / 2));
	}

	@Test
	public void zBufferPathDrawsTheSameMesh() {
		SceneCanvas c = canvas();
		c.setSelected(true);
		BufferedImage img = paint(c);
		assertEquals(Color.white.getRGB(), img.getRGB(8, 8));
		assertNotEquals(Color.white.getRGB(), img.getRGB(W / 2, H / 2));
	}

	@Test
	public void backgroundColourAndFrameAreVisible() {
		SceneCanvas c = canvas();
		c.setBackgroundColor(Color.black);
		c.setStrokeColor(Color.green);
		c.setResizable(true);
		BufferedImage img = paint(c);
		assertEquals(Color.black.getRGB(), img.getRGB(8, 8));
		assertEquals(Color.green.getRGB(), img.getRGB(2, H / 2));
	}

	@Test
	public void mouseDragRotatesTheView() {
		SceneCanvas c = canvas();
		BufferedImage before = paint(c);
		double m01 = c.getPoint().modelMatrix.data[0][1];
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
			W / 2, H / 2, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
			W / 2 + 40, H / 2, 0, false, MouseEvent.NOBUTTON));
		assertNotEquals(m01, c.getPoint().modelMatrix.data[0][1], 1e-6);
		assertTrue(differing(before, paint(c)) > 100);
	}
}
