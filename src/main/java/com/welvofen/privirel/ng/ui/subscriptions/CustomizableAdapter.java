package com.welvofen.privirel.ng.ui.subscriptions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * An adapter in which view types and their amounts can be defined dynamically, without relying on int constants
 */
abstract class CustomizableAdapter extends RecyclerView.Adapter {

    /**
     * Class representing a view type and its child amount
     * <p>
     * T is the view holder class; D names the type of data its rows show.
     */
    public static class ViewType<T extends RecyclerView.ViewHolder, D> {
        /**
         * All members are untyped; callers must give functions whose types match the view holder
         * class.
         */
        final Function instanceCreator;
        final BiConsumer bindFunction;
        final int layoutID;
        final Supplier amountCallback;
        final Class viewClass;

        /**
         * Constructor
         *
         * @param layoutID         Id of the layout
         * @param instanceCreator  Lambda for creating view holders, call class constructor,
         *                         for example: View::new,
         *                         or if inner class: layoutView -> new ViewHolder(layoutView, this),
         *                         or if no inner logic needed: layoutView -> new ViewHolder(layoutView)
         * @param bindFunction     Lambda for bind method, for example, for casting the view, or to forward binding to view holder:
         *                          (viewHolder, viewIndex) -> ((ViewHolder) viewHolder).bind((ViewClass) viewHolder.view)
         * @param amountCallback   Lambda defining the amount of these views in adapter, should be constant as long as possible to reduce complexity
         * @param viewClass        View holder class
         */
        ViewType(Class<T> viewClass, int layoutID, Function<View, T> instanceCreator, BiConsumer<T, Integer> bindFunction, Supplier<Integer> amountCallback) {
            this.layoutID = layoutID;
            this.amountCallback = amountCallback;
            this.instanceCreator = instanceCreator;
            this.bindFunction = bindFunction;
            this.viewClass = viewClass;
        }
    }

    private final ViewType[] viewTypes;

    public CustomizableAdapter() {
        super();
        // getViewTypes is called from the constructor, so subclasses must not rely on their own
        // fields being initialised in it.
        this.viewTypes = this.getViewTypes();
    }

    /**
     * The array order sets the item order; the array index is the view type id.
     */
    abstract ViewType[] getViewTypes();

    /**
     * Gets the amount of items
     *
     * @return the item count
     */
    @Override
    public int getItemCount() {
        // The total is the sum of each type's amount, asked for again on each call.
        return Stream.of(viewTypes).map(type -> (int) type.amountCallback.get()).reduce(0, Integer::sum);
    }

    @Override
    public int getItemViewType(int position) {
        int passedItemCount = 0;
        for (int i = 0; i < viewTypes.length; i++) {
            // Positions are assigned to the types in order; for amounts 2 and 3, positions 0-1 get
            // type 0 and 2-4 get type 1.
            if ((passedItemCount += (int) viewTypes[i].amountCallback.get()) > position) {
                return i;
            }
        }
        // A position past the total falls back to type 0.
        return 0;
    }

    /**
     * Binds a item
     *
     * @param holder   holder to be bound
     * @param position position index of the bound item in the adapter
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int passedItemCount = 0;
        for (ViewType viewType : viewTypes) {
            // Both the holder class and the position range must match; two types with the same
            // holder class are told apart by the range. The bind function gets the index within
            // its own type.
            if (holder.getClass().equals(viewType.viewClass) && position < passedItemCount + (int) viewType.amountCallback.get()) {
                viewType.bindFunction.accept(holder, position - passedItemCount);
                break;
            }
            passedItemCount += (int) viewType.amountCallback.get();
        }
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type
     * to represent an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewTypes[viewType].layoutID, parent, false);
        return (RecyclerView.ViewHolder) viewTypes[viewType].instanceCreator.apply(view);
    }
}
