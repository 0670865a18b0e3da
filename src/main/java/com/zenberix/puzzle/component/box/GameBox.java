/*
 * Builds a centered dialog frame from three nested rounded rectangles. The outer box is tinted
 * green. A translucent white layer is inset 10 pixels, and a green layer is inset 20 pixels and
 * exposed to subclasses to draw on. free() unloads the vertex buffers of all three.
 */
package com.zenberix.puzzle.component.box;

import com.zenberix.aeexp.opengl.roundrectangle.RoundRectangle;
import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.puzzle.activity.PuzzleGameActivity;

import org.anddev.andengine.opengl.buffer.BufferObjectManager;

public class GameBox extends RoundRectangle implements IToFreeObject
{
	private RoundRectangle middleRectangle;
	protected RoundRectangle shownRectangle;
	protected PuzzleGameActivity game;


	public GameBox( PuzzleGameActivity game )
	{
		// The default size is 399x307 with corner radius 20.
		this( game, 349 + 50f, 307, 20 );
	}

	public GameBox( PuzzleGameActivity game, final float pWidth, final float pHeight, final float radius )
	{
		super( 0, 0, pWidth, pHeight, radius );
		this.game = game;

		// Centers the box on the display. For example, a 399-wide box on an 800-wide display gets
		// x = 200.5.
		this.setPosition( (game.getDisplayWidth()-this.mWidth)/2f, (game.getDisplayHeight() - this.mHeight)/2f );
		createStructure();
	}

	private void createStructure()
	{
		// Main
		this.setColor( 0.192f, 0.251f, 0.18f, 0.48f );
		// Each inner layer shrinks its corner radius along with its inset, to 0.9 and 0.8 of the
		// outer radius, so the curves stay roughly parallel.
		middleRectangle = new RoundRectangle( 10f, 10f, mWidth-20f, mHeight-20f, 0.9f * radius );
		middleRectangle.setColor( 1f, 1f, 1f, 0.75f );
		this.attachChild( middleRectangle );
		
		shownRectangle = new RoundRectangle( 20f, 20f, mWidth-40f, mHeight-40f, 0.8f * radius );
		shownRectangle.setColor( 0.063f, 0.863f, 0.063f, 0.38f );
		this.attachChild( shownRectangle );
	}


	@Override
	public void free() {
		BufferObjectManager.getActiveInstance().unloadBufferObject( getVertexBuffer() );
		BufferObjectManager.getActiveInstance().unloadBufferObject( middleRectangle.getVertexBuffer() );
		BufferObjectManager.getActiveInstance().unloadBufferObject( shownRectangle.getVertexBuffer() );
	}
}
