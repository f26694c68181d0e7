import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static helpers for reading configuration and model data: XML documents, colours,
 * vectors and matrices from XML elements, numbers, paths, readers and images, and
 * a few rotation and projection helpers.
 */
public final class ConfigUtils {

	private ConfigUtils() {}

	// ---------------------------------------------------------------- XML

	/**
	 * Parses an XML document into a tree of XmlElement, with attributes, children and
	 * text. The text of an element is trimmed, with all white space between words
	 * turned into single blanks. External DTDs are not loaded.
	 * @return the document, or null if it cannot be read
	 */
	public static XmlUtils parseXml( BufferedReader reader) {
		if( reader == null) return null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating( false);
			factory.setNamespaceAware( false);
			try {
				factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch( Exception e) {}
			SAXParser parser = factory.newSAXParser();
			TreeBuilder builder = new TreeBuilder();
			parser.parse( new InputSource( reader), builder);
			if( builder.root == null) return null;
			XmlUtils doc = new XmlUtils();
			doc.setRoot( builder.root);
			return doc;
		} catch( Exception e) {
			System.out.println( "ConfigUtils.parseXml: " + e.getMessage());
			return null;
		}
	}

	// SAX handler that builds the XmlElement tree.
	private static final class TreeBuilder extends DefaultHandler {
		XmlElement root = null;
		XmlElement current = null;
		java.util.Vector texts = new java.util.Vector();

		public void startElement( String uri, String localName, String qName, Attributes atts) {
			XmlElement el = new XmlElement( qName);
			for( int i=0; i<atts.getLength(); i++)
				el.setAttribute( atts.getQName( i), atts.getValue( i));
			if( current == null) root = el;
			else current.addChild( el);
			current = el;
			texts.addElement( new StringBuffer());
		}

		public void characters( char[] ch, int start, int length) {
			if( current != null)
				((StringBuffer) texts.lastElement()).append( ch, start, length);
		}

		public void endElement( String uri, String localName, String qName) {
			StringBuffer buf = (StringBuffer) texts.lastElement();
			texts.removeElementAt( texts.size()-1);
			String text = normalizeText( buf.toString());
			if( text.length() > 0)
				current.setText( text);
			current = current.getParent();
		}
	}

	// Trims the text and turns each run of white space into one blank.
	private static String normalizeText( String s) {
		return s.trim().replaceAll( "\\s+", " ");
	}

	// First direct child of parent with the given name, or null.
	private static XmlElement directChild( XmlElement parent, String tag) {
		if( parent == null || tag == null) return null;
		XmlElement[] c = parent.getChildren( tag);
		return (c == null || c.length == 0) ? null : c[0];
	}

	// Numbers of the text, separated by blanks or commas; null if the text is null.
	// A number that cannot be read gives 0.
	private static double[] numbers( String s) {
		if( s == null) return null;
		s = s.trim();
		if( s.length() == 0) return new double[0];
		String[] f = s.split( "[\\s,]+");
		double[] d = new double[ f.length];
		for( int i=0; i<f.length; i++)
			d[i] = parseDouble( f[i]);
		return d;
	}

	private static Color toColor( String s) {
		double[] c = numbers( s);
		if( c == null || c.length < 3) return null;
		return new Color( clamp( c[0]), clamp( c[1]), clamp( c[2]));
	}

	private static int clamp( double c) {
		int i = (int) Math.round( c);
		return i < 0 ? 0 : (i > 255 ? 255 : i);
	}

	// Applies the per-row descriptions named in subTags to a vector.
	private static void setDescription( PVector v, XmlElement el, String[] subTags) {
		if( subTags == null) return;
		for( int k=0; k<subTags.length; k++) {
			String value = el.getAttribute( subTags[k]);
			if( value == null) continue;
			if( "name".equals( subTags[k]))
				v.setName( value);
			else if( "url".equals( subTags[k]))
				v.setURL( value);
			else if( "detail".equals( subTags[k]))
				v.setDetail( value);
			else if( "tag".equals( subTags[k])) {
				double[] tags = numbers( value);
				for( int i=0; i<tags.length; i++)
					if( tags[i] >= 0) v.setAttribute( (int) tags[i]);
			}
		}
	}

