/*
 * Fades a view out or in with an alpha animation that keeps its end state after it finishes. Each
 * direction keeps its latest animation in its own field, so a new call cancels the earlier
 * animation of the same direction before it starts another.
 */
package com.pelvevia.android.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class AnimationUtility
{
    private AlphaAnimation m_HideAnimation = null;
    private AlphaAnimation m_ShowAnimation = null;

	  /**
	   * A null view or a negative duration returns at once and leaves the stored animation alone.
	   * Because fillAfter is set, the view stays at alpha 0 after the fade, but its visibility
	   * does not change.
	   */
	  private void setHideAnimation(View view, int duration)
	  {
	    if ((view == null) || (duration < 0))
	      return;

	    if (this.m_HideAnimation != null)
	      this.m_HideAnimation.cancel();
	    this.m_HideAnimation = new AlphaAnimation(1.0F, 0.0F);
	    this.m_HideAnimation.setDuration(duration);
	    this.m_HideAnimation.setFillAfter(true);
	    view.startAnimation(this.m_HideAnimation);
	  }

	  private void setShowAnimation(View view, int duration)
	  {
	    if ((view == null) || (duration < 0))
	      return;

	    if (this.m_ShowAnimation != null)
	      this.m_ShowAnimation.cancel();
	    this.m_ShowAnimation = new AlphaAnimation(0.0F, 1.0F);
	    this.m_ShowAnimation.setDuration(duration);
	    this.m_ShowAnimation.setFillAfter(true);
	    view.startAnimation(this.m_ShowAnimation);
	  }
}
