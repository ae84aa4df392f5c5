/*
 * Holds one clerk row loaded from a tab-separated data line, together with its growing game state:
 * per-job levels, unlocked skill nodes, three skill slots and four stats. reset builds a new-game
 * state by seeding base stats from the row's ranges, applying preset job levels, letting
 * recomputeTotals add growth and unlock nodes, then letting setJob pick the current job. setJob
 * and advanceJob keep nodeFlags, slotIndices and baseStats consistent, and both end in
 * updateDerivedStats, which turns base stats, item bonus, job multiplier and skill bonuses into
 * finalStats. readState and writeState serialize the same fields in the same order.
 */
package app.restaurant;

import app.calc.MathUtil;
import app.data.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.TextUtils;

public final class Farm extends ItemBase {

    public static final String[] groupLabels = new String[]{"大厅", "大厅", "厨房", "厨房"};
    public static final String[] attributeLabels = new String[]{"速度", "魅力", "烹饪", "研究"};
    /**
     * Shared by every instance: computeStats fills and returns this one array, so a caller must
     * copy the result before the next call on any Farm.
     */
    private static int[] scratchStats = new int[4];
    /**
     * One entry per data.skills index: 0 locked, 1 unlocked and visible to findSlotIndex, 2 the
     * node pinned in slot 0 by setJob.
     */
    public int[] nodeFlags;
    /**
     * markActivated sets this to 1; firstActivation turns true only on the move from 0 to 1.
     */
    public int activationCount;
    public boolean firstActivation;
    public int extraA;
    public int extraB;
    public int extraC;
    public int extraD;
    public int level;
    public int experience;
    public int progress;
    public int workload;
    public int energy;
    /** The clerk's post: 1 hall, 2 kitchen, 3 kitchen and waiting. */
    public int workPost;
    /** The slot (0..2) of the store the clerk works in, or -1 on the bench. */
    public int restaurantIndex;
    public int totalSteps;
    public int totalWork;
    public QuestData currentJob;
    /**
     * One level per clerkJobs entry; 0 means the job was never taken, and setJob raises a selected
     * job to 1.
     */
    public int[] jobLevels;
    /**
     * One score per job; only read and written with the saved state here.
     */
    public int[] jobScores;
    /**
     * Three slots, each an index into data.skills or -1 for empty.
     */
    public int[] slotIndices;
    /**
     * Grows with job steps; finalStats and the other derived arrays are recomputed from it.
     */
    private int[] baseStats;
    /**
     * Three values copied from the current job's requirements row for this clerk's stage.
     */
    public int[] trainingStats;
    public int[] itemBonus;
    /**
     * finalStats is after the job multiplier and skill bonuses, rawStats before the skill bonuses,
     * displayStats the same values scaled for display.
     */
    public int[] finalStats;
    public int[] rawStats;
    public int[] displayStats;
    public GameState data;
    public String name;
    public int stage;
    public int fallbackValue;
    public int initialJob;
    /**
     * Pairs of (job index, level) that reset writes into jobLevels.
     */
    public int[][] presetLevels;
    public int category;
    /**
     * For each stat, the value at step 0 and at QuestData.maxCount of the growth curve.
     */
    public int[][] statRanges;
    public int initialLevel;

    /**
     * Allocates only the stat arrays; jobLevels, jobScores, slotIndices and nodeFlags come from
     * reset or readState, and data stays null.
     */
    public Farm() {
        this.baseStats = new int[4];
        this.trainingStats = new int[3];
        this.itemBonus = new int[4];
        this.finalStats = new int[4];
        this.rawStats = new int[4];
        this.displayStats = new int[4];
    }

