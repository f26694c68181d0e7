import static org.junit.Assert.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

/** The three file readers, called as jvLite calls them, on small inline files. */
public class ReaderTest {
  private static BufferedReader in(String text) {
    return new BufferedReader(new StringReader(text));
  }

  private static final String JVX = "<?xml version=\"1.0\"?>\n<jvx-model><geometries>\n"
      + "<geometry name=\"sq\"><pointSet dim=\"3\"><points><p>0 0 0</p><p>1 0 0</p><p>1 1 0</p><p>0 1 0</p></points></pointSet>\n"
      + "<faceSet face=\"show\" color=\"show\" texture=\"show\"><faces><f>0 1 2</f><f>0 2 3</f></faces>\n"
      + "<colors><c>255 0 0</c><c>0 255 0</c></colors>\n"
      + "<textures><t>0 0</t><t>1 0</t><t>1 1</t><t>0 0</t><t>1 1</t><t>0 1</t><image>checker.png</image></textures></faceSet></geometry>\n"
      + "<geometry name=\"ln\"><pointSet dim=\"3\"><points><p>0 0 0</p><p>1 1 1</p><p>1 1 0</p></points></pointSet>\n"
      + "<lineSet color=\"show\"><lines><l>0 1</l><l>1 2</l></lines><colors><c>0 0 255</c><c>255 255 0</c></colors></lineSet></geometry>\n"
      + "</geometries></jvx-model>\n";

  @Test
  public void jvxFacesLinesColoursAndTexture() {
    PolyMesh[] g = new JvxParser().readGeometries(in(JVX));
    assertNotNull(g);
    assertEquals(2, g.length);
    assertEquals(33, g[0].getKind());
    assertEquals(4, g[0].getVertexCount());
    assertEquals(2, g[0].getFaceCount());
    assertEquals(Color.green, g[0].getFaceColors()[1]);
    assertEquals("checker.png", g[0].getTextureName());
    assertEquals(1.0, g[0].getFaceTextures()[1][2].data[1], 0.0);
    assertEquals(32, g[1].getKind());
    assertEquals(2, g[1].getEdgeCount());
    // line-set colours land on the edges, not on the (absent) faces
    assertEquals(Color.yellow, g[1].getEdgeColors()[1]);
  }

  @Test
  public void jvxWrongRootIsRejected() {
    assertNull(new JvxParser().readGeometries(in("<model><geometries><geometry/></geometries></model>")));
  }

  @Test
  public void objFacesLinesAndColours() {
    String obj = "mt 1 2\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvc 1 0 0\nv 0 0 1\n"
        + "vt 0 0\nvt 1 0\nvt 0 1\nf 1/1 3/3 2/2\nf 1//1 2//2 4//4\nf 1 4 3\n"
        + "lc 0 0 1\nl 1 2 3 4\n";
    PolyMesh[] m = new ObjReader().load(in(obj));
    assertNotNull(m);
    assertEquals(33, m[0].getKind());
    assertEquals(4, m[0].getVertexCount());
    assertEquals(3, m[0].getFaceCount());
    assertEquals(1, m[0].getEdgeCount());
    assertEquals(Color.blue, m[0].getEdgeColors()[0]);
    assertNull(m[0].getFaceColors());
    // vc holds for the vertices that follow it
    assertEquals(Color.red, m[0].vertexColors[3]);
    assertEquals(1.0, m[0].getFaceTextures()[0][1].data[1], 0.0);
  }

  @Test
  public void objLineColoursWithoutFaces() {
    PolyMesh[] m = new ObjReader().load(in("v 0 0 0\nv 1 0 0\nv 1 1 0\nlc 1 0 0\nl 1 2 3\n"));
    assertNotNull(m);
    assertEquals(32, m[0].getKind());
    assertEquals(Color.red, m[0].getEdgeColors()[0]);
  }

  @Test
  public void objRejectedFilesGiveNull() {
    assertNull(new ObjReader().load(in("v 0 0 0\nv 1 0 0\n3 1 2\nf 1 2 3\n")));
    assertNull(new ObjReader().load(in("v 1.5 2\nvc 2 0 0\nv 0 0\nf 1 2\n")));
  }

  @Test
  public void byuPyramid() {
    String byu = "       1       5       5      16\n       1       5\n"
        + "0.0 0.0 0.0  1.0 0.0 0.0\n1.0 1.0 0.0  0.0 1.0 0.0\n0.5 0.5 1.0\n"
        + "     1     2    -5     2     3    -5     3     4    -5     4     1    -5     4     3     2    -1\n";
    PolyMesh[] m = new FixedWidthObjReader().load(in(byu));
    assertNotNull(m);
    assertEquals(33, m[0].getKind());
    assertEquals(5, m[0].getVertexCount());
    assertEquals(5, m[0].getFaceCount());
    assertEquals(4, m[0].getFaces()[4].size());
    assertEquals(0, m[0].getFaces()[4].get(3));
  }

  @Test
  public void byuRejectedFilesGiveNull() {
    assertNull(new FixedWidthObjReader().load(in("       1       3       1       3x\n")));
    assertNull(new FixedWidthObjReader().load(in("")));
  }
}
