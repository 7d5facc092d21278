package com.welvofen.privirel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Dialog fragment that shows itself under a fixed tag (the one given to the constructor, or the
 * class name) and keeps the root view that subclasses inflate through initialize.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private final String dialogTag;
    protected LayoutInflater mInflater;
    protected ViewGroup mParentViewGroup;

    public BaseDialogFragment() {
        // The tag is the runtime subclass's simple name, so two instances of the same class share
        // a tag.
        dialogTag = getClass().getSimpleName();
    }

    /**
     * When the system recreates the fragment it uses the no-argument constructor, so the tag falls
     * back to the class name.
     */
    public BaseDialogFragment(String dialogTag) {
        this.dialogTag = dialogTag;
    }

    public void showDialog(FragmentManager fragmentManager) {
        show(fragmentManager, dialogTag);
    }

    /**
     * Inflates the layout without attaching it to the container and keeps it as the root view.
     */
    protected ViewGroup initialize(LayoutInflater inflater, ViewGroup container, int layoutResId) {
        mInflater = inflater;
        // The view is not attached here; the DialogFragment attaches the returned view, and the
        // container only supplies the layout params.
        mParentViewGroup = (ViewGroup) inflater.inflate(layoutResId, container, false);
        return mParentViewGroup;
    }

    protected <T extends View> T findViewById(int id) {
        // Valid only after initialize; before that the root view is null.
        return mParentViewGroup.findViewById(id);
    }
}
