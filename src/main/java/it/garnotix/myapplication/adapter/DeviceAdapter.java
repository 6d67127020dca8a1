package it.garnotix.myapplication.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;

/**
 * The machines to buy from, one cell each, over DeviceManager's live list: the owner calls
 * notifyDataSetChanged when the list changes. The item id of a cell is its machine id.
 */
public class DeviceAdapter extends BaseAdapter {
    private final List<Device> devices;

    public DeviceAdapter(List<Device> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return devices.get(position).getAdvertisementParser().getMachineId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.device_grid_item, parent, false);
        ((TextView) view.findViewById(R.id.device_grid_item_name)).setText(parent.getContext().getString(R.string.device_name, (int) getItemId(position)));
        return view;
    }
}
