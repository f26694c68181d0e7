/*
 * Draws the faces of a polygon mesh onto a host canvas and keeps a GeometryModel in step with
 * edits to tags and vertices. For each face, drawFace reads the corners either from precomputed
 * screen nodes, from positions transformed and clipped against an axis box, or from plane
 * clipping. It gathers per-corner light, colour and texture data into shared scratch arrays, then
 * fills the face, draws its edges, extras, vertices, labels and marks in that order. The filling
 * and edges go either through plain Graphics calls or through the depth-buffered rasterPolygon and
 * line helpers, chosen by zBuffered. The scratch arrays are reused from face to face, so
 * ensureCapacity must have sized them before any corner is written.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

/**
 * Face, vertex and display flags come from PolyMesh; every public tag or vertex setter here
 * applies its change locally and then repeats it on controller.
 */
public final class SurfaceRenderer extends PolyMesh {
    /**
     * Rendering target: it supplies the projection matrix used for clipped corners, and it is cast
     * to SceneCanvas to create the off-screen buffer.
     */
    public RenderHost host;
    /**
     * Receives every tag and vertex change made through this renderer, so the model and the drawn
     * mesh stay in agreement.
     */
    public GeometryModel controller;
    /**
     * Current length of the per-corner scratch arrays; drawFace calls ensureCapacity whenever a
     * face has more corners than this.
     */
    public int capacity;
    /**
     * drawThickLine draws nothing for widths below this value, and the plain Graphics path uses
     * drawLine when the width equals it.
     */
    public static int thinLineWidth = 1;
    public Color defaultColor;
    public int mode = 0;
    /**
     * Output of projectVertex, reused for each clipped corner before its x, y and depth are copied
     * into polyX, polyY and polyZ.
     */
    public IntVector projected;
    /**
     * Index of the vertex last picked by selectNodesIn, or -1 when none was picked or after
     * setNodeState.
     */
    public int hoverIndex;
    public int imageWidth;
    public int imageHeight;
    /**
     * Selects the depth-buffered rasterizer and line helpers instead of plain Graphics fill and
     * draw calls.
     */
    public boolean zBuffered;
    public float[][] weights;
    /**
     * OR'ed into the edge colour for thin edges when depth buffering is on, before the face is
     * rasterized.
     */
    public int edgeAlphaMask;
    /**
     * Set to zero while drawSmoothLine runs and restored afterwards.
     */
    public int lineOffset;
    public boolean vertexMarks;
    public boolean colorDirty;
    public boolean showFaceEdges;
    public boolean markFaces;
    /**
     * Screen-space position per vertex as x, y and depth; used for unclipped faces, depth culling
     * and rectangle hit tests.
     */
    public IntVector[] nodes;
    /**
     * Per-face state vectors; a face whose entry carries tag 15 counts as hidden, and a null array
     * hides nothing.
     */
    public IntVector[] faceStates;
    /**
     * One array per field; setFieldCount resizes it and keeps the existing entries.
     */
    public IntVector[][] vertexFieldArrays;
    public boolean skipVertices;
    /**
     * Screen polygon of the face being drawn; only the first length entries are valid once
     * drawFace has set them up.
     */
    public int[] polyX;
    public int[] polyY;
    public int[] polyZ;
    /**
     * Two corners of the clip box, index 0 the lower and index 1 the upper bound per axis; an axis
     * whose lower bound exceeds its upper bound is not clipped.
     */
    public DoubleVector[] clipBox;
    /**
     * Transformed positions of the current face's corners, clipped in place by clipPolygon.
     */
    public DoubleVector[] clipVertices;
    /**
     * Per-corner colour channels in 0..255; the source arrays are the inputs to plane clipping and
     * the vertex arrays are the values used for drawing.
     */
    public int[][] vertexRgb;
    public int[][] sourceRgb;
    /**
     * Six floats per corner: the three lightScale values followed by the three lightOffset values
     * produced by computeLighting.
     */
    public float[][] vertexLight;
    public float[][] sourceLight;
    /**
     * Mesh vertex index for each corner, passed on to drawVertices and drawVertexMarks.
     */
    public int[] vertexIndices;
    public DoubleVector[] sourceTexCoords;
    public DoubleVector[] spareVectors;
    public double[] doubleScratch;
    public float[] floatScratch;
    public boolean smoothColors;
    public boolean lightingEnabled = false;
    public boolean vertexLighting;
    public boolean needSourceColors;
    public boolean clipped;
    public boolean transparent;
    public boolean clipEnabled;
    public boolean planeClip;
    /**
     * Near and far depths used to normalize corner depth into the third texture coordinate.
     */
    public DepthRange depthRange;
    public float transparency;
    public DoubleVector workVector;
    public DoubleVector workVector2;
    public boolean antialiasEdges = false;
    public boolean forceEdges = false;
    public boolean[] sharpVertices;
    public boolean sharpEnabled = false;
    public int extraCount = 0;
    /**
     * Allocated on first use by setPointer.
     */
    public int[] perspectiveParams = null;
    public int minDepth = Integer.MAX_VALUE;
    /**
     * Off-screen image, its Graphics and its pixel array; ensureBuffer recreates all three
     * whenever the wanted size changes.
     */
    public transient Image buffer;
    public transient Graphics graphics;
    public int bufferWidth = baseCellWidth;
    public int bufferHeight = baseCellHeight;
    public transient PixelGrabber grabber;
    public transient int[] bufferPixels;
    public int[] triX;
    public int[] triY;
    public int[] triZ;
    /**
     * For one triangle of a split face, these hold references to rows of vertexRgb, vertexLight
     * and texCoords, not copies of them.
     */
    public int[][] triRgb;
    public float[][] triLight;
    public DoubleVector[] triTexCoords;
    /**
     * Each row holds three corner indices into polyX, polyY and polyZ; a face with n corners uses
     * n - 2 rows.
     */
    public int[][] triangles;
    public DoubleVector[] auxVectors;
    public double[] auxValues;
    /**
     * Set before the fill stage and again before the edge stage of drawFace.
     */
    public boolean passFill = false;
    public boolean passEdges = false;
    public boolean passOutline = false;
    public boolean passBlend = false;
    public boolean pendingFlag = false;
    public DoubleVector[] texCoords;
    public boolean textured = false;
    /**
     * Unclipped faces with any corner deeper than cullDepth are skipped completely.
     */
    public boolean depthCull = true;
    public int cullDepth = 0;
    public boolean faceSelected = false;
    public boolean faceHidden = true;
    public boolean spareFlag = false;
    public LightSource[] lightSources;
    public ViewController activeShader = null;
    /**
     * Scratch for lighting and tinting; computeLighting leaves its result in lightScale and
     * lightOffset, which drawFace then copies per corner.
     */
    public float[] ambientRgb = new float[3];
    public int[] tintedRgb = new int[3];
    public int[] baseRgb = new int[3];
    public float[] lightScale = new float[3];
    public float[] lightOffset = new float[3];
    public DoubleVector tmpVecA = new DoubleVector(3);
    public DoubleVector tmpVecB = new DoubleVector(3);
    public int defaultRgb = -16777216;
    public int edgeRgb = -16777216;
    public static int ALPHA_INVALID = -33554432;
    public static int CAP_NONE = 1;
    public static int CAP_BUTT = 2;
    public static int CAP_FLAT = 3;
    public static int JOIN_INNER = 4;
    public static int JOIN_OUTER = 5;
    public static int JOIN_MITER = 6;
    public static int JOIN_BEVEL = 7;
    public static int CAP_ROUND = 8;
    public int[] spareInts;
    /**
     * Depth offsets scaled by ViewController.baseSize; drawThickLine swaps the fill and point
     * offsets for depthStep while it draws and then restores them.
     */
    public int fillDepthOffset = 5 * ViewController.baseSize;
    public int depthStep = -30 * ViewController.baseSize;
    public int pointDepthOffset = -60 * ViewController.baseSize;
    /**
     * Corners of the quad that drawThickLine builds around a line.
     */
    public int[] quadX = new int[4];
    public int[] quadY = new int[4];
    public int[] quadZ = new int[4];
    public int[] byteBuf = new int[4];

