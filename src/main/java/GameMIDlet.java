/*
 * A MIDlet that creates the game canvas, stores itself in the static instance field and starts a
 * thread that repaints the canvas until exitGame clears that field. startApp shows the canvas on
 * its first call and on later calls forwards a resume to the canvas through showNotify, while
 * pauseApp forwards hideNotify. The static display field serves as the first-start flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    GameCanvas canvas;
    Thread gameThread;
    static Display display;
    static GameMIDlet instance;
    static short frameDelayMs = 90;

    public GameMIDlet() {
        canvas = new GameCanvas();
        // instance is set before the thread starts because run loops only while instance is
        // non-null, so the loop must see it set on its first check.
        instance = this;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Builds a multi-line text of heap figures from Runtime: free, total, and used as total minus
     * free.
     */
    private String printMemUsage() {
        Runtime r = Runtime.getRuntime();
        String msg = "";
        msg += "IMEI: " + System.getProperty("com.sonyericsson.imei") + '\n';
        msg += "***内存统计***\n";
        msg += "可用内存=" + r.freeMemory() + "\n";
        msg += "整个Heap=" + r.totalMemory() + "\n";
        msg += "已用内存=" + (r.totalMemory() - r.freeMemory()) + "\n";
        msg += "*************\n";
        return msg;
    }

    public static void openSiteLink(int linkIndex) {
        final String[] links = new String[]{
            "http://portal.example/wapindex.asp?siteid=1000&classid=1245&path=download/index.asp&sid="
        };
        String url = links[0];

        try {
            // platformRequest asks the device to open the URL; any exception it throws is ignored.
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public void startApp() {
        // display is null only on the first startApp, so the canvas is made current once and later
        // resumes go through showNotify.
        if (display == null) {
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Clearing instance ends the repaint loop in run at its next check.
        instance = null;
    }

    /**
     * Repaints about every frameDelayMs milliseconds (90 gives roughly 11 frames a second);
     * exceptions are swallowed, and the loop ends once exitGame has let the MIDlet go.
     */
    public void run() {
        while (instance != null) {
            try {
                gameThread.sleep(frameDelayMs);
                canvas.repaint();
            } catch (Exception e) {
            }
        }
    }
}
