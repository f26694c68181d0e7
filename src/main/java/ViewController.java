/**
 * Keeps a camera as a 4x4 model matrix and its inverse. Rows 0 to 2 of the model matrix are the
 * right, up and negated view axes scaled by a zoom length, and its last column moves the point of
 * interest to the view origin. A pixel projection is built from the viewport size and a
 * perspective slider. Direction, eye, up, roll, interest and distance setters rewrite the matrices
 * through updateFrame and setInterest, and each change ends in rebuildMatrices, which composes the
 * projected forms. Mouse input goes through startDrag and then updateDrag, which builds one
 * incremental matrix and multiplies it in; the constructor ends with init, which seeds every
 * matrix, the sliders and the saved state.
 */
public final class ViewController extends PsObject {

    public static int baseSize = 100;
    /**
     * Computed once from baseSize at class initialisation (100000), so changing baseSize later
     * does not change it.
     */
    public static int farDistance = 1000 * baseSize;
    /**
     * Reference length in view units: the distance is unitLength divided by getLength, and a
     * viewport's shorter side spans unitLength units.
     */
    public static double unitLength = 10.0;

    /**
     * Reusable buffers returned by the getters, so callers receive live fields that the next call
     * overwrites.
     */
    public DoubleVector interest;
    public DoubleVector eyePosition;
    public DoubleVector viewDirection;
    public DoubleVector upVector;
    public DoubleVector rightVector;
    public DoubleVector projectedUp;
    /**
     * World direction measured as zero roll; init picks it per viewMode, and setRoll and
     * computeRoll project it into the view plane.
     */
    public DoubleVector referenceVector;
    public double initialRoll;

    public DoubleRangeModel rollSlider;

    public double savedPerspective;
    public DoubleRangeModel perspectiveSlider;
    public DoubleRangeModel nearSlider;
    /**
     * The near and far defaults are +unitLength and -unitLength; propagate keeps near at or above
     * far.
     */
    public double defaultNear;
    public DoubleRangeModel farSlider;
    public double defaultFar;

    public boolean savedClippingEnabled;
    public boolean clippingEnabled;

    /**
     * Snapshot written by saveState and restored by resetView.
     */
    public PdMatrix savedModelMatrix;
    public PdMatrix savedInverseModel;

    /**
     * Copies of the projection with the perspective terms zeroed, giving an orthographic
     * counterpart used for modelViewProjection.
     */
    public PdMatrix scratchProjection;
    public PdMatrix scratchInverseProjection;
    public PdMatrix modelViewProjection;
    public PdMatrix inverseModelViewProjection;

    /**
     * Maps view coordinates to pixels: x and y scaled and centred, with y flipped, and depth
     * scaled by farDistance.
     */
    public PdMatrix projection;
    public PdMatrix inverseProjection;
    /**
     * Rows 0..2 hold length times the right, up and minus-view axes, and column 3 holds
     * -A·interest; the inverse holds the axes divided by length as columns and the interest in
     * column 3.
     */
    public PdMatrix modelMatrix;
    public PdMatrix inverseModelMatrix;
    public PdMatrix projectedModel;
    public PdMatrix inverseProjectedModel;

    /**
     * The increment from the latest drag step, which may be a scale or a translation as well as a
     * rotation; repeatIncrement reapplies it.
     */
    public PdMatrix rotationMatrix;
    public PdMatrix inverseRotationMatrix;
    /**
     * Selects the updateDrag branch: 1 scales, 0 is the trackball, 17 is axis rotation and 4 moves
     * along the view axis, while 3 or any nonzero viewMode pans.
     */
    public int majorMode;
    /**
     * True when the last increment was multiplied on the right, so that it acts in the camera's
     * own frame.
     */
    public boolean localIncrement;
    public int viewMode;

    public double height;
    public double width;
    /**
     * Pixel dimensions that SceneCanvas.computeNormalized uses to turn drag positions into
     * normalized coordinates.
     */
    public int pixelHeight;
    public int pixelWidth;
    /**
     * Running product of every uniform-scale factor applied by mode-1 drags, starting at 1.0.
     */
    public double accumulatedScale;
    public double lastExp;
    /**
     * Pan and dolly state: the previous drag position in view units, and for mode 4 the sum of its
     * x and y.
     */
    public double lastX;
    public double lastY;
    public double lastSum;

