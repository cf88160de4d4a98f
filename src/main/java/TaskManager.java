/*
 * Drives a chain of story tasks held as rows of taskTable, with a parallel taskTexts row of title,
 * description and reward text for each index. Column 0 holds the row's status, using both the
 * TYPE_ and STAGE_ constants, which share values, so READY equals GOAL and DONE (3) equals
 * COUNTER. advanceTaskProgress counts kills for GOAL rows. updateAllTasks and updateTask react to
 * canvas states 10 and 7 and player nearness, start scenes and finish rows. chainTask then readies
 * the row whose index is in column 23. Column 25 is a per-row phase that these methods pass
 * between 0 and 5.
 */
import java.util.Vector;

public class TaskManager {

    /**
     * Static, so the static helpers isNearby and the text builders share the screen set by the
     * last constructor call.
     */
    public static GameScreen game;
    public static final byte TYPE_EMPTY = 0;
    public static final byte TYPE_TRIGGER = 1;
    public static final byte TYPE_GOAL = 2;
    public static final byte TYPE_COUNTER = 3;
    public static final byte TYPE_DONE = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_11 = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_13 = 13;
    public static final byte ACTION_14 = 14;
    public static final byte CODE_15 = 15;
    public static final byte CODE_16 = 16;
    public static final byte CODE_17 = 17;
    public static final byte CODE_18 = 18;
    public static final byte CODE_19 = 19;
    public static final byte CODE_20 = 20;
    public static final byte CODE_21 = 21;
    public static final byte CODE_22 = 22;
    public static final byte CODE_23 = 23;
    public static final byte CODE_24 = 24;
    public static final byte CODE_25 = 25;
    public static final byte CODE_26 = 26;
    Vector taskIndexes = new Vector();
    byte[] taskFlags = new byte[20];
    public static final byte MAX_TASKS = 47;
    public static final byte STAGE_IDLE = 0;
    public static final byte STAGE_PENDING = 1;
    public static final byte STAGE_READY = 2;
    public static final byte STAGE_DONE = 3;
    public static final byte STAGE_ACTIVE = 4;
    public static final byte STAGE_CLOSED = 5;
    public static final byte KIND_NONE = 0;
    public static final byte KIND_HUNT = 1;
    public static final byte KIND_DELIVER = 2;
    public static final byte KIND_ESCORT = 3;
    public static final byte KIND_OTHER = 4;
    /**
     * Columns read here: 0 status, 1 kind, 2 and 3 trigger stage and item, 4 trigger scene, 8 goal
     * item, 9 stage, 10 completion scene, 11 target count, 12 progress, 13 and 14 pickup args, 16
     * enemy type, 18 experience, 19 money, 20 and 21 item reward, 23 next row or -1, 25 phase, 26
     * scene for a repeat visit.
     */
    static short[][] taskTable = new short[][]{
        {2, 4, 0, 0, 1, 0, 0, 0, 0, 10, 17, 1, 0, 0, 0, 0, 17, 10, 100, 0, 0, 3, 0, 1, 1, 0, 17},
        {0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 10, 2, 0, 0, 0, 0, 17, 0, 110, 0, 0, 3, 0, 2, 1, 0, 17},
        {0, 0, 0, 4, 11, 0, 0, 0, 4, 0, 11, 2, 0, 0, 0, 0, 17, 0, 120, 0, 0, 3, 0, 3, 1, 0, 17},
        {0, 5, 0, 4, 11, 0, 0, 0, 4, 15, 12, 2, 0, 0, 0, 0, 17, 0, 130, 0, 0, 3, 0, 4, 1, 0, 17},
        {0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 13, 2, 0, 0, 0, 0, 17, 0, 140, 0, 0, 3, 0, 5, 1, 0, 17},
        {0, 5, 0, 0, 10, 0, 0, 0, 0, 20, 14, 2, 0, 0, 0, 0, 18, 0, 150, 0, 0, 3, 0, 6, 1, 0, 17},
        {0, 0, 0, 4, 17, 0, 0, 0, 4, 0, 17, 2, 0, 0, 0, 0, 17, 0, 160, 0, 0, 3, 0, 7, 1, 0, 17},
        {0, 5, 0, 4, 17, 0, 0, 0, 4, 5, 18, 2, 0, 0, 0, 0, 17, 0, 170, 0, 0, 3, 0, 8, 1, 0, 17},
        {0, 4, 0, 0, 1, 0, 0, 0, 0, 5, 17, 1, 0, 0, 0, 0, 18, 10, 180, 0, 0, 3, 0, -1, 1, 0, 17}
    };
    /**
     * Indexed by the same row number as taskTable; entries are title, description and reward text.
     */
    public static final String[][] taskTexts = new String[][]{
        {"英雄救美", "去老君观教训恶鬼救回村长的女儿。", "经验100"},
        {"世事难料", "返回桃源村，告诉村长所发生的一切。", "经验110"},
        {"询问村民", "向村民打听下，说不定会有所收获。", "经验120"},
        {"寻找救兵", "去花果山找齐天大圣帮忙。", "经验130"},
        {"大事不妙", "事情发展始料未及，回村找村长想办法。", "经验140"},
        {"报仇", "去乱葬岗为寻找蚩尤报仇", "经验150"},
        {"走为上策", "返回桃源村想办法。", "经验160"},
        {"第三只眼", "去灌江口找二郎神询问轩辕剑的下落。", "经验170"},
        {"消灭蚩尤", "最后的决战，打败蚩尤。", "经验180"}
    };
    public static byte currentMode;
    public static short[][] statusGrid = new short[5][MAX_TASKS];
    public static int tickCounter;

