/*
 * Draws a number as a fixed count of digits, each taken as a frame of one Drawable indexed by the
 * digit. An optional suffix image picks its frame from the last digit. setTargetValue brings the
 * value into 0 to maxValue-1 by wrapping or clamping. paintAt walks the digits from the most
 * significant one with a divisor that drops by a factor of ten. getBounds recomputes the rectangle
 * on demand from pos, the digit width and the padding.
 */
import javax.microedition.lcdui.Graphics;

public class Grid extends Sprite {
    public int cellCount;
    /**
     * Ten to the power of the digit count; for 3 digits it is 1000, so values run from 0 to 999.
     */
    public int maxValue;
    public int value;
    /**
     * Frame width plus padding: the horizontal step between digits.
     */
    public int digitWidth;
    public int padding;
    public int[] bounds = new int[4];
    private int targetValue = 0;
    private int alignment = 0;
    private Drawable suffixImage;
    private Sprite suffixDisplay;
    private int leadingZeroMode = 0;
    private int mode = 2;

    public Grid(int cx, int cy, int digits, Drawable image) {
        super(cx, cy);
        setModel(image);
        getModel().reset();
        maxValue = GameView.intPow(10, digits);
        cellCount = digits;
        value = 0;
        getModel().init();
        digitWidth = getModel().getSize()[2];
        if(bounds == null) {
            bounds = new int[4];
        }
        bounds[2] = digitWidth * digits;
        bounds[3] = getModel().getSize()[3];
        // Clears flag 1024, which ChildGroup.advanceStep checks before stepping a child, so a
        // parent group does not advance this sprite.
        setFlag(1024, false);
    }

    public void setModel(Drawable image) {
        super.setModel(image);
        image.init();
        digitWidth = image.getSize()[2];
        getBounds()[2] = digitWidth * cellCount;
        bounds[3] = image.getSize()[3];
        setPadding(padding);
    }

    public void setSuffix(Drawable suffixImage) {
        // A null argument keeps any suffix already set.
        if(suffixImage == null) {
            return;
        }

        this.suffixImage = suffixImage;
        suffixDisplay = new Sprite(this.suffixImage);
        suffixDisplay.alignTop(getTop());
        getBounds()[2] = digitWidth * cellCount + suffixImage.getSize()[2];
    }

    // mode 2 wraps the value around, any other mode clamps it
    public void setTargetValue(int target) {
        targetValue = target;
        if(mode == 2) {
            value = target % maxValue;
        } else {
            value = target;
            if(value >= maxValue) {
                value = maxValue - 1;
            }
        }

        if(value < 0) {
            value = 0;
        }

    }

    public void setPadding(int newPadding) {
        // Dropped so that getBounds rebuilds it with the new width.
        bounds = null;
        padding = newPadding;
        digitWidth = getModel().getSize()[2];
        digitWidth += newPadding;
        setSuffix(suffixImage);
    }

    public boolean paintAt(int px, int py, Graphics g) {
        int sx = px;
        int divisor = maxValue / 10;
        int remaining = value;
        int digit = 0;
        Drawable img = getModel();
        if(alignment == 2) {
            // Centred alignment starts half the total width left of pos.
            sx -= getBounds()[2] / 2;
            if(suffixImage == null) {
                sx += getModel().getSize()[2] / 2;
            }
        }

        while(divisor >= 1) {
            digit = remaining / divisor;
            remaining -= digit * divisor;
            // With leadingZeroMode 0 every digit is drawn, zero-padded, so 42 in 3 digits shows "042".
            // Otherwise leading zeros are skipped: alignment 1 keeps a full empty slot and
            // alignment 2 a half slot, to stay centred.
            if(leadingZeroMode == 0 || divisor == 1 || value >= divisor * 10 || digit > 0) {
                img.setFrame(digit);
                img.paint(g, sx, py);
                sx += digitWidth;
            } else if(leadingZeroMode == 1 && alignment == 1) {
                sx += digitWidth;
            } else if(leadingZeroMode == 1 && alignment == 2) {
                sx += digitWidth / 2;
            }

            divisor /= 10;
        }

        // After the loop, digit holds the ones digit: 1, 2 and 3 pick suffix frames 0 to 2, and
        // any other digit picks frame 3.
        if(suffixImage != null) {
            suffixDisplay.alignTop(getTop());
            switch(digit) {
                case 1:
                    suffixImage.setFrame(0);
                    break;
                case 2:
                    suffixImage.setFrame(1);
                    break;
                case 3:
                    suffixImage.setFrame(2);
                    break;
                default:
                    suffixImage.setFrame(3);
            }

            // The suffix is centred vertically against the digit height.
            suffixImage.paint(g, sx, py - (img.getSize()[3] - suffixImage.getSize()[3]) / 2);
        }

        return true;
    }

    public void setLeadingZeroMode(int zeroMode) {
        leadingZeroMode = zeroMode;
    }

    public int[] getBounds() {
        if(bounds == null) {
            bounds = new int[4];
        }

        bounds[0] = pos[0] + getModel().getSize()[0];
        bounds[1] = pos[1] + getModel().getSize()[1];
        // The trailing padding is left out: 3 digits of width 8 with padding 2 give 3*10-2 = 28.
        bounds[2] = cellCount * digitWidth - padding;
        bounds[3] = getModel().getSize()[3];
        if(alignment == 2) {
            bounds[0] = pos[0] - bounds[2] / 2;
        }

        return bounds;
    }

    public void setAlignment(int align) {
        bounds = null;
        alignment = align;
    }
}
