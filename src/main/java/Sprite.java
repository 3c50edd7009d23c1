/*
 * Builds a sprite's frame images and frame data from a resource path and a packed flags value.
 * Bits 8-11 of flags override the frame count, and bit 7 means the supplied short array is used as
 * frameData directly. A trailing '*' or '?' in the path marks the sprite as looping or one-shot,
 * takes the frame count from the remaining flags, and loads no images. Otherwise a single frame is
 * loaded with Image.createImage. Multiple frames are read through Game.engine's stream calls and
 * then sliced from the sheet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Sprite
{
	public short[] frameData;
	public int frameCount;
	public Image[] frames;
	public boolean loops = false;
	public boolean oneShot = false;
	public String baseName;
	public boolean mirrored;

	public Sprite( InputStream inputstream, String path, int flags, int drawX, byte[] solidList, boolean[] indexList, byte offset, short[] nmtList )
	{
		// The stream, drawX and offset arguments are not used. The array arguments fill
		// loadFrames' parameters in positional order, so solidList becomes spriteList.
		loadFrames( path, flags, solidList, indexList, nmtList, false );
	}

	public Sprite( InputStream inputstream, String path, int flags, int drawX, byte[] solidList, boolean[] indexList, byte offset, short[] nmtList, boolean mirror )
	{
		loadFrames( path, flags, solidList, indexList, nmtList, mirror );
	}

	private void loadFrames( String path, int flags, byte[] spriteList, boolean[] solidList, short[] spriteIndexList, boolean mirror )
	{
		boolean frameDataNull = false;
		String name = path;
		frameCount = 1;
		if ( ( flags & 0xF00 ) != 0 ) {
			// For example, flags 0x305 gives frameCount 3 and leaves flags 5.
			frameCount = ( flags & 0xF00 ) >> 8;
			flags &= 0xFF;
		}
		if ( ( flags & 0x80 ) == 128 ) {
			flags &= 0x7F;
			frameDataNull = true;
		}
		mirrored = mirror;
		String suffix;
		if ( ( suffix = name.substring( name.length() - 1, name.length() ) ).compareTo( "*" ) == 0 ) {
			loops = true;
			baseName = name.substring( 0, name.length() - 1 );
			frameCount = flags;
		} else if ( suffix.compareTo( "?" ) == 0 ) {
			oneShot = true;
			baseName = name.substring( 0, name.length() - 1 );
			frameCount = flags;
		} else if ( suffix.compareTo( "+" ) == 0 ) {
			baseName = name.substring( 0, name.length() - 1 );
			name = baseName;
		}
		if ( !loops && !oneShot ) {
			frames = new Image[frameCount];
			if ( frameCount == 1 ) {
				try {
					// If loading fails, the exception is swallowed and frames[0] stays null.
					frames[0] = Image.createImage( name.toString() );
				} catch ( Exception e ) {}
			} else {
				InputStream str = Game.engine.openStream( name.toString() );
				// The header, table and game-data reads must run in this order before any frames
				// are sliced.
				Game.engine.readHeader( str );
				Game.engine.readTable( str );
				Game.loadGameData( str );
				for ( int i = 0; i < frameCount; i++ ) {
					frames[i] = Game.engine.sliceFrame( Game.cols, Game.rows, i );
				}
				Game.engine.closeStream();
			}
			if ( frameDataNull ) {
				frameData = spriteIndexList;
			} else {
				if ( spriteIndexList == null ) {
					frameData = Game.buildFrameData( spriteIndexList, flags, frames[0] );
					return;
				}
				// The list holds pairs, so 8 entries give a count of 4.
				frameData = Game.buildFrameData( spriteIndexList, spriteIndexList == null ? flags : spriteIndexList.length >> 1, frames[0] );
			}
		}
	}
}
