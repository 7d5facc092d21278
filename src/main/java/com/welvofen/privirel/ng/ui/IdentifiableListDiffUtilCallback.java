package com.welvofen.privirel.ng.ui;

import androidx.recyclerview.widget.DiffUtil;

import com.welvofen.privirel.ng.model.Identifiable;

import java.util.List;
import java.util.Objects;

/**
 * Diffs two lists of Identifiable items: items are the same when their ids match, and their
 * contents are the same when the items are equal.
 */
public class IdentifiableListDiffUtilCallback extends DiffUtil.Callback {
    /**
     * The lists are kept as given, not copied. Changing them while DiffUtil runs changes the
     * result.
     */
    private final List<? extends Identifiable> oldList;
    private final List<? extends Identifiable> newList;

    public IdentifiableListDiffUtilCallback(List<? extends Identifiable> oldList, List<? extends Identifiable> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Objects.equals makes two null ids count as the same item.
        return Objects.equals(oldList.get(oldItemPosition).getId(), newList.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // This relies on the items' equals. With identity equals, a new instance of an unchanged
        // item counts as changed and is rebound.
        return Objects.equals(oldList.get(oldItemPosition), newList.get(newItemPosition));
    }
}
