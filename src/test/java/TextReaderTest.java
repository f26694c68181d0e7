import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

/** GraphicsParser (Graphics/Graphics3D text) and PlotParser (PLOT/PLOT3D text). */
public class TextReaderTest {

	private static BufferedReader text(String s) {
		return new BufferedReader(new StringReader(s));
	}

	private static PolyMesh ofKind(PolyMesh[] meshes, int kind) {
		for (PolyMesh m : meshes)
			if (m.getKind() == kind)
				return m;
		return null;
	}

	@Test
	public void graphics3DGivesLitFacesLinesPointsAndTheViewPoint() {
		GraphicsParser parser = new GraphicsParser();
		assertTrue(parser.loadElements(text(
			"Graphics3D[{SurfaceColor[RGBColor[1, 0, 0]], Polygon[{{0, 0, 0}, {2, 0, 0}, {2, 4, 1}}],\n"
			+ " Line[{{0, 0, 0}, {1, 1, 1}}], Point[{0, 0, 1}]},\n"
			+ " {ViewPoint -> {1.3, -2.4, 2.}}]")));
		PolyMesh[] meshes = parser.getElements();
		assertEquals(3, meshes.length);
		PolyMesh faces = ofKind(meshes, 33);
		assertEquals(3, faces.getVertexCount());
		assertEquals(1, faces.getFaceCount());
		// lit with the default lights, the red surface colour keeps no green or blue
		Color c = faces.getFaceColors()[0];
		assertTrue(c.getRed() > 0);
		assertEquals(0, c.getGreen());
		assertEquals(0, c.getBlue());
		assertEquals(1, ofKind(meshes, 32).getEdgeCount());
		assertEquals(1, ofKind(meshes, 30).getVertexCount());
		// the camera looks from the ViewPoint direction at the centre of the mesh bounds
		SceneSettings options = parser.getOptions();
		DoubleVector center = options.getYCurve(0);
		assertEquals(1.0, center.data[0], 1e-9);
		assertEquals(2.0, center.data[1], 1e-9);
		assertEquals(0.5, center.data[2], 1e-9);
		DoubleVector dir = DoubleVector.difference(options.getXCurve(0), center);
		dir.normalize();
		DoubleVector view = new DoubleVector(1.3, -2.4, 2.0);
		view.normalize();
		for (int i = 0; i < 3; i++)
			assertEquals(view.data[i], dir.data[i], 1e-9);
	}

	@Test
	public void lineColoursGoToTheLines() {
		GraphicsParser parser = new GraphicsParser();
		assertTrue(parser.loadElements(text(
			"Graphics[{RGBColor[0, 0, 1], Line[{{0, 0}, {1, 1}}], RGBColor[1, 0, 0], Line[{{0, 1}, {1, 0}}]}]")));
		PolyMesh lines = ofKind(parser.getElements(), 32);
		assertEquals(2, lines.getEdgeCount());
		assertEquals(Color.blue, lines.getEdgeColors()[0]);
		assertEquals(Color.red, lines.getEdgeColors()[1]);
	}

	@Test
	public void animationGivesOneGroupPerFrame() {
		GraphicsParser parser = new GraphicsParser();
		parser.setAnimation(true);
		assertTrue(parser.loadElements(text(
			"Animation[{Graphics[{Point[{0, 0}]}], Graphics[{Line[{{0, 0}, {1, 1}}]}]}]")));
		PolyMesh[][] groups = parser.getElementGroups();
		assertEquals(2, groups.length);
		assertEquals(30, groups[0][0].getKind());
		assertEquals(32, groups[1][0].getKind());
	}

	@Test
	public void brokenGraphicsTextIsRejected() {
		GraphicsParser parser = new GraphicsParser();
		assertFalse(parser.loadElements(text("Graphics3D[{Polygon[{{0, 0, 0}, {1, 0, 0}, {1, 1, 0}}]}]]")));
		assertNull(parser.getElements());
		assertFalse(new GraphicsParser().loadElements(text("Show[Graphics[{Line[{{0,0},{1,1}}]}]]")));
	}

	@Test
	public void plot3DGivesMeshesAndScene() {
		PlotParser parser = new PlotParser();
		PolyMesh[] meshes = parser.readGraphics(text(
			"PLOT3D(POLYGONS([[0, 0, 0], [1, 0, 0], [1, 1, 0]], [[0, 0, 0], [1, 1, 0], [0, 1, 0]],\n"
			+ " COLOR(RGB, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0)),\n"
			+ " CURVES([[0, 0, 0], [1, 1, 1]], THICKNESS(2)), POINTS([0.5, 0.5, 1.5]),\n"
			+ " AXESLABELS(\"x\", \"y\", \"z\"), AXESSTYLE(BOX))"));
		assertEquals(3, meshes.length);
		assertEquals(33, meshes[0].getKind());
		assertEquals(2, meshes[0].getFaceCount());
		assertEquals(Color.red, meshes[0].getFaceColors()[0]);
		assertEquals(Color.blue, meshes[0].getFaceColors()[1]);
		assertEquals(32, meshes[1].getKind());
		assertEquals(2.0, meshes[1].getEdgeWeight(), 0.0);
		assertEquals(30, meshes[2].getKind());
		SceneSettings scene = parser.getScene();
		assertNotNull(scene);
		assertEquals(2, scene.getAxisIndex());
		assertTrue(scene.hasFlag(12));
		assertEquals("z", scene.getAxisNames()[2]);
	}

	@Test
	public void gridRangeKeepsAllDigits() {
		PolyMesh[] meshes = new PlotParser().readGraphics(text(
			"PLOT3D(GRID(0..12, 0.5..1.25, [[0, 1], [2, 3], [4, 5]]))"));
		PolyMesh grid = meshes[0];
		assertEquals(6, grid.getVertexCount());
		assertEquals(2, grid.getFaceCount());
		assertEquals(0.0, grid.getVertex(0).data[0], 1e-12);
		assertEquals(0.5, grid.getVertex(0).data[1], 1e-12);
		assertEquals(12.0, grid.getVertex(5).data[0], 1e-12);
		assertEquals(1.25, grid.getVertex(5).data[1], 1e-12);
		assertEquals(5.0, grid.getVertex(5).data[2], 1e-12);
	}

	@Test
	public void brokenPlotTextIsRejected() {
		assertNull(new PlotParser().readGraphics(text("PLOT3D(POLYGONS([[0, 0, 0], [1, 0, 0], [1, 1, 0]]), 42)")));
		assertNull(new PlotParser().readGraphics(text("")));
	}
}
