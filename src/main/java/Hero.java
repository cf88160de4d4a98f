/**
 * Runs both the keyboard-controlled hero and the enemies and bosses in one class, with enemyType
 * choosing which routine runs each tick. Each tick the owner calls updateState, or updateBoss for
 * a reduced type-23 path. That call copies the pending nextState into state, counts invulnTimer
 * down and runs the type's routine. The routine reads a frame table or a hard-coded timeline,
 * moves the actor through moveBy or moveHorizontally, may spawn shots, and ends by adding
 * posX/posY into drawX/drawY for paint. Transitions go through changeState, which only records
 * nextState and resets per-state counters, so a change lands on the next update. Keys arrive via
 * onKeyPressed/onKeyReleased; damage, drops and experience via takeHit, applyDamage, dropItems and
 * awardExp.
 */
public final class Hero extends Actor {

	/**
	 * The methods below test state against literal numbers rather than these names, so a branch's
	 * meaning has to be read from the literal it compares.
	 */
	public static final byte STATE_STAND = 0;
	public static final byte STATE_WALK = 1;
	public static final byte STATE_JUMP = 3;
	public static final byte STATE_FALL = 4;
	public static final byte STATE_HURT = 6;
	public static final byte STATE_CROUCH = 7;
	public static final byte STATE_ATTACK = 8;
	public static final byte STATE_SHOOT = 9;
	public static final byte STATE_RELOAD = 10;
	public static final byte STATE_CLIMB = 11;
	public static final byte STATE_SWIM = 12;
	public static final byte STATE_DEAD = 20;
	public static final byte STATE_VICTORY = 21;
	public static final byte STATE_SPAWN = 23;
	public static final byte STATE_PAUSE = 16;
	public static final byte STATE_TALK = 17;
	public static final byte STATE_SHIELD = 18;
	public static final byte STATE_GLIDE = 19;
	public static final byte STATE_BRAKE = 22;
	public static final byte STATE_DUCK = 8;
	/**
	 * Several routines borrow this value. State 5 falls by it, state 15 adds it to a per-frame
	 * speed, and the type-22 sweep resets it to 16 and lets it decay to 5 as a vertical rate.
	 */
	public byte waveSpeed = 16;
	/**
	 * Added to drawY when painting and to the y of many spawned shots. It is static, so every
	 * instance shares one value.
	 */
	public static byte headOffset = 10;
	/**
	 * Shared by every instance and overwritten by each constructor call, so all actors talk to the
	 * most recently passed screen.
	 */
	public static GameScreen game;
	public static boolean firstInit = true;
	/**
	 * Counts ticks since the last changeState. Only updateBehavior advances it, so its timed
	 * events (such as the death burst at ticks 3 to 30) belong to type 22.
	 */
	public int stateTicks = 0;
	/**
	 * Reset to 0 by changeState. renderSprite walks it through 0..7 for the type-22 state-12
	 * animation, and updateBehavior sets it to 0 or 1 to pick the projectile image in state 13.
	 */
	public int spriteFrame = 0;
	/**
	 * Incremented by runScript and runStateScript and zeroed by changeState. It times how long
	 * those enemies stay in state 21 before choosing an attack.
	 */
	public int stateAge = 0;
	public byte moveDir;
	/**
	 * The pending state. changeState writes only this field, and updateState/updateBoss copy it
	 * into state (resetting animIndex) on their next call.
	 */
	public byte nextState;
	public byte hurtTimer;
	/**
	 * Ticks of immunity. takeHit and applyDamage deal no damage while it is above 0, and paint
	 * shows an enemy's health bar during those ticks.
	 */
	public byte invulnTimer;
	/**
	 * Set when the actor dies or falls off the map. While true, key handlers return at once and
	 * moveBy skips its clamp to the camera bounds.
	 */
	boolean forceStateLock = false;
	/**
	 * Index into the clip and offset tables used by paint. A value of -1 makes paint draw nothing.
	 */
	byte frameId;
	/**
	 * When true, jumps and falls carry 4 px sideways per moveBy call in the facing direction.
	 * takeHit clears it, so a hit actor drops straight down.
	 */
	boolean airDrift = true;
	/**
	 * Latched by the fire key during states 6 and 7 and consumed by updateFrame to enter air
	 * attack state 25.
	 */
	boolean attackPressed = false;
	/**
	 * Set inside one moveBy or moveHorizontally call when the actor ends up unsupported or bumps a
	 * ceiling. It is turned into state 15 at the end of that same call and then cleared, so it
	 * never carries over between calls.
	 */
	boolean fallPending = false;
	/**
	 * Added to the probe x in moveBy, so collision is tested from 10 px left of posX.
	 */
	public int xOffset = -10;
	/**
	 * Destination for the state-21 walk in animateFrame, reached through moveTowards.
	 */
	int targetX;
	int targetY;
	byte[] auxFrames = null;
	byte[] attrFrames = null;
	byte[] animFrames = null;
	int jumpSpeed;
	int fallSpeed;
	int stepCount;
	int hopCount;
	int shotCount;
	int lives;
	int score;
	int coins;
	/**
	 * Jump velocity in px per tick, negative while rising. accelerate adds accel each tick up to
	 * 30.
	 */
	int verticalSpeed;
	int accel = 4;
	int minLane = -2;
	/**
	 * Leg of the type-22 sweep. Phase 1 moves up-left, 3 runs the loop at the left turn point, 2
	 * moves down-right, and 4 runs the loop at the right turn point.
	 */
	int phase = 1;
	boolean reachedGoal = false;
	/**
	 * Tick counter for walkPatrol's loop. It is zeroed whenever phase 3 or 4 begins.
	 */
	int phaseTicks = 0;
	boolean spawnedFlag = false;
	/**
	 * Set elsewhere. renderSprite draws the alternate image for exactly one frame and then clears
	 * it.
	 */
	public boolean hitFlash = false;
	/**
	 * Allows one air attack per airborne stretch. updateFrame sets it in state 25, and land clears
	 * it.
	 */
	boolean airAttackUsed = false;
	int shakeAmount;
	/**
	 * Which of InventoryScreen.skillStates key 7 triggers. Key 9 cycles it.
	 */
	int skillIndex = 0;
	// jump strength picked by how long the jump key was held
	byte jumpStrength;
	/**
	 * updateFrame ends crouch state 10 when animIndex equals jumpStrength, so these values make
	 * the crouch last 4, 9 or 20 frames.
	 */
	final byte lowJump = 4;
	final byte midJump = 9;
	final byte highJump = 20;
	/**
	 * Read by land. If it is true when an airborne actor lands, the actor dies (state 8, health 0)
	 * instead of standing. moveHorizontally clears it before landing on solid ground.
	 */
	boolean grounded = false;
	boolean blocked;
	int targetIndex = -1;
	int targetTicks;
	/**
	 * Arms the AI. An enemy reacts to a player in range only while this is true, clears it when it
	 * starts an attack, and patrol or pause states set it again.
	 */
	boolean seesPlayer;
	/**
	 * Drives updateSpring's two-arc lift. In updateEnemy, bounceHeight also serves as the vertical
	 * speed of launch state 6 and fall state 7, and changeState resets it to 8.
	 */
	boolean bounceActive = false;
	int bounceTicks = 0;
	int bounceHeight = 10;
	/**
	 * Patrol ticks before the next chance to pause. Each time it elapses, a new value is drawn
	 * from 30 to 50.
	 */
	int randomTimer = 20;
	/**
	 * Counts ticks inside patrol and pause states. It also delays sighting, which is re-armed only
	 * after 15 patrol ticks or 10 idle ticks.
	 */
	int turnTimer;
	/**
	 * Selects the update routine in updateState, the hitbox size, the sprite sheet in paint and
	 * the drop rules. Type 0 is the keyboard hero.
	 */
	short enemyType;
	int health, maxHealth, power, maxPower;
	int level, exp, expToLevel;
	int attack, defense, dexterity, endurance, luck;
	int animIndex;
	int drawX, drawY, drawOffsetY;
	/**
	 * homeX and patrolRange bound the patrol. A pausing enemy whose centre is past homeX +
	 * patrolRange turns left, and one whose centre is before homeX turns right.
	 */
	int homeX, homeY, patrolRange, walkSpeed;
	/**
	 * The type-22 sweeping projectile. It starts far off-map at -500, and changeState(13) moves it
	 * onto the actor.
	 */
	int projectileX, projectileY;
	int form, hitState, upgradePoints;
	boolean struck, talking, controllable;

	/**
	 * Also parks the projectile off-map so renderSprite does not draw it near the origin before
	 * state 13 first runs.
	 */
	public Hero(GameScreen game) {
		Hero.game = game;
		projectileX = -500;
		projectileY = -500;
	}

	/**
	 * Places the hero for stage entry. index picks a spawn y from the table, so it must be 0 to
	 * 21. A few indices then override x, y or facing.
	 */
	public void enterStage(int index) {

		// Writing state as well as nextState means the next updateState sees no pending change and
		// keeps this freshly zeroed animIndex.
		nextState = 9;
		state = 9;
		animIndex = 0;
		stateTicks = 0;
		invulnTimer = 0;
		grounded = false;
		enemyType = 0;
		firstInit = true;

		posY = (new int[]{311, 263, 719, 143, 359, 359, 359, 359, 359, 263, 311, 263, 263, 311, 311, 263, 239, 1127, 67, 263, 263, 263})[index];

		if (index == 1) {
			if (game.storyStage == 0) {
				posX = 50;
			} else {
				posX = 330;
				posY = 191;
			}
		} else if (index == 12) {
			posX = 50;
		} else if (index == 16) {
			posX = 570;
			facingLeft = true;
		} else if (index == 20) {
			posX = 150;
		} else if (index == 21) {
			posX = 300;
		} else {
			posX = 10;
		}

		// The menu renderer's applyStats runs before health and power are refilled, so the refill
		// uses whatever maxima it leaves.
		GameCanvas.menuRenderer.applyStats();

		if (GameScreen.stage == 0 || GameScreen.stage == 23) {
			health = maxHealth;
			power = maxPower;
		}

		// Seeds homeY and the draw position so the first frame can be drawn at the spawn point
		// before any update has run.
		homeY = posY;
		forceStateLock = false;
		drawX = posX;
		drawY = posY + headOffset;
		// These two lines refill health and power on every stage entry, whatever the stage.
		health = maxHealth;
		power = maxPower;
	}

	// called on landing
	private void land() {
		// Clearing both latches lets the next jump start with one fresh air attack and no stale
		// attack press.
		airAttackUsed = false;
		attackPressed = false;
		// Only airborne states 15, 7, 29, 17 and 25 react to landing, and other states just lose
		// the latches. A grounded actor goes to state 8 with health 0. Otherwise the actor stands
		// in state 9 with two dust effects at its feet, offset by facing.
		if (state == 15 || state == 7 || state == 29 || state == 17 || state == 25) {
			if (grounded) {
				changeState((byte) 8);
				health = 0;
			} else {
				changeState((byte) 9);
				GameScreen.addEffect(posX + ((facingLeft) ? -24 : -28), posY + 10, (byte) 1, 0, 0, 0);
				GameScreen.addEffect(posX + ((facingLeft) ? 8 : 3), posY + 10, (byte) 1, 1, 0, 0);
			}
		}
	}

