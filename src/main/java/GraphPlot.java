/*
 * Builds a tick-marked number axis as a PolyMesh. rebuildLayout turns the range [min, max] and the
 * tick settings into vertices and two-point edges for the axis line, the label anchors, the ticks
 * on the upper and lower sides and an optional title. Tick positions come either from fixed step
 * sizes (mode 0, fillStepTicks) or from counts of evenly spaced divisions (other modes,
 * fillLinearTicks), read from four range models. Those models report changes through propagate,
 * which adjusts their ranges and rebuilds. Setters only store values; the geometry changes only
 * when rebuildLayout runs from reset or propagate.
 */
import java.awt.Color;
import java.text.NumberFormat;

public final class GraphPlot extends PolyMesh {
	/**
	 * 0 places ticks at multiples of the step sliders; any other value divides the range by the
	 * count sliders.
	 */
	public int mode;
	public boolean showMajorTicks;
	public boolean showMinorTicks;
	public boolean showLowerAxis;
	public boolean showUpperAxis;
	public boolean showLabels;

	public boolean titleVisible;
	/**
	 * 1 places the title at max, 2 at the midpoint, and any other value at min.
	 */
	public int titlePosition;
	/**
	 * data[0] is min and data[1] is max; rebuildLayout does nothing unless min is below max.
	 */
	public DoubleVector valueRange;
	public DoubleVector origin;
	/**
	 * Displacements from origin to the base of the lower and upper tick rows.
	 */
	public DoubleVector lowerOffset;
	public DoubleVector upperOffset;
	public DoubleVector xAxisVector;
	public DoubleVector yAxisVector;
	public DoubleVector zAxisVector;
	/**
	 * Indices 0 and 1 bound the lower-side ticks along yAxisVector; indices 2 and 3 bound the
	 * upper-side ticks along zAxisVector.
	 */
	public double[] minorTickExtents;
	public double[] majorTickExtents;
	public Color majorColor;
	public Color minorColor;
	public IntRangeModel majorCountSlider;
	public IntRangeModel minorCountSlider;
	public DoubleRangeModel majorStepSlider;
	public DoubleRangeModel minorStepSlider;

	public double defaultMin;
	public double defaultMax;
	public double defaultXStep;
	public double defaultYStep;
	public int defaultXStepCount;
	public int defaultYStepCount;
	public double defaultMajorLength;
	public double defaultMinorLength;
	public boolean defaultShowLower;
	public boolean defaultShowUpper;
	public Color defaultMajorColor = Color.blue;
	public Color defaultMinorColor;
	public boolean pinned;

	/**
	 * Scratch vectors reused by rebuildLayout for each tick row's base point and the start and end
	 * offsets of its ticks.
	 */
	public DoubleVector axisStart;
	public DoubleVector axisEnd;
	public DoubleVector axisBase;
	/**
	 * Buffers filled by rebuildLayout; their length of 1000 caps the number of major and minor
	 * ticks.
	 */
	public double[] majorTicks;
	public double[] minorTicks;

	public GraphPlot(int dim) {
		super(dim);
		this.defaultMin = -10.0;
		this.defaultMax = 10.0;
		this.defaultXStep = 5.0;
		this.defaultYStep = 2.5;
		this.defaultXStepCount = 5;
		this.defaultYStepCount = 2;
		this.defaultMajorLength = 0.5;
		this.defaultMinorLength = 0.25;
		this.defaultShowLower = true;
		this.defaultShowUpper = false;
		this.defaultMinorColor = new Color(127, 127, 255);
		this.setKind(7);
		this.setFlag(151, true);
		this.origin = new DoubleVector(dim);
		this.lowerOffset = new DoubleVector(dim);
		this.upperOffset = new DoubleVector(dim);
		this.valueRange = new DoubleVector(2);
		this.axisStart = new DoubleVector(dim);
		this.axisEnd = new DoubleVector(dim);
		this.axisBase = new DoubleVector(dim);
		this.xAxisVector = new DoubleVector(dim);
		this.xAxisVector.setAt(0, 1.0);
		this.yAxisVector = new DoubleVector(dim);
		this.yAxisVector.setAt(1, 1.0);
		// With more than two dimensions the upper ticks get their own direction, which
		// setXAxisVector and setYAxisVector recompute as the cross product of x and y.
		if (dim > 2) {
			this.zAxisVector = new DoubleVector(3);
			this.zAxisVector.setAt(2, 1.0);
		} else {
			this.zAxisVector = this.yAxisVector; // in the plane the upper axis ticks point along y too
		}

		this.majorTickExtents = new double[4];
		this.minorTickExtents = new double[4];
		this.majorTicks = new double[1000];
		this.minorTicks = new double[1000];
		this.majorStepSlider = new DoubleRangeModel(AppEnvironment.translate(24191), this);
		this.minorStepSlider = new DoubleRangeModel(AppEnvironment.translate(24192), this);
		this.majorCountSlider = new IntRangeModel(AppEnvironment.translate(24193), this);
		this.minorCountSlider = new IntRangeModel(AppEnvironment.translate(24194), this);
		// reset must come last because it reads the sliders and arrays created above and ends by
		// calling rebuildLayout.
		this.reset();
	}

