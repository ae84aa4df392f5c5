package app.restaurant;

import ralrarex.android.util.TextUtils;

public final class Recipe extends ItemBase {

	public String title;
	public int cost;
	public int[][] ingredientGroups;
	public int[][] outputGroups;
	public static String[] tagNames;

	public Recipe(){
	}

	// Constructs a recipe from a tab-delimited data line.
	public Recipe(String line){
		String[] columns = TextUtils.split(line, "\t", true, false);
		itemId = Integer.parseInt(columns[0]);
		title = columns[1];
		cost = Integer.parseInt(columns[2]);
		ingredientGroups = parseGroups(columns[3]);
		outputGroups = parseGroups(columns[4]);
	}

	/* Parses a string to an int[][]; groups are separated by the & character,
	 * values within a group by commas. A null or empty string gives an empty array.
	 */
	public static int[][] parseGroups(String field){
		int[][] ret;
		if (field == null || field.length() == 0){
			ret = new int[0][];
		} else {
			String[] groups = TextUtils.split(field, "&", true, false);
			ret = new int[groups.length][];
			for (int i = 0; i < groups.length; i++) {
				String[] parts = TextUtils.split(groups[i], ",", true, false);
				ret[i] = new int[parts.length];
				for (int j = 0; j < parts.length; j++) {
					ret[i][j] = Integer.parseInt(parts[j]);
				}
			}
		}
		return ret;
	}
}
