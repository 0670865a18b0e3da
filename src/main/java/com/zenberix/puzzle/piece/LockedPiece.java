/*
 * Implements a puzzle piece held by chains. Each side recorded as an effect junction gets a
 * scaled, rotated chain sprite. While any effect junction remains, the piece ignores touches,
 * keeps z-index 1, skips docking and reports LockedPiece as its join class. createdFrom(Piece)
 * marks every side as an effect junction and may show a join hint guarded by a static flag.
 * createdFrom(Piece, Piece) copies the surviving effect junctions and chain sprites from the
 * locked source. cancelPower clears the junctions and shatters each visible chain into four
 * fragments that fly off and are removed on the update thread.
 */
package com.zenberix.puzzle.piece;

import com.zenberix.aeexp.modifier.DisappearModifier;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.path.BiggerPath;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveByModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.RotationByModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;

public class LockedPiece extends EffectJunctionPiece implements ICancelablePower {
	/**
	 * Holds one sprite per chain, whether created here or moved in from a source piece; each
	 * sprite's user data is its Junction. Broken chains stay in the list and stay attached, only
	 * hidden.
	 */
	private List<AnimatedSprite> chains = new ArrayList<AnimatedSprite>();
	private Sound soundChainOut;
	private Sound soundChainBreak;

