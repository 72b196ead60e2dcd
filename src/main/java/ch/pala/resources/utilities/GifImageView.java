package ch.pala.resources.utilities;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView for the game's GIF resources: it shows the picture (the first frame).
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public void setGifImageResource(int resId) {
        setImageResource(resId);
    }
}
