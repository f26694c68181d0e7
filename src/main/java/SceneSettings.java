import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

public final class SceneSettings extends PVector {
  public String label;
  public int order;

  public Linkage settings;
  public String[] axisNames;
  public int axisIndex;
  public boolean[] axisFlags;
  public int pointCount;
  public boolean[] pinned;
  public int[] indices;
  public String[] texts;
  public boolean[] hidden;
  public boolean[] visible;
  public boolean[] enabled;
  public boolean[] snapped;
  public boolean[] selected;
  public boolean[] marked;
  public int kind;
  public int mode;
  public int lineCount;
  public int lastIndex;
  public String[] labels;
  public int[] ids;
  public DoubleVector[] xCurves;
  public DoubleVector[] yCurves;
  public double[] widths;
  public double[] heights;
  public boolean[] checked;
  public double[] values;
  public double[] offsets;

  public int shape;
  public int elementCount;
  public int selectedIndex;
  public String[] elementNames;
  public int[] types;
  public DoubleVector[] endPoints;
  public DoubleVector[] startPoints;
  public Color[] colors;
  public boolean[] locked;
  public boolean[] fixed;
  public double[] weights;
  public double[] maxima;
  public double[] minimums;
  public double[] thresholds;
  public double[] ratios;

  public Color backgroundColor;
  public int gridSize;
  public String title;
  public Image icon;
  public Color highlight;
  public int lineWidth;
  public String subtitle;
  public Image image;
  public Point location;
  public Dimension size;

  public Color[] penColors;
  public double[] penSizes;
  public Color fillColor;

  public double scale;
  public DoubleVector cursor;
  public DoubleVector[] ranges;

  public int focusIndex;
  /** axes edges, one entry in {-1,0,1} per axis pair */
  public IntVector axisEdges;
  /** index of this display in a grid of displays, and the grid size */
  public int cellIndex;
  public Dimension gridDimension;

  private boolean ensureLineCapacity(final int index) {
    if (index < 0)
      return false;

    if (index < this.lineCount)
      return true;

    setLineCount(index + 1);
    return true;
  }

  private boolean ensureElementCapacity(final int index) {
    if (index < 0)
      return false;
    if (index < elementCount)
      return true;
    setElementCount(index + 1);
    return true;
  }

  private boolean ensurePointCapacity(final int index) {
    if (index < 0)
      return false;

    if (index < this.pointCount)
      return true;

    setPointCount(index + 1);
    return true;
  }

  public void setAxisIndex(final int axisIndex) {
    this.axisIndex = axisIndex;
  }

  public int getAxisIndex() {
    return this.axisIndex;
  }

  public void setPenColor(final int index, final Color color) {
    if (!ensurePointCapacity(index))
      return;

    this.penColors[index] = color;
  }

  public Color getPenColor(final int index) {
    return this.penColors[index];
  }

  public void setFlags(final boolean[] axisFlags) {
    if (axisFlags == null)
      return;

    this.axisFlags = axisFlags.clone();
  }

  public void setPenSize(final int index, final double thickness) {
    if (!ensurePointCapacity(index))
      return;

    this.penSizes[index] = thickness;
  }

  public double getPenSize(final int index) {
    return this.penSizes[index];
  }

  public void setLineWidth(final int fit) {
    this.lineWidth = fit;
  }

  public void setMaximum(final int index, final double value) {
    if (!ensureElementCapacity(index))
      return;
    this.maxima[index] = value;
  }

  public double getMaximum(final int index) {
    return this.maxima[index];
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return mode;
  }

