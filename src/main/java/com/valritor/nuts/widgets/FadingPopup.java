package com.valritor.nuts.widgets;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.actions.FadeAction;
import com.valritor.nuts.actions.MoveAction;
import com.valritor.nuts.actions.TimerAction;

public class FadingPopup extends Node implements ActionCallback {
	/**
	 * The move action is static and shared by every popup; it is assumed to move the node by its
	 * own speed.
	 */
	private static MoveAction slide = new MoveAction();
	private TimerAction delay;
	private FadeAction fade;
	
	/**
	 * @param iconSprite - the sprite at the left of the popup, or null to not show an icon
	 * @param popupLabel - the text to show
	 * @param duration - the time in milliseconds that the popup will be shown, fade will occur during the last 1/2 second
	 */
	public FadingPopup(Sprite iconSprite, Label popupLabel, int duration) {
		//create popup
		if (iconSprite != null) {
			float spacing = popupLabel.getHeight() * 0.2f;
			setSize(iconSprite.getWidth() + popupLabel.getWidth() + spacing, Math.max(iconSprite.getHeight(), popupLabel.getHeight()));
			iconSprite.setAnchorPoint(0, 0.5f);
			iconSprite.setPosition(0, getHeight()/2.0f);
			addChild(iconSprite);
			
			popupLabel.setAnchorPoint(1, 0.5f);
			popupLabel.setPosition(getWidth(), getHeight()/2.0f);
		} else {
			setSize(popupLabel.getWidth(), popupLabel.getHeight());
			popupLabel.setPosition(getWidth()/2.0f, getHeight()/2.0f);
		}
		addChild(popupLabel);
		
		//move upwards
		speedY = (getHeight() * -2000.0f)/duration;  //move up two popup heights over the duration (ms)
		addAction(slide);
		
		//fade out after a delay
		//TODO: instead of using hardcoded 500,  maybe pass in int startFade = 500;
		delay = new TimerAction(duration - 500, 0, this);  //delay & callback instead of enclosing sequence to use speedY
		addAction(delay);
		fade = new FadeAction(-500, 0, this);
	}
	
	public FadingPopup(Label popupLabel, int duration) {
		this(null, popupLabel, duration);
	}
	
	@Override
	public void onActionComplete(Action a, Node target) {
		// The delay only starts the fade; removing the popup waits for the fade to finish.
		if (a.equals(delay)) addAction(fade);
		// Needs a parent when the fade ends, so the popup must still be attached.
		if (a.equals(fade)) parent.removeChild(this);
	}
}
