/*
 * Turns mouse drags into matrix updates for a viewer camera. startDrag records the press point as
 * normalized coordinates, an exponential zoom base and a stereographic start vector. Each
 * updateDrag then takes the change since the last event and, depending on dragMode, either
 * composes a step into rotationBase and its inverse (mode 1) or builds rotationDelta and applies
 * it to viewMatrix and projectionMatrix (mode 2). interactionMode and lockMode choose among zoom,
 * depth or planar translation, free rotation and single-axis rotation. Each matrix is kept beside
 * its inverse, which is updated in mirror order, and applyDragMode replays the last step or delta
 * without new input.
 */
import java.awt.event.MouseEvent;

public final class PvModelCamera extends PsObject 
{

		// other camera parameters
	public int			interactionMode, lockMode, dragMode;
	public double	scale;

		// window hint
	public int		viewHeight,viewWidth;

		// zoom weight
	public double		zoomFactor = 1.;

		// mouse coordinates
	public double		lastExp;
	/**
	 * Pointer position scaled by unitLength/2 at the last event, plus the sum of both, used to
	 * turn absolute positions into per-event increments.
	 */
	public double		lastX, lastY, lastSum;
	/**
	 * startVector is the previous point on the stereographic sphere, currentVector the new one and
	 * axisVector their rotation axis; all three are reused on every event.
	 */
	public DoubleVector	startVector = new DoubleVector(3),
										currentVector = new DoubleVector(3),
										axisVector = new DoubleVector(3);
	/**
	 * Normalized window coordinates of the previous and current pointer, filled by
	 * SceneCanvas.computeNormalized.
	 */
	public double		lastPosition[] = new double[2],
										currentPosition[] = new double[2];

	/**
	 * viewer is stored before init, which runs only when the runtime class is exactly
	 * PvModelCamera.
	 */
	public PvModelCamera(SceneCanvas canvas)	{
		viewer 		= canvas;
		lockMode 	= 0;
		if (getClass() == PvModelCamera.class)		init();
	  }


		//
	//  Camera bases
		//
		
		// view - projection system matrices
	public PdMatrix		viewMatrix = new PdMatrix(), projectionMatrix = new PdMatrix();
	/**
	 * Per-event delta used in drag mode 2, with its inverse; setViewAndProjection resizes both to
	 * the view and projection sizes.
	 */
	public PdMatrix		rotationDelta = new PdMatrix(), inverseRotationDelta = new PdMatrix();

		// global rotation, translation and zoom
	public PdMatrix		rotationBase = new PdMatrix(4), inverseRotationBase = new PdMatrix(4);
	/**
	 * stepMatrix is the per-event change used in drag mode 1. pivotA and pivotB come from
	 * setPivotMatrices and wrap the step when local transforms are off.
	 */
	public PdMatrix		stepMatrix = new PdMatrix(4), inverseStepMatrix = new PdMatrix(4);
	public PdMatrix		pivotA = new PdMatrix(4), pivotB = new PdMatrix(4);

		// display offset	
	public boolean		offsetEnabled = false;
	public int			offsetX,offsetY;

		// parent viewer
	public SceneCanvas		viewer;


		//
	// override PsObject
		//

	public void init() 
	{
		// Resets the start vector to (0,0,1) and every matrix except the pivots to identity.
		// zoomFactor and the mouse state are left as they are.
		super.init();
		
		startVector.set(0., 0., 1.);
		
		viewMatrix.setIdentity();
		projectionMatrix.setIdentity();
		rotationDelta.setIdentity();
		inverseRotationDelta.setIdentity();
		
		rotationBase.setIdentity();
		inverseRotationBase.setIdentity();
		
		stepMatrix.setIdentity();
		inverseStepMatrix.setIdentity();  
		
	 }

	
		//
	// MODEL VIEW MODE 
		//
	
		// Set model interaction mode.
	public void setInteractionMode(int mode) 
	{
		interactionMode = mode;
	 }

	
		// Set model lock mode.
	public void setLockMode(int mode) 
	{
		lockMode = mode;
	 }

	
		// Set model drag mode.
	public void setDragMode(int mode) 
	{
		dragMode = mode;
	 }

	
		// Get model drag mode.
	public int getDragMode() 
	{
		return dragMode;
	 }


