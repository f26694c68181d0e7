import java.awt.Point;
import java.io.Serializable;

/**
 * Holds a pick: the delegate which produced it, the picked location
 * and a path vector.
 */
public final class PgSelection implements Serializable 
{
/**
* The delegate which produced the selection.
*/
public ViewController source;
/**
* The picked location, in pixels.
*/
public Point location;
/**
 * The path vector of the selection.
 */
public DoubleVector path;
/**
 * Set the delegate which produced the selection. 
 */
public void setSource(ViewController controller)
{
source = controller;
}
/**
 * Returns the delegate's eye vector.
 */
public DoubleVector getEyeVector()
{
return source.getViewDirection();
}
/**
 * Copies the given vector into the path.
*/
public void setPath(DoubleVector v)
{
 path.copy(v);	
}
/**
 * Creates a selection whose path vector has the given size.
 */
public PgSelection(PgListener parent, int size)
{
	
	location = new Point();
  path = new DoubleVector(size);
}
/**
 * Sets the location.
 * @param   location	picked point, in pixels
 */
public void setLocation(Point location)
{
	this.location.setLocation(location);
}
}
