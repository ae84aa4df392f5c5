package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.data.GameState;
import app.restaurant.Dish;
import app.restaurant.RestaurantGame;
import app.restaurant.StoreState;
import app.shop.GameForm;
import app.shop.InputState;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import net.pelratra.android.restaurant_ja.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.math.Vector3;
import ralrarex.android.storage.SaveStore;
import ralrarex.android.ui.GameRun;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.SaveParser;

/**
 * The floor of a store as a game step moves it (BattleAi.update, then StageMap.update): the store's
 * map read from the shipped map archive, clerks and customers made as BattleAi makes them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestaurantFloorTest {
	private GameState game;
	private BattleAi ai;
	private StageMap map;

	@Before
	public void openStore() throws Exception {
		game = boot();
		map = open(game);
		ai = game.seatManager;
		// No customers but the test's own, and no event texts, whose dialogs wait for the player.
		BattleAi.aiMode = 0;
		game.eventMessages = null;
	}

	@After
	public void arrivalsBack() {
		BattleAi.aiMode = 1;
	}

	/** The hired cooks are placed once however often the clerks are assigned, each walking to its post. */
	@Test
	public void clerksTakeTheirPostsOnce() {
		StoreState.assignClerks();
		StoreState.assignClerks();
		RestaurantGame city = RestaurantGame.getInstance();
		StoreState store = city.restaurants[0];
		assertEquals("clerk.txt hires cooks 0 and 1", 2, city.unlockedClerks.size());
		assertEquals(0, city.benchClerks.size());
		assertEquals(0, store.clerkHall[0]);
		assertEquals(-1, store.clerkHall[1]);
		assertEquals(1, store.clerkKitchen[0]);
		assertEquals(-1, store.clerkKitchen[1]);
		Vector staff = ai.getWaiting(0);
		assertEquals(2, staff.size());
		Creature hall = (Creature) staff.elementAt(0);
		Creature kitchen = (Creature) staff.elementAt(1);
		assertEquals(1, hall.variant);
		assertEquals(2, kitchen.variant);
		// The hall clerk idles (action 17) from the pickup counter on, the kitchen clerk (30) in the kitchen.
		GraphNode counter = (GraphNode) map.nodesOfKind(GraphNode.KIND_COUNTER, false).elementAt(0);
		// Each is looked at in the step that it takes its post: the kitchen clerk's round soon walks it on.
		boolean[] posted = new boolean[2];
		run(() -> {
			if (!posted[0] && hall.action == 17) {
				posted[0] = true;
				assertEquals(counter.location.x, hall.worldPosition.x, 0.5f);
				assertEquals(counter.location.z, hall.worldPosition.z, 0.5f);
			}
			if (!posted[1] && kitchen.action == 30) {
				posted[1] = true;
				assertEquals(GraphNode.KIND_SERVICE, kitchen.lastTarget.data[GraphNode.IDX_LINK]);
			}
			return posted[0] && posted[1];
		}, 1000);
	}

	/** In the morning the clerks come back: the hall clerk (variant 1) to the hall, the kitchen clerk to the kitchen. */
	@Test
	public void clerksComeBackInTheMorning() {
		StoreState.assignClerks();
		Creature hall = (Creature) ai.getWaiting(0).elementAt(0);
		Creature kitchen = (Creature) ai.getWaiting(0).elementAt(1);
		// The night's leaving wave has run (flag 2): in the day the floor calls the clerks in.
		map.flags = BitFlags.set(map.flags, 2);
		step();
		assertEquals(34, hall.action);
		assertEquals(34, kitchen.action);
		run(() -> hall.action != 34 && kitchen.action != 34, 1000);
		assertEquals(17, hall.action);
		assertEquals(30, kitchen.action);
	}

	/** A customer comes in by the PathFinder's route, takes a table and sits at it waiting for a clerk. */
	@Test
	public void customerWalksToASeatAndSits() {
		Creature customer = arrive();
		GraphNode entrance = (GraphNode) map.nodesOfKind(GraphNode.KIND_GUEST_ENTRANCE, false).elementAt(0);
		assertEquals(entrance.data[GraphNode.IDX_ID], ((Integer) customer.pathNodes.lastElement()).intValue());
		run(() -> customer.action == 3, 2000);
		Combatant seat = customer.currentSeat;
		assertSame(seat, map.cells[seat.spriteId]);
		assertSame(customer, seat.getUnit());
		Vector3 spot = new Vector3();
		IsoCamera.gridToWorld(0, seat.position[2], seat.position[3], seat.position[4], spot);
		assertEquals(spot.x, customer.worldPosition.x, 0.5f);
		assertEquals(spot.z, customer.worldPosition.z, 0.5f);
		// With no clerk to take the order it keeps waiting at the table, also while the clock is held (a step of zero, as in the evening hold).
		game.progress.values[5] = game.progress.values[4];
		for (int i = 0; i < 300; i++) {
			step();
		}
		assertEquals(3, customer.action);
		assertEquals(2, seat.state);
	}

	/** The order goes through the kitchen to the table; the customer eats, pays its dish and leaves. */
	@Test
	public void servedCustomerPaysAndLeaves() {
		StoreState.assignClerks();
		long money = game.progress.amounts[0];
		Creature customer = arrive();
		// It gets up from its meal done with it: the meal's flags (4, 8 and 16) are cleared by the time it pays.
		run(() -> customer.action == 8, 6000);
		assertEquals(0, customer.flags & 28);
		run(() -> !ai.getCreatures(0).contains(customer), 6000);
		int[] order = (int[]) customer.orders.lastElement();
		Dish dish = game.menuDishes[order[0]];
		assertEquals(order[1], dish.sold);
		assertEquals(money + dish.calcPrice() * order[1], game.progress.amounts[0]);
		assertEquals(0, ai.getBuffs(0).size());
	}

	/** A party waiting at the head of the seating line stands together, the member in the place just behind its leader. */
	@Test
	public void partyWaitsTogetherInLine() {
		// Every table is claimed, so the line lets nobody in.
		for (int i = 0; i < map.cells.length; i++) {
			if (map.cells[i].equipment != null) {
				map.cells[i].setState(1);
			}
		}
		Creature member = arriveParty(2)[1];
		run(() -> map.mainEntities.indexOf(member) == 1 && !BitFlags.has(member.flags, 2), 3000);
		// The member's place is 5 (its index in the line shifted by 4): the end of the line's first segment, 5 places long.
		assertEquals(5, ((int[]) map.pathSteps.elementAt(0))[0]);
		Vector3[] first = (Vector3[]) map.pathPoints.elementAt(0);
		assertEquals(first[0].x + 5 * first[2].x, member.worldPosition.x, 0.5f);
		assertEquals(first[0].z + 5 * first[2].z, member.worldPosition.z, 0.5f);
	}

	/** A customer made as BattleAi.update makes an arrival. */
	private Creature arrive() {
		Creature customer = new Creature();
		customer.setup(ai.nextFreeSlot(0), 0);
		ai.getCreatures(0).addElement(customer);
		ai.startTurn(map, customer);
		return customer;
	}

	/** A party made as BattleAi.update makes one: the leader starts its route, the others follow it from its spot. */
	private Creature[] arriveParty(int size) {
		Walker party = new Walker();
		ai.getGroups(0).addElement(party);
		party.chooseLevel(size);
		party.partyMembers = new Creature[size - 1];
		Creature[] members = new Creature[size];
		for (int i = 0; i < size; i++) {
			Creature c = members[i] = new Creature();
			c.setup(ai.nextFreeSlot(0), 0);
			ai.getCreatures(0).addElement(c);
			c.parent = party;
			c.facingOffset = i;
			if (i == 0) {
				party.partyLeader = c;
				ai.startTurn(map, c);
				party.initPoints(size, c.worldPosition);
			} else {
				party.partyMembers[i - 1] = c;
				c.setState(11);
				c.flags = BitFlags.set(c.flags, 2);
				c.moveCount = 0;
				c.worldPosition.x = members[0].worldPosition.x;
				c.worldPosition.z = members[0].worldPosition.z;
			}
		}
		return members;
	}

	/** One step of the floor, as GameForm.update runs it. */
	private void step() {
		ai.update();
		map.update();
	}

	private void run(BooleanSupplier until, int steps) {
		for (int i = 0; i < steps && !until.getAsBoolean(); i++) {
			step();
		}
		assertTrue("not within " + steps + " steps", until.getAsBoolean());
	}

	/** Boots as the game does (no version check due) and ends the game thread once the menu shows. */
	private static GameState boot() throws Exception {
		Main main = GameRun.launch();
		GameState game = GameState.getInstance();
		game.saveData.amounts[5] = 30;
		game.save();
		InputState input = InputState.getInstance();
		GameRun.begin(main);
		GameRun.waitFor(() -> input.current() == game.panel, 10000);
		GameRun.end(main);
		return game;
	}

	/**
	 * A new game at 11:00 with store 0 open in slot 0 and dish 0 on its menu; its map is read from
	 * the map archive (record 4) as StageMap.load reads it.
	 */
	private static StageMap open(GameState game) throws Exception {
		game.progress = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames,
				GameState.initialBlobs);
		// The last step took the clock to 11:00.
		game.progress.values[4] = 11 * 450;
		game.progress.values[5] = 11 * 450 - 1;
		game.progress.values[6] = 11 * 6;
		for (int i = 0; i < game.cooks.length; i++) {
			game.cooks[i].reset();
		}
		for (int i = 0; i < game.generations.length; i++) {
			game.generations[i].resetState();
		}
		StoreState.initAll();
		StoreState store = game.allStores[0];
		RestaurantGame.getInstance().restaurants = new StoreState[] { store, null, null };
		game.seatManager.reset();
		StageMap map = new StageMap(0);
		GameState.getStageMaps()[0] = map;
		ResourceArchive maps = new ResourceArchive(SaveStore.load(1, 4));
		map.parseMapData(new String(DataIo.readAll(maps.open(store.titles[store.extendNum] + ".gmap")), "UTF-8"), store);
		store.computeAttractions(0);
		game.menuDishes[0].reset();
		Dish.placeInSlot(store, 0, game.menuDishes[0]);
		new GameForm().init();
		return map;
	}
}
