import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

// Projectile group with four modes: modes 0 and 1 rise in one column, mode 3 extends a beam
// through timed phases, and mode 2 moves four columns at once.
public final class InvaderGroup {
	// X positions per column (16.16 in mode 2, whole pixels otherwise). Other modes only use slot 0.
	public int[] xs;
	public int[] ys;
	
	public boolean active = false; // set once setup() is called
	
	private int savedX; // tentative position during hit checks / state machine steps
	private int savedY;
	public int y; // lower edge for the single-column modes (clip height and hit range)

	public byte mode; // formation type
	public byte[] states; // per-column lifecycle (0=inactive, 1=in flight, 2=impact)
	public byte[] stateTimers; // impact display timers
	
	// mode 3 steps phase 0..2, with a countdown for each timed phase
	public byte phase;
	public byte phaseTimer;

	public InvaderGroup() {
		xs = new int[4];
		ys = new int[4];
		states = new byte[4];
		stateTimers = new byte[4];		
	}

	// Arms the group for the current mode and places its initial positions.
	public final void setup() {
		mode = Game.weapon;
				
		active = true;
		phase = phaseTimer = 0;
		
		if (mode == 2) {		
			// two columns per side; the outer ones drift apart while moving
			for (int i = 0; i < 4; i++) {
				ys[i] = (Game.playerY >> 16) + (Game.current.protaSizes[1] >> 1) - 6;
			}
			// The sums are shifted as a whole, since + binds tighter than <<, giving 16.16
			// positions. Columns 0 and 1 start one tile width left of columns 2 and 3.
			xs[0] = (Game.playerX >> 16) - Game.current.shotSizes[12] + 3 << 16;
			states[0] = 1;
			stateTimers[0] = 0;
			xs[1] = (Game.playerX >> 16) - Game.current.shotSizes[12] + 3 << 16;
			states[1] = 1;
			stateTimers[1] = 0;
			xs[2] = (Game.playerX >> 16) + 3 << 16;
			states[2] = 1;
			stateTimers[2] = 0;
			xs[3] = (Game.playerX >> 16) + 3 << 16;
			states[3] = 1;
			stateTimers[3] = 0;
		} else {
			y = (Game.playerY >> 16) + (Game.current.protaSizes[1] >> 1);
			ys[0] = y - (Game.current.protaSizes[1] >> 1) - Game.current.shotSizes[1];
			xs[0] = Game.playerX >> 16;
		}
	}

	private void deactivate() {
		active = false;
	}

	// Steps the current formation while checking enemy hits, target hits and terrain impacts.
	public final void update() {		
		if (!active) {
			return;
		}
		
		// Check hits and targets
		if (mode == 0 || mode == 1) {
			savedY = ys[0];
			if (hitTerrain((byte) 0) || hitEnemies((byte) 0)) {
				deactivate();
				return;
			} else if (hitBubbles((byte) 0) || hitEnemies((byte) 0)) {
				return;
			} else {
				ys[0] -= 4; // rise speed (pixels per frame)
				return;
			}			
		} else if (mode == 3) {
			savedY = ys[0];
			if (!hitBubbles((byte) 0) && !hitEnemies((byte) 0)) {
				// Beam timeline: phase 0 extends until terrain, phase 1 lasts 30 frames, phase 2
				// lasts 15 frames, then the group ends.
				if (phaseTimer != 0) {
					phaseTimer--;
					if (phaseTimer == 0) {
						if (phase == 1) {
							phase = 2;
							phaseTimer = 15;
						} else {
							deactivate();
						}
					}
				}
				if (phase == 0) {
					if (hitTerrain((byte) 0)) {
						if (savedY == -1) {
							deactivate();
							return;
						}
						// savedY holds the row just below the struck tile, so the beam tip stops
						// there.
						ys[0] = savedY;
						phase = 1;
						phaseTimer = 30; // beam display duration (frames)
					} else {
						ys[0] -= 4; // beam extend speed (pixels per frame)
					}
				}
			}
			return;
		} else {
			byte count = 0;			
			for (int i = 0; i < 4; i++) {
				// An impact shows for 3 frames, then its column goes back to state 0.
				if (stateTimers[i] != 0) {
					stateTimers[i]--;
					if (stateTimers[i] == 0) {
						states[i] = 0;
					}
				}
				if (states[i] == 1) {
					savedX = xs[i];
					savedY = ys[i];
					if (hitTerrain((byte) i)) {
						ys[i] = savedY;
						xs[i] = savedX;
						states[i] = 2;
						stateTimers[i] = 3; // impact display duration (frames)
					} else if (!hitBubbles((byte) i) && !hitEnemies((byte) i)) {
						ys[i] -= 6; // column speed (pixels per frame)
						if (i == 0) {
							xs[0] -= 40000; // drift left in 16.16 fixed point
						}
						else if (i == 3) {
							xs[3] += 40000; // drift right in 16.16 fixed point
						}
					}
				}
				if (states[i] != 0) {
					count++;
				}
			}
			// The group stays active while any column is in flight or still showing an impact.
			if (count == 0) {
				deactivate();
			}
		}
	}

