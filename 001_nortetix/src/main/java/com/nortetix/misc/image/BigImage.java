/*
 * Reads a large image from a random-access file in rectangular tiles, so no part is decoded before
 * it is needed. The format is guessed from the file name, and the first ImageIO reader for that
 * format supplies the width and height on first use. Tiles are laid out in a row-major grid and
 * each decodes its own region when asked, keeping the pixels behind a soft reference. scaledImage
 * draws the tiles that meet a region into a smaller RGB image and reports its progress to
 * property-change listeners. The tile size must be set before tiles() is first called, and close()
 * releases the reader and the file.
 */
package com.nortetix.misc.image;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * An image class that reads tiles (subregions) of fully-specified images and
 * combines them into a full image.  The model is to load it, set the tile size,
 * then iterate over tile.
 *
 * @see Tile
 */
public class BigImage implements AutoCloseable {

    private static final Logger log = Logger.getLogger(BigImage.class.getName());

    /**
     * Default tile size in pixels; it cannot be changed once the tile list exists.
     */
    Dimension tileSize = new Dimension(1024, 1024);
    /**
     * Owned by this object and closed by close().
     */
    final RandomAccessFile file;
    private String formatName;
    private int width;
    private int height;
    private ArrayList<Tile> tiles;
    private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Stays null until _init runs, so it also marks whether the header has been read.
     */
    private ImageReader reader;
    private String name;

    public BigImage(final RandomAccessFile file, final String name) throws IOException {
        this.file = file;
        this.name = name;
    }

    public BigImage(final File input) throws IOException {
        this(new RandomAccessFile(input, "r"), input.getName());
    }

    /**
     * Returns at once after the first successful call. Any name other than .gif or .png falls back
     * to JPG.
     */
    private void _init() throws IOException {
        if (reader != null) return;
        ImageInputStream iis = ImageIO.createImageInputStream(file);
        if (name != null && name.toLowerCase().endsWith(".gif")) {
            formatName = "GIF";
        } else if (name != null && name.toLowerCase().endsWith(".png")) {
            formatName = "PNG";
        } else {
            formatName = "JPG";
        }

        Iterator<ImageReader> allReaders = ImageIO.getImageReadersByFormatName(formatName);
        reader = allReaders.next();
        reader.setInput(iis);

        // Replaces the guessed name with the one the chosen reader reports.
        formatName = reader.getFormatName();

        // Only image index 0 is used, here and in tile reads.
        width = reader.getWidth(0);
        height = reader.getHeight(0);
    }

    /**
     * Does not trigger loading, so it returns 0 until tiles() has been called.
     */
    public int getTileCount() {
        return this.tiles == null ? 0 : this.tiles.size();
    }

    public int getWidth() throws IOException {
        _init();
        return this.width;
    }

    public int getHeight() throws IOException {
        _init();
        return this.height;
    }

    public String getFormatName() throws IOException {
        _init();
        return this.formatName;
    }

    /**
     * Builds the tile grid once. For a 2500x1500 image with 1024 tiles, the columns start at 0,
     * 1024 and 2048 and the rows at 0 and 1024, which gives 6 tiles.
     */
    public Iterable<Tile> tiles() throws IOException {
        _init();
        if (this.tiles == null) {
            this.tiles = new ArrayList<Tile>();
            for (int row = 0; (row * tileSize.height) < this.height; row++) {
                for (int col = 0; (col * tileSize.width) < this.width; col++) {
                    Tile eachTile = new Tile(row, col);
                    this.tiles.add(eachTile);
                }
            }
        }
        return this.tiles;
    }

