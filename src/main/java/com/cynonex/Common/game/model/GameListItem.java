package com.cynonex.Common.game.model;

/**
 * A game the box offers.
 */
public class GameListItem {
    public String gameName = null;
    public String gameType = null;
}
