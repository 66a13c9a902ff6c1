package com.talrotia.components;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

public class GalleryFlow extends Gallery {

	/**
	 * Graphics Camera used for transforming the matrix of ImageViews
	 */
	private Camera mCamera = new Camera();

	/**
	 * The maximum angle the Child ImageView will be rotated by
	 */
	private int mMaxRotationAngle = 60;

	/**
	 * The maximum zoom on the centre Child
	 */
	private int mMaxZoom = -120;

	/**
	 * The Centre of the Coverflow
	 */
	private int mCoveflowCenter;

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, getChildStaticTransformation is never called and no child is rotated.
		this.setStaticTransformationsEnabled(true);
	}

	/**
	 * Get the Centre of the Child
	 */
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * Transform the Image Bitmap by the Angle passed
	 * 
	 * @param child
	 *            ImageView the ImageView whose bitmap we want to rotate
	 * @param t
	 *            transformation
	 * @param rotationAngle
	 *            the Angle by which to rotate the Bitmap
	 */
	private void transformImageBitmap(ImageView child, Transformation t,
			int rotationAngle) {
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();
		// The layout-param sizes serve as the pivot, so children need fixed pixel sizes.
		// MATCH_PARENT or WRAP_CONTENT gives negative values.
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs(rotationAngle);

		mCamera.translate(0.0f, 0.0f, 100.0f);

		// As the angle of the view gets less, zoom in
		if (rotation < mMaxRotationAngle) {
			// The depth is 100 plus this amount. At 0 degrees, -120 gives a net of -20; at 45
			// degrees, -52.5 gives a net of 47.5.
			float zoomAmount = (float) (mMaxZoom + (rotation * 1.5));
			mCamera.translate(0.0f, 0.0f, zoomAmount);
		}

		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// Shifts the pivot to the image centre so the image rotates about its middle rather than
		// its top-left corner.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
		// Pairs with save() so the next child starts from an untransformed camera.
		mCamera.restore();
	}

	/**
	 * This is called during layout when the size of this view has changed
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The centre is cached here and stays 0 until the first size change. For example, width
		// 300 with padding 10 and 20 gives 135 + 10 = 145.
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	public int getMaxZoom() {
		return mMaxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Get the Centre of the Coverflow
	 * 
	 * @return The centre of this Coverflow.
	 */
	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	/**
	 * Rotates each child that is not centred by 45 degrees, left or right
	 * depending on its id.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {

		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// Every child is cast to ImageView, so any other view type throws ClassCastException. The
		// centre test is exact, so a child one pixel off centre gets the full rotation.
		if (childCenter == mCoveflowCenter
				|| child.getId() == 1234567898) {
			transformImageBitmap((ImageView) child, t, 0);
		} else {
			if (child.getId() < 1234567898) {
				rotationAngle = 45;
			} else {
				rotationAngle = -45;
			}
			ImageView child2 = (ImageView) child;
			transformImageBitmap(child2, t, rotationAngle);
		}
		return true;
	}

}
