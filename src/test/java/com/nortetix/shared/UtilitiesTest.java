/*
 * Tests the shared utility classes, one area per test: working-day arithmetic and flexible date
 * parsing, the retry policy, reflection and collection helpers, thread factories and timeouts,
 * exception-chain unwrapping and HTML error labels, AppSettings precedence, PropertiesHolder
 * persistence, DOM navigation and parsing, and the ThreadUtil and FutureUtil future helpers. Each
 * test builds its own inputs and checks the results directly. The AppSettings test is the only one
 * that touches global state: it swaps the private singleton out through reflection and puts it
 * back in a finally block. Several thread tests rely on short sleeps and latches, so the timing
 * margins matter if those values are changed.
 */
package com.nortetix.shared;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.prefs.Preferences;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JLabel;

import com.nortetix.core.AppSettings;
import com.nortetix.core.WrapperException;
import com.nortetix.thread.FutureUtil;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadListener;
import com.nortetix.thread.ThreadUtil;
import com.nortetix.thread.TimeoutTask;
import com.nortetix.util.PropertiesHolder;
import com.nortetix.xml.DomUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

import static org.junit.jupiter.api.Assertions.*;

class UtilitiesTest {
    /**
     * Fixtures for ReflectionUtils: Base holds a private field that Holder inherits rather than
     * declares, so a lookup by name has to search the superclass to find it.
     */
    static class Base { private final String secret = "s"; }
    /**
     * Holder also keeps a Base in inner, which allows a two-step field path. twice takes a boxed
     * Integer and thrice a primitive int, so a single boxed argument is tested against both
     * parameter kinds.
     */
    static class Holder extends Base { private final Base inner = new Base(); private int twice(Integer n) { return 2 * n; } private int thrice(int n) { return 3 * n; } }

    @Test
    void calendarRules() throws Exception {
        // The first date is a Friday, so the second one is the Saturday after it.
        LocalDate friday = LocalDate.of(2024, 3, 8), saturday = friday.plusDays(1);
        // One working day after Friday skips the weekend and lands three calendar days later, on
        // the Monday.
        assertEquals(friday.plusDays(3), friday.with(CalendarUtils.addWorkingDays(1)));
        // Adding zero working days from a Saturday still rolls forward to the next working day:
        // Saturday plus 2 is the Monday.
        assertEquals(saturday.plusDays(2), saturday.with(CalendarUtils.addWorkingDays(0)));
        // Stepping back one working day from a Saturday lands on the Friday before it, not on a
        // weekend day.
        assertEquals(friday, saturday.with(CalendarUtils.addWorkingDays(-1)));
        // The short form is read month first with a two-digit year, giving the LocalDate built
        // beside it. A spelled-out month in the form below is rejected with ParseException
        // instead.
        assertEquals(LocalDate.of(2024, 3, 5), CalendarUtils.parseLocalDateFlexible("3/5/24"));
        assertThrows(ParseException.class, () -> CalendarUtils.parseLocalDateFlexible("5 March"));
        // Twelve-hour input with a lowercase pm suffix maps to 13:30.
        assertEquals(LocalTime.of(13, 30), CalendarUtils.parseLocalTimeFlexible("1:30 pm"));
        // 10:53:09 is rounded to the nearest 15-minute mark. 10:45 is 8 min 9 s away and 11:00 is
        // 6 min 51 s away, so the result is 11:00 with the seconds dropped.
        assertEquals(LocalDateTime.of(2024, 1, 1, 11, 0), LocalDateTime.of(2024, 1, 1, 10, 53, 9).with(CalendarUtils.nearestMinuteInterval(15)));
        // Hours and minutes are each zero-padded to two digits.
        assertEquals("09:05", CalendarUtils.HHmm(LocalTime.of(9, 5)));
        // Only the date part of the ISO timestamp is kept, so the 10:00 time does not affect
        // equality with the plain date.
        assertEquals(CalendarUtils.date(2024, 3, 5), CalendarUtils.dateFrom8601("2024-03-05T10:00"));
        // From the 31st of one month to the 31st two months later counts as exactly 2.0 months,
        // even though February has no 31st.
        assertEquals(2.0, CalendarUtils.getDateRangeMonths(CalendarUtils.date(2024, 1, 31), CalendarUtils.date(2024, 3, 31)));
    }

