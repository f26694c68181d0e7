/*
 * Declares what a view of geometries must provide: it joins change, key, mouse and mouse-motion
 * listening with getters and setters for rendering options, cameras, lights, background and
 * foreground images, clipping, grids, axes and display size. PgGeometry.propagate calls
 * notifyChanged on each registered listener with the geometry as source, and PgGeometry.toString
 * prints each listener's getTitle.
 */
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
  /**
   * Set when the interface is first initialised, which runs begin once; begin builds a local array
   * of translated strings and always returns true.
   */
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
	void redraw();
		void setZBufferEnabled(boolean enabled);
		void setVisible(boolean v);
		int getMajorMode();
		void setMajorMode(int mode);
		 void setTransformKind(int index);
		int getTransformKind();
	 void setBoundingBoxThickness(double thickness);
	 double getBoundingBoxThickness();
		  boolean isAdaptiveSizeEnabled();
		  void setMagnetEnabled(boolean b);
		  boolean isMagnetEnabled();
		  boolean addGeometry(PgGeometry geometry);
		  boolean isThickLookEnabled();
		  void setAntialiasEnabled(boolean v);
		  void setBackgroundImageName(String s);
		  String getBackgroundImageName();
		  void setTitleVisible(boolean b);
		  boolean isTitleVisible();
		  PdMatrix getCameraMatrix(int index);
		  /**
		   * Notify the listener of a change.
		   * @param source The event producer.
		   */
		  boolean notifyChanged(Object source);
		  LightSource[] getLights();
		  boolean isMovable();
		  boolean selectCamera(int index);
		  ViewController getCamera(int index);
		  ViewController getCamera();
		  void setForegroundImageFit(int fit);
		  int getForegroundImageFit();
		  void updateGeometry(int code, PgGeometry geometry);
		  
		  boolean isAutoRotateEnabled();
		  void setThickLookEnabled(boolean b);
		 
		  boolean addLight(PgGeometry light);
		  double getWeight();
		  void reset();
		  void setForegroundImageName(String s);
		  String getForegroundImageName();
		  void setXYGridVisible(boolean visible);
		  boolean isXYGridVisible();
		  void setSortingEnabled(boolean b);
		  Dimension getSize();
		  
		  LightSource getSelectedLight();
		  boolean isZBufferEnabled();
		  boolean isDoubleBufferEnabled();
		  void setBoundingBoxColor(Color col);
		  Color getBoundingBoxColor();
		  void setEdgeAuraEnabled(boolean enabled);
		  boolean isEdgeAuraEnabled();
		  ViewController[] getCameras();
      void setAutoRotateEnabled(boolean b);
      boolean hasGeometry(PgGeometry geometry);
      void setBoundingBoxVisible(boolean b);
      boolean isBoundingBoxVisible();
      void setClipRange(int axis, double[] range);
      double[] getClipRange(int index);
			void setClipBoxVisible(boolean b);
      void setLocalTransformEnabled(boolean b);
      void setAutoFitEnabled(boolean enabled);
      boolean isAutoFitEnabled();
      boolean isAntialiasEnabled();
      void setDisplayOption(long mask, boolean b);
	void setForegroundColor(Color col);
	Color getForegroundColor();
	boolean isCameraSelected(int viewMode);
	void setWidth(int w);
 int getWidth();
 void setForegroundImage(Image img);
 Image getForegroundImage();
 double getOpacity();
 void setForegroundImageVisible(boolean v);
  boolean isForegroundImageVisible();
  void setTitle(String s);
  /**
   * PgGeometry.toString prints this for each registered listener.
   */
  String getTitle();
  void setHeight(int h);
 int getHeight();
 boolean isSortingEnabled();
 void setBackgroundImageFit(int fit);
 int getBackgroundImageFit();
  void setAdaptiveSizeEnabled(boolean v);
  boolean isDirectSelectEnabled();
  boolean removeLight(LightSource light);
  void setLocked2(boolean v);
  void setAnchor(DoubleVector pos);
  DoubleVector getCursorPoint();
  void setCopyrightVisible(boolean b);
  boolean isCopyrightVisible();
	void setDirectSelectEnabled(boolean b);
	boolean isClipBoxVisible();
	Frame getFrame();
	
 
 void setFrameVisible(boolean b);
 boolean isFrameVisible();
 boolean isLocalTransformEnabled();
 void setCameraUpdatesEnabled(boolean v);
 int getLevel();
 
 void setAxesVisible(boolean b);
 boolean isAxesVisible();
  boolean hasDisplayOption(long mask);
  void setBackground(Color col);
  Color getBackground();
  boolean selectLight(LightSource light);
  void setDisplaySize(int width, int height);
  void setBackgroundImage(Image image);
  Image getBackgroundImage();
  void setDepthcueEnabled(boolean v);
  boolean isDepthcueEnabled();
  boolean isExported();
  boolean isLoaded();
	void setBackgroundImageVisible(boolean b);
	boolean isBackgroundImageVisible();  
	void setBackgroundColor(Color col);
	Color getBackgroundColor();
	void setFocusIndex(int axis);
	int getFocusIndex();
	void setLightingModel(int model);
	int getLightingModel();
	int getLightCount();
	void setCursorPoint(DoubleVector pos);
	void setDoubleBufferEnabled(boolean b);
	void refreshView();
} ////////////////// end of class ///////////////
