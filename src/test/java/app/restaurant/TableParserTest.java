package app.restaurant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rows of the text archive's tables: the list columns that the parsers allow to be empty. */
@RunWith(RobolectricTestRunner.class)
public class TableParserTest {
	/** An empty pair or group column gives no entries, where a filled one gives its numbers. */
	@Test
	public void emptyListColumnsGiveNoEntries() {
		BuildingData guest = new BuildingData("0\tg\t0\t0\t0,1\t0,1\t800\t1\t20\t10\t5,5\t\t\t1,2&3\t\t\t\t\t30\t0\t1");
		assertEquals(0, guest.pairs.length);
		assertEquals(0, guest.slotsA[0].length);
		assertArrayEquals(new int[][] { { 1, 2 }, { 3 } }, guest.slotsB[0]);
		assertEquals(0, guest.slotsA[2].length);
		assertEquals(1, guest.flags);

		Farm clerk = new Farm("0\tc\t0\t1\t1\t\t30\t40\t300\t50\t280\t20\t200\t3\t30\t3\t1");
		assertEquals(0, clerk.presetLevels.length);
		assertEquals(30, clerk.category);

		QuestData job = new QuestData("0\tj\t0,-1,0,1,-1,0\t\t100\t100\t-1\t-1\t4\t-1\t-1\t100\t100\t100\t100\t2\t2\t2\t1\t0\t0\t1");
		assertEquals(0, job.bonusPairs.length);

		StageData search = new StageData("0\ts\t0\t1\t3\t1,2\t\t\t\t\t\t\t\t\t300\t0,1&0,2:::::\t3");
		assertArrayEquals(new int[] { 1, 2 }, search.firstTierIds[0]);
		assertEquals(0, search.firstTierIds[1].length);
		assertEquals(0, search.thirdTierIds[2].length);
		assertArrayEquals(new int[][] { { 0, 1 }, { 0, 2 } }, search.rowsPerSlot[0]);
		assertEquals(0, search.rowsPerSlot[5].length);
		assertEquals(3, search.flags);

		Recipe event = new Recipe("0\te\t0\t\t");
		assertEquals(0, event.ingredientGroups.length);
		assertEquals(0, event.outputGroups.length);
	}

	/** A pair of one number is malformed: the row fails, as the boot's loader reports. */
	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void pairOfOneNumberFails() {
		new BuildingData("0\tg\t0\t0\t0,1\t0,1\t800\t1\t20\t10\t5,5\t3\t\t\t\t\t\t\t30\t0\t1");
	}
}
