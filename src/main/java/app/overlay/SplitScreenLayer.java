/*
 * Root layer that sizes and places a button bar and an info panel and draws transient effects over
 * them. initialize runs once: it records the start-up orientation, installs the layer as root,
 * loads both bars' settings from the system save file and adds the bars as children. layout and
 * draw read the static bar fields without null checks, so initialize must come first. layout then
 * picks a panel mode from the space left after the bar, sizes and positions both bars, and drops
 * effects on any bar whose size changed. draw clears the screen to black, draws the children, then
 * draws the effects and prunes the expired ones.
 */
package app.overlay;

import app.data.GameState;
import app.shop.InputState;
import ralrarex.android.input.Controller;
import ralrarex.android.io.Storage;
import ralrarex.android.layer.LayerGroup;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataReader;

/**
 * Root layer that places the button bar and the info panel according to the
 * display orientation and the space left on screen.
 */
public final class SplitScreenLayer extends LayerGroup {

    protected static SplitScreenLayer instance;
    public static ButtonRenderer primaryBar;
    public static InfoPanel secondaryBar;

    /**
     * True when an unrotated display starts wider than tall, or a rotated one starts taller than
     * wide.
     */
    protected boolean reversed;

    private SplitScreenLayer() {
    }

    public static void initialize() {
        if (instance == null) {
            instance = new SplitScreenLayer();

            IApplication app = IApplication.getInstance();
            if (!app.isRotated()) {
                instance.reversed = app.getDisplayWidth() > app.getDisplayHeight();
            } else {
                instance.reversed = app.getDisplayWidth() < app.getDisplayHeight();
            }

            GameView.getInstance().setRootLayer(instance);

            // Load the bars' settings from the system save file
            DataReader stream = null;
            try {
                stream = new DataReader(Storage.open("system.dat"));
                // Both loads read the same stream in turn, so the button bar's data must come
                // before the panel's in the file.
                ButtonRenderer.load(stream);
                InfoPanel.load(stream);
            } catch (Exception e) {
                // Missing or unreadable save data keeps the defaults
            } finally {
                if (stream != null) stream.close();
            }

            // The static bar fields are filled only here.
            instance.layers.add(primaryBar = ButtonRenderer.getInstance());
            instance.layers.add(secondaryBar = InfoPanel.getInstance());
        }
    }

