/*
 * Lets the player pick one save slot, every stored record, or the recorded error text, and uploads
 * the chosen data to a server in numbered pieces. It also has a receive path that downloads a file
 * and writes it back into the save store. init builds the entry list and a timestamp, and update
 * moves the cursor and asks for confirmation through confirm. On the next frame, update reads the
 * answer from dialog and starts a worker thread running run. run transfers the chunks and reports
 * through succeeded, and update polls worker until run clears it. The chunks list is shared by the
 * worker, which removes finished pieces, and paint, which turns what remains into a percentage.
 */
package app.shop;

import app.data.GameState;
import app.overlay.ButtonRenderer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import ralrarex.server.config.ServerConfig;
import ralrarex.android.c.ByteWriter;
import ralrarex.android.c.DeviceInfo;
import ralrarex.android.c.ErrorReporter;
import ralrarex.android.storage.SaveStore;
import ralrarex.android.input.ImageCache;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.SaveParser;
import ralrarex.android.util.ScreenUtil;
import ralrarex.android.ui.AppException;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.TextMetrics;
import ralrarex.android.ui.UiManager;

public final class SaveSendForm extends Screen implements Runnable {
    
    // Header label indices per state: 0 = select, 1 = sending, 2 = receiving
    private static final int[][] STATE_HEADERS = new int[][] {
        new int[] {0,2},
        new int[] {0,0},
        new int[] {0,0},
    };
    
    /**
     * Each element is a String array of id, label and then optional size, name, stamp and value; a
     * two-element array marks an empty slot, which is greyed out and ignores the select key.
     */
    private Vector entries;
    /**
     * Advanced once per update; paint takes it modulo 16 to animate the progress dots.
     */
    private int frameCount;
    /**
     * Also read by the worker thread in run to choose between upload (1) and download (2).
     */
    private int state;
    /**
     * Written by run before it clears worker, so once update sees worker as null this already
     * holds the outcome.
     */
    private volatile boolean succeeded;
    private volatile Thread worker;
    /**
     * Number of chunks when the transfer list was built; together with the current size of chunks
     * it gives the percentage shown while transferring.
     */
    private int chunkTotal;
    /**
     * For uploads the elements are Object arrays of bytes, file name and index; for downloads they
     * are int pairs of offset and length. The head is removed only after its request succeeds, so
     * after a failure the list holds exactly the work a retry still has to do. Null means the list
     * is not built yet.
     */
    private Vector chunks;
    private int cursor;
    /**
     * Fixed when the worker starts, so moving the cursor later does not change what buildChunks
     * packs.
     */
    private int selectedIndex;
    /**
     * Sized from the total the server reports; each downloaded range is copied into it at its
     * offset.
     */
    private volatile byte[] received;
    /**
     * Set once in init, so every chunk of one visit to this screen carries the same date
     * parameter, retries included.
     */
    private String dateStamp;
    /**
     * Stays null unless the constructor got a throwable; when set, init adds an extra entry that
     * shows it.
     */
    private String errorText;
    
    public SaveSendForm() {
        super(3);
    }
    
    /**
     * Builds a two-part error text: first the file name of DeviceInfo.lastPath without directory
     * or extension, a comma, the last status and a newline; then the exception text. For example,
     * a path "/x/y/main.cfg" with status 3 gives "main,3".
     */
    public SaveSendForm(final Throwable e) {
        super(3);
        this.errorText = null;
        if (e != null) {
            this.errorText = "";
            if (DeviceInfo.lastPath() != null) {
                String path = DeviceInfo.lastPath();
                // 47 is the code of '/', so only the part after the last slash is kept.
                final int slash = path.lastIndexOf(47);
                if (slash != -1) {
                    path = path.substring(slash + 1);
                }
                // 46 is the code of '.', so the extension after the last dot is dropped.
                final int dot = path.lastIndexOf(46);
                if (dot != -1) {
                    path = path.substring(0, dot);
                }
                this.errorText = this.errorText + path + "," + DeviceInfo.lastStatus() + "\n";
            }
            String message = "" + e;
            String className = e.getClass().getName();
            // Finds the simple class name, so that the exception text can be cut to start there
            // and the package prefix is lost: "java.io.IOException: x" becomes "IOException: x".
            final int packageEnd = className.lastIndexOf(46);
            if (packageEnd != -1) {
                className = className.substring(packageEnd + 1);
            }
            final int nameStart = message.indexOf(className);
            if (nameStart != -1) {
                message = message.substring(nameStart);
            }
            // Both extra details come from static getters and are appended after a comma.
            if (e instanceof ErrorReporter) {
                message = message + "," + ErrorReporter.getInfo();
            }
            this.errorText += ((e instanceof AppException) ? (message + "," + AppException.getDetail()) : message);
        }
    }
    