	public void setTickLabelLayout(int xOffset, int yOffset, int horizontalAlign, int verticalAlign) {
		super.setLabelLayout(0, xOffset, yOffset, horizontalAlign, verticalAlign, 1);
	}

	public void reset() {
		super.init();
		// Each edge joins two vertices, matching the vertex pairs that rebuildLayout writes per
		// edge.
		super.setEdgeVertexCount(2);
		this.showLowerAxis = this.defaultShowLower;
		this.showUpperAxis = this.defaultShowUpper;
		this.mode = 0;
		this.showMajorTicks = true;
		this.showMinorTicks = true;
		this.showLabels = true;
		this.setTitleVisible(false);
		// Ticks on both sides start at the row base and extend by the default length: major ticks
		// span 0 to 0.5 and minor ticks 0 to 0.25.
		this.majorTickExtents[0] = 0.0;
		this.majorTickExtents[1] = this.defaultMajorLength;
		this.majorTickExtents[2] = 0.0;
		this.majorTickExtents[3] = this.defaultMajorLength;
		this.minorTickExtents[0] = 0.0;
		this.minorTickExtents[1] = this.defaultMinorLength;
		this.minorTickExtents[2] = 0.0;
		this.minorTickExtents[3] = this.defaultMinorLength;
		this.majorColor = this.defaultMajorColor;
		this.minorColor = this.defaultMinorColor;
		this.majorCountSlider.setStartValue(this.defaultXStepCount);
		this.majorCountSlider.reset();
		this.minorCountSlider.setStartValue(this.defaultYStepCount);
		this.minorCountSlider.reset();
		this.majorStepSlider.setStartValue(this.defaultXStep);
		this.majorStepSlider.reset();
		this.minorStepSlider.setStartValue(this.defaultYStep);
		this.minorStepSlider.reset();
		this.valueRange.data[0] = this.defaultMin;
		this.valueRange.data[1] = this.defaultMax;
		super.setShowVertexLabels(true);
		super.setShowEdgeLabels(true);
		super.setLineWidth(0.0);
		super.setEdgeWeight(1.0);
		super.setShowVertices(true); // of size 0: the vertices carry the tick labels
		super.setShowEdges(true);
		super.setShowEdgeColors(true);
		this.rebuildLayout();
	}

	public int getMinorCount() {
		return this.minorCountSlider.getValue();
	}

