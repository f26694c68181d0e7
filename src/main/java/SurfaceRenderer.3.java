/*
 * Rasterizes projected line segments into a per-pixel index map and passes face outline edges to
 * drawSegment; helper methods compute stroke widths and map model vectors to screen coordinates.
 * projectPoint turns a vector into an integer x, y and depth, using the orthographic or the
 * perspective path depending on whether perspectiveParams is null. rasterizeLine walks the segment
 * between two such points with Bresenham steps. It stores points carrying interpolated depth,
 * gradient, bevel and UV values, and flags each covered pixel in indexMap2 and indexBuffer.
 * applyViewMatrix chains an optional projection, a view-mode division and an optional unprojection
 * through the scratch vectors diffuseLight, normalMatrix and projection. The interpolation arrays,
 * those scratch vectors and the count in indexBuffer.data[0] are instance state that every call
 * overwrites or extends.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public final class SurfaceRenderer extends PolyMesh {

	/**
	 * Shared by all instances; when it is not 1, projectPoint multiplies the x and y sums by it
	 * before the depth-clip divide, and the perspective offsets xt and yt scale with it.
	 */
	public static int MinimumStrokeWidth = 1;
	/**
	 * Final multiplier for the widths from computeLineWidth and drawOutline; drawOutline also
	 * compares its width against three times this value.
	 */
	public int lineWidth2 = 1;
	public int dimCount;
	public float[][] weights;
	/**
	 * data[0] holds how many pixel indices follow it; rasterizeLine appends at ++count and writes
	 * the new count back.
	 */
	public IntVector indexBuffer;
	/**
	 * Row stride of indexMap2, so a pixel's index is y * width + x.
	 */
	public int width;
	public int gridHeight;
	public boolean drawPoints;
	public IntVector[][] clipPolygons;
	public DoubleVector[] clipBounds;
	public int[][] edgeColorBuffer;
	public DoubleVector[] selectionTiles;
	// per-line interpolation buffers: start and step of the gradient color and of the bevel values
	public float[] edgeStart, colorStep2, colorScale, colorStep;
	public boolean gradientEnabled, bevelEnabled;
	/**
	 * When labelPass is set and blendFull is not, drawOutline blends with fadeRange * (1 - alpha);
	 * alpha 0.25 gives 150.
	 */
	public int fadeRange = 200;
	public boolean clipped;
	/**
	 * Per-pixel words; a covered pixel keeps its low 24 bits and takes the high bits from
	 * DepthClipLimitAlpha. Its length bounds every pixel index written.
	 */
	public int[] indexMap2;
	public boolean clipEnabled, backfaceCull;
	public Dimension canvasSize;//size of the component, used for positioning the perspective projection
	public float alpha;
	public DoubleVector projection, diffuseLight, normalMatrix;
	public boolean blendFull = false, forceOutline = false, useDepthClip = false;
	public PdMatrix viewProjection;
	/**
	 * Null selects the orthographic branches of applyViewMatrix and projectPoint; any array
	 * selects the perspective ones.
	 */
	public int[] perspectiveParams = null;
	public int minDepth = 0x7FFFFFFF;
	public float[][] cellWeights;
	public boolean labelPass = false, dirty = false;
	public DoubleVector[] lightVectors;
	public boolean bufferLimited = false, antialias = true;
	public int depthLimit = 0;
	public boolean drawEdges = false;
	public ViewController activeShader = null;
	public float[] ambientRgb = new float[3];
	/**
	 * Because rasterizeLine first masks with 0xFFFFFF, a covered pixel ends with bit 24 clear and
	 * bits 25 to 31 set.
	 */
	public static int DepthClipLimitAlpha = 0xFE000000;//high bits mark a pixel as covered by a line
	/**
	 * rasterizeLine uses capType only to decide how field 3 of each stored point is filled.
	 */
	public static int CAP_NONE = 1, CAP_BUTT = 2, CAP_FLAT = 3, JOIN_INNER = 4, JOIN_OUTER = 5, JOIN_MITER = 6, JOIN_BEVEL = 7, CAP_ROUND = 8;
	/**
	 * edgeBackup holds the edgeColorBuffer row references that drawOutline swaps out, and
	 * channelBuf is the single RGB row swapped in.
	 */
	public int[][] edgeBackup;
	public int[] channelBuf;

	/**
	 * Widths start at baseLineWidth, optionally scaled per index. Outside forceOutline, marked
	 * ends add 2 or 3 and highlighting adds 4, while widths below 1 jump to 1, 2 or 3. Under
	 * forceOutline the width is multiplied by 1.2, 1.3 or 1.4 instead. For example, a base of 2
	 * with both ends marked gives 5 normally and 2.6 under forceOutline, before the lineWidth2
	 * factor.
	 */
	private double computeLineWidth(int index, boolean highlighted, boolean selected, boolean startMarked, boolean endMarked) {
		double lineWidth = baseLineWidth;
		if (scaleLineWidth) lineWidth *= lineWidthScale.factor(index);
		if (!forceOutline) {
			if (!highlighted && !selected) {
				if (endMarked && startMarked) {
					if (lineWidth < 1.0) lineWidth = 2.0;
					else lineWidth += 3.0;
				} else if (startMarked || endMarked) {
					if (lineWidth < 1.0) lineWidth = 1.0;
					else lineWidth += 2.0;
				}
			} else if (lineWidth < 1.0) {
				lineWidth = 3.0;
			} else {
				lineWidth += 4.0;
			}
		} else if (!highlighted && !selected) {
			if (endMarked && startMarked) lineWidth *= 1.3;
			else if (startMarked || endMarked) lineWidth *= 1.2;
		} else {
			lineWidth *= 1.4;
		}
		return lineWidth * lineWidth2;
	}

	public int getThreshold() {
		return minDepth;
	}

	/**
	 * Values above 1 are stretched to 2v - 1, so 1.5 becomes 2.0, while values up to 1 are kept;
	 * drawOutline uses this value as its base stroke width.
	 */
	public void setShininess(double value) {
		shininess = value;
		if (shininess > 1) shininess =  2 * value - 1;
	}

	/**
	 * backColor is read after the superclass call and split into red, green and blue in the range
	 * 0 to 1, so a channel of 0x80 becomes about 0.502.
	 */
	public void setBaseColor(Color c) {
		super.setBaseColor(c);
		int idx = backColor.getRGB();
		ambientRgb[0] = ((idx >> 16) & 0xff) / 255.0f;
		ambientRgb[1] = ((idx >> 8)  & 0xff) / 255.0f;
		ambientRgb[2] = ((idx >> 0)  & 0xff) / 255.0f;
	}

	@Override
	public void setVertexField(int i, int vectorCount, int vectorDim) {
		super.setVertexField(i, vectorCount, vectorDim);
		clipPolygons[i] = IntVector.resizeVectors(clipPolygons[i], vectorCount, dimCount);
	}

	/**
	 * Returns the offset just past the last stored point, or -1 once result, or stepsUV when
	 * bufferLimited, has no room. Points are written into result and the parallel buffers starting
	 * at offset, and each marked pixel goes to indexMap2 and indexBuffer. When uv0 is non-null,
	 * uv1 must be too.
	 */
	private int rasterizeLine(int x0, int y0, int z0, int x1, int y1, int z1, int p0[], int p1[],
	                          float[][] stepBuffer, float b0[], float b1[], float[][] bevelBuffer,
	                          DoubleVector uv0, DoubleVector uv1,
	                          DoubleVector[] stepsUV, IntVector[] result, int offset,
	                          boolean checkVisibility, boolean le, boolean re, boolean recoverVertices, int capType) {

		// Bresenham line rasterization, storing every point with its interpolated values
		int firstAt = offset;
		// Nothing is written or marked if the start offset is already past capacity.
		if (offset >= result.length) return -1;

		if (gradientEnabled) {
			for (int j = 0; j < 3; j++) {
				// The gradient starts half a unit up so that truncating it later rounds to
				// nearest. The step holds the whole difference here and is divided by the step
				// count below.
				edgeStart[j] = p0[j] + .5f;
				colorStep2[j] = p1[j] - p0[j];
			}
		}
		if (bevelEnabled) for (int j = 0; j < 6; j++) {
				colorScale[j] = b0[j];
				colorStep[j] = b1[j] - b0[j];
			}

		int dx = x1 - x0, dy = y1 - y0;
		float dz = z1 - z0;
		int x = x0, y = y0, pixelIndex;
		float z = z0, stepZ, lx = 0, ly = 0, lz = 0,
		                        stepLx = 0, stepLy = 0, stepLz = 0;
		boolean drawUV = uv0 != null;

		if (drawUV) {
			lx = (float) uv0.data[0] + .5f;
			ly = (float) uv0.data[1] + .5f;
			lz = (float) uv0.data[2];
		}

		//normalize by abs (required for Bresenham)
		int sx = 1, sy = 1;
		if (dx < 0) {
			dx = -dx;
			sx = -1;
		}
		if (dy < 0) {
			dy = -dy;
			sy = -1;
		}

		// Doubled deltas keep the decision variable in integers.
		int dx2 = dx << 1, dy2 = dy << 1;
		int indexLimit = indexMap2.length;
		int triangleIndex = indexBuffer.data[0];
		int normalMask = 0xFFFFFF;
		// X-major only when dx strictly exceeds dy; a 45-degree line with dx == dy takes the
		// y-major branch.
		if (dx > dy) {
			int steps = dx;
			if (bufferLimited  && offset + steps >= stepsUV.length) return -1;
			if (steps == 0) {
				indexBuffer.data[0] = triangleIndex ;
				return offset;
			}

			if (drawUV) {
				stepLx = (float) (uv1.data[0] - uv0.data[0]) / steps;
				stepLy = (float) (uv1.data[1] - uv0.data[1]) / steps;
				stepLz = (float) (uv1.data[2] - uv0.data[2]) / steps;
			}

			if (gradientEnabled) for (int j = 0; j < 3; j++) {
					colorStep2[j] /= steps;
				}
			if (bevelEnabled) for (int j = 0; j < 6; j++) {
					colorStep[j] /= steps;
				}
			stepZ =  dz / dx;
			// Example from (0,0) to (4,2): dx 4 and dy 2 give d 0, incrE 4 and incrNE -4. All five
			// pixels are marked, but only (0,0), (1,0) and (3,1) are stored, which is the start
			// plus the last point of each row before y changes.
			int d = dy2 - dx; //decision variable
			int incrE = dy2; //increment used for the case D <= 0
			int incrNE = dy2 - dx2; //increment used for the case D > 0

			if (drawUV) {
				stepsUV[offset].data[0] = lx;
				stepsUV[offset].data[1] = ly;
				stepsUV[offset].data[2] = lz; //z value used for depth shading
			}
			result[offset].data[0] = x ;
			result[offset].data[1] = y;
			result[offset].data[2] = (int) z;

			if (gradientEnabled) for (int j = 0; j < 3; j++) stepBuffer[offset][j] = edgeStart[j];
			if (bevelEnabled) for (int j = 0; j < 6; j++) bevelBuffer[offset][j] = colorScale[j];

			// The x test keeps a pixel from wrapping into the neighbouring row, and the index test
			// rejects rows above or below the map.
			if (x >= 0 && x < width)  {
				pixelIndex = y * width + x;
				if (pixelIndex >= 0 && pixelIndex < indexLimit) {
					indexMap2[pixelIndex] = DepthClipLimitAlpha | (indexMap2[pixelIndex] & normalMask);
					indexBuffer.data[++triangleIndex] = pixelIndex;
				}
			}
			offset++;

			// With emulateCap, the same (0,0) to (4,2) line stores (0,0) and (2,1), the first
			// point of each new row, but never the end point.
			boolean emulateCap = (le && sy < 0) || (re && sy > 0);
			while (x != x1) {
				// One slot is kept spare because a step can store one point.
				if (offset >= result.length - 1) return -1;

				if (d <= 0) { //pick E
					if (drawUV) {
						lx += stepLx;
						ly += stepLy;
						lz += stepLz;
					}
					d += incrE;
					x += sx;
					z += stepZ;
					if (gradientEnabled) for (int j = 0; j < 3; j++) edgeStart[j] += colorStep2[j];
					if (bevelEnabled) for (int j = 0; j < 6; j++) colorScale[j] += colorStep[j];
				} else if (emulateCap) { //pick NE, storing the point after the step
					if (drawUV) {
						lx += stepLx;
						ly += stepLy;
						lz += stepLz;
					}
					d += incrNE;
					x += sx;
					y += sy;
					z += stepZ;
					if (gradientEnabled) for (int j = 0; j < 3; j++) edgeStart[j] += colorStep2[j];
					if (bevelEnabled) for (int j = 0; j < 6; j++) colorScale[j] += colorStep[j];

					if (x != x1) {
						if (drawUV) {
							stepsUV[offset].data[0] = lx;
							stepsUV[offset].data[1] = ly;
							stepsUV[offset].data[2] = lz;
						}
						result[offset].data[0] = x ;
						result[offset].data[1] = y;
						result[offset].data[2] = (int) z;

						if (gradientEnabled) for (int j = 0; j < 3; j++) stepBuffer[offset][j] = edgeStart[j];
						if (bevelEnabled) for (int j = 0; j < 6; j++) bevelBuffer[offset][j] = colorScale[j];
						offset++;
					}
				} else { //pick NE, storing the point before the step
					if (drawUV) {
						stepsUV[offset].data[0] = lx;
						stepsUV[offset].data[1] = ly;
						stepsUV[offset].data[2] = lz;
					}
					result[offset].data[0] = x ;
					result[offset].data[1] = y;
					result[offset].data[2] = (int) z;

					if (gradientEnabled) for (int j = 0; j < 3; j++) stepBuffer[offset][j] = edgeStart[j];
					if (bevelEnabled) for (int j = 0; j < 6; j++) bevelBuffer[offset][j] = colorScale[j];
					offset++;

					if (drawUV) {
						lx += stepLx;
						ly += stepLy;
						lz += stepLz;
					}
					d += incrNE;
					x += sx;
					y += sy;
					z += stepZ;
					if (gradientEnabled) for (int j = 0; j < 3; j++) edgeStart[j] += colorStep2[j];
					if (bevelEnabled) for (int j = 0; j < 6; j++) colorScale[j] += colorStep[j];
				}

				//do not mark outside bounds
				if (x >= 0 && x < width) {
					pixelIndex = y * width + x;
					if (pixelIndex >= 0 && pixelIndex < indexLimit) {
						indexMap2[pixelIndex] = DepthClipLimitAlpha | (indexMap2[pixelIndex] & normalMask);
						indexBuffer.data[++triangleIndex] = pixelIndex;
					}
				}
			}

		} else {
			// Y-major stores every point except the end point, which is also left unmarked. For
			// example, (0,0) to (1,3) stores (0,0), (0,1) and (1,2).
			int steps = dy;
			if (bufferLimited  && offset + steps >= stepsUV.length) return -1;
			// Reached only when both deltas are 0, so a single-point segment stores and marks
			// nothing and returns offset unchanged.
			if (steps == 0) {
				indexBuffer.data[0] = triangleIndex ;
				return offset;
			}
			if (drawUV) {
				stepLx = (float) (uv1.data[0] - uv0.data[0]) / steps;
				stepLy = (float) (uv1.data[1] - uv0.data[1]) / steps;
				stepLz = (float) (uv1.data[2] - uv0.data[2]) / steps;
			}

			if (gradientEnabled) for (int j = 0; j < 3; j++) {
					colorStep2[j] /= steps;
				}
			if (bevelEnabled) for (int j = 0; j < 6; j++) {
					colorStep[j] /= steps;
				}

			stepZ =  dz / dy;
			int d = dx2 - dy;
			int incrE = dx2;
			int incrNE = dx2 - dy2;
			do {
				if (drawUV) {
					stepsUV[offset].data[0] = lx;
					stepsUV[offset].data[1] = ly;
					stepsUV[offset].data[2] = lz; //z value used for depth shading
				}
				result[offset ].data[0] = x ;
				result[offset ].data[1]= y;
				result[offset ].data[2] = (int) z;

				if (gradientEnabled) for (int j = 0; j < 3; j++) stepBuffer[offset][j] = edgeStart[j];
				if (bevelEnabled) for (int j = 0; j < 6; j++) bevelBuffer[offset][j] = colorScale[j];

				if (x >= 0 && x < width) {
					pixelIndex = y * width + x;
					if (pixelIndex >= 0 && pixelIndex < indexLimit) {
						indexMap2[pixelIndex] = DepthClipLimitAlpha | (indexMap2[pixelIndex] & normalMask);
						indexBuffer.data[++triangleIndex] = pixelIndex;
					}
				}
				offset++;

				// Checked after each store, so a segment that fills result up to its last slot
				// returns -1.
				if (offset >= result.length) return -1;

				if (drawUV) {
					lx += stepLx;
					ly += stepLy;
					lz += stepLz;
				}

				y += sy;
				z += stepZ;
				if (d <= 0) { //pick E
					d +=  incrE;
				} else {
					d +=  incrNE;
					x += sx;
				}
				if (gradientEnabled) for (int j = 0; j < 3; j++) edgeStart[j] += colorStep2[j];
				if (bevelEnabled) for (int j = 0; j < 6; j++) colorScale[j] += colorStep[j];

			} while (y != y1);
		}
		// The pixel count reaches indexBuffer only here or in the zero-step returns.
		indexBuffer.data[0] = triangleIndex;

		// Field 3 is only written when checkVisibility is false, and capType values outside the
		// constants leave it untouched. JOIN_OUTER stores the x span to the neighbouring point
		// plus 1 and JOIN_INNER that span minus 1, with upward lines (sy < 0) looking back instead
		// of forward. Stored x values 0, 1 and 3 with sy > 0 give 2, 3, 3 for JOIN_OUTER and 0, 1,
		// 1 for JOIN_INNER, the last entry copying its predecessor.
		if (!checkVisibility) {
			if (capType == CAP_NONE || capType == CAP_BUTT || capType == CAP_FLAT || capType == CAP_ROUND) {
				for (int i = firstAt; i < offset; i++) result[i].data[3] = 0;
			} else if (capType == JOIN_MITER || capType == JOIN_BEVEL) {
				for (int i = firstAt; i < offset; i++) result[i].data[3] = 0;
			} else if (capType == JOIN_OUTER) {
				if (sy < 0) {
					result[firstAt].data[3] = 0;
					for (int i = firstAt + 1; i < offset; i++) result[i].data[3] = result[i - 1].data[0] - result[i].data[0] + 1;
				} else {
					for (int i = firstAt; i < offset - 1; i++) result[i].data[3] = result[i + 1].data[0] - result[i].data[0] + 1;
					if (offset - 2 >= firstAt) result[offset - 1].data[3] = result[offset - 2].data[3];
					else result[offset - 1].data[3] = 0;
				}
			} else if (capType == JOIN_INNER) {
				if (sy < 0) {
					result[firstAt].data[3] = 0;

					for (int i = firstAt + 1; i < offset; i++) result[i].data[3] = result[i - 1].data[0] - result[i].data[0] - 1;
				} else {
					for (int i = firstAt; i < offset - 1; i++) result[i].data[3] = result[i + 1].data[0] - result[i].data[0] - 1;
					if (offset - 2 >= firstAt) result[offset - 1].data[3] = result[offset - 2].data[3];
					else result[offset - 1].data[3] = 0;
				}
			}
		}
		return offset ;
	}

	/**
	 * The result reaches only dest; diffuseLight, normalMatrix and projection are overwritten
	 * scratch vectors.
	 */
	private void applyViewMatrix( DoubleVector dest, DoubleVector v, PdMatrix unproject, PdMatrix projectView) {

		if (projectView != null) {
			diffuseLight.copyFrom(v);
			if (perspectiveParams == null) { //ortographics projection
				// Orthographically the vector gets homogeneous coordinate 1 before the transform.
				// In perspective it gets 0 and is divided by the length of the first dim entries
				// of the matrix's first row.
				diffuseLight.data[dim] = 1;
				diffuseLight.transformBy(projectView);
			} else { //perspective projection
				if (diffuseLight.size() != projectView.squareSize()) diffuseLight.resize(projectView.squareSize());
				double norm =  DoubleVector.norm(dim, projectView.data[0]);
				diffuseLight.data[dim] = 0;
				diffuseLight.transformBy(projectView);
				diffuseLight.scale(1.0 / norm);
			}
			diffuseLight.data[dim] = 0;
		}

		if (perspectiveParams == null && viewMode != 0) {
			if (projectView != null) {
				normalMatrix.copyFrom(diffuseLight);
			} else {
				normalMatrix.copyFrom(v);
			}

			int type = viewType;
			// Types 1, 2, 3, 4, 6, 7, 9 and 10 change the vector only in view mode 1, types 5, 8
			// and 11 in modes 1, 2 and 3, and any other type passes it unchanged.
			if (type == 9 || type == 6 || type == 3 || type == 1 || type == 2 || type == 4 || type == 7 || type == 10) {
				if (viewMode == 1) {
					ConfigUtils.perspectiveDivide( normalMatrix,  normalMatrix);
				}
			} else if (type == 5 || type == 8 || type == 11) {
				if (viewMode == 2) {
					ConfigUtils.dehomogenize( normalMatrix,  normalMatrix);
				} else if (viewMode == 1) {
					ConfigUtils.stereoDivide( normalMatrix,  normalMatrix);
				} else if (viewMode == 3) {
					ConfigUtils.toHomogeneousDirection(normalMatrix, normalMatrix);
				}
			}

			projection.copyFrom(normalMatrix);
			// Clears entries dim - 1 through dimCount - 1, so dim 4 with dimCount 5 zeroes indices
			// 3 and 4.
			for (int i = dim - 1; i < dimCount; i++)  projection.data[i] = 0;
		} else {
			if (projectView != null) {
				projection.copyFrom(diffuseLight);
			} else projection.copyFrom(v);
		}

		// Unprojection uses slot dimCount as the homogeneous coordinate and, in perspective,
		// divides by the length of matrix row dimCount - 1.
		if (unproject != null) {
			projection.data[dimCount] = 1;
			if (perspectiveParams == null) { //ortographics
				projection.transformBy(unproject);
			} else { //perspective
				double norm =  DoubleVector.norm(dimCount, unproject.data[ dimCount - 1]);
				projection.data[dimCount] = 0;
				projection.transformBy(unproject);
				projection.scale(1.0 / norm);
			}

		}

		dest.copyFrom(projection);

	}

	/**
	 * Writes integer x, y and depth into dest. Orthographic clamping changes v itself. Rounding
	 * adds 0.3 and truncates toward zero, so 2.7 becomes 3, 2.69 becomes 2 and -0.5 becomes 0.
	 */
	private void projectPoint( IntVector dest, DoubleVector v, PdMatrix projectView) {
		if (perspectiveParams == null) { //ortographics projection
			if (clipEnabled && clipBounds != null) {
				for (int i = 0; i < 3; i++) {
					if (v.data[i] < clipBounds[0].data[i]) v.data[i] = clipBounds[0].data[i];
					if (v.data[i] > clipBounds[1].data[i]) v.data[i] = clipBounds[1].data[i];
				}
			}

			if (useDepthClip) {
				double sum, w = projectView.data[3][3];
				for (int i = 0; i < 3; i++) w += projectView.data[3][i] * v.data[i];
				// x and y are divided by w only when |w| exceeds 1e-8, and depth is never divided.
				boolean normalize = Math.abs(w) > 1e-8;
				for (int i = 0; i < 3; i++) {
					sum = projectView.data[i][3];
					for (int j = 0; j < 3; j++) {
						sum += projectView.data[i][j] * v.data[j];
					}
					if (i < 2 && normalize) {
						if (MinimumStrokeWidth != 1) sum *= MinimumStrokeWidth;
						sum = sum / w;
					}
					dest.data[i] = (int) (sum + 0.3);
				}
			} else {
				for (int i = 0; i < 3; i++) {

					double temp = projectView.data[i][3];
					for (int j = 0; j < 3; j++) temp += projectView.data[i][j] * v.data[j];
					dest.data[i] = (int) (temp + 0.3);
				}
			}
		} else { //perspective projection
			// The translation column is added and then subtracted again for x and y, so they keep
			// only the fixed offsets. With an 800 by 600 canvas and a factor of 1, xt is 80 and yt
			// 520. canvasSize must be set in this mode.
			double norm =  DoubleVector.norm(3, viewProjection.data[2]);

			int xt = MinimumStrokeWidth * canvasSize.width / 10;
			int yt = MinimumStrokeWidth * canvasSize.height - xt;
			double sx = projectView.data[0][3];
			double sy = projectView.data[1][3];
			double temp = projectView.data[0][3];


			for (int j = 0; j < 3; j++) temp += projectView.data[0][j] * v.data[j] / norm;
			dest.data[0] =  (int) (temp + xt - sx + .3);

			temp = projectView.data[1][3];
			for (int j = 0; j < 3; j++) temp += projectView.data[1][j] * v.data[j] / norm;
			dest.data[1] =  (int) (temp + yt - sy + .3);

			temp = projectView.data[2][3];
			for (int j = 0; j < 3; j++) temp += projectView.data[2][j] * v.data[j] / norm;
			dest.data[2] =  (int) (temp + .3);

		}
	}

	private void  drawOutline( Graphics g, int idx, int vectorSize, int p[], int q[], int z[]) {

		// Because && binds tighter than ||, the last test skips only when backfaceCull and clipped
		// are both set.
		if (!drawPoints || vectorSize > faceAttributes[idx].data.length || backfaceCull && clipped) return;
		if (gradientEnabled) {
			// Only the row references are saved, and they are put back after the loop, which
			// points rows 0 to 3 at channelBuf; edgeColorBuffer therefore needs at least four
			// rows.
			for (int j = 0; j < vectorSize; j++) edgeBackup[j] = edgeColorBuffer[j];
		}
		for (int j = 0; j < vectorSize; j++) {
			if (faceAttributes[idx].data[j] == -1) {
				// An entry j marked -1 draws the edge between the next two vertices, so with four
				// vertices j 3 draws from vertex 0 to vertex 1.
				int a = (j + 1) % vectorSize, b = (j + 2) % vectorSize;
				Color color = gridBack ;
				if (labelPass) {
					if (blendFull) color = ColorUtil.blend( color, alpha, alpha);
					else color =  ColorUtil.blend( color, alpha, fadeRange * (1.0 - alpha));
				}
				if (gradientEnabled) {
					int rgb = color.getRGB();
					channelBuf[0] = (rgb >> 16) & 0xFF;
					channelBuf[1] = (rgb >> 8) & 0xFF;
					channelBuf[2] = (rgb ) & 0xFF;
					edgeColorBuffer[0] = channelBuf;
					edgeColorBuffer[1] = channelBuf;
					edgeColorBuffer[2] = channelBuf;
					edgeColorBuffer[3] = channelBuf;
				}
				// Shininess 1.5 with lineWidth2 2 gives width 3, rounded by adding 0.5. Under
				// forceOutline it is first scaled by the depth at the edge midpoint. The last
				// argument is true only when the width exceeds three times lineWidth2.
				double val = shininess * lineWidth2;
				if (forceOutline) val *= depthScale((z[a] + z[b]) / 2f);
				int width = (int) (val + .5);
				drawSegment(g, width, p[a], q[a], z[a], p[b], q[b], z[b], color, width > 3 * lineWidth2);
			}
		}
		if (gradientEnabled) for (int j = 0; j < vectorSize; j++) edgeColorBuffer[j] = edgeBackup [j];

	}

}
