final public class Linkage extends PgGeometry {

    public int startIndex;

    public final int[] patternA = {1, 0, 7, 3};
    public final int[] patternB = {1, 0, 0, 3};
    public final int[] patternC = {1, 2, -7, -3};
    public final int[] patternD = {1, 2, -7, 0};
    public int poseIndex = 0;
    public PgListener listener;
    public int state;
    public int stepLevel = 2;
    public int bodyCount;
    public GraphPlot[] bodies;
    public final String[] labels = {"x", "y", "z"};
    public boolean[] linkFlags = new boolean[6];
    public boolean visible;
    public boolean locked2;
    public boolean active;
    public boolean enabled3;
    public boolean autoUpdate;
    public double scale;
    public IntRangeModel speedAxis;
    public IntRangeModel loadAxis;
    public DoubleRangeModel axisX;
    public DoubleRangeModel axisY;
    public DoubleVector[] positions;
    public DoubleVector[] baseline;
    public DoubleRangeModel[] minSliders;
    public DoubleRangeModel[] maxSliders;
    public DoubleVector gravity;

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

        gravity = new DoubleVector(0.0, 0.0, -1.0);
        positions = DoubleVector.ensureArrayDim(null, 2, 3);
        baseline = DoubleVector.ensureArrayDim(null, 2, 3);

        /* plots */
        bodyCount = 3;
        bodies = new GraphPlot[bodyCount];
        DoubleVector axisDirection = new DoubleVector(bodyCount);
        DoubleVector tickDirection = new DoubleVector(bodyCount);
        for (int k = 0; k < bodyCount; k++) {
            bodies[k] = new GraphPlot(bodyCount);
            axisDirection.fill(0.0);
            axisDirection.setAt(k, 1.0);
            bodies[k].setXAxisVector(axisDirection);
            tickDirection.fill(0.0);
            tickDirection.setAt((k + 1) % bodyCount, 1.0);
            bodies[k].setYAxisVector(tickDirection);
        }

        /* sliders */
        axisX = new DoubleRangeModel(AppEnvironment.translate(24191), this);
        axisY = new DoubleRangeModel(AppEnvironment.translate(24192), this);
        speedAxis = new IntRangeModel(AppEnvironment.translate(24193), this);
        loadAxis = new IntRangeModel(AppEnvironment.translate(24194), this);

