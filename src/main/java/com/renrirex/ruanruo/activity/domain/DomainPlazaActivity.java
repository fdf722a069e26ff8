/*
 * Shows one domain's question feed, fetched from RenrirexApi.getDomainQuestions in pages of 10 and
 * shown by DomainPlazaAdapter in an XListView with pull-to-refresh and load-more. All network
 * replies arrive in one HttpResponseHandler, which branches on the ordinal of the RenrirexApi.Url
 * that was called: follow, delete or fetch. Child screens for publishing, answering, question
 * detail, domain info and domain management are started for a result, and onActivityResult edits
 * the adapter's rows in place rather than reloading the feed. The paging offset current_item and
 * the net-added counter pushQuestions are shared by the fetch reply, the delete reply and the
 * result handling, and pushQuestions goes back to the caller when the screen closes.
 */
package com.renrirex.ruanruo.activity.domain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.event.ManageMyDomainActivity;
import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.QuestionDetailActivity;
import com.renrirex.ruanruo.activity.renrirex.Answer;
import com.renrirex.ruanruo.activity.renrirex.PublishQuestionActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.DomainPlazaAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.info.InvitedUserInfo;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.TopAnswerInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for three kinds of event: button and dialog clicks through View.OnClickListener, refresh
 * and load-more through IXListViewListener, and taps inside list rows through
 * HasImgItemClicListener.
 */
