/*
 * Holds one level objective: a goal type, a target number and, for structure and employee goals
 * only, a subject id, and converts it to and from JSON. The id combines type and subject, so one
 * type with different subjects yields different ids. isComplete compares a count the caller
 * supplies with the target. getDescription builds localized text from the type, target and subject
 * name.
 */
package com.valritor.sp2;

import com.valritor.nuts.JSONSerializable;
import com.valritor.nuts.L10nHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Goal implements JSONSerializable {
    public int type;
    public int targetNumber;
    public int subjectId = 0;
    public Integer id;  // type / subjectId

   public static final int GOAL_CASH = 0;
    public static final int GOAL_SALES = 1;
    public static final int GOAL_STRUCTURES = 2;
    public static final int GOAL_HAPPINESS = 3;
    public static final int GOAL_THIEVES = 4;
    public static final int GOAL_EMPLOYEES = 5;
    public static final int GOAL_EVENTS = 6;
    public static final int GOAL_APPEAL = 7;

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try{
            json.put(GameData.JSON_TYPE, type);
            json.put(GameData.JSON_GOAL_TARGET, targetNumber);

            // Only these two types write a subject, so other types read back with subjectId 0.
            if(type == GOAL_STRUCTURES || type == GOAL_EMPLOYEES) {
                json.put(GameData.JSON_GOAL_SUBJECT_ID, subjectId);
            }
        } catch(JSONException ex) {
            if (GameActivity.DEBUG_MODE) {
                System.out.println("ERROR in Goal.toJSON(): " + ex.toString());
            }
        }
        return json;
    }

    public static Goal fromJSON(JSONObject json) {
		Goal goal = null;
        try {
            // A missing or non-integer type or target makes this method return null.
            int type = json.getInt(GameData.JSON_TYPE);
            int targetNumber = json.getInt(GameData.JSON_GOAL_TARGET);

            if(type == Goal.GOAL_STRUCTURES || type == Goal.GOAL_EMPLOYEES) {
                // A structure or employee goal without a subject id also yields null.
                int subjectId = json.getInt(GameData.JSON_GOAL_SUBJECT_ID);
                goal = new Goal(type, targetNumber, subjectId);
            } else {
                goal = new Goal(type, targetNumber);
            }
        } catch (JSONException ex) {
            if (GameActivity.DEBUG_MODE) {
                System.out.println("ERROR in Goal.fromJSON(): " + ex.toString());
            }
        }

        return goal;
    }

    public Goal(int type, int targetNumber) {
        this(type, targetNumber, 0);
   }

    public Goal(int type, int targetNumber, int subjectId) {
        this.type = type;
        this.targetNumber = targetNumber;
        this.subjectId = subjectId;
        id = makeGoalId(type, subjectId);
    }

    public static final Integer makeGoalId(int type) {
        return makeGoalId(type, 0);
    }

    public static
    final Integer makeGoalId(int type, int subjectId) {
        // Type 2 with subject 7 gives 200007; ids stay distinct while subjectId is between 0 and
        // 99999.
        return type * 100000 + subjectId;
    }

    public boolean isComplete(int number) {
        // A target of 0 counts as complete for any count of 0 or more.
        return number >= targetNumber;
    }

    public String getDescription() {
        String goalDescription = TextFactory.getGoalDescription(type);
        String subjectDescription = "";
        if(type == GOAL_STRUCTURES) {
            // The plural form is chosen whenever the target exceeds 1.
            subjectDescription = TextFactory.getStructureName(subjectId, targetNumber > 1);
        } else if(type == GOAL_EMPLOYEES) {
            subjectDescription = TextFactory.getEmployeeTitle(subjectId, targetNumber > 1);
        }
        // Types other than structures and employees pass an empty subject string to the format.
        return String.format(L10nHelper.APP_LOCALE, goalDescription, targetNumber, subjectDescription);
    }


}
