/*
 * Multi-tap text box that draws itself on a MainScreen and edits a character buffer from
 * number-key presses. keyPressed maps a key code through the mode's table to a list of candidates.
 * It then appends the first candidate, replaces the last character with the next one, deletes, or
 * toggles case, and calls refresh. refresh recomputes whether the text overflows and asks the
 * owner to repaint, which only happens once setCanvas has set the owner. tick closes a pending
 * multi-tap cycle after one idle second and advances the cursor blink. paint draws the result.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text box typed on the number keys by multi-tap, a key pressed again giving its next character
 */
public class T9TextBox implements CanvasListener {
    /**
     * 所属的画布
     */
    private MainScreen owner;
    /**
     * 坐标x
     */
    private int x;
    /**
     * 坐标y
     */
    private int y;
    /**
     * 宽
     */
    private int width;
    /**
     * 高
     */
    private int height;
    /**
     * Mode 0 looks keys up in symbolTable and never sets pending, so each press appends; any other
     * value uses keyTable.
     */
    private int mode; // 输入模式，0为数字模式
    private int maxLength; // 最大输入长度
    private Font font; // 字体
    private int activeBorder; // 激活时的边框颜色
    private int background; // 背景颜色
    private int inactiveBorder; // inactive边框颜色
    /**
     * 0 is active: keys are handled and the cursor is drawn. 2 is hidden: paint draws nothing and
     * refresh skips the repaint. Any other value draws with inactiveBorder and ignores keys.
     */
    public volatile int state; // 状态：0为激活，2为隐藏
    private StringBuffer buffer; // 字符缓冲区
    private boolean upperCase; // 输出模式是否为大写有效
    /**
     * Counts 0, 1, 2 in tick; the cursor is hidden at 0, so it shows on two ticks out of three.
     */
    private int cursorTick; // 光标闪烁计数，模3循环
    /**
     * While true, pressing lastKey again replaces the last character instead of appending; delete,
     * '#' or a second's pause in tick clears it.
     */
    private boolean pending; // 当前按键是否仍可循环切换字符
    private int lastKey; // 上次按下的按键的kecode
    /**
     * Index of the candidate the next repeat press uses; it wraps modulo the candidate count.
     */
    private int cycleIndex; // 当前按键的下一个候选字符索引
    private long lastKeyTime; // 上次按键的时间戳
    /**
     * Set by refresh when the text is at least width - 6 wide, the inner clip width used by paint.
     */
    private volatile boolean overflow; // 文本宽度超出显示范围
    /**
     * Copy of buffer made after each edit, so paint does not read the StringBuffer.
     */
    private volatile String text; // 显示的文本
    private int cursorBase; // y of the cursor line's lower end, on the baseline
    private int cursorTop; // y of the cursor line's upper end
    // 符号或者字母列表
    private static final char keyTable[][][][] = new char[][][][]{{
            // 小写
            {
                    {
                            '0'
                    }, {//index=1选项
                    ' ', '0'
            }}, {// 索引1
                    {
                            '1'
                    },//index=0
                    {//index=1选项
                            '.', ',', '?', '!', '1', '@', '\'', '-', '_', '(', ')', ':',
                            ';', '&', '/', '%', '*', '#', '+', '<', '=', '>', '"', '$', '£', '§', '¥'
                    }
            }, { // 索引2
                    {
                            '2',

                    },// index=0
                    {//index=1选项
                            'a', 'b', 'c', '2', 'ä', 'æ', 'å', 'à', 'á',
                            'â', 'ã'
                    }
            }, { // 索引3
                    {
                            '3'
                    },//index=0
                    {//index=1选项
                            'd', 'e', 'f', '3', 'è', 'é', 'ê', 'ë',
                    }
            }, { // 索引4
                    {
                            '4'
                    },//index=0
                    {//index=1选项
                            'g', 'h', 'i', '4', 'ì', 'í', 'î', 'ï',
                    }
            }, { // 索引5
                    {
                            '5',
                    },//index=0
                    {// index=1选项
                            'j', 'k', 'l', '5', '£',
                    }
            }, { // 索引6
                    {
                            '6'
                    },//index=0
                    {//index=1选项
                            'm', 'n', 'o', '6', 'ö', 'ø', 'ò', 'ó', 'ô',
                            'õ', 'ñ',
                    }
            }, { // 索引7
                    {
                            '7'
                    },//index=0
                    {//index=1选项
                            'p', 'q', 'r', 's', '7', 'ß','$'
                    }
            }, { // 索引8
                    {
                            '8'
                    },//index=0
                    {//index=1选项
                            't', 'u', 'v', '8', 'ù', 'ú', 'û', 'ü',
                    }
            }, { // 索引9
                    {
                            '9'
                    },//index=0
                    {//index=1选项
                            'w', 'x', 'y', 'z', '9', 'ý', 'þ'
                    }
            },},
            {
                    // 大写
                    {{'0'}, {' ', '0',}},
                    {{'1'},
                            {'.', ',', '?', '!', '1', '@', '\'', '-', '_', '(', ')', ':', ';', '&', '/', '%', '*', '#', '+', '<', '=', '>', '"', '$', '£', '§', '¥'}},
                    {{'2'}, {'A', 'B', 'C', '2', 'Ä', 'Æ', 'Å', 'À', 'Á', 'Â', 'Ã'}},
                    {{'3'}, {'D', 'E', 'F', '3', 'È', 'É', 'Ê', 'Ë',}},
                    {{'4'}, {'G', 'H', 'I', '4', 'Ì', 'Í', 'Î', 'Ï',}},
                    {{'5'}, {'J', 'K', 'L', '5', '£',}},
                    {{'6'}, {'M', 'N', 'O', '6', 'Ö', 'Ø', 'Ò', 'Ó', 'Ô', 'Õ', 'Ñ',}},
                    {{'7'}, {'P', 'Q', 'R', 'S', '7', '$'}},
                    {{'8'}, {'T', 'U', 'V', '8', 'Ù', 'Ú', 'Û', 'Ü',}},
                    {{'9'}, {'W', 'X', 'Y', 'Z', '9', 'Ý', 'þ'}},
            }


    };
    /**
     * Laid out like keyTable: [case][key][0] holds the key's character and [case][key][1] its
     * candidates; only case 0 exists here, and '*' gives '+' while each digit gives itself.
     */
    private static final char symbolTable[][][][] = new char[][][][]{
            {
                    {//index=0
                            {'*'}, {'+'}
                    },

                    {{'0'}, {'0'}},
                    {{'1'}, {'1'}},
                    {{'2'}, {'2'}},
                    {{'3'}, {'3'}},
                    {{'4'}, {'4'}},
                    {{'5'}, {'5'}},
                    {{'6'}, {'6'}},
                    {{'7'}, {'7'}},
                    {{'8'}, {'8'}},
                    {{'9'}, {'9'}},
            }
    };

