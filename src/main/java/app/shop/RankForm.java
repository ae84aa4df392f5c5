/*
 * Shows a two-page ranking screen: one page for the best clear score and one for the highest
 * money. enter() builds the list of shown characters: it takes the cooks whose activationCount is
 * 1, shuffles them and keeps at most five, or falls back to the first two cooks if none qualify.
 * update() advances the animation tick, flips pageIndex with the left and right keys and finishes
 * the screen on action 2. draw() reads pageIndex and topEntries each frame to pick the title, the
 * record value and the board name, and lays everything out inside a centred 240x240 area.
 */
package app.shop;

import java.io.IOException;
import java.util.Vector;

import app.calc.BattleAi;
import app.calc.Creature;
import app.calc.MathUtil;
import app.data.GameState;
import app.overlay.ButtonRenderer;
import app.restaurant.Farm;
import ralrarex.android.util.ScreenUtil;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Panel;
import ralrarex.android.ui.TextMetrics;

// 排行榜界面
public final class RankForm extends Screen {
    // 各状态对应的文本范围（按state索引）
    private static final int[][] rangePairs = new int[][]{
        {0, 2}, // 主界面
    };

    /**
     * Wraps at Integer.MAX_VALUE; tick % 20 / 5 cycles through 0..3, which makes the page arrows
     * bob by up to three pixels.
     */
    private int tick; // 动画计数器
    /**
     * Only ever 0 or 1 because update() takes every change modulo 2; it also selects
     * saveData.notes[pageIndex] as the board name.
     */
    private int pageIndex; // 当前页（0:最高通关得点，1:最高资金）
    private int state; // 当前状态（0:主界面）
    private Panel panel; // UI面板
    /**
     * Holds Farm objects and is refilled only by enter(), so draw() shows whatever the last
     * enter() chose.
     */
    private Vector topEntries = new Vector(); // 排行榜展示的角色列表

    public RankForm() {
        super(3);
    }

    @Override
    public final int spacing(int a, int b) {
        return 0; // 默认间距为0
    }

    // 绘制界面
    @Override
    public final void draw(Canvas c) {
        // 设置画布原点，使240x240区域居中
        c.translate((display.getWidth() - 240) / 2 + 0, (display.getHeight() - 240) / 2 + 13);
        // The finally block makes the closing translate call run even if drawing throws.
        try {
            // 文本大小对象
            TextMetrics metrics = c.getFont();
            game.getPoints();
            // On page 0 this money value is what gets shown; page 1 replaces it with
            // getBestScore().
            long money = game.getMoney();

            // 第2页改用最高资金记录
            if (pageIndex == 1) {
                game.getTotalScore();
                money = game.getBestScore();
            }

            // 执行状态逻辑
            if (state == 0) {
                // 绘制主标题面板
                if (ScreenUtil.isEnglish()) {
                    game.drawNamedPanel(c, 200, 170, 0, ScreenUtil.convert("排行榜") + " " + (pageIndex + 1) + "/2", -12);
                } else {
                    game.drawNamedPanel(c, 200, 170, 0, "排行榜" + (pageIndex + 1) + "/2", -12);
                }

                String sortTitle; // 排行模式描述
                if (pageIndex == 1) {
                    sortTitle = formatText("到<0>年为止的最高资金", 15);
                } else {
                    sortTitle = "最高通关得点";
                }

                if (!ScreenUtil.isEnglish()) {
                    game.drawNamedPanel(c, 200, 170, 0, "排行榜" + (pageIndex + 1) + "/2", -12);
                } else {
                    game.drawNamedPanel(c, 200, 170, 0, ScreenUtil.convert("排行榜") + " " + (pageIndex + 1) + "/2", -12);
                }

                // 绘制箭头（左右翻页提示）
                ButtonRenderer.drawMenuArrows(c, 49 - tick % 20 / 5, 42, game.boardScreen.frames[28], 3, 16);
                // Mirrors the left arrow: at tick % 20 = 7 the offset is 1, so the left arrow sits
                // at x 48 and the right one at x 189.
                ButtonRenderer.drawMenuArrows(c, 188 + tick % 20 / 5, 42, game.boardScreen.frames[28], 0, 18);

                // 设置副标题颜色（蓝色）
                c.setColor(Canvas.rgb(60, 100, 200));
                // Centres the subtitle on x 120, the middle of the 240-wide area.
                c.drawText(sortTitle, 120 - metrics.measureWidth(sortTitle) / 2, 59.0F);

                // 绘制第130号图像
                c.drawImage(game.boardScreen.images[130], 30.0F, 78.0F);

                // 获取排行榜名字
                String boardName = game.saveData.notes[0 + pageIndex];

                // 居中计算时最多按5个角色计
                int max = GameState.min(topEntries.size(), 5);
                // 初始化动画对象
                if (RestaurantScreen.sharedState == null) {
                    RestaurantScreen.sharedState = new Creature();
                }

                // 控制动画帧
                RestaurantScreen.sharedState.frame = (RestaurantScreen.sharedState.frame + 1) % Integer.MAX_VALUE;

                // 绘制排行榜角色
                for (int i = 0; i < topEntries.size(); ++i) {
                    Farm cook = (Farm) topEntries.elementAt(i);
                    // Spaces characters 26 apart, centred on x 120. With max 3 the x values are
                    // 94, 120 and 146; with max 2 integer division gives 13, so 107 and 133.
                    int x = 120 + i * 26 - (max - 1) * 26 / 2;

                    // 图像尚未准备时先重置
                    if (cook.currentJob == null) {
                        // A cook whose currentJob is null is reset first, so drawUnitFrame gets
                        // the job reset() sets up.
                        cook.reset();
                    }

                    BattleAi.drawUnitFrame(c, RestaurantScreen.sharedState, x, 153, cook.itemId, 0, 1, cook.workPost, true, cook.currentJob);
                }

                // 绘制排行榜名字（深蓝色）
                c.setColor(Canvas.rgb(0, 0, 60));
                // The board name is centred with float width so odd widths do not shift it by a
                // pixel.
                c.drawText(boardName, 120.0F - metrics.measureWidthF(boardName) / 2.0F, 166.0F);

                // 绘制“排行榜”文字（蓝色）
                c.setColor(Canvas.rgb(60, 100, 200));
                c.drawText("排行榜", 58.0F, 186.0F);

                // 展示排行值（得点或资金）
                String record = "";
                if (pageIndex == 0) {
                    // Page 0 formats the value with the "P" unit; page 1 uses "元" through
                    // formatText.
                    record = formatMoney("P", money);
                } else if (pageIndex == 1) {
                    record = formatText("元", money);
                }

                // 在右下角绘制记录文本（橙色）
                c.setColor(Canvas.rgb(200, 100, 60));
                // Right-aligns the record so that it ends at x 186.
                c.drawText(record, 186 - metrics.measureWidth(record), 186.0F);
            }
        } finally {
            // 恢复画布原点
            c.translate(0, 0);
        }
    }