    @Override
    public final String toString() {
        return "SpForm:" + this.state;
    }
    
    /**
     * Every row of STATE_HEADERS is non-null, so each state change updates the two progress labels
     * taken from GameState.uiLabels.
     */
    private void setState(final int state) {
        this.state = state;
        final int[] header = SaveSendForm.STATE_HEADERS[this.state];
        if (header == null) {
            return;
        }
        this.setProgressRange(GameState.uiLabels[header[0]], GameState.uiLabels[header[1]]);
    }
    
    private void addEntry(final int id, final String label) {
        if (id >= 0) {
            // ids 10 and up are auto-save slots, the rest manual save slots
            final boolean auto = id / 10 == 1;
            final int slot = id % 10;
            // Field layout by id: id 0 uses notes[2], notes[4], values[6] and record 1; id 11 uses
            // notes[7], notes[9], values[12] and record 4. Ids 1 and 10 fall in between the same
            // way.
            final String name = this.game.saveData.notes[(auto ? 6 : 2) + slot];
            final String value = this.game.saveData.notes[(auto ? 8 : 4) + slot];
            final int stamp = this.game.saveData.values[(auto ? 11 : 6) + slot];
            // A stamp of -1 marks an empty slot, so no size is looked up and the entry keeps only
            // id and label.
            if (stamp == -1) {
                this.entries.addElement(new String[] { String.valueOf(id), label });
                return;
            }
            int size;
            SaveStore store = null;
            try {
                // The record size is used only for display; any failure shows 0k instead of
                // aborting the screen.
                store = SaveStore.open(0);
                size = store.recordSize((auto ? 3 : 1) + slot);
            }
            catch (Exception ex) {
                size = 0;
            }
            finally {
                if (store != null) {
                    try {
                        // Closing sits in finally so that a failed lookup still releases the
                        // store; errors from closing are ignored.
                        SaveStore.close();
                    }
                    catch (Exception ex) {}
                }
            }
            this.entries.addElement(new String[] { String.valueOf(id), label, String.valueOf(size), name, String.valueOf(stamp), value });
        }
        else if (id == -1) {
            // Sums the sizes of every record in store 0. An exception part way leaves the partial
            // sum in place.
            int total = 0;
            SaveStore store = null;
            try {
                store = SaveStore.open(0);
                final int count = store.recordCount();
                for (int i = 0; i < count; ++i) {
                    total += store.recordSize(i);
                }
            }
            catch (Exception ex) {}
            finally {
                if (store != null) {
                    try {
                        SaveStore.close();
                    }
                    catch (Exception ex) {}
                }
            }
            this.entries.addElement(new String[] { String.valueOf(id), label, String.valueOf(total) });
        }
        else if (id == -2) {
            // Id -2 shows a size of 0. Any other negative id gets -1, which paint treats as "no
            // size" while the entry stays selectable because it has three elements.
            this.entries.addElement(new String[] { String.valueOf(id), label, String.valueOf(0) });
        }
        else {
            this.entries.addElement(new String[] { String.valueOf(id), label, String.valueOf(-1) });
        }
    }
    
    /**
     * Returns without waiting when a board screen exists and hands the prompt to showPrompt.
     * Otherwise it shows a blocking MessageBox and turns the answer into dialog.choiceResult,
     * which update reads on its next call.
     */
    private void confirm(final String message, final String options) {
        if (this.game.boardScreen != null) {
            this.showPrompt(message, options);
            return;
        }
        // A tab in options means two choices, so a type 3 box is used; with any other options only
        // a message is shown and dialog stays untouched, so update gets no answer.
        final int type = (options.indexOf(9) != -1) ? 3 : 0;
        final MessageBox messageBox = new MessageBox(type, "\u4fe1\u606f");
        messageBox.setText(message);
        final int result = messageBox.show();
        if (type == 3) {
            this.dialog = new RestaurantScreen(1);
            // Result 4 maps to choiceResult 0, which update treats as "yes"; any other result maps
            // to 1.
            if (result == 4) {
                this.dialog.choiceResult = 0;
            }
            else {
                this.dialog.choiceResult = 1;
            }
        }
    }
    
