package com.jalrera.jiejie.main;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieDialogFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.game.data.PlayingGameData;
import com.jalrera.jiejie.main.data.AudioUrl;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskManager;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpFileCallBack;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.Md5Util;
import com.jalrera.library.util.PfUtil;

import java.io.File;
import java.io.IOException;

public class ChangeVoiceDialogFragment extends JieJieDialogFragment implements View.OnClickListener {

    public static void show(FragmentManager manager) {

        mIsALLGame = true;
        FragmentTransaction ft = manager.beginTransaction();

        String tag = ChangeVoiceDialogFragment.class.getName();
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }

        ChangeVoiceDialogFragment f = new ChangeVoiceDialogFragment();
        f.show(ft, tag);
    }

    public static void show(FragmentManager manager, PlayingGameData game, JieJieAdapter adapter, int position) {
        mIsALLGame = false;
        mAdapter = adapter;
        mPosition = position;
        mGameData = game;
        FragmentTransaction ft = manager.beginTransaction();

        String tag = ChangeVoiceDialogFragment.class.getName();
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }

        ChangeVoiceDialogFragment f = new ChangeVoiceDialogFragment();
        f.show(ft, tag);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.Theme_JieJie_Dialog);
    }

    private static boolean mIsALLGame = true;
    private static PlayingGameData mGameData;
    private static JieJieAdapter mAdapter;
    private static int mPosition;

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first_step_lock, container, false);
    }

    @ViewById(R.id.play_audio_icons)
    private TextView mLin;

    @ViewById(R.id.no_game_edit)
    private EditText mEditText;
    @ViewById(R.id.no_game_commit)
    private Button mGamebtn;
    private Handler mHandler;
    private HandlerThread mThread;


    private MediaPlayer mediaPlayer;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        TaskStarter audioStarter = new TaskStarter(null, new TaskManager(true), null);

        super.onViewCreated(view, savedInstanceState);
        mThread = new HandlerThread("play_audio");
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final String url = (String) msg.obj;
                File file = new File(JieJieApplication.app().getCacheDir(), Md5Util.MD5Encode(url));
                if (file.isFile()) {


                    playAudio(file.getPath());
                } else {

                    audioStarter.startFileTask(url, new HttpParams(), file, new HttpFileCallBack() {
                        @Override
                        public void success(File resultData, @Nullable String info) {

                            playAudio(resultData.getPath());
                        }
                    });
                }

            }
        };
        String content = PfUtil.getInstance().getString("audioText", "");
        mEditText.setText(content);
        mEditText.setSelection(content.length());

        mLin.setOnClickListener(this);
        mGamebtn.setOnClickListener(this);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mThread.quit();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mThread.quit();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // The play thread lives on until the view is destroyed, so a play after resuming still plays.
    }

    private void playAudio(String path) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    mediaPlayer.release();
                    return true;
                }
            });

        } catch (IOException e) {
            mediaPlayer.release();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_audio_icons: {
                if (mEditText.getText().toString().length() <= 30) {

                    JieJieParams params = new JieJieParams("GameControl", "audition");
                    params.put("TextContent", mEditText.getText().toString());
                    getTaskStarter().startTask("https://api.lockapp.example/", params, new JieJieCallback<AudioUrl>() {

                        @Override
                        public void previewCache(AudioUrl resultData) {

                        }

                        @Override
                        public void success(AudioUrl resultData, @Nullable String info) {
                            Log.e("audition", resultData.Url);
                            Message message = Message.obtain();
                            message.obj = resultData.Url;
                            mHandler.sendMessage(message);
                        }

                    });
                } else {
                    Toast.makeText(getActivity(), R.string.voice_string, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.no_game_commit: {
                if (mEditText.getText().toString().length() <= 30) {

                    if (mIsALLGame) {
                        String deviceId = PfUtil.getInstance().getString("myDeviceId", "");
                        JieJieParams params = new JieJieParams("GameControl", "control");
                        params.put("PackageName",  TextUtils.join(",",JieJieApplication.app
                                ().getInstalledPackages()));
                        params.put("OpType", "2");
                        params.put("SelectDeviceId", deviceId);
                        params.put("TextContent", mEditText.getText().toString());

                        getTaskStarter().startTaskWithDialog("https://api.lockapp.example/", params, new JieJieCallbackNoResult() {
                            @Override
                            public void success(JsonVoid resultData, @Nullable String info) {
                                super.success(resultData, info);
                                OneStepLockSuccessDialogFragment.show(getFragmentManager());
                                dismiss();
                            }
                        });
                    } else {
                        JieJieParams params = new JieJieParams("GameControl", "control");
                        params.put("PackageName", mGameData.GamePackageName);
                        params.put("OpType", (mGameData.ForbiddenStatus == 0 ? "1" : "0"));
                        params.put("SelectDeviceId", mGameData.DeviceId);
                        params.put("TextContent", mEditText.getText().toString());

                        getTaskStarter().startTaskWithDialog("https://api.lockapp.example/", params, new JieJieCallbackNoResult() {
                            @Override
                            public void success(JsonVoid resultData, @Nullable String info) {
                                super.success(resultData, info);

                                if (!mAdapter.isEmpty()) {
                                    mGameData.ForbiddenStatus = (mGameData.ForbiddenStatus == 0 ? 1 : 0);
                                    mAdapter.notifyItemChanged(mPosition, GameData.PAYLOAD_FORBIDDEN_STATUS);
                                    dismiss();
                                }
                            }
                        });
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.voice_string, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }
}
