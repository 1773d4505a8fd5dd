/*
 * Starts the channel SDK when the activity is created, with fixed key and channel strings. Once
 * initSdk calls back, it logs the five values the SDK read. Only if the switch reports open does
 * it ask doShowInst for an interstitial, and it logs when that second callback fires; when the
 * switch is closed nothing further happens.
 */
package com.xr.ttasj.vivo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.evveza.channel.thinklandSwitch;
import com.evveza.channel.thinklandSwitchCallBack;

public class MainActivity extends Activity {

    /**
     * MainActivityTest finds the "interstitial shown" line by this exact tag, so renaming it
     * breaks that test.
     */
    private String MYTAG = "test";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thinklandSwitch.getInstance().initSdk("123", "vivo", new thinklandSwitchCallBack() {
            @Override
            public void result() {
                thinklandSwitch sw = thinklandSwitch.getInstance();
                Log.e(MYTAG, "isOpen = " + sw.getIsOpen() + " adDelay = " + sw.getAdDelay() + " adMax = " + sw.getAdMax()
                        + " autoClose = " + sw.getAutoClose() + " showDelay = " + sw.getShowDelay());
                if (sw.getIsOpen()) {
                    sw.doShowInst(new thinklandSwitchCallBack() {
                        @Override
                        public void result() {
                            Log.e(MYTAG, "doShowInst: interstitial shown");
                        }
                    });
                }
            }
        });
    }
}
