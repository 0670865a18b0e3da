package com.zenberix.puzzle;

import java.util.Objects;

import org.anddev.andengine.entity.scene.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): runs the app under Robolectric for -Dseconds=N seconds (default 20) and prints
 * the engine's scene and child scene as they change, with the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 20);
		AppHost host = new AppHost();
		String shown = null;
		while (System.currentTimeMillis() < end) {
			AppHost.idle();
			Scene scene = host.activity.getEngine().getScene();
			String now = scene == null ? "none" : scene.getClass().getName() + " / child "
					+ (scene.getChildScene() == null ? "none" : scene.getChildScene().getClass().getName());
			if (!Objects.equals(now, shown)) {
				System.out.println("scene: " + now);
				shown = now;
			}
			Thread.sleep(20);
		}
		host.controller.pause().stop().destroy();
	}
}