    /**
     * Point on the sphere for the previous drag position; rotation branches measure the angle from
     * it and then advance it.
     */
    public DoubleVector startVector;
    public DoubleVector currentVector;
    public DoubleVector crossVector;
    public DoubleVector scaleTemp;
    public double[] startCoords;
    public double[] currentCoords;
    public SceneCanvas host;
    /**
     * Per-axis scale used only while scaleEnabled is true and scaleVector is non-null; every
     * getter and setter multiplies or divides by it.
     */
    public DoubleVector scaleVector;
    public boolean scaleEnabled;

    public ViewController(SceneCanvas hostCanvas, int initialViewMode)
    {
        // Every buffer is allocated before init, which writes into all of them.
        savedModelMatrix = new PdMatrix(4);
        savedInverseModel = new PdMatrix(4);
        scratchProjection = new PdMatrix(4);
        scratchInverseProjection = new PdMatrix(4);
        modelViewProjection = new PdMatrix(4);
        inverseModelViewProjection = new PdMatrix(4);
        projection = new PdMatrix(4);
        inverseProjection = new PdMatrix(4);
        modelMatrix = new PdMatrix(4);
        inverseModelMatrix = new PdMatrix(4);
        projectedModel = new PdMatrix(4);
        inverseProjectedModel = new PdMatrix(4);
        rotationMatrix = new PdMatrix(4);
        inverseRotationMatrix = new PdMatrix(4);
        localIncrement = false;
        accumulatedScale = 1.0;
        startVector = new DoubleVector(3);
        currentVector = new DoubleVector(3);
        crossVector = new DoubleVector(3);
        scaleTemp = new DoubleVector(4);
        startCoords = new double[2];
        currentCoords = new double[2];
        interest = new DoubleVector(3);
        eyePosition = new DoubleVector(3);
        viewDirection = new DoubleVector(3);
        upVector = new DoubleVector(3);
        rightVector = new DoubleVector(3);
        projectedUp = new DoubleVector(3);
        referenceVector = new DoubleVector(3);
        initialRoll = 0.0;
        savedPerspective = 0.5;
        defaultNear = unitLength;
        defaultFar = -unitLength;
        scaleEnabled = false;

        host = hostCanvas;
        viewMode = initialViewMode;
        perspectiveSlider = new DoubleRangeModel(AppEnvironment.translate(24338), this);
        // Views other than mode 0 start with perspective 0, and a zero entry at [3][2] leaves the
        // projection orthographic.
        if (viewMode != 0)
        {
            savedPerspective = 0.0;
        }

        rollSlider = new DoubleRangeModel(AppEnvironment.translate(24219), this);
        nearSlider = new DoubleRangeModel(AppEnvironment.translate(24220), this);
        farSlider = new DoubleRangeModel(AppEnvironment.translate(24221), this);
        // init reads savedPerspective, defaultNear and defaultFar, so it must come after they are
        // set.
        init();
    }

    public void beginDrag(int x, int y)
    {
        startDrag(x, y);
    }

    /**
     * Reapplies the stored increment on the same side updateDrag used. Inverses compose in reverse
     * order: (M·R)^-1 = R^-1·M^-1.
     */
    public void repeatIncrement()
    {
        if (localIncrement)
        {
            modelMatrix.multiplyRight(rotationMatrix);
            inverseModelMatrix.multiplyLeft(inverseRotationMatrix);
        }
        else
        {
            modelMatrix.multiplyLeft(rotationMatrix);
            inverseModelMatrix.multiplyRight(inverseRotationMatrix);
        }

        rebuildMatrices();
    }

    public boolean propagate(Object source)
    {
        if (source == perspectiveSlider)
        {
            // setPerspective sees an equal value and does nothing, so the explicit
            // updateProjection is what rebuilds the projection.
            setPerspective(perspectiveSlider.getValue());
            updateProjection();
            return super.propagate(null);
        }
        else if (source == rollSlider)
        {
            setRoll(rollSlider.getValue());
            return super.propagate(null);
        }
        else if (source == nearSlider)
        {
            // Keeps near at or above far. With near 5 and far 3, moving near to 2 pulls far down
            // to 2.
            if (nearSlider.getValue() < farSlider.getValue())
            {
                farSlider.setValue(nearSlider.getValue());
            }

            return super.propagate(null);
        }
        else if (source == farSlider)
        {
            // The mirror rule: with near 5, raising far to 7 pushes near up to 7.
            if (farSlider.getValue() > nearSlider.getValue())
            {
                nearSlider.setValue(farSlider.getValue());
            }

            return super.propagate(null);
        }
        else
        {
            return super.propagate(source);
        }
    }

