import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class MainCanvas extends Canvas implements CommandListener, Runnable
{
    
    private int blinkCounter = 0;      
    public static int ACTION_FIRE = 0;   
    public static int defaultMode = 2;  
	
	
	private boolean dirty;
    
    Font plainFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,     Font.SIZE_MEDIUM );
    Font titleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,      Font.SIZE_LARGE  );
    Font boldFont  = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,      Font.SIZE_LARGE  );
    Font scoreFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,      plainFont.getSize() );
    Font smallFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,     Font.SIZE_SMALL  );   
    Font smallBoldFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_SMALL  );   
    Font defaultFont = plainFont;
    
    
    private Image background;
    private String backgroundName;
    private boolean compactLayout;
    private int canvasWidth;                  
    private int cursorX;               
    private int centerX;
    private int centerY;
    private int baseX;
    private int panelBottom;
    private int anchorX;
    private int areaHeight;
    private int anchorY;
    private int bottomEdge;
    int centerX2;
    int centerY2;
    
    private static final int[] columnOffsets = { 17, 41 };
    private static final int[] rowOffsets = { 53, 26 };
	
	static final int[] anchorX2 = { scaleWidth( 140 ) };
	static final int[] anchorOffsets = { scaleHeight( 105 ) };
   
	int[] columnWidths = new int[ columnOffsets.length ];
	
	int[] columnHeights = new int[ rowOffsets.length ];
  
    private Vector pendingMessages = new Vector(); 
	private int idleFrames;
	
    String statusText;
    String[] labels2;    
    int labelCount;  
    private Font currentFont;                  
	
	static final NameCount taskSet = new NameCount( "al", 10 );
    static final NameCount STYLE_MEDIUM = new NameCount( "bk", 3 );
    static final NameCount dynamicSet = new NameCount( "bl", 5 );
    static final NameCount STYLE_ACCENT = new NameCount( "fj", 5 );
    static final NameCount FADE_OUT = new NameCount( "hh", 2 );
    static final NameCount weatherSet = new NameCount( "hj", 2 );
    static final NameCount starSet = new NameCount( "hf", 10 );
    static final NameCount plantSet = new NameCount( "hg", 10 );
    static final NameCount STYLE_TINY = new NameCount( "hi", 4 );
    
    int gcCounter = 0;
    
    static final Random random = new Random();
    
    private short[] cellX;	
	private short[] cellY;
	private byte[] cellType;
	private int[] cellValue; 		
	private short[] cellWidth;
    private short cellHeight[];
    private int advanceTurn; 	  
	
	
    private String buildMenu;
    private ScrollableText clearMenu;
    private Image[] loadMenuImages;
    

    private static final String[] imageKeys = { "md" };
    

    private TextLabel[] buildWidgets;         
	private ShopItem[] labels;
    private boolean[] currentName;
    private int activeField;       
    
    private int extraCount;
    private String[] loadRecords;      
    

    private int labelOffset;                  
    private Font labelFont;         
    private int labelColor;            

    private String[] hudText = new String[ 2 ];
    private int[] hudTimes  = new int[ 2 ];    
    
    
    private DigitField assets;
    
    protected final void sizeChanged( int w, int h )
    {
        // cursorX holds the canvas height, not an x position.
        canvasWidth = w;
        cursorX = h;
        
        centerX = canvasWidth >> 1;
        centerY = cursorX >> 1;
        final int minY = 0;
         
        // the play area is 176x176, centred on the canvas and leaving room for a status line below
        baseX = Math.max( minY, Math.min( (cursorX-176) >> 1, (cursorX-176 - /*status text height*/defaultFont.getHeight()) ) );
        panelBottom = baseX + 176;     
        
        anchorX = (canvasWidth-176) >> 1;
        // areaHeight holds the panel's right edge, anchorX + 176.
        areaHeight = anchorX + 176;
        
        centerX2 = anchorX + 88;
        centerY2 = baseX + 88;
        
        // True when the space under the panel is shorter than one text line.
        compactLayout = (h - panelBottom) < defaultFont.getHeight();  
        
        // Column and row positions depend on anchorX and baseX, so they must be recomputed after
        // every size change.
        computePositions();
    }
    
	
	/**
	 * The product is computed in int before widening, so it wraps once ticks exceeds about 32.5
	 * million.
	 */
	private static long toScaledTicks( final int ticks )
	{ 
		return ticks * 66;    // ~15 FPS
    }
	
	private static long  fromScaledTicks( final int ticks )
	{
		// Integer division truncates: 130 gives 1.
		return ticks / 66;
	}
	
	
    private void clearScreen( Graphics g, int color )
    {		
	  g.setClip(0,0,canvasWidth, cursorX);
	  g.setColor( color );
	  g.fillRect( 0, 0, canvasWidth, cursorX );
	  
	  dirty = false;
	 }
    
    private void fillPanel( Graphics g, int color )
    {	    	
	  g.setColor( color );
	  g.fillRect( anchorX, baseX, 176, 176 );
    }	
    
    
    private void fillOutsidePanel( Graphics g )
    {
		// Borders are repainted only while dirty. clearScreen resets the flag after painting the
		// whole canvas.
		if (dirty) 
		{      
            g.setClip(0,0,canvasWidth, cursorX);
                	  
            g.setColor(0x000000);     
        
            // top
            final int lcy =canvasWidth, lch = baseX, lcx = 0;
            if ( lcy > 0  && lch > 0 )
    		  g.fillRect( lcx, 0, lcy, lch ); 
                	      
            // bottom    
            final int rDelta = cursorX-panelBottom;		          
            
            if ( lcy > 0 && rDelta > 0 )
                g.fillRect( lcx, panelBottom, lcy, rDelta ); 
          
            // left
            final int lcx2 = anchorX, lcw = cursorX, lcy2 = 0;
            if ( lcx2 > 0 && lcw > 0 )
    		  g.fillRect( lcy2, 0, lcx2, lcw );      
            
            // right
            int rSpace = canvasWidth - areaHeight;		          
            if (rSpace > 0 && lcw > 0)
                g.fillRect( areaHeight, 0, rSpace, lcw ); 
        }
    }
    
	private void computePositions() 
	{
		for ( int i = 0;  i < columnOffsets.length;   i++ ) columnWidths[i] = offsetX( columnOffsets[i] );

		for ( int i = 0;  i < rowOffsets.length;   i++ ) columnHeights[i] = offsetY( rowOffsets[i] );
	}
    
    private int offsetX( int base ) {
        return anchorX + base;
    }
    
    private int offsetY( int base ) { 
        return baseX + base;
    }
    
    private static int scaleWidth( int width ) {
        return width;
    }
    
    private static int scaleHeight( int height ) {
        return height;
    }
    
    private void drawCenteredImage( Graphics g, Image image )
    {     
          // Anchor 3 centres the image both ways on the point.
          g.drawImage( image, centerX, centerY, 3 );
    }
    
    private void drawPanelImage( Graphics g, Image image )
    {
    	g.drawImage( image, centerX2, centerY2, 3 );
    }
    
    private void drawBackground( Graphics g, int color )
    {
        fillPanel(  g, color );
        
    	if( background != null )
    		drawPanelImage( g, background );      	
    }
	
    private void releaseBackground()
    {
        background = null; 
        
        // Only images obtained by name go back to ImageCache. One passed to setBackground is just
        // dropped.
        if ( backgroundName != null ) 
        {
            ImageCache.releaseImage( backgroundName );
            backgroundName = null;
        }
    }
    
    private void setBackground( Image image )
    {        
        if ( image != background )
        {                
            releaseBackground();    
            background = image;
        }
    }
    
    private void loadBackground( String name )
    {        
        // Compares references, not contents, so an equal but distinct String still releases and
        // reloads the image.
        if ( name != backgroundName )
        {                
            releaseBackground();    
            if ( name != null )
            {
                background = ImageCache.getImage( name );
                backgroundName = name;
            }
        }
    }
    
	private void addWidget( AnimatedItem delta ) 
	{
        pendingMessages.addElement( delta );   
	}
	
	private void markTick() 
	{
		idleFrames = blinkCounter;
	}
	
	private void disposeWidgets() 
	{
		// Each item is released before the vector is emptied.
		final int loopSize = pendingMessages.size();
			
		for ( int i = 0;  i < loopSize;  i++ )
		{
			(  (AnimatedItem)  pendingMessages.elementAt( i )  ).release();
		}
			
		pendingMessages.removeAllElements();   
	}
	
	private void paintWidgets( Graphics g ) 
	{
		drawBackground( g, 0x000000 );
			
		// Frames elapsed since the last markTick, passed to every item so they animate in step.
		final int delta = blinkCounter - idleFrames;
		
		final int loopSize = pendingMessages.size();
		
		for ( int i = 0;  i < loopSize;  i++ )	((AnimatedItem) pendingMessages.elementAt( i )).advanceAndPaint( g, delta );                              
			
	}
	
	private void addLabel( String s, int x, int y, int width, int height, int destX, int transitMs, int flags )
    {
        // The label starts destX to the right of x, moves to x + transitMs with the given flags,
        // then settles at x.
        final AnimatedItem m = new SlidingLabel( s,  x + destX,  y,  width,  height );
        m.addStep( x + transitMs, y, flags );
        m.addStep( x, y, 1 );
        addWidget( m );
    }

    private void addStyledLabel( String text, Font font, int x, int y, int width, int height, int color, int destY, int x2, int flags )
    {
        final AnimatedItem s = new SlidingStyledLabel( text, font, x, y + destY, width, height, color );
        s.addStep( y + x2, width, flags );
        s.addStep( y, width, 1 );
        addWidget( s );
    }

    private void showMenu( String title, String menu, String[] labels, boolean hasselected, int selected )
	{	
		loadBackground( title );	
		this.statusText = menu;
		this.labels2 = labels; 
		if ( !hasselected )
			this.labelCount = selected; 
		this.currentFont = boldFont;
        
        showMessage( Resources.get( 118 ) );
    }

    private void clearMenu() 
	{
		this.labels2 = null;
		this.statusText = null;   		 
		setBackground( null );  	
	}

    private void paintMenu( Graphics g )
	{				
		final WrappedText  st = new WrappedText( offsetX(10), offsetY(50), scaleWidth(150), scaleHeight(80), currentFont, 0xffffff );
        st.setText( statusText );                        
        
	    final int lineHeight = lineHeight();
        
        // Total block height is the menu lines plus the wrapped status text plus one blank line
        // after it. The block is centred on offsetY(93). Example: 3 items, a 16 px line and 32 px
        // of text give 96, so the top is 48 above that point.
        final int totalHeight = lineHeight*labels2.length + st.getContentHeight() + (statusText != null ? lineHeight : 0);
        st.top = offsetY(93) - (totalHeight >> 1);
        
        if ( statusText != null )
            st.paint( g );       

		g.setFont( plainFont );
        
		int menuY = st.top + st.getContentHeight() + (statusText != null ? lineHeight : 0); 
		paintMenuItems(g, menuY, lineHeight);
        
	} 
	
	private void paintMenuItems( Graphics g, int menuY, int lineHeight)
	{			
		for ( int i = 0;  i < labels2.length;  i++,  menuY += lineHeight ){
			if( labels2[ i ] != null )
			{    
				g.setFont(  i != labelCount ?  plainFont  : scoreFont );
				g.setColor(  i != labelCount ?  0xffffff : 0xfff080 );
						
				// Anchor 17 is HCENTER|TOP.
				g.drawString( labels2[ i ], centerX2, menuY, 17 );     // 1|16
			}
		}	
    }
    
    // Returns true when an option was chosen
    private boolean handleKey( int key, int sweepMode )
	{	  
        // Navigation keys only act in the ACTION_FIRE mode, and never with an empty list. UP and
        // DOWN return false; only FIRE on a non-null entry returns true.
        if( sweepMode == ACTION_FIRE  &&  labels2.length > 0 ) 
        {            
            switch ( key )
            {
				case Canvas.UP: 
			   
				// The clamped start stops the search after one full lap when every entry is null.
				final int st = Math.min( labelCount,  labels2.length-1 );
					  
					do
					{   
						// Post-decrement: from 0 this wraps to the last entry.
						if ( labelCount-- <= 0 )                             
							labelCount = labels2.length - 1;                        
					}
					while (  labels2[ labelCount ] == null  &&  labelCount != st
					);

				return false; 			   
			   
				case Canvas.DOWN:
			   
				final int st2 = Math.min( labelCount,  labels2.length - 1 );
					  
				do
				{   
					if ( ++labelCount >= labels2.length )          
						 labelCount = 0;
				}
				while ( labels2[ labelCount ] == null  &&  labelCount != st2 );

				return false; 
			   
				case Canvas.FIRE: // confirm current selection

                    return ( labelCount < labels2.length  &&
                        labels2[ labelCount ] != null ); 
			   
				default:
					break;
                }            
        }    
		return false;
	}
	
	
	private void selectFirstEnabled()
	{
		// Clamps the selection into range, then searches backwards with wrap-around for a non-null
		// entry. If all are null it ends where it began.
		if ( labels2 != null  &&  labels2.length > 0 )
		{
			final int st = Math.min( labelCount,  labels2.length - 1 );
			
			labelCount = Math.min( labelCount, labels2.length-1 );
			labelCount = Math.max( labelCount, 0 );
			
			do
			{
				if( labels2[ labelCount ] != null )
				{
					break;
				} 
				
				if ( labelCount-- <= 0 )
					 labelCount = labels2.length-1;
			}
			while ( labelCount != st );
		}	  
		
	}
	
     /**
      * Maps a non-negative 31-bit random value into 0..n-1 by scaling rather than modulo. The
      * product is taken as a long so x*n cannot overflow. Example: n = 10 and x = 2^30 gives
      * (2^30*10)>>31 = 5. n = 0 always yields 0.
      */
     private static int randomBelow(Random r, int n) 
    {
        long x = r.nextInt() & 0x7FFFFFFF;
        return (int) ((x*n) >> 31);
    }
       
    private static int randomIndex( int range ){
        return randomBelow (random, range );
    }
    
    private static int randomInRange( int min, int max ){
        return min + randomBelow (random, max-min+1 );
    }
    
    /**
     * Ints are stored as decimal text. Each write appends a record, so reads must use record ids
     * in the order they were written, starting from the store's first id.
     */
    private static void writeInt( RecordStore recordstore, int i)
    	throws RecordStoreException
    	{
    	String s = Integer.toString( i );
    	writeString( recordstore, s );
    }
    
    private static void writeString( RecordStore recordstore, String s)
    	throws RecordStoreException{
    	byte bytes[] = s.getBytes();
    	recordstore.addRecord(bytes, 0, bytes.length);
    }
    
    private static void writeBoolean( RecordStore recordstore, boolean b)
    	throws RecordStoreException{
    	byte bytes[] = new byte[1];
    	bytes[0] = b ? (byte)1 : (byte)0;
    	recordstore.addRecord(bytes, 0, bytes.length);
    }
    
    private static int readInt( RecordStore recordstore, int i)
    	throws RecordStoreException{
    	String s = readString( recordstore, i );
    	// A null record reads as 0.
    	return s == null ? 0 : Integer.parseInt( s );
    }
    
    private static String readString( RecordStore recordstore, int i) 
    	throws RecordStoreException{
    	byte bytes[] = recordstore.getRecord(i);
		if ( bytes != null )
		{
			return new String( bytes );
		}
		return null;
    }
    
    private static boolean readBoolean( RecordStore recordstore, int i)
    	throws RecordStoreException{
    	byte bytes[] = recordstore.getRecord(i);
    	// Reads the first byte only; a record without bytes throws.
    	return bytes[0] != 0;
    }
    
    
    static void drawTriangle(
        Graphics g,
        int x1, int y1,
        int x2, int y2,
        int x3, int y3 )
    {
        // Edges are drawn as lines in the current colour in addition to the fill.
        g.fillTriangle( x1, y1, x2, y2, x3, y3 );
        g.drawLine( x1, y1, x2, y2 );
        g.drawLine( x2, y2, x3, y3 );
        g.drawLine( x3, y3, x1, y1 );
    }
	
