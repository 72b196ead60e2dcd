package ch.pala.resources.dialogs;

import android.content.Context;

/**
 * An InfoDialog whose picture is a small thumbnail (an item's image) instead of a banner.
 */
public class InfoDialog2 extends InfoDialog {

    public InfoDialog2(Context context, String title, String message, String thumbName) {
        super(context, title, message, thumbName);
        iconView.setMaxHeight(Math.round(64 * context.getResources().getDisplayMetrics().density));
    }
}
