/*
 * One floor of a Stage, held as a grid of Tiles indexed [row][column], with null for an empty
 * cell. loadFromStream reads the grid, and computeBounds then derives the cursor limits, the
 * occupied column span of each row, the area inside the walls, and focusRow. focusRow is the row
 * where extendMap inserts new rows. saveToStream writes the grid back in the format loadFromStream
 * reads. cells is reassigned wherever objects is, and setRange copies the column and row range
 * into minX..maxY.
 */
package battle;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import game2.GameState;
import kairo.android.util.Stream;

public final class MapLayer {
  private static GameState game;

  public Stage map;
  public int layerIndex;
  public Tile[][] objects; // objects[row][column], null は空きマス
  /**
   * These are the cursor position and its limits. The limits are the last valid column and row
   * index, or -1 for an empty grid.
   */
  public int cursorX, cursorY;
  public int maxCursorX, maxCursorY;
  /**
   * Inclusive range of non-empty tiles, set by computeContentBounds; extendMap moves boundBottom
   * down by the added rows.
   */
  public int boundLeft, boundRight;
  public int boundTop, boundBottom;
  /**
   * Inclusive range inside the walls, set by computeBounds. maxCol stays -1 on maps whose type is
   * not 0 and on floors below the ground floor, which makes contains return false.
   */
  public int minCol, maxCol;
  public int minRow, maxRow;
  public int[][] columnRange; // [row][0]: start column, [row][1]: end column
  public int focusRow; // 拡張時に行を挿入する基準行
  /** The grid under the board's name: the same array as objects. */
  public Tile[][] cells;
  /** The floor's index, as layerIndex. */
  public int index;
  /** The floor's range under the board's names: minCol..maxCol and minRow..maxRow, the max ends exclusive. */
  public int minX, maxX, minY, maxY;

  public MapLayer(Stage owner, int layerIndex) {
    this.initialize(owner, layerIndex, 0, 0);
  }

  public MapLayer(Stage owner, int layerIndex,
                  int columns, int rows) {
    this.initialize(owner, layerIndex, columns, rows);
  }

  private void initialize(Stage owner, int layerIndex,
                          int columns, int rows) {
    // game is static, so the first layer built fetches the GameState and later layers reuse it.
    if (game == null) game = GameState.getInstance();
    this.map = owner;
    this.layerIndex = layerIndex;
    this.index = layerIndex;
    // With the two-argument constructor the grid is 0 by 0 and the cursor limits are -1 until
    // loadFromStream replaces it.
    this.objects = new Tile[rows][columns];
    this.cells = this.objects;

    this.cursorX = 0;
    this.cursorY = 0;
    this.maxCursorX = columns - 1;
    this.maxCursorY = rows - 1;
  }

  private void findFocusRow() {
    // Only maps of type 0 have a focus row. The scans are row by row, so the first matching tile
    // sets it. When no tile matches, focusRow keeps its earlier value, which is 0 for a new layer.
    if (this.map.type != 0) return;

    if (this.layerIndex == this.map.floors.length - 1) {
      // 最後のレイヤでは種別19・画像8のタイルがある行を基準にする
      for (int r = 0; r < this.objects.length; r++) {
        for (int c = 0; c < this.objects[r].length; c++) {
          Tile obj = this.objects[r][c];
          if (obj != null && obj.getType() == 19 && obj.getSubImage() == 8) {
            this.focusRow = r;
            return;
          }
        }
      }
    } else if (this.layerIndex >= this.map.getGroundLayer()) {
      // 種別110・画像0のタイルがある行を基準にする
      for (int r = 0; r < this.objects.length; r++) {
        for (int c = 0; c < this.objects[r].length; c++) {
          Tile obj = this.objects[r][c];
          if (obj != null && obj.getType() == 110 && obj.getSubImage() == 0) {
            this.focusRow = r;
            return;
          }
        }
      }
    } else {
      // それ以下の層は四段目とする
      this.focusRow = 4;
    }
  }

