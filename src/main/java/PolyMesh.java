/*
 * Holds a mesh of vertices, edges and faces, each stored in an array sized to a capacity with a
 * separate count of used entries, plus optional parallel arrays (colors, normals, textures,
 * attributes, weights, vector fields) and many display settings. Count setters grow the capacity
 * when needed, and capacity setters resize the main array and every optional array that is
 * non-null, so the parallel arrays stay as long as their capacity. The bulk setters copy exactly
 * count entries and silently ignore input that is shorter, so a caller sets the counts first and
 * the data second. write pushes the whole state and its display flags to a SurfaceRenderer.
 * computeFaceNormals and computeVertexNormals derive normals from cross products at face corners.
 */
import java.awt.Color;
import java.awt.Image;

/**
 * dim, kind, init, setFlag, clone and the boundary helpers come from PgGeometry; the methods here
 * read dim as the number of coordinates in vertices, normals and edge fields.
 */
public class PolyMesh extends PgGeometry {
	public boolean vertexVisible;
	public boolean showVertexLabels;
	public boolean showVertexIndices;
	public boolean showEdgeLabels;
	public boolean showEdgeIndices;
	public boolean showFaceLabels;
	/**
	 * When set, write also sends the edge width, edge colors, shininess and grid colors even if
	 * boundaries or sharp edges are hidden, and it raises its own renderer flag.
	 */
	public boolean writeAllOutlines;
	/**
	 * Defaults to true in init; switching it off through setSmoothShading computes face normals if
	 * there are none, and write ORs it into the face-lighting flag.
	 */
	public boolean smoothShading;

	/** vertex count */
	public int vertexCount;
	/** vertex capacity */
	public int vertexCapacity;
	/** vertex position array */
	public DoubleVector[] vertices;
	/** one string per vertex coordinate */
	public String[][] vertexStrings;
	/** vertex color array */
	public Color[] vertexColors;
	/** vertex normals array */
	public DoubleVector[] vertexNormals;
	/** vertex texture coordinates */
	public DoubleVector[] vertexTextures;
	/** per-vertex values, initialized with lineWidth */
	public DoubleVector vertexExtra;
	public boolean showVertices;
	public boolean showVertexOutline;
	public boolean showVertexExtra;
	public boolean showVertexColors;
	public boolean showVertexNormals;
	public boolean showVertexFrames;
	public boolean showGrid;
	/**
	 * Fill value for a newly created vertexExtra; write passes it to the renderer cast to int, so
	 * 2.7 becomes 2.
	 */
	public double lineWidth;
	public Color globalPointColor;
	public Color highlightColor;
	public double scaleY;
	public double scaleX;
	public Color ambientColor;

	/** number of vector fields */
	public int vertexFieldCount;
	/** dimension of the vectors of each field */
	public int[] vertexFieldDims;
	/**
	 * One array per field, holding one vector per vertex or per face as fieldOnFaces says;
	 * setVertexField sizes an entry, and setFieldValues copies only as many vectors as that entry
	 * already has.
	 */
	public DoubleVector[][] vertexFieldValues;
	public boolean[] fieldSelected;
	/**
	 * One color per entry of the matching vertexFieldValues array; ensureFieldColors keeps each
	 * row that long.
	 */
	public Color[][] vertexFieldColors;
	/**
	 * setVertexFieldCount gives every unnamed field a default name built from its index.
	 */
	public String[] fieldNames;
	public boolean showFields;
	/**
	 * setVertexFieldCount turns new fields on; existing fields keep their value.
	 */
	public boolean[] fieldEnabled;
	public boolean[] fieldMarked;
	/** true if the field belongs to the faces, false if to the vertices */
	public boolean[] fieldOnFaces;
	/**
	 * New fields start at 1.0 here and in fieldWeights.
	 */
	public double[] fieldScales;
	public double[] fieldWeights;
	public boolean[] fieldColored;
	/**
	 * One color per field; new fields start yellow.
	 */
	public Color[] fieldColors;

	public double pointSize;
	public Color backColor;
	public double transparency;
	public boolean transparent;
	/** dimension of texture coordinates */
	public int textureDim;
	public boolean showVertexTextures;
	public boolean showFaceTextures;
	public String textureName;
	/**
	 * When non-null, write crops it to textureBounds and sends its pixels to the renderer.
	 */
	public Image textureImage;
	public int textureMode;
	public int textureIndex;
	/** relative corners of the used part of the texture image */
	public DoubleVector[] textureBounds;
	public double fontSize;

	/** edge count */
	public int edgeCount;
	/** edge capacity */
	public int edgeCapacity;
	/** number of vertices in an edge, -1 for mixed edges */
	public int edgeVertexCount;
	/** edge array */
	public IntVector[] edges;
	/** edge color array */
	public Color[] edgeColors;
	/**
	 * One dim-sized vector per edge, kept at edgeCapacity entries by ensureEdgeFields whenever the
	 * edge capacity changes.
	 */
	public DoubleVector[] edgeFields;
	/** per-edge values, initialized with edgeWeight */
	public DoubleVector edgeWeights;
	public boolean showEdgeWeights;
	public boolean showEdges;
	public boolean showEdgeVertices;
	public boolean showEdgeNormals;
	public boolean showEdgeTangents;
	public boolean showEdgeColors;
	public boolean showEdgeArrows;
	public boolean showEdgeDirections;
	public Color globalLineColor;
	public Color secondaryColor;
	/**
	 * Fill value for a newly created edgeWeights vector; changing it later does not touch existing
	 * weights.
	 */
	public double edgeWeight;
	public double normalScale;
	public double edgeScale;
	public Color edgeColor;
	public int edgeAttributeCount;
	/**
	 * setEdgeAttributes copies the first edgeAttributeCount entries into this existing array.
	 */
	public IntVector[] edgeAttributes;

	public boolean showBoundaries;
	public boolean showBoundaryNodes;
	public boolean showBoundaryLabels;
	public boolean showBoundaryColors;
	public Color edgeBackColor;
	public Color edgeHighlight;
	public double edgeWidth;
	public boolean showSharpEdges;
	public boolean showSharpEdgeNodes;
	public Color gridBack;
	public Color gridOutline;
	public double shininess;

	/** number of vertices in a face, -1 for mixed faces */
	public int faceVertexCount;
	/**
	 * setFace and setFaces cap every face at this many vertices.
	 */
	public int maxFaceVertices = 300;
	/** Face count. */
	public int faceCount;
	/** Face capacity. */
	public int faceCapacity;
	/** Face vertex indices. */
	public IntVector[] faces;
	/** Face colors. */
	public Color[] faceColors;
	/** Face normals. */
	public DoubleVector[] faceNormals;
	/** texture coordinates of each vertex of each face */
	public DoubleVector[][] faceTextures;
	public boolean showFaces;
	public boolean showFaceOutlines;
	public boolean showFaceNormals;
	public boolean showFaceCenters;
	public boolean showFaceColors;
	public Color globalFaceColor;
	public Color outlineColor;
	public Color axisColor;
	/**
	 * A second per-face color array kept at faceCapacity entries, sent to the renderer beside
	 * faceColors.
	 */
	public Color[] faceColorsExtra;
	public boolean showFaceFrames;
	public boolean showFaceShadows;
	public boolean useFaceLighting;
	public boolean useFaceShading;
	public boolean useFaceSorting;
	public double edgeRadius;
	public double pointRadius;
	public Color labelColor;
	/** one entry per vertex of each face, -1 by default */
	public IntVector[] faceAttributes;
	/** vertex index lists of the face edges, as read from the file */
	public IntVector[] edgeIndices;
	public Color specularColor;
	public boolean silhouette;
	public boolean backface;
	public boolean colorSmooth;
	public boolean colorEdge;
	public boolean edgeColorInduced;
	public boolean hiddenSurface;
	/**
	 * Lets write raise the face-color flag even when showFaceColors is off, provided faceColors
	 * exists.
	 */
	public boolean shading;

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	/**
	 * Null clears the array; a vector with fewer than vertexCount values is ignored. Only the
	 * first vertexCount values are copied, so slots up to vertexCapacity keep their old value or
	 * the lineWidth fill.
	 */
	public void setVertexExtra(DoubleVector v) {
		if (v == null) {
			vertexExtra = null;
			return;
		}
		if (v.size() < vertexCount) {
			return;
		}
		ensureVertexExtra();
		vertexExtra.copyRange(0, v, 0, vertexCount);
	}

	/**
	 * A new vector gets vertexCapacity entries all set to lineWidth, e.g. capacity 4 and lineWidth
	 * 2 give [2, 2, 2, 2]; an existing vector is resized to the capacity, larger or smaller.
	 */
	public void ensureVertexExtra() {
		if (vertexExtra == null) {
			vertexExtra = new DoubleVector(vertexCapacity);
			vertexExtra.fill(lineWidth);
			return;
		}
		if (vertexExtra.size() != vertexCapacity) {
			vertexExtra.resize(vertexCapacity);
		}
	}

	public void setNormalScale(double d) {
		normalScale = d;
	}

	/**
	 * Indices outside 0..vertexCount-1 are ignored, as in the other attribute setters and clearers
	 * below.
	 */
	public void setVertexAttribute(int n, int val) {
		if (n < 0 || n > vertexCount-1) {
			return;
		}
		vertices[n].setAttribute(val);
	}

