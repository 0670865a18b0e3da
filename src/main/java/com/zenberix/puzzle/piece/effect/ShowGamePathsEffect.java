/*
 * Shows the outline of every puzzle piece over the picture area. The shine sprite flies to the
 * picture centre over 0.3 s and then fades out over 0.5 s. When it arrives, the work area flashes
 * toward the effect colour, and at the peak of the flash the outline layer is attached to the
 * scene. The outline layer is built once and cached. Finalization fades it out, detaches it, and
 * resets its alpha so it can be shown again.
 */
package com.zenberix.puzzle.piece.effect;

import com.zenberix.aeexp.opengl.StaticCompoundShape;
import com.zenberix.puzzle.GameContext;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.gameaware.GameMeasure;
import com.zenberix.puzzle.path.BiggerPath;
import com.zenberix.puzzle.piece.Piece;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.ColorModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveByModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.util.modifier.IModifier;

public class ShowGamePathsEffect extends BaseEffect {

	private Entity backPaths;

	public void initialization(PuzzleGameActivity game, IEntity container) {
		super.initialization(game, container);
		// A duration already set on the effect is kept; otherwise it lasts 30 seconds.
		if (!durationSetted) {
			duration = 30.0f;
		}
	}

	@Override
	public void finalization() {
		if (backPaths != null) {
			// Each outline fades to transparent over 0.5 s, and a delay of the same length on the
			// container detaches it afterwards.
			for (int i = 0; i < backPaths.getChildCount(); i++) {
				IEntity entity = backPaths.getChild(i);
				IEntityModifier disappear = new AlphaModifier(0.5f, entity.getAlpha(), 0.0f);
				disappear.setRemoveWhenFinished(true);
				entity.registerEntityModifier(disappear);
			}
			IEntityModifier delay = new DelayModifier(0.5f);
			delay.setRemoveWhenFinished(true);
			delay.addModifierListener(new IModifier.IModifierListener<IEntity>() {
				@Override
				public void onModifierStarted(final IModifier<IEntity> pModifier, final IEntity pItem) {}

				@Override
				public void onModifierFinished(final IModifier<IEntity> pModifier, final IEntity pItem) {
					game.runOnUpdateThread(new Runnable() {
						public void run() {
							// Detaching is done on the update thread, and alpha is reset to 1 so
							// the cached outlines appear opaque the next time they are attached.
							if (getBackPaths().hasParent()) {
								getBackPaths().detachSelf();
							}
							for (int i = 0; i < backPaths.getChildCount(); i++) {
								backPaths.getChild(i).setAlpha(1.0f);
							}
						};
					});
				}
			});
			backPaths.registerEntityModifier(delay);
		}
	}

	/**
	 * Builds the outline layer on first use and returns the same entity afterwards.
	 */
	private Entity getBackPaths() {
		if (backPaths == null) {
			backPaths = new Entity();
			for (Piece piece : GameContext.pieces) {
				for (BiggerPath piecePath : piece.getImageWrapper().getPath().getPaths()) {
					BiggerPath path = new BiggerPath(piecePath);
					// Each sub-path is copied and, while recording, shifted by its piece rectangle
					// so the shape is drawn at the piece's place in the picture. It is then
					// shifted back and recording is stopped.
					path.setRecording(true);
					path.offset(path.getPieceRect().left, path.getPieceRect().top);
					path.getShape().setLineWidth(3.0f);
					StaticCompoundShape shape = path.getShape();
					shape.setColor(getEffectColor().red, getEffectColor().green, getEffectColor().blue, getEffectColor().alpha);
					backPaths.attachChild(shape);
					path.offset(-path.getPieceRect().left, -path.getPieceRect().top);
					path.setRecording(false);
				}
			}
			GameMeasure gameMeasure = game.getGameAware().getGameMeasure();
			// Places the layer at the picture background origin minus the margins, and a further
			// half unit on each axis.
			backPaths.setPosition(gameMeasure.picBackgroundX - gameMeasure.marginWidth - 0.5f, gameMeasure.picBackgroundY
					- gameMeasure.marginHeight - 0.5f);
		}
		return backPaths;
	}

	@Override
	public IEffect.Color getEffectColor() {
		return new IEffect.Color(1.0f, 0.318f, 0.773f, 0.271f);
	}

	private void createAppearEffect() {
		RectangularShape workArea = (RectangularShape) game.findComponentById(R.string.work_area);
		IEffect.Color color = new IEffect.Color(workArea.getAlpha(), workArea.getRed(), workArea.getGreen(), workArea.getBlue());
		// The first tint goes from the work area's current colour toward the effect colour over
		// 0.5 s. Its end triggers the attaching of the outlines.
		IEntityModifier colorModifier1 = new ColorModifier(0.5f, color.red, getEffectColor().red, color.green,
				getEffectColor().green, color.blue, getEffectColor().blue);
		colorModifier1.setRemoveWhenFinished(true);
		colorModifier1.addModifierListener(new IModifier.IModifierListener<IEntity>() {
			@Override
			public void onModifierStarted(final IModifier<IEntity> pModifier, final IEntity pItem) {}

			@Override
			public void onModifierFinished(final IModifier<IEntity> pModifier, final IEntity pItem) {
				Scene scene = game.getEngine().getScene();
				// The outlines are attached only if they are not already in the scene. The scene
				// is then re-sorted so their z-order takes effect.
				if (!getBackPaths().hasParent()) {
					scene.attachChild(getBackPaths());
					scene.sortChildren();
				}
			}
		});
		// The second tint returns the work area to its starting colour over 0.2 s.
		IEntityModifier colorModifier2 = new ColorModifier(0.2f, getEffectColor().red, color.red, getEffectColor().green,
				color.green, getEffectColor().blue, color.blue);
		colorModifier2.setRemoveWhenFinished(true);
		workArea.registerEntityModifier(new SequenceEntityModifier(colorModifier1, colorModifier2));
	}

	@Override
	public void applyEffectAnimation(final AnimatedSprite shine) {
		super.applyEffectAnimation(shine);
		GameMeasure gameMeasure = game.getGameAware().getGameMeasure();
		// The move offset targets the centre of the picture background, measured from the shine's
		// current scene position.
		IEntityModifier move = new MoveByModifier(0.3f, gameMeasure.picBackgroundX - gameMeasure.marginWidth
				+ gameMeasure.picBackgroundWidth / 2.0f - shineScenePos[0], gameMeasure.picBackgroundY - gameMeasure.marginHeight
				+ gameMeasure.picBackgroundHeight / 2.0f - shineScenePos[1]);
		move.setRemoveWhenFinished(true);
		move.addModifierListener(new IModifier.IModifierListener<IEntity>() {
			@Override
			public void onModifierStarted(final IModifier<IEntity> pModifier, final IEntity pItem) {}

			@Override
			public void onModifierFinished(final IModifier<IEntity> pModifier, final IEntity pItem) {
				createAppearEffect();
			}
		});
		// The fade starts only after the move, and the whole sequence ends by detaching and
		// unloading the shine on the update thread.
		IEntityModifier modifier = new SequenceEntityModifier(move, new AlphaModifier(0.5f, shine.getAlpha(), 0.0f));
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

}