  /**
   * レイヤ境界、マップ境界を算出する
   */
  public void computeBounds() {
    // Needs at least one row, since maxCursorX is read from objects[0]. The wall range is reset to
    // empty (maxRow = maxCol = -1) before setRange, so a map whose type is not 0 ends with minX =
    // maxX = 0 and minY = maxY = 0.
    int type;

    this.cursorX = 0;
    this.cursorY = 0;
    this.maxCursorX = this.objects[0].length - 1;
    this.maxCursorY = this.objects.length - 1;
    this.minRow = 0;
    this.minCol = 0;
    this.maxRow = this.maxCol = -1;

    this.setRange();
    if (this.map.type != 0) return;

    // 行ごとの先頭、終端列を求める
    this.columnRange = new int[this.objects.length][2];
    // For each row, firstCol is the first non-empty tile and lastCol the last one not before it. A
    // row with none gets [length, length-1], e.g. [5, 4] for 5 columns. A row with a single tile
    // at column 2 gets [2, 2].
    for (int i = 0; i < this.columnRange.length; i++) {
      int firstCol, lastCol;
      for (firstCol = 0; firstCol < this.objects[i].length; firstCol++) {
        if (this.objects[i][firstCol] != null) {
          if (!this.objects[i][firstCol].isEmpty()) break;
        }
      }
      for (lastCol = this.objects[i].length - 1; lastCol > firstCol; lastCol--) {
        if (this.objects[i][lastCol] != null) {
          if (!this.objects[i][lastCol].isEmpty()) break;
        }
      }
      this.columnRange[i][0] = firstCol;
      this.columnRange[i][1] = lastCol;
    }

    // Floors at or above the ground floor get a range bounded by tiles of type 108, 110 or 111,
    // which the comments call walls. Each bound is the first wall line found from that side,
    // stepped one line inward: walls on rows 1 and 8 give minRow 2 and maxRow 7. When a side finds
    // no wall, minRow and minCol stop at the last index, and maxRow and maxCol stop at 0.
    if(this.layerIndex >= this.map.getGroundLayer()){
      // 上から下にかけて壁を探す
      findAbove: for (this.minRow = 0;
           this.minRow < this.objects.length-1;
           this.minRow++) {
        for (int i = 0; i < this.objects[this.minRow].length; i++) {
          Tile obj = this.objects[this.minRow][i];
          if (obj != null) {
            type = obj.getType();
            if (type == 108 || type == 110 || type == 111) {
              this.minRow++;
              break findAbove;
            }
          }
        }
      }

      // 下から上にかけて壁を探す
      findBelow: for (this.maxRow = this.objects.length-1;
           this.maxRow > 0; this.maxRow--) {
        for (int i = 0; i < this.objects[this.maxRow].length; i++) {
          Tile obj = this.objects[this.maxRow][i];
          if (obj != null) {
            type = obj.getType();
            if (type == 108 || type == 110 || type == 111) {
              this.maxRow--;
              break findBelow;
            }
          }
        }
      }

      // 左から右にかけて壁を探す
      findToLeft: for (this.minCol = 0;
           this.minCol < this.objects[0].length - 1;
           this.minCol++) {
        for (int j = 0; j < this.objects.length; j++) {
          Tile obj = this.objects[j][this.minCol];
          if (obj != null) {
            type = obj.getType();
            if (type == 108 || type == 110 || type == 111) {
              this.minCol++;
              break findToLeft;
            }
          }
        }
      }

      // 右から左にかけて壁を探す
      findToRight: for (this.maxCol = this.objects[0].length - 1;
           this.maxCol > 0;
           this.maxCol--) {
        for (int j = 0; j < this.objects.length; j++) {
          Tile obj = this.objects[j][this.maxCol];
          if (obj != null) {
            type = obj.getType();
            if (type == 108 || type == 110 || type == 111) {
              this.maxCol--;
              break findToRight;
            }
          }
        }
      }
    }

    // setRange runs again so minX..maxY reflect the wall range, and focusRow is refreshed from the
    // tiles just scanned.
    this.setRange();
    this.findFocusRow();
  }

