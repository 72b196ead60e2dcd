/*
 * Shows a single OK button under a picture: either a named drawable, or an image fetched from the
 * web after the dialog is built.
 */
package ch.pala.resources.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.ServerConfig;
import ch.pala.resources.utilities.Utils;

/**
 * A message with a picture (a drawable name, or an image on the web) and an OK button.
 */
public class InfoDialog extends ConfirmDialog {

    public InfoDialog(Context context, String title, String message, String imageName) {
        super(context, imageName, title, message, Game.context.getString(R.string.dlg_ok), null);
    }

    public InfoDialog(Context context, String title, String message, URI image) {
        // Starts with no drawable, so the icon stays hidden until a download succeeds.
        this(context, title, message, (String) null);
        // The download runs on its own thread because network access is refused on the main
        // thread. The bitmap comes back through iconView.post, since views may only be touched on
        // the UI thread.
        new Thread(() -> {
            try (InputStream in = new java.net.URL(ServerConfig.resolve(image.toString())).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) iconView.post(() -> {
                    iconView.setImageBitmap(bitmap);
                    iconView.setVisibility(View.VISIBLE);
                });
            } catch (IOException e) {
                Utils.log("InfoDialog image: " + e);
            }
        }).start();
    }
}
