import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AppCanvas
extends GameCanvas
implements Runnable {
    public static int[] rgb_buffer;
    public static int rgb_width;
    public static int rgb_height;
    public static final byte[] PNG_IEND_TYPE = "IEND".getBytes();
    public static final byte[] PNG_CHUNK_IDAT_TYPE = "IDAT".getBytes();
    public static byte[] io_buffer = new byte[4096];
    public static byte[] png_data = new byte[19644];
    public static int png_length;
    public static int png_offset;
    public static byte[] png_copy = new byte[19644];
    public static int[] resource_table = new int[172];
    public static boolean[] sound_ready;
    public static Player[] sounds;
    public static boolean sound_on = false;
    public static VolumeControl volume_control;
    /**
     * 64, 1 and 0 or 16 are the Font constants for proportional, bold, and medium or large.
     */
    public static Font font_medium = Font.getFont(64, 1, 0);
    public static Font font_large = Font.getFont(64, 1, 16);
    public static int offx;
    public static int current_sound = -1;
    public static int key_code;
    public static int keys_down;
    public static int keys_pressed;
    public static int keys_released;
    public static int ticks;
    public static boolean intro_ticks;
    public static int lap;
    public static int frame_start;
    public static int frame_time;
    public static int frame_count;
    public static int[] key_queue = new int[4];
    public static byte[] opt;
    public static short[] flags;
    public static byte opt_round;
    public static String[] vec_strings = new String[97];
    public static int load_step = 0;
    public static Graphics graphics;
    public static ByteArrayOutputStream byte_out;
    public static DataOutputStream data_out;
    public static ByteArrayInputStream byte_in;
    public static DataInputStream data_in;
    public static boolean game_active;
    public static AppMidlet midlet;
    public static boolean midlet_exit;
    public static boolean info_dialog;
    public static boolean ok_dialog;
    public static boolean dlg_state;
    public static int confirm_item;
    public static int[] state = new int[5];
    public static int[] cursor_stack = new int[5];
    public static int[] visible_items = new int[9];
    public static int menu_state;
    public static int cursor;
    public static int n_items;
    public static int screen;
    public static int screen_param;
    public static int dialog_count;
    public static int menu_top;
    public static int item;
    public static int visible_rows;
    public static int scrolly;
    public static String[] player;
    public static int scroll;
    public static int dialog_type;
    public static int keyuse_code;
    public static int keyuse_ticks;
    public static byte dialog_letterindex;
    public static int name_top;
    public static int name_rows;
    public static int n_levels;
    public static int n_state;
    public static byte[] nametable_index;
    public static byte[] nametable;
    public static int dlg_r;
    public static int dialog_width;
    public static int item_max;
    public static int item_scroll;

    private static void applyItem(int n, int n2) {
        // Each item has four shorts starting at 332 + n * 4: action type, argument, and
        // selectability (0 selectable, 2 hidden, anything else shown but skipped).
        int n3 = AppCanvas.flags[332 + n * 4];
        int n4 = AppCanvas.flags[332 + (n * 4 + 1)];
        if (AppCanvas.shouldProcess(n, n2)) {
            if (n3 == 1 && n2 == 1) {
                AppCanvas.pushState(n4);
            }
            if (n3 == 4 && n2 == 1) {
                // This flips an option between 0 and 1. Option 0 stops all sounds whichever way it
                // is toggled.
                opt[n4] = (byte)(1 - opt[n4]);
                AppCanvas.saveOptions();
                if (n4 == 0) {
                    AppCanvas.stopAllSounds();
                }
                if (n4 == 1 && opt[1] != 0) {
                    AppCanvas.vibrate(200);
                }
            }
            if (n3 == 5) {
                if (n2 == 1) {
                    AppCanvas.adjustVolume(n4, 100);
                }
                if (n2 == 2) {
                    AppCanvas.adjustVolume(n4, 1);
                }
                if (n2 == 3) {
                    AppCanvas.adjustVolume(n4, -1);
                }
                // Volume 0 on option 0 also stops playback.
                if (n4 == 0 && opt[n4] == 0) {
                    AppCanvas.stopAllSounds();
                }
                AppCanvas.saveOptions();
            }
            if (n3 == 2 && n2 == 1 && AppCanvas.showDialog(n)) {
                AppCanvas.handleSpecialAction(n);
            }
            if (n3 == 3 && n2 == 1 && AppCanvas.showDialog(n)) {
                AppCanvas.openSubmenu(n);
            }
        }
    }

    private static void handleSpecialAction(int n) {
        if (n == 11) {
            midlet_exit = true;
        }
        if (n == 5) {
            AppCanvas.exitMidlet();
        }
        if (n == 13) {
            AppCanvas.popState();
        }
        if (n == 14) {
            AppCanvas.applyItem(confirm_item, 1);
            // ok_dialog stays set while the confirmed item runs, so any layout done inside it
            // still sees the dialog as open.
            ok_dialog = false;
        }
        if (n == 15) {
            ok_dialog = false;
        }
        if (n == 7) {
            AppCanvas.resetAllStores();
        }
        if (n == 9) {
            opt[2] = opt_round;
            // A stored round value of 0 falls back to 48 before music is switched on at that
            // volume.
            if (opt[2] == 0) {
                opt[2] = 48;
            }
            opt[0] = 1;
            AppCanvas.setMusicVolume(opt[2]);
        }
    }

    private static void handleKey(int key) {
        if (midlet_exit) {
            return;
        }
        if (ok_dialog) {
            if (AppCanvas.matchesKey(key, 196625)) {
                AppCanvas.applyItem(14, 1);
            }
            if (AppCanvas.matchesKey(key, 43)) {
                AppCanvas.applyItem(15, 1);
            }
            if (AppCanvas.matchesKey(key, 131085) && --dlg_r < 0) {
                dlg_r = 0;
            }
            // dlg_r is kept within 0 to dialog_width - 1.
            if (AppCanvas.matchesKey(key, 131087) && ++dlg_r >= dialog_width - 1) {
                dlg_r = dialog_width - 1;
            }
            return;
        }
        if (info_dialog) {
            // An info dialog closes only once dlg_state is set. It then frees group-1 images and
            // strings and rebuilds the screen.
            if (dlg_state && AppCanvas.matchesKey(key, 262166)) {
                info_dialog = false;
                AppCanvas.freeImages(1);
                AppCanvas.clearStrings(1);
                AppCanvas.setupScreen();
                AppCanvas.resetKeys();
            }
            return;
        }
        switch (screen) {
            case 0: {
                int n = 0;
                if (AppCanvas.matchesKey(key, 131085)) {
                    n = -1;
                }
                if (AppCanvas.matchesKey(key, 131087)) {
                    n = 1;
                }
                // skip over entries that are not selectable
                while (n != 0) {
                    intro_ticks = true;
                    lap = ticks;
                    cursor += n;
                    if (cursor < 0) {
                        cursor = n_items - 1;
                    }
                    if (cursor >= n_items) {
                        cursor = 0;
                    }
                    int n2 = AppCanvas.flags[332 + (visible_items[cursor] * 4 + 2)];
                    // At least one visible entry must have selectability 0, or this loop never
                    // ends.
                    if (n2 != 0) continue;
                    n = 0;
                }
                int n3 = visible_items[cursor];
                // Fire passes action 1, while keys 131098 and 131100 pass 2 and 3 to applyItem.
                if (AppCanvas.matchesKey(key, 196625) || AppCanvas.matchesKey(key, 131098) || AppCanvas.matchesKey(key, 131100)) {
                    int n4 = 1;
                    if (!AppCanvas.matchesKey(key, 196625)) {
                        if (AppCanvas.matchesKey(key, 131098)) {
                            n4 = 2;
                        } else if (AppCanvas.matchesKey(key, 131100)) {
                            n4 = 3;
                        }
                    }
                    AppCanvas.applyItem(n3, n4);
                }
                break;
            }
            case 1: {
                if (AppCanvas.handleSoftKey(key, state[menu_state])) {
                    return;
                }
                if (AppCanvas.matchesKey(key, 131087)) {
                    ++item;
                }
                if (AppCanvas.matchesKey(key, 131085)) {
                    --item;
                }
                if (item > item_max) {
                    item = item_max;
                }
                if (item < 0) {
                    item = 0;
                }
                break;
            }
            case 2: {
                AppCanvas.handleListKey(key, state[menu_state]);
                // Returning here means list screens never reach the back-key handling at the end.
                if (!(AppCanvas.matchesKey(key, 131085) || AppCanvas.matchesKey(key, 131087))) return;
                intro_ticks = true;
                lap = ticks;
                return;
            }
            case 3: {
                if (dialog_type == 1) {
                    if (AppCanvas.matchesKey(key, 43)) {
                        AppCanvas.applyItem(13, 1);
                        return;
                    }
                    if (AppCanvas.matchesKey(key, 131085)) {
                        --scroll;
                        // Rows run from -2 to n_levels - 1 and wrap at both ends.
                        if (scroll < -2) {
                            scroll = n_levels - 1;
                        }
                        intro_ticks = true;
                    } else if (AppCanvas.matchesKey(key, 131087)) {
                        ++scroll;
                        if (scroll == n_levels) {
                            scroll = -2;
                        }
                        intro_ticks = true;
                    } else if (scroll == -1) {
                        // On the count row, left and right change n_levels within 1 to n_state,
                        // wrapping around.
                        if (AppCanvas.matchesKey(key, 131100)) {
                            --n_levels;
                            if (n_levels == 0) {
                                n_levels = n_state;
                            }
                            intro_ticks = true;
                        } else if (AppCanvas.matchesKey(key, 131098) || AppCanvas.matchesKey(key, 196625)) {
                            ++n_levels;
                            if (n_levels > n_state) {
                                n_levels = 1;
                            }
                            intro_ticks = true;
                        }
                    } else if (AppCanvas.matchesKey(key, 196625)) {
                        if (scroll == -2) {
                            try {
                                byte_out = new ByteArrayOutputStream();
                                data_out = new DataOutputStream(byte_out);
                                // This writes the same layout that enterScreen reads back: a count
                                // byte, then the names, with empty ones given default names.
                                data_out.writeByte(n_levels);
                                for (int i = 0; i < n_levels; ++i) {
                                    String string2 = player[i];
                                    if (string2.equals("")) {
                                        string2 = new StringBuffer().append("playman").append(i + 1).toString();
                                    }
                                    data_out.writeUTF(string2);
                                }
                                byte[] byArray = byte_out.toByteArray();
                                byte_out = null;
                                data_out = null;
                                AppCanvas.writeRecord("mrgdefnames", byArray);
                            }
                            catch (Exception exception) {
                                // empty catch block
                            }
                            nametable = null;
                            nametable_index = null;
                            // visible_items[0] was set from the screen record's position 4 on
                            // entry, so this moves on to that item.
                            AppCanvas.applyItem(visible_items[0], 1);
                            return;
                        }
                        if (scroll >= 0) {
                            // A default name is cleared so typing starts from an empty name.
                            if (player[scroll].startsWith("playman")) {
                                player[scroll] = "";
                            }
                            dialog_type = 2;
                            dialog_letterindex = 0;
                        }
                    }
                    return;
                }
                if (AppCanvas.matchesKey(key, 46)) {
                    // Forgetting the last key makes the next press start a new letter.
                    keyuse_code = -1;
                    return;
                }
                int n = AppCanvas.digitIndex(key);
                if (n != -1) {
                    String string = player[scroll];
                    // repeated press of the same key within a second cycles through its letters
                    if (keyuse_code == n && ticks - keyuse_ticks < 1000) {
                        ++dialog_letterindex;
                        // The letters for key n are nametable[nametable_index[n]] up to
                        // nametable_index[n + 1]. With indices 3 and 6, repeated presses give
                        // letters 3, 4, 5 and then 3 again, so nametable_index needs an entry at n
                        // + 1.
                        if (dialog_letterindex == nametable_index[n + 1] - nametable_index[n]) {
                            dialog_letterindex = 0;
                        }
                        if (string.length() > 0) {
                            string = string.substring(0, string.length() - 1);
                        }
                        // The last character is replaced rather than appended, so cycling never
                        // makes the name longer.
                        player[scroll] = new StringBuffer().append(string).append((char)nametable[nametable_index[n] + dialog_letterindex]).toString();
                    } else if (keyuse_code != n || ticks - keyuse_ticks >= 1000) {
                        dialog_letterindex = 0;
                        // Names are capped at 8 characters: a new letter typed on a full name
                        // replaces the last one.
                        if (string.length() == 8) {
                            string = string.substring(0, string.length() - 1);
                        }
                        player[scroll] = new StringBuffer().append(string).append((char)nametable[nametable_index[n] + dialog_letterindex]).toString();
                    }
                    keyuse_ticks = ticks;
                    keyuse_code = n;
                    return;
                }
                if (AppCanvas.matchesKey(key, 196625)) {
                    if (player[scroll].length() == 0) {
                        player[scroll] = new StringBuffer().append("playman").append(scroll + 1).toString();
                    }
                    dialog_type = 1;
                    intro_ticks = true;
                    return;
                }
                if (AppCanvas.matchesKey(key, 43)) {
                    if (player[scroll].length() > 0) {
                        player[scroll] = player[scroll].substring(0, player[scroll].length() - 1);
                        dialog_letterindex = 0;
                        intro_ticks = true;
                    }
                    // After a delete, the next press starts a new letter instead of cycling the
                    // removed one.
                    keyuse_ticks = ticks;
                    keyuse_code = -1;
                }
                return;
            }
            default: {
                break;
            }
        }
        // At the root, back goes to item 11 during a game and to item 5 otherwise. Deeper levels
        // pop with item 13.
        if (!AppCanvas.matchesKey(key, 43)) return;
        if (menu_state == 0) {
            if (game_active) {
                AppCanvas.applyItem(11, 1);
                return;
            }
            AppCanvas.applyItem(5, 1);
            return;
        }
        AppCanvas.applyItem(13, 1);
    }

    private static void resetMenu() {
        // With -1, the next pushState stores its state at level 0 and saves no cursor.
        menu_state = -1;
    }

    private static void enterScreen() {
        int n = state[menu_state];
        // Each state maps to an offset into the screen table at 227. That record holds the screen
        // kind, a parameter, an entry count and then the entries from position 3.
        int n2 = AppCanvas.flags[315 + n];
        screen = AppCanvas.flags[227 + n2];
        screen_param = AppCanvas.flags[227 + (n2 + 1)];
        n_items = 0;
        dialog_count = 0;
        int n3 = AppCanvas.getFontHeight(0);
        // This is the list area between y = 81 and the label row. With label height 18 and row
        // height 20, (319 - 18 - 20 - 81) / 20 gives 10 rows.
        visible_rows = (319 - AppCanvas.getFontHeight(1024) - 20 - 81) / n3;
        if (AppCanvas.isLocked(n)) {
            return;
        }
        if (screen == 0) {
            int n4 = -1;
            for (int i = 3; i < AppCanvas.flags[227 + (n2 + 2)] + 3; ++i) {
                int n5 = AppCanvas.flags[227 + (n2 + i)];
                if (n5 != -1 && AppCanvas.flags[332 + (n5 * 4 + 2)] != 2) {
                    // visible_items has 9 slots, so a screen may show at most 9 entries.
                    visible_items[n_items] = n5;
                    if (n4 == -1 && AppCanvas.flags[332 + (n5 * 4 + 2)] == 0) {
                        n4 = n_items;
                    }
                    ++n_items;
                }
            }
            // A cursor restored from the stack that lands on an unselectable entry moves to the
            // first selectable one, if any.
            if (AppCanvas.flags[332 + (visible_items[cursor] * 4 + 2)] != 0 && n4 > -1) {
                cursor = n4;
            }
        } else if (screen == 1) {
            String string = "";
            int n4 = AppCanvas.flags[227 + (n2 + 2)];
            int n5 = AppCanvas.flags[227 + (n2 + 3)];
            switch (n4) {
                case 1: {
                    string = vec_strings[n5];
                    if (n == 3) {
                        string = new StringBuffer().append(string).append("\n\n").append(vec_strings[61]).toString();
                    }
                    break;
                }
                case 2: {
                    if (n5 < 256) {
                        string = AppCanvas.loadText(n5);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            AppCanvas.wrapText(0, string, 210, 319 - AppCanvas.getFontHeight(1024) - 20 - 81, false);
            item = 0;
            ++n_items;
        } else if (screen == 3) {
            n_state = AppCanvas.flags[227 + (n2 + 2)];
            visible_items[n_items] = AppCanvas.flags[227 + (n2 + 4)];
            if (player == null) {
                player = new String[10];
            }
            scroll = -2;
            dialog_type = 1;
            keyuse_code = -1;
            keyuse_ticks = ticks;
            // Starting at -2 keeps the confirm row (-2) and the count row (-1) above the names in
            // view.
            name_top = -2;
            name_rows = (319 - AppCanvas.getFontHeight(1024) - 20 - 81) / AppCanvas.getFontHeight(0);
            nametable = AppCanvas.loadResource(0, 0, 51, (byte[])null);
            nametable_index = AppCanvas.loadResource(0, 51, 11, (byte[])null);
            byte count = 0;
            byte[] byArray = AppCanvas.readRecord("mrgdefnames");
            if (byArray != null) {
                try {
                    byte_in = new ByteArrayInputStream(byArray);
                    data_in = new DataInputStream(byte_in);
                    count = data_in.readByte();
                    // The stored record is a count byte followed by that many UTF names. A read
                    // failure keeps whatever was read before it.
                    for (int i = 0; i < count; ++i) {
                        player[i] = data_in.readUTF();
                    }
                    byte_in = null;
                    data_in = null;
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            // Slots past the stored count get default names.
            for (int i = count; i < 10; ++i) {
                player[i] = new StringBuffer().append("playman").append(i + 1).toString();
            }
        } else if (screen == 2) {
            AppCanvas.initList(n);
        }
        AppCanvas.updateLayout();
    }

    private static void pushState(int n) {
        // The stack holds 5 levels, so menu_state may reach only 4. The cursor of the level being
        // left is saved so popState can restore it.
        if (menu_state >= 0) {
            cursor_stack[menu_state] = cursor;
        }
        ++menu_state;
        state[menu_state] = n;
        cursor = 0;
        AppCanvas.enterScreen();
    }

    private static void popState() {
        // The name tables are needed only on screen 3 and are released on leaving it.
        if (screen == 3) {
            nametable = null;
            nametable_index = null;
        }
        --menu_state;
        // menu_state must be at least 1 here, which is why the root's back key never uses item 13.
        cursor = cursor_stack[menu_state];
        AppCanvas.enterScreen();
    }

    private static int indexOfEntry(int n, int n2) {
        int n3 = AppCanvas.flags[315 + n];
        for (int i = 0; i < AppCanvas.flags[227 + (n3 + 2)]; ++i) {
            if (AppCanvas.flags[227 + (n3 + 3 + i)] == n2) {
                return i;
            }
        }
        return -1;
    }

    // shifts the screen's entries up by one from the given position and stores the value there
    private static void insertAt(int n, int n2, int n3) {
        int n4 = AppCanvas.flags[315 + n];
        for (int i = AppCanvas.flags[227 + (n4 + 2)] - 1; i > n3; --i) {
            // The entry count is never raised, so each insert pushes the last entry off the end. A
            // screen that takes inserts needs a spare last slot, such as a -1 entry, which
            // enterScreen skips. The position must be 0 or more, because -1 would write onto the
            // count field at offset 2.
            AppCanvas.flags[227 + (n4 + i + 3)] = AppCanvas.flags[227 + (n4 + i + 2)];
        }
        AppCanvas.flags[227 + (n4 + n3 + 3)] = (short)n2;
    }

    private static void insertValueBefore(int n, int n2, int n3) {
        AppCanvas.insertAt(n, n2, AppCanvas.indexOfEntry(n, n3));
    }

    private static void insertValueAfter(int n, int n2, int n3) {
        int n4 = AppCanvas.indexOfEntry(n, n3);
        int n5 = AppCanvas.flags[315 + n];
        // The entry at base + 4 + n4 is the one just after the reference value, so inserting
        // before it places the value after the reference. The reference must be in the list and
        // must not be its last entry.
        AppCanvas.insertValueBefore(n, n2, AppCanvas.flags[227 + (n5 + 4 + n4)]);
    }

    private static boolean handleSoftKey(int key, int n) {
        if (n == 6) {
            AppCanvas.handleMenuKey(key, state[menu_state]);
            return true;
        }
        return false;
    }

    private static boolean shouldProcess(int n, int n2) {
        // This always returns true. Its one effect is that firing item 16 opens the URL before the
        // item's own action runs.
        if (n2 == 1) {
            if (n == 16) {
                AppCanvas.onFireAction();
            }
            return true;
        }
        return true;
    }

    private static void handleMenuKey(int key, int n) {
        if (AppCanvas.matchesKey(key, 131087)) {
            if (item_scroll < item_max) {
                AppCanvas.scrollText(2);
            }
            return;
        }
        if (AppCanvas.matchesKey(key, 131085)) {
            if (item_scroll > 0) {
                AppCanvas.scrollText(4);
            }
            return;
        }
        if (AppCanvas.matchesKey(key, 43)) {
            AppCanvas.popState();
            return;
        }
        if (AppCanvas.matchesKey(key, 196625)) {
            AppCanvas.activateScreen(n);
        }
    }

    private static void activateScreen(int n) {
        if (n == 6) {
            AppCanvas.checkRemoteUrl();
            return;
        }
        AppCanvas.openNext();
    }

    private static boolean isLocked(int n) {
        return false;
    }

    private static void openNext() {
        AppCanvas.exitMidlet();
    }

    private static void checkRemoteUrl() {
        int n = 0;
        if (AppCanvas.launchUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            AppCanvas.exitMidlet();
        }
    }

    private static void onFireAction() {
        AppCanvas.checkRemoteUrl();
    }

    private static void readUrlProperty() {
        try {
            String string = midlet.getAppProperty("X-Mrg-GMG-URL");
            if (string == null || string.equals("")) {
                // Offset 398 is 332 + 16 * 4 + 2, the selectability slot of item 16. Setting it to
                // 2 hides that entry when the URL property is missing, empty or unreadable.
                AppCanvas.flags[398] = 2;
            }
        }
        catch (Exception exception) {
            AppCanvas.flags[398] = 2;
        }
        // Item 16 goes after item 3 on screen 0 in every case. When its slot holds 2, enterScreen
        // leaves it out of the visible list.
        AppCanvas.insertValueAfter(0, 16, 3);
    }

    private static void updateLayout() {
        if (screen == 0) {
            int n = AppCanvas.getFontHeight(0);
            // Rows start at y = 81. With cursor 3, dialog_count 0 and rows 20 high, the highlight
            // sits at 141.
            scrolly = 81 + (cursor - dialog_count) * n;
        } else if (screen == 3) {
            // These loops keep scroll inside the window from name_top to name_top + name_rows - 1.
            while (name_top > scroll) {
                --name_top;
            }
            while (name_top + name_rows <= scroll) {
                ++name_top;
            }
            int n = 81 + (scroll - name_top) * AppCanvas.getFontHeight(0);
            scrolly = n;
        } else {
            scrolly = -1;
        }
        // Any screen other than 0 and 3, and any screen while the confirmation dialog is up, gets
        // -1 instead of a row position.
        if (ok_dialog) {
            scrolly = -1;
        }
    }

    private static void drawScrollArrows(boolean bl, boolean bl2) {
        // Because of operator precedence this is (1 + h) >> 1. For a label font height h of 18, n
        // is 9 and the arrows sit around y = 310.
        int n = 320 - (319 - AppCanvas.getFontHeight(1024)) >> 1;
        int n2 = 320 - n;
        int n3 = n;
        --n2;
        graphics.setColor(6984);
        if (bl) {
            // DirectGraphics takes ARGB, so the alpha byte is forced to 0xFF to draw opaque.
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - n3, n2 - 1, 121, n2 - n - 1, 121 + n3, n2 - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (bl2) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - n3, n2 + 1, 121, n2 + n + 1, 121 + n3, n2 + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        graphics.setColor(16777215);
        if (bl) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(121 - n3, n2 - 1, 121, n2 - n - 1, 121 + n3, n2 - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (bl2) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(121 - n3, n2 + 1, 121, n2 + n + 1, 121 + n3, n2 + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
    }

    private static void drawSideArrows(boolean bl, boolean bl2, int n, int n2) {
        int n3 = n2 + (AppCanvas.getFontHeight(0) >> 1);
        int n4 = AppCanvas.getFontHeight(0) >> 1;
        int n5 = n >> 1;
        int n6 = 120 - n5;
        int n7 = 120 + n5;
        // The arrow width is made odd. With a row height of 20, n4 is 10 and n8 is 11.
        int n8 = (n4 & 1) != 0 ? n4 : n4 + 1;
        boolean bl3 = false;
        if (n6 - n8 < 0) {
            n6 = n8;
            bl3 = true;
        }
        if (n7 + n8 >= 240) {
            n7 = 240 - n8;
            bl3 = true;
        }
        // Arrows that had to be pulled inside the 240-pixel width are drawn only while intro_ticks
        // is set.
        if (!bl3 || intro_ticks) {
            graphics.setColor(6984);
            if (bl) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(n6 - 1, n3 - n4, n6 - n8, n3, n6 - 1, n3 + n4, graphics.getColor() & 0xFFFFFF | 0xFF000000);
            }
            if (bl2) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(n7 + 1, n3 - n4, n7 + n8, n3, n7 + 1, n3 + n4, graphics.getColor() & 0xFFFFFF | 0xFF000000);
            }
        }
    }

    private static void drawLabels(int n, int n2) {
        offx = 0;
        graphics.setColor(16777215);
        if (n != -1) {
            AppCanvas.drawText(1024, vec_strings[n], 3, 319 - AppCanvas.getFontHeight(1024), 20);
        }
        if (n2 != -1) {
            // The anchors 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT, putting the labels in
            // the bottom corners. An index of -1 leaves that side empty.
            AppCanvas.drawText(1024, vec_strings[n2], 237, 319 - AppCanvas.getFontHeight(1024), 24);
        }
    }

}
