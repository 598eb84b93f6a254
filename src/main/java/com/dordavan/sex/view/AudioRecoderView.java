package com.dordavan.sex.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.R;
import com.dordavan.sex.audio.MediaRecode;
import com.dordavan.sex.audio.MediaRecodeListener;

/**
 * Compound view that records audio only while the record button is held down. Touches on any other
 * view are not consumed.
 */
public class AudioRecoderView extends LinearLayout implements
	View.OnTouchListener {
    TextView recordAudioBtn;
    LinearLayout audioInputLayout;
    ImageView backTextBtn;
    private Toast noticeToast;
    private long oldTime = 0;
    private MediaRecode mediaRecoder;
    View root;

    MediaRecodeListener recodelistener;

    public AudioRecoderView(Context context) {
	super(context);
	initView();
    }

    public AudioRecoderView(Context context, AttributeSet attrs) {
	super(context, attrs);
	initView();
    }

    /**
     * 初始化界面
     */
    public void initView() {
	root = LayoutInflater.from(getContext()).inflate(
		R.layout.view_chat_recoder, null);

	backTextBtn = (ImageView) root.findViewById(R.id.backTextBtn);
	recordAudioBtn = (TextView) root.findViewById(R.id.recordAudioBtn);

	android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
		android.view.ViewGroup.LayoutParams.MATCH_PARENT,
		android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

	addView(root, params);
    }

    public void stopRecord() {
	if (mediaRecoder != null && mediaRecoder.isRecoding()) {
	    mediaRecoder.stop();
	    mediaRecoder.release();
	}
    }

    private void initMediaRecoder() {
	String tmpFile = AppConstants.AUDIO_PATH + "audio.tmp";
	mediaRecoder = new MediaRecode(MediaRecorder.AudioSource.MIC,
		MediaRecorder.OutputFormat.DEFAULT,
		MediaRecorder.AudioEncoder.AMR_NB, tmpFile,
		AppConstants.AUDIO_PATH, recodelistener);
    }

    public void setListeners(MediaRecodeListener audioRecodelistener,
	    OnClickListener backBtnListener) {
	recodelistener = audioRecodelistener;
	backTextBtn.setOnClickListener(backBtnListener);
	recordAudioBtn.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	boolean consume = false;
	switch (v.getId()) {
	case R.id.recordAudioBtn:
	    // ACTION_CANCEL ends a recording as UP does. Other actions such as move change nothing but
	    // are still consumed.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		long now = System.currentTimeMillis();
		// A press within 3000 ms of the last accepted one is refused, and only accepted presses
		// update oldTime.
		if (this.oldTime + 3000 > now) {
		    // Cancel the earlier toast so rapid refusals replace it instead of queueing.
		    if (this.noticeToast != null) {
			this.noticeToast.cancel();
		    }
		    this.noticeToast = Toast.makeText(v.getContext(),
			    "您点击过快，请休息一会", Toast.LENGTH_SHORT);
		    this.noticeToast.show();
		    return false;
		} else
		    oldTime = now;

		recordAudioBtn.setBackgroundResource(R.drawable.button_press);
		recordAudioBtn.setText("录音中");
		try {
		    // A new recorder is built on every press from recodelistener, so setListeners must run
		    // first; the one before it is released. Every press writes to the same audio.tmp. A
		    // failure in prepare or start is printed and the button shows it is not recording.
		    release();
		    initMediaRecoder();
		    mediaRecoder.prepare();
		    mediaRecoder.start();
		} catch (Throwable e) {
		    e.printStackTrace();
		    recordAudioBtn.setBackgroundResource(R.drawable.button);
		    recordAudioBtn.setText("按住录音");
		}
	    } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
		recordAudioBtn.setBackgroundResource(R.drawable.button);
		recordAudioBtn.setText("按住录音");

		if (mediaRecoder != null && mediaRecoder.isRecoding()) {
		    mediaRecoder.stop();
		    mediaRecoder.release();
		}
	    }
	    consume = true;
	    break;
	}
	return consume;
    }

    /**
     * Unlike stopRecord, this releases the recorder even when it is not recording.
     */
    public void release() {
	if (mediaRecoder != null) {
	    if (mediaRecoder.isRecoding()) {
		mediaRecoder.stop();
	    }
	    mediaRecoder.release();
	}
    }
}
