/*
 * Holds one post about a baby (a milestone, a moment or a gift) and moves it between three forms:
 * a row of the local SQLite table Post, a JSON object from the server, and a Parcel. GetPostList
 * is the main path. It sends a paged request, merges the returned posts into the caller's list by
 * update flag, and re-sorts the list with newest timeline first and larger numeric id first. When
 * asked, it then rewrites the baby's local cache with the first 15 posts. Every cache write, read
 * or delete of a post cascades to its Comment rows. PostListAdapter renders each post with at most
 * three of its loaded comments.
 */
package com.norroro.kxg.ds;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_Picture;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

//帖子，类型：里程碑(1)、时刻(2)、礼物赠送(3)
public class Post implements Parcelable{

    /**
     * Columns are listed in the same order as the 16 values built by SQLParameters_Replace, and
     * the two must change together. Because PostID is unique, writing an existing id replaces that
     * row instead of adding a second one.
     */
    private static final String SQLStatement_Replace = "Replace into Post(PostID,BabyID,UserID,UserNick,UserPortrait,UserRelation,Type,SubType,Content,PublishDate,TimelineDate,ImagePath_R,ImagePath_S,ImagePath_M,HWRatio,CommentCount) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private String[] SQLParameters_Replace()
    {
        // Every column is text, so all values are bound as strings. The dates go through
        // DateTimeHelper.getDateTimeFormat so that FillEntityFromLocalCache can read them back
        // with parseDateTime.
        String[] sqlText=new String[]{PostID,BabyID,UserID,UserNick,UserPortrait,UserRelation,String.valueOf(Type),String.valueOf(SubType),
                Content,DateTimeHelper.getDateTimeFormat(PublishDate),DateTimeHelper.getDateTimeFormat(TimelineDate),
                ImagePath_R,ImagePath_S,ImagePath_M,Float.toString(HWRatio),String.valueOf(CommentCount)};
        return sqlText;
    }

    /**
     * The order comes from the stored TimelineDate text, descending.
     */
    private static final String SQLStatement_SelectByBaby = "select * from Post where BabyID=? order by TimelineDate desc";
    private static String[] SQLParameters_ByBaby(String babyid)
    {
        String[] sqlText=new String[]{babyid};
        return sqlText;
    }

    /**
     * Removes only post rows; DeleteLocalCacheByBaby deletes the baby's comments in a separate
     * step.
     */
    private static final String SQLStatement_DeleteByBaby = "delete from Post where BabyID=?";
    private static final String SQLStatement_DeleteOne = "delete from Post where PostID=?";

    private static final String SQLStatement_SelectOne = "select * from Post where PostID=?";
    /**
     * One-element parameter array used by both the select and the delete by PostID.
     */
    private String[] SQLParameters_One()
    {
        String[] sqlText=new String[]{PostID};
        return sqlText;
    }
    //排序，依据：TimelineDate逆序、id大者在前
    private static Comparator<Post> post_comparator=new Comparator<Post>()
    {
        // A later TimelineDate sorts first. On equal dates the PostID values are compared as
        // integers, larger first, and an id that does not parse counts as 0.
        public int compare(Post a, Post b)
        {
            int r= b.TimelineDate.compareTo(a.TimelineDate);
            // Worked example with equal dates: a has id "12" and b has id "9", so r = 9 - 12 = -3
            // and a ("12") sorts before b.
            if(r==0) r=MiscHelper.parseInt(b.PostID,0)-MiscHelper.parseInt(a.PostID,0);
            return r;
        }
    };

    //region 表定义

    public static final String SQLStatement_Create = "create table Post (PostID text unique,BabyID text,UserID text,UserNick text," +
            "UserPortrait text,UserRelation text,Type text,SubType text,Content text,PublishDate text,TimelineDate text," +
            "ImagePath_R text,ImagePath_S text,ImagePath_M text,HWRatio text,CommentCount text)";

    /**
     * Clears the cache for all babies; the Comment table is not touched here.
     */
    public static final String SQLStatement_DeleteAll="delete from Post";

