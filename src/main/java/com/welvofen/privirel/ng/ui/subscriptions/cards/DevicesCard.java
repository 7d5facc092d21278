/*
 * Shows the user's devices as a scrollable inner list inside a subscription card. The card is
 * sized to match one subscription item and carries the same blue subscribed ribbon. A touch
 * listener decides, on each move event, whether the inner list or the enclosing scrolling parent
 * gets the gesture. The nested adapter renders each device's model name and, when known, its MAC
 * address.
 */
package com.welvofen.privirel.ng.ui.subscriptions.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.subscriptions.CardBackground;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.Device;

public class DevicesCard extends RecyclerView.ViewHolder {
    private TextView title;
    private RecyclerView deviceList;
    private DeviceAdapter adapter;

    public DevicesCard(View itemView) {
        super(itemView);
        this.title = itemView.findViewById(R.id.title);
        this.deviceList = itemView.findViewById(R.id.device_list);
        this.adapter = new DeviceAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), RecyclerView.VERTICAL, false);
        deviceList.setLayoutManager(layoutManager);
        deviceList.setAdapter(adapter);
        // Lets the inner list scroll inside a parent that also scrolls vertically; returning false
        // leaves every event to the RecyclerView's own handling.
        deviceList.setOnTouchListener(new View.OnTouchListener() {
            private float lastY;
            private boolean hasScrolled;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any event other than a move (down, up, cancel) starts a new gesture, so the
                // reference y and the scrolled flag are reset.
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    lastY = event.getY();
                    hasScrolled = false;
                    return false;
                }
                float y = event.getY();
                // A negative diff means the finger moved up. Example: y goes from 200 to 180, so
                // diff is -20; if the list can still scroll down, the parent is told not to
                // intercept and the list keeps the gesture.
                float diff = y - lastY;
                if (diff < 0 && deviceList.canScrollVertically(1)
                        || diff > 0 && deviceList.canScrollVertically(-1)) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    hasScrolled = true;
                } else if (!hasScrolled && diff != 0) {
                    // The parent is allowed to take over only when the list is at its edge and has
                    // not scrolled yet in this gesture. Once the list has scrolled, no call is
                    // made here, so the earlier request stays in force for the rest of the
                    // gesture.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }

                lastY = y;
                return false;
            }
        });

        fixSize(itemView.getContext());
    }

    /**
     * Inflates a subscription item without a parent, measures it unconstrained and copies its
     * height onto this card's layout params, so the card matches the height of the other cards.
     * The card's layout params must already exist when the constructor runs.
     */
    private void fixSize(Context itemView) {
        // Give the card the height of a measured subscription item
        View item = LayoutInflater.from(itemView).inflate(R.layout.subscription_item, null);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        ViewGroup.LayoutParams layoutParams = this.itemView.getLayoutParams();
        layoutParams.height = item.getMeasuredHeight();
    }

    public void bind(List devices) {
        adapter.setDevices(devices);
        title.setText(itemView.getResources().getString(R.string.devices));

        CardBackground bg = ((CardBackground)itemView.getBackground());
        String text = itemView.getResources().getString(R.string.ribbon_text_subscribed);
        bg.setText(text);
        bg.setRibbonColor(ContextCompat.getColor(itemView.getContext(), R.color.subscription_ribbon_blue));
    }

    /**
     * Has a single view type, so every row is a DeviceViewHolder.
     */
    private static class DeviceAdapter extends RecyclerView.Adapter {
        private List devices = new ArrayList();

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DeviceViewHolder) {
                Device device = (Device) devices.get(position);
                ((DeviceViewHolder) holder).bind(device);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.device_list_item_item, parent, false);
            return new DeviceViewHolder(view);
        }

        /**
         * Keeps the caller's list by reference rather than copying it, and notifyDataSetChanged
         * redraws every row.
         */
        public void setDevices(List devices) {
            this.devices = devices;
            notifyDataSetChanged();
        }

        private static class DeviceViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private TextView description;
            private ImageView icon;

            public DeviceViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.title);
                description = itemView.findViewById(R.id.description);
                icon = itemView.findViewById(R.id.icon);
            }

            public void bind(Device device) {
                // Only the title and description are set; the icon keeps whatever the row layout
                // defines.
                this.title.setText(device.getModel().getName());
                if (device.getMac() != null) {
                    this.description.setText("MAC: " + device.getMac());
                    this.description.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the description's space, so rows without a
                    // MAC keep the same height as rows with one.
                    this.description.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