		//
	// Matrices
		//	
		
		// Set transformation matrices for incremental transformations.
	public void setPivotMatrices(PdMatrix mA, PdMatrix mB) 
	{
		 // For inverseRotationBase to stay the inverse of rotationBase under the pivoted update,
		 // mB must be the inverse of mA. The base becomes B·S·A·R while its inverse becomes
		 // R^-1·B·S^-1·A, and the two match only when A^-1 = B.
		 pivotA.copy(mA);
		 pivotB.copy(mB);
	 }


		// Get current view matrix.
	public PdMatrix getViewMatrix() 
	{
		 return viewMatrix;
	 }


		// Get current projection matrix.
	public PdMatrix getProjectionMatrix()	 
	{
		 return projectionMatrix;
	 }


		// Get current inverse rotation base matrix.
	public PdMatrix getInverseRotationBase() 
	{
		 return inverseRotationBase;
	 }


		// Set camera initial rotation matrix.
	public void setRotationBase(PdMatrix base) 
	{
		startVector.set(0., 0., 1.);

			// initialize global rotation matrices
		if (base != null)	rotationBase.copy(base);
		else						rotationBase.setIdentity();

		inverseRotationBase.invertFrom(rotationBase);

			// initialize step matrix
		stepMatrix.setIdentity();
		inverseStepMatrix.setIdentity();  
	 }