    /**
     * Gathers the indices of rows whose status is GOAL or COUNTER, which are the readied and
     * count-complete rows.
     */
    public void buildTaskList() {
        // A fresh Vector, so repeated calls do not add the same indices twice.
        taskIndexes = new Vector();
        for (int i = 0; i < taskTable.length; i++) {
            if (taskTable[i][0] == TYPE_GOAL || taskTable[i][0] == TYPE_COUNTER) {
                taskIndexes.addElement(new Integer(i));
            }
        }
    }

    public TaskManager(GameScreen ref) {
        game = ref;
    }

    /**
     * False when the items array or the slot is null. Otherwise the item's speedX and speedY are
     * passed with 20 and 40 to Collision.checkHitWithOffset against the player.
     */
    public static boolean isNearby(int actorIdx) {
        if (game.items == null) {
            return false;
        }
        if (game.items[actorIdx] == null) {
            return false;
        }
        if (Collision.checkHitWithOffset(game.player, game.items[actorIdx].speedX, game.items[actorIdx].speedY, 20, 40)) {
            return true;
        }
        return false;
    }

    public void updateTask(int taskIdx) {
        if (taskTable[taskIdx][0] == TYPE_DONE) {
            return;
        }
        // Phase 1 in canvas state 7 shows effect 13 once and moves the row to phase 2.
        if (taskTable[taskIdx][25] == 1 && GameCanvas.currentState == 7) {
            game.addEffect(0, 0, (byte) 13, 0, taskIdx, 3);
            taskTable[taskIdx][25] = 2;
        }
        if (taskTable[taskIdx][0] == TYPE_TRIGGER) {
            if (GameCanvas.currentState == 10) {
                // A trigger fires only once: it needs phase 0, the stage from column 2 and
                // nearness to the item in column 3. It then readies the row, plays the scene in
                // column 4 and sets phase 1.
                if (game.stage == taskTable[taskIdx][2] && isNearby(taskTable[taskIdx][3]) && taskTable[taskIdx][25] == 0) {
                    setTaskStatus(taskIdx, STAGE_READY);
                    game.startScene(taskTable[taskIdx][4]);
                    taskTable[taskIdx][25] = 1;
                }
            }
        }
    }

    /**
     * Loads the five default task rows into taskTable; the parameters are never read.
     */
    public void loadDefaultTasks(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10,
            int i11, int i12, int i13, int i14, int i15, int i16, int i17, int i18, int i19, int i20,
            int i21, int i22, int i23, int i24, int i25, int i26, int i27) {
        // Rows 1 to 3 all name row 2 as next and row 4 ends the chain with -1, so this table loops
        // back to row 2 rather than running through in order.
        taskTable = new short[][]{
            {2, 4, 0, 0, 1, 0, 0, 0, 0, 10,
                17, 1, 0, 0, 0, 0, 17, 10, 100, 0,
                -1, 3, 0, 1, 1, 0, 17},
            {0, 0, 0, 0, 10, 0, 0, 0, 0, 0,
                10, 2, 0, 0, 0, 0, 17, 0, 1000, 90,
                9, 3, 0, 2, 1, 0, 17},
            {0, 0, 0, 4, 11, 0, 0, 0, 4, 0,
                17, 2, 0, 0, 0, 0, 17, 0, 1000, 90,
                9, 3, 0, 2, 1, 0, 17},
            {0, 5, 0, 4, 11, 0, 0, 0, 4, 15,
                12, 2, 0, 0, 0, 0, 17, 0, 1000, 90,
                9, 3, 0, 2, 1, 0, 17},
            {0, 4, 0, 0, 1, 0, 0, 0, 0, 5,
                17, 1, 0, 0, 0, 0, 18, 10, 100, 0,
                2, 3, 0, -1, 1, 0, 17}
        };
    }

