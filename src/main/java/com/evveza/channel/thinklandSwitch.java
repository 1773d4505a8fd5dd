package com.evveza.channel;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class thinklandSwitch {

    public thinklandSwitchCallBack myBack;
    public thinklandSwitchCallBack myInstBack;
    private static thinklandSwitch instance;
    private String myUrl = System.getProperty("thinkland.myUrl", "http://203.0.113.10/gamelimit/getGameSwitch.php");
    private String mySwitchUrl = System.getProperty("thinkland.mySwitchUrl", "https://api.gameconfig.example");
    private String ipUrl = System.getProperty("thinkland.ipUrl", "https://whois.pconline.com.cn/ipJson.jsp?json=true");
    private String pro1 = "unknow";
    private String pro2 = "unknow";
    private String city1 = "unknow";
    private String city2 = "unknow";

    private String nChannel = "vivo";
    private String nMyKey = "123"; //服务器key

    private Boolean isSafeArea = false;
    private Boolean isOpenState = false;
    private int[] _switchCtl = {10, 10, 10, 10, 50, 0, 20};
    private String MYTAG = "test";
    private long lastShowTime = 0;


    public static thinklandSwitch getInstance() {
        if (instance == null) {
            instance = new thinklandSwitch();
        }
        return instance;
    }

    public void initSdk(String key, String channel, thinklandSwitchCallBack back) {
        nMyKey = key;
        nChannel = channel;
        myBack = back;

        new Thread(new Runnable() {
            @Override
            public void run() {
                ipLimit();
            }
        }).start();

    }

    public boolean getIsOpen() {
        return isOpenState && isSafeArea;
    }

    public int getAdDelay() {
        return _switchCtl[0];
    }

    public int getAdMax() {
        return _switchCtl[1];
    }

    public int getAutoClose() {
        return _switchCtl[2];
    }

    public int getShowDelay(){return _switchCtl[3];}

    //插屏：按冷却时间和概率延迟回调
    public void doShowInst(thinklandSwitchCallBack back){
        myInstBack = back;
        long _time = (new Date().getTime())/1000;
        if(lastShowTime < _time){
            lastShowTime = _time+_switchCtl[6];
            int _nRand = new Random().nextInt(100);
            Log.e(MYTAG,"doShowInst: _nRand "+_nRand);
            if(_nRand < _switchCtl[4]){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myInstBack.result();
                    }
                }, _switchCtl[5]*1000);
            }
        }
    }

    //请求 1.ip接口 2.我们的接口 3.开关接口
    private void ipLimit() {
        String json =getJsonFromURL(ipUrl);
        try {
            JSONObject obj = new JSONObject(json);
            pro2 = obj.getString("pro");
            city2 = obj.getString("city");

            getControlArea();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getJsonFromURL(String urlStr) {
        StringBuilder json = new StringBuilder();
        try {
            URL url = new URL(urlStr);
            InputStream instr = url.openStream();
            InputStreamReader isr = new InputStreamReader(instr, "GBK");
            BufferedReader bdr = new BufferedReader(isr);
            String str = null;
            while((str = bdr.readLine()) != null) {
                json.append(str);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        Log.d(MYTAG, "getJsonFromURL: "+json.toString());
        return json.toString();
    }

    private void getControlArea() {
        OkHttpClient client = new OkHttpClient();
        String _pro1 = "";
        String _pro2 = "";
        String _city1 = "";
        String _city2 = "";
        try {
            _pro1 = URLEncoder.encode(decodeUnicode(pro1), "utf-8");
            _pro2 = URLEncoder.encode(pro2, "utf-8");
            _city1 = URLEncoder.encode(decodeUnicode(city1), "utf-8");
            _city2 = URLEncoder.encode(city2, "utf-8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        Log.e(MYTAG, decodeUnicode(pro1)+ pro2+ decodeUnicode(city1)+city2);
        Log.e(MYTAG, _pro1+_pro2+_city1+_city2);
        FormBody formBody = new FormBody.Builder()
                .add("channel", nChannel)
                .add("pro1", _pro1)
                .add("pro2", _pro2)
                .add("city1", _city1)
                .add("city2", _city2)
                .build();

        Log.e(MYTAG, "formBody = "+formBody);
        client.newCall(new Request.Builder().url(myUrl).post(formBody).build())
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(MYTAG, "Post Parameter 失败");
                        getSwitch();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int retCode = response.code();
                        String retStr = response.body().string();
                        Log.e(MYTAG, "response.code() = " + retCode);
                        Log.e(MYTAG, "response.body().string() = " + retStr);
                        if (retCode == 200) {
                            int _data = -1;
                            try{
                                _data = Integer.valueOf(retStr.trim());
                            }catch(NumberFormatException e){
                                e.printStackTrace();
                            }
                            if(_data==0){
                                isSafeArea = true;
                            }
                            getSwitch();
                        }
                    }
                });
    }

    private String decodeUnicode(String theString) {
        char aChar;
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
        for (int x = 0; x < len;) {
            aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }

                    }
                    outBuffer.append((char) value);
                } else {
                    if (aChar == 't')
                        aChar = '\t';
                    else if (aChar == 'r')
                        aChar = '\r';
                    else if (aChar == 'n')
                        aChar = '\n';
                    else if (aChar == 'f')
                        aChar = '\f';
                    outBuffer.append(aChar);
                }
            } else
                outBuffer.append(aChar);
        }
        return outBuffer.toString();
    }

    private void getSwitch() {
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("k", nMyKey)
                .build();

        Log.e(MYTAG, "formBody = "+formBody);
        client.newCall(new Request.Builder().url(mySwitchUrl).post(formBody).build())
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(MYTAG, "Post Parameter 失败");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int retCode = response.code();
                        Log.e(MYTAG, "response.code() = " + retCode);
                        if (retCode == 200) {
                            String retStr = response.body().string();
                            Log.e(MYTAG, "response.body().string() = " + retStr);
                            try{
                                JSONObject _json = new JSONObject(retStr);
                                int _state = _json.getInt("state");
                                if(_state==1){
                                    isOpenState = true;
                                    String data = _json.getString("data");
                                    JSONObject _data = new JSONObject(data);
                                    _switchCtl[0] = _data.getInt("a1");
                                    _switchCtl[1] = _data.getInt("a2");
                                    _switchCtl[2] = _data.getInt("a3");
                                    _switchCtl[3] = _data.getInt("a4");
                                    if(_data.has("a5")){
                                        _switchCtl[4] = _data.getInt("a5");
                                    }else{
                                        _switchCtl[4] = 50;
                                    }
                                    if(_data.has("a6")){
                                        _switchCtl[5] = _data.getInt("a6");
                                    }else{
                                        _switchCtl[5] = 0;
                                    }
                                    if(_data.has("a7")){
                                        _switchCtl[6] = _data.getInt("a7");
                                    }else{
                                        _switchCtl[6] = 20;
                                    }
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        myBack.result();
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(MYTAG, "onResponse: "+e.getMessage());
                            }
                        }
                    }
                });
    }
}