	/**
	 * Reads the colour "r g b" (0..255) from the direct child childTag.
	 * @return the colour, or null if there is no such child
	 */
	public static Color readColor( XmlElement parent, String childTag) {
		XmlElement el = directChild( parent, childTag);
		return el == null ? null : toColor( el.getText());
	}

	/**
	 * Reads one colour from each direct child childTag.
	 * @return the colours, or null if there are no such children
	 */
	public static Color[] readColors( XmlElement parent, String childTag) {
		XmlElement[] rows = XmlUtils.getChildren( parent, childTag);
		if( rows == null || rows.length == 0) return null;
		Color[] res = new Color[ rows.length];
		for( int i=0; i<rows.length; i++) {
			res[i] = toColor( rows[i].getText());
			if( res[i] == null) res[i] = Color.black;
		}
		return res;
	}

	/**
	 * Reads one vector from each direct child childTag, sized by the numbers in that row.
	 * @param subTags names of row attributes (tag, name, url, detail) to store, may be null
	 * @return the vectors, or null if there are no such children
	 */
	public static DoubleVector[] readVectors( XmlElement parent, String childTag, String[] subTags) {
		XmlElement[] rows = XmlUtils.getChildren( parent, childTag);
		if( rows == null || rows.length == 0) return null;
		DoubleVector[] res = new DoubleVector[ rows.length];
		for( int i=0; i<rows.length; i++)
			res[i] = toVector( rows[i], subTags);
		return res;
	}

	/** Like readVectors, with integer rows. */
	public static IntVector[] readIntVectors( XmlElement parent, String childTag, String[] subTags) {
		XmlElement[] rows = XmlUtils.getChildren( parent, childTag);
		if( rows == null || rows.length == 0) return null;
		IntVector[] res = new IntVector[ rows.length];
		for( int i=0; i<rows.length; i++) {
			double[] d = numbers( rows[i].getText());
			if( d == null) d = new double[0];
			res[i] = new IntVector( d.length);
			for( int j=0; j<d.length; j++)
				res[i].data[j] = (int) Math.round( d[j]);
			setDescription( res[i], rows[i], subTags);
		}
		return res;
	}

	private static DoubleVector toVector( XmlElement el, String[] subTags) {
		double[] d = numbers( el.getText());
		if( d == null) d = new double[0];
		DoubleVector v = new DoubleVector( d.length);
		System.arraycopy( d, 0, v.data, 0, d.length);
		setDescription( v, el, subTags);
		return v;
	}

	/**
	 * Reads a vector from the direct child childTag, or from the element itself if
	 * childTag is null.
	 * @return the vector, or null if there is no such element or it holds no text
	 */
	public static DoubleVector getVector( XmlElement el, String childTag) {
		return getVector( el, childTag, null);
	}

	public static DoubleVector getVector( XmlElement el, String childTag, String[] subTags) {
		if( el == null) return null;
		XmlElement row = childTag == null ? el : directChild( el, childTag);
		if( row == null || row.getText() == null) return null;
		return toVector( row, subTags);
	}

	/**
	 * Reads a square matrix, row by row, from the numbers of the direct child childTag.
	 * @return the matrix, or null if the child is missing or its count is not a square
	 */
	public static PdMatrix readMatrix( XmlElement parent, String childTag) {
		XmlElement el = directChild( parent, childTag);
		if( el == null) return null;
		double[] d = numbers( el.getText());
		if( d == null || d.length == 0) return null;
		int n = (int) Math.round( Math.sqrt( d.length));
		if( n*n != d.length) return null;
		PdMatrix m = new PdMatrix( n);
		for( int i=0; i<n; i++)
			for( int j=0; j<n; j++)
				m.data[i][j] = d[i*n+j];
		return m;
	}

	// ---------------------------------------------------------------- strings and paths

