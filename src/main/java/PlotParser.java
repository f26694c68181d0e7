/*
 * Turns a token stream of PLOT and PLOT3D graphics commands into PolyMesh render elements and a
 * SceneSettings for them. readGraphics resets elements, elementCount and animated, then
 * parseTokens sets up a StreamTokenizer and scans the top level, passing each PLOT (two
 * coordinates) or PLOT3D (three coordinates) body to parsePrimitives. parsePrimitives builds one
 * mesh per primitive through addPrimitive, then applies titles, colors and styles to the new
 * elements. Per-element options live in colorLists, styleLists and titleLists, whose entry i
 * belongs to element i; parseIndexedOption and addPrimitive keep their sizes in step with
 * elementCount. The static helpers consume tokens in a fixed order and leave the tokenizer on a
 * known token for their callers.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class reading and parsing PLOT and PLOT3D from Mathematica.
 * <P>
 * Commands are parsed from a Mathematica<sup><small>TM</small></sup>
 * session and translated into elements and scene used by the renderer.
 *
 *  @see PolyMesh
 *  @see SceneSettings
 */
public final class PlotParser {
	/** Graphics primitives read from Mathematica. */
	public Vector elements;
	/** Number of elements so far generated. */
	public int elementCount;
	/** Is this a sequence of frames? */
	public boolean animated = false;
	/** Number of frames generated. */
	public int frameCount;
	/** Sizes of generated frames. */
	public Vector frameSizes;
	/** Number of pending elements in a frame. */
	public int pendingCount;
	/** Colors given per element. */
	public Vector colorLists;
	/** Element primitive style (Mathematica). */
	public Vector styleLists;
	/** Element primitive titles (Mathematica). */
	public Vector titleLists;
	/** Scene from Mathematica axes settings. */
	public SceneSettings plotScene;
	/** Mathematica "AxesLabels" settings. */
	public String[] axesLabels;
	/** Mathematica "AxesStyle" settings. */
	public String axesStyle;
	/*--------------------------------------------------------------------------
	 * Parser methods.
	 *------------------------------------------------------------------------*/
	/**
	 * Parse Mathematica PLOT or PLOT3D commands and return them as PolyMesh's.
	 *
	 * @see #readGraphics(BufferedReader)
	 */
	public Vector parsePrimitives(StreamTokenizer st, int dim, Vector elements)
	throws IOException {
		// Reused for every primitive built below and again as the loop variable of the styling
		// pass after the token loop.
		PolyMesh polymesh;
		// Set only by a plot-level COLOR directive that yields exactly one color; it colors every
		// element of this plot that has no colors of its own.
		Color globalColor = null;
		// Plot-level STYLE and TITLE values, used for any element whose own entry in styleLists or
		// titleLists is null.
		String style = null;
		String title = null;
		double[][] view = null;
		String extra = "";
		// Scratch lists shared by all primitive branches; each branch clears the ones it used
		// after adding its mesh, so vertex indices restart at 0 for the next primitive.
		Vector points = new Vector();
		Vector edgeList = new Vector();
		Vector polyList = new Vector();
		// The option lists are replaced on each call, so entries for elements of earlier plots
		// become null; the styling pass only visits indices from firstElement on.
		colorLists = new Vector();
		styleLists = new Vector();
		titleLists = new Vector();
		double thickness;
		// Counts open parentheses; the token after the PLOT word is expected to be '(', which
		// makes this 1, and the loop ends when the matching ')' brings it back to 0.
		int depth = 0;
		int bracketDepth = 0;
		int firstElement = elements.size();	// the elements of earlier plots keep their own settings
	// Each pass reads one token and dispatches on it; primitive branches consume their whole
	// parenthesized body themselves.
	do {
	st.nextToken();
	if (st.ttype == ')')
		depth--;
	else if (st.ttype == '(')
		depth++;
	else if (st.ttype == '[')
		bracketDepth++;
	else if (st.ttype == ']') {
		// In animated mode every ']' closes one frame, recording how many elements were added
		// since the previous frame.
		bracketDepth--;
		// frameSizes only exists after an ANIMATE word, so the frame bookkeeping must stay behind
		// this check.
		if (isAnimated()) {
			frameCount++;
			// pendingCount is raised by addPrimitive and reset here, so each entry is the size of
			// one frame.
			frameSizes.addElement(new Integer(pendingCount));
			pendingCount = 0;
		}
	} else if (st.ttype == ',') {
		/* skip */
	} else if (st.ttype == StreamTokenizer.TT_WORD) {
		/***********************************************
		 * <POLYGONS>
		 **********************************************/
		if ("POLYGONS".equals(st.sval)) { // Mathematica command
			// Consumes the '(' after POLYGONS.
			st.nextToken();
			// Polygons share no vertices: each one gets consecutive indices, so two triangles
			// become {0,1,2} and {3,4,5}.
			int index = 0;											// vertex index
			// The nextToken and pushBack pair peeks: ttype and sval show the next token while it
			// stays queued, so helpers that begin with nextToken read the same token again.
			while (st.ttype != ')') {
				st.nextToken();
				st.pushBack();
				// elementCount is the index the mesh built from this primitive will get; on
				// success the option has already advanced the stream, so continue skips the
				// advance at the loop's end.
				if (parseIndexedOption(st, elementCount))
					continue;
				else if (st.ttype == '[') {
					// vl counts the points of this polygon, which become one face.
					int vl = 0;
					st.nextToken();
					// Mathematica specifies "{A, B, C, ...}"
					while (st.ttype != ']') {
						// Each inner point list adds one vertex with dim coordinates.
						points.addElement(parsePoint(st, dim));
						vl++;
						st.nextToken();
						}
					// Builds the face from the vl vertices just read, numbered from the running
					// index.
					IntVector polygon = new IntVector(vl);
					for (int i = 0; i < vl; i++)
						polygon.setAt(i, index + i);
					index += vl;
				// polyList <-- {polygon}
					polyList.addElement(polygon);
				} else if ("Array".equals(st.sval)
				|| "hfarray".equals(st.sval)) {
				// Mathematica specifies "Array[f, {N, Nvl}]"
					while ("Array".equals(st.sval)) {
						// Array form: skips '[' and the function token, reads and discards two
						// number ranges, then reads the point list that follows.
						int vl = 0;
						st.nextToken();	// '['
						st.nextToken();	// fx
						parseNumberPair(st);
						st.nextToken();
						parseNumberPair(st);
						st.nextToken();
						st.nextToken();		// '{'
						while (st.ttype != ']') {
					// points <-- {A, B, C, E, F, G, ...}
							points.addElement(parsePoint(st, dim));
							vl++;
							st.nextToken();
							}
						// Any tokens after the point list, up to ')', are skipped through
						// readExpression.
						st.nextToken();
						while(st.ttype != ')') {
							extra += readExpression(st);
							st.nextToken();
							}
						IntVector polygon = new IntVector(vl);
						for (int i = 0; i < vl; i++)
							polygon.setAt(i, index + i);
						index += vl;
						polyList.addElement(polygon);
						}
				} else if (st.ttype != ',')
					extra += readExpression(st);
				// Advances to the separator or the closing ')' of POLYGONS.
				st.nextToken();
			}
			// A face mesh is only added when at least one polygon was read; otherwise any option
			// stored at elementCount stays there and applies to the next element added.
			if (polyList.size() != 0) {
				polymesh = new PolyMesh();
				polymesh.setDim(dim);
				// The vertex count has to be set before setVertex can fill the slots.
				polymesh.setVertexCount(points.size());
				index = 0;
			Enumeration en = points.elements();
				while (en.hasMoreElements())
					polymesh.setVertex(index++, (DoubleVector)en.nextElement());
				polymesh.setFaceVertexCount(-1);		// vertex count in faces
				polymesh.setFaceCount(polyList.size());
				index = 0;
			en = polyList.elements();
				while (en.hasMoreElements())
					polymesh.setFace(index++, (IntVector)en.nextElement());
				// Kind 33 marks face sets; the styling pass and readGraphics choose colors, styles
				// and normals by kind (33 faces, 32 curves, 30 points).
				polymesh.setKind(33);
				addPrimitive(polymesh);
				points.removeAllElements();
				polyList.removeAllElements();
				}
		/***********************************************
		 * <CURVES>
		 **********************************************/
		} else if ("CURVES".equals(st.sval)) { // Mathematica command
			// Consumes the '(' after CURVES; each bracketed point list inside becomes one polyline
			// edge.
			st.nextToken();
			int index = 0;											// vertex index
			// Reset for each CURVES primitive, so a THICKNESS affects only the curves of this
			// primitive.
			thickness = 0.0;
			while (st.ttype != ')') {
				st.nextToken();
				st.pushBack();
				if (parseIndexedOption(st, elementCount))
					continue;
				else if (st.ttype == '[') {
					int vl = 0;
					st.nextToken();
					while (st.ttype != ']') {
						points.addElement(parsePoint(st, dim));
						vl++;
						st.nextToken();
						}
					// Polylines also get consecutive vertex indices, e.g. curves of 3 and 2 points
					// become {0,1,2} and {3,4}.
					IntVector edge = new IntVector(vl);
					for (int i = 0; i < vl; i++)
						edge.setAt(i, index + i);
					index += vl;
					edgeList.addElement(edge);
				} else if ("THICKNESS".equals(st.sval)) {
					st.nextToken();	// '['
					st.nextToken();	// w
					thickness = GraphicsParser.readNumber(st);
					st.nextToken();	// ']'
					} 
				else
					extra += readExpression(st);
				st.nextToken();
				}
			// Unlike POLYGONS, a curve mesh is added even when no curve was read, with zero
			// vertices and edges.
			polymesh = new PolyMesh();
			polymesh.setDim(dim);
			polymesh.setVertexCount(points.size());
			index = 0;
		Enumeration en = points.elements();
			while (en.hasMoreElements())
				polymesh.setVertex(index++, (DoubleVector)en.nextElement());
			polymesh.setEdgeVertexCount(-1);		// non-constant edge count
			polymesh.setEdgeCount(edgeList.size());
			index = 0;
		en = edgeList.elements();
			while (en.hasMoreElements())
				polymesh.setEdge(index++, (IntVector)en.nextElement());
			polymesh.setKind(32);
			// Only a positive thickness is applied, capped at 3.0: 0.5 stays 0.5 and 5 becomes
			// 3.0.
			if (thickness > 0.0)
				polymesh.setEdgeWeight(Math.min(3.0, thickness));
			addPrimitive(polymesh);
			points.removeAllElements();
			edgeList.removeAllElements();
		/***********************************************
		 * <POINTS>
		 **********************************************/
		} else if ("POINTS".equals(st.sval)) { // Mathematica command
			// Consumes the '(' after POINTS; each bracketed list is one point.
			st.nextToken();
			while (st.ttype != ')') {
				st.nextToken();
				st.pushBack();
				if (parseIndexedOption(st, elementCount))
					continue;
				else if (st.ttype == '[')
					points.addElement(parsePoint(st, dim));
				else
					extra += readExpression(st);
				st.nextToken();
				}
			// One point-set mesh (kind 30) is always added, with one vertex per point read.
			polymesh = new PolyMesh();
			polymesh.setDim(dim);
			polymesh.setVertexCount(points.size());
			int index = 0;
		Enumeration en = points.elements();
			while (en.hasMoreElements())
				polymesh.setVertex(index++, (DoubleVector)en.nextElement());
			polymesh.setKind(30);
			addPrimitive(polymesh);
			points.removeAllElements();
		/***********************************************
		 * <TEXT>
		 **********************************************/
		} else if ("TEXT".equals(st.sval)) {
			// Consumes the '(' after TEXT; vtxt holds the most recent point, so a string labels
			// the point read just before it.
			st.nextToken();
			PVector vtxt = null;
			while (st.ttype != ')') {
				st.nextToken();
				st.pushBack();
				if (parseIndexedOption(st, elementCount))
					continue;
				else if (st.ttype == '[') {
					vtxt = parsePoint(st, dim);
					points.addElement(vtxt);
				} else if (st.ttype == '"' || st.ttype == '\'') {	// text
					st.nextToken();
					// A string seen before any point is dropped.
					if (vtxt != null)
						vtxt.setName(st.sval);
				} else
					extra += readExpression(st);
				st.nextToken();
				}
			polymesh = new PolyMesh();
			polymesh.setDim(dim);
			polymesh.setVertexCount(points.size());
			int index = 0;
		Enumeration en = points.elements();
			while (en.hasMoreElements())
				polymesh.setVertex(index++, (DoubleVector)en.nextElement());
			// The mesh is named after the last point's label, and its vertices are drawn with
			// their labels and no lines.
			if (vtxt != null)
				polymesh.setName(vtxt.getName());
			polymesh.setKind(30);
			polymesh.setShowVertexLabels(true);
			polymesh.setLineWidth(0.0);
			addPrimitive(polymesh);
			points.removeAllElements();
		/***********************************************
		 * <GRID>
		 **********************************************/
		} else if ("GRID".equals(st.sval)) { // Mathematica command
		// Mathematica specifies a {height(xi, yi)} matrix
			st.nextToken();
			int lines = 0;						// M
			int lineLength = 0;					// Mxy
			double xPlot1 = 0;					// xi
			double xPlot2 = 0;
			double yPlot1 = 0;					// yi
			double yPlot2 = 0;
			// A GRID carries a height matrix plus x and y ranges; vertices get x and y from the
			// ranges and z from the heights.
			while (st.ttype != ')') {
				st.nextToken();
				st.pushBack();
				if (parseIndexedOption(st, elementCount))
					continue;
				else if (st.ttype == StreamTokenizer.TT_NUMBER) {
					double[] xPlot = parseNumberPair(st);
					xPlot1 = xPlot[0];
					xPlot2 = xPlot[1];
					st.nextToken();			// ','
					double[] yPlot = parseNumberPair(st);
					yPlot1 = yPlot[0];
					yPlot2 = yPlot[1];
				} else if ("Array".equals(st.sval)
				|| "hfarray".equals(st.sval)) {
				// Skip "Array[f, {N, Nvl}]", we only read the Z-coordinates
					st.nextToken();	// '['
					st.nextToken();	// fx
					parseNumberPair(st);
					st.nextToken();
					parseNumberPair(st);
					st.nextToken();
					// The heights are appended to points as Double values, row by row; dims holds
					// {rows, values per row}.
					int[] dims = parseGridData(st, points);
					if (dims != null) {
						lines = dims[0];
						lineLength = dims[1];
						}
					st.nextToken();
					while (st.ttype != ')') {
						extra += readExpression(st);
						st.nextToken();
						}
				} else if (st.ttype == '[') {
					// Plain form: the bracketed height matrix with no Array wrapper.
					int[] dims = parseGridData(st, points);
					if (dims != null) {
						lines = dims[0];
						lineLength = dims[1];
						}
				} else
					extra += readExpression(st);
				st.nextToken();
				}
			// No mesh is added unless a non-empty matrix was read.
			if (lines != 0 && lineLength != 0) {			// points are read
				// Spacing between rows and columns: x range 0 to 2 with 3 rows gives xStep 1.0 and
				// x values 0, 1, 2; a single row or column gets step 0 and sits at the range
				// start.
				double xStep = lines > 1 ? (xPlot2 - xPlot1) / (lines - 1) : 0.0;
				double yStep = lineLength > 1 ? (yPlot2 - yPlot1) / (lineLength - 1) : 0.0;
				int index = 0;
				int mindex = 0;
				PolyMesh grid = new PolyMesh();
				// A grid is always three-dimensional, even inside a two-dimensional PLOT.
				grid.setDim(3);
				// Heights are stored row-major: the height of row i, column j is element i *
				// lineLength + j of points.
				grid.setVertexCount(lines * lineLength);
				for (int i = 0; i < lines; i++) {
					for (int j = 0; j < lineLength; j++) {
						Double a = (Double)points.elementAt(index++);
						// setVertexCount has already allocated the vertices, so each one is filled
						// in place.
						grid.getVertex(mindex++).set(
							xPlot1 + i * xStep,
							yPlot1 + j * yStep, a.doubleValue());
					}
				}
				// Each cell between two rows and two columns becomes one quad: a 3 by 4 matrix
				// gives 2 * 3 = 6 faces.
				grid.setFaceVertexCount(4);
				grid.setFaceCount((lines - 1) * (lineLength - 1));
				mindex = 0;
				// Per-face attributes used as neighbour indices: slot 0 is the face in the next
				// row, 1 the next face in the row, 2 the previous row, 3 the previous face; slots
				// on the grid border are left unset.
				IntVector[] faceNeighbours = grid.getFaceAttributes();
				// There are lineLength - 1 faces per row, hence the offsets: with lineLength 4,
				// face 1 (row 0, column 1) gets next-row neighbour 4, next 2 and previous 0.
				for (int i = 0; i < lines - 1; i++) {
					for (int j = 0; j < lineLength - 1; j++) {
			                	if (i < lines - 2)
							faceNeighbours[mindex].data[0] = mindex + lineLength-1;
		                		if (j < lineLength - 2)
							faceNeighbours[mindex].data[1] = mindex + 1;
		                		if (i > 0)
							faceNeighbours[mindex].data[2] = mindex - lineLength+1;
		                		if (j > 0)
							faceNeighbours[mindex].data[3] = mindex - 1;
						// Corners run (i,j), (i+1,j), (i+1,j+1), (i,j+1); with lineLength 4, row 0
						// and column 1 give vertices 1, 5, 6, 2.
						grid.getFace(mindex++).set(
							i * lineLength + j,
							(i + 1) * lineLength + j,
							(i + 1) * lineLength + j + 1,
							i * lineLength + j + 1);
						}
					}
				// The entry exists because parseIndexedOption sized the list to elementCount + 1
				// inside the loop; a grid without its own TITLE is named after the index it is
				// about to get.
				if (titleLists.elementAt(elementCount) == null)
					titleLists.setElementAt("Grid[" + elementCount + "]", elementCount);
				grid.setKind(33);
				addPrimitive(grid);
				points.removeAllElements();
				}
		/***********************************************
		 * <MESH>
		 **********************************************/
		} else if ("MESH".equals(st.sval)) {
			// A MESH carries rows of full points instead of heights; its faces and neighbours are
			// built the same way as for GRID.
			st.nextToken();
			int lines = 0;						// M
			int lineLength = 0;					// Mxy
			while (st.ttype != ')') {
				st.nextToken();
				st.pushBack();
				if (parseIndexedOption(st, elementCount))
					continue;
				else if ("Array".equals(st.sval)
				|| "hfarray".equals(st.sval)) {
				// Mathematica specifies Array[f, {N, Nvl}, {M, MvL}]
					st.nextToken();	// '['
					st.nextToken();	// fx
					parseNumberPair(st);
					st.nextToken();
					parseNumberPair(st);
					st.nextToken();
					parseNumberPair(st);
					st.nextToken();
					// Appends every point to points and checks that all rows have the same length.
					int[] dims = parseMeshData(st, points, dim);
					if (dims != null) {
						lines = dims[0];
						lineLength = dims[1];
						}
					st.nextToken();
					while (st.ttype != ')') {
						extra += readExpression(st);
						st.nextToken();
						}
				} else if (st.ttype == '[') {
					int[] dims = parseMeshData(st, points, dim);
					if (dims != null) {
						lines = dims[0];
						lineLength = dims[1];
						}
				} else
					extra += readExpression(st);
				st.nextToken();
				}
			if (lines != 0 && lineLength != 0) {			// points are read
				polymesh = new PolyMesh();
				polymesh.setDim(dim);
				// Vertices are taken from points in row-major order, the same layout GRID uses.
				polymesh.setVertexCount(points.size());
				int index = 0;
			Enumeration en = points.elements();
				while (en.hasMoreElements())
					polymesh.setVertex(index++, (DoubleVector)en.nextElement());
				polymesh.setFaceVertexCount(4);
				// One quad per cell, e.g. 4 rows of 5 points give 3 * 4 = 12 faces.
				polymesh.setFaceCount((lines - 1) * (lineLength - 1));
				index = 0;
				IntVector[] faceNeighbours = polymesh.getFaceAttributes();
				for (int i = 0; i < lines - 1; i++) {
					for (int j = 0; j < lineLength - 1; j++) {
			                	if (i < lines - 2)
							faceNeighbours[index].data[0] = index + lineLength-1;
		                		if (j < lineLength - 2)
							faceNeighbours[index].data[1] = index + 1;
		                		if (i > 0)
							faceNeighbours[index].data[2] = index - lineLength+1;
		                		if (j > 0)
							faceNeighbours[index].data[3] = index - 1;
						polymesh.getFace(index++).set(
							i * lineLength + j,
							(i + 1) * lineLength + j,
							(i + 1) * lineLength + j + 1,
							i * lineLength + j + 1);
						}
					}
				if (titleLists.elementAt(elementCount) == null)
					titleLists.setElementAt("Mesh[" + elementCount + "]", elementCount);
				polymesh.setKind(33);
				addPrimitive(polymesh);
				points.removeAllElements();
				}
		/***********************************************
		 * <ANIMATE>
		 **********************************************/
		} else if ("ANIMATE".equals(st.sval)) {
			// From here on each ']' closes a frame; frameSizes starts empty.
			animated = true;
			frameSizes = new Vector();
		/***********************************************
		 * <COLOR> | <COLOUR>
		 **********************************************/
		} else if ("COLOR".equals(st.sval) || "COLOUR".equals(st.sval)) {
			// Pushed back so that parseColors reads the directive word again.
			st.pushBack();
			Color[] colors = parseColors(st);
			// Only a single color becomes the plot-wide color; lists of several colors at plot
			// level are not stored.
			if (colors != null && colors.length == 1)
				globalColor = colors[0];
		/***********************************************
		 * <SCALING>
		 **********************************************/
		} else if ("SCALING".equals(st.sval)) {
			// The SCALING value is read and dropped; reading it keeps its parentheses out of the
			// depth count.
			st.pushBack();
			parseOptionString(st, "SCALING");
		/***********************************************
		 * <STYLE>
		 **********************************************/
		} else if ("STYLE".equals(st.sval)) {
			st.pushBack();
			// Option readers consume the option's own parentheses, so depth is not changed by
			// them.
			style = parseOptionString(st, "STYLE");
		/***********************************************
		 * <THICKNESS>
		 **********************************************/
		} else if ("THICKNESS".equals(st.sval)) {
			// The THICKNESS value outside CURVES is read and discarded.
			st.nextToken();
			GraphicsParser.readNumber(st);
			st.nextToken();
		/***********************************************
		 * <TITLE>
		 **********************************************/
		} else if ("TITLE".equals(st.sval)) {
			st.pushBack();
			title = parseOptionString(st, "TITLE");
		/***********************************************
		 * <AXESLABELS>
		 **********************************************/
		} else if ("AXESLABELS".equals(st.sval)) {
			st.pushBack();
			// A later AXESLABELS replaces an earlier one; the labels are kept across plots in the
			// field.
			axesLabels = parseAxesLabels(st);
		/***********************************************
		 * <AXESSTYLE>
		 **********************************************/
		} else if ("AXESSTYLE".equals(st.sval)) {
			st.pushBack();
			axesStyle = parseOptionString(st, "AXESSTYLE");
		/***********************************************
		 * <VIEW>
		 **********************************************/
		} else if ("VIEW".equals(st.sval)) {
			st.pushBack();
			// Holds the view ranges read by parseView.
			view = parseView(st);
		/***********************************************
		 * <unknown symbol>
		 **********************************************/
		} else {
			// An unknown word is pushed back and skipped with its argument list, if it has one.
			st.pushBack();
			extra += readExpression(st);
			}
		} else
			throw new IOException("Graphics primitive identifyer expected");
		} while (depth > 0);

	// Styling pass over the elements added by this call; the index i is global over all plots, and
	// so is the entry it picks from each option list.
	for (int i = firstElement; i < elements.size(); i++) {
		polymesh = (PolyMesh)elements.elementAt(i);
		if (polymesh == null)
			continue;
		// An element's own title wins over the plot title, but the title is shown only when a
		// plot-level TITLE exists.
		String elementTitle = (String)titleLists.elementAt(i);
		if (elementTitle == null)
			elementTitle = title;
		if (elementTitle != null) {
			polymesh.setName(elementTitle);
			if (title != null)
				polymesh.setShowTitle(true);
		} else if (polymesh.getKind() == 33)
			polymesh.setName("ElementSet[" + i + "]");
		else if (polymesh.getKind() == 32)
			polymesh.setName("PolygonSet[" + i + "]");
		else if (polymesh.getKind() == 30)
			polymesh.setName("PointSet[" + i + "]");
		// Colors stored for this element by its own COLOR option, or null.
		Color[] elementColors = (Color[])colorLists.elementAt(i);
		Color singleColor = null;
		if (elementColors == null)
			singleColor = globalColor;
		else if (elementColors.length == 1)
			singleColor = elementColors[0];
		// Several colors are spread over parts of the mesh: for a face set the vertex count is
		// tested first, so when vertex and face counts are equal the colors go to vertices.
		if (elementColors != null && elementColors.length > 1) {	// {R, G, B} triples
			if (polymesh.getKind() == 33) {
				if (elementColors.length == polymesh.getVertexCount()) {
					polymesh.setVertexColors(elementColors);
					polymesh.setShowVertexColors(true);
					polymesh.setUseFaceSorting(true);
				} else if (elementColors.length == polymesh.getFaceCount())
					polymesh.setFaceColors(elementColors);
				polymesh.setShowFaceColors(true);
			} else if (polymesh.getKind() == 32) {	// {R, G, B} triples
				polymesh.setEdgeColors(elementColors);
				polymesh.setShowEdgeColors(true);
			} else if (polymesh.getKind() == 30) {	// {R, G, B} triples
				polymesh.setVertexColors(elementColors);
				polymesh.setShowVertexColors(true);
				}
		} else if (singleColor != null) {
			if (polymesh.getKind() == 33)
				polymesh.setGlobalFaceColor(singleColor);
			else if (polymesh.getKind() == 32)
				polymesh.setGlobalLineColor(singleColor);
			else if (polymesh.getKind() == 30)
				polymesh.setGlobalPointColor(singleColor);
		} else if (polymesh.getKind() == 33) {
			// Face sets without any color get face colors derived from their positions.
			polymesh.makeFaceColorsFromPosition();
			polymesh.setShowFaceColors(true);
		} else if (polymesh.getKind() == 32) {
		} else if (polymesh.getKind() == 30) {
			}
		// An element's own STYLE wins over the plot-level STYLE.
		String elementStyle = (String)styleLists.elementAt(i);
		if (elementStyle == null)
			elementStyle = style;
	if (polymesh.getKind() == 33) {
		/***********************************************
		 * Style settings of element sets.
		 **********************************************/
		if (elementStyle == null || elementStyle.equalsIgnoreCase("PATCH")
		|| elementStyle.equalsIgnoreCase("PATCHCONTOUR"))
			polymesh.setShowVertices(false);
		else if (elementStyle.equalsIgnoreCase("HIDDEN")) {
			// HIDDEN draws white faces without vertices, with the edges in the single color when
			// one is given.
			polymesh.setGlobalFaceColor(Color.white);
			polymesh.setShowVertices(false);
			if (singleColor != null)
				polymesh.setEdgeColor(singleColor);
		} else if (elementStyle.equalsIgnoreCase("PATCHNOGRID"))
			polymesh.setShowEdges(false);
		else if (elementStyle.equalsIgnoreCase("LINE")
		|| elementStyle.equalsIgnoreCase("WIREFRAME")
		|| elementStyle.equalsIgnoreCase("CONTOUR")) {
			// LINE, WIREFRAME and CONTOUR draw only edges; POINT draws only vertices.
			polymesh.setShowFaces(false);
			if (singleColor != null)
				polymesh.setEdgeColor(singleColor);
		} else if (elementStyle.equalsIgnoreCase("POINT")) {
			polymesh.setShowFaces(false);
			polymesh.setShowEdges(false);
			polymesh.setShowVertices(true);
			if (singleColor != null)
				polymesh.setGlobalPointColor(singleColor);
			}
	} else if (polymesh.getKind() == 32) {
		// Curves draw as lines by default and as points only for POINT.
		if (elementStyle == null || elementStyle.equalsIgnoreCase("LINE")) {
			polymesh.setShowEdges(true);
			polymesh.setShowVertices(false);
		} else if (elementStyle.equalsIgnoreCase("POINT")) {
			polymesh.setShowEdges(false);
			polymesh.setShowVertices(true);
			if (singleColor != null)
				polymesh.setGlobalPointColor(singleColor);
			}
	} else if (polymesh.getKind() == 30) {
		// Point sets show their vertices unless a style other than POINT is given.
		if (elementStyle == null || elementStyle.equalsIgnoreCase("POINT"))
			polymesh.setShowVertices(true);
		else
			polymesh.setShowVertices(false);
			}
		}
		// Returns the same vector that was passed in, now holding the new elements as well.
		return elements;
		}
	/**
	 * Read Mathematica COLOR or COLOUR directives.
	 *
	 * @return	the colors used for subsequently generated graphics elements.
	 */
	public static Color[] parseColors(StreamTokenizer st) throws IOException {
		// Reads the directive word again (callers push it back), then '(' and the color model
		// word.
		st.nextToken();
		st.nextToken();
		st.nextToken();
		// sval is null for numbers and single characters, so any model given as something other
		// than a word or string is skipped to its matching ')' and yields null.
		if (st.sval == null) {
			int depth = 1;	// skip the rest of the directive, to its ')'
			// depth starts at 1 for the '(' already read; in COLOR(1, (2)) the inner ')' lowers it
			// to 1 and the last ')' to 0, ending the loop there.
			for (; st.ttype != ')' || --depth > 0; st.nextToken())
				if (st.ttype == '(')
					depth++;
				else if (st.ttype == StreamTokenizer.TT_EOF)
					throw new IOException("')' missing, premature end of file.");
			return null;
		} else {
			Vector v = new Vector();
			// RGB form: either an Array of three values or one or more number triples.
			if (st.sval.equalsIgnoreCase("RGB")) {
				st.nextToken();
				ColorUtil rgb = new ColorUtil();
				int l = 3;
				rgb.setSize(l);
				// Peeks at the token after the opening bracket to tell the Array form from plain
				// numbers.
				st.nextToken();
				st.pushBack();
				if (st.sval != null && st.sval.equalsIgnoreCase("Array")) {
					double[] fxyz = parseVector(st, 1);
					// The Array must give exactly three values, taken as red, green and blue.
					if (fxyz == null || fxyz.length != l)
						return null;
					rgb.set(fxyz[0], fxyz[1], fxyz[2]);
					v.addElement(rgb.getColor());
					st.nextToken();
				} else if (st.ttype == StreamTokenizer.TT_NUMBER) {
					// The first triple is one color; a ',' after it means more triples follow,
					// each becoming one more color, up to ')'.
					for (int i = 0; i < l; i++) {
						rgb.setEntry(i, GraphicsParser.readNumber(st));
						st.nextToken();
						}
					v.addElement(rgb.getColor());
					if (st.ttype == ',')
						while (st.ttype != ')') {
							for (int i = 0; i < l; i++) {
								rgb.setEntry(i, GraphicsParser.readNumber(st));
								st.nextToken();
								}
							v.addElement(rgb.getColor());
							}
					}
			} else if (st.sval.equalsIgnoreCase("HUE")) {
				st.nextToken();
				// A hue from 0 to 1 is scaled to 0 to 255 with full saturation and value, so 0.5
				// becomes 127.
				Color color = ColorUtil.hsvToColor(
					(int)(GraphicsParser.readNumber(st) * 255.0), 255, 255);
				st.nextToken();
				v.addElement(color);
				if (st.ttype == ',')
					while (st.ttype != ')') {
						color = ColorUtil.hsvToColor((int)(GraphicsParser.readNumber(st) * 255.0),
							255, 255);
						st.nextToken();
						v.addElement(color);
						}
			} else if (st.sval.equalsIgnoreCase("ZHUE")) {
				// The shading models consume one token and add no color, so the method returns
				// null for them.
				st.nextToken();
			} else if (st.sval.equalsIgnoreCase("ZGREYSCALE")) {
				st.nextToken();
			} else if (st.sval.equalsIgnoreCase("XYZSHADING")) {
				st.nextToken();
			} else if (st.sval.equalsIgnoreCase("XYSHADING")) {
				st.nextToken();
			} else if (st.sval.equalsIgnoreCase("ZSHADING")) {
				st.nextToken();
				}
int n = v.size();
// No color read gives null, which the callers treat as no color option.
if (n == 0)
	return null;
			Color[] colors = new Color[n];
			for (int i = 0; i < n; i++)
				colors[i] = (Color)v.elementAt(i);
			return colors;
			}
		}

