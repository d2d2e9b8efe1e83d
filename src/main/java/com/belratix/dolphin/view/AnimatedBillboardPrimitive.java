/*
 * Billboard that runs a queue of animations, one at a time. animate() starts an animation at once
 * or queues it. Each draw() calls updateAnimation(), which steps the current animation and copies
 * its state onto the billboard. When the animation ends, the next queued one starts and then the
 * delegate hears of the end. The visible flag follows drawing and hiding, for tap handling.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.LinkedList;

/**
 * Billboard that plays BillboardAnimations one after another. Each draw advances the current
 * animation and copies its interpolated position, offset, alpha, size and texture onto the
 * billboard; finished animations hand over to the next queued one.
 */
public class AnimatedBillboardPrimitive extends BillboardPrimitive
{
	/**
	 * Told when an animation starts moving (after its delay) and when it has ended.
	 */
	public interface Delegate
	{
		void animationStarted(AnimatedBillboardPrimitive billboard);
		void animationEnded(AnimatedBillboardPrimitive billboard);
	}

	public Delegate delegate;
	/**
	 * True once the billboard has been drawn, false again while it is hidden; only visible
	 * billboards can be tapped.
	 */
	public boolean visible;

	/**
	 * The running animation, null when the billboard is idle.
	 */
	private BillboardAnimation animation;
	/**
	 * First in, first out: poll() takes the oldest queued animation next.
	 */
	private final LinkedList<BillboardAnimation> queuedAnimations = new LinkedList<BillboardAnimation>();
	/**
	 * Makes the start report happen once per animation. startAnimation resets it.
	 */
	private boolean animationStartReported;

	public AnimatedBillboardPrimitive(DriveStar owner)
	{
		super(owner);
	}

	/**
	 * Starts the animation from the billboard's current state, or queues it when another one is
	 * still running.
	 */
	public void animate(BillboardAnimation newAnimation)
	{
		if (animation == null) {
			startAnimation(newAnimation);
		} else {
			queuedAnimations.add(newAnimation);
		}
	}

	/**
	 * The running animation, or null once every animation has finished.
	 */
	public BillboardAnimation getAnimation()
	{
		return animation;
	}

	/**
	 * Hook for subclasses, called when an animation starts moving; the delegate is told after it.
	 */
	public void animationStarted()
	{
	}

	private void startAnimation(BillboardAnimation newAnimation)
	{
		animation = newAnimation;
		animationStartReported = false;
		// A null animation, as from polling an empty queue, leaves the billboard idle.
		if (animation != null) {
			animation.startWith(this);
		}
	}

	@Override
	public void setHidden(boolean shouldBeHidden)
	{
		super.setHidden(shouldBeHidden);
		// Only hiding clears the flag here. Showing again sets it only on the next draw.
		if (shouldBeHidden) {
			visible = false;
		}
	}

	/**
	 * Applies the current animation frame before drawing.
	 */
	private void updateAnimation()
	{
		// Held in a local because startAnimation below may replace the field.
		BillboardAnimation current = animation;
		if (current == null) {
			return;
		}

		current.update();

		// Before the delay has passed the billboard keeps its own state.
		if (!current.hasStarted()) {
			return;
		}

		if (!animationStartReported) {
			animationStartReported = true;
			animationStarted();
			if (delegate != null) {
				delegate.animationStarted(this);
			}
		}

		// The animation works in world space, while position is kept relative to the owner.
		Vertex worldPosition = current.position();
		if (worldPosition != null && owner != null) {
			// getPosition() minus the relative position gives the owner's world position. With the
			// owner at (10,0,5) and an animated world position of (12,1,5), the relative position
			// becomes (2,1,0).
			Vertex ownerPosition = getPosition().subtract(position);
			setPosition(worldPosition.subtract(ownerPosition));
		}
		Vertex animatedOffset = current.offset();
		if (animatedOffset != null) {
			setOffset(animatedOffset);
		}
		// Alpha, width and height are applied every frame. Position, offset and texture are
		// applied only when the animation supplies them.
		setAlpha(current.alpha());
		width = current.width();
		height = current.height();
		String texture = current.texture();
		if (texture != null) {
			setTextureFile(texture);
		}

		// The next animation is started before the delegate is told of the end, so getAnimation()
		// inside animationEnded already returns the next animation, or null.
		if (current.hasEnded()) {
			startAnimation(queuedAnimations.poll());
			if (delegate != null) {
				delegate.animationEnded(this);
			}
		}
	}

	@Override
	public void draw()
	{
		// Updated before drawing so this frame shows the new animation state.
		updateAnimation();
		super.draw();
		if (!hidden) {
			visible = true;
		}
	}
}
