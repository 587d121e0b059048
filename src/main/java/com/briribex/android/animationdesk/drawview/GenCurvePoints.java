/*
 * Turns a stream of touch points into spaced stamp points, each with its own size, for a
 * variable-width brush stroke. newBeginningWithPoint must start each stroke. Each later call to
 * genWithNewPointAndvertexArrayPtrAndsizeArrayPtr fits a quadratic curve through the previous,
 * current and new input points, samples it, and appends the accepted points and sizes to the
 * caller's lists. Size follows each step's distance compared with a running average of distances,
 * and is blended with the previous size; all of this state lives in fields across calls.
 */
package com.briribex.android.animationdesk.drawview;

import java.util.ArrayList;

public class GenCurvePoints {
	private PointF _preLocation = new PointF();
	private PointF _curLocation = new PointF();
	private PointF _latestGenPoint = new PointF();
	private float _latestGenPointSize;
	private float _preSize;
	private float _curSize;
	/**
	 * Curve divisions per unit of brush spacing; it also sets minDis = 1 - 1/16 = 0.9375.
	 */
	private static int TOTAL_DIVIDE_VALID_LEVEL = 8;
	private float _maxSize = 100;
	private float _minSize = 1;
	private boolean _isConstSize = false;
	private boolean _isFaster2Narrower = true;
	private float _speedSenseFactor = 0.5f;
	private float _densityFactor = 0.25f;
	private float _sizeFactor;
	private int _distNum = 50;
	/**
	 * Running sum and count of input distances, seeded so the average starts at 5000/50 = 100.
	 */
	private float _totalDist = _distNum * 100;
	
	class PointF {
		public float x;
		public float y;
	};

	public void setMaxSpeedSizeAndminSpeedSize(float maxSpeedSize,
			float minSpeedSize) {
		float maxSpeedSz = Math.max(maxSpeedSize, 1);
		float minSpeedSz = Math.max(minSpeedSize, 1);
		_maxSize = Math.max(maxSpeedSz, minSpeedSz);
		_minSize = Math.min(maxSpeedSz, minSpeedSz);
		_isConstSize = (maxSpeedSz == minSpeedSz);
		// Faster2Narrower is true when the size used at high speed is the smaller one; both inputs
		// are first raised to at least 1.
		_isFaster2Narrower = (maxSpeedSz < minSpeedSz);
	}

	public float setMaxSize(float maxSize) {
		if (!_isConstSize && maxSize < _minSize) {
			_maxSize = _minSize;
		} else {
			_maxSize = Math.max(maxSize, 1);
		}
		return _maxSize;
	}

	public float setMinSize(float minSize) {
		if (!_isConstSize) {
			_minSize = Math.min(Math.max(minSize, 1), _maxSize);
		}
		return _minSize;
	}

	public void setIsConstSize(boolean isConstSize) {
		_isConstSize = isConstSize;
	}

	public void setIsFaster2Narrower(boolean isFaster2Narrower) {
		_isFaster2Narrower = isFaster2Narrower;
	}

	public void setSpeedSenseFactor(float speedSenseFactor) {
		_speedSenseFactor = Math.max(Math.min(speedSenseFactor, 1), 0);
	}

	public void setDensityFactor(float densityFactor) {
		_densityFactor = Math.max(densityFactor, 0);
	}

