/*
 * Holds a snapshot of one scene display's settings so they can be read from a PgListener and
 * written back to another. Boolean options live as numbered flags set through applyFlag and read
 * through hasFlag. Cameras, lights and rulers each keep parallel arrays sized by cameraCount,
 * lightCount and rulerCount. copyFrom fills every field from a live display. copyTo pushes them
 * back with drawing and camera updates paused until the end. Indexed setters grow their group's
 * arrays on demand through the ensure*Capacity helpers; indexed getters never grow them.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

/**
 * After any set*Count call, every array in the matching group has exactly that count as its
 * length, so one index addresses the same camera, light or ruler in each array.
 */
public final class SceneSettings extends PVector {
  public String label;
  /**
   * Number of components given to each camera eye and interest vector when setCameraCount sizes
   * them. The constructor sets it to 3 before any camera exists.
   */
  public int order;

  /**
   * Set by copyFrom only when the source is a SceneCanvas, otherwise null. When present, its
   * labels, flags, axes type and rulers are read in.
   */
  public Linkage axes;
  public String[] axisNames;
  public int axisIndex;
  /**
   * setFlags stores a clone of the given array. copyFrom assigns the array returned by the axes
   * frame directly.
   */
  public boolean[] axisFlags;
  /**
   * Length of every ruler array. setRulerCount changes it, and the ruler setters raise it.
   */
  public int rulerCount;
  public boolean[] rulersVisible;
  public int[] rulerModes;
  public String[] rulerNames;
  public boolean[] rulerLabelsVisible;
  public boolean[] rulerNumbersVisible;
  public boolean[] rulerNormalHashes;
  public boolean[] rulerUpHashes;
  public boolean[] rulerMajorTicks;
  public boolean[] rulerMinorTicks;
  public int transformKind;
  public int majorMode;
  /**
   * Length of every camera array, changed through setCameraCount or raised by the camera setters.
   */
  public int cameraCount;
  /**
   * View mode that copyTo selects on the target after all saved cameras are applied.
   */
  public int selectedViewMode;
  public String[] cameraNames;
  /**
   * Key used by copyTo to select and fetch the matching camera on the target. Two entries with the
   * same mode both write to one target camera, and the later one wins.
   */
  public int[] cameraViewModes;
  public DoubleVector[] eyePositions;
  public DoubleVector[] interests;
  public double[] rolls;
  public double[] perspectives;
  public boolean[] clippingEnabled;
  public double[] nearClips;
  public double[] farClips;

  public int lightingModel;
  /**
   * Length of every light array, changed through setLightCount or raised by the light setters.
   */
  public int lightCount;
  /**
   * Index into the light arrays. copyTo selects the light it creates at this index, and selects
   * none when the index is outside 0..lightCount-1.
   */
  public int selectedLight;
  public String[] lightNames;
  public int[] lightTypes;
  public DoubleVector[] lightPositions;
  public DoubleVector[] lightInterests;
  public Color[] lightColors;
  public boolean[] lightsOn;
  public boolean[] lightsVisible;
  public double[] lightIntensities;
  /**
   * copyFrom fills this from each light's shininess, and copyTo hands it back through
   * setShininess2.
   */
  public double[] maxima;
  /**
   * copyFrom fills this from each light's intensity, and copyTo hands it back through
   * setIntensity.
   */
  public double[] minimums;
  public double[] lightExponents;
  public double[] ratios;

  public Color backgroundColor;
  /**
   * Written by setGridSize(int) and by copyFrom. The constructor sets it to 2.
   */
  public int backgroundImageFit;
  public String backgroundImageName;
  public Image backgroundImage;
  public Color foregroundColor;
  public int foregroundImageFit;
  public String foregroundImageName;
  public Image foregroundImage;
  /**
   * Null until set. copyTo moves the target's frame only when this and the frame are both
   * non-null.
   */
  public Point location;
  /**
   * Null after construction. copyTo resizes the target only when it is non-null.
   */
  public Dimension size;

  public Color[] rulerColors;
  public double[] rulerThicknesses;
  public Color boundingBoxColor;

  public double boundingBoxThickness;
  public DoubleVector cursor;
  /**
   * Two vectors of three entries once created: lower bounds at [0] and upper bounds at [1]. They
   * stay null until the first valid setClipRange call.
   */
  public DoubleVector[] clipRanges;

  /**
   * -1 means no clip range was ever stored. The first valid setClipRange call moves it to 0.
   */
  public int focusIndex;
  /** axes edges, one entry in {-1,0,1} per axis pair */
  public IntVector axisEdges;
  /** index of this display in a grid of displays, and the grid size */
  public int cellIndex;
  public Dimension gridDimension;

  /**
   * Grows the camera arrays so index is valid. It returns false only for a negative index, which
   * makes the calling setter do nothing. Example: with cameraCount 2, index 4 calls
   * setCameraCount(5).
   */
  private boolean ensureCameraCapacity(final int index) {
    if (index < 0)
      return false;

    if (index < this.cameraCount)
      return true;

    setCameraCount(index + 1);
    return true;
  }

  /**
   * Same rule for the light arrays: negative is rejected, and index >= lightCount grows the count
   * to index + 1.
   */
  private boolean ensureLightCapacity(final int index) {
    if (index < 0)
      return false;
    if (index < lightCount)
      return true;
    setLightCount(index + 1);
    return true;
  }

  /**
   * Same rule for the ruler arrays. Growth goes through setRulerCount, so new slots also get the
   * flag-based defaults.
   */
  private boolean ensureRulerCapacity(final int index) {
    if (index < 0)
      return false;

    if (index < this.rulerCount)
      return true;

    setRulerCount(index + 1);
    return true;
  }