    private void buildChunks() throws IOException {
        int id = Integer.parseInt(((String[]) this.entries.elementAt(this.selectedIndex))[0]);
        // notes[10] is sent as the err= line and is cleared by update only after a successful
        // upload.
        String info = "dev=" + this.game.platform + "\nver111\nerr=" + this.game.saveData.notes[10] + "\n";
        if (id == -1) {
            info += "system";
        }
        else if (id == -2) {
            info += "all";
        }
        else if (id / 10 == 1) {
            info = info + "auto" + (id % 10 + 1);
        }
        else {
            info = info + "save" + (id % 10 + 1);
        }
        final ByteWriter byteWriter = new ByteWriter();
        // Header is the four magic bytes followed by two more; the receive path in update skips
        // the first of those two and requires the second to equal 2 for all-records data.
        byteWriter.write(115);
        byteWriter.write(97);
        byteWriter.write(118);
        byteWriter.write(101);
        byteWriter.write(48);
        byteWriter.write(2);
        if (id >= 0) {
            final boolean auto = id / 10 == 1;
            final int slot = id % 10;
            try {
                final byte[] record = SaveStore.load(0, (auto ? 3 : 1) + slot);
                // The kind byte is written only after the load succeeded, so a failed read leaves
                // no stray byte before the all-records fallback below.
                byteWriter.write((byte)id);
                DataIo.writeBlock(byteWriter, record, true);
            }
            catch (Exception ex) {
                info = info + "\nfailed-read[" + ex.toString() + "]";
                // A slot that cannot be read falls back to sending every record, and the failure
                // is noted in the info text.
                id = -1;
            }
        }
        if (id == -1) {
            byteWriter.write((byte)id);
            SaveStore store = null;
            try {
                store = SaveStore.open(0);
                for (int count = store.recordCount(), i = 0; i < count; ++i) {
                    // Exceptions while reading the store are not caught here; they reach run and
                    // mark the transfer as failed.
                    DataIo.writeBlock(byteWriter, store.getRecord(i), true);
                }
            }
            finally {
                if (store != null) {
                    SaveStore.close();
                }
            }
        }
        if (id == -2) {
            byteWriter.write((byte)id);
            // Two empty blocks, matching the two blocks update reads and discards for kind -2.
            DataIo.writeBlock(byteWriter, null, true);
            DataIo.writeBlock(byteWriter, null, true);
        }
        this.chunks = new Vector();
        // The info chunk goes first, so it is uploaded before any save data, under its own file
        // name with index 0.
        this.chunks.add(new Object[] { info.getBytes(), "info", "0" });
        // The save data is uploaded in pieces of at most 51200 bytes
        int index = 0;
        int offset = 0;
        // Example: a 120000-byte payload gives save pieces 0, 1 and 2 of 51200, 51200 and 17600
        // bytes, so chunkTotal is 4 with the info chunk.
        while (offset < byteWriter.getLength()) {
            int length;
            if ((length = byteWriter.getLength() - offset) > 51200) {
                length = 51200;
            }
            this.chunks.add(new Object[] { byteWriter.copyRange(offset, length), "save", String.valueOf(index) });
            offset += 51200;
            ++index;
        }
        this.chunkTotal = this.chunks.size();
    }
    
