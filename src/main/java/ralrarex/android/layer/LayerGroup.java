package ralrarex.android.layer;

import ralrarex.android.ui.Canvas;
import ralrarex.android.util.ObjectList;

/** A layer made of layers: it places them (layout) and draws them in the order they were added. */
public abstract class LayerGroup extends Layer {
	protected final ObjectList layers = new ObjectList();

	/** Places the layers for the display as it is now. */
	public abstract void layout();

	@Override
	public void draw(Canvas g) {
		for (int i = 0; i < layers.size; i++) {
			Layer layer = (Layer) layers.items[i];
			if (layer.visible) {
				layer.draw(g);
			}
		}
	}

	@Override
	public void drawForeground(Canvas g) {
		for (int i = 0; i < layers.size; i++) {
			Layer layer = (Layer) layers.items[i];
			if (layer.visible) {
				layer.drawForeground(g);
			}
		}
	}
}