	/**
	 * Moves the keyboard hero with tile collision: horizontal first, then vertical, then slope
	 * snapping, then the fall check, then a clamp to the playfield. updateFrame calls it twice per
	 * tick in airborne states, so each call moves half the distance and collision is checked at
	 * the midpoint.
	 */
	public void moveBy(int dx, int dy) {
		TileMap tm = GameScreen.camera;

		// While GameCanvas is in state 7... rather, while GameCanvas is in state 32 the hero does
		// not move at all.
		if (GameCanvas.currentState == 32) return;

		// Picks the probe offset on the leading side. With xOffset -10 and width 15, dx = 8 gives
		// step 13, dx = -8 gives -18, and dx = 0 gives -10 facing left or 5 facing right.
		int step = xOffset + dx + ((dx < 0) ? 0 : (dx == 0) ? ((facingLeft) ? 0 : width) : width);

		if (dx != 0) {
			// A blocking zone stops the hero beside the zone's x, at 20 px past it when moving
			// left and one pixel short of it (less the player's width) when moving right.
			if (tm.isBlockedAt(posX + step, posY, tm.zones)) {
				if (dx < 0) posX = tm.zones[tm.zoneIndex][0] + 20;
				else posX = tm.zones[tm.zoneIndex][0] - GameScreen.player.width - 1;
			} else if (tm.touchesMover(posX + step, posY, tm.movers)) {
				if (dx < 0) {
					posX = tm.movers[GameScreen.camera.moverIndex][0] + 48 + 1;
				} else {
					posX = tm.movers[GameScreen.camera.moverIndex][0] - GameScreen.player.width - 1;
				}
			} else if (tm.isClearAt(posX + step, posY) && tm.isClearAt(posX + step, posY - height)) {
				posX += dx;
			} else if (dx < 0) {
				posX = (short) (((posX + step) / TileMap.tileWidth) * TileMap.tileWidth + TileMap.tileWidth + width);
			} else {
				posX = (short) (((posX + step) / TileMap.tileWidth) * TileMap.tileWidth - width - 1);
			}
		}

		if (dy > 0) {
			// A step tile lifts the hero onto it, using the step offset and height the tile map
			// reports, and counts as a landing.
			if (tm.isStepAt(posX + tm.stepDX, posY + dy + tm.stepDY)) {
				posX += tm.stepDX;
				posY = tm.stepY;
				land();
			} else if (tm.isOnTrigger(posX + dx, posY + dy, tm.triggers)) {
				posY = tm.triggers[GameScreen.camera.triggerIndex][1] - 24;
				land();
			} else if (tm.isPassableAt(posX - 5, posY + dy) && tm.isPassableAt(posX + 5, posY + dy)) {
				if (tm.isLandingAt(posX + width / 2 + xOffset, posY + dy)) {
					land();
					// Lands on the landing tile's top row: the tile start of the new y, minus 1.
					posY = (short) (((posY + dy) / TileMap.tileHeight) * TileMap.tileHeight - 1);
				} else {
					posY += dy;
					// Free fall outside these states marks fallPending. Below, that switches the
					// hero to state 15 (fall) unless a slope is underfoot.
					if (state != 15 && state != 7 && state != 17 && state != 8 && state != 40 && state != 25) {
						fallPending = true;
					}
				}
			} else {
				land();
				posY = (short) (((posY + dy) / TileMap.tileHeight) * TileMap.tileHeight - 1);
			}
		} else if (dy < 0) {
			if (tm.isOpenAt(posX - 5, posY + dy - height) && tm.isOpenAt(posX + 5, posY + dy - height)) {
				posY += dy;
			} else {
				// On a ceiling hit the head is placed just under the ceiling tile's bottom, and
				// fallPending turns the jump into a fall. With tile height 24, height 55 and a
				// head probe at y 130: (130/24)*24 + 24 + 55 = 199.
				posY = (short) (((posY + dy - height) / TileMap.tileHeight) * TileMap.tileHeight + TileMap.tileHeight + height);
				fallPending = true;
			}
		}

		// On a slope the feet follow the diagonal from the body centre's x within the tile. On a
		// right slope with 24-px tiles and the centre 6 px into the tile, posY = row top + 24 - 6
		// - 1 = row top + 17.
		if (tm.isSlopeRightAt(posX + width / 2 + xOffset, posY) && dy > 0) {
			land();
			posY = (short) ((posY / TileMap.tileHeight) * TileMap.tileHeight + TileMap.tileHeight - ((posX + width / 2 + xOffset) % TileMap.tileWidth) - 1);
		} else if (tm.isSlopeLeftAt(posX + width / 2 + xOffset, posY) && dy > 0) {
			land();
			posY = (short) ((posY / TileMap.tileHeight) * TileMap.tileHeight + ((posX + width / 2 + xOffset) % TileMap.tileWidth) - 1);
		} else if (fallPending) {
			changeState((byte) 15);
		}

		fallPending = false;

		// The clamp applies only in canvas state 7 without scripting or a death lock, or in canvas
		// state 43. x stays inside the camera bounds (or from 0 up) and inside the map width, and
		// y stays at least 10.
		if ((GameCanvas.currentState == 7 && !game.scripting && !forceStateLock) || GameCanvas.currentState == 43) {
			if (GameScreen.camera.bounds) {
				posX = (short) Math.max(TileMap.minBound, posX);
				posX = (short) Math.min(posX, tm.maxBound - width);
			} else {
				posX = (short) Math.max(0, posX);
			}
			posX = (short) Math.min(posX, TileMap.mapSize[0] * TileMap.tileWidth - width);
			posY = (short) Math.max(10, posY);
		}
	}

	/**
	 * A simple step for states 9 and 21. It cycles idle frames, or walks to targetX/targetY six
	 * pixels per axis per tick, then returns to idle.
	 */
	public void animateFrame() {
		auxFrames = null;
		attrFrames = null;
		animFrames = null;
		drawX = 0;
		drawY = 0;

		switch (state) {
			case 9:
				animFrames = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
				frameId = animFrames[animIndex];

				// Wraps after the eighth frame so the idle cycle repeats.
				animIndex++;
				if (animIndex == animFrames.length) {
					animIndex = 0;
				}
				break;
			case 21:
				animFrames = new byte[]{4, 5, 6, 7, 8, 9, 10, 11};
				frameId = animFrames[animIndex];
				attrFrames = new byte[]{0, -2, 0, 0, 0, -2, 0, 0};

				boolean done = moveTowards(this, targetX, targetY, 6, 6);

				if (done) {
					animIndex = 0;
					targetTicks = 0;
					// state is set directly here, bypassing changeState, so nextState keeps its
					// previous value.
					state = 9;
				}

				animIndex++;
				if (animIndex >= animFrames.length) {
					animIndex = 0;
				}
				break;
		}

		drawX += posX;
		drawY += posY;
	}

	/**
	 * Moves in steps, snapping once within one step. It also gives up after targetTicks reaches 30,
	 * so a target that cannot be reached does not stall the caller.
	 */
	public static boolean moveTowards(Hero hero, int targetX, int targetY, int step_x, int step_y) {
		// The axes are handled separately, so the path is diagonal until one axis arrives. With
		// step 6, x = 100 and target 110: 10 > 6 gives 106, then 4 <= 6 snaps to 110. targetTicks
		// is not reset here, and animateFrame resets it after arrival.
		if (Math.abs(hero.posX - targetX) > step_x) {
			if (hero.posX < targetX) {
				hero.posX += step_x;
			} else {
				hero.posX -= step_x;
			}
		} else {
			hero.posX = targetX;
		}

		if (Math.abs(hero.posY - targetY) > step_y) {
			if (hero.posY < targetY) {
				hero.posY += step_y;
			} else {
				hero.posY -= step_y;
			}
		} else {
			hero.posY = targetY;
		}

		if (hero.posX == targetX && hero.posY == targetY) {
			return true;
		}

		hero.targetTicks++;
		if (hero.targetTicks >= 30) {
			return true;
		}

		return false;
	}

	/**
	 * Type 19's per-tick step. Each scriptMap row holds the state id at [0], the following state
	 * at [1] and frame ids from [2] on. A state without a row returns early and freezes the actor.
	 */
	public void runScript(byte scriptMap[][]) {
		int frameSlot = findFrameIndex(state, scriptMap);
		if (frameSlot == -1) {
			return;
		}

		shakeAmount = -80;

		// Any state other than 8, 19 or 35 with no health left is forced into state 8, and the
		// lock keeps it there.
		if (state != 8 && state != 19 && state != 35 && health <= 0) {
			forceStateLock = true;
			health = 0;
			changeState((byte) 8);
		}

		// Frame ids start at column 2, so animIndex 0 reads column 2.
		frameId = scriptMap[frameSlot][animIndex + 2];

		switch (state) {
			case 12:
				// The shot spawns only on frame 2 of state 12, at 20 px per tick in the facing
				// direction.
				if (animIndex == 2) {
					GameScreen.addEntry(posX, posY, 16, !facingLeft, (facingLeft) ? -20 : 20, 0, 40, 43, 0, GameScreen.enemyShots);
				}
				break;

			case 17:
				seesPlayer = true;
				invulnTimer = 10;
				break;

			case 21:
				// On stages 16 and 19 the actor just walks. On 15 and 20 it slides without
				// collision. Elsewhere it also turns to stay between the screen edges and within
				// 50 px of the player.
				if (GameScreen.stage == 16 || GameScreen.stage == 19) {
					moveHorizontally((facingLeft) ? -6 : 6, 10);
				} else if (GameScreen.stage == 15 || GameScreen.stage == 20) {
					posX += (facingLeft) ? -6 : 6;
				} else {
					moveHorizontally((facingLeft) ? -6 : 6, 10);
					if (!game.companionActive) {
						if (posX < TileMap.minBound + 10) {
							facingLeft = false;
						}
						if (posX > TileMap.minBound + GameCanvas.SCREEN_WIDTH - 10) {
							facingLeft = true;
						}
						if (posX < GameScreen.player.posX - 50) {
							facingLeft = false;
						}
						if (posX > GameScreen.player.posX + 50) {
							facingLeft = true;
						}
					}

					turnTimer++;

					// After 30 ticks of walking it prepares an attack (state 24) on 27 of 30
					// rolls, or otherwise restarts walking, which zeroes stateAge.
					if (stateAge > 30) {
						if (game.randomInt(30) < 27) {
							changeState((byte) 24);
						} else {
							changeState((byte) 21);
						}
					}
				}
				break;

			case 24:
				// At frame 5 of the wind-up it chooses state 11 when the player is within 110 px,
				// and otherwise state 12 or 13 with even odds.
				if (animIndex == 5) {
					if (Math.abs(GameScreen.player.posX - posX) <= 110) {
						changeState((byte) 11);
					} else if (game.randomInt(20) < 10) {
						changeState((byte) 12);
					} else {
						changeState((byte) 13);
					}
				}
				break;
		}

		// Frames advance only in canvas state 7, so in any other canvas state the actor holds its
		// current frame.
		if (GameCanvas.currentState == 7) {
			animIndex++;
		}

		stateAge++;
		// The end of a row is reached when animIndex equals its length minus 2. A row whose two
		// state columns match loops, and any other row moves to the state in column 1. A row {21,
		// 21, a, b, c} loops when animIndex reaches 3.
		if (animIndex == scriptMap[frameSlot].length - 2) {
			if (scriptMap[frameSlot][0] == scriptMap[frameSlot][1]) {
				animIndex = 0;
			} else {
				changeState(scriptMap[frameSlot][1]);
			}
		}
	}

	/**
	 * Main per-tick entry. It applies the pending state, counts invulnerability down, and runs the
	 * routine for enemyType. The hitbox size is written after the routine's movement, so movement
	 * in a tick uses the size left from the previous tick.
	 */
	public void updateState() {

		auxFrames = null;
		attrFrames = null;
		animFrames = null;
		drawX = 0;
		drawY = 0;

		// A pending change restarts the new state's frames from 0.
		if (nextState != state) {
			animIndex = 0;
			state = nextState;
		}

		if (invulnTimer > 0) {
			invulnTimer--;
		}

		switch (enemyType) {
			// Type 0 is the keyboard hero. updateFrame reads input and the hero script.
			case 0:
				updateFrame();
				drawX += posX;
				drawY += (posY + drawOffsetY);

				width = 15;
				height = 55;
				break;

			// Type 1 only follows its position and runs no update of its own.
			case 1:
				drawX += posX;
				drawY += (posY + drawOffsetY);
				break;

			case 10: {
				runAnimScript(Frames.enemy10Script);
				updateEnemy(this, GameScreen.player, 100);
				drawX += posX;
				drawY += (posY + drawOffsetY);

				width = 30;
				height = 30;
				break;
			}
			case 12: {
				runAnimScript(Frames.enemy12Script);
				updateEnemy(this, GameScreen.player, 100);
				drawX += posX;
				drawY += (posY + drawOffsetY);

				width = 30;
				height = 30;
				break;
			}
			case 16: {
				runAnimScript(Frames.enemy16Script);
				updateEnemy(this, GameScreen.player, 100);
				drawX += posX;
				drawY += (posY + drawOffsetY);

				width = 40;
				height = 30;
				break;
			}
			case 17:
				runStateScript(Frames.enemy17Script);
				drawX += posX;
				drawY += (posY + drawOffsetY);

				// Shifts the sprite by the Actor's left or right offset so the art lines up with
				// the hitbox when flipped.
				drawX += (facingLeft) ? -offsetLeft : -offsetRight;

				width = 30;
				height = 80;
				break;
			case 19:
				runScript(Frames.enemy19Script);
				drawX += posX;
				drawY += (posY + drawOffsetY);

				drawX += (facingLeft) ? -offsetLeft : -offsetRight;
				width = 20;
				height = 100;
				break;

			case 20: {
				runAnimScript(Frames.enemy20Script);
				updateEnemy(this, GameScreen.player, 130);
				drawX += posX;
				drawY += (posY + drawOffsetY);

				width = 30;
				height = 65;
				break;
			}

			case 21: {
				runAnimScript(Frames.enemy21Script);
				updateEnemy(this, GameScreen.player, 100);
				drawX += posX;
				// Types 21 and 23 leave drawOffsetY out of the draw position.
				drawY += posY;

				width = 30;
				height = 65;
				break;
			}

			case 22:
				updateBehavior();
				drawX += posX;
				drawY += (posY + drawOffsetY);
				width = 70;
				height = 55;
				break;

			case 23: {
				runAnimScript(Frames.enemy23Script);
				updateEnemy(this, GameScreen.player, 100);
				drawX += posX;
				drawY += posY;

				width = 30;
				height = 65;
				break;
			}
		}
	}

