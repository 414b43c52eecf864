package com.ixlerel.dev14638.app171839;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
