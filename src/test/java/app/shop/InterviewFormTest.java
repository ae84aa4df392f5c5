package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.calc.Creature;
import app.data.GameState;
import app.overlay.ButtonRenderer;
import app.restaurant.Farm;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreEvent;

import java.lang.reflect.Field;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.input.UiElement;
import ralrarex.android.ui.GameRun;

/** The recruiting negotiation (InterviewForm) that a finished recruiting instruction opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterviewFormTest {
	private Main main;
	private final GameState game = GameState.getInstance();
	private final InputState input = InputState.getInstance();
	private final RestaurantGame city = RestaurantGame.getInstance();

	@Before
	public void newGame() throws Exception {
		main = GameRun.toMenu();
		GameRun.newGame();
	}

	@After
	public void end() {
		GameRun.end(main);
	}

	/**
	 * The recruiting instruction started from the store panel and done: its screen (kind 78), then
	 * the negotiation for its clerk. Two throws of different proposals each cost their price and
	 * empty the throw meter; a tap on a row selects it, a second tap throws it (a raise). When the
	 * time runs out with the candidate left of the marker the clerk is hired at the salary raised
	 * to, the instruction is done rather than offered again, and the clerk stays hired in the game
	 * saved and continued.
	 */
	@Test
	public void recruitNegotiation() throws Exception {
		StoreEvent recruit = DialogTest.quest(0);
		Farm candidate = game.cooks[recruit.targetIndex];
		DialogTest.start(main, recruit);
		GameRun.waitFor(() -> recruit.state == 4, 5000);
		recruit.remainingTicks = 1;
		DialogTest.waitFor(78);
		GameRun.screenshot(main, "interview-recruit");
		InterviewForm form = open();
		assertEquals(recruit.targetIndex, form.cook);
		assertEquals(recruit.itemId, form.questIndex);
		GameRun.screenshot(main, "interview");

		long money = game.progress.amounts[0];
		throwProposal(form, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(money - 10000, game.progress.amounts[0]);
		throwProposal(form, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(money - 10000 - 100000, game.progress.amounts[0]);
		UiElement raise = ButtonRenderer.findElement(11, 0xf0 << 16);
		GameRun.tap(raise.x + raise.width / 2, raise.y + raise.height / 2);
		GameRun.waitFor(() -> ((Integer) get(form, "selectedId")) == 0, 5000);
		GameRun.tap(raise.x + raise.width / 2, raise.y + raise.height / 2);
		GameRun.waitFor(() -> ((int[][]) get(form, "salaries"))[0][0] == 20000, 5000);
		assertEquals(money - 10000 - 100000, game.progress.amounts[0]);
		GameRun.screenshot(main, "interview-throws");

		timeUp(form, InterviewForm.MIN_SALARY);
		GameRun.waitFor(() -> form.state == 2 && form.stateTicks > 40 || input.current() instanceof RestaurantScreen, 10000);
		GameRun.screenshot(main, "interview-won");
		MenuFormTest.play(input);
		assertTrue(city.unlockedClerks.contains(recruit.targetIndex));
		assertEquals(20000, candidate.level);
		// Done: no longer offered (state 1) in the store panel's list.
		assertEquals(2, recruit.state);

		MenuFormTest.key(KeyEvent.KEYCODE_MENU);
		DialogTest.waitFor(23);
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> game.hasGame(1), 10000);
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		MenuFormTest.key(KeyEvent.KEYCODE_BACK);
		GameRun.waitFor(() -> input.current() instanceof GameForm, 10000);
		GameRun.end(main);
		// Started again: the boot reads the clerks afresh from the tables.
		main = GameRun.toMenu();
		MenuFormTest.key(KeyEvent.KEYCODE_DPAD_DOWN);
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		DialogTest.waitFor(1);
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> input.current() instanceof GameForm, 10000);
		assertTrue(city.unlockedClerks.contains(recruit.targetIndex));
		assertEquals(20000, game.cooks[recruit.targetIndex].level);
	}

	/**
	 * The negotiation ends without a hire, and the instruction goes to its limit instead of on to
	 * its next state: lost, where the time runs out with the candidate right of the marker, and
	 * given up (back, then yes).
	 */
	@Test
	public void lostOrGivenUp() throws Exception {
		StoreEvent recruit = DialogTest.quest(8);
		for (int round = 0; round < 2; round++) {
			recruit.slotIndex = 0;
			recruit.remainingTicks = 0;
			recruit.state = 4;
			DialogTest.waitFor(78);
			InterviewForm form = open();
			if (round == 0) {
				timeUp(form, InterviewForm.MAX_SALARY);
			}
			else {
				MenuFormTest.key(KeyEvent.KEYCODE_BACK);
				DialogTest.waitFor(1);
				GameRun.screenshot(main, "interview-give-up");
				MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
			}
			MenuFormTest.play(input);
			assertFalse(city.unlockedClerks.contains(recruit.targetIndex));
			assertEquals(recruit.limit, recruit.state);
		}
	}

	/**
	 * The reaction to a throw that reaches the candidate. On its back while it stands, a strong
	 * proposal where the candidate is bound is taken, and the candidate walks toward the player; on
	 * its front while it walks, a weak proposal far from where it is bound bounces back and can hit
	 * it no more.
	 */
	@Test
	public void reactionRule() throws Exception {
		InterviewForm form = new InterviewForm();
		form.cook = DialogTest.quest(0).targetIndex;
		form.questIndex = DialogTest.quest(0).itemId;
		int[] taken = { 0, 2, 0, 1400, 0, 0, 0, 0, 3, 10000, 6 };
		int[] weak = { 0, 1, -400, 1400, 400, 0, 0, 0, 2, 10000, 6 };
		Creature[] sprites = new Creature[1];
		onGame(() -> {
			try {
				form.init();
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
			form.state = 1;
			sprites[0] = ((Creature[]) get(form, "sprites"))[1];
			hit(form, sprites[0], 0, 2, 0, taken);
		});
		assertFalse(form.events.contains(taken));
		assertEquals(-60, sprites[0].velocity.x, 0);
		assertEquals(2, sprites[0].facing);

		onGame(() -> hit(form, sprites[0], 1, 1, 3000, weak));
		assertSame(weak, form.events.elementAt(0));
		assertEquals(-400, weak[4]);
		assertEquals(0, weak[10] & 2);
	}

	/** Closes the kind 78 screen and waits for the negotiation it opens, past its intro (and the tutorial the first one shows). */
	private InterviewForm open() {
		MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> input.current() instanceof InterviewForm, 10000);
		InterviewForm form = (InterviewForm) input.current();
		long end = System.currentTimeMillis() + 20000;
		while (form.state != 1 || input.current() != form) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameRun.pause(100);
			if (input.current() instanceof RestaurantScreen) {
				MenuFormTest.key(KeyEvent.KEYCODE_ENTER);
			}
		}
		return form;
	}

	/** Moves to the next proposal and throws it: the throw meter is emptied. */
	private void throwProposal(InterviewForm form, int move) {
		long money = game.progress.amounts[0];
		MenuFormTest.key(move);
		GameRun.key(KeyEvent.KEYCODE_ENTER);
		GameRun.waitFor(() -> game.progress.amounts[0] != money, 5000);
		assertTrue(form.progress < form.progressUiY);
	}

	/** The candidate stands at x and the time runs out in the next step. */
	private void timeUp(InterviewForm form, int x) {
		onGame(() -> {
			Creature candidate = ((Creature[]) get(form, "sprites"))[1];
			candidate.worldPosition.x = x;
			candidate.velocity.x = 0;
			form.maxTimerSeconds = 0;
		});
	}

	/**
	 * One step of the negotiation in which the throw (InterviewForm's event) reaches the candidate
	 * at x 0, standing (phase 0) or walking (1), with its facing, bound for target.
	 */
	private static void hit(InterviewForm form, Creature candidate, int phase, int facing, int target, int[] event) {
		set(form, "sweepPhaseTime", phase);
		set(form, "sweepPos", phase == 0 ? 10000 : 0);
		candidate.worldPosition.x = 0;
		candidate.velocity.x = 0;
		candidate.facing = facing;
		form.target = target;
		form.events.addElement(event);
		try {
			form.update();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the action on the game's thread between two steps of its screens, and waits for it. */
	private void onGame(Runnable action) {
		boolean[] done = { false };
		input.addTask(null, new Screen(9) {
			@Override
			public boolean init() {
				action.run();
				done[0] = true;
				return false;
			}
		});
		GameRun.waitFor(() -> done[0], 5000);
	}

	private static Object get(Object target, String name) {
		try {
			Field field = InterviewForm.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void set(Object target, String name, int value) {
		try {
			Field field = InterviewForm.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(target, value);
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
