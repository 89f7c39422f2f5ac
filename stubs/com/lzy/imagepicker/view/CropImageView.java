// Stand-in for ImagePicker (com.lzy.imagepicker), written from this app's calls.
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum Style { RECTANGLE }
}
