/**
 * Callbacks for the lifecycle of a NoOpView (attach, detach, enable, remove) and for the selected
 * or moved vertex of a geometry.
 */
public interface ChangeObserver {
	void onAttach(NoOpView view);

	void onDetach(NoOpView view);

	void onEnable(NoOpView view);

	void onSelectionChanged(PgGeometry geometry, int index, DoubleVector vertex);

	void onSelectionMoved(PgGeometry geometry, int index, DoubleVector vertex);

	public void onRemove(NoOpView view);
}