	public void rebuildLayout() {
		double min = this.valueRange.get(0);
		double max = this.valueRange.get(1);
		// An empty or inverted range leaves the previous geometry untouched.
		if (min >= max) {
			return;
		}

		int majorCount = 0;
		int minorCount = 0;
		if (this.mode == 0) {
			double majorStep = this.majorStepSlider.getValue();
			double minorStep = this.minorStepSlider.getValue();
			if (this.showMajorTicks) {
				majorCount = fillStepTicks(majorCount, this.majorTicks, majorStep, min, true, max, true);
				if (this.showMinorTicks) {
					// Without major ticks the minor ticks cover the whole range. Otherwise they
					// fill the gaps before, after and between the major ticks, with the ends
					// excluded, so no position gets both kinds. With the defaults -10..10, step 5
					// and step 2.5, the majors are -10, -5, 0, 5, 10 and the minors are -7.5,
					// -2.5, 2.5, 7.5.
					if (majorCount == 0) {
						minorCount = fillStepTicks(minorCount, this.minorTicks, minorStep, min, true, max, true);
					} else {
						// Fill minor ticks between the range start and the first major tick (exclusive both ends).
						minorCount = fillStepTicks(minorCount, this.minorTicks, minorStep, min, false, this.majorTicks[0], false);
						// Fill minor ticks after the last major tick up to range end (exclusive both ends).
						minorCount = fillStepTicks(minorCount, this.minorTicks, minorStep, this.majorTicks[majorCount - 1], false, max, false);
						for (int k = 1; k < majorCount; ++k) {
							minorCount = fillStepTicks(minorCount, this.minorTicks, minorStep, this.majorTicks[k - 1], false, this.majorTicks[k], false);
						}
					}
				}
			} else if (this.showMinorTicks) {
				minorCount = fillStepTicks(minorCount, this.minorTicks, minorStep, min, true, max, true);
			}
		} else {
			// Here showMajorTicks is ignored. The count is the number of interior divisions: min
			// -10, max 10 and count 5 give step 20/6 and seven ticks from -10 to 10.
			majorCount = fillLinearTicks(majorCount, this.majorTicks, this.majorCountSlider.getValue(), min, true, max, true);
			if (this.showMinorTicks) {
				int minorSteps = this.minorCountSlider.getValue();
				for (int k = 1; k < majorCount; ++k) {
					// Each gap between neighbouring majors gets minorSteps interior ticks, e.g. 2
					// minor steps over a gap of 3 give ticks at +1 and +2.
					minorCount = fillLinearTicks(minorCount, this.minorTicks, minorSteps, this.majorTicks[k - 1], false, this.majorTicks[k], false);
				}
			}
		}

		// One edge for the axis line, one per tick on each shown side, one label anchor per major
		// tick and one for the title, each with two vertices of its own. The defaults (5 majors, 4
		// minors, lower side only, labels on, title off) give 15 edges and 30 vertices.
		int edgeCount = 1;
		if (this.showLowerAxis) {
			edgeCount += majorCount + minorCount;
		}

		if (this.showUpperAxis) {
			edgeCount += majorCount + minorCount;
		}

		if (this.showLabels) {
			edgeCount += majorCount;
		}

		if (this.isTitleVisible()) {
			edgeCount += 1;
		}

		int vertexCount = edgeCount * 2;
		// Names are blanked before resizing so that labels from an earlier layout cannot survive
		// on reused vertices or edges.
		this.clearLabels();
		this.setVertexCount(vertexCount);
		this.setEdgeCount(edgeCount);
		DoubleVector[] points = this.getVertices();
		IntVector[] edges = this.getEdges();
		this.ensureEdgeColors();
		Color[] colors = this.getEdgeColors();
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(1);
		// Narrow ranges get more fraction digits. A span of 2 gives log 0.69 and 2 digits, a span
		// of 0.01 gives log -4.6 and 6 digits, and the count is capped at 12. Spans of e or more
		// keep 1 digit.
		double logRange = Math.log(Math.abs(max - min));
		if (logRange < 1.0) {
			int digits = 2 + (int) Math.min(Math.abs(logRange), 10.0);
			format.setMaximumFractionDigits(digits);
		}

		DoubleVector axis = this.xAxisVector;
		int vertex = 0;
		int edge = 0;
		// Edge 0 is the axis line from min to max along xAxisVector through origin.
		edges[edge].set(vertex, vertex + 1);
		colors[edge++] = this.majorColor;
		points[vertex++].setScaledSum(this.origin, min, axis);
		points[vertex++].setScaledSum(this.origin, max, axis);
		int k;
		// Each label anchor is a zero-length edge whose two vertices coincide at a major tick; its
		// first vertex carries the formatted tick value as its name.
		if (this.showLabels) {
			for (k = 0; k < majorCount; ++k) {
				edges[edge].set(vertex, vertex + 1);
				colors[edge++] = this.majorColor;
				if (this.showLabels) {
					points[vertex].setName(format.format(this.majorTicks[k]));
				}

				points[vertex++].setScaledSum(this.origin, this.majorTicks[k], axis);
				points[vertex++].setScaledSum(this.origin, this.majorTicks[k], axis);
			}
		}

		DoubleVector start = this.axisStart;
		DoubleVector end = this.axisEnd;
		// The upper row is written before the lower row. Its ticks run from origin plus
		// upperOffset along zAxisVector between extents 2 and 3, and each tick is shifted along
		// xAxisVector by its value.
		if (this.showUpperAxis) {
			this.axisBase.add(this.origin, this.upperOffset);
			start.setScaledSum(this.axisBase, this.majorTickExtents[2], this.zAxisVector);
			end.setScaledSum(this.axisBase, this.majorTickExtents[3], this.zAxisVector);

			for (k = 0; k < majorCount; ++k) {
				edges[edge].set(vertex, vertex + 1);
				colors[edge++] = this.majorColor;
				points[vertex++].setScaledSum(start, this.majorTicks[k], this.xAxisVector);
				points[vertex++].setScaledSum(end, this.majorTicks[k], this.xAxisVector);
			}

			start.setScaledSum(this.axisBase, this.minorTickExtents[2], this.zAxisVector);
			end.setScaledSum(this.axisBase, this.minorTickExtents[3], this.zAxisVector);

			for (k = 0; k < minorCount; ++k) {
				edges[edge].set(vertex, vertex + 1);
				colors[edge++] = this.minorColor;
				points[vertex++].setScaledSum(start, this.minorTicks[k], this.xAxisVector);
				points[vertex++].setScaledSum(end, this.minorTicks[k], this.xAxisVector);
			}
		}

		// Lower ticks are built the same way from origin plus lowerOffset, along yAxisVector
		// between extents 0 and 1.
		if (this.showLowerAxis) {
			this.axisBase.add(this.origin, this.lowerOffset);
			start.setScaledSum(this.axisBase, this.majorTickExtents[0], this.yAxisVector);
			end.setScaledSum(this.axisBase, this.majorTickExtents[1], this.yAxisVector);

			for (k = 0; k < majorCount; ++k) {
				edges[edge].set(vertex, vertex + 1);
				colors[edge++] = this.majorColor;
				points[vertex++].setScaledSum(start, this.majorTicks[k], this.xAxisVector);
				points[vertex++].setScaledSum(end, this.majorTicks[k], this.xAxisVector);
			}

			start.setScaledSum(this.axisBase, this.minorTickExtents[0], this.yAxisVector);
			end.setScaledSum(this.axisBase, this.minorTickExtents[1], this.yAxisVector);

			for (k = 0; k < minorCount; ++k) {
				edges[edge].set(vertex, vertex + 1);
				colors[edge++] = this.minorColor;
				points[vertex++].setScaledSum(start, this.minorTicks[k], this.xAxisVector);
				points[vertex++].setScaledSum(end, this.minorTicks[k], this.xAxisVector);
			}
		}

		// The title is another zero-length edge. The geometry's name is set on the edge rather
		// than a vertex, so it shows through the edge labels enabled in reset.
		if (this.isTitleVisible()) {
			double position;
			switch (this.titlePosition) {
				case 1:
					position = max;
					break;
				case 2:
					position = (min + max) / 2.0;
					break;
				default:
					position = min;
			}

			edges[edge].set(vertex, vertex + 1);
			colors[edge] = this.majorColor;
			this.getEdge(edge).setName(this.getName());
			points[vertex].setScaledSum(this.origin, position, axis);
			points[vertex + 1].copyFrom(points[vertex]);
		}

	}