    public Farm(String line) {
        this.baseStats = new int[4];
        this.trainingStats = new int[3];
        this.itemBonus = new int[4];
        this.finalStats = new int[4];
        this.rawStats = new int[4];
        this.displayStats = new int[4];
        this.data = GameState.getInstance();
        // Columns: id, name, stage, fallback value, initial job, presets, category, eight range
        // values in columns 7 to 14, initial level and flags.
        String[] parts = TextUtils.split(line, "\t", true, false);
        this.itemId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.stage = Integer.parseInt(parts[2]);
        this.fallbackValue = Integer.parseInt(parts[3]);
        this.initialJob = Integer.parseInt(parts[4]);
        String presetStr = parts[5];
        // An empty column gives no presets; "2,3&4,1" gives job 2 at level 3 and job 4 at level 1.
        if (presetStr.length() == 0) {
            this.presetLevels = new int[0][];
        } else {
            String[] presetParts = TextUtils.split(presetStr, "&", true, false);
            this.presetLevels = new int[presetParts.length][2];
            for (int i = 0; i < presetParts.length; i++) {
                String[] pair = TextUtils.split(presetParts[i], ",", true, false);
                this.presetLevels[i][0] = Integer.parseInt(pair[0]);
                this.presetLevels[i][1] = Integer.parseInt(pair[1]);
            }
        }

        this.category = Integer.parseInt(parts[6]);

        this.statRanges = new int[4][2];
        // The range loop reads columns 7 to 14, leaving index at 15 for the initial level and 16
        // for flags.
        int index = 7;
        for (int i = 0; i < this.statRanges.length; i++) {
            this.statRanges[i][0] = Integer.parseInt(parts[index++]);
            this.statRanges[i][1] = Integer.parseInt(parts[index++]);
        }
        this.initialLevel = Integer.parseInt(parts[index++]);
        this.flags = Integer.parseInt(parts[index++]);
    }

