/*
 * Plays the game through the applet's own mouse handlers: each test lays a table, sets the rule
 * statics bafl, sqfl, stfl or msgfl, then drags or clicks and checks the columns and the piles in
 * di. Targets and clicks aim at a column's top card, or its first row when empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// the ways of playing, through the applet's own mouse listeners on a laid table
public class PlayTest {

  scotchpt ap;

  @Before
  public void setUp() throws Exception {
       ap = AppletHost.open();
  }

  @After
  public void tearDown() {
       AppletHost.close(ap);
  }

  // card numbers: suit row * 13 + rank; rows 0 and 2 black, 1 and 3 red
  static int sp(int r) { return r; }
  static int ht(int r) { return 13 + r; }
  static int cl(int r) { return 26 + r; }
  static int dm(int r) { return 39 + r; }

  void assertColumn(int col, int... cd) {
       int[] is = new int[ap.ba[0][col]];
       for (int j=0; j<is.length; j++) is[j] = ap.ba[j + 1][col];
       assertArrayEquals(cd, is);
  }

  void drag(int col, int row, int tocol) {
       AppletHost.drag(ap, AppletHost.at(ap, col, row), AppletHost.at(ap, tocol, Math.max(ap.ba[0][tocol], 1)));
  }

  void click(int col) {
       AppletHost.click(ap, AppletHost.at(ap, col, Math.max(ap.ba[0][col], 1)), 1);
  }

  @Test
  public void dragMovesACardOrASequenceOntoAColumnOneRankHigher() {
       // By SetLbl's choice order, stfl 1 is alternate colour and sqfl 0 moves only the last card.
       scotchpt.stfl = 1;
       scotchpt.sqfl = 0;
       AppletHost.lay(ap, new int[] {sp(9), ht(6)}, new int[] {cl(7)}, new int[] {dm(8)},
                      new int[] {ht(9), cl(8), ht(7)}, new int[] {sp(10)}, new int[] {dm(9)});
       // Each of the next three is refused: ht(7) on dm(8) is red on red, ht(9) has two cards over
       // it, and ht(6) is two ranks below dm(8).
       drag(3, 3, 2);
       drag(3, 1, 4);
       drag(0, 2, 2);
       assertColumn(2, dm(8));
       assertColumn(3, ht(9), cl(8), ht(7));

       drag(0, 2, 1);
       assertColumn(0, sp(9));
       assertColumn(1, cl(7), ht(6));

       scotchpt.sqfl = 1;
       // With whole sequences only, cl(8) and ht(7) are just part of column 3's run and stay put.
       drag(3, 2, 5);
       assertColumn(5, dm(9));
       drag(3, 1, 4);
       assertColumn(3);
       assertColumn(4, sp(10), ht(9), cl(8), ht(7));

       scotchpt.sqfl = 2;
       // Any part of a run may now move: cl(8) and ht(7) go onto dm(9), one rank higher.
       drag(4, 3, 5);
       assertColumn(4, sp(10), ht(9));
       assertColumn(5, dm(9), cl(8), ht(7));
  }

  @Test
  public void emptyColumnTakesWhatTheRuleAllows() {
       AppletHost.lay(ap, new int[] {sp(2), ht(13)}, new int[] {cl(3), dm(5)}, new int[0], new int[0]);
       scotchpt.bafl = 0;
       drag(0, 2, 2);
       assertColumn(2);

       scotchpt.bafl = 1;
       drag(1, 2, 2);
       assertColumn(2);
       drag(0, 2, 2);
       assertColumn(2, ht(13));
       assertEquals(1, ap.sq[2]);

       scotchpt.bafl = 2;
       drag(1, 2, 3);
       assertColumn(3, dm(5));
       assertColumn(1, cl(3));
  }

  @Test
  public void clickSendsToAFoundationOrSelectsThenPlaces() {
       scotchpt.bafl = 2;
       AppletHost.lay(ap, new int[] {sp(1)}, new int[] {ht(5)}, new int[] {cl(6)}, new int[0],
                      new int[] {dm(9), sp(3)});
       // The ace leaves for pile 0; ht(5) has no pile to go to, so the click selects its column,
       // and the click on cl(6) places it there.
       click(0);
       assertColumn(0);
       assertEquals(sp(1), ap.di[2][0]);

       click(1);
       assertTrue(ap.chofl);
       assertEquals(1, ap.bfx);
       click(2);
       assertFalse(ap.chofl);
       assertColumn(2, cl(6), ht(5));
       assertColumn(1);

       click(4);
       click(3);
       assertColumn(3, sp(3));

       click(4);
       // dm(9) does not fit on ht(5), so the selection is dropped and the card stays.
       click(2);
       assertFalse(ap.chofl);
       assertColumn(4, dm(9));
  }

  @Test
  public void foundationsBuildUpFromTheAceInAlternatingColour() {
       AppletHost.lay(ap, new int[] {sp(2)}, new int[] {ht(2)}, new int[] {cl(1)}, new int[] {dm(3)});
       // sp(2) has no ace to land on; chofl is reset by hand to drop whatever the click left
       // selected.
       click(0);
       assertColumn(0, sp(2));
       ap.chofl = false;

       click(2);
       assertEquals(cl(1), ap.di[2][0]);
       // Both refused: sp(2) on the black ace is the same colour, and ht(2) cannot open an empty
       // pile.
       AppletHost.drag(ap, AppletHost.at(ap, 0, 1), AppletHost.pile(ap, 0));
       AppletHost.drag(ap, AppletHost.at(ap, 1, 1), AppletHost.pile(ap, 1));
       assertColumn(0, sp(2));
       assertColumn(1, ht(2));

       AppletHost.drag(ap, AppletHost.at(ap, 1, 1), AppletHost.pile(ap, 0));
       assertColumn(1);
       assertEquals(ht(2), ap.di[2][0]);
       assertEquals(2, ap.di[1][0]);
       assertEquals(2, ap.dinum);

       // dm(3) is red on the red ht(2), so the count stays 2.
       click(3);
       assertColumn(3, dm(3));
       assertEquals(2, ap.dinum);
  }

  @Test
  public void stuckShowsTheMessageUnlessSwitchedOff() {
       scotchpt.bafl = 0;
       AppletHost.lay(ap, new int[] {sp(5)}, new int[] {ht(9), cl(13)}, new int[0]);
       // No card can move while bafl is 0, and finishfl is expected false after the click.
       click(0);
       assertFalse(ap.finishfl);

       scotchpt.bafl = 1;
       assertTrue(ap.cardcheck());
       scotchpt.bafl = 0;
       scotchpt.msgfl = false;
       click(0);
       assertTrue(ap.finishfl);
  }

  @Test
  public void lastCardOnTheFoundationsSpellsTheCongratulation() throws Exception {
       AppletHost.lay(ap, new int[] {sp(13)});
       // Tops are ht(12) on pile 0, then cl(13), dm(13) and ht(13); the black King sp(13) fits on
       // the red Queen.
       int[] st = {1, 2, 3, 1}, rk = {12, 13, 13, 13};
       for (int i=0; i<4; i++) {
            ap.di[0][i] = st[i];
            ap.di[1][i] = rk[i];
            ap.di[2][i] = st[i]*13 + rk[i];
       }
       ap.dinum = 51;
       click(0);
       assertEquals(52, ap.dinum);
       assertTrue(ap.finishfl);
       ap.th.join(5000);
       assertEquals(17, ap.mtnum);
  }

  @Test
  public void twoRightClicksInTheCornerHintAMovableCard() {
       AppletHost.lay(ap, new int[] {ht(5)}, new int[] {sp(1)});
       int[] cn = {ap.allx + 12, 5};
       // The mouse move between these two right clicks keeps them from counting as a pair, so no
       // hint is shown.
       AppletHost.click(ap, cn, 3);
       ap.mouseMoved(AppletHost.ev(ap, MouseEvent.MOUSE_MOVED, cn, 0));
       AppletHost.click(ap, cn, 3);
       assertFalse(ap.chofl);

       // This right click follows the last with no move between, and the hint selects sp(1) at
       // column 1, row 1.
       AppletHost.click(ap, cn, 3);
       assertTrue(ap.chofl);
       assertEquals(1, ap.bfx);
       assertEquals(1, ap.bfy);
       // Each channel is halved: white 0xffffffff keeps alpha 0xff and becomes 0x7f in each
       // colour.
       assertEquals(0xff7f7f7f, new DarkFilter().filterRGB(0, 0, 0xffffffff));

       ap.mouseMoved(AppletHost.ev(ap, MouseEvent.MOUSE_MOVED, cn, 0));
       assertFalse(ap.hntfl);
       AppletHost.click(ap, AppletHost.pile(ap, 0), 1);
       assertEquals(sp(1), ap.di[2][0]);
       assertFalse(ap.chofl);
  }
}
