/*
 * Decelerating fling step. Each update first turns the current velocities into a displacement for
 * the elapsed time. It then shrinks both velocities by factor and reports the displacement to the
 * listener. Once either velocity falls to threshold or below, the listener gets onComplete and
 * update returns false.
 */
package com.jp.shotdocs.libs.gi;

public class FlingAnimation implements Animation {
	private float velocityX, velocityY, factor=.85f, threshold=10f;
	
	private FlingAnimationListener listener;
	
	@Override
	public boolean update(GestureImageView view, long timePassed) {
		// Example: timePassed 16 with velocityX 1000 gives ratio 0.016 and x = 16, after which
		// velocityX drops to 850.
		float ratio = timePassed/1000f;
		float x = ratio*velocityX;
		float y = ratio*velocityY;
		velocityX*=factor;
		velocityY*=factor;
		
		// true while both velocities are still above the threshold
		boolean finished = Math.abs(velocityX)>threshold&&Math.abs(velocityY)>threshold;
		if(listener!=null){
			listener.onMove(x, y);
			if(!finished) listener.onComplete();
		}
		return finished;
	}

	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	public void setFactor(float factor) {
		this.factor = factor;
	}

	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}

}
