/*
 * Shows two wireframe cubes side by side in one 640 by 240 window, separated by a vertical white
 * line. The first cube is drawn in the left half and the second in the right half. Each setter
 * centres its vertices on the origin, and paint projects them by dropping z, scaling and
 * offsetting into the middle of its half. Both setters must be called before the window paints,
 * because paint reads both arrays.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class twoimages extends Frame implements WindowListener
{
	double cube1[][];
	double cube2[][];
	/**
	 * 2000 pixels per unit: a vertex at x=0.01 lands 20 pixels from its half's centre.
	 */
	double multX	= 2000;
	double multY	= 2000;
	
	public twoimages()
	{
		super("Binocular");
		addWindowListener(this);
		resize(640,240);
	}

	public void setCube1( double cd[][] )
	{
		cube1=centerCube(binshape.cloneCube( cd ));
	}
	
	public void setCube2( double cd[][] )
	{
		cube2=centerCube(binshape.cloneCube( cd ));
	}
	
	/**
	 * Works in place on the array it is given and returns that same array; it reads eight rows of
	 * x, y, z. Example: z values 0 and 4, four each, average 2 and become -2 and 2.
	 */
	public static double[][] centerCube( double cd[][] )
	{
		// get the center
		double avgX=0;
		double avgY=0;
		double avgZ=0;
		
		for( int j=0;j<8;j++ )
		{
			avgX+=cd[j][0];
			avgY+=cd[j][1];
			avgZ+=cd[j][2];
		}
		
		avgX/=8;
		avgY/=8;
		avgZ/=8;
		
		// move the center to the origin
		for( int j=0;j<8;j++ )
		{
			cd[j][0]-=avgX;
			cd[j][1]-=avgY;
			cd[j][2]-=avgZ;
		}
		
		return( cd );
	}
	
	public void setMultX( double x ) { multX=x; }
	public void setMultY( double y ) { multY=y; }

	public void paint( Graphics g )
	{
		int screen[][]	= new int[8][2];
		g.setColor(Color.black);
		g.fillRect(0,0,size().width,size().height);
		g.setColor(Color.white);
		// Divider at half the width, x=320 in a 640-wide window.
		g.drawLine( size().width/2,0,size().width/2,size().height );
		// get the points on the screen //
		for( int i=0;i<8;i++ )
		{
			// Left cube centred at a quarter of the width and half the height, (160,120) for 640
			// by 240.
			screen[i][0]=(int)(cube1[i][0]*multX+(size().width/4));
			screen[i][1]=(int)(cube1[i][1]*multY+(size().height/2));
		}
		// Face 0-1-3-2, face 4-5-7-6, then four edges joining matching corners.
		g.drawLine( screen[0][0], screen[0][1], screen[1][0], screen[1][1] );
		g.drawLine( screen[1][0], screen[1][1], screen[3][0], screen[3][1] );
		g.drawLine( screen[3][0], screen[3][1], screen[2][0], screen[2][1] );
		g.drawLine( screen[2][0], screen[2][1], screen[0][0], screen[0][1] );

		g.drawLine( screen[0][0], screen[0][1], screen[4][0], screen[4][1] );
		g.drawLine( screen[4][0], screen[4][1], screen[5][0], screen[5][1] );
		g.drawLine( screen[5][0], screen[5][1], screen[7][0], screen[7][1] );
		g.drawLine( screen[7][0], screen[7][1], screen[6][0], screen[6][1] );
		g.drawLine( screen[6][0], screen[6][1], screen[4][0], screen[4][1] );

		g.drawLine( screen[1][0], screen[1][1], screen[5][0], screen[5][1] );
		g.drawLine( screen[3][0], screen[3][1], screen[7][0], screen[7][1] );
		g.drawLine( screen[2][0], screen[2][1], screen[6][0], screen[6][1] );
		
		for( int i=0;i<8;i++ )
		{
			// Adding half the width moves the second cube's centre to three quarters of the width,
			// x=480 for a 640-wide window.
			screen[i][0]=(int)(cube2[i][0]*multX+(size().width/4))+size().width/2;
			screen[i][1]=(int)(cube2[i][1]*multY+(size().height/2));
		}
		g.drawLine( screen[0][0], screen[0][1], screen[1][0], screen[1][1] );
		g.drawLine( screen[1][0], screen[1][1], screen[3][0], screen[3][1] );
		g.drawLine( screen[3][0], screen[3][1], screen[2][0], screen[2][1] );
		g.drawLine( screen[2][0], screen[2][1], screen[0][0], screen[0][1] );

		g.drawLine( screen[0][0], screen[0][1], screen[4][0], screen[4][1] );
		g.drawLine( screen[4][0], screen[4][1], screen[5][0], screen[5][1] );
		g.drawLine( screen[5][0], screen[5][1], screen[7][0], screen[7][1] );
		g.drawLine( screen[7][0], screen[7][1], screen[6][0], screen[6][1] );
		g.drawLine( screen[6][0], screen[6][1], screen[4][0], screen[4][1] );

		g.drawLine( screen[1][0], screen[1][1], screen[5][0], screen[5][1] );
		g.drawLine( screen[3][0], screen[3][1], screen[7][0], screen[7][1] );
		g.drawLine( screen[2][0], screen[2][1], screen[6][0], screen[6][1] );
	}

	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}

	/**
	 * No thread runs here, so hiding and disposing the frame is all that closing needs.
	 */
	public void windowClosing(WindowEvent e)
	{
		// goodbye
		hide();
		dispose();
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
