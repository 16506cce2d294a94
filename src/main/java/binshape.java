import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.DataInputStream;
import java.net.URL;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
// The Main Class
//
public class binshape extends ccWizard {

    // Internal state variables
    int                 state;
    /**
     * Number of the last text page. The text pages occupy states 1000 through lastTextState.
     */
    int                 lastTextState;

    // Random generator
    Random              rand              = new Random();

    // Cube parameters
    double              interOcularDist   = 7.0;            // cm
    /**
     * Overwritten by setDefaultValues() in start() before any use.
     */
    double              cubeSize          = 10.0;
    /**
     * The eyes sit on the x axis at ±1, two units apart, which cmToUnit maps to interOcularDist.
     * reconstructCube also assumes this spacing.
     */
    double              rightEye          = 1.0;
    double              leftEye           = -1.0;
    double              xTrans;
    double              yTrans;
    double              zTrans;
    double              stdDev;
    double              elevationError;
    double              vergenceError;
    double              torsionError;
    double[]            xAxis             = { 1.0, 0.0, 0.0 };
    double[]            yAxis             = { 0.0, 1.0, 0.0 };
    double[]            zAxis             = { 0.0, 0.0, 1.0 };

    // User-interface components
    CheckboxGroup       selection;

    Checkbox            noError;
    Checkbox            stdError;
    Checkbox            custError;
    Checkbox            viewText;

    TextField           xTransField;
    TextField           yTransField;
    TextField           zTransField;
    TextField           sizeField;
    TextField           stdDevField;
    TextField           elevationField;
    TextField           vergenceField;
    TextField           torsionField;

    Label               xTransLabel;
    Label               yTransLabel;
    Label               zTransLabel;
    Label               sizeLabel;
    Label               stdDevLabel;
    Label               elevationLabel;
    Label               vergenceLabel;
    Label               torsionLabel;

    // For use in setDefaultValues()
    int[]               defaultDepths     = { 100, 200, 300, 400, 500 };

    // The randomly oriented unit cube of the last reconstruction
    double[][]          origCube;

    public void setDefaultValues() {
        xTrans = 0.0;
        yTrans = 0.0;
        // Picks one of the five depths, in cm, and converts it to units, so each start() may place
        // the cube at a different distance.
        zTrans = cmToUnit(defaultDepths[Math.abs(rand.nextInt()) % defaultDepths.length]);
        // Already in units, not cm: 2.0 units shows as 7.0 cm in the field.
        cubeSize = 2.0;
        // A fraction, shown as 2.0 % by updateValuesToFields.
        stdDev = 0.02;
        elevationError = 0.0;
        vergenceError = 0.0;
        torsionError = 0.0;
    }

    public void setPerfectValues() {
        stdDev = 0.0; // %
        elevationError = 0.0; // radians
        vergenceError = 0.0; // radians
        torsionError = 0.0; // radians
    }

    public void updateValuesToFields() {
        xTransField.setText(String.valueOf(unitToCm(xTrans)));
        yTransField.setText(String.valueOf(unitToCm(yTrans)));
        zTransField.setText(String.valueOf(unitToCm(zTrans)));
        sizeField.setText(String.valueOf(unitToCm(cubeSize)));
        // Converted back for display: fraction to percent and radians to degrees.
        stdDevField.setText(String.valueOf(stdDev * 100.0));
        elevationField.setText(String.valueOf(elevationError * 180.0 / Math.PI));
        vergenceField.setText(String.valueOf(vergenceError * 180.0 / Math.PI));
        torsionField.setText(String.valueOf(torsionError * 180.0 / Math.PI));
    }

    public void updateFieldsToValues() {
        // Double.valueOf throws NumberFormatException on text that is not a number. Fields parsed
        // earlier in this method are already assigned by then.
        xTrans = cmToUnit(Double.valueOf(xTransField.getText()).doubleValue());
        yTrans = cmToUnit(Double.valueOf(yTransField.getText()).doubleValue());
        zTrans = cmToUnit(Double.valueOf(zTransField.getText()).doubleValue());
        cubeSize = cmToUnit(Double.valueOf(sizeField.getText()).doubleValue());
        // Entered as a percent: "2" becomes 0.02.
        stdDev = Double.valueOf(stdDevField.getText()).doubleValue() / 100.0; // %
        elevationError = Double.valueOf(elevationField.getText()).doubleValue()
                * Math.PI / 180.0; // radians
        vergenceError = Double.valueOf(vergenceField.getText()).doubleValue()
                * Math.PI / 180.0; // radians
        torsionError = Double.valueOf(torsionField.getText()).doubleValue()
                * Math.PI / 180.0; // radians
    }

    public void updateFieldsToLabels() {
        xTransLabel.setText("X-translation = " + xTransField.getText() + " cm");
        yTransLabel.setText("Y-translation = " + yTransField.getText() + " cm");
        zTransLabel.setText("Z-translation = " + zTransField.getText() + " cm");
        sizeLabel.setText("Cube Size = " + sizeField.getText() + " cm");
        stdDevLabel.setText("Gaussian Noise = " + stdDevField.getText() + " %");
        elevationLabel.setText("Elevation Error = " + elevationField.getText()
                + " degrees");
        vergenceLabel.setText("Vergence Error = " + vergenceField.getText()
                + " degrees");
        torsionLabel.setText("Torsion Error = " + torsionField.getText()
                + " degrees");
    }

