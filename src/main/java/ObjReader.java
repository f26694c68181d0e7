import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Vector;

public final class ObjReader {
  public ObjReader() {
  }
  public boolean interleaved = false;
  public Vector vertices;
  public int vertexCount = 0;
  public Vector vertexColors;
  public IntVector vertexColorIndex;
  public Vector normals;
  public int normalCount = 0;
  public Vector normalIndexLists;
  public Vector texCoords;
  public int texCoordCount = 0;
  public Vector texCoordIndexLists;
  public Vector detailVertices;
  public int deformCount = 0;
  public int[] materialTokens;
  public int tagCount = 0;
  public int defaultMaterial = -1;
  public Vector faces;
  public Vector faceGroups;
  public IntVector faceGroupIndex;
  public int faceCount = 0;
  public int lineDefault = -1;
  public Vector lines;
  public Vector lineColors;
  public IntVector lineColorIndex;
  public int lineCount = 0;
  
  public static void finish(final PolyMesh STR) {
    switch (STR.getKind()) {
      case 30:
        STR.setShowVertices(true);
        break;
      case 33:
        STR.ensureFaceAttributes();
        STR.setShowEdges(true);
        STR.setShowFaces(true);
        break;
      case 32:
        STR.setShowVertices(true);
        STR.setShowEdges(true);
        break;
    }
  }
  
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
    final PolyMesh strOut = new PolyMesh();
    if (tagCount > 0 && materialTokens[0] == 1) {
      switch (materialTokens[1]) {
        case 1:
          strOut.setKind(32);
          break;
        case 2:
          strOut.setKind(33);
          break;
        case 3:
          strOut.setKind(34);
          break;
        case 0:
        default:
          strOut.setKind(30);
          break;
      }
    } else if (faceCount > 0) {
      strOut.setKind(33);
    } else if (lineCount > 0) {
      strOut.setKind(32);
    } else {
      strOut.setKind(30);
    }
    if (vertexCount > 0) {
      strOut.setDim(((DoubleVector) vertices.elementAt(0)).size());
      strOut.setVertexCount(vertexCount);
      int zi = 0;
      final DoubleVector[] zv = strOut.getVertices();
      for (final Enumeration e = vertices.elements(); e.hasMoreElements(); ) {
        zv[zi++].copyFrom(((DoubleVector) e.nextElement()));
      }
    }
    if (normalCount > 0) {
      if (normalCount == vertexCount) {
        strOut.ensureVertexNormals();
        int zi = 0;
        final DoubleVector[] zn = strOut.getVertexNormals();
        for (final Enumeration e = normals.elements(); e.hasMoreElements(); ) {
          zn[zi++].copyFrom(((DoubleVector) e.nextElement()));
        }
      }
    }
    if (interleaved) {
      if (deformCount > 0) {
        if (deformCount % vertexCount == 0) {
          final int vfc = deformCount / vertexCount;
          strOut.setVertexFieldCount(vfc);
          final Enumeration e = detailVertices.elements();
          for (int vi = 0; vi < vfc; ++vi) {
            final DoubleVector v0 = (DoubleVector) detailVertices.elementAt(vi * vertexCount);
            strOut.setVertexField(vi, vertexCount, v0.size());
            int zi = 0;
            final DoubleVector[] zvf = strOut.getFieldValues(vi);
            for (int vi2 = 0; vi2 < vertexCount; ++vi2) {
              zvf[zi++] = (DoubleVector) e.nextElement();
            }
          }
        }
      }
    }
    if (faceCount > 0) {
      strOut.setFaceVertexCount(defaultMaterial);
      strOut.setFaceCount(faceCount);
      final IntVector[] zf = strOut.getFaces();
      int zi = 0;
      for (final Enumeration e = faces.elements(); e.hasMoreElements(); ) {
        zf[zi++].assign(((IntVector) e.nextElement()));
      }
    }
    if (texCoordCount > 0) {
      strOut.ensureFaceTextures();
      final DoubleVector[][] zff = strOut.getFaceTextures();
      final IntVector[] zf = strOut.getFaces();
      for (int i = 0; i < faceCount; ++i) {
        final int n = zf[i].size();
        final Object texIdx = texCoordIndexLists.elementAt(i);
        // the reader itself stands for a face without texture indices
        if (texIdx != this ) {
          final IntVector texIdxFaceVertex = (IntVector) texIdx;
          for (int j = 0; j < n; ++j) {
            zff[i][j].copyFrom(((DoubleVector) texCoords.elementAt(texIdxFaceVertex.get(j))));
          }
        }
      }
    }
    if (lineCount > 0) {
      strOut.setEdgeVertexCount(lineDefault);
      strOut.setEdgeCount(lineCount);
      final IntVector[] ze = strOut.getEdges();
      int zi = 0;
      for (final Enumeration e = lines.elements(); e.hasMoreElements(); ) {
        ze[zi++].assign(((IntVector) e.nextElement()));
      }
    }
    if (lineColors != null ) {
      if (lineColors.size() > 0) {
        strOut.ensureEdgeColors();
        final Color[] zfc = strOut.getEdgeColors();
        int i = 0;
        Color color = (Color) lineColors.firstElement();
        for (int k = 0; k < lineColorIndex.get(0); ++k) {
          zfc[k] = color;
        }
        for (final Enumeration e = lineColors.elements(); e.hasMoreElements(); ) {
          color = (Color) e.nextElement();
          for (int k = lineColorIndex.get(i); k < lineColorIndex.get(i + 1); ++k) {
            zfc[k] = color;
          }
          ++i;
        }
        strOut.setShowEdgeColors(true);
      }
    }
    if (vertexColors != null && vertexColors.size() > 0) {
      // like lc: a vc colour holds for the vertices that follow it
      final Color[] zvc = new Color[vertexCount];
      int i = 0;
      Color color = (Color) vertexColors.firstElement();
      for (int k = 0; k < vertexColorIndex.get(0); ++k) {
        zvc[k] = color;
      }
      for (final Enumeration e = vertexColors.elements(); e.hasMoreElements(); ) {
        color = (Color) e.nextElement();
        for (int k = vertexColorIndex.get(i); k < vertexColorIndex.get(i + 1); ++k) {
          zvc[k] = color;
        }
        ++i;
      }
      strOut.setVertexColors(zvc);
      strOut.setShowVertexColors(true);
    }
    finish(strOut);
    return new PolyMesh[]{strOut};
  }
  
  public boolean parse(final BufferedReader r) throws IOException {
    final int vectorIncSize = 200;
    final int limitVertices = 4;
    final int bufInitSize = 5;
    final float[] c = new float[3];
    final double[] nv = new double[limitVertices];
    final double[] nn = new double[limitVertices];
    final double[] nt = new double[limitVertices];
    final double[] ndf = new double[limitVertices];
    final int[] v = new int[vectorIncSize];
    final int[] vt = new int[vectorIncSize];
    final int[] vn = new int[vectorIncSize];
    final int[] l = new int[vectorIncSize];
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
    double fdTemp;
    final StreamTokenizer ST = new StreamTokenizer(r);
    ST.eolIsSignificant(true);
    ST.ordinaryChars(47, 47);
    ST.commentChar(35);
    ST.commentChar(36);
    String token;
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
        switch (ST.nextToken()) {
          case StreamTokenizer.TT_EOF:
            break;
          case StreamTokenizer.TT_EOL:
            continue;
          case StreamTokenizer.TT_WORD:
            token = ST.sval;
            if ("mt".equals(token)) {
              tagCount = 0;
              materialTokens = new int[bufInitSize];
              while (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                materialTokens[tagCount] = (int) ST.nval;
                ++tagCount;
              }
            } else if ("v".equals(token)) {
              loopInnerIdx = 0;
              while (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                ST.pushBack();
                nv[loopInnerIdx] = GraphicsParser.readNumber(ST);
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
              while (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                ST.pushBack();
                fdTemp = GraphicsParser.readNumber(ST);
                c[loopInnerIdx] = (float) fdTemp;
                ++loopInnerIdx;
              }
              if (loopInnerIdx == 3) {
                final Color vc = new Color(c[0], c[1], c[2]);
                if (vertexColorIndex.size() <= vertexColors.size() + 1) {
                  vertexColorIndex.setSize(vertexColors.size() + 1000);
                }
                vertexColorIndex.setAt(vertexColors.size(), vertexCount);
                vertexColors.addElement(vc);
              }
            } else if ("vn".equals(token)) {
              loopInnerIdx = 0;
              while (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                ST.pushBack();
                nn[loopInnerIdx] = GraphicsParser.readNumber(ST);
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
              while (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                ST.pushBack();
                nt[loopInnerIdx++] = GraphicsParser.readNumber(ST);
              }
              if (loopInnerIdx > 0) {
                ++texCoordCount;
                final DoubleVector vt0 = new DoubleVector(loopInnerIdx);
                vt0.copyFrom(nt, loopInnerIdx);
                texCoords.addElement(vt0);
              }
            } else if ("vd".equals(token)) {
              loopInnerIdx = 0;
              while (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                ST.pushBack();
                ndf[loopInnerIdx++] = GraphicsParser.readNumber(ST);
              }
              if (loopInnerIdx > 0) {
                ++deformCount;
                final DoubleVector vd0 = new DoubleVector(loopInnerIdx);
                vd0.copyFrom(ndf, loopInnerIdx);
                detailVertices.addElement(vd0);
              }
            } else if ("f".equals(token) || "fo".equals(token)) {
              if (ST.nextToken() == '\\') {
                ST.nextToken();
              } else {
                ST.pushBack();
              }
              loopInnerIdx = 0;
              boolean flgCI = false, flgNI = false;
              while (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                v[loopInnerIdx] = (int) ST.nval - 1;
                ST.nextToken();
                if (ST.ttype == '/') {
                  if (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                    flgCI = true;
                    vt[loopInnerIdx] = (int) ST.nval - 1;
                    ST.nextToken();
                    if (ST.ttype == '/') {
                      if (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                        flgNI = true;
                        vn[loopInnerIdx] = (int) ST.nval - 1;
                      } else {
                        break;
                      }
                    } else {
                      ST.pushBack();
                    }
                  } else if (ST.ttype == '/' && ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                    flgNI = true;
                    vn[loopInnerIdx] = (int) ST.nval - 1;
                  } else {
                    break;
                  }
                } else {
                  ST.pushBack();
                }
                ++loopInnerIdx;
              }
              if (loopInnerIdx > 0) {
                ++faceCount;
                final IntVector f0 = new IntVector(loopInnerIdx);
                f0.assignFrom(v, loopInnerIdx);
                faces.addElement(f0);
                if (flgCI) {
                  final IntVector ci0 = new IntVector(loopInnerIdx);
                  ci0.assignFrom(vt, loopInnerIdx);
                  texCoordIndexLists.addElement(ci0);
                } else {
                  texCoordIndexLists.addElement(this);
                }
                if (flgNI) {
                  final IntVector ni0 = new IntVector(loopInnerIdx);
                  ni0.assignFrom(vn, loopInnerIdx);
                  normalIndexLists.addElement(ni0);
                } else {
                  normalIndexLists.addElement(this);
                }
              }
              while (ST.ttype != StreamTokenizer.TT_EOL && ST.ttype != StreamTokenizer.TT_EOF) {
                ST.nextToken();
              }
            } else if ("l".equals(token) || "lo".equals(token)) {
              loopInnerIdx = 0;
              while (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                l[loopInnerIdx] = (int) ST.nval - 1;
                ST.nextToken();
                if (ST.ttype == '/') {
                  if (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                    vt[loopInnerIdx] = (int) ST.nval - 1;
                    ST.nextToken();
                    if (ST.ttype == '/') {
                      if (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                        vn[loopInnerIdx] = (int) ST.nval - 1;
                      } else {
                        break;
                      }
                    } else {
                      ST.pushBack();
                    }
                  } else if (ST.ttype == '/' && ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                    vn[loopInnerIdx] = (int) ST.nval - 1;
                  } else {
                    break;
                  }
                } else {
                  ST.pushBack();
                }
                ++loopInnerIdx;
              }
              if (loopInnerIdx > 0) {
                ++lineCount;
                final IntVector l0 = new IntVector(loopInnerIdx);
                l0.assignFrom(l, loopInnerIdx);
                lines.addElement(l0);
              }
              while (ST.ttype != StreamTokenizer.TT_EOL && ST.ttype != StreamTokenizer.TT_EOF) {
                ST.nextToken();
              }
            } else if ("lc".equals(token)) {
              loopInnerIdx = 0;
              while (ST.nextToken() == StreamTokenizer.TT_NUMBER) {
                ST.pushBack();
                fdTemp = GraphicsParser.readNumber(ST);
                c[loopInnerIdx++] = (float) fdTemp;
              }
              if (loopInnerIdx == 3) {
                final Color vc = new Color(c[0], c[1], c[2]);
                if (lineColorIndex.size() <= lineColors.size() + 1) {
                  lineColorIndex.setSize(lineColors.size() + 1000);
                }
                lineColorIndex.setAt(lineColors.size(), lineCount);
                lineColors.addElement(vc);
              }
            } else if ("g".equals(token)) {
            }
            while (ST.ttype != StreamTokenizer.TT_EOL && ST.ttype != StreamTokenizer.TT_EOF) {
              ST.nextToken();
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
