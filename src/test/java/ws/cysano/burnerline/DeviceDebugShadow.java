package ws.cysano.burnerline;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * Debug as a device has it: stopping method tracing while none runs only logs there (ART: "Trace stop
 * requested, but no trace currently running"); Robolectric's ShadowDebug throws. WelcomeActivity.onCreate
 * ends with Debug.stopMethodTracing() and never starts a trace. Named in src/test/resources/robolectric.properties.
 */
@Implements(Debug.class)
public class DeviceDebugShadow extends ShadowDebug {
    @Implementation
    protected static void stopMethodTracing() {
        try {
            ShadowDebug.stopMethodTracing();
        } catch (RuntimeException e) {
            if (!"Tracing is not started.".equals(e.getMessage())) {
                throw e;
            }
        }
    }
}
