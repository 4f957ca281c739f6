package app.billing2;

import android.util.Log;

import b.o.k;
import b.o.o;
import b.o.r;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends o<T> {



    public final AtomicBoolean pending = new AtomicBoolean(false);

    /**
     * compareAndSet lets exactly one caller take a pending value. Later calls deliver nothing
     * until pending is raised again.
     */
    private void notifyOnce(final r<? super T> observer, T t) {
        if (pending.compareAndSet(true, false)) {
            observer.a(t);
        }
    }

    @Override
    public void g(k owner, final r<? super T> observer) {

        if (f()) {
            Log.w("SingleMediatorLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Wrap the observer so each pending value is delivered only once
        super.g(owner, t -> {
            notifyOnce(observer, t);
        });
    }

    @Override
    public void n(T t) {
        // Raised before super.n, so a wrapper that runs during that call finds the flag set.
        pending.set(true);
        super.n(t);
    }
}