  public void setAxisIndex(final int axisIndex) {
    this.axisIndex = axisIndex;
  }

  public int getAxisIndex() {
    return this.axisIndex;
  }

  /**
   * May grow all ruler arrays as a side effect. An index of 7 with rulerCount 3 leaves rulerCount
   * at 8.
   */
  public void setRulerColor(final int index, final Color color) {
    if (!ensureRulerCapacity(index))
      return;

    this.rulerColors[index] = color;
  }

  /**
   * Does not grow the arrays, so index must be below rulerCount. Otherwise the array access
   * throws.
   */
  public Color getRulerColor(final int index) {
    return this.rulerColors[index];
  }

  public void setFlags(final boolean[] axisFlags) {
    // A null argument keeps the current flags instead of clearing them.
    if (axisFlags == null)
      return;

    // A clone is stored, so later changes to the caller's array do not reach these settings.
    this.axisFlags = axisFlags.clone();
  }

  public void setRulerThickness(final int index, final double thickness) {
    if (!ensureRulerCapacity(index))
      return;

    this.rulerThicknesses[index] = thickness;
  }

  public double getRulerThickness(final int index) {
    return this.rulerThicknesses[index];
  }

  public void setForegroundImageFit(final int fit) {
    this.foregroundImageFit = fit;
  }

  public void setMaximum(final int index, final double value) {
    // A negative index is silently ignored. A larger index grows all light arrays.
    if (!ensureLightCapacity(index))
      return;
    this.maxima[index] = value;
  }

  public double getMaximum(final int index) {
    return this.maxima[index];
  }

  public void setMajorMode(int mode) {
    this.majorMode = mode;
  }

  public int getMajorMode() {
    return majorMode;
  }

  public void setRulerCount(final int count) {
    // A negative count is ignored.
    if (count < 0)
      return;
    // An unchanged count returns early, so existing rulers keep their values and are not reseeded.
    if (count == this.rulerCount)
      return;
    final int oldCount = this.rulerCount;
    // The count is assigned before the resizes and the seeding loop. The setters called in the
    // loop then see i < rulerCount and do not re-enter setRulerCount.
    this.rulerCount = count;
    this.rulerModes = ArrayUtils.resize(this.rulerModes, this.rulerCount);
    this.rulerColors = ColorUtil.resize(this.rulerColors, this.rulerCount);
    this.rulerThicknesses = ArrayUtils.resize(this.rulerThicknesses, this.rulerCount);
    this.rulerNames = ArrayUtils.resize(this.rulerNames, this.rulerCount);
    this.rulerLabelsVisible = ArrayUtils.resize(this.rulerLabelsVisible, this.rulerCount);
    this.rulerNumbersVisible = ArrayUtils.resize(this.rulerNumbersVisible, this.rulerCount);
    this.rulerNormalHashes = ArrayUtils.resize(this.rulerNormalHashes, this.rulerCount);
    this.rulerUpHashes = ArrayUtils.resize(this.rulerUpHashes, this.rulerCount);
    this.rulerMajorTicks = ArrayUtils.resize(this.rulerMajorTicks, this.rulerCount);
    this.rulerMinorTicks = ArrayUtils.resize(this.rulerMinorTicks, this.rulerCount);
    this.rulersVisible = ArrayUtils.resize(this.rulersVisible, this.rulerCount);

    // Only slots added by growing are seeded; shrinking skips the loop. Example: 2 to 4 seeds
    // indices 2 and 3 with title visibility from flag 9, number visibility from flag 6, and
    // thickness 1.0.
    for (int i = oldCount; i < this.rulerCount; ++i) {
      setRulerLabelVisible(i, hasFlag(9));
      setRulerNumbersVisible(i, hasFlag(6));

      this.rulerThicknesses[i] = 1.0;
    }
  }

  public void setBoundingBoxThickness(final double thickness) {
    this.boundingBoxThickness = thickness;
  }

  public double getBoundingBoxThickness() {
    return this.boundingBoxThickness;
  }

  public void setRulerNormalHashes(final int index, final boolean shown) {
    if (!ensureRulerCapacity(index))
      return;

    this.rulerNormalHashes[index] = shown;
  }

  public boolean hasRulerNormalHashes(final int index) {
    return this.rulerNormalHashes[index];
  }

  public void setCameraCount(int count) {
    // A negative count is ignored, and an unchanged count does nothing. Nothing is seeded here, so
    // added camera slots hold whatever the resize helpers supply.
    if (count < 0)
      return;
    if (count == this.cameraCount)
      return;
    this.cameraCount = count;
    this.cameraNames = ArrayUtils.resize(this.cameraNames, this.cameraCount);
    this.cameraViewModes = ArrayUtils.resize(this.cameraViewModes, this.cameraCount);
    // Eye and interest vectors are sized to the order components through ensureArrayDim, unlike
    // the light vectors, which use ensureArray.
    this.eyePositions = DoubleVector.ensureArrayDim(this.eyePositions, this.cameraCount, this.order);
    this.interests = DoubleVector.ensureArrayDim(this.interests, this.cameraCount, this.order);
    this.perspectives = ArrayUtils.resize(this.perspectives, this.cameraCount);
    this.rolls = ArrayUtils.resize(this.rolls, this.cameraCount);
    this.clippingEnabled = ArrayUtils.resize(this.clippingEnabled, this.cameraCount);
    this.nearClips = ArrayUtils.resize(this.nearClips, this.cameraCount);
    this.farClips = ArrayUtils.resize(this.farClips, this.cameraCount);
  }

