package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.data.tuple.Pair;
import com.nortetix.function.FunctionThrowable;
import com.nortetix.shared.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for threading.  This class provides utility methods for
 * the {@code java.lang.Thread} class and for waiting on futures, running
 * concurrent tasks and sleeping.
 *
 */
public class ThreadUtil {
    /**
     * The logger for this class
     */
    private static final Logger log = Logger.getLogger(ThreadUtil.class.getName());

    /**
     * Returns a thread by thread name.  This will search all threads starting
     * from the top-level thread group for the named thread.  Only threads that
     * are currently active are returned.
     * @param name The thread name to search for
     * @return Returns the thread found, if any
     */
    public static Optional<Thread> getThreadByName(@NotNull String name) {
        // Holds the latest match. With duplicate names, the last matching thread in enumeration
        // order is returned.
        Thread returnThread = null;
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup topThreadGroup = null;
        // Walks up the parents to the root group, so threads in every group are searched, not only
        // those in the caller's group.
        while (threadGroup != null) {
            topThreadGroup = threadGroup;
            threadGroup = threadGroup.getParent();
        }

        if (topThreadGroup != null) {
            // activeCount is only an estimate taken at this moment. Threads started after it may
            // not fit in the array, and enumerate leaves them out without error.
            Thread[] threads = new Thread[topThreadGroup.activeCount()];
            // Passing true makes enumerate recurse into all subgroups.
            topThreadGroup.enumerate(threads, true);

            for (Thread thread : threads) {
                // The array may contain trailing null slots if fewer threads were enumerated than estimated
                if (thread != null && thread.getName().equals(name)) {
                    returnThread = thread;
                }
            }
        }

        // Empty when no live thread has that name.
        return Optional.ofNullable(returnThread);
    }

