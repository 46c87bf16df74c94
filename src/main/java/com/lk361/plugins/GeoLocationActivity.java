/*
 * Screen that shows an address and returns a position to the activity that started it for a
 * result. onCreate copies lat, lng, address and accuracy from the starting intent into fields;
 * confirm returns those fields with RESULT_OK, return gives RESULT_CANCELED with no data. When the
 * intent carries 0,0 it starts a MapLocation whose answer overwrites the fields and the shown
 * text, so confirm pressed before that answer returns 0,0.
 */
package com.lk361.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Landeza.ErpAppStoneDev.R;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * 定位界面: 显示位置的地址, 确定时返回 lat, lng, address, accuracy
 */
public class GeoLocationActivity extends Activity {

    private double lat;
    private double lng;
    private String address;
    private float accuracy;
    private TextView textViewAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        Intent intent = getIntent();
        lat = intent.getDoubleExtra("lat", 0.0d);
        lng = intent.getDoubleExtra("lng", 0.0d);
        address = intent.getStringExtra("address");
        // A missing accuracy extra reads as 0.
        accuracy = intent.getFloatExtra("accuracy", 0);
        textViewAddress = findViewById(R.id.textViewAddress);
        textViewAddress.setText(address);

        findViewById(R.id.btnLocationSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // These keys match the ones onCreate reads, so the receiving side reads the same
                // names.
                result.putExtra("lat", lat);
                result.putExtra("lng", lng);
                result.putExtra("address", address);
                result.putExtra("accuracy", accuracy);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.btnLocationReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Exactly 0,0, which is also what missing lat and lng give, counts as no position.
        if (lat == 0.0d && lng == 0.0d) {
            // 没有位置时定位当前位置
            new MapLocation(this, new CallbackContext() {
                @Override
                public void success(JSONObject message) {
                    // optDouble gives NaN and optString an empty string for a missing key.
                    lat = message.optDouble("lat");
                    lng = message.optDouble("lng");
                    address = message.optString("address");
                    accuracy = (float) message.optDouble("accuracy");
                    textViewAddress.setText(address);
                }

                @Override
                public void error(String message) {
                    // On error only the text changes; the fields keep 0,0, so confirm still
                    // returns them.
                    textViewAddress.setText(message);
                }
            }).Start();
        }
    }
}