    @Override
    public final void paint(Canvas canvas) {
        // Centres a 240 by 240 drawing area on the display.
        canvas.translate((this.display.getWidth() - 240) / 2 + 0, (this.display.getHeight() - 240) / 2 + 0);
        try {
            if (!this.game.isCurrentScene(this)) {
                return;
            }
            // Slot rows take 35 pixels and the others 19; with four slots and the all-data entry
            // the frame is 48 + 4×35 + 19 = 207 high.
            int height = 48;
            for (int i = 0; i < this.entries.size(); ++i) {
                final String[] entry = (String[]) this.entries.elementAt(i);
                if (Integer.parseInt(entry[0]) >= 0) {
                    height += 35;
                }
                else {
                    height += 19;
                }
            }
            int[] frame;
            try {
                frame = this.drawFrame(canvas, 220, height, "\u5b58\u6863\u6570\u636e\u7684\u53d1\u9001", 6, 6, 21);
            }
            catch (Exception ex) {
                // Fallback frame of eight coordinates; indices 4 to 7 are the inner top, right,
                // bottom and left edges used for the layout below.
                frame = new int[] { 120 - height / 2 + 15, 10 + 220, 120 - height / 2 + 15 + height - 15, 10, 120 - height / 2 + 15 + 6, 10 + 220 - 6, 120 - height / 2 + 15 + height - 15 - 21, 10 + 6 };
            }
            final int textX = frame[7] + 10;
            final int top = frame[4] + 6;
            if (this.state == 0) {
                int y = top;
                for (int j = 0; j < this.entries.size(); ++j) {
                    final String[] entry = (String[]) this.entries.elementAt(j);
                    final boolean hasData = entry.length > 2;
                    final int id = Integer.parseInt(entry[0]);
                    final String label = entry[1];
                    final int rowX = frame[7] + 10;
                    final int rowWidth = frame[5] - frame[7] - 20;
                    if (this.cursor == j) {
                        canvas.setRgb(200, 200, 255);
                        canvas.fillRect(rowX - 6, y - 2, rowWidth + 12, 16.0f);
                    }
                    // Key 131072|j lets getFocus and setFocus map a touch on row j back onto
                    // cursor.
                    ButtonRenderer.addButton(canvas, 3, rowX - 6, y - 2, rowWidth + 12, 16, 131072 | j, ImageCache.standard().crop(0, 0, 10, 10));
                    if (hasData) {
                        canvas.setRgb(30, 30, 30);
                    }
                    else {
                        canvas.setRgb(128, 128, 128);
                    }
                    if (ScreenUtil.isSmallScreen()) {
                        this.applyFont(canvas, 9);
                        canvas.drawString(label, textX + 3, y + 1);
                        this.resetFont(canvas);
                    }
                    else {
                        canvas.drawString(label, textX + 20, y);
                    }
                    // Shows the size in kilobytes rounded up: 1025 bytes show as 2k and 0 as 0k; a
                    // size of -1 is not shown.
                    if (hasData && Integer.parseInt(entry[2]) != -1) {
                        if (ScreenUtil.isDefaultFont()) {
                            canvas.drawAligned((Integer.parseInt(entry[2]) + 1023) / 1024 + "k", frame[5] - 10, y, 4);
                        }
                        else {
                            this.applyFont(canvas, 10);
                            canvas.drawAligned((Integer.parseInt(entry[2]) + 1023) / 1024 + "k", frame[5] - 10, y + 1, 4);
                            this.resetFont(canvas);
                        }
                    }
                    if (id >= 0) {
                        // The save name is centred between the end of the label column and a point
                        // 24 pixels before the size column.
                        final int nameLeft = ScreenUtil.isSmallScreen() ? (rowX + 22 + 60) : (rowX + 20 + 60);
                        final int nameRight = frame[5] - 10 - 24;
                        if (ScreenUtil.isDefaultFont()) {
                            canvas.drawAligned(hasData ? entry[3] : "", nameLeft + (nameRight - nameLeft) / 2, y, 2);
                        }
                        else {
                            this.applyFont(canvas, 10);
                            canvas.drawAligned(hasData ? entry[3] : "", nameLeft + (nameRight - nameLeft) / 2, y + 1, 2);
                            this.resetFont(canvas);
                        }
                    }
                    if (this.cursor == j) {
                        this.drawCursor();
                    }
                    // No separator after the last row; each separator adds 3 pixels to the row's
                    // 16.
                    if (j < this.entries.size() - 1) {
                        canvas.setColor(Canvas.rgb(206, 187, 153));
                        canvas.drawLine(frame[7] + 2, y + 15, frame[5] - 3, y + 15);
                        y += 3;
                    }
                    y += 16;
                }
                canvas.setRgb(60, 100, 200);
                canvas.drawAligned("\u9009\u62e9\u8981\u53d1\u9001\u7684\u5185\u5bb9", 120.0f, frame[6] + 4, 2);
            }
            else if (this.state == 1) {
                // Centres a block of 28 pixels holding two lines placed 16 pixels apart.
                int textY = frame[4] + (frame[6] - frame[4] - 28) / 2;
                final TextMetrics font = canvas.getFont();
                canvas.setRgb(30, 30, 30);
                final String message = ScreenUtil.convert("\u6570\u636e\u53d1\u9001\u4e2d");
                String dots = "";
                // Dot count follows frameCount modulo 16: 0–4 give none, 5–8 one, 9–12 two and
                // 13–15 three.
                for (int k = 4; k < this.frameCount % 16; k += 4) {
                    dots += ".";
                }
                int percent = 0;
                if (this.chunkTotal != 0) {
                    // Share of chunks already removed: with 4 chunks and 1 left this gives 75%. It
                    // stays 0% until the worker has built the list and set chunkTotal.
                    percent = (this.chunkTotal - ((this.chunks == null) ? 0 : this.chunks.size())) * 100 / this.chunkTotal;
                }
                canvas.drawString(message + dots, 105.0f - font.measureWidth(message) / 2.0f, textY);
                canvas.drawString(percent + "%", 105.0f + font.measureWidth(message) / 2.0f + 19.0f, textY);
                textY += 16;
                canvas.drawAligned("\u8bf7\u4e0d\u8981\u5173\u95ed\u7535\u6e90\u6309\u94ae\u3002", 120.0f, textY, 2);
            }
            else if (this.state == 2) {
                int textY = frame[4] + (frame[6] - frame[4] - 28) / 2;
                final TextMetrics font = canvas.getFont();
                canvas.setRgb(30, 30, 30);
                final String message = ScreenUtil.convert("\u6570\u636e\u63a5\u6536\u4e2d");
                String dots = "";
                for (int l = 4; l < this.frameCount % 16; l += 4) {
                    dots += ".";
                }
                int percent = 0;
                if (this.chunkTotal != 0) {
                    // Same progress rule as the upload view; for downloads the chunks are the byte
                    // ranges.
                    percent = (this.chunkTotal - ((this.chunks == null) ? 0 : this.chunks.size())) * 100 / this.chunkTotal;
                }
                canvas.drawString(message + dots, 105 - font.measureWidth(message) / 2, textY);
                canvas.drawString(percent + "%", 105 + font.measureWidth(message) / 2 + 19, textY);
                textY += 16;
                canvas.drawAligned("\u8bf7\u4e0d\u8981\u5173\u95ed\u5e97\u5458\u6309\u94ae\u3002", 120.0f, textY, 2);
            }
        }
        finally {
            canvas.translate(0, 0);
        }
    }
    