    // 指针事件（无处理）
    @Override
    public final void onPointer(int a, int b) {
    }

    // 进入界面时的初始化
    @Override
    public final boolean enter() throws IOException {
        // Calls the superclass enter first; its return value is ignored and this method always
        // returns true.
        super.enter();
    
        // 清空排行榜数据
        if (topEntries.size() > 0) {
            topEntries.removeAllElements();
        }
    
        Vector playerList = new Vector();
        for (int i = 0; i < game.cooks.length; ++i) {
            Farm cook = game.cooks[i];
            // Only an activationCount of exactly 1 counts; any other value excludes the cook.
            if (cook.activationCount == 1) { // 只收集已激活的角色
                playerList.addElement(cook);
            }
        }
    
        // 随机打乱玩家列表
        for (int i = 0; i < playerList.size(); ++i) {
            Farm temp = (Farm) playerList.elementAt(i);
            int rand = MathUtil.randomIndex(playerList.size());
            if (rand != i) {
                playerList.setElementAt(playerList.elementAt(rand), i);
                playerList.setElementAt(temp, rand);
            }
        }
    
        // 最多添加5个角色到排行榜
        for (int i = 0; i < playerList.size(); ++i) {
            topEntries.addElement(playerList.elementAt(i));
            // Stops after the fifth entry, which keeps the list at five or fewer.
            if (topEntries.size() >= 5) break;
        }
    
        // 若没有角色，添加前两个默认角色
        if (topEntries.size() == 0) {
            // This fallback indexes cooks 0 and 1, so game.cooks needs at least two elements when
            // no cook qualifies.
            topEntries.addElement(game.cooks[0]);
            topEntries.addElement(game.cooks[1]);
        }
    
        // 设置初始状态和文本范围
        state = 0;
        // state was just set to 0, so this reads {0, 2} and passes uiLabels[0] and uiLabels[2].
        int[] range = rangePairs[state];
        if (range != null) {
            int start = range[0];
            int end = range[1];
            setProgressRange(GameState.uiLabels[start], GameState.uiLabels[end]);
        }
    
        return true;
    }

    // 根据当前状态更新逻辑
    @Override
    public final boolean update() {
        // 更新动画帧
        tick = (tick + 1) % Integer.MAX_VALUE;

        // 如果是主页面，响应按键控制
        if (state == 0) {
            // 左键切换页码，向减少方向翻页
            if (keys.isDown(65536)) {
                // Adding 2 keeps the value non-negative: from 0 it gives (−1 + 2) % 2 = 1.
                pageIndex = (pageIndex - 1 + 2) % 2;
            }
            // 右键切换页码，向增加方向翻页
            else if (keys.isDown(262144)) {
                pageIndex = (pageIndex + 1) % 2;
            }
            // 返回上一个界面
            else if (GameState.isActionRaised(2)) {
                // Returns the controller's finish result in place of true.
                return this.controller.finish();
            }
        }
        return true;
    }

    // 退出界面时的处理
    @Override
    public final boolean exit() {
        // 关闭界面面板（若存在）
        if (this.panel != null) {
            this.panel.close();
        }
        // 清空引用
        this.panel = null;
        return true;
    }

    @Override
    public final String toString() {
        // Includes the state number so that logs show which state the screen was in.
        return "RankForm:" + state;
    }
}
