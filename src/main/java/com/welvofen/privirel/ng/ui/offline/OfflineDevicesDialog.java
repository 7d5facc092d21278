/*
 * A titled dialog with a single OK button that lists the user's offline devices. onViewCreated
 * sets up the views, attaches the adapter in its loading state and starts fetching the devices on
 * an IO thread, with results handled on the main thread. A success fills the adapter and, if the
 * account is locked, shows the unlock date and disables deleting; a failure switches the adapter
 * to its error row. The subscription made there is disposed in onDestroyView, and onResume
 * measures the root and list again.
 */
package com.welvofen.privirel.ng.ui.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.CustomTextView;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.OfflineDevicesResponse;

public class OfflineDevicesDialog extends DialogFragment {
    /**
     * Shared by every dialog instance; formats the unlock date as day.month.year.
     */
    private static final DateFormat format =
            new SimpleDateFormat("dd.MM.yyyy", PrivirelApplication.getLocale());
    /**
     * Created with the fragment, so it shows the loading row until the request completes.
     */
    private OfflineDevicesAdapter adapter = new OfflineDevicesAdapter();
    private RecyclerView deviceList;
    private Disposable disposable;
    private View root;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The built-in title is turned off; the layout's own title view is filled in
        // onViewCreated.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.fragmentDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offline_devices_dialog, container);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops the response callbacks from touching views of a destroyed layout.
        disposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update the list height
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measures the root with no constraints, then the list at exactly the root's width with
        // unconstrained height, and asks both to lay out again.
        root.measure(heightMeasureSpec, heightMeasureSpec);
        deviceList.measure(View.MeasureSpec.makeMeasureSpec(root.getMeasuredWidth(), View.MeasureSpec.EXACTLY), heightMeasureSpec);
        deviceList.requestLayout();
        root.requestLayout();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        root = view;
        CustomTextView title = view.findViewById(R.id.dialog_title);
        title.setText(view.getContext().getString(R.string.offline_devices_title));

        IconButton ok = view.findViewById(R.id.popup_ok_button);
        ok.setText(view.getContext().getString(R.string.button_ok));
        ok.setVisibility(View.VISIBLE);

        // OK is the only action and just dismisses the dialog.
        view.findViewById(R.id.popup_cancel_button).setVisibility(View.GONE);

        ok.setOnClickListener(v -> dismiss());

        deviceList = view.findViewById(R.id.device_list);
        deviceList.setLayoutManager(
                new LinearLayoutManager(deviceList.getContext(), RecyclerView.VERTICAL, false));

        // The same measuring as in onResume, done here before the adapter is attached.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        root.measure(heightMeasureSpec, heightMeasureSpec);
        deviceList.measure(View.MeasureSpec.makeMeasureSpec(root.getMeasuredWidth(), View.MeasureSpec.EXACTLY), heightMeasureSpec);

        deviceList.setAdapter(adapter);
        disposable = PrivirelApplication.getInstance().getUserAccountApi().getOfflineDevices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            // A locked account shows its unlock date here and gets its delete
                            // buttons hidden below.
                            if(response.isLocked()){
                                TextView lockedText = view.findViewById(R.id.locked_text);
                                lockedText.setVisibility(View.VISIBLE);
                                lockedText.setText(getContext().getString(R.string.offline_devices_locked, format.format(response.getUnlockingDate())));
                            }
                            // Until this runs, devices stays null and the adapter shows its
                            // loading row, or its error row once the request has failed.
                            adapter.setDevices(response.getDevices());
                            adapter.setDeleteEnabled(!response.isLocked());
                            adapter.notifyDataSetChanged();
                        },
                        throwable -> {
                            Utility.Log.e("OfflineDevicesDialog",
                                    "Could not get offline devices!", throwable);
                            // The error row replaces the loading row; no retry is started.
                            adapter.setError(true);
                            adapter.notifyDataSetChanged();
                        }
                );
    }
}
