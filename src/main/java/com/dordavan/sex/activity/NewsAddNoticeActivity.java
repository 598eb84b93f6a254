/*
 * Shows the posting notice and, as soon as it is created, stores "post_notice" as true in the
 * "dordavan" preferences so that NewsAddActivity stops opening it. Both buttons only close the
 * page.
 */
package com.dordavan.sex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.R;
import com.tendcloud.tenddata.TCAgent;

/**发表接入页面
 */
public class NewsAddNoticeActivity extends BaseActivity implements View.OnClickListener{
	
	TextView back;//继续按钮监听事件
	TextView back_bottom;//继续按钮监听事件
	
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);   
		 setContentView(R.layout.news_notice);
		 back = (TextView) findViewById(R.id.back);
		 back.setOnClickListener(this); 
		 
		 back_bottom = (TextView) findViewById(R.id.back_bottom);
		 back_bottom.setOnClickListener(this);
		 
		 sp=app.getApplicationContext().getSharedPreferences("dordavan", Context.MODE_PRIVATE); 
		 //记录已经点击到新闻接入页面
		 SharedPreferences.Editor ed=sp.edit();
		 ed.putBoolean("post_notice", true);
		 // commit writes synchronously, so the flag is saved before the user can leave.
		 ed.commit();
	}

	
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:		
		// Falls through from back, so both buttons finish the page.
		case R.id.back_bottom:
			finish();
		break;
		}
	}	

	 @Override
	 protected void onResume() {
	    	TCAgent.onResume(this);
	        super.onResume();        
	    }
	    
	    @Override
	    protected void onPause() {
	        TCAgent.onPause(this);
	        super.onPause();
	    }
}
