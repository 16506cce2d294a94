import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

/**
 * Example of the message library: connects a basemultiplex to the files server on 127.0.0.1 (the
 * stand-in in stubs/), has a ccImageCanvas download an image through a baseuniplex, shows it in a
 * Frame and prints the connection's statistics.
 * usage: java baseexample PORT IMAGE-URL
 */
public class baseexample {
	public static void main(String[] args) throws Exception {
		Hashtable init=new Hashtable();
		init.put("command","connect");
		init.put("source",basemultiplex.getpin());
		basemultiplex mux=new basemultiplex("127.0.0.1",Integer.parseInt(args[0]),init);
		mux.start();
		baseuniplex uniplex=mux.getuniplex();

		ccImageCanvas canvas=new ccImageCanvas(new Applet(),new Dimension(320,320),"static3d");
		canvas.downloadImage(args[1],uniplex);

		Frame frame=new Frame("baseexample");
		frame.add("Center",canvas);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.pack();
		frame.show();
		System.out.println(mux.getbase().getstats());
	}
}
