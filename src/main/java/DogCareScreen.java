/*
 * Loads the game's packed data from the "/l" resource into per-dog tables, builds the menus
 * including a four-slot dog list, and keeps one save slot per dog inside each profile byte array.
 * onStart reads every table in a fixed stream order, then waits for the menu state before showing
 * the start menu. Picking an unlocked dog (ids 1000 to 1003) calls startGame, which copies that
 * dog's record through loadSelectedDog and creates a fresh GameScreen. onEnterGame restores the
 * dog's slot into GameScreen's static fields and onLeaveGame writes those fields back in the same
 * order, so the two must change together. unlockedDogs is a bitmask shared by the save code, the
 * dog menu and the selection handler.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DogCareScreen extends GameCanvas {

	/**
	 * Fixes at four the size of menuItems, dogScores, introTextIds and the slots in every profile,
	 * independent of the dog count read from the data file.
	 */
	private final static int DOGS_COUNT 			= 4;


	/**
	 * Ranges 0 to 100; addLoadProgress clamps it, and drawProgressBar scales it to 79 pixels.
	 */
	public static int loadProgress = 0;
	/**
	 * While true, addLoadProgress repaints and onPaintDone draws the loading text and bar instead
	 * of the menu overlays.
	 */
	public static boolean isLoading = false;

	/**
	 * One colour per row of the four-row progress bar, used for the part not yet filled.
	 */
	public final static int[] barShadowColors = { 0x000000, 0x000000, 0x404040, 0x808080 };
	/**
	 * One colour per row for the filled part of the progress bar.
	 */
	public final static int[] barColors = { 0xD1E0FF, 0xD1E0FF, 0xADC0E7, 0x86A5E2 };

	public static final int[] menuItemOrder = { 0, 2, 1, 3 };


	// --- Dog data, read from file ---
	public int levelCount;
	/**
	 * Read as a short and narrowed to a byte; it sizes the per-dog tables and the dog menu.
	 */
	public static byte totalDogCount;
	public byte[][] gateTypeTables;
	public byte[][] gateIdTables;
	public byte[] currentGateTypes;
	public byte[] currentGateIds;
	public short[][] decorSpriteIds;
	public short[] dogScores;
	public int[] defaultObjectTable;
	public short[][] unlockActors;
	public short[] currentDecorSpriteIds;
	public byte[] currentGateRows;
	public byte[][] gateRowTables;
	public static short[] miniGamePlayerSpriteIds;
	/**
	 * Record layout by offset: 0 arrival script, 1 home level, 2 dog sprite, 3 enemy sprite, 4 and
	 * 5 companion x and y, 6 companion sprite, as loadSelectedDog reads it.
	 */
	public short[] dogRecords;			// 7 fields per dog

	public short[] slotIds;
	/**
	 * Filled by dog index during loading, so it has room for at most four dogs.
	 */
	public static short[] introTextIds = new short[ DOGS_COUNT ];


	public static byte arrowSpriteId;
	public static byte effectSpriteId;


	public static int panelArrowSpriteId;


	// --- Selected dog data ---
	public static byte selectedDogIndex;
	/**
	 * Bit i set means dog i can be chosen: 3 unlocks dogs 0 and 1, 1 only dog 0, and the 15 set by
	 * code "85*" unlocks all four.
	 */
	public byte unlockedDogs;
	public byte homeLevel;
	public short arrivalScript;
	public int dogSpriteId, enemySpriteId, companionSpriteId;
	public short companionX, companionY;


	/**
	 * Groups of six shorts passed to drawSpriteRegions; when the data holds no tag-2 record it
	 * stays null and drawItemFrame draws image 20 whole.
	 */
	private short[] spriteRegions;

	public MenuItem[] menuItems;

	public boolean loadSplashPicture;


	/**
	 * Copies the selected dog's seven record fields and table references into the working fields;
	 * for example dog 2 reads dogRecords[14] to dogRecords[20]. It needs the tables onStart loads,
	 * and startGame calls it before creating the GameScreen.
	 */
	private void loadSelectedDog() {
		int offset = selectedDogIndex * 7;
		homeLevel = (byte) dogRecords[offset + 1];
		arrivalScript = dogRecords[offset];
		dogSpriteId = dogRecords[offset + 2];
		enemySpriteId = dogRecords[offset + 3];
		companionX = dogRecords[offset + 4];
		companionY = dogRecords[offset + 5];
		companionSpriteId = dogRecords[offset + 6];
		currentDecorSpriteIds = decorSpriteIds[selectedDogIndex];
		currentGateIds = gateIdTables[selectedDogIndex];
		currentGateTypes = gateTypeTables[selectedDogIndex];
		currentGateRows = gateRowTables[selectedDogIndex];
	}


	/** Reads a short array from the stream (length as short, then each short). */
	public static final short[] readShortArray( DataInputStream dis ) throws Exception {
		// The length is a signed short, so a negative value throws NegativeArraySizeException,
		// which the caller's catch absorbs.
		short[] a = new short[ dis.readShort() ];

		for( int j = 0; j < a.length; j++ )
			a[ j ] = dis.readShort();

		return a;
	}


	/** Reads a byte array from the stream (length as short, then raw bytes). */
	public static final byte[] readByteArray( DataInputStream dis ) throws Exception {
		// Same length rule as readShortArray; readFully throws if the stream ends before the array
		// is full.
		byte[] a = new byte[ dis.readShort() ];

		dis.readFully( a );

		return a;
	}


	/**
	 * Starts with dogs 0 and 1 unlocked, or only dog 0 in the demo build; loadScores later
	 * replaces this from the profile.
	 */
	public DogCareScreen( GMIDlet midlet ) {
		super( midlet );

		backgroundColor = 0xFFFFFF;
		unlockedDogs = 3;
		if( DEMO )
			unlockedDogs = 1;
	}


	/**
	 * Every read below depends on the one before it, so the stream order must match the data file
	 * exactly; any exception ends the whole method silently at the outer catch. The four
	 * addLoadProgress calls add 20 each, 80 in all.
	 */
	public final void onStart() {
		long _startTime = System.currentTimeMillis();

		System.out.println( "loading...." );
		// The wait loop further down polls state until it becomes 2, so it starts at -3 while
		// loading runs.
		state = -3;
		prepareLoading();
		requestRepaint();

		try {
			DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/l" ) );
			addLoadProgress( 20 );

			// Load images
			byte imageCount = dis.readByte();
			// The second header byte is read and discarded.
			dis.readByte();

			GMIDlet.allocImages( imageCount );

			// The first two images are read regardless of the count
			GMIDlet.readImage( dis, 0 );
			// Image 1 is also drawn by onLoadFailed and released at the end of this method.
			GMIDlet.readImage( dis, 1 );
			for( int j = 2; j < imageCount; j++ )
				GMIDlet.readImage( dis, j );

			// Read here but used by no other code in this class.
			levelCount = dis.readByte();


			// Flats sets
			short setCount = dis.readShort();
			// Each colour table is a short count followed by that many ints.
			GameScreen.colorsTop = new int[ setCount ];
			for( int j = 0; j < GameScreen.colorsTop.length; j++ )
				GameScreen.colorsTop[ j ] = dis.readInt();

			setCount = dis.readShort();
			GameScreen.colorsBottom = new int[ setCount ];
			for( int j = 0; j < GameScreen.colorsBottom.length; j++ )
				GameScreen.colorsBottom[ j ] = dis.readInt();


			arrowSpriteId = dis.readByte();

			effectSpriteId = dis.readByte();


			readShortArray( dis ); // not needed

			slotIds = readShortArray( dis );

			GameScreen.counterSpriteId = dis.readShort();
			// Zeroed rather than read from the data.
			GameScreen.cellSize = 0;
			panelArrowSpriteId = dis.readByte() & 0xFF;
			// The byte is scaled by 1024/70 with integer division; for example a stored 35 gives
			// (35 << 10) / 70 = 35840 / 70 = 512.
			GameScreen.statInterval = ( ( dis.readByte() & 0xFF ) << 10 ) / 70;
			GameScreen.idleTimeout = ( ( dis.readByte() & 0xFF ) << 10 ) / 70;


			// Counts tagged records: each begins with a tag byte; tags 0 and 1 are followed by one
			// ignored byte, tags 2 and 3 by a short array. Any other tag reads nothing more, so
			// the byte after it is taken as the next tag.
			short dataSize = dis.readShort();

			for( int j = 0; j < dataSize; j++ ) {
				switch( dis.readByte() ) {
				case 0:
					dis.readByte();
					break;

				case 1:
					dis.readByte();
					break;

				case 2:
					spriteRegions = readShortArray( dis );
					break;

				case 3:
					miniGamePlayerSpriteIds = readShortArray( dis );
					break;
				}
			}


			// Load dogs

			totalDogCount = (byte) dis.readShort();

			// All per-dog tables are sized from totalDogCount, while dogRecords is one flat array
			// of seven shorts per dog.
			decorSpriteIds = new short[ totalDogCount ][];
			gateTypeTables = new byte[ totalDogCount ][];
			gateIdTables = new byte[ totalDogCount ][];
			gateRowTables = new byte[ totalDogCount ][];
			unlockActors = new short[ totalDogCount ][];
			dogRecords = new short[ totalDogCount * 7 ];


			int record;

			// Per dog the stream holds: a decor short array, the seven record fields, gate id,
			// type and row byte arrays, an intro text id, an unlock actor array and one discarded
			// short. The current* fields end up pointing at the last dog's tables until
			// loadSelectedDog reassigns them.
			for( byte j = 0; j < totalDogCount; j++ ) {

				record = ( j * 7 );

				currentDecorSpriteIds = readShortArray( dis );
				decorSpriteIds[ j ] = currentDecorSpriteIds;

				// Read dog properties
				dogRecords[ record++ ] = dis.readShort();
				// The homeLevel byte is sign-extended, while the three following fields are unsigned
				// (0 to 255).
				dogRecords[ record++ ] = dis.readByte();
				dogRecords[ record++ ] = (short) ( dis.readByte() & 0xFF );
				dogRecords[ record++ ] = (short) ( dis.readByte() & 0xFF );
				// Companion x and y stay signed shorts.
				dogRecords[ record++ ] = dis.readShort();
				dogRecords[ record++ ] = dis.readShort();
				dogRecords[ record ] = (short) ( dis.readByte() & 0xFF );

				currentGateIds = readByteArray( dis );
				gateIdTables[ j ] = currentGateIds;

				currentGateTypes = readByteArray( dis );
				gateTypeTables[ j ] = currentGateTypes;

				currentGateRows = readByteArray( dis );
				gateRowTables[ j ] = currentGateRows;

				introTextIds[ j ] = dis.readShort();

				unlockActors[ j ] = readShortArray( dis );
				dis.readShort();
			}


			// Each object entry packs room, kind, actor index and an optional owner into one int.
			short objectCount = dis.readShort();
			defaultObjectTable = new int[ objectCount ];

			GameScreen.objectTable = new int[ objectCount ];

			// Worked packing: room 2, kind 3, actorIndex 5, owner 1 give 5 | 3 << 22 | 2 << 26 | 1
			// << 29 = 683671557; an owner of 4 or more sets bit 31 and makes the entry negative.
			for( int j = 0; j < objectCount; j++ ) {
				byte room = dis.readByte();
				byte kind = dis.readByte();
				byte actorIndex = dis.readByte();

				byte owner = 0;

				// The optional block is read only when its short count is positive. Its first byte
				// is discarded and its second byte supplies owner.
				if( dis.readShort() > 0 ) {
					dis.readByte();
					owner = dis.readByte();
				}

				// The low 11 bits come from actorIndex (a byte, so in practice only its
				// sign-extended bits). Bits 22 to 25 come from kind's low nibble, bits 26 to 28
				// from room's low three bits, and bits 29 to 31 from owner.
				defaultObjectTable[ j ] = actorIndex & 0x7FF | ( kind & 0xF ) << 22 | ( room & 7 ) << 26 | ( owner & 7 ) << 29;
			}


			// The working table starts as a copy so the defaults stay intact; onEnterGame copies
			// them again before applying a slot's saved changes.
			System.arraycopy( defaultObjectTable, 0, GameScreen.objectTable, 0, defaultObjectTable.length );


			// Load sound
			Sound.load( dis );

			dis.close();


			// Load states
			boolean initNewState = loadState();
			// The flag is captured before it is cleared, so the stored flag begins at 0 while
			// soundSetting keeps the loaded value.
			soundSetting = hasFlag( 3 );
			setFlag( 3, 0 );

			boolean showLanguageMenu = loadLanguages();
			// Set only around this one call so that onLanguageSet loads the splash picture at
			// startup and not on later language changes.
			loadSplashPicture = true;
			onLanguageSet();
			loadSplashPicture = false;
			addLoadProgress( 20 );

			// A failure here ends only the sprite loading; the catch lets startup continue with
			// whatever templates were stored.
			try {
				GMIDlet.openResource( "/spr", getClass() );
				int icons = GMIDlet.readResourceByte() & 0xFF;

				MenuItem.setIconCount( icons );
				MenuItem.loadIcons();

				short templateCount = GMIDlet.readResourceShort();

				MenuItem.allocItems( templateCount );

				for( int j = 0; j < templateCount; j++ ) {
					MenuItem item = new MenuItem();

					item.id = j;
					item.load();

					MenuItem.items[ j ] = item;
					updateSplash( _startTime );
				}
				GMIDlet.closeResource();
				addLoadProgress( 20 );

			} catch( Exception ex ) {}


			// Builds the dog slot sprites now; releaseAll then frees the shared templates.
			setupMenuItems( true, false );
			updateSplash( _startTime );

			MenuItem.releaseAll();
			addLoadProgress( 20 );
			isLoading = false;

			updateSplash( _startTime );
			loadTexts();
			updateSplash( _startTime );


			// Create menu
			createMenu( 4, null );


			// Sleeps 20 ms per pass and keeps the splash animated until the menu state reaches 2.
			while(  state != 2 ) {
				updateSplash( _startTime );
				try {
					Thread.sleep( 20 );
				}
				catch( Exception ex ) {}
			}


			loadScores();

			showStartMenu( initNewState, showLanguageMenu );

			// Once the start menu is up, image 1 and the splash picture are dropped, so
			// onLoadFailed draws nothing from then on.
			GMIDlet.images[ 1 ] = null;
			splashPicture = null;

		} catch( Exception e ) {}
	}


	private void prepareLoading() {
		isLoading = true;
		resetLoadProgress();
		loadSplash();
	}


	public Image splashPicture;
	public static String[] gameTexts;

	public final void onLanguageSet() {
		try {
			// A language code found inside this string selects localized resources; for example
			// code "bp" opens "/sp__bp" and "/mb__bp", any other code the plain "/sp" and "/mb".
			String localizedCodes = "SN;BP".toLowerCase();
			// A negative languageIndex falls back to entry 0.
			byte currentLanguage = languageIndex < 0 ? 0 : languageIndex;


			if( loadSplashPicture ) {
				DataInputStream dis;
				if( localizedCodes.indexOf( languageCodes[ currentLanguage ] ) < 0 )
					dis = new DataInputStream( this.getClass().getResourceAsStream( "/sp" ) );
				else
					dis = new DataInputStream( this.getClass().getResourceAsStream( "/sp" + "__" + languageCodes[ currentLanguage ]) );

				splashPicture = GMIDlet.readImage( dis, -1 );
				dis.close();
			}


			DataInputStream dis;
			if( localizedCodes.indexOf( languageCodes[ currentLanguage ] ) < 0 )
				dis = new DataInputStream( this.getClass().getResourceAsStream( "/mb") );
			else
				dis = new DataInputStream( this.getClass().getResourceAsStream( "/mb" + "__" + languageCodes[ currentLanguage ]) );

			GMIDlet.images[ 14 ] = GMIDlet.readImage( dis, -1 );
			dis.close();


			// Slot 0 shares the image just loaded into slot 14.
			GMIDlet.images[ 0 ] = GMIDlet.images[ 14 ];

		} catch( Exception e ) {}
	}


	/**
	 * With load set, builds one sprite per slot id and swaps entries 1 and 2, so dog 1 shows the
	 * sprite of slotIds[2] and dog 2 that of slotIds[1]. Without load, unloads each existing
	 * sprite and drops the array. With unload set, it also frees all templates afterwards.
	 */
	private void setupMenuItems( boolean load, boolean unload ) {
		if( load ) {
			menuItems = new MenuItem[ DOGS_COUNT ];
		}

		MenuItem item;
		for( int j = 0; j < DOGS_COUNT; j++ ) {
			if( load ) {
				menuItems[ j ] = GameScreen.createSprite( slotIds[ j ], true, 41, false );
				menuItems[ j ].drawMode = 1;
				menuItems[ j ].colorIndex = 0;
			} else {
				if( menuItems != null && menuItems[ j ] != null )
					MenuItem.unload( menuItems[ j ].id );
			}
		}


		if( load ) {
			item = menuItems[ 1 ];
			menuItems[ 1 ] = menuItems[ 2 ];
			menuItems[ 2 ] = item;

		} else
			menuItems = null;

		if( unload )
			MenuItem.releaseAll();
	}


	/**
	 * Dog names and other game texts are read before super continues with the rest of the stream;
	 * if reading fails, gameTexts keeps its old value and super still runs.
	 */
	public final void loadExtraTexts( DataInputStream dis ) {
		try {
			gameTexts = GMIDlet.readStrings( dis );
		} catch( Exception e ) {}

		super.loadExtraTexts( dis );
	}


	public final void handleKey( int keyCode ) {
		super.handleKey( keyCode );

		// Keys reach the code entry only while the current menu carries flag 0x20000.
		if( currentMenu == null ) return;
		if( ( currentMenu.flags & 0x20000 ) != 0 )
			CodeEntry.handleKey( keyCode );
	}


	public final void addLoadProgress( int i ) {
		if( phase == 4 || isLoading ) {
			// Clamps instead of adding; for example 90 plus 20 yields 100.
			if( ( loadProgress + i ) > 100 ) {
				loadProgress = 100;
			} else
				loadProgress += i;
			requestRepaint();
		}
	}


	public final static void resetLoadProgress() {
		loadProgress = 0;
	}


	/**
	 * The bar is 79 pixels wide and four rows tall, centred on xpoz by the 39-pixel shift, inside
	 * an 81 by 6 black border. For example loadProgress 50 fills (79 * 50) / 100 = 39 pixels of
	 * each row with barColors and draws the rest with barShadowColors.
	 */
	public static final void drawProgressBar( int xpoz, int ypoz ) {
		xpoz -= 39;
		int progress = ( 79 * loadProgress ) / 100;

		graphics.setColor( 0 );
		graphics.fillRect( xpoz - 1, ypoz - 1, 81, 6 );

		int h = 0;
		for( int j = 0; j < 4; j++ ) {
			// Filled rows are drawn only once more than one pixel is filled.
			if( progress > 1 ) {
				graphics.setColor( barColors[ h++ ] );
				graphics.drawLine( xpoz, ypoz, xpoz + progress - 1, ypoz );
			}
			if( progress < 79 ) {
				graphics.setColor( barShadowColors[ j ] );
				graphics.drawLine( xpoz + progress, ypoz, xpoz + 79 - 1, ypoz );
			}
			ypoz++;
		}
	}


	public final void onPaintDone() {
		Graphics g = GMIDlet.graphics;
		// While loading, this draws text 31 and the bar 33 pixels above the bottom and returns
		// before currentMenu is read.
		if( phase == 4 || isLoading ) {
			g.translate( 0, -g.getTranslateY() );
			Painter.drawText( 3, GameCanvas.texts[ 31 ], 0, screenHeight - 33, Graphics.BOTTOM | Graphics.HCENTER );

			drawProgressBar( 0, screenHeight - 33 );
			return;
		}

		// In code entry mode, up and down arrows go above and below the cursor and left and right
		// arrows to either side, from images 3 and 28.
		if( (currentMenu.flags & 0x20000 ) != 0 ) {
			CodeEntry.paint( currentMenu );
			Image upDownArrows = GMIDlet.images[ 3 ];
			Image leftRightArrows = GMIDlet.images[ 28 ];

			int arrowHalfWidth = upDownArrows.getWidth() >> 1;
			int arrowY = getHeight() - g.getTranslateY() - ( upDownArrows.getHeight() >> 1 );

			GMIDlet.drawImageTransformed( upDownArrows, -arrowHalfWidth, arrowY, 1, 2, 0, 1 );

			arrowY -= leftRightArrows.getHeight();

			GMIDlet.drawImageTransformed( leftRightArrows, -arrowHalfWidth - (leftRightArrows.getWidth() >> 1), arrowY, 2, 1, 0, 0 );
			GMIDlet.drawImageTransformed( leftRightArrows, -arrowHalfWidth + upDownArrows.getWidth(), arrowY, 2, 1, 1, 0 );

			GMIDlet.drawImageTransformed(	upDownArrows, -arrowHalfWidth, arrowY - (upDownArrows.getHeight() >> 1), 1, 2, 0, 0 );
		}

		// Any of these four menu flags shows a profile name at the top left: the current profile
		// for flag 0x80000, otherwise the saved one.
		if( (currentMenu.flags & 0x100000 ) != 0
			|| (currentMenu.flags & 0x1000000 ) != 0
			|| (currentMenu.flags & 0x40000 ) != 0
			|| (currentMenu.flags & 0x80000 ) != 0 ) {

			g.translate( -g.getTranslateX(), -g.getTranslateY() );
			Painter.drawText( 2,
							(( currentMenu.flags & 0x80000 ) != 0
								? getProfileName( currentProfile )
								: getProfileName( savedProfile ) ),
							3, 3, Graphics.TOP | Graphics.LEFT
			);
		}
	}


	public final void drawSplash() {
		super.drawSplash();
	}


	public final void onLoadFailed() {
		Image image;

		// Draws only while image 1 is still loaded: a light blue fill, image 1 centred at the top
		// and the splash picture directly below it.
		if( ( image = GMIDlet.images[ 1 ] ) != null ) {
			int w = screenWidth;
			int h = screenHeight;

			graphics.setColor( 0xCEDDFF );
			graphics.fillRect( 0, 0, w, h );

			w >>= 1;
			graphics.drawImage( image, w, 0, Graphics.TOP | Graphics.HCENTER );

			if( splashPicture != null )
				graphics.drawImage( splashPicture, w, image.getHeight(), Graphics.TOP | Graphics.HCENTER );
		}
	}


	/** Draws regions of an image; each region takes six values: source x, y, width, height and target x, y. */
	public static final void drawSpriteRegions( Graphics g, Image image, int x, int y, short[] a, int offset, int size ) {
		// size counts shorts, so 12 means two regions taken from a[offset] to a[offset + 11].
		size /= 6;

		int i, b;

		for( int j = 0; j < size; j++ ) {
			b = j * 6 + offset;
			// i keeps the source x index while b walks on through source y, width, height and the
			// two target offsets, which are added to x and y.
			i = b; b++;

			g.drawRegion( image, a[ i ], a[ b ], a[ ++b ], a[ ++b ], Sprite.TRANS_NONE, a[ ++b ] + x, a[ ++b ] + y, Graphics.TOP | Graphics.LEFT );
		}
	}

	public final void drawBackground() {
		super.drawBackground();
	}


	public final void onReset() {
		mainMenu.layout();
	}

	/**
	 * Active entries get a highlight, either image 20 centred or two regions from spriteRegions
	 * picked by entry kind: offset 0 for labelled and list entries, offset 12 for dog list
	 * entries. For dog entries it also draws the score bar, the slot sprite and the lock image.
	 */
	public final void drawItemFrame( Graphics g, int alignment, Menu menu, MenuEntry entry, boolean active ) {
		if( active ) {
			if( spriteRegions == null ) {
				int xpoz = ( screenWidth - GMIDlet.imageWidth( 20 ) ) >> 1;
				if( ( alignment & 1 ) != 0 )
					xpoz -= screenWidth >> 1;

				GMIDlet.drawImage( 20, xpoz, 0, Graphics.TOP | Graphics.LEFT  );
			} else {
				int xpoz = ( screenWidth - 220 ) >> 1;

				if( ( alignment & 1 ) != 0 )
					xpoz -= screenWidth >> 1;
				else
					xpoz -= menu.textX;

				Image image = GMIDlet.images[ 20 ];

				if( entry.labelId > -1 )
					drawSpriteRegions( g, image, xpoz, 26, spriteRegions, 0, 12 );
				else
					if( ( menu.flags & 0x1000000 ) != 0 )
						drawSpriteRegions( g, image, xpoz + entry.width - 10, 16, spriteRegions, 12, 12 );
					else
						if( ( menu.flags & FLAGS_LIST_BACKGROUND ) != 0 )
							drawSpriteRegions( g, image, xpoz, entry.height / 2, spriteRegions, 0, 12 );
						else
							drawSpriteRegions( g, image, xpoz, entry.height - 4, spriteRegions, 0, 12 );
			}
			if( (menu.flags & 0x1000000 ) != 0 ) {
				// Dog entries carry id 1000 plus the dog index, so the index selects a bit in
				// the unlocked mask.
				int dogIndex = entry.id - 1000;

				// For example dogIndex 2 gives mask 4, which the default mask 3 does not contain,
				// so that dog is drawn as locked.
				int i = ( 1 << dogIndex );

				if( ( unlockedDogs & i) != 0 ) {
					GMIDlet.drawImage( 26, 120,  21, Graphics.TOP | Graphics.LEFT  );
					i = 0;
					// The fill is scaled to 53 pixels; a score of 50 gives (53 * 50) / 100 = 26
					// pixels.
					GameScreen.drawProgressBar( 	148, 30,
							17, 53, (53 * dogScores[ dogIndex ] ) / 100,
							0, -1, 0 );
				}
			}


		}

		if( ( menu.flags & 0x1000000 ) != 0 ) {
			int dog_num = entry.id - 1000;
			boolean trap = ( ( unlockedDogs & ( 1 << dog_num) ) == 0 );


			if( menuItems != null && menuItems[ dog_num ] != null ) {
				MenuItem item = menuItems[ dog_num ];

				// Animation 40 plays only for the highlighted unlocked dog; all other dog entries
				// use 41.
				int animation = active && !trap ?  40 : 41;

				if( item.animation != animation )
					item.setAnimation( animation );

				item.update();
				item.draw( 32, 42 );
			}

			if( trap )
				GMIDlet.drawImage( 27, 176,  20, Graphics.TOP | Graphics.LEFT  );
		}


	}


	/**
	 * Commands that super.createMenu builds only get their styles and extras set here; commands 5
	 * and 32, for which super returns null, are built from scratch. Command 32 is the dog list,
	 * whose entry ids 1000 plus the dog index onItemSelected and drawItemFrame rely on.
	 */
	public final Menu createMenu( int command, Menu lastMenu ) {

		Menu result;
		if( ( result = super.createMenu( command, lastMenu ) ) != null )  {

			Vector entries = null;
			int n = 0;
			MenuEntry entry;

			switch( command ) {
			case 1:
			case 2:
			case 8:
			case 10:
			case 15:
			case 19:

				result.leftCommand.style = 16;

				result.rightCommand.style = 17;

				break;

			case 3:

				{
					int[] itemPack = new int[ 2 ];
					itemPack[ 0 ] = 65;
					itemPack[ 1 ] = 64;

					entry = new MenuEntry( 0, itemPack, null );

					entry.labelId =  54;
					entry.id = 1100;
					// Each toggle starts from its stored flag and onItemSelected writes it back:
					// flag 8 for id 1100, flag 16 for id 1101.
					entry.selection = hasFlag( 8 );
					result.addEntry( entry, entry.id );
				}

				{
					int[] itemPack = new int[ 2 ];
					itemPack[ 0 ] = 22;
					itemPack[ 1 ] = 21;
					entry = new MenuEntry( 0, itemPack, null );

					entry.labelId = 62;
					entry.id = 1101;
					entry.selection = hasFlag( 16 );

					result.addEntry( entry, entry.id );
				}

				entries = result.entries;
				int entryCount = entries.size();
				for( n = 0; n < entryCount; n++ ) {
					entry = (MenuEntry) entries.elementAt( n );
					entry.style = 24;
				}

				result.rightCommand.style = 23;


				result.layout();
				break;

			case 4:
			{
				result.flags |= 0x100000;

				entry = new MenuEntry( 4,
						null, GMIDlet.images[ 16 ] );

				entry.labelId = 15;
				result.leftCommand = entry;

				result.layoutType = -1;

				result.layout();

				break;
			}

			case 6:
				entry = new MenuEntry( 0, 15 );
				entry.style = 16;
				result.leftCommand = entry;
				result.layout();
				break;

			case 9:
				result.rightCommand.style = 23;

				if( result.leftCommand != null )
					result.leftCommand.style = 18;

				result.flags |= 0x100;
				break;

			case 13:
				result.rightCommand.style = 23;
				break;

			case 14:
			case 17:
				entries = result.entries;
				n = entries.size();
				for( int i = 0; i < n; i++ ) {
					entry = (MenuEntry) entries.elementAt( i );

					entry.style = 16;
				}

				result.rightCommand.style = 23;

				result.layout();

				if( command == 14 ) {
					// Preselects the saved profile, so the list must hold more than savedProfile
					// entries.
					result.selectedIndex = savedProfile;
					result.selectedEntry = (MenuEntry) result.entries.elementAt( savedProfile );
				}

				break;

			case 16:
				result.leftCommand.style = 16;
				result.rightCommand.style = 23;
				break;
			}
			return result;
		}


		switch( command ) {
		case 5:
			result = new Menu( getWidth() - 10, getHeight(), 0, -1 );
			result.flags |= 1;
			result.anchor = 17;
			result.textX = ( mainMenu.width >> 1 ) + 5;
			result.layout();
			break;

		case 32:
			result = new Menu( getWidth() - 10, getHeight(), 0, -1 );
			result.flags |= 0x1000001;

			result.anchor = 20;
			result.textX = 5;
			result.itemAnchor = 16;

			for( int i = 0; i < totalDogCount; i++ ) {
				// Dog names start at text 128, the same base addScoreLine uses.
				MenuEntry menuEntry = result.addItem( 0, gameTexts[ 128 + i] );

				menuEntry.id = 1000 + i;
				menuEntry.width = 74;
				menuEntry.height = 20;
			}

			result.listener = this;

			MenuEntry menuEntry = new MenuEntry( 0, 15 );
			menuEntry.style = 16;

			MenuEntry backEntry = new MenuEntry( 3, 14, mainMenu );
			backEntry.style = 23;

			result.rightCommand = backEntry;
			result.leftCommand = menuEntry;
			result.layout();
			break;
		}
		return result;
	}


	/**
	 * For example pos 0 uses label 57 and sets texts[57] to "1. " followed by the profile name, a
	 * space and the dog's name.
	 */
	public final void addScoreLine( Menu menu, int pos ) {
		MenuEntry entry = menu.addItem( 1, Integer.toString(scores[ pos ] ) );

		entry.labelId = 57 + pos;
		entry.font = 3;

		// The score line reads as rank, profile name and dog name; dog names come from gameTexts
		// starting at index 128.
		texts[ 57 + pos] = Integer.toString( pos + 1 ).concat( ". " ).concat( getProfileName( scoreProfiles[ pos ] ) ).concat( " " ).concat( gameTexts[ 128 + scoreDogs[ pos ] ] );
	}


	public final void onItemSelected( MenuEntry cmd, Menu menu ) {
		if( cmd == null )
			return;

		// Leaving the game is handled before super: the slot is written by onLeaveGame while
		// gameScreen still exists, then the screen is shut down, the profiles saved, scores reread
		// and the dog sprites rebuilt.
		if( cmd.id == 6 ) {
			setCurrentMenu( mainMenu );

			gameScreen.clearInput();
			onLeaveGame();
			gameScreen.shutdown();
			gameScreen = null;
			saveState();
			loadScores();
			setupMenuItems( true, true );
			return;
		}

		super.onItemSelected( cmd, menu );

		switch( cmd.id ) {
		case 12:
		{
			Menu dogMenu = createMenu( 32, menu );
			dogMenu.layout();
			setCurrentMenu( dogMenu );
			break;
		}

		case 58:
		case 62:
			loadScores();
			break;

		// Dog selection
		case 1000:
		case 1001:
		case 1002:
		case 1003:
			int i = cmd.id - 1000;
			// A locked dog's entry does nothing.
			if( ( unlockedDogs & ( 1 << i ) ) != 0 ) {

				selectedDogIndex = (byte) i;

				startGame( true );
			}
			break;

		case 1100:
			setFlag( 8, cmd.selection );

			// A flag value of 0 gives speed 6 and 1 gives 12; the scroll step follows it.
			GameScreen.cursorSpeed = (byte) ( 6 * ( hasFlag( 8 ) + 1 ) );

			GameScreen.scrollStep = GameScreen.cursorSpeed;
			break;

		case 1101:
			setFlag( 16, cmd.selection );
			break;

		// In the demo build this stops the game, frees the sprites and shows the demo message.
		case 1200:
			if( DEMO ) {
				phase = 3;
				state = 2;

				Sound.stop();
				if( gameScreen != null ) {
					gameScreen.shutdown();
					gameScreen = null;
				}

				setupMenuItems( true, true );
				showDemoMessage();
			}
			break;
		}
	}


	/**
	 * Clears every static save table so nothing carries over from the last dog; onEnterGame
	 * refills them from the slot. Setting phase 4 with progress at 0 makes onPaintDone show the
	 * loading bar.
	 */
	private void startGame( boolean needRefreshItems ) {
		if(  needRefreshItems )
			setupMenuItems( false, true );

		if( gameScreen != null ) {

			gameScreen.shutdown();
			gameScreen = null;
		}


		loadSelectedDog();

		GameScreen.flagBits = 0;
		GameScreen.levelFlags = null;
		GameScreen.levelFlagCount = 0;
		GameScreen.eventData = null;
		GameScreen.eventDataCount = 0;
		GameScreen.flagTable = null;
		GameScreen.flagCount = 0;
		GameScreen.slotTable = null;
		GameScreen.slotCount = 0;
		gameScreen = new GameScreen( this );


		gameScreen.arrivalScript = arrivalScript;
		gameScreen.targetItem = -1;
		GameScreen.stats = null;
		currentLevel = homeLevel;


		setCurrentMenu( createMenu( 5, null ) );


		resetLoadProgress();
		phase = 4;

	}


	public static int lastCommand = -1;


	/** Codes are three characters: two digits, then a digit that selects an event or '*' for a cheat. */
	public final void onCodeEntered( String entry ) {
		// A '*' in third place gives ('*' - '0') & 0xFF = 250, the cheat marker; a digit gives 0
		// to 9.
		short subtype = (short) ( ( entry.charAt( 2 ) - '0' ) & 0xFF );
		short number = (short) ( 10 * ( ( entry.charAt( 0 ) - '0' ) & 0xFF ) + ( ( entry.charAt( 1 ) - '0' ) & 0xFF ) );

		if( subtype == 250 ) {
			if( entry.equals( "56*" ) ) {
				if( GameScreen.actionMode != -1 ) {
					GameScreen.actionSkipped = true;
					gameScreen.finishAction();
				}
			} else if( entry.equals( "11*" ) ) {
				GameScreen.characterType = 0;
			} else if( entry.equals( "12*" ) ) {
				GameScreen.characterType = 1;
			} else if( entry.equals( "13*" ) ) {
				GameScreen.characterType = 2;
			} else if( entry.equals( "14*" ) ) {
				GameScreen.characterType = 3;
			} else if( entry.equals( "15*" ) ) {
				GameScreen.characterType = 4;
			} else if( entry.equals( "21*" ) ) {
				gameScreen.clearHover( 5 );
			} else if( entry.equals( "85*" ) ) {
				unlockedDogs = 15;
			} else if( entry.equals( "99*" ) ) {
				GameScreen.stats[ 4 ] = 99;
			} else if( entry.equals( "64*" ) ) {
				lastCommand = -1;
				gameScreen.restartLevel();
			} else if( entry.equals( "88*" ) ) {
				System.out.println( " -----------------------------------------------------------------------" );
				System.out.println( " ENERGY  = " + GameScreen.stats[ 0 ] );
				System.out.println( " FOOD    = " + GameScreen.stats[ 1 ] );
				System.out.println( " HAPPY   = " + GameScreen.stats[ 2 ] );
				System.out.println( " CLEAN   = " + GameScreen.stats[ 3 ] );
				System.out.println( " TOP DOG = " + GameScreen.stats[ 4 ] );
				System.out.println( " -----------------------------------------------------------------------" );
			}

			// Any cheat code whose number is below 11 sets the first four stats to ten times it;
			// for example "07*" gives 70, and codes such as "56*" never reach this because their
			// numbers are 11 or more.
			if( number < 11 )
				for( int j = 0; j < 4; j++ )
					GameScreen.stats[ j ] = (short) ( number * 10 );
			return;
		}


		if( gameScreen != null ) {
			// Event codes are keyed as number * 10 + subtype; for example "133" is number 13,
			// subtype 3, key 133, which changes to level 13 with variant 3.
			switch( subtype + ( number * 10 ) ) {
			case 0:
			case 10:
			case 20:
			case 30:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:

			case 80:
			case 81:
			case 82:
			case 83:
			case 84:

			case 90:

			case 100:
			case 101:

			case 110:

			case 120:
			case 130:

			case 133:
			case 134:
				GameScreen.bonusCount = 55;
				GameScreen.variant = subtype;
				gameScreen.changeLevel( number, (short) 0, (short) 0 );

				break;

			// "162" goes to level 16 - 10 = 6 with variant 2 + 10 = 12.
			case 162:
				GameScreen.bonusCount = 55;
				GameScreen.variant = subtype + 10;
				gameScreen.changeLevel( (short) ( number - 10 ), (short) 0, (short) 0 );

				break;
			}
		}
	}


	/**
	 * Parses the saved profile: one unlock mask byte, then per dog a two-byte length and its slot.
	 * A mask of -1 marks a profile with no slots and zeroes every score; a missing profile becomes
	 * exactly that one byte.
	 */
	private void loadScores() {

		if( dogScores == null)
			dogScores = new short[ DOGS_COUNT ];

		try {
			if( profileData[ savedProfile ] == null ) {
				profileData[ savedProfile ] = new byte[ 1 ];
				profileData[ savedProfile ][ 0 ] = (byte) 255;
			}

			DataInputStream din = new DataInputStream( new ByteArrayInputStream( profileData[ savedProfile ] ) );

			unlockedDogs = din.readByte();


			if( unlockedDogs == -1 ) {
				for( int j = 0; j < DOGS_COUNT; j++ )
					dogScores[ j ] = 0;

			} else {
				for( int j = 0; j < DOGS_COUNT; j++ ) {

					// Size of this dog's slot; what is not read below gets skipped
					short size = din.readShort();

					// Slots shorter than 10 bytes hold no saved game, like the one-byte
					// placeholders onLeaveGame writes.
					if( size < 10)
						dogScores[ j ] = 0;
					else {
						din.readShort();
						din.readShort();
						size -= 4;

						din.readInt();
						size -= 4;

						byte statCount = din.readByte();
						size -= 1;

						short[] values = new short[ statCount ];

						for( int i = 0; i < statCount; i++ ) {
							values[ i ] = din.readShort();

							size -= 2;
						}

						// The score is stat 4; with five stats the bytes consumed are 4 + 4 + 1 +
						// 10 = 19, and the rest of the slot is skipped below.
						dogScores[ j ] = values[ 4 ];
					}

					while( size > 0 )
						size -= din.skipBytes( size );

				}
			}
			din.close();
		} catch( Exception ex ) {}

		// Masks below 3, including the -1 of an empty profile, are raised to the default.
		if( unlockedDogs < 3 ) {
			unlockedDogs = 3;

			if( DEMO )
				unlockedDogs = 1;
		}

	}


	/**
	 * Reads the selected dog's slot in the exact order onLeaveGame writes it. Without a profile of
	 * at least two bytes, or with a slot under 10 bytes, the game keeps the fresh defaults
	 * startGame set.
	 */
	public final void onEnterGame() {
		if(  gameScreen == null )
			return;

		DataInputStream din;

		System.arraycopy( defaultObjectTable, 0, GameScreen.objectTable, 0, defaultObjectTable.length);

		if( profileData[ savedProfile ] == null || profileData[ savedProfile ].length < 2 )
			return;
		else {
			din = new DataInputStream( new ByteArrayInputStream( profileData[ savedProfile ] ) );
		}

		try {
			unlockedDogs = din.readByte();

			if( unlockedDogs < 3 ) {
				unlockedDogs = 3;

				if( DEMO )
					unlockedDogs = 1;
			}


			// Skip the slots of the dogs before the selected one
			for( int j = 0; j < selectedDogIndex; j++ ) {
				// Each earlier slot is skipped by its length prefix, looping because skipBytes may
				// skip fewer bytes than asked.
				for( short slotLength = din.readShort(); slotLength > 0; slotLength -= din.skipBytes( slotLength ) ) {}
			}

			if( din.readShort() < 10)
				return;

			gameScreen.targetItem = din.readShort();
			gameScreen.savedTargetItem = din.readShort();
			gameScreen.totalPoints = din.readInt();

			byte count = din.readByte();


			if( GameScreen.stats == null || count != GameScreen.stats.length )
				GameScreen.stats = new short[ count ];

			for( int j = 0; j < count; j++ )
				GameScreen.stats[ j ] = din.readShort();

			GameScreen.playerPositions = new short[ count = din.readByte() ];
			for( int j = 0; j < count; j++ )
				GameScreen.playerPositions[ j ] = din.readShort();

			GameScreen.companionPositions = new short[ count = din.readByte() ];
			for( int j = 0; j < count; j++ )
				GameScreen.companionPositions[ j ] = din.readShort();

			currentLevel = din.readByte();

			// Positions are stored as x, y pairs per level, so level 3 uses indexes 6 and 7.
			GameScreen.playerPositions[ currentLevel * 2 ] = din.readShort();

			GameScreen.playerPositions[ currentLevel * 2 + 1 ] = din.readShort();

			GameScreen.companionPositions[ currentLevel * 2 ] = din.readShort();

			GameScreen.companionPositions[ currentLevel * 2 + 1 ] = din.readShort();


			GameScreen.savedClip[ 0 ] = din.readInt();
			GameScreen.savedClip[ 1 ] = din.readInt();
			GameScreen.savedClip[ 2 ] = din.readInt();
			GameScreen.savedClip[ 3 ] = din.readInt();


			GameScreen.actionMode = -1;


			GameScreen.hasSavedClip = true;

			GameScreen.lastKey = currentLevel;

			GameScreen.completedActions = din.readInt();
			GameScreen.flagBits = din.readInt();
			GameScreen.levelFlagCount = din.readShort();
			// These tables are allocated once with fixed sizes and then reused; the counts read
			// from the slot index into them.
			if( GameScreen.levelFlags == null )
				GameScreen.levelFlags = new short[ 256 ];
			for( int j = 0; j < GameScreen.levelFlagCount; j++ )
				GameScreen.levelFlags[ j ] = din.readShort();
			GameScreen.flagCount = din.readShort();
			if( GameScreen.flagTable == null )
				GameScreen.flagTable = new short[ 128 ];
			for( int j = 0; j < GameScreen.flagCount; j++ ) {
				short change = din.readShort();
				GameScreen.flagTable[ j ] = change;
				// Low 12 bits select the cell and the rest the action, sign-extended by the shift:
				// 0x2005 marks cell 5 with action 2, 0x1005 turns its highlight on and 0x0005
				// turns it off.
				int cell = change & 0xFFF;
				int action = change >> 12;


				if( action == 2 )
					GameScreen.objectTable[ cell ] = 469762048;
				else
					GameScreen.setCellHighlight( cell, action == 1 );
			}
			GameScreen.eventDataCount = din.readShort();
			if( GameScreen.eventData == null )
				GameScreen.eventData = new int[ 128 ];
			for( int j = 0; j < GameScreen.eventDataCount; j++ )
				GameScreen.eventData[ j ] = din.readInt();
			GameScreen.slotCount = din.readShort();
			if( GameScreen.slotTable == null )
				GameScreen.slotTable = new int[ 256 ];
			for( int j = 0; j < GameScreen.slotCount; j++ )
				GameScreen.slotTable[ j ] = din.readInt();


			gameScreen.arrivalScriptStarted = true;

			din.close();
		} catch( Exception ex ) {}
	}

	/**
	 * Serializes the running game into a slot, then rebuilds the whole profile with that slot in
	 * the selected dog's position and the other dogs' slots copied unchanged.
	 */
	public final void onLeaveGame() {
		if(  gameScreen == null )
			return;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream ( baos );

		try {
			dos.writeShort( gameScreen.targetItem );
			dos.writeShort( gameScreen.savedTargetItem );
			dos.writeInt( gameScreen.totalPoints );

			int count = GameScreen.stats.length;
			dos.writeByte( count );
			for( int j = 0; j < count; j++ )
				dos.writeShort( GameScreen.stats[ j ] );

			count = GameScreen.playerPositions.length;
			dos.writeByte( count );
			for( int j = 0; j < count; j++ )
				dos.writeShort( GameScreen.playerPositions[ j ] );

			count = GameScreen.companionPositions.length;
			dos.writeByte( count );
			for( int j = 0; j < count; j++ )
				dos.writeShort( GameScreen.companionPositions[ j ] );

			// The fifth record field differs by scene type but always has the same shape: one
			// byte, four shorts and four ints. onEnterGame reads that shape back into playerPositions,
			// companionPositions and savedClip.
			if( GameScreen.gameMode == 0 ) {
				// In mode 0 the live sprite positions and clip bounds are saved; other modes save
				// the stored entries for previousLevel.
				dos.writeByte( currentLevel );
				dos.writeShort( gameScreen.playerSprite.x );
				dos.writeShort( gameScreen.playerSprite.y );

				dos.writeShort( gameScreen.companionSprite.x );
				dos.writeShort( gameScreen.companionSprite.y );

				dos.writeInt( gameScreen.clipTop );
				dos.writeInt( gameScreen.clipLeft );
				dos.writeInt( gameScreen.bottomBound );
				dos.writeInt( gameScreen.clipRight );
			}
			else {
				dos.writeByte( gameScreen.previousLevel );
				dos.writeShort( GameScreen.playerPositions[ gameScreen.previousLevel * 2 ] );
				dos.writeShort( GameScreen.playerPositions[ gameScreen.previousLevel * 2 + 1 ] );
				dos.writeShort( GameScreen.companionPositions[ gameScreen.previousLevel * 2 ] );
				dos.writeShort( GameScreen.companionPositions[ gameScreen.previousLevel * 2 + 1 ] );

				dos.writeInt( GameScreen.savedClip[ 0 ] );
				dos.writeInt( GameScreen.savedClip[ 1 ] );
				dos.writeInt( GameScreen.savedClip[ 2 ] );
				dos.writeInt( GameScreen.savedClip[ 3 ] );
			}

			dos.writeInt( GameScreen.completedActions );

			dos.writeInt( GameScreen.flagBits );

			dos.writeShort( GameScreen.levelFlagCount );
			for( int j = 0; j < GameScreen.levelFlagCount; j++ )
				dos.writeShort( GameScreen.levelFlags[ j ] );

			dos.writeShort( GameScreen.flagCount );
			for( int j = 0; j < GameScreen.flagCount; j++ ) {
				dos.writeShort( GameScreen.flagTable[ j ] );
			}
			dos.writeShort( GameScreen.eventDataCount );
			for( int j = 0; j < GameScreen.eventDataCount; j++ ) {
				dos.writeInt( GameScreen.eventData[ j ] );
			}
			dos.writeShort( GameScreen.slotCount );
			for( int j = 0; j < GameScreen.slotCount; j++ ) {
				dos.writeInt( GameScreen.slotTable[ j ] );
			}
			dos.flush();
			dos.close();

			// The score is recorded only when the slot was written without an exception.
			insertScore( gameScreen.totalPoints, (byte) savedProfile, selectedDogIndex );


		} catch( Exception ex ) {}
		byte[] newSlotData = baos.toByteArray();
		// 9 is one mask byte plus four two-byte lengths; for a new 60-byte slot in an empty
		// profile the total is 9 + 3 + 60 = 72.
		int profileSize = 9, p = 1;

		// Profile layout: unlocked mask, then per dog a two-byte length and the slot data
		byte[][] gameSlots = new byte[ DOGS_COUNT ][];
		byte[] oldProfile;
		// A profile longer than 8 bytes is read as four length-prefixed slots; otherwise the other
		// dogs get one-byte placeholder slots, which loadScores and onEnterGame treat as empty.
		if( (oldProfile = profileData[ savedProfile ] ) != null && oldProfile.length > 8 ) {
			for( int i = 0; i < DOGS_COUNT; i++ ) {
				// Lengths are stored high byte first; 300 is stored as 1 and 44.
				int slotLength = ( oldProfile[ p++ ] & 0xFF ) * 256;
				slotLength += oldProfile[ p++ ] & 0xFF;

				if( i != selectedDogIndex ) {
					gameSlots[ i ] = new byte[ slotLength ];
					System.arraycopy( oldProfile, p, gameSlots[ i ], 0, slotLength );
				} else
					gameSlots[ i ] = newSlotData;

				p += slotLength;
				profileSize += gameSlots[ i ].length;
			}
		}else {
			for( int j = 0; j < DOGS_COUNT; j++ ) {
				if( j != selectedDogIndex )
					gameSlots[ j ] = new byte[ 1 ];
				else
					gameSlots[ j ] = newSlotData;

				profileSize += gameSlots[ j ].length;
			}
		}
		p = 0;
		byte[] newProfile = new byte[ profileSize ];

		newProfile[ p++ ] = unlockedDogs;

		for( int i = 0; i < DOGS_COUNT; i++ ) {
			newSlotData = gameSlots[ i ];

			// The two bytes hold lengths up to 65535.
			newProfile[ p++ ] = (byte) ( newSlotData.length / 256);
			newProfile[ p++ ] = (byte) ( newSlotData.length % 256);

			System.arraycopy( newSlotData, 0, newProfile, p, newSlotData.length );

			p += newSlotData.length;
		}

		profileData[ savedProfile ] = newProfile;

		System.gc();
		Thread.yield();
	}
}
