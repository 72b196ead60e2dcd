// Stand-in for the kankan wheel widget (not served here): a small wheel that draws its adapter's item views and scrolls.
package kankan.wheel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelAdapter;

/** The current item sits in the middle; scrolling moves the items up. Not driven by touch. */
public class WheelView extends View {
    private final List<OnWheelScrollListener> listeners = new ArrayList<>();
    private final SparseArray<View> views = new SparseArray<>();
    private final GradientDrawable topShadow =
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xAA000000, 0});
    private final GradientDrawable bottomShadow =
            new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xAA000000, 0});
    private AbstractWheelAdapter adapter;
    private int currentItem;
    /** The current item plus the part scrolled so far, in items. */
    private float position;
    private int visibleItems = 5;
    private boolean cyclic;
    private boolean drawShadows = true;
    private ValueAnimator animator;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(AbstractWheelAdapter adapter) {
        this.adapter = adapter;
        views.clear();
        setCurrentItem(currentItem);
        requestLayout();
    }

    public AbstractWheelAdapter getViewAdapter() {
        return adapter;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Out-of-range indexes wrap round on a cyclic wheel and are clamped on another. */
    public void setCurrentItem(int index) {
        int n = count();
        // For an out-of-range index on a wheel that is not cyclic, and while the adapter has no
        // items, the kankan library leaves the current item as it was; here such an index is
        // clamped, and an empty wheel goes back to item 0.
        currentItem = n == 0 ? 0 : cyclic ? Math.floorMod(index, n) : Math.max(0, Math.min(index, n - 1));
        position = currentItem;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        listeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        listeners.remove(listener);
    }

    /** Scrolls on by itemsToScroll items in time ms, slowing down to stop on the new current item. */
    public void scroll(int itemsToScroll, int time) {
        stopScrolling();
        animator = ValueAnimator.ofFloat(position, position + itemsToScroll);
        animator.setDuration(time);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            position = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                animator = null;
                setCurrentItem(Math.round(position));
                for (OnWheelScrollListener l : new ArrayList<>(listeners)) {
                    l.onScrollingFinished(WheelView.this);
                }
            }
        });
        for (OnWheelScrollListener l : new ArrayList<>(listeners)) {
            l.onScrollingStarted(this);
        }
        animator.start();
    }

    /** Stops a running scroll on the nearest item; the listeners hear that scrolling finished. */
    public void stopScrolling() {
        if (animator != null) {
            animator.cancel();
        }
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private View itemView(int index) {
        View v = views.get(index);
        if (v == null) {
            // Each index gets its view once, with no view to reuse and no parent, and keeps it
            // until setViewAdapter clears the cache; the kankan library instead passes getItem a
            // recycled view and its own items layout as parent.
            v = adapter.getItem(index, null, null);
            views.put(index, v);
        }
        return v;
    }

    /** wrap_content: as wide as an item view asks, as high as the visible items. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        ViewGroup.LayoutParams p = count() == 0 ? null : itemView(0).getLayoutParams();
        int w = p == null ? 0 : Math.max(p.width, 0);
        int h = p == null ? 0 : Math.max(p.height, 0) * visibleItems;
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        int w = getWidth();
        int h = getHeight();
        int itemHeight = h / visibleItems;
        // Only the item views and the shadows are drawn here; the kankan library also draws a
        // marker over the centre item.
        if (n == 0 || itemHeight == 0) {
            return;
        }
        float top = (h - itemHeight) / 2f;
        int first = (int) Math.floor(position - visibleItems / 2f) - 1;
        int last = (int) Math.ceil(position + visibleItems / 2f) + 1;
        for (int i = first; i <= last; i++) {
            int index = cyclic ? Math.floorMod(i, n) : i;
            if (index < 0 || index >= n) {
                continue;
            }
            View v = itemView(index);
            if (v.getWidth() != w || v.getHeight() != itemHeight) {
                v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
                v.layout(0, 0, w, itemHeight);
            }
            canvas.save();
            canvas.translate(0, top + (i - position) * itemHeight);
            v.draw(canvas);
            canvas.restore();
        }
        if (drawShadows) {
            topShadow.setBounds(0, 0, w, itemHeight);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, h - itemHeight, w, h);
            bottomShadow.draw(canvas);
        }
    }
}
