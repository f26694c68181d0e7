/**
 * Builds a three-ruler coordinate frame of GraphPlot objects around a bounding box and lays it out
 * again whenever the bounds, view direction, sliders or axis mode change. The constructor creates
 * the rulers and the step and count sliders. resetAxes then creates the per-axis min/max sliders
 * and sets the mode, the active state and the defaults. Input arrives through applyInput and
 * rescaleAxes (eye vector, box, step size), and setSceneBounds copies the box into bounds while
 * active. propagate turns slider events into new bounds or step values, reruns layoutAxes and
 * forwards the update to the superclass. layoutAxes picks the center, corner or box layout from
 * axesType, and the six axisFlags, read as three plane pairs, decide where grid extents or short
 * ticks are drawn.
 */
final public class Linkage extends PgGeometry {

    public int viewIndex;

    /**
     * Four-value title patterns that layoutAxes passes through setPatterns in modes 3 to 8. The
     * layout methods declare local arrays with the same names, so inside them these fields are not
     * the ones used.
     */
    public final int[] patternA = {1, 0, 7, 3};
    public final int[] patternB = {1, 0, 0, 3};
    public final int[] patternC = {1, 2, -7, -3};
    public final int[] patternD = {1, 2, -7, 0};
    /**
     * Last pose given to setPose. setRulersEnabled reads it and forces one ruler off for poses 1,
     * 2 and 3.
     */
    public int poseIndex = 0;
    public PgListener listener;
    /**
     * Selects the layout in layoutAxes: 0 center, 1 corner, 2 box, 3 to 5 center and 6 to 8 corner
     * with one ruler disabled. Any other value reaches the center layout through the default
     * label.
     */
    public int axesType;
    /**
     * applyOffsets compares this with 3. Below 3 it sizes ticks at 2.5% and 1% of the shortest
     * positive span, otherwise at 5% and 2.5%. setAxesType sets 3 for modes 0 to 2 and 2 for modes
     * other than 3 and 6.
     */
    public int stepLevel = 2;
    /**
     * Bounds every loop over rulers and sliders. The constructor sets it to 3 before any array is
     * sized from it.
     */
    public int rulerCount;
    public GraphPlot[] rulers;
    /**
     * Default axis names. resetAxes uses them as ruler titles and as prefixes of the min/max
     * slider names, so this array needs at least rulerCount entries.
     */
    public final String[] labels = {"x", "y", "z"};
    /**
     * Six grid flags read in pairs as planes: 0 and 3 for XY, 2 and 5 for YZ, 4 and 1 for ZX. A
     * layout only draws a plane's grid when both flags of its pair are true. With autoUpdate,
     * layoutAxes also maps them to lower/upper axis visibility: 0/1 for ruler 0, 2/3 for ruler 1,
     * 4/5 for ruler 2.
     */
    public boolean[] axisFlags = new boolean[6];
    public boolean labelsVisible;
    public boolean titlesVisible;
    /**
     * While true, each scene box is copied into bounds and the min/max sliders are disabled. While
     * false, bounds keep their values and are edited through those sliders in propagate.
     */
    public boolean active;
    /**
     * Gates the step search in rescaleAxes. When false, the box and eye vector are still taken but
     * the steps stay as they are.
     */
    public boolean autoConfigure;
    /**
     * When true, layoutAxes also clears offsets, resets axis visibility, enables rulers for the
     * mode and overrides title patterns. When false, only the geometric layout method runs.
     */
    public boolean autoUpdate;
    /**
     * Major step found by rescaleAxes, which sets the minor step to a quarter of it. 0 is treated
     * as 1 before the search.
     */
    public double scale;
    public IntRangeModel majorCountSlider;
    public IntRangeModel minorCountSlider;
    public DoubleRangeModel majorStepSlider;
    public DoubleRangeModel minorStepSlider;
    /**
     * bounds[0] is the minimum corner and bounds[1] the maximum corner of the box the rulers span.
     * sceneBounds keeps the last scene box even while inactive, so setActive(true) can restore it.
     */
    public DoubleVector[] bounds;
    public DoubleVector[] sceneBounds;
    /**
     * Per-axis slider pairs created anew by each resetAxes call. propagate copies their values
     * into bounds and keeps each minimum no greater than its maximum.
     */
    public DoubleRangeModel[] minSliders;
    public DoubleRangeModel[] maxSliders;
    /**
     * Eye vector. The layouts read only the signs of its x and y parts to choose a quadrant, and
     * center layout also reads the sign of z.
     */
    public DoubleVector viewDirection;

    /**
     * Creates a new coordinate system object.
     * 
     * @param objectId
     *            id of this object
     */
    public Linkage(int objectId) {
        super(objectId);

        setFlag(7);
        setName(AppEnvironment.translate(15019));

        // Starts looking down negative z, so the first layouts use the quadrant where x and y
        // components are both <= 0.
        viewDirection = new DoubleVector(0.0, 0.0, -1.0);
        // Two corner vectors of three coordinates each, so bounds[i].get(2) is valid even when
        // rulerCount drops below 3.
        bounds = DoubleVector.ensureArrayDim(null, 2, 3);
        sceneBounds = DoubleVector.ensureArrayDim(null, 2, 3);

        /* plots */
        rulerCount = 3;
        // Ruler k runs along unit axis k and points its tick direction at the next axis
        // cyclically. For k = 2, (2 + 1) % 3 = 0, so the z ruler ticks toward x.
        rulers = new GraphPlot[rulerCount];
        DoubleVector axisDirection = new DoubleVector(rulerCount);
        DoubleVector tickDirection = new DoubleVector(rulerCount);
        for (int k = 0; k < rulerCount; k++) {
            rulers[k] = new GraphPlot(rulerCount);
            // The two vectors are reused for every ruler. fill(0.0) clears the previous
            // iteration's 1.0, otherwise a vector would carry two unit entries.
            axisDirection.fill(0.0);
            axisDirection.setAt(k, 1.0);
            rulers[k].setXAxisVector(axisDirection);
            tickDirection.fill(0.0);
            tickDirection.setAt((k + 1) % rulerCount, 1.0);
            rulers[k].setYAxisVector(tickDirection);
        }

        /* sliders */
        majorStepSlider = new DoubleRangeModel(AppEnvironment.translate(24191), this);
        minorStepSlider = new DoubleRangeModel(AppEnvironment.translate(24192), this);
        majorCountSlider = new IntRangeModel(AppEnvironment.translate(24193), this);
        // resetAxes, called next, reads these four sliders and all rulers, so both must exist
        // before it runs.
        minorCountSlider = new IntRangeModel(AppEnvironment.translate(24194), this);

        /* state */
        resetAxes();
    }