	/**
	 * A reduced per-tick step for type 23. It always faces right and uses applyDrift, which walks
	 * in state 21 and does no sighting or attacks. Other types only get the state and
	 * invulnerability upkeep.
	 */
	public void updateBoss() {

		auxFrames = null;
		attrFrames = null;
		animFrames = null;
		drawX = 0;
		drawY = 0;

		if (nextState != state) {
			animIndex = 0;
			state = nextState;
		}

		if (invulnTimer > 0) {
			invulnTimer--;
		}

		switch (enemyType) {

			case 23: {
				facingLeft = false;
				runAnimScript(Frames.enemy23Script);
				applyDrift(this, GameScreen.player, 100);
				drawX += posX;
				drawY += posY;

				width = 30;
				height = 65;
				break;
			}

		}
	}

	/**
	 * The shared script step for the common enemy types. The rows are laid out as in runScript.
	 * State effects run before animIndex advances, so an effect keyed to frame 0 fires on the
	 * first tick of its state.
	 */
	public void runAnimScript(byte[][] script) {
		int frameSlot = findFrameIndex(state, script);
		if (frameSlot == -1) {
			return;
		}

		frameId = script[frameSlot][animIndex + 2];

		switch (state) {
			case 8:
				// The first death frame drops loot once, because animIndex is 0 only on entry.
				if (animIndex == 0) {
					dropItems();
				}
				break;
			case 9:
				// Idle keeps a 2-px downward probe so the enemy stays on the ground, and sighting
				// arms after frame 1.
				moveHorizontally(0, 2);
				if (animIndex > 1) {
					seesPlayer = true;
				}
				break;
			case 15: {
				// Fall speed grows by one per frame from 14 and is capped at 20. At animIndex 3 it
				// is 17, and from animIndex 6 on it is 20.
				int speed = 14;
				speed += animIndex;
				if (speed > 20) {
					speed = 20;
				}
				moveHorizontally(0, speed);
				break;
			}
			case 17:
				seesPlayer = true;
				break;
			case 40:
				// Knockback slides 15 px against the facing direction per tick and refreshes
				// invulnerability so the enemy takes no hits mid-slide.
				invulnTimer = 10;
				moveHorizontally((facingLeft) ? 15 : -15, 5);
				break;
			case 42:
				moveHorizontally(0, 2);
				break;
		}

		// Frames advance only in canvas states 7 and 43.
		if (GameCanvas.currentState == 7 || GameCanvas.currentState == 43) {
			animIndex++;
		}

		if (animIndex == script[frameSlot].length - 2) {
			if (script[frameSlot][0] == script[frameSlot][1]) {
				animIndex = 0;
			} else if (script[frameSlot][0] == 40) {
				if (stepCount == 10) {
					changeState(script[frameSlot][1]);
				} else {
					changeState((byte) 42);
				}
			} else {
				changeState(script[frameSlot][1]);
			}
		}
	}

	/**
	 * Type 17's per-tick step, with the same row layout as runScript. States 11, 12 and 13 fire
	 * timed volleys of enemy shots, state 21 approaches and tracks the player, and state 24 picks
	 * the next attack.
	 */
	public void runStateScript(byte scriptMap[][]) {
		int frameSlot = findFrameIndex(state, scriptMap);
		if (frameSlot == -1) {
			return;
		}

		shakeAmount = -100;

		if (state != 8 && state != 19 && state != 35 && health <= 0) {
			forceStateLock = true;
			health = 0;
			changeState((byte) 8);
		}

		frameId = scriptMap[frameSlot][animIndex + 2];

		switch (state) {
			case 11:
				// Frame 6 of state 11 fires three shots from one point with vertical speeds -8, 0
				// and 8, a spread fan.
				if (animIndex == 6) {
					GameScreen.addEntry(posX + ((facingLeft) ? -30 : 25), posY - 50, 13, !facingLeft, (facingLeft) ? -20 : 20, -8, 45, 23, 0, GameScreen.enemyShots);
					GameScreen.addEntry(posX + ((facingLeft) ? -30 : 25), posY - 50, 14, !facingLeft, (facingLeft) ? -20 : 20, 0, 45, 23, 0, GameScreen.enemyShots);
					GameScreen.addEntry(posX + ((facingLeft) ? -30 : 25), posY - 50, 15, !facingLeft, (facingLeft) ? -20 : 20, 8, 45, 23, 0, GameScreen.enemyShots);
				}
				break;
			case 12:
				if (animIndex == 4 || animIndex == 12) {
					GameScreen.addEntry(posX + ((facingLeft) ? -70 : 20), posY - 22, 2, !facingLeft, (facingLeft) ? -20 : 20, 0, 58, 13, 0, GameScreen.enemyShots);
				}
				break;

			case 13: {
				// Shots leave on frames 5 and 14. The second one starts 10 px higher.
				if ((animIndex == 5) || (animIndex == 14)) {
					GameScreen.addEntry(posX + ((facingLeft) ? -70 : 20), posY + ((animIndex == 14) ? -28 : -18), 12, !facingLeft, (facingLeft) ? -20 : 20, -13, 58, 27, 0, GameScreen.enemyShots);
				}
				break;
			}

			case 17:
				seesPlayer = true;
				invulnTimer = 10;
				break;

			case 21:
				// It closes in only while more than 180 px away, then keeps turning to face the
				// player.
				if (Math.abs(posX - GameScreen.player.posX) > 180) {
					posX += ((facingLeft) ? -6 : 6);
				}
				if (posX < TileMap.minBound + 10) {
					facingLeft = false;
				}
				if (posX > TileMap.minBound + GameCanvas.SCREEN_WIDTH - 10) {
					facingLeft = true;
				}
				if (posX < GameScreen.player.posX) {
					facingLeft = false;
				}
				if (posX > GameScreen.player.posX) {
					facingLeft = true;
				}

				turnTimer++;

				// After 20 ticks it winds up (state 24) on 17 of 20 rolls, and otherwise restarts
				// walking.
				if (stateAge > 20) {
					if (game.randomInt(20) < 17) {
						changeState((byte) 24);
					} else {
						changeState((byte) 21);
					}
				}

				break;
			case 24:
				if (animIndex == 5) {
					// Half the time it chooses state 11. Otherwise it chooses state 12 when at or
					// above the player's y, and state 13 when below.
					if (game.randomInt(20) < 10) {
						changeState((byte) 11);
					} else if (posY <= GameScreen.player.posY) {
						changeState((byte) 12);
					} else {
						changeState((byte) 13);
					}
				}

				break;
		}

		// stateAge counts up here before animIndex advances, the reverse of the order in
		// runScript.
		stateAge++;

		if (GameCanvas.currentState == 7) {
			animIndex++;
		}

		if (animIndex == scriptMap[frameSlot].length - 2) {
			if (scriptMap[frameSlot][0] == scriptMap[frameSlot][1]) {
				animIndex = 0;
			} else {
				changeState(scriptMap[frameSlot][1]);
			}
		}
	}

	/**
	 * Patrol and sighting logic. a is the acting enemy and b the target. State 9 faces b and winds
	 * up (state 24) when b is within rangeX horizontally and 20 px vertically and sighting is
	 * armed. If the centres are equal nothing happens.
	 */
	public void handleCollision(Actor a, Actor b, int rangeX) {
		if (game.scripting) return;
		if (health <= 0) return;
		int aCenterX = a.posX + (a.width / 2);
		int bCenterX = b.posX + (b.width / 2);

		switch (a.state) {
			case 9:
				if ((Math.abs(b.posX - a.posX) < rangeX) && (Math.abs(b.posY - a.posY) < 20) && seesPlayer) {
					if (Math.abs(aCenterX - bCenterX) < rangeX) {
						if (aCenterX > bCenterX) {
							facingLeft = true;
							turnTimer = 0;
							changeState((byte) 24);
							// Clearing seesPlayer means a later attack waits until a patrol or
							// pause state re-arms it.
							seesPlayer = false;
							return;
						} else if (aCenterX < bCenterX) {
							facingLeft = false;
							turnTimer = 0;
							seesPlayer = false;
							changeState((byte) 24);
							return;
						}
					}
				}
				break;
			case 17:
				seesPlayer = true;
				break;
			case 21:
				moveHorizontally((facingLeft) ? -walkSpeed : walkSpeed, 5);
				if (turnTimer > 15) {
					seesPlayer = true;
				}

				turnTimer++;
				// Every randomTimer patrol ticks the timer is re-rolled and, with even odds, the
				// enemy pauses in state 42.
				if (turnTimer >= randomTimer) {
					turnTimer = 0;
					seesPlayer = true;
					randomTimer = GameScreen.randomRange(30, 50);

					if (GameScreen.chance(50)) changeState((byte) 42);
				}
				break;
			case 42:
				turnTimer++;

				if (turnTimer >= 15) {
					turnTimer = 0;
					changeState((byte) 21);
					// With homeX 300 and patrolRange 200, a centre at 520 turns left, one at 280
					// turns right, and anything between flips with even odds.
					if (aCenterX > homeX + patrolRange) {
						facingLeft = true;
					} else if (aCenterX < homeX) {
						facingLeft = false;
					} else {
						if (GameScreen.chance(50)) {
							facingLeft = !facingLeft;
						}
					}
				}
				seesPlayer = true;
				break;
		}
	}

	// gives experience to the hero that defeated this actor
	public void awardExp(Hero hero) {
		// this is the defeated actor and hero the receiver. Reaching expToLevel raises one level,
		// drops any surplus (8 + 4 = 12 against 10 resets exp to 0), grants 2 upgrade points,
		// reapplies stats, refills health and power and plays state 18.
		hero.exp += exp;
		if (hero.exp >= hero.expToLevel) {
			hero.level++;
			hero.exp = 0;
			hero.upgradePoints += 2;
			GameCanvas.menuRenderer.applyStats();
			hero.health = hero.maxHealth;
			hero.power = hero.maxPower;
			hero.changeState((byte) 18);
		}
	}

	/**
	 * Types 17, 19, 20 and 22 advance the task tracker instead of spawning the death effect. Then
	 * a chance roll, using chance(10) on stage 20 and chance(100) elsewhere, decides whether a
	 * pickup drops.
	 */
	public void dropItems() {
		if (enemyType != 17 && enemyType != 22 && enemyType != 19 && enemyType != 20) {
			GameScreen.addEffect(posX, posY + 10 + 5, (byte) 8, facingLeft ? 1 : 0, 0, 0);
		} else {
			GameScreen.taskManager.advanceTaskProgress(enemyType, posX, posY);
		}

		boolean dropChance = (GameScreen.stage == 20) ? GameScreen.chance(10) : GameScreen.chance(100);

		if (dropChance) {
			byte dropValues[] = new byte[]{0, 0, 0, 0, 1, 1, 1, 2, 2, 3};
			// The pickup value is level / 5, plus 1 on a 15 percent roll below level 40, plus
			// randomInt(3) * 10. At level 12 with no bonus and a roll of 2 that is 2 + 20 = 22.
			int value = (level / 5);
			value += ((GameScreen.chance(15)) && level < 40) ? 1 : 0;
			value += game.randomInt(3) * 10;
			byte type = dropValues[game.randomInt(10)];

			int dropRoll = game.randomInt(130);

			// Rolls under 70 drop the valued pickup, 70 to 89 kind -1, 90 to 109 kind -2, and
			// higher rolls kind -3.
			if (dropRoll < 70) {
				game.addPickup(posX + width / 2, posY + 5, value, 0);
			} else if (dropRoll >= 70 && dropRoll < 90) {
				game.addPickup(posX + width / 2, posY + 5, -1, 0);
			} else if (dropRoll >= 90 && dropRoll < 110) {
				game.addPickup(posX + width / 2, posY + 5, -2, 0);
			} else {
				game.addPickup(posX + width / 2, posY + 5, -3, 0);
			}
		}
	}

	public void accelerate() {
		// Gravity step. With accel 4 a jump starting at -26 reaches -2 after six calls and 2 after
		// seven.
		verticalSpeed += accel;
		if (verticalSpeed > 30) {
			verticalSpeed = 30;
		}
	}

	public int findFrameIndex(int stateId, byte[][] scriptMap) {
		// Linear search on column 0 that returns the first matching row, or -1 when no row has the
		// state.
		for (int i = 0; i < scriptMap.length; i++) {
			if (scriptMap[i][0] == stateId) {
				return i;
			}
		}
		return -1;
	}

	public void triggerShake() {
		game.shakeFrames = 5;
	}

	public void enterIdle() {
		changeState((byte) 21);
	}

	/**
	 * Runs a 20-tick loop, one tick per call: ticks 1 to 4 left 5 px each, 5 to 9 up, 10 to 14
	 * right, 15 to 19 down. The net shift is 5 px right. It returns true from tick 20 on until
	 * phaseTicks is reset.
	 */
	public boolean walkPatrol() {
		phaseTicks++;
		if (phaseTicks < 20) {
			if (phaseTicks < 5) {
				posX -= 5;
			} else if (phaseTicks < 10 && phaseTicks >= 5) {
				posY -= 5;
			} else if (phaseTicks < 15 && phaseTicks >= 10) {
				posX += 5;
			} else if (phaseTicks < 20 && phaseTicks >= 15) {
				posY += 5;
			}
			return false;
		}
		return true;
	}

