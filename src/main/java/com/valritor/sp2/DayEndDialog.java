/*
 * Builds the end-of-day summary dialog. The constructor only forwards its arguments, so init must
 * be called once afterwards. init adds a header, one goal panel per active goal, a footer about
 * the days left and the action buttons, then lays them out.
 */
package com.valritor.sp2;

import android.graphics.Color;
import android.graphics.Typeface;

import com.valritor.nuts.BitmapPool;
import com.valritor.nuts.Label;
import com.valritor.nuts.NineSliceDrawable;
import com.valritor.nuts.dialogs.Dialog;

import java.util.Enumeration;
import java.util.Hashtable;

public class DayEndDialog extends Dialog {

    /**
     * All goal panels this dialog creates share this one pool.
     */
    private BitmapPool bitmapPool = new BitmapPool();

    public DayEndDialog(int id, DialogCallback callback, NineSliceDrawable backgroundNSD, Typeface font, int fontSize) {
        super(id, callback, backgroundNSD, font, fontSize);
    }

    public void init(Hashtable<Integer, Goal> activeGoals, Player player, int totalDays, int currentDay, boolean timeMachineActive) {
        // The +1 counts the current day as still left. With 30 total days, day 30 gives 1 (last
        // day) and day 31 gives 0 (out of time).
        int daysLeft = totalDays - currentDay + 1;

        String header = daysLeft > 0 ?
            String.format(TextFactory.getString(R.string.msg_days), currentDay, totalDays) :
            TextFactory.getString(R.string.out_of_time);

        addHeader(header, Color.BLACK, GameActivity.dialogHeaderNSD);

        // add goal panels
        int contentIndex = 0;

        Enumeration<Integer> ids = activeGoals.keys();
        int id;

        // Panels follow the Hashtable's enumeration order, not goal id order. contentIndex keeps
        // them contiguous and ahead of the footer.
        while (ids.hasMoreElements()) {
            id = ids.nextElement();

            Goal goal = activeGoals.get(id);
            GoalPanel goalPanel = new GoalPanel(goal, player, fontSize * 18, fontSize * 1.5f, bitmapPool);

            insertContent(goalPanel, contentIndex, false);
            contentIndex ++;
        }

        // add footer
        String footer = daysLeft > 1 ?
            String.format(TextFactory.getString(R.string.days_left), daysLeft) :
            TextFactory.getString(R.string.last_day);

        Label line = new Label(footer, font, fontSize, Color.WHITE);

        insertContent(line, contentIndex, false);

        // add action buttons
        String[] btnLabels;

        // Only Exit is offered once time is up or the time machine is active. Otherwise Exit stays
        // at index 0 and Start follows at 1.
        if (timeMachineActive || daysLeft <= 0) {
            btnLabels = new String[] { TextFactory.getString(R.string.choice_exit) };

        } else {
            btnLabels = new String[] { TextFactory.getString(R.string.choice_exit), TextFactory.getString(R.string.choice_start) };
        }

        addButtons(R.drawable.dialog_btn, btnLabels, Color.BLACK, 0);

        // call this when all options are set
        initLayout();

    }
}
