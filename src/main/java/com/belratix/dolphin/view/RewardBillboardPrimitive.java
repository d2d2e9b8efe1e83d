/*
 * Billboard for an interactive reward that runs two animations. First it drops and bounces toward
 * a world-space target once rewarded, then it flies across the screen to the collect target.
 * startRewardAnimation and startCollectAnimation each take effect only once, guarded by the
 * rewarded and collected flags. collect starts the queued collect animation early by clearing its
 * delay. When the collect animation starts, animationStarted shows a floating value label on the
 * current activity through the UI thread. canRemove becomes true once the reward is collected and
 * no animation is attached.
 */
package com.belratix.dolphin.view;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.AnimatedLabelInterface;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.ArrayList;

public class RewardBillboardPrimitive extends AnimatedBillboardPrimitive
{
	public InteractiveReward.RewardType rewardType;
	public int value;
	public boolean rewarded;
	public boolean collected;
	
	// Only needed for rewarded state
	protected Rect rect;
	
	public RewardBillboardPrimitive(DriveStar ds, InteractiveReward.RewardType rewardType_, int value_, Rect rect_)
	{
		super(ds);
		rewardType = rewardType_;
		value = value_;
		rect = rect_;

		// Starts at the center of rect on the ground plane: for rect x 10 and width 4, world x is
		// 12, and the rect's y axis maps to world z.
		position = Vertex.make(rect.x + rect.width / 2.0f, 0.0f, rect.y + rect.height / 2.0f);
		// The billboard starts hidden with zero size; startRewardAnimation gives it a texture and
		// a size.
		width = 0;
		height = 0;
		rewarded = false;
		collected = false;
		setHidden(true);
		constantSize = false;
		setLayer(1100);
		// Seeds the clock that draw uses to advance the highlight rotation.
		lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns false and does nothing if the reward animation already ran. The billboard starts at
	 * 1/1.3 of the target size and grows to the full size: a 39 by 26 target starts at 30 by 20.
	 */
	protected boolean startRewardAnimation()
	{
		boolean retval = true;
		if (!rewarded)
		{
			setTextureFile(InteractiveRewardDriveStar.texture(rewardType, value));
			BillboardAnimation anim = new RewardAnimation();
			anim.targetWorldPoint = InteractiveRewardDriveStar.rewardTargetPoint(rewardType, rect);
			Size size = InteractiveRewardDriveStar.rewardTargetSize(rewardType);
			width = size.width / 1.3f;
			height = size.height / 1.3f;
			anim.targetWidth  = size.width;
			anim.targetHeight = size.height;
			anim.duration = InteractiveRewardDriveStar.rewardAnimationDuration(rewardType);
			animate(anim);
		
			rewarded = true;	
		}else{
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Queued with a delay of rewardShowingPeriod, so the reward stays on show before it flies off,
	 * unless collect clears that delay.
	 */
	protected boolean startCollectAnimation()
	{
		boolean retval = true;
		if (!collected)
		{
			BillboardAnimation anim = new CollectAnimation();
			anim.targetScreenPoint = InteractiveRewardDriveStar.collectTargetPoint(rewardType);		
			Size size = InteractiveRewardDriveStar.collectTargetSize(rewardType);
			anim.targetWidth  = size.width;
			anim.targetHeight = size.height;
			anim.delay = InteractiveReward.rewardShowingPeriod();
			anim.duration = InteractiveRewardDriveStar.collectAnimationDuration(rewardType);
			animate(anim);
			collected = true;
		}else{
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Acts only once collected. Cash, experience and karma put the value in their own argument
	 * slot. Food passes the value together with the food_small drawable id, which is looked up by
	 * reflection; if that lookup throws, the list holds only the value.
	 */
	public void animationStarted()
	{
		AppBase.runOnUiThread(new Runnable(){
			public void run()
			{
				if (collected)
				{
					S8Activity vc = AppBase.instance().currentActivity();
					if (vc instanceof AnimatedLabelInterface)
					{
						switch(rewardType)
						{
						case Cash: 
							((AnimatedLabelInterface)vc).showAnimatedLabel(value, 0, 0, 0, position);
							break;
						case Food: 
							{
								ArrayList<Long> list = new ArrayList<Long>();
								list.add((long)value);
								try
								{
									list.add((long)R.drawable.class.getField("food_small").getInt(null));
								}catch(Exception e)
								{
									Log.e(AppConfig.LOG_TAG, "Exception in animationStarted", e);
								}
								((AnimatedLabelInterface)vc).showAnimatedLabel(list, position);
							}
							break;
						case Experience: 
							((AnimatedLabelInterface)vc).showAnimatedLabel(0, 0, value, 0, position);
							break;
						case Karma: 
							((AnimatedLabelInterface)vc).showAnimatedLabel(0, 0, 0, value, position);
							break;
						default:
							break;
						}
					}
				}				
			}
		});
	}
	/**
	 * True when the reward was given and the attached animation has not started yet.
	 */
	boolean canCollect()
	{
		return rewarded && getAnimation()!=null && !getAnimation().hasStarted();
	}
	
	public void collect()
	{
		// Preconditions: rewarded && !collected
		if (canCollect())
		{
			// Starting the animation here and zeroing its delay makes the flight begin at once
			// rather than after the showing period.
			getAnimation().startWith(this);
			getAnimation().delay = 0.0;
			if (rewardType == InteractiveReward.RewardType.Collection) {
				AppBase.instance().playSound("open_treasure_chest");
			} else {
				AppBase.instance().playSound("found_cash");
			}
		}
	}
	
	/**
	 * Only the screen target is refreshed; the arc center and radius computed in initAnimation are
	 * kept.
	 */
	public void updateCollectionTarget()
	{
		if (collected && getAnimation()!=null)
		{
			getAnimation().targetScreenPoint = InteractiveRewardDriveStar.collectTargetPoint(rewardType);		
		}		
	}
	
	boolean canRemove()
	{
		return collected && getAnimation()==null;
	}
	
    /**
     * Horizontal motion is linear in interpolate: velocity x and z equal the whole distance, so
     * interpolate 1 reaches the target. Height follows a parabola with gravity -40 and a starting
     * upward speed of 1.7*40/7, about 9.71.
     */
    private static class RewardAnimation extends BillboardAnimation
    {
    	float gravity;
    	Vertex velocity;
    	Vertex pos;
    	double bounceTime;
    	
		public void initAnimation() 
		{
			float dx = targetWorldPoint.x - startWorldPoint.x;
			float dz = targetWorldPoint.z - startWorldPoint.z;
			gravity = -40;
			bounceTime = 0;
			velocity = Vertex.make(dx, -(1.7f * gravity / 7.0f), dz);		
		}
		
		public Vertex position()
		{
			Vertex retval;

			// Uses the base position until progress starts, or when the target height is negative.
			if (interpolate > 0 && targetWorldPoint.y >= 0)
			{
				double time = interpolate - bounceTime;
				pos = startWorldPoint.add(velocity.multiply((float)(interpolate)));
				// Height is measured from the last bounce. When it falls below the target height
				// it is clamped there, the upward speed halves and the bounce clock restarts, so
				// each bounce is lower.
				pos.y = (float)(startWorldPoint.y + velocity.y * time + gravity * 0.5 * time * time);
				
				if (pos.y < targetWorldPoint.y)
				{
					pos.y = targetWorldPoint.y;
					velocity.y *= 0.5f;
					bounceTime = interpolate;						
				}
				retval = pos;				
			}else{
				retval = super.position();
			}
			
			return retval;				
		}
    }
    
    /**
     * Moves in screen space along a circular arc from the start point to the target. When the two
     * points share an x or y value, radius stays 0 and position() uses a straight line.
     */
    private static class CollectAnimation extends BillboardAnimation
    {
    	CGPoint center;
    	float radius;
    	float startAngle;
    	float targetAngle;
    	
		public void initAnimation() 
		{		
			startScreenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(startWorldPoint);
						
			radius = 0;
			// Coordinates are taken relative to the target, with the y sign flipped so that up on
			// screen is positive; the start sits at (dx, dy) and the target at the origin.
			float dx = (startScreenPoint.x - targetScreenPoint.x);
			Float dy = (targetScreenPoint.y - startScreenPoint.y);
			if (dx!=0 && dy!=0)
			{
				// This is the perpendicular bisector of the segment from the origin to (dx, dy).
				// The candidate centers are where it meets the edges of the box spanned by the two
				// points. For dx = dy = 100 both candidates are (0, 100), giving radius 100 and a
				// quarter turn from angle 0 to -π/2.
				float slope = -dx/dy;
				float yIntercept = dy/2 - slope * dx/2;
				center = new CGPoint();
				CGPoint center2 = new CGPoint(); // Choose between two possibilities
				if (dy < 0)
				{
					center.x = -yIntercept/slope;
					center.y = 0;
					center2.x = dx;
					center2.y = slope * dx + yIntercept;
				}else if (dy > 0)
				{
					center.x = (dy - yIntercept)/slope;
					center.y = dy;
					center2.x = 0;
					center2.y = yIntercept;
				}
		
				float radius1 = (float)Math.sqrt(center.x * center.x + center.y * center.y);
				float radius2 = (float)Math.sqrt(center2.x * center2.x + center2.y * center2.y);
				// The candidate with the larger radius is kept, which gives the flatter arc.
				if (radius1 < radius2)
				{
					center = center2;
					radius = radius2;
				}else{
					radius = radius1;
				}
				
				// When an angle falls on the negative x axis, it is set to -π instead of π, so the
				// interpolation starts or ends there.
				startAngle = (float)Math.atan2(dy - center.y, dx - center.x);
				if (dy == center.y && dx < center.x) startAngle = -(float)Math.PI;
				targetAngle = (float)Math.atan2(-center.y, -center.x);
				if (center.y ==0 && center.x > 0) targetAngle = -(float)Math.PI;
	
				// The center is shifted back by the target: x becomes absolute screen x, and y is
				// stored negated, which position() undoes with -center.y.
				center.x += targetScreenPoint.x;
				center.y -= targetScreenPoint.y;
			}
		}
		
		public Vertex position()
		{
			Vertex retval;

			// Uses the base position until progress starts, or when either screen target
			// coordinate is negative.
			if (interpolate > 0 && targetScreenPoint.x >= 0 && targetScreenPoint.y >= 0)
			{
				CGPoint screenPos = new CGPoint();
				if (radius == 0)
				{
					screenPos.x = (float)(startScreenPoint.x + (targetScreenPoint.x - startScreenPoint.x) * interpolate);
					screenPos.y = (float)(startScreenPoint.y + (targetScreenPoint.y - startScreenPoint.y) * interpolate);
				}else{
					float angle = (float)(startAngle + (targetAngle - startAngle) * interpolate);
					screenPos.x = (float)(center.x + radius * Math.cos(angle));
					screenPos.y = (float)(-center.y - radius * Math.sin(angle));
				}
				// Each frame the screen point is mapped back into world coordinates for the
				// billboard.
				retval = DriveEngine.currentScene.worldPointFromScreenPoint(screenPos, 0,0, 0.0f);
			}else
			{
				retval = super.position();				
			}
			return retval;			
		}
    }    
    protected long lastTime;
    protected double highlightAngle;
    /**
     * Only in the nightclub story, two tinted highlight quads are drawn behind the reward with a
     * changed blend function. They spin in opposite directions and pulse at different rates. The
     * blend function and unit scale are then restored before the reward itself is drawn.
     */
    @Override
	public void draw()
	{
		if (AppBase.NIGHTCLUB_STORY())
		{
			// Integer division adds one unit of angle per 10 ms elapsed, so 250 ms adds 25.
			highlightAngle += Math.abs(System.currentTimeMillis() - lastTime) / 10L;
			lastTime = System.currentTimeMillis();
			TextureManager.instance.use(TextureManager.instance.texKeyForTexFile("rewardhighlight.s8i"));
			GLWrapper.gl.glBlendFunc(770, 1);
			// After the 1.4 multiplier the scale swings between about 1.63 and 1.87 (1.25 plus or
			// minus 1/12, times 1.4).
			float scale = 1.25f + (float)Math.cos(highlightAngle / 8.0f) / 12.0f;
			scale *= 1.4f;
			setScale(Vertex.make(scale, scale, scale));
			Color color = new Color(255, 128, 0, 255);
			drawQuad(color, (float)highlightAngle);
			
			scale = 1.25f + (float)Math.cos(highlightAngle / 11.0f) / 12.0f;
			scale *= 1.4f;
			setScale(Vertex.make(scale, scale, scale));
			color = new Color(0, 128, 255, 255);
			drawQuad(color, -(float)highlightAngle);
			
			setScale(Vertex.make(1.0f, 1.0f, 1.0f));
			GLWrapper.gl.glBlendFunc(770, 771);
			super.draw();
		}
		else
		{
			super.draw();
		}
	}        
}
