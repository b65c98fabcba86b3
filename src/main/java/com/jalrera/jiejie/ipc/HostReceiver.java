package com.jalrera.jiejie.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HostReceiver extends BroadcastReceiver {
    public static final String ACTION_CLIENT_EXIT = "com.jalrera.jiejie.ACTION_CLIENT_EXIT";

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()){
            case ACTION_CLIENT_EXIT:{
                Intent service = new Intent(context, HostService.class);
                service.setAction(ACTION_CLIENT_EXIT);
                service.putExtras(intent.getExtras());
                context.startService(service);
            }
            break;
            default:
        }
    }
}
