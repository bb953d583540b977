// Stand-in for MaLiLib's WidgetListConfigOptionsBase: a list of config rows that reports, applies and forgets the
// edits made in it.
package fi.dy.masa.malilib.gui.widgets;

public abstract class WidgetListConfigOptionsBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>> extends WidgetListBase<TYPE, WIDGET> {
    protected int maxLabelWidth;
    protected int configWidth;

    public WidgetListConfigOptionsBase(int x, int y, int width, int height, int configWidth) {
        super(x, y, width, height, null);
        this.configWidth = configWidth;
        this.browserEntryHeight = 22;
    }

    /** Whether an option changed since the list was made (or last cleared), or a row holds text not yet applied. */
    public abstract boolean wereConfigsModified();

    /** Writes the text typed into the rows into their options. */
    public abstract void applyPendingModifications();

    /** Takes the options' current values as the unmodified state. */
    public abstract void clearConfigsModifiedFlag();
}
