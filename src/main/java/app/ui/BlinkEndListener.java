package app.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * animation listener.
 */
public final class BlinkEndListener implements Animation.AnimationListener {
	public final View view;
	public final AlphaAnimation fadeAnimation;

	public BlinkEndListener(TextView txt, AlphaAnimation anim) {
		this.view = txt;
		this.fadeAnimation = anim;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	/**
	 * Each end restarts the same fade, so blinking repeats until the view's animation is cleared,
	 * e.g. by clearAnimation().
	 */
	@Override
	public final void onAnimationEnd(Animation animation) {
		//keep blinking while the view still has an animation
		if (view.getAnimation() != null) {
			view.startAnimation(fadeAnimation);
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
