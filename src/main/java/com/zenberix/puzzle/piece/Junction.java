/*
 * Represents one edge segment of a piece, paired with the matching segment on the neighbouring
 * piece. isJoined checks that both endpoints lie within GameContext.joinDistance of the partner's
 * in scene coordinates. isOnStaticPosition checks the same against fixed target points.
 * savePositions and restorePositions let a piece snapshot the local endpoints and later put them
 * back, and wasSavedBy records which piece took the snapshot.
 */
package com.zenberix.puzzle.piece;

import android.graphics.PointF;

import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameContext;

import org.anddev.andengine.entity.primitive.Line;
import org.anddev.andengine.util.MathUtils;

public class Junction extends Line {

	private PointF staticPoint1;
	private PointF staticPoint2;
	/**
	 * Set by join, and kept symmetric so each side of a pair points at the other.
	 */
	private Junction oppositeJunction;
	private float savedX1;
	private float savedX2;
	private float savedY2;
	private float savedY1;
	private Piece wasSavedBy;

	public Junction(PointF aPoint1, PointF aPoint2, PointF aStatic1,
			PointF aStatic2) {
		super(aPoint1.x, aPoint1.y, aPoint2.x, aPoint2.y);
		staticPoint1 = aStatic1;
		staticPoint2 = aStatic2;
		// Only drawn when the debugging option is on; the colours set in isJoined are for that
		// view.
		setVisible(GameConfig.DebbugingOptions.show_junctions);
	}

	public Piece getParent() {
		return (Piece) super.getParent();
	}

	public boolean isJoined() {
		if (isVisible()) {
			setColor(1, 0, 0);
		}
		// Both parents must exist, neither may be animating, and both must share the same flip
		// state.
		if (oppositeJunction != null
				&& getParent() != null
				&& oppositeJunction.getParent() != null
				&& !getParent().isAnimating()
				&& !oppositeJunction.getParent().isAnimating()
				&& getParent().isFlipped() == oppositeJunction.getParent()
						.isFlipped()) {
			PointF point1 = this.getPoint1();
			PointF point2 = this.getPoint2();
			PointF oPoint1 = oppositeJunction.getPoint1();
			PointF oPoint2 = oppositeJunction.getPoint2();
			float distance1 = MathUtils.distance(point1.x, point1.y, oPoint1.x,
					oPoint1.y);
			float distance2 = MathUtils.distance(point2.x, point2.y, oPoint2.x,
					oPoint2.y);
			// Endpoints are matched point1 to point1 and point2 to point2, and both must pass:
			// with joinDistance 10, distances 3 and 12 give false.
			if (distance1 < GameContext.joinDistance
					&& distance2 < GameContext.joinDistance) {
				if (isVisible()) {
					setColor(0, 1, 0);
				}
				return true;
			}
		}
		return false;
	}

	public boolean isOnStaticPosition() {
		// Never true with the noWorkArea option or on a flipped piece; static points are compared
		// directly with scene points, so they are scene coordinates.
		if (!GameConfig.UserChangeableOptions.noWorkArea && oppositeJunction != null
				&& getParent() != null
				&& oppositeJunction.getParent() != null
				&& !getParent().isAnimating() && !getParent().isFlipped()) {
			PointF point1 = this.getPoint1();
			PointF point2 = this.getPoint2();
			float distance1 = MathUtils.distance(point1.x, point1.y,
					staticPoint1.x, staticPoint1.y);
			float distance2 = MathUtils.distance(point2.x, point2.y,
					staticPoint2.x, staticPoint2.y);
			if (distance1 < GameContext.joinDistance
					&& distance2 < GameContext.joinDistance) {
				return true;
			}
		}
		return false;
	}

	public void join(Junction toJunction) {
		if (toJunction != null) {
			oppositeJunction = toJunction;
			// The guard ends the mutual recursion: the second call finds its partner already
			// pointing back.
			if (oppositeJunction.oppositeJunction != this) {
				oppositeJunction.join(this);
			}
		}
	}

	public void savePositions(Piece saver) {
		// The first saver keeps the snapshot until restorePositions clears it, and later calls are
		// ignored.
		if (this.wasSavedBy == null) {
			this.savedX1 = this.getX1();
			this.savedY1 = this.getY1();
			this.savedX2 = this.getX2();
			this.savedY2 = this.getY2();
			this.wasSavedBy = saver;
		}
	}

	public void restorePositions() {
		setPosition(this.savedX1, this.savedY1, this.savedX2, this.savedY2);
		wasSavedBy = null;
	}

	public boolean wasSavedBy(Piece saver) {
		return this.wasSavedBy == saver;
	}

	/**
	 * Converts through the parent each call, so a parent is required and a fresh PointF is
	 * returned.
	 */
	public PointF getPoint1() {
		float[] p1 = getParent().convertLocalToSceneCoordinates(getX1(),
				getY1());

		return new PointF(p1[0], p1[1]);

	}

	public PointF getPoint2() {
		float[] p2 = getParent().convertLocalToSceneCoordinates(getX2(),
				getY2());
		return new PointF(p2[0], p2[1]);
	}

	public Junction getOppositeJunction() {
		return oppositeJunction;
	}

	public PointF getStaticPoint1() {
		return staticPoint1;
	}

	public PointF getStaticPoint2() {
		return staticPoint2;
	}

}
