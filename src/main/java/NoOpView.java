/*
 * Implements a view whose methods do nothing: setters discard their argument and getters return
 * null or zero.
 */
import java.awt.Point;

public final class NoOpView {
	public void setModel(PgGeometry geometry) {
	}

	public PgGeometry getModel() {
		return null;
	}

	public int getIndex() {
		return 0;
	}

	public DoubleVector getPoint() {
		return null;
	}

	public double getZoom() {
		return 0.0D;
	}

	public void setEventHandler(PgListener listener) {
	}

	public void setCursorPosition(Point position) {
	}
}
