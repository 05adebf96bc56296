/*
 * Binds a conversation's MessageModel list to a ListView and picks one of twelve row layouts per
 * message from its content type and whether the current user sent it. getView first inflates a row
 * or reuses one, keeping its views in a per-type holder, and then fills it with linked or emoji
 * text, pictures resized after loading, article cards, JSON question cards with answer buttons, or
 * send-status indicators. Listeners open web pages, an image pager or profile screens, and a
 * long-press popup deletes a message from both the list and MessageDBManager. Resends and answer
 * taps report to the hosting ProviderMessageActivity's handler, so the Context passed in must be
 * that activity for those paths.
 */
package com.cylalix.sc.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.ImgViewPagerActivity;
import com.cylalix.sc.activity.MessageWebActivity;
import com.cylalix.sc.activity.ProviderDetailActivity;
import com.cylalix.sc.activity.ProviderMessageActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.CircleImageView;
import com.cylalix.sc.db.MessageDBManager;
import com.cylalix.sc.emoji.EmojiParser;
import com.cylalix.sc.emoji.ParseEmojiMsgUtil;
import com.cylalix.sc.model.MContent;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.TrueWordOnclickEntity;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.util.DateTimeHelp;
import com.cylalix.sc.util.DensityUtil;
import com.cylalix.sc.util.RuleUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 对话列表的内容适配器
 */

public class MessageItemAdapter extends BaseAdapter {

	/**
	 * Created once from the constructor context and reused for rows, the popup menu and hybrid
	 * sub-items.
	 */
	private LayoutInflater inflater;
	/**
	 * Holds the most recently built long-press popup; every long press replaces it, and the delete
	 * handler dismisses whichever popup it holds at that moment.
	 */
	private PopupWindow popuWindow;
	private Context mContext = null;
	/**
	 * Read once at construction; compared with each message owner to choose sent or received
	 * layouts, and passed to the database delete and picture queries.
	 */
	private String myid;
	/**
	 * Stored as given; passed as the "pid" extra to web pages, to database calls, and as the
	 * avatar target for received rows.
	 */
	private String tid;
	/**
	 * Starts at 0 and becomes 1 after a successful delete; the adapter itself never sets it back,
	 * and outside code reads it through getChangeType.
	 */
	private int changeType = 0;
	/**
	 * Backing list in display order, so index 0 is the top row and getView's position indexes
	 * straight into it.
	 */
	private ArrayList<MessageModel> dataList = new ArrayList<MessageModel>();
	