    //endregion

    //region 实体定义

    public String PostID="";//帖子ID
    public String BabyID="";//宝宝ID
    public String UserID="";//发贴人ID
    public String UserNick="";//发贴人昵称
    public String UserPortrait="";//发贴人头像
    public String UserRelation="";//发贴人关系
    public int Type=Constants.ContentType.Post;//帖子类型(1：里程碑；2：时刻；3：礼物赠送)
    /**
     * The value -1 means no subtype; its meaning depends on Type, so it is only valid together
     * with it.
     */
    public int SubType=-1;//子类型(Type为1时为里程碑子类型($Milestone)，Type为2时为时刻子类型($Moment)，Type为3时为礼物索引)
    public String Content="";//内容
    /**
     * Both dates default to the construction time until cache, JSON or Parcel data overwrites
     * them.
     */
    public Date PublishDate=DateTimeHelper.Now();//发表日期
    public Date TimelineDate=DateTimeHelper.Now();//时间轴日期
    public String ImagePath_R="";//图片路径(Raw)
    public String ImagePath_S="";//图片路径(Small)
    public String ImagePath_M="";//图片路径(Medium)
    /**
     * The value 1.0 is also the fallback used by ParseFloat when the stored or received ratio
     * cannot be parsed.
     */
    public float HWRatio=1.0f;//图片高宽比
    public int CommentCount=0;//评论数量

    //endregion

    //region 业务方法

    public int getMilestoneResourceID()
    {
        // Milestone posts map SubType through Milestone and moment posts through their Moment
        // item. Gift posts and any other type fall back to milestone_none.
        if(Type==Constants.ContentType.Milestone) return Milestone.getResourceID(SubType);
        else if(Type==Constants.ContentType.Moment) return Moment.getMomentItem(SubType).ResourceID;
        return R.drawable.milestone_none;
    }

    public String getContent()
    {
        // Gift posts always return text. Other posts return null when Content is null or empty,
        // and the adapter uses that null to hide the content view.
        String retval=null;

        if(Type==Constants.ContentType.Gift)//礼物赠送
        {
            retval="赠送了礼物";
            // An empty gift message leaves only the fixed gift text, with no message suffix.
            if(Content!=null && Content.length()>0)
                retval+="，并附言："+Content;
        }
        else
        {
            if(Content!=null && Content.length()!=0)
            {
                retval=Content;
                // Example for a milestone: with Content "hello", the result is "【" +
                // Milestone.getText(SubType) + "】 hello". A moment instead places the text between
                // its template prefix and postfix.
                if(Type==Constants.ContentType.Milestone) retval="【"+Milestone.getText(SubType)+"】 "+ retval;
                else if(Type==Constants.ContentType.Moment) {
                    Moment m=Moment.getMomentItem(SubType);
                    retval=m.TemplatePrefix+retval+m.TemplatePostfix;
                }
            }
        }
        return retval;
    }

    public SpannableString getFormattedContent()
    {
        String str=getContent();
        // A null from getContent is passed on unchanged, so callers must check for null before
        // formatting or displaying.
        if(str==null) return null;

        return TextHelper.FormatRichText(str);
    }

    /**
     * Filled from the cache, from JSON or replaced during a merge. It is not written to the
     * Parcel, so a parcelled copy arrives with an empty list.
     */
    public ArrayList<Comment> Comments=new ArrayList<Comment>();//评论列表

    public boolean isHaveLocalMediumPicture()
    {
        // True only when a medium path is set and FileHelper reports that the file exists; an
        // empty path never checks the disk.
        boolean result=ImagePath_M!=null&&ImagePath_M.length()>0;
        if(result) result= FileHelper.existFile(ImagePath_M);
        return result;
    }

    //endregion

    //region 本地方法

    public static void DeleteLocalCacheByBaby(String babyid)
    {
        // Deletes the baby's posts and then their comments, so no orphaned comments remain for
        // that baby.
        _Runtime.DB.executeNonResult(SQLStatement_DeleteByBaby, SQLParameters_ByBaby(babyid));
        Comment.DeleteLocalCacheByBaby(babyid);//级联删除
    }