    public void setPerspective(double perspective)
    {
        // Skips an unchanged value so no redundant projection rebuild happens.
        if (perspectiveSlider.getValue() != perspective)
        {
            perspectiveSlider.setValue(perspective);
            updateProjection();
        }
    }

    public double getPerspective()
    {
        return perspectiveSlider.getValue();
    }

    public void setZoomFactor(double size)
    {
        // Sets the zoom length to 1.1·unitLength/size; size 11 gives a length of 1.0 and a
        // distance of 10.
        zoomBy(1.1 * unitLength / size);
    }

    public void setClippingEnabled(boolean enabled)
    {
        this.clippingEnabled = enabled;
    }

    public boolean isClippingEnabled()
    {
        return clippingEnabled;
    }

    public double getFarClip()
    {
        return farSlider.getValue();
    }

    public void setDistance(double distance)
    {
        // Inverse of getDistance: a distance of 20 gives a length of 0.5. A distance of 0 makes
        // the length infinite.
        zoomBy(unitLength / distance);
    }

    public void setSize(double width, double height)
    {
        // Non-positive sizes are ignored, which keeps the projection scale and its reciprocal
        // finite.
        if (width <= 0.0 || height <= 0.0)
        {
            return;
        }

        this.width = width;
        this.height = height;
        updateProjection();
    }

    public double getDistance()
    {
        return unitLength / getLength();
    }

    public void setPixelSize(int width, int height)
    {
        if (width > 0 && height > 0)
        {
            pixelWidth = width;
            pixelHeight = height;
        }
    }

    /**
     * Restores the saveState snapshot. The perspective limit is reset to 5.0 here, whereas init
     * uses 3.0.
     */
    public void resetView()
    {
        clippingEnabled = savedClippingEnabled;
        modelMatrix.copyFrom(savedModelMatrix);
        inverseModelMatrix.copyFrom(savedInverseModel);
        perspectiveSlider.setLimits(0.0, 5.0, 0.01, 0.1);
        perspectiveSlider.setStartValue(savedPerspective);
        perspectiveSlider.init();
        updateProjection();
    }

    private void updateProjection()
    {
        // Before setSize has run, width and height are 0, so the projection stays identity.
        if (width <= 0.0 || height <= 0.0)
        {
            return;
        }

        // Example: 800x600 with unitLength 10 gives a scale of 60, and the centre lands at pixel
        // (399.5, 299.5).
        double scale = Math.min(width, height) / unitLength;
        projection.data[0][0] = scale;
        projection.data[1][1] = -scale;
        projection.data[0][3] = (width - 1.0) / 2.0;
        projection.data[1][3] = (height - 1.0) / 2.0;
        inverseProjection.data[0][0] = 1.0 / projection.data[0][0];
        inverseProjection.data[1][1] = 1.0 / projection.data[1][1];
        inverseProjection.data[0][3] = -projection.data[0][3] / projection.data[0][0];
        inverseProjection.data[1][3] = -projection.data[1][3] / projection.data[1][1];

        // With a slider value of 0.5, p is 0.05 and w becomes 1-0.05z. The [0][2] and [1][2] terms
        // of -p·centre make x' = s·x/(1-pz) + centre, so the viewport centre does not move with
        // depth.
        double perspective = perspectiveSlider.getValue() / unitLength;
        projection.data[0][2] = -perspective * projection.data[0][3];
        projection.data[1][2] = -perspective * projection.data[1][3];
        projection.data[3][2] = -perspective;
        projection.data[2][2] = (double)farDistance;
        inverseProjection.data[2][2] = 1.0 / (double)farDistance;
        inverseProjection.data[3][2] = perspective / (double)farDistance;

        // The orthographic copy drops the perspective terms of both the forward and the inverse
        // matrix.
        scratchProjection.copyFrom(projection);
        scratchProjection.data[0][2] = 0.0;
        scratchProjection.data[1][2] = 0.0;
        scratchProjection.data[3][2] = 0.0;
        scratchInverseProjection.copyFrom(inverseProjection);
        scratchInverseProjection.data[3][2] = 0.0;
        // The composed matrices depend on the projection, so they are refreshed here.
        rebuildMatrices();
    }

    public int getViewMode()
    {
        return viewMode;
    }

    public void setMajorMode(int mode)
    {
        this.majorMode = mode;
    }

    public void setUpVector(DoubleVector up)
    {
        upVector.copyFrom(up);
        updateFrame();
    }

