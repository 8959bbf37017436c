/*
 * Holds a grid of tile numbers read from a byte array and draws it with one image per tile number,
 * scrolled by LevelScreen's offsets plus the layer's own offsetX and offsetY. create parses the
 * grid and derives the shifts that turn pixels into cells. draw paints only the cells that fall in
 * view, and release drops the images and grid.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer implements GameData {
  public Image[] images;
  public int columns;
  public int rows;
  public byte[][] cells;
  public int cellWidth;
  public int cellHeight;
  public int pixelWidth;
  public int pixelHeight;
  public int shiftX;
  public int shiftY;
  public int offsetX;
  public int offsetY;

  /**
   * Bytes 0 to 3 hold the column and row counts as big-endian shorts, bytes 4 and 5 are skipped,
   * and the cells follow column by column.
   */
  public static TileLayer create(int resourceId, byte[] data, int cellW, int cellH) {
    TileLayer layer = new TileLayer();
    layer.images = GameLet.loadImages(resourceId);
    layer.cellWidth = cellW;
    layer.cellHeight = cellH;
    layer.columns = (short) ((data[0] << 8) + (0xFF & data[1]));
    layer.rows = (short) ((data[2] << 8) + (0xFF & data[3]));
    layer.cells = new byte[layer.columns][layer.rows];
    int pos = 6;
    for (int col = 0; col < layer.columns; col++) {
      for (int row = 0; row < layer.rows; row++) {
        layer.cells[col][row] = data[pos++];
      }
    }
    // Bit shifts matching the cell sizes
    int shift;
    for (shift = 0; cellW >> shift != 0; shift++) {
    }
    // For a size that is not a power of two, this gives the floor of log2, so 24 gives 4, while
    // draw still steps by the full cell size.
    layer.shiftX = shift - 1;
    for (shift = 0; cellH >> shift != 0; shift++) {
    }
    // The same search for cellH. Sizes 16 and 32 give 4 and 5.
    layer.shiftY = shift - 1;
    layer.pixelWidth = layer.columns << layer.shiftX;
    layer.pixelHeight = layer.rows << layer.shiftY;
    return layer;
  }

  public void release() {
    this.images = null;
    this.cells = null;
  }

  /**
   * Cell 0 is empty, and a value v draws images[v - 1]. The drawn area extends 16 pixels below the
   * screen height.
   */
  public void draw(Graphics graphics) {
    int levelOffsetX = LevelScreen.instance.offsetX;
    int levelOffsetY = LevelScreen.instance.offsetY;
    int screenWidth = LevelScreen.instance.screenWidth;
    int screenHeight = LevelScreen.instance.screenHeight;
    screenHeight += 16;
    int x = this.offsetX + levelOffsetX;
    int y = this.offsetY + levelOffsetY;
    int colStart = 0;
    int colsVisible = (screenWidth >> this.shiftX) + 1;
    int colEnd;
    if (x >= 0) {
      int span = screenWidth - x;
      if (span > 0) {
        colEnd = (span >> this.shiftX) + 1;
      } else {
        colEnd = 0;
      }
    } else {
      // Skips whole columns scrolled off the left edge and moves x to the first drawn column; for
      // example, x -40 with 16-pixel cells gives colStart 2 and x -8.
      colStart = -x >> this.shiftX;
      x += (colStart << this.shiftX);
      if (this.offsetX + levelOffsetX + (this.columns << this.shiftX) > screenWidth) {
        colEnd = colsVisible + colStart;
      } else {
        colEnd = this.columns;
      }
    }
    // Clamps to the grid so the loops never index past the cells.
    int colLimit = (colEnd > this.columns) ? this.columns : colEnd;
    int rowStart = (y > 0) ? 0 : (0xFFF & -y >> this.shiftY);
    int rowsVisible = (screenHeight >> this.shiftY) + 1;
    int rowEnd;
    if (y >= 0) {
      int span = screenHeight - y;
      if (span > 0) {
        rowEnd = (span >> this.shiftY) + 1;
      } else {
        rowEnd = 0;
      }
    } else {
      // For negative y, this replaces the row start computed above, mirroring the column code.
      rowStart = -y >> this.shiftY;
      y += (rowStart << this.shiftY);
      if (this.offsetY + levelOffsetY + (this.rows << this.shiftY) > screenHeight) {
        rowEnd = rowsVisible + rowStart;
      } else {
        rowEnd = this.rows;
      }
    }
    int rowLimit = (rowEnd > this.rows) ? this.rows : rowEnd;
    for (int row = rowStart; row < rowLimit; row++) {
      int cellX = x;
      for (int col = colStart; col < colLimit; col++) {
        byte cell = this.cells[col][row];
        if (cell != 0) {
          // (cellX, y) is the tile's top-left corner.
          graphics.drawImage(this.images[cell - 1], cellX, y, Graphics.TOP | Graphics.LEFT);
        }
        cellX += this.cellWidth;
      }
      y += this.cellHeight;
    }
  }
}