    public void init() {
        // 1. Create components
        // the components on page 1
        selection = new CheckboxGroup();

        noError = new Checkbox("Base Case - No Error", selection, false);
        stdError = new Checkbox("Default Case", selection, true);
        custError = new Checkbox("User Specified", selection, false);

        // the components on pages 2-6
        xTransField = new TextField(20);
        yTransField = new TextField(20);
        zTransField = new TextField(20);

        sizeField = new TextField(20);

        stdDevField = new TextField(20);
        elevationField = new TextField(20);
        vergenceField = new TextField(20);
        torsionField = new TextField(20);

        // the components on the waitpage
        xTransLabel = new Label();
        yTransLabel = new Label();
        zTransLabel = new Label();
        sizeLabel = new Label();
        stdDevLabel = new Label();
        elevationLabel = new Label();
        vergenceLabel = new Label();
        torsionLabel = new Label();

        // the checkbox on the animation-window message page
        viewText = new Checkbox("View the explanatory text.", true);

        // 2. Prepare superclass.
        setBackground(new Color(206, 206, 206));
        // Runs after all components exist, since the pages below are placed into centPan created
        // by the superclass.
        super.init();

        // 3. Modify components of superclass.
        done.setText("Reset");

        // 5. Insert components into superclass placeholders.
        // Pages 2-6
        Container ppage;
        Container ptab;

        // insert the error page
        ppage = new Panel();
        ptab = new Panel(new GridLayout(0, 1));
        ptab.add(new Label("The applet has experienced an error."));
        ptab.add(new Label(""));
        ptab.add(new Label("Please report this error to"));
        ptab.add(new Label("help@support.example along with all the Java"));
        ptab.add(new Label("log, browser version, and OS version."));
        ptab.add(new Label(""));
        ptab.add(new Label("To continue using the applet, click the"));
        ptab.add(new Label("\"Reload\" button on your browser."));
        ppage.add(ptab);
        centPan.add("error", ppage);

        // for PAGE 2: THE INTRO PAGE
        ppage = new Panel();

        ptab = new Panel(new GridLayout(0, 1));
        ptab.add(new Label("Welcome to the Binocular Shape Reconstruction"));
        ptab.add(new Label("Java-Applet!"));
        ptab.add(new Label(""));
        ptab.add(new Label("This applet demonstrates the effect of visual"));
        ptab.add(new Label("and oculomotor noise (error) on 3D shape"));
        ptab.add(new Label("reconstruction, when this reconstruction is"));
        ptab.add(new Label("based solely on visual and oculomotor"));
        ptab.add(new Label("information."));
        ptab.add(new Label(""));
        ptab.add(new Label("Click \"Next\" to get started!"));
        ppage.add(ptab);

        // Card names here are the strings analyzeState passes to card.show; renaming one needs
        // both places.
        centPan.add("first", ppage);

        // for PAGE 3: PICK ONE CASE TO SIMULATE
        ppage = new Panel();

        Container tab = new Panel(new BorderLayout(3, 3));

        // the header - North
        ptab = new Panel(new GridLayout(0, 1));
        ptab.add(new Label("Select the parameters of the reconstruction."));
        ptab.add(new Label(""));
        tab.add("North", ptab);

        // the center of the grid
        // these are the checkboxes
        ptab = new Panel(new GridLayout(0, 1));

        Container ptab2;

        // the no-error option is built but not shown
        ptab2 = new Panel(new BorderLayout());
        ptab2.add("West", noError);
        ptab2.add("Center", new Panel());

        ptab2 = new Panel(new BorderLayout());
        ptab2.add("West", stdError);
        ptab2.add("Center", new Panel());
        ptab.add(ptab2);

        ptab2 = new Panel(new BorderLayout());
        ptab2.add("West", custError);
        ptab2.add("Center", new Panel());
        ptab.add(ptab2);

        // this is the BorderLayout that contains the grid
        // used to move the grid up a bit
        ptab2 = new Panel(new BorderLayout());
        ptab2.add("North", ptab);
        ptab2.add("Center", new Panel());

        tab.add("Center", ptab2);

        // place the tab in the page of the cardLayout
        ppage.add(tab);
        centPan.add("second", ppage);

        // for PAGE 4: ENTRY: TRANSLATION VALUES
        ppage = new Panel();
        tab = new Panel(new BorderLayout(5, 5));

        // the header - North
        ptab = new Panel(new GridLayout(0, 1));
        ptab.add(new Label("Step 1: Translation Values"));
        ptab.add(new Label("Position of the cube relative to the observer:"));
        ptab.add(new Label("X - horizontal, Y - vertical, Z - depth."));
        ptab.add(new Label(""));
        tab.add("North", ptab);

        // the center of the grid
        ptab = new Panel();
        ptab2 = new Panel(new BorderLayout(3, 3));

        Container ptab3 = new Panel(new GridLayout(0, 1, 3, 3));
        ptab3.add(new Label("cm"));
        ptab3.add(new Label("cm"));
        ptab3.add(new Label("cm"));
        ptab2.add("East", ptab3);

        ptab3 = new Panel(new GridLayout(0, 1, 3, 3));
        ptab3.add(xTransField);
        ptab3.add(yTransField);
        ptab3.add(zTransField);
        ptab2.add("Center", ptab3);

        ptab3 = new Panel(new GridLayout(0, 1, 3, 3));
        ptab3.add(new Label("X-translation:"));
        ptab3.add(new Label("Y-translation:"));
        ptab3.add(new Label("Z-translation:"));
        ptab2.add("West", ptab3);

        ptab.add(ptab2);
        tab.add("Center", ptab);

        // place the tab in the page of the cardLayout
        ppage.add(tab);
        centPan.add("entFirst", ppage);

        // for PAGE 5: ENTRY: CUBE SIZE
        ppage = new Panel();
        tab = new Panel(new BorderLayout(5, 5));

        // the header - North
        ptab = new Panel(new GridLayout(0, 1));
        ptab.add(new Label("Step 2: Cube Size"));
        ptab.add(new Label("Enter the size, in centimeters, that the cube"));
        ptab.add(new Label("should have."));
        ptab.add(new Label(""));
        tab.add("North", ptab);

        // the center of the grid
        ptab = new Panel();
        ptab2 = new Panel(new BorderLayout(3, 3));
        ptab2.add("West", new Label("Cube Size:"));
        ptab2.add("Center", sizeField);

        ptab2.add("East", new Label("cm"));
        ptab.add(ptab2);
        tab.add("Center", ptab);

        // place the tab in the page of the cardLayout
        ppage.add(tab);
        centPan.add("entSecond", ppage);

        // for PAGE 6: ENTRY: GAUSSIAN NOISE
        ppage = new Panel();
        tab = new Panel(new BorderLayout(5, 5));

        // the header - North
        ptab = new Panel(new GridLayout(0, 1));
        ptab.add(new Label("Step 3: Visual Noise"));
        ptab.add(new Label("Please specify the standard deviation of"));
        ptab.add(new Label("Gaussian noise.  This noise will be imposed"));
        ptab.add(new Label("on the retinal images of the vertices of the"));
        ptab.add(new Label("cube."));
        ptab.add(new Label(""));
        tab.add("North", ptab);

        // the center of the grid
        ptab = new Panel();
        ptab2 = new Panel(new BorderLayout(3, 3));
        ptab2.add("West", new Label("Gaussian Noise:"));
        ptab2.add("Center", stdDevField);

        ptab2.add("East", new Label("%"));
        ptab.add(ptab2);
        tab.add("Center", ptab);

        // place the tab in the page of the cardLayout
        ppage.add(tab);
        centPan.add("entThird", ppage);

        // for PAGE 7: ENTRY: ERROR MAGNITUDES
        ppage = new Panel();
        tab = new Panel(new BorderLayout(5, 5));

        // the header - North
        ptab = new Panel(new GridLayout(0, 1));
        ptab.add(new Label("Step 4: Oculomotor Errors"));
        ptab.add(new Label("Please enter the error values below."));
        ptab.add(new Label(""));
        tab.add("North", ptab);

        // the center of the grid
        ptab = new Panel();
        ptab2 = new Panel(new BorderLayout(3, 3));

        ptab3 = new Panel(new GridLayout(0, 1, 3, 3));
        ptab3.add(new Label("degrees"));
        ptab3.add(new Label("degrees"));
        ptab3.add(new Label("degrees"));
        ptab2.add("East", ptab3);

        ptab3 = new Panel(new GridLayout(0, 1, 3, 3));
        ptab3.add(elevationField);
        ptab3.add(vergenceField);
        ptab3.add(torsionField);
        ptab2.add("Center", ptab3);

        ptab3 = new Panel(new GridLayout(0, 1, 3, 3));
        ptab3.add(new Label("Elevation:"));
        ptab3.add(new Label("Vergence:"));
        ptab3.add(new Label("Torsion:"));
        ptab2.add("West", ptab3);

        ptab.add(ptab2);
        tab.add("Center", ptab);

        // place the tab in the page of the cardLayout
        ppage.add(tab);
        centPan.add("entFourth", ppage);

        // for PAGE 13: wait page
        ppage = new Panel();

        ptab = new Panel(new GridLayout(0, 1));
        ptab.add(new Label("The animation of the skewed cube should appear"));
        ptab.add(new Label("in a separate window."));
        ptab.add(new Label(""));
        ptab.add(new Label("Below are the values:"));
        ptab.add(xTransLabel);
        ptab.add(yTransLabel);
        ptab.add(zTransLabel);
        ptab.add(sizeLabel);
        ptab.add(stdDevLabel);
        ptab.add(elevationLabel);
        ptab.add(vergenceLabel);
        ptab.add(torsionLabel);
        ppage.add(ptab);

        centPan.add("preRotation", ppage);

        // for additional page: the select-text page
        ppage = new Panel();
        tab = new Panel(new BorderLayout(5, 5));

        // I chose to place all of the labels in here as the north
        // component of the BorderLayout
        ptab = new Panel(new GridLayout(0, 1));
        ptab.add(new Label("Select below if you wish to view the"));
        ptab.add(new Label("explanatory text.  This text is recommended"));
        ptab.add(new Label("for first-time users."));
        ptab.add(new Label(""));
        tab.add("North", ptab);

        ptab2 = new Panel();
        ptab2.add(viewText);
        tab.add("Center", ptab2);

        ppage.add(tab);
        centPan.add("selText", ppage);

        // 6. Parse the text file and set the value of lastTextState
        insertPages();
    }