    /**
     * Returns the smallest strictly positive argument. If none is positive, the third argument is
     * returned unchanged. Examples: (0, 4, 2) gives 2 and (-1, 0, 0) gives 0.
     */
    private double minPositive(double x, double y, double z) {
        double result = Double.MAX_VALUE;
        if ((x > 0) && (x < result)) {
            result = x;
        }
        if ((y > 0) && (y < result)) {
            result = y;
        }
        if ((z > 0) && (z < result)) {
            result = z;
        }
        if (result == Double.MAX_VALUE) {
            result = z;
        }
        return result;
    }

    /**
     * resetAxes already lays out once through setActive, but autoUpdate, scale and the step sizes
     * are only set after that call. The second layoutAxes pass therefore runs with the final
     * defaults, and each ruler then rebuilds its layout.
     */
    public void refresh() {
        resetAxes();
        layoutAxes();
        for (int k = 0; k < rulerCount; k++) {
            rulers[k].rebuildLayout();
        }
    }

    /**
     * Sends both steps to every ruler, then widens a slider's range to 0.1 .. 2·step when the step
     * is within 0.5 of its current maximum. Example: with maximum 60, a major step of 59.7 sets
     * the range to 0.1 .. 119.4 before the value is set.
     */
    public void setStepSizes(double majorStep, double minorStep) {
        for (int k = 0; k < rulerCount; k++) {
            rulers[k].adjustScales(majorStep, minorStep);
        }
        if (majorStep >= majorStepSlider.getMaximum() - 0.5) {
            majorStepSlider.setRange(0.1, 2.0 * majorStep);
        }
        if (minorStep >= minorStepSlider.getMaximum() - 0.5) {
            minorStepSlider.setRange(0.1, 2.0 * minorStep);
        }
        majorStepSlider.setValue(majorStep);
        minorStepSlider.setValue(minorStep);
    }

    /**
     * Returns the live array, so a caller's writes change what the next layout draws.
     */
    public boolean[] getFlags() {
        return axisFlags;
    }

    /**
     * Ignores null or arrays shorter than rulerCount. A null or empty entry leaves that ruler's
     * title untouched.
     */
    public void setLabels(String[] labels) {
        if ((labels == null) || (labels.length < rulerCount)) {
            return;
        }
        for (int k = 0; k < rulerCount; k++) {
            if ((labels[k] != null) && !"".equals(labels[k])) {
                rulers[k].setTitle2(labels[k]);
            }
        }
    }

    /**
     * Builds a fresh array of the rulers' current titles on each call.
     */
    public String[] getLabels() {
        String[] labels = new String[rulerCount];
        for (int k = 0; k < rulerCount; k++) {
            labels[k] = rulers[k].getTitle();
        }
        return labels;
    }

    /**
     * Places all rulers through one shared origin in the box, then sets ranges, grid extents,
     * title patterns by view quadrant, and ticks through applyOffsets.
     */
    public void layoutCenterAxes() {
        double minX, maxX;
        DoubleVector frameOrigin = new DoubleVector(0.0, 0.0, 0.0);

        // An axis whose range straddles zero keeps origin 0. Otherwise the origin takes the bound
        // nearest zero. Examples: [2, 8] gives 2, [-5, -1] gives -1, [-3, 4] keeps 0, and [0, 5]
        // also keeps 0 because neither branch fires.
        for (int k = 0; k < 3; k++) {
            minX = bounds[0].get(k);
            maxX = bounds[1].get(k);
            if ((minX < 0) && (0 < maxX)) {
                continue;
            }
            if (maxX < 0) {
                frameOrigin.setAt(k, maxX);
            } else if (minX > 0) {
                frameOrigin.setAt(k, minX);
            }
        }
        // Plane modes pin one origin coordinate to its lower bound: z for 3 and 6, x for 4 and 7,
        // y for 5 and 8. These are the axes whose rulers layoutAxes disables in those modes.
        if (axesType == 3) {
            frameOrigin.setAt(2, bounds[0].get(2));
        } else if (axesType == 4) {
            frameOrigin.setAt(0, bounds[0].get(0));
        } else if (axesType == 5) {
            frameOrigin.setAt(1, bounds[0].get(1));
        } else if (axesType == 6) {
            frameOrigin.setAt(2, bounds[0].get(2));
        } else if (axesType == 7) {
            frameOrigin.setAt(0, bounds[0].get(0));
        } else if (axesType == 8) {
            frameOrigin.setAt(1, bounds[0].get(1));
        }
        // Each ruler takes the shared origin, clears its own coordinate on the ruler's origin, and
        // gets the box range along its axis.
        for (int k = 0; k < rulerCount; k++) {
            rulers[k].setOrigin(frameOrigin);
            rulers[k].origin.setAt(k, 0.0);
            rulers[k].setRange(bounds[0].get(k), bounds[1].get(k));
        }

        GraphPlot layoutX = rulers[0];
        GraphPlot layoutY = rulers[1];
        GraphPlot layoutZ = null;
        if (rulerCount > 2) {
            layoutZ = rulers[2];
        }
        // For each enabled plane, both rulers get grid extents from the partner's maximum to its
        // minimum, measured from the shared origin. Example: y range [-2, 6] with origin y 0 gives
        // the x ruler extents 6 and -2.
        if (axisFlags[0] && axisFlags[3]) {
            layoutX.setMinorTickExtent(layoutY.getMaxValue() - frameOrigin.get(1), layoutY.getMinValue() - frameOrigin.get(1), 0);
            layoutY.setMinorTickExtent(layoutX.getMaxValue() - frameOrigin.get(0), layoutX.getMinValue() - frameOrigin.get(0), 1);
            layoutX.setMajorTickExtent(layoutY.getMaxValue() - frameOrigin.get(1), layoutY.getMinValue() - frameOrigin.get(1), 0);
            layoutY.setMajorTickExtent(layoutX.getMaxValue() - frameOrigin.get(0), layoutX.getMinValue() - frameOrigin.get(0), 1);
        }
        // This block and the next read layoutZ, which is only assigned when rulerCount > 2.
        if (axisFlags[2] && axisFlags[5]) {
            layoutY.setMinorTickExtent(layoutZ.getMaxValue() - frameOrigin.get(2), layoutZ.getMinValue() - frameOrigin.get(2), 0);
            layoutZ.setMinorTickExtent(layoutY.getMaxValue() - frameOrigin.get(1), layoutY.getMinValue() - frameOrigin.get(1), 1);
            layoutY.setMajorTickExtent(layoutZ.getMaxValue() - frameOrigin.get(2), layoutZ.getMinValue() - frameOrigin.get(2), 0);
            layoutZ.setMajorTickExtent(layoutY.getMaxValue() - frameOrigin.get(1), layoutY.getMinValue() - frameOrigin.get(1), 1);
        }
        if (axisFlags[4] && axisFlags[1]) {
            layoutZ.setMinorTickExtent(layoutX.getMaxValue() - frameOrigin.get(0), layoutX.getMinValue() - frameOrigin.get(0), 0);
            layoutX.setMinorTickExtent(layoutZ.getMaxValue() - frameOrigin.get(2), layoutZ.getMinValue() - frameOrigin.get(2), 1);
            layoutZ.setMajorTickExtent(layoutX.getMaxValue() - frameOrigin.get(0), layoutX.getMinValue() - frameOrigin.get(0), 0);
            layoutX.setMajorTickExtent(layoutZ.getMaxValue() - frameOrigin.get(2), layoutZ.getMinValue() - frameOrigin.get(2), 1);
        }
        // Only the signs of the view components choose the title patterns. When z is positive,
        // each branch changes the z pattern's first entry to 0 and last entry to 14.
        double viewX = viewDirection.get(0);
        double viewY = viewDirection.get(1);
        double viewZ = viewDirection.get(2);

        if ((viewX <= 0) && (viewY <= 0)) {
            int[] patternA = new int[]{1, 2, -7, 3};
            int[] patternB = {1, 0, 7, 3};
            int[] patternC = {1, 0, -3, -7};
            if (viewZ > 0) {
                patternC[0] = 0;
                patternC[3] = 14;
            }
            setPatterns(patternA, patternB, patternC);
        } else if ((viewX <= 0) && (viewY > 0)) {
            int[] patternA = {1, 0, 7, 3};
            int[] patternB = {0, 2, -7, 3};
            int[] patternC = {1, 0, -3, -7};
            if (viewZ > 0) {
                patternC[0] = 0;
                patternC[3] = 14;
            }
            setPatterns(patternA, patternB, patternC);
        } else if ((viewX > 0) && (viewY <= 0)) {
            int[] patternA = {0, 0, 7, 3};
            int[] patternB = {1, 2, -7, 3};
            int[] patternC = {1, 0, -3, -7};
            if (viewZ > 0) {
                patternC[0] = 0;
                patternC[3] = 14;
            }
            setPatterns(patternA, patternB, patternC);
        } else {
            int[] patternA = {0, 2, -7, 3};
            int[] patternB = {0, 0, 7, 3};
            int[] patternC = {1, 0, -3, -7};
            if (viewZ > 0) {
                patternC[0] = 0;
                patternC[3] = 14;
            }
            setPatterns(patternA, patternB, patternC);
        }
        // Adds short ticks, on the sides given by the three indices, for rulers whose planes are
        // both off.
        applyOffsets(0, 1, 0);
    }

