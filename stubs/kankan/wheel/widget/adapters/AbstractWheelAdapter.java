// Stand-in for the kankan wheel widget (not served here): gives a wheel its item count and item views.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractWheelAdapter {
    public abstract int getItemsCount();

    /** cachedView: a view to reuse, or null; parent: null (the wheel draws the views itself). */
    public abstract View getItem(int index, View cachedView, ViewGroup parent);
}