    @Test
    void retriesOnlyListedExceptions() throws Exception {
        // Counts every invocation of the task, so each case can check how many attempts actually
        // ran.
        AtomicInteger calls = new AtomicInteger();
        // The first argument caps the attempts, and the task receives the attempt number and that
        // cap. It fails with IOException on calls 1 and 2 and succeeds on call 3, which is still
        // within the cap of 3.
        assertEquals("ok", new Retry("flaky").doTask(3, 1, IOException.class, (attempt, max) -> {
            if (calls.incrementAndGet() < 3) throw new IOException("try " + attempt);
            return "ok";
        }));
        calls.set(0);
        // With a cap of 2 and a task that always fails, both attempts run and the last IOException
        // reaches the caller.
        assertThrows(IOException.class, () -> new Retry().doTask(2, 1, IOException.class, (a, m) -> { calls.incrementAndGet(); throw new IOException(); }));
        assertEquals(2, calls.get());
        calls.set(0);
        // IllegalStateException is not the listed IOException class, so it escapes after the first
        // call; the cap of 5 never comes into play.
        assertThrows(IllegalStateException.class, () -> new Retry().doTask(5, 1, IOException.class, (a, m) -> { calls.incrementAndGet(); throw new IllegalStateException(); }));
        assertEquals(1, calls.get(), "an unlisted exception is not retried");
        // shouldRetry is the hook consulted after a listed failure. Overriding it to throw makes
        // its ParseException replace the IOException and ends the loop at once.
        Retry stopper = new Retry() { protected void shouldRetry(Exception e) throws Exception { throw new ParseException("stop", 0); } };
        assertThrows(ParseException.class, () -> stopper.doTask(5, 1, IOException.class, (a, m) -> { throw new IOException(); }));
    }

    @Test
    void reflectionAndCollections() throws Exception {
        // The names form a path: inner is read from the Holder, then secret is read from that
        // Base.
        assertEquals("s", ReflectionUtils.getFieldValue(new Holder(), "inner", "secret"));
        assertEquals("s", ReflectionUtils.getFieldValue(new Holder(), "secret"), "superclass fields are found");
        // When a step of the path fails, the exception message names the steps already taken, here
        // the inner step followed by an arrow.
        ReflectionFieldException e = assertThrows(ReflectionFieldException.class, () -> ReflectionUtils.getFieldValue(new Holder(), "inner", "nope"));
        assertTrue(e.getMessage().contains("inner -> "), e.getMessage());
        assertEquals(8, (int) ReflectionUtils.getMethodResult(new Holder(), "twice", 4));
        // A name that differs only in case fails with a RuntimeException whose message suggests
        // the correctly cased method.
        assertTrue(assertThrows(RuntimeException.class, () -> ReflectionUtils.getMethodResult(new Holder(), "Twice", 4)).getMessage().contains("Perhaps you meant to call 'twice'"));
        assertEquals(12, (int) ReflectionUtils.getMethodResult(new Holder(), "thrice", 4), "a primitive parameter takes the boxed argument");

        // keys and values are parallel lists. With a null comparator, values become 1, 2, 3, which
        // matches each value moving with its key as the keys sort to a, b, c.
        List<String> keys = new ArrayList<>(List.of("c", "a", "b"));
        List<Integer> values = new ArrayList<>(List.of(3, 1, 2));
        CollectionUtils.sort(null, keys, values);
        assertEquals(List.of(1, 2, 3), values);
        // Parallel lists of different lengths are rejected.
        assertThrows(IllegalArgumentException.class, () -> CollectionUtils.sort(null, keys, new ArrayList<>(List.of(1))));
        Map<String, Integer> counts = new HashMap<>();
        // Counts start from an absent key: 2 is stored first, then 2 + 3 = 5 is both stored and
        // returned.
        CollectionUtils.incrementCountingMap(counts, "x", 2);
        assertEquals(5, CollectionUtils.incrementCountingMap(counts, "x", 3));
        // The spliterator is cut into chunks of two, and the final chunk holds the single leftover
        // element.
        assertEquals(List.of(List.of(1, 2), List.of(3)), CollectionUtils.chunkStream(Arrays.asList(1, 2, 3).spliterator(), 2).map(s -> s.toList()).toList());
        // truncateList keeps the first n elements.
        assertEquals(List.of(1, 2), CollectionUtils.truncateList(List.of(1, 2, 3), 2));
    }