	/**
	 * Builds the shared image options, matrices and bitmaps once here so that getView does no
	 * per-row setup of its own.
	 */
	public MessageItemAdapter(Context context, String id) {
		super();
		mContext = context;
		myid = Account.getUser_Id(context);
		tid = id;
		inflater = LayoutInflater.from(context);	
		// Used for avatars, chat pictures and hybrid sub-item icons; RGB_565 keeps 2 bytes per
		// pixel instead of 4 and has no alpha channel.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_image_80)
		.showImageForEmptyUri(R.drawable.default_image_80)
		.showImageOnFail(R.drawable.default_image_80)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Same caching as options but with a larger placeholder; used for the main cover picture
		// of single and multi-item hybrid messages.
		options2 = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_image_356)
		.showImageForEmptyUri(R.drawable.default_image_356)
		.showImageOnFail(R.drawable.default_image_356)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		matrix = new Matrix();
		matrix.postScale(1.4F,1.4F); //长和宽放大缩小的比例
		matrix_shrink = new Matrix();
		matrix_shrink.postScale(0.75F,0.75F); //长和宽放大缩小的比例
		bitmap_bg_send = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_send_msg);   
		bitmap_bg_recive = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_recive_msg);
		bitmap_in_default = BitmapFactory.decodeResource(context.getResources(),R.drawable.default_image_266);
	}
	
	/**
	 * Neither add method calls notifyDataSetChanged, so the caller must do so before the ListView
	 * shows the change.
	 */
	public void addFirst(MessageModel model) {
		dataList.add(0, model);
	}
	
	public void addLast(MessageModel model) {
		dataList.add(model);
	}
	
	/**
	 * Also leaves the refresh to the caller.
	 */
	public void clean() {
		dataList.clear();
	}
	
	/**
	 * 从列表末尾删除msgid为空的消息
	 * */
	public void cleanEmptyMsgId(){
		// Guards the loop, which reads the last element before checking anything else.
		if(dataList.size()>0){
			int s = dataList.size();
			
			// Walks back from the end and stops at the first message whose msgid is not empty, so
			// only a trailing run goes. Example: msgids ["a","","b","",""] leave ["a","","b"].
			// Removing from the end keeps the lower indices valid while the loop runs.
			for(int i=s-1; i> -1 && dataList.get(i).getMsgid().equals(""); i--){
				dataList.remove(i);
			}
		}
	}

	@Override
	public int getCount() 
	{
		return dataList.size();
	}

	/**
	 * An index equal to or past the list size returns null instead of throwing.
	 */
	public MessageModel getMessageModel(int index) {
		return index <= (dataList.size() - 1) ? dataList.get(index) : null;
	}
	
	/**
	 * The first matching branch wins, so order matters. A "subject" message whose content contains
	 * "system" becomes TYPE_9 before its owner is checked. Hybrid or template messages with null
	 * or empty mContents, and unknown content types, fall through to TYPE_8. Example: a hybrid
	 * message with 3 contents gives TYPE_6, which is 5.
	 */
	@Override
	public int getItemViewType(int position) {
		// This start value is overwritten by every branch below.
		int type=1;
	    MessageModel m = dataList.get(position);
	    String content_type  = m.getContent_type();
	    String owner = m.getOwner();
	    ArrayList<MContent> mcontents = m.getmContents();
	    
	    // Text from anyone but the current user is TYPE_1 and the user's own text is TYPE_2;
	    // content_type and owner must be non-null here.
	    if (content_type.equals("text") && !owner.equals(myid)) {
				type = TYPE_1;
		} else if (content_type.equals("text") && owner.equals(myid)) {
				type = TYPE_2;
		} else if (content_type.equals("pic") && !owner.equals(myid)) {
				type = TYPE_3;
		}  else if (content_type.equals("pic") && owner.equals(myid)) {
			    type = TYPE_4;
		} else if (content_type.equals("hybrid") && mcontents!=null && mcontents.size()==1) {
			type = TYPE_5;
		} else if (content_type.equals("hybrid") && mcontents!=null && mcontents.size()>1) {
			type = TYPE_6;
		} else if (content_type.equals("template") && mcontents!=null && mcontents.size()>0) {
			type = TYPE_7;
		} else if (content_type.equals("subject") && m.getContent().contains("system")) {
			type = TYPE_9;
		} else if (content_type.equals("subject") && owner.equals(myid)) {
			type = TYPE_10;
		}else if (content_type.equals("subject") && !owner.equals(myid)) {
			type = TYPE_11;
		}else if (content_type.equals("system")) {
			type = TYPE_12;
		} else {
			type = TYPE_8;
		}
		return type;
	}
	
	/**
	 * Must equal the number of distinct codes getItemViewType can return, 0 through 11; ListView
	 * keeps one recycle bin per type and expects every type below this count.
	 */
	@Override
	public int getViewTypeCount() {
		return 12;
	}


	/**
	 * These codes serve as recycle bin indices and must stay contiguous from 0; a new layout needs
	 * a new code and a higher getViewTypeCount.
	 */
	final int TYPE_1 = 0;
	final int TYPE_2 = 1;
	final int TYPE_3 = 2;
	final int TYPE_4 = 3;
	final int TYPE_5 = 4;
	final int TYPE_6 = 5;
	final int TYPE_7 = 6;
	final int TYPE_8 = 7;
	final int TYPE_9 = 8;
	final int TYPE_10 = 9;
	final int TYPE_11 = 10;
	final int TYPE_12 = 11;


	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public DisplayImageOptions options; // DisplayImageOptions is used to setup the imageitem, you can create multi DisplayImageOptions for multi ImageView
	public DisplayImageOptions options2; // DisplayImageOptions is used to setup the imageitem, you can create multi DisplayImageOptions for multi ImageView
	private Matrix matrix;
	private Matrix matrix_shrink;
	private Bitmap bitmap_bg_send;
	private Bitmap bitmap_bg_recive;
	private Bitmap bitmap_in_default;
	/**
	 * The image library's singleton; it must be configured with init before the first displayImage
	 * call.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
	public boolean isFist=true;

	/**
	 * Runs in two phases: the first switch creates or fetches the holder for this row's type, and
	 * the second fills it from the message at this position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the holder matching this row's type gets a value; the rest stay null and are never
		// read.
		viewHolder2 holder2 = null;
		viewHolder4 holder4 = null;
		viewHolder7 holder7 = null;
		viewHolder1 holder1 = null;
		viewHolder3 holder3 = null;
		viewHolder5 holder5 = null;
		viewHolder6 holder6 = null;
		viewHolder9 holder9 = null;
		viewHolder10 holder10 = null;
		viewHolder11 holder11 = null;
	    int type = getItemViewType(position);
	    
	    MessageModel m = dataList.get(position);
	    // Avatar address built from the host and the owner, e.g. owner "42" gives host +
	    // "/avatar/42".
	    String usericon = Config.getUrlHost()+"/avatar/"+m.getOwner();
	    // A fresh row gets its layout inflated, its views cached in a holder stored as the row's
	    // tag, and its listeners attached once; those listeners survive recycling, which is why
	    // the fill phase sets again the tags they read.
	    if (convertView == null) {
	    	Log.e("convertView = "," NULL");
	    	switch (type) {
	    	case TYPE_1:
	    		// Inflating with the parent but without attaching gives the row the parent's
	    		// layout params, as AdapterView requires.
	    		convertView = inflater.inflate(R.layout.mlist_item1, parent,
	    				false);	
	    		holder1 = new viewHolder1();
	    		holder1.lastTime1               = (LinearLayout)convertView.findViewById(R.id.lastTime1);
	    		holder1.txtTip1 			    = (TextView) convertView.findViewById(R.id.txtTip1);
	    		holder1.imgUser1                = (CircleImageView) convertView.findViewById(R.id.imgUser1);
	    		holder1.txtContent1             = (TextView)convertView.findViewById(R.id.txtContent1);
	    		holder1.CheckInfo = (RelativeLayout)convertView.findViewById(R.id.CheckInfo);
	    		holder1.checkInfo_line    = (TextView)convertView.findViewById(R.id.checkInfo_line);
	    		

	    		// Tags set here describe the message that first created the row; the fill phase
	    		// overwrites the ones a listener depends on.
	    		holder1.imgUser1.setTag(m.getOwner());
	    		holder1.imgUser1.setOnClickListener(iconListener);
	    		holder1.txtContent1.setTag(m);
	    		holder1.txtContent1.setOnLongClickListener(longListener);
	    		// CheckInfo is shown only when the content carries a LINK block; infoListener
	    		// reads the URL tag the fill phase puts on it.
	    		holder1.CheckInfo.setOnClickListener(infoListener);
	    		convertView.setTag(holder1);
	    		break;
	    	case TYPE_2:
	    		convertView = inflater.inflate(R.layout.mlist_item2, parent,
	    				false);
	    		holder2 = new viewHolder2();
	    		holder2.lastTime2          = (LinearLayout)convertView.findViewById(R.id.lastTime2);
	    		holder2.txtTip2            = (TextView) convertView.findViewById(R.id.txtTip2);
	    		holder2.imgUser2           = (CircleImageView) convertView.findViewById(R.id.imgUser2);
	    		holder2.txtContent2        = (TextView)convertView.findViewById(R.id.txtContent2);
	    		// The progress bar and retry image show the send state of the user's own text.
	    		holder2.msgBar        = (ProgressBar)convertView.findViewById(R.id.msg_bar);
	    		holder2.msgImg        = (ImageView)convertView.findViewById(R.id.msg_img);
	    		
	    		holder2.imgUser2.setTag(m.getOwner());
	    		holder2.imgUser2.setOnClickListener(iconListener);
	    		holder2.txtContent2.setTag(m);
	    		holder2.txtContent2.setOnLongClickListener(longListener);
	    		convertView.setTag(holder2);
	    		break;
	    		
	    	case TYPE_3:
	    		convertView = inflater.inflate(R.layout.mlist_item3, parent,
	    				false);
	    		holder3 = new viewHolder3();
	    		holder3.lastTime3                = (LinearLayout)convertView.findViewById(R.id.lastTime3);
	    		holder3.txtTip3            		 = (TextView) convertView.findViewById(R.id.txtTip3);
	    		holder3.imgUser3                 = (CircleImageView) convertView.findViewById(R.id.imgUser3);
	    		holder3.llImgContent3            = (LinearLayout)convertView.findViewById(R.id.llImgContent3);
	    		holder3.imgContent3              = (ImageView)convertView.findViewById(R.id.imgContent3);
	    		
	    		
	    		holder3.imgUser3.setTag(m.getOwner());
	    		holder3.imgUser3.setOnClickListener(iconListener);
	    		holder3.llImgContent3.setTag(m);
	    		// A tap opens the picture pager and a long press opens the delete popup; both read
	    		// the MessageModel tag.
	    		holder3.llImgContent3.setOnClickListener(piclistener);
	    		holder3.llImgContent3.setOnLongClickListener(longListener);
	    		convertView.setTag(holder3);
	    		break;
	    		
	    	case TYPE_4:
	    		convertView = inflater.inflate(R.layout.mlist_item4, parent,
	    				false);	
	    		holder4 = new viewHolder4();
	    		holder4.lastTime4               = (LinearLayout)convertView.findViewById(R.id.lastTime4);
	    		holder4.txtTip4            		 = (TextView) convertView.findViewById(R.id.txtTip4);
	    		holder4.imgUser4                 = (CircleImageView) convertView.findViewById(R.id.imgUser4);
	    		holder4.llImgContent4            = (LinearLayout)convertView.findViewById(R.id.llImgContent4);
	    		holder4.imgContent4              = (ImageView)convertView.findViewById(R.id.imgContent4);
	    		holder4.msgBar        = (ProgressBar)convertView.findViewById(R.id.msg_bar4);
	    		holder4.msgImg        = (ImageView)convertView.findViewById(R.id.msg_img4);
	    		
	    		holder4.imgUser4.setTag(m.getOwner());
	    		holder4.imgUser4.setOnClickListener(iconListener);
	    		holder4.llImgContent4.setTag(m);
	    		holder4.llImgContent4.setOnClickListener(piclistener);
	    		holder4.llImgContent4.setOnLongClickListener(longListener);
	    		convertView.setTag(holder4);
	    		break;
	    		
	    	case TYPE_5:
	    		convertView = inflater.inflate(R.layout.mlist_item5, parent,
	    				false);	
	    		holder5 = new viewHolder5();
	    		holder5.lastTime5               = (LinearLayout)convertView.findViewById(R.id.lastTime5);
	    		holder5.txtTip5            		= (TextView) convertView.findViewById(R.id.txtTip5);
	    		holder5.txtTitle5           	= (TextView) convertView.findViewById(R.id.txtTitle5);
	    	    holder5.imgContent5           	= (ImageView) convertView.findViewById(R.id.imgContent5);
	    	    holder5.txtDescription5         = (TextView) convertView.findViewById(R.id.txtDescription5);
	    	    // TYPE_5 is only chosen when mContents has exactly one item, so index 0 always
	    	    // exists here.
	    	    MContent mc = m.getmContents().get(0);
	    	    holder5.layout5 = (LinearLayout) convertView.findViewById(R.id.layout5);
	    	    holder5.layout5.setTag(mc.getUrl());
	    	    // listener opens the URL held in the tag, which the fill phase sets again for the
	    	    // current message.
	    	    holder5.layout5.setOnClickListener(listener);
	    		convertView.setTag(holder5);
	    		break;
	    		
	    	case TYPE_6:
	    		convertView = inflater.inflate(R.layout.mlist_item6, parent,
	    				false);	
	    		holder6 = new viewHolder6();
	    		holder6.lastTime6                   = (LinearLayout)convertView.findViewById(R.id.lastTime6);
	    		holder6.layout6                    = (LinearLayout)convertView.findViewById(R.id.layout6);
	    		holder6.txtTip6            		= (TextView) convertView.findViewById(R.id.txtTip6);
	    		holder6.imgContent6            	= (ImageView)convertView.findViewById(R.id.imgContent6);
	    		holder6.imgContent6_tv          = (TextView)convertView.findViewById(R.id.imgContent6_tv);
	    		
	    		// The cover's URL tag is set in the fill phase, since the first item differs per
	    		// message.
	    		holder6.imgContent6.setOnClickListener(listener);
	    		convertView.setTag(holder6);
	    		break;
	    		
	    	case TYPE_7:
	    		convertView = inflater.inflate(R.layout.mlist_item7, parent,
	    				false);	
	    		holder7 = new viewHolder7();
	    		holder7.layout7                    = (LinearLayout)convertView.findViewById(R.id.layout7);
	    		holder7.lastTime7                   = (LinearLayout)convertView.findViewById(R.id.lastTime7);
	    		holder7.txtTip7            		= (TextView) convertView.findViewById(R.id.txtTip7);
	    		holder7.txtTitle7           	= (TextView) convertView.findViewById(R.id.txtTitle7);
	    	    holder7.txtDate7           	= (TextView) convertView.findViewById(R.id.txtDate7);
	    	    holder7.txtDescription7         = (TextView) convertView.findViewById(R.id.txtDescription7);
	    	    holder7.layout7.setTag(m);
	    	    // Long press on the card opens the delete popup for the tagged message.
	    	    holder7.layout7.setOnLongClickListener(longListener);
	    		convertView.setTag(holder7);
	    		break;
	    	case TYPE_8:	
	    		convertView = inflater.inflate(R.layout.mlist_item8, parent,
	    				false);	
	    		viewHolder8 holder8 = new viewHolder8();
	    		// TYPE_8 only inflates its layout here; its text view is never filled by the
	    		// second switch.
	    		holder8.txtContent8       		= (TextView) convertView.findViewById(R.id.txtContent8);
	    		convertView.setTag(holder8);
	    		break;
	    	case TYPE_9:
	    		convertView = inflater.inflate(R.layout.mlist_item9, parent,
		    				false);
	    		
	    		holder9 = new viewHolder9();
	    		// btn_ans1 is an id shared by the TYPE_9, 10 and 11 layouts, and answerListener
	    		// dispatches on it.
	    		holder9.layout9                  = (LinearLayout)convertView.findViewById(R.id.layout_trueword);
	    		holder9.layoutBtns9			= (LinearLayout)convertView.findViewById(R.id.layout_btns9);
		    	holder9.txtContent9           	= (TextView) convertView.findViewById(R.id.txt_content);
		    	holder9.layoutAns1 = (RelativeLayout)convertView.findViewById(R.id.layout_ans1);
	    		holder9.btnAns1       		= (Button) convertView.findViewById(R.id.btn_ans1);
	    		
	    		holder9.lastTime9                   = (LinearLayout)convertView.findViewById(R.id.lastTime9);
	    		holder9.txtTip9            		= (TextView) convertView.findViewById(R.id.txtTip9);
	    		holder9.rlAnswer9 = (LinearLayout)convertView.findViewById(R.id.rlAnswer9);
		   		convertView.setTag(holder9);
	    		break;
	    	case TYPE_10:
	    		convertView = inflater.inflate(R.layout.mlist_item10, parent,
		    				false);
	    		
	    		holder10 = new viewHolder10();
	    		holder10.layout10                  = (LinearLayout)convertView.findViewById(R.id.layout_trueword10);
	    		holder10.layoutBtns10			= (LinearLayout)convertView.findViewById(R.id.layout_btns10);
		    	holder10.txtContent10           	= (TextView) convertView.findViewById(R.id.txtContent10);
		    	holder10.layoutAns1 = (RelativeLayout)convertView.findViewById(R.id.layout_ans1);
	    		holder10.btnAns1       		= (Button) convertView.findViewById(R.id.btn_ans1);
	    		holder10.lastTime10                   = (LinearLayout)convertView.findViewById(R.id.lastTime10);
	    		holder10.txtTip10            		= (TextView) convertView.findViewById(R.id.txtTip10);
	    		holder10.imgUser10               = (CircleImageView) convertView.findViewById(R.id.imgUser10);
	    		holder10.rLayout10 = (RelativeLayout)convertView.findViewById(R.id.layout10);
	    		holder10.rlAnswer10 = (RelativeLayout)convertView.findViewById(R.id.rl_answer10);
	    		
	    		// Only the message text takes the delete long press in this layout; the avatar
	    		// listener comes from the fill phase.
	    		holder10.txtContent10.setTag(m);
	    		holder10.txtContent10.setOnLongClickListener(longListener);
		   		convertView.setTag(holder10);
	    		break;
	    	case TYPE_11:
	    		convertView = inflater.inflate(R.layout.mlist_item11, parent,
		    				false);
	    		
	    		holder11 = new viewHolder11();
	    		holder11.layout11                  = (LinearLayout)convertView.findViewById(R.id.layout_trueword11);
	    		holder11.layoutBtns11			= (LinearLayout)convertView.findViewById(R.id.layout_btns11);
		    	holder11.txtContent11           	= (TextView) convertView.findViewById(R.id.txtContent11);
		    	holder11.layoutAns1 = (RelativeLayout)convertView.findViewById(R.id.layout_ans1);
	    		holder11.btnAns1       		= (Button) convertView.findViewById(R.id.btn_ans1);
	    		holder11.lastTime11                   = (LinearLayout)convertView.findViewById(R.id.lastTime11);
	    		holder11.txtTip11            		= (TextView) convertView.findViewById(R.id.txtTip11);
	    		holder11.imgUser11               = (CircleImageView) convertView.findViewById(R.id.imgUser11);
	    		holder11.rLayout11 = (RelativeLayout)convertView.findViewById(R.id.layout11);
	    		holder11.rlAnswer11 = (RelativeLayout)convertView.findViewById(R.id.rl_answer11);
	    		holder11.txtContent11.setTag(m);
	    		holder11.txtContent11.setOnLongClickListener(longListener);
		   		convertView.setTag(holder11);
	    		break;	
	    	case TYPE_12:	
	    		convertView = inflater.inflate(R.layout.mlist_item12, parent,
	    				false);	
	    		viewHolder12 holder12 = new viewHolder12();
	    		// TYPE_12 likewise only inflates and caches its view; the fill phase has no work
	    		// for it.
	    		holder12.txt12       		= (TextView) convertView.findViewById(R.id.txt12);
	    		convertView.setTag(holder12);
	    		break;	
	    		
	    	}

	    } else {
	    	// ListView only hands back a convertView from the bin of the same type, so each cast
	    	// matches the holder stored when that row was created.
	    	switch (type) {
	    	case TYPE_1:
	    		holder1 = (viewHolder1) convertView.getTag();
	    		break;
	    	case TYPE_2:
	    		holder2 = (viewHolder2) convertView.getTag();
	    		break;
	    	case TYPE_3:
	    		holder3 = (viewHolder3) convertView.getTag();
	    		break;
	    	case TYPE_4:
	    		holder4 = (viewHolder4) convertView.getTag();
	    		break;
	    	case TYPE_5:
	    		holder5 = (viewHolder5) convertView.getTag();
	    		break;	
	    	case TYPE_6:
	    		holder6 = (viewHolder6) convertView.getTag();
	    		break;
	    	case TYPE_7:
	    		holder7 = (viewHolder7) convertView.getTag();
	    		break;
	    	case TYPE_8:
	    		viewHolder8 holder8 = (viewHolder8) convertView.getTag();
	    		break;			
	    	case TYPE_9:
	    		holder9 = (viewHolder9) convertView.getTag();
	    		break;
	    	case TYPE_10:
	    		holder10 = (viewHolder10) convertView.getTag();
	    		break;
	    	case TYPE_11:
	    		holder11 = (viewHolder11) convertView.getTag();
	    		break;	
	    	case TYPE_12:
	    		viewHolder12 holder12 = (viewHolder12) convertView.getTag();
	    		break;	
	    	}
	    }
	    
		// Fill phase: every branch starts with hideTime so that runs of messages from the same
		// minute show a single time header.
		switch (type) {
		case TYPE_1:
    		hideTime(holder1.lastTime1, position,m.getSend_at());
    		holder1.txtTip1.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));

    		String content1 = m.getContent();
			// Content holding an anchor tag is rendered as HTML; anything else goes through emoji
			// parsing.
			if(content1.contains("<a") && content1.contains("</a>")){
				if(content1.contains("<LINK") && content1.contains("</LINK>")){
					// The +6 skips the six characters of "<LINK>". Example: "Track <a
					// href='x'>here</a><LINK>u1</LINK>" gives the tag "u1" and the text "Track <a
					// href='x'>here</a>".
					holder1.CheckInfo.setTag(content1.substring(content1.indexOf("<LINK>")+6, content1.indexOf("</LINK>")));
					content1 = content1.substring(0,content1.indexOf("<LINK>"));
					holder1.CheckInfo.setVisibility(View.VISIBLE);
					holder1.checkInfo_line.setVisibility(View.VISIBLE);
				}else{
					holder1.CheckInfo.setVisibility(View.GONE);
					holder1.checkInfo_line.setVisibility(View.GONE);
				}
				holder1.txtContent1.setText(Html.fromHtml(content1));
				// LinkMovementMethod makes the rendered anchors clickable inside the TextView.
				holder1.txtContent1.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				// Emoji codes are turned into unicode first, and the expression parser then builds
				// a spannable with the matching images.
				String unicode = EmojiParser.getInstance(mContext).parseEmoji(m.getContent());
	            SpannableString ss = ParseEmojiMsgUtil.getExpressionString(mContext, unicode, 0);
	    		holder1.txtContent1.setText(ss);
	    		holder1.CheckInfo.setVisibility(View.GONE);
	    		holder1.checkInfo_line.setVisibility(View.GONE);
			}
    		
    		// Tags the text again with the current message so that a long-press delete removes
    		// this row's message, not the one the recycled row first showed.
    		holder1.txtContent1.setTag(m);
    		imageLoader.displayImage(usericon, holder1.imgUser1,options);
    		// Replaces the iconListener attached at creation with one that opens the profile for
    		// this id.
    		setAvatarOnclicklistener(holder1.imgUser1,tid);
			break;
		case TYPE_2:
    		hideTime(holder2.lastTime2, position,m.getSend_at());
    		holder2.txtTip2.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));
    		
    		String unicode = EmojiParser.getInstance(mContext).parseEmoji(m.getContent());

            SpannableString ss = ParseEmojiMsgUtil.getExpressionString(mContext, unicode, 0);
    		holder2.txtContent2.setText(ss);
    		//发送状态
    		holder2.msgImg.setOnClickListener(iconListener);
    		holder2.msgImg.setTag(position);
    		
    		// Status 0 shows only the progress bar, -1 shows only the tappable retry image, and 1
    		// hides both.
    		if(m.getMsg_status()==0){ //0 发送中 1 发送成功 -1 发送失败
    			holder2.msgImg.setVisibility(View.GONE);
    			holder2.msgBar.setVisibility(View.VISIBLE);
    		}else if(m.getMsg_status()==-1){
    			holder2.msgImg.setVisibility(View.VISIBLE);
    			holder2.msgBar.setVisibility(View.GONE);
    		}else if(m.getMsg_status()==1){
    			holder2.msgImg.setVisibility(View.GONE);
    			holder2.msgBar.setVisibility(View.GONE);
    		}
    		
    		holder2.txtContent2.setTag(m);
    		imageLoader.displayImage(usericon, holder2.imgUser2,options);
    		// Own messages open the current user's own target rather than the one stored in tid.
    		setAvatarOnclicklistener(holder2.imgUser2,Account.getUser_Id(mContext));
			break;
		case TYPE_3:
    		hideTime(holder3.lastTime3, position,m.getSend_at());
    		holder3.txtTip3.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));
    		
    		imageLoader.displayImage(usericon, holder3.imgUser3,options);
    		// The anonymous listener can only capture a final local, so the holder is copied into
    		// one.
    		final viewHolder3 finalHolder3 = holder3;
    		// Received pictures are fetched with "?source=2" appended to the stored address; the
    		// listener then resizes the view to the loaded bitmap.
    		imageLoader.displayImage(m.getContent()+"?source=2", holder3.imgContent3,options, new SimpleImageLoadingListener() {
    			 @Override
    	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    	                super.onLoadingComplete(imageUri, view, loadedImage);
    	               // Runs after every completed load, cache hits included, so recycled rows
    	               // are always resized to the current picture.
    	               fitWidth(loadedImage,finalHolder3.imgContent3);
    	            	
    	            }
    			});

    		holder3.imgContent3.setTag(m.getContent());
    		// Sets the MessageModel tag again, since the pager and the delete popup both read it.
    		holder3.llImgContent3.setTag(m);
    		
    		setAvatarOnclicklistener(holder3.imgUser3,tid);		
			break;
		case TYPE_4:
    		hideTime(holder4.lastTime4, position,m.getSend_at());	
    		holder4.txtTip4.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));
    		
    		imageLoader.displayImage(usericon, holder4.imgUser4,options);
    		
    		final viewHolder4 finalHolder = holder4;
    		imageLoader.displayImage(m.getContent().indexOf("file:///")>-1?m.getContent() :(m.getContent()+"?source=2"), holder4.imgContent4,options, new SimpleImageLoadingListener() {
    			 @Override
    	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    	                super.onLoadingComplete(imageUri, view, loadedImage);
    	               fitWidth(loadedImage,finalHolder.imgContent4);
    	            	
    	            }
    			});
    		// Same retry wiring as the text rows; iconListener tells the two apart by view id.
    		holder4.msgImg.setOnClickListener(iconListener);
    		holder4.msgImg.setTag(position);
    		
    		if(m.getMsg_status()==0){ //0 发送中 1 发送成功 -1 发送失败
    			holder4.msgImg.setVisibility(View.GONE);
    			holder4.msgBar.setVisibility(View.VISIBLE);
    		}else if(m.getMsg_status()==-1){
    			holder4.msgImg.setVisibility(View.VISIBLE);
    			holder4.msgBar.setVisibility(View.GONE);
    		}else if(m.getMsg_status()==1){
    			holder4.msgImg.setVisibility(View.GONE);
    			holder4.msgBar.setVisibility(View.GONE);
    		}
    		
    		// The image view keeps the raw content string while the container keeps the whole
    		// message.
    		holder4.imgContent4.setTag(m.getContent());    
    		holder4.llImgContent4.setTag(m);
    		setAvatarOnclicklistener(holder4.imgUser4,Account.getUser_Id(mContext));
			break;
		case TYPE_5:
    		hideTime(holder5.lastTime5, position,m.getSend_at());
    		// As at creation, the single-item case guarantees index 0.
    		MContent mc = m.getmContents().get(0);
    		holder5.txtTip5.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));
    	    holder5.txtTitle5.setText(mc.getTitle());
    		imageLoader.displayImage(mc.getPicurl(), holder5.imgContent5,options2);
    		// Re-tagged because the click listener was bound when the row was created, possibly
    		// for another message.
    		holder5.layout5.setTag(mc.getUrl());
    		
    		holder5.txtDescription5.setText(mc.getDescription());
			break;
		case TYPE_6:
    		hideTime(holder6.lastTime6, position,m.getSend_at());
    		// TYPE_6 means at least two items: index 0 is the cover and the rest become sub-rows.
    		ArrayList<MContent>  listmc = m.getmContents();
    		holder6.txtTip6.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));
     		// The cover opens the first item's URL through listener.
     		holder6.imgContent6.setTag(listmc.get(0).getUrl());

    		imageLoader.displayImage(listmc.get(0).getPicurl(), holder6.imgContent6,options2);
    		holder6.imgContent6_tv.setText(listmc.get(0).getTitle());

    		// The sub-items after the cover (layout6's first child) are built again when the row,
    		// a recycled view, shows another message.
    		if(holder6.layout6.getTag()!=m){
    			// removeViews(1, count - 1) keeps child 0, the cover, and drops the previous
    			// message's sub-rows; with only the cover present the count is 0 and nothing is
    			// removed.
    			holder6.layout6.removeViews(1, holder6.layout6.getChildCount() - 1);
	    		// Example: 4 content items give i = 1..3, so three sub-rows, each tagged with its
	    		// own URL for listener.
	    		for(int i=1;i < listmc.size();i++){
	    			View subview = inflater.inflate(R.layout.mlist_subitem, null);
	    			TextView tv = (TextView) subview.findViewById(R.id.subtxtContent);
	    			ImageView iv = (ImageView) subview.findViewById(R.id.subimgContent);
	    			imageLoader.displayImage(listmc.get(i).getPicurl(), iv,options);
	    			tv.setText(listmc.get(i).getTitle());
	    			subview.setTag(listmc.get(i).getUrl());
	        		subview.setOnClickListener(listener);
	    			holder6.layout6.addView(subview);
	    		}
	    		// Marks the layout with this message so that rebinding the same message skips the
	    		// rebuild.
	    		holder6.layout6.setTag(m);
    		}
			break;
		case TYPE_7:
    		hideTime(holder7.lastTime7, position,m.getSend_at());
    		holder7.txtTip7.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));
    		MContent mc0 = m.getmContents().get(0);
    		holder7.txtTitle7.setText(mc0.getTitle());
    		// txtTip7 holds the formatted timestamp while txtDate7 holds the date form of the same
    		// send time.
    		holder7.txtDate7.setText(DateTimeHelp.getInstance().getDate(m.getSend_at()));

    		// The template description is HTML and is rendered with its markup.
    		holder7.txtDescription7.setText(Html.fromHtml(mc0.getDescription()));
    		holder7.layout7.setTag(m);
			break;
		case TYPE_9:
			hideTime(holder9.lastTime9, position,m.getSend_at());
			
    		holder9.txtTip9.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));
    		
			try {
				// Content is a JSON object with "question" and "answer"; a missing key throws
				// JSONException and stops the rest of this block.
				JSONObject obj = new JSONObject(m.getContent());
				holder9.txtContent9.setText(obj.getString("question"));
				// Clearing the generated buttons first prevents duplicates when a recycled row is
				// filled again.
				holder9.layoutBtns9.removeAllViews();
				// The answer value is read as a string and parsed again as an array.
				JSONArray array = new JSONArray(obj.getString("answer"));
				
				// An empty answer list hides the whole answer area.
				if(array.length()<=0){
					holder9.rlAnswer9.setVisibility(View.GONE);
				}else{
					holder9.rlAnswer9.setVisibility(View.VISIBLE);
				}
				
				// Example: answers ["A","B","C"] put "A" on btnAns1 and add two generated buttons,
				// "B" and "C".
				for(int i = 0;i < array.length();i++){
					if(i == 0){
						holder9.btnAns1.setText((String)array.get(i));
						TrueWordOnclickEntity toe = new TrueWordOnclickEntity();
						// Source falls back to "system" here, while the TYPE_10 and TYPE_11 rows
						// fall back to "self".
						toe.setSource(obj.has("source")?obj.getString("source"):"system");
						toe.setAnswer((String)array.get(i));
						holder9.btnAns1.setTag(toe);
						holder9.btnAns1.setOnClickListener(answerListener);
						holder9.layoutAns1.setVisibility(View.VISIBLE);
					}else{
						TrueWordOnclickEntity toe = new TrueWordOnclickEntity();
						toe.setSource(obj.has("source")?obj.getString("source"):"system");
						toe.setAnswer((String)array.get(i));
						holder9.layoutBtns9.addView(getButton(toe));
					}
				}
			} catch (JSONException e) {
				// On a parse error the stack trace is printed and the row keeps whatever the steps
				// before the failure had set.
				e.printStackTrace();
			}
	    	break;
		case TYPE_10:
			hideTime(holder10.lastTime10, position,m.getSend_at());
			
    		holder10.txtTip10.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));
    		
			try {
				JSONObject obj = new JSONObject(m.getContent());
				// The question is placed on its own line between a fixed lead-in and a fixed
				// closing line.
				String text = "我们来玩真心话吧:\n" + obj.getString("question") + "\n我先回答";
				holder10.txtContent10.setText(text);
				imageLoader.displayImage(usericon, holder10.imgUser10,options);
				holder10.layoutBtns10.removeAllViews();
				JSONArray array = new JSONArray(obj.getString("answer"));
				
				if(array.length()<=0){
					holder10.rlAnswer10.setVisibility(View.GONE);
				}else{
					holder10.rlAnswer10.setVisibility(View.VISIBLE);
				}
				
				for(int i = 0;i < array.length();i++){
					if(i == 0){
						holder10.btnAns1.setText((String)array.get(i));
						TrueWordOnclickEntity toe = new TrueWordOnclickEntity();
						// Apart from the "self" fallback and the wrapped text, this loop builds
						// the buttons the same way as TYPE_9.
						toe.setSource(obj.has("source")?obj.getString("source"):"self");
						toe.setAnswer((String)array.get(i));
						holder10.btnAns1.setTag(toe);
						holder10.btnAns1.setOnClickListener(answerListener);
						holder10.layoutAns1.setVisibility(View.VISIBLE);
					}else{
						TrueWordOnclickEntity toe = new TrueWordOnclickEntity();
						toe.setSource(obj.has("source")?obj.getString("source"):"self");
						toe.setAnswer((String)array.get(i));
						holder10.layoutBtns10.addView(getButton(toe));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			holder10.txtContent10.setTag(m);
    		// Own subject cards open the current user's target; received ones in TYPE_11 use tid
    		// instead.
    		setAvatarOnclicklistener(holder10.imgUser10,Account.getUser_Id(mContext));
			break;
		case TYPE_11:
			hideTime(holder11.lastTime11, position,m.getSend_at());
			
    		holder11.txtTip11.setText(DateTimeHelp.getInstance().formatTimeStamp(m.getSend_at()));
    		
			try {
				JSONObject obj = new JSONObject(m.getContent());
				String text = "我们来玩真心话吧:\n" + obj.getString("question") + "\n我先回答";
				holder11.txtContent11.setText(text);
				imageLoader.displayImage(usericon, holder11.imgUser11,options);
				holder11.layoutBtns11.removeAllViews();
				JSONArray array = new JSONArray(obj.getString("answer"));
				
				if(array.length()<=0){
					holder11.rlAnswer11.setVisibility(View.GONE);
				}else{
					holder11.rlAnswer11.setVisibility(View.VISIBLE);
				}
				
				for(int i = 0;i < array.length();i++){
					if(i == 0){
						holder11.btnAns1.setText((String)array.get(i));
						TrueWordOnclickEntity toe = new TrueWordOnclickEntity();
						toe.setSource(obj.has("source")?obj.getString("source"):"self");
						toe.setAnswer((String)array.get(i));
						holder11.btnAns1.setTag(toe);
						holder11.btnAns1.setOnClickListener(answerListener);
						holder11.layoutAns1.setVisibility(View.VISIBLE);
					}else{
						TrueWordOnclickEntity toe = new TrueWordOnclickEntity();
						toe.setSource(obj.has("source")?obj.getString("source"):"self");
						toe.setAnswer((String)array.get(i));
						holder11.layoutBtns11.addView(getButton(toe));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			holder11.txtContent11.setTag(m);
    		setAvatarOnclicklistener(holder11.imgUser11,tid);
			break;
		case TYPE_12:
			break;
		}
		return convertView;

	}

	/**
	 * Expects a URL string tag; a null tag or a string that fails RuleUtil.isValidUrl does
	 * nothing.
	 */
	public View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getTag()!=null){
				String url = (String) v.getTag();
		    	if(RuleUtil.isValidUrl(url)){
					Intent intent = new Intent(mContext, MessageWebActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("pid", tid);
					mContext.startActivity(intent);
		    	}
			}
		}
	};
	
	/**
	 * Builds a new popup on every call and returns its delete item so the caller can tag it with
	 * the message id.
	 */
	private View initPopupWindow() {
		View view = inflater.inflate(R.layout.popup_window3, null);
		TextView menuMsgDelete = (TextView) view.findViewById(R.id.menuMsgDelete);
		menuMsgDelete.setOnClickListener(longMenulistener);
		popuWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		WindowManager wm = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)); 
        // Screen width in pixels, e.g. 1080 gives a popup 270 wide.
        int width = wm.getDefaultDisplay().getWidth(); 
		popuWindow.setWidth((int)(width*0.25));  //弹出框宽度为屏幕宽度的四分之一
		// Outside touches and focus let a tap elsewhere or the back key dismiss the popup;
		// PopupWindow needs a background drawable for outside touches to dismiss it.
		popuWindow.setOutsideTouchable(true);
		popuWindow.update();
		popuWindow.setBackgroundDrawable(new BitmapDrawable());
		popuWindow.setFocusable(true);
		return menuMsgDelete;
	}

	/**
	 * PopupWindow长按显示
	 */
	public View.OnLongClickListener longListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(final View v) {
			// The BitmapDrawable set inside initPopupWindow is replaced here by ColorDrawable(0),
			// which is fully transparent.
			View delMenu = initPopupWindow(); 
			ColorDrawable cd = new ColorDrawable(0);
			popuWindow.setBackgroundDrawable(cd);
			// Shifts right by a tenth of the anchor width and up by its height so the menu
			// overlaps the anchor, e.g. a 400x120 view gives offsets 40 and -120.
			popuWindow.showAsDropDown(v, (int) (v.getWidth() * 0.1), -v.getHeight());
			// Every view that registers this listener carries a MessageModel tag, and its id
			// passes to the delete item.
			delMenu.setTag(((MessageModel) v.getTag()).getId());
			// Returning true consumes the long press, so a click listener on the same view does
			// not also fire.
			return true;
		}
	};
	
	/**
	 * PopupWindow功能选项监听
	 */
	public View.OnClickListener longMenulistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.menuMsgDelete:
				popuWindow.dismiss();
				MessageModel mm;
				// The size is read once; the loop breaks right after removing, so the stale size
				// and the shifted indices are never used.
				int l = dataList.size();
				for(int i = 0; i<l;i++){
					mm = dataList.get(i);
					if(mm.getId() == (Integer)v.getTag()){
						// The database row goes first, then the list entry, followed by a refresh
						// and the changeType flag.
						MessageDBManager.getInstance(mContext).deleteOne(mm.getId()+"", myid,tid);
						dataList.remove(i);
						notifyDataSetChanged();
						setChangeType(1);
						break;
					}
				}
				break;
			}

		}

	};
	
	/**
	 * The tag is the URL cut out of the LINK block in a TYPE_1 message; untagged rows do nothing.
	 */
	public View.OnClickListener infoListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getTag()!=null){
				final String url = (String) v.getTag();
				final Intent intent = new Intent(mContext,MessageWebActivity.class);
				intent.putExtra("title", "快递详情");
				intent.putExtra("url", url);
				mContext.startActivity(intent);
			}
			
		}
	};
	
	/**
	 * Also attached to avatars at creation, but only the msg_img and msg_img4 ids act; any other
	 * id falls to default.
	 */
	public View.OnClickListener iconListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.msg_img:{
				// Position tag set in the fill phase of the TYPE_2 row.
				int position = (Integer)v.getTag();
				// Setting status 0 and refreshing swaps the retry image for the progress bar
				// before sending begins.
				dataList.get(position).setMsg_status(0);
				notifyDataSetChanged();
				
				new Thread(new Runnable() {
					
					// Captured on the UI thread when the Runnable is built, before the thread
					// starts.
					private MessageModel msg = dataList.get(position);
					
					@Override
					public void run() {
						// The blocking send runs off the UI thread; UserSDK gets no handler on
						// this path.
						UserSDK user = new UserSDK(mContext, null);
						boolean status = user.sendMessageForText(msg);
						// 1 on success, -1 on failure, so the next refresh shows either nothing or
						// the retry image.
						msg.setMsg_status(status?1:-1);
						MessageDBManager.getInstance(mContext).updateMsg(msg);
						// The list refresh is asked for through handler message 154 instead of
						// touching the adapter from this thread.
						ProviderMessageActivity pm = (ProviderMessageActivity)mContext;
						pm.myhandler.sendEmptyMessage(154);
					}
				}).start();
				
				break;
			}
			case R.id.msg_img4:{
				int position4 = (Integer)v.getTag();
				dataList.get(position4).setMsg_status(0);
				notifyDataSetChanged();
				
				// The picture resend starts no thread here; the activity's handler is handed to
				// UserSDK.
				ProviderMessageActivity pm = (ProviderMessageActivity)mContext;
				UserSDK user = new UserSDK(mContext, pm.myhandler);
				user.sendMessageForPic(dataList.get(position4));
				break;
			}
			default:
				break;
			}
			
		}
	};

	/**
	 * The tag is a MessageModel whose content is the picture address; every picture message of
	 * this conversation is loaded so the pager can swipe through them.
	 */
	public View.OnClickListener piclistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getTag()!=null){
				ArrayList<String[]> listPic = MessageDBManager.getInstance(mContext).getPicMsg(myid, tid);
				final String imgUrl =((MessageModel) v.getTag()).getContent();
				// 找不到时index为列表长度
				int index;
				for(index=0;index < listPic.size();index++){
					// An entry matches when its first element contains the tapped address as a
					// substring.
					if(listPic.get(index)[0].indexOf(imgUrl)>-1){
						break;
					}
				}
				
				final Intent intent = new Intent(mContext,ImgViewPagerActivity.class);
				// The whole list and the start index go to the pager.
				intent.putExtra("al", listPic);
				intent.putExtra("index", index);
				mContext.startActivity(intent);
			}
			
		}
	};
	
	/**
	 * Only btn_ans1 is handled; its TrueWordOnclickEntity goes to the activity handler as message
	 * 156.
	 */
	public View.OnClickListener answerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_ans1:
				TrueWordOnclickEntity ans =(TrueWordOnclickEntity)v.getTag();
					
				Message msg = new Message();
				msg.what = 156;
				msg.obj = ans;
				((ProviderMessageActivity)mContext).myhandler.sendMessage(msg);
					
				break;
			}
		}
	};
	
	/**
	 * Holders cache findViewById results so that recycled rows skip the view lookups.
	 */
	private class viewHolder1 {
		LinearLayout lastTime1;
		RelativeLayout layout1;
		TextView txtTip1;
		CircleImageView imgUser1;
		TextView txtContent1;
		RelativeLayout CheckInfo; 
		TextView checkInfo_line; 
	}
	/**
	 * msgBar and msgImg show the send state of the user's own text.
	 */
	private class viewHolder2 {
		LinearLayout lastTime2;
		RelativeLayout layout2;
		TextView txtTip2;
		CircleImageView imgUser2;
		TextView txtContent2;
		ProgressBar msgBar;
		ImageView msgImg;
	}
	private class viewHolder3 {
		LinearLayout lastTime3;
		RelativeLayout layout3;
		TextView txtTip3;
		CircleImageView imgUser3;
		LinearLayout llImgContent3;
		ImageView imgContent3;
	}
	/**
	 * Adds send-state views to the received-picture fields so that own pictures can be resent.
	 */
	private class viewHolder4 {
		LinearLayout lastTime4;
		RelativeLayout layout4;
		TextView txtTip4;
		CircleImageView imgUser4;
		LinearLayout llImgContent4;
		ImageView imgContent4;
		ProgressBar msgBar;
		ImageView msgImg;
	}
	private class viewHolder5 {
		LinearLayout lastTime5;
		LinearLayout layout5;
		TextView txtTip5;
		TextView txtTitle5;
		ImageView imgContent5;
		TextView txtDescription5;
		TextView txtDate5;
	}
	/**
	 * layout6 holds the cover as child 0 followed by generated sub-rows, and its tag records which
	 * message built them.
	 */
	private class viewHolder6 {
		LinearLayout lastTime6;
		LinearLayout layout6;
		TextView txtTip6;
		ImageView imgContent6;
		TextView imgContent6_tv;
	}
	private class viewHolder7 {
		LinearLayout lastTime7;
		LinearLayout layout7;
		TextView txtTip7;
		TextView txtTitle7;
		TextView txtDescription7;
		TextView txtDate7;
	}	
	private class viewHolder8 {
		TextView txtContent8;
	}	
	
	/**
	 * btnAns1 shows the first answer and layoutBtns9 holds generated buttons for the rest.
	 */
	private class viewHolder9{
		LinearLayout lastTime9;
		LinearLayout layout9;
		RelativeLayout rLayout9;
		LinearLayout rlAnswer9;
		RelativeLayout layoutAns1;
		LinearLayout layoutBtns9;
		TextView txtTip9;
		CircleImageView imgUser9;
		TextView txtContent9;
		Button btnAns1;
	}
	
	private class viewHolder10{
		LinearLayout lastTime10;
		LinearLayout layout10;
		RelativeLayout rLayout10;
		RelativeLayout rlAnswer10;
		RelativeLayout layoutAns1;
		LinearLayout layoutBtns10;
		TextView txtTip10;
		CircleImageView imgUser10;
		TextView txtContent10;
		Button btnAns1;
	}
	
	private class viewHolder11{
		LinearLayout lastTime11;
		LinearLayout layout11;
		RelativeLayout rLayout11;
		RelativeLayout rlAnswer11;
		RelativeLayout layoutAns1;
		LinearLayout layoutBtns11;
		TextView txtTip11;
		CircleImageView imgUser11;
		TextView txtContent11;
		Button btnAns1;
	}
	
	private class viewHolder12 {
		TextView txt12;
	}	
	
	/**
	 * Reads 1 once any message has been deleted through the popup, otherwise 0.
	 */
	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}
	
	/**
	 * Hides the time header when the previous message falls in the same whole minute. send_at is
	 * parsed as milliseconds and divided by 60000: 120000 and 150000 both give 2, so it is hidden;
	 * 120000 and 185000 give 2 and 3, so it is shown.
	 */
	private void hideTime(LinearLayout laout, int position, String send_at) {
		// The first row always shows its time.
		if(position > 0 && dataList.get(position - 1) != null) {
			String last_send_at = dataList.get(position - 1).getSend_at();
			if((Long.parseLong(last_send_at)/60000 - (Long.parseLong(send_at)/60000)) == 0) {
				laout.setVisibility(View.GONE);
			} else {
				laout.setVisibility(View.VISIBLE);
			}
		} else {
			laout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds a full-width answer button with 20dp side margins and 7dp top margin for the second
	 * and later answers.
	 */
	private Button getButton(TrueWordOnclickEntity toe){
		Button btn = new Button(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(DensityUtil.dip2px(mContext,20), DensityUtil.dip2px(mContext,7), DensityUtil.dip2px(mContext,20), 0);
		btn.setLayoutParams(lp);
		btn.setBackgroundResource(R.drawable.activity_trueword_radius);
		btn.setText(toe.getAnswer());
		// A plain float size is taken in sp.
		btn.setTextSize(14);
		btn.setGravity(Gravity.CENTER);
		btn.setTag(toe);
		btn.setPadding(DensityUtil.dip2px(mContext,12), DensityUtil.dip2px(mContext,12), DensityUtil.dip2px(mContext,12), DensityUtil.dip2px(mContext,12));
		// Sends the same message 156 as answerListener, so generated buttons and btnAns1 behave
		// alike.
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				TrueWordOnclickEntity ans =(TrueWordOnclickEntity)v.getTag();
				Message msg = new Message();
				msg.what = 156;
				msg.obj = ans;
				((ProviderMessageActivity)mContext).myhandler.sendMessage(msg);
				
			}
		});
		
		return btn;
	}
	
	/**
	 * Scales the longer side to 150dp and the other side by the bitmap's ratio. Example with 150dp
	 * = 300px: 800x400 gives 300x150; 300x600 gives 150x300; a square image takes the else branch
	 * and gives 300x300.
	 */
	private void fitWidth(Bitmap bitmap, ImageView imageView){
		int orgWid = bitmap.getWidth();
		int orgHeight = bitmap.getHeight();
		
		int newWid,newHeight;
		if(orgWid > orgHeight){
			newWid = DensityUtil.dip2px(mContext,150);
			newHeight = (int) (newWid/(double)orgWid*orgHeight);
		}else{
			newHeight = DensityUtil.dip2px(mContext,150);
			newWid = (int) (newHeight/(double)orgHeight*orgWid);
		}
		
		// LinearLayout params fit because both picture views sit inside LinearLayout containers.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(newWid, newHeight);
		imageView.setLayoutParams(params);
	}
	
	/**
	 * What a tap opens depends on the activity's tmold: 1 opens a member web page, 2 opens the
	 * provider detail screen, and any other value does nothing.
	 */
	private void setAvatarOnclicklistener(ImageView img, final String id) {
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds a member page address from the given id plus the current user's id and
				// opens it in MessageWebActivity with pid "0", using request code 1.
				if(mContext != null && ((ProviderMessageActivity) mContext).tmold == 1) {
					StringBuffer _my_homepage_url = new StringBuffer();
					_my_homepage_url.append("http://sns.portal.example");
					_my_homepage_url.append("/member/");
					_my_homepage_url.append(id);
					_my_homepage_url.append("?owner=1&userid=");
					_my_homepage_url.append(Account.getUser_Id(mContext));
					Intent _my_homepage_intent = new Intent(mContext, MessageWebActivity.class);
					_my_homepage_intent.putExtra("url", _my_homepage_url.toString());
					_my_homepage_intent.putExtra("pid", "0");
					((ProviderMessageActivity)mContext).startActivityForResult(_my_homepage_intent, 1);
					return;
				}
				// Passes a ProviderModel holding only the pid to the detail screen as the
				// serializable "pm" extra.
				if(mContext != null && ((ProviderMessageActivity) mContext).tmold == 2) {
					ProviderModel pm = new ProviderModel();
					pm.setPid(id);
					Intent intent = new Intent(mContext, ProviderDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("pm", pm);
					intent.putExtras(bundle);
					((ProviderMessageActivity)mContext).startActivityForResult(intent, 1);
					return;
				}
			}
		});
	}
	
}