	/**
	 * Anything other than exactly two corners is ignored; the two corners are stored as clones,
	 * one per corner, and write reads their first two coordinates as fractions of the image size.
	 */
	public void setTextureBounds(DoubleVector[] bounds) {
		if (bounds == null || bounds.length != 2) {
			return;
		}
		textureBounds = new DoubleVector[2];
		textureBounds[0] = (DoubleVector) bounds[0].clone();
		textureBounds[1] = (DoubleVector) bounds[1].clone();
	}

	public void setShowFaceShadows(boolean b) {
		showFaceShadows = b;
	}

	public void setShowEdgeColors(boolean b) {
		showEdgeColors = b;
	}

	/**
	 * Null clears the array and input shorter than faceCount is ignored. The array is resized only
	 * when it is missing or too short, then the first faceCount colors are copied.
	 */
	public void setFaceColorsExtra(Color[] c) {
		if (c == null) {
			faceColorsExtra = null;
			return;
		}
		if (c.length < faceCount) {
			return;
		}
		if (faceColorsExtra == null || faceCount > faceColorsExtra.length) {
			ensureFaceColorsExtra();
		}
		ColorUtil.copyRange(faceColorsExtra, 0, c, 0, faceCount);
	}

	public void setEdgeColors(Color[] c) {
		if (c == null) {
			edgeColors = null;
			return;
		}
		if (c.length < edgeCount) {
			return;
		}
		if (edgeColors == null || edgeCount > edgeColors.length) {
			ensureEdgeColors();
		}
		ColorUtil.copyRange(edgeColors, 0, c, 0, edgeCount);
	}

	/**
	 * Resizes to faceCapacity in both directions, so shrinking the capacity also shortens this
	 * array.
	 */
	public void ensureFaceColorsExtra() {
		if (faceColorsExtra == null ||
				faceColorsExtra.length != faceCapacity) {
			faceColorsExtra = ColorUtil.resize(faceColorsExtra, faceCapacity);
		}
	}

	public void ensureEdgeColors() {
		if (edgeColors == null ||
				edgeColors.length != edgeCapacity) {
			edgeColors = ColorUtil.resize(edgeColors, edgeCapacity);
		}
	}

	public Color[] getFaceColorsExtra() {
		return faceColorsExtra;
	}

	public Color[] getEdgeColors() {
		return edgeColors;
	}

	public void setShowBoundaryColors(boolean b) {
		showBoundaryColors = b;
	}

	/**
	 * Bounds of the vertices; coordinates beyond the dimension
	 * are set to zero.
	 */
	public DoubleVector[] getBoundingBox() {
		// Returns null for a mesh with no vertices. Min and max are taken per coordinate over the
		// first vertexCount vertices, then coordinates from dim up to index 2 are zeroed, so the
		// boxes always carry three coordinates; e.g. dim 2 vertices (1,2) and (3,0) give
		// (1,2,0)..(3,0,0) after min (1,0) and max (3,2).
		if (vertexCount == 0) {
			return null;
		}
		DoubleVector[] bounds = super.createBoundaries();
		DoubleVector.minimumInto(bounds[0], vertices, vertexCount);
		DoubleVector.maximumInto(bounds[1], vertices, vertexCount);
		for (int d = this.dim; d < 3; d++) {
			bounds[0].data[d] = 0.0;
			bounds[1].data[d] = 0.0;
		}
		return bounds;
	}

	/**
	 * The 3-d bounds of the vertices, null for an empty mesh.
	 */
	public DoubleVector[] createBoundaries() {
		// Delegates to getBoundingBox, which calls the superclass createBoundaries directly, so
		// the override does not recurse.
		return getBoundingBox();
	}

	/**
	 * Color each face by the position of its center within the bounds.
	 */
	public boolean makeFaceColorsFromPosition() {
		// Each face center, built by PgGeometry.combine from the face's vertices, is placed
		// relative to the vertex bounds and each axis maps to one color channel; e.g. bounds
		// (0,0,0)..(2,4,1) and center (1,1,0.5) give RGB (0.5, 0.25, 0.5). Dimensions 1 and 2
		// leave the remaining channels at 0. With no faces nothing happens and true is returned.
		if (faceCount == 0) {
			return true;
		}
		ensureFaceColors();
		Color[] colors = getFaceColors();
		DoubleVector[] bounds = getBounds();
		double[] extent = DoubleVector.difference(bounds[1], bounds[0]).data;
		DoubleVector relative = new DoubleVector(dim);
		DoubleVector center = new DoubleVector(dim);
		for (int i=0; i<faceCount; i++) {
			relative.setDifference(PgGeometry.combine(center, vertices, faces[i].data), bounds[0]);
			if (dim == 1) {
				colors[i] = new Color((float) (relative.data[0] / extent[0]), 0.0F, 0.0F);
			} else if (dim == 2) {
				colors[i] = new Color((float) (relative.data[0] / extent[0]),
						(float) (relative.data[1] / extent[1]), 0.0F);
			} else if (dim >= 3) {
				colors[i] = new Color((float) (relative.data[0] / extent[0]),
						(float) (relative.data[1] / extent[1]),
						(float) (relative.data[2] / extent[2]));
			}
		}
		return true;
	}

	public void setShowBoundaries(boolean b) {
		showBoundaries = b;
	}

	/**
	 * Null, empty or too short input is ignored; otherwise the first edgeAttributeCount vectors
	 * are copied.
	 */
	public void setEdgeAttributes(IntVector[] newVector) {
		if (newVector == null || newVector.length == 0 ||
				newVector.length < edgeAttributeCount) {
			return;
		}
		IntVector.copyRange(edgeAttributes, 0, newVector, 0, edgeAttributeCount);
	}

	/**
	 * Null clears the attributes and input shorter than faceCount is ignored; ensureFaceAttributes
	 * runs first so each target has one entry per face vertex.
	 */
	public void setFaceAttributes(IntVector[] vecs) {
		if (vecs == null) {
			faceAttributes = null;
			return;
		}
		if (vecs.length < faceCount) {
			return;
		}
		ensureFaceAttributes();
		IntVector.copyRange(faceAttributes, 0, vecs, 0, faceCount);
	}

	/** Ensure that there is an entry for each vertex of each face */
	public void ensureFaceAttributes() {
		// With faceAttributes null or not faceCapacity long, the check is skipped and the array is
		// rebuilt. Otherwise the array is kept only if every face and attribute vector has data
		// and their lengths match.
		boolean resetVectors = false;
		if (faceAttributes != null &&
				faceAttributes.length == faceCapacity) {
			for (int i=0; i<faceCapacity; i++) {
				if (faceAttributes[i].data == null ||
						faces[i].data == null ||
						faceAttributes[i].data.length != faces[i].data.length) {
					resetVectors = true;
					break;
				}
			}
			if (resetVectors == false) {
				return;
			}
		}
		// entries of faces whose attribute vector is neither new nor resized are kept
		int[][] kept = new int[faceCapacity][];
		for (int i=0; faceAttributes != null && i<Math.min(faceAttributes.length, faceCapacity); i++) {
			kept[i] = faceAttributes[i].data;
		}
		// With mixed face sizes each attribute vector is sized to its own face; with a common size
		// all get faceVertexCount entries.
		if (faceVertexCount == -1) {
			faceAttributes = IntVector.resizeVectors(faceAttributes, faceCapacity);
			for (int i=0; i<faceCapacity; i++) {
				faceAttributes[i].setSize(faces[i].size());
			}
		}
		else {
			faceAttributes = IntVector.resizeVectors(
					faceAttributes, faceCapacity, faceVertexCount);
		}
		// Compares by identity: a vector that still holds its old data array keeps its values, a
		// new or reallocated one is filled with -1.
		for (int i=0; i<faceCapacity; i++) {
			if (faceAttributes[i].data != kept[i]) {
				faceAttributes[i].fill(-1);
			}
		}
	}

	public IntVector[] getFaceAttributes() {
		return faceAttributes;
	}

	/**
	 * Returns false for an index outside 0..faceCount-1 or a null vector. The size passed to
	 * setFaceSize is capped at maxFaceVertices, and setFaceSize ignores sizes below 3 or equal to
	 * the common count, leaving the face size unchanged in those cases before assign runs.
	 */
	public boolean setFace(int index, IntVector v) {
		if (index < 0 || index > faceCount-1) {
			return false;
		}
		if (v == null) {
			return false;
		}
		int n = v.size();
		if (n > maxFaceVertices) {
			n = maxFaceVertices;
		}
		setFaceSize(index, n);
		faces[index].assign(v);
		return true;
	}

	/**
	 * Returns the stored vector itself, so changes to it change the mesh; null for an index
	 * outside the used faces.
	 */
	public IntVector getFace(int n) {
		if (n < 0 || n >= faceCount) {
			return null;
		}
		return faces[n];
	}

	/**
	 * Set the number of vertices of the face "n".
	 * The face size must be at least 3.
	 */
	public void setFaceSize(int n, int size) {
		// A size equal to the common face size needs no per-face change.
		if (faceVertexCount == size) {
			return;
		}
		if (n < 0 || faceCount <= n) {
			return;
		}
		if (size < 3) {
			return;
		}
		// With a single face all faces may keep a common size.
		if (faceCount == 1) {
			// With one face, the common size simply follows that face, so the mesh stays uniform.
			setFaceVertexCount(size);
		}
		else if (faceVertexCount != -1) {
			// With several faces, one face changing size makes the sizes mixed, so the common
			// count becomes -1 before this face is resized.
			setFaceVertexCount(-1);
		}
		faces[n].setSize(size);
		if (faceAttributes != null) {
			// The face's attribute vector is resized with it and its entries are reset to -1.
			faceAttributes[n].setSize(size);
			faceAttributes[n].fill(-1);
		}
	}

