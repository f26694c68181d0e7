import java.awt.Color;

/**
 * Colour helpers on arrays and single colours, and a colour model: an instance holds
 * the red, green and blue components as doubles in 0..1, and forwards changes like
 * the other PsObject models.
 */
public class ColorUtil extends PsObject {

	// Components red, green, blue, ... in 0..1.
	public double[] comp;

	public ColorUtil() {
		super();
		comp = new double[ 3];
	}

	public ColorUtil( String name, ChangeListener owner) {
		this();
		setOwner( owner);
		setName( name);
	}

	public Object clone() {
		ColorUtil obj = (ColorUtil) super.clone();
		if( obj == null) return null;
		if( comp != null) obj.comp = comp.clone();
		return obj;
	}

	/** Sets the number of components, keeping the leading ones. */
	public void setSize( int size) {
		if( size < 0) size = 0;
		if( comp != null && comp.length == size) return;
		double[] c = new double[ size];
		if( comp != null) System.arraycopy( comp, 0, c, 0, Math.min( size, comp.length));
		comp = c;
	}

	public void set( double r, double g, double b) {
		if( comp == null || comp.length < 3) setSize( 3);
		comp[0] = r;
		comp[1] = g;
		comp[2] = b;
	}

	public void setEntry( int i, double value) {
		if( comp == null || comp.length <= i) setSize( i+1);
		comp[i] = value;
	}

	public void setColor( Color color) {
		if( color == null) return;
		set( color.getRed()/255., color.getGreen()/255., color.getBlue()/255.);
		refreshChildren( this);
	}

	public Color getColor() {
		return new Color( getRed(), getGreen(), getBlue());
	}

	public int getRed()   { return component( 0); }
	public int getGreen() { return component( 1); }
	public int getBlue()  { return component( 2); }

	// Component i as an int in 0..255.
	private int component( int i) {
		if( comp == null || comp.length <= i) return 0;
		return clamp( (int) Math.round( 255.*comp[i]));
	}

	private static int clamp( int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	private static int clamp( double c) {
		return clamp( (int) c);
	}

	/** Returns an array of length n that keeps the leading colours of a. */
	public static Color[] resize( Color[] a, int n) {
		if( a != null && a.length == n) return a;
		Color[] c = new Color[ n];
		if( a != null) System.arraycopy( a, 0, c, 0, Math.min( n, a.length));
		return c;
	}

	/** Copies n colours of src from srcPos into dst at dstPos. */
	public static void copyRange( Color[] dst, int dstPos, Color[] src, int srcPos, int n) {
		if( dst == null || src == null || n <= 0) return;
		System.arraycopy( src, srcPos, dst, dstPos, n);
	}

	/** Each channel becomes channel*factor+offset, clamped to 0..255; alpha is kept. */
	public static Color fade( Color c, double factor, double offset) {
		if( c == null) return null;
		return new Color( clamp( c.getRed()*factor+offset),
						  clamp( c.getGreen()*factor+offset),
						  clamp( c.getBlue()*factor+offset), c.getAlpha());
	}

	/** Scales the colour channels of a packed argb value by level/255, alpha is kept. */
	public static int shade( int argb, int level) {
		level = clamp( level);
		int r = ((argb >> 16) & 0xff) * level / 255;
		int g = ((argb >>  8) & 0xff) * level / 255;
		int b = ( argb        & 0xff) * level / 255;
		return (argb & 0xff000000) | (r << 16) | (g << 8) | b;
	}

	public static Color withAlpha( Color c, int alpha) {
		if( c == null) return null;
		return new Color( c.getRed(), c.getGreen(), c.getBlue(), clamp( alpha));
	}

	/** A lighter colour: halfway toward white. */
	public static Color lighter( Color c) {
		if( c == null) return null;
		return mix( 0.5, c, 0.5, Color.white);
	}

	/** Weighted per-channel sum w1*c1+w2*c2, clamped. */
	public static Color mix( double w1, Color c1, double w2, Color c2) {
		if( c1 == null) return c2;
		if( c2 == null) return c1;
		return new Color( clamp( w1*c1.getRed()  +w2*c2.getRed()),
						  clamp( w1*c1.getGreen()+w2*c2.getGreen()),
						  clamp( w1*c1.getBlue() +w2*c2.getBlue()));
	}

	/**
	 * Returns the colour c, or alt if c differs from the background bg by less than threshold
	 * in every channel, so that c stays visible on bg. Without a background c is returned.
	 */
	public static Color visibleColor( Color bg, Color c, Color alt, int threshold) {
		if( c == null) return alt;
		if( bg == null) return c;
		if( Math.abs( c.getRed()-bg.getRed()) < threshold &&
			Math.abs( c.getGreen()-bg.getGreen()) < threshold &&
			Math.abs( c.getBlue()-bg.getBlue()) < threshold)
			return alt;
		return c;
	}

	/** Channels multiplied by f, clamped to 0..255. */
	public static Color scale( Color c, double f) {
		if( c == null) return null;
		return new Color( clamp( c.getRed()*f), clamp( c.getGreen()*f), clamp( c.getBlue()*f));
	}

	/** Colour of hue, saturation and value, each in 0..255. */
	public static Color hsvToColor( int h, int s, int v) {
		return Color.getHSBColor( h/255.f, s/255.f, v/255.f);
	}

	/**
	 * Parses "r g b" (0..255, separated by blanks or commas) or "#rrggbb".
	 * @return the colour or null if the text cannot be read
	 */
	public static Color parseColor( String s) {
		if( s == null) return null;
		s = s.trim();
		try {
			if( s.startsWith( "#"))
				return new Color( Integer.parseInt( s.substring( 1), 16));
			String[] f = s.split( "[\\s,]+");
			if( f.length < 3) return null;
			return new Color( clamp( Integer.parseInt( f[0])),
							  clamp( Integer.parseInt( f[1])),
							  clamp( Integer.parseInt( f[2])));
		} catch( NumberFormatException e) {
			return null;
		}
	}
}