    public T9TextBox(int x, int y, int width, int height, int activeBorder, int inactiveBorder,
                     int background, Font font, int maxLength, int mode) {
        // Starts hidden, in upper case, with an empty buffer.
        state = 2;
        upperCase = true;
        cursorTick = 0;
        pending = false;
        lastKey = 0;
        cycleIndex = 0;
        overflow = false;
        text = "";
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.mode = mode;
        // Both cursor ends are measured from 3 pixels above the bottom: y 0, height 20, font
        // height 12 and baseline 10 give cursorTop 5 and cursorBase 15.
        cursorBase = ((y + height) - 3 - font.getHeight()) + font.getBaselinePosition();
        cursorTop = (y + height) - 3 - font.getHeight();
        buffer = new StringBuffer();
        this.maxLength = maxLength;
        this.activeBorder = activeBorder;
        this.background = background;
        this.inactiveBorder = inactiveBorder;
    }

    /**
     * Registers this box with the screen; until this is called refresh never requests a repaint.
     */
    public void setCanvas(MainScreen main) {
        owner = main;
        owner.addListener(this);
    }

    public String getText() {
        if (buffer != null) {
            return buffer.toString();
        } else {
            return null;
        }
    }

    public void paint(Graphics g) {
        if (state == 2) {
            return;
        }
        // The background and a border inset by 1 pixel are drawn first, then the clip shrinks by 3
        // pixels so text cannot cover the border.
        g.setClip(x, y, width, height);
        g.setColor(background);
        g.fillRect(x, y, width, height);
        if (state == 0) {
            g.setColor(activeBorder);
        } else {
            g.setColor(inactiveBorder);
        }
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setClip(x + 3, y + 3, width - 6, height - 6);
        g.setFont(font);
        int k = cursorTop;
        if (upperCase) {
            // In upper case the cursor is 2 pixels longer, so its length shows the case.
            k -= 2;
        }
        // Overflowing text is anchored at the right, so its end and the cursor stay visible and the
        // start is clipped.
        if (overflow && state == 0) {
            g.drawString(text, (x + width) - 4, (y + height) - 3, Graphics.RIGHT | Graphics.BOTTOM);
            // The cursor is drawn only when active, not mid-cycle and cursorTick is not 0, so it
            // hides while a character is still being chosen.
            if (pending || cursorTick == 0 || state != 0) {
                return;
            } else {
                g.drawLine(((x + width) - 4), cursorBase, ((x + width) - 4), k);
                return;
            }
        } else {
            g.drawString(text, x + 3, (y + height) - 3, Graphics.LEFT | Graphics.BOTTOM);
            if (pending || cursorTick == 0 || state != 0) {
                return;
            } else {
                // The cursor sits just after the text, e.g. x 10 and a text 30 pixels wide put it
                // at 43.
                int cursorX = x + 3 + font.stringWidth(text);
                g.drawLine(cursorX, cursorBase, cursorX, k);
                return;
            }
        }
    }

