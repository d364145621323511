/*
 * Runs RxJava work on an Android Handler's thread. Each worker wraps a task in a cancellable
 * runnable and posts it as a Message tagged with the worker, and disposing the worker removes all
 * of its pending messages at once. The async flag marks each message as asynchronous, so
 * synchronization barriers in the Looper's queue do not hold it back.
 */
package rx.android.schedulers;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

final class HandlerScheduler extends Scheduler {
    private final Handler handler;
    private final boolean async;

    HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override
    public Worker createWorker() {
        return new HandlerWorker(handler, async);
    }

    private static final class ScheduledRunnable implements Runnable, Disposable {
        private final Handler handler;
        private final Runnable delegate;

        private volatile boolean disposed; 

        ScheduledRunnable(Handler handler, Runnable delegate) {
            this.handler = handler;
            this.delegate = delegate;
        }

        @Override
        public void dispose() {

            // Removing the task from the handler before setting the flag cancels it if it has not
            // started; once delegate.run() is under way, dispose does not stop it.
            handler.removeCallbacks(this);
            disposed = true;
        }

        @Override
        public boolean isDisposed() {

            return disposed;
        }

        @Override
        public void run() {
            try {
                delegate.run();
            } catch (Throwable t) {

                // Errors go to RxJavaPlugins.onError, so an installed global error handler decides
                // what happens to them.
                RxJavaPlugins.onError(t);
            }
        }
    }

    private static final class HandlerWorker extends Worker {
        private final Handler handler;
        private final boolean async;

        private volatile boolean disposed;

        HandlerWorker(Handler handler, boolean async) {

            this.handler = handler;
            this.async = async;
        }

        /**
         * Message.setAsynchronous is public only from API 22, and this suppression silences the
         * lint check for it; it is called only when async is true.
         */
        @SuppressLint("NewApi") 
        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {

            Objects.requireNonNull(run, "run == null");

            Objects.requireNonNull(unit, "unit == null");


            if (disposed) {

                return Disposable.disposed();
            }


            run = RxJavaPlugins.onSchedule(run);

            ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);

            Message message = Message.obtain(handler, scheduled);
            // Tagged with this worker so dispose() can remove all of its pending messages.
            message.obj = this; 

            if (async) {
                message.setAsynchronous(true);
            }

            // The delay is converted to whole milliseconds, so 1500 microseconds becomes 1 ms and
            // anything under 1 ms runs with no delay; Handler treats a negative delay as zero.
            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // The worker may have been disposed while the message was being posted.
            if (disposed) {

                handler.removeCallbacks(scheduled);

                return Disposable.disposed();
            }

            return scheduled;
        }

        @Override
        public void dispose() {

            // The flag is set first, so a schedule call running at the same time sees it in its
            // post-send check and removes the message it just posted.
            disposed = true;

            handler.removeCallbacksAndMessages(this);
        }

        @Override
        public boolean isDisposed() {

            return disposed;
        }
    }
}
