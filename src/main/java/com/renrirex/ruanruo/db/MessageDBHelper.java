/*
 * Stores and reads an app's local SQLite cache through one shared helper: private-message sessions
 * and their letters, notices, deduplicated crash logs, and cached domain and "dianwen" question
 * lists. Each reader uses "select *" and pulls columns by position, so the column order in each
 * create statement is a contract with the matching reader. Letter writes keep the session table in
 * step: inserts refresh the session's last letterId and unread total, and deletes repoint or zero
 * it. Every public method is synchronized on the instance, and most open a database handle and
 * close it before returning.
 */
package com.renrirex.ruanruo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.Notice;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.info.TopAnswerInfo;
import com.renrirex.ruanruo.utils.Encryptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android open helper for the "message" database. The static instance is meant to be set once by
 * init and then reached through getInstance.
 */
public class MessageDBHelper extends SQLiteOpenHelper{

    /**
     * Shared helper, null until init runs. Every caller of getInstance sees this one object, so
     * the synchronized methods serialize all of its database work.
     */
    private static MessageDBHelper instance;

    /**
     * Creates the helper only on the first call. It opens and closes a readable database at once
     * so that onCreate or onUpgrade runs now, before any query is made. Later calls do nothing,
     * even when they pass a different context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new MessageDBHelper(context);
            SQLiteDatabase db = instance.getReadableDatabase();
            db.close();
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static MessageDBHelper getInstance() {
        return instance;
    }

    /**
     * The database file is named "message" and uses schema version 11. Changing that number makes
     * onUpgrade drop every table.
     */
    public MessageDBHelper(Context context){
        super(context, "message", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds each create statement in one reused StringBuilder, which setLength(0) clears
        // between tables. The domain and dianwen tables come from their own methods.
        StringBuilder sql = new StringBuilder();
        //会话列表
        sql.append("create table if not exists session(");
        // Column order matters. getLetterSession, getLetterSessions and globalNotify read session
        // rows by index, with account at 0, unread at 5 and letterId at 8.
        sql.append("account bigint,");//自己的id
        sql.append("uid bigint,");//对方的id
        sql.append("name varchar(32),");//对方的昵称
        sql.append("gender tinyint,");//对方性别
        sql.append("portrait varchar(128),");//对方头像
        sql.append("unread int,");//未读条数
        sql.append("top int,");
        sql.append("groupextra varchar(228),");
		sql.append("letterId bigint,");//最后一条信件的id
        // The composite key allows one session row per (account, peer) pair, and insertLetter
        // relies on it by updating the row when one exists.
        sql.append("primary key(account,uid))");
        db.execSQL(sql.toString());

        //私信详情
        sql.setLength(0);
        sql.append("create table if not exists letter(");
        sql.append("id bigint,");//私信id
        sql.append("account bigint,");//自己的id
        sql.append("uid bigint,");//对方的id
        sql.append("direction tinyint,");
        sql.append("category tinyint,");
        sql.append("content varchar(512),");//内容
        sql.append("time bigint,");//时间
        sql.append("lngLat varchar(32),");
        sql.append("status tinyint,");
        sql.append("groupextra varchar(228),");
        sql.append("activitygroupid bigint,");
        sql.append("portrait varchar(128),");
        // Letter ids are unique only within an account. The same id may exist under two accounts.
        sql.append("primary key(account,id))");
        db.execSQL(sql.toString());
        // The index has no "if not exists" guard. This still works on upgrade because dropping the
        // letter table in onUpgrade also drops this index before onCreate runs again.
        db.execSQL("CREATE INDEX au ON letter(account,uid)");

        //通知
        sql.setLength(0);
        sql.append("create table if not exists notice(");
        // The notice id alone is the key, so a second insert with the same id fails, whatever the
        // account.
        sql.append("id bigint primary key,");//通知id
        sql.append("account bigint,");//自己的id
        sql.append("uid bigint,");//对方的id
        sql.append("category int,");
        sql.append("name varchar(32),");//对方的昵称
        sql.append("gender tinyint,");//对方性别
        sql.append("portrait varchar(32),");//对方头像
        sql.append("content varchar(512),");
        sql.append("extra varchar(64),");
        sql.append("unread tinyint,");//0已读，1未读
        sql.append("time bigint,");
        sql.append("lngLat varchar(32))");
        db.execSQL(sql.toString());

        //crashLog
        sql.setLength(0);
        sql.append("create table if not exists crashLog(");
        // The MD5 of the log text is the key, which lets insertCrashLog count identical crashes as
        // one row.
        sql.append("md5 varchar(64) primary key,");
        sql.append("createTime bigint,");
        sql.append("log text)");
        db.execSQL(sql.toString());

        // The two cache tables are created by separate methods with "if not exists", so they are
        // rebuilt on every onCreate, including the one called from onUpgrade.
        createDomain(db);

        createDianwen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading to any new version drops all six tables and recreates them empty, so all
        // cached messages, notices and crash logs are lost. No rows are migrated.
        db.execSQL("drop table if exists session");
        db.execSQL("drop table if exists letter");
        db.execSQL("drop table if exists notice");
        db.execSQL("drop table if exists crashLog");
        db.execSQL("drop table if exists domain");
        db.execSQL("drop table if exists dianwen");
        onCreate(db);
    }

    /**
     * getdomain reads columns by position, so a new column must go at the end or the reader's
     * index sequence must change with it.
     */
    public synchronized void createDomain(SQLiteDatabase db){
        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists domain(");
        sql.append("domainType int,");//Domain TYPE
        sql.append("domainId bigint,");
        sql.append("userId bigint,");
        sql.append("userNickName varchar(30),");
        sql.append("createTime bigint,");
        sql.append("name varchar(30),");
        sql.append("portrait varchar(100),");
        sql.append("description varchar(800),");
        sql.append("status int,");
        sql.append("lng double,");
        sql.append("lat double,");
        sql.append("poi varchar(1000),");
        sql.append("invites varchar(1000),");
        sql.append("mobile varchar(30),");
        sql.append("address varchar(100),");
        sql.append("followerCount int,");
        sql.append("questionCount int,");
        sql.append("visibility int,");
        sql.append("followed int)");
        db.execSQL(sql.toString());
    }

    /**
     * Replaces the cached list for one domain type. Rows of other types are kept.
     */
    public synchronized void insertDomain(List<DomainInfo> domains,int Domain_TYPE) {
        // The old rows are deleted in a separate open and close before the transaction starts, so
        // the delete is committed even if the inserts below fail.
        deleteDomain(Domain_TYPE);
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        for (int i = 0; i < domains.size(); i++) {
            DomainInfo domainInfo = domains.get(i);
            ContentValues cv = new ContentValues();
            cv.put("domainType",Domain_TYPE);
            cv.put("domainId", domainInfo.getDomainId());
            cv.put("userId", domainInfo.getUserId());
            cv.put("userNickName", domainInfo.getNickName());
            cv.put("createTime", domainInfo.getCreateTime());
            cv.put("name", domainInfo.getName());
            cv.put("portrait", domainInfo.getPortrait());
            cv.put("description", domainInfo.getDescription());
            cv.put("status",domainInfo.getStatus());
            cv.put("lng", domainInfo.getLng());
            cv.put("lat",domainInfo.getLat());
            cv.put("poi",domainInfo.getPoi());
            cv.put("invites",domainInfo.getInvites());
            // A null mobile is left out of the row so the column stays NULL. getdomain then treats
            // NULL or empty as no mobile.
            if (domainInfo.getMobile()!=null){
                cv.put("mobile",domainInfo.getMobile());
            }
            cv.put("address",domainInfo.getAddress());
            cv.put("followerCount",domainInfo.getFollowerCount());
            cv.put("questionCount",domainInfo.getQuestionCount());
            cv.put("visibility",domainInfo.getVisibility());
            // The boolean is stored as 1 or 0 because SQLite has no boolean type. getdomain maps
            // only the value 1 back to true.
            if (domainInfo.isFollowed()) {
                cv.put("followed", 1);
            }else{
                cv.put("followed", 0);
            }

            db.insert("domain", null, cv);
        }
        // All inserts are committed together here. Without setTransactionSuccessful,
        // endTransaction would roll them back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Returns the cached domains of one type in stored order. The list is empty, not null, when
     * there are none.
     */
    public synchronized ArrayList<DomainInfo> getdomain(int DOMAIN_TYPE){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from domain where domainType=?", new String[]{
                String.valueOf(DOMAIN_TYPE)
        });
        ArrayList<DomainInfo> result = new ArrayList<>();
        if (c.getCount() != 0) {
            while (c.moveToNext()) {
                int i = 0;
                // Column 0 is domainType, already fixed by the where clause, so reading starts at
                // domainId in column 1.
                i++;//DomainType
                DomainInfo domainInfo = new DomainInfo();
                domainInfo.setDomainId(c.getLong(i++));
                domainInfo.setUserId(c.getLong(i++));
                domainInfo.setNickName(c.getString(i++));
                domainInfo.setCreateTime(c.getLong(i++));
                domainInfo.setName(c.getString(i++));
                domainInfo.setPortrait(c.getString(i++));
                domainInfo.setDescription(c.getString(i++));
                domainInfo.setStatus(c.getInt(i++));
                domainInfo.setLng(c.getDouble(i++));
                domainInfo.setLat(c.getDouble(i++));
                domainInfo.setPoi(c.getString(i++));
                domainInfo.setInvites(c.getString(i++));
                String mobile = c.getString(i++);
                // An empty string is treated like NULL, so the DomainInfo keeps whatever mobile it
                // had by default.
                if (mobile!= null&&mobile.length() > 0) {
                    domainInfo.setMobile(mobile);
                }
                domainInfo.setAddress(c.getString(i++));
                domainInfo.setFollowerCount(c.getInt(i++));
                domainInfo.setQuestionCount(c.getInt(i++));
                domainInfo.setVisibility(c.getInt(i++));
                int folowedD = c.getInt(i++);
                if (folowedD==1){
                    domainInfo.setFollowed(true);
                }else {
                    domainInfo.setFollowed(false);
                }
                result.add(domainInfo);
            }
        }
        c.close();
        db.close();
        return result;
    }

    public synchronized void deleteDomain(int Domain_TYPE){
        SQLiteDatabase db = getReadableDatabase();
        db.delete("domain", "domainType=?", new String[]{
                String.valueOf(Domain_TYPE)});
        db.close();
    }

    /**
     * Holds cached question lists, with no primary key. Inserting the same question twice gives
     * two rows, so callers clear a category with the delete methods before refilling it.
     */
    public synchronized void createDianwen(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists dianwen(");
        sql.append("anonymous int,");
        sql.append("portrait varchar(100),");
        sql.append("nickName varchar(30),");
        sql.append("userId bigint,");
        sql.append("questionId bigint,");
        sql.append("gender int,");
        sql.append("lat double,");
        sql.append("lng double,");
        sql.append("createTime bigint,");
        sql.append("content varchar(1000),");
        sql.append("pics varchar(1000),");
        sql.append("answerCount int,");
        sql.append("sameAskCount int,");
        sql.append("isSameAsk int,");
        sql.append("questionCategory int,");
        sql.append("activeSeconds int,");
        sql.append("topAnswers varchar(2000),");
        sql.append("link varchar(1000),");
        sql.append("visibility int,");
        sql.append("topic varchar(30),");
        sql.append("poi varchar(800))");
        db.execSQL(sql.toString());
    }

    /**
     * Every row is tagged with the questionCategory argument rather than any category the info
     * object carries. List fields are flattened into strings that getDianwen splits back apart.
     */
    public synchronized void insertDianwen(List<RenriRexInfo> infolist,int questionCategory) {
        SQLiteDatabase db = getReadableDatabase();
        // One buffer serves both pics and topAnswers on every row. setLength(0) before each use
        // keeps text from leaking between fields or rows.
        StringBuffer buff = new StringBuffer();
        db.beginTransaction();
        for (int i = 0; i < infolist.size(); i++) {
            RenriRexInfo info = infolist.get(i);
            ContentValues cv = new ContentValues();
            if (info.isAnonymous())  {
                cv.put("anonymous", 1);
            }else{
                cv.put("anonymous", 0);
            }
            cv.put("portrait", info.getPortrait());
            cv.put("nickName", info.getNickName());
            cv.put("userId", info.getUserid());
            cv.put("questionId", info.getQuestionId());
            cv.put("gender", info.getGender());
            cv.put("lat", info.getLat());
            cv.put("lng", info.getLng());
            cv.put("createTime", info.getCreateTime());
            cv.put("content", info.getContent());
            // Pictures are joined with single spaces and the trailing space is cut off. For
            // example, ["a.jpg","b.jpg"] becomes "a.jpg b.jpg". A null or empty list leaves the
            // column NULL.
            if (info.getPics()!=null&&!info.getPics().isEmpty()){
                buff.setLength(0);
                for (String s:info.getPics()){
                    buff.append(s);
                    buff.append(" ");
                }
                cv.put("pics",buff.substring(0,buff.length()-1));
            }
            cv.put("answerCount", info.getAnswerCount());
            cv.put("sameAskCount", info.getSameAskCount());
            if (info.isSameAsk()){
                cv.put("isSameAsk",1);
            }else{
                cv.put("isSameAsk",0);
            }
            // This column, not the info object, is the filter key that getDianwen and the delete
            // methods use.
            cv.put("questionCategory",questionCategory);
            cv.put("activeSeconds",info.getActiveSeconds());
            // Each answer is written as Gson JSON followed by the separator "dianwen.cache". Two
            // answers give {..}dianwen.cache{..}dianwen.cache before the trim.
            if (info.getTopAnswers()!=null&&!info.getTopAnswers().isEmpty()){
                buff.setLength(0);
                for (TopAnswerInfo answerinfo:info.getTopAnswers()){
                    buff.append(RenrirexContext.gson.toJson(answerinfo));
                    buff.append("dianwen.cache");
                }
                // 13 is the length of "dianwen.cache", so this cuts off exactly the last separator
                // and leaves {..}dianwen.cache{..}.
                cv.put("topAnswers",buff.substring(0, buff.length() - 13));
            }
            // Link and poi are stored as single Gson JSON objects, and only when present.
            // Otherwise the columns stay NULL and getDianwen leaves those fields unset.
            if (info.getLink()!= null){
                cv.put("link",RenrirexContext.gson.toJson(info.getLink()));
            }
            cv.put("visibility",info.getVisibility());
            cv.put("topic",info.getTopic());
            if (info.getPoi()!=null) {
                cv.put("poi", RenrirexContext.gson.toJson(info.getPoi()));
            }
            db.insert("dianwen", null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Returns cached questions matching both the anonymous flag (1 or 0, as insertDianwen stores
     * it) and the category, reading columns in createDianwen order. The list is empty, not null,
     * when nothing matches.
     */
    public synchronized List<RenriRexInfo> getDianwen(int anonymous,int questionCategory){
        SQLiteDatabase db=getReadableDatabase();
        Cursor c = db.rawQuery("select * from dianwen where anonymous=? and questionCategory=?",
                new String[]{String.valueOf(anonymous),String.valueOf(questionCategory)});
        List<RenriRexInfo> result = new ArrayList<RenriRexInfo>();
        if (c.getCount() != 0) {
            while (c.moveToNext()) {
                RenriRexInfo info = new RenriRexInfo();
                int i = 0;
                // Any nonzero stored value counts as anonymous. insertDianwen only ever writes 1
                // or 0.
                boolean isanonymity = c.getInt(i++) != 0;
                info.setAnonymous(isanonymity);
                info.setPortrait(c.getString(i++));
                info.setNickName(c.getString(i++));
                info.setUserid(c.getLong(i++));
                info.setQuestionId(c.getLong(i++));
                info.setGender(c.getInt(i++));
                info.setLat(c.getDouble(i++));
                info.setLng(c.getDouble(i++));
                info.setCreateTime(c.getLong(i++));
                info.setContent(c.getString(i++));
                String strPics=c.getString(i++);
                if (strPics!=null&&strPics.length()>0){
                    // This reverses the space join from insertDianwen. Arrays.asList gives a
                    // fixed-size list, so callers cannot add to or remove from the pictures.
                    List<String> pics=Arrays.asList(strPics.split(" "));
                    info.setPics(pics);
                }
                info.setAnswerCount(c.getInt(i++));
                info.setSameAskCount(c.getInt(i++));
                boolean isSame=c.getInt(i++)!=0;
                info.setSameAsk(isSame);
                info.setQuestionCategory(c.getInt(i++));
                info.setActiveSeconds(c.getInt(i++));
                String answerStr=c.getString(i++);
                if (answerStr!=null&&answerStr.length()>0){
                    List<TopAnswerInfo> answerInfoList=new ArrayList<TopAnswerInfo>();
                    // This reverses the separator join from insertDianwen, and each piece is
                    // parsed back into a TopAnswerInfo with Gson.
                    String[] answerArr=answerStr.split("dianwen.cache");
                    for (String answer:answerArr){
                        Log.d("renrirex","answerinfo db: "+answer);
                        TopAnswerInfo answerinfo=RenrirexContext.gson.fromJson(answer,TopAnswerInfo.class);
                        answerInfoList.add(answerinfo);
                    }
                    info.setTopAnswers(answerInfoList);
                }
                String link=c.getString(i++);
                if (link!=null&&link.length()>0){
                    info.setLink(RenrirexContext.gson.fromJson(link,LinkInfo.class));
                }
                info.setVisibility(c.getInt(i++));
                info.setTopic(c.getString(i++));
                String poi=c.getString(i++);
                if (poi != null && poi.length() > 0){
                    info.setPoi(RenrirexContext.gson.fromJson(poi,PoiInfo.class));
                }
                result.add(info);
            }
        }
        c.close();
        db.close();
        return result;
    }

    /**
     * The three delete methods each clear one questionCategory value: 0 here, 1 in
     * deleteHotDianwen and 2 in deleteAnonymity. Each must match the category that was passed to
     * insertDianwen.
     */
    public synchronized void deleteDianwen(){
        SQLiteDatabase db=getReadableDatabase();
        db.execSQL("delete from dianwen where questionCategory=0");
        db.close();
    }

    public synchronized void deleteHotDianwen(){
        SQLiteDatabase db=getReadableDatabase();
        db.execSQL("delete from dianwen where questionCategory=1");
        db.close();
    }

    public synchronized void deleteAnonymity(){
        SQLiteDatabase db=getReadableDatabase();
        db.execSQL("delete from dianwen where questionCategory=2");
        db.close();
    }

    /**
     * Stores a crash log once per distinct text, keyed by its MD5. It returns true only when the
     * text is new. For example, logging the same trace twice returns true and then false, and the
     * second call only moves createTime forward.
     */
    public synchronized boolean insertCrashLog(String log) {
        boolean first = false;
        SQLiteDatabase db = getWritableDatabase();
        String md5 = Encryptor.MD5(log);
        ContentValues cv = new ContentValues();
        cv.put("createTime", System.currentTimeMillis());
        Cursor c = db.rawQuery("select * from crashLog where md5=?", new String[] {
                md5
        });
        // If the hash already exists, only createTime is updated. The stored log text is not
        // rewritten, since cv holds no log value here.
        if (c.moveToFirst()) {
            db.update("crashLog", cv, "md5=?", new String[] {
                    md5
            });
        } else {
            cv.put("md5", md5);
            cv.put("log", log);
            db.insert("crashLog", null, cv);
            first = true;
        }
        c.close();
        db.close();
        return first;
    }

    /**
     * Picks the single row with the largest createTime, meaning the most recently seen crash, and
     * returns it as a map with the keys "createTime" and "log". Returns null when the table is
     * empty.
     */
    public synchronized Map<String, String> getLatestCrashLog() {
        Map<String, String> log = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select createTime,log from crashLog order by createTime desc limit 1", null);
        if (c.moveToFirst()) {
            int i = 0;
            log = new HashMap<String, String>();
            log.put("createTime", String.valueOf(c.getLong(i++)));
            log.put("log", String.valueOf(c.getString(i++)));
        }
        c.close();
        db.close();
        return log;
    }

    /**
     * Pages through one conversation from newest to oldest. skip and count apply to that
     * newest-first order, but each page is returned oldest-first. Returns null when the page is
     * empty.
     */
    public synchronized List<Letter> getLetters(long account, long uid, int skip,
                                                int count) {

        SQLiteDatabase db = getWritableDatabase();
        // Only letters whose category is in the listed set are returned. Other categories stay
        // stored but are hidden from this query. Order is by rowid, the insertion order, not by
        // the time column.
        Cursor c = db.rawQuery("select * from letter where account=? and uid=?"
                        + " and (category=1 or category=2 or category=3 or category=4 or category=5 or category=10)"
                        + " order by rowid desc limit ? offset ?",
                new String[]{String.valueOf(account), String.valueOf(uid),
                        String.valueOf(count), String.valueOf(skip)});

        List<Letter> letters = null;
        if (c.getCount() != 0) {
            all: {
                // The array is filled from its end, which reverses the descending cursor. For
                // example, rowids 10, 9, 8 end up as [8, 9, 10].
                Letter[] array = new Letter[c.getCount()];
                int i;
                int j = array.length - 1;
                while (c.moveToNext()) {
                    i = 0;
                    Letter letter = new Letter();
                    letter.setId(c.getLong(i++));
                    letter.setAccount(c.getLong(i++));
                    letter.setUid(c.getLong(i++));
                    letter.setDirection(c.getInt(i++));
                    letter.setCategory(c.getInt(i++));
                    letter.setContent(c.getString(i++));
                    letter.setTime(c.getLong(i++));
                    letter.setLngLat(c.getString(i++));
                    letter.setStatus(c.getInt(i++));
                    letter.setGroupExtra(c.getString(i++));
                    letter.setGroupid(c.getLong(i++));
                    array[j--] = letter;
                }
                // Arrays.asList wraps the array in a fixed-size list, so add or remove on the
                // result throws.
                letters = Arrays.asList(array);
            }
        }
        c.close();
        db.close();
        return letters;
    }

    /**
     * Like getLetters but keyed on activitygroupid, with no category filter. It also reads the
     * portrait column, which insertGroupLetter fills.
     */
    public synchronized List<Letter> getGroupLetters(long account, long groupid, int skip,
                                                int count) {

        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from letter where account=? and activitygroupid=?"
                        + " order by rowid desc limit ? offset ?",
                new String[]{String.valueOf(account), String.valueOf(groupid),
                        String.valueOf(count), String.valueOf(skip)});

        List<Letter> letters = null;
        if (c.getCount() != 0) {
            all: {
                Letter[] array = new Letter[c.getCount()];
                int i;
                int j = array.length - 1;
                while (c.moveToNext()) {
                    i = 0;
                    Letter letter = new Letter();
                    letter.setId(c.getLong(i++));
                    letter.setAccount(c.getLong(i++));
                    letter.setUid(c.getLong(i++));
                    letter.setDirection(c.getInt(i++));
                    letter.setCategory(c.getInt(i++));
                    letter.setContent(c.getString(i++));
                    letter.setTime(c.getLong(i++));
                    letter.setLngLat(c.getString(i++));
                    letter.setStatus(c.getInt(i++));
                    letter.setGroupExtra(c.getString(i++));
                    letter.setGroupid(c.getLong(i++));
                    // Column 11 is the per-letter portrait. getLetters stops before it.
                    letter.setPortrait(c.getString(i++));
                    array[j--] = letter;
                }
                letters = Arrays.asList(array);
            }
        }
        c.close();
        db.close();
        return letters;
    }


    /**
     * Rewrites only the content and status of the letter identified by its account and id. The
     * session row and the other columns are left as they are.
     */
    public synchronized void updateLetter(Letter letter) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("content", letter.getContent());
        cv.put("status", letter.getStatus());
        db.update("letter", cv, "account=? and id=?", new String[] {
                String.valueOf(letter.getAccount()),
                String.valueOf(letter.getId()) });
    }

    /**
     * Removes the conversation from the session list together with all of its letters, matched by
     * peer uid.
     */
    public synchronized void deleteLetterSession(long account, long uid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("session", "account=? and uid=?", new String[] {
                String.valueOf(account), String.valueOf(uid) });
        db.delete("letter", "account=? and uid=?", new String[] { String.valueOf(account), String.valueOf(uid)});
        db.close();
    }

    /**
     * The uid parameter is the group id here. It keys the session row and is matched against the
     * letters' activitygroupid, not their uid.
     */
    public synchronized void deleteGroupLetterSession(long account, long uid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("session", "account=? and uid=?", new String[] {
                String.valueOf(account), String.valueOf(uid) });
        db.delete("letter", "account=? and activitygroupid=?", new String[] { String.valueOf(account), String.valueOf(uid)});
        db.close();
    }

    /**
     * Deletes one letter. If the session was pointing at that letter as its latest, it repoints
     * the session so the session list still has a preview.
     */
    public synchronized void deleteLetter(Letter letter) {
        String[] item = new String[] { String.valueOf(letter.getAccount()),
                String.valueOf(letter.getUid()) };
        SQLiteDatabase db = getWritableDatabase();
        db.delete("letter", "account=? and id=?",
                new String[] { String.valueOf(letter.getAccount()),
                        String.valueOf(letter.getId()) });
        Cursor c = db.rawQuery(
                "select letterId from session where account=? and uid=?", item);
        if (c.moveToFirst()) {
            long lastid = c.getLong(0);
            // Only when the deleted letter was the session's latest is the newest remaining
            // letter, by time, for that account and uid picked as the new letterId.
            if (lastid == letter.getId()) {
                c.close();
                c = db.rawQuery("select id from letter where account=? and uid=?"
                        + " order by time desc limit 1", item);
                if (c.moveToFirst()) {
                    lastid = c.getLong(0);
                } else {
                    // With no letters left, letterId becomes 0. The session row is kept.
                    lastid = 0;
                }
                c.close();
                ContentValues cv = new ContentValues();
                cv.put("letterId", lastid);
                db.update("session", cv, "account=? and uid=?", item);
            }
        }
        c.close();
        db.close();
    }

    /**
     * Group version of deleteLetter. The group id stands in as the session uid, and the
     * replacement latest letter is searched by activitygroupid.
     */
    public synchronized void deleteGroupLetter(Letter letter) {
        String[] item = new String[] { String.valueOf(letter.getAccount()),
                String.valueOf(letter.getGroupid()) };
        SQLiteDatabase db = getWritableDatabase();
        db.delete("letter", "account=? and id=?",
                new String[] { String.valueOf(letter.getAccount()),
                        String.valueOf(letter.getId()) });
        Cursor c = db.rawQuery(
                "select letterId from session where account=? and uid=?", item);
        if (c.moveToFirst()) {
            long lastid = c.getLong(0);
            if (lastid == letter.getId()) {
                c.close();
                c = db.rawQuery("select id from letter where account=? and activitygroupid=?"
                        + " order by time desc limit 1", item);
                if (c.moveToFirst()) {
                    lastid = c.getLong(0);
                } else {
                    lastid = 0;
                }
                c.close();
                ContentValues cv = new ContentValues();
                cv.put("letterId", lastid);
                db.update("session", cv, "account=? and uid=?", item);
            }
        }
        c.close();
        db.close();
    }

    /**
     * Clears a conversation's history but keeps its session row, resetting letterId to 0 so the
     * left join in the session queries finds no letter.
     */
    public synchronized void deleteLetters(long account, long uid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("letter", "account=? and uid=?", new String[] { String.valueOf(account), String.valueOf(uid)});
        ContentValues cv = new ContentValues();
        cv.put("letterId", 0);
        db.update("session", cv, "account=? and uid=?", new String[] {
                String.valueOf(account), String.valueOf(uid) });
        db.close();
    }

    /**
     * Same as deleteLetters for a group, with the group id used both as activitygroupid and as the
     * session uid.
     */
    public synchronized void deleteGroupLetters(long account, long groupid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("letter", "account=? and activitygroupid=?", new String[] { String.valueOf(account), String.valueOf(groupid)});
        ContentValues cv = new ContentValues();
        cv.put("letterId", 0);
        db.update("session", cv, "account=? and uid=?", new String[] {
                String.valueOf(account), String.valueOf(groupid) });
        db.close();
    }

    /**
     * insertLetter and insertGroupLetter compare letter uids with this value to decide the
     * session's top flag.
     */
    private static long UID_OFFICIAL = 100000000000000001L;

    /**
     * Returns one session together with its latest letter. When no session matches, the result is
     * a fresh Letter with no fields set, never null.
     */
    public synchronized Letter getLetterSession(long account, long uid) {
        Letter letter = new Letter();
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        // The left join keeps a session even when letterId matches no letter row, for example 0
        // after deleteLetters. In that case every letter column in the cursor is NULL.
        sql.append("select * from session s left join letter l on s.account=l.account and s.letterId=l.id");
        sql.append(" where s.account=? and s.uid=? limit 1");
        Cursor c = db.rawQuery(
                sql.toString(),
                new String[] {
                        String.valueOf(account), String.valueOf(uid) });
        if (c.moveToFirst()) {
            int i = 0;
            letter.setAccount(c.getLong(i++));
            letter.setUid(c.getLong(i++));
            letter.setName(c.getString(i++));
            letter.setGender(c.getInt(i++));
            letter.setPortrait(c.getString(i++));
            letter.setUnread(c.getInt(i++));
            // skip top, groupextra, letterId of the session
            i++;
            i++;
            i++;
            // Index 9 is the first letter column, because the session table has nine columns (0 to
            // 8).
            letter.setId(c.getLong(i++));
            // skip account, uid of the letter
            i++;
            i++;
            // After the letter's id, account and uid at 9 to 11, direction is at 12. The letter's
            // portrait at 20 is not read, and the session's portrait is used instead.
            letter.setDirection(c.getInt(i++));
            letter.setCategory(c.getInt(i++));
            letter.setContent(c.getString(i++));
            letter.setTime(c.getLong(i++));
            letter.setLngLat(c.getString(i++));
            letter.setStatus(c.getInt(i++));
            letter.setGroupExtra(c.getString(i++));
            letter.setGroupid(c.getLong(i++));
        }
        c.close();
        db.close();
        return letter;
    }

    /**
     * Lists the account's sessions for the inbox, each carrying its latest letter, with the same
     * column layout as getLetterSession. Returns null when there are none.
     */
    public synchronized List<Letter> getLetterSessions(long account, int skip,
                                                       int count) {
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select * from session s left join letter l");
        sql.append(" on s.account=l.account and s.letterId=l.id");
        // Sessions with top=1 come first. Within each group, sessions are ordered by the time of
        // their latest letter, newest first.
        sql.append(" where s.account=? order by top desc, l.time desc limit ? offset ?");
        Cursor c = db.rawQuery(
                sql.toString(),
                new String[] { String.valueOf(account),
                        String.valueOf(count), String.valueOf(skip) });
        List<Letter> letters = null;
        if (c.getCount() != 0) {
            letters = new ArrayList<Letter>();
            while (c.moveToNext()) {
                int i = 0;
                Letter letter = new Letter();
                letter.setAccount(c.getLong(i++));
                letter.setUid(c.getLong(i++));
                letter.setName(c.getString(i++));
                letter.setGender(c.getInt(i++));
                letter.setPortrait(c.getString(i++));
                letter.setUnread(c.getInt(i++));
                // skip top, groupextra, letterId of the session
                i++;
                i++;
                i++;
                letter.setId(c.getLong(i++));
                // skip account, uid of the letter
                i++;
                i++;
                letter.setDirection(c.getInt(i++));
                letter.setCategory(c.getInt(i++));
                letter.setContent(c.getString(i++));
                letter.setTime(c.getLong(i++));
                letter.setLngLat(c.getString(i++));
                letter.setStatus(c.getInt(i++));
                letter.setGroupExtra(c.getString(i++));
                letter.setGroupid(c.getLong(i++));
                letters.add(letter);
            }
        }
        c.close();
        db.close();
        return letters;
    }

    /**
     * Saves an incoming or outgoing letter and upserts the session for its peer, making this
     * letter the session's latest and adding to its unread count.
     */
    public synchronized void insertLetter(Letter letter) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", letter.getId());
        cv.put("account", letter.getAccount());
        cv.put("uid", letter.getUid());
        cv.put("direction", letter.getDirection());
        cv.put("category", letter.getCategory());
        cv.put("content", letter.getContent());
        cv.put("time", letter.getTime());
        cv.put("lngLat", letter.getLngLat());
        cv.put("status", letter.getStatus());
        cv.put("groupextra", letter.getGroupExtra());
        // SQLiteDatabase.insert returns -1 rather than throwing on a duplicate (account, id). The
        // session update below runs either way.
        db.insert("letter", null, cv);

        cv.clear();
        cv.put("name", letter.getName());
        cv.put("gender", letter.getGender());
        cv.put("portrait", letter.getPortrait());
        cv.put("unread", letter.getUnread());
        // Only the UID_OFFICIAL peer gets top=1, which pins it first in getLetterSessions. Each
        // insert sets the flag again.
        if (letter.getUid() == UID_OFFICIAL) {
            cv.put("top", 1);
        } else {
            cv.put("top", 0);
        }
        // The session always points at the letter just inserted, even if an older letter is being
        // inserted after a newer one.
        cv.put("letterId", letter.getId());
        Cursor c = db.rawQuery(
                "select unread from session where account=? and uid=?",
                new String[] { String.valueOf(letter.getAccount()),
                        String.valueOf(letter.getUid()) });
        // Unread counts add up. For example, a stored 3 plus a letter's unread of 1 stores 4. The
        // name, gender and portrait are overwritten with the letter's values.
        if (c.moveToFirst()) {
            cv.put("unread", c.getInt(0) + letter.getUnread());
            db.update("session", cv, "account=? and uid=?", new String[] {
                    String.valueOf(letter.getAccount()),
                    String.valueOf(letter.getUid())});
        } else {
            // The first letter for a peer creates the session, and account and uid are added only
            // on this path since they form its key.
            cv.put("account", letter.getAccount());
            cv.put("uid", letter.getUid());
            db.insert("session", null, cv);
        }
        c.close();
        db.close();
    }

    /**
     * Like insertLetter, but the letter also records its activitygroupid and portrait. The session
     * is keyed by groupExtra.gid instead of the sender's uid.
     */
    public synchronized void insertGroupLetter(Letter letter, PushMessage.GroupExtra groupExtra) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", letter.getId());
        cv.put("account", letter.getAccount());
        cv.put("uid", letter.getUid());
        cv.put("direction", letter.getDirection());
        cv.put("category", letter.getCategory());
        cv.put("content", letter.getContent());
        cv.put("time", letter.getTime());
        cv.put("lngLat", letter.getLngLat());
        cv.put("status", letter.getStatus());
        cv.put("groupextra", letter.getGroupExtra());
        cv.put("activitygroupid", letter.getGroupid());
        cv.put("portrait", letter.getPortrait());
        db.insert("letter", null, cv);

        cv.clear();
        // The session's name and portrait come from groupExtra.gt and groupExtra.gp. Gender still
        // comes from the letter.
        cv.put("name", groupExtra.gt);
        cv.put("gender", letter.getGender());
        cv.put("portrait", groupExtra.gp);
        cv.put("unread", letter.getUnread());
        // The top flag is still decided by the sender's uid, not by the group id used as the
        // session key.
        if (letter.getUid() == UID_OFFICIAL) {
            cv.put("top", 1);
        } else {
            cv.put("top", 0);
        }
        cv.put("letterId", letter.getId());
        Cursor c = db.rawQuery(
                "select unread from session where account=? and uid=?",
                new String[] { String.valueOf(letter.getAccount()),
                        String.valueOf(groupExtra.gid) });
        if (c.moveToFirst()) {
            cv.put("unread", c.getInt(0) + letter.getUnread());
            db.update("session", cv, "account=? and uid=?", new String[] {
                    String.valueOf(letter.getAccount()),
                    String.valueOf(groupExtra.gid)});
        } else {
            cv.put("account", letter.getAccount());
            cv.put("uid", groupExtra.gid);
            db.insert("session", null, cv);
        }
        c.close();
        db.close();
    }

    /**
     * Marks one conversation as read by zeroing its session's unread count. Its letters are
     * untouched.
     */
    public synchronized void readLetter(long account, long userId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("unread", 0);
        db.update("session", cv, "account=? and uid=?", new String[] {
                String.valueOf(account), String.valueOf(userId) });
        db.close();
    }

    /**
     * Zeroes unread for every session and every notice whose account and uid are both above 0.
     * Notice rows with uid 0 keep their unread flag.
     */
    public synchronized void readLetter() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("unread", 0);
        db.update("session", cv, "account>? and uid>?", new String[] {
                String.valueOf(0), String.valueOf(0)});
        db.update("notice", cv, "account>? and uid>?", new String[] {
                String.valueOf(0), String.valueOf(0)});
        db.close();
    }

