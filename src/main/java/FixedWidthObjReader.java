/*
 * Reads a mesh from a text file whose lines are cut into fixed-width numeric columns. load creates
 * a mesh of kind 33 and hands it to parseFixed, which fills vertices and faces in place and
 * reports success; finish then switches on the display flags for that kind. parseFixed reads in
 * one forward pass: a header of four counts with an optional fifth field, a table of 2*ne
 * integers, nv vertices of three coordinates, and nfe face entries in which a non-positive entry
 * closes a face. Any parse failure yields false, which load turns into a null result.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Arrays;

public final class FixedWidthObjReader {
  public FixedWidthObjReader() {
  }
  /**
   * Turns on display flags by kind: vertices for 30, vertices and edges for 32, and for 33 edges
   * and faces after face attributes are ensured; any other kind is left unchanged. ObjReader.load
   * picks 33 for files with faces, 32 for lines and 30 otherwise.
   */
  public static void finish( final PolyMesh mesh) {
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
   * Returns a one-element array on success, and null for a null reader, an I/O error, a format
   * error reported by parseFixed, or a missing line.
   */
  public PolyMesh[] load( final BufferedReader r) {
    if (r == null) {
      return null;
    }
    final PolyMesh mesh = new PolyMesh();
    // parseFixed never sets the kind, and finish reads it to switch on edge and face display.
    mesh.setKind(33);
    try {
      if (!parseFixed(r, mesh)) {
        return null;
      }
    } catch (final IOException e) {
      e.printStackTrace();
      return null;
    } catch (final NullPointerException e) {
      // a missing line (empty or short file) leaves no token text
      return null;
    }
    finish(mesh);
    return new PolyMesh[]{mesh};
  }
  
  /**
   * Reads the whole file through one tokenizer and fills mesh in place; on a malformed header, a
   * wrong field count or a bad number it returns false with mesh partly filled. Each data block
   * starts on a fresh line.
   */
  public static boolean parseFixed(final BufferedReader r, final PolyMesh mesh)
      throws IOException {
    int fieldWidth, indexWidth;
    int k = 0, entry = 0, q = 0, ne, nv, nf, nfe, i = 0;
    // Number parsing is switched off by the ordinaryChars calls, and digits, sign, point, space
    // and letters become word characters, so each text line comes back as one word token holding
    // the whole line, spaces included, from which columns are cut by position.
    final StreamTokenizer tokenizer = new StreamTokenizer(r);
    tokenizer.wordChars('A', 'Z');
    tokenizer.wordChars('a', 'z');
    tokenizer.ordinaryChars('0', '0');
    tokenizer.ordinaryChars('1', '9');
    tokenizer.ordinaryChars('.', '.');
    tokenizer.ordinaryChars(' ', ' ');
    tokenizer.ordinaryChars('-', '-');
    tokenizer.ordinaryChars('+', '+');
    tokenizer.wordChars('0', '0');
    tokenizer.wordChars('1', '9');
    tokenizer.wordChars('.', '.');
    tokenizer.wordChars(' ', ' ');
    tokenizer.wordChars('-', '-');
    tokenizer.wordChars('+', '+');
    tokenizer.eolIsSignificant(true);
    // The first token is the header line.
    tokenizer.nextToken();
    int fileLineLength;
    fileLineLength = tokenizer.sval.length();
    String line = tokenizer.sval;
    k = 0;
    fieldWidth = 9;
    // try header field widths from 9 down to 5
    search:
    do {
      // A five-field header is recognised when the last column of the fifth field, index 5w-1,
      // holds 0, 5 or 8. Example: with w = 6 a 30-character header is checked at index 29.
      if (5 * fieldWidth <= fileLineLength) {
        if (line.charAt(5 * fieldWidth - 1) == '0' || line.charAt(5 * fieldWidth - 1) == '8'
            || line.charAt(5 * fieldWidth - 1) == '5') {
          for (i = 5 * fieldWidth - fieldWidth; i < (5 * fieldWidth); ++i) {
            if (line.charAt(i) == ' ') {}
            else if (line.charAt(i) == '0') {}
            else {}
          }
          // k = -1 records that a five-field layout was found; the break keeps the current
          // fieldWidth.
          k = -1;
          break;
        } else if (5 * fieldWidth < fileLineLength) {
          switch (line.charAt(5 * fieldWidth)) {
            case '0':
            case '5':
            case '8':
              for (i = 5 * fieldWidth - fieldWidth + 1; i <= 5 * fieldWidth; ++i) {
                if (line.charAt(i) == ' ') {}
                else if (line.charAt(i) == '0') {}
                else {}
              }
              k = -1;
              line = tokenizer.sval.substring(1, fileLineLength);
              fileLineLength--;
              break search;
          }
        }
      }
    } while (--fieldWidth > 4);
    int l2 = 0;
    // Without a five-field match the header must hold four equal fields: trailing spaces are
    // stripped (never below length 20), and the rest must be at least 20 long and divisible by 4.
    // Example: a 22-character line ending in two spaces trims to 20, giving fieldWidth 5.
    if (k != -1) {
      q = 0;
      do {
        --fileLineLength;
      } while ((line.charAt(fileLineLength) == ' ' || line.charAt(fileLineLength) == '\n')
          && (fileLineLength >= 19));
      ++fileLineLength;
      if (fileLineLength < 20) {
        return false;
      }
      if (fileLineLength % 4 != 0) {
        return false;
      }
      fieldWidth = fileLineLength / 4;
    } else {
      // q = 1 marks the five-field layout, which also makes vertices use fixed 12-character
      // columns; q = 0 reads them as space-separated numbers.
      q = 1;
    }
    try {
      // Each count is cut from its own fieldWidth-wide column and trimmed; a blank or non-numeric
      // field, or a header too short for the fields, fails the parse. The fifth field is only
      // checked for being a number.
      ne = Integer.parseInt(line.substring(0, 1 * fieldWidth).trim());
      nv = Integer.parseInt(line.substring(1 * fieldWidth, 2 * fieldWidth).trim());
      nf = Integer.parseInt(line.substring(2 * fieldWidth, 3 * fieldWidth).trim());
      nfe = Integer.parseInt(line.substring(3 * fieldWidth, 4 * fieldWidth).trim());
      if (q == 1) {
        Integer.parseInt(line.substring(4 * fieldWidth, 5 * fieldWidth).trim());
      }
    } catch (final NumberFormatException e) {
      return false;
    } catch (final StringIndexOutOfBoundsException e) {
      return false;
    }
    // The ne bound keeps 2 * ne from overflowing int in the loop below.
    if (ne < 0 || ne > Integer.MAX_VALUE / 2 || nv < 0 || nf < 0 || nfe < 0) {
      return false;
    }
    // The table starts with at most 16 slots and doubles on demand, capped at 2 * ne, so a huge
    // declared count allocates nothing up front. Values come 8 per line in header-width columns.
    int[] partTable = new int[Math.min(2 * ne, 16)];
    try {
      for (int v = 0; v < (2 * ne); ++v) {
        if (v % 8 == 0) {
          l2 = 0;
          // Two tokens per new line: the first is the end-of-line of the previous line, the second
          // is the next line's word token.
          tokenizer.nextToken();
          tokenizer.nextToken();
          line = tokenizer.sval;
        }
        if (v >= partTable.length) {
          partTable = Arrays.copyOf(partTable, (int) Math.min(2L * partTable.length, 2L * ne));
        }
        partTable[v] = Integer.parseInt(line.substring(l2 * fieldWidth, (l2 + 1) * fieldWidth).trim());
        ++l2;
      }
    } catch (final NumberFormatException e) {
      return false;
    } catch (final StringIndexOutOfBoundsException e) {
      return false;
    }
    // Vertices always get three coordinates here, whatever the layout.
    k = 3;
    mesh.setDim(k);
    mesh.setVertexCount(nv);
    final DoubleVector[] vertices = mesh.getVertices();
    int coordWidth;
    try {
      if (q == 1) {
        // Two vertices share a line in 12-character columns, so l2 resets only on even vertices
        // and the second vertex reads columns 36 to 71.
        for (int v = 0; v < nv; ++v) {
          coordWidth = 12;
          if (v % 2 == 0) {
            l2 = 0;
            tokenizer.nextToken();
            tokenizer.nextToken();
            line = tokenizer.sval;
          }
          for (int vk = 0; vk < k; ++vk) {
            vertices[v].data[vk] = Double.valueOf(line.substring(l2, (l2 + coordWidth)).trim());
            l2 = l2 + coordWidth;
          }
        }
      } else {
        // The free-format layout splits each line again with a second tokenizer in which spaces
        // separate tokens, '#' starts a comment and '/' is its own token; it is rebuilt on each
        // even vertex since two vertices share a line.
        StreamTokenizer lineTokenizer = null;
        for (int v = 0; v < nv; ++v) {
          coordWidth = 12;
          if (v % 2 == 0) {
            l2 = 0;
            tokenizer.nextToken();
            tokenizer.nextToken();
            line = tokenizer.sval;
            lineTokenizer = new StreamTokenizer(new StringReader(line));
            lineTokenizer.eolIsSignificant(true);
            lineTokenizer.wordChars('A', 'Z');
            lineTokenizer.wordChars('a', 'z');
            lineTokenizer.ordinaryChars('0', '0');
            lineTokenizer.ordinaryChars('1', '9');
            lineTokenizer.ordinaryChars('.', '.');
            lineTokenizer.ordinaryChars('-', '-');
            lineTokenizer.ordinaryChars('+', '+');
            lineTokenizer.wordChars('0', '0');
            lineTokenizer.wordChars('1', '9');
            lineTokenizer.wordChars('.', '.');
            lineTokenizer.wordChars('-', '-');
            lineTokenizer.wordChars('+', '+');
            lineTokenizer.ordinaryChars('/', '/');
            lineTokenizer.commentChar('#');
          }
          for (int vl = 0; vl < k; ++vl) {
            lineTokenizer.nextToken();
            vertices[v].data[vl] = Double.valueOf(lineTokenizer.sval.trim());
          }
        }
      }
    } catch (final NumberFormatException e) {
      return false;
    } catch (final StringIndexOutOfBoundsException e) {
      return false;
    }
    // The mesh is given nf faces, filled below in file order.
    mesh.setFaceVertexCount(-1);
    mesh.setFaceCount(nf);
    final IntVector[] faces = mesh.getFaces();
    indexWidth = 6;
    i = 0;
    k = 0;
    // face collects the 0-based indices of the face being built; it starts at 100 slots and
    // doubles when full.
    int[] face = new int[100];
    try {
      for (int v = 0; v < nfe; ++v) {
        // Face entries come 16 per line in 6-character columns.
        if (v % 16 == 0) {
          l2 = 0;
          tokenizer.nextToken();
          tokenizer.nextToken();
          line = tokenizer.sval;
        }
        entry = Integer.parseInt(line.substring(l2, l2 + indexWidth).trim());
        l2 = l2 + indexWidth;
        if (k >= face.length) {
          face = Arrays.copyOf(face, face.length * 2);
        }
        // a negative index closes the current face
        if (entry > 0) {
          // Positive entries are 1-based vertex numbers. Example: entries 4, 7, -9 give the face
          // [3, 6, 8], the negative entry supplying the last vertex and closing the face.
          face[k++] = entry - 1;
        } else {
          // More closing entries than the header's nf makes the file invalid; entries after the
          // last closing one are never stored.
          if (i >= nf) {
            return false;
          }
          face[k++] = -entry - 1;
          faces[i].setSize(k);
          faces[i].assignFrom(face, k);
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