  public void setLightInterest(final int index, final DoubleVector interest) {
    if (!ensureLightCapacity(index))
      return;
    // Stores the given reference itself. setInterest instead writes into the vector already held
    // at that slot.
    this.lightInterests[index] = interest;
  }

  public DoubleVector getLightInterest(final int index) {
    return this.lightInterests[index];
  }

  public void setLightType(final int index, final int type) {
    if (!ensureLightCapacity(index))
      return;
    this.lightTypes[index] = type;
  }

  public int getLightType(final int index) {
    return this.lightTypes[index];
  }

  public void setInterest(final int index, final DoubleVector interest) {
    if (!ensureCameraCapacity(index))
      return;
    // Writes into the existing interest vector through its copyFrom rather than replacing the
    // slot.
    this.interests[index].copyFrom(interest);
  }

  public DoubleVector getInterest(final int index) {
    return this.interests[index];
  }

  public void onStatus(String status) {
  }

  public void setBackgroundImageName(final String name) {
    this.backgroundImageName = name;
  }

  public String getBackgroundImageName() {
    return this.backgroundImageName;
  }

  public void setLabel(final String label) {
    this.label = label;
  }

  public String getLabel() {
    return this.label;
  }

  public void setRulerMinorTicks(final int index, final boolean shown) {
    if (!ensureRulerCapacity(index))
      return;

    this.rulerMinorTicks[index] = shown;
  }

  public boolean hasRulerMinorTicks(final int index) {
    return this.rulerMinorTicks[index];
  }

  public void copyFrom(final PgListener source) {
    // A null source leaves every setting unchanged.
    if (source == null)
      return;
    // Each boolean display option is stored under a fixed flag number. copyTo reads the same
    // numbers back, so the two methods must keep matching numbers.
    applyFlag(1, source.isAntialiasEnabled());
    applyFlag(4, source.isAutoRotateEnabled());
    applyFlag(5, source.isAxesVisible());

    setBackgroundColor(source.getBackgroundColor());

    applyFlag(10, source.isBackgroundImageVisible());

    // The setGridSize(int) overload writes backgroundImageFit, so this line stores the source's
    // background image fit.
    setGridSize(source.getBackgroundImageFit());

    setBackgroundImageName(source.getBackgroundImageName());
    setBackgroundImage(source.getBackgroundImage());

    applyFlag(12, source.isBoundingBoxVisible());

    applyFlag(11, source.hasDisplayOption(SceneCanvas.BORDER));
    applyFlag(35, source.isMovable());
    applyFlag(13, source.hasDisplayOption(1L << 14));
    applyFlag(36, source.isClipBoxVisible());
    applyFlag(34, source.isCopyrightVisible());
    applyFlag(14, source.hasDisplayOption(SceneCanvas.CROSS));
    applyFlag(15, source.isDepthcueEnabled());
    applyFlag(32, source.isDirectSelectEnabled());
    applyFlag(16, source.isDoubleBufferEnabled());
    applyFlag(17, source.hasDisplayOption(SceneCanvas.DRAW));
    applyFlag(18, source.isEdgeAuraEnabled());

    setForegroundColor(source.getForegroundColor());

    applyFlag(19, source.isForegroundImageVisible());
    setForegroundImageFit(source.getForegroundImageFit());
    setForegroundImageName(source.getForegroundImageName());
    setForegroundImage(source.getForegroundImage());
    applyFlag(20, source.isFrameVisible());

    applyFlag(21, source.hasDisplayOption(1L << 8));
    applyFlag(31, source.isLocalTransformEnabled());
    applyFlag(23, source.isMagnetEnabled());
    applyFlag(24, source.hasDisplayOption(1L << 11));

    applyFlag(25, source.isSortingEnabled());
    applyFlag(33, source.isTitleVisible());
    applyFlag(27, source.isXYGridVisible());
    applyFlag(30, source.isZBufferEnabled());

    applyFlag(37, source.isThickLookEnabled());
    applyFlag(38, source.isAdaptiveSizeEnabled());

    setMajorMode(source.getMajorMode());
    setTransformKind(source.getTransformKind());

    setBoundingBoxColor(source.getBoundingBoxColor());
    setBoundingBoxThickness(source.getBoundingBoxThickness());
    setCursor(source.getCursorPoint());

    setFocusIndex(source.getFocusIndex());
    // Reads the three axis ranges in turn. A null range resets that axis to unbounded, but only
    // once the ranges exist.
    for (int i = 0, k = 3; i < k; ++i) {
      final double[] range = source.getClipRange(i);
      setClipRange(i, range);
    }

    final ViewController[] cameras = source.getCameras();

    final int count = cameras.length;
    // Resizes the camera arrays to the source's count first, so every index in the loop below is
    // already valid.
    setCameraCount(count);

    for (int i = 0; i < count; ++i) {
      final ViewController camera = cameras[i];

      setCameraName(i, camera.getName());

      setCameraViewMode(i, camera.getViewMode());

      setEyePosition(i, camera.getEyePosition());
      setInterest(i, camera.getInterest());

      setPerspective(i, camera.getPerspective());
      // The roll stored is whatever computeRoll returns for the camera at copy time.
      setRoll(i, camera.computeRoll());

      setClippingEnabled(i, camera.isClippingEnabled());

      setNearClip(i, camera.getNearClip());
      setFarClip(i, camera.getFarClip());
    }

    final ViewController currentCamera = source.getCamera();
    // Without a current camera, selectedViewMode keeps its previous value.
    if (currentCamera != null) {
      setSelectedViewMode(currentCamera.getViewMode());
    }
    setLightingModel(source.getLightingModel());

    final LightSource[] sourceLights = source.getLights();
    final LightSource activeLight = source.getSelectedLight();
    // The loop bound comes from getLightCount rather than the array length, so the array from
    // getLights must hold at least that many entries.
    final int numLights = source.getLightCount();
    setLightCount(numLights);

    for (int i = 0; i < numLights; ++i) {
      final LightSource light = sourceLights[i];
      setLightName(i, light.getName());

      setLightPosition(i, light.getPosition());
      setLightInterest(i, light.getDirection());
      setLightColor(i, light.getColor());

      setLightType(i, light.getLightType());

      setLightOn(i, light.isSwitchedOn());
      setLightVisible(i, light.isPinned());

      setLightIntensity(i, light.getFalloff());

      setMaximum(i, light.getShininess());
      setMinimum(i, light.getIntensity());

      setLightExponent(i, light.getRadius());
      setRatio(i, light.getSpread());

      // Matches by identity. If no light is the selected one, selectedLight keeps its previous
      // value.
      if (light == activeLight) {
        setSelectedLight(i);
      }
    }

    final Component component = source.getFrame();
    // A display without a frame clears any stored location.
    if (component != null) {
      setLocation(component.getLocation());
    } else {
      setLocation(null);
    }
    setSize(source.getSize());
    setLabel(source.getTitle());

    setAxes(source instanceof SceneCanvas ? ((SceneCanvas) source).getAxesFrame() : null);

    // The flags 41, 6 and 9 are applied before setRulerCount. Rulers added by the count change are
    // therefore seeded from the new flag values, and the loop below then overwrites every ruler
    // with the plot's own values.
    if (axes != null) {
      this.axisNames = axes.getLabels();
      this.axisFlags = axes.getFlags();
      setAxisIndex(axes.getAxesType());

      applyFlag(41, axes.isAutoConfigure());
      applyFlag(6, axes.isLabelsVisible());
      applyFlag(9, axes.isTitlesVisible());

      setRulerCount(axes.getRulerCount());

      final GraphPlot[] plots = axes.getRulers();
      // With no plots, the ruler slots keep their seeded defaults. This is the last step, so
      // returning skips nothing else.
      if (plots == null)
        return;

      for (int i = 0; i < this.rulerCount; ++i) {
        // Assumes getRulers holds at least rulerCount plots.
        final GraphPlot plot = plots[i];

        setRulerName(i, plot.getTitle());
        setRulerLabelVisible(i, plot.isTitleVisible());
        setRulerNumbersVisible(i, plot.isShowLabels());

        setRulerMode(i, plot.getMode());

        setRulerColor(i, plot.getColor());
        setRulerThickness(i, plot.getEdgeWeight());

        setRulerNormalHashes(i, plot.isShowLowerAxis());
        setRulerUpHashes(i, plot.isShowUpperAxis());
        setRulerMajorTicks(i, plot.isShowMajorTicks());
        setRulerMinorTicks(i, plot.isShowMinorTicks());

        setRulerVisible(i, plot.isPinned());
      }
    }
  }