    // Parse text file and create pages for all text
    // Also find the appropriate value of lastTextState, and place the pages
    // in centPan
    public void insertPages() {
        try {
            // Read text file into word vector
            FontMetrics fm = getFontMetrics(getFont());
            // The text file is read from the code base. Any failure here or below goes to the
            // catch and the error path.
            URL textFile = new URL(getCodeBase(), "text");
            DataInputStream input = new DataInputStream(textFile.openStream());
            Vector words;
            Vector lines = new Vector();
            String s;

            // Each input line is one paragraph; an empty line adds only the blank separator line.
            while ((s = input.readLine()) != null) {
                words = new Vector();
                StringTokenizer token = new StringTokenizer(s);
                while (token.hasMoreTokens())
                    words.addElement(token.nextToken());

                // Read words from vector and create lines
                for (int i = 0; i < words.size();) {
                    // The width counts only the words, not the spaces between them.
                    int xLen = 0;
                    StringBuffer line = new StringBuffer();
                    for (;i<words.size();i++) {
                        s = (String) words.elementAt(i);
                        xLen += fm.stringWidth(s);
                        // The word that crosses 250 pixels is not consumed; it starts the next
                        // line. A word that alone is wider takes a line of its own.
                        if (xLen > 250 && line.length() > 0) break;
                        line.append(s);
                        line.append(' ');
                    }
                    // Add line to vector of lines
                    lines.addElement(line.toString());
                }
                // Add blank line between paragraphs
                lines.addElement("");
            }
            input.close();

            // Initialize last text state to the first text state
            lastTextState = 1000;

            // Create pages of lines in vector
            for (int i=0;i<lines.size();) {
                Container ppage = new Panel();
                Container ptab = new Panel(new GridLayout(0, 1));
                // Ten lines per page. The last page may be shorter.
                for (int j=0;(i<lines.size())&&(j<10);i++,j++) {
                    s = (String) lines.elementAt(i);
                    ptab.add(new Label(s));
                }
                ppage.add(ptab);
                // Page names run text1000, text1001 and so on, matching the "text" + state lookup
                // in analyzeState.
                centPan.add("text" + lastTextState, ppage);

                // increment last state
                lastTextState++;
            }

            // Readjust last state value to proper state
            lastTextState--;

        } catch (Throwable e) {
            e.printStackTrace(System.err);
            // -1 matches no case, so analyzeState throws and shows the error card.
            state = -1; // intentionally cause an error
            analyzeState();
        }
    }

