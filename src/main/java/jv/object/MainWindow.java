/*
 * A Frame that holds one component in its center and disposes itself when its close button is
 * pressed. The constructor first merges the command-line options into the system properties
 * through parseArguments. The client sizing methods add the frame insets, so the given size is the
 * inner area.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.util.Properties;

/**
 * Class MainWindow collects other objects inside a Frame View of its own.
 */
public class MainWindow extends Frame 
						implements WindowListener, Serializable {

	/**
	 * Options are written into the global system properties before the component is added.
	 */
	public MainWindow( Component comp, String title, String options[]) {
		super( title);
		if(options!=null) parseArguments( options, System.getProperties());
		if( comp != null) 
			add( comp, BorderLayout.CENTER);
		// Registers itself so that windowClosing disposes the frame.
		addWindowListener( this);
	}
	
	public void setClientBounds( int x, int y, int w, int h)  {
		setClientBounds(new Rectangle(x,y,w,h));
	}
	/**
	 * Insets are added to the size; for example insets of 30 top, 5 bottom and 4 on each side turn
	 * a 400x300 client into a 408x335 frame. Insets are usually zero until the frame has a native
	 * peer.
	 */
	public void setClientBounds( Rectangle bounds)  {
		Insets insets = getInsets();
		int offsetH = insets.bottom + insets.top;
		int offsetW = insets.left + insets.right;

		super.setBounds( bounds.x, bounds.y, bounds.width + offsetW , bounds.height + offsetH );
	}
	public void setClientSize( int w, int h)  {
		Insets insets = getInsets();
		int offsetH = insets.bottom + insets.top;
		int offsetW = insets.left + insets.right;

		super.setSize( w + offsetW , h + offsetH );
	}
	/**
	 * A coordinate outside 0 to 635 or 0 to 475 becomes 10; for example (700, 100) moves the
	 * window to (10, 100).
	 */
	public void setLocation( int x, int y) {
		if( x<0 || x>635) x=10;
		if( y<0 || y>475) y=10;
		super.setLocation( x, y);
	}

	/* Parses command line arguments and puts them into the given properties list.
	 * @param prop	properties list to which parameters are brought
	 */
	public static void parseArguments( String[] args, Properties prop) {
		// Parse key=value pairs and the < and > options for stdin and stdout.
		if(args==null||args.length==0) return;
		if( args.length>0) {
			String arg;
			for( int i=0; i<args.length; i++) {
				arg = args[i];
				// "<" or ">" consumes the next argument. When it is the last argument, it has no
				// "=" and is stored as "model".
				if( arg.equals( "<") && i+1<args.length)
					prop.put( "stdin", args[++i]);
				else if( arg.equals( ">") && i+1<args.length)
					prop.put( "stdout", args[++i]);
				else {
					int pos = arg.indexOf( '=');
					if( pos>-1) {
						// The key is lower-cased while the value keeps its case, and one leading
						// and one trailing quote are stripped; for example Title="Demo" gives
						// title=Demo. A repeated key, or several plain arguments under "model",
						// keep the last value.
						String key  = arg.substring( 0,pos).toLowerCase();
						String value = arg.substring( pos+1);
						if( value.startsWith( "\"")) value = value.substring( 1);
						if( value.endsWith( "\"")) value = value.substring( 0,value.length()-1);
						prop.put( key, value);
					}
					else
						prop.put( "model", arg);
				}
			}
		}
	}

	public void windowIconified( WindowEvent event) {}
	public void windowActivated( WindowEvent event) {}
	public void windowDeiconified( WindowEvent event)  {}
	public void windowClosed( WindowEvent event) {}
	public void windowOpened( WindowEvent event)  {}
	public void windowDeactivated( WindowEvent event) {}
	/**
	 * Only disposes the frame; the process keeps running.
	 */
	public void windowClosing( WindowEvent event)  {
		dispose();
	}
	
}
