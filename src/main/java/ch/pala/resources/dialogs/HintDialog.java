package ch.pala.resources.dialogs;

import android.content.Context;

import ch.pala.resources.Game;
import ch.pala.resources.R;

/**
 * The first-visit hint of a section: the text "dlg_hint_<page>". Closing it clears the
 * preference "firststart_<section>", so the hint is not shown again until the menu resets it.
 */
public class HintDialog extends InfoDialog {

    public HintDialog(Context context, String page, final int section) {
        super(context, Game.context.getString(R.string.dlg_hint_title),
                Game.context.getString(Game.context.getResources().getIdentifier("dlg_hint_" + page, "string", Game.context.getPackageName())),
                "infoicon_gross");
        setOnDismissListener(d -> Game.putPrefBoolean("firststart_" + section, false));
    }
}