    /**
     * Draws a single face and leaves faceHidden, faceSelected, clipped and the pass flags
     * describing it; an index outside 0..numFaces-1 does nothing.
     */
    private void drawFace(Graphics graphics, int face) {
        if (face >= 0 && numFaces > face) {
            // A face with no corners draws nothing.
            int length = faces[face].data.length;
            if (length == 0) {
                return;
            }
            // The arrays are grown before any corner is written, because every later step indexes
            // them by corner.
            if (length > capacity) {
                ensureCapacity(length);
            }
            // Hidden faces are still drawn when showHidden is set.
            faceHidden = isNodeHidden(face);
            if (!showHidden && faceHidden) {
                return;
            }
            // Each tag counts only when both showTags and markFaces are on; faceColor uses the
            // three flags to choose the colour.
            boolean tag12 = showTags && markFaces && faces[face].hasTag(12);
            boolean tag11 = showTags && markFaces && faces[face].hasTag(11);
            boolean selected = showTags && markFaces && faces[face].hasTag(1);
            faceSelected = selected;
            boolean hasColor = faces[face].getColor() != null;
            // Reset for every face, because the field still holds the previous face's result.
            clipped = false;
            if (clipEnabled && clipBox != null) {
                int outside = 0;
                int v = 0;
                // count the vertices lying outside the clip box
                while (v < length) {
                    // Corners are moved by worldMatrix and cameraMatrix before the test; the 1e-10
                    // tolerance keeps corners lying on a box face inside.
                    transformVertex(clipVertices[v], vertices[faces[face].data[v]], worldMatrix, cameraMatrix);
                    int axis = 0;
                    // Axes are tested in order and the loop stops at the first one that fails, so
                    // a corner outside on both x and y still adds only one to outside.
                    while (true) {
                        if (!(clipVertices[v].data[axis] < clipBox[0].data[axis] - 1e-10) && !(clipVertices[v].data[axis] > clipBox[1].data[axis] + 1e-10)) {
                            if (++axis < 3) {
                                continue;
                            }
                        } else {
                            outside++;
                        }
                        v++;
                        break;
                    }
                }
                // When every corner is inside, clipped stays false and the face takes the
                // unclipped path below, using nodes instead of projecting again.
                if (outside != 0) {
                    clipped = true;
                    // Lighting is computed from untransformed positions and normals; a sharp
                    // vertex, or a mesh without vertex normals, uses the face normal instead.
                    if (lightingEnabled && vertexLighting && (vertexNormals != null || faceNormals != null)) {
                        for (int k = 0; k < length; k++) {
                            int vertex = faces[face].data[k];
                            if (vertexNormals != null && (!sharpEnabled || !sharpVertices[vertex])) {
                                computeLighting(vertices[vertex], vertexNormals[vertex], lightSources);
                            } else {
                                computeLighting(vertices[vertex], faceNormals[face], lightSources);
                            }
                            int c = 0;
                            do {
                                vertexLight[k][c] = lightScale[c];
                                vertexLight[k][c + 3] = lightOffset[c];
                            } while (++c < 3);
                        }
                    }
                    if (this.smoothColors) {
                        for (int k = 0; k < length; k++) {
                            // Passing the corner index k asks faceColor for that corner's colour,
                            // which is then split into red, green and blue.
                            int rgb = faceColor(face, k, tag12, tag11, selected, hasColor).getRGB();
                            vertexRgb[k][0] = rgb >> 16 & 0xff;
                            vertexRgb[k][1] = rgb >> 8 & 0xff;
                            vertexRgb[k][2] = rgb & 0xff;
                        }
                    }
                    if (textured) {
                        for (int k = 0; k < length; k++) {
                            if (vertexTextures) {
                                sourceTexCoords[k].copyFrom(vertexTexCoords[faces[face].data[k]]);
                            } else if (faceTextures) {
                                sourceTexCoords[k].copyFrom(faceTexCoords[face][k]);
                            }
                        }
                    }
                    // clipPolygon receives the corner indices together with positions, colours,
                    // lights and texture coordinates, and it returns the new corner count.
                    for (int k = 0; k < length; k++) {
                        vertexIndices[k] = faces[face].data[k];
                    }
                    // From here on, clipped means at least one axis was clipped; if every axis has
                    // lower above upper, it stays false and the unclipped branch below rebuilds
                    // the polygon from nodes.
                    clipped = false;
                    int axis = 0;
                    do {
                        if (!(clipBox[0].data[axis] > clipBox[1].data[axis])) {
                            clipped = true;
                            DoubleVector[] tex = null;
                            if (textured) {
                                tex = sourceTexCoords;
                            }
                            length = clipPolygon(length, clipVertices, vertexIndices, tex, vertexRgb, vertexLight, axis, clipBox[0].data[axis], clipBox[1].data[axis]);
                        }
                    } while (++axis < 3);
                    // Clipped positions are projected with the host's matrix 1 into integer screen
                    // coordinates.
                    for (int k = 0; k < length; k++) {
                        projectVertex(projected, clipVertices[k], host.getMatrix(1));
                        polyX[k] = projected.data[0];
                        polyY[k] = projected.data[1];
                        polyZ[k] = projected.data[2];
                    }
                    // Texture coordinates are scaled by image size minus one; for example, u = 0.5
                    // on an image 257 wide gives 128.
                    if (textured) {
                        for (int k = 0; k < length; k++) {
                            texCoords[k].data[0] = sourceTexCoords[k].data[0] * (imageWidth - 1.0);
                            texCoords[k].data[1] = sourceTexCoords[k].data[1] * (imageHeight - 1.0);
                        }
                    }
                    // Clipping can remove every corner, and then nothing is drawn.
                    if (length == 0) {
                        return;
                    }
                }
            }
            if (!clipped) {
                // Without plane clipping, screen positions come straight from nodes.
                if (!clipEnabled || !planeClip) {
                    for (int k = 0; k < length; k++) {
                        int vertex = faces[face].data[k];
                        polyX[k] = nodes[vertex].data[0];
                        polyY[k] = nodes[vertex].data[1];
                        polyZ[k] = nodes[vertex].data[2];
                        // A single corner past cullDepth drops the whole face, even when earlier
                        // corners were already stored.
                        if (depthCull && polyZ[k] > cullDepth) {
                            return;
                        }
                        vertexIndices[k] = vertex;
                    }
                    if (lightingEnabled && vertexLighting && (vertexNormals != null || faceNormals != null)) {
                        for (int k = 0; k < length; k++) {
                            int vertex = faces[face].data[k];
                            if (vertexNormals != null && (!sharpEnabled || !sharpVertices[vertex])) {
                                computeLighting(vertices[vertex], vertexNormals[vertex], lightSources);
                            } else {
                                computeLighting(vertices[vertex], faceNormals[face], lightSources);
                            }
                            int c = 0;
                            do {
                                vertexLight[k][c] = lightScale[c];
                                vertexLight[k][c + 3] = lightOffset[c];
                            } while (++c < 3);
                        }
                    }
                    if (this.smoothColors) {
                        for (int k = 0; k < length; k++) {
                            int rgb = faceColor(face, k, tag12, tag11, selected, hasColor).getRGB();
                            vertexRgb[k][0] = rgb >> 16 & 0xff;
                            vertexRgb[k][1] = rgb >> 8 & 0xff;
                            vertexRgb[k][2] = rgb & 0xff;
                        }
                    }
                    if (textured) {
                        // With three texture dimensions the coordinates are copied unscaled;
                        // otherwise u and v are scaled to the image size.
                        if (textureDim == 3) {
                            for (int k = 0; k < length; k++) {
                                if (vertexTextures) {
                                    texCoords[k].copyFrom(vertexTexCoords[faces[face].data[k]]);
                                } else if (faceTextures) {
                                    texCoords[k].copyFrom(faceTexCoords[face][k]);
                                }
                            }
                        } else {
                            for (int k = 0; k < length; k++) {
                                if (vertexTextures) {
                                    texCoords[k].copyFrom(vertexTexCoords[faces[face].data[k]]);
                                } else if (faceTextures) {
                                    texCoords[k].copyFrom(faceTexCoords[face][k]);
                                }
                                texCoords[k].data[0] *= imageWidth - 1.0;
                                texCoords[k].data[1] *= imageHeight - 1.0;
                            }
                        }
                    }
                } else {
                    // Plane-clip path: inputs go into the source arrays, and clipAgainstPlanes
                    // writes the screen polygon, indices, texture coordinates, colours and lights
                    // and returns the new count.
                    if (lightingEnabled && vertexLighting && (vertexNormals != null || faceNormals != null)) {
                        for (int k = 0; k < length; k++) {
                            int vertex = faces[face].data[k];
                            if (vertexNormals != null && (!sharpEnabled || !sharpVertices[vertex])) {
                                computeLighting(vertices[vertex], vertexNormals[vertex], lightSources);
                            } else {
                                computeLighting(vertices[vertex], faceNormals[face], lightSources);
                            }
                            int c = 0;
                            do {
                                sourceLight[k][c] = lightScale[c];
                                sourceLight[k][c + 3] = lightOffset[c];
                            } while (++c < 3);
                        }
                    }
                    // needSourceColors fills the source colours even when smoothColors is off.
                    if (this.smoothColors || needSourceColors) {
                        for (int k = 0; k < length; k++) {
                            int rgb = faceColor(face, k, tag12, tag11, selected, hasColor).getRGB();
                            sourceRgb[k][0] = rgb >> 16 & 0xff;
                            sourceRgb[k][1] = rgb >> 8 & 0xff;
                            sourceRgb[k][2] = rgb & 0xff;
                        }
                    }
                    if (textured) {
                        if (vertexTextures) {
                            for (int k = 0; k < length; k++) {
                                sourceTexCoords[k].copyFrom(vertexTexCoords[faces[face].data[k]]);
                            }
                        } else if (faceTextures) {
                            for (int k = 0; k < length; k++) {
                                sourceTexCoords[k].copyFrom(faceTexCoords[face][k]);
                            }
                        }
                    }
                    clipped = false;
                    length = clipAgainstPlanes(face, length, polyX, polyY, polyZ, vertexIndices, texCoords, sourceTexCoords, vertexRgb, sourceRgb, vertexLight, sourceLight);
                    // Scaling happens after clipping, so new corners are scaled exactly once.
                    if (textured) {
                        for (int k = 0; k < length; k++) {
                            texCoords[k].data[0] *= imageWidth - 1.0;
                            texCoords[k].data[1] *= imageHeight - 1.0;
                        }
                    }
                    if (length == 0) {
                        return;
                    }
                }
            }
            if (textured) {
                // third texture coordinate holds the normalized depth
                double near = depthRange.near;
                double far = depthRange.far;
                // Depth maps linearly onto 0.2..1.0; with near 100, far 300 and z 200 the value is
                // 0.2 + 0.8 * 0.5 = 0.6, and equal near and far use a range of 1 to avoid dividing
                // by zero.
                double range = 1.0;
                if (far - near != 0.0) {
                    range = far - near;
                }
                for (int k = 0; k < length; k++) {
                    texCoords[k].data[2] = 0.2 + 0.8 * (polyZ[k] - near) / range;
                }
            }
            // Flags for the fill stage; a selected face is filled even when fillFaces is off.
            passFill = fillFaces || selected;
            passEdges = showEdges || showBoundary && showFaceEdges;
            passOutline = false;
            passBlend = false;
            // A corner index of -1 asks faceColor for the colour of the whole face.
            Color color = faceColor(face, -1, tag12, tag11, selected, hasColor);
            // Flat lighting uses the first corner's position and the face normal; the colour is
            // tinted here only on the Graphics path.
            if (lightingEnabled && !vertexLighting && faceNormals != null) {
                computeLighting(vertices[faces[face].data[0]], faceNormals[face], lightSources);
                if (!zBuffered) {
                    color = applyTintColor(color, lightScale, lightOffset);
                }
            }
            if (fillFaces || selected) {
                // Edges stay in passEdges during filling only when the face is depth-buffered,
                // filled, not in outline mode and drawn with lines thinner than 2.
                if (!zBuffered || !(lineWidth < 2.0) || !fillFaces || outlineMode) {
                    passEdges = false;
                }
                if (zBuffered) {
                    if (lineWidth < 2.0) {
                        // edgeRgb is prepared only for thin lines, which is the only case where
                        // passEdges can still be set.
                        edgeRgb = edgeAlphaMask | edgeColor(face, -1).getRGB();
                    }
                    int rgb = color.getRGB();
                    // A face with more than six corners is split by triangulate into length - 2
                    // triangles, each rasterized separately; an eight-corner face gives six
                    // triangles.
                    if (length > 6) {
                        if (triX == null) {
                            triX = new int[3];
                            triY = new int[3];
                            triZ = new int[3];
                            this.triRgb = new int[3][];
                        }
                        triangles = triangulate(polyX, polyY, polyZ, length);
                        for (int t = 0; t < length - 2; t++) {
                            int c = 0;
                            do {
                                triX[c] = polyX[triangles[t][c]];
                                triY[c] = polyY[triangles[t][c]];
                                triZ[c] = polyZ[triangles[t][c]];
                                // Rows are shared by reference, so triRgb sees whatever vertexRgb
                                // currently holds.
                                this.triRgb[c] = vertexRgb[triangles[t][c]];
                                if (lightingEnabled) {
                                    this.triLight[c] = vertexLight[triangles[t][c]];
                                }
                                if (textured) {
                                    triTexCoords[c] = texCoords[triangles[t][c]];
                                }
                            } while (++c < 3);
                            rasterPolygon(triX, triY, triZ, 3, this.triRgb, rgb, this.triLight, triTexCoords);
                        }
                    } else {
                        rasterPolygon(polyX, polyY, polyZ, length, vertexRgb, rgb, vertexLight, texCoords);
                    }
                } else {
                    // On the Graphics path, transparency becomes alpha; a transparency of 0.5
                    // gives 255 * 0.5 = 127.
                    if (transparent) {
                        color = ColorUtil.withAlpha(color, (int) (255.0F * transparency));
                    }
                    graphics.setColor(color);
                    graphics.fillPolygon(polyX, polyY, length);
                }
            }
            // Flags for the edge stage; blending is asked for only on transparent faces that are
            // not filled.
            passFill = true;
            passEdges = false;
            passOutline = true;
            passBlend = !fillFaces && transparent;
            // Without edge display, outline mode still draws edges; otherwise edges are drawn here
            // unless the fill pass already carried them, with forceEdges and wide antialiased
            // lines always drawing here.
            if (!showEdges && (!showBoundary || !showFaceEdges)) {
                if (outlineMode) {
                    drawEdges(graphics, face, length, polyX, polyY, polyZ, texCoords);
                }
            } else if (forceEdges || antialiasEdges && lineWidth > 1.0 || !zBuffered || !(lineWidth < 2.0) || !fillFaces || outlineMode) {
                // drawEdges reads the smoothColors field, so it is narrowed by smoothEdges for the
                // call and restored afterwards.
                boolean smooth = this.smoothColors;
                this.smoothColors = this.smoothColors && smoothEdges;
                drawEdges(graphics, face, length, polyX, polyY, polyZ, texCoords);
                this.smoothColors = smooth;
            }
            // Extras are skipped for a face that plane clipping has cut.
            if (showFaceExtras && (!planeClip || !clipped)) {
                drawFaceExtras(graphics, face, length, polyX, polyY, polyZ);
            }
            // skipVertices suppresses vertex drawing whatever the other flags say.
            if (!skipVertices && (showVertices || showSelectedVertices && colorDirty || markVertices || vertexMarks)) {
                drawVertices(graphics, face, length, vertexIndices);
            }
            // The label sits at the integer mean of the screen corners and at the greatest corner
            // depth; corners (0,0), (10,0), (10,10) and (0,10) give (5,5).
            if ((showFaceLabels || showFaceNames) && (fillFaces || showTags && markFaces)) {
                int sumX = 0;
                int sumY = 0;
                int maxZ = Integer.MIN_VALUE;
                for (int k = length - 1; k >= 0; k--) {
                    sumX += polyX[k];
                    sumY += polyY[k];
                    if (maxZ < polyZ[k]) {
                        maxZ = polyZ[k];
                    }
                }
                String label = faces[face].getName();
                // Unnamed faces show their index only when labelByIndex is set.
                if (label == null && labelByIndex) {
                    label = String.valueOf(face);
                }
                if (label != null) {
                    drawLabel(graphics, label, sumX / length, sumY / length, maxZ, 0, 3);
                }
            }
            if (showFaceMarks) {
                drawFaceMarks(graphics, face, length, polyX, polyY, polyZ);
            }
            if (vertexMarks) {
                drawVertexMarks(graphics, face, length, polyX, polyY, polyZ, vertexIndices);
            }
            return;
        }
    }

