/*
 * Holds one recorded answer: ids tying it to an app and a question, its text, whether it was
 * recorded, and the audio file's path, raw length and list label.
 */
package com.example.record.beans;

/**
 * 音频实体
 */

public class AudioBean {
    private String guid;
    private int appID;
    private int RejoinID;
    private String flag;
    private int questionID;
    private String content;
    private boolean recorded;
    /**
     * Label shown in AudioListAdapter rows while idle and restored after playback stops.
     */
    private String mAudioLenInList;
    /**
     * Raw length that AudioListAdapter copies into its countdown, which drops by 1000 each second.
     */
    private long mLength;
    /**
     * Handed as is to the media player when the row is tapped.
     */
    private String mPath;


    public int getAppID() {
        return appID;
    }

    public String getAudioLenInList() {
        return mAudioLenInList;
    }

    public String getContent() {
        return content;
    }

    public String getFlag() {
        return flag;
    }

    public String getGuid() {
        return guid;
    }

    public long getLength() {
        return mLength;
    }

    public String getPath() {
        return mPath;
    }

    public int getQuestionID() {
        return questionID;
    }

    public int getRejoinID() {
        return RejoinID;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public void setAudioLenInList(String audioLenInList) {
        mAudioLenInList = audioLenInList;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

    public void setRejoinID(int rejoinID) {
        RejoinID = rejoinID;
    }
}
