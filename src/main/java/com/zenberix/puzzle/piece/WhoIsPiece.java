/*
 * Implements a piece drawn with a randomly rotated cover image clipped to its outline, until it is
 * docked, joined or has its power cancelled. At that point it plays a two-stage sprite animation,
 * swaps to the real image between the stages, and then behaves like a parent piece.
 * wasDockedOrCanceled picks which image setEffects draws and is also what isPowerCanceled reports.
 * stayRealImage records that one of those events occurred, so the real image survives the creation
 * animation.
 */
package com.zenberix.puzzle.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.ImageWrapper;
import com.zenberix.puzzle.gameaware.campaign.SimpleCampaignGameAware;
import com.zenberix.puzzle.path.BiggerPath;

import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.util.MathUtils;

public class WhoIsPiece extends Piece implements ICancelablePower{

	/**
	 * While true, setEffects draws the parent's image and dock or join calls go straight to the
	 * parent.
	 */
	private boolean wasDockedOrCanceled = false;
	private boolean cancelAnimationRunning;
	/**
	 * Read when the first stage of the creation animation ends, so a dock, join or cancel during
	 * it keeps the real image.
	 */
	private boolean stayRealImage = false;

	public WhoIsPiece(float pX, float pY, DNA dna, ImageWrapper pImageWrapper, PuzzleGameActivity puzzleGameActivity, PieceCreationParams creationParams) {
		super(pX, pY, dna, pImageWrapper, puzzleGameActivity, creationParams);

		// The creation animation plays only for pieces built after the game has fully loaded.
		if(game.isTotallyLoaded())
			showAppearEffect();
	}


	@Override
	public boolean isPowerCanceled() {
		return wasDockedOrCanceled;
	}

	@Override
	public void cancelPower() {
		cancelAnimationRunning = true;
		stayRealImage = true;
		wasDockedOrCanceled = true;
		becomeNormalEffect(false);
	}


	/**
	 * Awards 10 campaign points and plays frames 0–5. It then redraws with the real image, since
	 * wasDockedOrCanceled is already true, and plays frames 6–8. On the update thread it finally
	 * detaches and unloads the sprite, clears cancelAnimationRunning, and clears joiningPreparing
	 * when unlock is true.
	 */
	private void becomeNormalEffect(final boolean unlock){
		if(game.getGameAware() instanceof SimpleCampaignGameAware){
			SimpleCampaignGameAware campaign = (SimpleCampaignGameAware)game.getGameAware();
			campaign.getPunctuationGameAware().addPunctuation(10, this);
		}
		final AnimatedSprite appearEffect = 
			new AnimatedSprite(0,0,GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_APPEAR).deepCopy());

