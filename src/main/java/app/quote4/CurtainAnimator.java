/*
 * Slides a curtain row that switches a list between a short open layout and a tall closed layout.
 * setupCurtainAnimations puts the views in the open state and sends both the curtain's click and
 * the list's item click to playCurtainAnimation. That method picks the slide-down or slide-up
 * animation from the flipped field. Each animation's end listener calls applyCurtainState to set
 * the image, label, list height and curtain margin for the new state. scaleCurtainImage only
 * adjusts the image matrix on wide screens.
 */
package app.quote4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

public class CurtainAnimator {
	/**
	 * False while in the open state that setup applies first, so the first click plays the
	 * slide-down (closing) animation.
	 */
	private boolean flipped;
	
	public CurtainAnimator() {
		flipped = false;
	}
	
	/**
	 * Sets the list height and gives the curtain view a top margin of listHeight minus
	 * curtainItemPosition, so it sits just above the list's bottom. With a unit of 40, the open
	 * margin is 240 - 20 = 220 and the closed margin is 400 - 20 = 380. It re-enables the view
	 * that playCurtainAnimation disabled.
	 */
	private void applyCurtainState(ImageView imageView,
			TextView textView,
			ListView listView,
			View viewToModify,
			int imageResource,
			int listHeight,
			int curtainItemPosition,
			int textRes)
	{
		imageView.setImageResource(imageResource);
		textView.setText(MQS.appResources.getString(textRes));
		listView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, listHeight));
		
		RelativeLayout.LayoutParams curtainItemParams = (RelativeLayout.LayoutParams) viewToModify.getLayoutParams();
		curtainItemParams.topMargin = listHeight - curtainItemPosition;
		viewToModify.setLayoutParams(curtainItemParams);
		viewToModify.setEnabled(true);
	}
	
	private void playCurtainAnimation(View viewToAnimate, Animation openAnimation, Animation closeAnimation)
	{
		// Taps on the disabled view don't reach its click listener, so a second run can't start
		// from it until an end listener re-enables it.
		viewToAnimate.setEnabled(false);
		
		if (flipped)
		{
			viewToAnimate.startAnimation(openAnimation);
		}
		else
		{
			viewToAnimate.startAnimation(closeAnimation);
		}
		
		this.flipped = !this.flipped;	
	}

	/******* Scale the curtain image up on screens wider than 480 pixels. *********/
	public void scaleCurtainImage(ImageView image)
	{
		if (MQS.screenWidth > 480)
		{	
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// The bitmap is decoded only to read its width, in RGB_565 to use less memory, and is
			// recycled once the scale is known.
			Bitmap bitmap = BitmapFactory.decodeResource(MQS.appResources, R.drawable.curtain_10depths_open, options);
			
			// e.g. a 720-pixel screen and a 480-pixel bitmap give a width scale of 1.5 and a
			// height scale of 1.5.
			float scaleWidth = ((float) MQS.screenWidth) / ((float) bitmap.getWidth());
			// The height is taken as the bitmap width, so both factors come out equal and the
			// scale stays uniform.
			int curtainHeight = bitmap.getWidth() * 1;
			// floating-point division
			float scaleHeight = ((float) MQS.screenWidth) / ((float) curtainHeight);

			Matrix m = image.getImageMatrix();
			
			if (m == null)
			{
				m = new Matrix();
				m.reset();
				
			}

			// postScale multiplies onto the matrix the view already holds rather than replacing
			// it.
			m.postScale(scaleWidth, scaleHeight);
			bitmap.recycle();
			
			image.setImageMatrix(m);
		}
	}
	
	public void setupCurtainAnimations(final int UNIT_HEIGHT,
			final ImageView imageView,
			final TextView textView,
			final ListView listView,
			final View viewToAnimate,
			ListView listToAnimate)
	{	
		final int openListHeight = UNIT_HEIGHT * 6;
		// Four units is the gap between the closed list (ten units) and the open one (six), so the
		// curtain ends where its new margin places it.
		final int animationHeight = UNIT_HEIGHT * 4;
		final int curtainItemOffset = (int) ((double) UNIT_HEIGHT * 0.5);
		
		applyCurtainState(imageView,
				textView,
				listView,
				viewToAnimate,
				R.drawable.curtain_10depths_open,
				openListHeight,
				curtainItemOffset,
				R.string.queue10depths_open);
		
		final TranslateAnimation slideDownAnimation = new TranslateAnimation(0, 0, 0, animationHeight);
		final TranslateAnimation slideUpAnimation = new TranslateAnimation(0, 0, 0, -animationHeight);

		slideDownAnimation.setDuration(500);
		slideDownAnimation.setFillEnabled(true);

		slideUpAnimation.setDuration(500);
		slideUpAnimation.setFillEnabled(true);
		
		final int closedListHeight = UNIT_HEIGHT * 10;
		
		
		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Switching to the closed layout here keeps the moved position through the margin,
				// not through the finished animation.
				applyCurtainState(imageView,
						textView,
						listView,
						viewToAnimate,
						R.drawable.curtain_10depths_close,
						closedListHeight,
						curtainItemOffset,
						R.string.queue10depths_close);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
			
		});
		
		slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The list shrinks to its open height as soon as the slide-up starts, before the
				// curtain has moved.
				listView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, openListHeight));
			} 

			@Override
			public void onAnimationEnd(
					Animation animation) {
				applyCurtainState(imageView,
						textView,
						listView,
						viewToAnimate,
						R.drawable.curtain_10depths_open,
						openListHeight,
						curtainItemOffset,
						R.string.queue10depths_open);
			} 

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		viewToAnimate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playCurtainAnimation(viewToAnimate, slideUpAnimation, slideDownAnimation);			
			}
		}); 
		
		listToAnimate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view,
					int position,
					long id) {
				playCurtainAnimation(viewToAnimate, slideUpAnimation, slideDownAnimation);
			}
			
		});
		
	}
}
