/*
 * Renders a mesh inherited from PolyMesh with AWT drawing calls and a software polygon filler, and
 * forwards node, vertex and range edits to the second geometry M so both stay in step. Thick lines
 * and arrow heads are built from filled quads and ovals, reusing the quadX and quadY scratch
 * arrays. fillShape sets the fill colour and turns off gradient or bevel shading when no
 * per-vertex data is given. It then hands off to fillPolygonRows, which traces every edge into the
 * shared segments, weights, yCoords and boundaryPoints buffers through rasterizeLine.
 * fillPolygonRows then walks those buffers from both ends to fill one scanline per row. A last
 * pass recolours the indexMap2 pixels whose alpha byte is still ALPHA_INVALID.
 * computeOffsetPolygon is a separate helper that writes an outset or inset copy of a path into
 * caller arrays.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

public final class SurfaceRenderer extends PolyMesh
{
   public PgListener host;

   /**
    * Second geometry that receives every node, vertex, edge-state and range change made through
    * this renderer.
    */
   public PgGeometry M;

   public int pointCount;

   /**
    * Subtracted from the diameter of the round end caps in drawThickLine, so a width-4 line gets
    * 3-pixel caps.
    */
   public static int minStrokeWidth = 1;

   /**
    * Scales arrow head size in drawArrowHead and sets the threshold above which the barbs get
    * round ends.
    */
   public int lineWidth2 = 1;

   public boolean visible = false;

   public Color baseColor2;
   public boolean dirty3;

   public int mode = 0;

   public DoubleVector[] axisVectors;

   public IntList[] axisLinks;

   public IntList scratchVertex;

   public int dimCount;

   public int hoverIndex;

   public int selectedEdge;

   public int selectedVertex;

   public int[] pixels;

   public int imageWidth;

   public int imageHeight;

   public boolean gradientMode;

   public DoubleVector[] boundaryPoints;

   /**
    * One entry per traced boundary point: data[0] is x, data[1] the row, data[2] the depth value
    * and data[3] a value read only while dirtyFlag is false.
    */
   public IntList[] segments;

   public float[][] weights;

   public float[][] yCoords;

   /**
    * Element 0 holds the count, and entries 1 up to that count are indices into indexMap2 that the
    * final recolour loop of fillPolygonRows visits.
    */
   public IntList indexBuffer;

   public int width;

   /**
    * Rows at or beyond this value end a fill; clearBuffers sets it to 0.
    */
   public int gridHeight;

   /**
    * ORed into every fill colour, so it supplies the alpha byte written by fillShape and by the
    * recolour pass.
    */
   public int baseColor3;

   public static int alphaMask = 0xff000000;

   public int blendStrength;

   public int alphaByte;

   public boolean depthTest;

   public boolean smoothingAlt;

   public boolean lightingPending;

   public boolean changed;

   public int gapSize;

   public boolean hasSelection;

   public boolean drawEdges2;

   public boolean drawFaces;

   public boolean drawPoints;

   public IntList[] nodes;

   public IntList[] edgeLinks;

   public IntList[] corners;

   public IntList[][] overlayIndices;

   public boolean hideBackground;

   public boolean showExtra;

   public boolean hasMargin;

   public boolean hasPadding;

   public Color[] colorTable;

   public int[] indexMap;

   public int[] edgeRgb;

   public int[] faceRgb;

   public DoubleVector[] pointTiles;

   public DoubleVector[] clipOut;

   public DoubleVector[] cornerVectors;

   public int[][] edgeColorBuffer;

   public int[][] polyRgbAlt;

   public float[][] polyTint;

   public float[][] polyTintAlt;

   public int[] pointFlags;

   public int[] modeTable;

   public DoubleVector[] lightVectors;

   public DoubleVector[] altLightVectors;

   public double[] angles;

   public float[] edgeStart;

   public float[] colorStep2;

   public float[] colorScale;

   public float[] colorStep;

   /**
    * When false, fillPolygonRows passes null colours to rasterizeLine instead of reading the rgb
    * array.
    */
   public boolean gradientEnabled;

   public boolean useTint = false;

   /**
    * When false, per-vertex tint arrays are not read while tracing edges.
    */
   public boolean bevelEnabled;

   public boolean flatShading;

   public boolean alwaysRgbAlt;

   public int fadeRange = 200;

   public boolean clipped;

   /**
    * Pixel values indexed by the entries of indexBuffer; clearBuffers drops the reference.
    */
   public int[] indexMap2;

   public boolean alphaBlend;

   public boolean mirror;

   public boolean clipEnabled;

   public boolean backfaceCull;

   public boolean buffered;

   public boolean alwaysOn;

   public double zoom;

   public double offsetX;

   public ConfigUtils colorModel;

   /**
    * Its height is a second bound used to clamp the bottom row of each scanline.
    */
   public Dimension canvasSize;

   public float alpha;

   public float phase;

   public DoubleVector tempA;

   public DoubleVector ambientLight;

   public DoubleVector tempC;

   public DoubleVector tempD;

   public DoubleVector projection;

   public DoubleVector diffuseLight;

   public DoubleVector normalMatrix;

   public DoubleVector tempH;

   public IntList scratchPoint;

   public int[][] pixelAlpha;

   public int[][] pixelColor;

   public int[][] depthBuffer;

   public boolean blendFull = false;

   public boolean forceOutline = false;

   public boolean[] selectedFlags;

   public boolean dirty2 = false;

   public IntList hitTestBuffer = new IntList();

   public int extraCount = 0;

   public IntList edgeIndexLinks = new IntList();

   public IntList edgeIndexLinks2 = new IntList();

   public boolean useDepthClip = false;

   public DoubleVector sumVector = new DoubleVector(3);

   public DoubleVector tempVector = new DoubleVector(3);

   public Range viewProjection;

   public boolean hasLights;

   public int[] perspectiveParams = null;

   public int minDepth = Integer.MAX_VALUE;

   public int maxValue = Integer.MIN_VALUE;

   public float[] startChannels = new float[3];

   public float[] endChannels = new float[3];

   public int outlineColor2 = java.awt.Color.black.getRGB();

   public static final int WHITE_ARGB = java.awt.Color.white.getRGB();

   public transient Image buffer;

   public transient java.awt.Graphics graphics;

   public int baseCellWidth = 50;

   public int baseCellHeight = 20;

   public int bufferWidth = baseCellWidth;

   public int bufferHeight = baseCellHeight;

   public transient PixelGrabber grabber;

   public transient int[] bufferPixels;

   public int[] rowColors;

   public int[] rowIndex;

   public int[] colIndex;

   public int[][] cellIndex;

   public float[][] cellWeights;

   public DoubleVector[] cellBuffers;

   public int[][] cellTriples;

   public int[] cellCounts;

   public DoubleVector[] cellTiles;

   public double[] cellValues;

   public boolean drawingFlag = false;

   /**
    * When set, data[3] of the segments is ignored and both end values passed to drawScanline stay
    * 0.
    */
   public boolean dirtyFlag = false;

   public boolean dirtyAll = false;

   public boolean labelPass = false;

   public boolean drawEdges = false;

   public DoubleVector[] selectionTiles;

   /**
    * When set, per-vertex normals and boundaryPoints data are passed through the fill; otherwise
    * null is passed.
    */
   public boolean bufferLimited = false;

   public boolean antialias = true;

   public int depthLimit = 0;

   public boolean dirty = false;

   public boolean skipNode = true;

   public boolean hasPendingUpdate = false;

   public LightSource[] lightSources;

   public Shader activeShader = null;

   public float[] ambientRgb = new float[3];

   public int[] tmpRgb = new int[3];

   public int[] baseRgb = new int[3];

   public float[] diffuseRgb = new float[3];

   public float[] rgbOffset = new float[3];

   public DoubleVector lightDir = new DoubleVector(3);

   public DoubleVector normalVec = new DoubleVector(3);

   /**
    * Colour of the current fill, rebuilt by fillShape from baseColor3 and the requested RGB.
    */
   public int baseColor = 0xff000000;

   public int edgeColor2 = 0xff000000;

   // alpha byte marking pixels still waiting for the fill colour
   public static int ALPHA_INVALID = 0xfe000000;

   /**
    * Edge direction codes picked by fillPolygonRows from the signs and steepness of each edge and
    * passed to rasterizeLine.
    */
   public static int CAP_NONE = 1;

   public static int CAP_BUTT = 2;

   public static int CAP_FLAT = 3;

   public static int JOIN_INNER = 4;

   public static int JOIN_OUTER = 5;

   public static int JOIN_MITER = 6;

   public static int JOIN_BEVEL = 7;

   public static int CAP_ROUND = 8;

   public int edgeBackup[][];

   public int[] channelBuf;

   public int depthBias = 5 * Shader.scale;

   public int depthStep = -30 * Shader.scale;

   public int depthBias2 = -60 * Shader.scale;

   public int[] tempInts;

   public int[] neighborIndex;

   /**
    * Scratch corners reused by every drawThickLine call, so each call overwrites the previous
    * quad.
    */
   public int[] quadX = new int[4];

   public int[] quadY = new int[4];

   public int[] quadZ = new int[4];

   public int[] byteBuf = new int[4];

   public DoubleVector lightPos = null;

   public DoubleVector lightVecA = new DoubleVector(3);

   public DoubleVector lastPixel = null;

   public DoubleVector lightVecB = null;

   public DoubleVector lightVecC = new DoubleVector(3);

   public int lastX = 0;

   public int lastY = 0;

   public int lastRadius = 1;

   public int shadowShift = 0;

   public short[][] kernelTable = null;

   public int kernelSize = 256;

   /**
    * After this call, a fill stops at its first traced row, because no row is below a gridHeight
    * of 0.
    */
   public void clearBuffers()
   {
      this.width = 0;
      this.gridHeight = 0;

      this.indexMap2 = null;
   }

   public void drawThickLine(java.awt.Graphics graphics, int width, int x1, int y1, int x2, int y2, boolean round)
   {
      float dx = (x2 - x1);
      // y is subtracted the other way round because screen y grows downward.
      float dy = (y1 - y2);
      float len = (float) Math.sqrt(dx * dx + dy * dy);

      // A zero-length line would divide by zero; with len 1 the offsets become 0 and only the caps
      // show.
      if (len < 0.0000000001)
         len = 1;

      // (nx, ny) is half the width along the line normal; for (0,0)-(10,0) at width 4, dx=10,
      // dy=0, nx=0 and ny=-2, giving a rectangle from y=-2 to y=2.
      float nx = width / 2.0F * dy / len;
      float ny = width / 2.0F * -dx / len;

      this.quadX[0] = (int) (x1 + nx);
      this.quadX[1] = (int) (x2 + nx);
      this.quadX[2] = (int) (x2 - nx);
      this.quadX[3] = (int) (x1 - nx);
      this.quadY[0] = (int) (y1 - ny);
      this.quadY[1] = (int) (y2 - ny);
      this.quadY[2] = (int) (y2 + ny);
      this.quadY[3] = (int) (y1 + ny);

      graphics.fillPolygon(this.quadX, this.quadY, 4);

      if (round)
      {
         // Each cap's corner sits half the width up and left of the endpoint, so the oval covers
         // the end of the quad.
         int size = (int) (width / 2.0F);

         graphics.fillOval(x1 - size, y1 - size, width - minStrokeWidth, width - minStrokeWidth);
         graphics.fillOval(x2 - size, y2 - size, width - minStrokeWidth, width - minStrokeWidth);
      }
   }

   private boolean fillShape(int[] xs, int[] ys, int[] depths, int n, int[][] rgb, int clr, float[][] tint, DoubleVector[] norms)
   {
      // baseColor3 is ORed whole, but clr only adds its RGB: 0xff000000 with clr 0x12345678 gives
      // 0xff345678.
      this.baseColor = this.baseColor3 | clr & 0x00ffffff;

      // Flags are switched off only for this fill and restored afterwards, so the caller's
      // settings survive; the method always returns true.
      boolean savedGradient = this.gradientEnabled;
      if (rgb == null)
         this.gradientEnabled = false;

      boolean savedBevel = this.bevelEnabled;
      if (tint == null)
         this.bevelEnabled = false;

      this.fillPolygonRows(xs, ys, depths, n, rgb, tint, norms);

      this.bevelEnabled = savedBevel;
      this.gradientEnabled = savedGradient;

      return true;
   }

   private void drawArrowHead(java.awt.Graphics graphics, int lineWidth, int x1, int y1, int z1, int x2, int y2, int z2, boolean scale, Color color)
   {
      double ax = x2 - x1;
      double ay = y2 - y1;
      double az = z2 - z1;

      // Only the x/y squared length counts; a shaft shorter than one pixel on screen gets no head.
      double adx = ax * ax + ay * ay;

      if (adx < 1)
         return;

      // Thick lines with a thick lineWidth2 reduce the lineWidth2 share of the head to 80 percent.
      double headSize = lineWidth + 4.0 * this.lineWidth2;

      if (lineWidth > 3 && this.lineWidth2 > 1)
         headSize = lineWidth + 4.0 * this.lineWidth2 * 0.8;

      double lw = this.lineWidth2;
      double lw2 = lw * lw;

      double length;

      // Scaled heads grow with shaft length through atan, so short arrows get small heads;
      // unscaled heads use atan(8), about 1.446.
      if (scale)
      {
         length = 2.0 * headSize / Math.PI / Math.sqrt(adx) * Math.atan(adx / 50.0 / lw2);
      } else
      {
         length = 2.0 * headSize / Math.PI / Math.sqrt(adx) * Math.atan(8.0);
      }

      // (dx, dy, dz) is the shaft scaled to roughly head length and truncated; for (0,0) to
      // (100,0), lineWidth 1 and lineWidth2 1, headSize is 5 and dx becomes 4, dy 0.
      double dx = (int) (length * ax);
      double dy = (int) (length * ay);
      double dz = (int) (length * az);

      // Each barb is the backward vector rotated by 45 degrees each way and lengthened by the
      // square root of 2; the example gives barbs to (96,-4) and (96,4).
      int tx2 = x2 + (int) (-dx + dy);
      int ty2 = y2 + (int) (-dx - dy);
      int tz2 = z2 - (int) dz;

      // Both barbs share depth tz2 and get round ends once lineWidth exceeds three times
      // lineWidth2.
      drawSegment(graphics, lineWidth, x2, y2, z2, tx2, ty2, tz2, color, lineWidth > 3 * this.lineWidth2 ? true : false);
      drawSegment(graphics, lineWidth, x2, y2, z2, (x2 + (int) (-dx - dy)), (y2 + (int) (dx - dy)), tz2, color, lineWidth > 3 * this.lineWidth2 ? true : false);
   }

   public void selectNodesInRect(Rectangle gisLocations)
   {
      int count = getEdgeCount();

      if (count == 0)
         return;

      // Entries of edgeArray hold node indices, and each node's data[0] and data[1] are tested as
      // x and y.
      for (int i = 0; i < count; i++)
      {
         int cnt = this.edgeArray[i].size();

         for (int j = 0; j < cnt; j++)
         {
            int nodeIndex = this.edgeArray[i].data[j];

            // The first node inside the rectangle marks the edge in both meshes with state 1 and
            // ends the scan of that edge; edges with no node inside keep their state.
            if (gisLocations.contains(this.nodes[nodeIndex].data[0], this.nodes[nodeIndex].data[1]))
            {
               this.edgeArray[i].setState(1);
               this.M.setEdgeState(i, 1);

               break;
            }
         }
      }
   }

   public void setOutlineOffset(double offset)
   {
      // Values up to 1 are kept and larger ones map to 2v-1, so 1.5 becomes 2.0 and the mapping is
      // continuous at 1; setPointRadius, setEdgeWidth and setScaleX do the same.
      this.outlineOffset = offset;

      if (this.outlineOffset > 1.0)
         this.outlineOffset = 2.0 * offset - 1.0;
   }

   public void setEdgeWeight(double offset)
   {
      // Unlike the neighbouring setters, no remapping is applied above 1.
      this.edgeWeight = offset;
   }

   public void setNodes(IntList[] nodes)
   {
      super.setNodes(nodes);

      // Rebuilds node-derived state only after the superclass has stored the new array.
      refreshNodes();
   }

   public void onRangeAdded(Range range, Range rtpg)
   {
      super.onRangeAdded(range, rtpg);

      if (M != null)
         M.onRangeAdded(range, rtpg);
   }

   public void onRangeRemoved(Range range)
   {
      super.onRangeRemoved(range);

      if (M != null)
         M.onRangeRemoved(range);
   }

   public int indexOfNode(DoubleVector loc)
   {
      // Adds the location to this mesh and to M; the value returned is M's index, and the local
      // index is discarded.
      addVertex(loc);

      return M.addVertex(loc);
   }

   public void setNodeState2(int index, int state)
   {
      // The index must be valid in both this mesh and M.
      vertices[index].setState(state);

      M.setNodeState2(index, state);
   }

   public void setPointRadius(double offset)
   {
      this.pointRadius = offset;

      if (this.pointRadius > 1.0)
         this.pointRadius = 2.0 * offset - 1.0;
   }

   public void setEdgeWidth(double offset)
   {
      this.edgeWidth = offset;

      if (this.edgeWidth > 1.0)
         this.edgeWidth = 2.0 * offset - 1.0;
   }

   public void setScaleX(double offset)
   {
      this.scaleX = offset;

      if (this.scaleX > 1.0)
         this.scaleX = 2.0 * offset - 1.0;
   }

   public void setPalette(Color[] color)
   {
      // Null or fewer than seven colours leaves the current palette untouched.
      if ((color == null) || (color.length < 7))
         return;

      // The array is cloned, so later changes to the caller's array do not reach the palette.
      this.colors = ((Color[]) color.clone());
   }

   /*
    * Offsets every point of the path by tScale along the bisector of its
    * adjacent edges; returns false when edges are too short or nearly
    * parallel.
    */
   public boolean computeOffsetPolygon(int[] exteriorX, int[] exteriorY, int[] xPaths, int[] yPaths, int numPaths, double tScale, boolean mode1, boolean type3)
   {
      double[] pathAngleRads = null;
      double tempAngleRad = 0;
      double[] paceAngleRads = null;
      int loopEnd = 0;

      // A closed path (mode1) has an edge back from the last point to the first; an open one has
      // one edge fewer.
      loopEnd = (mode1) ? numPaths : numPaths - 1;
      pathAngleRads = new double[loopEnd];

      paceAngleRads = new double[numPaths];

      for (int i = 0; i < loopEnd; i++)
      {
         double dx = xPaths[(i + 1) % numPaths] - xPaths[i];
         // dy is flipped so angles are measured with y pointing up.
         double dy = yPaths[i] - yPaths[(i + 1) % numPaths];

         // An edge whose |dx|+|dy| is below the offset distance rejects the whole path.
         if (Math.abs(dx) + Math.abs(dy) < Math.abs(tScale))
            return false;

         // Vertical edges get plus or minus pi/2 directly instead of dividing by zero.
         if (xPaths[(i + 1) % numPaths] == xPaths[i])
         {
            if (dy > 0)
               tempAngleRad = Math.PI / 2;
            else
               tempAngleRad = -Math.PI / 2;
         } else
         {
            // atan only covers (-pi/2, pi/2); leftward edges are turned by pi, so dx=-10, dy=10
            // gives -pi/4 and then 3pi/4.
            tempAngleRad = Math.atan(dy / dx);

            if (xPaths[(i + 1) % numPaths] < xPaths[i])
            {
               if (dy > 0)
                  tempAngleRad += Math.PI;
               else
                  tempAngleRad -= Math.PI;
            }
         }

         // Directions are kept in [0, 2pi).
         if (tempAngleRad >= 0)
            pathAngleRads[i] = tempAngleRad;
         else
            pathAngleRads[i] = ((2 * Math.PI) + tempAngleRad);
      }

      double[] angleRads = pathAngleRads;
      double epsilon = 0.2;

      if (mode1 && numPaths > 2)
      {
         for (int i = 0; i < numPaths; i++)
         {
            // The offset direction is the average of the incoming and outgoing edge angles, turned
            // back by pi/2.
            paceAngleRads[i] = (angleRads[(i - 1 + numPaths) % numPaths] + angleRads[i] - Math.PI) / 2;

            // Corners where the path nearly continues straight or doubles back, within 0.2 rad of
            // a multiple of pi, have no usable bisector and fail.
            double angleDiff = Math.abs(angleRads[(i - 1 + numPaths) % numPaths] - angleRads[i]);

            if (angleDiff < epsilon)
               return false;

            if (Math.abs(angleDiff - Math.PI) < epsilon)
               return false;

            if (Math.abs(angleDiff - (2 * Math.PI)) < epsilon)
               return false;

            if (Math.abs(angleDiff - (3 * Math.PI)) < epsilon)
               return false;

            // A wrap-around difference of pi or more puts the plain average on the wrong side, so
            // it is turned by pi.
            if (Math.abs(angleDiff) >= Math.PI)
               paceAngleRads[i] += Math.PI;
         }
      } else
      {
         // Only interior points of an open path have two edges.
         for (int i = 1; i < numPaths - 1; i++)
         {
            paceAngleRads[i] = (angleRads[i - 1] + angleRads[i] - Math.PI) / 2;

            double angleDiff = Math.abs(angleRads[i - 1] - angleRads[i]);

            if (angleDiff < epsilon)
               return false;

            if (Math.abs(angleDiff - Math.PI) < epsilon)
               return false;

            if (Math.abs(angleDiff - (2 * Math.PI)) < epsilon)
               return false;

            if (Math.abs(angleDiff - (3 * Math.PI)) < epsilon)
               return false;

            if (angleDiff >= Math.PI)
               paceAngleRads[i] += Math.PI;
         }

         paceAngleRads[0] = angleRads[0] - (Math.PI / 2);
         paceAngleRads[numPaths - 1] = angleRads[numPaths - 1] - (Math.PI / 2);
      }

      for (int i = 0; i < numPaths; i++)
      {
         double sin = Math.sin(paceAngleRads[i]);
         double cos = Math.cos(paceAngleRads[i]);
         double distance = tScale;
         // Dividing by the sine of the half turn keeps each offset edge tScale away from the
         // original; a right angle gives sin(pi/4), about 0.707, so the point moves about 1.414
         // times tScale.
         double denom1 = ((angleRads[(i - 1 + numPaths) % numPaths] - angleRads[i]) / 2);
         double denom = Math.sin(Math.min(Math.PI / 2 - denom1, Math.PI / 2 + denom1));

         // At very sharp corners the factor is skipped so the point does not shoot far out.
         if (Math.abs(denom) > 0.2)
            distance /= Math.abs(denom);

         // type3 offsets to the opposite side; subtracting the sine term for y returns to screen
         // coordinates.
         if (type3)
         {
            exteriorX[i] = (int) (xPaths[i] - distance * cos);
            exteriorY[i] = (int) (yPaths[i] + distance * sin);
         } else
         {
            exteriorX[i] = (int) (xPaths[i] + distance * cos);
            exteriorY[i] = (int) (yPaths[i] - distance * sin);
         }
      }

      return true;
   }

   private void fillPolygonRows(int[] xs, int[] ys, int[] hFracs, int n, int[][] rgb, float[][] tint, DoubleVector[] norms)
   {
      int seg = 0;
      int top = ys[0];
      int previousSeg = 0;
      int nextEndy = 0, previousEndy = 0, j = 0;

      // find the index of the top-most point
      for (j = 1; j < n; j++)
      {
         // On a tie for the top row, a later point wins when the point after it lies lower.
         if (ys[j] < top || (ys[j] == top && ys[(j + 1) % n] > ys[j]))
         {
            top = ys[j];
            seg = j;
         }
      }

      int startx = xs[seg];
      int starty = ys[seg];
      int nextx = xs[(seg + 1) % n];
      nextEndy = ys[(seg + 1) % n];
      previousSeg = (seg - 1 + n) % n;
      int previousx = xs[previousSeg];
      previousEndy = ys[previousSeg];

      int[] rr = null, lr = null;
      float[] a = null, c = null;

      // orientation of the polygon at its top point
      boolean clockwise = (nextx * (previousEndy - starty) + previousx * (starty - nextEndy) - (previousEndy - nextEndy) * startx < 0);

      int cc = 0;

      // Resetting element 0 keeps the final loop from revisiting entries left by an earlier fill.
      this.indexBuffer.setAt(0, 0);

      // trace every edge of the polygon into the segments buffer
      for (j = 0; j < n; j++)
      {

         // Edges are walked starting at the top point, so segment 0 lies on the top row.
         int a2 = (seg + j) % n;
         int b = (a2 + 1) % n;

         boolean topH, bottomH;

         // The left and right tests are mirrored for counter-clockwise polygons, so both windings
         // flag the same side of the shape.
         if (clockwise)
         {
            topH = (xs[b] < xs[a2]);
            bottomH = (xs[b] > xs[a2]);
         } else
         {
            topH = (xs[b] > xs[a2]);
            bottomH = (xs[b] < xs[a2]);
         }

         int sx = xs[b] - xs[a2];
         int sy = ys[b] - ys[a2];
         int type;

         // Steep edges (|sx| < |sy|) get one of four codes and flatter edges one of the other
         // four, chosen by the signs of sx and sy; for example, clockwise with sx=-2 and sy=-5
         // gives JOIN_BEVEL.
         if (Math.abs(sx) < Math.abs(sy))
         {
            if ((clockwise && sx < 0) || (!clockwise && sx > 0))
               if ((clockwise && sy < 0) || (!clockwise && sy > 0))
                  type = SurfaceRenderer.JOIN_BEVEL;
               else
                  type = CAP_BUTT;
            else if ((clockwise && sy > 0) || (!clockwise && sy < 0))
               type = CAP_FLAT;
            else
               type = JOIN_MITER;
         } else if ((clockwise && sx < 0) || (!clockwise && sx > 0))
         {
            if ((clockwise && sy < 0) || (!clockwise && sy > 0))
               type = CAP_ROUND;
            else
               type = CAP_NONE;
         } else if ((clockwise && sy > 0) || (!clockwise && sy < 0))
            type = JOIN_INNER;
         else
            type = JOIN_OUTER;

         // Per-vertex colours are read only in gradient mode; fillShape clears the flag when rgb
         // is null.
         if (this.gradientEnabled)
         {
            rr = rgb[a2];
            lr = rgb[b];
         }

         if (this.bevelEnabled)
         {
            a = tint[a2];
            c = tint[b];
         }

         DoubleVector vert1 = null, vert2 = null;

         if (this.bufferLimited)
         {
            vert1 = norms[a2];
            vert2 = norms[b];
         }

         // rasterizeLine returns the new segment count; -1 ends the fill before any scanline or
         // recolour.
         cc = rasterizeLine(xs[a2], ys[a2], hFracs[a2], xs[b], ys[b], hFracs[b], rr, lr,
               this.weights, a, c, this.yCoords, vert1, vert2, this.boundaryPoints, this.segments, cc, this.dirtyFlag, topH, bottomH, clockwise, type);

         if (cc == -1)
            return;
      }

      // No traced points means nothing to fill.
      if (cc == 0)
         return;

      int topSeg = 0, botSeg = 0;
      int count2 = 0;

      // Each pass takes one segment from each side, so cc=7 gives (7+2)/2 = 4 passes after
      // truncation.
      count2 = (int) ((float) (cc + 2) / 2.0);

      int currentLine = -1;

      // drop a trailing segment that lies on the top row between its neighbours
      if (this.segments[cc - 1].data[1] == this.segments[0].data[1] && this.segments[cc - 1].data[1] == this.segments[cc - 2].data[1])
      {
         int odx1 = Math.abs(this.segments[cc - 1].data[0] - this.segments[0].data[0]);
         int odx2 = Math.abs(this.segments[cc - 2].data[0] - this.segments[0].data[0]);

         if (odx1 <= odx2)
            cc--;
      }

      // When the wrapped last segment shares the top row, the bottom walk starts there instead of
      // at 0.
      if (this.segments[cc - 1].data[1] == this.segments[0].data[1])
         botSeg = cc - 1;

      // When the first two segments share the top row, the top walk starts at the second one,
      // unless the last segment is also on that row and lies nearer segment 1 than segment 0.
      if (this.segments[0].data[1] == this.segments[1].data[1])
      {

         if (this.segments[cc - 1].data[1] == this.segments[0].data[1])
         {
            int tdx1 = Math.abs(this.segments[cc - 1].data[0] - this.segments[0].data[0]);
            int tdx2 = Math.abs(this.segments[cc - 1].data[0] - this.segments[1].data[0]);

            if (tdx1 <= tdx2)
               topSeg = 1;
         } else
         {
            topSeg = 1;
         }
      }

      // walk forwards through the segments on one side and backwards on the
      // other, filling one scanline per row
      for (j = 0; j < count2; j++)
      {
         int topX;
         int botX;
         int botY;
         int ciz = 0, _ciz = 0;
         int startH = 0;
         int termH = 0;

         topX = this.segments[topSeg].data[0];
         if (!this.dirtyFlag)
            termH = this.segments[topSeg].data[3];

         // Segments on a row already filled or above the grid are skipped so each row is drawn
         // once; the skip still uses one pass.
         if (this.segments[topSeg].data[1] <= currentLine || this.segments[topSeg].data[1] < 0)
         {
            topSeg++;
            continue;
         }

         currentLine = this.segments[topSeg].data[1];

         // The first row outside the grid ends the fill.
         if (currentLine < 0 || currentLine >= this.gridHeight)
            break;

         ciz = this.segments[topSeg].data[2];

         // Steps the bottom walk back until it reaches the current row, never going below segment
         // 0.
         if (this.segments[botSeg].data[1] < currentLine && botSeg > 0)
         {
            while (this.segments[botSeg].data[1] < currentLine && botSeg > 0)
               botSeg--;
         }

         if (botSeg < 0)
            break;

         botX = this.segments[botSeg].data[0];
         if (!dirtyFlag)
            startH = this.segments[botSeg].data[3];

         botY = this.segments[botSeg].data[1];

         // An out-of-range bottom row falls back to the current row, keeping the scanline
         // horizontal.
         if (botY < 0 || botY >= this.gridHeight)
            botY = currentLine;
         if (botY < 0 || botY >= this.canvasSize.height)
            botY = currentLine;

         _ciz = this.segments[botSeg].data[2];

         if (this.bufferLimited)
            this.drawScanline(topX, currentLine, ciz, botX, botY, _ciz, this.weights[topSeg], this.weights[botSeg], this.yCoords[topSeg], this.yCoords[botSeg], this.boundaryPoints[topSeg].data,
                  this.boundaryPoints[botSeg].data, termH, startH);
         else
            this.drawScanline(topX, currentLine, ciz, botX, botY, _ciz, this.weights[topSeg], this.weights[botSeg], this.yCoords[topSeg], this.yCoords[botSeg], null, null, termH, startH);

         topSeg++;
         // The bottom walk wraps from segment 0 to the last one.
         if (botSeg == 0)
            botSeg = cc - 1;
         else
            botSeg--;

      }

      // element 0 of the index buffer holds the number of touched pixels
      int indexBufferSize = this.indexBuffer.getAt(0);

      for (j = 1; j < indexBufferSize; j++)
      {
         // Only pixels whose top byte equals ALPHA_INVALID are recoloured: 0xfe123456 becomes
         // baseColor3 ORed with 0x123456.
         int i = this.indexBuffer.data[j];

         if ((this.indexMap2[i] & ~0x00ffffff) == SurfaceRenderer.ALPHA_INVALID)
            this.indexMap2[i] = this.baseColor3 | this.indexMap2[i] & 0x00ffffff;
      }
   }

   public boolean isFlagSet()
   {
      // Reports the visible field.
      return this.visible;
   }
}
