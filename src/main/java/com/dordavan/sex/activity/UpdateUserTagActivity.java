/*
 * Shows every configured tag in a checkable list and returns the selection to the caller as one
 * bit mask. onCreate copies each tag from the config handler and checks a copy when all of its id
 * bits are set in the incoming "userTag" extra. Taps toggle entries through the adapter by tag id.
 * Submit ORs the checked ids and returns them with result code 1, and back closes with no result.
 */
package com.dordavan.sex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.R;
import com.dordavan.sex.adapter.TagAbilityAdapter;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.db.TagInfo;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class UpdateUserTagActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	
	TextView back,submit;
    ConfigHanlder confhandler;
    ListView tagListView;
    TagAbilityAdapter tagAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!app.isLogin()) {
			// Without a session the layout is never set and no list is built.
			login(getIntent());
		} else {
			long t = getIntent().getLongExtra("userTag", 0);
			setContentView(R.layout.page_update_usertag);
			confhandler = (ConfigHanlder) app.getBusinessHandler(AppConstants.HANDLER_CONF);
			
			back=(TextView) findViewById(R.id.back);
			submit=(TextView) findViewById(R.id.submit);
			tagListView = (ListView)findViewById(R.id.tagListView);
			back.setOnClickListener(this);
			submit.setOnClickListener(this);
			tagAdapter = new TagAbilityAdapter(app.getApplicationContext());
			//复制全部标签，已选中的做标记
			List<TagInfo> userTags = new ArrayList<TagInfo>();
			List<TagInfo> tags = confhandler.getUserTags();
			if(tags.size()>0){
				for(TagInfo tag:tags){
					TagInfo tg = tag.copy();
					// For example, an incoming 13 checks tags with ids 1, 4, 8 or 5, but not 2,
					// because 2 & 13 is 0.
					if((tg.id & t) == tg.id){
						tg.isCheck = true;
					}
					userTags.add(tg);
				}
			}
			
			tagAdapter.setTagList(userTags);
			tagListView.setAdapter(tagAdapter);
			tagListView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's view holder carries its tag, and a row without one is ignored.
		TagAbilityAdapter.TagViewHolder viewHolder = (TagAbilityAdapter.TagViewHolder)view.getTag();
    	if(viewHolder!=null && viewHolder.tagInfo!=null){
    		tagAdapter.check(viewHolder.tagInfo.id);
    	}
		
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.submit:
			List<TagInfo> tagList = tagAdapter.getCheckedTags();
			// Starting at 0 means an empty selection returns 0, which the profile screen turns
			// into an empty tag list.
			long ability = 0;
			for(TagInfo tag:tagList){
				ability = ability | tag.id;
			}
			 Intent it = new Intent();
	         it.putExtra("userTag", ability);
	         // Result code 1 is the value the profile screen tests for before it reads the mask.
	         this.setResult(1, it);
			finish();
			break;
		case R.id.back:
	         
			finish();
			break;
		default:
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
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