	// Splits [from, to] into steps + 1 equal intervals and stores the division points.
	public int fillLinearTicks(int index, double[] ticks, int steps, double from, boolean includeFrom, double to, boolean includeTo) {
		// When an end is excluded it is pulled in by one step, leaving only interior points. From
		// 0 to 10 with steps 1 gives step 5 and the single tick 5.
		double step = (to - from) / (double) (steps + 1);
		if (!includeFrom) {
			from += step;
		}

		if (!includeTo) {
			to -= step;
		}

		// The tolerance keeps the last point despite rounding in the repeated additions. The loop
		// also stops when the buffer is full, and the next free index is returned.
		double epsilon = 1.0E-7;

		double value;
		for (value = from; value <= to + epsilon && index < ticks.length; value += step) {
			ticks[index++] = value;
		}

		return index;
	}

	/**
	 * Appends the multiples of step that lie in the range, starting at index, and returns the new
	 * fill index. A zero step makes both bounds NaN and adds nothing.
	 */
	public static int fillStepTicks(int index, double[] ticks, double step, double from, boolean includeFrom, double to, boolean includeTo) {
		double epsilon = 1.0E-7;
		// Compute step index bounds: when inclusive use ceil/floor on actual value,
		// when exclusive push inward by one step from that boundary.
		double first = includeFrom ? step * Math.ceil(from / step) : step * Math.floor((from + step) / step);
		// Between -10 and -5 with both ends excluded and step 2.5, first is 2.5*floor(-3) = -7.5
		// and last is 2.5*ceil(-3) = -7.5, so only -7.5 is added.
		double last = includeTo ? step * Math.floor(to / step) : step * Math.ceil((to - step) / step);

		double value;
		// The tolerance lets last itself pass despite accumulated rounding; filling also stops at
		// buffer capacity.
		for (value = first; value < last + epsilon && index < ticks.length; value += step) {
			ticks[index++] = value;
		}

		return index;
	}

