package app.restaurant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.calc.Combatant;
import app.calc.StageMap;
import app.data.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that price dishes and score stores, on rows written as the tables write them. */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
	private static final String STORE = "0\ts\td\t50,5,10\t3,5,7\t2,3,4\t2,3,4\tshop0_0\tshop0_1\tshop0_2\ta\tb\tc\t1,1,1,1,1,1\t0\t0\t0\t10,20,10,5,5,2\t1";

	/**
	 * The price runs over the bounds with the weighted taste levels 7, 4 and 5 (50, 35, 15): a new
	 * dish costs its base price (values[4], 400), and levels raised later raise it.
	 */
	@Test
	public void dishPriceFollowsTheTasteLevels() {
		Dish dish = new Dish("0\td\t1\t1\t20,300,10,300,400,1200,2000,6000,20,60\t0,0,0,0,0,100,0,0\tx\t1");
		dish.reset();
		assertEquals(400, dish.calcPrice());
		// (100 * 50 + 0 * 35 + 100 * 15) / 100 = 65 of the way from 259 to 1200: 870, in hundreds.
		dish.levels[7] = 100;
		assertEquals(800, dish.calcPrice());
	}

	/** A dish put in a menu slot takes its step from totalProfit, which gets it back when another takes the slot. */
	@Test
	public void menuSlotTakesTheStepFromTheProfit() {
		Dish dish = new Dish("0\td\t1\t1\t20,300,10,300,400,1200,2000,6000,20,60\t0,0,0,0,0,100,0,0\tx\t1");
		dish.totalProfit = 10;
		dish.priceStep = 3;
		GameState game = GameState.getInstance();
		Dish[] kept = game.menuDishes;
		game.menuDishes = new Dish[] { dish };
		try {
			StoreState store = new StoreState(STORE);
			store.menuSet[0] = 99;
			Dish.placeInSlot(store, 0, dish);
			Dish.placeInSlot(store, 0, dish);
			assertEquals(7, dish.totalProfit);
			assertEquals(3, store.menuSetCount[0]);
		}
		finally {
			game.menuDishes = kept;
		}
	}

	/**
	 * The goal shrinks by paramsA[2] percent each time; income past it costs the store up to
	 * paramsA[1] of its standing (at one and a half times the goal) and sets the goal to 110% of
	 * that income; income below it costs nothing.
	 */
	@Test
	public void incomeAboveTheGoalCostsStanding() {
		StoreState store = new StoreState(STORE);
		store.storeNumGameOlder = 50;
		store.storeNumGameGoal = 1000;
		store.applyIncome(1125);
		assertEquals(48, store.storeNumGameOlder);
		assertEquals(1237, store.storeNumGameGoal);
		store.applyIncome(500);
		assertEquals(48, store.storeNumGameOlder);
		assertEquals(1113, store.storeNumGameGoal);
	}

	/**
	 * Each of the six generations is drawn by the store's liking, its floor, wall and register and
	 * its furniture; only the unlocked generations enter the ranking that customers are drawn by.
	 */
	@Test
	public void attractionsRankTheUnlockedGenerations() {
		GameState game = GameState.getInstance();
		String[] generations = { "0\ta\t10\t22\t0,1\t1", "1\tb\t18\t30\t2\t1", "2\tc\t22\t50\t3,4,8\t1", "3\td\t25\t60\t5\t0", "4\te\t60\t90\t6\t0",
				"5\tf\t18\t70\t7\t0" };
		game.generations = new VisitorType[generations.length];
		for (int i = 0; i < generations.length; i++) {
			game.generations[i] = new VisitorType(generations[i]);
			game.generations[i].resetState();
		}
		game.generations[4].reset();
		game.layoutItems = new RewardData[] { new RewardData("0\tf\t0\t0\t0\t3,3,3,3,3,3\t3"), new RewardData("1\tw\t1\t0\t0\t3,3,3,3,3,3\t5"),
				new RewardData("2\tr\t2\t0\t0\t2,2,2,2,2,2\t9") };
		StageMap map = new StageMap();
		map.cells = new Combatant[] { new Combatant(), new Combatant(), new Combatant() };
		map.cells[0].equipment = new UnitData("0\tt\t0\t1\t1\t1\t0\t1\t-1\t2\t1\t2,3,3,1,1,1\ti\t0,0,-40,0,0,0,0,0,0,0\t0,0\t2");
		map.cells[1].equipment = new UnitData("1\tt\t1\t2\t1\t2\t2\t1\t1\t1\t3\t3,4,3,4,2,2\ti\t0,0,-40,10,40,-10,0,0,0,0\t10,5\t68");
		StageMap kept = GameState.getStageMaps()[0];
		GameState.getStageMaps()[0] = map;
		try {
			StoreState store = new StoreState(STORE);
			store.reset();
			store.computeAttractions(0);
			// liking * 10 + 3 * (3 + 3 + 2) + the furniture's weights
			assertArrayEquals(new int[] { 129, 231, 130, 79, 77, 47, 115 }, store.attractions);
			assertEquals(4, store.ranking.size());
			assertArrayEquals(new int[] { 0, 129 }, (int[]) store.ranking.elementAt(0));
			assertArrayEquals(new int[] { 2, 490 }, (int[]) store.ranking.elementAt(2));
			assertArrayEquals(new int[] { 4, 567 }, (int[]) store.ranking.elementAt(3));
			assertEquals(567, store.runningTotal);
		}
		finally {
			GameState.getStageMaps()[0] = kept;
		}
	}
}