    public static void ReadDataFromLocalCacheByBaby(ArrayList<Post> posts,String babyid)
    {
        // The caller's list is cleared first, so afterwards it holds only cached posts for this
        // baby. If no rows are found it stays empty.
        posts.clear();
        Cursor c=_Runtime.DB.executeForResult(SQLStatement_SelectByBaby, SQLParameters_ByBaby(babyid));
        if(c.moveToFirst())
        {
            do{
                Post one=new Post();
                // Each row also loads its own comments, because FillEntityFromLocalCache reads
                // them as a cascade.
                one.FillEntityFromLocalCache(c);
                posts.add(one);
            }while (c.moveToNext());
        }
        c.close();
    }

    public void ReplaceIntoLocalCache()
    {
        // The post row is replaced, then the post's cached comments are deleted and the current
        // Comments list is inserted again. Afterwards the cache matches the in-memory list
        // exactly, with no stale or duplicate comments.
        _Runtime.DB.executeNonResult(SQLStatement_Replace,SQLParameters_Replace());
        Comment.DeleteLocalCacheByPost(this.PostID);//级联删除
        //级联增加
        for(Comment c:Comments) c.InsertIntoLocalCache();
    }

    public void DeleteFromLocalCache()
    {
        // Child comments are removed before the post row, keyed by the same PostID.
        Comment.DeleteLocalCacheByPost(this.PostID);//级联删除
        _Runtime.DB.executeNonResult(SQLStatement_DeleteOne, SQLParameters_One());
    }

    public void ReadDataFromLocalCache()
    {
        Cursor c = _Runtime.DB.executeForResult(SQLStatement_SelectOne, SQLParameters_One());
        // If no row has this PostID, the object keeps its current field values.
        if (c.moveToFirst()) FillEntityFromLocalCache(c);
        c.close();
    }

    private void FillEntityFromLocalCache(Cursor c)
    {
        // Columns are looked up by name, so the column order in the table does not matter here.
        this.PostID=c.getString(c.getColumnIndex("PostID"));
        this.BabyID=c.getString(c.getColumnIndex("BabyID"));
        this.UserID=c.getString(c.getColumnIndex("UserID"));
        this.UserNick=c.getString(c.getColumnIndex("UserNick"));
        this.UserPortrait=c.getString(c.getColumnIndex("UserPortrait"));
        this.UserRelation=c.getString(c.getColumnIndex("UserRelation"));
        // Type, SubType and CommentCount keep their current values when the stored text does not
        // parse as an integer.
        this.Type=MiscHelper.parseInt(c.getString(c.getColumnIndex("Type")),this.Type);
        this.SubType=MiscHelper.parseInt(c.getString(c.getColumnIndex("SubType")),this.SubType);
        this.Content=c.getString(c.getColumnIndex("Content"));
        this.PublishDate=DateTimeHelper.parseDateTime(c.getString(c.getColumnIndex("PublishDate")));
        this.TimelineDate=DateTimeHelper.parseDateTime(c.getString(c.getColumnIndex("TimelineDate")));
        this.ImagePath_R=c.getString(c.getColumnIndex("ImagePath_R"));
        this.ImagePath_S=c.getString(c.getColumnIndex("ImagePath_S"));
        this.ImagePath_M=c.getString(c.getColumnIndex("ImagePath_M"));
        this.HWRatio=ParseFloat(c.getString(c.getColumnIndex("HWRatio")), this.HWRatio);
        this.CommentCount = MiscHelper.parseInt(c.getString(c.getColumnIndex("CommentCount")), this.CommentCount);
        // This must run after PostID has been read, because the comments are selected by that id.
        Comment.ReadDataFromLocalCacheByPost(this.Comments,this.PostID);//级联读取
    }

