package org.SolviMex.Bulemusic.entity;

/**
 * One timed lyric line; the stream player keys these by their time in a TreeMap.
 */
public class LRC {
}
