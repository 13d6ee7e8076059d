import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletReachesTheTitleScreen() throws Exception {
        Game.clearStores();
        Game game = Game.start();
        assertEquals(12, game.state());
    }
}
