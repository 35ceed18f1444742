/*
 * RecyclerView adapter that lists device names in the order they were added. When a row is tapped,
 * it asks the BluetoothActivity given through setActivity to connect to the device at that row's
 * index.
 */
package com.selnotra.humidifier3;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;

public class ViewListAdapter extends RecyclerView.Adapter<ViewListAdapter.ViewHolder> {
    BluetoothActivity btActivity = null;
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public View mContainerView;

        public ViewHolder(View v) {
            super(v);
            mContainerView = v;
            mTextView = v.findViewById(R.id.list_text_view);
        }
    }

    private LinkedList<String> devices;

    public void setActivity(BluetoothActivity activity) {
        btActivity = activity;
    }

    public ViewListAdapter() {
        devices = new LinkedList<String>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The activity and position are captured when the row is bound, so setActivity needs to be
        // called before rows are bound, and a tap reports the index the row had at bind time.
        final BluetoothActivity targetActivity = btActivity;
        holder.mTextView.setText(devices.get(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetActivity.connectToBtDeviceByIndex(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Returns the index the name was stored at: the first device added returns 0 and the next
     * returns 1, matching the index a tap later passes back.
     */
    public int addDevice(String name) {
        int position = devices.size();
        devices.add(name);
        notifyItemInserted(devices.size() - 1);
        return position;
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }
}
