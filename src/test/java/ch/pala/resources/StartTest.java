/*
 * Runs the app's full launch path as one scripted session and checks where it ends. handOver waits
 * for each activity start the current screen requests, passes that intent to the next controller
 * and retires the old one. Its lifecycle order is pause, create the next screen, then stop and
 * destroy, the order Android uses. The screens counter is shared by every show call, so
 * screenshots are numbered in the order the screens appeared. The test ends by asserting the
 * player's name and credits in MainActivity's title bar.
 */
package ch.pala.resources;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ch.pala.resources.activities.MainActivity;
import ch.pala.resources.activities.NewPlayerFB;
import ch.pala.resources.activities.StartScreen;
import ch.pala.resources.utilities.Utils;

/**
 * The start: the app as Android starts it, against the game-server stand-in. StartScreen finds no
 * session and hands over to NewPlayerFB, where the seeded player signs in; loading runs to MainActivity.
 * Prints each screen's texts and saves it as target/start-N-Screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends GameTestBase {
    /**
     * Running count of screenshots taken; show increments it before use, so the first file is
     * numbered 1.
     */
    private int screens;

    @Test
    public void signsInAndReachesMainActivity() throws Exception {
        // The same action and category the launcher sends, so StartScreen takes its normal
        // cold-start path.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<?> screen = open(StartScreen.class, launch);

        // handOver returns only once StartScreen has requested NewPlayerFB through awaitStarted,
        // so routing anywhere else stalls here.
        screen = handOver(screen, NewPlayerFB.class);
        Activity login = screen.get();
        ((EditText) login.findViewById(R.id.login_mail)).setText("tester@example.org");
        ((EditText) login.findViewById(R.id.login_pass)).setText("geheim123");
        // A successful login is proven only by the next handover, when NewPlayerFB starts
        // StartScreen again.
        login.findViewById(R.id.login_but_anmelden).performClick();

        // After sign-in StartScreen runs a second time, now with a session, and moves on to
        // MainActivity.
        screen = handOver(screen, StartScreen.class);
        screen = handOver(screen, MainActivity.class);
        // The name and credits live in the action bar's custom view, not in the activity's content
        // view.
        View titleBar = screen.get().getActionBar().getCustomView();
        TextView name = titleBar.findViewById(R.id.titlebar_username);
        TextView credits = titleBar.findViewById(R.id.titelbar_usercredits);
        // Both texts are filled in after loading finishes, so the test waits before it takes the
        // screenshot or asserts anything.
        await(() -> name.getText().length() > 0, "MainActivity's title bar");
        show(screen.get());
        assertEquals("Tester", name.getText().toString());
        // Expects the credit prefix followed by the formatted seeded balance of 250000.
        assertEquals(Colors.creditPrefix + Utils.formatNumber(250000), credits.getText().toString());
        // Tears down the last screen; every earlier one was already destroyed by handOver.
        screen.pause().stop().destroy();
    }

    /** Waits until the screen starts the next one, shows the screen, and switches over as Android does. */
    private ActivityController<?> handOver(ActivityController<?> from, Class<? extends Activity> to) throws Exception {
        // The intent the old screen actually started is passed to open, so the new activity
        // receives whatever extras were put on it.
        Intent next = awaitStarted(to);
        show(from.get());
        // The old screen is paused before the new one is created, and stopped and destroyed only
        // after it, as in a real activity switch.
        from.pause();
        ActivityController<?> screen = open(to, next);
        from.stop().destroy();
        return screen;
    }


    private void show(Activity activity) throws Exception {
        // Pre-increment: the third call on MainActivity yields "start-3-MainActivity".
        String title = "start-" + ++screens + "-" + activity.getClass().getSimpleName();
        System.out.println("== " + title);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap is sized from the decor view, so the window must already be laid out;
        // Bitmap.createBitmap throws on a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must exist, otherwise FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target", title + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    private static void printTexts(View view) {
        // isShown is false for any view with a hidden ancestor, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view; // as drawn: password dots, all caps
            System.out.println("   " + (text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text)));
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the printed lines follow the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
