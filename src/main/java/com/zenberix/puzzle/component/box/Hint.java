/*
 * Builds a hint info box from a HintData by resolving its string resource and texture region. It
 * uses font 5 from the font library and a deep copy of the region.
 */
package com.zenberix.puzzle.component.box;

import com.zenberix.puzzle.GameFontsManager;
import com.zenberix.puzzle.GameTexturesManager;
import com.zenberix.puzzle.activity.PuzzleGameActivity;

import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public final class Hint
{
	public static VisualInfoBox createHint( final PuzzleGameActivity game, float maxWidth, HintData data )
	{
		Font hintFont = GameFontsManager.getDefLibrary().get( 5 );
		String hint = game.getResources().getString( data.textID );
		TextureRegion texture = GameTexturesManager.getDefLibrary().get( data.regionID ).deepCopy();

		return VisualInfoBox.create( game, maxWidth, hintFont, texture, hint );
	}
}