//----------------------------------------------------------------------------- 

	private int lineHeight() { 
    	return measureFontHeight( plainFont );
    }
	
	private static int measureFontHeight( Font font ){
		return font.getHeight();
	}

	
	private void collectGarbage()
	{
		final Runtime rt = Runtime.getRuntime();
		rt.gc();
		
		gcCounter = 0;
	}
	
//----------------------------------------------------------------------------
    
    private void loadPrices()
    {         
        if ( cellX == null )
        {
        	try
			{
				// prices.dat layout: 8 header bytes and one short (both skipped), a group count,
				// one record count per group, one int price per record, one byte length per
				// record, then the concatenated record bytes.
				InputStream is; 
	    	
            	if (  (is = getClass().getResourceAsStream("prices.dat")) == null  )
                	throw new RuntimeException( "Error opening prices.dat" );
				
				DataInputStream  dis = new DataInputStream( is );  
				
				// header, not used
		        dis.readFully( new byte[ 8 ] );			      
		        dis.readShort();    
		        
		        final int numGroups = dis.readShort();
		        cellX = new short[ numGroups ];    
		        cellY = new short[ numGroups ]; 				
					
				// Running totals are shorts, so the record count and the blob size must each stay
				// at or below 32767 or they wrap negative.
				short addedRecords = 0;
					
				for(  int i = 0;  i < numGroups;  i++  ) 
				{				
					final short c; 
						
					// cellX[g] is the first record index of group g and cellY[g] its count.
					// Example: counts 3 and 5 give cellX = {0, 3} and 8 records.
					cellY[i] = ( c = dis.readShort()); 
					cellX[i] = addedRecords;
								
					addedRecords += c;								
				}	
					
				cellValue = new int[ addedRecords ];   	     
					
				for ( int i = 0;  i < addedRecords;  i++ ) 
					cellValue[i] = dis.readInt();		
										    
				// One extra slot so the length of record i is always cellWidth[i+1] -
				// cellWidth[i], the last record included.
				cellWidth = new short[ addedRecords + 1 ]; 
				   
				short bufferSize = 0;
				cellWidth[ 0 ] = bufferSize;
					
				for ( int i = 0;  i < addedRecords;  i++ )    
					cellWidth[ i + 1 ] = (bufferSize += dis.readShort());	
					
				cellType = new byte[ bufferSize ];
		        
		        dis.readFully( cellType );
		        
				final int nmax =  addedRecords;
		        
			   
				// cellHeight starts as the identity permutation and is then shuffled by swapping
				// each slot with a random one. This only runs when cellX is null, so releasePrices
				// forces a fresh load and reshuffle.
				cellHeight = new short[ nmax ];
			   
				for ( int i = 0;  i < nmax;  i++ )   cellHeight[ i ] =  (short) i;
			   
				
				for ( int i = 0;  i < nmax;  i++ )
				{
					final int j = randomIndex( nmax );
				  
					final short temp = cellHeight[ i ];  
					cellHeight[ i ] = cellHeight[ j ];
					cellHeight[ j ] = temp;
				}
			   
				advanceTurn = 0;   
			}
			catch ( IOException e )
		    {
		        throw new RuntimeException( e.getMessage() );
		    }      
        }
    }
	
    private void releasePrices()
    {
        cellX = null;     
        cellY = null;   
        cellType = null;  
        cellWidth = null;
		cellValue = null;
    }
 	
 //----------------------------------------------------------------------------
	
    private ShopItem[] loadItemsByPrice( int nLevel, int price, boolean checkDuplicateNames )
    {
        loadPrices();
        // The argument is used as a 1-based group number: 1 selects group 0.
        final int priceIndex = zeroBased( price );        
        final int xstart = cellX[ priceIndex ];
        final int xend = xstart + cellY[ priceIndex ];
								  
        return pickItems( nLevel, xstart, xend, checkDuplicateNames  );
    }
    
    private ShopItem[] loadItemsInRange( int nLevel, int pmin, int pmax, boolean checkDuplicateNames )
    {
        loadPrices();
        final int xstart = findRecordStart( pmin );
	    // pmax+1 makes the upper bound exclusive, so records priced exactly pmax are included.
	    final int xend  = findRecordStart( pmax+1 );
        
        return pickItems( nLevel, xstart, xend, checkDuplicateNames  );
    }
    
    private ShopItem[] pickItems( int nLevel, int xstart, int xend, boolean checkDuplicateNames )
    {
        final ShopItem[] items = new ShopItem[ nLevel ];
        
        int colIndex = 0;
        
        while ( colIndex < items.length)
        {
			final int i = pickShuffled( xstart, xend );
				
			boolean accepted = true;
			// Rejects a candidate whose price equals that of an item already picked. Names are not
			// compared. The range must hold at least nLevel distinct prices when this is on, or
			// the loop never ends.
			if ( checkDuplicateNames )
			{
				// i is a slot in the shuffled permutation; cellHeight[i] is the record it holds.
				final int gid = cellHeight[i];
                final int v = cellValue[ gid ]; 
                
			    for (  int j = 0;  j < colIndex;  j++  )
			    {				
                    if (  items[ j ].price == v  )
                    {
                        accepted = false;
                        break;
                    }
                }
            }
                            
            if ( accepted ) {       
                final int z = takeShuffled( i );
                items[ colIndex++ ] = readItem( z );
            }
        }
        
        return items;
    }
    
    private static int zeroBased( int rawPrice ){
        return rawPrice-1;
    }
    
    /**
     * Groups are indexed by digit count: group 0 holds prices 1..9, group 1 holds 10..99. Within a
     * group prices must be ascending for the binary search. Example: 250 leaves p = 100 and
     * numDigits = 2.
     */
    private int findRecordStart( int minPrice )
    {
		int numDigits = 0;
        int p = 1, pmax = 10;
        
        while ( minPrice >= pmax )
        {
            p = pmax;
            pmax *= 10;
            ++numDigits;
        }
        
        if ( numDigits >= cellX.length )
            return (cellType.length+1);
        
        // A power of ten is the lowest price its group can hold, so the group start is returned
        // without searching.
        if ( minPrice == p )
            return  cellX[ numDigits ];
        
        int imin = cellX[ numDigits ];
        int imax = imin + cellY[ numDigits ];
        
        while ( imax > imin )  // binary search
        {
		    int i = (imin + imax) >> 1;
			
            final int iPrice = cellValue[i];
			  
			if (iPrice == minPrice) 
            {                 
                final int a = cellX[ numDigits ];
			    
                // Steps back to the first record with this price, since the search may land
                // anywhere in a run of equal prices.
                while ( i > a )  // retrocede
                { 
                    if ( cellValue[ --i ] != iPrice )
                        return (i + 1);
                }
                
                return a;
            }
		    else if (iPrice < minPrice) 
                imin = i + 1;
		    else
                imax = i;
        }
		
        // When the price is absent this is the first record priced above it, or the group end,
        // which equals the next group's start.
        return imin;
    }
    
    private int pickShuffled(
		final int xstart,
        final int xend
    ) {
		// Multiplication binds before the shift, so this is (76*range)>>8, about 30% of the range.
		// Example: range 10 gives 760>>8 = 2, so skip is 0..2. The range must hold at least one
		// shuffled entry or the inner search never ends.
		int skip = randomIndex( 1 + (76*(xend-xstart) >> 8) );
			
		int k = advanceTurn;			
			
		// Starting at advanceTurn, walks cellHeight circularly to the (skip+1)-th entry whose
		// record index lies in [xstart, xend). The trailing ">= 0" test is always true and only
		// serves to advance k with wrap-around.
		do 
        {
			while (  (cellHeight[k] < xstart  ||  cellHeight[k] >= xend)
			   )
			{
                if ( ++k >= cellHeight.length ) k = 0;
			}					
		} while ( skip-- > 0  &&  ( k = ++k >= cellHeight.length ? 0 : k ) >= 0 );
			
		return k;   
    }
    
	/**
	 * Swaps the chosen slot to position advanceTurn and moves advanceTurn past it, so positions
	 * below advanceTurn hold records already handed out. Returns the record index, not the slot.
	 */
	private int takeShuffled( final int i )
	{
	    final short currentCell = cellHeight[i];
		cellHeight[i] = cellHeight[advanceTurn];
		cellHeight[advanceTurn] = currentCell;
					
		++advanceTurn;
        return currentCell;
    }
    
    private ShopItem readItem( final int currentCell )
	{
		final short xCellpos = cellWidth[ currentCell ];
		final int xlen = cellWidth[ currentCell+1 ] - xCellpos;
		
		try
		{
            // Each record's bytes are two modified-UTF-8 strings, name then description.
            final ByteArrayInputStream  bais = new ByteArrayInputStream( cellType, xCellpos, xlen );
			final DataInputStream  dais = new DataInputStream( bais ); 
            
			final String name = dais.readUTF();
            final String desc = dais.readUTF();
            return  new ShopItem( name, desc, cellValue[ currentCell ] );
		} 
        catch (  IOException ioex  ) 
		{
			throw new RuntimeException( ioex.getMessage() );
		}            
    }
        