  public void setPointCount(final int count) {
    if (count < 0)
      return;
    if (count == this.pointCount)
      return;
    final int oldCount = this.pointCount;
    this.pointCount = count;
    this.indices = ArrayUtils.resize(this.indices, this.pointCount);
    this.penColors = ColorUtil.resize(this.penColors, this.pointCount);
    this.penSizes = ArrayUtils.resize(this.penSizes, this.pointCount);
    this.texts = ArrayUtils.resize(this.texts, this.pointCount);
    this.hidden = ArrayUtils.resize(this.hidden, this.pointCount);
    this.visible = ArrayUtils.resize(this.visible, this.pointCount);
    this.enabled = ArrayUtils.resize(this.enabled, this.pointCount);
    this.snapped = ArrayUtils.resize(this.snapped, this.pointCount);
    this.selected = ArrayUtils.resize(this.selected, this.pointCount);
    this.marked = ArrayUtils.resize(this.marked, this.pointCount);
    this.pinned = ArrayUtils.resize(this.pinned, this.pointCount);

    for (int i = oldCount; i < this.pointCount; ++i) {
      setHidden(i, hasFlag(9));
      setVisible(i, hasFlag(6));

      this.penSizes[i] = 1.0;
    }
  }

  public void setScale(final double thickness) {
    this.scale = thickness;
  }

  public double getScale() {
    return this.scale;
  }

  public void setEnabled(final int index, final boolean shown) {
    if (!ensurePointCapacity(index))
      return;

    this.enabled[index] = shown;
  }

  public boolean isEnabled(final int index) {
    return this.enabled[index];
  }

  public void setLineCount(int count) {
    if (count < 0)
      return;
    if (count == this.lineCount)
      return;
    this.lineCount = count;
    this.labels = ArrayUtils.resize(this.labels, this.lineCount);
    this.ids = ArrayUtils.resize(this.ids, this.lineCount);
    this.xCurves = DoubleVector.ensureArrayDim(this.xCurves, this.lineCount, this.order);
    this.yCurves = DoubleVector.ensureArrayDim(this.yCurves, this.lineCount, this.order);
    this.heights = ArrayUtils.resize(this.heights, this.lineCount);
    this.widths = ArrayUtils.resize(this.widths, this.lineCount);
    this.checked = ArrayUtils.resize(this.checked, this.lineCount);
    this.values = ArrayUtils.resize(this.values, this.lineCount);
    this.offsets = ArrayUtils.resize(this.offsets, this.lineCount);
  }

  public void setStartPoint(final int index, final DoubleVector interest) {
    if (!ensureElementCapacity(index))
      return;
    this.startPoints[index] = interest;
  }

  public DoubleVector getStartPoint(final int index) {
    return this.startPoints[index];
  }

  public void setType(final int index, final int type) {
    if (!ensureElementCapacity(index))
      return;
    this.types[index] = type;
  }

  public int getType(final int index) {
    return this.types[index];
  }

  public void setYCurve(final int index, final DoubleVector interest) {
    if (!ensureLineCapacity(index))
      return;
    this.yCurves[index].copyFrom(interest);
  }

  public DoubleVector getYCurve(final int index) {
    return this.yCurves[index];
  }

  public void onStatus(String status) {
  }

  public void setTitle(final String name) {
    this.title = name;
  }

  public String getTitle() {
    return this.title;
  }

  public void setLabel(final String label) {
    this.label = label;
  }

  public String getLabel() {
    return this.label;
  }

  public void setMarked(final int index, final boolean shown) {
    if (!ensurePointCapacity(index))
      return;

    this.marked[index] = shown;
  }

  public boolean isMarked(final int index) {
    return this.marked[index];
  }

