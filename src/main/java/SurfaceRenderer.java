import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

/*
 * Renders a polygon mesh, extending PolyMesh, either to an AWT Graphics or into a packed pixel
 * array with a per-pixel depth buffer. drawFaces draws a face's optional thick outline and then
 * each of its edges, taking colors from pickColor and, when tint is on, lighting them through
 * accumulateLighting and applyTintColor. drawLabel lays out text from a per-label int array and
 * either draws it directly or rasterises it off-screen and composites the pixels into indexMap2
 * under a depth test. Many boolean fields act as shared mode switches; drawFaces clears some of
 * them for a while and restores them before it returns. setMaterials, setDim and setSmoothed keep
 * derived state (the pending-update flag, vector sizes, tint arrays) consistent with their inputs.
 */
public final class SurfaceRenderer extends PolyMesh {

    /**
     * Pixel reader created anew for each label in drawLabel; it is transient, so it is not
     * serialized.
     */
    public transient PixelGrabber grabber;

    /**
     * Destination for grabbed label pixels, row-major with a stride of bufferWidth; drawLabel
     * reads it only after grabPixels has filled it.
     */
    public transient int[] bufferPixels;


    public LightSource[] lightSources;

    /**
     * Opaque white as packed ARGB; drawLabel treats grabbed pixels of exactly this value as
     * background and skips them.
     */
    public static final int WHITE_ARGB =
            java.awt.Color.white.getRGB();

    /**
     * Set by setMaterials when an enabled light has lightType 2 or 3; it stays false for a null or
     * empty light array.
     */
    public boolean hasPendingUpdate = false;

    /**
     * Screen positions per vertex; selectVerticesInRect reads data[0] as x and data[1] as y.
     */
    public IntVector[] nodes;

    public float[][] cellWeights;

    public int[][] cellTriples;

    public float alpha;


    public boolean depthTest;

    public boolean useTint = false;

    public boolean alphaBlend;

    /**
     * Divides lineWidth2 to give the label font scale and multiplies text extents in drawLabel;
     * with unitScale 1 and lineWidth2 2, label fonts are drawn at double size.
     */
    public static int unitScale = 1;

    public transient Graphics graphics;

    /**
     * Per-pixel depth indexed [y][x]; drawLabel compares z + depthBias against it and stores z
     * wherever it writes a pixel.
     */
    public int[][] depthBuffer;

    public ViewController activeShader = null;
    public float[] diffuseRgb = new float[3];
    public float[] rgbOffset = new float[3];
    public DoubleVector lightDir = new DoubleVector(3);

    public DoubleVector[] outlineStrips;

    public float[][] weights;

    /**
     * Packed ARGB canvas pixels in row-major order, with rows canvasSize.width long; drawLabel
     * composites label text into it.
     */
    public int[] indexMap2;

    public boolean dirty3;

    public int[] rowIndex;

    public Color baseColor2;

    public DoubleVector ambientLight;

    public PgGeometry controller;

    public DoubleVector tempH;

    public boolean paintFaces;

    public boolean paintSegments;

    public float[][] polyTint;

    public boolean mirror;

    public boolean drawFaceOutlines;

    public boolean gradientMode;

    /**
     * Added to a label's z before the depth comparison, so with a positive
     * ViewController.baseSize, text at the same depth as the stored surface still counts as
     * closer.
     */
    public int depthBias = 5 * ViewController.baseSize;

    public int depthStep = -30 * ViewController.baseSize;

    /**
     * Scratch red, green and blue channels, unpacked from a packed ARGB color before an edge is
     * drawn.
     */
    public int[] channelBuf;

    /**
     * Per-corner color channel arrays consulted when gradientEnabled is set; drawFaces fills
     * entries 0 to 3 for each edge.
     */
    public int[][] edgeColorBuffer;

    /**
     * Holds the edgeColorBuffer entries as they were on entry to drawFaces, so they can be put
     * back after the per-edge overwrites.
     */
    public int[][] edgeBackup;

    public boolean backfaceCull;

    /**
     * Draws face i, whose count projected corners are in x2, y2 and z2. It may first draw a thick
     * outline of the whole polygon, then draws each edge either as a boundary segment in the grid
     * color, where the neighbouring face's hidden state differs, or as a shaded mesh edge. Edge j
     * runs from corner j+1 to corner j+2 modulo count, so for count 3 the edges j=0,1,2 draw 1-2,
     * 2-0 and 0-1. Fewer than two corners draw nothing.
     */
    private void drawEdges(
            java.awt.Graphics g,
            int i,
            int count,
            int[] x2,
            int[] y2,
            int[] z2,
            DoubleVector[] vectors) {

        if (count < 2) {
            return;
        }

        Color col;

        // Mesh edges are edgeWidth scaled by lineWidth2; for example, 1.5 times 2 gives 3.0.
        double meshEdgeWidth = edgeWidth * lineWidth2;
        int baseEdgeWidth = (int) meshEdgeWidth;

        // The whole-polygon outline is drawn only when dirty3 is set and plainMode is not.
        boolean outlineWholePolygon = dirty3 && !noFade;

        // Outline of the whole polygon
        if (outlineWholePolygon) {
            g.setColor(baseColor2);

            int outlineRgb = baseColor2.getRGB();

            // Lighting, full blending and tint are switched off so the outline is drawn in the
            // flat baseColor2; both branches below run under these values before they are
            // restored.
            boolean savedGradientEnabled = gradientEnabled;
            boolean savedBlendFull = blendFull;
            boolean savedUseTint = useTint;
            gradientEnabled = false;
            blendFull = false;
            useTint = false;

            if (gradientMode) {
                // In gradient mode alphaBlend is also cleared for the outline and restored
                // straight after it.
                boolean savedAlphaBlend = alphaBlend;
                alphaBlend = false;

                int outlineWidth;
                if (forceOutline && count >= 3) {
                    // With forceOutline the width is scaled by depthScale at the mean depth of the
                    // first three corners and rounded to nearest: width 3 and scale 0.8 give
                    // (int)(2.4+0.5)=2. The outline is never thinner than 2*lineWidth2.
                    double avgz = (z2[0] + z2[1] + z2[2]) / 3.0F;
                    outlineWidth = (int) (meshEdgeWidth * depthScale((float) avgz) + 0.5);
                } else {
                    outlineWidth = (int) meshEdgeWidth;
                }
                drawThickPolygon(g, Math.max(2 * lineWidth2, outlineWidth), x2, y2, z2, count, !isFaceHidden(i), outlineRgb);
                alphaBlend = savedAlphaBlend;

            } else {

                int outlineWidth;
                if (forceOutline && count >= 3) {
                    double avgz = (z2[0] + z2[1] + z2[2]) / 3.0F;
                    outlineWidth = (int) (meshEdgeWidth * depthScale((float) avgz) + 0.5);
                } else {
                    outlineWidth = (int) meshEdgeWidth;
                }

                drawThickPolygon(g, Math.max(2 * lineWidth2, outlineWidth), x2, y2, z2, count, !isFaceHidden(i), outlineRgb);
            }

            useTint = savedUseTint;
            blendFull = savedBlendFull;
            gradientEnabled = savedGradientEnabled;
        }

        // Face-level color, lit at the face's first vertex with its alternate normal when tint is
        // on.
        col = pickColor(i, -1);
        if (useTint && faceNormals != null) {
            accumulateLighting(vertices[faces[i].data[0]], faceNormals[i], lightSources);
            col = applyTintColor(col, diffuseRgb, rgbOffset);
        }

        // Boundary edges are drawn only when boundary edges and points are both shown, alternate
        // face normals exist, and the face is not both culled and clipped.
        boolean drawBoundaryEdges = (showSharpEdges && drawFaceOutlines && (faceNormals != null) && (!backfaceCull || !clipped));

        // Save the corner colors so the per-edge overwrites below can be undone at the end.
        if (gradientEnabled) {
            for (int j = 0; j < count; j++) {
                edgeBackup[j] = edgeColorBuffer[j];
            }
        }

        for (int j = 0; j < count; j++) {
            int k;
            // k is the face across this edge, read from faceAttributes; clipped faces have no
            // neighbour, so k is -1 and only the plain edge branch can apply.
            if (!clipped) {
                k = faceAttributes[i].data[j];
                // When mirror, gradientMode and blendFull are all set, an edge shared with a
                // higher-numbered face is skipped, so each shared edge is drawn once, by the
                // lower-indexed face; k of -1 is always drawn.
                if (!mirror || !gradientMode || !blendFull || k <= i) {
                } else {
                    continue;
                }
            } else {
                k = -1;
            }

            int nl = (j + 1) % count;
            int nnl = (j + 2) % count;

            if (drawBoundaryEdges && (k != -1) && isFaceHidden(i) != isFaceHidden(k)) {
                // Only neighbours with an index below faceCount get a boundary segment.
                if (k < faceCount) {
                    Color boundaryColor;

                    boundaryColor = gridBack;
                    // fadeColor gets the current alpha and a fade amount: alpha itself when
                    // blendFull or plainMode is set, otherwise fadeRange*(1-alpha), e.g.
                    // 200*(1-0.25)=150.
                    if (this.labelPass) {
                        if (blendFull || noFade) {
                            boundaryColor = ColorUtil.fade(boundaryColor, this.alpha, alpha);
                        } else {
                            boundaryColor = ColorUtil.fade(boundaryColor, this.alpha, (this.fadeRange * (1.0 - this.alpha)));
                        }
                    }

                    if (this.gradientEnabled) {
                        // Unpack red, green and blue from the packed value; 0xFF336699 gives 0x33,
                        // 0x66 and 0x99.
                        int argb = boundaryColor.getRGB();
                        channelBuf[0] = (argb >> 16) & 0xff;
                        channelBuf[1] = (argb >> 8) & 0xff;
                        channelBuf[2] = (argb) & 0xff;

                        int ind = 0;
                        edgeColorBuffer[ind] = channelBuf;
                        edgeColorBuffer[ind + 1] = channelBuf;
                        edgeColorBuffer[ind + 2] = channelBuf;
                        edgeColorBuffer[ind + 3] = channelBuf;
                    }

                    // Boundary segments take their base width from shininess, not edgeWidth. With
                    // forceOutline it is depth-scaled at the mean depth of the two ends and
                    // rounded to nearest, and the last drawSegment argument is true when the width
                    // exceeds three times lineWidth2.
                    double componentWidthV = shininess * lineWidth2;
                    if (forceOutline) {
                        double avgz = (z2[nl] + z2[nnl]) / 2.0F;
                        componentWidthV *= depthScale((float) avgz);
                    }
                    int componentWidth = (int) (componentWidthV + 0.5);
                    drawSegment(g, componentWidth,
                            x2[nl], y2[nl], z2[nl], x2[nnl], y2[nnl], z2[nnl],
                            boundaryColor, componentWidth > 3 * lineWidth2);
                }
            } else if (showEdges) {
                // vind is the vertex at the edge's start corner; clipped faces use the face's
                // first vertex for color.
                int vind = faces[i].data[0];
                if (!clipped) {
                    vind = faces[i].data[nl];
                }
                // Per-vertex colors for both ends of the edge
                if (gradientEnabled) {
                    // With reuseEdgeColors the saved colors for the edge's two ends are taken from
                    // the backup; otherwise each end is colored by pickColor for its own vertex
                    // and lit with that vertex's normal when tint is on.
                    if (reuseEdgeColors) {
                        edgeColorBuffer[0] = edgeBackup[nl];
                        edgeColorBuffer[1] = edgeBackup[nnl];
                    } else {
                        col = pickColor(i, vind);
                        if (useTint && vertexNormals != null) {
                            accumulateLighting(vertices[vind], vertexNormals[vind], lightSources);
                            col = applyTintColor(col, diffuseRgb, rgbOffset);
                        }

                        int argb = col.getRGB();
                        channelBuf[0] = ((argb >> 16) & 0xff);
                        channelBuf[1] = ((argb >> 8) & 0xff);
                        channelBuf[2] = ((argb) & 0xff);

                        edgeColorBuffer[0] = channelBuf.clone();

                        int vind2 = faces[i].data[nnl];
                        col = pickColor(i, vind2);

                        if (useTint && vertexNormals != null) {
                            accumulateLighting(vertices[vind2], vertexNormals[vind2], lightSources);
                            col = applyTintColor(col, diffuseRgb, rgbOffset);
                        }

                        argb = col.getRGB();
                        channelBuf[0] = ((argb >> 16) & 0xff);
                        channelBuf[1] = ((argb >> 8) & 0xff);
                        channelBuf[2] = ((argb) & 0xff);

                        edgeColorBuffer[1] = channelBuf;
                    }

                    // Entries 2 and 3 repeat the two ends in reverse order, giving the four
                    // corners of the thick segment the colors start, end, end, start.
                    edgeColorBuffer[2] = edgeColorBuffer[1];
                    edgeColorBuffer[3] = edgeColorBuffer[0];

                } else {

                    // Without gradients one color serves the whole edge: it is lit with the start
                    // vertex's normal or, failing that, with the face's alternate normal evaluated
                    // at tempH.
                    col = pickColor(i, vind);
                    if (useTint && vertexNormals != null) {
                        accumulateLighting(vertices[vind], vertexNormals[vind], lightSources);
                        col = applyTintColor(col, diffuseRgb, rgbOffset);
                    } else if (useTint && faceNormals != null) {
                        accumulateLighting(tempH, faceNormals[i], lightSources);
                        col = applyTintColor(col, diffuseRgb, rgbOffset);
                    }
                }

                // Same depth scaling and rounding as the outline, but applied per edge at the mean
                // depth of its two ends.
                int drawnEdgeWidth;
                if (forceOutline) {
                    double avgz = (z2[nl] + z2[nnl]) / 2.0F;
                    drawnEdgeWidth = (int) (meshEdgeWidth * depthScale((float) avgz) + 0.5);
                } else {
                    drawnEdgeWidth = (int) meshEdgeWidth;
                }

                drawSegment(g, drawnEdgeWidth,
                        x2[nl], y2[nl], z2[nl], x2[nnl], y2[nnl], z2[nnl],
                        col, drawnEdgeWidth > 3 * lineWidth2);
            }

        }

        // Restore the corner colors saved on entry, so edgeColorBuffer is as it was before the
        // call.
        if (gradientEnabled) {
            for (int j = 0; j < count; j++) {
                edgeColorBuffer[j] = edgeBackup[j];
            }
        }
    }

    // Selection
    public boolean selectVerticesInRect(
            Rectangle r, int flag) {

        int i;

        for (i = 0; i < vertexCount; i++) {
            if (r.contains(
                    nodes[i].data[0],
                    nodes[i].data[1])) {
                vertices[i].setAttribute(flag);
                controller.setVertexAttribute(i, flag);
            }
        }
        return true;
    }

    /**
     * Stores the lights and sets hasPendingUpdate when at least one enabled light has lightType 2
     * or 3; the loop stops at the first match.
     */
    public void setMaterials(LightSource[] ls) {
        lightSources = ls;

        hasPendingUpdate = false;
        if (lightSources == null || lightSources.length == 0) {
            return;

        }

        for (int i = 0; i < lightSources.length; i++) {
            boolean loc = (lightSources[i].switchedOn
                    && (ls[i].lightType == 2
                            || ls[i].lightType == 3));
            if (loc) {
                hasPendingUpdate = true;
                break;
            }
        }
    }

    // override the dimension
    public void setDim(int newDim) {
        if (newDim == dim) {
            return;
        }

        // The superclass updates dim first; the resizes below read the new value.
        super.setDim(newDim);

        axisVectors = DoubleVector.ensureArrayDim(axisVectors, 2, dim);

        if (tempH != null) {
            tempH.resize(dim);
        }

        if (diffuseLight != null) {
            diffuseLight.resize(dim + 1);
        }

        if (normalMatrix != null) {
            normalMatrix.resize(dim);
        }

        if (ambientLight != null) {
            ambientLight.resize(dim);
        }
    }

    /**
     * Draws label i's text at screen point (x, y) with depth z, using gap as an extra gap in
     * justification. In the label's int array labelStyle, labelStyle[0] and labelStyle[1] are
     * offsets in units of lineWidth2, labelStyle[2] and labelStyle[3] pick horizontal and vertical
     * justification, and labelStyle[4] picks a font when the label has no font name. A null or
     * empty string draws nothing.
     */
    private void drawLabel(Graphics g, String string,
            int x, int y, int z, int gap, int i) {
        if (string == null || string.equals("")) {
            return;
        }

        int[] labelStyle = labelLayouts[i].data;
        Font f2 = null;
        int fontScale = lineWidth2 / unitScale;

        // A named font uses the label's own size and style times fontScale; otherwise the
        // environment font for labelStyle[4] is rebuilt only when fontScale is not 1.
        int sizeRaw = (int) labelFontSizes.get(i);

        Font font;
        if (labelFontNames[i] != null) {
            font = new Font(labelFontNames[i], labelFontStyles.get(i), sizeRaw * fontScale);
        } else {
            font = AppEnvironment.getFont(labelStyle[4]);
            if (fontScale != 1) {
                font = new Font(font.getName(), font.getStyle(), font.getSize() * fontScale);
            }
        }

        g.setFont(font);
        int xJust = 0, yJust = 0;

        FontMetrics metrics = g.getFontMetrics();
        // Justification
        if (labelStyle[2] == 0) {
            xJust = gap;
        } else if (labelStyle[2] == 1) {
            xJust = -metrics.stringWidth(string) * unitScale / 2;
        } else if (labelStyle[2] == 2) {
            xJust = -metrics.stringWidth(string) * unitScale - gap;

        }

        // labelStyle[3] value 2 moves the text down by two thirds of the line height plus gap, 1 by a
        // third, and 0 lifts it by gap; a height of 15 with code 1 gives yJust 5.
        if (labelStyle[3] == 2) {
            yJust = 2 * metrics.getHeight() * unitScale / 3 + gap;
        } else if (labelStyle[3] == 1) {
            yJust = metrics.getHeight() * unitScale / 3;
        } else if (labelStyle[3] == 0) {
            yJust = -gap;
        }

        // Render the string off-screen and composite it into the pixel
        // buffer with a depth test.
        if (gradientMode) {
            // check that the buffer size is large enough:
            boolean bufferTooSmall
                    = (metrics.stringWidth(string) > bufferWidth
                            || metrics.getHeight() > bufferHeight);

            // Text that does not fit regrows the buffer with headroom, to 1.2 times the string
            // width and 2.2 times the line height: 100 by 15 becomes 120 by 33.
            if (bufferTooSmall) {
                bufferWidth = (int) (1.2 * metrics.stringWidth(string));
                bufferHeight = (int) (1.1 * (metrics.getHeight() << 1));
                ensureBuffer();
            } else if (buffer == null) {
                ensureBuffer();
            }

            // now clear the buffer:
            clearBuffer(labelColors[i]);

            // Every grabbed pixel that is not pure white gets this single mixed color, so only the
            // glyph shape comes from the buffer.
            int textRgb = ColorUtil.visibleColor(baseColor2, labelColors[i], Color.white, 60).getRGB();

            // now draw the string into it:
            if (graphics.getFont() != font) {
                graphics.setFont(font);
            }
            // The baseline sits at half the buffer height, and baseY adds the same half back, so
            // the baseline lands at y plus the offsets.
            graphics.drawString(string, 0,
                    bufferHeight >> 1);

            // now grab the pixels from the buffer, starting at its top row
            try {
                grabber = new PixelGrabber(buffer, 0, 0, bufferWidth, bufferHeight,
                        bufferPixels, 0, bufferWidth);
                // grabPixels blocks until bufferPixels is filled; if the thread is interrupted,
                // the label is dropped.
                grabber.grabPixels();
            } catch (InterruptedException e) {
                return;
            }

            // now copy to the canvas, compositing with the background:
            int pix = 0;
            // A row is skipped whole when its start index falls before the canvas or within two
            // buffer widths of its end, which keeps the bufferWidth writes after it inside
            // indexMap2.
            int maxIndex = indexMap2.length - 2 * bufferWidth;
            int baseX = (x + labelStyle[0] * lineWidth2 + xJust);
            int baseY = (y + labelStyle[1] * lineWidth2 + yJust + (bufferHeight >> 1));
            for (int yp = 0; yp < bufferHeight; yp++) {
                // Buffer row yp goes to canvas row baseY - (bufferHeight - yp); with bufferHeight
                // 30, row 15 lands on y plus the offsets.
                int ty = baseY - (bufferHeight - yp);
                int tx = baseX;
                int canvasIndex = ty * canvasSize.width + tx;
                if (canvasIndex < 0 || canvasIndex > maxIndex) {
                    // keep the source index on the matching row
                    pix += bufferWidth;
                    continue;
                }

                for (int xp = 0; xp < bufferWidth; xp++) {
                    // Columns off either canvas edge and white background pixels are skipped, but
                    // all three indices still advance.
                    if (tx >= 0 && tx < canvasSize.width
                            && bufferPixels[pix] != WHITE_ARGB) {
                        // With depthTest the pixel is always written, blended by blendPixel using
                        // the closer result; without it, the flat text color is written only where
                        // the label is closer. Every written pixel takes the label's z.
                        boolean closer = z + depthBias > depthBuffer[ty][tx];
                        int newRgb = textRgb;
                        if (depthTest) {
                            newRgb = blendPixel(indexMap2[canvasIndex], textRgb, 0, baseColor3, closer, tx, ty);
                        }

                        if (depthTest || closer) {
                            indexMap2[canvasIndex] = newRgb;
                            depthBuffer[ty][tx] = z;
                        }
                    }
                    tx++;
                    canvasIndex++;
                    pix++;
                }
            }

            if (bufferTooSmall) {
                setScale(lineWidth2);
            }

        } else {
            // Outside gradient mode the text is drawn straight to g with the same mixed color and
            // offsets, with no depth test.
            g.setColor(ColorUtil.visibleColor(baseColor2, labelColors[i], Color.white, 60));
            g.drawString(string,
                    (x + labelStyle[0] * lineWidth2 + xJust),
                    (y + labelStyle[1] * lineWidth2 + yJust));
        }
    }