	public void setShowEdgeDirections(boolean b) {
		showEdgeDirections = b;
	}

	public void setShowSharpEdges(boolean b) {
		showSharpEdges = b;
	}

	public void setPointSize(double d) {
		pointSize = d;
	}

	public void setTextureIndex(int n) {
		textureIndex = n;
	}

	public int getTextureIndex() {
		return textureIndex;
	}

	public void setShininess(double d) {
		shininess = d;
	}

	/**
	 * No bounds check on n; the field is given size vectors of dimension d, which is the length
	 * setFieldValues and ensureFieldColors later use.
	 */
	public void setVertexField(int n, int size, int d) {
		vertexFieldDims[n] = d;
		vertexFieldValues[n] = DoubleVector.ensureArrayDim(vertexFieldValues[n], size, d);
	}

	public void setShowVertexExtra(boolean b) {
		showVertexExtra = b;
	}

	/**
	 * Grows the edge count by one, growing capacity if needed, then stores the edge at the new
	 * last index and returns that index; a vertex count unlike the others makes the edge sizes
	 * mixed.
	 */
	public int addEdge(IntVector v) {
		setEdgeCount(edgeCount+1);
		setEdge(edgeCount-1, v);
		return edgeCount-1;
	}

	public void setShowVertexLabels(boolean b) {
		showVertexLabels = b;
	}

	public boolean isShowVertexLabels() {
		return showVertexLabels;
	}

	public void setTransparency(double d) {
		transparency = d;
	}

	public void setTransparent(boolean b) {
		transparent = b;
	}

	public void setGridBack(Color c) {
		gridBack = c;
	}

	public void setSecondaryColor(Color color) {
		secondaryColor = color;
	}

	/**
	 * Copies into the existing vertex rather than storing v, so the caller's vector is not shared;
	 * returns false for a bad index or null.
	 */
	public boolean setVertex(int n, DoubleVector v) {
		if (n < 0 || n > vertexCount-1) {
			return false;
		}
		if (v == null) {
			return false;
		}
		vertices[n].copyFrom(v);
		return true;
	}

	public DoubleVector getVertex(int n) {
		if (n < 0 || n > vertexCount-1) {
			return null;
		}
		return vertices[n];
	}

	public void clearVertexAttribute(int n, int val) {
		if (n < 0 || n > vertexCount-1) {
			return;
		}
		vertices[n].clearAttribute(val);
	}

	public void setFaceAttribute(int n, int val) {
		if (n < 0 || n > faceCount-1) {
			return;
		}
		faces[n].setAttribute(val);
	}

	public void clearFaceAttribute(int n, int val) {
		if (n < 0 || n > faceCount-1) {
			return;
		}
		faces[n].clearAttribute(val);
	}

	public void setEdgeAttribute(int n, int val) {
		if (n < 0 || n > edgeCount-1) {
			return;
		}
		edges[n].setAttribute(val);
	}

	public void clearEdgeAttribute(int n, int val) {
		if (n < 0 || n > edgeCount-1) {
			return;
		}
		edges[n].clearAttribute(val);
	}

	/**
	 * Set the global point, line and face colour.
	 */
	public void setGlobalColor(Color c) {
		setGlobalPointColor(c);
		setGlobalLineColor(c);
		setGlobalFaceColor(c);
	}

	public void setSpecularColor(Color c) {
		specularColor = c;
	}

	public void setSilhouette(boolean b) {
		silhouette = b;
	}

	public void setBackface(boolean b) {
		backface = b;
	}

	public void setColorSmooth(boolean b) {
		colorSmooth = b;
	}

	public void setColorEdge(boolean b) {
		colorEdge = b;
	}

	public void setEdgeColorInduced(boolean b) {
		edgeColorInduced = b;
	}

	public void setHiddenSurface(boolean b) {
		hiddenSurface = b;
	}

	public void setShading(boolean b) {
		shading = b;
	}

	/**
	 * Stores the result of PVector.cloneArray on the input rather than the input array; null
	 * clears it.
	 */
	public void setEdgeIndices(IntVector[] v) {
		if (v == null) {
			edgeIndices = null;
			return;
		}
		edgeIndices = (IntVector[]) PVector.cloneArray(v);
	}

	/**
	 * Call the superclass method and write out other attributes.
	 */
	public void write(SurfaceRenderer r) {
		// The superclass writes its own state first; the calls below add the mesh data and flags.
		super.write(r);

		r.setFlag(80, isShowVertexLabels());
		r.setFlag(81, isShowVertexIndices());
		r.setFlag(85, isVertexVisible());
		r.setFlag(50, showVertices);
		r.setFlag(51, showVertexOutline);
		r.setFlag(97, showVertexExtra);
		r.setVertexCount(vertexCount);
		r.setVertices(vertices);
		r.setGlobalPointColor(globalPointColor);
		r.setHighlightColor(highlightColor);
		r.setVertexColors(vertexColors);
		// The vertex-color flag is raised only when colors are shown and an array exists, so the
		// renderer is not asked to show absent colors.
		r.setFlag(91, showVertexColors && (vertexColors != null));
		r.setVertexNormals(vertexNormals);
		r.setScaleX(scaleX);
		r.setScaleY(scaleY);
		r.setAmbientColor(ambientColor);
		r.setFlag(60, showVertexNormals);
		r.setFlag(61, showVertexFrames);
		r.setFlag(74, showGrid);
		// The renderer takes an integer width, so fractions are dropped.
		r.setLineWidth((int) lineWidth);
		r.setVertexExtra(vertexExtra);
		r.setFlag(71, (vertexTextures != null) && showVertexTextures);

		if (textureImage != null) {
			int x1 = 0, y1 = 0;
			int sx = textureImage.getWidth(null);
			int sy = textureImage.getHeight(null);
			int x2 = sx, y2 = sy;
			if (textureBounds != null) {
				// crop the image to the relative texture bounds
				x1 = (int) (sx * textureBounds[0].get(0));
				y1 = (int) (sy * textureBounds[0].get(1));
				x2 = (int) (sx * textureBounds[1].get(0));
				y2 = (int) (sy * textureBounds[1].get(1));
			}
			sx = x2 - x1;
			sy = y2 - y1;
			// The crop size doubles as the scan width, so the pixel array is packed row after row
			// with no gap.
			int[] pixels = ConfigUtils.grabPixels(textureImage, x1, y1, sx, sy, null, 0, sx);
			r.setImageData(pixels, sx, sy, getTextureIndex(), getTextureMode());
		} else {
			// Without an image, width and height -1 are sent with the texture index and mode.
			r.setImageData(null, -1, -1, getTextureIndex(), getTextureMode());
		}

		r.setVertexTextures(vertexTextures);
		r.setPointSize(pointSize);
		r.setBackColor(backColor);
		r.setFlag(73, transparent);
		r.setTransparency(transparency);
		r.setVertexFieldCount(vertexFieldCount);
		r.setShowFields(showFields);

		// A field's entry count is faceCount for face fields and vertexCount for vertex fields;
		// every per-field array is read at index n, so they all need at least vertexFieldCount
		// entries.
		for (int n=0; n<vertexFieldCount; n++) {
			if (fieldOnFaces[n]) {
				r.setVertexField(n, faceCount, vertexFieldDims[n]);
			}
			else {
				r.setVertexField(n, vertexCount, vertexFieldDims[n]);
			}
			r.setFieldValues(n, vertexFieldValues[n]);
			r.setFieldOnFaces(n, fieldOnFaces[n]);
			r.setFieldMarked(n, fieldMarked[n]);
			r.setFieldEnabled(n, fieldEnabled[n]);
			r.setFieldColors(n, vertexFieldColors[n]);
			r.setFieldColored(n, fieldColored[n]);
			r.setFieldColor(n, fieldColors[n]);
			r.setFieldScale(n, fieldScales[n]);
			r.setFieldWeight(n, fieldWeights[n]);
		}

		r.setFlag(82, isShowEdgeLabels());
		r.setFlag(83, isShowEdgeIndices());

		r.setFlag(54, showEdges);
		r.setFlag(55, showEdgeVertices);
		r.setFlag(89, showEdgeArrows);
		r.setFlag(90, showEdgeDirections);

		r.setEdgeVertexCount(edgeVertexCount);
		r.setEdgeCount(edgeCount);
		r.setEdges(edges);
		r.setEdgeColors(edgeColors);
		r.setGlobalLineColor(globalLineColor);
		r.setFlag(93, showEdgeColors);
		r.setEdgeFields(edgeFields);
		r.setEdgeScale(edgeScale);

		r.setNormalScale(normalScale);
		r.setEdgeColor(edgeColor);
		r.setFlag(64, showEdgeNormals);
		r.setFlag(65, showEdgeTangents);
		r.setEdgeWeights(edgeWeights);
		r.setEdgeWeight(edgeWeight);
		r.setFlag(105, showEdgeWeights);
		r.setFlag(52, showBoundaries);
		r.setFlag(53, showBoundaryNodes);
		r.setFlag(94, showBoundaryLabels);

		r.setFlag(95, showBoundaryColors);
		// Boundary width and colors are sent only when boundaries are shown or all outlines are
		// written.
		if (showBoundaries || writeAllOutlines) {
			r.setEdgeWidth(edgeWidth);
			r.setEdgeBackColor(edgeBackColor);
			r.setEdgeHighlight(edgeHighlight);
		}

		r.setFlag(68, smoothShading);
		r.setFlag(88, writeAllOutlines);
		r.setFlag(58, showSharpEdges);
		r.setFlag(59, showSharpEdgeNodes);
		// Shininess and grid colors go out under the sharp-edge setting or writeAllOutlines, not
		// under their own flags.
		if (showSharpEdges || writeAllOutlines) {
			r.setShininess(shininess);
			r.setGridBack(gridBack);
			r.setGridOutline(gridOutline);
		}

		r.setFlag(84, isShowFaceLabels());
		r.setFlag(56, showFaces);
		r.setFlag(57, showFaceOutlines);
		r.setFaceVertexCount(faceVertexCount);
		r.setFaceCount(faceCount);

		r.setFaces(faces);
		// showFaceOutlines is written under two flags.
		r.setFlag(104, showFaceOutlines);
		r.setFaceAttributes(faceAttributes);
		// Smooth shading turns on face lighting in the renderer even if useFaceLighting is off.
		r.setFlag(101, isUseFaceLighting() || smoothShading);
		r.setFlag(102, isUseFaceShading());
		r.setFlag(103, isUseFaceSorting());

		// The face-color flag needs colors to exist and either showFaceColors or shading to be
		// set.
		r.setFlag(96, (isShowFaceColors() || shading) && (faceColors != null));
		r.setFaceColors(faceColors);
		r.setFlag(99, showFaceFrames);
		r.setFlag(100, showFaceShadows);
		r.setFaceColorsExtra(faceColorsExtra);
		r.setFlag(62, showFaceNormals);
		r.setFlag(63, showFaceCenters);
		r.setFaceNormals(faceNormals);
		r.setPointRadius(pointRadius);
		r.setEdgeRadius(edgeRadius);
		r.setLabelColor(labelColor);
		r.setFontSize(fontSize);
		r.setFlag(72, (faceTextures != null) && showFaceTextures);
		r.setFaceTextures(faceTextures);
		r.setGlobalFaceColor(globalFaceColor);
		r.setAxisColor(axisColor);
		r.setOutlineColor(outlineColor);
	}

