/*
 * Builds an info box with a picture at its top-left and word-wrapped text beside and below it. The
 * create() factory measures the text with the font's Paint, narrows the first lines to leave room
 * for the sprite, widens the rest once they pass the sprite's height, and sizes the box from the
 * result; the private constructor then attaches the prepared texts and the scaled sprite.
 */
package com.zenberix.puzzle.component.box;

import android.graphics.Paint;

import com.zenberix.puzzle.activity.PuzzleGameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class VisualInfoBox extends GameBox {
	
	private Sprite visualInfo;
	private List<Text> texts;
	
	public static VisualInfoBox create(PuzzleGameActivity game,
			float maxWidth, Font textFont, TextureRegion textureRegion, String text){
		
		// The font's Paint is private, it is needed to measure line breaks
		Paint paint = null;
		try {
			Field f = Font.class.getDeclaredField("mPaint");
			f.setAccessible(true);
			paint = (Paint) f.get(textFont);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Example: maxWidth 600 and a 256x128 texture give min(256, 198) = 198 wide and, by
		// integer division, 198*128/256 = 99 high.
		int spriteWidth = maxWidth * 0.33f > textureRegion.getWidth() ?
				textureRegion.getWidth() : (int) (maxWidth * 0.33f);
		int spriteHeight = spriteWidth * textureRegion.getHeight() / textureRegion.getWidth();
		
		// Lines beside the sprite are shorter; once past its height they use the full width
		int revertPosition = 0;
		int sizeText = spriteWidth + 10;
		List<String> lines = new ArrayList<String>();
		while(true){
			// Checked before each line is measured; revertPosition ends up as the first line index
			// that uses the wider limit, and 0 means none does.
			if(revertPosition == 0 &&
					lines.size() * textFont.getLineHeight() > spriteHeight){
				revertPosition = lines.size();
				sizeText = 20;
			}
			// breakText returns how many leading characters fit in the width left after the
			// reserved margin.
			int numChars = paint.breakText(text, true, maxWidth - sizeText, null);
			if(numChars!=text.length()){
				// At least one character, so a single glyph too wide for the line still moves the
				// loop forward.
				int fit = Math.max(numChars, 1);
				numChars--;
				// Steps back to the last space, e.g. "ab cd" with 4 fitting stops at index 2,
				// giving line "ab" and leaving "cd".
				for(; numChars>=0 && text.charAt(numChars)!=' '; numChars--);
				// No space to break at: split the word where it stops fitting
				if(numChars<0){
					lines.add(text.substring(0, fit));
					text = text.substring(fit);
					continue;
				}
			}
			lines.add(text.substring(0, numChars));
			if(numChars==text.length())
				break;
			// The +1 drops the space the line was broken at.
			text = text.substring(numChars+1);
		}
		
		// After the loop text holds only the last line, which for a single line is the whole
		// string, so a one-line box is shrunk to fit it.
		float widthText = lines.size()>1 ? maxWidth :
			textFont.getStringWidth(text) + spriteWidth + 20;
		
		float textHeight = Math.max(lines.size() * textFont.getLineHeight(), spriteHeight);
		// When the sprite is taller than the text block, the text is centred vertically against
		// it.
		float pY = textHeight == spriteHeight ? (spriteHeight-lines.size()*textFont.getLineHeight())/2 : 0;
		float pX = spriteWidth + 10;
		
		List<Text> textList = new ArrayList<Text>();
		
		for(int i = 0; i < lines.size(); i++){
			String line = lines.get(i);
			
			if(revertPosition!=0 && i>=revertPosition)
				pX = 10;
			
			Text t = new Text(pX, pY, textFont, line);
			pY+=t.getHeight();
			textList.add(t);
		}
		
		// 40 is added to each dimension as padding around the content.
		return new VisualInfoBox(game, widthText + 40, textHeight + 40,
				textList, textureRegion, spriteWidth);
		
	}
	
	private VisualInfoBox(PuzzleGameActivity game, float pWidth,
			float pHeight, List<Text> textS, TextureRegion tr, int spriteWidth) {
		super(game, pWidth, pHeight, 20);
		
		this.texts = textS;
		for(Text t : texts){
			shownRectangle.attachChild(t);
		}
		
		visualInfo = new Sprite(0, 0, tr);
		visualInfo.setScaleCenter(0, 0);
		// Uniform scale about the top-left corner makes the sprite spriteWidth wide with its
		// height in proportion, as create() assumed.
		visualInfo.setScale(spriteWidth / visualInfo.getWidth());
		shownRectangle.attachChild(visualInfo);
		
		setColor(0f, 0f, 0f, 0.75f);
	}

	@Override
	public void free() {
		for(Text t : texts){
			BufferObjectManager.getActiveInstance().unloadBufferObject(t.getVertexBuffer());
		}
		BufferObjectManager.getActiveInstance().unloadBufferObject(visualInfo
				.getVertexBuffer());
		// The box's own buffers are released last by GameBox.
		super.free();
	}
	
	
}
