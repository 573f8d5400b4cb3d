/*
 * Holds an icon id, a label and a Runnable callback, set once by a constructor and only read
 * afterwards.
 */
package net.obdemex.sg.ui;

public final class Action {

    private int icon;

    private int textId;

    private CharSequence text;

    private Runnable callback;

    public Action(int icon, CharSequence text, Runnable callback) {
        this.icon = icon;
        this.text = text;
        this.callback = callback;
    }

    /**
     * Leaves text null, while the other constructor leaves textId at 0, so callers can tell from
     * those values which label form was given.
     */
    public Action(int icon, int textId, Runnable callback) {
        this.icon = icon;
        this.textId = textId;
        this.callback = callback;
    }

    public int getIcon() {
        return icon;
    }

    public CharSequence getText() {
        return text;
    }

    public int getTextId() {
        return textId;
    }

    public Runnable getCallback() {
        return callback;
    }

}
