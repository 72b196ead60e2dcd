/*
 * Spinner that shows its prompt text instead of preselecting the first item. setAdapter wraps the
 * given adapter in a dynamic proxy. Through reflection it also sets AdapterView's selected and
 * next-selected positions to -1. The proxy's handler answers getView at a negative position with a
 * prompt view built from simple_spinner_item. It forwards every other call to the real adapter.
 */
package ch.pala.resources.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {

    /**
     * Invocation handler behind the proxy; it holds the wrapped adapter and the getView Method it
     * checks calls against.
     */
    protected class SpinnerProxyHandler implements InvocationHandler {
        protected SpinnerAdapter adapter;
        protected Method getViewMethod;

        protected SpinnerProxyHandler(SpinnerAdapter adapter) {
            this.adapter = adapter;
            try {
                // Looked up once so that invoke can spot getView calls by equality; a lookup
                // failure is rethrown as a RuntimeException.
                getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * For a negative position it inflates a fresh TextView holding the spinner's prompt; for
         * any other position it hands the call to the adapter.
         */
        protected View getPromptView(int position, View convertView, ViewGroup parent) {
            if (position < 0) {
                TextView prompt;
                prompt = (TextView) ((LayoutInflater) NoDefaultSpinner.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, parent, false);
                prompt.setText(NoDefaultSpinner.this.getPrompt());
                return prompt;
            } else {
                return this.adapter.getView(position, convertView, parent);
            }
        }

        @Override
        public Object invoke(Object o, Method method, Object[] args) throws Throwable {
            // Only getView with a negative first argument is intercepted. For example, getView(-1,
            // v, p) returns the prompt view, while getView(2, v, p) or getCount() goes to the
            // adapter.
            try {
                return ((method.equals(getViewMethod)
                        && (((Integer) args[0]).intValue() < 0))
                        ? getPromptView(((Integer) args[0]).intValue(), (View) args[1], (ViewGroup) args[2])
                        : method.invoke(this.adapter, args));

            } catch (InvocationTargetException iEx) {
                // Unwraps reflection's wrapper so the adapter's own exception reaches the caller
                // unchanged.
                throw iEx.getTargetException();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected SpinnerAdapter createProxy(SpinnerAdapter adapter) {
        // The proxy implements only SpinnerAdapter, so it cannot be cast to any other interface
        // the wrapped adapter has.
        return (SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(),
                new Class[]{SpinnerAdapter.class}, new SpinnerProxyHandler(adapter));
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The super call runs first, and the reflective calls below then overwrite the selection
        // it leaves.
        super.setAdapter(createProxy(adapter));

        try {
            // These setters are not public in AdapterView, so setAccessible is needed; any failure
            // is rethrown as a RuntimeException.
            Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, -1);
            m = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, -1);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
