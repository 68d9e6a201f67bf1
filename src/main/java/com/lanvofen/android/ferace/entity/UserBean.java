/*
 * Holds the signed-in user's profile and the user's devices in one process-wide instance that
 * getInstance creates on first use and destory drops. init fills it from a UserDetailBean reply,
 * and getUserDetailBean builds a new UserDetailBean from it. The two setCurDevice overloads and
 * addDevice pick the current device in deviceBean. They mark that device's status 1 and set the
 * device it replaces to 0, so the device list and the selection stay in step.
 */
package com.lanvofen.android.ferace.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class UserBean {
	
	/**
	 * The single shared instance; it stays null until the first getInstance call and again after
	 * destory.
	 */
	private static UserBean userBean;
	
	public String userid;//用户id
	public String mobileNo;//电话
	public String email;//邮箱
	public String userName;//昵称
	public String photoUrl;//头像的路径
	public String height;//身高
	public String weight;//体重
	public String sex;//性别
	public String cityId;//地区id
	public String birthday;
	public String signature;//签名
	public String oauthName;
	public String nicknameWx;
	public String oauthId;
	
	/**
	 * Every device bound to the user; init and addDevice both clear it before refilling, so it
	 * never keeps devices from an earlier load.
	 */
	public List<DeviceBean> deviceList=new ArrayList<DeviceBean>();
	public List<String> interestList=new ArrayList<String>();
	
	/**
	 * The current device, normally one of the objects in deviceList; setCurDevice keeps its status
	 * field at 1.
	 */
	public DeviceBean deviceBean;
	public String sn;
	
	private UserBean(){}
	
	public static UserBean getInstance(){
		if(userBean==null){
			userBean=new UserBean();
		}
		return userBean;
	}
	
	
	/**
	 * A null argument changes nothing. Otherwise every field is overwritten, both lists are
	 * replaced, and the first device in the reply becomes current; an empty device list keeps the
	 * previous deviceBean.
	 */
	public void init(UserDetailBean bean){
		if(bean!=null){
			this.userid=bean.userId;
			this.mobileNo=bean.mobileNo;
			this.email=bean.email;
			this.userName=bean.nickName;
			this.photoUrl=bean.photoId;
			this.height=bean.height;
			this.sex=bean.sex;
			this.cityId=bean.cityId;
			this.weight=bean.weight;
			this.signature=bean.signature;
			this.birthday=bean.birthday;
			this.oauthName=bean.oauthName;
			this.nicknameWx=bean.nicknameWx;
			this.oauthId=bean.oauthId;
			deviceList.clear();
			interestList.clear();
			if(bean.deviceList.size()>0){
				setCurDevice(bean.deviceList.get(0));
				deviceList.addAll(bean.deviceList);
			}
			if(bean.interestList.size()>0){
				interestList.addAll(bean.interestList);
			}
		}
	}
	
	/**
	 * The new bean gets fresh lists, but the DeviceBean objects in its deviceList are the same
	 * objects held here.
	 */
	public UserDetailBean getUserDetailBean(){
		UserDetailBean bean=new UserDetailBean();
		bean.userId=this.userid;
		bean.mobileNo=this.mobileNo;
		bean.nickName=this.userName;
		bean.photoId=this.photoUrl;
		bean.height=this.height;
		bean.sex=this.sex;
		bean.cityId=this.cityId;
		bean.weight=this.weight;
		bean.signature=this.signature;
		bean.birthday=this.birthday;
		bean.oauthName=this.oauthName;
		bean.nicknameWx=this.nicknameWx;
		bean.oauthId=this.oauthId;
		bean.deviceList.addAll(this.deviceList);
		bean.interestList.addAll(this.interestList);
		return bean;
	}
	/**
	 * Replaces the device list. If no device is current, the first one becomes current; otherwise
	 * the device with the same sn is selected, so deviceBean points at the new object. A null or
	 * empty list leaves deviceList empty and deviceBean unchanged.
	 */
	public void addDevice(List<DeviceBean> beans){
		deviceList.clear();
		if(beans==null||beans.isEmpty()){
			return;
		}
		if(deviceBean==null){
			setCurDevice(beans.get(0));
		}else{
			for(DeviceBean item:beans){
				if(deviceBean.sn.equals(item.sn)){
					setCurDevice(item);
				}
			}
			
		}
		
		deviceList.addAll(beans);
	}
	
	/**
	 * Passing null clears the current device, and the old one's status becomes 0.
	 */
	public void setCurDevice(DeviceBean bean){
		if(bean!=null){
			bean.status=1;
		}
		if(deviceBean!=null){
			deviceBean.status=0;
		}
		deviceBean=bean;
	}
	
	/**
	 * Selects the first device in deviceList whose imei matches. It does nothing when imei is
	 * empty, when no device matches, or when the match is already current.
	 */
	public void setCurDevice(String imei){
		if(TextUtils.isEmpty(imei)){
			return;
		}
		DeviceBean bean=null;
		for(DeviceBean t:deviceList){
			if(imei.equals(t.imei)){
				bean=t;
				break;
			}
		}
		
		if(bean!=null&&deviceBean!=bean){
			bean.status=1;
			if(deviceBean!=null){
				deviceBean.status=0;
			}
			deviceBean=bean;
		}
	}
	
	/**
	 * Later getInstance calls then start from an empty instance; callers that still hold this
	 * object keep its old data.
	 */
	public void destory(){
		userBean=null;
	}
}
