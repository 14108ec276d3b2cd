/*
 * Keeps a high-score table of rows (one per level) by columns (entries), with a score and a name
 * for each entry, in record "highscore_agent" together with the last name typed. insertScore
 * treats each row as ordered from highest to lowest. showNameEntry builds an entry screen with a
 * NameField and done and cancel buttons. Keys reach it through onKey and presses through
 * onSpritePointer, both ending in submitName or cancelEntry. submitName stores and saves the
 * score, then buildHighscoreScreen renders one image per row and makes the new entry blink.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData implements MenuListener {
    private int columns;
    private int rows;
    private MenuGameCanvas game;
    /**
     * Indexed [level][position]; position 0 is the top entry.
     */
    private int[][] scores;
    private String[][] names;
    /**
     * Seven capital Ms; the label sizes cells so that the longest allowed name fits.
     */
    private String widestName;
    /**
     * Static, so the last entered name pre-fills the next entry screen and is saved with the
     * table.
     */
    private static String lastName = "";
    /**
     * Position of the entry just inserted, or -1; buildHighscoreScreen consumes it to make that
     * row blink.
     */
    private int newIndex;
    private int newLevel;
    private int newScore;
    /**
     * 2 while a name is being entered, 1 while the table is shown; onKey acts only in mode 2.
     */
    private int mode;
    public Font2 font = MenuGameCanvas.getDefaultFont();
    public TextStyle titleStyle = new TextStyle(-1, 1, 32, GameView.viewWidth);
    public TextStyle textStyle = new TextStyle(-1, 1, 33, GameView.viewWidth);
    public NameField nameField;

    public GameData(MenuGameCanvas game_, int rows_, int columns_) {
        columns = columns_;
        rows = rows_;
        game = game_;
        newIndex = -1;
        this.scores = new int[rows][columns];
        this.names = new String[rows][columns];
        // "maturus" is the default name of entries nobody has claimed yet
        for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < columns; ++j) {
                names[i][j] = "maturus";
            }
        }

        StringBuffer tmp = new StringBuffer();
        for(int i = 0; i < 7; ++i) {
            tmp.append("M");
        }

        widestName = tmp.toString();
        // Any exception while loading falls back to a fresh default table.
        try {
            loadScores();
        } catch (Exception e) {
            e.printStackTrace();
            resetScores();
        }
    }

    /**
     * Returns the first score in row i whose name differs from the default, or 0 when every entry
     * still has the default name.
     */
    public int getScore(int i) {
        for(int j = 0; j < scores[i].length; ++j) {
            if (!names[i][j].equals("maturus")) {
                return scores[i][j];
            }
        }
        return 0;
    }

    /**
     * Scores are filled from the last position upward, each step added to the previous one. With
     * base 1000, step 500 and 3 columns, the row becomes [2000,1500,1000].
     */
    private final void resetScores() {
        for(int i = 0; i < rows; ++i) {
            int y = game.getBaseScore(i);
            for(int j = columns - 1; j >= 0; --j) {
                scores[i][j] = y;
                names[i][j] = "maturus";
                y += game.getScoreStep(i);
            }
        }
    }

    /**
     * Key 17 submits, key 15 cancels, and every other key edits the name field.
     */
    public final void onKey(int keyCode) {
        if(mode != 2) {
        } else if(keyCode == 17) {
            submitName();
        } else if(keyCode == 15) {
            cancelEntry();
        } else {
            nameField.onKey(keyCode);
        }
    }

    public final void showNameEntry(int level, int score) {
        newLevel = level;
        newScore = score;
        mode = 2;
        ChildGroup entryScreen = new ChildGroup(0, 0, GameView.viewWidth, GameView.viewHeight);
        LabelSprite widestLabel = new LabelSprite(MenuGameCanvas.getDefaultFont(), textStyle, widestName, null);
        int[] bounds = widestLabel.getBounds();
        // Double the widest label plus 2 pixels, the same cell width that the table screen uses.
        int nameWidth = bounds[2] * 2 + 2;
        TextStyle nameStyle = new TextStyle(-1, 1, 34, nameWidth);
        Sprite title = MenuGameCanvas.createPaddedLabel(entryScreen, game.getText("M_ENTER_NAME"), (short)0, 0, new int[]{4, 4, 4, 24});
        nameField = new NameField(this, MenuGameCanvas.getDefaultFont(), nameStyle, game.getHighlightColors(), 7, null);
        nameField.setText(lastName);
        nameField.setColor(game.getHighlightColors());
        nameField.pos[0] = GameView.viewWidth / 2;
        nameField.alignBottom(title.getBottom() - 8);
        entryScreen.addChild(nameField);
        // The button types 1 and 2 given here are the values onSpritePointer switches on. With
        // markSelected the labels get "# " and "* " prefixes; otherwise a default text is used
        // when none is found.
        Sprite submitButton = MenuGameCanvas.createLabel(entryScreen, MenuGameCanvas.markSelected ? "# " + game.getText("M_DONE") : game.getTextOrDefault("M_DONE", "done"), (short)1, 0);
        submitButton.alignBottom(GameView.viewHeight);
        submitButton.alignRight(GameView.viewWidth);
        submitButton.listener = this;
        Sprite cancelButton = MenuGameCanvas.createLabel(entryScreen, MenuGameCanvas.markSelected ? "* " + game.getText("M_CANCEL") : game.getTextOrDefault("M_CANCEL", "cancel"), (short)2, 0);
        cancelButton.alignBottom(GameView.viewHeight);
        cancelButton.alignLeft(0);
        cancelButton.listener = this;
        game.addEntity(entryScreen);
        // Recorded so that submitName and cancelEntry can mark this screen dead.
        game.currentScreen = entryScreen;
    }

    private final void submitName() {
        String name = nameField.getText();
        lastName = name;
        game.currentScreen.markDead();
        newIndex = insertScore(name, newLevel, newScore);

        // A failed save is only logged; the in-memory table still holds the new entry.
        try {
            saveScores();
        } catch (Exception e) {
            e.printStackTrace();
        }

        game.showHighscores();
        game.configureHighscores();
    }

    private final void cancelEntry() {
        game.currentScreen.markDead();
        game.changeState((byte)3);
        game.showMainMenu();
    }

    /**
     * Finds the first position whose score is not higher, shifts the rest down and drops the last.
     * For row [900,700,500] and score 700: index 1, giving [900,new 700,old 700], and 500 is
     * dropped. A score below every entry returns -1 and changes nothing.
     */
    private final int insertScore(String name, int level, int score) {
        this.newIndex = -1;
        for(int i = 0; i < columns; ++i) {
            if(scores[level][i] <= score) {
                this.newIndex = i;
                break;
            }
        }

        if(this.newIndex == -1) {
            return -1;
        } else {
            for(int i = columns - 1; i > this.newIndex; --i) {
                scores[level][i] = scores[level][i - 1];
                names[level][i] = names[level][i - 1];
            }

            scores[level][this.newIndex] = score;
            names[level][this.newIndex] = name;
            return this.newIndex;
        }
    }

    /**
     * Uses a strict comparison, so a score equal to the lowest entry does not qualify.
     */
    public boolean qualifies(int level, int score) {
        for(int i = 0; i < columns; ++i) {
            if(scores[level][i] < score) {
                return true;
            }
        }

        return false;
    }

    public final ChildGroup buildHighscoreScreen(int level) {
        mode = 1;
        ChildGroup tableScreen = new ChildGroup(0, 0, GameView.viewWidth, GameView.viewHeight);
        tableScreen.setFillColor(game.getHighlightColors());
        game.onScreenReady(tableScreen);
        // Rows start at the bottom edge of the screen; labelY is the separate value passed to each
        // row's layout constraint.
        int rowY = GameView.viewHeight;
        int labelY = 8;
        LabelSprite headerLabel = new LabelSprite(font, titleStyle, "0000000", null);
        LabelSprite nameLabel = new LabelSprite(font, textStyle, widestName, null);
        int[] bounds = nameLabel.getBounds();
        int cellWidth = bounds[2] * 2 + 2;
        int cellHeight = bounds[3];
        int lineHeight = 1;
        int i = 0;

        // row 0 is the title, rows 1..columns hold the table entries
        while(true) {
            if(i > columns) {
                return tableScreen;
            }

            if(i > 0) {
                headerLabel.setText(GameView.zeroPad(scores[level][i - 1], 7));
                nameLabel.setText(names[level][i - 1]);
            } else {
                headerLabel.setText(game.getText("M_HIGHSCORES"));
            }

            // Each row is drawn into an offscreen image with a green background, which is then
            // passed to GameView.unmask with the same green.
            Image rowImage = GameView.createAlignedImage(cellWidth, cellHeight, 0);
            Graphics g = rowImage.getGraphics();
            game.getHighlightColors();
            int[] fill = GameView.colorGreen;
            g.setColor(fill[0], fill[1], fill[2]);
            g.fillRect(0, 0, cellWidth, cellHeight);
            if(i > 0) {
                // The score is drawn from just right of centre and the name from just left of it,
                // so the two fill opposite halves of the cell.
                headerLabel.paint(g, rowImage.getWidth() / 2 + 1, 0);
                nameLabel.paint(g, rowImage.getWidth() / 2 - 1, 0);
            } else {
                headerLabel.paint(g, rowImage.getWidth() / 2 - headerLabel.getBounds()[2] / 2, 0);
            }

            Image transparentRow = GameView.unmask(rowImage, GameView.colorGreen);
            Sprite row = new Sprite(new Drawable(transparentRow));
            row.pos[0] = GameView.viewWidth / 2;
            row.alignTop(rowY);
            // highlight the entry that was just inserted
            if(newIndex >= 0 && i - 1 == newIndex) {
                // newIndex is reset so that the blink happens only the first time the table is
                // built after an insert.
                row.startBlinking(6);
                newIndex = -1;
            }

            LayoutConstraint rowConstraint = new AlignedLayout(row, 16);
            rowConstraint.setConstraint(1, labelY);
            rowConstraint.setConstraint(4, 9);
            rowConstraint.setConstraint(10220222, 0);
            rowConstraint.setConstraint(3, -4);
            row.setConstraintY(rowConstraint);
            tableScreen.addChild(row);
            // The gap after the title row is four times the normal line height; two more pixels
            // are added to rowY for each row.
            rowY += transparentRow.getHeight() + (i == 0 ? lineHeight * 4 : lineHeight);
            labelY += transparentRow.getHeight() + (i == 0 ? lineHeight * 4 : lineHeight);
            rowY += 2;
            ++i;
        }
    }

    /**
     * The field order here must match saveScores: the last name, then for each row and column a
     * score int followed by a name string.
     */
    private final void loadScores() throws Exception {
        DataInputStream input = MenuGameCanvas.openRecord("highscore_agent");
        lastName = input.readUTF();

        for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < columns; ++col) {
                scores[row][col] = input.readInt();
                names[row][col] = input.readUTF();
            }
        }

        input.close();
    }

    private final void saveScores() throws Exception {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteStream);
        output.writeUTF(lastName);

        for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < columns; ++col) {
                output.writeInt(scores[row][col]);
                output.writeUTF(names[row][col]);
            }
        }

        output.close();
        MenuGameCanvas.writeRecord("highscore_agent", byteStream.toByteArray());
    }

    /**
     * The remaining listener callbacks accept every sprite and ignore the events.
     */
    public void onSpriteRemoved(Sprite target) {
    }

    public void onSpriteChanged(Sprite target, Drawable model) {
    }

    public boolean isSpriteEnabled(Sprite target) {
        return true;
    }

    public boolean isSpriteVisible(Sprite target) {
        return true;
    }

    public boolean onSpriteStopped(Sprite target, int axis, int edgeMode) {
        return true;
    }

    public void onSpriteAction(Sprite target, int value) {
    }

    /**
     * For action 408033, type 1 submits and type 2 cancels. Every action reports handled.
     */
    public boolean onSpritePointer(Sprite target, int kind, int x, int y) {
        if(kind == 408033) {
            switch(target.getType()) {
                case 1:
                    submitName();
                    return true;
                case 2:
                    cancelEntry();
                    return true;
                default:
            }
        }

        return true;
    }
}
