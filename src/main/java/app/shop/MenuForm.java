package app.shop;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSet;

/**
 * The screen that the boot opens (GameState.panel): the game's menu over its picture, image 0 of
 * its sprite set.
 */
public final class MenuForm extends Screen {
	/** The screen's sprite set (record 6 of store 1), which BootForm loads. */
	public SpriteSet sprite;

	/** The entry the menu opens on (Creature command 55 names it). */
	public int entry;

	public MenuForm() {
		super(1);
	}

	/** Opens the menu on top of the screens running, on the entry. */
	public void open(int entry) {
		this.entry = entry;
		InputState.getInstance().addTask(null, this);
	}

	@Override
	public void paint(Canvas canvas) {
		canvas.translate((display.getWidth() - 240) / 2, (display.getHeight() - 240) / 2);
		canvas.drawImage(sprite.images[0], 0, 0);
	}

	@Override
	public String toString() {
		return "MenuForm";
	}
}