  public void copyFrom(final PgListener source) {
    if (source == null)
      return;
    applyFlag(1, source.isAntialiasEnabled());
    applyFlag(4, source.isAutoRotateEnabled());
    applyFlag(5, source.isAxesVisible());

    setBackgroundColor(source.getBackgroundColor());

    applyFlag(10, source.isBackgroundImageVisible());

    setGridSize(source.getBackgroundImageFit());

    setTitle(source.getBackgroundImageName());
    setIcon(source.getBackgroundImage());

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

    setHighlight(source.getForegroundColor());

    applyFlag(19, source.isForegroundImageVisible());
    setLineWidth(source.getForegroundImageFit());
    setSubtitle(source.getForegroundImageName());
    setImage(source.getForegroundImage());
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

    setMode(source.getMajorMode());
    setKind(source.getTransformKind());

    setFillColor(source.getBoundingBoxColor());
    setScale(source.getBoundingBoxThickness());
    setCursor(source.getCursorPoint());

    setFocusIndex(source.getFocusIndex());
    for (int i = 0, k = 3; i < k; ++i) {
      final double[] range = source.getClipRange(i);
      setRange(i, range);
    }

    final ViewController[] cameras = source.getCameras();

    final int count = cameras.length;
    setLineCount(count);

    for (int i = 0; i < count; ++i) {
      final ViewController camera = cameras[i];

      setLabelAt(i, camera.getName());

      setId(i, camera.getViewMode());

      setXCurve(i, camera.getOffsetPoint());
      setYCurve(i, camera.getPosition());

      setHeight(i, camera.getZoom());
      setWidth(i, camera.computeAngle());

      setChecked(i, camera.isFrozen());

      setValue(i, camera.getUpperValue());
      setOffset(i, camera.getLowerSliderValue());
    }

    final ViewController currentCamera = source.getCamera();
    if (currentCamera != null) {
      setLastIndex(currentCamera.getViewMode());
    }
    setShape(source.getLightingModel());

    final LightSource[] sourceLights = source.getLights();
    final LightSource activeLight = source.getSelectedLight();
    final int numLights = source.getLightCount();
    setElementCount(numLights);

    for (int i = 0; i < numLights; ++i) {
      final LightSource light = sourceLights[i];
      setElementName(i, light.getName());

      setEndPoint(i, light.getPosition());
      setStartPoint(i, light.getDirection());
      setColor(i, light.getColor());

      setType(i, light.getLightType());

      setLocked(i, light.isSwitchedOn());
      setFixed(i, light.isPinned());

      setWeight(i, light.getFalloff());

      setMaximum(i, light.getShininess());
      setMinimum(i, light.getIntensity());

      setThreshold(i, light.getRadius());
      setRatio(i, light.getSpread());

      if (light == activeLight) {
        setSelectedIndex(i);
      }
    }

    final Component component = source.getFrame();
    if (component != null) {
      setLocation(component.getLocation());
    } else {
      setLocation(null);
    }
    setSize(source.getSize());
    setLabel(source.getTitle());

    setSettings(source instanceof SceneCanvas ? ((SceneCanvas) source).getAxesFrame() : null);

    if (settings != null) {
      this.axisNames = settings.getLabels();
      this.axisFlags = settings.getFlags();
      setAxisIndex(settings.getAxesType());

      applyFlag(41, settings.isAutoConfigure());
      applyFlag(6, settings.isLabelsVisible());
      applyFlag(9, settings.isTitlesVisible());

      setPointCount(settings.getRulerCount());

      final GraphPlot[] plots = settings.getRulers();
      if (plots == null)
        return;

      for (int i = 0; i < this.pointCount; ++i) {
        final GraphPlot plot = plots[i];

        setText(i, plot.getTitle());
        setHidden(i, plot.isTitleVisible());
        setVisible(i, plot.isShowLabels());

        setIndex(i, plot.getMode());

        setPenColor(i, plot.getColor());
        setPenSize(i, plot.getEdgeWeight());

        setEnabled(i, plot.isShowLowerAxis());
        setSnapped(i, plot.isShowUpperAxis());
        setSelected(i, plot.isShowMajorTicks());
        setMarked(i, plot.isShowMinorTicks());

        setPinned(i, plot.isPinned());
      }
    }
  }

  // Flags 6 and 9 are also applied to every ruler.
  public void applyFlag(final int f, final boolean yes) {
    if (yes) {
      setAttribute(f);
    } else {
      clearAttribute(f);
    }

    if (f == 6) {
      for (int i = 0; i < this.pointCount; ++i) {
        setVisible(i, yes);
      }
    } else if (f == 9) {
      for (int i = 0; i < this.pointCount; ++i) {
        setHidden(i, yes);
      }
    }
  }

