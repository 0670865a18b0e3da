/*
 * Builds the hint content for one puzzle level and later releases its GPU buffers. The constructor
 * turns a level file name into an integer key, then fills two lists for that key: hint sprites,
 * which get deep copies of textures from the default NatureTexturesManager library, and localized
 * hint strings, which come from the activity's resources. The texts list starts empty and the
 * constructor never fills it, so only package code elsewhere can add Text groups to it. free()
 * hands the vertex buffer of every Text in texts and every Sprite in sprites to the active
 * BufferObjectManager for unloading.
 */
package com.zenberix.puzzle.component.box;

import com.zenberix.aeexp.utils.IToFreeObject;
import com.zenberix.puzzle.R;
import com.zenberix.puzzle.activity.PuzzleGameActivity;
import com.zenberix.puzzle.nature.NatureTexturesManager;

import java.util.LinkedList;
import java.util.List;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.buffer.BufferObjectManager;

/**
 * Holds hints as two lists that match by index: in every case the constructor builds, sprites and
 * strings receive the same count (one, two or three), so sprites.get(i) is shown with
 * strings.get(i). The fields are package-private, so other classes in this package read them
 * directly.
 */
public final class LevelHintData implements IToFreeObject {

	/**
	 * Each entry is a group of Text objects rather than a single Text; free() walks both levels.
	 * Nothing in this class adds to it.
	 */
	LinkedList<List<Text>> texts;
	/**
	 * Hint text resolved through game.getResources(), kept in the same order as the sprites they
	 * pair with.
	 */
	LinkedList<String> strings;
	/**
	 * Every sprite is created at 0,0 and this class never moves them.
	 */
	LinkedList<Sprite> sprites;

