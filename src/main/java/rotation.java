/*
 * Animates a wireframe cube in its own window. setCube stores eight 3D vertices and moves their
 * average to the origin. start then launches a thread that projects the vertices onto an offscreen
 * image and turns them about the vertical axis, while paint only copies that image to the screen.
 * The scrollbar under the canvas sets the frame rate, and stop or closing the window ends the
 * thread at its next sleep. setCube must come before start, because the thread reads the vertex
 * array without checking it.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Random;

public class rotation extends Canvas implements Runnable,WindowListener
{
	Scrollbar bar;
	double cube[][];
	Image dbuf;
	Graphics offscreenGraphics;
	/**
	 * All three size methods return this fixed size, so layouts never stretch the canvas; the
	 * buffer is made at this size and the projection centres on (160,120).
	 */
	Dimension mySize=new Dimension(320,240);
	/**
	 * Pixels per unit of vertex coordinate when projecting.
	 */
	double multX=20;
	double multY=20;
	static Random rand = new Random();
	
	public rotation( Applet a )
	{
		// The frame field is initialised at its declaration, which runs before this constructor
		// body, so it already exists here.
		frame.addWindowListener(this);
		// setup the control panel //
		frame.setLayout(new BorderLayout());
		frame.add("Center",this);
		// Initial value 20, visible amount 1, range 1 to 100, so the value stays between 1 and 99
		// and the sleep divisor in run is never zero.
		bar = new Scrollbar( Scrollbar.HORIZONTAL, 20, 1, 1, 100 );
		frame.add("South",bar);
		
		// The thread draws into this buffer and paint only copies it out.
		dbuf = a.createImage(mySize.width,mySize.height);
		offscreenGraphics=dbuf.getGraphics();
	}

	Frame frame=new Frame("Binocular");
	Thread th;
	boolean rotate;
	
	public void show()
	{
		frame.pack();
		// Each coordinate lands between 50 and 149, since the remainder's absolute value is 0 to
		// 99.
		frame.setLocation(new Point(Math.abs(rand.nextInt()%100)+50,Math.abs(rand.nextInt()%100)+50));
		frame.show();
	}

	public synchronized void setCube( double cd[][] )
	{
		// Any running animation is stopped first; the new vertices show only after start runs
		// again, because paint just copies the buffer.
		stop();
		cube=binshape.cloneCube( cd );
		centerCube();
	}
	
	public void setMultX( double x ) { multX=x; }
	public void setMultY( double y ) { multY=y; }
	public Scrollbar getScrollbar() { return( bar ); }
	public Dimension getPreferredSize(){ return( mySize ); }
	public Dimension getMinimumSize(){ return( getPreferredSize() ); }
	public Dimension getMaximumSize(){ return( getPreferredSize() ); }
	
	public void centerCube()
	{
		// get the center
		double avgX=0;
		double avgY=0;
		double avgZ=0;
		
		// Needs at least eight rows of at least three values: x, y, z.
		for( int j=0;j<8;j++ )
		{
			avgX+=cube[j][0];
			avgY+=cube[j][1];
			avgZ+=cube[j][2];
		}
		
		// Example: four vertices at x=0 and four at x=2 average to 1, so they become -1 and 1, and
		// rotation then turns about the cube's own centre.
		avgX/=8;
		avgY/=8;
		avgZ/=8;
		
		// move the center to the origin
		for( int j=0;j<8;j++ )
		{
			cube[j][0]-=avgX;
			cube[j][1]-=avgY;
			cube[j][2]-=avgZ;
		}
	}

	/**
	 * Skipping the default background clear avoids flicker, since the buffer covers the whole
	 * canvas.
	 */
	public void update( Graphics g ) { paint(g); }
	public void paint( Graphics g )
	{
		g.drawImage(dbuf,0,0,this);
	}

	public synchronized void start( boolean c )
	{
		System.out.println("rotation.start() called");
		// Any earlier thread is stopped before a new one starts; with c false the new thread draws
		// one frame and returns.
		stop();
		rotate=c;
		th = new Thread(this);
		th.start();
	}

	public synchronized void stop()
	{
		System.out.println("rotation.stop() called");
		rotate=false;
		// Before the first start th is null; the exception this raises is caught, and the method
		// returns. The thread is interrupted, not killed, so it ends at its next sleep and never
		// leaves a lock of the event queue held.
		try{th.interrupt();th=null;}
		catch(Throwable e){ return; }
	}

	public void run()
	{
		try{
			rand.nextInt();
			int screen[][]	= new int[8][2];
			double rx=.15;
			while( true )
			{
				// get the points on the screen //
				for( int i=0;i<8;i++ )
				{
					// Orthographic projection with z dropped: x=1 at multX 20 gives 20+160=180.
					screen[i][0]=(int)(cube[i][0]*multX+(mySize.width/2));
					screen[i][1]=(int)(cube[i][1]*multY+(mySize.height/2));
				}
				offscreenGraphics.setColor(Color.black);
				offscreenGraphics.fillRect(0,0,mySize.width,mySize.height);
				offscreenGraphics.setColor(Color.white);
				// Face 0-1-3-2, face 4-5-7-6, then four edges joining matching corners, twelve
				// lines in all.
				offscreenGraphics.drawLine( screen[0][0], screen[0][1], screen[1][0], screen[1][1] );
				offscreenGraphics.drawLine( screen[1][0], screen[1][1], screen[3][0], screen[3][1] );
				offscreenGraphics.drawLine( screen[3][0], screen[3][1], screen[2][0], screen[2][1] );
				offscreenGraphics.drawLine( screen[2][0], screen[2][1], screen[0][0], screen[0][1] );
	
				offscreenGraphics.drawLine( screen[0][0], screen[0][1], screen[4][0], screen[4][1] );
				offscreenGraphics.drawLine( screen[4][0], screen[4][1], screen[5][0], screen[5][1] );
				offscreenGraphics.drawLine( screen[5][0], screen[5][1], screen[7][0], screen[7][1] );
				offscreenGraphics.drawLine( screen[7][0], screen[7][1], screen[6][0], screen[6][1] );
				offscreenGraphics.drawLine( screen[6][0], screen[6][1], screen[4][0], screen[4][1] );
	
				offscreenGraphics.drawLine( screen[1][0], screen[1][1], screen[5][0], screen[5][1] );
				offscreenGraphics.drawLine( screen[3][0], screen[3][1], screen[7][0], screen[7][1] );
				offscreenGraphics.drawLine( screen[2][0], screen[2][1], screen[6][0], screen[6][1] );
				// Asks AWT to call update later, which copies the finished buffer to the screen.
				repaint();
				
				if( !rotate ) return;
				
				// rotate the cube //
				for( int i=0;i<8;i++ )
				{
					double x=cube[i][0];
					double z=cube[i][2];
					// Turns each vertex 0.15 radians about the y axis: (1,0,0) becomes about
					// (0.989,0,0.149).
					cube[i][0]=x*Math.cos(rx)-z*Math.sin(rx);
					cube[i][2]=x*Math.sin(rx)+z*Math.cos(rx);
				}
				// Sleeps 1000/value ms, 50 ms at the initial value 20; an interrupt from stop
				// throws here, and the catch ends the thread.
				Thread.sleep(1000/bar.getValue());
			}
			}catch(Throwable e){ System.err.println("Error in rotation thread: "+e); }
	}
	
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}

	public void windowClosing(WindowEvent e)
	{
		// goodbye
		frame.hide();
		// stop runs after dispose so the animation thread also ends.
		frame.dispose();
		stop();
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