  public boolean hasFlag(final int f) {
    return hasAttribute(f);
  }

  public void setIndex(final int index, final int mode) {
    if (!ensurePointCapacity(index))
      return;
    this.indices[index] = mode;
  }

  public int getIndex(final int index) {
    return this.indices[index];
  }

  public void copyTo(final PgListener target) {
    if (target == null)
      return;

    target.setDisplayOption(SceneCanvas.DRAW, false);
    target.setCameraUpdatesEnabled(false);

    if (getFillColor() != null)
      target.setBoundingBoxColor(getFillColor());
    target.setBoundingBoxThickness(getScale());
    target.setCursorPoint(getCursor());

    target.setAntialiasEnabled(hasFlag(1));
    target.setAutoRotateEnabled(hasFlag(4));

    if (getBackgroundColor() != null)
      target.setBackgroundColor(getBackgroundColor());
    target.setBackgroundImageFit(this.gridSize);

    target.setBackgroundImageName(getTitle());
    target.setBackgroundImage(getIcon());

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
    target.setDisplayOption(SceneCanvas.DRAW, hasFlag(17));
    target.setEdgeAuraEnabled(hasFlag(18));
    if (getHighlight() != null)
      target.setForegroundColor(getHighlight());
    target.setForegroundImageFit(this.lineWidth);
    target.setForegroundImageName(getSubtitle());

    target.setForegroundImage(getImage());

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

    target.setMajorMode(getMode());
    target.setTransformKind(getKind());

    target.setFocusIndex(getFocusIndex());

    for (int i = 0, k = 3; i < k; ++i) {
      final double[] range = getRange(i);
      target.setClipRange(i, range);
    }

    if (!hasFlag(2) && !hasFlag(3)) {
      target.setAutoFitEnabled(false);
    }

    for (int i = 0; i < this.lineCount; ++i) {
      ViewController camera = null;

      if (!target.isCameraSelected(ids[i])) {
        target.selectCamera(ids[i]);
      }

      camera = target.getCamera(ids[i]);

      if (labels[i] != null) {
        camera.setName(labels[i]);
      }

      camera.setTranslation(yCurves[i]);
      camera.applyDrag(xCurves[i]);

      camera.setZoom(heights[i]);
      camera.rotateAngle(widths[i]);

      camera.setFrozen(isChecked(i));

      camera.setUpperValue(getValue(i));
      camera.setUpperSlider(getOffset(i));
      camera.propagate(camera);
    }

    target.selectCamera(getLastIndex());
    target.setCameraUpdatesEnabled(true);

    target.setBoundingBoxVisible(hasFlag(12));
    target.setFrameVisible(hasFlag(20));
    target.setXYGridVisible(hasFlag(27));

    target.redraw();

    LightSource lightToSelect = null;
    for (int i = 0; i < this.elementCount; ++i) {
      final LightSource light = new LightSource(target, getType(i));

      if (elementNames[i] != null)
        light.setName(elementNames[i]);
      light.setPosition(getEndPoint(i));
      light.setDirection(getStartPoint(i));
      light.setColor(getColor(i));
      light.setSwitchedOn(isLocked(i));
      light.setPinned(isFixed(i));
      light.setFalloff(getWeight(i));

      light.setShininess2(getMaximum(i));
      light.setIntensity(getMinimum(i));

      light.setRadius(getThreshold(i));
      light.setSpread(getRatio(i));

      target.addLight(light);

      if (i == selectedIndex) {
        lightToSelect = light;
      }
    }
    if (lightToSelect != null) {
      target.selectLight(lightToSelect);
    }

    target.setLightingModel(getShape());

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

    if (hasFlag(2)) {
      target.reset();
    }
    if (hasFlag(3)) {
      target.refreshView();
    }

    for (int i = 0; i < this.lineCount; ++i) {
      final ViewController camera = target.getCamera(ids[i]);
      camera.restoreSavedState();
    }

    if (target instanceof SceneCanvas) {
      final SceneCanvas canvas = (SceneCanvas) target;
      final boolean axesShown = this.axisIndex != -1 && hasFlag(5);

      canvas.setAxesVisible(axesShown);
      if (axesShown) {
        final Linkage link = canvas.getAxesFrame();
        if (link != null && this.pointCount > 0) {
          link.refresh();
          if (this.axisFlags != null)
            link.setFlags(this.axisFlags);

          link.setRulerCount(this.pointCount);

          if (this.axisNames != null) {
            link.setLabels(this.axisNames);
          }

          link.setTitlesVisible(hasFlag(9));
          link.setLabelsVisible(hasFlag(6));

          link.setAxesType(this.axisIndex);

          link.setAutoConfigure(hasFlag(41));

          final GraphPlot[] plots = link.getRulers();
          if (plots != null) {
            for (int i = 0; i < this.pointCount; ++i) {
              final GraphPlot plot = plots[i];

              final String title = getText(i);
              if (title != null && !"".equals(title))
                plot.setTitle2(getText(i));

              plot.setTitleVisible(isHidden(i));
              plot.setShowLabels(isVisible(i));

              plot.setMode(getIndex(i));

              if (getPenColor(i) != null)
                plot.setColor(getPenColor(i));
              plot.setEdgeWeight(getPenSize(i));

              plot.setShowLowerAxis(isEnabled(i));
              plot.setShowUpperAxis(isSnapped(i));
              plot.setShowMajorTicks(isSelected(i));
              plot.setShowMinorTicks(isMarked(i));

              plot.setPinned(isPinned(i));
            }
          }
          link.propagate(link); // lays the rulers out anew and shows them
        }
      }
    }

    target.setDisplayOption(SceneCanvas.DRAW, true);
  }

