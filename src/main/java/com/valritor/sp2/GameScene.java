/*
 * Runs one play session of the isometric shop map: it builds the terrain, iso layer and control
 * layer from a map JSON, then drives the day cycle, shopper spawning, the AI turn and goal
 * tracking through scheduled events. Touches go first to modal receivers and the control layer,
 * then feed one of three interface modes (normal, demolition, move), which decide whether a tap
 * inspects, marks or picks up an object. Confirm and cancel from the control layer apply or undo
 * the pending structure, road blueprint or demolition list. Goal changes for the local player can
 * trigger the win screen, running out of days triggers the loss screen, and map state is written
 * back to JSON at each new day.
 */
package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Director;
import com.valritor.nuts.L10nHelper;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.ProgressCallback;
import com.valritor.nuts.Scene;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.SoundFactory;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.UserInputReceiver;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.CameraAction;
import com.valritor.nuts.actions.MoveToAction;
import com.valritor.nuts.dialogs.Dialog;
import com.valritor.nuts.dialogs.SimpleDialog;
import com.valritor.nuts.grid.TilePosition;
import com.valritor.nuts.isometry.IsoObject;

import java.util.Hashtable;
import java.util.Map.Entry;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scene that owns the session state and answers the dialogs it opens itself; the three dialog tags
 * below tell onDialogResult which dialog closed.
 */