	// Draws the active formation using different sprite ladders for moving, beam and impact stages.
	public final void draw(Graphics g) {
		int flags;
		int cx;
		int cy;
		
		if (!active) {
			return;
		}
		
		if (mode == 2) {
			g.setClip(6, 33, Game.current.playArea[0], Game.current.playArea[1]);
			for (int i = 0; i < 4; i++) {
				flags = 0;
				if (i > 1) {
					flags = DirectGraphics.FLIP_HORIZONTAL; // mirrored for the right-hand columns
				}
				if (states[i] != 0) {
					// State 1 draws frame 6 and state 2 draws frame 7.
					Game.shotSprites.drawFrame(Game.screenGraphics, 6 + (states[i] >> 1), (xs[i] >> 16) + 6 - Game.current.shotSizes[12] / 2, ys[i] + 33, flags);
				}
			}
		} else {		
			// The clip height is y, so the ten trail segments are cut off at the group's lower
			// edge.
			g.setClip(6, 33, Game.current.playArea[0], y);
			
			// The tip uses frame phase*2 and the trail below it uses frame 1 + phase*2, so each
			// beam phase has its own frame pair.
			Game.shotSprites.drawFrame(Game.screenGraphics, phase * 2, xs[0] + 6 - Game.current.shotSizes[0] / 2, ys[0] + 33, 0);
			
			if (mode == 3) {
				cx = xs[0] + 6 - Game.current.shotSizes[0] / 2;
				cy = ys[0] + Game.current.shotSizes[1] + 33;
				for (int i = 0; i < 10; i++) {
					Game.shotSprites.drawFrame(Game.screenGraphics, 1 + phase * 2, cx, cy, 0);
					cy += Game.current.shotSizes[1];
				}
			} else {
				flags = 0;
				cx = xs[0] + 6 - Game.current.shotSizes[0] / 2;
				cy = ys[0] + Game.current.shotSizes[1] + 33;
				for (int i = 0; i < 10; i++) {
					Game.shotSprites.drawFrame(Game.screenGraphics, 1, cx, cy, 0);
					cy += Game.current.shotSizes[1];
				}
			}
		}
	}

	// Finds terrain impact; breakable tiles give score and may spawn an item.
	private boolean hitTerrain( byte i) {
		byte newRes;
		short cell;
		short row;
		int cx;
		int cy;
		int tmpX;
		int tmpY;
		boolean hit = false;
		
		cx = xs[i];
		cy = ys[i];
		
		// Mode 2 clamps a column that leaves the play area sideways, holding it just inside the
		// edge at half a tile width.
		if (cx < 0 && mode == 2) {
			savedY = cy;
			savedX = Game.current.shotSizes[12] / 2 << 16;
			hit = true;
		} else if ((cx >> 16) + Game.current.shotSizes[12] / 2 >= Game.current.playArea[0] && mode == 2) {
			savedY = cy;
			savedX = Game.current.playArea[0] - Game.current.shotSizes[12] / 2 << 16;
			hit = true;
		} else if (cy <= 0) {
			savedY = 0;
			savedX = cx;
			hit = true;
		} else {
			// Mode 2 probes the six one-pixel rows below savedY in six steps of 6666, about the
			// 40000 drift applied per frame in update(), so a thin tile is not skipped over.
			// savedX and savedY must already hold this frame's position.
			if (mode == 2) {
				tmpX = savedX;
				tmpY = savedY;
				for (int j = 0; j < 6; j++) {
					if (i == 0) {
						tmpX -= 6666; // drift left (16.16 fixed point)
					} else if (i == 3) {
						tmpX += 6666; // drift right (16.16 fixed point)
					}
					// The tile map is 29 cells wide; the low five bits of a tile give its kind,
					// and kind 0 is empty.
					cell = (short) ((tmpX >> 16) / Game.current.tileSizes[0]);
					row = (short) ((tmpY + j) / Game.current.tileSizes[1]);
					// tile kinds 23..25 do not stop the group
					if ((Game.tileMap[row * 29 + cell] & 0x1f) != 0 && ((Game.tileMap[row * 29 + cell] & 0x1f) < 23 || (Game.tileMap[row * 29 + cell] & 0x1f) > 25)) {
						savedY = (row + 1) * Game.current.tileSizes[1] - Game.current.shotSizes[13] / 2;
						savedX = tmpX;
						return true;
					}
				}
			} else {
				tmpY = savedY;
				cell = (short) (cx / Game.current.tileSizes[0]);
				for (int j = 0; j < 4; j++) {
					row = (short) ((tmpY + j) / Game.current.tileSizes[1]);
					if ((Game.tileMap[row * 29 + cell] & 0x1f) != 0 && ((Game.tileMap[row * 29 + cell] & 0x1f) < 23 || (Game.tileMap[row * 29 + cell] & 0x1f) > 25)) {
						savedY = (row + 1) * Game.current.tileSizes[1];

						// Kinds below 10 are breakable. Score example: at level 20 it adds 500 +
						// 500*20/40 = 750.
						if ((Game.tileMap[row * 29 + cell] & 0x1f) < 10) {
							Game.points += 500 + 500 * Game.level / 40;
							Game.collectedBits = 0;
							Game.current.flood(cell, row);
							Game.current.playSound(Game.effectSound);
							if (Game.collectedBits != 0) {
								// collectedBits is 1-based once flood sets it; 0 means nothing
								// dropped. Drop 6 becomes a random item 8..12, drop 4 becomes 5,
								// drop 5 becomes 7 unless extraLifeReady is 0.
								newRes = (byte) (Game.collectedBits - 1);
								if (newRes == 6) {
									newRes = (byte) (8 + Game.current.randomInt(5));
								} else if (newRes == 4) {
									newRes = 5;
								} else if (newRes == 5) {
									newRes = 7;
									if (Game.extraLifeReady == 0) {
										newRes = (byte) (8 + Game.current.randomInt(5));
									}
								}
								Game.spawnMonster(newRes, cx, tmpY);
							}
							// -1 tells mode 3 that a tile broke, so it ends instead of starting
							// the beam phases.
							savedY = -1;
						}
						return true;
					}
				}
			}
		}
		return hit;
	}
	
