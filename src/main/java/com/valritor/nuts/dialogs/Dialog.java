/*
 * Builds a panel on a nine-slice background that holds an optional header, a vertical stack of
 * content nodes and one row of equally sized buttons, and reports the user's choice through a
 * callback. Callers add a header and content, then call addButtons, and then initLayout, which
 * needs the buttons to exist. initLayout fits the background bitmap to the content and positions
 * every child. A touch released on a button reports that button's index, and the back key reports
 * cancelIndex, each with the dialog id.
 */
package com.valritor.nuts.dialogs;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Button;
import com.valritor.nuts.Label;
import com.valritor.nuts.NineSliceDrawable;
import com.valritor.nuts.Node;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.UserInputReceiver;
import com.valritor.nuts.Utilities;

import java.util.Vector;

public class Dialog extends Sprite implements UserInputReceiver {

	public interface DialogCallback {
		public void onDialogResult(int dialog_id, int option);
	}

	protected int id;
	private NineSliceDrawable bg;
	private Sprite header;
	private Node buttonSection;
	protected Typeface font;
	protected int fontSize;
	protected Button[] choiceButton;
	/**
	 * The option reported to the callback when the back key is pressed.
	 */
	protected int cancelIndex;
	/**
	 * Nodes stacked from top to bottom in this order; addButtons appends the button row as the
	 * last entry.
	 */
	protected Vector<Node> content = new Vector<Node>();
	protected DialogCallback callback;
	/**
	 * Sum of the content heights measured by initLayout, used to share out the free vertical
	 * space.
	 */
	private float contentHeight;

	public Dialog(int id, DialogCallback callback, NineSliceDrawable bg,
			Typeface font, int fontSize) {
		this.id = id;
		this.callback = callback;
		this.bg = bg;
		this.font = font;
		this.fontSize = fontSize;
	}

	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	public void addHeader(String headerText, int textcolor,
			NineSliceDrawable headerBg) {
		Label headerLabel = new Label(headerText, font, fontSize, textcolor);
		float headerWidth = headerLabel.getWidth();

		// The header is the label's width plus three font sizes wide and two font sizes tall, so
		// fontSize 20 with a 100-wide label gives 160 by 40.
		Bitmap b = headerBg.getBitmap(headerWidth + (fontSize * 3),
				(fontSize * 2));
		header = new Sprite(b);
		headerLabel.setPosition(header.getWidth() / 2, header.getHeight() / 2);
		header.addChild(headerLabel);

		addChild(header);
	}

	public void addButtons(int drawable, String[] buttonLabels, int textcolor,
			int cancelIndex) {
		this.cancelIndex = cancelIndex;

		Bitmap b = Utilities.getScaledBitmap(drawable, 1.0f);
		// The scale that makes the button image three font sizes tall.
		float ratioHeight = (fontSize * 3.0f) / b.getHeight();
		float ratioWidth = 0;

		Paint textPaint = new Paint();
		textPaint.setTypeface(font);
		textPaint.setTextSize(fontSize);

		float temp;
		for (int i = 0; i < buttonLabels.length; i++) {
			// get each string's width
			temp = (textPaint.measureText(buttonLabels[i]) + (fontSize * 2))
					/ b.getWidth();

			// choose the biggest value we find
			if (temp > ratioWidth) {
				ratioWidth = temp;
			}
		}

		// The width scale is never below the height scale, so a button is at least as wide as the
		// plain scaled image.
		if (ratioHeight > ratioWidth) {
			ratioWidth = ratioHeight;
		}
		// With a 50 by 50 image and fontSize 20, ratioHeight is 1.2 and a 60-wide label gives
		// ratioWidth (60+40)/50 = 2.0, which is clamped against 1.2 and 80/50 = 1.6.
		temp = Utilities.clampf(ratioWidth, ratioHeight, (fontSize * 4.0f)
				/ b.getHeight());

		Bitmap bmp = Utilities.getScaledBitmap(drawable, ratioWidth, temp);

		// Every button shares the scaled bitmap, so all are the same size; initLayout relies on
		// this when it measures only the first button.
		choiceButton = new Button[buttonLabels.length];

		buttonSection = new Node();
		// A provisional gap of 20% of the button width; initLayout recomputes the spacing.
		float spacing = bmp.getWidth() * 0.2f;

		buttonSection.setSize((bmp.getWidth() * choiceButton.length)
				+ (spacing * (choiceButton.length)) - 1, bmp.getHeight());

		float x = 0;
		for (int i = 0; i < buttonLabels.length; i++) {
			choiceButton[i] = new Button(bmp);
			Label l = new Label(buttonLabels[i], font, fontSize, textcolor);
			l.setPosition(choiceButton[i].getWidth() / 2,
					choiceButton[i].getHeight() / 2);
			choiceButton[i].addChild(l);

			choiceButton[i].setAnchorPoint(0, 0);
			choiceButton[i].setPosition(x, 0);
			buttonSection.addChild(choiceButton[i]);
			x += choiceButton[i].getWidth() + spacing;
		}

		// The button row goes at the end of the content, and layout is deferred until initLayout.
		insertContent(buttonSection, content.size(), false);
	}

