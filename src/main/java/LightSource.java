/*
 * Models a light as a two-vertex mesh: vertex 0 is the light's position, vertex 1 is the point it
 * aims at, and one coloured edge joins them. The constructor sets the start values, the colour
 * model and six range models, then calls init, which places the vertices and sets the slider
 * limits. setPosition and setDirection keep the fields and the vertices in step, and setDirection
 * recomputes the unit halfway vector from position to direction. updateHalfway works the other
 * way, reading the vertices back through any transform. Colour changes come in through propagate
 * from the colour model and are copied into the mesh colours and the rgbColor floats.
 */
import java.awt.Color;

public final class LightSource extends PolyMesh
{

	// Lighting model names, looked up by getLightingModelIndex.
  public final static String[] lightingModelNames = 
  {
    "Material", "Light"
   };

	// Descriptive identifier for each light type.
  public final static String[] lightTypeNames = 
  {
      AppEnvironment.translate(24170),
      AppEnvironment.translate(24171),
      AppEnvironment.translate(24172),
      AppEnvironment.translate(24173),
      AppEnvironment.translate(24174),
      AppEnvironment.translate(true, 24000, "Head"),
      AppEnvironment.translate(true, 24000, "Sky"),
      AppEnvironment.translate(true, 24000, "CG"),
      AppEnvironment.translate(true, 24000, "CIE-5"),
      AppEnvironment.translate(true, 24000, "Moon"),
      AppEnvironment.translate(true, 24000, "Blend")
   };


	/**
	 * Needs lightType, position, direction and all six sliders set before it runs, as the
	 * constructor does. setPosition comes before setDirection because halfway is direction minus
	 * position. With the defaults (0,-5,5) and (0,0,0) it becomes (0,5,-5)/7.07 ≈ (0, 0.707,
	 * -0.707).
	 */
	public void init()
	{
		super.init();

		// Vertex 0 holds the light position and vertex 1 the aim point; edge 0–1, set below, links
		// them.
		setVertexCount(2);
		vertices[0].setName(lightTypeNames[lightType]);
		vertices[1].setName(AppEnvironment.translate(24227));
		setPosition(0., -5., 5.);
		setDirection(0., 0., 0.);
		setShowVertices(true);
		setLineWidth(6.);

		// The mesh colour and the specular colour both start as the light colour, which the
		// constructor has already set to white.
		setGlobalColor(getColor());
		setEdgeCount(1);
		setEdge(0, new IntVector(0, 1));
		setShowEdges(true);
		setShowEdgeColors(true);
		setEdgeWeight(4.);
		setSpecularColor(getColor());
		
		// Each slider gets its limits and is then reset, so its start value comes from the
		// matching *Value field. For example, shininess starts at 20 within 0 to 90 and size at 5
		// within 0 to 20.
		falloffSlider.setLimits(0., 1., 0.01, 0.1);
		falloffSlider.setStartValue(falloffValue);
		falloffSlider.reset();
		shininessSlider.setLimits(0., 90., 1, 10.);
		shininessSlider.setStartValue(shininessValue);
		shininessSlider.reset();
		intensitySlider.setLimits(0., 90., 1, 5.);
		intensitySlider.setStartValue(intensityValue);
		intensitySlider.reset();
		spreadSlider.setLimits(0., 100., 1, 10.);
		spreadSlider.setStartValue(spreadValue);
		spreadSlider.reset();
		radiusSlider.setLimits(0., 50., 1, 10.);
		radiusSlider.setStartValue(radiusValue);
		radiusSlider.reset();
		sizeSlider.setLimits(0., 20., .1, 1.);
		sizeSlider.setStartValue(sizeValue);
		sizeSlider.reset();
	 }


	/**
	 * Both overloads store the position and copy it onto vertex 0. They leave halfway as it was
	 * until the next setDirection or updateHalfway.
	 */
	public void setPosition(double x, double y, double z)
	{
	  position.set(x, y, z);
	  vertices[0].copyFrom(position);
	 }

	public void setPosition(DoubleVector p)
	{
	  position.copyFrom(p);
	  vertices[0].copyFrom(position);          
	 }

	/**
	 * Returns the live vector; changing it moves neither vertex 0 nor halfway.
	 */
	public DoubleVector getPosition()
	{
	  return position;
	 }