public class GameScene extends Scene
        implements Dialog.DialogCallback {

    /**
     * Tag of the start-of-day dialog; in onDialogResult button 1 starts the day and any other
     * button leaves to the map selector.
     */
    private static final int DIALOG_DAY_END = 0;
    /**
     * Tag of the pause/exit dialog; button 0 resumes and button 1 exits.
     */
    private static final int DIALOG_CANCEL = 1;
    /**
     * Tag of the rating prompt; button 0 records the rating and opens the market, and any choice
     * then leaves to the map selector.
     */
    private static final int DIALOG_RATE_ME = 2;

    /**
     * Default mode: taps open store, police or workshop controls and road or structure placement
     * is live.
     */
    public static final int MODE_NORMAL = 0;
    /**
     * Taps toggle removal flags on owned structures and roads until confirm or cancel.
     */
    public static final int MODE_DEMOLITION = 1;
    /**
     * A tap picks up an owned structure, which is then dragged through newStructure like a new
     * one.
     */
    public static final int MODE_MOVE = 2;

    /**
     * One-shot event that starts the officers after the scene's first half second.
     */
    private static final int EVENT_INIT = 100;
    /**
     * Repeats every 500 ms while shoppers are queued or cinemas still have capacity, then starts
     * the train departure.
     */
    private static final int EVENT_SPAWN = 101;
    /**
     * Refreshes the train countdown and the happiness and cash labels once a second; scheduled
     * only when there is a goal carousel.
     */
    private static final int EVENT_TICK_ONE_SEC = 102;
    /**
     * AI turn; rescheduled by itself with a period that depends on whether the local player is
     * placing something.
     */
    private static final int EVENT_AUTO_PLAYER = 103;
    /**
     * Delayed victory sound, fired once two seconds after the win screen appears.
     */
    private static final int EVENT_WIN_SOUND = 104;

    /**
     * Map group, map index and difficulty come from the map header and index the starting-cash,
     * train-count and AI-period tables.
     */
    private int mapGroup, mapIndex, difficulty;

    private IsoLayer isoLayer;
    private ControlLayer controlLayer;

    public Train train;

    private GoalCarousel goalCarousel;
    /**
     * Cash shown in the control layer; CashLabel only re-renders when the value changes, so the
     * once-a-second refresh is cheap.
     */
    private CashLabel cashLabel = new CashLabel(0, GameActivity.cartoonFont, (int) (26 * GameData.terrainScale),
            Color.WHITE, Color.BLACK);

    /**
     * Set on win or loss; stops goal updates, spawning, AI turns and the exit dialog.
     */
    private boolean gameOver;
    /**
     * True while the start-of-day dialog is up; the AI waits and the exit dialog is not offered.
     */
    private boolean endDayDialogActive;
    /**
     * Permissions read from the map header; each is false unless the header enables it.
     */
    private boolean canMove;
    private boolean canBuildRoad, canDestroyRoad;

    //map properties
    public float robberProbability;

    //controls
    private RoadTile originTile, focusTile;
    /**
     * Structure currently being placed or moved; while it is non-null no second structure or move
     * can start.
     */
    private Structure newStructure;
    /**
     * Objects flagged in demolition mode; flags are cleared and the list emptied on both confirm
     * and cancel.
     */
    private Vector<IsoObject> demolitionList = new Vector<IsoObject>();
    /**
     * Becomes true once a drag passes ScreenManager.moveThreshold, so the release counts as a pan
     * rather than a tap.
     */
    private boolean moveDetected = false;
    /**
     * Road focus tile is placed half an inch (0.5 * dpi) above the finger so the finger does not
     * cover it.
     */
    private float tileFingerOffset = ScreenManager.dpi * 0.5f;
    /**
     * Scene coordinates of the last ACTION_DOWN; move deltas are measured from here.
     */
    private float downX, downY;
    /**
     * Scene position of the placed structure at touch-down, so dragging moves it relative to where
     * it started rather than snapping it to the finger.
     */
    private float structureDownX, structureDownY;
    /**
     * While true, resume() is ignored so the game stays paused under the exit dialog.
     */
    public boolean isExitDialogShown;
    private int interfaceMode = MODE_NORMAL;

    /**
     * Child of the scene only while a structure or road tile is dragged; it carries cameraAction,
     * attached in the constructor.
     */
    private Node cameraNode = new Node();
    private CameraAction cameraAction = new CameraAction(ScreenManager.screenWidth * 0.8f,
            ScreenManager.screenHeight * 0.8f, 200.0f * GameData.terrainScale);

    //shared
    public Hashtable<String, Player> players = new Hashtable<String, Player>();
    public Player localPlayer;
    public Player autoPlayer;
    /**
     * Goals keyed by Goal id; Goal.makeGoalId builds the key for a goal type, as done for the
     * happiness goal.
     */
    public Hashtable<Integer, Goal> goals = new Hashtable<Integer, Goal>();
    /**
     * Both start at Integer.MAX_VALUE and are replaced by parseMapHeader when the map has a
     * HEADER.
     */
    private int dayCount = Integer.MAX_VALUE, maxDays = Integer.MAX_VALUE;

    /**
     * Dim full-screen bitmap created by EndGameLayer and handed to MapSelectorScene on exit.
     */
    private Bitmap shade;
    /**
     * Cash given to each shopper of the current batch; set in spawnShoppers.
     */
    private int walletContent;
    /**
     * Shoppers still to send to stores in this batch; values of zero or less mean none.
     */
    private int spawnQueueSize;
    /**
     * Cinemas still to fill in this batch; the first element is filled until its capacity is used,
     * then dropped.
     */
    private Vector<Cinema> cinemas;
    /**
     * Capacity estimated once for the cinema at the head of the queue.
     */
    private int cinemaCapacity;
    /**
     * Shoppers already sent to the head cinema, or -1 when its capacity has not been estimated
     * yet.
     */
    private int cinemaGoerCount;
    /**
     * Per-day train settings from the map; entry i is used on day i + 1.
     */
    private Train.TrainSchedule[] trainSchedule;

    private HappinessLabel happinessLabel;

    /**
     * Label showing the local player's happiness goal value, with a smile icon to the left of the
     * number.
     */
    private class HappinessLabel extends Label {

        private int happinessLevel;

        public HappinessLabel(int level, Typeface tf, int textSize, int textColor, int outlineColor) {
            super(String.valueOf(level), tf, textSize, textColor, outlineColor);
            happinessLevel = level;

            // Icon scale follows the text size; for textSize 26 the factor is 26 * 1.25 / 50 =
            // 0.65.
            Bitmap b = Utilities.getScaledBitmap(R.drawable.smile, textSize * 1.25f / 50.0f);
            Sprite rightHappySprite = new Sprite(b);
            // Anchored on its right edge at a small negative x so the icon sits just left of the
            // text.
            rightHappySprite.setAnchorPoint(1.0f, 0.5f);
            rightHappySprite.setPosition(- textSize * 0.3f, getHeight() * 0.4f);
            addChild(rightHappySprite);
        }

        /**
         * Re-renders the text only when the level changes, since setString rebuilds the label.
         */
        public void setLevel(int l) {
            if (l != happinessLevel) {
                happinessLevel = l;
                setString(String.valueOf(happinessLevel));
            }
        }
    }

    /**
     * Label showing a dollar amount formatted by Utilities.formatDollarValue.
     */
    private class CashLabel extends Label {

        private int cashValue;

        public CashLabel(int initialValue, Typeface tf, int textSize, int textColor, int outlineColor) {
            super(Utilities.formatDollarValue(initialValue), tf, textSize, textColor, outlineColor);
            cashValue = initialValue;
        }

        public void setValue(int newValue) {
            if (newValue != cashValue) {
                cashValue = newValue;
                setString(Utilities.formatDollarValue(cashValue));
            }
        }
    }

    /**
     * Full-screen overlay shown at the end of a game; on a win it also queues slide-in popups for
     * structures unlocked by the new XP and may lead to the rating prompt.
     */
    private class EndGameLayer extends Sprite implements UserInputReceiver {

        /**
         * Milliseconds after creation during which touches are ignored, so a touch already in
         * progress does not dismiss the screen.
         */
        private final int TAP_DELAY = 500;

        private long creationTime;
        /**
         * Popups for newly unlocked structures; the last element is the one shown, and it is
         * removed when the next is requested.
         */
        private Vector<UnlockedItemPopup> popupQueue = new Vector<UnlockedItemPopup>();

        private boolean showRateDialog;

        /**
         * previousXP is the XP before this game's award, used to find structures whose minXP falls
         * in (previousXP, current XP].
         */
        public EndGameLayer(boolean victory, int previousXP) {
            // Writes the shared shade field so exitScene and the dialogs can pass the same bitmap
            // to MapSelectorScene.
            shade = Bitmap.createBitmap(ScreenManager.screenWidth, ScreenManager.screenHeight, Bitmap.Config.ARGB_4444);
            shade.eraseColor(Color.BLACK);
            setBitmap(shade);
            setOpacity(127f);

            String endText = TextFactory.getString(victory ? R.string.victory : R.string.out_of_time);
            Label endLabel = new Label(endText, GameActivity.cartoonFont, (int) (36 * ScreenManager.scaleFactor), victory ? Color.GREEN : Color.RED, Color.BLACK, ScreenManager.screenWidth, Paint.Align.CENTER);
            endLabel.setPosition(getWidth() / 2f, getHeight() / 2f);
            addChild(endLabel);

            // The overlay is centred on the control layer.
            setPosition(controlLayer.getWidth() / 2f, controlLayer.getHeight() / 2f);

            if (victory) {
                // Every win increments the stored win count and commits it before the rating
                // decision reads it.
                int winCount = GameActivity.sharedPreferences.getInt("win_count", 0);
                winCount++;
                GameActivity.prefEditor.putInt("win_count", winCount);
                GameActivity.prefEditor.commit();
                boolean hasRated = GameActivity.sharedPreferences.getBoolean("has_rated", false);
                if (GameActivity.DEBUG_MODE) {
                    showRateDialog = true;
                } else {
                    // Outside debug mode the prompt appears only for players who have not rated,
                    // on every third win (3, 6, 9...), and with XP above 6.
                    showRateDialog = !hasRated && winCount % 3 == 0 && GameData.getPlayerXP() > 6;
                }

                // add popups for unlocked items
                for (StructureDictionary.StructureData d : StructureDictionary.dictionary.values()) {
                    // Example: previousXP 4 and new XP 6 unlocks items with minXP 5 or 6 but not
                    // those at 4 or 7.
                    if (d.minXP > previousXP && d.minXP <= GameData.getPlayerXP()) {
                        Bitmap b = isoLayer.bitmapPool.createBitmap(R.drawable.new_item_popup_bg, GameData.terrainScale);
                        popupQueue.add(new UnlockedItemPopup(b, d));
                    }
                }
                endLabel.setAnchorPoint(0.5f, 1f);
                // The title is lifted to 40% of the height when popups will appear, leaving room
                // for them.
                endLabel.setPosition(getWidth() / 2f, getHeight() * (popupQueue.size() > 0 ? 0.4f : 0.5f));

                // XP
                String xpString = String.format(TextFactory.getString(R.string.experience_level), GameData.getPlayerXP());
                Label xpLabel = new Label(xpString, GameActivity.cartoonFont, (int) (24 * ScreenManager.scaleFactor), Color.WHITE, Color.BLACK);
                xpLabel.setAnchorPoint(0.5f, 0f);
                // The XP label hangs from the title's anchor point, so it appears directly under
                // the title.
                xpLabel.setPosition(getWidth() / 2f, endLabel.getY());
                addChild(xpLabel);

                // show first popup
                showNextPopup();

                GameScene.this.addScheduledEvent(EVENT_WIN_SOUND, 2000);
            } else {
                SoundFactory.playSound(GameActivity.SOUND_YOU_LOST);
            }

            creationTime = System.currentTimeMillis();
        }

        /**
         * Ignores touches during TAP_DELAY; after that each release advances to the next popup
         * and, when none are left, darkens the overlay and exits.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            if (System.currentTimeMillis() - creationTime <= TAP_DELAY) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (!showNextPopup()) {
                        setOpacity(196f);
                        exitScene();
                    }
                    return true;
            }
            return false;
        }

        /**
         * Back does the same as a tap but without the TAP_DELAY check.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (!showNextPopup()) {
                        exitScene();
                    }
                    return true;
            }

            return false;
        }

        /**
         * After a win that qualifies, the rating dialog is shown and its result leaves the scene;
         * otherwise the map selector replaces this scene at once.
         */
        private void exitScene() {
            if (showRateDialog) {
                showRatingDialog();
            } else {
                Director.replaceScene(new MapSelectorScene(shade));
            }
        }

        /**
         * Returns true while a popup is on screen. If the last popup is already shown it is
         * removed and dropped from the queue; then the new last one slides from below the bottom
         * edge to sit its height inside it over 500 ms. Returns false once the queue is empty,
         * which makes the caller exit.
         */
        private boolean showNextPopup() {
            if (popupQueue.size() > 0) {
                UnlockedItemPopup item = popupQueue.lastElement();
                if (hasChild(item)) {
                    removeChild(item);
                    popupQueue.removeElementAt(popupQueue.size()-1);
                    // The popup just closed was the last one, so nothing new is shown.
                    if (popupQueue.size() == 0) {
                        return false;
                    }
                }
                item = popupQueue.lastElement();
                item.setAnchorPoint(1f, 0f);
                item.setPosition(getWidth(), getHeight() * 1.05f);
                addChild(item);
                MoveToAction mt = new MoveToAction(item.getX(), item.getY(), item.getX(), getHeight() - item.getHeight() * 1.05f, 500, null);
                item.addAction(mt);

                SoundFactory.playSound(GameActivity.SOUND_ITEM_UNLOCKED);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return false;
        }
    }

    /**
     * Popup card naming an unlocked structure, with its picture on the left and its name and
     * description or cost on the right.
     */
    private class UnlockedItemPopup extends Sprite {

        public UnlockedItemPopup(Bitmap bitmap, StructureDictionary.StructureData item) {
            super(bitmap);

            Label titleLabel = new Label(TextFactory.getString(R.string.new_item_unlocked), GameActivity.cartoonFont,
                    (int) (20 * GameData.terrainScale), Color.rgb(95, 56, 19));
            titleLabel.setAnchorPoint(1f, 1f);
            titleLabel.setPosition(getWidth()*0.95f, getHeight() * 0.27f);
            addChild(titleLabel);

            // The picture is limited to 20% of the card width and the full card height.
            Bitmap itemImage = Utilities.getScaledBitmapNotExceedingBounds(item.bitmapId, GameData.terrainScale, getWidth() * 0.2f, getHeight());
            Sprite itemImageSprite = new Sprite(itemImage);
            itemImageSprite.setAnchorPoint(0f, 1f);
            itemImageSprite.setPosition(getWidth()*0.04f, getHeight() * 0.87f);
            addChild(itemImageSprite);

            float itemNameX = itemImageSprite.getX() + itemImageSprite.getWidth() + getWidth() * 0.05f;

            Label nameLabel = new Label(item.name, GameActivity.cartoonFont, (int) (24 * GameData.terrainScale), Color.RED);
            nameLabel.setAnchorPoint(0f, 0f);

            String itemDescription = TextFactory.getStructureDescription(item.id);
            // Structures without a description show their cost instead.
            if (itemDescription.length() == 0) {
                itemDescription = String.format(L10nHelper.APP_LOCALE, TextFactory.getString(R.string.item_cost), item.cost);
            }
            Label descriptionLabel = new Label(itemDescription, GameActivity.sansNormalFont, (int) (18 * GameData.terrainScale),
                    Color.BLACK, getWidth() * 0.7f, Paint.Align.LEFT);
            descriptionLabel.setAnchorPoint(0f, 0f);
            // Centres the name plus description block vertically in the band from 32% to 91% of
            // the card height.
            float contentBlockY = getHeight() * 0.32f + (getHeight() * 0.59f - nameLabel.getHeight() - descriptionLabel.getHeight())/2f;
            nameLabel.setPosition(itemNameX, contentBlockY);
            addChild(nameLabel);
            descriptionLabel.setPosition(itemNameX, contentBlockY + nameLabel.getHeight());
            addChild(descriptionLabel);
        }
    }

    /**
     * Builds the scene in a fixed order: ground, iso layer, fixed map elements, then the map JSON,
     * controls, goals and labels. The map must be parsed before the control layer and labels,
     * since they read localPlayer and the goals it creates. onProgressUpdate(1f) is called after
     * each stage.
     */
    public GameScene(JSONObject map, ProgressCallback progressCallback) {

        // view-port initialization
        cameraNode.addAction(cameraAction);

        Sprite ground = new Sprite(Utilities.getScaledBitmap(R.drawable.ground_png_8, GameData.terrainScale,
                GameData.terrainScale));
        ground.setAnchorPoint(0f, 0f);
        ground.setPosition(0f, 0f);
        // The ground bitmap sets the world size: the iso layer is sized to it and the viewport
        // limits are derived from it.
        addChild(ground, 0);
        progressCallback.onProgressUpdate(1f);

        if (GameData.isMapEditor) {
            Sprite gridSprite = new Sprite(Utilities.getScaledBitmap(R.drawable.grid, GameData.terrainScale,
                    GameData.terrainScale));
            gridSprite.setAnchorPoint(0f, 0f);
            gridSprite.setPosition(0f, 0f);
            addChild(gridSprite, 0);
        }

        isoLayer = new IsoLayer(ground.getWidth(), ground.getHeight());
        isoLayer.setAnchorPoint(0f, 0f);
        isoLayer.setPosition(0f, 0f);
        addChild(isoLayer, 1);
        progressCallback.onProgressUpdate(1f);

        minViewportX = 0f;
        // Viewport may scroll from 0 to ground size minus viewport size; for a 2000-wide ground
        // and an 800-wide viewport, x stays in 0..1200.
        maxViewportX = ground.getWidth() - viewport.getWidth();
        minViewportY = 0f;
        maxViewportY = ground.getHeight() - viewport.getHeight();

        // fixed map elements: train station, train and mountain
        isoLayer.isoSpace.startBatch();
        isoLayer.grid.createWalkableTiles();
        // The station is always placed at tile (13, 10) before any map content, so map structures
        // are laid out around it.
        isoLayer.trainStation = (Building) isoLayer.createStructure(13, 10, StructureDictionary.BUILDING_STATION, false, true, Structure.STATUS_NORMAL, null);
        isoLayer.addStructure(isoLayer.trainStation);
        train = isoLayer.addTrain();
        isoLayer.addMountain();
        isoLayer.isoSpace.commitBatch();
        progressCallback.onProgressUpdate(1f);

        parseMap(map);
        progressCallback.onProgressUpdate(1f);

        controlLayer = new ControlLayer(this);
        viewport.addChild(controlLayer);
        progressCallback.onProgressUpdate(1f);

        // Every player, including the AI, gets each goal's starting value computed from the iso
        // layer.
        for (Player p : players.values()) {
            for (Goal g : goals.values()) {
                p.initGoalValue(g, isoLayer);
            }
        }
        progressCallback.onProgressUpdate(1f);

        // Without goals no carousel is made, which also disables the one-second tick in
        // scheduleEvents.
        if (goals.size() > 0) {
            goalCarousel = new GoalCarousel(localPlayer);
            controlLayer.addGoalCarousel(goalCarousel);
            for (Goal g : goals.values()) {
                goalCarousel.addGoal(g);
                goalCarousel.refreshGoalPanel(g);
            }
            goalCarousel.animateNextPanel();
        }
        progressCallback.onProgressUpdate(1f);

        cashLabel.setValue(localPlayer.getCash());
        controlLayer.addCashLabel(cashLabel);
        // The happiness label exists only on maps with a happiness goal; updateHappinessLabel does
        // nothing otherwise.
        if (goals.containsKey(Goal.makeGoalId(Goal.GOAL_HAPPINESS))) {
            happinessLabel = new HappinessLabel(0, GameActivity.cartoonFont, (int) (26 * GameData.terrainScale),
                    Color.WHITE, Color.BLACK);
            updateHappinessLabel();
            controlLayer.addHappinessLabel(happinessLabel);
        }
        progressCallback.onProgressUpdate(1f);

        if (!GameActivity.sharedPreferences.getBoolean("hint_shown", false)) {
            controlLayer.showHint();
        }
        // The editor never starts a day, so no day dialog, spawning or train schedule runs there.
        if (!GameData.isMapEditor) {
            startNewDay();
        }
        progressCallback.onProgressUpdate(1f);
    }

    public final IsoLayer getIsoLayer() {
        return isoLayer;
    }

    public final ControlLayer getControlLayer() {
        return controlLayer;
    }

    public final int getInterfaceMode() {
        return interfaceMode;
    }

    public final boolean canMoveObjects() {
        return canMove;
    }

    public final boolean canBuildRoad() {
        return canBuildRoad;
    }

    /**
     * Adds the recurring events this scene needs; each is conditional on the feature it serves
     * existing.
     */
    @Override
    protected void scheduleEvents() {
        super.scheduleEvents();

        if (goalCarousel != null) {
            addScheduledEvent(EVENT_TICK_ONE_SEC, 1000);
        }

        // AI movement check
        if (autoPlayer != null) {
            addScheduledEvent(EVENT_AUTO_PLAYER, GameData.AI_MOVE_PERIOD[difficulty]);
        }

        // officers' movement
        if (!GameData.isMapEditor) {
            addScheduledEvent(EVENT_INIT, 500);
        }
    }

    @Override
    protected void receiveEvent(int eventCode, long totalTime, long deltaTime, float alpha) {
        super.receiveEvent(eventCode, totalTime, deltaTime, alpha);

        switch (eventCode) {
            case EVENT_INIT :
                removeScheduledEvent(EVENT_INIT);
                isoLayer.kickStartOfficers();
                break;
            case EVENT_SPAWN:
                // Spawning continues while either source has work; once both are empty (or the
                // game is over) the event stops and the train starts leaving.
                if ((spawnQueueSize > 0 || cinemas.size() > 0) && ! gameOver) {
                    boolean cinemaTurn;

                    // When store shoppers remain, about half the turns go to stores; when none
                    // remain every turn is a cinema turn, and the line after cancels cinema turns
                    // if no cinema is queued.
                    if (!(Math.random() > 0.5) && spawnQueueSize > 0) {
                        cinemaTurn = false;
                    } else {
                        cinemaTurn = true;
                    }
                    cinemaTurn = cinemaTurn & cinemas.size() > 0;

                    if (cinemaTurn) {
                        Cinema firstCinema = cinemas.elementAt(0);
                        // Capacity is measured once per cinema, on its first turn.
                        if (cinemaGoerCount == -1) {
                            cinemaGoerCount = 0;
                            cinemaCapacity = firstCinema.estimateAvailableCapacity();
                        }
                        // Example: capacity 2 gives two spawns on two cinema turns, and the third
                        // cinema turn drops the cinema without spawning.
                        if (cinemaCapacity > cinemaGoerCount) {
                            spawnShopper(firstCinema);
                            cinemaGoerCount++;
                        } else {
                            cinemas.removeElementAt(0);
                            cinemaGoerCount = -1;
                        }
                    } else {
                        // getNextSaleStore may return null, in which case spawnShopper sends the
                        // shopper to the next store by itself.
                        spawnShopper(isoLayer.getNextSaleStore(null));
                        spawnQueueSize--;
                    }
                } else {
                    removeScheduledEvent(EVENT_SPAWN);
                    train.startDepartureSequence();
                }
                break;
            case EVENT_TICK_ONE_SEC:
                updateTrainCountdown(train.getTimeLeft());
                updateHappinessLabel();
                updateCashLabel();
                break;
            case EVENT_AUTO_PLAYER:
                // While the game is over or the day dialog is open the event is left scheduled and
                // the turn is skipped.
                if (!gameOver && !endDayDialogActive) {
                    removeScheduledEvent(EVENT_AUTO_PLAYER);
                    // The AI gets a flag telling it whether the local player is idle; while the
                    // player places a structure or road the AI is rechecked every second.
                    autoPlayer.doPlayerLogic(isoLayer, (newStructure == null && focusTile == null));
                    addScheduledEvent(EVENT_AUTO_PLAYER, (newStructure == null && focusTile == null) ? GameData.AI_MOVE_PERIOD[difficulty] : 1000);
                }
                break;
            case EVENT_WIN_SOUND:
                removeScheduledEvent(EVENT_WIN_SOUND);
                SoundFactory.playSound(GameActivity.SOUND_YOU_WON);
                break;
        }
    }

    /**
     * Input goes first to the scene's base handler and the control layer (which also stop camera
     * following), then to the goal carousel in normal mode, and only then to the map. The event is
     * always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (super.onTouchEvent(event)) {
            detachCameraNode();
            return true;
        }
        if (controlLayer.onTouchEvent(event)) {
            detachCameraNode();
            return true;
        }
        if (interfaceMode == MODE_NORMAL  && goalCarousel != null && goalCarousel.onTouchEvent(event)) {
            return true;
        }

        int actionCode = event.getAction();


        // Screen coordinates become scene coordinates so they match tile and object positions.
        float x = toSceneX(event.getX());
        float y = toSceneY(event.getY());

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moveDetected = false;
                // At touch-down the dragged item starts following: the structure remembers its
                // start position and the focus tile jumps under the finger.
                if (newStructure != null) {
                    structureDownX = isoLayer.isoSpace.getSceneX(newStructure.getIsoX(), newStructure.getIsoY());
                    structureDownY = isoLayer.isoSpace.getSceneY(newStructure.getIsoX(), newStructure.getIsoY());
                    attachCameraNode(x, y);
                } else if (focusTile != null) {
                    moveFocusTileTo(x, y - tileFingerOffset);
                    attachCameraNode(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - downX;
                float dy = y - downY;

                if (newStructure != null) {
                    // The structure follows the finger by the same delta from its start position,
                    // snapped to the tile under that point.
                    float nx = structureDownX + dx;
                    float ny = structureDownY + dy;
                    int col = isoLayer.isoSpace.getTileCol(nx, ny);
                    int row = isoLayer.isoSpace.getTileRow(nx, ny);
                    newStructure.setGridPosition(col, row);
                    moveCameraNode(x, y);
                } else if (focusTile != null) {
                    moveFocusTileTo(x, y - tileFingerOffset);
                    moveCameraNode(x, y);
                } else {
                    // Panning begins only after either axis exceeds the move threshold, so small
                    // jitter still counts as a tap.
                    if (!moveDetected && (Math.abs(dx) > ScreenManager.moveThreshold || Math.abs(dy) > ScreenManager.moveThreshold)) {
                        moveDetected = true;
                    }
                    if (moveDetected) {
                        // The viewport moves opposite to the finger so the map appears dragged
                        // with it.
                        setViewportPosition(viewport.getSceneX() - dx, viewport.getSceneY() - dy);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (interfaceMode) {
                    case MODE_DEMOLITION:
                        // A tap on a robber in demolition mode captures it instead of marking
                        // anything.
                        if (!moveDetected) {
                            IsoObject obj = isoLayer.getIsoObjectAt(x, y);
                            if (obj instanceof Robber) {
                                Robber robber = (Robber) obj;
                                robber.captureBy(localPlayer);
                            } else {
                                toggleRemovalFlag(isoLayer.getIsoObjectAt(x, y));
                            }
                        }
                        break;
                    case MODE_MOVE:
                        if (!moveDetected) {
                            initMove(isoLayer.getIsoObjectAt(x, y));
                        }
                        break;
                    case MODE_NORMAL:
                        // The first release after placing the focus tile fixes the road's origin,
                        // provided that tile is not blocked; later drags stretch the blueprint
                        // from it.
                        if (focusTile != null) {
                            detachCameraNode();
                            if (originTile == null && ! isoLayer.grid.isBlocked(focusTile.getFirstCol(), focusTile.getFirstRow())) {
                                originTile = isoLayer.addRoadTile(focusTile.getFirstCol(), focusTile.getFirstRow(), false);
                            }
                        } else if (!moveDetected && newStructure == null) {
                            IsoObject obj = isoLayer.getIsoObjectAt(x, y);
                            if (obj instanceof Structure) {
                                Structure selected = (Structure) obj;
                                // Any tapped structure has its 2D node made visible.
                                selected.node2d.visible = true;
                            }
                            if (obj instanceof Store) {
                                Store s = (Store) obj;
                                // The store screen opens only for regular stores that are built,
                                // settled and not awaiting demolition.
                                if (s.isRegularStore() && !s.isUnderConstruction()
                                        && s.isSettled() && !s.isWaitingToBeDestroyed()) {
                                    Director.pushScene(new StoreControlScene(s));
                                }
                            }
                            if (obj instanceof PoliceStation) {
                                PoliceStation ps = (PoliceStation) obj;
                                // Hiring is offered only for the local player's finished, settled
                                // station that is not awaiting demolition; the workshop check
                                // below follows the same rule.
                                if (!ps.isUnderConstruction() && ps.isSettled() && !ps.isWaitingToBeDestroyed()
                                        && localPlayer.equals(ps.player)) {
                                    ps.showHiringDialog();
                                }
                            }
                            if (obj instanceof Robber) {
                                Robber robber = (Robber) obj;
                                robber.captureBy(localPlayer);
                            }
                            if (obj instanceof Workshop) {
                                Workshop w = (Workshop) obj;
                                if (!w.isUnderConstruction() && w.isSettled() && !w.isWaitingToBeDestroyed()
                                        && localPlayer.equals(w.player)) {
                                    w.showHiringDialog();
                                }
                            }
                        }
                        break;
                }
                break;
        }

        return true;
    }

    /**
     * Handles keys after the base class and the control layer; Back opens the exit dialog and, in
     * debug mode, C forces a win.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (super.onKeyDown(keyCode, event)) {
            return true;
        }

        if (controlLayer.onKeyDown(keyCode, event)) {
            return true;
        }

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                return true;
        }

        if (GameActivity.DEBUG_MODE) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_C:
                    triggerPlayerWin();
                    return true;
            }
        }

        return false;
    }

    /**
     * Guarded so the iso layer is paused only once, together with the scene.
     */
    @Override
    protected void pause() {

        if (!isPaused()) {
            super.pause();
            isoLayer.pause();
        }
    }

    /**
     * Stays paused while the exit dialog is shown; the dialog result clears the flag before
     * resuming.
     */
    @Override
    protected void resume() {

        if (isPaused() && !isExitDialogShown) {
            super.resume();
            isoLayer.resume();
        }
    }

    /**
     * Not offered after the game ends or while the day dialog is up; otherwise it shows the dialog
     * with the day number and pauses the game.
     */
    public void showExitDialog() {

        if (!gameOver && !endDayDialogActive) {
            String text = String.format(TextFactory.getString(R.string.conf_cancel_game), dayCount);
            String[] options = {TextFactory.getString(R.string.choice_resume), TextFactory.getString(R.string.choice_exit)};
            SimpleDialog dialog = new SimpleDialog(DIALOG_CANCEL, this, GameActivity.dialogBgNSD,
                    GameActivity.cartoonFont, (int) (20 * ScreenManager.scaleFactor),
                    GameActivity.dialogHeaderNSD, TextFactory.getString(R.string.game_paused), Color.BLACK);
            dialog.addButtons(R.drawable.dialog_btn, options, Color.BLACK, Color.WHITE);
            dialog.addMessage(text, Color.WHITE, true);
            dialog.setPosition(controlLayer.getWidth() / 2f, controlLayer.getHeight() / 2f);
            // Shown as a modal receiver at z-order 10 above the control layer.
            addModalInputReceiver(dialog, controlLayer, 10);
            isExitDialogShown = true;
            pause();
        }
    }

    /**
     * Toggles an object's place in the demolition list and returns whether it did. Fixed
     * structures, structures of other players and objects that are neither structure nor road are
     * refused; roads only when in the editor or when the map allows destroying roads.
     */
    private boolean toggleRemovalFlag(IsoObject obj) {

        if (obj != null) {
            if (obj instanceof Structure) {
                Structure structure = (Structure) obj;
                if (structure.data.isFixedStructure) {
                    return false;
                }
                if (! localPlayer.equals(structure.player)) {
                    return false;
                }
            } else if (obj instanceof RoadTile) {
                if (!GameData.isMapEditor && !canDestroyRoad) {
                    return false;
                }
            } else { // not a road nor a structure
                return false;
            }
            if (obj.isMarkedForRemoval()) {
                demolitionList.remove(obj);
                obj.setRemovalFlag(false);
            } else {
                demolitionList.add(obj);
                obj.setRemovalFlag(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Picks up an owned, non-fixed structure for moving; it becomes newStructure only if the iso
     * layer accepts the move, and nothing happens while another structure is pending.
     */
    private void initMove(IsoObject obj) {

        if (newStructure != null) {
            return;
        }
        if (obj instanceof Structure) {
            Structure structure = (Structure) obj;
            if (structure.data.isFixedStructure) {
                return;
            }
            if (! localPlayer.equals(structure.player)) {
                return;
            }
            if (isoLayer.initMove(structure)) {
                newStructure = structure;
            }
        }
    }

    /**
     * Creates the structure at the tile under the viewport centre, owned by the local player, and
     * shows it right away; cost is charged only on confirm.
     */
    public void startNewStructure(int structureType) {

        if (newStructure == null) {
            TilePosition center = getCenterTile();
            newStructure = isoLayer.createStructure(center.col, center.row, structureType, false, false, Structure.STATUS_NORMAL, localPlayer);
            isoLayer.addStructure(newStructure);

            controlLayer.activateConfirmButtons(true, true);

        }
    }

    /**
     * Places a single road tile with a focus arrow at the viewport centre; the origin is set on
     * the first release in onTouchEvent.
     */
    public void startNewRoad() {

        if (focusTile == null) {
            TilePosition center = getCenterTile();
            focusTile = isoLayer.addRoadTile(center.col, center.row, false);
            focusTile.addFocusArrow();
        }
    }

    public void startDemolitionMode() {
        interfaceMode = MODE_DEMOLITION;
    }

    public void startMoveMode() {
        interfaceMode = MODE_MOVE;
    }


    /**
     * Applies the pending action of the current mode and returns false when a structure cannot
     * settle where it is, leaving it in place so the player can move it. In move mode the mode
     * stays MODE_MOVE on failure.
     */
    public boolean onConfirmReceived() {

        boolean success = true;

        switch (interfaceMode) {
            case MODE_MOVE:
                if (newStructure != null) {
                    if (! processNewStructure(false)) {
                        success = false;
                        break;
                    }
                }
                if (success) {
                    interfaceMode = MODE_NORMAL;
                }
                break;
            case MODE_DEMOLITION:
                processDemolitionList(true);
                interfaceMode = MODE_NORMAL;
                break;
            case MODE_NORMAL:
                if (focusTile != null) {
                    // The game is paused while the road is settled and path caches cleared, so
                    // nothing walks using stale paths meanwhile.
                    pause();
                    isoLayer.settleRoadBlueprint(originTile, focusTile);
                    originTile = null;
                    focusTile = null;
                    // New road changes walkable paths, so cached paths are dropped.
                    isoLayer.grid.clearPathCache();
                    resume();
                }
                if (newStructure != null) {
                    if (! processNewStructure(true)) {
                        success = false;
                    }
                }
                break;
        }

        return success;
    }

    /**
     * confirm is true for a newly bought structure and false for a moved one. A bought structure
     * starts construction for its full time (or clears path caches at once if it has no
     * construction stage) and its cost is charged; a move costs nothing. Returns false, keeping
     * newStructure, if it cannot settle.
     */
    private boolean processNewStructure(boolean confirm) {

        if (newStructure.canSettle()) {
            if (confirm) {
                if (newStructure.hasConstructionStage()) {
                    newStructure.startConstruction(newStructure.getFullConstructionTime());
                } else {
                    isoLayer.grid.clearPathCache();
                }
                // Charged through increasePlayerCash so the cash goal follows the payment.
                increasePlayerCash(newStructure.getPlayer(), -newStructure.data.cost);
                updateCashLabel();
            } else {
                isoLayer.grid.clearPathCache();
            }
            isoLayer.settleStructure(newStructure);
            newStructure = null;
        } else {
            return false;
        }

        return true;
    }

    public void flipNewStructure() {

        if (newStructure != null) {
            newStructure.setMirror(!newStructure.isMirror());
        }
    }

    /**
     * Undoes the pending action of the current mode and always returns to MODE_NORMAL.
     */
    public void onCancelReceived() {

        switch (interfaceMode) {
            case MODE_MOVE:
                if (newStructure != null) {
                    // A moved structure goes back to where it was instead of being removed.
                    isoLayer.cancelMove(newStructure);
                    newStructure = null;
                }
                interfaceMode = MODE_NORMAL;
                break;
            case MODE_DEMOLITION:
                processDemolitionList(false);
                interfaceMode = MODE_NORMAL;
                break;
            case MODE_NORMAL:
                if (newStructure != null) {
                    isoLayer.removeStructure(newStructure);
                    newStructure = null;
                }
                // When an origin exists the whole blueprint is removed and focusTile is cleared,
                // so the lone-tile branch below is skipped.
                if (originTile != null) {
                    isoLayer.removeRoadBlueprint(originTile, focusTile);
                    originTile = null;
                    focusTile = null;
                }
                if (focusTile != null) {
                    isoLayer.removeRoadTile(focusTile);
                    focusTile = null;
                }
                break;
        }
    }

    /**
     * With confirm the marked roads and structures are removed in one isoSpace batch; either way
     * their flags are cleared and the list is emptied.
     */
    private void processDemolitionList(boolean confirm) {

        if (confirm) {
            isoLayer.isoSpace.startBatch();
        }
        for (int i = 0; i < demolitionList.size(); i++) {
            IsoObject entity = demolitionList.elementAt(i);
            if (confirm) {
                if (entity instanceof Structure) {
                    isoLayer.removeStructure((Structure)entity);
                }
                if (entity instanceof RoadTile) {
                    isoLayer.removeRoadTile((RoadTile)entity);
                }
            }
            entity.setRemovalFlag(false);
        }
        if (confirm) {
            isoLayer.isoSpace.commitBatch();
        }
        demolitionList.removeAllElements();
    }

    /**
     * Returns the grid tile under the centre of the viewport, used as the start point for new
     * structures and roads.
     */
    private TilePosition getCenterTile() {

        float x = viewport.getSceneX() + viewport.getWidth()/2f;
        float y = viewport.getSceneY() + viewport.getHeight()/2f;
        int col = isoLayer.isoSpace.getTileCol(x, y);
        int row = isoLayer.isoSpace.getTileRow(x, y);
        return isoLayer.grid.getTilePosition(col, row);
    }

    /**
     * Skips work when the tile is unchanged; before an origin exists it moves the lone tile,
     * afterwards it reshapes the blueprint from the origin to the new tile.
     */
    private void moveFocusTileTo(float x, float y) {

        int col = isoLayer.isoSpace.getTileCol(x, y);
        int row = isoLayer.isoSpace.getTileRow(x, y);

        if (focusTile.getFirstCol() == col && focusTile.getFirstRow() == row) {
            return;
        }

        if (originTile == null) {
            focusTile.setGridPosition(col, row);
        } else {
            isoLayer.repositionRoadBlueprint(originTile, focusTile, col, row);
        }
    }

    /**
     * Sets up a spawning batch: store shoppers, the cinemas to fill, and the cash each shopper
     * carries, then starts EVENT_SPAWN.
     */
    public void spawnShoppers() {
        int maxShoppers = GameData.MAX_SHOPPERS;
        int totalCapacity = isoLayer.getTotalCapacity();
        int actualCapacity = Math.min(maxShoppers, totalCapacity);
        int currentShoppers = isoLayer.getShopperCount();
        // The spawn count is capped by capacity (at most 100) minus the shoppers already present,
        // and never exceeds BATCH_SIZE, 75. For example, capacity 120 with 30 present gives
        // min(100-30, 75) = 70. The result can be zero or negative, which the spawn event treats
        // as nothing queued.
        spawnQueueSize = Math.min(actualCapacity - currentShoppers, GameData.BATCH_SIZE);
        cinemas = isoLayer.getCinemas();
        // -1 makes the first cinema turn estimate the head cinema's capacity.
        cinemaGoerCount = -1;

        // calculate wallet size
        int playerBasket = isoLayer.shoppingBasketSize(localPlayer);
        int autoBasket = isoLayer.shoppingBasketSize(autoPlayer);
        Player other = players.get("none");
        int otherBasket = 0;
        if (other != null) {
            otherBasket = isoLayer.shoppingBasketSize(other);
        }
        // Each shopper carries the largest basket size among the local, AI and "none" players;
        // baskets 40, 55 and 0 give 55.
        walletContent = Math.max(
                Math.max(playerBasket, autoBasket),
                otherBasket
        );

        addScheduledEvent(EVENT_SPAWN, 500);
    }

    /**
     * Spawns a shopper at column 13 and a random row from 2 to 4, with a full wallet, starting
     * from the station's cross tile.
     */
    private void spawnShopper(Building target) {
        Shopper shopper = (Shopper) isoLayer.addPerson(13, 2 + (int)(Math.random() * 3d), PeopleDictionary.getRandomShopperId());
        shopper.setWalletSize(walletContent);
        shopper.setCash(walletContent);
        if (target == null) {
            shopper.goToNextStore(isoLayer.grid.getTrainStationCrossTile());
        } else {
            // A shopper with a given target goes straight there; opportunistic paths are turned
            // off so it does not stop elsewhere.
            shopper.goToBuilding(target, isoLayer.grid.getTrainStationCrossTile());
            shopper.useOpportunisticPaths = false;
        }
    }

    /**
     * Uses the player with this id from the map, or creates one: in the editor a neutral player
     * with Integer.MAX_VALUE cash, otherwise a human player with the starting cash for this map
     * and difficulty. A created player is added to players so it is saved with the map.
     */
    public void initLocalPlayer(String id) {

        localPlayer = players.get(id);
        if (localPlayer == null) {
            if (GameActivity.DEBUG_MODE) {
                System.out.println("WARNING: this map doesn't belong to the last player");
            }
            if (GameData.isMapEditor) {
                localPlayer = new Player(Player.PLAYER_NEUTRAL, id);
                localPlayer.setCash(Integer.MAX_VALUE);
            } else {
                localPlayer = new Player(Player.PLAYER_HUMAN, id);
                localPlayer.setCash(GameData.mapHumanStartingCash[mapIndex][difficulty]);
            }
            players.put(id, localPlayer);
        }
    }

    /**
     * Returns false when either player is missing instead of comparing.
     */
    public boolean isLocalPlayer(Player p) {
        if (p == null || localPlayer == null) {
            return false;
        }
        return p.equals(localPlayer);
    }

    /**
     * Uses the map's "auto" player if present, so a saved game keeps its cash; only a newly
     * created AI gets the table's starting cash.
     */
    private void initAutoPlayer() {

        autoPlayer = players.get("auto");
        if (autoPlayer == null) {
            autoPlayer = new Player(Player.PLAYER_AI, "auto");
            players.put("auto", autoPlayer);
            autoPlayer.setCash(GameData.mapAiStartingCash[mapIndex][difficulty]);
        }
    }

    /**
     * Shorthand for goals without a subject; productCode 0 is passed.
     */
    public synchronized void changeGoalValueBy(int goalCode, int delta, Player targetPlayer) {
        changeGoalValueBy(goalCode, 0, delta, targetPlayer);
    }

    public synchronized void changeGoalValueBy(int goalCode, int productCode, int deltaValue, Player targetPlayer) {
        changeGoalValue(goalCode, productCode, deltaValue, targetPlayer, true);
    }

    /**
     * Updates every goal of type goalCode for targetPlayer, adding value when updateGoalValue is
     * true and setting it otherwise. For the local player it refreshes changed panels, plays a
     * sound when a goal first becomes complete, and triggers the win once every goal is complete.
     */
    public synchronized void changeGoalValue(int goalCode, int productCode, int value, Player targetPlayer, boolean updateGoalValue) {

        // A structure without an owner (as loaded with an unknown player id) counts for no one.
        if (gameOver || targetPlayer == null) {
            return;
        }

        // A map without goals can never be won here, since the flag starts false.
        boolean allGoalsComplete = goals.size() > 0;
        for (Entry<Integer, Goal> en : goals.entrySet()) {
            Goal g = en.getValue();

            boolean match = g.type == goalCode;
            // these goal types also have to match the subject
            if (g.type == Goal.GOAL_EMPLOYEES || g.type == Goal.GOAL_STRUCTURES) {
                // Example: an employees goal with subjectId 4 changes only when productCode is 4.
                match = match && (g.subjectId == productCode);
            }

            int goalValue = targetPlayer.getGoalValue(g.id);
            boolean isNewGoalAchievement = false;

            if (match) { // goal type matches

                int newGoalValue = updateGoalValue ? goalValue + value : value;

                if (newGoalValue != goalValue) {  // value has changed
                    // success only if previous goal was not met
                    if (!g.isComplete(goalValue) && g.isComplete(newGoalValue)) {
                        isNewGoalAchievement = true;
                    }
                    targetPlayer.setGoalValue(g.id, newGoalValue);
                    goalValue = newGoalValue;
                } else {
                    // An unchanged value is treated as no match, so its panel is not refreshed.
                    match = false;
                }
            }

            // refresh only if target is local player
            if (targetPlayer.equals(localPlayer)) {
                if (match && goalCarousel != null) {
                    goalCarousel.refreshGoalPanel(g);
                }
                if (!g.isComplete(goalValue)) {
                    allGoalsComplete = false;
                } else if (isNewGoalAchievement) {
                    SoundFactory.playSound(GameActivity.SOUND_GOAL_ACHIEVED);
                }
            }
        }

        if (allGoalsComplete && targetPlayer.equals(localPlayer) && !gameOver) {
            triggerPlayerWin();
        }
    }

    /**
     * Ends the game as a win: further goal and spawn work stops, the train and remaining people
     * are removed, and the end screen is shown at z-order 100 with the XP from before the award.
     */
    private void triggerPlayerWin() {
        gameOver = true;
        train.stopTrainService();
        isoLayer.removeRemainingPeople();
        // The saved game is erased on a win. XP and completion are granted only on the first win
        // of this map and difficulty, and the XP gained is difficulty + 1.
        GameData.eraseSavedGame(mapGroup, mapIndex, difficulty);
        // Read before the award so the end screen can list items unlocked by it.
        int previousXP = GameData.getPlayerXP();
        if (! GameData.isCompleted(mapIndex, difficulty)) {
            GameData.setCompleted(mapIndex, difficulty);
            GameData.saveMapStatus(localPlayer.getId());
            increasePlayerXP(difficulty);
        }
        addModalInputReceiver(new EndGameLayer(true, previousXP), controlLayer, 100);
    }

    private void increasePlayerXP(int deltaXp) {
        GameData.increasePlayerXP(deltaXp);
    }

    /**
     * Cash and the cash goal move together; costs are passed as negative deltas.
     */
    public void increasePlayerCash(Player target, int delta) {
        target.addCash(delta);
        changeGoalValueBy(Goal.GOAL_CASH, delta, target);
    }

    /**
     * Shows the local player's happiness goal value when the label exists.
     */
    public void updateHappinessLabel() {
        if (happinessLabel != null) {
            int goalId = Goal.makeGoalId(Goal.GOAL_HAPPINESS);
            int happiness = localPlayer.getGoalValue(goalId);
            happinessLabel.setLevel(happiness);
        }
    }

    public void updateCashLabel() {
        cashLabel.setValue(localPlayer.getCash());
    }

    public void updateTrainCount(int trainCount) {
        if (goalCarousel != null) {
            goalCarousel.setTrainCount(trainCount);
        }
    }

    public void updateTrainCountdown(int remainingSeconds) {
        if (goalCarousel != null) {
            goalCarousel.updateTrainCountdown(remainingSeconds);
        }
    }

    /**
     * Adds the camera node once and moves it to the touch point; repeated calls only move it.
     */
    private void attachCameraNode(float x, float y) {
        cameraNode.setPosition(x, y);
        if (!hasChild(cameraNode)) {
            addChild(cameraNode);
        }
    }

    private void moveCameraNode(float x, float y) {
        cameraNode.setPosition(x, y);
    }

    private void detachCameraNode() {
        removeChild(cameraNode);
    }

    // --------------------------------------------------------------------
    // NEW DAY LOGIC
    // --------------------------------------------------------------------

    public synchronized void startNewDay() {

        if (dayCount < maxDays && ! gameOver) {
            // Salary flags are reset for each new day.
            isoLayer.resetSalaryFlags();

            // Day 0 is a fresh map, so there is nothing to save and no day-finished sound; every
            // later call saves first, including the constructor's call on a saved game.
            if (dayCount != 0) {
                saveMap();
                SoundFactory.playSound(GameActivity.SOUND_DAY_FINISHED);
            }

            dayCount++;
            if (goalCarousel != null) {
                goalCarousel.setDayLabel(dayCount, maxDays);
            }
            showDayEndDialog(false);


        } else if (!gameOver) {
            gameOver = true;
            addModalInputReceiver(new EndGameLayer(false, GameData.getPlayerXP()), controlLayer, 100);
        }
    }

    /**
     * Opens the start-of-day dialog and blocks the AI and the exit dialog until its result
     * arrives.
     */
    private void showDayEndDialog(boolean isZero) {

        endDayDialogActive = true;
        DayEndDialog dialog = new DayEndDialog(DIALOG_DAY_END, this, GameActivity.dialogBgNSD, GameActivity.cartoonFont, (int) (19 * ScreenManager.scaleFactor));
        dialog.init(goals, localPlayer, maxDays, dayCount, isZero);
        dialog.setPosition(controlLayer.getWidth() / 2f, controlLayer.getHeight() / 2f);
        addModalInputReceiver(dialog, controlLayer, 10);
    }

    /**
     * Rating prompt at z-order 101, above the end screen at 100.
     */
    private void showRatingDialog() {
        SimpleDialog dialog = new SimpleDialog(DIALOG_RATE_ME, this, GameActivity.dialogBgNSD,
                                               GameActivity.cartoonFont, (int) (19 * ScreenManager.scaleFactor),
                                               GameActivity.dialogHeaderNSD, TextFactory.getString(R.string.rate_header), Color.BLACK);
        dialog.addButtons(R.drawable.dialog_btn, new String[]{TextFactory.getString(R.string.choice_rate), TextFactory.getString(R.string.choice_later)}, Color.BLACK, 1);
        dialog.addMessage(TextFactory.getString(R.string.rate_text), Color.WHITE, true);
        dialog.setPosition(controlLayer.getWidth()/2f, controlLayer.getHeight()/2f);
        addModalInputReceiver(dialog, controlLayer, 101);
    }

    /**
     * Closes the top modal receiver first, then acts on which dialog answered.
     */
    @Override
    public void onDialogResult(int tag, int buttonChoice) {

        removeModalInputReceiver();
        switch (tag) {
            case DIALOG_DAY_END:
                if (buttonChoice == 1) {
                    endDayDialogActive = false;
                    // Day 1 uses trainSchedule[0]; when the map has fewer entries than days, the
                    // train keeps its previous schedule. The map's train count is adjusted by the
                    // table value for this map and difficulty.
                    if (trainSchedule != null && trainSchedule.length > dayCount - 1) {
                        Train.TrainSchedule schedule = trainSchedule[dayCount-1];
                        int difficultyAdjustment = GameData.mapTrainCountAdjustment[mapIndex][difficulty];
                        train.initTrainSchedule(schedule.trainInterval, schedule.trainCount + difficultyAdjustment);
                    }
                } else {
                    Director.replaceScene(new MapSelectorScene(shade));
                }
                break;
            case DIALOG_CANCEL:
                // Cleared before resume so the resume guard lets the game continue.
                isExitDialogShown = false;
                if (buttonChoice == 1) {
                    // The editor saves its map on exit; a game is saved only at day changes.
                    if (GameData.isMapEditor) {
                        saveMap();
                    }
                    Director.replaceScene(new MapSelectorScene(shade));
                } else {
                    resume();
                }
                break;
            case DIALOG_RATE_ME:
                if (buttonChoice == 0) {
                    GameActivity.prefEditor.putBoolean("has_rated", true);
                    GameActivity.prefEditor.commit();
                    GameActivity.goToMarket();
                }
                Director.replaceScene(new MapSelectorScene(shade));
                break;
        }
    }

    // ------------------------------------------------------------------------
    // MAP SERIALIZATION
    // ------------------------------------------------------------------------

    private void parseMap(JSONObject mapJSON) {

        if (mapJSON == null) {
            return;
        }

        // map properties
        try {
            parseMapHeader(mapJSON);
        } catch (JSONException e) {
            if (GameActivity.DEBUG_MODE) {
                System.out.println("WARNING: couldn't load map header. "+e.toString());
            }
        }

        // players
        try {
            createPlayersFromJSON(mapJSON);
        } catch (JSONException e) {
            if (GameActivity.DEBUG_MODE) {
                System.out.println("WARNING: couldn't load players from this map. "+e.toString());
            }
        }
        // The editor always works as the "none" player; a game uses the last player id, creating
        // that player if the map lacks it.
        String lastPlayer = GameData.isMapEditor ? "none" : GameData.getLastPlayerId();
        initLocalPlayer(lastPlayer);

        if (! GameData.isMapEditor) {
            initAutoPlayer();
        }

        // goals
        try {
            createGoalsFromJSON(mapJSON);
        } catch (JSONException e) {
            if (GameActivity.DEBUG_MODE) {
                System.out.println("WARNING: couldn't load goals from this map. "+e.toString());
            }
        }

        // train
        try {
            createTrainScheduleFromJSON(mapJSON);
        } catch (JSONException e) {
            if (GameActivity.DEBUG_MODE) {
                System.out.println("WARNING: couldn't load train schedile from this map. "+e.toString());
            }
        }

        // map sprites
        isoLayer.createFromJSON(mapJSON);
    }

    /**
     * Saves the iso layer's JSON plus header, goals, trains and players to the file for this
     * group, index and difficulty. Nothing is saved if the iso layer returns null; if adding a
     * section throws, the object is still saved as far as it was filled.
     */
    private void saveMap() {

        JSONObject obj = isoLayer.toJSON();
        if (obj == null) {
            return;
        }
        try {
            obj.put("HEADER", makeJSONHeader());
            obj.put("GOALS", goalsToJSON());
            obj.put("TRAINS", trainScheduleToJSON());
            obj.put("PLAYERS", playersToJSON());
        } catch (JSONException e) {
            if (GameActivity.DEBUG_MODE) {
                System.out.println("ERROR saving map: "+e.toString());
            }
        }

        GameData.saveJSON(obj, GameData.makeSavedGameFileName(mapGroup, mapIndex, difficulty));
    }

    /**
     * days_max and day_count are required: a missing one throws, leaving later fields at their
     * defaults. The other fields are optional with defaults 0, 0.0 and false.
     */
    private void parseMapHeader(JSONObject mapJSON) throws JSONException {

        JSONObject header = mapJSON.optJSONObject("HEADER");
        if (header != null) {
            maxDays = header.getInt("days_max");
            dayCount = header.getInt("day_count");
            difficulty = header.optInt("difficulty", 0);
            mapGroup = header.optInt("map_group", 0);
            mapIndex = header.optInt("map_index", 0);
            robberProbability = (float) header.optDouble("robber_prob", 0.0f);
            canMove = header.optBoolean("can_move");
            canBuildRoad = header.optBoolean("can_build_road");
            canDestroyRoad = header.optBoolean("can_destroy_road");
        }
    }

    /**
     * Optional fields are written only when set, matching the read defaults, so a header
     * round-trips unchanged.
     */
    private JSONObject makeJSONHeader() throws JSONException {

        JSONObject header = new JSONObject();
        header.put("days_max", maxDays);
        header.put("day_count", dayCount);
        header.put("difficulty", difficulty);
        header.put("map_group", mapGroup);
        header.put("map_index", mapIndex);
        if (robberProbability > 0f) {
            header.put("robber_prob", robberProbability);
        }
        if (canMove) {
            header.put("can_move", true);
        }
        if (canBuildRoad) {
            header.put("can_build_road", true);
        }
        if (canDestroyRoad) {
            header.put("can_destroy_road", true);
        }

        return header;
    }

    /**
     * Players are keyed by id, so a repeated id keeps the last entry.
     */
    private void createPlayersFromJSON(JSONObject mapJSON) throws JSONException {

        JSONArray playerArray = mapJSON.optJSONArray("PLAYERS");
        if (playerArray == null) {
            return;
        }

        for (int i = 0; i < playerArray.length(); i++) {
            JSONObject playerObject = playerArray.getJSONObject(i);
            Player player = Player.fromJSON(playerObject);
            players.put(player.getId(), player);
        }
    }

    /**
     * Order follows the Hashtable's iteration, so saved player order is not fixed.
     */
    private JSONArray playersToJSON() throws JSONException {

        JSONArray playerArray = new JSONArray();
        int i = 0;

        for (Player p : players.values()) {
            playerArray.put(i++, p.toJSON());
        }

        return playerArray;
    }

    /**
     * Goals are keyed by their id; a repeated id keeps the last entry.
     */
    private void createGoalsFromJSON(JSONObject obj) throws JSONException {

        JSONArray goalArray = obj.optJSONArray("GOALS");
        if (goalArray == null) {
            return;
        }

        for (int i = 0; i < goalArray.length(); i++) {
            JSONObject o = goalArray.getJSONObject(i);
            Goal g = Goal.fromJSON(o);
            goals.put(g.id, g);
        }
    }

    private JSONArray goalsToJSON() {

        JSONArray goalArray = new JSONArray();

        for (Entry<Integer, Goal> en : goals.entrySet()) {
            goalArray.put(en.getValue().toJSON());
        }

        return goalArray;
    }

    /**
     * Replaces the schedule with one entry per JSON element, indexed by day minus one.
     */
    private void createTrainScheduleFromJSON(JSONObject mapJSON) throws JSONException {

        JSONArray trainArray = mapJSON.optJSONArray("TRAINS");

        if (trainArray == null) {
            return;
        }

        trainSchedule = new Train.TrainSchedule[trainArray.length()];
        for (int i = 0; i < trainArray.length(); i++) {
            JSONObject o = trainArray.getJSONObject(i);
            Train.TrainSchedule s = Train.TrainSchedule.fromJSON(o);
            trainSchedule[i] = s;
        }
    }

    /**
     * Writes an empty array when the map had no schedule.
     */
    private JSONArray trainScheduleToJSON() {

        JSONArray trainArray = new JSONArray();

        if (trainSchedule != null) {
            for (Train.TrainSchedule s : trainSchedule) {
                trainArray.put(s.toJSON());
            }
        }

        return trainArray;
    }

}
