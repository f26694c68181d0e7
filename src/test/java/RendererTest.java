import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.Test;

public class RendererTest {
	private static final int W = 100, H = 100, WHITE = 0xffffff;

	/** Two unit-high squares side by side, red left and blue right, written into a renderer. */
	private static SurfaceRenderer renderer() {
		PolyMesh m = new PolyMesh();
		double[][] v = {{-1,-1,0}, {0,-1,0}, {0,1,0}, {-1,1,0}, {1,-1,0}, {1,1,0}};
		for (double[] p : v) {
			m.addVertex(new DoubleVector(p[0], p[1], p[2]));
		}
		m.addFace(new IntVector(0, 1, 2, 3));
		m.addFace(new IntVector(1, 4, 5, 2));
		m.setFaceColors(new Color[] {Color.red, Color.blue});
		m.setShowFaceColors(true);
		m.setShowFaces(true);
		SurfaceRenderer r = new SurfaceRenderer(3);
		r.setModel(m);
		m.write(r);
		r.setMaterials(new LightSource[0]);
		r.canvasSize = new Dimension(W, H);
		return r;
	}

	/** Model to pixels: x in -1..1 maps to 10..90, y upwards to 90..10; larger z is nearer. */
	private static PdMatrix transform() {
		PdMatrix t = new PdMatrix(4);
		t.setIdentity();
		t.data[0][0] = 40;
		t.data[0][3] = 50;
		t.data[1][1] = -40;
		t.data[1][3] = 50;
		t.data[2][2] = ViewController.farDistance;
		return t;
	}

	private static void paint(SurfaceRenderer r, Graphics g) {
		PdMatrix t = transform();
		r.prepareFrame(t, t, t, null);
		for (int i = 0; i < r.totalOffset(); i++) {
			r.paintPoint(g, i, 1.0, 0.0);
		}
	}

	private static void assertColors(int[] rgb) {
		assertEquals(0xf00000, rgb[50 * W + 30] & 0xf0f0f0);
		assertEquals(0x0000f0, rgb[50 * W + 70] & 0xf0f0f0);
		assertEquals(WHITE, rgb[3 * W + 3] & WHITE);
		assertEquals(WHITE, rgb[50 * W + 97] & WHITE);
	}

	@Test
	public void graphicsPathDrawsFaces() {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, W, H);
		paint(renderer(), g);
		assertColors(img.getRGB(0, 0, W, H, null, 0, W));
	}

	@Test
	public void zBufferPathDrawsFaces() {
		SurfaceRenderer r = renderer();
		int[] argb = new int[W * H];
		Arrays.fill(argb, 0xffffffff);
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		r.setGridSize(W, H, argb);
		paint(r, img.getGraphics());
		r.clearBuffers();
		assertColors(argb);
	}

	/** Blue is folded back behind red; drawn after red, it must not cover it in the depth buffer. */
	@Test
	public void zBufferKeepsNearerFace() {
		SurfaceRenderer r = renderer();
		r.vertices[4].data[0] = -1;
		r.vertices[5].data[0] = -1;
		r.vertices[4].data[2] = -1;
		r.vertices[5].data[2] = -1;
		int[] argb = new int[W * H];
		Arrays.fill(argb, 0xffffffff);
		r.setGridSize(W, H, argb);
		paint(r, new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB).getGraphics());
		assertEquals(0xf00000, argb[50 * W + 30] & 0xf0f0f0);
	}

	/** A polyline of two points is drawn as one segment, with its vertices as points. */
	@Test
	public void polylineSegmentAndPoints() {
		PolyMesh m = new PolyMesh();
		m.addVertex(new DoubleVector(-1, 0, 0));
		m.addVertex(new DoubleVector(1, 0, 0));
		m.setEdgeCount(1);
		m.setEdges(new IntVector[] {new IntVector(0, 1)});
		m.setShowEdges(true);
		m.setShowVertices(true);
		m.setTextColor(Color.green);
		m.setLightColor(Color.red);
		SurfaceRenderer r = new SurfaceRenderer(3);
		r.setModel(m);
		m.write(r);
		r.setMaterials(new LightSource[0]);
		assertEquals(3, r.totalOffset());
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, W, H);
		paint(r, g);
		assertEquals(0x00f000, img.getRGB(50, 50) & 0xf0f0f0);
		assertEquals(0xf00000, img.getRGB(10, 49) & 0xf0f0f0);
		assertEquals(WHITE, img.getRGB(50, 30) & WHITE);
	}
}