	public void setShowFaceNormals(boolean b) {
		showFaceNormals = b;
	}

	public boolean isShowFaceNormals() {
		return showFaceNormals;
	}

	public void setShowVertexNormals(boolean b) {
		showVertexNormals = b;
	}

	/**
	 * Null clears the normals and an array shorter than faceCount is ignored; otherwise the first
	 * faceCount normals are copied into arrays sized by ensureFaceNormals.
	 */
	public void setFaceNormals(DoubleVector[] lis) {
		if (lis == null) {
			faceNormals = null;
			return;
		}
		if (lis.length < faceCount) {
			return;
		}
		ensureFaceNormals();
		DoubleVector.copyArrayRange(faceNormals, 0, lis, 0, faceCount);
	}

	/**
	 * Same rules as setFaceNormals, with vertexCount and ensureVertexNormals.
	 */
	public void setVertexNormals(DoubleVector[] lis) {
		if (lis == null) {
			vertexNormals = null;
			return;
		}
		if (lis.length < vertexCount) {
			return;
		}
		ensureVertexNormals();
		DoubleVector.copyArrayRange(vertexNormals, 0, lis, 0, vertexCount);
	}

	/**
	 * Rebuilds when the array is missing, not faceCapacity long, or its first normal has a size
	 * other than dim; only the first entry is checked, so a change of dim, e.g. from 3 to 2, is
	 * caught through it.
	 */
	public void ensureFaceNormals() {
		if (faceNormals == null ||
				faceNormals.length != faceCapacity ||
				(faceNormals.length > 0 &&
				faceNormals[0] != null &&
				faceNormals[0].size() != dim)) {
			faceNormals = DoubleVector.ensureArrayDim(
					faceNormals, faceCapacity, dim);
		}
	}

	/**
	 * Same test as ensureFaceNormals, against vertexCapacity and dim.
	 */
	public void ensureVertexNormals() {
		if (vertexNormals == null ||
				vertexNormals.length != vertexCapacity ||
				(vertexNormals.length > 0 &&
				vertexNormals[0] != null &&
				vertexNormals[0].size() != dim)) {
			vertexNormals = DoubleVector.ensureArrayDim(
					vertexNormals, vertexCapacity, dim);
		}
	}

	public DoubleVector[] getFaceNormals() {
		return faceNormals;
	}

	public DoubleVector[] getVertexNormals() {
		return vertexNormals;
	}

	public void setFieldName(int index, String name) {
		fieldNames[index] = name;
	}

	public void setEdgeRadius(double d) {
		edgeRadius = d;
	}

	public void setScaleY(double d) {
		scaleY = d;
	}

	public boolean isVertexVisible() {
		return vertexVisible;
	}

	public void setShowFields(boolean b) {
		showFields = b;
	}

	public void setShowFaceTextures(boolean b) {
		showFaceTextures = b;
	}

	public void setShowVertexTextures(boolean b) {
		showVertexTextures = b;
	}

	public void setShowFaceColors(boolean b) {
		showFaceColors = b;
	}

	public boolean isShowFaceTextures() {
		return showFaceTextures;
	}

	public boolean isShowVertexTextures() {
		return showVertexTextures;
	}

	public boolean isShowFaceColors() {
		return showFaceColors;
	}

	public void setShowBoundaryLabels(boolean b) {
		showBoundaryLabels = b;
	}

	public void setShowVertexColors(boolean tf) {
		showVertexColors = tf;
	}

	/**
	 * Null clears the colors, input shorter than faceCount is ignored, and the array is resized
	 * only when missing or too short before faceCount colors are copied.
	 */
	public void setFaceColors(Color[] c) {
		if (c == null) {
			faceColors = null;
			return;
		}
		if (c.length < faceCount) {
			return;
		}
		if (faceColors == null || faceCount > faceColors.length) {
			ensureFaceColors();
		}
		ColorUtil.copyRange(faceColors, 0, c, 0, faceCount);
	}

	/**
	 * Unlike setFaceColors this always calls ensureVertexColors, so the array ends up exactly
	 * vertexCapacity long.
	 */
	public void setVertexColors(Color[] c) {
		if (c == null) {
			vertexColors = null;
			return;
		}
		if (c.length < vertexCount) {
			return;
		}
		ensureVertexColors();
		ColorUtil.copyRange(vertexColors, 0, c, 0, vertexCount);
	}

	/**
	 * Resizes to faceCapacity in either direction; makeFaceColorsFromPosition relies on it before
	 * writing colors.
	 */
	public void ensureFaceColors() {
		if (faceColors == null ||
				faceColors.length != faceCapacity) {
			faceColors = ColorUtil.resize(faceColors, faceCapacity);
		}
	}

	public void ensureVertexColors() {
		if (vertexColors == null ||
				vertexColors.length != vertexCapacity) {
			vertexColors = ColorUtil.resize(vertexColors, vertexCapacity);
		}
	}

	public Color[] getFaceColors() {
		return faceColors;
	}

	/**
	 * Like getBoundingBox but built on createBoundary and without zeroing coordinates beyond dim;
	 * null for a mesh with no vertices.
	 */
	public DoubleVector[] getBounds() {
		if (vertexCount == 0) {
			return null;
		}
		DoubleVector[] bounds = super.createBoundary();
		DoubleVector.minimumInto(bounds[0], vertices, vertexCount);
		DoubleVector.maximumInto(bounds[1], vertices, vertexCount);
		return bounds;
	}

	public void setVertexVisible(boolean b) {
		vertexVisible = b;
	}

	public void setUseFaceLighting(boolean b) {
		useFaceLighting = b;
	}

	public boolean isUseFaceLighting() {
		return useFaceLighting;
	}

	/**
	 * Switching smooth shading off computes missing face normals.
	 */
	public void setSmoothShading(boolean smoothShading) {
		// Setting the current value does nothing, so normals are only computed on an actual switch
		// from on to off.
		if (this.smoothShading == smoothShading) {
			return;
		}
		this.smoothShading = smoothShading;
		// Face normals are computed only if none exist; computeFaceNormals does nothing when there
		// are no faces or dim is 1 or 2.
		if (!this.smoothShading && faceNormals == null) {
			computeFaceNormals();
		}
	}

	public boolean isSmoothShading() {
		return smoothShading;
	}

	public void setShowEdgeTangents(boolean b) {
		showEdgeTangents = b;
	}

	public void setFlag(int flag, boolean b) {
		// Only flag 50 is handled here, through setShowVertices; every other flag goes to the
		// superclass.
		switch (flag) {
			case 50:
				setShowVertices(b);
				return;
			default:
				super.setFlag(flag, b);
				return;
		}
	}

	public void setTextureImage(Image image) {
		textureImage = image;
	}

	public void setShowEdges(boolean b) {
		showEdges = b;
	}

	/**
	 * Null, empty or too short input sets the edge capacity to 0, which also drops edgeCount to 0.
	 * Otherwise each used edge is first resized to its incoming size so copyRange has room, then
	 * edgeCount edges are copied; edgeVertexCount is left as it was.
	 */
	public void setEdges(IntVector[] newVector) {
		if (newVector == null || newVector.length == 0 ||
				newVector.length < edgeCount) {
			setEdgeCapacity(0);
			return;
		}
		for (int i=0; i<edgeCount; i++) {
			edges[i].setSize(newVector[i].size());
		}
		IntVector.copyRange(edges, 0, newVector, 0, edgeCount);
	}

