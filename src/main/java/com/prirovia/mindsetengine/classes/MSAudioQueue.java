/*
 * Builds and plays a sequenced audio reading from asset CSV scripts, with a looping background
 * track underneath. The constructor parses the script into categories, message templates, reusable
 * bodies, title and action texts, and per-file delays in milliseconds. createPlayerItems picks a
 * category, expands bodies, fills in titles, actions and random file choices, and turns each audio
 * name into an MSPlayerItem in queue. It saves that queue as JSON, which can be restored until
 * Utilities.isNewDate reports a new date. playItem plays queue[queueIndex], and each completion
 * either halts at a stopFlag item or schedules the next item after a delay. The pause, next,
 * previous and replay methods move the shared index and flags.
 */
package com.prirovia.mindsetengine.classes;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.fragments.SettingsFragment;
import com.prirovia.mindsetengine.utilities.PersistentData;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Also serves as the settings screen's music volume listener, reporting and applying the
 * background track volume.
 */
public class MSAudioQueue implements SettingsFragment.MusicVolumeListener {
    /**
     * Handler and runnable of the latest delayed start of the next item. They are kept so
     * clearQueue, nextTrack and previousTrack can cancel that start before it fires.
     */
    Handler delayedPlayHandler;
    Runnable delayedPlayRunnable;

    /**
     * Callbacks into the screen that shows the reading: category choice, message highlighting,
     * title and action text, button state, and end-of-block and end-of-reading notices.
     * useStoredJSON lets the screen decide whether createPlayerItems may restore the saved daily
     * queue.
     */
    public interface AudioQueueListener {
        String chooseCategory();
        String chooseCategoryWithSelection();
        void setMessageHighlight(int whichMessage);
        void removeAllMessageHighlights();
        void setTitleText(String titleText, int whichTitleText);
        void setActionText(String actionText, int which);
        void extendLine(int whichMessage);
        void readingComplete();
        void messageBlockCompleted();
        void enableForwardButton(boolean enable);
        void enableAdvanceButtons(boolean enable);
        void setUIForPlayingDate(boolean displayDate);
        void setCategoryLabelText(String categoryName);
        void removeGenericInstagramImage();
        void setPausePlayToPause();
        void setNumMessages(int numMessages);
        int getNumTitles();
        void startStopTempSparkles(boolean startSparkles);
        boolean useStoredJSON();
    }
    AudioQueueListener audioQueueListener;

    public void setAudioQueueListener(AudioQueueListener l) {
        audioQueueListener = l;
    }

    /**
     * queue holds every playable item of the current reading in order. dateQueue holds only the
     * date items appended by the last getDateAudio or getWeeklyDateAudio call, and those items
     * also sit in queue.
     */
    ArrayList<MSPlayerItem> queue, dateQueue;
    /**
     * queueIndex is the position in queue of the item playing or next to play. nextTrack can leave
     * it equal to queue.size(), which testForTracksToSkip corrects.
     */
    int queueIndex, messageIdx;
    /**
     * Maps a category name to its messages. Each message is a list of rows: its first row holds
     * only the message type (intro, message, outro or replayintro), and the others are raw script
     * rows.
     */
    HashMap<String, ArrayList<ArrayList<ArrayList<String>>>> messages = new HashMap<>();
    /**
     * Maps an audio base name (the file name up to its first dot) to the pause in milliseconds
     * taken after that file finishes, as read from MSMessageDelays.csv.
     */
    HashMap<String, Integer> delays = new HashMap<>();
    /**
     * Variable names from var rows. createPlayerItems maps each one to a randomly chosen file in
     * variables, so a script cell equal to a variable name plays that file.
     */
    ArrayList<String> variableArray = new ArrayList<>();
    HashMap<String, String> variables = new HashMap<>();
    /**
     * Maps a title key to its display text; titles rows supply these as key,text pairs.
     */
    HashMap<String, String> titleTextDictionary = new HashMap<>();
    HashMap<String, String> actionTextDictionary = new HashMap<>();
    /**
     * titles and actions keep only the keys that no filter prefix claims; the constructor moves
     * prefixed keys into titlesByFilter and actionsByFilter.
     */
    ArrayList<String> allFiles = new ArrayList<>(), titles = new ArrayList<>(), actions = new ArrayList<>();

    /**
     * Maps a filter prefix to the title keys that start with it. A body row display_title_text
     * with a third cell names the prefix.
     */
    HashMap<String, ArrayList<String>> titlesByFilter = new HashMap<>();
    HashMap<String, ArrayList<String>> actionsByFilter = new HashMap<>();

    /**
     * Maps a body type (the first cell of its opening row) to all bodies of that type. Each body
     * is a list of rows that is spliced in place of a message's body row.
     */
    HashMap<String, ArrayList<ArrayList<ArrayList<String>>>> messageBodies = new HashMap<>();
    ArrayList<Integer>blockStartItems = new ArrayList<>();
    String currentCategory;
    /**
     * The item being played or about to play. playItem's text and highlight steps and the
     * completion listener read it, not the argument passed.
     */
    MSPlayerItem currentItem;
    /**
     * Also set by the completion listener at the end of a block, which makes playItem return early
     * until pausePlayPressed or a skip method clears it.
     */
    boolean paused;
    /**
     * mediaPlayer plays queue items and is created lazily by playItem; backgroundPlayer loops the
     * background track independently of it.
     */
    MediaPlayer mediaPlayer, backgroundPlayer;
    /**
     * These lists run parallel to the messages of type message in the chosen category: entry n is
     * the filter prefix, or an empty string, for the n-th message's title and action.
     */
    ArrayList<String> titleFilters = new ArrayList<>(), actionFilters = new ArrayList<>();
    /**
     * Holds the queue indices of the first item of each non-intro message; previousTrack jumps to
     * these. currentBreakQueueIndex is the position in this list of the block now playing, and is
     * -1 before the first.
     */
    ArrayList<Integer> breakQueueIndices = new ArrayList<>();
    int currentBreakQueueIndex;

