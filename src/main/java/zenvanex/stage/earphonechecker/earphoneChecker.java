/*
 * Lazily created singleton that reports whether wired earphones or a wired headset is connected.
 * initialize must be called before Check, because _audioManager is null until then. Only the first
 * context passed in is used, since later calls keep the existing manager.
 */
package zenvanex.stage.earphonechecker;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

public class earphoneChecker {
    private static earphoneChecker _instance = null;
    private static AudioManager _audioManager = null;

    public static earphoneChecker getInstance() {
        if (_instance == null) {
            _instance = new earphoneChecker();
        }
        return _instance;
    }

    public void initialize(Context context){
        if(_audioManager == null){
            _audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    public boolean Check(){
        // API 23 and later list output devices and match the two wired types. Older devices fall
        // back to the older isWiredHeadsetOn check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //23-
            AudioDeviceInfo[] devices = _audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : devices) {
                boolean type = false ;
                if(d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ) type = true ;
                if(d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) type = true ;
                if( type == true ) {
                    return true;
                }
            }
            // Reached when no output device is wired, including Bluetooth and USB headsets, which
            // are not counted.
            return false;
        }
        else
        {
            return _audioManager.isWiredHeadsetOn();
        }
    }
}
