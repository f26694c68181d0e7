/*
 * Parses an OBJ-style text stream into a PolyMesh in two stages. parse reads the stream line by
 * line, dispatching on each line's first word and collecting vertices, colours, normals, texture
 * coordinates, extra per-vertex vectors, faces and polylines into the reader's public lists and
 * counters. load runs parse, picks the mesh kind from an mt line or from what was found, copies
 * the collected data into the mesh and calls finish to set display flags. The lists live in
 * fields, so parse must run before anything reads them, and each parse call starts them afresh.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Vector;

public final class ObjReader {
  public ObjReader() {
  }
  /**
   * When set by the caller before load, vd vectors are attached to the mesh as extra per-vertex
   * fields; parse never changes it.
   */
  public boolean interleaved = false;
  public Vector vertices;
  public int vertexCount = 0;
  /**
   * Colours from vc lines; vertexColorIndex[i] holds the vertex count when colour i was read, and
   * after parsing one more entry holds the total vertex count.
   */
  public Vector vertexColors;
  public IntVector vertexColorIndex;
  public Vector normals;
  public int normalCount = 0;
  /**
   * One entry per face: an IntVector of 0-based normal indices, or the reader itself when the face
   * gave none.
   */
  public Vector normalIndexLists;
  public Vector texCoords;
  public int texCoordCount = 0;
  /**
   * Same layout as normalIndexLists, but with texture-coordinate indices.
   */
  public Vector texCoordIndexLists;
  /**
   * Vectors from vd lines, in file order.
   */
  public Vector detailVertices;
  public int deformCount = 0;
  /**
   * Numbers of the most recent mt line, at most five; tagCount says how many were read.
   */
  public int[] materialTokens;
  public int tagCount = 0;
  public int faceVertexCount = -1;
  public Vector faces;
  public Vector faceGroups;
  public IntVector faceGroupIndex;
  public int faceCount = 0;
  public int lineVertexCount = -1;
  public Vector lines;
  public Vector lineColors;
  public IntVector lineColorIndex;
  public int lineCount = 0;
  
  /**
   * Same rules as FixedWidthObjReader.finish; any other kind, including 34 from an mt line, keeps
   * its flags.
   */
  public static void finish(final PolyMesh mesh) {
    switch (mesh.getKind()) {
      case 30:
        mesh.setShowVertices(true);
        break;
      case 33:
        mesh.ensureFaceAttributes();
        mesh.setShowEdges(true);
        mesh.setShowFaces(true);
        break;
      case 32:
        mesh.setShowVertices(true);
        mesh.setShowEdges(true);
        break;
    }
  }
  
  /**
   * Returns null for a null reader or a failed parse; otherwise one mesh built from the lists
   * parse filled.
   */
  public PolyMesh[] load( final BufferedReader r) {
    if (r == null) {
      return null;
    }
    try {
      if (!parse(r)) {
        return null;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    final PolyMesh mesh = new PolyMesh();
    // An mt line whose first number is 1 fixes the kind from its second number; a lone "mt 1"
    // reads slot 1 as 0 from the fresh array and so gives kind 30. Otherwise faces win over lines,
    // and a file with neither becomes kind 30.
    if (tagCount > 0 && materialTokens[0] == 1) {
      switch (materialTokens[1]) {
        case 1:
          mesh.setKind(32);
          break;
        case 2:
          mesh.setKind(33);
          break;
        case 3:
          mesh.setKind(34);
          break;
        case 0:
        default:
          mesh.setKind(30);
          break;
      }
    } else if (faceCount > 0) {
      mesh.setKind(33);
    } else if (lineCount > 0) {
      mesh.setKind(32);
    } else {
      mesh.setKind(30);
    }
    if (vertexCount > 0) {
      // The dimension is taken from the first vertex only.
      mesh.setDim(((DoubleVector) vertices.elementAt(0)).size());
      mesh.setVertexCount(vertexCount);
      int index = 0;
      final DoubleVector[] meshVertices = mesh.getVertices();
      for (final Enumeration e = vertices.elements(); e.hasMoreElements(); ) {
        meshVertices[index++].copyFrom(((DoubleVector) e.nextElement()));
      }
    }
    if (normalCount > 0) {
      // Normals are attached only when there is exactly one per vertex.
      if (normalCount == vertexCount) {
        mesh.ensureVertexNormals();
        int index = 0;
        final DoubleVector[] meshNormals = mesh.getVertexNormals();
        for (final Enumeration e = normals.elements(); e.hasMoreElements(); ) {
          meshNormals[index++].copyFrom(((DoubleVector) e.nextElement()));
        }
      }
    }
    if (interleaved) {
      if (deformCount > 0) {
        // The vd vectors must split into whole blocks of vertexCount; each block becomes one field
        // whose width comes from its first vector. Example: 3 vertices and 6 vd lines give 2
        // fields, vd 0-2 and vd 3-5. The parsed vectors go into the field arrays directly, without
        // copying.
        if (deformCount % vertexCount == 0) {
          final int fieldCount = deformCount / vertexCount;
          mesh.setVertexFieldCount(fieldCount);
          final Enumeration e = detailVertices.elements();
          for (int vi = 0; vi < fieldCount; ++vi) {
            final DoubleVector v0 = (DoubleVector) detailVertices.elementAt(vi * vertexCount);
            mesh.setVertexField(vi, vertexCount, v0.size());
            int index = 0;
            final DoubleVector[] fieldValues = mesh.getFieldValues(vi);
            for (int vi2 = 0; vi2 < vertexCount; ++vi2) {
              fieldValues[index++] = (DoubleVector) e.nextElement();
            }
          }
        }
      }
    }
    if (faceCount > 0) {
      mesh.setFaceVertexCount(faceVertexCount);
      mesh.setFaceCount(faceCount);
      final IntVector[] meshFaces = mesh.getFaces();
      int index = 0;
      for (final Enumeration e = faces.elements(); e.hasMoreElements(); ) {
        meshFaces[index++].assign(((IntVector) e.nextElement()));
      }
    }
    // Corner j of face i takes the vt entry named by that face's j-th texture index; parse adds
    // one list entry for every stored face, so the list can be indexed by face number.
    if (texCoordCount > 0) {
      mesh.ensureFaceTextures();
      final DoubleVector[][] faceTextures = mesh.getFaceTextures();
      final IntVector[] meshFaces = mesh.getFaces();
      for (int i = 0; i < faceCount; ++i) {
        final int n = meshFaces[i].size();
        final Object texIdx = texCoordIndexLists.elementAt(i);
        // the reader itself stands for a face without texture indices
        if (texIdx != this ) {
          final IntVector texIdxFaceVertex = (IntVector) texIdx;
          for (int j = 0; j < n; ++j) {
            faceTextures[i][j].copyFrom(((DoubleVector) texCoords.elementAt(texIdxFaceVertex.get(j))));
          }
        }
      }
    }
    if (lineCount > 0) {
      mesh.setEdgeVertexCount(lineVertexCount);
      mesh.setEdgeCount(lineCount);
      final IntVector[] meshEdges = mesh.getEdges();
      int index = 0;
      for (final Enumeration e = lines.elements(); e.hasMoreElements(); ) {
        meshEdges[index++].assign(((IntVector) e.nextElement()));
      }
    }
    // Edges before the first lc index take the first colour, and colour i covers edges
    // lineColorIndex[i] up to lineColorIndex[i + 1], the last bound being the closing entry parse
    // writes. Example: l, lc red, l, l, lc blue, l gives indices [1, 3, 4], so edges 0-2 are red
    // and edge 3 is blue.
    if (lineColors != null ) {
      if (lineColors.size() > 0) {
        mesh.ensureEdgeColors();
        final Color[] edgeColors = mesh.getEdgeColors();
        int i = 0;
        Color color = (Color) lineColors.firstElement();
        for (int k = 0; k < lineColorIndex.get(0); ++k) {
          edgeColors[k] = color;
        }
        for (final Enumeration e = lineColors.elements(); e.hasMoreElements(); ) {
          color = (Color) e.nextElement();
          for (int k = lineColorIndex.get(i); k < lineColorIndex.get(i + 1); ++k) {
            edgeColors[k] = color;
          }
          ++i;
        }
        mesh.setShowEdgeColors(true);
      }
    }
    if (vertexColors != null && vertexColors.size() > 0) {
      // like lc: a vc colour holds for the vertices that follow it
      final Color[] colors = new Color[vertexCount];
      int i = 0;
      Color color = (Color) vertexColors.firstElement();
      for (int k = 0; k < vertexColorIndex.get(0); ++k) {
        colors[k] = color;
      }
      for (final Enumeration e = vertexColors.elements(); e.hasMoreElements(); ) {
        color = (Color) e.nextElement();
        for (int k = vertexColorIndex.get(i); k < vertexColorIndex.get(i + 1); ++k) {
          colors[k] = color;
        }
        ++i;
      }
      mesh.setVertexColors(colors);
      mesh.setShowVertexColors(true);
    }
    finish(mesh);
    return new PolyMesh[]{mesh};
  }
  
  /**
   * Returns true at end of stream, and false when a line starts with something other than a word
   * or any exception is raised: more than four numbers on a v, vn, vt or vd line, more than three
   * on a vc or lc line, more than 200 indices on a face or line, more than five mt numbers, or
   * colour components outside 0 to 1.
   */
  public boolean parse(final BufferedReader r) throws IOException {
    final int maxIndices = 200;
    final int maxCoordinates = 4;
    final int bufInitSize = 5;
    final float[] c = new float[3];
    final double[] nv = new double[maxCoordinates];
    final double[] nn = new double[maxCoordinates];
    final double[] nt = new double[maxCoordinates];
    final double[] ndf = new double[maxCoordinates];
    final int[] v = new int[maxIndices];
    final int[] vt = new int[maxIndices];
    final int[] vn = new int[maxIndices];
    final int[] l = new int[maxIndices];
    vertices = new Vector();
    vertexColors = new Vector();
    vertexColorIndex = new IntVector();
    normals = new Vector();
    normalIndexLists = new Vector();
    texCoords = new Vector();
    texCoordIndexLists = new Vector();
    detailVertices = new Vector();
    faces = new Vector();
    faceGroups = new Vector();
    faceGroupIndex = new IntVector();
    lines = new Vector();
    lineColors = new Vector();
    lineColorIndex = new IntVector();
    // Number parsing stays on, so numeric fields arrive as TT_NUMBER; '/', a comment character by
    // default, becomes a single-character token so a corner like 3/5/2 splits into numbers and
    // slashes, and text after '#' or '$' is ignored up to the line end.
    final StreamTokenizer tokenizer = new StreamTokenizer(r);
    tokenizer.eolIsSignificant(true);
    tokenizer.ordinaryChars(47, 47);
    tokenizer.commentChar(35);
    tokenizer.commentChar(36);
    String token;
    // Counters are reset so a second parse on the same reader starts from zero.
    vertexCount = 0;
    normalCount = 0;
    texCoordCount = 0;
    faceCount = 0;
    lineCount = 0;
    deformCount = 0;
    tagCount = 0;
    
    int loopInnerIdx;
    try {
      while (true) {
        // One line per pass: its first token picks the action, and a line starting with a number
        // or symbol fails the whole parse.
        switch (tokenizer.nextToken()) {
          // This break only leaves the switch; the break after the switch ends the read loop.
          case StreamTokenizer.TT_EOF:
            break;
          case StreamTokenizer.TT_EOL:
            continue;
          case StreamTokenizer.TT_WORD:
            token = tokenizer.sval;
            // Each mt line replaces the previous one; numbers are read up to the first non-number
            // token.
            if ("mt".equals(token)) {
              tagCount = 0;
              materialTokens = new int[bufInitSize];
              while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                materialTokens[tagCount] = (int) tokenizer.nval;
                ++tagCount;
              }
            } else if ("v".equals(token)) {
              loopInnerIdx = 0;
              // Each number is pushed back and read again through GraphicsParser.readNumber; a v
              // line with no numbers adds no vertex.
              while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                tokenizer.pushBack();
                nv[loopInnerIdx] = GraphicsParser.readNumber(tokenizer);
                ++loopInnerIdx;
              }
              if (loopInnerIdx > 0) {
                ++vertexCount;
                final DoubleVector v0 = new DoubleVector(loopInnerIdx);
                v0.copyFrom(nv, loopInnerIdx);
                vertices.addElement(v0);
              }
            } else if ("vc".equals(token)) {
              loopInnerIdx = 0;
              while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                tokenizer.pushBack();
                c[loopInnerIdx] = (float) GraphicsParser.readNumber(tokenizer);
                ++loopInnerIdx;
              }
              if (loopInnerIdx == 3) {
                final Color vc = new Color(c[0], c[1], c[2]);
                // The index array grows in steps of 1000 while keeping a spare slot for the
                // closing entry written after the loop.
                if (vertexColorIndex.size() <= vertexColors.size() + 1) {
                  vertexColorIndex.setSize(vertexColors.size() + 1000);
                }
                // The colour is tied to the count of vertices read so far, which is the index of
                // the next vertex; it applies from that vertex on.
                vertexColorIndex.setAt(vertexColors.size(), vertexCount);
                vertexColors.addElement(vc);
              }
            } else if ("vn".equals(token)) {
              loopInnerIdx = 0;
              while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                tokenizer.pushBack();
                nn[loopInnerIdx] = GraphicsParser.readNumber(tokenizer);
                ++loopInnerIdx;
              }
              if (loopInnerIdx > 0) {
                ++normalCount;
                final DoubleVector vn0 = new DoubleVector(loopInnerIdx);
                vn0.copyFrom(nn, loopInnerIdx);
                normals.addElement(vn0);
              }
            } else if ("vt".equals(token)) {
              loopInnerIdx = 0;
              while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                tokenizer.pushBack();
                nt[loopInnerIdx++] = GraphicsParser.readNumber(tokenizer);
              }
              if (loopInnerIdx > 0) {
                ++texCoordCount;
                final DoubleVector vt0 = new DoubleVector(loopInnerIdx);
                vt0.copyFrom(nt, loopInnerIdx);
                texCoords.addElement(vt0);
              }
            } else if ("vd".equals(token)) {
              loopInnerIdx = 0;
              while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                tokenizer.pushBack();
                ndf[loopInnerIdx++] = GraphicsParser.readNumber(tokenizer);
              }
              if (loopInnerIdx > 0) {
                ++deformCount;
                final DoubleVector vd0 = new DoubleVector(loopInnerIdx);
                vd0.copyFrom(ndf, loopInnerIdx);
                detailVertices.addElement(vd0);
              }
            } else if ("f".equals(token) || "fo".equals(token)) {
              // A backslash right after the keyword is skipped together with the token after it.
              if (tokenizer.nextToken() == '\\') {
                tokenizer.nextToken();
              } else {
                tokenizer.pushBack();
              }
              loopInnerIdx = 0;
              boolean hasTexIndices = false, hasNormalIndices = false;
              // Corners are v, v/vt, v/vt/vn or v//vn, 1-based in the file and stored 0-based; a
              // slash not followed by a usable index ends the face. Example: 3/5/2 stores vertex
              // 2, texture 4, normal 1.
              while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                v[loopInnerIdx] = (int) tokenizer.nval - 1;
                tokenizer.nextToken();
                if (tokenizer.ttype == '/') {
                  if (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                    hasTexIndices = true;
                    vt[loopInnerIdx] = (int) tokenizer.nval - 1;
                    tokenizer.nextToken();
                    if (tokenizer.ttype == '/') {
                      if (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                        hasNormalIndices = true;
                        vn[loopInnerIdx] = (int) tokenizer.nval - 1;
                      } else {
                        break;
                      }
                    } else {
                      tokenizer.pushBack();
                    }
                  } else if (tokenizer.ttype == '/' && tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                    hasNormalIndices = true;
                    vn[loopInnerIdx] = (int) tokenizer.nval - 1;
                  } else {
                    break;
                  }
                } else {
                  tokenizer.pushBack();
                }
                ++loopInnerIdx;
              }
              if (loopInnerIdx > 0) {
                ++faceCount;
                final IntVector f0 = new IntVector(loopInnerIdx);
                f0.assignFrom(v, loopInnerIdx);
                faces.addElement(f0);
                if (hasTexIndices) {
                  final IntVector ti0 = new IntVector(loopInnerIdx);
                  ti0.assignFrom(vt, loopInnerIdx);
                  texCoordIndexLists.addElement(ti0);
                } else {
                  // Adding an entry even without texture indices keeps this list aligned with
                  // faces.
                  texCoordIndexLists.addElement(this);
                }
                if (hasNormalIndices) {
                  final IntVector ni0 = new IntVector(loopInnerIdx);
                  ni0.assignFrom(vn, loopInnerIdx);
                  normalIndexLists.addElement(ni0);
                } else {
                  normalIndexLists.addElement(this);
                }
              }
              // The corner loop stops at the first non-index token; the rest of the line is
              // skipped here.
              while (tokenizer.ttype != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
                tokenizer.nextToken();
              }
            } else if ("l".equals(token) || "lo".equals(token)) {
              // Polylines take the same corner syntax as faces, but only the vertex indices are
              // kept.
              loopInnerIdx = 0;
              while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                l[loopInnerIdx] = (int) tokenizer.nval - 1;
                tokenizer.nextToken();
                if (tokenizer.ttype == '/') {
                  if (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                    vt[loopInnerIdx] = (int) tokenizer.nval - 1;
                    tokenizer.nextToken();
                    if (tokenizer.ttype == '/') {
                      if (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                        vn[loopInnerIdx] = (int) tokenizer.nval - 1;
                      } else {
                        break;
                      }
                    } else {
                      tokenizer.pushBack();
                    }
                  } else if (tokenizer.ttype == '/' && tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                    vn[loopInnerIdx] = (int) tokenizer.nval - 1;
                  } else {
                    break;
                  }
                } else {
                  tokenizer.pushBack();
                }
                ++loopInnerIdx;
              }
              if (loopInnerIdx > 0) {
                ++lineCount;
                final IntVector l0 = new IntVector(loopInnerIdx);
                l0.assignFrom(l, loopInnerIdx);
                lines.addElement(l0);
              }
              while (tokenizer.ttype != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
                tokenizer.nextToken();
              }
            } else if ("lc".equals(token)) {
              loopInnerIdx = 0;
              while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
                tokenizer.pushBack();
                c[loopInnerIdx++] = (float) GraphicsParser.readNumber(tokenizer);
              }
              if (loopInnerIdx == 3) {
                final Color lineColor = new Color(c[0], c[1], c[2]);
                if (lineColorIndex.size() <= lineColors.size() + 1) {
                  lineColorIndex.setSize(lineColors.size() + 1000);
                }
                // Stores how many polylines precede this colour, which is the first edge it
                // applies to.
                lineColorIndex.setAt(lineColors.size(), lineCount);
                lineColors.addElement(lineColor);
              }
            } else if ("g".equals(token)) {
            }
            // Every word line ends by skipping to the line end, so trailing tokens never start a
            // new command.
            while (tokenizer.ttype != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
              tokenizer.nextToken();
            }
            continue;
          default:
            return false;
        }
        break;
      }
    } catch (final Exception e) {
      return false;
    }
    // The entry after the last colour gets the final count, closing the last colour run that load
    // walks.
    if (vertexColorIndex.size() > 0) {
      vertexColorIndex.setAt(vertexColors.size(), vertexCount);
    }
    if (faceGroupIndex.size() > 0) {
      faceGroupIndex.setAt(faceGroups.size(), faceCount);
    }
    if (lineColorIndex.size() > 0) {
      lineColorIndex.setAt(lineColors.size(), lineCount);
    }
    return true;
  }
}
