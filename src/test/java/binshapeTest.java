/*
 * Drives the binshape applet as a browser would. open() puts it in a Frame with a testhost whose
 * code base is a folder and calls init. Tests then call start and the applet's nextClicked,
 * prevClicked and doneClicked directly, checking state and the labels on the visible card of
 * centPan. run() and enter() walk from the intro through the case choice. windows() checks that a
 * run opened a twoimages window and a Frame holding a rotation, stops the rotation's thread and
 * returns it for edge-length checks. After each test, closeWindows() disposes every Frame,
 * stopping any rotation first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The binshape wizard as its host drives it: the applet in a Frame, with its code base the shipped
 * applet/ folder, and the button handlers called as the buttons call them.
 */
@Timeout(value=60, threadMode=Timeout.ThreadMode.SEPARATE_THREAD)
class binshapeTest {
	/**
	 * A relative path, so tests must run from the project folder, where applet/ holds the text
	 * file the pages show.
	 */
	static final File CODEBASE=new File("applet");
	// the twelve edges, as rotation and twoimages draw them
	static final int[][] EDGES={ {0,1},{1,3},{3,2},{2,0},{4,5},{5,7},{7,6},{6,4},{0,4},{1,5},{3,7},{2,6} };

	/**
	 * Set by open() so the helpers below can reach the applet.
	 */
	binshape applet;

	binshape open(File codebase) throws Exception {
		Frame frame=new Frame("host");
		applet=new binshape();
		// The stub must be in place before init, which reads the text file through this code base;
		// an empty folder makes init show the error card.
		applet.setStub(new testhost(codebase));
		frame.add(applet);
		frame.setSize(600,420);
		frame.show();
		applet.init();
		// Lays out the components init added, so the cards have sizes before they are read.
		frame.validate();
		return applet;
	}

	@AfterEach
	void closeWindows() {
		// Frame.getFrames also returns the rotation and twoimages windows that runs open. A
		// rotation is stopped before its frame is disposed so its thread does not keep going.
		for(Frame f : Frame.getFrames()) {
			if(f.getComponentCount()>0 && f.getComponent(0) instanceof rotation) {
				((rotation)f.getComponent(0)).stop();
			}
			f.dispose();
		}
	}

	// the labels of the card that shows, one a line
	String shown() {
		// Only one card of centPan is visible at a time. Its labels are collected, or an empty
		// string is returned if none shows.
		for(Component c : applet.centPan.getComponents()) {
			if(c.isVisible()) {
				return labels(c,new StringBuffer()).toString();
			}
		}
		return "";
	}

	/**
	 * Depth first, so label texts come out in component order. Containers are searched; other
	 * components add nothing.
	 */
	static StringBuffer labels(Component c, StringBuffer out) {
		if(c instanceof Label) {
			out.append(((Label)c).getText()).append('\n');
		} else if(c instanceof Container) {
			for(Component k : ((Container)c).getComponents()) {
				labels(k,out);
			}
		}
		return out;
	}

	// from the intro, past the text choice with the box cleared, to the case choice
	void toCaseChoice() {
		// The first Next goes from the intro (state 0) to the text choice (state 20). Clearing
		// viewText makes the second Next skip the pages and land on the case choice.
		applet.nextClicked();
		applet.viewText.setState(false);
		applet.nextClicked();
		assertEquals(1,applet.state);
	}

	// runs the checked case and returns the window that holds the rebuilt cube, stopped
	rotation run(Checkbox which) throws Exception {
		applet.start();
		toCaseChoice();
		applet.selection.setSelectedCheckbox(which);
		applet.nextClicked();
		return windows();
	}

