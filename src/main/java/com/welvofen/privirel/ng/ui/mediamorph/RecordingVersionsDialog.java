/*
 * Keeps a list of recorded versions in sync with the shared WatchableDetailsModel. onCreate
 * fetches the model scoped to the host activity, onCreateView builds the list and its adapter, and
 * between onStart and onStop a subscription to observeRecordingVersions pushes each emitted list
 * into the adapter. Row buttons call back into the same model to play or delete a version, and
 * both the close button and cancelling the dialog call hideVersionsView.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTvProgram;

/**
 * Lists the recorded versions of a program held by the activity's WatchableDetailsModel. Each
 * version can be played or deleted. Shown as a dialog on large screens and as a plain fragment on
 * small ones; closing it asks the model to hide the versions view.
 */
public class RecordingVersionsDialog extends DialogFragment {

    private WatchableDetailsModel model;
    private VersionsAdapter adapter;
    private Disposable versionsDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog's default frame, leaving its look to the layout and the
        // fragmentDialog style.
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
        // Scoped to the activity, so this dialog gets the same model instance as the activity and
        // any other fragment that asks that activity for it.
        model = new ViewModelProvider(requireActivity()).get(WatchableDetailsModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recording_versions_dialog, container, false);

        RecyclerView list = view.findViewById(R.id.versions_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The date pattern comes from a string resource and the locale from the application, and
        // one formatter is shared by all rows.
        adapter = new VersionsAdapter(new SimpleDateFormat(getString(R.string.timer_item_date_time), PrivirelApplication.getLocale()));
        list.setAdapter(adapter);

        view.findViewById(R.id.versions_close_button).setOnClickListener(v -> model.hideVersionsView());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing in onStart and disposing in onStop means updates reach the adapter only
        // while the fragment is started; each restart subscribes again.
        versionsDisposable = model.observeRecordingVersions().subscribe(versions -> {
            // The emitted value is treated as an Optional wrapping a list; an empty Optional
            // becomes an empty list, which clears all rows.
            List<?> list = (List<?>) ((Optional<?>) versions).orElse(null);
            adapter.setVersions(list != null ? list : Collections.emptyList());
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop only ever follows onStart, so the disposable created there is present here.
        versionsDisposable.dispose();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, for example with back, ends in the same model call as the close button.
        model.hideVersionsView();
    }

    private class VersionsAdapter extends RecyclerView.Adapter<VersionsAdapter.ViewHolder> {
        private final List<Watchable> versions = new ArrayList<>();
        private final SimpleDateFormat dateFormat;

        VersionsAdapter(SimpleDateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        /**
         * The whole list is replaced, not merged, and each element is cast to Watchable while
         * copying, so an element of another type throws ClassCastException here.
         */
        void setVersions(List<?> versions) {
            this.versions.clear();
            for (Object version : versions) {
                this.versions.add((Watchable) version);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_version_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Watchable version = versions.get(position);
            holder.title.setText(version.getName());

            // With both start time and channel name, details is the formatted start, a space and
            // the channel name; with only one of them, just that part; with neither, it stays null
            // and the details text is cleared.
            String details = null;
            if (version instanceof WatchableTvProgram) {
                WatchableTvProgram program = (WatchableTvProgram) version;
                if (program.getStartTimeUTC() != null) {
                    details = dateFormat.format(new Date(program.getStartTimeUTC()));
                }
                if (program.getChannelName() != null) {
                    details = details != null ? details + " " + program.getChannelName() : program.getChannelName();
                }
                // The delete button shows only for TV programs that carry a
                // delete-recorded-program value; any other watchable never shows it.
                holder.delete.setVisibility(program.getDeleteRecordedProgram() != null ? View.VISIBLE : View.GONE);
            } else {
                holder.delete.setVisibility(View.GONE);
            }
            holder.details.setText(details);

            // Listeners are set again on every bind and capture this position's version, so a
            // recycled holder acts on its current row; delete passes a one-element list.
            holder.play.setOnClickListener(v -> model.play(version, null, v.getContext()));
            holder.delete.setOnClickListener(v -> model.deleteRecordingVersions(Collections.singletonList(version)));
        }

        @Override
        public int getItemCount() {
            return versions.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView details;
            final View play;
            final View delete;

            ViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.version_title);
                details = view.findViewById(R.id.version_details);
                play = view.findViewById(R.id.version_play);
                delete = view.findViewById(R.id.version_delete);
            }
        }
    }
}
