package com.zenlevia.newmusicshaze;

/**
 * How the screens' player plays: these are radio streams.
 */
public enum PlayerType {
    STREAM
}