  public void setLabelAt(final int index, final String name) {
    if (!ensureLineCapacity(index))
      return;
    this.labels[index] = name;
  }

  public void setEndPoint(final int index, final DoubleVector position) {
    if (!ensureElementCapacity(index))
      return;
    this.endPoints[index] = position;
  }

  public DoubleVector getEndPoint(final int index) {
    return this.endPoints[index];
  }

  public void setXCurve(final int index, final DoubleVector eye) {
    if (!ensureLineCapacity(index))
      return;
    this.xCurves[index].copyFrom(eye);
  }

  public DoubleVector getXCurve(final int index) {
    return this.xCurves[index];
  }

  public void setOffset(final int index, final double value) {
    if (!ensureLineCapacity(index))
      return;
    this.offsets[index] = value;
  }

  public double getOffset(final int index) {
    return this.offsets[index];
  }

  public void setHidden(final int index, final boolean visible) {
    if (!ensurePointCapacity(index))
      return;
    this.hidden[index] = visible;
  }

  public boolean isHidden(final int index) {
    return this.hidden[index];
  }

  public void setText(final int index, final String name) {
    if (!ensurePointCapacity(index))
      return;
    this.texts[index] = name;
  }

  public String getText(final int index) {
    return this.texts[index];
  }

  public void setSubtitle(final String name) {
    this.subtitle = name;
  }

  public String getSubtitle() {
    return this.subtitle;
  }

  public void setSnapped(final int index, final boolean shown) {
    if (!ensurePointCapacity(index))
      return;
    this.snapped[index] = shown;
  }

  public boolean isSnapped(int index) {
    return snapped[index];
  }

  public void setLocked(final int index, final boolean on) {
    if (!ensureElementCapacity(index))
      return;
    this.locked[index] = on;
  }

  public void setPinned(final int index, final boolean visible) {
    if (!ensurePointCapacity(index))
      return;
    this.pinned[index] = visible;
  }

  public boolean isPinned(final int index) {
    return this.pinned[index];
  }

  public void setSelectedIndex(final int index) {
    this.selectedIndex = index;
  }

  public void setFillColor(final Color color) {
    this.fillColor = color;
  }

  public Color getFillColor() {
    return this.fillColor;
  }

  public void setLastIndex(final int viewMode) {
    this.lastIndex = viewMode;
  }

