package com.valritor.nuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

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
import com.valritor.sp2.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 20: the engine's timed actions, BitmapFont, the nine-slice and the particle system. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

	private Scene scene;

	@Before
	public void launch() {
		Host.reset();
		Robolectric.buildActivity(GameActivity.class).setup();
		scene = new Scene();
		Host.start(scene);
	}

	@After
	public void stop() {
		Host.reset();
	}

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
		final Map<Action, Node> completed = new HashMap<Action, Node>();
		ActionCallback cb = new ActionCallback() {
			public void onActionComplete(Action action, Node node) {
				completed.put(action, node);
			}
		};
		Node move = add(new Node(), 0, 0, new MoveAction());
		move.speedX = 100;
		Node osc = add(new Node(), 5, 5, new OscillateAction(10, 1, 0, OscillateAction.VERTICAL));
		Action[] withCallback = {
				new MoveToAction(10, 20, 110, 70, 500, cb), new FadeAction(-510, 0, cb),
				new RotateAction(10, 300, false, 300, cb), new ScaleAction(1, 2, 400, cb),
				new PulseAction(100, 500, 50, cb), new DampedDropAction(0, 100, 0, 10, 0.3f, 100, cb),
				new AccelerateAction(0, 100, cb), new TimerAction(300, 7, cb), new MessageAction(200, "hi", cb)};
		((AccelerateAction) withCallback[6]).setPositionBounds(-1000, -1000, 1000, 50);
		Node[] nodes = new Node[withCallback.length];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = add(new Node(), i == 0 ? 10 : 0, i == 0 ? 20 : 0, withCallback[i]);
		nodes[2].setSceneAngle(10);
		add(new Node(), 1000, 800, new CameraAction());
		AnimatedSprite anim = (AnimatedSprite) add(new AnimatedSprite(), 0, 0, new ChangeFpsAction());
		anim.setFPS(40);

		Host.step(250); // a quarter period of the oscillation: at its crest
		assertEquals(15, osc.getY(), 0.5f);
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
		BitmapFont font = new BitmapFont("AB", Typeface.DEFAULT_BOLD, 20, Color.WHITE, Color.BLACK);
		Bitmap a = ((Sprite) font.makeLabel("A")).getBitmap();
		Bitmap b = ((Sprite) font.makeLabel("B")).getBitmap();
		// Characters missing from the charset are skipped.
		Bitmap ab = ((Sprite) font.makeLabel("AzB")).getBitmap();
		assertEquals(a.getWidth() + b.getWidth(), ab.getWidth());
		int ink = 0;
		for (int y = 0; y < ab.getHeight(); y++)
			for (int x = 0; x < ab.getWidth(); x++) {
				int expected = x < a.getWidth() ? a.getPixel(x, y) : b.getPixel(x - a.getWidth(), y);
				assertEquals(expected, ab.getPixel(x, y));
				if (Color.alpha(expected) == 255) ink++;
			}
		assertTrue(ink > 40);
	}

	@Test
	public void nineSliceCoversItsWholeTargetAndKeepsItsCorners() {
		Bitmap source = solid(8, 8, Color.RED);
		for (int i : new int[] {0, 7})
			for (int j : new int[] {0, 7})
				source.setPixel(i, j, Color.BLUE);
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
		scene.viewport.setPosition(100, 0);
		ParticleSystem particles = new ParticleSystem(solid(8, 8, Color.GREEN), 50, 10, 1000, 0);
		particles.setParticleSize(8, 8);
		particles.setPosition(400, 100);
		scene.addChild(particles);
		Host.step(100);
		Bitmap screen = solid(800, 480, Color.BLACK);
		scene.draw(new Canvas(screen));
		// Like every sprite, the emitter at scene x 400 shows at screen x 300.
		assertEquals(Color.GREEN, screen.getPixel(300, 100));
		assertFalse(screen.getPixel(400, 100) == Color.GREEN);
	}
}