    // applet comes to active status
    public synchronized void start() {
        // A text file that could not be read in init() leaves the error card up.
        if (lastTextState == 0) return;

        // 1. Initialize all state variables.
        setDefaultValues();
        updateValuesToFields();
        state = 0;

        // 2. Analyze state.
        analyzeState();
    }

    // applet comes to inactive status
    public synchronized void stop() {
    }

    // analyze state and go to active position
    public synchronized void analyzeState() {
        // Any Throwable from a state, including an unknown state, lands in the catch, which
        // disables all buttons and shows the error card.
        try {
            // 1. Enable or disable buttons.
            enableButton(done);

            // 2. Compare and contrast.  Specify what to do for each state.
            if (state >= 1000) { // means some text
                // enable "back" and "next"
                enableButton(prev);
                enableButton(next);

                // display the logo icon
                canv.setImage(getImage(getCodeBase(), "binshapelogo.gif"));
                canv.repaint();

                // display the appropriate card
                card.show(centPan, "text" + state);

                return;
            }

            // States: 0 intro, 20 text choice, 1000 and up text, 1 case choice, 100–103 custom
            // entry, 19 run.
            switch (state) {
            ////////////////////////////////////////////////////////////////
            case 0:
                // enable "next" but disable "back"
                disableButton(prev);
                enableButton(next);

                // display the logo icon
                canv.setImage(getImage(getCodeBase(), "binshapelogo.gif"));
                canv.repaint();

                // display the appropriate card
                card.show(centPan, "first");

                break;
            case 1:
                // enable "back" and "next"
                enableButton(prev);
                enableButton(next);

                // display the logo icon
                canv.setImage(getImage(getCodeBase(), "binshapelogo.gif"));
                canv.repaint();

                // display the appropriate card
                card.show(centPan, "second");

                break;
            case 19:
                // 1. Process user input.
                // The next button disabled during waitState.
                // The back button enabled.  This is useful if the
                // user skewed the cube too much and wants to re-set
                // the parameters.
                enableButton(prev);
                // Next stays disabled here, so 19 is left only through Back or Reset.
                disableButton(next);

                // 2. Display appropriate non-button data.
                // display the logo icon
                canv.setImage(getImage(getCodeBase(), "binshapelogo.gif"));
                canv.repaint();

                {
                    // 3. Run the code.
                    // Here we have all the parameters.  We need to generate
                    // the cube, and then present its rotation.

                    // Choose their orientation arbitrarily.
                    origCube = createCube();
                    // The orientation is drawn once and kept in origCube. The scaling and
                    // translation below work on copies.
                    origCube = randomizeOrientation(origCube);
                    logCube("origCube", origCube);
                    System.out.println("xTrans=" + xTrans + " yTrans=" + yTrans
                            + " zTrans=" + zTrans);

                    // scale the cube to the proper size and translate the cube
                    double[][] cube = scaleBy(origCube, cubeSize);
                    // Translation is in units, so it follows scaling; the cube centre ends at
                    // (xTrans, yTrans, zTrans).
                    cube = translateBy(cube, xTrans, yTrans, zTrans);

                    // sample output
                    logCube("cube", cube);

                    // get visual-axis vectors and retinal planes
                    double[] vaxis1 = createVisualAxis(rightEye, xTrans,
                            yTrans, zTrans);
                    double[] vaxis2 = createVisualAxis(leftEye, xTrans, yTrans,
                            zTrans);
                    double plane1 = computeRetinalPlane(vaxis1, rightEye);
                    double plane2 = computeRetinalPlane(vaxis2, leftEye);

                    // find the points of intersection between the
                    // cube and the two retinal planes
                    double[][] rightInter = findIntersects(vaxis1, plane1,
                            rightEye, cube);
                    double[][] leftInter = findIntersects(vaxis2, plane2,
                            leftEye, cube);

                    // sample output
                    logCube("rightInter", rightInter);
                    logCube("leftInter", leftInter);

                    // Eye Coordinate System Intersection:
                    // 1. Translate the points by a distance of (0-eye)
                    // 2. Rotate the points by the angle between the z-axis
                    // and the visual-axis vector around the
                    // cross product of the two vectors.
                    System.out.println("rightAxis=(" + vaxis1[0] + ","
                            + vaxis1[1] + "," + vaxis1[2] + ")");
                    System.out.println("leftAxis=(" + vaxis2[0] + ","
                            + vaxis2[1] + "," + vaxis2[2] + ")");
                    // The unit vector of v × z, or the x-axis when v is parallel to z, that is when
                    // xTrans equals the eye position and yTrans is 0.
                    double[] rightRotAxis = computeRetinaRotationAxis(vaxis1,
                            plane1);
                    double[] leftRotAxis = computeRetinaRotationAxis(vaxis2,
                            plane2);
                    double rightRotAngle = getRotationAngle(vaxis1);
                    double leftRotAngle = getRotationAngle(vaxis2);
                    double[][] rightNewInter = translateAndRotate(rightInter,
                            vaxis1, plane1, rightEye, rightRotAngle,
                            rightRotAxis);
                    double[][] leftNewInter = translateAndRotate(leftInter,
                            vaxis2, plane2, leftEye, leftRotAngle, leftRotAxis);

                    // sample output
                    logCube("rightNewInter", rightNewInter);
                    logCube("leftNewInter", leftNewInter);

                    // Imposing Gaussian Noise
                    System.out.println("stdDev=" + stdDev);
                    System.out.println("elevationError=" + elevationError);
                    System.out.println("vergenceError=" + vergenceError);
                    System.out.println("torsionError=" + torsionError);
                    double[][] rightNoise = addNoise(rightNewInter, stdDev);

                    // sample output
                    logCube("rightNoise", rightNoise);
                    double[][] leftNoise = addNoise(leftNewInter, stdDev);

                    // sample output
                    logCube("leftNoise", leftNoise);

                    // Imposing Universal Error:
                    // The universal errors can be considered rotations
                    // around the three cardinal axes, for elevation the
                    // horizontal, or the X-axis, for vergence the
                    // vertical, or the Y-axis, and for torsion the
                    // optical, or the Z-axis.
                    double[][] leftSuperNoise = addUniversalError(leftNoise,
                            xAxis, elevationError);
                    // The three rotations do not commute, so elevation, then vergence, then
                    // torsion is part of the result. Only the left eye receives them.
                    leftSuperNoise = addUniversalError(leftSuperNoise, yAxis,
                            vergenceError);
                    leftSuperNoise = addUniversalError(leftSuperNoise, zAxis,
                            torsionError);

                    // sample output
                    logCube("leftSuperNoise", leftSuperNoise);

                    // Show the two images to be combined
                    twoimages views = new twoimages();
                    // The preview gets the noisy images before the oculomotor error is applied.
                    views.setCube1(leftNoise);
                    views.setCube2(rightNoise);
                    views.show();

                    // undo the translation and rotation of the
                    // two intersects
                    double[][] rightBadInter = undoTranslateAndRotate(
                            rightNoise, vaxis1, plane1, rightEye,
                            rightRotAngle, rightRotAxis);
                    logCube("rightBadInter", rightBadInter);

                    // The left side is undone from leftSuperNoise, with the oculomotor error,
                    // while the right uses rightNoise. The difference between the two eyes is what
                    // skews the rebuilt cube.
                    double[][] leftBadInter = undoTranslateAndRotate(
                            leftSuperNoise, vaxis2, plane2, leftEye,
                            leftRotAngle, leftRotAxis);
                    logCube("leftBadInter", leftBadInter);

                    // Reconstruct the cube values
                    double[][] newCube = reconstructCube(leftBadInter,
                            rightBadInter);
                    logCube("newCube", newCube);

                    // launch the new window
                    rotation window = new rotation(this);
                    // The window gets the rebuilt cube; the run is repeated each time state 19 is
                    // entered.
                    window.setCube(newCube);

                    // placed here so that the rotation does not cover
                    // the "preRotation" page up
                    card.show(centPan, "preRotation");
                    window.show();
                    window.start(true);
                }

                break;
            case 20:
                // enable "back" and "next"
                enableButton(prev);
                enableButton(next);

                // display the logo icon
                canv.setImage(getImage(getCodeBase(), "binshapelogo.gif"));
                canv.repaint();

                // display the appropriate card
                card.show(centPan, "selText");

                break;
            case 100:
                enableButton(prev);
                enableButton(next);

                // display the logo icon
                canv.setImage(getImage(getCodeBase(), "binshapelogo.gif"));
                canv.repaint();

                // make sure the labels are up-to-date
                updateFieldsToLabels();

                // display the appropriate card
                card.show(centPan, "entFirst");

                break;
            case 101:
                enableButton(prev);
                enableButton(next);

                // display the logo icon
                canv.setImage(getImage(getCodeBase(), "binshapelogo.gif"));
                canv.repaint();

                // make sure the labels are up-to-date
                updateFieldsToLabels();

                // display the appropriate card
                card.show(centPan, "entSecond");

                break;
            case 102:
                enableButton(prev);
                enableButton(next);

                // display the logo icon
                canv.setImage(getImage(getCodeBase(), "binshapelogo.gif"));
                canv.repaint();

                // make sure the labels are up-to-date
                updateFieldsToLabels();

                // display the appropriate card
                card.show(centPan, "entThird");

                break;
            case 103:
                enableButton(prev);
                enableButton(next);

                // display the logo icon
                canv.setImage(getImage(getCodeBase(), "binshapelogo.gif"));
                canv.repaint();

                // make sure the labels are up-to-date
                updateFieldsToLabels();

                // display the appropriate card
                card.show(centPan, "entFourth");

                break;
            ////////////////////////////////////////////////////////////////
            default:
                // Caught below and turned into the error page.
                throw new Exception("Unknown state!");
            }
        } catch (Throwable e) {
            System.err.println("Error in analyzeState(): " + e);
            // any uncaught exceptions need to be stopped and displayed
            disableButton(prev);
            disableButton(next);
            disableButton(done);

            canv.setImage(getImage(getCodeBase(), "error.gif"));
            canv.repaint();

            card.show(centPan, "error");

            // Both button handlers call analyzeState without checking state, so after this the
            // only way forward is Reset.
            stop();
        }

    }

