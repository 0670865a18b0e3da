/*
 * Draws a chain of animated rays through the pieces joined by junctions to one starting piece. The
 * start is the effect's container when it is an EffectPiece; otherwise it is a randomly picked
 * eligible piece, and the shine sprite first flies to that piece. Each ray grows part by part
 * toward its target, and once it reaches full length it spawns the next ray, from that target to
 * the next joined piece. The last ray leads back to the starting piece. Rays recompute their
 * geometry every frame so they follow moving pieces. Finalization, or a piece leaving the scene,
 * makes them shrink away and unload their buffers.
 */
package com.zenberix.puzzle.piece.effect;

import android.graphics.RectF;

import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.EffectPiece;
import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.LockedPiece;
import com.zenberix.puzzle.piece.Piece;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveByModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class RevealJoinedPiecesEffect extends BaseEffect {

	/**
	 * Piece the ray chain starts from and returns to; it stays null when no eligible piece exists.
	 */
	private Piece containerPiece;

	public void initialization(PuzzleGameActivity game, IEntity container) {
		super.initialization(game, container);
		// A duration already set on the effect is kept; otherwise the effect lasts 10 seconds.
		if (!durationSetted) {
			duration = 10.0f;
		}
	}

	/**
	 * Every ray spawned by this effect, so finalization and a detached piece can shrink them all.
	 */
	private List<RayEntity> rays = new ArrayList<RayEntity>();

	@Override
	public IEffect.Color getEffectColor() {
		return new IEffect.Color(1.0f, 1.0f, 1.0f, 0.0f);
	}

	@Override
	public void finalization() {
		// Destroying only flags each ray; the ray then removes its parts over later frames and
		// detaches itself.
		for (final RayEntity ray : rays) {
			ray.destroyRay();
		}
	}

	/**
	 * Spawns the ray from initPiece to finalPiece, where ind is finalPiece's position in
	 * joinedPieces. A ray that ends at the starting piece gets no listener, so the chain stops
	 * there.
	 */
	private void spawnRay(final List<Piece> joinedPieces, int ind, Piece initPiece, Piece finalPiece) {
		IEntityModifier.IEntityModifierListener listener = null;
		if (finalPiece != containerPiece) {
			listener = new IEntityModifier.IEntityModifierListener() {
				int index;
				{
					// Copies ind into the listener's own field, so the value is read when the ray
					// finishes growing, not when it is created.
					index = ind;
				}
				@Override
				public void onModifierStarted(final IModifier<IEntity> pModifier, final IEntity pItem) {}
				@Override
				public void onModifierFinished(final IModifier<IEntity> pModifier, final IEntity pItem) {
					// After the last joined piece the next target wraps to the starting piece.
					// With 3 joined pieces, the ray to index 2 spawns a ray from index 2 back to
					// containerPiece.
					Piece piece = index + 1 == joinedPieces.size() ? containerPiece : joinedPieces.get(index + 1);
					spawnRay(joinedPieces, index + 1, joinedPieces.get(index), piece);
				}
			};
		}
		RayEntity ray = new RayEntity(initPiece, finalPiece, listener);
		game.getEngine().getScene().attachChild(ray);
		rays.add(ray);
	}

	private void findStartingPiece() {
		List<Piece> validPieces = new ArrayList<Piece>();
		// Iterates over a copy of GameContext.pieces rather than the shared list itself.
		List<Piece> gamePiece = new ArrayList<Piece>(GameContext.pieces);
		int insideCameraViewPort = -1;
		for (Piece piece : gamePiece) {
			// A piece qualifies only if it is not locked (a LockedPiece counts even when locked),
			// is not docked to the background, is not animating, and has at least one junction.
			if (!(piece.isLocked() && !(piece instanceof LockedPiece)) && !piece.isDockedToBackground()
					&& !piece.isAnimating() && !piece.getJunctions().isEmpty()) {
				if (!piece.isCulled(game.getEngine().getCamera())) {
					// On-camera pieces go to the front of the list, and the counter ends as the
					// index of the last of them. With 3 visible and 2 culled pieces the list is
					// [v3, v2, v1, c1, c2] and the counter is 2.
					insideCameraViewPort++;
					validPieces.add(0, piece);
				} else {
					validPieces.add(piece);
				}
			}
		}
		if (!validPieces.isEmpty()) {
			// When no qualifying piece is on camera, any qualifying piece may be picked; otherwise
			// the pick is limited to the visible block at the front.
			if (insideCameraViewPort == -1) {
				containerPiece = validPieces.get(MathUtils.random(0, validPieces.size() - 1));
			} else {
				containerPiece = validPieces.get(MathUtils.random(0, insideCameraViewPort));
			}
		}
	}

	@Override
	public void applyEffectAnimation(final AnimatedSprite shine) {
		super.applyEffectAnimation(shine);
		List<Junction> junctions;
		// An EffectPiece container is itself the start and is reached immediately. Any other
		// container needs a piece to be searched for.
		if (container instanceof EffectPiece) {
			containerPiece = (Piece) container;
			junctions = ((EffectPiece) container).getJunctionsDirect();
		} else {
			containerPiece = null;
			findStartingPiece();
			// With no eligible piece the shine is removed on the update thread and no rays are
			// made.
			if (containerPiece == null) {
				game.runOnUpdateThread(new Runnable() {
					public void run() {
						shine.detachSelf();
						BufferObjectManager.getActiveInstance().unloadBufferObject(shine.getVertexBuffer());
					};
				});
				return;
			}
			junctions = containerPiece.getJunctions();
		}
		final List<Piece> joinedPieces = new ArrayList<Piece>();
		// The pieces to visit, in junction order: the owner of each junction's opposite side.
		for (Junction junction : junctions) {
			joinedPieces.add(junction.getOppositeJunction().getParent());
		}
		// Starts the first ray toward joinedPieces.get(0), then fades the shine out over 0.3 s and
		// unloads it on the update thread.
		final IEntityModifier.IEntityModifierListener spawnRayReady = new IEntityModifier.IEntityModifierListener() {

			@Override
			public void onModifierStarted(final IModifier<IEntity> pModifier, final IEntity pItem) {}

			@Override
			public void onModifierFinished(final IModifier<IEntity> pModifier, final IEntity pItem) {
				spawnRay(joinedPieces, 0, containerPiece, joinedPieces.get(0));
				IEntityModifier modifier = new AlphaModifier(0.3f, shine.getAlpha(), 0.0f);
				modifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
					@Override
					public void onModifierStarted(final IModifier<IEntity> pModifier, final IEntity pItem) {}
					@Override
					public void onModifierFinished(final IModifier<IEntity> pModifier, final IEntity pItem) {
						game.runOnUpdateThread(new Runnable() {
							public void run() {
								shine.detachSelf();
								BufferObjectManager.getActiveInstance().unloadBufferObject(shine.getVertexBuffer());
							};
						});
					}
				});
				shine.registerEntityModifier(modifier);
			}
		};
		if (container instanceof EffectPiece) {
			// For an EffectPiece the shine is not moved, so the rays start at once.
			spawnRayReady.onModifierFinished(null, null);
		} else {
			float[] sceneToCancelPos;
			BiggerPath fromPath = containerPiece.getImageWrapper().getPath();
			// The target point is the piece's local centre: the centre of the bounds for a
			// compound path, otherwise offset plus half the square size. It is then converted to
			// scene coordinates.
			if (fromPath.isCompoundPath()) {
				RectF computedRect = new RectF();
				fromPath.computeBounds(computedRect, false);
				sceneToCancelPos = containerPiece.convertLocalToSceneCoordinates(computedRect.centerX(),
						computedRect.centerY()).clone();
			} else {
				sceneToCancelPos = containerPiece.convertLocalToSceneCoordinates(
						fromPath.getxOffset() + fromPath.getSquarePieceWidth() / 2.0f,
						fromPath.getyOffset() + fromPath.getSquarePieceHeight() / 2.0f).clone();
			}
			float dx = sceneToCancelPos[0] - shineScenePos[0];
			float dy = sceneToCancelPos[1] - shineScenePos[1];
			// Moves the shine by the scene-space gap over 0.3 s; the rays start only when this
			// move finishes.
			IEntityModifier move = new MoveByModifier(0.3f, dx, dy);
			move.setRemoveWhenFinished(true);
			move.addModifierListener(spawnRayReady);
			shine.registerEntityModifier(move);
		}
	}

	/**
	 * A single ray from iPiece to fPiece. Its parts are laid out along the local x axis from the
	 * origin, then the entity is rotated toward the target and stretched on x to match the
	 * distance.
	 */
	private class RayEntity extends Entity {

		/**
		 * Step between consecutive parts (half a tile width); intervalLeft is the rest of the tile
		 * that sticks out past the last step.
		 */
		float intervalLength;
		float intervalLeft;
		/**
		 * Target part count; zero while the ray is being destroyed.
		 */
		float amountRays;
		float distance;
		float scale;
		float mHeight;
		final float RAY_ANIMATION_OFFSET = 0.0f;
		final Piece iPiece, fPiece;
		List<AnimatedSprite> rayParts = new ArrayList<AnimatedSprite>();
		/**
		 * Detached parts kept for reuse, so a growing ray does not allocate a sprite again.
		 */
		List<AnimatedSprite> createdParts = new LinkedList<AnimatedSprite>();
		float fPos[], iPos[];
		float fPiecePos[], iPiecePos[];
		private Sprite rayLight;
		private boolean mDestroyRay;
		/**
		 * Fired once, when the ray first reaches its full part count; it is then cleared.
		 */
		IEntityModifier.IEntityModifierListener rayFittedListener;

		public RayEntity(Piece initPiece, Piece finalPiece, IEntityModifier.IEntityModifierListener rayFittedListener) {
			super();
			iPiece = initPiece;
			fPiece = finalPiece;
			this.rayFittedListener = rayFittedListener;
			setZIndex(1500);
			// calculateRay needs intervalLength and mHeight, which rayMaker's initializer has
			// already set: field initializers run before this constructor body.
			calculatePositions();
			calculateRay();
			registerUpdateHandler(rayMaker);
		}

		/**
		 * Fades rayLight in and out over 0.6 s, showing it only while the fade runs.
		 */
		private void animateRayLight() {
			IEntityModifier rayLightModifier = new SequenceEntityModifier(new AlphaModifier(0.3f, 0.0f, 1.0f),
					new AlphaModifier(0.3f, 1.0f, 0.0f));
			rayLightModifier.setRemoveWhenFinished(true);
			rayLight.registerEntityModifier(rayLightModifier);
			rayLightModifier.addModifierListener(new IModifier.IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					rayLight.setVisible(true);
				}
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					rayLight.setVisible(false);
				}
			});
		}

		/**
		 * Stores each piece's centre in its own local coordinates; calculateRay converts them to
		 * scene coordinates every frame.
		 */
		private void calculatePositions() {
			BiggerPath iFromPath = iPiece.getImageWrapper().getPath();
			if (iFromPath.isCompoundPath()) {
				RectF computedRect = new RectF();
				iFromPath.computeBounds(computedRect, false);
				iPos = new float[] { computedRect.centerX(), computedRect.centerY() };
			} else {
				iPos = new float[] { iFromPath.getxOffset() + iFromPath.getSquarePieceWidth() / 2.0f,
						iFromPath.getyOffset() + iFromPath.getSquarePieceHeight() / 2.0f };
			}

			BiggerPath fFromPath = fPiece.getImageWrapper().getPath();
			if (fFromPath.isCompoundPath()) {
				RectF computedRect = new RectF();
				fFromPath.computeBounds(computedRect, false);
				fPos = new float[] { computedRect.centerX(), computedRect.centerY() };
			} else {
				fPos = new float[] { fFromPath.getxOffset() + fFromPath.getSquarePieceWidth() / 2.0f,
						fFromPath.getyOffset() + fFromPath.getSquarePieceHeight() / 2.0f };
			}

		}

		private void calculateRay() {
			if (mDestroyRay) {
				// A zero target makes onUpdate remove parts until none are left.
				amountRays = 0;
			} else {
				// The converted points are cloned because the next conversion may overwrite the
				// returned array.
				iPiecePos = iPiece.convertLocalToSceneCoordinates(iPos[0], iPos[1]).clone();
				fPiecePos = fPiece.convertLocalToSceneCoordinates(fPos[0], fPos[1]).clone();
				float dx = fPiecePos[0] - iPiecePos[0];
				float dy = fPiecePos[1] - iPiecePos[1];
				distance = (float) Math.sqrt(dx * dx + dy * dy);
				float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
				setRotation(angle);
				// Shifts up by half the height so the rotation and scale centre, at (0,
				// mHeight/2), sits on the start piece's centre.
				setPosition(iPiecePos[0] - RAY_ANIMATION_OFFSET, iPiecePos[1] - mHeight / 2);
				// Parts overlap by half a tile. With tile width 40, the interval is 20, and a
				// distance of 105 gives round(5.25) = 5 parts. A distance under 10 would round to
				// 0, so the minimum is 1.
				amountRays = Math.round(distance / intervalLength);
				if (amountRays == 0) {
					amountRays = 1;
				}
				// The laid-out length is amountRays steps plus the overhang of the last tile. In
				// the example that is 5 × 20 + 20 = 120, so scale = 105 / 120 = 0.875.
				scale = distance / (amountRays * intervalLength + intervalLeft);
			}
		}

		final IUpdateHandler rayMaker = new IUpdateHandler() {

			RectangleVertexBuffer sharedBuffer;
			// Three copies of the ray texture, each starting on a different tile, so neighbouring
			// parts do not show the same frame.
			TiledTextureRegion[] rayRegions = new TiledTextureRegion[] {
					GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_RAY).deepCopy(),
					GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_RAY).deepCopy(),
					GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_RAY).deepCopy() };
			float rayLength;
			float rayPartsToSpawn, rayPartsToDelete;
			// Parts are added, or removed during destruction, at about 10 per second. The
			// fractional remainder carries over between frames.
			final float RAYPARTS_PER_SECOND = 10;
			{
				rayLight = new Sprite(0, 0, GameTexturesManager.getDefLibrary().get(GameTexturesManager.ANIMATION_RAYLIGHT));
				rayLight.setVisible(false);
				rayRegions[0].setCurrentTileIndex(0);
				rayRegions[1].setCurrentTileIndex(1);
				rayRegions[2].setCurrentTileIndex(2);
				// The ray's height and spacing come from the ray tile size. The scale and rotation
				// centre is put at the left middle, and the light is centred on it.
				mHeight = rayRegions[0].getTileHeight();
				intervalLength = rayRegions[0].getTileWidth() * 0.5f;
				intervalLeft = rayRegions[0].getTileWidth() - intervalLength;
				setScaleCenter(0, mHeight / 2);
				setRotationCenter(mScaleCenterX, mScaleCenterY);
				rayLight.setPosition(mScaleCenterX - rayLight.getWidth() / 2, mScaleCenterY - rayLight.getHeight() / 2);
				attachChild(rayLight);
				animateRayLight();
			}

			@Override
			public void reset() {}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				int rayPartsCount = rayParts.size();
				// Copies the per-frame scale from calculateRay onto the entity.
				if (scale != getScaleX()) {
					setScaleX(scale);
				}
				if (rayPartsCount < amountRays) {
					// At most one part is added per frame, and only once a whole part's worth of
					// time has built up.
					rayPartsToSpawn += RAYPARTS_PER_SECOND * pSecondsElapsed;
					if (rayPartsToSpawn < 1) {
						return;
					} else {
						rayPartsToSpawn -= 1;
					}
					AnimatedSprite rayPart;
					// The first part created owns the vertex buffer, later new parts share it, and
					// pooled parts are reused first.
					if (sharedBuffer == null) {
						rayPart = new AnimatedSprite(0, 0, rayRegions[rayPartsCount % 3]);
						sharedBuffer = rayPart.getVertexBuffer();
					} else if (createdParts.isEmpty()) {
						rayPart = new AnimatedSprite(0, 0, rayRegions[rayPartsCount % 3], sharedBuffer);
					} else {
						rayPart = createdParts.get(0);
						createdParts.remove(0);
					}
					// Only the first three parts are animated at 100 ms per frame.
					if (rayPartsCount < 3) {
						rayPart.animate(100);
					}
					rayPart.setPosition(rayLength, 0);
					rayLength += intervalLength;
					attachChild(rayPart);
					rayParts.add(rayPart);
				} else if (rayFittedListener != null && !mDestroyRay) {
					rayFittedListener.onModifierFinished(null, RayEntity.this);
					rayFittedListener = null;
					rayLight.setPosition(rayLength - rayLight.getWidth() / 2, mScaleCenterY - rayLight.getHeight() / 2);
					animateRayLight();
				}
				// When the target drops, for example because the pieces moved closer, one part is
				// removed per frame. During destruction removal follows the 10-per-second rate.
				if (rayPartsCount > amountRays) {
					if (mDestroyRay) {
						rayPartsToDelete += RAYPARTS_PER_SECOND * pSecondsElapsed;
						if (rayPartsToDelete < 1) {
							return;
						} else {
							rayPartsToDelete -= 1;
						}
					}
					AnimatedSprite lastRay = rayParts.get(rayPartsCount - 1);
					rayParts.remove(rayPartsCount - 1);
					lastRay.detachSelf();
					rayLength -= intervalLength;
					// Removed parts go to the front of the pool and are reused first.
					createdParts.add(0, lastRay);
				}
				// Once no parts remain, the ray detaches and unloads its buffers on the update
				// thread.
				if (rayPartsCount == 0 && mDestroyRay) {
					game.runOnUpdateThread(new Runnable() {
						public void run() {
							RayEntity.this.detachSelf();
							createdParts.clear();
							BufferObjectManager.getActiveInstance().unloadBufferObject(sharedBuffer);
							BufferObjectManager.getActiveInstance().unloadBufferObject(rayLight.getVertexBuffer());
						};
					});
				}
			}

		};

		@Override
		protected void onManagedUpdate(float pSecondsElapsed) {
			super.onManagedUpdate(pSecondsElapsed);
			// If either end piece has left the scene graph, every ray of this effect is destroyed,
			// not only this one.
			if (!iPiece.hasParent() || !fPiece.hasParent()) {
				for (RayEntity ray : rays) {
					ray.destroyRay();
				}
			}
			// Recomputed every frame so the ray follows its pieces while they move.
			calculateRay();
		}

		public void destroyRay() {
			mDestroyRay = true;
		}

	}

}
