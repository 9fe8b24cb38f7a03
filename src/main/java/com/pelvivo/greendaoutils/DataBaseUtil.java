/*
 * Wraps one greenDAO session over the app database and offers save, load, query and delete helpers
 * for people, patches, alarms, news, temperature readings, history readings, drugs, symptoms,
 * cooling records and app settings. getInstance must run first: it opens the writable database
 * once, creates the session and caches each table's DAO on a single shared instance that every
 * other method then uses. The save helpers write through insert-or-replace, so an entity whose key
 * matches an existing row overwrites it. Many queries compare columns against decimal strings
 * built from int arguments, and time filters compare stored strings, so ranges follow string
 * order. Many list lookups return null rather than an empty list, and several swallow exceptions
 * into null or a no-op.
 */
package com.pelvivo.greendaoutils;

import android.content.Context;
import android.util.Log;

import com.pelvivo.databasemode.AlarmInfo;
import com.pelvivo.databasemode.AlarmInfoDao;
import com.pelvivo.databasemode.CoolingRecordInfo;
import com.pelvivo.databasemode.CoolingRecordInfoDao;
import com.pelvivo.databasemode.DaoMaster;
import com.pelvivo.databasemode.DaoSession;
import com.pelvivo.databasemode.DrugsInfo;
import com.pelvivo.databasemode.DrugsInfoDao;
import com.pelvivo.databasemode.HistoryTempInfos;
import com.pelvivo.databasemode.HistoryTempInfosDao;
import com.pelvivo.databasemode.NewsList;
import com.pelvivo.databasemode.NewsListDao;
import com.pelvivo.databasemode.NewsTops;
import com.pelvivo.databasemode.NewsTopsDao;
import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.PatchsDao;
import com.pelvivo.databasemode.Person;
import com.pelvivo.databasemode.PersonDao;
import com.pelvivo.databasemode.SymptomInfo;
import com.pelvivo.databasemode.SymptomInfoDao;
import com.pelvivo.databasemode.TempInfo;
import com.pelvivo.databasemode.TempInfoDao;
import com.pelvivo.databasemode.UserAppSet;
import com.pelvivo.databasemode.UserAppSetDao;
import com.pelvivo.utils.MyConfig;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * Singleton holder: the constructor is private, so the only instance is the one built by
 * getInstance.
 */
public class DataBaseUtil {
    private static Context appContext;
    /**
     * daoMaster and mDaoSession are static and set once together with the instance; every DAO
     * field below comes from mDaoSession, so all of them share one session and its identity scope.
     */
    private static DaoMaster daoMaster;
    private static DaoSession mDaoSession;
    private static DataBaseUtil instance = null;
    /**
     * The DAO fields are filled only inside getInstance, right after the instance is created.
     */
    private PersonDao personDao;
    private PatchsDao patchsDao;
    private AlarmInfoDao alarmInfoDao;

    private NewsListDao newsListDao;
    private NewsTopsDao newsTopsDao;
    private TempInfoDao tempInfoDao;
    private UserAppSetDao userAppSetDao;
    private HistoryTempInfosDao historyTempInfosDao;

    private DrugsInfoDao drugsInfoDao;
    private SymptomInfoDao symptomInfoDao;

    private CoolingRecordInfoDao coolingRecordInfoDao;

    private DataBaseUtil(){

    }
    /**
     * Builds the singleton on the first call only. Later calls return the cached instance and
     * ignore their context argument. The first call opens the database writable on the caller's
     * thread.
     */
    public static DataBaseUtil getInstance(Context context){
        if(instance ==null){
            instance = new DataBaseUtil();
            // Keeps the application context rather than the caller's context.
            if(appContext==null){
                appContext = context.getApplicationContext();
            }
            // In greenDAO, DevOpenHelper drops and recreates all tables when the schema version
            // changes, so stored rows do not survive a version change. The file name comes from
            // MyConfig.DB_NAME.
            DaoMaster.OpenHelper mHelper = new DaoMaster.DevOpenHelper(context, MyConfig.DB_NAME, null);
            daoMaster = new DaoMaster(mHelper.getWritableDatabase());
            // One session is created and reused for the life of the process. Each get call below
            // returns that session's DAO for one table.
            mDaoSession = daoMaster.newSession();
            instance.personDao = mDaoSession.getPersonDao();
            instance.patchsDao = mDaoSession.getPatchsDao();
            instance.alarmInfoDao = mDaoSession.getAlarmInfoDao();
            instance.newsListDao=mDaoSession.getNewsListDao();
            instance.newsTopsDao=mDaoSession.getNewsTopsDao();
            instance.tempInfoDao=mDaoSession.getTempInfoDao();
            instance.drugsInfoDao=mDaoSession.getDrugsInfoDao();
            instance.symptomInfoDao=mDaoSession.getSymptomInfoDao();
            instance.coolingRecordInfoDao=mDaoSession.getCoolingRecordInfoDao();
            instance.historyTempInfosDao=mDaoSession.getHistoryTempInfosDao();
            instance.userAppSetDao=mDaoSession.getUserAppSetDao();
        }
        return instance;
    }

