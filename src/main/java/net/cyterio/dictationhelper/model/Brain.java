/*
 * Keeps one shared, observable record of the dictation being worked on: its audio path, its word
 * timeline, its word texts and descriptive fields. The timeline is held in milliseconds and
 * converted to and from JSON arrays in seconds, while word texts go to and from JSON arrays of
 * strings. setPath, setNeedSave and setWordText, including the word-text JSON loader, mark the
 * object changed and notify observers. setTimeline and the timeline JSON loader replace the list
 * without notifying anyone.
 */
package net.cyterio.dictationhelper.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance reached through getInstance, created when the class loads; every caller shares
 * and mutates the same state.
 */
public class Brain extends Observable {
    public static final int AUDIO = 0;
    public static final int TEXT = 1;
    /**
     * Each entry maps "start" and "end" to milliseconds; other keys can appear when loaded from
     * JSON.
     */
    private List<Map<String, Long>> timeline;
    private List<String> wordText;
    private String path;
    public String title;
    public String dictDesc;
    public Date date;
    public int dictationType;
    private boolean needSave = false;
    private static final Brain ourInstance = new Brain();

    public static Brain getInstance() {
        return ourInstance;
    }

    private Brain() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        this.setChanged();
        notifyObservers();
    }

    public List<Map<String, Long>> getTimeline() {
        return timeline;
    }

    /**
     * Unlike the other setters, this one does not call setChanged, so observers are not told about
     * a new timeline.
     */
    public void setTimeline(List<Map<String, Long>> timeline) {
        this.timeline = timeline;
    }

    public boolean isNeedSave() {
        return needSave;
    }

    /**
     * Divides each entry's millisecond values by 1000, so {start=1500, end=2300} becomes
     * {"start":1.5,"end":2.3}; only the two named keys are written, and an entry missing one of
     * them throws when its null Long is unboxed.
     */
    public String getTimelineJsonString() {
        List<Map<String, Double>> t = new ArrayList<>();
        for (Map<String, Long> w : this.timeline) {
            HashMap<String, Double> wOnSeconds = new HashMap<>();
            wOnSeconds.put("start", w.get("start") / 1000.0);
            wOnSeconds.put("end", w.get("end") / 1000.0);
            t.add(wOnSeconds);
        }
        JSONArray jsonTimeline = new JSONArray(t);
        return jsonTimeline.toString();
    }

    /**
     * Reverses getTimelineJsonString for every key of every object, multiplying seconds by 1000
     * and truncating, so 1.5 becomes 1500. On malformed JSON the stack trace is printed and the
     * existing timeline stays unchanged.
     */
    public void setTimeLineByJsonString(String jsonString) {
        try {
            JSONArray jsonTimeline = new JSONArray(jsonString);
            ArrayList<Map<String, Long>> timeline = new ArrayList<>();
            for (int i = 0; i < jsonTimeline.length(); i++) {
                JSONObject item = jsonTimeline.getJSONObject(i);
                Map<String, Long> map = new HashMap<>();

                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, (long)(item.getDouble(key) * 1000));
                }
                timeline.add(map);
            }
            Log.d("brain", "receive timeline json: " + jsonString);
            Log.d("brain", "convert to local: " + timeline.toString());
            this.setTimeline(timeline);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setNeedSave(boolean needSave) {
        this.needSave = needSave;
        this.setChanged();
        notifyObservers();
    }

    public List<String> getWordText() {
        return wordText;
    }

    public void setWordText(List<String> wordText) {
        this.wordText = wordText;
        this.setChanged();
        notifyObservers();
    }

    /**
     * Copies each array element as a string and goes through setWordText, so observers are
     * notified. Malformed JSON leaves the old list in place.
     */
    public void setWordTextByJsonString(String jsonString) {
        try {
            JSONArray jsonWordText = new JSONArray(jsonString);
            ArrayList<String> wordText = new ArrayList<>();
            for (int i = 0; i < jsonWordText.length(); i++) {
                String word = jsonWordText.getString(i);
                wordText.add(word);
            }
            this.setWordText(wordText);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the array from whatever getWordText returns; each list item becomes one JSON element.
     */
    public String getWordTextJsonString() {
        JSONArray jsonWordText = new JSONArray(this.getWordText());
        return jsonWordText.toString();
    }
}
