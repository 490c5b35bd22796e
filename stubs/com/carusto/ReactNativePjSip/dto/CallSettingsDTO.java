package com.carusto.ReactNativePjSip.dto;

/**
 * Stand-in for the react-native-pjsip module (PJSIP, not served): settings of a call to make.
 */
public class CallSettingsDTO {
    private int flag;
    private int requestKeyframeMethod;
    private int audioCount;
    private int videoCount;

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setRequestKeyframeMethod(int method) {
        this.requestKeyframeMethod = method;
    }

    public void setAudioCount(int count) {
        this.audioCount = count;
    }

    public void setVideoCount(int count) {
        this.videoCount = count;
    }

    public int getAudioCount() {
        return audioCount;
    }
}
