/*
 * Sets up the classic puzzle mode as a CompoundGameAware of five sub-awares, among them the entry
 * animation and the punctuation and hint parts. It also scores piece joins and shows a panel when
 * the game ends. On each join it records where junctions were and tells the punctuation part how
 * many closed and where. When the game finishes, the calling thread waits for the punctuation
 * display to end and saves records. It then builds a three-button panel on the update thread, and
 * later camera moves keep that panel pinned to the top centre of the view.
 */
package com.zenberix.puzzle.gameaware.classic;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.aeexp.camara.SmoothCamera;
import com.zenberix.aeexp.component.OptionsPanel;
import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.component.button.ButtonSelector;
import com.zenberix.puzzle.GameSoundsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.component.box.HintData;
import com.zenberix.puzzle.gameaware.CameraControllerGameAware;
import com.zenberix.puzzle.gameaware.CompoundGameAware;
import com.zenberix.puzzle.gameaware.HintGameAware;
import com.zenberix.puzzle.gameaware.IGameAware;
import com.zenberix.puzzle.gameaware.PunctuationGameAware;
import com.zenberix.puzzle.gameaware.TimeCounterGameAware;
import com.zenberix.puzzle.piece.Junction;
import com.zenberix.puzzle.piece.Piece;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.primitive.Rectangle;

public class ClassicGameAware extends CompoundGameAware {
	protected Sound soundTapOut = GameSoundsManager.getDefLibrary().get(GameSoundsManager.SOUND_TAPOUT);
	protected PunctuationGameAware punctuationGameAware;
	private Rectangle finalPanelClassic;

	public ClassicGameAware(PuzzleGameActivity game) {
        // The argument order fixes the list indices used below: 0 is the entry animation, 1
        // punctuation and 4 hint, so reordering breaks the casts.
        super(game, new EntryAnimationGameAware(game), 
        		new PunctuationGameAware(game), new CameraControllerGameAware(game),
                new TimeCounterGameAware(game), new HintGameAware(game));
		punctuationGameAware = (PunctuationGameAware) getGameAwareList().get(1);

        HintGameAware hintGameAware = (HintGameAware) getGameAwareList().get(4);
        // Init hints
        List<HintData> hints= new ArrayList<HintData>();
        // One hint is registered, and the entry animation gets the hint part so it can show this
        // hint after the last piece lands.
        hints.add(new HintData(R.string.help4, 221));
        hintGameAware.setHints(hints);

        ((EntryAnimationGameAware)getGameAwareList().get(0)).setHintGameAware(hintGameAware);
    }

	@Override
	public IGameAware copy() {
		return new ClassicGameAware(game);
	}
	
