/*
 * Unwraps, rethrows and searches exceptions. CompletionException, ExecutionException,
 * InvocationTargetException and NestedException count as wrappers, and rethrowUnchecked,
 * getNestedCause and the rethrowTypeSafeException family peel them down to their cause. The
 * shorter rethrowTypeSafeException overloads pad the class list with RuntimeException.class and
 * delegate to the six-class version, which rethrows a listed exception unchanged, unwraps
 * wrappers, and otherwise turns a checked exception into a RuntimeException. When asked, it
 * appends the calling thread's stack to the exception through appendCurrentStackTrace.
 * parseStackTraceElement turns a text stack-trace line back into a StackTraceElement.
 */
package com.nortetix.core;

import com.nortetix.exception.NestedException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class ExceptionCoreUtils {
    private static final Logger log = Logger.getLogger(ExceptionCoreUtils.class.getName());

    /**
     * 
     * @return The `RuntimeException` that's being thrown by this method.
     */
    public static RuntimeException rethrowUnchecked(Throwable t) {
        // Never returns normally: RuntimeExceptions and Errors are rethrown as they are, wrappers
        // with a cause are unwrapped recursively, and any other throwable is wrapped in a new
        // RuntimeException. The return type lets callers write throw rethrowUnchecked(t), so the
        // compiler sees the path end.
        if (t instanceof RuntimeException rte) {
            throw rte;
        }
        else if (t instanceof Error error) {
            throw error;
        }
        else if (isNestingException(t) && t.getCause() != null) {
            throw rethrowUnchecked(t.getCause());
        }
        else {
            throw new RuntimeException(t);
        }
    }

    /**
     * Changes cause in place: its own frames stay first and the calling thread's frames follow, so
     * the trace also shows where this thread handled it. currentStack[0] is this method's own
     * frame. Example: 5 cause frames and 10 current frames give 15; each further call appends
     * again.
     */
    public static void appendCurrentStackTrace(Throwable cause) {
        StackTraceElement[] causeStack = cause.getStackTrace();
        StackTraceElement[] currentStack = new RuntimeException().getStackTrace();
        // Replace scary-looking exception entry with information about what's been happening in the current thread
        currentStack[0] = new StackTraceElement(currentStack[0].getClassName(), "=== Appending stack trace of current thread: " + Thread.currentThread().getName() + " ===",
            currentStack[0].getFileName(), currentStack[0].getLineNumber());
        List<StackTraceElement> combinedStack = new ArrayList<>(causeStack.length + currentStack.length);
        Collections.addAll(combinedStack, causeStack);
        Collections.addAll(combinedStack, currentStack);
        StackTraceElement[] combinedStackArray = combinedStack.toArray(new StackTraceElement[0]);
        cause.setStackTrace(combinedStackArray);
    }

    /**
     * Each shorter overload fills unused class slots with RuntimeException.class. The matching
     * loop skips that class unless the exception's class is exactly RuntimeException, which the
     * final branch would rethrow anyway, so padding adds no matches and a CompletionException,
     * though a RuntimeException, still gets unwrapped.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <E1 extends Throwable> E1 rethrowTypeSafeException(@Nullable final Throwable e, boolean logNestingException, boolean multithreaded, final Class<E1> exceptionClass1)
        throws E1 {
        return rethrowTypeSafeException(
            e, logNestingException, multithreaded, exceptionClass1, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <E1 extends Throwable, E2 extends Throwable> E1 rethrowTypeSafeException(@Nullable final Throwable e, boolean logNestingException, boolean multithreaded,
        final Class<E1> exceptionClass1, final Class<E2> exceptionClass2)
        throws E1, E2 {
        return rethrowTypeSafeException(
            e, logNestingException, multithreaded, exceptionClass1, exceptionClass2, RuntimeException.class, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> E1 rethrowTypeSafeException(@Nullable final Throwable e, boolean logNestingException,
        boolean multithreaded, final Class<E1> exceptionClass1, final Class<E2> exceptionClass2, final Class<E3> exceptionClass3)
        throws E1, E2, E3 {
        return rethrowTypeSafeException(
            e, logNestingException, multithreaded, exceptionClass1, exceptionClass2, exceptionClass3, RuntimeException.class, RuntimeException.class, RuntimeException.class);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> E1 rethrowTypeSafeException(@Nullable final Throwable e, boolean logNestingException,
        boolean multithreaded, final Class<E1> exceptionClass1, final Class<E2> exceptionClass2,
        final Class<E3> exceptionClass3, final Class<E4> exceptionClass4)
        throws E1, E2, E3, E4 {
        return rethrowTypeSafeException(
            e, logNestingException, multithreaded, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, RuntimeException.class, RuntimeException.class);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable> E1 rethrowTypeSafeException(@Nullable final Throwable e, boolean logNestingException,
        boolean multithreaded, final Class<E1> exceptionClass1, final Class<E2> exceptionClass2,
        final Class<E3> exceptionClass3, final Class<E4> exceptionClass4, final Class<E5> exceptionClass5)
        throws E1, E2, E3, E4, E5 {
        return rethrowTypeSafeException(e, logNestingException, multithreaded, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, RuntimeException.class);
    }

    /**
     * Rethrows the given exception if it's assignable to any of the given classes.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> E1 rethrowTypeSafeException(@Nullable final Throwable e,
        final Class<E1> exceptionClass1, final Class<E2> exceptionClass2,
        final Class<E3> exceptionClass3, final Class<E4> exceptionClass4, final Class<E5> exceptionClass5,
        final Class<E6> exceptionClass6)
        throws E1, E2, E3, E4, E5, E6 {
        // Both logging of unwrapped wrappers and stack appending are turned on.
        return rethrowTypeSafeException(e, true, true, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
    }

    /**
     * Rethrows the given exception if it's assignable to any of the given classes.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable, E5 extends Throwable, E6 extends Throwable> E1 rethrowTypeSafeException(@Nullable final Throwable e,
        boolean logNestingException, boolean multithreaded, final Class<E1> exceptionClass1, final Class<E2> exceptionClass2,
        final Class<E3> exceptionClass3, final Class<E4> exceptionClass4, final Class<E5> exceptionClass5,
        final Class<E6> exceptionClass6)
        throws E1, E2, E3, E4, E5, E6 {
        // A null input is the only case that returns; otherwise the E1 return type just lets
        // callers write throw rethrowTypeSafeException(...).
        if (e == null) {
            return null;
        }

        // Listed classes are checked before any unwrapping, so a listed wrapper class is rethrown
        // as is rather than peeled. The cast to E1 is unchecked and erased, so the exception of
        // whichever class matched is thrown. Example: an ExecutionException around an IOException,
        // with IOException.class listed, fails here, is unwrapped below, and the recursive call
        // throws the IOException.
        final Class<?>[] classesToCheck = {exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6};
        for (Class<?> classToCheck : classesToCheck) {
            if (classToCheck == e.getClass()
                || classToCheck.isAssignableFrom(e.getClass()) && classToCheck != RuntimeException.class) {
                if (multithreaded) {
                    appendCurrentStackTrace(e);
                }
                throw (E1)e;
            }
        }

        // The recursive call passes logNestingException on, so each wrapper level is logged
        // separately.
        if (isNestingException(e) && e.getCause() != null) {
            if (logNestingException) {
                log.log(Level.WARNING, "Nested " + e.getClass().getName() + " will be un-wrapped and re-thrown. Original unmodified stack trace:", e);
            }
            // Drill down!
            throw rethrowTypeSafeException(e.getCause(), logNestingException, multithreaded, exceptionClass1, exceptionClass2, exceptionClass3, exceptionClass4, exceptionClass5, exceptionClass6);
        }

        // Unlisted unchecked throwables are rethrown unchanged apart from the optional appended
        // stack; only a checked exception reaches the wrapping at the end.
        if (e instanceof Error error) {
            if (multithreaded) {
                appendCurrentStackTrace(e);
            }
            throw error;
        }
        else if (e instanceof RuntimeException runtimeException) {
            if (multithreaded) {
                appendCurrentStackTrace(e);
            }
            throw runtimeException;
        }
        // The appended frames go on the new RuntimeException, not on the checked exception inside
        // it.
        RuntimeException rethrow = new RuntimeException(e);
        if (multithreaded) {
            appendCurrentStackTrace(rethrow);
        }
        throw rethrow;
    }

    @NotNull
    public static Throwable getNestedCause(@NotNull Throwable t) {
        // Stops at the first throwable that is not a wrapper or is a wrapper with no cause, so the
        // input itself comes back when nothing can be peeled.
        if (isNestingException(t) && t.getCause() != null) {
            return getNestedCause(t.getCause());
        }
        else {
            return t;
        }
    }

    public static boolean isNestingException(@NotNull Throwable e) {
        // The double negation is true exactly when e is an instance of any of the four wrapper
        // types or their subclasses.
        return !(
            !(e instanceof CompletionException) && !(e instanceof ExecutionException) && !(e instanceof InvocationTargetException) && !(e instanceof NestedException)
        );
    }

    public static StackTraceElement parseStackTraceElement(String stackTraceLine) {
        // Splits the line at three character positions: the class is the text before classEnd, the
        // method lies between classEnd and methodEnd, the file between methodEnd and fileEnd, and
        // the line number between fileEnd and the last character, which is dropped.
        int methodEnd = stackTraceLine.lastIndexOf(40);
        int fileEnd = stackTraceLine.indexOf(58, methodEnd);
        int classEnd = stackTraceLine.lastIndexOf(46, methodEnd);
        try {
            String declaringClass = stackTraceLine.substring(0, classEnd);
            String methodName = stackTraceLine.substring(classEnd + 1, methodEnd);
            String fileName;
            int lineNumber;
            // Without fileEnd, the file name is null and the line number is -1.
            if (fileEnd == -1) {
                fileName = null;
                lineNumber = -1;
            }
            else {
                fileName = stackTraceLine.substring(methodEnd + 1, fileEnd);
                lineNumber = Integer.parseInt(stackTraceLine.substring(fileEnd + 1, stackTraceLine.length() - 1));
            }
            return new StackTraceElement(declaringClass, methodName, fileName, lineNumber);
        } catch (Exception e) {
            throw new RuntimeException("Could not parse line:\n" + stackTraceLine, e);
        }
    }

    /**
     * Unwraps nested exceptions looking for the given exception class. Returns null if the exception cannot be found.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends Throwable> T findCause(Throwable exception, Class<T> exceptionClassToFind) {
        // Checks the input first, then follows getCause at every level, not only through wrappers,
        // and returns the first throwable that is an instance of the class or a subclass of it.
        if (exception == null) {
            return null;
        }
        else if (exceptionClassToFind.isAssignableFrom(exception.getClass())) {
            // Exception is found!
            return (T)exception;
        }
        else {
            // Keep looking for it
            return findCause(exception.getCause(), exceptionClassToFind);
        }
    }

    public static Throwable getCheckedException(Throwable t) {
        // Peels RuntimeException layers, which includes CompletionException, and
        // ExecutionException layers while they have a cause; InvocationTargetException is not
        // peeled. Example: RuntimeException around ExecutionException around IOException yields
        // the IOException, while a RuntimeException with no cause, or an Error, comes back
        // unchanged.
        while ((t instanceof RuntimeException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }

        return t;
    }
}
