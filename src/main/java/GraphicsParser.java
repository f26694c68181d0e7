/*
 * Turns a text stream of graphics expressions (Graphics, Graphics3D, SurfaceGraphics or
 * DensityGraphics, alone or inside GraphicsArray, Animation, KeyAnimation or ShowAnimation) into
 * PolyMesh arrays, each graphics with its own SceneSettings. parseReader resets the per-run lists
 * and runs parseStream, which hands each graphics head to parseGraphics or parseSurfaceGraphics.
 * These append a PolyMesh[] to elementSetsList and fill the current options through parseOption.
 * addGraphicsState saves each graphics' settings into parallel lists and installs fresh defaults,
 * and finalizeGraphics later restores them to set bounds, camera, rulers and lighting. The helpers
 * share one StreamTokenizer, and callers depend on where each one leaves it, usually on the
 * closing bracket it read.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.text.NumberFormat;
import java.util.Vector;

public final class GraphicsParser {
  /**
   * 2 for Graphics and DensityGraphics, 3 for Graphics3D and SurfaceGraphics. parseStream sets it
   * before each parse and the parsers read it throughout; finalizeGraphics overwrites it with the
   * largest mesh dimension it finds.
   */
  public int dimensions = 0;
  /**
   * Set by KeyAnimation or ShowAnimation. Like animation, it keeps parseReader from merging groups
   * and sends finalizeGraphics down its per-graphics branch.
   */
  public boolean keyAnimation = false;
  /**
   * Set by an Animation head or by setAnimation.
   */
  public boolean animation = false;
  /**
   * One PolyMesh[] per graphics, in parse order. Prolog and Epilog parses add extra arrays here,
   * and addGraphicsState folds them into the slot at graphicsCount.
   */
  public Vector elementSetsList;
  /**
   * Number of graphics saved by addGraphicsState. It is also the index that the next graphics'
   * array and settings take in the parallel lists.
   */
  public int graphicsCount = 0;
  /**
   * Settings being filled for the graphics now being parsed. addGraphicsState stores this object
   * in optionsList and replaces it with a fresh, reset one.
   */
  public SceneSettings options;
  /**
   * optionsList, viewVerticals, foregroundColors, boxColors, boxRatiosList, grayOutputs,
   * roundedOutputs and frameIndices are parallel lists. Each gets exactly one entry per
   * addGraphicsState call, so index g in all of them describes graphics g.
   */
  public Vector optionsList;
  /**
   * Bounding corners of the meshes being framed, recomputed by finalizeGraphics and read by
   * applyViewTransform. They fall back to the cube from -10 to 10 when no mesh reports bounds.
   */
  public DoubleVector minCorner;
  public DoubleVector maxCorner;
  /**
   * Up direction from ViewVertical, in box-relative units until applyViewTransform scales it by
   * the scene extent. resetState sets it to (0, 0, 1).
   */
  public DoubleVector viewVertical;
  public Vector viewVerticals;
  /**
   * Default drawing colour, set by DefaultColor or derived from the background while it is null.
   * It is used for edges, points, lines, rulers and the bounding box.
   */
  public Color foregroundColor;
  public Vector foregroundColors;
  /**
   * Box colour from BoxStyle. When it is null, addGraphicsState falls back to the foreground or to
   * a background-derived colour.
   */
  public Color boxColor;
  public Vector boxColors;
  /**
   * From BoxRatios: null when the option is not given, all zeros for Automatic, otherwise the
   * three numbers read.
   */
  public DoubleVector boxRatios;
  public Vector boxRatiosList;
  /**
   * Per graphics, an IntVector holding its grid position: empty at brace depth 0, [frame] at depth
   * 1, [frame, sub] deeper. parseReader turns these into grid cells.
   */
  public Vector frameIndices;
  /**
   * frameIndex counts the top-level slots of a wrapper list, and subIndex counts the position
   * inside the current slot. parseStream advances frameIndex and clears subIndex whenever a brace
   * closes back to depth 1.
   */
  public int frameIndex = 0;
  public int subIndex = 0;
  /**
   * Set by ColorOutput: GrayLevel gives gray output, and None gives gray rounded to black or
   * white. applyLighting reads both flags when it writes lit face colours.
   */
  public boolean grayOutput = false;
  public Vector grayOutputs;
  public boolean roundedOutput = false;
  public Vector roundedOutputs;
  /**
   * Set by GraphicsArray. It makes parseReader assign each graphics a grid cell from frameIndices.
   */
  public boolean graphicsArray = false;
  /**
   * Array built by the most recent parse. parseGraphics and parseSurfaceGraphics overwrite it, and
   * loadElements sets it to parseReader's result.
   */
  public PolyMesh[] elements;
  /**
   * One array per graphics after finalizeGraphics. parseReader may merge them into a single group.
   */
  public PolyMesh[][] elementGroups;

  /**
   * Reads dim numbers from a bracketed list such as {1, 2, 3} or [0.2, 0.4, 0.6] into point,
   * resizing point first. The first token read is taken as the opener without checking which
   * bracket it is, so the same routine serves both coordinate lists and colour arguments. On
   * return the tokenizer sits on the closing bracket. Returns false, with point possibly only
   * partly filled, if a read throws.
   */
  static public boolean readPoint(final StreamTokenizer streamtokenizer, final DoubleVector point, final int dim) {
    point.resize(dim);
    try {
      streamtokenizer.nextToken();
      boolean hasOffset = false;
      // An Offset[{dx, dy}, {x, y}] wrapper is accepted. The tokens up to the inner point's
      // opening brace are stepped over, and the two offset numbers are read only to consume them,
      // so the point keeps just its base coordinates.
      if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && streamtokenizer.sval.equals("Offset")) {
        hasOffset = true;
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        readNumber(streamtokenizer);
        streamtokenizer.nextToken();
        readNumber(streamtokenizer);
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
      }
      // Each readNumber call fetches its number itself. The nextToken after it consumes the comma,
      // or the closing bracket after the last coordinate. Example {1, 2}: after the loop the
      // current token is the closing brace.
      for (int i = 0; i < dim; i++) {
        point.data[i] = readNumber(streamtokenizer);
        streamtokenizer.nextToken();
      }

      // One more read consumes the ']' that closes Offset[...], so callers end at the same kind of
      // position as for a plain point.
      if (hasOffset) {
        streamtokenizer.nextToken();
      }
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  /**
   * Parses one Graphics or Graphics3D body into up to four combined meshes plus one mesh per Text,
   * and appends them as a single array to elementSetsList; with withOptions false it parses a
   * Prolog or Epilog primitive list instead. Directives such as colours and point sizes are scoped
   * by brace depth: each '{' copies the parent level's state, and each '}' returns to the parent.
   * Reads the shared dimensions field, so callers set it first. Returns false on EOF, a malformed
   * primitive, a bare unknown word, or when no primitive was found.
   */
  private boolean parseGraphics(final StreamTokenizer stk, final boolean withOptions) {
    try {
      // parseNumbers also makes '-' numeric again, where parseStream keeps it ordinary, so
      // negative coordinates are read as numbers. The last step of the method sets '-' back to
      // ordinary for the caller.
      stk.parseNumbers();
      // Cleared so that each graphics either gets a colour from DefaultColor or Background while
      // its options are parsed, or gets one derived from the background after them.
      foregroundColor = null;
      // per nesting level: 0-3 surface colors, 4-5 face colors, 6 edge color
      final Vector[] faceColorStack = new Vector[7];
      // colorStack holds the plain colour for each nesting level and is used for points, lines and
      // circles. Entry 0 starts as null, meaning no colour was given, so the defaults apply later.
      final Vector colorStack = new Vector();
      colorStack.addElement(null);
      int k = 0;
      do {
        faceColorStack[k] = new Vector();
        faceColorStack[k].addElement(null);
      } while (++k <= 5);
      // Front and back exponents from SurfaceColor and FaceForm, one per depth, starting at 1 and
      // stacked like the colours.
      final IntVector frontExponents = new IntVector(1);
      frontExponents.data[0] = 1;
      final IntVector backExponents = new IntVector(1);
      backExponents.data[0] = 1;
      faceColorStack[6] = new Vector();
      faceColorStack[6].addElement(null);
      // givenFaceforms records that a colour directive, FaceForm, SurfaceColor or raster data
      // appeared. Without it, faces, points and lines take the default colour instead of the
      // per-element lists.
      boolean givenFaceforms = false;
      boolean edgeColorGiven = false;
      // One list per colour role. Each list gets one entry per primitive of its kind, so index i
      // lines up with the i-th such element: entries 0 to 6 follow faceColorStack for faces, 7 is
      // for points, 8 for lines, 9 for disks and 10 for circles.
      final Vector[] elementColors = new Vector[12];
      k = 0;
      do {
        elementColors[k] = new Vector();
      } while (++k <= 11);
      // vertices collects, in one shared list, the corners of polygons, rectangles, raster grids
      // and cuboids; polygons holds index vectors into that list.
      final Vector vertices = new Vector();
      final Vector polygons = new Vector();
      final Vector points = new Vector();
      final Vector arrows = new Vector();
      final Vector lines = new Vector();
      final Vector circles = new Vector();
      final Vector disks = new Vector();
      final Vector texts = new Vector();
      final Vector textOffsets = new Vector();
      final Vector pointSizes = new Vector();
      // The default point size is 0.01 in 3D and 0.008 in 2D. It is scaled by the same factor of
      // 200 that PointSize and Thickness use, giving 2.0 or 1.6.
      final DoubleVector pointSizeStack = new DoubleVector(1);
      if (dimensions == 3) {
        pointSizeStack.data[0] = 0.01D;
      } else {
        pointSizeStack.data[0] = 0.008D;
      }
      pointSizeStack.data[0] *= 200D;
      boolean pointSizeGiven = false;
      int vertexCount = 0;
      int polygonCount = 0;
      int pointCount = 0;
      int arrowCount = 0;
      int lineCount = 0;
      int circleCount = 0;
      int diskCount = 0;
      int textCount = 0;
      // Face edges are drawn by default only in 3D; EdgeForm[] turns them off.
      boolean showEdges = true;
      if (dimensions == 2) {
        showEdges = false;
      }
      // Edge and line widths are single values, so the last EdgeForm or Thickness in the graphics
      // applies to the whole combined mesh.
      double edgeThickness = 1.0D;
      double lineThickness = 1.0D;
      // Index that the next added vertex will take in vertices. Each face builder numbers its
      // corners from here and then advances it by the number of corners added.
      int vertexOffset = 0;
      if (withOptions) {
        // When parseStream calls this, the current token is the head word, so the next token must
        // be the opening '['.
        stk.nextToken();
        if (stk.ttype != 91) {
          return false;
        }
      }
      // Collects a text echo of skipped expressions; the Rectangle branch and the unknown-head
      // branch write to it.
      String skippedText = "";
      // -1 lets the loop start; it becomes 0 at once. A '{' raises it, and the matching '}' brings
      // it back to 0, which ends the loop. If the body is a single primitive with no braces, depth
      // stays 0 and only that primitive is read.
      int depth = -1;
      while (depth != 0) {
        if (depth == -1) {
          depth = 0;
        }
        stk.nextToken();
        // A nested call from parseSurfaceGraphics starts on the Prolog or Epilog name, so its
        // first token is the '-' of '->'. Two more reads skip '>' and reach the opening brace of
        // the list.
        if (stk.ttype == 45 && !withOptions) {
          stk.nextToken();
          stk.nextToken();
        }
        if (stk.ttype == StreamTokenizer.TT_EOF) {
          return false;
        }
        // Entering a list. The first time this depth is reached, each stack grows by one copy of
        // the parent entry. On later visits the slot is overwritten with the parent entry, so a
        // sibling list does not inherit directives set inside the previous sibling.
        if (stk.ttype == 123) {
          depth++;
          final int size = colorStack.size();
          // When depth + 1 exceeds size, size equals depth, so elementAt(size - 1) is the parent
          // level.
          if (depth + 1 > size) {
            colorStack.addElement(colorStack.elementAt(size - 1));
            int m = 0;
            do {
              faceColorStack[m].addElement(faceColorStack[m].elementAt(size - 1));
            } while (++m <= 6);
            frontExponents.setSize(depth + 1);
            backExponents.setSize(depth + 1);
            pointSizeStack.resize(depth + 1);
          } else {
            colorStack.setElementAt(colorStack.elementAt(depth - 1), depth);
            int m = 0;
            do {
              faceColorStack[m].setElementAt(faceColorStack[m].elementAt(depth - 1), depth);
            } while (++m <= 6);
          }
          // Exponents and point size are copied from the parent in both cases; in the grow case
          // the arrays were just resized to depth + 1.
          frontExponents.data[depth] = frontExponents.data[depth - 1];
          backExponents.data[depth] = backExponents.data[depth - 1];
          pointSizeStack.data[depth] = pointSizeStack.data[depth - 1];
          continue;
        }
        if (stk.ttype == 125) {
          // Stacks are not shrunk on '}'. Entries above depth stay until the next '{' at that
          // level overwrites them.
          depth--;
          continue;
        }
        if (stk.ttype == 44) {
          continue;
        }
        // A number or a stray symbol here aborts the graphics; only heads, braces and commas are
        // valid at this level.
        if (stk.ttype != StreamTokenizer.TT_WORD) {
          return false;
        }
        if ("Polygon".equals(stk.sval)) {
          // Skips '[' and the opening brace of the point list. Each readPoint consumes one {x, y}
          // and ends on its '}', and the read after it gives ',' or the list's closing '}'.
          // Example: with vertexOffset 4, a triangle gets indices {4, 5, 6} and vertexOffset
          // becomes 7.
          stk.nextToken();
          stk.nextToken();
          int count = 0;
          while (stk.ttype != 125) {
            if (stk.ttype == StreamTokenizer.TT_EOF) {
              return false;
            }
            final DoubleVector vertex = new DoubleVector(dimensions);
            if (!readPoint(stk, vertex, dimensions)) {
              return false;
            }
            vertices.addElement(vertex);
            count++;
            vertexCount++;
            stk.nextToken();
          }
          final IntVector polygon = new IntVector(count);
          for (int m = 0; m < count; m++) {
            polygon.data[m] = vertexOffset + m;
          }
          vertexOffset += count;
          polygons.addElement(polygon);
          polygonCount++;
          // Consumes the ']' that closes Polygon.
          stk.nextToken();
          // Adds one entry per colour role 0 to 6 for this face, taken at the current depth, so
          // the colour lists stay aligned with polygons.
          int m = 0;
          do {
            elementColors[m].addElement(faceColorStack[m].elementAt(depth));
          } while (++m <= 6);
        } else
        if ("Point".equals(stk.sval)) {
          // Point[{x, y}]: this read gives '[', readPoint reads the coordinates, and the last read
          // takes ']'. The point size and plain colour in force at this depth are stored alongside
          // the point.
          stk.nextToken();
          final DoubleVector point = new DoubleVector();
          if (!readPoint(stk, point, dimensions)) {
            return false;
          }
          points.addElement(point);
          pointSizes.addElement(new Double(pointSizeStack.data[depth]));
          pointCount++;
          stk.nextToken();
          elementColors[7].addElement(colorStack.elementAt(depth));
        } else
        if ("Line".equals(stk.sval)) {
          // Line[{{...}, ...}]: vertices are read as for Polygon but kept in a PolyMesh of their
          // own. After parsing they are copied into the combined line mesh.
          stk.nextToken();
          stk.nextToken();
          final Vector lineVertices = new Vector();
          int count = 0;
          while (stk.ttype != 125) {
            if (stk.ttype == StreamTokenizer.TT_EOF) {
              return false;
            }
            final DoubleVector vertex = new DoubleVector();
            if (!readPoint(stk, vertex, dimensions)) {
              return false;
            }
            lineVertices.addElement(vertex);
            count++;
            stk.nextToken();
          }

          final PolyMesh line = new PolyMesh();
          line.setDim(dimensions);
          line.setVertexCount(count);
          for (int m = 0; m < count; m++) {
            line.setVertex(m, (DoubleVector)lineVertices.elementAt(m));
          }

          lineCount++;
          lines.addElement(line);
          stk.nextToken();
          elementColors[8].addElement(colorStack.elementAt(depth));
        } else
        if ("Arrow".equals(stk.sval)) {
          // Arrow[{tail}, {tip}]: the read between the two points takes the comma. After the tip,
          // tokens are skipped up to ']', which also drops any further arguments. Arrows get no
          // colour entry.
          stk.nextToken();
          final DoubleVector arrow[] = new DoubleVector[2];
          arrow[0] = new DoubleVector(dimensions);
          if (!readPoint(stk, arrow[0], dimensions)) {
            return false;
          }
          stk.nextToken();
          arrow[1] = new DoubleVector(dimensions);
          if (!readPoint(stk, arrow[1], dimensions)) {
            return false;
          }
          arrows.addElement(arrow);
          while (stk.ttype != 93) {
            if (stk.ttype == StreamTokenizer.TT_EOF) {
              return false;
            }
            stk.nextToken();
          }

          arrowCount++;
        } else
        if ("Circle".equals(stk.sval)) {
          // Circle and Disk are accepted only in 2D graphics; in 3D the whole graphics fails.
          if (dimensions != 2) {
            return false;
          }
          stk.nextToken();
          final DoubleVector circle = new DoubleVector();
          if (!readPoint(stk, circle, 2)) {
            return false;
          }
          // Vector layout: [cx, cy, rx, ry], plus start and end angles at 4 and 5 for an arc. The
          // token after the comma decides the radius form. A number is pushed back and reread as
          // both radii, so Circle[{0, 0}, 2] gives rx = ry = 2. A '{' means {rx, ry}, which is
          // read up to its '}'.
          circle.resize(4);
          stk.nextToken();
          stk.nextToken();
          if (stk.ttype == StreamTokenizer.TT_NUMBER) {
            stk.pushBack();
            circle.data[2] = readNumber(stk);
            circle.data[3] = circle.data[2];
          } else {
            circle.data[2] = readNumber(stk);
            stk.nextToken();
            circle.data[3] = readNumber(stk);
            stk.nextToken();
          }
          // A comma here introduces {start, end}; otherwise the current token is the closing ']'.
          // When angles are present, the reads also end on ']'.
          stk.nextToken();
          if (stk.ttype == 44) {
            circle.resize(6);
            stk.nextToken();
            circle.data[4] = readNumber(stk);
            stk.nextToken();
            circle.data[5] = readNumber(stk);
            stk.nextToken();
            stk.nextToken();
          }
          circleCount++;
          circles.addElement(circle);
          // Circles use the plain colour of this depth and are later drawn as closed or open
          // polylines.
          elementColors[10].addElement(colorStack.elementAt(depth));
        } else
        if ("Disk".equals(stk.sval)) {
          if (dimensions != 2) {
            return false;
          }
          stk.nextToken();
          final DoubleVector disk = new DoubleVector();
          if (!readPoint(stk, disk, 2)) {
            return false;
          }
          // Same layout and token walk as Circle. Disks later become filled faces, and they take
          // the first surface colour slot rather than the plain colour.
          disk.resize(4);
          stk.nextToken();
          stk.nextToken();
          if (stk.ttype == StreamTokenizer.TT_NUMBER) {
            stk.pushBack();
            disk.data[2] = readNumber(stk);
            disk.data[3] = disk.data[2];
          } else {
            disk.data[2] = readNumber(stk);
            stk.nextToken();
            disk.data[3] = readNumber(stk);
            stk.nextToken();
          }
          stk.nextToken();
          if (stk.ttype == 44) {
            disk.resize(6);
            stk.nextToken();
            disk.data[4] = readNumber(stk);
            stk.nextToken();
            disk.data[5] = readNumber(stk);
            stk.nextToken();
            stk.nextToken();
          }
          diskCount++;
          disks.addElement(disk);
          elementColors[9].addElement(faceColorStack[0].elementAt(depth));
        } else
        if ("Rectangle".equals(stk.sval)) {
          // Rectangle[{x1, y1}, {x2, y2}] is read as two corners. If the token after them is not
          // ']', there is a third argument, and then the expression is only echoed and skipped.
          stk.nextToken();
          final DoubleVector corner1 = new DoubleVector();
          if (!readPoint(stk, corner1, 2)) {
            return false;
          }
          stk.nextToken();
          final DoubleVector corner2 = new DoubleVector();
          if (!readPoint(stk, corner2, 2)) {
            return false;
          }
          stk.nextToken();
          if (stk.ttype == 93) {
            if (dimensions != 2) {
              return false;
            }
            // Corners run around the box: for {0, 0} and {2, 1} they are (0, 0), (2, 0), (2, 1),
            // (0, 1), numbered from vertexOffset.
            final IntVector polygon = new IntVector(4);
            int m = 0;
            do {
              polygon.data[m] = vertexOffset + m;
            } while (++m < 4);
            polygons.addElement(polygon);
            polygonCount++;
            final DoubleVector corners[] = new DoubleVector[4];
            corners[0] = corner1;
            corners[1] = new DoubleVector(corner2.data[0], corner1.data[1]);
            corners[2] = corner2;
            corners[3] = new DoubleVector(corner1.data[0], corner2.data[1]);
            m = 0;
            do {
              vertices.addElement(corners[m]);
            } while (++m < 4);
            vertexCount += 4;
            vertexOffset += 4;
            m = 0;
            do {
              elementColors[m].addElement(faceColorStack[m].elementAt(depth));
            } while (++m <= 6);
          } else {
            // Rebuilds the skipped rectangle as text and consumes tokens until the bracket opened
            // by Rectangle is closed. Nested brackets are counted, and numbers are reread with
            // readNumber so an exponent form comes out as one value.
            skippedText = skippedText + "Rectangle[{" + corner1.data[0] + "," + corner1.data[1] + "},{" + corner2.data[0] + "," + corner2.data[1] + "}" + stk.sval;
            int level = 1;
            while (level != 0) {
              if (stk.ttype == StreamTokenizer.TT_EOF) {
                return false;
              }
              stk.nextToken();
              if (stk.ttype == 93) {
                level--;
                skippedText += "]";
              }
              if (stk.ttype == 91) {
                level++;
                skippedText += "[";
              }
              if (stk.ttype == StreamTokenizer.TT_WORD) {
                skippedText += stk.sval;
                continue;
              }
              if (stk.ttype == StreamTokenizer.TT_NUMBER) {
                stk.pushBack();
                skippedText += Double.toString(readNumber(stk));
                continue;
              }
              if (stk.ttype == 123) {
                skippedText += "{";
                continue;
              }
              if (stk.ttype == 125) {
                skippedText += "}";
                continue;
              }
              if (stk.ttype == 44) {
                skippedText += ",";
                continue;
              }
              if (stk.ttype == 42) {
                skippedText += "*";
                continue;
              }
              if (stk.ttype == 94) {
                skippedText += "^";
              }
            }
          }
        } else
        if ("Raster".equals(stk.sval) || "RasterArray".equals(stk.sval)) {
          // Raster holds numbers that become gray levels; RasterArray holds colour directives.
          // Both build a grid of quads with one face per value.
          final boolean singleColorArray = "Raster".equals(stk.sval);
          stk.nextToken();
          int columns = -1;
          int rows = 0;
          // Skips '[' and lands on the outer '{' of the rows.
          stk.nextToken();
          double xMin;
          double yMin;
          double xMax;
          double yMax;
          if (singleColorArray) {
            final Vector values = new Vector();
            boolean rangeSpecified = false;
            // Each pass reads one row. The first read opens the row, each readNumber takes the
            // next number, and the read after it takes ',' or the row's '}'. Every row must match
            // the first row's length, or the graphics fails.
            while (stk.ttype != 125) {
              int count = 0;
              stk.nextToken();
              while (stk.ttype != 125) {
                if (stk.ttype == StreamTokenizer.TT_EOF) {
                  return false;
                }
                values.addElement(new Double(readNumber(stk)));
                stk.nextToken();
                count++;
              }
              if (columns == -1) {
                columns = count;
              }
              if (count != columns) {
                return false;
              }
              rows++;
              // Reads the ',' before the next row, or the outer '}'.
              stk.nextToken();
            }

            // An optional {{xmin, ymin}, {xmax, ymax}} follows after a comma. Without it the grid
            // spans 0..columns by 0..rows, one unit per cell.
            stk.nextToken();
            if (stk.ttype == 44) {
              stk.nextToken();
              stk.nextToken();
              xMin = readNumber(stk);
              stk.nextToken();
              yMin = readNumber(stk);
              stk.nextToken();
              stk.nextToken();
              stk.nextToken();
              xMax = readNumber(stk);
              stk.nextToken();
              yMax = readNumber(stk);
              stk.nextToken();
              stk.nextToken();
              stk.nextToken();
              // An optional {zmin, zmax} maps each value linearly to gray and clamps the result to
              // [0, 1]. With {0, 10}, 2.5 becomes 0.25 and 12 becomes 1.
              if (stk.ttype == 44) {
                stk.nextToken();
                final double valueMin = readNumber(stk);
                stk.nextToken();
                final double valueRange = readNumber(stk) - valueMin;
                stk.nextToken();
                // Values are stored row by row, so value (r, c) is at index r * columns + c,
                // matching the face order built below.
                for (int r = 0; r < rows; r++) {
                  for (int c = 0; c < columns; c++) {
                    double gray = (((Double)values.elementAt(r * columns + c)).doubleValue() - valueMin) / valueRange;
                    if (gray > 1.0D) {
                      gray = 1.0D;
                    }
                    if (gray < 0.0D) {
                      gray = 0.0D;
                    }
                    final Color color = new Color((float)gray, (float)gray, (float)gray);
                    int m = 0;
                    do {
                      elementColors[m].addElement(color);
                    } while (++m <= 5);
                    // The edges of raster cells take the edge colour in force at this depth.
                    elementColors[6].addElement(faceColorStack[6].elementAt(depth));
                  }
                }
                rangeSpecified = true;
                // Consumes the ']' that closes Raster.
                stk.nextToken();
              }
            } else {
              xMin = 0.0D;
              yMin = 0.0D;
              xMax = columns;
              yMax = rows;
            }
            // Without a value range, the raw values are taken as gray levels and clamped to [0,
            // 1].
            if (!rangeSpecified) {
              for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                  double gray = ((Double)values.elementAt(r * columns + c)).doubleValue();
                  if (gray > 1.0D) {
                    gray = 1.0D;
                  }
                  if (gray < 0.0D) {
                    gray = 0.0D;
                  }
                  final Color color = new Color((float)gray, (float)gray, (float)gray);
                  int m = 0;
                  do {
                    elementColors[m].addElement(color);
                  } while (++m <= 5);
                  elementColors[6].addElement(faceColorStack[6].elementAt(depth));
                }
              }
            }
          } else {
            // RasterArray rows hold colour directives. The read before parseColor moves onto the
            // head word, and the read after it takes ',' or the row's '}'.
            final Vector values = new Vector();
            while (stk.ttype != 125) {
              int count = 0;
              stk.nextToken();
              while (stk.ttype != 125) {
                if (stk.ttype == StreamTokenizer.TT_EOF) {
                  return false;
                }
                stk.nextToken();
                values.addElement(parseColor(stk));
                stk.nextToken();
                count++;
              }
              if (columns == -1) {
                columns = count;
              }
              if (count != columns) {
                return false;
              }
              rows++;
              stk.nextToken();
            }

            stk.nextToken();
            if (stk.ttype == 44) {
              stk.nextToken();
              stk.nextToken();
              xMin = readNumber(stk);
              stk.nextToken();
              yMin = readNumber(stk);
              stk.nextToken();
              stk.nextToken();
              stk.nextToken();
              xMax = readNumber(stk);
              stk.nextToken();
              yMax = readNumber(stk);
              stk.nextToken();
              stk.nextToken();
              stk.nextToken();
            } else {
              xMin = 0.0D;
              yMin = 0.0D;
              xMax = columns;
              yMax = rows;
            }
            for (int r = 0; r < rows; r++) {
              for (int c = 0; c < columns; c++) {
                final Color color = (Color)values.elementAt(r * columns + c);
                int m = 0;
                do {
                  elementColors[m].addElement(color);
                } while (++m <= 5);
                elementColors[6].addElement(faceColorStack[6].elementAt(depth));
              }
            }
          }
          // A grid of (columns + 1) x (rows + 1) points is built row by row from (xMin, yMin).
          // With 2 columns, 1 row and vertexOffset 0, points 0 to 2 form the line at yMin and
          // points 3 to 5 the next line, and cell (0, 0) is {0, 3, 4, 1}.
          final double dx = (xMax - xMin) / columns;
          final double dy = (yMax - yMin) / rows;
          for (int r = 0; r <= rows; r++) {
            for (int c = 0; c <= columns; c++) {
              vertices.addElement(new DoubleVector(xMin + c * dx, yMin + r * dy));
            }
          }
          vertexCount += (columns + 1) * (rows + 1);
          for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
              final IntVector cell = new IntVector(4);
              cell.data[0] = vertexOffset + r * (columns + 1) + c;
              cell.data[1] = vertexOffset + (r + 1) * (columns + 1) + c;
              cell.data[2] = vertexOffset + (r + 1) * (columns + 1) + c + 1;
              cell.data[3] = vertexOffset + r * (columns + 1) + c + 1;
              polygons.addElement(cell);
            }
          }
          polygonCount += columns * rows;
          vertexOffset += (columns + 1) * (rows + 1);
          // Marks that face colours were given, so the grid keeps its per-cell colours instead of
          // the default.
          givenFaceforms = true;
        } else
        if ("Cuboid".equals(stk.sval)) {
          // Cuboid is accepted only in 3D. A single corner gives a unit cube from that corner.
          if (dimensions != 3) {
            return false;
          }
          stk.nextToken();
          final DoubleVector corner1 = new DoubleVector();
          if (!readPoint(stk, corner1, 3)) {
            return false;
          }
          stk.nextToken();
          DoubleVector corner2 = new DoubleVector();
          // A comma means a second corner follows; otherwise the current token is already the
          // closing ']'.
          if (stk.ttype == 44) {
            if (!readPoint(stk, corner2, 3)) {
              return false;
            }
            stk.nextToken();
          } else {
            corner2 = DoubleVector.copy(corner1);
            corner2.addScalar(1.0D);
          }
          // Faces are numbered from the current vertexOffset before it advances by 8. With corner
          // 0 = (x1, y1, z1) and corner 6 = (x2, y2, z2), faces 0 and 1 lie in z1 and z2, faces 2
          // and 3 in y1 and y2, and faces 4 and 5 in x2 and x1.
          final IntVector faces[] = new IntVector[6];
          faces[0] = new IntVector(vertexOffset, vertexOffset + 4, vertexOffset + 5, vertexOffset + 1);
          faces[1] = new IntVector(vertexOffset + 3, vertexOffset + 2, vertexOffset + 6, vertexOffset + 7);
          faces[2] = new IntVector(vertexOffset, vertexOffset + 1, vertexOffset + 2, vertexOffset + 3);
          faces[3] = new IntVector(vertexOffset + 4, vertexOffset + 7, vertexOffset + 6, vertexOffset + 5);
          faces[4] = new IntVector(vertexOffset + 1, vertexOffset + 5, vertexOffset + 6, vertexOffset + 2);
          faces[5] = new IntVector(vertexOffset, vertexOffset + 3, vertexOffset + 7, vertexOffset + 4);
          int m = 0;
          do {
            polygons.addElement(faces[m]);
          } while (++m < 6);
          polygonCount += 6;
          vertexOffset += 8;
          final DoubleVector corners[] = new DoubleVector[8];
          corners[0] = corner1;
          corners[1] = new DoubleVector(corner2.data[0], corner1.data[1], corner1.data[2]);
          corners[2] = new DoubleVector(corner2.data[0], corner1.data[1], corner2.data[2]);
          corners[3] = new DoubleVector(corner1.data[0], corner1.data[1], corner2.data[2]);
          corners[4] = new DoubleVector(corner1.data[0], corner2.data[1], corner1.data[2]);
          corners[5] = new DoubleVector(corner2.data[0], corner2.data[1], corner1.data[2]);
          corners[6] = corner2;
          corners[7] = new DoubleVector(corner1.data[0], corner2.data[1], corner2.data[2]);
          m = 0;
          do {
            vertices.addElement(corners[m]);
          } while (++m < 8);
          vertexCount += 8;
          // Six colour entries per cuboid, one per face, keep the colour lists aligned with
          // polygons.
          int face = 0;
          do {
            int c = 0;
            do {
              elementColors[c].addElement(faceColorStack[c].elementAt(depth));
            } while (++c <= 6);
          } while (++face < 6);
        } else
        if ("Text".equals(stk.sval)) {
          // Text[expr, {x, y}, {ox, oy}]: readText consumes the label, the next read takes the
          // comma, and readPoint reads the position. An offset list is read only when its '{'
          // follows a comma. Otherwise the token is pushed back, and the skip loop below ends at
          // the ']' that closes Text.
          stk.nextToken();
          final String text = readText(stk);
          stk.nextToken();
          final DoubleVector position = new DoubleVector();
          readPoint(stk, position, dimensions);
          stk.nextToken();
          final DoubleVector offset = new DoubleVector(0.0D, 0.0D);
          if (stk.ttype == 44) {
            stk.nextToken();
            if (stk.ttype == 123) {
              stk.pushBack();
              readPoint(stk, offset, 2);
            } else {
              stk.pushBack();
            }
          } else {
            stk.pushBack();
          }
          textOffsets.addElement(offset);
          // Skips any further arguments up to the ']' that closes Text, counting nested brackets.
          int level = 1;
          while (level != 0) {
            if (stk.ttype == StreamTokenizer.TT_EOF) {
              return false;
            }
            stk.nextToken();
            if (stk.ttype == 91) {
              level++;
            }
            if (stk.ttype == 93) {
              level--;
            }
          }
          // Each entry is [label, position]; textOffsets keeps the matching offset at the same
          // index.
          final Vector textEntry = new Vector();
          textEntry.addElement(text);
          textEntry.addElement(position);
          texts.addElement(textEntry);
          textCount++;
        } else
        if ("PointSize".equals(stk.sval)) {
          // PointSize[f] is relative and scaled by 200, so 0.01 gives 2; AbsolutePointSize uses
          // the number as is. Both apply only to the current depth.
          stk.nextToken();
          pointSizeGiven = true;
          pointSizeStack.data[depth] = 200D * readNumber(stk);
          stk.nextToken();
        } else
        if ("AbsolutePointSize".equals(stk.sval)) {
          stk.nextToken();
          pointSizeGiven = true;
          pointSizeStack.data[depth] = readNumber(stk);
          stk.nextToken();
        } else
        if ("RGBColor".equals(stk.sval) || "GrayLevel".equals(stk.sval) || "Hue".equals(stk.sval) || "CMYKColor".equals(stk.sval)) {
          givenFaceforms = true;
          final Color color = parseColor(stk);
          colorStack.setElementAt(color, depth);
          int m = 4;
          do {
            faceColorStack[m].setElementAt(color, depth);
          } while (++m <= 5);
          if (dimensions != 3) {
            m = 0;
            do {
              faceColorStack[m].setElementAt(color, depth);
            } while (++m <= 3);
            frontExponents.data[depth] = 1;
            backExponents.data[depth] = 1;
          }
        } else
        if ("SurfaceColor".equals(stk.sval)) {
          givenFaceforms = true;
          final Color pair[] = new Color[2];
          frontExponents.data[depth] = parseColorPair(stk, pair);
          final Color firstColor = pair[0];
          final Color secondColor = pair[1];
          backExponents.data[depth] = frontExponents.data[depth];
          int m = 0;
          do {
            faceColorStack[m].setElementAt(firstColor, depth);
          } while (++m <= 1);
          m = 2;
          do {
            faceColorStack[m].setElementAt(secondColor, depth);
          } while (++m <= 3);
        } else
        if ("EdgeForm".equals(stk.sval)) {
          // EdgeForm[] turns edges off. Otherwise tokens are scanned up to the ']' that closes
          // EdgeForm, picking up a colour and a thickness. The colour goes into entry 0 of the
          // edge stack whatever the depth, so the last one given applies to the whole mesh.
          stk.nextToken();
          stk.nextToken();
          if (stk.ttype == 93) {
            showEdges = false;
          }
          while (stk.ttype != 93) {
            if (stk.ttype == StreamTokenizer.TT_WORD) {
              if ("RGBColor".equals(stk.sval) || "CMYKColor".equals(stk.sval) || "Hue".equals(stk.sval) || "GrayLevel".equals(stk.sval)) {
                givenFaceforms = true;
                edgeColorGiven = true;
                final Color color = parseColor(stk);
                faceColorStack[6].setElementAt(color, 0);
                stk.nextToken();
              } else
              if ("Thickness".equals(stk.sval)) {
                // Thickness[f] is relative and scaled by 200, so 0.005 gives 1. The reads skip
                // '[', take the number, then take ']' and the next token.
                stk.nextToken();
                edgeThickness = 200D * readNumber(stk);
                stk.nextToken();
                stk.nextToken();
              } else
              if ("AbsoluteThickness".equals(stk.sval)) {
                stk.nextToken();
                edgeThickness = readNumber(stk);
                stk.nextToken();
                stk.nextToken();
              }
            } else {
              if (stk.ttype == StreamTokenizer.TT_EOF) {
                return false;
              }
              stk.nextToken();
            }
          }

        } else
        if ("Thickness".equals(stk.sval)) {
          // Line thickness for all lines and circles of the graphics; the last one given wins.
          stk.nextToken();
          lineThickness = 200D * readNumber(stk);
          stk.nextToken();
          stk.nextToken();
        } else
        if ("AbsoluteThickness".equals(stk.sval)) {
          stk.nextToken();
          lineThickness = readNumber(stk);
          stk.nextToken();
          stk.nextToken();
        } else
        if ("FaceForm".equals(stk.sval)) {
          // FaceForm[front, back]: a SurfaceColor front fills slots 0 and 2 and sets the front
          // exponent, while a plain colour fills slot 4. A back part after a comma fills slots 1
          // and 3, or slot 5, in the same way; without a back part the back copies the front.
          stk.nextToken();
          stk.nextToken();
          givenFaceforms = true;
          boolean surface = true;
          if ("SurfaceColor".equals(stk.sval)) {
            final Color pair[] = new Color[2];
            frontExponents.data[depth] = parseColorPair(stk, pair);
            faceColorStack[0].setElementAt(pair[0], depth);
            faceColorStack[2].setElementAt(pair[1], depth);
          } else {
            surface = false;
            final Color color = parseColor(stk);
            faceColorStack[4].setElementAt(color, depth);
          }
          stk.nextToken();
          if (stk.ttype == 44) {
            stk.nextToken();
            if ("SurfaceColor".equals(stk.sval)) {
              final Color pair[] = new Color[2];
              backExponents.data[depth] = parseColorPair(stk, pair);
              faceColorStack[1].setElementAt(pair[0], depth);
              faceColorStack[3].setElementAt(pair[1], depth);
            } else {
              final Color color = parseColor(stk);
              faceColorStack[5].setElementAt(color, depth);
            }
            stk.nextToken();
          } else
          if (surface) {
            faceColorStack[1].setElementAt(faceColorStack[0].elementAt(depth), depth);
            faceColorStack[3].setElementAt(faceColorStack[2].elementAt(depth), depth);
            backExponents.data[depth] = frontExponents.data[depth];
          } else {
            faceColorStack[5].setElementAt(faceColorStack[4].elementAt(depth), depth);
          }
        } else {
          // Any other head must be followed by '['. Its whole expression is echoed into
          // skippedText and consumed up to the matching ']'. A bare word without '[' fails the
          // graphics.
          final String prefix = skippedText + stk.sval;
          stk.nextToken();
          if (stk.ttype != 91) {
            return false;
          }
          int level = 1;
          skippedText = prefix + "[";
          while (level != 0) {
            if (stk.ttype == StreamTokenizer.TT_EOF) {
              return false;
            }
            stk.nextToken();
            if (stk.ttype == 93) {
              level--;
              skippedText += "]";
            }
            if (stk.ttype == 91) {
              level++;
              skippedText += "[";
            }
            if (stk.ttype == StreamTokenizer.TT_WORD) {
              skippedText += stk.sval;
              continue;
            }
            if (stk.ttype == StreamTokenizer.TT_NUMBER) {
              stk.pushBack();
              skippedText += Double.toString(readNumber(stk));
              continue;
            }
            if (stk.ttype == 123) {
              skippedText += "{";
              continue;
            }
            if (stk.ttype == 125) {
              skippedText += "}";
              continue;
            }
            if (stk.ttype == 44) {
              skippedText += ",";
              continue;
            }
            if (stk.ttype == 42) {
              skippedText += "*";
              continue;
            }
            if (stk.ttype == 94) {
              skippedText += "^";
            }
          }
        }
      }
      // Both default to true and apply to the combined face mesh built below.
      boolean shadingFlag = true;
      boolean hiddenSurface = true;
      if (withOptions) {
        // '-' is ordinary again, so '->' reads as '-' followed by '>' while options are scanned.
        stk.ordinaryChar(45);
        stk.nextToken();
        // Scans options up to the ']' that closes the graphics head, counting any '[' and ']'
        // inside values. parseOption consumes each option it recognises; unknown ones are stepped
        // over token by token.
        int level = 1;
        while (level != 0) {
          if (stk.ttype == StreamTokenizer.TT_EOF) {
            return false;
          }
          if (stk.ttype == 93) {
            level--;
          }
          if (stk.ttype == 91) {
            level++;
          }
          if (stk.ttype == StreamTokenizer.TT_WORD) {
            if (parseOption(stk)) {
              // Several option handlers call parseNumbers, which makes '-' numeric again.
              stk.ordinaryChar(45);
            } else
            if ("Prolog".equals(stk.sval) || "Epilog".equals(stk.sval)) {
              // The two reads skip '-' and '>', so the nested call starts on the list's opening
              // brace. The shared dimensions field is forced to 2 for that call and restored
              // afterwards. The nested call also resets and re-derives foregroundColor, and its
              // array lands in elementSetsList ahead of this graphics' own array.
              stk.nextToken();
              stk.nextToken();
              final int savedDimensions = dimensions;
              dimensions = 2;
              parseGraphics(stk, false);
              dimensions = savedDimensions;
            } else
            if ("HiddenSurface".equals(stk.sval)) {
              // An option value follows as '-', '>', value: three reads reach the value, and only
              // the word True turns the setting on.
              stk.nextToken();
              stk.nextToken();
              stk.nextToken();
              if ("True".equals(stk.sval)) {
                hiddenSurface = true;
              } else {
                hiddenSurface = false;
              }
            } else
            if ("Shading".equals(stk.sval)) {
              stk.nextToken();
              stk.nextToken();
              stk.nextToken();
              if ("True".equals(stk.sval)) {
                shadingFlag = true;
              } else {
                shadingFlag = false;
              }
            }
          }
          stk.nextToken();
        }

        // The loop ended after reading the token past the closing ']'. Pushing that token back
        // hands it to parseStream, which never saw the '[' this method consumed.
        stk.pushBack();
      }
      // The background defaults to white when no Background option set one.
      if (options.getBackgroundColor() == null) {
        options.setBackgroundColor(Color.white);
      }
      // Each channel of the derived foreground is 255 where the background channel is below 127,
      // and 0 otherwise. White gives black, black gives white, and (200, 50, 200) gives (0, 255,
      // 0).
      if (foregroundColor == null) {
        final Color background = options.getBackgroundColor();
        if (background != null) {
          int blue = 0;
          int green = 0;
          int red = 0;
          if (background.getRed() < 127) {
            red = 255;
          }
          if (background.getBlue() < 127) {
            blue = 255;
          }
          if (background.getGreen() < 127) {
            green = 255;
          }
          foregroundColor = new Color(red, green, blue);
        }
      }
      // The flag that Lighting -> True sets (flag 22, see parseOption) is cleared for 2D graphics.
      // 2D faces therefore take the plain colours, with the foreground as their default.
      if (dimensions < 3 && withOptions) {
        options.applyFlag(22, false);
      }
      // One mesh each for faces (polygons, rectangles, rasters, cuboids and disks), points,
      // arrows, and lines with circles, plus one mesh per Text. Example: 2 polygons, 3 points and
      // 2 texts give 2 + 2 = 4 elements. They are stored in the order faces, points, texts,
      // arrows, lines.
      int setCount = 0;
      if (polygonCount != 0 || diskCount != 0) {
        setCount++;
      }
      if (pointCount != 0) {
        setCount++;
      }
      if (arrowCount != 0) {
        setCount++;
      }
      if (lineCount != 0 || circleCount != 0) {
        setCount++;
      }
      final int total = setCount + textCount;
      elements = new PolyMesh[total];
      int index = 0;
      if (polygonCount != 0 || diskCount != 0) {
        // Each disk is tessellated with 72 vertices, appended after all polygon vertices, so disk
        // m starts at vertexCount + m * 72.
        final int segments = 72;
        final PolyMesh elementSet = new PolyMesh();
        elementSet.setKind(33);
        elementSet.setDim(dimensions);
        elementSet.setVertexCount(vertexCount + diskCount * segments);
        for (int m = 0; m < vertexCount; m++) {
          elementSet.setVertex(m, (DoubleVector)vertices.elementAt(m));
        }

        for (int m = 0; m < diskCount; m++) {
          final DoubleVector disk = (DoubleVector)disks.elementAt(m);
          if (disk.size() == 4) {
            // A full disk is an ellipse with radii rx and ry, sampled every 5 degrees (2 pi / 72).
            for (int c = 0; c < segments; c++) {
              elementSet.setVertex(vertexCount + m * segments + c, new DoubleVector(disk.data[0] + Math.cos((c * 2D * Math.PI) / segments) * disk.data[2], disk.data[1] + Math.sin((c * 2D * Math.PI) / segments) * disk.data[3]));
            }

          } else {
            // A sector starts with its centre, followed by 71 arc points from start to end.
            // Dividing by segments - 2 = 70 makes the last point land exactly on the end angle;
            // for example, 0 to pi uses steps of pi / 70.
            elementSet.setVertex(vertexCount + m * segments, new DoubleVector(disk.data[0], disk.data[1]));
            for (int c = 0; c < segments - 1; c++) {
              elementSet.setVertex(vertexCount + m * segments + c + 1, new DoubleVector(disk.data[0] + Math.cos(disk.data[4] + ((disk.data[5] - disk.data[4]) * c) / (segments - 2)) * disk.data[2], disk.data[1] + Math.sin(disk.data[4] + ((disk.data[5] - disk.data[4]) * c) / (segments - 2)) * disk.data[3]));
            }

          }
        }

        // Faces have differing lengths here (four for rectangles, 72 for disks), so each face is
        // set individually.
        elementSet.setFaceVertexCount(-1);
        elementSet.setFaceCount(polygonCount + diskCount);
        for (int m = 0; m < polygonCount; m++) {
          elementSet.setFace(m, (IntVector)polygons.elementAt(m));
        }

        // Each disk face lists its 72 vertices in order. Disk faces come after the polygon faces,
        // so face indices match the colour arrays below.
        for (int m = 0; m < diskCount; m++) {
          final IntVector face = new IntVector(segments);
          for (int c = 0; c < segments; c++) {
            face.data[c] = vertexCount + m * segments + c;
          }

          elementSet.setFace(polygonCount + m, face);
        }

        // Kind defaults are applied first, so the explicit edge, shading and colour settings below
        // override them.
        applyPrimitiveDefaults(elementSet);
        if (showEdges) {
          elementSet.setShowEdges(true);
        } else {
          elementSet.setShowEdges(false);
        }
        elementSet.setEdgeWidth(edgeThickness);
        elementSet.setShading(shadingFlag);
        elementSet.setSmoothShading(shadingFlag);
        elementSet.setHiddenSurface(hiddenSurface);
        // colors[0] and colors[1] are the arrays passed to the mesh, as the front and extra face
        // colours.
        final Color colors[][] = new Color[4][];
        Color faceColor = Color.white;
        Color edgeColor = Color.black;
        // With a foreground colour, edges use it, and faces use it too unless the lighting flag is
        // set. Otherwise faces are white and edges black.
        if (foregroundColor != null) {
          if (!options.hasFlag(22)) {
            faceColor = foregroundColor;
          }
          edgeColor = foregroundColor;
        }
        elementSet.setGlobalFaceColor(faceColor);
        elementSet.setBackColor(faceColor);
        elementSet.setEdgeColor(edgeColor);
        int m = 0;
        do {
          colors[m] = new Color[polygonCount + diskCount];
        } while (++m <= 3);
        // Without any face directive, every face gets the default colour.
        if (!givenFaceforms) {
          for (int a = 0; a < polygonCount + diskCount; a++) {
            int b = 0;
            do {
              colors[b][a] = faceColor;
            } while (++b <= 3);
          }

          elementSet.setFaceColors(colors[0]);
          elementSet.setFaceColorsExtra(colors[1]);
        } else {
          // With lighting on, faces take their surface colours from slots 0 to 3, with null
          // meaning white. applyLighting later caps the lit colour by these.
          if (options.hasFlag(22) && withOptions) {
            for (int a = 0; a < polygonCount; a++) {
              int b = 0;
              do {
                colors[b][a] = (Color)elementColors[b].elementAt(a);
                if (colors[b][a] == null) {
                  colors[b][a] = Color.white;
                }
              } while (++b <= 3);
            }

          } else {
            // Otherwise polygons take the plain front and back colours from slots 4 and 5, with
            // null meaning the default face colour.
            for (int a = 0; a < polygonCount; a++) {
              int b = 0;
              do {
                colors[b][a] = (Color)elementColors[b + 4].elementAt(a);
                if (colors[b][a] == null) {
                  colors[b][a] = faceColor;
                }
              } while (++b <= 1);
            }

            // Disk colours follow the polygons in the arrays and come from their own list, used
            // for front and back alike.
            for (int a = 0; a < diskCount; a++) {
              int b = 0;
              do {
                colors[b][a + polygonCount] = (Color)elementColors[9].elementAt(a);
                if (colors[b][a + polygonCount] == null) {
                  colors[b][a + polygonCount] = faceColor;
                }
              } while (++b <= 1);
            }

          }
          elementSet.setFaceColors(colors[0]);
          elementSet.setFaceColorsExtra(colors[1]);
          if (edgeColorGiven) {
            final Color edgeColors[] = new Color[polygonCount];
            for (int a = 0; a < polygonCount; a++) {
              edgeColors[a] = (Color)elementColors[6].elementAt(a);
            }

            // Entry 0 of the edge stack holds the last colour given in an EdgeForm; it becomes the
            // edge colour of the whole mesh.
            if (faceColorStack[6].elementAt(0) != null) {
              elementSet.setEdgeColor((Color)faceColorStack[6].elementAt(0));
            }
          }
        }

        elements[index] = elementSet;
        elements[index].setName("ElementSet from Mathematica");
        index++;
      }
      // Points become one mesh with one vertex per Point, in parse order.
      if (pointCount != 0) {
        final PolyMesh pointSet = new PolyMesh();
        pointSet.setKind(30);
        applyPrimitiveDefaults(pointSet);
        pointSet.setDim(dimensions);
        pointSet.setVertexCount(pointCount);
        for (int m = 0; m < pointCount; m++) {
          pointSet.setVertex(m, (DoubleVector)points.elementAt(m));
        }

        // Per-point sizes are attached only when a size directive appeared. Sizes below 1 are
        // raised to 1: PointSize[0.002] gives 0.4, which is stored as 1.
        if (pointSizeGiven) {
          final DoubleVector sizes = new DoubleVector(pointCount);
          for (int m = 0; m < pointCount; m++) {
            sizes.data[m] = ((Double)pointSizes.elementAt(m)).doubleValue();
            if (sizes.data[m] < 1.0D) {
              sizes.data[m] = 1.0D;
            }
          }

          pointSet.setLineWidth(1.0D);
          pointSet.setVertexExtra(sizes);
          pointSet.setShowVertexExtra(true);
        }
        Color pointColor = Color.black;
        if (foregroundColor != null) {
          pointColor = foregroundColor;
        }
        pointSet.setGlobalPointColor(pointColor);
        // Per-point colours come from the plain colour stack, with null meaning the default point
        // colour.
        if (givenFaceforms) {
          final Color colors[] = new Color[pointCount];
          for (int m = 0; m < pointCount; m++) {
            colors[m] = (Color)elementColors[7].elementAt(m);
            if (colors[m] == null) {
              colors[m] = pointColor;
            }
          }

          pointSet.setVertexColors(colors);
          pointSet.setShowVertexColors(true);
        }
        pointSet.setVertexVisible(false);
        elements[index] = pointSet;
        elements[index].setName("PointSet from Mathematica");
        index++;
      }
      // Each Text becomes its own one-vertex mesh whose vertex name is the label, so the label is
      // drawn at that position.
      if (textCount != 0) {
        for (int m = 0; m < textCount; m++) {
          final PolyMesh polyMesh = new PolyMesh();
          polyMesh.setKind(30);
          applyPrimitiveDefaults(polyMesh);
          polyMesh.setDim(dimensions);
          polyMesh.setVertexCount(1);
          polyMesh.setVertex(0, (DoubleVector)((Vector)texts.elementAt(m)).elementAt(1));
          polyMesh.getVertex(0).setName((String)((Vector)texts.elementAt(m)).elementAt(0));
          final DoubleVector offset = (DoubleVector)textOffsets.elementAt(m);
          // The text offset picks the alignment on each axis: above 0.5 gives 2, below -0.5 gives
          // 0, and anything else gives 1. Offset (-1, 0) gives horizontal 0 and vertical 1; the
          // default (0, 0) gives 1 and 1.
          final int horizontal;
          if (offset.data[0] > 0.5D) {
            horizontal = 2;
          } else if (offset.data[0] < -0.5D) {
            horizontal = 0;
          } else {
            horizontal = 1;
          }
          final int vertical;
          if (offset.data[1] > 0.5D) {
            vertical = 2;
          } else if (offset.data[1] < -0.5D) {
            vertical = 0;
          } else {
            vertical = 1;
          }
          polyMesh.setLabelLayout(0, 0, 0, horizontal, vertical, 0);
          polyMesh.setShowVertices(true);
          polyMesh.setLineWidth(0.0D);
          polyMesh.setShowVertexLabels(true);
          elements[index] = polyMesh;
          elements[index].setName("Text from Mathematica " + m);
          index++;
        }

      }
      // Arrows become one vector field. Each vertex is an arrow's tail, and its field value is tip
      // minus tail: tail (1, 1) and tip (3, 2) give (2, 1).
      if (arrowCount != 0) {
        final PolyMesh vectorField = new PolyMesh();
        vectorField.setKind(36);
        applyPrimitiveDefaults(vectorField);
        vectorField.setDim(dimensions);
        vectorField.setVertexCount(arrowCount);
        vectorField.setVertexFieldCount(1);
        vectorField.setVertexField(0, arrowCount, dimensions);
        final DoubleVector bases[] = new DoubleVector[arrowCount];
        final DoubleVector directions[] = new DoubleVector[arrowCount];
        for (int m = 0; m < arrowCount; m++) {
          bases[m] = ((DoubleVector[])arrows.elementAt(m))[0];
          directions[m] = DoubleVector.difference(((DoubleVector[])arrows.elementAt(m))[1], bases[m]);
        }

        vectorField.setVertices(bases);
        vectorField.setFieldValues(0, directions);
        vectorField.setFieldEnabled(0, true);
        vectorField.setFieldMarked(0, true);
        vectorField.setFieldColor(0, Color.black);
        elements[index] = vectorField;
        elements[index].setName("VectorField from Mathematica");
        index++;
      }
      // Lines and circles share one mesh of polylines. Line vertices come first, copied in order,
      // followed by 72 points per circle starting at lineVertexCount + m * 72.
      if (lineCount != 0 || circleCount != 0) {
        final int segments = 72;
        final PolyMesh lineMeshes[] = new PolyMesh[lineCount];
        int lineVertexCount = 0;
        for (int m = 0; m < lineCount; m++) {
          lineMeshes[m] = (PolyMesh)lines.elementAt(m);
          lineVertexCount += lineMeshes[m].getVertexCount();
        }

        final PolyMesh polygonSet = new PolyMesh();
        polygonSet.setKind(32);
        applyPrimitiveDefaults(polygonSet);
        polygonSet.setShowVertices(false);
        polygonSet.setDim(dimensions);
        polygonSet.setVertexCount(lineVertexCount + circleCount * segments);
        int vertexIndex = 0;
        for (int m = 0; m < lineCount; m++) {
          final int count = lineMeshes[m].getVertexCount();
          final DoubleVector lineVertices[] = lineMeshes[m].getVertices();
          for (int c = 0; c < count; c++) {
            polygonSet.setVertex(vertexIndex, lineVertices[c]);
            vertexIndex++;
          }

        }

        final boolean closed[] = new boolean[circleCount];
        // A full circle samples the ellipse every 5 degrees. An arc spreads its 72 points from
        // start to end in steps of (end - start) / 71, so both ends are included.
        for (int m = 0; m < circleCount; m++) {
          final DoubleVector circle = (DoubleVector)circles.elementAt(m);
          if (circle.size() == 4) {
            closed[m] = true;
            for (int c = 0; c < segments; c++) {
              polygonSet.setVertex(lineVertexCount + m * segments + c, new DoubleVector(circle.data[0] + Math.cos((c * 2D * Math.PI) / segments) * circle.data[2], circle.data[1] + Math.sin((c * 2D * Math.PI) / segments) * circle.data[3]));
            }

          } else {
            closed[m] = false;
            for (int c = 0; c < segments; c++) {
              polygonSet.setVertex(lineVertexCount + m * segments + c, new DoubleVector(circle.data[0] + Math.cos(circle.data[4] + ((circle.data[5] - circle.data[4]) * c) / (segments - 1)) * circle.data[2], circle.data[1] + Math.sin(circle.data[4] + ((circle.data[5] - circle.data[4]) * c) / (segments - 1)) * circle.data[3]));
            }

          }
        }

        // Each line and each circle becomes one edge polyline of its own length.
        polygonSet.setEdgeVertexCount(-1);
        polygonSet.setEdgeCount(lineCount + circleCount);
        final IntVector edges[] = polygonSet.getEdges();
        int start = 0;
        // Line m uses consecutive indices from start, which is the sum of the earlier lines'
        // vertex counts.
        for (int m = 0; m < lineCount; m++) {
          final int count = lineMeshes[m].getVertexCount();
          edges[m].setSize(count);
          for (int c = 0; c < count; c++) {
            edges[m].data[c] = c + start;
          }

          start += count;
        }

        for (int m = 0; m < circleCount; m++) {
          // A closed circle gets 73 indices; the last one, c % 72 = 0, repeats the first vertex to
          // close the loop. An arc gets its 72 indices as an open polyline.
          if (closed[m]) {
            edges[lineCount + m].setSize(segments + 1);
            for (int c = 0; c < segments + 1; c++) {
              edges[lineCount + m].data[c] = lineVertexCount + m * segments + c % segments;
            }

          } else {
            edges[lineCount + m].setSize(segments);
            for (int c = 0; c < segments; c++) {
              edges[lineCount + m].data[c] = lineVertexCount + m * segments + c;
            }

          }
        }

        Color lineColor = Color.black;
        if (foregroundColor != null) {
          lineColor = foregroundColor;
        }
        polygonSet.setGlobalLineColor(lineColor);
        // Edge colours list the lines first and then the circles, matching the edge order; nulls
        // fall back to the line colour.
        if (givenFaceforms) {
          final Color colors[] = new Color[lineCount + circleCount];
          for (int m = 0; m < lineCount; m++) {
            colors[m] = (Color)elementColors[8].elementAt(m);
            if (colors[m] == null) {
              colors[m] = lineColor;
            }
          }

          for (int m = 0; m < circleCount; m++) {
            colors[lineCount + m] = (Color)elementColors[10].elementAt(m);
            if (colors[lineCount + m] == null) {
              colors[lineCount + m] = lineColor;
            }
          }

          polygonSet.setEdgeColors(colors);
          polygonSet.setShowEdgeColors(true);
        }
        polygonSet.setEdgeWeight(lineThickness);
        elements[index] = polygonSet;
        elements[index].setName("PgPolygonSet from Mathematica");
        index++;
      }
      // Leaves '-' ordinary for parseStream, undoing the parseNumbers call at the start.
      stk.ordinaryChar(45);
      // A graphics with no primitives adds nothing and returns false. At top level parseStream
      // then aborts; inside a wrapper the graphics is skipped.
      if (total > 0) {
        elementSetsList.addElement(elements);
        return true;
      } else {
        return false;
      }
    } catch (final Exception e) {
      return false;
    }
  }

  /**
   * Reads CMYKColor[c, m, y, k] and converts each channel as 1 - (component + k); for example,
   * (0.2, 0, 0, 0.1) gives (0.7, 0.9, 0.9). Returns red when the four numbers cannot be read. The
   * tokenizer ends on the ']'.
   */
  static public Color parseCMYKColor(final StreamTokenizer streamtokenizer) {
    final DoubleVector components = new DoubleVector();
    if (readPoint(streamtokenizer, components, 4)) {
      return new Color((float)(1.0D - (components.data[0] + components.data[3])), (float)(1.0D - (components.data[1] + components.data[3])), (float)(1.0D - (components.data[2] + components.data[3])));
    } else {
      return Color.red;
    }
  }

  /**
   * Reads Hue[h] or Hue[h, s, b]. Saturation and brightness default to 1, and the result comes
   * from Color.HSBtoRGB, which uses only the fractional part of h. The first read takes '[', and
   * the tokenizer ends on ']'. Returns red on any exception.
   */
  static public Color parseHue(final StreamTokenizer streamtokenizer) {
    try {
      streamtokenizer.nextToken();
      final float hue = (float)readNumber(streamtokenizer);
      float saturation = 1.0F;
      float brightness = 1.0F;
      streamtokenizer.nextToken();
      // After the hue, a comma means saturation and brightness follow; otherwise this read has
      // taken the closing ']'.
      if (streamtokenizer.ttype == 44) {
        saturation = (float)readNumber(streamtokenizer);
        streamtokenizer.nextToken();
        brightness = (float)readNumber(streamtokenizer);
        streamtokenizer.nextToken();
      }
      return new Color(Color.HSBtoRGB(hue, saturation, brightness));
    } catch (final Exception exception) {
      return Color.red;
    }
  }

  /**
   * Parses SurfaceGraphics (3D heights) or DensityGraphics (2D values), chosen by the dimensions
   * field, into a single quad mesh over a regular grid, and appends it to elementSetsList.
   * Colours, mesh style and view options come from the option list. Returns false on EOF, on rows
   * of unequal length, or on an exception.
   */
  private boolean parseSurfaceGraphics(final StreamTokenizer streamtokenizer) {
    try {
      streamtokenizer.parseNumbers();
      // Skips '[' and lands on the outer '{' of the rows.
      streamtokenizer.nextToken();
      streamtokenizer.nextToken();
      final Vector heights = new Vector();
      final Vector colorLists[] = new Vector[4];
      int i = 0;
      do {
        colorLists[i] = new Vector();
      } while (++i <= 3);
      final IntVector frontExponents = new IntVector();
      final IntVector backExponents = new IntVector();
      Color meshColor = null;
      double meshThickness = 1.0D;
      boolean givenFaceforms = false;
      boolean edgeColorGiven = false;
      boolean showMesh = true;
      boolean hiddenSurface = true;
      boolean shadingFlag = true;
      int columns = 0;
      int rows = 0;
      // Row loop as in Raster: each pass opens a row, reads its numbers and ends on the row's '}',
      // then reads ',' or the outer '}'.
      while (streamtokenizer.ttype != 125) {
        streamtokenizer.nextToken();
        rows++;
        final int previousColumns = columns;
        columns = 0;
        while (streamtokenizer.ttype != 125) {
          if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
            return false;
          }
          columns++;
          // In 3D only the height is stored now; x and y are filled in once the grid spacing is
          // known. In 2D each value goes into all four colour lists as a vector whose first entry
          // is read back later as the value.
          if (dimensions == 3) {
            final DoubleVector height = new DoubleVector(3);
            height.data[2] = readNumber(streamtokenizer);
            heights.addElement(height);
          } else
          if (dimensions == 2) {
            final double value = readNumber(streamtokenizer);
            givenFaceforms = true;
            int k = 0;
            do {
              colorLists[k].addElement(new DoubleVector(value));
            } while (++k <= 3);
          }
          streamtokenizer.nextToken();
        }

        // Every row after the first must match the previous row's length.
        if (rows > 1 && previousColumns != columns) {
          return false;
        }
        streamtokenizer.nextToken();
      }
      // Reads the ',' before the options, or the ']' that closes the head.
      streamtokenizer.nextToken();
      int level = 1;
      // The default mesh range puts grid points at 1, 2, ... up to the column and row counts.
      double xMin = 1.0D;
      double yMin = 1.0D;
      double xMax = columns;
      double yMax = rows;
      while (level != 0) {
        // Reset on each pass because MeshRange and several parseOption branches call parseNumbers.
        streamtokenizer.ordinaryChar(45);
        if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
          return false;
        }
        if (streamtokenizer.ttype == 93) {
          level--;
        }
        if (streamtokenizer.ttype == 91) {
          level++;
        }
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
          // Options shared with Graphics are handled by parseOption first; the rest are matched
          // here.
          if (parseOption(streamtokenizer)) {
            streamtokenizer.ordinaryChar(45);
          } else
          if ("Mesh".equals(streamtokenizer.sval)) {
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            if ("True".equals(streamtokenizer.sval)) {
              showMesh = true;
            } else {
              showMesh = false;
            }
          } else
          if ("RGBColor".equals(streamtokenizer.sval) || "Hue".equals(streamtokenizer.sval) || "GrayLevel".equals(streamtokenizer.sval)) {
            givenFaceforms = true;
            final Color color = parseColor(streamtokenizer);
            int k = 0;
            do {
              colorLists[k].addElement(color);
            } while (++k <= 3);
            frontExponents.append(1);
            backExponents.append(1);
          } else
          if ("SurfaceColor".equals(streamtokenizer.sval)) {
            givenFaceforms = true;
            final Color pair[] = new Color[2];
            final int exponent = parseColorPair(streamtokenizer, pair);
            frontExponents.append(exponent);
            backExponents.append(exponent);
            int k = 0;
            do {
              colorLists[k].addElement(pair[0]);
            } while (++k <= 1);
            k = 2;
            do {
              colorLists[k].addElement(pair[1]);
            } while (++k <= 3);
          } else
          if ("FaceForm".equals(streamtokenizer.sval)) {
            // FaceForm[front, back]: a SurfaceColor front puts its pair into lists 0 and 2, while
            // a plain colour puts the same colour into both.
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && !"CMYKColor".equals(streamtokenizer.sval) && !"GrayLevel".equals(streamtokenizer.sval) && !"Hue".equals(streamtokenizer.sval) && !"RGBColor".equals(streamtokenizer.sval) && !"SurfaceColor".equals(streamtokenizer.sval)) {
            }
            givenFaceforms = true;
            if ("SurfaceColor".equals(streamtokenizer.sval)) {
              final Color pair[] = new Color[2];
              frontExponents.append(parseColorPair(streamtokenizer, pair));
              colorLists[0].addElement(pair[0]);
              colorLists[2].addElement(pair[1]);
            } else {
              final Color color = parseColor(streamtokenizer);
              colorLists[0].addElement(color);
              colorLists[2].addElement(color);
              frontExponents.append(1);
            }
            streamtokenizer.nextToken();
            if (streamtokenizer.ttype == 44) {
              streamtokenizer.nextToken();
              "CMYKColor".equals(streamtokenizer.sval);
              "GrayLevel".equals(streamtokenizer.sval);
              "Hue".equals(streamtokenizer.sval);
              "RGBColor".equals(streamtokenizer.sval);
              "SurfaceColor".equals(streamtokenizer.sval);
              if ("SurfaceColor".equals(streamtokenizer.sval)) {
                final Color pair[] = new Color[2];
                backExponents.append(parseColorPair(streamtokenizer, pair));
                colorLists[1].addElement(pair[0]);
                colorLists[3].addElement(pair[1]);
              } else {
                final Color color = parseColor(streamtokenizer);
                colorLists[1].addElement(color);
                colorLists[3].addElement(color);
                backExponents.append(1);
              }
              streamtokenizer.nextToken();
            } else {
              // Without a back part, the back lists copy the front entries just added, which sit
              // at the last index of lists 0 and 2.
              final int last = colorLists[0].size() - 1;
              colorLists[1].addElement(colorLists[0].elementAt(last));
              colorLists[3].addElement(colorLists[2].elementAt(last));
              backExponents.append(frontExponents.data[last]);
            }
          } else
          if ("MeshStyle".equals(streamtokenizer.sval)) {
            // The two reads skip '-' and '>'. The depth loop then accepts either a single
            // directive or a brace list of directives, because depth stays 0 after the first token
            // unless that token is '{'.
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            int depth = -1;
            while (depth != 0) {
              if (depth == -1) {
                depth = 0;
              }
              if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
                return false;
              }
              streamtokenizer.nextToken();
              if (streamtokenizer.ttype == 123) {
                depth++;
              } else
              if (streamtokenizer.ttype == 125) {
                depth--;
              } else
              if ("RGBColor".equals(streamtokenizer.sval) || "CMYKColor".equals(streamtokenizer.sval) || "Hue".equals(streamtokenizer.sval) || "GrayLevel".equals(streamtokenizer.sval)) {
                edgeColorGiven = true;
                meshColor = parseColor(streamtokenizer);
              } else
              if ("Thickness".equals(streamtokenizer.sval)) {
                streamtokenizer.nextToken();
                meshThickness = 200D * readNumber(streamtokenizer);
                streamtokenizer.nextToken();
              } else
              if ("AbsoluteThickness".equals(streamtokenizer.sval)) {
                streamtokenizer.nextToken();
                meshThickness = readNumber(streamtokenizer);
                streamtokenizer.nextToken();
              }
            }

          } else
          if ("EdgeForm".equals(streamtokenizer.sval)) {
            // EdgeForm[] hides the mesh lines; otherwise colour and Thickness directives are
            // picked up until the closing ']'.
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            if (streamtokenizer.ttype == 93) {
              showMesh = false;
            }
            while (streamtokenizer.ttype != 93) {
              if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
                if ("RGBColor".equals(streamtokenizer.sval) || "CMYKColor".equals(streamtokenizer.sval) || "Hue".equals(streamtokenizer.sval) || "GrayLevel".equals(streamtokenizer.sval)) {
                  edgeColorGiven = true;
                  meshColor = parseColor(streamtokenizer);
                }
                if ("Thickness".equals(streamtokenizer.sval)) {
                  streamtokenizer.nextToken();
                  meshThickness = 200D * readNumber(streamtokenizer);
                  streamtokenizer.nextToken();
                }
              } else {
                if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
                  return false;
                }
                streamtokenizer.nextToken();
              }
            }

          } else
          if ("MeshRange".equals(streamtokenizer.sval)) {
            // MeshRange -> {{x1, x2}, {y1, y2}} replaces the default range. parseNumbers is
            // switched on before the numbers are tokenised, so negative bounds read as numbers,
            // and '-' is made ordinary again afterwards.
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            if (streamtokenizer.ttype != StreamTokenizer.TT_WORD || !"Automatic".equals(streamtokenizer.sval)) {
              streamtokenizer.parseNumbers();
              streamtokenizer.nextToken();
              xMin = readNumber(streamtokenizer);
              streamtokenizer.nextToken();
              xMax = readNumber(streamtokenizer);
              streamtokenizer.nextToken();
              streamtokenizer.nextToken();
              streamtokenizer.nextToken();
              yMin = readNumber(streamtokenizer);
              streamtokenizer.nextToken();
              yMax = readNumber(streamtokenizer);
              streamtokenizer.nextToken();
              streamtokenizer.nextToken();
              streamtokenizer.ordinaryChar(45);
            }
          } else
          if ("HiddenSurface".equals(streamtokenizer.sval)) {
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            if ("True".equals(streamtokenizer.sval)) {
              hiddenSurface = true;
            } else {
              hiddenSurface = false;
            }
          } else
          if ("Shading".equals(streamtokenizer.sval)) {
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            if ("True".equals(streamtokenizer.sval)) {
              shadingFlag = true;
            } else {
              shadingFlag = false;
            }
          } else
          if ("Prolog".equals(streamtokenizer.sval) || "Epilog".equals(streamtokenizer.sval)) {
            // Prolog and Epilog are parsed as 2D graphics, with the shared dimensions field forced
            // to 2; the nested call skips the '->' itself.
            final int savedDimensions = dimensions;
            dimensions = 2;
            parseGraphics(streamtokenizer, false);
            dimensions = savedDimensions;
          }
        }
        // Moves on to the next token. When the closing ']' has brought level to 0, this reads the
        // token past it, which is pushed back at the end.
        streamtokenizer.nextToken();
      }
      // DensityGraphics values are cells, so the point grid gets one more row and column than the
      // values, and the points carry only x and y, set below. Example: 3 x 2 values give 4 x 3
      // points and 6 faces, one per value. xMax was set from the value count before the increment,
      // so x runs from 1 to 3 over four points.
      if (dimensions == 2) {
        columns++;
        rows++;
        for (int k = 0; k < columns * rows; k++) {
          heights.addElement(new DoubleVector(2));
        }
      }
      // Spacing between grid points; a single column or row gives 0. Example: 5 columns over the
      // default range 1 to 5 give dx = 1.
      final double dx = columns > 1 ? (xMax - xMin) / (columns - 1) : 0.0D;
      final double dy = rows > 1 ? (yMax - yMin) / (rows - 1) : 0.0D;
      int heightIndex = 0;
      final PolyMesh polymesh = new PolyMesh();
      polymesh.setKind(33);
      polymesh.setDim(dimensions);
      polymesh.setVertexCount(columns * rows);
      final DoubleVector vertices[] = polymesh.getVertices();
      for (int r = 0; r < rows; r++) {
        for (int c = 0; c < columns; c++) {
          // Vertex (r, c) sits at index r * columns + c. copyFrom brings in the stored vector, and
          // then x and y are set.
          vertices[r * columns + c].copyFrom((DoubleVector)heights.elementAt(heightIndex));
          vertices[r * columns + c].data[0] = xMin + c * dx;
          vertices[r * columns + c].data[1] = yMin + r * dy;
          heightIndex++;
        }

      }

      // One quad per grid cell, (columns - 1) x (rows - 1) in all, listed row by row.
      polymesh.setFaceVertexCount(4);
      polymesh.setFaceCount((columns - 1) * (rows - 1));
      final IntVector faces[] = polymesh.getFaces();
      final IntVector neighbours[] = polymesh.getFaceAttributes();
      int face = 0;
      for (int r = 0; r < rows - 1; r++) {
        for (int c = 0; c < columns - 1; c++) {
          faces[face].data[0] = r * columns + c;
          faces[face].data[1] = (r + 1) * columns + c;
          faces[face].data[2] = (r + 1) * columns + c + 1;
          faces[face].data[3] = r * columns + c + 1;
          // Neighbour slots hold the face across each side: slot 0 the next row (face + columns -
          // 1), slot 1 the next column, slot 2 the previous row, slot 3 the previous column. Sides
          // on the border are not set here. In a 4 x 3 point grid (3 faces per row), face 0 has
          // neighbours 3 and 1.
          if (r < rows - 2) {
            neighbours[face].data[0] = face + columns - 1;
          }
          if (c < columns - 2) {
            neighbours[face].data[1] = face + 1;
          }
          if (r > 0) {
            neighbours[face].data[2] = face - columns + 1;
          }
          if (c > 0) {
            neighbours[face].data[3] = face - 1;
          }
          face++;
        }

      }

      // Kind defaults are applied first, and the specific settings below override them.
      applyPrimitiveDefaults(polymesh);
      polymesh.setShowEdges(showMesh);
      if (dimensions == 3) {
        polymesh.setHiddenSurface(hiddenSurface);
        polymesh.setShading(shadingFlag);
        polymesh.setSmoothShading(shadingFlag);
        final int faceCount = (columns - 1) * (rows - 1);
        final Color colors[][] = new Color[4][];
        int k = 0;
        do {
          colors[k] = new Color[faceCount];
        } while (++k <= 3);
        // Colours are per face only when each list has exactly one entry per face; otherwise the
        // first entry of each list colours every face. Without any colour directive, faces are
        // white.
        if (givenFaceforms) {
          if (colorLists[0].size() == faceCount) {
            for (int a = 0; a < faceCount; a++) {
              int b = 0;
              do {
                colors[b][a] = (Color)colorLists[b].elementAt(a);
              } while (++b <= 3);
            }

            polymesh.setFaceColors(colors[0]);
            polymesh.setFaceColorsExtra(colors[1]);
          } else {
            int b = 0;
            while (true) {
              final Color color = (Color)colorLists[b].elementAt(0);
              for (int a = 0; a < faceCount; a++) {
                colors[b][a] = color;
              }
              if (++b > 3) {
                polymesh.setFaceColors(colors[0]);
                polymesh.setFaceColorsExtra(colors[1]);
                break;
              }
            }
          }
        } else {
          for (int a = 0; a < faceCount; a++) {
            int b = 0;
            do {
              colors[b][a] = Color.white;
            } while (++b <= 3);
          }

          polymesh.setFaceColors(colors[0]);
          polymesh.setFaceColorsExtra(colors[1]);
        }
        // The edge colour comes from MeshStyle or EdgeForm, or else from the foreground colour.
        if (edgeColorGiven) {
          polymesh.setEdgeColor(meshColor);
        } else
        if (foregroundColor != null) {
          polymesh.setEdgeColor(foregroundColor);
        }
      } else
      if (dimensions == 2) {
        polymesh.setDim(2);
        polymesh.setHiddenSurface(hiddenSurface);
        polymesh.setShading(shadingFlag);
        polymesh.setSmoothShading(shadingFlag);
        final int faceCount = (columns - 1) * (rows - 1);
        final Color colors[] = new Color[faceCount];
        if (givenFaceforms) {
          // Density values are mapped linearly to gray between their minimum and maximum, so 2, 4,
          // 6 give 0, 0.5, 1. If all values are equal, the range is widened by 1, so every face
          // comes out black. When there is not exactly one value per face, faces are gray.
          if (colorLists[0].size() == faceCount) {
            double minValue = ((DoubleVector)colorLists[0].elementAt(0)).data[0];
            double maxValue = ((DoubleVector)colorLists[0].elementAt(0)).data[0];
            for (int a = 0; a < faceCount; a++) {
              final double value = ((DoubleVector)colorLists[0].elementAt(a)).data[0];
              if (value > maxValue) {
                maxValue = value;
              }
              if (value < minValue) {
                minValue = value;
              }
            }
            if (minValue == maxValue) {
              maxValue += 1.0D;
            }
            for (int a = 0; a < faceCount; a++) {
              final double gray = (((DoubleVector)colorLists[0].elementAt(a)).data[0] - minValue) / (maxValue - minValue);
              colors[a] = new Color((float)gray, (float)gray, (float)gray);
            }
            polymesh.setFaceColors(colors);
            polymesh.setFaceColorsExtra(colors);
          } else {
            for (int a = 0; a < faceCount; a++) {
              colors[a] = Color.gray;
            }
            polymesh.setFaceColors(colors);
            polymesh.setFaceColorsExtra(colors);
          }
        } else {
          for (int a = 0; a < faceCount; a++) {
            colors[a] = Color.gray;
          }
          polymesh.setFaceColors(colors);
          polymesh.setFaceColorsExtra(colors);
        }
        if (edgeColorGiven) {
          polymesh.setEdgeColor(meshColor);
        }
      }
      // With the lighting flag off, 3D faces are recoloured by height, replacing any colours set
      // above. The gray level is the mean z of the face corners relative to the whole z range:
      // corners 0, 0, 1, 1 in a range of 0 to 2 give 0.25.
      if (!options.hasFlag(22) && dimensions == 3) {
        final int faceCount = polymesh.getFaceCount();
        final Color frontColors[] = new Color[faceCount];
        final Color backColors[] = new Color[faceCount];
        double zMin = vertices[0].data[2];
        double zMax = vertices[0].data[2];
        for (int a = 0; a < columns * rows; a++) {
          if (vertices[a].data[2] > zMax) {
            zMax = vertices[a].data[2];
          }
          if (vertices[a].data[2] < zMin) {
            zMin = vertices[a].data[2];
          }
        }
        final double zRange = zMax - zMin;
        final IntVector meshFaces[] = polymesh.getFaces();
        final DoubleVector meshVertices[] = polymesh.getVertices();
        for (int a = 0; a < faceCount; a++) {
          final IntVector faceIndices = meshFaces[a];
          final int size = faceIndices.size();
          double sum = 0.0D;
          for (int b = 0; b < size; b++) {
            sum += meshVertices[faceIndices.data[b]].data[2];
          }

          final double gray = (sum / size - zMin) / zRange;
          frontColors[a] = new Color((float)gray, (float)gray, (float)gray);
          backColors[a] = frontColors[a];
        }
        polymesh.setFaceColors(frontColors);
        polymesh.setFaceColorsExtra(backColors);
      }
      polymesh.setEdgeWidth(meshThickness);
      // The surface forms a one-mesh array of its own.
      elements = new PolyMesh[1];
      elements[0] = polymesh;
      elementSetsList.addElement(elements);
      streamtokenizer.ordinaryChar(45);
      // Hands the token read past the closing ']' back to parseStream, as parseGraphics does.
      streamtokenizer.pushBack();
      return true;
    } catch (final Exception exception) {
      return false;
    }
  }

  public boolean getAnimation() {
    return animation;
  }

  /**
   * Stores the state of the graphics just parsed and prepares a fresh one. braceDepth is
   * parseStream's brace count when the head was met: 0 for a lone graphics, 1 for a member of a
   * flat wrapper list, 2 or more for a member of a nested list. It must follow each successful
   * parse, because it pairs the settings with the array at index graphicsCount.
   */
  private void addGraphicsState(final int braceDepth) {
    options.setRulerCount(dimensions);
    // Box colour: BoxStyle's colour, else the foreground, else the contrast colour derived from
    // the background (255 in each channel where the background is below 127), else black.
    if (boxColor != null) {
      options.setBoundingBoxColor(boxColor);
    } else if (foregroundColor != null) {
      options.setBoundingBoxColor(foregroundColor);
    } else {
      final Color background = options.getBackgroundColor();
      if (background != null) {
        int green = 0;
        int blue = 0;
        int red = 0;
        if (background.getRed() < 127) {
          red = 255;
        }
        if (background.getBlue() < 127) {
          blue = 255;
        }
        if (background.getGreen() < 127) {
          green = 255;
        }
        options.setBoundingBoxColor(new Color(red, green, blue));
      } else {
        options.setBoundingBoxColor(Color.black);
      }
    }
    // Rulers without a colour from AxesStyle get the foreground, or the same contrast colour.
    for (int axis = 0; axis < dimensions; axis++) {
      if (options.getRulerColor(axis) == null) {
        Color penColor;
        if (foregroundColor != null) {
          penColor = foregroundColor;
        } else {
          final Color background = options.getBackgroundColor();
          if (background != null) {
            int blue = 0;
            int green = 0;
            int red = 0;
            if (background.getRed() < 127) {
              red = 255;
            }
            if (background.getBlue() < 127) {
              blue = 255;
            }
            if (background.getGreen() < 127) {
              green = 255;
            }
            penColor = new Color(red, green, blue);
          } else {
            penColor = Color.black;
          }
        }
        options.setRulerColor(axis, penColor);
      }
    }

    optionsList.addElement(options);
    // Grid position from the brace depth. Example GraphicsArray[{{a, b}, {c}}]: a and b are at
    // depth 2 and get [0, 0] and [0, 1]; the '}' back to depth 1 moves on to frame 1, so c gets
    // [1, 0]. A flat list gives [0], [1], ..., and depth 0 gives an empty vector.
    final IntVector position = new IntVector(braceDepth);
    if (braceDepth == 1) {
      position.data[0] = frameIndex;
      frameIndex++;
    } else
    if (braceDepth > 1) {
      position.setSize(2);
      position.data[0] = frameIndex;
      position.data[1] = subIndex;
      subIndex++;
    }
    frameIndices.addElement(position);
    // Copies of the view vertical and the box ratios are stored; when no box ratios were given,
    // null is stored.
    viewVerticals.addElement(DoubleVector.copy(viewVertical));
    foregroundColors.addElement(foregroundColor);
    boxColors.addElement(boxColor);
    if (boxRatios != null) {
      boxRatiosList.addElement(DoubleVector.copy(boxRatios));
    } else {
      boxRatiosList.addElement(null);
    }
    grayOutputs.addElement(new Boolean(grayOutput));
    roundedOutputs.addElement(new Boolean(roundedOutput));
    while (elementSetsList.size() > graphicsCount + 1) { // Prolog and Epilog groups join the graphics they belong to
      final PolyMesh[] first = (PolyMesh[])elementSetsList.elementAt(graphicsCount);
      final PolyMesh[] next = (PolyMesh[])elementSetsList.elementAt(graphicsCount + 1);
      // Example: a Prolog array of 2 meshes at index graphicsCount and the graphics' own array of
      // 3 meshes become one array of 5, with the Prolog meshes first, because the nested parse
      // appended its array before the main one.
      final PolyMesh[] joined = new PolyMesh[first.length + next.length];
      System.arraycopy(first, 0, joined, 0, first.length);
      System.arraycopy(next, 0, joined, first.length, next.length);
      elementSetsList.setElementAt(joined, graphicsCount);
      elementSetsList.removeElementAt(graphicsCount + 1);
    }
    // A new settings object with reset defaults is created for the next graphics; the stored one
    // stays in optionsList.
    options = new SceneSettings();
    resetState();
    graphicsCount++;
  }

  public PolyMesh[] getElements() {
    return elements;
  }

  public boolean getKeyAnimation() {
    return keyAnimation;
  }

  /**
   * Bakes directional lighting into the face colours of a 3D face mesh when the lighting flag is
   * on. For each face it starts from the ambient (primary) colour and adds each directional
   * light's colour weighted by the cosine between the face normal and the light direction, to the
   * front when positive and to the back when negative. Each channel is then capped at the face's
   * own colour. It uses the light positions as applyViewTransform left them, so finalizeGraphics
   * calls it after that method.
   */
  private void applyLighting(final PolyMesh polymesh) {
    if (!options.hasFlag(22)) {
      return;
    }
    if (polymesh.getDim() < 3) {
      return;
    }
    polymesh.computeFaceNormals();
    final int faceCount = polymesh.getFaceCount();
    final Color frontColors[] = new Color[faceCount];
    final Color backColors[] = new Color[faceCount];
    final int lightCount = options.getLightCount();
    int directionalCount = 0;
    // Only lights of type 1 take part; they are counted first to size the arrays.
    for (int l = 0; l < lightCount; l++) {
      if (options.getLightType(l) == 1) {
        directionalCount++;
      }
    }

    final Color lightColors[] = new Color[directionalCount];
    final DoubleVector lightDirections[] = new DoubleVector[directionalCount];
    final Color ambient = options.getPrimaryColor();
    int index = 0;
    for (int l = 0; l < lightCount; l++) {
      if (options.getLightType(l) == 1) {
        lightColors[index] = options.getLightColor(l);
        lightDirections[index] = options.getLightPosition(l);
        index++;
      }
    }

    final DoubleVector normals[] = polymesh.getFaceNormals();
    final Color faceColors[] = polymesh.getFaceColors();
    final Color backFaceColors[] = polymesh.getFaceColorsExtra();
    for (int f = 0; f < faceCount; f++) {
      double frontRed = ambient.getRed();
      double frontGreen = ambient.getGreen();
      double frontBlue = ambient.getBlue();
      double backRed = ambient.getRed();
      double backGreen = ambient.getGreen();
      double backBlue = ambient.getBlue();
      final DoubleVector normal = DoubleVector.copy(normals[f]);
      normal.normalize();
      for (int l = 0; l < directionalCount; l++) {
        // intensity = n . L / |L|, with n of unit length. A light at (0, 0, 2) gives 1 for normal
        // (0, 0, 1); normal (0, 0, -1) gives -1, which adds the full light to the back side.
        final double intensity = DoubleVector.dot(normal, lightDirections[l]) / lightDirections[l].norm();
        if (intensity > 0.0D) {
          frontRed += intensity * lightColors[l].getRed();
          frontGreen += intensity * lightColors[l].getGreen();
          frontBlue += intensity * lightColors[l].getBlue();
        } else {
          backRed -= intensity * lightColors[l].getRed();
          backGreen -= intensity * lightColors[l].getGreen();
          backBlue -= intensity * lightColors[l].getBlue();
        }
      }

      final Color faceColor = faceColors[f];
      double red;
      double green;
      double blue;
      // Each lit channel is capped by the face colour, so a face is never brighter than its own
      // colour. Example: black ambient and a red light (255, 0, 0) shining straight onto a face of
      // (200, 200, 200) give red 200, green 0 and blue 0, i.e. (0.784, 0, 0).
      if (frontRed > faceColor.getRed()) {
        red = faceColor.getRed() / 255D;
      } else {
        red = frontRed / 255D;
      }
      if (frontGreen > faceColor.getGreen()) {
        green = faceColor.getGreen() / 255D;
      } else {
        green = frontGreen / 255D;
      }
      if (frontBlue > faceColor.getBlue()) {
        blue = faceColor.getBlue() / 255D;
      } else {
        blue = frontBlue / 255D;
      }
      final Color backFaceColor = backFaceColors[f];
      double backR;
      double backG;
      double backB;
      if (backRed > backFaceColor.getRed()) {
        backR = backFaceColor.getRed() / 255D;
      } else {
        backR = backRed / 255D;
      }
      if (backGreen > backFaceColor.getGreen()) {
        backG = backFaceColor.getGreen() / 255D;
      } else {
        backG = backGreen / 255D;
      }
      if (backBlue > backFaceColor.getBlue()) {
        backB = backFaceColor.getBlue() / 255D;
      } else {
        backB = backBlue / 255D;
      }
      // Gray output averages the three channels. Rounded output turns that average into black or
      // white, with exactly 0.5 going to black on the front and to white on the back.
      if (grayOutput) {
        double gray = (red + green + blue) / 3D;
        if (roundedOutput) {
          if (gray > 0.5D) {
            gray = 1.0D;
          } else {
            gray = 0.0D;
          }
        }
        frontColors[f] = new Color((float)gray, (float)gray, (float)gray);
        double backGray = (backR + backG + backB) / 3D;
        if (roundedOutput) {
          if (backGray >= 0.5D) {
            backGray = 1.0D;
          } else {
            backGray = 0.0D;
          }
        }
        backColors[f] = new Color((float)backGray, (float)backGray, (float)backGray);
      } else {
        frontColors[f] = new Color((float)red, (float)green, (float)blue);
        backColors[f] = new Color((float)backR, (float)backG, (float)backB);
      }
    }

    polymesh.setFaceColors(frontColors);
    polymesh.setFaceColorsExtra(backColors);
    polymesh.setUseFaceShading(true); // the colours are lit already: flag 102 keeps the renderer from lighting them again
  }

  /**
   * Reads the body of a string literal, from just after the opening '"' to the closing one, by
   * joining tokens back into text. Spaces and backslashes are made ordinary so they come through
   * as tokens. Numbers are reread with readNumber and written with Double.toString, so the literal
   * "a 2" gives "a 2.0". Returns null at end of input and "" on an exception.
   */
  static public String readQuotedString(final StreamTokenizer streamtokenizer) {
    try {
      streamtokenizer.ordinaryChar(92);
      streamtokenizer.ordinaryChar(32);
      streamtokenizer.nextToken();
      String s = new String("");
      while (streamtokenizer.ttype != 34) {
        if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
          return null;
        }
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
          s += streamtokenizer.sval;
        } else
        if (streamtokenizer.ttype == StreamTokenizer.TT_NUMBER) {
          streamtokenizer.pushBack();
          s += Double.toString(readNumber(streamtokenizer));
        } else
        if (streamtokenizer.ttype == 32) {
          s += " ";
        } else
        if (streamtokenizer.ttype == 91) {
          s += "[";
        } else
        if (streamtokenizer.ttype == 93) {
          s += "]";
        } else
        if (streamtokenizer.ttype == 44) {
          s += ",";
        } else
        if (streamtokenizer.ttype == 42) {
          s += "*";
        } else
        if (streamtokenizer.ttype == 94) {
          s += "^";
        } else
        if (streamtokenizer.ttype == 123) {
          s += "{";
        } else
        if (streamtokenizer.ttype == 125) {
          s += "}";
        } else
        if (streamtokenizer.ttype == 40) {
          s += "(";
        } else
        if (streamtokenizer.ttype == 41) {
          s += ")";
        } else
        if (streamtokenizer.ttype == 45) {
          s += "-";
        } else
        if (streamtokenizer.ttype == 62) {
          s += ">";
        } else
        if (streamtokenizer.ttype == 47) {
          s += "/";
        } else
        if (streamtokenizer.ttype == 92) {
          s += "\\";
        }
        streamtokenizer.nextToken();
      }
      // Space and backslash become whitespace again, as parseStream sets them; the closing quote
      // was the last token read.
      streamtokenizer.whitespaceChars(32, 32);
      streamtokenizer.whitespaceChars(92, 92);
      return s;
    } catch (final Exception exception) {
      return "";
    }
  }

  /**
   * Reads AxesLabel -> value into count axis names. None clears all names and turns flag 9 off. A
   * brace list gives one name per axis, and a single label names only the last axis; both turn
   * flag 9 on. Empty names end up as null.
   */
  private void parseAxesLabel(final StreamTokenizer streamtokenizer, final int count) {
    try {
      // Three reads skip '-' and '>' and reach the value.
      streamtokenizer.nextToken();
      streamtokenizer.nextToken();
      streamtokenizer.nextToken();
      final String labels[] = new String[count];
      if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
        if ("None".equals(streamtokenizer.sval)) {
          for (int a = 0; a < count; a++) {
            labels[a] = "";
          }

          options.setAxisNames(labels);
          options.applyFlag(9, false);
          return;
        }
        // A word other than None is pushed back. ttype is still a word, so the single-label branch
        // below rereads it with readText.
        streamtokenizer.pushBack();
      }
      if (streamtokenizer.ttype == 123) {
        options.applyFlag(9, true);
        // For each axis, readText takes the first token of the label, and the loop appends the
        // remaining tokens up to a comma at the top level or a closing bracket. For example, x^2
        // becomes "x^2.0", because numbers are rewritten by Double.toString.
        for (int a = 0; a < count; a++) {
          streamtokenizer.nextToken();
          if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && "None".equals(streamtokenizer.sval)) {
            labels[a] = "";
          } else {
            streamtokenizer.pushBack();
            labels[a] = readText(streamtokenizer);
          }
          // Backslash is ordinary only while a label is being assembled, so it is kept as a
          // character; afterwards it is whitespace again.
          streamtokenizer.ordinaryChar(92);
          int level = 1;
          while (level != 0) {
            streamtokenizer.nextToken();
            if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
              return;
            }
            // A comma ends the label only at the top level, while any closing bracket ends a
            // level. The loop stops without appending the token that brought level to 0.
            if ((streamtokenizer.ttype == 44 && level == 1) || streamtokenizer.ttype == 125 || streamtokenizer.ttype == 93) {
              level--;
            } else
            if (streamtokenizer.ttype == 123 || streamtokenizer.ttype == 91) {
              level++;
            }
            if (level <= 0 || streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
              continue;
            }
            if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
              labels[a] = labels[a] + streamtokenizer.sval;
            } else
            if (streamtokenizer.ttype == StreamTokenizer.TT_NUMBER) {
              streamtokenizer.pushBack();
              labels[a] = labels[a] + Double.toString(readNumber(streamtokenizer));
            } else
            if (streamtokenizer.ttype == 91) {
              labels[a] = labels[a] + "[";
            } else
            if (streamtokenizer.ttype == 93) {
              labels[a] = labels[a] + "]";
            } else
            if (streamtokenizer.ttype == 44) {
              labels[a] = labels[a] + ",";
            } else
            if (streamtokenizer.ttype == 42) {
              labels[a] = labels[a] + "*";
            } else
            if (streamtokenizer.ttype == 94) {
              labels[a] = labels[a] + "^";
            } else
            if (streamtokenizer.ttype == 123) {
              labels[a] = labels[a] + "{";
            } else
            if (streamtokenizer.ttype == 125) {
              labels[a] = labels[a] + "}";
            } else
            if (streamtokenizer.ttype == 40) {
              labels[a] = labels[a] + "(";
            } else
            if (streamtokenizer.ttype == 41) {
              labels[a] = labels[a] + ")";
            } else
            if (streamtokenizer.ttype == 45) {
              labels[a] = labels[a] + "-";
            } else
            if (streamtokenizer.ttype == 62) {
              labels[a] = labels[a] + ">";
            } else
            if (streamtokenizer.ttype == 47) {
              labels[a] = labels[a] + "/";
            } else
            if (streamtokenizer.ttype == 92) {
              labels[a] = labels[a] + "\\";
            }
          }
          streamtokenizer.whitespaceChars(92, 92);
        }

      } else {
        options.applyFlag(9, true);
        for (int a = 0; a < count - 1; a++) {
          labels[a] = "";
        }

        // A single label, e.g. AxesLabel -> z, names only the last axis; the other names stay
        // empty.
        labels[count - 1] = readText(streamtokenizer);
      }
      // Empty names become null; in finalizeGraphics' single-view branch, a null name hides that
      // ruler's label.
      for (int a = 0; a < count; a++) {
        if (labels[a] != null && "".equals(labels[a])) {
          labels[a] = null;
        }
      }

      options.setAxisNames(labels);
      return;
    } catch (final Exception exception) {
      return;
    }
  }

  /**
   * Reads GrayLevel[g] into a colour with three equal channels; the tokenizer ends on the ']'.
   * Returns Color.gray on any exception.
   */
  static public Color parseGrayLevel(final StreamTokenizer streamtokenizer) {
    try {
      streamtokenizer.nextToken();
      final double gray = readNumber(streamtokenizer);
      streamtokenizer.nextToken();
      return new Color((float)gray, (float)gray, (float)gray);
    } catch (final Exception exception) {
      return Color.gray;
    }
  }

  /**
   * Prepares the parsed graphics for display. Without an array or animation, all groups share one
   * view: the first graphics' saved state is restored, dimensions becomes the largest mesh
   * dimension, and the bounds of every mesh are combined. Otherwise each graphics g gets its own
   * pass, with its own saved state and bounds. In both cases the camera, the rulers and the
   * lighting of 3D face meshes are set from those bounds.
   */
  private void finalizeGraphics() {
    if (!graphicsArray && !animation && !keyAnimation) {
      options = (SceneSettings)optionsList.elementAt(0);
      viewVertical = (DoubleVector)viewVerticals.elementAt(0);
      foregroundColor = (Color)foregroundColors.elementAt(0);
      boxColor = (Color)boxColors.elementAt(0);
      boxRatios = (DoubleVector)boxRatiosList.elementAt(0);
      grayOutput = ((Boolean)grayOutputs.elementAt(0)).booleanValue();
      roundedOutput = ((Boolean)roundedOutputs.elementAt(0)).booleanValue();
      dimensions = 0;
      int total = 0;
      elementGroups = new PolyMesh[graphicsCount][];
      for (int g = 0; g < graphicsCount; g++) {
        elementGroups[g] = (PolyMesh[])elementSetsList.elementAt(g);
        final int length = elementGroups[g].length;
        total += length;
        for (int e = 0; e < length; e++) {
          final int dim = elementGroups[g][e].getDim();
          if (dim > dimensions) {
            dimensions = dim;
          }
        }

      }

      minCorner = new DoubleVector(3);
      maxCorner = new DoubleVector(3);
      // Sized for every mesh, but getBounds may return null, so only the first boundsCount entries
      // are filled and used.
      final DoubleVector lower[] = new DoubleVector[total];
      final DoubleVector upper[] = new DoubleVector[total];
      int boundsCount = 0;
      for (int g = 0; g < graphicsCount; g++) {
        final int length = elementGroups[g].length;
        for (int e = 0; e < length; e++) {
          final DoubleVector bounds[] = getBounds(elementGroups[g][e]);
          if (bounds != null) {
            lower[boundsCount] = bounds[0];
            upper[boundsCount] = bounds[1];
            boundsCount++;
          }
        }

      }

      if (boundsCount != 0) {
        DoubleVector.minimumInto(minCorner, lower, boundsCount);
        DoubleVector.maximumInto(maxCorner, upper, boundsCount);
      } else {
        // With no bounds at all, the view frames the cube from -10 to 10.
        minCorner.fill(-10D);
        maxCorner.fill(10D);
      }
      if (dimensions == 3) {
        applyViewTransform();
        options.setAxisIndex(2);
      } else {
        // 2D view: camera mode 1 with no perspective and no roll, looking down from above the
        // centre of the bounds at a height equal to their diagonal. Example: bounds (0, 0) to (4,
        // 3) give interest (2, 1.5, 0) and eye (2, 1.5, 5).
        options.setCameraViewMode(0, 1);
        final DoubleVector center = new DoubleVector(
          (minCorner.data[0] + maxCorner.data[0]) / 2D, (minCorner.data[1] + maxCorner.data[1]) / 2D, 0.0D
        );
        options.setInterest(0, center);
        final double d = DoubleVector.difference(maxCorner, minCorner).norm(); // eye distance = span in view, the diagonal as in 3D
        final DoubleVector eye = new DoubleVector(
          (maxCorner.data[0] + minCorner.data[0]) / 2D, (maxCorner.data[1] + minCorner.data[1]) / 2D, d
        );
        options.setEyePosition(0, eye);
        options.setRoll(0, 0.0D);
        options.setSelectedViewMode(1);
        options.setPerspective(0, 0.0D);
        options.applyFlag(12, false);
        options.setAxisIndex(3);
      }
      options.applyFlag(3, false);
      options.applyFlag(2, false);
      // Rulers take their names from AxesLabel when present, and a ruler whose name stays null
      // shows no label. Every ruler shows numbers and major and minor ticks.
      if (options.getAxisIndex() != -1) {
        options.setRulerCount(dimensions);
        final String[] names = options.getAxisNames();
        for (int axis = 0; axis < dimensions; axis++) {
          if (names != null && names.length > axis) {
            options.setRulerName(axis, names[axis]);
          }
          options.setRulerMode(axis, 0);
          options.setRulerVisible(axis, true);
          if (options.getRulerName(axis) == null) {
            options.setRulerLabelVisible(axis, false);
          }
          options.setRulerNumbersVisible(axis, true);
          options.setRulerNormalHashes(axis, false);
          options.setRulerUpHashes(axis, false);
          options.setRulerMajorTicks(axis, true);
          options.setRulerMinorTicks(axis, true);
        }

      }
      // Lighting is baked in after the view transform, which has turned the light positions into
      // view-relative directions. In this branch the first graphics' settings and gray flags apply
      // to every group.
      for (int g = 0; g < graphicsCount; g++) {
        final int length = elementGroups[g].length;
        for (int e = 0; e < length; e++) {
          final PolyMesh polymesh = elementGroups[g][e];
          if (polymesh.getKind() == 33 && polymesh.getDim() == 3) {
            applyLighting(polymesh);
          }
        }

      }

      return;
    }
    int total = 0;
    elementGroups = new PolyMesh[graphicsCount][];
    for (int g = 0; g < graphicsCount; g++) {
      // Restores graphics g's saved state into the shared fields before computing its bounds and
      // view, because applyViewTransform and applyLighting read those fields.
      options = (SceneSettings)optionsList.elementAt(g);
      viewVertical = (DoubleVector)viewVerticals.elementAt(g);
      foregroundColor = (Color)foregroundColors.elementAt(g);
      boxColor = (Color)boxColors.elementAt(g);
      boxRatios = (DoubleVector)boxRatiosList.elementAt(g);
      grayOutput = ((Boolean)grayOutputs.elementAt(g)).booleanValue();
      roundedOutput = ((Boolean)roundedOutputs.elementAt(g)).booleanValue();
      elementGroups[g] = (PolyMesh[])elementSetsList.elementAt(g);
      final int length = elementGroups[g].length;
      total += length;
      dimensions = 0;
      for (int e = 0; e < length; e++) {
        final int dim = elementGroups[g][e].getDim();
        if (dim > dimensions) {
          dimensions = dim;
        }
      }

      minCorner = new DoubleVector(3);
      maxCorner = new DoubleVector(3);
      final DoubleVector lower[] = new DoubleVector[length];
      final DoubleVector upper[] = new DoubleVector[length];
      int boundsCount = 0;
      for (int e = 0; e < length; e++) {
        final DoubleVector bounds[] = getBounds(elementGroups[g][e]);
        if (bounds != null) {
          lower[boundsCount] = bounds[0];
          upper[boundsCount] = bounds[1];
          boundsCount++;
        }
      }

      if (boundsCount != 0) {
        DoubleVector.minimumInto(minCorner, lower, boundsCount);
        DoubleVector.maximumInto(maxCorner, upper, boundsCount);
      } else {
        minCorner.fill(-10D);
        maxCorner.fill(10D);
      }
      if (dimensions == 3) {
        viewVertical = (DoubleVector)viewVerticals.elementAt(g);
        applyViewTransform();
        options.setAxisIndex(2);
      } else {
        options.setCameraViewMode(0, 1);
        final DoubleVector center = new DoubleVector(
          (minCorner.data[0] + maxCorner.data[0]) / 2D, (minCorner.data[1] + maxCorner.data[1]) / 2D, 0.0D
        );
        options.setInterest(0, center);
        final double d = DoubleVector.difference(maxCorner, minCorner).norm(); // eye distance = span in view, the diagonal as in 3D
        final DoubleVector eye = new DoubleVector(
          (maxCorner.data[0] + minCorner.data[0]) / 2D, (maxCorner.data[1] + minCorner.data[1]) / 2D, d
        );
        options.setEyePosition(0, eye);
        options.setRoll(0, 0.0D);
        options.setSelectedViewMode(1);
        options.setPerspective(0, 0.0D);
        options.applyFlag(12, false);
        options.setAxisIndex(3);
      }
      options.applyFlag(3, false);
      options.applyFlag(2, false);
      if (options.getAxisIndex() != -1) {
        options.setRulerCount(dimensions);
        for (int axis = 0; axis < dimensions; axis++) {
          // In this branch rulers are named only from non-null names, and label visibility is left
          // unchanged.
          if (options.getAxisNames() != null && options.axisNames.length > axis && options.getAxisNames()[axis] != null) {
            options.setRulerName(axis, options.getAxisNames()[axis]);
          }
          options.setRulerMode(axis, 0);
          options.setRulerVisible(axis, true);
          options.setRulerNumbersVisible(axis, true);
          options.setRulerNormalHashes(axis, false);
          options.setRulerUpHashes(axis, false);
          options.setRulerMajorTicks(axis, true);
          options.setRulerMinorTicks(axis, true);
        }
      }
      // Lighting uses this graphics' restored settings and gray flags.
      for (int e = 0; e < length; e++) {
        final PolyMesh polymesh = elementGroups[g][e];
        if (polymesh.getKind() == 33 && polymesh.getDim() == 3) {
          applyLighting(polymesh);
        }
      }

    }

  }

  /**
   * Handles one option at the current word token and consumes its value. Returns true when the
   * name is recognised, and false for an unknown name, for some malformed values, or on an
   * exception. With forAllGraphics, used for options met inside a wrapper, the value is also
   * copied into the saved settings at indices below graphicsCount - 1 in optionsList. Most values
   * are reached by three reads that skip '-' and '>'. Several branches call parseNumbers, so
   * callers make '-' ordinary again.
   */
  private boolean parseOption(final StreamTokenizer streamtokenizer, final boolean forAllGraphics) {
    try {
      if ("Boxed".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // Only True turns the box on; any other value turns it off.
        if ("True".equals(streamtokenizer.sval)) {
          options.applyFlag(12, true);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).applyFlag(12, true);
            }

          }
        } else {
          options.applyFlag(12, false);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).applyFlag(12, false);
            }

          }
        }
        return true;
      }

      if ("AxesLabel".equals(streamtokenizer.sval)) {
        // Reads one name per dimension; the other graphics get the names just stored.
        parseAxesLabel(streamtokenizer, dimensions);
        if (forAllGraphics) {
          for (int f = 0; f < graphicsCount - 1; f++) {
            ((SceneSettings)optionsList.elementAt(f)).setAxisNames(options.getAxisNames());
          }

        }
        return true;
      }
      if ("ColorOutput".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // GrayLevel gives gray output, and None gives gray rounded to black or white. Any other
        // value turns both off and is pushed back.
        if ("GrayLevel".equals(streamtokenizer.sval)) {
          grayOutput = true;
          roundedOutput = false;
        } else if ("None".equals(streamtokenizer.sval)) {
          grayOutput = true;
          roundedOutput = true;
        } else {
          grayOutput = false;
          roundedOutput = false;
          streamtokenizer.pushBack();
        }
        return true;
      }
      // A word value is accepted and ignored. A parenthesised, bracketed or braced value is
      // skipped up to its matching close, counting all three kinds of bracket together.
      if ("ColorFunction".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
          return true;
        }
        if (streamtokenizer.ttype != 40 && streamtokenizer.ttype != 91 && streamtokenizer.ttype != 123) {
          return false;
        }
        for (int level = 1; level != 0;) {
          streamtokenizer.nextToken();
          if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
            return false;
          }
          if (streamtokenizer.ttype == 40 || streamtokenizer.ttype == 91 || streamtokenizer.ttype == 123) {
            level++;
            continue;
          }
          if (streamtokenizer.ttype == 41 || streamtokenizer.ttype == 93 || streamtokenizer.ttype == 125) {
            level--;
          }
        }

        return true;
      }
      // AxesStyle takes a single directive for all axes, a flat list of directives for all axes,
      // or a list holding one directive list per axis. After the value's '{', the next token
      // decides: a word means the flat form.
      if ("AxesStyle".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // Numbers are parsed with '-' numeric while the styles are read.
        streamtokenizer.parseNumbers();
        if (streamtokenizer.ttype != StreamTokenizer.TT_WORD) {
          streamtokenizer.nextToken();
          if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
            int level = 1;
            streamtokenizer.pushBack();
            while (level > 0) {
              streamtokenizer.nextToken();
              if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
                return false;
              }
              if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
                if ("RGBColor".equals(streamtokenizer.sval) || "Hue".equals(streamtokenizer.sval) || "GrayLevel".equals(streamtokenizer.sval) || "CMYKColor".equals(streamtokenizer.sval)) {
                  final Color color = parseColor(streamtokenizer);
                  for (int axis = 0; axis < dimensions; axis++) {
                    options.setRulerColor(axis, color);
                    if (forAllGraphics) {
                      for (int f = 0; f < graphicsCount - 1; f++) {
                        ((SceneSettings)optionsList.elementAt(f)).setRulerColor(axis, color);
                      }

                    }
                  }

                } else if ("Thickness".equals(streamtokenizer.sval)) {
                  streamtokenizer.nextToken();
                  // Relative thickness scaled by 200, as for lines: 0.005 gives 1.
                  final double thickness = 200D * readNumber(streamtokenizer);
                  for (int axis = 0; axis < dimensions; axis++) {
                    options.setRulerThickness(axis, thickness);
                    if (forAllGraphics) {
                      for (int f = 0; f < graphicsCount - 1; f++) {
                        ((SceneSettings)optionsList.elementAt(f)).setRulerThickness(axis, thickness);
                      }

                    }
                  }

                  streamtokenizer.nextToken();
                } else if ("AbsoluteThickness".equals(streamtokenizer.sval)) {
                  streamtokenizer.nextToken();
                  final double thickness = readNumber(streamtokenizer);
                  for (int axis = 0; axis < dimensions; axis++) {
                    options.setRulerThickness(axis, thickness);
                    if (forAllGraphics) {
                      for (int f = 0; f < graphicsCount - 1; f++) {
                        ((SceneSettings)optionsList.elementAt(f)).setRulerThickness(axis, thickness);
                      }

                    }
                  }

                  streamtokenizer.nextToken();
                }
              } else if (streamtokenizer.ttype == 123) {
                level++;
              } else if (streamtokenizer.ttype == 125) {
                level--;
              }
            }

            return true;
          }
          // Per-axis form: for each axis the first read takes its '{', and the loop ends on its
          // '}'; one more read then takes ',' or the outer '}'.
          streamtokenizer.pushBack();
          for (int axis = 0; axis < dimensions; axis++) {
            streamtokenizer.nextToken();
            for (int level = 1; level > 0;) {
              streamtokenizer.nextToken();
              if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
                return false;
              }
              if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
                if ("RGBColor".equals(streamtokenizer.sval) || "Hue".equals(streamtokenizer.sval) || "GrayLevel".equals(streamtokenizer.sval) || "CMYKColor".equals(streamtokenizer.sval)) {
                  final Color color = parseColor(streamtokenizer);
                  options.setRulerColor(axis, color);
                  if (forAllGraphics) {
                    for (int f = 0; f < graphicsCount - 1; f++) {
                      ((SceneSettings)optionsList.elementAt(f)).setRulerColor(axis, color);
                    }

                  }
                } else if ("Thickness".equals(streamtokenizer.sval)) {
                  streamtokenizer.nextToken();
                  final double thickness = 200D * readNumber(streamtokenizer);
                  options.setRulerThickness(axis, thickness);
                  if (forAllGraphics) {
                    for (int f = 0; f < graphicsCount - 1; f++) {
                      ((SceneSettings)optionsList.elementAt(f)).setRulerThickness(axis, thickness);
                    }

                  }
                  streamtokenizer.nextToken();
                } else if ("AbsoluteThickness".equals(streamtokenizer.sval)) {
                  streamtokenizer.nextToken();
                  final double thickness = readNumber(streamtokenizer);
                  options.setRulerThickness(axis, thickness);
                  if (forAllGraphics) {
                    for (int f = 0; f < graphicsCount - 1; f++) {
                      ((SceneSettings)optionsList.elementAt(f)).setRulerThickness(axis, thickness);
                    }

                  }
                  streamtokenizer.nextToken();
                }
              } else if (streamtokenizer.ttype == 123) {
                level++;
              } else if (streamtokenizer.ttype == 125) {
                level--;
              }
            }

            streamtokenizer.nextToken();
          }
          return true;
        }
        if ("RGBColor".equals(streamtokenizer.sval) || "Hue".equals(streamtokenizer.sval) || "GrayLevel".equals(streamtokenizer.sval) || "CMYKColor".equals(streamtokenizer.sval)) {
          final Color color = parseColor(streamtokenizer);
          for (int axis = 0; axis < dimensions; axis++) {
            options.setRulerColor(axis, color);
            if (forAllGraphics) {
              for (int f = 0; f < graphicsCount - 1; f++) {
                ((SceneSettings)optionsList.elementAt(f)).setRulerColor(axis, color);
              }

            }
          }

          return true;
        }
        if ("Thickness".equals(streamtokenizer.sval)) {
          streamtokenizer.nextToken();
          final double thickness = 200D * readNumber(streamtokenizer);
          for (int axis = 0; axis < dimensions; axis++) {
            options.setRulerThickness(axis, thickness);
            if (forAllGraphics) {
              for (int f = 0; f < graphicsCount - 1; f++) {
                ((SceneSettings)optionsList.elementAt(f)).setRulerThickness(axis, thickness);
              }

            }
          }

          streamtokenizer.nextToken();
          return true;
        }
        if ("AbsoluteThickness".equals(streamtokenizer.sval)) {
          streamtokenizer.nextToken();
          final double thickness = readNumber(streamtokenizer);
          for (int axis = 0; axis < dimensions; axis++) {
            options.setRulerThickness(axis, thickness);
            if (forAllGraphics) {
              for (int f = 0; f < graphicsCount - 1; f++) {
                ((SceneSettings)optionsList.elementAt(f)).setRulerThickness(axis, thickness);
              }

            }
          }

          streamtokenizer.nextToken();
          return true;
        }
        // Any other single value, such as Automatic, is accepted without change.
        return true;
      }
      if ("PlotLabel".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // None leaves the label unset. Otherwise the value is pushed back so that readText can
        // read it from its first token, and flag 33 is turned on.
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && "None".equals(streamtokenizer.sval)) {
          return true;
        }
        streamtokenizer.pushBack();
        options.applyFlag(33, true);
        final String s = readText(streamtokenizer);
        options.setLabel(s);
        if (forAllGraphics) {
          for (int f = 0; f < graphicsCount - 1; f++) {
            ((SceneSettings)optionsList.elementAt(f)).applyFlag(33, true);
            ((SceneSettings)optionsList.elementAt(f)).setLabel(s);
          }

        }
        return true;
      }
      if ("PlotRange".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.parseNumbers();
        streamtokenizer.nextToken();
        // Each axis starts unbounded below and at Double.MAX_VALUE above. PlotRange -> All or
        // Automatic keeps these defaults. {a, b} bounds only the last axis (y in 2D, z in 3D).
        // {{x1, x2}, {y1, y2}, ...} bounds each axis, and any entry may be All or Automatic. A
        // pair with a > b is ignored.
        final double ranges[][] = new double[dimensions][];
        for (int axis = 0; axis < dimensions; axis++) {
          ranges[axis] = (new double[] {Double.NEGATIVE_INFINITY, Double.MAX_VALUE});
        }

        if (streamtokenizer.ttype != StreamTokenizer.TT_WORD || (!"All".equals(streamtokenizer.sval) && !"Automatic".equals(streamtokenizer.sval))) {
          // The token after the outer '{' tells the two list forms apart: a number means the
          // single {a, b} form.
          streamtokenizer.nextToken();
          if (streamtokenizer.ttype != StreamTokenizer.TT_NUMBER) {
            // Pushing back the inner '{' lets the per-axis loop read it as its first token. Each
            // pair ends on its '}', and the read after it takes ',' or the outer '}'.
            streamtokenizer.pushBack();
            for (int axis = 0; axis < dimensions; axis++) {
              streamtokenizer.nextToken();
              if (streamtokenizer.ttype != StreamTokenizer.TT_WORD || (!"All".equals(streamtokenizer.sval) && !"Automatic".equals(streamtokenizer.sval))) {
                final double range[] = new double[2];
                range[0] = readNumber(streamtokenizer);
                streamtokenizer.nextToken();
                range[1] = readNumber(streamtokenizer);
                streamtokenizer.nextToken();
                if (range[0] <= range[1]) {
                  ranges[axis] = range;
                }
              }
              streamtokenizer.nextToken();
            }

          } else {
            streamtokenizer.pushBack();
            final double range[] = new double[2];
            range[0] = readNumber(streamtokenizer);
            streamtokenizer.nextToken();
            range[1] = readNumber(streamtokenizer);
            streamtokenizer.nextToken();
            if (range[0] <= range[1]) {
              ranges[dimensions - 1] = range;
            }
          }
        }
        // Clip ranges are set and flag 36 is turned on even for All or Automatic, in which case
        // the open defaults are used.
        for (int axis = 0; axis < dimensions; axis++) {
          options.setClipRange(axis, ranges[axis]);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).setClipRange(axis, ranges[axis].clone());
            }

          }
        }

        options.applyFlag(36, true);
        if (forAllGraphics) {
          for (int f = 0; f < graphicsCount - 1; f++) {
            ((SceneSettings)optionsList.elementAt(f)).applyFlag(36, true);
          }

        }
        return true;
      }
      if ("BoxStyle".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // BoxStyle accepts one directive or a brace list. Its colour goes into boxColor for
        // addGraphicsState and reaches only the current graphics, while a thickness is set on the
        // settings directly.
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
          if ("RGBColor".equals(streamtokenizer.sval) || "Hue".equals(streamtokenizer.sval) || "GrayLevel".equals(streamtokenizer.sval) || "CMYKColor".equals(streamtokenizer.sval)) {
            boxColor = parseColor(streamtokenizer);
          } else if ("Thickness".equals(streamtokenizer.sval)) {
            streamtokenizer.nextToken();
            final double thickness = 200D * readNumber(streamtokenizer);
            options.setBoundingBoxThickness(thickness);
            if (forAllGraphics) {
              for (int f = 0; f < graphicsCount - 1; f++) {
                ((SceneSettings)optionsList.elementAt(f)).setBoundingBoxThickness(thickness);
              }

            }
            streamtokenizer.nextToken();
          } else if ("AbsoluteThickness".equals(streamtokenizer.sval)) {
            streamtokenizer.nextToken();
            final double thickness = readNumber(streamtokenizer);
            options.setBoundingBoxThickness(thickness);
            if (forAllGraphics) {
              for (int f = 0; f < graphicsCount - 1; f++) {
                ((SceneSettings)optionsList.elementAt(f)).setBoundingBoxThickness(thickness);
              }

            }
            streamtokenizer.nextToken();
          }
        } else if (streamtokenizer.ttype == 123) {
          for (int level = 1; level > 0;) {
            streamtokenizer.nextToken();
            if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
              return false;
            }
            if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
              if ("RGBColor".equals(streamtokenizer.sval) || "Hue".equals(streamtokenizer.sval) || "GrayLevel".equals(streamtokenizer.sval) || "CMYKColor".equals(streamtokenizer.sval)) {
                boxColor = parseColor(streamtokenizer);
              } else if ("Thickness".equals(streamtokenizer.sval)) {
                streamtokenizer.nextToken();
                final double thickness = 200D * readNumber(streamtokenizer);
                options.setBoundingBoxThickness(thickness);
                if (forAllGraphics) {
                  for (int f = 0; f < graphicsCount - 1; f++) {
                    ((SceneSettings)optionsList.elementAt(f)).setBoundingBoxThickness(thickness);
                  }

                }
                streamtokenizer.nextToken();
              } else if ("AbsoluteThickness".equals(streamtokenizer.sval)) {
                streamtokenizer.nextToken();
                final double thickness = readNumber(streamtokenizer);
                options.setBoundingBoxThickness(thickness);
                if (forAllGraphics) {
                  for (int f = 0; f < graphicsCount - 1; f++) {
                    ((SceneSettings)optionsList.elementAt(f)).setBoundingBoxThickness(thickness);
                  }

                }
                streamtokenizer.nextToken();
              }
            } else if (streamtokenizer.ttype == 123) {
              level++;
            } else if (streamtokenizer.ttype == 125) {
              level--;
            }
          }

          return true;
        }
        return true;
      }
      if ("DefaultColor".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // Automatic derives the foreground from the current background, as in parseGraphics; any
        // other value is read as a colour directive.
        if ("Automatic".equals(streamtokenizer.sval)) {
          final Color background = options.getBackgroundColor();
          if (background != null) {
            int blue = 0;
            int green = 0;
            int red = 0;
            if (background.getRed() < 127) {
              red = 255;
            }
            if (background.getBlue() < 127) {
              blue = 255;
            }
            if (background.getGreen() < 127) {
              green = 255;
            }
            foregroundColor = new Color(red, green, blue);
          }
        } else {
          foregroundColor = parseColor(streamtokenizer);
        }
        return true;
      }
      if ("ImageSize".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // ImageSize -> {w, h}: the reads take '{', w, ',', h and '}', and both numbers are
        // truncated to int.
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && "Automatic".equals(streamtokenizer.sval)) {
          return true;
        }
        streamtokenizer.nextToken();
        final int width = (int)streamtokenizer.nval;
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        final int height = (int)streamtokenizer.nval;
        streamtokenizer.nextToken();
        options.setSize(width, height);
        if (forAllGraphics) {
          for (int f = 0; f < graphicsCount - 1; f++) {
            ((SceneSettings)optionsList.elementAt(f)).setSize(width, height);
          }

        }
        return true;
      }
      if ("Axes".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // True or Automatic shows the axes; anything else hides them.
        if ("True".equals(streamtokenizer.sval) || "Automatic".equals(streamtokenizer.sval)) {
          options.applyFlag(5, true);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).applyFlag(5, true);
            }

          }
        } else {
          options.applyFlag(5, false);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).applyFlag(5, false);
            }

          }
        }
        return true;
      }
      if ("Lighting".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // Flag 22 is the flag that parseGraphics, applyLighting and the surface colouring test for
        // lighting.
        if ("True".equals(streamtokenizer.sval)) {
          options.applyFlag(22, true);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).applyFlag(22, true);
            }

          }
        } else {
          options.applyFlag(22, false);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).applyFlag(22, false);
            }

          }
        }
        return true;
      }
      // LightSources -> {} keeps only light 0. A list of {{x, y, z}, colour} pairs becomes
      // directional lights 1 to n, and a single pair written without the extra braces becomes
      // light 1. Light 0 is left as resetState set it.
      if ("LightSources".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.parseNumbers();
        streamtokenizer.nextToken();
        // Reads either the '{' of the first pair or the '}' of an empty list.
        streamtokenizer.nextToken();
        if (streamtokenizer.ttype == 125) {
          options.setLightCount(1);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).setLightCount(1);
            }

          }
        } else {
          // A number here means the single-pair form; a '{' means a list of pairs.
          streamtokenizer.nextToken();
          if (streamtokenizer.ttype != StreamTokenizer.TT_NUMBER) {
            final Vector directionList = new Vector();
            final Vector colorList = new Vector();
            while (streamtokenizer.ttype != 125) {
              if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
                return false;
              }
              final DoubleVector direction = new DoubleVector(3);
              // Each readNumber takes one coordinate, and the read after it takes the comma or,
              // after z, the direction's '}'. Two more reads take ',' and the colour head,
              // parseColor ends on its ']', and the next read closes the pair. Between pairs, the
              // reads take ',' and the next pair's two opening braces.
              int c = 0;
              do {
                direction.data[c] = readNumber(streamtokenizer);
                streamtokenizer.nextToken();
              } while (++c < 3);
              streamtokenizer.nextToken();
              streamtokenizer.nextToken();
              final Color color = parseColor(streamtokenizer);
              streamtokenizer.nextToken();
              directionList.addElement(direction);
              colorList.addElement(color);
              streamtokenizer.nextToken();
              if (streamtokenizer.ttype == 44) {
                streamtokenizer.nextToken();
                streamtokenizer.nextToken();
              }
            }

            final DoubleVector directions[] = new DoubleVector[directionList.size()];
            final Color colors[] = new Color[colorList.size()];
            final int lightCount = directionList.size();
            // The count is one more than the number of pairs read, because these lights start at
            // index 1.
            options.setLightCount(lightCount + 1);
            if (forAllGraphics) {
              for (int f = 0; f < graphicsCount - 1; f++) {
                ((SceneSettings)optionsList.elementAt(f)).setLightCount(lightCount + 1);
              }

            }
            for (int l = 0; l < lightCount; l++) {
              directions[l] = (DoubleVector)directionList.elementAt(l);
              colors[l] = (Color)colorList.elementAt(l);
              options.setLightColor(l + 1, (Color)colorList.elementAt(l));
              options.setLightPosition(l + 1, (DoubleVector)directionList.elementAt(l));
              options.setLightType(l + 1, 1);
              if (forAllGraphics) {
                for (int f = 0; f < graphicsCount - 1; f++) {
                  ((SceneSettings)optionsList.elementAt(f)).setLightColor(l + 1, (Color)colorList.elementAt(l));
                  ((SceneSettings)optionsList.elementAt(f)).setLightPosition(l + 1, (DoubleVector)((DoubleVector)directionList.elementAt(l)).clone());
                  ((SceneSettings)optionsList.elementAt(f)).setLightType(l + 1, 1);
                }

              }
            }

            return true;
          }
          final DoubleVector directions[] = new DoubleVector[1];
          final Color colors[] = new Color[1];
          directions[0] = new DoubleVector(3);
          int c = 0;
          // Each pass pushes back the current number so readNumber can read it, then takes the
          // comma and the next number; after z the reads take '}' and ','.
          do {
            streamtokenizer.pushBack();
            directions[0].data[c] = readNumber(streamtokenizer);
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
          } while (++c < 3);
          streamtokenizer.nextToken();
          colors[0] = parseColor(streamtokenizer);
          streamtokenizer.nextToken();
          // The single-pair form sets only the current graphics' settings.
          options.setLightCount(2);
          options.setLightColor(1, colors[0]);
          options.setLightPosition(1, directions[0]);
          options.setLightType(1, 1);
        }
        return true;
      }
      // ViewPoint -> {x, y, z} sets camera 0's eye. applyViewTransform later uses only its
      // direction and length, placing the eye along that direction at the scene's diagonal.
      if ("ViewPoint".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.parseNumbers();
        final DoubleVector point = new DoubleVector();
        if (!readPoint(streamtokenizer, point, 3)) {
          return false;
        }
        options.setEyePosition(0, point);
        if (forAllGraphics) {
          for (int f = 0; f < graphicsCount - 1; f++) {
            ((SceneSettings)optionsList.elementAt(f)).setEyePosition(0, (DoubleVector)point.clone());
          }

        }
        return true;
      }
      // ViewCenter is taken as fractions of the bounding box; applyViewTransform turns (0.5, 0.5,
      // 0.5) into the centre of the box.
      if ("ViewCenter".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.parseNumbers();
        streamtokenizer.nextToken();
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && "Automatic".equals(streamtokenizer.sval)) {
          return true;
        }
        streamtokenizer.pushBack();
        final DoubleVector center = new DoubleVector();
        if (!readPoint(streamtokenizer, center, 3)) {
          return false;
        }
        options.setInterest(0, center);
        if (forAllGraphics) {
          for (int f = 0; f < graphicsCount - 1; f++) {
            ((SceneSettings)optionsList.elementAt(f)).setInterest(0, (DoubleVector)center.clone());
          }

        }
        return true;
      }
      // AxesEdge fills six integers, two per axis. Automatic gives -1 everywhere. A word for one
      // axis gives -1, -1 when it is Automatic and 0, 0 otherwise, and a {a, b} pair is read as
      // two integers.
      if ("AxesEdge".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.parseNumbers();
        streamtokenizer.nextToken();
        final IntVector edges = new IntVector(6);
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && "Automatic".equals(streamtokenizer.sval)) {
          for (int e = 0; e < 6; e++) {
            edges.data[e] = -1;
          }

        } else {
          int axis = 0;
          do {
            streamtokenizer.nextToken();
            if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
              if ("Automatic".equals(streamtokenizer.sval)) {
                edges.data[axis * 2] = -1;
                edges.data[axis * 2 + 1] = -1;
              } else {
                edges.data[axis * 2] = 0;
                edges.data[axis * 2 + 1] = 0;
              }
            } else {
              // The reads take a, ',', b and '}'; the read after the branch takes ',' or the outer
              // '}'.
              streamtokenizer.nextToken();
              edges.data[axis * 2] = (int)streamtokenizer.nval;
              streamtokenizer.nextToken();
              streamtokenizer.nextToken();
              edges.data[axis * 2 + 1] = (int)streamtokenizer.nval;
              streamtokenizer.nextToken();
            }
            streamtokenizer.nextToken();
          } while (++axis < 3);
        }
        options.setAxisEdges(edges);
        if (forAllGraphics) {
          for (int f = 0; f < graphicsCount - 1; f++) {
            ((SceneSettings)optionsList.elementAt(f)).setAxisEdges((IntVector)edges.clone());
          }

        }
        return true;
      }
      if ("AmbientLight".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.parseNumbers();
        streamtokenizer.nextToken();
        // The primary colour serves as the ambient term in applyLighting.
        final Color color = parseColor(streamtokenizer);
        options.setPrimaryColor(color);
        if (forAllGraphics) {
          for (int f = 0; f < graphicsCount - 1; f++) {
            ((SceneSettings)optionsList.elementAt(f)).setPrimaryColor(color);
          }

        }
        return true;
      }
      if ("BoxRatios".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.parseNumbers();
        streamtokenizer.nextToken();
        final DoubleVector ratios = new DoubleVector(3);
        // Automatic stores zeros. boxRatios is saved per graphics by addGraphicsState and is not
        // copied to other graphics.
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && "Automatic".equals(streamtokenizer.sval)) {
          ratios.fill(0.0D);
        } else {
          streamtokenizer.pushBack();
          if (!readPoint(streamtokenizer, ratios, 3)) {
            return false;
          }
        }
        boxRatios = ratios;
        return true;
      }
      if ("Background".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // Only a colour directive changes the background. When no foreground is set yet, one is
        // derived from the new background channel by channel.
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && ("RGBColor".equals(streamtokenizer.sval) || "Hue".equals(streamtokenizer.sval) || "GrayLevel".equals(streamtokenizer.sval) || "CMYKColor".equals(streamtokenizer.sval))) {
          final Color color = parseColor(streamtokenizer);
          options.setBackgroundColor(color);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).setBackgroundColor(color);
            }

          }
          if (foregroundColor == null) {
            final Color background = options.getBackgroundColor();
            if (background != null) {
              int blue = 0;
              int green = 0;
              int red = 0;
              if (background.getRed() < 127) {
                red = 255;
              }
              if (background.getBlue() < 127) {
                blue = 255;
              }
              if (background.getGreen() < 127) {
                green = 255;
              }
              foregroundColor = new Color(red, green, blue);
            }
          }
        }
        return true;
      }
      if ("PolygonIntersections".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // The sense is inverted: False turns flag 30 on, and any other value turns it off.
        if ("False".equals(streamtokenizer.sval)) {
          options.applyFlag(30, true);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).applyFlag(30, true);
            }

          }
        } else {
          options.applyFlag(30, false);
          if (forAllGraphics) {
            for (int f = 0; f < graphicsCount - 1; f++) {
              ((SceneSettings)optionsList.elementAt(f)).applyFlag(30, false);
            }

          }
        }
        return true;
      }
      if ("ViewVertical".equals(streamtokenizer.sval)) {
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
        // Automatic keeps the current vertical; otherwise the numbers are read in place into
        // viewVertical, which belongs to this graphics only.
        if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && "Automatic".equals(streamtokenizer.sval)) {
          return true;
        }
        streamtokenizer.pushBack();
        streamtokenizer.parseNumbers();
        if (!readPoint(streamtokenizer, viewVertical, 3)) {
          return false;
        }
        return true;
      }
      // Unknown name: nothing has been consumed.
      return false;
    } catch (final Exception exception) {
      return false;
    }
  }

  /**
   * Applies the option to the current graphics only.
   */
  private boolean parseOption(final StreamTokenizer streamtokenizer) {
    return parseOption(streamtokenizer, false);
  }

  /** Bounds of a mesh; for the vector field of Arrow[] the arrow tips count too. */
  private static DoubleVector[] getBounds(final PolyMesh mesh) {
    final DoubleVector bounds[] = mesh.getBoundingBox();
    if (bounds != null && mesh.getKind() == 36 && mesh.getFieldValues(0) != null) {
      // Extends the box in place to each arrow tip, base plus field value, over at most the first
      // three coordinates. For example, base (0, 0) with value (2, 1) reaches (2, 1).
      for (int v = 0; v < mesh.getVertexCount(); v++) {
        for (int i = 0; i < mesh.getDim() && i < 3; i++) {
          final double tip = mesh.getVertex(v).data[i] + mesh.getFieldValues(0)[v].data[i];
          bounds[0].data[i] = Math.min(bounds[0].data[i], tip);
          bounds[1].data[i] = Math.max(bounds[1].data[i], tip);
        }
      }
    }
    return bounds;
  }

  /**
   * Sets camera 0 for a 3D scene from minCorner and maxCorner. The interest, given as box
   * fractions, becomes a point in the box; the eye is moved along its direction to the box
   * diagonal from that point; and perspective and roll are derived. Directional lights are then
   * re-expressed relative to the view. It reads viewVertical and the bounds, so finalizeGraphics
   * restores those first.
   */
  private void applyViewTransform() {
    final DoubleVector center = options.getInterest(0);
    final DoubleVector eye = options.getEyePosition(0);
    final DoubleVector extent = DoubleVector.difference(maxCorner, minCorner);
    final double size = extent.max() > 0.0D ? extent.max() : 1.0D; // a flat side counts as the scene size, not as 1
    int i = 0;
    do {
      // viewVertical is scaled per axis by the box extent, turning box-relative units into scene
      // units.
      viewVertical.data[i] *= extent.data[i];
      // Fraction f of the box gives min + f * (max - min); f = 0.5 on 0..4 gives 2. The extent
      // grows by the factor 1 + 2 |0.5 - f|, from 1 at the centre to 2 when f is 0 or 1.
      final double centerFraction = center.data[i];
      center.data[i] = (1.0D - centerFraction) * minCorner.data[i] + centerFraction * maxCorner.data[i];
      extent.data[i] *= 1.0D + 2D * Math.abs(0.5D - centerFraction);
      if (extent.data[i] == 0.0D) {
        extent.data[i] = size;
      }
    } while (++i < 3);
    // Perspective is 1 / (|eye| - 0.5), or 0.5 when that distance is below 1e-10. The default eye
    // (1.3, -2.4, 2.0) has length about 3.384, giving 1 / 2.884, about 0.347.
    final double distance = eye.norm() - 0.5D;
    double zoom;
    if (distance < 1E-010D) {
      zoom = 0.5D;
    } else {
      zoom = 1.0D / distance;
    }
    options.setPerspective(0, zoom);
    // The eye keeps its direction but is placed at the length of the (possibly widened) extent
    // from the interest point.
    eye.normalize();
    eye.scale(extent.norm());
    eye.add(center);
    final DoubleVector direction = DoubleVector.difference(eye, center);
    direction.normalize();
    final DoubleVector up = new DoubleVector(0.0D, 0.0D, 1.0D);
    // side is the z axis made orthogonal to the view direction. When normalize reports failure, as
    // when looking along z, the up vector is tilted to (0, 1, 1), then (0, 1, 2), then (0, 1, 3),
    // and the step is retried.
    DoubleVector side = up.orthogonalize(null, direction);
    if (!side.normalize()) {
      up.data[1] += 1.0D;
      side = up.orthogonalize(null, direction);
      if (!side.normalize()) {
        up.data[2] += 1.0D;
        side = up.orthogonalize(null, direction);
        if (!side.normalize()) {
          up.data[2] += 1.0D;
          side = up.orthogonalize(null, direction);
        }
      }
    }
    final DoubleVector normal = DoubleVector.cross(direction, side);
    // Roll is the signed angle, about the view direction, between the projected view vertical and
    // the frame built from side, negated and converted to degrees.
    double angle = -DoubleVector.angle(DoubleVector.cross(direction, viewVertical), normal, direction);
    angle = (angle * 180D) / Math.PI;
    options.setRoll(0, angle);
    int lightCount = options.getLightCount();
    // the default light setup gets two extra lights
    if (lightCount == 4 && DoubleVector.difference(options.getLightPosition(1), new DoubleVector(1.0D, 0.0D, 1.0D)).norm() == 0.0D && options.getLightColor(1).getRGB() == 0xffff0000 && options.getLightType(1) == 1 && DoubleVector.difference(options.getLightPosition(2), new DoubleVector(1.0D, 1.0D, 1.0D)).norm() == 0.0D && options.getLightColor(2).getRGB() == 0xff00ff00 && options.getLightType(2) == 1 && DoubleVector.difference(options.getLightPosition(3), new DoubleVector(0.0D, 1.0D, 1.0D)).norm() == 0.0D && options.getLightColor(3).getRGB() == 0xff0000ff && options.getLightType(3) == 1 && options.getPrimaryColor().getRGB() == 0xff000000) {
      // Reached only when lights 1 to 3, their types and the black ambient are exactly those
      // resetState installs. It adds light 4, gray from (-1, -1, -1), and light 5, blue from (0,
      // 0, -1), both directional.
      options.setLightCount(6);
      lightCount = 6;
      options.setLightColor(4, Color.gray);
      options.setLightPosition(4, new DoubleVector(-1D, -1D, -1D));
      options.setLightType(4, 1);
      options.setLightColor(5, Color.blue);
      options.setLightPosition(5, new DoubleVector(0.0D, 0.0D, -1D));
      options.setLightType(5, 1);
    }
    // Each directional light (x, y, z) is rewritten in the camera frame: -x along the screen
    // horizontal, -y along the screen vertical, and z along the direction from the interest point
    // to the eye. For example, (0, 0, 1) becomes that direction itself.
    for (int l = 0; l < lightCount; l++) {
      if (options.getLightType(l) == 1) {
        final DoubleVector light = options.getLightPosition(l);
        DoubleVector horizontal = DoubleVector.cross(direction, viewVertical);
        // When the view direction is parallel to the view vertical, the y axis and then the z axis
        // are tried in its place.
        if (!horizontal.normalize()) {
          horizontal = DoubleVector.cross(direction, new DoubleVector(0.0D, 1.0D, 0.0D));
          if (!horizontal.normalize()) {
            horizontal = DoubleVector.cross(direction, new DoubleVector(0.0D, 0.0D, 1.0D));
            horizontal.normalize();
          }
        }
        final DoubleVector vertical = DoubleVector.cross(direction, horizontal);
        vertical.normalize();
        final DoubleVector depth = DoubleVector.copy(direction);
        depth.normalize();
        final DoubleVector planar = DoubleVector.weightedSum(-light.data[0], horizontal, -light.data[1], vertical);
        final DoubleVector transformed = DoubleVector.weightedSum(light.data[2], depth, 1.0D, planar);
        options.setLightPosition(l, transformed);
      }
    }

  }

  /**
   * Sets a mesh's display defaults by kind; callers apply it before their own settings, so those
   * settings override it. Kinds 30 and 32 show vertices (32 also shows edges), and kind 36 hides
   * them. Kind 33 gets face attributes, edges, white faces and hidden surface, plus vertex normals
   * in 3D when no face normals exist yet. Other kinds are left unchanged.
   */
  public static void applyPrimitiveDefaults(final PolyMesh polymesh) {
    switch (polymesh.getKind()) {
      case 30:
        polymesh.setShowVertices(true);
        return;

      case 32:
        polymesh.setShowVertices(true);
        polymesh.setShowEdges(true);
        polymesh.setShowEdges(true);
        return;

      case 33:
        polymesh.ensureFaceAttributes();
        polymesh.setShowEdges(true);
        polymesh.setBackColor(Color.white);
        polymesh.setGlobalFaceColor(Color.white);
        polymesh.setHiddenSurface(true);
        if (polymesh.getFaceNormals() == null && polymesh.getDim() >= 3) {
          polymesh.computeVertexNormals();
          return;
        }
        break;

      case 36:
        polymesh.setShowVertices(false);
        return;

      default:
        break;
    }
  }

  /**
   * Reads the next token as a number and folds in a following power-of-ten suffix, written *^n or
   * as E or e followed by n: 2.5*^3 gives 2500 and 4e2 gives 400. E and e are ordinary only while
   * the suffix is checked and are word characters again on every exit, so heads such as EdgeForm
   * and Epilog still read as words. Any other following token is pushed back. Returns 0 on an
   * exception.
   */
  public static double readNumber(final StreamTokenizer streamtokenizer) {
    try {
      streamtokenizer.nextToken();
      if (streamtokenizer.ttype != StreamTokenizer.TT_NUMBER) {
      }
      double value = streamtokenizer.nval;
      streamtokenizer.ordinaryChar(69);
      streamtokenizer.ordinaryChar(101);
      streamtokenizer.nextToken();
      if (streamtokenizer.ttype == 42) {
        streamtokenizer.nextToken();
        // In the mantissa form a*^n the value is multiplied by 10^n; if no number follows '^', the
        // value is returned unscaled.
        if (streamtokenizer.ttype == 94) {
          streamtokenizer.nextToken();
          if (streamtokenizer.ttype != StreamTokenizer.TT_NUMBER) {
            streamtokenizer.wordChars(69, 69);
            streamtokenizer.wordChars(101, 101);
            return value;
          }
          value *= Math.pow(10D, streamtokenizer.nval);
        }
      } else
      if (streamtokenizer.ttype == 69 || streamtokenizer.ttype == 101) {
        streamtokenizer.nextToken();
        if (streamtokenizer.ttype != StreamTokenizer.TT_NUMBER) {
          streamtokenizer.wordChars(69, 69);
          streamtokenizer.wordChars(101, 101);
          return value;
        }
        value *= Math.pow(10D, streamtokenizer.nval);
      } else {
        streamtokenizer.pushBack();
      }
      streamtokenizer.wordChars(69, 69);
      streamtokenizer.wordChars(101, 101);
      return value;
    } catch (final Exception exception) {
      streamtokenizer.wordChars(69, 69);
      streamtokenizer.wordChars(101, 101);
      return 0.0D;
    }
  }

  /**
   * Puts the per-graphics fields and the current options back to their defaults. These are a white
   * background and the default flags; light 0 of type 0; red, green and blue directional lights 1
   * to 3 at (1, 0, 1), (1, 1, 1) and (0, 1, 1) with black ambient; and one camera at eye (1.3,
   * -2.4, 2.0) looking at box fraction (0.5, 0.5, 0.5). It writes into options, so options must
   * already be the new object.
   */
  private void resetState() {
    foregroundColor = null;
    boxColor = null;
    grayOutput = false;
    roundedOutput = false;
    boxRatios = null;
    options.setBackgroundColor(Color.white);
    options.applyFlag(5, false);
    options.applyFlag(6, true);
    options.applyFlag(9, false);
    options.applyFlag(11, false);
    options.applyFlag(12, true);
    options.applyFlag(15, false);
    options.applyFlag(22, true);
    options.setLightCount(4);
    options.setLightType(0, 0);
    options.setPrimaryColor(Color.black);
    options.setLightColor(1, Color.red);
    options.setLightPosition(1, new DoubleVector(1.0D, 0.0D, 1.0D));
    options.setLightType(1, 1);
    options.setLightColor(2, Color.green);
    options.setLightPosition(2, new DoubleVector(1.0D, 1.0D, 1.0D));
    options.setLightType(2, 1);
    options.setLightColor(3, Color.blue);
    options.setLightPosition(3, new DoubleVector(0.0D, 1.0D, 1.0D));
    options.setLightType(3, 1);
    options.setCameraCount(1);
    options.setEyePosition(0, new DoubleVector(1.3D, -2.4D, 2.0D));
    options.setCameraViewMode(0, 0);
    options.setInterest(0, new DoubleVector(0.5D, 0.5D, 0.5D));
    options.setClippingEnabled(0, false);
    options.setPerspective(0, 0.5D);
    options.setRoll(0, 0.0D);
    options.setSelectedViewMode(0);
    options.setNearClip(0, 0.0D);
    options.setFarClip(0, 0.0D);
    // A new vector each time, so a ViewVertical read in place affects only the graphics being
    // parsed.
    viewVertical = new DoubleVector(0.0D, 0.0D, 1.0D);
    final IntVector axisEdges = new IntVector(6);
    axisEdges.fill(0);
    options.setAxisEdges(axisEdges);
  }

  /**
   * Dispatches on the head word at the current token to the RGB, gray, hue or CMYK reader, each of
   * which leaves the tokenizer on the directive's closing ']'. Any other token gives white without
   * reading anything.
   */
  static public Color parseColor(final StreamTokenizer streamtokenizer) {
    if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && !"CMYKColor".equals(streamtokenizer.sval) && !"GrayLevel".equals(streamtokenizer.sval) && !"Hue".equals(streamtokenizer.sval) && !"RGBColor".equals(streamtokenizer.sval)) {
    }
    if ("RGBColor".equals(streamtokenizer.sval)) {
      return parseRGBColor(streamtokenizer);
    }
    if ("GrayLevel".equals(streamtokenizer.sval)) {
      return parseGrayLevel(streamtokenizer);
    }
    if ("Hue".equals(streamtokenizer.sval)) {
      return parseHue(streamtokenizer);
    }
    if ("CMYKColor".equals(streamtokenizer.sval)) {
      return parseCMYKColor(streamtokenizer);
    } else {
      return Color.white;
    }
  }

  /**
   * Reads SurfaceColor[c1], [c1, c2] or [c1, c2, n], starting at the head word; the second colour
   * defaults to the first and the exponent to 1. Returns the exponent, truncated to int, and
   * leaves the tokenizer on SurfaceColor's ']'. Returns 1 on an exception.
   */
  static public int parseColorPair(final StreamTokenizer streamtokenizer, final Color pair[]) {
    try {
      streamtokenizer.nextToken();
      streamtokenizer.nextToken();
      int exponent = 1;
      pair[0] = parseColor(streamtokenizer);
      pair[1] = pair[0];
      streamtokenizer.nextToken();
      if (streamtokenizer.ttype == 44) {
        streamtokenizer.nextToken();
        pair[1] = parseColor(streamtokenizer);
        streamtokenizer.nextToken();
        if (streamtokenizer.ttype == 44) {
          exponent = (int)readNumber(streamtokenizer);
          streamtokenizer.nextToken();
        }
      }
      return exponent;
    } catch (final Exception exception) {
      return 1;
    }
  }

  /**
   * Reads RGBColor[r, g, b], with components in 0..1, through readPoint, which takes '[' as the
   * opener and ends on ']'. Returns red when the numbers cannot be read.
   */
  static public Color parseRGBColor(final StreamTokenizer streamtokenizer) {
    final DoubleVector components = new DoubleVector();
    if (readPoint(streamtokenizer, components, 3)) {
      return new Color((float)components.data[0], (float)components.data[1], (float)components.data[2]);
    } else {
      return Color.red;
    }
  }

  /**
   * Parses the whole stream and keeps the first (possibly merged) group in elements; returns true
   * when such a group was produced.
   */
  public boolean loadElements(final BufferedReader bufferedreader) {
    elements = parseReader(bufferedreader);
    return elements != null;
  }

  /**
   * Reads a label starting at the next token: a quoted string, a word, or a number formatted with
   * the default locale's NumberFormat (0.12345 gives "0.123" and 1234.5 gives "1,234.5" in an
   * English locale). A StyleForm[...] wrapper is unwrapped, and its style arguments are skipped to
   * the closing ']'. Any other token gives null, as does EOF inside StyleForm; an exception gives
   * "".
   */
  static public String readText(final StreamTokenizer streamtokenizer) {
    try {
      boolean inStyleForm = false;
      streamtokenizer.nextToken();
      if (streamtokenizer.ttype == StreamTokenizer.TT_WORD && "StyleForm".equals(streamtokenizer.sval)) {
        inStyleForm = true;
        streamtokenizer.nextToken();
        streamtokenizer.nextToken();
      }
      final String s = new String("");
      String text = null;
      if (streamtokenizer.ttype == 34) {
        text = readQuotedString(streamtokenizer);
      } else
      if (streamtokenizer.ttype == StreamTokenizer.TT_WORD) {
        text = s + streamtokenizer.sval;
      } else
      if (streamtokenizer.ttype == StreamTokenizer.TT_NUMBER) {
        text = s + NumberFormat.getInstance().format(streamtokenizer.nval);
      }
      if (inStyleForm) {
        int level = 1;
        while (level != 0) {
          streamtokenizer.nextToken();
          if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
            return null;
          }
          if (streamtokenizer.ttype == 91) {
            level++;
          } else if (streamtokenizer.ttype == 93) {
            level--;
          }
        }
      }
      return text;
    } catch (final Exception exception) {
      return "";
    }
  }

  public void setAnimation(final boolean flag) {
    animation = flag;
  }

  /**
   * After parseReader returns, these are the settings finalizeGraphics restored last: the first
   * graphics' when all graphics share one view, otherwise the last graphics'.
   */
  public SceneSettings getOptions() {
    return options;
  }

  /**
   * After parseReader: one group per graphics, or a single merged group when no animation is set.
   */
  public PolyMesh[][] getElementGroups() {
    return elementGroups;
  }

  /**
   * Entry point. Resets the per-run lists, parses the stream, finalises the graphics and returns
   * the first group of meshes. Returns null for a null reader, a parse failure, no graphics, or an
   * I/O error. With GraphicsArray it assigns each graphics' settings a grid cell, and without
   * animation it merges several groups into one so all meshes are returned together.
   */
  public PolyMesh[] parseReader(final BufferedReader bufferedreader) {
    if (bufferedreader == null) {
      return null;
    }
    elementSetsList = new Vector();
    optionsList = new Vector();
    viewVerticals = new Vector();
    foregroundColors = new Vector();
    boxColors = new Vector();
    boxRatiosList = new Vector();
    grayOutputs = new Vector();
    roundedOutputs = new Vector();
    frameIndices = new Vector();
    try {
      if (!parseStream(bufferedreader)) {
        return null;
      }
      if (graphicsCount == 0) {
        return null;
      }
    } catch (final IOException ioexception) {
      ioexception.printStackTrace();
      return null;
    }
    finalizeGraphics();
    int total = 0;
    for (int g = 0; g < graphicsCount; g++) {
      total += elementGroups[g].length;
    }

    // Grid layout: the row and column counts are one more than the largest positions seen, and the
    // grid is two-dimensional if any position has two entries. Positions [0, 0], [0, 1], [1, 0]
    // give a 2 x 2 grid with cells 0, 1 and 2; a flat [0], [1], [2] gives one row of three.
    if (graphicsArray) {
      final IntVector positions[] = new IntVector[graphicsCount];
      int dims = 1;
      for (int g = 0; g < graphicsCount; g++) {
        positions[g] = (IntVector)frameIndices.elementAt(g);
        if (positions[g].size() == 2) {
          dims = 2;
        }
      }

      int rowCount = 0;
      int columnCount = 0;
      for (int g = 0; g < graphicsCount; g++) {
        if (dims == 1) {
          if (columnCount < positions[g].data[0]) {
            columnCount = positions[g].data[0];
          }
        } else {
          if (rowCount < positions[g].data[0]) {
            rowCount = positions[g].data[0];
          }
          if (columnCount < positions[g].data[1]) {
            columnCount = positions[g].data[1];
          }
        }
      }

      rowCount++;
      columnCount++;
      for (int g = 0; g < graphicsCount; g++) {
        if (dims == 1) {
          ((SceneSettings)optionsList.elementAt(g)).setCellIndex(positions[g].data[0]);
        } else {
          ((SceneSettings)optionsList.elementAt(g)).setCellIndex(positions[g].data[0] * columnCount + positions[g].data[1]);
        }
        ((SceneSettings)optionsList.elementAt(g)).setGridSize(new Dimension(columnCount, rowCount));
      }

    } else {
      ((SceneSettings)optionsList.elementAt(0)).setCellIndex(0);
      ((SceneSettings)optionsList.elementAt(0)).setGridSize(new Dimension(1, 1));
    }
    // Without animation, the groups of all graphics become one group in graphics order, so the
    // caller gets every mesh from elementGroups[0].
    if (!getAnimation() && !getKeyAnimation() && elementGroups.length > 1) {
      final PolyMesh merged[][] = new PolyMesh[1][];
      merged[0] = new PolyMesh[total];
      int index = 0;
      for (int g = 0; g < graphicsCount; g++) {
        final int length = elementGroups[g].length;
        for (int e = 0; e < length; e++) {
          merged[0][index] = elementGroups[g][e];
          index++;
        }

      }

      elementGroups = merged;
    }
    if (elementGroups != null && elementGroups.length != 0) {
      return elementGroups[0];
    }
    return null;
  }

  /**
   * Tokenises the stream and walks it at the top level. Each graphics head is parsed and saved
   * with the current brace depth. A wrapper head sets its flag, then parses members and wrapper
   * options until its opening bracket or brace is balanced again. Returns true at end of input
   * with balanced brackets and braces, and false on any failure, an unknown top-level word, or an
   * imbalance.
   */
  private boolean parseStream(final BufferedReader bufferedreader) throws IOException {
    try {
      options = new SceneSettings();
      resetState();
      final StreamTokenizer streamtokenizer = new StreamTokenizer(bufferedreader);
      // Brackets, braces and punctuation become single-character tokens, so the parsers can match
      // them by character code.
      streamtokenizer.ordinaryChar(91);
      streamtokenizer.ordinaryChar(93);
      streamtokenizer.ordinaryChar(123);
      streamtokenizer.ordinaryChar(125);
      streamtokenizer.ordinaryChar(42);
      streamtokenizer.ordinaryChar(94);
      streamtokenizer.ordinaryChar(44);
      streamtokenizer.ordinaryChar(47);
      streamtokenizer.ordinaryChar(34);
      streamtokenizer.ordinaryChar(35);
      streamtokenizer.ordinaryChar(38);
      streamtokenizer.ordinaryChar(36);
      streamtokenizer.ordinaryChar(40);
      streamtokenizer.ordinaryChar(41);
      // parseNumbers is called before ordinaryChar('-'), so '-' ends up ordinary and '->' reads as
      // two tokens; the graphics parsers switch '-' back to numeric while reading coordinates.
      streamtokenizer.parseNumbers();
      streamtokenizer.ordinaryChar(45);
      streamtokenizer.eolIsSignificant(false);
      // Backslashes are skipped as whitespace, except while strings and labels are being read.
      streamtokenizer.whitespaceChars(92, 92);
      int braces = 0;
      int brackets = 0;
      while (true) {
        switch (streamtokenizer.nextToken()) {
          case StreamTokenizer.TT_WORD:
            // InputForm is accepted and ignored; the expression it wraps is read as usual.
            if ("InputForm".equals(streamtokenizer.sval)) {
            } else
            if ("Graphics".equals(streamtokenizer.sval)) {
              dimensions = 2;
              if (!parseGraphics(streamtokenizer, true)) {
                return false;
              }
              // braces is the depth at which the head stands, 0 for a lone top-level graphics. A
              // top-level graphics that fails aborts the parse.
              addGraphicsState(braces);
            } else
            if ("Graphics3D".equals(streamtokenizer.sval)) {
              dimensions = 3;
              if (!parseGraphics(streamtokenizer, true)) {
                return false;
              }
              addGraphicsState(braces);
            } else
            if ("SurfaceGraphics".equals(streamtokenizer.sval)) {
              dimensions = 3;
              if (!parseSurfaceGraphics(streamtokenizer)) {
                return false;
              }
              addGraphicsState(braces);
            } else
            if ("DensityGraphics".equals(streamtokenizer.sval)) {
              dimensions = 2;
              if (!parseSurfaceGraphics(streamtokenizer)) {
                return false;
              }
              addGraphicsState(braces);
            } else {
              if (!"KeyAnimation".equals(streamtokenizer.sval) && !"Animation".equals(streamtokenizer.sval) && !"ShowAnimation".equals(streamtokenizer.sval) && !"GraphicsArray".equals(streamtokenizer.sval)) {
                return false;
              }
              if ("KeyAnimation".equals(streamtokenizer.sval)) {
                keyAnimation = true;
              } else
              if ("Animation".equals(streamtokenizer.sval)) {
                animation = true;
              } else
              if ("ShowAnimation".equals(streamtokenizer.sval)) {
                keyAnimation = true;
              } else
              if ("GraphicsArray".equals(streamtokenizer.sval)) {
                graphicsArray = true;
              }
              // The wrapper's opening '[' or '{' is counted, and tokens are read until the counts
              // return to the saved values, i.e. until the wrapper's own bracket closes. Members
              // that fail to parse are skipped here, except DensityGraphics, whose failure aborts.
              streamtokenizer.nextToken();
              final int savedBraces = braces;
              final int savedBrackets = brackets;
              if (streamtokenizer.ttype == 123) {
                braces++;
              } else
              if (streamtokenizer.ttype == 91) {
                brackets++;
              } else {
                return false;
              }
              while (braces != savedBraces || brackets != savedBrackets) {
                streamtokenizer.nextToken();
                if ("Graphics".equals(streamtokenizer.sval)) {
                  dimensions = 2;
                  if (parseGraphics(streamtokenizer, true)) {
                    addGraphicsState(braces);
                  }
                } else
                if ("Graphics3D".equals(streamtokenizer.sval)) {
                  dimensions = 3;
                  if (parseGraphics(streamtokenizer, true)) {
                    addGraphicsState(braces);
                  }
                } else
                if ("SurfaceGraphics".equals(streamtokenizer.sval)) {
                  dimensions = 3;
                  if (parseSurfaceGraphics(streamtokenizer)) {
                    addGraphicsState(braces);
                  }
                } else
                if ("DensityGraphics".equals(streamtokenizer.sval)) {
                  dimensions = 2;
                  if (!parseSurfaceGraphics(streamtokenizer)) {
                    return false;
                  }
                  addGraphicsState(braces);
                } else
                if (streamtokenizer.ttype == 123) {
                  braces++;
                } else
                if (streamtokenizer.ttype == 125) {
                  // Closing back to depth 1 ends one slot of the wrapper list: the next member
                  // gets the next frame index and sub-index 0.
                  braces--;
                  if (braces == 1) {
                    subIndex = 0;
                    frameIndex++;
                  }
                } else
                if (streamtokenizer.ttype == 91) {
                  brackets++;
                } else
                if (streamtokenizer.ttype == 93) {
                  brackets--;
                } else
                if (streamtokenizer.ttype != 44) {
                  if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
                    return false;
                  }
                  // Any other token inside a wrapper is tried as an option that also applies to
                  // the graphics already read; unrecognised tokens are passed over.
                  if (parseOption(streamtokenizer, true)) {
                    streamtokenizer.ordinaryChar(45);
                  }
                }
              }
            }
            break;

          // End of input counts as success only when all brackets and braces are closed.
          case StreamTokenizer.TT_EOF:
            if (braces != 0) {
              return false;
            }
            if (brackets != 0) {
              return false;
            }
            return true;

          case 40:
            // skips (* ... *) comments
            streamtokenizer.nextToken();
            // A '(' not followed by '*' is pushed back and otherwise ignored.
            if (streamtokenizer.ttype != 42) {
              streamtokenizer.pushBack();
            } else {
              boolean inComment = true;
              while (inComment) {
                streamtokenizer.nextToken();
                if (streamtokenizer.ttype == StreamTokenizer.TT_EOF) {
                  return false;
                }
                if (streamtokenizer.ttype == 42) {
                  streamtokenizer.nextToken();
                  if (streamtokenizer.ttype == 41) {
                    inComment = false;
                  } else {
                    streamtokenizer.pushBack();
                  }
                }
              }

            }
            break;

          case 91:
            brackets++;
            break;

          case 93:
            brackets--;
            if (brackets < 0) {
              return false;
            }
            break;

          case 123:
            braces++;
            break;

          case 125:
            // Same frame bookkeeping as inside wrappers; a negative brace count fails the parse.
            braces--;
            if (braces == 1) {
              subIndex = 0;
              frameIndex++;
            }
            if (braces < 0) {
              return false;
            }
            break;

          default:
            break;
        }
      }
    } catch (final Exception exception) {
      return false;
    }
  }
}