	rotation windows() throws InterruptedException {
		// State 19 is the page shown once a run has begun.
		assertEquals(19,applet.state);
		assertTrue(shown().contains("The animation of the skewed cube should appear"));
		boolean views=false;
		rotation spin=null;
		for(Frame f : Frame.getFrames()) {
			// The |= keeps views true once any showing twoimages frame has been seen.
			views|=(f instanceof twoimages) && f.isShowing();
			if(f.isShowing() && f.getComponentCount()>0 && f.getComponent(0) instanceof rotation) {
				spin=(rotation)f.getComponent(0);
			}
		}
		assertTrue(views,"the two-image window opens");
		assertNotNull(spin,"the rotation window opens");
		// The thread is kept in a local before stop and then joined, so the animation has ended
		// before the cube is read.
		Thread spinning=spin.th;
		spin.stop();
		spinning.join(5000);
		return spin;
	}

	/**
	 * Euclidean length between the two corners of edge e; for example, corners (0,0,0) and (2,0,0)
	 * give 2.
	 */
	static double edge(double[][] cube, int[] e) {
		double dx=cube[e[0]][0]-cube[e[1]][0], dy=cube[e[0]][1]-cube[e[1]][1], dz=cube[e[0]][2]-cube[e[1]][2];
		return Math.sqrt(dx*dx+dy*dy+dz*dz);
	}

	@Test
	void startShowsTheIntro() throws Exception {
		open(CODEBASE).start();
		assertEquals(0,applet.state);
		assertTrue(shown().contains("Welcome to the Binocular Shape Reconstruction"));
		// On the intro, Previous is disabled and Next is enabled.
		assertFalse(applet.prev.clickable);
		assertTrue(applet.next.clickable);
	}

	@Test
	void textPagesWalkTheShippedTextAndStepBack() throws Exception {
		open(CODEBASE).start();
		applet.nextClicked();
		assertEquals(20,applet.state);
		assertTrue(shown().contains("explanatory text"));
		// viewText starts checked, so the next Next enters the text pages.
		assertTrue(applet.viewText.getState());
		applet.nextClicked();

		StringBuffer read=new StringBuffer();
		int pages=0;
		// Text pages are numbered 1000, 1001 and on, until the last Next leaves them for state 1.
		while(applet.state>=1000) {
			assertEquals(1000+pages,applet.state);
			read.append(shown());
			pages++;
			applet.nextClicked();
		}
		// At least two pages, so paging through the shipped text is actually exercised.
		assertTrue(pages>=2,"pages: "+pages);
		assertEquals(1,applet.state);
		assertTrue(shown().contains("Select the parameters of the reconstruction."));
		String text=new String(Files.readAllBytes(new File(CODEBASE,"text").toPath()));
		// Comparing words rather than text ignores how lines were broken onto labels.
		assertEquals(words(text),words(read.toString()),"every word of the text, in order");

		// Previous steps back: the case choice to the text choice, the second page to the first,
		// the first to the text choice
		applet.prevClicked();
		assertEquals(20,applet.state);
		applet.viewText.setState(true);
		applet.nextClicked();
		String first=shown();
		applet.nextClicked();
		applet.prevClicked();
		assertEquals(1000,applet.state);
		// Stepping back rebuilds the first page exactly as it was shown before.
		assertEquals(first,shown());
		applet.prevClicked();
		assertEquals(20,applet.state);
	}

	static List<String> words(String s) {
		// trim comes first so leading whitespace does not yield an empty first word.
		return Arrays.asList(s.trim().split("\\s+"));
	}

	@Test
	void withoutTextInitShowsTheErrorCard(@TempDir File empty) throws Exception {
		// No start call here: init alone must show the error card and leave all three buttons
		// unclickable.
		open(empty);
		assertTrue(shown().contains("The applet has experienced an error."));
		assertFalse(applet.prev.clickable);
		assertFalse(applet.next.clickable);
		assertFalse(applet.done.clickable);
	}

	@Test
	void aWordWiderThanALineTakesALineOfItsOwn(@TempDir File dir) throws Exception {
		// A 100-character word, wider than a line. The expected text puts it alone on its own
		// line. Each word is followed by a space, and the final empty label adds a blank line.
		String word="W".repeat(100);
		Files.write(new File(dir,"text").toPath(),("before "+word+" after\n").getBytes());
		open(dir).start();
		applet.nextClicked();
		applet.nextClicked();
		assertEquals(1000,applet.state);
		assertEquals("before \n"+word+" \nafter \n\n",shown());
	}