	public boolean isAnimated() {
		return animated;
		}
	/**
	 * Read points belonging to a PlotGraphics MESH.
	 *
	 * @return   		Array of length two containing number of lines and
	 *					number of points in each line: {lines, lineLength}
	 */
	public static int[] parseMeshData(StreamTokenizer st, Vector points,
	int dim) throws IOException {
		// Reads a bracketed list of rows, each a bracketed list of points with dim coordinates,
		// appending them to points row by row.
		int lineCount = 0;
		int lineLength = 0;
		st.nextToken();
		while (st.ttype != ']') {
			st.nextToken();
			st.pushBack();
			if (st.ttype == '[') {
				lineCount++;
					// The previous row's length is kept so that every row can be compared with the
					// one before it.
					int lastLineLength = lineLength;
					lineLength = 0;
				st.nextToken();
				while (st.ttype != ']') {
					points.addElement(parsePoint(st, dim));
					lineLength++;
					st.nextToken();
					}
				// All rows must have the same number of points, or the matrix cannot be cut into
				// quads; a mismatch throws.
				if (lineCount > 1)
					if (lastLineLength != lineLength)
						throw new IOException("numVLines differ");
			} else {
				// Tokens between rows that are not '[' are skipped as expressions.
				readExpression(st);
				}
			st.nextToken();
			}
		// E.g. two rows of three points give {2, 3}; an empty list gives {0, 0} and the caller
		// adds no mesh.
		return new int[] {lineCount, lineLength};
		}
	/**
	 * Read a point with dim coordinates {A, B, C,...}.
	 */
	public static DoubleVector parsePoint(StreamTokenizer st,
	int dim) throws IOException {
		// Always allocates dim coordinates, reading one number for each of them.
		DoubleVector vec = new DoubleVector(dim);
		st.nextToken();
		for (int i = 0; i < dim; i++) {
			vec.data[i] = GraphicsParser.readNumber(st);
			st.nextToken();
			}
		return vec;
		}
	/**
	 * Strings after Mathematica option markers, e.g. style is Line.
	 */
	public static String parseOptionString(StreamTokenizer st, String id)
	throws IOException {
	String s;
		// Consumes the option word, '(', then the value string or word, and finally the closing
		// ')'.
		st.nextToken();
		st.nextToken();
		st.nextToken();				// string
		s = st.sval;
		st.nextToken();
		return s;
		}
	/**
	 * Array[f, {N, Nvl}]
	 */
	public static double[] parseVector(StreamTokenizer st, int dim)
	throws IOException {
		// Reads the range pair after the function token; its upper bound, as an int, is the number
		// of values read next, so a range 1..3 reads three values.
		st.nextToken();	// "["
		st.nextToken();	// fx
		double[] Nvl = parseNumberPair(st);
		int N = (int)Nvl[1];
		st.nextToken();
		st.nextToken();
		double[] f = new double[N];
		for (int i = 0; i < N; i++) {
			f[i] = new Double(GraphicsParser.readNumber(st));
			st.nextToken();
			}
		// Tokens after the values, up to ')', are skipped.
		st.nextToken();
		String remain = "";
		while (st.ttype != ')') {
			remain += readExpression(st);
			st.nextToken();
			}
		return f;
		}
	/**
	 * Parse the COLOR, STYLE and TITLE options of the element at the given index.
	 *
	 * @return	{@code true} if an option was read.
	 */
	private boolean parseIndexedOption(StreamTokenizer st, int index)
	throws IOException {
		// setSize only pads with nulls here, because index is elementCount and the lists already
		// have elementCount entries; this makes the entry at index exist even when no option is
		// read.
		colorLists.setSize(index + 1);
		styleLists.setSize(index + 1);
		titleLists.setSize(index + 1);
		if ("COLOUR".equals(st.sval) || "COLOR".equals(st.sval))
			colorLists.setElementAt(parseColors(st), index);
		else if ("STYLE".equals(st.sval))
			styleLists.setElementAt(parseOptionString(st, "STYLE"), index);
		else if ("TITLE".equals(st.sval))
			titleLists.setElementAt(parseOptionString(st, "TITLE"), index);
		else
			return false;
		// Steps past the token after the option, so the caller's continue starts on the next item.
		st.nextToken();
		return true;
		}
	/**
	 * Eat a Mathematica expression without parsing or evaluation. This method
	 * is used for ignored and unimplemented Mathematica features.
	 */
	public static String readExpression(StreamTokenizer st)
	throws IOException {
		// Starts on the expression's head token, which the first nextToken consumes; the second
		// decides the form: a bare word, a parenthesized call, or anything else.
		String expr = "";
		st.nextToken();
		st.nextToken();
		// A bare word followed by ',' or ')' consumes nothing more; the separator is pushed back
		// for the caller.
		if (st.ttype == ',' || st.ttype == ')')
			st.pushBack();
		else if (st.ttype == '(') {
			// Skips a balanced argument list and keeps only bracket, comma, '*' and '^'
			// characters: Foo(a[1], b) returns "[],".
			int depth = 1;
			while (depth != 0) {
				st.nextToken();
				if (st.ttype == StreamTokenizer.TT_EOF)
					throw new IOException("')' missing, premature end of file.");
				else if (st.ttype == '(')
					depth++;
				else if (st.ttype == ')')
					depth--;
				else if (st.ttype == StreamTokenizer.TT_WORD)
					;
				else if (st.ttype == '\'' || st.ttype == StreamTokenizer.TT_NUMBER)
					;
				else if (st.ttype == '[')
					expr += "[";
				else if (st.ttype == ']')
					expr += "]";
				else if (st.ttype == ',')
					expr += ",";
				else if (st.ttype == '*')
					expr += "*";
				else if (st.ttype == '^')
					expr += "^";
				}
			return expr;
		} else {
			int countParenthesis = 0;
			int countBracket = 0;
			// Otherwise reads up to the first ',' or the first unmatched ')' or ']', where a count
			// drops below zero.
			while (st.ttype != ',' && countParenthesis >= 0 && countBracket >= 0) {
				st.nextToken();
				if (st.ttype == '(')
					countParenthesis++;
				else if (st.ttype == ')')
					countParenthesis--;
				else if (st.ttype == '[')
					countBracket++;
				else if (st.ttype == ']')
					countBracket--;
				else if (st.ttype == StreamTokenizer.TT_EOF)
					throw new IOException("premature end of file.");
				}
			// The closing token is pushed back so the caller's own loop sees it.
			if (st.ttype == ','
			|| st.ttype == ')' || st.ttype == ']')
				st.pushBack();
			}
		return expr;
		}
	/**
	 * Add primitive.
	 */
	private void addPrimitive(PolyMesh mesh) {
		// Every added mesh counts toward the current frame and the global element index.
		pendingCount++;
		elementCount++;
		elements.addElement(mesh);
		// Growing the option lists with the element list keeps entry i paired with element i.
		colorLists.setSize(elementCount);
		styleLists.setSize(elementCount);
		titleLists.setSize(elementCount);
		}
	/**
	 * Convert scale {X, X0, X1} into x0 and x1 for plot.
	 */
	public static double[] parseNumberPair(StreamTokenizer st)
	throws IOException {
		// Reads a range such as 0..2.5: x0 is the first number; with '.' made ordinary, the dots
		// are skipped and the integer part of x1 is read.
		st.nextToken();
		double x0 = st.nval;
		// read the bound after ".." with '.' ordinary, so that all its digits stay
		st.ordinaryChar('.');
		do
			st.nextToken();
		while (st.ttype == '.');
		double x1 = st.nval;
		// Restores number parsing; a following number is the fractional part of x1 with x1's sign:
		// "0..2.5" gives 2 + 0.5, "-1..-2.5" gives -2 - 0.5.
		st.parseNumbers();
		st.nextToken();
		if (st.ttype == StreamTokenizer.TT_NUMBER)	// fraction of x1
			x1 += Math.copySign(st.nval, x1);
		else
			st.pushBack();
		return new double[] {x0, x1};
		}
	/**
	 * Read axes labels of the form "{"xlabel", "ylabel", "zlabel"}"
	 * @return	Array of size 2 or 3, depending on plot type, or {@code null}.
	 */
	public static String[] parseAxesLabels(StreamTokenizer st)
	throws IOException {
		// Consumes the option word, '(' and the x label, then ',' and the y label.
		st.nextToken();
		st.nextToken();
		st.nextToken();						// "xlabel"
		String xl = st.sval;
		st.nextToken();
		st.nextToken();						//  "ylabel"
		String yl = st.sval;
		st.nextToken();
		// A ')' after the y label gives two labels; a ',' gives a third; any other token gives
		// null.
		if (st.ttype == ')')
			return new String[] {xl, yl};
		else if (st.ttype == ',') {				// "zlabel"
			st. nextToken();
			String zl = st.sval;
			st.nextToken();
			return new String[] {xl, yl, zl};
			}
		return null;
		}
	/**
	 * Gets the plotScene 
	 */
	public SceneSettings getScene() {
		return plotScene;
		}
	/**
	 * Reads graphical primitives with associated commands: COLORS, STYLES,
	 * TITLE etc.
	 * <P>
	 * The plot is read from a Mathematica session (input, output or both), and
	 * render elements ({@linkplain PolyMesh PolyMesh's}) and a plotScene
	 * ({@linkplain SceneSettings SceneSettings}) is generated. Numbers are
	 * read as {@code StreamTokenizer.TT_NUMBER} tokens, such as -.314E2 or 55.77,
	 * no other parsing is done.
	 *
	 * @param  r Mathematica input.
	 * @return   PolyMesh's plotted, {@code null} if none.
	 */
	public PolyMesh[] readGraphics(BufferedReader r) {
		// animated is cleared even for a null reader; elements and elementCount are reset only
		// when there is input.
		animated = false;
		if (r == null)
			return null;
		elements = new Vector();
		elementCount = 0;
		try {
			// A parse failure or input without primitives gives null.
			if (parseTokens(r) == false)
				return null;
			if (elementCount == 0)
				return null;
			}
		catch (IOException e) {
			e.printStackTrace();
			return null;
			}
		/**
		 * Generate vector representation of elements.
		 */
		PolyMesh[] meshes = new PolyMesh[elementCount];
		// Stays 0 until the first mesh, and becomes -1 once meshes of different dimensions are
		// found, e.g. a PLOT followed by a PLOT3D.
		int dimension = 0;
		int count = 0;
	Enumeration en = elements.elements();
		while (en.hasMoreElements()) {
			meshes[count] = (PolyMesh)en.nextElement();
			if (dimension == 0)
				dimension = meshes[count].getDim();
			else if (dimension != meshes[count].getDim())
				dimension = -1;			// mixed dimensions
			// Point sets always show vertices; face sets get face and vertex normals computed.
			switch (meshes[count].getKind()) {
				case 30:
					meshes[count].setShowVertices(true);
					break;
				case 33:
					meshes[count].computeFaceNormals(); meshes[count].computeVertexNormals();
					break;
					}
			count++;
			}
		// Mixed dimensions return the meshes without building a new scene, so plotScene keeps its
		// previous value.
		if (dimension != 2 && dimension != 3)
			return meshes;
		/**
		 * if we got this far the plot is either 2D or 3D
		 */
		plotScene = new SceneSettings();
		plotScene.setBackgroundColor(Color.white);
		plotScene.setCameraCount(1);
		plotScene.setMajorMode(11);
		// Two-dimensional plots get one camera looking down the z axis from above.
		if (dimension == 2) {
			// view default to top
			plotScene.setCameraViewMode(0, 1);											// 2D
			plotScene.setInterest(0, new DoubleVector(0.0, 0.0, 0.0));
			plotScene.setEyePosition(0, new DoubleVector(0.0, 0.0, 1.0));              // top
			plotScene.setSelectedViewMode(1);
			// Any axes style other than "none" turns flag 5 on; frame and box use axis index 6,
			// box also sets flag 12, normal uses 3 and any other value -1.
			if (axesStyle != null) {
				plotScene.applyFlag(5, !axesStyle.equalsIgnoreCase("none"));
				if (axesStyle.equalsIgnoreCase("frame"))
					plotScene.setAxisIndex(6);					// Mathematica AxesStyle -> Frame
				else if (axesStyle.equalsIgnoreCase("box") || axesStyle.equalsIgnoreCase("boxed")) {
					plotScene.setAxisIndex(6);
					plotScene.applyFlag(12, true);
				} else if (axesStyle.equalsIgnoreCase("normal"))
					plotScene.setAxisIndex(3);
				else
					plotScene.setAxisIndex(-1);    					// Mathematica AxesStyle -> None
			} else {
				// Without an axes style two-dimensional plots still show axes.
				plotScene.applyFlag(5, true);
				plotScene.setAxisIndex(3);					// Mathematica AxesStyle -> Automatic
				}
		} else if (dimension == 3) {
			// Three-dimensional plots get a single camera looking at (0.5, 0.5, 0.5) from an
			// oblique point, with clipping off.
			plotScene.setEyePosition(0, new DoubleVector(1.3, -2.4, 2.0));
			plotScene.setCameraViewMode(0, 0);
			plotScene.setInterest(0, new DoubleVector(0.5, 0.5, 0.5));
			plotScene.setClippingEnabled(0, false);
			plotScene.setPerspective(0, 0.5);
			plotScene.setRoll(0, 0.0);
			plotScene.setSelectedViewMode(0);
			plotScene.setNearClip(0, 0.0);
			plotScene.setFarClip(0, 0.0);
			// Same mapping as for two dimensions with axis indices 2 for frame and box and 0 for
			// normal.
			if (axesStyle != null) {
				plotScene.applyFlag(5, !axesStyle.equalsIgnoreCase("none"));
				if (axesStyle.equalsIgnoreCase("frame"))
					plotScene.setAxisIndex(2);					// Mathematica AxesStyle -> Frame
				else if (axesStyle.equalsIgnoreCase("box") || axesStyle.equalsIgnoreCase("boxed")) {
					plotScene.setAxisIndex(2);
					plotScene.applyFlag(12, true);
				} else if (axesStyle.equalsIgnoreCase("normal"))
					plotScene.setAxisIndex(0);
				else
					plotScene.setAxisIndex(-1);    					// Mathematica AxesStyle -> None
			} else {
				// Without an axes style three-dimensional plots show no axes.
				plotScene.applyFlag(5, false);
				plotScene.setAxisIndex(-1);
				}
			}
		plotScene.applyFlag(3, true);
		plotScene.setAxisNames(axesLabels);
		// Rulers are only set up when axes are shown, one per dimension.
		if (plotScene.getAxisIndex() != -1) {
			plotScene.setRulerCount(dimension);
			for (int i = 0; i < dimension; i++) {
				// A label is used only if axesLabels has a non-null entry for that axis.
				if (axesLabels != null && i < axesLabels.length && axesLabels[i] != null)
					plotScene.setRulerName(i, axesLabels[i]);
				plotScene.setRulerMode(i, 0);
				plotScene.setRulerVisible(i, true);
				// The ruler label is visible only when the ruler has a name.
				plotScene.setRulerLabelVisible(i, plotScene.getRulerName(i) != null);
				plotScene.setRulerNumbersVisible(i, true);
				plotScene.setRulerNormalHashes(i, false);
				plotScene.setRulerUpHashes(i, false);
				plotScene.setRulerMajorTicks(i, true);
				plotScene.setRulerMinorTicks(i, true);
				}
			}
		return meshes;
		}
	/**
	 * Read the x, y and z ranges of a view setting; a range is {@code null}
	 * if it is DEFAULT or missing.
	 */
	public static double[][] parseView(StreamTokenizer st) throws IOException {
		// Consumes the option word and '(', then reads up to three axis ranges, each a number
		// range or DEFAULT (left null).
		st.nextToken();
		st.nextToken();
		double[] x = null;
		st.nextToken();				// x -range
		// A number starts a range, so it is pushed back for parseRange to read.
		if (st.ttype == StreamTokenizer.TT_NUMBER) {
			st.pushBack();
			x = parseRange(st);
		} else if (st.sval != null && st.sval.equalsIgnoreCase("DEFAULT"))
			;
		else
			return new double[][] {x};
		st.nextToken();
		// The token after each range is the separator; ')' ends the view, so the result holds one,
		// two or three ranges.
		if (st.ttype == ')')
			return new double[][] {x};
		double[] y = null;
		st.nextToken();				// y -range
		if (st.ttype == StreamTokenizer.TT_NUMBER) {
			st.pushBack();
			y = parseRange(st);
		} else if (st.sval != null && st.sval.equalsIgnoreCase("DEFAULT"))
			;
		else
			return new double[][] {x, y};
		st.nextToken();
		if (st.ttype == ')')
			return new double[][] {x, y};
		double[] z = null;
		st.nextToken();				// z -range
		if (st.ttype == StreamTokenizer.TT_NUMBER) {
			st.pushBack();
			z = parseRange(st);
		} else if (st.sval != null && st.sval.equalsIgnoreCase("DEFAULT"))
			;
		else
			return new double[][] {x, y, z};
		st.nextToken();
		if (st.ttype == ')')
			return new double[][] {x, y, z};
		return new double[][] {x, y, z};
		}
	/**
	 * Read {x0, x1} -range of a view setting.
	 */
	public static double[] parseRange(StreamTokenizer st) throws IOException {
		// Reads a number, skips two tokens and reads the second number.
		double x0 = GraphicsParser.readNumber(st);
		st.nextToken();
		st.nextToken();
		double x1 = GraphicsParser.readNumber(st);
		return new double[] {x0, x1};
		}
	/**
	 * Reads tokens from Mathematica and parses PLOT and PLOT3D into a vector of
	 * primitives.
	 *
	 * @param in	Mathematica input.
	 * @return   	{@code true} if read and parsed ok, otherwise {@code false}.
	 */
	private boolean parseTokens(BufferedReader in) throws IOException {

	// Brackets, parentheses and the listed operators become single-character tokens; '/' also
	// loses its default role as comment start.
	StreamTokenizer st = new StreamTokenizer(in);

		st.ordinaryChar('[');
		st.ordinaryChar(']');
		st.ordinaryChar('(');
		st.ordinaryChar(')');
		st.ordinaryChar('*');
		st.ordinaryChar('^');
		st.ordinaryChar('/');
		st.ordinaryChar(',');

		// Text from '#' to the end of the line is ignored.
		st.commentChar('#');

		st.parseNumbers();

		st.eolIsSignificant(false);

        // Backslashes are skipped like spaces; backquotes and both kinds of quotes delimit
        // strings.
        st.whitespaceChars('\\', '\\');
        st.quoteChar('`');
        st.quoteChar('"');
        st.quoteChar('\'');

		int bracket = 0;
		int braces = 0;
	try {

	int token;
	// At the top level only words, separators, braces and brackets are accepted; words other than
	// PLOT and PLOT3D are skipped, and any other token stops parsing with false.
	while(true) {
		token = st.nextToken();
		switch (token) {
			case StreamTokenizer.TT_WORD:
				if ("PLOT".equals(st.sval)) {
					// parsePrimitives consumes the whole parenthesized body and appends to the
					// same element vector, so several plots add up.
					this.elements = parsePrimitives(st, 2, this.elements);
					if (this.elements == null)
						throw new IOException("failed reading PLOT");
				} else if ("PLOT3D".equals(st.sval)) {
					this.elements = parsePrimitives(st, 3, this.elements);
					if (this.elements == null)
						throw new IOException("failed reading PLOT3D");
					}
				break;
			case ',':
			case ';':
				break;
			case '}':
				// Braces and brackets outside plot bodies must balance; an extra closing one fails
				// at once, an unclosed one fails at end of input.
				if (--braces < 0)
					throw new IOException("More '}' than '{'");
				break;
			case '{':
				braces++;
				break;
			case ']':
				if (--bracket < 0)
					throw new IOException("More ']' than '['");
				break;
			case '[':
				bracket++;
				break;
			// End of input with everything balanced is the only way to return true.
			case StreamTokenizer.TT_EOF:
				if (braces != 0)
					throw new IOException("'}' missing");
				if (bracket != 0)
					throw new IOException("']' missing");
				return true;
			default:
				throw new IOException("parsing broke abnormally");
				}
		}
		}
		catch (IOException e) {
			// Every IOException, including those thrown while reading a plot body, becomes false,
			// so readGraphics returns null.
			return false;
			}
		}
	/**
	 * Read the height values contained in a grid primitive.
	 *
	 * @param st		PLOT3D token stream positioned at Z coordinate.
	 * @param points	Receives the height values.
	 * @return   		Array of length two containing number of lines and
	 *					number of points in each line: {lines, lineLength}
	 */
	public static int[] parseGridData(StreamTokenizer st, Vector points)
	throws IOException {
		// Reads rows of numbers, appending each as a Double to points, row by row.
		int lineCount = 0;
		int lineLength = 0;
		st.nextToken();
		while (st.ttype != ']') {
			st.nextToken();
			lineCount++;
				// Each row must be as long as the one before; a mismatch throws.
				int lastLineLength = lineLength;
				lineLength = 0;
			while (st.ttype != ']') {
				lineLength++;
				points.addElement(new Double(GraphicsParser.readNumber(st)));
				st.nextToken();
				}
			if (lineCount > 1)
				if (lastLineLength != lineLength)
					throw new IOException("numVLines differ");
			st.nextToken();
			}
		// E.g. two rows of three heights give {2, 3} and six values, which GRID reads at i *
		// lineLength + j.
		return new int[] {lineCount, lineLength};
		}
	}