    public void setViewDirection(DoubleVector direction)
    {
        // The roll is captured before the direction changes and restored afterwards, so the twist
        // about the new axis is kept.
        double savedAngle = computeRoll();
        if (scaleEnabled && scaleVector != null)
        {
            for (int i = 0; i < 3; ++i)
            {
                viewDirection.data[i] = direction.data[i] * scaleVector.data[i];
            }
        }
        else
        {
            viewDirection.copyFrom(direction);
        }

        updateFrame();
        setRoll(savedAngle);
    }

    private void updateFrame()
    {
        // The interest point is read before the rows are rewritten and put back through
        // setInterest at the end, because column 3 depends on those rows.
        DoubleVector position = getInterest();
        viewDirection.normalize();
        // nudge the up vector until it is no longer parallel to the normal
        projectedUp = upVector.orthogonalize(projectedUp, viewDirection);
        // normalize fails when up is parallel to the view. Example: a view of (0,0,-1) with up
        // (0,0,1) projects to zero; bumping y makes up (0,1,1), which projects to (0,1,0). The
        // bump persists in upVector.
        if (!projectedUp.normalize())
        {
            ++upVector.data[1];
            projectedUp = upVector.orthogonalize(projectedUp, viewDirection);
            if (!projectedUp.normalize())
            {
                ++upVector.data[2];
                projectedUp = upVector.orthogonalize(projectedUp, viewDirection);
                if (!projectedUp.normalize())
                {
                    ++upVector.data[2];
                    projectedUp = upVector.orthogonalize(projectedUp, viewDirection);
                }
            }
        }

        rightVector.setCross(viewDirection, projectedUp);
        // getLength still reads the old row 2 here, so the zoom survives the reorientation.
        double length = getLength();
        int i = 0;

        do
        {
            modelMatrix.data[0][i] = length * rightVector.data[i];
            modelMatrix.data[1][i] = length * projectedUp.data[i];
            modelMatrix.data[2][i] = -length * viewDirection.data[i];
            // For length·R with R orthonormal, the inverse is Rᵀ/length, so the axes become
            // columns divided by length.
            inverseModelMatrix.data[i][0] = rightVector.data[i] / length;
            inverseModelMatrix.data[i][1] = projectedUp.data[i] / length;
            inverseModelMatrix.data[i][2] = -viewDirection.data[i] / length;
            inverseModelMatrix.data[i][3] = -modelMatrix.data[i][3];
            ++i;
        }
        while (i < 3);

        setInterest(position);
    }

    private void rebuildMatrices()
    {
        // Inverses are composed in reverse order. projectedModel uses the full perspective
        // projection, and modelViewProjection uses the orthographic copy.
        projectedModel.multiply(projection, modelMatrix);
        inverseProjectedModel.multiply(inverseModelMatrix, inverseProjection);
        modelViewProjection.multiply(scratchProjection, modelMatrix);
        inverseModelViewProjection.multiply(inverseModelMatrix, scratchInverseProjection);
        if (scaleEnabled && scaleVector != null)
        {
            // A scaled model is M·diag(s): columns 0..2 are multiplied, and the matching inverse
            // rows are divided.
            for (int row = 0; row < 4; ++row)
            {
                for (int col = 0; col < 3; ++col)
                {
                    projectedModel.data[row][col] *= scaleVector.get(col);
                    modelViewProjection.data[row][col] *= scaleVector.get(col);
                }
            }

            for (int row = 0; row < 3; ++row)
            {
                for (int col = 0; col < 4; ++col)
                {
                    inverseProjectedModel.data[row][col] /= scaleVector.get(row);
                    inverseModelViewProjection.data[row][col] /= scaleVector.get(row);
                }
            }
        }
    }

    /**
     * length is the absolute target, not a ratio. From a length of 1, zoomBy(2) gives a factor of
     * 2.
     */
    public void zoomBy(double length)
    {
        double factor = length / getLength();
        for (int row = 0; row < 3; ++row)
        {
            for (int col = 0; col < 3; ++col)
            {
                modelMatrix.data[row][col] *= factor;
                inverseModelMatrix.data[row][col] /= factor;
            }

            // Scaling the translation column as well is diag(f,f,f,1)·M, which keeps the interest
            // at the view origin. The inverse's column 3 holds the interest, so it is left alone.
            modelMatrix.data[row][3] *= factor;
        }

        rebuildMatrices();
    }

