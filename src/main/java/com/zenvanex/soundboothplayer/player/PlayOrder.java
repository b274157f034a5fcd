/*
 * Keeps the repeat and shuffle settings, set from lowercase string keys, and does the index
 * arithmetic for moving through a play group. Next and previous find the current identifier and
 * step one place, wrapping around at both ends. shufflePlayGroup builds a random order that always
 * begins with a given identifier.
 */
package com.zenvanex.soundboothplayer.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class PlayOrder {

    /**
     * プレイリピートの設定.
     */
    public enum RepeatType {
        None, One, All
    }

    /**
     * Only these exact lowercase keys are accepted; setCurrentRepeatType throws for anything else,
     * including other casing such as "All".
     */
    private final HashMap<String, RepeatType> repeatTypeConvertedMap = new HashMap<String, RepeatType>() {{
        put("none", RepeatType.None);
        put("one", RepeatType.One);
        put("all", RepeatType.All);
    }};

    private RepeatType currentRepeatType = RepeatType.None;

    /**
     * プレイシャッフルの設定.
     */
    public enum ShuffleType {
        None, Shuffle
    }

    /**
     * Seeded from the current time rather than a fixed value.
     */
    private final Random shuffleRandom = new Random(System.currentTimeMillis());

    private final HashMap<String, ShuffleType> shuffleTypeConvertedMap = new HashMap<String, ShuffleType>() {{
        put("none", ShuffleType.None);
        put("shuffle", ShuffleType.Shuffle);
    }};

    private ShuffleType currentShuffleType = ShuffleType.None;

    private static final int NEXT_DELTA_INDEX = 1;

    private static final int PREVIOUS_DELTA_INDEX = -1;

    private static final int INDEX_NOT_FOUND = -1;

    /**
     * Returns an index rather than an identifier, so JukeBox can compare it with 0 to detect that
     * the group wrapped around.
     */
    public int getNextMusicIndexInActualGroup(String[] playGoupIdentifiers, String currentIdentifier)
            throws Exception {
        final int index = getCurrentPlayMusicIndexInPlayGroup(playGoupIdentifiers, currentIdentifier);
        return getMusicIndex(NEXT_DELTA_INDEX, playGoupIdentifiers, index);
    }

    public String getPreviousMusicIdentifier(String[] playGoupIdentifiers, String currentIdentifier)
            throws Exception {
        final int index = getCurrentPlayMusicIndexInPlayGroup(playGoupIdentifiers, currentIdentifier);
        return playGoupIdentifiers[getMusicIndex(PREVIOUS_DELTA_INDEX, playGoupIdentifiers, index)];
    }

    /**
     * Scans the whole array, so when an identifier occurs more than once the last position wins;
     * throws when it is absent, which includes any empty group.
     */
    private int getCurrentPlayMusicIndexInPlayGroup
            (String[] identifiers, String identifier) throws Exception{
        int index = INDEX_NOT_FOUND;
        for (int i = 0; i < identifiers.length; ++i) {
            if (identifier.equals(identifiers[i])) {
                index = i;
            }
        }
        if (index == INDEX_NOT_FOUND) {
            throw new Exception("not found id on playGroup. id is " + identifier);
        }
        return index;
    }

    /**
     * Only steps of +1 or -1 are allowed; with three entries, stepping forward from 2 gives 0 and
     * stepping back from 0 gives 2.
     */
    private int getMusicIndex(int deltaIndex, String[] identifiers, int index) throws Exception {

        if (deltaIndex != NEXT_DELTA_INDEX && deltaIndex != PREVIOUS_DELTA_INDEX) {
            throw new Exception("deltaIndex must be NEXT(PREVIOUS)_DELTA_INDEX");
        }

        final int newIndex = index + deltaIndex;
        if (newIndex < 0) {
            return identifiers.length - 1; // last
        } else if (identifiers.length == newIndex) {
            return 0;
        }

        return newIndex;
    }

    public RepeatType getCurrentRepeatType() {
        return currentRepeatType;
    }

    public void setCurrentRepeatType(String key) throws Exception {
        if (!repeatTypeConvertedMap.containsKey(key)) {
            throw new Exception("not found repeatType for " + key);
        }
        currentRepeatType = repeatTypeConvertedMap.get(key);
    }

    public ShuffleType getCurrentShuffleType() {
        return currentShuffleType;
    }

    public void setCurrentShuffleType(String key) throws Exception {
        if (!shuffleTypeConvertedMap.containsKey(key)) {
            throw new Exception("not found shuffle type for " + key);
        }
        currentShuffleType = shuffleTypeConvertedMap.get(key);
    }

    public boolean isShuffleType() {
        return currentShuffleType == ShuffleType.Shuffle;
    }

    /**
     * Slot 0 takes firstMusicIdentifier, each later slot draws uniformly from the identifiers not
     * yet placed, and each placed identifier is removed from that list. For group a, b, c with
     * first b, b is placed, then a random pick from a and c, then the remaining one.
     */
    public String[] shufflePlayGroup(String firstMusicIdentifier, String[] playGroupIdentifiers)
            throws Exception {
        final int size = playGroupIdentifiers.length;
        final String[] actualIdentifiers = new String[size];
        List<String> shuffledPlayGroupIdentifiers
                = new ArrayList<>(Arrays.asList(playGroupIdentifiers));

        // Checked up front so the first slot never holds an identifier from outside the group.
        if (!shuffledPlayGroupIdentifiers.contains(firstMusicIdentifier)) {
            throw new Exception("first music id is not found : " + firstMusicIdentifier);
        }

        for (int i = 0; i < size; i++) {
            String identifier;
            if (i == 0) {
                identifier = firstMusicIdentifier;
            } else {
                identifier = shuffledPlayGroupIdentifiers.get(
                   shuffleRandom.nextInt(shuffledPlayGroupIdentifiers.size()));
            }
            actualIdentifiers[i] = identifier;
            shuffledPlayGroupIdentifiers.remove(identifier);
        }

        return actualIdentifiers;
    }
}