    @Test
    void threadsAndTimeouts() throws Exception {
        // A copy-on-write list is used because the listener and the runnable add events from the
        // new thread while the test thread reads them.
        List<String> events = new CopyOnWriteArrayList<>();
        ThreadListener listener = new ThreadListener() {
            public void threadStarted(Thread t) { events.add("start"); }
            public void threadFinished(Thread t) { events.add("end"); }
        };
        // The factory takes a name prefix, a daemon flag and a listener that is told as each of
        // its threads starts and finishes.
        Thread t = new MyThreadFactory("job", true, listener).newThread(() -> events.add("run"));
        // The name is built from the prefix, a number, the word thread, and a per-factory counter
        // that starts at 1.
        assertTrue(t.isDaemon() && t.getName().matches("job-\\d+-thread-1"), t.getName());
        t.start();
        t.join();
        // join makes the worker's writes visible here. The listener's calls bracket the runnable,
        // with start before run and end after it.
        assertEquals(List.of("start", "run", "end"), events);

        TimeoutTask task = new TimeoutTask();
        // A task that finishes within the 5000 ms limit returns its own value.
        assertEquals(7, task.doWithTimeout(() -> 7, 5000, "quick"));
        // A 5000 ms sleep against a 50 ms limit ends in TimeoutException.
        assertThrows(TimeoutException.class, () -> task.doWithTimeout(() -> { Thread.sleep(5000); return 0; }, 50, "slow"));
    }

    @Test
    void exceptionChainsAndMessages() {
        // The chain runs from an InvocationTargetException, through a WrapperException, down to
        // the IOException root.
        IOException root = new IOException("disk");
        InvocationTargetException wrapped = new InvocationTargetException(new WrapperException(root));
        // getRootCause walks the chain to its last link.
        assertSame(root, ExceptionUtils.getRootCause(wrapped));
        // unwrapException strips both the reflection wrapper and the WrapperException.
        assertSame(root, ExceptionUtils.unwrapException(wrapped));
        // findInChain returns the first link of the requested type. The outer
        // InvocationTargetException is already an Exception, so it matches, and the root sits two
        // causes below it.
        assertSame(root, ExceptionUtils.findInChain(wrapped, Exception.class).getCause().getCause());
        // getSpecificCause skips the links of other types and returns the first IOException.
        assertSame(root, ExceptionUtils.getSpecificCause(wrapped, IOException.class));
        // No link in this chain is an Error, so the search returns null.
        assertNull(ExceptionUtils.findInChain(wrapped, Error.class));
        // An Error target is thrown as it is, and a wrapper with no target at all is rejected with
        // IllegalArgumentException.
        assertThrows(InternalError.class, () -> ExceptionUtils.unwrapException(new InvocationTargetException(new InternalError())));
        assertThrows(IllegalArgumentException.class, () -> ExceptionUtils.unwrapException(new InvocationTargetException(null)));
        // noException runs code that throws a checked exception and rethrows it inside a
        // RuntimeException whose cause is the original.
        assertSame(root, assertThrows(RuntimeException.class, () -> ExceptionUtils.noException(() -> { throw root; })).getCause());
        // The flag decides whether the exception's class name is placed in front of the message.
        assertEquals("disk", ExceptionUtils.exceptionToMessage(root, false));
        assertEquals("java.lang.IllegalStateException: x", ExceptionUtils.exceptionToMessage(new IllegalStateException("x"), true));
        // Plain text has its angle brackets and slashes escaped and its newlines turned into br
        // tags, and the whole is wrapped in one html element.
        assertEquals("<html>a&lt;b&gt;<br>c&#47;d</html>", ((JLabel) ExceptionUtils.createFixedWidthHtmlMessage("a<b>\nc/d", 750)).getText());
        // A complete html fragment nested after a plain prefix is escaped as text, so only the
        // outer wrapper is live markup.
        String nested = ((JLabel) ExceptionUtils.createFixedWidthHtmlMessage("<html>Failed: <html><b>x</b></html>\nmore", 750)).getText();
        assertEquals("<html>Failed: " + StringUtils.escapeXMLString("<html><b>x</b></html>") + "<br>more</html>", nested);
        // A message that already starts with html passes through unescaped and only gains the
        // missing closing tag at the end.
        assertEquals("<html>a</html> then <html>b</html>", ((JLabel) ExceptionUtils.createFixedWidthHtmlMessage("<html>a</html> then <html>b", 750)).getText());
        // The width argument fixes the label's preferred width, so 300 repeated words wrap at 200
        // pixels instead of widening it.
        assertEquals(200, ExceptionUtils.createFixedWidthHtmlMessage("word ".repeat(300), 200).getPreferredSize().width);
    }