    /**
     * Puts each ruler on an edge of the box chosen by the view quadrant. Grid extents run from 0
     * across the partner's full span, and each quadrant sets its own title patterns, plane shifts
     * and tick sides.
     */
    public void layoutBoxAxes() {
        int preferredSteps;

        for (int k = 0; k < rulerCount; k++) {
            rulers[k].setRange(bounds[0].get(k), bounds[1].get(k));
        }

        GraphPlot layoutX = rulers[0];
        GraphPlot layoutY = rulers[1];
        GraphPlot layoutZ = null;
        if (rulerCount > 2) {
            layoutZ = rulers[2];
        }
        // These are spans (max minus min of each ruler's range), not maxima. maxZ stays 0 without
        // a third ruler.
        double maxX = layoutX.getMaxValue() - layoutX.getMinValue();
        double maxY = layoutY.getMaxValue() - layoutY.getMinValue();
        double maxZ = 0.0;
        if (rulerCount > 2) {
            maxZ = layoutZ.getMaxValue() - layoutZ.getMinValue();
        }
        if (axisFlags[0] && axisFlags[3]) {
            layoutX.setMinorTickExtent(0.0, maxY, 0);
            layoutY.setMinorTickExtent(0.0, maxX, 1);
            layoutX.setMajorTickExtent(0.0, maxY, 0);
            layoutY.setMajorTickExtent(0.0, maxX, 1);
        }
        if (axisFlags[2] && axisFlags[5]) {
            layoutY.setMinorTickExtent(0.0, maxZ, 0);
            layoutZ.setMinorTickExtent(0.0, maxY, 1);
            layoutY.setMajorTickExtent(0.0, maxZ, 0);
            layoutZ.setMajorTickExtent(0.0, maxY, 1);
        }
        if (axisFlags[4] && axisFlags[1]) {
            layoutZ.setMinorTickExtent(0.0, maxX, 0);
            layoutX.setMinorTickExtent(0.0, maxZ, 1);
            layoutZ.setMajorTickExtent(0.0, maxX, 0);
            layoutX.setMajorTickExtent(0.0, maxZ, 1);
        }
        // preferredSteps is 2·ceil(5.0) = 10. It fills the last two title pattern slots, negated
        // in the third slot for some rulers.
        double ratio = 5.0;
        preferredSteps = 2 * (int) Math.ceil(ratio);

        double viewX = viewDirection.get(0);
        double viewY = viewDirection.get(1);
        // setOriginCoords keeps 0 in the ruler's own coordinate and fixes the other two from the
        // bounds. Here x lies at max y / min z, y at max x / min z, and z at max x / min y.
        if ((viewX <= 0) && (viewY <= 0)) {
            layoutX.setOriginCoords(0.0, bounds[1].get(1), bounds[0].get(2));
            layoutY.setOriginCoords(bounds[1].get(0), 0.0, bounds[0].get(2));
            layoutZ.setOriginCoords(bounds[1].get(0), bounds[0].get(1), 0.0);
            int[] patternA = {2, 0, preferredSteps, preferredSteps};
            setPatterns(patternA, new int[]{2, 2, -preferredSteps, preferredSteps}, new int[]{2, 2, -preferredSteps, preferredSteps});
            if (axisFlags[0] && axisFlags[3]) {
                // Shifts an enabled grid one full partner span back, so it lies on the box face
                // opposite the ruler's edge.
                layoutX.setLowerOffset(0.0, -maxY, 0.0);
                layoutY.setUpperOffset(-maxX, 0.0, 0.0);
            }
            if (axisFlags[4] && axisFlags[1]) {
                layoutZ.setLowerOffset(-maxX, maxY, 0.0);
            }
            applyOffsets(-1, -2, 1);
        } else if ((viewX <= 0) && (viewY > 0)) {
            // View x <= 0, y > 0: x moves to min y, and z to the min x / min y corner.
            layoutX.setOriginCoords(0.0, bounds[0].get(1), bounds[0].get(2));
            layoutY.setOriginCoords(bounds[1].get(0), 0.0, bounds[0].get(2));
            layoutZ.setOriginCoords(bounds[0].get(0), bounds[0].get(1), 0.0);
            int[] patternA = {2, 2, -preferredSteps, preferredSteps};
            int[] patternB = {2, 0, preferredSteps, preferredSteps};
            setPatterns(patternA, patternB, new int[]{2, 2, -preferredSteps, preferredSteps});
            if (axisFlags[0] && axisFlags[3]) {
                layoutY.setUpperOffset(-maxX, 0.0, 0.0);
            }
            if (axisFlags[2] && axisFlags[5]) {
                layoutZ.setUpperOffset(maxX, 0.0, 0.0);
            }
            applyOffsets(0, -2, 0);
        } else if ((viewX > 0) && (viewY <= 0)) {
            // View x > 0, y <= 0: y moves to min x, and z to the max x / max y corner. The YZ and
            // ZX shifts both move the z ruler.
            layoutX.setOriginCoords(0.0, bounds[1].get(1), bounds[0].get(2));
            layoutY.setOriginCoords(bounds[0].get(0), 0.0, bounds[0].get(2));
            layoutZ.setOriginCoords(bounds[1].get(0), bounds[1].get(1), 0.0);
            int[] patternA = {2, 2, -preferredSteps, preferredSteps};
            int[] patternB = {2, 0, preferredSteps, preferredSteps};
            setPatterns(patternA, patternB, new int[]{2, 2, -preferredSteps, preferredSteps});
            if (axisFlags[0] && axisFlags[3]) {
                layoutX.setLowerOffset(0.0, -maxY, 0.0);
            }
            if (axisFlags[4] && axisFlags[1]) {
                layoutZ.setLowerOffset(-maxX, 0.0, 0.0);
            }
            if (axisFlags[2] && axisFlags[5]) {
                layoutZ.setUpperOffset(-maxX, -maxY, 0.0);
            }
            applyOffsets(-1, 1, -1);
        } else {
            // Both view components positive: x and y lie on the minimum edges, and z at min x /
            // max y.
            layoutX.setOriginCoords(0.0, bounds[0].get(1), bounds[0].get(2));
            layoutY.setOriginCoords(bounds[0].get(0), 0.0, bounds[0].get(2));
            layoutZ.setOriginCoords(bounds[0].get(0), bounds[1].get(1), 0.0);
            int[] patternA = {2, 0, preferredSteps, preferredSteps};
            setPatterns(patternA, new int[]{2, 2, -preferredSteps, preferredSteps}, new int[]{2, 2, -preferredSteps, preferredSteps});
            if (axisFlags[4] && axisFlags[1]) {
                layoutZ.setLowerOffset(0.0, -maxY, 0.0);
            }
            if (axisFlags[2] && axisFlags[5]) {
                layoutZ.setUpperOffset(0.0, -maxY, 0.0);
            }
            applyOffsets(0, 1, -2);
        }
    }