  // Flags 6 and 9 are also applied to every ruler.
  public void applyFlag(final int f, final boolean yes) {
    // True sets the numbered attribute and false clears it. Flags 6 and 9 also rewrite the
    // per-ruler visibility of every existing ruler, without changing rulerCount.
    if (yes) {
      setAttribute(f);
    } else {
      clearAttribute(f);
    }

    if (f == 6) {
      for (int i = 0; i < this.rulerCount; ++i) {
        setRulerNumbersVisible(i, yes);
      }
    } else if (f == 9) {
      for (int i = 0; i < this.rulerCount; ++i) {
        setRulerLabelVisible(i, yes);
      }
    }
  }

  public boolean hasFlag(final int f) {
    // Reads only the numbered attribute. For flags 6 and 9 it can differ from individual rulers
    // set later through the per-ruler setters.
    return hasAttribute(f);
  }

  public void setRulerMode(final int index, final int mode) {
    if (!ensureRulerCapacity(index))
      return;
    this.rulerModes[index] = mode;
  }

  public int getRulerMode(final int index) {
    return this.rulerModes[index];
  }

  public void copyTo(final PgListener target) {
    // A null target is ignored.
    if (target == null)
      return;

    // Drawing is switched off and camera updates are disabled while values are pushed. Lines
    // further down turn them back on, so a partial apply is not shown.
    target.setDisplayOption(SceneCanvas.DRAW, false);
    target.setCameraUpdatesEnabled(false);

    // Null colors are skipped, leaving the target's current color in place. The same pattern
    // follows for the background and foreground colors.
    if (getBoundingBoxColor() != null)
      target.setBoundingBoxColor(getBoundingBoxColor());
    target.setBoundingBoxThickness(getBoundingBoxThickness());
    target.setCursorPoint(getCursor());

    target.setAntialiasEnabled(hasFlag(1));
    target.setAutoRotateEnabled(hasFlag(4));

    if (getBackgroundColor() != null)
      target.setBackgroundColor(getBackgroundColor());
    target.setBackgroundImageFit(this.backgroundImageFit);

    target.setBackgroundImageName(getBackgroundImageName());
    target.setBackgroundImage(getBackgroundImage());

    target.setBackgroundImageVisible(hasFlag(10));

    target.setDisplayOption(SceneCanvas.BORDER, hasFlag(11));
    target.setLocked2(hasFlag(35));
    target.setDisplayOption(1L << 14, hasFlag(13));
    target.setClipBoxVisible(hasFlag(36));
    target.setCopyrightVisible(hasFlag(34));
    target.setDisplayOption(SceneCanvas.CROSS, hasFlag(14));
    target.setDepthcueEnabled(hasFlag(15));
    target.setDirectSelectEnabled(hasFlag(32));
    target.setDoubleBufferEnabled(hasFlag(16));
    // The DRAW option is set from flag 17 here, but the final line of the method sets it to true
    // whatever flag 17 held.
    target.setDisplayOption(SceneCanvas.DRAW, hasFlag(17));
    target.setEdgeAuraEnabled(hasFlag(18));
    if (getForegroundColor() != null)
      target.setForegroundColor(getForegroundColor());
    target.setForegroundImageFit(this.foregroundImageFit);
    target.setForegroundImageName(getForegroundImageName());

    target.setForegroundImage(getForegroundImage());

    target.setForegroundImageVisible(hasFlag(19));
    target.setDisplayOption(1L << 8, hasFlag(21));
    target.setLocalTransformEnabled(hasFlag(31));
    target.setMagnetEnabled(hasFlag(23));
    target.setDisplayOption(1L << 11, hasFlag(24));
    target.setSortingEnabled(hasFlag(25));
    target.setTitleVisible(hasFlag(33));
    target.setZBufferEnabled(hasFlag(30));
    target.setLocked2(hasFlag(35));
    target.setClipBoxVisible(hasFlag(36));
    target.setThickLookEnabled(hasFlag(37));
    target.setAdaptiveSizeEnabled(hasFlag(38));

    target.setMajorMode(getMajorMode());
    target.setTransformKind(getTransformKind());

    target.setFocusIndex(getFocusIndex());

    // getClipRange returns null for an axis without stored ranges, and that null is passed to the
    // target unchanged.
    for (int i = 0, k = 3; i < k; ++i) {
      final double[] range = getClipRange(i);
      target.setClipRange(i, range);
    }

    // Auto fit is turned off only when neither flag 2 nor flag 3 is set. Otherwise it is left as
    // the target had it.
    if (!hasFlag(2) && !hasFlag(3)) {
      target.setAutoFitEnabled(false);
    }

    for (int i = 0; i < this.cameraCount; ++i) {
      ViewController camera = null;

      // The camera for the stored view mode is selected first, so getCamera below finds it on the
      // target.
      if (!target.isCameraSelected(cameraViewModes[i])) {
        target.selectCamera(cameraViewModes[i]);
      }

      camera = target.getCamera(cameraViewModes[i]);

      if (cameraNames[i] != null) {
        camera.setName(cameraNames[i]);
      }

      // Interest is applied before the eye position. propagate is then called with the camera
      // itself once all its values are in place.
      camera.setInterest(interests[i]);
      camera.setEyePosition(eyePositions[i]);

      camera.setPerspective(perspectives[i]);
      camera.setRoll(rolls[i]);

      camera.setClippingEnabled(isClippingEnabled(i));

      camera.setNearClip(getNearClip(i));
      camera.setFarClip(getFarClip(i));
      camera.propagate(camera);
    }

    // Camera updates are re-enabled only after the saved view mode is selected and every camera is
    // configured.
    target.selectCamera(getSelectedViewMode());
    target.setCameraUpdatesEnabled(true);

    target.setBoundingBoxVisible(hasFlag(12));
    target.setFrameVisible(hasFlag(20));
    target.setXYGridVisible(hasFlag(27));

    target.redraw();

    LightSource lightToSelect = null;
    // One new LightSource per saved light is built with its stored type and added to the target.
    // The index match with selectedLight picks the one to select afterwards.
    for (int i = 0; i < this.lightCount; ++i) {
      final LightSource light = new LightSource(target, getLightType(i));

      if (lightNames[i] != null)
        light.setName(lightNames[i]);
      light.setPosition(getLightPosition(i));
      light.setDirection(getLightInterest(i));
      light.setColor(getLightColor(i));
      light.setSwitchedOn(isLightOn(i));
      light.setPinned(isLightVisible(i));
      light.setFalloff(getLightIntensity(i));

      light.setShininess2(getMaximum(i));
      light.setIntensity(getMinimum(i));

      light.setRadius(getLightExponent(i));
      light.setSpread(getRatio(i));

      target.addLight(light);

      if (i == selectedLight) {
        lightToSelect = light;
      }
    }
    if (lightToSelect != null) {
      target.selectLight(lightToSelect);
    }

    // The lighting model is applied after all lights have been added.
    target.setLightingModel(getLightingModel());

    final Component component = target.getFrame();
    if (component != null) {
      final Point location = getLocation();
      if (location != null) {
        component.setLocation(location);
      }
    }

    final Dimension size = getSize();
    if (size != null)
      target.setDisplaySize(size.width, size.height);

    if (getLabel() != null)
      target.setTitle(getLabel());

    // Reset (flag 2) and view refresh (flag 3) run after the size and title are applied and before
    // the camera states are saved.
    if (hasFlag(2)) {
      target.reset();
    }
    if (hasFlag(3)) {
      target.refreshView();
    }

    // Saves each configured camera's state after any reset or refresh, through the same view-mode
    // lookup used above.
    for (int i = 0; i < this.cameraCount; ++i) {
      final ViewController camera = target.getCamera(cameraViewModes[i]);
      camera.saveState();
    }

    if (target instanceof SceneCanvas) {
      final SceneCanvas canvas = (SceneCanvas) target;
      // Axes are shown only when an axes type is set (axisIndex is not -1) and flag 5 is on.
      final boolean axesShown = this.axisIndex != -1 && hasFlag(5);

      canvas.setAxesVisible(axesShown);
      if (axesShown) {
        final Linkage link = canvas.getAxesFrame();
        // Rulers are configured only when a frame exists and at least one ruler was stored. The
        // ruler count is set on the frame before its rulers are fetched.
        if (link != null && this.rulerCount > 0) {
          link.refresh();
          if (this.axisFlags != null)
            link.setFlags(this.axisFlags);

          link.setRulerCount(this.rulerCount);

          if (this.axisNames != null) {
            link.setLabels(this.axisNames);
          }

          link.setTitlesVisible(hasFlag(9));
          link.setLabelsVisible(hasFlag(6));

          link.setAxesType(this.axisIndex);

          link.setAutoConfigure(hasFlag(41));

          final GraphPlot[] plots = link.getRulers();
          if (plots != null) {
            for (int i = 0; i < this.rulerCount; ++i) {
              final GraphPlot plot = plots[i];

              final String title = getRulerName(i);
              // Null or empty stored names leave the plot's current title.
              if (title != null && !"".equals(title))
                plot.setTitle2(getRulerName(i));

              plot.setTitleVisible(isRulerLabelVisible(i));
              plot.setShowLabels(isRulerNumbersVisible(i));

              plot.setMode(getRulerMode(i));

              if (getRulerColor(i) != null)
                plot.setColor(getRulerColor(i));
              plot.setEdgeWeight(getRulerThickness(i));

              plot.setShowLowerAxis(hasRulerNormalHashes(i));
              plot.setShowUpperAxis(hasRulerUpHashes(i));
              plot.setShowMajorTicks(hasRulerMajorTicks(i));
              plot.setShowMinorTicks(hasRulerMinorTicks(i));

              plot.setPinned(isRulerVisible(i));
            }
          }
          link.propagate(link); // lays the rulers out anew and shows them
        }
      }
    }

    target.setDisplayOption(SceneCanvas.DRAW, true);
  }

