// Stand-in for the maker's library class com.norletor.lib.Updater.Channel: the board's update channel.
package com.norletor.lib.Updater;

public enum Channel {
    STABLE, BETA, ALPHA, UNKNOWN
}