		// Get current rotation matrix.
	public PdMatrix getRotationBase() 
	{
		 return rotationBase;
	 }
	
	
		// Set camera initial view and projection matrices.
	public void setViewAndProjection(PdMatrix vm, PdMatrix pm) 
	{
		startVector.set(0., 0., 1.);

			// initialize view and projection matrices
		if (vm != null) 
		{
			// The deltas are resized to the view and projection sizes so that case 2 of
			// updateDrag, which takes d from rotationDelta.squareSize(), reaches the last row and
			// column at any dimension.
			viewMatrix.resize(vm.getRows(), vm.getCols());
			viewMatrix.copy(vm);
			rotationDelta.resize(vm.getRows(), vm.getCols());
		 }
		else	viewMatrix.setIdentity();
		
		if (pm != null) 
		{
			projectionMatrix.resize(pm.getRows(), pm.getCols());
			projectionMatrix.copy(pm);
			inverseRotationDelta.resize(pm.getRows(), pm.getCols());
		}
		else	projectionMatrix.setIdentity();
		rotationDelta.setIdentity();
		inverseRotationDelta.setIdentity();
	 }

	
	/**
	 * Must follow startDrag, which seeds lastExp, lastX, lastY, lastSum and startVector. Each call
	 * turns the movement since the previous call into one increment.
	 */
	public void updateDrag(int x, int y, boolean shift, int button) 
	{
		double	dx, dy, dd, dot, angle;

			// compute current mouse position
		if (!offsetEnabled) SceneCanvas.computeNormalized(currentPosition, x, y, viewWidth, viewHeight);
		else								SceneCanvas.computeNormalized(
																currentPosition, x - offsetX + (int) (viewWidth / 2 + 0.5), 
																y - offsetY + (int) (viewHeight / 2 + 0.5), viewWidth, viewHeight);
			// test if changed, escape otherwise
		if (currentPosition[0] == lastPosition[0] && currentPosition[1] == lastPosition[1]) return;

			// mouse movements x,y,xy within window
		dx = currentPosition[0] * ViewController.unitLength / 2.;
		// dd is the change in dx+dy, so diagonal movement counts twice and opposite x and y moves
		// cancel. dx and dy become increments only after dd has used their absolute values.
		dy = currentPosition[1] * ViewController.unitLength / 2.;

			// compute incremental mouse movements
		dd = dx + dy - lastSum;
		dx = dx - lastX;
		dy = dy - lastY;
		
			// save last incremental movements
		lastX = currentPosition[0] * ViewController.unitLength / 2.;
		lastY = currentPosition[1] * ViewController.unitLength / 2.;
		lastSum = lastX + lastY;


		// dragMode 0 ignores movement, and case 1 always returns before the shared tail, so only
		// case 2 reaches the view and projection update at the end.
		switch (dragMode) 
		{

			case 0:
				return;

			case 1:
				stepMatrix.setIdentity();
				inverseStepMatrix.setIdentity();
				if (interactionMode == 1) 
				{
					// h/lastExp is exp of the change in x+y. Moving the sum from 0 to 0.1 gives hh
					// ≈ 1.105 and an inverse of about 0.905, so over a whole drag zoomFactor is
					// multiplied by exp of the total change.
					double	h = Math.exp(currentPosition[0] + currentPosition[1]), hh	= h / lastExp;
					
					zoomFactor		*= hh;
					lastExp 		= h;
					stepMatrix.data[0][0] = hh;
					stepMatrix.data[1][1] = hh;
					stepMatrix.data[2][2] = hh;
					inverseStepMatrix.data[0][0] = 1. / hh;
					inverseStepMatrix.data[1][1] = 1. / hh;
					inverseStepMatrix.data[2][2] = 1. / hh;
					
					// The zoom step is composed directly on the right and returns before the pivot
					// handling below.
					rotationBase.multiplyRight(stepMatrix);
					inverseRotationBase.multiplyLeft(inverseStepMatrix);
					return;
				}
				else if (interactionMode == 4) 
				{
					// Depth translation: dd goes into the z entry of the translation column.
					stepMatrix.data[2][3] = dd;
					inverseStepMatrix.data[2][3] = -dd;
				}
				else
				{
					if (interactionMode == 3 || lockMode != 0) 
					{
						// Planar translation, which is also used whenever lockMode is non-zero.
						stepMatrix.data[0][3] = dx;
						stepMatrix.data[1][3] = dy;
						inverseStepMatrix.data[0][3] = -dx;
						inverseStepMatrix.data[1][3] = -dy;
					}
					// change rotation
					else if (interactionMode == 0 && lockMode == 0) 
					{
						// Compute current mouse coordinates.
						currentVector.setStereographic(currentPosition[0],currentPosition[1]);
						// With shift, the x component (y for the middle button) of both vectors is
						// set to zero, which keeps them in one coordinate plane. Their cross
						// product, and so the rotation, then lies along that single axis.
						if (shift) 
						{
							int axis	= 0;
							
							if (button == MouseEvent.BUTTON2) axis = 1;
							if (startVector.get(axis) != 0.) 
							{
								startVector.setAt(axis, 0.); 
								startVector.normalize();
							 }
							currentVector.setAt(axis, 0.); 
							currentVector.normalize();
						}
						dot = DoubleVector.dot(currentVector, startVector);
						// acos is defined only on [-1,1], and values outside it make the event
						// skip. The factor 1.5 enlarges the angle: dot = cos 0.1 gives 0.15
						// radians.
						if (dot < -1. || dot > 1.) return;
						angle = 1.5 * Math.acos(dot);
						if (angle < 1e-10) return;

						// Compute axis of rotation.
						axisVector.setCross(startVector, currentVector);

						// Save new mouse coordinates.
						startVector.copyFrom(currentVector);

						// startVector has already moved on, so a parallel pair with a near-zero
						// axis is dropped without losing the new baseline.
						if(axisVector.norm() < 1e-10) return;
						// Compute rotation matrix and transpose easily.
						if(!ConfigUtils.computeRotation(stepMatrix, axisVector, angle))
							return;
						inverseStepMatrix.setTranspose(stepMatrix);
					}
					else if (interactionMode == 17 && lockMode == 0) 
					{
						currentVector.setStereographic(currentPosition[0], currentPosition[1]);
						int inAxis = -1, outAxis	= -1;
						// Determine rotated axis.
						if (button == MouseEvent.BUTTON1)	inAxis = outAxis = 0;
						else if(button == MouseEvent.BUTTON2) 
						{
							// The left button rotates about x. The middle button clears y and
							// forces the axis to ±z, so a drag in the xz-plane becomes a rotation
							// about z. Any other button is ignored.
							inAxis = 1;
							outAxis = 2;
						 }
						else 	return;
						// only in one direction at a time.
						currentVector.setAt(inAxis, 0.); 
						// If clearing the component leaves a zero vector, normalization fails and
						// the event is dropped. When it is the start vector that fails, it is
						// replaced by the current one so the next event has a baseline.
						if (!currentVector.normalize())				return;
						if (startVector.get(inAxis) != 0.) 
						{
							startVector.setAt(inAxis, 0.); 
							if (!startVector.normalize())
							{
								startVector.copyFrom(currentVector);
								return;
							 }
						 }
						dot = DoubleVector.dot(currentVector, startVector);
						if (dot < -1. || dot > 1.) 			return;
						angle = 1.5 * Math.acos(dot);
						if (angle < 1e-10) 
						{
							startVector.copyFrom(currentVector);
							return;
						 }

						// Compute axis of rotation.
						axisVector.setCross(startVector, currentVector);
						// Only the sign of the cross product's inAxis component is kept: the axis
						// becomes ±1 on outAxis, and the other two entries are cleared.
						if(axisVector.get(inAxis) < 0.) axisVector.setAt(outAxis, -1.);
						else 														axisVector.setAt(outAxis, 1.);
						axisVector.setAt((outAxis + 1) % 3, 0.); 
						axisVector.setAt((outAxis + 2) % 3, 0.);
						// Save new mouse coordinates.
						startVector.copyFrom(currentVector);

						// Compute rotation matrix and transpose easily.
						if(!ConfigUtils.computeRotation(stepMatrix, axisVector, angle))
							return;
						inverseStepMatrix.setTranspose(stepMatrix);
					 }
					else return;
				}

				// Local transforms, and single-axis rotation when unlocked, compose the step on
				// the right. Otherwise the pivots wrap the step from the left, giving
				// pivotB·step·pivotA·base, and the inverse is built in mirror order.
				if (viewer.isLocalTransformEnabled() || interactionMode == 17 && lockMode == 0) 
				{
					rotationBase.multiplyRight(stepMatrix);
					inverseRotationBase.multiplyLeft(inverseStepMatrix);
				} 
				else 
				{
					rotationBase.multiplyLeft(pivotA);
					inverseRotationBase.multiplyRight(pivotB);
					if (offsetEnabled && interactionMode == 0 && lockMode == 0) 
					{
						// With a display offset, free rotation uses the block variant limited to
						// size 3.
						rotationBase.multiplyLeftBlock(stepMatrix, 3);
						inverseRotationBase.multiplyRightBlock(inverseStepMatrix, 3);
					}
					else
					{
						rotationBase.multiplyLeft(stepMatrix);
						inverseRotationBase.multiplyRight(inverseStepMatrix);
					}
					rotationBase.multiplyLeft(pivotB);
					inverseRotationBase.multiplyRight(pivotA);
				 }
				return;

			case 2:
				// Set translation values.
				dx /= ViewController.unitLength;
				dy /= ViewController.unitLength;
				dd /= ViewController.unitLength;
				// d is the index of the last row and column, so 3 for a 4x4 delta. The zoom scales
				// only the first d diagonal entries and leaves the homogeneous one at 1.
				int d = rotationDelta.squareSize() - 1;
				// set rotation to unity
				rotationDelta.setIdentity();
				inverseRotationDelta.setIdentity();

				// The shape type reported by the viewer decides which planes and translation rows
				// the delta acts on.
				int type = viewer.getShapeType();

				if (interactionMode == 1) 
				{
					double	h = Math.exp(currentPosition[0] + currentPosition[1]), hh = h / lastExp;
					
					for (int i = 0; i < d; i++) 
					{
						rotationDelta.data[i][i] = hh;
						inverseRotationDelta.data[i][i] = 1. / hh;
					}

					zoomFactor		*= hh;
					lastExp 		= h;
				}
				else if (interactionMode == 4)
				{
					if (type == 1 || type == 2 || type == 4 || type == 5) 
					{
						// A diagonal increment of 0.5 rotates by -π/2 in the 0–1 plane.
						rotateMatrix(rotationDelta, 0, 1, dd * -Math.PI);
						inverseRotationDelta.setTranspose(rotationDelta);
					}
					else if (type == 3)
					{
						rotationDelta.data[2][d] = dd; // add z translation to camera drag
						inverseRotationDelta.data[2][d] = -dd;// add z translation to camera drag
					}
					else if (type == 6 || type == 9) 
					{
						rotationDelta.data[2][d] = dx;
						inverseRotationDelta.data[2][d] = -dx;
						rotationDelta.data[3][d] = dy;
						inverseRotationDelta.data[3][d] = -dy;
					}
					else if (type == 7) 
					{
						rotateMatrix(rotationDelta, 2, d-1, dd * -Math.PI);
						inverseRotationDelta.setTranspose(rotationDelta);
					}
					else if(type == 10) 
					{
						PdMatrix rot = new PdMatrix(d + 1);
						rotateMatrix(rot, 2, d-1, dx * -Math.PI);
						rotateMatrix(rotationDelta, 3, d-1, dy * -Math.PI);
						rotationDelta.multiplyRight(rot);
						inverseRotationDelta.setTranspose(rotationDelta);
					}
					else if(type == 8) 
					{
						// Types 8 and 11 use the cosh/sinh matrix from rotateMatrixExp in place of
						// a rotation.
						rotateMatrixExp(rotationDelta, 2, d-1, dd);
						inverseRotationDelta.setTranspose(rotationDelta);
					}
					else if(type == 11) 
					{
						PdMatrix log = new PdMatrix(d + 1);
						rotateMatrixExp(log, 2, d-1, dd);
						rotateMatrixExp(rotationDelta, 3, d-1, dd);
						rotationDelta.multiplyRight(log);
						inverseRotationDelta.setTranspose(rotationDelta);
					}
				}
				// drag image
				else if (interactionMode == 3 || lockMode != 0) 
				{
					if (type == 0) 
					{
						rotationDelta.data[0][d] = dx;
						inverseRotationDelta.data[0][d] = -dx;
					}
					else if (type == 1 || type == 3 || type == 6 || type == 9) 
					{
						rotationDelta.data[0][d] = dx;
						rotationDelta.data[1][d] = dy;
						inverseRotationDelta.data[0][d] = -dx;
						inverseRotationDelta.data[1][d] = -dy;
					}
					else if (type == 2)
					{
						rotateMatrix(rotationDelta, 0, d-1, dx * -Math.PI);
						inverseRotationDelta.setTranspose(rotationDelta);
					}
					else if(type == 4 || type == 7 || type == 10) 
					{
						PdMatrix rot = new PdMatrix(d + 1);
						rotateMatrix(rot, 0, d-1, dx * -Math.PI);
						rotateMatrix(rotationDelta, 1, d-1, dy * -Math.PI);
						rotationDelta.multiplyRight(rot);
						inverseRotationDelta.setTranspose(rotationDelta);
					}
					else if (type == 5 || type == 8 || type == 11) 
					{
						PdMatrix log = new PdMatrix(d + 1);
						rotateMatrixExp(log, 0, d-1, dx);
						rotateMatrixExp(rotationDelta, 1, d-1, dy);
						rotationDelta.multiplyRight(log);
						inverseRotationDelta.setTranspose(rotationDelta);
					}
				}
				// change rotation
				else if (interactionMode == 0 && lockMode == 0) 
				{
					// Compute current mouse coordinates.
					if (type == 0) return;
					currentVector.setStereographic(currentPosition[0],currentPosition[1]);
					if (shift) 
					{
						int axis	= 0;
						
						if (button == MouseEvent.BUTTON2) axis = 1;
						if (startVector.get(axis) != 0.) 
						{
							startVector.setAt(axis, 0.); 
							startVector.normalize();
						 }
						currentVector.setAt(axis, 0.); 
						currentVector.normalize();
					}
					dot = DoubleVector.dot(currentVector, startVector);
					if (dot < -1. || dot > 1.) 				return;
					angle = 1.5 * Math.acos(dot);
					if (angle < 1e-10) return;

					// For these types the drag becomes a plane rotation in coordinates 0 and 1,
					// negated when the stereographic x has decreased.
					if (type == 1 || type == 5 || type == 2) 
					{
						if (currentVector.get(0) < startVector.get(0)) angle = -angle;
						rotateMatrix(rotationDelta, 0, 1, angle);
					}
					else 
					{
						// Compute axis of rotation.
						axisVector.setCross(startVector, currentVector);

						if(axisVector.norm() < 1e-10)	return;
						// Compute rotation matrix and transpose easily.
						if(!ConfigUtils.computeRotation(rotationDelta, axisVector, angle)) return;
					}
					// Save new mouse coordinates.
					startVector.copyFrom(currentVector);
					inverseRotationDelta.setTranspose(rotationDelta);

				}
				else if (interactionMode == 17 && lockMode == 0)
				{
					if (type == 0) return;
					currentVector.setStereographic(currentPosition[0], currentPosition[1]);
					int inAxis = -1, outAxis	= -1;
					// Determine rotated axis.
					if (button == MouseEvent.BUTTON1) {
						inAxis = outAxis = 0;
					} else if(button == MouseEvent.BUTTON2) {
						inAxis = 1;
						outAxis = 2;
					} else 															return;
					// only rotations in one direction at a time.
					currentVector.setAt(inAxis, 0.); 
					if (!currentVector.normalize()) 								return;
					if (startVector.get(inAxis) != 0.) {
						startVector.setAt(inAxis, 0.); 
						if (!startVector.normalize())
								{
							startVector.copyFrom(currentVector);
							return;
						 }
					 }
					dot = DoubleVector.dot(currentVector, startVector);
					if (dot < -1. || dot > 1.) 				return;
					angle = 1.5 * Math.acos(dot);
					if (angle < 1e-10) {
						startVector.copyFrom(currentVector);
						return;
					 }
					// Compute axis of rotation.
					axisVector.setCross(startVector, currentVector);
					if(axisVector.get(inAxis) < 0.) axisVector.setAt(outAxis, -1.);
					else 															axisVector.setAt(outAxis, 1.);
					axisVector.setAt((outAxis + 1) % 3, 0.); 
					axisVector.setAt((outAxis + 2) % 3, 0.);
					// Save new mouse coordinates.
					startVector.copyFrom(currentVector);

					// Compute rotation matrix and transpose easily.
					if(!ConfigUtils.computeRotation(rotationDelta, axisVector, angle))
						return;
					inverseRotationDelta.setTranspose(rotationDelta);
				 }
				break;
		}
		// Reached from case 2, or from a dragMode without a case. The delta is applied to the view
		// on the right and its inverse to the projection on the left.
		viewMatrix.multiplyRight(rotationDelta);
		projectionMatrix.multiplyLeft(inverseRotationDelta);
	}

	
	/**
	 * Call at each press before updateDrag. It seeds lastExp so the first zoom ratio is taken
	 * relative to the press point, and lastX, lastY and lastSum so the first increment is measured
	 * from it.
	 */
	public void startDrag(int x, int y) 
	{
			// compute mouse coordinates
		if (!offsetEnabled)
			SceneCanvas.computeNormalized(lastPosition, x, y, viewWidth, viewHeight);
		else	
			SceneCanvas.computeNormalized(
						lastPosition, x - offsetX + (int) (viewWidth / 2 + 0.5), 
						y - offsetY + (int) (viewHeight / 2 + 0.5), viewWidth, viewHeight);
			// set default scale coordinates
		lastExp = Math.exp(lastPosition[0] + lastPosition[1]);
		lastX = lastPosition[0] * ViewController.unitLength / 2.;
		lastY = lastPosition[1] * ViewController.unitLength / 2.;
		lastSum = lastX + lastY;

			// save default mouse coordinates
		startVector.setStereographic(lastPosition[0], lastPosition[1]);
	 }

	
	/**
	 * Applies the stored stepMatrix or rotationDelta once more without new mouse input. Unlike
	 * updateDrag, case 1 here tests only the local-transform flag, plus interactionMode 0 for the
	 * block variant.
	 */
	public void applyDragMode() {
		switch (getDragMode()) 
		{
			case 1:
				if (viewer.isLocalTransformEnabled()) 
				{
					rotationBase.multiplyRight(stepMatrix);
					inverseRotationBase.multiplyLeft(inverseStepMatrix);
				}
				else 
				{
					rotationBase.multiplyLeft(pivotA);
					inverseRotationBase.multiplyRight(pivotB);
					if (offsetEnabled && interactionMode == 0) 
					{
						rotationBase.multiplyLeftBlock(stepMatrix, 3);
						inverseRotationBase.multiplyRightBlock(inverseStepMatrix, 3);
					}
					else
					{
						rotationBase.multiplyLeft(stepMatrix);
						inverseRotationBase.multiplyRight(inverseStepMatrix);
					}
					rotationBase.multiplyLeft(pivotB);
					inverseRotationBase.multiplyRight(pivotA);
				 }
				break;

			case 2:
				viewMatrix.multiplyRight(rotationDelta);
				projectionMatrix.multiplyLeft(inverseRotationDelta);
				break;

			default:
				break;
		 }
	 }