  public void setCameraName(final int index, final String name) {
    // A negative index is ignored, and a larger one grows all camera arrays.
    if (!ensureCameraCapacity(index))
      return;
    this.cameraNames[index] = name;
  }

  public void setLightPosition(final int index, final DoubleVector position) {
    if (!ensureLightCapacity(index))
      return;
    this.lightPositions[index] = position;
  }

  public DoubleVector getLightPosition(final int index) {
    return this.lightPositions[index];
  }

  public void setEyePosition(final int index, final DoubleVector eye) {
    if (!ensureCameraCapacity(index))
      return;
    // Writes into the vector already held at that slot rather than storing the argument.
    this.eyePositions[index].copyFrom(eye);
  }

  public DoubleVector getEyePosition(final int index) {
    return this.eyePositions[index];
  }

  public void setFarClip(final int index, final double value) {
    if (!ensureCameraCapacity(index))
      return;
    this.farClips[index] = value;
  }

  public double getFarClip(final int index) {
    return this.farClips[index];
  }

  /**
   * May grow the ruler arrays. setRulerCount and applyFlag(9) also write this array.
   */
  public void setRulerLabelVisible(final int index, final boolean visible) {
    if (!ensureRulerCapacity(index))
      return;
    this.rulerLabelsVisible[index] = visible;
  }

