/*
 * Static share helpers for the plugin, with no shared state. ShareMessage downloads a fixed image
 * through DownLoadFile, and its Handler passes the saved File to DoShareMessage once a message
 * with what == 1 arrives. DoShareMessage builds an explicit ACTION_SEND intent for each installed
 * activity on a fixed name list and shows them in one chooser. SdkShareMessage copies its fields
 * into OnekeyShare and shows that library's share UI.
 */
package com.lk361.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lk361.ErpAppStone.DownLoadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterface;

/**
 * 分享类
 */
public class Share {
    /**
     * 使用内置的app进行文字或图片分享
     *
     * @param desc 要分享的文字
     * @param file 要分享的图片
     * @param cordova cordova组件
     */
    public static void DoShareMessage(final String desc,final File file,final CordovaInterface cordova)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        PackageManager pm = cordova.getActivity().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<>();
            Intent openInChooser = null;
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                ActivityInfo activityInfo = info.activityInfo;
                // Matching is by substring, so any activity whose name contains one of these
                // strings gets a text-only share.
                if (activityInfo.name.contains("com.tencent.mm.ui.tools.ShareImgUI")
                        || activityInfo.name.contains("com.tencent.mobileqq.activity.JumpActivity")
                        || activityInfo.name.contains("com.sina.weibo")
                        || activityInfo.name.contains("com.android.mms.ui.ComposeMessage")
                        || activityInfo.name.contains("com.android.email")) {
                    targetedShare.setType("text/*");
                    targetedShare.putExtra(Intent.EXTRA_TEXT, "<a href='http://www.baidu.com'>ppp</a>");
                } else if (activityInfo.name.contains("com.tencent.mm.ui.tools.ShareToTimeLineUI")) {// 微信朋友圈分享图片
                    // This target alone receives the downloaded file as a stream plus desc, under
                    // the extra key "Kdescription".
                    targetedShare.setType("image/*");
                    Uri uri = Uri.fromFile(file);
                    // FLAG_GRANT_READ_URI_PERMISSION lets the target app read the file URI it is
                    // handed.
                    targetedShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                    targetedShare.putExtra("Kdescription",desc);
                }else{ continue;
                }
                targetedShare.setPackage(activityInfo.packageName);
                targetedShare.setClassName(activityInfo.packageName, activityInfo.name);
                targetedShareIntents.add(targetedShare);
            }
            // If no installed activity matched, the method returns silently without a toast.
            if (targetedShareIntents.isEmpty()) {
                return;
            }
            // The first targeted intent becomes the chooser's base, and the rest are added as
            // EXTRA_INITIAL_INTENTS. Removing it first keeps it from being listed twice. For
            // example, three matches give one base intent and two initial intents.
            openInChooser = Intent.createChooser(targetedShareIntents.remove(0), "分享给朋友吧");
            if(openInChooser == null)
            {
                return;
            }
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            try {
                cordova.getActivity().startActivity(openInChooser);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(cordova.getActivity(), "没有找到分享组件哦", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * 下载图片后进行分享
     *
     * @param msg 要分享的文字
     * @param cordova cordova组件
     */
    public static void ShareMessage(final String msg, final CordovaInterface cordova) {
        // A Handler built with no arguments binds to the calling thread's Looper, so this must be
        // called on a thread that has one. handleMessage runs on that thread.
        Handler downloadHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Only what == 1 is treated as success, with obj assumed to be the saved File; any
                // other message drops the share silently.
                if (message.what == 1) {
                    File saved = (File)message.obj;
                    Share.DoShareMessage(msg,saved,cordova);
                }
            }
        };
        // The downloaded image is always this fixed URL; msg only becomes the accompanying text.
        final String url = "http://www.eoeandroid.com/static/image/common/eoe_logo.png";
        DownLoadFile downloader = new DownLoadFile();
        downloader.DoDownloadFile(downloadHandler, url);

    }

    /**
     * 利用第三方插件进行社会分享
     */
    public static void SdkShareMessage(String title, String titleUrl, String text, String urlComment,
                                 String imageUrl, String url, String appName, String siteName,String siteUrl,CordovaInterface cordova)
    {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(titleUrl);
        // text是分享文本
        oks.setText(text);
        // imageUrl是图片的网络地址
        oks.setImageUrl(imageUrl);

        // This url is the link attached to the shared content, separate from titleUrl.
        oks.setUrl(url);
        // site是分享此内容的网站名称
        oks.setSite(siteName);
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(siteUrl);

        // 启动分享GUI
        oks.show(cordova.getActivity().getApplicationContext());
    }

}
