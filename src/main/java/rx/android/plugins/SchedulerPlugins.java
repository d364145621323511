/*
 * Lets a scheduler be created or replaced through optional hooks. initScheduler calls the supplied
 * factory directly or passes it to the init hook, and hookScheduler returns the scheduler as it is
 * or as the scheduler hook maps it. Both hooks are volatile statics read once per call into a
 * local variable, and any exception from a factory or hook is rethrown through
 * Exceptions.propagate.
 */
package rx.android.plugins;

import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Function;

import java.util.Objects;
import java.util.concurrent.Callable;

public final class SchedulerPlugins {

    /**
     * Read once into a local variable, so a concurrent change cannot make the null check and the
     * call see different hooks.
     */
    private volatile static Function<Callable<Scheduler>, Scheduler> schedulerInitHook;


    public static Scheduler initScheduler(Callable<Scheduler> s) {

        Objects.requireNonNull(s, "scheduler == null");

        Function<Callable<Scheduler>, Scheduler> f = schedulerInitHook;

        // Without an installed hook the callable is invoked directly.
        if (f == null) {

            return callScheduler(s);
        }

        return applyInitHook(f, s);
    }

    private volatile static Function<Scheduler, Scheduler> schedulerHook;

    public static Scheduler hookScheduler(Scheduler s) {

        Objects.requireNonNull(s, "scheduler == null");

        Function<Scheduler, Scheduler> f = schedulerHook;

        if (f == null) {

            return s;
        }

        return apply(f, s);
    }

    static Scheduler callScheduler(Callable<Scheduler> s) {
        try {
            Scheduler scheduler = s.call();

            if (scheduler == null) {

                throw new NullPointerException("Scheduler Callable returned null");
            }

            return scheduler;

        } catch (Throwable ex) {

            Exceptions.propagate(ex);
            // Ends the method with a NullPointerException if Exceptions.propagate returns.
            throw null;
        }
    }

    /**
     * Both this path and callScheduler reject a null scheduler, so initScheduler never returns
     * null.
     */
    static Scheduler applyInitHook(Function<Callable<Scheduler>, Scheduler> f, Callable<Scheduler> s) {

        Scheduler scheduler = apply(f, s);

        if (scheduler == null) {
        
            throw new NullPointerException("Scheduler Callable returned null");
        }

        return scheduler;
    }

    static <T, R> R apply(Function<T, R> f, T t) {
        try {
        
            return f.apply(t);
        } catch (Throwable ex) {
        
            Exceptions.propagate(ex);
            throw null;
        }
    }

}