    public void setState(int i) {
        state = i;
    }

    public void refresh() {
        if (font.stringWidth(text) >= width - 6) {
            overflow = true;
        } else {
            overflow = false;
        }
        if (state != 2 && owner != null) {
            owner.repaint(x, y, width, height);
        }
    }

    /**
     * Compares the key code as a char with each entry's key character, so digit key codes match
     * '0' to '9'; returns the table's own candidate array, or null for keys such as '#'.
     */
    private char[] getKeyChars(int i) {
        char[][][] table;
        switch (mode) {
            case 0:
                table = symbolTable[0];
                break;

            default:
                if (upperCase) {
                    table = keyTable[1];
                } else {
                    table = keyTable[0];
                }
                break;
        }
        for (int j = 0; j < table.length; j++) {
            if ((char) i == table[j][0][0]) {
                return table[j][1];
            }
        }

        return null;
    }

    /**
     * Linear search of Styles.deleteKeyCodes.
     */
    private final boolean isDeleteKey(int i) {
        for (int j = 0; j < Styles.deleteKeyCodes.length; j++) {
            if (i == Styles.deleteKeyCodes[j]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keys with no candidates return false, except '#' and the codes in Styles.deleteKeyCodes.
     */
    public boolean keyPressed(int i, int j) {
        if (state != 0) {
            return false;
        }
        char ac[] = getKeyChars(i);
        if (ac != null || i == Canvas.KEY_POUND || isDeleteKey(i)) {
            // A repeat of the pending key cycles the last character: in lower case key '2' gives
            // 'a', then 'b', then 'c', and after all 11 candidates wraps back to 'a'.
            if (pending && lastKey == i) {
                if (buffer.length() > 0 && ac != null) {
                    buffer.deleteCharAt(buffer.length() - 1);
                    buffer.append(ac[cycleIndex]);
                    cycleIndex = (cycleIndex + 1) % ac.length;
                    text = buffer.toString();
                    refresh();
                }
            } else
            if (isDeleteKey(i))
            {
                if (buffer.length() > 0)
                {
                    // Deleting also ends any cycle, so the next press appends.
                    buffer.deleteCharAt(buffer.length() - 1);
                    pending = false;
                    cycleIndex = 0;
                    text = buffer.toString();
                    refresh();
                }
            } else
            if (ac != null) {
                // At maxLength the press is dropped, and lastKey, pending and cycleIndex stay as
                // they were.
                if (buffer.length() < maxLength) {
                    // A different key, or the same one after the cycle ended, appends that key's
                    // first candidate and sets cycleIndex to 1 (or 0 if there is a single
                    // candidate).
                    cycleIndex = 0;
                    buffer.append(ac[cycleIndex]);
                    cycleIndex = (cycleIndex + 1) % ac.length;
                    text = buffer.toString();
                    lastKey = i;
                    // In mode 0 pending stays false, so repeated presses append rather than cycle.
                    if (mode != 0) {
                        pending = true;
                    }
                    refresh();
                }
            } else
            if (i == Canvas.KEY_POUND)
            {
                // '#' toggles case, which only changes the keyTable lookup, and commits the
                // current character.
                upperCase = !upperCase;
                pending = false;
            }
            // Any handled key, even one dropped at maxLength, restarts the one-second window that
            // tick checks.
            lastKeyTime = System.currentTimeMillis();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A key at time 0 and a tick at 1001 ms clear pending and reset cursorTick, which then becomes
     * 1, so the cursor shows at once.
     */
    public void tick() {
        if (pending && System.currentTimeMillis() - lastKeyTime > 1000L) {
            pending = false;
            cursorTick = 0;
        }
        cursorTick = (cursorTick + 1) % 3;
        // Refreshing every tick also repaints the blinking cursor when the text is unchanged.
        refresh();
    }

}
