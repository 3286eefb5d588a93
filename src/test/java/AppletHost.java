/*
 * Hosts the applet for tests as a viewer would: it serves as stub and context, open() shows it in
 * a frame, runs init() and start() and waits for its thread, and close() tears it down. Between
 * them, tests set a table with lay() and play through drag() and click(), which hand synthetic
 * events straight to the applet's listeners at points from at() and pile().
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

// what an applet viewer hands the applet: its code base is the folder that holds trump.gif and back.gif
class AppletHost implements AppletStub, AppletContext {

  URL base;
  /**
   * Last exception any thread let escape; static and never reset, so it spans every applet the JVM
   * opens.
   */
  static Throwable fault;

  AppletHost() throws Exception {
       // Resolving "." against the image's URL gives the folder it sits in, which both document
       // and code base report.
       base = new URL(scotchpt.class.getResource("trump.gif"), ".");
  }

  // builds and starts the applet as its host does: in a shown frame, then init(), start(), loading
  static scotchpt open() throws Exception {
       Thread.setDefaultUncaughtExceptionHandler((th, e) -> fault = e);
       scotchpt ap = new scotchpt();
       ap.setStub(new AppletHost());
       Frame fr = new Frame();
       fr.setLayout(null);
       fr.add(ap);
       ap.setBounds(0, 0, 760, 560);
       fr.setSize(760, 560);
       fr.setVisible(true);
       // Waits until the event queue has handled the showing, so init() runs on a displayed frame.
       new Robot().waitForIdle();
       ap.init();
       ap.start();
       Thread th = ap.th;
       // A null th leaves nothing to wait for; otherwise the wait is capped at 20 seconds.
       if (th != null) th.join(20000);
       return ap;
  }

  static void close(scotchpt ap) {
       ap.stop();
       ap.destroy();
       ap.getFrame().dispose();
  }

  // lays columns of card numbers (suit row * 13 + rank) and empties the foundations
  static void lay(scotchpt ap, int[]... cols) {
       for (int i=0; i<18; i++) {
            int[] cd = i < cols.length ? cols[i] : new int[0];
            // Row 0 holds the count, rows 1 to 20 the cards with zeros after: cards {9, 19} give
            // 2, 9, 19, then zeros; unlisted columns are emptied.
            for (int j=0; j<21; j++) ap.ba[j][i] = j == 0 ? cd.length : j <= cd.length ? cd[j - 1] : 0;
            ap.sqncheck(i);
       }
       for (int i=0; i<4; i++) for (int j=0; j<3; j++) ap.di[j][i] = 0;
       ap.dinum = 0;
       ap.chofl = false;
  }

  // the point on the visible top strip of a column's card (row 1 for an empty column)
  static int[] at(scotchpt ap, int col, int row) {
       // Columns 0 to 8 lie in the top row at bay, 9 to 17 in the lower at hh, placed by col % 9;
       // x is the card's centre, y is 3 pixels into the given row's strip.
       return new int[] {ap.zx + ap.bax + (col % 9)*(ap.cdw + ap.w) + ap.cdw/2,
                         ap.zy + (col > 8 ? ap.hh : ap.bay) + (row - 1)*ap.h + 3};
  }

  static int[] pile(scotchpt ap, int p) {
       return new int[] {ap.zx + ap.dix + ap.cdw/2, ap.zy + ap.diy + p*(ap.cdh + ap.hd) + 3};
  }

  static MouseEvent ev(scotchpt ap, int id, int[] p, int bt) {
       // Button 1 is left, 3 right, and 0 none for plain moves.
       return new MouseEvent(ap, id, 0L, 0, p[0], p[1], 1, false, bt);
  }

  static void drag(scotchpt ap, int[] from, int[] to) {
       ap.mousePressed(ev(ap, MouseEvent.MOUSE_PRESSED, from, 1));
       ap.mouseDragged(ev(ap, MouseEvent.MOUSE_DRAGGED, to, 1));
       ap.mouseReleased(ev(ap, MouseEvent.MOUSE_RELEASED, to, 1));
  }

  static void click(scotchpt ap, int[] p, int bt) {
       ap.mousePressed(ev(ap, MouseEvent.MOUSE_PRESSED, p, bt));
       ap.mouseReleased(ev(ap, MouseEvent.MOUSE_RELEASED, p, bt));
       ap.mouseClicked(ev(ap, MouseEvent.MOUSE_CLICKED, p, bt));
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
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  public void showDocument(URL url) {}
  public void showDocument(URL url, String target) {}
  public void showStatus(String status) {}
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