	@Test
	void defaultCaseOpensBothWindowsWithASkewedCube() throws Exception {
		open(CODEBASE);
		rotation spin=run(applet.stdError);
		// The default case runs with a noise standard deviation of 0.02.
		assertEquals(0.02,applet.stdDev);
		boolean skewed=false;
		for(int[] e : EDGES) {
			// Any edge that differs from cubeSize by more than 1e-6 marks the cube as skewed.
			skewed|=Math.abs(edge(spin.cube,e)-applet.cubeSize)>1e-6;
		}
		assertTrue(skewed,"the default noise skews the rebuilt cube");
	}

	@Test
	void noErrorCaseRebuildsEveryEdge() throws Exception {
		open(CODEBASE);
		rotation spin=run(applet.noError);
		for(int[] e : EDGES) {
			// The tolerance is scaled to cubeSize.
			assertEquals(applet.cubeSize,edge(spin.cube,e),1e-6*applet.cubeSize);
		}
	}

	// walks the user-specified pages 100 to 103, typing the values
	void enter(String... values) {
		// Pages 100 to 103 take the translations, cube size, noise and the three errors, in that
		// order. The last page is filled but not submitted, so the caller chooses how Next is
		// pressed.
		applet.start();
		toCaseChoice();
		applet.selection.setSelectedCheckbox(applet.custError);
		applet.nextClicked();
		assertEquals(100,applet.state);
		assertTrue(shown().contains("Step 1: Translation Values"));
		applet.xTransField.setText(values[0]);
		applet.yTransField.setText(values[1]);
		applet.zTransField.setText(values[2]);
		applet.nextClicked();
		applet.sizeField.setText(values[3]);
		applet.nextClicked();
		applet.stdDevField.setText(values[4]);
		applet.nextClicked();
		assertEquals(103,applet.state);
		applet.elevationField.setText(values[5]);
		applet.vergenceField.setText(values[6]);
		applet.torsionField.setText(values[7]);
	}

	@Test
	void userValuesAreConvertedShownAndRun() throws Exception {
		open(CODEBASE);
		// The test expects each typed length to be divided by 3.5: 3.5 gives 1, -7 gives -2, 140
		// gives 40, and 14 gives 4.
		enter("3.5","-7","140","14","0","0","0","0");
		applet.nextClicked();
		rotation spin=windows();
		assertEquals(1.0,applet.xTrans,1e-12);
		assertEquals(-2.0,applet.yTrans,1e-12);
		assertEquals(40.0,applet.zTrans,1e-12);
		assertEquals(4.0,applet.cubeSize,1e-12);
		String page=shown();
		// The page echoes the values as they were typed, not as converted.
		assertTrue(page.contains("X-translation = 3.5 cm\nY-translation = -7 cm\nZ-translation = 140 cm\nCube Size = 14 cm\n"),page);
		// without noise or error the run rebuilds the cube at the size typed
		for(int[] e : EDGES) {
			assertEquals(4.0,edge(spin.cube,e),1e-6);
		}

		applet.prevClicked();
		// Previous from the run page goes back to the case choice.
		assertEquals(1,applet.state);
		// the default case after a custom run runs with the default values again
		applet.selection.setSelectedCheckbox(applet.stdError);
		applet.nextClicked();
		windows();
		assertEquals(0.0,applet.xTrans);
		assertEquals(2.0,applet.cubeSize);

		applet.prevClicked();
		enter("0","0","100","7","2","1","2","3");
		applet.nextClicked();
		windows();
		// Percent becomes a fraction (2 gives 0.02), and degrees become radians at π/180 each (1,
		// 2 and 3).
		assertEquals(0.02,applet.stdDev,1e-12);
		assertEquals(Math.PI/180,applet.elevationError,1e-12);
		assertEquals(2*Math.PI/180,applet.vergenceError,1e-12);
		assertEquals(3*Math.PI/180,applet.torsionError,1e-12);
		assertTrue(shown().contains("Gaussian Noise = 2 %\nElevation Error = 1 degrees\nVergence Error = 2 degrees\nTorsion Error = 3 degrees\n"));
	}