  /**
   * Stores the aim point on vertex 1 and recomputes halfway as the unit vector from the current
   * position towards it.
   */
  public void setDirection(double x, double y, double z)
  {
    direction.set(x, y, z);
    vertices[1].copyFrom(direction);
    halfway.setDifference(direction, position);
    halfway.normalizeTo(1.0);          
   }

  public void setDirection(DoubleVector p)
  {
    direction.copyFrom(p);
    vertices[1].copyFrom(direction);
    halfway.setDifference(direction, position);
    halfway.normalizeTo(1.0);          
   }

  public DoubleVector getDirection()
  {
    return direction;
   }


	/**
	 * When the light is on, the specular colour follows the light colour; when it is off, the
	 * specular colour is black. The null check matters because the constructor calls this before
	 * colorModel exists, so at that point only the flag is stored.
	 */
	public void setSwitchedOn(boolean on)
	{
		switchedOn	= on;
		if (colorModel == null) return;
		if(on) setSpecularColor(getColor());
		else 	 setSpecularColor(Color.black);
	 }

	public boolean isSwitchedOn()
	{
		return switchedOn;
	 }

	public void setPinned(boolean b)
	{
		pinned = b;
	 }

	public boolean isPinned()
	{
		return pinned;
	 }


	public int getLightType()
	{
		return lightType;
	 }


	// Index of a mode label, -1 if unknown; "Lighting" counts as "Light".
	public static int getLightingModelIndex(String label)
	{
		// Matching ignores case: "lighting" becomes "Light" and returns 1, "MATERIAL" returns 0,
		// and any other label returns -1.
		if (label.equalsIgnoreCase("Lighting")) label = "Light";
		for (int i = 0; i < lightingModelNames.length; i++)
		{
			if (label.equalsIgnoreCase(lightingModelNames[i])) return i;
		}
		return -1;
	 }


	/**
	 * The value is held only in the slider model; shininessValue is a start value read by init and
	 * is not updated here.
	 */
	public void setShininess2(double value)
	{
		shininessSlider.setValue(value);
	 }

	public double getShininess()
	{
		return shininessSlider.getValue();
	 }


	public void setFalloff(double value)
	{
		falloffSlider.setValue(value);
	 }

	public double getFalloff()
	{
		return falloffSlider.getValue();
	 }


  public void setIntensity(double value)
  {
    intensitySlider.setValue(value);
   }

  public double getIntensity()
  {
    return intensitySlider.getValue();
   }


	public void setSpread(double value)
	{
		spreadSlider.setValue(value);
	 }

	public double getSpread()
	{
		return spreadSlider.getValue();
	 }


  public void setRadius(double value)
  {
    radiusSlider.setValue(value);
   }

  public double getRadius()
  {
    return radiusSlider.getValue();
   }


  /**
   * Needs colorModel to exist. The 0–255 channels are scaled to floats in 0..1, so 255 gives 1.0f
   * and 128 gives about 0.502f. The specular colour changes only while the light is switched on.
   */
  public void setColor(Color color)
  {
    colorModel.setColor(color);
    rgbColor[0] = (float)colorModel.getRed()/255.0f;
    rgbColor[1] = (float)colorModel.getGreen()/255.0f;
    rgbColor[2] = (float)colorModel.getBlue()/255.0f;
    setGlobalColor(getColor());
    if(isSwitchedOn()) 
    	setSpecularColor(color);
   }
  
  public Color getColor()
  {
    return colorModel.getColor();
   }

  /**
   * Returns the backing array itself, so writes by a caller change this light's stored colour
   * until the next setColor.
   */
  public float[] getRgbColor()
  {
    return rgbColor;
   }

  
	// Update controlling components of light source.
  public boolean propagate(Object source)
  {
  	// Apply the changed color to the mesh.
    if(source == colorModel) 	{
      // Re-applying the colour model's colour sends it into the mesh and rgbColor; the superclass
      // is then called with null instead of the colour model as source.
      setColor(colorModel.getColor());
      return super.propagate(null);
   }
    return super.propagate(source);
   }


