/*
 * Shows a full-screen dialog with no title bar. It holds a WebView that loads the game's page,
 * with the game's language added as parameter l and the address passed through
 * ServerConfig.resolve. A close button dismisses it.
 */
package ch.pala.resources.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.ServerConfig;

/**
 * The game's web page on lost passwords and the terms of use, in the game's language.
 */
public class TosDialog extends Dialog {

    public TosDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tos);
        // Stretches the dialog window to fill the screen in both directions instead of the usual
        // dialog size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebView webView = findViewById(R.id.dlg_webview);
        // With a WebViewClient set, links followed on the page open inside this WebView rather
        // than in a separate browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ServerConfig.resolve("https://appweb.mobilegame.example/webcontent/pageloader_pwd.php?l=" + Game.getLanguage()));
        findViewById(R.id.dlg_close).setOnClickListener(v -> dismiss());
    }
}