    /**
     * Turns tinting on or off, allocating polyTint as pointCount rows of six floats and a
     * six-entry cellWeights when on, and dropping both when off. Tint then stays on only if the
     * normals its mode needs exist: edgeFields or faceNormals with paintSegments, faceNormalsAlt or
     * faceNormals with paintFaces, and faceNormals otherwise. bevelEnabled passes the same test and
     * is always cleared in the last case.
     */
    public void setSmoothed(boolean b) {
        if (useTint == b) {
            return;
        }

        useTint = b;
        if (useTint) {
            polyTint = new float[pointCount][6];
            cellWeights = new float[6][];
        } else {
            polyTint = null;
            cellWeights = null;
        }

        if (paintSegments) {
            useTint = useTint && (edgeFields != null || vertexNormals != null);
            bevelEnabled = bevelEnabled && (edgeFields != null || vertexNormals != null);
        } else if (paintFaces) {
            useTint = useTint && (faceNormals != null || vertexNormals != null);
            bevelEnabled = bevelEnabled && (faceNormals != null || vertexNormals != null);
        } else {
            useTint = useTint && (vertexNormals != null);
            bevelEnabled = false;
        }
    }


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
    /**
     * Face, vertex and display flags come from PolyMesh; every public tag or vertex setter here
     * applies its change locally and then repeats it on controller.
     */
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
     * Index of the vertex last picked by selectFirstVertexIn, or -1 when none was picked or after
     * setNodeState.
     */
    public int hoverIndex;
    public int imageWidth;
    public int imageHeight;
    /**
     * Selects the depth-buffered rasterizer and line helpers instead of plain Graphics fill and
     * draw calls.
     */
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
     * Per-face state vectors; a face whose entry carries tag 15 counts as hidden, and a null array
     * hides nothing.
     */
    /**
     * One array per field; setFieldCount resizes it and keeps the existing entries.
     */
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
    public boolean needSourceColors;
    public boolean clipEnabled;
    /**
     * Near and far depths used to normalize corner depth into the third texture coordinate.
     */
    public DoubleVector workVector;
    public DoubleVector workVector2;
    public boolean antialiasEdges = false;
    public boolean forceEdges = false;
    public boolean[] sharpVertices;
    public boolean sharpEnabled = false;
    public int extraCount = 0;
    /**
     * Allocated on first use by setPerspectiveParams.
     */
    public int[] perspectiveParams = null;
    /**
     * Off-screen image, its Graphics and its pixel array; ensureBuffer recreates all three
     * whenever the wanted size changes.
     */
    public transient Image buffer;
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
    /**
     * Unclipped faces with any corner deeper than cullDepth are skipped completely.
     */
    public boolean depthCull = true;
    public int cullDepth = 0;
    public boolean faceSelected = false;
    public boolean faceHidden = true;
    public boolean spareFlag = false;
    /**
     * Scratch for lighting and tinting; computeLighting leaves its result in lightScale and
     * lightOffset, which drawFace then copies per corner.
     */
    public float[] ambientRgb = new float[3];
    public int[] tintedRgb = new int[3];
    public int[] baseRgb = new int[3];
    public DoubleVector tmpVecA = new DoubleVector(3);
    public DoubleVector tmpVecB = new DoubleVector(3);
    public int defaultRgb = -16777216;
    public int[] spareInts;
    /**
     * Depth offsets scaled by ViewController.baseSize; drawThickLine swaps the fill and point
     * offsets for depthStep while it draws and then restores them.
     */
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
        if (face >= 0 && faceCount > face) {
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
            faceHidden = isFaceHidden(face);
            if (!showHidden && faceHidden) {
                return;
            }
            // Each tag counts only when both showTags and markFaces are on; faceColor uses the
            // three flags to choose the colour.
            boolean tag12 = selectionEnabled && markFaces && faces[face].hasAttribute(12);
            boolean tag11 = selectionEnabled && markFaces && faces[face].hasAttribute(11);
            boolean selected = selectionEnabled && markFaces && faces[face].hasAttribute(1);
            faceSelected = selected;
            boolean hasColor = faces[face].getURL() != null;
            // Reset for every face, because the field still holds the previous face's result.
            clipped = false;
            if (clipEnabled && clipBounds != null) {
                int outside = 0;
                int v = 0;
                // count the vertices lying outside the clip box
                while (v < length) {
                    // Corners are moved by worldMatrix and cameraMatrix before the test; the 1e-10
                    // tolerance keeps corners lying on a box face inside.
                    applyViewMatrix(clipVertices[v], vertices[faces[face].data[v]], transformMatrix, ctrlPoints);
                    int axis = 0;
                    // Axes are tested in order and the loop stops at the first one that fails, so
                    // a corner outside on both x and y still adds only one to outside.
                    while (true) {
                        if (!(clipVertices[v].data[axis] < clipBounds[0].data[axis] - 1e-10) && !(clipVertices[v].data[axis] > clipBounds[1].data[axis] + 1e-10)) {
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
                    if (useTint && bevelEnabled && (vertexNormals != null || faceNormals != null)) {
                        for (int k = 0; k < length; k++) {
                            int vertex = faces[face].data[k];
                            if (vertexNormals != null && (!sharpEnabled || !sharpVertices[vertex])) {
                                accumulateLighting(vertices[vertex], vertexNormals[vertex], lightSources);
                            } else {
                                accumulateLighting(vertices[vertex], faceNormals[face], lightSources);
                            }
                            int c = 0;
                            do {
                                vertexLight[k][c] = diffuseRgb[c];
                                vertexLight[k][c + 3] = rgbOffset[c];
                            } while (++c < 3);
                        }
                    }
                    if (this.gradientEnabled) {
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
                            if (showVertexTextures) {
                                sourceTexCoords[k].copyFrom(vertexTextures[faces[face].data[k]]);
                            } else if (showFaceTextures) {
                                sourceTexCoords[k].copyFrom(faceTextures[face][k]);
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
                        if (!(clipBounds[0].data[axis] > clipBounds[1].data[axis])) {
                            clipped = true;
                            DoubleVector[] tex = null;
                            if (textured) {
                                tex = sourceTexCoords;
                            }
                            length = clipPolygon(length, clipVertices, vertexIndices, tex, vertexRgb, vertexLight, axis, clipBounds[0].data[axis], clipBounds[1].data[axis]);
                        }
                    } while (++axis < 3);
                    // Clipped positions are projected with the host's matrix 1 into integer screen
                    // coordinates.
                    for (int k = 0; k < length; k++) {
                        projectPoint(projected, clipVertices[k], host.getCameraMatrix(1));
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
                if (!clipEnabled || !backfaceCull) {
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
                    if (useTint && bevelEnabled && (vertexNormals != null || faceNormals != null)) {
                        for (int k = 0; k < length; k++) {
                            int vertex = faces[face].data[k];
                            if (vertexNormals != null && (!sharpEnabled || !sharpVertices[vertex])) {
                                accumulateLighting(vertices[vertex], vertexNormals[vertex], lightSources);
                            } else {
                                accumulateLighting(vertices[vertex], faceNormals[face], lightSources);
                            }
                            int c = 0;
                            do {
                                vertexLight[k][c] = diffuseRgb[c];
                                vertexLight[k][c + 3] = rgbOffset[c];
                            } while (++c < 3);
                        }
                    }
                    if (this.gradientEnabled) {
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
                                if (showVertexTextures) {
                                    texCoords[k].copyFrom(vertexTextures[faces[face].data[k]]);
                                } else if (showFaceTextures) {
                                    texCoords[k].copyFrom(faceTextures[face][k]);
                                }
                            }
                        } else {
                            for (int k = 0; k < length; k++) {
                                if (showVertexTextures) {
                                    texCoords[k].copyFrom(vertexTextures[faces[face].data[k]]);
                                } else if (showFaceTextures) {
                                    texCoords[k].copyFrom(faceTextures[face][k]);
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
                    if (useTint && bevelEnabled && (vertexNormals != null || faceNormals != null)) {
                        for (int k = 0; k < length; k++) {
                            int vertex = faces[face].data[k];
                            if (vertexNormals != null && (!sharpEnabled || !sharpVertices[vertex])) {
                                accumulateLighting(vertices[vertex], vertexNormals[vertex], lightSources);
                            } else {
                                accumulateLighting(vertices[vertex], faceNormals[face], lightSources);
                            }
                            int c = 0;
                            do {
                                sourceLight[k][c] = diffuseRgb[c];
                                sourceLight[k][c + 3] = rgbOffset[c];
                            } while (++c < 3);
                        }
                    }
                    // needSourceColors fills the source colours even when smoothColors is off.
                    if (this.gradientEnabled || needSourceColors) {
                        for (int k = 0; k < length; k++) {
                            int rgb = faceColor(face, k, tag12, tag11, selected, hasColor).getRGB();
                            sourceRgb[k][0] = rgb >> 16 & 0xff;
                            sourceRgb[k][1] = rgb >> 8 & 0xff;
                            sourceRgb[k][2] = rgb & 0xff;
                        }
                    }
                    if (textured) {
                        if (showVertexTextures) {
                            for (int k = 0; k < length; k++) {
                                sourceTexCoords[k].copyFrom(vertexTextures[faces[face].data[k]]);
                            }
                        } else if (showFaceTextures) {
                            for (int k = 0; k < length; k++) {
                                sourceTexCoords[k].copyFrom(faceTextures[face][k]);
                            }
                        }
                    }
                    clipped = false;
                    length = clipPolygon(face, length, polyX, polyY, polyZ, vertexIndices, texCoords, sourceTexCoords, vertexRgb, sourceRgb, vertexLight, sourceLight);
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
                double near = minDepth;
                double far = maxDepth;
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
            passFill = showFaces || selected;
            passEdges = showEdges || showBoundaries && showFaceEdges;
            passOutline = false;
            passBlend = false;
            // A corner index of -1 asks faceColor for the colour of the whole face.
            Color color = faceColor(face, -1, tag12, tag11, selected, hasColor);
            // Flat lighting uses the first corner's position and the face normal; the colour is
            // tinted here only on the Graphics path.
            if (useTint && (!bevelEnabled || !gradientMode) && faceNormals != null) {
                accumulateLighting(vertices[faces[face].data[0]], faceNormals[face], lightSources);
                if (!gradientMode) {
                    color = applyTintColor(color, diffuseRgb, rgbOffset);
                }
            }
            if (showFaces || selected) {
                // Edges stay in passEdges during filling only when the face is depth-buffered,
                // filled, not in outline mode and drawn with lines thinner than 2.
                if (!gradientMode || !(lineWidth < 2.0) || !showFaces || outlineMode) {
                    passEdges = false;
                }
                if (gradientMode) {
                    if (lineWidth < 2.0) {
                        // edgeRgb is prepared only for thin lines, which is the only case where
                        // passEdges can still be set.
                        edgeColor2 = edgeAlphaMask | pickColor(face, -1).getRGB();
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
                            this.triLight = new float[3][];
                            triTexCoords = new DoubleVector[3];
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
                                if (useTint) {
                                    this.triLight[c] = vertexLight[triangles[t][c]];
                                }
                                if (textured) {
                                    triTexCoords[c] = texCoords[triangles[t][c]];
                                }
                            } while (++c < 3);
                            fillShape(triX, triY, triZ, 3, this.triRgb, rgb, this.triLight, triTexCoords);
                        }
                    } else {
                        fillShape(polyX, polyY, polyZ, length, vertexRgb, rgb, vertexLight, texCoords);
                    }
                } else {
                    // On the Graphics path, transparency becomes alpha; a transparency of 0.5
                    // gives 255 * 0.5 = 127.
                    if (transparent) {
                        color = ColorUtil.withAlpha(color, (int) (255.0F * (1.0 - transparency)));
                    }
                    if (alphaBlend) color = ColorUtil.fade(color, alpha, fadeRange * (1.0 - alpha));
                    graphics.setColor(color);
                    graphics.fillPolygon(polyX, polyY, length);
                    if (textured && length > 2 && graphics instanceof java.awt.Graphics2D) {
                        drawTexture((java.awt.Graphics2D) graphics, length);
                    }
                }
            }
            // Flags for the edge stage; blending is asked for only on transparent faces that are
            // not filled.
            passFill = true;
            passEdges = false;
            passOutline = true;
            passBlend = !showFaces && transparent;
            // Without edge display, outline mode still draws edges; otherwise edges are drawn here
            // unless the fill pass already carried them, with forceEdges and wide antialiased
            // lines always drawing here.
            if (!showEdges && (!showBoundaries || !showFaceEdges)) {
                if (outlineMode) {
                    drawEdges(graphics, face, length, polyX, polyY, polyZ, texCoords);
                }
            } else if (forceEdges || antialiasEdges && lineWidth > 1.0 || !gradientMode || !(lineWidth < 2.0) || !showFaces || outlineMode) {
                // drawEdges reads the smoothColors field, so it is narrowed by smoothEdges for the
                // call and restored afterwards.
                boolean smooth = this.gradientEnabled;
                this.gradientEnabled = this.gradientEnabled && smoothEdges;
                drawEdges(graphics, face, length, polyX, polyY, polyZ, texCoords);
                this.gradientEnabled = smooth;
            }
            // Extras are skipped for a face that plane clipping has cut.
            if (showSharpEdges && (!backfaceCull || !clipped)) {
                drawOutline(graphics, face, length, polyX, polyY, polyZ);
            }
            // skipVertices suppresses vertex drawing whatever the other flags say.
            if (!skipVertices && (showVertices || showSelectedVertices && colorDirty || markVertices || vertexMarks)) {
                drawVertices(graphics, face, length, vertexIndices);
            }
            // The label sits at the integer mean of the screen corners and at the greatest corner
            // depth; corners (0,0), (10,0), (10,10) and (0,10) give (5,5).
            if ((showFaceLabels || showFaceNames) && (showFaces || selectionEnabled && markFaces)) {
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
            if (showFaceNormals) {
                drawFaceNormal(graphics, face, length, polyX, polyY, polyZ);
            }
            if (vertexMarks) {
                drawFaceVectors(graphics, face, length, polyX, polyY, polyZ, vertexIndices);
            }
            return;
        }
    }

    /**
     * Graphics path of texturing: maps the image affinely by the first three corners' texture
     * coordinates (pixel units, v counted from the bottom row) and draws it clipped to the face.
     */
    private void drawTexture(java.awt.Graphics2D graphics, int length) {
        if (textureImage == null) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(imageWidth, imageHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
            textureImage = image;
        }
        double[] u = new double[3], v = new double[3];
        for (int k = 0; k < 3; k++) {
            u[k] = texCoords[k].data[0] + 0.5;
            v[k] = imageHeight - 0.5 - texCoords[k].data[1];
        }
        java.awt.geom.AffineTransform map = new java.awt.geom.AffineTransform(polyX[1] - polyX[0], polyY[1] - polyY[0], polyX[2] - polyX[0], polyY[2] - polyY[0], polyX[0], polyY[0]);
        try {
            map.concatenate(new java.awt.geom.AffineTransform(u[1] - u[0], v[1] - v[0], u[2] - u[0], v[2] - v[0], u[0], v[0]).createInverse());
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            return;
        }
        java.awt.Graphics2D g = (java.awt.Graphics2D) graphics.create();
        g.clip(new java.awt.Polygon(polyX, polyY, length));
        g.drawImage(textureImage, map, null);
        g.dispose();
    }

    /**
     * Clears the tag on the face here and on the same face in controller.
     */
    public void clearFaceTag(int face, int tag) {
        this.faces[face].clearAttribute(tag);
        this.controller.clearFaceAttribute(face, tag);
    }

    /**
     * Updates the local vertex, copies the coordinates into the controller's own vertex object,
     * and returns the controller's result for setting it.
     */
    public boolean setVertexCoords(int index, DoubleVector coords) {
        this.setVertex(index, coords);
        DoubleVector target = ((PolyMesh) this.controller).getVertex(index);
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
    public void setNodeState(int vertex, int tag) {
        if (vertex >= 0 && vertex < this.vertexCount) {
            this.vertices[vertex].clearAttribute(tag);
            this.controller.clearVertexAttribute(vertex, tag);
        }

        this.hoverIndex = -1;
        return;
    }

    /**
     * Tags only the first vertex, in index order, whose screen position lies in rect, and returns
     * its index, or -1 when none does.
     */
    public int selectFirstVertexIn(Rectangle rect, int tag) {
        this.hoverIndex = -1;

        for (int i = 0; i < this.vertexCount; ++i) {
            if (rect.contains(this.nodes[i].data[0], this.nodes[i].data[1])) {

                this.vertices[i].setAttribute(tag);
                this.controller.setVertexAttribute(i, tag);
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
    public void setPerspectiveParams(int first, int second) {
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
    public void setModel(PgGeometry model) {
        if (model != null) {
            this.controller = model;
            this.setKind(this.controller.getKind());
            this.setName(model.getName() + "_" + AppEnvironment.translate(15024));
            this.attachModel(this.controller);
        }

    }

    public PgGeometry getModel() {
        return this.controller;
    }

    /**
     * A face gets tag 1, here and in controller, as soon as any one of its corners lies in rect;
     * nodes must hold current screen positions.
     */
    public void selectFacesInRect(Rectangle rect) {
        int faceTotal = this.getFaceCount();
        if (faceTotal != 0) {

            for (int f = 0; f < faceTotal; ++f) {
                int size = this.faces[f].size();

                for (int k = 0; k < size; ++k) {
                    int vertex = this.faces[f].data[k];
                    if (rect.contains(this.nodes[vertex].data[0], this.nodes[vertex].data[1])) {
                        this.faces[f].setAttribute(1);
                        this.controller.setFaceAttribute(f, 1);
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
                this.labelFontNames[k] = texts[k];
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

    private boolean isFaceHidden(int face) {
        if (this.faceNormalTips == null) {
            return false;
        }
        return this.faceNormalTips[face].hasAttribute(15);
    }

    /**
     * The image is recreated only when it is missing or its size differs from bufferWidth by
     * bufferHeight, and the pixel array is replaced together with it.
     */
    private void ensureBuffer() {
        if (this.buffer == null || this.buffer.getWidth(null) != this.bufferWidth
                || this.buffer.getHeight(null) != this.bufferHeight) {
            this.buffer = ((SceneCanvas) this.host).createImage(this.bufferWidth, this.bufferHeight);
            if (this.graphics != null) this.graphics.dispose();
            this.graphics = this.buffer.getGraphics();

            this.bufferPixels = new int[this.bufferWidth * this.bufferHeight];
        }

    }

    public int getExtraCount() {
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
        int near = minDepth;
        int far = maxDepth;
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
        if (gradientEnabled) {
            rgbs = vertexRgb;
        }
        float[][] light = null;
        if (bevelEnabled) {
            light = vertexLight;
        }
        // The fill offset is replaced by depthStep only for this quad and restored right after.
        int savedFill = this.depthBias;
        this.depthBias = depthStep;
        fillShape(quadX, quadY, quadZ, count, rgbs, rgb, light, texCoords);
        this.depthBias = savedFill;
        // Round ends are points of radius (1 + width) >> 1 at both endpoints, so width 5 gives 3;
        // roundPoints is turned off for these calls and restored afterwards.
        if (roundEnds) {
            boolean savedRound = this.showVertexExtra;
            this.showVertexExtra = false;
            // The points get the tinted colour here, because drawPoint is given only a plain rgb.
            if (useTint) {
                rgb = applyTintInt(rgb, diffuseRgb, rgbOffset);
            }
            int savedPoint = this.depthBias2;
            this.depthBias2 = depthStep;
            drawDisc(x1, y1, 1 + width >> 1, rgb, z1);
            drawDisc(x2, y2, 1 + width >> 1, rgb, z2);
            this.depthBias2 = savedPoint;
            this.showVertexExtra = savedRound;
        }
    }

    /**
     * Width 0 draws nothing; depth-buffered lines narrower than 2 use drawDepthLine, wider ones
     * use a thick quad or a smooth line, and transparent faces lose their round ends.
     */
    private void drawSegment(Graphics graphics, int width, int x1, int y1, int z1, int x2, int y2, int z2, Color color, boolean roundEnds) {
        if (width == 0) {
            return;
        }
        if (gradientMode) {
            int rgb = color.getRGB();
            if (width < 2) {
                drawShadedLine(x1, y1, z1, x2, y2, z2, rgb, rgb);
                return;
            }
            if (!antialiasEdges) {
                drawThickLine(width, x1, y1, z1, x2, y2, z2, rgb, roundEnds && !transparent);
                return;
            }
            int savedOffset = this.lineOffset;
            this.lineOffset = 0;
            drawThickLine2(width, x1, y1, z1, x2, y2, z2, rgb, roundEnds && !transparent);
            this.lineOffset = savedOffset;
            return;
        }
        graphics.setColor(color);
        // On the Graphics path, a width of at least 2 that differs from thinLineWidth goes to
        // drawWideLine; all other widths use a one-pixel drawLine.
        if (width >= 2 && width != thinLineWidth) {
            drawThickLine(graphics, width, x1, y1, x2, y2, roundEnds);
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
            vertices[v].clearAttribute(1);
            controller.clearVertexAttribute(v, 1);
            vertices[v].clearAttribute(12);
            controller.clearVertexAttribute(v, 12);
            vertices[v].clearAttribute(11);
            controller.clearVertexAttribute(v, 11);
        }
        return true;
    }

    /**
     * An unchanged count returns before super is called; otherwise existing field arrays are kept
     * up to the smaller count and any new slots stay null.
     */
    public void setVertexFieldCount(int count) {
        if (count == vertexFieldCount) {
            return;
        }
        IntVector[][] arrays = new IntVector[count][];
        for (int k = 0; k < Math.min(count, vertexFieldCount); k++) {
            arrays[k] = vectorTips[k];
        }
        vectorTips = arrays;
        super.setVertexFieldCount(count);
    }

    /**
     * Counts only vertices carrying tag 1; with no vertices the result is 0.
     */
    public int countTaggedVertices() {
        int count = 0;
        for (int v = 0; v < vertexCount; v++) {
            if (vertices[v].hasAttribute(1)) {
                count++;
            }
        }
        return count;
    }

    /*
     * Rasterizes projected line segments into a per-pixel index map and passes face outline edges to
     * drawSegment; helper methods compute stroke widths and map model vectors to screen coordinates.
     * projectPoint turns a vector into an integer x, y and depth, using the orthographic or the
     * perspective path depending on whether perspectiveParams is null. rasterizeLine walks the segment
     * between two such points with Bresenham steps. It stores points carrying interpolated depth,
     * gradient, bevel and UV values, and flags each covered pixel in indexMap2 and indexBuffer.
     * applyViewMatrix chains an optional projection, a view-mode division and an optional unprojection
     * through the scratch vectors diffuseLight, normalMatrix and projection. The interpolation arrays,
     * those scratch vectors and the count in indexBuffer.data[0] are instance state that every call
     * overwrites or extends.
     */

	/**
	 * Shared by all instances; when it is not 1, projectPoint multiplies the x and y sums by it
	 * before the depth-clip divide, and the perspective offsets xt and yt scale with it.
	 */
	public static int MinimumStrokeWidth = 1;
	/**
	 * Final multiplier for the widths from computeLineWidth and drawOutline; drawOutline also
	 * compares its width against three times this value.
	 */
	public int lineWidth2 = 1;
	public int dimCount;
	/**
	 * data[0] holds how many pixel indices follow it; rasterizeLine appends at ++count and writes
	 * the new count back.
	 */
	public IntVector indexBuffer;
	/**
	 * Row stride of indexMap2, so a pixel's index is y * width + x.
	 */
	public int width;
	public DoubleVector[] selectionTiles;
	// per-line interpolation buffers: start and step of the gradient color and of the bevel values
	public float[] edgeStart, colorStep2, colorScale, colorStep;
	/**
	 * When labelPass is set and blendFull is not, drawOutline blends with fadeRange * (1 - alpha);
	 * alpha 0.25 gives 150.
	 */
	public int fadeRange = 200;
	public DoubleVector projection, diffuseLight, normalMatrix;
	public boolean blendFull = false, forceOutline = false, useDepthClip = false;
	public PdMatrix viewProjection;
	public boolean labelPass = false, dirty = false;
	public DoubleVector[] lightVectors;
	public boolean textured = false, antialias = true;
	public int depthLimit = 0;
	public boolean drawEdges = false;
	/**
	 * Because rasterizeLine first masks with 0xFFFFFF, a covered pixel ends with bit 24 clear and
	 * bits 25 to 31 set.
	 */
	public static int DepthClipLimitAlpha = 0xFE000000;//high bits mark a pixel as covered by a line
	/**
	 * rasterizeLine uses capType only to decide how field 3 of each stored point is filled.
	 */
	public static int CAP_NONE = 1, CAP_BUTT = 2, CAP_FLAT = 3, JOIN_INNER = 4, JOIN_OUTER = 5, JOIN_MITER = 6, JOIN_BEVEL = 7, CAP_ROUND = 8;

	/**
	 * Widths start at baseLineWidth, optionally scaled per index. Outside forceOutline, marked
	 * ends add 2 or 3 and highlighting adds 4, while widths below 1 jump to 1, 2 or 3. Under
	 * forceOutline the width is multiplied by 1.2, 1.3 or 1.4 instead. For example, a base of 2
	 * with both ends marked gives 5 normally and 2.6 under forceOutline, before the lineWidth2
	 * factor.
	 */
	private double pointSize(int index, boolean highlighted, boolean selected, boolean startMarked, boolean endMarked) {
		double lineWidth = this.lineWidth;
		if (showGrid) lineWidth = vertexExtra.get(index);
		if (!forceOutline) {
			if (!highlighted && !selected) {
				if (endMarked && startMarked) {
					if (lineWidth < 1.0) lineWidth = 2.0;
					else lineWidth += 3.0;
				} else if (startMarked || endMarked) {
					if (lineWidth < 1.0) lineWidth = 1.0;
					else lineWidth += 2.0;
				}
			} else if (lineWidth < 1.0) {
				lineWidth = 3.0;
			} else {
				lineWidth += 4.0;
			}
		} else if (!highlighted && !selected) {
			if (endMarked && startMarked) lineWidth *= 1.3;
			else if (startMarked || endMarked) lineWidth *= 1.2;
		} else {
			lineWidth *= 1.4;
		}
		return lineWidth * lineWidth2;
	}

	public int getMinDepth() {
		return minDepth;
	}

	/**
	 * Values above 1 are stretched to 2v - 1, so 1.5 becomes 2.0, while values up to 1 are kept;
	 * drawOutline uses this value as its base stroke width.
	 */
	public void setShininess(double value) {
		shininess = value;
		if (shininess > 1) shininess =  2 * value - 1;
	}

	/**
	 * backColor is read after the superclass call and split into red, green and blue in the range
	 * 0 to 1, so a channel of 0x80 becomes about 0.502.
	 */
	public void setBackColor(Color c) {
		super.setBackColor(c);
		int idx = backColor.getRGB();
		ambientRgb[0] = ((idx >> 16) & 0xff) / 255.0f;
		ambientRgb[1] = ((idx >> 8)  & 0xff) / 255.0f;
		ambientRgb[2] = ((idx >> 0)  & 0xff) / 255.0f;
	}

	@Override
	public void setVertexField(int i, int vectorCount, int vectorDim) {
		super.setVertexField(i, vectorCount, vectorDim);
		vectorTips[i] = IntVector.resizeVectors(vectorTips[i], vectorCount, dimCount);
	}

	/**
	 * Returns the offset just past the last stored point, or -1 once result, or stepsUV when
	 * textured, has no room. Points are written into result and the parallel buffers starting
	 * at offset, and each marked pixel goes to indexMap2 and indexBuffer. When uv0 is non-null,
	 * uv1 must be too.
	 */
	private int rasterizeLine(int x0, int y0, int z0, int x1, int y1, int z1, int p0[], int p1[],
	                          float[][] stepBuffer, float b0[], float b1[], float[][] bevelBuffer,
	                          DoubleVector uv0, DoubleVector uv1,
	                          DoubleVector[] stepsUV, IntVector[] result, int offset,
	                          boolean checkVisibility, boolean le, boolean re, boolean recoverVertices, int capType) {

		// Bresenham line rasterization, storing every point with its interpolated values
		int firstAt = offset;
		// Nothing is written or marked if the start offset is already past capacity.
		if (offset >= result.length) return -1;

		if (gradientEnabled) {
			for (int j = 0; j < 3; j++) {
				// The gradient starts half a unit up so that truncating it later rounds to
				// nearest. The step holds the whole difference here and is divided by the step
				// count below.
				edgeStart[j] = p0[j] + .5f;
				colorStep2[j] = p1[j] - p0[j];
			}
		}
		if (bevelEnabled) for (int j = 0; j < 6; j++) {
				colorScale[j] = b0[j];
				colorStep[j] = b1[j] - b0[j];
			}

		int dx = x1 - x0, dy = y1 - y0;
		float dz = z1 - z0;
		int x = x0, y = y0, pixelIndex;
		float z = z0, stepZ, lx = 0, ly = 0, lz = 0,
		                        stepLx = 0, stepLy = 0, stepLz = 0;
		boolean drawUV = uv0 != null;

		if (drawUV) {
			lx = (float) uv0.data[0] + .5f;
			ly = (float) uv0.data[1] + .5f;
			lz = (float) uv0.data[2];
		}

		//normalize by abs (required for Bresenham)
		int sx = 1, sy = 1;
		if (dx < 0) {
			dx = -dx;
			sx = -1;
		}
		if (dy < 0) {
			dy = -dy;
			sy = -1;
		}

		// Doubled deltas keep the decision variable in integers.
		int dx2 = dx << 1, dy2 = dy << 1;
		int indexLimit = indexMap2.length;
		int markedCount = indexBuffer.data[0];
		int rgbMask = 0xFFFFFF;
		// X-major only when dx strictly exceeds dy; a 45-degree line with dx == dy takes the
		// y-major branch.
		if (dx > dy) {
			int steps = dx;
			if (textured  && offset + steps >= stepsUV.length) return -1;
			if (steps == 0) {
				indexBuffer.data[0] = markedCount ;
				return offset;
			}

			if (drawUV) {
				stepLx = (float) (uv1.data[0] - uv0.data[0]) / steps;
				stepLy = (float) (uv1.data[1] - uv0.data[1]) / steps;
				stepLz = (float) (uv1.data[2] - uv0.data[2]) / steps;
			}

			if (gradientEnabled) for (int j = 0; j < 3; j++) {
					colorStep2[j] /= steps;
				}
			if (bevelEnabled) for (int j = 0; j < 6; j++) {
					colorStep[j] /= steps;
				}
			stepZ =  dz / dx;
			// Example from (0,0) to (4,2): dx 4 and dy 2 give d 0, incrE 4 and incrNE -4. All five
			// pixels are marked, but only (0,0), (1,0) and (3,1) are stored, which is the start
			// plus the last point of each row before y changes.
			int d = dy2 - dx; //decision variable
			int incrE = dy2; //increment used for the case D <= 0
			int incrNE = dy2 - dx2; //increment used for the case D > 0

			if (drawUV) {
				stepsUV[offset].data[0] = lx;
				stepsUV[offset].data[1] = ly;
				stepsUV[offset].data[2] = lz; //z value used for depth shading
			}
			result[offset].data[0] = x ;
			result[offset].data[1] = y;
			result[offset].data[2] = (int) z;

			if (gradientEnabled) for (int j = 0; j < 3; j++) stepBuffer[offset][j] = edgeStart[j];
			if (bevelEnabled) for (int j = 0; j < 6; j++) bevelBuffer[offset][j] = colorScale[j];

			// The x test keeps a pixel from wrapping into the neighbouring row, and the index test
			// rejects rows above or below the map.
			if (x >= 0 && x < width)  {
				pixelIndex = y * width + x;
				if (pixelIndex >= 0 && pixelIndex < indexLimit) {
					indexMap2[pixelIndex] = DepthClipLimitAlpha | (indexMap2[pixelIndex] & rgbMask);
					indexBuffer.data[++markedCount] = pixelIndex;
				}
			}
			offset++;

			// With emulateCap, the same (0,0) to (4,2) line stores (0,0) and (2,1), the first
			// point of each new row, but never the end point.
			boolean emulateCap = (le && sy < 0) || (re && sy > 0);
			while (x != x1) {
				// One slot is kept spare because a step can store one point.
				if (offset >= result.length - 1) return -1;

				if (d <= 0) { //pick E
					if (drawUV) {
						lx += stepLx;
						ly += stepLy;
						lz += stepLz;
					}
					d += incrE;
					x += sx;
					z += stepZ;
					if (gradientEnabled) for (int j = 0; j < 3; j++) edgeStart[j] += colorStep2[j];
					if (bevelEnabled) for (int j = 0; j < 6; j++) colorScale[j] += colorStep[j];
				} else if (emulateCap) { //pick NE, storing the point after the step
					if (drawUV) {
						lx += stepLx;
						ly += stepLy;
						lz += stepLz;
					}
					d += incrNE;
					x += sx;
					y += sy;
					z += stepZ;
					if (gradientEnabled) for (int j = 0; j < 3; j++) edgeStart[j] += colorStep2[j];
					if (bevelEnabled) for (int j = 0; j < 6; j++) colorScale[j] += colorStep[j];

					if (x != x1) {
						if (drawUV) {
							stepsUV[offset].data[0] = lx;
							stepsUV[offset].data[1] = ly;
							stepsUV[offset].data[2] = lz;
						}
						result[offset].data[0] = x ;
						result[offset].data[1] = y;
						result[offset].data[2] = (int) z;

						if (gradientEnabled) for (int j = 0; j < 3; j++) stepBuffer[offset][j] = edgeStart[j];
						if (bevelEnabled) for (int j = 0; j < 6; j++) bevelBuffer[offset][j] = colorScale[j];
						offset++;
					}
				} else { //pick NE, storing the point before the step
					if (drawUV) {
						stepsUV[offset].data[0] = lx;
						stepsUV[offset].data[1] = ly;
						stepsUV[offset].data[2] = lz;
					}
					result[offset].data[0] = x ;
					result[offset].data[1] = y;
					result[offset].data[2] = (int) z;

					if (gradientEnabled) for (int j = 0; j < 3; j++) stepBuffer[offset][j] = edgeStart[j];
					if (bevelEnabled) for (int j = 0; j < 6; j++) bevelBuffer[offset][j] = colorScale[j];
					offset++;

					if (drawUV) {
						lx += stepLx;
						ly += stepLy;
						lz += stepLz;
					}
					d += incrNE;
					x += sx;
					y += sy;
					z += stepZ;
					if (gradientEnabled) for (int j = 0; j < 3; j++) edgeStart[j] += colorStep2[j];
					if (bevelEnabled) for (int j = 0; j < 6; j++) colorScale[j] += colorStep[j];
				}

				//do not mark outside bounds
				if (x >= 0 && x < width) {
					pixelIndex = y * width + x;
					if (pixelIndex >= 0 && pixelIndex < indexLimit) {
						indexMap2[pixelIndex] = DepthClipLimitAlpha | (indexMap2[pixelIndex] & rgbMask);
						indexBuffer.data[++markedCount] = pixelIndex;
					}
				}
			}

		} else {
			// Y-major stores every point except the end point, which is also left unmarked. For
			// example, (0,0) to (1,3) stores (0,0), (0,1) and (1,2).
			int steps = dy;
			if (textured  && offset + steps >= stepsUV.length) return -1;
			// Reached only when both deltas are 0, so a single-point segment stores and marks
			// nothing and returns offset unchanged.
			if (steps == 0) {
				indexBuffer.data[0] = markedCount ;
				return offset;
			}
			if (drawUV) {
				stepLx = (float) (uv1.data[0] - uv0.data[0]) / steps;
				stepLy = (float) (uv1.data[1] - uv0.data[1]) / steps;
				stepLz = (float) (uv1.data[2] - uv0.data[2]) / steps;
			}

			if (gradientEnabled) for (int j = 0; j < 3; j++) {
					colorStep2[j] /= steps;
				}
			if (bevelEnabled) for (int j = 0; j < 6; j++) {
					colorStep[j] /= steps;
				}

			stepZ =  dz / dy;
			int d = dx2 - dy;
			int incrE = dx2;
			int incrNE = dx2 - dy2;
			do {
				if (drawUV) {
					stepsUV[offset].data[0] = lx;
					stepsUV[offset].data[1] = ly;
					stepsUV[offset].data[2] = lz; //z value used for depth shading
				}
				result[offset ].data[0] = x ;
				result[offset ].data[1]= y;
				result[offset ].data[2] = (int) z;

				if (gradientEnabled) for (int j = 0; j < 3; j++) stepBuffer[offset][j] = edgeStart[j];
				if (bevelEnabled) for (int j = 0; j < 6; j++) bevelBuffer[offset][j] = colorScale[j];

				if (x >= 0 && x < width) {
					pixelIndex = y * width + x;
					if (pixelIndex >= 0 && pixelIndex < indexLimit) {
						indexMap2[pixelIndex] = DepthClipLimitAlpha | (indexMap2[pixelIndex] & rgbMask);
						indexBuffer.data[++markedCount] = pixelIndex;
					}
				}
				offset++;

				// Checked after each store, so a segment that fills result up to its last slot
				// returns -1.
				if (offset >= result.length) return -1;

				if (drawUV) {
					lx += stepLx;
					ly += stepLy;
					lz += stepLz;
				}

				y += sy;
				z += stepZ;
				if (d <= 0) { //pick E
					d +=  incrE;
				} else {
					d +=  incrNE;
					x += sx;
				}
				if (gradientEnabled) for (int j = 0; j < 3; j++) edgeStart[j] += colorStep2[j];
				if (bevelEnabled) for (int j = 0; j < 6; j++) colorScale[j] += colorStep[j];

			} while (y != y1);
		}
		// The pixel count reaches indexBuffer only here or in the zero-step returns.
		indexBuffer.data[0] = markedCount;

		// Field 3 is only written when checkVisibility is false, and capType values outside the
		// constants leave it untouched. JOIN_OUTER stores the x span to the neighbouring point
		// plus 1 and JOIN_INNER that span minus 1, with upward lines (sy < 0) looking back instead
		// of forward. Stored x values 0, 1 and 3 with sy > 0 give 2, 3, 3 for JOIN_OUTER and 0, 1,
		// 1 for JOIN_INNER, the last entry copying its predecessor.
		if (!checkVisibility) {
			if (capType == CAP_NONE || capType == CAP_BUTT || capType == CAP_FLAT || capType == CAP_ROUND) {
				for (int i = firstAt; i < offset; i++) result[i].data[3] = 0;
			} else if (capType == JOIN_MITER || capType == JOIN_BEVEL) {
				for (int i = firstAt; i < offset; i++) result[i].data[3] = 0;
			} else if (capType == JOIN_OUTER) {
				if (sy < 0) {
					result[firstAt].data[3] = 0;
					for (int i = firstAt + 1; i < offset; i++) result[i].data[3] = result[i - 1].data[0] - result[i].data[0] + 1;
				} else {
					for (int i = firstAt; i < offset - 1; i++) result[i].data[3] = result[i + 1].data[0] - result[i].data[0] + 1;
					if (offset - 2 >= firstAt) result[offset - 1].data[3] = result[offset - 2].data[3];
					else result[offset - 1].data[3] = 0;
				}
			} else if (capType == JOIN_INNER) {
				if (sy < 0) {
					result[firstAt].data[3] = 0;

					for (int i = firstAt + 1; i < offset; i++) result[i].data[3] = result[i - 1].data[0] - result[i].data[0] - 1;
				} else {
					for (int i = firstAt; i < offset - 1; i++) result[i].data[3] = result[i + 1].data[0] - result[i].data[0] - 1;
					if (offset - 2 >= firstAt) result[offset - 1].data[3] = result[offset - 2].data[3];
					else result[offset - 1].data[3] = 0;
				}
			}
		}
		return offset ;
	}

	/**
	 * The result reaches only dest; diffuseLight, normalMatrix and projection are overwritten
	 * scratch vectors.
	 */
	private void applyViewMatrix( DoubleVector dest, DoubleVector v, PdMatrix unproject, PdMatrix projectView) {

		if (projectView != null) {
			diffuseLight.copyFrom(v);
			if (perspectiveParams == null) { //ortographics projection
				// Orthographically the vector gets homogeneous coordinate 1 before the transform.
				// In perspective it gets 0 and is divided by the length of the first dim entries
				// of the matrix's first row.
				diffuseLight.data[dim] = 1;
				diffuseLight.transformBy(projectView);
			} else { //perspective projection
				if (diffuseLight.size() != projectView.squareSize()) diffuseLight.resize(projectView.squareSize());
				double norm =  DoubleVector.norm(dim, projectView.data[0]);
				diffuseLight.data[dim] = 0;
				diffuseLight.transformBy(projectView);
				diffuseLight.scale(1.0 / norm);
			}
			diffuseLight.data[dim] = 0;
		}

		if (perspectiveParams == null && activeShader.viewMode != 0) {
			if (projectView != null) {
				normalMatrix.copyFrom(diffuseLight);
			} else {
				normalMatrix.copyFrom(v);
			}

			int type = viewType;
			// Types 1, 2, 3, 4, 6, 7, 9 and 10 change the vector only in view mode 1, types 5, 8
			// and 11 in modes 1, 2 and 3, and any other type passes it unchanged.
			if (type == 9 || type == 6 || type == 3 || type == 1 || type == 2 || type == 4 || type == 7 || type == 10) {
				if (activeShader.viewMode == 1) {
					ConfigUtils.toStereographic( normalMatrix,  normalMatrix);
				}
			} else if (type == 5 || type == 8 || type == 11) {
				if (activeShader.viewMode == 2) {
					ConfigUtils.dehomogenize( normalMatrix,  normalMatrix);
				} else if (activeShader.viewMode == 1) {
					ConfigUtils.toPoincareBall( normalMatrix,  normalMatrix);
				} else if (activeShader.viewMode == 3) {
					ConfigUtils.toUpperHalfSpace(normalMatrix, normalMatrix);
				}
			}

			projection.copyFrom(normalMatrix);
			// Clears entries dim - 1 through dimCount - 1, so dim 4 with dimCount 5 zeroes indices
			// 3 and 4.
			for (int i = dim - 1; i < dimCount; i++)  projection.data[i] = 0;
		} else {
			if (projectView != null) {
				projection.copyFrom(diffuseLight);
			} else projection.copyFrom(v);
		}

		// Unprojection uses slot dimCount as the homogeneous coordinate and, in perspective,
		// divides by the length of matrix row dimCount - 1.
		if (unproject != null) {
			projection.data[dimCount] = 1;
			if (perspectiveParams == null) { //ortographics
				projection.transformBy(unproject);
			} else { //perspective
				double norm =  DoubleVector.norm(dimCount, unproject.data[ dimCount - 1]);
				projection.data[dimCount] = 0;
				projection.transformBy(unproject);
				projection.scale(1.0 / norm);
			}

		}

		dest.copyFrom(projection);

	}

	/**
	 * Writes integer x, y and depth into dest. Orthographic clamping changes v itself. Rounding
	 * adds 0.3 and truncates toward zero, so 2.7 becomes 3, 2.69 becomes 2 and -0.5 becomes 0.
	 */
	private void projectPoint( IntVector dest, DoubleVector v, PdMatrix projectView) {
		if (perspectiveParams == null) { //ortographics projection
			if (clipEnabled && clipBounds != null) {
				for (int i = 0; i < 3; i++) {
					if (v.data[i] < clipBounds[0].data[i]) v.data[i] = clipBounds[0].data[i];
					if (v.data[i] > clipBounds[1].data[i]) v.data[i] = clipBounds[1].data[i];
				}
			}

			if (useDepthClip) {
				double sum, w = projectView.data[3][3];
				for (int i = 0; i < 3; i++) w += projectView.data[3][i] * v.data[i];
				// x and y are divided by w only when |w| exceeds 1e-8, and depth is never divided.
				boolean normalize = Math.abs(w) > 1e-8;
				for (int i = 0; i < 3; i++) {
					sum = projectView.data[i][3];
					for (int j = 0; j < 3; j++) {
						sum += projectView.data[i][j] * v.data[j];
					}
					if (i < 2 && normalize) {
						if (MinimumStrokeWidth != 1) sum *= MinimumStrokeWidth;
						sum = sum / w;
					}
					dest.data[i] = (int) (sum + 0.3);
				}
			} else {
				for (int i = 0; i < 3; i++) {

					double temp = projectView.data[i][3];
					for (int j = 0; j < 3; j++) temp += projectView.data[i][j] * v.data[j];
					dest.data[i] = (int) (temp + 0.3);
				}
			}
		} else { //perspective projection
			// The translation column is added and then subtracted again for x and y, so they keep
			// only the fixed offsets. With an 800 by 600 canvas and a factor of 1, xt is 80 and yt
			// 520. canvasSize must be set in this mode.
			double norm =  DoubleVector.norm(3, viewProjection.data[2]);

			int xt = MinimumStrokeWidth * canvasSize.width / 10;
			int yt = MinimumStrokeWidth * canvasSize.height - xt;
			double sx = projectView.data[0][3];
			double sy = projectView.data[1][3];
			double temp = projectView.data[0][3];


			for (int j = 0; j < 3; j++) temp += projectView.data[0][j] * v.data[j] / norm;
			dest.data[0] =  (int) (temp + xt - sx + .3);

			temp = projectView.data[1][3];
			for (int j = 0; j < 3; j++) temp += projectView.data[1][j] * v.data[j] / norm;
			dest.data[1] =  (int) (temp + yt - sy + .3);

			temp = projectView.data[2][3];
			for (int j = 0; j < 3; j++) temp += projectView.data[2][j] * v.data[j] / norm;
			dest.data[2] =  (int) (temp + .3);

		}
	}

	private void  drawOutline( Graphics g, int idx, int vectorSize, int p[], int q[], int z[]) {

		// Because && binds tighter than ||, the last test skips only when backfaceCull and clipped
		// are both set.
		if (!drawFaceOutlines || vectorSize > faceAttributes[idx].data.length || backfaceCull && clipped) return;
		if (gradientEnabled) {
			// Only the row references are saved, and they are put back after the loop, which
			// points rows 0 to 3 at channelBuf; so at least four rows are saved, and
			// edgeColorBuffer therefore needs at least four rows.
			for (int j = 0; j < Math.max(vectorSize, 4); j++) edgeBackup[j] = edgeColorBuffer[j];
		}
		for (int j = 0; j < vectorSize; j++) {
			if (faceAttributes[idx].data[j] == -1) {
				// An entry j marked -1 draws the edge between the next two vertices, so with four
				// vertices j 3 draws from vertex 0 to vertex 1.
				int a = (j + 1) % vectorSize, b = (j + 2) % vectorSize;
				Color color = gridBack ;
				if (labelPass) {
					if (blendFull) color = ColorUtil.fade( color, alpha, alpha);
					else color =  ColorUtil.fade( color, alpha, fadeRange * (1.0 - alpha));
				}
				if (gradientEnabled) {
					int rgb = color.getRGB();
					channelBuf[0] = (rgb >> 16) & 0xFF;
					channelBuf[1] = (rgb >> 8) & 0xFF;
					channelBuf[2] = (rgb ) & 0xFF;
					edgeColorBuffer[0] = channelBuf;
					edgeColorBuffer[1] = channelBuf;
					edgeColorBuffer[2] = channelBuf;
					edgeColorBuffer[3] = channelBuf;
				}
				// Shininess 1.5 with lineWidth2 2 gives width 3, rounded by adding 0.5. Under
				// forceOutline it is first scaled by the depth at the edge midpoint. The last
				// argument is true only when the width exceeds three times lineWidth2.
				double val = shininess * lineWidth2;
				if (forceOutline) val *= depthScale((z[a] + z[b]) / 2f);
				int width = (int) (val + .5);
				drawSegment(g, width, p[a], q[a], z[a], p[b], q[b], z[b], color, width > 3 * lineWidth2);
			}
		}
		if (gradientEnabled) for (int j = 0; j < Math.max(vectorSize, 4); j++) edgeColorBuffer[j] = edgeBackup [j];

	}


    /*
     * Rasterises a polygon mesh into a shared int pixel array guarded by a per-pixel depth buffer, and
     * keeps mesh edits in step with a controller. drawSpan fills one scanline run by stepping depth,
     * shade, gradient colour, a six-channel tint and texture coordinates, while writeDepthPixel and
     * writeLitPixel each write one pixel with their own depth rule. Both read the same state: pixels,
     * depthBuffer, width, height and flags such as depthTest, dirtyFlag, drawingFlag and alphaBlend,
     * so callers set those before drawing. drawThickened changes gradientEnabled, alphaBlend and
     * depthStep for one segment and restores them afterwards. allocatePoints has to size the per-point
     * arrays before anything indexes them by point.
     */
  public int[] pixels;
  /**
   * Static, so it is shared by every instance; setScale multiplies it by the scale to get
   * lineWidth2.
   */
  public static int minStrokeWidth = 1;
  /**
   * High byte ORed into pixels; it replaces the ALPHA_INVALID byte while keeping the pixel's RGB.
   */
  public int baseColor3;
  public int blendStrength;
  public boolean drawEdges2;
  public int[] indexMap;
  public int[] edgeRgb;
  public int[] faceRgb;
  public DoubleVector[] pointTiles;
  public int[] pointFlags;
  public int[] modeTable;
  public double[] angles;
  public boolean buffersAllocated;
  public boolean buffered;
  public boolean alwaysOn;
  public IntVector scratchPoint;
  public boolean dirty2 = false;
  public IntVector hitTestBuffer = new IntVector();
  public int baseCellWidth = 50;
  public int baseCellHeight = 20;
  /**
   * Field initialisers run in declaration order, so these read baseCellWidth and baseCellHeight
   * after they already hold 50 and 20.
   */
  public int bufferWidth = baseCellWidth;
  public int bufferHeight = baseCellHeight;
  public int[] rowColors;
  public int[] colIndex;
  public int[][] cellIndex;
  public DoubleVector[] cellBuffers;
  public int[][] pointCells;
  public int[] pointModes;
  public DoubleVector[] pointVectors;
  public double[] pointDepths;
  public boolean drawingFlag = false;
  public boolean dirtyAll = false;
  public DoubleVector normalVec = new DoubleVector(3);
  /**
   * Opaque black (0xFF000000); drawSpan writes a colour only when its alpha byte equals this high
   * byte.
   */
  public int baseColor = -16777216;
  public int edgeColor2 = -16777216;
  /**
   * Pixels whose high byte equals this value are recoloured or blended with edgeColor2 in drawSpan
   * instead of taking the surface colour.
   */
  public static int ALPHA_INVALID = -33554432;
  public int depthBias2 = -60 * ViewController.baseSize;
  public DoubleVector lightPos = null;
  public DoubleVector lightVecA = new DoubleVector(3);
  public DoubleVector lastPixel = null;
  public DoubleVector lightVecB = null;
  public DoubleVector lightVecC = new DoubleVector(3);
  public int lastY = 0;
  public int lastRadius = 1;
  public int shadowShift = 0;

  // Fills one horizontal span of a row, interpolating depth, shade, colour, tint and texture coordinates.
  private void drawScanline(int startX, int row, int startZ, int endX, int endRow, int endZ, float[] startColor, float[] endColor,
      float[] startTint, float[] endTint, double[] startTex, double[] endTex, int skip, int tail) {
    // All steps start at zero, so a zero-length span draws one pixel with its start values.
    float zStep = 0.0F;
    float texU = 0.0F;
    float texV = 0.0F;
    float texUStep = 0.0F;
    float texVStep = 0.0F;
    float shadeStep = 0.0F;
    float halfUStep = 0.0F;
    float halfVStep = 0.0F;
    float halfShadeStep = 0.0F;
    float startShade;
    float endShade;
    if (!textured) {
      // Maps depth linearly from minDepth..maxDepth onto 0.2..1.0; with minDepth 0, maxDepth 100
      // and startZ 50 the shade is 0.2 + 0.8 * 0.5 = 0.6.
      startShade = 0.2F + 0.8F * (startZ - minDepth) / (maxDepth - minDepth);
      endShade = 0.2F + 0.8F * (endZ - minDepth) / (maxDepth - minDepth);
    }
    else {
      // In textured mode the third texture component carries the shade.
      startShade = (float) startTex[2];
      endShade = (float) endTex[2];
    }
    int span = endX - startX;
    int y = row;
    // Rows outside 0..height-1 draw nothing; columns are clipped one pixel at a time further down.
    if (y >= 0 && y < gridHeight) {
      int rowOffset = row * width;
      int pixelIndex;
      float shade;
      float depth;
      int x;
      // Drawing always moves rightwards. For a reversed span it starts at the end point and swaps
      // skip and tail so both still count from the left; startX 10 and endX 4 start at x 4.
      if (span >= 0) {
        pixelIndex = rowOffset + startX;
        if (textured) {
          texU = (float) startTex[0];
          texV = (float) startTex[1];
        }
        shade = startShade;
        depth = startZ + 0.5F;
        x = startX;
        if (gradientEnabled) {
          int c = 0;
          do {
            edgeStart[c] = startColor[c];
          } while (++c < 3);
        }
        if (bevelEnabled) {
          int c = 0;
          do {
            colorScale[c] = startTint[c];
          } while (++c < 6);
        }
      }
      else {
        pixelIndex = rowOffset + endX;
        if (textured) {
          texU = (float) endTex[0];
          texV = (float) endTex[1];
        }
        shade = endShade;
        depth = endZ + 0.5F;
        x = endX;
        int swap = skip;
        skip = tail;
        tail = swap;
        if (gradientEnabled) {
          int c = 0;
          do {
            edgeStart[c] = endColor[c];
          } while (++c < 3);
        }
        if (bevelEnabled) {
          int c = 0;
          do {
            colorScale[c] = endTint[c];
          } while (++c < 6);
        }
      }
      // Steps divide by the signed span, so stepping right from the end point still arrives at the
      // start values: startZ 0 at x 10 and endZ 60 at x 4 give zStep 60 / -6 = -10, so depth goes
      // from 60 at x 4 down to 0 at x 10.
      if (span != 0) {
        if (textured) {
          texUStep = (float) (endTex[0] - startTex[0]) / span;
          texVStep = (float) (endTex[1] - startTex[1]) / span;
        }
        shadeStep = (endShade - startShade) / span;
        zStep = (float) (endZ - startZ) / span;
        if (gradientEnabled) {
          int c = 0;
          do {
            colorStep2[c] = (endColor[c] - startColor[c]) / span;
          } while (++c < 3);
        }
        if (bevelEnabled) {
          int c = 0;
          do {
            colorStep[c] = (endTint[c] - startTint[c]) / span;
          } while (++c < 6);
        }
        if (span < 0) {
          span = -span;
        }
      }
      else {
        if (gradientEnabled) {
          int c = 0;
          do {
            colorStep2[c] = 0.0F;
          } while (++c < 3);
        }
        if (bevelEnabled) {
          int c = 0;
          do {
            colorStep[c] = 0.0F;
          } while (++c < 6);
        }
      }
      // Half steps are computed only when filtering is on, since only sampleTexture uses them.
      if (textured && textureIndex != 0) {
        halfUStep = texUStep / 2.0F;
        halfVStep = texVStep / 2.0F;
        halfShadeStep = shadeStep / 2.0F;
      }
      // The loop covers span + tail + 1 pixels, both ends included. The skip pixels advance every
      // interpolant without drawing; span 6, tail 0 and skip 2 draw 5 pixels.
      int remaining = span + tail;
      if (skip > 0) {
        for (int s = 0; s < skip; s++) {
          pixelIndex++;
          x++;
          if (textured) {
            texU += texUStep;
            texV += texVStep;
          }
          shade += shadeStep;
          depth += zStep;
          if (gradientEnabled) {
            int c = 0;
            do {
              edgeStart[c] += colorStep2[c];
            } while (++c < 3);
          }
          if (bevelEnabled) {
            int c = 0;
            do {
              colorScale[c] += colorStep[c];
            } while (++c < 6);
          }
          remaining--;
        }
      }
      for (; remaining >= 0; remaining--) {
        boolean inFront = true;
        // inFront stays true off screen or when no depth buffer exists; it only tells blendPixel
        // which side of the stored depth the pixel lies on.
        if (depthTest && x >= 0 && x < width) {
          inFront = depthBuffer == null || depthBuffer[y][x] < (int) depth - depthBias;
        }
        // Off-screen pixels are not written, but the interpolants are still advanced at the bottom
        // of the loop so later pixels line up.
        if (x >= 0 && x < width) {
          // Hidden pixel with depth testing off: no surface colour is written and only
          // ALPHA_INVALID pixels get their high byte replaced.
          if (!depthTest && depthBuffer != null && depthBuffer[y][x] >= (int) depth - depthBias) {
            if ((indexMap2[pixelIndex] & ~0xffffff) == ALPHA_INVALID) {
              if (dirtyFlag && depthTest && depthBuffer[y][x] < (int) depth + depthBias) {
                indexMap2[pixelIndex] = blendPixel(indexMap2[pixelIndex], edgeColor2, blendStrength, baseColor3, false, x, y);
              }
              else {
                indexMap2[pixelIndex] = baseColor3 | indexMap2[pixelIndex] & 0xffffff;
              }
            }
          }
          else if (depthTest && !dirtyFlag && depthBuffer != null && depthBuffer[y][x] > (int) depth - depthBias && depthBuffer[y][x] < (int) depth + depthBias
              && (indexMap2[pixelIndex] & ~0xffffff) == ALPHA_INVALID) {
            indexMap2[pixelIndex] = baseColor3 | indexMap2[pixelIndex] & 0xffffff;
          }
          else {
            // The buffer records raw depth, and only for a pixel that is strictly nearer than the
            // stored value minus depthBias. With depth testing on, a hidden pixel still reaches
            // the colour code below.
            if (depthBuffer != null && depthBuffer[y][x] < (int) depth - depthBias) {
              depthBuffer[y][x] = (int) depth;
            }
            // With dirtyFlag set, ALPHA_INVALID pixels take edgeColor2, blended when depth testing
            // is on, in place of the surface colour.
            if (dirtyFlag && (indexMap2[pixelIndex] & ~0xffffff) == ALPHA_INVALID) {
              if (depthTest) {
                indexMap2[pixelIndex] = blendPixel(indexMap2[pixelIndex], edgeColor2, blendStrength, baseColor3, inFront, x, y);
              }
              else {
                indexMap2[pixelIndex] = edgeColor2;
              }
            }
            else if (drawingFlag) {
              int color;
              if (dirty) {
                color = baseColor;
              }
              else if (textured && !dirtyAll) {
                // wrap the texture coordinates into the image
                if (texU < 0.0F && imageWidth > 0) {
                  // The imageWidth guard keeps this loop from running forever on an empty image;
                  // texU -5 with width 64 becomes 59.
                  for (; texU < 0.0F; texU += (float) imageWidth) {}
                }
                if (texU >= imageWidth) {
                  texU %= (float) imageWidth;
                }
                if (texV < 0.0F && imageHeight > 0) {
                  for (; texV < 0.0F; texV += (float) imageHeight) {}
                }
                if (texV >= imageHeight) {
                  texV %= (float) imageHeight;
                }
                // Texture rows are flipped so that texV 0 reads the bottom row; width 64, height
                // 32, texU 3.7 and texV 0.2 give (32 - 0 - 1) * 64 + 3 = 1987.
                int texIndex = (imageHeight - (int) texV - 1) * imageWidth + (int) texU;
                if (texIndex >= 0 && texIndex < pixels.length) {
                  if (textureIndex != 0) {
                    color = sampleTexture(pixels, texIndex, texU, texV, shade, halfUStep, halfVStep, halfShadeStep);
                  }
                  else {
                    color = pixels[texIndex];
                  }
                  // In mode 1 a texel that is not fully opaque is mixed over the gradient colour
                  // or baseColor, with 255 minus the texel alpha as the blend strength.
                  if (textureMode == 1) {
                    int texAlpha = color >> 24 & 0xff;
                    if (texAlpha != 255) {
                      int backColor;
                      if (gradientEnabled) {
                        backColor = (int) edgeStart[0] << 16 | (int) edgeStart[1] << 8 | (int) edgeStart[2];
                      }
                      else {
                        backColor = baseColor;
                      }
                      color = blendPixel(backColor, color, 255 - texAlpha, baseColor3, inFront, x, y);
                    }
                  }
                }
                else {
                  color = baseColor;
                }
              }
              else if (gradientEnabled) {
                // Gradient channels are truncated and packed with full alpha; they are not clamped
                // here.
                color = 0xff000000 | (int) edgeStart[0] << 16 | (int) edgeStart[1] << 8 | (int) edgeStart[2];
              }
              else {
                color = baseColor;
              }
              // The alpha bits are kept apart so that the tint and shade steps change only RGB.
              int alphaBits = color & ~0xffffff;
              if (bevelEnabled) {
                // Channel times multiplier plus offset, clamped only at 255; red 200 with
                // multiplier 1.5 and offset 10 gives 310, stored as 255.
                int r = (int) ((color >> 16 & 0xff) * colorScale[0] + colorScale[3]);
                int g = (int) ((color >> 8 & 0xff) * colorScale[1] + colorScale[4]);
                int b = (int) ((color & 0xff) * colorScale[2] + colorScale[5]);
                if (r > 255) {
                  r = 255;
                }
                if (g > 255) {
                  g = 255;
                }
                if (b > 255) {
                  b = 255;
                }
                color = alphaBits | r << 16 | g << 8 | b;
              }
              else if (useTint) {
                int r = (int) ((color >> 16 & 0xff) * diffuseRgb[0] + rgbOffset[0]);
                int g = (int) ((color >> 8 & 0xff) * diffuseRgb[1] + rgbOffset[1]);
                int b = (int) ((color & 0xff) * diffuseRgb[2] + rgbOffset[2]);
                if (r > 255) {
                  r = 255;
                }
                if (g > 255) {
                  g = 255;
                }
                if (b > 255) {
                  b = 255;
                }
                color = alphaBits | r << 16 | g << 8 | b;
              }
              // Shade is clamped to 0..1 and scaled to a 0..255 level. Each channel times the
              // level is a 16-bit product, and the packing shifts it back by 8: red 200 at shade
              // 0.5 gives level 127, then 25400, then 99.
              if (alphaBlend && (!dirtyAll || labelPass)) {
                int level;
                if (shade < 0.0F) {
                  level = 0;
                }
                else if (shade > 1.0F) {
                  level = 255;
                }
                else {
                  level = (int) (shade * 255.0F);
                }
                int r = (color >> 16 & 0xff) * level;
                int g = (color >> 8 & 0xff) * level;
                int b = (color & 0xff) * level;
                // The label pass adds fadeRange * (255 - level) before the shift, lifting darker
                // pixels toward light.
                if (dirtyAll && labelPass) {
                  int fade = fadeRange * (255 - level);
                  r += fade;
                  g += fade;
                  b += fade;
                }
                color = alphaBits | r << 8 & 0xff0000 | g & 0xff00 | b >> 8 & 0xff;
              }
              // Only fully opaque colours are written, so translucent texels that were not mixed
              // above leave the pixel as it was.
              if (alphaBits == -16777216) {
                if (depthTest) {
                  color = blendPixel(indexMap2[pixelIndex], color, blendStrength, baseColor3, inFront, x, y);
                }
                indexMap2[pixelIndex] = color;
              }
            }
            else if ((indexMap2[pixelIndex] & ~0xffffff) == ALPHA_INVALID) {
              indexMap2[pixelIndex] = baseColor3 | indexMap2[pixelIndex] & 0xffffff;
            }
          }
        }
        // Every interpolant advances on every pixel, drawn or not, so clipped or rejected pixels
        // keep the rest of the span in step.
        pixelIndex++;
        x++;
        if (textured) {
          texU += texUStep;
          texV += texVStep;
        }
        shade += shadeStep;
        depth += zStep;
        if (gradientEnabled) {
          int c = 0;
          do {
            edgeStart[c] += colorStep2[c];
          } while (++c < 3);
        }
        if (bevelEnabled) {
          int c = 0;
          do {
            colorScale[c] += colorStep[c];
          } while (++c < 6);
        }
      }
      return;
    }
  }
  /**
   * Does nothing when the flag is unchanged. Otherwise buffer allocation follows buffered or
   * alwaysOn, and enabling creates two clip vectors of dimCount entries plus two angles while
   * disabling drops them.
   */
  public void setBuffered(boolean flag) {
    if (buffered == flag) {
      return;
    }
    buffered = flag;
    setBackfaceCull( buffered || alwaysOn);
    if (!buffered) {
      clipBounds = null;
      angles = null;
      return;
    }
    clipBounds = DoubleVector.ensureArrayDim( null, 2, dimCount);
    angles = new double[2];
  }
  /**
   * Appends the edge through the base class, refreshes edge data, and returns edgeCount - 1, the
   * last edge slot.
   */
  public int addEdge(IntVector newEdge) {
    super.addEdge( newEdge);
    countSegments();
    return edgeCount - 1;
  }
  /**
   * For each face carrying attribute 1, the first vertex whose node x,y lies inside rect clears
   * attributes 1, 12 and 11 both here and on the controller; break stops the search at that
   * vertex.
   */
  public void clearFacesInRect(Rectangle rect) {
    int faceTotal = getFaceCount();
    if (faceTotal == 0) {
      return;
    }
    for (int i = 0; i < faceTotal; i++) {
      if (faces[i].hasAttribute( 1)) {
        int size = faces[i].size();
        for (int j = 0; j < size; j++) {
          int point = faces[i].data[j];
          if (rect.contains( nodes[point].data[0], nodes[point].data[1])) {
            faces[i].clearAttribute( 1);
            controller.clearFaceAttribute( i, 1);
            faces[i].clearAttribute( 12);
            controller.clearFaceAttribute( i, 12);
            faces[i].clearAttribute( 11);
            controller.clearFaceAttribute( i, 11);
            break;
          }
        }
      }
    }
  }
  /**
   * Replaces every per-point array at the new count and discards the old contents.
   */
  public void allocatePoints(int count) {
    pointCount = count;
    indexMap = new int[pointCount];
    edgeRgb = new int[pointCount];
    faceRgb = new int[pointCount];
    edgeBackup = new int[pointCount][];
    pointCells = new int[pointCount][3];
    pointModes = new int[pointCount];
    pointDepths = new double[pointCount];
    // Each setter is called with false and then with its current flag, so it sees a change of
    // value and can act on the new pointCount.
    setBackfaceCull( false);
    setBackfaceCull( buffersAllocated);
    setSmoothed( false);
    setSmoothed( useTint);
    resizeBuffers( selectionTiles != null);
    pointTiles = DoubleVector.ensureArrayDim( null, pointCount, dimCount);
    edgeColorBuffer = new int[pointCount][3];
    pointFlags = new int[pointCount];
    lightVectors = DoubleVector.ensureArrayDim( null, pointCount, 2);
  }
  /**
   * Precedence: the highlight colour for a selected face, then the face's own colour, then the
   * vertex colour when p is not -1, then edgeBackColor. With alphaBlend and colours on, the choice
   * is shaded by alpha unless gradientMode is set.
   */
  private Color pickColor(int face, int p) {
    Object unusedRef = null;
    if (highlightSelected && drawEdges2 && faces[face].hasAttribute( 1)) {
      return edgeHighlight;
    }
    Color tempColor;
    if (colorsEnabled && perFaceColors) {
      tempColor = faceColors[face];
    }
    else if (colorsEnabled && !perFaceColors && vertexColors != null && p != -1) {
      tempColor = vertexColors[p];
    }
    else {
      tempColor = edgeBackColor;
    }
    if (alphaBlend && colorsEnabled && !gradientMode) {
      if (blendFull || noFade) {
        tempColor = ColorUtil.fade( tempColor, alpha, alpha);
      }
      else {
        tempColor = ColorUtil.fade( tempColor, alpha, fadeRange * (1.0 - alpha));
      }
    }
    return tempColor;
  }
  /**
   * Does nothing without a controller; every key falls to the default case, which sets the flag
   * here and on the controller.
   */
  public void setSharedFlag(int flag, boolean value) {
    if (controller == null) {
      return;
    }
    switch (flag) {
      default:
        setFlag( flag, value);
        controller.setFlag( flag, value);
        return;
    }
  }
  /**
   * Returns early when the stroke width is unchanged. A buffer is resized only if one exists:
   * scale 2 makes it 100 by 40.
   */
  public void setScale(int scale) {
    if (lineWidth2 == scale * minStrokeWidth) {
      return;
    }
    lineWidth2 = scale * minStrokeWidth;
    if (buffer != null) {
      bufferWidth = scale * baseCellWidth;
      bufferHeight = scale * baseCellHeight;
      ensureBuffer();
    }
  }
  // Table of sphere heights over a quarter disc, filled by a midpoint circle walk; -1 marks cells outside.
  private short[][] buildCircleTable(int srcSize) {
    short[][] circleTable = new short[srcSize][srcSize];
    for (int m = 0; m < srcSize; m++) {
      for (int n = 0; n < srcSize; n++) {
        circleTable[m][n] = -1;
      }
    }
    int size = srcSize;
    // Radius is size - 1, and each cell stores the rounded height sqrt(r² - col² - row²); for size
    // 5 cell [0][0] is 4 and cell [3][0] is round(sqrt(7)) = 3.
    int radiusSq = (size - 1) * (size - 1);
    int x = size - 1;
    int y = 0;
    // Midpoint decision value: negative means the midpoint lies inside the circle, so only y
    // steps; otherwise x also steps inward.
    int err = 1 - x;
    if (clipCorners) {
      circleTable[0][srcSize - 1] = 0;
      circleTable[srcSize - 1][0] = 0;
    }
    for (int m = 0; m < size; m++) {
      circleTable[m][0] = (short) (int) (Math.sqrt( radiusSq - m * m) + 0.5);
    }
    while (x > y + 1) {
      if (err < 0) {
        err += 2 * y + 3;
        y++;
        // Fills column y for every row below the current circle x.
        for (int m = 0; m < x; m++) {
          circleTable[m][y] = (short) (int) (Math.sqrt( radiusSq - y * y - m * m) + 0.5);
        }
      }
      else {
        err += 2 * (y - x) + 5;
        y++;
        x--;
        for (int m = 0; m < x; m++) {
          circleTable[m][y] = (short) (int) (Math.sqrt( radiusSq - y * y - m * m) + 0.5);
        }
        // Mirrors across the diagonal by filling column x for rows below y while the walk is still
        // above the diagonal.
        if (y < x) {
          for (int m = 0; m < y; m++) {
            circleTable[m][x] = (short) (int) (Math.sqrt( radiusSq - x * x - m * m) + 0.5);
          }
        }
      }
      // clipCorners sets each boundary cell the walk visits to height 0, in both orientations.
      if (clipCorners) {
        circleTable[y][x] = 0;
        circleTable[x][y] = 0;
      }
    }
    return circleTable;
  }
  /**
   * Draws one segment with flat colour by turning off gradientEnabled and alphaBlend, and
   * multiplies depthStep by 3, or by -3 when flag2 is set; all three are restored before
   * returning. The size is scaled by depth when forceOutline is set and then rounded, so 2.6 gives
   * thickness 3.
   */
  private void drawThickened(Graphics graphics, double size, int x, int y, int z, int x2, int y2, int z2, boolean withArrow, Color color, boolean flag2) {
    boolean savedGradientEnabled = gradientEnabled;
    boolean savedAlphaBlend = alphaBlend;
    gradientEnabled = false;
    alphaBlend = false;
    double sz = size;
    if (forceOutline) {
      sz *= (double) depthScale( z);
    }
    int thickness = (int) (sz + .5);
    // With lineWidth2 1, thickness 4 gives the segment round ends unless blendFull and withArrow
    // are both set.
    boolean roundEnds = thickness > 3 * lineWidth2;
    if (blendFull && withArrow) {
      roundEnds = false;
    }
    int savedDepthStep = depthStep;
    if (flag2) {
      depthStep = -3 * depthStep;
    }
    else {
      depthStep = 3 * depthStep;
    }
    drawSegment( graphics, thickness, x, y, z, x2, y2, z2, color, roundEnds);
    // The arrow head is drawn only when withArrow is set, at the same thickness and colour.
    if (withArrow) {
      drawArrowHead( graphics, thickness, x, y, z, x2, y2, z2, true, color);
    }
    depthStep = savedDepthStep;
    alphaBlend = savedAlphaBlend;
    gradientEnabled = savedGradientEnabled;
  }
  // Gathers the vertices used by no face and no edge at the front of the buffer; returns their count.
  public int compactActive() {
    // Each vertex referenced by any face or edge is marked -1. The indices of unmarked vertices
    // are then written over the front of the same array; this is done in place, which works
    // because end never passes i.
    int usedMark = -1;
    hitTestBuffer.setSize( vertexCount);
    hitTestBuffer.fill( 0);
    int[] marked = hitTestBuffer.data;
    for (int i = 0; i < faceCount; i++) {
      for (int j = faces[i].data.length - 1; j >= 0; j--) {
        marked[faces[i].data[j]] = usedMark;
      }
    }
    for (int i = 0; i < edgeCount; i++) {
      for (int j = edges[i].data.length - 1; j >= 0; j--) {
        marked[edges[i].data[j]] = usedMark;
      }
    }
    int end = 0;
    for (int i = 0; i < vertexCount; i++) {
      if (marked[i] != usedMark) {
        marked[end++] = i;
      }
    }
    // With vertexCount 4 and only vertex 2 unreferenced, marked goes from [-1,-1,0,-1] to
    // [2,-1,0,-1] and 1 is returned; entries from extraCount on keep stale marks.
    extraCount = end;
    return extraCount;
  }
  private void writeDepthPixel(int x, int y, int color, float depth) {
    // The last depth-buffer row is excluded as well as everything off screen.
    if (y < 0 || y >= depthBuffer.length - 1 || x < 0 || x >= depthBuffer[0].length) {
      return;
    }
    // closer means nearer than the stored value by more than depthBias. Without depth testing only
    // such pixels are written, while with it hidden pixels are blended with closer false.
    boolean closer = (int) depth - depthBias > depthBuffer[y][x];
    if (!closer && !depthTest) {
      return;
    }
    int rgb = color;
    if (alphaBlend && labelPass) {
      int factor = (int) (255 * alpha);
      if (!drawEdges) {
        // Unless drawEdges is set, the factor comes from depth: minDepth 0, maxDepth 100 and depth
        // 50 give 255 * 50 / 100 = 127, clamped to 0..255. Equal depths skip the division.
        factor = (int) (255 * (depth - minDepth));
        int normalizer = maxDepth - minDepth;
        if (normalizer != 0) {
          factor /= normalizer;
        }
        if (factor < 0) {
          factor = 0;
        }
        else if (factor > 255) {
          factor = 255;
        }
      }
      int comp1 = ((rgb >> 16) & 255) * factor;
      int comp2 = ((rgb >> 8) & 255) * factor;
      int comp3 = ((rgb) & 255) * factor;
      int middle = (fadeRange * (255 - factor) >> 8) & 255;
      comp1 += middle;
      comp2 += middle;
      comp3 += middle;
      rgb = ((comp1 << 8) & 0xFF0000) | (comp2 & 0xFF00) | ((comp3 >> 8) & 255);
    }
    // baseColor3 provides the high byte of the written tone.
    int tone = baseColor3 | rgb;
    if (depthTest) {
      tone = blendPixel( indexMap2[y * width + x], tone, blendStrength, baseColor3, closer, x, y);
    }
    indexMap2[y * width + x] = tone;
    // Stores depth minus depthBias, unlike drawSpan, which stores the raw depth.
    depthBuffer[y][x] = (int) depth - depthBias;
  }
  /**
   * Has no effect until graphics exists. It fills the bufferWidth by bufferHeight area with white
   * and leaves rgb as the current colour for later drawing.
   */
  public void clearBuffer(Color rgb) {
    if (graphics == null) {
      return;
    }
    graphics.setColor( Color.white);
    graphics.fillRect( 0, 0, bufferWidth, bufferHeight);
    graphics.setColor( rgb);
  }
  private void drawFaceNormal(Graphics graphics, int face, int count, int[] xs, int[] ys, int[] zs) {
    // averageIntVectors fills scratchPoint from the nodes of the face; a thickened segment then
    // runs from that point to faceNormalTips[face].
    averageIntVectors( scratchPoint, faces[face].data, nodes, dimCount);
    Color tone;
    if (alphaBlend) {
      tone = ColorUtil.withAlpha( labelColor, (int) (255.0F * alpha));
    }
    else {
      tone = labelColor;
    }
    drawThickened( graphics, pointRadius * lineWidth2, scratchPoint.data[0], scratchPoint.data[1], scratchPoint.data[2], faceNormalTips[face].data[0], faceNormalTips[face].data[1], faceNormalTips[face].data[2], showArrows, tone, true);
  }
  private void writeLitPixel(int x, int y, int offset, int depth, int color) {
    if (x >= 0 && x < width && y >= 0 && y < depthBuffer.length - 1) {
      // Lit shading only applies when blendFull is set, lastRadius exceeds 2 and lightVecB exists;
      // offset acts as the height of the pixel above the disc.
      if (blendFull && lastRadius > 2 && lightVecB != null) {
        int dx = x - lastX;
        // Screen y grows downward, so dy is negated before the normal is built from dx, dy and dz
        // and divided by lastRadius.
        int dy = -(y - lastY);
        int dz = offset;
        if (lightSources != null && lightPos != null) {
          int c = 0;
          do {
            lightVecA.data[c] = (dx * lightVecC.data[c] + dy * lightVecB.data[c] - dz * lastPixel.data[c]) / lastRadius;
          } while (++c < 3);
          accumulateLighting( lightPos, lightVecA, lightSources);
          color = applyTintInt( color, diffuseRgb, rgbOffset);
        }
        else {
          // Without lights, colour fades by height: dz 5 with lastRadius 10 gives 5 * 255 / 10 =
          // 127.
          color = ColorUtil.shade( color, dz * 255 / lastRadius);
        }
        depth += dz * shadowShift;
      }
      int index = y * width + x;
      // Pixels at or behind the stored depth plus the depthBias2 margin are only blended, with
      // inFront false, when depth testing is on; they are never written into the depth buffer.
      if (depthBuffer[y][x] >= depth - depthBias2) {
        if (depthTest) {
          indexMap2[index] = blendPixel( indexMap2[index], color, blendStrength, baseColor3, false, x, y);
        }
        return;
      }
      if (depthTest) {
        color = blendPixel( indexMap2[index], color, blendStrength, baseColor3, true, x, y);
      }
      indexMap2[index] = color;
      depthBuffer[y][x] = depth - depthBias2;
      return;
    }
  }
  /**
   * Kind 32 adds an edge only with at least 2 indices, and kind 33 adds a face only with at least
   * 3. Each is added here and on the controller, whose index is returned, or -1 when nothing was
   * added.
   */
  public int addElementOfKind(IntVector indices) {
    int size = indices.size();
    int index = -1;
    switch (getKind()) {
      case 32:
        if (size >= 2) {
          addEdge( indices);
          index = controller.addEdge( indices);
        }
        break;
      case 33:
        if (size >= 3) {
          addFace( indices);
          index = controller.addFace( indices);
        }
        break;
      default:
        break;
    }
    // The controller is updated even when nothing was added, so a non-null controller is required
    // here.
    controller.propagate( controller);
    return index;
  }

    /*
     * Draws a polygon mesh from its projected screen points in `nodes`, where each entry holds x, y
     * and a depth in slot 2. Faces and edges are clipped against a lower depth bound `nearDepth`
     * and an upper bound `farDepth`, and vertices are drawn as dots or raster discs with vectors,
     * normals and labels. `updateFaceNormalTips` and `updateVertexNormalTips` project face-normal
     * and vertex-normal tips into `faceNormalTips` and `vertexNormalTips`, which the drawing code
     * reads afterwards. `setBackfaceCull` owns the per-point buffers that clipped polygons are
     * written into. The `clipped` flag, the temp vectors and the depth buffer are shared by all the
     * drawing methods. Flag changes on vertices, faces and edges are set locally and then forwarded
     * to `controller`.
     */
    public boolean alternateMode = false;
    public boolean depthOrientation;
    public int level;
    public static int opaqueMask = -16777216;
    public int alphaByte;
    public int edgeAlpha;
    public boolean showVectors;
    public boolean showMarks;
    /**
     * Projected tip of each vertex normal, filled by `updateVertexNormalTips` and used by `drawVertex` as
     * the end of the normal line.
     */
    public IntVector[] vertexNormalTips;
    /**
     * Projected tip of each face normal, filled by `updateFaceNormalTips`, which also sets or clears
     * flag 15 here for orientation.
     */
    public IntVector[] faceNormalTips;
    /**
     * Projected end of vector n at vertex i, drawn from the vertex's node by `drawVertex`.
     */
    public boolean changed;
    public Color[] colorTable;
    public int[] blotColors;
    public int[] faceToBlot;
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
    public DoubleVector[] clipTexCoords;
    public boolean alwaysRgbAlt;
    /**
     * Set to true whenever a clip routine drops or cuts a point. No code here resets it to false.
     */
    public boolean clipped;
    public boolean depthClip;
    public boolean adjusting;
    /**
     * Lower depth bound; points with depth below it count as outside. The constructor sets it to
     * negative infinity, so by default nothing is below it.
     */
    public double nearDepth;
    /**
     * Upper depth bound; points with depth above it count as outside. It starts at
     * `Double.MAX_VALUE`.
     */
    public double farDepth;
    public DoubleVector tempB;
    public DoubleVector tempA;
    public DoubleVector tempC;
    public DoubleVector tempD;
    public DoubleVector tempE;
    public DoubleVector tempF;
    public DoubleVector tempG;
    public boolean recordLast = false;
    public boolean perspectiveScaling = false;
    public boolean[] selectedFlags;
    public boolean hideSelectedColors = false;
    public IntVector scratchA = new IntVector();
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
    public static final int WHITE_RGB = Color.white.getRGB();
    public int[] depthValues;
    public float[][] tints;
    public double[] cellValues;
    public boolean interpolateVectors = false;
    public boolean useDepthLimit = true;
    public boolean skipNode = true;
    public DoubleVector normalDirection = new DoubleVector(3);
    public DoubleVector lastVertex = null;
    public DoubleVector referenceVertex = null;
    /**
     * Pixel center that `fillSpanRow` mirrors each row around.
     */
    /**
     * Sampled by `fillSpanRow`; a positive entry gives that pixel a nonzero shade.
     */

    /**
     * Clips a face polygon against the near and far depth planes and returns the number of points written.
     * Points created on a plane get the index -1.
     */
    private int clipPolygon(int face, int size, int[] xs, int[] ys, int[] zs, int[] indices,
            DoubleVector[] outVectors, DoubleVector[] inVectors, int[][] outRgb, int[][] inRgb,
            float[][] outTints, float[][] inTints) {
        // Each vertex is classed as below `nearDepth`, above `farDepth` or inside. If both tests hit, the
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
            if (curPoint[2] < nearDepth) {
                curState = below;
            }
            if (curPoint[2] > farDepth) {
                curState = above;
            }
            if (nextPoint[2] < nearDepth) {
                nextState = below;
            }
            if (nextPoint[2] > farDepth) {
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
                // example, z1=5, z2=-5 and `nearDepth`=0 give (5-0)/(5+5)=0.5, the midpoint.
                // Opposite-side outside pairs cross both bounds, so they get two ratios, ordered
                // from cur.
                int crossings = 1;
                if (curState == inside && nextState == below || curState == below && nextState == inside) {
                    ratios[0] = (float) ((z1 - nearDepth) / (z1 - z2));
                } else if (curState == inside && nextState == above || curState == above && nextState == inside) {
                    ratios[0] = (float) ((z1 - farDepth) / (z1 - z2));
                } else if (curState == below && nextState == above) {
                    ratios[0] = (float) ((z1 - nearDepth) / (z1 - z2));
                    ratios[1] = (float) ((z1 - farDepth) / (z1 - z2));
                    crossings = 2;
                } else if (curState == above && nextState == below) {
                    ratios[0] = (float) ((z1 - farDepth) / (z1 - z2));
                    ratios[1] = (float) ((z1 - nearDepth) / (z1 - z2));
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
    private Color faceColor(int face, int corner, boolean labeled, boolean marked, boolean selected, boolean tagged) {
        Color color = null;
        if (tagged) {
            color = Color.cyan;
        } else if (!labeled && !marked) {
            if (selected) {
                color = secondaryColor;
            }
        } else {
            color = secondaryColor;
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
        if (skipNode && (showFaceFrames || showFaceShadows)) {
            if (showFaceShadows) {
                faceColor = faceColorsExtra[face];
            } else {
                faceColor = axisColor;
            }
        } else if (showFaceColors && alwaysRgbAlt) {
            if (vertex != -1) {
                faceColor = vertexColors[vertex];
            } else {
                faceColor = averageColor(faces[face].data);
            }
        } else if (colorTable != null && vertex != -1 && (!hideSelectedColors || !selectedFlags[vertex])) {
            faceColor = colorTable[vertex];
        } else if (showFaceColors) {
            faceColor = faceColors[face];
        } else {
            faceColor = globalFaceColor;
        }
        return faceColor;
    }

    /** Keeps the controller's enabled state in line with this one. */
    public void setEnabled(boolean state) {
        super.setEnabled(state);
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
    }

    /**
     * Cyan needs both a tag and a label or mark. A tagged vertex that is only selected still gets
     * `pointSelectionColor`. Opacity is applied only to unselected, unmarked points while points
     * are shown.
     */
    private Color pickVertexColor(int index, boolean labeled, boolean marked, boolean selected, boolean tagged) {
        Color color = this.globalPointColor;
        if (tagged && (labeled || marked)) {
            color = Color.cyan;
        } else if (!labeled && !marked) {
            if (selected) {
                color = highlightColor;
            } else if (showVertices) {
                if (showVertexColors && vertexColors != null) {
                    color = vertexColors[index];
                }
                if (alphaBlend) {
                    color = ColorUtil.withAlpha(color, (int) (255.0F * alpha));
                }
            } else {
                color = this.globalPointColor;
            }
        } else {
            color = highlightColor;
        }
        return color;
    }

    private void drawVertex(Graphics graphics, int index) {
        if (vertices[index].hasAttribute(2)) {
            return;
        }
        // The order of tests is depth limit, then the depth range (only while culling is on), then
        // the clip box in view space. Any failure draws nothing for this vertex.
        if (index >= 0 && vertexCount > index) {
            if (useDepthLimit && nodes[index].data[2] > depthLimit) {
                return;
            }
            if (clipEnabled) {
                if (backfaceCull && (nodes[index].data[2] < nearDepth || nodes[index].data[2] > farDepth)) {
                    return;
                }
                if (clipBounds != null) {
                    applyViewMatrix(tempC, vertices[index], transformMatrix, ctrlPoints);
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
                    color = ColorUtil.withAlpha(ambientColor, (int) (255.0F * alpha));
                } else {
                    color = ambientColor;
                }
                // The normal runs from the vertex's node to its tip in `vertexNormalTips`, so
                // `updateVertexNormalTips` must have run for the current view.
                drawThickened(graphics, scaleX * lineWidth2, nodes[index].data[0], nodes[index].data[1],
                        nodes[index].data[2], vertexNormalTips[index].data[0], vertexNormalTips[index].data[1],
                        vertexNormalTips[index].data[2], vertexNormalArrows, color, true);
            }
            if (showVectors) {
                for (int n = 0; n < vertexFieldCount; n++) {
                    // Only vertex-based, visible fields are drawn here. A vector with flag 1 set
                    // is shown in `pointSelectionColor` instead of its field or per-vector color.
                    if (fieldEnabled[n] && !fieldOnFaces[n]) {
                        Color vectorColor;
                        if (vertexFieldValues[n][index].hasAttribute(1)) {
                            vectorColor = this.highlightColor;
                        } else {
                            vectorColor = fieldColors[n];
                            if (fieldColored[n]) {
                                vectorColor = vertexFieldColors[n][index];
                            }
                        }
                        drawThickened(graphics, fieldWeights[n] * lineWidth2, nodes[index].data[0],
                                nodes[index].data[1], nodes[index].data[2], vectorTips[n][index].data[0],
                                vectorTips[n][index].data[1], vectorTips[n][index].data[2], fieldMarked[n],
                                vectorColor, false);
                    }
                }
            }
            // Labeled, marked and selected states only count while selection and marks are
            // enabled. A vertex with none of them, and no tag, is skipped when points are hidden.
            boolean labeled = selectionEnabled && showMarks && vertices[index].hasAttribute(12);
            boolean marked = selectionEnabled && showMarks && vertices[index].hasAttribute(11);
            boolean selected = selectionEnabled && showMarks && vertices[index].hasAttribute(1);
            boolean tagged = vertices[index].getURL() != null;
            if (!showVertices && !labeled && !marked && !selected && !tagged) {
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
            if (useTint && vertexNormals != null && !labeled && !marked && !selected
                    && (!gradientMode || lightSources == null || !recordLast || !(size > 2.0) || referenceVertex == null)) {
                accumulateLighting(vertices[index], vertexNormals[index], lightSources);
                color = applyTintColor(color, diffuseRgb, rgbOffset);
            }
            int x = nodes[index].data[0];
            int y = nodes[index].data[1];
            int z = nodes[index].data[2];
            // A raster disc is skipped only when it lies wholly outside the depth-buffer area,
            // with the radius as margin on every side.
            if (gradientMode && (y <= -radius || y >= depthBuffer.length + radius || x <= -radius
                    || x >= depthBuffer[0].length + radius)) {
                return;
            }
            if (radius > 0) {
                if (gradientMode) {
                    if (tagged) {
                        outlineColor2 = Color.cyan.getRGB();
                    } else {
                        outlineColor2 = Color.black.getRGB();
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
                    if (showVertexOutline) {
                        if (tagged) {
                            graphics.setColor(Color.cyan);
                        } else {
                            graphics.setColor(Color.black);
                        }
                        graphics.drawOval(x - radius, y - radius, diameter, diameter);
                    }
                }
            }
            if (labeled || tagged || showVertexLabels || showAllLabels) {
                String label = vertices[index].getName();
                // A vertex without its own label shows its index when it is labeled or when
                // `showIndices` is on. The text is offset by about 0.8 of the radius.
                if (label == null && (labeled || showVertexIndices)) {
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
        vertices[i].clearAttribute(j);
        controller.clearVertexAttribute(i, j);
    }

    /**
     * Sets a state flag on a face and passes the change on to the controller.
     */
    public void setFaceTag(int i, int j) {
        faces[i].setAttribute(j);
        controller.setFaceAttribute(i, j);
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
        allocatePoints(6);
        tempA = new DoubleVector(dim);
        tempC = new DoubleVector(dimCount);
        tempD = new DoubleVector(dimCount);
        tempB = new DoubleVector(dimCount + 1);
        normalMatrix = new DoubleVector(dim);
        diffuseLight = new DoubleVector(dim + 1);
        projection = new DoubleVector(dimCount + 1);
        axisTemp = new DoubleVector(dim);
        projected = new IntVector(dimCount);
        normalOrientationEnabled = true;
        alphaBlend = true;
        visible = true;
        clipEnabled = true;
        backfaceCull = false;
        depthClip = false;
        adjusting = false;
        nearDepth = Double.NEGATIVE_INFINITY;
        farDepth = Double.MAX_VALUE;
        gradientMode = false;
        init();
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
            int val = edges[index].data[nEdge + m];
            if (!(nodes[val].data[2] < nearDepth) && !(nodes[val].data[2] > farDepth)) {
                xbegin = nodes[val].data[0];
                ybegin = nodes[val].data[1];
                zbegin = nodes[val].data[2];
                // An inside endpoint that follows an outside one first gets the crossing point
                // written. For example, zbegin 4, zlast -2 and `nearDepth` 0 give t=4/6, and
                // z=4·(1/3)+(-2)·(2/3)=0.
                if (count == -1) {
                    double t;
                    if (zlast < nearDepth) {
                        t = (zbegin - nearDepth) / (zbegin - zlast);
                    } else {
                        t = (zbegin - farDepth) / (zbegin - zlast);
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
                    if (zlast < nearDepth) {
                        t = (zbegin - nearDepth) / (zbegin - zlast);
                    } else {
                        t = (zbegin - farDepth) / (zbegin - zlast);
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
    public void setEdgeTag(int i, int j) {
        edges[i].setAttribute(j);
        controller.setEdgeAttribute(i, j);
    }

    public void setFaceCapacity(int n) {
        super.setFaceCapacity(n);
        // Reallocated whenever the length differs from the face array size, which also rebuilds it
        // after `setFaceNormals(null)`.
        if (faceNormalTips == null || faceNormalTips.length != faceCapacity) {
            faceNormalTips = IntVector.resizeVectors(faceNormalTips, faceCapacity, dimCount);
        }
    }

    public void setVertexCapacity(int n) {
        super.setVertexCapacity(n);
        if (vertexNormalTips == null || vertexNormalTips.length != vertexCapacity) {
            vertexNormalTips = IntVector.resizeVectors(vertexNormalTips, vertexCapacity, dimCount);
        }
        if (nodes == null || nodes.length != vertexCapacity) {
            nodes = IntVector.resizeVectors(nodes, vertexCapacity, dimCount);
        }
    }

    public void updateFaceNormalTips(PdMatrix mat, PdMatrix mat2) {
        // With no faces, or with fewer normals than faces, normal display is turned off instead of
        // projecting.
        if (faceCount == 0 || faceNormals == null || faceNormals.length < faceCount) {
            showFaceNormals = false;
            return;
        }

        // (note: back-face culling is disabled within the method)
        boolean savedBackfaceCull = backfaceCull;
        // Culling and the clip box are saved and cleared for the loop, then restored afterwards.
        // There is no finally block, so an exception in the loop leaves them cleared.
        backfaceCull = false;
        DoubleVector[] savedClipBounds = clipBounds;
        clipBounds = null;

        for (int i = 0; i < faceCount; ++i) {
            // pick point along polygon normal:
            averageVectors(tempH, faces[i].data, vertices, dim);
            // The tip lies `edgeRadius` along the face normal from the face's average vertex. It
            // is transformed by `mat2` and projected by `mat` into `faceNormalTips`.
            tempA.setScaledSum(tempH, edgeRadius, faceNormals[i]);

            applyViewMatrix(tempD, tempA, mat2, ctrlPoints);
            projectPoint(faceNormalTips[i], tempD, mat);
            // Flag 15 is only recomputed under these coloring or orientation modes; otherwise its
            // previous value stays.
            if (flatOrientation || !normalOrientationEnabled || showFaceFrames || showFaceShadows || depthOrientation || dim < 3) {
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
                    flag = faceNormalTips[i].data[2] - (int) (val / length) < 0;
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
                    faceNormalTips[i].setAttribute(15);
                } else {
                    faceNormalTips[i].clearAttribute(15);
                }
            }
        }

        // restore back-face culling state:
        backfaceCull = savedBackfaceCull;
        clipBounds = savedClipBounds;
    }

    public void updateVertexNormalTips(PdMatrix mat, PdMatrix mat2) {
        // Same guard as for faces. Too few vertex normals turns normal display off.
        if (vertexCount == 0 || vertexNormals == null || vertexNormals.length < vertexCount) {
            showVertexNormals = false;
            return;
        }

        // (note: back-face culling is disabled within the method)
        boolean savedBackfaceCull = backfaceCull;
        backfaceCull = false;
        DoubleVector[] savedClipBounds = clipBounds;
        clipBounds = null;

        for (int i = 0; i < vertexCount; ++i) {
            // Each tip is the vertex plus `scaleY` times its normal. It goes through `mat2` only
            // when `hasLights` is set, otherwise it is projected from model coordinates.
            tempA.setScaledSum(vertices[i], scaleY, vertexNormals[i]);
            if (hasLights) {
                applyViewMatrix(tempC, tempA, mat2, ctrlPoints);
            } else {
                tempC.copyFrom(tempA);
            }
            projectPoint(vertexNormalTips[i], tempC, mat);
        }

        // restore back-face culling state:
        backfaceCull = savedBackfaceCull;
        clipBounds = savedClipBounds;
    }

    public void setFaceNormals(DoubleVector[] normals) {
        super.setFaceNormals(normals);
        // Clearing the normals also drops their projected tips. `ensureFaceCapacity` rebuilds the
        // array later.
        if (normals == null) {
            faceNormalTips = null;
        }
    }

    public void setVertexNormals(DoubleVector[] normals) {
        super.setVertexNormals(normals);
        if (normals == null) {
            vertexNormalTips = null;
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
        clipVectors = DoubleVector.ensureArrayDim(null, pointCount, dimCount);
        clipRgb = new int[pointCount][3];
        clipIndices = new int[pointCount];
        clipTexCoords = DoubleVector.ensureArrayDim(null, pointCount, 2);
        clipTints = new float[pointCount][6];
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    /**
     * Perspective size factor for a point at the given depth. At depth 0 the first factor is 1, so
     * the result is min(canvas width, height)/unitScale/20; for example, 400×300 with unitScale 1
     * gives 15. `host` must be a `SceneCanvas` and `shaderController` must be set.
     */
    private float depthScale(float depth) {
        float shaderUnitScale = (float) activeShader.getDistance();
        float scaleFactor = Math.min(((SceneCanvas) host).canvasWidth, ((SceneCanvas) host).canvasHeight) / shaderUnitScale;
        float zoom = (float) activeShader.getPerspective();
        return 1.0F * shaderUnitScale / (shaderUnitScale - (float) (shaderUnitScale / ViewController.unitLength * depth
                / ViewController.farDistance) * zoom) * scaleFactor / 20.0F;
    }

    public void setAlternateMode(boolean alternateMode) {
        this.alternateMode = alternateMode;
    }

    /** Plots one row of a raster disc, mirrored to all four quadrants around the current center. */
    private void drawRing(int halfWidth, int row, int depth, int rgb, float step, float start) {
        // The row is skipped unless its mirrored rows fall inside the depth buffer's row range.
        if (lastY + row >= 0 && lastY - row < depthBuffer.length - 1) {
            float pos = start;
            // The kernel column is fixed per row. The kernel row advances by `step` for each
            // pixel, and the shade is the kernel value divided by `step` when positive.
            int column = (int) (start + row * step);
            for (int n = 0; n <= halfWidth; n++) {
                int kernelRow = (int) pos;
                pos += step;
                int shade = 0;
                if (kernelTable[kernelRow][column] > 0) {
                    shade = (int) (kernelTable[kernelRow][column] / step);
                }
                writeLitPixel(lastX + n, lastY + row, shade, depth, rgb);
                // The center column and the center row are plotted only once, so halfWidth 2 at
                // row 0 plots five pixels, not ten.
                if (n != 0) {
                    writeLitPixel(lastX - n, lastY + row, shade, depth, rgb);
                }
                if (row != 0) {
                    writeLitPixel(lastX + n, lastY - row, shade, depth, rgb);
                    if (n != 0) {
                        writeLitPixel(lastX - n, lastY - row, shade, depth, rgb);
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
            if (edges[n].hasAttribute(1)) {
                int size = edges[n].size();
                for (int m = 0; m < size; m++) {
                    int node = edges[n].data[m];
                    if (rectangle.contains(nodes[node].data[0], nodes[node].data[1])) {
                        // Flags 1, 12 and 11 are cleared both here and on the controller. The
                        // break stops after the first node found inside the rectangle.
                        edges[n].clearAttribute(1);
                        controller.clearEdgeAttribute(n, 1);
                        edges[n].clearAttribute(12);
                        controller.clearEdgeAttribute(n, 12);
                        edges[n].clearAttribute(11);
                        controller.clearEdgeAttribute(n, 11);
                        break;
                    }
                }
            }
        }
    }

    /*
     * Renders a mesh into a pixel grid and an AWT Graphics: discs for points, thick segments for
     * edges, and arrow glyphs for vector fields, with per-light shading and texture smoothing.
     * prepareFrame runs once per frame. It decides whether the view transform applies, projects the
     * two axis corners, refreshes boundary and node state, and, when lightingPending is set, projects
     * the vector-field tips through projectFieldTips. paintItem then maps one flat index onto a vertex,
     * face or segment draw. Scratch vectors such as tempA, tempC, tempD and tempH are shared fields,
     * so every call overwrites them. init must run before projectFieldTips, and resizeBuffers(true) must
     * run before blendPixel.
     */
   public PgListener host;
   /**
    * Row count used when resizeBuffers sizes selectionTiles.
    */
   public int pointCount;
   /**
    * Two corners of the axis box, all coordinates -1 and +1, set by init and projected into
    * axisLinks by prepareFrame.
    */
   public DoubleVector[] axisVectors;
   public IntVector[] axisLinks;
   public IntVector scratchVertex;
   public int selectedEdge;
   public int selectedFace;
   public DoubleVector[] boundaryPoints;
   public IntVector auxIndices;
   public static int defaultBaseColor = -16777216;
   public boolean lightingPending;
   public int segmentCount;
   public boolean hasSelection;
   public boolean drawFaces;
   public IntVector[][] vectorTips;
   public boolean paintVertices;
   public boolean showExtra;
   public int[] sortKeys;
   public int[] sortIndices;
   public DoubleVector[] nodeOffsets;
   public boolean clipToCanvas;
   public boolean pickable;
   public boolean filledPoints;
   public boolean flatShading;
   public boolean showWireframe;
   public boolean antialiased;
   public float phase;
   public DoubleVector axisTemp;
   /**
    * When true, computeWeight scales segment widths by factors; when false, it adds fixed amounts
    * with minimums.
    */
   public boolean relativeWidths = false;
   /**
    * Per segment, the index of its edge in edgeArray; filled by countSegments.
    */
   public IntVector edgeIndexLinks = new IntVector();
   /**
    * Per segment, the running index of the first segment of its edge; filled by countSegments.
    */
   public IntVector edgeIndexLinks2 = new IntVector();
   public int outlineColor2 = Color.black.getRGB();
   public int[] rowBuffer;
   public int[] tempInts;
   public int[] neighborIndex;

   // Current disc geometry
   public int lastX = 0;
   /**
    * Built lazily from kernelSize on the first disc with a rounded radius of 3 or more, then
    * reused.
    */
   public short[][] kernelTable = null;
   public int kernelSize = 256;



   /**
    * The base width is edgeWeight, multiplied by the per-edge centroid value when edgeVisible is
    * set. The first matching case wins: a segment end beats both overlap flags, which beat a
    * single flag. With edgeWeight 2 and lineWidth2 1 and one overlap flag, relative mode gives 2 ×
    * 1.2 = 2.4, while absolute mode gives 2 + 2 = 4. In absolute mode a thin weight of 0.5 at a
    * segment end jumps to 3 instead of 4.5.
    */
   private double computeWeight(int i, boolean segStart, boolean segEnd, boolean overlapCheck1, boolean overlapCheck2) {
      double weight = edgeWeight;
      if (showEdgeWeights) {
         weight = edgeWeight * edgeWeights.get(i);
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
      if (cx < -rInt || cx >= width + rInt || cy < -rInt || cy >= depthBuffer.length - 1 + rInt) return;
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
    * textured. fit becomes textureMode, which blendPixel reads to choose between box and
    * weighted smoothing.
    */
   public void setImageData(int[] pixels, int w, int h, int mode, int fit) {
      this.pixels = pixels;
      imageWidth = w;
      imageHeight = h;
      // texturing is on with an image; the Graphics path draws it from textureImage
      textured = true;
      textureImage = null;
      if (pixels == null) {
         setFlag(71, false);
         setFlag(72, false);
         textured = false;
      }
      textureIndex = mode;
      textureMode = fit;
   }

   /**
    * Projects the tip of every visible vector field into vectorTips, which drawFaceVectors later
    * draws arrows to. Backface culling and clip bounds are switched off during projection and
    * restored afterwards, so tips are projected even where their base would be culled.
    * lightingPending is cleared only when there are no vertices or fields.
    */
   public void projectFieldTips(PdMatrix transform, PdMatrix view) {
      if (vertexCount == 0 || vertexFieldCount == 0) {
         lightingPending = false;
         return;
      } else {
         boolean savedBackfaceCull = backfaceCull;
         backfaceCull = false;
         DoubleVector[] savedClipBounds = clipBounds;
         clipBounds = null;

         for (int i = 0; i < vertexFieldCount; ++i) {
            if (fieldEnabled[i]) {
               int baseType = getVertexFieldDim(i);
               tempA.fill(0.0D);
               if (!fieldOnFaces[i]) {
                  // field on vertices: tip = vertex + scaled field vector
                  for (int v = 0; v < vertexCount; ++v) {
                     // Type 1 is a scalar field: its first value times the field weight moves the
                     // vertex along its normal. A field whose size matches dim is added directly
                     // as a scaled vector. Any other field is first copied into tempA and then
                     // added.
                     if (baseType == 1 && vertexNormals != null) {
                        tempA.setScaledSum(vertices[v],
                           fieldScales[i] * vertexFieldValues[i][v].data[0],
                           vertexNormals[v]);
                     } else if (baseType == dim) {
                        tempA.setScaledSum(vertices[v],
                           fieldScales[i],
                           vertexFieldValues[i][v]);
                     } else {
                        tempA.copyFrom(vertexFieldValues[i][v]);
                        tempA.setScaledSum(vertices[v], fieldScales[i], tempA);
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
                     tempA.setScaledSum(tempH, fieldScales[i], vertexFieldValues[i][f]);
                     if (baseType == 1 && faceNormals != null) {
                        tempA.setScaledSum(tempH, fieldScales[i] * vertexFieldValues[i][f].data[0], faceNormals[f]);
                     } else if (baseType == dim) {
                        tempA.setScaledSum(tempH, fieldScales[i], vertexFieldValues[i][f]);
                     } else {
                        tempA.copyFrom(vertexFieldValues[i][f]);
                        tempA.setScaledSum(tempH, fieldScales[i], tempA);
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

         backfaceCull = savedBackfaceCull;
         clipBounds = savedClipBounds;
      }
   }

   /**
    * Draws arrows only for visible fields stored per face, from the face's screen centre to its
    * projected tip. Tips must already be filled by projectFieldTips. A face whose field value carries
    * attribute 1 is drawn in outlineColor. Otherwise the arrow uses the field's colour, or the
    * per-face colour when the field has per-item colours.
    */
   private void drawFaceVectors(Graphics g, int face, int count, final int[] xs, final int[] ys, final int[] zs, final int[] indices) {
      for (int fieldIdx = 0; fieldIdx < vertexFieldCount; ++fieldIdx) {
         if (fieldEnabled[fieldIdx] && fieldOnFaces[fieldIdx]) {
            Color polyColor;
            if (vertexFieldValues[fieldIdx][face].hasAttribute(1)) {
               polyColor = outlineColor;
            } else {
               polyColor = fieldColors[fieldIdx];
               if (fieldColored[fieldIdx]) {
                  polyColor = vertexFieldColors[fieldIdx][face];
               }
            }

            averageIntVectors(scratchPoint, faces[face].data, nodes, dimCount);
            drawThickened(g,
               fieldWeights[fieldIdx] * lineWidth2,
               scratchPoint.data[0],
               scratchPoint.data[1],
               scratchPoint.data[2],
               vectorTips[fieldIdx][face].data[0],
               vectorTips[fieldIdx][face].data[1],
               vectorTips[fieldIdx][face].data[2],
               fieldMarked[fieldIdx],
               polyColor,
               false);
         }
      }
   }

   /**
    * Works on faces, not vertices. In-range indices lose the attribute and the controller is told;
    * selectedFace becomes -1 whatever the index.
    */
   public int clearFace(int idx, int attr) {
      if (idx >= 0 && idx < faceCount) {
         faces[idx].clearAttribute(attr);
         controller.clearFaceAttribute(idx, attr);
      }

      selectedFace = -1;
      return selectedFace;
   }

   /**
    * Sets the attribute on the face and notifies the controller when idx is in range.
    * selectedFace takes idx even when it is out of range.
    */
   public int selectFace(int idx, int attr) {
      if (idx >= 0 && idx < faceCount) {
         faces[idx].setAttribute(attr);
         controller.setFaceAttribute(idx, attr);
      }

      selectedFace = idx;
      return selectedFace;
   }

   /**
    * Resets display flags and projected buffers after the superclass init. Afterwards the axis
    * corners are -1 and +1 in every one of dim coordinates. dim and dimCount must already be set,
    * because the scratch vectors are sized from them.
    */
   public void init() {
      super.init();
      paintVertices = true;
      paintFaces = true;
      drawFaceOutlines = false;
      depthTest = false;
      baseColor3 = defaultBaseColor;
      blendStrength = 0;
      changed = false;
      hasSelection = false;
      drawEdges2 = false;
      drawFaces = false;
      nodes = null;
      vertexNormalTips = null;
      faceNormalTips = null;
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
      // second fills them. Edges with 3, 1 and 4 points give 2, 0 and 3 segments, so segmentCount is 5
      // and both arrays become [0,0,2,2,2]. Null edges and single-point edges add nothing.
      segmentCount = 0;
      for (int i = 0; i < edgeCount; ++i) {
         if (edges[i] != null) segmentCount += Math.max(edges[i].size() - 1, 0);
      }
      edgeIndexLinks2.setSize(segmentCount);
      edgeIndexLinks.setSize(segmentCount);
      int segIdx = 0, first = 0;
      for (int i = 0; i < edgeCount; ++i) {
         if (edges[i] != null) {
            int nSeg = Math.max(edges[i].size() - 1, 0);
            for (int s = 0; s < nSeg; ++s) {
               edgeIndexLinks.data[segIdx] = i;
               edgeIndexLinks2.data[segIdx] = first;
               segIdx++;
            }
            first += nSeg;
         }
      }
      paintSegments = segmentCount > 0;
      return segmentCount;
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

      colorTable = ColorUtil.resize(colorTable, vertexCount);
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
         applyViewMatrix(tempC, pos, transformMatrix, ctrlPoints);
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
         applyViewMatrix(tempD, tempA, transformMatrix, ctrlPoints);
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
         if (lights[n].switchedOn) {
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
      // non-zero. accumulateLighting and projectFieldTips read this flag.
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
      if (showVertexNormals || dirty3 || forceUpdate || !cacheValid || geometryChanged) updateVertexNormalTips(transform, view);
      if (showFaceNormals || dirty3 || forceUpdate || !cacheValid || geometryChanged || nodesChanged) updateFaceNormalTips(transform, view);
      // The vector fields are drawn with the vertices, and their tips projected, when the mesh shows fields.
      showVectors = showFields;
      lightingPending = showFields;
      if (lightingPending) this.projectFieldTips(transform, view);
   }

   /**
    * Out-of-range indices are ignored, but selectedEdge is reset to -1 in every case.
    */
   public int clearEdge(int idx, int attr) {
      if (idx >= 0 && idx < edgeCount) {
         edges[idx].clearAttribute(attr);
         controller.clearEdgeAttribute(idx, attr);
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
         edges[idx].setAttribute(attr);
         controller.setEdgeAttribute(idx, attr);
      }

      selectedEdge = idx;
      return selectedEdge;
   }

   public void setGridSize(int width, int height, int[] pixelMap) {
      this.width = width;
      this.gridHeight = height;
      indexMap2 = pixelMap;
      // The raster path draws into pixelMap with a depth buffer of one spare row, cleared to
      // the farthest depth.
      gradientMode = true;
      // Renderers given the same pixel array share one depth buffer, so meshes hide each other.
      if (pixelMap == lastGridMap && lastDepthBuffer.length == height + 1 && lastDepthBuffer[0].length == width) {
         depthBuffer = lastDepthBuffer;
      } else if (depthBuffer == null || depthBuffer == lastDepthBuffer || depthBuffer.length != height + 1 || depthBuffer[0].length != width) {
         depthBuffer = new int[height + 1][width];
      }
      for (int y = 0; y <= height; y++) {
         java.util.Arrays.fill(depthBuffer[y], Integer.MIN_VALUE);
      }
      lastGridMap = pixelMap;
      lastDepthBuffer = depthBuffer;
      // transparent faces keep this share of the pixel below (blendPixel)
      blendStrength = (int) (255 * transparency);
      if (pixelAlpha == null || pixelAlpha.length != height + 1 || pixelAlpha[0].length != width) {
         pixelAlpha = new int[height + 1][width];
         pixelColor = new int[height + 1][width];
      }
   }

   /** The pixel array and depth buffer of the last setGridSize, shared with the next renderer. */
   private static int[] lastGridMap;
   private static int[][] lastDepthBuffer;

   // Smooths the texel at idx of the current image by averaging it with its neighbours
   private int sampleTexture(int[] buffer, int idx, float u, float v, float dux, float dvx, float duy, float dvy) {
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
    * when showExtra is set and paintVertices is not), then faces when paintFaces is set, then
    * segments when paintSegments is set. With 10 vertices and 5 faces, index 12 draws face 2 and
    * index 16 draws segment 1. Indices past every range draw nothing.
    */
   public void paintItem(Graphics g, int idx, double shade, double phaseValue) {
      // A shade of 0 gives alpha 0.2 and a shade of 1 gives 1.0, so even dark points stay faintly
      // visible.
      this.alpha = 0.2F + 0.8F * (float) shade;
      this.phase = (float) phaseValue;
      int offset = 0;
      if (paintVertices) {
         if (idx < vertexCount) {
            drawingFlag = true;
            drawVertex(g, idx);
            return;
         }

         offset = vertexCount;
      } else if (showExtra) {
         if (idx < extraCount) {
            drawingFlag = true;
            // The hit-test buffer maps this position to the vertex it stands for.
            drawVertex(g, hitTestBuffer.get(idx));
            return;
         }

         offset = extraCount;
      }

      if (paintFaces) {
         if (idx - offset < faceCount) {
            // Faces are filled in their own colours whatever item was drawn before.
            dirtyFlag = false;
            drawingFlag = true;
            dirtyAll = false;
            drawFace(g, idx - offset);
            return;
         }

         offset += faceCount;
      }

      if (paintSegments) {
         if (idx - offset < segmentCount) {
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
   public boolean clearVerticesInRect(Rectangle rect) {
      for (int idx = 0; idx < vertexCount; ++idx) {
         if (rect.contains(nodes[idx].data[0], nodes[idx].data[1])) {
            vertices[idx].clearAttribute(1);
            controller.clearVertexAttribute(idx, 1);
            vertices[idx].clearAttribute(12);
            controller.clearVertexAttribute(idx, 12);
            vertices[idx].clearAttribute(11);
            controller.clearVertexAttribute(idx, 11);
         }
      }

      return true;
   }

   /**
    * The result is sized by countFlagged and filled in ascending order with the indices of
    * vertices carrying attribute 1. Returns null when nothing is flagged.
    */
   public IntVector getSelection() {
      int n = countTaggedVertices();
      if (n == 0) return null;
      IntVector selection = new IntVector(n);
      int pos = 0;
      for (int v = 0; v < vertexCount; ++v) {
         if (vertices[v].hasAttribute(1)) {
            selection.setAt(pos++, v);
         }
      }

      return selection;
   }

    /*
     * Extends a mesh renderer with helpers for colouring edges, blending pixels, drawing thick or
     * shaded lines and polygons, and triangulating polygons. Thick lines are built from many parallel
     * lines drawn by drawShadedLine, which steps like Bresenham and interpolates depth and, with
     * gradientEnabled, colour channels. Many public scratch fields (quad arrays, channel arrays,
     * triangulation buffers, byteBuf) are reused on every call, so results handed out in them are
     * overwritten by the next call. The depth bias fields are swapped in and restored around drawing.
     * setFlag and getFlag map numeric ids onto boolean fields, and some ids also allocate the arrays
     * later code needs.
     */
  public static int alphaMask = 0xFF000000;
  public boolean smoothingAlt;
  public DoubleVector[] pointBuffer;
  public DoubleVector[] normalBuffer;
  public boolean faceShading;
  /**
   * Per-row, per-pixel layer memory written by blendPixel in replace mode and read back in mix
   * mode: pixelAlpha holds the weight and pixelColor the colour that was underneath.
   */
  public int[][] pixelAlpha;
  public int[][] pixelColor;
  /**
   * Running and target red, green and blue values for the gradient in drawShadedLine; they are
   * overwritten at the start of every gradient line.
   */
  public float[] startChannels = new float[3];
  public float[] endChannels = new float[3];
  /**
   * Circular successor links over polygon corners; triangulate unlinks each clipped corner here.
   */
  public int[] nextIndex;
  public DoubleVector[] polygonPoints;

  // Blends color1 over color2 by weight; with replace the layer below is
  // remembered at (idx, row), otherwise the remembered layer is mixed in.
  private int blendPixel(int color1, int color2, int weight, int high,
                          boolean replace, int idx, int row) {
    // Each channel product is later scaled back by a shift of 8, i.e. divided by 256, not 255, so
    // full weight gives slightly less than the source value. Example with replace, reds 200 over
    // 100 at weight 128: 200*128 + 100*127 = 38300, shifted gives 149.
    int redSum = ((color1 >> 16) & 255) * weight;
    int greenSum = ((color1 >> 8) & 255) * weight;
    int blueSum = (color1 & 255) * weight;
    int outR;
    int outG;
    int outB;
    // Replace mode mixes only the two given colours and records the weight and the lower colour at
    // (row, idx) for a later mix-mode call.
    if (replace) {
      outR = redSum + ((color2 >> 16) & 255) * (255 - weight);
      outG = greenSum + ((color2 >> 8) & 255) * (255 - weight);
      outB = blueSum + (color2 & 255) * (255 - weight);
      pixelAlpha[row][idx] = weight;
      pixelColor[row][idx] = color2;
    } else {
      // The share not taken by color1 (255 - weight) is split between color2, by the remembered
      // weight, and the remembered lower colour, by its complement. Example: weight 100 and
      // remembered weight 200 give keepA = 155*200>>8 = 121 and keepB = 155*55>>8 = 33.
      int keepA = ((255 - weight) * pixelAlpha[row][idx]) >> 8;
      int keepB = ((255 - weight) * (255 - pixelAlpha[row][idx])) >> 8;
      int partR = redSum + ((color2 >> 16) & 255) * keepA;
      int partG = greenSum + ((color2 >> 8) & 255) * keepA;
      int partB = blueSum + (color2 & 255) * keepA;
      outR = partR + ((pixelColor[row][idx] >> 16) & 255) * keepB;
      outG = partG + ((pixelColor[row][idx] >> 8) & 255) * keepB;
      outB = partB + (pixelColor[row][idx] & 255) * keepB;
    }
    // Each sum is shifted back into its channel position and masked; the caller passes the top
    // byte in high.
    return high | ((outR << 8) & 16711680)
      | (outG & 65280) | ((outB >> 8) & 255);
  }

  /**
   * Writes the eight points that are mirror images across both axes and both diagonals around (cx,
   * cy), the usual octant symmetry for circle drawing.
   */
  private void plotSymmetric(int cx, int cy, int offset, int dx, int dy,
                              int depth, int color) {
    writeLitPixel(cx + dx, cy + dy, offset, depth, color);
    writeLitPixel(cx + dx, cy - dy, offset, depth, color);
    writeLitPixel(cx - dx, cy - dy, offset, depth, color);
    writeLitPixel(cx - dx, cy + dy, offset, depth, color);
    // When dx equals dy the swapped points coincide with the first four, so they are skipped to
    // avoid writing any pixel twice.
    if (dx != dy) {
      writeLitPixel(cx + dy, cy + dx, offset, depth, color);
      writeLitPixel(cx + dy, cy - dx, offset, depth, color);
      writeLitPixel(cx - dy, cy - dx, offset, depth, color);
      writeLitPixel(cx - dy, cy + dx, offset, depth, color);
    }
  }

  /**
   * Splits an ARGB value into alpha, red, green and blue in that order. The shared byteBuf is
   * returned, so the caller must read it before calling again.
   */
  private int[] splitColorBytes(int argb) {
    byteBuf[0] = (argb >> 24) & 255;
    byteBuf[1] = (argb >> 16) & 255;
    byteBuf[2] = (argb >> 8) & 255;
    byteBuf[3] = argb & 255;
    return byteBuf;
  }


  public boolean hasFlag(int idx, int attribute) {
    return vertices[idx].hasAttribute(attribute);
  }

  private Color pickColor(int attribIdx, int indexValue, boolean isClosed,
                          boolean isPrimaryEdge, boolean isCurrentEdge,
                          boolean isSelectedEdge) {
    Color color = null;
    // Highlight states take priority in this order: selected gives cyan, then closed, primary or
    // current gives secondaryColor. Only when none applies is the colour looked up by index.
    if (isSelectedEdge) {
      color = Color.cyan;
    } else if (isClosed || isPrimaryEdge) {
      color = secondaryColor;
    } else if (isCurrentEdge) {
      color = secondaryColor;
    }
    if (color != null) {
      return color;
    }

    // The per-edge index chooses among the vertex colours, the colour table or fixed colours. When
    // colorByEdge and alwaysRgbAlt are both set, a missing index or a disabled gradient picks the
    // average of two adjacent vertex colours.
    int colorIdx = edges[attribIdx].data[indexValue];
    Color color1;
    if (showEdgeColors && alwaysRgbAlt) {
      if (colorIdx == -1) {
        color1 = globalLineColor;
      } else if (!gradientEnabled) {
        color1 = ColorUtil.mix(0.5, vertexColors[colorIdx], 0.5,
          vertexColors[edges[attribIdx].data[indexValue + 1]]);
      } else {
        color1 = vertexColors[colorIdx];
      }
    } else if (colorTable != null && colorIdx != -1) {
      color1 = colorTable[colorIdx];
    } else if (showEdgeColors) {
      color1 = edgeColors[attribIdx];
    } else {
      color1 = globalLineColor;
    }

    // Transparency is applied only outside gradientMode. blendFull passes alpha as both fade
    // arguments; otherwise the second argument grows as alpha falls, scaled by fadeRange.
    if (alphaBlend && !gradientMode) {
      if (blendFull) {
        color1 = ColorUtil.fade(color1, alpha, alpha);
      } else {
        color1 = ColorUtil.fade(color1, alpha, fadeRange * (1.0 - alpha));
      }
    }
    return color1;
  }

  /**
   * Unweighted mean of the indexed vertex colours, with each channel truncated; reds 10 and 15
   * average to 12. An empty index array gives black.
   */
  private Color averageColor(int[] indices) {
    int length = indices.length;
    if (length == 0) {
      return Color.black;
    }
    float sumR = 0.0F;
    float sumG = 0.0F;
    float sumB = 0.0F;
    for (int k = 0; k < length; k++) {
      int rgb = vertexColors[indices[k]].getRGB();
      sumR += (float) ((rgb >> 16) & 255);
      sumG += (float) ((rgb >> 8) & 255);
      sumB += (float) (rgb & 255);
    }
    return new Color((int) (sumR / length),
      (int) (sumG / length), (int) (sumB / length));
  }

  public int totalOffset() {
    int total = 0;
    // paintVertices takes precedence, so extraCount is added only when paintVertices is off and
    // showExtra is on.
    if (paintVertices) {
      total += vertexCount;
    } else if (showExtra) {
      total += extraCount;
    }
    if (paintFaces) {
      total += faceCount;
    }
    if (paintSegments) {
      total += segmentCount;
    }
    return total;
  }

  public void drawThickPolygon(Graphics graphics, int width, int[] xs, int[] ys,
                          int[] zs, int count, boolean flag, int color) {
    // Only a width exactly equal to minStrokeWidth takes the plain outline path; all other widths
    // build filled strips.
    if (width == minStrokeWidth) {
      graphics.drawPolygon(xs, ys, count);
      return;
    }
    int[] offsetXs = new int[count];
    int[] offsetYs = new int[count];
    // Builds a second, offset ring of points; if that fails nothing is drawn.
    if (!computeOffsetPolygon(offsetXs, offsetYs, xs, ys, count, width,
        true, flag)) {
      return;
    }
    // Each edge k to k+1 becomes a quad joining the two original points and their offset points.
    // After the decrement the loop covers the open edges, and the block after it closes the ring
    // from the last point back to the first.
    count--;
    for (int k = 0; k < count; k++) {
      quadX[0] = xs[k];
      quadX[1] = offsetXs[k];
      quadX[2] = offsetXs[k + 1];
      quadX[3] = xs[k + 1];
      quadY[0] = ys[k];
      quadY[1] = offsetYs[k];
      quadY[2] = offsetYs[k + 1];
      quadY[3] = ys[k + 1];
      // In gradientMode the quad goes through fillShape with depth taken from each edge end.
      // textured is cleared only for that call and then restored, so the caller's setting
      // survives.
      if (!gradientMode) {
        graphics.fillPolygon(quadX, quadY, 4);
      } else {
        quadZ[0] = zs[k];
        quadZ[1] = zs[k];
        quadZ[2] = zs[k + 1];
        quadZ[3] = zs[k + 1];
        boolean savedBufferLimited = textured;
        textured = false;
        fillShape(quadX, quadY, quadZ, 4, null, color, null, null);
        textured = savedBufferLimited;
      }
    }
    if (count > 0) {
      quadX[0] = xs[count];
      quadX[1] = offsetXs[count];
      quadX[2] = offsetXs[0];
      quadX[3] = xs[0];
      quadY[0] = ys[count];
      quadY[1] = offsetYs[count];
      quadY[2] = offsetYs[0];
      quadY[3] = ys[0];
      if (!gradientMode) {
        graphics.fillPolygon(quadX, quadY, 4);
        return;
      } else {
        quadZ[0] = zs[count];
        quadZ[1] = zs[count];
        quadZ[2] = zs[0];
        quadZ[3] = zs[0];
        boolean savedBufferLimited = textured;
        textured = false;
        fillShape(quadX, quadY, quadZ, 4, null, color, null, null);
        textured = savedBufferLimited;
        return;
      }
    }
  }

  // Three pixels wide variant of the shaded line.
  private void drawShadedLine(int x1, int y1, int z1, int x2, int y2, int z2,
                              int color1, int color2, int variant) {
    // Steps along the longer axis one pixel at a time, using an integer error term to decide when
    // to step the shorter axis, and adds a fixed depth increment per pixel. Example dx=4, dy=2:
    // errAcc runs 0, 4, 0, 4 and y steps after the second and fourth pixels. The end point x2 or
    // y2 itself is never plotted, and equal end points draw nothing.
    int lineColor = color1;
    int savedDepthBias = depthBias;
    depthBias = depthStep;

    int dx = x2 - x1;
    int dy = y2 - y1;
    float dz = (float) (z2 - z1);
    int x = x1;
    int y = y1;
    float depth = (float) z1;

    int stepX = 1;
    int stepY = 1;
    if (dx < 0) {
      dx = -dx;
      stepX = -1;
    }
    if (dy < 0) {
      dy = -dy;
      stepY = -1;
    }

    // The colour step per pixel is the channel difference divided by the longer axis length, so
    // the channels approach color2 as the walk nears its end.
    if (gradientEnabled) {
      startChannels[0] = (float) ((color1 >> 16) & 255);
      startChannels[1] = (float) ((color1 >> 8) & 255);
      startChannels[2] = (float) (color1 & 255);
      endChannels[0] = (float) ((color2 >> 16) & 255);
      endChannels[1] = (float) ((color2 >> 8) & 255);
      endChannels[2] = (float) (color2 & 255);

      float span;
      if (dx >= dy) {
        span = (float) dx;
      } else {
        span = (float) dy;
      }
      int ch = 0;
      do {
        colorStep2[ch] = (endChannels[ch] - startChannels[ch]) / span;
      } while (++ch < 3);
    }

    if (dx >= dy) {
      int twiceMinor = dy << 1;
      int errDiff = (dy - dx) << 1;
      float step = dz / (float) dx;
      int errAcc = twiceMinor - dx;

      while (x != x2) {
        if (gradientEnabled) {
          lineColor = alphaMask | ((int) startChannels[0]) << 16
            | ((int) startChannels[1]) << 8 | (int) startChannels[2];
          int k = 0;
          do {
            startChannels[k] += colorStep2[k];
          } while (++k < 3);
        }
        // Two extra pixels across the line on the shorter axis make this variant three pixels
        // thick: above and below for x-major lines, left and right for y-major ones.
        writeDepthPixel(x, y, lineColor, depth);
        writeDepthPixel(x, y + 1, lineColor, depth);
        writeDepthPixel(x, y - 1, lineColor, depth);

        x += stepX;
        depth += step;
        if (errAcc <= 0) {
          errAcc += twiceMinor;
        } else {
          errAcc += errDiff;
          y += stepY;
        }
      }
    } else {
      int twiceMinor = dx << 1;
      int errDiff = (dx - dy) << 1;
      float step = dz / (float) dy;
      int errAcc = twiceMinor - dy;

      while (y != y2) {
        if (gradientEnabled) {
          lineColor = alphaMask | ((int) startChannels[0]) << 16
            | ((int) startChannels[1]) << 8 | (int) startChannels[2];
          int k = 0;
          do {
            startChannels[k] += colorStep2[k];
          } while (++k < 3);
        }
        writeDepthPixel(x, y, lineColor, depth);
        writeDepthPixel(x - 1, y, lineColor, depth);
        writeDepthPixel(x + 1, y, lineColor, depth);

        y += stepY;
        depth += step;
        if (errAcc <= 0) {
          errAcc += twiceMinor;
        } else {
          errAcc += errDiff;
          x += stepX;
        }
      }
    }
    depthBias = savedDepthBias;
  }

  private void drawShadedLine(int x1, int y1, int z1, int x2, int y2, int z2,
                              int color1, int color2) {
    int lineColor = color1;
    int savedDepthBias = depthBias;
    // Uses depthStep as the depth bias for this line only; the previous bias is restored at the
    // end.
    depthBias = depthStep;

    int dx = x2 - x1;
    int dy = y2 - y1;
    float dz = (float) (z2 - z1);
    int x = x1;
    int y = y1;
    float depth = (float) z1;

    int stepX = 1;
    int stepY = 1;
    if (dx < 0) {
      dx = -dx;
      stepX = -1;
    }
    if (dy < 0) {
      dy = -dy;
      stepY = -1;
    }

    if (gradientEnabled) {
      startChannels[0] = (float) ((color1 >> 16) & 255);
      startChannels[1] = (float) ((color1 >> 8) & 255);
      startChannels[2] = (float) (color1 & 255);
      endChannels[0] = (float) ((color2 >> 16) & 255);
      endChannels[1] = (float) ((color2 >> 8) & 255);
      endChannels[2] = (float) (color2 & 255);

      float span;
      if (dx >= dy) {
        span = (float) dx;
      } else {
        span = (float) dy;
      }
      int ch = 0;
      do {
        colorStep2[ch] = (endChannels[ch] - startChannels[ch]) / span;
      } while (++ch < 3);
    }

    if (dx >= dy) {
      int twiceMinor = dy << 1;
      int errDiff = (dy - dx) << 1;
      float step = dz / (float) dx;
      // The error term starts at 2*dy - dx, and errDiff = 2*(dy - dx) is applied whenever the
      // minor axis steps.
      int errAcc = twiceMinor - dx;

      while (x != x2) {
        if (gradientEnabled) {
          lineColor = alphaMask | ((int) startChannels[0]) << 16
            | ((int) startChannels[1]) << 8 | (int) startChannels[2];
          int k = 0;
          do {
            startChannels[k] += colorStep2[k];
          } while (++k < 3);
        }
        writeDepthPixel(x, y, lineColor, depth);
        x += stepX;
        depth += step;
        if (errAcc <= 0) {
          errAcc += twiceMinor;
        } else {
          errAcc += errDiff;
          y += stepY;
        }
      }
    } else {
      int twiceMinor = dx << 1;
      int errDiff = (dx - dy) << 1;
      float step = dz / (float) dy;
      int errAcc = twiceMinor - dy;

      while (y != y2) {
        if (gradientEnabled) {
          lineColor = alphaMask | ((int) startChannels[0]) << 16
            | ((int) startChannels[1]) << 8 | (int) startChannels[2];
          int k = 0;
          do {
            startChannels[k] += colorStep2[k];
          } while (++k < 3);
        }
        writeDepthPixel(x, y, lineColor, depth);
        y += stepY;
        depth += step;
        if (errAcc <= 0) {
          errAcc += twiceMinor;
        } else {
          errAcc += errDiff;
          x += stepX;
        }
      }
    }
    depthBias = savedDepthBias;
  }

  private void drawThickLine2(int width, int x1, int y1, int z1, int x2,
                              int y2, int z2, int color, boolean drawCaps) {
    if (width < minStrokeWidth) {
      return;
    }

    float dxF = (float) (x2 - x1);
    float dyF = (float) (y2 - y1);
    // The perpendicular (dy, -dx) is scaled to length width; a zero-length segment uses length 1
    // so the division stays finite.
    float len = (float) Math.sqrt(dxF * dxF + dyF * dyF);
    if (len < 1.0E-10) {
      len = 1.0F;
    }

    float offX = ((float) width * dyF) / len;
    float offY = ((float) width * -dxF) / len;
    // Depth half-thickness of the tube, taken from the view's far distance and unit length over
    // the smaller canvas side, times half the width.
    float halfWidthF = (float) (ViewController.farDistance
      * ViewController.unitLength
      / Math.min(((SceneCanvas) host).canvasWidth,
                 ((SceneCanvas) host).canvasHeight))
      * width / 2.0F;

    // Flips the perpendicular so its dominant component is positive, which lets the loops below
    // always advance +1 along that axis.
    if (Math.abs(offX) >= Math.abs(offY)) {
      if (offX < 0.0F) {
        offX = -offX;
        offY = -offY;
      }
    } else if (offY < 0.0F) {
      offX = -offX;
      offY = -offY;
    }

    float interval;
    float accX;
    int steps;
    // Both end points move back by half the offset so the strip of parallel lines is centred on
    // the original segment.
    int startX = Math.round((float) x1 - offX / 2.0F);
    int startY = Math.round((float) y1 - offY / 2.0F);
    int z1Cur = z1;
    int endX = Math.round((float) x2 - offX / 2.0F);
    int endY = Math.round((float) y2 - offY / 2.0F);
    int z2Cur = z2;

    if (Math.abs(offX) >= Math.abs(offY)) {
      // One line per pixel across the width, spread with interval along the minor axis. Example: a
      // horizontal line of width 4 gives offY=4, so the y branch below runs with steps =
      // round(4.5) = 5.
      steps = Math.round(offX + 0.5F);
      accX = (float) startY;
      float accY = (float) endY;
      interval = offY / (float) (steps - 1);
      float angle = -1.5707964F;
      float angleStep = (float) (3.141592653589793 / (double) (steps - 1));
      for (int k = 0; k < steps; k++) {
        // t runs from -1 to 1 across the strip and cosv = sqrt(1 - t*t) forms a half-circle
        // profile. With 5 steps cosv is 0, 0.87, 1, 0.87, 0, so the centre is brightest and sits
        // highest in depth.
        float t = (float) ((k << 1) - (steps - 1)) / (float) (steps - 1);
        float cosv = (float) Math.sqrt(1.0F - t * t);

        int col1 = color;
        int col2 = color;
        if (gradientEnabled) {
          col1 = alphaMask | edgeColorBuffer[0][0] << 16
            | edgeColorBuffer[0][1] << 8 | edgeColorBuffer[0][2];
          col2 = alphaMask | edgeColorBuffer[1][0] << 16
            | edgeColorBuffer[1][1] << 8 | edgeColorBuffer[1][2];
        }
        // Shading by cosv only happens for widths above 2; narrower lines keep flat colours.
        if (width > 2) {
          col1 = ColorUtil.shade(col1, (int) (255.0F * cosv));
          if (gradientEnabled) {
            col2 = ColorUtil.shade(col2, (int) (255.0F * cosv));
          } else {
            col2 = col1;
          }
        }

        // The outermost lines are drawn one pixel wide and inner lines three pixels wide, which
        // fills gaps between neighbouring lines.
        if (k == 0) {
          drawShadedLine(startX, startY, z1Cur, endX, endY, z2Cur, col1, col2);
        } else if (k == steps - 1) {
          drawShadedLine(startX, startY, z1Cur, endX, endY, z2Cur, col1, col2);
        } else {
          drawShadedLine(startX, startY, z1Cur, endX, endY, z2Cur, col1, col2,
            0);
        }

        startX++;
        endX++;
        accX += interval;
        startY = Math.round(accX);
        accY += interval;
        endY = Math.round(accY);
        angle += angleStep;
        // Depth for the next line is raised by the profile height, giving the strip a rounded
        // depth as well as rounded shading.
        float zOff = cosv * halfWidthF;
        z1Cur = Math.round((float) z1 + zOff);
        z2Cur = Math.round((float) z2 + zOff);
      }
    } else {
      steps = Math.round(offY + 0.5F);
      accX = (float) startX;
      float accY = (float) endX;
      interval = offX / (float) (steps - 1);
      float angle = -1.5707964F;
      float angleStep = (float) (3.141592653589793 / (double) (steps - 1));
      for (int k = 0; k < steps; k++) {
        float t = (float) ((k << 1) - (steps - 1)) / (float) (steps - 1);
        float cosv = (float) Math.sqrt(1.0F - t * t);

        int col1 = color;
        int col2 = color;
        if (gradientEnabled) {
          col1 = alphaMask | edgeColorBuffer[0][0] << 16
            | edgeColorBuffer[0][1] << 8 | edgeColorBuffer[0][2];
          col2 = alphaMask | edgeColorBuffer[1][0] << 16
            | edgeColorBuffer[1][1] << 8 | edgeColorBuffer[1][2];
        }
        if (width > 2) {
          col1 = ColorUtil.shade(col1, (int) (255.0F * cosv));
          if (gradientEnabled) {
            col2 = ColorUtil.shade(col2, (int) (255.0F * cosv));
          } else {
            col2 = col1;
          }
        }

        if (k == 0) {
          drawShadedLine(startX, startY, z1Cur, endX, endY, z2Cur, col1, col2);
        } else if (k == steps - 1) {
          drawShadedLine(startX, startY, z1Cur, endX, endY, z2Cur, col1, col2);
        } else {
          drawShadedLine(startX, startY, z1Cur, endX, endY, z2Cur, col1, col2,
            1);
        }

        accX += interval;
        startX = Math.round(accX);
        accY += interval;
        endX = Math.round(accY);
        startY++;
        endY++;
        angle += angleStep;
        float zOff = cosv * halfWidthF;
        z1Cur = Math.round((float) z1 + zOff);
        z2Cur = Math.round((float) z2 + zOff);
      }
    }

    // Round caps are discs of radius 1 + width/2 at both ends. flag97 and depthBias2 are
    // overridden only while the discs are drawn and then restored.
    if (drawCaps) {
      boolean savedFlag97 = showVertexExtra;
      showVertexExtra = false;
      int savedDepthBias2 = depthBias2;
      depthBias2 = 2 * Math.abs(depthStep);
      drawDisc(x1, y1, 1 + (width >> 1), color, z1);
      drawDisc(x2, y2, 1 + (width >> 1), color, z2);
      depthBias2 = savedDepthBias2;
      showVertexExtra = savedFlag97;
    }
  }

  // Splits the polygon into triangles by repeatedly clipping the corner with
  // the highest score; returns index triples, or null if no corner qualifies.
  private int[][] triangulate(int[] xs, int[] ys, int[] zs, int count) {
    // Corner clipping over a circular list of indices: each pass scores the remaining corners,
    // removes the best one and records it with its neighbours. An n-gon yields n-3 clipped
    // triangles plus one final triangle; for example 5 corners give 3 triangles.
    int n = count;
    for (int k = 0; k < n; k++) {
      nextIndex[k] = (k + 1) % n;
    }
    int prevBest = -1;
    int prev = n - 1;
    int start = 0;
    int tri = 0;
    // Only x and y are copied into the scoring points (z is set to 0), so zs does not affect the
    // result.
    if (polygonPoints == null || polygonPoints.length < n) {
      polygonPoints = DoubleVector.ensureArrayDim(polygonPoints, 2 * n, 3);
    }
    // At the top of each pass prev is the predecessor of start, so the first corner scored knows
    // its left neighbour.
    for (; tri < n - 3; tri++) {
      int left = n - tri;
      int idx = start;
      for (int k = 0; k < left; k++) {
        polygonPoints[k].set(xs[idx], ys[idx], 0.0);
        idx = nextIndex[idx];
      }
      DoubleVector.polygonAngles(cellValues, polygonPoints, left);
      double best = Double.NEGATIVE_INFINITY;
      int bestIdx = -1;
      int cur = start;
      for (int k = 0; k < left; k++) {
        // Strict comparison keeps the first corner when scores tie; if no score exceeds negative
        // infinity, no corner is chosen.
        if (cellValues[k] > best) {
          best = cellValues[k];
          bestIdx = cur;
          prevBest = prev;
        }
        prev = cur;
        cur = nextIndex[cur];
      }
      if (bestIdx == -1) {
        return null;
      }
      triangles[tri][0] = prevBest;
      triangles[tri][1] = bestIdx;
      triangles[tri][2] = nextIndex[bestIdx];
      // Unlinking the clipped corner joins its neighbours; the walk resumes at the clipped
      // corner's successor, whose predecessor is now prevBest.
      nextIndex[prevBest] = nextIndex[bestIdx];
      prev = prevBest;
      start = nextIndex[bestIdx];
    }
    // The three corners still linked form the last triangle.
    triangles[tri][0] = start;
    triangles[tri][1] = nextIndex[start];
    triangles[tri][2] = nextIndex[nextIndex[start]];
    return triangles;
  }

  public boolean getFlag(int flag) {
    // Ids not listed here, including many that setFlag stores, are answered by the superclass.
    switch (flag) {
    case 50:
      return showVertices;
    case 69:
      return hidden;
    case 73:
      return depthTest;
    case 98:
      return gradientEnabled;
    case 101:
      return bevelEnabled;
    case 102:
      return faceShading;
    case 103:
      return alwaysRgbAlt;
    case 104:
      return drawFaceOutlines;
    default:
      return super.getFlag(flag);
    }
  }

  public void setFlag(int flag, boolean value) {
    switch (flag) {
    case 50:
      showVertices = value;
      break;
    case 51:
      showVertexOutline = value;
      break;
    case 52:
      showBoundaries = value;
      break;
    case 53:
      showBoundaryNodes = value;
      break;
    case 54:
      showEdges = value;
      break;
    case 55:
      showEdgeVertices = value;
      break;
    case 56:
      showFaces = value;
      break;
    case 57:
      showFaceOutlines = value;
      break;
    case 58:
      showSharpEdges = value;
      break;
    case 59:
      showSharpEdgeNodes = value;
      break;
    case 60:
      showVertexNormals = value;
      break;
    case 61:
      showVertexFrames = value;
      break;
    case 62:
      showFaceNormals = value;
      break;
    case 63:
      showFaceCenters = value;
      break;
    case 64:
      showEdgeNormals = value;
      break;
    case 65:
      showEdgeTangents = value;
      break;
    case 68:
      smoothShading = value;
      break;
    case 69:
      hidden = value;
      break;
    case 70:
      locked = value;
      break;
    case 71:
      showVertexTextures = value;
      break;
    case 72:
      showFaceTextures = value;
      break;
    case 73:
      // One id drives two fields at once: depthTest and smoothingAlt.
      depthTest = value;
      smoothingAlt = value;
      transparent = value;
      break;
    case 74:
      showGrid = value;
      break;
    case 80:
      showVertexLabels = value;
      break;
    case 81:
      showVertexIndices = value;
      break;
    case 82:
      showEdgeLabels = value;
      break;
    case 83:
      showEdgeIndices = value;
      break;
    case 84:
      showFaceLabels = value;
      break;
    case 85:
      vertexVisible = value;
      break;
    case 86:
      closed = value;
      if (closed) {
        // Enabling either of these ids sizes axisLinks to two vectors of dimCount entries;
        // disabling leaves the array as it is.
        axisLinks = IntVector.resizeVectors(axisLinks, 2, dimCount);
      }
      break;
    case 87:
      filled = value;
      if (filled) {
        axisLinks = IntVector.resizeVectors(axisLinks, 2, dimCount);
      }
      break;
    case 88:
      writeAllOutlines = value;
      break;
    case 89:
      showEdgeArrows = value;
      break;
    case 90:
      showEdgeDirections = value;
      break;
    case 91:
      showVertexColors = value;
      break;
    case 93:
      showEdgeColors = value;
      break;
    case 94:
      showBoundaryLabels = value;
      break;
    case 95:
      showBoundaryColors = value;
      break;
    case 96:
      showFaceColors = value;
      break;
    case 97:
      showVertexExtra = value;
      break;
    case 98:
      // Enabling allocates fresh colour scale, step and channel arrays, which drawShadedLine needs
      // before gradient lines can be drawn.
      gradientEnabled = value;
      if (gradientEnabled) {
        edgeStart = new float[3];
        colorStep2 = new float[3];
        channelBuf = new int[3];
      }
      break;
    case 99:
      showFaceFrames = value;
      break;
    case 100:
      showFaceShadows = value;
      break;
    case 101:
      bevelEnabled = value;
      // Enabling allocates six-entry bevel scale and step arrays; disabling keeps the old arrays.
      if (bevelEnabled) {
        colorScale = new float[6];
        colorStep = new float[6];
      }
      break;
    case 102:
      faceShading = value;
      break;
    case 103:
      alwaysRgbAlt = value;
      break;
    case 104:
      drawFaceOutlines = value;
      break;
    case 105:
      showEdgeWeights = value;
      break;
    default:
      super.setFlag(flag, value);
      break;
    }
  }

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

   /**
    * Second geometry that receives every node, vertex, edge-state and range change made through
    * this renderer.
    */

   public boolean visible = false;

   /**
    * One entry per traced boundary point: data[0] is x, data[1] the row, data[2] the depth value
    * and data[3] a value read only while dirtyFlag is false.
    */
   public IntVector[] segments;

   public float[][] yCoords;

   /**
    * Rows at or beyond this value end a fill; clearBuffers sets it to 0.
    */
   public int gridHeight;


   public DoubleVector[] clipOut;

   public DoubleVector[] cornerVectors;

   public int[][] polyRgbAlt;

   public float[][] polyTintAlt;

   public DoubleVector[] altLightVectors;

   /**
    * When false, fillPolygonRows passes null colours to rasterizeLine instead of reading the rgb
    * array.
    */
   public boolean gradientEnabled;

   /**
    * When false, per-vertex tint arrays are not read while tracing edges.
    */
   public boolean bevelEnabled;

   public double offsetX;

   /**
    * Its height is a second bound used to clamp the bottom row of each scanline.
    */
   public Dimension canvasSize;

   public DoubleVector tempVector = new DoubleVector(3);


   public int[] cellCounts;

   public DoubleVector[] cellTiles;

   /**
    * When set, data[3] of the segments is ignored and both end values passed to drawScanline stay
    * 0.
    */
   public boolean dirtyFlag = false;

   public int[] tmpRgb = new int[3];

   /**
    * After this call, a fill stops at its first traced row, because no row is below a gridHeight
    * of 0.
    */
   public void clearBuffers()
   {
      this.width = 0;
      this.gridHeight = 0;

      this.indexMap2 = null;
      this.gradientMode = false;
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
      if (tint == null || !useTint)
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
      double lengthSq = ax * ax + ay * ay;

      if (lengthSq < 1)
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
         length = 2.0 * headSize / Math.PI / Math.sqrt(lengthSq) * Math.atan(lengthSq / 50.0 / lw2);
      } else
      {
         length = 2.0 * headSize / Math.PI / Math.sqrt(lengthSq) * Math.atan(8.0);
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

   public void selectEdgesInRect(Rectangle rect)
   {
      int count = getEdgeCount();

      if (count == 0)
         return;

      // Entries of edgeArray hold node indices, and each node's data[0] and data[1] are tested as
      // x and y.
      for (int i = 0; i < count; i++)
      {
         int cnt = this.edges[i].size();

         for (int j = 0; j < cnt; j++)
         {
            int nodeIndex = this.edges[i].data[j];

            // The first node inside the rectangle marks the edge in both meshes with state 1 and
            // ends the scan of that edge; edges with no node inside keep their state.
            if (rect.contains(this.nodes[nodeIndex].data[0], this.nodes[nodeIndex].data[1]))
            {
               this.edges[i].setAttribute(1);
               this.controller.setEdgeAttribute(i, 1);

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

   public void setEdgeWeight(double value)
   {
      // Unlike the neighbouring setters, no remapping is applied above 1.
      this.edgeWeight = value;
   }

   public void setEdges(IntVector[] nodes)
   {
      super.setEdges(nodes);

      // Rebuilds node-derived state only after the superclass has stored the new array.
      countSegments();
   }


   public int addModelVertex(DoubleVector loc)
   {
      // Adds the location to this mesh and to M; the value returned is M's index, and the local
      // index is discarded.
      addVertex(loc);

      return controller.addVertex(loc);
   }

   public void setVertexTag(int index, int state)
   {
      // The index must be valid in both this mesh and M.
      vertices[index].setAttribute(state);

      controller.setVertexAttribute(index, state);
   }

   public void setPointRadius(double value)
   {
      this.pointRadius = value;

      if (this.pointRadius > 1.0)
         this.pointRadius = 2.0 * value - 1.0;
   }

   public void setEdgeWidth(double value)
   {
      this.edgeWidth = value;

      if (this.edgeWidth > 1.0)
         this.edgeWidth = 2.0 * value - 1.0;
   }

   public void setScaleX(double value)
   {
      this.scaleX = value;

      if (this.scaleX > 1.0)
         this.scaleX = 2.0 * value - 1.0;
   }

   public void setPalette(Color[] palette)
   {
      // Null or fewer than seven colours leaves the current palette untouched.
      if ((palette == null) || (palette.length < 7))
         return;

      // The array is cloned, so later changes to the caller's array do not reach the palette.
      this.labelColors = palette.clone();
   }

   /*
    * Offsets every point of the path by tScale along the bisector of its
    * adjacent edges; returns false when edges are too short or nearly
    * parallel.
    */
   public boolean computeOffsetPolygon(int[] exteriorX, int[] exteriorY, int[] xPaths, int[] yPaths, int numPaths, double tScale, boolean closedPath, boolean type3)
   {
      double[] pathAngleRads = null;
      double tempAngleRad = 0;
      double[] paceAngleRads = null;
      int loopEnd = 0;

      // A closed path (closedPath) has an edge back from the last point to the first; an open one has
      // one edge fewer.
      loopEnd = (closedPath) ? numPaths : numPaths - 1;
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

      if (closedPath && numPaths > 2)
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
         paceAngleRads[numPaths - 1] = angleRads[numPaths - 2] - (Math.PI / 2);
      }

      for (int i = 0; i < numPaths; i++)
      {
         double sin = Math.sin(paceAngleRads[i]);
         double cos = Math.cos(paceAngleRads[i]);
         double distance = tScale;
         // Dividing by the sine of the half turn keeps each offset edge tScale away from the
         // original; a right angle gives sin(pi/4), about 0.707, so the point moves about 1.414
         // times tScale.
         double denom1 = (closedPath || (i > 0 && i < numPaths - 1)) ? ((angleRads[(i - 1 + numPaths) % numPaths] - angleRads[i]) / 2) : 0;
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

   private void fillPolygonRows(int[] xs, int[] ys, int[] depths, int n, int[][] rgb, float[][] tint, DoubleVector[] norms)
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

      // The traced points and the marked pixels of one fill are at most the summed edge lengths.
      int need = n + 2;
      for (j = 0; j < n; j++)
         need += Math.abs(xs[(j + 1) % n] - xs[j]) + Math.abs(ys[(j + 1) % n] - ys[j]);
      if (this.segments == null || this.segments.length < need)
      {
         this.segments = IntVector.resizeVectors(this.segments, need, 4);
         this.weights = new float[need][3];
         this.yCoords = new float[need][6];
         this.boundaryPoints = DoubleVector.ensureArrayDim(this.boundaryPoints, need, 3);
         this.indexBuffer = new IntVector(need + 1);
      }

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

         if (this.textured)
         {
            vert1 = norms[a2];
            vert2 = norms[b];
         }

         // rasterizeLine returns the new segment count; -1 ends the fill before any scanline or
         // recolour.
         cc = rasterizeLine(xs[a2], ys[a2], depths[a2], xs[b], ys[b], depths[b], rr, lr,
               this.weights, a, c, this.yCoords, vert1, vert2, this.boundaryPoints, this.segments, cc, this.dirtyFlag, topH, bottomH, clockwise, type);

         if (cc == -1)
            return;
      }

      // No traced points means nothing to fill.
      if (cc == 0)
         return;

      int topSeg = 0, botSeg = 0;
      int passes = 0;

      // Each pass takes one segment from each side, so cc=7 gives (7+2)/2 = 4 passes after
      // truncation.
      passes = (int) ((float) (cc + 2) / 2.0);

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
      for (j = 0; j < passes; j++)
      {
         int topX;
         int botX;
         int botY;
         int topZ = 0, botZ = 0;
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

         topZ = this.segments[topSeg].data[2];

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

         botZ = this.segments[botSeg].data[2];

         if (this.textured)
            this.drawScanline(topX, currentLine, topZ, botX, botY, botZ, this.weights[topSeg], this.weights[botSeg], this.yCoords[topSeg], this.yCoords[botSeg], this.boundaryPoints[topSeg].data,
                  this.boundaryPoints[botSeg].data, termH, startH);
         else
            this.drawScanline(topX, currentLine, topZ, botX, botY, botZ, this.weights[topSeg], this.weights[botSeg], this.yCoords[topSeg], this.yCoords[botSeg], null, null, termH, startH);

         topSeg++;
         // The bottom walk wraps from segment 0 to the last one.
         if (botSeg == 0)
            botSeg = cc - 1;
         else
            botSeg--;

      }

      // element 0 of the index buffer holds the number of touched pixels
      int indexBufferSize = this.indexBuffer.get(0);

      for (j = 1; j <= indexBufferSize; j++)
      {
         // Only pixels whose top byte equals ALPHA_INVALID are recoloured: 0xfe123456 becomes
         // baseColor3 ORed with 0x123456.
         int i = this.indexBuffer.data[j];

         if ((this.indexMap2[i] & ~0x00ffffff) == SurfaceRenderer.ALPHA_INVALID)
            this.indexMap2[i] = this.baseColor3 | this.indexMap2[i] & 0x00ffffff;
      }
   }

   public boolean isVisible()
   {
      // Reports the visible field.
      return this.visible;
   }

    // Members that complete the per-frame drawing path.

    /** Display switches that no flag id sets yet; the drawing code reads them. */
    public boolean showHidden, outlineMode, smoothEdges, showSelectedVertices, markVertices, showFaceNames, labelByIndex;
    public boolean colorsEnabled, perFaceColors, highlightSelected, reuseEdgeColors, clipCorners, showAllLabels, showArrows;
    public boolean flatOrientation, normalOrientationEnabled, vertexNormalArrows, noFade;
    /** Selection marks (tags 1, 11, 12) are shown. */
    public boolean selectionEnabled = true;
    /** prepareFrame rebuilds the normal tips while the cache is not valid or a change is pending. */
    public boolean forceUpdate, cacheValid, geometryChanged, nodesChanged;
    /** Offset of outlines, remapped by setOutlineOffset like the other widths. */
    public double outlineOffset;
    /** Projective type of the geometry for applyViewMatrix; 0 leaves the vector unchanged. */
    public int viewType;

    /**
     * Projects every vertex into nodes: x and y in pixels, z the depth, larger z nearer to the
     * viewer. The least and greatest depth of this frame go to minDepth and maxDepth. A transform
     * whose last row is not (0,0,0,1) is projective, so x and y are then divided by w.
     */
    private void computeZRange(PdMatrix transform, PdMatrix view) {
        useDepthClip = transform.data[3][0] != 0.0 || transform.data[3][1] != 0.0 || transform.data[3][2] != 0.0;
        // Faces and vertices behind the eye are not drawn (cullDepth, depthLimit). The eye is the
        // centre of projection, the null vector of rows 0, 1 and 3; orthographic views have none.
        double[][] t = transform.data;
        double[] eye = new double[4];
        for (int c = 0; c < 4; c++) {
            int c0 = c == 0 ? 1 : 0, c1 = c <= 1 ? 2 : 1, c2 = c <= 2 ? 3 : 2;
            eye[c] = ((c & 1) == 0 ? 1 : -1) * (t[0][c0] * (t[1][c1] * t[3][c2] - t[1][c2] * t[3][c1])
                    - t[0][c1] * (t[1][c0] * t[3][c2] - t[1][c2] * t[3][c0])
                    + t[0][c2] * (t[1][c0] * t[3][c1] - t[1][c1] * t[3][c0]));
        }
        cullDepth = Integer.MAX_VALUE;
        if (useDepthClip && eye[3] != 0.0) {
            double eyeDepth = (t[2][0] * eye[0] + t[2][1] * eye[1] + t[2][2] * eye[2]) / eye[3] + t[2][3];
            cullDepth = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, eyeDepth));
        }
        depthLimit = cullDepth;
        if (nodes == null || nodes.length < vertexCount) {
            nodes = IntVector.resizeVectors(nodes, vertexCount, dimCount);
        }
        minDepth = Integer.MAX_VALUE;
        maxDepth = Integer.MIN_VALUE;
        for (int i = 0; i < vertexCount; i++) {
            if (hasLights) {
                applyViewMatrix(tempC, vertices[i], view, ctrlPoints);
            } else {
                tempC.copyFrom(vertices[i]);
            }
            projectPoint(nodes[i], tempC, transform);
            int z = nodes[i].data[2];
            if (z < minDepth) {
                minDepth = z;
            }
            if (z > maxDepth) {
                maxDepth = z;
            }
        }
        // A single depth (a flat or empty mesh) is widened downwards, so that shading by depth
        // stays defined and counts everything as nearest.
        if (minDepth >= maxDepth) {
            maxDepth = vertexCount > 0 ? maxDepth : 0;
            minDepth = maxDepth - 1;
        }
    }

    /**
     * Depth of the item idx of paintItem in 0..1, 1 being the nearest: a vertex's depth, the mean
     * depth of a face's corners or the mean of a segment's two ends, scaled between minDepth and
     * maxDepth of the last prepareFrame.
     */
    public double itemDepth(int idx) {
        double z = maxDepth;
        int offset = 0;
        if (paintVertices) {
            if (idx < vertexCount) {
                z = nodes[idx].data[2];
            }
            offset = vertexCount;
        } else if (showExtra) {
            if (idx < extraCount) {
                z = nodes[hitTestBuffer.get(idx)].data[2];
            }
            offset = extraCount;
        }
        if (idx >= offset && paintFaces) {
            if (idx - offset < faceCount) {
                int[] corner = faces[idx - offset].data;
                double sum = 0.0;
                for (int k = 0; k < corner.length; k++) {
                    sum += nodes[corner[k]].data[2];
                }
                if (corner.length > 0) {
                    z = sum / corner.length;
                }
            }
            offset += faceCount;
        }
        if (idx >= offset && paintSegments && idx - offset < segmentCount) {
            int seg = idx - offset;
            int e = edgeIndexLinks.get(seg);
            int p = seg - edgeIndexLinks2.get(seg);
            z = (nodes[edges[e].data[p]].data[2] + nodes[edges[e].data[p + 1]].data[2]) / 2.0;
        }
        if (maxDepth <= minDepth) {
            return 1.0;
        }
        return (z - minDepth) / (maxDepth - minDepth);
    }

    /**
     * Sizes every per-corner array for faces of up to n corners. Clipping can add corners, so
     * there is room for twice as many.
     */
    private void ensureCapacity(int n) {
        capacity = n;
        int size = 2 * n + 2;
        polyX = new int[size];
        polyY = new int[size];
        polyZ = new int[size];
        vertexIndices = new int[size];
        vertexRgb = new int[size][3];
        sourceRgb = new int[size][3];
        vertexLight = new float[size][6];
        sourceLight = new float[size][6];
        clipVertices = DoubleVector.ensureArrayDim(null, size, dimCount + 1);
        sourceTexCoords = DoubleVector.ensureArrayDim(null, size, 3);
        texCoords = DoubleVector.ensureArrayDim(null, size, 3);
        triangles = new int[size][3];
        nextIndex = new int[size];
        polygonPoints = DoubleVector.ensureArrayDim(null, size, 3);
        cellValues = new double[size];
    }

    /**
     * Clips the polygon of n corners in place to lo &lt;= pts[k].data[axis] &lt;= hi
     * (Sutherland-Hodgman, one slab of the clip box). Texture coordinates, colours and lights are
     * interpolated at the new corners, which get the index -1. Returns the new count.
     */
    private int clipPolygon(int n, DoubleVector[] pts, int[] idx, DoubleVector[] tex, int[][] rgb, float[][] light, int axis, double lo, double hi) {
        for (int side = 0; side < 2 && n > 0; side++) {
            double[][] p2 = new double[2 * n][];
            double[][] t2 = new double[2 * n][];
            int[][] c2 = new int[2 * n][];
            float[][] l2 = new float[2 * n][];
            int[] i2 = new int[2 * n];
            int m = 0;
            for (int k = 0; k < n; k++) {
                int j = (k + 1) % n;
                double dk = side == 0 ? pts[k].data[axis] - lo : hi - pts[k].data[axis];
                double dj = side == 0 ? pts[j].data[axis] - lo : hi - pts[j].data[axis];
                if (dk >= 0.0) {
                    p2[m] = pts[k].data.clone();
                    t2[m] = tex != null ? tex[k].data.clone() : null;
                    c2[m] = rgb[k].clone();
                    l2[m] = light[k].clone();
                    i2[m++] = idx[k];
                }
                if (dk >= 0.0 != dj >= 0.0) {
                    double t = dk / (dk - dj);
                    p2[m] = new double[pts[k].data.length];
                    for (int d = 0; d < p2[m].length; d++) {
                        p2[m][d] = pts[k].data[d] + t * (pts[j].data[d] - pts[k].data[d]);
                    }
                    if (tex != null) {
                        t2[m] = new double[tex[k].data.length];
                        for (int d = 0; d < t2[m].length; d++) {
                            t2[m][d] = tex[k].data[d] + t * (tex[j].data[d] - tex[k].data[d]);
                        }
                    }
                    c2[m] = new int[rgb[k].length];
                    for (int d = 0; d < c2[m].length; d++) {
                        c2[m][d] = (int) (rgb[k][d] + t * (rgb[j][d] - rgb[k][d]));
                    }
                    l2[m] = new float[light[k].length];
                    for (int d = 0; d < l2[m].length; d++) {
                        l2[m][d] = (float) (light[k][d] + t * (light[j][d] - light[k][d]));
                    }
                    i2[m++] = -1;
                }
            }
            if (m != n) {
                clipped = true;
            }
            for (int k = 0; k < m; k++) {
                System.arraycopy(p2[k], 0, pts[k].data, 0, Math.min(p2[k].length, pts[k].data.length));
                if (tex != null) {
                    System.arraycopy(t2[k], 0, tex[k].data, 0, Math.min(t2[k].length, tex[k].data.length));
                }
                System.arraycopy(c2[k], 0, rgb[k], 0, c2[k].length);
                System.arraycopy(l2[k], 0, light[k], 0, l2[k].length);
                idx[k] = i2[k];
            }
            n = m;
        }
        return n;
    }

    /** Draws the corners of a face that stand for a vertex (index not -1). */
    private void drawVertices(Graphics graphics, int face, int n, int[] idx) {
        for (int k = 0; k < n; k++) {
            if (idx[k] != -1) {
                drawVertex(graphics, idx[k]);
            }
        }
    }

    /**
     * Draws polyline segment seg: point seg - edgeIndexLinks2[seg] of edge edgeIndexLinks[seg] to
     * the next point, clipped to the depth range, in the edge's colour and width, with an arrow
     * head at the end of the edge when edge arrows are shown.
     */
    private void drawSegment(Graphics graphics, int seg) {
        int e = edgeIndexLinks.get(seg);
        int p = seg - edgeIndexLinks2.get(seg);
        if (capacity < 2) {
            ensureCapacity(2);
        }
        if (clipStrip(e, p, polyX, polyY, polyZ, vertexIndices) < 2) {
            return;
        }
        boolean selected = edges[e].hasAttribute(1);
        Color color = pickColor(e, p, false, false, false, selected);
        int width = (int) (computeWeight(e, false, false, selected, false) + 0.5);
        // twice the line bias: a polyline wins over the face edges it lies on in the z-buffer
        int savedStep = depthStep;
        depthStep = 2 * depthStep;
        drawSegment(graphics, width, polyX[0], polyY[0], polyZ[0], polyX[1], polyY[1], polyZ[1], color, width > 3 * lineWidth2);
        depthStep = savedStep;
        if (showEdgeArrows && p == edges[e].size() - 2) {
            drawArrowHead(graphics, width, polyX[0], polyY[0], polyZ[0], polyX[1], polyY[1], polyZ[1], false, color);
        }
        // the edge's name (e.g. an axis title) at its first point, in the line label slot 2
        if (showEdgeLabels && p == 0) {
            drawLabel(graphics, edges[e].getName(), polyX[0], polyY[0], polyZ[0], 0, 2);
        }
    }

    /** Copies the model's geometry and display settings into this renderer. */
    private void attachModel(PgGeometry model) {
        if (model instanceof PolyMesh) {
            ((PolyMesh) model).write(this);
        }
    }
}
