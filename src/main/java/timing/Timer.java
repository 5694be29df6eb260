/*
 * after builds a one-shot delay from a length and a TimeUnit, and subscribe starts it. RxJava's
 * Single.timer counts on its own scheduler, then observeOn moves the result to the Android main
 * thread. There the callback's onSuccess receives 0L, or onError receives the failure. Each
 * subscribe call starts its own delay, and disposing the returned Disposable before the delay ends
 * means the callback is not called.
 */
package timing;

import java.util.concurrent.TimeUnit;

import callbacks.SuccessCallback;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * A delay whose callback runs on the main thread once it has passed.
 */
public class Timer {

    private final long delay;
    private final TimeUnit unit;

    private Timer(long delay, TimeUnit unit) {
        this.delay = delay;
        this.unit = unit;
    }

    public static Timer after(long delay, TimeUnit unit) {
        return new Timer(delay, unit);
    }

    public Disposable subscribe(final SuccessCallback<Long> callback) {
        return Single.timer(delay, unit).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long value) {
                callback.onSuccess(value);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                callback.onError(t);
            }
        });
    }
}