    /**
     * Uses the same ranges and span-based grid extents as layoutBoxAxes, but with fixed title
     * patterns. In the first quadrant all three rulers meet at the minimum corner, and other
     * quadrants move them to max-x and/or max-y edges.
     */
    public void layoutCornerAxes() {
        for (int k = 0; k < rulerCount; k++) {
            rulers[k].setRange(bounds[0].get(k), bounds[1].get(k));
        }

        GraphPlot layoutX = rulers[0];
        GraphPlot layoutY = rulers[1];
        GraphPlot layoutZ = null;
        if (rulerCount > 2) {
            layoutZ = rulers[2];
        }
        double maxX = layoutX.getMaxValue() - layoutX.getMinValue();
        double maxY = layoutY.getMaxValue() - layoutY.getMinValue();
        double maxZ = 0.0;
        if (rulerCount > 2) {
            maxZ = layoutZ.getMaxValue() - layoutZ.getMinValue();
        }
        if (axisFlags[0] && axisFlags[3]) {
            layoutX.setMinorTickExtent(0.0, maxY, 0);
            layoutY.setMinorTickExtent(0.0, maxX, 1);
            layoutX.setMajorTickExtent(0.0, maxY, 0);
            layoutY.setMajorTickExtent(0.0, maxX, 1);
        }
        if (axisFlags[2] && axisFlags[5]) {
            layoutY.setMinorTickExtent(0.0, maxZ, 0);
            layoutZ.setMinorTickExtent(0.0, maxY, 1);
            layoutY.setMajorTickExtent(0.0, maxZ, 0);
            layoutZ.setMajorTickExtent(0.0, maxY, 1);
        }
        if (axisFlags[4] && axisFlags[1]) {
            layoutZ.setMinorTickExtent(0.0, maxX, 0);
            layoutX.setMinorTickExtent(0.0, maxZ, 1);
            layoutZ.setMajorTickExtent(0.0, maxX, 0);
            layoutX.setMajorTickExtent(0.0, maxZ, 1);
        }

        double viewX = viewDirection.get(0);
        double viewY = viewDirection.get(1);
        if ((viewX <= 0) && (viewY <= 0)) {
            // Every ruler starts from the minimum corner, so no grid shifts are needed here.
            layoutX.setOriginCoords(0.0, bounds[0].get(1), bounds[0].get(2));
            layoutY.setOriginCoords(bounds[0].get(0), 0.0, bounds[0].get(2));
            layoutZ.setOriginCoords(bounds[0].get(0), bounds[0].get(1), 0.0);
            int[] patternA = {1, 1, -7, 3};
            int[] patternB = {1, 0, 7, 3};
            int[] patternC = {1, 0, -3, -7};
            setPatterns(patternA, patternB, patternC);
            applyOffsets(0, 1, 1);
        } else if ((viewX <= 0) && (viewY > 0)) {
            // View x <= 0, y > 0: x and z move to max y, and enabled XY and YZ grids shift back by
            // the y span.
            layoutX.setOriginCoords(0.0, bounds[1].get(1), bounds[0].get(2));
            layoutY.setOriginCoords(bounds[0].get(0), 0.0, bounds[0].get(2));
            layoutZ.setOriginCoords(bounds[0].get(0), bounds[1].get(1), 0.0);
            int[] patternA = {1, 0, 7, 3};
            int[] patternB = {0, 1, -7, 3};
            int[] patternC = {1, 0, -3, -7};
            setPatterns(patternA, patternB, patternC);
            if (axisFlags[0] && axisFlags[3]) {
                layoutX.setLowerOffset(0.0, -maxY, 0.0);
            }
            if (axisFlags[2] && axisFlags[5]) {
                layoutZ.setUpperOffset(0.0, -maxY, 0.0);
            }
            applyOffsets(-1, 1, 0);
        } else if ((viewX > 0) && (viewY <= 0)) {
            // View x > 0, y <= 0: y and z move to max x, and enabled XY and ZX grids shift back by
            // the x span.
            layoutX.setOriginCoords(0.0, bounds[0].get(1), bounds[0].get(2));
            layoutY.setOriginCoords(bounds[1].get(0), 0.0, bounds[0].get(2));
            layoutZ.setOriginCoords(bounds[1].get(0), bounds[0].get(1), 0.0);
            int[] patternA = {0, 0, 7, 3};
            int[] patternB = {1, 1, -7, 3};
            int[] patternC = {1, 0, -3, -7};
            setPatterns(patternA, patternB, patternC);
            if (axisFlags[0] && axisFlags[3]) {
                layoutY.setUpperOffset(-maxX, 0.0, 0.0);
            }
            if (axisFlags[4] && axisFlags[1]) {
                layoutZ.setLowerOffset(-maxX, 0.0, 0.0);
            }
            applyOffsets(0, -2, -1);
        } else {
            // Both view components positive: rulers lie on the max-x / max-y edges, and every
            // enabled plane shifts back.
            layoutX.setOriginCoords(0.0, bounds[1].get(1), bounds[0].get(2));
            layoutY.setOriginCoords(bounds[1].get(0), 0.0, bounds[0].get(2));
            layoutZ.setOriginCoords(bounds[1].get(0), bounds[1].get(1), 0.0);
            int[] patternA = {0, 1, -7, 3};
            int[] patternB = {0, 0, 7, 3};
            int[] patternC = {1, 0, -3, -7};
            setPatterns(patternA, patternB, patternC);
            if (axisFlags[0] && axisFlags[3]) {
                layoutX.setLowerOffset(0.0, -maxY, 0.0);
                layoutY.setUpperOffset(-maxX, 0.0, 0.0);
            }
            if (axisFlags[4] && axisFlags[1]) {
                layoutZ.setLowerOffset(-maxX, 0.0, 0.0);
            }
            if (axisFlags[2] && axisFlags[5]) {
                layoutZ.setUpperOffset(0.0, -maxY, 0.0);
            }
            applyOffsets(-1, -2, -2);
        }
    }