    // if "next was clicked
    public synchronized void nextClicked() {
        // 1. Update state data.
        if (state >= 1000) {
            // This if-else is to make sure that once all the pages
            // displayed, we don't have to restart the applet just
            // to get several text pages.
            if (state >= lastTextState)
                state = 1; // back to stage where user selects case
            else
                state++;
        } else {
            switch (state) {
            case 0:
                state = 20; // select text page
                break;
            case 1:
                // With no box selected, state stays 1 and the same page is shown again.
                Checkbox selected = selection.getSelectedCheckbox();
                if (selected == noError) {
                    // set the parameters for no-error
                    setPerfectValues();
                    updateValuesToFields();
                    updateFieldsToLabels();

                    // advance to the waitState
                    state = 19;
                } else if (selected == stdError) {
                    // set the parameters for default error, replacing any
                    // values that the user entered before
                    setDefaultValues();
                    updateValuesToFields();
                    updateFieldsToLabels();

                    // advance to the waitState
                    state = 19;
                } else if (selected == custError) {
                    // advance to the custom-data stage to collect from user
                    state = 100;
                }
                break;
            case 20:
                if (viewText.getState()) {
                    // At the last text page Next returns to state 1, so all pages can be read
                    // without restarting.
                    state = 1000; // first text page
                } else {
                    state = 1;
                }
                // Cleared so that a later pass through state 20 starts unticked.
                viewText.setState(false);
                break;
            case 103:
                // The fields are parsed before the state moves. If parsing throws, state stays
                // 103.
                updateFieldsToValues();
                updateFieldsToLabels();
                state = 19;
                break;
            default:
                // Steps through 100 to 103 one page at a time.
                state++;
            }
        }
        // 2. Analyze state.
        analyzeState();
    }

