/*
 * Holds application-wide mutable state in static fields: server addresses, the logged-in user and
 * related records, image caches, region and brand lists, mileage figures and screen metrics. When
 * the class loads, the static block picks the server hosts from mode and derives the REST, IM and
 * gateway base URLs from them, so changing mode later has no effect on them. saveUserInfo stores
 * the user JSON in preferences and parses it into user. The saveCarInfo, saveArticleInfo and
 * saveCoverInfo methods serialize car, article and cover through toJson.
 */
package com.pelvevia.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Display;

import com.android.volley.RequestQueue;
import com.pelvevia.android.entity.Article;
import com.pelvevia.android.entity.BaoYang;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.Car;
import com.pelvevia.android.entity.ImUser;
import com.pelvevia.android.entity.Province;
import com.pelvevia.android.entity.Region;
import com.pelvevia.android.entity.SubmitFrontCoverInfo;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.utils.model.RequestManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/*** 
 * @ClassName CbbConfig
 * @Description 系统配置
 */
public class CbbConfig {
	public static String location=null;
	
	public static boolean netStats=true;
	
	/**
	 * 版本号
	 */
	public static int carVersion = 0;
	/**
	 * carVersion, just above, is set by CarDBManager.openDatabase from the database's stored
	 * version.
	 */
	public static int serversVersion = 0;
	public static int nowAppVersion = 6; 
	public static boolean isFirstUsing = true; // 是否第一次使用
	public static boolean isFirstUsingHelp = true;
	/**
	 * 网络ip url
	 */
	public static String BASE_URL = null;
	public static String IM_BaseUrl = null;
	public static String IM_URL = null;
	public static String MOBILE_URL = null;
	public static String WAP_URL = null;
	public static String O_BaseUrl = null; // 旧接口: ?messageHead=<json>&parameter=<json>
	/** 图片上传(表单 API)地址, 上传到 UPLOAD_URL + "/" + 空间名 */
	public static String UPLOAD_URL = "http://v0.api.upyun.com";
	/** 微博用户信息接口地址 */
	public static String WEIBO_URL = "https://api.weibo.com";
	/** 违章查询服务地址 (城市列表 WEIZHANG_URL + "/citys", 查询 WEIZHANG_URL + "/query") */
	public static String WEIZHANG_URL = "http://apis.haoservice.com/weizhang";
	/** 旧版违章查询网页地址 */
	public static String BREAK_LAW_URL = "http://www.qiche100.cn";
	public static Tencent globalTencentObj = null;
	
	/**
	 * Static fields initialize in textual order, so this runs before the static block below has
	 * set BASE_URL and the other addresses.
	 */
	public static RequestQueue requestQueue = RequestManager.getRequestQueue();
	
	public static Activity userGuideActivity = null;
	
	/**
	 * Activities kept in this static map stay reachable until they are removed from it.
	 */
	public static Map<String, Activity> activities = new HashMap<String, Activity>();
	
	/**
	 * 会话 Cookie
	 */
	public static String COOKIE = null;
	public static User user = null; //当前登录用户
	public static User drUser = null; //"达人" 用户
	public static ImUser drImUser = null; //当前咨询的"达人"聊天用户

	/**
	 * 爱车认证、品牌、封面 (登录时返回)
	 */
	public static Car car = null;
	public static Brand brand = null;
	public static Article article = null;
	public static SubmitFrontCoverInfo cover = null;

	/**
	 * 用户信息
	 */
	public static JSONObject userObj = null;
	public static boolean isDarenUser = false;

	// ---- 基础信息 ----
	public static List<User> darenList = null;

	public static boolean chatLogin = false; // 聊天登录状态

	/**
	 * 图片
	 */
	public static Map<String, Drawable> headPicCache = null;
	/**
	 * These caches and regionListData are declared as null, but the static block assigns empty
	 * HashMaps, so they are non-null once the class has loaded.
	 */
	public static Map<Integer, Bitmap> userCardImagCache = null;
	public static Map<Long, Bitmap> msgImgCache = null;
	public static Map<String, Bitmap> messagePicCache = null;
	public static Map<String, Bitmap> homePicCache = null;

	// ---- 基础信息 ----
	public static List<Province> cityList = new ArrayList<Province>();
	public static Map<String, List<Region>> regionListData = null;
	public static Set<String> cityNo = new HashSet<String>();
	public static List<Region> provinces = new ArrayList<Region>(); //省
	public static List<Region> cities = new ArrayList<Region>(); //市
	public static List<Region> counties = new ArrayList<Region>(); //区县
	/**
	 * The TreeMap keeps the letter keys sorted when iterated.
	 */
	public static Map<String, List<Brand>> brandListData = new TreeMap<String, List<Brand>>(); //口碑品牌, 按拼音首字母

