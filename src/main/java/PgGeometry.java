/*
 * Holds the shared state of a geometry of some dimension: display flags, a style and layer, seven
 * label slots (layout, colour, font size, style and name), a 4x4 transform matrix and a pair of
 * control-point matrices of size dim+1. setDim keeps the boundary and control matrices in step
 * with the dimension, then picks the style again and resets the layer. Listeners added through
 * addListener are told of changes by propagate, which calls notifyChanged on each in the order
 * they were added. write pushes these attributes into a SurfaceRenderer, and clone gives a copy
 * with its own matrices and label arrays but no listeners. The per-element setters and adders here
 * do nothing and return placeholders.
 */
import java.awt.Color;
import java.awt.Font;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A geometry of a given dimension with listeners, flags, per-index
 * display attributes and optional control and path matrices.
 */
public class PgGeometry extends PsObject  
    implements Cloneable
{
	/**
	 * Null until set or first read; getTransformMatrix then creates a 4x4 identity, and
	 * setTransformMatrix(null) clears it again.
	 */
	public PdMatrix transformMatrix = null;
	/**
	 * Starts at 3, the same value updateStyle picks for any dimension other than 1, 2, 4 and 5.
	 */
	public int style = 3;
	public boolean closed,
	enabled, locked, hidden, filled;
	/**
	 * Created with dim entries on the first getBoundary call, and resized by setDim when it
	 * exists.
	 */
	public DoubleVector boundary;
	/**
	 * Stays -1 until setKind is called.
	 */
	public int kind = -1;
	/**
	 * Created with room for 32 bits by the first setFlag; while it is null, getFlag reports false
	 * for every index.
	 */
	public BitSet flags;
	public int dim;
	/**
	 * One five-int row per label slot, holding x offset, y offset, horizontal align, vertical
	 * align and font index in that order, as setLabelLayout writes them.
	 */
	public IntVector[] labelLayouts;
	public int layer = 0;
	/**
	 * Indexed by the same seven label slots as labelLayouts, like the font sizes, styles and names
	 * below; their single-slot setters ignore any index outside 0 to 6.
	 */
	public Color[] labelColors;
	public DoubleVector labelFontSizes;
	public IntVector labelFontStyles;	
	public String[] labelFontNames;
	public String label;
	/** version and type of the document the geometry was read from */
	public String docVersion, docType;
	public boolean showTitle;
	// the model listeners
	public transient Vector geometryListeners = null;
	/**
	 * Kept as a pair: the methods here create, clear, copy and resize both together, each square
	 * of size dim+1.
	 */
	public PdMatrix ctrlPoints, ctrlPointsOut; 

	/**
	 * Builds, at class load, a table of translated labels and a table of translated hints, twelve
	 * rows each, with one to four entries per row.
	 */
	static
	{
	String[][] typeStrings = new String[][]{
	new String[]{AppEnvironment.translate(24142)},
  new String[]{AppEnvironment.translate(24143),
  AppEnvironment.translate(24144)
	},
	new String[]{AppEnvironment.translate(24143),
  AppEnvironment.translate(24144)
	},
new String[]{AppEnvironment.translate(24145),
  AppEnvironment.translate(24146),
  AppEnvironment.translate(24147)
	},
new String[]{AppEnvironment.translate(24145),
  AppEnvironment.translate(24146),
  AppEnvironment.translate(24147)
	},
new String[]{
	 AppEnvironment.translate(24145),
  AppEnvironment.translate(24146),
  AppEnvironment.translate(24147)	
	},
new String[]{AppEnvironment.translate(24148), 
AppEnvironment.translate(24149),
AppEnvironment.translate(24150)
},
new String[]{AppEnvironment.translate(24148),
AppEnvironment.translate(24149),
AppEnvironment.translate(24150)
},
  new String[]{
   AppEnvironment.translate(24148),
   AppEnvironment.translate(24149),
   AppEnvironment.translate(24150)
  },
new String[]{AppEnvironment.translate(24151),
AppEnvironment.translate(24152),
AppEnvironment.translate(24153)
},
new String[]{AppEnvironment.translate(24151),
AppEnvironment.translate(24152),
AppEnvironment.translate(24153)
},
new String[]{AppEnvironment.translate(24151),
AppEnvironment.translate(24152),
AppEnvironment.translate(24153)
}
	};
	String[][] typeHints = new String[][] {
 new String[]{AppEnvironment.translate(24154)},
 new String[]{AppEnvironment.translate(24154),
 AppEnvironment.translate(24155)},
 new String[]{AppEnvironment.translate(24154),
 AppEnvironment.translate(24155)},
 new String[]{AppEnvironment.translate(24154),
 AppEnvironment.translate(24155)}, 
 new String[]{AppEnvironment.translate(24154), 
 AppEnvironment.translate(24155)},
 new String[]{AppEnvironment.translate(24154),
 AppEnvironment.translate(24156),
 AppEnvironment.translate(24157),
 AppEnvironment.translate(24158)
 },
 new String[]{AppEnvironment.translate(24154),
 AppEnvironment.translate(24155)}, 
 new String[]{AppEnvironment.translate(24154),
 AppEnvironment.translate(24155)},
 new String[]{AppEnvironment.translate(24154),
 AppEnvironment.translate(24156),
 AppEnvironment.translate(24157),
 AppEnvironment.translate(24158)
 },
  new String[]{AppEnvironment.translate(24154), 
 AppEnvironment.translate(24155)},
 new String[]{AppEnvironment.translate(24154),
 AppEnvironment.translate(24155)}, 
new String[]{AppEnvironment.translate(24154),
 AppEnvironment.translate(24156),
 AppEnvironment.translate(24157),
 AppEnvironment.translate(24158)
 }
	};
	}

	/**
	 * Reports only whether the matrices exist; getCtrlPoints would create them, so call this first
	 * to avoid that side effect.
	 */
	public boolean hasCtrlPoints()
	{
		if(ctrlPoints == null) return false;
		return true;
	}	
	public boolean hasTransformMatrix()
	{
		if(transformMatrix == null) return false;
		return true;
	}	
	/**
	 * Add a listener to the model.
	 * @return true if the listener has been added, false if it was already registered.
	 */
	public boolean addListener( PgListener listener )
	{
	// The vector is created on the first add; later adds are checked with hasListener, which
	// compares by equals, so a listener equal to a registered one is refused with false.
	if ( geometryListeners == null ) 
	{
	  geometryListeners = new Vector();
	} else if ( hasListener( listener ) ) 
	{
		return false;
	}

	geometryListeners.addElement( listener );
	return true;
	}
	/**
	* Set the control points by copying the given matrices;
	* clears both if either is null.
	*/	
	public void setCtrlPoints(PdMatrix ctPointsIn, PdMatrix ctPointsOut)
	{
		// A null in either argument clears both matrices, so the pair is never half set.
		if(ctPointsIn == null || ctPointsOut == null)
		{
			ctrlPoints = null;
			ctrlPointsOut = null;
			return;
		}
	// The first call clones both inputs, so the geometry never shares the caller's matrices; later
	// calls copy into the matrices already held.
	if(ctrlPoints == null)
	{
		
		ctrlPoints = (PdMatrix)ctPointsIn.clone();
		ctrlPointsOut = (PdMatrix)ctPointsOut.clone();
	}
	ctrlPoints.copy(ctPointsIn);
	ctrlPointsOut.copy(ctPointsOut);
	}
	/**
	 * Get the control points.
	 */
	public PdMatrix getCtrlPoints()
	{
		// Created on first read as identities of size dim+1, for example 4x4 when dim is 3; both
		// are made here so ctrlPointsOut is not left null beside ctrlPoints.
		if(ctrlPoints == null)
		{
			ctrlPoints = new PdMatrix(dim+1);
			ctrlPointsOut = new PdMatrix(dim+1);
			ctrlPoints.setIdentity();
			ctrlPointsOut.setIdentity();
		}
		return ctrlPoints;
	}

	public void setTransformMatrix(PdMatrix matrix)
	{
	if(matrix == null)
	{
		this.transformMatrix = null;
		return;
	}
	// Allocated once at size 4 and then overwritten by copy, so the caller's matrix is not shared.
	if(this.transformMatrix == null)
	{
		this.transformMatrix = new PdMatrix(4);
	}
	this.transformMatrix.copy(matrix);
	}
	/**
	 * Get the transform matrix.
	 */
	public PdMatrix getTransformMatrix()
	{
		// A missing matrix is created as a 4x4 identity and kept, so after this read
		// hasTransformMatrix reports true.
		if(transformMatrix == null)
		{
			transformMatrix = new PdMatrix(4);
			transformMatrix.setIdentity();
			
		}
		return transformMatrix;
	}
	/**
	 * This and the element setters, adders and getters that follow have no effect here and return
	 * nothing, false, -1 or null.
	 */
	public void setNodeState(int i, int j)
	{
		return;
	}
  public void setEdgeState(int index, int state)
  {
	  return;
  }
  public void setEdgeValueAlt(int index, int v)
  {
   return ;	  
  }
  public boolean setVertex(int index, DoubleVector vec)
  {
	  return false;
  }
  public void setTitle(String label)
  {
	  
  }
  public void setVersion(String version)
  {
	  docVersion = version;
  }
  public void setType(String type)
  {
	  docType = type;
  }
  public void setShowTitle(boolean b)
  {
	  showTitle = b;
  }
  public void setFaceAttribute(int index, int attribute)
  { }
  public void clearFaceAttribute(int index, int attribute)
  { }
  public void setEdgeAttribute(int index, int attribute)
  { }
  public void clearEdgeAttribute(int index, int attribute)
  { }
  public void setVertexAttribute(int index, int attribute)
  { }
  public void clearVertexAttribute(int index, int attribute)
  { }
  public int addFace(IntVector vec)  
  {return -1;}
  public int addVertex(DoubleVector vec)
  {
	  return -1;
  }
  public int addEdge(IntVector vec)
  {
    return -1;
  }
  public NoOpView intersect(DoubleVector normal, DoubleVector a)
  {return null;}
  /**
   * Slots are 0 to 6, the seven made in the constructor; any other index is ignored without error.
   */
  public void setLabelFontSize(int index, double size)
	{
	  if(index < 0 || index >= 7)
		  return;  
	labelFontSizes.setAt(index, size);
	}
public void setComment(String c)
{
}
  public void setColor(int index, Color col)
	{
	  if(index < 0 || index >= 7) return;	  
	labelColors[index] = col;
	}
  /**
   * The BitSet is created on first use; clearing an index that was never set leaves it clear.
   */
  public void setFlag( int index, boolean state )
	{
		 if(this.flags == null){flags = new BitSet(32);
		 }
	 if ( state ) 
       flags.set( index );  
	 else flags.clear( index );
	}
  public boolean getFlag(int index)
  {
	  if(flags == null)return false;
	  return flags.get(index);
  }
	public int getDim()
		{
		return dim;
		}
  	/**
	 * Set the five values of the matrix entry at the given index.
	 */
	public boolean setLabelLayout(int index, IntVector values)
	{
		// Fewer than five values is rejected with false before any slot changes; values after the
		// fifth are ignored.
		if(values == null || values.size() < 5) return false;
		int[] valuesArr = values.toArray();
		setLabelLayout(index, valuesArr[0], valuesArr[1], valuesArr[2], valuesArr[3],valuesArr[4]);
		return true;
	}  
	 public boolean setLabelLayout(int index, int xOffset, int yOffset, int horizontalAlign, int verticalAlign, int fontIndex)
	  {
	  	// Returns false for an index outside the array; unlike the other label setters, the bound
	  	// comes from labelLayouts.length rather than a fixed 7.
	  	if(index < 0) return false;
	  	 if (labelLayouts.length <= index ) {
	  	 	return false;
	  	 }	  	 
		 	labelLayouts[index].setAt(0, xOffset);
		 	labelLayouts[index].setAt(1, yOffset);
		 	labelLayouts[index].setAt(2, horizontalAlign);
			labelLayouts[index].setAt(3, verticalAlign);
		 	labelLayouts[index].setAt(4, fontIndex);
		 	return true;
	  }  
	  
   public void setLabelFontStyle(int index, int style)
	{
	 
	  if(index < 0 || index >= 7)
			return;
	  labelFontStyles.setAt(index,style);
  }
	
	public void setJoinValue(int index, int level)
	{
	
	}
	public void setLayer(int layer)
	{
   this.layer = layer;	
	}
	public int getLayer()
	{
   return layer;	
	}
	public void setStyle(int style)
	{
   this.style = style;	
	}
	public int getStyle()
	{
   return style;	
	}
	public void setDim(int n)
	{
 // An unchanged dimension returns at once, so style and layer are only reset on a real change;
 // from the default dim 0, setDim(0) keeps style 3.
 if ( dim == n )
      return;
 if(boundary != null)
	boundary.resize(n);	  
 // Both control matrices are resized to n+1 square; when growing, the loop puts ones on the new
 // diagonal entries. For dim 2 to 3 the matrices go from 3x3 to 4x4 and entry (3,3) becomes 1.
 // When shrinking, the loop does not run.
 if(ctrlPoints!=null)
 { 
  ctrlPoints.resize(n+1,n+1);
	ctrlPointsOut.resize(n+1,n+1); 

	for(int i=dim+1; i<n+1; i++)
	{
	 ctrlPoints.setElement(i,i,1.0);
	 ctrlPointsOut.setElement(i,i, 1.0);
	}
 }
 // dim is assigned only after the loop, which needs the old value as its start.
 dim = n;
	 updateStyle();      
	} 
	/**
	 * Chooses the style from the dimension and resets the layer.
	 */
	private void updateStyle()
	{
	// Dimension 1 gives style 0, 2 gives 1, 4 gives 6, 5 gives 9, and anything else, 3 included,
	// gives 3.
	switch(dim)
	{
	case 1:
		setStyle(0);
		break;
	case 2:
		setStyle(1);
		break;
	case 4:
		setStyle(6);
		break;
	case 5:
		setStyle(9);
		break;
	default:
		setStyle(3);
		break;
	}
	setLayer(0);
	}
	/**
	 * Stores the average of the selected vectors in vecOut and returns it.
	 */	
public static DoubleVector combine(DoubleVector vecOut, DoubleVector[] vecs,
 		int[] elements)
	{
	 // A null or empty selection leaves vecOut unchanged. Otherwise the first selected vector is
	 // copied in, the rest are added, and the sum is scaled by 1/count: elements {0,2} over (1,1),
	 // (9,9), (3,5) give (2,3). vecOut must already exist and every element must index into vecs.
	 if((elements == null) || (elements.length == 0))
	   return vecOut;	 
	 vecOut.copyFrom(vecs[elements[0]]);
	 for(int i=1; i<elements.length; i++)
	   {
		vecOut.add(vecs[elements[i]]);
	   }
	 vecOut.scale((double)1/elements.length);
	 return vecOut;
	} 
public void setEdgeValue(int size, int id)
 { }
	public IntVector getIndexVector(int index)
	{
	return null;	
	}
 public IntVector getIndexSet(int i)
 {return null;}  
   public void setCellValue(int cellId, int targetId)
	 { }
	  public void setIndexValue(int index)
  { }
	  /**
	   * Returns whether the mesh is filled.
	   */
  public boolean isFilled()
	{ return filled;}
	
  public void setLabel(String label)
	{
  this.label = label;
	}
  
	  public String getLabel()
	{
  return label;
	}
 /**
 * Notifies all registered listeners of a change.
 */
 public boolean propagate( Object source )
 { 
	 // The result of the superclass call is not used; listeners are notified and true is returned
	 // either way.
	 if(!super.propagate(source))
	 {
		 
	 }
   if ( geometryListeners != null ) 
     {
	// Each listener is called in the order it was added, with this geometry as the source.
	Enumeration allListeners = geometryListeners.elements();
	while ( allListeners.hasMoreElements() )  {
 (( PgListener ) allListeners.nextElement() ).notifyChanged( this );
	}
    }
    return true;
 }
  
  /**
   * Remove a model listener.
   */
  public boolean removeListener( PgListener cl )
  {
  // Returns false when no listener was ever added, or when the given one is not registered.
  if ( geometryListeners == null ) {
  return false;
   }
   return geometryListeners.removeElement( cl );
   }
   /**
	  * Tells whether the listener is registered.
	  */
	 public boolean hasListener( PgListener cl ){
		 if ( geometryListeners == null ) {
		 return false;
		  }
	  return geometryListeners.contains( cl );
	}
	 
	 
	public void setEnabled(boolean v)
	{
		enabled = v;
	}
	public boolean isEnabled()
	{
		return enabled;
	}
	public DoubleVector getPoint(int index)
	{
		return null;
	}
	/**
	 * Set the flags to default values.
	 */
	public void init()
	{
		// The superclass is initialised first; then the geometry is enabled, not hidden, not
		// locked and not filled.
		super.init();
		enabled = true;
		hidden = false;
		locked = false;
		filled = false;
	}
	/**
	 * Copies the attributes of this geometry into the target.
	 */
	public void write(SurfaceRenderer target)
	{
		// Flag numbers here belong to the target: hidden, locked, closed and filled go in as
		// flags, and flags 150 and 151 are copied from this geometry's own BitSet. Null transform
		// or control matrices are passed on as null.
		target.setDim(dim);
		target.setEnabled(isEnabled());
		target.setFlag(69, hidden);
		target.setFlag(70, locked);
		target.setFlag(150, getFlag(150));
		target.setFlag(151, getFlag(151));
		target.setFlag(86, closed);
		target.setFlag(87, filled);
		target.setLabelLayouts(labelLayouts);
		target.setLabelColors(labelColors);
		target.setLabelFontSizes(labelFontSizes);
		target.setLabelFontStyles(labelFontStyles);
		target.setLabelFontNames(labelFontNames);
		target.setStyle(getStyle());
		target.setLayer(getLayer());
		target.setTransformMatrix(transformMatrix);
		target.setCtrlPoints(ctrlPoints, ctrlPointsOut);
	}
	  
public PgGeometry(int dim) {
	// The no-argument constructor runs first so the label slots exist before setDim; any nonzero
	// dim then also sets the style and resets the layer.
	this();
	setDim(dim);
}
public PgGeometry()
	{
	enabled = true;
	geometryListeners = null;
	boundary = null;	
  // Seven label slots are made, each layout row with five ints, before the per-slot setters below
  // can write to them.
  labelLayouts = IntVector.resizeVectors(null, 7, 5);
	labelColors = new Color[7];
  labelFontSizes = new DoubleVector(7);
  labelFontStyles = new IntVector(7);
  labelFontNames = new String[7];
	Font font = AppEnvironment.getFont(1);
	Font fontBig = AppEnvironment.getFont(3);
	// Slots 0 to 4 get font 1's size and style with font index 1; slots 5 and 6 get font 3's with
	// font index 3. Slots 3 and 4 are orange, the rest black. Slots 1, 2, 5 and 6 are offset by
	// 4,4, and slot 3 alone uses alignment 1,1. Font names stay null.
	setLabelLayout(0, 0,0,0,0,1);
	setColor(0, Color.black);
	setLabelFontSize(0, font.getSize());
	setLabelFontStyle(0, font.getStyle());		
	setLabelLayout(1, 4,4,0,0,1);
	setColor(1, Color.black);
	setLabelFontSize(1, font.getSize());
	setLabelFontStyle(1, font.getStyle());	
	setLabelLayout(2,4,4,0,0,1);	
	setColor(2,Color.black);
	setLabelFontSize(2, font.getSize());
	setLabelFontStyle(2, font.getStyle());	
	setLabelLayout(3,0,0,1, 1, 1);
	setColor(3,Color.orange);	
	setLabelFontSize(3, font.getSize());
	setLabelFontStyle(3, font.getStyle());			
	setLabelLayout(4, 0,0,0,0,1);
	  setColor(4,Color.orange);	
		setLabelFontSize(4, font.getSize());
		setLabelFontStyle(4, font.getStyle());		
	setLabelLayout(5,4,4,0,0,3);	
	  setColor(5,Color.black);
	  setLabelFontSize(5, fontBig.getSize());
	  setLabelFontStyle(5, fontBig.getStyle());		
	setLabelLayout(6,4,4,0,0,3);
	setColor(6,Color.black);
		setLabelFontSize(6, fontBig.getSize());
		setLabelFontStyle(6, fontBig.getStyle());		
	}
 	public String toString()
	{
 	// Appends to the superclass text the label, one line per listener with its title or a single
 	// line when there are none, and the dimension.
 	StringBuffer strbuf = new StringBuffer("");
 	strbuf.append(super.toString());
	strbuf.append("\t ******* PgGeometry ***********\n");	
	strbuf.append("\t "+ AppEnvironment.translate(33036) + " = " + getLabel()+ "\n");
	strbuf.append("\t "+ AppEnvironment.translate(33037) + ":" + "\n");		
	if( geometryListeners != null )
	{
		int l = geometryListeners.size();
		for( int i = 0; i < l ; ++i)
		{
			PgListener l2 =((PgListener)geometryListeners.elementAt(i));
			strbuf.append("\t\t "+ AppEnvironment.translate(33038) + 
		"[" + String.valueOf(i) + "]" + " = "+ l2.getTitle() +"\n");
		}
	}else strbuf.append("\t\t "+ AppEnvironment.translate(33039) + "\n");
		  strbuf.append("\t "+ AppEnvironment.translate(33040) + ": m_dim" + " = "+ dim +"\n");
	return strbuf.toString();
	}
public Object clone()
{
	try {
		// Each mutable member below is replaced by a clone, so the copy shares none of them with
		// this geometry; the copy starts with no listeners.
		PgGeometry copy = (PgGeometry)super.clone();
		if(copy == null)
			return null;
		if(flags != null)
			copy.flags = (BitSet)flags.clone();
		if(boundary != null)
			copy.boundary = (DoubleVector)boundary.clone();
		if(transformMatrix != null)
			copy.transformMatrix = (PdMatrix)transformMatrix.clone();
		if(ctrlPoints != null)
		{
			copy.ctrlPoints = (PdMatrix)ctrlPoints.clone();
			copy.ctrlPointsOut = (PdMatrix)ctrlPointsOut.clone();
		}
		copy.geometryListeners = null;
		copy.labelLayouts = (IntVector[])PVector.cloneArray(labelLayouts);
		copy.labelColors = labelColors.clone();
		copy.labelFontSizes = (DoubleVector)labelFontSizes.clone();
		copy.labelFontStyles = (IntVector)labelFontStyles.clone();
		copy.labelFontNames = labelFontNames.clone();
		return copy;
	} catch(Throwable error) {
		// rethrow lets any Throwable, checked ones such as CloneNotSupportedException included,
		// leave without a throws clause.
		throw rethrow(error);
	}
}
public void setLabelFontName(int index, String name)
{
	if(index < 0 || index >= 7) return;
	labelFontNames[index] = name;
}	
/**
 * Copy the label layouts, colours, font sizes, font styles and font names of all slots.
 */
public void setLabelLayouts(IntVector[] m)
{
	// Copies row by row up to the shorter of the two arrays, so extra rows on either side are left
	// alone, and null does nothing; the colour and name setters below likewise copy only the
	// overlapping prefix.
	if(m == null) return;
	for(int i=0; i<labelLayouts.length && i<m.length; i++)
		labelLayouts[i].copyData(m[i]);
}
public void setLabelColors(Color[] c)
{
	if(c == null) return;
	System.arraycopy(c, 0, labelColors, 0, Math.min(c.length, labelColors.length));
}
public void setLabelFontSizes(DoubleVector v)
{
	if(v == null) return;
	labelFontSizes.copyFrom(v);
}
public void setLabelFontStyles(IntVector v)
{
	if(v == null) return;
	labelFontStyles.copyData(v);
}
public void setLabelFontNames(String[] n)
{
	if(n == null) return;
	System.arraycopy(n, 0, labelFontNames, 0, Math.min(n.length, labelFontNames.length));
}
/**
 * Sets whether the mesh is closed.
 * @see #isClosed 
*/
public void setClosed(boolean b)
{
	closed = b;
}
 /**
  * Tells whether the mesh is closed.
 * @see #setClosed 
*/
public boolean isClosed()
{
	return closed;
}
 /**
  * Returns two new vectors of length 3 whatever dim is, whereas createBoundary sizes them by dim.
  */
 public DoubleVector[] createBoundaries()
 {
   DoubleVector[] b = new DoubleVector[2]; 
   b[0] = new DoubleVector(3);
   b[1] = new DoubleVector(3);
   return b; 
 }
public DoubleVector[] createBoundary()
{
 DoubleVector[] b = new DoubleVector[2]; 
 b[0] = new DoubleVector(dim);
 b[1] = new DoubleVector(dim);
 return b;	
}
public DoubleVector getBoundary()
{
 // Created with dim entries on first read and kept.
 if(boundary == null)
 {
	boundary = new DoubleVector(dim);
 }
 return boundary;	
}
 /**
	* Set the kind or category of this mesh.
	* @see #getKind 
 */
 public void setKind(int kind)
 {
  this.kind = kind;
 }
 public PdMatrix getCtrlPointsOut()
	{
		// Creates both control matrices on first read, as getCtrlPoints does, so the pair stays
		// together.
		if(ctrlPoints == null)
		{
			ctrlPoints = new PdMatrix(dim+1);
			ctrlPointsOut = new PdMatrix(dim+1);
			ctrlPoints.setIdentity();
			ctrlPointsOut.setIdentity();
		}
		return ctrlPointsOut;
	}
	/**
	 * Get the kind of geometry.
	 * @see #setKind
	 */
public int getKind()
{
	return kind;
}

/**
 * Returns a renamed clone if the matrix size matches the dimension, else null.
 */
public PgGeometry copyNamed(PdMatrix mat, boolean createWeights,
  		boolean append)
{
	// Returns null unless mat is square of size dim+1, for example 4x4 when dim is 3.
	if(mat == null || mat.squareSize()!= this.getDim()+1)
	return null;
	PgGeometry copy = (PgGeometry)this.clone();
  // A name without the prefix becomes prefix(0), the separator word, then the old name. A name
  // that already has the prefix gets the number in its first parentheses raised by one and keeps
  // the text after the separator word, so prefix(0) sep X becomes prefix(1) sep X.
  String name = getName();
  String newName = AppEnvironment.translate(13001)+ 
		"(0) " + AppEnvironment.translate(13000) + " " + name;
  if(name != null && name.startsWith(AppEnvironment.translate(13001))) 
  {
		int index = name.indexOf("(");
		if(index != -1)
		{
			String string = name.substring(index+1,name.indexOf(")"));
			index =  Integer.parseInt(string);
			index++;
		}
		String suffix = name.substring(name.indexOf(
		" " + AppEnvironment.translate(13000) + " ")+(" " + AppEnvironment.translate(13000) + " ").length()
	,name.length());
		newName = AppEnvironment.translate(13001) + "(" + index + ")"+ 
		" " + AppEnvironment.translate(13000) + " " +suffix;		
  }
  copy.setName(newName);
  return copy;
}

public void setHidden(boolean b){hidden = b;}
/**
 * Erasure makes the cast to T unchecked, so the throwable is thrown as it is. The method never
 * returns normally; its RuntimeException return type only lets callers write throw rethrow(...).
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
    throw (T) x;  // rely on vacuous cast
}

} /////////////////// end of class ///////////////////