    /**
     * Target for applySettings, which calls setters named after setting keys. verbose takes a
     * boolean, and extra has no value in either AppSettings built below.
     */
    public static class Bean {
        String port, name, extra; boolean verbose;
        public void setPort(String p) { port = p; }
        public void setName(String n) { name = n; }
        public void setExtra(String e) { extra = e; }
        public void setVerbose(boolean v) { verbose = v; }
    }

    @Test
    void appSettingsPrecedenceAndBeans() throws Exception {
        // sharedInstance is the private singleton in AppSettings. Clearing it lets init run again
        // within this test, and the finally block restores the earlier value for other tests.
        Field shared = AppSettings.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        Object old = shared.get(null);
        try {
            shared.set(null, null);
            Properties defaults = new Properties();
            defaults.setProperty("name", "def");
            defaults.setProperty("port", "1");
            // There are three layers: the defaults, the properties read from the stream, and the
            // launch arguments, which are written as a dash-prefixed key followed by its value.
            AppSettings s = AppSettings.init(new ByteArrayInputStream("port=2\ndb.Password=hunter2\nverbose=true\n".getBytes()), defaults,
                    new String[]{"-PORT", "3", "-verbose", "-name"});
            // A second init is refused while a shared instance already exists.
            assertThrows(IllegalStateException.class, AppSettings::init);
            assertEquals("3", s.getProperty("port"), "launch args win, key case ignored");
            // Because the trailing -name is ignored, the lowest layer, the defaults, still
            // supplies name.
            assertEquals("def", s.getProperty("name"), "a trailing key has no value");
            Bean bean = new Bean();
            // Each setter whose property name matches a setting receives that setting's value.
            s.applySettings(bean);
            assertEquals("3", bean.port);
            assertEquals("def", bean.name);
            String dump = s.dumpSettings();
            // The dump shows the file's own port=2 and masks the value stored under db.Password,
            // so the real password never appears in it.
            assertTrue(dump.contains("db.Password=xxxxx") && dump.contains("port=2") && !dump.contains("hunter2"), dump);

            // Reset again, so init can build a second instance backed by a lookup function.
            shared.set(null, null);
            AtomicInteger lookups = new AtomicInteger();
            // This init takes a function from key to value that returns null for unknown keys, and
            // lookups counts how often it is asked.
            AppSettings looked = AppSettings.init(k -> { lookups.incrementAndGet(); return k.equals("name") ? "found" : null; });
            assertEquals("found", looked.getProperty("name"));
            assertFalse(looked.containsKey("extra"));
            assertFalse(looked.containsKey("extra"), "a cached lookup miss is still missing");
            // Two calls in total, one for name and one for extra. The second containsKey on extra
            // was answered from the cache without asking the function again.
            assertEquals(2, lookups.get());
            Bean lookedUpBean = new Bean();
            looked.applySettings(lookedUpBean);
            // name comes from the lookup; extra stays null because the lookup had no value for it.
            assertEquals("found", lookedUpBean.name);
            assertNull(lookedUpBean.extra);
        } finally {
            shared.set(null, old);
        }
    }

