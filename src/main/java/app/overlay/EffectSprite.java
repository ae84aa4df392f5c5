/*
 * Holds one short-lived overlay effect tied to a layer, set up by reset and then driven each frame
 * by draw and isExpired. Both measure elapsed time in 50 ms frames, and the effect's kind selects
 * what draw renders, usually an image whose alpha falls and size grows with the frame. isExpired
 * reports the end after 8 frames (400 ms). Until then it advances the offsets by the stored
 * velocity and acceleration, so the draw position can drift between frames.
 */
package app.overlay;

import android.graphics.Matrix;
import app.calc.BattleAi;
import app.calc.Creature;
import app.data.GameState;
import app.restaurant.Farm;
import app.restaurant.RestaurantGame;
import app.shop.GameForm;
import app.shop.RestaurantScreen;
import java.util.Vector;
import ralrarex.android.layer.Animation;
import ralrarex.android.layer.Layer;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;

public final class EffectSprite {
	public float offsetX;
	protected long lastUpdate;
	public Layer sprite;
	public float velocityX;
	public float accelerationX;
	public long startTime;
	public int kind;
	public float offsetY;
	public float velocityY;
	public float accelerationY;
	public Object payload;
	public long duration;

	/**
	 * Shared by every instance; during a kind 2 draw it holds the unit's board position.
	 */
	private static int[] scratch = new int[2];

	public final void reset(Layer sprite, int kind, float offsetX, float offsetY,
			Animation timing, Object payload) {
		this.sprite  = sprite;
		this.kind    = kind;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// Both clocks start at the same instant, so the first isExpired step integrates zero time.
		long now = System.currentTimeMillis();
		this.lastUpdate = now;
		this.startTime  = now;
		this.payload    = payload;
		this.duration   = 0L;
		if (timing != null) this.duration = timing.getDuration();
		this.velocityY     = 0;
		this.velocityX     = 0;
		this.accelerationY = 0;
		this.accelerationX = 0;
	}

