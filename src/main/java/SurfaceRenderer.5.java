/*
 * Draws a polygon mesh from its projected screen points in `nodes`, where each entry holds x, y
 * and a depth in slot 2. Faces and edges are clipped against a lower depth bound `zoom` and an
 * upper bound `unitZ`, and vertices are drawn as dots or raster discs with vectors, normals and
 * labels. `updateNodeStates` and `updateBoundary` project face-normal and vertex-normal tips into
 * `corners` and `edgeLinks`, which the drawing code reads afterwards. `setBackfaceCull` owns the
 * per-point buffers that clipped polygons are written into. The `clipped` flag, the temp vectors
 * and the depth buffer are shared by all the drawing methods. Flag changes on vertices, faces and
 * edges are set locally and then forwarded to `controller`.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

public final class SurfaceRenderer extends PolyMesh {
    public RenderSurface host;
    public MeshController controller;
    public int pointCount;
    public int lineWidthFactor = 1;
    public boolean alternateMode = false;
    public Color baseColor;
    public boolean depthOrientation;
    public int dimCount;
    public boolean rasterMode;
    public float[][] weights;
    public int level;
    /**
     * `setAlpha` always leaves this at `opaqueMask` when it returns.
     */
    public int baseColor3; // for alpha-transparency adjustments
    public static int opaqueMask = -16777216;
    public int alphaByte;
    public int edgeAlpha;
    public boolean showVectors;
    public boolean showMarks;
    /**
     * Projected integer coordinates per vertex. Index 2 is the depth compared against `zoom`,
     * `unitZ` and `depthLimit`.
     */
    public IntVector[] nodes;
    /**
     * Projected tip of each vertex normal, filled by `updateBoundary` and used by `drawVertex` as
     * the end of the normal line.
     */
    public IntVector[] edgeLinks;
    /**
     * Projected tip of each face normal, filled by `updateNodeStates`, which also sets or clears
     * flag 15 here for orientation.
     */
    public IntVector[] corners;
    /**
     * Projected end of vector n at vertex i, drawn from the vertex's node by `drawVertex`.
     */
    public IntVector[][] vectorEnds;
    public boolean dirty;
    public boolean changed;
    public Color[] colorTable;
    public int[] blotColors;
    public int[] faceToBlot;
    public int[] edgeRgb;
    /**
     * `drawVertex` rejects a vertex when any view-space coordinate falls outside this box by more
     * than 1e-10.
     */
    public DoubleVector[] clipBounds; // clipping planes {xlow,ylow,zlow}, {xhi,yhi,zhi}
    /**
     * Output buffers for `clipPolygon`, each holding `pointCount` entries. They are created when
     * depth culling is turned on and set to null when it is turned off.
     */
    public DoubleVector[] clipVectors;
    public int[][] clipRgb;
    public float[][] clipTints;
    public int[] clipIndices;
    public DoubleVector[] texCoords;
    public DoubleVector[] clipTexCoords;
    public float[] colorStep;
    public boolean lighting = false;
    public boolean alwaysRgbAlt;
    /**
     * Set to true whenever a clip routine drops or cuts a point. No code here resets it to false.
     */
    public boolean clipped;
    public boolean alphaBlend;
    public boolean visible;
    public boolean clipEnabled;
    public boolean backfaceCull;
    public boolean depthClip;
    public boolean adjusting;
    /**
     * Lower depth bound; points with depth below it count as outside. The constructor sets it to
     * negative infinity, so by default nothing is below it.
     */
    public double zoom;
    /**
     * Upper depth bound; points with depth above it count as outside. It starts at
     * `Double.MAX_VALUE`.
     */
    public double unitZ;
    public LightModel lightModel;
    public float opacity;
    public DoubleVector tempB;
    public DoubleVector tempA;
    public DoubleVector tempC;
    public DoubleVector tempD;
    public DoubleVector tempE;
    public DoubleVector tempF;
    public DoubleVector tempG;
    public DoubleVector tempH;
    public IntVector scratchPoint;
    /**
     * Row count and row length bound the raster area in `drawVertex` and `fillSpanRow`.
     */
    public int[][] depthBuffer;
    public boolean recordLast = false;
    public boolean perspectiveScaling = false;
    public boolean[] selectedFlags;
    public boolean hideSelectedColors = false;
    public IntVector scratchA = new IntVector();
    public int extraCount = 0;
    public IntVector scratchB = new IntVector();
    public IntVector scratchC = new IntVector();
    public boolean useLightDirection = false;
    public DoubleVector sumVector = new DoubleVector(3);
    public PdMatrix scaleMat;
    public boolean hasLights;
    /**
     * The min and max depth fields start at the opposite extremes of int, so the first real depth
     * replaces either one.
     */
    public int minDepth = Integer.MAX_VALUE;
    public int maxDepth = Integer.MIN_VALUE;
    public float[] startColorRGB = new float[3];
    public float[] endColorRGB = new float[3];
    /**
     * `drawVertex` sets this to cyan for tagged vertices and black otherwise, just before a raster
     * disc is drawn.
     */
    public int outlineColor = Color.black.getRGB();
    public static final int WHITE_RGB = Color.white.getRGB();
    public transient Image buffer;
    public transient Graphics bufferGraphics;
    public int baseCellWidth = 50;
    public int baseCellHeight = 20;
    public int bufferWidth = baseCellWidth;
    public int bufferHeight = baseCellHeight;
    public transient PixelGrabber grabber;
    public int[] pixels;
    public int[] depthValues;
    public float[][] tints;
    public double[] cellValues;
    public boolean bufferLimited = false;
    public boolean interpolateVectors = false;
    public boolean useDepthLimit = true;
    public int depthLimit = 0;
    public boolean labelPass = false;
    public boolean skipNode = true;
    public Light[] lights;
    public ViewController shaderController = null;
    public float[] diffuseFactors = new float[3];
    public float[] specularFactors = new float[3];
    public DoubleVector lightDir = new DoubleVector(3);
    public DoubleVector normalDirection = new DoubleVector(3);
    public static int JOIN_OUTER = 5;
    public int[] modeTable;
    public DoubleVector lastVertex = null;
    public DoubleVector referenceVertex = null;
    /**
     * Pixel center that `fillSpanRow` mirrors each row around.
     */
    public int centerX = 0;
    public int centerY = 0;
    /**
     * Sampled by `fillSpanRow`; a positive entry gives that pixel a nonzero shade.
     */
    public short[][] jitterKernel = null;

    /**
     * Clips a face polygon against the near and far depth planes and returns the number of points written.
     * Points created on a plane get the index -1.
     */
    private int clipPolygon(int face, int size, int[] xs, int[] ys, int[] zs, int[] indices,
            DoubleVector[] outVectors, DoubleVector[] inVectors, int[][] outRgb, int[][] inRgb,
            float[][] outTints, float[][] inTints) {
        // Each vertex is classed as below `zoom`, above `unitZ` or inside. If both tests hit, the
        // later "above" test wins.
        int below = -2;
        int above = -1;
        int inside = 1;
        float[] ratios = null;
        int count = 0;
        for (int m = 0; m < size; m++) {
            int cur = m;
            int next = (m + 1) % size; // next pt
            int curIndex = faces[face].data[cur];
            int nextIndex = faces[face].data[next];
            int[] curPoint = nodes[curIndex].data;
            int[] nextPoint = nodes[nextIndex].data;
            int curState = inside;
            int nextState = inside;
            if (curPoint[2] < zoom) {
                curState = below;
            }
            if (curPoint[2] > unitZ) {
                curState = above;
            }
            if (nextPoint[2] < zoom) {
                nextState = below;
            }
            if (nextPoint[2] > unitZ) {
                nextState = above;
            }
            if (curState != inside || nextState != inside) {
                clipped = true;
            }
            // An edge that lies wholly below or wholly above the range adds nothing. Every other
            // edge adds at most two points, so the output arrays need room for twice `size`.
            if ((curState != below || nextState != below) && (curState != above || nextState != above)) {
                // An inside vertex is copied through with its vectors, colors, tints and source
                // index. If the next vertex is inside too, the edge needs no cut.
                if (curState == inside) {
                    if (m < size) {
                        xs[count] = curPoint[0];
                        ys[count] = curPoint[1];
                        zs[count] = curPoint[2];
                        if (interpolateVectors) {
                            outVectors[count].copyFrom(inVectors[m]);
                        }
                        if (inRgb != null && outRgb != null) {
                            for (int c = 0; c < 3; ++c) {
                                outRgb[count][c] = inRgb[m][c];
                            }
                        }
                        if (inTints != null && outTints != null) {
                            for (int c = 0; c < 6; ++c) {
                                outTints[count][c] = inTints[m][c];
                            }
                        }
                        indices[count] = curIndex;
                        count++;
                    }
                    if (nextState == inside) {
                        continue;
                    }
                }
                // Allocated only when the first cut is needed, then reused for the rest of the
                // face.
                if (ratios == null) {
                    ratios = new float[2];
                }
                float x1 = curPoint[0];
                float y1 = curPoint[1];
                float z1 = curPoint[2];
                float x2 = nextPoint[0];
                float y2 = nextPoint[1];
                float z2 = nextPoint[2];
                DoubleVector curVector = null;
                DoubleVector nextVector = null;
                if (interpolateVectors) {
                    curVector = inVectors[cur];
                    nextVector = inVectors[next];
                }
                int[] curRgb = null;
                int[] nextRgb = null;
                if (inRgb != null) {
                    curRgb = inRgb[cur];
                    nextRgb = inRgb[next];
                }
                float[] curTint = null;
                float[] nextTint = null;
                if (inTints != null) {
                    curTint = inTints[cur];
                    nextTint = inTints[next];
                }
                // Each ratio is the fraction along cur→next where depth meets a bound. For
                // example, z1=5, z2=-5 and `zoom`=0 give (5-0)/(5+5)=0.5, the midpoint.
                // Opposite-side outside pairs cross both bounds, so they get two ratios, ordered
                // from cur.
                int crossings = 1;
                if (curState == inside && nextState == below || curState == below && nextState == inside) {
                    ratios[0] = (float) ((z1 - zoom) / (z1 - z2));
                } else if (curState == inside && nextState == above || curState == above && nextState == inside) {
                    ratios[0] = (float) ((z1 - unitZ) / (z1 - z2));
                } else if (curState == below && nextState == above) {
                    ratios[0] = (float) ((z1 - zoom) / (z1 - z2));
                    ratios[1] = (float) ((z1 - unitZ) / (z1 - z2));
                    crossings = 2;
                } else if (curState == above && nextState == below) {
                    ratios[0] = (float) ((z1 - unitZ) / (z1 - z2));
                    ratios[1] = (float) ((z1 - zoom) / (z1 - z2));
                    crossings = 2;
                }
                // Positions, normals, rgb and the six tint values are linearly interpolated with
                // the same ratio. The int results truncate toward zero, and the third vector
                // component is only blended when the vector has one.
                for (int c = 0; c < crossings; ++c) {
                    xs[count] = (int) ((1.0F - ratios[c]) * x1 + ratios[c] * x2);
                    ys[count] = (int) ((1.0F - ratios[c]) * y1 + ratios[c] * y2);
                    zs[count] = (int) ((1.0F - ratios[c]) * z1 + ratios[c] * z2);
                    if (interpolateVectors) {
                        outVectors[count].data[0] = (1.0F - ratios[c]) * curVector.data[0] + ratios[c] * nextVector.data[0];
                        outVectors[count].data[1] = (1.0F - ratios[c]) * curVector.data[1] + ratios[c] * nextVector.data[1];
                        if (curVector.data.length > 2) {
                            outVectors[count].data[2] = (1.0F - ratios[c]) * curVector.data[2] + ratios[c] * nextVector.data[2];
                        }
                    }
                    if (inRgb != null && outRgb != null) {
                        for (int n = 0; n < 3; ++n) {
                            outRgb[count][n] = (int) ((1.0F - ratios[c]) * curRgb[n] + ratios[c] * nextRgb[n]);
                        }
                    }
                    if (inTints != null && outTints != null) {
                        for (int n = 0; n < 6; ++n) {
                            outTints[count][n] = (1.0F - ratios[c]) * curTint[n] + ratios[c] * nextTint[n];
                        }
                    }
                    indices[count] = -1;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Overrides come first: tagged gives cyan, and labeled, marked or selected give
     * `selectionColor`. Otherwise the base color follows the mesh's coloring mode.
     */
    private Color pickNodeColor(int face, int corner, boolean labeled, boolean marked, boolean selected, boolean tagged) {
        Color color = null;
        if (tagged) {
            color = Color.cyan;
        } else if (!labeled && !marked) {
            if (selected) {
                color = selectionColor;
            }
        } else {
            color = selectionColor;
        }
        if (color != null) {
            return color;
        }
        int vertex;
        // A corner of -1 means no single vertex, so per-vertex modes fall back to the face's
        // average color.
        if (corner != -1) {
            vertex = faces[face].data[corner];
        } else {
            vertex = -1;
        }
        Color faceColor;
        if (skipNode && (useGlobalColor || useFaceColors)) {
            if (useFaceColors) {
                faceColor = faceColorsExtra[face];
            } else {
                faceColor = axisColor;
            }
        } else if (showColors && alwaysRgbAlt) {
            if (vertex != -1) {
                faceColor = vertexColors[vertex];
            } else {
                faceColor = averageColor(faces[face].data);
            }
        } else if (colorTable != null && vertex != -1 && (!hideSelectedColors || !selectedFlags[vertex])) {
            faceColor = colorTable[vertex];
        } else if (showColors) {
            faceColor = faceColorArr[face];
        } else {
            faceColor = gridColor;
        }
        return faceColor;
    }

    /** Keeps the controller's enabled state in line with this one. */
    public void setActive(boolean state) {
        super.setActive(state);
        if (controller != null && controller.isEnabled() != state) {
            controller.setEnabled(state);
        }
    }

    /**
     * `alphaByte` and `edgeAlpha` both become alpha scaled to 0..255 and truncated; for example,
     * 0.5 gives 127.
     */
    public void setAlpha(double alpha) {
        if (Math.abs(1.0 - alpha) < 0.02) {
            baseColor3 = 0;
        } else if (Math.abs(alpha) < 0.02) {
            baseColor3 = opaqueMask;
        } else {
            baseColor3 = ((255 - (int) (alpha * 255)) & 0xff) << 24;
        }
        alphaByte = (int) (alpha * 255);
        edgeAlpha = alphaByte;
        baseColor3 = opaqueMask;
    }

    /**
     * Cyan needs both a tag and a label or mark. A tagged vertex that is only selected still gets
     * `pointSelectionColor`. Opacity is applied only to unselected, unmarked points while points
     * are shown.
     */
    private Color pickVertexColor(int index, boolean labeled, boolean marked, boolean selected, boolean tagged) {
        Color color = this.pointColor;
        if (tagged && (labeled || marked)) {
            color = Color.cyan;
        } else if (!labeled && !marked) {
            if (selected) {
                color = pointSelectionColor;
            } else if (showPoints) {
                if (pointColorsFromVertices && vertexColors != null) {
                    color = vertexColors[index];
                }
                if (alphaBlend) {
                    color = ColorUtils.withAlpha(color, (int) (255.0F * opacity));
                }
            } else {
                color = this.pointColor;
            }
        } else {
            color = pointSelectionColor;
        }
        return color;
    }

    private void drawVertex(Graphics graphics, int index) {
        if (vertices[index].hasFlag(2)) {
            return;
        }
        // The order of tests is depth limit, then the depth range (only while culling is on), then
        // the clip box in view space. Any failure draws nothing for this vertex.
        if (index >= 0 && vertexCount > index) {
            if (useDepthLimit && nodes[index].data[2] > depthLimit) {
                return;
            }
            if (clipEnabled) {
                if (backfaceCull && (nodes[index].data[2] < zoom || nodes[index].data[2] > unitZ)) {
                    return;
                }
                if (clipBounds != null) {
                    applyViewMatrix(tempC, vertices[index], modelMatrix, ctrlPoints);
                    for (int d = 0; d < 3; ++d) {
                        if (tempC.data[d] < clipBounds[0].data[d] - 1e-10) {
                            return;
                        }
                        if (tempC.data[d] > clipBounds[1].data[d] + 1e-10) {
                            return;
                        }
                    }
                }
            }
            if (recordLast) {
                lastVertex = vertices[index];
            }
            if (showVertexNormals) {
                Color color;
                if (alphaBlend) {
                    color = ColorUtils.withAlpha(vertexNormalColor, (int) (255.0F * opacity));
                } else {
                    color = vertexNormalColor;
                }
                // The normal runs from the vertex's node to its tip in `edgeLinks`, so
                // `updateBoundary` must have run for the current view.
                drawVector(graphics, (int) vertexNormalWidth * lineWidthFactor, nodes[index].data[0], nodes[index].data[1],
                        nodes[index].data[2], edgeLinks[index].data[0], edgeLinks[index].data[1],
                        edgeLinks[index].data[2], vertexNormalArrows, color, true);
            }
            if (showVectors) {
                for (int n = 0; n < vectorFieldCount; n++) {
                    // Only vertex-based, visible fields are drawn here. A vector with flag 1 set
                    // is shown in `pointSelectionColor` instead of its field or per-vector color.
                    if (vectorFieldVisible[n] && !vectorFieldOnFaces[n]) {
                        Color vectorColor;
                        if (vectorFields[n][index].hasFlag(1)) {
                            vectorColor = this.pointSelectionColor;
                        } else {
                            vectorColor = vectorFieldColors[n];
                            if (vectorFieldUseColors[n]) {
                                vectorColor = vectorColors[n][index];
                            }
                        }
                        drawVector(graphics, (int) vectorFieldWidths[n] * lineWidthFactor, nodes[index].data[0],
                                nodes[index].data[1], nodes[index].data[2], vectorEnds[n][index].data[0],
                                vectorEnds[n][index].data[1], vectorEnds[n][index].data[2], vectorFieldArrows[n],
                                vectorColor, false);
                    }
                }
            }
            // Labeled, marked and selected states only count while selection and marks are
            // enabled. A vertex with none of them, and no tag, is skipped when points are hidden.
            boolean labeled = selectionEnabled && showMarks && vertices[index].hasFlag(12);
            boolean marked = selectionEnabled && showMarks && vertices[index].hasFlag(11);
            boolean selected = selectionEnabled && showMarks && vertices[index].hasFlag(1);
            boolean tagged = vertices[index].getMarker() != null;
            if (!showPoints && !labeled && !marked && !selected && !tagged) {
                return;
            }
            double size = pointSize(index, labeled, marked, selected, tagged);
            if (perspectiveScaling) {
                size *= (double) depthScale(nodes[index].data[2]);
            }
            // Both values are rounded from the size. For example, size 2.3 gives radius 2 and
            // diameter 5, so the oval spans x-2 to x+3.
            int radius = (int) (size + 0.5);
            int diameter = (int) (2.0 * size + 0.5);
            Color color = pickVertexColor(index, labeled, marked, selected, tagged);
            // Lighting is skipped for highlighted points. In raster mode it is also skipped when
            // lights exist, `recordLast` and `referenceVertex` are set and the size exceeds 2.
            if (lighting && faceNormals != null && !labeled && !marked && !selected
                    && (!rasterMode || lights == null || !recordLast || !(size > 2.0) || referenceVertex == null)) {
                computeLighting(vertices[index], faceNormals[index], lights);
                color = applyLighting(color, diffuseFactors, specularFactors);
            }
            int x = nodes[index].data[0];
            int y = nodes[index].data[1];
            int z = nodes[index].data[2];
            // A raster disc is skipped only when it lies wholly outside the depth-buffer area,
            // with the radius as margin on every side.
            if (rasterMode && (y <= -radius || y >= depthBuffer.length + radius || x <= -radius
                    || x >= depthBuffer[0].length + radius)) {
                return;
            }
            if (radius > 0) {
                if (rasterMode) {
                    if (tagged) {
                        outlineColor = Color.cyan.getRGB();
                    } else {
                        outlineColor = Color.black.getRGB();
                    }
                    drawDisc(x, y, size, color.getRGB(), z);
                } else {
                    graphics.setColor(color);
                    // Dots of diameter 2 or less are filled as squares rather than ovals.
                    if (diameter > 2) {
                        graphics.fillOval(x - radius, y - radius, diameter, diameter);
                    } else {
                        graphics.fillRect(x - radius, y - radius, diameter, diameter);
                    }
                    if (drawPointOutline) {
                        if (tagged) {
                            graphics.setColor(Color.cyan);
                        } else {
                            graphics.setColor(Color.black);
                        }
                        graphics.drawOval(x - radius, y - radius, diameter, diameter);
                    }
                }
            }
            if (labeled || tagged || showNames || showAllLabels) {
                String label = vertices[index].getLabel();
                // A vertex without its own label shows its index when it is labeled or when
                // `showIndices` is on. The text is offset by about 0.8 of the radius.
                if (label == null && (labeled || showIndices)) {
                    label = String.valueOf(index);
                }
                if (label != null) {
                    drawLabel(graphics, label, x, y, z, (int) (radius * 0.8) + 1, 0);
                }
            }
        }
    }

    /**
     * Clears a state flag on a vertex and passes the change on to the controller.
     */
    public void clearVertexState(int i, int j) {
        // `controller` must be set. If it is null, a `NullPointerException` is thrown after the
        // local flag has already changed.
        vertices[i].clearFlag(j);
        controller.clearVertexState(i, j);
    }

    /**
     * Sets a state flag on a face and passes the change on to the controller.
     */
    public void setElementState(int i, int j) {
        faces[i].setFlag(j);
        controller.setElementState(i, j);
    }

    /**
     * Depth culling is on while either `depthClip` or adjusting holds. The early return keeps the
     * clip buffers from being reallocated when nothing changed.
     */
    public void setAdjusting(boolean adjusting) {
        if (this.adjusting == adjusting) {
            return;
        }
        this.adjusting = adjusting;
        setBackfaceCull(depthClip || this.adjusting);
    }

    /**
     * Starts with culling off, so no clip buffers exist yet, and with depth bounds of -infinity
     * and `Double.MAX_VALUE`, so no point is outside. `reset()` runs last, after every field is
     * set.
     */
    public SurfaceRenderer(int capacity) {
        super(capacity);
        dimCount = 3;
        tempF = new DoubleVector(dim + 1);
        tempG = new DoubleVector(dim);
        tempE = new DoubleVector(dimCount + 1);
        setPointCount(6);
        tempA = new DoubleVector(dim);
        tempC = new DoubleVector(dimCount);
        tempD = new DoubleVector(dimCount);
        tempB = new DoubleVector(dimCount + 1);
        normalOrientationEnabled = true;
        alphaBlend = true;
        visible = true;
        clipEnabled = true;
        backfaceCull = false;
        depthClip = false;
        adjusting = false;
        zoom = Double.NEGATIVE_INFINITY;
        unitZ = Double.MAX_VALUE;
        rasterMode = false;
        reset();
    }

    /**
     * Narrows the parameter interval `range` along a segment so it stays between `low` and `high`
     * on one axis. For example, data 0→10 with low 2 and high 8 gives t 0.2 and 0.8, and range
     * becomes [max(range[0],0.2), min(range[1],0.8)].
     */
    private boolean clipEdge(DoubleVector[] segment, double[] range, int axis, double low, double high) {
        double d2 = segment[0].data[axis] - segment[1].data[axis];
        // A segment nearly flat on this axis has no crossing to compute. It leaves `range`
        // untouched and returns false.
        if (Math.abs(d2) < 1e-10) {
            return false;
        } else {
            double d3, d4;
            d3 = (segment[0].data[axis] - low) / d2;
            d4 = (segment[0].data[axis] - high) / d2;
            if (d3 > d4) {
                d2 = d3;
                d3 = d4;
                d4 = d2;
            }

            if (d3 > range[0]) {
                clipped = true;
                range[0] = d3;
            }

            if (d4 < range[1]) {
                clipped = true;
                range[1] = d4;
            }

            // The result is the shared `clipped` field, so it stays true once any earlier clip has
            // set it.
            return clipped;
        }
    }

    /**
     * Clips an edge segment against the near and far depth planes and returns the number of points written.
     */
    private int clipStrip(int index, int nEdge, int[] xc, int[] yc, int[] zc, int[] ptIndex) {
        double xbegin = 0, ybegin = 0, zbegin = 0, xlast = 0, ylast = 0, zlast = 0;
        // Holds how many points have been written. `count` records whether the previous endpoint
        // was inside (1), outside (-1) or not yet seen (0).
        int k = 0; // k keeps track of vertex index in array
        int count = 0;

        for (int m = 0; m < 2; ++m) {
            int val = edgeArray[index].data[nEdge + m];
            if (!(nodes[val].data[2] < zoom) && !(nodes[val].data[2] > unitZ)) {
                xbegin = nodes[val].data[0];
                ybegin = nodes[val].data[1];
                zbegin = nodes[val].data[2];
                // An inside endpoint that follows an outside one first gets the crossing point
                // written. For example, zbegin 4, zlast -2 and `zoom` 0 give t=4/6, and
                // z=4·(1/3)+(-2)·(2/3)=0.
                if (count == -1) {
                    double t;
                    if (zlast < zoom) {
                        t = (zbegin - zoom) / (zbegin - zlast);
                    } else {
                        t = (zbegin - unitZ) / (zbegin - zlast);
                    }
                    xc[k] = (int) ((1.0 - t) * xbegin + t * xlast);
                    yc[k] = (int) ((1.0 - t) * ybegin + t * ylast);
                    zc[k] = (int) ((1.0 - t) * zbegin + t * zlast);
                    ptIndex[k] = -1;
                    ++k;
                }
                xc[k] = nodes[val].data[0];
                yc[k] = nodes[val].data[1];
                zc[k] = nodes[val].data[2];
                ptIndex[k] = val;
                ++k;
                count = 1;
            } else {
                clipped = true;
                xlast = nodes[val].data[0];
                ylast = nodes[val].data[1];
                zlast = nodes[val].data[2];
                // An outside endpoint that follows an inside one adds the crossing point on the
                // bound the outside point broke.
                if (count == 1) {
                    double t;
                    if (zlast < zoom) {
                        t = (zbegin - zoom) / (zbegin - zlast);
                    } else {
                        t = (zbegin - unitZ) / (zbegin - zlast);
                    }
                    xc[k] = (int) ((1.0 - t) * xbegin + t * xlast);
                    yc[k] = (int) ((1.0 - t) * ybegin + t * ylast);
                    zc[k] = (int) ((1.0 - t) * zbegin + t * zlast);
                    ptIndex[k] = -1;
                    ++k;
                }
                count = -1;
            }
        }

        return k;
    }

    /**
     * Sets a state flag on an edge and passes the change on to the controller.
     */
    public void setTriangleState(int i, int j) {
        edgeArray[i].setFlag(j);
        controller.setTriangleState(i, j);
    }

    public void ensureFaceCapacity() {
        super.ensureFaceCapacity();
        // Reallocated whenever the length differs from the face array size, which also rebuilds it
        // after `setFaceNormals(null)`.
        if (corners == null || corners.length != faceArraySize) {
            corners = IntVector.realloc(corners, faceArraySize, dimCount);
        }
    }

    public void ensureVertexCapacity() {
        super.ensureVertexCapacity();
        if (edgeLinks == null || edgeLinks.length != vertexArraySize) {
            edgeLinks = IntVector.realloc(edgeLinks, vertexArraySize, dimCount);
        }
    }

    public void updateNodeStates(PdMatrix mat, PdMatrix mat2) {
        // With no faces, or with fewer normals than faces, normal display is turned off instead of
        // projecting.
        if (faceCount == 0 || faceNormalsAlt == null || faceNormalsAlt.length < faceCount) {
            showFaceNormals = false;
            return;
        }

        // (note: back-face culling is disabled within the method)
        boolean state = backfaceCull;
        // Culling and the clip box are saved and cleared for the loop, then restored afterwards.
        // There is no finally block, so an exception in the loop leaves them cleared.
        backfaceCull = false;
        DoubleVector[] states = clipBounds;
        clipBounds = null;

        for (int i = 0; i < faceCount; ++i) {
            // pick point along polygon normal:
            averageVectors(tempH, faces[i].data, vertices, dim);
            // The tip lies `edgeRadius` along the face normal from the face's average vertex. It
            // is transformed by `mat2` and projected by `mat` into `corners`.
            tempA.setScaledSum(tempH, edgeRadius, faceNormalsAlt[i]);

            applyViewMatrix(tempD, tempA, mat2, ctrlPoints);
            projectPoint(corners[i], tempD, mat);
            // Flag 15 is only recomputed under these coloring or orientation modes; otherwise its
            // previous value stays.
            if (flatOrientation || !normalOrientationEnabled || useGlobalColor || useFaceColors || depthOrientation || dim < 3) {
                boolean flag;
                if (!useLightDirection) {
                    // compare the normal's end depth with the face's mean depth
                    int length = faces[i].data.length;
                    double val = nodes[faces[i].data[0]].data[2];
                    for (int k = 1; k < length; k++) {
                        val += (double) nodes[faces[i].data[k]].data[2];
                    }
                    // The mean depth is truncated to int. For example, depths 10, 20 and 30 give
                    // 20, so a tip at depth 15 yields -5, which is below zero, and the flag is
                    // set.
                    flag = corners[i].data[2] - (int) (val / length) < 0;
                } else {
                    applyViewMatrix(tempC, tempH, mat2, ctrlPoints);
                    // `tempD` becomes the view-space normal (tip minus center). `lightDir` runs
                    // from `sumVector` to the center, and the flag is set when the two point the
                    // same way.
                    tempD.subtract(tempC);
                    lightDir.setDifference(tempC, sumVector);
                    flag = DoubleVector.dot(tempD, lightDir) > 0.0;
                }
                if (flag) {
                    corners[i].setFlag(15);
                } else {
                    corners[i].clearFlag(15);
                }
            }
        }

        // restore back-face culling state:
        backfaceCull = state;
        clipBounds = states;
    }

    public void updateBoundary(PdMatrix mat, PdMatrix mat2) {
        // Same guard as for faces. Too few vertex normals turns normal display off.
        if (vertexCount == 0 || faceNormals == null || faceNormals.length < vertexCount) {
            showVertexNormals = false;
            return;
        }

        // (note: back-face culling is disabled within the method)
        boolean state = backfaceCull;
        backfaceCull = false;
        DoubleVector[] states = clipBounds;
        clipBounds = null;

        for (int i = 0; i < vertexCount; ++i) {
            // Each tip is the vertex plus `scaleY` times its normal. It goes through `mat2` only
            // when `hasLights` is set, otherwise it is projected from model coordinates.
            tempA.setScaledSum(vertices[i], scaleY, faceNormals[i]);
            if (hasLights) {
                applyViewMatrix(tempC, tempA, mat2, ctrlPoints);
            } else {
                tempC.copyFrom(tempA);
            }
            projectPoint(edgeLinks[i], tempC, mat);
        }

        // restore back-face culling state:
        backfaceCull = state;
        clipBounds = states;
    }

    public void setFaceNormals(DoubleVector[] normals) {
        super.setFaceNormals(normals);
        // Clearing the normals also drops their projected tips. `ensureFaceCapacity` rebuilds the
        // array later.
        if (normals == null) {
            corners = null;
        }
    }

    public void setVertexNormals(DoubleVector[] normals) {
        super.setVertexNormals(normals);
        if (normals == null) {
            edgeLinks = null;
        }
    }

    /** Turns depth clipping on or off and allocates or frees the buffers for clipped polygons. */
    public void setBackfaceCull(boolean backfaceCull) {
        if (this.backfaceCull == backfaceCull) {
            return;
        }
        this.backfaceCull = backfaceCull;
        // Turning culling off releases every clip buffer. Turning it on allocates `pointCount`
        // entries with 3 rgb channels, 6 tint values and 2 texture coordinates each.
        if (!backfaceCull) {
            clipVectors = null;
            clipRgb = null;
            clipIndices = null;
            clipTexCoords = null;
            clipTints = null;
            return;
        }
        clipVectors = DoubleVector.realloc(null, pointCount, dimCount);
        clipRgb = new int[pointCount][3];
        clipIndices = new int[pointCount];
        clipTexCoords = DoubleVector.realloc(null, pointCount, 2);
        clipTints = new float[pointCount][6];
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    /**
     * Perspective size factor for a point at the given depth. At depth 0 the first factor is 1, so
     * the result is min(canvas width, height)/unitScale/20; for example, 400×300 with unitScale 1
     * gives 15. `host` must be a `SceneCanvas` and `shaderController` must be set, and the local
     * `zoom` shadows the field.
     */
    private float depthScale(float pixMin) {
        float pixMax10 = (float) shaderController.getUnitScale();
        float scaleFactor = Math.min(((SceneCanvas) host).canvasWidth, ((SceneCanvas) host).canvasHeight) / pixMax10;
        float zoom = (float) shaderController.getZoom();
        return 1.0F * pixMax10 / (pixMax10 - (float) (pixMax10 / ViewController.unitLength * pixMin
                / ViewController.farDistance) * zoom) * scaleFactor / 20.0F;
    }

    public void setAlternateMode(boolean alternateMode) {
        this.alternateMode = alternateMode;
    }

    /** Plots one row of a raster disc, mirrored to all four quadrants around the current center. */
    private void fillSpanRow(int halfWidth, int row, int rgb, int depth, float step, float start) {
        // The row is skipped unless its mirrored rows fall inside the depth buffer's row range.
        if (centerY + row >= 0 && centerY - row < depthBuffer.length - 1) {
            float pos = start;
            // The kernel column is fixed per row. The kernel row advances by `step` for each
            // pixel, and the shade is the kernel value divided by `step` when positive.
            int column = (int) (start + row * step);
            for (int n = 0; n <= halfWidth; n++) {
                int kernelRow = (int) pos;
                pos += step;
                int shade = 0;
                if (jitterKernel[kernelRow][column] > 0) {
                    shade = (int) (jitterKernel[kernelRow][column] / step);
                }
                plotPixel(centerX + n, centerY + row, shade, rgb, depth);
                // The center column and the center row are plotted only once, so halfWidth 2 at
                // row 0 plots five pixels, not ten.
                if (n != 0) {
                    plotPixel(centerX - n, centerY + row, shade, rgb, depth);
                }
                if (row != 0) {
                    plotPixel(centerX + n, centerY - row, shade, rgb, depth);
                    if (n != 0) {
                        plotPixel(centerX - n, centerY - row, shade, rgb, depth);
                    }
                }
            }
        }
    }

    /** Clears the selection flags of selected edges that have a point inside the rectangle. */
    public void unselectEdges(Rectangle rectangle) {
        int edgeCount = getEdgeCount();
        // Only edges with flag 1 are checked, using each node's projected screen x and y.
        if (edgeCount == 0) {
            return;
        }
        for (int n = 0; n < edgeCount; n++) {
            if (edgeArray[n].hasFlag(1)) {
                int size = edgeArray[n].getSize();
                for (int m = 0; m < size; m++) {
                    int node = edgeArray[n].data[m];
                    if (rectangle.contains(nodes[node].data[0], nodes[node].data[1])) {
                        // Flags 1, 12 and 11 are cleared both here and on the controller. The
                        // break stops after the first node found inside the rectangle.
                        edgeArray[n].clearFlag(1);
                        controller.clearTriangleState(n, 1);
                        edgeArray[n].clearFlag(12);
                        controller.clearTriangleState(n, 12);
                        edgeArray[n].clearFlag(11);
                        controller.clearTriangleState(n, 11);
                        break;
                    }
                }
            }
        }
    }
}
