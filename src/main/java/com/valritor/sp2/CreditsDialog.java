/*
 * Builds a credits dialog whose body is one Node of left-aligned Labels stacked top to bottom,
 * with green section titles over white entries, between a localized header and a single OK button.
 * A running y offset places each label below the last, and a running maximum width sizes the node
 * before it goes into the dialog. Pressing the button removes the modal input receiver and resumes
 * the Director.
 */
package com.valritor.sp2;

import android.graphics.Color;

import com.valritor.nuts.Director;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.dialogs.Dialog;

public class CreditsDialog extends Dialog implements Dialog.DialogCallback {

    public CreditsDialog() {
        // The callback is null here because this cannot be used inside a super call, so it is set
        // just below. The font size scales with the screen, e.g. scaleFactor 1.5 gives 24.
        super(0, null, GameActivity.dialogBgNSD, GameActivity.cartoonFont, (int) (16 * ScreenManager.scaleFactor));

        int fs = fontSize;

        setCallback(this);

        addHeader(TextFactory.getString(R.string.credits), Color.BLACK, GameActivity.dialogHeaderNSD);

        Node n = new Node();
        float w = 0; // max dimension found in the set

        float y = 0;

        // TITLES
        Label line = new Label(TextFactory.getString(R.string.game_design), GameActivity.cartoonFont, fs, Color.GREEN, Color.BLACK);
        line.setAnchorPoint(0,0);
        line.setPosition(0,0);
        n.addChild(line);

        // content
        y += line.getHeight();
        w = Math.max(w, line.getWidth());

        line = new Label("Example Studio", GameActivity.cartoonFont, fs, Color.WHITE, Color.BLACK);
        line.setAnchorPoint(0,0);
        line.setPosition(0, y);
        n.addChild(line);

        // Adding fs leaves a gap of one font size before the next title; with fs 24 and a 30-high
        // line, y grows by 54.
        y += line.getHeight() + fs;
        w = Math.max(w, line.getWidth());

        line = new Label(TextFactory.getString(R.string.game_art), GameActivity.cartoonFont, fs, Color.GREEN, Color.BLACK);
        line.setAnchorPoint(0,0);
        line.setPosition(0, y);
        n.addChild(line);

        y += line.getHeight();
        w = Math.max(w, line.getWidth());

        line = new Label("Sam Artist  artist@studio.example", GameActivity.cartoonFont, fs, Color.WHITE, Color.BLACK);
        line.setAnchorPoint(0,0);
        line.setPosition(0, y);
        n.addChild(line);

        y += line.getHeight() + fs;
        w = Math.max(w, line.getWidth());

        // Each later setSize overwrites this one, so the call after the last label sets the node's
        // final width and height.
        n.setSize(w, y, false);

        // TITLES
        line = new Label(TextFactory.getString(R.string.sound_fx), GameActivity.cartoonFont, fs, Color.GREEN, Color.BLACK);
        line.setAnchorPoint(0,0);
        line.setPosition(0, y);
        n.addChild(line);

        y += line.getHeight();
        w = Math.max(w, line.getWidth());

        line = new Label("Premium Beat  www.premiumbeat.com", GameActivity.cartoonFont, fs, Color.WHITE, Color.BLACK);
        line.setAnchorPoint(0,0);
        line.setPosition(0, y);
        n.addChild(line);

        y += line.getHeight();
        w = Math.max(w, line.getWidth());

        n.setSize(w, y, false);

        line = new Label("Freesound Project  www.freesound.org", GameActivity.cartoonFont, fs, Color.WHITE, Color.BLACK);
        line.setAnchorPoint(0,0);
        line.setPosition(0, y);
        n.addChild(line);

        y += line.getHeight();
        w = Math.max(w, line.getWidth());

        n.setSize(w, y, false);

        // This line uses 70 percent of the font size, cut to an int.
        line = new Label("samples 70938,72125,73581,74508,75235,77074,80921,88460,98853,109662", GameActivity.cartoonFont, (int) (fs * 0.7f), Color.WHITE, Color.BLACK);
        line.setAnchorPoint(0,0);
        line.setPosition(0, y);
        n.addChild(line);

        y += line.getHeight();
        w = Math.max(w, line.getWidth());

        n.setSize(w, y, false);

        // add the assembled list
        insertContent(n, 0, false);

        // initLayout has to stay the last step, after the header, content and buttons are in
        // place.
        addButtons(R.drawable.dialog_btn, new String[] { TextFactory.getString(R.string.choice_OK) }, Color.BLACK, 0);

        // call when all options are set
        initLayout();
    }

    @Override
    public void onDialogResult(int id, int buttonPressed) {
        // Runs for any reported button, since there is only one.
        scene.removeModalInputReceiver();
        Director.resume();
    }
}
