/*
 * Runs a panel in the game scene that shows one goal at a time in an endless cycle of fade-in, a
 * timed hold and fade-out, and skips goals the player has already completed. The same panel shows
 * the train count, a minutes-and-seconds countdown, a days-left label and a train button. Goals
 * must be added with addGoal before animateNextPanel starts the cycle. After that,
 * onActionComplete moves the current panel through the three shared actions and asks for the next
 * panel. Touch handling turns a press and release on the button into an immediate train arrival.
 */
package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.BitmapPool;
import com.valritor.nuts.Button;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.UserInputReceiver;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.FadeAction;
import com.valritor.nuts.actions.TimerAction;

import java.util.Vector;

public class GoalCarousel extends Node implements ActionCallback, UserInputReceiver
{
	private Vector< GoalPanel > panels;
	/**
	 * Index into panels of the goal being shown. It starts at 0, so the first animateNextPanel
	 * call tries index 1 first.
	 */
	private int lastShown;
	
	/**
	 * Panel rectangle in the carousel's own coordinates, set as fractions of the background size
	 * so it scales with the bitmap.
	 */
	private float gpX;
	private float gpY;
	private float gpWidth;
	private float gpHeight;
	
	private Label trainCountLabel;
	private Label timerLabel;
	private Label dayLabel;
	
	/**
	 * Last countdown value written to timerLabel, so the label text is only replaced when the
	 * value changes.
	 */
	private int lastMinutes;
	private int lastSeconds;
	
	/**
	 * One instance of each action is shared by all panels, which works because only one panel
	 * animates at a time; onActionComplete tells the steps apart by identity.
	 */
	private FadeAction fadeIn;
	private FadeAction fadeOut;
	private TimerAction delay;
	
	private BitmapPool bitmapPool;
	
	private Player player;
	
	/* When a click on the train button starts, we flag here that there was an ACTION_DOWN
	 * event recorded over the button. If an ACTION_UP follows over it, we trigger the immediate arrival, otherwise we cancel it.
	 */
	private boolean hadDown;
	
	private Button button;
	
	public final Player getPlayer()
	{
		return this.player;
	}
	
	public GoalCarousel(Player player)
	{
		super();
		
		this.panels = new Vector< GoalPanel >();
		this.fadeIn = new FadeAction( 130.f, 255.f, this );
		this.fadeOut = new FadeAction(-130.f, 0.f  , this );
		this.delay = new TimerAction( 3000, 0, this );
		this.hadDown = false;

		this.bitmapPool = new BitmapPool();
		
		this.player = player;
		
		Bitmap b = Utilities.getScaledBitmap(R.drawable.bg_goal_carousel, GameData.buttonScale);

		Sprite s = new Sprite( b );
		
		this.setSize( s.getWidth(), s.getHeight() );
		
		s.setPosition( this.width/2, this.height/2 );

		this.addChild( s );
		
		this.button = new Button( Utilities.getScaledBitmap(R.drawable.btn_train, GameData.buttonScale) );
		this.button.setAnchorPoint( 0.f, 0.f );
		this.button.setPosition( 0, 0 );
		
		s.addChild( this.button );
		
		b = Utilities.getScaledBitmap(R.drawable.bg_train_counter, GameData.buttonScale);
		Sprite counter = new Sprite( b );
		
		counter.setPosition( this.button.getWidth()/2, s.getHeight()*0.82f );
		this.button.addChild( counter );
		
		this.gpX = this.width * 0.21205357f;
		this.gpY = this.height * 0.44705883f;
		this.gpWidth = this.width * 0.7589286f;
		this.gpHeight = this.height * 0.42352942f;
		
		Typeface fontBlack = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		
		this.trainCountLabel = new Label( "", fontBlack, (int) (20.f*GameData.buttonScale), Color.BLACK );
		this.trainCountLabel.setPosition( counter.getWidth()*0.25f, counter.getHeight()*0.53f );
		counter.addChild( this.trainCountLabel );
		
		this.timerLabel = new Label( "", fontBlack, (int) (16.f*GameData.buttonScale), Color.BLACK );
		this.timerLabel.setPosition( counter.getWidth()*0.73f, counter.getHeight()*0.60f );
		counter.addChild( this.timerLabel );
		
		this.dayLabel = new Label( "", fontBlack, (int) (16.f*GameData.buttonScale), Color.BLACK );
		this.dayLabel.setAnchorPoint( 0.f, 1.f );
		this.dayLabel.setPosition( this.button.getX()+this.button.getWidth(), s.getHeight()*0.33f);
		s.addChild( this.dayLabel );
	}
	
