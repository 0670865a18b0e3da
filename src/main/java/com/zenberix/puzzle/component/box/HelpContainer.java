/*
 * A GameBox that pages through help images one at a time, one per tap. addHelp builds a centered
 * sprite for each image, and only the current one stays attached. On each touch release the index
 * moves forward. Tapping past the last image wraps back to the first and hides the box. The box
 * registers itself as a touch area when attached directly to a Scene.
 */
package com.zenberix.puzzle.component.box;

import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.NatureTexturesManager;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class HelpContainer extends GameBox
{
	private List<RectangularShape> helpList;

	/**
	 * This is -1 while no help has been added, and otherwise the index of the attached help
	 * sprite.
	 */
	private int selIndex;


	public HelpContainer( PuzzleGameActivity game ) {
		super( game );
		helpList = new ArrayList<RectangularShape>();
		selIndex = -1;
	}


	@Override
	public boolean onAreaTouched( final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY )
	{
		// While the box is visible it consumes every touch action, but only a release changes the
		// page.
		if( isVisible() ) {
			if( pSceneTouchEvent.isActionUp() ) {

				final int prevSelIndex = selIndex;

				// For example, with three helps at index 2, a tap sets the index to 0 and hides
				// the box. Help 2 is detached and help 0 attached, so the next show() starts at
				// the first image.
				if( selIndex == helpList.size()-1 ) {
					selIndex = 0;

					hide();
				}
				else {
					selIndex++;
				}

				final int nextSelIndex = selIndex;

				// Both indices are captured now, before the runnable runs on the update thread.
				game.runOnUpdateThread( new Runnable() {

					@Override
					public void run() {
						helpList.get( prevSelIndex ).detachSelf();
						HelpContainer.this.attachChild( helpList.get( nextSelIndex ) );
					}
				});
			}
			return true;
		}
		return false;
	}

	@Override
	public void onAttached()
	{
		super.onAttached();

		if( this.getParent() instanceof Scene ) {
			((Scene)this.getParent()).registerTouchArea( this );
		}
	}


	public void hide() {
		setVisible( false );
	}

	public void show() {
		setVisible( true );
	}

	public void addHelp( int helpRegionID )
	{
		TextureRegion region = NatureTexturesManager.getDefLibrary().get( helpRegionID );
		Sprite help = new Sprite( 0, 0, region );
		help.setPosition( (mWidth-help.getWidth())/2f, (mHeight- help.getHeight())/2f );

		// Only the first help added is attached right away. Later helps wait in the list until a
		// tap brings them up.
		if( selIndex == -1 ) {
			attachChild( help );
			selIndex = 0;
		}
		helpList.add( help );
	}

	@Override
	public void free()
	{
		// Helps that can free themselves do so. Plain shapes only have their vertex buffer
		// unloaded. The box's own buffers are freed last.
		for(RectangularShape help: helpList) {
			if( help instanceof IToFreeObject ) {
				((IToFreeObject)help).free();
			}
			else {
				BufferObjectManager.getActiveInstance().unloadBufferObject( help.getVertexBuffer() );
			}
		}
		super.free();
	}
}