    public void setViewIndex(int index) {
        this.viewIndex = index;
    }

    /**
     * Same as applyInput.
     */
    public void setInput(PgSelection input) {
        applyInput(input);
    }

    /**
     * Always records a non-null scene box, but replaces bounds and the slider ranges only while
     * active. Each slider ranges from five spans below to five spans above the box, with steps of
     * span/100 and span/10. Example: [0, 2] gives -10 .. 12 with steps 0.02 and 0.2. A span under
     * 1e-10 counts as 1, so the steps are never zero.
     */
    public void setSceneBounds(DoubleVector[] boundaries) {
        if (boundaries == null) {
            return;
        }
        DoubleVector.copyArrayRange(sceneBounds, 0, boundaries, 0, 2);
        if (!active) {
            return;
        }
        DoubleVector.copyArrayRange(bounds, 0, boundaries, 0, 2);

        for (int k = 0; k < rulerCount; k++) {
            double a = bounds[0].get(k);
            double b = bounds[1].get(k);
            double span = b - a;
            if (span < 1.0E-10) {
                span = 1.0;
            }
            double step = span / 10.0;
            double small = span / 100.0;
            minSliders[k].setRangeAndSteps(a - 5.0 * span, b + 5.0 * span, small, step);
            minSliders[k].setValue(bounds[0].get(k));
            maxSliders[k].setRangeAndSteps(a - 5.0 * span, b + 5.0 * span, small, step);
            maxSliders[k].setValue(bounds[1].get(k));
        }
    }

    /**
     * Returns the live bounds array, not a new one.
     */
    public DoubleVector[] createBoundaries() {
        return bounds;
    }

    /**
     * Does nothing if the type is unchanged. Otherwise it reapplies the scene box, resets tick
     * label layouts and stepLevel, and sets slider enabling. Each ruler the listener holds is then
     * updated with code 2 in mode 1 and 1 otherwise. No layout runs here.
     */
    public void setAxesType(int state) {
        if (this.axesType == state) {
            return;
        }
        this.axesType = state;
        if (sceneBounds != null) {
            setSceneBounds(sceneBounds);
        }
        rulers[0].setTickLabelLayout(0, 3, 1, 2);
        rulers[1].setTickLabelLayout(0, 3, 1, 2);
        if (rulerCount > 2) {
            rulers[2].setTickLabelLayout(-5, 0, 2, 1);
        }
        // Modes 3 and 6 keep the current stepLevel and give the y ruler different tick labels.
        // Modes 0 to 2 get the larger ticks of level 3.
        switch (this.axesType) {
            case 0:
            case 1:
            case 2:
                stepLevel = 3;
                break;
            case 3:
            case 6:
                rulers[0].setTickLabelLayout(0, 3, 1, 2);
                rulers[1].setTickLabelLayout(-3, 0, 2, 1);
                break;
            default:
                stepLevel = 2;
                break;
        }
        for (int k = 0; k < rulerCount; k++) {
            minSliders[k].setEnabled(!active);
            maxSliders[k].setEnabled(!active);
        }

        // In plane modes the pinned axis is edited only through its min slider, and propagate
        // copies that value into the max.
        switch (this.axesType) {
            case 3:
            case 6:
                maxSliders[2].setEnabled(false);
                break;
            case 4:
            case 7:
                maxSliders[0].setEnabled(false);
                break;
            case 5:
            case 8:
                maxSliders[1].setEnabled(false);
                break;
        }

        int code = 1;
        if (this.axesType == 1) {
            code = 2;
        }
        if (listener != null) {
            for (int k = 0; k < rulerCount; k++) {
                if (listener.hasGeometry(rulers[k])) {
                    listener.updateGeometry(code, rulers[k]);
                }
            }
        }
    }

