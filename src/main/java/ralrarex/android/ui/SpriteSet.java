package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;

import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.TextUtils;

/**
 * A set of images and the animations drawn from them. A set is loaded from an archive holding
 * sheet.png and index.txt, whose lines (tab- or space-separated numbers, # starts a comment) are
 * "image n x y w h" (images[n] is that part of the sheet), "frame n f" followed by pieces of seven
 * numbers {image index, sx, sy, w, h, dx, dy} (frame f of frames[n]), "animation n t" followed by
 * image indices (track t of animations[n], one image a step) and "motion n" followed by image
 * indices (motions[n]). An index the file does not name stays null.
 */
public final class SpriteSet {
	/** The set's images, by index. */
	public Image[] images;
	/** The set's sprites, by index: frames of parts of the images. */
	public SpriteLayout[] frames;
	/** The set's animations, by index. */
	public SpriteAnimation[] animations;
	/** The set's motions, by index: one-track animations that play over and over or once. */
	public SpriteAnimation[] motions;

	/** Reads the set from its archive (see above). */
	public void load(byte[] data) throws IOException {
		ResourceArchive archive = new ResourceArchive(data);
		InputStream in = archive.open("sheet.png");
		Bitmap sheet = in == null ? null : BitmapFactory.decodeStream(in);
		String[] lines = TextUtils.readLines(archive, "index.txt");
		archive.close();
		if (lines == null) {
			throw new IOException("no index.txt");
		}
		Hashtable<Integer, Image> images = new Hashtable<Integer, Image>();
		Hashtable<Integer, Hashtable<Integer, int[][]>> frames = new Hashtable<Integer, Hashtable<Integer, int[][]>>();
		Hashtable<Integer, Hashtable<Integer, int[]>> tracks = new Hashtable<Integer, Hashtable<Integer, int[]>>();
		Hashtable<Integer, Hashtable<Integer, int[]>> motions = new Hashtable<Integer, Hashtable<Integer, int[]>>();
		for (String line : lines) {
			int comment = line.indexOf('#');
			String[] words = TextUtils.split((comment < 0 ? line : line.substring(0, comment)).replace('\t', ' '), " ", true, true);
			if (words.length == 0) {
				continue;
			}
			int[] numbers = new int[words.length - 1];
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(words[i + 1]);
			}
			if (words[0].equals("image")) {
				images.put(numbers[0], new Image(Bitmap.createBitmap(sheet, numbers[1], numbers[2], numbers[3], numbers[4])));
			}
			else if (words[0].equals("frame")) {
				int[][] pieces = new int[(numbers.length - 2) / 7][];
				for (int i = 0; i < pieces.length; i++) {
					pieces[i] = Arrays.copyOfRange(numbers, 2 + i * 7, 9 + i * 7);
				}
				entry(frames, numbers[0]).put(numbers[1], pieces);
			}
			else if (words[0].equals("animation")) {
				entry(tracks, numbers[0]).put(numbers[1], Arrays.copyOfRange(numbers, 2, numbers.length));
			}
			else if (words[0].equals("motion")) {
				entry(motions, numbers[0]).put(0, Arrays.copyOfRange(numbers, 1, numbers.length));
			}
			else {
				throw new IOException("unknown line: " + line);
			}
		}
		this.images = array(images, new Image[size(images)]);
		this.frames = new SpriteLayout[size(frames)];
		for (Integer i : frames.keySet()) {
			this.frames[i] = new SpriteLayout(array(frames.get(i), new int[size(frames.get(i))][][]));
		}
		animations = animations(tracks);
		this.motions = animations(motions);
	}

	/** Lets go of the images; the set is not drawn again. */
	public void dispose() {
		for (Image image : images) {
			if (image != null) {
				image.dispose();
			}
		}
	}

	private static <T> Hashtable<Integer, T> entry(Hashtable<Integer, Hashtable<Integer, T>> table, int key) {
		Hashtable<Integer, T> entry = table.get(key);
		if (entry == null) {
			table.put(key, entry = new Hashtable<Integer, T>());
		}
		return entry;
	}

	private static int size(Hashtable<Integer, ?> table) {
		int size = 0;
		for (Integer i : table.keySet()) {
			size = Math.max(size, i + 1);
		}
		return size;
	}

	private static <T> T[] array(Hashtable<Integer, T> table, T[] array) {
		for (Integer i : table.keySet()) {
			array[i] = table.get(i);
		}
		return array;
	}

	private static SpriteAnimation[] animations(Hashtable<Integer, Hashtable<Integer, int[]>> table) {
		SpriteAnimation[] animations = new SpriteAnimation[size(table)];
		for (Integer i : table.keySet()) {
			animations[i] = new SpriteAnimation(array(table.get(i), new int[size(table.get(i))][]));
		}
		return animations;
	}
}
