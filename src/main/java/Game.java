/*
 * Runs the whole game on a full-screen canvas, driven by its own thread. run() first loads every
 * table, sound and sprite, then calls step() about every 66 ms, requests a repaint and waits for
 * it. Both step() and paint() switch on mode: 3 is the intro animation, 4 is staged sprite loading
 * with a progress bar, 1 is the menu and its sub-screens, and 2 is the level map, play and result
 * screens. Key events from the event thread set bits in keyState, and pollKeys turns those into
 * keys (held) and pressed (new) once per step. Most game state is static, so the Bubble, Enemy,
 * InvaderGroup and Monster objects share it directly or reach the instance through current.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable
{
	// key bits kept in keyState, keys and pressed
	private static final int BIT_UP = 1;
	private static final int BIT_DOWN = 2;
	private static final int BIT_LEFT = 4;
	private static final int BIT_RIGHT = 8;
	private static final int BIT_FIRE = 16;
	private static final int BIT_STAR = 32;
	private static final int BIT_POUND = 64;
	/**
	 * Soft-key bits sit far above the direction and fire bits, so one mask test such as pressed &
	 * (BIT_SOFT_LEFT | BIT_SOFT_RIGHT) separates soft keys from everything else.
	 */
	private static final int BIT_SOFT_LEFT = 0x10000000;
	private static final int BIT_SOFT_RIGHT = 0x20000000;
	
	/**
	 * Set by updateLevelSelect when the selection crosses between levels 0-2 and the promo range.
	 * drawLevelSelect then repaints the whole page once and clears the flag.
	 */
	boolean arrowsDirty = false;
	/**
	 * Makes sure the crossing into or out of the promo range triggers exactly one repaint. Moving
	 * right onto index 3 sets it, moving further right clears it, and moving left back to 2 sets
	 * it and consumes it at once.
	 */
	boolean wrapped = false;
	/**
	 * Set when platformRequest throws. drawMessage then shows errorLines[0] after ten ticks.
	 */
	boolean platformError;
	/**
	 * Holds the value platformRequest returned. updateScreen also forces it true on sub-screen 8,
	 * so a later soft-left press there can confirm the exit.
	 */
	boolean platformLaunched;
	/**
	 * On the step after enterMenu opens sub-screen 7, this keeps 7 alive for one extra step
	 * before updateScreen moves on to 8.
	 */
	boolean skipFrame;
	boolean exitConfirmed;
	
	/**
	 * Records which external request the exit path repeats: 1 is the download page and 2 is the
	 * more-games page. updateScreen reads it once exitConfirmed is set.
	 */
	int exitAction;
	/**
	 * Chooses how far drawMenu clears on its first frame: 140 rows when true, 125 when false.
	 */
	boolean fullHeight;
	
	/**
	 * With pendingScreen, this defers a sub-screen change to the next updateMenu call, so the rest
	 * of the current step still runs against the old screen.
	 */
	boolean pendingAction;
	boolean confirmingDelete;
	
	/**
	 * Sub-state while mode is 2. Value 1 is the level map, 2 is play, 4 is the screen after the
	 * last level and 5 is the game-over or demo-end result.
	 */
	byte state;
	/**
	 * Set after a life is lost. updatePlay restarts the level once the 20-tick banner has passed,
	 * and drawScore redraws the lives while it is set.
	 */
	boolean levelRestart;
	
	/**
	 * Background file for each group of four levels. loadLevel indexes it with level / 4.
	 */
	String backgroundFiles[] = {
	"/fondo01.bin","/fondo02.bin","/fondo03.bin","/fondo04.bin"
	};
	
	/**
	 * Set in the constructor. Static methods and the other game classes reach the instance through
	 * it, for example current.randomInt.
	 */
	public static Game current = null;
	
	CTmidlet midlet;
	Display display;
	
	/**
	 * These three are volatile because they are shared between the game thread, the paint callback
	 * and the show/hide callbacks.
	 */
	volatile boolean stopped;
	volatile boolean needsRepaint;
	volatile boolean repaintPending;
	boolean loading;
	
	/**
	 * Selects both the step() branch and the paint() branch. run() starts it at 3 after loading.
	 */
	int mode;
	Random random;
	
	/**
	 * pollKeys bookkeeping. A new press starts a hold window; pressing the same keys again inside
	 * it, or letting more than three frames pass, ends it.
	 */
	boolean holdingKey;
	int heldKeys;
	int holdStart;
	/**
	 * When nonzero, run() starts one vibration of this many milliseconds after the frame, then
	 * resets it to 0.
	 */
	int vibrateMs;
	long resumeTime;
	boolean ready;
	int frameCounter;
	/**
	 * Absolute millisecond time of the next 66 ms boundary. run() yields until the clock passes
	 * it.
	 */
	long nextFrameTime;
	
	byte keyBuffer[] = new byte[3];
	/**
	 * Slot 0 holds keys currently down, slot 1 new presses and slot 2 releases. setKeyBit also
	 * writes slot + 1 and slot + 2, so the array needs five entries for a release written at slot
	 * 2.
	 */
	int keyState[] = new int[5];
	
	/**
	 * Snapshots that pollKeys takes once per step. keys is the held set and pressed the newly
	 * pressed set. Update code uses pressed for one-shot actions and keys for movement.
	 */
	int keys;
	int pressed;
	
	/**
	 * Highest level index the player may pick in level select. It is saved with the scores and
	 * raised when a level is cleared.
	 */
	public int topLevel;
	public static RecordStore recordStore;
	/**
	 * Five records kept in descending order by updateNameEntry. They are written to, and read
	 * from, the single record in the HiScore store.
	 */
	public int scores[];
	public String names[];
	/**
	 * Both flags hold 0 or 1. soundOn also indexes yesNo to label the sound option.
	 */
	public int vibrationOn;
	public int soundOn;
	
	/**
	 * Images are loaded when a mode needs them and set to null when it is left, so the memory can
	 * be reclaimed.
	 */
	Image splash = null;
	Image logo = null;
	Image screens = null;
	
	/**
	 * Refreshed at the start of every paint. Drawing helpers that receive no Graphics object, such
	 * as the intro and result screens, use it.
	 */
	public static DirectGraphics screenGraphics;
	/**
	 * When 1, every draw routine repaints its static parts as though tick were 1. drawGame resets
	 * it after its full redraw.
	 */
	public static byte forceDraw;
	/**
	 * Shared scratch buffer of 22*20 pixels. Every unpackFrame call fills it just before the
	 * matching drawPixels, so no frame drawn through it may be larger.
	 */
	public static short[] tilePixelArray;
	public static SpriteSet introSprites;
	public static SpriteSet playerSprites;
	/**
	 * Player position in 16.16 fixed point relative to the play area, so >> 16 gives whole pixels.
	 * Drawing adds 6 and 33 to reach screen coordinates.
	 */
	public static int playerX;
	public static int playerY;
	/**
	 * Fixed-point Y to apply when a one-shot step animation (animState 7 or 8) finishes. 0 means
	 * nothing is pending.
	 */
	public static int pendingY;
	/**
	 * 1 faces left and draws flipped; 2 faces right. The death fling also reverses it when the
	 * player hits a side.
	 */
	public static byte facing;
	/**
	 * 5 moves up, 6 moves down, 7 walks, 8 idles, 9 fires, 10 is the death sequence, 11 the
	 * level-clear sequence and 12 time over. States 10 to 12 freeze timers, input and most
	 * objects.
	 */
	public static byte playState;
	/**
	 * Indexes frameSequences and the length/loop pairs in animTable. animIndex walks the sequence
	 * and frameIndex is the frame drawn.
	 */
	public static byte animState;
	public static byte animLength;
	public static byte animLoop;
	public static byte animIndex;
	public static short frameIndex;
	/**
	 * Limits how many shot groups spawnGroup allows at once. drawScore shows icon weapon - 1 for
	 * it.
	 */
	public static byte weapon;
	/**
	 * A nonzero value means the shield is up. drawPlayer cycles it through 1..3, and a bubble hit
	 * consumes it instead of killing the player.
	 */
	public static byte shield;
	public static byte invulnTimer;
	/**
	 * Counts down before the death, time-over and level-entry sequences continue. It also drives
	 * the border colour flash.
	 */
	public static byte flashTimer;
	public static byte winTimer;
	/**
	 * 0 while the death fling flies straight. Hitting a side sets it to 1, and each later step
	 * bends the arc down until it passes 40.
	 */
	public static byte bounceStage;
	/**
	 * While nonzero, bubbles do not move and blink once it drops to 20 or below.
	 */
	public static byte freezeTimer;
	/**
	 * While nonzero, updateSplits splits every bubble whose variant equals splitStage - 1 and then
	 * advances the stage.
	 */
	public static byte splitStage;
	/**
	 * While nonzero, bubbles take one movement sub-step per tick instead of two.
	 */
	public static byte slowTimer;
	/**
	 * Low five bits of the tileMap cells around the player, refreshed by resolvePlayerTile.
	 * tileHere is row tileY, the tileAbove fields are row tileY - 1 and the tileUnder fields are
	 * row tileY + 1, the row the feet stand on.
	 */
	public static short tileHere;
	public static short tileLeft;
	public static short tileRight;
	public static short tileAbove;
	public static short tileAboveLeft;
	public static short tileAboveRight;
	public static short tileUnder;
	public static short tileUnderLeft;
	public static short tileUnderRight;
	/**
	 * 0 means standing on an ordinary cell row, 1 means standing on a cell of type above 22 (so up
	 * is allowed), and 2 means nothing is under the feet (falling).
	 */
	public static byte wallState;
	/**
	 * While nonzero, firing is refused and drawPlayer shows the player only on half the ticks.
	 */
	public static byte hurtTimer;
	public static SpriteSet bubbleSprites;
	public static Bubble[] bubbles;
	public static byte bubbleCount;
	public static SpriteSet enemySprites;
	public static Enemy[] enemies;
	public static byte enemyCount;
	public static byte enemyCooldown;
	public static byte patrolCount;
	public static SpriteSet shotSprites;
	public static InvaderGroup[] shotGroups;
	public static byte groupCount;
	public static SpriteSet blockSprites;
	/**
	 * Capacity of pops. Each entry takes four shorts: countdown, saved background slot, tileX and
	 * tileY.
	 */
	public static short popCount;
	/**
	 * Background pixels saved from under breakable tiles, tilesPerSheet tiles per array. With 70
	 * and 10 that makes 7 arrays.
	 */
	public static short[][] tileImages;
	public static short[] tileScratch;
	/**
	 * Next free slot in tileImages. loadLevel resets it for each level.
	 */
	public static short tileImageIndex;
	public static short[] pops;
	/**
	 * OR of bits 5-7 of every cell that flood removes.
	 */
	public static byte collectedBits;
	public static byte tilesPerSheet;
	public static SpriteSet iconSprites;
	public static Monster[] monsters;
	public static byte monsterCount;
	public static byte extraLifeReady;
	public static short scoreFlash;
	public static short scoreFlashX;
	public static short scoreFlashY;
	/**
	 * 1 until the one bonus monster for the level has spawned.
	 */
	public static byte bonusReady;
	public static SpriteSet miscSprites;
	/**
	 * 127 means no weapon icon is waiting to be drawn. drawHud also uses 127 in the digit and
	 * lives caches below to force a redraw.
	 */
	public static byte bonusIcon;
	public static int points;
	public static byte lives;
	public static byte lastLives;
	/**
	 * Counts down once per play step from levelTimes[level] * 10. The HUD and bonus use timeLeft /
	 * 10.
	 */
	public static int timeLeft;
	public static byte lastHundreds;
	public static byte lastTens;
	public static byte lastUnits;
	public static byte blinkStep;
	/**
	 * Zero-based level index, 0 to 19.
	 */
	public static int level;
	/**
	 * 29 by 22 cells. The low five bits hold the tile type, bits 5-7 flags for collectedBits, bits
	 * 8-14 the saved background slot, and bit 15 marks cells within two of a solid tile.
	 */
	public static short[] tileMap;
	public static byte[] levelData;
	public static Sound titleMusic;
	public static Sound menuMusic;
	public static Sound winMusic;
	public static Sound loseMusic;
	public static Sound effectSound;
	public static Sound cheatSound;
	public static Sound endSound;
	public static Sound beep;
	public static short[] palette;
	/**
	 * Nonzero while the pause box is shown. tick() and playSound do nothing in that state.
	 */
	public static byte paused;
	public static byte pauseChoice;
	public static SpriteSet typoSprite;
	public static byte endIndex;
	public static SpriteSet tempSprites;
	public static char[] initials;
	public static byte initialIndex;
	/**
	 * Position reached in the cheat code being typed. 31 means idle.
	 */
	public static byte cheatPos;
	public static byte cheatKind;
	public static byte cheatOn;
	/**
	 * Steps since the last reset. Draw code repaints static parts on tick == 1 and animates with
	 * tick % n. tick() maps a wrap to 0 on to 5000, so the tick == 1 case does not fire again.
	 */
	public static int tick;
	
	/**
	 * Indexed by number throughout the file, so entries must keep their order. For example, 9 is a
	 * soft-key label and 3 is prefixed to the level number.
	 */
	public static final String texts[] = {
	"Continuar" , "Menu" , "Cargando" , "Fase " , "Volver" 
	, "Borrar" , "Records" , "Controles" , " " , "Ok" , "pulsa una tecla"
	, "Nuevo record" , "introduce tu nombre" , "PUNTOS : " , "FIN" , "TIEMPO AGOTADO"
	, "FASE COMPLETADA" , "GAME OVER" , "\u00faltima fase" , "Selecciona fase" , "FASES" , "NO DISPONIBLE"
	, "TOTAL PUNTOS" , "Bonus: " , "\u00a1Preparado!" , "Descargar" , "Emocion" 
	, "VERSION DEMO" , "Salir" , "Conectando..." , "Continuar" , "TRUCO ACTIVO"
	, "Acerca de" , "SI" , "NO"
	};
	
	public static final String promoLines[][] = {
	{"Descarga la version","completa: EMOCION->","VIDEOJUEGOS->","PORTALES -> GAMECO" },
	};
	
	public static final String errorLines[][] = {
	{"Error conectando.","Compruebe el estado","de su conexion e","intentelo mas tarde."},
	{"La aplicacion debe","salir para procesar","la peticion de ","conexion deseada."},
	};
	
	public static final String menuItems[][] = {
	{"records>","controles>","jugar>","opciones>","salir>","acerca de>"},
	{"sonido","menu>"},
	};
	
	public static final String deleteLines[] ={
	"Esta seguro de","borrar los datos?",	
	};
	
	public static final String splashLines[] ={
	"Gameco presenta:"," ","Pang Demo","Version",
	};
	
	public static final String yesNo[] = {" no>" , " si>"};
	
	public static final String helpPages[][] = {
	{"","","Descarga la version","completa con 20","fases en EMOCION->","VIDEOJUEGOS ->","PORTALES -> GAMECO"},
	{"","","Descarga mas jue-","gos en EMOCION ->","VIDEOJUEGOS"},
	{"MOVIMIENTO"," 6 : Derecha"," 4 : Izquierda"," 2 : Arriba"," 8 : Abajo" ," 1, 3, 5 : Disparo" },
	{"OBJETIVO", "Elimina todas las","bolas de cada una","de las 20 fases que","componen el juego."},
	{"   Permite hasta","   dos disparos","   simultaneos."},
	{"Genera rafagas de","disparos en forma","de balas."},
	{"El disparo queda","pegado al entorno","durante un tiempo."},
	{" Genera un escudo"," que te protegera"," hasta el impacto"," de alguna bola."},
	{"Explota todas las","bolas hasta su nivel","mas reducido."},
	{"Paraliza las bolas","durante un tiempo","determinado."},
	{"Da tiempo extra y","ralentiza las bolas","durante un tiempo."},
	{"  Proporciona una","  vida extra."},
	};
	
	/**
	 * Key-code sequences matched one key at a time by checkCheat. Code 0 toggles cheatOn and code
	 * 1 unlocks every level.
	 */
	public static final byte cheatCodes[][] = {
	{50,50,55,55,57,57,56,56,53},
	{49,50,51,49,50,51,55,56,57},
	};
	
	/**
	 * Per-palette transparency flags passed to the SpriteSet constructors.
	 */
	public static final boolean noTransparent[] = { false };
	public static final boolean transparentOn[] = { true  };
	public static final boolean introTransparent[] = { true,true,false  };
	public static final boolean typoTransparent[] = { true  };
	
	/**
	 * Indexed by animState. Each entry lists the frame indices drawn, which also index pairs in
	 * frameOffsets.
	 */
	public static final int frameSequences[][] = {
	{8},{0,1,2,3},{5,5,12,6,6,12},{12,5,5,12,6,6},{9,8},{10},{11},{4},{7},
	};
	
	public static final int gravity[][] = {
	{1200, 2000, 3000, 5000},
	{1200, 1900, 2800, 4500},
	};
	
	public static final int maxSpeedY[][] = {
	{190000, 210000, 230000, 255000},
	{190000, 200000, 210000, 210000},
	{200000, 220000, 245000, 270000},
	{200000, 220000, 180000, 210000},
	};
	
	public static final byte groundAnims[][] = {{0, 1, 2, 1}, {3}, {4, 5}, {4}};
	public static final byte flyerAnims[][] = {
	{6, 7, 8, 9, 10, 11}, {12, 13, 14},
	{15, 16, 17}, {18},
	{19}, {20, 21, 22, 23}};
	
	public static final byte patrolAnims[][] = {{31},{32, 28, 33, 28, 32, 31, 30, 29, 32, 28, 33, 28, 32},{34, 35},{20, 21, 22, 23}};
	
	/**
	 * Used by spawnBubbles. Entries [0], [1] and [2] go to Bubble.spawn, and when [1] is 1 the
	 * fourth value multiplies the starting velY.
	 */
	public static final byte bubblePatterns[][] = {
	{1, 0, 3},{-1, 0, 3},
	{1, 0, 2},{-1, 0, 2},
	{1, 0, 1},{-1, 0, 1},
	{1, 0, 0},{-1, 0, 0},
	{1, 1, 1, 1},{1, 1, 1, -1 },
	{-1,1, 1,1},{-1,1, 1,-1 },
	{1, 1, 0, 1},{ 1,1, 0, -1 },
	{-1,1, 0, 1},{-1,1, 0, -1 },
	{-1,1, 2, -1 },{1,1,2,1 },
	};
	
	/**
	 * Every array from here on is read from /stuff.tbin by loadAssets, each by a fixed table
	 * index.
	 */
	byte[] menuTargets;
	byte[] endDelays;
	short[] spriteSizes;
	short[] introSizes;
	byte[] introData;
	byte[] mapData;
	byte[] typoData;
	short[] typoSizes;
	byte[] charWidths;
	int[] defaultScores;
	byte[] barSize;
	byte[] protaData;
	short[] protaSizes;
	short[] protaHitbox;
	short[] frameOffsets;
	short[] hitOffsets;
	byte[] animTable;
	short[] shotSizes;
	byte[] shotData;
	short[] bubbleSizes;
	byte[] bubbleData;
	short[] bubbleScores;
	byte[] paletteA;
	byte[] paletteB;
	int[] baseSpeeds;
	int[] speedSteps;
	short[] playArea;
	byte[] fondoData;
	byte[] backgroundIndex;
	byte[] paletteIndexA;
	byte[] helpIcons;
	short[] mapPositions;
	short[] tileSizes;
	byte[] blockData;
	short[] iconSizes;
	byte[] iconData;
	short[] varSizes;
	byte[] variosData;
	short[] enemySizes;
	byte[] enemyData;
	byte[] flyerFrameCounts;
	byte[] patrolFrameCounts;
	byte[] speedX;
	byte[] speedY;
	byte[] patrolPath;
	byte[] groundFrameCounts;
	byte[] loopPath;
	int[] patrolTransforms;
	short[] levelTimes;
	byte[] startPositions;
	byte[] spawnWeights;
	byte[] spawnPositions;
	byte[] levelParams;
	byte[] bonusLevels;
	byte[] bubbleCounts;
	byte[] dropRates;
	short[] bubbleLayout;
	
	private byte pendingScreen;
	private byte loadStep;
	private SpriteSet backgroundSprite;
	private DirectGraphics tileGraphics;
	private Font font;
	private String menuText;
	private short menuX;
	private byte menuIndex;
	private byte menuKind;
	private byte subScreen;
	private byte pendingSub;
	private byte[] itemWidths;
	private byte helpPage;
	private long startTime;
	private int multiplier;
	
	/**
	 * Returns a stream at the given offset, or null if the resource cannot be opened.
	 */
	private DataInputStream openResource(String path,int skip){
	try {
	DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
	skipBytes(stream,skip);
	return stream;
	} catch (Exception e) { return null; }
	}
	
	/**
	 * Does nothing when skip is zero or negative. Errors, including a null stream, are ignored.
	 */
	private static void skipBytes(DataInputStream stream,int skip) { 
	if (skip>0)
	try { stream.skipBytes(skip); } catch (Exception e) { }
	}
	
	private static void closeStream(DataInputStream stream){
	try { stream.close(); } catch (Exception e) { }
	}
	
	/**
	 * Returns -1 instead of throwing when the read fails.
	 */
	private static short readShort(DataInputStream stream) { 
	try { return stream.readShort(); } catch (Exception e) { return -1; }
	}
	
	private static void readBytes(DataInputStream stream, byte bytes[]) { 
	try { stream.readFully(bytes); } catch (Exception e) { }
	}
	
	/**
	 * Decodes big-endian pairs. For example, bytes 0x01, 0x2C become 300.
	 */
	private void readShorts(DataInputStream stream, short shorts[]) { 
	byte bytes[] = new byte[shorts.length*2];
	readBytes(stream,bytes);
	for (int i=0;i<shorts.length;i++) {
	shorts[i] = (short) ( ((bytes[i*2] & 0xFF)<<8) | (bytes[i*2+1] & 0xFF) );
	}
	}
	
	/**
	 * Decodes big-endian groups of four bytes, high byte first.
	 */
	private void readInts(DataInputStream stream, int ints[]) { 
	byte bytes[] = new byte[ints.length*4];
	readBytes(stream,bytes);
	for (int i=0;i<ints.length;i++) {
	ints[i] = (((bytes[i*4] & 0xFF)<<24) | ((bytes[i*4+1] & 0xFF)<<16) | ((bytes[i*4+2] & 0xFF)<<8) | ((bytes[i*4+3] & 0xFF)) );
	}
	}
	
	// tables in /stuff.tbin are found through an offset list after a 48 byte header
	private int[] readIntTable(int index) {
	// An offset list starts after the 48-byte header. The entry for index is read, and the skip of
	// offset - 2 puts the stream at entry position + offset. For example, index 3 with offset 100
	// lands at byte 48 + 6 + 100 = 154, where a short element count is followed by the ints.
	DataInputStream stream = openResource("/stuff.tbin",48);
	skipBytes(stream,index*2);
	skipBytes(stream,readShort(stream) - 2);
	int table[] = new int[readShort(stream)];
	readInts(stream,table);
	closeStream(stream);
	return table;
	}
	
	/**
	 * Uses the same lookup as readIntTable. The count gives the number of shorts, not bytes.
	 */
	private short[] readShortTable(int index) {
	DataInputStream stream = openResource("/stuff.tbin",48);
	skipBytes(stream,index*2);
	skipBytes(stream,readShort(stream) - 2);
	short table[] = new short[readShort(stream)];
	readShorts(stream,table);
	closeStream(stream);
	return table;
	}
	
	/**
	 * Uses the same lookup. The count gives the number of bytes.
	 */
	private byte[] readByteTable(int index) {
	DataInputStream stream = openResource("/stuff.tbin",48);
	skipBytes(stream,index*2);
	skipBytes(stream,readShort(stream) - 2);
	byte table[] = new byte[readShort(stream)];
	readBytes(stream,table);
	closeStream(stream);
	return table;
	}
	
	/**
	 * Returns null when the image cannot be read.
	 */
	private static Image loadImage(String path) {
	Image image;
	
	try { image = Image.createImage(path); }
	catch (IOException e) { image = null; }
	
	return image;
	}
	
	private void requestScreen(byte screen) {
	pendingAction = true;
	pendingScreen = screen;
	}
	
	/**
	 * Entry point for menu mode, whether at start-up or after a game. pendingSub, set by
	 * updatePlay, chooses the sub-screen: 3 opens name entry, 7 the exit message and 1 the main
	 * menu. pendingSub then goes back to 1.
	 */
	private void enterMenu() {
	clearKeys();
	tick = 0;
	keyState[1] = 0;
	pendingAction = false;
	
	if (pendingSub == 7) 
	{
	exitAction = 1;
	skipFrame = true;
	}
	
	exitConfirmed = false;
	
	// openNameEntry also resets the initials to AAA for the new name.
	if (pendingSub == 3) openNameEntry();
	if (pendingSub == 1) {
	openMenu((byte)0, menuTargets[0]);
	cheatPos = 31;
	}
	
	subScreen = pendingSub;
	pendingSub = 1;
	confirmingDelete = false;
	
	// The splash is reloaded only if unloadSplash released it.
	if (splash == null) splash = loadImage("/pang_scr.png");
	}
	
	private void unloadSplash() {
	if (titleMusic != null) { stopSound(titleMusic); titleMusic = null; }
	splash = null;
	}
	
	/**
	 * When a screen change is pending, this step switches to it without handling input, and tick
	 * restarts so the next paint sees tick 1 and draws the new screen in full. If updateScreen
	 * requested another change, 0 is returned so step() ignores the result.
	 */
	private byte updateMenu() {
	byte result = 0;
	
	if (!pendingAction) result = updateScreen();
	else {
	pendingAction = false;
	subScreen = pendingScreen;
	tick = 0;
	}
	
	tick();
	
	if (pendingAction) return 0;
	return result;
	}
	
	/**
	 * Opens menu kindN. An index of 127 keeps the current selection, which the sound toggle relies
	 * on.
	 */
	private void openMenu(byte kindN, byte index) {
	int i;
	
	typoSprite.palettes[0] = 3;
	fullHeight = true;
	
	if (index != 127) menuIndex = index;
	menuKind = kindN;
	subScreen = 1;
	menuText = "";
	
	// Widths are measured with the sound state appended, matching what drawMenu shows for item 0
	// of menu 1.
	itemWidths = new byte[menuItems[menuKind].length];
		
	for (i=0;i<menuItems[menuKind].length;++i) {
	String item = menuItems[menuKind][i];
		
	if ((menuKind ==1)&&(i == 0)) item += yesNo[soundOn];
	
	menuText += item;
	itemWidths[i] = (byte)textWidth(item,0);
	}
	
	// the item strip is repeated so it can scroll past both ends
	menuText = menuText + menuText + menuText;
						
	// Clearing pressed and slot 1 drops the key that opened the menu, so it does not also activate
	// an item.
	pressed = 0;
	keyState[1] = 0;
	}
	
	private void openScores() { requestScreen((byte)0); }
	
	/**
	 * Does nothing if already on level select. Otherwise the choice starts at level 0.
	 */
	private void openLevelSelect() {
	if (subScreen != 4) {
	requestScreen((byte)4); level = 0; wrapped = false; 
	}
	}
	
	private void openAbout() { requestScreen((byte)64); }
	
	private void openNameEntry() { 
	requestScreen((byte)3);
	initials[0] = 'A';
	initials[1] = 'A';
	initials[2] = 'A';
	initialIndex = 0;
	tick = 0;
	}
	
	private void openHelp() { 
	requestScreen((byte)2);
	helpPage = 0;
	}
	
	private byte updateScreen() {
	byte result = 0;
	
	if (subScreen == 1) {
	// Left and right move only when no soft key and no fire are pressed. Any of those activates
	// the selected item instead.
	if (((pressed & (BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) <= 0)&&((pressed & BIT_FIRE) <= 0)) {
	
	if ((keys & BIT_LEFT) > 0) {
	--menuIndex;
	
	if (menuIndex < 0) menuIndex = (byte)(menuItems[menuKind].length - 1);
	
	menuX += itemWidths[menuIndex];
	
	// Landing on the menu's default index rebuilds the menu, and with it the strip text and
	// widths.
	if (menuTargets[menuKind] == menuIndex) openMenu(menuKind,menuTargets[menuKind]);
	
	// Clearing the held bit means a key must be pressed again to move another item, so holding it
	// does not scroll.
	keyState[0] = 0;
	
	} else
	if ((keys & BIT_RIGHT) > 0) {
	menuX -= itemWidths[menuIndex];
	++menuIndex;
	
	if (menuIndex > (menuItems[menuKind].length - 1))
	menuIndex = 0;
	
	if (menuTargets[menuKind] == menuIndex)
	openMenu(menuKind,menuTargets[menuKind]);
	
	keyState[0] = 0;
	}
	
	} else result = activateMenuItem();
	} else
	if ((subScreen == 0)&&((pressed & (BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) > 0)) {
	result = updateScores();
	keyState[1] = 0;
	} else
	if (subScreen == 2) result = updateHelp(); else
	if (subScreen == 3) result = updateNameEntry(); else
	if (subScreen == 4) result = updateLevelSelect(); else
	if (subScreen == 6) result = updateCredits(); else
	if (subScreen == 7) {
		if (skipFrame)
			skipFrame=false;
		else subScreen=8;
		} else
	if (subScreen == 8) {
	result = updateFinal();
	// Forced true here after updateFinal reads it. On the first step of screen 8 the soft-left
	// confirmation is only honoured if the earlier request returned true, but on later steps it
	// always is.
	platformLaunched = true;
	
	if ((exitConfirmed)&&(result == 0)) {
	// On the step the exit is confirmed, the request chosen by exitAction is made, because
	// subScreen is no longer 7. On the next step updateFinal returns 1 and step() stops the game.
	if (exitAction == 2) openMoreGames(); else openDownloadPage();
	}
	} else
	if (subScreen == 64) { result = updateAbout(); keyState[1] = 0; }
	
	return result;
	}
	
	private byte activateMenuItem() {
	byte result = 0;
	
	// Main menu items by index: 0 records, 1 help, 2 play, 3 options, 4 exit screen, 5 about.
	if (menuKind == 0) {
	if (menuIndex == 0) openScores(); else
	if (menuIndex == 1) openHelp(); else
	if (menuIndex == 2) {
	
	// With only level 0 unlocked, level select is skipped: 3 tells step() to start level 0 at
	// once.
	if (topLevel != 0) openLevelSelect(); else { result = 3; level = 0; }
	
	points = 0;
	} else
	if (menuIndex == 3) openMenu((byte)1,menuTargets[1]); else
	if (menuIndex == 4) { subScreen = 6; tick = 0; } else
	if (menuIndex == 5) openAbout();
	} else
	if (menuKind == 1) {
	// ~soundOn & 1 flips 0 and 1. Reopening with 127 keeps the cursor on the sound item.
	if (menuIndex == 0) { soundOn = (byte)(~soundOn & 1); openMenu((byte)1,(byte)127); } else
	{ openMenu((byte)0,menuTargets[0]); saveScores((byte)0); }
	}
	
	return result;
	}
	
	private byte updateScores() {
	// Deletion takes two steps: soft left asks for confirmation, then soft right resets all five
	// records to defaultScores with "***" and saves. Soft left while confirming cancels.
	if (confirmingDelete) {
	if ((pressed & BIT_SOFT_RIGHT) > 0) {
	for (int i = 0;i<5;++i) {
	scores[i] = defaultScores[i];
	names[i] = "***";
	}
	
	saveScores((byte)0);
	
	keyState[1] = 0;
	confirmingDelete = false;
	} else {
	if ((pressed & BIT_SOFT_LEFT) > 0) confirmingDelete = false;
	
	keyState[1] = 0;
	}
	tick = 0;
	} else {
	if ((pressed & BIT_SOFT_RIGHT) > 0) { openMenu((byte)0,menuTargets[0]); keyState[1] = 0; } else {
	if ((pressed & BIT_SOFT_LEFT) > 0) confirmingDelete = true;
	
	keyState[1] = 0;
	}
	tick = 0;
	}
	
	return 0;
	}
	
	/**
	 * Pages 0 and 1 carry a soft-left link that records the matching request and moves to screen
	 * 7. Up and down page through helpPages, bounded at both ends.
	 */
	private byte updateHelp() {
	if (((pressed & BIT_SOFT_LEFT) > 0)&&(helpPage < 2)) {
	if (helpPage == 0) { subScreen = 7; openDownloadPage(); } else
	if (helpPage == 1) { subScreen = 7; openMoreGames(); }
	
	tick = 0;
	keyState[1] = 0;
	pressed = 0;
	
	return 0;
	}
	
	if ((pressed & BIT_SOFT_RIGHT) > 0) {
	openMenu((byte)0,menuTargets[0]);
	tick = 0;
	keyState[1] = 0;
	} else
	if (((keys & BIT_UP) > 0)&&(helpPage != 0)) {
	helpPage--;
	tick = 0;
	keyState[0] = 0;
	} else
	if (((keys & BIT_DOWN) > 0)&&(helpPage < (helpPages.length - 1))) {
	helpPage++;
	tick = 0;
	keyState[0] = 0;
	}
	
	return 0;
	}
	
	/**
	 * On confirm, the first record lower than points is found and the rest shift down, dropping
	 * the fifth. For example, {500,400,300,200,100} with 350 gives i = 2 and becomes
	 * {500,400,350,300,200}. With no lower record nothing is inserted, but the table is still
	 * saved.
	 */
	private byte updateNameEntry() {
	if (((pressed & BIT_SOFT_RIGHT) > 0)||((pressed & (BIT_FIRE | BIT_STAR | BIT_POUND)) > 0))
	{
	int i = 0;
	
	while (i < 5) {
	if (scores[i] >= points) { i++; continue; }
	
	for (int j=0;j < (4 - i); j++) {
	scores[4 - j] = scores[3 - j];
	names[4 - j] = names[3 - j];
	}
	
	scores[i] = points;
	names[i] = new String(initials);
	break;
	}
	
	subScreen = 0;
	saveScores((byte)0);
	tick = 0;
	keyState[1] = 0;
	}
	
	// The cursor stays within the three initials without wrapping.
	if ((keys & BIT_LEFT) > 0) {
	--initialIndex;
	if (initialIndex < 0) initialIndex = 0;
	keyState[0] = 0;
	} else
	if ((keys & BIT_RIGHT) > 0) {
	++initialIndex;
	if (initialIndex > 2) initialIndex = 2;
	keyState[0] = 0;
	} else
	if ((keys & BIT_UP) > 0) {
	// Letters wrap between A and Z in both directions.
	--initials[initialIndex];
	if (initials[initialIndex] < 'A')
	initials[initialIndex] = 'Z';
	keyState[0] = 0;
	} else
	if ((keys & BIT_DOWN) > 0) {
	++initials[initialIndex];
	if (initials[initialIndex] > 'Z')
	initials[initialIndex] = 'A';
	keyState[0] = 0;
	}
	
	return 0;
	}
	
	/**
	 * Indices 0-2 are playable when level <= topLevel, and indices 3-19 show the promo text. Back
	 * is ignored on a locked playable level. Confirming a playable level returns 3, which makes
	 * step() start the game.
	 */
	private byte updateLevelSelect() {
	byte result = 0;
	
	if ((pressed & BIT_SOFT_RIGHT) > 0) {
	if (level >= 3) { openMenu((byte)0,menuTargets[0]); tick = 0; keyState[1] = 0; } else
	if (level <= topLevel) { openMenu((byte)0,menuTargets[0]); tick = 0; keyState[1] = 0; }
	} else 
	if (((pressed & BIT_SOFT_LEFT) > 0)||((pressed & (BIT_FIRE | BIT_STAR | BIT_POUND)) > 0)) {
	if ((level < 3)&&(level <= topLevel)) {
	result = 3;
	points = 0;
	tick = 0;
	} else
	if (level >= 3) {
	subScreen = 7;
	openDownloadPage();
	tick = 0;
	}
	
	keyState[1] = 0;
	pressed = 0;
	}
	
	if ((keys & BIT_RIGHT) > 0) {
	++level;
	
	// Moving right past 19 wraps to 0. Moving left below 0 wraps to 19.
	if (level >= 20) {
	arrowsDirty = true;
	level = 0;
	} else
	if (level >= 3) {
	if (level == 3) {
	if (!wrapped) {
	arrowsDirty = true;
	wrapped = true;
	}
	} else wrapped = false;
	}
	
	keyState[0] = 0;
	} else
	if ((keys & BIT_LEFT) > 0) {
	--level;
	
	if (level < 3) {
	if (level == 2) wrapped = true;
	
	if (level < 0) {
	level = 19;
	wrapped = true;
	}
	
	if (wrapped) {
	arrowsDirty = true;
	wrapped = false;
	}
	}
	
	keyState[0] = 0;
	}
	
	return result;
	}
	
	/**
	 * Soft left records the download request and goes to screen 7. Soft right returns 1, which
	 * makes step() stop the thread and quit.
	 */
	private byte updateCredits() {
	byte result = 0;
	
	if ((pressed & BIT_SOFT_LEFT) > 0) {
	subScreen = 7;
	openDownloadPage();
	tick = 0;
	keyState[1] = 0;
	pressed = 0;
	}
	
	if ((pressed & BIT_SOFT_RIGHT) > 0) result = 1;
	
	return result;
	}
	
	/**
	 * Returns 1 once an exit was confirmed on an earlier step. Soft right returns to the main menu
	 * instead.
	 */
	private byte updateFinal() {
	byte result = 0;
	
	if (!exitConfirmed) {
	if ((pressed & BIT_SOFT_RIGHT) > 0) {
	subScreen = 1;
	openMenu((byte)0,menuTargets[0]);
	tick = 0;
	keyState[1] = 0;
	}
	
	if ((platformLaunched)&&((pressed & BIT_SOFT_LEFT) > 0)) exitConfirmed = true;
	} else result = 1;
	
	return result;
	}
	
	/**
	 * Either soft key returns to the main menu.
	 */
	private byte updateAbout() {
	if ((pressed & (BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) > 0)
	{
	openMenu((byte)0,menuTargets[0]);
	keyState[1] = 0;
	tick = 0;
	}
	
	return 0;
	}
	
	private void drawScreen(Graphics g)
	{
	if (subScreen == 1) drawMenu(g); else
	if (subScreen == 0) drawScores(g); else
	if (subScreen == 2) drawHelp(g); else
	if (subScreen == 3) drawNameEntry(g); else
	if (subScreen == 4) drawLevelSelect(g); else
	if (subScreen == 6) drawCredits(g); else
	if (subScreen == 7) drawMessage(g); else
	if (subScreen == 8) drawMessage(g); else
	if (subScreen == 64) drawAbout(g);
	}
	
	private void drawMenu(Graphics g) {
	// The splash background is drawn only on the first frame of the screen or when forced. Later
	// frames redraw just the bottom strip.
	if ((tick == 1)||(forceDraw == 1)) {
	g.setColor(0);
	
	if (fullHeight) g.fillRect(0,0,128,140);
	else g.fillRect(0,0,128,125);
	
	g.drawImage(splash,0,-17,0);
	}
	
	if ((tick >= 1)||(forceDraw == 1)) {
	int i;
	
	if (pressed == 0) {
	// menuX starts at 64, then subtracts one full copy of the strip so the middle copy is shown,
	// then the items before the selection, then half the selected width less half of ">". With
	// widths 30, 40 and 20, index 1 and ">" 6 wide, that gives 64 - 90 - 30 - 17 = -73.
	menuX = 64;
	
	for (i=0;i<menuItems[menuKind].length;++i)
	menuX -= itemWidths[i];
	
	for (i=0;i<menuIndex;++i)
	menuX -= itemWidths[i];
	
	menuX -= itemWidths[menuIndex] / 2 - (textWidth(">",0)) / 2;
	
	g.setColor(0xFF555555);
	g.fillRect(0,140,128,20);
	
	typoSprite.palettes[0] = 4;
	drawText(g, menuText,menuX,143,0,4);
	
	typoSprite.palettes[0] = 3;
	
	// The selected item is drawn again in palette 3 with a leading "<", over the scrolling strip.
	String line = "<" + menuItems[menuKind][menuIndex];
	
	if ((menuKind == 1)&&(menuIndex == 0))
	line += yesNo[soundOn];
	
	drawText(g, line, 64 - itemWidths[menuIndex] / 2 - (textWidth(">",0)) / 2 - 1, 142, 0, 4);
	}
	
	g.setColor(0);
	g.fillRect(0,140,128,1);
	g.fillRect(0,140,20,20);
	
	// The soft-key boxes light up while their key or fire is newly pressed.
	if (((pressed & BIT_SOFT_LEFT) > 0)||((pressed & BIT_FIRE) > 0)) {
	g.setColor(0xFFFF7F00);
	g.fillRect(1,141,18,18);
	}
	
	g.setColor(0);
	g.fillRect(108,140,20,20);
	
	if (((pressed & BIT_SOFT_RIGHT) > 0)||((pressed & BIT_FIRE) > 0)) {
	g.setColor(0xFFFF7F00);
	g.fillRect(109,141,18,19);
	}
	
	drawText(g, texts[9],3,143,0,4);
	drawText(g, texts[9],111,143,0,4);
	}
	
	drawText(g, "VERSION DEMO",64,125,0,1);
	}
	
	private void drawScores(Graphics g) {
	int i;
	int y;
	
	// The confirmation text sits lower than the score table.
	if (confirmingDelete) y = 50; else y = 35;
	
	if ((tick == 1)||(forceDraw == 1)) {
	
	if (confirmingDelete) {
	drawMenuPage(g,(byte)6,(byte)34,(byte)33);
	
	for (i=0;i<deleteLines.length;i++) drawText(g, deleteLines[i],64,y + i * 18,0,1);
	} else {
	drawMenuPage(g,(byte)6,(byte)5,(byte)4);
	
	for (i=0;i<5;++i) {
	drawText(g, names[i],20,y + i * 18,0,4);
	drawText(g, Integer.toString(scores[i]),65,y + i * 18,0,4);
	}	
	}
	
	}
	}
	
	private void drawHelp(Graphics g) {
	int i;
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
	
	if ((tick == 1)||(forceDraw == 1)) {
	drawMenuPage(g,(byte)7,(byte)8,(byte)4);
	
	// Pages 0-3 are text-only. Pages 4 and up show a frame with the icon helpIcons[helpPage - 4]
	// and text placed below the icon height.
	if (helpPage < 4) {
		
	drawText(g, helpPages[helpPage][0],64,29,0,1);
	
	// On pages 0 and 1 a second title is drawn at the same position as the page's first line.
	if (helpPage < 2) drawText(g, texts[27],64,29,0,1);
	
	for (i=0;i<helpPages[helpPage].length - 1;i++)
	drawText(g, helpPages[helpPage][i + 1],8,29 + 13 * (i + 1),0,4);
	
	if (helpPage < 2) {
	if (helpPage == 0) { drawText(g, texts[25],2,142,0,4); } else
	if (helpPage == 1) { drawText(g, texts[26],2,142,0,4); }
	}
	} else
	if (helpPage < helpPages.length) {
			
	miscSprites.unpackFrame(tilePixelArray, (byte) 10);
	directGraphics.drawPixels(tilePixelArray, true, 0, varSizes[20], 64-varSizes[20]/2, 33, varSizes[20], varSizes[21], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

	iconSprites.drawFrame(directGraphics, helpIcons[helpPage - 4], 64 - iconSizes[0] / 2, 34, 0);
	
	for (i=0;i<helpPages[helpPage].length;i++)
	drawText(g, helpPages[helpPage][i],8,44 + (iconSizes[1] << 1) + 13 * i,0,4);
	}
	}
	
	// Scroll arrows are drawn every frame and show whether more pages exist in each direction.
	if (helpPage > 0) drawText(g, "^",64,140,0,1);
	
	if (helpPage < (helpPages.length - 1)) drawText(g, "_",64,145,0,1);
	}
	
	private void drawNameEntry(Graphics g) {
	if ((tick == 1)||(forceDraw == 1)) {
	drawMenuPage(g,(byte)11,(byte)8,(byte)9);
	
	drawText(g, Integer.toString(points),64,32,0,1);
	drawText(g, texts[12],64,48,0,1);
	
	g.setColor(0xFFFF7F00);
	g.fillRect(35,80,58,20);
	
	drawText(g, "<",24,80,0,1);
	drawText(g, ">",104,80,0,1);
	
	drawText(g, "^",64,63,0,1);
	drawText(g, "_",64,97,0,1);
	}
	
	if ((tick >= 1)||(forceDraw == 1)) {
	int i = 0;
	int colour;
	
	// Three boxes 19 px apart. The one under initialIndex is highlighted.
	while (i < 3) {
	colour = 0xFF555555;
	
	if (i == initialIndex) colour = 0xFFFF7F00;
	
	g.setColor(colour);
	g.fillRect(36 + i * 19,81,18,18);
	
	drawText(g, new String(initials,i,1), 44 + i * 19, 83, 0, 1);
	i++;
	}
	
	}
	}
	
	private void drawLevelSelect(Graphics g) {
	int i;
	
	if ((tick == 1)||(forceDraw == 1)) {
	drawMenuPage(g,(byte)20,(byte)9,(byte)4);
	
	if (level < 3)
	drawText(g, texts[19],64,35,0,1);
	
	drawText(g, "<",34,66,0,1);
	drawText(g, ">",92,66,0,1);
	}
	
	if ((tick >= 1)||(forceDraw == 1)) {
	// The selection box sits at y 66 for playable levels and y 96 in the promo range, matching
	// where the number is drawn below.
	if (level < 3) {
	g.setColor(0xFFFF7F00);
	g.fillRect(46,66,36,18);
	
	g.setColor(0xFF555555);
	g.fillRect(47,67,34,16);
	} else {
	g.setColor(0xFFFF7F00);
	g.fillRect(46,96,36,18);
	
	g.setColor(0xFF555555);
	g.fillRect(47,97,34,16);
	}
	
	g.setColor(0xFF555555);
	g.fillRect(0,140,128,20);
	
	g.setColor(0);
	g.fillRect(0,140,128,1);
	
	typoSprite.palettes[0] = 3;
	
	if (level >= 3) //promo
	{
	DirectUtils.getDirectGraphics(g);
	
	if (arrowsDirty)
	{
	drawMenuPage(g,(byte)20,(byte)8,(byte)4);
	drawText(g, "<",34,98,0,1);
	drawText(g, ">",92,98,0,1);
	arrowsDirty = false;
	}
	
	for (i=0;i<promoLines[0].length;i++) drawText(g, promoLines[0][i],6,30 + i * 13,0,4);
	
	drawText(g, texts[25],2,142,0,4);
	
	drawText(g, texts[4],126,142,0,8);
	
	typoSprite.palettes[0] = 4;
	} else if (level > topLevel) {
	// Locked playable levels show the unavailable text instead of soft-key labels.
	if (arrowsDirty) {
	drawMenuPage(g,(byte)20,(byte)8,(byte)4);
	drawText(g, "<",34,68,0,1);
	drawText(g, ">",92,68,0,1);
	arrowsDirty = false;
	}
	
	drawText(g, texts[21],64,142,0,1);
	
	typoSprite.palettes[0] = 4;
	} else {
	if (arrowsDirty) {
	drawMenuPage(g,(byte)20,(byte)8,(byte)4);
	drawText(g, "<",34,68,0,1);
	drawText(g, ">",92,68,0,1);
	arrowsDirty = false;
	}
	
	drawText(g, texts[9],2,142,0,4);
	drawText(g, texts[4],126,142,0,8);
	}
	
	if (level >= 3)
	{
	drawText(g, Integer.toString(level + 1),64,98,0,1);
	}
	else
	{
	drawText(g, Integer.toString(level + 1),64,68,0,1);
	}
	
	}
	
	}
	
	private void drawCredits(Graphics g) {

	if ((tick == 1)||(forceDraw == 1)) {
	
	g.setColor(0);
	g.fillRect(0,0,128,160);
	g.fillRect(0,140,128,1);
	g.fillRect(0,140,20,20);
	g.fillRect(108,140,20,20);

	drawText(g, texts[27],64,2,0,1);
	
	for (int i=0;i<promoLines[0].length;i++) drawText(g, promoLines[0][i],8,5 + (iconSizes[1] << 1) + 13 * i,0,4);
	
	drawText(g, texts[25],2,142,0,4);
	
	drawText(g, texts[28],126,142,0,8);
	
	}
	}
	
	private void drawMessage(Graphics g)
	{
	int i;
	
	// After ten ticks one of two pages replaces the connecting message. errorLines[0] appears if
	// the request threw, and errorLines[1] (exit to continue) if it asked the application to exit.
	if ((tick == 1)||(forceDraw == 1)) {
	g.setColor(0);
	g.fillRect(0,0,128,160);
	
	g.fillRect(0,140,128,1);
	g.fillRect(0,140,20,20);
	g.fillRect(108,140,20,20);
	
	drawText(g, texts[29],64,80,0,1);
	drawText(g, texts[1],126,142,0,8);
	}
	
	if ((tick >= 10)&&(platformError))
	{
	g.setColor(0);
	g.fillRect(0,0,128,160);
	
	g.fillRect(0,140,128,1);
	g.fillRect(0,140,20,20);
	g.fillRect(108,140,20,20);
	
	// Centres the lines on y 80 at 16 px each. Four lines start at 80 - 32 = 48.
	int textY = 80 - (errorLines[0].length * 16) / 2;
	
	for (i=0;i<errorLines[0].length;i++) { drawText(g, errorLines[0][i],64,textY,0,1); textY += 16; }
	
	drawText(g, texts[1],126,142,0,8);
	}
	
	if ((tick >= 10)&&(!platformError)&&(platformLaunched))
	{
	g.setColor(0);
	g.fillRect(0,0,128,160);
	
	g.fillRect(0,140,128,1);
	g.fillRect(0,140,20,20);
	g.fillRect(108,140,20,20);
	
	int textY = 80 - (errorLines[1].length * 16) / 2;
	
	for (i=0;i<errorLines[1].length;i++) { drawText(g, errorLines[1][i],64,textY,0,1); textY += 16; }
	
	drawText(g, texts[28],2,142,0,4);
	drawText(g, texts[1],126,142,0,8);
	}
	}
	
	/**
	 * Records exitAction 1. If the screen is already 7, that is all it does, so callers that set
	 * subScreen to 7 first only choose the request. The real request is made from updateScreen
	 * after the exit is confirmed.
	 */
	private boolean openDownloadPage()
	{
	exitAction = 1;
	
	if (subScreen == 7) return false;
	
	platformError = false;
	platformLaunched = false;
	
	try {
	// platformRequest returns true when the application must exit before the request can be
	// served.
	platformLaunched = midlet.platformRequest("http://games.example/pang.php");
	} catch (Exception e) {
	platformError = true;
	}
	
	typoSprite.palettes[0] = 3;
	
	return platformLaunched;
	
	}
	
	/**
	 * Same flow as openDownloadPage, with exitAction 2.
	 */
	private boolean openMoreGames()
	{
	exitAction = 2;
	
	if (subScreen == 7) return false;
	
	platformError = false;
	platformLaunched = false;
	
	try {
	platformLaunched = midlet.platformRequest("http://portal.example/descargas/?ID=11");
	} catch (Exception e) {
	platformError = true;
	}
	
	typoSprite.palettes[0] = 3;
	
	return platformLaunched;
	
	}
	
	private void drawAbout(Graphics g) {
	int i;
	
	if ((tick == 1)||(forceDraw == 1)) {
	drawMenuPage(g,(byte)32,(byte)4,(byte)4);
	for (i=0;i<splashLines.length;i++) drawText(g, splashLines[i],64,30 + i * 18,0,1);
	// i has reached splashLines.length here, so the version line is drawn just below the last
	// line.
	drawText(g, "1.0.1",64,30 + i * 18,0,1);
	}
	}
	
	/**
	 * Starts a new game: three lives, cleared keys, and state 1, which shows the level map before
	 * play.
	 */
	private void startGame() {
	resetState();
	state = 1;
	tick = 0;
	levelRestart = false;
	pressed = 0;
	keyState[1] = 0;
	
	logo = loadImage("/logo.png");
	
	screens = loadImage("/screens1.png");
	
	paused = 0;
	pauseChoice = 0;
	}
	
	private void unloadGame() {
	logo = null;
	screens = null;
	pressed = 0;
	keyState[1] = 0;
	}
	
	private byte updatePlay() {
	// Any key on the map screen starts play, and startLevel builds the level.
	if (pressed != 0) {
	if (state == 1) {
	state = 2;
	tick = 0;
	pressed = 0;
	keyState[1] = 0;
	paused = 0;
	startLevel();
	}
	
	// The && binds first: a soft key always counts, while fire, star or pound count only after
	// tick 3, so the key that ended play does not skip the screen.
	if (((pressed & (BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) != 0)||
	((pressed & (BIT_FIRE | BIT_STAR | BIT_POUND)) != 0)&&(tick >= 3)) {
	if (state == 4) {
	// A score that beats any record leads to name entry on return to the menu.
	if (beatsRecord()) pendingSub = 3;
	
	tick = 0;
	pressed = 0;
	keyState[1] = 0;
	return 2;
	}
	
	if (state == 5) {
	if ((pressed & BIT_SOFT_LEFT) == BIT_SOFT_LEFT) {
	tick = 0;
	pressed = 0;
	keyState[1] = 0;
	pendingSub = 7;
	return 2;
	}
	
	if ((pressed & BIT_SOFT_RIGHT) == BIT_SOFT_RIGHT)
	{
	if (beatsRecord()) pendingSub = 3;
	
	tick = 0;
	pressed = 0;
	keyState[1] = 0;
	return 2;
	}
	}
	}
	}
	
	if (state == 2) {
	// A true result means the pause menu chose to quit, so updatePlay returns 2 and step() goes
	// back to the menu.
	if (handlePauseInput()) {
	tick = 0;
	pressed = 0;
	keyState[1] = 0;
	return 2;
	} 
	
	// The first 20 ticks show the level banner and the game waits.
	if (tick >= 20) {

	// After a lost life, the level is rebuilt here once the banner has shown.
	if (levelRestart) {
	levelRestart = false;
	startLevel();
	}

	if (paused == 0) updateGame();
	
	}
	}
	
	if (state == 1) {
	extraLifeReady = 1;
	
	if (titleMusic != null) { titleMusic.stop(); titleMusic = null; }
	}
	
	tick();
	return 0;
	}
	
	private void drawPlay(Graphics g)
	{
	if (state == 4) {
	g.drawImage(screens,0,0,0);
	drawPressAnyKey(g);
	} else
	if (state == 5) {
	// With the cheat on, the result screen shows no points.
	if (cheatOn != 0) points = 0;
	
	drawResultScreen(g,(byte)1);
	} else
	if (state == 1) {
	if ((tick >= 1)||(forceDraw == 1)) {
	drawPreview(g,"mapa_pang.bin",mapData,32);
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
	
	// keep what is under the current level marker so it can blink
	directGraphics.getPixels(tileImages[0], 0, varSizes[24], mapPositions[(level / 4) * 2] , mapPositions[(level / 4) * 2 + 1] + 32 , varSizes[24], varSizes[25], DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	// Draws one marker for each group of four levels. Groups already finished (i < level / 4) get
	// an extra overlay frame.
	for (int i=0;i<5;i++) {
	miscSprites.unpackFrame(tilePixelArray, (byte) (12));
	directGraphics.drawPixels(tilePixelArray, true, 0, varSizes[24], mapPositions[i * 2] , mapPositions[i * 2 + 1] + 32 , varSizes[24], varSizes[25], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	if (i < (level / 4)) {
	miscSprites.unpackFrame(tilePixelArray, (byte) (13));
	directGraphics.drawPixels(tilePixelArray, true, 0, varSizes[26], mapPositions[i * 2] - 1, mapPositions[i * 2 + 1] - 1 + 32, varSizes[26], varSizes[27], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	}
	
	g.setColor(0x0F00A8EC);
	
	if (points != 0) {
	g.setFont(font);
	
	// Shows the time bonus. With timeLeft 450 on level 5, multiplier is 100 + 500 / 40 = 112, so
	// the line reads 45x112 : 5040. updatePlayerState has already added it to points.
	g.drawString(texts[23] + Integer.toString(timeLeft / 10)+"x"+Integer.toString(multiplier)+" : "+ Integer.toString((timeLeft / 10 )*multiplier) , 64, 117, 17);
	
	g.drawString( texts[13]+Integer.toString(points ),64,129,17);
	
	} else g.drawString(texts[24],64,123,17);
	}
	
	if ((tick >= 1)||(forceDraw == 1)) {
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
	
	// Alternating between the saved background and the marker frame every four ticks makes the
	// current marker blink.
	if (tick % 8 > 3) directGraphics.drawPixels(tileImages[0], true, 0, varSizes[24], mapPositions[(level / 4) * 2] , mapPositions[(level / 4) * 2 + 1] + 32 , varSizes[24], varSizes[25], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	else directGraphics.drawPixels(tilePixelArray, true, 0, varSizes[24], mapPositions[(level / 4) * 2] , mapPositions[(level / 4) * 2 + 1] + 32 , varSizes[24], varSizes[25], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	drawPressAnyKey(g);
	}
	} else
	if (state == 2) drawGame(g);
	}
	
	private void resetState()
	{
	clearKeys();
	lives = 3;
	tick = 0;
	paused = 0;
	}
	
	private void startLevel()
	{
	forceDraw = 1;
	// For example, levelTimes[level] of 100 gives 1000 play steps, shown as 100 on the HUD.
	timeLeft = (levelTimes[level] * 10);
	// Integer maths: level 0 gives 100 and level 19 gives 100 + 1900 / 40 = 147.
	multiplier = 100+100*level/40;
	freezeTimer = 0;
	splitStage = 0;
	slowTimer = 0;
	enemyCooldown = 0;
	scoreFlash = 0;
	bonusReady = 1;
	spawnBubbles();
	clearGroups();
	clearMonsters();
	// resetPlayer runs before loadLevel. Both read the per-level tables for the new level index.
	resetPlayer();
	loadLevel();
	clearEnemies();
	}
	
	private void updateGame()
	{
	if (state == 2) {
	// Order matters. Timers count down first, hits are checked before anything moves, and objects
	// then update. The player state is applied before input, so a key pressed now takes effect on
	// the next step.
	checkLevelClear();
	
	if (freezeTimer != 0) freezeTimer--;
	if (slowTimer != 0) slowTimer--;
	if (invulnTimer != 0) invulnTimer--;
	if (enemyCooldown != 0) enemyCooldown--;
	if (hurtTimer != 0) hurtTimer--;
	if (scoreFlash != 0) scoreFlash--;
	
	updateTimer();
	
	checkBubbleHits();
	
	updateSplits();
	updateBubbles();
	updateGroups();
	updateMonsters();
	updateEnemies();
	
	advanceAnim();
	
	maybeSpawnEnemy();
	maybeSpawnBonus();
	
	updatePlayerState();
	handleInput();
	}
	}
	
	private void updateTimer()
	{
	// The clock stops during the death, level-clear and time-over sequences.
	if ((playState == 10)||(playState == 12)||(playState == 11)) return;
	
	if (timeLeft > 0) timeLeft--;
	
	// Running out starts state 12. endIndex starts at the last entry of endDelays for the message
	// animation.
	if (timeLeft == 0) {
	playState = 12;
	endIndex = (byte)(endDelays.length - 1);
	clearGroups();
	}
	}
	
	private void drawGame(Graphics g)
	{
	int i;
	int borderPalette;
	
	// The static frame, border and HUD are drawn only on a full redraw. drawHud resets the HUD
	// caches so drawScore repaints every part afterwards.
	if ((tick == 1)||(forceDraw == 1)) {
	g.setColor(0);
	
	g.fillRect(0,0,128,160);
	g.drawImage(logo,0,0,0);
	drawBorder(g);
	drawHud(g);
	forceDraw = 0;
	}
	
	// During death or time over, the border palette switches between 25 and 29 every fourth
	// flashTimer value.
	if (((playState == 10)||(playState == 12))&&(flashTimer != 0)) {
	borderPalette = 25;
	if ((flashTimer % 4) == 0) borderPalette = 29;
	
	for (i=0;i<8;++i) blockSprites.palettes[28 + i] = (byte)borderPalette;
	
	drawBorder(g);
	}
	
	drawPops();
	g.drawImage(backgroundSprite.images[0], 6, 33, 0);
	drawScore(g);
	drawGroups(g);
	// Sprites are clipped to the play area so they cannot draw over the border or the HUD.
	g.setClip(6,33,playArea[0],playArea[1]);
	drawMonsters();
	drawPlayer(g);
	drawBubbles();
	drawHitEffects();
	drawEnemies();
	
	if (scoreFlash != 0) {
	// The bonus value rises one pixel per step as scoreFlash counts down. On level 10 it shows
	// 2000 + 20000 / 40 = 2500.
	int textY = scoreFlashY - (8 - scoreFlash);
	g.setFont(font);
	g.setColor(0);
	g.drawString(Integer.toString(2000+2000*level/40),scoreFlashX + 1,textY + 1,17);
	g.setColor(0xFFFFFFFF);
	g.drawString(Integer.toString(2000+2000*level/40),scoreFlashX,textY,17);
	}
	
	if (paused != 0) drawPause(g); else
	if (tick < 20) {
	// The last level shows its own banner instead of the level number.
	if ((level + 1) == 20) //last
	drawTitleBar(texts[18],g,0x0FAEFFFA,(short)80,(short)79);
	else drawTitleBar(texts[3] + Integer.toString(level + 1),g,0x0FAEFFFA,(short)80,(short)79);
	} else if (playState == 12)
	{
	// endIndex counts down through endDelays, which is passed as the spacing of the message.
	drawText(g, texts[15],64,50,endDelays[endIndex],1);
	
	if (endIndex != 0) endIndex--;
	} else if (playState == 11) {
	drawText(g, texts[16],64,80,endDelays[endIndex],1);
	
	if (endIndex != 0) endIndex--;
	}
	}
	
	private void drawBorder(Graphics g)
	{
	int i;
	int x;
	int y;

	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
	// Clipped to the play area height plus the border, so the HUD row below is left alone.
	g.setClip(0, 0, 128, playArea[1] + 33 + 8);
	
	//top left corner
	blockSprites.unpackFrame(tilePixelArray, (byte)32); 
	directGraphics.drawPixels(tilePixelArray, true, 0, tileSizes[0], 2, 28, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		
	// The border starts at (2,28), with 29 tiles across and 22 down between the corners. Frames
	// alternate with i % 2 for a repeating pattern.
	x = 2 + tileSizes[0];
	
	//top edge
	for (i = 0; i < 29; i++) {
	blockSprites.unpackFrame(tilePixelArray, (byte)(31 - i % 2));
	directGraphics.drawPixels(tilePixelArray, true, 0, tileSizes[0], x, 28, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	x += tileSizes[0];
	}
	
	//top right corner
	blockSprites.unpackFrame(tilePixelArray, (byte)33);
	directGraphics.drawPixels(tilePixelArray, true, 0, tileSizes[0], x, 28, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

	y = 28 + tileSizes[1];
			
	//right edge
	for (i = 0; i < 22; i++) {
	blockSprites.unpackFrame(tilePixelArray, (byte)(29 - i % 2));
	directGraphics.drawPixels(tilePixelArray, true, 0, tileSizes[0], x, y, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	y += tileSizes[1];
	}
	
	//bottom right corner
	blockSprites.unpackFrame(tilePixelArray, (byte)34);
	directGraphics.drawPixels(tilePixelArray, true, 0, tileSizes[0], x, y, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

	x -= tileSizes[0];

	//bottom edge
	for (i = 0; i < 29; i++) {
	blockSprites.unpackFrame(tilePixelArray, (byte)(31 - i % 2));
	directGraphics.drawPixels(tilePixelArray, true, 0, tileSizes[0], x, y, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	x -= tileSizes[0];
	}
	
	//bottom left corner
	blockSprites.unpackFrame(tilePixelArray, (byte)35);
	directGraphics.drawPixels(tilePixelArray, true, 0, tileSizes[0], x, y, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

	y -= tileSizes[1];
	
	//left edge
	for (i = 0; i < 22; i++) {
	blockSprites.unpackFrame(tilePixelArray, (byte)(28 + i % 2));
	directGraphics.drawPixels(tilePixelArray, true, 0, tileSizes[0], x, y, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	y -= tileSizes[1];
	}
	
	g.setClip(0, 0, 128, 160);
	}
	
	private void drawHud(Graphics g)
	{
	// The HUD row sits 5 px below the play area. drawScore uses 6 px.
	int y = playArea[1] + 33 + 5;
	
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
	
	miscSprites.unpackFrame(tilePixelArray, (byte)10);
	directGraphics.drawPixels(tilePixelArray, true, 0, varSizes[20], 76, y, varSizes[20], varSizes[21], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	miscSprites.unpackFrame(tilePixelArray, (byte)11);
	directGraphics.drawPixels(tilePixelArray, true, 0, varSizes[22], 1, y, varSizes[22], varSizes[23], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	// force every HUD part to be drawn again
	bonusIcon = 127;
	lastHundreds = 127;
	lastTens = 127;
	lastUnits = 127;
	lastLives = 127;
	}
	
	private void drawScore(Graphics g)
	{
	int y = playArea[1] + 33 + 6;
	int x;
	
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
	// Each digit is redrawn only when it changes. For example, 125 seconds gives hundreds 1, tens
	// 2 and units 5.
	int seconds = timeLeft / 10;
	byte units = (byte)(seconds % 10);
	byte tens = (byte)(seconds % 100 / 10);
	byte hundreds = (byte)(seconds / 100);
	
	if (hundreds != lastHundreds) {
	lastHundreds = hundreds;
	
	miscSprites.unpackFrame(tilePixelArray, lastHundreds);
	directGraphics.drawPixels(tilePixelArray, false, 0, varSizes[0], 44, y, varSizes[0], varSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	
	x = 44 + varSizes[0];
	
	if (tens != lastTens) {
	lastTens = tens;
	
	miscSprites.unpackFrame(tilePixelArray, lastTens);
	directGraphics.drawPixels(tilePixelArray, false, 0, varSizes[0], x, y, varSizes[0], varSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	
	x += varSizes[0];
	
	if (units != lastUnits) {
	lastUnits = units;
	
	miscSprites.unpackFrame(tilePixelArray, lastUnits);
	directGraphics.drawPixels(tilePixelArray, false, 0, varSizes[0], x, y, varSizes[0], varSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

	// Below ten seconds, each units change also plays a beep.
	if ((timeLeft/10 )<=9) playSound(beep);
	}
	
	if (bonusIcon != 127) {
	iconSprites.drawFrame(directGraphics, weapon - 1, 78, y, 0);
	bonusIcon = 127;
	}
	
	// Shows lives - 1 reserve icons, redrawn on a change outside the end sequences, while
	// flashing, or during a level restart.
	if ((((lastLives != lives)&&(playState != 10))&&(playState != 12))||(flashTimer > 0)||(levelRestart)) {
	g.setColor(0);
	g.fillRect(94,y,34,(160 - y));
	
	lastLives = lives;
	
	for (int i=0;i<(lives -1);++i)
	iconSprites.drawFrame(directGraphics,10,94 + (iconSizes[0] * i),y,0);
	}
	
	// In the death sequence, the reserve icons step through frames 10 to 13, one step every four
	// ticks, and stop at 13.
	if ((playState == 10)&&(flashTimer == 0)&&(!levelRestart)) {
	if (blinkStep <= 3) {
	g.setColor(0);
	g.fillRect(94,y,34,(160 - y));
	
	for (int i=0;i<(lives - 1);++i)
	iconSprites.drawFrame(directGraphics,(10 + blinkStep),94 + (iconSizes[0] * i),y,0);
	
	if (tick % 4 == 0) {
	blinkStep++;
	
	if (blinkStep > 3) blinkStep = 3;
	}
	}
	} else if (playState == 11) {
	g.setColor(0);
	g.fillRect(94,y,34,(160 - y));
	
	int n = 0;
	int flags = 0;
	
	// blinkStep cycles 0 to 4 every third tick. Steps 1 and 3 show frame 14, and step 3 draws it
	// flipped.
	if (blinkStep == 1) n = 4;
	
	if (blinkStep == 3) {
	n = 4;
	flags = DirectGraphics.FLIP_HORIZONTAL;
	}
	
	for (int i=0;i<(lives - 1);++i)
	iconSprites.drawFrame(directGraphics,(10 + n),94 + (iconSizes[0] * i),y,flags);
	
	if (((tick % 3) == 0)&&((blinkStep++) == 4)) blinkStep = 0;
	}
	}
	
	private void loadLevel()
	{
	backgroundSprite.palettes[0] = backgroundIndex[level];
	
	int backgroundNo;
	// For example, level 9 gives 9 / 4 + 1 = 3 and loads the third background. Levels 16-19 give 5
	// and reuse the first.
	backgroundNo = (level/4) + 1;
	
	if (backgroundNo == 5) backgroundNo = 1;
	
	backgroundSprite.loadResource(backgroundFiles[backgroundNo-1], (short) 1, (short) 0, (short) 0);
	
	// Tile drawing and pop restoring go straight into the background image through this handle, so
	// the level tiles become part of that image.
	tileGraphics = DirectUtils.getDirectGraphics(backgroundSprite.images[0].getGraphics());
	tileImageIndex = 0;
	
	byte paletteIndex = paletteIndexA[level % 4];
	
	// Tile palettes 0-21 and 22-27 are set from the level's position within its group of four.
	for (int i=0;i<22;++i) blockSprites.palettes[i] = paletteIndex;
	
	paletteIndex = paletteIndexA[(level % 4) + 4];
	
	for (int i=22;i<28;++i) blockSprites.palettes[i] = paletteIndex;
	
	// Clears every pop left over from the previous level before new tiles are saved.
	for (int i=0;i<popCount;++i)
	{
	pops[i*4    ] = 0;
	pops[i*4 + 1] = 0;
	pops[i*4 + 2] = 0;
	pops[i*4 + 3] = 0;
	}
	
	readLevelTiles();
	}
	
	private void readLevelTiles() {
	try {
	// Every level is 29 * 22 = 638 bytes. Levels 10 and up come from the second file, so level 12
	// starts at byte 2 * 638 = 1276 there.
	levelData = new byte[638];
	DataInputStream dataInputStream = null;
	if (level >= 10) {
	while (dataInputStream == null) dataInputStream = new DataInputStream(getClass().getResourceAsStream("/fases2.bin"));
	
	dataInputStream.skipBytes((level - 10) * 29 * 22);
	}
	else
	{
	while (dataInputStream == null) dataInputStream = new DataInputStream(getClass().getResourceAsStream("/fases.bin"));
	dataInputStream.skipBytes(level * 29 * 22);
	}
	dataInputStream.readFully(levelData);
	dataInputStream.close();
	}
	catch (Exception e) {}
	// The map is cleared first, because fillTile also sets bit 15 on neighbouring cells.
	for (int i=0;i<22;++i) for (int j=0;j<29;++j) tileMap[i*29 + j] = 0;
	for (int i=0;i<22;++i) for (int j=0;j<29;++j) { byte x = levelData[i*29 + j]; if (x != 0) fillTile(j,i,x); }
	levelData = null;
	}
	
	private void fillTile(int tileX,int tileY,byte block)
	{
	// The cell keeps the whole level byte. The saved-slot index is ORed in above it.
	short cell = (short)(block & 255);
	
	int x = (tileX) * tileSizes[0];
	int y = (tileY) * tileSizes[1];
	
	// Frame index is the tile type minus one, so type 1 draws frame 0.
	blockSprites.unpackFrame(tilePixelArray, (byte)((block & 31) - 1));
	
	// breakable tiles keep a copy of the background they cover
	if ((block & 31) < 10) {
	// On levels 6 and 12, rows above 11 all share one scratch copy instead of a slot. drawPops
	// makes the same choice when it restores them.
	if (((level != 6)&&(level != 12))||(tileY >= 11)) {
	tileGraphics.getPixels(tileImages[tileImageIndex / tilesPerSheet], (tileImageIndex % tilesPerSheet) * tileSizes[0] * tileSizes[1], tileSizes[0], x, y, tileSizes[0], tileSizes[1], DirectGraphics.TYPE_USHORT_4444_ARGB);
	cell |= (tileImageIndex << 8);
	tileImageIndex++;
	}
	else tileGraphics.getPixels(tileScratch, 0, tileSizes[0], x, y, tileSizes[0], tileSizes[1], DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	
	tileGraphics.drawPixels(tilePixelArray, true, 0, tileSizes[0], x, y, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	tileMap[tileY * 29 + tileX] = cell;
	
	// Every tile except types 23-25 sets bit 15 on all cells within two rows and columns, clipped
	// to the 29 by 22 map.
	if ((block != 23)&&(block != 24)&&(block != 25)) {
	for(int i = tileY - 2;i <= (tileY + 2);i++) {
	if ((i >= 0)&&(i < 22)) {
	for(int j = tileX - 2;j <= (tileX + 2);j++) {
	if ((j >= 0)&&(j < 29)) tileMap[i * 29 + j] |= 0x8000;
	}
	}
	}
	}
	}
	
	/**
	 * Removes the cell at (tileX, tileY) and queues a pop for it in the first free pops entry. If
	 * none is free, the cell is still removed. Chained tiles spread the removal on: type 1 right,
	 * 4 left, 2 and 3 both ways, 5 to row + 1, 8 to row - 1, 6 and 7 both ways.
	 */
	public final void flood(int tileX,int tileY) {
	int i = 0;
	short block = tileMap[tileY * 29 + tileX];
	
	collectedBits |= ((block >> 5) & 7);
	
	if (block == 0) return;
	
	while (i < popCount) {
	if (pops[i*4] == 0 ) {
	pops[i*4] = 3;
	pops[i*4 + 1] = (short)((block >> 8 ) & 127);
	pops[i*4 + 2] = (short)tileX;
	pops[i*4 + 3] = (short)tileY;
	break;
	}
	
	i++;
	}
	
	// The cell is cleared before recursing, so the chain cannot come back to it and each call
	// ends.
	tileMap[tileY * 29 + tileX] = 0;
	
	if (((block & 31) == 1)) flood(tileX + 1,tileY); else
	if (((block & 31) == 4)) flood(tileX - 1,tileY); else
	if (((block & 31) == 2)||((block & 31) == 3)) {
	flood(tileX + 1,tileY);
	flood(tileX - 1,tileY);
	}
	
	if (((block & 31) == 5)) flood(tileX,tileY + 1); else
	if (((block & 31) == 8)) flood(tileX,tileY - 1); else
	if (((block & 31) == 6)||((block & 31) == 7)) {
	flood(tileX,tileY + 1);
	flood(tileX,tileY - 1);
	}
	}
	
	/**
	 * Pop countdown: 3 restores the background and draws frame 9, 2 draws frame 10, and 1 restores
	 * the background only and frees the entry. Counts drop on even ticks only.
	 */
	private void drawPops()
	{
	int x;
	int y;
	short index;
	
	for (int i=0;i < popCount;++i)
	if (pops[i*4] != 0) {
	x = pops[i*4 + 2]*tileSizes[0];
	y = pops[i*4 + 3]*tileSizes[1];
	index = pops[i*4 + 1];
	
	if (((level == 6)||(level == 12))&&(pops[i*4 + 3] < 11))
	tileGraphics.drawPixels(tileScratch, false,0, tileSizes[0], x, y, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	else
	tileGraphics.drawPixels(tileImages[index / tilesPerSheet], false, (index % tilesPerSheet) * tileSizes[0] * tileSizes[1], tileSizes[0], x, y, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	if (pops[i*4] != 1)
	{
	blockSprites.unpackFrame(tilePixelArray, (byte)(10 - (pops[i*4 ] - 2) ));
	tileGraphics.drawPixels(tilePixelArray,true, 0, tileSizes[0], x, y, tileSizes[0], tileSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	if (tick % 2 == 0) pops[i*4]--;
	}
	else pops[i*4] = 0;
	}
	}
	
	private void resetPlayer()
	{
	playState = 8;
	facing = 0;
	wallState = 0;
	
	// + binds tighter than <<, so the whole pixel sum is shifted. With 4 by 6 tiles and start
	// (10,5), X becomes (40 + 2) << 16 and Y becomes (30 + 3 + 1) << 16.
	playerX = startPositions[level*2] * tileSizes[0] + (tileSizes[0] / 2) << 16;
	playerY = startPositions[level*2 + 1] * tileSizes[1] + (tileSizes[1] / 2) + 1 << 16;
	
	pendingY = 0;
	setPlayerAnim((byte)127);
	weapon = 0;
	hurtTimer = 0;
	shield = 0;
	invulnTimer = 0;
	bounceStage = 0;
	// The level starts with a 16-step flash before the player is in danger.
	flashTimer = 16;
	winTimer = 0;
	}
	
	private void setPlayerAnim(byte newAnimState)
	{
	animState = newAnimState;
	if (animState == 127) { // pick the animation of the current play state
	if (playState == 8) animState = 0; else
	if (playState == 7) animState = 1; else
	if (playState == 5) animState = 2; else
	if (playState == 6) animState = 3; else
	if (playState == 9) animState = 4; else
	if (playState == 10) animState = 5; else
	if (playState == 11) animState = 6;
	}
	// animTable holds two bytes per animation: length, then a loop flag that holds the last frame
	// when 1.
	animLength = animTable[animState * 2];
	animLoop = animTable[animState * 2 + 1];
	animIndex = 0;
	frameIndex = (short)(frameSequences[animState][animIndex]);
	}
	
	private void updatePlayerState()
	{
	// Time over waits for flashTimer, which falls on even ticks, then takes a life. It either ends
	// the game (state 5) or flags the level for a restart.
	if (playState == 12) //time over
	{
	if (flashTimer == 0) {
	lives--;
	
	if (lives == 0) {
	tick = 0;
	state = 5;
	} else {
	state = 2;
	tick = 0;
	levelRestart = true;
	}
	} else if (tick % 2 == 0) flashTimer--;
	} else
	if (playState == 10) {
	if (flashTimer == 0) {
	// The death fling moves about 7.6 px sideways and 3 px up per step, since 500000 / 65536 and
	// 200000 / 65536. After a side bounce it slows to about 2.3 px, and stepY = -300000 + stage *
	// 30000 turns downward from stage 11. Stage 41 costs the life.
	int stepX = 500000;
	int stepY = -200000;
	
	if (bounceStage > 0) {
	stepX = 150000;
	stepY = -300000 + bounceStage * 30000;
	bounceStage++;
	
	if (bounceStage > 40) {
	lives--;
	
	if (lives == 0) {
	tick = 0;
	state = 5;
	} else {
	state = 2;
	tick = 0;
	levelRestart = true;
	}
	}
	}
	
	if (facing == 2) stepX = -stepX;
	
	playerX += stepX;
	playerY += stepY;
	
	if ((bounceStage == 0)&&(clampPlayerX())) {
	if (facing == 2)
	facing = 1;
	else
	facing = 2;
	bounceStage = 1;
	}
	} else {
	// While flashTimer is still running, the death pose holds. loseMusic starts when it reaches 0.
	flashTimer--;
	
	if (flashTimer == 0) {
	setPlayerAnim((byte)127);
	playSound(loseMusic);
	}
	}
	} else
	if (playState == 11) {
	if (winTimer != 0) {
	winTimer--;
	
	if (winTimer == 1) {
	// Clearing level index 2 ends play on the result screen. Otherwise the time bonus is added,
	// the next level's map is shown and topLevel is raised and saved.
	if (level == 2) {
	state = 5;
	tick = 0;
	} else
	{
	level++;
	if (level == 20) { state = 4; }
	else { 
	points += (timeLeft/10 )*multiplier;
	state=(byte)1;
	tick=0;
	if (level > topLevel) {
	topLevel = level;
	saveScores((byte)0);
	}
	}
	}
	}
	}
	} else {
	// Falling moves about 3 px per step. Walking moves about 2.5 px, halved while falling.
	if ((playState == 8)&&(wallState == 2))
	playerY += 200000;
	
	if (playState == 7) {
	int stepX = 165000;
	if (wallState == 2) { stepX >>= 1; playerY += 200000; }
	if (facing == 2) playerX += stepX; else
	if (facing == 1) playerX -= stepX;
	} else
	if (playState == 5)
	playerY -= (tileSizes[1]) << 15; else
	if ((playState == 6)&&(animState < 7))
	playerY += (tileSizes[1]) << 15;
	
	resolvePlayerTile();
	clampPlayerX();
	}
	}
	
	private void snapX(short tile) {
	// Centres the player on its tile column. With 4 px tiles, x 13 becomes 12 + 2 = 14. Types 23
	// and 26 move one column right, and 25 and 28 one column left.
	playerX = (((playerX >> 16) / tileSizes[0]) * tileSizes[0]) + (tileSizes[0] >> 1);
	playerX = playerX << 16;
	
	if ((tile == 23)||(tile == 26))
	playerX += tileSizes[0] <<16;
	else if ((tile == 25)||(tile == 28))
	playerX -= tileSizes[0] <<16;
	}
	
	private void resolvePlayerTile()
	{
	short tileX = (short)((playerX >> 16) / tileSizes[0]);
	// The row is worked out from the feet (centre + half sprite height) minus one tile. For
	// example, with 6 px tiles and feet at 40, the result is (40 - 6) / 6 = 5.
	short tileY = (short)((((playerY >> 16) + (protaSizes[1] >> 1) - tileSizes[1]) / tileSizes[1]));
	
	short leftCheck = 0;
	short rightCheck = 0;
	
	tileUnder = -1;
	tileUnderLeft = -1;
	tileUnderRight = -1;
	
	tileAboveLeft = 0;
	tileAboveRight = 0;
	tileLeft = 0;
	tileRight = 0;
	
	// Rows used: tileY, the body's lowest row, tileY - 1 and tileY - 2 beside the body, and tileY
	// + 1 under the feet for the support checks. Only the low five type bits are kept.
	tileHere = (short)(tileMap[tileY * 29 + tileX] & 31);
	tileAbove = (short)(tileMap[(tileY - 1) * 29 + tileX] & 31);
	
	if (tileX > 0) {
	tileLeft = (short)(tileMap[tileY * 29 + tileX - 1] & 31);
	tileAboveLeft = (short)(tileMap[(tileY - 1) * 29 + tileX - 1] & 31);
	leftCheck = (short)(tileMap[(tileY - 2) * 29 + tileX - 1] & 31);
	}
	
	if (tileX < 28) {
	tileRight = (short)(tileMap[tileY * 29 + tileX + 1] & 31);
	tileAboveRight = (short)(tileMap[(tileY - 1) * 29 + tileX + 1] & 31);
	rightCheck = (short)(tileMap[(tileY - 2) * 29 + tileX + 1] & 31);
	}
	
	if (tileY < 21) {
	tileUnder = (short)(tileMap[(tileY + 1) * 29 + tileX] & 31);
	if (tileX > 0) tileUnderLeft = (short)(tileMap[(tileY + 1) * 29 + tileX - 1] & 31);
	if (tileX < 28) tileUnderRight = (short)(tileMap[(tileY + 1) * 29 + tileX + 1] & 31);
	}
	
	// walls beside the player push it back
	if (((leftCheck != 0)&&(leftCheck != 23)&&(leftCheck != 24)&&(leftCheck != 25))||
	((tileAboveLeft != 0)&&(tileAboveLeft != 23)&&(tileAboveLeft != 24)&&(tileAboveLeft != 25)&&(playState != 5)&&(playState != 6)))
	playerX = ((tileX - 1) * tileSizes[0] + (protaSizes[0] >> 1)) << 16;
	
	// Types 23-25 never block. The row just beside the body is ignored while moving up or down, so
	// the player can pass tiles on that row.
	if (((rightCheck != 0)&&(rightCheck != 23)&&(rightCheck != 24)&&(rightCheck != 25))||
	((tileAboveRight != 0)&&(tileAboveRight != 23)&&(tileAboveRight != 24)&&(tileAboveRight != 25)&&(playState != 5)&&(playState != 6)))
	playerX = (((tileX + 2) * tileSizes[0]) - (protaSizes[0] >> 1)) << 16;
	
	// With no tile in row tileY + 1 in the three columns, the player falls. Moving down then ends,
	// because there is nothing left to go down.
	if ((tileUnder | tileUnderLeft | tileUnderRight) == 0) {
	wallState = 2;
	
	if (playState == 6) {
	playState = 8;
	setPlayerAnim((byte)127);
	}
	} else {
	// On a tile of type above 22, up becomes available. Moving down stops when the cell below is
	// not of that kind, and moving up ends with a step-up animation that applies pendingY.
	if (tileHere > 22) {
	if ((tileUnder < 23)&&(playState == 6)) {
	playState = 8;
	setPlayerAnim((byte)127);
	}
	
	if (((tileAbove < 23)&&(playState == 5))&&(animState != 8)) {
	pendingY = ((tileY * tileSizes[1]) - (protaSizes[1] >> 1)) << 16;
	playState = 8;
	setPlayerAnim((byte)8);
	}
	
	wallState = 1;
	return;
	}
	
	// An empty cell above a side cell means a step the player can climb. Animation 7 runs first
	// and pendingY lifts the player when it ends.
	if ((((tileLeft != 0)&&(tileAboveLeft == 0))&&(animState != 7))||
	(((tileRight != 0)&&(tileAboveRight == 0))&&(animState != 7))) {
	pendingY = ((tileY * tileSizes[1]) - (protaSizes[1] >> 1)) << 16; 
	setPlayerAnim((byte)7);
	wallState = 0;
	return;
	}
	
	// Otherwise the feet snap to the bottom edge of row tileY.
	playerY = (((tileY + 1) * tileSizes[1]) - (protaSizes[1] >> 1)) << 16;
	wallState = 0;
	
	}
	
	}
	
	/**
	 * Keeps the sprite, less 2 px on each side, within 0 to playArea[0]. Returns true when it had
	 * to move the player, which the death fling uses to detect a side.
	 */
	private boolean clampPlayerX()
	{
	boolean result = false;
	int areaX = (playerX >> 16) - ((protaSizes[0] >> 1) - 2);
	
	if (areaX < 0) {
	playerX = (protaSizes[0] >> 1) - 2;
	playerX = playerX << 16;
	result = true;
	} else
	if (((playerX >>16) + ((protaSizes[0] >> 1) - 2)) > playArea[0]) {
	playerX = playArea[0] - ((protaSizes[0] >> 1) - 2);
	playerX = (playerX << 16);
	result = true;
	}
	
	return result;
	}
	
	private void advanceAnim()
	{
	if (playState == 12)
	return;
	frameIndex = (short)(frameSequences[animState][animIndex]);
	
	// Frames advance every other tick, except animations 2 and 3, which advance every tick.
	if (((tick % 2) == 0)||((animState == 2)||(animState == 3))) {
	animIndex++;
	
	if (animIndex == animLength) {
	// One-shot animations 7 and up apply pendingY, resolve the tile again and go back to the
	// animation of the current state.
	if (animState >= 7) {
	if (pendingY != 0) {
	playerY = pendingY;
	pendingY = 0;
	resolvePlayerTile();
	}
	
	setPlayerAnim((byte)127);
	} else
	if (animLoop == 1) animIndex = (byte)(animLength - 1); else
	animIndex = 0;
	}
	}
	}
	
	private void drawPlayer(Graphics g)
	{
	int flipFlags;
	int drawY;
	int drawX;
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
	
	// The shield effect is drawn around the player, cycling through frames 13 to 15.
	if (shield > 0) {
	drawX = (playerX >> 16) - hitOffsets[0] + 6;
	drawY = (playerY >> 16) - hitOffsets[1] + 33;
	playerSprites.drawFrame(directGraphics,(12 + shield),drawX,drawY,0);
	if (tick % 2 == 0) shield++;
	if (shield == 4) shield = 1;
	}
	
	// While hurt, the player shows only when tick % 4 is 2 or 3, which makes it blink.
	if ((hurtTimer == 0)||((tick % 4) > 1)) {
	drawX = (playerX >> 16) - frameOffsets[frameIndex * 2] + 6;
	drawY = (playerY >> 16) - frameOffsets[frameIndex * 2 + 1] + 33;
	
	flipFlags = 0;
	
	// Left-facing frames are mirrored.
	if (facing == 1) flipFlags = DirectGraphics.FLIP_HORIZONTAL;
	
	playerSprites.drawFrame(directGraphics, frameIndex, drawX, drawY, flipFlags);
	}
	}
	
	private void checkBubbleHits()
	{
	if ((playState == 10)||(playState == 12)||(playState == 11)) return;
		
	if (freezeTimer != 0) return;
	if (invulnTimer != 0) return;
	if (cheatOn != 0) return;
	
	// The hitbox is protaHitbox, centred on the player. A hit is skipped while dying, during
	// post-shield invulnerability or with the cheat on.
	for (int i=0;i<bubbleCount;++i)
	if (bubbles[i].overlaps((playerX >> 16) - (protaHitbox[0] >> 1), (playerY >> 16) - (protaHitbox[1] >> 1),
	protaHitbox[0], protaHitbox[1])) {
	// the shield absorbs one hit
	if (shield != 0) {
	// The shield splits the bubble, disappears and grants 40 steps of invulnerability.
	bubbles[i].split();
	shield = 0;
	
	invulnTimer = 40;
	return;
	}
	
	// Any other hit starts the death sequence and removes all shots.
	playState = 10;
	blinkStep = 0;
	setPlayerAnim((byte)0);
	clearGroups();
	}
	}
	
	/**
	 * Returns bit 1 when the x ranges overlap and bit 2 when the y ranges overlap, so 3 means the
	 * boxes touch. It always returns 0 during the death sequence. For example, a player box at 10
	 * wide 8 and a box at 15 wide 4 overlap on x because 15 < 18.
	 */
	final byte intersects(int x,int y,int w,int h)
	{
	byte hitFlags;
	int minX;
	int minY;
	
	hitFlags = 0x0;

	if (playState == 10) return hitFlags;

	minX = (playerX >> 16) - (protaHitbox[0] >> 1);
	minY = (playerY >> 16) - (protaHitbox[1] >> 1);
	
	if (minX > x) {
	if (minX < (x + w)) hitFlags |= 0x1;
	} else
	if (x < (minX + protaHitbox[0]))
	hitFlags |= 0x1;
	
	if (minY > y) {
	if (minY < (y + h)) hitFlags |= 0x2;
	} else
	if (y < (minY + protaHitbox[1]))
	hitFlags |= 0x2;
	
	return hitFlags;
	}
	
	private static void clearEnemies()
	{
	for (int i=0;i<enemyCount;++i) enemies[i].alive = false;
	}
	
	private void maybeSpawnEnemy()
	{
	if ((playState == 10)||(playState == 12)||(playState == 11))
	return;
	
	// Nothing spawns during the first 40 displayed time units of a level.
	if ((levelTimes[level] - (timeLeft/10))<=40 ) return;
	
	byte chance = (byte)randomInt(100);
	
	int threshold = 0;
	boolean spawnTriggered = false;
		
	// A roll of 0..99 is tested against the three cumulative weights for the level. With 5, 3 and
	// 2, rolls below 10 spawn.
	for (int i=0;i<3;++i)
	{
	threshold += spawnWeights[level*3 + i];
	if (chance < threshold) { spawnTriggered = true; break; }
	}
		
	if (!spawnTriggered) return;
		
	byte aliveCount = 0;
	byte freeSlot = 127;
		
	for (int i=0;i<enemyCount;++i)
	{
	if (enemies[i].alive) aliveCount++; else
	if (freeSlot == 127) freeSlot = (byte)i;
	}
	
	// No spawn without a free slot. The cooldown restarts even when three enemies are already
	// alive.
	if (freeSlot == 127) return;
	enemyCooldown = 100;	
	if (aliveCount >= 3) return;
		
	int sideIndex = 2;
	// The level's spawn column is scaled by 4 / 6. Half the time it is mirrored to the other side,
	// and a zero second value puts the enemy at height 10 instead of on the floor.
	int spawnX = (spawnPositions[level<<1] * 4) / 6;
	int groundLevel = playArea[1] - (enemySizes[1] >> 1);
	if (spawnPositions[(level<<1) + 1] == 0)
	groundLevel = 10;
		
	if (randomInt(100) < 50) {
	sideIndex = 1;
	spawnX = playArea[0] - spawnX;
	}
		
	enemies[freeSlot].init(spawnX, groundLevel, (byte)0, (byte)sideIndex, (byte)0);
	}
	
	private static void updateEnemies()
	{
	if ((playState == 10)||(playState == 12)||(playState == 11))
	return;
	
	for (int i=0;i<enemyCount;++i) enemies[i].update();
	}
	
	private static void drawEnemies()
	{
	for (int i=0;i<enemyCount;++i) enemies[i].draw();
	}
	
	private void spawnBubbles() {
	for (int i=0;i<bubbleCount;++i)
	bubbles[i].alive = false;
	
	byte paletteIndex = paletteA[(level % 4)];
	
	for (int i=0;i<4;++i) bubbleSprites.palettes[i] = paletteIndex;
	
	paletteIndex = paletteB[(level % 4)];
	
	for (int i=4;i<16;++i) bubbleSprites.palettes[i] = paletteIndex;
	
	// The bubble palettes must be set before the sprite data is loaded, so the colours match the
	// level.
	bubbleSprites.loadResource("/bolas.bin",(short) 16,(short) 0,(short) 0);
	
	// each level stores three values per bubble: x, y and pattern
	int start = 0;
	
	// Each level stores three shorts per bubble: x, y and pattern. The start is the sum of the
	// earlier counts times 3, so with counts 2 and 3, level 2 starts at 15.
	for (int earlier = 0;earlier < level;earlier++)
	start += (bubbleCounts[earlier] * 3);
	
	for (int i=0;i<bubbleCounts[level];++i) {
	// x and y are scaled by tile width / 6 and tile height / 7 into pixels, then shifted into
	// 16.16.
	bubbles[i].spawn(((bubbleLayout[i * 3 + start] * tileSizes[0]) / 6) << 16,((bubbleLayout[i * 3 + 1 + start] * tileSizes[1]) / 7) << 16,bubblePatterns[bubbleLayout[i * 3 + 2 + start]][0],bubblePatterns[bubbleLayout[i * 3 + 2 + start]][1],bubblePatterns[bubbleLayout[i * 3 + 2 + start]][2]);
	
	if (bubblePatterns[bubbleLayout[i * 3 + 2 + start]][1] == 1)
	bubbles[i].velY *= bubblePatterns[bubbleLayout[i * 3 + 2 + start]][3];
	}
	}
	
	private static void updateSplits()
	{
	if ((splitStage == 0)||(playState == 10)||(playState == 12)) return;
	
	// Stage 1 acts at once. Later stages wait for tick % 6 == 0, so each size splits a moment
	// after the one before.
	if ((splitStage != 1)&&((tick % 6) != 0)) return;
	
	byte target = (byte)(splitStage - 1);
	byte activeCount = 0;
	
	for (int i=0;i<bubbleCount;++i)
	if (bubbles[i].alive && bubbles[i].variant != 3) activeCount++;
	
	// The sequence stops once only variant-3 bubbles, or none, are left.
	if (activeCount == 0) { splitStage = 0; return; }
	
	for (int i=0;i<bubbleCount;++i)
	if ((bubbles[i].alive)&&(bubbles[i].variant == target))
	bubbles[i].split();
	
	splitStage++;
	}
	
	private static void updateBubbles() {
	for (int i=0;i<bubbleCount;++i) {
	if ((freezeTimer == 0)&&(playState != 10)&&(playState != 12)&&(playState != 11)) {
	// Bubbles take two move-and-collide sub-steps per tick, or one while slowTimer runs. Bounds
	// are checked once after the sub-steps.
	int steps = 1;
	if (slowTimer == 0) steps++;
	
	for (int j=0;j < steps;++j) {
	bubbles[i].move();
	bubbles[i].collideWithTiles();
	}
	
	bubbles[i].bounceOffBounds();
	}
	
	// Depth and animation are updated even while movement is frozen.
	bubbles[i].computeDepth();
	bubbles[i].animate();
	}
	}
	
	private static void drawBubbles() {
	// Bubbles blink only during the last 20 steps of freezeTimer.
	if ((freezeTimer == 0)||(freezeTimer > 20)||((tick % 4) < 2)) {
	for (int i=0;i<bubbleCount;++i) bubbles[i].draw();
	}
	}
	
	private static void drawHitEffects()
	{
	for (int i=0;i<bubbleCount;++i) bubbles[i].drawHitEffect();
	}
	
	private void checkLevelClear() {
	boolean cleared = true;
	
	// A bubble that is active but has a running hitTimer already counts as gone.
	for (int i=0;i<bubbleCount;++i)
	if ((bubbles[i].alive)&&(bubbles[i].hitTimer == 0)) {
	cleared = false;
	break;
	}
	
	// The winTimer check starts the win sequence only once. Its 30 steps are counted down in
	// updatePlayerState.
	if (cleared)
	if (winTimer == 0) {
	playState = 11;
	setPlayerAnim((byte)127);
	blinkStep = 0;
	winTimer = 30;
	clearGroups();
	shield = 0;
	playSound(winMusic);
	endIndex = (byte)(endDelays.length - 1);
	}
	}
	
	private static void clearGroups() {
	for (int i=0;i<groupCount;++i) shotGroups[i].active = false;
	}
	
	private static boolean spawnGroup() {
	short activeCount = 0;
	
	for (int i=0;i<groupCount;++i) if (shotGroups[i].active) activeCount++;
	
	// The weapon limits shots on screen: 0 and 3 allow one, 1 allows two, and 2 allows as many as
	// there are free slots.
	if ((weapon == 2)||((weapon == 3)&&(activeCount == 0))||
	((weapon == 0)&&(activeCount == 0))||
	((weapon == 1)&&(activeCount < 2))) {
	for (int j=0;j<groupCount;++j)
	if (!shotGroups[j].active) { shotGroups[j].setup(); return true; }
	}
	
	return false;
	}
	
	private static void updateGroups() { for (int i=0;i<groupCount;i++) shotGroups[i].update(); }
	private static void drawGroups(Graphics g) { for (int i=0;i<groupCount;i++) shotGroups[i].draw(g); }
	
	private static void clearMonsters() { for (int i=0;i<monsterCount;i++) monsters[i].alive = false; }
	
	/**
	 * Uses the first free slot. The spawn is dropped when all six are in use.
	 */
	static void spawnMonster(byte kind,int x,int y)
	{
	for (int i=0;i<monsterCount;i++)
	if (!monsters[i].alive) {
	monsters[i].spawn(x,y,kind);
	return;
	}
	}
	
	private static void updateMonsters(){
	if ((playState == 10)||(playState == 12)||(playState == 11))
	return;
	
	for (int i=0;i<monsterCount;++i) monsters[i].update();
	}
	
	private static void drawMonsters() { for (int i=0;i<monsterCount;++i) monsters[i].draw(); }
	
	private void maybeSpawnBonus()
	{
	// Each step has a 20% chance of a bonus, but only on bonus levels, after 10 displayed units
	// and once per level.
	if ((randomInt(100) < 20)&&(bonusReady != 0)&&(bonusLevels[level] == 1)&&((levelTimes[level] - (timeLeft/10)) > 10)) {
	for (int i=0; i<monsterCount; i++) if ((monsters[i].kind > 7)&&(monsters[i].alive)) return;
	
	// Only when the last slot is free. randomInt(5) returns 0..5, so kind is 8..13.
	if (!monsters[monsterCount - 1].alive) {
	spawnMonster((byte)(8 + current.randomInt(5)), playArea[0] >> 1, iconSizes[1] >> 1);
	bonusReady = 0;
	}
	}
	}
	
	private void handleInput()
	{
	if ((playState == 10)||(playState == 12)||(playState == 11)) return;
	
	// Input is ignored while a one-shot step animation runs, so the step always completes.
	if (animState >= 7) return;
	
	// Checks run in priority order: left, right, up, down, fire, then idle. Each of the first four
	// returns as soon as it acts.
	if (((keys & BIT_LEFT) > 0)&&((facing != 1)||(playState != 7))) {
	facing = 1;
	playState = 7;
	setPlayerAnim((byte)127);
	return;
	}
	
	if (((keys & BIT_RIGHT) > 0)&&((facing != 2)||(playState != 7))) {
	facing = 2;
	playState = 7;
	setPlayerAnim((byte)127);
	return;
	}
	
	if (((keys & BIT_UP) > 0)&&(playState != 5)&&(wallState == 1)) {
	playState = 5;
	setPlayerAnim((byte)127);
	snapX(tileHere);
	return;
	}
	
	// Down needs a tile of type 23 or higher in row tileY + 1. When already standing on such a
	// tile the player climbs down. Otherwise it drops one tile at once and queues a second through
	// pendingY.
	if (((keys & BIT_DOWN) > 0)&&(playState != 6)&&(tileUnder >= 23)) {
	if (wallState == 1) {
	playState = 6;
	setPlayerAnim((byte)127);
	snapX(tileHere);
	return;
	}
	
	playState = 6;
	playerY += tileSizes[1] << 16;
	pendingY = playerY + (tileSizes[1] << 16);
	setPlayerAnim((byte)8);
	snapX(tileUnder);
	return;
	}
	
	if (((pressed & (BIT_FIRE | BIT_STAR | BIT_POUND)) > 0)&&(playState != 9)) {
	// Firing succeeds only when not hurt and spawnGroup found a slot the weapon allows.
	if ((hurtTimer == 0)&&(spawnGroup())) {
	playState = 9;
	setPlayerAnim((byte)127);
	}
	} else
	if ((keys == 0)&&(playState != 8)) { 
	playState = 8;
	setPlayerAnim((byte)127);
	}
	}
	
	private boolean handlePauseInput()
	{
	// Without a soft key or fire, up and down move the pause cursor. A soft key pauses play. While
	// paused, a soft key or fire either resumes (choice 0) or returns true to quit to the menu
	// (choice 1).
	if (((pressed & (BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) <= 0)&&((pressed & BIT_FIRE) <= 0)) {
	if (((keys & BIT_UP) > 0)&&(paused != 0)&&(pauseChoice != 0)) { pauseChoice = 0; keyState[0] = 0; }
	else if (((keys & BIT_DOWN) > 0)&&(paused != 0)&&(pauseChoice != 1)) { pauseChoice = 1; keyState[0] = 0; }
	} else
	if ((paused == 0)&&((pressed & (BIT_SOFT_LEFT | BIT_SOFT_RIGHT)) > 0)) {
	paused = -1;
	pauseChoice = 0;
	} else {
	if (pauseChoice != 0) {
	paused = 0;
	keyState[1] = 0;
	return true;
	}
	paused = 0;
	}
	
	return false;
	}
	
	private void drawPause(Graphics g)
	{
	if (paused != 0) {
	g.setColor(0);
	g.fillRect(8,53,112,26);
	
	g.setColor(0xFF555555);
	g.fillRect(9,54,110,24);
	
	g.setColor(0xFFFF7F00);
	
	// The highlight is 12 px tall and steps down one row for choice 1.
	g.fillRect(9,54 + pauseChoice * 12,110,12);
	
	g.setFont(font);
	
	g.setColor(0xFFFFFFFF);
	g.drawString(texts[0],64,56,17);
	g.drawString(texts[1],64,68,17);
	}
	}
	
	// slot 0 holds keys down, slot 1 new presses, slot 2 releases
	private synchronized void setKeyBit(int key,int slot) {
	int bit;
	
	// Number keys repeat the arrows and fire. Keys not listed are ignored.
	switch (key) {
	case -7: bit = BIT_SOFT_RIGHT; break;
	case -6: bit = BIT_SOFT_LEFT; break;
	case -5:
	case Canvas.KEY_NUM0:
	case Canvas.KEY_NUM5: bit = BIT_FIRE; break;
	case -4:
	case Canvas.KEY_NUM6: bit = BIT_RIGHT; break;
	case -3:
	case Canvas.KEY_NUM4: bit = BIT_LEFT; break;
	case -2:
	case Canvas.KEY_NUM8: bit = BIT_DOWN; break;
	case -1:
	case Canvas.KEY_NUM2: bit = BIT_UP; break;
	case Canvas.KEY_POUND:
	case Canvas.KEY_NUM3: bit = BIT_POUND; break;
	case Canvas.KEY_STAR:
	case Canvas.KEY_NUM1: bit = BIT_STAR; break;
	default: return;
	}
	
	// A press sets slots 0 and 1 and clears 2. A release writes slot 2, which pollKeys uses to
	// drop the held bit after it has been read once. A tap that starts and ends between two steps
	// still appears held for one step.
	keyState[slot] |= bit;
	keyState[slot + 1] |= bit;
	keyState[slot + 2] &= ~bit;
	}
	
	public Game(CTmidlet midlet_, Display display_)
	{
	current = this;
	midlet = midlet_;
	display = display_;
	needsRepaint = false;
	repaintPending = false;
	loading = true;
	// The thread starts immediately, and loading stays true until run() has finished initGame, so
	// paint draws nothing in the meantime.
	new Thread(this).start();
	}
	
	public final void run()
	{
	System.gc();
	
	if (loading) {
	initGame();
	System.gc();
	ready = true;
	random = new Random(System.currentTimeMillis());
	holdingKey = false;
	holdStart = 0;
	
	for (int i=2;i<keyBuffer.length;++i) keyBuffer[i] = 0;
	
	resetTick();
	mode = 3;
	frameCounter = 0;
	nextFrameTime = 0L;
	stopped = false;
	loading = false;
	// The canvas is shown only after every asset is loaded.
	display.setCurrent(this);
	
	DeviceControl.setLights(0,100);
	}
	
	while (!stopped)
	{
	step();
	
	current.needsRepaint = true;
	
	// Repaints the whole 128 by 160 screen and blocks until paint has run, so drawing never
	// overlaps the next step.
	current.repaint(0,0,128,160);
	current.serviceRepaints();
	
	do { Thread.yield(); } while (current.nextFrameTime > System.currentTimeMillis());
	
	// Rounds up to the next 66 ms boundary. For example, at 1000 ms the next frame is at 16 * 66 =
	// 1056.
	current.nextFrameTime = (System.currentTimeMillis()/66L+1L) * 66L;
	++frameCounter;
	
	if ((!ready)&&(System.currentTimeMillis() >= resumeTime)) ready = true;
	
	if (vibrateMs != 0)
	{
	try { DeviceControl.startVibra(100,vibrateMs); }
	catch (Exception e) {}
	
	vibrateMs = 0;
	}
	}
	
	// After stopped, vibration and lights are turned off and the MIDlet quits.
	DeviceControl.stopVibra();
	DeviceControl.setLights(0,0);
	midlet.quit();
	}
	
	protected final void paint(Graphics g)
	{
	screenGraphics = DirectUtils.getDirectGraphics(g);
	
	g.setClip(0,0,128,160);
	g.clipRect(g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight());
	
	if (!loading)
	{
	// A show or hide event sets repaintPending, which forces one draw even if the game thread did
	// not ask for one.
	if (repaintPending) {
	repaintPending = false;
	needsRepaint = true;
	}
	
	if (needsRepaint) {
	switch (mode) {
	case 1: drawScreen(g); break;
	case 2: drawPlay(g); break;
	case 3: drawRandomBackground(g); break;
	case 4: drawSplashLoading(g); break;
	default: break;
	}
	}
	
	}
	
	needsRepaint = false;
	}
	
	protected final void hideNotify()
	{
	System.gc();
	
	// While hidden, the game is paused during play, the next draw is forced in full and all keys
	// are cleared so nothing stays held.
	if ((!stopped)&&(!loading)) repaintPending = true;
	
	if ((mode == 2)&&(state == 2)) {
	paused = -1;
	pauseChoice = 0;
	}
	
	forceDraw = 1;
	
	clearKeys();
	}
	
	protected final void showNotify()
	{
	// On return to the intro animation, any pause is lifted, because the intro has no pause menu.
	if ((mode == 3)&&(paused != 0)) paused = 0;
	
	repaintPending = true;
	}
	
	private void step()
	{
	pollKeys();
	
	switch (mode)
	{
	case 1: {
	// Menu results: 1 stops the thread and 3 starts a game on the level map.
	switch (updateMenu()) {
	case 1:
	stopped = true;
	unloadSplash();
	break;
	
	case 3:
	unloadSplash();
	startGame();
	updatePlay();
	mode = 2;
	break;
	
	default:
	break;
	}
	
	return;
	}
	
	case 2: {
	switch (updatePlay()) {
	// Result 2 returns to the menu, and enterMenu chooses the screen from pendingSub.
	case 2:
	unloadGame();
	enterMenu();
	updateMenu();
	mode = 1;
	break;
	
	default:
	break;
	}
	
	return;
	}
	
	case 3:
	{
	// When the intro ends, its music and sprites are dropped and staged loading starts at step 5.
	switch (updateIntro()) {
	case 2:
	stopSound(menuMusic);
	menuMusic = null;
	introSprites = null;
	System.gc();
	System.gc();
	loadStep = 5;
	tick = 0;
	mode = 4;
	break;
	
	default:
	break;
	}
	
	return;
	}
	
	case 4:
	{
	tick();
	
	updateLoading();
	break;
	}
	
	default:
	break;
	}
	}
	
	private void clearKeys()
	{
	keys = 0;
	
	for (int i=0;i < keyState.length;++i) keyState[i] = 0;
	}
	
	private synchronized void pollKeys() {
	// pressed is reported once: slot 1 is cleared for keys still held, and slot 0 loses any key
	// released since the last poll.
	pressed = keyState[1];
	keys = keyState[0];
	
	keyState[1] &= ~keyState[0];
	keyState[0] &= ~keyState[2];
	keyState[2] = 0;
	
	if (pressed != 0) {
	if (holdingKey && (pressed & heldKeys) == pressed) {
	holdingKey = false;
	} else {
	heldKeys = pressed;
	holdStart = frameCounter;
	holdingKey = true;
	}
	} else
	if (holdingKey && (frameCounter - holdStart) > 3)
	holdingKey = false;
	
	// opposite directions cancel each other
	if ((keys & (BIT_LEFT | BIT_RIGHT)) == (BIT_LEFT | BIT_RIGHT))
	keys &= ~(BIT_LEFT | BIT_RIGHT);
	
	if ((keys & (BIT_UP | BIT_DOWN)) == (BIT_UP | BIT_DOWN))
	keys &= ~(BIT_UP | BIT_DOWN);
	}
	
	protected final void keyPressed(int key)
	{
	// The cheat check sees the key before it is recorded, so it works even while the menu consumes
	// the press.
	checkCheat(key);
	setKeyBit(key,0);
	}
	
	protected final void keyReleased(int key)
	{
	setKeyBit(key,2);
	}
	
	/**
	 * Any exception is swallowed. Tables must load before allocate, because tileImages is sized
	 * from tileSizes.
	 */
	private void initGame() {
	try {
	DeviceControl.setLights(0,100);
	scores = new int[5];
	names  = new String[5];
	
	System.gc();
	loadAssets();
	allocate();
	
	} catch (Exception e) { }
	}
	
	/**
	 * Maps a 0..99 roll into 0..max in buckets of 101 / (max + 1). With max 4 the bucket is 20,
	 * giving 0..4. With max 100 the bucket is 1, so the result is 0..99.
	 */
	public final int randomInt(int max)
	{
	int roll = random.nextInt();
	
	if (roll < 0) roll = -roll;
	
	roll = roll % 100;
	
	int bucket = (101 / (max + 1));
	
	roll = roll / bucket;
	
	if (roll > max) roll = max;
	
	return roll;
	}
	
	private void allocate() throws Exception {
	System.gc();
	startTime = System.currentTimeMillis();
	random = new Random();
	initials = new char[3];
	
	tilePixelArray = new short[22*20];
	tileMap = new short[29*22];
	
	bubbleCount = 20;
	bubbles = new Bubble[bubbleCount];
	for (int i=0;i<bubbleCount;++i) bubbles[i] = new Bubble();
	
	enemyCount = 4;
	enemies = new Enemy[enemyCount];
	for (int i=0;i<enemyCount;++i) enemies[i] = new Enemy();
	
	groupCount = 8;
	shotGroups = new InvaderGroup[groupCount];
	for (int i=0;i<groupCount;++i) shotGroups[i] = new InvaderGroup();
	
	monsterCount = 6;
	monsters=new Monster[monsterCount];
	for (int i=0;i<monsterCount;++i) monsters[i] = new Monster();
	
	popCount = 70;
	tilesPerSheet = 10;
	
	// 70 / 10 gives 7 arrays, each holding 10 tiles of tile width by height.
	tileImages = new short[popCount / tilesPerSheet][tilesPerSheet * tileSizes[0] * tileSizes[1]];
	tileScratch =new short[tileSizes[0]*tileSizes[1]];
	pops = new short[popCount*4];
	
	getWidth();
	getHeight();
	
	font = Font.getFont(0,0,8);
	
	resetTick();
	
	pendingScreen = 0;
	subScreen = 4;
	pendingSub = 1;
	cheatOn = 0;
	}
	
	private static void resetTick() { tick = 0; }
	
	/**
	 * Music starts on tick 5. After tick 50 the screen ends once the sound reports state 1. Any
	 * key skips it at once.
	 */
	private byte updateIntro() {
	tick();
	
	if (tick == 5) playSound(menuMusic);
	
	// leave once the tune has finished playing
	if (tick > 50 && menuMusic.getState() == 1)
	{
	tick = 0;
	return 2;
	}
	
	if ((pressed & (BIT_SOFT_LEFT | BIT_SOFT_RIGHT | BIT_UP | BIT_DOWN | BIT_LEFT | BIT_RIGHT | BIT_FIRE | BIT_STAR | BIT_POUND)) != 0) { tick = 0; keyState[1] = 0; return 2; }
	
	return 0;
	}
	
	/**
	 * Loads one group per step so the progress bar moves. Steps 5, 3, 2 and 1 load sprites, and
	 * step 4 loads nothing. The menu opens when loadStep reaches 0.
	 */
	private void updateLoading() {
	if (tick == 1) playSound(titleMusic);
	
	if (loadStep != 0) { loadNextAssets(); return; }
	
	enterMenu();
	updateMenu();
	mode = 1;
	}
	
	/**
	 * Frozen while paused, so tick-based timing waits too.
	 */
	private static synchronized void tick() { if (paused == 0) { tick++; if (tick == 0) tick = 5000; } }
	
	private void drawResultScreen(Graphics g,byte w) {
	if (tick == 5) playSound(endSound);
	
	g.setColor(0);
	g.fillRect(0,0,128,160);
	
	String title = texts[14];
	
	int yo = 0;
	
	if (w == 1) {
	title = texts[17]; //game over
	yo = -15;
	}
	
	// Draws 30 bubbles at random even positions every frame, so they jump around.
	for (int i=0;i<30;i++)
	{
	int x = (randomInt(64)) << 1;
	int y = (randomInt(80)) << 1;
	
	bubbleSprites.drawFrame(screenGraphics, 0, x - bubbleSizes[0] + 6, y - bubbleSizes[1] + 33, 0);
	}
	
	typoSprite.palettes[0] = 3;
	
	drawText(g, title,64,15 + yo,0,1);
	
	drawText(g, texts[22],64,28 + yo,0,1);
	drawText(g, Integer.toString(points),64,40 + yo,0,1);
	
	drawText(g, texts[27],64,58,0,1);
	
	for (int i=0;i<promoLines[0].length;i++) drawText(g, promoLines[0][i], 6, 82 + 14 * i,0,4);
	
	// On game over, the title moves up 15 px and the level reached is drawn at y 40.
	if (w == 1)
	{
	drawText(g, texts[3] + Integer.toString(level + 1),64,40,0,1);
	}
	
	g.setColor(0xFF555555);
	g.fillRect(0,140,128,20);
	
	g.setColor(0);
	g.fillRect(0,140,128,1);
	
	drawText(g, texts[25],2,142,0,4);
	
	drawText(g, texts[1],126,142,0,8);
	}
	
	private void drawPressAnyKey(Graphics g)
	{
	g.setColor(0xFF555555);
	g.fillRect(0,140,128,20);
	
	g.setColor(0);
	g.fillRect(0,140,128,1);
	
	drawText(g, texts[10],64,142,0,1);
	}
	
	// true when the points beat one of the stored records
	private boolean beatsRecord() {
	boolean b = false;
	
	for (int i=0;i<5;++i)
	if (scores[i] < points)
	{ b = true; break; }
	
	return b;
	}
	
	private void loadNextAssets() {
	if (loadStep == 5) {
	// Only one group is built per step. The first is loaded when loadStep is 5.
	bubbleSprites = new SpriteSet(null,"/bolas.bin", (short)22,(short) 0, bubbleData, transparentOn, (byte)6, bubbleSizes);
	enemySprites = new SpriteSet(null,"/enemigos.bin", (short)36,(short) 0, enemyData, transparentOn, (byte)6, enemySizes);
	} else
	if (loadStep == 3) {
	backgroundSprite = new SpriteSet(null,"/fondo01.bin",(short) 1, (short) 0, fondoData, noTransparent, (byte)6, playArea, true);
	miscSprites = new SpriteSet(null,"/varios.bin", (short)14,(short) 0, variosData, noTransparent, (byte)10, varSizes);
	} else
	if (loadStep == 2) {
	blockSprites = new SpriteSet(null,"/bloques.bin",(short) 36,(short) 0, blockData, noTransparent, (byte)10, tileSizes);
	iconSprites = new SpriteSet(null,"/iconos.bin",(short) 25,(short) 0, iconData, transparentOn, (byte)6, iconSizes);
	} else
	if (loadStep == 1) {
	playerSprites = new SpriteSet(null,"/prota.bin",(short) 16,(short) 0, protaData, transparentOn, (byte)6, protaSizes);
	shotSprites = new SpriteSet(null,"/disparos.bin",(short) 8,(short) 0, shotData, transparentOn, (byte)6, shotSizes);
	}
	
	--loadStep;
	}
	
	private void drawSplashLoading(Graphics g)
	{
	// The paint right after mode 4 is entered sees tick 0 and draws the full screen. Later frames
	// redraw only the bar.
	if ((tick == 0)||(forceDraw == 1)) {
	g.setColor(0xFF000000);
	g.fillRect(0,0,128,160);
	splash = loadImage("/pang_scr.png");
	
	g.drawImage(splash,0,-17,0);
	
	g.setColor(0xFF555555);
	g.fillRect(0,140,128,20);
	
	g.setColor(0);
	g.fillRect(0,140,128,1);
	
	typoSprite.palettes[0] = 3;
	
	drawText(g, texts[2],4,142,0,4);
	
	drawText(g, "VERSION DEMO",64,125,0,1);
	}

	g.setColor(0);
	g.fillRect(textWidth(texts[2],0) + 8,146,barSize[0] + 2,barSize[1] + 2);
	
	g.setColor(0xFFFF0000);
	// The bar grows by a fifth per step. With barSize[0] of 50 and loadStep 3 it is 10 * 2 = 20 px
	// wide.
	g.fillRect(textWidth(texts[2],0) + 9,147,(barSize[0]/5) * (5 - loadStep),barSize[1]);
	}
	
	private void drawRandomBackground(Graphics g)
	{
	int i,j;
	// Frame 2 tiles the screen four across and five down. The rotation starts at a multiple of 90
	// that changes each tick, differs by 180 on alternate rows and turns 90 per tile.
	int startAngle = (tick % 4) * 90;
	int period = (randomInt(15) + 1);
	// Always 0 or 1, so the two sprites either stay put or jitter by a random offset.
	int jitter = (((tick) % (period)) * (2)) / (period);
	int curAngle;
	int x;
	int y = 0;
	
	for (i=0;i<5;i++)
	{
	curAngle = (startAngle + (i % 2) * 180);
	
	if (curAngle >= 360) curAngle = 0;
	x = 0;
	
	for (j=0;j<4;j++)
	{
	introSprites.drawFrame(screenGraphics, 2, x, y, curAngle);
	curAngle = curAngle + 90;
	
	if (curAngle >= 360) curAngle = 0;
	
	x += introSprites.sizes[4];
	}
	
	y += (introSprites.sizes[5]);
	}
	
	g.setColor(0x99,0xAA,0x00);
	
	// Every other row is overdrawn with a solid line.
	for (i=0;i < 80;i++) g.fillRect(0,i * 2,128,1);
	
	// Each sprite is skipped on ticks that are a multiple of a randomly varied period.
	if ((tick % (30 + randomInt(5)) != 0))
	introSprites.drawFrame(screenGraphics, 0, 0 + (randomInt(4) * jitter), 70 + (randomInt(3) * jitter), 0);
	
	if ((tick % (20 + randomInt(6)) != 0))
	introSprites.drawFrame(screenGraphics, 1, 41 + (randomInt(2) * jitter), 140 + (randomInt(1) * jitter), 0);
	}
	
	private void drawPreview(Graphics g, String filename, byte[] tileTable, int starty)
	{
	short lineBuffer[] = new short[128];
	DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
	
	g.setColor(0);
	g.fillRect(0,0,128,160);
	
	try
	{
	InputStream is = null;
	
	while (is == null) is = getClass().getResourceAsStream("/" + filename);
	
	// one row of the map is unpacked from the stream per pass
	for (int i=starty;i<108;++i)
	{
	tempSprites = new SpriteSet(is, null, (short)1, (short)0, tileTable, noTransparent, (byte)10, spriteSizes);
	tempSprites.unpackRow(tempSprites.packedData[0], lineBuffer, tempSprites.palettes[0], 128, 0, 0);
	
	directGraphics.drawPixels(lineBuffer, true, 0, 128, 0, i, 128, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	is.close();
	
	tempSprites = null;
	System.gc();
	} catch (Exception e) { }
	}
	
	private void drawTitleBar(String text,Graphics g,int colour,short w,short y) {
	
	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	// A box w wide, centred on x 64, 22 px tall, with the text 7 px below its top.
	int[]vx = { ((64 - w / 2)),((64 + w / 2)),((64 + w / 2)),((64 - w / 2)) };
	int[]vy = { y,y,y + 22,y + 22 };
	
	dg.fillPolygon(vx,0,vy,0,4,-1269476011);
	
	g.setColor(colour);
	g.setFont(font);
	g.drawString(text,64,y + 7,17);
	}
	
	/**
	 * Standard page frame used by the menu sub-screens. text, lt and rt are indices into texts for
	 * the title and the left and right soft-key labels.
	 */
	private void drawMenuPage(Graphics g,byte text,byte lt,byte rt)
	{
	int[]vx = { 6,121,121,6 };
	int[]vy = { 6,6,154,154 };
	
	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	g.setColor(0xFF000000);
	g.fillRect(0,0,128,160);
	
	g.drawImage(splash, 0,-17, 0);
	
	dg.fillPolygon(vx,0,vy,0,4,-816491179);
	
	typoSprite.palettes[0] = 3;
	
	g.setColor(0xFFFF7F00);
	g.fillRect(6,6,116,17);
	
	drawText(g, texts[text],64,8,0,1);
	
	g.setColor(0xFF555555);
	g.fillRect(0,140,128,20);
	
	g.setColor(0);
	g.fillRect(0,140,128,1);
	
	drawText(g, texts[lt],2,142,0,4);	
	drawText(g, texts[rt],126,142,0,8);
	}
	
	// align 8 draws right aligned, 1 centred, anything else left aligned
	private void drawText(Graphics g,String text,int x,int y,int sp,int align)
	{
	short[] imgData;
	int i;
	int w;
	
	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	// Glyphs are indexed by byte value minus 32, so only characters from space upward can be
	// drawn. sp adds extra spacing after each glyph.
	byte[] s = text.getBytes();
	w = textWidth(text,sp);
	
	if (align == 8) x -= w; else
	if (align == 1) x -= (w / 2);
	
	// Allocates one glyph-sized buffer per call, reused for every character.
	imgData = new short[typoSprite.sizes[0] * typoSprite.sizes[1]];
	
	for (i=0;i<text.length();i++) {
	if ((x > -10)||(x < 128)) {
	typoSprite.unpackFrame(imgData, (byte)(s[i] - 32));
	dg.drawPixels(imgData, true, 0, typoSprite.sizes[0], x, y, typoSprite.sizes[0], typoSprite.sizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	x += (charWidths[s[i] - 32] + sp);
	}
	}
	
	/**
	 * Sums charWidths plus sp for each character, using the same index as drawText.
	 */
	private int textWidth(String text,int sp)
	{
	int result = 0;
	int j;
	int i;
	
	byte[] s = text.getBytes();
	
	j=text.length();
	
	for (i = 0;i<j;i++) result += (charWidths[s[i] - 32] + sp);
	
	return result;
	}
	
	public final void playSound(Sound sound) {
	// Plays once, and only when sound is on and the game is not paused.
	if ((soundOn == 1)&&(paused == 0)) {
	sound.play(1);
	}
	}
	
	private static void stopSound(Sound sound) {
	sound.stop();
	}
	
	public final void vibrate(int ms) {
	if (vibrationOn == 1)
	try { DeviceControl.startVibra(100,ms); } catch (IllegalStateException e) { DeviceControl.stopVibra(); }
	}
	
	// cheatPos 31 means no code is being typed
	private void checkCheat(int key) {
	// Codes are read only on the main menu. The first key chooses which code is being typed, and a
	// wrong key returns to idle without being tried as a new start.
	if ((mode == 1)&&(subScreen == 1)&&(menuKind == 0)) {
	if (cheatPos == 31) {
	if (key == cheatCodes[0][0]) {
	cheatKind = 0;
	cheatPos = 1;
	} else
	if (key == cheatCodes[1][0]) {
	cheatKind = 1;
	cheatPos = 1;
	}
	} else
	if ((cheatPos < cheatCodes[cheatKind].length)&&(key == cheatCodes[cheatKind][cheatPos])) {
	cheatPos++;
	
	if (cheatPos == cheatCodes[cheatKind].length) {
	// Code 0 toggles cheatOn between 0 and -1. Code 1 sets topLevel to 20.
	if (cheatKind == 0) cheatOn ^= 0xFFFFFFFF; else
	if (cheatKind == 1) topLevel = 20;
	
	playSound(cheatSound);
	cheatPos = 31;
	}
	} else
	cheatPos = 31;
	}
	}
	
	private void saveScores(byte add)
	{
	ByteArrayOutputStream bas = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(bas);
	byte[] g;
	
	try {
	// Record layout: five pairs of int score and UTF name, then topLevel, soundOn and vibrationOn.
	// loadAssets reads them back in the same order.
	for (int i=0;i < 5;i++) {
	dos.writeInt(scores[i]);
	dos.writeUTF(names[i]);
	}
	
	dos.writeInt(topLevel);
	dos.writeInt(soundOn);
	dos.writeInt(vibrationOn);
	dos.close();
	
	g = bas.toByteArray();
	recordStore = RecordStore.openRecordStore("HiScore",true);

	// add 1 creates the first record in a new store. Every later save overwrites record 1. Any
	// failure drops the save.
	if (add == 1) recordStore.addRecord(g,0,g.length); else recordStore.setRecord(1,g,0,g.length);
	
	recordStore.closeRecordStore();
	
	} catch (Exception e) {}
	}
	
	private void loadAssets(){
	// Table indices follow the file layout, not the order of reading. Each call reopens the file.
	menuTargets = readByteTable(7);
	endDelays = readByteTable(8);
	spriteSizes = readShortTable(9);
	readByteTable(10);
	introSizes = readShortTable(11);
	introData = readByteTable(12);
	readShortTable(13);
	mapData = readByteTable(14);
	typoData = readByteTable(15);
	typoSizes = readShortTable(16);
	charWidths = readByteTable(17);
	defaultScores = readIntTable(18);
	barSize = readByteTable(19);
	protaData = readByteTable(20);
	protaSizes = readShortTable(21);
	protaHitbox = readShortTable(22);
	frameOffsets = readShortTable(23);
	hitOffsets = readShortTable(25);
	animTable = readByteTable(26);
	shotSizes = readShortTable(27);
	shotData = readByteTable(30);
	bubbleSizes = readShortTable(28);
	bubbleData = readByteTable(31);
	bubbleScores = readShortTable(32);
	paletteA = readByteTable(33);
	paletteB = readByteTable(34);
	baseSpeeds = readIntTable(35);
	speedSteps = readIntTable(36);
	playArea = readShortTable(29);
	fondoData = readByteTable(37);
	backgroundIndex = readByteTable(38);
	paletteIndexA = readByteTable(39);
	helpIcons = readByteTable(40);
	mapPositions = readShortTable(41);
	tileSizes = readShortTable(42);
	blockData = readByteTable(44);
	iconSizes = readShortTable(43);
	iconData = readByteTable(45);
	varSizes = readShortTable(46);
	variosData = readByteTable(47);
	enemySizes = readShortTable(48);
	enemyData = readByteTable(56);
	flyerFrameCounts = readByteTable(52);
	patrolFrameCounts = readByteTable(53);
	speedX = readByteTable(49);
	speedY = readByteTable(50);
	patrolPath = readByteTable(54);
	groundFrameCounts = readByteTable(51);
	loopPath = readByteTable(55);
	patrolTransforms = readIntTable(57);
	levelTimes = readShortTable(58);
	startPositions = readByteTable(59);
	spawnWeights = readByteTable(60);
	spawnPositions = readByteTable(61);
	levelParams = readByteTable(62);
	bonusLevels = readByteTable(63);
	bubbleCounts = readByteTable(64);
	dropRates = readByteTable(65);
	bubbleLayout = readShortTable(66);
	
	try
	{
	recordStore = RecordStore.openRecordStore("HiScore", true);
	
	// A new store gets the default records with "***" names, level 0 and sound and vibration on,
	// and is then saved as record 1.
	if (recordStore.getNumRecords() == 0) {
	for (int i=0;i < 5; ++i) { scores[i] = defaultScores[i]; names[i] = "***"; }
	
	topLevel = 0; soundOn = 1; vibrationOn = 1;
	
	recordStore.closeRecordStore();
	saveScores((byte)1);
	} else {
	byte[] d = recordStore.getRecord(1);
	
	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(d));
	
	for (int i=0;i < 5; ++i) { scores[i] = dis.readInt(); names[i] = dis.readUTF(); }
	
	topLevel = dis.readInt(); soundOn = dis.readInt(); vibrationOn = dis.readInt();
	
	dis.close(); recordStore.closeRecordStore();
	}
	
	} catch (Exception e) {}
	
	try {
	DataInputStream ims;
	// /sound.bin holds the tunes back to back in fixed sizes: 129, 114, 49, 48, 26, 35 and 84
	// bytes, read in that order.
	byte[] m = new byte[129];
	ims = new DataInputStream(getClass().getResourceAsStream("/sound.bin"));
	ims.readFully(m);
	titleMusic = new Sound(m, Sound.FORMAT_TONE);
	
	m = new byte[114];
	ims.readFully(m);
	menuMusic = new Sound(m, Sound.FORMAT_TONE);
	
	m = new byte[49];
	ims.readFully(m);
	winMusic = new Sound(m, Sound.FORMAT_TONE);
	
	m = new byte[48];
	ims.readFully(m);
	loseMusic = new Sound(m, Sound.FORMAT_TONE);
	
	m = new byte[26];
	ims.readFully(m);
	effectSound = new Sound(m, Sound.FORMAT_TONE);
	
	m = new byte[35];
	ims.readFully(m);
	cheatSound = new Sound(m, Sound.FORMAT_TONE);
	
	m = new byte[84];
	ims.readFully(m);
	endSound = new Sound(m, Sound.FORMAT_TONE);
	ims.close();
	
	// The beep is a plain tone of 1047 Hz for 500 ms.
	beep = new Sound(1047, 500L);
	}
	catch (IOException e)
	{
	}
	
	try {
	DataInputStream dis = new DataInputStream ( getClass().getResourceAsStream("/paletas.bin") );
	palette = new short[1056];
	
	// 1056 palette entries, read as big-endian shorts.
	for (int i=0;i < 1056;i++) palette[i] = dis.readShort();
	
	} catch (Exception e) {}
	
	introSprites = new SpriteSet(null,"/topgam_total.bin", (short)3,(short) 0, introData, introTransparent, (byte)6, introSizes);
	
	// The font sprite is built last. Every drawText call depends on it, as do the menus and the
	// loading screen.
	typoSprite = new SpriteSet(null, "/typo.bin", (short)91, (short)0, typoData, typoTransparent, (byte)8, typoSizes);
	}
}
