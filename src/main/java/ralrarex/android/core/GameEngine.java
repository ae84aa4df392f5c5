package ralrarex.android.core;

/**
 * The engine that an application runs: the object whose tasks the game thread drives.
 */
public interface GameEngine {
}
