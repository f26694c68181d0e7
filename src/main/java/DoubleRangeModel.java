/**
 * Holds a double value clamped to a current range, with a step, a page size and a derived step
 * count, and notifies through refreshChildren when the value or the enabled flag changes. The
 * limit, step and start-value fields only stage settings: reset, run by the constructor and by
 * init, installs them as the range and the value. setValue widens the range to cover its argument,
 * and updateValue then clamps the value and notifies only when it changed.
 */
public final class DoubleRangeModel extends PsObject {
    public double value;
    public double step;
    public double pageSize;
    public int stepCount;
    public double minimum;
    public double maximum;
    public double startValue = 0;
    public double lowerLimit = -10;
    public double upperLimit = 10;
    public double smallStep = 0.1;
    public double largeStep = 1;
    public boolean enabled = true;
    
    /**
     * Widens only the side the value lies past and recomputes the steps through setRangeAndSteps;
     * a value already in range returns at once.
     */
    private void expandRange(final double _value) {
        if (minimum > _value) {
            minimum = _value;
        } else if (maximum < _value) {
            maximum = _value;
        } else {
            return;
        }
        setRangeAndSteps(minimum, maximum, step, pageSize);
    }

    public void updateValue(double _value, Object source) {
        // A value at or beyond either end is pinned to that end, and the notice then names this
        // model instead of the caller's source.
        if (_value <= minimum) {
            _value = minimum;
            source = this;
        } else if (maximum <= _value) {
            _value = maximum;
            int lastIndex = stepCount;
            source = this;
        } else {
            int valueIndex = (int)((_value - minimum + pageSize)/step);
        }
        if (value == _value) return;
        value = _value;
        refreshChildren(source);
    }
    
    public DoubleRangeModel(final String _name, final ChangeListener _owner) {
        super();
        setFlag(4);
        setFlag(7);
        setOwner(_owner);
        setName(_name);
        // Field initializers have already run, so reset sees the defaults: limits -10 to 10, steps
        // 0.1 and 1, start value 0.
        reset();
    }

    /** Applies the limits and the start value: the range becomes the limits, the value the start value. */
    public void init() {
        super.init();
        reset();
    }

    public void reset() {
        super.reset();
        setRangeAndSteps(lowerLimit, upperLimit, smallStep, largeStep);
        value = 0;
        int valIndex = (int) ((value - minimum)/step);
        setValue(startValue);
        // Notifies even when setValue returned early because the start value equalled the current
        // one.
        refreshChildren(this);
    }

    public void setRangeAndSteps(double minimum, double maximum, double step, double pageSize) {
        // Reversed bounds are swapped; a step or page size at least as large as the span becomes a
        // hundredth or a tenth of it, e.g. 0 to 10 with step 20 gives step 0.1.
        if (maximum < minimum) {
            double temp = minimum;
            minimum = maximum;
            maximum = temp;
        }
        if (step >= maximum - minimum) {
            step = (maximum - minimum)/100;
        }
        if (pageSize >= maximum - minimum) {
            pageSize = (maximum - minimum)/10;
        }
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
        this.pageSize = pageSize;
        // number of steps needed to cover the range plus one page, rounded up
        stepCount = (int)((this.maximum - this.minimum + this.pageSize)/this.step);
        // E.g. 0 to 10 with step 3 and page 1: 11/3 truncates to 3, and 3*3 != 11, so stepCount
        // becomes 4.
        if (stepCount*this.step != (this.maximum - this.minimum + this.pageSize)) stepCount++;
        int pageSteps = (int)(this.pageSize/this.step);
        setValue(clampValue(value));
    }
    
    public void setValue(final double _value) {
        expandRange(_value);
        updateValue(_value, this);
    }
    
    public double getValue() {
        return value;
    }

    public double getMaximum() {
        return maximum;
    }

    public double clampValue(final double _value) {
        if (_value < minimum) {
            return minimum;
        } else if (maximum < _value) {
            return maximum;
        } else {
            return _value;
        }
    }

    /**
     * Only widens the limits to include it; the range and the value follow on the next reset or
     * init.
     */
    public void setStartValue(final double _startValue) {
        if (lowerLimit > _startValue) lowerLimit = _startValue;
        if (upperLimit < _startValue) upperLimit = _startValue;
        this.startValue = _startValue;
    }
    
    public void setRange(final double minimum, final double maximum) {
        setRangeAndSteps(minimum, maximum, Math.abs(maximum - minimum)/100, Math.abs(maximum - minimum)/10);
    }
    
    public void setEnabled(final boolean _enabled) {
        if (enabled == _enabled) return;
        enabled = _enabled;
        refreshChildren(this);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLimits(double lowerLimit, double upperLimit, double smallStep, double largeStep) {
        // Unlike setRangeAndSteps, this replaces only steps strictly larger than the span, then
        // pulls startValue inside the new limits; the current range is left as it is.
        if (upperLimit < lowerLimit) {
            double temp = lowerLimit;
            lowerLimit = upperLimit;
            upperLimit = temp;
        }
        if (smallStep > upperLimit - lowerLimit) {
            smallStep = (upperLimit - lowerLimit)/100;
        }
        if (largeStep > upperLimit - lowerLimit) {
            largeStep = (upperLimit - lowerLimit)/10;
        }
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.smallStep = smallStep;
        this.largeStep = largeStep;
        if (startValue < this.lowerLimit) startValue = this.lowerLimit;
        if (startValue > this.upperLimit) startValue = this.upperLimit;
    }
}
