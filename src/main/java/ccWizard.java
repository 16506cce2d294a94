import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
** a wizard layout built from ccImageCanvas and cc3DPanel: a side canvas
** next to a stack of pages, with navigation buttons at the bottom.
*/
public class ccWizard extends Applet implements ActionListener
{
	public CardLayout card;
	public CardLayout lowCard;
	public cc3DPanel mainPan;
	public Panel centPan;
	public Panel lowPan;
	public ccImageCanvas canv,next,prev,done;
		
	/*
	** here we will build our main interface. This includes the cc3DPanel, a side canvas on the left
	** and the navigation buttons at the bottom
	*/
	public void init()
	{
		setLayout( new FlowLayout() );
		// The pages stack in the center, the side canvas sits on the left, and the separator and
		// buttons go at the bottom.
		mainPan	= new cc3DPanel(true,new BorderLayout(3,3));
		mainPan.addInsets(3);	// give me insets all around
		card	= new CardLayout();
		centPan	= new Panel(card);
		mainPan.add("Center",centPan);
		canv	= new ccImageCanvas( this, new Dimension(100,300),"static3d" );
		mainPan.add("West",canv);
		Panel pan=new Panel(new BorderLayout(3,3));
		// A sunken 3 x 3 canvas that works as a separator strip above the buttons.
		pan.add("North",new ccImageCanvas( this, new Dimension(3,3),"static3d"));
		lowPan	= new Panel(new FlowLayout(FlowLayout.RIGHT));
		next	= getButton("Next >>","nextClicked");
		prev	= getButton("<< Previous","prevClicked");
		done	= getButton("Finished","doneClicked");
		
		// this spacer canvas takes 100 pixels ahead of the buttons in the bottom panel
		Canvas cc	= new Canvas();
		cc.resize( 100, 1 );
		lowPan.add( cc );
		lowPan.add( prev );
		lowPan.add( next );
		lowPan.add( done );
		pan.add("Center",lowPan);
		mainPan.add("South",pan);
		add("Center", mainPan );
	}
	
	/*
	** here we will use the following information to create a little button
	** that calls back the given method on this wizard
	*/
	public ccImageCanvas getButton( String title, String method )
	{
		// Each button starts at 100 x 20 and grows to fit its text. The method name must be a
		// public no-argument method of this applet, looked up when the button is released.
		ccImageCanvas canv	= new ccImageCanvas( this, new Dimension(100,20), "3d" );
		canv.setText(title);
		canv.callBack( this, method );
		canv.setClickable(true);
		return( canv );
	}
	
	/*
	** disables a button
	*/
	public void disableButton( ccImageCanvas canv )
	{
		// A disabled button keeps its text but shows no border and ignores the mouse.
		canv.setBorderDesc("none");
		canv.setClickable(false);
		System.out.println("disableButton: b="+canv.getText());
	}
	
	/*
	** enables a button
	*/
	public void enableButton( ccImageCanvas canv )
	{
		canv.setBorderDesc("3d");
		canv.setClickable(true);
		System.out.println("enableButton: b="+canv.getText());
	}
	
	public void actionPerformed( ActionEvent e )
	{
	}
	
	public void prevClicked() {}
	public void nextClicked() {}
	public void doneClicked() {}
}
