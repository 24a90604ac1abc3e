/*
 * Groups the device type ids 1 to 19 into five control categories and keeps one shared instance
 * holding map-based device lists by category, by room, for scenes and for the system. Static
 * helpers search the lists held by the app's system settings for a region, a device or a desktop
 * entry. initInfraredData opens the local database and seeds sample infrared categories, brands
 * and models when the category table is empty.
 */
package com.dravitia.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dravitia.DraviTiaApp;
import com.dravitia.model.Desktop;
import com.dravitia.model.Device;
import com.dravitia.model.InfraredClassify;
import com.dravitia.model.Region;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.InfraredDeviceUtils;
import com.dravitia.sqlite.MySQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataUtils {

    //区域
    public static final String BEDROOM = "卧室";
    /**
     * whereArea compares against these exact strings; LOCATION lists them in the order bedroom,
     * living room, kitchen.
     */
    public static final String POULOUR = "客厅";
    public static final String KITCHEN = "厨房";
    public static final String[] LOCATION = {BEDROOM, POULOUR, KITCHEN };

    //灯控类
    public static final Map<Integer, String> lightControllerMap = new HashMap<Integer, String>() {
        {
            // The values are empty strings, and deviceType only calls containsKey, so the keys
            // alone decide membership: ids 1 to 6 are light control.
            put(1,"");
            put(2,"");
            put(3,"");
            put(4,"");
            put(5,"");
            put(6,"");
        }
    };

    //电控类
    public static final Map<Integer, String> eletricControllerMap = new HashMap<Integer, String>() {
        {
            // Ids 7, 18 and 19 map to ELETRIC_CONTROLL.
            put(7,"");
            put(18,"");
            put(19,"");
        }
    };

    //环境控制
    public static final Map<Integer, String> envControllerMap = new HashMap<Integer, String>() {
        {
            // Ids 10 and 14 map to ENV_CONTROLL.
            put(10,"");
            put(14,"");
        }
    };

    //安防控制
    public static final Map<Integer, String> securityControllerMap = new HashMap<Integer, String>() {
        {
            // Ids 11 to 13 and 15 to 17 map to SERCURITY_CONTROLL.
            put(11,"");
            put(12,"");
            put(13,"");
            put(15,"");
            put(16,"");
            put(17,"");
        }
    };

    //其他控制
    public static final Map<Integer, String> otherMap = new HashMap<Integer, String>() {
        {
            // Ids 8 and 9 map to OTHER. Together the five maps cover every id from 1 to 19 exactly
            // once.
            put(8,"");
            put(9,"");
        }
    };

    /**
     * Keys 5 and 6 are also in lightControllerMap, so deviceType still reports them as
     * LIGHT_CONTROLL.
     */
    public static final Map<Integer, String> changeLightMap = new HashMap<Integer, String>() {
        {
            put(5,"");
            put(6,"");
        }
    };

    /**
     * Category codes returned by deviceType. An unlisted id is returned unchanged, and since ids 1
     * to 19 are all listed, a result from 1 to 5 is always a category code and never a raw id.
     */
    public static final int LIGHT_CONTROLL = 1;
    public static final int ELETRIC_CONTROLL = 2;
    public static final int ENV_CONTROLL = 3;
    public static final int SERCURITY_CONTROLL = 4;
    public static final int OTHER = 5;

    /**
     * The getters return these live list objects, not copies. A setter replaces the reference, so
     * any list a caller fetched earlier no longer receives whereArea additions.
     */
    private ArrayList<HashMap<String,Object>> allList = new ArrayList(); //所有设备列表

    private ArrayList<HashMap<String,Object>> lightList= new ArrayList(); //灯控设备列表
    private ArrayList<HashMap<String,Object>> eletricList= new ArrayList(); //电控设备列表
    private ArrayList<HashMap<String,Object>> envList= new ArrayList(); //环控设备列表
    private ArrayList<HashMap<String,Object>> securityList= new ArrayList(); //安控设备列表
    private ArrayList<HashMap<String,Object>> otherList= new ArrayList(); //其他设备列表

    private ArrayList<HashMap<String,Object>> poulourList= new ArrayList(); //客厅设备列表
    private ArrayList<HashMap<String,Object>> bedroomList= new ArrayList(); //卧室设备列表
    private ArrayList<HashMap<String,Object>> kitchenList= new ArrayList(); //厨房设备列表

    private ArrayList<HashMap<String,Object>> sceneList= new ArrayList(); //情景模式列表

    private ArrayList<HashMap<String,Object>> systemList= new ArrayList(); //系统列表

    private static DataUtils instance;

    /**
     * Created on first call. Later calls return the same object, so all callers share these lists.
     */
    public static DataUtils getInstance(){
        if(instance == null){
            instance = new DataUtils();
        }
        return instance;
    }

    public ArrayList<HashMap<String, Object>> getSystemList() {
        return systemList;
    }

    public void setSystemList(ArrayList<HashMap<String, Object>> systemList) {
        this.systemList = systemList;
    }

    public ArrayList<HashMap<String, Object>> getSceneList() {
        return sceneList;
    }

    public void setSceneList(ArrayList<HashMap<String, Object>> sceneList) {
        this.sceneList = sceneList;
    }

    public ArrayList<HashMap<String, Object>> getAllList() {
        return allList;
    }

    public void setAllList(ArrayList<HashMap<String, Object>> allList) {
        this.allList = allList;
    }

    public ArrayList<HashMap<String, Object>> getLightList() {
        return lightList;
    }

    public void setLightList(ArrayList<HashMap<String, Object>> lightList) {
        this.lightList = lightList;
    }

    public ArrayList<HashMap<String, Object>> getEletricList() {
        return eletricList;
    }

    public void setEletricList(ArrayList<HashMap<String, Object>> eletricList) {
        this.eletricList = eletricList;
    }

    public ArrayList<HashMap<String, Object>> getEnvList() {
        return envList;
    }

    public void setEnvList(ArrayList<HashMap<String, Object>> envList) {
        this.envList = envList;
    }

    public ArrayList<HashMap<String, Object>> getSecurityList() {
        return securityList;
    }

    public void setSecurityList(ArrayList<HashMap<String, Object>> securityList) {
        this.securityList = securityList;
    }

    public ArrayList<HashMap<String, Object>> getOtherList() {
        return otherList;
    }

    public void setOtherList(ArrayList<HashMap<String, Object>> otherList) {
        this.otherList = otherList;
    }

    public ArrayList<HashMap<String, Object>> getPoulourList() {
        return poulourList;
    }

    public void setPoulourList(ArrayList<HashMap<String, Object>> poulourList) {
        this.poulourList = poulourList;
    }

    public ArrayList<HashMap<String, Object>> getBedroomList() {
        return bedroomList;
    }

    public void setBedroomList(ArrayList<HashMap<String, Object>> bedroomList) {
        this.bedroomList = bedroomList;
    }

    public ArrayList<HashMap<String, Object>> getKitchenList() {
        return kitchenList;
    }

    public void setKitchenList(ArrayList<HashMap<String, Object>> kitchenList) {
        this.kitchenList = kitchenList;
    }

    /**
     * Uses an exact equals match. Any area other than BEDROOM or POULOUR, including unknown names,
     * goes into kitchenList. A null area throws NullPointerException.
     */
    public void whereArea(String area,HashMap<String,Object> map){
        if (area.equals(BEDROOM)){
            bedroomList.add(map);
        }else if (area.equals(POULOUR)){
            poulourList.add(map);
        }else {
            kitchenList.add(map);
        }
    }

    /**
     * The maps are checked in a fixed order but never share a key, so the order does not change
     * the result. For example, 14 gives ENV_CONTROLL (3) and 25 gives 25.
     */
    public static int deviceType(int id) {
        int controlType;
        if(lightControllerMap.containsKey(id)){
            controlType = LIGHT_CONTROLL;
        }else if(eletricControllerMap.containsKey(id)){
            controlType = ELETRIC_CONTROLL;
        }else if(envControllerMap.containsKey(id)){
            controlType = ENV_CONTROLL;
        }else if(securityControllerMap.containsKey(id)){
            controlType = SERCURITY_CONTROLL;
        }else if(otherMap.containsKey(id)){
            controlType = OTHER;
        }else{
            controlType = id;
        }
        return controlType;
    }


    /**
     * Plain holder for a name, an on/off status, and the texts for the status, open and closed
     * states; the code shown does nothing with it beyond the getters and setters.
     */
    public static class Loop {
        private String name;
        private boolean status;
        private String statusText;
        private String openText;
        private String closeText;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }

        public String getStatusText() {
            return statusText;
        }

        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }

        public String getOpenText() {
            return openText;
        }

        public void setOpenText(String openText) {
            this.openText = openText;
        }

        public String getCloseText() {
            return closeText;
        }

        public void setCloseText(String closeText) {
            this.closeText = closeText;
        }
    }

    /**
     * Returns the list's own Region object on the first id match. When the list is null or has no
     * match, it returns a new Region with id -1 and the unassigned name.
     */
    public static Region getRegion(int regionId,DraviTiaApp app){
        Region region = new Region();
        List<Region> regionList = app.getSystemSettingRelated().getRegionList();
        for(int i=0;regionList != null&&i<regionList.size();i++){
            if(regionId == regionList.get(i).getId()){
                region = regionList.get(i);
                return region;
            }
        }
        //未找到时返回未分配区域
        region.setName("未分配");
        region.setId(-1);
        return region;
    }

    /**
     * Returns the first Device whose id matches, or null when there is no match or the list is
     * null, so callers must check for null.
     */
    public static Device getDeviceById(int id,DraviTiaApp app){
        Device device = null;
        List<Device> deviceList = app.getSystemSettingRelated().getDeviceList();
        for(int i=0;deviceList != null && i<deviceList.size();i++){
            if(id == deviceList.get(i).getId()){
                device = deviceList.get(i);
                break;
            }
        }
        return  device;
    }

    /**
     * True only when a single entry matches both address and type; a null list gives false.
     */
    public static boolean hasExistsDesktop(int addr,int deskType,DraviTiaApp app){
        List<Desktop> desktopList  = app.getSystemSettingRelated().getDesktopList();
        if(desktopList != null){
            for(int i=0;i<desktopList.size();i++){
                if(addr == desktopList.get(i).getAddress() && deskType == desktopList.get(i).getType()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the database through MySQLiteOpenHelper with DB_VERSION and DataBaseManager, and closes
     * it through the same manager after the seeding check. Seeding runs only when the category
     * query returns null or no rows, so existing categories are never replaced.
     */
    public static void initInfraredData(Context context){
        MySQLiteOpenHelper helper = MySQLiteOpenHelper.getInstance(context, Constants.DB_VERSION);
        DataBaseManager dataBaseManager = DataBaseManager.getInstance(helper);
        SQLiteDatabase sqLiteDatabase = dataBaseManager.openDatabase();
        List<InfraredClassify> infraredClassifyList = InfraredDeviceUtils.queryClassify(sqLiteDatabase, -1, -1);
        if( infraredClassifyList == null || infraredClassifyList.size() == 0){
            // These ids tie each category row to its model rows, which repeat the same value.
            int device_id1 = 1111111;
            int device_id2 = 1111112;
            // Clears the category table before the two inserts below.
            InfraredDeviceUtils.deleteClassify(sqLiteDatabase);
            InfraredDeviceUtils.insertClassify(sqLiteDatabase, 999901, "电视机",device_id1 , "machine_tv_tag.png");
            InfraredDeviceUtils.insertClassify(sqLiteDatabase, 999902, "空调",device_id2 ,"machine_air_tag.png");
            // Each brand id is its category id times 100 plus a sequence number, for example
            // 999901 × 100 + 1 = 99990101.
            InfraredDeviceUtils.insertBrand(sqLiteDatabase, 99990101, "创维", 999901,"Skyworth");
            InfraredDeviceUtils.insertBrand(sqLiteDatabase, 99990102, "海尔", 999901,"Haier");
            InfraredDeviceUtils.insertBrand(sqLiteDatabase, 99990103, "海信", 999901,"Hisense");
            InfraredDeviceUtils.insertBrand(sqLiteDatabase, 99990201, "奥克斯", 999902,"AUX");
            InfraredDeviceUtils.insertBrand(sqLiteDatabase, 99990202, "格力", 999902,"Gree");
            // Model ids run in sequence within each category, not within each brand, for example
            // 999901013 belongs to brand 99990102. Each row also repeats its brand id, category id
            // and the category's device id.
            InfraredDeviceUtils.insertModel(sqLiteDatabase, 999901011, "26L98PW", 99990101, 999901,device_id1 ,1,0);
            InfraredDeviceUtils.insertModel(sqLiteDatabase, 999901012, "37E70RG", 99990101, 999901,device_id1 ,2,0);
            InfraredDeviceUtils.insertModel(sqLiteDatabase, 999901013, "AR-201", 99990102, 999901,device_id1 ,1,0);
            InfraredDeviceUtils.insertModel(sqLiteDatabase, 999901014, "AR-501", 99990102, 999901,device_id1 ,2,0);
            InfraredDeviceUtils.insertModel(sqLiteDatabase, 999901015, "3218NA", 99990103, 999901,device_id1 ,2,0);
            InfraredDeviceUtils.insertModel(sqLiteDatabase, 999902011, "AUX-C", 99990201, 999902,device_id2 ,1,0);
            InfraredDeviceUtils.insertModel(sqLiteDatabase, 999902012, "AUX-E1", 99990201, 999902,device_id2 ,2,0);
            InfraredDeviceUtils.insertModel(sqLiteDatabase, 999902013, "GL8", 99990202, 999902,device_id2 ,1,0);
            InfraredDeviceUtils.insertModel(sqLiteDatabase, 999902014, "KF-23GW", 99990202, 999902,device_id2 ,2,0);
        }
        // Paired with openDatabase above and runs whether or not seeding happened.
        dataBaseManager.closeDatabase();
    }
}
