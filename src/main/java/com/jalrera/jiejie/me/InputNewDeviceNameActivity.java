/*
 * Renames a device: show() passes the device id and current name as extras, and the current name
 * becomes the title. The menu's confirm action sends "Device/updateDeviceName" with the typed name
 * and the device id, and closes the screen on success. The name is checked first: empty text and
 * text longer than 10 characters only show a toast and send nothing.
 */
package com.jalrera.jiejie.me;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.http.HttpCallBackNoResult;
import com.jalrera.library.util.IntentUtil;

public class InputNewDeviceNameActivity extends JieJieActivity {

    /**
     * Extra keys shared by show() and onCreate.
     */
    private static final String DEVICE_ID = "device_id";
    private static final String DEVICE_NAME = "device_name";

    public static void show(Context context, String deviceId, String deviceName) {
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_ID, deviceId);
        bundle.putString(DEVICE_NAME, deviceName);
        IntentUtil.startActivity(context, InputNewDeviceNameActivity.class, bundle);
    }

    private String mDeviceID;
    private String mDeviceName;

    @ViewById(R.id.new_device_name)
    AutoCompleteTextView deviceName;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_new_device_name_layout);

        mDeviceID = getIntent().getStringExtra(DEVICE_ID);
        mDeviceName = getIntent().getStringExtra(DEVICE_NAME);
        setTitle(mDeviceName);
    }

    /**
     * Adds the confirm action that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_true, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_true_btn:
                // Length counts UTF-16 chars: 0 is rejected as empty, 1 to 10 is sent, and e.g. 11
                // shows the ten-character limit toast.
                if (deviceName.getText().toString().length() > 0) {
                    if (deviceName.getText().toString().length() > 10) {
                        Toast.makeText(getApplicationContext(), getString(R.string.ten_code_limit), Toast.LENGTH_SHORT).show();
                    } else {
                        JieJieParams jieParams = new JieJieParams("Device", "updateDeviceName");
                        jieParams.put("Name", deviceName.getText().toString());
                        jieParams.put("SelectDeviceId", mDeviceID);
                        getTaskStarter().startTaskWithDialog("https://api.example/", jieParams, new HttpCallBackNoResult() {
                            @Override
                            public void success(JsonVoid resultData, @Nullable String infoString) {
                                // Keeps the base callback's success handling, then closes the
                                // screen.
                                super.success(resultData, infoString);
                                finish();
                            }
                        });
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.device_name_not_empty), Toast.LENGTH_SHORT).show();
                }
                break;

        }
        // Every item, handled or not, still goes to the base class, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
