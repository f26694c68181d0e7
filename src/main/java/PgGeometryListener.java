/*
 * Declares a key listener for geometry changes whose every extra method has a default that does
 * nothing and returns false or null.
 */
import java.awt.event.KeyListener;

/**
 * Listener for geometry changes, with default no-op methods.
 */
public interface PgGeometryListener extends KeyListener
{	
	default String getTitle(){return null;}
	  
	default void onGeometryChanged(PgGeometry response){}
	
	default boolean removeListener(PgListener listener){return false;}
	
	default boolean hasListener( PgListener l ){return false;}
	
	default void onReset(){}
	
	default boolean hasAcceptedListener(PgListener l){return false;}
	
	default PgListener getFirstListener(){return null;}
	
	default boolean isIndexValid(int index){return false;}
	
}
