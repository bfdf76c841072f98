package android.databinding;

import android.view.View;

/**
 * Stand-in for the data-binding runtime, which no registry serves: only the root view (b_3) and
 * the variable setter (a) that the app calls. A binding keeps the variables set on it.
 */
public class ViewDataBinding {
    public final View b_3;
    private final android.util.SparseArray<Object> variables = new android.util.SparseArray<>();

    public ViewDataBinding(View root) {
        this.b_3 = root;
    }

    public boolean a(int variableId, Object value) {
        variables.put(variableId, value);
        return true;
    }
}
