/*
 * Holds a skill row and turns the skills in a farm's slots into a bonus number. calcSkillBonus
 * takes the first slot whose skill has the requested skillId and converts its bonusValue by type:
 * type 1 adds one, type 2 multiplies by 20, type 11 by 5, type 12 maps 1, 2 and 3 to 50, 100 and
 * 200, and types 3 to 10, 13 to 17 and 20 use it as is.
 */
package app.restaurant;

import app.data.GameState;
import ralrarex.android.util.TextUtils;

public final class Skill extends ItemBase {
	public int level;
	public boolean unlocked;
	public String name;
	public String detail;
	public int bonusValue;
	public int skillId;
	public String category;
	public static final String[] skillDescriptions = { "", "运送料理", "快速行走",
			"食材的鉴别力", "话题的中心", "美丽的笑容", "悠然的治愈力", "话题的发起", "善于听讲",
			"流畅的外语", "经验值上升", "研究心增强", "烹饪心得", "小吃知识", "中餐知识", "日料知识",
			"西餐知识", "糕点师知识", "一直有活力", "努力", "忍法瞬间移动", "音乐演奏" };

	public Skill() {
	}

	public Skill(String line) {
		String[] fields = TextUtils.split(line, "\t", true, false);
		this.itemId = Integer.parseInt(fields[0]);
		this.name = fields[1];
		this.detail = fields[2];
		this.bonusValue = Integer.parseInt(fields[3]);
		this.skillId = Integer.parseInt(fields[4]);
		this.category = fields[5];
		this.flags = Integer.parseInt(fields[6]);
	}


	public final void reset() {
		this.level = 0;
		this.unlocked = false;
	}

	public static int calcSkillBonus(int skillType, Farm farm) {
		int bonus = 0;
		GameState gameData = GameState.getInstance();
		// A missing farm or slot list gives 0, the same as a farm without the skill.
		if (farm == null || farm.slotIndices == null) {
			bonus = 0;

			return bonus;
		}
		Skill skill = null;
		boolean hasSkill = false;

		// Slot entries index GameState.skills; only the first match counts, so a second slot with
		// the same skill adds nothing.
		for (int i = 0; i < farm.slotIndices.length; i++) {
			// -1 marks an empty slot
			if (farm.slotIndices[i] != -1) {
				skill = gameData.skills[farm.slotIndices[i]];

				if (skill.skillId == skillType) {
					hasSkill = true;

					break;
				}
			}
		}

		if (hasSkill) {
			if (skillType == 1) {
				bonus = skill.bonusValue + 1;
			} else if (skillType == 2) {
				// bonusValue 3 gives 60.
				bonus = skill.bonusValue * 20;
			} else if (skillType == 3) {
				bonus = skill.bonusValue;
			} else if (skillType >= 4 && skillType <= 9) {
				bonus = skill.bonusValue;
			} else if (skillType == 10) {
				bonus = skill.bonusValue;
			} else if (skillType == 11) {
				bonus = skill.bonusValue * 5;
			} else if (skillType == 12) {
				// Type 12 with any other bonusValue stays 0.
				if (skill.bonusValue == 1) {
					bonus = 50;
				} else if (skill.bonusValue == 2) {
					bonus = 100;
				} else if (skill.bonusValue == 3) {
					bonus = 200;
				}
			} else if (skillType >= 13 && skillType <= 17) {
				bonus = skill.bonusValue;
			} else if (skillType == 20) {
				bonus = skill.bonusValue;
			} else {
				// Any other type found in a slot, such as 18 or 19, returns -1, unlike the 0 for
				// an absent skill.
				bonus = -1;
			}
		} else {
			bonus = 0;
		}

		return bonus;
	}
}
