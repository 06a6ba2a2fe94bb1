package com.sollario.photos.pinchzoom;

import android.view.MotionEvent;

/**
 * Turns one- and two-finger touches into drag, pinch-scale and twist of the object under the
 * first finger. Each move is given to the canvas as a position and scale relative to where the
 * gesture (or its current number of fingers) began. When the canvas refuses a one-finger drag, the
 * image is at its edge and the edge listener hears which side was hit; a touch that never moved is
 * a single click.
 */
public class MultiTouchController<T>
{
	/**
	 * Pixels a finger may travel before the touch counts as moved and is no longer a click.
	 */
	private static final float TAP_SLOP = 10f;
	/**
	 * Spans under 10 px give a factor of 1, so a near-zero span cannot blow up the scale.
	 */
	private static final float MIN_SPAN = 10f;

	private final MultiTouchObjectCanvas<T> objectCanvas;
	private final PointInfo currentPoint = new PointInfo(), startPoint = new PointInfo();
	private final PositionAndScale startPosition = new PositionAndScale(), newPosition = new PositionAndScale();
	private EdgeTouchListener edgeListener;
	private T selectedObject;
	private boolean moved, edgeReported;

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas)
	{
		this.objectCanvas = objectCanvas;
	}

	public void setEdgeListener(EdgeTouchListener edgeListener)
	{
		this.edgeListener = edgeListener;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		// On pointer up the lifted finger is left out; up and cancel mark the point as no longer
		// down.
		currentPoint.set(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1,
				action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			moved = false;
			edgeReported = false;
			selectedObject = objectCanvas.getDraggableObjectAtPoint(currentPoint);
			// The canvas is told even when nothing is under the finger, with null.
			objectCanvas.selectObject(selectedObject, currentPoint);
			anchor();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// Adding or lifting a finger rules out a click and re-anchors on the fingers still
			// down, so the object does not jump.
			moved = true;
			anchor();
			break;
		case MotionEvent.ACTION_MOVE:
			move();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel ends the gesture without a click.
			if (action == MotionEvent.ACTION_UP && !moved && edgeListener != null)
			{
				edgeListener.singleClick();
			}
			selectedObject = null;
			objectCanvas.selectObject(null, currentPoint);
			break;
		}
		return true;
	}

	private void anchor()
	{
		startPoint.set(currentPoint);
		if (selectedObject != null)
		{
			objectCanvas.getPositionAndScale(selectedObject, startPosition);
		}
	}

	private void move()
	{
		float dx = currentPoint.getX() - startPoint.getX(), dy = currentPoint.getY() - startPoint.getY();
		// moved latches: once past the slop it stays true until the next down.
		moved |= Math.abs(dx) > TAP_SLOP || Math.abs(dy) > TAP_SLOP;
		if (selectedObject == null || !moved)
		{
			return;
		}
		// Scale and angle change only when both the anchor and the current event have two fingers.
		boolean pinch = currentPoint.getNumTouchPoints() == 2 && startPoint.getNumTouchPoints() == 2;
		PositionAndScale p = startPosition;
		float scale = pinch && p.updateScale ? ratio(currentPoint.span(), startPoint.span()) : 1f;
		float scaleX = pinch && p.updateScaleXY ? ratio(currentPoint.spanX(), startPoint.spanX()) : 1f;
		float scaleY = pinch && p.updateScaleXY ? ratio(currentPoint.spanY(), startPoint.spanY()) : 1f;
		float turn = pinch && p.updateAngle ? currentPoint.angle() - startPoint.angle() : 0f;
		// Deltas apply to the anchored position, e.g. xOff 50 with dx 20 gives 70, and scale 2
		// with span 100 to 150 gives 3.
		newPosition.set(p.xOff + dx, p.yOff + dy, p.updateScale, p.scale * scale, p.updateScaleXY, p.scaleX * scaleX, p.scaleY * scaleY,
				p.updateAngle, p.angle + turn);
		// The edge is reported at most once per touch, and only for one-finger drags.
		if (!objectCanvas.setPositionAndScale(selectedObject, newPosition, currentPoint) && !pinch && edgeListener != null && !edgeReported)
		{
			edgeReported = true;
			// The larger axis decides the side: dragging left (dx < 0) means the right edge was
			// hit.
			if (Math.abs(dx) >= Math.abs(dy))
			{
				if (dx < 0)
				{
					edgeListener.hitRight();
				}
				else
				{
					edgeListener.hitLeft();
				}
			}
			else if (dy < 0)
			{
				edgeListener.hitBottom();
			}
			else
			{
				edgeListener.hitTop();
			}
		}
	}

	private static float ratio(float now, float then)
	{
		// Also avoids dividing by zero when both fingers start on the same spot.
		return then < MIN_SPAN || now < MIN_SPAN ? 1f : now / then;
	}

	public interface MultiTouchObjectCanvas<T>
	{
		/** Returns the object under the point, or null. */
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Fills in where the object is now and which of scale, per-axis scale and angle may change. */
		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		/** Moves the object; false when it refuses the new position. */
		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		/** Called with the object on touch down and with null when the touch ends. */
		void selectObject(T obj, PointInfo touchPoint);
	}

	/**
	 * Up to two touch points. getX and getY give the first point, or the middle of two.
	 */
	public static class PointInfo
	{
		private final float[] xs = new float[2], ys = new float[2], pressures = new float[2];
		private int numPoints;
		private boolean down;

		void set(MotionEvent event, int liftedIndex, boolean isDown)
		{
			numPoints = 0;
			// Fingers beyond two are ignored; skipping liftedIndex drops the finger leaving on
			// pointer up.
			for (int i = 0; i < event.getPointerCount() && numPoints < 2; i++)
			{
				if (i != liftedIndex)
				{
					xs[numPoints] = event.getX(i);
					ys[numPoints] = event.getY(i);
					pressures[numPoints] = event.getPressure(i);
					numPoints++;
				}
			}
			down = isDown;
		}

		public void set(PointInfo other)
		{
			// Copies values, so the anchor is not changed by later events.
			System.arraycopy(other.xs, 0, xs, 0, 2);
			System.arraycopy(other.ys, 0, ys, 0, 2);
			System.arraycopy(other.pressures, 0, pressures, 0, 2);
			numPoints = other.numPoints;
			down = other.down;
		}

		public float getX()
		{
			// Midpoint of two fingers, e.g. x 100 and 200 give 150.
			return numPoints == 2 ? (xs[0] + xs[1]) / 2 : xs[0];
		}

		public float getY()
		{
			return numPoints == 2 ? (ys[0] + ys[1]) / 2 : ys[0];
		}

		/**
		 * Returns the internal arrays; only the first getNumTouchPoints entries are current.
		 */
		public float[] getXs()
		{
			return xs;
		}

		public float[] getYs()
		{
			return ys;
		}

		public float[] getPressures()
		{
			return pressures;
		}

		public int getNumTouchPoints()
		{
			return numPoints;
		}

		public boolean isDown()
		{
			return down;
		}

		float spanX()
		{
			return Math.abs(xs[1] - xs[0]);
		}

		float spanY()
		{
			return Math.abs(ys[1] - ys[0]);
		}

		float span()
		{
			return (float) Math.hypot(spanX(), spanY());
		}

		float angle()
		{
			// Radians, from the first finger to the second.
			return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
		}
	}

	/**
	 * Where an object is centred, its scale (overall and per axis) and its angle in radians, with
	 * which of those a gesture may change.
	 */
	public static class PositionAndScale
	{
		private float xOff, yOff, scale, scaleX, scaleY, angle;
		private boolean updateScale, updateScaleXY, updateAngle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY, float scaleX, float scaleY,
				boolean updateAngle, float angle)
		{
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getXOff()
		{
			return xOff;
		}

		public float getYOff()
		{
			return yOff;
		}

		public float getScale()
		{
			return scale;
		}

		public float getScaleX()
		{
			return scaleX;
		}

		public float getScaleY()
		{
			return scaleY;
		}

		public float getAngle()
		{
			return angle;
		}
	}
}
