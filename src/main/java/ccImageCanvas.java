import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

/**
 * A button-like canvas that shows either text or an image, draws an optional border, and on
 * release runs a callback and opens a link, each only if set.
 */
public class ccImageCanvas extends Canvas implements MouseListener
{
	Image img;
	
	Dimension dimension;
	public static final int Reverse_Engineering_Will_Cause_Injury=122;

	AppletContext actx;
	URL targ;

	boolean raised		= true;
	boolean border		= true;
	boolean border3D	= true;
	boolean mandatoryMin;
	boolean deep		= false;
	boolean clickable	= true;

	Object obj;
	String method;

	String text;
	Font mainFont,overFont,clickFont;
	Color mainForeColor,
	overForeColor,
	clickForeColor,
	mainBackColor,
	overBackColor,
	clickBackColor;
	
	public ccImageCanvas( Applet a, Dimension d, String descriptor )
	{
		img	= null;
		dimension	= d;
		// If the context cannot be fetched, actx stays null, and the showDocument call in
		// mouseReleased then throws into its own catch and is only logged.
		try{	actx	= a.getAppletContext();	}catch(Throwable e){	actx	= null; }
		targ	= null;
		System.out.println("d="+dimension);
		addMouseListener(this);
		// The descriptor must not be null, since setBorderDesc calls equals on it.
		setBorderDesc(descriptor);
		obj	= null;
		method	= null;
		text	= null;
		mandatoryMin	= true;
		System.out.println("IN CONSTRUCTOR");
	}
	
	/*
	** sets whether this canvas reacts to mouse clicks
	*/
	public void setClickable( boolean b )
	{
		clickable	= b;
	}
	 
	/*
	** allows us to have different types of borders.
	** If descriptor=none, then we will have no borders at all.
	** If descriptor=line, then we will have plain border lines (no 3D effects).
	** If descriptor=3d, then we will have a 3D border.
	** If deep is set, then we will have twice as many lines.
	** static3d gives a sunken, non-clickable 3D border.
	*/
	public void setBorderDesc( String descriptor )
	{
		// An unknown descriptor leaves every flag as it was. Only "static3d" clears raised and
		// clickable, and it leaves deep unchanged; the other choices never touch raised or
		// clickable.
		if( descriptor.equals("none") )
		{
			border		= false;
			border3D	= false;
			deep		= false;
		}
		else if( descriptor.equals("line") )
		{
			border		= true;
			border3D	= false;
			deep		= false;
		}
		else if( descriptor.equals("3d") )
		{
			border		= true;
			border3D	= true;
			deep		= false;
		}
		else if( descriptor.equals("deepLine") )
		{
			border		= true;
			border3D	= false;
			deep		= true;
		}
		else if( descriptor.equals("deep3d") )
		{
			border		= true;
			border3D	= true;
			deep		= true;
		}
		else if( descriptor.equals("static3d") )
		{
			border		= true;
			border3D	= true;
			raised		= false;
			clickable	= false;
		}
		repaint();
	}
	
	boolean customColors = false;
	
	/*
	** if this is set to true, we will use the various colors given below.
	** otherwise, we will use the default colors.
	*/
	public void useCustomStyle( boolean b )
	{
		customColors = b;
	}
	
	public void setMainFont( Font f )
	{
		mainFont	= f;
	}
	
	public void setOverFont( Font f )
	{
		overFont	= f;
	}
	
	public void setClickFont( Font f )
	{
		clickFont	= f;
	}
	
	public void setMainForeColor( Color c )
	{
		mainForeColor	= c;
	}
	
	public void setOverForeColor( Color c )
	{
		overForeColor	= c;
	}
	
	public void setClickForeColor( Color c )
	{
		clickForeColor	= c;
	}
	
	public void setMainBackColor( Color c )
	{
		mainBackColor	= c;
	}
	
	public void setOverBackColor( Color c )
	{
		overBackColor	= c;
	}
	