  /**
   * Adds increaseRows rows. Without direct, the old rows keep their indices and the new rows are
   * appended at the bottom, empty and with column ranges of [0, 0]. With direct, the rows from
   * focusRow down move increaseRows lower and the gap is filled with copies of the row above
   * focusRow.
   */
  public void extendMap(int increaseRows, boolean direct){
    this.map.dynamic = true;	// 拡張中はマップを更新中とする

    this.findFocusRow();	// 拡張前にこの層の基準行を用意する

    // The grid keeps its width; the old arrays are kept to copy from.
    int maxRight = this.objects[0].length;
    int oldRowCount = this.objects.length;
    Tile[][] prevObjects = this.objects;
    int[][] prevColumnRange = this.columnRange;

    this.objects = new Tile[oldRowCount + increaseRows][maxRight];
    this.cells = this.objects;
    this.columnRange = new int[oldRowCount + increaseRows][2]; // 列範囲

    if(!direct){
      // 単に大きさを変更して元の配置を転写
      for(int r = 0; r < oldRowCount; r ++){
        // Row arrays are reused rather than copied, so the old and new grids share them.
        this.objects[r] = prevObjects[r];
        this.columnRange[r] = prevColumnRange[r];
      }
    } else {
      // isMap marks the ground floor. On it, the copies leave out some tiles in columns 0 and 1
      // and take their column ranges from one row higher.
      boolean isMap = this.map.getGroundLayer() == this.layerIndex;

      // カーソル範囲、境界を下へ
      this.maxCursorY += increaseRows;
      this.boundBottom += increaseRows;
      this.maxRow += increaseRows;

      // Units on this floor at or below focusRow move down by the added rows. One row lower is 22
      // left and 11 down in posX and posY, so 2 rows move a unit by (-44, +22).
      for(int i = 0; i < this.map.allUnits.size(); i ++){
        Unit unit = (Unit)this.map.allUnits.elementAt(i);
        if(unit.layerIndex != this.layerIndex) continue;	// ユニット配置レイヤでは無い
        int c[] = this.map.getTileAt((int)unit.posX, (int)unit.posY);	// ユニットがいるタイルを取得
        if(this.focusRow > c[1]) continue;	// 基準行より上にいるユニットは動かさない
        unit.setTarget(unit.posX - 22*increaseRows, unit.posY + 11*increaseRows, unit.direction);	// 増えた行の分だけ下げる
      }

      // 基準行より上の部分を転写
      for(int r = 0; r < this.focusRow; r ++){
        for(int c = 0; c < maxRight; c ++){
          this.objects[r][c] = prevObjects[r][c];
        }
        this.columnRange[r][0] = prevColumnRange[r][0];
        this.columnRange[r][1] = prevColumnRange[r][1];
      }

      // それ以下のタイルをincreaseRows下へ転写
      for(int r = this.focusRow; r < oldRowCount; r ++){
        int nr = r + increaseRows;
        for(int c = 0; c < maxRight; c ++){
          this.objects[nr][c] = prevObjects[r][c];
          if(this.objects[nr][c] != null)
            this.objects[nr][c].setPosition(c, nr);	// タイル位置の変更
        }
        this.columnRange[nr][0] = prevColumnRange[r][0];
        this.columnRange[nr][1] = prevColumnRange[r][1];
      }

      // 基準行の一つ上の行を元に新しい行を作る
      for(int r = 0; r < increaseRows; r ++){
        // Every new row copies row focusRow-1, or row 0 when focusRow is 0.
        int prevR = GameState.max(this.focusRow-1, 0);
        int pasteR = this.focusRow + r;
        for(int c = 0; c < maxRight; c ++){
          Tile tile = prevObjects[prevR][c];
          if (tile == null) continue;
          int type = tile.getType();

          // On the ground floor, type 109 tiles in columns 0 and 1 are left out of every new row
          // except the last.
          if (isMap && c<=1 && r<increaseRows-1 && type==109) {
            continue;
          }

          int subImage = tile.getSubImage();
          // Type 108 tiles with sub image 36 or 4 are copied with sub image 7 instead.
          if(tile.getType() == 108
              && (subImage==36 || subImage == 4)){
            subImage = 7;
          }
          // clone marks tiles of types 108 to 111, tiles with attribute 1024, and tiles whose
          // building category is 1. Only these get a new ground tile from inflateTile.
          boolean clone = type == 109 || type == 108 || type == 111 || type == 110
              || tile.hasAttribute(1024) || tile.getBuilding().category == 1;

          // 床、壁、境界線などをコピー
          if (clone) {
            this.map.inflateTile(
                tile.getType(), this.layerIndex, c, pasteR,
                true, subImage);
          }

          // タイル上にあるオブジェクトをコピー
          for(int l = 0; l < tile.getObjectCount(); l ++){
            // The first object goes through inflateTile when its building has flag 1048576.
            // Otherwise it goes through addObject on a cloned tile, or through inflateTile on
            // others. On the ground floor, columns 0 and 1 of all new rows but the last stop at
            // the first object that would use addObject.
            short[] n = tile.getObject(l);
            if(l == 0 && game.buildings[n[0]].hasFlag(1048576)){
              this.map.inflateTile(
                  n[0], this.layerIndex, c, pasteR,
                  true, n[1]);
            } else if(clone){
              if (isMap && c<=1 && r<increaseRows-1) {
                break;
              }
              this.objects[pasteR][c].addObject(n[0], n[1]);
            } else {
              this.map.inflateTile(
                  n[0], this.layerIndex, c, pasteR,
                  true, n[1]);
            }
            clone = true;	// 2つ目以降はタイルに直接追加する
          }
        }

        // The new row copies the source row's column range. On the ground floor, all new rows but
        // the last use the range of row focusRow-2 instead.
        this.columnRange[pasteR][0] = prevColumnRange[prevR][0];
        this.columnRange[pasteR][1] = prevColumnRange[prevR][1];

        if (isMap && r<increaseRows-1) {
          this.columnRange[pasteR][0] = prevColumnRange[prevR-1][0];
          this.columnRange[pasteR][1] = prevColumnRange[prevR-1][1];
        }
      }

      // On the ground floor, a tile in the last column whose building category is 5 and that lies
      // above focusRow swaps places with the tile increaseRows rows below it. Because i <
      // focusRow, i+increaseRows stays inside the grid.
      if(this.layerIndex == this.map.getGroundLayer()){
        // 右端にある種別5の建物が基準行より上にある場合はincreaseRows下のタイルと入れ替える
        for(int i = this.objects.length-1; i >= 0; i --){
          Tile cor = this.objects[i][this.objects[i].length-1];
          if(cor != null && cor.getBuilding().category == 5
              && this.focusRow > i){
            Tile cor2 = this.objects[i+increaseRows][this.objects[i].length-1];
            this.objects[i+increaseRows][this.objects[i].length-1] = cor;
            cor.setPosition(this.objects[i].length-1, i+increaseRows);
            this.objects[i][this.objects[i].length-1] = cor2;
            cor2.setPosition(this.objects[i].length-1, i);
          }
        }
        // Every marker's row (entry 2, as set in loadFromStream) moves down by the added rows,
        // whatever its old row.
        for(int r = 0; r < this.map.markers.length; r ++){
          this.map.markers[r][2] += increaseRows;
        }
      }
    }
    this.map.dynamic = false;
  }

