/*
 * Shows the activity_taker layout when created, and holds no state, data loading or event
 * handling.
 */
package cn.garrolix.sunny.activity;

import android.app.Activity;
import android.os.Bundle;

import cn.garrolix.sunny.R;

public class TakerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taker);
    }
}