    // if "back" was clicked
    public synchronized void prevClicked() {
        // 1. Update state data.
        if (state > 1000) {
            // The first text page, 1000, is handled in the switch, where Back returns to the text
            // choice.
            state--;
        } else {
            switch (state) {
            case 1:
                state = 20;
                break;
            case 19:
                // Back from the run always goes to the case choice, even after custom entry.
                state = 1;
                break;
            case 20:
                state = 0;
                break;
            case 100:
                state = 1;
                break;
            case 1000:
                state = 20;
                break;
            default:
                // Steps back through 101 to 103; Back from 100 goes to state 1 instead.
                state--;
            }
        }

        // 2. Analyze state.
        analyzeState();
    }

    // if "done" was clicked
    public synchronized void doneClicked() {
        // 1. Release all resources used.
        stop(); // remove effects of old applet

        // 2. Reset all state data.
        start(); // start brand-new applet
    }

    // Create a cube with edges=1 at origin
    public double[][] createCube() {
        // Vertex index bits encode the signs: bit 2 is x, bit 1 is y and bit 0 is z, so index 5
        // (binary 101) is (+,−,+). The eight rows of this layout are assumed by every per-vertex
        // loop.
        double[][] c = new double[8][3];
        c[0][0] = -1.0;
        c[0][1] = -1.0;
        c[0][2] = -1.0;
        c[1][0] = -1.0;
        c[1][1] = -1.0;
        c[1][2] = 1.0;
        c[2][0] = -1.0;
        c[2][1] = 1.0;
        c[2][2] = -1.0;
        c[3][0] = -1.0;
        c[3][1] = 1.0;
        c[3][2] = 1.0;
        c[4][0] = 1.0;
        c[4][1] = -1.0;
        c[4][2] = -1.0;
        c[5][0] = 1.0;
        c[5][1] = -1.0;
        c[5][2] = 1.0;
        c[6][0] = 1.0;
        c[6][1] = 1.0;
        c[6][2] = -1.0;
        c[7][0] = 1.0;
        c[7][1] = 1.0;
        c[7][2] = 1.0;

        // Corners at ±0.5 give an edge length of 1 centred on the origin, so scaleBy(cubeSize)
        // yields edges of cubeSize units.
        return scaleBy(c, 0.5);
    }

    // sample printing of cube
    public static void logCube(String label, double[][] cube) {
        // Expects at least 8 rows of 3 values; fewer throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 8; i++)
            System.out.println(label + ": (" + cube[i][0] + "," + cube[i][1]
                    + "," + cube[i][2] + ")");
    }