    public void startDrag(int x, int y)
    {
        // Records a baseline for every mode: lastExp for scaling, lastX, lastY and lastSum for
        // panning and dolly, and startVector for rotation.
        SceneCanvas.computeNormalized(startCoords, x, y, pixelWidth, pixelHeight);
        lastExp = Math.exp(startCoords[0] + startCoords[1]);
        lastX = startCoords[0] * unitLength / 2.0;
        lastY = startCoords[1] * unitLength / 2.0;
        lastSum = lastX + lastY;
        startVector.setStereographic(startCoords[0], startCoords[1]);
    }

    public void updateDrag(int x, int y, boolean constrain, int button)
    {
        SceneCanvas.computeNormalized(currentCoords, x, y, pixelWidth, pixelHeight);
        // Motion that leaves the normalized coordinates unchanged is ignored.
        if (currentCoords[0] != startCoords[0] || currentCoords[1] != startCoords[1])
        {
            boolean aroundPosition = false;
            // The increment is rebuilt from identity on each call, so only one step is stored.
            rotationMatrix.setIdentity();
            inverseRotationMatrix.setIdentity();
            if (majorMode == 1)
            {
                // uniform scaling
                double scale = Math.exp(currentCoords[0] + currentCoords[1]);
                // factor is e to the change in x+y. Moving +0.1 in x gives about 1.105; moving
                // back gives the reciprocal.
                double factor = scale / lastExp;
                rotationMatrix.data[0][0] = factor;
                rotationMatrix.data[1][1] = factor;
                rotationMatrix.data[2][2] = factor;
                inverseRotationMatrix.data[0][0] = 1.0 / factor;
                inverseRotationMatrix.data[1][1] = 1.0 / factor;
                inverseRotationMatrix.data[2][2] = 1.0 / factor;
                accumulatedScale *= factor;
                lastExp = scale;
            }
            else if (majorMode != 3 && viewMode == 0)
            {
                if (majorMode == 0 && viewMode == 0)
                {
                    // trackball rotation, optionally locked to one axis
                    currentVector.setStereographic(currentCoords[0], currentCoords[1]);
                    // Zeroing one component limits the sphere points to a great circle: x is
                    // zeroed unless button 2, which zeroes y.
                    if (constrain)
                    {
                        int axis = 0;
                        if (button == 2)
                        {
                            axis = 1;
                        }

                        if (startVector.get(axis) != 0.0)
                        {
                            startVector.setAt(axis, 0.0);
                            startVector.normalize();
                        }

                        currentVector.setAt(axis, 0.0);
                        currentVector.normalize();
                    }

                    double cosine = DoubleVector.dot(currentVector, startVector);
                    // The cosine goes outside [-1,1] only through rounding, and acos would then
                    // return NaN.
                    if (cosine < -1.0 || cosine > 1.0)
                    {
                        return;
                    }

                    // The rotation is 1.5 times the angle between the sphere points.
                    double rotation = 1.5 * Math.acos(cosine);
                    if (rotation < 1.0E-10)
                    {
                        return;
                    }

                    crossVector.setCross(startVector, currentVector);
                    // startVector advances before the degenerate check, so the next step is
                    // measured from here.
                    startVector.copyFrom(currentVector);
                    if (crossVector.norm() < 1.0E-10)
                    {
                        return;
                    }

                    if (!ConfigUtils.computeRotation(rotationMatrix, crossVector, rotation))
                    {
                        return;
                    }

                    // A rotation is orthogonal, so its transpose is its inverse.
                    inverseRotationMatrix.setTranspose(rotationMatrix);
                }
                else if (majorMode == 17 && viewMode == 0)
                {
                    // rotation about a coordinate axis
                    currentVector.setStereographic(currentCoords[0], currentCoords[1]);
                    int rotationAxis;
                    int axis;
                    // Button 1 rotates about x; button 2 rotates about z around the interest
                    // point. Any other button does nothing.
                    if (button == 1)
                    {
                        rotationAxis = 0;
                        axis = 0;
                        aroundPosition = false;
                    }
                    else
                    {
                        if (button != 2)
                        {
                            return;
                        }

                        rotationAxis = 2;
                        axis = 1;
                        aroundPosition = true;
                    }

                    currentVector.setAt(axis, 0.0);
                    if (!currentVector.normalize())
                    {
                        return;
                    }

                    if (startVector.get(axis) != 0.0)
                    {
                        startVector.setAt(axis, 0.0);
                        if (!startVector.normalize())
                        {
                            startVector.copyFrom(currentVector);
                            return;
                        }
                    }

                    double cosine = DoubleVector.dot(currentVector, startVector);
                    if (cosine < -1.0 || cosine > 1.0)
                    {
                        return;
                    }

                    double rotation = 1.5 * Math.acos(cosine);
                    if (rotation < 1.0E-10)
                    {
                        startVector.copyFrom(currentVector);
                        return;
                    }

                    // The rotation sense is flipped when the up vector points down in z.
                    if (aroundPosition && upVector.get(2) < 0.0)
                    {
                        rotation = -rotation;
                    }

                    crossVector.setCross(startVector, currentVector);
                    // The axis is forced to ±1 along rotationAxis. Its sign comes from the
                    // component along the zeroed axis of the cross product.
                    if (crossVector.get(axis) < 0.0)
                    {
                        crossVector.setAt(rotationAxis, -1.0);
                    }
                    else
                    {
                        crossVector.setAt(rotationAxis, 1.0);
                    }

                    crossVector.setAt((rotationAxis + 1) % 3, 0.0);
                    crossVector.setAt((rotationAxis + 2) % 3, 0.0);
                    startVector.copyFrom(currentVector);
                    if (!ConfigUtils.computeRotation(rotationMatrix, crossVector, rotation))
                    {
                        return;
                    }

                    inverseRotationMatrix.setTranspose(rotationMatrix);
                    if (aroundPosition)
                    {
                        // keep the camera position fixed while rotating
                        DoubleVector position = getInterest();
                        DoubleVector offset = new DoubleVector(3);
                        offset.setMatrixProduct(rotationMatrix, position, false);
                        offset.setDifference(position, offset);

                        int i = 0;

                        do
                        {
                            rotationMatrix.setElement(i, 3, offset.get(i));
                            ++i;
                        }
                        while (i < 3);

                        offset.setMatrixProduct(inverseRotationMatrix, position, false);
                        offset.setDifference(position, offset);
                        i = 0;

                        do
                        {
                            inverseRotationMatrix.setElement(i, 3, offset.get(i));
                            ++i;
                        }
                        while (i < 3);
                    }
                }
                else
                {
                    if (majorMode != 4)
                    {
                        return;
                    }

                    // translation along the viewing axis
                    double newX = currentCoords[0] * unitLength / 2.0;
                    double newY = currentCoords[1] * unitLength / 2.0;
                    double sum = newX + newY;
                    double delta = sum - lastSum;
                    rotationMatrix.data[2][3] = delta;
                    inverseRotationMatrix.data[2][3] = -delta;
                    lastX = newX;
                    lastY = newY;
                    lastSum = sum;
                }
            }
            else
            {
                // translation in the view plane
                double newX = currentCoords[0] * unitLength / 2.0;
                double newY = currentCoords[1] * unitLength / 2.0;
                double deltaX = newX - lastX;
                double deltaY = newY - lastY;
                rotationMatrix.data[0][3] = deltaX;
                rotationMatrix.data[1][3] = deltaY;
                inverseRotationMatrix.data[0][3] = -deltaX;
                inverseRotationMatrix.data[1][3] = -deltaY;
                lastX = newX;
                lastY = newY;
            }

            // Rotation about the interest point is always applied locally; otherwise the host
            // decides.
            localIncrement = host.isLocalTransformEnabled() || majorMode == 17 && aroundPosition;
            if (localIncrement)
            {
                modelMatrix.multiplyRight(rotationMatrix);
                inverseModelMatrix.multiplyLeft(inverseRotationMatrix);
            }
            else
            {
                modelMatrix.multiplyLeft(rotationMatrix);
                inverseModelMatrix.multiplyRight(inverseRotationMatrix);
            }

            rebuildMatrices();
            // computeRoll is called only to refresh the roll slider after rotations that can
            // change the twist.
            if (majorMode != 1 && majorMode != 3 && viewMode == 0)
            {
                if (majorMode == 0 && viewMode == 0)
                {
                    computeRoll();
                }
                else if (majorMode == 17 && viewMode == 0 && !aroundPosition)
                {
                    computeRoll();
                }

            }
        }
    }

