import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A listener for geometric data.
 * Provides methods to change the state of a PgListener implementation.
 */
public interface PgListener extends ChangeListener, KeyListener, MouseListener, MouseMotionListener {
  static boolean begun = begin();
 static boolean begin()
	{
		String[] arr = {
			AppEnvironment.translate(24162),
			AppEnvironment.translate(24166),
			AppEnvironment.translate(24167),
			AppEnvironment.translate(24168)
			};
			 return true;
	}
	void repaint2();
		void setSelected(boolean selected);
		void setVisible(boolean v);
		int getMode();
		void setMode(int mode);
		 void setIndex(int index);
		int getIndex();
	 void setScale(double f);
	 double getScale();
		  boolean isActive();
		  void setActive(boolean b);
		  boolean isDragging();
		  boolean accept(PgGeometry geometry);
		  boolean isHighlighted();
		  void setDirty(boolean v);
		  void setDescription(String s);
		  String getDescription();
		  void setLocked(boolean b);
		  boolean isFilled();
		  PdMatrix getHandle(int index);
		  /**
		   * Notify the listener of a change.
		   * @param source The event producer.
		   */
		  boolean notifyChanged(Object source);
		  LightSource[] getChildren();
		  boolean isMovable();
		  boolean isSet(int index);
		  ViewController getPoint(int index);
		  ViewController getPoint();
		  void setRank(int value);
		  int getRank();
		  void setChild(int t, PgGeometry mg);
		  
		  boolean isAnchored();
		  void setAnchored(boolean b);
		 
		  boolean contains(PgGeometry mg);
		  double getWeight();
		  void reset();
		  void setNote(String s);
		  String getNote();
		  void setExpanded(boolean expand);
		  boolean isExpanded();
		  void setBorder(boolean b);
		  Dimension getSize();
		  
		  LightSource getSelectedLight();
		  boolean isEditable();
		  boolean isVisibleOnly();
		  void setFillColor(Color col);
		  Color getFillColor();
		  void setOutline(boolean var);
		  boolean isOutlined();
		  ViewController[] getSegments();
      void setSnap(boolean b);
      boolean isAdjacent(PgGeometry mg);
      void setHidden(boolean b);
      boolean isHidden();
      void setCoordinates(int t, double[] value);
      double[] getCoordinates(int index);
			void setSmooth(boolean b);
      void setTransparent(boolean b);
      void setShadow(boolean shadow);
      boolean hasShadow();
      boolean isShadow();
      void setTimed(long now, boolean b);
	void setStrokeColor(Color col);
	Color getStrokeColor();
	boolean isSelectedAt(int cursId);
	void setWidth(int w);
 int getWidth();
 void setImage(Image img);
 Image getImage();
 double getOpacity();
 void setGrid(boolean v);
  boolean isGrid();
  void setName(String s);
  String getName();
  void setHeight(int i);
 int getHeight();
 boolean isRotated();
 void setRotation(int r);
 int getRotation();
  void setSticky(boolean v);
  boolean isSticky();
  boolean encloses(LightSource pos);
  void setLocked2(boolean v);
  void setAnchor(DoubleVector pos);
  DoubleVector getAnchor();
  void setFlipped(boolean b);
  boolean isFlipped();
	void setCurved(boolean b);
	boolean isCurved();
	Frame getFrame();
	
 
 void setResizable(boolean b);
 boolean isResizable();
 boolean isSelectable();
 void setClip(boolean v);
 int getLevel();
 
 void setDashed(boolean b);
 boolean isDashed();
  boolean isOlder(long snapShot);
  void setBackground(Color col);
  Color getBackground();
  boolean isInside(LightSource pos);
  void setOffset(int dx, int dy);
  void setIcon(Image icon);
  Image getIcon();
  void setPrinted(boolean v);
  boolean isPrinted();
  boolean isExported();
  boolean isLoaded();
	void setAutoSave(boolean b);
	boolean isAutoSave();  
	void setBackgroundColor(Color col);
	Color getBackgroundColor();
	void setFocusIndex(int axis);
	int getFocusIndex();
	void setShape(int model);
	int getShape();
	int getZOrder();
	void setCursor(DoubleVector pos);
	void setVisibleOnly(boolean b);
	void refreshView();
} ////////////////// end of class ///////////////
