/*
 * Models one baby profile and moves it between four places: a local SQLite table through
 * _Runtime.DB, server requests through _Runtime.NET, an Android Parcel, and list rows in
 * BabyListAdapter. The network calls that succeed write their result back into the Baby table, and
 * CreateBaby, EditBaby and the list sync also write a Relation row that carries the user's
 * permission and relation to the baby. processLocalCacheBabyList stores a server list in the
 * cache, and processBabyListByReceived only fills an in-memory list. The nine SQL columns must
 * stay in the same order in the create statement, the replace statement and SQLParameters_Replace.
 */
package com.norroro.kxg.ds;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_BabyPortrait;
import com.norroro.kxg.ctrl.Noti;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Baby implements Parcelable {

    //Common Fields
    public String BabyID = "";
    public String BabyNick = "";
    public String BabyPortrait = "";
    public Date BabyBirth = DateTimeHelper.Now();
    public int BabyGender = Constants.Gender.MALE;
    public String OwnerID = "";
    public int MyPermission = Constants.Permission.VISITOR;
    /**
     * Starts as the resource ID of the fallback drawable. The static field is initialised before
     * any instance exists, so it is already set here.
     */
    public int BgLocalID = DefaultBackgroundResource;
    public String BgImagePath = "";
    /**
     * Not a column of the Baby table, so it survives only through Relation rows, JSON and Parcel,
     * never through fillDataByCursor.
     */
    public String MyRelation = "亲友";

    //Extra Fields
    public int PostCount = 0;
    /**
     * The counts and VisitorType come only from server JSON; they are neither cached in SQL nor
     * written to a Parcel, so those copies hold 0 and NONE.
     */
    public int MilestoneCount = 0; //Milestone
    public int MomentCount = 0; //Moment
    public int GiftCount = 0;
    public int VisitorType = Constants.VisitorFlag.NONE;

    //For SQL
    public static final String SQLStatement_Create = "create table Baby (BabyID text unique,BabyNick text,BabyPortrait text,BabyBirth text,BabyGender text,OwnerID text,MyPermission int,BgLocalID text,BgImagePath text)";
    /**
     * BabyID is unique in the table, so "replace into" overwrites the existing row for the same
     * baby instead of adding a second one.
     */
    private static final String SQLStatement_Replace = "replace into Baby (BabyID,BabyNick,BabyPortrait,BabyBirth,BabyGender,OwnerID,MyPermission,BgLocalID,BgImagePath) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQLStatement_SelectOne = "select * from Baby where BabyID=?";
    private static final String SQLStatement_DeleteOne = "delete from Baby where BabyID=?";
    public static final String SQLStatement_DeleteAll = "delete from Baby";
    /**
     * Sorts by permission value first and then by nickname, so babies with the same permission are
     * listed alphabetically.
     */
    private static final String SQLStatement_SelectAll = "select * from Baby order by MyPermission,BabyNick asc";

    private String[] SQLParameters_One() {
        return new String[]{BabyID};
    }

    private String[] SQLParameters_Replace() {
        // Gender, permission and background ID go in as strings, and the birth date keeps only its
        // date format. fillDataByCursor parses them back.
        return new String[]{BabyID, BabyNick, BabyPortrait, DateTimeHelper.getDateFormat(BabyBirth), String.valueOf(BabyGender), OwnerID, String.valueOf(MyPermission), String.valueOf(BgLocalID), BgImagePath};
    }

    /**
     * Keeps the current field values when no row matches BabyID, so BabyID must be set before this
     * is called.
     */
    public void ReadDataFromLocalCache() {
        Cursor CR = _Runtime.DB.executeForResult(SQLStatement_SelectOne, SQLParameters_One());
        if (CR.moveToFirst()) {
            fillDataByCursor(CR);
        }
        CR.close();
    }

    public void ReplaceDataIntoLocalCache() {
        _Runtime.DB.executeNonResult(SQLStatement_Replace, SQLParameters_Replace());
    }

    public void DeleteDataFromLocalCache() {
        _Runtime.DB.executeNonResult(SQLStatement_DeleteOne, SQLParameters_One());
    }

    /**
     * Empties the caller's list first, then adds one new Baby per cached row in the table's sort
     * order. If the table is empty, the list stays empty.
     */
    public static void GetMyBabiesFromLocalCache(ArrayList<Baby> BabyArray) {
        Baby baby;
        BabyArray.clear();
        Cursor CR = _Runtime.DB.executeForResult(SQLStatement_SelectAll);
        if (CR.moveToFirst()) {
            do {
                baby = new Baby();
                baby.fillDataByCursor(CR);
                BabyArray.add(baby);
            } while (CR.moveToNext());
        }
        CR.close();
    }

    private void fillDataByCursor(Cursor CR) {
        this.BabyID = CR.getString(CR.getColumnIndex("BabyID"));
        this.BabyNick = CR.getString(CR.getColumnIndex("BabyNick"));
        this.BabyPortrait = CR.getString(CR.getColumnIndex("BabyPortrait"));
        this.BabyBirth = DateTimeHelper.parseDate(CR.getString(CR.getColumnIndex("BabyBirth")));
        // BabyGender and BgLocalID are text columns. The field's current default is passed as the
        // second argument to MiscHelper.parseInt for use when the text cannot be read as a number.
        this.BabyGender = MiscHelper.parseInt(CR.getString(CR.getColumnIndex("BabyGender")), this.BabyGender);
        this.OwnerID = CR.getString(CR.getColumnIndex("OwnerID"));
        this.MyPermission = CR.getInt(CR.getColumnIndex("MyPermission"));
        this.BgLocalID = MiscHelper.parseInt(CR.getString(CR.getColumnIndex("BgLocalID")), this.BgLocalID);
        this.BgImagePath = CR.getString(CR.getColumnIndex("BgImagePath"));
    }

    //Network Functions
    public NetworkHelper.ReceiveData CreateBaby() {
        NetworkHelper.ReceiveData retval;
        NetworkHelper.SendData SD = _Runtime.NET.new SendData();
        SD.SendCode = "crtbby";
        SD.OtherParams.put("nick", this.BabyNick);
        SD.OtherParams.put("gender", String.valueOf(this.BabyGender));
        SD.OtherParams.put("birth", DateTimeHelper.getDateTimeFormat(this.BabyBirth));
        SD.OtherParams.put("relation", this.MyRelation);
        // The portrait path is handed to SendRequest with the form fields. This method does not
        // check it, so an empty path is passed through as it is.
        retval = _Runtime.NET.SendRequest(SD, this.BabyPortrait);
        if (retval.isSuccess) {
            // On success the server's IDs replace the local ones, the uploaded portrait file is
            // renamed to the server's name, and only after that is the row cached. The Relation
            // row then records the creator as OWNER.
            this.BabyID = retval.ReceiveJSON.optString("baby_id");
            if (this.BabyPortrait != null && this.BabyPortrait.length() > 0) {
                String newname = retval.ReceiveJSON.optString("baby_portrait");
                FileHelper.renameFile(this.BabyPortrait, newname);
                this.BabyPortrait = newname;
            }
            this.BgLocalID = retval.ReceiveJSON.optInt("bg_local_id");
            this.OwnerID = _Runtime.User.UserID;
            this.MyPermission = Constants.Permission.OWNER;
            this.ReplaceDataIntoLocalCache();
            //-----Relation
            Relation r = new Relation();
            r.UserID = _Runtime.User.UserID;
            r.BabyID = this.BabyID;
            r.UserPermission = Constants.Permission.OWNER;
            r.UserRelation = this.MyRelation;
            r.ReplaceDataToLocalCache();
        }
        return retval;
    }

    /**
     * tempbg is a local image file that is uploaded. If the server returns an empty bg_image_path,
     * the file stays under its temporary name and the cache is not changed.
     */
    public NetworkHelper.ReceiveData UploadBackground(String tempbg) {
        NetworkHelper.SendData SD;
        NetworkHelper.ReceiveData retval;
        SD = _Runtime.NET.new SendData();
        SD.SendCode = "edtbkg";
        SD.OtherParams.put("baby_id", BabyID);
        retval = _Runtime.NET.SendRequest(SD, tempbg);
        if (retval.isSuccess) {
            String newname = retval.ReceiveJSON.optString("bg_image_path");
            if (newname != null && newname.length() > 0) {
                FileHelper.renameFile(tempbg, newname);
                BgImagePath = newname;
                ReplaceDataIntoLocalCache();
            }
        }
        return retval;
    }

    public NetworkHelper.ReceiveData EditBaby(String newportrait, String newrelation) {
        NetworkHelper.ReceiveData retval;
        NetworkHelper.SendData SD = _Runtime.NET.new SendData();
        SD.SendCode = "edtbby";
        SD.OtherParams.put("baby_id", this.BabyID);
        SD.OtherParams.put("baby_nick", this.BabyNick);
        SD.OtherParams.put("baby_gender", String.valueOf(this.BabyGender));
        SD.OtherParams.put("baby_birth", DateTimeHelper.getDateTimeFormat(this.BabyBirth));
        // The relation is sent only when it is non-empty. The same test later decides whether
        // MyRelation and the Relation row are updated.
        if (newrelation != null && newrelation.length() > 0)
            SD.OtherParams.put("my_relation", newrelation);
        retval = _Runtime.NET.SendRequest(SD, newportrait);
        if (retval.isSuccess) {
            if (newportrait != null && newportrait.length() > 0) {
                // The cache entry for the old portrait key is cleared before BabyPortrait takes
                // the server's new name, because afterwards the old key is no longer known.
                _Runtime.ImageLoader.clearImageCache(BabyPortrait);
                String newname = retval.ReceiveJSON.optString("baby_portrait");
                FileHelper.renameFile(newportrait, newname);
                this.BabyPortrait = newname;
            }
            // Nick, gender and birth are sent from the current fields, so the caller must assign
            // new values before calling. They are cached here whether or not a portrait was
            // uploaded.
            ReplaceDataIntoLocalCache();
            if (newrelation != null && newrelation.length() > 0) {
                this.MyRelation = newrelation;
                Relation r = new Relation();
                r.UserID = _Runtime.User.UserID;
                r.BabyID = this.BabyID;
                r.UserPermission = this.MyPermission;
                r.UserRelation = this.MyRelation;
                r.ReplaceDataToLocalCache();
            }
        }
        return retval;
    }

    public static NetworkHelper.ReceiveData GetBabyProfile(String babyid) {
        NetworkHelper.SendData SD = _Runtime.NET.new SendData();
        SD.SendCode = "bbypfl";
        SD.OtherParams.put("query_baby_id", babyid);
        // Returns the raw response without parsing it; callers can pass it to
        // FillDataByNetworkReceived.
        return _Runtime.NET.SendRequest(SD, null);
    }

    public static NetworkHelper.ReceiveData getBabyListByUser(String ownerid, int[] permission, String lastsyncdate) {
        NetworkHelper.SendData SD = _Runtime.NET.new SendData();
        SD.SendCode = "bbylst";
        // Without a non-empty sync date, SD.LastSyncDate is left at whatever SendData starts with.
        if (lastsyncdate != null && lastsyncdate.length() > 0)
            SD.LastSyncDate = lastsyncdate;
        SD.OtherParams.put("query_user_id", ownerid);
        String permissionstr = "";
        // Joins the permission values with commas, for example {0, 2} becomes "0,2", and an empty
        // array gives "". A null array throws a NullPointerException.
        for (int i = 0; i < permission.length; i++) {
            permissionstr += String.valueOf(permission[i]);
            if (i != permission.length - 1)
                permissionstr += ",";
        }
        SD.OtherParams.put("query_type", permissionstr);
        return _Runtime.NET.SendRequest(SD, null);
    }

    /**
     * The sync date is stored before the entries are applied, under the key "babylist_my", whether
     * or not the response holds a "babies" array.
     */
    public static void processLocalCacheBabyList(NetworkHelper.ReceiveData retrieved) {
        //-----Set Sync Date
        SyncState ss = new SyncState("babylist_my");
        ss.LastSyncDate = retrieved.SyncDate;
        ss.setSyncState();
        //-----Parse JSON
        JSONArray array = retrieved.ReceiveJSON.optJSONArray("babies");
        if (array != null) {
            JSONObject json;
            Baby b = null;
            Relation r = null;
            int count = array.length();
            for (int i = 0; i < count; i++) {
                json = array.optJSONObject(i);
                if (json != null) {
                    //Baby Info
                    b = FillDataByNetworkReceived(json);
                    //Relation Info
                    r = new Relation();
                    r.UserID = _Runtime.User.UserID;
                    r.BabyID = b.BabyID;
                    r.UserPermission = b.MyPermission;
                    r.UserRelation = b.MyRelation;
                    //Save
                    boolean isdelete = Boolean.valueOf(json.optString("is_delete"));
                    if (isdelete) {
                        // A deleted entry removes both the baby row and this user's Relation row.
                        // Otherwise both are replaced, so the two tables stay in step.
                        b.DeleteDataFromLocalCache();
                        r.DeleteDataInLocalCache();
                    } else {
                        b.ReplaceDataIntoLocalCache();
                        r.ReplaceDataToLocalCache();
                    }
                }
            }
        }
    }

    /**
     * Clears the list and fills it from the response without touching the cache. Array entries
     * that are not JSON objects are skipped.
     */
    public static void processBabyListByReceived(ArrayList<Baby> BabyList, NetworkHelper.ReceiveData retrieved) {
        BabyList.clear();
        JSONArray array = retrieved.ReceiveJSON.optJSONArray("babies");
        if (array != null) {
            Baby b = null;
            JSONObject json;
            int count = array.length();
            for (int i = 0; i < count; i++) {
                json = array.optJSONObject(i);
                if (json != null) {
                    b = Baby.FillDataByNetworkReceived(json);
                    BabyList.add(b);
                }
            }
        }
    }

    /**
     * The opt getters never throw here. A missing key gives "" for strings and 0 for numbers, so a
     * missing ID becomes "" and a missing gender or permission becomes 0.
     */
    public static Baby FillDataByNetworkReceived(JSONObject json) {
        Baby b = new Baby();
        //Common Fields
        b.BabyID = json.optString("baby_id");
        b.BabyNick = json.optString("baby_nick");
        b.BabyPortrait = json.optString("baby_portrait");
        b.BabyBirth = DateTimeHelper.parseDateTime(json.optString("baby_birth"));
        b.BabyGender = json.optInt("baby_gender");
        b.OwnerID = json.optString("owner_id");
        b.MyPermission = json.optInt("my_permission");
        b.BgLocalID = json.optInt("bg_local_id");
        b.BgImagePath = json.optString("bg_image_path");
        // optString turns a JSON null into the text "null", which is mapped back to an empty path
        // here.
        if (b.BgImagePath != null && b.BgImagePath.equals("null"))
            b.BgImagePath = "";
        b.MyRelation = json.optString("my_relation");
        //Extra Fields
        b.PostCount = json.optInt("post_count");
        b.MilestoneCount = json.optInt("milestone_count");
        b.MomentCount = json.optInt("moment_count");
        b.GiftCount = json.optInt("gift_count");
        b.VisitorType = json.optInt("visitor_flag");
        return b;
    }

    /**
     * Only IDs 0 to 3 index the collection, for example 2 gives baby_bg_2. Any other value, such
     * as -1 or 4, gives the fallback drawable.
     */
    public static int getBackgroundResourceID(int backgroundid) {
        if (backgroundid >= 0 && backgroundid <= 3)
            return BackgroundResourceCollection[backgroundid];
        else
            return DefaultBackgroundResource;
    }

    private static int[] BackgroundResourceCollection = new int[]{R.drawable.baby_bg_0, R.drawable.baby_bg_1, R.drawable.baby_bg_2, R.drawable.baby_bg_3};
    public static int DefaultBackgroundResource = R.drawable.baby_bg_n;

    /**
     * Shows Data as rows of portrait, nickname, age and relation, with an optional new-message
     * marker. Callers fill or replace Data directly and then notify the adapter.
     */
    public static class BabyListAdapter extends BaseAdapter {

        public BabyListAdapter(boolean ischeck) {
            super();
            isCheckNotification = ischeck;
        }

        //Data
        public ArrayList<Baby> Data = new ArrayList<Baby>();
        /**
         * Set by the constructor. When it is false, the notification view is hidden in every row.
         */
        public boolean isCheckNotification = false;

        @Override
        public int getCount() {
            return Data.size();
        }

        @Override
        public Object getItem(int position) {
            return Data.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports ID 0, so list code cannot tell items apart by ID.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            Baby b = Data.get(position);
            // Recycled rows reuse the holder stored in the view tag, which saves repeating
            // findViewById. A new row is inflated with no parent and stores its holder in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_baby_list, null);
                holder.portrait = (IMG_BabyPortrait) convertView.findViewById(R.id.item_baby_portrait);
                holder.nick = (TextView) convertView.findViewById(R.id.item_baby_nick);
                holder.birth = (TextView) convertView.findViewById(R.id.item_baby_birth);
                holder.description = (TextView) convertView.findViewById(R.id.item_baby_description);
                holder.notification = (Noti) convertView.findViewById(R.id.item_baby_noti);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            _Runtime.ImageLoader.setImage(holder.portrait, b.BabyPortrait);
            holder.nick.setText(b.BabyNick);
            holder.birth.setText(DateTimeHelper.getAgeDescription(b.BabyBirth));
            if (b.MyPermission == Constants.Permission.VISITOR || b.MyRelation == null || b.MyRelation.length() == 0) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText("我是ta的" + b.MyRelation);
            }
            if (isCheckNotification)
                holder.notification.setNewNotification(_Runtime.MSG.FollowBabyMessage.contains(b.BabyID));
            else
                holder.notification.setVisibility(View.GONE);
            return convertView;
        }

        class ViewHolder {
            IMG_BabyPortrait portrait;
            TextView nick;
            TextView birth;
            TextView description;
            Noti notification;
        }
    }

    //Parcel
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match createFromParcel field for field: ID, nick, portrait, birth,
     * gender, owner, permission, relation, background ID, background path.
     */
    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeString(this.BabyID);
        dest.writeString(this.BabyNick);
        dest.writeString(this.BabyPortrait);
        // Birth is sent as date-format text and parsed back with parseDate, the same pairing the
        // SQL cache uses.
        dest.writeString(DateTimeHelper.getDateFormat(this.BabyBirth));
        dest.writeInt(this.BabyGender);
        dest.writeString(this.OwnerID);
        dest.writeInt(this.MyPermission);
        dest.writeString(this.MyRelation);
        dest.writeInt(this.BgLocalID);
        dest.writeString(this.BgImagePath);
    }

    public static final Parcelable.Creator<Baby> CREATOR = new Creator<Baby>() {

        @Override
        public Baby[] newArray(int size) {
            return new Baby[size];
        }

        @Override
        public Baby createFromParcel(Parcel source) {
            // Starts from a default Baby, so any field that is not parcelled keeps its constructor
            // value.
            Baby retval = new Baby();
            retval.BabyID = source.readString();
            retval.BabyNick = source.readString();
            retval.BabyPortrait = source.readString();
            retval.BabyBirth = DateTimeHelper.parseDate(source.readString());
            retval.BabyGender = source.readInt();
            retval.OwnerID = source.readString();
            retval.MyPermission = source.readInt();
            retval.MyRelation = source.readString();
            retval.BgLocalID = source.readInt();
            retval.BgImagePath = source.readString();
            return retval;
        }
    };
}