	/**
	 * Parses numbers separated by blanks or commas.
	 * @return the vector, or null if the text holds no numbers or cannot be read
	 */
	public static DoubleVector parseVector( String s) {
		if( s == null) return null;
		s = s.trim();
		if( s.length() == 0) return null;
		String[] f = s.split( "[\\s,]+");
		DoubleVector v = new DoubleVector( f.length);
		try {
			for( int i=0; i<f.length; i++)
				v.data[i] = Double.parseDouble( f[i]);
		} catch( NumberFormatException e) {
			return null;
		}
		return v;
	}

	/** Parses a number, 0 if it cannot be read. */
	public static double parseDouble( String s) {
		if( s == null) return 0.;
		try {
			return Double.parseDouble( s.trim());
		} catch( NumberFormatException e) {
			return 0.;
		}
	}

	/** Text after the last '.' of the file name in lower case, "" if there is none. */
	public static String getExtension( String name) {
		if( name == null) return "";
		int dot = name.lastIndexOf( '.');
		int sep = Math.max( name.lastIndexOf( '/'), name.lastIndexOf( '\\'));
		if( dot < 0 || dot < sep) return "";
		return name.substring( dot+1).toLowerCase();
	}

	/** Path up to and including the last '/' or '\', "" if there is none. */
	public static String getBasePath( String uri) {
		if( uri == null) return "";
		int sep = Math.max( uri.lastIndexOf( '/'), uri.lastIndexOf( '\\'));
		return uri.substring( 0, sep+1);
	}

	private static boolean isURL( String s) {
		int colon = s.indexOf( ':');
		// A single letter before the colon is a Windows drive.
		if( colon < 2) return false;
		String prot = s.substring( 0, colon).toLowerCase();
		return prot.equals( "http") || prot.equals( "https") || prot.equals( "ftp")
			|| prot.equals( "file") || prot.equals( "jar");
	}

	/**
	 * Opens a reader on a URL (http:, ftp:, file:) or a local file.
	 * @return the reader, or null if it cannot be opened
	 */
	public static BufferedReader openReader( String uriOrFile) {
		if( uriOrFile == null) return null;
		try {
			Reader r;
			if( isURL( uriOrFile))
				r = new InputStreamReader( new URL( uriOrFile).openStream());
			else
				r = new FileReader( uriOrFile);
			return new BufferedReader( r);
		} catch( Exception e) {
			System.out.println( "ConfigUtils.openReader: cannot open " + uriOrFile);
			return null;
		}
	}

	/**
	 * Makes the separators of a file path uniform, and with dir set ends it with a separator.
	 */
	public static String normalizePath( String path, boolean dir) {
		if( path == null) return null;
		char sep = AppEnvironment.getFileSeparator();
		path = path.replace( '\\', sep).replace( '/', sep);
		if( dir && !path.endsWith( String.valueOf( sep)))
			path += sep;
		return path;
	}

	/** Creates an instance of the class by its no-argument constructor, null on failure. */
	public static Object createInstance( String className) {
		try {
			return Class.forName( className).getDeclaredConstructor().newInstance();
		} catch( Throwable t) {
			return null;
		}
	}

	// ---------------------------------------------------------------- images

	/** Starts loading an image from a URL or a file path; null if the name is not usable. */
	public static Image readImage( String pathOrUrl) {
		if( pathOrUrl == null) return null;
		try {
			Toolkit tk = Toolkit.getDefaultToolkit();
			if( isURL( pathOrUrl))
				return tk.getImage( new URL( pathOrUrl));
			return tk.getImage( pathOrUrl);
		} catch( Exception e) {
			return null;
		}
	}

	/** Waits until the image is loaded; false if loading failed or was interrupted. */
	public static boolean waitForImage( Component comp, Image image) {
		if( image == null) return false;
		if( comp == null) comp = new Canvas();
		MediaTracker tracker = new MediaTracker( comp);
		tracker.addImage( image, 0);
		try {
			tracker.waitForID( 0);
		} catch( InterruptedException e) {
			return false;
		}
		return !tracker.isErrorID( 0);
	}

