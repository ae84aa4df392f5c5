/*
 * Keeps the list of effects currently on screen and a private pool of every effect object created
 * so far. Spawning reuses a pooled object that is not in the active list and only allocates when
 * none is free. The pool only grows, so objects dropped from the public active list elsewhere stay
 * available for reuse.
 */
package app.overlay;

import ralrarex.android.layer.Animation;
import ralrarex.android.layer.Layer;
import ralrarex.android.util.ObjectList;

public final class EffectManager {

    public ObjectList effects;
    private ObjectList pool;
    protected static EffectManager instance;

    private EffectManager() {
        this.effects = new ObjectList();
        this.pool = new ObjectList();
    }

    public static EffectManager getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new EffectManager();
        return instance;
    }

    public final EffectSprite spawn(Layer sprite, int kind,
            float offsetX, float offsetY, Animation timing, Object payload) {
        // Reuse a pooled effect that is not currently active
        EffectSprite effect = null;
        for (int i = 0; i < pool.size; i++) {
            EffectSprite candidate = (EffectSprite)pool.items[i];
            // An effect still in the active list is in use; taking it would reset an effect that
            // is still being drawn.
            if (effects.contains(candidate)) {
                continue;
            }
            effect = candidate;
            break;
        }

        if (effect == null) {
            effect = new EffectSprite();
            pool.add(effect);
        }

        effect.reset(sprite, kind, offsetX, offsetY, timing, payload);
        effects.add(effect);
        return effect;
    }

    public final void removeEffectsFor(Layer sprite) {
        // Walking backwards means each removeAt shifts only entries that have already been
        // checked.
        for (int i = effects.size - 1; i >= 0; i--) {
            if (((EffectSprite)effects.items[i]).sprite == sprite) {
                effects.removeAt(i);
            }
        }
    }
}
