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
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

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

    public int bufferWidth = initialBufferWidth;

    public int bufferHeight = initialBufferHeight;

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
     * Screen positions per vertex; selectInRectangle reads data[0] as x and data[1] as y.
     */
    public IntVector[] nodes;

    public float[][] cellWeights;

    public int[][] cellTriples;

    public float alpha;

    public boolean labelPass = false;

    public ConfigUtils colorModel;

    public boolean depthTest;

    public boolean useTint = false;

    public boolean blendFull = false;

    public boolean forceOutline = false;

    public boolean alphaBlend;

    public int fadeRange = 200;

    public int baseColor3;

    public transient Image buffer; // the back buffer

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

    public Dimension canvasSize;

    public ViewController activeShader = null;
    public float[] diffuseRgb = new float[3];
    public float[] rgbOffset = new float[3];
    public DoubleVector lightDir = new DoubleVector(3);

    public boolean bevelEnabled;

    public DoubleVector[] outlineStrips;

    public float[][] weights;

    public DoubleVector[] axisVectors;

    public static int JOIN_OUTER = 5;

    /**
     * Packed ARGB canvas pixels in row-major order, with rows canvasSize.width long; drawLabel
     * composites label text into it.
     */
    public int[] indexMap2;

    public boolean dirty3;

    public int lineWidth2 = 1;

    public int[] rowIndex;

    public Color baseColor2;

    public float[] colorStep2;

    public int pointCount;

    public DoubleVector ambientLight;

    public DoubleVector diffuseLight;

    public DoubleVector normalMatrix;

    public PgGeometry controller;

    public DoubleVector tempH;

    public boolean hasMargin;

    public boolean hasPadding;

    public float[][] polyTint;

    public boolean mirror;

    public boolean clipped;

    public boolean drawPoints;

    public boolean gradientMode;

    /**
     * Added to a label's z before the depth comparison, so with a positive
     * ViewController.baseSize, text at the same depth as the stored surface still counts as
     * closer.
     */
    public int depthBias = 5 * ViewController.baseSize;

    public int depthStep = -30 * ViewController.baseSize;

    public boolean gradientEnabled;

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
    private void drawFaces(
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
        boolean singleCell = dirty3 && !plainMode;

        // Outline of the whole polygon
        if (singleCell) {
            g.setColor(baseColor2);

            int acerr = baseColor2.getRGB();

            // Lighting, full blending and tint are switched off so the outline is drawn in the
            // flat baseColor2; both branches below run under these values before they are
            // restored.
            boolean tempUseShadows = gradientEnabled;
            boolean oldBlend_ = blendFull;
            boolean temp = useTint;
            gradientEnabled = false;
            blendFull = false;
            useTint = false;

            if (gradientMode) {
                // In gradient mode alphaBlend is also cleared for the outline and restored
                // straight after it.
                boolean oldGradient = alphaBlend;
                alphaBlend = false;

                int drawnEdgeWidth_;
                if (forceOutline && count >= 3) {
                    // With forceOutline the width is scaled by depthScale at the mean depth of the
                    // first three corners and rounded to nearest: width 3 and scale 0.8 give
                    // (int)(2.4+0.5)=2. The outline is never thinner than 2*lineWidth2.
                    double avgz = (z2[0] + z2[1] + z2[2]) / 3.0F;
                    drawnEdgeWidth_ = (int) (meshEdgeWidth * depthScale((float) avgz) + 0.5);
                } else {
                    drawnEdgeWidth_ = (int) meshEdgeWidth;
                }
                drawThickPolygon(g, Math.max(2 * lineWidth2, drawnEdgeWidth_), x2, y2, z2, count, !isNodeHidden(i), acerr);
                alphaBlend = oldGradient;

            } else {

                int drawnEdgeWidth_;
                if (forceOutline && count >= 3) {
                    double avgz = (z2[0] + z2[1] + z2[2]) / 3.0F;
                    drawnEdgeWidth_ = (int) (meshEdgeWidth * depthScale((float) avgz) + 0.5);
                } else {
                    drawnEdgeWidth_ = (int) meshEdgeWidth;
                }

                drawThickPolygon(g, Math.max(2 * lineWidth2, drawnEdgeWidth_), x2, y2, z2, count, !isNodeHidden(i), acerr);
            }

            useTint = temp;
            blendFull = oldBlend_;
            gradientEnabled = tempUseShadows;
        }

        // Face-level color, lit at the face's first vertex with its alternate normal when tint is
        // on.
        col = pickColor(i, -1);
        if (useTint && faceNormalsAlt != null) {
            accumulateLighting(vertices[faces[i].data[0]], faceNormalsAlt[i], lightSources);
            col = applyTintColor(col, diffuseRgb, rgbOffset);
        }

        // Boundary edges are drawn only when boundary edges and points are both shown, alternate
        // face normals exist, and the face is not both culled and clipped.
        boolean igt = (showBoundaryEdges && drawPoints && (faceNormalsAlt != null) && (!backfaceCull || !clipped));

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

            if (igt && (k != -1) && isNodeHidden(i) != isNodeHidden(k)) {
                // Only neighbours with an index below faceCount get a boundary segment.
                if (k < faceCount) {
                    Color gridBack_;

                    gridBack_ = gridBack;
                    // fadeColor gets the current alpha and a fade amount: alpha itself when
                    // blendFull or plainMode is set, otherwise fadeRange*(1-alpha), e.g.
                    // 200*(1-0.25)=150.
                    if (this.labelPass) {
                        if (blendFull || plainMode) {
                            gridBack_ = ColorUtil.fadeColor(gridBack_, this.alpha, alpha);
                        } else {
                            gridBack_ = ColorUtil.fadeColor(gridBack_, this.alpha, (this.fadeRange * (1.0 - this.alpha)));
                        }
                    }

                    if (this.gradientEnabled) {
                        // Unpack red, green and blue from the packed value; 0xFF336699 gives 0x33,
                        // 0x66 and 0x99.
                        int argb = gridBack_.getRGB();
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
                            gridBack_, componentWidth > 3 * lineWidth2);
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
                        if (useTint && faceNormals != null) {
                            accumulateLighting(vertices[vind], faceNormals[vind], lightSources);
                            col = applyTintColor(col, diffuseRgb, rgbOffset);
                        }

                        int argb = col.getRGB();
                        channelBuf[0] = ((argb >> 16) & 0xff);
                        channelBuf[1] = ((argb >> 8) & 0xff);
                        channelBuf[2] = ((argb) & 0xff);

                        edgeColorBuffer[0] = channelBuf;

                        int vind2 = faces[i].data[nnl];
                        col = pickColor(i, vind2);

                        if (useTint && faceNormals != null) {
                            accumulateLighting(vertices[vind2], faceNormals[vind2], lightSources);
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
                    if (useTint && faceNormals != null) {
                        accumulateLighting(vertices[vind], faceNormals[vind], lightSources);
                        col = applyTintColor(col, diffuseRgb, rgbOffset);
                    } else if (useTint && faceNormalsAlt != null) {
                        accumulateLighting(tempH, faceNormalsAlt[i], lightSources);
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
    public boolean selectInRectangle(
            Rectangle r, int flag) {

        int i;

        for (i = 0; i < vertexCount; i++) {
            if (r.contains(
                    nodes[i].data[0],
                    nodes[i].data[1])) {
                vertices[i].setFlag(flag);
                controller.setNodeState2(i, flag);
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
            boolean loc = (lightSources[i].enabled2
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
     * Draws label i's text at screen point (x, y) with depth z, using barb as an extra gap in
     * justification. In the label's int array mc, mc[0] and mc[1] are offsets in units of
     * lineWidth2, mc[2] and mc[3] pick horizontal and vertical justification, and mc[4] picks a
     * font when the label has no font name. A null or empty string draws nothing.
     */
    private void drawLabel(Graphics g, String string,
            int x, int y, int z, int barb, int i) {
        if (string == null || string.equals("")) {
            return;
        }

        int[] mc = matrices[i].data;
        Font f2 = null;
        int scale1 = lineWidth2 / unitScale;

        // A named font uses the label's own size and style times scale1; otherwise the environment
        // font for mc[4] is rebuilt only when scale1 is not 1.
        int sizeRaw = (int) points.get(i);

        Font font;
        if (names[i] != null) {
            font = new Font(names[i], ints.get(i), sizeRaw * scale1);
        } else {
            font = AppEnvironment.getFont(mc[4]);
            if (scale1 != 1) {
                font = new Font(font.getName(), font.getStyle(), font.getSize() * scale1);
            }
        }

        g.setFont(font);
        int xJust = 0, yJust = 0;

        FontMetrics lm = (FontMetrics) g.getFontMetrics();
        // Justification
        if (mc[2] == 0) {
            xJust = barb;
        } else if (mc[2] == 1) {
            xJust = -lm.stringWidth(string) * unitScale / 2;
        } else if (mc[2] == 2) {
            xJust = -lm.stringWidth(string) * unitScale - barb;

        }

        // mc[3] value 2 moves the text down by two thirds of the line height plus barb, 1 by a
        // third, and 0 lifts it by barb; a height of 15 with code 1 gives yJust 5.
        if (mc[3] == 2) {
            yJust = 2 * lm.getHeight() * unitScale / 3 + barb;
        } else if (mc[3] == 1) {
            yJust = lm.getHeight() * unitScale / 3;
        } else if (mc[3] == 0) {
            yJust = -barb;
        }

        // Render the string off-screen and composite it into the pixel
        // buffer with a depth test.
        if (gradientMode) {
            // check that the buffer size is large enough:
            boolean bufferNeedsClearing
                    = (lm.stringWidth(string) > bufferWidth
                            || lm.getHeight() > bufferHeight);

            // Text that does not fit regrows the buffer with headroom, to 1.2 times the string
            // width and 2.2 times the line height: 100 by 15 becomes 120 by 33.
            if (bufferNeedsClearing) {
                bufferWidth = (int) (1.2 * lm.stringWidth(string));
                bufferHeight = (int) (1.1 * (lm.getHeight() << 1));
                ensureBuffer();
            } else if (buffer == null) {
                ensureBuffer();
            }

            // now clear the buffer:
            clearBuffer(colors[i]);

            // Every grabbed pixel that is not pure white gets this single mixed color, so only the
            // glyph shape comes from the buffer.
            int argbString = ColorUtil.mixColors(baseColor2, colors[i], Color.white, 60).getRGB();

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
                grabber = new PixelGrabber((Image) buffer, 0, 0, bufferWidth, bufferHeight,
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
            int baseX = (x + mc[0] * lineWidth2 + xJust);
            int baseY = (y + mc[1] * lineWidth2 + yJust + (bufferHeight >> 1));
            for (int yp = 0; yp < bufferHeight; yp++) {
                // Buffer row yp goes to canvas row baseY - (bufferHeight - yp); with bufferHeight
                // 30, row 15 lands on y plus the offsets.
                int ty = baseY - (bufferHeight - yp);
                int tx = baseX;
                int ixraw = ty * canvasSize.width + tx;
                if (ixraw < 0 || ixraw > maxIndex) {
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
                        int newRgb = argbString;
                        if (depthTest) {
                            newRgb = blendPixel(indexMap2[ixraw], argbString, 0, baseColor3, closer, tx, ty);
                        }

                        if (depthTest || closer) {
                            indexMap2[ixraw] = newRgb;
                            depthBuffer[ty][tx] = z;
                        }
                    }
                    tx++;
                    ixraw++;
                    pix++;
                }
            }

            if (bufferNeedsClearing) {
                setScale(lineWidth2);
            }

        } else {
            // Outside gradient mode the text is drawn straight to g with the same mixed color and
            // offsets, with no depth test.
            g.setColor(ColorUtil.mixColors(baseColor2, colors[i], Color.white, 60));
            g.drawString(string,
                    (x + mc[0] * lineWidth2 + xJust),
                    (y + mc[1] * lineWidth2 + yJust));
        }
    }

    /**
     * Turns tinting on or off, allocating polyTint as pointCount rows of six floats and a
     * six-entry cellWeights when on, and dropping both when off. Tint then stays on only if the
     * normals its mode needs exist: edgeFields or faceNormals with hasPadding, faceNormalsAlt or
     * faceNormals with hasMargin, and faceNormals otherwise. bevelEnabled passes the same test and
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

        if (hasPadding) {
            useTint = useTint && (edgeFields != null || faceNormals != null);
            bevelEnabled = bevelEnabled && (edgeFields != null || faceNormals != null);
        } else if (hasMargin) {
            useTint = useTint && (faceNormalsAlt != null || faceNormals != null);
            bevelEnabled = bevelEnabled && (faceNormalsAlt != null || faceNormals != null);
        } else {
            useTint = useTint && (faceNormals != null);
            bevelEnabled = false;
        }
    }

}