	public void updateHalfway()
	{
	  // Works in the opposite direction to setPosition and setDirection: position and direction
	  // are read back from the vertices, through the transform matrix when one is set. Moving the
	  // vertices or the mesh transform therefore reaches the lighting vectors.
	  if(hasTransformMatrix())
	  {
	    position.setMatrixProduct(transformMatrix, vertices[0], true);
	    direction.setMatrixProduct(transformMatrix, vertices[1], true);
  	}
    else
    {
      position.copyFrom(vertices[0]);
      direction.copyFrom(vertices[1]);
    }
    halfway.setDifference(direction, position);
    halfway.normalize();
  }

  
  public double getSize()
  {
    return sizeSlider.getValue();
   }
  
  
  /**
   * After super.clone, each reference field below is replaced by its own copy. Every copied model
   * is given the clone as owner, as the constructor does with this.
   */
  public Object clone()
  {
	  LightSource ls = (LightSource) super.clone();
    if(ls == null)   			return null;

    ls.colorModel 		= (ColorUtil) colorModel.clone();
    ls.colorModel.setOwner(ls);
    ls.position 			= (DoubleVector) position.clone();
    ls.direction 			= (DoubleVector) direction.clone();
    ls.halfway 				= (DoubleVector) halfway.clone();
    ls.falloffSlider 	= (DoubleRangeModel) falloffSlider.clone();
    ls.falloffSlider.setOwner(ls);
    ls.shininessSlider 					= (DoubleRangeModel) shininessSlider.clone();
    ls.shininessSlider.setOwner(ls);
    ls.intensitySlider 					= (DoubleRangeModel) intensitySlider.clone();
    ls.intensitySlider.setOwner(ls);
    ls.spreadSlider 		= (DoubleRangeModel) spreadSlider.clone();
    ls.spreadSlider.setOwner(ls);
    ls.radiusSlider 		= (DoubleRangeModel) radiusSlider.clone();
    ls.radiusSlider.setOwner(ls);
    ls.sizeSlider 			= (DoubleRangeModel) sizeSlider.clone();
    ls.sizeSlider.setOwner(ls);
    ls.rgbColor = rgbColor.clone();
    
    return ls;
   }



	/**
	 * Order matters here. lightType, the start values and colorModel must exist before init;
	 * setColor(Color.white) needs colorModel; and the vectors and sliders are created before init
	 * writes to them. The name is the type label followed by PsObject's instance count.
	 */
	public LightSource(PgListener display, int type)
  {
    super(3);
    setKind(32);
    setFlag(151, true);
    setSwitchedOn(true);
		setHidden(false);
    setName(lightTypeNames[type] + PsObject.getInstanceCount());
    lightType 			= type;
    falloffValue 		= 0.8;
    shininessValue 	= 20.;
    intensityValue 	= 5.;
    spreadValue 		= 10.;
    radiusValue 		= 10.;
    sizeValue 			= 5.;
    colorModel 			= new ColorUtil(AppEnvironment.translate(24290), this);
    setColor(Color.white);
    direction 			= new DoubleVector(3);
    halfway 				= new DoubleVector(3);
    position 				= new DoubleVector(3);
    
    falloffSlider 	= new DoubleRangeModel(AppEnvironment.translate(24291), this);
    shininessSlider = new DoubleRangeModel(AppEnvironment.translate(24292), this);
    intensitySlider = new DoubleRangeModel(AppEnvironment.translate(24293), this);
    spreadSlider 		= new DoubleRangeModel(AppEnvironment.translate(24294), this);
    radiusSlider 		= new DoubleRangeModel(AppEnvironment.translate(24295), this);
    sizeSlider 			= new DoubleRangeModel(AppEnvironment.translate(true, 24000, "Blend"), this);
    init();
   }
  
  
  
  	// Associated light source type.
  	public int lightType;
  	// Light switched on; when off its specular colour is black.
  	public boolean switchedOn;
  	// Light source marked visible in the display file.
  	public boolean pinned;
  	public double sizeValue;
  	/**
  	 * Range models behind the get and set accessors; each is built with this light as owner and
  	 * copied per clone.
  	 */
  	public DoubleRangeModel shininessSlider, falloffSlider, intensitySlider,
								 spreadSlider, radiusSlider, sizeSlider;
  	/**
  	 * Start values that init copies into the sliders; later set calls change only the sliders.
  	 */
  	public double shininessValue, falloffValue, intensityValue;
  	public double spreadValue;  
  	public double radiusValue;
  	/**
  	 * Colour source for getColor; its changes come back through propagate.
  	 */
  	public ColorUtil colorModel;
  	
  	// Light source position.
  	public DoubleVector position, direction, halfway;
  	// Color array for scene spotlight implementation.
  	public float rgbColor[] = new float[3];
  	
  }
