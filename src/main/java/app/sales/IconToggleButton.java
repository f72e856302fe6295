/*
 * Search-field-based icon button that shows its normal icon while active and the disabled-state
 * icon otherwise, switching only when the state actually changes. It never takes keyboard focus,
 * and its margins are tightened according to compact mode, Apple style, or the default.
 */
package app.sales;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.EmptyBorder;

class IconToggleButton extends SearchField {
    final BrowsePanel owner;

    private boolean active = true;
    private final Icon activeIcon, disabledIcon;

    IconToggleButton(BrowsePanel owner, ImageIcon icon) {
        super(icon);
        this.owner = owner;
        activeIcon = icon;
        disabledIcon = getDisabledIcon();
        setFocusable(false);
        setBorder(new EmptyBorder(2, 2, 2, 2));
        if (FormUtils.isCompactMode())
            setMargin(new Insets(-1, -1, 0, 0));
        else if (FormUtils.isMacStyle())
            setMargin(new Insets(0, -2, 0, -2));
        else
            setMargin(new Insets(0, -1, 0, -1));
    }

    final void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            setIcon(active ? activeIcon : disabledIcon);
        }
    }
}