    // Clones a cube (array)
    public static double[][] cloneCube(double[][] o) {
        // Copies exactly 8×3 values; extra rows or columns are dropped.
        double[][] c = new double[8][3];
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 3; j++)
                c[i][j] = o[i][j];
        return c;
    }

    // Give orientation information
    // Return randomized cube
    public double[][] randomizeOrientation(double[][] o) {
        // Works on a copy; the caller's array is not changed.
        double[][] c = cloneCube(o);

        // first rotate around the z-axis
        double theta = rand.nextDouble() * 2.0 * Math.PI;
        double temp;
        for (int i = 0; i < 8; i++) {
            temp = c[i][0];
            c[i][0] = temp * Math.cos(theta) - c[i][1] * Math.sin(theta);
            c[i][1] = temp * Math.sin(theta) + c[i][1] * Math.cos(theta);
        }

        // then rotate around the x-axis
        theta = rand.nextDouble() * 2.0 * Math.PI;
        // Each step keeps every vertex's distance from the origin, so the edge length stays 1. The
        // angles are drawn from rand anew on each call.
        for (int i = 0; i < 8; i++) {
            temp = c[i][1];
            double tempZ = c[i][2];
            c[i][2] = temp * Math.cos(theta) - tempZ * Math.sin(theta);
            c[i][1] = temp * Math.sin(theta) + tempZ * Math.cos(theta);
        }

        // finally rotate around the y-axis
        theta = rand.nextDouble() * 2.0 * Math.PI;
        for (int i = 0; i < 8; i++) {
            temp = c[i][0];
            c[i][0] = temp * Math.cos(theta) - c[i][2] * Math.sin(theta);
            c[i][2] = temp * Math.sin(theta) + c[i][2] * Math.cos(theta);
        }

        return c;
    }

    // Converts cm to dimensionless units
    public double cmToUnit(double cm) {
        // One unit is half the inter-ocular distance: 7 cm gives 2.0 and 100 cm gives about 28.57.
        // interOcularDist must not be 0.
        return cm * 2.0 / interOcularDist;
    }

    // Converts dimensionless units to cm
    public double unitToCm(double units) {
        // Inverse of cmToUnit: 2.0 units gives 7.0 cm.
        return units * interOcularDist / 2.0;
    }

    // Scales the cube about the origin
    public double[][] scaleBy(double[][] o, double factor) {
        // Returns a new array, leaving o unchanged, and scales about the origin. It must run
        // before translateBy, or the translation would be scaled too.
        double[][] c = cloneCube(o);
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 3; j++)
                c[i][j] = c[i][j] * factor;
        return c;
    }

    // Translates the cube by units
    public double[][] translateBy(double[][] o, double x, double y, double z) {
        // Returns a new array; x, y and z are in units, not cm.
        double[][] c = cloneCube(o);
        for (int i = 0; i < 8; i++) {
            c[i][0] += x;
            c[i][1] += y;
            c[i][2] += z;
        }
        return c;
    }

    // Computes visual axis
    public double[] createVisualAxis(double eye, double x, double y, double z) {
        // Vector from the eye at (eye,0,0) to the cube centre, not to any vertex; both eyes fixate
        // the same centre.
        double[] c = new double[3];
        c[0] = x - eye;
        c[1] = y;
        c[2] = z;

        System.out.println("Visual-Axis Vector: " + "(" + c[0] + "," + c[1]
                + "," + c[2] + ")");

        return c;
    }

    // Computes retinal plane
    public double computeRetinalPlane(double[] v, double eye) {
        // Returns the d of the plane v·Q + d = 0, with d = −(v·E + |v|). That plane is
        // perpendicular to the visual axis at one unit (3.5 cm) in front of the eye, and
        // findIntersects relies on exactly this form.
        return (0.0 - eye) * v[0]
                - Math.sqrt(Math.pow(v[0], 2.0) + Math.pow(v[1], 2.0)
                        + Math.pow(v[2], 2.0));
    }

    // Return points of intersection between a retinal plane and a vertex
    // of a cube.  Points are ordered in the same way passed to this function.
    public double[][] findIntersects(double[] v, double plane, double eye,
            double[][] vertices) {
        double[][] iVertices = new double[8][3];
        double topCoef = 0 - eye; // storage for quick access
        double vX = v[0]; // shorthand notation
        double vY = v[1]; // shorthand notation
        double vZ = v[2]; // shorthand notation
        // For each vertex P, alpha = |v| / ((P − E)·v), where E = (eye,0,0) is the eye. E +
        // alpha·(P − E) then lies one unit from the eye along the visual axis. A vertex with (P −
        // E)·v = 0 gives a zero divisor and infinite or NaN coordinates.
        for (int i = 0; i < 8; i++) {
            double xVertex = vertices[i][0]; // X-value of vertex
            double yVertex = vertices[i][1]; // Y-value of vertex
            double zVertex = vertices[i][2]; // Z-value of vertex

            // parameter along the line from the eye through the vertex
            double alpha = (topCoef * vX - plane)
                    / (xVertex * vX + topCoef * vX + yVertex * vY + zVertex
                            * vZ);
            double xInter = eye + alpha * (xVertex + topCoef);
            double yInter = alpha * yVertex;
            double zInter = alpha * zVertex;

            // store the point of intersection
            iVertices[i][0] = xInter;
            iVertices[i][1] = yInter;
            iVertices[i][2] = zInter;
        }

        return iVertices;
    }

    // Computes cross-product between two vectors
    public double[] computeCrossProduct(double[] v1, double[] v2) {
        double[] result = new double[3];
        result[0] = v1[1] * v2[2] - v1[2] * v2[1];
        result[1] = v1[2] * v2[0] - v1[0] * v2[2];
        result[2] = v1[0] * v2[1] - v1[1] * v2[0];

        return result;
    }

    // Compute magnitude of vector
    public double computeMagnitude(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    // Computes unit-vector
    public double[] computeUnitVector(double[] v) {
        double[] result = new double[3];

        double mag = computeMagnitude(v);

        System.out.println("mag=" + mag);

        // A zero vector gives mag 0 and NaN components.
        result[0] = v[0] / mag;
        result[1] = v[1] / mag;
        result[2] = v[2] / mag;

        return result;
    }

    // Computes dot product
    public double computeDotProduct(double[] v1, double[] v2) {
        double product = 0.0;
        for (int i = 0; i < 3; i++)
            product += v1[i] * v2[i];
        return product;
    }

    // computes the retina rotation axis
    public double[] computeRetinaRotationAxis(double[] vaxis, double plane) {
        // the unit normal of the vaxis and the global z-axis, (0,0,1)
        double[] normal = computeCrossProduct(vaxis, zAxis);
        // a vaxis along the z-axis needs no rotation, and any axis serves
        if (computeMagnitude(normal) == 0.0)
            return xAxis;
        return computeUnitVector(normal);
    }

    // compute the angle between the two vectors, the vaxis and global-zAxis
    public double getRotationAngle(double[] vaxis) {
        // Cosine of the angle between the visual axis and +z; the axis must be non-zero.
        double cos = computeDotProduct(vaxis, zAxis) / computeMagnitude(vaxis);
        double tan = Math.sqrt(1.0 - cos * cos) / cos;
        // The result always lies in [0, π/2]. An axis pointing away from +z folds back: cos −0.5
        // gives tan −√3 and 60°, not 120°. Default example: v = (−1, 0, 28.57) gives about 0.035
        // rad, about 2°.
        return Math.abs(Math.atan(tan));
    }

    // applies a translation and rotation to intially align with the
    // global-zAxis
    public double[][] translateAndRotate(double[][] cube, double[] vaxis,
            double plane, double eye, double angle, double[] axis) {
        // translate the cube
        double[][] bCube = new double[8][3];
        for (int i = 0; i < 8; i++) {
            bCube[i][0] = cube[i][0] - eye;
            bCube[i][1] = cube[i][1];
            bCube[i][2] = cube[i][2];
        }

        // rotate the cube around the axis
        for (int i = 0; i < 8; i++) {
            double[] cVector = new double[3]; // initial cVector
            cVector[0] = bCube[i][0];
            cVector[1] = bCube[i][1];
            cVector[2] = bCube[i][2];
            double[] cross2 = computeCrossProduct(axis, cVector); // cross
            double[] cross3 = computeCrossProduct(axis, cross2); // cross-of-cross

            System.out.println("cross2=(" + cross2[0] + "," + cross2[1] + ","
                    + cross2[2] + ")");
            System.out.println("cross3=(" + cross3[0] + "," + cross3[1] + ","
                    + cross3[2] + ")");

            // Rodrigues' rotation by +angle about the unit axis; 2·sin²(angle/2) equals 1 −
            // cos(angle). Rotating about v × z by the angle between v and z turns the visual axis
            // onto +z, so the image points end up near z = 1.
            for (int j = 0; j < 3; j++)
                bCube[i][j] = cVector[j] + cross2[j] * Math.sin(angle)
                        + 2.0 * cross3[j] * Math.pow(Math.sin(angle / 2.0), 2);
        }

        return bCube;
    }

    // Generates next Gaussian value
    public double nextGaussian() {
        return rand.nextGaussian();
    }

    // Adds Gaussian noise
    public double[][] addNoise(double[][] cube, double stdDev) {
        System.out.println("stdDevGaussian: " + stdDev);
        double[][] c = cloneCube(cube);

        double dx;
        for (int i = 0; i < 8; i++) {
            // compute distance from origin
            dx = Math.sqrt(c[i][0] * c[i][0] + c[i][1] * c[i][1]);

            System.out.println("ddx=" + dx);
            System.out.println("XY values: (" + c[i][0] + "," + c[i][1] + ")");

            // x and y are the image coordinates once the axis points along +z. The spread grows
            // with distance from the image centre: stdDev 0.02 at dx 0.1 gives a sigma of 0.002. z
            // is left untouched.
            c[i][0] = c[i][0] + stdDev * dx * nextGaussian();
            c[i][1] = c[i][1] + stdDev * dx * nextGaussian();

            System.out.println("XY values: (" + c[i][0] + "," + c[i][1] + ")");
        }
        return c;
    }

    // apply rotations around the x, y, and z axii with values
    // for elevation, vergence, and torsion
    public double[][] addUniversalError(double[][] cube, double[] axis,
            double angle) {
        double[][] bCube = cloneCube(cube);

        for (int i = 0; i < 8; i++) {
            double[] cross2 = computeCrossProduct(axis, bCube[i]); // cross
            double[] cross3 = computeCrossProduct(axis, cross2); // cross-of-cross

            // The axis must be a unit vector, which xAxis, yAxis and zAxis are. Rotation is about
            // the origin, which here is the eye, and an angle of 0 leaves every point unchanged.
            for (int j = 0; j < 3; j++)
                bCube[i][j] = bCube[i][j] + cross2[j] * Math.sin(angle) + 2.0
                        * cross3[j] * Math.pow(Math.sin(angle / 2.0), 2);
        }

        return bCube;
    }

    // this undo the translations and rotations performed on the
    // two points of intersection
    public double[][] undoTranslateAndRotate(double[][] cube, double[] vaxis,
            double plane, double eye, double angle, double[] axis) {
        double[][] bCube = new double[8][3];

        // rotate the cube around the axis
        for (int i = 0; i < 8; i++) {
            double[] cVector = new double[3]; // initial cVector
            cVector[0] = cube[i][0];
            cVector[1] = cube[i][1];
            cVector[2] = cube[i][2];
            double[] cross2 = computeCrossProduct(axis, cVector); // cross
            double[] cross3 = computeCrossProduct(axis, cross2); // cross-of-cross

            // Inverse of translateAndRotate: the sin term changes sign and the sin² term does not,
            // giving a rotation by −angle. The translation is undone after the rotation, the
            // reverse of the forward order.
            for (int j = 0; j < 3; j++)
                bCube[i][j] = cVector[j] - cross2[j] * Math.sin(angle) + 2.0
                        * cross3[j] * Math.pow(Math.sin(angle / 2.0), 2);
        }

        // translate the cube
        for (int i = 0; i < 8; i++) {
            bCube[i][0] = bCube[i][0] + eye;
        }

        return bCube;
    }

    // Reconstructs the distorted, translated, and rotated cube
    double[][] reconstructCube(double[][] bLeftCube, double[][] bRightCube) {
        double[][] newCube = new double[8][3];
        double[] lIntersect = new double[3];
        double[] rIntersect = new double[3];

        // for each vertex, find the intersection of two lines
        for (int i = 0; i < 8; i++) {
            // C and D are the ray parameters of the closest approach between the left line leftEye
            // + D·l and the right line rightEye + C·r. Setting the gap between the two points at
            // right angles to both directions gives these closed forms. The 2.0 terms are the eye
            // separation, rightEye − leftEye, so they must change if the eye positions change.
            // Parallel rays make the C denominator |r|²|l|² − (l·r)² zero.
            double C;

            // vector from the left eye to point on left-eye's line
            lIntersect[0] = bLeftCube[i][0] - leftEye;
            lIntersect[1] = bLeftCube[i][1];
            lIntersect[2] = bLeftCube[i][2];

            // vector from the right eye to point on right-eye's line
            rIntersect[0] = bRightCube[i][0] - rightEye;
            rIntersect[1] = bRightCube[i][1];
            rIntersect[2] = bRightCube[i][2];

            // compute the C for this vertex
            C = (2.0 * lIntersect[0] * (rIntersect[1] * lIntersect[1] + rIntersect[2]
                    * lIntersect[2]) - 2.0 * rIntersect[0]
                    * (lIntersect[1] * lIntersect[1] + lIntersect[2]
                            * lIntersect[2]))
                    / ((rIntersect[0] * rIntersect[0]
                            + rIntersect[1] * rIntersect[1] + rIntersect[2]
                            * rIntersect[2])
                            * (lIntersect[0] * lIntersect[0]
                                    + lIntersect[1] * lIntersect[1] + lIntersect[2]
                                    * lIntersect[2]) - Math.pow(
                            computeDotProduct(lIntersect, rIntersect), 2.0));

            // computer D
            double D = (2.0 * rIntersect[0] + C
                    * computeDotProduct(rIntersect, rIntersect))
                    / computeDotProduct(rIntersect, lIntersect);

            // computes points in 3D space
            double[] lCube = new double[3];
            lCube[0] = leftEye + D * lIntersect[0];
            lCube[1] = D * lIntersect[1];
            lCube[2] = D * lIntersect[2];

            // With noise the two rays usually miss each other, so the vertex is taken as the
            // midpoint of their shortest connecting segment. Without noise both points coincide
            // with the original vertex.
            double[] rCube = new double[3];
            rCube[0] = rightEye + C * rIntersect[0];
            rCube[1] = C * rIntersect[1];
            rCube[2] = C * rIntersect[2];

            // takes the midpoint between the points
            newCube[i][0] = (lCube[0] + rCube[0]) / 2.0;
            newCube[i][1] = (lCube[1] + rCube[1]) / 2.0;
            newCube[i][2] = (lCube[2] + rCube[2]) / 2.0;
        }

        return newCube;
    }
}
