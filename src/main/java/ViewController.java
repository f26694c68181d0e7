public final class ViewController extends PsObject {

    public static int baseSize = 100;
    public static int farDistance = 1000 * baseSize;
    public static double unitLength = 10.0;

    public DoubleVector tmpPosition;
    public DoubleVector tmpResult;
    public DoubleVector normal;
    public DoubleVector upVector;
    public DoubleVector rightVector;
    public DoubleVector eyeVector;
    public DoubleVector referenceVector;
    public double angle;

    public DoubleRangeModel rotationSlider;

    public double zoomValue;
    public DoubleRangeModel zoomSlider;
    public DoubleRangeModel side1Slider;
    public double defaultMax;
    public DoubleRangeModel side2Slider;
    public double defaultMin;

    public boolean savedFrozen;
    public boolean frozen;

    public PdMatrix savedModelMatrix;
    public PdMatrix savedInverseModel;

    public PdMatrix scratchProjection;
    public PdMatrix scratchInverseProjection;
    public PdMatrix modelViewProjection;
    public PdMatrix inverseModelViewProjection;

    public PdMatrix projection;
    public PdMatrix inverseProjection;
    public PdMatrix modelMatrix;
    public PdMatrix inverseModelMatrix;
    public PdMatrix projectedModel;
    public PdMatrix inverseProjectedModel;

    public PdMatrix rotationMatrix;
    public PdMatrix inverseRotationMatrix;
    public int mode;
    public boolean flipped;
    public int viewMode;

    public double height;
    public double width;
    public int pixelHeight;
    public int pixelWidth;
    public double accumulatedScale;
    public double lastExp;
    public double lastX;
    public double lastY;
    public double lastSum;

    public DoubleVector startVector;
    public DoubleVector currentVector;
    public DoubleVector crossVector;
    public DoubleVector scaleTemp;
    public double[] startCoords;
    public double[] currentCoords;
    public SceneCanvas host;
    public DoubleVector scaleVector;
    public boolean scaleEnabled;

    public ViewController(SceneCanvas hostCanvas, int initialViewMode)
    {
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
        flipped = false;
        accumulatedScale = 1.0;
        startVector = new DoubleVector(3);
        currentVector = new DoubleVector(3);
        crossVector = new DoubleVector(3);
        scaleTemp = new DoubleVector(4);
        startCoords = new double[2];
        currentCoords = new double[2];
        tmpPosition = new DoubleVector(3);
        tmpResult = new DoubleVector(3);
        normal = new DoubleVector(3);
        upVector = new DoubleVector(3);
        rightVector = new DoubleVector(3);
        eyeVector = new DoubleVector(3);
        referenceVector = new DoubleVector(3);
        angle = 0.0;
        zoomValue = 0.5;
        defaultMax = unitLength;
        defaultMin = -unitLength;
        scaleEnabled = false;

        host = hostCanvas;
        viewMode = initialViewMode;
        zoomSlider = new DoubleRangeModel(AppEnvironment.translate(24338), this);
        if (viewMode != 0)
        {
            zoomValue = 0.0;
        }

        rotationSlider = new DoubleRangeModel(AppEnvironment.translate(24219), this);
        side1Slider = new DoubleRangeModel(AppEnvironment.translate(24220), this);
        side2Slider = new DoubleRangeModel(AppEnvironment.translate(24221), this);
        init();
    }

    public void beginDrag(int x, int y)
    {
        startDrag(x, y);
    }

    public void syncMatrices()
    {
        if (flipped)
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
        if (source == zoomSlider)
        {
            setZoom(zoomSlider.getValue());
            updateProjection();
            return super.propagate(null);
        }
        else if (source == rotationSlider)
        {
            rotateAngle(rotationSlider.getValue());
            return super.propagate(null);
        }
        else if (source == side1Slider)
        {
            if (side1Slider.getValue() < side2Slider.getValue())
            {
                side2Slider.setValue(side1Slider.getValue());
            }

            return super.propagate(null);
        }
        else if (source == side2Slider)
        {
            if (side2Slider.getValue() > side1Slider.getValue())
            {
                side1Slider.setValue(side2Slider.getValue());
            }

            return super.propagate(null);
        }
        else
        {
            return super.propagate(source);
        }
    }

    public void setZoom(double perspective)
    {
        if (zoomSlider.getValue() != perspective)
        {
            zoomSlider.setValue(perspective);
            updateProjection();
        }
    }

    public double getZoom()
    {
        return zoomSlider.getValue();
    }

    public void setZoomFactor(double size)
    {
        zoomBy(1.1 * unitLength / size);
    }

    public void setFrozen(boolean enabled)
    {
        this.frozen = enabled;
    }

    public boolean isFrozen()
    {
        return frozen;
    }

    public double getLowerSliderValue()
    {
        return side2Slider.getValue();
    }

    public void setScaleFactor(double distance)
    {
        zoomBy(unitLength / distance);
    }

    public void setSize(double width, double height)
    {
        if (width <= 0.0 || height <= 0.0)
        {
            return;
        }

        this.width = width;
        this.height = height;
        updateProjection();
    }

    public double getUnitScale()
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

    public void resetView()
    {
        frozen = savedFrozen;
        modelMatrix.copyFrom(savedModelMatrix);
        inverseModelMatrix.copyFrom(savedInverseModel);
        zoomSlider.setLimits(0.0, 5.0, 0.01, 0.1);
        zoomSlider.setStartValue(zoomValue);
        zoomSlider.init();
        updateProjection();
    }

    private void updateProjection()
    {
        if (width <= 0.0 || height <= 0.0)
        {
            return;
        }

        double scale = Math.min(width, height) / unitLength;
        projection.data[0][0] = scale;
        projection.data[1][1] = -scale;
        projection.data[0][3] = (width - 1.0) / 2.0;
        projection.data[1][3] = (height - 1.0) / 2.0;
        inverseProjection.data[0][0] = 1.0 / projection.data[0][0];
        inverseProjection.data[1][1] = 1.0 / projection.data[1][1];
        inverseProjection.data[0][3] = -projection.data[0][3] / projection.data[0][0];
        inverseProjection.data[1][3] = -projection.data[1][3] / projection.data[1][1];

        double perspective = zoomSlider.getValue() / unitLength;
        projection.data[0][2] = -perspective * projection.data[0][3];
        projection.data[1][2] = -perspective * projection.data[1][3];
        projection.data[3][2] = -perspective;
        projection.data[2][2] = (double)farDistance;
        inverseProjection.data[2][2] = 1.0 / (double)farDistance;
        inverseProjection.data[3][2] = perspective / (double)farDistance;

        scratchProjection.copyFrom(projection);
        scratchProjection.data[0][2] = 0.0;
        scratchProjection.data[1][2] = 0.0;
        scratchProjection.data[3][2] = 0.0;
        scratchInverseProjection.copyFrom(inverseProjection);
        scratchInverseProjection.data[3][2] = 0.0;
        rebuildMatrices();
    }

    public int getViewMode()
    {
        return viewMode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setUp(DoubleVector up)
    {
        upVector.copyFrom(up);
        updateFrame();
    }

    public void setReference(DoubleVector direction)
    {
        double savedAngle = computeAngle();
        if (scaleEnabled && scaleVector != null)
        {
            for (int i = 0; i < 3; ++i)
            {
                normal.data[i] = direction.data[i] * scaleVector.data[i];
            }
        }
        else
        {
            normal.copyFrom(direction);
        }

        updateFrame();
        rotateAngle(savedAngle);
    }

    private void updateFrame()
    {
        DoubleVector position = getPosition();
        normal.normalize();
        // nudge the up vector until it is no longer parallel to the normal
        eyeVector = upVector.orthogonalize(eyeVector, normal);
        if (!eyeVector.normalize())
        {
            ++upVector.data[1];
            eyeVector = upVector.orthogonalize(eyeVector, normal);
            if (!eyeVector.normalize())
            {
                ++upVector.data[2];
                eyeVector = upVector.orthogonalize(eyeVector, normal);
                if (!eyeVector.normalize())
                {
                    ++upVector.data[2];
                    eyeVector = upVector.orthogonalize(eyeVector, normal);
                }
            }
        }

        rightVector.setCross(normal, eyeVector);
        double length = getLength();
        int i = 0;

        do
        {
            modelMatrix.data[0][i] = length * rightVector.data[i];
            modelMatrix.data[1][i] = length * eyeVector.data[i];
            modelMatrix.data[2][i] = -length * normal.data[i];
            inverseModelMatrix.data[i][0] = rightVector.data[i] / length;
            inverseModelMatrix.data[i][1] = eyeVector.data[i] / length;
            inverseModelMatrix.data[i][2] = -normal.data[i] / length;
            inverseModelMatrix.data[i][3] = -modelMatrix.data[i][3];
            ++i;
        }
        while (i < 3);

        setTranslation(position);
    }

    private void rebuildMatrices()
    {
        projectedModel.multiply(projection, modelMatrix);
        inverseProjectedModel.multiply(inverseModelMatrix, inverseProjection);
        modelViewProjection.multiply(scratchProjection, modelMatrix);
        inverseModelViewProjection.multiply(inverseModelMatrix, scratchInverseProjection);
        if (scaleEnabled && scaleVector != null)
        {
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

            modelMatrix.data[row][3] *= factor;
        }

        rebuildMatrices();
    }

    public void startDrag(int x, int y)
    {
        SceneCanvas.computeNormalized(startCoords, x, y, pixelWidth, pixelHeight);
        lastExp = Math.exp(startCoords[0] + startCoords[1]);
        lastX = startCoords[0] * unitLength / 2.0;
        lastY = startCoords[1] * unitLength / 2.0;
        lastSum = lastX + lastY;
        startVector.setStereographic(startCoords[0], startCoords[1]);
    }

    public void updateRotation(int x, int y, boolean constrain, int button)
    {
        SceneCanvas.computeNormalized(currentCoords, x, y, pixelWidth, pixelHeight);
        if (currentCoords[0] != startCoords[0] || currentCoords[1] != startCoords[1])
        {
            boolean aroundPosition = false;
            rotationMatrix.setIdentity();
            inverseRotationMatrix.setIdentity();
            if (mode == 1)
            {
                // uniform scaling
                double scale = Math.exp(currentCoords[0] + currentCoords[1]);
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
            else if (mode != 3 && viewMode == 0)
            {
                if (mode == 0 && viewMode == 0)
                {
                    // trackball rotation, optionally locked to one axis
                    currentVector.setStereographic(currentCoords[0], currentCoords[1]);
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
                    if (cosine < -1.0 || cosine > 1.0)
                    {
                        return;
                    }

                    double rotation = 1.5 * Math.acos(cosine);
                    if (rotation < 1.0E-10)
                    {
                        return;
                    }

                    crossVector.setCross(startVector, currentVector);
                    startVector.copyFrom(currentVector);
                    if (crossVector.norm() < 1.0E-10)
                    {
                        return;
                    }

                    if (!ConfigUtils.computeRotation(rotationMatrix, crossVector, rotation))
                    {
                        return;
                    }

                    inverseRotationMatrix.copySymmetric(rotationMatrix);
                }
                else if (mode == 17 && viewMode == 0)
                {
                    // rotation about a coordinate axis
                    currentVector.setStereographic(currentCoords[0], currentCoords[1]);
                    int rotationAxis;
                    int axis;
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

                    if (aroundPosition && upVector.get(2) < 0.0)
                    {
                        rotation = -rotation;
                    }

                    crossVector.setCross(startVector, currentVector);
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

                    inverseRotationMatrix.copySymmetric(rotationMatrix);
                    if (aroundPosition)
                    {
                        // keep the camera position fixed while rotating
                        DoubleVector position = getPosition();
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
                    if (mode != 4)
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

            flipped = host.isLocalTransformEnabled() || mode == 17 && aroundPosition;
            if (flipped)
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
            if (mode != 1 && mode != 3 && viewMode == 0)
            {
                if (mode == 0 && viewMode == 0)
                {
                    computeAngle();
                }
                else if (mode == 17 && viewMode == 0 && !aroundPosition)
                {
                    computeAngle();
                }

            }
        }
    }

    public void applyDrag(DoubleVector eye)
    {
        double savedAngle = computeAngle();
        normal.setDifference(getPosition(), eye);
        if (scaleEnabled && scaleVector != null)
        {
            for (int i = 0; i < 3; ++i)
            {
                normal.data[i] *= scaleVector.data[i];
            }
        }

        double distance = normal.norm();
        updateFrame();
        setScaleFactor(distance);
        rotateAngle(savedAngle);
    }

    public void setUpperSlider(double value)
    {
        side2Slider.setValue(value);
    }

    public void setUpperValue(double value)
    {
        side1Slider.setValue(value);
    }

    public double getUpperValue()
    {
        return side1Slider.getValue();
    }

    public DoubleVector getUpVector()
    {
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

    public DoubleVector getEyeVector()
    {
        double length = getLength();
        int i;
        if (scaleEnabled && scaleVector != null)
        {
            i = 0;

            do
            {
                normal.data[i] = -modelMatrix.data[2][i] / length / scaleVector.data[i];
                ++i;
            }
            while (i < 3);

            return normal;
        }
        else
        {
            i = 0;

            do
            {
                normal.data[i] = -modelMatrix.data[2][i] / length;
                ++i;
            }
            while (i < 3);

            return normal;
        }
    }

    public void setAnchor(DoubleVector scaleVector)
    {
        this.scaleVector = scaleVector;
        updateFrame();
    }

    public void setScaleEnabled(boolean scaleEnabled)
    {
        this.scaleEnabled = scaleEnabled;
        updateFrame();
    }

    public double getLength()
    {
        return Math.sqrt(modelMatrix.data[2][0] * modelMatrix.data[2][0] + 
            modelMatrix.data[2][1] * modelMatrix.data[2][1] + 
            modelMatrix.data[2][2] * modelMatrix.data[2][2]);
    }

    public DoubleVector getPosition()
    {
        if (scaleEnabled && scaleVector != null)
        {
            for (int i = 0; i < 3; ++i)
            {
                tmpPosition.data[i] = inverseModelMatrix.data[i][3] / scaleVector.data[i];
            }

            return tmpPosition;
        }
        else
        {
            for (int i = 0; i < 3; ++i)
            {
                tmpPosition.data[i] = inverseModelMatrix.data[i][3];
            }

            return tmpPosition;
        }
    }

    public void setTranslation(DoubleVector position)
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

    public DoubleVector getOffsetPoint()
    {
        double unitScale = getUnitScale();
        DoubleVector position = getPosition();
        DoubleVector eye = getEyeVector();
        int i = 0;

        do
        {
            tmpResult.data[i] = position.data[i] - unitScale * eye.data[i];
            ++i;
        }
        while (i < 3);

        return tmpResult;
    }

    public double computeAngle()
    {
        DoubleVector eye = getEyeVector();
        eyeVector = referenceVector.orthogonalize(eyeVector, eye);
        DoubleVector up = getUpVector();
        rotationSlider.setValue(DoubleVector.angle(up, eyeVector, eye) * 180.0 / Math.PI);
        return rotationSlider.getValue();
    }

    public void rotateAngle(double degrees)
    {
        if (rotationSlider.getValue() != degrees)
        {
            rotationSlider.setValue(degrees);
        }

        DoubleVector eye = getEyeVector();
        eyeVector = referenceVector.orthogonalize(eyeVector, eye);
        if (!eyeVector.normalize())
        {
            DoubleVector swapped = DoubleVector.copy(referenceVector);
            double z = swapped.get(2);
            swapped.setAt(2, swapped.get(1));
            swapped.setAt(1, z);
            eyeVector = swapped.orthogonalize(eyeVector, eye);
            if (!eyeVector.normalize())
            {
                return;
            }
        }

        rightVector.setCross(eyeVector, eye);
        double radians = degrees * (Math.PI / 180.0);
        upVector.setWeightedSum(Math.cos(radians), eyeVector, Math.sin(radians), rightVector);
        updateFrame();
    }

    public void restoreSavedState()
    {
        savedFrozen = frozen;
        savedModelMatrix.copyFrom(modelMatrix);
        savedInverseModel.copyFrom(inverseModelMatrix);
        zoomValue = zoomSlider.getValue();
    }

    public void init()
    {
        super.init();
        zoomSlider.setLimits(0.0, 3.0, 0.01, 0.1);
        zoomSlider.setStartValue(zoomValue);
        zoomSlider.init();
        rotationSlider.setLimits(-180.0, 180.0, 1.0, 10.0);
        rotationSlider.setStartValue(angle);
        rotationSlider.init();
        side1Slider.setLimits(defaultMax - 2.0 * (defaultMax - defaultMin), defaultMax + 2.0 * (defaultMax - defaultMin), 0.1, 1.0);
        side1Slider.setStartValue(defaultMax);
        side1Slider.init();
        side2Slider.setLimits(defaultMin - 2.0 * (defaultMax - defaultMin), defaultMax + 2.0 * (defaultMax - defaultMin), 0.1, 1.0);
        side2Slider.setStartValue(defaultMin);
        side2Slider.init();
        frozen = false;
        startVector.set(0.0, 0.0, 1.0);
        scaleTemp.set(0.0, 0.0, 0.0, 1.0);
        scratchProjection.setIdentity();
        scratchInverseProjection.setIdentity();
        projection.setIdentity();
        inverseProjection.setIdentity();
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
            normal.set(0.1, 0.6, -0.4);
            referenceVector.set(0.0D, 0.0D, 1.0D);
            break;

        case 1:
            normal.set(0.0D, 0.0D, -1D);
            referenceVector.set(0.0D, 1.0D, 0.0D);
            break;

        case 2:
            normal.set(0.0D, 1.0D, 0.0D);
            referenceVector.set(0.0D, 0.0D, 1.0D);
            break;

        case 3:
            normal.set(-1D, 0.0D, 0.0D);
            referenceVector.set(0.0D, 0.0D, 1.0D);
            break;
        }
        upVector.copyFrom(referenceVector);
        setTranslation(new DoubleVector(0.0D, 0.0D, 0.0D));
        updateFrame();
        restoreSavedState();
    }

    public static final String viewNames[] = {
        "Perspective", "X-Y", "X-Z", "Y-Z"
    };

}
