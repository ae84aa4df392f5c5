package ralrarex.android.core;

/**
 * The engine that an application runs: the object whose tasks the game thread drives.
 */
public interface GameEngine {
	/** Makes the game ready to run from its first task; called once the licence is confirmed, before the game thread starts. */
	void start();
}