    @Test
    void propertiesHolderSavesToFileAndPrefs(@TempDir File dir) throws Exception {
        File f = new File(dir, "p.properties");
        // With true, a missing file is an error; with false, the holder creates the file instead.
        assertThrows(FileNotFoundException.class, () -> new PropertiesHolder(f, true));
        PropertiesHolder p = new PropertiesHolder(f, false);
        assertTrue(f.exists());
        AtomicInteger changes = new AtomicInteger();
        // Listeners fire on save, not on each setProperty, as the counts around save show.
        p.addChangeListener(e -> changes.incrementAndGet());
        p.setProperty("k", "v\u00e9");
        assertEquals(0, changes.get());
        p.save("c");
        assertEquals(1, changes.get());
        // A fresh holder reading the same file gets the non-ASCII value back unchanged.
        assertEquals("v\u00e9", new PropertiesHolder(f, true).getProperty("k"));

        // A throwaway node under the user preferences root; removeNode in the finally block
        // deletes it again.
        Preferences node = Preferences.userRoot().node("/test/propertiesHolder");
        try {
            node.put("a", "1");
            // Backed by a Preferences node, the holder reads the keys already in the node, and
            // save(null) writes new ones back into it.
            PropertiesHolder ph = new PropertiesHolder(node);
            assertEquals("1", ph.getProperty("a"));
            ph.setProperty("b", "2");
            ph.save(null);
            assertEquals("2", node.get("b", null));
        } finally {
            node.removeNode();
        }
    }

    @Test
    void domNavigationAndSafeParsing(@TempDir File dir) throws Exception {
        // r has three children: a with two b elements, x with one nested b, and c holding the text
        // 3.
        Element r = DomUtils.parse("<r><a><b>1</b><b>2</b></a><x><b>deep</b></x><c>3</c></r>").getDocumentElement();
        List<String> found = new ArrayList<>();
        // The names form a path of child element names: the a children of r, then their b
        // children.
        DomUtils.getChildElements(r, "a", "b").forEach(e -> found.add(e.getTextContent()));
        assertEquals(List.of("1", "2"), found);
        // r has no b as a direct child, so the direct lookup finds nothing.
        assertNull(DomUtils.getChildText(r, "b"), "only direct children");
        // The recursive search runs depth first in document order, so the first b inside a wins
        // over the one inside x.
        assertEquals("1", DomUtils.getRecursiveChildText(r, "b"));
        assertEquals("3", DomUtils.getChildText(r, "c"));
        List<String> order = new ArrayList<>();
        // visit goes pre-order, reporting each element before its children and siblings in
        // document order.
        DomUtils.visit(r, n -> { if (n instanceof Element) order.add(n.getNodeName()); });
        assertEquals(List.of("r", "a", "b", "b", "x", "b", "c"), order);
        assertTrue(DomUtils.dumpXml(r).contains("<c>3</c>"));
        // An unclosed root element is a parse error.
        assertThrows(SAXParseException.class, () -> DomUtils.parse("<r>"));
        File secret = new File(dir, "secret.txt");
        Files.writeString(secret.toPath(), "classified");
        // The DOCTYPE declares an external entity that points at the temp file. The empty text
        // content shows that the parser does not pull the file's contents into the document.
        String xxe = "<!DOCTYPE r [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]><r>&e;</r>";
        assertEquals("", DomUtils.parse(xxe).getDocumentElement().getTextContent());
    }