    /**
     * Parses both config CSVs. Each row is handled by its first cell, and the order of the checks
     * matters: inside a body block any row is copied as content unless it opens or closes a body,
     * and category markers are recognised only outside bodies.
     */
    public MSAudioQueue() {
        Globals.categoryText = new ArrayList<>();
        readingComplete = true;
        allFiles = Globals.allFiles;
        ArrayList<ArrayList<String>> scriptRows = Utilities.readCSVFileFromAssets("config/MSMessageScript.csv", true);
        String messageBodyType = "";
        ArrayList<ArrayList<ArrayList<String>>> currentCategoryArray = new ArrayList<>();
        ArrayList<ArrayList<String>>currentMessage = new ArrayList<>();
        String currentCategoryBuffer = null;
        Globals.readingsPerCategory = new HashMap<>();
        boolean readingCategory = false, readingMessageBody = false;
        int messageNumberPerCategory = 0;
        ArrayList<String>filters = new ArrayList<>();
        ArrayList<String>actionFilters = new ArrayList<>();


        for (ArrayList<String> row : scriptRows) {
            String firstCell = row.get(0);
            // A row is skipped as a comment whenever its first cell contains //, even if the
            // slashes are not at the start.
            if (firstCell.contains("//"))
                continue;
            if (firstCell.equals("var")) {
                String varname = row.get(1);
                variableArray.add(varname);
            } else if (firstCell.equals("titles")) {
                // Cells after the first come in key,text pairs, and x advances twice per pair; an
                // odd number of trailing cells makes row.get throw.
                for (int x = 1; x < row.size(); x++) {
                    String key = row.get(x);
                    String text = row.get(++x);
                    titles.add(key);
                    titleTextDictionary.put(key, text);
                }
            } else if (firstCell.equals("actions")) {
                for (int x = 1; x < row.size(); x++) {
                    String key = row.get(x);
                    String text = row.get(++x);
                    actions.add(key);
                    actionTextDictionary.put(key, text);
                }
            } else if (firstCell.contains("messagebody") && !firstCell.contains("endmessagebody")) {
                readingMessageBody = true;
                currentMessage = new ArrayList<>();
                // Several bodies may share a type; putIfAbsent keeps the list that earlier bodies
                // built.
                messageBodies.putIfAbsent(firstCell, new ArrayList<ArrayList<ArrayList<String>>>());
                messageBodyType = firstCell;
            } else if (firstCell.contains("endmessagebody")) {
                readingMessageBody = false;
                // Both builders are cleared, so body blocks must lie outside category blocks; a
                // category opened afterwards creates fresh lists.
                messageBodies.get(messageBodyType).add(currentMessage);
                currentMessage = null;
                currentCategoryArray = null;
            } else if (readingMessageBody) {
                ArrayList<String> mbArray = new ArrayList<>();
                for (int x = 0; x < row.size(); x++) {
                    mbArray.add(row.get(x));
                }
                currentMessage.add(mbArray);
                // Rows of exactly three cells give a filter prefix in the third cell.
                if (firstCell.equals("display_title_text") && row.size() == 3) {
                    String varname = row.get(2);
                    filters.add(varname);
                }
                if (firstCell.equals("display_action_text") && row.size() == 3) {
                    String varname = row.get(2);
                    actionFilters.add(varname);
                }
            } else if (firstCell.equals("category")) {
                // The category name is cell 1. Globals.categoryText keeps script order and
                // includes categories that have no message rows.
                currentCategoryBuffer = row.get(1);
                Globals.categoryText.add(currentCategoryBuffer);
                currentMessage = new ArrayList<>();
                currentCategoryArray = new ArrayList<>();
                messageNumberPerCategory = 0;
                readingCategory = true;
            } else if (firstCell.equals("endcategory")) {
                // The last message of a category is added only here, because every other message
                // is flushed when the next one starts.
                if (currentMessage != null && currentMessage.size() > 0)
                    currentCategoryArray.add(currentMessage);
                messages.put(currentCategoryBuffer, currentCategoryArray);
                readingCategory = false;
            } else if (readingCategory) {
                // Each of these four markers closes the previous message and opens a new one led
                // by a one-cell type row. Only message rows count toward
                // Globals.readingsPerCategory, so a category without them never appears there.
                if (firstCell.equals("message") || firstCell.equals("intro") || firstCell.equals("outro") || firstCell.equals("replayintro")) {
                    // finish up the last message and dispose of it
                    if (currentMessage != null && currentMessage.size() > 0)
                        currentCategoryArray.add(currentMessage);
                    currentMessage = new ArrayList<>();
                    if (firstCell.equals("intro")) {
                        ArrayList<String>temp = new ArrayList<>();
                        temp.add("intro");
                        currentMessage.add(temp);
                    } else if (firstCell.equals("message")) {
                        ArrayList<String>temp = new ArrayList<>();
                        temp.add("message");
                        currentMessage.add(temp);
                        messageNumberPerCategory++;
                        Globals.readingsPerCategory.put(currentCategoryBuffer, messageNumberPerCategory);
                    } else if (firstCell.equals("outro")) {
                        ArrayList<String>temp = new ArrayList<>();
                        temp.add("outro");
                        currentMessage.add(temp);
                    } else if (firstCell.equals("replayintro")) {
                        ArrayList<String>temp = new ArrayList<>();
                        temp.add("replayintro");
                        currentMessage.add(temp);
                    }
                } else {
                    ArrayList<String> mbArray = new ArrayList<>();
                    for (int x = 0; x < row.size(); x++) {
                        mbArray.add(row.get(x));
                    }
                    currentMessage.add(mbArray);
                }
            }
        }

        // Each filter prefix takes the title keys starting with it out of the general list.
        // Example: with filter p_ and titles p_a, p_b and q_c, titlesByFilter[p_] becomes [p_a,
        // p_b] and titles keeps only q_c.
        for (String i : filters) {
            ArrayList<String>names = new ArrayList<>();
            for(String s : titles) {
                if (s.startsWith(i))
                    names.add(s);
            }
            for(String b : names) {
                titles.remove(b);
            }
            titlesByFilter.put(i, names);
        }

        // The same split is applied to action keys.
        for (String i : actionFilters) {
            ArrayList<String>names = new ArrayList<>();
            for(String s : actions) {
                if (s.startsWith(i))
                    names.add(s);
            }
            for(String b : names) {
                actions.remove(b);
            }
            actionsByFilter.put(i, names);
        }

        // initialize the delays array
        ArrayList<ArrayList<String>> delayLines = Utilities.readCSVFileFromAssets("config/MSMessageDelays.csv", true);
        delays = new HashMap<>();
        for (ArrayList<String> line : delayLines) {
            // Only two-cell lines count. The second cell gives seconds as a decimal and is stored
            // as whole milliseconds, so 1.25 becomes 1250.
            if (line.size() == 2) {
                String filename = line.get(0);
                // A * turns the text before it into a prefix that is matched against every name in
                // Globals.allFiles. Each match is keyed by its name up to the first dot.
                int pos = filename.indexOf("*");
                if (pos == -1) {
                    Integer t = (int) (Float.valueOf(line.get(1)) * 1000);
                    delays.put(filename, t);
                } else {
                    String fileTemplate = filename.substring(0, pos);
                    for (int y = 0; y < allFiles.size(); y++) {
                        String tf = allFiles.get(y);
                        if (allFiles.get(y).startsWith(fileTemplate)) {
                            String s[] = tf.split("\\.");
                            Integer t = (int) (Float.valueOf(line.get(1)) * 1000);
                            delays.put(s[0], t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks uniformly among the Globals.allFiles entries that start with type and returns the name
     * before its first dot. It returns _missingfile when nothing matches, and createPlayerItems
     * flags items with that name as missing. Because matching is by prefix, a type abc also
     * matches files named abcd.
     */
    String selectRandomString(String type) {
        ArrayList<String> pool = new ArrayList<>();
        for (int y = 0; y < allFiles.size(); y++) {
            if (allFiles.get(y).startsWith(type))
                pool.add(allFiles.get(y));
        }
        if (pool.size() > 0) {
            // Math.random is below 1, so c stays within 0 to pool.size()-1.
            int c = (int) Math.floor(Math.random() * pool.size());
            String sb = pool.get(c);
            String s[] = sb.split("\\.");
            return s[0];
        } else {
            return "_missingfile";
        }
    }

    /**
     * Appends the spoken greeting and date to queue as one block: the first item gets startFlag
     * and the last gets stopFlag, so playback halts after the date. Example: 14:30 on Tuesday,
     * March 7 draws from greeting_afternoon, tuesday, month_03 and date_07.
     */
    void getDateAudio() {
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, and adding one matches the month_01 to month_12 names.
        month++;
        int hour24 = today.get(Calendar.HOUR_OF_DAY);
        // Locale.US fixes English day names, so the lowercased result matches files such as monday
        // whatever the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
        String dayOfWeekS = sdf.format(today.getTime()).toLowerCase();
        int dom = today.get(Calendar.DAY_OF_MONTH);

        String pool1 =   String.format("month_%02d", month);
        String pool2 =   String.format("date_%02d", dom);
        String greetingMode = "";
        // Hours before 12 give morning, 12 to 16 give afternoon, and 17 onward give evening.
        if (hour24 < 12)
            greetingMode = "greeting_morning";
        else if (hour24 < 17)
            greetingMode = "greeting_afternoon";
        else
            greetingMode = "greeting_evening";

        String greeting = selectRandomString(greetingMode);
        String d1 = selectRandomString(dayOfWeekS);
        String d2 = selectRandomString(pool1);
        String d3 = selectRandomString(pool2);

        ArrayList<String> dl = new ArrayList<>();

        dl.add(greeting);
        // Free users on the day rollover hear only the greeting, without the weekday and date.
        if (!Globals.freeMessagesDayRollover || UserDefaults.INSTANCE.getHasSubscription()) {
            dl.add(d1);
            dl.add(d2);
            dl.add(d3);
        }

        dateQueue = new ArrayList<>();
        int dqCount = 0;
        for (String i : dl) {
            MSPlayerItem mpi = new MSPlayerItem();
            mpi.type = "date";
            mpi.fileName = i + ".mp3";
            // queueIndex is read before the add, so it equals the item's position in queue.
            mpi.queueIndex = queue.size();
            // Only the first date item opens the block.
            if (dqCount++ == 0)
                mpi.startFlag = true;
            dateQueue.add(mpi);
            Integer dObj = delays.get(i);
            int d = 0;
            if (dObj != null)
                d = dObj;
            mpi.delay = d;
            queue.add(mpi);
        }

        // The greeting is always added, so queue has at least one item here. stopFlag on the last
        // item makes the completion listener end the block after it.
        queue.get(queue.size() - 1).stopFlag = true;
    }

    /**
     * Appends month and day items for the date stored by PersistentData.readFileWeekly rather than
     * today's date. They get an empty type and neither startFlag nor stopFlag, so they play as
     * part of the block they follow. createPlayerItems calls this right after the first item of a
     * free reading.
     */
    public void getWeeklyDateAudio() {
        long millis = PersistentData.INSTANCE.readFileWeekly();

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(millis);
        int month = today.get(Calendar.MONTH);
        month++;
        int dom = today.get(Calendar.DAY_OF_MONTH);

        String pool1 =   String.format("month_%02d", month);
        String pool2 =   String.format("date_%02d", dom);

        String d1 = selectRandomString(pool1);
        String d2 = selectRandomString(pool2);

        ArrayList<String> dl = new ArrayList<>();

        dl.add(d1);
        dl.add(d2);

        dateQueue = new ArrayList<>();
        for (String i : dl) {
            MSPlayerItem mpi = new MSPlayerItem();
            mpi.type = "";
            mpi.fileName = i + ".mp3";
            mpi.queueIndex = queue.size();
            dateQueue.add(mpi);
            Integer dObj = delays.get(i);
            int d = 0;
            if (dObj != null)
                d = dObj;
            mpi.delay = d;
            queue.add(mpi);
        }
    }


    /**
     * Playback state shared by playItem, its completion listener and the control methods.
     * playingDate marks a date-only queue, and replayMode makes intro items be skipped.
     * blockComplete means playback halted at a stopFlag, and readingComplete means the end of the
     * queue was reached. stoppedState means the last item finished and nothing has started since.
     */
    boolean playingDate, replayMode, readingComplete, blockComplete, stoppedState;

    /**
     * Replaces the queue with date audio alone and starts it. When this queue ends the completion
     * listener releases the player, so the next pausePlayPressed builds a full reading.
     */
    public void playDate() {
        playingDate = true;
        blockComplete = false;  // prevent any prematurely set blockComplete states from happening
        readingComplete = false;  // prevent any prematurely set readingComplete states from happening

        if (queue == null) {
            queue = new ArrayList<>();
        }
        queue.clear();

        getDateAudio();
        queueIndex = 0;
        currentItem = queue.get(queueIndex);
        playItem(currentItem);
    }

    void setCategory(String category) {
        messageIdx = 0;
        currentCategory = category;
    }

    /**
     * -1 means no volume has been applied yet. In that case startBackgroundPlayer starts at 0.5
     * before switching to the saved value.
     */
    float backgroundVolume = -1;
    @Override
    public float getVolume() {
        return backgroundVolume;
    }

    @Override
    public void onVolumeChanged(float volume) {
        this.backgroundVolume = volume;
        if (backgroundPlayer != null)
            backgroundPlayer.setVolume(volume, volume);
        UserDefaults.INSTANCE.setBackgroundVolume(backgroundVolume);
    }

    /**
     * Builds the day's reading into queue, or restores it from the saved JSON when allowed, then
     * optionally starts it. The saved form is a five-part list: category, title texts, action
     * texts, per-item JSON and break indices. It is written at the end of this method and read
     * back by index in the restore branch.
     */
    public void createPlayerItems(boolean startPlaying) {
        if (mediaPlayer != null)
            mediaPlayer.stop();
        playingDate = false;
        replayMode = false;
        blockComplete = false;
        readingComplete = false;
        if (queue == null) {
            queue = new ArrayList<>();
        }
        queue.clear();

        blockStartItems = new ArrayList<>();
        breakQueueIndices = new ArrayList<>();
        currentBreakQueueIndex = -1;

        String dailyDataS = UserDefaults.INSTANCE.getDailyDataS();
        // if this is a static list, read data from that
        if ((audioQueueListener.useStoredJSON()) && !Utilities.isNewDate() && dailyDataS.length() > 0) {
            Gson gson = new Gson();
            // Gson reads untyped JSON objects as LinkedTreeMap and numbers as Double, hence the
            // casts and the int conversion of the break indices below.
            ArrayList<Object> fromJson = gson.fromJson(dailyDataS, new ArrayList().getClass());
            LinkedTreeMap<String, String> categoryLinkedTreeMap = (LinkedTreeMap<String, String>) fromJson.get(0);
            currentCategory = categoryLinkedTreeMap.get("category");
            ArrayList<String> JSONQueueItems = (ArrayList<String>)fromJson.get(3);
            for (int x = 0; x < JSONQueueItems.size(); x++ ) {
                String JSONQueueItem = JSONQueueItems.get(x);
                MSPlayerItem pl = new MSPlayerItem();
                pl.playerItemFromJSON(JSONQueueItem);
                queue.add(pl);
            }
            LinkedTreeMap<String, ArrayList<String>>actionsLinkedTreeMap = (LinkedTreeMap<String, ArrayList<String>>) fromJson.get(2);
            ArrayList<String>actionsAL = actionsLinkedTreeMap.get("actions");
            // The count shown is the number of saved action texts, the same figure the build path
            // passes to setNumMessages.
            audioQueueListener.setNumMessages(actionsAL.size());

            LinkedTreeMap<String, ArrayList<Double>> breakLinkedTreeMap = (LinkedTreeMap<String, ArrayList<Double>>)fromJson.get(4);
            ArrayList<Double> breakAL = breakLinkedTreeMap.get("breakqueueindices");
            breakQueueIndices = new ArrayList<>();
            for(double a : breakAL)
                breakQueueIndices.add((int) a);

            queueIndex = 0;
            currentItem = queue.get(queueIndex);

            paused = false;
            if (startPlaying) {
                playItem(queue.get(queueIndex));
            }
            return;
        }

        // Stored in the form that Utilities.isNewDate compares it with.
        UserDefaults.INSTANCE.setLastDate(Utilities.todayString());

        if (Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription()) {
            Utilities.new7DayRollover();
        }

        // Each variable draws its file from the asset names that start with the variable name
        // minus its first two characters. The draw happens once per build, so every use of the
        // variable in the reading plays the same file.
        for (String var : variableArray) {
            String assetFile = selectRandomString(var.substring(2));
            variables.put(var, assetFile);
        }

        messageIdx = 0;
        // readingsPerCategory lists only categories with at least one message row; with a single
        // one there is no selection to offer.
        if (Globals.readingsPerCategory.size() == 1) {
            currentCategory = audioQueueListener.chooseCategory();
        } else {
            if (Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription()) {
                UserDefaults.INSTANCE.setNumReadingSelection(3);
            }
            currentCategory = audioQueueListener.chooseCategoryWithSelection();
        }
        // A missing choice falls back to chooseCategory. The name used must be a key of messages,
        // since its templates are read directly.
        if (currentCategory == null || currentCategory.equals(""))
            currentCategory = audioQueueListener.chooseCategory();
        // The body expansion below edits copies of the category's messages, so the templates keep
        // their "body" rows and each build picks its bodies and filters anew.
        ArrayList<ArrayList<ArrayList<String>>> cat = new ArrayList<>();
        for (ArrayList<ArrayList<String>> template : messages.get(currentCategory))
            cat.add(new ArrayList<>(template));
        titleFilters.clear();
        actionFilters.clear();

        // select a body and insert into message strings - for each message in the category
        for (ArrayList<ArrayList<String>> currentMessage : cat) {
            for (int localIdx = 1; localIdx < currentMessage.size(); localIdx++) {
                ArrayList<String> messageLine = currentMessage.get(localIdx);
                // read each message line
                // if this is the body directive, insert an appropriate message body
                if (messageLine.get(0).equals("body")) {
                    // A bare body row splices in the first body of type messagebody and gives the
                    // message empty filters, so its title and action come from the general pools.
                    if (messageLine.size() == 1) {
                        ArrayList<ArrayList<String>>rawBodyText = messageBodies.get("messagebody").get(0);
                        int idx = currentMessage.indexOf(messageLine);
                        currentMessage.remove(messageLine);
                        for(int i = 0; i < rawBodyText.size(); i++) {
                            currentMessage.add(idx + i, rawBodyText.get(i));
                        }
                        actionFilters.add("");
                        titleFilters.add("");
                        break;
                    } else {
                        String category = messageLine.get(1);
                        // Picks one body of the named type at random. Its display rows supply this
                        // message's filter prefixes: the third cell where there is one, an empty
                        // filter otherwise.
                        int rIndex = Globals.random.nextInt(messageBodies.get(category).size());
                        ArrayList<ArrayList<String>> rawBodyText = messageBodies.get(category).get(rIndex);
                        int idx = currentMessage.indexOf(messageLine);
                        currentMessage.remove(messageLine);
                        // rawBodyText includes all the message lines we need to insert into our template message
                        // insert the items from rawBodyText into our current message, replacing curMessageIdx item
                        for (int bodyIdx = 0; bodyIdx < rawBodyText.size(); bodyIdx++ ) {
                            ArrayList<String> bodyItem = rawBodyText.get(bodyIdx);
                            // insert this item
                            currentMessage.add(idx + bodyIdx, bodyItem);
                            if (bodyItem.size() == 3) {
                                if (bodyItem.get(0).equals("display_action_text"))
                                    actionFilters.add(bodyItem.get(2));
                                if (bodyItem.get(0).equals("display_title_text"))
                                    titleFilters.add(bodyItem.get(2));
                            } else {
                                if (bodyItem.get(0).equals("display_action_text"))
                                    actionFilters.add("");
                                if (bodyItem.get(0).equals("display_title_text"))
                                    titleFilters.add("");
                            }
                        }
                        // Padding keeps both lists the same length when a body has a title row but
                        // no action row, or the reverse, so index n refers to the same message in
                        // each.
                        if (actionFilters.size() < titleFilters.size())
                            actionFilters.add("");
                        if (titleFilters.size() < actionFilters.size())
                            titleFilters.add("");

                        break;
                    }
                }
            }
        }

        ArrayList<String> curTitleChoices = new ArrayList<>();
        ArrayList<String> curActionChoices = new ArrayList<>();
        ArrayList<String> curActionTChoices = new ArrayList<>();
        ArrayList<String> curTitleTChoices = new ArrayList<>();

        // filterIdx counts messages of type message and indexes titleFilters and actionFilters.
        // Each build works on copies of the pools, so removals do not reach the parsed data.
        int filterIdx = 0;
        ArrayList<String> titleTemplates = new ArrayList<>(titles);
        ArrayList<String> actionTemplates = new ArrayList<>(actions);
        HashMap<String, ArrayList<String>> titlePools = new HashMap<>(), actionPools = new HashMap<>();
        for (String f : titlesByFilter.keySet())
            titlePools.put(f, new ArrayList<>(titlesByFilter.get(f)));
        for (String f : actionsByFilter.keySet())
            actionPools.put(f, new ArrayList<>(actionsByFilter.get(f)));
        ArrayList<String> curFilter;
        for (int i = 0; i < cat.size(); i++) {
            String messageType = cat.get(i).get(0).get(0);
            if (messageType.equals("message")) {
                String titleFilter = titleFilters.get(filterIdx);
                // An empty filter, or one with no pool, falls back to the unfiltered titles.
                curFilter = titlePools.get(titleFilter);
                if (curFilter == null)
                    curFilter = titleTemplates;
                // Each pick is removed from this build's copy of its pool so titles don't repeat
                // within a reading. An empty pool makes nextInt throw.
                int c = Globals.random.nextInt(curFilter.size());
                String t = curFilter.get(c);
                // A title key containing | is split into the values for tvar1, tvar2 and so on. It
                // replaces any titles chosen so far and ends title selection, and no title text is
                // recorded for it.
                if (t.contains("|")) {
                    String[] stringsToInsert = t.split("\\|");
                    curTitleChoices = new ArrayList<>(Arrays.asList(stringsToInsert));
                    break;
                } else {
                    curTitleChoices.add(t);
                    String tText = titleTextDictionary.get(t);
                    curTitleTChoices.add(tText);
                    curFilter.remove(t);
                }
                filterIdx++;
            }
        }

        HashMap<String, Integer>ai = new HashMap<>();   // action index
        // populate it with our keys - each key has a 0 index
        ai.put("default", 0);
        for (String f : actionsByFilter.keySet()) {
            ai.put(f, 0);
        }

        // select an action for each message
        filterIdx = 0;
        String actionFilter;
        for (int i = 0; i < cat.size(); i++) {
            Integer actionIdx;
            String messageType = cat.get(i).get(0).get(0);
            if (messageType.equals("message")) {
                actionFilter = actionFilters.get(filterIdx);
                curFilter = actionPools.get(actionFilter);
                if (curFilter == null) {
                    actionFilter = "default";  // if there aren't any actions for the selected filter, fall back on the default filter
                    curFilter = actionTemplates;
                }

                // Random mode draws and removes actions the way titles are drawn. Sequential mode
                // walks each pool from its start and then repeats the last entry: for a pool of
                // three, successive messages get indices 0, 1, 2, 2.
                if (Globals.randomizeActions) {
                    actionIdx = Globals.random.nextInt(curFilter.size());
                } else {
                    actionIdx = ai.get(actionFilter);
                    int nextIdx = actionIdx + 1;
                    if (curFilter.size() == nextIdx)
                        nextIdx--;
                    ai.put(actionFilter, nextIdx);
                }
                filterIdx++;

                String a = curFilter.get(actionIdx);
                // As with titles, a | key supplies all the avar values and ends action selection.
                if (a.contains("|")) {
                    String[] stringsToInsert = a.split("\\|");
                    curActionChoices = new ArrayList<>(Arrays.asList(stringsToInsert));
                    break;
                } else {
                    curActionChoices.add(a);
                    String aText = actionTextDictionary.get(a);
                    curActionTChoices.add(aText);
                    if (Globals.randomizeActions) {
                        curFilter.remove(a);
                    }
                }
            }
        }

        // These counters run across the whole reading. actionTextIdx and titleTextIdx number the
        // text reveals in order, and whichMessage numbers the messages of type message.
        int actionTextIdx = 0, titleTextIdx = 0, whichMessage = 0;
        boolean addedDate = false;

        // build the player items for each line of each message
        for (ArrayList<ArrayList<String>> message: cat) {
            String type = "";
            int idx = 0;
            boolean askedForDate = false;
            for (ArrayList<String> messageLine : message) {
                if (idx == 0) {
                    // the first item in our message array is the message type
                    type = messageLine.get(0);
                    idx++;
                } else {
                    boolean showAction, showTitle, ignoreWhenContinuous, includeCategoryName, includeCategoryNameWeekly;
                    showAction = showTitle = ignoreWhenContinuous = includeCategoryName = includeCategoryNameWeekly = false;

                    // Each cell of a row is either a flag, which applies to the next audio cell in
                    // the row, or an audio name, which becomes one player item.
                    for (int i = 0; i < messageLine.size(); i++) {
                        String t = messageLine.get(i);
                        if (t.equals("ignore_when_continuous")) {
                            ignoreWhenContinuous = true;
                            continue;
                        }
                        if (t.equals("display_action_text")) {
                            showAction = true;
                            continue;
                        }
                        if (t.equals("display_title_text")) {
                            showTitle = true;
                            continue;
                        }
                        if (t.equals("display_category_text")) {
                            // For free users on the day rollover the rest of this row is dropped.
                            // display_category_text_weekly does the opposite: its row is kept only
                            // for them, and its items get an empty type.
                            if (Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription())
                                break;
                            includeCategoryName = true;
                            continue;
                        }
                        if (t.equals("display_category_text_weekly")) {
                            if (!Globals.freeMessagesDayRollover || UserDefaults.INSTANCE.getHasSubscription())
                                break;
                            includeCategoryNameWeekly = true;
                            includeCategoryName = true;
                            continue;
                        }
                        String curT = t;
                        String baseT = null;
                        int titleIncludeIdx, actionIncludeIdx;
                        // In message rows the substrings title and action are replaced with this
                        // message's chosen keys. replaceAll treats the search text as a regular
                        // expression and replaces every occurrence.
                        if (type.equals("message")) {
                            baseT = curT.replaceAll("title", curTitleChoices.get(whichMessage));
                            curT = baseT.replaceAll("action", curActionChoices.get(whichMessage));
                        }

                        // tvarN and avarN take the N-th chosen title and action, counting from
                        // one, as set by |-split keys. Example: choices [x, y] turn a cell
                        // tvar2_end into y_end.
                        for (titleIncludeIdx = 0; titleIncludeIdx < curTitleChoices.size(); titleIncludeIdx++) {
                            String s = String.format("tvar%d", titleIncludeIdx + 1);
                            baseT = curT;
                            String tVal = curTitleChoices.get(titleIncludeIdx);
                            curT = baseT.replaceAll(s, tVal);
                        }
                        for(actionIncludeIdx = 0; actionIncludeIdx < curActionChoices.size(); actionIncludeIdx++) {
                            String s = String.format("avar%d", actionIncludeIdx + 1);
                            baseT = curT;
                            String aVal = curActionChoices.get(actionIncludeIdx);
                            curT = baseT.replaceAll(s, aVal);
                        }

                        // A cell equal to a variable name becomes that variable's file. Otherwise
                        // an r_ prefix picks a random file starting with the rest of the cell, and
                        // any other text is used as the file name itself. A cell shorter than two
                        // characters makes substring throw.
                        String resolvedMessageT = variables.get(curT);
                        if (resolvedMessageT == null) {
                            if (curT.substring(0, 2).equals("r_"))
                                curT = selectRandomString(curT.substring(2));
                            if (curT == null)
                                continue;
                            else
                                resolvedMessageT = curT;
                        }
                        MSPlayerItem item = new MSPlayerItem();
                        boolean missingFileName = resolvedMessageT.equals("_missingfile");
                        item.fileName = resolvedMessageT + ".mp3";
                        item.type = !includeCategoryNameWeekly ? type : "";

                        item.missing = missingFileName;
                        if (missingFileName)
                            item.missingFileName = resolvedMessageT;
                        // idx is 1 only for the first item made from this message, so that item
                        // starts a block.
                        if (idx == 1)
                            item.startFlag = true;
                        item.ignoreWhenContinuous = ignoreWhenContinuous;
                        idx++;
                        // Text indices advance only when a flag is set, so each reveal takes the
                        // next chosen text in order. There must be at least as many chosen texts
                        // as flagged items.
                        if (showAction) {
                            item.whichActionText = actionTextIdx;
                            item.actionText = curActionTChoices.get(actionTextIdx);
                            actionTextIdx++;
                        }
                        if (showTitle) {
                            item.whichTitleText = titleTextIdx;
                            item.titleText = curTitleTChoices.get(titleTextIdx);
                            titleTextIdx++;

                        }
                        if (includeCategoryName) {
                            item.displayCategoryText = true;
                        }

                        item.queueIndex = queue.size();
                        queue.add(item);

                        // The first item of a free reading is followed at once by the weekly date
                        // items. Its recorded queueIndex then becomes the position after them, and
                        // its message gets no stopFlag at the end.
                        if (Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription() && !addedDate) {
                            getWeeklyDateAudio();
                            item.queueIndex = queue.size();
                            addedDate = true;
                            askedForDate = true;
                        }
                        // The delay is looked up by the resolved base name; a file missing from
                        // the delay list lets the next item start at once.
                        Integer d = delays.get(resolvedMessageT);
                        if (d == null)
                            d = 0;
                        item.delay = d;
                        if (type.equals("message"))
                            item.whichMessage = whichMessage;
                        // The first item of every non-intro message becomes a previousTrack
                        // target.
                        if (item.startFlag && !type.equals("intro"))
                            breakQueueIndices.add(item.queueIndex);
                        // The display flags cover only the item just made, while
                        // ignore_when_continuous stays set for the rest of the row.
                        showAction = showTitle = includeCategoryName = includeCategoryNameWeekly = false;
                    }
                }
            }

            // the end of the message
            if (askedForDate == false)
                queue.get(queue.size() - 1).stopFlag = true;
            if (type.equals("message"))
                whichMessage++;
        }

        queueIndex = 0;
        currentItem = queue.get(queueIndex);
        paused = false;
        if (startPlaying)
            playItem(queue.get(queueIndex));

        // The queue is serialised after playback starts. The order of the list below must match
        // the indices read in the restore branch.
        ArrayList<String>JSONqueueObjects = new ArrayList<>();
        for(MSPlayerItem pi : queue) {
            JSONqueueObjects.add(pi.playerItemToJSON());
        }

        HashMap<String, ArrayList<String>>titlesHM = new HashMap<>();
        titlesHM.put("titles", curTitleTChoices);

        HashMap<String, ArrayList<String>>actionsHM = new HashMap<>();
        actionsHM.put("actions", curActionTChoices);

        HashMap<String, String>categoryHM = new HashMap<>();
        categoryHM.put("category", currentCategory);

        HashMap<String, ArrayList<Integer>>breakHM = new HashMap<>();
        breakHM.put("breakqueueindices", breakQueueIndices);

        ArrayList<Object> saveList = new ArrayList<>(Arrays.asList(categoryHM, titlesHM, actionsHM, JSONqueueObjects, breakHM));
        Gson gson = new Gson();
        // The displayed message count is the number of action texts chosen.
        audioQueueListener.setNumMessages(curActionTChoices.size());

        String saveJSON = gson.toJson(saveList);
        UserDefaults.INSTANCE.setDailyDataS(saveJSON);
    }

    public void pauseAudio() {

    }

    public void restartAudio() {

    }

    /**
     * Stops everything and empties the queue. With mediaPlayer null, the next pausePlayPressed
     * builds a new reading instead of resuming.
     */
    public void clearQueue() {
        if (delayedPlayHandler != null)
            delayedPlayHandler.removeCallbacks(delayedPlayRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        queueIndex = 0;
        if (queue != null)
            queue.clear();
        blockComplete = true;
        playingDate = false;
        readingComplete = true;
        stoppedState = false;
        paused = false;
    }

    /**
     * Starts a looping random track from audio/background, but only when no background player
     * exists. The initial volume is backgroundVolume, or 0.5 if unset, and is replaced by the
     * saved setting once playing. Any exception is swallowed: with an empty folder nextInt throws
     * before a player is created, so backgroundPlayer stays null.
     */
    public void startBackgroundPlayer() {
        if (backgroundPlayer == null) {
            try {
                String[] backgroundFiles = Globals.applicationContext.getResources().getAssets().list("audio/background");
                int rIndex = Globals.random.nextInt(backgroundFiles.length);
                backgroundPlayer = new MediaPlayer();
                if (backgroundVolume < 0)
                    backgroundVolume = 0.5f;
                backgroundPlayer.setVolume(backgroundVolume, backgroundVolume);
                backgroundPlayer.setLooping(true);
                AssetFileDescriptor afd = Globals.applicationContext.getAssets().openFd("audio/background/" + backgroundFiles[rIndex]);
                backgroundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                backgroundPlayer.prepare();
                backgroundPlayer.start();
                backgroundVolume = UserDefaults.INSTANCE.getBackgroundVolume();
                backgroundPlayer.setVolume(backgroundVolume, backgroundVolume);
            } catch (Exception ignored) {

            }
        }
    }

    public void pauseBackgroundAudio() {
        if (backgroundPlayer != null)
            backgroundPlayer.pause();
    }

    public void resumeBackgroundAudio() {
        if (backgroundPlayer != null)
            backgroundPlayer.start();
    }

    /**
     * Nulling the player lets startBackgroundPlayer create a new one later.
     */
    public void stopBackgroundAudio() {
        if (backgroundPlayer != null) {
            backgroundPlayer.stop();
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
    }

    /**
     * Discards the current track and starts a new random one.
     */
    public void restartBackgroundAudio() {
        if (backgroundPlayer != null) {
            backgroundPlayer.stop();
            backgroundPlayer.release();
        }
        backgroundPlayer = null;
        startBackgroundPlayer();
    }

    // return values: 1 = currently running, transfer to paused state
    // return values: 2 = currently paused, transfer to running state
    public int pausePlayPressed() {
        // The toggle branch needs an existing player and a saved daily reading; otherwise a new
        // reading is built and started.
        if (mediaPlayer != null && UserDefaults.INSTANCE.getDailyDataS().length() != 0) {
            if (paused == false) {
                mediaPlayer.pause();
                if (Globals.pauseBackgroundMusic)
                    backgroundPlayer.pause();
                paused = true;
                return 1;
            } else {
                paused = false;
                if (Globals.pauseBackgroundMusic)
                    backgroundPlayer.start();
                if (readingComplete == false) {
                    if (blockComplete == false) {
                        // mediaplayer has already been setup - just restart it
                        if (stoppedState)
                            playItem(currentItem = queue.get(queueIndex));
                        else
                            mediaPlayer.start();
                    } else {
                        // here we must be the first item of the next block
                        audioQueueListener.startStopTempSparkles(false);
                        // After a stopFlag halt queueIndex already points past the finished block.
                        // Any intro or replayintro items there are skipped as the mode requires.
                        testForTracksToSkip();
                        playItem(currentItem = queue.get(queueIndex));
                        if (currentItem.type.equals("message")) {
                            audioQueueListener.extendLine(currentItem.whichMessage);
                        }
                        blockComplete = false;
                    }

                } else {
                    // At the end of the reading, play starts over in replay mode.
                    replayPressed();
                }
                return 2;
            }
        } else {
            createPlayerItems(true);
            audioQueueListener.startStopTempSparkles(true);
            return 2;
        }
    }

    /**
     * Restarts from index 0 with replayMode set, so intro items are skipped and replayintro items
     * play. currentBreakQueueIndex goes back to -1 so playItem counts blocks from the first again.
     */
    void replayPressed() {
        if (mediaPlayer != null)
            mediaPlayer.stop();
        replayMode = true;
        queueIndex = 0;
        readingComplete = false;
        blockComplete = false;
        currentBreakQueueIndex = -1;
        testForTracksToSkip();
        playItem(currentItem = queue.get(queueIndex));
    }

    /**
     * Moves queueIndex forward over consecutive items of the type the current mode leaves out,
     * stopping at the last item. Example: for types intro, intro, message, replay mode moves index
     * 0 to 2, while normal mode leaves it at 0.
     */
    void testForTracksToSkip() {
        // nextTrack can leave queueIndex at queue.size(); stepping back keeps it valid.
        if (queueIndex == queue.size()) {
            queueIndex--;
            return;
        }
        if (replayMode) {
            do {
                if (queue.get(queueIndex).type.equals("intro")) {
                    if (++queueIndex == queue.size()) {
                        queueIndex--;
                        break;
                    }
                } else
                    break;
            } while (true);

        } else {
            while (queue.get(queueIndex).type.equals("replayintro")) {
                if (++queueIndex == queue.size()) {
                    queueIndex--;
                    break;
                }
            }
        }
    }

    /**
     * Plays item, which callers pass as currentItem at queueIndex: the duration is stored on
     * queue[queueIndex], and the text and highlight steps read currentItem. Does nothing while
     * paused. The single MediaPlayer is reused through reset, and its completion listener,
     * attached once at creation, advances the queue.
     */
    void playItem(MSPlayerItem item) {
        if (paused == true) {
            return;
        }

        if (item.type.equals("message")) {
                audioQueueListener.enableAdvanceButtons(true);
        }

        if (item.type.equals("intro") || item.type.equals("replayintro")) {
            audioQueueListener.enableAdvanceButtons(false);
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        } else {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // The category label appears once the flagged item finishes.
                    if (currentItem.displayCategoryText)
                        audioQueueListener.setCategoryLabelText(currentCategory);
                    // stoppedState is set before the pause check so pausePlayPressed knows the
                    // player has finished.
                    stoppedState = true;
                    if (paused == true)
                        return;
                    int prev = queueIndex;
                    // Continuous mode ignores stopFlag, steps over items marked
                    // ignore_when_continuous and stops only at the end of the queue.
                    if (UserDefaults.INSTANCE.getRunContinuous() || Globals.continuousFromAlarm) {
                        do {
                            queueIndex++;
                            if (queueIndex >= queue.size()) {
                                blockComplete = true;
                                paused = true;
                                if (queueIndex == queue.size()) {
                                    readingComplete = true;
                                    audioQueueListener.setUIForPlayingDate(false);
                                    if (playingDate) {
                                        // A date-only queue releases its player, so the next play
                                        // request builds a full reading.
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    audioQueueListener.readingComplete();
                                    Globals.continuousFromAlarm = false;
                                } else audioQueueListener.messageBlockCompleted();
                                return;
                            }
                            currentItem = queue.get(queueIndex);
                        } while (currentItem.ignoreWhenContinuous);
                    } else {
                        queueIndex++;
                        // The finished item's stopFlag ends the block, except that with
                        // Globals.blendedIntro an intro item flows on. The condition equals
                        // stopFlag && !(blendedIntro && type is intro).
                        if ((!Globals.blendedIntro && currentItem.stopFlag) | (currentItem.stopFlag && Globals.blendedIntro && !currentItem.type.equals("intro"))) {
                            blockComplete = true;
                            paused = true;
                            if (queueIndex == queue.size()) {
                                readingComplete = true;
                                audioQueueListener.setUIForPlayingDate(false);
                                if (playingDate) {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                                audioQueueListener.readingComplete();
                            } else {
                                audioQueueListener.messageBlockCompleted();
                            }
                            return;
                        }
                        currentItem = queue.get(queueIndex);
                    }

                    // The pause comes from the item that just finished, not from the next one. A
                    // new Handler on the main looper is stored each time so that the latest post
                    // can be cancelled.
                    int delayValue = queue.get(prev).delay;
                    delayedPlayRunnable = new Runnable() {
                        public void run() {
                            playItem(currentItem);
                        }
                    };
                    delayedPlayHandler = new Handler(Globals.applicationContext.getMainLooper());
                    delayedPlayHandler.postDelayed(delayedPlayRunnable, delayValue);
                }
            });
        }

        Log.e("playingmedia", item.fileName);
        try {
            // A null descriptor or a load error is only logged. The duration recorded here feeds
            // totalBlockTime for previousTrack's 3 s rule.
            AssetFileDescriptor afd = Utilities.getAssetPackMedia(Globals.activity, "audio/" + item.fileName);
            if (null != afd) {
                Log.e("Media Player", "afd null");
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mediaPlayer.prepare();
                queue.get(queueIndex).duration = mediaPlayer.getDuration();
            }
        } catch (Exception e) {
            Log.e("playingmedia", e.toString());
        }

        // Text is revealed 600 ms before the clip ends, or at once for clips under 600 ms; for
        // example, a 4200 ms clip shows it at 3600 ms. When an item has both texts, only the
        // action is scheduled.
        if (currentItem.actionText != null || currentItem.titleText != null) {
            int timeToEnd = mediaPlayer.getDuration() - 600;
            if (timeToEnd < 0)
                timeToEnd = 0;
            if (currentItem.actionText != null)
                new Handler(Globals.applicationContext.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        showAction();
                    }
                }, timeToEnd);
            else
                new Handler(Globals.applicationContext.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        showTitle();
                    }
                }, timeToEnd);
        }

        // Message items highlight their message, and an outro clears all highlights.
        if (currentItem.type.equals("message")) {
                audioQueueListener.setMessageHighlight(currentItem.whichMessage);
        }

        if (currentItem.type.equals("outro")) {
                audioQueueListener.removeAllMessageHighlights();
        }
        stoppedState = false;
        mediaPlayer.start();
        // recording the item duration for the previous item
        if (queue.get(queueIndex).startFlag)
            totalBlockTime = 0;
        else {
            // totalBlockTime adds the previous item's duration, so it holds the time from the
            // block start to this item; previousTrack adds the current position to it.
            if (queueIndex-1 >= 0)
                totalBlockTime += queue.get(queueIndex - 1).duration;
        }
        if (currentItem.type.equals("message")) {
                audioQueueListener.removeGenericInstagramImage();
        }
        // currentBreakQueueIndex advances on each block start that breakQueueIndices records. Date
        // and intro starts are excluded because they are not in that list.
        if (currentItem.startFlag && !currentItem.type.equals("date") && !currentItem.type.equals("intro")) {
            currentBreakQueueIndex++;
        }
    }

    /**
     * Runs from the delayed post in playItem and reads currentItem at the moment it fires.
     */
    void showAction() {
            // update the ui
        audioQueueListener.setActionText(currentItem.actionText, currentItem.whichActionText);
        }

    /**
     * Pushes the title text. When Globals.omTrial is set and the last title index is shown, it
     * also calls PersistentData.saveFileOMTrial.
     */
    void showTitle() {
            // update the ui
        audioQueueListener.setTitleText(currentItem.titleText, currentItem.whichTitleText);
        if (Globals.omTrial && currentItem.whichTitleText == audioQueueListener.getNumTitles() - 1)  {
            PersistentData.INSTANCE.saveFileOMTrial();
        }
    }

    /**
     * Milliseconds of the current block played before the current item; playItem keeps this up to
     * date.
     */
    float totalBlockTime;
    /**
     * Shows an item's texts at once. The skip methods call it for each item they pass over so that
     * those texts still appear.
     */
    void checkIfTextIsNeeded(MSPlayerItem item) {
        if (item.actionText != null && item.actionText.length() > 0) {
                audioQueueListener.setActionText(item.actionText, item.whichActionText);
        }
        if (item.titleText != null && item.titleText.length() > 0 ) {
                audioQueueListener.setTitleText(item.titleText, item.whichTitleText);
        }
    }

    /**
     * Restarts the current block, or goes to the previous one when less than 3 s of the block has
     * played. Example: with currentBreakQueueIndex 2 and 1.5 s elapsed it drops to 1 and plays
     * breakQueueIndices[1]; the final decrement to 0 is undone when playItem counts that start
     * item. At 10 s elapsed the same block restarts.
     */
    public void previousTrack() {
        if (delayedPlayHandler != null)
            delayedPlayHandler.removeCallbacks(delayedPlayRunnable);
        if (mediaPlayer.getCurrentPosition() + totalBlockTime < 3000)  {
            currentBreakQueueIndex--;
        }
        if (currentBreakQueueIndex < 0)
            currentBreakQueueIndex = 0;
        // Clamps to the last block when counting has run past the list.
        if (currentBreakQueueIndex >= breakQueueIndices.size())
            currentBreakQueueIndex--;
        queueIndex = breakQueueIndices.get(currentBreakQueueIndex);
        if (queueIndex < 0)
            queueIndex = 0;
        currentItem = queue.get(queueIndex);
        blockComplete = false;
        paused = false;
        // This decrement offsets the increment playItem makes for the start item it is about to
        // play.
        currentBreakQueueIndex--;
        audioQueueListener.setPausePlayToPause();
        playItem(currentItem);
    }


    /**
     * Skips to the first item of the next block, showing the texts of every item passed. On an
     * outro it ends the reading instead and sets replayMode, so the next play starts a replay.
     */
    public void nextTrack() {
        if (delayedPlayHandler != null)
            delayedPlayHandler.removeCallbacks(delayedPlayRunnable);

        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (currentItem.type.equals("outro")) {
            blockComplete = true;
            playingDate = false;
            readingComplete = true;
            stoppedState = false;
            paused = true;
            replayMode = true;
            audioQueueListener.readingComplete();
            audioQueueListener.enableForwardButton(false);
            return;
        }
        queueIndex++;
        // When the next item is the last one, it is selected and its text shown, but nothing is
        // played.
        if (queueIndex + 1 >= queue.size()) {
            queueIndex = queue.size() - 1;
            checkIfTextIsNeeded(queue.get(queueIndex));
            return;
        }
        checkIfTextIsNeeded(queue.get(queueIndex));
        // Outside replay mode, replayintro items are passed over.
        if (!replayMode)
            while (queue.get(queueIndex).type.equals("replayintro")) {
                queueIndex++;
                checkIfTextIsNeeded(queue.get(queueIndex));
            }
        // Runs forward to the next item with startFlag. Running off the end leaves queueIndex at
        // queue.size() and returns without playing.
        while (!queue.get(queueIndex).startFlag) {
            if (++queueIndex == queue.size())
                return;
            checkIfTextIsNeeded(queue.get(queueIndex));
            if (!replayMode)
                while (queue.get(queueIndex).type.equals("replayintro")) {
                    queueIndex++;
                    checkIfTextIsNeeded(queue.get(queueIndex));
                }
        }
        checkIfTextIsNeeded(queue.get(queueIndex));

        if (queueIndex < queue.size()) {
            currentItem = queue.get(queueIndex);
            blockComplete = false;
            if (currentItem.type.equals("message")) {
                audioQueueListener.extendLine(currentItem.whichMessage);
            }
            paused = false;
            audioQueueListener.setPausePlayToPause();
            playItem(currentItem);
        }
    }
}