    /**
     * Slot 0 holds the job's fixed skill when its node flag is 2; the other slots drop any copy
     * of that skill first.
     */
    private void refreshSlots(boolean full) {
        // First pass: when slot 0 holds a pinned node, any other slot carrying the same skill id
        // is emptied, so a skill appears only once.
        Skill slot0Skill = null;
        if (this.slotIndices[0] != -1) {
            slot0Skill = this.data.skills[this.slotIndices[0]];
            if (this.nodeFlags[slot0Skill.itemId] == 2) {
                for (int j = 1; j < this.slotIndices.length; j++) {
                    if (this.slotIndices[j] != -1) {
                        Skill other = this.data.skills[this.slotIndices[j]];
                        if (slot0Skill.skillId == other.skillId) {
                            this.slotIndices[j] = -1;
                        }
                    }
                }
            }
        }

        // Second pass: each filled slot moves to the highest unlocked node of its skill; the
        // pinned slot 0 is skipped, and a skill with no unlocked node stays where it is.
        for (int i = 0; i < this.slotIndices.length; i++) {
            if (this.slotIndices[i] != -1) {
                Skill skill = this.data.skills[this.slotIndices[i]];
                if (i == 0 && this.nodeFlags[skill.itemId] == 2) {
                    continue;
                }
                int slot = this.findSlotIndex(skill.skillId);
                if (slot != -1) {
                    this.slotIndices[i] = slot;
                }
            }
        }

        // A full refresh also fills each empty slot with the lowest skill id, out of the 22 ids it
        // tries, that has an unlocked node not already held by another slot, and it repeats the
        // upgrade for filled slots.
        if (full) {
            for (int i = 0; i < this.slotIndices.length; i++) {
                if (this.slotIndices[i] == -1) {
                    // When none of the ids qualifies, the slot stays -1.
                    for (int skillId = 0; skillId < 22; skillId++) {
                        int slot = this.findSlotIndex(skillId);
                        if (slot != -1) {
                            Skill candidate = this.data.skills[slot];
                            boolean found = false;
                            for (int j = 0; j < this.slotIndices.length; j++) {
                                if (i != j && this.slotIndices[j] != -1) {
                                    Skill other = this.data.skills[this.slotIndices[j]];
                                    if (candidate.skillId == other.skillId) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (!found) {
                                this.slotIndices[i] = slot;
                                break;
                            }
                        }
                    }
                } else {
                    Skill skill = this.data.skills[this.slotIndices[i]];
                    if (i == 0 && this.nodeFlags[skill.itemId] == 2) {
                        continue;
                    }
                    int slot = this.findSlotIndex(skill.skillId);
                    if (slot != -1) {
                        this.slotIndices[i] = slot;
                    }
                }
            }
        }
    }

    /**
     * The order matters: arrays and base stats must exist before markActivated, presets and
     * recomputeTotals, and setJob needs jobLevels filled.
     */
    public final void reset() {
        // The returned instance is not kept; this.data must already be set by the line constructor
        // before reset runs.
        GameState.getInstance();
        this.level = this.initialLevel;
        this.experience = 0;
        this.progress = 0;
        this.workload = 0;
        this.energy = 0;
        this.workPost = 0;
        this.restaurantIndex = 0;
        this.totalSteps = 0;
        this.totalWork = 0;
        this.baseStats = new int[4];
        this.trainingStats = new int[3];
        this.itemBonus = new int[4];
        // Job and skill arrays are sized to the current tables, so they line up with clerkJobs and
        // skills.
        this.jobLevels = new int[this.data.clerkJobs.length];
        this.jobScores = new int[this.data.clerkJobs.length];
        this.slotIndices = new int[3];
        this.nodeFlags = new int[this.data.skills.length];
        this.activationCount = 0;
        this.firstActivation = false;
        this.extraA = 0;
        this.extraB = 0;
        this.extraC = 0;
        this.extraD = 0;
        // displayStats is not replaced; it keeps the array made by the constructor.
        this.finalStats = new int[4];
        this.rawStats = new int[4];

        // All slots start empty so that setJob and refreshSlots can fill them.
        for (int i = 0; i < this.slotIndices.length; i++) {
            this.slotIndices[i] = -1;
        }

        // Base stats start at the range minimum, which is the curve value at step 0 that
        // recomputeTotals subtracts as its start.
        for (int i = 0; i < this.baseStats.length; i++) {
            this.baseStats[i] = this.statRanges[i][0];
        }

        // Flag bit 1 counts the clerk as activated from the start: activationCount becomes 1 but
        // firstActivation is turned back off.
        if (BitFlags.has(this.flags, 1)) {
            this.markActivated();
            this.firstActivation = false;
        }

        // Presets overwrite job levels in order, so a later pair for the same job wins.
        for (int i = 0; i < this.presetLevels.length; i++) {
            this.jobLevels[this.presetLevels[i][0]] = this.presetLevels[i][1];
        }

        // Job 0 is always at least level 1 after reset.
        if (this.jobLevels[0] == 0) {
            this.jobLevels[0] = 1;
        }

        // For jobLevels {1, 3, 0}, totalSteps becomes 4, each stat gains the curve from step 0 to
        // step 4, and job 1's stat bonus is added twice.
        this.recomputeTotals();
        // If the initial job is still at level 0, setJob advances it once, which adds one more
        // curve step and bonus and raises totalSteps by 1.
        this.setJob(this.initialJob);
        this.updateDerivedStats();
    }

    public final void readState(InputStream is) throws IOException {
        GameState g = GameState.getInstance();
        // The read order and widths must match writeState exactly: most values are shorts, while
        // category, level, experience, workload, energy and job scores are ints.
        this.workPost = DataIo.readShort(is);
        this.restaurantIndex = DataIo.readShort(is);
        this.category = DataIo.readInt(is);
        this.level = DataIo.readInt(is);
        this.experience = DataIo.readInt(is);
        this.workload = DataIo.readInt(is);
        this.progress = DataIo.readShort(is);
        this.energy = DataIo.readInt(is);

        // baseStats, trainingStats and itemBonus must already be allocated at their constructor
        // lengths.
        for (int i = 0; i < this.baseStats.length; i++) {
            this.baseStats[i] = DataIo.readShort(is);
        }

        this.totalSteps = DataIo.readShort(is);
        this.totalWork = DataIo.readShort(is);

        for (int i = 0; i < this.trainingStats.length; i++) {
            this.trainingStats[i] = DataIo.readShort(is);
        }

        for (int i = 0; i < this.itemBonus.length; i++) {
            this.itemBonus[i] = DataIo.readShort(is);
        }

        // The job id is read before the job arrays are sized; the entry counts read below assume
        // the job and skill tables have the same lengths as when the state was written.
        short itemId = DataIo.readShort(is);
        this.currentJob = g.clerkJobs[itemId];
        this.jobLevels = new int[g.clerkJobs.length];
        this.jobScores = new int[g.clerkJobs.length];
        this.slotIndices = new int[3];
        this.nodeFlags = new int[g.skills.length];

        for (int i = 0; i < this.jobLevels.length; i++) {
            this.jobLevels[i] = DataIo.readShort(is);
        }

        for (int i = 0; i < this.jobScores.length; i++) {
            this.jobScores[i] = DataIo.readInt(is);
        }

        for (int i = 0; i < this.slotIndices.length; i++) {
            this.slotIndices[i] = DataIo.readShort(is);
        }

        for (int i = 0; i < this.nodeFlags.length; i++) {
            this.nodeFlags[i] = DataIo.readShort(is);
        }

        this.activationCount = DataIo.readShort(is);
        this.firstActivation = DataIo.readBoolean(is);
        // setJob rebuilds nodeFlags from jobLevels, so the nodeFlags just read are overwritten.
        this.setJob(itemId);
        this.updateDerivedStats();
        // Job 0 is forced to level 1 only after setJob and updateDerivedStats, so the nodeFlags
        // rebuilt there do not see the change.
        if (this.jobLevels[0] == 0) {
            this.jobLevels[0] = 1;
        }
    }

    /**
     * Values written as shorts keep only their low 16 bits.
     */
    public final void writeState(OutputStream os) throws IOException {
        DataIo.writeShort(os, (short) this.workPost);
        DataIo.writeShort(os, (short) this.restaurantIndex);
        DataIo.writeInt(os, this.category);
        DataIo.writeInt(os, this.level);
        DataIo.writeInt(os, this.experience);
        DataIo.writeInt(os, this.workload);
        DataIo.writeShort(os, (short) this.progress);
        DataIo.writeInt(os, this.energy);

        for (int i = 0; i < this.baseStats.length; i++) {
            DataIo.writeShort(os, (short) this.baseStats[i]);
        }

        DataIo.writeShort(os, (short) this.totalSteps);
        DataIo.writeShort(os, (short) this.totalWork);

        for (int i = 0; i < this.trainingStats.length; i++) {
            DataIo.writeShort(os, (short) this.trainingStats[i]);
        }

        for (int i = 0; i < this.itemBonus.length; i++) {
            DataIo.writeShort(os, (short) this.itemBonus[i]);
        }

        // The job is stored by its itemId, and readState uses that number as the clerkJobs index.
        DataIo.writeShort(os, (short) this.currentJob.itemId);

        for (int i = 0; i < this.jobLevels.length; i++) {
            DataIo.writeShort(os, (short) this.jobLevels[i]);
        }

        for (int i = 0; i < this.jobScores.length; i++) {
            DataIo.writeInt(os, this.jobScores[i]);
        }

        for (int i = 0; i < this.slotIndices.length; i++) {
            DataIo.writeShort(os, (short) this.slotIndices[i]);
        }

        for (int i = 0; i < this.nodeFlags.length; i++) {
            DataIo.writeShort(os, (short) this.nodeFlags[i]);
        }

        DataIo.writeShort(os, (short) this.activationCount);
        DataIo.writeBoolean(os, this.firstActivation);
    }

    public final int[] computeStats(QuestData clerkJob) {
        // Same first step as updateDerivedStats but for any job and without item or skill bonuses;
        // base 200 with gain 150 gives 300, stat 3 is held to 3..99 and the others to 0..999.
        for (int i = 0; i < scratchStats.length; i++) {
            scratchStats[i] = this.baseStats[i] * clerkJob.gainPerLevel[i] / 100;
            if (i == 3) {
                scratchStats[i] = GameState.clamp(scratchStats[i], 3, 99);
            } else {
                scratchStats[i] = GameState.clamp(scratchStats[i], 0, 999);
            }
        }

        return scratchStats;
    }

    public final void markActivated() {
        if (this.activationCount == 0) {
            this.firstActivation = true;
        }

        this.activationCount = 1;
    }

    public final void setJob(int itemId) {
        GameState g = GameState.getInstance();
        this.currentJob = g.clerkJobs[itemId];
        // A job at level 0 is advanced once on selection, which brings it to level 1.
        if (this.jobLevels[itemId] == 0) {
            // Advancing from level 0 unlocks no node, because advanceJob checks that the level is
            // above 0, but it still adds a curve step and the job bonus and sets the level to 1.
            this.advanceJob(this.jobLevels[itemId]);
        }

        // nodeFlags is rebuilt from jobLevels alone: a job at level L unlocks levelCosts[1] to
        // levelCosts[L-1], so level 3 unlocks [1] and [2].
        int i;
        for (i = 0; i < this.nodeFlags.length; i++) {
            this.nodeFlags[i] = 0;
        }

        for (i = 0; i < this.jobLevels.length; i++) {
            if (this.jobLevels[i] != 0 && this.jobLevels[i] != 1) {
                for (int level = 2; level <= this.jobLevels[i]; level++) {
                    int costIndex = g.clerkJobs[i].levelCosts[level - 1];
                    int node = costIndex;
                    if (costIndex != -1) {
                        this.nodeFlags[node] = 1;
                        // Reaching level 5 also unlocks levelCosts[0], but only when levelCosts[4]
                        // itself is not -1.
                        if (level == 5) {
                            node = g.clerkJobs[i].levelCosts[0];
                            if (node != -1) {
                                this.nodeFlags[node] = 1;
                            }
                        }
                    }
                }
            }
        }

        // The job's fixed skill is placed in slot 0, upgraded to a higher unlocked node with the
        // same skill, and marked 2 so refreshSlots leaves it there.
        if (this.currentJob.levelCosts[0] != -1) {
            this.slotIndices[0] = this.currentJob.levelCosts[0];
            int skillId = g.skills[this.currentJob.levelCosts[0]].skillId;
            int slot = this.findSlotIndex(skillId);
            // The pinned node moves only to an unlocked node of the same skill at an equal or
            // higher index.
            if (slot != -1 && slot >= this.slotIndices[0]) {
                this.slotIndices[0] = slot;
            }

            // Marking the node 2 hides it from findSlotIndex, which matches only 1, so later
            // passes do not pick it for another slot.
            this.nodeFlags[this.slotIndices[0]] = 2;
        }

        // A light refresh removes duplicates and upgrades the slots, but it leaves empty slots
        // empty.
        this.refreshSlots(false);

        // The requirements row is chosen by this clerk's stage from the data line.
        for (i = 0; i < 3; i++) {
            this.trainingStats[i] = this.currentJob.requirements[this.stage][i];
        }

        if (this.trainingStats[1] == -1) {
            this.trainingStats[1] = this.fallbackValue;
        }

        this.updateDerivedStats();
    }

    public final int getWorkRate() {
        // The result is at least 1, even when the skill bonus is zero or negative.
        int ratio = Skill.calcSkillBonus(1, this);
        return ratio > 0 ? ratio : 1;
    }

    /**
     * level is the current job's level before the step; afterwards the job's level is set to level
     * + 1, whatever was stored before.
     */
    public final void advanceJob(int level) {
        GameState g = GameState.getInstance();

        // Adds the growth-curve step from totalSteps to totalSteps+1 plus the job's flat bonus;
        // e.g. a range of 10..110 over 100 steps adds 1 per step.
        for (int i = 0; i < this.baseStats.length; i++) {
            int start = MathUtil.interpolateClampedInt(this.totalSteps, 0,
                    QuestData.maxCount, this.statRanges[i][0], this.statRanges[i][1], true);
            int end = MathUtil.interpolateClampedInt(this.totalSteps + 1, 0,
                    QuestData.maxCount, this.statRanges[i][0], this.statRanges[i][1], true);
            this.baseStats[i] += end - start;
            this.baseStats[i] += this.currentJob.statBonus[i];
        }

        // A level from 1 up to one below the number of level costs unlocks the node at that index
        // and refills the slots; level 0 unlocks nothing.
        if (level > 0 && level < this.currentJob.levelCosts.length) {
            int slot;
            Skill skill;
            if (this.currentJob.levelCosts[level] != -1) {
                slot = this.currentJob.levelCosts[level];
                skill = g.skills[slot];
                this.nodeFlags[skill.itemId] = 1;
                this.refreshSlots(true);
            }

            // Level 4 also unlocks the job's level-0 skill, matching the level-5 rule in setJob.
            if (level == 4 && this.currentJob.levelCosts[0] != -1) {
                slot = this.currentJob.levelCosts[0];
                skill = g.skills[slot];
                this.nodeFlags[skill.itemId] = 1;
                this.refreshSlots(true);
            }
        }

        // totalSteps is raised after the curve is read, so the next call continues from the
        // following step.
        this.totalSteps++;
        this.jobLevels[this.currentJob.itemId] = level + 1;
        this.updateDerivedStats();
    }

    public final int findSlotIndex(int skillId) {
        // Scans every node and keeps the last match, so the result is the highest unlocked index
        // for the skill, or -1; nodes marked 2 are never returned.
        int found = -1;

        for (int i = 0; i < this.nodeFlags.length; i++) {
            if (this.nodeFlags[i] == 1 && this.data.skills[i].skillId == skillId) {
                found = i;
            }
        }

        return found;
    }

    public final void updateDerivedStats() {
        // Requires currentJob; base 120 plus item bonus 30 with gain 80 gives 120 before clamping.
        for (int i = 0; i < this.finalStats.length; i++) {
            this.finalStats[i] = (this.baseStats[i] + this.itemBonus[i])
                    * this.currentJob.gainPerLevel[i] / 100;
            if (i == 3) {
                this.finalStats[i] = GameState.clamp(this.finalStats[i], 3, 99);
            } else {
                this.finalStats[i] = GameState.clamp(this.finalStats[i], 0, 999);
            }

            // rawStats keeps the value before skill bonuses; stat 2 then adds skill bonus 12 and
            // stat 3 adds skill bonus 11, each clamped again.
            this.rawStats[i] = this.finalStats[i];
            int bonus;
            if (i == 2) {
                bonus = Skill.calcSkillBonus(12, this);
                this.finalStats[i] = GameState.clamp(bonus + this.finalStats[i], 0, 999);
            } else if (i == 3) {
                bonus = Skill.calcSkillBonus(11, this);
                this.finalStats[i] = GameState.clamp(bonus + this.finalStats[i], 3, 99);
            }
        }

    }

    /**
     * Meant to run on fresh base stats: it adds the curve gain from step 0 and each job's bonus
     * per level above 1, so calling it twice counts them twice.
     */
    public final void recomputeTotals() {
        GameState g = GameState.getInstance();
        int total = 0;

        for (int i = 0; i < this.jobLevels.length; i++) {
            total += this.jobLevels[i];
        }

        this.totalSteps = total;

        // Adds the curve gain from step 0 to totalSteps to base stats that already hold the step-0
        // value.
        for (int i = 0; i < this.baseStats.length; i++) {
            int start = MathUtil.interpolateClampedInt(0, 0, QuestData.maxCount, this.statRanges[i][0], this.statRanges[i][1], true);
            int end = MathUtil.interpolateClampedInt(this.totalSteps, 0, QuestData.maxCount, this.statRanges[i][0], this.statRanges[i][1], true);
            this.baseStats[i] += end - start;
        }

        for (int i = 0; i < this.jobLevels.length; i++) {
            QuestData clerkJob = g.clerkJobs[i];
            // A job at level 0 gives -1 here, so its bonus loop runs zero times.
            int bonusSteps = this.jobLevels[i] - 1;

            int level;
            int node;
            int costIndex;
            Skill skill;
            for (level = 0; level < bonusSteps; level++) {
                for (node = 0; node < this.baseStats.length; node++) {
                    this.baseStats[node] += clerkJob.statBonus[node];
                }
            }

            // A level-5 job unlocks all its nodes, including index 0; lower levels skip index 0.
            if (this.jobLevels[i] == 5) {
                // At level 5 every node in levelCosts is unlocked, index 0 included.
                for (level = 0; level < clerkJob.levelCosts.length; level++) {
                    costIndex = clerkJob.levelCosts[level];
                    if (costIndex != -1) {
                        skill = g.skills[costIndex];
                        this.nodeFlags[skill.itemId] = 1;
                    }
                }
            } else {
                // Below level 5, a job at level L unlocks levelCosts[1] to levelCosts[L-1], and
                // index 0 is skipped.
                for (level = 0; level < this.jobLevels[i]; level++) {
                    node = clerkJob.levelCosts[level];
                    if (level != 0 && node != -1) {
                        skill = g.skills[node];
                        this.nodeFlags[skill.itemId] = 1;
                    }
                }
            }
        }

    }

    public final int[] getDisplayStats() {
        // Copies finalStats and scales each value for display: stat 3 maps 3..30 onto 0..100, and
        // the others map 0..256 onto 0..80 and 256..999 onto 80..100, both through
        // interpolateClampedInt; every call returns the same array.
        for (int i = 0; i < this.displayStats.length; i++) {
            this.displayStats[i] = this.finalStats[i];
        }

        for (int i = 0; i < this.displayStats.length; i++) {
            if (i == 3) {
                this.displayStats[i] = MathUtil.interpolateClampedInt(this.displayStats[i], 3, 30, 0, 100, true);
            } else if (this.displayStats[i] < 256) {
                this.displayStats[i] = MathUtil.interpolateClampedInt(this.displayStats[i], 0, 256, 0, 80, true);
            } else {
                this.displayStats[i] = MathUtil.interpolateClampedInt(this.displayStats[i], 256, 999, 80, 100, true);
            }
        }

        return this.displayStats;
    }
}