    public void setEyePosition(DoubleVector eye)
    {
        double savedAngle = computeRoll();
        // The direction runs from the eye to the interest. Its scaled length becomes the distance,
        // and setDistance then sets the zoom so the eye sits that far away.
        viewDirection.setDifference(getInterest(), eye);
        if (scaleEnabled && scaleVector != null)
        {
            for (int i = 0; i < 3; ++i)
            {
                viewDirection.data[i] *= scaleVector.data[i];
            }
        }

        double distance = viewDirection.norm();
        updateFrame();
        setDistance(distance);
        setRoll(savedAngle);
    }

    public void setFarClip(double value)
    {
        farSlider.setValue(value);
    }

    public void setNearClip(double value)
    {
        nearSlider.setValue(value);
    }

    public double getNearClip()
    {
        return nearSlider.getValue();
    }

    public DoubleVector getUpVector()
    {
        // Row 1 divided by length is the unit up axis. Writing it into upVector replaces the
        // stored up hint.
        double length = getLength();
        int i = 0;

        do
        {
            upVector.data[i] = modelMatrix.data[1][i] / length;
            ++i;
        }
        while (i < 3);

        return upVector;
    }

    public DoubleVector getViewDirection()
    {
        double length = getLength();
        int i;
        if (scaleEnabled && scaleVector != null)
        {
            i = 0;

            do
            {
                // Dividing by the scale undoes the multiplication in setViewDirection.
                viewDirection.data[i] = -modelMatrix.data[2][i] / length / scaleVector.data[i];
                ++i;
            }
            while (i < 3);

            return viewDirection;
        }
        else
        {
            i = 0;

            do
            {
                viewDirection.data[i] = -modelMatrix.data[2][i] / length;
                ++i;
            }
            while (i < 3);

            return viewDirection;
        }
    }