    /**
     * Clears people, alarms, patches, both news tables, temperature readings, cooling records and
     * history readings. Drugs, symptoms and app settings are kept.
     */
    public void deleteALL(){
        personDao.deleteAll();
        alarmInfoDao.deleteAll();
        patchsDao.deleteAll();

        newsListDao.deleteAll();
        newsTopsDao.deleteAll();
        tempInfoDao.deleteAll();
        coolingRecordInfoDao.deleteAll();
        historyTempInfosDao.deleteAll();
    }

    /**
     * A narrower clear that removes only alarms, temperature readings, cooling records and history
     * readings. People, patches and news stay.
     */
    public void deleteData(){
        alarmInfoDao.deleteAll();
        tempInfoDao.deleteAll();
        coolingRecordInfoDao.deleteAll();
        historyTempInfosDao.deleteAll();
    }


    /**
     * insertOrReplace returns the row ID of the written row. A Person whose key matches an
     * existing row replaces it.
     */
    public long  savePerson(Person p){
        return  personDao.insertOrReplace(p);
    }

    /**
     * Loads by primary key and returns null when no row has that key.
     */
    public Person loadPerson(long id) {
        return personDao.load(id);
    }
    /**
     * UserId is matched against the decimal string of userId, so 42 is compared as "42". Only the
     * first match is returned. The result is null when nothing matches or the query throws.
     */
    public  Person loadPersonByUserId(int userId){
        QueryBuilder qb = personDao.queryBuilder();
        qb.where(
                PersonDao.Properties.UserId.eq(userId + ""));
        try {
            List list = qb.list();
            if(list!=null&&  qb.list().size()>0){
                return (Person) list.get(0);
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }

    public void deleteAllPerson(){
        personDao.deleteAll();
    }

    public void deletePerson(long id){
        personDao.deleteByKey(id);
    }

    public void deletePerson( Person person){
        personDao.delete(person);
    }

    /**
     * Returns null, not an empty list, when the table is empty, so callers must null-check.
     */
    public List<Person> loadAllPerson(){
        try {
            List<Person> p = null;
            p = personDao.loadAll();
            if(p!=null&&  p.size()>0){
                return p;
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Stores a Patchs row under the same replace-on-key rule as savePerson.
     */
    public long  savePaths(Patchs p){
        return  patchsDao.insertOrReplace(p);
    }
    public Patchs loadPatchs(long id) {
        return patchsDao.load(id);
    }
    /**
     * Returns the first patch whose UserId equals userId as a string, or null when there is none
     * or on error.
     */
    public  Patchs loadPatchsByUserid(int userId){
        QueryBuilder qb = patchsDao.queryBuilder();
        qb.where(
                PatchsDao.Properties.UserId.eq(userId + ""));
        try {
            List list = qb.list();
            if(list!=null&&  list.size()>0){
                return (Patchs) list.get(0);
            }else{
                return null;
            }
        }catch (Exception e){
           return null;
        }
    }
    public void deleteAllPatchs(){
        patchsDao.deleteAll();
    }
    /**
     * Deletes each of the user's patches as a separate statement, not in one transaction. If a
     * delete fails part way, the earlier deletes stay done and the exception is ignored.
     */
    public void deletePatchsByUserId(int  userId){
        QueryBuilder<Patchs> qb = patchsDao.queryBuilder();
        qb.where(
                PatchsDao.Properties.UserId.eq(userId + ""));
        try {
        List<Patchs> list = qb.list();
        if(list.size()>0) {
            for (int i = 0; i < list.size(); i++) {
                Patchs patchs = list.get(i);
                patchsDao.delete(patchs);
            }
        }
        }catch (Exception e){}
    }

    public void deletePatchs(long id){ patchsDao.deleteByKey(id);}

    public void deletePatchs( Patchs patchs){patchsDao.delete(patchs); }

    /**
     * Returns null instead of an empty list when there are no patches, and also on error.
     */
    public List<Patchs> loadAllPatchs(){
        try {
            List<Patchs> p = null;
            p = patchsDao.loadAll();
            if(p!=null&&  p.size()>0){
                return p;
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Matches PatchId exactly as given. If several rows share it, only the first returned row is
     * used.
     */
    public  Patchs loadPatchsByPatchId(String patchId){
        QueryBuilder qb = patchsDao.queryBuilder();
        qb.where(
                PatchsDao.Properties.PatchId.eq(patchId));
        try {
            List list = qb.list();
            if(list!=null&&  list.size()>0){
                return (Patchs) list.get(0);
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }

    public long  saveAlarmInfo(AlarmInfo p){
        return  alarmInfoDao.insertOrReplace(p);
    }

    /**
     * Loads an alarm by primary key.
     */
    public AlarmInfo loadRemindInfo(long id) {
        return alarmInfoDao.load(id);
    }

    public void deleteAllRemindInfo(){
        alarmInfoDao.deleteAll();
    }

    public void deleteAlarmInfo(AlarmInfo remindInfo){
        alarmInfoDao.delete(remindInfo);

    }
    public void deleteAlarmInfo(long id){
        alarmInfoDao.deleteByKey(id);
    }

    /**
     * Unlike loadAllPerson, this returns the DAO's list directly, which is empty rather than null
     * when there are no alarms.
     */
    public List<AlarmInfo> loadAllAlarmInfo(){
        return alarmInfoDao.loadAll();
    }

    /**
     * Filters on the AlarmId column, which is separate from the primary key used by
     * loadRemindInfo.
     */
    public  AlarmInfo loadAlarmInfoByAlarmId(int alarmId){
        QueryBuilder qb = alarmInfoDao.queryBuilder();
        qb.where(
                AlarmInfoDao.Properties.AlarmId.eq(alarmId + ""));
        try {
            List list = qb.list();
            if(list!=null&&  list.size()>0){
                return (AlarmInfo) list.get(0);
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Queries the Id property with a string value instead of loading by key, and returns the first
     * match or null.
     */
    public  AlarmInfo loadAlarmInfoById(int id){
        QueryBuilder qb = alarmInfoDao.queryBuilder();
        qb.where(
                AlarmInfoDao.Properties.Id.eq(id + ""));
        try {
            List list = qb.list();
            if(list!=null&&  list.size()>0){
                return (AlarmInfo) list.get(0);
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Selects alarms whose AlarmStatus equals "0". The query runs once to test the size and again
     * to build the returned list. The result is null when there are none or on error.
     */
    public List<AlarmInfo> loadAllCheckedAlarmInfo(){
        QueryBuilder qb = alarmInfoDao.queryBuilder();
        qb.where(
                AlarmInfoDao.Properties.AlarmStatus.eq("0"));
        try {
            if(qb.list().size()>0){
                return qb.list();
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }


    public long saveNewsInfoList(NewsList p) {
        return newsListDao.insertOrReplace(p);
    }

    public NewsList loadNewsInfoList(long id) {
        return newsListDao.load(id);
    }
    /**
     * Returns every news row; the list is empty when the table is empty.
     */
    public List<NewsList> loadAllNewsInfoList(){
        return newsListDao.loadAll();
    }


    public void deleteAllNewsInfoList() {
        newsListDao.deleteAll();
    }

    public long saveNewsTops(NewsTops p) {
        return newsTopsDao.insertOrReplace(p);
    }

    public NewsTops loadNewsTops(long id) {
        return newsTopsDao.load(id);
    }
    public List<NewsTops> loadAllNewsTops(){
        return newsTopsDao.loadAll();
    }
    public void deleteAllNewsTops(){
        newsTopsDao.deleteAll();
    }


    // Inserts only if no record with the same time and user exists yet; returns 0 otherwise
    public long  saveTempInfo(TempInfo p){
        // Logs the user, time and upload flag of every save attempt, including ones that end up
        // skipped.
        Log.d("saveTempInfo", "saveTempInfo: "+""+p.getUserId()+ "==" + p.getTemTime() + "flag" + p.getUpFlag());
        QueryBuilder qb = tempInfoDao.queryBuilder();
        qb.where(
                TempInfoDao.Properties.TemTime.eq(p.getTemTime()+""),
                TempInfoDao.Properties.UserId.eq(p.getUserId()+""));
        // The duplicate check matches TemTime and UserId, both as strings. For example, a second
        // reading for user 7 with the same TemTime string returns 0 and leaves the stored row
        // unchanged. The check and the insert are separate statements, and query errors are not
        // caught here.
        if(qb.list().size()>0){
            return 0;
        }else{
            return  tempInfoDao.insertOrReplace(p);
        }
       }
    /**
     * Saves the whole list in one transaction through insertOrReplaceInTx. Unlike saveTempInfo
     * there is no duplicate check, so a row is replaced only when its key matches.
     */
    public void  saveTempInfoMore(List<TempInfo> p){
        // Logs each entry before the write. A null list throws here.
        for(int i=0;i<p.size();i++){
            Log.d("saveTempInfoMore", "saveTempInfo: "+""+p.get(i).getUserId()+ "==" + p.get(i).getTemTime() + "flag" + p.get(i).getUpFlag());
        }


       tempInfoDao.insertOrReplaceInTx(p);
    }

    /**
     * A plain insertOrReplace with no duplicate check, used to rewrite a reading that already has
     * a key.
     */
    public void updateTempInfo(TempInfo p){
        tempInfoDao.insertOrReplace(p);
    }

    public List<TempInfo>  getALLTempInfo(){
        return tempInfoDao.loadAll();
    }
    public void deleteAllTempInfo(){
        tempInfoDao.deleteAll();
    }

    /**
     * Compares Id as a string and returns the first match or null. Query errors are not caught.
     */
    public TempInfo getTempinfoByID(long id){
        QueryBuilder qb = tempInfoDao.queryBuilder();
        qb.where(
                TempInfoDao.Properties.Id.eq(id+""));
        if(qb.list().size()>0){
            return (TempInfo) qb.list().get(0);
        }else{
            return null;
        }
    }

    /**
     * Returns readings with the given UpFlag across all users, or null when there are none or on
     * error.
     */
    public List<TempInfo> getTempInfoByFlag(int flag){
        QueryBuilder qb = tempInfoDao.queryBuilder();
        qb.where(
                TempInfoDao.Properties.UpFlag.eq(flag+""));
        try{
            List list = qb.list();
            if(list!=null&& list.size()>0){
                return list;
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }

    }

    /**
     * Returns one user's readings with the given UpFlag, sorted by ascending TemTime string, or
     * null when there are none. String order matches time order when every TemTime shares one
     * fixed-width format.
     */
    public List<TempInfo> getTempInfoByUserID(int userID,int upflag){
        QueryBuilder qb = tempInfoDao.queryBuilder();
        qb.where(TempInfoDao.Properties.UserId.eq(userID+""),
                TempInfoDao.Properties.UpFlag.eq(upflag+"")).orderAsc(TempInfoDao.Properties.TemTime)
        ;
        if(qb.list().size()>0) {
            return qb.list();
        }else{
            return null;
        }
    }
     /**
      * BETWEEN is inclusive at both ends and compares TemTime strings. A value equal to either
      * bound is included, and "10:00" sorts before "10:00:00", so the bound's length changes which
      * rows fall inside.
      */
     public List<TempInfo> getTempInfoByUserID(int userID,String oldTime,String newTime){
        QueryBuilder qb = tempInfoDao.queryBuilder();
         qb.where(TempInfoDao.Properties.UserId.eq(userID + ""),
                 (TempInfoDao.Properties.TemTime.between(oldTime,newTime)));
        try {
            List list = qb.list();
            if(list!=null&&  list.size()>0) {
                return list;
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }

    }

    /**
     * Deletes a user's readings in the inclusive TemTime range one row at a time. An error stops
     * the loop, keeps the deletes already made and is ignored.
     */
    public void  deleteTempInfo(int userID,String oldTime,String newTime){
        QueryBuilder<TempInfo> qb = tempInfoDao.queryBuilder();
        qb.where(TempInfoDao.Properties.UserId.eq(userID + ""),
                TempInfoDao.Properties.TemTime.between(oldTime, newTime));
        try {
            List<TempInfo> list = qb.list();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    tempInfoDao.delete(list.get(i));
                }
            }
        }catch (Exception e){}
    }

    public List<TempInfo>  getTempInfoByUserIDDay(int userID,String loadTime){
        // These greenDAO flags are static, so SQL and value logging stay on for every later query
        // in the process, not just this one.
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        QueryBuilder qb = tempInfoDao.queryBuilder();
        // UserId is compared to the int itself here, while the other queries pass a string. The
        // LIKE pattern wraps loadTime in wildcards, so it matches any TemTime containing it
        // anywhere, not only as a prefix. Results come newest string first, or null when there are
        // none.
        qb.where(TempInfoDao.Properties.UserId.eq(userID),
             TempInfoDao.Properties.TemTime.like("%"+loadTime+"%")).orderDesc(TempInfoDao.Properties.TemTime);
        if(qb.list().size()>0) {
            return qb.list();
        }else{
            return null;
        }

    }
    public long saveHistoryTempInfo( HistoryTempInfos p){
        return historyTempInfosDao.insertOrReplace(p);
    }

    /**
     * Returns one user's history rows with the given flag, or null when there are none. Query
     * errors propagate to the caller.
     */
    public List<HistoryTempInfos> loadHistoryTempInfosByUserID(int userID,int flag){
        QueryBuilder qb = historyTempInfosDao.queryBuilder();
        qb.where(HistoryTempInfosDao.Properties.UserId.eq(userID + ""),
                HistoryTempInfosDao.Properties.UpFlag.eq(flag + ""));
        if (qb.list().size() > 0) {
            return qb.list();
        } else {
            return null;
        }
    }
    /**
     * Returns history rows with the given flag across users, or null when there are none or on
     * error.
     */
    public  List<HistoryTempInfos> loadHistoryTempInfosByFlag(int flag){
        QueryBuilder qb = historyTempInfosDao.queryBuilder();
        qb.where(HistoryTempInfosDao.Properties.UpFlag.eq(flag + ""));
        try{
            List list = qb.list();
            if(list!=null&&  list.size()>0) {
                return list;
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }

    }
    /**
     * Compares Id as a string and returns the first match or null.
     */
    public HistoryTempInfos  loadHistoryTempInfosByID(long id){
        QueryBuilder qb = historyTempInfosDao.queryBuilder();
        qb.where(HistoryTempInfosDao.Properties.Id.eq(id + ""));
        if (qb.list().size() > 0) {
            return (HistoryTempInfos) qb.list().get(0);
        } else {
            return null;
        }
    }


    public  long saveDrugsInfo(DrugsInfo p){
        return drugsInfoDao.insertOrReplace(p);
    }

    public  void deleteAllDrugsInfo(){
        drugsInfoDao.deleteAll();
    }

    /**
     * Returns every drug row with no per-user filter, as an empty list when there are none.
     */
    public  List<DrugsInfo> getAllDrugsInfo(){
           return drugsInfoDao.loadAll();
    }

    public long saveSymptomInfo(SymptomInfo p){
        return symptomInfoDao.insertOrReplace(p);
    }

    public void deleteAllSymptomInfo(){
        symptomInfoDao.deleteAll();
    }

    /**
     * Returns every symptom row with no per-user filter, as an empty list when there are none.
     */
    public List<SymptomInfo> getAllSymptomInfo(){
        return symptomInfoDao.loadAll();
    }

    public  long saveCoolingRecordInfo(CoolingRecordInfo p){
        return coolingRecordInfoDao.insertOrReplace(p);
    }
    /**
     * Writes the whole list in one transaction, replacing rows whose keys match.
     */
    public void saveCoolingRecordInfoMore(List<CoolingRecordInfo> p){
        coolingRecordInfoDao.insertOrReplaceInTx(p);
    }
    public void deleteAllCoolingRecordInfo(){
        coolingRecordInfoDao.deleteAll();
    }
    public  void deleteCoolingRecords(CoolingRecordInfo p){
       coolingRecordInfoDao.delete(p);
    }
    /**
     * Deletes by user and an inclusive DoseTime string range. Each row is a separate delete, and
     * failures are swallowed. DoseTime is "yyyy-MM-dd HH:mm", so the start bound is cut to that
     * length: "…10:00" would sort before a "…10:00:00" bound.
     */
    public  void deleteCoolingRecordInfo(int userid,String oldTime,String newTime){

        QueryBuilder<CoolingRecordInfo> qb = coolingRecordInfoDao.queryBuilder();
        qb.where(CoolingRecordInfoDao.Properties.UserId.eq(userid+""),
                CoolingRecordInfoDao.Properties.DoseTime.between(oldTime.substring(0, 16), newTime));
       try {
           List<CoolingRecordInfo> list = qb.list();
           if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    CoolingRecordInfo record = list.get(i);
                    coolingRecordInfoDao.delete(record);
                }
            }
       }catch (Exception e){}
    }

    /**
     * Returns every cooling record of the user in the order the query yields, or null when there
     * are none. Errors are not caught.
     */
    public  List<CoolingRecordInfo> getCoolingRecordInfoByUserID(int userID){
        QueryBuilder qb = coolingRecordInfoDao.queryBuilder();
        qb.where(CoolingRecordInfoDao.Properties.UserId.eq(userID+""));
        if(qb.list().size()>0) {
            return qb.list();
        }else{
            return null;
        }
    }

    /**
     * Uses the same range as deleteCoolingRecordInfo: oldTime is cut to 16 characters before the
     * inclusive DoseTime comparison. The cut runs before the try, so a shorter oldTime throws to
     * the caller rather than returning null.
     */
    public  List<CoolingRecordInfo> getCoolingRecordInfo(int userID,String oldTime,String newTime) {
        QueryBuilder qb = coolingRecordInfoDao.queryBuilder();
        qb.where(CoolingRecordInfoDao.Properties.UserId.eq(userID + ""),
                CoolingRecordInfoDao.Properties.DoseTime.between(oldTime.substring(0, 16), newTime));
        try {
            List list = qb.list();
            if (list != null && list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

        /**
         * Filters on the type and an inclusive CreateTime string range.
         */
        public  List<CoolingRecordInfo>  getCoolingRecordInfoByType(int userID,int type,String startTime,String endTime){
        // Unlike the DoseTime queries, the CreateTime bounds are used as given, and type is
        // compared as a decimal string. The result is null when nothing matches, and errors
        // propagate.
        QueryBuilder qb = coolingRecordInfoDao.queryBuilder();
        qb.where(CoolingRecordInfoDao.Properties.UserId.eq(userID+""),
                CoolingRecordInfoDao.Properties.Type.eq(type+""),CoolingRecordInfoDao.Properties.CreateTime.between(startTime,endTime));
        if(qb.list().size()>0) {
            return qb.list();
        }else{
            return null;
        }
    }

    /**
     * Writes the settings row with the same replace-on-key rule as the other saves.
     */
    public long saveUserAppSet(UserAppSet p){
        return userAppSetDao.insertOrReplace(p);
    }


    public UserAppSet loadUserAppSet(){
        return null;
    }


    // Returns the record with the highest temperature in the given time range
    public TempInfo getTempInfoMaxHightByUserID(int userID,String oldTime,String newTime){
        QueryBuilder qb = tempInfoDao.queryBuilder();
        // Only the first row of a descending sort on TemData is returned. Ties come in whatever
        // order SQLite yields.
        qb.where(TempInfoDao.Properties.UserId.eq(userID + ""),
                (TempInfoDao.Properties.TemTime.between(oldTime, newTime)))
                .orderDesc(TempInfoDao.Properties.TemData)
                ;
        try {
            List list = qb.list();
            if (list != null && list.size() > 0) {
                return (TempInfo) list.get(0);
            } else {
                return null;
            }
        }catch (Exception e){
            // In the catch, the query runs again as a lazy list that is closed at once, and then
            // null is returned. An exception from that call leaves the catch and reaches the
            // caller.
            qb.listLazy().close();
            return null;

        }
    }

}
