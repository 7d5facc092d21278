/*
 * Shows the channels as a grid in a frameless dialog; tapping a logo reports that channel to the
 * parent fragment and closes the dialog. When CredentialManager reports useNetPvr, an edit button
 * appears. Edit mode swaps close and edit for cancel and OK, attaches the ItemTouchHelper so logos
 * can be dragged, shows checkboxes that mark channels hidden, and makes the logos wobble. The
 * adapter shows a filtered list normally and a copy of all channels while editing. OK sends the
 * reordered list to ChannelManager.setChannelOrder; on success it leaves edit mode, rebuilds the
 * lists, reloads the channel manager and notifies the parent.
 */
package com.welvofen.privirel.ng.ui.epg;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.controls.ListSpacingDecoration;
import com.welvofen.privirel.ng.ui.controls.OnStartDragListener;
import com.welvofen.privirel.ng.ui.picasso.transformations.SolidBackgroundTransformation;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Channel;

public class EpgChannelSelectorDialog extends DialogFragment {
    private static final String TAG = EpgChannelSelectorDialog.class.getName();
    /**
     * These views and the touch helper are only assigned in onCreateView, so setEditMode and the
     * button handlers depend on that having run.
     */
    private RecyclerView recyclerView;
    private EpgChannelSelectorAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private IconButton editModeButton;
    private IconButton closeButton;
    private IconButton cancelButton;
    private IconButton okButton;

    /**
     * DialogFragment needs a public no-argument constructor so the framework can re-create the
     * dialog.
     */
    public EpgChannelSelectorDialog() {
    }

    /**
     * Passes false because cancelEdit rebuilds both lists from allChannels and notifies the grid
     * itself, which discards any reordering or hiding made while editing.
     */
    private void cancelEditMode() {
        setEditMode(false, false);
        adapter.cancelEdit();
    }

    private void setButtonVisible(View button, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The close/edit pair and the cancel/OK pair are shown alternately. Attaching the helper only
     * in edit mode, and detaching it by passing null, means drags can happen only while editing.
     */
    private void setEditMode(boolean newEditMode, boolean notifyDataSetChanged) {
        Utility.Log.v(TAG, "setEditMode: editMode: %1$s, notifyDataSetChange: %2$s", newEditMode, notifyDataSetChanged);
        adapter.setEditMode(newEditMode, notifyDataSetChanged);
        setButtonVisible(closeButton, !newEditMode);
        setButtonVisible(editModeButton, !newEditMode);
        setButtonVisible(cancelButton, newEditMode);
        setButtonVisible(okButton, newEditMode);
        itemTouchHelper.attachToRecyclerView(newEditMode ? recyclerView : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epg_phone_channel_selector_dialog, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.epg_phone_channel_grid);
        // The column count comes from a resource, so it can differ between configurations.
        int gridColumnCount = getResources().getInteger(R.integer.epg_channel_grid_selector_span_count);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getContext(), gridColumnCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        int itemSpacing = getResources().getDimensionPixelSize(R.dimen.epg_channel_grid_selector_item_spacing);
        recyclerView.addItemDecoration(new ListSpacingDecoration(itemSpacing));

        // The listener reads itemTouchHelper, which is assigned a few lines below; this works
        // because it is only called from a touch in edit mode, after onCreateView has returned.
        adapter = new EpgChannelSelectorAdapter(getContext(), new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        });
        recyclerView.setAdapter(adapter);

        // The callback turns off long-press drag and swipe, so a drag starts only through the
        // adapter's touch listener.
        ItemTouchHelper.Callback callback =
                new ChannelItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);