    @Override
    public final boolean init() throws IOException {
        super.init();
        this.setState(0);
        this.entries = new Vector();
        // Entry order is auto slot 1, save slot 1, auto slot 2, save slot 2, then all data, with
        // the 1 or 2 filled into each label.
        this.addEntry(10, this.format("\u4e2d\u65ad\u6570\u636e<0>", "1"));
        this.addEntry(0, this.format("\u5b58\u6863\u6570\u636e<0>", "1"));
        this.addEntry(11, this.format("\u4e2d\u65ad\u6570\u636e<0>", "2"));
        this.addEntry(1, this.format("\u5b58\u6863\u6570\u636e<0>", "2"));
        this.addEntry(-1, "\u53d1\u9001\u5168\u90e8\u6570\u636e");
        // Selecting this -3 entry shows errorText instead of sending anything.
        if (this.errorText != null) {
            this.addEntry(-3, "\u8868\u793a\u9519\u8bef\u5185\u5bb9");
        }
        // Builds "yyyy.MM.dd_HH.mm.ss" with zero padding, e.g. 7:05:09 gives "07.05.09" for the
        // time part.
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(System.currentTimeMillis()));
        String year = instance.get(Calendar.YEAR) + "";
        String month = "" + (instance.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = instance.get(Calendar.DATE) + "";
        if (day.length() == 1) {
            day = "0" + day;
        }
        String hour = instance.get(Calendar.HOUR_OF_DAY) + "";
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = instance.get(Calendar.MINUTE) + "";
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        String second = instance.get(Calendar.SECOND) + "";
        if (second.length() == 1) {
            second = "0" + second;
        }
        this.dateStamp = year + "." + month + "." + day + "_" + hour + "." + minute + "." + second;
        return true;
    }
    
    @Override
    public final int getFocus(final int key, final int fallback) {
        // Only the upper 16 bits pick the target; 131072 is the row key set on the buttons in
        // paint.
        switch (key & 0xFFFF0000) {
            case 131072: {
                return this.cursor;
            }
            default: {
                return super.getFocus(key & 0xFFFF0000, fallback);
            }
        }
    }
    
    @Override
    public final void setFocus(final int key, final int value) {
        switch (key & 0xFFFF0000) {
            case 131072: {
                this.cursor = value;
                break;
            }
            default: {
                super.setFocus(key & 0xFFFF0000, value);
                break;
            }
        }
    }
    
