package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for working with futures.
 */
public class FutureUtil {

    /**
     * Run an asynchronous task with the ability to cancel, and a single worker thread.
     *
     * @param task       The task to execute
     * @param threadName The name of the thread to run the task
     * @return The CompletableFuture that represents the status of the running task
     */
    public static CompletableFuture<Void> runAsyncCancelable( Runnable task, String threadName ) {
        // shutdown only stops new submissions. The task already submitted still runs, and the
        // pool's thread ends afterwards instead of lingering.
        ExecutorService worker = Executors.newCachedThreadPool( new MyThreadFactory( threadName ) );
        try {
            return runAsyncCancelable( task, worker );
        }
        finally {
            worker.shutdown();
        }
    }

    /**
     * Run an asynchronous task with the ability to cancel
     *
     * @param task            The task to execute
     * @param executorService Executor service to execute the task
     * @return The CompletableFuture that represents the status of the running task
     */
    public static CompletableFuture<Void> runAsyncCancelable( Runnable task, ExecutorService executorService ) {
        // Single-element holder so the anonymous subclass can reach the executor's future, which
        // exists only after submit. The result is returned only after the slot is filled, so
        // cancel never sees it empty.
        final Future<?>[] futureArray = new Future<?>[1];

        final CompletableFuture<Void> result = new CompletableFuture<>() {
            @Override
            public boolean cancel( boolean mayInterruptIfRunning ) {
                // Marks this future cancelled, then forwards to the executor's future,
                // interrupting the worker if asked.
                boolean cancelled = super.cancel( mayInterruptIfRunning );
                futureArray[0].cancel( mayInterruptIfRunning );
                return cancelled;
            }

        };

        futureArray[0] = executorService.submit( () -> {
            try {
                task.run();
                result.complete( null );
            }
            catch (Throwable t) {
                // Catches Throwable so Errors also reach the returned future instead of staying
                // inside the executor's future.
                result.completeExceptionally( t );
            }
        } );

        return result;
    }

    /**
     * Callable1 to Callable5 only carry exception types for the getInterruptible overloads. Those
     * overloads never call or read the instance, so null works too.
     */
    public static abstract class Callable1<T, E1 extends Exception>
    implements Callable<T> {
        public abstract T call()
        throws E1;
    }

    public static abstract class Callable2<T, E1 extends Exception, E2 extends Exception>
    implements Callable<T> {
        public abstract T call()
        throws E1, E2;
    }

    public static abstract class Callable3<T, E1 extends Exception, E2 extends Exception, E3 extends Exception>
    implements Callable<T> {
        public abstract T call()
        throws E1, E2, E3;
    }

    public static abstract class Callable4<T, E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception>
    implements Callable<T> {
        public abstract T call()
        throws E1, E2, E3, E4;
    }

    public static abstract class Callable5<T, E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception, E5 extends Exception>
    implements Callable<T> {
        public abstract T call()
        throws E1, E2, E3, E4, E5;
    }

    /**
     * Similar to getInterruptible but will rethrow any E1 exception.
     *
     * @param future           The future to get the value from
     * @param callableDefault the Callable exception type 1 default. Meant to specify exceptions and is really
     *                         useless at runtime.
     * @param <T>              The class of the value
     * @param <E1>             The exception type to throw
     * @return The value of the future
     * @throws InterruptedException if the thread has been interrupted
     * @throws E1                   any E1 exception
     */
    public static <T, E1 extends Exception> T getInterruptible( Future<T> future, Callable1<T, E1> callableDefault )
    throws InterruptedException, E1 {
        // The second argument only lets the compiler infer E1. Its value is ignored.
        return getInterruptible( future );
    }

    public static <T, E1 extends Exception, E2 extends Exception> T getInterruptible( Future<T> future,
                                                                                      Callable2<T, E1, E2> callableDefault )
    throws InterruptedException, E1, E2 {
        return getInterruptible( future );
    }