	public void setEdgeScale(double d) {
		edgeScale = d;
	}

	public void setEdgeWeight(double d) {
		edgeWeight = d;
	}

	public double getEdgeWeight() {
		return edgeWeight;
	}

	/**
	 * Edges are resized with the common vertex count when there is one, else each keeps its own
	 * size. Optional per-edge arrays that exist follow the new capacity, and edgeCount is clamped
	 * so it never exceeds capacity.
	 */
	public void setEdgeCapacity(int n) {
		if (edgeCapacity == n) {
			return;
		}
		edgeCapacity = n;
		if (edgeVertexCount > -1) {
			edges = IntVector.resizeVectors(edges,
					edgeCapacity, edgeVertexCount);
		}
		else {
			edges = IntVector.resizeVectors(edges, edgeCapacity);
		}
		if (edgeColors != null) {
			ensureEdgeColors();
		}
		if (edgeFields != null) {
			ensureEdgeFields();
		}
		if (edgeWeights != null) {
			ensureEdgeWeights();
		}
		if (edgeCount > edgeCapacity) {
			edgeCount = edgeCapacity;
		}
	}

	/**
	 * A count of -1 only records mixed sizes; any other count resizes every edge up to
	 * edgeCapacity, including unused slots.
	 */
	public void setEdgeVertexCount(int cnt) {
		if (cnt > -1) {
			for (int i=0; i<edgeCapacity; i++) {
				edges[i].setSize(cnt);
			}
		}
		edgeVertexCount = cnt;
	}

	public IntVector[] getEdges() {
		return edges;
	}

	public void setPointRadius(double d) {
		pointRadius = d;
	}

	public void setEdgeWidth(double d) {
		edgeWidth = d;
	}

	public void setScaleX(double d) {
		scaleX = d;
	}

	public void setLineWidth(double d) {
		lineWidth = d;
	}

	public double getLineWidth() {
		return lineWidth;
	}

	/**
	 * Set the "n"-th edge, enlarging the edge count if necessary.
	 */
	public boolean setEdge(int n, IntVector v) {
		if (n < 0) {
			return false;
		}
		if (v == null) {
			return false;
		}
		// Setting past the end grows edgeCount to n+1, growing capacity if needed; edges skipped
		// over keep whatever data they had.
		if (n >= edgeCount) {
			setEdgeCount(n+1);
		}
		int c = v.size();
		edges[n].setSize(c);
		edges[n].assign(v);
		// Once sizes differ the count stays -1; a later edge matching the others does not restore
		// it.
		if (edgeVertexCount != c) {
			// edges no longer share a common vertex count
			edgeVertexCount = -1;
		}
		return true;
	}

	public IntVector getEdge(int n) {
		if (n < 0 || n >= edgeCount) {
			return null;
		}
		return edges[n];
	}

	public void setShowVertices(boolean b) {
		showVertices = b;
	}

	/**
	 * Both empty input and an empty mesh mean nothing to do. The input must hold at least
	 * vertexCount vectors and its first vector must have dim coordinates; only the first vector is
	 * checked before vertexCount vectors are copied.
	 */
	public void setVertices(DoubleVector[] lis) {
		if ((lis == null || lis.length == 0) &&
				vertexCount == 0) {
			return;
		}
		if (lis == null || lis.length == 0 || lis.length < vertexCount) {
			return;
		}
		if (lis[0] == null) {
			return;
		}
		if (lis[0].size() != getDim()) {
			return;
		}
		DoubleVector.copyArrayRange(vertices, 0, lis, 0, vertexCount);
	}

	/**
	 * Vertices are reallocated to the new capacity with dim coordinates, vertexCount is clamped to
	 * it, and each optional per-vertex array that exists is resized to match.
	 */
	public void setVertexCapacity(int n) {
		if (vertexCapacity == n) {
			return;
		}
		vertexCapacity = n;
		vertices = DoubleVector.ensureArrayDim(vertices, vertexCapacity, dim);

		if (vertexCount > vertexCapacity) {
			vertexCount = vertexCapacity;
		}
		// adjust other vertex arrays
		if (vertexColors != null) {
			ensureVertexColors();
		}
		if (vertexNormals != null) {
			ensureVertexNormals();
		}
		if (vertexExtra != null) {
			ensureVertexExtra();
		}
		if (vertexTextures != null) {
			ensureVertexTextures();
		}
	}

	public DoubleVector[] getVertices() {
		return vertices;
	}

	/**
	 * Every vertex up to vertexCapacity is resized before dim changes. Other dim-sized arrays are
	 * not touched here; ensureFaceNormals and ensureVertexNormals rebuild theirs when they find a
	 * first entry of the old size.
	 */
	public void setDimension(int d) {
		for (int i=0; i<vertexCapacity; i++) {
			vertices[i].resize(d);
		}
		super.setDim(d);
	}

	public boolean setFieldScale(int n, double d) {
		fieldScales[n] = d;
		return true;
	}

	public void setOutlineColor(Color c) {
		outlineColor = c;
	}

	public void setAxisColor(Color c) {
		axisColor = c;
	}

	public void setEdgeHighlight(Color c) {
		edgeHighlight = c;
	}

	public void setEdgeColor(Color c) {
		edgeColor = c;
	}

	public void setGlobalLineColor(Color c) {
		globalLineColor = c;
	}

	public Color getGlobalLineColor() {
		return globalLineColor;
	}

	public void setHighlightColor(Color c) {
		highlightColor = c;
	}

	public void setShowEdgeLabels(boolean b) {
		showEdgeLabels = b;
	}

	public boolean isShowEdgeLabels() {
		return showEdgeLabels;
	}

	public void setShowFaces(boolean b) {
		showFaces = b;
	}

	public void setFieldOnFaces(int n, boolean tf) {
		fieldOnFaces[n] = tf;
	}

	public void setFaces(IntVector[] lis) {
		// An empty mesh given no faces has nothing to change; input shorter than faceCount is
		// ignored.
		if ((lis == null || lis.length == 0) && faceCount == 0) {
			return;
		}
		if (lis == null || lis.length < faceCount) {
			return;
		}

		int newVertexCount = 0;
		// The first face's size is the candidate common count; a size below 3 marks the faces as
		// mixed from the start.
		int fvc = lis[0].size();		// common face vertex count
		if (fvc < 3) {
			fvc = -1;
		}
		for (int i=0; i<faceCount; i++) {
			int fc = lis[i].size();
			// Faces larger than maxFaceVertices are stored with maxFaceVertices entries.
			if (fc > maxFaceVertices) {
				newVertexCount = fc;
				fc = maxFaceVertices;
			}
			// A face and its attribute vector are resized only when the size changes.
			if (fc != faces[i].size()) {
				faces[i].setSize(fc);
				if (faceAttributes != null) {
					faceAttributes[i].setSize(fc);
				}
			}
			// A face size different from the candidate makes the faces mixed; e.g. sizes 3, 3, 4
			// give -1, while sizes 4, 4, 4 give 4.
			if (fvc != -1 && fc != fvc) {
				fvc = -1;
			}
		}
		if (faceVertexCount != fvc) {
			// Switching to a common count resizes every face up to faceCapacity and resets
			// attributes to -1, before the indices are copied below.
			setFaceVertexCount(fvc);
		}
		IntVector.copyRange(faces, 0, lis, 0, faceCount);
	}

	public void setTextureName(String n) {
		textureName = n;
	}

	public String getTextureName() {
		return textureName;
	}

	/**
	 * Faces are reallocated with the common size if there is one, else per face.
	 */
	public void setFaceCapacity(int n) {
		if (faceCapacity == n) {
			return;
		}
		faceCapacity = n;
		if (faceVertexCount > -1) {
			// all faces have the same size "faceVertexCount"
			faces = IntVector.resizeVectors(
					faces, n, faceVertexCount);
		}
		else {
			faces = IntVector.resizeVectors(faces, n);
		}
		// Runs whether or not faceAttributes exists, so after a capacity change there is one
		// attribute vector per face with one entry per face vertex.
		ensureFaceAttributes();
		if (faceNormals != null) {
			ensureFaceNormals();
		}
		if (faceColors != null) {
			ensureFaceColors();
		}
		if (faceColorsExtra != null) {
			ensureFaceColorsExtra();
		}
		// faceCount is clamped so it never exceeds faceCapacity; the remaining optional face
		// arrays that exist follow the new capacity.
		if (faceCapacity < faceCount) {
			faceCount = faceCapacity;
		}
		if (faceTextures != null) {
			ensureFaceTextures();
		}
	}

	/**
	 * Set the common number of vertices of all faces,
	 * -1 for faces of mixed size. Other values below 3 are ignored.
	 */
	public void setFaceVertexCount(int faceVertexCount) {
		if (faceVertexCount == this.faceVertexCount) {
			return;
		}
		// Values below 3 other than -1 are ignored, as is the current value.
		if (faceVertexCount != -1 && faceVertexCount < 3) {
			return;
		}
		this.faceVertexCount = faceVertexCount;

		if (faceVertexCount == -1) {
			// For mixed sizes, used faces keep their sizes and unused slots up to capacity are
			// emptied; e.g. capacity 5 and count 3 empty faces 3 and 4.
			for (int i=faceCount; i<faceCapacity; i++) {
				faces[i].setSize(0);
				if (faceAttributes != null) {
					faceAttributes[i].setSize(0);
				}
			}
		}
		else {
			// A common count resizes every face slot up to capacity and resets each attribute
			// vector to -1.
			for (int i=0; i<faceCapacity; i++) {
				faces[i].setSize(faceVertexCount);
				if (faceAttributes != null) {
					faceAttributes[i].setSize(faceVertexCount);
					faceAttributes[i].fill(-1);
				}
			}
		}
	}