//-- Upgrade Shop ------------------------------------------------------------
        
    private void enterShop()
	{
		clearMenu = new ScrollableText( offsetX(50), offsetY(78), scaleWidth(118), scaleHeight(75), smallFont, 0x000000 );
		clearMenu.setScrollStep( 1 );
		clearMenu.setArrowsEnabled( true );
		buildMenu = null;  

		loadMenuImages = ImageCache.getImages( imageKeys );
	}
	
	private void leaveShop()
	{
		ImageCache.releaseImages( imageKeys );
		
		loadMenuImages = null;     
		clearMenu = null;
		buildMenu = null;  
	}
        
	private void setPanelTitle( final String s )
	{
		if ( !s.equals( buildMenu ) )
		{
			buildMenu = s;
			clearMenu.setText( s );
			
			showMessage( Resources.get( 125 ) );
		}
	}  
	
	private void paintInfoPanelLow( final Graphics g )
	{
		clearMenu.setHeight( scaleHeight( 75 - smallFont.getHeight() ) - 3 );
		paintPanelFrame( g );
	}
	    

	private void paintInfoPanel( final Graphics g )
	{
		clearMenu.setHeight( scaleHeight( 75 ) );
		paintPanelFrame( g );
	}
	
	private void paintPanelFrame( final Graphics g )
	{
		// Anchor 40 is RIGHT|BOTTOM, so the image's bottom-right corner sits at offsetY(171) in
		// both axes from the panel origin.
		g.drawImage( loadMenuImages[0], offsetX(171), offsetY(171), 40 );
		clearMenu.paint( g );
	}
	
	private boolean handlePanelPointer( int key_code, final int event_key, final int platformEvent )
	{
		return clearMenu.handleKeyPress( event_key, platformEvent );
	}

	private void setShopItems( final ShopItem[]  paramArray, int left, final int top, int width, final int height, final Font paramFont, final int paramColor )
    {
 		labelFont = paramFont;
		labelColor = paramColor;
			
		activeField = 0;   
		labels = paramArray;
		currentName = new boolean[  labels.length  ];
			
		for ( int i = 0;  i < currentName.length;  i++ )
                currentName[i] = false;
			   
		buildWidgets = new TextLabel[  labels.length  ];  
			         
		// Labels start at x >= 1 and are narrowed to fit within 2 px of the right screen edge.
		final int tagX = Math.max( 1, left );
		int tagTop =  top;
		final int width2 = Math.min( width, canvasWidth - tagX - 2 ); 
			   
		labelOffset = width;
			 
		// Rows share the height evenly with integer division; an empty item array divides by zero
		// here.
		final int tlh = height / labels.length;
        final int tagHeight = tlh ;

		for ( int i = 0;  i < labels.length;  i++ )           
		{
			final TextLabel  tag = new TextLabel( tagX, tagTop, width2, tagHeight );
					
			// Only the highlighted row shows its description; the first row starts highlighted.
			if ( i == 0 && labels[i].description.length() != 0 )
                tag.setText(labels[ i ].name + " - " +  labels[ i ].description );
			else
                tag.setText( labels[ i ].name );
					   
			tag.setFont( labelFont );
            
			buildWidgets[ i ] = tag;		   

			tagTop += tlh;               
		}   
        extraCount = 0;
        loadRecords = new String[ labels.length ];  
    }
    
    
	private void clearShopItems()
	{
		buildWidgets = null;
		labels = null;
		currentName = null;
		labelFont = null;  
        loadRecords = null;
	}
           
    
    private void paintShopItems( final Graphics g )
    { 
		// -1 means no row is active; it is set once every item is bought.
		if ( activeField != -1 )
		{   
			final int x =  buildWidgets[ activeField ].getLeft() - 1; 
            final int y =  buildWidgets[ activeField ].getBaselineY() - 1;
            final int width =  buildWidgets[ activeField ].getWidth();
            final int height = buildWidgets[ activeField ].getFontHeight();
            g.setColor( 65280 );
            g.drawRect( x, y, width, height );
		}
		  
		for ( int i = 0;  i < buildWidgets.length;  i++ )                              
		{
			final TextLabel  tag = buildWidgets[ i ];  
			
			tag.setColor( currentName[ i ] ? labelColor : 16777215 ); 
			tag.setScrollEnabled(i == activeField  );
			tag.setEllipsize( i != activeField   );  
			
            // The overlay text is drawn right-aligned labelOffset to the right of the label's left
            // edge, only for bought rows.
            if ( extraCount > 0  &&    loadRecords[ i ] != null  && currentName[ i ] )
			{				
				g.setFont( labelFont );  
				g.setColor( labelColor );  
				g.drawString( loadRecords[ i ], tag.getLeft() + labelOffset, tag.getTop() + 1, Graphics.RIGHT|Graphics.TOP );
			}
			
			tag.paint( g );
		}       
    }
  
    private void setItemProgress( final int percent )
	{
		final long millis = toScaledTicks( percent );
		
		for (  int i = 0;  i < buildWidgets.length;  i++  )
               buildWidgets[ i ].update( millis );       
	}
  
	private void setOverlayLabel( final int index, final String s )
	{        
         if (  activeField != -1  )
            loadRecords[ index ] = s;
         refreshItemWidth( index );
	}
    
	private int itemPrice( int index ) {
		return labels[index].price;
	}
	
	private int totalPrice()
	{
		int i, precio = 0;
		
		for (  i = 0;  i < labels.length;  i++  )
			precio += labels[i].price;		
		return precio;
	}
	
	// sums the prices of items that at least two others cost as much as or more than
	private int sumMiddlePrices()
	{
		int precio = 0;
		
		for (  int i = 0;  i < labels.length;  i++  )
		{
			int minc = 0;
			
			for (  int j = 0;  j < labels.length;  j++  )
			{
				if (labels[i].price <= labels[j].price) ++minc;  
			}
			// Self is counted in minc, so minc > 2 needs two other prices at least as high.
			// Example: prices 5, 7 and 9 sum to 5; 5, 5 and 5 sum to 15.
			if (minc > 2)
				precio += labels[i].price;		
		}
		
		return precio;
	}
	
	private void refreshItemWidth( int index )
	{
		int remainingSpace = labelOffset;
			
		// Bought rows with an overlay give up extraCount pixels so the text does not run under it.
		if ( extraCount > 0  &&  loadRecords[index] != null  &&  currentName[index] )
				remainingSpace -= extraCount;
		
		buildWidgets[ index ].setWidth( remainingSpace );  
	}
	
	
	private void confirmSelection() 
	{
		final int val = activeField;
			
        currentName[ val ] = true;
		
		refreshItemWidth( val );
			
		// After a purchase the cursor moves down, or up from the last row. The move skips bought
		// rows.
		if ( activeField < labels.length-1 )
            moveCursorDown();
		else
			moveCursorUp();  
	}
	
	private void moveItemTo( int src, int dest )
	{			
		final ShopItem e =  labels[ src ];  
		
		final boolean bAux =  currentName[ src ];
        final String cAux = loadRecords[ src ];
		// Shifts rows dest..src-1 down by one and puts the src row at dest; dest must not exceed
		// src.
		for ( int i = src;  i >= dest;  --i )
		{               	
			if ( i == dest )
			{
				labels[ i ] = e;  
				currentName[ i ] = bAux;
				loadRecords[ i ] = cAux;
			}
			else {
				labels[ i ] = labels[ i-1 ];
				currentName[ i ] = currentName[ i-1 ];
				loadRecords[ i ] = loadRecords[ i-1 ];
			}
			
			if ( i == dest+1 && labels[ i ].description.length() != 0 )
                buildWidgets[ i ].setText(labels[ i ].name + " - " +  labels[ i ].description );
			else
                buildWidgets[ i ].setText( labels[ i ].name );
				
		}   
			
		this.activeField = dest;
	}
	
	
	
	private boolean handleNavKey( int key )
	{
		if ( Canvas.UP == key )
		{
			moveCursorUp();
			return true;
		}
		if ( Canvas.DOWN == key )
		{
			moveCursorDown();
			return true;
		}
		return false;
	}
	
	private void moveCursorUp() 
	{
		if ( activeField > 0   &&   activeField != -1 )
		{				
			buildWidgets[activeField].setText( labels[ activeField ].name );
			--activeField;    
			
			String striname = "";
			
			if ( labels[activeField].description.length() != 0 )
				striname = " - " + labels[activeField].description;
			
			buildWidgets[activeField].setText( labels[ activeField ].name + striname );
		
			
			// Lands only on unbought rows by recursing. At the top it turns back down, and if
			// everything is bought it clears the cursor.
			if (  currentName[ activeField ]  )
			{
				if ( allPurchased() )
                    activeField = -1;
				else if ( activeField > 0 )				               
					moveCursorUp();            
				else
					moveCursorDown();
			}
		}
	}
	
	private void moveCursorDown() 
	{
		if ( activeField < labels.length-1   &&   activeField != -1 )
		{				
			buildWidgets[activeField].setText( labels[ activeField ].name );
			++activeField;    
			
			String striname = "";
			
			if ( labels[activeField].description.length() != 0 )
				striname = " - " + labels[activeField].description;
			
			buildWidgets[activeField].setText( labels[ activeField ].name + striname );
		
			
			// Mirrors moveCursorUp: skips bought rows and reverses at the bottom.
			if (  currentName[ activeField ]  )
			{
				if ( allPurchased() )
                    activeField = -1;
				else if ( activeField < labels.length-1 )				            
					moveCursorDown();            
				else
					moveCursorUp();
			}
		}
	}
	
	private boolean allPurchased()
	{
		boolean actualizadoTodos = true;	
		for (  int i = 0;  i < currentName.length; ++i )
            if ( !currentName[ i ] ) 
                actualizadoTodos = false;		
		return actualizadoTodos;
	} 
    
    
    private  void showDefaultMessage() {
        showMessage( Resources.get( 118 ) );
    }
    
    
        
    private void refreshSlots()
    {        
    	for ( int i = 0;  i < 2;  ++i )
    		clearMessage( i );
    }


    private ArrayHolder copyState()
    {
        final ArrayHolder vs = new ArrayHolder();
        vs.values = new int[ hudTimes.length ];
            // The snapshot holds its own arrays, so later changes to the HUD slots do not alter
            // it.
            System.arraycopy( hudTimes, 0, vs.values, 0, hudTimes.length );
      
        vs.names = new String[ hudText.length ];
            System.arraycopy( hudText, 0, vs.names, 0, hudText.length );
      
        return vs;
    }
}