	public double getMinValue() {
		return this.valueRange.get(0);
	}

	public double getMaxValue() {
		return this.valueRange.get(1);
	}

	/**
	 * Only stores the range; the geometry changes at the next rebuildLayout.
	 */
	public void setRange(double min, double max) {
		this.valueRange.data[0] = min;
		this.valueRange.data[1] = max;
	}

	/**
	 * A step slider is widened to [0.1, twice the step] when the step comes within 0.5 of its
	 * maximum, so setValue lands inside the range. A major step of 9.8 against a maximum of 10
	 * gives the range 0.1..19.6.
	 */
	public void adjustScales(double majorStep, double minorStep) {
		if (majorStep >= this.majorStepSlider.getMaximum() - 0.5) {
			this.majorStepSlider.setRange(0.1, 2.0 * majorStep);
		}

		if (minorStep >= this.minorStepSlider.getMaximum() - 0.5) {
			this.minorStepSlider.setRange(0.1, 2.0 * minorStep);
		}

		this.majorStepSlider.setValue(majorStep);
		this.minorStepSlider.setValue(minorStep);
	}

	/**
	 * x is normalized. With more than two dimensions zAxisVector becomes x cross y, which is
	 * perpendicular to both but has unit length only when x and y are perpendicular.
	 */
	public void setXAxisVector(DoubleVector vector) {
		this.xAxisVector.copyFrom(vector);
		this.xAxisVector.normalize();
		if (this.dim > 2) {
			this.zAxisVector.setCross(this.xAxisVector, this.yAxisVector);
		}

	}

	/**
	 * Mirrors setXAxisVector for the lower-tick direction, and the cross product is recomputed the
	 * same way.
	 */
	public void setYAxisVector(DoubleVector vector) {
		this.yAxisVector.copyFrom(vector);
		this.yAxisVector.normalize();
		if (this.dim > 2) {
			this.zAxisVector.setCross(this.xAxisVector, this.yAxisVector);
		}

	}

	/**
	 * Title changes take effect at the next rebuildLayout.
	 */
	public void setTitleFull(String title, int position, boolean visible) {
		this.setName(title);
		this.setTitleVisible(visible);
		this.titlePosition = position;
	}

	/**
	 * Puts the title at the max end but leaves it hidden.
	 */
	public void setTitle2(String title) {
		this.setTitleFull(title, 1, false);
	}

	public String getTitle() {
		return this.getName();
	}

	public double getMajorStep() {
		return this.majorStepSlider.getValue();
	}

	public double getMinorStep() {
		return this.minorStepSlider.getValue();
	}

	public int getMajorCount() {
		return this.majorCountSlider.getValue();
	}

	/**
	 * side 0 sets the lower row and side 1 the upper row; other values change nothing.
	 */
	public void setMajorTickExtent(double from, double to, int side) {
		if (side == 0) {
			this.majorTickExtents[0] = from;
			this.majorTickExtents[1] = to;
		} else if (side == 1) {
			this.majorTickExtents[2] = from;
			this.majorTickExtents[3] = to;
		}

	}

	public void setMinorTickExtent(double from, double to, int side) {
		if (side == 0) {
			this.minorTickExtents[0] = from;
			this.minorTickExtents[1] = to;
		}

		if (side == 1) {
			this.minorTickExtents[2] = from;
			this.minorTickExtents[3] = to;
		}

	}

	public void setTitleVisible(boolean visible) {
		this.titleVisible = visible;
	}

