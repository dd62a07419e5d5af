package com.prirovia.mindsetengine.classes;

import com.google.gson.Gson;

import java.lang.reflect.Field;

/**
 * One audio file of the play queue, with the text it shows and its place in the reading. The day's
 * queue is stored as JSON, one item each.
 */
public class MSPlayerItem {
    /** "intro", "message", "outro", "replayintro", "date" or "" */
    public String type;
    public String fileName;
    public int queueIndex;
    public boolean startFlag, stopFlag;
    /** ms to wait after this item before the next one plays */
    public int delay;
    /** ms, recorded when the item plays */
    public int duration;
    public boolean missing;
    public String missingFileName;
    public boolean ignoreWhenContinuous;
    public String actionText, titleText;
    public int whichActionText, whichTitleText;
    public int whichMessage;
    public boolean displayCategoryText;

    public String playerItemToJSON() {
        return new Gson().toJson(this);
    }

    public void playerItemFromJSON(String json) {
        MSPlayerItem stored = new Gson().fromJson(json, MSPlayerItem.class);
        try {
            for (Field field : MSPlayerItem.class.getFields())
                field.set(this, field.get(stored));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
