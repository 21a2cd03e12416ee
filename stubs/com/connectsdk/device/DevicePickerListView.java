package com.connectsdk.device;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;

/** Stands in for the casting library's device picker: a list of the devices discovery has found, kept current. */
public class DevicePickerListView extends ListView {

    private final ArrayAdapter<ConnectableDevice> adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }
    };

    public DevicePickerListView(Context context) {
        super(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        setAdapter(adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DiscoveryManager.getInstance().registerDeviceObserver(observer);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        DiscoveryManager.getInstance().unregisterDeviceObserver(observer);
        super.onDetachedFromWindow();
    }

    private void refresh() {
        adapter.clear();
        adapter.addAll(DiscoveryManager.getInstance().getDevices());
    }
}