	@Test
	void aNonNumberKeepsTheLastEntryPage() throws Exception {
		open(CODEBASE);
		// The last field, torsion, holds a non-number.
		enter("0","0","100","7","2","1","2","three");
		// as the Next button calls it
		new ccSyncCall(applet,"nextClicked").run();
		// Parsing fails, so the applet stays on page 103 instead of starting a run.
		assertEquals(103,applet.state);
		assertTrue(shown().contains("Step 4: Oculomotor Errors"));
	}

	@Test
	void resetReturnsToTheIntro() throws Exception {
		open(CODEBASE);
		// 99 in the x field shows that doneClicked resets the fields: x reads 0.0 afterwards.
		enter("99","0","100","7","2","1","2","3");
		applet.doneClicked();
		assertEquals(0,applet.state);
		assertTrue(shown().contains("Welcome to the Binocular Shape Reconstruction"));
		assertFalse(applet.prev.clickable);
		assertEquals("0.0",applet.xTransField.getText());
	}

	@Test
	void rotationDrawsOneFrameAndStopsWhenClosed() throws Exception {
		open(CODEBASE);
		// A rotation is built directly here, not through a run, with the cube scaled to 4.
		rotation spin=new rotation(applet);
		spin.setCube(applet.scaleBy(applet.createCube(),4.0));
		spin.show();
		// With start(false), the thread draws one frame and ends, which the join and the isAlive
		// check confirm.
		spin.start(false);
		spin.th.join(5000);
		assertFalse(spin.th.isAlive(),"start(false) draws once and ends");
		// dbuf is read as 320 by 240. Pixels whose RGB bits are all set, with alpha masked off,
		// count as white, and more than 100 show the lines were drawn.
		int[] pixels=new int[320*240];
		new PixelGrabber(spin.dbuf,0,0,320,240,pixels,0,320).grabPixels();
		int white=0;
		for(int p : pixels) {
			white+=(p&0xffffff)==0xffffff?1:0;
		}
		assertTrue(white>100,"the wireframe is drawn: "+white);

		// With start(true), the thread keeps spinning until the window closes.
		spin.start(true);
		Thread spinning=spin.th;
		assertTrue(spinning.isAlive());
		// WINDOW_CLOSING is dispatched as if the user closed the window. The test expects the
		// thread to end and the frame to be disposed.
		spin.frame.dispatchEvent(new WindowEvent(spin.frame,WindowEvent.WINDOW_CLOSING));
		spinning.join(5000);
		assertFalse(spinning.isAlive(),"closing the window ends the spinning");
		assertFalse(spin.frame.isDisplayable());
	}

	@Test
	void aButtonRunsItsCallbackOnlyWhenReleasedWhilePressed() throws Exception {
		open(CODEBASE).start();
		// A single-click press at (5,5) on the Next button.
		MouseEvent at=new MouseEvent(applet.next,MouseEvent.MOUSE_PRESSED,0,0,5,5,1,false);
		applet.next.mousePressed(at);
		// The pointer leaves between press and release.
		applet.next.mouseExited(at);
		applet.next.mouseReleased(at);
		// Waits long enough that a callback run on another thread would already have shown.
		Thread.sleep(500);
		assertEquals(0,applet.state,"leaving before the release cancels the click");

		applet.next.mousePressed(at);
		applet.next.mouseReleased(at);
		// Polls for up to 50 × 100 ms, because the callback runs on another thread.
		for(int i=0; i<50 && applet.state==0; i++) {
			Thread.sleep(100);
		}
		assertEquals(20,applet.state,"the release runs nextClicked through ccSyncCall");
	}
}
