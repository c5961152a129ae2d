package valrarix._engine;

import android.os.SystemClock;

/**
 * The frame clock: seconds since the last frame and since the clock started.
 */
public class GlobalTime
{
	public float sTimeDelta = 0;
	public float sTimeElapsed = 0;
	private long lastTime = SystemClock.uptimeMillis();
	
	public void reset()
	{
		// sTimeElapsed is kept, and the next update measures from now, so a pause does not arrive
		// as one large delta.
		lastTime = SystemClock.uptimeMillis();
		sTimeDelta = 0;
	}
	
	public void updateTime()
	{
		long now = SystemClock.uptimeMillis();
		sTimeDelta = (now - lastTime) / 1000.0f;
		sTimeElapsed += sTimeDelta;
		lastTime = now;
	}
	
	/**
	 * base + amplitude * sin, with the wave's phase (in cycles) and frequency (in cycles a
	 * second) taken against the uptime clock.
	 */
	public static float waveSin(float base, float amplitude, float phase, float frequency)
	{
		// This reads the uptime clock directly, so every wave shares one clock whether or not any
		// GlobalTime was reset.
		float seconds = SystemClock.uptimeMillis() / 1000.0f;
		return base + amplitude * (float)Math.sin((seconds * frequency + phase) * 2 * Math.PI);
	}
}
