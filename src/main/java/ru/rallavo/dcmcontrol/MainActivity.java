/*
 * A Capacitor activity that registers DcmBackgroundPlugin before super.onCreate builds the bridge,
 * then enables edge-to-edge display.
 */
package ru.rallavo.dcmcontrol;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(DcmBackgroundPlugin.class);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
    }
}
