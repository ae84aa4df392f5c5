package app.data;

/**
 * The bounds a creature kind's rating is scaled between (RestaurantGame.kindRanges, used by
 * Creature.setRatingPart): the sum of its rating parts at low percent of 10000 rates 0, at high
 * percent 100.
 */
public final class KindRange {
	public int low;
	public int high;

	public KindRange(int low, int high) {
		this.low = low;
		this.high = high;
	}
}