    @Test
    void threadUtilWaitsAndMapsFailures() throws Exception {
        // The sleeps run 30, 20 and 10 ms, so later tasks finish first, yet the results still come
        // back in input order.
        assertEquals(List.of(2, 4, 6), ThreadUtil.doTasks(List.of(1, 2, 3), i -> { Thread.sleep(40 - 10 * i); return 2 * i; }));
        // With IOException named as the expected type, a task's checked exception is rethrown as
        // itself.
        assertThrows(IOException.class, () -> ThreadUtil.doTasks(List.of(1), i -> { throw new IOException(); }, IOException.class));
        ExecutorService ex = Executors.newCachedThreadPool();
        try {
            // The interrupt flag is set before the wait; getNoInterrupt keeps waiting through it
            // and still returns the task's 5.
            Thread.currentThread().interrupt();
            assertEquals(5, ThreadUtil.getNoInterrupt(ThreadUtil.supplyAsync(() -> { ThreadUtil.sleepNoInterupt(50); return 5; }, ex), false));
            assertTrue(Thread.interrupted(), "the interrupt is restored");
            Future<?> slow = ex.submit(() -> { Thread.sleep(5000); return null; });
            // After 20 ms the wait gives up with TimeoutException and cancels the future it was
            // waiting on.
            assertThrows(TimeoutException.class, () -> ThreadUtil.getInterruptible(slow, 20, RuntimeException.class));
            assertTrue(slow.isCancelled());
            // getOrNull turns a failed future into null.
            assertNull(ThreadUtil.getOrNull(CompletableFuture.failedFuture(new IOException())));
            CountDownLatch started = new CountDownLatch(1);
            AtomicBoolean interrupted = new AtomicBoolean();
            CompletableFuture<Void> run = ThreadUtil.runAsync(() -> {
                // The worker renames its pool thread, so getThreadByName has a unique name to
                // search for.
                Thread.currentThread().setName("runAsyncWorker");
                started.countDown();
                try { Thread.sleep(5000); } catch (InterruptedException e) { interrupted.set(true); }
            }, ex);
            // The latch makes sure the worker is inside its sleep before the lookup and the
            // cancel.
            started.await();
            assertTrue(ThreadUtil.getThreadByName("runAsyncWorker").isPresent());
            // The future from runAsync is expected to pass cancel(true) on to the running task as
            // a thread interrupt, which a plain CompletableFuture does not do.
            assertTrue(run.cancel(true));
            assertThrows(CancellationException.class, run::join);
            // The short pause gives the worker time to catch the interrupt before the flag is
            // read.
            ThreadUtil.sleepNoInterupt(50);
            assertTrue(interrupted.get(), "cancel interrupts the worker");
        } finally {
            // shutdownNow interrupts any pool threads that are still sleeping.
            ex.shutdownNow();
        }
    }

    @Test
    void futureUtilCancelsAndPicksFirstSuccess() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // As in the ThreadUtil case, the latch proves the task has entered its sleep before
        // cancel(true) is called.
        CompletableFuture<Void> f = FutureUtil.runAsyncCancelable(() -> {
            started.countDown();
            try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
        }, "cancelable");
        started.await();
        assertTrue(f.cancel(true));
        assertTrue(f.isCancelled());
        // getCancelable reports a cancelled future as CancellationException.
        assertThrows(CancellationException.class, () -> FutureUtil.getCancelable(f));
        // A failed future's IOException comes out as the declared checked type.
        assertThrows(IOException.class, () -> FutureUtil.<Object, IOException>getCancelable(CompletableFuture.failedFuture(new IOException())));
        // getInterruptible instead wraps the failure in a RuntimeException that has the
        // IOException as its cause.
        assertTrue(assertThrows(RuntimeException.class, () -> FutureUtil.getInterruptible(CompletableFuture.failedFuture(new IOException()))).getCause() instanceof IOException);
        CompletableFuture<Integer> failed = CompletableFuture.failedFuture(new IOException());
        // anySuccess skips the failed future and completes with the first successful value, 7.
        assertEquals(7, FutureUtil.anySuccess(List.of(failed, CompletableFuture.completedFuture(7))).join());
        // When every future fails, the combined future completes exceptionally.
        assertThrows(CompletionException.class, () -> FutureUtil.anySuccess(List.of(failed)).join());
        // An empty list leaves nothing that could succeed, so the result fails with
        // NoSuchElementException as its cause.
        assertTrue(assertThrows(CompletionException.class, () -> FutureUtil.anySuccess(List.<CompletableFuture<Integer>>of()).join()).getCause() instanceof NoSuchElementException);
    }
}