	// Tests the group against live bubbles; a hit scores and splits the bubble.
	private boolean hitBubbles(byte i) {
		short pts;
		boolean hit;
		int cx;
		int cy;
		int tmpX;
		int tmpY;
		int pix;
		int piy;
		
		hit = false;
		cx = xs[i];
		cy = ys[i];
		
		for (int j = 0; j < Game.bubbleCount; j++) {
			if (!Game.bubbles[j].alive || Game.bubbles[j].dying != 0) {
				continue;
			}
			if (mode == 2) {
				tmpX = savedX;
				tmpY = savedY;
				for (int k = 0; k < 6; k++) {
					if (i == 0) {
						tmpX -= 6666; // drift left (16.16 fixed point)
					} else if (i == 3) {
						tmpX += 6666; // drift right (16.16 fixed point)
					}
					cy = tmpY + k;
					// Shifting by 12 keeps four fractional bits, the same scale as cy << 4, so
					// both axes feed the bubble's circle terms in one unit.
					pix = (tmpX >> 12);
					piy = (cy << 4);
					// circle test against the bubble, negative means contact
					if (pix * pix + piy * piy + Game.bubbles[j].shadowX * pix + Game.bubbles[j].shadowY * piy + Game.bubbles[j].depth < 0) {
						pts = Game.current.bubbleScores[Game.bubbles[j].variant];
						// Mode 2 scores half the bubble's points, with the same level bonus of
						// level/40.
						Game.points += (pts >> 1) + (pts >> 1) * Game.level / 40;
						Game.bubbles[j].split();
						states[i] = 0;
						return true;
					}
				}
			} else {
				pix = cx << 4;
				piy = cy << 4;
				tmpX = (xs[i] - Game.bubbles[j].x);
				if (tmpX < 0) {
					tmpX = -tmpX;
				}
				// The second test is a vertical band: the column counts as a hit when its x is
				// within halfSize + 2 of the bubble and the bubble's y lies between the top ys
				// and the lower edge y.
				if (pix * pix + piy * piy + Game.bubbles[j].shadowX * pix + Game.bubbles[j].shadowY * piy + Game.bubbles[j].depth < 0 || (tmpX <= Game.bubbles[j].halfSize + 2 && ys[i] <= Game.bubbles[j].y && y > Game.bubbles[j].y)) {
					pts = Game.current.bubbleScores[Game.bubbles[j].variant];
					Game.points += pts + pts * Game.level / 40;
					Game.bubbles[j].split();
					Game.current.playSound(Game.effectSound);
					hit = true;
					deactivate();
					break;
				}
			}
		}
		return hit;
	}
	
	// Tests the group against live targets inside their hitbox.
	private boolean hitEnemies(byte i) {
		boolean hit;
		int cx;
		int cy;
		int tmpX;
		int tmpY;
		
		hit = false;
		cx = xs[i];
		if (mode == 2) {
			cx >>= 16;
		}
		cy = ys[i];
		for (int j = 0; j < Game.enemyCount; j++) {
			if (Game.enemies[j].alive && Game.enemies[j].phase <= 1) {
				tmpX = Game.enemies[j].x - (Game.current.enemySizes[0] >> 1);
				tmpY = Game.enemies[j].y - (Game.current.enemySizes[1] >> 1);
				if (cx >= tmpX && cx <= tmpX + Game.current.enemySizes[0] && cy <= tmpY + Game.current.enemySizes[1]) {
					if (mode == 2) {
						// In mode 2 only cy is the column's own height, so a column above the
						// hitbox top is skipped.
						if (cy < tmpY) {
							continue;
						}
						states[i] = 0;
					} else {
						if (y < tmpY) {
							continue;
						}
						if (mode == 3) {
							// The beam keeps going through kind 2 targets; every other hit ends
							// the group.
							if (Game.enemies[j].kind != 2) {
								deactivate();
							}
						} else {
							deactivate();
						}
					}
					Game.enemies[j].takeHit();
					hit = true;
					break;
				}
			}
		}
		return hit;
	}
}