	public void setClickBackColor( Color c )
	{
		clickBackColor	= c;
	}
	
	/*
	** sets whether we should or should not have a mandatory minimum
	*/
	public void setMandatoryMinimum( boolean b )
	{
		mandatoryMin	= b;
	}
	
	/*
	** allows us to changes our dimensions when we are dynamically laying out things
	*/
	public void setDimensions( Dimension d )
	{
		dimension	= d;
	}

	public Dimension getPreferredSize()
	{
		try
		{
			// Throwing into the empty catch skips measuring, so the stored dimension is returned
			// as it is. Any failure while measuring also falls back to the stored size.
			if( img!=null )
				throw new Exception();	// with an image we keep the given dimension //
			// Fonts not set are measured as the component's own, which paint then uses.
			FontMetrics fm1=getFontMetrics(mainFont!=null?mainFont:getFont());
			FontMetrics fm2=getFontMetrics(overFont!=null?overFont:getFont());
			FontMetrics fm3=getFontMetrics(clickFont!=null?clickFont:getFont());
			// Pads the text by 14 across and 6 down. For example, a widest text of 60 px in a
			// tallest font of 15 px gives 74 x 21.
			Dimension d	= new Dimension(
			Math.max( fm1.stringWidth(text), Math.max(fm2.stringWidth(text),fm3.stringWidth(text)) ) + 14,
			Math.max( fm1.getHeight(), Math.max(fm2.getHeight(),fm3.getHeight()) ) + 6 );
			// The stored dimension only grows here, never shrinks. It is the same object given to
			// the constructor or setDimensions, so its owner sees the change.
			if( d.width>dimension.width )	dimension.width = d.width;
			if( d.height>dimension.height )	dimension.height = d.height;
		}
		catch(Throwable e)
		{

		}
		
		return( dimension );
	}
	/**
	 * With the mandatory minimum off, a layout may shrink this canvas to nothing.
	 */
	public Dimension getMinimumSize(){ Dimension d=new Dimension(0,0); if( mandatoryMin ) d=dimension; return( d ); }
	public Dimension getMaximumSize(){ return( getPreferredSize() ); }
	
	public void setImage( Image _image )
	{
		img	= _image;
	}
	