	public LockedPiece(float pX, float pY, DNA pDNA,
			ImageWrapper pImageWrapper, PuzzleGameActivity pGame,
			PieceCreationParams pCreationParams) {
		super(pX, pY, pDNA, pImageWrapper, pGame, pCreationParams);

		soundChainOut = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_CHAINOUT);
		soundChainBreak = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_CHAINBREAK);
	}

	/**
	 * Static, so it is shared by every LockedPiece: once any piece has shown or broken the join
	 * hint, createdFrom(Piece) stops showing it.
	 */
	private static boolean joinHintShown = false;

	@Override
	public void checkHints(String hints) {

		// The hint list is matched against the decimal text of the resource id, so a longer id
		// that contains these digits would also match.
		if (hints.contains(String.valueOf(R.string.pHint4)))
			joinHintShown = true;
		super.checkHints(hints);
	}

	@Override
	public void inheritedHint(PieceHint ph) {
		// Adopting the join hint as a child lets cancelPower and breakChain later recognise it by
		// checking that its parent is this piece.
		if (ph.getHintId() == (R.string.pHint4))
			attachChild(ph);

		super.inheritedHint(ph);
	}

	@Override
	public int getPriority() {
		return 30;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class getDefaultJoinClass() {

		// While any effect junction remains, joins produce another LockedPiece; once the power is
		// canceled the parent's join class applies.
		if (this.isPowerCanceled()) {
			return super.getDefaultJoinClass();
		}

		return LockedPiece.class;
	}

	@Override
	public boolean isPowerCanceled() {
		return this.getEffectJunctions().isEmpty();
	}

	@Override
	public void cancelPower() {
		// The flag is true only during this synchronous call, because breakChain merely starts the
		// fragment modifiers.
		cancelAnimationRunning = true;

		// Debemos eliminar el hint
		PieceHint ph = getHint();
		if (ph != null && ph.getHintId() == R.string.pHint4
				&& ph.getParent() == this) {
			ph.terminate(false);
		}

		// Clearing first means isLocked and isPowerCanceled already see an unlocked piece while
		// the chains are breaking.
		this.getEffectJunctions().clear();
		for (AnimatedSprite chain : this.chains) {
			if (chain.isVisible())
				this.breakChain(chain);
		}

		cancelAnimationRunning = false;
	}

	private void addAnimatedChain(Junction j) {

		// Only single-DNA pieces build chains here; merged pieces receive theirs through
		// addAnimatedChainsFrom.
		if (this.getDNA().isASingleDNA() == false)
			return;

		// Añadimos un eslabón para cada junction
		AnimatedSprite chain = new AnimatedSprite(0, 0,
				GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_CHAIN).deepCopy());
		// A 8 fotos por segundo
		chain.animate(new long[] { 125, 125, 125, 125, 125, 125, 125, 125, 125 }, 0,
				8, false);
		attachChild(chain);
		this.soundChainOut.play();

		BiggerPath path = this.getImageWrapper().getPath();

		// Dependiendo del lado, tendremos que posicionarlo de una manera u otra
		float pRotation = 0, pX = 0, pY = 0, pSafeY = (chain
				.getHeight() - 129) / 2, pSafeX = 15;
		// Rotating and scaling about the top-left corner makes pX and pY the sprite's origin,
		// which is why the rotated cases add the scaled width or height.
		chain.setScaleCenter(0, 0);
		chain.setRotationCenter(0, 0);

		// 1/20avo de distancia para evitar solapamiento
		float fix = Math.max(getWidth(), getHeight()) / 20;

		// Equal x coordinates mean a vertical side: at xOffset it is the left edge, otherwise the
		// right. The horizontal test below is separate, so a zero-length junction would pass both.
		if (j.getX1() == j.getX2()) {
			// Lado vertical

			// Necesitamos escalar la cadena
			chain
					.setScale((path.getSquarePieceHeight() - 2 * fix) / 129
							);

			if (j.getX1() - path.getxOffset() == 0) {
				// A la izquierda
				pRotation = 0;
				pX = -chain.getWidthScaled() + path.getxOffset();
				pY = path.getyOffset();

				// Compensamos el tamaño
				pX += chain.getScaleX() * pSafeX;
				pY -= chain.getScaleY() * pSafeY;

				// Y la separación de fix
				pX += fix;
				pY += fix;

			} else {
				// A la derecha
				pRotation = 180;
				pX = path.getxOffset() + path.getSquarePieceWidth()
						+ chain.getWidthScaled();
				pY = path.getyOffset() + chain.getHeightScaled();

				// Compensamos el tamaño
				pX -= chain.getScaleX() * pSafeX;
				pY -= chain.getScaleY() * pSafeY;

				// Y la separación de fix
				pX -= fix;
				pY += fix;
			}

		}

		if (j.getY1() == j.getY2()) {
			// Lado horizontal, así que la cadena la rotaremos 90º

			// Necesitamos escalar la cadena
			chain
					.setScale((path.getSquarePieceWidth() - 2 * fix) / 129
							);

			if (j.getY1() - path.getyOffset() == 0) {
				// Arriba
				pRotation = 90;
				pX = path.getxOffset() + chain.getHeightScaled();
				pY = path.getyOffset() - chain.getWidthScaled();

				// Compensamos el tamaño
				pX -= chain.getScaleY() * pSafeY;
				pY += chain.getScaleX() * pSafeX;

				// Y la separación de fix
				pX += fix;
				pY += fix;

			} else {
				// Abajo
				pRotation = 270;
				pX = path.getxOffset();
				pY = path.getyOffset() + path.getSquarePieceHeight()
						+ chain.getWidthScaled();

				// Compensamos el tamaño
				pX -= chain.getScaleY() * pSafeY;
				pY -= chain.getScaleX() * pSafeX;

				// Y la separación de fix
				pX += fix;
				pY -= fix;
			}

		}
		// The junction is stored on the sprite so that addAnimatedChainsFrom can later test
		// whether that side is still an effect junction.
		chain.setRotation(pRotation);
		chain.setPosition(pX, pY);
		chain.setUserData(j);
		this.chains.add(chain);
	}

	private void breakChain(AnimatedSprite chain) {
		// Debemos eliminar el hint
		PieceHint ph = getHint();
		// Breaking a chain removes the join hint and sets the shared flag, so no later piece shows
		// it again.
		if (ph != null && ph.getHintId() == R.string.pHint4
				&& ph.getParent() == this) {
			joinHintShown = true;
			ph.terminate(true);
		}

		// Comprobamos si podemos añadir puntos
		if (game.getGameAware() instanceof SimpleCampaignGameAware) {
			SimpleCampaignGameAware campaign = (SimpleCampaignGameAware) game
					.getGameAware();

			// Puntuación
			campaign.getPunctuationGameAware().addPunctuation(10, this);
		}
		
		// Anchor points in the chain's unscaled local space, one per fragment. Each fragment is
		// placed so that its own anchor sits at that point's scene position, then scaled and
		// rotated about it to match the chain.
		final float[][] partPos = { { 80, 35 }, { 58, 65 }, { 58, 109 },
				{ 84, 132 } };
		for (int i = 0; i < 4; i++) {
			final AnimatedSprite aChain = new AnimatedSprite(0, 0,
					GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_CHAIN)
							.deepCopy());
			aChain.setCurrentTileIndex(i + 9);

			// Debemos posicionarlo en el lugar que le corresponde
			float[] pos = chain.convertLocalToSceneCoordinates(partPos[i][0],
					partPos[i][1]);
			aChain.setPosition(pos[0] - partPos[i][0], pos[1] - partPos[i][1]);
			aChain.setRotationCenter(partPos[i][0], partPos[i][1]);
			aChain.setScaleCenter(partPos[i][0], partPos[i][1]);
			aChain.setScale(chain.getScaleX());
			aChain.setRotation(chain.getRotation());
			// Fragments go to the parent with a high z-index so they stay visible above the pieces
			// while the locked piece itself changes.
			aChain.setZIndex(2000);

			// Adjuntamos el trozo de cadena al padre
			this.getParent().attachChild(aChain);

			// A un ángulo random
			float angle = MathUtils.random(360, 720);

			// Y la alejaremos en una dirección aleatoria
			float moveX = 0, moveY = 0;

			// Each axis moves independently between half and one full piece size, with a random
			// sign; e.g. for width 200, moveX falls in [-200, -100] or [100, 200].
			if (MathUtils.RANDOM.nextBoolean())
				moveX = MathUtils.random(-1 * getWidth(), -0.5f * getWidth());
			else
				moveX = MathUtils.random(0.5f * getWidth(), 1 * getWidth());
			if (MathUtils.RANDOM.nextBoolean())
				moveY = MathUtils.random(-1 * getHeight(), -0.5f * getHeight());
			else
				moveY = MathUtils.random(0.5f * getHeight(), 1 * getHeight());

			// Move and spin last 1 s, and the fade starts at 2/3 s and lasts 1/3 s, so the
			// fragment vanishes just as it stops.
			IEntityModifier chainBreak = new ParallelEntityModifier(
					new MoveByModifier(1, moveX, moveY),
					new RotationByModifier(1, angle), new SequenceEntityModifier(
							new DelayModifier(2 / 3f), new DisappearModifier(
									1 / 3f)));

			chainBreak.setRemoveWhenFinished(true);

			chainBreak.addModifierListener(new IModifier.IModifierListener<IEntity>() {

				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
				}

				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {

					// Eliminamos el trozo de cadena
					game.runOnUpdateThread(new Runnable() {

						public void run() {
							aChain.detachSelf();
							BufferObjectManager.getActiveInstance()
									.unloadBufferObject(
											aChain.getVertexBuffer());
						}
					});
				}
			});

			aChain.registerEntityModifier(chainBreak);

			// Sfx de la rotura
			this.soundChainBreak.play();
		}

		// The original chain is only hidden; joinedTo's update handler waits on exactly this
		// visibility.
		chain.setVisible(false);
	}

	private void addAnimatedChainsFrom(LockedPiece p) {

		// Offset between the two pieces' rectangles, used to re-express the source chains in this
		// piece's local space; e.g. lefts 300 and 200 give cx = 100.
		float cx = p.getImageWrapper().getPath().getPieceRect().left
				- this.getImageWrapper().getPath().getPieceRect().left;
		float cy = p.getImageWrapper().getPath().getPieceRect().top
				- this.getImageWrapper().getPath().getPieceRect().top;

		for (AnimatedSprite chain : p.chains) {
			chain.setPosition(chain.getX() + cx, chain.getY() + cy);
			chain.detachSelf();
			this.chains.add(chain);
			attachChild(chain);

			// A visible chain whose junction is not among this piece's effect junctions, such as a
			// side that became internal, breaks at once.
			if (chain.isVisible())
				if (!this.getEffectJunctions().contains(chain.getUserData()))
					this.breakChain(chain);
		}
	}

	@Override
	public boolean isCulled(Camera pCamera) {

		float scale = 1;

		float left = pCamera.getMinX() / scale;
		float top = pCamera.getMinY() / scale;
		float right = pCamera.getMaxX() / scale;
		float bottom = pCamera.getMaxY() / scale;

		// With a rotated camera, the bounds widen horizontally and narrow vertically by half the
		// height-width difference; e.g. 480x800 gives 160.
		if (pCamera.getRotation() != 0) {
			float amountWidth2Height = (pCamera.getHeight() - pCamera
					.getWidth()) / 2;
			left -= amountWidth2Height;
			top += amountWidth2Height;
			right += amountWidth2Height;
			bottom -= amountWidth2Height;
		}

		// Extra margin of one piece size around the piece
		float absoluteExtraPx = Math.max(game.getGameAware().getGameMeasure().pieceWidth, game.getGameAware().getGameMeasure().pieceHeight);
		// Margins are asymmetric: right and bottom use W2, left and top use H2. Example: a 100x60
		// piece with extra 100 gives W2 = 200 and H2 = 120.
		float absoluteExtraW2Pixels = Math.max(this.mWidth, this.mHeight)
				+ absoluteExtraPx, absoluteExtraH2Pixels = Math
				.abs(this.mHeight - this.mWidth) / 2 + absoluteExtraPx;

		float thisX = mX, thisY = mY;

		boolean pCulled = thisX - absoluteExtraH2Pixels > right
				|| thisY - absoluteExtraH2Pixels > bottom
				|| thisX + absoluteExtraW2Pixels < left
				|| thisY + absoluteExtraW2Pixels < top;

		if (this.mTranslation3DEnable) {
			// In 3D translation mode a piece pushed past z 400 is culled even when on screen.
			return (pCulled) ? true : this.mZ > 400;
		} else {
			return pCulled;
		}
	}

	@Override
	public void addEffectJunctions(Junction j) {
		super.addEffectJunctions(j);
		// Every new effect junction forces z-index 1 and adds its chain sprite.
		this.mZIndex = 1;

		this.addAnimatedChain(j);
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
			float pTouchAreaLocalX, float pTouchAreaLocalY) {

		// Returning false lets the touch pass through to other areas instead of being consumed.
		if (isLocked())
			return false;

		return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX,
				pTouchAreaLocalY);
	}

	@Override
	public boolean isLocked() {

		// Calling isLocked also resets the z-index to 1 while any effect junction remains.
		if (this.getEffectJunctions().size() > 0) {
			this.mZIndex = 1;
			return true;
		}

		return super.isLocked();
	}

	@Override
	public void createdFrom(Piece joinPiece, Piece oppositePiece) {
		super.createdFrom(joinPiece, oppositePiece);

		LockedPiece lockedSource = null;
		// If oppositePiece is not a LockedPiece, joinPiece must be one, or the cast throws.
		if (oppositePiece instanceof LockedPiece)
			lockedSource = (LockedPiece) oppositePiece;
		else
			lockedSource = (LockedPiece) joinPiece;

		// Only sides the new piece shares with the source's effect list stay chained; indexOf
		// compares with equals.
		for (Junction j : this.getJunctions()) {
			List<Junction> l = lockedSource.getEffectJunctions();
			if (l.indexOf(j) != -1) {
				this.addEffectJunctions(j);
			}
		}

		// Addanimated chains
		this.addAnimatedChainsFrom(lockedSource);

	}

	@Override
	public void createdFrom(Piece p) {
		super.createdFrom(p);

		if (joinHintShown == false && this.getHint() == null) {
			this.showHint(R.string.pHint4);
		}

		// A freshly created piece is chained on every side.
		for (Junction j : this.getJunctions()) {
			this.addEffectJunctions(j);
		}
	}

	@Override
	protected void onFreeDone() {

		for (AnimatedSprite as : this.chains) {
			// Only chains still parented here are released; chains moved by addAnimatedChainsFrom
			// belong to another piece.
			if (as.getParent() == this) {
				BufferObjectManager.getActiveInstance().unloadBufferObject(
						as.getVertexBuffer());
			}
		}

		super.onFreeDone();
	}

	@Override
	public void prepareDockToBackground() {

		if (this.getEffectJunctions().isEmpty()) {
			super.prepareDockToBackground();
		}
	}

	@Override
	public void dockToBackground() {
		if (this.getEffectJunctions().isEmpty()) {
			super.dockToBackground();
		} else {
			// While locked, the piece stays where it is and only reapplies its effects.
			setEffects();
		}
	}

	@Override
	public void joinedTo(Piece p) {
		// Only a higher-priority partner can break the chains; otherwise, or once the power is
		// gone, the normal join runs.
		if (p.getPriority() > this.getPriority() && !this.isPowerCanceled()) {

			if (p.getDefaultJoinClass().equals(Piece.class)) {
				super.joinedTo(p);
			} else {

				// joiningPreparing stays true until the handler sees no visible child, which
				// cancelPower below brings about by hiding the chains; the handler then removes
				// itself.
				this.joiningPreparing = true;

				this.setZIndexDirect(-5);

				IUpdateHandler chainsBroken = new IUpdateHandler() {

					public void reset() {
					}

					public void onUpdate(float pSecondsElapsed) {

						for (int i = 0; i < getChildCount(); i++)
							if (getChild(i).isVisible())
								return;

						// Ok, las cadenas se han roto
						joiningPreparing = false;
						LockedPiece.this.unregisterUpdateHandler(this);
					}
				};

				registerUpdateHandler(chainsBroken);

				// Registered before canceling, so the handler's first update already finds the
				// chains hidden.
				this.cancelPower();
			}
		} else {
			super.joinedTo(p);
		}
	}

	@Override
	public boolean cancelAnimationRunning() {
		return cancelAnimationRunning;
	}

	private boolean cancelAnimationRunning = false;

}
