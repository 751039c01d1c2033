/*
 * Collects image-selection options through a builder and opens a picker activity from a fragment,
 * whose result comes back under the given request code.
 */
package app.util;

import android.app.Fragment;

import com.donkingliang.imageselector.ClipImageActivity;
import com.donkingliang.imageselector.ImageSelectorActivity;

import java.util.ArrayList;

public class ImagePicker {

    /**
     * Each call returns a new builder with defaults: preview on, multi-select on, camera off.
     */
    public static PickerBuilder builder(){
        return new PickerBuilder();
    }


    public static class PickerBuilder{
        private int maxCount;
        private ArrayList<String> selectedImages;
        private boolean clipMode = false;
        private boolean previewEnabled =true;
        private boolean showCamera = false;
        private boolean multiSelect = true;

        public PickerBuilder setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }
        public PickerBuilder setMultiSelect(boolean multiSelect){
            this.multiSelect  = multiSelect;
            return this;
        }

        /**
         * Opens the clip activity when clipMode is set and the selector otherwise, passing the
         * camera, multi-select and preview flags as set on this builder.
         */
        public void start(Fragment fragment, int requestCode){
            if(clipMode){
                ClipImageActivity.openActivity(fragment,requestCode,multiSelect,previewEnabled,selectedImages);
            }
            else{
                ImageSelectorActivity.openActivity(fragment,requestCode,showCamera,multiSelect,previewEnabled,maxCount,selectedImages);
            }
        }

        public PickerBuilder setPreviewEnabled(boolean previewEnabled){
            this.previewEnabled = previewEnabled;
            return this;
        }
    }
}