  public boolean isRulerLabelVisible(final int index) {
    return this.rulerLabelsVisible[index];
  }

  public void setRulerName(final int index, final String name) {
    if (!ensureRulerCapacity(index))
      return;
    this.rulerNames[index] = name;
  }

  public String getRulerName(final int index) {
    return this.rulerNames[index];
  }

  public void setForegroundImageName(final String name) {
    this.foregroundImageName = name;
  }

  public String getForegroundImageName() {
    return this.foregroundImageName;
  }

  public void setRulerUpHashes(final int index, final boolean shown) {
    if (!ensureRulerCapacity(index))
      return;
    this.rulerUpHashes[index] = shown;
  }

  public boolean hasRulerUpHashes(int index) {
    return rulerUpHashes[index];
  }

  public void setLightOn(final int index, final boolean on) {
    if (!ensureLightCapacity(index))
      return;
    this.lightsOn[index] = on;
  }

  public void setRulerVisible(final int index, final boolean visible) {
    if (!ensureRulerCapacity(index))
      return;
    this.rulersVisible[index] = visible;
  }

  public boolean isRulerVisible(final int index) {
    return this.rulersVisible[index];
  }

  public void setSelectedLight(final int index) {
    this.selectedLight = index;
  }

  public void setBoundingBoxColor(final Color color) {
    this.boundingBoxColor = color;
  }

  public Color getBoundingBoxColor() {
    return this.boundingBoxColor;
  }

  public void setSelectedViewMode(final int viewMode) {
    this.selectedViewMode = viewMode;
  }

  public int getSelectedViewMode() {
    return this.selectedViewMode;
  }

  public void onAction(final IntVector cp) {
  }

  // ranges[0] holds the lower bounds, ranges[1] the upper bounds of each axis.
  public void setClipRange(final int axis, final double[] range) {
    // An axis outside 0..2 is ignored.
    if (0 > axis || 2 < axis)
      return;

    // A null range resets only this axis to -infinity and Double.MAX_VALUE, and does so only when
    // the vectors exist. It does not create them.
    if (range == null) {
      if (this.clipRanges != null) {
        this.clipRanges[0].setAt(axis, Double.NEGATIVE_INFINITY);
        this.clipRanges[1].setAt(axis, Double.MAX_VALUE);
      }
      return;
    } else if (range.length < 2) {
      return;
    }

    // The first valid call creates both three-entry vectors filled unbounded. Example:
    // setClipRange(1, {0, 5}) on fresh settings gives lower [-inf, 0, -inf] and upper [MAX, 5,
    // MAX].
    if (this.clipRanges == null) {
      this.clipRanges = DoubleVector.ensureArrayDim(this.clipRanges, 2, 3);

      this.clipRanges[0].fill(Double.NEGATIVE_INFINITY);
      this.clipRanges[1].fill(Double.MAX_VALUE);
    }

    this.clipRanges[0].setAt(axis, range[0]);
    this.clipRanges[1].setAt(axis, range[1]);

    // Storing a first range moves focusIndex from its unset value -1 to 0. Any other value is
    // kept.
    if (this.focusIndex == -1) {
      this.focusIndex = 0;
    }
  }

