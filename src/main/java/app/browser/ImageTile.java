/*
 * Groups a count, an int array and an image array into one package-private holder object.
 */
package app.browser;

import javax.microedition.lcdui.Image;

public class ImageTile
{
  int count;
  int[] values;
  Image[] images;
  
  private ImageTile(byte b) {
  }

    ImageTile() {
        this((byte)0);
    }
}
