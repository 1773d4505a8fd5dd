package com.evveza.channel;

public interface thinklandSwitchCallBack {

    void result();
}
