/*
 * Paints small meshes through SurfaceRenderer and checks the pixels on two paths: straight onto a
 * Graphics, or into an int array handed over with setGridSize. Each test builds a PolyMesh, sets
 * it as the model, writes it into the renderer and sets materials. It then paints every item index
 * through one fixed model-to-pixel matrix. Checks mask each channel with 0xf0 so that small
 * shading differences still pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.Test;

public class RendererTest {
	/**
	 * WHITE masks a pixel to its 24 colour bits, so the alpha byte of the array path does not
	 * matter.
	 */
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
		// Worked example: x = -1 gives 40 * -1 + 50 = 10 and x = 1 gives 90; y = -1 gives -40 * -1
		// + 50 = 90, so y grows upwards on screen.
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
			r.paintItem(g, i, 1.0, 0.0);
		}
	}

	private static void assertColors(int[] rgb) {
		// Pixel (30, 50) is model x = (30 - 50) / 40 = -0.5, in the red square; (70, 50) is x =
		// 0.5, in the blue one; (3, 3) and (97, 50) lie outside 10..90.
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
		// From here the faces go into argb, which is read only after clearBuffers, so that call
		// must leave the drawn pixels in place.
		r.setGridSize(W, H, argb);
		paint(r, img.getGraphics());
		r.clearBuffers();
		assertColors(argb);
	}

	/** Blue is folded back behind red; drawn after red, it must not cover it in the depth buffer. */
	@Test
	public void zBufferKeepsNearerFace() {
		SurfaceRenderer r = renderer();
		// Moving vertices 4 and 5 to x = -1, z = -1 folds the blue face over the red square's area
		// at depth -1, behind red at depth 0.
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
		m.setGlobalLineColor(Color.green);
		m.setGlobalPointColor(Color.red);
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
		// (50, 50) is the segment's middle and is green; the end point at x = -1 maps to pixel
		// (10, 50), so (10, 49) is red; (50, 30) lies off the line.
		assertEquals(0x00f000, img.getRGB(50, 50) & 0xf0f0f0);
		assertEquals(0xf00000, img.getRGB(10, 49) & 0xf0f0f0);
		assertEquals(WHITE, img.getRGB(50, 30) & WHITE);
	}

	/** With edge labels on, an edge's name (e.g. an axis title) is drawn in the colour of label slot 2. */
	@Test
	public void edgeNameIsDrawnAsLabel() {
		// Runs once with labels off and once with them on; red can only come from label slot 2,
		// because the line itself is green.
		for (int shown = 0; shown < 2; shown++) {
			PolyMesh m = new PolyMesh();
			m.addVertex(new DoubleVector(-1, 0, 0));
			m.addVertex(new DoubleVector(0, 0, 0));
			m.setEdgeCount(1);
			m.setEdges(new IntVector[] {new IntVector(0, 1)});
			m.getEdge(0).setName("xyz");
			m.setShowEdges(true);
			m.setGlobalLineColor(Color.green);
			m.setColor(2, Color.red);
			m.setShowEdgeLabels(shown == 1);
			SurfaceRenderer r = new SurfaceRenderer(3);
			r.setModel(m);
			m.write(r);
			r.setMaterials(new LightSource[0]);
			r.canvasSize = new Dimension(W, H);
			BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, W, H);
			paint(r, g);
			int red = 0;
			for (int rgb : img.getRGB(0, 0, W, H, null, 0, W)) {
				red += (rgb & 0xf0f0f0) == 0xf00000 ? 1 : 0;
			}
			assertEquals(shown == 1, red > 5);
		}
	}

	/** Boundary edges of a triangle drawn with gradients leave the edge colour rows as they were. */
	@Test
	public void boundaryEdgesKeepEdgeColorRows() {
		PolyMesh m = new PolyMesh();
		m.addVertex(new DoubleVector(-1, -1, 0));
		m.addVertex(new DoubleVector(1, -1, 0));
		m.addVertex(new DoubleVector(0, 1, 0));
		IntVector f = new IntVector(3);
		f.data = new int[] {0, 1, 2};
		m.addFace(f);
		m.ensureFaceAttributes();
		m.setShowFaces(true);
		m.setShowSharpEdges(true);
		m.setShowFaceOutlines(true);
		SurfaceRenderer r = new SurfaceRenderer(3);
		r.setModel(m);
		m.write(r);
		r.setMaterials(new LightSource[0]);
		r.setFlag(98, true);
		r.canvasSize = new Dimension(W, H);
		// clone copies only the outer array, so the == check below demands that painting keeps
		// each row array in place instead of replacing it.
		int[][] rows = r.edgeColorBuffer.clone();
		paint(r, new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB).getGraphics());
		for (int j = 0; j < rows.length; j++) {
			assertTrue(rows[j] == r.edgeColorBuffer[j]);
		}
	}

	/** Flat gray square in z=0 and one tilted by 45 degrees, lit from the viewer by one light. */
	private static SurfaceRenderer litRenderer(boolean smooth) {
		PolyMesh m = new PolyMesh();
		// Vertices 4 and 5 sit at z = 1, so face 1 rises from z = 0 at x = 0 to z = 1 at x = 1, a
		// 45 degree tilt.
		double[][] v = {{-1,-1,0}, {0,-1,0}, {0,1,0}, {-1,1,0}, {1,-1,1}, {1,1,1}};
		for (double[] p : v) {
			m.addVertex(new DoubleVector(p[0], p[1], p[2]));
		}
		m.addFace(new IntVector(0, 1, 2, 3));
		m.addFace(new IntVector(1, 4, 5, 2));
		m.setGlobalFaceColor(Color.gray);
		m.setSmoothShading(smooth);
		m.computeFaceNormals();
		m.computeVertexNormals();
		SurfaceRenderer r = new SurfaceRenderer(3);
		r.setModel(m);
		m.write(r);
		LightSource light = new LightSource(null, 1);
		// The halfway vector lies along the z axis, so the flat face meets it head on and the
		// tilted face at 45 degrees.
		light.halfway.set(0, 0, -1);
		r.setMaterials(new LightSource[] {light});
		r.setSmoothed(true);
		r.alphaBlend = false;
		r.activeShader = new ViewController(null, 0);
		r.canvasSize = new Dimension(W, H);
		return r;
	}

	@Test
	public void facesAreLitByTheirAngleToTheLight() {
		// Bit 0 of path picks the array over the Graphics image, and path > 1 turns on smooth
		// shading: 0 flat Graphics, 1 flat array, 2 smooth Graphics, 3 smooth array.
		for (int path = 0; path < 4; path++) {
			SurfaceRenderer r = litRenderer(path > 1);
			BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
			int[] argb = new int[W * H];
			if (path % 2 == 1) {
				r.setGridSize(W, H, argb);
			}
			paint(r, img.getGraphics());
			r.clearBuffers();
			int[] rgb = path % 2 == 1 ? argb : img.getRGB(0, 0, W, H, null, 0, W);
			int facing = rgb[50 * W + 30] & 0xff, tilted = rgb[50 * W + 70] & 0xff;
			if (path == 3) {
				// smooth (gouraud) on the z-buffer: the vertex normals of the shared edge are averaged
				assertTrue(facing > tilted + 5);
				continue;
			}
			// flat: 0.8 of gray 128 facing the light, 0.8 * (0.85 cos 45 + 0.15) tilted
			assertEquals(102, facing, 3);
			assertEquals(77, tilted, 3);
		}
	}

	@Test
	public void texturedFaceShowsTexturePixels() {
		PolyMesh m = new PolyMesh();
		double[][] v = {{-1,-1,0}, {1,-1,0}, {1,1,0}, {-1,1,0}};
		for (double[] p : v) {
			m.addVertex(new DoubleVector(p[0], p[1], p[2]));
		}
		IntVector a = new IntVector(3), b = new IntVector(3);
		a.data = new int[] {0, 1, 2};
		b.data = new int[] {0, 2, 3};
		m.addFace(a);
		m.addFace(b);
		DoubleVector[] t = {new DoubleVector(0., 0.), new DoubleVector(1., 0.), new DoubleVector(1., 1.), new DoubleVector(0., 1.)};
		// Face 0 takes texture corners (0,0), (1,0), (1,1) and face 1 takes (0,0), (1,1), (0,1),
		// so u runs along x and v along y.
		m.setFaceTextures(new DoubleVector[][] {{t[0], t[1], t[2]}, {t[0], t[2], t[3]}});
		m.setShowFaceTextures(true);
		// 2 x 2 checker: red top left and bottom right, blue elsewhere (rows from the top)
		BufferedImage tex = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		tex.setRGB(0, 0, 2, 2, new int[] {0xff0000, 0x0000ff, 0x0000ff, 0xff0000}, 0, 2);
		m.setTextureImage(tex);
		for (int path = 0; path < 2; path++) {
			SurfaceRenderer r = new SurfaceRenderer(3);
			r.setModel(m);
			m.write(r);
			r.setMaterials(new LightSource[0]);
			r.alphaBlend = false;
			r.canvasSize = new Dimension(W, H);
			BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
			int[] argb = new int[W * H];
			if (path == 1) {
				r.setGridSize(W, H, argb);
			}
			paint(r, img.getGraphics());
			r.clearBuffers();
			int[] rgb = path == 1 ? argb : img.getRGB(0, 0, W, H, null, 0, W);
			// Pixel (25, 25) is model (-0.625, 0.625), at texture coordinate (0.1875, 0.8125); it
			// must show the red texel at the top left, so high v lands on the top image row.
			assertEquals(0xf00000, rgb[25 * W + 25] & 0xf0f0f0);
			assertEquals(0x0000f0, rgb[25 * W + 75] & 0xf0f0f0);
			assertEquals(0x0000f0, rgb[75 * W + 25] & 0xf0f0f0);
			assertEquals(0xf00000, rgb[75 * W + 75] & 0xf0f0f0);
		}
	}
}