    /**
     * Rebuilds the nine starting rows, equal to the field initializer, so all progress counts and
     * phases start over.
     */
    public static void resetTaskTable() {
        taskTable = new short[][]{
            {2, 4, 0, 0, 1, 0, 0, 0, 0, 10, 17, 1, 0, 0, 0, 0, 17, 10, 100, 0, 0, 3, 0, 1, 1, 0, 17},
            {0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 10, 2, 0, 0, 0, 0, 17, 0, 110, 0, 0, 3, 0, 2, 1, 0, 17},
            {0, 0, 0, 4, 11, 0, 0, 0, 4, 0, 11, 2, 0, 0, 0, 0, 17, 0, 120, 0, 0, 3, 0, 3, 1, 0, 17},
            {0, 5, 0, 4, 11, 0, 0, 0, 4, 15, 12, 2, 0, 0, 0, 0, 17, 0, 130, 0, 0, 3, 0, 4, 1, 0, 17},
            {0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 13, 2, 0, 0, 0, 0, 17, 0, 140, 0, 0, 3, 0, 5, 1, 0, 17},
            {0, 5, 0, 0, 10, 0, 0, 0, 0, 20, 14, 2, 0, 0, 0, 0, 18, 0, 150, 0, 0, 3, 0, 6, 1, 0, 17},
            {0, 0, 0, 4, 17, 0, 0, 0, 4, 0, 17, 2, 0, 0, 0, 0, 17, 0, 160, 0, 0, 3, 0, 7, 1, 0, 17},
            {0, 5, 0, 4, 17, 0, 0, 0, 4, 5, 18, 2, 0, 0, 0, 0, 17, 0, 170, 0, 0, 3, 0, 8, 1, 0, 17},
            {0, 4, 0, 0, 1, 0, 0, 0, 0, 5, 17, 1, 0, 0, 0, 0, 18, 10, 180, 0, 0, 3, 0, -1, 1, 0, 17}
        };
    }

