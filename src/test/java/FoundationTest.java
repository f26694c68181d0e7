/*
 * Exercises the parsing and helper layer beneath the viewer: an in-memory model string is parsed
 * into an element tree and read back as vectors and colours, and further tests check colour
 * arithmetic, rotation and inverse matrices and the range models. Each test builds its own inputs,
 * and parse() reparses the shared string on every call, so no state passes between tests.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class FoundationTest {

	/**
	 * The title holds a tab and a newline, the second p spreads three numbers over tab, newline
	 * and space, and a color sits both inside labelAtt and directly under points. The DOCTYPE
	 * names an external DTD on a reserved invalid host, so the parse is expected to succeed
	 * without reaching it.
	 */
	private static final String MODEL =
		"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
		+ "<!DOCTYPE jvx-model SYSTEM \"http://unreachable.invalid/jvx.dtd\">\n"
		+ "<jvx-model>\n"
		+ "  <title>  Two\n\tpoints </title>\n"
		+ "  <points num=\"2\">\n"
		+ "    <p name=\"a\"> 0.5 </p>\n"
		+ "    <p>2\t3\n 4</p>\n"
		+ "    <labelAtt><color>1 2 3</color></labelAtt>\n"
		+ "    <color>255 128 0</color>\n"
		+ "  </points>\n"
		+ "  <faces><f>0 1 2</f></faces>\n"
		+ "</jvx-model>\n";

	/**
	 * Fails the calling test at once if parseXml returns no document.
	 */
	private static XmlElement parse() {
		XmlUtils doc = ConfigUtils.parseXml(new BufferedReader(new StringReader(MODEL)));
		assertNotNull(doc);
		return doc.getRoot();
	}

	@Test
	public void parseXmlBuildsElementTree() {
		XmlElement root = parse();
		assertEquals("jvx-model", root.getName());
		// The tab and newline inside the title are expected to fold into one space and the ends to
		// be trimmed.
		assertEquals("Two points", XmlUtils.getChildText(root, "title"));
		XmlElement points = root.getChildren("points")[0];
		assertEquals("2", points.getAttribute("num"));
		XmlElement[] p = points.getChildren("p");
		assertEquals(2, p.length);
		assertEquals("0.5", p[0].getText());
		assertEquals("2 3 4", p[1].getText());
		assertNotNull(root.getChildren("faces"));
	}

	@Test
	public void readVectorsAndColorFromDirectChildren() {
		XmlElement points = parse().getChildren("points")[0];
		// The string array lists the attribute names the reader looks at; the first p carries
		// name="a", which comes back as the vector's name.
		DoubleVector[] v = ConfigUtils.readVectors(points, "p", new String[] {"tag", "name", "url", "detail"});
		assertEquals(2, v.length);
		assertEquals(1, v[0].size());
		assertEquals(0.5, v[0].get(0), 0.0);
		assertEquals("a", v[0].getName());
		assertEquals(3, v[1].size());
		assertEquals(4.0, v[1].get(2), 0.0);
		// With no child of that tag the result is null rather than an empty array.
		assertNull(ConfigUtils.readVectors(points, "q", null));
		// Only a direct color child counts: points yields 255 128 0, not the 1 2 3 nested in
		// labelAtt, and the root has no direct color child, so it yields null.
		assertEquals(new Color(255, 128, 0), ConfigUtils.readColor(points, "color"));
		assertNull(ConfigUtils.readColor(parse(), "color"));
		IntVector[] f = ConfigUtils.readIntVectors(parse().getChildren("faces")[0], "f", null);
		assertEquals(3, f[0].size());
		assertEquals(2, f[0].get(2));
	}

	@Test
	public void parsesColorsVectorsAndNumbers() {
		assertEquals(new Color(10, 20, 30), ColorUtil.parseColor("10 20 30"));
		assertEquals(new Color(10, 20, 30), ColorUtil.parseColor("10,20,30"));
		assertEquals(new Color(0x11, 0x22, 0x33), ColorUtil.parseColor("#112233"));
		assertNull(ColorUtil.parseColor("red"));
		// Commas and blanks both separate numbers and 3e1 reads as 30; one token that is not a
		// number makes the whole vector null, while parseDouble falls back to 0.0.
		DoubleVector v = ConfigUtils.parseVector("1, -2.5 3e1");
		assertEquals(3, v.size());
		assertEquals(-2.5, v.get(1), 0.0);
		assertEquals(30.0, v.get(2), 0.0);
		assertNull(ConfigUtils.parseVector("1 x"));
		assertEquals(0.0, ConfigUtils.parseDouble("x"), 0.0);
		// The extension comes back lower-case and only the last path segment counts, so the dot in
		// dir.d is ignored; the base path keeps its trailing slash.
		assertEquals("jvx", ConfigUtils.getExtension("dir.d/Cube.JVX"));
		assertEquals("", ConfigUtils.getExtension("dir.d/cube"));
		assertEquals("http://h/m/", ConfigUtils.getBasePath("http://h/m/cube.jvx"));
	}

	@Test
	public void splitDropsTrailingBlanks() {
		// The leading blank and the doubled blank between 1 and 2 yield no empty entries either.
		assertArrayEquals(new String[] {"1", "2", "3"}, StringUtils.split(" 1  2 3 ", ' '));
	}

	@Test
	public void colorFadeAndShade() {
		// With 0.0 each channel is halved toward black; with 100.0 the expected channels lie
		// halfway toward 200: 100 to 150, 200 stays, 250 to 225.
		assertEquals(new Color(50, 100, 125), ColorUtil.fade(new Color(100, 200, 250), 0.5, 0.0));
		assertEquals(new Color(150, 200, 225), ColorUtil.fade(new Color(100, 200, 250), 0.5, 100.0));
		// Each colour byte halves (0x80 to 0x40, 0x40 to 0x20, 0x20 to 0x10) while the alpha byte
		// 0x80 stays, as a factor of 128/256 gives.
		assertEquals(0x80402010, ColorUtil.shade(0x80804020, 128));
		assertEquals(new Color(10, 20, 30, 40), ColorUtil.withAlpha(new Color(10, 20, 30), 40));
		assertEquals(Color.black, ColorUtil.visibleColor(null, Color.black, Color.white, 60));
		assertEquals(Color.white, ColorUtil.visibleColor(new Color(20, 20, 20), Color.black, Color.white, 60));
	}

	@Test
	public void computeRotationIsOrthonormalAndTurnsAboutAxis() {
		PdMatrix m = new PdMatrix(4);
		// The axis (0,0,2) is not of unit length, yet a quarter turn must carry the x axis onto y
		// with w staying 1.
		assertTrue(ConfigUtils.computeRotation(m, new DoubleVector(0, 0, 2), Math.PI / 2));
		DoubleVector x = new DoubleVector(1, 0, 0, 1);
		x.transformBy(m);
		assertEquals(0.0, x.get(0), 1e-12);
		assertEquals(1.0, x.get(1), 1e-12);
		assertEquals(1.0, x.get(3), 1e-12);
		// A direction along the rotation axis, with w 0, must map to itself, so its y stays 2.
		assertTrue(ConfigUtils.computeRotation(m, new DoubleVector(1, 2, 3), 0.7));
		DoubleVector axis = new DoubleVector(1, 2, 3, 0);
		axis.transformBy(m);
		assertEquals(2.0, axis.get(1), 1e-12);
		PdMatrix t = new PdMatrix(4);
		t.setTranspose(m);
		PdMatrix p = new PdMatrix(4);
		p.multiply(m, t);
		// m times its transpose is the identity, so the whole 4x4 matrix is orthonormal.
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				assertEquals(i == j ? 1.0 : 0.0, p.data[i][j], 1e-12);
		assertFalse(ConfigUtils.computeRotation(m, new DoubleVector(0, 0, 0), 1.0));
	}

	@Test
	public void matrixInverseAndCopy() {
		PdMatrix m = new PdMatrix(3);
		// The determinant is 2*(1*1-3*0) - 1*(0*1-3*1) = 5, so the matrix is invertible and
		// invertFrom must return true.
		double[][] a = {{2, 1, 0}, {0, 1, 3}, {1, 0, 1}};
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				m.data[i][j] = a[i][j];
		PdMatrix inv = new PdMatrix(3);
		assertTrue(inv.invertFrom(m));
		PdMatrix p = new PdMatrix(3);
		p.multiply(m, inv);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(i == j ? 1.0 : 0.0, p.data[i][j], 1e-12);
		// The no-argument matrix takes on the source's 3 rows through copy.
		PdMatrix c = new PdMatrix();
		c.copy(m);
		assertEquals(3, c.rows);
		assertEquals(3.0, c.data[1][2], 0.0);
	}

	@Test
	public void rangeModelInitAppliesLimitsAndStartValue() {
		DoubleRangeModel d = new DoubleRangeModel("zoom", null);
		d.setLimits(0.0, 5.0, 0.01, 0.1);
		d.setStartValue(2.5);
		d.init();
		assertEquals(2.5, d.getValue(), 0.0);
		assertEquals(5.0, d.getMaximum(), 0.0);
		IntRangeModel n = new IntRangeModel("count", null);
		n.setLimits(0, 100, 1, 10);
		n.setStartValue(60);
		n.init();
		assertEquals(60, n.getValue());
	}

	@Test
	public void intRangeModelKeepsItsSteps() {
		IntRangeModel n = new IntRangeModel("count", null);
		n.setRangeAndSteps(0, 50, 2, 5);
		assertEquals(2, n.smallStep);
		assertEquals(5, n.largeStep);
		// A range of 3 is smaller than the large step of 5, and the large step is expected to drop
		// to 1.
		n.setRange(0, 3); // narrower than the large step
		assertEquals(1, n.largeStep);
	}
}