	/**
	 * levelID is matched with exact, case-sensitive equals against literals, so a null or unknown
	 * name matches nothing and falls back to the default set 0. game must not be null, because
	 * every switch case, the default set included, calls game.getResources().
	 */
	public LevelHintData(String levelID, PuzzleGameActivity game) {

		texts = new LinkedList<List<Text>>();
		strings = new LinkedList<String>();
		sprites = new LinkedList<Sprite>();
		// Map the level file name to its hint set; 0 is the default set.
		int id;
		// Starting at 0 makes 0 the fallback: a name such as "land9.0.xml" leaves id at 0 and gets
		// the three default hints. The ifs are not chained with else, so every comparison runs,
		// but the literals are all distinct, so at most one of them assigns.
		id = 0;
		// These two names get the negative keys -2 and -1 instead of continuing the positive
		// numbering. The key only selects a switch case, so its value has no other meaning.
		// Traced: "land0.1.xml" gives -2, which loads LEVELHINT_1_0_2 and lHint1_0_2.
		if ("land0.1.xml".equals(levelID))
			id = -2;
		if ("land0.2.xml".equals(levelID))
			id = -1;
		if ("land1.0.xml".equals(levelID))
			id = 1;
		if ("land1.1.xml".equals(levelID))
			id = 2;
		if ("land2.0.xml".equals(levelID))
			id = 3;
		if ("land2.1.xml".equals(levelID))
			id = 4;
		if ("land3.0.xml".equals(levelID))
			id = 5;
		if ("land3.1.xml".equals(levelID))
			id = 6;
		if ("land4.0.xml".equals(levelID))
			id = 7;
		if ("land4.1.xml".equals(levelID))
			id = 8;
		if ("land4.2.xml".equals(levelID))
			id = 9;
		if ("land5.0.xml".equals(levelID))
			id = 10;
		if ("land5.1.xml".equals(levelID))
			id = 11;
		if ("land6.0.xml".equals(levelID))
			id = 12;
		if ("land6.1.xml".equals(levelID))
			id = 13;
		if ("land7.0.xml".equals(levelID))
			id = 14;
		if ("land7.1.xml".equals(levelID))
			id = 15;
		if ("land7.2.xml".equals(levelID))
			id = 16;
		if ("land8.0.xml".equals(levelID))
			id = 17;
		if ("land8.1.xml".equals(levelID))
			id = 18;

		// The level*.xml names take keys 19 to 30, after the land keys. Exact matching keeps
		// "level1.xml" from also matching "level10.xml"; "level10.xml" gives 28, which selects
		// MINIHINT_10_0 and mHint10_0.
		if ("level1.xml".equals(levelID))
			id = 19;
		if ("level2.xml".equals(levelID))
			id = 20;
		if ("level3.xml".equals(levelID))
			id = 21;
		if ("level4.xml".equals(levelID))
			id = 22;
		if ("level5.xml".equals(levelID))
			id = 23;
		if ("level6.xml".equals(levelID))
			id = 24;
		if ("level7.xml".equals(levelID))
			id = 25;
		if ("level8.xml".equals(levelID))
			id = 26;
		if ("level9.xml".equals(levelID))
			id = 27;
		if ("level10.xml".equals(levelID))
			id = 28;
		if ("level11.xml".equals(levelID))
			id = 29;
		if ("level12.xml".equals(levelID))
			id = 30;

		// The switch has no default branch, but id can only hold 0 or a value assigned above (-2,
		// -1 or 1 to 30), and each of those has a case. So the lists always end up non-empty.
		switch (id) {
		case 0:
			// The default set has three sprites (HINT_1, HINT_4, HINT_5) and three strings (hint1,
			// hint4, hint5), paired in that order.
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.HINT_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.HINT_4).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.HINT_5).deepCopy()));
			strings.add(game.getResources().getString(R.string.hint1));
			strings.add(game.getResources().getString(R.string.hint4));
			strings.add(game.getResources().getString(R.string.hint5));
			break;
		// Keys -2, -1, 1 and 2 add one sprite and one string each.
		case -2:
			// deepCopy gives each Sprite its own texture region object, so the one held in the
			// library is not shared with this sprite.
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_1_0_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint1_0_2));
			break;
		case -1:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_1_1_1).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint1_1_1));
			break;
		// Traced: "land1.0.xml" gives 1, which loads LEVELHINT_1_0_1 with lHint1_0_1.
		case 1:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_1_0_1).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint1_0_1));
			break;
		case 2:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_1_1_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint1_1_2));
			break;
		// Keys 3 to 18 (land2.0 to land8.1) each add two sprites and then two strings. Pairing
		// depends only on order, so any reordering must change both lists together, or sprite 0
		// ends up shown with the wrong string.
		case 3:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_2_0_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_2_0_2).deepCopy()));
			// Strings are fetched after both sprites. What counts is their order within strings,
			// not when they are added relative to sprites.
			strings.add(game.getResources().getString(R.string.lHint2_0_1));
			strings.add(game.getResources().getString(R.string.lHint2_0_2));
			break;
		case 4:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_2_1_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_2_1_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint2_1_1));
			strings.add(game.getResources().getString(R.string.lHint2_1_2));
			break;
		case 5:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_3_0_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_3_0_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint3_0_1));
			strings.add(game.getResources().getString(R.string.lHint3_0_2));
			break;
		case 6:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_3_1_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_3_1_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint3_1_1));
			strings.add(game.getResources().getString(R.string.lHint3_1_2));
			break;
		case 7:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_4_0_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_4_0_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint4_0_1));
			strings.add(game.getResources().getString(R.string.lHint4_0_2));
			break;
		case 8:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_4_1_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_4_1_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint4_1_1));
			strings.add(game.getResources().getString(R.string.lHint4_1_2));
			break;
		case 9:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_4_2_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_4_2_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint4_2_1));
			strings.add(game.getResources().getString(R.string.lHint4_2_2));
			break;
		case 10:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_5_0_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_5_0_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint5_0_1));
			strings.add(game.getResources().getString(R.string.lHint5_0_2));
			break;
		case 11:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_5_1_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_5_1_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint5_1_1));
			strings.add(game.getResources().getString(R.string.lHint5_1_2));
			break;
		case 12:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_6_0_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_6_0_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint6_0_1));
			strings.add(game.getResources().getString(R.string.lHint6_0_2));
			break;
		case 13:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_6_1_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_6_1_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint6_1_1));
			strings.add(game.getResources().getString(R.string.lHint6_1_2));
			break;
		case 14:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_7_0_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_7_0_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint7_0_1));
			strings.add(game.getResources().getString(R.string.lHint7_0_2));
			break;
		case 15:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_7_1_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_7_1_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint7_1_1));
			strings.add(game.getResources().getString(R.string.lHint7_1_2));
			break;
		case 16:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_7_2_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_7_2_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint7_2_1));
			strings.add(game.getResources().getString(R.string.lHint7_2_2));
			break;
		case 17:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_8_0_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_8_0_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint8_0_1));
			strings.add(game.getResources().getString(R.string.lHint8_0_2));
			break;
		case 18:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_8_1_1).deepCopy()));
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.LEVELHINT_8_1_2).deepCopy()));
			strings.add(game.getResources().getString(R.string.lHint8_1_1));
			strings.add(game.getResources().getString(R.string.lHint8_1_2));
			break;

		// Keys 19 to 30 each add one MINIHINT sprite and the one mHint string with the same
		// number.
		case 19:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_1_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint1_0));
			break;
		case 20:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_2_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint2_0));
			break;
		case 21:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_3_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint3_0));
			break;
		case 22:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_4_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint4_0));
			break;
		case 23:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_5_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint5_0));
			break;
		case 24:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_6_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint6_0));
			break;
		case 25:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_7_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint7_0));
			break;
		case 26:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_8_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint8_0));
			break;
		case 27:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_9_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint9_0));
			break;
		case 28:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_10_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint10_0));
			break;
		case 29:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_11_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint11_0));
			break;
		case 30:
			sprites.add(new Sprite(0, 0, NatureTexturesManager.getDefLibrary()
					.get(NatureTexturesManager.MINIHINT_12_0).deepCopy()));
			strings.add(game.getResources().getString(R.string.mHint12_0));
			break;

		}

	}

	/**
	 * Only asks the active BufferObjectManager to unload vertex buffers. The lists keep their
	 * contents and the sprites stay as they are, so a second call hands the same buffers to the
	 * manager again. getActiveInstance() is resolved at call time, so free() works with whichever
	 * manager is active when it runs.
	 */
	@Override
	public void free() {
		// The outer loop visits each Text group and the inner loop visits each Text in it. As long
		// as texts stays empty, as the constructor leaves it, this loop does nothing.
		for (List<Text> t : texts) {
			for (Text item : t) {
				BufferObjectManager.getActiveInstance().unloadBufferObject(
						item.getVertexBuffer());
			}
		}

		// Unloads one vertex buffer per sprite, so three for the default set and one or two for a
		// level set. The texture regions copied in the constructor are not touched here.
		for (Sprite s : sprites) {

			BufferObjectManager.getActiveInstance().unloadBufferObject(
					s.getVertexBuffer());

		}
	}

}
