/*
 * Supplies audio output devices (earpiece, speaker, Bluetooth, wired headset) to a list as icon
 * buttons. The static orderedDevices turns an unordered set of available devices into the list the
 * adapter shows. setDeviceIcon picks the drawable both for the rows here and for any ImageButton a
 * caller passes in.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.openvox.voxcon.R;
import com.portsip.PortSipEnumDefine.AudioDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AudioDeviceAdapter extends BaseAdapter {
    List<AudioDevice> devices;
    Context context;

    public AudioDeviceAdapter(Context context, List<AudioDevice> devices) {
        this.devices = devices;
        this.context = context;
    }

    /**
     * Builds the list in a fixed order (earpiece, speaker, Bluetooth, wired headset) no matter how
     * the set iterates. A null set gives an empty list, and any device outside these four is
     * dropped. For a set of {WIRED_HEADSET, SPEAKER_PHONE} the result is [SPEAKER_PHONE,
     * WIRED_HEADSET].
     */
    public static List<AudioDevice> orderedDevices(Set<AudioDevice> availableDevices){
        List<AudioDevice> devicesList = new ArrayList<>();
        if(availableDevices != null){
            if(availableDevices.contains(AudioDevice.EARPIECE)){
                devicesList.add(AudioDevice.EARPIECE);
            }
            if(availableDevices.contains(AudioDevice.SPEAKER_PHONE)){
                devicesList.add(AudioDevice.SPEAKER_PHONE);
            }

            if(availableDevices.contains(AudioDevice.BLUETOOTH)){
                devicesList.add(AudioDevice.BLUETOOTH);
            }

            if(availableDevices.contains(AudioDevice.WIRED_HEADSET)){
                devicesList.add(AudioDevice.WIRED_HEADSET);
            }
        }
        return devicesList;
    }

    public static void setDeviceIcon(ImageButton imageButton, AudioDevice audioDevice, boolean large) {
        // Starts as the receiver icon, so any device value the switch does not list shows the
        // earpiece image.
        int iconResource = large? R.drawable.call_telephone_receiver_ico : R.drawable.call_telephone_receiver_smaall_ico;

        switch (audioDevice) {
            case EARPIECE:
                iconResource =  large? R.drawable.call_telephone_receiver_ico : R.drawable.call_telephone_receiver_smaall_ico;
                break;

            case SPEAKER_PHONE:
                iconResource = large? R.drawable.call_speaker_ico : R.drawable.call_speaker_small_ico;
                break;

            case WIRED_HEADSET:
                iconResource = large? R.drawable.call_headset_ico : R.drawable.call_headset_small_ico;
                break;

            case BLUETOOTH:
                iconResource =large? R.drawable.call_bluetooth_ico : R.drawable.call_bluetooth_small_ico;
                break;
        }
        imageButton.setImageResource(iconResource);
    }

    @Override
    public int getCount() {
        return devices != null? devices.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Indexes at or past the end return null instead of throwing.
        if(i < devices.size()){
            return  devices.get(i);
        }
        return  null;
    }

    @Override
    public long getItemId(int i) {
        return i ;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AudioDevice item = (AudioDevice) getItem(i);
        // Builds a fresh small-icon button for every row; the recycled view argument is not
        // reused.
        ImageButton imageButton = new ImageButton(context);
        setDeviceIcon(imageButton, item, false);
        return  imageButton;
    }
}