	public void setTrainCount(int trainCount)
	{
		// Capped so the counter never shows more than two digits.
		if(trainCount > 99)
			trainCount = 99;
		
		if( this.trainCountLabel != null )
			this.trainCountLabel.setString( Integer.toString(trainCount) );
	}
	
	public void updateTrainCountdown(int seconds)
	{
		// For example, 125 seconds gives minutes 2 and seconds 5, shown as "2:05".
		int minutes = seconds/60;
		seconds -= minutes*60;
		
		if( minutes != this.lastMinutes || seconds != this.lastSeconds )
		{
			this.lastMinutes = minutes;
			this.lastSeconds = seconds;
			
			if( this.timerLabel != null )
				this.timerLabel.setString( minutes+":"+String.format("%02d", seconds) );
		}
	}
	
	public void setDayLabel(int nextDay, int lastDay)
	{
		// Counts both ends of the range: nextDay 3 and lastDay 5 give 3 days left, and nextDay
		// equal to lastDay gives 1, which selects the last-day text.
		int diff = lastDay-nextDay+1;
		
		if( diff > 1 )
			this.dayLabel.setString( String.format(TextFactory.getString(R.string.days_left), diff) );
		else
			this.dayLabel.setString( TextFactory.getString(R.string.last_day) );
	}

	public void addGoal(Goal g)
	{
		GoalPanel gp = new GoalPanel( g, this.player, this.gpWidth, this.gpHeight, this.bitmapPool );
		
		// The panel stays hidden until animateNextPanel picks it.
		gp.visible = false;
		gp.setAnchorPoint( 0.f, 0.f );
		gp.setPosition( this.gpX, this.gpY );
		
		this.addChild( gp );
		
		this.panels.add( gp );
	}

	public void refreshGoalPanel(Goal g)
	{
		// Refreshes only the first panel whose goal equals g, and does nothing if there is none.
		for( int i = 0; i < this.panels.size(); i++ )
		{
			GoalPanel gp = this.panels.elementAt( i );
			
			if( g.equals( gp.getGoal() ) )
			{
				gp.refresh();
				return;
			}
		}
	}
	
	public void animateNextPanel()
	{
		if( this.panels.size() == 0 )
			return;
		
		// Walks forward in a circle from the panel after lastShown and stops at the first goal
		// that is not complete. If every other goal is complete, the loop comes back to lastShown
		// and shows that panel again. For example, with 3 panels and lastShown 2, the order
		// checked is 0, then 1, then 2.
		int i = this.lastShown + 1;
		
		while( true )
		{
			if( i >= this.panels.size() )
				i = 0;
			
			if( i == this.lastShown )
				break;
			
			// we make sure we don't animate goals that are already complete
			Goal g = this.panels.elementAt( i ).getGoal();
			
			if( !g.isComplete( this.player.getGoalValue(g.id) ) )
				break;
			
			i++;
		}
		
		this.lastShown = i;
		
		GoalPanel gp = this.panels.elementAt( this.lastShown );
		
		gp.visible = true;
		// Starts the fade from fully transparent.
		gp.setOpacity( 0.f );
		
		gp.addAction( this.fadeIn );
	}
	
	public void onActionComplete(Action a, Node n)
	{
		if( a.equals(this.fadeIn) )
		{
			// The delay is reused, so it must be reset before each hold.
			this.delay.reset();
			n.addAction( this.delay );
		}
		if( a.equals(this.delay) )
			n.addAction( this.fadeOut );
		if( a.equals(this.fadeOut) )
		{
			n.visible = false;
			// Hiding the panel and choosing the next one keeps the cycle running with no end.
			animateNextPanel();
		}
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		// Touch coordinates arrive in view space and are converted to scene space, so they can be
		// compared with the button's position.
		float x = this.scene.toSceneX( event.getX() );
		float y = this.scene.toSceneY( event.getY() );
		
		boolean hit = false;
		
		switch( action )
		{
			case MotionEvent.ACTION_DOWN:
			{
				if( this.button.receivedDownEventAt(x, y) )
				{
					this.hadDown = hit = true;
				}
			}
			break;
			
			case MotionEvent.ACTION_MOVE:
			{
				// While a press that began on the button continues, move events are consumed.
				hit = this.hadDown;
			}
			break;
			
			case MotionEvent.ACTION_UP:
			{
				// Every release ends the press, even one that lands off the button.
				this.hadDown = false;
				
				if( this.button.receivedUpEventAt(x, y) )
				{
					// This cast assumes the carousel sits in a GameScene.
					GameScene scene = (GameScene) this.scene;
					scene.train.triggerImmediateArrival();
					hit = true;
				}
			}
			break;
		}
		
		return hit;
	}
	
	/**
	 * Keys are not handled, so they pass to other receivers.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
	public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) { return false; }
}