    /**
     * Returns DefaultValue whenever parsing throws, including on null, which makes
     * Float.parseFloat throw. For example, "abc" gives DefaultValue and "1.5" gives 1.5f.
     */
    private static float ParseFloat(String str,float DefaultValue)
    {
        float retval=DefaultValue;
        try{
            retval=Float.parseFloat(str);
        }catch (Exception e){}
        return retval;
    }

    //endregion

    //region 网络交互方法

    public static NetworkHelper.ReceiveData CreatePost(String babyid,String type,String subtype,String timelinedate,String content,String image,String topic)
    {
        // Builds the "crtpst" request, and the image argument goes to SendRequest alongside it.
        // Nothing is written to the local cache here.
        NetworkHelper.SendData send=_Runtime.NET.new SendData();
        send.SendCode="crtpst";
        send.OtherParams.put("baby_id",babyid);
        send.OtherParams.put("type",type);
        send.OtherParams.put("sub_type",subtype);
        // The timeline_date parameter is left out entirely when it is null or empty.
        if(timelinedate!=null&&timelinedate.length()>0)
            send.OtherParams.put("timeline_date",timelinedate);
        send.OtherParams.put("content",content);
        send.OtherParams.put("topic", topic);

        return _Runtime.NET.SendRequest(send,image);
    }

    public NetworkHelper.ReceiveData DeletePost()
    {
        NetworkHelper.SendData send=_Runtime.NET.new SendData();
        send.SendCode="delitm";
        send.OtherParams.put("is_post","true");
        send.OtherParams.put("item_id",this.PostID);

        // The cached row and its comments are removed only when the server reports success. On
        // failure the local cache is left as it was.
        NetworkHelper.ReceiveData retval =_Runtime.NET.SendRequest(send, null);
        if(retval.isSuccess)
        {
            this.DeleteFromLocalCache();
        }
        return retval;
    }

    public static NetworkHelper.ReceiveData GetPostList(ArrayList<Post> posts,String babyID,boolean isUpside,boolean isCacheLocal,SyncState state)
    {
        NetworkHelper.SendData send=_Runtime.NET.new SendData();
        send.SendCode="getlst";
        // The request carries the last sync date from state; on success it is replaced with the
        // date the server returned.
        send.LastSyncDate =state.LastSyncDate;

        send.OtherParams.put("query_baby_id", babyID);
        send.OtherParams.put("is_upside", String.valueOf(isUpside));
        // The page size of 15 equals the number of posts cached below, at indices 0 to 14.
        send.OtherParams.put("request_size", 15);
        int count=posts.size();
        // The list is kept newest first by post_comparator, so index 0 holds the newest id and the
        // last index the oldest; both are sent as range bounds. With an empty list no bounds are
        // sent.
        if(count>0){
            send.OtherParams.put("new_seq_id",posts.get(0).PostID);
            send.OtherParams.put("old_seq_id",posts.get(count-1).PostID);
        }

        NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(send, null);
        if(retval.isSuccess){
            state.LastSyncDate =retval.SyncDate;
            // The sync state is marked only when results are also cached locally.
            if(isCacheLocal) state.setSyncState();
            if(isUpside){
                // In upside mode a missing is_continue counts as "true". Only an explicit false
                // clears the list, so the response then replaces the list instead of extending it.
                boolean is_continue=Boolean.parseBoolean(retval.ReceiveJSON.optString("is_continue", "true"));
                if(!is_continue){//清空
                    posts.clear();
                }
            }

            JSONArray arr=retval.ReceiveJSON.optJSONArray("posts");
            if(arr!=null)
            {
                ArrayList<Post> removedList=new ArrayList<>();//需要删除的项
                int size = arr.length();
                for(int i=0;i<size;i++){
                JSONObject obj = arr.optJSONObject(i);
                if(obj!=null){
                    Post m=FillEntityFromNetworkReceive(obj, babyID);
                    // Any flag other than ADD looks up an existing post by PostID. optInt returns
                    // 0 when the key is missing, so such an item follows whichever branch 0
                    // matches.
                    int updateFlag=obj.optInt("update_flag");
                    if(updateFlag!=Constants.UpdateFlag.ADD){
                        //update or delete lookup
                        boolean isFound=false;
                        for(Post tmp:posts) {
                            if(tmp.PostID.equals(m.PostID)){
                                isFound=true;
                                // UPDATE copies only the comment count and the comment list; every
                                // other field of the existing post stays unchanged.
                                if(updateFlag==Constants.UpdateFlag.UPDATE) {
                                    //修改：评论数、评论列表
                                    tmp.CommentCount=m.CommentCount;
                                    tmp.Comments=m.Comments;
                                } else if(updateFlag==Constants.UpdateFlag.DELETE)//删除
                                    removedList.add(tmp);//delete
                                break;
                            }
                        }
                        // An update or delete for a post the list does not hold is skipped.
                        if(isFound==false) continue;//update or delete,this post not found
                    }
                    else {
                        posts.add(m);
                        // intParams counts the posts added by this response, so the caller can
                        // learn how many new items arrived.
                        retval.intParams++;//记录算新增的条数
                    }
                }
            } //item for cycle
            //排序
            if(!removedList.isEmpty()) posts.removeAll(removedList);//delete
            // Re-sorting after the merge restores the newest-first order that the next request
            // relies on for its bounds.
            Collections.sort(posts,post_comparator);
            if(isCacheLocal) {
                // The baby's cache is wiped, then the top of the sorted list is written. For
                // example, with 40 posts the loop writes indices 0 to 14 and breaks once i is 14,
                // leaving 15 cached posts.
                DeleteLocalCacheByBaby(babyID);
                for (int i = 0, i_count = posts.size(); i < i_count; i++) {
                    posts.get(i).ReplaceIntoLocalCache();
                    if(i==14) break;//只Cache头n条
                }
            }
        }
        }
        return retval;
    }

