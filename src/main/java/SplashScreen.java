import javax.microedition.lcdui.Graphics;

/**
 * Front-end text screens that GameCanvas.paint() hands over: the intro (state -3, the first
 * screen), more games (70), the exit prompt (71) and the portal link (73). Only the intro handles
 * its own keys. Keys for 70, 71 and 73 are handled in GameCanvas.keyPressed(), and the texts and
 * soft-key labels here describe what those keys do.
 */
public final class SplashScreen {
    /**
     * Like the splash screens -2 and -1, the intro goes on by itself after 20 frames.
     */
    private static final int INTRO_FRAMES = 20;

    /**
     * Called once from the GameCanvas constructor. The intro only needs frameCounter, which
     * starts at 0, so there is nothing to prepare.
     */
    public static void init() {
    }

    public static void drawIntro(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        // After 20 frames this passes key 48 to onKey(), the same way drawSplash() does for -2
        // and -1, so an idle phone still reaches the menu.
        if (++GameCanvas.frameCounter < INTRO_FRAMES) {
            // 0x10 | 1 is Graphics.TOP | HCENTER, and 16777215 is white (0xFFFFFF). The scroll is
            // added because Draw takes world coordinates and subtracts it again.
            Draw.drawText((byte)4, "按任意键继续", TileMap.scrollX + 120, TileMap.scrollY + 160, 0x10 | 1, 16777215, 0);
        } else {
            // The counter is pre-incremented from 0, so the prompt shows on 19 calls and the 20th
            // call leaves the intro.
            SplashScreen.onKey(GameCanvas.KEY_0);
        }
    }

    /**
     * Any key leaves the intro for the first splash screen (-2).
     */
    public static void onKey(int k) {
        // The key code is ignored; every key has the same effect.
        GameCanvas.changeState((byte)-2);
    }

    /**
     * State 70. Left soft key, fire or 5 goes back; right soft key goes on to the exit prompt 71.
     */
    public static void drawMoreGames(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        Draw.drawText((byte)4, "更多游戏", TileMap.scrollX + 120, TileMap.scrollY + 50, 0x10 | 1, 16777215, 0);
        Draw.drawText((byte)4, "更多精彩游戏", TileMap.scrollX + 120, TileMap.scrollY + 100, 0x10 | 1, 16777215, 0);
        Draw.drawText((byte)4, "请到游戏门户下载", TileMap.scrollX + 120, TileMap.scrollY + 120, 0x10 | 1, 16777215, 0);
        Draw.drawText((byte)4, "按右软键继续", TileMap.scrollX + 120, TileMap.scrollY + 160, 0x10 | 1, 16777215, 0);
        // The labels name the keys that GameCanvas.keyPressed handles in state 70: left goes back,
        // right goes on.
        GameCanvas.instance.drawSoftKeyLabels("返回", "继续");
    }

    /**
     * State 71. Right soft key quits; left soft key, fire or 5 opens the portal and quits.
     */
    public static void drawExitPrompt(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        Draw.drawText((byte)4, "是否访问游戏门户", TileMap.scrollX + 120, TileMap.scrollY + 50, 0x10 | 1, 16777215, 0);
        Draw.drawText((byte)4, "访问后游戏将退出", TileMap.scrollX + 120, TileMap.scrollY + 100, 0x10 | 1, 16777215, 0);
        Draw.drawText((byte)4, "左软键:访问并退出", TileMap.scrollX + 120, TileMap.scrollY + 140, 0x10 | 1, 16777215, 0);
        Draw.drawText((byte)4, "右软键:直接退出", TileMap.scrollX + 120, TileMap.scrollY + 160, 0x10 | 1, 16777215, 0);
        GameCanvas.instance.drawSoftKeyLabels("访问", "退出");
    }

    /**
     * State 73. Left soft key opens the portal and quits; right soft key returns to the main menu.
     */
    public static void drawHelpLink(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        Draw.drawText((byte)4, "访问游戏门户", TileMap.scrollX + 120, TileMap.scrollY + 50, 0x10 | 1, 16777215, 0);
        Draw.drawText((byte)4, "获取更多帮助", TileMap.scrollX + 120, TileMap.scrollY + 100, 0x10 | 1, 16777215, 0);
        Draw.drawText((byte)4, "访问后游戏将退出", TileMap.scrollX + 120, TileMap.scrollY + 120, 0x10 | 1, 16777215, 0);
        GameCanvas.instance.drawSoftKeyLabels("访问", "返回");
    }
}
