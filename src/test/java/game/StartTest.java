package game;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheCanvasOnTheLoadingScreen() throws Exception {
		Play play = new Play();
		Play.until(() -> play.screen() != null, 5000);
		assertSame(play.get("MainCanvas", "instance"), play.screen());
	}
}