    public int getAxesType() {
        return axesType;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    /**
     * Maps poses 0..3 to axis types 2, 3, 5 and 4. Any other new pose passes -1, which layoutAxes
     * sends to the center layout. The pose also drives setRulersEnabled.
     */
    public void setPose(int index) {
        if (this.poseIndex == index) {
            return;
        }
        this.poseIndex = index;

        int newState = -1;
        switch (index) {
            case 0:
                newState = 2;
                break;
            case 1:
                newState = 3;
                break;
            case 2:
                newState = 5;
                break;
            case 3:
                newState = 4;
                break;
        }
        setAxesType(newState);
    }

    public void setListener(PgListener listener) {
        this.listener = listener;
    }

    /**
     * Gives short ticks to rulers whose two planes are both off. Sizes come from the smallest
     * positive span. Example: spans 10, 4, 0 give 4, so at stepLevel 2 the ticks are 0.1 and 0.04.
     * Index -2 or -1 points ticks negative, 0 or 1 positive. Index -2 and 1 use slot 1 and the
     * upper axis, -1 and 0 slot 0 and the lower axis. Other values leave the ruler unchanged.
     */
    public void applyOffsets(int index1, int index2, int index3) {
        double dx = bounds[1].get(0) - bounds[0].get(0);
        double dy = bounds[1].get(1) - bounds[0].get(1);
        double dz = 0.0;
        if (rulerCount > 2) {
            dz = bounds[1].get(2) - bounds[0].get(2);
        }
        double mainLength = minPositive(dx, dy, dz);
        double mainTick;
        double minorTick;
        if (stepLevel < 3) {
            mainTick = 0.025 * mainLength;
            minorTick = 0.010 * mainLength;
        } else {
            mainTick = 0.05 * mainLength;
            minorTick = 0.025 * mainLength;
        }

        GraphPlot layoutX = rulers[0];
        GraphPlot layoutY = rulers[1];
        GraphPlot layoutZ = null;
        if (rulerCount > 2) {
            layoutZ = rulers[2];
        }
        // Flags 0 and 1 are the XY and ZX planes, which both contain x. Ticks are set only when
        // both are off, so they do not replace grid extents a layout set for an enabled plane.
        if (!axisFlags[1] && !axisFlags[0]) {
            switch (index1) {
                case -2:
                    layoutX.setMajorTickExtent(0.0, -mainTick, 1);
                    layoutX.setMinorTickExtent(0.0, -minorTick, 1);
                    layoutX.setShowUpperAxis(true);
                    break;
                case -1:
                    layoutX.setMajorTickExtent(0.0, -mainTick, 0);
                    layoutX.setMinorTickExtent(0.0, -minorTick, 0);
                    layoutX.setShowLowerAxis(true);
                    break;
                case 0:
                    layoutX.setMajorTickExtent(0.0, mainTick, 0);
                    layoutX.setMinorTickExtent(0.0, minorTick, 0);
                    layoutX.setShowLowerAxis(true);
                    break;
                case 1:
                    layoutX.setMajorTickExtent(0.0, mainTick, 1);
                    layoutX.setMinorTickExtent(0.0, minorTick, 1);
                    layoutX.setShowUpperAxis(true);
                    break;
            }
        }
        if (!axisFlags[3] && !axisFlags[2]) {
            switch (index2) {
                case -2:
                    layoutY.setMajorTickExtent(0.0, -mainTick, 1);
                    layoutY.setMinorTickExtent(0.0, -minorTick, 1);
                    layoutY.setShowUpperAxis(true);
                    break;
                case -1:
                    layoutY.setMajorTickExtent(0.0, -mainTick, 0);
                    layoutY.setMinorTickExtent(0.0, -minorTick, 0);
                    layoutY.setShowLowerAxis(true);
                    break;
                case 0:
                    layoutY.setMajorTickExtent(0.0, mainTick, 0);
                    layoutY.setMinorTickExtent(0.0, minorTick, 0);
                    layoutY.setShowLowerAxis(true);
                    break;
                case 1:
                    layoutY.setMajorTickExtent(0.0, mainTick, 1);
                    layoutY.setMinorTickExtent(0.0, minorTick, 1);
                    layoutY.setShowUpperAxis(true);
                    break;
            }
        }
        if ((rulerCount > 2) && (!axisFlags[5] && !axisFlags[4])) {
            switch (index3) {
                case -2:
                    layoutZ.setMajorTickExtent(0.0, -mainTick, 1);
                    layoutZ.setMinorTickExtent(0.0, -minorTick, 1);
                    layoutZ.setShowUpperAxis(true);
                    break;
                case -1:
                    layoutZ.setMajorTickExtent(0.0, -mainTick, 0);
                    layoutZ.setMinorTickExtent(0.0, -minorTick, 0);
                    layoutZ.setShowLowerAxis(true);
                    break;
                case 0:
                    layoutZ.setMajorTickExtent(0.0, mainTick, 0);
                    layoutZ.setMinorTickExtent(0.0, minorTick, 0);
                    layoutZ.setShowLowerAxis(true);
                    break;
                case 1:
                    layoutZ.setMajorTickExtent(0.0, mainTick, 1);
                    layoutZ.setMinorTickExtent(0.0, minorTick, 1);
                    layoutZ.setShowUpperAxis(true);
                    break;
            }
        }
    }

    /**
     * Returns the live ruler array.
     */
    public GraphPlot[] getRulers() {
        return rulers;
    }

    /**
     * Pose 1 forces z off, pose 2 forces y off and pose 3 forces x off. Turning a ruler off also
     * clears both planes containing it (x clears XY and ZX), so no grid is drawn across it.
     * Passing true never turns a plane on.
     */
    public void setRulersEnabled(boolean b1, boolean b2, boolean b3) {
        switch (poseIndex) {
            case 1:
                b3 = false;
                break;
            case 2:
                b2 = false;
                break;
            case 3:
                b1 = false;
                break;
        }

        if (!b1) {
            setPlaneXY(b1);
            setPlaneZX(b1);
        }
        if (!b2) {
            setPlaneXY(b2);
            setPlaneYZ(b2);
        }
        if (!b3) {
            setPlaneYZ(b3);
            setPlaneZX(b3);
        }

        rulers[0].setEnabled(b1);
        rulers[1].setEnabled(b2);
        if (rulerCount > 2) {
            rulers[2].setEnabled(b3);
        }
    }

    /**
     * Each plane setter writes both flags of its pair, which the layouts require to be true
     * together.
     */
    public void setPlaneXY(boolean flag) {
        axisFlags[0] = flag;
        axisFlags[3] = flag;
    }

    public void setPlaneZX(boolean flag) {
        axisFlags[4] = flag;
        axisFlags[1] = flag;
    }

    public void setPlaneYZ(boolean flag) {
        axisFlags[2] = flag;
        axisFlags[5] = flag;
    }

    /**
     * With autoUpdate, clears offsets, sets axis visibility from the flags and enables rulers
     * before the layout. setRulersEnabled must come first because the plane flags it clears are
     * read by the layout. Modes 3 to 8 then override title patterns, and 4, 5, 7 and 8 add ticks
     * on new sides.
     */
    public void layoutAxes() {
        if (autoUpdate) {
            for (int k = 0; k < rulerCount; k++) {
                rulers[k].setLowerOffset(0.0, 0.0, 0.0);
                rulers[k].setUpperOffset(0.0, 0.0, 0.0);
            }
            rulers[0].setShowUpperAxis(axisFlags[1]);
            rulers[0].setShowLowerAxis(axisFlags[0]);
            rulers[1].setShowUpperAxis(axisFlags[3]);
            rulers[1].setShowLowerAxis(axisFlags[2]);
            if (rulerCount > 2) {
                rulers[2].setShowUpperAxis(axisFlags[5]);
                rulers[2].setShowLowerAxis(axisFlags[4]);
            }
        }
        // default sits above case 0, so any unknown type falls through to the center layout.
        switch (axesType) {
            default:
            case 0:
                if (autoUpdate) {
                    setRulersEnabled(true, true, true);
                }
                layoutCenterAxes();
                break;
            case 1:
                if (autoUpdate) {
                    setRulersEnabled(true, true, true);
                }
                layoutCornerAxes();
                break;
            case 2:
                if (autoUpdate) {
                    setRulersEnabled(true, true, true);
                }
                layoutBoxAxes();
                break;
            case 3:
                if (autoUpdate) {
                    setRulersEnabled(true, true, false);
                }
                layoutCenterAxes();
                if (autoUpdate) {
                    setPatterns(patternB, patternC, patternA);
                }
                break;
            case 4:
                if (autoUpdate) {
                    setRulersEnabled(false, true, true);
                }
                layoutCenterAxes();
                if (autoUpdate) {
                    setPatterns(patternA, patternA, patternD);
                    applyOffsets(0, 0, 1);
                }
                break;
            case 5:
                if (autoUpdate) {
                    setRulersEnabled(true, false, true);
                }
                layoutCenterAxes();
                if (autoUpdate) {
                    setPatterns(patternA, patternA, patternD);
                    applyOffsets(1, 0, 0);
                }
                break;
            case 6:
                if (autoUpdate) {
                    setRulersEnabled(true, true, false);
                }
                layoutCornerAxes();
                if (autoUpdate) {
                    setPatterns(patternB, patternC, patternA);
                }
                break;
            case 7:
                if (autoUpdate) {
                    setRulersEnabled(false, true, true);
                }
                layoutCornerAxes();
                if (autoUpdate) {
                    setPatterns(patternA, patternA, patternD);
                    applyOffsets(0, 0, 1);
                }
                break;
            case 8:
                if (autoUpdate) {
                    setRulersEnabled(true, false, true);
                }
                layoutCornerAxes();
                if (autoUpdate) {
                    setPatterns(patternA, patternA, patternD);
                    applyOffsets(1, 0, 0);
                }
                break;
        }
    }

    /**
     * Copies the eye vector and feeds the current bounds back through rescaleAxes. propagate(this)
     * then relays out and notifies the rulers and the superclass.
     */
    public void applyInput(PgSelection input) {
        viewDirection.copyFrom(input.getEyeVector());
        rescaleAxes(bounds, viewDirection);
        propagate(this);
    }

    /**
     * While active, takes the box and eye vector. With autoConfigure, it doubles or halves scale
     * until the largest span is between 4 and 16 steps, rounds and snaps the result, and sets
     * steps scale and scale/4. Example: span 100 from scale 1 doubles to 8, and 8 snaps to 10, so
     * the steps are 10 and 2.5.
     */
    public void rescaleAxes(DoubleVector[] boundaries, DoubleVector eyeVector) {
        if (active) {
            setSceneBounds(boundaries);
            if (eyeVector != null) {
                viewDirection.copyFrom(eyeVector);
            }
        }
        if (!autoConfigure) {
            return;
        }
        double dx = bounds[1].get(0) - bounds[0].get(0);
        double dy = bounds[1].get(1) - bounds[0].get(1);
        double dz = bounds[1].get(2) - bounds[0].get(2);
        double size = maxOf3(dx, dy, dz);
        // A box thinner than 1e-7 in every direction keeps the old steps.
        if (size < 0.0000001) {
            return;
        }
        double ratio = 8.0;
        // Doubling or halving 0 would leave it 0, so the search restarts from 1.
        if (scale == 0.0) {
            scale = 1.0;
        }
        // The loops stop at the first scale over 1e6 or at or under 1e-4. If the span already
        // fits, the method returns without touching the sliders.
        if (size > 2.0 * ratio * scale) {
            do {
                scale *= 2.0;
            } while ((size > 2.0 * ratio * scale) && (scale < 1000000));
        } else if (size < ratio / 2.0 * scale) {
            do {
                scale /= 2.0;
            } while ((size < ratio / 2.0 * scale) && (scale > .0001));
        } else {
            return;
        }
        // Rounds down to one significant digit. Example: 0.0625 becomes (int)6.25 / 100 = 0.06.
        // Values exactly on a band edge, such as 1 or 10, skip rounding.
        if ((1.0 < scale) && (scale < 10.0)) {
            scale = (int) (scale);
        } else if ((10.0 < scale) && (scale < 100.0)) {
            scale = scale - ((int) scale % 10);
        } else if ((100.0 < scale) && (scale < 1000.0)) {
            scale = scale - ((int) scale % 100);
        } else if ((1000.0 < scale) && (scale < 10000.0)) {
            scale = scale - ((int) scale % 1000);
        } else if ((10000.0 < scale) && (scale < 100000.0)) {
            scale = scale - ((int) scale % 10000);
        } else if ((0.1 < scale) && (scale < 1.0)) {
            scale = ((int) (10.0 * scale)) / 10.0;
        } else if ((0.01 < scale) && (scale < 0.1)) {
            scale = ((int) (100.0 * scale)) / 100.0;
        } else if ((0.001 < scale) && (scale < 0.01)) {
            scale = ((int) (1000.0 * scale)) / 1000.0;
        }

        // Snaps some results to round steps, so 4 becomes 5 and 8 becomes 10, while 2 or 20 stay
        // as they are.
        if ((3.0 < scale) && (scale < 7.0)) {
            scale = 5.0;
        } else if ((7.0 < scale) && (scale < 15.0)) {
            scale = 10.0;
        } else if ((30.0 < scale) && (scale < 70.0)) {
            scale = 50.0;
        } else if ((80.0 < scale) && (scale < 120.0)) {
            scale = 100.0;
        }
        // The ranges are reset before setStepSizes so its widening check compares against these
        // new maxima. With scale 10 they are 0..100 and 0..20.
        majorStepSlider.setRange(0.0, 10.0 * scale);
        minorStepSlider.setRange(0.0, 2.0 * scale);
        setStepSizes(scale, scale / 4.0);
    }

    /**
     * Ignores null or arrays shorter than six. Only the first six entries are copied.
     */
    public void setFlags(boolean[] flags) {
        if ((flags == null) || (flags.length < 6)) {
            return;
        }
        for (int k = 0; k < 6; k++) {
            axisFlags[k] = flags[k];
        }
    }

    public void setLabelsVisible(boolean flag) {
        this.labelsVisible = flag;
        for (int k = 0; k < rulerCount; k++) {
            rulers[k].setShowLabels(flag);
        }
    }

    public boolean isLabelsVisible() {
        return labelsVisible;
    }

    public void setTitlesVisible(boolean locked) {
        for (int k = 0; k < rulerCount; k++) {
            rulers[k].setTitleVisible(locked);
        }
        this.titlesVisible = locked;
    }

    public boolean isTitlesVisible() {
        return titlesVisible;
    }

    public void setRulerCount(int count) {
        this.rulerCount = count;
        this.rulerCount = 3; 
    }

    public int getRulerCount() {
        return rulerCount;
    }

    /**
     * Restores defaults in order. The slider arrays must exist before setAxesType and setActive
     * enable or disable them. setAxesType(0) does nothing when axesType is already 0, as on
     * construction. setActive then copies the scene box and lays out once before autoUpdate and
     * the step sizes are set.
     */
    public void resetAxes() {
        super.init();
        for (int k = 0; k < axisFlags.length; k++) {
            axisFlags[k] = false;
        }
        minSliders = new DoubleRangeModel[rulerCount];
        maxSliders = new DoubleRangeModel[rulerCount];

        for (int k = 0; k < rulerCount; k++) {
            minSliders[k] = new DoubleRangeModel(labels[k] + "-Min", this);
            maxSliders[k] = new DoubleRangeModel(labels[k] + "-Max", this);
        }

        setAxesType(0);
        setActive(true);
        setViewIndex(0);

        scale = 1.0;
        autoConfigure = true;
        autoUpdate = true;

        for (int k = 0; k < rulerCount; k++) {
            rulers[k].reset();
        }
        rulers[0].setTickLabelLayout(0, 3, 1, 2);
        rulers[1].setTickLabelLayout(0, 3, 1, 2);
        if (rulerCount > 2) {
            rulers[2].setTickLabelLayout(-5, 0, 2, 1);
        }

        setStepSizes(scale, scale / 2.0);
        setLabels(labels);
        setTitlesVisible(true);

        // Each step or count slider is reset, takes ruler 0's current value and then gets its
        // fixed range and steps.
        majorStepSlider.reset();
        majorStepSlider.setValue(rulers[0].getMajorStep());
        majorStepSlider.setRangeAndSteps(0.1, 60.0, 0.1, 1.0);
        minorStepSlider.reset();
        minorStepSlider.setValue(rulers[0].getMinorStep());
        minorStepSlider.setRangeAndSteps(0.1, 30.0, 0.1, 1.0);
        majorCountSlider.reset();
        majorCountSlider.setValue(rulers[0].getMajorCount());
        majorCountSlider.setRangeAndSteps(0, 60, 1, 2);
        minorCountSlider.reset();
        minorCountSlider.setValue(rulers[0].getMinorCount());
        minorCountSlider.setRangeAndSteps(0, 30, 1, 2);

        // Mirrors ruler 0's label state, since the rulers were just reset.
        labelsVisible = rulers[0].isShowLabels();
    }

    /**
     * Disables the bound sliders while active because bounds then follow the scene. On activation
     * it restores the stored scene box, and in both cases it lays out again.
     */
    public void setActive(boolean flag) {
        this.active = flag;
        for (int k = 0; k < rulerCount; k++) {
            minSliders[k].setEnabled(!flag);
            maxSliders[k].setEnabled(!flag);
        }
        if (active) {
            setSceneBounds(sceneBounds);
        }
        layoutAxes();
    }

    public boolean isAutoConfigure() {
        return autoConfigure;
    }

    public void setAutoConfigure(boolean flag) {
        this.autoConfigure = flag;
    }

    /**
     * Routes updates by origin. Itself: relay out, propagate each ruler and forward to the
     * superclass. Step or count slider: apply to the rulers, then recurse as itself. Min/max
     * slider: update bounds, pin plane modes, recurse. Anything else goes straight to the
     * superclass.
     */
    public boolean propagate(Object origin) {

        if (origin == this) {
            layoutAxes();
            for (int k = 0; k < rulerCount; k++) {
                rulers[k].propagate(rulers[k]);
            }
            return super.propagate(this);

        } else if ((origin == majorStepSlider) || (origin == minorStepSlider)) {
            setStepSizes(majorStepSlider.getValue(), minorStepSlider.getValue());
            return propagate(this);

        } else if ((origin == majorCountSlider) || (origin == minorCountSlider)) {
            setStepCounts(majorCountSlider.getValue(), minorCountSlider.getValue());
            return propagate(this);

        } else {
            int k;
            for (k = 0; k < rulerCount; k++) {

                // Raising a minimum above the maximum drags the maximum along. Example: max 5 and
                // min set to 7 make both bounds 7 and move the max slider to 7.
                if (origin == minSliders[k]) {
                    double x = minSliders[k].getValue();
                    bounds[0].setAt(k, x);
                    if (x > maxSliders[k].getValue()) {
                        bounds[1].setAt(k, x);
                        maxSliders[k].setValue(x);
                    }
                    break;

                } else if (origin == maxSliders[k]) {
                    double x = maxSliders[k].getValue();
                    bounds[1].setAt(k, x);
                    if (x < minSliders[k].getValue()) {
                        bounds[0].setAt(k, x);
                        minSliders[k].setValue(x);
                    }
                    break;
                }
            }
            // the event did not come from one of the own sliders
            if (k >= rulerCount) {
                return super.propagate(origin);
            }
            // In plane modes the pinned axis has zero thickness, so its maximum always follows its
            // minimum, whichever slider moved.
            switch (axesType) {
                case 3:
                case 6:
                    maxSliders[2].setValue(minSliders[2].getValue());
                    bounds[1].setAt(2, minSliders[2].getValue());
                    break;
                case 4:
                case 7:
                    maxSliders[0].setValue(minSliders[0].getValue());
                    bounds[1].setAt(0, minSliders[0].getValue());
                    break;
                case 5:
                case 8:
                    maxSliders[1].setValue(minSliders[1].getValue());
                    bounds[1].setAt(1, minSliders[1].getValue());
                    break;
            }
            return propagate(this);
        }
    }

    private double maxOf3(double x, double y, double z) {
        return Math.max(Math.max(x, y), z);
    }

    /**
     * Gives each ruler a four-value title layout. The third array goes to ruler 2 and is read only
     * when a third ruler exists. Each array needs at least four entries.
     */
    public void setPatterns(int[] patternA, int[] patternB, int[] patternD) {
        rulers[0].setTitleLayout(patternA[0], patternA[1], patternA[2], patternA[3]);
        rulers[1].setTitleLayout(patternB[0], patternB[1], patternB[2], patternB[3]);
        if (rulerCount > 2) {
            rulers[2].setTitleLayout(patternD[0], patternD[1], patternD[2], patternD[3]);
        }
    }

    /**
     * Applies the same major and minor counts to every ruler and mirrors them on the count
     * sliders.
     */
    public void setStepCounts(int majorCount, int minorCount) {
        for (int k = 0; k < rulerCount; k++) {
            rulers[k].setStepCounts(majorCount, minorCount);
        }
        majorCountSlider.setValue(majorCount);
        minorCountSlider.setValue(minorCount);
    }
}