	public IntVector[] getFaces() {
		return faces;
	}

	public void setFieldMarked(int n, boolean tf) {
		fieldMarked[n] = tf;
	}

	public void setUseFaceSorting(boolean b) {
		useFaceSorting = b;
	}

	public boolean isUseFaceSorting() {
		return useFaceSorting;
	}

	public void setUseFaceShading(boolean b) {
		useFaceShading = b;
	}

	public boolean isUseFaceShading() {
		return useFaceShading;
	}

	public void setShowEdgeWeights(boolean b) {
		showEdgeWeights = b;
	}

	/**
	 * A new vector is filled with edgeWeight, e.g. capacity 3 and weight 1 give [1, 1, 1]; an
	 * existing one is resized to edgeCapacity.
	 */
	public void ensureEdgeWeights() {
		if (edgeWeights == null) {
			edgeWeights = new DoubleVector(edgeCapacity);
			edgeWeights.fill(edgeWeight);
		}
		else if (edgeWeights.size() != edgeCapacity) {
			edgeWeights.resize(edgeCapacity);
		}
	}

	/**
	 * Null clears the weights and a vector shorter than edgeCount is ignored; only edgeCount
	 * values are copied.
	 */
	public void setEdgeWeights(DoubleVector v) {
		if (v == null) {
			edgeWeights = null;
			return;
		}
		if (v.size() < edgeCount) {
			return;
		}
		ensureEdgeWeights();
		edgeWeights.copyRange(0, v, 0, edgeCount);
	}

	public void setShowFaceLabels(boolean b) {
		showFaceLabels = b;
	}

	public void setShowEdgeIndices(boolean b) {
		showEdgeIndices = b;
	}

	public void setShowVertexIndices(boolean b) {
		showVertexIndices = b;
	}

	public boolean isShowFaceLabels() {
		return showFaceLabels;
	}

	public boolean isShowEdgeIndices() {
		return showEdgeIndices;
	}

	public boolean isShowVertexIndices() {
		return showVertexIndices;
	}

	/**
	 * Each entry must hold one texture coordinate per vertex of its face.
	 */
	public void setFaceTextures(DoubleVector[][] faceField) {
		// Null clears the face textures.
		if (faceField == null) {
			faceTextures = null;
			return;
		}
		if (faceField.length < faceCount) {
			return;
		}
		// Every used face must have exactly one coordinate vector per vertex; one mismatch rejects
		// the whole input before anything is copied.
		for (int face=0; face<faceCount; face++) {
			if (faceField[face] == null ||
					faceField[face].length != faces[face].size()) {
				return;
			}
		}
		// Each face's texture array is sized to that face with textureDim coordinates before
		// copying.
		ensureFaceTextures();
		for (int face=0; face<faceCount; face++) {
			DoubleVector.copyArrayRange(faceTextures[face], 0,
					faceField[face], 0, faces[face].size());
		}
	}

	public void setBackColor(Color c) {
		backColor = c;
	}

	/**
	 * Null clears the array and input shorter than vertexCount is ignored; arrays are sized by
	 * ensureVertexTextures to textureDim coordinates.
	 */
	public void setVertexTextures(DoubleVector[] lis) {
		if (lis == null) {
			vertexTextures = null;
			return;
		}
		if (lis.length < vertexCount) {
			return;
		}
		ensureVertexTextures();
		DoubleVector.copyArrayRange(vertexTextures, 0, lis, 0, vertexCount);
	}

	public void setLabelColor(Color c) {
		labelColor = c;
	}

	public void setGlobalFaceColor(Color c) {
		globalFaceColor = c;
	}

	/**
	 * Fields below min(n, old count) keep their values, colors, names and settings; fields beyond
	 * the old count start with no entries and defaults, and shrinking drops the trailing fields.
	 * E.g. going from 1 to 3 keeps field 0 and adds two empty, enabled fields with scale and
	 * weight 1 and yellow color.
	 */
	public void setVertexFieldCount(int n) {
		if (n == vertexFieldCount) {
			return;
		}
		DoubleVector[][] tmp = new DoubleVector[n][];
		// keep existing field values
		for (int i=0; i<Math.min(n, vertexFieldCount); i++) {
			tmp[i] = vertexFieldValues[i];
		}
		// new fields start empty
		for (int i=Math.min(n, vertexFieldCount); i<n; i++) {
			tmp[i] = new DoubleVector[0];
		}
		vertexFieldValues = tmp;

		// Color rows of new fields stay null until setFieldColors or ensureFieldColors creates
		// them.
		Color[][] ctmp = new Color[n][];
		for (int i=0; i<Math.min(n, vertexFieldCount); i++) {
			ctmp[i] = vertexFieldColors[i];
		}
		vertexFieldColors = ctmp;

		vertexFieldDims = ArrayUtils.resize(vertexFieldDims, n);

		fieldNames = ArrayUtils.resize(fieldNames, n);
		// Only unnamed entries get the default name, so names already set survive the resize.
		for (int i=0; i<n; i++) {
			if (fieldNames[i] == null) {
				fieldNames[i] = "vf[" + i + "]";
			}
		}

		fieldSelected = ArrayUtils.resize(fieldSelected, n);

		fieldEnabled = ArrayUtils.resize(fieldEnabled, n);

		fieldMarked = ArrayUtils.resize(fieldMarked, n);

		fieldColored = ArrayUtils.resize(fieldColored, n);
		// These boolean defaults apply only when fields are added; on shrink the loop does not
		// run.
		if (n > vertexFieldCount) {
			for (int i=vertexFieldCount; i<n; i++) {
				fieldSelected[i] = false;
				fieldEnabled[i] = true;
				fieldMarked[i] = false;
				fieldColored[i] = false;
			}
		}

		fieldOnFaces = ArrayUtils.resize(fieldOnFaces, n);
		fieldScales = ArrayUtils.resize(fieldScales, n);
		fieldWeights = ArrayUtils.resize(fieldWeights, n);
		fieldColors = ColorUtil.resize(fieldColors, n);

		// only the new fields get the default scale, weight and colour
		for (int i=vertexFieldCount; i<n; i++) {
			fieldWeights[i] = 1.0;
			fieldScales[i] = 1.0;
			fieldColors[i] = Color.yellow;
		}
		vertexFieldCount = n;
	}

	/**
	 * The outer array is replaced when missing or not faceCapacity long, then each face gets one
	 * textureDim-sized vector per vertex, so it must run again after face sizes change.
	 */
	public void ensureFaceTextures() {
		if (faceTextures == null || faceTextures.length != faceCapacity) {
			faceTextures = new DoubleVector[faceCapacity][];
		}
		for (int i=0; i<faceCapacity; i++) {
			faceTextures[i] = DoubleVector.ensureArrayDim(faceTextures[i],
					faces[i].size(), textureDim);
		}
	}

	/**
	 * Same rule as ensureVertexNormals, with textureDim in place of dim.
	 */
	public void ensureVertexTextures() {
		if (vertexTextures == null ||
				vertexTextures.length != vertexCapacity ||
				(vertexTextures.length > 0 &&
				vertexTextures[0] != null &&
				vertexTextures[0].size() != textureDim)) {
			vertexTextures = DoubleVector.ensureArrayDim(
					vertexTextures, vertexCapacity, textureDim);
		}
	}

	public DoubleVector[][] getFaceTextures() {
		return faceTextures;
	}

	public void setEdgeBackColor(Color c) {
		edgeBackColor = c;
	}

	public void setAmbientColor(Color c) {
		ambientColor = c;
	}

	public void setGlobalPointColor(Color c) {
		globalPointColor = c;
	}

	/**
	 * An index outside the fields is ignored. Null removes the field's colors and clears its
	 * colored setting; otherwise the input must cover every entry of the field's values and that
	 * many colors are copied.
	 */
	public void setFieldColors(int index, Color[] c) {
		if (index < 0 || vertexFieldCount <= index) {
			return;
		}
		if (c == null) {
			vertexFieldColors[index] = null;
			fieldColored[index] = false;
			return;
		}
		if (c != null && c.length < vertexFieldValues[index].length) {
			return;
		}
		ensureFieldColors(index);
		ColorUtil.copyRange(vertexFieldColors[index], 0, c, 0,
				vertexFieldValues[index].length);
	}

	/**
	 * Sizes the row to the field's current entry count, so it must run again after setVertexField
	 * changes that count.
	 */
	public void ensureFieldColors(int index) {
		if (index < 0 || vertexFieldCount <= index) {
			return;
		}
		if (vertexFieldColors[index] == null ||
				vertexFieldColors[index].length != vertexFieldValues[index].length) {
			vertexFieldColors[index] = ColorUtil.resize(
					vertexFieldColors[index], vertexFieldValues[index].length);
		}
	}

	public void setFieldColored(int n, boolean tf) {
		fieldColored[n] = tf;
	}