    /**
     * Sums unread over the account's sessions, or over one session when uid is positive. A uid of
     * 0 or less counts the whole inbox.
     */
    public synchronized int getUnreadLetterCount(long account, long uid) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder sql = new StringBuilder(
                "select sum(unread) from session where account=").append(account);
        // The ids are long values appended straight into the SQL, not passed as bound arguments.
        if (uid > 0) {
            sql.append(" and uid=").append(uid);
        }
        Cursor c = db.rawQuery(sql.toString(), null);
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        db.close();
        return count;
    }

    /**
     * Loads one page of notices for the account, newest first, filtered by category. Returns null
     * when the page is empty.
     */
    public synchronized List<Notice> getNotices(long account, int categories,
                                                int skip, int count) {
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select * from notice where account=").append(account);
        // Two argument values select groups of categories. Integer.MAX_VALUE selects 13 or 17, and
        // 34 selects 31, 32 or 33. Any other value must equal the category exactly.
        if (categories == Integer.MAX_VALUE) {
            sql.append(" and (category=").append(13);
            sql.append(" or category=").append(17).append(")");
        } else if (categories == 34) {
            sql.append(" and (category=").append(31);
            sql.append(" or category=").append(32);
            sql.append(" or category=").append(33).append(")");
        } else {
            sql.append(" and category=").append(categories);
        }
        // For example, categories 5, count 20 and skip 40 produce "... and category=5 order by
        // time desc limit 20 offset 40".
        sql.append(" order by time desc limit ").append(count);
        sql.append(" offset ").append(skip);
        Cursor c = db.rawQuery(sql.toString(), null);
        List<Notice> notices = null;
        if (c.getCount() != 0) {
            notices = new ArrayList<Notice>();
            while (c.moveToNext()) {
                int i = 0;
                Notice notice = new Notice();
                notice.setId(c.getLong(i++));
                notice.setAccount(c.getLong(i++));
                notice.setUid(c.getLong(i++));
                notice.setCategory(c.getInt(i++));
                notice.setName(c.getString(i++));
                notice.setGender(c.getInt(i++));
                notice.setPortrait(c.getString(i++));
                notice.setContent(c.getString(i++));
                notice.setExtra(c.getString(i++));
                notice.setUnread(c.getInt(i++));
                notice.setTime(c.getLong(i++));
                notice.setLngLat(c.getString(i++));
                notices.add(notice);
            }
        }
        c.close();
        db.close();
        return notices;
    }

    /**
     * Pages through every notice of the account, newest first, with no category filter. Returns
     * null when the page is empty.
     */
    public synchronized List<Notice> getAllNotices(long account, int skip, int count) {
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select * from notice where account=").append(account);
        sql.append(" order by time desc limit ").append(count);
        sql.append(" offset ").append(skip);
        Cursor c = db.rawQuery(sql.toString(), null);
        List<Notice> notices = null;
        if (c.getCount() != 0) {
            notices = new ArrayList<Notice>();
            while (c.moveToNext()) {
                int i = 0;
                Notice notice = new Notice();
                notice.setId(c.getLong(i++));
                notice.setAccount(c.getLong(i++));
                notice.setUid(c.getLong(i++));
                notice.setCategory(c.getInt(i++));
                notice.setName(c.getString(i++));
                notice.setGender(c.getInt(i++));
                notice.setPortrait(c.getString(i++));
                notice.setContent(c.getString(i++));
                notice.setExtra(c.getString(i++));
                notice.setUnread(c.getInt(i++));
                notice.setTime(c.getLong(i++));
                notice.setLngLat(c.getString(i++));
                notices.add(notice);
            }
        }
        c.close();
        db.close();
        return notices;
    }

    /**
     * Runs the same unfiltered query as getAllNotices, returning all categories for the account,
     * newest first.
     */
    public synchronized List<Notice> getAnonymityNotices(long account, int skip, int count) {
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select * from notice where account=").append(account);
        sql.append(" order by time desc limit ").append(count);
        sql.append(" offset ").append(skip);
        Cursor c = db.rawQuery(sql.toString(), null);
        List<Notice> notices = null;
        if (c.getCount() != 0) {
            notices = new ArrayList<Notice>();
            while (c.moveToNext()) {
                int i = 0;
                Notice notice = new Notice();
                notice.setId(c.getLong(i++));
                notice.setAccount(c.getLong(i++));
                notice.setUid(c.getLong(i++));
                notice.setCategory(c.getInt(i++));
                notice.setName(c.getString(i++));
                notice.setGender(c.getInt(i++));
                notice.setPortrait(c.getString(i++));
                notice.setContent(c.getString(i++));
                notice.setExtra(c.getString(i++));
                notice.setUnread(c.getInt(i++));
                notice.setTime(c.getLong(i++));
                notice.setLngLat(c.getString(i++));
                notices.add(notice);
            }
        }
        c.close();
        db.close();
        return notices;
    }


    /**
     * Maps each notice category of the account to {unread sum, total count}. For example, three
     * notices of category 13 with two unread give key 13 mapped to {2, 3}. Categories with no rows
     * are absent.
     */
    public synchronized SparseArray<int[]> getNoticeSummarize(long account) {
        SparseArray<int[]> sa = new SparseArray<int[]>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery(
                "select category,sum(unread),count(1) from notice where account=?"
                        + " group by category",
                new String[] { String.valueOf(account) });
        while (c.moveToNext()) {
            sa.put(c.getInt(0), new int[] { c.getInt(1), c.getInt(2) });
        }
        c.close();
        db.close();
        return sa;
    }

    /**
     * Returns the SQLite row id from insert, narrowed to int, or -1 when the insert fails, for
     * example on a duplicate notice id.
     */
    public synchronized int insertNotice(Notice notice) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", notice.getId());
        cv.put("uid", notice.getUid());
        cv.put("account", notice.getAccount());
        cv.put("category", notice.getCategory());
        cv.put("name", notice.getName());
        cv.put("gender", notice.getGender());
        cv.put("portrait", notice.getPortrait());
        cv.put("content", notice.getContent());
        cv.put("extra", notice.getExtra());
        cv.put("unread", notice.getUnread());
        cv.put("time", notice.getTime());
        cv.put("lngLat", notice.getLngLat());
        int id = (int)db.insert("notice", null, cv);
        db.close();
        return id;
    }

    /**
     * Clears the unread flag of one notice by its id, across all accounts, since the id is the
     * table key.
     */
    public synchronized void readNotice(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("update notice set unread=0 where id=" + id);
        db.close();
    }

    /**
     * Clears the unread flag of every notice in one category for the account. Other categories
     * keep their flags.
     */
    public synchronized void readNoticesOfCategory(long account, int category) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("update notice set unread=0 where account=" + account
                + " and category=" + category);
        db.close();
    }

    public synchronized void deleteNotice(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("notice", "id=?", new String[] { String.valueOf(id) });
        db.close();
    }

    /**
     * Builds a single badge count: the unread letters summed across sessions, plus the number of
     * unread notices with category below 200. For example, sessions with 3 and 1 unread plus 2
     * such notices give 6.
     */
    public synchronized int globalNotify(long account) {
        SQLiteDatabase db = getWritableDatabase();
        int ret = 0;
        Cursor c = db.rawQuery("select * from session where account=? and unread>0",
                new String[] { String.valueOf(account) });
        while (c.moveToNext()) {
            // Column 5 of a session row is unread, following the session table's column order.
            int unread = c.getInt(5);//未读私信数量
            ret += unread;
        }
        c.close();
        // Each matching notice adds 1, whatever its unread value, because getCount counts rows
        // rather than summing the column.
        c = db.rawQuery("select 1 from notice where account=?"
                + " and unread>0 and category<200", new String[] { String.valueOf(account) });
        ret += c.getCount();//未读通知数量
        c.close();

        return ret;
    }

    public synchronized int getAnonymityMessageCount(long account) {
        return 0;
    }
}
