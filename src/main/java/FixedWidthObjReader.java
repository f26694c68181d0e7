import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Arrays;

public final class FixedWidthObjReader {
  public FixedWidthObjReader() {
  }
  public static void finish( final PolyMesh STR) {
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
    final PolyMesh strOut = new PolyMesh();
    strOut.setKind(33);
    try {
      if (!parseFixed(r, strOut)) {
        return null;
      }
    } catch (final IOException e) {
      e.printStackTrace();
      return null;
    } catch (final NullPointerException e) {
      // a missing line (empty or short file) leaves no token text
      return null;
    }
    finish(strOut);
    return new PolyMesh[]{strOut};
  }
  
  public static boolean parseFixed(final BufferedReader r, final PolyMesh strOut)
      throws IOException {
    int n1, n2;
    int k = 0, l = 0, q = 0, ne, nv, nf, nfe, i = 0;
    final StreamTokenizer ST = new StreamTokenizer(r);
    ST.wordChars('A', 'Z');
    ST.wordChars('a', 'z');
    ST.ordinaryChars('0', '0');
    ST.ordinaryChars('1', '9');
    ST.ordinaryChars('.', '.');
    ST.ordinaryChars(' ', ' ');
    ST.ordinaryChars('-', '-');
    ST.ordinaryChars('+', '+');
    ST.wordChars('0', '0');
    ST.wordChars('1', '9');
    ST.wordChars('.', '.');
    ST.wordChars(' ', ' ');
    ST.wordChars('-', '-');
    ST.wordChars('+', '+');
    ST.eolIsSignificant(true);
    ST.nextToken();
    int fileLineLength;
    fileLineLength = ST.sval.length();
    String vtemp = ST.sval;
    k = 0;
    n1 = 9;
    // try header field widths from 9 down to 5
    search:
    do {
      if (5 * n1 <= fileLineLength) {
        if (vtemp.charAt(5 * n1 - 1) == '0' || vtemp.charAt(5 * n1 - 1) == '8'
            || vtemp.charAt(5 * n1 - 1) == '5') {
          for (i = 5 * n1 - n1; i < (5 * n1); ++i) {
            if (vtemp.charAt(i) == ' ') {}
            else if (vtemp.charAt(i) == '0') {}
            else {}
          }
          k = -1;
          break;
        } else if (5 * n1 < fileLineLength) {
          switch (vtemp.charAt(5 * n1)) {
            case '0':
            case '5':
            case '8':
              for (i = 5 * n1 - n1 + 1; i <= 5 * n1; ++i) {
                if (vtemp.charAt(i) == ' ') {}
                else if (vtemp.charAt(i) == '0') {}
                else {}
              }
              k = -1;
              vtemp = ST.sval.substring(1, fileLineLength);
              fileLineLength--;
              break search;
          }
        }
      }
    } while (--n1 > 4);
    int l2 = 0;
    if (k != -1) {
      q = 0;
      do {
        --fileLineLength;
      } while ((vtemp.charAt(fileLineLength) == ' ' || vtemp.charAt(fileLineLength) == '\n')
          && (fileLineLength >= 19));
      ++fileLineLength;
      if (fileLineLength < 20) {
        return false;
      }
      if (fileLineLength % 4 != 0) {
        return false;
      }
      n1 = fileLineLength / 4;
    } else {
      q = 1;
    }
    try {
      ne = Integer.parseInt(vtemp.substring(0, 1 * n1).trim());
      nv = Integer.parseInt(vtemp.substring(1 * n1, 2 * n1).trim());
      nf = Integer.parseInt(vtemp.substring(2 * n1, 3 * n1).trim());
      nfe = Integer.parseInt(vtemp.substring(3 * n1, 4 * n1).trim());
      if (q == 1) {
        Integer.parseInt(vtemp.substring(4 * n1, 5 * n1).trim());
      }
    } catch (final NumberFormatException e) {
      return false;
    } catch (final StringIndexOutOfBoundsException e) {
      return false;
    }
    if (ne < 0 || ne > Integer.MAX_VALUE / 2 || nv < 0 || nf < 0 || nfe < 0) {
      return false;
    }
    int[] pn = new int[Math.min(2 * ne, 16)];
    try {
      for (int v = 0; v < (2 * ne); ++v) {
        if (v % 8 == 0) {
          l2 = 0;
          ST.nextToken();
          ST.nextToken();
          vtemp = ST.sval;
        }
        if (v >= pn.length) {
          pn = Arrays.copyOf(pn, (int) Math.min(2L * pn.length, 2L * ne));
        }
        pn[v] = Integer.parseInt(vtemp.substring(l2 * n1, (l2 + 1) * n1).trim());
        ++l2;
      }
    } catch (final NumberFormatException e) {
      return false;
    } catch (final StringIndexOutOfBoundsException e) {
      return false;
    }
    k = 3;
    strOut.setDim(k);
    strOut.setVertexCount(nv);
    final DoubleVector[] zv = strOut.getVertices();
    int l4;
    try {
      if (q == 1) {
        for (int v = 0; v < nv; ++v) {
          l4 = 12;
          if (v % 2 == 0) {
            l2 = 0;
            ST.nextToken();
            ST.nextToken();
            vtemp = ST.sval;
          }
          for (int vk = 0; vk < k; ++vk) {
            zv[v].data[vk] = Double.valueOf(vtemp.substring(l2, (l2 + l4)).trim());
            l2 = l2 + l4;
          }
        }
      } else {
        StreamTokenizer STVECOBUILD = null;
        for (int v = 0; v < nv; ++v) {
          l4 = 12;
          if (v % 2 == 0) {
            l2 = 0;
            ST.nextToken();
            ST.nextToken();
            vtemp = ST.sval;
            STVECOBUILD = new StreamTokenizer(new StringReader(vtemp));
            STVECOBUILD.eolIsSignificant(true);
            STVECOBUILD.wordChars('A', 'Z');
            STVECOBUILD.wordChars('a', 'z');
            STVECOBUILD.ordinaryChars('0', '0');
            STVECOBUILD.ordinaryChars('1', '9');
            STVECOBUILD.ordinaryChars('.', '.');
            STVECOBUILD.ordinaryChars('-', '-');
            STVECOBUILD.ordinaryChars('+', '+');
            STVECOBUILD.wordChars('0', '0');
            STVECOBUILD.wordChars('1', '9');
            STVECOBUILD.wordChars('.', '.');
            STVECOBUILD.wordChars('-', '-');
            STVECOBUILD.wordChars('+', '+');
            STVECOBUILD.ordinaryChars('/', '/');
            STVECOBUILD.commentChar('#');
          }
          for (int vl = 0; vl < k; ++vl) {
            STVECOBUILD.nextToken();
            zv[v].data[vl] = Double.valueOf(STVECOBUILD.sval.trim());
          }
        }
      }
    } catch (final NumberFormatException e) {
      return false;
    } catch (final StringIndexOutOfBoundsException e) {
      return false;
    }
    strOut.setFaceVertexCount(-1);
    strOut.setFaceCount(nf);
    final IntVector[] F = strOut.getFaces();
    n2 = 6;
    i = 0;
    k = 0;
    int[] f = new int[100];
    try {
      for (int v = 0; v < nfe; ++v) {
        if (v % 16 == 0) {
          l2 = 0;
          ST.nextToken();
          ST.nextToken();
          vtemp = ST.sval;
        }
        l = Integer.parseInt(vtemp.substring(l2, l2 + n2).trim());
        l2 = l2 + n2;
        if (k >= f.length) {
          f = Arrays.copyOf(f, f.length * 2);
        }
        // a negative index closes the current face
        if (l > 0) {
          f[k++] = l - 1;
        } else {
          if (i >= nf) {
            return false;
          }
          f[k++] = -l - 1;
          F[i].setSize(k);
          F[i].assignFrom(f, k);
          k = 0;
          ++i;
        }
      }
    } catch (final NumberFormatException e) {
      return false;
    } catch (final StringIndexOutOfBoundsException e) {
      return false;
    }
    return true;
  }
}
