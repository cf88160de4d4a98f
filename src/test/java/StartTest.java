/*
 * Starts the program, follows its start-up chain to the main menu (state 2), and checks that
 * frames were painted and no exceptions were raised.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startUpChainReachesMainMenu() throws Exception {
        Emu.start();
        int before = Emu.painted;
        Emu.toMainMenu();
        assertEquals(2, Emu.state());
        assertTrue(Emu.painted > before);
        assertEquals("", Emu.exceptions());
    }
}
