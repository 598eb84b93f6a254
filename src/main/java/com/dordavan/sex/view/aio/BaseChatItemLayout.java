/*
 * Lays out one chat message as a RelativeLayout holding a 50 dp avatar, a 20 dp failure icon that
 * starts hidden, and the content bubble. init must run once after construction to create the
 * children. setMirror must be called before setHeaderIcon and setContentView, which read the flag
 * to put the avatar on the right for sent messages and on the left otherwise. The static fields
 * read the display metrics once per process.
 */
package com.dordavan.sex.view.aio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.drawable.URLImageView;

public class BaseChatItemLayout extends RelativeLayout {

	   /**
	    * Width in dp reserved beside a bubble, which messageMaxWidth subtracts from the shorter
	    * screen side. For example, 1080 px at density 3 gives 1080 - 140*3 = 660 px.
	    */
	   public static final int otherSpaceWidth = 140;
       public static final DisplayMetrics metrics;
       public static final int displayWidth;
       public static final int messageMaxWidth;
       static {
           metrics = BaseApplication.getApplication().getApplicationContext().getResources().getDisplayMetrics();
           // The shorter side keeps the width the same in both orientations.
           displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
           messageMaxWidth = (int) (displayWidth - otherSpaceWidth
               * metrics.density);
       }

	/** 消息体 */
	View contentView;

	/**
	 *  这个头像 图片显示的是左边还是右边取决于isMirror
	 */
	URLImageView mHeadIcon;

	/**
	 * 发送失败图标
	 */
    ImageView  failedIcon;

	/**
	 * 决定消息提示在左还是在右
	 */
	boolean isMirror;

	public BaseChatItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseChatItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseChatItemLayout(Context context) {
		super(context);
	}

    public void init(){
        initRootParams();
        initHeadIcon();
        initFailedIcon();
    }


	private void initRootParams() {
        // Padding is 10 dp on every side, for example 30 px at density 3.
        int padding = (int) (10f * metrics.density);
		setPadding(padding, padding, padding, padding);
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(p);
    }

    private void initHeadIcon() {
    	mHeadIcon = new URLImageView(
				getContext());
    	// This id lets setContentView anchor the bubble LEFT_OF or RIGHT_OF the avatar.
    	mHeadIcon.setId(R.id.chat_item_face);
    	mHeadIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        int size = (int) (metrics.density * 50);
		LayoutParams layoutParams = new LayoutParams(size, size);

		addView(mHeadIcon, layoutParams);
	}

    private void initFailedIcon() {
        failedIcon = new ImageView(
				getContext());
        failedIcon.setImageResource(R.drawable.icon_failed);
        // This id lets item builders find the icon with findViewById and lets setContentView
        // anchor it. The icon stays GONE until a builder binds a failed message.
        failedIcon.setId(R.id.chat_item_failed);
        int size = (int) (metrics.density * 20);
		LayoutParams layoutParams = new LayoutParams(size, size);
		failedIcon.setVisibility(View.GONE);
        addView(failedIcon, layoutParams);
    }

    /**
     * 根据是否是 自己发的信息决定是在左边还是右边。
     * @param isMirror
     */
	void setMirror(boolean isMirror) {
		this.isMirror = isMirror;
	}

	/**
	 * 更新头像，同时根据mirror 决定在左右。
	 * @param icon
	 */
	public void setHeaderIcon(Drawable icon) {
		// Params persist on a recycled row. Each branch adds one alignment and clears the opposite
		// one with 0, and leaves a 5 dp gap on the content side only.
		LayoutParams param = (LayoutParams) mHeadIcon.getLayoutParams();
		if (isMirror) {
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			param.leftMargin = (int) (metrics.density*5);
			param.rightMargin = 0;
		} else {
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			param.rightMargin = (int) (metrics.density*5);
			param.leftMargin = 0;
		}
		mHeadIcon.setImageDrawable(icon);
	}


	void setContentView(View view) {
		// A recycled row keeps its bubble, so nothing is re-added when the same view comes back.
		// Otherwise the view is added and given the content id that the failure icon anchors to.
		if (contentView != view) {
			removeView(view);
			addView(view);
            contentView = view;
            contentView.setId(R.id.chat_item_content_layout);
		}

        //将 内容body的位置放好
		LayoutParams para = (LayoutParams) view
				.getLayoutParams();

		LayoutParams failedIconPara = (LayoutParams) failedIcon
				.getLayoutParams();

		// For a sent (mirrored) message the bubble sits left of the avatar and the failure icon
		// left of the bubble; for a received one both sit to the right. Each opposite rule is
		// cleared with 0 so a recycled row never keeps both.
		if (isMirror) {
			para.addRule(RelativeLayout.LEFT_OF, R.id.chat_item_face);
            para.addRule(RelativeLayout.RIGHT_OF, 0);


			failedIconPara.addRule(LEFT_OF, R.id.chat_item_content_layout);
			failedIconPara.addRule(RelativeLayout.RIGHT_OF, 0);

		} else {
            para.addRule(RelativeLayout.RIGHT_OF, R.id.chat_item_face);
            para.addRule(RelativeLayout.LEFT_OF, 0);

            failedIconPara.addRule(RelativeLayout.RIGHT_OF, R.id.chat_item_content_layout);
            failedIconPara.addRule(RelativeLayout.LEFT_OF, 0);
            
		}
	}

}
