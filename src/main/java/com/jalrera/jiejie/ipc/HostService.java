package com.jalrera.jiejie.ipc;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.user.UserManager;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskManager;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpCallBack;
import com.jalrera.library.task.http.HttpCallBackNoResult;
import com.jalrera.library.task.http.HttpFileCallBack;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.Md5Util;
import com.jalrera.library.util.PhoneInfoUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HostService extends Service {
    static void log(String msg){
    }

    private static final int SERVER_MSG_QUERY_LOCK = 1;
    private static final int SERVER_MSG_NOTIFY_STOP = 2;
    private static final int SERVER_MSG_REQUEST_UNLOCK = 3;
    private static final int SERVER_MSG_NOTIFY_START = 4;

    private static final int CLIENT_MSG_LOCK_OR_UNLOCK = 1;

    private static final int ARG_INFO = 0;
    private static final int ARG_LOCK = 1;
    private static final int ARG_UNLOCK = 2;

    private ExecutorService mExecutor;
    private TaskStarter mStarter;

    private AudioHandler mAudioHandler;
    private HandlerThread mAudioThread;



    private static class AudioHandler extends Handler {
        TaskStarter mAudioStarter = new TaskStarter(null, new TaskManager(true), null);

        AudioHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final String url = (String) msg.obj;
            File file = new File(JieJieApplication.app().getCacheDir(), Md5Util
                    .MD5Encode(url));
            //文件存在，直接播放
            if (file.isFile()) {
                playAudio(file.getPath());
            } else {
                mAudioStarter.startFileTask(url, new HttpParams(), file, new HttpFileCallBack() {
                    @Override
                    public void success(File resultData, @Nullable String info) {
                        playAudio(resultData.getPath());
                    }
                });
            }
        }

        private void playAudio(String path) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();

                while (mediaPlayer.isPlaying()) {
                    Thread.sleep(500);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
        }
    }


    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVER_MSG_QUERY_LOCK: {
                    queryLock(msg.replyTo, msg.getData().getString("package"), msg.getData()
                                    .getBoolean("hasLocked",
                                    false));
                }
                break;
                case SERVER_MSG_NOTIFY_STOP: {
                    Bundle argument = msg.getData();
                    addStatistic(argument.getLong("start"), argument.getLong("end"), argument
                            .getString("package"));
                }
                break;
                case SERVER_MSG_REQUEST_UNLOCK: {
                    Bundle argument = msg.getData();
                    requestUnlock(msg.replyTo, argument.getString("package"), argument.getString
                            ("pwd"), argument.getInt("timeValue"));
                }
                break;
                case SERVER_MSG_NOTIFY_START: {
                    Bundle argument = msg.getData();
                    notifyStart(argument.getString("package"));
                }
                break;
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mExecutor = Executors.newFixedThreadPool(2);
        TaskManager manager = new TaskManager(mExecutor, false);
        mStarter = new TaskStarter(this, manager, null);

        mAudioThread = new HandlerThread("HostServiceAudioThread");
        mAudioThread.start();
        mAudioHandler = new AudioHandler(mAudioThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && TextUtils.equals(intent.getAction(), HostReceiver.ACTION_CLIENT_EXIT)){
            long start = intent.getLongExtra("start", 0);
            long end = intent.getLongExtra("end", 0);
            String packageName = intent.getStringExtra("package");
            addStatistic(start, end, packageName);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mAudioThread.quit();
        mAudioHandler = null;
        mExecutor.shutdown();
    }

    private void queryLock(final Messenger client, final String packageName, final boolean
            hasLocked) {
        log(packageName + " -> queryLock");
        if (!UserManager.hasLogin()) {
            Message reply = Message.obtain();
            reply.what = CLIENT_MSG_LOCK_OR_UNLOCK;
            reply.arg1 = ARG_LOCK;
            reply.arg2 = 110;
            try {
                client.send(reply);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        JieJieParams params = new JieJieParams("Game", "checkStatus");
        params.put("PackageName", packageName);

        mStarter.startTask("https://api.lockapp.example/", params, new HttpCallBack<ClientStatus>() {
            @Override
            public void previewCache(ClientStatus resultData) {
                //不处理
            }

            @Override
            public void success(ClientStatus resultData, @Nullable String info) {
                Message reply = Message.obtain();
                reply.what = CLIENT_MSG_LOCK_OR_UNLOCK;
                reply.arg1 = ARG_UNLOCK;

                int dis5 = resultData.LeftTime - 300;
                int dis10 = resultData.LeftTime - 600;
                if (dis5 >= 0 && dis5 < 30) {
                    if (!hasLocked && mAudioHandler != null && !TextUtils.isEmpty(resultData
                            .Audio5)) {
                        Message msg = mAudioHandler.obtainMessage();
                        msg.obj = resultData.Audio5;
                        mAudioHandler.sendMessage(msg);
                    }
                } else if (dis10 >= 0 && dis10 < 30) {
                    if (!hasLocked && mAudioHandler != null && !TextUtils.isEmpty(resultData
                            .Audio10)) {
                        Message msg = mAudioHandler.obtainMessage();
                        msg.obj = resultData.Audio10;
                        mAudioHandler.sendMessage(msg);
                    }
                }

                try {
                    client.send(reply);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(@Nullable ClientStatus resultData, int httpStatus, int code, @Nullable
                    String info, @Nullable Throwable e) {
                Message reply = Message.obtain();
                reply.what = CLIENT_MSG_LOCK_OR_UNLOCK;
                reply.arg1 = ARG_LOCK;
                reply.arg2 = code;
                if(resultData != null){

                    reply.getData().putString("text", resultData.LockDesc);
                }
                try {
                    client.send(reply);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }

                if (resultData != null && !hasLocked && mAudioHandler != null && !TextUtils
                        .isEmpty(resultData.AudioLock)) {
                    Message msg = mAudioHandler.obtainMessage();
                    msg.obj = resultData.AudioLock;
                    mAudioHandler.sendMessageDelayed(msg, 7 * 1000);
                }
            }
        });
    }

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.US);

    private void addStatistic(long start, long end, String packageName) {
        log(packageName + " -> addStatistic");
        JieJieParams params = new JieJieParams("Game", "addHistory");
        params.put("PackageName", packageName);
        params.put("Start", DATE_FORMAT.format(new Date(start)));
        params.put("End", DATE_FORMAT.format(new Date(end)));

        mStarter.startAutoCommitTask("https://api.lockapp.example/", params);
    }

    private void requestUnlock(final Messenger client, final String packageName, String pwd, int
            minute) {
        log(packageName + " -> requestUnlock");
        if (!UserManager.hasLogin()) {

            Message reply = Message.obtain();
            reply.what = CLIENT_MSG_LOCK_OR_UNLOCK;
            reply.arg1 = ARG_LOCK;
            reply.arg2 = 110;
            try {
                client.send(reply);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        JieJieParams params = new JieJieParams("GameControl", "unlockAMoment");
        params.put("PackageName", packageName);
        params.put("Pwd", pwd);
        if (minute > 0) {
            params.put("Duration", minute);
        }
        params.put("SelectDeviceId", PhoneInfoUtil.getDeviceId(this));

        mStarter.startTask("https://api.lockapp.example/", params, new HttpCallBackNoResult() {
            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                Message reply = Message.obtain();
                reply.what = CLIENT_MSG_LOCK_OR_UNLOCK;
                reply.arg1 = ARG_UNLOCK;

                try {
                    client.send(reply);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(@Nullable JsonVoid resultData, int httpStatus, int code, @Nullable
                    String info, @Nullable Throwable e) {
                if (TextUtils.isEmpty(info) && e != null) {
                    info = e.getClass().getSimpleName() + ": " + e.getMessage();
                }

                if (!TextUtils.isEmpty(info)) {
                    Message reply = Message.obtain();
                    reply.what = CLIENT_MSG_LOCK_OR_UNLOCK;
                    reply.arg1 = ARG_INFO;
                    reply.getData().putString("info", info);

                    try {
                        client.send(reply);
                    } catch (RemoteException re) {
                        re.printStackTrace();
                    }
                }
            }
        });
    }

    private void notifyStart(String packageName) {
        log(packageName + " -> notifyStart");
        JieJieParams params = new JieJieParams("Game", "start");
        params.put("PackageName", packageName);

        mStarter.startAutoCommitTask("https://api.lockapp.example/", params);
    }

}