  public int getLastIndex() {
    return this.lastIndex;
  }

  public void onAction(final IntVector cp) {
  }

  // ranges[0] holds the lower bounds, ranges[1] the upper bounds of each axis.
  public void setRange(final int axis, final double[] range) {
    if (0 > axis || 2 < axis)
      return;

    if (range == null) {
      if (this.ranges != null) {
        this.ranges[0].setAt(axis, Double.NEGATIVE_INFINITY);
        this.ranges[1].setAt(axis, Double.MAX_VALUE);
      }
      return;
    } else if (range.length < 2) {
      return;
    }

    if (this.ranges == null) {
      this.ranges = DoubleVector.ensureArrayDim(this.ranges, 2, 3);

      this.ranges[0].fill(Double.NEGATIVE_INFINITY);
      this.ranges[1].fill(Double.MAX_VALUE);
    }

    this.ranges[0].setAt(axis, range[0]);
    this.ranges[1].setAt(axis, range[1]);

    if (this.focusIndex == -1) {
      this.focusIndex = 0;
    }
  }

  public double[] getRange(final int index) {
    double[] theRange = null;

    if (this.ranges != null && this.ranges[0].size() > index) {
      theRange = new double[2];
      theRange[0] = this.ranges[0].get(index);
      theRange[1] = this.ranges[1].get(index);
    }

    return theRange;
  }

  public void setWidth(final int index, final double roll) {
    if (!ensureLineCapacity(index))
      return;
    this.widths[index] = roll;
  }

  public void setVisible(final int index, final boolean visible) {
    if (!ensurePointCapacity(index))
      return;
    this.visible[index] = visible;
  }

  public boolean isVisible(final int index) {
    return this.visible[index];
  }

  public void onEvent(final AuthorList list) {
  }

  public void setShapeName(final String modelName) {
    this.shape = LightSource.getLightingModelIndex(modelName);
  }

  public void setWeight(final int index, final double value) {
    if (!ensureElementCapacity(index))
      return;
    this.weights[index] = value;
  }

  public double getWeight(final int index) {
    return this.weights[index];
  }

  public void setHighlight(final Color color) {
    this.highlight = color;
  }

  public Color getHighlight() {
    return this.highlight;
  }

  public void setThreshold(final int index, final double value) {
    if (!ensureElementCapacity(index))
      return;
    this.thresholds[index] = value;
  }

  public void setFixed(final int index, final boolean visible) {
    if (!ensureElementCapacity(index))
      return;
    this.fixed[index] = visible;
  }

  public double getThreshold(final int index) {
    return this.thresholds[index];
  }

  public void setColor(final int index, final Color color) {
    if (!ensureElementCapacity(index))
      return;
    this.colors[index] = color;
  }

  public Color getColor(final int index) {
    return this.colors[index];
  }

  public void setKind(final int kind) {
    this.kind = kind;
  }

  public int getKind() {
    return this.kind;
  }

  public SceneSettings() {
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

    this.order = 3;
    this.mode = 0;
    this.kind = 0;

    this.axisNames = new String[] { "x", "y", "z" };
    this.axisIndex = 2;
    this.axisFlags = new boolean[6];

    this.scale = 1.0;
    this.focusIndex = -1;
    this.shape = 0;
    this.gridSize = 2;
    this.lineWidth = 2;

    // The created dimension is not stored; size stays unset.
    new Dimension(1, 1);
  }

  public void setShape(final int model) {
    this.shape = model;
  }

  public int getShape() {
    return this.shape;
  }

  public void setImage(final Image image) {
    this.image = image;
  }

  public Image getImage() {
    return this.image;
  }

  public void setValue(final int index, final double value) {
    if (!ensureLineCapacity(index))
      return;
    this.values[index] = value;
  }

  public double getValue(final int index) {
    return this.values[index];
  }

  public void setChecked(final int index, final boolean enabled) {
    if (!ensureLineCapacity(index))
      return;
    this.checked[index] = enabled;
  }

