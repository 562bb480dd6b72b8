/*
 * Tests the engine library under Robolectric on an 800x480 landscape screen, with frames drawn
 * into real bitmaps. Before each test, the statics left by earlier tests are reset, a GameActivity
 * is set up, and a fresh Scene is started with no tick thread, so only Host.step advances it in
 * fixed 16 ms frames. Tests add nodes, actions or receivers to that scene, then drive it with
 * Host.step, Host.touch or direct draw calls. They assert on positions, pixels, sound volumes and
 * queue behaviour. After each test the statics are reset again so nothing leaks into the next one.
 */
package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.valritor.nuts.actions.AccelerateAction;
import com.valritor.nuts.actions.CameraAction;
import com.valritor.nuts.actions.ChangeFpsAction;
import com.valritor.nuts.actions.DampedDropAction;
import com.valritor.nuts.actions.FadeAction;
import com.valritor.nuts.actions.MessageAction;
import com.valritor.nuts.actions.MoveAction;
import com.valritor.nuts.actions.MoveToAction;
import com.valritor.nuts.actions.OscillateAction;
import com.valritor.nuts.actions.PulseAction;
import com.valritor.nuts.actions.RotateAction;
import com.valritor.nuts.actions.ScaleAction;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.grid.GridMap;
import com.valritor.nuts.grid.GridPath;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.grid.TilePosition;
import com.valritor.nuts.isometry.IsoObject;
import com.valritor.nuts.isometry.IsoSpace;
import com.valritor.nuts.widgets.Carousel;
import com.valritor.sp2.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20: the engine's timed actions, BitmapFont, the nine-slice, the particle system, nodes, the
 * carousel, grid paths, iso depth sorting, the work queue, sounds, and a recreated activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

	/**
	 * The scene that Director makes current in launch, so Host.step and Host.touch reach every
	 * node a test adds to it.
	 */
	private Scene scene;
	/**
	 * Kept so the recreation test can pause, stop and destroy the first activity before building a
	 * second one.
	 */
	private ActivityController<GameActivity> controller;

	@Before
	public void launch() {
		// Clears the director, scene stack and view that a previous test may have left in statics,
		// and stops its tick thread when one is running.
		Host.reset();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		scene = new Scene();
		// Replaces the scene without starting the tick thread, so frames advance only when a test
		// calls Host.step.
		Host.start(scene);
	}

	@After
	public void stop() {
		Host.reset();
	}

	/**
	 * Sets the position before attaching the action and adding the node, so the action and the
	 * scene see the node already in place.
	 */
	private Node add(Node n, float x, float y, Action action) {
		n.setPosition(x, y);
		n.addAction(action);
		scene.addChild(n);
		return n;
	}

	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void timedActionsDriveTheirNodesToTheirEndAndCallBack() {
		// Records the node each callback reports for its action, so the loop below can check that
		// every action called back once with its own node.
		final Map<Action, Node> completed = new HashMap<Action, Node>();
		ActionCallback cb = new ActionCallback() {
			public void onActionComplete(Action action, Node node) {
				completed.put(action, node);
			}
		};
		// Has no callback; it moves the node by speedX per second, which gives the roughly 400 px
		// checked at the end.
		Node move = add(new Node(), 0, 0, new MoveAction());
		move.speedX = 100;
		// Starts at y 5; with amplitude 10 its crest is y 15, reached a quarter period in.
		Node osc = add(new Node(), 5, 5, new OscillateAction(10, 1, 0, OscillateAction.VERTICAL));
		// Index matters: nodes[0] starts at (10, 20) to match the MoveToAction's start, and index
		// 6 is cast below to bound the acceleration, so that node stops at y 50 instead of 100.
		Action[] withCallback = {
				new MoveToAction(10, 20, 110, 70, 500, cb), new FadeAction(-510, 0, cb),
				new RotateAction(10, 300, false, 300, cb), new ScaleAction(1, 2, 400, cb),
				new PulseAction(100, 500, 50, cb), new DampedDropAction(0, 100, 0, 10, 0.3f, 100, cb),
				new AccelerateAction(0, 100, cb), new TimerAction(300, 7, cb), new MessageAction(200, "hi", cb)};
		((AccelerateAction) withCallback[6]).setPositionBounds(-1000, -1000, 1000, 50);
		Node[] nodes = new Node[withCallback.length];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = add(new Node(), i == 0 ? 10 : 0, i == 0 ? 20 : 0, withCallback[i]);
		// The RotateAction starts from 10, so the node's angle is set to match before it turns to
		// 300.
		nodes[2].setSceneAngle(10);
		// On the 800x480 screen, centring a node at (1000, 800) puts the viewport at (1000 - 400,
		// 800 - 240) = (600, 560).
		add(new Node(), 1000, 800, new CameraAction());
		// Starting at 40 fps, the action must raise the rate to at least 52 and then remove
		// itself.
		AnimatedSprite anim = (AnimatedSprite) add(new AnimatedSprite(), 0, 0, new ChangeFpsAction());
		anim.setFPS(40);

		// Host.step adds 16 ms until it passes the end, so 250 ms runs 16 frames (256 ms), within
		// the 0.5 tolerance.
		Host.step(250); // a quarter period of the oscillation: at its crest
		assertEquals(15, osc.getY(), 0.5f);
		// The 3.75 s in total outlasts every timed action above, so each should have finished and
		// called back.
		Host.step(3500);

		for (int i = 0; i < nodes.length; i++) {
			assertSame(withCallback[i].getClass().getSimpleName(), nodes[i], completed.get(withCallback[i]));
			assertEquals(0, nodes[i].getActionCount());
		}
		assertEquals(110, nodes[0].getX(), 0);
		assertEquals(70, nodes[0].getY(), 0);
		assertEquals(0, nodes[1].getOpacity(), 0);
		assertEquals(300, nodes[2].getSceneAngle(), 0);
		assertEquals(2, nodes[3].getScale(), 0);
		assertEquals(255, nodes[4].getOpacity(), 0); // the pulse ends on the original opacity
		assertEquals(100, nodes[5].getY(), 0);
		assertEquals(50, nodes[6].getY(), 0);
		assertEquals(400, move.getX(), 40); // 100 px/s for about 3.75 s
		assertEquals(600, scene.viewport.getX(), 0); // the camera centres its node
		assertEquals(560, scene.viewport.getY(), 0);
		assertTrue(anim.getFPS() >= 52);
		assertEquals(0, anim.getActionCount());
	}

	@Test
	public void bitmapFontLabelShowsTheGlyphsOfItsText() {
		// The charset holds only "A" and "B", so the "z" below has no glyph.
		BitmapFont font = new BitmapFont("AB", Typeface.DEFAULT_BOLD, 20, Color.WHITE, Color.BLACK);
		Bitmap a = ((Sprite) font.makeLabel("A")).getBitmap();
		Bitmap b = ((Sprite) font.makeLabel("B")).getBitmap();
		// Characters missing from the charset are skipped.
		Bitmap ab = ((Sprite) font.makeLabel("AzB")).getBitmap();
		// A skipped character adds no width: the label is exactly the A glyph followed by the B
		// glyph.
		assertEquals(a.getWidth() + b.getWidth(), ab.getWidth());
		int ink = 0;
		for (int y = 0; y < ab.getHeight(); y++)
			for (int x = 0; x < ab.getWidth(); x++) {
				// Each label pixel must equal the A glyph's pixel, or the B glyph's pixel shifted
				// left by A's width.
				int expected = x < a.getWidth() ? a.getPixel(x, y) : b.getPixel(x - a.getWidth(), y);
				assertEquals(expected, ab.getPixel(x, y));
				// Counts fully opaque pixels, so a label drawn blank cannot pass the pixel match
				// on its own.
				if (Color.alpha(expected) == 255) ink++;
			}
		assertTrue(ink > 40);
	}

	@Test
	public void nineSliceCoversItsWholeTargetAndKeepsItsCorners() {
		// A red 8x8 source with blue pixels at its four corners.
		Bitmap source = solid(8, 8, Color.RED);
		for (int i : new int[] {0, 7})
			for (int j : new int[] {0, 7})
				source.setPixel(i, j, Color.BLUE);
		// With 3 px corner insets, the 20x20 result must be opaque everywhere, keep blue at its
		// corners and show stretched red in the middle.
		Bitmap scaled = Utilities.scale9Slice(source, 20, 20, 3, 3);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 20; x++)
				assertEquals(x + "," + y, 255, Color.alpha(scaled.getPixel(x, y)));
		assertEquals(Color.BLUE, scaled.getPixel(19, 19));
		assertEquals(Color.BLUE, scaled.getPixel(19, 0));
		assertEquals(Color.RED, scaled.getPixel(10, 10));
	}

	@Test
	public void particlesAreDrawnWhereTheSceneScrolledThem() {
		// Scrolls the view 100 px right, so scene x 400 is drawn at screen x 300.
		scene.viewport.setPosition(100, 0);
		ParticleSystem particles = new ParticleSystem(solid(8, 8, Color.GREEN), 50, 10, 1000, 0);
		particles.setParticleSize(8, 8);
		particles.setPosition(400, 100);
		// An empty Sprite holds the emitter, and the emitter holds a child of its own.
		Sprite container = new Sprite();
		container.addChild(particles);
		scene.addChild(container);
		Node child = new Sprite(solid(10, 10, Color.BLUE));
		child.setPosition(0, 50);
		// The child sits 50 px below the emitter, so it should appear at screen (300, 150).
		particles.addChild(child);
		// Gives the emitter time to spawn particles before the manual draw.
		Host.step(100);
		Bitmap screen = solid(800, 480, Color.BLACK);
		scene.draw(new Canvas(screen));
		// Like every sprite, the emitter at scene x 400 shows at screen x 300.
		assertEquals(Color.GREEN, screen.getPixel(300, 100));
		// Checks that the emitter is not drawn at its unscrolled position.
		assertFalse(screen.getPixel(400, 100) == Color.GREEN);
		assertEquals(Color.BLUE, screen.getPixel(300, 150));

		// Hiding the emitter must also hide the child it holds.
		particles.visible = false;
		screen = solid(800, 480, Color.BLACK);
		scene.draw(new Canvas(screen));
		assertEquals(Color.BLACK, screen.getPixel(300, 100));
		assertEquals(Color.BLACK, screen.getPixel(300, 150));
	}

	@Test
	public void aFinishedAnimationPlaysAgainAndAZOrderChangeReordersABatchingNode() {
		// The 30x10 sheet is cut into one row of three 10x10 frames.
		AnimatedSprite anim = new AnimatedSprite(new SpriteSheet(solid(30, 10, Color.RED), 1, 3), 10, 0, false, false);
		scene.addChild(anim);
		anim.startAnimation();
		// By now the animation has finished: its action is gone and it stays on the last frame,
		// index 2.
		Host.step(600);
		assertEquals(0, anim.getActionCount());
		assertEquals(2, anim.frameIndex);
		// Restarting after the end must attach a new action and advance from frame 0 again.
		anim.startAnimation();
		Host.step(150);
		assertEquals(1, anim.getActionCount());
		assertEquals(1, anim.frameIndex);

		// A node batching its own children still moves among its siblings.
		Node parent = new Node(), front = new Node(), back = new Node();
		// front gets z 1 and back gets z 2, so front comes first until its z changes.
		parent.addChild(front, 1);
		parent.addChild(back, 2);
		front.startZOrderBatch();
		// Even while front batches its own children, raising its z above back must move it to the
		// end of its parent's children.
		front.setZOrder(3);
		assertSame(front, parent.children.lastElement());
	}

	@Test
	public void carouselFlingsOnlyAfterADragThatBeganOnIt() throws Exception {
		Carousel carousel = new Carousel(0, null, 200, 100, false);
		carousel.setScrollArrows(new Sprite(solid(4, 4, Color.RED)), new Sprite(solid(4, 4, Color.RED)));
		for (int i = 0; i < 5; i++)
			carousel.addTile(new Sprite(solid(100, 100, Color.RED)));
		carousel.setAnchorPoint(0, 0);
		// Registered as a modal receiver so touches sent through ScreenManager reach it.
		scene.addModalInputReceiver(carousel, 1);
		// With anchor (0, 0), x 150 and x 50 both lie on the carousel, so this drag begins on it.
		Host.touch(MotionEvent.ACTION_DOWN, 150, 50);
		Host.touch(MotionEvent.ACTION_MOVE, 50, 50);
		Thread.sleep(100);
		Host.touch(MotionEvent.ACTION_UP, 50, 50);
		Host.step(2000); // the fling runs to the end of the row
		// Five 100 px tiles in the carousel's 200 px width scroll at most 300 px.
		assertEquals(-300, carousel.getScrollPosition(), 0);

		// A later touch outside the carousel starts no fling.
		Host.touch(MotionEvent.ACTION_DOWN, 500, 300);
		Thread.sleep(100);
		Host.touch(MotionEvent.ACTION_UP, 700, 300);
		Host.step(500);
		assertEquals(-300, carousel.getScrollPosition(), 0);
	}

	@Test
	public void shortestPathsEndOnTheirTargetAndContainOnlyTheirTiles() {
		// A 5x5 map in which every tile is walkable and nothing blocks.
		GridMap map = new GridMap(5, 5, 0, 0);
		GridTile road = new GridTile() {
			public boolean isWalkable(int col, int row) { return true; }
			public boolean isBlocking(int col, int row) { return false; }
			public boolean isCenterTile(int col, int row) { return false; }
			public TilePosition getCenterTile() { return null; }
			public boolean isPathNode(int col, int row) { return false; }
		};
		for (int col = 0; col < 5; col++)
			for (int row = 0; row < 5; row++)
				map.put(col, row, road);
		// Start and target are the same tile, so the path is that one tile.
		GridPath stay = map.findShortestPath(2, 2, 2, 2, false, false);
		assertEquals(1, stay.points.size());
		assertSame(map.getTilePosition(2, 2), stay.points.lastElement());

		// The path from row 0 to row 3 must pass row 2 and never overshoot to row 4.
		GridPath down = map.findShortestPath(0, 0, 0, 3, false, false);
		assertTrue(down.contains(map.getTilePosition(0, 2)));
		assertFalse(down.contains(map.getTilePosition(0, 4)));
	}

	@Test
	public void anUnplacedObjectLeavesTheDepthSortOfPlacedOnes() {
		IsoSpace space = new IsoSpace();
		GridMap map = new GridMap(10, 10, 0, 0);
		space.setGridMap(map);
		IsoObject[] placed = new IsoObject[2];
		for (int i = 0; i < placed.length; i++) {
			placed[i] = new IsoObject(space, new Node(), false);
			placed[i].setSizeTiles(1, 1);
			// Places the two objects on the diagonal at (0, 0) and (2, 2).
			placed[i].setGridPosition(2 * i, 2 * i);
			map.put(2 * i, 2 * i, placed[i]);
			placed[i].setManagedDepth(true);
		}
		// An object made with only its space is never placed, so it must not take a slot in the
		// depth order.
		new IsoObject(space);
		assertEquals(0, space.getObjectOrder(placed[0]));
		assertEquals(1, space.getObjectOrder(placed[1]));
	}

	@Test
	public void workQueueRunsTasksAfterOneFailed() throws Exception {
		// With a single worker, the second task can run only if the worker survives the first
		// task's exception.
		WorkQueue queue = new WorkQueue(1);
		final CountDownLatch ran = new CountDownLatch(1);
		queue.execute(new Runnable() {
			public void run() {
				throw new IllegalStateException("task failed");
			}
		});
		queue.execute(new Runnable() {
			public void run() {
				ran.countDown();
			}
		});
		// The timeout makes a dead worker fail the test instead of hanging it.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void soundsPlayAtTheVolumesSet() throws Exception {
		((AudioManager) Host.soundFactory("audioManager")).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// Volumes are set before playing, so the sound pool and the media player must start at
		// exactly these values.
		SoundFactory.setSoundVolume(0.5f);
		SoundFactory.setMusicVolume(0.3f);
		try {
			SoundFactory.playSound(GameActivity.SOUND_DAY_FINISHED);
			assertEquals(0.5f, shadowOf((SoundPool) Host.soundFactory("soundPool"))
					.getResourcePlaybacks(com.valritor.sp2.R.raw.day_finished).get(0).leftVolume, 0);
			// Registers the music resource with ShadowMediaPlayer so the player can prepare it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.valritor.sp2/"
					+ com.valritor.sp2.R.raw.thief_run), new ShadowMediaPlayer.MediaInfo());
			SoundFactory.playMusic();
			assertEquals(0.3f, SoundFactory.getMusicVolume(), 0);
			assertEquals(0.3f, shadowOf((MediaPlayer) Host.soundFactory("mediaPlayer")).getLeftVolume(), 0);
		} finally {
			// SoundFactory's volumes and player are statics, so they are restored here even if an
			// assertion fails.
			SoundFactory.stopMusic();
			SoundFactory.setSoundVolume(0.8f);
			SoundFactory.setMusicVolume(0.8f);
		}
	}

	@Test
	public void aRecreatedActivityShowsTheRunningScene() throws Exception {
		// A green square at the screen's centre, (400, 240).
		Sprite sprite = new Sprite(solid(100, 100, Color.GREEN));
		sprite.setPosition(400, 240);
		scene.addChild(sprite);
		// Creating the surface starts the first activity's rendering before that activity is torn
		// down.
		BitmapSurfaceShadow.createSurface();
		controller.pause().stop().destroy();

		GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The recreated activity must reuse the existing ScreenManager as its content view instead
		// of building a new one.
		assertSame(ScreenManager.sharedInstance, ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0));
		// Tells the reused view's callbacks that a new surface exists, as a device would after
		// recreation.
		BitmapSurfaceShadow.BitmapHolder holder = BitmapSurfaceShadow.createSurface();
		int shown = 0;
		// Polls for up to 100 x 50 ms = 5 s until the tick thread has drawn the square into the
		// captured frame.
		for (int i = 0; i < 100 && shown != Color.GREEN; i++) {
			Thread.sleep(50);
			shown = holder.capture().getPixel(400, 240);
		}
		assertEquals(Color.GREEN, shown);
	}
}