public class DomainPlazaActivity extends Activity implements View.OnClickListener,
        XListView.IXListViewListener, HasImgItemClicListener {

    /**
     * Both views belong to the delete-confirmation dialog layout that init inflates, not to the
     * activity layout.
     */
    private TextView cancle, confirm;
    /**
     * The list given to the adapter's constructor; onImgItemclick reads rows from it by position.
     */
    private List<RenriRexInfo> data;
    private Dialog dialog;
    private View dialog_layout;
    /**
     * Offset of the next page to request. It grows by the size of each page received and drops by
     * one for each deleted row. For example, after pages of 10 and 10 it is 20, so the next
     * load-more asks from 20. onRefresh sets it back to 0, and a successful reply at offset 0
     * clears the list before adding rows.
     */
    private int current_item = 0;
    public DomainPlazaAdapter lukouadapter;
    private XListView listview;
    /**
     * Row chosen for deletion when the confirm dialog opens; the confirm click and the delete
     * reply both read it.
     */
    private int select_item;
    /**
     * Comes from the domain JSON or from the notice extra and stays 0 when neither sets it; the
     * ask button refuses to open the publish screen unless it is above 0.
     */
    private long domainId;
    /**
     * Sent back to the caller as the "isFollowed" extra when the screen closes.
     */
    private boolean isFollowed;
    /**
     * Request code for PublishQuestionActivity; its result inserts the new question at the top of
     * the list.
     */
    public final int RenriRexFragmentRequestCode = 99;
    /**
     * The first reply with code 3 shows the empty-domain message, and every later one shows the
     * no-more message.
     */
    private boolean firstLoadMore = true;
    /**
     * One handler serves every request this screen makes, and showUnreadCount also uses it to hide
     * the banner after a delay. Each branch treats "_c" equal to 1 as success.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void onError(int url, Throwable e) {
            // The loading dialog is created in init before the first request, so it exists by the
            // time any reply arrives.
            if (loading.isShowing()) {
                loading.dismiss();
            }
            // Only the fetch starts the list's refresh or load-more indicator, so only its failure
            // needs onLoad to stop it.
            if (url == RenrirexApi.Url.getDomainQuestions.ordinal()) {
                onLoad();
            }
            super.onError(url, e);
        }

        @Override
        public void onSuccess(int url, String ret) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
            if (url == RenrirexApi.Url.followDomain.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        // A successful follow hides the banner if it is showing.
                        if (isKnowLayout.getVisibility() == View.VISIBLE) {
                            isKnowLayout.setVisibility(View.GONE);
                        }
                        fromDomainInfo.setFollowed(true);
                        isFollowed = true;
                        // The follower count is raised locally, so the copy of fromDomainInfo that
                        // goes to DomainInfoActivity or into the saved state carries the new
                        // number.
                        fromDomainInfo.setFollowerCount(fromDomainInfo
                                .getFollowerCount() + 1);
                        questionOrFollow
                                .setImageResource(R.drawable.btn_tiwen);
                        Toast.makeText(DomainPlazaActivity.this, "已关注", Toast.LENGTH_SHORT).show();
                    } else {
                    	Toast.makeText(DomainPlazaActivity.this, "关注失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A successful delete removes the row at select_item. The offset drops by one because
            // the server's list is now one shorter: with 20 rows loaded and one deleted, the next
            // load-more asks from 19. pushQuestions also drops by one and reaches the caller as
            // "push".
            if (url == RenrirexApi.Url.deleteQuestion.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        pushQuestions = pushQuestions - 1;
                        current_item = current_item - 1;
                        lukouadapter.getListData().remove(select_item);
                        lukouadapter.notifyDataSetChanged();
                        fromDomainInfo.setQuestionCount(fromDomainInfo
                                .getQuestionCount() - 1);
                        // For the user's own domain, the updated question count is copied into
                        // RenrirexContext, which other screens read.
                        if(isMine){
                    		if(fromDomainInfo != null){
                    			RenrirexContext.setDomainInfo(fromDomainInfo);
								
							}
                   		 }
                        Toast.makeText(DomainPlazaActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    } else {
                    	Toast.makeText(DomainPlazaActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (url == RenrirexApi.Url.getDomainQuestions.ordinal()) {
            	// On the owner's feed with unread questions pending, each fetch reply passes
            	// setUnreadDomainQuestionCount(true) to RenrirexContext before the body is parsed,
            	// whatever the reply's code.
            	if (isMine && RenrirexContext.getUnreadDomainQuestionCount() > 0) {
            		 RenrirexContext.setUnreadDomainQuestionCount(true);
            	}
            	
                LogUtil.i("==- utils::" + ret);
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        List<RenriRexInfo> questions = new ArrayList<RenriRexInfo>();
                        // Optional keys fall back to defaults, but content is read with getString.
                        // A question without content throws JSONException, which is caught below,
                        // so none of that page's rows are added; onLoad still runs.
                        JSONArray json_questions = new JSONArray(result.getJSONArray("questions").toString());
                        for (int i = 0; i < json_questions.length(); i++) {
                            JSONObject object = json_questions.getJSONObject(i);
                            RenriRexInfo item = new RenriRexInfo();
                            ArrayList<String> pics = new ArrayList<>();
                            ArrayList<TopAnswerInfo> temps = new ArrayList<>();
                            item.setActiveSeconds(object.optInt("activeSeconds", 0));
                            item.setAnonymous(object.optBoolean("anonymous", false));
                            item.setAnswerCount(object.optInt("answerCount", 0));
                            item.setContent(object.getString("content"));
                            item.setCreateTime(object.optLong("createTime", 0));
                            item.setGender(object.optInt("gender", 0));
                            item.setLat(object.optDouble("lat", 0));
                            item.setLng(object.optDouble("lng", 0));
                            item.setNickName(object.optString("nickName", "renrirex"));
                            // pics is set in both branches, so every row gets a list, empty when
                            // the key is absent.
                            if (object.has("pics")) {
                                JSONArray array = new JSONArray(object.getJSONArray("pics").toString());
                                for (int index = 0; index < array.length(); index++) {
                                    String url1 = array.getString(index);
                                    pics.add(url1);
                                }
                                item.setPics(pics);

                            } else {
                                item.setPics(pics);

                            }
                            item.setPortrait(object.optString("portrait", ""));
                            item.setQuestionId(object.optLong("questionId", 0));
                            item.setUserid(object.optLong("userId", 0));
                            item.setVisibility(object.optInt("visibility", 0));

                            // link and poi are read back as JSON text with optString and parsed
                            // again into LinkInfo and PoiInfo; when either key is absent that
                            // field is left unset.
                            if (object.has("link")) {
                                JSONObject jb = new JSONObject(object.optString("link", ""));
                                LinkInfo link = new LinkInfo();
                                link.title = jb.optString("title", "");
                                link.url = jb.optString("url", "");
                                link.pics = jb.optString("pics", "");
                                item.setLink(link);

                            }
                            if (object.has("poi")) {
                                JSONObject jb = new JSONObject(object.optString("poi", ""));
                                PoiInfo info = new PoiInfo();
                                info.address = jb.optString("address", "");
                                info.name = jb.optString("name", "");
                                info.lat = jb.optDouble("lat", 0);
                                info.lng = jb.optDouble("lng", 0);
                                item.setPoi(info);
                            }
                            // Answer fields use their own key spellings: "nickname" is lowercase
                            // here while the question uses "nickName". A missing gender defaults
                            // to 1 here but to 0 for the question.
                            if (object.has("topAnswers")) {
                                JSONArray array = new JSONArray(object.getJSONArray("topAnswers").toString());
                                for (int index = 0; index < array.length(); index++) {
                                    JSONObject obj_temp = new JSONObject(array.getJSONObject(index).toString());
                                    TopAnswerInfo temp = new TopAnswerInfo();
                                    temp.setAnswerId(obj_temp.optLong("answerId", 0));
                                    temp.setContent(obj_temp.optString("content", ""));
                                    temp.setGender(obj_temp.optInt("gender", 1));
                                    temp.setMime(obj_temp.optInt("mime", 0));
                                    temp.setNickName(obj_temp.optString("nickname", ""));
                                    temp.setPortrait(obj_temp.optString("portrait", ""));
                                    temp.setUserId(obj_temp.optLong("userId", 0));
                                    temps.add(temp);
                                }
                                item.setTopAnswers(temps);
                            } else {
                                item.setTopAnswers(temps);

                            }
                            questions.add(item);
                        }
                        // An offset of 0 means a first load or a refresh, so the old rows are
                        // cleared before the new page is added.
                        if (current_item == 0) {
                            lukouadapter.clearListData();
                        }
                        // Pages are requested 10 at a time, so fewer than 10 rows marks the last
                        // page and turns load-more off. For example, 10 rows move the offset to 10
                        // and keep load-more on; a next page of 4 rows moves it to 14 and turns it
                        // off.
                        if (questions.size() == 0) {
                            listview.setPullLoadEnable(false);
                            // An empty first page still needs a redraw because the list was just
                            // cleared.
                            if (current_item == 0) {
                                lukouadapter.notifyDataSetChanged();
                            }
                            Toast.makeText(DomainPlazaActivity.this, "没有更多了",
                                    Toast.LENGTH_SHORT).show();
                        } else if (questions.size() > 0
                                && questions.size() < 10) {
                            listview.setPullLoadEnable(false);
                            current_item = current_item + questions.size();
                            lukouadapter.addItemDatas(questions);
                            lukouadapter.notifyDataSetChanged();
                        } else {
                            listview.setPullLoadEnable(true);
                            current_item = current_item + questions.size();
                            lukouadapter.addItemDatas(questions);
                            lukouadapter.notifyDataSetChanged();
                        }
                    } else if (result.getInt("_c") == 3) {
                        if(firstLoadMore)
                        {
                        	firstLoadMore=false;
                        	Toast.makeText(DomainPlazaActivity.this, "这个地盘还没有问题",
                                    Toast.LENGTH_SHORT).show();
                        }
                        else
                        Toast.makeText(DomainPlazaActivity.this, "没有更多了",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a parsed reply and after a parse failure alike, so the list's
                // indicators always stop.
                onLoad();
            }
        }
    };
    /**
     * Shown for the first fetch and for each delete, and dismissed by whichever reply comes first.
     */
    private CustomLoadingDialog loading = null;
    /**
     * Request codes checked in onActivityResult, for the answer screen, the question detail
     * screen, the domain info screen and the domain management screen.
     */
    private final int FORANSWERRESULT = 10;
    private final int FORANQUESTIONRESULT = 1001;
    private final int FORDOMAININFO = 1002;
    private final int FORDELETEDOMAIN = 1003;

    /**
     * Normally true. While it is false, onActivityResult ignores the incoming result and sets it
     * back to true.
     */
    private boolean isRestore = true;

	private Intent fromIntent;
	private TextView title;
	private ImageView questionOrFollow;
	private ImageView manageDoamin;
    /**
     * The domain as JSON text, from the "domainInfo" intent extra or from saved state; it is
     * passed unchanged to ManageMyDomainActivity.
     */
    private String fromDomainInfoJson;
    /**
     * Parsed from fromDomainInfoJson, or a blank DomainInfo when there is no JSON. Follow state
     * and question and follower counts are updated here locally.
     */
    private DomainInfo fromDomainInfo;
	private String domainName;
	/**
	 * True only when the domain held in RenrirexContext belongs to the signed-in user and has this
	 * domain's id.
	 */
	private boolean isMine = false;
	private RelativeLayout isKnowLayout;
	private TextView isKnow;
	private TextView content;
	/**
	 * Set to "notice" only when the screen was opened from a notification, and null otherwise.
	 */
	private String from;
	/**
	 * Net number of questions added here, plus one per publish and minus one per delete; it is
	 * returned as the "push" extra only when it is not zero.
	 */
	private int pushQuestions = 0;

	
    /**
     * Saves the current fromDomainInfo, including the locally updated counts and follow state, as
     * JSON under "fromDomainInfoJson".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
    	outState.putString("fromDomainInfoJson", RenrirexContext.gson.toJson(fromDomainInfo));
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate, which has already parsed fromDomainInfo from the intent. The restored
     * text therefore replaces fromDomainInfoJson only, and reaches only the management screen.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        // The next activity result after a restore is skipped.
        isRestore = false;
        fromDomainInfoJson = savedInstanceState.getString("fromDomainInfoJson");

        super.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registers this activity with RenrirexContext's activity list.
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_domain_plaza);
        fromIntent = this.getIntent();
        if(fromIntent.hasExtra("domainInfo")){
        	fromDomainInfoJson = fromIntent.getStringExtra("domainInfo");
        }
        
        // With missing or empty JSON, the blank DomainInfo leaves domainName null and domainId 0.
        if(fromDomainInfoJson != null && fromDomainInfoJson.length()>0){
        	fromDomainInfo = RenrirexContext.gson.fromJson(fromDomainInfoJson, DomainInfo.class);
            isFollowed = fromDomainInfo.isFollowed();
        	domainName = fromDomainInfo.getName();
        	domainId = fromDomainInfo.getDomainId();
        }else{
        	fromDomainInfo = new DomainInfo();
        }
        // The domain counts as the user's own only when RenrirexContext holds a domain owned by the
        // signed-in user and its id matches the one opened here. A missing domain in RenrirexContext
        // means not owned.
        if(RenrirexContext.getDomainInfo() != null && RenrirexContext.getDomainInfo().getUserId() == RenrirexContext.getPersonInfo().getUserId() && fromDomainInfo.getDomainId() == RenrirexContext.getDomainInfo().getDomainId()){
        	isMine = true;
        }else{
        	isMine = false;
        }
        //如果从通知进入的话 
        if(fromIntent.hasExtra("from") && fromIntent.getStringExtra("from").equals("notice")){
        	from = fromIntent.getStringExtra("from");
        	//因为传递过来的domain只有name和id
        	isFollowed = false;
        	// The notice may wrap the name in brackets; the text between the last "[" and the last
        	// "]" is used. For example, "Hi [Cats]" gives "Cats".
        	String temp = fromIntent.getStringExtra("domainName");
        	if(temp.contains("[") && temp.contains("]")){
        		domainName = temp.substring(temp.lastIndexOf("[")+1,temp.lastIndexOf("]"));
        	}else{
        		domainName = temp;
        	}

        	domainId = fromIntent.getLongExtra("domainId", 0);
        }
        // init needs domainId and domainName, which are settled above, because it sets the title
        // and issues the first fetch.
        init();
	}

	/**
	 * Finds and wires the views, picks the banner mode, builds the delete dialog and the adapter,
	 * then shows the loading dialog and requests the first page at offset 0 with a page size of
	 * 10.
	 */
	private void init() {

	    manageDoamin = (ImageView) findViewById(R.id.manage);
	    manageDoamin.setOnClickListener(this);
	 	title = (TextView) findViewById(R.id.title);
	    if (domainName!=null) {
	    	title.setText(domainName);
		} else {
			title.setText("");
		}
	 	isKnowLayout = (RelativeLayout) findViewById(R.id.isfollowed);
	 	isKnow = (TextView) findViewById(R.id.know);
	 	content = (TextView) findViewById(R.id.content);
	 	
	 	isKnow.setOnClickListener(this);

	 	// On the owner's domain with unread questions, the banner shows the count; in every other
	 	// case it is hidden.
	 	if (isMine && RenrirexContext.getUnreadDomainQuestionCount() > 0 ) {
			showUnreadCount();
	 	} else {
	 		setIsKnow();
	 	}
	 	
        questionOrFollow = (ImageView) findViewById(R.id.question);
        questionOrFollow.setOnClickListener(this);

        setBtn();
        findViewById(R.id.back).setOnClickListener(this);

        data = new ArrayList<RenriRexInfo>();

        // The dialog is built once and reused for each delete; its content view is attached each
        // time it is shown.
        dialog = new AlertDialog.Builder(this).create();
        dialog_layout = View.inflate(this,
                R.layout.dialog_renrirex_fragment_item_delete, null);
        confirm = (TextView) dialog_layout.findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        cancle = (TextView) dialog_layout.findViewById(R.id.cancle);
        cancle.setOnClickListener(this);
        
        listview = (XListView) findViewById(R.id.listview);
        // When scrolling settles and the adapter reports it is extended, the rows are redrawn.
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (lukouadapter.isExtended()) {
                    lukouadapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        lukouadapter = new DomainPlazaAdapter(DomainPlazaActivity.this, data);
        lukouadapter.setItemClickListener(DomainPlazaActivity.this);
        listview.setAdapter(lukouadapter);
        listview.setXListViewListener(DomainPlazaActivity.this);
        // Load-more stays off until a page of 10 arrives.
        listview.setPullLoadEnable(false);

        loading = new CustomLoadingDialog(DomainPlazaActivity.this);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        RenrirexApi.getDomainQuestions(domainId, current_item, 10, handler);
	}

    /**
     * Shows the unread count in the banner without its dismiss button, then posts a task through
     * handler that hides the banner after 4000 ms.
     */
    private void showUnreadCount() {
        isKnowLayout.setVisibility(View.VISIBLE);
        content.setText("您的盘粉更新了" + RenrirexContext.getUnreadDomainQuestionCount() + "条问题，审阅一番吧");
        isKnow.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isKnowLayout.setVisibility(View.GONE);
            }
        }, 4000);
    }


	/**
	 * Sets the same ask image whatever the follow state.
	 */
	private void setBtn(){
			questionOrFollow.setImageResource(R.drawable.btn_tiwen);

	}
	
	private void setIsKnow() {
		
		isKnowLayout.setVisibility(View.GONE);
	}


	/**
	 * A single intent is reused by the navigation cases; the delete dialog's buttons arrive here
	 * as well.
	 */
	@Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.back://返回
                // The back button returns "isFollowed" and, when it is not zero, "push". Unlike
                // the hardware back key, it does not add "ismine".
                Intent resultIntent =new Intent();
                resultIntent.putExtra("isFollowed", isFollowed);
                if(pushQuestions != 0){
                	resultIntent.putExtra("push", pushQuestions);
                }
                setResult(RESULT_OK,resultIntent);
                this.finish();
                break;
                
            case R.id.manage:
            	// The owner goes to the management screen with the original JSON. Other users go
            	// to the domain info screen with the current fromDomainInfo; a notice-opened
            	// screen also sends the notice id, since fromDomainInfo was not filled from the
            	// notice.
            	if(isMine){
            		intent.setClass(this, ManageMyDomainActivity.class);
            		intent.putExtra("domainInfo", fromDomainInfoJson);
            		startActivityForResult(intent, FORDELETEDOMAIN);
            	}else{
            		intent.setClass(this, DomainInfoActivity.class);
            		if(from != null && from.equals("notice")) {
            			intent.putExtra("from", from);
            			intent.putExtra("domainId", domainId);
					}
            		intent.putExtra("domainInfo", RenrirexContext.gson.toJson(fromDomainInfo));
            		startActivityForResult(intent, FORDOMAININFO);
            	}
            	
            	break;
            case R.id.know:
            	isKnowLayout.setVisibility(View.GONE);
            	break;
            case R.id.question://提问
                // A domainId of 0 or less means no domain was resolved, so the user is asked to
                // leave and come back instead.
                if (domainId > 0) {
                    intent.setClass(this, PublishQuestionActivity.class);
                    intent.putExtra("domainId", domainId);
                    startActivityForResult(intent, RenriRexFragmentRequestCode);
                } else {
                    Toast.makeText(this, "进入地盘有异常，请退出重新进入！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cancle:
                dialog.dismiss();
                break;
            case R.id.confirm:
                dialog.dismiss();
                // Deletes the question at select_item, which was set when the dialog opened.
                doDelete(lukouadapter.getListData().get(select_item).getQuestionId());
                break;
            default:
                break;
        }
    }

    /**
     * Returns the same result as the back button, plus "ismine" when the domain is the user's own.
     * Returning true consumes the key, so the default back handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent resultIntent =new Intent();
            resultIntent.putExtra("isFollowed", isFollowed);
            if(pushQuestions != 0){
	        	resultIntent.putExtra("push", pushQuestions);
	        }
            if (isMine) {
            	resultIntent.putExtra("ismine", isMine);
            }
            
            setResult(RESULT_OK,resultIntent);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Setting the offset to 0 makes the reply clear the list before filling it.
     */
    @Override
    public void onRefresh() {
        current_item = 0;
        RenrirexApi.getDomainQuestions(domainId, current_item, 10, handler);
    }

    /**
     * Stops both list indicators and sets the refresh-time label.
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime("刚刚");
    }

    /**
     * Asks for the page after the rows already loaded; with 10 rows loaded, it asks from offset
     * 10.
     */
    @Override
    public void onLoadMore() {
    	RenrirexApi.getDomainQuestions(domainId, current_item, 10, handler);
    }

    /**
     * The reply is handled in handler's deleteQuestion branch, which removes the row at
     * select_item.
     */
    public void doDelete(long qid) {
        loading.show();
        RenrirexApi.deleteQuestion(qid, handler);
    }

    /**
     * Only RESULT_OK results are handled, each branch chosen by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (isRestore) {
                // The "position" extra names the list row to update. When it is absent the value
                // is -1, and both the answer and detail branches are skipped.
                int position = data.getIntExtra("position", -1);
                // A new answer becomes a TopAnswerInfo built from the returned JSON and the
                // signed-in user's profile. It is placed ahead of the existing top answers, and
                // the row's answer count is changed by 1.
                if (requestCode == FORANSWERRESULT && position != -1) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(data.getStringExtra("answer"));
                        TopAnswerInfo tInfo = new TopAnswerInfo();
                        tInfo.setAnswerId(obj.optLong("answerId", 0));
                        // Content goes through FaceConversionUtil's expression conversion; a
                        // missing content becomes a single space.
                        tInfo.setContent(FaceConversionUtil.getInstace().getExpressionString(DomainPlazaActivity.this, obj.optString("content", " ")).toString());
                        tInfo.setGender(RenrirexContext.getPersonInfo().getGender());

                        // The answer's type comes from its attachments: pictures in pics give 1,
                        // link gives 2, poi gives 3. With none of them, the mime keeps its
                        // default.
                        if (obj.optJSONArray("pics") != null && obj.optJSONArray("pics").length() > 0) {
                            tInfo.setMime(1);
                        } else if (obj.has("link")) {
                            tInfo.setMime(2);
                        } else if (obj.has("poi")) {
                            tInfo.setMime(3);
                        }

                        tInfo.setNickName(RenrirexContext.getPersonInfo().getNickName());
                        tInfo.setPortrait(RenrirexContext.getPersonInfo().getPortrait());
                        tInfo.setUserId(RenrirexContext.getPersonInfo().getUserId());
                        // A fresh list puts the new answer first: existing [A, B] becomes [new, A,
                        // B].
                        List<TopAnswerInfo> topAnswerInfos1 = lukouadapter.getListData().get(position).getTopAnswers();
                        List<TopAnswerInfo> topAnswerInfos = new ArrayList<TopAnswerInfo>();
                        topAnswerInfos.add(tInfo);
                        if (topAnswerInfos1 != null && topAnswerInfos1.size() > 0) {
                            for (int i = 0; i < topAnswerInfos1.size(); i++) {
                                topAnswerInfos.add(topAnswerInfos1.get(i));
                            }
                        }
                         lukouadapter.getListData().get(position).setTopAnswers(topAnswerInfos);
                        lukouadapter.changeAnswerCount(position, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
              if(requestCode == FORANQUESTIONRESULT && position != -1){     //处理从详情页返回之后的逻辑
    
   				 int  mAnswerCount = data.getIntExtra("mAnswerCount",0);
   				    //处理删除问题
   				 if(mAnswerCount == -100) {
   					     pushQuestions = pushQuestions - 1;    
   					     current_item = current_item - 1;
  					     lukouadapter.getListData().remove(position);
  					     lukouadapter.notifyDataSetChanged();
  					     return;
   				 }
   				    
   				 RenriRexInfo QuestionDetail_info = (RenriRexInfo)data.getSerializableExtra("QuestionDetail_info");

   				  if(QuestionDetail_info != null)
   				  {
   					int Active_Num = lukouadapter.getListData().get(position).getActiveSeconds();
   					List<TopAnswerInfo> topAnswerInfos1 = lukouadapter.getListData().get(position).getTopAnswers();
                    // When the row already has top answers, the detail screen's answers are copied
                    // into a new list; otherwise the detail's list is used directly.
                    if(topAnswerInfos1 != null && topAnswerInfos1.size()>0){
                        List<TopAnswerInfo> topAnswerInfos = new ArrayList<TopAnswerInfo>();
                        for(int i = 0;i< QuestionDetail_info.getTopAnswers().size();i++){
                        	topAnswerInfos.add(QuestionDetail_info.getTopAnswers().get(i));
                        }
                        lukouadapter.getListData().get(position).setTopAnswers(topAnswerInfos);
   					    int answer_Num = lukouadapter.getListData().get(position).getAnswerCount();
                        lukouadapter.getListData().get(position).setAnswerCount(answer_Num);
                        
                    }else{
                    	lukouadapter.getListData().get(position).setTopAnswers(QuestionDetail_info.getTopAnswers());
                    }
                 
                   }
    
                    // mAnswerCount defaults to 0 and is passed to changeAnswerCount, which the
                    // answer branch calls with 1 for one new answer.
                    lukouadapter.changeAnswerCount(position,mAnswerCount);
    		    	lukouadapter.notifyDataSetChanged();

              }

                // A published question is built from the returned JSON plus the signed-in user's
                // profile, then added as the newest row. The domain's question count rises and
                // pushQuestions rises by one.
                if (requestCode == RenriRexFragmentRequestCode) {

                    pushQuestions = pushQuestions + 1;
                    Log.d("result::", data.getStringExtra("question"));
                    JSONObject obj;
                    try {
                        obj = new JSONObject(data.getStringExtra("question"));
                        RenriRexInfo info = new RenriRexInfo();
                        ArrayList<String> pics = new ArrayList<String>();
                        ArrayList<InvitedUserInfo> users = new ArrayList<InvitedUserInfo>();

                        info.setAnonymous(obj.optBoolean("anonymous", false));
                        info.setPortrait(RenrirexContext.getPersonInfo().getPortrait());
                        info.setNickName(RenrirexContext.getPersonInfo().getNickName());
                        info.setUserid(RenrirexContext.getPersonInfo().getUserId());
                        info.setQuestionId(obj.optLong("questionId", 0));
                        info.setGender(RenrirexContext.getPersonInfo().getGender());
                        // optDouble with no fallback yields NaN when the key is missing.
                        info.setLat(obj.optDouble("lat"));
                        info.setLng(obj.optDouble("lng"));
                        info.setCreateTime(obj.optLong("createTime", 0));
                        info.setContent(FaceConversionUtil.getInstace().getExpressionString(DomainPlazaActivity.this, obj.optString("content", " ")).toString());
                        if (obj.has("pics")) {
                            JSONArray array = obj.getJSONArray("pics");
                            for (int index = 0; index < array.length(); index++) {
                                String url1 = array.getString(index);
                                pics.add(url1);
                            }
                            info.setPics(pics);

                        } else {
                            info.setPics(pics);
                        }

                        if (obj.has("link")) {
                            // Here link and poi are parsed by Gson straight into their classes,
                            // while the feed parse copies their fields by hand.
                            info.setLink(RenrirexContext.gson.fromJson(obj.getString("link"), LinkInfo.class));
                        }

                        if (obj.has("poi")) {
                            info.setPoi(RenrirexContext.gson.fromJson(obj.getString("poi"), PoiInfo.class));
                        }

                        // A new question starts with no answers.
                        info.setAnswerCount(0);
                        info.setActiveSeconds(obj.optInt("activeSeconds", 0));
                        if (obj.has("invitedUsers")) {
                            JSONArray array = new JSONArray(obj.getJSONArray("invitedUsers").toString());
                            for (int index = 0; index < array.length(); index++) {
                                JSONObject obj_temp = new JSONObject(array.getJSONObject(index).toString());
                                InvitedUserInfo temp = new InvitedUserInfo();
                                temp.setGender(obj_temp.optInt("gender", 0));
                                temp.setNickName(obj_temp.optString("nickName", "renrirex"));
                                temp.setPortrait(obj_temp.optString("portrait", ""));
                                temp.setUserId(obj_temp.optLong("userId", 0));
                                users.add(temp);
                            }
                            info.setInvitedUsers(users);
                        } else {
                            info.setInvitedUsers(users);
                        }

                        // Index 0 keeps the newest question at the top.
                        lukouadapter.getListData().add(0, info);
                        lukouadapter.notifyDataSetChanged();

                        fromDomainInfo.setQuestionCount(fromDomainInfo.getQuestionCount() + 1);
                    	if(isMine){
                    		if(fromDomainInfo != null){
                    			RenrirexContext.setDomainInfo(fromDomainInfo);
							}
                   		 }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
                // The domain info screen may report a changed follow state, which updates both the
                // field and fromDomainInfo.
                if(requestCode == FORDOMAININFO && data.hasExtra("isFollowed")){
                	isFollowed = data.getBooleanExtra("isFollowed", false);
                	fromDomainInfo.setFollowed(isFollowed);
                }
                // The management screen reports a deletion under "delete". It is copied to
                // "isdelete" on the same intent, passed up as this screen's result, and this
                // screen then closes.
                if(requestCode == FORDELETEDOMAIN){
                	if(data != null && data.hasExtra("delete")){
                		data.putExtra("isdelete", data.getBooleanExtra("delete", false));
                		setResult(RESULT_OK,data);
                		finish();
                	}
                }
            } else {
                // A result skipped after a restore resets the flag, so the next result is handled.
                isRestore = true;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public DomainPlazaActivity() {

    }

    /**
     * Handles taps inside a row by view id. position is the row; index holds a user id for avatars
     * and an image index for pictures; url holds the text to copy, the image, or the link.
     */
    @Override
    public void onImgItemclick(int position, int id, long index, String url,
                               ImageView ic) {
        Intent intent = new Intent();
        switch (id) {
            case R.id.head:
                // Tapping your own avatar opens profile editing; any other avatar opens that
                // user's profile.
                if (index != RenrirexContext.getPersonInfo().getUserId()) {
                    intent.putExtra("userid", index);
                    intent.setClass(this, PersonInfoActivity.class);
                    startActivity(intent);
                } else {
                    intent.putExtra("userid", index);
                    intent.setClass(this, ModifyInfoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.container:
                // The detail screen gets the row's top answers wrapped in a blank RenriRexInfo.
                // Its result comes back under FORANQUESTIONRESULT with the same position.
                intent.putExtra("domainId", fromDomainInfo.getDomainId());
                intent.putExtra("userId", data.get(position).getUserid());
                intent.putExtra("questionid", data.get(position).getQuestionId());
                intent.setClass(this, QuestionDetailActivity.class);
                intent.putExtra("position", position);
                RenriRexInfo renriRexInfo = new RenriRexInfo();
                renriRexInfo.setTopAnswers(lukouadapter.getListData()
                        .get(position).getTopAnswers());
                intent.putExtra("renrirexInfo", renriRexInfo);
                startActivityForResult(intent, FORANQUESTIONRESULT);
                break;
            case R.id.content_text:
                // For text taps, url carries the text to copy, which is put on the clipboard under
                // the label "renrirex".
                ClipboardManager clipboard = (ClipboardManager) DomainPlazaActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("renrirex", url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "已复制到粘贴板", Toast.LENGTH_SHORT).show();
                break;
            case R.id.unsure_left_layout://答案
                intent.putExtra("domainId", fromDomainInfo.getDomainId());
                intent.putExtra("questionId", data.get(position).getQuestionId());
                intent.setClass(this, Answer.class);
                intent.putExtra("position", position);
                // The answer screen's result comes back under FORANSWERRESULT with the same
                // position, and the branch for it prepends the new answer.
                startActivityForResult(intent,
                        FORANSWERRESULT);
                break;
            case R.id.content_imgs://图片
                intent.putExtra("userId", data.get(position)
                        .getUserid());
                intent.putExtra("questionid", data.get(position)
                        .getQuestionId());
                intent.putExtra("image", url);
                intent.putExtra("index", index);
                intent.setClass(this,
                        ImagePreviewActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_weizhi://地址
                // Sends the row's place to LocationActivity with flag 2.
                PoiInfo poiInfo = data.get(position).getPoi();
                Intent intent2 = new Intent(this, LocationActivity.class);
                intent2.putExtra("poiInfo", poiInfo);
                intent2.putExtra("flag", 2);
                startActivity(intent2);
                break;
            case R.id.unsure_right_layout:
                    // own question: confirm deletion; otherwise open a chat with the author
                    if (data.get(position).getUserid() == RenrirexContext
                            .getPersonInfo().getUserId()) {
                        // Remembering the row lets both the confirm click and the delete reply act
                        // on the same question.
                        select_item = position;
                        dialog.show();
                        Window dialogWindow = dialog.getWindow();
                        dialogWindow.setGravity(Gravity.CENTER);
                        // The content view is attached after show, with the window centred.
                        dialogWindow.setContentView(dialog_layout);




                    } else {
                        // The chat session is built from the row's author and the signed-in user's
                        // id as the account.
                        LetterSession session = new LetterSession();
                        session.setUid(lukouadapter.getListData().get(position)
                                .getUserid());
                        session.setGender(lukouadapter.getListData()
                                .get(position).getGender());
                        session.setName(lukouadapter.getListData()
                                .get(position).getNickName());
                        session.setPortrait(lukouadapter.getListData()
                                .get(position).getPortrait());
                        session.setAccount(RenrirexContext.getPersonInfo()
                                .getUserId());
                        intent.putExtra("session", new Gson().toJson(session));
                        intent.setClass(this, ChatActivity.class);
                        startActivity(intent);
                    }
                break;
            case R.id.invitedUsers_layout://头像列表
                if (index == RenrirexContext.getPersonInfo().getUserId()) {
                    intent.putExtra("userid", index);
                    intent.setClass(this, ModifyInfoActivity.class);
                    startActivity(intent);
                } else {
                    intent.putExtra("userid", index);
                    intent.setClass(this, PersonInfoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.link_title://链接
                // parseUri returns null for a link it cannot use, and a toast then reports the
                // invalid link.
                Uri uri = AllMatchesUtils.parseUri(url);
                if (uri != null) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
                    startActivity(viewIntent);
                } else {
                    Toast.makeText(DomainPlazaActivity.this, "无效的链接地址", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        // Ends the analytics page and session that onResume starts.
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a result delivered while the screen is being restored is dropped.
        isRestore = true;
        // For the user's own domain, the title follows the domain held in RenrirexContext rather than
        // the name passed in, and falls back to empty text.
        if (isMine) {

            // Without a name in RenrirexContext, the title is left empty.
            if (RenrirexContext.getDomainInfo() != null && RenrirexContext.getDomainInfo().getName() != null) {
                title.setText(RenrirexContext.getDomainInfo().getName());
            } else {
            	title.setText("");
            }
		}
        
        // Starts the analytics page and session that onPause ends.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }
}
