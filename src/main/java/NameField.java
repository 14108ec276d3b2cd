import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Name entry sprite: a text of up to maxLen characters in a box one line high and as wide as the
 * style's maximum width, filled with the given colour. Keypad keys type as on a phone: 2 to 9
 * give their letters, 0 a space and 1 the digit, and the same key pressed again within a second
 * steps the last character through the key's letters. Up and down step the last character
 * through the alphabet, left deletes it, and right or fire adds a new character 'A'.
 */
public class NameField extends Sprite {
    /**
     * Indexed by code - KEY_NUM0, and each string lists what its key cycles through, with the
     * first character appended on a fresh press. Key 0 gives a space and then '0', and key 1 only
     * ever gives '1'.
     */
    private static final String[] KEYPAD = { " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

    /**
     * The order that up and down step through. It wraps at both ends, so down from 'A' gives the
     * space and up from the space gives 'A'.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

    private final StringBuffer text = new StringBuffer();

    private final LabelSprite label;

    private final int maxLen;

    private int[] color;

    private int lastKey = -1;

    private long lastTime;

    private int tap;

    /**
     * padding is handed to the text label.
     */
    public NameField(MenuListener listener, Font2 font, TextStyle style, int[] color, int maxLen, int[] padding) {
        // The sample "M" gives the label one line of text, so the bounds read below have a real
        // line top and height. The text is cleared afterwards.
        super(new Drawable(new LabelSprite(font, style, "M", padding)));
        label = (LabelSprite) getModel().getFrame();
        this.listener = listener;
        this.color = color;
        this.maxLen = maxLen;
        // The box takes its top and height from one line of text, and its left edge from the
        // style's alignment, so it keeps its place whatever the text.
        int[] line = label.getBounds();
        int w = style.maxWidth;
        // Align 1 (right) puts the box left of the origin and align 2 (centre) straddles it. For a
        // width of 120 the left edge is -120 or -60.
        int left = style.getHorizontalAlign() == 1 ? 0 - w : style.getHorizontalAlign() == 2 ? 0 - w / 2 : 0;
        getModel().setBounds(new int[] { left, line[1], w, line[3] });
        label.setText("");
    }

    public void setText(String s) {
        text.setLength(0);
        text.append(s);
        label.setText(s);
    }

    public String getText() {
        return text.toString();
    }

    public void setColor(int[] c) {
        color = c;
    }

    public boolean paintAt(int px, int py, Graphics g) {
        // The box is filled first so the label's text paints over it.
        int[] box = getModel().getOffsets();
        g.setColor(color[0], color[1], color[2]);
        g.fillRect(px + box[0], py + box[1], box[2], box[3]);
        return super.paintAt(px, py, g);
    }

    /**
     * Takes a keypad code or a key that maps to a game action.
     */
    public void onKey(int code) {
        int last = text.length() - 1;

        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            String letters = KEYPAD[code - Canvas.KEY_NUM0];
            long now = System.currentTimeMillis();

            // A repeat only counts if it comes within 1000 ms. lastKey holds a key code only after
            // a press left a character to step, because every other key clears it.
            if (code == lastKey && now - lastTime < 1000) {
                // Example: "PQRS7" has 5 entries, so taps run 0 to 4 and then back to 'P'.
                tap = (tap + 1) % letters.length();
                text.setCharAt(last, letters.charAt(tap));
            } else if (text.length() < maxLen) {
                tap = 0;
                text.append(letters.charAt(0));
            } else {
                // A full text takes no new character, so the next press does not step the last one.
                code = -1;
            }

            lastKey = code;
            // The time is stored even for an ignored press.
            lastTime = now;
        } else {
            lastKey = -1;

            switch (GameView.instance.getGameAction(code)) {
                case Canvas.UP:
                    step(1);
                    break;
                case Canvas.DOWN:
                    step(-1);
                    break;
                case Canvas.LEFT:
                    if (last >= 0) {
                        text.setLength(last);
                    }
                    break;
                case Canvas.RIGHT:
                case Canvas.FIRE:
                    if (text.length() < maxLen) {
                        text.append(LETTERS.charAt(0));
                    }
                    break;
                default:
                    break;
            }
        }

        // The label is refreshed after every key, including keys that changed nothing.
        label.setText(text.toString());
    }

    /**
     * Steps the last character through LETTERS, or starts the text with 'A' when it is empty.
     */
    private void step(int d) {
        int last = text.length() - 1;

        if (last < 0) {
            text.append(LETTERS.charAt(0));
            return;
        }

        int n = LETTERS.length();
        // Adding n keeps the index from going negative: stepping down from 'A' gives (0 - 1 + 37)
        // % 37 = 36, the space.
        text.setCharAt(last, LETTERS.charAt((LETTERS.indexOf(text.charAt(last)) + d + n) % n));
    }
}
