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
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public final class SurfaceRenderer extends PolyMesh {
  public PgGeometry controller;
  public int pointCount;
  /**
   * Static, so it is shared by every instance; setScale multiplies it by the scale to get
   * lineWidth2.
   */
  public static int minStrokeWidth = 1;
  /**
   * Equals scale times minStrokeWidth; drawThickened skips drawing lines thicker than three times
   * this value.
   */
  public int lineWidth2 = 1;
  public int dimCount;
  public int[] texturePixels;
  public int imageWidth;
  public int imageHeight;
  public boolean gradientMode;
  public float[][] weights;
  public int width;
  public int height;
  /**
   * High byte ORed into pixels; it replaces the ALPHA_INVALID byte while keeping the pixel's RGB.
   */
  public int baseColor3;
  public int blendStrength;
  public boolean depthTest;
  public boolean drawEdges2;
  public IntVector[] nodes;
  public IntVector[] corners;
  public int[] indexMap;
  public int[] edgeRgb;
  public int[] faceRgb;
  public DoubleVector[] clipBounds;
  public DoubleVector[] pointTiles;
  public int[][] edgeColorBuffer;
  public int[] pointFlags;
  public int[] modeTable;
  public DoubleVector[] lightVectors;
  public double[] angles;
  /**
   * edgeStart holds the three running gradient channels and colorStep2 holds their per-pixel
   * steps; both need length 3 when gradientEnabled is set.
   */
  public float[] edgeStart;
  public float[] colorStep2;
  /**
   * colorScale holds six running tint values, three multipliers followed by three offsets, and
   * colorStep holds their steps; both need length 6 when bevelEnabled is set.
   */
  public float[] colorScale;
  public float[] colorStep;
  public boolean gradientEnabled;
  public boolean useTint = false;
  public boolean bevelEnabled;
  public int fadeRange = 200;
  public int[] pixels;
  public boolean alphaBlend;
  public boolean mirror;
  public boolean buffersAllocated;
  public boolean buffered;
  public boolean alwaysOn;
  public ConfigUtils colorModel;
  public float alpha;
  public DoubleVector projection;
  public IntVector scratchPoint;
  /**
   * Indexed [y][x]; a pixel is claimed only when its stored value is below the incoming depth
   * minus a bias, so larger depths win.
   */
  public int[][] depthBuffer;
  public boolean blendFull = false;
  public boolean forceOutline = false;
  public boolean dirty2 = false;
  public IntVector hitTestBuffer = new IntVector();
  public int extraCount = 0;
  public transient Image buffer;
  public transient Graphics graphics;
  public int baseCellWidth = 50;
  public int baseCellHeight = 20;
  /**
   * Field initialisers run in declaration order, so these read baseCellWidth and baseCellHeight
   * after they already hold 50 and 20.
   */
  public int bufferWidth = baseCellWidth;
  public int bufferHeight = baseCellHeight;
  public transient int[] bufferPixels;
  public int[] rowColors;
  public int[] rowIndex;
  public int[] colIndex;
  public int[][] cellIndex;
  public float[][] cellWeights;
  public DoubleVector[] cellBuffers;
  public int[][] pointCells;
  public int[] pointModes;
  public DoubleVector[] pointVectors;
  public double[] pointDepths;
  public boolean drawingFlag = false;
  public boolean dirtyFlag = false;
  public boolean dirtyAll = false;
  public boolean labelPass = false;
  public boolean drawEdges = false;
  public DoubleVector[] selectionTiles;
  public boolean bufferLimited = false;
  public boolean dirty = false;
  public LightSource[] lights;
  public ViewController activeShader = null;
  public float[] diffuseRgb = new float[3];
  public float[] rgbOffset = new float[3];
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
  public static int JOIN_OUTER = 5;
  public int[][] edgeBackup;
  /**
   * Depth tolerances scaled by ViewController.baseSize: depthBias is used by drawSpan and
   * writeDepthPixel, depthBias2 by writeLitPixel, and depthStep is changed for the duration of
   * drawThickened.
   */
  public int depthBias = 5 * ViewController.baseSize;
  public int depthStep = -30 * ViewController.baseSize;
  public int depthBias2 = -60 * ViewController.baseSize;
  public DoubleVector lightPos = null;
  public DoubleVector lightVecA = new DoubleVector(3);
  public DoubleVector lastPixel = null;
  public DoubleVector lightVecB = null;
  public DoubleVector lightVecC = new DoubleVector(3);
  public int lastX = 0;
  public int lastY = 0;
  public int lastRadius = 1;
  public int shadowShift = 0;

  // Fills one horizontal span of a row, interpolating depth, shade, colour, tint and texture coordinates.
  private void drawSpan(int startX, int row, int startZ, int endX, int endRow, int endZ, float[] startColor, float[] endColor,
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
    if (!bufferLimited) {
      // Maps depth linearly from minDepth..maxDepth onto 0.2..1.0; with minDepth 0, maxDepth 100
      // and startZ 50 the shade is 0.2 + 0.8 * 0.5 = 0.6.
      startShade = 0.2F + 0.8F * (startZ - colorModel.minDepth) / (colorModel.maxDepth - colorModel.minDepth);
      endShade = 0.2F + 0.8F * (endZ - colorModel.minDepth) / (colorModel.maxDepth - colorModel.minDepth);
    }
    else {
      // In buffer-limited mode the third texture component carries the shade.
      startShade = (float) startTex[2];
      endShade = (float) endTex[2];
    }
    int span = endX - startX;
    int y = row;
    // Rows outside 0..height-1 draw nothing; columns are clipped one pixel at a time further down.
    if (y >= 0 && y < height) {
      int rowOffset = row * width;
      int pixelIndex;
      float shade;
      float depth;
      int x;
      // Drawing always moves rightwards. For a reversed span it starts at the end point and swaps
      // skip and tail so both still count from the left; startX 10 and endX 4 start at x 4.
      if (span >= 0) {
        pixelIndex = rowOffset + startX;
        if (bufferLimited) {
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
        if (bufferLimited) {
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
        if (bufferLimited) {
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
      if (bufferLimited && textureFilter != 0) {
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
          if (bufferLimited) {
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
            if ((pixels[pixelIndex] & ~0xffffff) == ALPHA_INVALID) {
              if (dirtyFlag && depthTest && depthBuffer[y][x] < (int) depth + depthBias) {
                pixels[pixelIndex] = blendPixel(pixels[pixelIndex], edgeColor2, blendStrength, baseColor3, false, x, y);
              }
              else {
                pixels[pixelIndex] = baseColor3 | pixels[pixelIndex] & 0xffffff;
              }
            }
          }
          else if (depthTest && !dirtyFlag && depthBuffer[y][x] > (int) depth - depthBias && depthBuffer[y][x] < (int) depth + depthBias
              && (pixels[pixelIndex] & ~0xffffff) == ALPHA_INVALID) {
            pixels[pixelIndex] = baseColor3 | pixels[pixelIndex] & 0xffffff;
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
            if (dirtyFlag && (pixels[pixelIndex] & ~0xffffff) == ALPHA_INVALID) {
              if (depthTest) {
                pixels[pixelIndex] = blendPixel(pixels[pixelIndex], edgeColor2, blendStrength, baseColor3, inFront, x, y);
              }
              else {
                pixels[pixelIndex] = edgeColor2;
              }
            }
            else if (drawingFlag) {
              int color;
              if (dirty) {
                color = baseColor;
              }
              else if (bufferLimited && !dirtyAll) {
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
                if (texIndex >= 0 && texIndex < texturePixels.length) {
                  if (textureFilter != 0) {
                    color = sampleTexture(texturePixels, texIndex, texU, texV, shade, halfUStep, halfVStep, halfShadeStep);
                  }
                  else {
                    color = texturePixels[texIndex];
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
                  color = blendPixel(pixels[pixelIndex], color, blendStrength, baseColor3, inFront, x, y);
                }
                pixels[pixelIndex] = color;
              }
            }
            else if ((pixels[pixelIndex] & ~0xffffff) == ALPHA_INVALID) {
              pixels[pixelIndex] = baseColor3 | pixels[pixelIndex] & 0xffffff;
            }
          }
        }
        // Every interpolant advances on every pixel, drawn or not, so clipped or rejected pixels
        // keep the rest of the span in step.
        pixelIndex++;
        x++;
        if (bufferLimited) {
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
    setBuffersAllocated( buffered || alwaysOn);
    if (!buffered) {
      clipBounds = null;
      angles = null;
      return;
    }
    clipBounds = DoubleVector.reallocate( null, 2, dimCount);
    angles = new double[2];
  }
  /**
   * Appends the edge through the base class, refreshes edge data, and returns edgeCount - 1, the
   * last edge slot.
   */
  public int addEdge(IntVector newEdge) {
    super.addEdge( newEdge);
    updateEdges();
    return edgeCount - 1;
  }
  /**
   * For each face carrying attribute 1, the first vertex whose node x,y lies inside rect clears
   * attributes 1, 12 and 11 both here and on the controller; break stops the search at that
   * vertex.
   */
  public void clearSelectionInRect(Rectangle rect) {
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
    setBuffersAllocated( false);
    setBuffersAllocated( buffersAllocated);
    setUseTint( false);
    setUseTint( useTint);
    resizeBuffers( selectionTiles != null);
    pointTiles = DoubleVector.reallocate( null, pointCount, dimCount);
    edgeColorBuffer = new int[pointCount][3];
    pointFlags = new int[pointCount];
    lightVectors = DoubleVector.reallocate( null, pointCount, 2);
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
      tempColor = faceColorArr[face];
    }
    else if (colorsEnabled && !perFaceColors && vertexColors != null && p != -1) {
      tempColor = vertexColors[p];
    }
    else {
      tempColor = edgeBackColor;
    }
    if (alphaBlend && colorsEnabled && !gradientMode) {
      if (blendFull || noFade) {
        tempColor = ColorUtil.shade( tempColor, alpha, alpha);
      }
      else {
        tempColor = ColorUtil.shade( tempColor, alpha, fadeRange * (1.0 - alpha));
      }
    }
    return tempColor;
  }
  /**
   * Does nothing without a controller; every key falls to the default case, which sets the flag
   * here and on the controller.
   */
  public void relayFrameEvent(int propKey, boolean state) {
    if (controller == null) {
      return;
    }
    switch (propKey) {
      default:
        setFlag( propKey, state);
        controller.setFlag( propKey, state);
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
  private void drawThickened(Graphics graphics, double size, int x, int y, int z, int x2, int y2, int z2, boolean flag, Color color, boolean flag2) {
    boolean temp5 = gradientEnabled;
    boolean temp6 = alphaBlend;
    gradientEnabled = false;
    alphaBlend = false;
    double sz = size;
    if (forceOutline) {
      sz *= (double) depthScale( z);
    }
    int thickness = (int) (sz + .5);
    // With lineWidth2 1, thickness 4 marks the segment as not to be drawn unless blendFull and
    // flag are both set.
    boolean noDraw = thickness > 3 * lineWidth2;
    if (blendFull && flag) {
      noDraw = false;
    }
    int temp7 = depthStep;
    if (flag2) {
      depthStep = -3 * depthStep;
    }
    else {
      depthStep = 3 * depthStep;
    }
    drawSegment( graphics, thickness, x, y, z, x2, y2, z2, color, noDraw);
    // The arrow head is drawn only when flag is set, at the same thickness and colour.
    if (flag) {
      drawArrowHead( graphics, thickness, x, y, z, x2, y2, z2, true, color);
    }
    depthStep = temp7;
    alphaBlend = temp6;
    gradientEnabled = temp5;
  }
  // Gathers the vertices used by no face and no edge at the front of the buffer; returns their count.
  public int compactActive() {
    // Each vertex referenced by any face or edge is marked -1. The indices of unmarked vertices
    // are then written over the front of the same array; this is done in place, which works
    // because end never passes i.
    int id0 = -1;
    hitTestBuffer.resize( vertexCount);
    hitTestBuffer.fill( 0);
    int[] marked = hitTestBuffer.data;
    for (int i = 0; i < faceCount; i++) {
      for (int j = faces[i].data.length - 1; j >= 0; j--) {
        marked[faces[i].data[j]] = id0;
      }
    }
    for (int i = 0; i < edgeCount; i++) {
      for (int j = edgeArray[i].data.length - 1; j >= 0; j--) {
        marked[edgeArray[i].data[j]] = id0;
      }
    }
    int end = 0;
    for (int i = 0; i < vertexCount; i++) {
      if (marked[i] != id0) {
        marked[end++] = i;
      }
    }
    // With vertexCount 4 and only vertex 2 unreferenced, marked goes from [-1,-1,0,-1] to
    // [2,-1,0,-1] and 1 is returned; entries from extraCount on keep stale marks.
    extraCount = end;
    return extraCount;
  }
  private void writeDepthPixel(int x, int y, int c, float depth1) {
    // The last depth-buffer row is excluded as well as everything off screen.
    if (y < 0 || y >= depthBuffer.length - 1 || x < 0 || x >= depthBuffer[0].length) {
      return;
    }
    // otest means nearer than the stored value by more than depthBias. Without depth testing only
    // such pixels are written, while with it hidden pixels are blended with otest false.
    boolean otest = (int) depth1 - depthBias > depthBuffer[y][x];
    if (!otest && !depthTest) {
      return;
    }
    int temp = c;
    if (alphaBlend && labelPass) {
      int factor = (int) (255 * alpha);
      if (!drawEdges) {
        // Unless drawEdges is set, the factor comes from depth: minDepth 0, maxDepth 100 and depth
        // 50 give 255 * 50 / 100 = 127, clamped to 0..255. Equal depths skip the division.
        factor = (int) (255 * (depth1 - colorModel.minDepth));
        int normalizer = colorModel.maxDepth - colorModel.minDepth;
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
      int comp1 = ((temp >> 16) & 255) * factor;
      int comp2 = ((temp >> 8) & 255) * factor;
      int comp3 = ((temp) & 255) * factor;
      int middle = (int) (fadeRange * (255 - factor) >> 8) & 255;
      comp1 += (int) middle;
      comp2 += (int) middle;
      comp3 += (int) middle;
      temp = ((comp1 << 8) & 0xFF0000) | (comp2 & 0xFF00) | ((comp3 >> 8) & 255);
    }
    // baseColor3 provides the high byte of the written tone.
    int tone = baseColor3 | temp;
    if (depthTest) {
      tone = blendPixel( pixels[y * width + x], tone, blendStrength, baseColor3, otest, x, y);
    }
    pixels[y * width + x] = tone;
    // Stores depth minus depthBias, unlike drawSpan, which stores the raw depth.
    depthBuffer[y][x] = (int) depth1 - depthBias;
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
  private void drawLinkedPoint(Graphics graphics, int seg, int i, int[] c1, int[] c2, int[] c3) {
    // averageIntVectors fills scratchPoint from the nodes of face seg; a thickened segment then
    // runs from that point to corners[seg].
    averageIntVectors( scratchPoint, faces[seg].data, nodes, dimCount);
    Color tone;
    if (alphaBlend) {
      tone = ColorUtil.withAlpha( labelColor, (int) (255.0F * alpha));
    }
    else {
      tone = labelColor;
    }
    drawThickened( graphics, pointRadius * lineWidth2, scratchPoint.data[0], scratchPoint.data[1], scratchPoint.data[2], corners[seg].data[0], corners[seg].data[1], corners[seg].data[2], showArrows, tone, true);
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
        if (lights != null && lightPos != null) {
          int c = 0;
          do {
            lightVecA.data[c] = (dx * lightVecC.data[c] + dy * lightVecB.data[c] - dz * lastPixel.data[c]) / lastRadius;
          } while (++c < 3);
          accumulateLighting( lightPos, lightVecA, lights);
          color = applyTintInt( color, diffuseRgb, rgbOffset);
        }
        else {
          // Without lights, colour fades by height: dz 5 with lastRadius 10 gives 5 * 255 / 10 =
          // 127.
          color = ColorUtil.fadeRgb( color, dz * 255 / lastRadius);
        }
        depth += dz * shadowShift;
      }
      int index = y * width + x;
      // Pixels at or behind the stored depth plus the depthBias2 margin are only blended, with
      // inFront false, when depth testing is on; they are never written into the depth buffer.
      if (depthBuffer[y][x] >= depth - depthBias2) {
        if (depthTest) {
          pixels[index] = blendPixel( pixels[index], color, blendStrength, baseColor3, false, x, y);
        }
        return;
      }
      if (depthTest) {
        color = blendPixel( pixels[index], color, blendStrength, baseColor3, true, x, y);
      }
      pixels[index] = color;
      depthBuffer[y][x] = depth - depthBias2;
      return;
    }
  }
  /**
   * Kind 32 adds an edge only with at least 2 indices, and kind 33 adds a face only with at least
   * 3. Each is added here and on the controller, whose index is returned, or -1 when nothing was
   * added.
   */
  public int dispatchAction(IntVector feedback) {
    int borrower = feedback.size();
    int requested = -1;
    switch (getKind()) {
      case 32:
        if (borrower >= 2) {
          addEdge( feedback);
          requested = controller.addEdge( feedback);
        }
        break;
      case 33:
        if (borrower >= 3) {
          addFace( feedback);
          requested = controller.addFace( feedback);
        }
        break;
      default:
        break;
    }
    // The controller is updated even when nothing was added, so a non-null controller is required
    // here.
    controller.update( controller);
    return requested;
  }
}
