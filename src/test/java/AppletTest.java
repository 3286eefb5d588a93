/*
 * Opens a fresh applet before each test and closes it after. It checks the first deal, that the
 * start button deals anew over any table, and that the settings dialog sets the rules and redeals
 * on OK but changes nothing on cancel or close.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// the start in its host, the new deal of the start button and the settings dialog
public class AppletTest {

  scotchpt ap;

  @Before
  public void setUp() throws Exception {
       ap = AppletHost.open();
  }

  @After
  public void tearDown() {
       AppletHost.close(ap);
  }

  // 52 different cards in 18 columns, 17 of 3 and the last of 1, none on the foundations
  void assertDealt() {
       // One slot per card number 1 to 52, slot 0 unused; a repeat trips assertFalse, a missing
       // card the later loop, and 17 × 3 + 1 makes the 52.
       boolean[] seen = new boolean[53];
       for (int i=0; i<18; i++) {
            assertEquals(i < 17 ? 3 : 1, ap.ba[0][i]);
            for (int j=1; j<=ap.ba[0][i]; j++) {
                 assertFalse(seen[ap.ba[j][i]]);
                 seen[ap.ba[j][i]] = true;
            }
       }
       for (int i=1; i<=52; i++) assertTrue(seen[i]);
       for (int i=0; i<4; i++) assertEquals(0, ap.di[2][i]);
       assertEquals(0, ap.dinum);
  }

  @Test
  public void startCutsTheSheetAndDealsATableWithAMove() {
       assertNull(AppletHost.fault);
       assertEquals(50, scotchpt.cdw);
       assertEquals(70, scotchpt.cdh);
       assertEquals(1, scotchpt.backmax);
       assertNotNull(ap.darkimg[52]);
       assertEquals(2, ap.mtnum);
       assertDealt();
       assertTrue(ap.finishfl);
       assertTrue(ap.cardcheck());
  }

  @Test
  public void startButtonDealsANewGame() {
       // A one-card table, a filled pile and a count of 51 are far from any deal, so passing
       // assertDealt shows all were replaced.
       AppletHost.lay(ap, new int[] {1});
       ap.di[2][0] = 14;
       ap.dinum = 51;
       ap.actionPerformed(new ActionEvent(ap.trybt, ActionEvent.ACTION_PERFORMED, ""));
       assertDealt();
  }

  // opens the settings dialog from its button, as the user does, and works its controls
  void settings(Consumer<SetLbl> use) throws Exception {
       // The settings action runs off the test thread, which stays free to find the modal dialog
       // and press its buttons while the action waits.
       Thread th = new Thread(() ->
            ap.actionPerformed(new ActionEvent(ap.setbt, ActionEvent.ACTION_PERFORMED, "")));
       th.start();
       SetLbl dl = null;
       // Polls every 50 ms, up to 200 times, about 10 seconds, for a showing SetLbl.
       for (int i=0; dl == null  &&  i<200; i++) {
            Thread.sleep(50);
            for (Window wn : Window.getWindows()) {
                 if (wn instanceof SetLbl  &&  wn.isShowing()) dl = (SetLbl) wn;
            }
       }
       assertNotNull(dl);
       use.accept(dl);
       // The action must return within 5 seconds of the dialog closing.
       th.join(5000);
       assertFalse(th.isAlive());
  }

  @Test
  public void settingsDialogChangesTheRulesAndDealsAnew() throws Exception {
       AppletHost.lay(ap, new int[] {1});
       settings(dl -> {
            assertEquals(0, dl.bach.getSelectedIndex());
            assertEquals(3, dl.stch.getSelectedIndex());
            dl.bach.select(2);
            dl.stch.select(1);
            // OK copies the changed choices into scotchpt's statics and sets chngfl; the asserts
            // below expect chngfl cleared and a new deal once the action returns.
            dl.okbt.dispatchEvent(new ActionEvent(dl.okbt, ActionEvent.ACTION_PERFORMED, ""));
       });
       assertEquals(2, scotchpt.bafl);
       assertEquals(1, scotchpt.stfl);
       assertFalse(scotchpt.chngfl);
       assertDealt();

       // Deep copy of every column, to prove neither cancel nor closing redeals.
       int[][] was = Arrays.stream(ap.ba).map(int[]::clone).toArray(int[][]::new);
       settings(dl -> {
            dl.sqch.select(2);
            dl.msgcb.setState(false);
            dl.cnbt.dispatchEvent(new ActionEvent(dl.cnbt, ActionEvent.ACTION_PERFORMED, ""));
       });
       settings(dl -> {
            dl.sqch.select(2);
            dl.dispatchEvent(new WindowEvent(dl, WindowEvent.WINDOW_CLOSING));
       });
       // sqfl is still 0 and msgfl still true, although both dialogs altered them.
       assertEquals(0, scotchpt.sqfl);
       assertTrue(scotchpt.msgfl);
       assertTrue(Arrays.deepEquals(was, ap.ba));
  }
}
