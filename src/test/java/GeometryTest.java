/*
 * Checks the mesh class on small hand-built quad meshes: normals of a square and a cube, bounding
 * boxes, and that per-field, per-face and per-edge data stay in step when counts change. Several
 * tests pass the mesh to a SurfaceRenderer through write() and read the renderer's public fields
 * to see what was handed on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import org.junit.Test;

public class GeometryTest {
	private static final double EPS = 1e-9;

	/**
	 * Every face gets exactly four indices, so the helper only builds quad meshes; only the first
	 * three columns of each vertex row are read.
	 */
	private static PolyMesh mesh(double[][] v, int[][] f) {
		PolyMesh m = new PolyMesh();
		m.setVertexCount(v.length);
		for (int i=0; i<v.length; i++) {
			m.setVertex(i, new DoubleVector(v[i][0], v[i][1], v[i][2]));
		}
		m.setFaceCount(f.length);
		for (int i=0; i<f.length; i++) {
			m.setFace(i, new IntVector(f[i][0], f[i][1], f[i][2], f[i][3]));
		}
		return m;
	}

	/**
	 * Compares only the first three components, each within EPS.
	 */
	private static void assertVector(double x, double y, double z, DoubleVector v) {
		assertEquals(x, v.get(0), EPS);
		assertEquals(y, v.get(1), EPS);
		assertEquals(z, v.get(2), EPS);
	}

	/** A counter-clockwise unit square has face and vertex normals +z. */
	@Test
	public void squareNormals() {
		PolyMesh m = mesh(new double[][] {{0,0,0}, {1,0,0}, {1,1,0}, {0,1,0}},
				new int[][] {{0,1,2,3}});
		// Face normals stay null until computeFaceNormals runs, so each test computes them before
		// reading them.
		assertNull(m.getFaceNormals());
		m.computeFaceNormals();
		m.computeVertexNormals();
		assertVector(0, 0, 1, m.getFaceNormals()[0]);
		for (int i=0; i<4; i++) {
			assertVector(0, 0, 1, m.getVertexNormals()[i]);
		}
	}

	/** Outward faces of a unit cube: face normals are the axes, corner normals the diagonals. */
	@Test
	public void cubeNormals() {
		double[][] v = new double[8][];
		for (int i=0; i<8; i++) {
			// Bit 0 of the index gives x, bit 1 gives y and bit 2 gives z, so vertex 6 is (0,1,1)
			// and vertex 7 is (1,1,1).
			v[i] = new double[] {i & 1, (i >> 1) & 1, (i >> 2) & 1};
		}
		// Face {0,2,3,1} lies on z = 0; the cross product of its first two edges, (0,1,0) x
		// (1,0,0), is (0,0,-1), the outward normal expected below.
		PolyMesh m = mesh(v, new int[][] {{0,2,3,1}, {4,5,7,6}, {0,1,5,4},
				{2,6,7,3}, {0,4,6,2}, {1,3,7,5}});
		m.computeFaceNormals();
		m.computeVertexNormals();
		DoubleVector[] fn = m.getFaceNormals();
		assertVector(0, 0, -1, fn[0]);
		assertVector(0, 0, 1, fn[1]);
		assertVector(0, -1, 0, fn[2]);
		assertVector(0, 1, 0, fn[3]);
		assertVector(-1, 0, 0, fn[4]);
		assertVector(1, 0, 0, fn[5]);
		double d = 1 / Math.sqrt(3);
		// Corner 0 touches the -x, -y and -z faces; the sum of those three normals scaled to unit
		// length is (-1,-1,-1)/sqrt(3).
		assertVector(-d, -d, -d, m.getVertexNormals()[0]);
		assertVector(d, d, d, m.getVertexNormals()[7]);
	}

	/** Bounds are the vertex minima and maxima, 3-d, zero beyond the dimension, null when empty. */
	@Test
	public void bounds() {
		PolyMesh m = new PolyMesh();
		// An empty mesh has no bounds and gives null.
		assertNull(m.createBoundaries());
		m.setVertexCount(2);
		m.setVertex(0, new DoubleVector(-1, 2, 0.5));
		m.setVertex(1, new DoubleVector(3, -4, 1));
		DoubleVector[] b = m.createBoundaries();
		// The box corners take each component separately: x from -1 and 3, y from -4 and 2, z from
		// 0.5 and 1.
		assertVector(-1, -4, 0.5, b[0]);
		assertVector(3, 2, 1, b[1]);

		PolyMesh flat = new PolyMesh();
		// The vertices here carry two coordinates, yet the box still comes back with three, the
		// third being 0.
		flat.setDim(2);
		flat.setVertexCount(2);
		flat.setVertex(0, new DoubleVector(1, 5));
		flat.setVertex(1, new DoubleVector(-2, 3));
		b = flat.getBoundingBox();
		assertVector(-2, 3, 0, b[0]);
		assertVector(1, 5, 0, b[1]);
	}

	/** Adding a vector field keeps the scale, weight and colour of the existing ones. */
	@Test
	public void fieldCountKeepsFields() {
		PolyMesh m = new PolyMesh();
		m.setVertexFieldCount(1);
		m.setFieldScale(0, 3.0);
		m.setFieldWeight(0, 2.0);
		m.setFieldColor(0, Color.red);
		// Raising the count from 1 to 2 must keep field 0's settings, while the new field starts
		// with scale 1 and yellow.
		m.setVertexFieldCount(2);
		assertEquals(3.0, m.fieldScales[0], EPS);
		assertEquals(2.0, m.fieldWeights[0], EPS);
		assertEquals(Color.red, m.fieldColors[0]);
		assertEquals(1.0, m.fieldScales[1], EPS);
		assertEquals(Color.yellow, m.fieldColors[1]);
	}

	/** Face attributes survive an added face and new face sizes, also after they were dropped. */
	@Test
	public void faceAttributesKept() {
		PolyMesh m = mesh(new double[][] {{0,0,0}, {1,0,0}, {2,0,0}, {0,1,0}, {1,1,0}, {2,1,0}},
				new int[][] {{0,1,4,3}, {1,2,5,4}});
		// The first face marks slot 1 with 1 and the second face slot 3 with 0; the face added
		// afterwards is expected to read -1 in slot 3.
		m.setFaceAttributes(new IntVector[] {new IntVector(-1, 1, -1, -1), new IntVector(-1, -1, -1, 0)});
		m.addFace(new IntVector(3, 4, 5, 2));
		SurfaceRenderer r = new SurfaceRenderer(3);
		m.write(r);
		assertEquals(1, r.faceAttributes[0].get(1));
		assertEquals(0, r.faceAttributes[1].get(3));
		assertEquals(-1, r.faceAttributes[2].get(3));
		IntVector tri = new IntVector();
		tri.set(0, 1, 4);
		// Once the attributes are dropped, setFaces must accept faces of mixed sizes, here a
		// triangle built with set beside two quads.
		m.setFaceAttributes(null);
		m.setFaces(new IntVector[] {tri, new IntVector(1, 2, 5, 4), new IntVector(3, 4, 5, 2)});
		assertEquals(3, m.getFaces()[0].size());
	}

	/** Edge weights grow with the edges, so the renderer still gets them. */
	@Test
	public void edgeWeightsFollowEdges() {
		PolyMesh m = new PolyMesh();
		m.setEdgeCount(2);
		m.setEdges(new IntVector[] {new IntVector(0, 1), new IntVector(1, 2)});
		// The weights cover two edges; after addEdge the second weight, 3, must still reach the
		// renderer.
		m.setEdgeWeights(new DoubleVector(1.0, 3.0));
		m.addEdge(new IntVector(2, 0));
		SurfaceRenderer r = new SurfaceRenderer(3);
		m.write(r);
		assertEquals(3, r.edgeWeights.get(1), EPS);
	}

	/** write() carries colours, the face outline flag and per-field visibility and colours. */
	@Test
	public void writeToRenderer() {
		PolyMesh m = mesh(new double[][] {{0,0,0}, {1,0,0}, {1,1,0}, {0,1,0}},
				new int[][] {{0,1,2,3}});
		m.setFaceColors(new Color[] {Color.red});
		m.setShowFaceColors(true);
		m.setShowFaceOutlines(false);
		m.setVertexFieldCount(1);
		m.setVertexField(0, 4, 3);
		// The renderer must see both the disabled flag and the per-vertex colours of field 0.
		m.setFieldEnabled(0, false);
		m.setFieldColors(0, new Color[] {Color.red, Color.green, Color.blue, Color.white});
		SurfaceRenderer r = new SurfaceRenderer(3);
		m.write(r);
		assertEquals(4, r.vertexCount);
		assertEquals(Color.red, r.faceColors[0]);
		assertEquals(false, r.showFaceOutlines);
		assertEquals(false, r.fieldEnabled[0]);
		assertEquals(Color.blue, r.vertexFieldColors[0][2]);
	}
}
