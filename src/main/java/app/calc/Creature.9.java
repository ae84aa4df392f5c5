/*
 * Creature scripts its behaviour by enqueueing small int arrays, each an opcode followed by its
 * arguments, while setAction picks the current action and resets its counters. enter and leave
 * each build a whole script in order: clear pending work, maybe speak a random line, set animation
 * 0, reserve an entrance or exit object on the creature's floor, register with the creature
 * manager, then queue a state and switch action. The rating is rebuilt from six timed parts each
 * time one changes. Static fields hold the game reference and the tables shared by every creature.
 */
package app.calc;

import app.data.KindRange;
import app.data.KindStats;
import app.data.Notice;
import app.restaurant.RestaurantGame;
import java.util.Vector;

public final class Creature
{
	/**
	 * Shared by all creatures, counting every call to checkIdle.
	 */
	private static int idleChecks;
	private static RestaurantGame game;
	public static int[] hourMarks = {0, 12, 18};
	/**
	 * One row per cycle listing actions in order; nextCycleAction moves to the entry after the
	 * current action.
	 */
	public static final int[][] kitSlots = {
		{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15}
	};
	public static float baseSpeed = 50.0F;
	public static int groupLimit = 4;
	// Chance out of 2000 for each entry of SPEECH_LINES to be spoken
	public static final int[] SPEECH_CHANCES = {10, 2000, 10, 2, 2, 10, 2, 300, 20, 20, 20, 20, 100, 100, 100, 100, 2000, 0, 0, 0,
		2000, 2000, 2000, 0, 2, 2000, 2, 2000, 2000, 2000, 2000, 2, 1000, 2000};
	public int posture;
	public int role;
	public int side;
	public int id;
	public int floorIndex;
	private int points;
	public int actionFrame;
	public int counter;
	public int kind;
	public int unitIndex;
	public Party party;
	public int sideOffset;
	public int actionTarget;
	public int flags;
	public int action;
	public int actionTimer;
	public int actionStep;
	public int cycle;
	public int subState;
	public int rating;
	public Vector actions = new Vector<>();
	public ralrarex.android.e.a.b_2 motion = new ralrarex.android.e.a.b_2();
	public Vector requests = new Vector<>();
	/**
	 * Indexed by slot 0..5; the rating always uses the sum of all six parts, whatever their times.
	 */
	public int[] ratingParts = new int[6];
	public int[] ratingTimes = new int[6];
	public FloorObject currentObject;
	public FloorObject targetObject;
	/**
	 * A value of -1 is kept by clearActions; any other value is reset to 0.
	 */
	private int actionIndex;
	
	public final void clearActions()
	{
		actions.removeAllElements();
		
		if (actionIndex != -1)
		{
			actionIndex = 0;
		}
	}
	
	public final void emote(int value)
	{
		enqueue(new int[]{8, value});
	}
	
	public final void walkTo(int position, int route)
	{
		enqueue(new int[]{2, position, route});
	}
	
	public final void showEffect(int first, int second, int third)
	{
		enqueue(new int[]{46, 0, 27, first, second, third});
	}
	
	public final void stop()
	{
		enqueue(new int[]{13});
	}
	
	public final void delay(int time)
	{
		pause(time);
	}
	
	public final void moveBy(int first, int second)
	{
		enqueue(new int[]{47, first, second});
	}
	
	public final void setRatingPart(int value, int slot, int time)
	{
		// The old rating is kept so logChange can report both the old and the new value.
		int rating = this.rating;
		ratingParts[slot] = value;
		ratingTimes[slot] = time;
		int sum = 0;
		
		for (int index = 0; index < ratingParts.length; index++)
		{
			sum = ratingParts[index] + sum;
		}
		
		// Scale the summed parts onto a 0..100 rating
		if (unitIndex == -1)
		{
			KindRange range = game.kindRanges[kind];
			this.rating = MathUtil.remap(sum, MathUtil.remap(range.low, 0, 100, 0, 10000, true), MathUtil.remap(range.high, 0, 100, 0, 10000, true), 0, 100, true);
		}
		else
		{
			this.rating = MathUtil.remap(sum, 0, MathUtil.remap(game.units[unitIndex].maxRating, 0, 100, 0, 10000, true), 0, 100, true);
		}
		
		// Only creatures tied to a unit log the change.
		if (unitIndex != -1)
		{
			game.logChange(floorIndex, Notice.RATING_CHANGED, id, rating, this.rating);
		}
	}
	
