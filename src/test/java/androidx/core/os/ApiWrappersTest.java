/*
 * Robolectric tests of the static calls m, m_2 and m_3 on
 * Profiling$$ExternalSyntheticApiModelOutline0, made with real framework objects. The first test
 * asserts that results built from an argument give that same argument back, or else a non-null
 * value. The second asserts that null passes through, that an object of a matching type comes back
 * unchanged and that a String raises ClassCastException.
 */
package androidx.core.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.ImageDecoder;
import android.media.session.MediaSession;
import android.os.OutcomeReceiver;
import android.text.TextPaint;
import android.view.ContentInfo;
import android.window.OnBackInvokedCallback;

import androidx.activity.ComponentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiWrappersTest {

    @Test
    public void buildersBuildWhatTheyWrap() {
        MediaSession session = Profiling$$ExternalSyntheticApiModelOutline0.m(RuntimeEnvironment.getApplication(), "tag", null);
        assertNotNull(session.getSessionToken());
        TextPaint paint = new TextPaint();
        // assertSame: the TextPaint must be the very instance passed in, not a copy.
        assertSame(paint, Profiling$$ExternalSyntheticApiModelOutline0.m(paint).build().getTextPaint());
        ClipData clip = ClipData.newPlainText("l", "text");
        ContentInfo info = Profiling$$ExternalSyntheticApiModelOutline0.m(clip, ContentInfo.SOURCE_CLIPBOARD).build();
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.getSource());
        // A round trip: the built ContentInfo is passed in again and must yield the original
        // ClipData.
        assertSame(clip, Profiling$$ExternalSyntheticApiModelOutline0.m(info).build().getClip());
        assertNotNull(Profiling$$ExternalSyntheticApiModelOutline0.m());
        // setup takes the activity through create, start and resume, which gives the dialog a live
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentDialog dialog = new ComponentDialog(activity);
        assertSame(dialog.getOnBackInvokedDispatcher(), Profiling$$ExternalSyntheticApiModelOutline0.m(dialog));
    }

    @Test
    public void castsPassNullAndRejectWrongTypes() {
        assertNull(Profiling$$ExternalSyntheticApiModelOutline0.m((Object) null));
        assertNull(Profiling$$ExternalSyntheticApiModelOutline0.m_2(null));
        assertNull(Profiling$$ExternalSyntheticApiModelOutline0.m_3(null));
        ImageDecoder.OnHeaderDecodedListener l = (decoder, i, s) -> { };
        // A lambda of the expected listener type must come back as the same instance.
        assertSame(l, Profiling$$ExternalSyntheticApiModelOutline0.m((Object) l));
        OnBackInvokedCallback cb = () -> { };
        assertSame(cb, Profiling$$ExternalSyntheticApiModelOutline0.m_3(cb));
        Object wrong = "text";
        // Each call on a String must throw; reaching fail() means the call returned instead.
        try { Profiling$$ExternalSyntheticApiModelOutline0.m(wrong); fail(); } catch (ClassCastException expected) { }
        try { Profiling$$ExternalSyntheticApiModelOutline0.m_2(wrong); fail(); } catch (ClassCastException expected) { }
        try { Profiling$$ExternalSyntheticApiModelOutline0.m_3(wrong); fail(); } catch (ClassCastException expected) { }
    }
}
