import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

public class cc3DPanel extends Panel {
	boolean do3d;
	boolean raised;

	public cc3DPanel() {
		super();
		do3d=false;
		raised=false;
	}
	
	public cc3DPanel(LayoutManager l) {
		super(l);
		do3d=false;
		raised=false;
	}
	
	public cc3DPanel(boolean raised) {
		super();
		do3d=true;
		this.raised = raised;
	}
	
	public cc3DPanel(boolean raised, LayoutManager l) {
		super(l);
		do3d=true;
		this.raised = raised;
	}

	/**
	 * This same object is returned by getInsets, so changes to it change the panel's insets. The
	 * default is 2 on each side.
	 */
	Insets ins=new Insets(2,2,2,2);

	/**
	 * Increase the insets (the spacing between the panel's edges and its
	 * contents) by the specified amount.
	 */
	public synchronized void addInsets(Insets nins) {
		ins.top+=nins.top;
		ins.bottom+=nins.bottom;
		ins.left+=nins.left;
		ins.right+=nins.right;
	}

	/**
	 * Increase the insets (the spacing between the panel's edges and its
	 * contents) by the specified amount.
	 */
	public void addInsets(int x, int y) {
		// x applies to left and right, y to top and bottom.
		addInsets(new Insets(y,x,y,x));
	}

	/**
	 * Increase the insets by the given amount in both directions.
	 */
	public void addInsets(int xy) {
		addInsets(xy,xy);
	}

	public void paint(Graphics g) {
		if(do3d) {
			g.setColor(getBackground());
			g.fill3DRect(0,0,size().width-1,size().height-1,raised);
			// Covers the interior and leaves only the 1-pixel bevel from fill3DRect visible.
			g.fillRect(1,1,size().width-3,size().height-3);
		}
	}

	public synchronized Insets getInsets() {
		return ins;
	}	
}