        /* state */
        ao();
    }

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

    public void refresh() {
        ao();
        solveCurrent();
        for (int k = 0; k < bodyCount; k++) {
            bodies[k].rebuildLayout();
        }
    }

    public void advanceAxes(double majorStep, double minorStep) {
        for (int k = 0; k < bodyCount; k++) {
            bodies[k].adjustScales(majorStep, minorStep);
        }
        if (majorStep >= axisX.getMaximum() - 0.5) {
            axisX.setRange(0.1, 2.0 * majorStep);
        }
        if (minorStep >= axisY.getMaximum() - 0.5) {
            axisY.setRange(0.1, 2.0 * minorStep);
        }
        axisX.setValue(majorStep);
        axisY.setValue(minorStep);
    }

    public boolean[] getFlags() {
        return linkFlags;
    }

    public void setLabels(String[] labels) {
        if ((labels == null) || (labels.length < bodyCount)) {
            return;
        }
        for (int k = 0; k < bodyCount; k++) {
            if ((labels[k] != null) && !"".equals(labels[k])) {
                bodies[k].setTitle2(labels[k]);
            }
        }
    }

    public String[] getLabels() {
        String[] labels = new String[bodyCount];
        for (int k = 0; k < bodyCount; k++) {
            labels[k] = bodies[k].getTitle();
        }
        return labels;
    }

    public void solveFrame() {
        double minX, maxX;
        DoubleVector frameOrigin = new DoubleVector(0.0, 0.0, 0.0);

        for (int k = 0; k < 3; k++) {
            minX = positions[0].get(k);
            maxX = positions[1].get(k);
            if ((minX < 0) && (0 < maxX)) {
                continue;
            }
            if (maxX < 0) {
                frameOrigin.setAt(k, maxX);
            } else if (minX > 0) {
                frameOrigin.setAt(k, minX);
            }
        }
        if (state == 3) {
            frameOrigin.setAt(2, positions[0].get(2));
        } else if (state == 4) {
            frameOrigin.setAt(0, positions[0].get(0));
        } else if (state == 5) {
            frameOrigin.setAt(1, positions[0].get(1));
        } else if (state == 6) {
            frameOrigin.setAt(2, positions[0].get(2));
        } else if (state == 7) {
            frameOrigin.setAt(0, positions[0].get(0));
        } else if (state == 8) {
            frameOrigin.setAt(1, positions[0].get(1));
        }
        for (int k = 0; k < bodyCount; k++) {
            bodies[k].setOrigin(frameOrigin);
            bodies[k].origin.setAt(k, 0.0);
            bodies[k].setRange(positions[0].get(k), positions[1].get(k));
        }

        GraphPlot layoutX = bodies[0];
        GraphPlot layoutY = bodies[1];
        GraphPlot layoutZ = null;
        if (bodyCount > 2) {
            layoutZ = bodies[2];
        }
        if (linkFlags[0] && linkFlags[3]) {
            layoutX.setTickExtent(layoutY.getMaxValue() - frameOrigin.get(1), layoutY.getMinValue() - frameOrigin.get(1), 0);
            layoutY.setTickExtent(layoutX.getMaxValue() - frameOrigin.get(0), layoutX.getMinValue() - frameOrigin.get(0), 1);
            layoutX.setLineExtent(layoutY.getMaxValue() - frameOrigin.get(1), layoutY.getMinValue() - frameOrigin.get(1), 0);
            layoutY.setLineExtent(layoutX.getMaxValue() - frameOrigin.get(0), layoutX.getMinValue() - frameOrigin.get(0), 1);
        }
        if (linkFlags[2] && linkFlags[5]) {
            layoutY.setTickExtent(layoutZ.getMaxValue() - frameOrigin.get(2), layoutZ.getMinValue() - frameOrigin.get(2), 0);
            layoutZ.setTickExtent(layoutY.getMaxValue() - frameOrigin.get(1), layoutY.getMinValue() - frameOrigin.get(1), 1);
            layoutY.setLineExtent(layoutZ.getMaxValue() - frameOrigin.get(2), layoutZ.getMinValue() - frameOrigin.get(2), 0);
            layoutZ.setLineExtent(layoutY.getMaxValue() - frameOrigin.get(1), layoutY.getMinValue() - frameOrigin.get(1), 1);
        }
        if (linkFlags[4] && linkFlags[1]) {
            layoutZ.setTickExtent(layoutX.getMaxValue() - frameOrigin.get(0), layoutX.getMinValue() - frameOrigin.get(0), 0);
            layoutX.setTickExtent(layoutZ.getMaxValue() - frameOrigin.get(2), layoutZ.getMinValue() - frameOrigin.get(2), 1);
            layoutZ.setLineExtent(layoutX.getMaxValue() - frameOrigin.get(0), layoutX.getMinValue() - frameOrigin.get(0), 0);
            layoutX.setLineExtent(layoutZ.getMaxValue() - frameOrigin.get(2), layoutZ.getMinValue() - frameOrigin.get(2), 1);
        }
        double viewX = gravity.get(0);
        double viewY = gravity.get(1);
        double viewZ = gravity.get(2);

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
        applyOffsets(0, 1, 0);
    }

    public void solveSimple() {
        int preferredSteps;

        for (int k = 0; k < bodyCount; k++) {
            bodies[k].setRange(positions[0].get(k), positions[1].get(k));
        }

        GraphPlot layoutX = bodies[0];
        GraphPlot layoutY = bodies[1];
        GraphPlot layoutZ = null;
        if (bodyCount > 2) {
            layoutZ = bodies[2];
        }
        double maxX = layoutX.getMaxValue() - layoutX.getMinValue();
        double maxY = layoutY.getMaxValue() - layoutY.getMinValue();
        double maxZ = 0.0;
        if (bodyCount > 2) {
            maxZ = layoutZ.getMaxValue() - layoutZ.getMinValue();
        }
        if (linkFlags[0] && linkFlags[3]) {
            layoutX.setTickExtent(0.0, maxY, 0);
            layoutY.setTickExtent(0.0, maxX, 1);
            layoutX.setLineExtent(0.0, maxY, 0);
            layoutY.setLineExtent(0.0, maxX, 1);
        }
        if (linkFlags[2] && linkFlags[5]) {
            layoutY.setTickExtent(0.0, maxZ, 0);
            layoutZ.setTickExtent(0.0, maxY, 1);
            layoutY.setLineExtent(0.0, maxZ, 0);
            layoutZ.setLineExtent(0.0, maxY, 1);
        }
        if (linkFlags[4] && linkFlags[1]) {
            layoutZ.setTickExtent(0.0, maxX, 0);
            layoutX.setTickExtent(0.0, maxZ, 1);
            layoutZ.setLineExtent(0.0, maxX, 0);
            layoutX.setLineExtent(0.0, maxZ, 1);
        }
        double ratio = 5.0;
        preferredSteps = 2 * (int) Math.ceil(ratio);

        double viewX = gravity.get(0);
        double viewY = gravity.get(1);
        if ((viewX <= 0) && (viewY <= 0)) {
            layoutX.setOriginCoords(0.0, positions[1].get(1), positions[0].get(2));
            layoutY.setOriginCoords(positions[1].get(0), 0.0, positions[0].get(2));
            layoutZ.setOriginCoords(positions[1].get(0), positions[0].get(1), 0.0);
            int[] patternA = {2, 0, preferredSteps, preferredSteps};
            setPatterns(patternA, new int[]{2, 2, -preferredSteps, preferredSteps}, new int[]{2, 2, -preferredSteps, preferredSteps});
            if (linkFlags[0] && linkFlags[3]) {
                layoutX.setLowerOffset(0.0, -maxY, 0.0);
                layoutY.setUpperOffset(-maxX, 0.0, 0.0);
            }
            if (linkFlags[4] && linkFlags[1]) {
                layoutZ.setLowerOffset(-maxX, maxY, 0.0);
            }
            applyOffsets(-1, -2, 1);
        } else if ((viewX <= 0) && (viewY > 0)) {
            layoutX.setOriginCoords(0.0, positions[0].get(1), positions[0].get(2));
            layoutY.setOriginCoords(positions[1].get(0), 0.0, positions[0].get(2));
            layoutZ.setOriginCoords(positions[0].get(0), positions[0].get(1), 0.0);
            int[] patternA = {2, 2, -preferredSteps, preferredSteps};
            int[] patternB = {2, 0, preferredSteps, preferredSteps};
            setPatterns(patternA, patternB, new int[]{2, 2, -preferredSteps, preferredSteps});
            if (linkFlags[0] && linkFlags[3]) {
                layoutY.setUpperOffset(-maxX, 0.0, 0.0);
            }
            if (linkFlags[2] && linkFlags[5]) {
                layoutZ.setUpperOffset(maxX, 0.0, 0.0);
            }
            applyOffsets(0, -2, 0);
        } else if ((viewX > 0) && (viewY <= 0)) {
            layoutX.setOriginCoords(0.0, positions[1].get(1), positions[0].get(2));
            layoutY.setOriginCoords(positions[0].get(0), 0.0, positions[0].get(2));
            layoutZ.setOriginCoords(positions[1].get(0), positions[1].get(1), 0.0);
            int[] patternA = {2, 2, -preferredSteps, preferredSteps};
            int[] patternB = {2, 0, preferredSteps, preferredSteps};
            setPatterns(patternA, patternB, new int[]{2, 2, -preferredSteps, preferredSteps});
            if (linkFlags[0] && linkFlags[3]) {
                layoutX.setLowerOffset(0.0, -maxY, 0.0);
            }
            if (linkFlags[4] && linkFlags[1]) {
                layoutZ.setLowerOffset(-maxX, 0.0, 0.0);
            }
            if (linkFlags[2] && linkFlags[5]) {
                layoutZ.setUpperOffset(-maxX, -maxY, 0.0);
            }
            applyOffsets(-1, 1, -1);
        } else {
            layoutX.setOriginCoords(0.0, positions[0].get(1), positions[0].get(2));
            layoutY.setOriginCoords(positions[0].get(0), 0.0, positions[0].get(2));
            layoutZ.setOriginCoords(positions[0].get(0), positions[1].get(1), 0.0);
            int[] patternA = {2, 0, preferredSteps, preferredSteps};
            setPatterns(patternA, new int[]{2, 2, -preferredSteps, preferredSteps}, new int[]{2, 2, -preferredSteps, preferredSteps});
            if (linkFlags[4] && linkFlags[1]) {
                layoutZ.setLowerOffset(0.0, -maxY, 0.0);
            }
            if (linkFlags[2] && linkFlags[5]) {
                layoutZ.setUpperOffset(0.0, -maxY, 0.0);
            }
            applyOffsets(0, 1, -2);
        }
    }

    public void solveAlt() {
        for (int k = 0; k < bodyCount; k++) {
            bodies[k].setRange(positions[0].get(k), positions[1].get(k));
        }

        GraphPlot layoutX = bodies[0];
        GraphPlot layoutY = bodies[1];
        GraphPlot layoutZ = null;
        if (bodyCount > 2) {
            layoutZ = bodies[2];
        }
        double maxX = layoutX.getMaxValue() - layoutX.getMinValue();
        double maxY = layoutY.getMaxValue() - layoutY.getMinValue();
        double maxZ = 0.0;
        if (bodyCount > 2) {
            maxZ = layoutZ.getMaxValue() - layoutZ.getMinValue();
        }
        if (linkFlags[0] && linkFlags[3]) {
            layoutX.setTickExtent(0.0, maxY, 0);
            layoutY.setTickExtent(0.0, maxX, 1);
            layoutX.setLineExtent(0.0, maxY, 0);
            layoutY.setLineExtent(0.0, maxX, 1);
        }
        if (linkFlags[2] && linkFlags[5]) {
            layoutY.setTickExtent(0.0, maxZ, 0);
            layoutZ.setTickExtent(0.0, maxY, 1);
            layoutY.setLineExtent(0.0, maxZ, 0);
            layoutZ.setLineExtent(0.0, maxY, 1);
        }
        if (linkFlags[4] && linkFlags[1]) {
            layoutZ.setTickExtent(0.0, maxX, 0);
            layoutX.setTickExtent(0.0, maxZ, 1);
            layoutZ.setLineExtent(0.0, maxX, 0);
            layoutX.setLineExtent(0.0, maxZ, 1);
        }

        double viewX = gravity.get(0);
        double viewY = gravity.get(1);
        if ((viewX <= 0) && (viewY <= 0)) {
            layoutX.setOriginCoords(0.0, positions[0].get(1), positions[0].get(2));
            layoutY.setOriginCoords(positions[0].get(0), 0.0, positions[0].get(2));
            layoutZ.setOriginCoords(positions[0].get(0), positions[0].get(1), 0.0);
            int[] patternA = {1, 1, -7, 3};
            int[] patternB = {1, 0, 7, 3};
            int[] patternC = {1, 0, -3, -7};
            setPatterns(patternA, patternB, patternC);
            applyOffsets(0, 1, 1);
        } else if ((viewX <= 0) && (viewY > 0)) {
            layoutX.setOriginCoords(0.0, positions[1].get(1), positions[0].get(2));
            layoutY.setOriginCoords(positions[0].get(0), 0.0, positions[0].get(2));
            layoutZ.setOriginCoords(positions[0].get(0), positions[1].get(1), 0.0);
            int[] patternA = {1, 0, 7, 3};
            int[] patternB = {0, 1, -7, 3};
            int[] patternC = {1, 0, -3, -7};
            setPatterns(patternA, patternB, patternC);
            if (linkFlags[0] && linkFlags[3]) {
                layoutX.setLowerOffset(0.0, -maxY, 0.0);
            }
            if (linkFlags[2] && linkFlags[5]) {
                layoutZ.setUpperOffset(0.0, -maxY, 0.0);
            }
            applyOffsets(-1, 1, 0);
        } else if ((viewX > 0) && (viewY <= 0)) {
            layoutX.setOriginCoords(0.0, positions[0].get(1), positions[0].get(2));
            layoutY.setOriginCoords(positions[1].get(0), 0.0, positions[0].get(2));
            layoutZ.setOriginCoords(positions[1].get(0), positions[0].get(1), 0.0);
            int[] patternA = {0, 0, 7, 3};
            int[] patternB = {1, 1, -7, 3};
            int[] patternC = {1, 0, -3, -7};
            setPatterns(patternA, patternB, patternC);
            if (linkFlags[0] && linkFlags[3]) {
                layoutY.setUpperOffset(-maxX, 0.0, 0.0);
            }
            if (linkFlags[4] && linkFlags[1]) {
                layoutZ.setLowerOffset(-maxX, 0.0, 0.0);
            }
            applyOffsets(0, -2, -1);
        } else {
            layoutX.setOriginCoords(0.0, positions[1].get(1), positions[0].get(2));
            layoutY.setOriginCoords(positions[1].get(0), 0.0, positions[0].get(2));
            layoutZ.setOriginCoords(positions[1].get(0), positions[1].get(1), 0.0);
            int[] patternA = {0, 1, -7, 3};
            int[] patternB = {0, 0, 7, 3};
            int[] patternC = {1, 0, -3, -7};
            setPatterns(patternA, patternB, patternC);
            if (linkFlags[0] && linkFlags[3]) {
                layoutX.setLowerOffset(0.0, -maxY, 0.0);
                layoutY.setUpperOffset(-maxX, 0.0, 0.0);
            }
            if (linkFlags[4] && linkFlags[1]) {
                layoutZ.setLowerOffset(-maxX, 0.0, 0.0);
            }
            if (linkFlags[2] && linkFlags[5]) {
                layoutZ.setUpperOffset(0.0, -maxY, 0.0);
            }
            applyOffsets(-1, -2, -2);
        }
    }

    public void setViewIndex(int index) {
        this.startIndex = index;
    }

    public void setInput(PgSelection input) {
        applyInput(input);
    }

    public void applyPositions(DoubleVector[] boundaries) {
        if (boundaries == null) {
            return;
        }
        DoubleVector.copyArrayRange(baseline, 0, boundaries, 0, 2);
        if (!active) {
            return;
        }
        DoubleVector.copyArrayRange(positions, 0, boundaries, 0, 2);

        for (int k = 0; k < bodyCount; k++) {
            double a = positions[0].get(k);
            double b = positions[1].get(k);
            double span = b - a;
            if (span < 1.0E-10) {
                span = 1.0;
            }
            double step = span / 10.0;
            double small = span / 100.0;
            minSliders[k].setRangeAndSteps(a - 5.0 * span, b + 5.0 * span, small, step);
            minSliders[k].setValue(positions[0].get(k));
            maxSliders[k].setRangeAndSteps(a - 5.0 * span, b + 5.0 * span, small, step);
            maxSliders[k].setValue(positions[1].get(k));
        }
    }

    public DoubleVector[] createBoundaries() {
        return positions;
    }

    public void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (baseline != null) {
            applyPositions(baseline);
        }
        bodies[0].setViewRect(0, 3, 1, 2);
        bodies[1].setViewRect(0, 3, 1, 2);
        if (bodyCount > 2) {
            bodies[2].setViewRect(-5, 0, 2, 1);
        }
        switch (this.state) {
            case 0:
            case 1:
            case 2:
                stepLevel = 3;
                break;
            case 3:
            case 6:
                bodies[0].setViewRect(0, 3, 1, 2);
                bodies[1].setViewRect(-3, 0, 2, 1);
                break;
            default:
                stepLevel = 2;
                break;
        }
        for (int k = 0; k < bodyCount; k++) {
            minSliders[k].setEnabled(!active);
            maxSliders[k].setEnabled(!active);
        }

        switch (this.state) {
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
        if (this.state == 1) {
            code = 2;
        }
        if (listener != null) {
            for (int k = 0; k < bodyCount; k++) {
                if (listener.hasGeometry(bodies[k])) {
                    listener.updateGeometry(code, bodies[k]);
                }
            }
        }
    }

    public int getState() {
        return state;
    }

    public int getViewIndex() {
        return startIndex;
    }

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
        setState(newState);
    }

    public void setListener(PgListener listener) {
        this.listener = listener;
    }

    public void applyOffsets(int index1, int index2, int index3) {
        double dx = positions[1].get(0) - positions[0].get(0);
        double dy = positions[1].get(1) - positions[0].get(1);
        double dz = 0.0;
        if (bodyCount > 2) {
            dz = positions[1].get(2) - positions[0].get(2);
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

        GraphPlot layoutX = bodies[0];
        GraphPlot layoutY = bodies[1];
        GraphPlot layoutZ = null;
        if (bodyCount > 2) {
            layoutZ = bodies[2];
        }
        if (!linkFlags[1] && !linkFlags[0]) {
            switch (index1) {
                case -2:
                    layoutX.setLineExtent(0.0, -mainTick, 1);
                    layoutX.setTickExtent(0.0, -minorTick, 1);
                    layoutX.setShowUpperAxis(true);
                    break;
                case -1:
                    layoutX.setLineExtent(0.0, -mainTick, 0);
                    layoutX.setTickExtent(0.0, -minorTick, 0);
                    layoutX.setShowLowerAxis(true);
                    break;
                case 0:
                    layoutX.setLineExtent(0.0, mainTick, 0);
                    layoutX.setTickExtent(0.0, minorTick, 0);
                    layoutX.setShowLowerAxis(true);
                    break;
                case 1:
                    layoutX.setLineExtent(0.0, mainTick, 1);
                    layoutX.setTickExtent(0.0, minorTick, 1);
                    layoutX.setShowUpperAxis(true);
                    break;
            }
        }
        if (!linkFlags[3] && !linkFlags[2]) {
            switch (index2) {
                case -2:
                    layoutY.setLineExtent(0.0, -mainTick, 1);
                    layoutY.setTickExtent(0.0, -minorTick, 1);
                    layoutY.setShowUpperAxis(true);
                    break;
                case -1:
                    layoutY.setLineExtent(0.0, -mainTick, 0);
                    layoutY.setTickExtent(0.0, -minorTick, 0);
                    layoutY.setShowLowerAxis(true);
                    break;
                case 0:
                    layoutY.setLineExtent(0.0, mainTick, 0);
                    layoutY.setTickExtent(0.0, minorTick, 0);
                    layoutY.setShowLowerAxis(true);
                    break;
                case 1:
                    layoutY.setLineExtent(0.0, mainTick, 1);
                    layoutY.setTickExtent(0.0, minorTick, 1);
                    layoutY.setShowUpperAxis(true);
                    break;
            }
        }
        if ((bodyCount > 2) && (!linkFlags[5] && !linkFlags[4])) {
            switch (index3) {
                case -2:
                    layoutZ.setLineExtent(0.0, -mainTick, 1);
                    layoutZ.setTickExtent(0.0, -minorTick, 1);
                    layoutZ.setShowUpperAxis(true);
                    break;
                case -1:
                    layoutZ.setLineExtent(0.0, -mainTick, 0);
                    layoutZ.setTickExtent(0.0, -minorTick, 0);
                    layoutZ.setShowLowerAxis(true);
                    break;
                case 0:
                    layoutZ.setLineExtent(0.0, mainTick, 0);
                    layoutZ.setTickExtent(0.0, minorTick, 0);
                    layoutZ.setShowLowerAxis(true);
                    break;
                case 1:
                    layoutZ.setLineExtent(0.0, mainTick, 1);
                    layoutZ.setTickExtent(0.0, minorTick, 1);
                    layoutZ.setShowUpperAxis(true);
                    break;
            }
        }
    }

    public GraphPlot[] getBodies() {
        return bodies;
    }

    public void setLinkFlags(boolean b1, boolean b2, boolean b3) {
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
            setPairA(b1);
            setPairB(b1);
        }
        if (!b2) {
            setPairA(b2);
            setPairC(b2);
        }
        if (!b3) {
            setPairC(b3);
            setPairB(b3);
        }

        bodies[0].setEnabled(b1);
        bodies[1].setEnabled(b2);
        if (bodyCount > 2) {
            bodies[2].setEnabled(b3);
        }
    }

    public void setPairA(boolean flag) {
        linkFlags[0] = flag;
        linkFlags[3] = flag;
    }

    public void setPairB(boolean flag) {
        linkFlags[4] = flag;
        linkFlags[1] = flag;
    }

    public void setPairC(boolean flag) {
        linkFlags[2] = flag;
        linkFlags[5] = flag;
    }

    public void solveCurrent() {
        if (autoUpdate) {
            for (int k = 0; k < bodyCount; k++) {
                bodies[k].setLowerOffset(0.0, 0.0, 0.0);
                bodies[k].setUpperOffset(0.0, 0.0, 0.0);
            }
            bodies[0].setShowUpperAxis(linkFlags[1]);
            bodies[0].setShowLowerAxis(linkFlags[0]);
            bodies[1].setShowUpperAxis(linkFlags[3]);
            bodies[1].setShowLowerAxis(linkFlags[2]);
            if (bodyCount > 2) {
                bodies[2].setShowUpperAxis(linkFlags[5]);
                bodies[2].setShowLowerAxis(linkFlags[4]);
            }
        }
        switch (state) {
            default:
            case 0:
                if (autoUpdate) {
                    setLinkFlags(true, true, true);
                }
                solveFrame();
                break;
            case 1:
                if (autoUpdate) {
                    setLinkFlags(true, true, true);
                }
                solveAlt();
                break;
            case 2:
                if (autoUpdate) {
                    setLinkFlags(true, true, true);
                }
                solveSimple();
                break;
            case 3:
                if (autoUpdate) {
                    setLinkFlags(true, true, false);
                }
                solveFrame();
                if (autoUpdate) {
                    setPatterns(patternB, patternC, patternA);
                }
                break;
            case 4:
                if (autoUpdate) {
                    setLinkFlags(false, true, true);
                }
                solveFrame();
                if (autoUpdate) {
                    setPatterns(patternA, patternA, patternD);
                    applyOffsets(0, 0, 1);
                }
                break;
            case 5:
                if (autoUpdate) {
                    setLinkFlags(true, false, true);
                }
                solveFrame();
                if (autoUpdate) {
                    setPatterns(patternA, patternA, patternD);
                    applyOffsets(1, 0, 0);
                }
                break;
            case 6:
                if (autoUpdate) {
                    setLinkFlags(true, true, false);
                }
                solveAlt();
                if (autoUpdate) {
                    setPatterns(patternB, patternC, patternA);
                }
                break;
            case 7:
                if (autoUpdate) {
                    setLinkFlags(false, true, true);
                }
                solveAlt();
                if (autoUpdate) {
                    setPatterns(patternA, patternA, patternD);
                    applyOffsets(0, 0, 1);
                }
                break;
            case 8:
                if (autoUpdate) {
                    setLinkFlags(true, false, true);
                }
                solveAlt();
                if (autoUpdate) {
                    setPatterns(patternA, patternA, patternD);
                    applyOffsets(1, 0, 0);
                }
                break;
        }
    }

    public void applyInput(PgSelection input) {
        gravity.copyFrom(input.getSourcePoint());
        rescaleAxes(positions, gravity);
        propagate(this);
    }

    public void rescaleAxes(DoubleVector[] boundaries, DoubleVector eyeVector) {
        if (active) {
            applyPositions(boundaries);
            if (eyeVector != null) {
                gravity.copyFrom(eyeVector);
            }
        }
        if (!enabled3) {
            return;
        }
        double dx = positions[1].get(0) - positions[0].get(0);
        double dy = positions[1].get(1) - positions[0].get(1);
        double dz = positions[1].get(2) - positions[0].get(2);
        double size = maxOf3(dx, dy, dz);
        if (size < 0.0000001) {
            return;
        }
        double ratio = 8.0;
        if (scale == 0.0) {
            scale = 1.0;
        }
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

        if ((3.0 < scale) && (scale < 7.0)) {
            scale = 5.0;
        } else if ((7.0 < scale) && (scale < 15.0)) {
            scale = 10.0;
        } else if ((30.0 < scale) && (scale < 70.0)) {
            scale = 50.0;
        } else if ((80.0 < scale) && (scale < 120.0)) {
            scale = 100.0;
        }
        axisX.setRange(0.0, 10.0 * scale);
        axisY.setRange(0.0, 2.0 * scale);
        advanceAxes(scale, scale / 4.0);
    }

    public void setFlags(boolean[] flags) {
        if ((flags == null) || (flags.length < 6)) {
            return;
        }
        for (int k = 0; k < 6; k++) {
            linkFlags[k] = flags[k];
        }
    }

    public void setVisible(boolean flag) {
        this.visible = flag;
        for (int k = 0; k < bodyCount; k++) {
            bodies[k].setShowLabels(flag);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setLocked(boolean locked) {
        for (int k = 0; k < bodyCount; k++) {
            bodies[k].setTitleVisible(locked);
        }
        this.locked2 = locked;
    }

    public boolean isLocked() {
        return locked2;
    }

    public void setBodyCount(int count) {
        this.bodyCount = count;
        this.bodyCount = 3; 
    }

    public int getBodyCount() {
        return bodyCount;
    }

    public void ao() {
        super.init();
        for (int k = 0; k < linkFlags.length; k++) {
            linkFlags[k] = false;
        }
        minSliders = new DoubleRangeModel[bodyCount];
        maxSliders = new DoubleRangeModel[bodyCount];

        for (int k = 0; k < bodyCount; k++) {
            minSliders[k] = new DoubleRangeModel(labels[k] + "-Min", this);
            maxSliders[k] = new DoubleRangeModel(labels[k] + "-Max", this);
        }

        setState(0);
        setActive(true);
        setViewIndex(0);

        scale = 1.0;
        enabled3 = true;
        autoUpdate = true;

        for (int k = 0; k < bodyCount; k++) {
            bodies[k].reset();
        }
        bodies[0].setViewRect(0, 3, 1, 2);
        bodies[1].setViewRect(0, 3, 1, 2);
        if (bodyCount > 2) {
            bodies[2].setViewRect(-5, 0, 2, 1);
        }

        advanceAxes(scale, scale / 2.0);
        setLabels(labels);
        setLocked(true);

        axisX.reset();
        axisX.setValue(bodies[0].getXScale());
        axisX.setRangeAndSteps(0.1, 60.0, 0.1, 1.0);
        axisY.reset();
        axisY.setValue(bodies[0].getYStepSize());
        axisY.setRangeAndSteps(0.1, 30.0, 0.1, 1.0);
        speedAxis.reset();
        speedAxis.setValue(bodies[0].getXStepCount());
        speedAxis.setRangeAndSteps(0, 60, 1, 2);
        loadAxis.reset();
        loadAxis.setValue(bodies[0].getYStepCount());
        loadAxis.setRangeAndSteps(0, 30, 1, 2);

        visible = bodies[0].isShowLabels();
    }

    public void setActive(boolean flag) {
        this.active = flag;
        for (int k = 0; k < bodyCount; k++) {
            minSliders[k].setEnabled(!flag);
            maxSliders[k].setEnabled(!flag);
        }
        if (active) {
            applyPositions(baseline);
        }
        solveCurrent();
    }

    public boolean isEnabledFlag() {
        return enabled3;
    }

    public void setEnabledFlag(boolean flag) {
        this.enabled3 = flag;
    }

    public boolean propagate(Object origin) {

        if (origin == this) {
            solveCurrent();
            for (int k = 0; k < bodyCount; k++) {
                bodies[k].propagate(bodies[k]);
            }
            return super.propagate(this);

        } else if ((origin == axisX) || (origin == axisY)) {
            advanceAxes(axisX.getValue(), axisY.getValue());
            return propagate(this);

        } else if ((origin == speedAxis) || (origin == loadAxis)) {
            setSpeeds(speedAxis.getValue(), loadAxis.getValue());
            return propagate(this);

        } else {
            int k;
            for (k = 0; k < bodyCount; k++) {

                if (origin == minSliders[k]) {
                    double x = minSliders[k].getValue();
                    positions[0].setAt(k, x);
                    if (x > maxSliders[k].getValue()) {
                        positions[1].setAt(k, x);
                        maxSliders[k].setValue(x);
                    }
                    break;

                } else if (origin == maxSliders[k]) {
                    double x = maxSliders[k].getValue();
                    positions[1].setAt(k, x);
                    if (x < minSliders[k].getValue()) {
                        positions[0].setAt(k, x);
                        minSliders[k].setValue(x);
                    }
                    break;
                }
            }
            // the event did not come from one of the own sliders
            if (k >= bodyCount) {
                return super.propagate(origin);
            }
            switch (state) {
                case 3:
                case 6:
                    maxSliders[2].setValue(minSliders[2].getValue());
                    positions[1].setAt(2, minSliders[2].getValue());
                    break;
                case 4:
                case 7:
                    maxSliders[0].setValue(minSliders[0].getValue());
                    positions[1].setAt(0, minSliders[0].getValue());
                    break;
                case 5:
                case 8:
                    maxSliders[1].setValue(minSliders[1].getValue());
                    positions[1].setAt(1, minSliders[1].getValue());
                    break;
            }
            return propagate(this);
        }
    }

    private double maxOf3(double x, double y, double z) {
        return Math.max(Math.max(x, y), z);
    }

    public void setPatterns(int[] patternA, int[] patternB, int[] patternD) {
        bodies[0].setTitleLayout(patternA[0], patternA[1], patternA[2], patternA[3]);
        bodies[1].setTitleLayout(patternB[0], patternB[1], patternB[2], patternB[3]);
        if (bodyCount > 2) {
            bodies[2].setTitleLayout(patternD[0], patternD[1], patternD[2], patternD[3]);
        }
    }

    public void setSpeeds(int majorCount, int minorCount) {
        for (int k = 0; k < bodyCount; k++) {
            bodies[k].setStepCounts(majorCount, minorCount);
        }
        speedAxis.setValue(majorCount);
        loadAxis.setValue(minorCount);
    }
}
