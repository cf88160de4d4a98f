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

    @Test
    public void soundTurnsOffAndOnInSettings() throws Exception {
        Emu.toMainMenu();
        Emu.key(56);
        Emu.key(56);
        Emu.key(53);
        assertTrue(Emu.waitState(4, 20));
        boolean on = Emu.getInt("GameCanvas", "soundEnabled") == 1;
        Emu.key(53);
        assertEquals(!on, Emu.getInt("GameCanvas", "soundEnabled") == 1);
        assertEquals("a track plays while sound is on", !on, Emu.get("SoundSystem", "player") != null);
        Emu.key(53);
        assertEquals(on, Emu.getInt("GameCanvas", "soundEnabled") == 1);
        assertEquals("a track plays while sound is on", on, Emu.get("SoundSystem", "player") != null);
        assertEquals(4, Emu.state());
        assertEquals("", Emu.exceptions());
    }
}
