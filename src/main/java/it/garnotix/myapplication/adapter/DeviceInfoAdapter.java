package it.garnotix.myapplication.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;

/**
 * The machines of the scan in the information grid, over DeviceManager's live list: the item id
 * of a cell is its machine id.
 */
public class DeviceInfoAdapter extends DeviceAdapter {

    public DeviceInfoAdapter(List<Device> devices) {
        super(devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.device_info_grid_item, parent, false);
        ((TextView) view.findViewById(R.id.device_info_grid_item_name)).setText(parent.getContext().getString(R.string.device_name, (int) getItemId(position)));
        return view;
    }
}