    public static <T, E1 extends Exception, E2 extends Exception, E3 extends Exception> T getInterruptible(
    Future<T> future,
    Callable3<T, E1, E2, E3> callableDefault )
    throws InterruptedException, E1, E2, E3 {
        return getInterruptible( future );
    }

    public static <T, E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception>
    T getInterruptible(
    Future<T> future, Callable4<T, E1, E2, E3, E4> callableDefault )
    throws InterruptedException, E1, E2, E3, E4 {
        return getInterruptible( future );
    }


    /**
     * Similar to getInterruptible but will rethrow any exception of the types E1 to E5.
     *
     * @param future          The future to get the value from
     * @param callableDefault the Callable exception types default. Meant to specify exceptions and is really
     *                        useless at runtime.
     * @param <T>             The class of the value
     * @param <E1>            The exception type 1 to throw
     * @param <E2>            The exception type 2 to throw
     * @param <E3>            The exception type 3 to throw
     * @param <E4>            The exception type 4 to throw
     * @param <E5>            The exception type 5 to throw
     * @return The value of the future
     * @throws InterruptedException if the thread has been interrupted
     */
    public static <T, E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception, E5 extends Exception>
    T getInterruptible(
    Future<T> future,
    @Nullable Callable5<T, E1, E2, E3, E4, E5> callableDefault )
    throws InterruptedException, E1, E2, E3, E4, E5 {
        return getInterruptible( future );
    }

    /**
     * Utility function to properly deal with InterruptedException and extract the value from a future. Use when you
     * want your method to allow for method interrupts
     *
     * @param future   The future to get the value from
     * @param <T>      The class of the value
     * @return The value of the future
     * @throws InterruptedException if the thread has been interrupted
     */
    public static <T> T getInterruptible( Future<T> future )
    throws InterruptedException {
        try {
            return future.get();
        }
        catch (ExecutionException e) {
            // ExecutionException is handed to rethrowTypeSafeException, and the result is thrown.
            // InterruptedException passes through unchanged.
            throw ExceptionCoreUtils.rethrowTypeSafeException( e, true, true, RuntimeException.class );
        }
    }

    /**
     * Utility function to properly deal CompletableFuture methods that do not throw InterruptedException. To cancel
     * CompletableFuture you must use cancel. If cancel is called an CompletableFuture will be aborted by a
     * CancellationException
     *
     * @param future The future to get the value from
     * @param <T>    The class of the value
     * @return The value of the future
     * @throws CancellationException if the computation was cancelled
     * @throws E1                    can potentially an exception of type E1 resulting from future completion
     */
    public static <T, E1 extends Exception> T getCancelable( CompletableFuture<T> future )
    throws CancellationException, E1 {
        try {
            // join throws CancellationException directly if the future was cancelled. Other
            // failures arrive wrapped in CompletionException.
            return future.join();
        }
        catch (CompletionException e) {
            Throwable toThrow = e.getCause();
            if (toThrow instanceof Exception) {
                // The cast to E1 is erased, so any Exception cause is thrown as-is whatever E1
                // says. A non-Exception cause such as an Error leaves still wrapped.
                ExceptionCoreUtils.appendCurrentStackTrace( toThrow );
                //noinspection unchecked
                throw (E1) toThrow;
            }
            throw e;
        }
    }

    /**
     * Returns a future that completes with the first successful result of the given futures, or exceptionally
     * once all of them have completed without a success.
     *
     * @param list the futures to wait on
     * @return a future holding the first successful result
     * @param <T> is the (future's)result type
     */
    public static <T> CompletableFuture<T> anySuccess( List<CompletableFuture<T>> list ) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        // The first success completes result, and later completions are no-ops. allOf finishes
        // only after every future finishes. If none succeeded, result fails with the failure allOf
        // reports. An empty list fails with NoSuchElementException.
        CompletableFuture.allOf( list.stream().map( future -> future.thenAccept( result::complete ) )
                                     .toArray( CompletableFuture[]::new ) )
                         .whenComplete( ( ignored, t ) -> result.completeExceptionally(
                         t == null ? new NoSuchElementException() : t ) );

        return result;
    }
}