    public void setScaleVector(DoubleVector scaleVector)
    {
        this.scaleVector = scaleVector;
        // updateFrame rebuilds the matrices with the new scale applied to the interest.
        updateFrame();
    }

    public void setScaleEnabled(boolean scaleEnabled)
    {
        this.scaleEnabled = scaleEnabled;
        updateFrame();
    }

    /**
     * Row 2 is −length·view for a unit view vector, so its norm is the zoom length.
     */
    public double getLength()
    {
        return Math.sqrt(modelMatrix.data[2][0] * modelMatrix.data[2][0] + 
            modelMatrix.data[2][1] * modelMatrix.data[2][1] + 
            modelMatrix.data[2][2] * modelMatrix.data[2][2]);
    }

    public DoubleVector getInterest()
    {
        if (scaleEnabled && scaleVector != null)
        {
            for (int i = 0; i < 3; ++i)
            {
                // Column 3 of the inverse holds the interest, stored with the scale applied.
                interest.data[i] = inverseModelMatrix.data[i][3] / scaleVector.data[i];
            }

            return interest;
        }
        else
        {
            for (int i = 0; i < 3; ++i)
            {
                interest.data[i] = inverseModelMatrix.data[i][3];
            }

            return interest;
        }
    }

    /**
     * Writes t = −A·p into column 3, so M·(p,1) is the view origin. With A the identity and
     * p=(1,2,3), column 3 is (−1,−2,−3).
     */
    public void setInterest(DoubleVector position)
    {
        int size = position.size();

        for (int row = 0; row < 3; ++row)
        {
            modelMatrix.data[row][3] = 0.0;

            for (int col = 0; col < size; ++col)
            {
                if (scaleEnabled && scaleVector != null)
                {
                    modelMatrix.data[row][3] -= modelMatrix.data[row][col] * position.data[col] * scaleVector.data[col];
                }
                else
                {
                    modelMatrix.data[row][3] -= modelMatrix.data[row][col] * position.data[col];
                }
            }

            inverseModelMatrix.data[row][3] = scaleEnabled && scaleVector != null ? position.data[row] * scaleVector.data[row] : position.data[row];
        }

        rebuildMatrices();
    }

    public DoubleVector getEyePosition()
    {
        // eye = interest − distance·view. With the interest at the origin, a view of (0,0,−1) and
        // a distance of 10, the eye is at (0,0,10).
        double unitScale = getDistance();
        DoubleVector position = getInterest();
        DoubleVector eye = getViewDirection();
        int i = 0;

        do
        {
            eyePosition.data[i] = position.data[i] - unitScale * eye.data[i];
            ++i;
        }
        while (i < 3);

        return eyePosition;
    }

    public double computeRoll()
    {
        DoubleVector eye = getViewDirection();
        // The reference is projected into the view plane, and the signed angle from it to the
        // current up about the view axis is stored in degrees.
        projectedUp = referenceVector.orthogonalize(projectedUp, eye);
        DoubleVector up = getUpVector();
        rollSlider.setValue(DoubleVector.angle(up, projectedUp, eye) * 180.0 / Math.PI);
        return rollSlider.getValue();
    }