    /**
     * Uninterruptible thread waiting method
     * @param future The future to wait for
     * @param cancelOnInterrupt Set to true to cancel the task if interrupted; set to false to ignore the interruption
     * @return Returns the result of the task
     * @param <T> The task result type
     * @throws ExecutionException Thrown if the future completes exceptionally
     */
    public static <T> T getUninterruptible(Future<T> future, boolean cancelOnInterrupt)
            throws ExecutionException {
        // Only set to true when an interrupt arrives during the wait, so a caller that was never
        // interrupted keeps a clear flag.
        boolean isInterrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException ignored) {
                    // Clears the interrupt flag so the next future.get() blocks again instead of
                    // failing at once. The interrupt is remembered in isInterrupted and restored
                    // in the finally block.
                    Thread.interrupted();
                    isInterrupted = true;
                    if (cancelOnInterrupt) {
                        // If the cancel takes effect, the next get() throws CancellationException,
                        // which is unchecked and leaves the loop; the finally block still restores
                        // the interrupt. A task that had already finished still returns its
                        // result.
                        future.cancel(true);
                        log.log(Level.WARNING, "Thread " + Thread.currentThread().getName() +
                                " was interrupted, sending cancellation request");
                    } else {
                        log.log(Level.WARNING, "Thread " + Thread.currentThread().getName() +
                                " was interrupted, but the interrupt will be ignored until task completes");
                    }
                }
            }
        } finally {
            if (isInterrupted) {
                // Restores the interrupt on every exit path, whether a result, an
                // ExecutionException or a CancellationException, so code further up the stack can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Uninterruptible thread waiting method that throws only unchecked exceptions
     * @param future The future to wait for
     * @param cancelOnInterrupt Set to true to cancel the task if interrupted; set to false to ignore the interruption
     * @return Returns the result of the task
     * @param <T> The task result type
     */
    public static <T> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt) {
        // RuntimeException fills the unused slots because it adds no checked exception to the
        // throws clause, so this overload declares none.
        return getNoInterrupt(future, cancelOnInterrupt,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Uninterruptible thread waiting method that throws one specific exception
     * @param future The future to wait for
     * @param cancelOnInterrupt Set to true to cancel the task if interrupted; set to false to ignore the interruption
     * @param exceptionClass1 The class of the exception to throw
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @throws E1 Throws the generic exception type
     */
    public static <T, E1 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt,
            @NotNull Class<E1> exceptionClass1)
            throws E1 {
        // Same padding: only E1 reaches the caller as a checked type.
        return getNoInterrupt(future, cancelOnInterrupt,
                exceptionClass1, RuntimeException.class,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Uninterruptible thread waiting method that throws up to two specific exceptions
     * @param future The future to wait for
     * @param cancelOnInterrupt Set to true to cancel the task if interrupted; set to false to ignore the interruption
     * @param exceptionClass1 The class of the exception to throw
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @throws E1 Throws the generic exception type
     * @throws E2 Throws the generic exception type
     */
    public static <T, E1 extends Throwable, E2 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt,
            @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2)
            throws E1, E2 {
        // Pads the last four slots with RuntimeException, so only E1 and E2 are checked for the
        // caller.
        return getNoInterrupt(future, cancelOnInterrupt,
                exceptionClass1, exceptionClass2,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Uninterruptible thread waiting method that throws up to three specific exceptions
     * @param future The future to wait for
     * @param cancelOnInterrupt Set to true to cancel the task if interrupted; set to false to ignore the interruption
     * @param exceptionClass1 The class of the exception to throw
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @throws E1 Throws the generic exception type
     * @throws E2 Throws the generic exception type
     * @throws E3 Throws the generic exception type
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt,
            @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3)
            throws E1, E2, E3 {
        // Pads the last three slots with RuntimeException, so only E1 to E3 are checked for the
        // caller.
        return getNoInterrupt(future, cancelOnInterrupt,
                exceptionClass1, exceptionClass2, exceptionClass3,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class);
    }

    /**
     * Uninterruptible thread waiting method that throws up to six specific exceptions
     * @param future The future to wait for
     * @param cancelOnInterrupt Set to true to cancel the task if interrupted; set to false to ignore the interruption
     * @param exceptionClass1 The class of the exception to throw
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @param <E4> The checked exception type to throw
     * @param <E5> The checked exception type to throw
     * @throws E1 Throws the generic exception type
     * @throws E2 Throws the generic exception type
     * @throws E3 Throws the generic exception type
     * @throws E4 Throws the generic exception type
     * @throws E5 Throws the generic exception type
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> T getNoInterrupt(Future<T> future, boolean cancelOnInterrupt,
            @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
            @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6)
            throws E1, E2, E3, E4, E5, E6 {
        // Same pattern as getUninterruptible, but failures are mapped through the exception
        // classes instead of being thrown as ExecutionException.
        boolean isInterrupted = false;
        try {
            while (true) {
                try {
                    return getInterruptible(future, exceptionClass1, exceptionClass2, exceptionClass3,
                            exceptionClass4, exceptionClass5, exceptionClass6);
                } catch (InterruptedException ignored) {
                    // Clears the flag so the next wait blocks again. The finally block restores it
                    // whether the loop ends by returning or by any exception.
                    Thread.interrupted();
                    isInterrupted = true;
                    if (cancelOnInterrupt) {
                        // If the cancel takes effect, the next wait fails with
                        // CancellationException. That exception is not caught on the way and
                        // reaches the caller unchecked.
                        future.cancel(true);
                        log.log(Level.WARNING, "Thread " + Thread.currentThread().getName() +
                                " was interrupted, sending cancellation request");
                    } else {
                        log.log(Level.WARNING, "Thread " + Thread.currentThread().getName() +
                                " was interrupted, but will be ignored until task completes");
                    }
                }
            }
        } finally {
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Interruptible thread waiting method
     * @param future The future to wait for
     * @return Returns the result of the task
     * @param <T> The task result type
     * @throws InterruptedException Passes through the interruption exception
     */
    public static <T> T getInterruptible(Future<T> future)
            throws InterruptedException {
        // Padding with RuntimeException leaves InterruptedException as the only checked exception.
        // A failed task is still handled by the shared helper call in the six-class overload.
        return getInterruptible(future,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Interruptible thread waiting method that throws the {@code ExecutionException}.  This is a non-typesafe
     * exception handling method that hides the {@code ExecutionException} cause where possible
     * @param future The future to wait for
     * @param exceptionClass1 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @throws E1 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws InterruptedException Passes through the interruption exception
     */
    public static <T, E1 extends Throwable> T getInterruptible(@NotNull Future<T> future, Class<E1> exceptionClass1)
            throws E1, InterruptedException {
        return getInterruptible(future,
                exceptionClass1, RuntimeException.class,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Interruptible thread waiting method that throws the {@code ExecutionException} and specifies a timeout
     * @param future The future to wait for
     * @param timeout The thread timeout in milliseconds.  If {@code <= 0} then there is no timeout.
     * @param exceptionClass1 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @throws E1 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws InterruptedException Passes through the interruption exception
     * @throws TimeoutException On timeout, the timeout exception is thrown, and the task is cancelled using a thread {@code interrupt()}
     */
    public static <T, E1 extends Throwable> T getInterruptible(@NotNull Future<T> future, long timeout, Class<E1> exceptionClass1)
            throws E1, InterruptedException, TimeoutException {
        return getInterruptible(future, timeout,
                exceptionClass1, RuntimeException.class,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Interruptible thread waiting method that throws the {@code ExecutionException}.  This is a non-typesafe
     * exception handling method that hides the {@code ExecutionException} cause where possible
     * @param future The future to wait for
     * @param exceptionClass1 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass2 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @throws E1 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E2 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws InterruptedException Passes through the interruption exception
     */
    public static <T, E1 extends Throwable, E2 extends Throwable> T getInterruptible(@NotNull Future<T> future, Class<E1> exceptionClass1, Class<E2> exceptionClass2)
            throws E1, E2, InterruptedException {
        return getInterruptible(future,
                exceptionClass1, exceptionClass2,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Interruptible thread waiting method that throws the {@code ExecutionException}.  This is a non-typesafe
     * exception handling method that hides the {@code ExecutionException} cause where possible
     * @param future The future to wait for
     * @param exceptionClass1 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass2 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass3 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @throws E1 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E2 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E3 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws InterruptedException Passes through the interruption exception
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T getInterruptible(@NotNull Future<T> future, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3)
            throws E1, E2, E3, InterruptedException {
        return getInterruptible(future,
                exceptionClass1, exceptionClass2, exceptionClass3,
                RuntimeException.class, RuntimeException.class,
                RuntimeException.class);
    }

    /**
     * Interruptible thread waiting method that throws the {@code ExecutionException}.  This is a non-typesafe
     * exception handling method that hides the {@code ExecutionException} cause where possible
     * @param future The future to wait for
     * @param exceptionClass1 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass2 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass3 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass4 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @param <E4> The checked exception type to throw
     * @throws E1 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E2 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E3 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E4 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws InterruptedException Passes through the interruption exception
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> T getInterruptible(
            @NotNull Future<T> future,
            @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2,
            @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4)
            throws E1, E2, E3, E4, InterruptedException {
        return getInterruptible(future,
                exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Interruptible thread waiting method that throws the {@code ExecutionException}.  This is a non-typesafe
     * exception handling method that hides the {@code ExecutionException} cause where possible
     * @param future The future to wait for
     * @param exceptionClass1 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass2 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass3 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass4 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass5 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @param <E4> The checked exception type to throw
     * @param <E5> The checked exception type to throw
     * @throws E1 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E2 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E3 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E4 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E5 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws InterruptedException Passes through the interruption exception
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable> T getInterruptible(
            @NotNull Future<T> future,
            @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
            @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5)
            throws E1, E2, E3, E4, E5, InterruptedException {
        return getInterruptible(future,
                exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5,
                RuntimeException.class);
    }

    /**
     * Interruptible thread waiting method that throws the {@code ExecutionException}.  This is a non-typesafe
     * exception handling method that hides the {@code ExecutionException} cause where possible. The
     * {@code CompletionException} is also handled
     * @param future The future to wait for
     * @param exceptionClass1 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass2 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass3 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass4 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass5 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass6 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @param <E4> The checked exception type to throw
     * @param <E5> The checked exception type to throw
     * @param <E6> The checked exception type to throw
     * @throws E1 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E2 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E3 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E4 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E5 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E6 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws InterruptedException Passes through the interruption exception
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> T getInterruptible(
            @NotNull Future<T> future,
            @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
            @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6)
            throws E1, E2, E3, E4, E5, E6, InterruptedException {
        try {
            // ExecutionException and CompletionException both go through the helper.
            // InterruptedException and CancellationException are not caught here and pass through
            // unchanged.
            return future.get();
        } catch (ExecutionException | CompletionException e) {
            // Whatever the helper returns is thrown. The throw also tells the compiler that this
            // branch never returns a value.
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true,
                    exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
        }
    }

    /**
     * Interruptible thread waiting method that throws the {@code ExecutionException}.  This is a non-typesafe
     * exception handling method that hides the {@code ExecutionException} cause where possible. The
     * {@code CompletionException} is also handled
     * @param future The future to wait for
     * @param timeout The time in milliseconds to wait before a timeout occurs, before which an exception is thrown; a zero-or-less timeout is the same as no timeout (wait forever)
     * @param exceptionClass1 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass2 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass3 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass4 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass5 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @param exceptionClass6 The exception class that will be thrown if the {@code ExecutionException} has that cause
     * @return Returns the result of the task
     * @param <T> The task result type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @param <E4> The checked exception type to throw
     * @param <E5> The checked exception type to throw
     * @param <E6> The checked exception type to throw
     * @throws E1 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E2 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E3 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E4 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E5 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws E6 Throws the specific cause exception type if it exists; otherwise throws the {@code ExecutionException}
     * @throws InterruptedException Passes through the interruption exception
     * @throws TimeoutException Passes through a timeout exception, cancelling the task using {@code task.cancel(true)}
     */
    public static <T, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> T getInterruptible(
            @NotNull Future<T> future,
            long timeout,
            @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3,
            @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6)
            throws E1, E2, E3, E4, E5, E6, InterruptedException, TimeoutException {
        try {
            // Zero or a negative timeout means waiting with no limit. A positive value is in
            // milliseconds, so 1500 waits at most 1.5 seconds.
            if (timeout > 0) {
                return future.get(timeout, TimeUnit.MILLISECONDS);
            } else {
                return future.get();
            }
        } catch (ExecutionException | CompletionException e) {
            // As in the untimed overload, whatever the helper returns is thrown.
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true,
                    exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
        } catch (TimeoutException e) {
            // Cancels before rethrowing so the task does not keep running after the caller stops
            // waiting. cancel(true) asks for an interrupt of the running task.
            future.cancel(true);
            throw e;
        }
    }

    /**
     * Returns the future result or null if an exception occurred.  Errors are written to the log
     * @param future The future to get the result from
     * @return Returns the future result or null if an exception occurred
     * @param <T> The future result type
     */
    public static @Nullable <T> T getOrNull(Future<T> future) {
        try {
            // Any Exception is logged and turned into null, including InterruptedException,
            // CancellationException and ExecutionException; Errors still propagate. A null return
            // cannot tell a failure apart from a task whose result was null.
            return future.get();
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.log(Level.WARNING, "Error while getting future result", ex);
        }
        return null;
    }

    /**
     * Iterates a list and spawns a concurrent worker thread to execute the given function against each list value.
     * Call is blocked until all threads complete.
     * @param inputs List of inputs to pass to the worker threads
     * @param task The task to perform concurrently
     * @return Returns a list of return values of the task, in the same order as the input list
     * @param <T> The work task type
     * @param <I> The work task input type
     * @throws InterruptedException Thrown if the thread is interrupted
     * @throws ExecutionException Thrown if any of the worker threads generate an exception during execution
     * @throws CompletionException Thrown if any of the worker threads generate an exception during execution
     */
    public static <T, I> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task)
            throws InterruptedException, ExecutionException, CompletionException {
        List<Future<Pair<Integer, T>>> futures = new ArrayList<>(inputs.size());
        // One thread per input, so every task can start at once. Math.max(1, ...) keeps the pool
        // size positive for an empty list, because a fixed pool of zero threads is rejected with
        // IllegalArgumentException. An empty list submits nothing and returns an empty list.
        ExecutorService worker = Executors.newFixedThreadPool(Math.max(1, inputs.size()));

        try {
            // Call the task for each input in a worker thread
            int n = 0;
            for (I input : inputs) {
                // Copies the counter into a final local so each lambda captures its own index; n
                // itself changes and cannot be captured. For inputs [a, b, c] the tasks carry
                // indexes 0, 1 and 2.
                final int index = n++;
                futures.add(worker.submit(() -> new Pair<>(index, task.apply(input))));
            }

            // Build the output list using the future results
            List<T> result = new ArrayList<>(inputs.size());
            // Fills the list with nulls so its size equals the input size and set(index) works.
            // Calling set on an empty ArrayList would throw IndexOutOfBoundsException.
            for (int i = 0; i < inputs.size(); i++) {
                result.add(null);
            }

            // Get the results
            for (Future<Pair<Integer, T>> future : futures) {
                // Results are awaited in submission order. The first failed future in list order
                // throws ExecutionException here, and the results after it are never collected. A
                // null returned by the task is stored as null.
                Pair<Integer, T> pair = future.get();
                // pair.a is the input index and pair.b is the task result, so each result lands at
                // its input's position whatever order the tasks finish in.
                result.set(pair.a, pair.b);
            }

            return result;
        } finally {
            // shutdown stops the pool from accepting work and lets its threads end once they are
            // idle. Without it, the non-daemon threads of the default factory would stay alive. It
            // neither waits for nor interrupts tasks still running after an early exception.
            worker.shutdown();
        }
    }

    /**
     * Iterates a list and spawns a concurrent worker thread to execute the given function against each list value.
     * Call is blocked until all threads complete.
     * @param inputs List of inputs to pass to the worker threads
     * @param task The task to perform concurrently
     * @param exceptionClass1 Specific exception class to throw
     * @return Returns a list of return values of the task, in the same order as the input list
     * @param <T> The work task type
     * @param <I> The work task input type
     * @param <E1> The checked exception type to throw
     * @throws InterruptedException Thrown if the thread is interrupted
     * @throws E1 Throws the specific exception if an exception of this type occurs in a worker thread
     */
    public static <T, I, E1 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1)
            throws InterruptedException, E1 {
        return doTasks(inputs, task, exceptionClass1, RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    /**
     * Iterates a list and spawns a concurrent worker thread to execute the given function against each list value.
     * Call is blocked until all threads complete.
     * @param inputs List of inputs to pass to the worker threads
     * @param task The task to perform concurrently
     * @param exceptionClass1 Specific exception class to throw
     * @param exceptionClass2 Specific exception class to throw
     * @return Returns a list of return values of the task, in the same order as the input list
     * @param <T> The work task type
     * @param <I> The work task input type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @throws InterruptedException Thrown if the thread is interrupted
     * @throws E1 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E2 Throws the specific exception if an exception of this type occurs in a worker thread
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2)
            throws InterruptedException, E1, E2 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Iterates a list and spawns a concurrent worker thread to execute the given function against each list value.
     * Call is blocked until all threads complete.
     * @param inputs List of inputs to pass to the worker threads
     * @param task The task to perform concurrently
     * @param exceptionClass1 Specific exception class to throw
     * @param exceptionClass2 Specific exception class to throw
     * @param exceptionClass3 Specific exception class to throw
     * @return Returns a list of return values of the task, in the same order as the input list
     * @param <T> The work task type
     * @param <I> The work task input type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @throws InterruptedException Thrown if the thread is interrupted
     * @throws E1 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E2 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E3 Throws the specific exception if an exception of this type occurs in a worker thread
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3)
            throws InterruptedException, E1, E2, E3 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Iterates a list and spawns a concurrent worker thread to execute the given function against each list value.
     * Call is blocked until all threads complete.
     * @param inputs List of inputs to pass to the worker threads
     * @param task The task to perform concurrently
     * @param exceptionClass1 Specific exception class to throw
     * @param exceptionClass2 Specific exception class to throw
     * @param exceptionClass3 Specific exception class to throw
     * @param exceptionClass4 Specific exception class to throw
     * @return Returns a list of return values of the task, in the same order as the input list
     * @param <T> The work task type
     * @param <I> The work task input type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @param <E4> The checked exception type to throw
     * @throws InterruptedException Thrown if the thread is interrupted
     * @throws E1 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E2 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E3 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E4 Throws the specific exception if an exception of this type occurs in a worker thread
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4)
            throws InterruptedException, E1, E2, E3, E4 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4,
                RuntimeException.class, RuntimeException.class);
    }

    /**
     * Iterates a list and spawns a concurrent worker thread to execute the given function against each list value.
     * Call is blocked until all threads complete.
     * @param inputs List of inputs to pass to the worker threads
     * @param task The task to perform concurrently
     * @param exceptionClass1 Specific exception class to throw
     * @param exceptionClass2 Specific exception class to throw
     * @param exceptionClass3 Specific exception class to throw
     * @param exceptionClass4 Specific exception class to throw
     * @param exceptionClass5 Specific exception class to throw
     * @return Returns a list of return values of the task, in the same order as the input list
     * @param <T> The work task type
     * @param <I> The work task input type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @param <E4> The checked exception type to throw
     * @param <E5> The checked exception type to throw
     * @throws InterruptedException Thrown if the thread is interrupted
     * @throws E1 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E2 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E3 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E4 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E5 Throws the specific exception if an exception of this type occurs in a worker thread
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5)
            throws InterruptedException, E1, E2, E3, E4, E5 {
        return doTasks(inputs, task, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5,
                RuntimeException.class);
    }

    /**
     * Iterates a list and spawns a concurrent worker thread to execute the given function against each list value.
     * Call is blocked until all threads complete.
     * @param inputs List of inputs to pass to the worker threads
     * @param task The task to perform concurrently
     * @param exceptionClass1 Specific exception class to throw
     * @param exceptionClass2 Specific exception class to throw
     * @param exceptionClass3 Specific exception class to throw
     * @param exceptionClass4 Specific exception class to throw
     * @param exceptionClass5 Specific exception class to throw
     * @param exceptionClass6 Specific exception class to throw
     * @return Returns a list of return values of the task, in the same order as the input list
     * @param <T> The work task type
     * @param <I> The work task input type
     * @param <E1> The checked exception type to throw
     * @param <E2> The checked exception type to throw
     * @param <E3> The checked exception type to throw
     * @param <E4> The checked exception type to throw
     * @param <E5> The checked exception type to throw
     * @param <E6> The checked exception type to throw
     * @throws InterruptedException Thrown if the thread is interrupted
     * @throws E1 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E2 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E3 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E4 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E5 Throws the specific exception if an exception of this type occurs in a worker thread
     * @throws E6 Throws the specific exception if an exception of this type occurs in a worker thread
     */
    public static <T, I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> List<T> doTasks(@NotNull List<I> inputs, @NotNull FunctionThrowable<I, T> task, @NotNull Class<E1> exceptionClass1, @NotNull Class<E2> exceptionClass2, @NotNull Class<E3> exceptionClass3, @NotNull Class<E4> exceptionClass4, @NotNull Class<E5> exceptionClass5, @NotNull Class<E6> exceptionClass6)
            throws InterruptedException, E1, E2, E3, E4, E5, E6 {
        try {
            // Runs the unchecked overload and maps only its ExecutionException or
            // CompletionException. InterruptedException passes through unchanged.
            return doTasks(inputs, task);
        } catch (ExecutionException | CompletionException e) {
            // As in getInterruptible, the thrown object is whatever the helper returns.
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true,
                    exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
        }
    }

    /**
     * Sleeps the thread for the given time.  This is intended for debugging only, and thus will log a warning
     * that cannot be suppressed
     * @param milliseconds Time to sleep in milliseconds; zero or less does nothing
     * @throws RuntimeException Thrown if an {@code InterruptedException} occurs
     */
    public static void sleepDebug(long milliseconds) {
        sleepDebug(milliseconds, false);
    }

    /**
     * Sleeps the thread for the given time.  This is intended for debugging only and will log a warning by default,
     * but the warning can be suppressed
     * @param milliseconds Time to sleep in milliseconds; zero or less does nothing
     * @param suppressMessage If true, do not write a message to the log
     * @throws RuntimeException Thrown if an {@code InterruptedException} occurs
     */
    public static void sleepDebug(long milliseconds, boolean suppressMessage) {
        // Zero or negative values skip both the warning and the sleep. Thread.sleep would reject a
        // negative value with IllegalArgumentException.
        if (milliseconds > 0) {
            try {
                if (!suppressMessage) {
                    log.warning("There is a debugging delay of " + milliseconds + " milliseconds on thread " + Thread.currentThread().getName() +
                            "; this should never happen in production code");
                }
                Thread.sleep(milliseconds);
            } catch (InterruptedException ex) {
                // Reset the interrupted flag
                Thread.currentThread().interrupt();

                // The flag is restored before wrapping, so callers that catch this
                // RuntimeException can still see the interrupt.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Sleeps thread for a time in milliseconds.  The sleep call writes a message to the log unless suppressed
     * @param milliseconds Time to sleep in milliseconds; zero or less does nothing
     * @throws InterruptedException Thrown if an {@code InterruptedException} occurs
     */
    public static void sleepProduction(long milliseconds) throws InterruptedException {
        sleepProduction(milliseconds, false);
    }

    /**
     * Sleeps thread for a time in milliseconds.  The sleep call writes a message to the log unless suppressed
     * @param milliseconds Time to sleep in milliseconds; zero or less does nothing
     * @param suppressMessage If true, do not write a message to the log
     * @throws InterruptedException Thrown if an {@code InterruptedException} occurs
     */
    public static void sleepProduction(long milliseconds, boolean suppressMessage) throws InterruptedException {
        if (milliseconds > 0) {
            if (!suppressMessage) {
                // Logs at CONFIG rather than WARNING, so routine sleeps stay out of output at the
                // default INFO level.
                log.config("Sleep called for " + milliseconds + " milliseconds");
            }
            // An interrupt propagates as InterruptedException, with the flag already cleared by
            // Thread.sleep, so the caller must handle or restore it.
            Thread.sleep(milliseconds);
        }
    }

    /**
     * Sleep the thread while ignoring all interrupts.  If an interrupt is received during the wait period,
     * the interrupt is reset just before completion of this call
     * @param milliseconds The time to sleep, in milliseconds.  If <= 0, this method does nothing
     */
    public static void sleepNoInterupt(int milliseconds) {
        // The deadline is fixed once, so a sleep woken by an interrupt resumes only for the time
        // left: a 1000 ms sleep interrupted after 300 ms sleeps about 700 ms more. A zero or
        // negative input gives a deadline already reached, and the loop never runs. The int is
        // widened to long before the addition.
        long waitUntil = System.currentTimeMillis() + milliseconds;
        boolean interruptFlag = false;

        while (System.currentTimeMillis() < waitUntil) {
            long sleepDuration = waitUntil - System.currentTimeMillis();
            // Rechecks because the clock can pass the deadline between the loop test and this
            // subtraction. Thread.sleep rejects a negative duration with IllegalArgumentException.
            if (sleepDuration > 0) {
                try {
                    Thread.sleep(sleepDuration);
                } catch (InterruptedException ignored) {
                    // Thread.sleep clears the flag when it throws, so the loop can sleep again.
                    // The interrupt is only remembered here, and each interrupt logs one warning.
                    interruptFlag = true;
                    log.warning("Ignoring interruption in sleepNoInterrupt; will re-signal interrupt when " +
                            "finished");
                }
            }
        }

        // If an interrupt was received, re-signal it now
        if (interruptFlag) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Uses an executor service to run the runnable asynchronously and return a CompletableFuture. The cancel
     * method is overridden so that if the task is cancelled, the executor thread will be interrupted and the
     * task will not continue execution
     * @param runnable The runnable to execute
     * @param executorService The executor service to execute the runnable
     * @return Returns a new {@link CompletableFuture} from the execution of run
     */
    public static CompletableFuture<Void> runAsync(Runnable runnable, ExecutorService executorService) {
        AtomicReference<Future<?>> futureRef = new AtomicReference<>();
        // CompletableFuture.cancel does not interrupt the thread doing the work, so this subclass
        // also cancels the executor's own Future, which can interrupt the worker when
        // mayInterruptIfRunning is true. The value returned still comes from super.cancel, so it
        // reports only whether this CompletableFuture became cancelled.
        CompletableFuture<Void> completableFuture = new CompletableFuture<Void>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Marks this future cancelled first, so a worker that ends on the interrupt cannot
                // complete it before the cancel lands, then cancels the executor's Future.
                boolean cancelled = super.cancel(mayInterruptIfRunning);
                futureRef.get().cancel(mayInterruptIfRunning);
                return cancelled;
            }
        };

        // Catches Throwable so the CompletableFuture completes either way; otherwise a runnable
        // that throws would leave every waiter on the returned future blocked forever. If the
        // future was already cancelled, complete and completeExceptionally leave it cancelled.
        Runnable wrapper = () -> {
            try {
                runnable.run();
                // Reached only when run returns normally; a runnable that throws completes the
                // future through the catch instead.
                completableFuture.complete(null);
            } catch (Throwable t) {
                completableFuture.completeExceptionally(t);
            }
        };

        try {
            // futureRef is filled before the future is handed back, so any cancel made by a caller
            // finds a non-null Future. If submit throws, no future is returned and the reference
            // stays empty.
            futureRef.set(executorService.submit(wrapper));
            return completableFuture;
        } catch (OutOfMemoryError e) {
            // If the out of memory error is about the inability to create another native thread, generate a thread
            // dump to the log
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("unable to create native thread")) {
                try {
                    // The dump class is looked up by name at run time, so this class compiles and
                    // runs without it on the classpath; a missing class only changes what gets
                    // logged.
                    Class<?> cls = Class.forName("com.nortetix.misc.infrastructure.ThreadDumpUtil");
                    String threadDump = ReflectionUtils.getMethodResult(cls, "dumpThreadStackTrace");

                    log.log(Level.WARNING, "Unable to create native thread. Current thread dump:\n" +
                            threadDump);
                } catch (ClassNotFoundException ex) {
                    log.log(Level.WARNING, "Unable to generate thread dump. Include NortetixMisc in the " +
                            "classpath to generate a thread dump the next time this happens.", ex);
                }
            }

            // The original error is rethrown after the logging attempt, so the caller still sees
            // that submit failed.
            throw e;
        }
    }

    /**
     * Uses an executor service to run the supplier asynchronously and return a CompletableFuture. The cancel
     * method is overridden so that if the task is cancelled, the executor thread will be interrupted and the
     * task will not continue execution
     * @param supplier The supplier to execute
     * @param executorService The executor service to execute the supplier
     * @return Returns a new {@link CompletableFuture} completed with the supplier result
     * @param <T> The supplier return type
     */
    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier, ExecutorService executorService) {
        AtomicReference<Future<?>> futureRef = new AtomicReference<>();
        CompletableFuture<T> completableFuture = new CompletableFuture<T>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Same order as in runAsync, so a cancel can interrupt the running supplier.
                boolean cancelled = super.cancel(mayInterruptIfRunning);
                futureRef.get().cancel(mayInterruptIfRunning);
                return cancelled;
            }
        };

        // Same wrapper as in runAsync: any Throwable from the supplier completes the future
        // exceptionally. A null result from the supplier completes the future with null.
        Runnable wrapper = () -> {
            try {
                completableFuture.complete(supplier.get());
            } catch (Throwable t) {
                completableFuture.completeExceptionally(t);
            }
        };

        try {
            futureRef.set(executorService.submit(wrapper));
            return completableFuture;
        } catch (OutOfMemoryError e) {
            // If the out of memory error is about the inability to create another native thread, generate a thread
            // dump to the log
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("unable to create native thread")) {
                try {
                    // Same run-time lookup as in runAsync; without the class only the fallback
                    // warning is written.
                    Class<?> cls = Class.forName("com.nortetix.misc.infrastructure.ThreadDumpUtil");
                    String threadDump = ReflectionUtils.getMethodResult(cls, "dumpThreadStackTrace");

                    log.log(Level.WARNING, "Unable to create native thread. Current thread dump:\n" +
                            threadDump);
                } catch (ClassNotFoundException ex) {
                    log.log(Level.WARNING, "Unable to generate thread dump. Include NortetixMisc in the " +
                            "classpath to generate a thread dump the next time this happens.", ex);
                }
            }

            // Rethrows the original error after the logging attempt, as in runAsync.
            throw e;
        }
    }
}