  /**
   * ストリームからタイル配置を読み込む
   */
  public void loadFromStream(InputStream stream,
                             int columns, int rows) {
    // The format goes cell by cell, row by row: a count byte, 0 for no tile, then count entries.
    // Each entry is a short type and, unless the type is -1, a sub index byte. A type of -1 is
    // read as type 0 with sub index 0.
    this.objects = new Tile[rows][columns];
    this.cells = this.objects;
    for (int r = 0; r < this.objects.length; r++) {
      for (int c = 0; c < this.objects[r].length; c++) {
        byte count = Stream.readByte(stream);
        if (count == 0) continue;
        this.objects[r][c] = new Tile(this.map, this.layerIndex, c, r);
        this.objects[r][c].setGround(0, 0);
        for (int i = 0; i < count; i++) {
          short type = Stream.readShort(stream);
          byte subIndex;
          if (type == -1) { type = 0; subIndex = 0; }
          else subIndex = Stream.readByte(stream);
          
          // The first entry becomes the ground; later entries are stacked as objects.
          if (i == 0) {
            this.objects[r][c].setGround(type, subIndex);
            
            // A category 5 building records its floor, column and row in the marker named by its
            // first param; type 137 records them in marker 0.
            if (game.buildings[type].category == 5) {
              int[] p = this.map.markers[game.buildings[type].params[0]];
              p[0] = this.objects[r][c].layer;
              p[1] = c;
              p[2] = r;
            }
            
            if (type == 137) {
              int[] p = this.map.markers[0];
              p[0] = this.objects[r][c].layer;
              p[1] = c;
              p[2] = r;
            }
          }
          else {
            this.objects[r][c].addObject(type, subIndex);
          }
        }
      }
    }

    // The bounds depend on the tiles just read, so they are recomputed last.
    this.computeBounds();
  }