    /**
     * With scale 0.5 and bounds (1000,0,2000,1000), the result is 1000x500 and xOffset is 500. A
     * tile starting at x=1024 is then drawn at 512-500=12.
     */
    public BufferedImage scaledImage(final Rectangle fullResBounds, final float scale) throws IOException {
        if (scale <= 0 || scale > 1) {
            throw new IllegalStateException("Invalid scale: " + scale);
        }
        _init();
        // A scaled size that rounds to 0 makes the BufferedImage constructor throw.
        BufferedImage result = new BufferedImage(Math.round(fullResBounds.width * scale), Math.round(fullResBounds.height * scale), BufferedImage.TYPE_INT_RGB);

        Graphics2D graphics = result.createGraphics();
        int xOffset = Math.round(fullResBounds.x * scale);
        int yOffset = Math.round(fullResBounds.y * scale);

        ArrayList<Tile> tilesUsedInRendering = new ArrayList<Tile>();

        for (Tile eachTile : tiles()) {
            if (fullResBounds.intersects(eachTile.getBounds())) {
                tilesUsedInRendering.add(eachTile);
            }
        }

        for (int i = 0; i < tilesUsedInRendering.size(); i++) {
            final Tile eachTile = tilesUsedInRendering.get(i);
            final int eachX = Math.round(eachTile.getBounds().x * scale);
            final int eachY = Math.round(eachTile.bounds.y * scale);
            // Rounding the size up with ceil avoids one-pixel gaps between neighboring tiles after
            // scaling.
            graphics.drawImage(eachTile.getImage(), eachX - xOffset, eachY - yOffset, (int) Math.ceil(eachTile.getBounds().width * scale), (int) Math.ceil(eachTile.getBounds().height * scale), null);
            // Thread.interrupted clears the flag. The render is then abandoned with an unchecked
            // exception instead of returning a partial image.
            if (Thread.interrupted()) {
                throw new RuntimeException("Interrupted");
            }
            // The event carries the fraction done before and after this tile, for example 0.25 to
            // 0.5 for the second tile of four.
            pcs.firePropertyChange("renderProgress", (float) i / tilesUsedInRendering.size(), (float) (i + 1) / tilesUsedInRendering.size());
        }

        graphics.dispose();
        return result;
    }

    /**
     * Drops the tile list, disposes the reader if one was created, and closes the file.
     */
    public void close() throws IOException {
        tiles = null;
        if (reader != null) {
            reader.dispose();
        }
        this.file.close();
    }

    public void setTileSize(final Dimension tileSize) {
        if (tiles != null) {
            throw new IllegalStateException("You must set tile size before tiles are initialized");
        }
        this.tileSize = tileSize;
    }

    /**
     * An image tile; a rectangular subregion of an image.
     *
     * @see BigImage
     */
    public class Tile {

        private final int row;
        private final int col;
        private final Rectangle bounds;
        /**
         * Starts out empty, so the first getImage call decodes the region.
         */
        SoftReference<BufferedImage> bufferedImageRef = new SoftReference<BufferedImage>(null);

        private Tile(final int row, final int col) {
            this.row = row;
            this.col = col;

            int x = col * tileSize.width;
            int y = row * tileSize.height;
            // Edge tiles are clipped to the image, so the last column of a 2500-wide image is
            // 2500-2048=452 wide.
            int rightEdge = Math.min(width, x + tileSize.width);
            int bottomEdge = Math.min(height, y + tileSize.height);

            this.bounds = new Rectangle(x, y, rightEdge - x, bottomEdge - y);
        }

        /**
         * Decodes again whenever the garbage collector has cleared the cached pixels.
         */
        BufferedImage getImage() throws IOException {
            BufferedImage result = bufferedImageRef.get();
            if (result == null) {
                log.log(Level.INFO, "Reading " + this + " from master image");
                final ImageReadParam param = reader.getDefaultReadParam();
                // The requested region starts at the tile origin and uses the full tile size, not
                // the clipped bounds.
                final Rectangle sourceRegion = new Rectangle(new Point(col * tileSize.width, row * tileSize.height), tileSize);
                param.setSourceRegion(sourceRegion);
                bufferedImageRef = new SoftReference<BufferedImage>(result = reader.read(0, param));
            }
            return result;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public Rectangle getBounds() {
            return bounds;
        }

        public String toString() {
            return "Tile{" +
                "bounds=" + bounds +
                ", row=" + row +
                ", col=" + col +
                '}';
        }
    }

    /**
     * The listener methods pass straight through to the shared PropertyChangeSupport, which is the
     * channel that carries renderProgress.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(final String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(final String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

}