    public static Post FillEntityFromNetworkReceive(JSONObject m,String babyid) {
        Post one=new Post();
        // Missing JSON keys become "" from optString and 0 from optInt. For example, an object
        // without "type" yields Type 0, not the field default.
        one.PostID = m.optString("post_id");
        // BabyID comes from the caller, not from the JSON.
        one.BabyID=babyid;
        one.UserID=m.optString("user_id");
        one.UserNick=m.optString("user_nick");
        one.UserPortrait=m.optString("user_portrait");
        one.UserRelation=m.optString("user_relation");
        one.Type = m.optInt("type");
        one.SubType = m.optInt("sub_type");
        one.Content = m.optString("content");
        one.PublishDate = DateTimeHelper.parseDateTime(m.optString("publish_date"));
        one.TimelineDate = DateTimeHelper.parseDateTime(m.optString("timeline_date"));
        one.ImagePath_R = m.optString("image_path_r");
        one.ImagePath_S = m.optString("image_path_s");
        one.ImagePath_M = m.optString("image_path_m");
        // An absent or unparsable hw_ratio leaves the default 1.0.
        one.HWRatio=ParseFloat(m.optString("hw_ratio"), one.HWRatio);
        one.CommentCount=m.optInt("comment_count");

        //评论
        JSONArray comments=m.optJSONArray("comments");
        // Without a "comments" array the new post keeps its empty list.
        if(comments!=null){
            one.Comments.clear();
            for(int i=0,i_count=comments.length();i<i_count;i++)
            {
                JSONObject obj=comments.optJSONObject(i);
                if(obj!=null){
                    Comment c = Comment.FillEntityFromNetworkReceive(obj);
                    // Each comment is given its post and baby ids so that the cascading cache
                    // deletes by PostID and BabyID reach it.
                    c.PostID = one.PostID;
                    c.BabyID = one.BabyID;
                    one.Comments.add(c);
                }
            }
        }
        return one;
    }

    //endregion

    //region List数据分配器

