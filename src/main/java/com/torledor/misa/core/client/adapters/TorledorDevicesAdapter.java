/*
 * Lists Bluetooth devices as rows in a dialog and marks the one the hosting activity reports as
 * selected. The adapter's context must implement MainActivityInterface: getView asks it for the
 * selected device and battery level, and each row's click hands its device back through
 * deviceSelected. The selected row, matched by address, shows the connected icon, the battery
 * percentage and black text.
 */
package com.torledor.misa.core.client.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivityInterface;

import java.util.List;

public class TorledorDevicesAdapter extends ArrayAdapter<BluetoothDevice> {
    public TorledorDevicesAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public TorledorDevicesAdapter(Context context, int resource, List<BluetoothDevice> items) {
        super(context, resource, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        LayoutInflater vi;
        vi = LayoutInflater.from(getContext());
        // A new row is inflated on every call and convertView is not reused, so highlighting set
        // for one device cannot carry into another row.
        View v = vi.inflate(R.layout.torledor_dialog_item, null);

        final BluetoothDevice selected = ((MainActivityInterface) getContext()).getSelectedDevice();
        final BluetoothDevice p = getItem(position);

        // Only rows after the first show the border, giving a separator between rows but none
        // above the first.
        if (position > 0) v.findViewById(R.id.torledor_devices_border).setVisibility(View.VISIBLE);

        assert p != null;
        // Devices are matched by hardware address, not by object identity; with nothing selected,
        // no row is highlighted.
        if (selected != null && p.getAddress().equals(selected.getAddress())) {
            ImageView torledor = v.findViewById(R.id.torledor);
            torledor.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.connected_red_torledor));
            setColor(torledor);
            int battery_level = ((MainActivityInterface) getContext()).getBattery_level();
            TextView torledor_battery_level = v.findViewById(R.id.torledor_battery_level);
            torledor_battery_level.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
            torledor_battery_level.setVisibility(View.VISIBLE);
            // Appends a percent sign, so a level of 80 shows as "80%".
            torledor_battery_level.setText(Integer.toString(battery_level) + "%");
            TextView tt1 = v.findViewById(R.id.torledor_name);
            tt1.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from deviceSelected is caught and dropped, so a click never throws
                // out of the list.
                try {
                    ((MainActivityInterface) getContext()).deviceSelected(p);
                } catch (Exception ignored) {
                }
            }
        });

        TextView tt1 = v.findViewById(R.id.torledor_name);
        tt1.setText(p.getName());

        return v;
    }

    private void setColor(ImageView icon) {
        // The black tint applies only when Constants.GeneralApp is true; otherwise the icon keeps
        // its own colors.
        if (Constants.GeneralApp)
            icon.setColorFilter(Color.BLACK);
    }
}