	public final void draw(Canvas g) {
		float scale = sprite.getScale() / 100.0f;
		long elapsed = System.currentTimeMillis() - startTime;
		// Elapsed milliseconds become 50 ms frames: 120 ms gives frame 2.
		int frame = (int)elapsed / 50;

		switch (kind) {
			case 0: {
				// kind 0: growing image; payload is {Image, float[]{w, h, srcX, srcY, srcW, srcH}}
				Object[] data = (Object[])payload;
				Image img = (Image)data[0];
				float[] region = (float[])data[1];
				// Alpha falls 18 per frame from 160, so frame 5 gives 70 and frame 8 still gives
				// 16.
				int alpha = 160 - frame * 0x12;
				if (alpha > 0) {
					// The image grows by 2.5 scaled pixels per frame, and subtracting half of that
					// keeps it centred: at frame 4 and scale 1 it is 10 pixels larger and shifted
					// 5 left and up.
					float grow = frame * 2.5f * scale;
					float x = sprite.getX() + offsetX * scale - grow / 2.0f;
					float y = sprite.getY() + offsetY * scale - grow / 2.0f;
					float w = region[0] * scale;
					float h = region[1] * scale;
					g.setBlend(1, alpha, 255 - alpha);
					g.drawImage(img, x, y, w + grow, h + grow,
							(int)(region[2] + 0.5f), (int)(region[3] + 0.5f),
							(int)(region[4] + 0.5f), (int)(region[5] + 0.5f));
					g.setBlend(0, 255, 0);
				}
				break;
			}

			// Kinds 1 and 3 draw nothing but still expire on the same 8-frame schedule.
			case 1:
				break;

			case 2: {
				// kind 2: enlarged fading copy of a unit that is still placed on the board
				GameState game = GameState.getInstance();
				Creature unit = (Creature)payload;
				if (unit != null) {
					RestaurantGame.getInstance();

					Vector movers = game.seatManager.getWaiting(game.getActiveSlot());

					Vector frontRow = game.seatManager.getCreatures(game.getActiveSlot());

					// A side 1 unit must still be in the active slot's waiting list and a side 0
					// unit in its creature list; otherwise the effect draws nothing this frame.
					if (unit.side == 1) {
						if (movers.indexOf(unit) == -1) break;
					} else if (unit.side == 0) {
						if (frontRow.indexOf(unit) == -1) break;
					}

					scratch[0] = unit.position[0];
					scratch[1] = unit.position[1];

					// Alpha falls 15 per frame from 128 and reaches 8 at frame 8.
					int alpha = 128 - frame * 0xf;
					if (alpha <= 0) break;

					// Matrix and antialias state are captured before the try, so the finally block
					// restores them even if unit drawing throws.
					Matrix savedMatrix = g.getMatrix();
					boolean savedAntiAlias = g.isAntiAlias();
					float frameGrowth = frame * 0.3f;

					try {
						// The enlargement starts at 2 and adds 0.3 per frame, so frame 3 gives
						// 2.9.
						float frameBoost = frameGrowth + 2.0f;
						float zoom = game.viewport.zoomLevel / 100.0f;
						// The steps apply in this order: layer scale, move to the layer origin,
						// enlarge around the unit's point with its y less 14, zoom around the
						// layer origin, then shift down by the height the zoom frees. At zoom 0.8,
						// scale 1 and view height 320, that shift is 64.
						Matrix m = new Matrix();
						m.postScale(scale, scale);
						m.postTranslate(sprite.getX(), sprite.getY());
						m.postScale(frameBoost, frameBoost,
								sprite.getX() + (int)(scratch[0] * scale),
								sprite.getY() + (int)((scratch[1] - 0xe) * scale));
						m.postScale(zoom, zoom, sprite.getX(), sprite.getY());
						m.postTranslate(0.0f, scale * ((1.0f - zoom) * GameForm.viewHeight));
						g.setMatrix(m);

						g.setBlend(1, alpha, 255 - alpha);
						g.setAntiAlias(true);
						RestaurantScreen.sharedState.targetId = -1;
						if (unit.side == 1) {
							Farm plot = game.cooks[unit.formation];
							BattleAi.drawUnitFrameAnimated(g, RestaurantScreen.sharedState,
									scratch[0], scratch[1], unit.formation, unit.getFrame(), unit.heading,
									unit.variant, false,
									plot.currentJob, plot.stage, plot.fallbackValue);
						} else if (unit.side == 0) {
							BattleAi.drawUnitBasic(g, RestaurantScreen.sharedState,
									scratch[0], scratch[1], unit.formation, unit.getFrame(), unit.heading, false);
						}
						g.setBlend(0, 255, 0);
					} finally {
						g.setAntiAlias(savedAntiAlias);
						g.setMatrix(savedMatrix);
					}
				}
				break;
			}

			case 3:
				break;

			case 4: {
				// kind 4: pulse stretched over the button bar's content area
				GameState game = GameState.getInstance();
				Image img = game.boardScreen.images[115];
				// Alpha falls 20 per frame from 180 and stays positive through frame 8.
				int alpha = 180 - frame * 0x14;
				if (alpha > 0) {
					ButtonRenderer bar = ButtonRenderer.getInstance();
					float contentLeft = bar.getContentLeft();
					// The right edge mirrors the left inset from the view's right side. With
					// originX 0, view width 320 and inset 40, the image width at scale 1 is 240
					// plus the pad.
					float contentRight = GameForm.originX + GameForm.viewWidth - bar.getContentLeft();
					float pulsePad = frame * 3 * scale;
					float imgLeft = sprite.getX() + (bar.getContentLeft() + offsetX) * scale - pulsePad / 2.0f;
					float imgTop = sprite.getY() + (offsetY + 0.0f) * scale - pulsePad / 2.0f;
					float imgH = scale * img.getHeight();
					g.setBlend(1, alpha, 255 - alpha);
					g.drawImage(img, imgLeft, imgTop, (contentRight - contentLeft) * scale + pulsePad,
							imgH + pulsePad - (imgH + pulsePad - imgH) / 2.0f,
							0, 0, img.getWidth(), img.getHeight());
					g.setBlend(0, 255, 0);
				}
				break;
			}

			case 5: {
				// kind 5: pulse drawn at a fixed screen position
				GameState game = GameState.getInstance();
				Image img = game.boardScreen.images[0xcc];
				int pulseAlpha = 180 - frame * 0x14;
				if (pulseAlpha > 0) {
					ButtonRenderer.getInstance();
					float pulsePad = frame * 3 * scale;
					sprite.getX();
					sprite.getY();
					float imgH = img.getHeight() * scale;
					float imgW = img.getWidth() * scale;
					g.setBlend(1, pulseAlpha, 255 - pulseAlpha);
					// Drawn at a fixed 120,120 whatever the layer position or offsets. The width
					// grows by the full pad and the height by half of it.
					g.drawImage(img, 120.0f, 120.0f,
							imgW + pulsePad,
							imgH + pulsePad - (imgH + pulsePad - imgH) / 2.0f,
							0, 0, img.getWidth(), img.getHeight());
					g.setBlend(0, 255, 0);
				}
				break;
			}
		}
	}

	public final boolean isExpired() {
		// Once 8 frames (400 ms) have passed, the effect ends before any motion step.
		int elapsed = (int)(System.currentTimeMillis() - startTime) / 50;
		if (elapsed >= 8) return true;
		double prevVelX = velocityX;
		double prevVelY = velocityY;
		// Seconds since the previous call, so velocities are per second: velocity 100 over 0.05 s
		// moves the offset by 5.
		double deltaTime = (System.currentTimeMillis() - lastUpdate) / 1000.0;
		// The offsets move with the old velocity before the acceleration updates it.
		offsetX = (float)(offsetX + velocityX * deltaTime);
		offsetY = (float)(offsetY + velocityY * deltaTime);
		velocityX = (float)(velocityX + accelerationX * deltaTime);
		velocityY = (float)(velocityY + accelerationY * deltaTime);
		// Stop a velocity once it changes sign
		if ((prevVelX >= 0 && velocityX < 0) || (velocityX >= 0 && prevVelX < 0)) velocityX = 0;
		if ((prevVelY >= 0 && velocityY < 0) || (velocityY >= 0 && prevVelY < 0)) velocityY = 0;
		// Stamped after the update, so the next step measures from this point.
		lastUpdate = System.currentTimeMillis();
		return false;
	}
}
