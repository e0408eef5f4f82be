package com.cynonex.Common.model;

/**
 * A singer shown among the talents: name, portrait, the song and its score.
 */
public class TalentInfo {
    public String name = null;
    public String portraitUrl = null;
    public String songName = null;
    public String score = null;
}