        closeButton = (IconButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        cancelButton = (IconButton) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEditMode();
            }
        });

        okButton = (IconButton) view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commitEdit leaves edit mode only after the server accepts the order; on failure
                // the dialog stays in edit mode.
                adapter.commitEdit();
            }
        });

        editModeButton = (IconButton) view.findViewById(R.id.edit_channels_button);
        editModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true so that every item is rebound with the checkboxes, touch handling
                // and animation for the new mode.
                setEditMode(!adapter.isEditMode(), true);
            }
        });

        // Unless useNetPvr is reported, the edit button is hidden and the dialog only selects
        // channels.
        setButtonVisible(editModeButton, CredentialManager.
                getInstance(PrivirelApplication.getInstance()).useNetPvr());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In edit mode, back is consumed for both key down and key up but cancels only on down, so
        // one press cancels once. Outside edit mode it returns false and back dismisses the dialog
        // as usual.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK) && adapter.isEditMode()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        cancelEditMode();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Holds three lists. allChannels comes from ChannelManager. currentChannels is allChannels
     * filtered with value 4 and is shown outside edit mode. editedChannels holds copies of all
     * channels and is shown while editing, so moves and hidden flags do not touch allChannels
     * until a commit succeeds.
     */
    private class EpgChannelSelectorAdapter extends RecyclerView.Adapter<EpgChannelSelectorAdapter.ViewHolder>
            implements ItemTouchHelperAdapter {
        private final String TAG = EpgChannelSelectorAdapter.class.getName();
        private List<Channel> allChannels;
        private List<Channel> currentChannels;
        private List<Channel> editedChannels;
        private Context context;
        private final OnStartDragListener dragListener;
        /**
         * Zero means no press is waiting to become a drag.
         */
        private long touchStartTime;
        private long dragStartThreshold;
        private boolean editMode = false;

        public EpgChannelSelectorAdapter(Context context, OnStartDragListener dragListener) {
            this.context = context;
            this.dragListener = dragListener;
            // A press held longer than the system tap timeout before moving becomes a drag.
            dragStartThreshold = ViewConfiguration.getTapTimeout();
            updateChannels();
        }

        private void updateChannels() {
            Utility.Log.d(TAG, "updateChannels");
            // The listener handles a list that becomes available later: it re-reads the channels
            // without a listener and rebuilds the views. Meanwhile initializeViewChannels treats a
            // null result as empty lists.
            allChannels = PrivirelApplication.getInstance().getChannelManager().getChannels(
                    new ChannelManager.ChannelListListener() {
                        @Override
                        public void onChannelListAvailable() {
                            allChannels = PrivirelApplication.getInstance().getChannelManager().getChannels(null);
                            initializeViewChannels();
                        }

                        @Override
                        public void onChannelListError() {
                            // On error the grid is only refreshed with whatever lists are already
                            // present.
                            notifyDataSetChanged();
                        }
                    }, 6);
            initializeViewChannels();
        }

        public void cancelEdit() {
            initializeViewChannels();
        }

        public void commitEdit() {
            // Only channels that pass filter value 4 are sent as the new order, keeping the order
            // and hidden flags set in editedChannels.
            final List<Channel> h264channel = ChannelManager.filterChannelList(editedChannels, 4);
            final ChannelManager channelManager = PrivirelApplication.getInstance().getChannelManager();

            // Disabled while the request is in flight, and re-enabled by both the success and the
            // failure callback.
            recyclerView.setEnabled(false);
            channelManager.setChannelOrder(h264channel, new Action() {
                        @Override
                        public void run() {
                            recyclerView.setEnabled(true);
                            EpgChannelSelectorDialog.this.setEditMode(false, false);
                            recyclerView.smoothScrollToPosition(0);
                            // Rebuilds the local list as the sent channels followed by those
                            // passing filter value 12, and refreshes the views before the channel
                            // manager is cleared and reloaded.
                            allChannels = new ArrayList<>(h264channel);
                            allChannels.addAll(ChannelManager.filterChannelList(editedChannels, 12));
                            initializeViewChannels();
                            channelManager.clear();
                            channelManager.updateChannels();
                            notifyChannelsEdited();
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            Utility.Log.d(TAG, "Setting channel order failed: " + throwable);
                            // IOException failures show no popup, but other errors do; in both
                            // cases the edits are kept so the user can retry or cancel.
                            if (!(throwable instanceof IOException)) {
                                ErrorPopup.showErrorPopup(R.string.err_req_title, R.string.err_req_text);
                            }
                            recyclerView.setEnabled(true);
                        }
                    }
            );
        }

        /**
         * getItemCount, getItemId and onBindViewHolder all read through this, so changing editMode
         * without a data-set notification leaves the grid stale.
         */
        private List<Channel> getViewChannels() {
            return editMode ? editedChannels : currentChannels;
        }

        /**
         * Channels are deep-copied with Channel's copy constructor, so setHiddenByUser during
         * editing changes only the copies. With no channels, both fields share one empty list.
         */
        private void initializeViewChannels() {
            if (allChannels == null) {
                editedChannels = new ArrayList<>();
                currentChannels = editedChannels;
            } else {
                editedChannels = new ArrayList<>(allChannels.size());
                for (Channel channel : allChannels) {
                    editedChannels.add(new Channel(channel));
                }
                currentChannels = ChannelManager.filterChannelList(allChannels, 4);
            }
            notifyDataSetChanged();
        }

        private void notifyChannelsEdited() {
            // Nothing is reported if the parent fragment does not implement the listener.
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof EpgChannelSelectorDialogListener) {
                ((EpgChannelSelectorDialogListener) parentFragment).channelsEdited();
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            // Holders are reused, so any wobble left from a previous binding is stopped first.
            viewHolder.stopAnimation();
            final Channel item = getViewChannels().get(position);

            SolidBackgroundTransformation solidBackgroundTransformation =
                    new SolidBackgroundTransformation(ContextCompat.getColor(context, R.color.channel_logo_background));
            AppUtility.loadChannelLogo(item, viewHolder.channelLogo, viewHolder.channelLogo.getContext(),
                    solidBackgroundTransformation);

            // The accessibility label describes what a tap does in the current mode: move in edit
            // mode, open otherwise.
            int accessibilityActionStringId = editMode ?
                    R.string.accessibility_action_to_move_channel :
                    R.string.accessibility_action_to_open_channel;
            ViewCompat.replaceAccessibilityAction(viewHolder.channelLogo, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                    context.getResources().getString(accessibilityActionStringId), null);

            viewHolder.visibleCheckBox.setContentDescription(item.getName());

            // In edit mode the logo has no click listener; otherwise a tap reports the channel and
            // closes the dialog.
            View.OnClickListener clickListener = isEditMode() ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment parentFragment = getParentFragment();
                    if (parentFragment instanceof EpgChannelSelectorDialogListener) {
                        ((EpgChannelSelectorDialogListener) parentFragment).channelSelected(item);
                    }
                    EpgChannelSelectorDialog.this.dismiss();
                }
            };

            viewHolder.channelLogo.setOnClickListener(clickListener);

            // Down records the time, and up clears it. The first move after the threshold starts
            // the drag and clears the time, so later moves do not restart it. Example: with a 100
            // ms threshold, a move at 150 ms starts a drag, but one at 50 ms does not. Every case
            // returns false, so the event is not consumed.
            View.OnTouchListener touchListener = isEditMode() ? new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (MotionEventCompat.getActionMasked(event)) {
                        case MotionEvent.ACTION_DOWN:
                            touchStartTime = (new Date()).getTime();
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            if (touchStartTime > 0 &&
                                    ((new Date()).getTime() - touchStartTime) > dragStartThreshold) {
                                dragListener.onStartDrag(viewHolder);
                                touchStartTime = 0;
                            }
                            return false;
                        case MotionEvent.ACTION_UP:
                            touchStartTime = 0;
                            return false;
                    }
                    return false;
                }
            } : null;
            viewHolder.channelLogo.setOnTouchListener(touchListener);

            viewHolder.visibleCheckBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The listener is replaced before setChecked below, so the check state is never
            // written to the item of an earlier binding. The setChecked call writes back the
            // item's own hidden value.
            viewHolder.visibleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setHiddenByUser(!isChecked);
                    viewHolder.updateChannelLogoAlpha(isChecked);
                }
            });

            boolean visible = !item.isHiddenByUser();
            viewHolder.visibleCheckBox.setChecked(visible);
            viewHolder.updateChannelLogoAlpha(visible);

            // The wobble marks edit mode; outside it the logos stay still.
            if (editMode) {
                viewHolder.startAnimation();
            }
        }

        @Override
        public EpgChannelSelectorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return new ViewHolder(inflater
                    .inflate(R.layout.epg_phone_channel_grid_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return getViewChannels().size();
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the channel in whichever list is currently on view.
            return getViewChannels().get(position).getChannelId();
        }

        /**
         * Adjacent swaps shift every item between the two positions by one. Example: moving from 1
         * to 4 swaps 1-2, 2-3 and 3-4, so the item ends at 4 and the old items 2 to 4 move to 1 to
         * 3. It always edits editedChannels, because dragging is possible only in edit mode.
         */
        public boolean onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(editedChannels, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(editedChannels, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // The animator repeats forever, so it has to be stopped when the holder leaves the
            // screen.
            holder.stopAnimation();
        }

        public void setEditMode(boolean newEditMode, boolean notify) {
            editMode = newEditMode;
            if (notify) {
                notifyDataSetChanged();
            }
        }

        public boolean isEditMode() {
            return editMode;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView channelLogo;
            CheckBox visibleCheckBox;
            ObjectAnimator objectAnimator;

            public ViewHolder(View itemView) {
                super(itemView);
                channelLogo = (ImageView) itemView.findViewById(R.id.epg_channel_logo);
                visibleCheckBox = (CheckBox) itemView.findViewById(R.id.epg_channel_visible_checkbox);
            }

            /**
             * Rocks the logo between -4 and 4 degrees without end. A random start delay of 0 to
             * 499 ms keeps the items out of step, and stopping first prevents two animators on one
             * logo.
             */
            private void startAnimation() {
                stopAnimation();
                objectAnimator = ObjectAnimator.ofFloat(channelLogo, "rotation", -4f, 4f, -4f);
                objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                int delay = new Random().nextInt(500);  // Maximum offset 500ms
                objectAnimator.setStartDelay(delay);
                objectAnimator.start();
            }

            /**
             * Cancelling can leave the logo mid-swing, so its rotation is reset to upright.
             */
            private void stopAnimation() {
                if (objectAnimator != null) {
                    objectAnimator.cancel();
                    objectAnimator = null;
                    channelLogo.setRotation(0f);
                }
            }

            private void updateChannelLogoAlpha(boolean visible) {
                // Hidden channels are drawn at 30 percent opacity.
                channelLogo.setAlpha(visible ? 1f : 0.3f);
            }

        }
    }

    /**
     * Allows dragging in all four directions, because items sit in a grid; swipe is turned off.
     */
    public class ChannelItemTouchCallback extends ItemTouchHelper.Callback {

        private final ItemTouchHelperAdapter mAdapter;

        public ChannelItemTouchCallback(ItemTouchHelperAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT |
                    ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Called each time the dragged item crosses another one; the data is moved right away,
            // and returning true lets the helper keep dragging.
            mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Swiping is disabled.
        }

    }

    /**
     * Implemented by the parent fragment to receive a tapped channel or news of a committed
     * reorder.
     */
    public interface EpgChannelSelectorDialogListener {
        public void channelSelected(Channel channel);

        public void channelsEdited();
    }

    /**
     * Lets the touch callback move items without depending on the concrete adapter class.
     */
    public interface ItemTouchHelperAdapter {
        boolean onItemMove(int fromPosition, int toPosition);
    }
}