  public double[] getClipRange(final int index) {
    // Returns a new two-entry array of lower and upper bound, or null when no ranges exist or
    // index is beyond the stored axes.
    double[] theRange = null;

    if (this.clipRanges != null && this.clipRanges[0].size() > index) {
      theRange = new double[2];
      theRange[0] = this.clipRanges[0].get(index);
      theRange[1] = this.clipRanges[1].get(index);
    }

    return theRange;
  }

  public void setRoll(final int index, final double roll) {
    if (!ensureCameraCapacity(index))
      return;
    this.rolls[index] = roll;
  }

  /**
   * May grow the ruler arrays. setRulerCount and applyFlag(6) also write this array.
   */
  public void setRulerNumbersVisible(final int index, final boolean visible) {
    if (!ensureRulerCapacity(index))
      return;
    this.rulerNumbersVisible[index] = visible;
  }

  public boolean isRulerNumbersVisible(final int index) {
    return this.rulerNumbersVisible[index];
  }

  public void onEvent(final AuthorList list) {
  }

  public void setLightingModelName(final String modelName) {
    // Stores whatever index LightSource.getLightingModelIndex returns for the name.
    this.lightingModel = LightSource.getLightingModelIndex(modelName);
  }

  public void setLightIntensity(final int index, final double value) {
    if (!ensureLightCapacity(index))
      return;
    this.lightIntensities[index] = value;
  }

  public double getLightIntensity(final int index) {
    return this.lightIntensities[index];
  }

  public void setForegroundColor(final Color color) {
    this.foregroundColor = color;
  }

  public Color getForegroundColor() {
    return this.foregroundColor;
  }

  public void setLightExponent(final int index, final double value) {
    if (!ensureLightCapacity(index))
      return;
    this.lightExponents[index] = value;
  }

  public void setLightVisible(final int index, final boolean visible) {
    if (!ensureLightCapacity(index))
      return;
    this.lightsVisible[index] = visible;
  }

  public double getLightExponent(final int index) {
    return this.lightExponents[index];
  }

  public void setLightColor(final int index, final Color color) {
    if (!ensureLightCapacity(index))
      return;
    this.lightColors[index] = color;
  }

  public Color getLightColor(final int index) {
    return this.lightColors[index];
  }

  public void setTransformKind(final int kind) {
    this.transformKind = kind;
  }

  public int getTransformKind() {
    return this.transformKind;
  }

  public SceneSettings() {
    // Only flags 6, 9, 11, 15, 16, 17, 25, 26 and 41 start set. rulerCount is still 0, so the
    // per-ruler loops in applyFlag(6) and applyFlag(9) do nothing here.
    applyFlag(1, false);
    applyFlag(2, false);
    applyFlag(3, false);

    applyFlag(4, false);
    applyFlag(5, false);

    applyFlag(41, true);
    applyFlag(6, true);
    applyFlag(9, true);

    applyFlag(10, false);
    applyFlag(12, false);
    applyFlag(35, false);
    applyFlag(11, true);
    applyFlag(13, false);
    applyFlag(36, false);
    applyFlag(34, false);
    applyFlag(14, false);
    applyFlag(15, true);
    applyFlag(32, false);
    applyFlag(16, true);
    applyFlag(17, true);
    applyFlag(18, false);
    applyFlag(19, false);

    applyFlag(20, false);
    applyFlag(21, false);
    applyFlag(22, false);
    applyFlag(31, false);
    applyFlag(23, false);
    applyFlag(24, false);
    applyFlag(25, true);
    applyFlag(33, false);

    applyFlag(26, true);
    applyFlag(27, false);
    applyFlag(28, false);
    applyFlag(29, false);
    applyFlag(30, false);

    applyFlag(37, false);

    // order must be set before any camera is added, because setCameraCount sizes eye and interest
    // vectors to it.
    this.order = 3;
    this.majorMode = 0;
    this.transformKind = 0;

    this.axisNames = new String[] { "x", "y", "z" };
    this.axisIndex = 2;
    this.axisFlags = new boolean[6];

    this.boundingBoxThickness = 1.0;
    // -1 marks that no clip range is stored yet.
    this.focusIndex = -1;
    this.lightingModel = 0;
    this.backgroundImageFit = 2;
    this.foregroundImageFit = 2;

    // The created dimension is not stored; size stays unset.
    new Dimension(1, 1);
  }

  public void setLightingModel(final int model) {
    this.lightingModel = model;
  }

  public int getLightingModel() {
    return this.lightingModel;
  }

  public void setForegroundImage(final Image image) {
    this.foregroundImage = image;
  }

  public Image getForegroundImage() {
    return this.foregroundImage;
  }

  public void setNearClip(final int index, final double value) {
    if (!ensureCameraCapacity(index))
      return;
    this.nearClips[index] = value;
  }

  public double getNearClip(final int index) {
    return this.nearClips[index];
  }

  public void setClippingEnabled(final int index, final boolean enabled) {
    if (!ensureCameraCapacity(index))
      return;
    this.clippingEnabled[index] = enabled;
  }

  public void setLightName(final int index, final String name) {
    if (!ensureLightCapacity(index))
      return;
    this.lightNames[index] = name;
  }

  public void setFocusIndex(final int focusIndex) {
    this.focusIndex = focusIndex;
  }

  public int getFocusIndex() {
    return this.focusIndex;
  }