	/**
	 * Type 22's hard-coded boss timeline, keyed on stateTicks. It does nothing while a script
	 * runs. Death plays a timed burst of type-17 entries before state 19, state 13 sweeps the
	 * projectile, and state 21 runs the four-phase sweep.
	 */
	public void updateBehavior() {

		if (game.scripting) {
			return;
		}

		if (state != 8 && state != 19 && health <= 0) {
			forceStateLock = true;
			health = 0;
			changeState((byte) 8);
		}

		switch (state) {
			case 8:
				// The death burst adds entries on every third tick from 3 to 30 at fixed offsets
				// around the body, then moves to state 19 at tick 37.
				if (stateTicks == 3) {
					GameScreen.addEntry(posX + 10, posY - 50, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX + 50, posY - 40, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX - 0, posY - 40, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}

				if (stateTicks == 6) {
					GameScreen.addEntry(posX + 40, posY - 50, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX + 80, posY - 60, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX - 20, posY - 50, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}

				if (stateTicks == 9) {
					GameScreen.addEntry(posX + 70, posY - 50, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}
				if (stateTicks == 12) {
					GameScreen.addEntry(posX + 20, posY - 30, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}
				if (stateTicks == 15) {
					GameScreen.addEntry(posX + 50, posY - 30, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX + 40, posY - 50, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}

				if (stateTicks == 18) {
					GameScreen.addEntry(posX - 20, posY - 50, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}
				if (stateTicks == 21) {
					GameScreen.addEntry(posX, posY - 50, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX + 10, posY - 50, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}

				if (stateTicks == 24) {
					GameScreen.addEntry(posX + 80, posY - 60, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}
				if (stateTicks == 27) {
					GameScreen.addEntry(posX - 0, posY - 40, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}

				if (stateTicks == 30) {
					GameScreen.addEntry(posX + 50, posY - 40, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX + 70, posY - 50, 17, false, 0, 0, 0, 0, 0, GameScreen.heroShots);
				}

				if (stateTicks == 37) {
					changeState((byte) 19);
				}
				break;

			case 9:
				if (stateTicks >= 10) {
					changeState((byte) 21);
				}
				break;

			case 12:
				if (stateTicks > 10) {
					if (game.randomInt(20) < 10) {
						changeState((byte) 21);
					} else {
						changeState((byte) 9);
					}
				}
				break;

			case 13:
				// The projectile starts at the body (set by changeState) and moves left 20 px per
				// tick. Once below x 420 it fires one shot, jumps to 420 and moves right 20 px per
				// tick. State 13 ends once it passes 600.
				if (projectileX < 420) {
					if (!spawnedFlag) {
						GameScreen.addEntry(projectileX - 10, projectileY + 10 + 65, 11, false, -20, 20, 60, 55, 0, GameScreen.enemyShots);
						spriteFrame = 1;
						spawnedFlag = true;
						projectileX = 420;
					}
				} else {
					spriteFrame = 0;
				}

				if (projectileX > 600) {
					changeState((byte) 9);
				}

				if (spawnedFlag) {
					projectileX += 20;
				} else {
					projectileX -= 20;
				}
				break;

			case 17:
			case 40:
				if (health <= 0) {
					changeState((byte) 8);
				}
				break;

			case 21:
				if (phase == 3 && walkPatrol()) {
					phase = 2;
				}

				if (phase == 4 && walkPatrol()) {
					phase = 1;
				}

				// At the left turn point (x < 350 in phase 1) the boss snaps to (350, 143), starts
				// the loop and restores waveSpeed. If state 21 has run at least 10 ticks it
				// attacks: 6 of 20 rolls idle in state 9, the rest fire in state 12.
				if (posX < 350 && phase == 1) {
					phase = 3;
					phaseTicks = 0;
					posX = 350;
					posY = 143;
					waveSpeed = 16;
					if (stateTicks >= 10) {
						if (game.randomInt(20) < 6) {
							changeState((byte) 9);
						} else {
							changeState((byte) 12);
						}
					}
				}

				// The right turn point mirrors this at x > 440, snapping to (440, 198) and
				// choosing state 13 instead of 12.
				if (posX > 440 && phase == 2) {
					phase = 4;
					phaseTicks = 0;
					posX = 440;
					posY = 198;
					waveSpeed = 16;
					if (stateTicks >= 10) {
						if (game.randomInt(20) < 6) {
							changeState((byte) 9);
						} else {
							changeState((byte) 13);
						}
					}
				}

				// Decaying waveSpeed from 16 toward 5 flattens each diagonal leg as it goes on.
				if (waveSpeed > 5) {
					waveSpeed--;
				}

				if (phase == 2) {
					posX += 8;
					posY += waveSpeed;
				} else if (phase == 1) {
					posX -= 8;
					posY -= waveSpeed;
				}
				break;
		}

		// stateTicks counts up after the switch, so the first tick after changeState sees 0.
		stateTicks++;
	}

	/**
	 * Draws type 22 by state from fixed image regions. In state 12 this method advances
	 * spriteFrame itself and spawns a shot on frame 7, so drawing drives that animation's timing.
	 */
	public void renderSprite() {
		int frameMap[] = new int[]{39, 38, 37, 36};
		short clip[] = null;
		short clipB[] = null;

		switch (state) {
			case 8:
				Draw.drawPartShort(36, posX + ((facingLeft) ? -10 : 0), posY, new short[]{0, 0, 195, 119}, 36, (byte) 0, 18);
				break;
			case 9:
				Draw.drawPartShort(39, posX + ((facingLeft) ? -10 : 0), posY, new short[]{0, 0, 195, 119}, 36, (byte) 0, 18);
				break;
			case 12: {
				final short[][] frameB = {
					{0, 0, 195, 119},
					{0, 0, 195, 119},
					{0, 0, 195, 147}
				};

				final short[][] attrB = {
					{0, 57, 17, 17},
					{17, 54, 22, 20},
					{0, 0, 0, 0}
				};

				// Maps spriteFrame 0 to 7 onto three frame/overlay pairs. Frames 0 to 3 draw the
				// body plus an overlay, and 4 to 7 draw the other body image.
				byte[] table = new byte[]{0, 0, 1, 1, 2, 2, 2, 2};

				if (spriteFrame < 4) {
					Draw.drawPartShort(39, posX + ((facingLeft) ? -10 : 0), posY, frameB[table[spriteFrame]], 36, (byte) 0, 18);
					Draw.drawPartShort(17, posX + 20, posY - 5, attrB[table[spriteFrame]], 36, (byte) 0, 18);
				} else {
					Draw.drawPartShort(38, posX + ((facingLeft) ? -10 : 0), posY, frameB[table[spriteFrame]], 36, (byte) 0, 18);

					if (spriteFrame == 7) {
						GameScreen.addEntry(posX - 20, posY + headOffset + 20, 9, false, -20, 20, 90, 75, 0, GameScreen.enemyShots);
					}
				}

				spriteFrame++;
				if (spriteFrame == table.length) {
					spriteFrame = 0;
				}
			}
			break;
			case 13: {
				final short[][] frameB = {
					{0, 0, 177, 77},
					{0, 77, 177, 91}
				};

				Draw.drawPartShort(39, posX + ((facingLeft) ? -10 : 0), posY, new short[]{0, 0, 195, 119}, 36, (byte) 0, 18);
				// The projectile is drawn at projectileX, which updateBehavior moves, and 70 px
				// below its stored y.
				Draw.drawPartShort(37, projectileX, projectileY + 70, frameB[spriteFrame], 36, (byte) 0, 18);
				break;
			}
			case 21:
				if (hitFlash) {
					Draw.drawPartShort(36, posX + ((facingLeft) ? -10 : 0), posY, new short[]{0, 0, 195, 119}, 36, (byte) 0, 18);
					hitFlash = false;
				} else {
					Draw.drawPartShort(39, posX + ((facingLeft) ? -10 : 0), posY, new short[]{0, 0, 195, 119}, 36, (byte) 0, 18);
				}
				break;
		}
	}

	/**
	 * The hero's per-tick step. It reads held keys, runs death checks, takes frameId from
	 * Frames.heroScript, applies the state's movement or spawns, then advances the frame.
	 * heroScript must hold a row for every state the hero can enter, or the -1 slot fails the
	 * array read.
	 */
	public void updateFrame() {

		// A frame delay of 400 ms is brought back to 80. Death uses 200 and restores 80 when its
		// row ends.
		if (GameMIDlet.frameDelayMs == 400) {
			GameMIDlet.frameDelayMs = 80;
		}

		// Input is read first, so a held direction can queue walking before this tick's state
		// logic runs.
		checkInput();

		if (state != 8 && state != 19) {
			if (health <= 0) {
				forceStateLock = true;
				health = 0;
				changeState((byte) 8);
			}

			// Falling more than 40 px below the map's bottom locks the hero and sends the canvas
			// to state 15 without playing the death animation.
			if (posY > (TileMap.mapSize[1] * TileMap.tileHeight) + 40 && !forceStateLock) {
				forceStateLock = true;
				health = 0;
				GameCanvas.changeState((byte) 15);
			}
		}

		int frameSlot = findFrameIndex(state, Frames.heroScript);
		frameId = Frames.heroScript[frameSlot][animIndex + 2];

		switch (state) {

			case 5:
				if (animIndex != 0) {
					// Two full moves of waveSpeed per tick, skipped on the first frame.
					moveBy((facingLeft ? -8 : 8), waveSpeed);
					moveBy((facingLeft ? -8 : 8), waveSpeed);
				}
				break;

			case 6:
				if (animIndex == 0) {
					GameScreen.addEffect(posX + ((facingLeft) ? -5 : -13), posY + 12, (byte) 2, 0, 0, 0);
				}

				// Launch speed is -28 past stage 18 and -26 otherwise. Frame 0 moves no height. At
				// -26 the speeds run -22, -18 up to -2, rising 72 px before reaching 2 and
				// switching to state 7. At -28 the rise is 84 px.
				if (animIndex == 0) {
					if (GameScreen.stage > 18) {
						verticalSpeed = -28;
					} else {
						verticalSpeed = -26;
					}
				}

				if (animIndex > 0) {
					accelerate();
				}

				if (facingLeft) {
					moveBy(((airDrift) ? -4 : 0), (animIndex == 0) ? 0 : verticalSpeed / 2);
					moveBy(((airDrift) ? -4 : 0), (animIndex == 0) ? 0 : verticalSpeed / 2);
				} else {
					moveBy(((airDrift) ? 4 : 0), (animIndex == 0) ? 0 : verticalSpeed / 2);
					moveBy(((airDrift) ? 4 : 0), (animIndex == 0) ? 0 : verticalSpeed / 2);
				}

				if (attackPressed) {
					changeState((byte) 25);
					attackPressed = false;
				}

				if (verticalSpeed >= 0) {
					changeState((byte) 7);
				}
				break;
			case 7:
				// Only one air attack per airborne stretch, and a press that cannot be used is
				// dropped rather than kept.
				if (attackPressed && !airAttackUsed) {
					changeState((byte) 25);
					attackPressed = false;
				} else {
					attackPressed = false;
				}

				accelerate();

				if (facingLeft) {
					moveBy(((airDrift) ? -4 : 0), verticalSpeed / 2);
					moveBy(((airDrift) ? -4 : 0), verticalSpeed / 2);
				} else {
					moveBy(((airDrift) ? 4 : 0), verticalSpeed / 2);
					moveBy(((airDrift) ? 4 : 0), verticalSpeed / 2);
				}
				break;

			case 8: {
				// Death slows the game loop to 200 ms per frame while the body slides back against
				// its facing.
				GameMIDlet.frameDelayMs = 200;

				moveBy((facingLeft) ? 10 : -10, 1);

				break;
			}

			case 9:
				// A 5-px downward probe each idle tick keeps the hero on the ground and starts a
				// fall if the floor disappears.
				moveBy(0, 5);
				break;

			case 10:
				// Extra presses while in state 10 raise jumpStrength 4 → 9 → 20,
				// and the crouch ends once animIndex reaches it.
				if (animIndex == jumpStrength) {
					changeState((byte) 9);
				}
				// Two crouch frames raise the sprite by 10 and 25 px.
				switch (frameId) {
					case 32:
						drawY = -10;
						break;
					case 33:
						drawY = -25;
						break;
				}
				moveBy(0, 1);
				break;

			case 11:
				if (animIndex == 0) {
					triggerShake();
				}
				// Frame 5 fires four shots: two level ones facing each way and two diagonal ones
				// with speeds (-5, -3) and (5, 3). It also shakes the tiles.
				if (animIndex == 5) {
					GameScreen.addEntry(posX + ((facingLeft) ? -30 : -10), posY + headOffset, 53, facingLeft, (facingLeft) ? -10 : 10, 0, 53, 92, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX + ((facingLeft) ? -10 : -22), posY + headOffset, 53, facingLeft, -5, -3, 53, 92, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX + ((facingLeft) ? -10 : -25), posY + headOffset, 53, facingLeft, 5, 3, 53, 92, 0, GameScreen.heroShots);
					GameScreen.addEntry(posX + ((facingLeft) ? 10 : -55), posY + headOffset, 53, facingLeft, (facingLeft) ? 10 : -10, 0, 53, 92, 0, GameScreen.heroShots);
					TileMap.quakeTimer = 4;
				}
				break;
			case 12:

				if (animIndex == 0) {
					triggerShake();
				}
				if (animIndex == 5) {
					TileMap.quakeTimer = 4;
					GameScreen.addEntry(posX + ((facingLeft) ? 0 : -20), posY + headOffset + 10, 3, facingLeft, (facingLeft) ? -20 : 20, 0, 40, 40, 0, GameScreen.heroShots);
				}

				break;
			case 13:
				if (animIndex == 0) {
					TileMap.quakeTimer = 4;
					GameScreen.addEntry(posX + ((facingLeft) ? -100 : -50), posY + headOffset + 10, 52, facingLeft, (facingLeft) ? -20 : 20, 0, 142, 65, 0, GameScreen.heroShots);
				}

				break;

			case 15: {
				// Fall speed grows 3 per frame on top of waveSpeed with no cap here. With
				// waveSpeed 16 at frame 2 it is 22, moved as two steps of 11.
				int speed = waveSpeed + (animIndex * 3);

				if (airDrift) {
					if (facingLeft) {
						moveBy(-4, speed / 2);
						moveBy(-4, speed / 2);
					} else {
						moveBy(4, speed / 2);
						moveBy(4, speed / 2);
					}
				} else {
					moveBy(0, speed / 2);
					moveBy(0, speed / 2);
				}
				break;
			}

			case 17:
				moveBy((facingLeft) ? 5 : -5, 0);
				break;

			case 18:
				// Level-up state. frameId is pinned to 0, the first frame adds an effect, and
				// later frames draw a rising overlay 2 px higher per frame.
				frameId = 0;
				if (animIndex == 0) {
					GameScreen.addEffect(posX - 25, posY + 8, (byte) 22, 0, 0, 0);
				} else {
					Draw.drawRegion(157, posX - 8, posY - 20 - (2 * animIndex), 0, (animIndex % 2) * 15, 31, 15, 36, (byte) 0, 21);
				}
				break;

			case 20:
				if (animIndex == 0) {
					triggerShake();
				}
				if (animIndex == 5) {
					TileMap.quakeTimer = 4;
				}

				// From frame 4 the move also drifts 5 px forward. The extra 5-px probe keeps the
				// hero on the ground.
				if (animIndex >= 4) {
					moveBy((facingLeft) ? -5 : 5, 5);
				}

				moveBy(0, 5);
				break;

			case 21:
				if (facingLeft) {
					// Walking moves 8 px with a 10-px downward probe so the hero follows slopes
					// and steps down ledges.
					moveBy(-8, 10);
				} else {
					moveBy(8, 10);
				}
				break;

			case 25:
				airAttackUsed = true;
				break;

			case 31:
				if (facingLeft) {
					moveBy(-8, 10);
					moveBy(-4, 10);
				} else {
					moveBy(8, 10);
					moveBy(4, 10);
				}
				break;

			case 32:
				if (facingLeft) {
					moveBy(-8, 10);
				} else {
					moveBy(8, 10);
				}
				break;
		}

		// After the state effects run, the frame advances. The row end is length minus 2 because
		// of the two state columns.
		animIndex++;

		if (animIndex == Frames.heroScript[frameSlot].length - 2) {
			// The end of the death row hands control to canvas state 15 and restores the normal
			// frame delay.
			if (state == 8) {
				drawX += posX;
				drawY += posY;
				GameCanvas.changeState((byte) 15);
				GameMIDlet.frameDelayMs = 80;
			} else if (Frames.heroScript[frameSlot][0] == Frames.heroScript[frameSlot][1]) {
				animIndex = 0;
			} else {
				changeState(Frames.heroScript[frameSlot][1]);
			}
		}
	}

	/** Puts the hero into idle at once, as a dialogue frame needs. */
	public void standStill() {
		changeState((byte) 9);
		state = 9;
	}

	/** The menu preview's step: updateAnimation, placed at the preview's position. */
	public void updateAnim() {
		drawX = 0;
		drawY = 0;
		updateAnimation();
		drawX += posX;
		drawY += posY + drawOffsetY;
	}

	/**
	 * Menu preview sequences for the skill states. Each plays its attack frames and then loops
	 * idle frames, and spawns animations into InventoryScreen.animQueue rather than into the game.
	 */
	public void updateAnimation() {
		switch (state) {
			case 11: {
				animFrames = new byte[]{24, 25, 26, 27, 27, 27, 0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 1, 1, 0, 0, 2, 2};
				frameId = animFrames[animIndex];

				// Only frame 1 queues an animation. State 13 below queues one on every frame.
				if (animIndex == 1) {
					InventoryScreen.addAnim(posX + ((facingLeft) ? -60 : 20), posY + headOffset, 53, facingLeft, (facingLeft) ? -20 : 20, 0, 49, 80, 0, InventoryScreen.animQueue);
				}

				animIndex++;
				if (animIndex == animFrames.length) {
					animIndex = 0;
				}
				break;
			}
			case 12: {
				animFrames = new byte[]{43, 44, 45, 46, 47, 48, 49, 49, 0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 1, 1, 0, 0, 2, 2};
				frameId = animFrames[animIndex];

				if (animIndex == 1) {
					drawX = 15;
				}
				if (animIndex > 1 && animIndex <= 7) {
					drawX = 45;
				}

				animIndex++;
				if (animIndex == animFrames.length) {
					animIndex = 0;
				}
				break;
			}
			case 13:
				animFrames = new byte[]{32, 33, 34, 35, 36, 36, 36, 36, 0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 1, 1, 0, 0, 2, 2};
				frameId = animFrames[animIndex];
				InventoryScreen.addAnim(posX + ((facingLeft) ? -100 : 50), posY + headOffset, 52, facingLeft, (facingLeft) ? -20 : 20, 0, 49, 80, 0, InventoryScreen.animQueue);

				animIndex++;
				if (animIndex == animFrames.length) {
					animIndex = 0;
				}
				break;
			case 14: {
				int frameSlot = findFrameIndex(state, Frames.heroScript);
				frameId = Frames.heroScript[frameSlot][animIndex + 1];

				// Lifts the preview by frame: 15 and 40 px on the way up and back, 85 px at the
				// peak. Frame 4 also flashes and shakes the screen.
				switch (animIndex) {
					case 0:
					case 19:
						drawY = 0;
						break;
					case 1:
					case 18:
						drawY = -15;
						break;
					case 2:
					case 17:
						drawY = -40;
						break;
					case 4:
						game.flashFrames = 10;
						game.shakeFrames = 10;
						game.applyShake();
						// falls through
					case 3:
						drawY = -85;
						break;
					default:
						drawY = -85;
						break;
				}

				animIndex++;

				// Ends one column earlier than the game's rows because this preview reads frames
				// from column 1.
				if (animIndex == Frames.heroScript[frameSlot].length - 1) {
					changeState((byte) 9);
				}

				break;
			}
			case 20: {
				animFrames = new byte[]{3, 50, 51, 52, 50, 51, 52, 0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 1, 1, 0, 0, 2, 2};
				frameId = animFrames[animIndex];

				// Slides the preview forward: frame 1 to 15, frames 2, 3 and 4 to 45, 60 and 75,
				// frames 5 and 6 stay at 75.
				if (animIndex == 1) {
					drawX = 15;
				} else if (animIndex == 2 || animIndex == 3 || animIndex == 4) {
					drawX = 15 * (animIndex - 1) + 30;
				} else if (animIndex > 0 && animIndex < 7) {
					drawX = 75;
				}

				if (animIndex == 0 || animIndex == 2) {
					GameScreen.addEffect(posX + ((facingLeft) ? -10 : -10), posY, (byte) 32, facingLeft ? 1 : 0, 0, 0);
					GameScreen.addEffect(posX + ((facingLeft) ? 0 : -20), posY, (byte) 32, facingLeft ? 1 : 0, 0, 0);
				} else {
					GameScreen.addEffect(posX + ((facingLeft) ? -10 : -10), posY, (byte) 32, facingLeft ? 1 : 0, 0, 0);
					GameScreen.addEffect(posX + ((facingLeft) ? 0 : -20), posY, (byte) 32, facingLeft ? 1 : 0, 0, 0);
				}

				animIndex++;
				if (animIndex == animFrames.length) {
					animIndex = 0;
				}
				break;
			}
		}
	}

	/**
	 * Draws a 40-px bar and a fill scaled to health. Health 30 of 120 gives 10 px. maxHealth must
	 * not be 0.
	 */
	public void drawHud(int x, int y) {

		Draw.drawRect((byte) 1, x, y, 40, 5, true, 20, 15076904, 1000);
		Draw.drawRect((byte) 1, x, y, (40 * health) / maxHealth, 5, true, 20, 16247048, 1001);

		int capSlot = 0;

		switch (enemyType) {
			case 10:
				capSlot = 2;
				break;
			case 11:
				capSlot = 1;
				break;
			case 12:
				capSlot = 0;
				break;
			case 16:
				capSlot = 3;
				break;
			case 18:
				capSlot = 4;
				break;
		}
	}

	public void onSignal(int trigger, boolean direction, int angle) {
	}

	public void onHit(int x, int y, int offset, boolean right, int trapCount) {
	}

	public void onSpawn(int speedXDiff, int downBonus, int startTime, boolean left, int trapCount) {
	}

	/**
	 * Each box set takes 8 entries: an outer rectangle at 0–3 and an inner one at 4–7, with inner
	 * picking the inner. x is mirrored when facing left.
	 */
	int[] getBoxBytes(byte[] data, int set, boolean inner, boolean right) {

		int idx = 0;
		if (inner) {
			idx = 4;
		}

		int bounds[] = new int[4];

		// y comes from entry 3 of the set, and width and height from the differences between the
		// corner pairs. With {20, 5, 50, 40} facing right the result is x 20, y 40, size 30 by 35.
		// Facing left, x becomes -(20 + 30) = -50, mirrored about the actor's x.
		bounds[0] = (data[idx + set * 8] + ((right) ? 0 : Math.abs(data[idx + set * 8 + 0] - data[idx + set * 8 + 2])));
		bounds[1] = data[idx + set * 8 + 3];
		bounds[2] = Math.abs(data[idx + set * 8 + 0] - data[idx + set * 8 + 2]);
		bounds[3] = Math.abs(data[idx + set * 8 + 1] - data[idx + set * 8 + 3]);

		if (!right) {
			bounds[0] = -bounds[0];
		}

		return bounds;
	}

	/**
	 * Same layout and mirroring as getBoxBytes, for short tables.
	 */
	int[] getBoxShorts(short[] data, int set, boolean inner, boolean right) {

		int idx = 0;
		if (inner) {
			idx = 4;
		}

		int bounds[] = new int[4];

		bounds[0] = (data[idx + set * 8] + ((right) ? 0 : Math.abs(data[idx + set * 8 + 0] - data[idx + set * 8 + 2])));
		bounds[1] = data[idx + set * 8 + 3];
		bounds[2] = Math.abs(data[idx + set * 8 + 0] - data[idx + set * 8 + 2]);
		bounds[3] = Math.abs(data[idx + set * 8 + 1] - data[idx + set * 8 + 3]);

		if (!right) {
			bounds[0] = -bounds[0];
		}

		return bounds;
	}

	/**
	 * Outlines the outer box and then the inner box of a set at the current draw position, shifted
	 * down by headOffset like the sprite.
	 */
	public void drawBoxBytes(byte[] data, int set, boolean right) {
		int[] parts;

		parts = getBoxBytes(data, set, false, right);
		Draw.drawRect((byte) 1, drawX + parts[0], drawY + parts[1] + headOffset, parts[2], parts[3], false, 36, 0xff0000, 100);

		parts = getBoxBytes(data, set, true, right);
		Draw.drawRect((byte) 1, drawX + parts[0], drawY + parts[1] + headOffset, parts[2], parts[3], false, 36, 0xffff00, 100);
	}

	/**
	 * Same as drawBoxBytes, for short tables.
	 */
	public void drawBoxShorts(short[] data, int set, boolean right) {
		int[] parts;

		parts = getBoxShorts(data, set, false, right);
		Draw.drawRect((byte) 1, drawX + parts[0], drawY + parts[1] + headOffset, parts[2], parts[3], false, 36, 0xff0000, 100);

		parts = getBoxShorts(data, set, true, right);
		Draw.drawRect((byte) 1, drawX + parts[0], drawY + parts[1] + headOffset, parts[2], parts[3], false, 36, 0xffff00, 100);
	}

	/**
	 * Draws the actor at drawX/drawY from updateState. While an enemy is invulnerable its health
	 * bar shows at the top-right of the view. The enemy sheets get the flip flag inverted compared
	 * with the hero's.
	 */
	public void paint() {
		if (frameId == -1) {
			return;
		}

		if (invulnTimer > 0 && enemyType != 0) {
			drawHud(TileMap.minBound + GameCanvas.SCREEN_WIDTH - 40, TileMap.scrollY);
		}

		switch (enemyType) {
			case 0:
			case 1: {
				if (state == 19) {
					return;
				}

				// drawn behind the first actor while the player stands above it on stages 9 and 12
				int layer = (game.enemies != null && GameScreen.player.posY <= game.enemies[0].posY - 40 && (GameScreen.stage == 9 || GameScreen.stage == 12)) ? 17 : 20;

				// Hero frame ids span three sheets. Ids below 40 use the first, 40 to 62 use the
				// second from index 0, and 63 up use the third. frameId 45 draws the second
				// sheet's frame 5.
				if (frameId < 40) {
					Draw.drawFrame(130, frameId, drawX, drawY + headOffset, Frames.heroClipsA, Frames.heroOffsetsA, facingLeft, false, layer);
				} else if (frameId >= 40 && frameId < 63) {
					Draw.drawFrame(0, frameId - 40, drawX, drawY + headOffset, Frames.heroClipsB, Frames.heroOffsetsB, facingLeft, false, layer);
				} else {
					Draw.drawFrame(1, frameId - 63, drawX, drawY + headOffset, Frames.heroClipsC, Frames.heroOffsetsC, facingLeft, false, layer);
				}
			}
			break;

			case 10:
				Draw.drawFrame(119, frameId, drawX, drawY + headOffset, Frames.enemy10Clips, Frames.enemy10Offsets, !facingLeft, false, 19);
				break;

			case 12:
				Draw.drawFrame(132, frameId, drawX, drawY + headOffset, Frames.enemy12Clips, Frames.enemy12Offsets, !facingLeft, false, 19);
				break;

			case 16:
				Draw.drawFrame(167, frameId, drawX, drawY + headOffset, Frames.enemy16Clips, Frames.enemy16Offsets, !facingLeft, false, 19);
				break;

			case 17:
				Draw.drawFrame(16, frameId, drawX, drawY + headOffset, Frames.enemy17Clips, Frames.enemy17Offsets, !facingLeft, false, 19);
				break;

			case 19:
				// Type 19 splits the same way at 14.
				if (frameId < 14) {
					Draw.drawFrame(21, frameId, drawX, drawY + headOffset, Frames.enemy19ClipsA, Frames.enemy19OffsetsA, !facingLeft, false, 19);
				} else {
					Draw.drawFrame(22, frameId - 14, drawX, drawY + headOffset, Frames.enemy19ClipsB, Frames.enemy19OffsetsB, !facingLeft, false, 19);
				}
				break;

			case 20:
				Draw.drawFrame(41, frameId, drawX, drawY + headOffset, Frames.enemy20Clips, Frames.enemy20Offsets, !facingLeft, false, 19);
				break;

			case 21:
				Draw.drawFrame(115, frameId, drawX, drawY + headOffset, Frames.enemy21Clips, Frames.enemy21Offsets, !facingLeft, false, 19);
				break;

			case 22:
				renderSprite();
				break;

			case 23:
				Draw.drawFrame(59, frameId, drawX, drawY + headOffset, Frames.enemy23Clips, Frames.enemy23Offsets, !facingLeft, false, 19);
				break;
		}
	}

	/**
	 * Ignored while locked, scripting or frozen. Otherwise the key is recorded as held for
	 * checkInput and onKeyReleased, then handled by the current state. Most keys act only in idle
	 * (9) or walking (21).
	 */
	public void onKeyPressed(int key) {

		if (forceStateLock) {
			return;
		}
		if (game.scripting) {
			return;
		}
		if (game.frozen) {
			return;
		}

		GameCanvas.setKeyHeld(key);

		switch (key) {
			case GameCanvas.KEY_SOFT_RIGHT:
				GameScreen.sceneEffects.removeAllElements();
				GameCanvas.changeState((byte) 23);
				break;
			case GameCanvas.KEY_SOFT_LEFT:
				if (GameCanvas.currentState != 43) {
					GameCanvas.changeState((byte) 3);
					GameScreen.sceneEffects.removeAllElements();
				}
				break;
			case GameCanvas.KEY_FIRE:
			case GameCanvas.KEY_5:
				if (state == 31) {
					changeState((byte) 32);
				} else if (state == 21) {
					changeState((byte) 10);
					jumpStrength = lowJump;
				} else if (state == 9) {
					// From idle, an item hit or pickup takes the press, and the crouch starts only
					// if neither did.
					if (game.checkItemHits() || game.updatePickups()) return;
					changeState((byte) 10);
					jumpStrength = lowJump;
				} else if (state == 10) {
					// Each extra press during the crouch raises the strength one step, and a press
					// at full strength does nothing.
					if (jumpStrength == lowJump) {
						jumpStrength = midJump;
					} else if (jumpStrength == midJump) {
						jumpStrength = highJump;
					}
				} else if (state == 6 || state == 7) {
					attackPressed = true;
				} else if (state == 4) {
					changeState((byte) 5);
				}
				break;
			case GameCanvas.KEY_RIGHT:
			case GameCanvas.KEY_6:
				if (state == 9) {
					facingLeft = false;
					changeState((byte) 21);
				} else if (state == 6 || state == 7 || state == 15) {
					facingLeft = false;
					airDrift = true;
				} else if (state == 4) {
					facingLeft = false;
				}
				break;
			case GameCanvas.KEY_LEFT:
			case GameCanvas.KEY_4:
				if (state == 9) {
					facingLeft = true;
					changeState((byte) 21);
				} else if (state == 6 || state == 7 || state == 15) {
					facingLeft = true;
					airDrift = true;
				} else if (state == 4) {
					facingLeft = true;
				}
				break;
			case GameCanvas.KEY_UP:
			case GameCanvas.KEY_2:
				// A jump from walking drifts sideways, while one from idle or state 31 goes
				// straight up until a direction key sets airDrift.
				if (state == 9 || state == 21 || state == 31) {
					if (state == 21) {
						airDrift = true;
					} else {
						airDrift = false;
					}

					changeState((byte) 6);
				} else if (state == 4) {
					// Standing up from state 4 needs open space above both the left and right
					// edges of the body at head height.
					if (GameScreen.camera.isOpenAt(posX, posY - height)) {
						if (GameScreen.camera.isOpenAt(posX + width, posY - height)) {
							changeState((byte) 9);
						}
					}
				}
				break;
			case GameCanvas.KEY_0:
				if (state == 21 || state == 9) {
					// The special move needs full power and spends all of it.
					if (power == maxPower) {
						changeState((byte) 20);
						power -= power;
					}
				}
				break;
			case GameCanvas.KEY_1:
				// Keys 1 and 3 are diagonal jumps that set both facing and drift.
				if (state == 9 || state == 21 || state == 31) {
					airDrift = true;
					facingLeft = true;
					changeState((byte) 6);
				}
				break;
			case GameCanvas.KEY_3:
				if (state == 9 || state == 21 || state == 31) {
					airDrift = true;
					facingLeft = false;
					changeState((byte) 6);
				}
				break;
			case GameCanvas.KEY_7:
				if (state == 21 || state == 9) {
					// A skill costs 30 power. The state it switches to comes from the menu's
					// skillStates table, chosen by skillIndex, which cycles 0 to 2.
					if (power >= 30) {
						power -= 30;
						changeState(InventoryScreen.skillStates[skillIndex]);
					}
				}
				break;
			case GameCanvas.KEY_9:
				if (state == 21 || state == 9) {
					skillIndex++;
					if (skillIndex > 2) {
						skillIndex = 0;
					}
				}
				break;
		}
	}

	/**
	 * Releasing any key while walking, or with walking pending, stops the hero in idle. The 1-px
	 * probe then settles it on the ground at once.
	 */
	public void onKeyReleased(int key) {
		if (forceStateLock) {
			return;
		}
		if (game.scripting) {
			return;
		}
		if (state != 10 && nextState != 10 || !GameCanvas.isKeyHeld(GameCanvas.KEY_FIRE) && !GameCanvas.isKeyHeld(GameCanvas.KEY_5) || jumpStrength == highJump) {
		}
		if (state == 21 || nextState == 21 || state == 23 || state == 31 || nextState == 31) {
			changeState((byte) 9);
			moveBy(0, 1);
		}
	}

	/**
	 * Maps a crouch length to a strength: animIndex 0 to 4 gives the low jump, 5 to 9 the mid,
	 * longer the high. animIndex 7 gives 9.
	 */
	public void chooseMode() {
		if (animIndex <= 4) {
			jumpStrength = lowJump;
		} else if (animIndex <= 9) {
			jumpStrength = midJump;
		} else {
			jumpStrength = highJump;
		}
	}

	/**
	 * Every state change goes through here. It resets all per-state counters, and it only stores
	 * nextState: updateState and updateBoss copy it into state on their next call, so the old
	 * state runs for the rest of this tick.
	 */
	public void changeState(byte stateId) {
		if (stateId == 8 && enemyType == 0) {
			System.out.println("in");
		}

		// When an enemy dies, the player's health and power are trimmed back to their maxima.
		if (stateId == 8 && enemyType != 0) {
			if (GameScreen.player.health > GameScreen.player.maxHealth) {
				GameScreen.player.health = GameScreen.player.maxHealth;
			}
			if (GameScreen.player.power > GameScreen.player.maxPower) {
				GameScreen.player.power = GameScreen.player.maxPower;
			}
		}

		this.nextState = stateId;
		animIndex = 0;
		stateTicks = 0;
		spawnedFlag = false;
		spriteFrame = 0;
		stateAge = 0;
		// Restarts launch and fall speed at 8 for updateEnemy states 6 and 7.
		bounceHeight = 8;
		// Entering state 13 puts the projectile on the actor, where the type-22 sweep starts.
		if (stateId == 13) {
			projectileX = posX;
			projectileY = posY;
		}
	}

	public void takeHit(boolean heavy, int damage) {
		// Drift is cleared even when the hit is ignored, so the actor stops carrying sideways.
		airDrift = false;
		if (invulnTimer > 0) {
			return;
		}
		// No damage in states 19, 8, 12, 13 or 11, or once health is gone.
		if (state != 19 && state != 8 && state != 12 && state != 13 && state != 11 && health > 0) {
			// Damage rolls between damage and damage + damage/5, less defense, at least 1. With
			// damage 50 and defense 8 it is about 42 to 52.
			int amount = GameScreen.randomRange(damage, damage + (damage / 5)) - defense;
			if (amount < 1) {
				amount = 1;
			}
			if (invulnTimer == 0) {
				GameScreen.addEffect(posX, posY - height, (byte) 21, 0, 0, amount);
				health -= amount;
				invulnTimer = 4;
				if (health <= 0) {
					GameScreen.addEffect(posX, posY + headOffset + 20, (byte) 35, facingLeft ? 1 : 0, 0, 0);
				} else if (state != 10 && state != 6 && state != 15) {
					facingLeft = !GameScreen.player.facingLeft;

					if (enemyType != 22 && enemyType != 17 && enemyType != 19) {
						if (heavy) {
							changeState((byte) 40);
						} else {
							changeState((byte) 17);
						}
					}
				}

				GameScreen.addEffect(posX, posY + headOffset + 20, (byte) 35, facingLeft ? 1 : 0, 0, 0);

				// Being struck while the player shows frames 46 to 49 launches common enemies into
				// state 6, unless they are already in 6 or 7.
				if (enemyType != 22 && enemyType != 17 && enemyType != 19 && state != 6 && state != 7) {
					if (GameScreen.player.frameId == 46 || GameScreen.player.frameId == 47 || GameScreen.player.frameId == 48 || GameScreen.player.frameId == 49) {
						changeState((byte) 6);
					}
				}
			}
		}
	}

	/**
	 * Flat armor reduction, with a minimum of 1 damage. A hit gives 15 ticks of invulnerability,
	 * far longer than the 4 ticks in takeHit.
	 */
	public void applyDamage(int amt, int armor) {
		// No damage in states 19, 8, 12 or 13. Armor 25 against 20 still deals 1. A lethal hit
		// goes to state 8, any other to state 17.
		if (state != 19 && state != 8 && state != 12 && state != 13) {
			int amount = amt - armor;
			if (amount < 1) {
				amount = 1;
			}

			if (invulnTimer == 0) {
				health -= amount;
				invulnTimer = 15;
				GameScreen.addEffect(posX, posY + headOffset, (byte) 38, facingLeft ? 1 : 0, 0, 0);

				if (health <= 0) {
					changeState((byte) 8);
				} else {
					changeState((byte) 17);
				}
			}
		}
	}

	public void setLevelStats(int level) {
		// Level 3 gives 120 health and power, 80 attack, 6 defense, 28 dexterity and endurance, 8
		// luck, and needs 10 + 5 * 9 = 55 exp.
		maxHealth = 60 + level * 20;
		maxPower = 60 + level * 20;
		attack = 50 + level * 10;
		defense = 3 + level;
		dexterity = 25 + level;
		endurance = 25 + level;
		luck = 5 + level;
		expToLevel = 10 + 5 * level * level;
	}

	/**
	 * Builds an enemy from a spawn record: x, y, type, a facing flag (0 faces right), then level.
	 * Stage rules may replace the level and type. Boss types set fixed stats and return, and the
	 * others fall through to level-based stats.
	 */
	public void initFromSpawn(short data[]) {
		randomTimer = GameScreen.randomRange(15, 25);

		drawX = posX = data[0];
		posY = data[1];
		drawY = posY;
		enemyType = (byte) data[2];
		if (data[3] == 0) {
			facingLeft = false;
		} else {
			facingLeft = true;
		}

		patrolRange = 200;
		level = data[4];
		state = 9;
		nextState = 9;
		homeX = (short) posX;
		homeY = (short) posY;

		// Most stages draw the level from their own range. Stages with no case (9, 12, 16 and any
		// above 21) keep the spawn record's level.
		switch (GameScreen.stage) {
			case 0: level = GameScreen.randomRange(1, 2);
			break;
			case 1: level = GameScreen.randomRange(2, 4);
			break;
			case 2: level = GameScreen.randomRange(5, 7);
			break;
			case 3: level = GameScreen.randomRange(7, 9);
			break;
			case 4: level = GameScreen.randomRange(9, 11);
			break;
			case 5: level = GameScreen.randomRange(11, 13);
			break;
			case 6: level = GameScreen.randomRange(13, 15);
			break;
			case 7: level = GameScreen.randomRange(15, 17);
			break;
			case 8: level = GameScreen.randomRange(17, 19);
			break;
			case 10: level = GameScreen.randomRange(19, 21);
			break;
			case 11: level = GameScreen.randomRange(21, 23);
			break;
			case 13: level = GameScreen.randomRange(23, 25);
			break;
			case 14: level = GameScreen.randomRange(25, 27);
			break;
			case 15: level = GameScreen.randomRange(27, 29);
			break;
			case 17: level = GameScreen.randomRange(30, 32);
			break;
			case 18: level = GameScreen.randomRange(31, 33);
			break;
			case 19: level = GameScreen.randomRange(33, 35);
			break;
			case 20: level = GameScreen.randomRange(35, 37);
			break;
			case 21: level = GameScreen.randomRange(36, 38);
			break;
		}

		// Stage 0 enemies get 50 + 10 per level and the rest 500 + 50 per level. Level 10 on stage
		// 4 gives 1000.
		maxHealth = ((GameScreen.stage == 0) ? 50 : 500) + level * ((GameScreen.stage == 0) ? 10 : 50);

		// Some stages keep the recorded type. Others draw from a fixed pool. Stages 13 and 19
		// redraw only without a companion or an active boss.
		switch (GameScreen.stage) {
			case 0:
			case 1:
			case 9:
			case 12:
			case 15:
			case 16:
			case 20:
			case 21:
				break;
			case 2:
			case 3:
				enemyType = new byte[]{10, 12, 16}[game.randomInt(3)];
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				enemyType = new byte[]{10, 12, 16, 20}[game.randomInt(4)];
				break;
			case 10:
			case 11:
				enemyType = new byte[]{10, 12, 16}[game.randomInt(3)];
				break;
			case 13:
				if (!game.companionActive) {
					enemyType = new byte[]{20, 21, 23}[game.randomInt(3)];
				}
				break;
			case 14:
				enemyType = new byte[]{20, 21, 23}[game.randomInt(3)];
				break;
			case 17:
			case 18:
				enemyType = new byte[]{20, 21, 23}[game.randomInt(3)];
				break;
			case 19:
				if (!game.bossActive) {
					enemyType = new byte[]{20, 21, 23}[game.randomInt(3)];
					facingLeft = true;
				}
				break;
			default:
				enemyType = new byte[]{10, 12, 16}[game.randomInt(3)];
				break;
		}

		switch (enemyType) {
			case 10:
				patrolRange = 200;
				changeState((byte) 21);
				walkSpeed = 4;
				facingLeft = true;
				break;
			case 11:
				patrolRange = 200;
				changeState((byte) 21);
				walkSpeed = 2;
				facingLeft = true;
				break;
			case 12:
				patrolRange = 200;
				changeState((byte) 21);
				walkSpeed = 4;
				facingLeft = true;
				break;
			case 16:
				patrolRange = 200;
				walkSpeed = 4;
				changeState((byte) 21);
				facingLeft = true;
				break;
			// Bosses 17, 19 and 22 keep state 9 from above with fixed stats. Type 18 also re-reads
			// its level from the record.
			case 17:
				maxHealth = 15000;
				patrolRange = 200;
				walkSpeed = 4;
				facingLeft = true;
				maxPower = 60 + level * 5;
				attack = 120;
				defense = 40;
				exp = 4 * level;
				health = maxHealth;
				return;
			case 18:
				changeState((byte) 9);
				patrolRange = 200;
				walkSpeed = 4;
				facingLeft = true;
				level = data[4];
				maxHealth = 3000;
				maxPower = 60 + level * 5;
				attack = level * 10;
				defense = level * 5;
				exp = 6 * level;
				health = maxHealth;
				return;
			case 19:
				maxHealth = 10000;
				patrolRange = 200;
				walkSpeed = 4;
				facingLeft = true;
				maxPower = 60 + level * 5;
				attack = 100;
				defense = 30;
				exp = 4 * level;
				health = maxHealth;
				return;
			case 21:
				patrolRange = 200;
				changeState((byte) 21);
				walkSpeed = 5;
				if (GameScreen.stage != 20 && GameScreen.stage != 15) {
					facingLeft = true;
				}
				break;
			case 22:
				maxHealth = 20000;
				patrolRange = 200;
				walkSpeed = 4;
				facingLeft = true;
				maxPower = 60 + level * 5;
				attack = 300;
				defense = (game.storyStage == 1) ? 250 : 50;
				exp = 4 * level;
				health = maxHealth;
				return;
			case 23:
				patrolRange = 200;
				changeState((byte) 21);
				walkSpeed = 5;
				if (GameScreen.stage != 20 && GameScreen.stage != 15) {
					facingLeft = true;
				}
				break;
			default:
				patrolRange = 200;
				changeState((byte) 21);
				walkSpeed = 4;
				facingLeft = true;
				break;
		}

		// Common enemies: level 10 gives power 110, attack 65, defense 50 and 40 exp.
		maxPower = 60 + level * 5;
		attack = 5 + level * 6;
		defense = level * 5;
		exp = 4 * level;
		health = maxHealth;
	}

	/**
	 * Lifts the actor in two arcs of 14 ticks while moving it 2 px right per tick. Each tick rises
	 * one more pixel than the last. bounceHeight restarts at 5 for the second arc, and the lift
	 * ends after tick 30. Starting at 8, the first arc rises 8 + 9 + ... + 21 = 203 px.
	 */
	public void updateSpring() {
		if (bounceActive) {
			bounceTicks++;
			if (bounceTicks > 0 && bounceTicks < 15) {
				posX += 2;
				posY -= bounceHeight;
				bounceHeight++;
			} else if (bounceTicks == 15) {
				bounceHeight = 5;
			} else if (bounceTicks > 15 && bounceTicks < 30) {
				posX += 2;
				posY -= bounceHeight;
				bounceHeight++;
			} else if (bounceTicks > 30) {
				bounceActive = false;
			}
		} else {
			bounceTicks = 0;
		}
	}

	/**
	 * Like handleCollision, except idle arms sighting at once. A patrolling enemy also checks for
	 * the player, but attacks only one it is already facing.
	 */
	public void checkPlayerSighting(Actor a, Actor b, int rangeX) {
		if (game.scripting) {
			return;
		}
		if (health <= 0) {
			return;
		}

		int aCenterX = a.posX + (a.width / 2);
		int bCenterX = b.posX + (b.width / 2);

		switch (a.state) {
			case 9:
				seesPlayer = true;

				if ((Math.abs(b.posX - a.posX) < rangeX) && (Math.abs(b.posY - a.posY) < 20) && seesPlayer) {
					if (Math.abs(aCenterX - bCenterX) < rangeX) {

						if (aCenterX > bCenterX) {
							facingLeft = true;
							turnTimer = 0;
							changeState((byte) 24);
							seesPlayer = false;
							return;
						} else if (aCenterX < bCenterX) {

							facingLeft = false;
							turnTimer = 0;
							seesPlayer = false;
							changeState((byte) 24);
							return;
						}
					}
				}
				break;
			case 17:
				seesPlayer = true;
				break;
			case 21:

				moveHorizontally((facingLeft) ? -walkSpeed : walkSpeed, 5);

				if (turnTimer > 15) {
					seesPlayer = true;
				}

				turnTimer++;
				if (turnTimer >= randomTimer) {
					turnTimer = 0;

					seesPlayer = true;
					randomTimer = GameScreen.randomRange(30, 50);

					if (GameScreen.chance(50)) {
						changeState((byte) 42);
					}
				}

				if ((Math.abs(b.posX - a.posX) < rangeX) && (Math.abs(b.posY - a.posY) < 20) && seesPlayer) {
					if (Math.abs(aCenterX - bCenterX) < rangeX) {

						if (aCenterX > bCenterX && facingLeft) {
							facingLeft = true;
							turnTimer = 0;
							changeState((byte) 24);
							seesPlayer = false;
							return;
						} else if ((aCenterX < bCenterX && !facingLeft)) {
							facingLeft = false;
							turnTimer = 0;
							seesPlayer = false;
							changeState((byte) 24);
							return;
						}
					}

				}
				break;
			case 42:
				turnTimer++;

				if (turnTimer >= 15) {
					turnTimer = 0;
					changeState((byte) 21);
					if (aCenterX > homeX + patrolRange) {
						facingLeft = true;
					} else if (aCenterX < homeX) {
						facingLeft = false;
					} else {
						if (GameScreen.chance(50)) {
							facingLeft = !facingLeft;
						}
					}
				}
				seesPlayer = true;
				break;
		}
	}

	/**
	 * The common enemies' AI. The first tick with no health outside states 6, 7, 8 and 19, and not
	 * grounded, starts death and awards its exp to the player. State 8 then keeps this from
	 * running again.
	 */
	public void updateEnemy(Actor a, Actor b, int rangeX) {
		if (game.scripting) {
			return;
		}
		if (health <= 0 && state != 6 && state != 8 && state != 19 && state != 7 && !grounded) {
			changeState((byte) 8);
			awardExp(GameScreen.player);
			return;
		}

		int aCenterX = a.posX + (a.width / 2);
		int bCenterX = b.posX + (b.width / 2);

		switch (a.state) {
			case 6:
				// The launch speed grows by 2 each tick against the facing direction. Starting
				// from 8 the actor rises 10, 12, 14 px on successive ticks.
				bounceHeight += 2;

				moveHorizontally((facingLeft) ? 5 : -5, -bounceHeight);
				break;

			case 7:
				moveHorizontally((facingLeft) ? 5 : -5, bounceHeight);

				bounceHeight += 2;
				break;

			case 9:

				// Idle reacts only after 10 ticks and not during a spring bounce.
				if (turnTimer > 10 && (Math.abs(b.posX - a.posX) < rangeX) && (Math.abs(b.posY - a.posY) < 20) && !bounceActive && seesPlayer) {
					if (Math.abs(aCenterX - bCenterX) < rangeX) {

						if (aCenterX > bCenterX) {
							facingLeft = true;
							turnTimer = 0;
							changeState((byte) 24);
							seesPlayer = false;
							return;
						} else if (aCenterX < bCenterX) {

							facingLeft = false;
							turnTimer = 0;
							seesPlayer = false;
							changeState((byte) 24);
							return;
						}
					}
				}
				break;

			case 10:
				// Types 20 and 23 fire their attack shot on frame 4 of state 10.
				if (enemyType == 20) {
					if (animIndex == 4) {

						GameScreen.addEntry(posX, posY - 20, 8, facingLeft, (facingLeft) ? -8 : 8, 0, 0, 0, 0, GameScreen.enemyShots);
					}
				} else if (enemyType == 23) {
					if (animIndex == 4) {

						GameScreen.addEntry(posX, posY - 12, 20, facingLeft, (facingLeft) ? -15 : 15, 0, 45, 8, 0, GameScreen.enemyShots);
					}
				}
				break;

			case 17:
				seesPlayer = true;
				break;
			case 21:

				// On stage 19 walking is skipped and the enemy goes straight to a pause.
				if (GameScreen.stage == 19) {
					changeState((byte) 42);
					break;
				}

				moveHorizontally((facingLeft) ? -walkSpeed : walkSpeed, 5);

				if (turnTimer > 15) {
					seesPlayer = true;
				}

				turnTimer++;
				if (turnTimer >= randomTimer) {
					turnTimer = 0;

					seesPlayer = true;
					randomTimer = GameScreen.randomRange(30, 50);

					if (GameScreen.chance(50)) {
						changeState((byte) 42);
					}
				}

				if ((Math.abs(b.posX - a.posX) < rangeX) && (Math.abs(b.posY - a.posY) < 20) && seesPlayer) {
					if (Math.abs(aCenterX - bCenterX) < rangeX) {

						if (aCenterX > bCenterX) {
							facingLeft = true;
							turnTimer = 0;
							changeState((byte) 24);

							seesPlayer = false;
							return;
						} else if (aCenterX < bCenterX) {

							facingLeft = false;
							turnTimer = 0;
							seesPlayer = false;
							changeState((byte) 24);

							return;
						}
					}
				}
				break;

			case 42:
				turnTimer++;

				if (turnTimer >= 15) {
					turnTimer = 0;
					changeState((byte) 21);

					// On stage 19 a pause can end straight in a wind-up when the player is in
					// range.
					if (GameScreen.stage == 19 && (Math.abs(b.posX - a.posX) < rangeX) && (Math.abs(b.posY - a.posY) < 20) && seesPlayer) {
						if (Math.abs(aCenterX - bCenterX) < rangeX) {

							if (aCenterX > bCenterX) {
								facingLeft = true;
								turnTimer = 0;
								changeState((byte) 24);

								seesPlayer = false;
								return;
							} else if (aCenterX < bCenterX) {
								facingLeft = false;
								turnTimer = 0;

								seesPlayer = false;
								changeState((byte) 24);

								return;
							}
						}
					}

					if (aCenterX > homeX + patrolRange) {
						facingLeft = true;
					} else if (aCenterX < homeX) {
						facingLeft = false;
					} else {
						if (GameScreen.chance(50)) {
							facingLeft = !facingLeft;
						}
					}

					// While the actor is on screen, it faces toward the player.
					if (isOnScreen(posX, posY)) {
						if (aCenterX > bCenterX) {
							facingLeft = true;
						} else {
							facingLeft = false;
						}
					}
				}

				seesPlayer = true;
				break;
		}
	}

	/**
	 * Only state 21 does anything: a patrol step at walkSpeed, with no turn-back or sighting.
	 */
	public void applyDrift(Actor a, Actor b, int rangeX) {
		int aCenterX = a.posX + (a.width / 2);
		int bCenterX = b.posX + (b.width / 2);

		switch (a.state) {
			case 21:
				moveHorizontally((facingLeft) ? -walkSpeed : walkSpeed, 5);
				break;
		}
	}

	/**
	 * A patrol variant. A player to the left draws one of four attacks from a 0 to 19 roll: up to
	 * 13 gives state 10, 14 and 15 give 12, 16 and 17 give 13, higher gives 11. A player to the
	 * right gets the standard wind-up.
	 */
	public void checkChase(Actor a, Actor b, int rangeX) {
		if (game.scripting) {
			return;
		}
		if (health <= 0) {
			return;
		}

		int aCenterX = a.posX + (a.width / 2);
		int bCenterX = b.posX + (b.width / 2);

		switch (a.state) {
			case 9:

				if ((Math.abs(b.posX - a.posX) < rangeX) && (Math.abs(b.posY - a.posY) < 20) && seesPlayer) {
					if (Math.abs(aCenterX - bCenterX) < rangeX) {

						if (aCenterX > bCenterX) {
							facingLeft = true;
							turnTimer = 0;
							changeState((byte) 24);
							seesPlayer = false;
							return;
						} else if (aCenterX < bCenterX) {
							facingLeft = false;
							turnTimer = 0;
							seesPlayer = false;
							changeState((byte) 24);
							return;
						}
					}
				}
				break;
			case 17:
				seesPlayer = true;
				break;
			case 21:

				moveHorizontally((facingLeft) ? -walkSpeed : walkSpeed, 5);

				if (turnTimer > 15) {
					seesPlayer = true;
				}

				turnTimer++;
				if (turnTimer >= randomTimer) {
					turnTimer = 0;
					seesPlayer = true;

					randomTimer = GameScreen.randomRange(30, 50);
					if (GameScreen.chance(50)) {
						changeState((byte) 42);
					}
				}

				if ((Math.abs(b.posX - a.posX) < rangeX) && (Math.abs(b.posY - a.posY) < 20) && seesPlayer) {
					if (Math.abs(aCenterX - bCenterX) < rangeX) {

						if (aCenterX > bCenterX) {
							facingLeft = true;
							turnTimer = 0;
							// The first draw is discarded and only the second sets the attack.
							game.randomInt(10);
							int roll = game.randomInt(20);
							System.out.println("tmp:" + roll);
							if (roll <= 13) {
								changeState((byte) 10);
							} else if (roll > 13 && roll <= 15) {
								changeState((byte) 12);
							} else if (roll > 15 && roll <= 17) {
								changeState((byte) 13);
							} else if (roll > 17 && roll <= 20) {
								changeState((byte) 11);
							}
							seesPlayer = false;
							return;
						} else if (aCenterX < bCenterX) {
							facingLeft = false;
							turnTimer = 0;
							seesPlayer = false;
							changeState((byte) 24);
							return;
						}
					}
				}
				break;

			case 42:
				turnTimer++;

				if (turnTimer >= 15) {
					turnTimer = 0;
					changeState((byte) 21);
					if (aCenterX > homeX + patrolRange) {
						facingLeft = true;
					} else if (aCenterX < homeX) {
						facingLeft = false;
					} else {
						if (GameScreen.chance(50)) {
							facingLeft = !facingLeft;
						}
					}
					if (isOnScreen(posX, posY)) {
						if (aCenterX > bCenterX) {
							facingLeft = true;
						} else {
							facingLeft = false;
						}
					}
				}
				seesPlayer = true;
				break;
		}
	}

	/**
	 * Delegates to Collision.isInScreen with this actor's width and height.
	 */
	public boolean isOnScreen(int x, int y) {
		if (Collision.isInScreen(x, y, width, height, 36)) {
			return true;
		}
		return false;
	}

	/**
	 * True when value lies within range of center, inclusive, and first and second differ by less
	 * than 10. With center 100 and range 20, 120 passes and 121 fails.
	 */
	public boolean isNearby(int center, int value, int range, int first, int second) {
		if (value > center + range || value < center - range) {
			return false;
		}
		if (Math.abs(second - first) < 10) {
			return true;
		}
		return false;
	}

	/**
	 * Strict test: a distance equal to range returns false.
	 */
	public boolean withinDistance(int first, int second, int range) {
		if (Math.abs(first - second) < range) {
			return true;
		}
		return false;
	}

	/**
	 * Enemy movement with tile collision. It probes the leading side at half the body width
	 * (always the right side on stage 16), turns at walls, ledges and mover edges, then applies
	 * vertical movement, slopes and the playfield clamp. With width 30 and dx -4 the probe sits at
	 * posX - 19.
	 */
	public void moveHorizontally(int dx, int dy) {
		final TileMap tm = GameScreen.camera;
		int side;

		if (GameScreen.stage == 16) {
			side = posX + dx + ((dx < 0) ? (width / 2) : (width / 2));
		} else {
			side = posX + dx + ((dx < 0) ? -(width / 2) : (width / 2));
		}

		if (tm.isClearAt(side, posY) && tm.isClearAt(side, posY - height)) {
			// At a mover's edge the enemy reverses and still takes this step.
			if (tm.hitsMoverEdge(side, posY, tm.movers)) {
				facingLeft = !facingLeft;
				posX += dx;
			}

			// A walking enemy about to step into a drop, with no slope under either half and
			// outside stages 16 and 19, snaps onto the tile above, reverses and steps, ending the
			// move there.
			if (GameScreen.camera.isPassableAt(side, posY + dy) && !tm.isSlopeRightAt(posX + width / 2, posY) && !tm.isSlopeLeftAt(posX + width / 2, posY) && !tm.isSlopeRightAt(posX - width / 2, posY) && !tm.isSlopeLeftAt(posX - width / 2, posY) && GameScreen.stage != 19) {
				if (GameScreen.stage != 16 && state == 21 && dx != 0) {
					posY = (short) (((posY + dy) / TileMap.tileHeight) * TileMap.tileHeight - 1);
					facingLeft = !facingLeft;
					posX += dx;
					return;
				}
			}

			boolean wallHit = true;
			// Walls are tested at the feet and 20 px up rather than at full height.
			if (GameScreen.camera.isClearAt(side, posY) && GameScreen.camera.isClearAt(side, posY - 20)) {
				posX += dx;
				wallHit = false;
			}

			// After a wall hit the enemy is placed against the tile column and reverses.
			if (wallHit) {
				if (dx < 0) {
					posX = (short) ((side / TileMap.tileWidth) * TileMap.tileWidth + TileMap.tileWidth);
				} else {
					posX = (short) ((side / TileMap.tileWidth) * TileMap.tileWidth - width - 1);
				}
				facingLeft = !facingLeft;
			}

			if (dy > 0) {
				if (tm.isPassableAt(side, posY + dy) && GameScreen.stage != 19 && GameScreen.stage != 16) {
				}

				if (!tm.isPassableAt(side, posY + dy)) {
					// grounded is cleared first so that land does not kill the actor when it
					// lands.
					grounded = false;
					land();
					posY = (short) (((posY + dy) / TileMap.tileHeight) * TileMap.tileHeight - 1);
				} else if (tm.isLandingAt(posX + width / 2, posY + dy)) {
					land();
					posY = (short) (((posY + dy) / TileMap.tileHeight) * TileMap.tileHeight - 1);
				} else {
					posY += dy;
					// Free fall marks fallPending unless the actor is already falling, flinching,
					// dying or knocked back. It becomes state 15 below unless a slope catches the
					// actor.
					if (state != 15 && state != 7 && state != 17 && state != 8 && state != 40) {
						fallPending = true;
					}
				}
			} else if (dy < 0) {
				if (tm.isOpenAt(posX - width / 2, posY + dy - height) && tm.isOpenAt(posX + width / 2, posY + dy - height)) {
					posY += dy;
				} else {
					posY = (short) (((posY + dy - height) / TileMap.tileHeight) * TileMap.tileHeight + TileMap.tileHeight + height);
					fallPending = true;
				}
			}

			// Slopes are checked at the body centre first and then at posX. Both use the centre's
			// x within the tile for the height.
			if (tm.isSlopeRightAt(posX + width / 2, posY) && dy > 0) {
				land();
				posY = (short) ((posY / TileMap.tileHeight) * TileMap.tileHeight + TileMap.tileHeight - ((posX + width / 2) % TileMap.tileWidth) - 1);
			} else if (tm.isSlopeLeftAt(posX + width / 2, posY) && dy > 0) {
				land();
				posY = (short) ((posY / TileMap.tileHeight) * TileMap.tileHeight + ((posX + width / 2) % TileMap.tileWidth) - 1);
			} else if (tm.isSlopeRightAt(posX, posY) && dy > 0) {
				land();
				posY = (short) ((posY / TileMap.tileHeight) * TileMap.tileHeight + TileMap.tileHeight - ((posX + width / 2) % TileMap.tileWidth) - 1);
			} else if (tm.isSlopeLeftAt(posX, posY) && dy > 0) {
				land();
				posY = (short) ((posY / TileMap.tileHeight) * TileMap.tileHeight + ((posX + width / 2) % TileMap.tileWidth) - 1);
			} else if (fallPending) {
				changeState((byte) 15);
			}

			fallPending = false;

			// Unlike moveBy, the only right-hand limit here is the map width, not the camera's
			// maximum bound.
			if (GameCanvas.currentState == 7 || GameCanvas.currentState == 43) {
				if (GameScreen.camera.bounds) {
					posX = (short) Math.max(TileMap.minBound, posX);
				} else {
					posX = (short) Math.max(0, posX);
				}
				posX = (short) Math.min(posX, TileMap.mapSize[0] * TileMap.tileWidth - width);
				posY = (short) Math.max(10, posY);
			}

			// Except on stages 16, 19 and 20, an enemy pinned at either map edge turns back
			// inward.
			if (GameScreen.stage != 16 && GameScreen.stage != 19 && GameScreen.stage != 20) {
				if (posX == 0 && facingLeft) {
					facingLeft = false;
				}
				if (posX == TileMap.mapSize[0] * TileMap.tileWidth - width && !facingLeft) {
					facingLeft = true;
				}
			}

		} else {
			facingLeft = !facingLeft;

			if (dx < 0) {
				posX = (short) ((side / TileMap.tileWidth) * TileMap.tileWidth + TileMap.tileWidth + width);
			} else {
				posX = (short) ((side / TileMap.tileWidth) * TileMap.tileWidth - width - 1);
			}
		}
	}

	public void checkInput() {
		// Holding any horizontal key re-enables sideways drift, even mid-air.
		if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT) || GameCanvas.isKeyHeld(GameCanvas.KEY_6) || GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {
			airDrift = true;
		}

		// A held direction starts walking only from a settled idle, with no change pending.
		// Holding a key through another state resumes walking once the hero is back in state 9.
		if (state == 9 && nextState == 9) {
			if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {
				facingLeft = true;
				changeState((byte) 21);
			} else if (GameCanvas.isKeyHeld(GameCanvas.KEY_6) || GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {
				facingLeft = false;
				changeState((byte) 21);
			}
		}
	}
}
