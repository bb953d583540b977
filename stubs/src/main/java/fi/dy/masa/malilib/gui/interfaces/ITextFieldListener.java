// Stand-in for MaLiLib's ITextFieldListener: told each time the text of a MaLiLib text field changes.
package fi.dy.masa.malilib.gui.interfaces;

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;

public interface ITextFieldListener {
    boolean onTextChange(GuiTextFieldGeneric textField);
}
