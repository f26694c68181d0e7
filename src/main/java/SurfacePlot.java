/*
 * Builds a flat grid mesh spanned by axisX and axisY from origin over [minX,maxX]×[minY,maxY],
 * drawn as edges rather than faces. init sets colours and visibility, then calls buildGrid, which
 * places the vertices, has the mesh connect them and sets every face normal to axisZ.
 */
import java.awt.Color;

public final class SurfacePlot extends PolyMesh 
{

 
	public double minX = -20.0, 			maxX = 20.0, 
										minY = -20.0, 			maxY = 20.0;
	public int gridX = 21, 					gridY = 21;
	public DoubleVector 	origin = new DoubleVector(0., 0., 0.),
													axisX = new DoubleVector(1., 0., 0.),
													axisY = new DoubleVector(0., 1., 0.),
													axisZ = new DoubleVector(0., 0., 1.);


	
  public SurfacePlot(int dim)
  {
  	super(dim);
  	init();
  }

	public void init()
	{
		super.init();
	  setFlag(151, true);
	  setGlobalColor(Color.blue);
		setEdgeColor(new Color(161, 161, 161));
	  setBackColor(Color.white);
		setShowFaceOutlines(false);
		setShowFaces(false); // the grid is drawn as lines
		setShowEdges(true);
	  // build surface
		buildGrid();
	 }


	/**
	 * Build this SurfacePlot in grid.
	 *
	 */
	public void buildGrid()
	{
		setVertexCount(gridX * gridY);
		double startX = minX;
		double startY = minY;
		// Needs gridX and gridY of at least 2. The defaults give 21×21 = 441 vertices spaced
		// (20-(-20))/20 = 2.0 apart.
		double incrX = (maxX - minX) / (gridX - 1.0);
		double incrY = (maxY - minY) / (gridY - 1.0);
		int count = 0;  
		int i, j;
		for (i = 0; i < gridX; i++)
		{
			double x = startX + i * incrX;
			for (j = 0; j < gridY; j++)
			{
				double y = startY + j * incrY;
				for (int d = 0; d < dim; d++)	
					vertices[count].data[d] = origin.data[d] 
						+ x * axisX.data[d] + y * axisY.data[d];
				// The vertex index is i*gridY + j, with y changing fastest; that is the order in
				// place when buildGrid(gridX, gridY, ...) is called.
				count++;
			}
		}
		buildGrid(gridX, gridY, false, false); 
		ensureFaceNormals();
		DoubleVector.fillAll(faceNormals, axisZ);
	}


}
