/*
 * Loads a level's tile grid from a binary resource, answers collision and coordinate queries
 * against it, and draws it. Nearly all state is static, so the map, scroll position and tile sizes
 * are shared by every instance and by static callers such as GameScreen. loadLevel must run before
 * any query or draw, since it fills tileData, the map size and the block image. updateScroll
 * follows the player's position, and drawBlocks then paints the tile layer at that scroll. drawMap
 * keeps a wrapping off-screen buffer, redraws only newly exposed rows and columns, and copies the
 * visible part in up to four pieces.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public static final int SOLID_TILE = 1;
    public static final int PLAYER_START_TILE = 31;
    public static final int ENEMY_A = 32;
    public static final int ENEMY_C = 34;
    public static final int ENEMY_B = 33;
    public static final int ENEMY_D = 35;
    public static final int ENEMY_E = 36;
    public static final int ENEMY_F = 37;
    public static final int BRICK_TILE = 25;
    public static final int BRICK_TILE_ALT = 26;
    public static final int WALL_TILE = 27;
    public static final int BOMB_TILE = 28;
    public static final int HAZARD_TILE = 30;
    public static final int ITEM_A = 47;
    public static final int ITEM_B = 49;
    public static final int ITEM_C = 45;
    public static final int ITEM_D = 51;
    public static final int START_MARKER = 3;
    public static final int GOAL_MARKER = 13;
    public static final int SPAWN_MARKER = 4;
    public static final int SPAWN_MARKER_ALT = 14;
    public static Image tileset;
    public static Image blockImage;
    /**
     * Width of one frame in blockImage, which loadBlockImage treats as a strip of seven equal
     * frames.
     */
    public static byte blockWidth;
    public static byte blockHeight;
    public static boolean loaded;
    static int tileWidth;
    static int tileHeight;
    public static int halfTileWidth;
    public static int halfTileHeight;
    /**
     * Counts tiles drawn by drawTileLayer since the last updateScroll, which resets it to zero.
     */
    public static int drawnTileCount = 0;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    /**
     * Distance of the player from the view's top-left corner while scrolling; updateScroll
     * subtracts it from the player position.
     */
    private static int originX;
    private static int originY;
    static int mapWidth;
    static int mapHeight;
    static int pixelWidth;
    static int pixelHeight;
    /**
     * Set by loadLevel as the map's pixel size minus the part of the view beyond the origin.
     */
    private static int maxScrollX;
    private static int maxScrollY;
    private static byte[][] collisionData;
    /**
     * Unsigned tile values stored as signed bytes; readers add 256 to negative bytes, so -1 reads
     * as 255.
     */
    private static byte[][] tileData;
    /**
     * Column and row range already painted into buffer; drawMap compares it with the current view
     * to find newly exposed tiles.
     */
    int cachedColumn = 0;
    int cachedColumnEnd = 0;
    int cachedRow = 0;
    int cachedRowEnd = 0;
    /**
     * Size of the wrapping buffer in pixels; buffer coordinates are world coordinates modulo these
     * values.
     */
    int wrapWidth = 0;
    int wrapHeight = 0;
    Image buffer = null;
    /**
     * Set by the constructor and loadLevel so the next drawMap repaints the whole visible range.
     */
    static boolean dirty = false;
    private static boolean clipEnabled;

    public TileMap(int vw, int vh, int ox, int oy, int tw, int th) {
        viewWidth = vw;
        viewHeight = vh;
        originX = ox;
        originY = oy;
        tileWidth = tw;
        tileHeight = th;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;
        // The + binds tighter than &, so two extra tiles plus the view width are rounded down to a
        // multiple of the tile width when that width is a power of two; tw 16 and vw 176 give 208.
        wrapWidth = tw * 2 + vw & ~(tw - 1);
        wrapHeight = th * 2 + vh & ~(th - 1);
        dirty = true;
    }

    public void loadLevel(int levelIndex, int tilesetIndex) throws Exception {
        // Cleared first because loadTileMap registers the spawn point and holes with GameScreen
        // while it scans the map.
        GameScreen.clearLevelObjects();
        loadTileMap("/data/level" + levelIndex + ".map");
        // mapWidth and mapHeight are only known after loadTileMap, so the pixel sizes must follow
        // it.
        pixelWidth = mapWidth * tileWidth;
        pixelHeight = mapHeight * tileHeight;
        loadBlockImage(tilesetIndex);
        // Example: a 40-tile-wide map of 16-pixel tiles, with viewWidth 176 and originX 88, gives
        // 640 - 88 = 552.
        maxScrollX = mapWidth * tileWidth - (viewWidth - originX);
        maxScrollY = mapHeight * tileHeight - (viewHeight - originY);
        dirty = true;
    }

    public static final void reset() {
    }

    // Map header: width and height as little-endian 16-bit values, then one byte per tile, row by row
    private final void loadSpawns(String filename) throws Exception {
        InputStream in = null;
        int low = 0;
        int high = 0;
        int i = 0;
        int j = 0;
        in = getClass().getResourceAsStream(filename);
        // A missing resource is reported as a NullPointerException carrying the file name, and a
        // header cut short raises an IOException.
        if (in == null) {
            throw new NullPointerException(filename);
        }
        if ((low = in.read()) == -1) {
            throw new IOException();
        }
        mapWidth = low;
        if ((high = in.read()) == -1) {
            throw new IOException();
        }
        mapWidth += high * 256;
        if ((low = in.read()) == -1) {
            throw new IOException();
        }
        mapHeight = low;
        if ((high = in.read()) == -1) {
            throw new IOException();
        }
        mapHeight += high * 256;
        collisionData = new byte[mapHeight][mapWidth];
        DataInputStream rows = new DataInputStream(in);
        // readFully fills each row exactly, so a file with fewer tile bytes than width times
        // height ends in an EOFException.
        for (i = 0; i < mapHeight; i++) {
            rows.readFully(collisionData[i]);
        }
        in.close();
        // Marker tiles register tools at the tile center: START_MARKER as tool 3, GOAL_MARKER as
        // 0, SPAWN_MARKER as 1 and SPAWN_MARKER_ALT as 2; continue moves on to the next column.
        for (i = 0; i < mapHeight; i++) {
            for (j = 0; j < mapWidth; j++) {
                switch (collisionData[i][j]) {
                    case START_MARKER: {
                        GameScreen.addTool(3, columnToPixel(j) + tileWidth / 2, rowToPixel(i) + tileHeight / 2);
                        continue;
                    }
                    case GOAL_MARKER: {
                        GameScreen.addTool(0, columnToPixel(j) + tileWidth / 2, rowToPixel(i) + tileHeight / 2);
                        continue;
                    }
                    case SPAWN_MARKER: {
                        GameScreen.addTool(1, columnToPixel(j) + tileWidth / 2, rowToPixel(i) + tileHeight / 2);
                        continue;
                    }
                    case SPAWN_MARKER_ALT: {
                        GameScreen.addTool(2, columnToPixel(j) + tileWidth / 2, rowToPixel(i) + tileHeight / 2);
                        continue;
                    }
                }
            }
        }
    }

    private final void loadTileMap(String filename) throws Exception {
        InputStream in = null;
        int low = 0;
        int high = 0;
        int i = 0;
        int j = 0;
        in = getClass().getResourceAsStream(filename);
        if (in == null) {
            throw new NullPointerException(filename);
        }
        // Same header layout as loadSpawns: a little-endian 16-bit width, then a height.
        if ((low = in.read()) == -1) {
            throw new IOException();
        }
        mapWidth = low;
        if ((high = in.read()) == -1) {
            throw new IOException();
        }
        // Example: header bytes 40 and 1 give a width of 40 + 1 * 256 = 296 tiles.
        mapWidth += high * 256;
        if ((low = in.read()) == -1) {
            throw new IOException();
        }
        mapHeight = low;
        if ((high = in.read()) == -1) {
            throw new IOException();
        }
        mapHeight += high * 256;
        tileData = new byte[mapHeight][mapWidth];
        DataInputStream rows = new DataInputStream(in);
        for (i = 0; i < mapHeight; i++) {
            rows.readFully(tileData[i]);
        }
        in.close();
        for (i = 0; i < mapHeight; i++) {
            for (j = 0; j < mapWidth; j++) {
                // Tile 31 sets the player spawn at the tile center, and tiles 32 to 37 add a hole
                // whose type is the offset from ENEMY_A, 0 to 5. Example with 16-pixel tiles: tile
                // 34 at column 2, row 3 gives type 2 at pixel (40, 56). The marker values stay in
                // tileData.
                switch (tileData[i][j]) {
                    case PLAYER_START_TILE: {
                        GameScreen.setSpawn(columnToPixel(j) + tileWidth / 2, rowToPixel(i) + tileHeight / 2);
                        continue;
                    }
                    case ENEMY_A:
                    case ENEMY_B:
                    case ENEMY_C:
                    case ENEMY_D:
                    case ENEMY_E:
                    case ENEMY_F: {
                        int enemyType = tileData[i][j] - ENEMY_A;
                        int worldX = columnToPixel(j) + tileWidth / 2;
                        int worldY = rowToPixel(i) + tileHeight / 2;
                        GameScreen.addHole(worldX, worldY, enemyType);
                        continue;
                    }
                }
            }
        }
    }

    private void loadBlockImage(int tilesetIndex) throws Exception {
        blockImage = Image.createImage("/block" + tilesetIndex + ".png");
        // drawTileLayer picks frame tile - 25 from this strip for tiles 25 to 30.
        blockWidth = (byte) (blockImage.getWidth() / 7);
        blockHeight = (byte) blockImage.getHeight();
    }

    void drawMap(Graphics g, int worldX, int worldY) {
        Graphics bg = buffer.getGraphics();
        int visibleLeft = worldX / tileWidth;
        // The range runs one tile past the view's width and height so that partly visible tiles at
        // the right and bottom are covered.
        int visibleRight = worldX / tileWidth + viewWidth / tileWidth + 1;
        int visibleTop = worldY / tileHeight;
        int visibleBottom = worldY / tileHeight + viewHeight / tileHeight + 1;
        if (dirty) {
            dirty = false;
            drawTiles(bg, visibleLeft, visibleTop, visibleRight, visibleBottom);
            cachedColumn = visibleLeft;
            cachedRow = visibleTop;
            cachedColumnEnd = visibleRight;
            cachedRowEnd = visibleBottom;
        }
        // When the view has moved sideways, only the columns not yet in the buffer are drawn, over
        // the ones that scrolled off. Example with 16-pixel tiles and viewWidth 176: cached
        // columns 0 to 12 and a new view of 1 to 13 draw only column 13, and moving back to 0 to
        // 12 draws only column 0.
        if (cachedColumn != visibleLeft) {
            int startCol;
            int endCol;
            if (cachedColumn < visibleLeft) {
                startCol = cachedColumnEnd + 1;
                endCol = visibleRight;
            } else {
                startCol = visibleLeft;
                endCol = cachedColumn - 1;
            }
            drawTiles(bg, startCol, visibleTop, endCol, visibleBottom);
            cachedColumn = visibleLeft;
            cachedColumnEnd = visibleRight;
        }
        // Rows are handled the same way, using the column range already updated above so the new
        // rows span the whole current width.
        if (cachedRow != visibleTop) {
            int startRow;
            int endRow;
            if (cachedRow < visibleTop) {
                startRow = cachedRowEnd + 1;
                endRow = visibleBottom;
            } else {
                startRow = visibleTop;
                endRow = cachedRow - 1;
            }
            drawTiles(bg, visibleLeft, startRow, visibleRight, endRow);
            cachedRow = visibleTop;
            cachedRowEnd = visibleBottom;
        }
        // The buffer wraps around, so the view may need up to four pieces
        int leftX = worldX % wrapWidth;
        int topY = worldY % wrapHeight;
        // rightX is where the view's right edge lands in the buffer. If it is not past leftX, the
        // view crosses the seam. Example: wrapWidth 208, worldX 100, viewWidth 176 give leftX 100
        // and rightX 68, so two pieces 108 and 68 wide are drawn.
        int rightX = (worldX + viewWidth) % wrapWidth;
        int bottomY = (worldY + viewHeight) % wrapHeight;
        if (rightX > leftX) {
            if (bottomY > topY) {
                drawImageRegion(g, leftX, topY, viewWidth, viewHeight, 0, 0);
            } else {
                drawImageRegion(g, leftX, topY, viewWidth, viewHeight - bottomY, 0, 0);
                drawImageRegion(g, leftX, 0, viewWidth, bottomY, 0, viewHeight - bottomY);
            }
        } else {
            if (bottomY > topY) {
                drawImageRegion(g, leftX, topY, viewWidth - rightX, viewHeight, 0, 0);
                drawImageRegion(g, 0, topY, rightX, viewHeight, viewWidth - rightX, 0);
            } else {
                // Both seams are crossed: the buffer's bottom-right corner, top-right band,
                // bottom-left band and top-left corner go to the view's top-left, bottom-left,
                // top-right and bottom-right.
                drawImageRegion(g, leftX, topY, viewWidth - rightX, viewHeight - bottomY, 0, 0);
                drawImageRegion(g, leftX, 0, viewWidth - rightX, bottomY, 0, viewHeight - bottomY);
                drawImageRegion(g, 0, topY, rightX, viewHeight - bottomY, viewWidth - rightX, 0);
                drawImageRegion(g, 0, 0, rightX, bottomY, viewWidth - rightX, viewHeight - bottomY);
            }
        }
    }

    void drawImageRegion(Graphics g, int x_src, int y_src, int width, int height, int x_dest, int y_dest) {
        // Clips to the destination rectangle and shifts the whole buffer so that its point (x_src,
        // y_src) lands on (x_dest, y_dest); anchor 20 is TOP | LEFT. The clip stays set after the
        // method returns.
        g.setClip(x_dest, y_dest, width, height);
        g.drawImage(buffer, x_dest - x_src, y_dest - y_src, 20);
    }

    void drawTiles(Graphics g, int leftCol, int topRow, int rightCol, int bottomRow) {
        // Start positions are wrapped into the buffer, and each step wraps again, so drawing that
        // passes the buffer's edge continues from its opposite side.
        int y = rowToPixel(topRow) % wrapHeight;
        int startX = columnToPixel(leftCol) % wrapWidth;
        int x = startX;
        // Ranges are inclusive and are cut off at the map's size.
        for (int i = topRow; i <= bottomRow && i < mapHeight; ++i) {
            x = startX;
            for (int j = leftCol; j <= rightCol && j < mapWidth; ++j) {
                g.setClip(x, y, tileWidth, tileHeight);
                // Each value picks a tileset cell, with value mod 10 as the column and value / 10
                // as the row on the 16-pixel grid; value 23 draws the cell at source pixel (48,
                // 32).
                g.drawImage(tileset, x - columnToPixel(collisionData[i][j] % 10), y - rowToPixel(collisionData[i][j] / 10), 20);
                x += tileWidth;
                if (x >= wrapWidth) {
                    x -= wrapWidth;
                }
            }
            y += tileHeight;
            if (y >= wrapHeight) {
                y -= wrapHeight;
            }
        }
    }

    public static void updateScroll() {
        int targetX;
        int targetY;
        int worldX = GameScreen.getPlayerX();
        int worldY = GameScreen.getPlayerY();
        // Each axis is clamped. Example with maxScrollX 552 and originX 88: player x 50 gives 0, x
        // 300 gives 212, and x 600 gives 464, so the 176-wide view ends at 640, the map edge.
        if (worldX < originX) {
            targetX = 0;
        } else if (worldX < maxScrollX) {
            targetX = worldX - originX;
        } else {
            targetX = maxScrollX - originX;
        }
        if (worldY < originY) {
            targetY = 0;
        } else if (worldY < maxScrollY) {
            targetY = worldY - originY;
        } else {
            targetY = maxScrollY - originY;
        }
        scrollX = targetX;
        scrollY = targetY;
        drawnTileCount = 0;
    }

    public void drawBlocks(Graphics g, int p_y, int height) {
        // Nothing is drawn for an empty band or one that starts below the view; p_y serves both as
        // the offset into the scrolled map and as the screen row.
        if (height <= 0 || p_y >= viewHeight) {
            return;
        }
        drawTileLayer(g, scrollX, scrollY + p_y, 0, p_y, viewWidth, height);
    }

    private static void drawTileLayer(Graphics g, int src_x, int src_y, int dest_x, int dest_y, int width, int height) {
        // startX and curY begin before the destination edge by the scroll remainder, so the clip
        // cuts a partly scrolled first tile. Example: src_x 37 with 16-pixel tiles starts at
        // column 2, 5 pixels left of dest_x.
        int baseCol = pixelToColumn(src_x);
        int startX = dest_x - src_x % tileWidth;
        int baseRow = pixelToRow(src_y);
        int curY = dest_y - src_y % tileHeight;
        int curRow = baseRow;
        // The last two map rows are never drawn by this loop.
        while (curY < dest_y + height && curRow < mapHeight - 2) {
            int curX = startX;
            int curCol = baseCol;
            while (curX < dest_x + width) {
                // Turns the signed byte back into 0 to 255.
                int tile = tileData[curRow][curCol] >= 0 ? tileData[curRow][curCol] : 256 + tileData[curRow][curCol];
                if (tile >= 25) {
                    if (tile < 25) {
                        int sx = (tile - 1) % 8;
                        int sy = (tile - 1) / 8;
                        g.setClip(curX, curY, tileWidth, tileHeight);
                        g.drawImage(tileset, curX - columnToPixel(sx), curY - rowToPixel(sy), 20);
                        ++drawnTileCount;
                    } else if (tile <= 30) {
                        int frame = tile - 25;
                        int bx = curX - 1;
                        int by = curY - 8;
                        g.setClip(bx, by, blockWidth, blockHeight);
                        g.drawImage(blockImage, bx - frame * blockWidth, by, 20);
                        ++drawnTileCount;
                    }
                }
                curX += tileWidth;
                ++curCol;
            }
            curY += tileHeight;
            ++curRow;
        }
    }

    public static void update() {
    }

    // Gray level is the average of the red and green channels; alpha is kept
    public static Image grayscale(Image sourceImg) {
        int a = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        int gray = 0;
        int w = sourceImg.getWidth();
        int h = sourceImg.getHeight();
        int[] raw = new int[w * h];
        sourceImg.getRGB(raw, 0, w, 0, 0, w, h);
        for (int i = 0; i < raw.length; ++i) {
            // The & 255 masks remove sign extension from the shifts. Example: 0xFF804020 has red
            // 128 and green 64, which gives gray 96 and the result 0xFF606060.
            a = raw[i] >> 24 & 255;
            r = raw[i] >> 16 & 255;
            g = raw[i] >> 8 & 255;
            b = raw[i] & 255;
            gray = (r + g) / 2;
            if (gray > 255) {
                gray = 255;
            } else if (gray < 0) {
                gray = 0;
            }
            raw[i] = (a << 24) + (gray << 16) + (gray << 8) + gray;
        }
        Image img = null;
        try {
            // Returns null if the image cannot be created.
            img = Image.createRGBImage(raw, w, h, true);
        } catch (Exception e) {
            System.out.println(e);
        }
        return img;
    }

    public static void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    public static int isBlocked(int x, int y) {
        // Tiles 1 to 30 block, while 0 and 31 or above do not; points outside the map are blocked
        // because tileAt reports them as SOLID_TILE.
        int tile = tileAt(pixelToColumn(x), pixelToRow(y));
        if (tile >= 1 && tile < 31) {
            return 1;
        }
        return 0;
    }

    public static int centerX(int c) {
        // On the 16-pixel grid, column 2 gives 32 + tileWidth / 2.
        return columnToPixel(c) + tileWidth / 2;
    }

    public static int centerY(int r) {
        return rowToPixel(r) + tileHeight / 2;
    }

    public static int tileTopY(int y) {
        // Snaps y to the top edge of its row: y 37 gives 32, and tileBottomY gives 48 with
        // 16-pixel tiles.
        return rowToPixel(pixelToRow(y));
    }

    public static int tileBottomY(int y) {
        return rowToPixel(pixelToRow(y)) + tileHeight;
    }

    public static int tileLeftX(int x) {
        return columnToPixel(pixelToColumn(x));
    }

    public static int tileRightX(int x) {
        return columnToPixel(pixelToColumn(x)) + tileWidth;
    }

    public static int getPixelWidth() {
        return pixelWidth;
    }

    public static int getPixelHeight() {
        return pixelHeight;
    }

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    public static int columnToPixel(int col) {
        // Shifting by 4 fixes the grid at 16 pixels, whatever tileWidth was passed to the
        // constructor.
        return col << 4;
    }

    public static int rowToPixel(int row) {
        return row << 4;
    }

    public static int pixelToColumn(int p) {
        // The shift is arithmetic, so negative pixels round toward minus infinity: -1 gives column
        // -1, which tileAt treats as outside the map.
        return p >> 4;
    }

    public static int pixelToRow(int p) {
        return p >> 4;
    }

    // Tiles outside the map count as solid (1)
    public static int tileAt(int col, int row) {
        int tile;
        if (row < 0 || col < 0 || row > mapHeight - 1 || col > mapWidth - 1) {
            return SOLID_TILE;
        }
        tile = tileData[row][col];
        // Stored bytes are signed, so -1 reads back as 255.
        if (tile < 0) {
            tile = 256 + tile;
        }
        return tile;
    }

    public static void setTile(int col, int row, int tile) {
        if (tile > 256) {
            return;
        }
        // Values 128 to 255 are stored as their negative byte, while out-of-map cells and values
        // above 256 are ignored without error. Example: 200 is stored as -56 and tileAt reads it
        // back as 200.
        if (tile > 127) {
            tile -= 256;
        }
        if (col < 0 || col >= mapWidth) {
            return;
        }
        if (row < 0 || row >= mapHeight) {
            return;
        }
        tileData[row][col] = (byte) tile;
    }
}
