/*
 * A RecyclerView adapter for the user's offline devices, showing either one device row per entry
 * or a single placeholder row. getItemViewType derives the row kind from the error flag and the
 * devices list, onCreateViewHolder inflates the matching layout, and only device rows bind data.
 * The setters only store values, so callers must notify the adapter afterwards. A device row's
 * delete button asks the account API to delete that device, and on success removes it from the
 * shared list and refreshes every row.
 */
package com.welvofen.privirel.ng.ui.offline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.DeviceDeleteResponse;
import privirel.ng.mediamorph.data.OfflineDevice;

/**
 * Device list with four modes: a single error row once fetching has failed, a single loading row
 * while devices is null, a single empty row for an empty list, and otherwise one row per device.
 */
public class OfflineDevicesAdapter extends RecyclerView.Adapter {
    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int TYPE_LOADING = 0;
    private final int TYPE_DEVICE = 1;
    private final int TYPE_NO_DEVICES = 2;
    private final int TYPE_ERROR = 3;
    /**
     * Holds OfflineDevice items. Null means the devices have not arrived yet. Delete callbacks
     * remove entries from this very list.
     */
    private List  devices = null;
    /**
     * Read when a row is bound, so a change shows only after the adapter is notified.
     */
    private boolean canDelete = true;
    /**
     * Overrides the list state entirely, so a failed fetch shows the error row even if devices
     * were set.
     */
    private boolean error = false;

    @Override
    public int getItemCount() {
        // Null and empty lists still report one row, so that the loading, error or empty
        // placeholder is shown.
        return devices == null || devices.size() == 0 ? 1 : devices.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored: error, then null, then empty each mean the single placeholder
        // row, and otherwise every position is a device.
        if(error){
            return TYPE_ERROR;
        }else if(devices == null){
            return TYPE_LOADING;
        }else if(devices.size() == 0){
            return TYPE_NO_DEVICES;
        }
        return TYPE_DEVICE;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders have nothing to bind; for device rows the position indexes devices
        // directly.
        if(holder instanceof OfflineDeviceViewHolder){
            ((OfflineDeviceViewHolder)holder).bindOfflineDevice((OfflineDevice)devices.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;
        switch(viewType){
            case TYPE_DEVICE:
                view = layoutInflater.inflate(R.layout.offline_device_viewholder, parent, false);
                return new OfflineDeviceViewHolder(view);
            case TYPE_LOADING:
                view = layoutInflater.inflate(R.layout.offline_device_loading_viewholder, parent, false);
                return new StaticViewHolder(view);
            case TYPE_NO_DEVICES:
                view = layoutInflater.inflate(R.layout.offline_device_empty_viewholder, parent, false);
                return new StaticViewHolder(view);
            // TYPE_ERROR, once fetching the devices has failed.
            default:
                view = layoutInflater.inflate(R.layout.offline_device_error_viewholder, parent, false);
                return new StaticViewHolder(view);
        }
    }

    /**
     * None of these setters notify the adapter; visible rows change only after
     * notifyDataSetChanged.
     */
    void setDeleteEnabled(boolean enabled){
        canDelete = enabled;
    }

    void setError(boolean error){
        this.error = error;
    }

    public void setDevices(List devices){
        this.devices = devices;
    }

    private static class StaticViewHolder extends RecyclerView.ViewHolder {
        public StaticViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private class OfflineDeviceViewHolder extends RecyclerView.ViewHolder {
        private final String TAG = "OfflineDeviceViewHolder";
        /**
         * One formatter per holder, printing day.month.year in the app locale.
         */
        private final DateFormat format = new SimpleDateFormat("dd.MM.yyyy", PrivirelApplication.getLocale());

        private TextView nameField;
        private TextView registeredAtField;
        private ImageView deleteButton;

        private OfflineDevice device;

        OfflineDeviceViewHolder(View view){
            super(view);
            nameField = view.findViewById(R.id.device_name);
            registeredAtField = view.findViewById(R.id.registered_label);
            deleteButton = view.findViewById(R.id.delete_button);
            // Registered once per holder, so it acts on whichever device is bound at the moment of
            // the click.
            deleteButton.setOnClickListener(v -> {
                // Keeps the clicked device in a local so the callbacks still use it if the holder
                // is rebound to another device before the response arrives.
                OfflineDevice device = this.device;
                if (device != null) {
                    PrivirelApplication.getInstance().getUserAccountApi().deleteOfflineDevice(
                            device.getDeviceId()).subscribe(
                            status -> {
                                Utility.Log.d(TAG, "Offline device: id=%s deleted, status=%s",
                                        device.getDeviceId(), (DeviceDeleteResponse) status);
                                // Removes by equality and rebinds everything; deleting the last
                                // device leaves an empty list, so getItemCount stays 1 and the
                                // empty row appears.
                                devices.remove(device);
                                notifyDataSetChanged();
                            },
                            error -> {
                                Utility.Log.e(TAG, "Failed to delete offline device: id=%s",
                                        (Throwable) error, device.getDeviceId());
                            }
                    );
                } else {
                    Utility.Log.e(TAG, "OfflineDevice is NULL!");
                }
            });
        }

        void bindOfflineDevice(OfflineDevice device){
            this.device = device;
            nameField.setText(device.getDeviceName());
            // Inserts the formatted registration timestamp into the localized date label.
            registeredAtField.setText(nameField.getContext().getString(R.string.offline_devices_register_date, format.format(device.getRegistrationTimestamp())));
            deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
            // Screen readers hear the remove-device label followed by ". " and the device name.
            deleteButton.setContentDescription(deleteButton.getContext().getString(R.string.offline_description_remove_device) + ". " + device.getDeviceName());
            // Sets the row to the full width of the list and to its content's height.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.requestLayout();
        }
    }
}