    public static class PostListAdapter extends BaseAdapter
    {
        //绑定至View
        public ArrayList<Post> Data=new ArrayList<Post>();
        /**
         * Each listener is shared by all rows; the button's tag holds the row position, which
         * tells them which post was clicked.
         */
        public View.OnClickListener _favorListener,_addListener;
        /**
         * Computed once, on the first row that shows a picture, and then reused; 0 means it has
         * not been computed yet.
         */
        private float _pictureWidthInPixel=0f;

        //region 构造器

        public PostListAdapter(View.OnClickListener favorListener,View.OnClickListener addListener)
        {
            super();
            this._favorListener=favorListener;
            this._addListener=addListener;
        }

        //endregion

        //region adapter方法

        @Override
        public int getCount() {
            return Data.size();
        }

        @Override
        public Object getItem(int position) {
            return Data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Post p = (Post)getItem(position);

            ViewHolder holder;
            // The layout is inflated and its views are looked up only for a new row; a recycled
            // row reuses the holder stored in its tag. For that reason each branch below sets
            // visibility on every view it uses, since a recycled row may still hold another post's
            // state.
            if(convertView==null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_post_list, null);
                holder.milestone=(ImageView)convertView.findViewById(R.id.item_post_list_milestone);
                holder.portrait=(IMG_UserPortrait)convertView.findViewById(R.id.item_post_portrait);
                holder.nick=(TextView)convertView.findViewById(R.id.item_post_nick);
                holder.relation=(TextView)convertView.findViewById(R.id.item_post_relation);
                holder.date=(TextView)convertView.findViewById(R.id.item_post_timeline_date);
                holder.content=(TextView)convertView.findViewById(R.id.item_post_content);
                holder.picture=(IMG_Picture)convertView.findViewById(R.id.item_post_picture);
                holder.giftPic=(ImageView)convertView.findViewById(R.id.item_post_gift_image);
                holder.picSubstitution=convertView.findViewById(R.id.item_post_picture_substitution);
                holder.btnFavor=(Button) convertView.findViewById(R.id.item_post_favor_button);
                holder.btnAdd=(Button) convertView.findViewById(R.id.item_post_add_button);
                holder.commentArea=convertView.findViewById(R.id.item_post_comment_area);
                holder.commentA=convertView.findViewById(R.id.item_post_comment_a);
                holder.commentA_portrait=(IMG_UserPortrait)convertView.findViewById(R.id.item_post_comment_a_portrait);
                holder.commentA_nick=(TextView)convertView.findViewById(R.id.item_post_comment_a_nick);
                holder.commentA_relation=(TextView)convertView.findViewById(R.id.item_post_comment_a_relation);
                holder.commentA_date=(TextView)convertView.findViewById(R.id.item_post_comment_a_date);
                holder.commentA_content=(TextView)convertView.findViewById(R.id.item_post_comment_a_content);
                holder.commentB=convertView.findViewById(R.id.item_post_comment_b);
                holder.commentB_portrait=(IMG_UserPortrait)convertView.findViewById(R.id.item_post_comment_b_portrait);
                holder.commentB_nick=(TextView)convertView.findViewById(R.id.item_post_comment_b_nick);
                holder.commentB_relation=(TextView)convertView.findViewById(R.id.item_post_comment_b_relation);
                holder.commentB_date=(TextView)convertView.findViewById(R.id.item_post_comment_b_date);
                holder.commentB_content=(TextView)convertView.findViewById(R.id.item_post_comment_b_content);
                holder.commentMore=convertView.findViewById(R.id.item_post_comment_more);
                holder.commentMoreText=(TextView)convertView.findViewById(R.id.item_post_comment_more_text);
                holder.commentZ=convertView.findViewById(R.id.item_post_comment_z);
                holder.commentZ_portrait=(IMG_UserPortrait)convertView.findViewById(R.id.item_post_comment_z_portrait);
                holder.commentZ_nick=(TextView)convertView.findViewById(R.id.item_post_comment_z_nick);
                holder.commentZ_relation=(TextView)convertView.findViewById(R.id.item_post_comment_z_relation);
                holder.commentZ_date=(TextView)convertView.findViewById(R.id.item_post_comment_z_date);
                holder.commentZ_content=(TextView)convertView.findViewById(R.id.item_post_comment_z_content);
                convertView.setTag(holder);
            }
            else holder=(ViewHolder)convertView.getTag();

