/**
 * Falling pickup that spawn() starts, update() moves and collects, draw() renders while blinking
 * near expiry, and advanceFrame() animates. posY is stored as 16.16 fixed point and shifted down
 * for every pixel use, while posX stays in whole pixels. The sprite frame comes from kind plus an
 * animation phase, with offsets for kinds above 3, 4 and 7. On collection, update() writes score,
 * power, timer and lives into shared Game fields.
 */
public final class Bonus {
	
	public boolean alive = false;
	public int posX;
	public int posY;
	public byte kind;
	public byte frame;
	public short timer;
	private byte phase;
	private byte phaseDir;
	
	public final void spawn( int x, int y, byte IDType ) {
		alive = true;
		posX = x;
		// Vertical position is kept as 16.16 fixed point so sub-pixel fall speed accumulates.
		posY = y << 16;
		kind = IDType;
		timer = 100;
		phase = 0;
		phaseDir = 1;
		// Frame mapping: kinds 0-2 use frames 0-2, kind 3 uses 3-5, kind 4 uses 6-7, kind 5 uses
		// 8, and kind 8 uses 15 (8+2+1+4).
		frame = (byte)( kind + phase );
		if ( kind > 3 )
			frame += 2;
		if ( kind > 4 )
			frame++;
		if ( kind > 7 )
			frame += 4;
	}
	
	public final void update() {
		if ( !alive ) {
			return;
		}
		if ( --timer == 0 ) {
			alive = false;
		}
		// Adds about 1.98 pixels per tick (130000/65536).
		posY += 130000;
		advanceFrame();
		int lCurY = ( posY >> 16 ) + Game.engine.bonusSizes[(frame << 1) + 1];
		if ( lCurY >= Game.engine.screenSize[1] ) {
			posY = Game.engine.screenSize[1] - Game.engine.bonusSizes[(frame << 1) + 1] << 16;
		}
		else {
			short posTileX = (short)( posX / Game.engine.tileSize[0] );
			short posTileY = (short)(( ( posY >> 16 ) + Game.engine.bonusSizes[(frame << 1) + 1] ) / Game.engine.tileSize[1]);
			// The map is 29 tiles wide, and only the low 5 bits give the tile id; ids 0 and
			// 0x17-0x19 let the bonus fall through.
			int lTileID = Game.tileMap[posTileY * 29 + posTileX] & 0x1F;
			if ( lTileID != 0 && lTileID != 0x17 && lTileID != 0x18 && lTileID != 0x19 ) {
				posY = posTileY * Game.engine.tileSize[1] - Game.engine.bonusSizes[(frame << 1) + 1] << 16;
			}
		}
		// The hit box is the frame size shrunk by 2 pixels on each side.
		byte lHitResult = Game.engine.hitTest( posX - ( ( Game.engine.bonusSizes[frame<<1] >> 1 ) - 2 ), ( posY >> 16 ) - ( ( Game.engine.bonusSizes[(frame << 1) + 1] >> 1 ) - 2 ), Game.engine.bonusSizes[frame<<1]-4, Game.engine.bonusSizes[(frame << 1) + 1]-4 );
		if ( lHitResult == 3 ) {
			alive = false;
			Game.engine.playSound( Game.sfxHit );
			// At level 20 this gives 500 + 10000/40 = 750.
			Game.score += 500 + 500 * Game.level / 40;
			if ( kind < 3 ) {
				Game.lastKind = kind;
				Game.nextKind = (byte)( kind + 1 );
			}
			else if ( kind == 3 ) {
				Game.powerA = 1;
			}
			else if ( kind == 4 ) {
				Game.powerB = 1;
			}
			else if ( kind == 5 ) {
				Game.timerA = 70;
			}
			else if ( kind == 6 ) {
				Game.timerB = 70;
				Game.bonusPoints += 100;
			}
			else if ( kind == 7 ) {
				if ( Game.lives < 4 ) {
					Game.lives++;
					Game.streak = 0;
				}
			}
			else if ( kind > 7 ) {
				Game.score += 2000 + 2000 * Game.level / 20;
				Game.explodeType = 8;
				Game.explodeX = (short)( posX + ( Game.engine.bonusSizes[frame<<1]>>1 ) );
				Game.explodeY = (short)( (short)( posY >> 16 ) + 9 );
			}
		}
	}
	
	public final void draw() {
		if ( !alive ) {
			return;
		}
		// During the last 30 ticks it is drawn only on every fourth frameTick, so it blinks.
		if ( timer > 30 || Game.frameTick % 4 == 0 ) {
			Game.engine.drawFrame( Game.graphics, Game.bonusSheet, frame, posX + 1 - ( Game.engine.bonusSizes[frame<<1] >> 1 ), ( posY >> 16 ) + 9, 0, 0 );
		}
	}
	
	private void advanceFrame() {
		if ( kind == 3 ) {
			// Kind 3 ping-pongs, and an edge repeats when the direction flips: 0,1,2,2,1,0,0,1…
			phase += phaseDir;
			if ( phase < 0 || phase > 2 )
			{
				phaseDir = (byte)( -phaseDir );
				phase += phaseDir;
			}
		} else if ( kind == 4 ) {
			phase++;
			if ( phase == 2 ) {
				phase = 0;
			}
		}
		frame = (byte)( kind + phase );
		if ( kind > 3 ) {
			frame += 2;
		}
		if ( kind > 4 ) {
			frame++;
		}
		if ( kind > 7 ) {
			frame += 4;
		}
	}
}