  public void setElementName(final int index, final String name) {
    if (!ensureElementCapacity(index))
      return;
    this.elementNames[index] = name;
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
    if (axisNames == null) {
      this.axisNames = null;
      return;
    }
    this.axisNames = axisNames.clone();
  }

  public String[] getAxisNames() {
    return this.axisNames;
  }

  public void setSize(final int width, final int height) {
    setSize(new Dimension(width, height));
  }

  public void setGridSize(final int fit) {
    this.gridSize = fit;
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

  public boolean isLocked(final int index) {
    return this.locked[index];
  }

  public Point getLocation() {
    return this.location;
  }

  public void onTitle(String title) {
  }

  public void setId(final int index, final int viewMode) {
    if (!ensureLineCapacity(index))
      return;
    this.ids[index] = viewMode;
  }

  public void setCursor(final DoubleVector cursor) {
    this.cursor = cursor;
  }

  public DoubleVector getCursor() {
    return this.cursor;
  }

  public void setSettings(final Linkage axes) {
    this.settings = axes;
  }

  public void setPrimaryColor(final Color color) {
    for (int i = 0; i < this.elementCount; ++i) {
      final int type = getType(i);
      if (type == 0) {
        setColor(i, color);
        break;
      }
    }
  }

  public Color getPrimaryColor() {
    for (int i = 0; i < this.elementCount; ++i) {
      final int type = getType(i);
      if (type == 0) {
        return ColorUtil.scale(getColor(i), getWeight(i));
      }
    }

    return Color.black;
  }

  public void setHeight(final int index, final double perspective) {
    if (!ensureLineCapacity(index))
      return;
    this.heights[index] = perspective;
  }

  public void setElementCount(final int count) {
    if (count < 0)
      return;
    if (count == this.elementCount)
      return;

    this.elementCount = count;
    this.elementNames = ArrayUtils.resize(this.elementNames, this.elementCount);
    this.types = ArrayUtils.resize(this.types, this.elementCount);
    this.endPoints = DoubleVector.ensureArray(this.endPoints, this.elementCount);
    this.startPoints = DoubleVector.ensureArray(this.startPoints, this.elementCount);
    this.colors = ColorUtil.resize(this.colors, this.elementCount);
    this.locked = ArrayUtils.resize(this.locked, this.elementCount, true);

    this.fixed = ArrayUtils.resize(this.fixed, this.elementCount, false);
    this.weights = ArrayUtils.resize(this.weights, this.elementCount, 0.8);

    this.maxima = ArrayUtils.resize(this.maxima, this.elementCount);
    this.minimums = ArrayUtils.resize(this.minimums, this.elementCount);

    this.thresholds = ArrayUtils.resize(this.thresholds, this.elementCount, 10.0);
    this.ratios = ArrayUtils.resize(this.ratios, this.elementCount);
  }

  public boolean isFixed(final int index) {
    return this.fixed[index];
  }

  public int getElementCount() {
    return this.elementCount;
  }

  public void setBackgroundColor(final Color color) {
    this.backgroundColor = color;
  }

  public Color getBackgroundColor() {
    return this.backgroundColor;
  }

  public void setSelected(final int index, final boolean shown) {
    if (!ensurePointCapacity(index))
      return;
    this.selected[index] = shown;
  }

  public boolean isSelected(int index) {
    return selected[index];
  }

  public void setMinimum(final int index, final double value) {
    if (!ensureElementCapacity(index))
      return;
    this.minimums[index] = value;
  }

  public double getMinimum(final int index) {
    return this.minimums[index];
  }

  public void onName(final String name) {
  }

  public void setRatio(final int index, final double value) {
    if (!ensureElementCapacity(index))
      return;
    this.ratios[index] = value;
  }

  public boolean isChecked(final int index) {
    return this.checked[index];
  }

  public double getRatio(final int index) {
    return this.ratios[index];
  }

  public void setIcon(final Image image) {
    this.icon = image;
  }

  public Image getIcon() {
    return this.icon;
  }
}
