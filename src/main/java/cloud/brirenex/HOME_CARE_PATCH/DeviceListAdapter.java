/*
 * Shows discovered Bluetooth devices as a RecyclerView list, one row per device showing its name,
 * and passes taps to a listener. Devices are kept in an in-memory list in the order they were
 * found. addDevice skips devices already listed and clearDevices empties the list; both then call
 * notifyDataSetChanged to refresh the whole view. Rows are inflated from device_row and bound by
 * position into this list.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    public interface OnDeviceClickListener{
        void onDeviceClick(BluetoothDevice device);
    }
    private List<BluetoothDevice> devices;
    private OnDeviceClickListener listener;

    /**
     * Each holder registers itself as its row's click listener, so taps are resolved in onClick
     * below.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView nameView;
        DeviceViewHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener(this);
            nameView = itemView.findViewById(R.id.deviceName);
        }
        @Override
        public void onClick(View v) {
            // getAdapterPosition maps the tapped row back to the device currently at that index.
            // While a refresh is pending the position is unknown and the tap is ignored.
            if(listener!=null && getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onDeviceClick(devices.get(getAdapterPosition()));
        }
    }
    /**
     * listener may be null, and taps are then ignored.
     */
    public DeviceListAdapter(OnDeviceClickListener listener)
    {
        this.listener = listener;
        devices = new ArrayList<>();
    }
    @Override
    public int getItemCount() {
        return devices.size();
    }
    /**
     * Returns the position as the id, so an id follows the row index rather than the device.
     */
    @Override
    public long getItemId(int position)
    {
        AppLogger.logInfo("DeviceListAdapter", "getItemId");
        return position;
    }

    public void addDevice(BluetoothDevice device)
    {
        AppLogger.logInfo("DeviceListAdapter", "addDevice");
        // contains compares with BluetoothDevice.equals, so a device seen again in a scan adds no
        // row and triggers no refresh.
        if(!devices.contains(device)) {
            devices.add(device);
            notifyDataSetChanged();
        }
    }

    public void clearDevices()
    {
        AppLogger.logInfo("DeviceListAdapter", "clear");
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Shows the name the device reports, which can be null.
        holder.nameView.setText(devices.get(position).getName());
    }
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_row, parent, false);
        return new DeviceViewHolder(itemView);
    }
}