    public void setRoll(double degrees)
    {
        if (rollSlider.getValue() != degrees)
        {
            rollSlider.setValue(degrees);
        }

        DoubleVector eye = getViewDirection();
        projectedUp = referenceVector.orthogonalize(projectedUp, eye);
        // If the reference is parallel to the view, y and z are swapped: (0,0,1) becomes (0,1,0).
        if (!projectedUp.normalize())
        {
            DoubleVector swapped = DoubleVector.copy(referenceVector);
            double z = swapped.get(2);
            swapped.setAt(2, swapped.get(1));
            swapped.setAt(1, z);
            projectedUp = swapped.orthogonalize(projectedUp, eye);
            if (!projectedUp.normalize())
            {
                return;
            }
        }

        rightVector.setCross(projectedUp, eye);
        double radians = degrees * (Math.PI / 180.0);
        // Rotates the projected reference by the angle in the view plane; at 90° up becomes
        // rightVector.
        upVector.setWeightedSum(Math.cos(radians), projectedUp, Math.sin(radians), rightVector);
        updateFrame();
    }

    public void saveState()
    {
        // This snapshot is what resetView restores.
        savedClippingEnabled = clippingEnabled;
        savedModelMatrix.copyFrom(modelMatrix);
        savedInverseModel.copyFrom(inverseModelMatrix);
        savedPerspective = perspectiveSlider.getValue();
    }

    public void init()
    {
        super.init();
        perspectiveSlider.setLimits(0.0, 3.0, 0.01, 0.1);
        perspectiveSlider.setStartValue(savedPerspective);
        perspectiveSlider.init();
        rollSlider.setLimits(-180.0, 180.0, 1.0, 10.0);
        rollSlider.setStartValue(initialRoll);
        rollSlider.init();
        // With defaults 10 and −10 the span is 20, so near ranges over [−30,50] and far over
        // [−50,50].
        nearSlider.setLimits(defaultNear - 2.0 * (defaultNear - defaultFar), defaultNear + 2.0 * (defaultNear - defaultFar), 0.1, 1.0);
        nearSlider.setStartValue(defaultNear);
        nearSlider.init();
        farSlider.setLimits(defaultFar - 2.0 * (defaultNear - defaultFar), defaultNear + 2.0 * (defaultNear - defaultFar), 0.1, 1.0);
        farSlider.setStartValue(defaultFar);
        farSlider.init();
        clippingEnabled = false;
        startVector.set(0.0, 0.0, 1.0);
        scaleTemp.set(0.0, 0.0, 0.0, 1.0);
        scratchProjection.setIdentity();
        scratchInverseProjection.setIdentity();
        projection.setIdentity();
        inverseProjection.setIdentity();
        // An identity model gives a length of 1, so updateFrame keeps a distance of unitLength
        // (10).
        modelMatrix.setIdentity();
        inverseModelMatrix.setIdentity();
        rotationMatrix.setIdentity();
        inverseRotationMatrix.setIdentity();
        projectedModel.setIdentity();
        inverseProjectedModel.setIdentity();
        updateProjection();
        switch (viewMode)
        {
        case 0:
            // updateFrame normalizes this unnormalized default.
            viewDirection.set(0.1, 0.6, -0.4);
            referenceVector.set(0.0D, 0.0D, 1.0D);
            break;

        case 1:
            viewDirection.set(0.0D, 0.0D, -1D);
            referenceVector.set(0.0D, 1.0D, 0.0D);
            break;

        case 2:
            viewDirection.set(0.0D, 1.0D, 0.0D);
            referenceVector.set(0.0D, 0.0D, 1.0D);
            break;

        case 3:
            viewDirection.set(-1D, 0.0D, 0.0D);
            referenceVector.set(0.0D, 0.0D, 1.0D);
            break;
        }
        upVector.copyFrom(referenceVector);
        setInterest(new DoubleVector(0.0D, 0.0D, 0.0D));
        updateFrame();
        // Saving here makes resetView return to this initial view.
        saveState();
    }

    /**
     * One label per viewMode case in init: case 1 looks along −z onto the x-y plane, case 2 along
     * y, and case 3 along −x.
     */
    public static final String viewNames[] = {
        "Perspective", "X-Y", "X-Z", "Y-Z"
    };

}
