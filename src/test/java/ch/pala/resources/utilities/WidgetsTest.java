/*
 * Robolectric tests for three custom widgets, each built against a Robolectric activity; JUnit
 * makes a new test instance per test, so each test gets a fresh activity. ImageSwitchButton must
 * show the image matching its state. MyGridView must measure its full content height when the
 * parent offers less. NoDefaultSpinner must start with no selection and give its prompt as the row
 * at position -1.
 */
package ch.pala.resources.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.pala.resources.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void imageSwitchButtonStartsWithLayoutImageAndSwapsOnState() {
        ImageSwitchButton button = new ImageSwitchButton(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/ic_launcher").build());
        // Before any setter runs, both state drawables are the one the layout gave through
        // android:src, so the button shows it whatever its state.
        assertSame(button.getDrawable(), button.inactiveDrawable);
        assertSame(button.getDrawable(), button.activeDrawable);

        button.setActiveImage(android.R.drawable.star_on);
        button.setInactiveImage(android.R.drawable.star_off);
        button.setButtonState(true);
        assertTrue(button.isActive());
        assertSame(button.activeDrawable, button.getDrawable());
        button.setButtonState(false);
        assertFalse(button.isActive());
        assertSame(button.inactiveDrawable, button.getDrawable());
    }

    @Test
    public void myGridViewMeasuresAllRowsUnderShortParent() {
        MyGridView grid = new MyGridView(activity, null);
        grid.setNumColumns(2);
        String[] cells = new String[10];
        java.util.Arrays.fill(cells, "x");
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, cells) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // A fixed minimum row height makes the expected grid height computable from the
                // cell count.
                v.setMinimumHeight(50);
                return v;
            }
        });
        // The parent offers at most 60 px, less than one row and a bit, so a grid that obeyed the
        // limit would fail the check below.
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.AT_MOST));
        // Ten cells in two columns make five rows of at least 50 px each, so the grid must claim
        // at least 250 px, well over the 60 px offered.
        assertTrue(grid.getMeasuredHeight() >= 5 * 50);
    }

    @Test
    public void noDefaultSpinnerShowsPromptAndNoSelection() {
        NoDefaultSpinner spinner = new NoDefaultSpinner(activity, null);
        spinner.setPrompt("Choose");
        FrameLayout root = new FrameLayout(activity);
        root.addView(spinner);
        activity.setContentView(root);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{"a", "b"}));
        // Setting the adapter must not select the first item, as a plain Spinner would.
        assertEquals(-1, spinner.getSelectedItemPosition());
        // Position -1 is where the spinner's adapter gives the prompt view rather than a real
        // item.
        View prompt = spinner.getAdapter().getView(-1, null, spinner);
        assertEquals("Choose", ((TextView) prompt).getText().toString());
        // Real items keep their own positions, so index 0 is still the first string and not
        // shifted by the prompt row.
        assertEquals("a", ((TextView) spinner.getAdapter().getView(0, null, spinner)).getText().toString());
    }
}