            holder.milestone.setImageResource(p.getMilestoneResourceID());
            _Runtime.ImageLoader.setImage(holder.portrait,p.UserPortrait);
            holder.nick.setText(p.UserNick);
            holder.relation.setText(p.UserRelation);
            holder.date.setText(DateTimeHelper.getDateFormat(p.TimelineDate));
            SpannableString content=p.getFormattedContent();
            // A null content, such as a non-gift post with empty text, hides the text view.
            if(content==null) holder.content.setVisibility(View.GONE);
            else {
                holder.content.setVisibility(View.VISIBLE);
                holder.content.setText(content);
            }

            // Exactly one of three image views is shown: the gift image, the medium picture, or
            // the substitution view when there is no picture.
            if(p.Type==Constants.ContentType.Gift){//礼物赠送
                holder.giftPic.setVisibility(View.VISIBLE);
                holder.picture.setVisibility(View.GONE);
                holder.picSubstitution.setVisibility(View.GONE);

                // For gift posts SubType is the gift index.
                Gift.GiftEntity gift=Gift.getGiftEntityByIndex(p.SubType);
                holder.giftPic.setImageResource(gift.ResourceID);
            }
            else if(p.ImagePath_M!=null&&p.ImagePath_M.length()>0) {
                holder.giftPic.setVisibility(View.GONE);
                holder.picture.setVisibility(View.VISIBLE);
                holder.picSubstitution.setVisibility(View.GONE);

                // The width is the screen width minus 65 density units. For example, 1080 px at
                // density 3 gives 1080 - 195 = 885 px.
                if(_pictureWidthInPixel==0f) _pictureWidthInPixel=MiscHelper.CurrentWidthInPixel-65f* MiscHelper.CurrentDensity;
                // The picture view receives the cached width and this post's height-to-width ratio
                // before its image is loaded.
                holder.picture.setHWRatio(_pictureWidthInPixel,p.HWRatio);
                _Runtime.ImageLoader.setImage(holder.picture,p.ImagePath_M);
            }
            else {
                holder.giftPic.setVisibility(View.GONE);
                holder.picture.setVisibility(View.GONE);
                holder.picSubstitution.setVisibility(View.VISIBLE);
            }

            // The position is stored on the buttons because the shared listeners read it back from
            // the tag.
            holder.btnFavor.setTag(position);
            holder.btnFavor.setOnClickListener(_favorListener);
            holder.btnAdd.setTag(position);
            holder.btnAdd.setOnClickListener(_addListener);

