/*
 * Stores every variable, and setVariable always returns true, unlike the library's generated
 * bindings, which return false for variable ids they don't use.
 */
package android.databinding;

import android.view.View;

/**
 * Stand-in for the data-binding runtime, which no registry serves: only the root view (getRoot)
 * and the variable setter (setVariable) that the app calls. A binding keeps the variables set on it.
 */
public class ViewDataBinding {
    private final View root;
    private final android.util.SparseArray<Object> variables = new android.util.SparseArray<>();

    public ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public boolean setVariable(int variableId, Object value) {
        variables.put(variableId, value);
        return true;
    }
}
