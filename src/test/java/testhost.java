/*
 * Gives an applet enough of a host to run outside a browser: one object serves as the AppletStub
 * and, through getAppletContext, as the AppletContext, reporting the given folder's URL as both
 * document and code base. Images load through the default Toolkit. Parameters, audio clips, other
 * applets and streams come back null, and status, document and resize requests do nothing.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * The host's part for the tests: an AppletStub and AppletContext whose code base is a folder.
 */
public class testhost implements AppletStub, AppletContext {
	URL base;

	public testhost(File codebase) throws Exception {
		// For an existing folder, toURI ends with a slash, so relative names such as text resolve
		// inside it.
		base=codebase.toURI().toURL();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return null; }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) {}
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