	private void createFinalPanel() {
		// Converts 72 density-independent pixels to physical pixels; at density 1.5 a button is
		// 108 px.
		int buttonsSize = (int) (72f * game.getDisplayMetrics().density);
		
		// The empty doDraw makes the rectangle an invisible container that is scaled and
		// positioned as one unit.
		finalPanelClassic = new Rectangle(0, 0, 4*buttonsSize + 12, buttonsSize) {
			protected void doDraw(GL10 pGL, Camera pCamera) {
			}
		};
		// Scaling about the top-left corner keeps the setPosition call in cameraPositionChanged
		// correct at any zoom.
		finalPanelClassic.setScaleCenter(0, 0);
		
		OptionsPanel options = new OptionsPanel(4*buttonsSize + 12, buttonsSize);
		finalPanelClassic.attachChild(options);
		
		BaseSelector.IOnClickListener clickListener;
		final ButtonSelector scoreSelector, sameSelector, nextSelector;

		int posCount = 0;
		// Three equal slots span the width minus 6 px padding per side, with each button centred
		// in its slot. With buttonsSize 72 the width is 300, pos is 96 and initPos is 18, so
		// buttons sit at x 18, 114 and 210.
		float pos = (finalPanelClassic.getWidth() - 12)/3;
		float initPos = 6f  + (pos - buttonsSize)/2;
		
		scoreSelector = new ButtonSelector(initPos + pos * posCount++, 0, buttonsSize, buttonsSize, 
				GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_SCORE), soundTapOut);
		sameSelector = new ButtonSelector(initPos + pos * posCount++, 0, buttonsSize, buttonsSize,
				GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_RESTART), soundTapOut);
		nextSelector = new ButtonSelector(initPos + pos * posCount++, 0, buttonsSize, buttonsSize,
				GameTexturesManager.getDefLibrary().getTiled(GameTexturesManager.ICON_RANDOM), soundTapOut);
		
		// One listener serves all three buttons and routes the tap by whichever selector reports
		// itself selected.
		clickListener = new BaseSelector.IOnClickListener() {
			public void onClick(BaseSelector selector) {
				if (scoreSelector.isSelected())
					gameScene.getFinalListener().onScoreClicked();
				if (sameSelector.isSelected())
					gameScene.getFinalListener().onSameClicked();
				if (nextSelector.isSelected())
					gameScene.getFinalListener().onNextClicked();
			}
		};
		
		scoreSelector.setOnClickListener(clickListener);
		sameSelector.setOnClickListener(clickListener);
		nextSelector.setOnClickListener(clickListener);
		
		gameScene.registerTouchArea(scoreSelector, true);
		gameScene.registerTouchArea(sameSelector, true);
		gameScene.registerTouchArea(nextSelector, true);		
		
		options.attachChild(scoreSelector);
		options.attachChild(sameSelector);
		options.attachChild(nextSelector);
		
		gameScene.attachChild(finalPanelClassic, true);
		
		// Slides the options strip, child 0, down from one panel height above into place over 0.3
		// s.
		IEntityModifier modifier = new MoveYModifier(0.3f, -finalPanelClassic.getHeight(), 0);
		modifier.setRemoveWhenFinished(true);
		finalPanelClassic.getChild(0).registerEntityModifier(modifier);
		
		gameScene.sortChildren();
	}
	
	/**
	 * Before the join, each junction of joinPiece stores the sum of its two points, which is twice
	 * its midpoint; points (10,20) and (30,40) store (40,60). Junctions missing from the result
	 * afterwards count as closed by this join, and their stored sums are totalled.
	 */
	public Piece joinPieces(Piece joinPiece, Piece oppositePiece){
		for (Junction junc : joinPiece.getJunctions())
			junc.setUserData(new PointF(junc.getPoint1().x+junc.getPoint2().x, junc.getPoint1().y+junc.getPoint2().y));
		Piece resultPiece = super.joinPieces(joinPiece, oppositePiece);
		int joinedJunctions = 0;
		float posXSume = 0;
		float posYSume = 0;
		for (Junction junc : joinPiece.getJunctions()){
			if (!resultPiece.getJunctions().contains(junc)) {
				joinedJunctions++;
				posXSume += ((PointF)junc.getUserData()).x;
				posYSume += ((PointF)junc.getUserData()).y;
			}
		}
		// Joins made before the game is totally loaded are not passed to the punctuation part.
		if (game.isTotallyLoaded())
			punctuationGameAware.addJoinedJunctions(joinedJunctions, posXSume, posYSume);
		return resultPiece;
	}
	
	protected void doFinishingActions(float gameTime, String gameID) {
		// Blocks the calling thread, polling every 10 ms, so records are saved only after the
		// punctuation display ends; an interrupt is printed and polling continues.
		while (punctuationGameAware.isPunctuationOnAir()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		punctuationGameAware.saveRecords(gameTime, gameID);
		
		game.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				createFinalPanel();
			}
		});
	}
	
    @Override
	public void onGameFinished(final float gameTime, final String gameID) {
		super.onGameFinished(gameTime, gameID);
		doFinishingActions(gameTime, gameID);
	}

	public void cameraPositionChanged(SmoothCamera gameCamera, RectF cameraWindow) {
		super.cameraPositionChanged(gameCamera, cameraWindow);
		if (finalPanelClassic != null && finalPanelClassic.hasParent()) {
			// Inverse zoom keeps a constant on-screen size: at zoom 2 the scale is 0.5, so a
			// 300-wide panel becomes 150 wide and is placed 75 left of the view centre, at the top
			// edge.
			finalPanelClassic.setScale(1/gameCamera.getZoomFactor());
			finalPanelClassic.setPosition(cameraWindow.centerX() - finalPanelClassic.getWidthScaled()/2, cameraWindow.top);
		}
	}
}
