/**
 * Keeps an int value within [minimum, maximum] with small and large steps, and notifies through
 * refreshChildren when the value changes. reset, run by the constructor and by init, installs the
 * limit and step fields as the range and startValue as the value. setValue widens the range to
 * include its argument before updateValue clamps and stores it.
 */
public final class IntRangeModel extends PsObject {
    public int value;
    public int minimum;
    public int maximum;
    public int startValue = 0;
    public int lowerLimit = -10;
    public int upperLimit = 10;
    public int smallStep = 1;
    public int largeStep = 10;
    public boolean enabled = true;
    
    /**
     * Moves only the bounds; unlike setRangeAndSteps, the steps are not rechecked against the
     * wider span.
     */
    private void expandRange(final int _value) {
        if (minimum > _value) {
            minimum = _value;
        }
        if (maximum < _value) {
            maximum = _value;
        }
    }

    /**
     * Clamped values keep the caller's source for the notice, and an unchanged value sends no
     * notice.
     */
    public void updateValue(int _value, final Object source) {
        if (_value < minimum) {
            _value = minimum;
        } else if (maximum < _value) {
            _value = maximum;
        }
        if (value == _value) return;
        value = _value;
        refreshChildren(source);
    }
    
    public IntRangeModel(final String _name, final ChangeListener _owner) {
        super();
        setFlag(4);
        setFlag(7);
        setOwner(_owner);
        setName(_name);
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
        setValue(startValue);
        // Refreshes even if setValue found the value unchanged.
        refreshChildren(this);
    }

    public void setRangeAndSteps(int minimum, int maximum, int smallStep, int largeStep) {
        if (maximum < minimum) {
            int temp = minimum;
            minimum = maximum;
            maximum = temp;
        }
        // Oversized steps shrink to a hundredth and a tenth of the span, but never below 1: a span
        // of 50 with steps 60 and 60 gives 1 and 5.
        if (smallStep > maximum - minimum) {
            smallStep = Math.max((int)((maximum - minimum)/100.0), 1);
        }
        if (largeStep > maximum - minimum) {
            largeStep = Math.max((int)((maximum - minimum)/10.0), 1);
        }
        this.minimum = minimum;
        this.maximum = maximum;
        this.smallStep = smallStep;
        this.largeStep = largeStep;
        // Re-clamps the current value to the new range.
        setValue(clampValue(value));
    }
    
    public void setValue(final int _value) {
        expandRange(_value);
        updateValue(_value, this);
    }
    
    public int getValue() {
        return value;
    }

    public int clampValue(int _value) {
        if (_value < minimum) {
            _value = minimum;
        }
        if (maximum < _value) {
            _value = maximum;
        }
        return _value;
    }

    public void setStartValue(final int _startValue) {
        if (lowerLimit > _startValue) lowerLimit = _startValue;
        if (upperLimit < _startValue) upperLimit = _startValue;
        this.startValue = _startValue;
    }
    
    public void setRange(final int minimum, final int maximum) {
        // Passes the stored steps, so any shrink persists: setRange(0, 5) cuts largeStep 10 to 1,
        // and a later wider range keeps 1.
        setRangeAndSteps(minimum, maximum, smallStep, largeStep);
    }
    
    public void setEnabled(final boolean _enabled) {
        if (enabled == _enabled) return;
        enabled = _enabled;
        refreshChildren(this);
    }

    public void setLimits(int lowerLimit, int upperLimit, int smallStep, int largeStep) {
        if (upperLimit < lowerLimit) {
            int temp = lowerLimit;
            lowerLimit = upperLimit;
            upperLimit = temp;
        }
        // Steps above the span shrink as in setRangeAndSteps; startValue is then pulled inside the
        // limits, which take effect at the next reset.
        if (smallStep > upperLimit - lowerLimit) {
            smallStep = Math.max((int)((upperLimit - lowerLimit)/100.0), 1);
        }
        if (largeStep > upperLimit - lowerLimit) {
            largeStep = Math.max((int)((upperLimit - lowerLimit)/10.0), 1);
        }
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.smallStep = smallStep;
        this.largeStep = largeStep;
        if (startValue < this.lowerLimit) startValue = this.lowerLimit;
        if (startValue > this.upperLimit) startValue = this.upperLimit;
    }
}
