package ralrarex.android.input;

/** What takes the input: a task of the engine, of a type that tells what kind of screen it is. */
public interface Controller {
	int getType();
}