	public float DISTANCE(PointF p1, PointF p2) {
		return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2)
				+ Math.pow(p1.y - p2.y, 2));
	}

	public void newBeginningWithPoint(float x, float y) {
		PointF newPoint = new PointF();

		_curLocation.x = newPoint.x = _preLocation.x = x;
		_curLocation.y = newPoint.y = _preLocation.y = y;
		// -1 marks a fresh stroke for the next generate call.
		_preSize = -1;

		if (!_isConstSize && (_maxSize != _minSize)) {
			// The factor makes the size equal (max+min)/2 at the average distance: with 100 and 1
			// and an average of 100 the factor is 5050, so a step of 50 gives 101, clamped to 100,
			// and a step of 200 gives 25.25.
			if (_isFaster2Narrower)
				_sizeFactor = (_maxSize + _minSize) * (_totalDist / _distNum)
						/ 2;
			else
				_sizeFactor = (_maxSize + _minSize)
						/ (_totalDist / _distNum * 2);
		}

		// Halving both keeps the average but lets later distances move it faster and keeps the
		// sums bounded.
		if (_distNum > 20000) {
			_distNum /= 2;
			_totalDist /= 2;
		}
	}

	public int genWithNewPointAndvertexArrayPtrAndsizeArrayPtr(float x, float y, ArrayList<PointF> vertexArray,
			ArrayList<Float> sizeArray) {
		PointF newPoint = new PointF();
		newPoint.x = x;
		newPoint.y = y;

		float dist;
		dist = Math.max(DISTANCE(newPoint, _curLocation), (float) 1.0);

		float newSize = (float) 0;
		boolean isNewBeginning;
		isNewBeginning = (_preSize == -1);

		boolean isSameSize;
		isSameSize = (_isConstSize || (_maxSize == _minSize) || isNewBeginning);
		if (!_isConstSize && (_maxSize != _minSize)) {
			if (isNewBeginning) {
				if (_isFaster2Narrower)
					newSize = _sizeFactor / dist;
				else
					newSize = _sizeFactor * dist;
				newSize = Math.max(Math.min(newSize, _maxSize), _minSize);
				_preSize = _curSize = newSize;
			} else {
				if (_isFaster2Narrower)
					newSize = _sizeFactor / dist;
				else
					newSize = _sizeFactor * dist;
				// Blends toward the clamped target; with factor 0.5, a previous size of 40 and a
				// target of 100 give 70.
				newSize = (1 - _speedSenseFactor) * _curSize
						+ _speedSenseFactor
						* Math.max(Math.min(newSize, _maxSize), _minSize);
			}
		} else {
			newSize = _maxSize;
		}

		_totalDist += dist;
		_distNum++;

		int total = 0;
		// The sample count grows with the two segment lengths and shrinks with brush spacing:
		// lengths 10 and 10, density 0.25 and sizes of 40 give 8*20/20+1 = 9.
		int validTotalTemp = (int) (TOTAL_DIVIDE_VALID_LEVEL
				* (DISTANCE(_preLocation, _curLocation) + dist) / (2 * Math
					.max(_densityFactor
							* Math.min((_preSize + _curSize) / 2,
									(_curSize + newSize) / 2), 1)) + 1);

		float delt = 1.0f / validTotalTemp;
		// Starting at delt skips the curve's start, which is where the previous segment's curve
		// ended.
		float t = delt; // 优化掉t=0的情况
		float tSquare;
		PointF temp = new PointF();
		float resultSize = (float) 0;

		float[][] _para = { { 0, 0, 0 }, // x
				{ 0, 0, 0 }, // y
				{ 0, 0, 0 } }; // size

		// Coefficients of a quadratic that runs from the midpoint of the previous and current
		// locations at t=0 to the midpoint of the current and new locations at t=1, bent toward
		// the current location.
		_para[0][0] = (_preLocation.x + _curLocation.x) / 2;
		_para[0][1] = _curLocation.x - _preLocation.x;
		_para[0][2] = (_preLocation.x - 2 * _curLocation.x + newPoint.x) / 2;

		_para[1][0] = (_preLocation.y + _curLocation.y) / 2;
		_para[1][1] = _curLocation.y - _preLocation.y;
		_para[1][2] = (_preLocation.y - 2 * _curLocation.y + newPoint.y) / 2;

		if (!isSameSize) {
			_para[2][0] = (_preSize + _curSize) / 2;
			_para[2][1] = _curSize - _preSize;
			_para[2][2] = (_preSize - 2 * _curSize + newSize) / 2;
		}
		int i = 0;
		float minDis = (float) 1.0 - 1.0f / (2 * TOTAL_DIVIDE_VALID_LEVEL);
		float minDistance1;
		minDistance1 = Math.max(_densityFactor * newSize * minDis, 1);
		float minDistance2 = _densityFactor * minDis / 2;
		// On a fresh stroke the start point itself is emitted first and uses up one sample.
		if (isNewBeginning) {
			PointF tempPoint = new PointF();
			tempPoint.x = _latestGenPoint.x = _curLocation.x;
			tempPoint.y = _latestGenPoint.y = _curLocation.y;
			vertexArray.add(tempPoint);
			_latestGenPointSize = newSize;
			resultSize = newSize;
			sizeArray.add(resultSize);
			i++;
			++total;
		}
		for (; i < validTotalTemp; ++i, t += delt) {
			tSquare = t * t;
			temp.x = _para[0][0] + _para[0][1] * t + _para[0][2] * tSquare;
			temp.y = _para[1][0] + _para[1][1] * t + _para[1][2] * tSquare;
			if (isSameSize) {
				// Points closer to the last emitted point than the spacing are skipped; a size of
				// 40 and density 0.25 give a spacing of 9.375.
				if (DISTANCE(temp, _latestGenPoint) > minDistance1) {
					PointF p = new PointF();
					p.x = _latestGenPoint.x = temp.x;
					p.y = _latestGenPoint.y = temp.y;
					vertexArray.add(p);
					resultSize = newSize;
					sizeArray.add(resultSize);
					++total;
				}
			} else {
				resultSize = _para[2][0] + _para[2][1] * t + _para[2][2] * tSquare;
				if (DISTANCE(temp, this._latestGenPoint) > Math.max(
						(_latestGenPointSize + resultSize) * minDistance2,
						(float) 1.0)) {
					PointF p = new PointF();
					p.x = _latestGenPoint.x = temp.x;
					p.y = _latestGenPoint.y = temp.y;
					vertexArray.add(p);
					_latestGenPointSize = resultSize;
					sizeArray.add(resultSize);
					++total;
				}
			}
		}

		// If nothing was emitted, the new point is not adopted, so the next call still measures
		// from the old location, though this distance has already gone into the average.
		if (total == 0) {

		} else {
			_preLocation.x = _curLocation.x;
			_preLocation.y = _curLocation.y;
			_curLocation.x = newPoint.x;
			_curLocation.y = newPoint.y;
			_preSize = _curSize;
			_curSize = newSize;
		}
		return total;
	}
};
