/**
 * An Actor that picks a frame each tick from a pattern bank chosen by its state and sets a
 * per-tick displacement. Each pattern row is {animId, nextAnimId, frames...}. update runs only in
 * canvas state 7 while the game is not frozen and not scripting (state 3 still runs during
 * scripting). applyPattern steps through the row matching the requested anim, looping when the
 * next id equals its own id and otherwise requesting the next id through setState, which also
 * restarts the step count.
 */
public class SpriteAnimator extends Actor {

    GameScreen game;
    public static final byte DIR_DOWN = 0;
    public static final byte DIR_LEFT = 1;
    public static final byte DIR_UP = 2;
    public static final byte DIR_RIGHT = 3;
    public static final byte DIR_IDLE = 4;
    /**
     * Row {9, 21, ...} holds 36 frames and then requests anim 21; row 21 holds 16 frames and hands
     * back to 9.
     */
    byte[][] walkFramesA = new byte[][]{
        {9, 21, 0, 0, 2, 2, 0, 0, 2, 2, 1, 1, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 1, 1, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 1, 1, 2, 2},
        {21, 9, 3, 3, 4, 4, 5, 5, 4, 4, 3, 3, 4, 4, 5, 5, 4, 4}
    };
    /**
     * One self-looping row: anim 9 names itself as next, so its 12 frames repeat.
     */
    byte[][] walkFramesB = new byte[][]{
        {9, 9, 0, 0, 2, 2, 0, 0, 2, 2, 1, 1, 2, 2}
    };
    byte[][] walkFramesC = new byte[][]{
        {9, 21, 0, 0, 2, 2, 0, 0, 2, 2, 1, 1, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 1, 1, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 1, 1, 2, 2},
        {21, 9, 3, 3, 4, 4, 3, 3, 5, 5, 3, 3, 4, 4, 3, 3, 5, 5}
    };
    int currentFrame;
    int dx, dy, speedX, speedY, step, drag;
    byte currentAnim, requestedAnim;

    public SpriteAnimator(GameScreen gameRef, short[] anim) {
        game = gameRef;
        // Requests anim 9; currentAnim starts at 0, so the first applyPattern sees a change and
        // restarts at step 0.
        setState((byte) 9);
        state = anim[0];
        dx = speedX = anim[1];
        dy = speedY = anim[2];
        facingLeft = true;
    }

    public int findRow(int animId, byte[][] patternBank) {
        for (int i = 0; i < patternBank.length; i++) {
            if (patternBank[i][0] == animId) {
                return i;
            }
        }
        // With no matching row, applyPattern returns after zeroing dx and dy, so the actor neither
        // moves nor changes frame.
        return -1;
    }

    public void update() {
        if (game.scripting == true && state != 3) {
            return;
        }
        if (game.frozen) {
            return;
        }
        if (GameCanvas.currentState != 7) {
            return;
        }
        switch (state) {
            case 0:
                applyPattern(walkFramesA);
                break;
            case 1:
                applyPattern(walkFramesB);
                break;
            case 2:
                applyPattern(walkFramesC);
                break;
            case 3:
                applyPattern(walkFramesB);
                break;
            case 4:
                applyPattern(walkFramesB);
                break;
        }
    }

    public void applyPattern(byte[][] patternBank) {
        dx = 0;
        dy = 0;
        // A new request restarts the row from its first frame.
        if (requestedAnim != currentAnim) {
            step = 0;
            currentAnim = requestedAnim;
        }
        switch (currentAnim) {
            case 21:
                if (step == 0) {
                    facingLeft = !facingLeft;
                }
                // Anim 21 flips facing once on its first step, then adds 5 to speedX toward that
                // side on every tick, so speedX keeps growing while the anim plays.
                speedX += facingLeft ? -5 : 5;
                break;
        }
        int row = findRow(currentAnim, patternBank);
        if (row == -1) {
            return;
        }
        currentFrame = patternBank[row][2 + (step)];
        // Example: a row of length 38 ends when step reaches 36; for {9, 21, ...} the ids differ,
        // so anim 21 is requested instead of looping.
        if (++step == patternBank[row].length - 2) {
            if (patternBank[row][0] == patternBank[row][1]) {
                step = 0;
            } else {
                setState(patternBank[row][1]);
            }
        }
        // dx and dy were zeroed at the top, so they hold only this tick's speed, with drag added
        // to the vertical part.
        dx += speedX;
        dy += speedY + drag;
    }

    public void setState(byte action) {
        step = 0;
        requestedAnim = action;
    }

    public void resetFrame() {
    }
}