	/**
	 * Grows the face count by one and fills the new last face through setFace, returning its
	 * index.
	 */
	public int addFace(IntVector v) {
		setFaceCount(faceCount+1);
		setFace(faceCount-1, v);
		return faceCount-1;
	}

	public void setWriteAllOutlines(boolean b) {
		writeAllOutlines = b;
	}

	public void setShowFaceOutlines(boolean b) {
		showFaceOutlines = b;
	}

	/**
	 * Raising the count past capacity grows capacity first; lowering the count leaves capacity and
	 * the arrays as they are.
	 */
	public void setFaceCount(int count) {
		if (count > faceCapacity) {
			setFaceCapacity(count);
		}
		faceCount = count;
	}

	public int getFaceCount() {
		return faceCount;
	}

	public void setTextureMode(int n) {
		textureMode = n;
	}

	public int getTextureMode() {
		return textureMode;
	}

	public void setFontSize(double size) {
		fontSize = size;
	}

	public void setVertexStrings(String[][] strings) {
		// Empty input for an empty mesh is a no-op; otherwise at least vertexCount rows are needed
		// and the first row must have dim entries.
		if ((strings == null || strings.length == 0) && vertexCount == 0) {
			return;
		}
		if (strings == null || strings.length == 0 || strings.length < vertexCount) {
			return;
		}
		if (strings[0] == null || strings[0].length != getDim()) {
			return;
		}
		// A fresh vertexCount by dim array is filled from the input, so later changes to the input
		// rows are not seen.
		vertexStrings = new String[vertexCount][dim];
		for (int i=0; i<vertexCount; i++) {
			for (int j=0; j<dim; j++) {
				vertexStrings[i][j] = strings[i][j];
			}
		}
	}

	public void setShowFaceCenters(boolean b) {
		showFaceCenters = b;
	}

	public void setShowVertexFrames(boolean b) {
		showVertexFrames = b;
	}

	public void setFieldEnabled(int n, boolean tf) {
		fieldEnabled[n] = tf;
	}

	/**
	 * Unlike the no-argument constructor, this one does not call init.
	 */
	public PolyMesh(int dim) {
		super(dim);
	}

	/**
	 * Builds a three-dimensional mesh and then resets all attributes to their defaults.
	 */
	public PolyMesh() {
		this(3);
		init();
	}

	public void setFieldSelected(int n, boolean tf) {
		fieldSelected[n] = tf;
	}

	public void setShowEdgeVertices(boolean b) {
		showEdgeVertices = b;
	}

	/**
	 * Grows capacity only when the count exceeds it; a smaller count keeps capacity.
	 */
	public void setEdgeCount(int cnt) {
		if (cnt > edgeCapacity) {
			setEdgeCapacity(cnt);
		}
		edgeCount = cnt;
	}

	public int getEdgeCount() {
		return edgeCount;
	}

	public void setShowEdgeArrows(boolean b) {
		showEdgeArrows = b;
	}

	public boolean setFieldWeight(int n, double d) {
		fieldWeights[n] = d;
		return true;
	}

	/**
	 * An index outside the fields, null input, or input shorter than the field's entries is
	 * ignored; exactly the field's current entry count is copied, so a new field with no entries
	 * copies nothing until setVertexField sizes it.
	 */
	public void setFieldValues(int index, DoubleVector[] values) {
		if (index < 0 || vertexFieldCount <= index) {
			return;
		}
		if (values == null) {
			return;
		}
		if (values.length < vertexFieldValues[index].length) {
			return;
		}
		DoubleVector.copyArrayRange(vertexFieldValues[index], 0, values, 0,
				vertexFieldValues[index].length);
	}

	public DoubleVector[] getFieldValues(int n) {
		return vertexFieldValues[n];
	}

	/**
	 * Set default values of all attributes.
	 */
	public void init() {
		super.init();

		kind = -1;
		vertexColors = null;
		vertexNormals = null;

		vertexStrings = null;
		vertexTextures = null;
		showVertices = false;

		showVertexExtra = true;
		showVertexOutline = true;
		showVertexNormals = false;
		showVertexFrames = false;
		showVertexColors = false;

		// Capacities are set to 0 only when they differ from 0, so a fresh mesh keeps its empty
		// arrays untouched.
		setVertexCapacity(0);

		vertexVisible = true;
		showVertexLabels = false;
		showVertexIndices = false;
		showEdgeLabels = false;
		showEdgeIndices = false;
		showFaceLabels = false;

		edgeColors = null;
		edgeFields = null;
		edgeWeights = null;

		showEdgeWeights = false;
		showEdges = false;
		showEdgeVertices = true;
		showEdgeArrows = false;
		showEdgeDirections = false;
		showEdgeNormals = false;
		showEdgeTangents = false;
		showEdgeColors = false;
		// The count is set to -1 before the capacity call so the edge resize takes the per-edge
		// path.
		edgeVertexCount = -1;
		setEdgeCapacity(0);
		faceNormals = null;
		faceColors = null;
		faceTextures = null;
		showFaces = true;
		showFaceOutlines = true;
		smoothShading = true;
		showFaceNormals = false;
		showFaceCenters = false;
		showFaceColors = false;
		showFaceFrames = false;
		showFaceShadows = false;
		useFaceLighting = false;
		useFaceShading = false;
		useFaceSorting = false;
		// Set to -1 before setFaceCapacity so faces are resized per face.
		faceVertexCount = -1;
		setFaceCapacity(0);
		writeAllOutlines = false;
		showBoundaries = true;
		showBoundaryNodes = true;
		showBoundaryLabels = false;
		showBoundaryColors = true;
		showSharpEdges = false;
		showSharpEdgeNodes = true;
		showVertexTextures = false;
		showFaceTextures = false;
		pointSize = 10;
		backColor = Color.white;
		transparent = false;
		transparency = 0.4;
		showGrid = false;
		lineWidth = 2;
		vertexExtra = null;
		globalPointColor = Color.red;
		highlightColor = Color.magenta;
		scaleX = 1;
		scaleY = 0.5;
		ambientColor = Color.yellow;
		vertexFieldCount = 0;
		vertexFieldValues = null;
		showFields = true;
		fieldEnabled = null;
		fieldMarked = null;

		fieldSelected = null;
		fieldColors = null;
		fieldScales = null;
		fieldWeights = null;

		textureDim = 2;
		textureIndex = 0;
		textureMode = 0;

		edgeBackColor = Color.black;
		edgeHighlight = Color.magenta;
		edgeWidth = 1;
		globalLineColor = Color.black;
		secondaryColor = Color.magenta;
		edgeWeight = 1;
		edgeScale = 1;

		normalScale = .5;
		edgeColor = Color.yellow;
		globalFaceColor = new Color(20,147,255);
		axisColor = new Color(255,200,0);
		outlineColor = Color.magenta;
		pointRadius = 1;
		edgeRadius = .5;
		labelColor = Color.yellow;
		fontSize = 3.2;
		gridBack = Color.blue;
		gridOutline = Color.magenta;

		shininess = 3;
	}

	public int getVertexFieldDim(int n) {
		return vertexFieldDims[n];
	}

	public PgGeometry copyNamed(PdMatrix newMatrix, boolean first, boolean second) {
		return null;
	}

	/**
	 * Create the faces of an sx by sy grid of vertices, as triangles if
	 * the face vertex count is 3, else as quadrilaterals. A closed
	 * direction wraps around to the first row or column.
	 */
	public void buildGrid(int sx, int sy, boolean closedX, boolean closedY) {
		// A grid needs at least two vertices in each direction.
		if (sx < 2 || sy < 2) {
			return;
		}
		int nx, ny;
		int x, y;
		int nx2, ny2;
		nx = sx-1;
		ny = sy-1;

		// A closed direction adds one strip of faces that joins the last row or column back to the
		// first through the modulo below.
		if (closedX) nx++;
		if (closedY) ny++;

		int index=0;		// current face

		// The triangle branch keeps the current common size of 3 and splits each cell into two
		// faces, so the face count is 2*nx*ny.
		if (faceVertexCount == 3) {
			setFaceCount(2*nx*ny);
			for (x=0; x<nx; x++) {
				nx2 = (x+1) % sx;
				for (y=0; y<ny; y++) {
					ny2 = (y+1) % sy;
					// Vertex (x, y) has index x*sy+y, so each x column holds sy consecutive
					// vertices.
					faces[index].data[0] = x*sy+y;
					faces[index].data[1] = nx2*sy+y;
					faces[index].data[2] = x*sy+ny2;
					index++;
					faces[index].data[0] = x*sy+ny2;
					faces[index].data[1] = nx2*sy+y;
					faces[index].data[2] = nx2*sy+ny2;
					index++;
				}
			}
		}
		else {
			// The common size 4 is set before the count so new face slots are created with four
			// entries.
			setFaceVertexCount(4);
			setFaceCount(nx * ny);
			for (x=0; x<nx; x++) {
				nx2 = (x+1) % sx;
				for (y=0; y<ny; y++) {
					ny2 = (y+1) % sy;
					// E.g. sx=3, sy=2, open: nx=2, ny=1 give faces (0,2,3,1) and (2,4,5,3); with
					// closedX a third face (4,0,1,5) wraps back to column 0.
					faces[index].data[0] = x*sy+y;
					faces[index].data[1] = nx2*sy+y;
					faces[index].data[2] = nx2*sy+ny2;
					faces[index].data[3] = x*sy+ny2;
					index++;
				}
			}
		}
	}

	public void setShowVertexOutline(boolean b) {
		showVertexOutline = b;
	}