	public void initLayout() {
		// determine the max width of all the content we have
		float maxWidth = 0;
		float totalHeight = 0;
		for (Node n : content) {
			if (n.getWidth() > maxWidth) {
				maxWidth = n.getWidth();
			}
			totalHeight += n.getHeight();
		}
		contentHeight = totalHeight;

		if (header != null) {
			maxWidth = Math.max(maxWidth, header.getWidth());
		}

		maxWidth += (bg.getCornerWidth() * 2);
		// Reserves one font size of gap per content item, plus the top and bottom corner heights.
		totalHeight += (fontSize * content.size())
				+ (bg.getCornerHeight() * 2);

		if (header != null) {
			// Extra room of half the header height is kept for the header at the top.
			totalHeight += (header.getHeight()) / 2;
		}

		setBitmap(bg.getBitmap(maxWidth, totalHeight));

		if (header != null) {
			header.setAnchorPoint(0.5f, 0);
			header.setPosition(getWidth() / 2, 0);
		}

		float contentWidth = getWidth() - (bg.getCornerWidth() * 2);
		float contentHeight = getHeight() - (bg.getCornerHeight() * 2);

		if (header != null) {
			contentHeight -= (header.getHeight()) / 2;
		}

		// layouts the buttons in an equal distance to each other in one line
		buttonSection.setSize(contentWidth, buttonSection.getHeight());
		// Equal gaps around and between buttons: with 300 of width and two 80-wide buttons, the
		// gap is (300 - 160) / 3, about 46.7.
		float spacing = (contentWidth - choiceButton[0].getWidth()
				* choiceButton.length)
				/ (choiceButton.length + 1);
		float x = spacing;
		for (Button b : choiceButton) {
			b.setPosition(x, 0);
			x += b.getWidth() + spacing;
		}

		// layout all other content
		spacing = (contentHeight - this.contentHeight) / (content.size() + 1);
		x = getWidth() / 2;
		// The first item starts below the top corner and one gap, and is pushed down further when
		// a header is present.
		float y = spacing + bg.getCornerHeight();
		if (header != null) {
			y += (header.getHeight()) / 2;
		}

		for (Node n : content) {
			n.setAnchorPoint(0.5f, 0);
			n.setPosition(x, y);
			y += n.getHeight() + spacing;
		}
	}

	/**
	 * Passing doLayout as false lets several nodes be added before a single initLayout pass.
	 */
	public void insertContent(Node n, int index, boolean doLayout) {
		content.insertElementAt(n, index);
		addChild(n);

		if (doLayout) {
			initLayout();
		}
	}

	public Button getButton(int index) {
		if (index < choiceButton.length) {
			return choiceButton[index];
		}
		return null;
	}

	/**
	 * Consumes every touch. On press, the loop stops at the first button that accepts it; on
	 * release, that button's index goes to the callback as the option.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		int action = evt.getAction();
		float x = scene.toSceneX(evt.getX());
		float y = scene.toSceneY(evt.getY());

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			for (int i = 0; i < choiceButton.length; i++) {
				if (choiceButton[i].receivedDownEventAt(x, y))
					break;
			}
			break;
		case MotionEvent.ACTION_UP:
			for (int i = 0; i < choiceButton.length; i++) {
				if (choiceButton[i].receivedUpEventAt(x, y)) {
					callback.onDialogResult(id, i);
					break;
				}
			}
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		switch (keyCode) {
		// The back key reports the cancel option and is consumed.
		case KeyEvent.KEYCODE_BACK:
			callback.onDialogResult(id, cancelIndex);
			return true;
		}
		// All other keys are left for other receivers.
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent evt) {

		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt) {
		return false;
	}
}