  /**
   * Writes the cells in the form loadFromStream reads: per cell a count byte (0 for no tile),
   * then the ground and each object as a short type and a sub index byte.
   */
  public void saveToStream(OutputStream stream) {
    for (int r = 0; r < this.objects.length; r++) {
      for (int c = 0; c < this.objects[r].length; c++) {
        Tile tile = this.objects[r][c];
        if (tile == null) {
          Stream.write(stream, (byte) 0);
          continue;
        }
        // The count includes the ground, so a tile with 2 objects writes 3.
        Stream.write(stream, (byte) (1 + tile.getObjectCount()));
        // The ground always gets its sub image byte; the reader turns a -1 ground into type 0,
        // which is written back as 0.
        Stream.write(stream, (short) tile.getType());
        Stream.write(stream, (byte) tile.getSubImage());
        for (int i = 0; i < tile.getObjectCount(); i++) {
          short[] n = tile.getObject(i);
          Stream.write(stream, n[0]);
          // Objects of type -1 get no sub index byte, matching the reader, which reads none after
          // -1.
          if (n[0] != -1) Stream.write(stream, (byte) n[1]);
        }
      }
    }
  }

  /**
   * レイヤ範囲内外の領域を判定する
   */
  public boolean contains(int col, int row) {
    // maxCol is -1 after computeBounds on a map whose type is not 0, or on a floor below the
    // ground floor.
    if (this.maxCol == -1) return false; // 境界未算出
    // Both ends are inclusive: with minCol 2 and maxCol 7, columns 2 through 7 pass.
    if (this.minCol <= col && col <= this.maxCol &&
        this.minRow <= row && row <= this.maxRow) return true;
    return false;
  }