	/**
	 * Fetches the bytes through a "files" request. A reply whose "command" decodes to "error"
	 * becomes an IOException, which is logged and rethrown. Any other failure, such as a missing
	 * key or a wrong type, is only logged and keeps the old image.
	 */
	public void downloadImage( String url, baseuniplex uniplex ) throws IOException
	{
		System.out.println("IN DOWNLOAD");
		try
		{
			Hashtable params	= new Hashtable();
			params.put( "command", "getfile" );
			params.put( "url", url );
			Hashtable result	= uniplex.request( "files", params );
			if( new String( (byte[])result.get("command")).equals("error") )
			throw new IOException("Could not acquire: "+url );
			byte[] image	= (byte[])result.get("url.data");
			System.out.println("image.length="+image.length);
			// The image decodes as it loads; drawImage in paint passes this canvas as observer, so
			// later repaints show the finished image.
			img	= getToolkit().createImage( image );
			repaint();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	public void setText( String text ) {	this.text = text; }
	public String getText() {	return( text ); }

	public void linkTo( URL url )
	{
		targ	= url;
	}
	
	public void callBack( Object o, String method )
	{
		this.obj	= o;
		this.method	= method;
	}
	
	/*
	** uses the fonts, backgrounds, and other color schemes to do his best job at painting the
	** button activity
	*/
	public void paint( Graphics g )
	{
		try
		{
			// Pressed buttons keep the click set, raised ones use the main set, and hovering uses
			// the over set. Without custom colors the component's own colors and font apply.
			Color mBackColor		= clickBackColor;
			Color mForeColor		= clickForeColor;
			Font mFont				= clickFont;
			
			if( customColors )
			{ 
				if( raised )
				{
					mBackColor			= mainBackColor;
					mForeColor			= mainForeColor;
					mFont				= mainFont;
					if( mouseIsOver )
					{
						mBackColor			= overBackColor;
						mForeColor			= overForeColor;
						mFont				= overFont;
					}
				}
			}
			else
			{
				mBackColor	= getBackground();
				mForeColor	= getForeground();
				mFont		= getFont();
			}
			
			// paint the background
			g.setColor( mBackColor );
			g.fillRect( 0, 0, size().width-1, size().height-1 );
			
			// paint our border if there is going to be one
			if( border )
			{
				if( border3D )
				{
					g.setColor( mBackColor );
					g.fill3DRect( 0, 0, size().width-1, size().height-1, raised );
					// A deep border adds a second frame one pixel in, which is why a deep image is
					// drawn at 2,2 instead of 1,1.
					if (deep)
								g.fill3DRect(1, 1, size().width-3, size().height-3, raised);
				}
				else
				{
					g.setColor(mForeColor);
					g.drawRect( 0, 0, size().width-1, size().height-1 );
					if (deep)
								g.drawRect(1, 1, size().width-3, size().height-3);
				}
			}
			
			if( text!=null )	// if we have some text //
			{
				FontMetrics fmtx=getFontMetrics(mFont);
				int w=fmtx.stringWidth(text);
				int h=fmtx.getHeight();
				int ascent=fmtx.getAscent();
				
				g.setColor( mForeColor );
				g.setFont( mFont );
				// Centers the text. On a 100 x 20 canvas with 60 px text, height 15 and ascent 12,
				// this gives x = 50-30 = 20 and baseline y = 10-7+12 = 15.
				g.drawString(text, size().width/2-w/2, size().height/2-h/2+ascent);
			}
			else	// paint our image
			{
				// Text wins over the image; the image is drawn only when no text is set.
				if( img==null )	return;
				if( border )	// offset the image past the border lines //
				{
					if (deep)
						{
									g.drawImage(img, 2, 2, this);
								}
					else
						{
									g.drawImage(img, 1, 1, this);
								}
				}
				else
				{
					g.drawImage( img, 0, 0, this );
				}
			}
		}
		catch(Throwable e)
		{
			System.out.println("Error painting: "+e);
		}
	}
	
	/**
	 * Skips the default clear before paint, since paint fills the background itself.
	 */
	public void update( Graphics g ) { paint(g); }
	
	public void mouseClicked( MouseEvent e )
	{
	}
	
	boolean mouseIsDown = false;
	boolean mouseIsOver = false;
	
	public void mousePressed( MouseEvent e )
	{
		if( clickable )
		{
			// Pressing lowers the button. Release fires only while it is still lowered, and
			// mouseExited raises it, so dragging out before releasing cancels the action.
			raised			= false;
			mouseIsDown		= true;
			repaint();
		}
	}
	
	public void mouseReleased( MouseEvent m )
	{
		if( clickable )
		{
			mouseIsDown		= false;
			if( isEnabled() && !raised )
			{
				// The callback and the link are tried one after the other. A failure in one is
				// logged and does not stop the other, and the callback runs on its own thread.
				try{ new ccSyncCall( obj, method ).start();
				}catch(Throwable e){	System.out.println("Error in mouseReleased: "+e);	}
				try{ actx.showDocument( targ, "_blank" );
				}catch(Throwable e){	System.out.println("Error in mouseReleased: "+e); }
			}
			raised = true;
			repaint();
		}
	}
	
	public void mouseEntered( MouseEvent e )
	{
		if( clickable )
		{
			if( isEnabled() )
			{
				// Coming back in with the button still held lowers it again, so a release here
				// still fires.
				if( mouseIsDown )
					raised		= false;
				mouseIsOver	= true;
				repaint();
			}
		}
	}
	
	public void mouseExited( MouseEvent e )
	{
		if( clickable )
		{
			if( isEnabled() )
			{
				raised		= true;
				mouseIsOver	= false;
				repaint();
			}
		}
	}
}
