/*
 * Collects key/value pairs, encodes them as a form body and posts it to a fixed endpoint, either
 * on the calling thread or on a new thread. Call AddParams for each pair and then Upload. The body
 * is built once when Upload is called, so later AddParams calls do not affect an upload already
 * started.
 */
package org.apache.cordova;

import android.net.Uri;
import android.os.StrictMode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

public class UploadContent {

    /**
     * Being a HashMap, it puts pairs in the body in hash order, not insertion order.
     */
    HashMap<String,String> postMap;

    /**
     * 初始化要提交的数据
     */
    public UploadContent(){
        postMap = new HashMap<String, String>();
    }

    /**
     * 添加要上传的参数
     * @param keyname 关键字
     * @param keyvalue 对应值
     */
    public void AddParams(String keyname,String keyvalue)
    {
        // The first value for a key wins: AddParams("a","1") followed by AddParams("a","2") sends
        // a=1.
        if(postMap.containsKey(keyname))return;
        postMap.put(keyname,keyvalue);
    }

    /**
     * 获取要数据提交的内容
     * @return 待提交的post数据
     */
    public String GetPostData()
    {
        // Keys and values are percent-encoded and joined with "&", so {"a":"x y","b":"1"} yields
        // pairs like a=x%20y and b=1. An empty map yields "".
        Iterator<String> it = postMap.keySet().iterator();
        String postContent = "";

        while (it.hasNext()) {
            String key = it.next();     //获得key
            String value = postMap.get(key);//根据key获得value
            postContent += Uri.encode(key) + "=" + Uri.encode(value) + (it.hasNext() ? "&" : "");
        }
        return postContent;
    }

    /**
     * true posts on the caller's thread and blocks until done; false starts a new thread for each
     * call and returns at once.
     */
    public void Upload(boolean useSync) {
        UploadContentThread uploaded = new UploadContentThread();
        uploaded.setPostContent(GetPostData());
        if (useSync) {uploaded.doUploadData(true);}
        else {uploaded.start();}
    }

    /**
     * 上传线程
     */
    private class UploadContentThread extends Thread{

        private String postContent="";
        @Override
        public void run() {
            doUploadData(false);
        }

        /**
         * 设置要提交的数据
         * @param postContent 提交的数据
         */
        public void setPostContent(String postContent){
            this.postContent=postContent;
        }

        /**
         * 提交数据,数据格式a=b&c=d
         */
        public void doUploadData(boolean useSync){
            try {
                if (useSync) {
                    // These calls replace the current thread's policy and the process-wide VM
                    // policy; neither is restored after the upload.
                    StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
                    StrictMode.setThreadPolicy(threadPolicy);
                    StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().detectAll().build();
                    StrictMode.setVmPolicy(vmPolicy);
                }

                URL url = new URL("https://appcrash.example/error.error");
                URLConnection urlConnection=url.openConnection();
                // setDoOutput(true) makes the connection send the printed body as a request body.
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Pragma", "no-cache");
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                OutputStream outputStream = urlConnection.getOutputStream();
                PrintWriter writer = new PrintWriter(outputStream);
                writer.print(postContent);
                writer.flush();
                writer.close();

                // Opening the input stream completes the request and fetches the response; the
                // body is discarded at once.
                urlConnection.getInputStream().close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