            // This counts only the comments loaded with the post; p.CommentCount is the total
            // reported by the server.
            int commentCount=p.Comments.size();
            if(commentCount==0) holder.commentArea.setVisibility(View.GONE);
            else{
                Comment c;
                holder.commentArea.setVisibility(View.VISIBLE);
                // At most three loaded comments are shown, at indices 0, 1 and 2, in slots A, B
                // and Z.
                c=p.Comments.get(0);//first
                holder.commentA.setVisibility(View.VISIBLE);
                _Runtime.ImageLoader.setImage(holder.commentA_portrait,c.UserPortrait);
                holder.commentA_nick.setText(c.UserNick);
                holder.commentA_relation.setText(c.UserRelation);
                holder.commentA_date.setText(DateTimeHelper.getTimeDescription(c.PublishDate));
                holder.commentA_content.setText(TextHelper.FormatRichText(c.Content));
                if(commentCount>1){
                    c=p.Comments.get(1);//second
                        holder.commentB.setVisibility(View.VISIBLE);
                    _Runtime.ImageLoader.setImage(holder.commentB_portrait,c.UserPortrait);
                    holder.commentB_nick.setText(c.UserNick);
                    holder.commentB_relation.setText(c.UserRelation);
                    holder.commentB_date.setText(DateTimeHelper.getTimeDescription(c.PublishDate));
                    holder.commentB_content.setText(TextHelper.FormatRichText(c.Content));
                }
                else{
                    holder.commentB.setVisibility(View.GONE);
                }

                // The "view all" line appears only when more than two comments are loaded and the
                // total is higher. For example, with 3 loaded and CommentCount 10 it reads
                // "查看全部10条评论".
                if(commentCount>2&&p.CommentCount>commentCount){
                    holder.commentMore.setVisibility(View.VISIBLE);
                    holder.commentMoreText.setText("查看全部"+String.valueOf(p.CommentCount)+"条评论");
                }
                else{
                    holder.commentMore.setVisibility(View.GONE);
                }
                if(commentCount>2){
                    // The third loaded comment goes in slot Z; comments after index 2 are never
                    // rendered in the row.
                    c=p.Comments.get(2);//other
                    holder.commentZ.setVisibility(View.VISIBLE);
                    _Runtime.ImageLoader.setImage(holder.commentZ_portrait,c.UserPortrait);
                    holder.commentZ_nick.setText(c.UserNick);
                    holder.commentZ_relation.setText(c.UserRelation);
                    holder.commentZ_date.setText(DateTimeHelper.getTimeDescription(c.PublishDate));
                    holder.commentZ_content.setText(TextHelper.FormatRichText(c.Content));
                }
                else{
                    holder.commentZ.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        //ListView加速：缓存标识
        class ViewHolder
        {
            ImageView milestone;
            IMG_UserPortrait portrait;
            TextView nick,relation,date,content;
            IMG_Picture picture;
            ImageView giftPic;
            TextView commentMoreText;
            View picSubstitution,commentArea,commentA,commentB,commentZ,commentMore;
            Button btnFavor,btnAdd;
            IMG_UserPortrait commentA_portrait,commentB_portrait,commentZ_portrait;
            TextView commentA_nick,commentA_relation,commentA_date,commentA_content;
            TextView commentB_nick,commentB_relation,commentB_date,commentB_content;
            TextView commentZ_nick,commentZ_relation,commentZ_date,commentZ_content;
        }

        //endregion
    }

    //endregion

    //region 序列化
@Override
public int describeContents() {return 0;}
    @Override
    public void writeToParcel(Parcel dest,int flags){
        dest.writeString(this.PostID);
        dest.writeString(this.BabyID);
        dest.writeString(this.UserID);
        dest.writeString(this.UserNick);
        dest.writeString(this.UserPortrait);
        dest.writeString(this.UserRelation);
        dest.writeInt(this.Type);
        dest.writeInt(this.SubType);
        dest.writeString(this.Content);
        dest.writeString(DateTimeHelper.getDateTimeFormat(this.PublishDate));
        dest.writeString(DateTimeHelper.getDateTimeFormat(this.TimelineDate));
        dest.writeString(this.ImagePath_R);
        dest.writeString(this.ImagePath_S);
        dest.writeString(this.ImagePath_M);
        dest.writeFloat(this.HWRatio);
        dest.writeInt(this.CommentCount);
    }
    /**
     * Reads each field in the order writeToParcel wrote it. A post created here has an empty
     * Comments list.
     */
    public static final Parcelable.Creator<Post> CREATOR=new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            Post p=new Post();
            p.PostID=source.readString();
            p.BabyID=source.readString();
            p.UserID=source.readString();
            p.UserNick=source.readString();
            p.UserPortrait=source.readString();
            p.UserRelation=source.readString();
            p.Type=source.readInt();
            p.SubType=source.readInt();
            p.Content=source.readString();
            p.PublishDate=DateTimeHelper.parseDateTime(source.readString());
            p.TimelineDate=DateTimeHelper.parseDateTime(source.readString());
            p.ImagePath_R=source.readString();
            p.ImagePath_S=source.readString();
            p.ImagePath_M=source.readString();
            p.HWRatio=source.readFloat();
            p.CommentCount=source.readInt();
            return p;
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
    //endregion
}
