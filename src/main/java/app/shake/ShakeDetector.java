/*
 * Detects shakes from the accelerometer: the constructor registers for sensor events, and
 * onSensorChanged compares each accepted sample with the stored one, turning the change per
 * millisecond into a speed score. A score from 3000 to below 100000 calls the ShakeCallback, while
 * 100000 or more unregisters the listener as bad sensor data; in both cases
 * SecretaryAlarms.setVibrated follows. lastShakeTime and lastX, lastY, lastZ hold that baseline
 * sample and advance on every accepted sample, not only on shakes.
 */
package app.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.chat.secretary.SecretaryAlarms;
import app.util.Logger;

public class ShakeDetector implements SensorEventListener {
	public Context context;
	public ShakeCallback listener;

	public SensorManager sensorManager;
	public Sensor accelerometer;

	public long lastShakeTime = 0;

	public float lastX;
	public float lastY;
	public float lastZ;
	public  boolean listening = false;

	public ShakeDetector(Context context, ShakeCallback listener) {
		Logger.logInfo("ShakeListener", "ShakeListener");
		this.context = context;
		this.listener = listener;
		register();
	}
	
	public void register() {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		if (accelerometer != null)
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		listening = true;
	}
	
	public void unregister() {
		sensorManager.unregisterListener(this);
		listening = false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// The else branch takes the first sample, a baseline whose components sum to zero, or a
		// clock that went back, and stores it as the new baseline.
		if (lastShakeTime > 0 && (lastX + lastY + lastZ != 0) && currentTime >= lastShakeTime) {
			long timeInterval = currentTime - lastShakeTime;
			// Samples under 70 ms after the baseline are dropped without moving it, so the next
			// comparison spans the whole gap.
			if (timeInterval < 70) {
				return;
			}
			lastShakeTime = currentTime;

			// Example: a change of 30 over 100 ms gives 30 / 100 * 10000 = 3000, just enough to
			// count as a shake.
			double speed = Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) + (z - lastZ) * (z - lastZ))
					/ timeInterval * 10000;
			lastX = x;
			lastY = y;
			lastZ = z;
			if (speed >= 3000) {
				// 速度过大说明重力感应数据异常，此时不再触发摇一摇。
				if (speed < 100000) {
					Logger.logInfo("ShakeListener", "onSensorChanged with speed:" + speed);
					listener.onShake();
				} else {
					Logger.logInfo("ShakeListener", "由于你的设备重力感应数据不正常，所以暂停了shake动作的监听");
					unregister(); // 当gsensor数据不正常之后，暂停对于摇一摇的数据监听。
				}
				SecretaryAlarms.setVibrated(context);
			}
		} else {
			lastShakeTime = currentTime;
			lastX = x;
			lastY = y;
			lastZ = z;
		}
	}
}
