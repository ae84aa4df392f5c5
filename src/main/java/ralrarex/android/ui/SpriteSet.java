package ralrarex.android.ui;

/**
 * A set of images and the animations drawn from them.
 */
public final class SpriteSet {
}
