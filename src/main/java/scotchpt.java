/*
 * Plays a patience card game as an applet. A background thread loads the card and back sheets
 * through a MediaTracker, cuts them into single images, lays out the table from the card size and
 * deals. Mouse handlers then select, move or drag runs of cards between 18 tableau columns and 4
 * foundation piles. Every change is redrawn by playgame into an offscreen image, and paint copies
 * that image into a framed applet-sized image. Cards are numbered 1 to 52, with rank (n-1)%13+1
 * and suit (n-1)/13. The static settings bafl, sqfl, stfl, difst and msgfl decide what checkset,
 * daiken, sqncheck and cardcheck accept.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

public class scotchpt extends Applet
  implements ActionListener, MouseListener, MouseMotionListener, Runnable {
	
	private static final long serialVersionUID = 1L;
	
  /**
   * Face images indexed by card number 1 to 52, as cut in cardini, so a value from ba or di
   * selects its image directly.
   */
  Image cardimg[] = new Image[54];
  /**
   * Copies of the faces cut from the filtered sheet, drawn for the cards of the current selection.
   */
  Image darkimg[] = new Image[54];
  /**
   * Card back designs cut from the back sheet; only the first backmax entries are filled.
   */
  static Image backimg[] = new Image[13];
  Image cdimg, bkimg, dkimg;
  /**
   * Graphics of the three offscreen images below, drawn on from both the event thread and the
   * loader thread.
   */
  Graphics gfix, gbf, gdr;
  /**
   * imgfix is applet-sized and holds the frame drawn once by dspset; imgbf is the play area
   * redrawn after each change; imgdr keeps the still part of the table during a drag.
   */
  Image imgfix, imgbf, imgdr;
  MediaTracker mt;

  Thread th = null;
  /**
   * Phase counter: 0 while the sheets load, 1 while the cut images load, 2 in play. The win
   * animation counts it up past 2 to set how many letters are shown.
   */
  int mtnum;
  
  // foundation piles: [0] suit, [1] rank, [2] card number
  int[][] di = new int[3][4];
  
  // tableau: [0][col] holds the card count, [1..][col] the cards
  int[][] ba = new int[21][18];
  
  // first row of the movable sequence in each column
  int[] sq = new int[18];

  /**
   * The card size comes from the sheet sizes in run. backmax is the number of back designs, capped
   * at the length of backimg.
   */
  static int cdw, cdh, backmax;
  static int backnum;
  static boolean chngfl;
  
  /**
   * Rule for an empty column, read by checkset: 0 takes nothing, 1 takes only rank 13, 2 takes any
   * card, 3 takes the rank just below difst, or 13 when difst is 1.
   */
  static int bafl;
  /**
   * Which cards of a column may be picked up: 0 only the bottom card, 1 the bottom card or the
   * first card of the run sq, 2 any card from sq down.
   */
  static int sqfl;
  /**
   * Suit rule for building and for runs: 0 same suit, 1 suits of different parity, 2 suits of
   * equal parity, 3 any suit.
   */
  static int stfl;
  /**
   * When false, cardcheck reports a move even if none exists, so the stuck message never shows and
   * restart accepts the first deal.
   */
  static boolean msgfl;
  
  /**
   * w is the gap between columns, h the fan step, hh the top of the lower row, hd the gap between
   * foundation slots, difst the foundation start rank, and dinum the number of cards on the
   * foundations.
   */
  int w, h, hh, hd, difst, dinum;
  
  Button trybt, setbt;
  
  /**
   * dspm starts at 16 only to size the first fan-step estimate; cardini replaces it with how many
   * cards fit at step h. dsh is the step actually used for the column being handled.
   */
  int bax, bay, dix, diy, disth, dsh, dspm=16;
  
  /**
   * prspl records what the press hit: 0 nothing, 1 a tableau card, 2 an empty column, 3 a
   * foundation slot. chox and choy give the column and row, or choy gives the foundation index.
   */
  int prspl, chox, choy;
  
  /**
   * The click selection is column bfx from row bfy down, with bfpl 1 for a tableau selection;
   * chofl tells whether a selection is active.
   */
  int bfx, bfy, bfpl;
  boolean chofl;
  
  /**
   * Set on each press so that the first drag event builds the still background only once.
   */
  boolean drgst;
  /**
   * drx, dry is where the dragged run is drawn; distx, disty is the grab offset inside the card;
   * dr1stx, dr1sty is the press point, used to tell a click from a drag.
   */
  int drx, dry, distx, disty, dr1stx, dr1sty;
  boolean dspfl;
  /**
   * finishfl false shows the no-more-moves message; hntfl makes cardcheck turn the move it finds
   * into a selection; hntcnt counts hint clicks.
   */
  boolean finishfl, hntfl;
  int hntcnt;
	
  /**
   * Offsets of the play area inside the applet; mouse coordinates are shifted by these before hit
   * tests.
   */
  final int zx = 8, zy = 38;
  int allx, ally;
  Font f1 = new Font("TimesRoman",Font.BOLD,30);
  String kans = "CONGRATULATION!";
  /**
   * Width of the win text, measured once at construction so it can be centred.
   */
  int kanlen = getFontMetrics(f1).stringWidth(kans);

  
  public void init() {
       setLayout(null);
       // The play area leaves zx on each side, zy above for the title and buttons, and 23 pixels
       // below for the footer text.
       allx = getSize().width - zx*2;
       ally = getSize().height - zy - 23;

       setBackground(new Color(208, 158, 0));
       setForeground(Color.black);
       // The frame image is created while the gold background is set. The background is then
       // switched to green, the colour getBackground returns when playgame and openwait clear the
       // play area.
       imgfix = createImage(getSize().width, getSize().height);
       gfix = imgfix.getGraphics();
       setBackground(new Color(0, 128, 0));
       setForeground(Color.black);
 
       imgbf = createImage(allx, ally);
       gbf = imgbf.getGraphics();
       imgdr = createImage(allx, ally);
       gdr = imgdr.getGraphics();
      
       // dspfl true makes the first openwait call draw the waiting text.
       dspfl = true;
       mtnum = 0;
       sqfl = 0;
       bafl = 0;
       stfl = 3;
       difst = 1;
       msgfl = true;

       // The first button deals a new game and the second opens the settings dialog;
       // actionPerformed tells them apart by event source.
       add(trybt = new Button("\u958b\u3000\u59cb"));
       trybt.setBounds(50, 10, 60, 20);
       add(setbt = new Button("\u8a2d\u3000\u5b9a"));
       setbt.setBounds(130, 10, 60, 20);
       trybt.addActionListener(this);
       setbt.addActionListener(this);
       addMouseListener(this);
       addMouseMotionListener(this);

       mt = new MediaTracker(this);
       // Both sheets go under MediaTracker ID 0, which run waits on before it can measure the card
       // size.
       cdimg = getImage(getCodeBase(), "trump.gif");
       mt.addImage(cdimg, 0);
       bkimg = getImage(getCodeBase(), "back.gif");
       mt.addImage(bkimg, 0);
      
       backnum = 1;
       // The frame around the play area is drawn only once, here; paint only copies the play area
       // into it.
       dspset(gfix);  
  }

  /**
   * Cuts the loaded sheets into single images and lays out the table. run calls it after ID 0
   * completes, because cdw and cdh must already be set.
   */
  public void cardini() {
       // A fresh tracker holds only the cut images, under ID 1, which run then waits on.
       mt = new MediaTracker(this);
       dkimg = createImage(new FilteredImageSource(cdimg.getSource(), new DarkFilter()));
       mt.addImage(dkimg, 1);
 
       for (int i=0; i<4; i++) {
            for (int j=0; j<13; j++) {
                 // Sheet row i is suit i and column j is rank j+1, so k matches the card
                 // numbering: the cell at row 2, column 0 is card 27, rank 1 of suit 2.
                 int k = i*13+j+1;
                 cardimg[k] = createImage(new FilteredImageSource(cdimg.getSource(),
                              new CropImageFilter(j*cdw, i*cdh, cdw, cdh)));
                 darkimg[k] = createImage(new FilteredImageSource(dkimg.getSource(),
                              new CropImageFilter(j*cdw, i*cdh, cdw, cdh)));
                 mt.addImage(cardimg[k], 1);
                 mt.addImage(darkimg[k], 1);
            }
       }
 
       for (int i=0; i<backmax; i++) {
            backimg[i] = createImage(new FilteredImageSource(bkimg.getSource(),
                         new CropImageFilter(i*cdw, 0, cdw, cdh)));
            mt.addImage(backimg[i], 1);
       }

       // Ten card widths are reserved: nine columns plus the foundation column.
       w = (allx - cdw*10 - 4) / 10;
       // The fan step is sized so that dspm steps plus two card heights fit, then clamped between
       // cdh/6.4 and cdh/5+1. With cdh 96 and ally 560, the first value 350/15 = 23 is cut to 20.
       h = (ally - cdh*2 - 18) / (dspm - 1);
       if (h < (int) (cdh/6.4)) h = (int) (cdh/6.4);
       else if (h > cdh/5 + 1) h = cdh/5 + 1;
       dspm = (ally - cdh*2 - 18) / h + 1;


       // Centres nine columns and eight gaps; the foundation column sits one card width plus a
       // 4-pixel margin right of the ninth column.
       bax = (allx - cdw*10 - w*8 - 4)/2;
       bay = 15;
       dix = bax + cdw*9 + w*8 + 4;
       diy = bay;
       // hh splits the height below bay into two rows of nine columns: indexes 0 to 8 above and 9
       // to 17 below.
       hh = (ally - bay) / 2 + bay;
       // Spreads the four foundation slots over the height: with ally 560 and cdh 96,
       // (560-384-18)/3 = 52.
       hd = (ally - cdh*4 - 18) / 3;

       // disth is how far a column may fan before it reaches the lower row or the bottom edge.
       // dspm becomes the number of cards that fit at step h; in the example above, 177/20+1 = 9.
       disth = ally - hh - cdh;
       dspm = disth / h + 1;
       restart();
  }
 
  /**
   * Clears the table and deals again until cardcheck finds a move, so each deal starts with at
   * least one move unless msgfl is off.
   */
  public void restart() {
       for (int i=0; i<13; i++) for (int j=0; j<21; j++) ba[j][i] = 0;
       for (int i=0; i<4; i++) for (int j=0; j<3; j++) di[j][i] = 0;
       prspl = 0;
       finishfl = true;               
       chofl = false;
       hntfl = false;
       hntcnt = 0;
       // Setting mtnum to 2 lets a later finished game start the win animation again.
       mtnum = 2;
 
       do {
            cardset();
       } while (!cardcheck());
  }

  public void cardset() {
       int rd[] = new int[52];  
       int i, j, num, es;

       for (i=0; i<52; i++) rd[i] = i + 1; 

       // Swaps each position with a random one at or after it, so every order of the 52 cards is
       // equally likely.
       for (i=0; i<51; i++) {
            num = (int) (Math.random() * (52 - i));  
            es = rd[num + i];  
            rd[num + i] = rd[i];  
            rd[i] = es;  
       }

       // Deals three cards per column; 17 columns take 51 cards and the last column gets the 52nd
       // alone.
       for (num=0, i=0; i<18; i++) {
            for (j=0; j<3; j++) {
                 if (num < 52) {
                     ba[j + 1][i] = rd[num];
                     num++;
                 }
            }
            if (i < 17) ba[0][i] = 3;
            else ba[0][i] = 1;
       }

       // Each column's run start must be set before play, since the pickup and move checks read
       // sq.
       for (i=0; i<18; i++) sqncheck(i);

       dinum = 0;
  }

 
  public void paint(Graphics g) {
       // gfix is null until init has run, so an early paint draws nothing.
       if (gfix == null) return;
       // The play area is copied into the frame image first, so the screen receives the whole
       // picture in one draw.
       gfix.drawImage(imgbf, zx, zy, this);
       g.drawImage(imgfix, 0, 0, this);
  }
 
  /**
   * Skips the default background clear, since paint covers the whole area.
   */
  public void update(Graphics g) {
       paint(g);
  }
 
 
  public void start() {
       // Only one thread is created while th is set; stop clears it again.
       if (th == null) {
            th = new Thread(this);
            th.start();
       }

       repaint();
  }
 
  public void stop() {
       // Clearing th lets start create a new thread next time.
       if (th != null) { 
            th = null; 
       }
  }
 
  public void destroy() {
       gfix.dispose();
       gbf.dispose();
       gdr.dispose();
       removeMouseListener(this);
       removeMouseMotionListener(this);
  }
 
 
  /**
   * Does one of two jobs, chosen by mtnum: below 2 it loads and prepares the images and draws the
   * first deal; at 2 it spells out the win text letter by letter.
   */
  public void run() {
      
       if (mtnum < 2) {
          dspfl = true;
	  // checkID with true starts loading ID 0 if needed. Every 500 ms, openwait toggles the
	  // message so it blinks.
	  while (!mt.checkID(0, true)) {
               openwait(gbf);
               try { 
                    Thread.sleep(500); 
               } catch (InterruptedException e) {}
          }
          // The face sheet is 13 cards wide and 4 high; the +1 keeps the size right for a sheet
          // one pixel short, so width 922 gives 923/13 = 71.
          cdw = (cdimg.getWidth(this) + 1) / 13; 

          cdh = (cdimg.getHeight(this) + 1) / 4; 
          // The back sheet is one row of designs, each as wide as a face.
          backmax = (bkimg.getWidth(this) + 1) / cdw;
          if (backmax > 13) backmax = 13;
          openwait(gbf);

          mtnum = 1;
          cardini();
          while (!mt.checkID(1, true)) {
               openwait(gbf);
               try { 
                    Thread.sleep(500); 
               } catch (InterruptedException e) {}
          }
          mtnum = 2;
          // stop only clears th, so a later win can start a new thread.
          stop();

          playgame(gbf);  
          return;     
       }

       if (mtnum == 2) {
          // Each step raises mtnum, and kansei shows mtnum-2 letters, so the 15 letters appear one
          // every 150 ms. mtnum ends at 17, which makes later redraws of a won table show the
          // whole text without starting a thread.
          for (int i=0; i<kans.length(); i++) {
               mtnum++;
               kansei(gbf);
               try { 
                    Thread.sleep(150); 
               } catch (InterruptedException e) {}
          }
          stop();
          return;
       }
  }
 
 
  public void openwait(Graphics g) {
       g.setColor(getBackground());
       g.fillRect(0, 0, allx, ally);

       g.setFont(new Font("TimesRoman", Font.BOLD, 26));
       g.setColor(Color.yellow);
       // The text is drawn only on every other call, while the area is cleared every time, which
       // makes it blink.
       if (!dspfl) {
            dspfl = true;
       } else {
            dspfl = false;
            if (mtnum == 0) {
                 g.drawString("Loading .....", (allx - 130) / 2, (ally - 120) / 2);
            } else {
                 g.drawString("Setting .....", (allx - 130) / 2, (ally - 120) / 2);
            }
       }       

       repaint();
  }
 
  public void kansei(Graphics g) {
       // Draws the first mtnum-2 letters over the earlier ones, using the font and colour that
       // playgame set on the same Graphics before starting the thread.
       g.drawString(kans.substring(0,mtnum-2), (allx - kanlen) / 2, ally / 2);
       repaint();
  }
 
  /**
   * Paints the gold border, the title and footer text, and a two-tone bevel around the play area.
   */
  public void dspset(Graphics  g) {
       g.setColor(new Color(208, 158, 0));
       g.fillRect(0, 0, getSize().width, getSize().height);
       g.setColor(Color.black);
       g.drawRect(zx - 3, zx - 3, getSize().width - 11, getSize().height - 26);
       g.drawLine(zx - 3, zy - 3, allx + zx*2 - 6, zy - 3);

       g.setFont(new Font("TimesRoman",Font.BOLD,26));
       g.drawString("S C O T C H  P A T I E N C E", allx - 485, 30);
       g.setFont(new Font("TimesRoman",Font.PLAIN,12));
       g.drawString("Scotch Patience  Ver1.1", 15, ally + 54);
       g.drawString("Copyright (c) 2006- Sora  All rights reserved",
                    allx - 235, ally + 54);

       // Darker green on the top and left edges, lighter green on the right and bottom edges.
       g.setColor(new Color(0, 96, 0));
       g.drawLine(zx - 2, zy - 2, allx + zx*2 - 7, zy - 2);
       g.drawLine(zx - 2, zy - 1, allx + zx*2 - 8, zy - 1);
       g.drawLine(zx - 2, zy, zx - 2, ally + zy + 1);
       g.drawLine(zx - 1, zy, zx - 1, ally + zy);
       g.setColor(new Color(0, 158, 0));
       g.drawLine(allx + zx*2 - 7, zy - 1, allx + zx*2 - 7, ally + zy + 1);
       g.drawLine(allx + zx*2 - 8, zy, allx + zx*2 - 8, ally + zy + 1);
       g.drawLine(zx, ally + zy, allx + zx*2 - 9, ally + zy);
       g.drawLine(zx - 1, ally + zy + 1, allx + zx*2 - 9, ally + zy + 1);
  }

  /**
   * Redraws the whole play area from ba and di and then repaints; every state change ends here.
   */
  public void playgame(Graphics g) {
       g.setColor(getBackground());
       g.fillRect(0, 0, allx, ally);
       g.setColor(Color.black);

       g.setFont(new Font("TimesRoman", Font.BOLD, 12));
       // Shows how many cards are still off the foundations.
       g.drawString("\u6b8b\u308a\u679a\u6570\uff1a" + (52 - dinum),
                          bax + 5*(cdw + w), diy - 3);
       g.setColor(new Color(0, 158, 0));

       for (int i=0; i<4; i++) {
            int pry = diy + i*(cdh + hd);
            // di[2] holds the top card of a pile; 0 means an empty pile, which gets only an
            // outline.
            if (di[2][i] == 0) {
                g.drawRect(dix, pry, cdw - 1, cdh - 1);
            } else {
                g.drawImage(cardimg[di[2][i]], dix, pry, this);
            }
       }

       for (int i=0; i<18; i++) {
            int prx, yb;
            // Columns 9 to 17 form the lower row starting at hh, each at the same x as the column
            // nine places before it.
            if (i > 8) {
                prx = bax + (i - 9)*(cdw + w);
                yb = hh;
            } else {
                prx = bax + i*(cdw + w);
                yb = bay;
            }

            // Slot outlines are drawn first, so empty columns show a frame and cards cover the
            // others.
            g.drawRect(prx, yb, cdw - 1, cdh - 1);
       }

       for (int i=0; i<18; i++) {
            int mai = ba[0][i];
            int prx, yb;
            if (i > 8) {
                prx = bax + (i - 9)*(cdw + w);
                yb = hh;
            } else {
                prx = bax + i*(cdw + w);
                yb = bay;
            }
        
            if (mai > 0) {  
                 dsh = h;
                 // A column longer than dspm is squeezed so its last card starts disth below the
                 // top: 12 cards with disth 177 use a step of 177/11 = 16.
                 if (mai > dspm) { 
                      dsh = disth / (mai - 1); 
                 }
                 // The selected column, whether chosen by a click or by the hint, draws rows from
                 // bfy down with darkimg, showing what a click would move.
                 if (chofl && bfx == i) {  
                     for (int j=1; j<=mai; j++) {
                          int pry = yb + j*dsh - dsh;
                          if (j >= bfy) {  
                              g.drawImage(darkimg[ba[j][i]], prx, pry, this);
                          } else {
                              g.drawImage(cardimg[ba[j][i]], prx, pry, this);
                          } 
                     }
                 } else {
                     for (int j=1; j<=mai; j++) {
                          int pry = yb + j*dsh - dsh;
                          g.drawImage(cardimg[ba[j][i]], prx, pry, this);
                     } 
                 } 
            }
       }

       // cardcheck found no move, so a red message appears above the columns.
       if (!finishfl) {
            g.setColor(Color.red);
            g.setFont(new Font("TimesRoman", Font.BOLD, 12));
            g.drawString("\u3053\u308c\u4ee5\u4e0a\u3001\u7f6e\u3051\u307e\u305b\u3093\u3002", bax + cdw + w, diy - 3);
       } 

       // With all 52 cards on the foundations, a new thread plays the letter animation if mtnum is
       // 2; otherwise the full text is drawn at once. The font set here is the one the animation
       // uses.
       if (dinum == 52) {
            g.setColor(Color.black);  
            g.setFont(f1);
            if (mtnum == 2) {
                th = new Thread(this);
                th.start();
            } else {
                g.drawString(kans, (allx - kanlen) / 2, ally / 2);
            }
            finishfl = true;
       }
       repaint();
  }
 
  /**
   * Starts the drag background in imgdr: clears it and draws the counter and the no-move message
   * as playgame does.
   */
  public void dragimgfx(Graphics g) {
       g.setColor(getBackground());
       g.fillRect(0, 0, allx, ally);
       g.setColor(Color.black);
       g.setFont(new Font("TimesRoman", Font.BOLD, 12));
       g.drawString("\u6b8b\u308a\u679a\u6570\uff1a" + (52 - dinum),
                          bax + 5*(cdw + w), diy - 3);
       if (!finishfl) {
            g.setColor(Color.red);
            g.drawString("\u3053\u308c\u4ee5\u4e0a\u3001\u7f6e\u3051\u307e\u305b\u3093\u3002", bax + cdw + w, diy - 3);
       }
  }
 
  /**
   * Draws the piles and columns into the drag background without the dragged cards: in column chox
   * only the rows above choy are drawn.
   */
  public void dragimgba(Graphics g) {
       g.setColor(new Color(0, 32, 0));
       g.drawRect(dix, 2, cdw - 1, 12);
       g.setColor(new Color(0, 158, 0));

       for (int i=0; i<4; i++) {
            int pry = diy + i*(cdh + hd);
            if (di[2][i] == 0) {
                g.drawRect(dix, pry, cdw - 1, cdh - 1);
            } else {
                g.drawImage(cardimg[di[2][i]], dix, pry, this);
            }
       }

       for (int i=0; i<18; i++) {
            int prx, yb;
            if (i > 8) {
                prx = bax + (i - 9)*(cdw + w);
                yb = hh;
            } else {
                prx = bax + i*(cdw + w);
                yb = bay;
            }

            g.drawRect(prx, yb, cdw - 1, cdh - 1);
       }

        

       for (int i=0; i<18; i++) {
            int mai = ba[0][i];
            int prx, yb;
            if (i > 8) {
                prx = bax + (i - 9)*(cdw + w);
                yb = hh;
            } else {
                prx = bax + i*(cdw + w);
                yb = bay;
            }
        
            if (mai > 0) {  
                dsh = h;
                if (mai > dspm) 
                    dsh = disth / (mai - 1); 
                if (chox == i) {
                    for (int j=1; j<choy; j++) {
                        int pry = yb + j*dsh - dsh;
                        g.drawImage(cardimg[ba[j][i]], prx, pry, this);
                    }
                } else {
                    for (int j=1; j<=mai; j++) {
                         int pry = yb + j*dsh - dsh;
                         g.drawImage(cardimg[ba[j][i]], prx, pry, this);
                    } 
                } 
            }
       }
  }

  /**
   * Runs on each drag event: restores the still background into imgbf, then draws rows choy to the
   * end of column chox at the pointer minus the grab offset, using the column's own step.
   */
  public void dragameba(Graphics g) {
       g.drawImage(imgdr, 0, 0, this);
       int mai = ba[0][chox];
       dsh = h;
       if (mai > dspm) {
           dsh = disth / (mai - 1); 
       }
       for (int i=choy; i<=mai; i++) {
            g.drawImage(cardimg[ba[i][chox]], drx, dry + (i - choy)*dsh, this);
       }
  }


  public void actionPerformed(ActionEvent e) {
       // A new deal replaces the current game at once.
       if (e.getSource() == trybt) {
            restart();
            playgame(gbf);
       } else if (e.getSource() == setbt) {
            // chngfl is cleared before the dialog opens. If it is true once setVisible returns, a
            // new deal is made.
            chngfl = false;
            SetLbl setei = new SetLbl(getFrame(),"\u8a2d\u3000\u3000\u5b9a\u3000\u3000\u5909\u3000\u3000\u66f4",true);
            setei.setVisible(true);
            if (chngfl) {
                chngfl = false;
                restart();
                playgame(gbf);
            }
       }
  }


  /**
   * Records what the press hit, for use by mouseReleased and mouseDragged; the point is first
   * converted to play-area coordinates.
   */
  public void mousePressed(MouseEvent e) {
       int x = e.getX() - zx, y = e.getY() - zy;
       int sitenx=0, siteny=0;
       drgst = true;

       prspl = 0;
       chox = 0;
       choy = 0;
       dr1stx = x;
       dr1sty = y;

       // The foundation column spans four card-high slots separated by hd; a press in a gap
       // returns with prspl 0.
       if (x >= dix  &&  x < dix + cdw  &&  y >= diy
             &&  y < diy + (cdh + hd)*4 - hd) {
           for (int i=0; i<4; i++) {
               siteny = diy + i*(cdh + hd);
               if (y >= siteny  &&  y < siteny + cdh) {
                   choy = i;
                   prspl = 3;
                   return;
               }
           } 
           return;
       } 

       // Nine x positions are tested; the y value decides whether the upper column i or the lower
       // column i+9 is meant.
       for (int i=0; i<9; i++) {
           sitenx = bax + i*(cdw + w);
           if (x >= sitenx  &&  x < sitenx + cdw  &&  y >= bay) {
               int sa=0, by=bay;
               if (y >= hh) {
                   sa = 9;
	               by = hh;
               }
               int mai = ba[0][i + sa];
               if (mai != 0) {     
                   dsh = h;
                   if (mai > dspm) { 
                       dsh = disth / (mai - 1); 
                   }        
                   // Each fanned card owns a band dsh high, except the last card, which owns its
                   // full height. With dsh 20 and cdh 96, a press 50 pixels below the top lands on
                   // row 3.
                   for (int j=1; j<=mai; j++) {
                       int taka = dsh;
                       if (j == mai) {
                           taka = cdh;
                       }
                       siteny = by + j*dsh - dsh;
                       if (y >= siteny  &&  y < siteny + taka) {
                           prspl = 1;
                           chox = i + sa;
                           choy = j;
                           // The grab offset keeps the card at the same spot under the pointer
                           // while dragging.
                           distx = x - sitenx;
                           disty = y - siteny;
                           return;
                       }
                   } 
               } else {
                   // An empty column answers only within one card height of its top.
                   if (y >= by  &&  y < by + cdh) {
                       chox = i + sa;
                       choy = 0;
                       prspl = 2;
                       return;
                   }
               }
           }
       }
  }

  /**
   * Turns a release into a move. A short release on the press spot is a click, which selects cards
   * or moves the selection; anything else drops the pressed run.
   */
  public void mouseReleased(MouseEvent e) {
       int x = e.getX() - zx, y = e.getY() - zy;
       int rlspl = 0, canx = 0, cany = 0, sitenx, siteny;

       // Uses the same hit test as mousePressed, giving rlspl, canx and cany for the release
       // point.
       if (x >= dix  &&  x < dix + cdw  &&  y >= diy
             &&  y < diy + (cdh + hd)*4 - hd) {
           for (int i=0; i<4; i++) {
               siteny = diy + i*(cdh + hd);
               if (y >= siteny  &&  y < siteny + cdh) {
                   rlspl = 3;
                   cany = i;
                   break;
               }
           } 

       } else {
           search:
           for (int i=0; i<9; i++) {
               sitenx = bax + i*(cdw + w);
               if (x >= sitenx  &&  x < sitenx + cdw  &&  y >= bay) {
                   int sa=0, by=bay;
                   if (y >= hh) {
                       sa = 9;
                       by = hh;
                   }
                   int mai = ba[0][i + sa];
                   if (mai != 0) {     
                       dsh = h;
                       if (mai > dspm) { 
                           dsh = disth / (mai - 1); 
                       }        
                       for (int j=1; j<=mai; j++) {
                           int taka = dsh;
                           if (j == mai) {
                               taka = cdh;
                           }
                           siteny = by + j*dsh - dsh;
                           if (y >= siteny  &&  y < siteny + taka) {
                               rlspl = 1;
                               canx = i + sa;
                               cany = j;
                               distx = x - sitenx;
                               disty = y - siteny;
                               break search;
                           }
                       } 
                   } else {
                       if (y >= by  &&  y < by + cdh) {
                           canx = i + sa;
                           cany = 0;
                           rlspl = 2;
                           break;
                       }
                   }
               }
           }
       }

       // Less than 7 pixels of movement in both axes, on the same target as the press, counts as a
       // click.
       if (Math.abs(x - dr1stx) < 7  &&  Math.abs(y - dr1sty) < 7  &&  prspl > 0  &&
             chox == canx  &&  choy == cany) {
           if (!chofl) {
               switch (rlspl) {
                   case 1:
                       int mai = ba[0][canx];
                       // Clicking a bottom card first tries to send it to a foundation; the card
                       // is selected only if no pile takes it.
                       if (mai == cany) {
                           int bfnum = ba[mai][canx];
                           if (!daiken(bfnum, 1, canx, true, 0)) {     
                               chofl = true;
                               bfpl = 1;
                               bfx = canx;
                               bfy = cany;
                           }
                       } else if (sqfl == 1) {
                           if (sq[canx] == cany) {
                               chofl = true;
                               bfpl = 1;
                               bfx = canx;
                               bfy = cany;
                           }
                       } else if (sqfl == 2  &&  cany >= sq[canx]) {
                           chofl = true;
                           bfpl = 1;
                           bfx = canx;
                           bfy = cany;
                       }
                       break;
 
                   default:
                       break;
               }

           } else {
               switch (rlspl) {

                   case 1:
                       // Clicking a card in another column moves the selection there if its top
                       // card fits that column's bottom card. Clicking in the same column only
                       // drops the selection.
                       if (bfpl == 1  &&  bfx != canx) {
                            int mai = ba[0][canx];
                            int nxnum = ba[mai][canx];
                            int num = ba[0][bfx];
                            int bfnum = ba[bfy][bfx];
                            // The limit keeps the new count at most 20, the last row of ba. With
                            // mai 4, bfy 2 and num 5, the run of 4 lands in rows 5 to 8 and the
                            // count becomes 8.
                            if (checkset(nxnum, bfnum, 0, false)  &&  mai + num - bfy < 20) {
                                 for (int i=bfy; i<=num; i++) {
                                      ba[mai + i - bfy + 1][canx] = ba[i][bfx];
                                      ba[i][bfx] = 0;
                                 }                   
                                 ba[0][canx] = mai + num - bfy + 1;
                                 ba[0][bfx] = bfy - 1;
                                 // When the whole run has left, the source's run start is
                                 // recomputed; if only its lower part left, the cards above still
                                 // form a run from the old sq.
                                 if (sq[bfx] == bfy) {
                                     sqncheck(bfx);
                                 }
                            }
                       }
                       break;

                   case 2:
                       if (bfpl == 1  &&  bfx != canx) {
                            int num = ba[0][bfx];
                            int bfnum = ba[bfy][bfx];
                            // checkset with 0 as the target applies only the empty-column rule
                            // bafl.
                            if (checkset(0, bfnum, 0, false)) {
                                 for (int i=bfy; i<=num; i++) {
                                      ba[i - bfy + 1][canx] = ba[i][bfx];
                                      ba[i][bfx] = 0;
                                 }               
                                 ba[0][canx] = num - bfy + 1;
                                 ba[0][bfx] = bfy - 1;
                                 if (sq[bfx] == bfy) {
                                     sqncheck(bfx);
                                 }
                                 // The moved cards form one run, so the new column's run starts at
                                 // row 1.
                                 sq[canx] = 1;
                            }                                         
                       }
                       break;

                   case 3:
                       if (bfpl == 1) {
                            int mai = ba[0][bfx];
                            // Only a bottom card may go to a foundation. cany+1 names the clicked
                            // pile, because daiken treats 0 as any pile.
                            if (mai == bfy) {                
                                 int bfnum = ba[mai][bfx];
                                 daiken(bfnum, 1, bfx, true, cany + 1);
                            }                                         
                       }
                       break;
 
                   default:
                       break;
               }
               // Any click while a selection exists ends it, whether or not a move happened.
               chofl = false;
           }
       
       } else {               
           // A drag acts only when the press hit a card and nothing is selected.
           if (prspl > 0) {
               if (!chofl) {
                   if (prspl == 1) {
                       int num = ba[0][chox];
                       int bfnum = ba[choy][chox];
                       int mai = ba[0][canx];
           
                       if (bfnum > 0) {
                           switch (rlspl) {
                               case 1:
                                   if (chox != canx) {
                                        boolean okfl = false;
                                        // Uses the same pickup rule as clicks: the bottom card,
                                        // or, depending on sqfl, the run start or any card in the
                                        // run.
                                        if (choy == num) {
                                            okfl = true;
                                        } else if (sqfl == 1) {
                                            if (sq[chox] == choy) {
                                                okfl = true;
                                            }
                                        } else if (sqfl == 2  &&  choy >= sq[chox]) {
                                            okfl = true;
                                        }
            
                                        if (okfl) {                        
                                           int nxnum = ba[mai][canx];
                                           if (checkset(nxnum, bfnum, 0, false)  &&  mai + num - choy < 20) {
                                                for (int i=choy; i<=num; i++) {
                                                     ba[mai + i - choy + 1][canx] = ba[i][chox];
                                                     ba[i][chox] = 0;
                                                }                                           
                                                ba[0][canx] = mai + num - choy + 1;  
                                                ba[0][chox] = choy - 1;
                                                if (sq[chox] == choy) {
                                                    sqncheck(chox);
                                                }
                                           }
                                        }
                                   }                                                  
                                   break;
               
                               case 2:
                                   // bafl 0 bars dropping onto an empty column. The copy starts at
                                   // row mai+1, which is row 1 here because the column is empty.
                                   if (bafl > 0  &&  chox != canx) {
                                        boolean okfl = false;
                                        if (choy == num) {
                                            okfl = true;
                                        } else if (sqfl == 1) {
                                            if (sq[chox] == choy) {
                                                okfl = true;
                                            }
                                        } else if (sqfl == 2  &&  choy >= sq[chox]) {
                                            okfl = true;
                                        }
                                        if (okfl  &&  checkset(0, bfnum, 0, false)) {
                                             for (int i=choy; i<=num; i++) {
                                                  ba[mai + i - choy + 1][canx] = ba[i][chox];
                                                  ba[i][chox] = 0;
                                             }
                                             ba[0][canx] = mai + num - choy + 1;  
                                             ba[0][chox] = choy - 1;
                                             if (sq[chox] == choy) {
                                                 sqncheck(chox);
                                             }
                                             sq[canx] = 1;
                                        }
                                   }
                                   break;
            
                               case 3:
                                   // Only a bottom card may be dropped on a foundation slot, and
                                   // only that slot is tried.
                                   if (num == choy) {
                                       daiken(bfnum, 1, chox, true, cany + 1);
                                   }
                                   break;
            
                              default:
                                   break;
                           }
                       }
                   } 
               } 
           }
       }  
       // After every release, the table is checked for remaining moves and redrawn.
       finishfl = cardcheck();
       playgame(gbf);  
   }

   /**
    * Uses applet coordinates, not play-area ones. Two right clicks right of the play area and
    * above y 10 turn on hint mode, clear the selection and let cardcheck select the move it finds.
    */
   public void mouseClicked(MouseEvent e) {
        int x = e.getX(), y = e.getY(),  
            p = e.getButton();

        // two right clicks in the top right corner ask for a hint
        if (x > allx + 10  &&  y < 10  &&  p == MouseEvent.BUTTON3) {
             hntcnt++;
             if (hntcnt == 2) {
                 hntcnt = 0;
                 hntfl = true;
                 chofl = false;
                 bfpl = 0;
                 bfx = 0;
                 bfy = 0; 
                 cardcheck();
                 playgame(gbf); 
             }
        }     
   }

   /**
    * Moving the mouse resets the click count and ends hint mode, so both clicks must come without
    * a mouse move between them.
    */
   public void mouseMoved(MouseEvent e) { 
        hntcnt = 0;
        hntfl = false;
   }
 
   public void mouseEntered(MouseEvent e) { 
   }
 
   public void mouseExited(MouseEvent e) {
   }

   public void mouseDragged(MouseEvent e) {
       int x = e.getX() - zx, y = e.getY() - zy;
       // Only a press on a card, with no selection active, drags.
       if (prspl == 1  &&  !chofl) {
           drx = x - distx;
           dry = y - disty;
           if (ba[0][chox] > 0) {
               // The still background is built once per press; later events only redraw the
               // dragged cards over it.
               if (drgst)  {
                   drgst = false;
                   dragimgfx(gdr);
                   dragimgba(gdr);
               }
               dragameba(gbf);
               repaint();
           }
       }
   }

  
  /**
   * Tells whether card bn may be placed on card nn, where nn 0 means an empty column. ud 0 needs
   * bn one rank below nn, ud 1 one rank above, ud 2 either; akfl lets ranks wrap between 13 and 1.
   * Every call here passes ud 0 and akfl false.
   */
  public boolean checkset(int  nn, int bn, int ud, boolean akfl) {
         boolean flg = false, ofl = false;

         if (bn > 0) {
              // For nn 20 and bn 45: nc 7, ns 1, bc 6, bs 3. The ranks fit, so the result is true
              // for stfl 2 or 3 and false for stfl 0 or 1.
              int nc = (nn - 1)%13 + 1,
                  ns = (nn - 1)/13,
                  bc = (bn - 1)%13 + 1,
                  bs = (bn - 1)/13;
              // For an empty target only the bafl rule counts; the suit rule is not applied.
              if (nn == 0) {
                  switch (bafl) {
                      case 1:
                          if (bc == 13) flg = true; 
                          break;

                      case 2:
                          flg = true; 
                          break;

                      case 3:
                          if (difst == 1) {
                              if (bc == 13) {
                                  flg = true; 
                              }
                          } else if (bc == difst - 1) {
                              flg = true; 
                          }
                          break;

                      default:
                          break;
                  }

              } else if (bc > 0) {
                  switch (ud) {
                      case 0:
                          if (akfl  &&  nc == 1) {
                              nc = 14;
                          }
                          if (bc + 1 == nc) {
                              ofl = true;
                          }
                          break;

                      case 1:
                          if (akfl  &&  nc == 13) {
                              nc = 0;
                          }
                          if (bc - 1 == nc) {
                              ofl = true;
                          }
                          break;

                      case 2:
                          if (akfl  &&  ((bc == 1  &&  nc == 13)
                                  ||  (bc == 13  &&  nc == 1))) {
                              ofl = true;
                          }
                          if (!ofl) {
                              if (bc - 1 == nc  ||  bc + 1 == nc) {
                                  ofl = true;
                              }
                          }
                          break;

                      default:
                          break;
                 }  
                 if (ofl) {
                     switch (stfl) {
                          case 0:
                              if (bs == ns) flg = true;
                              break;

                          case 1:
                              if (bs%2 != ns%2) flg = true;
                              break;

                          case 2:
                              if (bs%2 == ns%2) flg = true;
                              break;

                          case 3:
                              flg = true;
                              break;

                          default:
                              break;
                     }
                 }
             } 
         }
         return flg;
    }

    /**
     * Tells whether card num can go on a foundation. dp 0 tries all four piles in order and takes
     * the first that fits; dp above 0 tries only pile dp-1. With ff true, the card is placed, and
     * for pl 1 it is removed from the bottom of column xx.
     */
    public boolean daiken(int num, int pl, int xx, boolean ff, int dp) {
    
         boolean sfl = false;
         if (num > 0) {
              int ncd = (num - 1)%13 + 1,
                  nst = (num - 1)/13,
                  stn =0;

              if (dp <= 0) {
                  for (int i=0; i<4; i++) {
                       stn = i;
                       int bst = di[0][i],
                           bcd = di[1][i];
                       // An empty pile takes rank difst. Otherwise the card must be one rank
                       // higher than the top and of a suit whose parity differs, so a pile topped
                       // by rank 4 of suit 0 takes card 18, which is rank 5 of suit 1.
                       if (bcd == 0) {
                           if (ncd == difst) {
                               sfl = true;
                               break;
                           }
                       } else if (bcd + 1 == ncd  &&  bst%2 != nst%2) {
                           sfl = true;
                           break;
                       }
                  }
              } else {
                 dp--;
                 stn = dp;
                 int bst = di[0][dp],
                     bcd = di[1][dp];
                 if (bcd == 0) {
                     if (ncd == difst) {
                         sfl = true;
                     }
                 } else if (bcd + 1 == ncd  &&  bst%2 != nst%2) {
                     sfl = true;
                 }                
              }

              if (sfl  &&  ff) {
                  di[1][stn] = ncd;
                  di[2][stn] = num;
                  dinum++;
                  // dinum counts placed cards; at 52, playgame ends the game.
                  di[0][stn] = nst;   
                  switch (pl) {
                      case 1:
                          int mai = ba[0][xx];
                          ba[mai][xx] = 0;                    
                          ba[0][xx]--;     
                          // If the removed card was where the run started, sq is recomputed for
                          // the new bottom card.
                          if (sq[xx] == mai) {    
                              sqncheck(xx);
                          }
                          break;

                      default:
                          break;
                  }
              }
         }
         return sfl;
    }

    /**
     * Sets sq[x] to the top row of the run that ends at the bottom of column x. Walking up, each
     * card must be one rank above the card below it and obey stfl. An empty column gives 0 and a
     * single card gives 1.
     */
    public void sqncheck(int  x) {
         int n = ba[0][x];
         sq[x] = 1;
         if (n > 1) {
             int bn = ba[n][x],
                 bc = (bn - 1)%13 + 1,
                 bs = (bn - 1)/13;
             for (int i=n-1; i>0; i--) {
                  int nn = ba[i][x],
                      nc = (nn - 1)%13 + 1,
                      ns = (nn - 1)/13;
                  // bc and bs describe the card below row i; a rank or suit break makes row i+1
                  // the run start. For ranks 9, 8, 7 in suits 0, 1, 0, stfl 1 leaves sq at 1,
                  // while stfl 0 breaks at row 2 and sets sq to 3.
                  if (bc + 1 == nc) {
                      if (stfl == 0) {
                          if (ns != bs) {
                              sq[x] = i + 1;
                              break;
                          }

                      } else if (stfl == 1) {
                          if (ns%2 == bs%2) {
                              sq[x] = i + 1;
                              break;
                          }    

                      } else if (stfl == 2) {
                          if (ns%2 != bs%2) {
                              sq[x] = i + 1;
                              break;
                          }    
                      }
                  } else {
                      sq[x] = i + 1;
                      break;
                  }   
                  bc = nc;
                  bs = ns;
             } 
         } else if (n == 0) {
             sq[x] = 0;
         }
    }

    /**
     * Reports whether any move exists; in hint mode it also stores the first move found as the
     * selection. Columns are scanned in order, and the scan stops at the first move.
     */
    public boolean cardcheck() {
         boolean chkfl = false;
         search:
         for (int i=0; i<18; i++) {
              int mai = ba[0][i];
              if (mai > 0) {
                  int nxnum = ba[mai][i];
                  // Sending the bottom card to a foundation is tried first; ff false only tests.
                  if (daiken(nxnum, 1, i, false, 0)) {
        	          if (hntfl) {
                           bfx = i;
                           bfy = mai;
                           bfpl = 1;
                           chofl = true;
        		      }
                      chkfl = true;
                      break;

                  } else {
                      for (int j=0; j<18; j++) {
                           if (i != j) {
                               int num = ba[0][j];
                               // num equal to sq[j] means column j's bottom card forms a run on
                               // its own, and that card is tried on column i's bottom card. For an
                               // empty column j, both values are 0 and the card read is the count
                               // 0, which the bfnum check rejects.
                               if (num == sq[j]) {
                                   int bfnum = ba[num][j];
                                   if (bfnum > 0) {
                                       if (checkset(nxnum, bfnum, 0, false)  &&  mai < 20) {
                        	               if (hntfl) {
                                               bfx = j;
                                               bfy = num;
                                               bfpl = 1;
                                               chofl = true;
                        		           }
                        		           chkfl = true;
                        		           break search;
                                       }
                                   }
                               }
                               // When runs can be picked up, the run's first card is tried on
                               // column i, with room required for the whole run.
                               if (sqfl > 0) {
                                   int bfnum = ba[sq[j]][j];
                                   if (bfnum > 0) {
                                       if (checkset(nxnum, bfnum, 0, false)  &&
                                              mai + num - sq[j] < 20) {
                        	               if (hntfl) {
                                               bfx = j;
                                               bfy = sq[j];
                                               bfpl = 1;
                                               chofl = true;
                        		           }
                        		           chkfl = true;
                        		           break search;
                                       }
                                   }
                               }
                           }
                      }
                  }

              } else if (bafl == 1) {
                  // Under bafl 1, an empty column counts as a move only if another column's run
                  // starts with rank 13 and has cards above it. For an empty column j, the rank
                  // works out as (0-1)%13+1 = 0, never 13.
                  for (int j=0; j<18; j++) {
                       if (i != j) {
                           int num = ba[0][j];
                           int nxnum = ba[num][j],
                               nxcd = (nxnum - 1)%13 + 1;
                           if (nxcd == 13  &&  num == sq[j]  &&
                                  sq[j] > 1) {
                            	if (hntfl) {
                                    bfx = j;
                                    bfy = num;
                                    bfpl = 1;
                                    chofl = true;
                        	    }
                        	    chkfl = true;
                        	    break search;
                           }
                           if (sqfl > 0) {
                               nxnum = ba[sq[j]][j];
                               nxcd = (nxnum - 1)%13 + 1;
                               if (nxcd == 13  &&  sq[j] > 1) {
                                	if (hntfl) {
                                        bfx = j;
                                        bfy = sq[j];
                                        bfpl = 1;
                                        chofl = true;
                        	        }
                        	    chkfl = true;
                        	    break search;
                               }
                           }
                       }
                  }

              } else if (bafl == 2) {
                  // Under bafl 2, any run with cards above it can move to the empty column; the
                  // hint stores this move with bfpl 3.
                  for (int j=0; j<18; j++) {
                       if (i != j) {
                           if (sq[j] > 1) {
                            	if (hntfl) {
                                    bfx = j;
                                    bfy = sq[j];
                                    bfpl = 3;
                                    chofl = true;
                        	    }
                        	    chkfl = true;
                        	    break search;
                           }
                      }
                  }
              }
         }
         // A finished game, or msgfl off, always counts as having a move.
         if (!msgfl  ||  dinum == 52) {
              chkfl = true;
         }
         return chkfl;
    }


   /**
    * Walks up the containers to the first Frame, which the settings dialog is given; returns null
    * if none is found.
    */
   public Frame getFrame() {
        Container parent;
        for (parent = getParent();
             !(parent instanceof Frame) && parent != null; parent = parent.getParent());
        return (Frame) parent;
   }
}
