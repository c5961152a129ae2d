package valrarix._engine;

/**
 * Plays the frames firstFrame..lastFrame once in the given seconds, then loops or holds the last
 * frame.
 */
public class AnimPlayer
{
	int firstFrame, lastFrame;
	float duration;
	boolean loop;
	float time = 0;
	
	public AnimPlayer(int firstFrame, int lastFrame, float duration, boolean loop)
	{
		this.firstFrame = firstFrame;
		this.lastFrame = lastFrame;
		this.duration = duration;
		this.loop = loop;
	}
	
	public void update(float timeDelta)
	{
		time += timeDelta;
		// Past the end, a loop keeps the overshoot and a one-shot run holds at duration; with
		// duration 2, a time of 2.5 becomes 0.5 when looping and 2 otherwise.
		if(time >= duration)
			time = loop ? time % duration : duration;
	}
	
	public void randomizeCurrentFrame()
	{
		time = GlobalRand.floatRange(0, duration);
	}
	
	public float getPercentageComplete()
	{
		// duration must not be zero.
		return time / duration;
	}
	
	// a looping run blends the last frame back into the first, so it spans one frame more
	private float framePosition()
	{
		// Frames 0..3 looping span 4, so at 90% the position is 3.6: frame 3, blending 0.6 toward
		// frame 0.
		int frames = lastFrame - firstFrame + (loop ? 1 : 0);
		return firstFrame + getPercentageComplete() * frames;
	}
	
	public int getCurrentFrame()
	{
		// At time equal to duration a one-shot run lands exactly on lastFrame, and the min keeps
		// it there.
		return Math.min((int)framePosition(), lastFrame);
	}
	
	public int getBlendFrame()
	{
		int next = getCurrentFrame() + 1;
		if(next > lastFrame) next = loop ? firstFrame : lastFrame;
		return next;
	}
	
	public float getBlendFrameAmount()
	{
		return framePosition() - getCurrentFrame();
	}
}
