/*
 * Image button that switches between two drawables for its active and inactive states and keeps
 * that state in a flag.
 */
package ch.pala.resources.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageSwitchButton extends ImageButton {

    Boolean active = false;
    /**
     * Field initializers run after the super constructor, so both fields start as the drawable set
     * in XML until setActiveImage or setInactiveImage replaces them.
     */
    Drawable inactiveDrawable = this.getDrawable();
    Drawable activeDrawable = this.getDrawable();

    public ImageSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public boolean isActive() {
        return active;
    }

    public void setActiveImage(int resID) {
        activeDrawable = this.getResources().getDrawable(resID);
    }

    /**
     * Only changes the image shown; the drawables must be set first, or the XML image stays.
     */
    public void setButtonState(Boolean buttonState) {

        active = buttonState;

        if (buttonState == false) {
            setImageDrawable(inactiveDrawable);
        } else {
            setImageDrawable(activeDrawable);
        }

    }
    public void setInactiveImage(int resID) {
        inactiveDrawable = this.getResources().getDrawable(resID);
    }
}
