/*
 * User profile record used to pass data in and out of UserBean.init and getUserDetailBean; both
 * lists start empty, never null.
 */
package com.lanvofen.android.ferace.entity;

import java.util.ArrayList;
import java.util.List;

public class UserDetailBean {

	public String userId;
	public String mobileNo;
	public String nicknameWx;
	public String nickName;
	public String oauthName;
	public String oauthId;
	public String height;
    public String weight;
    public String birthday;
    public String photoId;
    public String cityId;
    public String sex;
    public String email;
    public String signature; 
    
	public String sn;//设备号
	
	public List<String> interestList=new ArrayList<String>();
	public List<DeviceBean> deviceList=new ArrayList<DeviceBean>();

}
