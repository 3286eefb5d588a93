import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// the settings dialog: shows the rules of scotchpt and changes them on OK
public class SetLbl extends Dialog implements ActionListener {

  private static final long serialVersionUID = 1L;

  Choice bach, sqch, stch;
  Checkbox msgcb;
  Button okbt, cnbt;

  public SetLbl(Frame fr, String ttl, boolean md) {
       super(fr, ttl, md);
       // Five rows of label and control: the three rule choices, the message checkbox, then OK and
       // cancel.
       setLayout(new GridLayout(5, 2, 10, 6));

       // empty column: nothing, a King only, any card
       bach = row("\u7a7a\u304d\u5217\u306b\u7f6e\u3051\u308b\u672d", scotchpt.bafl,
                  "\u7f6e\u3051\u306a\u3044", "\u30ad\u30f3\u30b0\u306e\u307f", "\u3069\u306e\u672d\u3082");
       // moved at once: the last card, the whole sequence, any part of it
       sqch = row("\u4e00\u5ea6\u306b\u52d5\u304b\u305b\u308b\u672d", scotchpt.sqfl,
                  "\u6700\u5f8c\u306e1\u679a", "\u4e26\u3073\u5168\u4f53", "\u4e26\u3073\u306e\u4e00\u90e8\u3082");
       // building down: same suit, alternate colour, same colour, any suit
       stch = row("\u5217\u3078\u306e\u91cd\u306d\u65b9", scotchpt.stfl,
                  "\u540c\u3058\u30de\u30fc\u30af", "\u8272\u9055\u3044", "\u540c\u3058\u8272", "\u30de\u30fc\u30af\u81ea\u7531");

       add(new Label("\u7f6e\u3051\u306a\u3044\u6642\u306b\u77e5\u3089\u305b\u308b"));
       add(msgcb = new Checkbox("", scotchpt.msgfl));

       add(okbt = new Button("OK"));
       add(cnbt = new Button("\u53d6\u6d88"));
       okbt.addActionListener(this);
       cnbt.addActionListener(this);
       addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                 // Closing the window discards the choices, just as cancel does.
                 dispose();
            }
       });
       pack();
       setLocationRelativeTo(fr);
  }

  // a labelled row with a choice of the items, the current value selected
  Choice row(String lbl, int sel, String... its) {
       Choice ch = new Choice();
       for (String it : its) ch.add(it);
       // The flag value is the item index, so it must lie within the items listed.
       ch.select(sel);
       add(new Label(lbl));
       add(ch);
       return ch;
  }

  public void actionPerformed(ActionEvent e) {
       if (e.getSource() == okbt) {
            int ba = bach.getSelectedIndex(),
                sq = sqch.getSelectedIndex(),
                st = stch.getSelectedIndex();
            boolean ms = msgcb.getState();
            // chngfl is set only when some value really differs, so OK with nothing changed keeps
            // the game in play.
            if (ba != scotchpt.bafl  ||  sq != scotchpt.sqfl
                  ||  st != scotchpt.stfl  ||  ms != scotchpt.msgfl) {
                scotchpt.bafl = ba;
                scotchpt.sqfl = sq;
                scotchpt.stfl = st;
                scotchpt.msgfl = ms;
                scotchpt.chngfl = true;
            }
       }
       // OK and cancel both close the dialog, but only OK writes the flags.
       dispose();
  }
}
