/*
 * Renders a mesh into a pixel grid and an AWT Graphics: discs for points, thick segments for
 * edges, and arrow glyphs for vector fields, with per-light shading and texture smoothing.
 * prepareFrame runs once per frame. It decides whether the view transform applies, projects the
 * two axis corners, refreshes boundary and node state, and, when lightingPending is set, projects
 * the vector-field tips through drawBlended. paintPoint then maps one flat index onto a vertex,
 * face or segment draw. Scratch vectors such as tempA, tempC, tempD and tempH are shared fields,
 * so every call overwrites them. init must run before drawBlended, and resizeBuffers(true) must
 * run before blendPixel.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

public final class SurfaceRenderer extends PolyMesh {
   public PgListener host;
   public MeshController controller;
   /**
    * Row count used when resizeBuffers sizes selectionTiles.
    */
   public int pointCount;
   /**
    * Global multiplier applied by computeWeight to every segment width and by drawFaceColors to
    * every arrow width.
    */
   public int lineWidth2 = 1;
   public boolean dirty3;
   /**
    * Two corners of the axis box, all coordinates -1 and +1, set by init and projected into
    * axisLinks by prepareFrame.
    */
   public DoubleVector[] axisVectors;
   public IntVector[] axisLinks;
   public IntVector scratchVertex;
   public int dimCount;
   public int selectedEdge;
   public int selectedVertex;
   public int[] pixels;
   public int imageWidth;
   public int imageHeight;
   public DoubleVector[] boundaryPoints;
   public float[][] cellWeights;
   public IntVector auxIndices;
   /**
    * Grid width in pixels; drawDisc draws nothing while it is zero and uses it to cull discs that
    * lie off the grid.
    */
   public int width;
   public int gridHeight;
   public int baseColor3;
   public static int defaultBaseColor = -16777216;
   public int blendStrength;
   public boolean depthTest;
   public boolean lightingPending;
   public boolean changed;
   public int gapSize;
   public boolean hasSelection;
   public boolean drawEdges2;
   public boolean drawFaces;
   public boolean drawPoints;
   public IntVector[] nodes;
   public IntVector[] edgeLinks;
   public IntVector[] corners;
   public IntVector[][] vectorTips;
   public boolean hideBackground;
   public boolean showExtra;
   public boolean hasMargin;
   public boolean hasPadding;
   public Color[] colorTable;
   public int[] colIndex;
   public int[] sortKeys;
   public int[] sortIndices;
   public DoubleVector[] clipBounds;
   public int[] pointFlags;
   public DoubleVector[] nodeOffsets;
   public boolean clipToCanvas;
   public boolean pickable;
   public boolean filledPoints;
   public int[] indexMap2;
   public boolean smoothShading;
   public boolean flatShading;
   public boolean showWireframe;
   public boolean backfaceCull;
   public boolean antialiased;
   public boolean transparent;
   public double depthMin;
   public double depthMax;
   public Appearance appearance;
   public Dimension canvasSize;
   public float alpha;
   public float phase;
   public DoubleVector axisTemp;
   public DoubleVector tempA;
   public DoubleVector tempC;
   public DoubleVector tempD;
   public DoubleVector tempB;
   public DoubleVector diffuseLight;
   public DoubleVector normalMatrix;
   public DoubleVector tempH;
   public IntVector scratchPoint;
   public int[][] scanRows;
   /**
    * When true, computeWeight scales segment widths by factors; when false, it adds fixed amounts
    * with minimums.
    */
   public boolean relativeWidths = false;
   public IntVector hitTestBuffer = new IntVector();
   public int extraCount = 0;
   /**
    * Per segment, the index of its edge in edgeArray; filled by countSegments.
    */
   public IntVector edgeIndexLinks = new IntVector();
   /**
    * Per segment, the running index of the first segment of its edge; filled by countSegments.
    */
   public IntVector edgeIndexLinks2 = new IntVector();
   public DoubleVector sumVector = new DoubleVector(3);
   public PdMatrix viewProjection;
   public boolean hasLights;
   public int outlineColor2 = Color.black.getRGB();
   public transient Graphics cachedGraphics;
   public int[] rowBuffer;
   public float[][] cellValues;
   public DoubleVector[] cellBuffers;
   public boolean drawingFlag = false;
   public boolean dirtyFlag = false;
   public boolean dirtyAll = false;
   public DoubleVector[] selectionTiles;
   public boolean bufferLimited = false;
   public boolean hasPendingUpdate = false;
   public float[] ambientRgb = new float[3];      // specular colour (per RGB)
   public float[] diffuseRgb = new float[3];      // diffuse accumulator (per RGB)
   public float[] rgbOffset = new float[3];       // specular accumulator (per RGB)
   public DoubleVector lightDir = new DoubleVector(3);
   public DoubleVector normalVec = new DoubleVector(3);
   public static int CAP_ROUND = 8;
   public int[] tempInts;
   public int[] neighborIndex;
   public int[] byteBuf = new int[4];

   // Current disc geometry
   public int lastX = 0;
   public int lastY = 0;
   public int lastRadius = 1;
   /**
    * Built lazily from kernelSize on the first disc with a rounded radius of 3 or more, then
    * reused.
    */
   public short[][] kernelTable = null;
   public int kernelSize = 256;


   /**
    * Only vectors with at least seven entries go back to Pool; null or shorter vectors are
    * ignored.
    */
   public void recycleBuffer(DoubleVector arr) {
      if (arr != null && arr.size() >= 7) {
         Pool.release(arr);
      }
   }

   /**
    * The base width is edgeWeight, multiplied by the per-edge centroid value when edgeVisible is
    * set. The first matching case wins: a segment end beats both overlap flags, which beat a
    * single flag. With edgeWeight 2 and lineWidth2 1 and one overlap flag, relative mode gives 2 ×
    * 1.2 = 2.4, while absolute mode gives 2 + 2 = 4. In absolute mode a thin weight of 0.5 at a
    * segment end jumps to 3 instead of 4.5.
    */
   private double computeWeight(int i, boolean segStart, boolean segEnd, boolean overlapCheck1, boolean overlapCheck2) {
      double weight = edgeWeight;
      if (edgeVisible) {
         weight = edgeWeight * centroid.get(i);
      }

      if (relativeWidths) {
         if (segStart || segEnd) {
            weight *= 1.4D;
         } else if (overlapCheck2 && overlapCheck1) {
            weight *= 1.3D;
         } else if (overlapCheck1 || overlapCheck2) {
            weight *= 1.2D;
         }
      } else if (segStart || segEnd) {
         if (weight < 1.0D) {
            weight = 3.0D;
         } else {
            weight += 4.0D;
         }
      } else if (overlapCheck2 && overlapCheck1) {
         if (weight < 1.0D) {
            weight = 2.0D;
         } else {
            weight += 3.0D;
         }
      } else if (overlapCheck1 || overlapCheck2) {
         if (weight < 1.0D) {
            weight = 1.0D;
         } else {
            weight += 2.0D;
         }
      }

      return weight * (double) lineWidth2;
   }

   /**
    * The radius is rounded to a whole pixel and chooses between a single pixel, a plus shape, a
    * 3x3 block or a midpoint-circle fill. Outline pixels use outlineColor2 and only appear when
    * forceOutline is set. Returns at once while the grid width is zero, before the colour bytes
    * are split.
    */
   private void drawDisc(int cx, int cy, double radius, int colorPacked, int depth) {
      if (width == 0) return;

      // Replaces byteBuf with the colour's split components for the drawing helpers that follow.
      byteBuf = splitColorBytes(colorPacked);
      int rInt = (int) (radius + 0.5D);
      lastRadius = rInt;

      // Sub-pixel radius: a single pixel without outline
      if (radius > 0.0D && radius < 1.0D) {
         writeLitPixel(cx, cy, 0, depth, colorPacked);
         return;
      }
      if (rInt == 1) {
         // Single pixel with a plus-shaped outline
         if (forceOutline) {
            writeLitPixel(cx - 1, cy, 0, depth, outlineColor2);
            writeLitPixel(cx + 1, cy, 0, depth, outlineColor2);
            writeLitPixel(cx, cy - 1, 0, depth, outlineColor2);
            writeLitPixel(cx, cy + 1, 0, depth, outlineColor2);
         }
         writeLitPixel(cx, cy, 1, depth, colorPacked);
         return;
      }
      if (rInt == 2) {
         // 3x3 block with an outline on each side
         int r = rInt;
         // With r = 2 and r2 = 1, the fill covers x and y from -1 to 1. Each outline strip is
         // three pixels long at distance 2 on each side, so the corners stay open.
         int r2 = rInt - 1;
         for (int j = -r2; j <= r2; ++j) {
            int py = cy + j;
            if (forceOutline) {
               writeLitPixel(cx - r, py, 0, depth, outlineColor2);
               writeLitPixel(cx + r, py, 0, depth, outlineColor2);
               writeLitPixel(cx + j, cy - r2 - 1, 0, depth, outlineColor2);
               writeLitPixel(cx + j, cy + r2 + 1, 0, depth, outlineColor2);
            }
            for (int i = -r2; i <= r2; ++i) {
               writeLitPixel(cx + i, py, 1, depth, colorPacked);
            }
         }
         return;
      }

      // Larger discs: midpoint circle, skipped when the disc lies fully outside the grid
      if (cx < -rInt || cx >= width + rInt || cy < -rInt || cy >= scanRows.length - 1 + rInt) return;
      if (kernelTable == null) kernelTable = buildCircleTable(kernelSize);
      lastX = cx;
      lastY = cy;
      lastRadius = rInt;

      // Steps through the kernel table per pixel of radius
      float kernelTableStep = (float) (kernelSize - 1) / rInt;
      float kernelTableHalf = kernelTableStep / 2.0f;
      // Midpoint circle state: a is the x extent, b the y extent and pi the decision value. The
      // loop stops once the two extents meet, so each octant pair is handed to drawRing once.
      // drawRing gets the inner extent a - 1 and, after a diagonal step while b < a, the mirrored
      // pair as well.
      int a = rInt, b = 0, pi = 1 - a;

      if (forceOutline) plotSymmetric(cx, cy, 0, b, a, depth, outlineColor2);
      drawRing(rInt - 1, b, depth, colorPacked, kernelTableStep, kernelTableHalf);
      for (; a > b + 1; ) {
         if (pi < 0) {
            pi += b + b + 3; b++;
            drawRing(a - 1, b, depth, colorPacked, kernelTableStep, kernelTableHalf);
         } else {
            pi += b - a + b - a + 5; b++; a--;
            drawRing(a - 1, b, depth, colorPacked, kernelTableStep, kernelTableHalf);
            if (b < a) drawRing(b - 1, a, depth, colorPacked, kernelTableStep, kernelTableHalf);
         }
         if (forceOutline) plotSymmetric(cx, cy, 0, b, a, depth, outlineColor2);
      }
   }

   /**
    * Passing true sizes the working arrays. selectionTiles gets pointCount vectors, and
    * boundaryPoints gets twice the canvas width plus height (a 400 by 300 canvas gives 1400), but
    * only when canvasSize is set. It also allocates the three-channel and eight-neighbour index
    * arrays that blendPixel needs. Passing false drops all of them.
    */
   public void resizeBuffers(boolean allocate) {
      if (allocate) {
         selectionTiles = DoubleVector.ensureArrayDim(selectionTiles, pointCount, 3);
         cellBuffers = new DoubleVector[3];
         if (canvasSize != null) {
            int nt = (canvasSize.height + canvasSize.width) * 2;
            boundaryPoints = DoubleVector.ensureArrayDim(boundaryPoints, nt, 3);
         }
         tempInts = new int[3];
         neighborIndex = new int[8];
      } else {
         selectionTiles = null;
         cellBuffers = null;
         boundaryPoints = null;
         tempInts = null;
         neighborIndex = null;
      }
   }

   /**
    * Stores the texture image and its size. A null image also clears flags 71 and 72 and
    * bufferLimited. fit becomes textureMode, which blendPixel reads to choose between box and
    * weighted smoothing.
    */
   public void setImageData(int[] pixels, int w, int h, int mode, int fit) {
      this.pixels = pixels;
      imageWidth = w;
      imageHeight = h;
      if (pixels == null) {
         setFlag(71, false);
         setFlag(72, false);
         bufferLimited = false;
      }
      textureIndex = mode;
      textureMode = fit;
   }

   /**
    * Projects the tip of every visible vector field into vectorTips, which drawFaceColors later
    * draws arrows to. Backface culling and clip bounds are switched off during projection and
    * restored afterwards, so tips are projected even where their base would be culled.
    * lightingPending is cleared only when there are no vertices or fields.
    */
   public void drawBlended(PdMatrix transform, PdMatrix view) {
      if (vertexCount == 0 || vertexFieldCount == 0) {
         lightingPending = false;
         return;
      } else {
         boolean tempB = backfaceCull;
         backfaceCull = false;
         DoubleVector[] back = clipBounds;
         clipBounds = null;

         for (int i = 0; i < vertexFieldCount; ++i) {
            if (vertexFieldVisible[i]) {
               int baseType = getVertexFieldIndex(i);
               tempA.fill(0.0D);
               if (!vertexSmooth[i]) {
                  // field on vertices: tip = vertex + scaled field vector
                  for (int v = 0; v < vertexCount; ++v) {
                     // Type 1 is a scalar field: its first value times the field weight moves the
                     // vertex along its normal. A field whose size matches dim is added directly
                     // as a scaled vector. Any other field is first copied into tempA and then
                     // added.
                     if (baseType == 1 && faceNormals != null) {
                        tempA.setScaledSum(vertices[v],
                           vertexWeights[i] * vertexFieldValues[i][v].data[0],
                           faceNormals[v]);
                     } else if (baseType == dim) {
                        tempA.setScaledSum(vertices[v],
                           vertexWeights[i],
                           vertexFieldValues[i][v]);
                     } else {
                        tempA.copyFrom(vertexFieldValues[i][v]);
                        tempA.setScaledSum(vertices[v], vertexWeights[i], tempA);
                     }

                     // With the view transform active, the tip is mapped through it before
                     // projection, so tips follow the same path as the mesh vertices.
                     if (hasLights) {
                        applyViewMatrix(tempC, tempA, view, ctrlPoints);
                     } else {
                        tempC.copyFrom(tempA);
                     }

                     projectPoint(vectorTips[i][v], tempC, transform);
                  }
               } else {
                  // field on faces: tip = face centre + scaled field vector
                  for (int f = 0; f < faceCount; ++f) {
                     // Face fields start from the face centre, which is the average of the face's
                     // vertex positions.
                     averageVectors(tempH, faces[f].data, vertices, dim);
                     tempA.setScaledSum(tempH, vertexWeights[i], vertexFieldValues[i][f]);
                     if (baseType == 1 && faceNormalsAlt != null) {
                        tempA.setScaledSum(tempH, vertexWeights[i] * vertexFieldValues[i][f].data[0], faceNormalsAlt[f]);
                     } else if (baseType == dim) {
                        tempA.setScaledSum(tempH, vertexWeights[i], vertexFieldValues[i][f]);
                     } else {
                        tempA.copyFrom(vertexFieldValues[i][f]);
                        tempA.setScaledSum(tempH, vertexWeights[i], tempA);
                     }

                     if (hasLights) {
                        applyViewMatrix(tempC, tempA, view, ctrlPoints);
                     } else {
                        tempC.copyFrom(tempA);
                     }

                     projectPoint(vectorTips[i][f], tempC, transform);
                  }
               }
            }
         }

         backfaceCull = tempB;
         clipBounds = back;
      }
   }

   /**
    * Draws arrows only for visible fields stored per face, from the face's screen centre to its
    * projected tip. Tips must already be filled by drawBlended. A face whose field value carries
    * attribute 1 is drawn in outlineColor. Otherwise the arrow uses the field's colour, or the
    * per-face colour when the field has per-item colours.
    */
   private void drawFaceColors(Graphics g, int face, int clipFlag, final int[] args2, final int[] args3, final int[] args4, final int[] normReps) {
      for (int fieldIdx = 0; fieldIdx < vertexFieldCount; ++fieldIdx) {
         if (vertexFieldVisible[fieldIdx] && vertexSmooth[fieldIdx]) {
            Color polyColor;
            if (vertexFieldValues[fieldIdx][face].hasAttribute(1)) {
               polyColor = outlineColor;
            } else {
               polyColor = vertexColorsList[fieldIdx];
               if (vertexFieldPerItemColors[fieldIdx]) {
                  polyColor = faceVertexColors[fieldIdx][face];
               }
            }

            averageIntVectors(scratchPoint, faces[face].data, nodes, dimCount);
            drawThickened(g,
               vertexScales[fieldIdx] * lineWidth2,
               scratchPoint.data[0],
               scratchPoint.data[1],
               scratchPoint.data[2],
               vectorTips[fieldIdx][face].data[0],
               vectorTips[fieldIdx][face].data[1],
               vectorTips[fieldIdx][face].data[2],
               vertexFieldArrows[fieldIdx],
               polyColor,
               false);
         }
      }
   }

   /**
    * Works on faces, not vertices. In-range indices lose the attribute and the controller is told;
    * selectedVertex becomes -1 whatever the index.
    */
   public int clearVertex(int idx, int attr) {
      if (idx >= 0 && idx < faceCount) {
         faces[idx].clearAttribute(attr);
         controller.faceAttributeCleared(idx, attr);
      }

      selectedVertex = -1;
      return selectedVertex;
   }

   /**
    * Sets the attribute on the face and notifies the controller when idx is in range.
    * selectedVertex takes idx even when it is out of range.
    */
   public int selectVertex(int idx, int attr) {
      if (idx >= 0 && idx < faceCount) {
         faces[idx].setAttribute(attr);
         controller.faceAttributeSet(idx, attr);
      }

      selectedVertex = idx;
      return selectedVertex;
   }

   /**
    * Resets display flags and projected buffers after the superclass init. Afterwards the axis
    * corners are -1 and +1 in every one of dim coordinates. dim and dimCount must already be set,
    * because the scratch vectors are sized from them.
    */
   public void init() {
      super.init();
      hideBackground = true;
      hasMargin = true;
      drawPoints = false;
      depthTest = false;
      baseColor3 = defaultBaseColor;
      blendStrength = 0;
      changed = false;
      hasSelection = false;
      drawEdges2 = false;
      drawFaces = false;
      nodes = null;
      edgeLinks = null;
      corners = null;
      vectorTips = null;
      Color magenta = Color.magenta;
      axisVectors = DoubleVector.ensureArrayDim(axisVectors, 2, dim);
      axisVectors[0].fill(-1.0D);
      axisVectors[1].fill(1.0D);
      boundary = getBoundary();
      boundary.fill(0.0D);
      scratchVertex = new IntVector(dimCount);
      tempH = new DoubleVector(dim);
      scratchPoint = new IntVector(dimCount);
   }

   // Each edge with n points gives n-1 segments; per segment, records its edge and the edge's first segment
   public int countSegments() {
      // Two passes: the first sums segment counts so both link arrays can be sized once, and the
      // second fills them. Edges with 3, 1 and 4 points give 2, 0 and 3 segments, so gapSize is 5
      // and both arrays become [0,0,2,2,2]. Null edges and single-point edges add nothing.
      gapSize = 0;
      for (int i = 0; i < edgeCount; ++i) {
         if (edgeArray[i] != null) gapSize += Math.max(edgeArray[i].size() - 1, 0);
      }
      edgeIndexLinks2.setSize(gapSize);
      edgeIndexLinks.setSize(gapSize);
      int segIdx = 0, first = 0;
      for (int i = 0; i < edgeCount; ++i) {
         if (edgeArray[i] != null) {
            int nSeg = Math.max(edgeArray[i].size() - 1, 0);
            for (int s = 0; s < nSeg; ++s) {
               edgeIndexLinks.data[segIdx] = i;
               edgeIndexLinks2.data[segIdx] = first;
               segIdx++;
            }
            first += nSeg;
         }
      }
      return gapSize;
   }

   /**
    * Each vertex gets the mean colour of every list that names it, truncated per channel. A vertex
    * in one red list and one blue list becomes (127, 0, 127). Vertices named by no list become
    * black. With null inputs, no vertices or a zero count, the table is dropped, and the result is
    * false only when an input was null. Node indices must lie below vertexCount.
    */
   private boolean averageColors(int count, IntVector[] nodeLists, Color[] colors) {
      if (nodeLists == null || colors == null || vertexCount == 0 || count == 0) {
         colorTable = null;
         return nodeLists != null && colors != null;
      }

      int[][] sums = new int[vertexCount][3];
      int[] cnts = new int[vertexCount];
      for (int l = 0; l < count; ++l) {
         int n = nodeLists[l].size();
         int rgb = colors[l].getRGB();
         for (int k = 0; k < n; ++k) {
            int ni = nodeLists[l].data[k];
            sums[ni][0] += rgb >> 16 & 0xFF;
            sums[ni][1] += rgb >> 8 & 0xFF;
            sums[ni][2] += rgb & 0xFF;
            cnts[ni]++;
         }
      }

      colorTable = ColorUtil.ensureArray(colorTable, vertexCount);
      for (int i = 0; i < vertexCount; i++) {
         if (cnts[i] > 0) {
            colorTable[i] = new Color((int) ((float) sums[i][0] / (float) cnts[i]),
               (int) ((float) sums[i][1] / (float) cnts[i]),
               (int) ((float) sums[i][2] / (float) cnts[i]));
         } else {
            colorTable[i] = Color.black;
         }
      }

      return true;
   }

   /**
    * Fills diffuseRgb and rgbOffset for one point. Both start at zero, so each call replaces the
    * previous point's result.
    */
   private void accumulateLighting(DoubleVector pos, DoubleVector normal, LightSource[] lights) {
      int j;
      for (j = 0; j < 3; ++j) {
         diffuseRgb[j] = 0.0F;
         rgbOffset[j] = 0.0F;
      }

      if (hasLights) {
         applyViewMatrix(tempC, pos, pathPoints, ctrlPoints);
      } else if (hasPendingUpdate) {
         tempC.copyFrom(pos);
      }

      if (hasPendingUpdate) {
         // Light direction runs from sumVector to the point, and is only refreshed when
         // hasPendingUpdate is set.
         lightDir.setDifference(sumVector, tempC);
         lightDir.normalize();
      }

      // Transformed normal: transformed offset point minus transformed point
      if (hasLights) {
         // Maps pos and pos + scaleY·normal through the view transform and takes their normalised
         // difference, which gives the normal in view space without a separate normal matrix.
         tempA.setScaledSum(pos, scaleY, normal);
         applyViewMatrix(tempD, tempA, pathPoints, ctrlPoints);
         tempD.subtract(tempC);
         tempD.normalize();
         tempC.copyFrom(tempD);
      } else {
         tempC.copyFrom(normal);
      }

      // Points with fewer than three coordinates get a z of 1, so a flat mesh still has a normal
      // component to light.
      if (dim < 3) {
         tempC.data[2] = 1.0D;
      }

      for (int n = 0; n < lights.length; ++n) {
         if (lights[n].enabled2) {
            float[] rgb = lights[n].getRgbColor();
            float falloff = (float) lights[n].getFalloff();
            // Type 0 lights add their colour times falloff evenly, whatever the normal.
            if (lights[n].lightType == 0) {
               j = 0;

               do {
                  diffuseRgb[j] += falloff * rgb[j];
               } while (++j < 3);
            } else {
               float edgeEmphasis = 0.15F;
               float d = (float) DoubleVector.dot(tempC, lights[n].halfway);
               float lightDot = -d;
               boolean isBlinn = lights[n].lightType == 2 || lights[n].lightType == 3;
               // Clamped to [-1, 1] so the acos and sqrt terms of the curves below stay defined.
               if (lightDot < -1.0F) {
                  lightDot = -1.0F;
               } else if (lightDot > 1.0F) {
                  lightDot = 1.0F;
               }

               float warpDot;
               // Type 11 is one-sided: faces turned away get zero.
               if (lights[n].lightType == 11) {
                  warpDot = lightDot;
                  edgeEmphasis = 0.0F;
                  if (lightDot < 0.0F) {
                     warpDot = 0.0F;
                  }
               } else if (lights[n].lightType == 12) {
                  // Type 12 maps -1..1 onto 0..1, so a side-on face still gets 0.5.
                  warpDot = (lightDot + 1.0F) / 2.0F;
                  edgeEmphasis = 0.0F;
               } else if (lights[n].lightType == 13) {
                  // This curve gives 0 at lightDot = -1, about 0.396 at 0, and 1 at 1.
                  warpDot = (float) (0.21428571428571427D + (float) Math.sqrt(1.0D - (double) (lightDot * lightDot)) * 4.0D / 7.0D / 3.141592653589793D + (11.0D - 0.044444444444444446D * (double) ((float) Math.acos((double) lightDot) * 180.0F / 3.1415927F)) / 14.0D * (double) lightDot);
                  edgeEmphasis = 0.0F;
               } else if (lights[n].lightType == 14) {
                  float warpDot1 = (lightDot + 1.0F) / 2.0F;
                  float warpDot2 = (float) (0.21428571428571427D
                     + (float) Math.sqrt(1.0D - (double) (lightDot * lightDot)) * 4.0D / 7.0D / 3.141592653589793D + (11.0D - 0.044444444444444446D * (double) ((float) Math.acos((double) lightDot) * 180.0F / 3.1415927F)) / 14.0D * (double) lightDot);
                  // The light's size sets the mix: 1 uses the linear wrap alone and 0 uses the
                  // curve alone.
                  float mix = (float) lights[n].getSize();
                  warpDot = mix * warpDot1 + (1.0F - mix) * warpDot2;
                  edgeEmphasis = 0.0F;
               } else if (lightDot < 0.0F) {
                  // All other types, including 2 and 3, light both sides equally by taking the
                  // absolute value.
                  warpDot = -lightDot;
               } else {
                  warpDot = lightDot;
               }

               j = 0;

               do {
                  // With the default floor of 0.15, a face lit edge-on still gets 0.15 of the
                  // light and a face lit head-on gets 1. Types 11 to 14 set the floor to 0, so
                  // they use their curve unchanged.
                  diffuseRgb[j] += falloff * rgb[j] * (warpDot * (1.0F - edgeEmphasis) + edgeEmphasis);
               } while (++j < 3);

               // Only types 2 and 3 add a highlight. It uses the normalised difference of lightDir
               // and the halfway vector, raised to the light's radius as an exponent, and is
               // skipped when that difference is near zero.
               if (isBlinn) {
                  normalVec.setDifference(lightDir, lights[n].halfway);
                  float len = (float) normalVec.norm();
                  if (!(len < 1.0E-10D)) {
                     float spec = 255.0F * falloff
                        * (float) Math.pow((float) Math.abs(DoubleVector.dot(tempC, normalVec) / len),
                        lights[n].getRadius());
                     j = 0;
                     do {
                        rgbOffset[j] += spec * ambientRgb[j];
                     } while (++j < 3);
                  }
               }
            }
         }
      }

   }

   /**
    * Runs once per frame before any painting. The vector sizes follow dim, so a change of
    * dimension resizes them here.
    */
   public void prepareFrame(final PdMatrix transform, final PdMatrix projection, final PdMatrix viewProjection, final PdMatrix view) {
      if (dim != normalMatrix.size()) {
         normalMatrix.resize(dim);
         diffuseLight.resize(dim + 1);
      }

      this.viewProjection = viewProjection;
      // The view transform is used whenever a view matrix or control points exist or the layer is
      // non-zero. accumulateLighting and drawBlended read this flag.
      hasLights = view != null || ctrlPoints != null || layer != 0;
      computeZRange(transform, view);
      if (closed || filled) {
         // The axis corners are projected with layer 0, and the caller's layer is restored
         // afterwards.
         int savedLayer = layer;
         layer = 0;
         int i = 0;
         do {
            axisTemp.copyFrom(axisVectors[i]);
            projectPoint(axisLinks[i], axisTemp, transform);
         } while (++i < 2);
         layer = savedLayer;
      }

      // The grid cannot be shown without vertexExtra, so it is turned off.
      if (showGrid && vertexExtra == null) showGrid = false;
      // Boundary and node state are rebuilt when they are visible or when any dirty, force or
      // geometry flag says the cache is stale.
      if (boundaryVisible || dirty3 || forceUpdate || !cacheValid || geometryChanged) updateBoundary(transform, view);
      if (nodesVisible || dirty3 || forceUpdate || !cacheValid || geometryChanged || nodesChanged) updateNodeStates(transform, view);
      if (lightingPending) this.drawBlended(transform, view);
   }

   /**
    * Out-of-range indices are ignored, but selectedEdge is reset to -1 in every case.
    */
   public int clearEdge(int idx, int attr) {
      if (idx >= 0 && idx < edgeCount) {
         edgeArray[idx].clearAttribute(attr);
         controller.edgeAttributeCleared(idx, attr);
      }

      selectedEdge = -1;
      return selectedEdge;
   }

   /**
    * The attribute is set and the controller notified only for a valid index; selectedEdge stores
    * idx regardless.
    */
   public int selectEdge(int idx, int attr) {
      if (idx >= 0 && idx < edgeCount) {
         edgeArray[idx].setAttribute(attr);
         controller.edgeAttributeSet(idx, attr);
      }

      selectedEdge = idx;
      return selectedEdge;
   }

   public void setGridSize(int width, int height, int[] symColorMap) {
      this.width = width;
      this.gridHeight = height;
      indexMap2 = symColorMap;
   }

   // Smooths the texel at idx of the current image by averaging it with its neighbours
   private int blendPixel(int[] buffer, int idx, float u, float v, float dux, float dvx, float duy, float dvy) {
      int color = pixels[idx];
      int a = color >> 24 & 255;
      tempInts[0] = color >> 16 & 255;
      tempInts[1] = color >> 8 & 255;
      tempInts[2] = color & 255;
      float stepU = 1.0F;
      float stepV = 1.0F;
      int c;
      if (textureMode == 1) {
         // Box average of the texel with its right, lower and lower-right neighbours
         neighborIndex[0] = idx;
         neighborIndex[1] = (imageHeight - (int) v - 1) * imageWidth + (int) (u + stepU);
         neighborIndex[2] = (imageHeight - (int) (v + stepV) - 1) * imageWidth + (int) u;
         neighborIndex[3] = (imageHeight - (int) (v + stepV) - 1) * imageWidth + (int) (u + stepU);

         int j = 1;
         do {
            if (neighborIndex[j] >= 0 && neighborIndex[j] < pixels.length) {
               c = pixels[neighborIndex[j]];
            } else {
               c = pixels[idx];
            }

            a += c >> 24 & 255;
            tempInts[0] += c >> 16 & 255;
            tempInts[1] += c >> 8 & 255;
            tempInts[2] += c & 255;
         } while (++j < 4);

         // Four texels were summed, so a shift right by 2 divides by 4.
         a >>= 2;
         j = 0;
         do {
            tempInts[j] >>= 2;
         } while (++j < 3);
      } else {
         // Weighted 3x3 average: centre 4, side neighbours 2, corners 1
         a <<= 1;
         int i2 = 0;
         do {
            tempInts[i2] <<= 1;
         } while (++i2 < 3);

         neighborIndex[0] = (imageHeight - (int) (v - stepV) - 1) * imageWidth + (int) (u - stepU);
         neighborIndex[1] = (imageHeight - (int) (v - stepV) - 1) * imageWidth + (int) (u + stepU);
         neighborIndex[2] = (imageHeight - (int) (v + stepV) - 1) * imageWidth + (int) (u - stepU);
         neighborIndex[3] = (imageHeight - (int) (v + stepV) - 1) * imageWidth + (int) (u + stepU);
         neighborIndex[4] = (imageHeight - (int) (v - stepV) - 1) * imageWidth + (int) u;
         neighborIndex[5] = (imageHeight - (int) v - 1) * imageWidth + (int) (u + stepU);
         neighborIndex[6] = (imageHeight - (int) v - 1) * imageWidth + (int) (u - stepU);
         neighborIndex[7] = (imageHeight - (int) (v + stepV) - 1) * imageWidth + (int) u;
         i2 = 4;

         do {
            if (neighborIndex[i2] >= 0 && neighborIndex[i2] < pixels.length) {
               c = pixels[neighborIndex[i2]];
            } else {
               c = pixels[idx];
            }

            a += c >> 24 & 255;
            tempInts[0] += c >> 16 & 255;
            tempInts[1] += c >> 8 & 255;
            tempInts[2] += c & 255;
         } while (++i2 < 8);

         a <<= 1;
         i2 = 0;

         do {
            tempInts[i2] <<= 1;
         } while (++i2 < 3);

         i2 = 0;

         do {
            if (neighborIndex[i2] >= 0 && neighborIndex[i2] < pixels.length) {
               c = pixels[neighborIndex[i2]];
            } else {
               c = pixels[idx];
            }

            a += c >> 24 & 255;
            tempInts[0] += c >> 16 & 255;
            tempInts[1] += c >> 8 & 255;
            tempInts[2] += c & 255;
         } while (++i2 < 4);

         a >>= 4;
         i2 = 0;

         do {
            tempInts[i2] >>= 4;
         } while (++i2 < 3);
      }

      return a << 24 | tempInts[0] << 16 | tempInts[1] << 8 | tempInts[2];
   }

   /**
    * Maps one flat index onto what to draw. The index first covers vertices (or hit-test entries
    * when showExtra is set and hideBackground is not), then faces when hasMargin is set, then
    * segments when hasPadding is set. With 10 vertices and 5 faces, index 12 draws face 2 and
    * index 16 draws segment 1. Indices past every range draw nothing.
    */
   public void paintPoint(Graphics g, int idx, double shade, double phaseValue) {
      // A shade of 0 gives alpha 0.2 and a shade of 1 gives 1.0, so even dark points stay faintly
      // visible.
      this.alpha = 0.2F + 0.8F * (float) shade;
      this.phase = (float) phaseValue;
      int offset = 0;
      if (hideBackground) {
         if (idx < vertexCount) {
            drawingFlag = true;
            drawNode2(g, idx);
            return;
         }

         offset = vertexCount;
      } else if (showExtra) {
         if (idx < extraCount) {
            drawingFlag = true;
            // The hit-test buffer maps this position to the vertex it stands for.
            drawNode2(g, hitTestBuffer.get(idx));
            return;
         }

         offset = extraCount;
      }

      if (hasMargin) {
         if (idx - offset < faceCount) {
            drawNode(g, idx - offset);
            return;
         }

         offset += faceCount;
      }

      if (hasPadding) {
         if (idx - offset < gapSize) {
            // Segment drawing needs these three flags set before drawSegment runs.
            dirtyFlag = false;
            drawingFlag = true;
            dirtyAll = true;
            drawSegment(g, idx - offset);
            return;
         }
      }

   }

   /**
    * Returns the buffer's backing array itself, so writes by the caller change hitTestBuffer.
    */
   public int[] getHitTestIndices() {
      return hitTestBuffer.data;
   }

   public void setParent(PgListener host) {
      this.host = host;
   }

   /**
    * Clears attributes 1, 12 and 11 on each vertex whose projected node lies inside rect, and
    * notifies the controller each time. nodes must hold screen positions for every vertex. Always
    * returns true.
    */
   public boolean selectInRect2(Rectangle rect) {
      for (int idx = 0; idx < vertexCount; ++idx) {
         if (rect.contains(nodes[idx].data[0], nodes[idx].data[1])) {
            vertices[idx].clearAttribute(1);
            controller.vertexAttributeCleared(idx, 1);
            vertices[idx].clearAttribute(12);
            controller.vertexAttributeCleared(idx, 12);
            vertices[idx].clearAttribute(11);
            controller.vertexAttributeCleared(idx, 11);
         }
      }

      return true;
   }

   /**
    * The result is sized by countFlagged and filled in ascending order with the indices of
    * vertices carrying attribute 1. Returns null when nothing is flagged.
    */
   public IntVector getSelection() {
      int n = countFlagged();
      if (n == 0) return null;
      IntVector visible = new IntVector(n);
      int pos = 0;
      for (int v = 0; v < vertexCount; ++v) {
         if (vertices[v].hasAttribute(1)) {
            visible.setAt(pos++, v);
         }
      }

      return visible;
   }
}