  public void onResize(final Dimension size) {
  }

  public void onIndex(final int index) {
  }

  public void setAxisNames(final String[] axisNames) {
    // Unlike setFlags, a null argument clears the names. copyTo then leaves the axes frame's
    // labels unchanged.
    if (axisNames == null) {
      this.axisNames = null;
      return;
    }
    // A clone is stored, so the caller's array can change without affecting these settings.
    this.axisNames = axisNames.clone();
  }

  public String[] getAxisNames() {
    return this.axisNames;
  }

  public void setSize(final int width, final int height) {
    // Always wraps the values in a new Dimension for setSize(Dimension).
    setSize(new Dimension(width, height));
  }

  public void setGridSize(final int fit) {
    // This int overload writes backgroundImageFit, not gridDimension.
    this.backgroundImageFit = fit;
  }

  public void setGridSize(final Dimension gridDimension) {
    this.gridDimension = gridDimension;
  }

  public void setCellIndex(final int cellIndex) {
    this.cellIndex = cellIndex;
  }

  public void setAxisEdges(final IntVector axisEdges) {
    this.axisEdges = axisEdges;
  }

  public void setSize(final Dimension size) {
    this.size = size;
  }

  public Dimension getSize() {
    return this.size;
  }

  public void setLocation(final Point location) {
    this.location = location;
  }

  public boolean isLightOn(final int index) {
    return this.lightsOn[index];
  }

  public Point getLocation() {
    return this.location;
  }

  public void onTitle(String title) {
  }

  public void setCameraViewMode(final int index, final int viewMode) {
    if (!ensureCameraCapacity(index))
      return;
    this.cameraViewModes[index] = viewMode;
  }

  public void setCursor(final DoubleVector cursor) {
    this.cursor = cursor;
  }

  public DoubleVector getCursor() {
    return this.cursor;
  }

  public void setAxes(final Linkage axes) {
    this.axes = axes;
  }

  public void setPrimaryColor(final Color color) {
    // Only the first light of type 0 is recolored. If there is no such light, nothing changes.
    for (int i = 0; i < this.lightCount; ++i) {
      final int type = getLightType(i);
      if (type == 0) {
        setLightColor(i, color);
        break;
      }
    }
  }

  public Color getPrimaryColor() {
    // Returns the first type 0 light's color scaled by that light's intensity through
    // ColorUtil.scale, or black when no light has type 0.
    for (int i = 0; i < this.lightCount; ++i) {
      final int type = getLightType(i);
      if (type == 0) {
        return ColorUtil.scale(getLightColor(i), getLightIntensity(i));
      }
    }

    return Color.black;
  }

  public void setPerspective(final int index, final double perspective) {
    if (!ensureCameraCapacity(index))
      return;
    this.perspectives[index] = perspective;
  }

  public void setLightCount(final int count) {
    // A negative count is ignored, and an unchanged count does nothing.
    if (count < 0)
      return;
    if (count == this.lightCount)
      return;

    this.lightCount = count;
    this.lightNames = ArrayUtils.resize(this.lightNames, this.lightCount);
    this.lightTypes = ArrayUtils.resize(this.lightTypes, this.lightCount);
    this.lightPositions = DoubleVector.ensureArray(this.lightPositions, this.lightCount);
    this.lightInterests = DoubleVector.ensureArray(this.lightInterests, this.lightCount);
    this.lightColors = ColorUtil.resize(this.lightColors, this.lightCount);
    // Added light slots use the fill values passed here: on true, visible false, intensity 0.8 and
    // exponent 10.0. Other arrays use the helper's own default.
    this.lightsOn = ArrayUtils.resize(this.lightsOn, this.lightCount, true);

    this.lightsVisible = ArrayUtils.resize(this.lightsVisible, this.lightCount, false);
    this.lightIntensities = ArrayUtils.resize(this.lightIntensities, this.lightCount, 0.8);

    this.maxima = ArrayUtils.resize(this.maxima, this.lightCount);
    this.minimums = ArrayUtils.resize(this.minimums, this.lightCount);

    this.lightExponents = ArrayUtils.resize(this.lightExponents, this.lightCount, 10.0);
    this.ratios = ArrayUtils.resize(this.ratios, this.lightCount);
  }

  public boolean isLightVisible(final int index) {
    return this.lightsVisible[index];
  }

  public int getLightCount() {
    return this.lightCount;
  }

  public void setBackgroundColor(final Color color) {
    this.backgroundColor = color;
  }

  public Color getBackgroundColor() {
    return this.backgroundColor;
  }

  public void setRulerMajorTicks(final int index, final boolean shown) {
    if (!ensureRulerCapacity(index))
      return;
    this.rulerMajorTicks[index] = shown;
  }

  public boolean hasRulerMajorTicks(int index) {
    return rulerMajorTicks[index];
  }

  public void setMinimum(final int index, final double value) {
    // A negative index is silently ignored. A larger one grows all light arrays.
    if (!ensureLightCapacity(index))
      return;
    this.minimums[index] = value;
  }

  public double getMinimum(final int index) {
    return this.minimums[index];
  }

  public void onName(final String name) {
  }

  public void setRatio(final int index, final double value) {
    if (!ensureLightCapacity(index))
      return;
    this.ratios[index] = value;
  }

  public boolean isClippingEnabled(final int index) {
    // Does not grow the camera arrays, so index must be below cameraCount.
    return this.clippingEnabled[index];
  }

  public double getRatio(final int index) {
    return this.ratios[index];
  }

  public void setBackgroundImage(final Image image) {
    this.backgroundImage = image;
  }

  public Image getBackgroundImage() {
    return this.backgroundImage;
  }
}