    /**
     * Skips EMPTY and DONE rows. Each remaining row gets phase updates first, then a completion
     * check if its status is COUNTER.
     */
    public void updateAllTasks() {
        for (int t = 0; t < taskTable.length; t++) {
            if (taskTable[t][0] == TYPE_EMPTY) {
                continue;
            }
            if (taskTable[t][0] == TYPE_DONE) {
                continue;
            }

            // Phase 4, set on completion, becomes 5 once canvas state 7 is reached.
            if (taskTable[t][25] == 4 && GameCanvas.currentState == 7) {
                taskTable[t][25] = 5;
            }

            if (GameCanvas.currentState == 10) {
                if (game.stage == taskTable[t][9]) {
                    if (isNearby(taskTable[t][8])) {
                        // Phase 2 with the player near the goal item on the goal stage plays the
                        // scene in column 26 and moves to phase 3. The next state-7 tick drops it
                        // back to 2, so the scene can play again on a later visit.
                        if (taskTable[t][25] == 2) {
                            game.startScene(taskTable[t][26]);
                            taskTable[t][25] = 3;
                        }
                    }
                }
            }
            if (GameCanvas.currentState == 7 && taskTable[t][25] == 3) {
                taskTable[t][25] = 2;
            }

            if (taskTable[t][0] == TYPE_COUNTER && taskTable[t][0] != TYPE_DONE) {
                // Completion depends on kind. Kind 0 needs only nearness to the goal item, on any
                // stage. Kinds 1 and 2 need progress at the target, the goal stage and nearness.
                // Kind 5 needs only state 7 on the goal stage and shows no effect.
                switch (taskTable[t][1]) {
                    case 0:
                        if (GameCanvas.currentState == 10) {
                            if (isNearby(taskTable[t][8])) {
                                setTaskStatus(t, TYPE_DONE);
                                game.startScene(taskTable[t][10]);
                                game.addEffect(0, 0, (byte) 31, 0, t, 0);
                                taskTable[t][25] = 4;
                                chainTask(t, taskTable[t][23]);
                            }
                        }
                        break;
                    case KIND_HUNT:
                    case KIND_DELIVER:
                        if (taskTable[t][12] >= taskTable[t][11]) {
                            if (GameCanvas.currentState == 10) {
                                if (game.stage == taskTable[t][9]) {
                                    if (isNearby(taskTable[t][8])) {
                                        setTaskStatus(t, TYPE_DONE);
                                        game.startScene(taskTable[t][10]);
                                        game.addEffect(0, 0, (byte) 31, 0, t, 0);
                                        taskTable[t][25] = 4;
                                        chainTask(t, taskTable[t][23]);
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        if (GameCanvas.currentState == 7 && game.stage == taskTable[t][9]) {
                            setTaskStatus(t, TYPE_DONE);
                            game.startScene(taskTable[t][10]);
                            taskTable[t][25] = 4;
                            chainTask(t, taskTable[t][23]);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns the lines shown for a finished row. The first line is fixed, followed by one line
     * for each non-zero reward column. Experience, money and item are only applied when doCollect
     * is true, so passing false gives a preview. Example: row 0 with 100 in column 18 adds the
     * experience line ending in 100.
     */
    public Vector collectReward(int t, boolean doCollect) {
        String msg = null;
        Vector rewards = new Vector();
        rewards.addElement("任务完成");
        if (taskTable[t][18] != 0) {
            if (doCollect) {
                game.player.exp += taskTable[t][18];
                // awardExp is handed the player after its exp has already been raised.
                game.player.awardExp(game.player);
            }
            msg = new StringBuffer().append("得到经验").append(taskTable[t][18]).toString();
            rewards.addElement(msg);
        }
        if (taskTable[t][19] != 0) {
            if (doCollect) {
                game.timer += taskTable[t][19];
            }
            msg = new StringBuffer().append("得到金钱").append(taskTable[t][19]).toString();
            rewards.addElement(msg);
        }
        if (taskTable[t][20] != 0) {
            if (doCollect) {
                // The item is added at the slot given by the current item count of the bag.
                InventoryScreen.addItem(InventoryScreen.countItems(InventoryScreen.bag), InventoryScreen.bag, (byte) taskTable[t][20], (byte) taskTable[t][21]);
            }
            msg = new StringBuffer().append("得到物品").append(InventoryScreen.itemNames[taskTable[t][20]]).toString();
            rewards.addElement(msg);
        }
        return rewards;
    }

    /**
     * Called with an enemy type and a position. Only GOAL rows are touched, and a row counts only
     * when both the stage and enemy type match. Example: row 0 (kind 4, target 1, enemy 17, stage
     * 10) finishes on the first kill of type 17 on stage 10.
     */
    public void advanceTaskProgress(int enemyType, int px, int py) {
        for (int t = 0; t < taskTable.length; t++) {
            if (taskTable[t][0] != TYPE_GOAL) {
                continue;
            }
            switch (taskTable[t][1]) {
                case KIND_HUNT:
                    if (taskTable[t][12] < taskTable[t][11]) {
                        if (game.stage == taskTable[t][9]) {
                            if (taskTable[t][16] == enemyType) {
                                taskTable[t][12]++;
                            }
                        }
                    }
                    // Reaching the target turns the row into COUNTER, so it is finished later by
                    // updateAllTasks rather than here.
                    if (taskTable[t][12] >= taskTable[t][11]) {
                        game.addEffect(0, 0, (byte) 13, 0, 0, 4);
                        setTaskStatus(t, STAGE_DONE);
                    }
                    break;
                case KIND_DELIVER:
                    if (taskTable[t][12] < taskTable[t][11]) {
                        if (game.stage == taskTable[t][9]) {
                            if (taskTable[t][16] == enemyType) {
                                // Kind 2 drops a pickup at the kill position for each counted
                                // kill, built from columns 13 and 14.
                                game.addPickup(px, py, (byte) taskTable[t][13], (byte) taskTable[t][14]);
                                taskTable[t][12]++;
                            }
                        }
                    }
                    if (taskTable[t][12] >= taskTable[t][11]) {
                        game.addEffect(0, 0, (byte) 13, 0, 0, 4);
                        setTaskStatus(t, STAGE_DONE);
                    }
                    break;
                // Kind 4 has no cap before counting. It finishes at once as DONE, sets phase 4 and
                // chains without waiting for updateAllTasks.
                case 4:
                    if (game.stage == taskTable[t][9]) {
                        if (taskTable[t][16] == enemyType) {
                            taskTable[t][12]++;
                        }
                    }
                    if (taskTable[t][12] >= taskTable[t][11]) {
                        setTaskStatus(t, TYPE_DONE);
                        taskTable[t][25] = STAGE_ACTIVE;
                        chainTask(t, taskTable[t][23]);
                    }
                    break;
            }
        }
    }

    /**
     * Readies the row given as next, unless next is -1.
     */
    public void chainTask(int t, int next) {
        if (next != -1) {
            setTaskStatus(next, STAGE_READY);
            // The constant equals 4, the kind value KIND_OTHER, so rows finished by kills start
            // the next row in phase 2 without the phase-1 effect. Other rows start it in phase 1.
            if (taskTable[t][1] == STAGE_ACTIVE) {
                taskTable[next][25] = 2;
            } else {
                taskTable[next][25] = 1;
            }
            // Kinds 0 and 5 need no counting, so the next row goes straight to COUNTER and waits
            // for updateAllTasks to finish it.
            if (taskTable[next][1] == 0 || taskTable[next][1] == 5) {
                taskTable[next][0] = TYPE_COUNTER;
            }
        }
    }

    /**
     * Writes column 0 only; both TYPE_ and STAGE_ values are stored there.
     */
    public void setTaskStatus(int t, short status) {
        taskTable[t][0] = status;
    }

    /**
     * Returns a header, the description split into pieces of lineWidth characters, and a progress
     * line. Example: 17 characters with width 8 gives pieces of 8, 8 and 1. lineWidth must be at
     * least 1, or desc never gets shorter.
     */
    public static Vector buildTaskDescription(int t, int lineWidth) {
        String line = null;
        Vector lines = new Vector();
        int l = 0;
        String desc = taskTexts[t][1];
        String status;
        lines.addElement("任务描述:");
        while (!desc.equals("")) {
            if (desc.length() > lineWidth) {
                line = desc.substring(0, lineWidth);
                lines.addElement(line);
                desc = desc.substring(lineWidth);
            } else {
                line = desc;
                lines.addElement(line);
                desc = "";
            }
        }

        lines.addElement("任务完成情况:");
        // Kinds 1 and 2 show progress as count/target from columns 12 and 11. Other kinds show a
        // fixed not-done text.
        if (taskTable[t][1] == KIND_HUNT) {
            status = new StringBuffer().append("已消灭: ").append(taskTable[t][12])
                    .append("/").append(taskTable[t][11]).toString();
        } else if (taskTable[t][1] == KIND_DELIVER) {
            status = new StringBuffer().append("已获得: ").append(taskTable[t][12])
                    .append("/").append(taskTable[t][11]).toString();
        } else {
            status = "未完成";
        }

        lines.addElement(status);
        return lines;
    }

    /**
     * Same layout as buildTaskDescription, but wraps the reward text instead of the description.
     */
    public static Vector buildTaskDetail(int t, int lineWidth) {
        String line = null;
        Vector lines = new Vector();
        int l = 0;
        String title = taskTexts[t][0];
        String desc = taskTexts[t][1];
        String status;
        String reward = taskTexts[t][2];
        lines.addElement("任务奖励:");
        while (!reward.equals("")) {
            if (reward.length() > lineWidth) {
                line = reward.substring(0, lineWidth);
                lines.addElement(line);
                reward = reward.substring(lineWidth);
            } else {
                line = reward;
                lines.addElement(line);
                reward = "";
            }
        }

        lines.addElement("任务完成情况:");
        if (taskTable[t][1] == KIND_HUNT) {
            status = new StringBuffer().append("已消灭: ").append(taskTable[t][12])
                    .append("/").append(taskTable[t][11]).toString();
        } else if (taskTable[t][1] == KIND_DELIVER) {
            status = new StringBuffer().append("已获得: ").append(taskTable[t][12])
                    .append("/").append(taskTable[t][11]).toString();
        } else {
            // The fallback line appends l, which stays 0 here, and the row's status code from
            // column 0.
            status = new StringBuffer().append("未完成").append(l).append("   ")
                    .append(taskTable[t][0]).append("    ").toString();
        }

        lines.addElement(status);
        return lines;
    }

    /**
     * Returns the first row not marked DONE. It also returns 0 when every row is DONE, which looks
     * the same as row 0 being unfinished.
     */
    public int findFirstActiveTask() {
        int startIdx = 0;
        for (int i = 0; i < taskTable.length; i++) {
            if (taskTable[i][0] != TYPE_DONE) {
                startIdx = i;
                break;
            }
        }
        return startIdx;
    }
}