	/**
	 * "达人会话"
	 */
	public static boolean isLock = false; // 锁用户"达人会话"
	public static List<BaoYang> methodString; //保养项目
	public static boolean isRunCallHelp = false;
	public static boolean isRunChat = false;
	public static int nowMileage;
	public static int minMileage;
	public static int maxMileage;
	public static int upperMileage;
	public static int mileageTime ;
	public static int score;
	public static int pageSize = 5;
	/**
	 * ————————————————————————分享————————————————————————
	 * 文件缓存目录
	 */
	public static File cacheDir = null;
	public static File databaseDir = null;
	public static File filesDir = null;
	public static File shareDir = null; //分享到微信的ICON目录
	public static Double cacheSize = null; //缓存大小,单位M
	public static UMSocialService mController; //友盟控制类
	
	/**
	 * 车系缓存
	 */
	public static Map<String, Bitmap> carIcons = new HashMap<String, Bitmap>();

	/**
	 * 调试
	 */
	public static boolean logEnable = false;
	public static String apkUrl;

	/**
	 * 登录方式
	 */
	public static int loginType ;
	
	public static int screenHeight;
	public static  int screenWidth;
	public static Display display;
	
	/**
	 * 环境设置   0- 测试环境   1- 预发布    2- 正式
	 */
	
	public static int mode = 2;
	public static long DR_USER_ID ;
	static {
		
				
		// mode is read only here, at class load. 0 picks local hosts, 1 picks staging, and any
		// other value, including the default 2, picks production. Each branch also sets
		// DR_USER_ID.
		if (mode== 0) {
			DR_USER_ID = 4;
			/* 本地 */
			IM_URL = "http://192.168.9.8:9002/cbbIm";
			WAP_URL = "http://192.168.9.8:8090/cbbMw";
			MOBILE_URL = "http://192.168.9.101:8084";
			
			
		} else if(mode==1){
			DR_USER_ID = 100325;			
			/**
			 * 预发布环境
			 */
			MOBILE_URL = "http://mobile.staging.example";
			IM_URL = "http://im.staging.example";
			
			WAP_URL = "http://mw.staging.example";
			
		}else {
			DR_USER_ID = 101979;
			// 正式
			MOBILE_URL = "http://mobile.production.example";
			
			IM_URL = "http://im.production.example";
			
			WAP_URL = "http://mw.production.example";
		}
		
		// These are derived after the branch, so they follow whichever hosts it chose. Nothing in
		// this class recomputes them.
		BASE_URL = MOBILE_URL + "/rest";
		IM_BaseUrl = IM_URL + "/rest";
		O_BaseUrl = MOBILE_URL + "/gateway";
		msgImgCache = new HashMap<Long, Bitmap>();
		headPicCache = new HashMap<String, Drawable>();
		messagePicCache = new HashMap<String, Bitmap>();
		homePicCache = new HashMap<String, Bitmap>();
		userCardImagCache = new HashMap<Integer, Bitmap>();
		regionListData = new HashMap<String, List<Region>>();
	}
	/**
	 * @throws UnsupportedEncodingException 
	 * @Title : saveUserInfo
	 * @Type : CbbConfig
	 * @Description: 保存用户信息
	 */
	public static void saveUserInfo(PreferencesManager pm) throws UnsupportedEncodingException {
		// A null userObj writes an empty string under cbbUser and leaves user unchanged.
		if (userObj == null) {
			pm.write("cbbUser", "");
		} else {
			//用户信息
			String userStr = userObj.toString();
			// Encoding with the platform default charset and decoding as UTF-8 gives back the same
			// text when the default is UTF-8, as it is on Android.
			String temp = new String(userStr.getBytes(), "UTF-8");
			pm.write("cbbUser", temp);
			System.out.println("##" + temp);
			//转为对象
			ObjectMapper mapper;
			try {
				mapper = new ObjectMapper();
				// Unknown JSON properties are ignored instead of failing, so extra fields still
				// map onto User. On a parse or mapping error, the raw string has already been
				// saved, and user keeps its previous value.
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				CbbConfig.user = mapper.readValue(userStr, User.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * 保存爱车信息 (pref "carInfo")
	 */
	public static void saveCarInfo(ObjectMapper mapper, PreferencesManager pm) {
		pm.write("carInfo", toJson(mapper, car));
	}
	/**
	 * 保存封面作品信息 (pref "articleInfo")
	 */
	public static void saveArticleInfo(ObjectMapper mapper, PreferencesManager pm) {
		pm.write("articleInfo", toJson(mapper, article));
	}
	/**
	 * 保存提交的封面信息 (pref "coverInfo")
	 */
	public static void saveCoverInfo(ObjectMapper mapper, PreferencesManager pm) {
		pm.write("coverInfo", toJson(mapper, cover));
	}
	/** null 或转换失败时为 "" */
	private static String toJson(ObjectMapper mapper, Object obj) {
		if (obj == null) {
			return "";
		}
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * 根据区域id 获取名称
	 * @Title : getRegionName
	 * @Type : CbbConfig
	 * @param id
	 * @param l
	 * @return
	 */
	public static String getRegionName(String id,List<Region> l) {
		// The scan does not stop at the first match. If several regions share the id, the last
		// one's name wins, and no match returns an empty string.
		String name = "";
		for (Region r : l) {
			if (r.getRegionId().equals(id)) {
				name = r.getName();
			}
		}
		return name;
	}
	
}
