package valrarix._engine;

import android.os.Build;
import android.view.Display;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class Utility
{	
	/**
	 * Number of frames from the top of the stack down to and including the first Utility frame,
	 * measured once while the class initializes.
	 */
	private static final int stackBaseDepth;

	static int stateIndex = 0;

    static float offsetX = 0, offsetY = 0, scaleX = 1;
		
	static
	{
		int counter = 0;		
		// Counting stops at the first Utility frame, so any runtime frames above it (such as
		// getStackTrace itself) are included in the depth.
		for(StackTraceElement elem : Thread.currentThread().getStackTrace())
		{
			counter++;			
			if(elem.getClassName().equals(Utility.class.getName()))
				break;
		}
		stackBaseDepth = counter;
	}
    
	private static native void copyArrayToBuffer(float[] src, int srcOffset, Buffer dest, int numPoints);
	private static native void copyArrayToBuffer(short[] src, int srcOffset, Buffer dest, int numPoints);       
	
    public static void logMessage(String message)
    {
    }
    
    public static void logValue(String name, float value)
    {
    }
	
    /**
     * Converts the given value (e.g. the x parameter of a MotionEvent) to a value
     * in the range [-1, 1]. One might use this to convert a MotionEvent x or y value
     * into one with the same coordinate system as OpenGL.
     * @param v The value to convert
     * @param max The maximum allowable value of v
     * @return The value of v scaled to the range [-1, 1]
     */
    public static float toNormalized(float v, float max)
    {
    	// Example: with max 480, v 0 gives -1, v 240 gives 0 and v 480 gives 1; max must not be
    	// zero.
    	return 2.0f * (v / max) - 1.0f;
    }
    
    /**
     * Turns the screen point (x, y), in pixels from the top left, into the world offset from the
     * camera of the point at that depth along its view, for a camera that looks along +y with +z
     * up and a vertical field of view of fov degrees.
     */
    public static void adjustScreenPosForDepth(Vector3 out, float fov, float width, float height, float x, float y, float depth)
    {
    	float halfHeight = depth * (float)Math.tan(Math.toRadians(fov / 2));
    	float halfWidth = halfHeight * width / height;
    	out.set(toNormalized(x, width) * halfWidth, depth, toNormalizedFlipped(y, height) * halfHeight);
    }
    
    public static float toNormalizedFlipped(float v, float max)
    {
    	return toNormalized(v, max) * -1;
    }
    
    /**
     * Linearly interpolate between a and b using time
     * @param a
     * @param b
     * @param time
     * @return b if time = 0, a if time = 1, and a linear combination of a and b otherwise
     */
    public static float lerp(float a, float b, float time)
    {
    	// Note the order: time 1 yields a and time 0 yields b.
    	return a*time + (1-time)*b;
    }
    
    /**
     * Linearly interpolate the value between a and b over the given duration.
     * This will yield undefined results for time < 0 or time > duration.
     * @param a The value reached at time = duration
     * @param b The value at time 0
     * @param duration The duration over which the interpolation is allowed to occur
     * @param time The time at which we want to calculate the interpolated value
     * @return The value at the proscribed time
     */
    public static float lerpByTime(float a, float b, float duration, float time)
    {
    	// A zero duration divides by zero and gives a non-finite result.
    	float percent = time/duration;
    	return lerp(a, b, percent);
    }
    
    public static float clamp(float val, float min, float max)
    {
    	val = val > min? val : min;
    	val = val < max? val : max;
    	return val;    	
    }
    
    public static float sample(float percent, float[] data)
    {
    	return sampleInterpolated(percent, data, false);
    }
    
    // Treats data as evenly spaced points over [0, 1]; percent wraps around unless clamp is set
    public static float sampleInterpolated(float percent, float[] data, boolean clamp)
    {
    	if(data.length == 0)
    		return 0;
    	if(data.length < 2)
    		return data[0];
    	
    	// With n points there are n-1 segments, so percent 0.5 over five points lands on index
    	// 2.0.
    	int numSegments = data.length - 1;    	
    	
    	if(clamp)
    		percent = Utility.clamp(percent, 0, 1);
    	else
    		percent = wrapFloat(percent, 1);
    	
    	float index = percent * numSegments;
    	
    	int firstPoint = (int)index;
    	int secondPoint = (int)(index) + 1;
    	
    	if(firstPoint >= numSegments)
    		firstPoint = numSegments;
    	
    	// Only past the last point (percent 1, or a wrap that rounds up to 1) does the second
    	// point hold at the last element when clamped, or go back to data[0] when unclamped.
    	if(secondPoint > numSegments)
    	{
    		if(clamp)
    			secondPoint = numSegments;
    		else
    			secondPoint = 0;
    	}
    	
    	float segmentPercent = index - firstPoint;
    	
    	// Arguments are passed second then first because lerp returns its first argument at time
    	// 1.
    	return lerp(data[secondPoint], data[firstPoint], segmentPercent);
    }
    
    public static float wrapFloat(float val, float range)
    {
    	float remainder = val % range;
    	// Java's % keeps the sign of val, so -0.25 with range 1 gives -0.25 and is shifted to
    	// 0.75.
    	return remainder < 0 ? remainder + range : remainder;
    }
    
    public static IntBuffer allocateIntBuffer(int size)
    {
		ByteBuffer byteBuffer = Utility.allocateNativeBuffer(size*4);
        return byteBuffer.asIntBuffer();
    }
    
    public static ShortBuffer allocateShortBuffer(int size)
    {
    	ByteBuffer byteBuffer = Utility.allocateNativeBuffer(size*2);
        return byteBuffer.asShortBuffer();
    }
    
    public static FloatBuffer allocateFloatBuffer(int size)
    {
    	ByteBuffer byteBuffer = Utility.allocateNativeBuffer(size*4);
        return byteBuffer.asFloatBuffer();
    }
    
    public static void putFloats(float[] data, int startIndex, FloatBuffer buffer, int numFloats)
    {
    	// Below API 9 a native helper does the copy; later versions use the bulk put directly.
    	if(Build.VERSION.SDK_INT < 9)
    		copyArrayToBuffer(data, startIndex, buffer, numFloats);
    	else
    		buffer.put(data, startIndex, numFloats);
    }
    
    public static final short floatToHalf(float i)
	{
		int bits = Float.floatToRawIntBits(i);
		int sign = bits >> 31;
		int mantissa = bits & 0x7fffff;
		int exponent = bits & 0x7f800000;

		// Too large for a half: infinity, or NaN if the float was NaN
		if(exponent >= 0x47800000)
			return (short)(((mantissa == 0 || exponent != 0x7f800000) ? 0 : 0x7fffff) >> 13 | (sign << 15 | 0x7c00));
		
		// Too small for a normal half: denormal or zero. The implicit leading bit is kept, and a
		// shift past 31 gives zero instead of being masked.
		if(exponent <= 0x38000000)
			return (short)((mantissa | 0x800000) >> Math.min((0x38000000 - exponent >> 23) + 14, 31) | sign << 15);
		
		// Rebiases the exponent from 127 to 15 and keeps the top 10 mantissa bits, truncating the
		// rest.
		return (short)(sign << 15 | exponent - 0x38000000 >> 13 | mantissa >> 13);
	}
    
    public static final int log2Floor(int val)
    {
    	int log = 0;
    	
    	// Values of 1 or less, including zero and negatives, return 0; 17 returns 4.
    	while(val > 1)
    	{
    		val /= 2;
    		log++;
    	}
    	
    	return log;    	
    }
    
    /**
	 * Rounds a non-negative value to the nearest integer, with halves rounding up.
	 * 
	 * @param value The value we want to round to an integer value
	 * @return The closest integer to value
	 */
    static int roundToInt(float value)
    {
    	// Example: 2.5 has remainder 0.5 and becomes 3, while 2.4 stays 2.
    	return ((value % 1.0f) < 0.5f)? (int)value : (int)(value + 0.5f);
    }
	
	public static ByteBuffer allocateNativeBuffer(int size)
    {    	
    	ByteBuffer buffer = ByteBuffer.allocateDirect(size);
    	// Native byte order lets OpenGL read the buffer without swapping bytes.
    	buffer.order(ByteOrder.nativeOrder());          
    	return buffer;
    }        
    
    public static int getDisplayRotation(Display display)
    {
    	// getRotation is not available below API 8, so getOrientation is used there instead.
    	if(Build.VERSION.SDK_INT < 8)
    		return display.getOrientation();
    	
    	return display.getRotation();
    }
    
    public static StackTraceElement[] getStackAboveUtility()
    {
    	StackTraceElement[] fullStack = Thread.currentThread().getStackTrace();
    	// Dropping stackBaseDepth frames removes the runtime frames and this method's own frame,
    	// so index 0 is the caller of getStackAboveUtility, assuming the runtime frames above it
    	// match the count taken in the static block.
    	StackTraceElement[] truncatedStack = new StackTraceElement[fullStack.length - stackBaseDepth];    	
    	
    	for(int i = 0; i < truncatedStack.length; i++)
    	{
    		truncatedStack[i] = fullStack[i + stackBaseDepth];
    	}
    	
    	return truncatedStack;
    }        
}
