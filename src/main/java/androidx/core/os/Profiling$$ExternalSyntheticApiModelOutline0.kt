/*
 * Static forwarders let callers build or reach these platform types through one stateless holder,
 * with no call order to keep. Overloads share the name m, so argument types pick the target; the
 * cast helpers that take Any? carry suffixed names, since their parameter lists would otherwise
 * clash.
 */
package androidx.core.os

import android.content.ClipData
import android.content.Context
import android.graphics.ImageDecoder
import android.media.session.MediaSession
import android.os.Bundle
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.activity.ComponentDialog

// Thin wrappers around platform API constructors, casts and calls.
object `Profiling$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(context: Context, tag: String, sessionInfo: Bundle?): MediaSession = MediaSession(context, tag, sessionInfo)

    @JvmStatic
    fun m_4() { }

    @JvmStatic
    fun m(paint: TextPaint): PrecomputedText.Params.Builder = PrecomputedText.Params.Builder(paint)

    /**
     * A null argument passes through as null; any other object that does not implement the
     * listener throws ClassCastException here.
     */
    @JvmStatic
    fun m(any: Any?): ImageDecoder.OnHeaderDecodedListener? = any as ImageDecoder.OnHeaderDecodedListener?

    @JvmStatic
    fun m_2(any: Any?): OutcomeReceiver<*, *>? = any as OutcomeReceiver<*, *>?

    @JvmStatic
    fun m(clip: ClipData, source: Int): ContentInfo.Builder = ContentInfo.Builder(clip, source)

    @JvmStatic
    fun m(payload: ContentInfo): ContentInfo.Builder = ContentInfo.Builder(payload)

    /**
     * Only creates the exception; the caller decides whether to throw it.
     */
    @JvmStatic
    fun m(): InspectionCompanion.UninitializedPropertyMapException = InspectionCompanion.UninitializedPropertyMapException()

    @JvmStatic
    fun m_3(any: Any?): OnBackInvokedCallback? = any as OnBackInvokedCallback?

    @JvmStatic
    fun m(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        // Reads the dialog's current dispatcher on each call rather than caching it.
        return componentDialog.onBackInvokedDispatcher
    }
}