	public final void idle()
	{
		enqueue(new int[]{12, 0});
	}
	
	public final void rest(int time)
	{
		// A role 1 creature in posture 1 plays animation 13 for the pause and returns early,
		// skipping the pose push and pop; all other cases wrap the pause in pose 2.
		if (posture == 1)
		{
			if (role == 1)
			{
				setAnimation(13, 0);
				pause(time);
				setAnimation(0, 0);
				
				return;
			}
			
			setAnimation(0, 0);
		}
		
		pushPose(2);
		pause(time);
		popPose(2);
	}
	
	public final void slideTo(int first, int second)
	{
		enqueue(new int[]{48, first, second});
	}
	
	public final void vanish()
	{
		enqueue(new int[]{16});
	}
	
	public final void setSpeed(int value)
	{
		enqueue(new int[]{10, value});
	}
	
	public final void playSound(int first, int second)
	{
		enqueue(new int[]{53, first, 0, second});
	}
	
	public final void shake()
	{
		enqueue(new int[]{36, 4});
	}
	
	public final void queueState(int state)
	{
		enqueue(new int[]{11, state});
	}
	
	public final void flash()
	{
		enqueue(new int[]{50});
	}
	
	public final void setItem(int value)
	{
		enqueue(new int[]{25, value});
	}
	
	public final int getSide()
	{
		// With a party the side follows the leader: leader side 1 with offset 1 gives (1 + 1) % 2
		// = 0, the opposite side.
		return party != null ? (party.leader.side + sideOffset) % 2 : side;
	}
	
	public final void setIcon(int value)
	{
		enqueue(new int[]{28, value});
	}
	
	public final void setAnimation(int animation)
	{
		setAnimation(animation, 0);
	}
	
	public final boolean enter()
	{
		KindStats stats = game.kindStats[kind];
		
		// Counted once per period of the game's calendar
		if (!ralrarex.android.j.a_2.a(stats.periodFlags, 1 << game.calendar.fields[2]))
		{
			stats.periodFlags = ralrarex.android.j.a_2.b(stats.periodFlags, 1 << game.calendar.fields[2]);
			stats.count += stats.step;
		}
		
		if (requests.size() > 0)
		{
			requests.removeAllElements();
		}
		
		clearActions();
		
		// Flag bit 1 staggers arrivals by list position, 10 per place: the creature at index 2
		// waits 20, and one not in the list waits 0.
		if (ralrarex.android.j.a_2.a(flags, 1))
		{
			int indexOf = game.creatures.getCreatures(floorIndex).indexOf(this);
			pause(indexOf != -1 ? indexOf * 10 : 0);
		}
		
		// The draw is compared against a chance out of 2000; entry 25 is 2000, the full scale.
		if (MathUtil.randomIndex(2000) < SPEECH_CHANCES[25])
		{
			speak(0, 25, MathUtil.randomIndex(SPEECH_LINES[25].length));
		}
		
		setAnimation(0, 0);
		pushPose(1);
		Floor currentFloor = RestaurantGame.getFloors()[floorIndex];
		
		// Role 1 goes straight to the first special entrance and queues state 17; others walk from
		// the first ordinary entrance and queue state 30; elementAt(0) throws if no such object
		// exists.
		if (role == 1)
		{
			FloorObject object = (FloorObject) currentFloor.findObjects(FloorObject.KIND_SPECIAL_ENTRANCE, false).elementAt(0);
			CreatureManager.reserve(currentFloor, this, object, FloorObject.ROUTE_DIRECT);
			game.creatures.register(currentFloor, this);
			queueState(17);
		}
		else
		{
			FloorObject object = (FloorObject) currentFloor.findObjects(FloorObject.KIND_ENTRANCE, true).elementAt(0);
			CreatureManager.reserve(currentFloor, this, object, FloorObject.ROUTE_WALK);
			game.creatures.register(currentFloor, this);
			queueState(30);
		}
		
		setAction(34);
		
		return true;
	}
	
