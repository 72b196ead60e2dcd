/*
 * Holds one navigation bar entry. The tab index, icon name and separator flag are fixed at
 * construction; the ImageButton is the only mutable field.
 */
package ch.pala.resources.a0;

import android.widget.ImageButton;

/**
 * One button of the main navigation bar: its tab index, icon name and button.
 */
public class NavItem {
    private final int index;
    private final String iconName;
    private final boolean separator;
    /**
     * Stays null until setButton is called, so getButton can return null before then.
     */
    private ImageButton button;

    public NavItem(int index, String iconName, boolean separator) {
        this.index = index;
        this.iconName = iconName;
        this.separator = separator;
    }

    public int getIndex() {
        return index;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean hasSeparator() {
        return separator;
    }

    public ImageButton getButton() {
        return button;
    }

    public void setButton(ImageButton button) {
        this.button = button;
    }
}