    @Override
    public final boolean update() {
        // The answer from confirm is read once here and then discarded by setting dialog to null.
        if (this.dialog != null) {
            // "Yes" in the menu starts a transfer. Id -4 selects a download and every other id an
            // upload.
            if (this.state == 0 && this.dialog.choiceResult == 0) {
                final int id = Integer.parseInt(((String[]) this.entries.elementAt(this.cursor))[0]);
                this.selectedIndex = this.cursor;
                // Resetting makes the worker build a fresh list instead of resuming an old one.
                this.chunks = null;
                this.chunkTotal = 0;
                if (id == -4) {
                    this.setState(2);
                }
                else {
                    this.setState(1);
                }
                (this.worker = new Thread(this)).start();
            }
            else if (this.state == 1 || this.state == 2) {
                // Answer to the retry prompt: "yes" starts a new worker on the chunks left over,
                // so the transfer resumes; "no" drops them and goes back to the menu.
                if (this.dialog.choiceResult == 0) {
                    (this.worker = new Thread(this)).start();
                }
                else {
                    if (this.chunks != null) {
                        this.chunks.removeAllElements();
                    }
                    this.chunks = null;
                    this.setState(0);
                }
            }
            this.dialog = null;
        }
        // The modulo keeps the counter non-negative.
        this.frameCount = (this.frameCount + 1) % Integer.MAX_VALUE;
        if (this.state == 0) {
            if (this.keys.isRepeat(131072)) {
                // Wraps around: from cursor 0 with five entries it moves to 4.
                this.cursor = (this.cursor - 1 + this.entries.size()) % this.entries.size();
            }
            else if (this.keys.isRepeat(524288)) {
                this.cursor = (this.cursor + 1) % this.entries.size();
            }
            else if (this.keys.isPressed(UiManager.KEY_SELECT)) {
                final String[] entry = (String[]) this.entries.elementAt(this.cursor);
                // Empty slots have only two elements, so the select key does nothing on them.
                if (entry.length > 2) {
                    final int id = Integer.parseInt(entry[0]);
                    if (id == -3) {
                        this.keys.showText(this.errorText);
                    }
                    else if (id == -4) {
                        this.confirm("\u53d1\u9001\u5b58\u6863\u6570\u636e", "\u662f\t\u5426");
                    }
                    else if (id == -1) {
                        this.confirm("\u53d1\u9001\u5168\u90e8\u6570\u636e", "\u662f\t\u5426");
                    }
                    else if (id == -2) {
                        this.confirm("\u5b8c\u6574\u7684\u53d1\u9001", "\u662f\t\u5426");
                    }
                    else {
                        final int slotNumber = id % 10 + 1;
                        if (id / 10 == 1) {
                            this.confirm(this.format("\u53d1\u9001\u4e2d\u65ad\u6570\u636e<0>", String.valueOf(slotNumber)), "\u662f\t\u5426");
                        }
                        else {
                            this.confirm(this.format("\u53d1\u9001\u5b58\u6863\u6570\u636e<0>", String.valueOf(slotNumber)), "\u662f\t\u5426");
                        }
                    }
                    return true;
                }
            }
            else if (this.game.isActionRaised(2)) {
                return this.finish();
            }
        }
        else if (this.state == 1) {
            // The worker is still running, so there is nothing to decide yet.
            if (this.worker != null) {
                return true;
            }
            if (this.succeeded) {
                // The error note has now been delivered, so it is cleared and saved. A failed save
                // is ignored so that the success message still appears.
                this.game.saveData.notes[10] = "";
                try {
                    this.game.save();
                }
                catch (Exception ex) {}
                final MessageBox messageBox = new MessageBox(0, "\u7ed3\u675f");
                messageBox.setText("\u53d1\u9001\u5b8c\u4e86\u3002\n\u611f\u8c22\u60a8\u7684\u914d\u5408\u3002\n\u4eca\u540e\u4e5f\u8bf7\u591a\u591a\u5173\u7167\u5f00\u7f57\u516c\u56ed\u3002");
                messageBox.show();
                return this.finish();
            }
            // The prompt's answer comes back through dialog and is handled at the top of the next
            // update.
            this.confirm("\u9519\u8bef\u53d1\u751f\n\u91cd\u65b0\u542f\u52a8\u4e48\uff1f", "\u662f\t\u5426");
            return true;
        }
        else if (this.state == 2) {
            if (this.worker != null) {
                return true;
            }
            if (this.succeeded) {
                try {
                    // Packed data starts with the bytes "save"
                    if (7 <= this.received.length && this.received[0] == 115 && this.received[1] == 97 && this.received[2] == 118 && this.received[3] == 101) {
                        // Layout after the magic: one skipped byte, the version byte and the kind
                        // byte, followed by length-prefixed blocks read with DataIo.readBlock.
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.received);
                        byteArrayInputStream.skip(4L);
                        DataIo.readByte(byteArrayInputStream);
                        final byte version = DataIo.readByte(byteArrayInputStream);
                        final byte kind = DataIo.readByte(byteArrayInputStream);
                        // Any non-negative kind is imported as one record, and its summary is
                        // always written to the fields of manual slot 1.
                        if (kind >= 0) {
                            final byte[] record = DataIo.readBlock(byteArrayInputStream);
                            SaveStore.importData(record);
                            try {
                                final SaveParser saveParser = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames, GameState.initialBlobs);
                                saveParser.parse(record);
                                // Summary packs three parsed numbers as a×10000 + b×100 + c, e.g.
                                // 3, 12 and 5 give 31205. Parse failures are ignored, so the
                                // imported record is kept even without a summary.
                                this.game.saveData.values[6] = saveParser.numbers[1] * 100 * 100 + saveParser.numbers[2] * 100 + saveParser.numbers[3];
                                this.game.saveData.notes[4] = String.valueOf(saveParser.values[0]);
                                this.game.saveData.notes[2] = saveParser.notes[0];
                                this.game.save();
                            }
                            catch (Exception ex2) {}
                        }
                        if (kind == -1) {
                            // All-records data is accepted only with version 2; otherwise a
                            // message is shown and the screen returns to the menu.
                            if (version != 2) {
                                final MessageBox messageBox = new MessageBox(2, "\u9519\u8bef");
                                messageBox.setText("\u6570\u636e\u4e0d\u53ef\u4e92\u6362");
                                messageBox.show();
                                this.setState(0);
                                return true;
                            }
                            SaveStore store = null;
                            try {
                                store = SaveStore.open(0);
                                // Reads one block per record already in the store. If the data
                                // holds fewer blocks, the read throws and the catch below offers a
                                // retry.
                                for (int count = store.recordCount(), i = 0; i < count; ++i) {
                                    final byte[] record = DataIo.readBlock(byteArrayInputStream);
                                    store.setRecord(i, record);
                                    // Record 0 has no summary. Records 1 and 2 update manual slots
                                    // 1 and 2, and records 3 and 4 update auto slots 1 and 2,
                                    // matching the record numbers used in addEntry.
                                    if (i != 0) {
                                        try {
                                            final SaveParser recordProgress = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames, GameState.initialBlobs);
                                            recordProgress.parse(record);
                                            final boolean auto = i == 3 || i == 4;
                                            final boolean second = i != 3 && i != 1;
                                            this.game.saveData.values[(auto ? 11 : 6) + (second ? 1 : 0)] = recordProgress.numbers[1] * 100 * 100 + recordProgress.numbers[2] * 100 + recordProgress.numbers[3];
                                            this.game.saveData.notes[(auto ? 8 : 4) + (second ? 1 : 0)] = String.valueOf(recordProgress.values[0]);
                                            this.game.saveData.notes[(auto ? 6 : 2) + (second ? 1 : 0)] = recordProgress.notes[0];
                                        }
                                        catch (Exception ex3) {}
                                    }
                                }
                            }
                            finally {
                                if (store != null) {
                                    SaveStore.close();
                                }
                            }
                            try {
                                this.game.save();
                            }
                            catch (Exception ex4) {}
                        }
                        if (kind == -2) {
                            // Consumes the two empty blocks written for kind -2; nothing is
                            // stored.
                            DataIo.readBlock(byteArrayInputStream);
                            DataIo.readBlock(byteArrayInputStream);
                        }
                        byteArrayInputStream.close();
                    }
                    else {
                        // Data without the magic header is treated as one raw record. Empty data
                        // means the server had no file.
                        if (this.received.length == 0) {
                            final MessageBox messageBox = new MessageBox(0, "\u5931\u8d25");
                            messageBox.setText("\u6ca1\u6709\u53d1\u73b0\u6587\u4ef6\u3002");
                            messageBox.show();
                            this.setState(0);
                            return true;
                        }
                        // Raw data is imported as one record, and its summary goes to the fields
                        // of manual slot 1, as for a packed single record.
                        SaveStore.importData(this.received);
                        final SaveParser receivedProgress = new SaveParser(GameState.initialStates, GameState.initialValues, GameState.initialCounters, GameState.initialNames, GameState.initialBlobs);
                        receivedProgress.parse(this.received);
                        this.game.saveData.values[6] = receivedProgress.numbers[1] * 100 * 100 + receivedProgress.numbers[2] * 100 + receivedProgress.numbers[3];
                        this.game.saveData.notes[4] = String.valueOf(receivedProgress.values[0]);
                        this.game.saveData.notes[2] = receivedProgress.notes[0];
                        this.game.save();
                    }
                }
                catch (Exception ex5) {
                    // Data that cannot be read or imported is a failed receive, which may be retried.
                    this.chunks = null;
                    this.confirm("\u9519\u8bef\u53d1\u751f\n\u91cd\u65b0\u542f\u52a8\u4e48\uff1f", "\u662f\t\u5426");
                    return true;
                }
                // Shown only when import finished without an exception, after which the screen
                // closes.
                final MessageBox messageBox = new MessageBox(0, "\u7ed3\u675f");
                messageBox.setText("\u6536\u4fe1\u7ed3\u675f\u3002");
                messageBox.show();
                return this.finish();
            }
            // A failed download offers a retry, just as a failed upload does.
            this.confirm("\u9519\u8bef\u53d1\u751f\n\u91cd\u65b0\u542f\u52a8\u4e48\uff1f", "\u662f\t\u5426");
            return true;
        }
        return true;
    }
    
    @Override
    public final boolean canExit() {
        return true;
    }
    
    @Override
    public final void run() {
        try {
            // Short delay before the first request; an interrupt only shortens it.
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {}
        try {
            if (this.state == 1) {
                String url = ServerConfig.baseUrl + "&ver=111";
                // The list is built only when absent, so a retry after a failure sends only the
                // chunks still queued.
                if (this.chunks == null) {
                    this.buildChunks();
                }
                while (this.chunks.size() > 0) {
                    final Object[] chunk = (Object[]) this.chunks.elementAt(0);
                    final byte[] reply = DeviceInfo.request(url + "&file=" + chunk[1] + "&index=" + chunk[2] + "&date=(" + this.dateStamp + ")", (byte[])chunk[0], true);
                    // A reply starting with NG aborts the loop and leaves this chunk at the head
                    // for the next attempt.
                    if (1 < reply.length && reply[0] == 78 && reply[1] == 71) {
                        throw new IOException();
                    }
                    // Drops the sent bytes before the chunk leaves the list.
                    chunk[0] = null;
                    this.chunks.removeElementAt(0);
                }
            }
            else if (this.state == 2) {
                final String url = ServerConfig.baseUrl + "&ver=111&load=save.bin";
                if (this.chunks == null) {
                    // First asks only for the total size, as decimal text; text that is not a
                    // number throws and counts as a failure.
                    final byte[] sizeReply = DeviceInfo.request(url + "&size=1", null, false);
                    // A reply starting with "NG" means the server refused
                    if (1 < sizeReply.length && sizeReply[0] == 78 && sizeReply[1] == 71) {
                        throw new IOException();
                    }
                    final int totalSize = Integer.parseInt(new String(sizeReply));
                    this.chunks = new Vector();
                    // Example: 60000 bytes give ranges (0, 51200) and (51200, 8800). A size of 0
                    // gives no ranges and an empty buffer, which update reports as no file found.
                    for (int offset = 0; offset < totalSize; offset += 51200) {
                        int length;
                        if (offset + 51200 > totalSize) {
                            length = totalSize - offset;
                        }
                        else {
                            length = 51200;
                        }
                        this.chunks.add(new int[] { offset, length });
                    }
                    this.chunkTotal = this.chunks.size();
                    this.received = new byte[totalSize];
                }
                while (this.chunks.size() > 0) {
                    final int[] range = (int[]) this.chunks.elementAt(0);
                    final byte[] part = DeviceInfo.request(url + "&pos=" + range[0] + "&len=" + range[1], null, false);
                    if (1 < part.length && part[0] == 78 && part[1] == 71) {
                        throw new IOException();
                    }
                    // Each part lands at its range offset; a part shorter than its range leaves
                    // the rest of that range as zeros.
                    System.arraycopy(part, 0, this.received, range[0], part.length);
                    this.chunks.removeElementAt(0);
                }
            }
            this.succeeded = true;
        }
        catch (Throwable t) {
            // Any Throwable, runtime errors included, counts as a failure that update answers with
            // the retry prompt.
            this.succeeded = false;
        }
        // Cleared last, so update acts only after succeeded has been set.
        this.worker = null;
    }
}
