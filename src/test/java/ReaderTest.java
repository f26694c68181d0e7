/*
 * Feeds short in-memory texts to five readers and checks the meshes they return: where colours
 * land, face and edge counts, how faces close, texture corners and number parsing.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

/** Rules of the readers that the pictures of the format job tests (FormatJobTest) do not show. */
public class ReaderTest {
  private static BufferedReader in(String text) {
    return new BufferedReader(new StringReader(text));
  }

  @Test
  public void jvxLineSetColoursLandOnTheEdges() {
    // With color="show" on the lineSet, the colours go one per line, so the second, 255 255 0,
    // becomes edge 1's yellow and no face colours appear.
    PolyMesh[] g = new JvxParser().readGeometries(in("<?xml version=\"1.0\"?>\n<jvx-model><geometries>\n"
        + "<geometry name=\"ln\"><pointSet dim=\"3\"><points><p>0 0 0</p><p>1 1 1</p><p>1 1 0</p></points></pointSet>\n"
        + "<lineSet color=\"show\"><lines><l>0 1</l><l>1 2</l></lines><colors><c>0 0 255</c><c>255 255 0</c></colors>"
        + "</lineSet></geometry>\n</geometries></jvx-model>\n"));
    assertEquals(32, g[0].getKind());
    assertEquals(Color.yellow, g[0].getEdgeColors()[1]);
    assertNull(g[0].getFaceColors());
  }

  @Test
  public void objFacesLinesAndColours() {
    String obj = "mt 1 2\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvc 1 0 0\nv 0 0 1\n"
        + "vt 0 0\nvt 1 0\nvt 0 1\nf 1/1 3/3 2/2\nf 1//1 2//2 4//4\nf 1 4 3\n"
        + "lc 0 0 1\nl 1 2 3 4\n";
    PolyMesh[] m = new ObjReader().load(in(obj));
    assertEquals(3, m[0].getFaceCount());
    // The single l record with four indices counts as one edge, and the lc 0 0 1 before it colours
    // that edge blue.
    assertEquals(1, m[0].getEdgeCount());
    assertEquals(Color.blue, m[0].getEdgeColors()[0]);
    assertNull(m[0].getFaceColors());
    // vc holds for the vertices that follow it
    assertEquals(Color.red, m[0].vertexColors[3]);
    // The first face, f 1/1 3/3 2/2, takes vt 3 = (0, 1) at its second corner, so that corner's
    // second coordinate is 1.
    assertEquals(1.0, m[0].getFaceTextures()[0][1].data[1], 0.0);
  }

  @Test
  public void objReaderReadsASecondFileAfresh() {
    ObjReader reader = new ObjReader();
    // The second text has faces where the first had none; kind 33 and a single edge show that
    // nothing from the first load carries over.
    assertEquals(32, reader.load(in("mt 1 1\nv 0 0 0\nv 1 0 0\nv 0 1 0\nl 1 2 3\n"))[0].getKind());
    PolyMesh[] m = reader.load(in("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\nl 1 2\n"));
    assertEquals(33, m[0].getKind());
    assertEquals(1, m[0].getEdgeCount());
  }

  @Test
  public void byuNegativeIndexClosesTheFace() {
    // A negative index ends a face, and its absolute value is that face's last vertex: 1 2 -5
    // gives the triangle 0, 1, 4, and 4 3 2 -1 gives the quadrilateral 3, 2, 1, 0.
    PolyMesh[] m = new FixedWidthObjReader().load(in("       1       5       5      16\n       1       5\n"
        + "0.0 0.0 0.0  1.0 0.0 0.0\n1.0 1.0 0.0  0.0 1.0 0.0\n0.5 0.5 1.0\n"
        + "     1     2    -5     2     3    -5     3     4    -5     4     1    -5     4     3     2    -1\n"));
    assertEquals(5, m[0].getFaceCount());
    assertEquals(3, m[0].getFaces()[3].size());
    assertEquals(4, m[0].getFaces()[4].size());
    assertEquals(0, m[0].getFaces()[4].get(3));
  }

  @Test
  public void graphicsLineColoursGoToTheLines() {
    GraphicsParser parser = new GraphicsParser();
    assertTrue(parser.loadElements(in(
        "Graphics[{RGBColor[0, 0, 1], Line[{{0, 0}, {1, 1}}], RGBColor[1, 0, 0], Line[{{0, 1}, {1, 0}}]}]")));
    PolyMesh lines = parser.getElements()[0];
    assertEquals(32, lines.getKind());
    assertEquals(Color.blue, lines.getEdgeColors()[0]);
    assertEquals(Color.red, lines.getEdgeColors()[1]);
  }

  @Test
  public void plotGridRangeKeepsAllDigits() {
    // Both ranges must keep every digit; over the 3 by 2 height list they give 6 vertices, the
    // last at (12, 1.25) with height 5.
    PolyMesh grid = new PlotParser().readGraphics(in("PLOT3D(GRID(0..12, 0.5..1.25, [[0, 1], [2, 3], [4, 5]]))"))[0];
    assertEquals(6, grid.getVertexCount());
    assertEquals(0.0, grid.getVertex(0).data[0], 1e-12);
    assertEquals(0.5, grid.getVertex(0).data[1], 1e-12);
    assertEquals(12.0, grid.getVertex(5).data[0], 1e-12);
    assertEquals(1.25, grid.getVertex(5).data[1], 1e-12);
    assertEquals(5.0, grid.getVertex(5).data[2], 1e-12);
  }
}
