package app.billing2;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends MediatorLiveData<T> {



    public final AtomicBoolean pending = new AtomicBoolean(false);

    /**
     * compareAndSet lets exactly one caller take a pending value. Later calls deliver nothing
     * until pending is raised again.
     */
    private void notifyOnce(final Observer<? super T> observer, T t) {
        if (pending.compareAndSet(true, false)) {
            observer.onChanged(t);
        }
    }

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {

        if (hasActiveObservers()) {
            Log.w("SingleMediatorLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Wrap the observer so each pending value is delivered only once
        super.observe(owner, t -> {
            notifyOnce(observer, t);
        });
    }

    @Override
    public void setValue(T t) {
        // Raised before super.setValue, so a wrapper that runs during that call finds the flag set.
        pending.set(true);
        super.setValue(t);
    }
}