	public final void nextCycleAction()
	{
		int action = this.action;
		int cycle = this.cycle;
		int index = 0;
		
		// If the current action is missing from the row, the index falls back to 0 and then steps
		// to 1, so the row's second entry is chosen.
		while (true)
		{
			if (index >= kitSlots[cycle].length)
			{
				index = 0;
				break;
			}
			
			if (action == kitSlots[cycle][index])
			{
				break;
			}
			
			index++;
		}
		
		int[] slots = kitSlots[cycle];
		index++;
		setAction(slots[index]);
	}
	
	public final void face(int direction)
	{
		enqueue(new int[]{30, direction});
	}
	
	public final void popPose(int pose)
	{
		enqueue(new int[]{33, pose});
	}
	
	public final boolean checkIdle()
	{
		idleChecks++;
		boolean idle;
		
		// State 17 is queued only when no requests are pending; otherwise nothing is enqueued.
		if (requests.size() == 0)
		{
			queueState(17);
			idle = true;
		}
		else
		{
			idle = false;
		}
		
		return idle;
	}
	
	public final int getPoints()
	{
		return points;
	}
	
	public final void pushPose(int pose)
	{
		enqueue(new int[]{34, pose});
	}
	
	/**
	 * Pose 8 is always pushed; direction 0 faces 2 with animation 3, direction 1 faces 0 with
	 * animation 6, and any other value adds nothing more.
	 */
	public final void turn(int direction)
	{
		pushPose(8);
		
		if (direction == 0)
		{
			face(2);
			setAnimation(3, 0);
		}
		else if (direction == 1)
		{
			face(0);
			setAnimation(6, 0);
		}
	}
	
	public final void bounce(int value)
	{
		enqueue(new int[]{49, value, -1400, 145000, 1400});
	}
	
	public final void setBalloon(int value)
	{
		enqueue(new int[]{51, value});
	}
	
	public final void setMark(int value)
	{
		enqueue(new int[]{55, value});
	}
	
	public final boolean leave(int exitType)
	{
		Floor currentFloor = RestaurantGame.getFloors()[floorIndex];
		clearActions();
		
		if (MathUtil.randomIndex(2000) < SPEECH_CHANCES[28])
		{
			speak(0, 28, MathUtil.randomIndex(SPEECH_LINES[28].length));
		}
		
		setAnimation(0, 0);
		
		// A role 1 creature leaving with exit type 1 uses the special exit, hides while animation
		// 9 plays, then walks to the first ordinary exit if one exists.
		if (role == 1 && exitType == 1)
		{
			FloorObject object = (FloorObject) currentFloor.findObjects(FloorObject.KIND_SPECIAL_EXIT, false).elementAt(0);
			boolean reserved = CreatureManager.reserve(currentFloor, this, object, FloorObject.ROUTE_DIRECT);
			game.creatures.register(currentFloor, this);
			face(2);
			pause(4);
			setAnimation(9, 0);
			setVisible(false);
			enqueue(new int[]{35, 4});
			setAnimation(0, 0);
			Vector vector = currentFloor.findObjects(FloorObject.KIND_EXIT, false);
			
			if (vector.size() > 0)
			{
				walkTo(((FloorObject) vector.elementAt(0)).params[FloorObject.PARAM_POSITION], FloorObject.ROUTE_DIRECT);
				proceed();
			}
			
			// Action 33 is set only when the reservation succeeded, so a failed reservation leaves
			// the current action in place.
			if (reserved)
			{
				setAction(33);
			}
		}
		else
		{
			Vector vector = currentFloor.findObjects(FloorObject.KIND_EXIT, false);
			boolean reserved;
			
			// With no ordinary exit nothing is reserved or registered, and the action is left
			// unchanged.
			if (vector.size() > 0)
			{
				FloorObject object = (FloorObject) vector.elementAt(0);
				reserved = CreatureManager.reserve(currentFloor, this, object, FloorObject.ROUTE_DIRECT);
				game.creatures.register(currentFloor, this);
				proceed();
			}
			else
			{
				reserved = false;
			}
			
			if (reserved)
			{
				setAction(33);
			}
		}
		
		return true;
	}
	
	public final void setAction(int action)
	{
		this.action = action;
		// Timer, step and frame start at 0 and the target at -1 before refreshAction, so the new
		// action never carries over the counters of the previous one.
		actionTimer = 0;
		this.actionStep = 0;
		actionFrame = 0;
		actionTarget = -1;
		refreshAction();
	}
}
