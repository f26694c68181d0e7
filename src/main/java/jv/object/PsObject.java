import java.io.Serializable;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class of named objects that forward state changes to their child views,
 * registered listeners and owner.
 */
public class PsObject implements 	ChangeListener, 
									Cloneable, 
									Serializable {
	public static int		instanceCount = 0;
	public String			name;

    // Flags of this object, created on first use.
	public 				BitSet 			tags;
	public 				ChangeListener	owner;

	public transient Vector 	listeners; 
	public transient Hashtable children;

	public PsObject() {
		name 		= "";
		tags 		= null;
		owner 		= null;
		listeners 	= null;
		children 	= null;
		instanceCount++;
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer("");
		buff.append("PsObject.toString(): "+super.toString()+"\n");
		buff.append("\t ******* jv.object.PsObject *************\n");
		buff.append("\t Name = "+name+",  Version = "+AppEnvironment.getVersion()+" by "+AppEnvironment.getAuthors()+"\n");
		buff.append("\t m_tag = "+tags+"\n");
		return buff.toString();
   	}
   
	public Object clone() {
		PsObject obj = null;
		try {
			obj = (PsObject) super.clone();
		}
		catch( CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
		if( tags != null) 
			obj.tags 	= (BitSet)tags.clone();
		obj.owner 		= null;
		obj.listeners 	= null;
		obj.children 	= null;

		return obj;
    }

	public void setOwner( ChangeListener l) {
		owner = l;
    }

    public void setName( String text) {
    	if( text == null) return;
    	if( "".equals( text)) return;
        this.name = text;
    }

    public String getName() {
    	return name;
    }
    
	public void setFlag( int flag) {
		if( tags == null) 
			tags = new BitSet( 32);
		tags.set( flag);
	}

   /**
    * Refreshes the children if the change was initiated by this object or one of its children,
    * then notifies all registered listeners and the owner.
    * @see ChangeListener
    * @param component the source that initiated the state change, may be null
    * @return false if the source is neither null, this object nor one of its children,
    *         else the result of the owner or true if there is no owner
    */
	public boolean propagate( Object component) {
    	if( component == null || component == this || 
    		(component != null && children != null && children.contains(component) ) ) 
				refreshChildren( component);
    	else if( component != null)
    		return false;

    	// Notify registered listeners.
    	if( listeners != null) {
			Enumeration en = listeners.elements();
			while( en.hasMoreElements())
				((ChangeListener)en.nextElement()).propagate( this);
    	}

    	// Pass the state change on to the owner.
    	if( owner == null) return true;
    	return owner.propagate( this);
    }

   /**
    * Refreshes all children other than the source: showing children are updated,
    * the others are flagged.
    * @param component the source that initiated the state change, null stands for this object
    * @see ChangeListener
    * @return false if the source is neither this object nor one of its children
    */
	public boolean refreshChildren( Object component) {
		// When no children then no refresh action.
		if( children == null) return true;
		
		if( component == null) component = this;

		// Refresh only if it has been initiated by itself or one of its children.
		if( component != this && ! children.contains( component)) return false;
		
		Enumeration en = children.elements();
    	while( en.hasMoreElements()) {
				OverlayRenderer comp = (OverlayRenderer)en.nextElement();
				if( comp != component ) {
					if( comp.isShowing())
						comp.update( this);
					else 
						comp.setUpdatePending( true);
				}
        }
        return true;
     }

	public static int getInstanceCount() {
		return instanceCount;
	}

	// Assigns a default name if none is set.
	public void init() {
		if( name == null || name.length() == 0) {
			name = AppEnvironment.translate( 15017) + "_" + instanceCount;
		}
	}

	/** Resets the state of the object; a hook for subclasses, nothing to do here. */
	public void reset() {
	}

}
