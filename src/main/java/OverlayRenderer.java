/**
 * A child view of a PsObject which is refreshed when its parent changes.
 */
public interface OverlayRenderer {

	/** Returns true if the view is currently shown and can be updated at once. */
	boolean isShowing();

	/**
	 * Updates the view from the state of the source.
	 * @param source the object that changed
	 * @return true if the view has been updated
	 */
	boolean update( Object source);

	/** Marks the view for an update when it is shown next. */
	void setUpdatePending( boolean pending);
}
