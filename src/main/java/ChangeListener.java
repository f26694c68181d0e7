/**
 * Receives the state changes of an object it listens to or owns.
 */
public interface ChangeListener {

	/**
	 * Called when the source has changed its state.
	 * @param source the object that changed, may be null
	 * @return true if the change has been handled
	 */
	boolean propagate( Object source);
}