		appearEffect.animate(new long[]{100,100,100,100,100,100}, 0, 5, 0, new AnimatedSprite.IAnimationListener(){

			@Override
			public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
				// A dock that was deferred in dockToBackground is completed here through the
				// parent's method, bypassing this override.
				if(isDockedToBackground())
					WhoIsPiece.super.dockToBackground();
				setEffects();
				appearEffect.animate(new long[]{100,100,100}, 6, 8, 0, new AnimatedSprite.IAnimationListener(){
					@Override
					public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
						game.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								cancelAnimationRunning = false;
								detachChild(appearEffect);
								BufferObjectManager.getActiveInstance().unloadBufferObject(appearEffect.getVertexBuffer());
								if(unlock)
									joiningPreparing = false;
							}

						});
					}
				});
			}
		});

		BiggerPath bgp = getImageWrapper().getPath();
		float width = bgp.getSquarePieceWidth();
		float height = bgp.getSquarePieceHeight();

		// The sprite is scaled to twice the body diagonal. Example: body 60×80 → diagonal 100;
		// sprite width 50 → scale 4, displayed width 200.
		float diag = (float) Math.sqrt(width*width + height*height);
		appearEffect.setScaleCenter(appearEffect.getWidth()/2, appearEffect.getHeight()/2);
		appearEffect.setScale(2*diag/appearEffect.getWidth());

		// Centres the sprite over the square body, shifted by the path's x/y offset.
		appearEffect.setPosition((width-appearEffect.getWidth())/2 + bgp.getxOffset(), (height-appearEffect.getHeight())/2 + bgp.getyOffset());
		attachChild(appearEffect);
	}

	private void showAppearEffect(){
		final AnimatedSprite appearEffect = 
			new AnimatedSprite(0,0,GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ANIMATION_APPEAR).deepCopy());

		// While the first stage plays, the piece counts as cancelled and shows its real image. At
		// the end, the value falls back to stayRealImage and setEffects redraws.
		wasDockedOrCanceled = true;
		appearEffect.animate(new long[]{100,100,100,100,100,100}, 0, 5, 0, new AnimatedSprite.IAnimationListener(){

			@Override
			public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
				wasDockedOrCanceled = stayRealImage;
				setEffects();
				appearEffect.animate(new long[]{100,100,100}, 6, 8, 0, new AnimatedSprite.IAnimationListener(){
					@Override
					public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
						game.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								detachChild(appearEffect);
								BufferObjectManager.getActiveInstance().unloadBufferObject(appearEffect.getVertexBuffer());
							}

						});
					}
				});
			}
		});

		BiggerPath bgp = getImageWrapper().getPath();
		float width = bgp.getSquarePieceWidth();
		float height = bgp.getSquarePieceHeight();

		float diag = (float) Math.sqrt(width*width + height*height);
		appearEffect.setScaleCenter(appearEffect.getWidth()/2, appearEffect.getHeight()/2);
		appearEffect.setScale(2*diag/appearEffect.getWidth());

		appearEffect.setPosition((width-appearEffect.getWidth())/2 + bgp.getxOffset(), (height-appearEffect.getHeight())/2 + bgp.getyOffset());
		attachChild(appearEffect);
	}

	protected void setEffects(Canvas canvas, Bitmap src){

		if(wasDockedOrCanceled){
			super.setEffects(canvas, src);
		}else{

			// The cover is a square of side diag, so it still fills the piece at any rotation.
			// Example: 30×40 → diag 51, shifted by (10.5, 5.5) to centre it.
			BiggerPath bb = getImageWrapper().getPath();
			canvas.save();
			canvas.clipPath(bb);

			Drawable d = game.getResources().getDrawable(R.drawable.whoispiece);

			int diag = (int) Math.sqrt(getWidth()*getWidth() + getHeight()*getHeight()) + 1;
			// A new angle is drawn on every redraw, so the cover changes each time setEffects
			// runs.
			float random = MathUtils.random(0, 360);
			float cxdist = (diag - getWidth())/2;
			float cydist = (diag - getHeight())/2;
			canvas.rotate(random, getWidth()/2,getHeight()/2);
			canvas.translate(-cxdist, -cydist);
			d.setBounds(0, 0, diag, diag);
			d.draw(canvas);

			//restore canvas state for the final result
			canvas.restore();

			Paint p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(2f);
			p.setColor(Color.DKGRAY);
			p.setAntiAlias(true);

			// The 2px dark-gray outline is drawn after restore, so it is not clipped or rotated.
			canvas.drawPath(bb, p);

		}
	}
	
	@Override
	public boolean cancelAnimationRunning(){
    	return cancelAnimationRunning;
    }

	/**
	 * A first dock while the cover is shown plays the reveal animation and finishes docking when
	 * the first stage ends; later docks go straight to the parent.
	 */
	public void dockToBackground(){
		stayRealImage = true;
		if(wasDockedOrCanceled){
			super.dockToBackground();
		}else{
			prepareDockToBackground();
			wasDockedOrCanceled = true;
			becomeNormalEffect(false);
		}

	}

	@Override
	public void joinedTo(Piece piece) {

		boolean powerCanceled = isPowerCanceled();
		stayRealImage = true;
		if(powerCanceled){
			super.joinedTo(piece);
		}else{
			// joiningPreparing stays true until the animation ends, because
			// becomeNormalEffect(true) clears it then; the parent's joinedTo is not called on this
			// path.
			joiningPreparing = true;
			wasDockedOrCanceled = true;
			becomeNormalEffect(true);
			setZIndexDirect(-5);
		}
	}


}