  public Facility[] getSpritesOnLayer(int mode) {
    Facility[] sprites = this.map.getNodes(8388608);
    Vector sList = new Vector();
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i].location.layer == this.layerIndex) sList.addElement(sprites[i]);
    }
    return GameState.toNodeArray(sList);
  }

  /**
   * 空でないタイルを含む範囲を算出する
   */
  public void computeContentBounds() {
    // Each side scans inward for the first row or column holding a non-empty tile. Columns are
    // searched only between startRow and endRow, and the width is taken from row startRow. The
    // bounds are inclusive. A grid with no such tile ends with all four bounds on the last index,
    // e.g. 4 for a 5 by 5 grid.
    int startRow, endRow, startCol, endCol;
    // 上から下にかけて空でないタイルを探す
    findTop: for (startRow = 0; startRow < this.objects.length - 1; startRow++) {
      for (int c = 0; c < this.objects[startRow].length; c++) {
        Tile obj = this.objects[startRow][c];
        if (obj != null && !obj.isEmpty()) break findTop;
      }
    }
    // 下から上にかけて空でないタイルを探す
    findBottom: for (endRow = this.objects.length - 1; endRow >= startRow + 1; endRow--) {
      for (int c = 0; c < this.objects[endRow].length; c++) {
        Tile obj = this.objects[endRow][c];
        if (obj != null && !obj.isEmpty()) break findBottom;
      }
    }
    // 左から右にかけて空でないタイルを探す
    findLeft: for (startCol = 0; startCol < this.objects[startRow].length - 1; startCol++) {
      for (int r = startRow; r <= endRow; r++) {
        Tile obj = this.objects[r][startCol];
        if (obj != null && !obj.isEmpty()) break findLeft;
      }
    }
    // 右から左にかけて空でないタイルを探す
    findRight: for (endCol = this.objects[startRow].length - 1; endCol >= startCol + 1; endCol--) {
      for (int r = startRow; r <= endRow; r++) {
        Tile obj = this.objects[r][endCol];
        if (obj != null && !obj.isEmpty()) break findRight;
      }
    }
    this.boundLeft = startCol;
    this.boundTop = startRow;
    this.boundRight = endCol;
    this.boundBottom = endRow;
  }

  /** Grows the floor to layout: increaseRows more rows (see extendMap). */
  public void applyLayout(int increaseRows, boolean direct) {
    this.extendMap(increaseRows, direct);
  }

  private void setRange() {
    // The max ends are exclusive, so maxCol 7 gives maxX 8, and an empty range (maxCol -1) gives
    // maxX 0.
    this.minX = this.minCol;
    this.maxX = this.maxCol + 1;
    this.minY = this.minRow;
    this.maxY = this.maxRow + 1;
  }

  /** A tile that is not empty stands over (col, row) on the floor above. */
  public boolean isCovered(int col, int row) {
    // The top floor has nothing above it. The floor above may differ in size, so row and column
    // are checked against its grid.
    if (this.layerIndex + 1 >= this.map.floors.length) return false;
    Tile[][] above = this.map.floors[this.layerIndex + 1].objects;
    return row >= 0 && row < above.length && col >= 0 && col < above[row].length
        && above[row][col] != null && !above[row][col].isEmpty();
  }

  /** The tile at (col, row) is closed to walking (Tile.isBlocked). */
  public boolean isBlocked(int col, int row) {
    // There is no range check here, so row and col must index into objects.
    return this.objects[row][col] != null && this.objects[row][col].isBlocked();
  }

  /** (col, row) lies on the border of the floor's range (see computeBounds). */
  public boolean isEdge(int col, int row) {
    // Only equality with a bound is tested, so a cell outside the range still counts, e.g. (0,
    // minRow) when minCol is 2.
    return col == this.minCol || col == this.maxCol || row == this.minRow || row == this.maxRow;
  }

  /**
   * 一つ外側の余白を含めてレイヤ範囲内外を判定する
   */
  public boolean containsWithMargin(int col, int row) {
    if (this.maxCol == -1) return false; // 境界未算出
    // The margin is added only above and to the left: with minCol 2 and maxCol 7, columns 1
    // through 7 pass.
    if (this.minCol - 1 <= col && col <= this.maxCol &&
        this.minRow - 1 <= row && row <= this.maxRow) return true;
    return false;
  }
}
