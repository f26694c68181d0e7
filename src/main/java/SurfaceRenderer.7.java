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
import java.awt.Color;
import java.awt.Graphics;

public final class SurfaceRenderer extends PolyMesh {
  public PgListener host;
  public static int minStrokeWidth = 1;
  public Color baseColor2;
  public IntVector[] axisLinks;
  public int dimCount;
  public boolean gradientMode;
  public float[][] weights;
  public static int alphaMask = 0xFF000000;
  public boolean depthTest;
  public boolean smoothingAlt;
  public int gapSize;
  public boolean drawPoints;
  public IntVector[][] elementLists;
  public boolean hideBackground;
  public boolean showExtra;
  public boolean hasMargin;
  public boolean hasPadding;
  public Color[] colorTable;
  public int[] indexMap;
  public int[][] edgeColorBuffer;
  public int[] modeTable;
  public DoubleVector[] pointBuffer;
  public DoubleVector[] normalBuffer;
  public double[] angles;
  public float[] colorScale;
  public float[] colorStep;
  public float[] bevelScale;
  public float[] bevelStep;
  public boolean gradientEnabled;
  public boolean useTint = false;
  public boolean bevelEnabled;
  public boolean flag102;
  public boolean alwaysRgbAlt;
  public int fadeRange = 200;
  public boolean alphaBlend;
  public float alpha;
  public DoubleVector diffuseLight;
  /**
   * Per-row, per-pixel layer memory written by blendPixel in replace mode and read back in mix
   * mode: pixelAlpha holds the weight and pixelColor the colour that was underneath.
   */
  public int[][] pixelAlpha;
  public int[][] pixelColor;
  public boolean blendFull = false;
  public int extraCount = 0;
  /**
   * Running and target red, green and blue values for the gradient in drawShadedLine; they are
   * overwritten at the start of every gradient line.
   */
  public float[] startChannels = new float[3];
  public float[] endChannels = new float[3];
  public int[] colIndex;
  /**
   * Output of triangulate: one index triple per triangle, returned directly to the caller.
   */
  public int[][] triangles;
  /**
   * Circular successor links over polygon corners; triangulate unlinks each clipped corner here.
   */
  public int[] nextIndex;
  public DoubleVector[] polygonPoints;
  public double[] cellValues;
  public boolean bufferLimited = false;
  public int[] channelBuf;
  /**
   * Depth offsets scaled by ViewController.baseSize; line and cap drawing swap these in
   * temporarily and restore them afterwards.
   */
  public int depthBias = 5 * ViewController.baseSize;
  public int depthStep = -30 * ViewController.baseSize;
  public int depthBias2 = -60 * ViewController.baseSize;
  /**
   * Reused four-corner scratch quad for drawThickPolygon, which is why each edge refills every
   * slot before drawing.
   */
  public int[] quadX = new int[4];
  public int[] quadY = new int[4];
  public int[] quadZ = new int[4];
  public int[] byteBuf = new int[4];
  public DoubleVector lastPixel = null;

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
  private void plotSymmetric(int cx, int cy, int z, int dx, int dy,
                              int color, int alpha) {
    writeLitPixel(cx + dx, cy + dy, z, color, alpha);
    writeLitPixel(cx + dx, cy - dy, z, color, alpha);
    writeLitPixel(cx - dx, cy - dy, z, color, alpha);
    writeLitPixel(cx - dx, cy + dy, z, color, alpha);
    // When dx equals dy the swapped points coincide with the first four, so they are skipped to
    // avoid writing any pixel twice.
    if (dx != dy) {
      writeLitPixel(cx + dy, cy + dx, z, color, alpha);
      writeLitPixel(cx + dy, cy - dx, z, color, alpha);
      writeLitPixel(cx - dy, cy - dx, z, color, alpha);
      writeLitPixel(cx - dy, cy + dx, z, color, alpha);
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

  public void queueLarge(IntVector elist) {
    // Null lists and lists with fewer than 7 entries are never scheduled.
    if (elist == null || elist.size() < 7) {
      return;
    }
    segmentScheduler.schedule(elist);
  }

  public boolean hasFlag(int idx, int flag2) {
    return vertices[idx].isSet(flag2);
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
    int colorIdx = edgeArray[attribIdx].data[indexValue];
    Color color1;
    if (colorByEdge && alwaysRgbAlt) {
      if (colorIdx == -1 || !gradientEnabled) {
        color1 = ColorUtil.mix(0.5, vertexColors[colorIdx], 0.5,
          vertexColors[colorIdx + 1]);
      } else {
        color1 = vertexColors[colorIdx];
      }
    } else if (colorTable != null && colorIdx != -1) {
      color1 = colorTable[colorIdx];
    } else if (colorByEdge) {
      color1 = edgeColors[attribIdx];
    } else {
      color1 = textColor;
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
    // hideBackground takes precedence, so extraCount is added only when hideBackground is off and
    // showExtra is on.
    if (hideBackground) {
      total += vertexCount;
    } else if (showExtra) {
      total += extraCount;
    }
    if (hasMargin) {
      total += faceCount;
    }
    if (hasPadding) {
      total += gapSize;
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
      // bufferLimited is cleared only for that call and then restored, so the caller's setting
      // survives.
      if (!gradientMode) {
        graphics.fillPolygon(quadX, quadY, 4);
      } else {
        quadZ[0] = zs[k];
        quadZ[1] = zs[k];
        quadZ[2] = zs[k + 1];
        quadZ[3] = zs[k + 1];
        boolean savedBufferLimited = bufferLimited;
        bufferLimited = false;
        fillShape(quadX, quadY, quadZ, 4, null, color, null, null);
        bufferLimited = savedBufferLimited;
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
        boolean savedBufferLimited = bufferLimited;
        bufferLimited = false;
        fillShape(quadX, quadY, quadZ, 4, null, color, null, null);
        bufferLimited = savedBufferLimited;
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
        colorStep[ch] = (endChannels[ch] - startChannels[ch]) / span;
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
            startChannels[k] += colorStep[k];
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
            startChannels[k] += colorStep[k];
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
        colorStep[ch] = (endChannels[ch] - startChannels[ch]) / span;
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
            startChannels[k] += colorStep[k];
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
            startChannels[k] += colorStep[k];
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
      boolean savedFlag97 = flag97;
      flag97 = false;
      int savedDepthBias2 = depthBias2;
      depthBias2 = 2 * Math.abs(depthStep);
      drawDisc(x1, y1, 1 + (width >> 1), color, z1);
      drawDisc(x2, y2, 1 + (width >> 1), color, z2);
      depthBias2 = savedDepthBias2;
      flag97 = savedFlag97;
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
      polygonPoints = DoubleVector.resizeVectors(polygonPoints, 2 * n, 3);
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
      DoubleVector.measureCorners(cellValues, polygonPoints, left);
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
      return flag50;
    case 69:
      return flag69;
    case 73:
      return depthTest;
    case 98:
      return gradientEnabled;
    case 101:
      return bevelEnabled;
    default:
      return super.getFlag(flag);
    }
  }

  public void setFlag(int flag, boolean value) {
    switch (flag) {
    case 50:
      flag50 = value;
      break;
    case 51:
      flag51 = value;
      break;
    case 52:
      flag52 = value;
      break;
    case 53:
      flag53 = value;
      break;
    case 54:
      flag54 = value;
      break;
    case 55:
      flag55 = value;
      break;
    case 56:
      flag56 = value;
      break;
    case 57:
      flag57 = value;
      break;
    case 58:
      flag58 = value;
      break;
    case 59:
      flag59 = value;
      break;
    case 60:
      flag60 = value;
      break;
    case 61:
      flag61 = value;
      break;
    case 62:
      flag62 = value;
      break;
    case 63:
      flag63 = value;
      break;
    case 64:
      flag64 = value;
      break;
    case 65:
      flag65 = value;
      break;
    case 68:
      flag68 = value;
      break;
    case 69:
      flag69 = value;
      break;
    case 70:
      flag70 = value;
      break;
    case 71:
      flag71 = value;
      break;
    case 72:
      flag72 = value;
      break;
    case 73:
      // One id drives two fields at once: depthTest and smoothingAlt.
      depthTest = value;
      smoothingAlt = value;
      break;
    case 74:
      showGrid = value;
      break;
    case 80:
      flag80 = value;
      break;
    case 81:
      flag81 = value;
      break;
    case 82:
      flag82 = value;
      break;
    case 83:
      flag83 = value;
      break;
    case 84:
      flag84 = value;
      break;
    case 85:
      vertexVisible = value;
      break;
    case 86:
      flag86 = value;
      if (flag86) {
        // Enabling either of these ids sizes axisLinks to two vectors of dimCount entries;
        // disabling leaves the array as it is.
        axisLinks = IntVector.resizeVectors(axisLinks, 2, dimCount);
      }
      break;
    case 87:
      flag87 = value;
      if (flag87) {
        axisLinks = IntVector.resizeVectors(axisLinks, 2, dimCount);
      }
      break;
    case 88:
      flag88 = value;
      break;
    case 89:
      flag89 = value;
      break;
    case 90:
      flag90 = value;
      break;
    case 91:
      flag91 = value;
      break;
    case 93:
      colorByEdge = value;
      break;
    case 94:
      flag94 = value;
      break;
    case 95:
      flag95 = value;
      break;
    case 96:
      flag96 = value;
      break;
    case 97:
      flag97 = value;
      break;
    case 98:
      // Enabling allocates fresh colour scale, step and channel arrays, which drawShadedLine needs
      // before gradient lines can be drawn.
      gradientEnabled = value;
      if (gradientEnabled) {
        colorScale = new float[3];
        colorStep = new float[3];
        channelBuf = new int[3];
      }
      break;
    case 99:
      flag99 = value;
      break;
    case 100:
      flag100 = value;
      break;
    case 101:
      bevelEnabled = value;
      // Enabling allocates six-entry bevel scale and step arrays; disabling keeps the old arrays.
      if (bevelEnabled) {
        bevelScale = new float[6];
        bevelStep = new float[6];
      }
      break;
    case 102:
      flag102 = value;
      break;
    case 103:
      alwaysRgbAlt = value;
      break;
    case 104:
      drawPoints = value;
      break;
    case 105:
      edgeVisible = value;
      break;
    default:
      super.setFlag(flag, value);
      break;
    }
  }
}
