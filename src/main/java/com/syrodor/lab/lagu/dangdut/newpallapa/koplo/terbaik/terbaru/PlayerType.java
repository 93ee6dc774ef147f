package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

/**
 * How AudioService plays a track. The screens send its ordinal as extra.PLAYER_TYPE.
 */
public enum PlayerType {
    /**
     * Screens send the ordinal (0 here), so adding constants before STREAM changes what they send.
     */
    STREAM
}
