package com.zenberix.puzzle.menu;

import java.util.List;

import com.zenberix.aeexp.component.OptionPanelEx;
import com.zenberix.aeexp.component.button.BaseSelector;
import com.zenberix.aeexp.utils.EntityUtils;
import com.zenberix.puzzle.GameConfig;
import com.zenberix.puzzle.GameTest;
import com.zenberix.puzzle.path.pathcreator.NormalPathCreator;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.Sprite;
import org.junit.After;
import org.junit.Before;

/**
 * The menus as a player reaches them. Static app state outlives a test in this JVM (a device starts a new
 * process) and GameConfig.load keeps a static for a key not yet saved, so the options the menu tests change are put
 * back to the app's defaults around each test.
 */
abstract class MenuTest extends GameTest {

	@Override
	@Before
	public void startApp() {
		resetStatics();
		super.startApp();
	}

	@After
	public void restoreStatics() {
		resetStatics();
	}

	private static void resetStatics() {
		GameConfig.GeneralOptions.soundEnable = true;
		GameConfig.GeneralOptions.musicEnable = true;
		GameConfig.GeneralOptions.rotationEnable = false;
		GameConfig.GeneralOptions.rated = false;
		GameConfig.UserChangeableOptions.gamePathCreator = NormalPathCreator.class.getName();
		GameConfig.UserChangeableOptions.flipperPieces = false;
		GameConfig.UserChangeableOptions.noWorkArea = false;
		GameConfig.UserChangeableOptions.adsEnable = true;
		GameConfig.UserChangeableOptions.difficulty = GameConfig.Difficulty.DIFFICULTY_MEDIUM;
		GameConfig.NewAdquiredData.extraAdquired = false;
		GameConfig.NewAdquiredData.extraAdquiredPath = false;
		GameConfig.NewAdquiredData.extraAdquiredNoBack = false;
		GameConfig.NewAdquiredData.extraAdquiredFlipperWay = false;
		GameConfig.NewAdquiredData.achivementAdquired = false;
		GameConfig.NewAdquiredData.puzzlelandClicked = true;
	}

	/** A private field of the side menu scene. */
	protected <T> T menu(String field) {
		return get(menuOptions(), field);
	}

	protected boolean panelOpen() {
		return !(Boolean) menu("mainPanelHidden") && settled(menu("mainPanel"));
	}

	protected boolean panelClosed() {
		return (Boolean) menu("mainPanelHidden") && settled(menu("mainPanel"));
	}

	protected static boolean settled(Entity entity) {
		return !EntityUtils.isBeingAnimated(entity);
	}

	/** Taps a label or button of the side panel once it is open and still. */
	protected void tapPanel(String field) {
		waitFor("the side panel open", this::panelOpen);
		tap((RectangularShape) menu(field));
	}

	/** Opens the side panel of a mode scene with its tab. */
	protected void openPanel() {
		Sprite tab = menu("headPiece");
		waitFor("the tab shown", () -> panelClosed() && shown(tab) && settled(tab));
		tap(tab);
		waitFor("the side panel open", this::panelOpen);
	}

	/** Taps the config or extras button and waits for the options panel on that group. */
	protected OptionPanelEx openOptions(String button, String group) {
		tapPanel(button);
		OptionPanelEx options = menu("optionsPanel");
		int id = menu(group);
		waitFor("the options on " + group, () -> options.isVisible() && options.getCurrentGroupID() == id
				&& settled(options) && selectors(id).stream().allMatch(s -> shown(s) && settled(s)));
		return options;
	}

	protected List<BaseSelector> selectors(int group) {
		List<List<BaseSelector>> groups = get(menu("optionsPanel"), "groups");
		return groups.get(group);
	}
}
