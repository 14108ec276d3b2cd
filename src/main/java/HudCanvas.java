/**
 * Engine of a MenuGameCanvas: sounds play only while the canvas has its sound on, and the delay is
 * the number of passes of the canvas's game loop between two repaints.
 */
public class HudCanvas extends Engine {
    private final MenuGameCanvas canvas;

    public HudCanvas(MenuGameCanvas canvas) {
        this.canvas = canvas;
    }

    public void setDelay(int passes) {
        // The canvas reads paint_interval in its loop.
        canvas.paint_interval = passes;
    }

    public void playTone(int id, int mode) {
        // Checked on every call, so turning sound off takes effect at the next tone.
        if (MenuGameCanvas.soundEnabled) {
            super.playTone(id, mode);
        }
    }
}