	/**
	 * Grows capacity, and with it every optional per-vertex array, only when the count exceeds it.
	 */
	public void setVertexCount(int n) {
		if (n > vertexCapacity) {
			setVertexCapacity(n);
		}
		vertexCount = n;
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public Object clone() {
		try {
			// The superclass copy shares every array, so each non-null array is then replaced by a
			// result of clone or PVector.cloneArray.
			PolyMesh m = (PolyMesh) super.clone();
			if (m == null) {
				return null;
			}

			if (vertices != null) {
				m.vertices = (DoubleVector[]) PVector.cloneArray(vertices);
			}
			if (vertexColors != null) {
				m.vertexColors = vertexColors.clone();
			}
			if (vertexStrings != null) {
				m.vertexStrings = StringUtils.deepCopy(vertexStrings);
			}
			if (vertexNormals != null) {
				m.vertexNormals = (DoubleVector[]) PVector.cloneArray(vertexNormals);
			}
			if (vertexExtra != null) {
				m.vertexExtra = (DoubleVector) vertexExtra.clone();
			}
			if (vertexTextures != null) {
				m.vertexTextures = (DoubleVector[]) PVector.cloneArray(vertexTextures);
			}
			if (textureBounds != null) {
				m.textureBounds = (DoubleVector[]) PVector.cloneArray(textureBounds);
			}

			if (edges != null) {
				m.edges = (IntVector[]) PVector.cloneArray(edges);
			}
			if (edgeColors != null) {
				m.edgeColors = edgeColors.clone();
			}
			if (edgeFields != null) {
				m.edgeFields = (DoubleVector[]) PVector.cloneArray(edgeFields);
			}
			if (edgeWeights != null) {
				m.edgeWeights = (DoubleVector) edgeWeights.clone();
			}
			if (edgeAttributes != null) {
				m.edgeAttributes = (IntVector[]) PVector.cloneArray(edgeAttributes);
			}

			if (faces != null) {
				m.faces = (IntVector[]) PVector.cloneArray(faces);
			}
			if (faceColors != null) {
				m.faceColors = faceColors.clone();
			}
			if (faceColorsExtra != null) {
				m.faceColorsExtra = faceColorsExtra.clone();
			}
			if (faceNormals != null) {
				m.faceNormals = (DoubleVector[]) PVector.cloneArray(faceNormals);
			}
			if (faceTextures != null) {
				m.faceTextures = (DoubleVector[][]) PVector.cloneArray(faceTextures);
			}
			if (faceAttributes != null) {
				m.faceAttributes = (IntVector[]) PVector.cloneArray(faceAttributes);
			}
			if (edgeIndices != null) {
				m.edgeIndices = (IntVector[]) PVector.cloneArray(edgeIndices);
			}

			if (vertexFieldDims != null) {
				m.vertexFieldDims = vertexFieldDims.clone();
			}
			if (vertexFieldValues != null) {
				m.vertexFieldValues = (DoubleVector[][]) PVector.cloneArray(vertexFieldValues);
			}
			if (fieldSelected != null) {
				m.fieldSelected = fieldSelected.clone();
			}
			// Cloning a two-level array copies only the outer level, so each row is cloned as
			// well.
			if (vertexFieldColors != null) {
				m.vertexFieldColors = vertexFieldColors.clone();
				for (int i=0; i<vertexFieldColors.length; i++) {
					if (vertexFieldColors[i] != null) {
						m.vertexFieldColors[i] = vertexFieldColors[i].clone();
					}
				}
			}
			if (fieldEnabled != null) {
				m.fieldEnabled = fieldEnabled.clone();
			}
			if (fieldMarked != null) {
				m.fieldMarked = fieldMarked.clone();
			}
			if (fieldOnFaces != null) {
				m.fieldOnFaces = fieldOnFaces.clone();
			}
			if (fieldScales != null) {
				m.fieldScales = fieldScales.clone();
			}
			if (fieldWeights != null) {
				m.fieldWeights = fieldWeights.clone();
			}
			if (fieldColored != null) {
				m.fieldColored = fieldColored.clone();
			}
			if (fieldColors != null) {
				m.fieldColors = fieldColors.clone();
			}
			return m;
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Grows the vertex count by one and copies v into the new last vertex, returning its index.
	 */
	public int addVertex(DoubleVector v) {
		setVertexCount(vertexCount+1);
		setVertex(vertexCount-1, v);
		return vertexCount-1;
	}

	public void setShowFaceFrames(boolean b) {
		showFaceFrames = b;
	}

	public void setGridOutline(Color c) {
		gridOutline = c;
	}

	public boolean setFieldColor(int n, Color c) {
		fieldColors[n] = c;
		return true;
	}

	/**
	 * Compute face normals by summing the normals at all corners.
	 * Not available in dimension 1 or 2.
	 */
	public boolean computeFaceNormals() {
		// Returns false with no faces and for dim 1 or 2; any other dim computes normals and
		// returns true.
		if (faceCount < 1) {
			return false;
		}
		if (dim != 1 && dim != 2) {
			ensureFaceNormals();
			DoubleVector edge1 = new DoubleVector(dim);
			DoubleVector edge2 = new DoubleVector(dim);
			DoubleVector normal = new DoubleVector(dim);
			// All normals up to capacity are zeroed first because the loop below adds into them.
			DoubleVector.fillAll(faceNormals, 0.0);
			for (int face=0; face<faceCount; face++) {
				int size = faces[face].size();
				for (int k=0; k<size; k++) {
					DoubleVector a = vertices[faces[face].data[k]];
					DoubleVector b = vertices[faces[face].data[(k+1) % size]];
					DoubleVector c = vertices[faces[face].data[(k+2) % size]];
					// At each corner b, with a before and c after, the cross product of (c-b) and
					// (a-b) is normalized and added; e.g. the square (0,0,0), (1,0,0), (1,1,0),
					// (0,1,0) gives (0,0,1) at each corner, summed to (0,0,4) and normalized to
					// (0,0,1).
					edge1.setDifference(a, b);
					edge2.setDifference(c, b);
					normal.setCross(edge2, edge1);
					// Corners whose normal the normalize call rejects add nothing to the sum.
					if (normal.normalize()) {
						faceNormals[face].add(normal);
					}
				}
			}
			for (int face=0; face<faceCount; face++) {
				faceNormals[face].normalize();
			}
			return true;
		}
		return false;
	}

	/**
	 * Compute vertex normals from the corner normals of the adjacent
	 * faces. Only available in dimension 3.
	 */
	public boolean computeVertexNormals() {
		// Returns false with no vertices or no faces, or when dim is not 3; otherwise returns
		// true.
		if (vertexCount >= 1 && faceCount >= 1) {
			if (dim != 3) {
				return false;
			}
			ensureVertexNormals();
			DoubleVector prevEdge = new DoubleVector(dim);
			DoubleVector edge = new DoubleVector(dim);
			DoubleVector normal = new DoubleVector(dim);
			// Vertex normals are zeroed first because each face adds into them; vertices in no
			// face reach the final normalize with a zero sum.
			DoubleVector.fillAll(vertexNormals, 0.0);
			for (int face=0; face<faceCount; face++) {
				int size = faces[face].size();
				if (size >= 3) {
					int[] indices = faces[face].data;
					// The walk starts with the last two vertices so that the first step handles
					// the corner at the face's last vertex, with the edge coming into it already
					// computed.
					DoubleVector prev = vertices[indices[(-2 + size) % size]];
					DoubleVector current = vertices[indices[(-1 + size) % size]];
					prevEdge.setDifference(current, prev);
					for (int k=0; k<size; k++) {
						// At step k the corner is the vertex before index k: the edge into it and
						// the edge out of it are crossed, e.g. at (0,1,0) of the square above,
						// (-1,0,0) cross (0,-1,0) gives (0,0,1).
						int corner = indices[(k - 1 + size) % size];
						DoubleVector before = prev;
						prev = current;
						current = vertices[indices[k]];
						edge.setDifference(current, prev);
						boolean valid = normal.setCross(prevEdge, edge);
						// The outgoing edge becomes the incoming edge of the next corner.
						prevEdge.copyFrom(edge);
						// Only corners where setCross reports success and normalize succeeds add
						// to their vertex.
						if (valid && normal.normalize()) {
							vertexNormals[corner].add(normal);
						}
					}
				}
			}
			for (int i=0; i<vertexCount; i++) {
				vertexNormals[i].normalize();
			}
			return true;
		}
		return false;
	}

	public void setShowEdgeNormals(boolean b) {
		showEdgeNormals = b;
	}

	/**
	 * Null clears the fields and input shorter than edgeCount is ignored; the array is resized
	 * only when missing or too short, then edgeCount vectors are copied.
	 */
	public void setEdgeFields(DoubleVector[] lis) {
		if (lis == null) {
			edgeFields = null;
			return;
		}
		if (lis.length < edgeCount) {
			return;
		}
		if (edgeFields == null || edgeCount > edgeFields.length) {
			ensureEdgeFields();
		}
		DoubleVector.copyArrayRange(edgeFields, 0, lis, 0, edgeCount);
	}

	/**
	 * Only the array length is checked, not the vector dimension, before resizing to edgeCapacity
	 * vectors of dim coordinates.
	 */
	public void ensureEdgeFields() {
		if (edgeFields == null || edgeFields.length != edgeCapacity) {
			edgeFields = DoubleVector.ensureArrayDim(edgeFields, edgeCapacity, dim);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