    /**
     * Clears the tag on the face here and on the same face in controller.
     */
    public void setNodeValue(int face, int tag) {
        this.faces[face].clearTag(tag);
        this.controller.clearFaceTag(face, tag);
    }

    /**
     * Updates the local vertex, copies the coordinates into the controller's own vertex object,
     * and returns the controller's result for setting it.
     */
    public boolean setNodeCoords(int index, DoubleVector coords) {
        this.setVertex(index, coords);
        DoubleVector target = this.controller.getVertex(index);
        target.copyFrom(coords);
        return this.controller.setVertex(index, target);
    }

    /**
     * Each channel becomes value * scale + offset, capped at 255, and the alpha is kept; for
     * example, 200 * 1.5 + 0 = 300 is stored as 255.
     */
    private int applyTintInt(int argb, float[] scale, float[] offset) {
        int alpha = argb >> 24 & 255;
        int red = (int) ((float) (argb >> 16 & 255) * scale[0] + offset[0]);
        int green = (int) ((float) (argb >> 8 & 255) * scale[1] + offset[1]);
        int blue = (int) ((float) (argb & 255) * scale[2] + offset[2]);
        if (red > 255) {
            red = 255;
        }

        if (green > 255) {
            green = 255;
        }

        if (blue > 255) {
            blue = 255;
        }

        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Out-of-range indices change no tag; hoverIndex is reset either way and the result is always
     * -1.
     */
    public int setNodeState(int vertex, int tag) {
        if (vertex >= 0 && vertex < this.vertexCount) {
            this.vertices[vertex].clearTag(tag);
            this.controller.clearVertexTag(vertex, tag);
        }

        this.hoverIndex = -1;
        return -1;
    }

    /**
     * Tags only the first vertex, in index order, whose screen position lies in rect, and returns
     * its index, or -1 when none does.
     */
    public int selectNodesIn(Rectangle rect, int tag) {
        this.hoverIndex = -1;

        for (int i = 0; i < this.vertexCount; ++i) {
            if (rect.contains(this.nodes[i].data[0], this.nodes[i].data[1])) {

                this.vertices[i].setTag(tag);
                this.controller.setVertexTag(i, tag);
                this.colorDirty = true;
                this.hoverIndex = i;
                break;
            }
        }

        return this.hoverIndex;
    }

    /**
     * Like applyTintInt, but each channel is clamped to 0..255, baseRgb and tintedRgb serve as
     * scratch, and the returned Color is opaque.
     */
    private Color applyTintColor(Color color, float[] scale, float[] offset) {
        int rgb = color.getRGB();
        this.baseRgb[0] = rgb >> 16 & 255;
        this.baseRgb[1] = rgb >> 8 & 255;
        this.baseRgb[2] = rgb & 255;
        int c = 0;
        do {
            this.tintedRgb[c] = (int) (scale[c] * this.baseRgb[c] + offset[c]);
            if (this.tintedRgb[c] > 255) {
                this.tintedRgb[c] = 255;
            } else if (this.tintedRgb[c] < 0) {
                this.tintedRgb[c] = 0;
            }
        } while (++c < 3);
        return new Color(this.tintedRgb[0], this.tintedRgb[1], this.tintedRgb[2]);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * The array is allocated on the first call and reused after that.
     */
    public void setPointer(int first, int second) {
        if (this.perspectiveParams == null) {
            this.perspectiveParams = new int[2];
        }

        this.perspectiveParams[0] = first;
        this.perspectiveParams[1] = second;
    }

    /**
     * A null model is ignored; otherwise the kind is copied and the name becomes the model's name,
     * an underscore and a translated suffix.
     */
    public void setModel(GeometryModel model) {
        if (model != null) {
            this.controller = model;
            this.setKind(this.controller.getKind());
            this.setName(model.getName() + "_" + AppEnvironment.translate(15024));
            this.attachModel(this.controller);
        }

    }

    public GeometryModel getModel() {
        return this.controller;
    }

    /**
     * A face gets tag 1, here and in controller, as soon as any one of its corners lies in rect;
     * nodes must hold current screen positions.
     */
    public void selectInRect(Rectangle rect) {
        int faceTotal = this.getFaceCount();
        if (faceTotal != 0) {

            for (int f = 0; f < faceTotal; ++f) {
                int size = this.faces[f].size();

                for (int k = 0; k < size; ++k) {
                    int vertex = this.faces[f].data[k];
                    if (rect.contains(this.nodes[vertex].data[0], this.nodes[vertex].data[1])) {
                        this.faces[f].setTag(1);
                        this.controller.setFaceTag(f, 1);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Only the first seven entries are copied; a null array or one shorter than seven changes
     * nothing.
     */
    public void setLabelTexts(String[] texts) {
        if (texts != null && texts.length >= 7) {
            for (int k = 0; k < 7; ++k) {
                this.labelTexts[k] = texts[k];
            }

        }
    }

    /**
     * Computes the component-wise mean of the selected points over the first dim components; x
     * values 1 and 4 give 2.5, and an empty index list divides zero by zero.
     */
    private void averageVectors(DoubleVector result, int[] indices, DoubleVector[] points, int dim) {
        int count = indices.length;

        for (int d = 0; d < dim; ++d) {
            double sum = 0.0D;

            for (int k = 0; k < count; ++k) {
                sum += points[indices[k]].data[d];
            }

            result.setAt(d, sum / (double) count);
        }

    }

    /**
     * Same mean as averageVectors, cast to int, which truncates toward zero: 2.5 becomes 2 and
     * -2.5 becomes -2.
     */
    private void averageIntVectors(IntVector result, int[] indices, IntVector[] points, int dim) {
        int count = indices.length;

        for (int d = 0; d < dim; ++d) {
            double sum = 0.0D;

            for (int k = 0; k < count; ++k) {
                sum += (double) points[indices[k]].data[d];
            }

            result.setAt(d, (int) (sum / (double) count));
        }

    }

    private boolean isNodeHidden(int face) {
        if (this.faceStates == null) {
            return false;
        }
        return this.faceStates[face].hasTag(15);
    }

    /**
     * The image is recreated only when it is missing or its size differs from bufferWidth by
     * bufferHeight, and the pixel array is replaced together with it.
     */
    private void ensureBuffer() {
        if (this.buffer == null || this.buffer.getWidth(null) != this.bufferWidth
                || this.buffer.getHeight(null) != this.bufferHeight) {
            this.buffer = ((SceneCanvas) this.host).createImage(this.bufferWidth, this.bufferHeight);
            this.graphics = this.buffer.getGraphics();

            this.bufferPixels = new int[this.bufferWidth * this.bufferHeight];
        }

    }

    public int getFrameCount() {
        return this.extraCount;
    }

    // Draws a line of the given width as a depth-buffered quad, optionally with round ends.
    private void drawThickLine(int width, int x1, int y1, int z1, int x2, int y2, int z2, int rgb, boolean roundEnds) {
        // Widths below thinLineWidth produce nothing.
        if (width < thinLineWidth) {
            return;
        }
        // dy is taken as y1 - y2, and the quad edges are offset half the width along the
        // perpendicular; a line from (0,0) to (10,0) of width 4 gives offY = -2 and quad y values
        // 2, 2, -2, -2.
        float dx = x2 - x1;
        float dy = y1 - y2;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length line keeps len at 1, so the offsets become zero instead of dividing by
        // zero.
        if (len < 1e-10) {
            len = 1.0F;
        }
        float offX = width / 2.0F * dy / len;
        float offY = width / 2.0F * -dx / len;
        quadX[0] = (int) (x1 + offX);
        quadX[1] = (int) (x2 + offX);
        quadX[2] = (int) (x2 - offX);
        quadX[3] = (int) (x1 - offX);
        quadY[0] = (int) (y1 - offY);
        quadY[1] = (int) (y2 - offY);
        quadY[2] = (int) (y2 + offY);
        quadY[3] = (int) (y1 + offY);
        quadZ[0] = z1;
        quadZ[1] = z2;
        quadZ[2] = z2;
        quadZ[3] = z1;
        int near = depthRange.near;
        int far = depthRange.far;
        float range = 1.0F;
        if (far - near != 0) {
            range = far - near;
        }
        int count = 4;
        if (texCoords != null) {
            for (int k = 0; k < count; k++) {
                texCoords[k].data[0] = imageWidth - 1;
                texCoords[k].data[1] = imageHeight - 1;
                texCoords[k].data[2] = (quadZ[k] - near) / range;
            }
        }
        int[][] rgbs = null;
        if (smoothColors) {
            rgbs = vertexRgb;
        }
        float[][] light = null;
        if (vertexLighting) {
            light = vertexLight;
        }
        // The fill offset is replaced by depthStep only for this quad and restored right after.
        int savedFill = this.fillDepthOffset;
        this.fillDepthOffset = depthStep;
        rasterPolygon(quadX, quadY, quadZ, count, rgbs, rgb, light, texCoords);
        this.fillDepthOffset = savedFill;
        // Round ends are points of radius (1 + width) >> 1 at both endpoints, so width 5 gives 3;
        // roundPoints is turned off for these calls and restored afterwards.
        if (roundEnds) {
            boolean savedRound = this.roundPoints;
            this.roundPoints = false;
            // The points get the tinted colour here, because drawPoint is given only a plain rgb.
            if (lightingEnabled) {
                rgb = applyTintInt(rgb, lightScale, lightOffset);
            }
            int savedPoint = this.pointDepthOffset;
            this.pointDepthOffset = depthStep;
            drawPoint(x1, y1, 1 + width >> 1, rgb, z1);
            drawPoint(x2, y2, 1 + width >> 1, rgb, z2);
            this.pointDepthOffset = savedPoint;
            this.roundPoints = savedRound;
        }
    }

    /**
     * Width 0 draws nothing; depth-buffered lines narrower than 2 use drawDepthLine, wider ones
     * use a thick quad or a smooth line, and transparent faces lose their round ends.
     */
    private void drawEdge(Graphics graphics, int width, int x1, int y1, int z1, int x2, int y2, int z2, Color color, boolean roundEnds) {
        if (width == 0) {
            return;
        }
        if (zBuffered) {
            int rgb = color.getRGB();
            if (width < 2) {
                drawDepthLine(x1, y1, z1, x2, y2, z2, rgb, rgb);
                return;
            }
            if (!antialiasEdges) {
                drawThickLine(width, x1, y1, z1, x2, y2, z2, rgb, roundEnds && !transparent);
                return;
            }
            int savedOffset = this.lineOffset;
            this.lineOffset = 0;
            drawSmoothLine(width, x1, y1, z1, x2, y2, z2, rgb, roundEnds && !transparent);
            this.lineOffset = savedOffset;
            return;
        }
        graphics.setColor(color);
        // On the Graphics path, a width of at least 2 that differs from thinLineWidth goes to
        // drawWideLine; all other widths use a one-pixel drawLine.
        if (width >= 2 && width != thinLineWidth) {
            drawWideLine(graphics, width, x1, y1, x2, y2, roundEnds);
            return;
        }
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Clears tags 1, 12 and 11 on every vertex, both here and in controller, and always returns
     * true.
     */
    public boolean clearVertexTags() {
        for (int v = 0; v < vertexCount; v++) {
            vertices[v].clearTag(1);
            controller.clearVertexTag(v, 1);
            vertices[v].clearTag(12);
            controller.clearVertexTag(v, 12);
            vertices[v].clearTag(11);
            controller.clearVertexTag(v, 11);
        }
        return true;
    }

    /**
     * An unchanged count returns before super is called; otherwise existing field arrays are kept
     * up to the smaller count and any new slots stay null.
     */
    public void setFieldCount(int count) {
        if (count == fieldCount) {
            return;
        }
        IntVector[][] arrays = new IntVector[count][];
        for (int k = 0; k < Math.min(count, fieldCount); k++) {
            arrays[k] = vertexFieldArrays[k];
        }
        vertexFieldArrays = arrays;
        super.setFieldCount(count);
    }

    /**
     * Counts only vertices carrying tag 1; with no vertices the result is 0.
     */
    public int countTaggedVertices() {
        int count = 0;
        for (int v = 0; v < vertexCount; v++) {
            if (vertices[v].hasTag(1)) {
                count++;
            }
        }
        return count;
    }
}
