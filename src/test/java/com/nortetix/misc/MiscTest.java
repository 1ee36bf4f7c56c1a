/*
 * Unit tests for assorted helpers. XLSXReader reads a workbook assembled in memory, and TimedMap
 * is checked for expiry and size-based eviction. VersionManager orders update steps against a
 * version kept in user Preferences. DirectoryLister filtering is checked with SerializeUtils
 * copies, EncryptionUtils with digests and hex conversion, and BigImage with tiling and scaled
 * rendering. The xlsx helper packs name and content pairs into zip bytes. The timing test depends
 * on real sleeps, and the version test clears the shared preference key before and after it runs.
 */
package com.nortetix.misc;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.nortetix.misc.image.BigImage;
import com.nortetix.misc.infrastructure.VersionItem;
import com.nortetix.misc.infrastructure.VersionManager;
import com.nortetix.misc.io.DirectoryLister;
import com.nortetix.misc.io.SerializeUtils;
import com.nortetix.misc.office.xlsx.IColumn;
import com.nortetix.misc.office.xlsx.Sheet;
import com.nortetix.misc.office.xlsx.XLSXReader;
import com.nortetix.misc.util.TimedMap;
import com.nortetix.security.EncryptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MiscTest {
    /**
     * Arguments alternate entry name and XML content, so the count must be even.
     */
    static byte[] xlsx(String... nameAndXml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip in try-with-resources writes its central directory before toByteArray,
        // without which the bytes would not read as a zip.
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndXml.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndXml[i]));
                z.write(nameAndXml[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    @Test
    void readsXlsxSheetsWithSharedStrings() throws Exception {
        // Row 0 holds shared string 1, a plain number, a styled number and an empty cell. Row 1
        // holds str-typed text "12", a non-numeric value, an escaped ampersand, an exponent number
        // and a styled formula cell.
        String sheet = "<worksheet><sheetData><row><c t=\"s\"><v>1</v></c><c><v>12.5</v></c><c s=\"37\"><v>7</v></c><c/></row>"
                + "<row><c t=\"str\"><v>12</v></c><c><v>--</v></c><c t=\"str\"><v>R&amp;D</v></c><c><v>1.5E+20</v></c><c s=\"37\"><f>A1+1</f><v>8</v></c></row></sheetData></worksheet>";
        // The workbook lists Second before First, while the sheet files are named by sheetId.
        byte[] file = xlsx("xl/workbook.xml", "<workbook><sheets><sheet name=\"Second\" sheetId=\"2\"/><sheet name=\"First\" sheetId=\"1\"/></sheets></workbook>",
                "xl/worksheets/sheet2.xml", "<worksheet><sheetData><row><c><f>SUM(People!B2:B3)</f><v>75.5</v></c>"
                        + "<c t=\"str\"><f>\"R\"&amp;\"D\"</f><v>R&amp;D</v></c></row></sheetData></worksheet>",
                "xl/worksheets/sheet1.xml", sheet,
                "xl/sharedStrings.xml", "<sst><si><t>zero</t></si><si><r><t>Hello </t></r><r><t>world</t></r></si></sst>");
        try (XLSXReader reader = new XLSXReader(new ZipInputStream(new ByteArrayInputStream(file)))) {
            List<Sheet> sheets = reader.getSheets();
            // Sheets come back in sheetId order (First has id 1), not in workbook order.
            assertEquals(List.of("First", "Second"), sheets.stream().map(Sheet::getName).toList());
            List<Object> row0 = sheets.get(0).getRows().get(0).getColumns().stream().map(IColumn::getValue).toList();
            // Shared string 1 has two rich-text runs that read as "Hello world". The style 37 cell
            // reads as Integer 7 and the empty cell as null. Arrays.asList is used because List.of
            // rejects null.
            assertEquals(java.util.Arrays.asList("Hello world", new BigDecimal("12.5"), 7, null), row0);
            List<Object> row1 = sheets.get(0).getRows().get(1).getColumns().stream().map(IColumn::getValue).toList();
            assertEquals(List.of("12", "--", "R&D", new BigDecimal("1.5E+20"), 8), row1);
            // formula cells read as their values
            assertEquals(List.of(new BigDecimal("75.5"), "R&D"), sheets.get(1).getRows().get(0).getColumns().stream().map(IColumn::getValue).toList());
            // A second getSheets call returns the same list object, not a reparsed one.
            assertSame(sheets, reader.getSheets());
        }
    }

    @Test
    void timedMapExpiresAndResets() throws Exception {
        Map<String, String> fired = new ConcurrentHashMap<>();
        // Judging by the assertions, 300 is the idle timeout in milliseconds and 10 is the size
        // limit. Trace: a is put at 0 and read at 200, which restarts its timer. It is still
        // present at 400, and it has fired and been dropped by about 800.
        TimedMap<String, String> m = new TimedMap<>(10, 300) {
            protected void onTrigger(String k, String v) { fired.put(k, v); }
        };
        m.put("a", "1");
        m.put("b", "2");
        // A removed entry must never reach onTrigger.
        m.remove("b");
        Thread.sleep(200);
        assertEquals("1", m.get("a"), "get resets the timer");
        Thread.sleep(200);
        assertTrue(m.containsKey("a"));
        Thread.sleep(400);
        assertEquals(Map.of("a", "1"), fired, "a expires, removed b never fires");
        assertFalse(m.containsKey("a"));

        TimedMap<Integer, Integer> small = new TimedMap<>(2, 60_000) {
            protected void onTrigger(Integer k, Integer v) { fired.put("evicted" + k, "" + v); }
        };
        // With a limit of 2, get(1) makes 2 the least recently used, so put(3) evicts 2 and fires
        // onTrigger with value 2. The remaining keys are 1 and 3, in that order.
        small.put(1, 1); small.put(2, 2); small.get(1); small.put(3, 3);
        assertEquals(List.of(1, 3), new ArrayList<>(small.keySet()), "least recently used entry is evicted");
        assertEquals("2", fired.get("evicted2"));
        small.clear();
    }

    /**
     * The record components carry the interface's getter names, so the generated accessors
     * implement getVersionNumber and getUpdateExecutionOrder.
     */
    record Step(float getVersionNumber, int getUpdateExecutionOrder, List<String> log) implements VersionItem {
        public Date getVersionDate() { return new Date(0); }
        public String getVersionString() { return "v" + getVersionNumber; }
        public String userPresentableDescription() { return getVersionString(); }
        public void doUpdate() { log.add(getVersionString()); }
    }

    /**
     * Serves only as the class whose package preference node VersionManager uses.
     */
    static class Versioned {}

    @Test
    void versionManagerRunsMissingSteps() throws Exception {
        // Removes any version stored by an earlier run, so the missing-version case below is
        // reached.
        Preferences.userNodeForPackage(Versioned.class).remove("previousVersion");
        List<String> log = new ArrayList<>();
        VersionManager<Versioned> vm = new VersionManager<>(Versioned.class);
        vm.addItems(new VersionItem[]{new Step(1f, 0, log), new Step(2f, 1, log), new Step(3f, 0, log)});
        // With no previous version stored, updating throws VersionMissingException.
        assertThrows(VersionManager.VersionMissingException.class, vm::updateToCurrentVersion);
        // A version number already added (2) and a negative one are both rejected.
        assertThrows(IllegalArgumentException.class, () -> vm.addItem(new Step(2f, 0, log)));
        assertThrows(IllegalArgumentException.class, () -> vm.addItem(new Step(-1f, 0, log)));
        // From version 1, steps 2 (order 1) and 3 (order 0) are run, and step 1 is not. The lower
        // execution order goes first, giving v3.0 then v2.0.
        vm.setPreviousVersion(vm.getFirstVersion());
        vm.updateToCurrentVersion();
        assertEquals(List.of("v3.0", "v2.0"), log, "execution order first, then version");
        // After the update, the stored previous version is the same item as the current one.
        assertSame(vm.getCurrentVersion(), vm.getPreviousVersion());
        // A stored 9 matches no added item, so reading it throws WrongVersionException.
        Preferences.userNodeForPackage(Versioned.class).putFloat("previousVersion", 9f);
        assertThrows(VersionManager.WrongVersionException.class, vm::getPreviousVersion);
        Preferences.userNodeForPackage(Versioned.class).remove("previousVersion");
    }

    @Test
    void listerSerializeAndEncryption(@TempDir File dir) throws Exception {
        new File(dir, "A").mkdir();
        for (String n : new String[]{"x.JAVA", ".hidden.java", "y.txt", "A/z.java"}) new File(dir, n).createNewFile();
        DirectoryLister lister = new DirectoryLister();
        lister.setRootDirectory(dir.getPath() + "/");
        lister.setDirList(new ArrayList<>(List.of("", "A")));
        lister.setFilterInvisibles(true);
        lister.setFilterSuffix(".java");
        // The empty dir-list entry stands for the root itself, and the results read as paths
        // relative to the root.
        assertEquals(List.of("A/z.java", "x.JAVA"), ((List<?>) lister.fileDescriptions()).stream().map(Object::toString).sorted().toList());

        // The deep copy lists the same file names, so the lister's settings survive serialization.
        DirectoryLister copy = SerializeUtils.deepCopy(lister);
        assertEquals(lister.fileNames(), copy.fileNames());
        byte[] gz = SerializeUtils.serialize(List.of("a", 1), true);
        // Both calls pass true, so serialize and deserialize use the same setting.
        assertEquals(List.of("a", 1), SerializeUtils.deserialize(gz, true));

        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionUtils.toHex(EncryptionUtils.md5digestForString("abc")));
        // fromHex reads two hex digits per byte, so "01ab" becomes 1 and 0xab.
        assertArrayEquals(new byte[]{1, (byte) 0xab}, EncryptionUtils.fromHex("01ab"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", EncryptionUtils.toHex(EncryptionUtils.generateSHA256Digest("abc".getBytes())));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                EncryptionUtils.toHex(EncryptionUtils.HmacSHA256("The quick brown fox jumps over the lazy dog".getBytes(), "key".getBytes())));
        // DigitConverter prints the byte 0xff as unsigned 255, not -1.
        assertEquals("255", EncryptionUtils.bytesToString(new byte[]{(byte) 0xff}, new EncryptionUtils.DigitConverter()));
    }

    @Test
    void bigImageTilesAndRenders(@TempDir File dir) throws Exception {
        BufferedImage src = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
        // Red holds x*2 and blue holds y*4, at most 198 and 236, so every pixel differs and a
        // misplaced copy would fail the comparison.
        for (int x = 0; x < 100; x++) for (int y = 0; y < 60; y++) src.setRGB(x, y, (x * 2) << 16 | y * 4);
        File f = new File(dir, "big.png");
        ImageIO.write(src, "png", f);
        try (BigImage big = new BigImage(f)) {
            // 64x64 tiles on a 100x60 image give one row of two tiles, 64 and 36 wide, each cut to
            // 60 high.
            big.setTileSize(new Dimension(64, 64));
            assertEquals(100, big.getWidth());
            assertEquals(60, big.getHeight());
            List<Rectangle> bounds = new ArrayList<>();
            big.tiles().forEach(t -> bounds.add(t.getBounds()));
            assertEquals(List.of(new Rectangle(0, 0, 64, 60), new Rectangle(64, 0, 36, 60)), bounds);
            // At this point, after tiles() has run, changing the tile size throws.
            assertThrows(IllegalStateException.class, () -> big.setTileSize(new Dimension(8, 8)));
            // The region covers x 50 to 89, across the tile edge at 64. At scale 1 every pixel
            // must match the source.
            BufferedImage part = big.scaledImage(new Rectangle(50, 10, 40, 40), 1f);
            for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) assertEquals(src.getRGB(50 + x, 10 + y), part.getRGB(x, y), x + "," + y);
            List<Object> progress = new ArrayList<>();
            big.addPropertyChangeListener("renderProgress", e -> progress.add(e.getNewValue()));
            // At scale 0.5 the width of 100 becomes 50, and progress is reported after each of the
            // two tiles as 0.5 and then 1.
            assertEquals(50, big.scaledImage(new Rectangle(0, 0, 100, 60), 0.5f).getWidth());
            assertEquals(List.of(0.5f, 1f), progress, "render progress is the share of tiles drawn");
            // A scale above 1 is rejected.
            assertThrows(IllegalStateException.class, () -> big.scaledImage(new Rectangle(0, 0, 10, 10), 2f));
        }
    }
}