	public boolean isTitleVisible() {
		return this.titleVisible;
	}

	/**
	 * z is stored only when the geometry has more than two dimensions.
	 */
	public void setUpperOffset(double x, double y, double z) {
		this.upperOffset.data[0] = x;
		this.upperOffset.data[1] = y;
		if (this.dim > 2) {
			this.upperOffset.data[2] = z;
		}

	}

	public void setLowerOffset(double x, double y, double z) {
		this.lowerOffset.data[0] = x;
		this.lowerOffset.data[1] = y;
		if (this.dim > 2) {
			this.lowerOffset.data[2] = z;
		}

	}

	public void setOrigin(DoubleVector point) {
		this.origin.copyFrom(point);
	}

	public void setOriginCoords(double x, double y, double z) {
		this.origin.set(x, y, z);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return this.mode;
	}

	public void setShowUpperAxis(boolean show) {
		this.showUpperAxis = show;
	}

	public void setShowLowerAxis(boolean show) {
		this.showLowerAxis = show;
	}

	public void setShowMajorTicks(boolean show) {
		this.showMajorTicks = show;
	}

	public boolean isShowMajorTicks() {
		return this.showMajorTicks;
	}

	public void setShowMinorTicks(boolean show) {
		this.showMinorTicks = show;
	}

	public boolean isShowMinorTicks() {
		return this.showMinorTicks;
	}

	public boolean isShowUpperAxis() {
		return this.showUpperAxis;
	}

	public boolean isShowLowerAxis() {
		return this.showLowerAxis;
	}

	public void setShowLabels(boolean show) {
		this.showLabels = show;
	}

	public boolean isShowLabels() {
		return this.showLabels;
	}

	/**
	 * Handles changes from this object or from one of its range models, then rebuilds and passes
	 * itself on; other sources are forwarded unchanged.
	 */
	public boolean propagate(Object source) {
		if (source == this) {
			this.rebuildLayout();
			return super.propagate(this);
		} else if (source == this.majorStepSlider || source == this.minorStepSlider) {
			// Both step ranges become [0.1, ceil(max + 0.25)], so max 10 gives 0.1..11.
			this.majorStepSlider.setRange(0.1, Math.ceil(this.valueRange.get(1) + 0.25));
			this.minorStepSlider.setRange(0.1, Math.ceil(this.valueRange.get(1) + 0.25));
			this.rebuildLayout();
			return super.propagate(this);
		} else if (source != this.majorCountSlider && source != this.minorCountSlider) {
			return super.propagate(source);
		} else {
			// Both count ranges become 0..(int)(2*max), so max 10 gives 0..20.
			int maxSteps = (new Double(2.0 * this.valueRange.get(1))).intValue();
			this.majorCountSlider.setRange(0, maxSteps);
			this.minorCountSlider.setRange(0, maxSteps);
			this.rebuildLayout();
			return super.propagate(this);
		}
	}

	/**
	 * Walks the full capacity rather than the used count, skipping null slots, so every allocated
	 * vertex and edge name is blanked.
	 */
	public void clearLabels() {
		for (int k = 0; k < this.vertexCapacity; ++k) {
			if (this.vertices[k] != null) {
				this.vertices[k].setName("");
			}
		}

		for (int k = 0; k < this.edgeCapacity; ++k) {
			if (this.edges[k] != null) {
				this.edges[k].setName("");
			}
		}

	}

	public void setStepCounts(int majorCount, int minorCount) {
		this.majorCountSlider.setValue(majorCount);
		this.minorCountSlider.setValue(minorCount);
	}

	public void setTitleLayout(int position, int horizontalAlign, int xOffset, int yOffset) {
		this.titlePosition = position;
		this.setLabelLayout(2, xOffset, yOffset, horizontalAlign, 2, 3);
	}

	/**
	 * The defaults are overwritten too, so a later reset keeps this color; minor ticks use a
	 * lighter shade.
	 */
	public void setColor(Color color) {
		super.setGlobalLineColor(color);
		this.majorColor = color;
		this.minorColor = ColorUtil.lighter(color);
		this.defaultMajorColor = color;
		this.defaultMinorColor = ColorUtil.lighter(color);
	}

	public Color getColor() {
		return this.majorColor;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean isPinned() {
		return this.pinned;
	}
}