	/**
	 * Grabs the w x h pixels at x, y of the image as argb into pix at off with scan width scan.
	 * Allocates the array if pix is null.
	 * @return the pixels, or null on failure
	 */
	public static int[] grabPixels( Image img, int x, int y, int w, int h, int[] pix, int off, int scan) {
		if( img == null || w <= 0 || h <= 0) return null;
		if( pix == null) pix = new int[ off + h*scan];
		PixelGrabber pg = new PixelGrabber( img, x, y, w, h, pix, off, scan);
		try {
			if( !pg.grabPixels()) return null;
		} catch( InterruptedException e) {
			return null;
		}
		if( (pg.getStatus() & java.awt.image.ImageObserver.ABORT) != 0) return null;
		return pix;
	}

	// ---------------------------------------------------------------- geometry

	/**
	 * Sets m to the identity with the right-handed rotation by angle about the axis
	 * in its upper left 3x3 block.
	 * @return false if the axis has zero length or m is smaller than 3x3
	 */
	public static boolean computeRotation( PdMatrix m, DoubleVector axis, double angle) {
		if( m == null || axis == null || axis.data == null || axis.data.length < 3) return false;
		if( m.rows < 3 || m.cols < 3) return false;
		double len = Math.sqrt( axis.data[0]*axis.data[0] + axis.data[1]*axis.data[1]
								+ axis.data[2]*axis.data[2]);
		if( len < 1.e-12) return false;
		double x = axis.data[0]/len, y = axis.data[1]/len, z = axis.data[2]/len;
		double c = Math.cos( angle), s = Math.sin( angle), t = 1.-c;
		for( int i=0; i<m.rows; i++)
			for( int j=0; j<m.cols; j++)
				m.data[i][j] = (i == j) ? 1. : 0.;
		m.data[0][0] = t*x*x + c;	m.data[0][1] = t*x*y - s*z;	m.data[0][2] = t*x*z + s*y;
		m.data[1][0] = t*x*y + s*z;	m.data[1][1] = t*y*y + c;	m.data[1][2] = t*y*z - s*x;
		m.data[2][0] = t*x*z - s*y;	m.data[2][1] = t*y*z + s*x;	m.data[2][2] = t*z*z + c;
		return true;
	}

	// Copies src into dst if they differ and returns the size.
	private static int prepare( DoubleVector dst, DoubleVector src) {
		if( dst != src) {
			if( dst.size() != src.size()) dst.resize( src.size());
			System.arraycopy( src.data, 0, dst.data, 0, src.size());
		}
		return dst.size();
	}

	/**
	 * Stereographic projection from the sphere: the leading coordinates are divided by
	 * 1 + the last coordinate (the inverse of DoubleVector.setStereographic).
	 */
	public static void toStereographic( DoubleVector dst, DoubleVector src) {
		int n = prepare( dst, src);
		if( n < 2) return;
		double w = 1. + dst.data[n-1];
		if( Math.abs( w) < 1.e-12) return;
		for( int i=0; i<n-1; i++) dst.data[i] /= w;
	}

	/** Klein model of a hyperboloid point: the leading coordinates are divided by the last. */
	public static void dehomogenize( DoubleVector dst, DoubleVector src) {
		int n = prepare( dst, src);
		if( n < 2) return;
		double w = dst.data[n-1];
		if( Math.abs( w) < 1.e-12) return;
		for( int i=0; i<n-1; i++) dst.data[i] /= w;
	}

	/** Poincare ball of a hyperboloid point: the leading coordinates are divided by 1 + the last. */
	public static void toPoincareBall( DoubleVector dst, DoubleVector src) {
		int n = prepare( dst, src);
		if( n < 2) return;
		double w = 1. + dst.data[n-1];
		if( Math.abs( w) < 1.e-12) return;
		for( int i=0; i<n-1; i++) dst.data[i] /= w;
	}

	/**
	 * Upper half space of a hyperboloid point (x_0..x_{n-2}, w): with d = w - x_{n-2},
	 * x_i becomes x_i/d for i < n-2, and the height x_{n-2} becomes 1/d.
	 */
	public static void toUpperHalfSpace( DoubleVector dst, DoubleVector src) {
		int n = prepare( dst, src);
		if( n < 3) return;
		double d = dst.data[n-1] - dst.data[n-2];
		if( Math.abs( d) < 1.e-12) return;
		for( int i=0; i<n-2; i++) dst.data[i] /= d;
		dst.data[n-2] = 1./d;
	}
}
