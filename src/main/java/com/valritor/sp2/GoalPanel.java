package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.valritor.nuts.BitmapPool;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.widgets.ProgressBar;

/**
 * One goal row: a checkbox on the left, the description text, and a progress bar along the bottom.
 */
public class GoalPanel extends Node
{
	private Goal goal;
	
	private Sprite checkbox;
	private ProgressBar progress;
	private Label description;
	
	private float checkboxScale;
	
	private BitmapPool bitmapPool;
	
	private Player player;
	
	public final Goal getGoal()
	{
		return this.goal;
	}
	
	public GoalPanel(Goal g, Player player, float width, float height, BitmapPool bitmapPool)
	{
		super();

		this.goal = g;
		this.bitmapPool = bitmapPool;
		this.player = player;
		
		this.setSize( width, height );

		int value = player.getGoalValue( g.id );
		
		// Fits the checkbox to 80% of the panel height, using 41 px art that is 56 px wide, e.g.
		// height 50 gives a scale of about 0.976 and a width of about 54.6.
		this.checkboxScale = height * 0.8f / 41.f; 
		float checkboxWidth = 56.f * this.checkboxScale;

		// let there be a margin of "horizontal height" between checkbox  and progressbar
		// however, when calculating the width of the progress bar, don't include the margin between it and the goal panel
		int progressWidth =  (int) (width-checkboxWidth);
		// Keeps a 344:7 aspect ratio, e.g. width 344 gives 7 px.
		int progressHeight = Math.round( width/344.f * 7.f);
		
		Bitmap emptyProgress = this.bitmapPool.createBitmap( R.drawable.progress_bar_empty, progressWidth, progressHeight );
		Bitmap fullProgress  = this.bitmapPool.createBitmap( R.drawable.progress_bar_full, progressWidth, progressHeight );
		
		this.progress = new ProgressBar( value, 0.f, g.targetNumber, emptyProgress, fullProgress, 0 );
		this.progress.setAnchorPoint( 0, 1 );
		// The bar's left edge is inset by one panel height and its bottom sits on the panel's
		// bottom.
		this.progress.setPosition( height, height );
		
		this.addChild( this.progress );

		// the string length must be limited so it doesn't intersect the progress bar
		// for this, we start with the label size, and gradually reduce it until we have a fit
		
		int txtSize = (int) ((height-this.progress.getHeight()) * 0.8f);		
		Typeface cartoonFont = GameActivity.cartoonFont;
		
		Paint paint = new Paint();
		paint.setTypeface( cartoonFont );
		paint.setTextSize( txtSize );
		
		String description = g.getDescription();
		
		// Shrinks the font one step at a time until the checkbox plus the text fits within the bar
		// width. The loop does not stop at zero or negative sizes, so it relies on measureText
		// eventually shrinking enough.
		while( paint.measureText(description)+checkboxWidth > progressWidth )
		{
		    txtSize--;
		    paint.setTextSize( txtSize );
		}
		
		float y = (height-this.progress.getHeight())/2;
		
		this.description = new Label( description, cartoonFont, txtSize, Color.WHITE, Color.BLACK );
		this.description.setAnchorPoint( 0, 0.5f );
		this.description.setPosition( checkboxWidth, y );
		
		this.addChild( this.description );
		
		// This must run before the anchor and position calls below, because it creates the
		// checkbox sprite on first use.
		this.setCheckbox( g.isComplete(value) );
		this.checkbox.setAnchorPoint( 0, 0.5f );
		this.checkbox.setPosition( 0, height/2 );
		
		this.addChild( this.checkbox );
	}
	
	public void refresh()
	{
		int value = this.player.getGoalValue( this.goal.id );
		
		this.setCheckbox( this.goal.isComplete(value) );
		this.progress.setValue( value );
	}
	
	private void setCheckbox(boolean checked)
	{
		int resId = checked ? R.drawable.checkbox_checked : R.drawable.checkbox_empty;
		
		Bitmap b = this.bitmapPool.createBitmap( resId, checkboxScale );
		
		if( this.checkbox == null )
			this.checkbox = new Sprite( b );
		else
		{
			// The bitmap is only swapped when the pooled bitmap differs, which avoids needless
			// updates on refresh.
			if( !b.equals(this.checkbox.getBitmap()) )
				this.checkbox.setBitmap( b );
		}
	}
}
