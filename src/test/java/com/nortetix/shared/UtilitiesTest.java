package com.nortetix.shared;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadListener;
import com.nortetix.thread.TimeoutTask;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UtilitiesTest {
    static class Base { private final String secret = "s"; }
    static class Holder extends Base { private final Base inner = new Base(); private int twice(Integer n) { return 2 * n; } }

    @Test
    void calendarRules() throws Exception {
        LocalDate friday = LocalDate.of(2024, 3, 8), saturday = friday.plusDays(1);
        assertEquals(friday.plusDays(3), friday.with(CalendarUtils.addWorkingDays(1)));
        assertEquals(saturday.plusDays(2), saturday.with(CalendarUtils.addWorkingDays(0)));
        assertEquals(friday, saturday.with(CalendarUtils.addWorkingDays(-1)));
        assertEquals(LocalDate.of(2024, 3, 5), CalendarUtils.parseLocalDateFlexible("3/5/24"));
        assertThrows(ParseException.class, () -> CalendarUtils.parseLocalDateFlexible("5 March"));
        assertEquals(LocalTime.of(13, 30), CalendarUtils.parseLocalTimeFlexible("1:30 pm"));
        assertEquals(LocalDateTime.of(2024, 1, 1, 11, 0), LocalDateTime.of(2024, 1, 1, 10, 53, 9).with(CalendarUtils.nearestMinuteInterval(15)));
        assertEquals("09:05", CalendarUtils.HHmm(LocalTime.of(9, 5)));
        assertEquals(CalendarUtils.date(2024, 3, 5), CalendarUtils.dateFrom8601("2024-03-05T10:00"));
    }

    @Test
    void retriesOnlyListedExceptions() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        assertEquals("ok", new Retry("flaky").doTask(3, 1, IOException.class, (attempt, max) -> {
            if (calls.incrementAndGet() < 3) throw new IOException("try " + attempt);
            return "ok";
        }));
        calls.set(0);
        assertThrows(IOException.class, () -> new Retry().doTask(2, 1, IOException.class, (a, m) -> { calls.incrementAndGet(); throw new IOException(); }));
        assertEquals(2, calls.get());
        calls.set(0);
        assertThrows(IllegalStateException.class, () -> new Retry().doTask(5, 1, IOException.class, (a, m) -> { calls.incrementAndGet(); throw new IllegalStateException(); }));
        assertEquals(1, calls.get(), "an unlisted exception is not retried");
        Retry stopper = new Retry() { protected void shouldRetry(Exception e) throws Exception { throw new ParseException("stop", 0); } };
        assertThrows(ParseException.class, () -> stopper.doTask(5, 1, IOException.class, (a, m) -> { throw new IOException(); }));
    }

    @Test
    void reflectionAndCollections() throws Exception {
        assertEquals("s", ReflectionUtils.getFieldValue(new Holder(), "inner", "secret"));
        assertEquals("s", ReflectionUtils.getFieldValue(new Holder(), "secret"), "superclass fields are found");
        ReflectionFieldException e = assertThrows(ReflectionFieldException.class, () -> ReflectionUtils.getFieldValue(new Holder(), "inner", "nope"));
        assertTrue(e.getMessage().contains("inner -> "), e.getMessage());
        assertEquals(8, (int) ReflectionUtils.getMethodResult(new Holder(), "twice", 4));
        assertTrue(assertThrows(RuntimeException.class, () -> ReflectionUtils.getMethodResult(new Holder(), "Twice", 4)).getMessage().contains("Perhaps you meant to call 'twice'"));

        List<String> keys = new ArrayList<>(List.of("c", "a", "b"));
        List<Integer> values = new ArrayList<>(List.of(3, 1, 2));
        CollectionUtils.sort(null, keys, values);
        assertEquals(List.of(1, 2, 3), values);
        assertThrows(IllegalArgumentException.class, () -> CollectionUtils.sort(null, keys, new ArrayList<>(List.of(1))));
        Map<String, Integer> counts = new HashMap<>();
        CollectionUtils.incrementCountingMap(counts, "x", 2);
        assertEquals(5, CollectionUtils.incrementCountingMap(counts, "x", 3));
        assertEquals(List.of(List.of(1, 2), List.of(3)), CollectionUtils.chunkStream(Arrays.asList(1, 2, 3).spliterator(), 2).map(s -> s.toList()).toList());
        assertEquals(List.of(1, 2), CollectionUtils.truncateList(List.of(1, 2, 3), 2));
    }

    @Test
    void threadsAndTimeouts() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        ThreadListener listener = new ThreadListener() {
            public void threadStarted(Thread t) { events.add("start"); }
            public void threadFinished(Thread t) { events.add("end"); }
        };
        Thread t = new MyThreadFactory("job", true, listener).newThread(() -> events.add("run"));
        assertTrue(t.isDaemon() && t.getName().matches("job-\\d+-thread-1"), t.getName());
        t.start();
        t.join();
        assertEquals(List.of("start", "run", "end"), events);

        TimeoutTask task = new TimeoutTask();
        assertEquals(7, task.doWithTimeout(() -> 7, 5000, "quick"));
        assertThrows(TimeoutException.class, () -> task.doWithTimeout(() -> { Thread.sleep(5000); return 0; }, 50, "slow"));
    }
}
