package com.valritor.sp2;

import android.view.MotionEvent;

import com.valritor.nuts.BitmapSurfaceShadow;
import com.valritor.nuts.Host;
import com.valritor.nuts.Node;
import com.valritor.nuts.WorkQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * Base of the game's tests: a GameActivity launched as the host does, the engine reset around
 * each test; for jobs 12-19 a running map, stepped with Host, with helpers to tap it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class OnMap {

	// toolbar slots (Build, Road, Demolish, Move); in confirm state OK, Flip, Back
	static final float SLOT_Y = 33, SLOT_1 = 33, SLOT_2 = 100, SLOT_3 = 167, SLOT_4 = 233;
	// a road's focus tile shows half an inch above the finger
	static final float LIFT = 80;

	GameActivity activity;
	GameScene game;
	IsoLayer layer;
	Player me;

	@Before
	public void launch() {
		Host.reset();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@After
	public void stop() {
		Host.reset();
	}

	/** Starts a map's first day, with path finding and the AI run at once on the tick. */
	void play(int map) throws Exception {
		// The work queue is replaced only after the map is built. From then on, path finding and
		// AI jobs run on the caller's thread, inside the Host.step that queued them.
		game = Play.startMap(map, 0);
		activity.workQueue = new WorkQueue(0) {
			@Override
			public void execute(Runnable r) {
				r.run();
			}
		};
		layer = game.getIsoLayer();
		me = game.localPlayer;
		// Button 1 of the day's first dialog starts the day.
		Games.press(1); // Start
	}

	static void press(Node n) {
		Host.tap(n.getSceneCenterX(), n.getSceneCenterY());
	}

	/**
	 * Down, 50 ms, ten equal moves 20 ms apart, then up at the end point: about 300 ms of touch in
	 * all.
	 */
	static void drag(float x0, float y0, float x1, float y1) {
		Host.touch(MotionEvent.ACTION_DOWN, x0, y0);
		Host.step(50);
		for (int i = 1; i <= 10; i++) {
			Host.touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
			Host.step(20);
		}
		Host.touch(MotionEvent.ACTION_UP, x1, y1);
		Host.step(50);
	}

	/** Screen point at the centre of a tile. */
	float x(int col, int row) {
		float s = layer.isoSpace.getGridStep();
		// A tile's centre is at (col + .5, row + .5) grid steps in iso space. It is projected to
		// the scene, then the viewport's origin is subtracted.
		return layer.isoSpace.getSceneX((col + .5f) * s, (row + .5f) * s) - game.viewport.getSceneX();
	}

	float y(int col, int row) {
		float s = layer.isoSpace.getGridStep();
		return layer.isoSpace.getSceneY((col + .5f) * s, (row + .5f) * s) - game.viewport.getSceneY();
	}

	void tapTile(int col, int row) {
		Host.tap(x(col, row), y(col, row));
	}

	/** Drags a new structure (it starts on the screen's centre tile 27, 2) by whole tiles. */
	void dragBlueprint(int col0, int row0, int col, int row) {
		// The finger moves by the screen offset between the two tiles, so the structure moves by
		// whole tiles.
		drag(500, 300, 500 + x(col, row) - x(col0, row0), 304 + y(col, row) - y(col0, row0));
	}

	/** A finished structure put on the map as a map file's STRUCTURES entry is. */
	<T extends Structure> T put(int id, int col, int row, Player owner) {
		// The assertion fails unless the structure is settled at once. The unchecked cast means
		// the caller's T must match the class the id makes, or the assignment throws.
		Structure s = layer.createStructure(col, row, id, false, true, 0, owner);
		layer.addStructure(s);
		assertTrue(s.isSettled());
		return (T) s;
	}
}
