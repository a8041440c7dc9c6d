/*
 * Has one constant, STREAM, whose ordinal is 0.
 */
package com.privator.five_lights;

/**
 * How the screens play their tracks. Its ordinal travels in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
