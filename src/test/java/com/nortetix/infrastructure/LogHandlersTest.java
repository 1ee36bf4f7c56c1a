/*
 * Tests two log helpers: the bounded history kept by StringLogHandler, and the way
 * LogUtils.getFile chooses among candidate files by modification time.
 */
package com.nortetix.infrastructure;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LogHandlersTest {
    @Test
    void stringLogHandlerKeepsTheNewestEntries() {
        // Capacity 2: the third publish drops the oldest entry, yet the highest level seen still
        // reflects the dropped SEVERE record.
        StringLogHandler handler = new StringLogHandler(2);
        handler.publish(new LogRecord(Level.SEVERE, "one"));
        handler.publish(new LogRecord(Level.INFO, "two"));
        handler.publish(new LogRecord(Level.INFO, "three"));
        assertEquals(List.of("two", "three"), handler.getEntries().stream().map(LogRecord::getMessage).toList());
        assertEquals(Level.SEVERE, handler.getHighestLevel());
    }

    @Test
    void logFileIsChosenByModificationDate(@TempDir Path dir) throws Exception {
        List<File> files = new ArrayList<>();
        // Modification times are 30 s, 10 s and 20 s after the epoch. With no date the newest file
        // wins; at 15 s the earliest file modified after it (20 s) is chosen; at 35 s, later than
        // all of them, the newest is returned.
        for (int seconds : new int[] {30, 10, 20}) {
            File file = dir.resolve("log" + seconds).toFile();
            assertTrue(file.createNewFile() && file.setLastModified(seconds * 1000L));
            files.add(file);
        }
        assertEquals("log30", LogUtils.getFile(null, files).getName());
        assertEquals("log20", LogUtils.getFile(new Date(15000), files).getName());
        assertEquals("log30", LogUtils.getFile(new Date(35000), files).getName());
        // An empty list leaves nothing to choose, so FileNotFoundException is thrown.
        assertThrows(FileNotFoundException.class, () -> LogUtils.getFile(null, new ArrayList<>()));
    }
}