		//	
	// Rotation matrix methods
		//

	
		// Rotate classic matrix.
	public static void rotateMatrix(PdMatrix rotMatrix, int rowCol1, int rowCol2, double rotAngle) 
	{
			// Initialize to unity.
		rotMatrix.setIdentity();
		
			// Compute elements.
		rotMatrix.data[rowCol1][rowCol1] = Math.cos(rotAngle);
		// Plane rotation in rows and columns rowCol1 and rowCol2. Angle π/2 puts 0 on both
		// diagonal entries, -1 at [rowCol1][rowCol2] and 1 at [rowCol2][rowCol1].
		rotMatrix.data[rowCol1][rowCol2] = -Math.sin(rotAngle);
		rotMatrix.data[rowCol2][rowCol1] = Math.sin(rotAngle);
		rotMatrix.data[rowCol2][rowCol2] = Math.cos(rotAngle);
	 }

	
		// Rotate Logarithmic matrix.
	public static void rotateMatrixExp(PdMatrix rotMatrix, int rowCol1, int rowCol2, double rotAngle) 
	{
			// Initialize to unity.
		rotMatrix.setIdentity();
		
			// Compute elements.
		rotMatrix.data[rowCol1][rowCol1] = Math.cosh(rotAngle);
		// Symmetric hyperbolic counterpart: angle 0 gives the identity, and angle 1 gives about
		// 1.543 on the diagonal and 1.175 off it.
		rotMatrix.data[rowCol1][rowCol2] = Math.sinh(rotAngle);
		rotMatrix.data[rowCol2][rowCol1] = Math.sinh(rotAngle);
		rotMatrix.data[rowCol2][rowCol2] = Math.cosh(rotAngle);
	 }


		//
	// Settings
		//

	public void setScale(double scaleOld, double scaleNew) 
	{
		// Non-positive values leave scale unchanged; scaleOld is only checked, and scale takes
		// scaleNew.
		if (scaleOld <= 0. || scaleNew <= 0.)
		{
			if (scale > 0.) {}
			return;
		}
		scale = scaleNew;
	 }

		// Set width and height of viewing window.
	public void setViewSize(int width, int height) 
	{
		// Non-positive sizes are ignored, so computeNormalized keeps the last valid window size.
		if (width <= 0 || height <= 0) 
		{
			if (viewHeight > 0) {}
			return;
		 }
		viewWidth 	= width;
		viewHeight 	= height;
	 }


	public static Class load$$jv$$viewer$$PvModelCamera;
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error that carries the same
	 * message.
	 */
	public static Class loadClass(String string) 
	{
			try 
			{
				return Class.forName(string);
			}
			catch (ClassNotFoundException classNotFound) 
			{
				throw new NoClassDefFoundError(classNotFound.getMessage());
			}
	 }
 }
