import static org.junit.Assert.assertEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Runs jvLite as its hosts run it (an applet host, the command line) and paints what it shows. */
final class ViewerHost {

	static final int W = 200, H = 160;

	/** jvLite with the parameters of its tag and the folder as code base, as an applet host gives them. */
	static jvLite applet(File codeBase, String... kv) throws Exception {
		final Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		final URL base = codeBase.toURI().toURL();
		jvLite v = new jvLite();
		v.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return p.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		return v;
	}

	/** The applet's loading run, as its init thread does it. */
	static jvLite run(File codeBase, String... kv) throws Exception {
		jvLite v = applet(codeBase, kv);
		v.run();
		return v;
	}

	/** jvLite started from the command line (arguments become system properties) with the given standard input. */
	static jvLite standalone(String stdin, String... args) {
		jvLite v = new jvLite();
		MainWindow frame = new MainWindow(v, "jvLite", args);
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		try {
			v.frame = frame;
			v.run();
		} finally {
			System.setIn(in);
			for (String a : args)
				System.getProperties().remove(a.indexOf('=') < 0 ? "model" : a.substring(0, a.indexOf('=')).toLowerCase());
			frame.dispose();
			AppEnvironment.reset();
			AppEnvironment.setStandalone(true);
		}
		return v;
	}

	/** The viewer's canvas, laid out at W x H. */
	static SceneCanvas canvas(jvLite v) {
		assertEquals(1, v.getComponentCount());
		SceneCanvas c = (SceneCanvas) v.getComponent(0);
		c.setSize(W, H);
		return c;
	}

	static BufferedImage paint(Component c) {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		c.paint(g);
		g.dispose();
		return img;
	}

	/** Where the camera puts model point p: pixel x, y, and the camera's depth offset. */
	static double[] project(ViewController cam, double[] p) {
		double[] q = new double[4];
		for (int i = 0; i < 4; i++)
			q[i] = cam.projectedModel.data[i][3] + cam.projectedModel.data[i][0] * p[0]
				+ cam.projectedModel.data[i][1] * p[1] + cam.projectedModel.data[i][2] * p[2];
		return new double[] {q[0] / q[3], q[1] / q[3], cam.modelMatrix.data[2][3]};
	}

	static int differing(BufferedImage a, BufferedImage b) {
		int n = 0;
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
		return n;
	}
}
