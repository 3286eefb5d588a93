import java.awt.image.RGBImageFilter;

// darkens the card sheet: each colour at half strength, the alpha kept
public class DarkFilter extends RGBImageFilter {

  public DarkFilter() {
       canFilterIndexColorModel = true;
  }

  public int filterRGB(int x, int y, int rgb) {
       // Each channel is halved by the shift, and the mask drops bits shifted in from the channel
       // above: 0xffffffff becomes 0xff7f7f7f.
       return (rgb & 0xff000000) | ((rgb >> 1) & 0x7f7f7f);
  }
}
