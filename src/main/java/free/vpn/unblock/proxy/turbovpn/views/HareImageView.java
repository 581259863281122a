/*
 * Shows a moving image in place of a status image. startRunning hides the status image and starts
 * an endless slide; stopRunning clears the animation and shows the status image again.
 */
package free.vpn.unblock.proxy.turbovpn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * The running hare shown while connecting, in place of the status image.
 */
public class HareImageView extends ImageView {
    public HareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRunning(ImageView status) {
        status.setVisibility(View.INVISIBLE);
        setVisibility(View.VISIBLE);
        // The view moves from half its own width to the left to half its width to the right,
        // taking 600 ms each way and reversing on each repeat.
        Animation run = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0.5f, 0, 0, 0, 0);
        run.setDuration(600);
        run.setRepeatCount(Animation.INFINITE);
        run.setRepeatMode(Animation.REVERSE);
        startAnimation(run);
    }

    public void stopRunning(ImageView status) {
        clearAnimation();
        setVisibility(View.INVISIBLE);
        status.setVisibility(View.VISIBLE);
    }
}
