/*
 * This is the second step of posting. It reads the "content" and "picturePath" extras, lists the
 * columns with columnType 1 and sends the post through PostHanlder once one is chosen. The picture
 * is decoded into a bitmap in onCreate and its file deleted at once, so the bitmap is what gets
 * sent. On submit, a PbServiceMsgNew.Post is built from the account, the content and the chosen
 * column id, and this activity is passed as the BusinessObserver. notifyUI then re-enables the
 * button, and it closes the page on success or shows an error on failure.
 */
package com.dordavan.sex.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.adapter.ColumnAdapter;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.db.ColumnInfo;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.ImageUtil;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**发帖之后分类
 */
public class NewsAddNextActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BusinessObserver {
	ColumnAdapter adapter;
	
	TextView back;
	GridView gridView;
	
	TextView submit;
	
	Bitmap bitmap;
	
	String picturePath;
	
	/**
	 * -1 means no column chosen; submit refuses to send until an item click sets a real id.
	 */
	int columnId=-1;
	String content;

	PostHanlder postHander;
	ConfigHanlder confHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(app.isLogin()){
			content=getIntent().getStringExtra("content");
			picturePath=getIntent().getStringExtra("picturePath");
			if(content==null){
				Toast.makeText(app.getApplicationContext(), "输入信息错误！", Toast.LENGTH_SHORT).show();
				finish();
			}
			setContentView(R.layout.page_choose_column);
			postHander=(PostHanlder)app.getBusinessHandler(AppConstants.HANDLER_POST);
			confHandler = (ConfigHanlder)app.getBusinessHandler(AppConstants.HANDLER_CONF);
			back=(TextView)findViewById(R.id.back);
			submit=(TextView)findViewById(R.id.submit);
			gridView =(GridView) findViewById(R.id.gridView);

			back.setOnClickListener(this);
			submit.setOnClickListener(this);
			
			gridView.setNumColumns(3);
			adapter = new ColumnAdapter(app);
			
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			
			List<ColumnInfo> columnList=new ArrayList<ColumnInfo>();
			List<ColumnInfo> columns =confHandler.getColumns();
			for(ColumnInfo c:columns){
				// Only columns of type 1 are offered as posting targets.
				if(c.columnType==1){
					columnList.add(c);
				}
			}
			adapter.addColumns(columnList);
			
			if( picturePath != null && !TextUtils.isEmpty(picturePath) ){
				File f = new File(picturePath);
				if( f.exists()){
					// Decoded with the same density-scaled bounds as on the first page; if the
					// file is missing, bitmap stays null and the post has no picture.
					bitmap = ImageUtil.zipImage(picturePath,
							PostHanlder.MAX_WIDTH*BaseApplication.DENSITY, PostHanlder.MAX_HEIGHT*BaseApplication.DENSITY,
							PostHanlder.MAX_SIZE_KB);			
					f.delete();
				}
			}
		} else {
			this.login( getIntent());
		}
		

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The column id comes from the ViewHolder tag set on the row's view, not from the
		// position.
		ColumnAdapter.ViewHolder viewHolder = (ColumnAdapter.ViewHolder) view.getTag();
		
		//设置选中
		columnId=viewHolder.columnInfo.columnId;
		
		adapter.chooseColumn(position);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.submit:
			
			if(columnId==-1){
				Toast.makeText(this, "请选择发布栏目", Toast.LENGTH_SHORT).show();
				return;
			}
			
			PbServiceMsgNew.Post.Builder post = PbServiceMsgNew.Post.newBuilder();
			post.setAccount(app.getAccount());
			post.setContent(content);
			// The chosen column id is sent as the post type.
			post.setPostType(columnId);
			
			// This activity is passed as the BusinessObserver, and notifyUI handles the "post"
			// result. Until then the disabled button blocks a second send.
			postHander.sendPost(post.build(),bitmap,this);			
			submit.setText("发布中...");
			submit.setEnabled(false);
			// Analytics event labelled by column, for example "POST.ADD.3" for column 3.
			TCAgent.onEvent(app.getApplicationContext(), "POST", "POST.ADD."+columnId );
			
			break;
			
		case R.id.back:		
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
    @Override
    protected void onDestroy() {
		// Removes the picture file if it still exists, for example when onCreate did not reach its
		// own delete.
		if (picturePath != null) {
			File f = new File(picturePath);
			if (f.exists()) {
				f.delete();
			}
		}
		super.onDestroy();
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		ResultInfo result=null;
		// Results for other commands are ignored.
		if("post".equals(cmd)){
			submit.setText("提交");
			submit.setEnabled(true);	
			if(isSuccess){
			    Toast.makeText(app.getApplicationContext(), "帖子发布成功，请等待审核！", Toast.LENGTH_SHORT).show();
			    finish();
			}else{
				result=null;
				// A failure with a ResultInfo shows its desc; without data a generic message is
				// shown.
				if(data !=null){
					result=(ResultInfo) data;
				}
				
				Toast.makeText(app.getApplicationContext(), result != null? result.desc: "帖子发布失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}