    @Override
    public final void layout() {
        GameState game = GameState.getInstance();
        GameView sc = GameView.getInstance();
        EffectManager effects = EffectManager.getInstance();
        InputState input = InputState.getInstance();
        Controller btn = input.getController(0);

        if (!sc.isBannerReady()) sc.getBannerHeight();
        if (!sc.isLayoutReady()) sc.prepareLayout();

        IApplication app = IApplication.getInstance();
        int usableW = app.getDisplayWidth();
        int usableH = app.getDisplayHeight();

        int screenW = GameView.getScreenWidth();
        int screenH = sc.getScreenHeight();

        // Pick the extent that limits the bars depending on the host orientation
        if (!reversed && (!app.isRotated() ? usableW > usableH : usableW < usableH)
                || reversed && (!app.isRotated() ? usableW < usableH : usableW > usableH)) {
            screenH = screenW;
        } else {
            usableW = usableH;
        }

        int factor = app.getScalePercent();
        int panelBase = factor * 240 / 100;

        // Re-scale both bars
        primaryBar.setScale(factor);
        // The panel scale is 240/320 of the factor in integer steps: factor 100 gives 240 and then
        // 75.
        secondaryBar.setScale(panelBase * 100 / 320);

        // Sizes before this pass, compared at the end to decide which effects to drop.
        int prevBW = primaryBar.getWidth();
        int prevBH = primaryBar.getHeight();
        int prevPW = secondaryBar.getWidth();
        int prevPH = secondaryBar.getHeight();
        int barScale = primaryBar.getScale();
        int panelScale = secondaryBar.getScale();

        // A square bar of 240 at scale 100.
        primaryBar.setSize(barScale * 240 / 100, barScale * 240 / 100);

        secondaryBar.setSize(primaryBar.getWidth(), screenH);

        // At panel scale 75 the thresholds are 120, 67 and 30.
        int threshFull = panelScale * 160 / 100;
        int threshBar = panelScale * 90 / 100;
        int threshHidden = panelScale * 40 / 100;

        int remaining = usableW - primaryBar.getHeight();
        secondaryBar.getMode();

        // 2: no room for the panel, 1: reduced panel, otherwise the mode stored in the game data
        int newState;
        // Example: usable 480 minus a 240 bar leaves 240, which is not below 120, so the mode
        // comes from the save data.
        if (remaining < threshHidden) {
            newState = 2;
        } else if (remaining < threshFull) {
            newState = 1;
        } else if (game.saveData != null && game.saveData.values != null) {
            newState = game.saveData.values[15];
        } else {
            newState = 0;
        }
        if (newState != secondaryBar.getMode()) secondaryBar.setMode(newState);

        // Mode 1 gives the leftover minus the banner, capped at the reduced threshold: a leftover
        // of 100 with a banner of 50 gives 50. Mode 2 gives 0, and any other mode gives the full
        // threshold.
        int barH = threshFull;
        if (newState != 0) {
            if (newState == 1) {
                barH = remaining - sc.getBannerHeight();
                if (barH >= threshBar) barH = threshBar;
            } else {
                barH = 0;
            }
        }

        secondaryBar.setHeight(barH);

        boolean showPanel = false;
        // Example: bar 240 plus panel 120 plus banner 50 is 410, which is not over 480, so the
        // panel stays hidden unless input forces it.
        if (newState == 2 ||
            primaryBar.getHeight() + barH + sc.getBannerHeight() > usableW) {
            showPanel = true;
        }

        if (input.isPanelForced()) showPanel = true;

        if (showPanel != sc.isPanelShown()) sc.setPanelShown(showPanel);

        // Apply size/position to the bars
        screenW = GameView.getScreenWidth();
        screenH = sc.getScreenHeight();

        // With no room for the panel, the bar covers the whole screen at the origin.
        if (newState == 2) {
            primaryBar.setSize(screenW, screenH);
            primaryBar.setPosition(0, 0);
        } else {
            int cap = barScale * 310 / 100;
            primaryBar.setHeight(screenH - barH);

            // Bar height is capped at 310% of its scale unless the controller type is 2.
            if (btn.getType() != 2 && primaryBar.getHeight() > cap) {
                primaryBar.setHeight(cap);
            }

            // Centred horizontally, with its bottom edge resting on the panel area.
            primaryBar.setPosition((screenW - primaryBar.getWidth()) / 2,
                         screenH - (barH + primaryBar.getHeight()));
        }

        secondaryBar.setSize(screenW, screenH);
        secondaryBar.setPosition((screenW - secondaryBar.getWidth()) / 2, 0);

        // Keeps the bar from starting above the screen when it is taller than the space.
        if (primaryBar.getY() < 0) {
            primaryBar.setPosition(primaryBar.getX(), 0);
        }

        // Drop effects attached to a bar whose size changed
        if (prevPW != secondaryBar.getWidth() || prevPH != secondaryBar.getHeight())
            effects.removeEffectsFor(secondaryBar);
        if (prevBW != primaryBar.getWidth() || prevBH != primaryBar.getHeight())
            effects.removeEffectsFor(primaryBar);
    }

    @Override
    public final void draw(Canvas g) {
        GameView sc = GameView.getInstance();
        EffectManager effects = EffectManager.getInstance();

        // Clear background
        g.setRgb(0, 0, 0);
        g.fillRect(0.0F, 0.0F, sc.getWidth(), sc.getHeight());
        super.draw(g);

        // Draw active effects
        for (int i = 0; i < effects.effects.size; i++) {
            try {
                ((EffectSprite) effects.effects.items[i]).draw(g);
            } catch (Exception e) {
            }
        }

        // Remove expired effects
        for (int i = effects.effects.size - 1; i >= 0; i--) {
            if (((EffectSprite) effects.effects.items[i]).isExpired()) {
                effects.effects.removeAt(i);
            }
        }
    }

    @Override
    public final void drawForeground(Canvas g) {
        if (!secondaryBar.visible) return;
        // Foreground drawing also needs at least one bar to report foreground content.
        if (secondaryBar.hasForeground() || primaryBar.hasForeground()) {
            super.drawForeground(g);
        }
    }
}
