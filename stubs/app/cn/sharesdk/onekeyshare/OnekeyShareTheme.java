// Stand-in for ShareSDK 2.x's cn.sharesdk.onekeyshare.OnekeyShareTheme: the look of the share dialog.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme { CLASSIC }
